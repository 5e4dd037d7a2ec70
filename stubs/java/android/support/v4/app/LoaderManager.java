// Stand-in for the Android support library's LoaderManager: hands on to android.app.LoaderManager.
package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;

/**
 * initLoader gives null when the framework reuses an existing loader for the id, because
 * onCreateLoader isn't called then; the support library returns that loader.
 */
public class LoaderManager {

    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final android.app.LoaderManager manager;

    public LoaderManager(android.app.LoaderManager manager) {
        this.manager = manager;
    }

    public <D> Loader<D> initLoader(int id, Bundle args, final LoaderCallbacks<D> callbacks) {
        final Loader<D>[] holder = new Loader[1];
        manager.initLoader(id, args, new android.app.LoaderManager.LoaderCallbacks<D>() {
            @Override
            public android.content.Loader<D> onCreateLoader(int loaderId, Bundle loaderArgs) {
                holder[0] = callbacks.onCreateLoader(loaderId, loaderArgs);
                return holder[0].loader;
            }

            @Override
            public void onLoadFinished(android.content.Loader<D> loader, D data) {
                callbacks.onLoadFinished(holder[0], data);
            }

            @Override
            public void onLoaderReset(android.content.Loader<D> loader) {
                callbacks.onLoaderReset(holder[0]);
            }
        });
        return holder[0];
    }
}
