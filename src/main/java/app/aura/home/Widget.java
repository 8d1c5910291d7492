package app.aura.home;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

/**
 * The glass panel every at-a-glance widget shares. Focus lifts it and brings a
 * white rim; the confirm key fires onClick, or onLongClick when held.
 */
final class Widget extends GlassFrame {

    Runnable onClick;
    Runnable onLongClick;

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ValueAnimator anim;
    private float focus;            // 0 blurred .. 1 focused

    Widget(Context ctx, Backdrop backdrop) {
        super(ctx, backdrop, 26, 0.34f);
        frost = 0.05f;              // barely tinted
        setFocusable(true);
        setClipContent(false);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Ui.dpf(2));
        ring.setColor(0xFFFFFFFF);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);                 // glass + any card content
        // Nothing extra is drawn at zero focus, so a resting panel is glass only.
        if (focus <= 0f) return;

        // The bright rim sits just outside the glass.
        float gap = Ui.dpf(3.5f);
        // Rim opacity follows the focus animation; at focus 0.5 the alpha is 118 of 255.
        ring.setAlpha(Math.round(focus * 235));
        // The radius grows by the gap so the rim stays parallel to the rounded glass corners.
        canvas.drawRoundRect(-gap, -gap, getWidth() + gap, getHeight() + gap,
                radius + gap, radius + gap, ring);
    }

    @Override
    protected void onFocusChanged(boolean gained, int direction, Rect previous) {
        super.onFocusChanged(gained, direction, previous);
        // Losing focus cancels a pending long press. The hold runnable also re-checks focus.
        if (!gained) removeCallbacks(hold);
        // Starting from the current value lets a focus change mid-fade reverse smoothly without a
        // jump.
        if (anim != null) anim.cancel();

        // Slower to fade up than down.
        anim = ValueAnimator.ofFloat(focus, gained ? 1f : 0f);
        anim.setDuration(gained ? 300 : 200);
        anim.setInterpolator(Ui.DECEL);
        anim.addUpdateListener(a -> {
            focus = (float) a.getAnimatedValue();
            invalidate();
        });
        anim.start();

        // Lift and scale up on focus with a spring, settle back without one.
        animate().scaleX(gained ? 1.035f : 1f).scaleY(gained ? 1.035f : 1f)
                .translationZ(gained ? Ui.dpf(14) : 0).setInterpolator(gained ? Ui.SPRING : Ui.DECEL)
                .setDuration(gained ? 460 : 240).setStartDelay(0).setUpdateListener(a -> invalidate()).start();
    }

    // Confirm key: holding it fires onLongClick, releasing it otherwise fires onClick.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!Pad.isConfirm(keyCode)) return super.onKeyDown(keyCode, event);
        // Only the first down event arms the long-press timer. Key repeats while held must not
        // restart it.
        if (event.getRepeatCount() == 0) {
            longFired = false;
            removeCallbacks(hold);
            if (onLongClick != null) postDelayed(hold, ViewConfiguration.getLongPressTimeout());
        }
        return true;
    }

    private boolean longFired;

    private final Runnable hold = () -> {
        if (onLongClick != null && isFocused()) {
            longFired = true;
            onLongClick.run();
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!Pad.isConfirm(keyCode)) return super.onKeyUp(keyCode, event);
        removeCallbacks(hold);
        // After a long press fired, releasing the key must not also click. A canceled key event
        // fires nothing.
        if (!longFired && !event.isCanceled() && onClick != null) onClick.run();
        // Reset here too, so the next press starts clean even if no down event reaches this view.
        longFired = false;
        return true;
    }
}
