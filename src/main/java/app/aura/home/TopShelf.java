package app.aura.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** The row above the rails with what waits inside one app: continue entries,
    previews and today's new episodes, as tappable cards. Fed from Continue and
    Fresh, cached per app for two minutes. Shown only while it has something to say. */
final class TopShelf extends FrameLayout {

    interface Opener { void open(Continue.Item item); }

    private static final int MAX = 3;
    private static final long TTL = 120_000;
    static final int GAP = 18;

    private final LinearLayout row;
    final java.util.List<Card> cards = new java.util.ArrayList<>();
    private String shown; // the app this shelf is for, null while cleared

    TopShelf(Context c) {
        super(c);
        setVisibility(GONE);
        setClipChildren(false);
        row = new LinearLayout(c);
        row.setClipChildren(false);
        addView(row, new LayoutParams(-1, -1));
    }

    /** The package the shelf is showing for. Null unless it is on screen. */
    String shownFor() { return isShown() ? shown : null; }

    // Items per package, with the time they were gathered.
    private static final java.util.Map<String, Object[]> CACHE = new java.util.HashMap<>();

    /** Continue entries and previews that belong to one app, capped. */
    static java.util.List<Continue.Item> items(Context c, String pkg) {
        long now = SystemClock.elapsedRealtime();
        synchronized (CACHE) {
            Object[] hit = CACHE.get(pkg);
            // Entries older than TTL (two minutes of elapsed realtime, which keeps counting
            // through sleep) are gathered again; the lock is released during gathering, so two
            // callers may both rebuild and the last put wins.
            if (hit != null && now - (long) hit[0] < TTL)
                return (java.util.List<Continue.Item>) hit[1];
        }
        java.util.List<Continue.Item> out = new java.util.ArrayList<>();
        // Continue entries come first, then previews, then fresh shows, so the cap of MAX keeps
        // the earliest sources; entries without art are skipped here, and fresh shows are only
        // added when Fresh.art returns an image.
        for (Continue.Item it : Continue.all(c, 8)) {
            if (!pkg.equals(it.pkg) || it.art == null) continue;
            if (out.size() < MAX) out.add(it);
        }
        for (Continue.Item it : Continue.previews(c, pkg, 6))
            if (out.size() < MAX) out.add(it);
        if (out.size() < MAX) // then shows with a new episode today
            for (Fresh.Show f : Fresh.load(c)) {
                if (!pkg.equals(f.pkg) || out.size() >= MAX) continue;
                Continue.Item it = new Continue.Item();
                it.title = f.name;
                it.sub = f.episode.isEmpty() ? "New today" : "New today  ·  " + f.episode;
                it.art = Fresh.art(f);
                it.pkg = pkg;
                if (it.art != null) out.add(it);
            }
        // The cached list is the same instance returned to callers, so a caller that changes it
        // changes the cache for the rest of the TTL.
        synchronized (CACHE) { CACHE.put(pkg, new Object[]{now, out}); }
        return out;
    }

    void show(String pkg, java.util.List<Continue.Item> items, int h, Opener open) {
        // Set before the animation so shownFor reflects the new app immediately; hide clears it
        // the same way.
        shown = pkg;
        row.removeAllViews();
        cards.clear();
        for (int i = 0, n = items.size(); i < n; i++) {
            Continue.Item it = items.get(i);
            Card card = new Card(getContext(), paint(it), h, 22f);
            card.onClick = () -> open.open(it);
            // Zero width with weight 1 splits the row evenly among however many cards there are,
            // from one to MAX.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
            if (i > 0) lp.leftMargin = Ui.dp(GAP);
            row.addView(card, lp);
            cards.add(card);
        }
        // The fade-in starting point is applied only when coming from hidden, so a repeated show
        // on a visible shelf animates from wherever it currently is.
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            setAlpha(0f);
            setTranslationY(Ui.dp(10));
        }
        // withEndAction(null) and the zero delay replace what a pending hide left on the shared
        // animator; otherwise its end action would still set the shelf GONE and empty the row
        // after this show.
        animate().alpha(1f).translationY(0).setDuration(420).setStartDelay(0)
            .setInterpolator(Ui.EMPHASIZED).withEndAction(null).start();
    }

    void hide() {
        shown = null;
        // Already hidden: nothing to animate, and the row was cleared by the earlier hide's end
        // action.
        if (getVisibility() != VISIBLE) return;
        animate().alpha(0f).translationY(Ui.dp(6)).setDuration(240).setStartDelay(0)
            .setInterpolator(Ui.SOFT).withEndAction(() -> {
                setVisibility(GONE);
                row.removeAllViews();
                cards.clear();
            }).start();
    }

    /** Paints an item's card: the art scaled to fill, a dark fade, title and
        subtitle, and a progress bar when the item has one. */
    static Tiles.Painter paint(Continue.Item it) {
        return (canvas, w, h) -> {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawColor(0xFF101216);
            Bitmap art = it.art;
            if (art != null) {
                // The larger of the two ratios covers the card and crops the overflow; for
                // example, 400x300 art on a 200x100 card gives max(0.5, 0.333) = 0.5, so it is
                // drawn 200x150 and shifted up by 25.
                float s = Math.max(w / (float) art.getWidth(), h / (float) art.getHeight());
                Matrix m = new Matrix();
                m.setScale(s, s);
                m.postTranslate((w - art.getWidth() * s) / 2f, (h - art.getHeight() * s) / 2f);
                canvas.drawBitmap(art, m, p);
            }
            // The fade starts at 35% of the height, so text in the lower part stays readable over
            // bright art.
            p.setShader(new LinearGradient(0, h * 0.35f, 0, h, 0x00000000, 0xD9000000, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, p);
            p.setShader(null);

            Paint tx = new Paint(Paint.ANTI_ALIAS_FLAG);
            tx.setTypeface(Ui.heavy);
            tx.setColor(0xFFFFFFFF);
            tx.setTextSize(h * 0.135f);
            // Without a subtitle the title drops to 88% of the height, taking the place where the
            // subtitle would sit at 91%.
            float x = w * 0.07f, base = h * (it.sub != null && !it.sub.isEmpty() ? 0.80f : 0.88f);
            canvas.drawText(TextUtils.ellipsize(it.title, new TextPaint(tx), w * 0.86f,
                TextUtils.TruncateAt.END).toString(), x, base, tx);
            if (it.sub != null && !it.sub.isEmpty()) {
                tx.setTypeface(Ui.medium);
                tx.setTextSize(h * 0.085f);
                tx.setColor(0xCCFFFFFF);
                canvas.drawText(TextUtils.ellipsize(it.sub, new TextPaint(tx), w * 0.86f,
                    TextUtils.TruncateAt.END).toString(), x, h * 0.91f, tx);
            }
            // watch progress along the bottom edge
            if (it.progress > 0) {
                p.setColor(0x40FFFFFF);
                canvas.drawRect(0, h - Ui.dpf(4), w, h, p);
                p.setColor(0xFFFFFFFF);
                // The filled width is w times progress, so progress is read as a fraction from 0
                // to 1.
                canvas.drawRect(0, h - Ui.dpf(4), w * it.progress, h, p);
            }
        };
    }

    /** The intent to launch for a pick: what the item offered, else the app's launch intent. */
    static Intent launchFor(Continue.Item it, AppRepo.App app) {
        return it.intent != null ? it.intent : (app != null ? app.launch : null);
    }
}
