/*
 * Handles a click according to the mode fixed at construction and casts the untyped payload to
 * what that mode needs. Mode 0 takes a dialog array to dismiss, mode 1 a panel to hide before the
 * status panel is redrawn, mode 2 the button of the reader theme toggle, and any other mode a
 * skill record to cast at the current target.
 */
package app.game;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valvaria.direct.GameActivity;

public final class GameClickListener implements View.OnClickListener {
  public final int mode;
  public final GameActivity activity;
  /**
   * The payload's runtime type must match mode; outside mode 0 a mismatch throws
   * ClassCastException from onClick.
   */
  public final Object payload;

  public GameClickListener(GameActivity activity, Object payload, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.payload = payload;
  }

  @Override
  public final void onClick(View view) {
    switch (mode) {
      // Only element 0 of the array is used; a null element is skipped and any exception is
      // swallowed.
      case 0: try { if(((AlertDialog[])payload)[0]!=null)((AlertDialog[])payload)[0].dismiss(); } catch(Exception e){} return;
      // Page fields are cleared before the current page is redrawn.
      case 1: ((LinearLayout)payload).setVisibility(View.GONE); activity.panelScroll=null; activity.headerView=null; activity.detailView=null; activity.reputationView=null; activity.footerView=null; activity.showStatusPanel(activity.panelState,false); return;
      // The label is set from the flag after it flips, and then the theme is reapplied to
      // guideView.
      case 2: activity.guideWhiteBackground=!activity.guideWhiteBackground; ((Button)payload).setText(activity.guideWhiteBackground?"黑底":"白底"); GameActivity.applyReaderTheme(activity, activity.guideView); return;
      // Casting needs a target id above 0; a target equal to selfId counts as a self cast, empty
      // arguments abort, and the shown name falls back from description to value.
      default: GameActivity.dismissPopups(activity); long targetId=activity.targetId; if(targetId<=0){Toast.makeText(activity,"先点选敌人",Toast.LENGTH_SHORT).show();return;} ItemRecord skill=(ItemRecord)payload; boolean self=(targetId==activity.selfId); if(!GameActivity.canCastOn(skill,self,true)){Toast.makeText(activity,"该绝招不能对当前目标使用",Toast.LENGTH_SHORT).show();return;} String args=GameActivity.buildCastArgs(activity,skill); if(args.length()==0){Toast.makeText(activity,"无法施放",Toast.LENGTH_SHORT).show();return;} String skillName=skill.description!=null&&skill.description.length()>0?skill.description:skill.value; activity.showNotice("施展「"+skillName+"」"); activity.sendCommand("cast "+targetId+" "+args); return;
    }
  }
}
