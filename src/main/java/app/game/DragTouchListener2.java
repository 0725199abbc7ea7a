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
	    LinearLayout dj = panel;
	    FrameLayout.LayoutParams dl = (FrameLayout.LayoutParams) dj.getLayoutParams();
	    View dp = null;
	    ViewParent db = dj.getParent();
	    if (db instanceof View) dp = (View) db;
	    int ppw = dp != null ? dp.getWidth() : 0;
	    int pph = dp != null ? dp.getHeight() : 0;
	    switch (me.getActionMasked()) {
	      case MotionEvent.ACTION_DOWN:
	        dragging = false;
	        // Raw screen coordinates are used because they stay stable while the panel itself
	        // moves.
	        dragStart = new float[]{ me.getRawX(), me.getRawY(), dl.leftMargin, dl.topMargin };
	        dj.bringToFront(); return true;
	      case MotionEvent.ACTION_MOVE: {
	        if (dragStart == null) return true;
	        float ddx = me.getRawX() - dragStart[0], ddy = me.getRawY() - dragStart[1];
	        // A 10-px Manhattan distance separates a tap from a drag; the tag is set to false once
	        // dragging starts.
	        if (Math.abs(ddx) + Math.abs(ddy) > 10) { dragging = true; dj.setTag(false); }
	        if (!dragging) return true;
	        int nl = (int) (dragStart[2] + ddx), nt = (int) (dragStart[3] + ddy);
	        // Clamps to the parent; if the parent is smaller than the panel, or unknown, the limit
	        // is 0.
	        int mx = Math.max(0, ppw - dj.getWidth()), my = Math.max(0, pph - dj.getHeight());
	        if (nl < 0) nl = 0; if (nt < 0) nt = 0;
	        if (nl > mx) nl = mx;
	        if (nt > my) nt = my;
	        // Gravity is forced to top-left so the margins act as absolute offsets.
	        dl.leftMargin = nl; dl.topMargin = nt; dl.gravity = Gravity.TOP | Gravity.LEFT;
	        dj.setLayoutParams(dl); return true;
	      }
	      case MotionEvent.ACTION_UP:
	      case MotionEvent.ACTION_CANCEL:
	        // The release counts as handled only after a drag.
	        return dragging;
	      default: return false;
	    }
	  }
	}
