package app.aura.home;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Focusable glass control. On focus its {@code highlight} animates up to full, and the
 * tinted content on it shifts from light toward dark.
 */
class Pad extends GlassFrame {
	/** Dark content color used at full highlight. */
	static final int DARK = 0xFF15171B;

	/** Scale reached at full focus (overridable). */
	float focusScale = 1.06f;

	/** Separate click and long-press handling for remote confirm keys. */
	Runnable onClick, onLongClick;
	private boolean longFired;

	/** Fires with the highlight amount (0..1) whenever the tint is reapplied. */
	interface FillListener { void onFill(float fill); }
	FillListener fillListener;

	/**
	 * Parallel lists: index i in tintAlpha is the resting alpha for tinted view i.
	 */
	private final List<View> tinted = new ArrayList<>();
	private final List<Float> tintAlpha = new ArrayList<>();
	private ValueAnimator anim;

	Pad(Context ctx, Backdrop bd, float corner, float tint) {
		super(ctx, bd, corner, tint);
		setFocusable(true);
	}

	/** A view living on this control's surface; its color follows the highlight. */
	<T extends View> T tint(T v, float alpha) {
		tinted.add(v);
		tintAlpha.add(alpha);
		apply();
		return v;
	}

	/** The color a tinted element shows at its resting {@code alpha}, given the highlight. */
	int content(float alpha) {
		// Blends white at the resting alpha into DARK, 0.12 more opaque (capped at 1), in
		// proportion to highlight.
		return Ui.mix(Ui.alpha(0xFFFFFFFF, alpha),
				Ui.alpha(DARK, Math.min(1f, alpha + 0.12f)), highlight);
	}

	private void apply() {
		for (int i = 0; i < tinted.size(); i++) {
			View v = tinted.get(i);
			int color = content(tintAlpha.get(i));
			// Views that are neither text nor image only get redrawn, so they must read content()
			// themselves while drawing.
			if (v instanceof TextView) ((TextView) v).setTextColor(color);
			else if (v instanceof ImageView) ((ImageView) v).setColorFilter(color);
			else v.invalidate();
		}
		if (fillListener != null) fillListener.onFill(highlight);
		invalidate();
	}

	@Override protected void onFocusChanged(boolean gained, int dir, Rect prev) {
		super.onFocusChanged(gained, dir, prev);
		// Cancelling first lets a quick focus change start from the current highlight instead of
		// jumping.
		if (anim != null) anim.cancel();
		anim = ValueAnimator.ofFloat(highlight, gained ? 1f : 0f);
		anim.setDuration(gained ? 240L : 180L);
		anim.setInterpolator(Ui.DECEL);
		anim.addUpdateListener(an -> { highlight = (float) an.getAnimatedValue(); apply(); });
		anim.start();

		// Pop scale with a spring on focus; the unfocus eases back with DECEL
		animate().scaleX(gained ? focusScale : 1f).scaleY(gained ? focusScale : 1f)
				.translationZ(gained ? Ui.dpf(10f) : 0)
				.setInterpolator(gained ? Ui.SPRING : Ui.DECEL)
				.setDuration(gained ? 420L : 220L)
				.setStartDelay(0).setUpdateListener(null).start();
	}

	// Remote confirm-key activation tracks tap and long-press.

	@Override public boolean onKeyDown(int code, KeyEvent e) {
		if (isConfirm(code)) {
			// Tracking only the first down lets the framework deliver onKeyLongPress. A new press
			// clears a long press whose release went elsewhere. The confirm key is consumed even
			// when no handler is set.
			if (e.getRepeatCount() == 0) { e.startTracking(); longFired = false; }
			return true;
		}
		return super.onKeyDown(code, e);
	}

	@Override public boolean onKeyLongPress(int code, KeyEvent e) {
		if (isConfirm(code) && onLongClick != null) {
			// Marks the press so the following key-up does not also fire onClick.
			longFired = true;
			onLongClick.run();
			return true;
		}
		return super.onKeyLongPress(code, e);
	}

	@Override public boolean onKeyUp(int code, KeyEvent e) {
		if (isConfirm(code)) {
			// A canceled key-up, such as one that turned into a long press, does not click, nor
			// one whose press this pad never tracked (an Enter that closed a text field). The
			// press animation dips to 95% of focus scale, then springs back to the scale matching
			// the current focus.
			if (!longFired && !e.isCanceled() && e.isTracking() && onClick != null) {
				animate().scaleX(focusScale * 0.95f).scaleY(focusScale * 0.95f)
						.setDuration(70L).setStartDelay(0).setInterpolator(Ui.DECEL).setUpdateListener(null)
						.withEndAction(() -> animate()
								.scaleX(isFocused() ? focusScale : 1f).scaleY(isFocused() ? focusScale : 1f)
								.setDuration(260L).setInterpolator(Ui.SPRING).start())
						.start();
				onClick.run();
			}
			// Reset on every confirm key-up so the next press starts clean.
			longFired = false;
			return true;
		}
		return super.onKeyUp(code, e);
	}

	static boolean isConfirm(int code) {
		return code == KeyEvent.KEYCODE_DPAD_CENTER
				|| code == KeyEvent.KEYCODE_ENTER
				|| code == KeyEvent.KEYCODE_NUMPAD_ENTER
				|| code == KeyEvent.KEYCODE_BUTTON_A;
	}
}
