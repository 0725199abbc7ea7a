/*
 * Lets the user drag a panel within its FrameLayout parent by rewriting the panel's left and top
 * margins. ACTION_DOWN records the start, and ACTION_MOVE moves the panel once the finger has
 * travelled far enough.
 */
package app.game;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public final class DragTouchListener2 implements View.OnTouchListener {
	  public float[] dragStart;
	  public boolean dragging;
	  public final LinearLayout panel;
	  public DragTouchListener2(LinearLayout panel) { this.panel = panel; }
	  @Override public final boolean onTouch(View v, MotionEvent me) {
	    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) panel.getLayoutParams();
	    View parent = null;
	    ViewParent viewParent = panel.getParent();
	    if (viewParent instanceof View) parent = (View) viewParent;
	    int parentW = parent != null ? parent.getWidth() : 0;
	    int parentH = parent != null ? parent.getHeight() : 0;
	    switch (me.getActionMasked()) {
	      case MotionEvent.ACTION_DOWN:
	        dragging = false;
	        // Raw screen coordinates are used because they stay fixed while the panel moves under
	        // the finger. Together with the starting margins, they give the offset for each move.
	        dragStart = new float[]{ me.getRawX(), me.getRawY(), lp.leftMargin, lp.topMargin };
	        panel.bringToFront(); return true;
	      case MotionEvent.ACTION_MOVE: {
	        if (dragStart == null) return true;
	        float dx = me.getRawX() - dragStart[0], dy = me.getRawY() - dragStart[1];
	        // A drag starts once |dx|+|dy| exceeds 10 px, for example dx 6 and dy 5. It then stays
	        // on until the next ACTION_DOWN.
	        if (Math.abs(dx) + Math.abs(dy) > 10) { dragging = true; panel.setTag(false); }
	        if (!dragging) return true;
	        int left = (int) (dragStart[2] + dx), top = (int) (dragStart[3] + dy);
	        // Keeps the panel inside its parent. A panel larger than its parent, or one with no
	        // View parent, is pinned at 0.
	        int maxLeft = Math.max(0, parentW - panel.getWidth()), maxTop = Math.max(0, parentH - panel.getHeight());
	        if (left < 0) left = 0; if (top < 0) top = 0;
	        if (left > maxLeft) left = maxLeft;
	        if (top > maxTop) top = maxTop;
	        // Top-left gravity makes the margins measure from the parent's top-left corner.
	        lp.leftMargin = left; lp.topMargin = top; lp.gravity = Gravity.TOP | Gravity.LEFT;
	        panel.setLayoutParams(lp); return true;
	      }
	      case MotionEvent.ACTION_UP:
	      case MotionEvent.ACTION_CANCEL:
	        // Reports the gesture as handled only if it became a drag.
	        return dragging;
	      default: return false;
	    }
	  }
	}
