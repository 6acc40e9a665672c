/*
 * Wraps a row view so that a leftward drag reveals a red "Eliminar" layer behind it, and a long
 * enough drag runs the removal callback. The intercept and touch handlers share the start point
 * and the direction flags. The first clear vertical move gives the gesture up, and the first clear
 * leftward move claims it. The accessibility dismiss action runs the same callback.
 */
package tech.elsaria.pos;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

final class SwipeRemoveLayout extends FrameLayout {
    /**
     * Touch slop in pixels; a move must exceed it before a direction is decided.
     */
    final int slop;
    float x;
    float y;
    boolean horizontal;
    boolean vertical;
    final View content;
    final Runnable remove;

    SwipeRemoveLayout(Context context, View child, Runnable action) {
        super(context);
        content = child;
        remove = action;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();

        TextView background = new TextView(context);
        background.setText("Eliminar");
        background.setTextColor(Color.WHITE);
        background.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        background.setPadding(0, 0, 24, 0);
        background.setBackgroundColor(0xFFB42338);
        addView(background, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The background is added first, so it sits under the content at index 0, which the touch
        // handler shows and hides through getChildAt(0).
        background.setVisibility(INVISIBLE);
        setClipChildren(true);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            x = e.getX();
            y = e.getY();
            vertical = false;
            horizontal = false;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !vertical) {
            float dx = e.getX() - x;
            float dy = e.getY() - y;
            // Vertical wins ties of magnitude, while horizontal needs dx beyond -slop and more
            // than 1.5 times |dy|; with slop 8 and dx -20, dy 12 qualifies but dy 14 does not.
            if (Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx)) vertical = true;
            else if (dx < -slop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                horizontal = true;
                // Disallowing parent interception keeps a scrolling parent from taking the
                // gesture, and returning true routes later events to onTouchEvent.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        }
        return false;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!horizontal) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                x = e.getX();
                y = e.getY();
                vertical = false;
                horizontal = false;
                // Returning true on down keeps this view receiving the move events needed to
                // classify the drag when no child consumed it.
                return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !vertical) {
                float dx = e.getX() - x;
                float dy = e.getY() - y;
                if (Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx)) {
                    vertical = true;
                    return false;
                }
                if (dx < -slop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                    horizontal = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            // Until a direction is set, events keep being consumed; after a vertical decision they
            // are declined.
            if (!horizontal) return !vertical;
        }
        // Only leftward drags move the content
        float dx = Math.min(0, e.getX() - x);
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            getChildAt(0).setVisibility(VISIBLE);
            content.setTranslationX(dx);
            return true;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Removal needs a lift, not a cancel, past the larger of four slops or a quarter of
            // the width; at width 400 and slop 8 that is 100 pixels left.
            boolean delete = e.getActionMasked() == MotionEvent.ACTION_UP && dx < -Math.max(slop * 4, getWidth() * .25f);
            // The row is reset before the callback runs, so the callback sees the content
            // untranslated and the background hidden.
            content.setTranslationX(0);
            getChildAt(0).setVisibility(INVISIBLE);
            getParent().requestDisallowInterceptTouchEvent(false);
            horizontal = false;
            if (delete) remove.run();
            return true;
        }
        return true;
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS.getId(), "Eliminar artículo"));
    }

    @Override public boolean performAccessibilityAction(int action, Bundle args) {
        if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS.getId()) {
            remove.run();
            return true;
        }
        return super.performAccessibilityAction(action, args);
    }
}
