/*
 * Intercepts every touch before the views see it. ACTION_DOWN stores the finger's raw screen
 * position and the window's current x/y. Each ACTION_MOVE measures the distance from there and,
 * once past the slop, sets new clamped x/y on the window and consumes the event. The drag state
 * then lasts until ACTION_UP or ACTION_CANCEL. screenWidth and screenHeight must be set before a
 * drag, because they bound the window position.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog the user drags around the screen: a touch that moves past the touch slop moves the
 * window (its LayoutParams x/y, kept inside screenWidth x screenHeight) instead of reaching the
 * views, and the window's final x/y go to onDragEndListener when the finger lifts.
 */
public class DragDialog extends Dialog {

    public interface OnDragEndListener {
        void onDragEnd(int left, int top);
    }

    /**
     * Both stay 0 unless set. Then every bound is negative and clamp pins the window at 0, 0.
     */
    public int screenWidth;
    public int screenHeight;
    public OnDragEndListener onDragEndListener;

    /**
     * The platform's scaled touch slop, in pixels, for this context's display.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    private int startX;
    private int startY;
    private boolean dragging;

    public DragDialog(Context context, int themeResId) {
        super(context, themeResId);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Window window = getWindow();
        if (window == null) {
            return super.dispatchTouchEvent(event);
        }
        WindowManager.LayoutParams params = window.getAttributes();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are relative to the screen, so they don't shift when the window
                // moves under the finger.
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params.x;
                startY = params.y;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // With a slop of 8, a move of dx 5 and dy 3 is not yet a drag and reaches the
                // views. After any move at or past the slop, dragging stays true, so small moves
                // keep moving the window.
                if (!dragging && Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                    break;
                }
                dragging = true;
                View decor = window.getDecorView();
                // startX 100 and dx 50.7 give 150. With screenWidth 1080 and a 600 px wide decor
                // the bound is 480, so a dx of 500 lands on 480.
                params.x = clamp(startX + (int) dx, screenWidth - decor.getWidth());
                params.y = clamp(startY + (int) dy, screenHeight - decor.getHeight());
                window.setAttributes(params);
                // Consumed, so the views under the finger get no move events while the window is
                // dragged.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (onDragEndListener != null) {
                        onDragEndListener.onDragEnd(params.x, params.y);
                    }
                    // The views under the finger see a cancel, so a drag never clicks the button.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * The lower bound is applied last, so it wins when max is negative: clamp(30, -20) gives 0.
     */
    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
