package app.aura.home;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The full-screen folder window: a dim glass scrim, the folder's name and a grid of
 * the folder's apps, four to a row. When opened, focus lands on the first member.
 * Icons, gradients and actions come from the launcher via the {@link Host} callbacks.
 */
final class FolderPanel extends FrameLayout {

    /**
     * Callbacks into the launcher for look, artwork and actions; the panel holds no app state of
     * its own.
     */
    interface Host {
        boolean glass();
        Backdrop backdrop();
        Tiles.Painter art(AppRepo.App a);
        void launch(AppRepo.App a, View launched);
        void hold(AppRepo.App a, Card tile);
    }

    private static final int COLUMNS = 4;
    private static final int CARD_WIDTH = 148;
    private static final int CARD_HEIGHT = 84;
    private static final int GAP = 26;

    private final Activity act;
    private final Host host;
    private final TextView title;
    private final LinearLayout grid;

    /** Folder id currently open, or null. */
    String openId;

    FolderPanel(Activity act, Host host) {
        super(act);
        this.act = act;
        this.host = host;
        setVisibility(GONE);
        // Unclipped at each level, so tiles that sway or scale past their bounds still draw in
        // full.
        setClipChildren(false);

        // Dim scrim over the whole shelf.
        GlassFrame scrim = new GlassFrame(act, host.backdrop(), 0, 0.55f);
        scrim.edgeLight = false;
        addView(scrim, new LayoutParams(-1, -1));

        // Title above the grid, centred on screen.
        LinearLayout panel = new LinearLayout(act);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setClipChildren(false);

        title = Ui.text(act, 40, Ui.heavy, Color.WHITE);
        title.setIncludeFontPadding(true);
        title.setLetterSpacing(-0.03f);
        panel.addView(title);

        grid = new LinearLayout(act);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setClipChildren(false);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-2, -2);
        gp.topMargin = Ui.dp(34);
        panel.addView(grid, gp);

        addView(panel, new LayoutParams(-2, -2, Gravity.CENTER));
    }

    boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    /** Populate from member apps and fade in; focus the first member. */
    void open(Folders.Folder f, List<AppRepo.App> apps) {
        openId = f.id;
        title.setText(f.name);
        grid.removeAllViews();

        LinearLayout row = null;
        Card first = null;
        for (int i = 0; i < apps.size(); i++) {
            // A new row starts every COLUMNS tiles; e.g. 9 apps give rows of 4, 4 and 1.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(act);
                row.setClipChildren(false);
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
                // Gaps go only between rows and between tiles, never before the first one.
                if (i > 0) rp.topMargin = Ui.dp(GAP);
                grid.addView(row, rp);
            }
            AppRepo.App a = apps.get(i);
            Card tile = new Card(act, host.art(a), a.color, 14);
            if (host.glass()) tile.glass = host.backdrop();
            tile.sway = true;
            // Listeners capture this loop's tile and app, so every tile launches its own app.
            tile.onClick = () -> host.launch(a, tile);
            tile.onLongClick = () -> host.hold(a, tile);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(Ui.dp(CARD_WIDTH), Ui.dp(CARD_HEIGHT));
            if (i % COLUMNS > 0) tp.leftMargin = Ui.dp(GAP);
            row.addView(tile, tp);
            if (first == null) first = tile;
        }

        setVisibility(VISIBLE);
        // Alpha is reset before fading in, so reopening during a close fade starts again from
        // invisible.
        setAlpha(0f);
        animate().alpha(1f).setDuration(260).setStartDelay(0).setInterpolator(Ui.SOFT).start();
        // The grid scales up slightly while the panel fades in.
        grid.setScaleX(0.92f);
        grid.setScaleY(0.92f);
        grid.animate().scaleX(1f).scaleY(1f).setDuration(460).setInterpolator(Ui.EMPHASIZED).start();

        // An empty folder has no first tile, and focus stays where it was.
        if (first != null) first.requestFocus();
    }

    /** Fade out and detach the member tiles. */
    void close() {
        // Closing twice does nothing; openId is cleared at once while the view hides only when the
        // fade ends.
        if (!isOpen()) return;
        openId = null;
        animate().alpha(0f).setDuration(200).setStartDelay(0).setInterpolator(Ui.SOFT)
                .withEndAction(() -> {
                    setVisibility(GONE);
                    grid.removeAllViews();
                }).start();
    }
}
