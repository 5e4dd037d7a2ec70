/*
 * Serves two SQLite tables, channels and items, through content URIs. A URI is matched to a table,
 * and a trailing numeric id narrows any query, update or delete to that row by adding an _id
 * clause to the caller's selection. Each write notifies the given URI and the items URI, and query
 * cursors watch their own URI, so item lists refresh after any write. Inserting a channel first
 * looks up its link, which the schema keeps unique. If the link is found, the existing row's URI
 * comes back without a write or a notification.
 */
package emotional.intelligence.dubapps;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The feeds and their items, in SQLite. Inserting a channel whose link is known returns its row.
 */
public class FeedProvider extends ContentProvider {

    private static final int CHANNELS = 1;
    private static final int CHANNEL = 2;
    private static final int ITEMS = 3;
    private static final int ITEM = 4;

    /**
     * '#' matches only a numeric path segment, so channels/abc matches nothing and table() rejects
     * it.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(FeedContract.AUTHORITY, "channels", CHANNELS);
        matcher.addURI(FeedContract.AUTHORITY, "channels/#", CHANNEL);
        matcher.addURI(FeedContract.AUTHORITY, "items", ITEMS);
        matcher.addURI(FeedContract.AUTHORITY, "items/#", ITEM);
    }

    private static final class Database extends SQLiteOpenHelper {
        Database(Context context) {
            super(context, "feeds.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // link NOT NULL UNIQUE backs the duplicate check in insert. A channel without a link
            // fails in insertOrThrow with an SQLException.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
                    + "link TEXT NOT NULL UNIQUE, last_update TEXT)");
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER NOT NULL, "
                    + "title TEXT, summary TEXT, description TEXT, content TEXT, link TEXT NOT NULL DEFAULT '', "
                    + "media_link TEXT, pubdate TEXT, _data TEXT, thumb TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 is the only schema so far.
        }
    }

    private Database database;

    @Override
    public boolean onCreate() {
        database = new Database(getContext());
        return true;
    }

    private static String table(Uri uri) {
        int match = matcher.match(uri);
        if (match == CHANNELS || match == CHANNEL) {
            return "channels";
        }
        if (match == ITEMS || match == ITEM) {
            return "items";
        }
        // Unknown URIs fail here, before any database access, in every operation that calls
        // table().
        throw new IllegalArgumentException("Unknown uri " + uri);
    }

    /** The selection narrowed to the row a uri with an id names. */
    private static String where(Uri uri, String selection) {
        int match = matcher.match(uri);
        if (match != CHANNEL && match != ITEM) {
            return selection;
        }
        // The caller's selection is put in parentheses so an OR inside it cannot escape the id
        // test. Example: items/7 with "channel_id = ? OR title = ?" gives "(channel_id = ? OR
        // title = ?) AND _id = ?".
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    /** The selection's arguments, with the id of a uri that names a row. */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        int match = matcher.match(uri);
        if (match != CHANNEL && match != ITEM) {
            return selectionArgs;
        }
        // The id goes last, to match the _id placeholder that where() puts after the caller's own.
        // For items/7 with args ["3"] the result is ["3", "7"].
        String[] args = selectionArgs == null ? new String[1] : java.util.Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = Long.toString(ContentUris.parseId(uri));
        return args;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        // Items are notified on every change, channel writes included, so observers of
        // Items.CONTENT_URI refresh after any write.
        getContext().getContentResolver().notifyChange(FeedContract.Items.CONTENT_URI, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = database.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder == null ? "_id" : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = database.getWritableDatabase();
        String table = table(uri);
        if ("channels".equals(table)) {
            try (Cursor known = db.query("channels", new String[] {"_id"}, "link = ?",
                    new String[] {values.getAsString("link")}, null, null, null)) {
                if (known.moveToFirst()) {
                    return ContentUris.withAppendedId(FeedContract.Channels.CONTENT_URI, known.getLong(0));
                }
            }
        }
        // insertOrThrow raises SQLException on a constraint failure instead of returning -1.
        long id = db.insertOrThrow(table, null, values);
        Uri row = ContentUris.withAppendedId("channels".equals(table) ? FeedContract.Channels.CONTENT_URI : FeedContract.Items.CONTENT_URI, id);
        changed(uri);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        changed(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        changed(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        int match = matcher.match(uri);
        // Plain table URIs are directories and id URIs are single items. For example, channels
        // gives vnd.android.cursor.dir/emotional.intelligence.dubapps.feeds.channels.
        String kind = match == CHANNELS || match == ITEMS ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/";
        return kind + FeedContract.AUTHORITY + "." + table(uri);
    }
}
