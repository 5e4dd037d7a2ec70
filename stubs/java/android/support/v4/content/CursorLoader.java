// Stand-in for the Android support library's CursorLoader: hands on to android.content.CursorLoader.
package android.support.v4.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CursorLoader extends Loader<Cursor> {

    /**
     * Takes no sort order, unlike the support library; null is passed.
     */
    public CursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        super(new android.content.CursorLoader(context, uri, projection, selection, selectionArgs, null));
    }
}
