/*
 * Lays out, over the photograph, a bottom-left clock with the date and an optional weather suffix,
 * and a bottom-right caption of title, description and credit. The clock text is rebuilt on each
 * call to tick with a Calendar; weather only stores a suffix that the next tick shows. Both set
 * overloads funnel into change, which fades a visible caption out, fills the new text and calls
 * rise. rise fades the caption in and schedules quiet to fade it away. The posted quiet runnable
 * is the shared timing state, so change, hide and detachment each remove it first.
 */
package app.aura.home;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;

/**
 * The details over the photograph - time, day, and the story of this image - stacked in
 * the lower corners.
 */
final class Story extends FrameLayout implements Backdrop.Tick {

    private static final int WRAP = LayoutParams.WRAP_CONTENT;

    private final TextView time, date, title, about, credit;
    private final LinearLayout caption, clock;
    private final Random rnd = new Random();
    /**
     * Empty means no suffix; tick checks isEmpty to choose between plain and spanned date text.
     */
    private String weatherLine = "";

    /**
     * The last wallpaper given to set, or null after a caption not tied to a wallpaper; set
     * compares against it by identity.
     */
    private Backdrop.Wallpaper shown;
    private static final long CAPTION_MS = 14_000;
    /**
     * A single stored instance, so removeCallbacks can match the one that postDelayed queued.
     */
    private final Runnable quiet = this::quiet;

