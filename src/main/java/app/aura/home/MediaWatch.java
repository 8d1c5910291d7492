package app.aura.home;
import android.content.Context; import android.graphics.Bitmap; import android.media.session.MediaController; import android.service.notification.NotificationListenerService;
/** SKELETON: replaced by the real class. */
public class MediaWatch extends NotificationListenerService {
    static final class Playing { String pkg, title, by; boolean playing; Bitmap art; float progress; MediaController controller; }
    static Playing now(Context c) { return null; }
}
