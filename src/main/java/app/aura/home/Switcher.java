package app.aura.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The switcher: recently used apps as a deck of cards around the focused one,
 * with a close-all button, a memory figure and a zoom layer that grows a card
 * to full screen on launch and folds back into it on open.
 */
final class Switcher extends FrameLayout {
    static final int CARD_W = 700;
    static final int CARD_H = 394;

    private static final int HEAD = 40;       // icon + name row
    private static final int HEAD_GAP = 12;
    private static final int STEP_NEWER = 36; // spread of the newer side
    private static final int STEP_OLDER = 64; // older items sit further apart
    private static final float SHRINK = 0.07f;
    private static final int RISE = 560;
    private static final int DECK_SHIFT = 66;
    private static final int SHADOW_H = 90;
    private static final int SHADOW_UNDER = 50;

    interface Host {
        AppRepo.App find(String pkg);
        Card card(AppRepo.App app);
        Bitmap shot(String pkg);
        void launch(AppRepo.App app, View v);
        void close(AppRepo.App app);
        void cleared(int n);
    }

    private final Activity act;
    private final Host host;

    private final View veil;
    private final View shadow;
    private final Deck deck;
    private final LinearLayout closeAll;
    private final FrameLayout closeDisc;
    private final ImageView closeIcon;
    private final TextView closeLabel;
    private final TextView memText;
    private final View memFill;
    private final TextView hint;
    private final TextView empty;
    private final FrameLayout zoom;
    private final GradientDrawable zoomBg;
    private final LinearLayout zoomMid;
    private final ImageView zoomIcon;
    private final TextView zoomName;
    private final ImageView zoomShot;

    private final List<AppRepo.App> apps = new ArrayList<>();
    private final List<LinearLayout> items = new ArrayList<>();
    private int at;
    private boolean busy;
    private boolean onButton;
    private boolean launching;

    Switcher(Activity activity, Backdrop back, Host callbacks) {
        super(activity);
        act = activity;
        host = callbacks;
        setVisibility(GONE);
        setClipChildren(false);

        /* the veil: a dark radial gradient, lighter towards the upper middle */
        veil = new View(act);
        GradientDrawable veilBg = new GradientDrawable();
        veilBg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        veilBg.setGradientCenter(0.42f, 0.30f);
        veilBg.setGradientRadius(Ui.dp(900));
        veilBg.setColors(new int[]{0xff232b3b, 0xff10141c, 0xff05070a});
        veil.setBackground(veilBg);
        addView(veil, new LayoutParams(-1, -1));

        /* one cast shadow for the whole stack, blurred once into a bitmap */
        shadow = new ImageView(act);
        ((ImageView) shadow).setImageBitmap(shadowBitmap());
        LayoutParams shadowLp = new LayoutParams(Ui.dp(780), Ui.dp(SHADOW_H), Gravity.CENTER);
        shadowLp.leftMargin = Ui.dp(DECK_SHIFT);
        shadowLp.topMargin = Ui.dp(223) - Ui.dp(SHADOW_UNDER) + Ui.dp(SHADOW_H) / 2;
        addView(shadow, shadowLp);

        deck = new Deck(act);
        LayoutParams deckLp = new LayoutParams(-1, -1);
        deckLp.leftMargin = Ui.dp(DECK_SHIFT);
        addView(deck, deckLp);

        /* close all + memory figure */
        closeAll = new LinearLayout(act);
        closeAll.setOrientation(LinearLayout.VERTICAL);
        closeAll.setGravity(Gravity.CENTER_HORIZONTAL);

        closeDisc = new FrameLayout(act);
        closeIcon = new ImageView(act);
        closeIcon.setImageResource(R.drawable.ic_trash);
        closeDisc.addView(closeIcon, new LayoutParams(Ui.dp(24), Ui.dp(24), Gravity.CENTER));
        closeAll.addView(closeDisc, new LinearLayout.LayoutParams(Ui.dp(64), Ui.dp(64)));

        closeLabel = Ui.text(act, 13, Ui.semibold, 0xe6ffffff);
        closeLabel.setText("Close all");
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-2, -2);
        cl.topMargin = Ui.dp(10);
        closeAll.addView(closeLabel, cl);

