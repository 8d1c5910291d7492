package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stands for the system's TV provider (authority android.media.tv), which Robolectric does not
 * have. Apps insert their watch-next rows into watch_next_program and their channel previews into
 * preview_program; the home screen's Continue and Fresh query them back. The rows live in an
 * in-memory SQLite database, in two tables with the columns those reads use; the contract's other
 * columns an app gives are dropped. Unlike the real one, it takes package_name as the inserting
 * app gives it, so one process can stand for many apps.
 */
public final class TvProvider extends ContentProvider {

    // Columns both tables have; watch-next rows add their type and last engagement time.
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY, package_name TEXT, title TEXT,"
        + " season_display_number TEXT, episode_display_number TEXT, episode_title TEXT,"
        + " poster_art_uri TEXT, last_playback_position_millis INTEGER, duration_millis INTEGER,"
        + " intent_uri TEXT";

    private SQLiteOpenHelper db;

    /** Opens the database: a null name keeps it in memory, so each provider starts empty. */
    @Override public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE watch_next_program (" + COLUMNS
                    + ", watch_next_type INTEGER, last_engagement_time_utc_millis INTEGER)");
                d.execSQL("CREATE TABLE preview_program (" + COLUMNS + ")");
            }
            @Override public void onUpgrade(SQLiteDatabase d, int from, int to) {}
        };
        return true;
    }

    /** Stores the columns the table keeps of one row and answers with its uri, as the real provider does. */
    @Override public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase d = db.getWritableDatabase();
        String t = table(uri);
        ContentValues kept = new ContentValues();
        // The contract's other columns (type, channel_id, …) are taken and dropped: nothing reads them.
        try (Cursor none = d.query(t, null, "0", null, null, null, null)) {
            for (String k : none.getColumnNames()) if (values.containsKey(k)) kept.putObject(k, values.get(k));
        }
        return ContentUris.withAppendedId(uri, d.insertOrThrow(t, null, kept));
    }

    /** Answers with the asked columns of the rows the selection (with its arguments) picks. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.getReadableDatabase().query(table(uri), projection, selection, args, null, null, order);
    }

    /** The table a uri names; only the two the app reads. */
    private static String table(Uri uri) {
        String t = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (!t.equals("watch_next_program") && !t.equals("preview_program"))
            throw new IllegalArgumentException("no table for " + uri);
        return t;
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
