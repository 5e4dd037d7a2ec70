// Stand-in for the Android support library's AppCompatActivity: a framework Activity with the
// support members the screens call.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.LoaderManager;

public class AppCompatActivity extends Activity {

    private LoaderManager supportLoaderManager;

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Unlike the support library, the custom object is returned unwrapped.
        return onRetainCustomNonConfigurationInstance();
    }

    public LoaderManager getSupportLoaderManager() {
        if (supportLoaderManager == null) {
            supportLoaderManager = new LoaderManager(getLoaderManager());
        }
        return supportLoaderManager;
    }
}
