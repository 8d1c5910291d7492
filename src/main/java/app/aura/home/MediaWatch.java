package app.aura.home;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;

import java.util.List;

/** What is playing now. The service itself does nothing: being an enabled notification listener
 *  (Adb's setup allows it) is what lets the home screen read other apps' media sessions. */
public class MediaWatch extends NotificationListenerService {

    /** One media session as the widget, the switcher and NowPlaying use it. */
    static final class Playing {
        String pkg, title;
        String by;                  // artist or subtitle, null when the session gives none
        boolean playing;            // false while paused or buffering
        Bitmap art;                 // null when the session gives none
        float progress;             // 0..1, 0 without a duration
        MediaController controller; // what NowPlaying drives
    }

    /** The first session that plays, else the first with a title; null when none is there or
     *  this listener is not allowed. */
    static Playing now(Context c) {
        List<MediaController> all;
        try {
            all = Compat.svc(c, MediaSessionManager.class)
                .getActiveSessions(new ComponentName(c, MediaWatch.class));
        } catch (RuntimeException e) {
            return null; // not an allowed listener, or no session service
        }
        Playing best = null;
        for (MediaController mc : all) {
            Playing p = read(mc);
            if (p != null && (best == null || p.playing && !best.playing)) best = p;
        }
        return best;
    }

    /** A session's title, artist, art and place; null without a title. */
    private static Playing read(MediaController mc) {
        // The art is tried as art, album art, then display icon. While playing, the position is
        // carried on from its last update at the playback speed, e.g. 60 s then, 30 s ago, at
        // speed 1 gives 90 s; the fraction is capped at 1.
        MediaMetadata md = mc.getMetadata();
        String title = md != null ? md.getString(MediaMetadata.METADATA_KEY_TITLE) : null;
        if (title == null) return null;
        Playing p = new Playing();
        p.pkg = mc.getPackageName();
        p.title = title;
        p.by = md.getString(MediaMetadata.METADATA_KEY_ARTIST);
        if (p.by == null) p.by = md.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE);
        p.art = md.getBitmap(MediaMetadata.METADATA_KEY_ART);
        if (p.art == null) p.art = md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        if (p.art == null) p.art = md.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
        PlaybackState s = mc.getPlaybackState();
        p.playing = s != null && s.getState() == PlaybackState.STATE_PLAYING;
        long dur = md.getLong(MediaMetadata.METADATA_KEY_DURATION);
        if (s != null && dur > 0) {
            long pos = s.getPosition() + (p.playing
                ? (long) ((SystemClock.elapsedRealtime() - s.getLastPositionUpdateTime()) * s.getPlaybackSpeed()) : 0);
            p.progress = Math.max(0f, Math.min(1f, pos / (float) dur));
        }
        p.controller = mc;
        return p;
    }
}
