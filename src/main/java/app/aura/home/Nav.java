/*
 * Picks the view in a list that best continues a D-pad move from the current view, comparing their
 * rectangles in window coordinates. A candidate qualifies only if its centre lies more than 2 px
 * beyond the current centre in the requested direction. Qualifying candidates are scored by the
 * edge distance along the direction, the sideways gap times 3 and the centre offset times 0.15.
 * The lowest score wins, and null is returned when nothing qualifies. Any direction other than
 * left, right or up is handled as down.
 */
package app.aura.home;

import android.graphics.Rect;
import android.view.View;

import java.util.List;

/**
 * Directional focus search over a given list of views, using their window positions.
 */
final class Nav {
	private Nav() {}

	/**
	 * Skips the current view, hidden views and unfocusable views. A strictly lower score is needed
	 * to replace the best, so on a tie the earlier view in the list wins.
	 */
	static View next(List<View> navigable, View current, int direction) {
		Rect from = rect(current, focusLocation);
		View best = null;
		float bestScore = Float.MAX_VALUE;
		// Tolerance in pixels. A candidate whose centre is within 2 px of the current centre along
		// the axis is not treated as lying in that direction.
		int e = 2;
		for (View candidate : navigable) {
			if (candidate == current || !candidate.isShown() || !candidate.isFocusable()) continue;
			Rect to = rect(candidate, candidateLocation);
			float primary, orth, offAxis;
			switch (direction) {
				case View.FOCUS_LEFT:
					if (to.centerX() >= from.centerX() - e) continue;
					// For example, with the current view at x 100..200 and y 0..100 and a
					// candidate at x 250..350 and y 50..150, moving right gives primary 50, orth 0
					// and offAxis 50, for a score of 57.5.
					primary = Math.max(0, from.left - to.right);
					orth = gap(to.top, to.bottom, from.top, from.bottom);
					offAxis = Math.abs(to.centerY() - from.centerY());
					break;
				case View.FOCUS_RIGHT:
					if (to.centerX() <= from.centerX() + e) continue;
					primary = Math.max(0, to.left - from.right);
					orth = gap(to.top, to.bottom, from.top, from.bottom);
					offAxis = Math.abs(to.centerY() - from.centerY());
					break;
				case View.FOCUS_UP:
					if (to.centerY() >= from.centerY() - e) continue;
					primary = Math.max(0, from.top - to.bottom);
					orth = gap(to.left, to.right, from.left, from.right);
					offAxis = Math.abs(to.centerX() - from.centerX());
					break;
				default:
					if (to.centerY() <= from.centerY() + e) continue;
					primary = Math.max(0, to.top - from.bottom);
					orth = gap(to.left, to.right, from.left, from.right);
					offAxis = Math.abs(to.centerX() - from.centerX());
					break;
			}
			// Distance along the direction, plus a heavy penalty for sideways separation
			// and a light one for centre misalignment
			float score = primary + orth * 3.0f + offAxis * 0.15f;
			if (score < bestScore) {
				bestScore = score;
				best = candidate;
			}
		}
		return best;
	}

	/**
	 * Returns the empty space between two intervals, or 0 if they overlap. For example, 0..100 and
	 * 150..200 give max(0-200, 150-100) = 50.
	 */
	private static float gap(int a0, int a1, int b0, int b1) {
		return Math.max(0, Math.max(a0 - b1, b0 - a1));
	}

	// Scratch buffers for getLocationInWindow
	private static final int[] focusLocation = new int[2];
	/**
	 * These buffers are reused by every call. rect copies their values into a new Rect straight
	 * away, so the values do not outlive the call.
	 */
	private static final int[] candidateLocation = new int[2];

	private static Rect rect(View v, int[] scratch) {
		v.getLocationInWindow(scratch);
		return new Rect(scratch[0], scratch[1], scratch[0] + v.getWidth(), scratch[1] + v.getHeight());
	}
}
