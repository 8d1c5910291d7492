/*
 * Full-screen overlay that mirrors one MediaController session. open registers a callback on a
 * main-looper handler, and show refreshes the title, artist, art, app label and play icon on each
 * state or metadata change. A self-rescheduling tick updates the progress bar and times every 500
 * ms while the overlay is visible. The transport buttons send commands through whichever
 * controller is current. close stops the tick, unregisters the callback, drops the controller and
 * fades the overlay out to GONE, and a destroyed session triggers close.
 */
package app.aura.home;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Media takeover: album art + transport controls for the active media session
 * through the Android {@link MediaController} API.
 */
final class NowPlaying extends FrameLayout {
	private final Activity act;

	private final ImageView art, glow;
	private final TextView title, by, appLabel, elapsed, left;
	private final HomeActivity.Meter bar;
	private final Pad prev, play, next;
	private final ImageView playIcon;

	private MediaController controller;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * These callbacks are delivered on handler because open registers them with it.
	 */
	private final MediaController.Callback watch = new MediaController.Callback() {
		@Override public void onPlaybackStateChanged(PlaybackState state) { show(); }
		@Override public void onMetadataChanged(MediaMetadata metadata) { show(); }
		@Override public void onSessionDestroyed() { close(); }
	};
	/**
	 * The tick keeps reposting itself only while the overlay is visible. close and open remove any
	 * pending tick, so only one chain runs at a time.
	 */
	private final Runnable tick = new Runnable() {
		@Override public void run() {
			progress();
			if (isOpen()) handler.postDelayed(this, 500L);
		}
	};

	/**
	 * Builds the whole hierarchy up front and leaves it GONE until open is called.
	 */
	NowPlaying(Activity act, Backdrop bd) {
		super(act);
		this.act = act;
		setVisibility(GONE);

		// Full-takeover backdrop
		GlassFrame scrim = new GlassFrame(act, bd, 0, 0.6f);
		scrim.edgeLight = false;
		addView(scrim, new LayoutParams(-1, -1));

		// Album art, blurred, behind everything
		glow = new ImageView(act);
		glow.setScaleType(ImageView.ScaleType.CENTER_CROP);
		glow.setAlpha(0.35f);
		addView(glow, new LayoutParams(-1, -1));

		LinearLayout row = new LinearLayout(act);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setClipChildren(false);

		// Art
		art = new ImageView(act);
		art.setScaleType(ImageView.ScaleType.CENTER_CROP);
		art.setClipToOutline(true);
		art.setElevation(Ui.dpf(18f));
		// Rounds the art with 22 dp corners. clipToOutline then clips the bitmap to that shape.
		art.setOutlineProvider(new ViewOutlineProvider() {
			@Override public void getOutline(View v, Outline o) {
				o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Ui.dpf(22f));
			}
		});
		row.addView(art, new LinearLayout.LayoutParams(Ui.dp(300f), Ui.dp(300f)));

		// Info
		LinearLayout info = new LinearLayout(act);
		info.setOrientation(LinearLayout.VERTICAL);
		info.setClipChildren(false);

		appLabel = Ui.caps(act, 8f, 0xB3FFFFFF, 0.26f);
		info.addView(appLabel);
		title = Ui.text(act, 34f, Ui.heavy, 0xFFFFFFFF);
		title.setIncludeFontPadding(true);
		title.setLetterSpacing(-0.03f);
		title.setSingleLine(false);
		title.setMaxLines(2);
		title.setEllipsize(TextUtils.TruncateAt.END);
		info.addView(title, lp(0, 8));
		by = Ui.text(act, 15f, Ui.medium, 0xCCFFFFFF);
		by.setEllipsize(TextUtils.TruncateAt.END);
		info.addView(by, lp(0, 6));

		// Progress
		bar = new HomeActivity.Meter(act);
		// The meter is a full-width strip 5 dp high.
		LinearLayout.LayoutParams meterLp = new LinearLayout.LayoutParams(-1, Ui.dp(5f));
		meterLp.topMargin = Ui.dp(34f);
		info.addView(bar, meterLp);