    Story(Context c, Backdrop bg) {
        super(c);
        // onTick is empty, so the clock changes only when tick(Calendar) is called.
        bg.addTick(this);

        // A dark gradient behind the text so it stays readable over bright photographs.
        View well = new View(c);
        well.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x8C000000, 0x33000000, 0}));
        // The dark well is 260 dp high and pinned to the bottom edge, under both text blocks.
        addView(well, new LayoutParams(LayoutParams.MATCH_PARENT, Ui.dp(260), Gravity.BOTTOM));

        clock = new LinearLayout(c);
        clock.setOrientation(LinearLayout.VERTICAL);

        time = Ui.text(c, 78, Ui.thin, 0xF7FFFFFF);
        time.setLetterSpacing(-0.035f);
        time.setIncludeFontPadding(true);
        clock.addView(time, lp(0, Gravity.START));

        date = Ui.text(c, 15, Ui.regular, 0xD9FFFFFF);
        date.setLetterSpacing(0.005f);
        clock.addView(date, lp(WRAP, Gravity.START));
        // The clock sits 64 dp from the start edge and 52 dp above the bottom.
        addView(clock, frame(Gravity.START | Gravity.BOTTOM, Ui.dp(64), 0, 0, Ui.dp(52)));

        caption = new LinearLayout(c);
        caption.setOrientation(LinearLayout.VERTICAL);
        caption.setGravity(Gravity.END);

        title = Ui.text(c, 17, Ui.medium, 0xF2FFFFFF);
        title.setGravity(Gravity.END);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setMaxWidth(Ui.dp(420));
        caption.addView(title, lp(0, Gravity.END));

        about = Ui.text(c, 13.5f, Ui.regular, 0xADFFFFFF);
        about.setSingleLine(false);
        about.setMaxLines(2);
        about.setEllipsize(TextUtils.TruncateAt.END);
        about.setGravity(Gravity.END);
        about.setMaxWidth(Ui.dp(400));
        about.setLineSpacing(Ui.dpf(2), 1f);
        caption.addView(about, lp(5, Gravity.END));

        credit = Ui.text(c, 11, Ui.regular, 0x6BFFFFFF);
        credit.setGravity(Gravity.END);
        credit.setEllipsize(TextUtils.TruncateAt.END);
        credit.setMaxWidth(Ui.dp(400));
        caption.addView(credit, lp(9, Gravity.END));

        // Starting transparent makes the first change fill at once, since the alpha is below 0.05.
        caption.setAlpha(0f);
        addView(caption, frame(Gravity.END | Gravity.BOTTOM, 0, 0, Ui.dp(64), Ui.dp(58)));
    }

    /**
     * top is given in dp and converted with Ui.dp.
     */
    private static LinearLayout.LayoutParams lp(int top, int g) {
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(WRAP, WRAP);
        l.topMargin = Ui.dp(top);
        l.gravity = g;
        return l;
    }

    private static FrameLayout.LayoutParams frame(int g, int l, int t, int r, int b) {
        FrameLayout.LayoutParams f = new FrameLayout.LayoutParams(WRAP, WRAP, g);
        f.setMargins(l, t, r, b);
        return f;
    }

    @Override
    public void onTick(long uptimeMillis) {
    }

    void setClockShown(boolean shown) {
        clock.setVisibility(shown ? VISIBLE : GONE);
    }

    /**
     * In 12-hour mode, for example, 2:05 in the afternoon becomes "2:05 pm", and the space plus
     * "pm" are drawn at 30% size in a dimmer colour, from hm.length() to the end.
     */
    void tick(java.util.Calendar now) {
        boolean h24 = DateFormat.is24HourFormat(getContext());
        String hm = new SimpleDateFormat(h24 ? "H:mm" : "h:mm", Locale.getDefault())
                .format(now.getTime());
        if (h24) {
            time.setText(hm);
        } else {
            String ap = now.get(java.util.Calendar.AM_PM) == java.util.Calendar.AM ? "am" : "pm";
            android.text.SpannableString s = new android.text.SpannableString(hm + " " + ap);
            s.setSpan(new android.text.style.RelativeSizeSpan(0.30f), hm.length(), s.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(new android.text.style.ForegroundColorSpan(0x99FFFFFF), hm.length(), s.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            time.setText(s);
        }
        // The pattern gives the full weekday name, the day number and the full month name in the
        // default locale.
        String d = new SimpleDateFormat("EEEE d MMMM", Locale.getDefault()).format(now.getTime());
        if (weatherLine.isEmpty()) {
            date.setText(d);
        } else {
            // Only the appended weather part is dimmed.
            android.text.SpannableString s = new android.text.SpannableString(d + weatherLine);
            s.setSpan(new android.text.style.ForegroundColorSpan(0x99FFFFFF), d.length(), s.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            date.setText(s);
        }
    }

    /** The temperature and condition, appended to the date line; null clears it. */
    void weather(Weather.Now w) {
        // A middle dot, padded by three spaces on each side, separates the date from the
        // temperature and condition.
        weatherLine = w == null ? "" : "   \u00b7   " + w.temp + "°  " + w.condition();
    }

    void set(Backdrop.Wallpaper w, boolean animate) {
        // An identity check, so re-sending the same object does nothing, while a different object
        // with equal fields still refreshes.
        if (w == shown) return;
        shown = w;
        // When there is no line, the region is used instead, with " · " separators turned into
        // commas.
        String line = !w.line.isEmpty() ? w.line : w.region.replace(" \u00b7 ", ", ");
        // With no author the credit is just the license, and it hides if that is empty too; with
        // both, it reads "Photo by author  ·  license".
        String who = w.author.isEmpty() ? w.license
                : "Photo by " + w.author + (w.license.isEmpty() ? "" : "  \u00b7  " + w.license);
        change(w.place, line, who, animate);
    }

    /** A caption not tied to a wallpaper; place and the extra line share the credit line. */
    void set(String place, String headline, String line, String more, long total, boolean animate) {
        // Clearing shown ensures the next wallpaper set is not skipped, even if it is the one
        // shown before.
        shown = null;
        // When place is empty, more stands alone; otherwise more is appended after a spaced middle
        // dot, if present.
        String who = place.isEmpty() ? more : place + (more.isEmpty() ? "" : "   \u00b7   " + more);
        change(headline, line, who, animate);
    }

    private void change(String headline, String line, String who, boolean animate) {
        // Cancels the pending fade-away and any running caption animation before new text goes in.
        removeCallbacks(quiet);
        caption.animate().cancel();
        // When there is no animation, or the caption is nearly invisible, the text swaps at once
        // instead of waiting for a 500 ms fade.
        if (!animate || caption.getAlpha() < 0.05f) {
            fill(headline, line, who);
            rise();
        } else {
            caption.animate().alpha(0f).translationY(-Ui.dp(6))
                    .setDuration(500).setStartDelay(0).setInterpolator(Ui.SOFT)
                    .withEndAction(() -> { fill(headline, line, who); rise(); }).start();
        }
    }

    private void fill(String headline, String line, String who) {
        title.setText(headline);
        about.setText(line);
        about.setVisibility(line.isEmpty() ? GONE : VISIBLE);
        credit.setText(who);
        credit.setVisibility(who.isEmpty() ? GONE : VISIBLE);
    }

    private void rise() {
        drift();
        caption.setTranslationY(Ui.dp(10));
        // The caption rises 10 dp while fading in over 1.4 s after a 200 ms delay. quiet is posted
        // from now, so the caption stays fully visible for about 12.4 s (14 000 − 1 600 ms).
        caption.animate().alpha(1f).translationY(0).setDuration(1400).setStartDelay(200)
                .setInterpolator(Ui.EMPHASIZED).withEndAction(null).start();
        postDelayed(quiet, CAPTION_MS);
    }

    private void quiet() {
        // The caption fades away over 2.2 s.
        caption.animate().alpha(0f).translationY(0).setDuration(2200).setStartDelay(0)
                .setInterpolator(Ui.SOFT).start();
    }

    /** Nudges the clock and caption by a small random offset. */
    void drift() {
        // nextInt's bound is exclusive, so the clock shifts 0 to 23 dp right and 0 to 17 dp up,
        // and the caption 0 to 23 dp left; rise resets the caption's vertical offset.
        clock.setTranslationX(rnd.nextInt(Ui.dp(24)));
        clock.setTranslationY(-rnd.nextInt(Ui.dp(18)));
        caption.setTranslationX(-rnd.nextInt(Ui.dp(24)));
    }

    /** Shows the view again and lifts the clock in after the given delay. */
    void reveal(long later) {
        // Cancelling first stops a fade begun by hide from taking the view back to 0.
        animate().cancel();
        setAlpha(1f);
        clock.setAlpha(0f);
        // The clock drops 12 dp and animates back to its previous offset, so the drift offset
        // survives the reveal.
        clock.setTranslationY(clock.getTranslationY() + Ui.dp(12));
        clock.animate().alpha(1f).translationY(clock.getTranslationY() - Ui.dp(12))
                .setStartDelay(later).setDuration(1800).setInterpolator(Ui.EMPHASIZED).start();
    }

    /** Fades the whole view out over the given duration. */
    void hide(long ms) {
        // The caption's own alpha is left unchanged; only the whole view fades.
        removeCallbacks(quiet);
        animate().alpha(0f).setStartDelay(0).setDuration(ms).setInterpolator(Ui.SOFT).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing quiet here stops it from running after the view has left the window.
        removeCallbacks(quiet);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean hasOverlappingRendering() { return false; }
}
