// Stand-in for the Android support library's (obfuscated) CursorLoader: hands on to
// android.content.CursorLoader.
package android.support.v4.content;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

public class d extends Loader<Cursor> {

    public d(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        super(new CursorLoader(context, uri, projection, selection, selectionArgs, null));
    }
}