        memText = Ui.text(act, 11, Ui.medium, 0x99ffffff);
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(-2, -2);
        ml.topMargin = Ui.dp(26);
        closeAll.addView(memText, ml);

        FrameLayout bar = new FrameLayout(act);
        GradientDrawable barTrack = new GradientDrawable();
        barTrack.setColor(0x2effffff);
        barTrack.setCornerRadius(Ui.dpf(2));
        bar.setBackground(barTrack);
        memFill = new View(act);
        GradientDrawable barFill = new GradientDrawable();
        barFill.setColor(0xccffffff);
        barFill.setCornerRadius(Ui.dpf(2));
        memFill.setBackground(barFill);
        memFill.setPivotX(0);
        bar.addView(memFill, new LayoutParams(Ui.dp(60), Ui.dp(4)));
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(Ui.dp(60), Ui.dp(4));
        bl.topMargin = Ui.dp(7);
        closeAll.addView(bar, bl);

        FrameLayout.LayoutParams ca = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL);
        ca.rightMargin = Ui.dp(14);
        ca.topMargin = Ui.dp(52) + Ui.dp(HEAD);
        addView(closeAll, ca);

        hint = Ui.text(act, 11.5f, Ui.regular, 0x73ffffff);
        hint.setText("OK opens  ·  ▲ on an app closes it  ·  ► reaches Close all");
        FrameLayout.LayoutParams hl = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        hl.bottomMargin = Ui.dp(10);
        addView(hint, hl);

        empty = Ui.text(act, 17, Ui.medium, 0xccffffff);
        empty.setText("Apps you open will line up here");
        addView(empty, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        /* the zoom layer: a full-screen view that is scaled and moved between
           a card's rect and the whole screen. It carries the app's colours,
           icon and name, and its snapshot when there is one */
        zoom = new FrameLayout(act);
        zoomBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xff222833, 0xff0b0d12});
        zoom.setBackground(zoomBg);
        zoom.setPivotX(0f);
        zoom.setPivotY(0f);
        zoom.setVisibility(GONE);

        zoomMid = new LinearLayout(act);
        zoomMid.setOrientation(LinearLayout.VERTICAL);
        zoomMid.setGravity(Gravity.CENTER_HORIZONTAL);
        zoomIcon = new ImageView(act);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setCornerRadius(Ui.dpf(22));
        zoomIcon.setBackground(iconBg);
        zoomIcon.setClipToOutline(true);
        zoomMid.addView(zoomIcon, new LinearLayout.LayoutParams(Ui.dp(96), Ui.dp(96)));
        zoomName = Ui.text(act, 19, Ui.semibold, 0xf2ffffff);
        LinearLayout.LayoutParams zn = new LinearLayout.LayoutParams(-2, -2);
        zn.topMargin = Ui.dp(18);
        zoomMid.addView(zoomName, zn);

        /* snapshot under the icon and name, cropped to fill */
        zoomShot = new ImageView(act);
        zoomShot.setScaleType(ImageView.ScaleType.CENTER_CROP);
        zoom.addView(zoomShot, new LayoutParams(-1, -1));
        zoom.addView(zoomMid, new LayoutParams(-2, -2, Gravity.CENTER));
        addView(zoom, new LayoutParams(-1, -1));
    }

    /** A soft rounded shadow, pre-blurred into an alpha bitmap */
    private static Bitmap shadowBitmap() {
        int w = Ui.dp(780), h = Ui.dp(SHADOW_H);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
        Canvas c = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0x80000000);
        p.setMaskFilter(new BlurMaskFilter(Ui.dpf(20),
                BlurMaskFilter.Blur.NORMAL));
        float pad = Ui.dpf(48);
        c.drawRoundRect(new RectF(pad, -Ui.dpf(80), w - pad, Ui.dpf(56)),
                Ui.dpf(22), Ui.dpf(22), p);
        return bm;
    }

    private void dress(AppRepo.App app, Bitmap snap) {
        zoomBg.setColors(new int[]{Ui.mix(app.color, 0xff000000, 0.35f),
                Ui.mix(app.color, 0xff000000, 0.78f)});
        zoomIcon.setImageDrawable(app.icon);
        zoomName.setText(app.label);
        /* clear any leftover scale or fade on the icon */
        zoomIcon.setScaleX(1f);
        zoomIcon.setScaleY(1f);
        zoomIcon.setAlpha(1f);
        zoomShot.animate().cancel();
        zoomShot.setImageBitmap(snap);
        zoomShot.setAlpha(1f);
        zoomShot.setVisibility(snap != null ? VISIBLE : GONE);
        zoomMid.setVisibility(snap != null ? INVISIBLE : VISIBLE);
    }

    /** t is 0 at the card rect and 1 at full screen */
    private void frame(float t) {
        float w = getWidth(), h = getHeight();
        if (w == 0f) { return; }
        float l = zoomFrom.left * (1f - t);
        float tp = zoomFrom.top * (1f - t);
        float fw = zoomFrom.width() + (w - zoomFrom.width()) * t;
        float fh = zoomFrom.height() + (h - zoomFrom.height()) * t;
        float sx = fw / w, sy = fh / h;
        zoom.setTranslationX(l);
        zoom.setTranslationY(tp);
        zoom.setScaleX(sx);
        zoom.setScaleY(sy);
        /* corners shrink to nothing at full screen; divided by the scale so
           they keep their on-screen size while small */
        float corner = Ui.dpf(22) * (1f - t) / Math.max(0.05f, Math.min(sx, sy));
        zoomBg.setCornerRadius(corner);
        /* the name fades in over the last stretch of the motion */
        zoomName.setAlpha(Math.max(0f, (t * 1.6f) - 0.6f));
        /* counter-scale icon and name so they keep their proportions and
           shrink less than the frame, floored at 0.3 */
        float counter = Math.max(0.3f, Math.min(sx, sy));
        zoomMid.setScaleX(counter / sx);
        zoomMid.setScaleY(counter / sy);
    }

    /** The card's rect relative to this view, read from the views */
    private RectF rectOf(int pos) {
        Card card = card(pos);
        LinearLayout item = items.get(pos);
        int[] c = new int[2];
        int[] s = new int[2];
        card.getLocationInWindow(c);
        getLocationInWindow(s);
        float sc = item.getScaleX();
        RectF r = new RectF(c[0] - s[0], c[1] - s[1],
                c[0] - s[0] + card.getWidth() * sc, c[1] - s[1] + card.getHeight() * sc);
        /* undo the item's vertical offset so the rect is the card's resting place */
        r.offset(0, -item.getTranslationY());
        return r;
    }

    private final RectF zoomFrom = new RectF();
    private ValueAnimator zoomAnim;

    private void runZoom(float from, float to, long ms, Runnable then) {
        if (zoomAnim != null) { zoomAnim.cancel(); }
        zoomAnim = ValueAnimator.ofFloat(from, to);
        zoomAnim.setDuration(ms);
        zoomAnim.setInterpolator(Ui.EMPHASIZED);
        zoomAnim.addUpdateListener(a -> frame((float) a.getAnimatedValue()));
        zoomAnim.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (!cancelled && then != null) { then.run(); }
            }
        });
        frame(from);
        zoomAnim.start();
    }

    /** Shrinks the full-screen zoom layer back into the card at pos */
    private void foldInto(int pos) {
        LinearLayout item = items.get(pos);
        Card card = card(pos);
        zoomFrom.set(rectOf(pos));
        item.animate().cancel();
        item.setTranslationY(0f);
        card.setVisibility(INVISIBLE);
        dress(apps.get(pos), host.shot(apps.get(pos).pkg));
        zoom.setVisibility(VISIBLE);
        runZoom(1f, 0f, 520, () -> {
            card.setVisibility(VISIBLE);
            zoom.setVisibility(GONE);
        });
    }

    boolean isLaunching() {
        return launching;
    }

    /** Grows the app's card (or a centred rect) to full screen and runs the
       launch shortly after the zoom starts */
    void launchInto(AppRepo.App app, Runnable then) {
        busy = true;
        launching = true;
        /* the app may not be in the deck, so look its index up */
        int pos = -1;
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).pkg.equals(app.pkg)) { pos = i; }
        }
        /* prefer a capture; fall back to the card's own art */
        Bitmap shot = host.shot(app.pkg);
        if (shot == null && pos >= 0) {
            shot = card(pos).art();
        }
        if (pos >= 0) {
            zoomFrom.set(rectOf(pos));
            card(pos).setVisibility(INVISIBLE);
        } else {
            float w = getWidth(), h = getHeight();
            zoomFrom.set(w * 0.4f, h * 0.4f, w * 0.6f, h * 0.6f);
        }
        deck.setVisibility(INVISIBLE);
        away(200);
        shadow.setVisibility(INVISIBLE);
        dress(app, shot);
        zoom.setVisibility(VISIBLE);
        runZoom(0f, 1f, 420, () -> veil.setVisibility(INVISIBLE));
        /* start the launch a few frames into the zoom */
        postDelayed(then, 48L);
    }

    /** Stops every animation and hides the switcher at once */
    void reset() {
        if (zoomAnim != null) { zoomAnim.cancel(); }
        if (breathe != null) { breathe.cancel(); }
        zoom.setVisibility(GONE);
        zoomShot.setImageBitmap(null);
        zoomMid.setAlpha(1f);
        veil.setVisibility(VISIBLE);
        deck.setVisibility(VISIBLE);
        shadow.setVisibility(VISIBLE);
        for (LinearLayout item : made.values()) {
            item.animate().cancel();
            item.getChildAt(1).setVisibility(VISIBLE);
        }
        launching = false;
        busy = false;
        closing = false;
        setVisibility(GONE);
        deck.removeAllViews();
        items.clear();
        apps.clear();
    }

    private boolean closing;

    private ValueAnimator breathe;

    boolean isOpen() {
        return getVisibility() == VISIBLE && !closing;
    }

    boolean isClosing() {
        return closing;
    }

    /**
     * Rebuild the deck and show the switcher.
     *
     * @param times package to last-used time
     */
    void open(Map<String, Long> times, String focusPkg) {
        deck.removeAllViews();
        apps.clear();
        items.clear();
        long now = System.currentTimeMillis();
        AppRepo.App focusApp = null;
        int focusAt = 0;

        /* the app playing media right now gets a "Playing now" label */
        MediaWatch.Playing playing = MediaWatch.now(act);
        String playingPkg = playing != null && playing.playing ? playing.pkg : null;

        for (Map.Entry<String, Long> e : times.entrySet()) {
            AppRepo.App app = host.find(e.getKey());
            if (app == null) { continue; }
            if (app.pkg.equals(focusPkg)) {
                focusAt = apps.size();
                focusApp = app;
            }
            apps.add(app);
            long idle = now - e.getValue();
            boolean live = app.pkg.equals(playingPkg);
            /* the focused app reads "Just now" when it is the first card */
            String when = live ? "●  Playing now"
                    : apps.size() == 1 && app.pkg.equals(focusPkg) ? "Just now"
                    : Habits.ago(idle);
            LinearLayout item = item(app, when);
            TextView meta = (TextView) item.getTag();
            /* green for the playing app, muted white for the rest */
            meta.setTextColor(live ? 0xff7be0a8 : 0x8cffffff);
            if (item.getParent() != null) {
                ((ViewGroup) item.getParent()).removeView(item);
            }
            items.add(item);
            deck.addView(item, new FrameLayout.LayoutParams(Ui.dp(CARD_W), Ui.dp(HEAD + HEAD_GAP + CARD_H), Gravity.CENTER));
        }

        boolean none = apps.isEmpty();
        empty.setVisibility(none ? VISIBLE : GONE);
        closeAll.setVisibility(none ? GONE : VISIBLE);
        hint.setVisibility(none ? GONE : VISIBLE);
        shadow.setVisibility(none ? GONE : VISIBLE);

        busy = false;
        launching = false;
        zoom.setVisibility(GONE);
        veil.setVisibility(VISIBLE);
        deck.setVisibility(VISIBLE);
        onButton = false;
        paintButton();
        memory(false);
        setVisibility(VISIBLE);
        veil.animate().cancel();
        veil.setAlpha(1f);
        closing = false;

        if (none) { return; }

        at = Math.min(focusAt, apps.size() - 1);
        layoutDeck(false);

        /* the deck rises from below, each card a beat behind its neighbour
           nearer the focused one, which starts first */
        for (int p = 0; p < items.size(); p++) {
            LinearLayout it = items.get(p);
            it.setTranslationY(Ui.dp(RISE));
            it.animate().translationY(0f).setStartDelay(Math.abs(p - at) * 35L)
                    .setDuration(560).setInterpolator(Ui.EMPHASIZED).start();
        }
        shadow.setTranslationY(Ui.dp(RISE));
        shadow.animate().translationY(0f).setStartDelay(0L)
                .setDuration(560).setInterpolator(Ui.EMPHASIZED).start();
        closeAll.setTranslationX(Ui.dp(140));
        closeAll.animate().translationX(0f).setStartDelay(120L)
                .setDuration(560).setInterpolator(Ui.EMPHASIZED).start();

        /* opened from an app: start the zoom layer full screen with that app's
           snapshot, then fold it into its card */
        int fold = focusApp != null ? focusAt : -1;
        if (fold >= 0 && fold < items.size()) {
            dress(apps.get(fold), host.shot(apps.get(fold).pkg));
            zoom.setTranslationX(0f);
            zoom.setTranslationY(0f);
            zoom.setScaleX(1f);
            zoom.setScaleY(1f);
            zoomMid.setScaleX(1f);
            zoomMid.setScaleY(1f);
            zoomName.setAlpha(1f);
            zoomBg.setCornerRadius(0f);
            zoom.setVisibility(VISIBLE);
        }
        deck.post(() -> {
            card(at).requestFocus();
            if (fold >= 0 && fold < items.size()) { foldInto(fold); }
        });
    }

    /** Drops the cards and the shadow out of view, then hides the switcher
       and runs then */
    void close(final Runnable then) {
        if (!isOpen()) { if (then != null) { then.run(); } return; }
        closing = true;
        for (View v : items) {
            if (v.getTranslationY() <= -Ui.dp(100)) { continue; }
            v.animate().translationY(Ui.dp(RISE)).setStartDelay(0L)
                    .setDuration(200).setInterpolator(Ui.SOFT).start();
        }
        shadow.animate().translationY(Ui.dp(RISE)).setStartDelay(0L)
                .setDuration(200).setInterpolator(Ui.SOFT).start();
        away(200);
        postDelayed(() -> {
            if (then != null) { then.run(); }
            setVisibility(GONE);
            closing = false;
            deck.removeAllViews();
            items.clear();
            apps.clear();
        }, 210);
    }

    /* ---- input */

    boolean key(int code) {
        if (busy || apps.isEmpty()) { return true; }
        if (onButton) {
            if (code == KeyEvent.KEYCODE_DPAD_LEFT
                    || code == KeyEvent.KEYCODE_DPAD_UP
                    || code == KeyEvent.KEYCODE_DPAD_DOWN) {
                onButton = false;
                paintButton();
                card(at).requestFocus();
            } else if (Pad.isConfirm(code)) {
                clearAll();
            }
            return true;
        }

        /* the stack reads newest on the right, older sessions stepping back
           to the left */
        if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (at < apps.size() - 1) { move(at + 1); }
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (at > 0) { move(at - 1); }
            else { onButton = true; paintButton(); }
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_UP) {
            closeAt(at, true);
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
            onButton = true;
            paintButton();
            return true;
        }
        if (Pad.isConfirm(code)) {
            host.launch(apps.get(at), card(at));
        }
        return true;
    }

    private void move(int to) {
        at = to;
        layoutDeck(true);
        card(at).requestFocus();
    }

    private void closeAt(final int pos, boolean arrow) {
        if (busy) { return; }
        busy = true;
        final AppRepo.App app = apps.get(pos);
        final LinearLayout item = items.get(pos);

        host.close(app);
        item.animate().translationY(-Ui.dp(arrow ? 380 : 320)).setStartDelay(0L)
                .setDuration(320).setInterpolator(Ui.SOFT)
                .withEndAction(() -> {
                    // Recents closed (or opened afresh) before the card flew off: its lists are gone.
                    if (items.indexOf(item) != pos) return;
                    deck.removeView(item);
                    items.remove(pos);
                    apps.remove(pos);
                    busy = false;
                    if (apps.isEmpty()) {
                        host.cleared(1);
                        return;
                    }
                    at = Math.min(pos, apps.size() - 1);
                    layoutDeck(true);
                    if (!onButton) { card(at).requestFocus(); }
                })
                .start();

        /* read the memory figure again a little later */
        postDelayed(() -> { if (isOpen()) { memory(true); } }, 900L);
    }

    /** Closes every app and flings all cards up off the screen together. */
    private void clearAll() {
        if (busy) { return; }
        busy = true;
        final int n = apps.size();
        for (int p = 0; p < items.size(); p++) {
            host.close(apps.get(p));
            items.get(p).animate().translationY(-Ui.dp(420)).setStartDelay(Math.abs(p - at) * 40L)
                    .setDuration(340).setInterpolator(Ui.SOFT).start();
        }
        shadow.animate().translationY(-Ui.dp(420)).setStartDelay(0L)
                .setDuration(340).setInterpolator(Ui.SOFT).start();
        postDelayed(() -> host.cleared(n), items.size() * 40L + 380L);
    }

    /* ---- layout + motion */

    private Card card(int pos) {
        return (Card) items.get(pos).getChildAt(1);
    }

    private void layoutDeck(boolean animate) {
        for (int i = 0; i < items.size(); i++) {
            LinearLayout item = items.get(i);
            int delta = i - at;
            float s = 1f - Math.abs(delta) * SHRINK;

            float tx;
            if (delta == 0) tx = 0f;
            else if (delta > 0) tx = -Ui.dp(STEP_OLDER) * delta;  /* older: left  */
            else tx = Ui.dp(STEP_NEWER) * -delta;                 /* newer: right */

            boolean seen = delta >= -1 && delta <= 2;
            item.setPivotX(Ui.dp(CARD_W) / 2f);
            item.setPivotY(Ui.dp(HEAD + HEAD_GAP) + Ui.dp(CARD_H) / 2f);
            if (seen) { item.setVisibility(VISIBLE); }

            if (animate) {
                item.animate().translationX(tx).scaleX(s).scaleY(s)
                        .setStartDelay(0L)
                        .setDuration(440).setInterpolator(Ui.EMPHASIZED)
                        .withEndAction(seen ? null : () -> item.setVisibility(INVISIBLE))
                        .start();
            } else {
                item.setTranslationX(tx);
                item.setScaleX(s);
                item.setScaleY(s);
                item.setVisibility(seen ? VISIBLE : INVISIBLE);
            }
            dim(item, delta, animate);
        }
        deck.reorder(at);

    }

    /** Shows used and total memory in GB and the used share as a bar */
    private void memory(boolean animate) {
        ActivityManager am = Compat.svc(act, ActivityManager.class);
        if (am == null) { return; }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        if (mi.totalMem <= 0) { return; }
        float used = (mi.totalMem - mi.availMem) / (float) (1024L * 1024L * 1024L);
        float total = mi.totalMem / (float) (1024L * 1024L * 1024L);
        memText.setText(String.format(Locale.getDefault(), "%.1f of %.1f GB", used, total));
        float pct = Math.max(0.03f, Math.min(1f, used / total));
        if (animate) {
            memFill.animate().scaleX(pct).setStartDelay(0L)
                    .setDuration(700).setInterpolator(Ui.EMPHASIZED).start();
        } else {
            memFill.setScaleX(pct);
        }
    }

    /* hides the hint and slides the close-all button off to the right */
    private void away(long ms) {
        hint.setVisibility(GONE);
        closeAll.animate().translationX(Ui.dp(140)).setStartDelay(0L)
                .setDuration(ms).setInterpolator(Ui.SOFT).start();
    }

    private void dim(LinearLayout item, int delta, boolean animate) {
        LinearLayout head = (LinearLayout) item.getChildAt(0);
        Card card = (Card) item.getChildAt(1);

        float veil = delta == 0 ? 0f : Math.min(0.72f, 0.38f + (Math.abs(delta) - 1) * 0.12f);
        card.setDim(veil);

        float chrome = delta == 0 ? 1f : (delta > 0 ? 0.7f : 0f);
        float wording = delta == 0 ? 1f : 0f;
        View frame = head.getChildAt(0);
        View label = head.getChildAt(1);

        if (animate) {
            frame.animate().alpha(chrome).setDuration(300).setStartDelay(0L).start();
            /* the focused card's name fades in after a short delay */
            label.animate().alpha(wording).setDuration(delta == 0 ? 360 : 160)
                    .setStartDelay(delta == 0 ? 120L : 0L).start();
        } else {
            frame.setAlpha(chrome);
            label.setAlpha(wording);
        }
    }

    /* ---- item views, prepared ahead of opening */

    private final Map<String, LinearLayout> made = new HashMap<>();
    private final ArrayDeque<AppRepo.App> toPaint = new ArrayDeque<>();
    /** Capture time of each package's card art. */
    private final Map<String, Long> stamps = new HashMap<>();

    /** Records when a package's card art was captured */
    void face(String pkg, long capturedAt) {
        stamps.put(pkg, capturedAt);
    }

    /**
     * While the switcher is closed, queue item views that are missing or stale
     * and build them one at a time, 32ms apart. Given each card's capture
     * stamp, so a card painted from an older capture is rebuilt.
     */
    void prepare(Map<String, Long> order, Map<String, Long> stamps) {
        if (isOpen()) { return; }
        this.stamps.clear();
        this.stamps.putAll(stamps);
        if (made.size() > 6) { made.clear(); }
        toPaint.clear();
        for (String pkg : order.keySet()) {
            AppRepo.App app = host.find(pkg);
            if (app != null && (!made.containsKey(app.pkg) || stale(app.pkg))) {
                toPaint.add(app);
            }
        }
        removeCallbacks(paintNext);
        if (!toPaint.isEmpty()) { postDelayed(paintNext, 32L); }
    }

    /** Drops every prepared item view */
    void forget() {
        made.clear();
        toPaint.clear();
    }

    /** A card is stale when its capture stamp differs from the one it was
       built with */
    private boolean stale(String pkg) {
        Long live = stamps.get(pkg);
        Long painted = madeStamp.get(pkg);
        if (live == null) { return painted != null; }
        return !live.equals(painted);
    }

    private final Map<String, Long> madeStamp = new HashMap<>();

    private final Runnable paintNext = new Runnable() {
        @Override
        public void run() {
            AppRepo.App app = toPaint.poll();
            if (app == null || isOpen()) { return; }
            LinearLayout item = item(app, "");
            Card card = (Card) item.getChildAt(1);
            /* lay the card out now if it has never been laid out */
            if (card.getWidth() == 0) {
                int w = Ui.dp(CARD_W), h = Ui.dp(CARD_H);
                card.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                card.layout(0, 0, w, h);
            }
            if (!toPaint.isEmpty()) { postDelayed(this, 32L); }
        }
    };

    /** Header and card for one app. Built once per app; a reused view only
       gets its recency text swapped. */
    private LinearLayout item(AppRepo.App app, String when) {
        LinearLayout item = made.get(app.pkg);
        if (item != null && stale(app.pkg)) {
            made.remove(app.pkg);
            item = null;
        }
        if (item != null) {
            ((TextView) item.getTag()).setText(when);
            return item;
        }
        item = new LinearLayout(act);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setClipChildren(false);

        LinearLayout head = new LinearLayout(act);
        head.setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout iconBox = new FrameLayout(act);
        GradientDrawable iconFrame = new GradientDrawable();
        iconFrame.setColor(0xe6121419);
        iconFrame.setStroke(Ui.dp(1), 0x1fffffff);
        iconFrame.setCornerRadius(Ui.dpf(11));
        iconBox.setBackground(iconFrame);
        ImageView icon = new ImageView(act);
        icon.setImageDrawable(app.icon);
        GradientDrawable iconMask = new GradientDrawable();
        iconMask.setCornerRadius(Ui.dpf(6));
        icon.setClipToOutline(true);
        icon.setBackground(iconMask);
        iconBox.addView(icon, new LayoutParams(Ui.dp(24), Ui.dp(24), Gravity.CENTER));
        head.addView(iconBox, new LinearLayout.LayoutParams(Ui.dp(40), Ui.dp(40)));

        LinearLayout names = new LinearLayout(act);
        names.setGravity(Gravity.BOTTOM);
        TextView name = Ui.text(act, 19, Ui.semibold, 0xffffffff);
        name.setText(app.label);
        names.addView(name);
        TextView meta = Ui.text(act, 12.5f, Ui.regular, 0x8cffffff);
        meta.setText(when);
        LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(-2, -2);
        metaLp.leftMargin = Ui.dp(10);
        metaLp.bottomMargin = Ui.dp(1);
        names.addView(meta, metaLp);
        item.setTag(meta);
        LinearLayout.LayoutParams namesLp = new LinearLayout.LayoutParams(-2, -2);
        namesLp.leftMargin = Ui.dp(14);
        head.addView(names, namesLp);

        LinearLayout.LayoutParams headLp = new LinearLayout.LayoutParams(-1, Ui.dp(HEAD));
        headLp.bottomMargin = Ui.dp(HEAD_GAP);
        item.addView(head, headLp);

        Card card = host.card(app);
        card.lift = false;
        card.bezel = false;
        card.res = 0.6f;
        card.onClick = () -> host.launch(app, card);
        item.addView(card, new LinearLayout.LayoutParams(Ui.dp(CARD_W), Ui.dp(CARD_H)));
        made.put(app.pkg, item);
        madeStamp.put(app.pkg, stamps.get(app.pkg));
        return item;
    }

    private void paintButton() {
        GradientDrawable face = new GradientDrawable();
        face.setShape(GradientDrawable.OVAL);
        face.setColor(onButton ? 0xffffffff : 0x29ffffff);
        if (!onButton) { face.setStroke(Ui.dp(1), 0x33ffffff); }
        closeDisc.setBackground(face);
        closeIcon.setColorFilter(onButton ? 0xff111111 : 0xffffffff);
        closeLabel.setTextColor(onButton ? 0xffffffff : 0xb3ffffff);

        closeDisc.animate().scaleX(onButton ? 1.1f : 1f).scaleY(onButton ? 1.1f : 1f)
                .setDuration(260).setStartDelay(0L).setInterpolator(Ui.EMPHASIZED).start();
        if (onButton) { closeDisc.setFocusable(true); closeDisc.requestFocus(); }
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    /** Holds the cards. Draw order follows distance from the focused card,
       farthest first, so the focused card is drawn on top. */
    private final class Deck extends FrameLayout {
        private int[] order = new int[0];

        Deck(Context c) {
            super(c);
            setChildrenDrawingOrderEnabled(true);
            setClipChildren(false);
            setClipToPadding(false);
        }

        void reorder(int focused) {
            int n = getChildCount();
            Integer[] idx = new Integer[n];
            for (int i = 0; i < n; i++) { idx[i] = i; }
            /* farthest first; ties keep index order */
            Arrays.sort(idx, (a, b) -> {
                int da = Math.abs(a - focused), db = Math.abs(b - focused);
                if (da != db) { return db - da; }
                return a - b;
            });
            order = new int[n];
            for (int i = 0; i < n; i++) { order[i] = idx[i]; }
            invalidate();
        }

        @Override
        protected int getChildDrawingOrder(int childCount, int drawIndex) {
            return order.length == childCount ? order[drawIndex] : drawIndex;
        }

        @Override
        public boolean hasOverlappingRendering() {
            return false;
        }
    }
}
