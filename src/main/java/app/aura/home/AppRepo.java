/*
 * Builds the list of launchable apps and keeps the dock order. load queries the package manager
 * twice, first for leanback launcher activities and then for ordinary launcher ones. It keeps the
 * first entry per package and skips this app. It fills each App with a label, a banner or icon, a
 * colour sampled by colorOf and a ready launch intent, then sorts by label. order reads the dock
 * as a comma-joined preference string, falling back to a built-in package list; dock filters that
 * order to loaded apps, and saveDock writes it back in the same format.
 */
package app.aura.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AppRepo {

    static final class App {
        String pkg;
        String label;
        Drawable banner;
        Drawable icon;
        /** Dominant artwork colour, sampled once at load time. */
        int color;
        /**
         * Explicit component intent that carries the category that found the app, plus NEW_TASK,
         * which a start from a non-activity context requires, and RESET_TASK_IF_NEEDED.
         */
        Intent launch;
    }

    /** Installed launchable apps (TV launcher entries first), sorted by label. */
    static List<App> load(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Map<String, App> byPkg = new LinkedHashMap<>();
        // The leanback pass runs first, so a package with both kinds of entry keeps its TV
        // activity, banner and category; the sort below then discards this pass order.
        collect(pm, byPkg, Intent.CATEGORY_LEANBACK_LAUNCHER, ctx.getPackageName());
        collect(pm, byPkg, Intent.CATEGORY_LAUNCHER, ctx.getPackageName());
        List<App> apps = new ArrayList<>(byPkg.values());
        Collator collator = Collator.getInstance();
        // Collator compares labels by the default locale's rules rather than by raw char codes.
        Collections.sort(apps, (a, b) -> collator.compare(a.label, b.label));
        return apps;
    }

    private static void collect(PackageManager pm, Map<String, App> out,
                                String category, String self) {
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(category);
        List<ResolveInfo> hits = pm.queryIntentActivities(query, 0);
        for (ResolveInfo r : hits) {
            ActivityInfo ai = r.activityInfo;
            // Skips this launcher itself and any package already taken, so each package appears
            // once, from its first matching activity only.
            if (ai.packageName.equals(self) || out.containsKey(ai.packageName)) continue;
            App app = new App();
            app.pkg = ai.packageName;
            app.label = String.valueOf(r.loadLabel(pm)).trim();
            app.banner = ai.loadBanner(pm);
            // Falls back from the activity banner to the application-wide banner; the icon is
            // loaded either way.
            if (app.banner == null) app.banner = ai.applicationInfo.loadBanner(pm);
            app.icon = r.loadIcon(pm);
            // The banner sets the colour when there is one; otherwise the icon does.
            app.color = colorOf(app.banner != null ? app.banner : app.icon);
            app.launch = new Intent(Intent.ACTION_MAIN).addCategory(category)
                    .setClassName(ai.packageName, ai.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            out.put(app.pkg, app);
        }
    }

    /** Hue averaged as a vector, each opaque pixel weighted by saturation × value².
     *  Grays carry no weight because their saturation is zero. The result is the
     *  mean hue at fixed saturation and full value. */
    static int colorOf(Drawable art) {
        if (art == null) return 0xFF8AA0C0;
        final int W = 32, H = 18;
        Bitmap bm = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // Draws a copy made from the constant state, so the 32×18 bounds set below do not move the
        // caller's drawable; without a constant state the drawable itself is drawn.
        Drawable d = art.getConstantState() != null
                ? art.getConstantState().newDrawable().mutate() : art;
        d.setBounds(0, 0, W, H);
        d.draw(new Canvas(bm));

        double sx = 0, sy = 0, w = 0;
        float[] hsv = new float[3];
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            int px = bm.getPixel(x, y);
            // Pixels under half alpha are skipped. Example: pure red (hue 0, s 1, v 1) adds weight
            // 1 at (1, 0), and reds at hue 350 and 10 average to hue 0, not the 180 that a plain
            // mean of the numbers gives.
            if (Color.alpha(px) < 128) continue;
            Color.colorToHSV(px, hsv);
            double s = hsv[1], v = hsv[2], wt = s * v * v;
            sx += wt * Math.cos(Math.toRadians(hsv[0]));
            sy += wt * Math.sin(Math.toRadians(hsv[0]));
            w += wt;
        }
        // A total weight below 8 across the 576 samples counts as colourless.
        if (w < 8) return 0xFFB8C4D6;            // colourless artwork → muted blue-grey
        // atan2 returns −180..180; adding 360 and taking the remainder maps this to 0..360, so sx
        // 0 and sy −1 give 270.
        float hue = (float) ((Math.toDegrees(Math.atan2(sy, sx)) + 360) % 360);
        return Color.HSVToColor(new float[] { hue, 0.70f, 1f });
    }

    // ── order persistence ───────────────────────────────────────────────────

    private static final List<String> DEFAULT_DOCK = Arrays.asList(
            "io.gh.reisxd.tizentube.cobalt",
            "com.netflix.ninja",                  // Netflix
            "com.amazon.amazonvideo.livingroom",  // Prime Video
            "in.startv.hotstar",                  // Hotstar
            "com.sonyliv",
            "com.google.android.youtube.tv",
            "app.netmirror.newtv");

    static List<String> order(SharedPreferences p) {
        // Null means no dock was ever saved; either branch returns a fresh ArrayList, so callers
        // may change it.
        String saved = p.getString("dock", null);
        return saved == null ? new ArrayList<>(DEFAULT_DOCK)
                : new ArrayList<>(Arrays.asList(TextUtils.split(saved, ",")));
    }

    static List<String> dock(SharedPreferences p, List<App> apps) {
        List<String> order = order(p);
        List<String> out = new ArrayList<>();
        // The output keeps the saved order and drops packages that are not among the loaded apps,
        // so uninstalled entries vanish from the dock but stay in the preference.
        for (String pkg : order)
            for (App a : apps) if (a.pkg.equals(pkg)) { out.add(pkg); break; }
        return out;
    }

    static void saveDock(SharedPreferences p, List<String> pkgs) {
        // Joins with commas, the format that order splits; apply writes asynchronously.
        p.edit().putString("dock", TextUtils.join(",", pkgs)).apply();
    }

    private AppRepo() {}
}
