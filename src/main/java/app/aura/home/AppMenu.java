/*
 * A panel of actions that floats beside an icon. show rebuilds the upper-cased title and one
 * focusable row per item, measures the fixed-width panel, places it next to the anchor inside the
 * parent's margins, and fades and slides it in. hide fades it out and sets it GONE at the end, and
 * isOpen reads that visibility. Each row runs its item's Runnable when clicked.
 */
package app.aura.home;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * The actions behind an icon, shown as a small glass panel beside it.
 */
final class AppMenu extends FrameLayout {

    /**
     * In dp. Ui.dp(WIDTH) is used both for the panel's layout width and for the placement maths in
     * show, so the two always agree.
     */
    private static final int WIDTH = 232;

    /**
     * icon is a drawable resource id, passed to setImageResource; run becomes the row's click
     * action.
     */
    static final class Item {
        final int icon;
        final String label;
        final Runnable run;

        Item(int icon, String label, Runnable run) {
            this.icon = icon;
            this.label = label;
            this.run = run;
        }
    }

    private final GlassFrame panel;
    private final TextView name;
    private final LinearLayout list;

    AppMenu(Context c, Backdrop light) {
        super(c);
        // Starts hidden, so isOpen is false until the first show.
        setVisibility(GONE);

        // No scrim: the panel sits in the space beside the icon.
        panel = new GlassFrame(c, light, 20f, 0.45f);
        panel.setClipContent(false);

        LinearLayout content = new LinearLayout(c);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dp(8), Ui.dp(12), Ui.dp(8), Ui.dp(8));
        content.setClipChildren(false);

        name = Ui.caps(c, 7.5f, 0x99FFFFFF, 0.24f);
        name.setPadding(Ui.dp(12), 0, Ui.dp(12), Ui.dp(8));
        content.addView(name);

        list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setClipChildren(false);
        content.addView(list);

        panel.addView(content, new LayoutParams(-1, -2));
        addView(panel, new LayoutParams(Ui.dp(WIDTH), -2));
    }

    boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    void show(View anchor, String title, List<Item> items) {
        name.setText(title.toUpperCase(Locale.getDefault()));
        list.removeAllViews();
        // The old rows are cleared first, so calling show again never piles up rows.
        for (Item item : items) list.addView(row(item), rowParams());

        setVisibility(VISIBLE);

        // Placed beside the icon, on the right when it fits, vertically centred on it and
        // kept inside the parent's margins.
        int width = Ui.dp(WIDTH);
        // The panel is measured by hand because it may not have been laid out yet. The exact width
        // matches the layout width, and the open height lets it wrap however many rows there are.
        panel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = panel.getMeasuredHeight();

        View parent = (View) getParent();
        int pw = parent.getWidth(), ph = parent.getHeight();
        int[] anchorAt = new int[2], parentAt = new int[2];
        anchor.getLocationInWindow(anchorAt);
        parent.getLocationInWindow(parentAt);

        // The anchor's scale is included, so an icon that is currently scaled up is measured at
        // the size it appears.
        float aw = anchor.getWidth() * anchor.getScaleX(), ah = anchor.getHeight() * anchor.getScaleY();
        float x = anchorAt[0] - parentAt[0], y = anchorAt[1] - parentAt[1];
        float gap = Ui.dpf(18), margin = Ui.dpf(24);

        // Example with a density of 1: pw=1920, x=1600, aw=200. Then 1600+200+18+232=2050, which
        // is more than 1896, so the panel goes to the left at 1600-232-18=1350.
        boolean right = x + aw + gap + width <= pw - margin;
        float left = right ? x + aw + gap : x - width - gap;
        float top = y + ah / 2f - height / 2f;
        // If the panel is taller than the parent minus both margins, max wins: top becomes the
        // margin and the panel runs past the bottom.
        top = Math.max(margin, Math.min(top, ph - height - margin));

        LayoutParams lp = (LayoutParams) panel.getLayoutParams();
        lp.leftMargin = Math.round(left);
        lp.topMargin = Math.round(top);
        panel.setLayoutParams(lp);

        // Clears any offset and alpha left by earlier animations, then slides 12dp in from the
        // anchor's side.
        panel.setTranslationY(0f);
        panel.setAlpha(0f);
        panel.setTranslationX(Ui.dpf(right ? -12 : 12));
        panel.animate().alpha(1f).translationX(0f)
            .setDuration(320).setStartDelay(0)
            .setInterpolator(Ui.EMPHASIZED).start();

        // The first row takes focus so the D-pad lands on the menu.
        if (list.getChildCount() > 0) list.getChildAt(0).requestFocus();
    }

    void hide() {
        // Does nothing when already hidden.
        if (!isOpen()) return;
        panel.animate().alpha(0f).setDuration(160).setStartDelay(0)
            .setInterpolator(Ui.SOFT).withEndAction(() -> setVisibility(GONE)).start();
    }

    private View row(Item item) {
        Pad pad = new Pad(getContext(), null, 13f, 0f);
        pad.plainColor = 0x00FFFFFF;
        pad.edgeLight = false;
        pad.focusScale = 1.03f;

        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Ui.dp(12), 0, Ui.dp(12), 0);

        ImageView icon = pad.tint(new ImageView(getContext()), 0.85f);
        icon.setImageResource(item.icon);
        row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)));

        TextView label = pad.tint(
            Ui.text(getContext(), 13.5f, Ui.semibold, 0xFFFFFFFF), 1f);
        label.setText(item.label);
        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = Ui.dp(12);
        row.addView(label, lp);

        pad.addView(row, new LayoutParams(-1, -1));
        pad.onClick = item.run;
        return pad;
    }

    private static LinearLayout.LayoutParams rowParams() {
        // Each row is a full-width 40dp strip, with 3dp above it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, Ui.dp(40));
        lp.topMargin = Ui.dp(3);
        return lp;
    }
}
