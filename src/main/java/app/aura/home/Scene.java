package app.aura.home;

import android.content.Context;
import android.view.View;

/**
 * A view that can be shown in the wallpaper's place.
 */
abstract class Scene extends View {

    interface Listener {
        void onStory(String word, String photoId, String text, String author, long at);
    }

    protected Listener listener;

    Scene(Context context) {
        super(context);
    }

    abstract void start();
    abstract void stop();
    void setListener(Listener listener) { this.listener = listener; }

    /** Whether the scene runs its own clock. */
    boolean ownClock() {
        return false;
    }
}
