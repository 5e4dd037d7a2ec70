// Stand-in for the Android support library's Loader: wraps a framework loader.
package android.support.v4.content;

public class Loader<D> {

    public final android.content.Loader<D> loader;

    public Loader(android.content.Loader<D> loader) {
        this.loader = loader;
    }

    public int getId() {
        return loader.getId();
    }
}