		LinearLayout times = new LinearLayout(act);
		elapsed = Ui.text(act, 11f, Ui.medium, 0x99FFFFFF);
		left = Ui.text(act, 11f, Ui.medium, 0x99FFFFFF);
		left.setGravity(Gravity.END);
		// Both time labels get weight 1, so elapsed sits at the start, remaining sits at the end,
		// and they split the width equally.
		times.addView(elapsed, new LinearLayout.LayoutParams(0, -2, 1));
		times.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
		info.addView(times, lp(0, 8));

		// Transport
		LinearLayout controls = new LinearLayout(act);
		controls.setGravity(Gravity.CENTER_VERTICAL);
		controls.setClipChildren(false);

		prev = button(R.drawable.ic_prev, 52);
		play = button(R.drawable.ic_pause, 64);
		next = button(R.drawable.ic_next, 52);
		// button adds the icon as the pad's only child, so child 0 is the ImageView that show
		// retints between play and pause.
		playIcon = (ImageView) play.getChildAt(0);

		prev.onClick = () -> transport(t -> t.skipToPrevious());
		next.onClick = () -> transport(t -> t.skipToNext());
		play.onClick = () -> {
			// Decide between play and pause from the state at press time
			PlaybackState ps = controller != null ? controller.getPlaybackState() : null;
			final boolean playing = ps != null && ps.getState() == PlaybackState.STATE_PLAYING;
			transport(t -> { if (playing) t.pause(); else t.play(); });
		};

		controls.addView(prev, buttonLp(52, 0));
		controls.addView(play, buttonLp(64, 22));
		controls.addView(next, buttonLp(52, 22));
		LinearLayout.LayoutParams controlsLp = lp(0, 30);
		controlsLp.gravity = Gravity.CENTER_HORIZONTAL;
		info.addView(controls, controlsLp);

		LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(Ui.dp(470f), -2);
		infoLp.leftMargin = Ui.dp(56f);
		row.addView(info, infoLp);

