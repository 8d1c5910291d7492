/*
 * Shows a rotating card stack in which each slide has artwork, a tinted wash, a header row, a
 * title, a subtitle and a progress bar, and a main-thread timer advances it. Two Page views sit on
 * top of each other and trade roles: show binds the target slide to the hidden page and fades it
 * in over the front one, then flips the front index, while Dots follows the position. setSlides
 * either refreshes only the data line, when the cards are unchanged, or rebinds around the card
 * that was showing. start and stop control the auto-advance loop, hold pauses it without
 * cancelling it, and each slide's dwellMs sets the delay before the next step.
 */
package app.aura.home;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class SmartStack extends FrameLayout {
    interface Listener          { void onSlide(Slide slide); }

    /**
     * Mutable slide data; art and tone start empty and are filled in the first time the slide is
     * shown, after which setSlides can carry them over to an equal card.
     */
    static final class Slide {
        String kicker, label, title, sub;
        Drawable icon;
        boolean fresh;
        float progress;
        /**
         * Base colour for the generated gradient in markArt, and the tone used when there is no
         * art to sample.
         */
        int color = 0xFF8AA0C0;
        Tiles.Painter mark;
        // artwork for this slide, painted lazily by markArt when none is given
        Bitmap art;
        int tone;                                  // wash sampled off the art, so the tint agrees with what is drawn
        Intent intent;
        long dwellMs = 7000;                       // each chapter keeps its own clock
    }

    /**
     * Main-looper handler for the advance runnable, so timed page changes run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * pages[front] is the visible page; pages[1 - front] receives the next slide and fades in over
     * it.
     */
    private final Page[] pages = new Page[2];
    private final Dots dots;
    private final List<Slide> slides = new ArrayList<>();

    /**
     * front indexes pages; at is the slide index, which show wraps into the slide range.
     */
    private int front, at;
    /**
     * held pauses advancing without stopping the timer; running decides whether flip and setSlides
     * restart the timer.
     */
    private boolean held, running;
    Listener listener;

    SmartStack(Context c, float radiusDp) {
        super(c);
        final float radius = Ui.dpf(radiusDp);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                // The rounded outline, together with setClipToOutline, clips both pages and their
                // art to the card corners.
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        setClipToOutline(true);
        setBackgroundColor(0xFF0B0D12);
        for (int i = 0; i < 2; i++) {
            pages[i] = new Page(c);
            addView(pages[i], new LayoutParams(-1, -1));
        }
        // Only the first page starts visible; the second stays transparent until the first
        // transition.
        pages[1].setAlpha(0f);

        dots = new Dots(c);
        // A 6dp-wide strip for the dots, full height, at the end edge and 12dp in from it.
        LayoutParams lp = new LayoutParams(Ui.dp(6), -1, Gravity.END);
        lp.rightMargin = Ui.dp(12);
        addView(dots, lp);
    }

    // Swap in a new chapter set. When every card matches what is shown, only the data line of
    // the front page is refreshed instead of rebinding and crossfading it.
    void setSlides(List<Slide> next) {
        // Read before the list is replaced, so its card can be found again in the new list.
        Slide was = current();
        boolean identical = next.size() == slides.size();
        // Order matters: [A, B] replaced by [B, A] is not identical and goes through the full
        // rebind.
        for (int i = 0; identical && i < next.size(); i++) identical = sameCard(next.get(i), slides.get(i));

        // Two empty lists fall through to the full path, where show returns at once and
        // setCount(0) hides the dots.
        if (identical && !slides.isEmpty()) {
            for (int i = 0; i < next.size(); i++) {
                Slide old = slides.get(i);
                Slide fresh = next.get(i);
                // carry the already painted art and sampled tone over to the matching new slide
                if (fresh.art == null && fresh.mark != null) fresh.art = old.art;
                if (fresh.tone == 0)                         fresh.tone = old.tone;
            }
            slides.clear();
            slides.addAll(next);
            // Only the subtitle and progress bar are updated; at and the pending timer stay as
            // they were, so the current dwell continues.
            pages[front].refresh(slides.get(at));
            return;
        }

        slides.clear();
        slides.addAll(next);
        int keep = 0;
        // The loop keeps the last index whose card equals the one shown before; with no match, or
        // nothing shown before, the stack restarts at 0.
        for (int i = 0; was != null && i < slides.size(); i++) {
            if (sameCard(slides.get(i), was)) keep = i;
        }
        dots.setCount(slides.size());
        // dir 0 swaps instantly with no animation, but the listener still fires.
        show(keep, 0);
        // Rescheduling gives the newly shown slide its full dwellMs starting from now.
        if (running) schedule();
    }

    /**
     * Cards match on kicker, title and subtitle text only, so a change in progress, icon or colour
     * alone keeps the quick refresh path; two null fields count as equal.
     */
    private static boolean sameCard(Slide a, Slide b) {
        return TextUtils.equals(a.title, b.title)
                && TextUtils.equals(a.kicker, b.kicker)
                && TextUtils.equals(a.sub, b.sub);
    }

    /**
     * null when there are no slides.
     */
    Slide current() { return slides.isEmpty() ? null : slides.get(Compat.mod(at, slides.size())); }

    // While held, auto-advance pauses and the dots brighten.
    void hold(boolean on) { held = on; dots.setLit(on); }
    /**
     * Manual advance with animation; the timer restarts so the new slide gets its whole dwell.
     */
    void flip() { if (slides.size() < 2) return; show(at + 1, 1); if (running) schedule(); }

    void start() { running = true; schedule(); }
    /**
     * Removing the pending callback ends the loop; a transition already playing is not cancelled.
     */
    void stop()  { running = false; handler.removeCallbacks(advance); }

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            // The runnable reschedules itself even when it skips, so a held, hidden or
            // single-slide stack keeps polling once per dwell.
            if (!held && slides.size() > 1 && isShown()) show(at + 1, 1);
            schedule();
        }
    };

    private void schedule() {
        // Removing first keeps at most one advance pending, however often schedule is called.
        handler.removeCallbacks(advance);
        Slide s = current();
        handler.postDelayed(advance, s != null ? s.dwellMs : 7000);
    }

    // dir == 0 swaps instantly; any other value plays the transition: the new page rises in
    // over the old one, with its art gliding a trace behind it.
    private void show(int target, int dir) {
        if (slides.isEmpty()) return;
        // For 3 slides, show(3) from the last slide lands on index 0.
        at = Compat.mod(target, slides.size());
        Slide s = slides.get(at);
        // The dots glide only when the pages animate.
        dots.moveTo(at, dir != 0);

        if (dir == 0) {
            for (Page p : pages) {
                // Cancelling both pages and their art first stops a transition already in progress
                // from overwriting the instant state; settle resets the offsets but not alpha, so
                // alpha is set below.
                p.animate().cancel();
                p.art.animate().cancel();
                p.settle();
            }
            pages[front].bind(s);
            pages[front].setAlpha(1f);
            pages[1 - front].setAlpha(0f);
        } else {
            // in is the hidden page and out the visible one; a flip during a transition cancels
            // their running fades before rebinding.
            Page in = pages[1 - front];
            Page out = pages[front];
            in.animate().cancel();
            out.animate().cancel();
            in.bind(s);
            // bringToFront puts the incoming page above the outgoing one but also above the dots,
            // so the dots are raised again.
            in.bringToFront();                     // the dots stay above the new page
            dots.bringToFront();

            float rise = Ui.dpf(26);
            // the outgoing page rises and fades out
            out.animate().translationY(-rise).alpha(0f)
                    .setStartDelay(0).setDuration(520).setInterpolator(Ui.EMPHASIZED)
                    .withEndAction(out::settle).start();
            // the new page follows a beat later and parks at home; its art finishes a trace behind it
            in.setTranslationY(rise); in.setAlpha(0f);
            // Timing: out fades over 0–520 ms and in over 60–700 ms, so the two overlap while the
            // new page climbs from 26dp below.
            in.animate().translationY(0f).alpha(1f)
                    .setStartDelay(60).setDuration(640).setInterpolator(Ui.EMPHASIZED).start();
            // The art starts at 60% of the rise (about 15.6dp) and settles at 820 ms, trailing the
            // text.
            in.art.setTranslationY(rise * 0.6f);
            in.art.animate().translationY(0f).setStartDelay(60).setDuration(760)
                    .setInterpolator(Ui.EMPHASIZED).start();

            // front flips now rather than when the animation ends, so the next show treats the
            // page that is fading out as the one to reuse.
            front = 1 - front;
        }
        if (listener != null) listener.onSlide(s);
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets alpha fades draw children directly instead of through an offscreen
        // layer.
        return false;
    }

    /**
     * One card face, stacked from the bottom up as art, tint wash, bottom shade and text column.
     */
    private static final class Page extends FrameLayout {
        final ImageView art;
        final View tint, floor;
        final ImageView icon;
        final TextView kicker, title, sub;
        final HomeActivity.Meter bar;
        final TextView badge;

        Page(Context c) {
            super(c);
            art = new ImageView(c);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(art, new LayoutParams(-1, -1));

            // The tint floats over the art.
            tint = new View(c);
            addView(tint, new LayoutParams(-1, -1));

            floor = new View(c);
            // Shade that darkens the lower part of the card behind the title and bar.
            floor.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[] { 0xB3000000, 0x33000000, 0x00000000 }));
            addView(floor, new LayoutParams(-1, -1));

            LinearLayout text = new LinearLayout(c);
            text.setOrientation(LinearLayout.VERTICAL);
            // The 30dp end padding keeps text clear of the dots strip, which ends 18dp in from the
            // edge.
            text.setPadding(Ui.dp(18), Ui.dp(15), Ui.dp(30), Ui.dp(16));

            // Header row: app icon, kicker and the NEW badge.
            LinearLayout head = new LinearLayout(c);
            head.setGravity(Gravity.CENTER_VERTICAL);
            icon = new ImageView(c);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            icon.setClipToOutline(true);
            icon.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Ui.dpf(4.5f));
                }
            });
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(Ui.dp(16), Ui.dp(16));
            iconLp.rightMargin = Ui.dp(7);
            head.addView(icon, iconLp);
            kicker = Ui.caps(c, 7.5f, 0xD9FFFFFF, 0.22f);
            kicker.setShadowLayer(0, 0, 0, 0);
            kicker.setEllipsize(TextUtils.TruncateAt.END);
            // With weight 1 the kicker takes the free width and ellipsizes, which keeps the badge
            // at the end.
            head.addView(kicker, new LinearLayout.LayoutParams(0, -2, 1));

            badge = Ui.text(c, 7, Ui.heavy, 0xFF15171B);
            badge.setText("NEW");
            badge.setLetterSpacing(0.14f);
            badge.setPadding(Ui.dp(6), Ui.dp(2), Ui.dp(6), Ui.dp(2));
            GradientDrawable pill = new GradientDrawable();
            pill.setColor(0xF2FFFFFF);
            pill.setCornerRadius(Ui.dpf(8));
            badge.setBackground(pill);
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-2, -2);
            bl.leftMargin = Ui.dp(8);
            head.addView(badge, bl);
            text.addView(head, new LinearLayout.LayoutParams(-1, -2));

            View spacer = new View(c);
            // Spacer with weight 1 that pushes the title, subtitle and bar to the bottom of the
            // card.
            text.addView(spacer, new LinearLayout.LayoutParams(1, 0, 1));

            title = Ui.text(c, 20, Ui.heavy, 0xFFFFFFFF);
            title.setIncludeFontPadding(true);
            title.setLetterSpacing(-0.02f);
            title.setEllipsize(TextUtils.TruncateAt.END);
            // Matches the 250dp width that Ui.fit sizes the title against in bind.
            title.setMaxWidth(Ui.dp(250));
            text.addView(title, new LinearLayout.LayoutParams(-2, -2));

            sub = Ui.text(c, 11, Ui.medium, 0xD9FFFFFF);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            sub.setMaxWidth(Ui.dp(250));
            LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-2, -2);
            sl.topMargin = Ui.dp(2);
            text.addView(sub, sl);

            bar = new HomeActivity.Meter(c);
            LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(Ui.dp(150), Ui.dp(3));
            barLp.topMargin = Ui.dp(9);
            text.addView(bar, barLp);

            addView(text, new LayoutParams(-1, -1));
        }

        /**
         * Resets offsets and scale but leaves alpha, so a page that has faded out stays hidden.
         */
        void settle() { setTranslationY(0f); setScaleX(1f); setScaleY(1f); art.setTranslationY(0f); }

        void bind(Slide s) {
            kicker.setText(s.kicker);
            badge.setVisibility(s.fresh ? View.VISIBLE : View.GONE);
            Drawable dr = null;
            if (s.icon != null) {
                Drawable.ConstantState cs = s.icon.getConstantState();
                // A mutated copy from the constant state keeps changes on this icon from reaching
                // other holders of the same drawable; without a constant state the drawable itself
                // is shared.
                dr = cs != null ? cs.newDrawable(getResources()).mutate() : s.icon;
            }
            icon.setImageDrawable(dr);
            icon.setVisibility(s.icon == null ? View.GONE : View.VISIBLE);
            // The title text size shrinks from 20 towards 14 to fit within 250dp.
            Ui.fit(title, s.title != null ? s.title : "", Ui.dp(250), 20, 14);
            // Shares the data-line update with the quick path in setSlides.
            refresh(s);

            // Art painted earlier is reused; otherwise it is painted once the page has been laid out.
            if (s.art != null) {
                art.setImageBitmap(s.art);
                shade(s);
                return;
            }
            final Slide mine = s;
            // Posting runs after layout, so getWidth and getHeight are real sizes; max(1, …) keeps
            // createBitmap from getting a zero size when the page has not been laid out yet.
            post(() -> {
                // Checked again because the other page may already have painted this slide's art.
                if (mine.art == null) mine.art = markArt(mine, Math.max(1, getWidth()), Math.max(1, getHeight()));
                art.setImageBitmap(mine.art);
                shade(mine);
            });
        }

        void refresh(Slide s) {
            sub.setText(s.sub != null ? s.sub : "");
            sub.setVisibility(s.sub == null || s.sub.isEmpty() ? View.GONE : View.VISIBLE);
            bar.set(s.progress);
            bar.setVisibility(s.progress > 0f ? View.VISIBLE : View.GONE);
        }

        private void shade(Slide s) {
            // Computed once per slide: slides with a mark use their colour, others sample their
            // art. HSVToColor returns an opaque colour, so a sampled tone is never 0 and is never
            // recomputed.
            if (s.tone == 0) s.tone = s.mark != null ? s.color : tone(s.art, s.color);
            // The tone is pulled 62% toward black, then laid from left to right at alpha 240, 166
            // and 31, darkest under the text.
            int wash = Ui.mix(s.tone, 0xFF000000, 0.62f);
            tint.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] { Ui.withAlpha(wash, 240), Ui.withAlpha(wash, 166), Ui.withAlpha(wash, 31) }));
        }

        // The wash follows the artwork it sits on: the average colour of a 6x4 downscale.
        private static int tone(Bitmap art, int fallback) {
            if (art == null) return fallback;
            // 6x4 gives 24 samples, hence the division by 24 below.
            Bitmap tiny = Bitmap.createScaledBitmap(art, 6, 4, true);
            long r = 0, g = 0, b = 0;
            for (int y = 0; y < 4; y++) for (int x = 0; x < 6; x++) {
                int p = tiny.getPixel(x, y);
                r += Color.red(p); g += Color.green(p); b += Color.blue(p);
            }
            // createScaledBitmap may hand back the source itself, which is still in use as the
            // slide art, so only a separate copy is recycled.
            if (tiny != art) tiny.recycle();
            float[] hsv = new float[3];
            Color.RGBToHSV((int) (r / 24), (int) (g / 24), (int) (b / 24), hsv);
            // Keep the hue, lift saturation and brightness out of the grey band.
            hsv[1] = Math.min(1f, Math.max(0.35f, hsv[1] * 1.3f));
            hsv[2] = Math.max(0.45f, hsv[2]);
            return Color.HSVToColor(hsv);
        }

        // Drawn once per slide and cached on it: a diagonal colour gradient with the mark on the right.
        private static Bitmap markArt(Slide s, int w, int h) {
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Paint p = new Paint();
            // The gradient runs from top-left, the colour 72% toward black, to bottom-right, 35%
            // toward black.
            p.setShader(new LinearGradient(0, 0, w, h,
                    Ui.mix(s.color, 0xFF000000, 0.72f), Ui.mix(s.color, 0xFF000000, 0.35f),
                    Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p);
            if (s.mark != null) {
                // The mark is 42% of the width with a 16:9 shape, 9% in from the right and centred
                // vertically; for w = 1000, side is 420, sideH is 236 and x is 490.
                int side = Math.round(w * 0.42f);
                int sideH = Math.round(side * 9 / 16f);
                c.save();
                c.translate(w - side - w * 0.09f, (h - sideH) / 2f);
                s.mark.paint(c, side, sideH);
                c.restore();
            }
            return b;
        }

        @Override
        public boolean hasOverlappingRendering() {
            return false;
        }
    }

    // Vertical page indicator: the current dot is drawn as a taller pill.
    private static final class Dots extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * Fractional index of the highlighted pill, moved by the glide animator.
         */
        private float pos;
        private int count;
        private ValueAnimator glide;
        private boolean lit;

        Dots(Context c) { super(c); }

        /**
         * Shown only when there are two or more slides.
         */
        void setCount(int n) { count = n; setVisibility(n > 1 ? VISIBLE : GONE); invalidate(); }

        // Held-for-focus brightens the whole stem.
        void setLit(boolean on) { if (lit == on) return; lit = on; invalidate(); }

        void moveTo(int target, boolean animate) {
            if (glide != null) glide.cancel();
            // Snaps straight to the target when not animating or with fewer than two dots.
            if (!animate || count < 2) { pos = target; invalidate(); return; }
            // Moving to an earlier index (such as wrapping from last to first) starts from -1,
            // so the pill always travels forward.
            float from = target < pos ? -1f : pos;
            // Example with 3 dots: going from pos 2 to 0 animates from -1 to 0, so the last pill
            // shrinks at once and the first one grows.
            glide = ValueAnimator.ofFloat(from, target);
            glide.setDuration(560);
            glide.setInterpolator(Ui.EMPHASIZED);
            glide.addUpdateListener(a -> { pos = (float) a.getAnimatedValue(); invalidate(); });
            glide.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (count < 2) return;
            float cx = getWidth() / 2f, span = Ui.dpf(14), dot = Ui.dpf(4.5f), gap = Ui.dpf(6);
            // Total height assumes exactly one full pill: for 3 dots this is 2 × 10.5dp + 14dp =
            // 35dp, centred vertically.
            float total = (count - 1) * (dot + gap) + span;
            float y = (getHeight() - total) / 2f;

            for (int i = 0; i < count; i++) {
                // closeness is 1 at pos and falls linearly to 0 one index away, so between two
                // indices their heights blend.
                float closeness = Math.max(0f, 1f - Math.abs(pos - i));
                float h = dot + (span - dot) * closeness;
                // Alpha runs from 80 to 230 unlit and from 110 to 255 when lit.
                paint.setColor(Ui.withAlpha(0xFFFFFFFF,
                        Math.round(((lit ? 110 : 80) + (lit ? 145 : 150) * closeness))));
                rect.set(cx - dot / 2f, y, cx + dot / 2f, y + h);
                canvas.drawRoundRect(rect, dot / 2f, dot / 2f, paint);
                y += h + gap;
            }
        }
    }
}
