package emotional.intelligence.dubapps;

import android.app.Application;

/**
 * Gives the static helpers the application context before any screen or service runs.
 */
public class DubappsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Called here so NetworkChecker has the application context before any activity or service
        // starts.
        NetworkChecker.init(this);
    }
}
