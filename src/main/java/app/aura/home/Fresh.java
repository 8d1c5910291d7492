package app.aura.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.tv.TvContract.WatchNextPrograms;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Shows with a new episode out today: the apps' watch-next rows of the "new" type (a new
 *  episode or season of something watched) that came up since local midnight, from the same
 *  TV provider Continue reads. */
final class Fresh {

    /** One show, with the app that has it. */
    static final class Show {
        String name, pkg;
        String episode = "";   // "S2 E3  ·  Title" as far as the row tells, else empty
        Bitmap art;            // the row's poster, null when it has none
    }

    private Fresh() {}

    /** Today's new-episode rows, newest first, at most eight. */
    static List<Show> load(Context c) {
        // A new-episode row's last engagement time is when it came up, so "today" is that time at
        // or after local midnight.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0); midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0); midnight.set(Calendar.MILLISECOND, 0);
        List<Show> out = new ArrayList<>();
        for (Continue.Item it : Continue.read(c, WatchNextPrograms.CONTENT_URI,
                "watch_next_type=? AND last_engagement_time_utc_millis>=?",
                new String[]{String.valueOf(WatchNextPrograms.WATCH_NEXT_TYPE_NEW),
                    String.valueOf(midnight.getTimeInMillis())}, Continue.LATEST, 8)) {
            if (it.title == null) continue;
            Show s = new Show();
            s.name = it.title;
            s.pkg = it.pkg;
            s.episode = it.sub;
            s.art = it.art;
            out.add(s);
        }
        return out;
    }

    /** The show's poster, read with the row; null when it has none. */
    static Bitmap art(Show s) {
        return s.art;
    }
}