		addView(row, new LayoutParams(-2, -2, Gravity.CENTER));
	}

	boolean isOpen() { return getVisibility() == VISIBLE; }

	/**
	 * A null controller returns false and leaves the current state untouched. A previous
	 * controller is unregistered first so callbacks from two sessions never mix. show runs before
	 * the overlay becomes visible so the first frame already has content.
	 */
	boolean open(MediaController c) {
		if (c == null) return false;
		if (controller != null) controller.unregisterCallback(watch);
		controller = c;
		c.registerCallback(watch, handler);
		show();
		setVisibility(VISIBLE);
		setAlpha(0);
		animate().alpha(1).setDuration(260L).setStartDelay(0L)
				.setInterpolator(Ui.SOFT).start();
		art.setTranslationY(Ui.dp(24f));
		art.animate().translationY(0).setDuration(620L).setInterpolator(Ui.EMPHASIZED).start();
		// Putting focus on play lets the confirm key toggle playback at once.
		play.requestFocus();
		handler.removeCallbacks(tick);
		handler.post(tick);
		return true;
	}

	void close() {
		if (!isOpen()) return;
		handler.removeCallbacks(tick);
		if (controller != null) controller.unregisterCallback(watch);
		controller = null;
		// The view becomes GONE only when the fade ends, so isOpen stays true during the fade.
		animate().alpha(0).setDuration(200L).setStartDelay(0L)
				.setInterpolator(Ui.SOFT).withEndAction(() -> setVisibility(GONE)).start();
	}

	private interface Action { void run(MediaController.TransportControls t); }

	/**
	 * When there is no controller, the action is silently dropped.
	 */
	private void transport(Action a) {
		if (controller != null) a.run(controller.getTransportControls());
	}

	private void show() {
		if (controller == null) return;
		MediaMetadata md = controller.getMetadata();
		if (md != null) {
			String name = md.getString(MediaMetadata.METADATA_KEY_TITLE);
			String artist = md.getString(MediaMetadata.METADATA_KEY_ARTIST);
			// The artist falls back to the display subtitle, and the line is hidden when both are
			// null or empty.
			if (artist == null) artist = md.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE);
			title.setText(name != null ? name : "");
			by.setText(artist != null ? artist : "");
			by.setVisibility(artist == null || artist.isEmpty() ? GONE : VISIBLE);

			// Art is looked up as ART, then ALBUM_ART, then DISPLAY_ICON. Any bitmap found is also
			// blurred for the background glow.
			Bitmap b = md.getBitmap(MediaMetadata.METADATA_KEY_ART);
			if (b == null) b = md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
			if (b == null) b = md.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
			if (b != null) {
				art.setImageBitmap(b);
				glow.setImageBitmap(Backdrop.blur(b));
			} else {
				// No art: show the app icon and clear the glow
				try {
					// If the icon lookup fails, the exception is swallowed and the previous art
					// stays.
					art.setImageDrawable(act.getPackageManager().getApplicationIcon(controller.getPackageName()));
				} catch (Exception ignored) {}
				glow.setImageDrawable(null);
			}
		}
		// If the package lookup fails, the label is just the plain prefix. The result is
		// upper-cased with the default locale.
		try {
			CharSequence app = act.getPackageManager().getApplicationLabel(
					act.getPackageManager().getApplicationInfo(controller.getPackageName(), 0));
			appLabel.setText(("NOW PLAYING  ·  " + app).toUpperCase(Locale.getDefault()));
		} catch (Exception e) {
			appLabel.setText("NOW PLAYING");
		}

		PlaybackState ps = controller.getPlaybackState();
		boolean playing = ps != null && ps.getState() == PlaybackState.STATE_PLAYING;
		playIcon.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
		progress();
	}

	private void progress() {
		if (controller == null) return;
		MediaMetadata md = controller.getMetadata();
		PlaybackState ps = controller.getPlaybackState();
		// The duration is 0 when there is no metadata or no duration key.
		long dur = md != null ? md.getLong(MediaMetadata.METADATA_KEY_DURATION) : 0;
		// An unknown duration or a missing state hides the bar with INVISIBLE, which keeps its
		// space, and clears both times.
		if (ps == null || dur <= 0) { bar.setVisibility(INVISIBLE); elapsed.setText(""); left.setText(""); return; }
		long pos = ps.getPosition();
		// The position is stamped at the last update, so while playing the elapsed time since then
		// is added, scaled by speed. For example, 60000 ms stamped 1500 ms ago at speed 1.0 gives
		// 61500.
		if (ps.getState() == PlaybackState.STATE_PLAYING) {
			pos += (long) ((SystemClock.elapsedRealtime()
					- ps.getLastPositionUpdateTime()) * ps.getPlaybackSpeed());
		}
		// Clamped to 0..dur, so extrapolating past the end shows the full duration.
		pos = Math.max(0, Math.min(pos, dur));
		bar.setVisibility(VISIBLE);
		bar.set(pos / (float) dur);
		elapsed.setText(clock(pos));
		left.setText("-" + clock(dur - pos));
	}

	private static String clock(long ms) {
		// For example, 3725000 ms gives h=1, m=2, sec=5, so "1:02:05", and 65000 ms gives "1:05".
		// Locale.ROOT keeps the digits ASCII.
		long s = ms / 1000, h = s / 3600, m = s / 60 % 60, sec = s % 60;
		return h > 0
				? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
				: String.format(Locale.ROOT, "%d:%02d", m, sec);
	}

	/**
	 * The corner radius argument is half the size. The icon is tinted at alpha 1, so its colour
	 * follows the pad highlight, and it is 42% of the size: 64 gives 27 dp and 52 gives 22 dp.
	 */
	private Pad button(int icon, int size) {
		Pad pad = new Pad(act, null, size / 2f, 0);
		pad.plainColor = 0x26FFFFFF;
		pad.edgeLight = false;
		pad.focusScale = 1.12f;
		ImageView img = pad.tint(new ImageView(act), 1);
		img.setImageResource(icon);
		int iconDp = Math.round(size * 0.42f);
		pad.addView(img, new LayoutParams(Ui.dp(iconDp), Ui.dp(iconDp), Gravity.CENTER));
		return pad;
	}

	/**
	 * Square params of size dp with a left margin in dp, used to space the transport buttons.
	 */
	private static LinearLayout.LayoutParams buttonLp(int size, int leftDp) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(size), Ui.dp(size));
		lp.leftMargin = Ui.dp(leftDp);
		return lp;
	}

	/**
	 * Wrap-content params with left and top margins given in dp.
	 */
	private static LinearLayout.LayoutParams lp(int leftDp, int topDp) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
		lp.leftMargin = Ui.dp(leftDp);
		lp.topMargin = Ui.dp(topDp);
		return lp;
	}
}
