package app.aura.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One shelf entry: the card above a label that stays hidden until it has focus. */
final class Cell extends LinearLayout {
    /** Keeps the label visible while the card is unfocused. */
    private boolean namesAlways;
    final Card card;
    final TextView label;
    final String tag;
    Cell(Context context, Tiles.Painter painter, int color, String name,
                  String tag, int w, int h) {
        super(context);
        this.tag = tag;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // The focused card scales beyond its bounds; don't clip it.
        setClipChildren(false);
        setClipToPadding(false);
        // Wide cards get a larger corner radius.
        card = new Card(context, painter, color, w >= 140 ? 15 : 10);
        addView(card, new LayoutParams(Ui.dp(w), Ui.dp(h)));
        label = Ui.text(context, 12, Ui.medium, 0xFFFFFFFF);
        label.setText(name);
        label.setGravity(Gravity.CENTER);
        label.setEllipsize(TextUtils.TruncateAt.END);
        Ui.lift(label, 8);
        // The label starts hidden and is revealed by the card's focus listener.
        label.setAlpha(0);
        LayoutParams space = new LayoutParams(Ui.dp(w), ViewGroup.LayoutParams.WRAP_CONTENT);
        space.topMargin = Ui.dp(12);
        addView(label, space);
        // On losing focus the label returns to 0.75 alpha when names are always shown, otherwise
        // it hides.
        card.focusListener = (v, gain) -> label.animate()
                .alpha(gain ? 1F : namesAlways ? 0.75F : 0F)
                .translationY(gain ? Ui.dpf(6) : 0)
                .setDuration(gain ? 380 : 160).setInterpolator(Ui.EMPHASIZED)
                .setStartDelay(gain ? 60 : 0).start();
    }
    /** Show labels at reduced alpha even when the card has no focus. */
    void setNamesAlways(boolean always) {
        namesAlways = always;
        label.setAlpha(always ? 0.75F : 0F);
    }
    /**
     * No overlapping rendering, so alpha changes skip an offscreen layer.
     */
    @Override public boolean hasOverlappingRendering() { return false; }
}
