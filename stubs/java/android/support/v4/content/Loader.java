// Stand-in for the Android support library's Loader: wraps a framework loader; n is its id.
package android.support.v4.content;

public class Loader<D> {

    public int n;

    public final android.content.Loader<D> loader;

    public Loader(android.content.Loader<D> loader) {
        this.loader = loader;
    }
}
