package app.aura.home;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.tv.TvContract.PreviewPrograms;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;
import android.os.Build;

import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** What the apps say waits to be watched, read from the system's TV provider: their watch-next
 *  rows and the preview programs of their home-screen channels. Reading other apps' rows takes
 *  READ_TV_LISTINGS (Adb's setup grants it); without it, or before API 26, the lists are empty. */
final class Continue {

    /** One row, as the stack, the shelf and the switcher's faces draw it. */
    static final class Item {
        String pkg, title, sub;
        Bitmap art;       // the row's poster, null when it has none or it fails to load
        float progress;   // 0..1, 0 when the row gives no position or no duration
        Intent intent;    // what the app opens for the row, null when it gave none
    }

    // The columns read() takes from a row, in the order it reads them.
    private static final String[] COLUMNS = {"package_name", "title", "season_display_number",
        "episode_display_number", "episode_title", "poster_art_uri", "last_playback_position_millis",
        "duration_millis", "intent_uri"};
    // Watch-next order, last engaged first; preview programs have no such column.
    static final String LATEST = "last_engagement_time_utc_millis DESC";

    private Continue() {}

    /** The apps' watch-next rows, last engaged first; new-episode rows are left to Fresh. */
    static List<Item> all(Context c, int max) {
        return read(c, WatchNextPrograms.CONTENT_URI, "watch_next_type!=?",
            new String[]{String.valueOf(WatchNextPrograms.WATCH_NEXT_TYPE_NEW)}, LATEST, max);
    }

    /** One app's preview programs, the cards it puts in its home-screen channels. */
    static List<Item> previews(Context c, String pkg, int max) {
        return read(c, PreviewPrograms.CONTENT_URI, "package_name=?", new String[]{pkg}, null, max);
    }

    /** Up to max rows of a provider table in the given order; empty when it cannot be read. */
    static List<Item> read(Context c, Uri table, String where, String[] args, String order, int max) {
        // Rows are read until max, so a long table costs no more than max posters. progress is the
        // position over the duration, e.g. 30 of 120 minutes gives 0.25; a row past its duration
        // stays at 1.
        List<Item> out = new ArrayList<>();
        if (Build.VERSION.SDK_INT < 26) return out;
        ContentResolver cr = c.getContentResolver();
        try (Cursor q = cr.query(table, COLUMNS, where, args, order)) {
            while (q != null && out.size() < max && q.moveToNext()) {
                Item it = new Item();
                it.pkg = q.getString(0);
                it.title = q.getString(1);
                it.sub = episode(q.getString(2), q.getString(3), q.getString(4));
                it.art = art(cr, q.getString(5));
                long dur = q.getLong(7);
                it.progress = dur > 0 ? Math.min(1f, q.getLong(6) / (float) dur) : 0f;
                String in = q.getString(8);
                if (in != null) try { it.intent = Intent.parseUri(in, Intent.URI_INTENT_SCHEME); }
                    catch (Exception e) { /* an unreadable intent: the shelf opens the app */ }
                out.add(it);
            }
        } catch (RuntimeException e) { /* no provider, or listings access refused */ }
        return out;
    }

    /** "S2 E3  ·  Title" from as much of it as the row gives; empty when it gives none. */
    private static String episode(String season, String number, String title) {
        String se = (season != null ? "S" + season + " " : "") + (number != null ? "E" + number : "");
        se = se.trim();
        if (title == null || title.isEmpty()) return se;
        return se.isEmpty() ? title : se + "  \u00b7  " + title;
    }

    /** A row's poster: http(s) links from the web, others (content, file, android.resource)
     *  through the resolver; null when there is none or it fails to load. */
    private static Bitmap art(ContentResolver cr, String uri) {
        if (uri == null || uri.isEmpty()) return null;
        try {
            InputStream in;
            if (uri.startsWith("http")) {
                URLConnection u = new URL(uri).openConnection();
                u.setConnectTimeout(8_000); u.setReadTimeout(15_000);
                in = u.getInputStream();
            } else {
                in = cr.openInputStream(Uri.parse(uri));
            }
            try (InputStream s = in) { return BitmapFactory.decodeStream(s); }
        } catch (Exception e) {
            return null;
        }
    }
}
