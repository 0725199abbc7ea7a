/*
 * Handles a button tap in one of two ways, chosen by mode. Mode 0 steps the activity's page index,
 * wrapping at action, and refills the skill list. Any other mode reads action as a menu choice.
 * Choice 1 builds a skill-overview dialog whose views are stored on activity fields for later use,
 * and choices 1 and 2 post two delayed ActivityTasks after opening their view.
 */
package app.game;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvaria.direct.GameActivity;

// PreviewClickListener
// mode 0 steps the page index; otherwise action picks the menu entry to open
public final class PreviewClickListener implements View.OnClickListener {
  public final int mode;
  public final GameActivity activity;
  public final int action;

  public PreviewClickListener(GameActivity activity, int action, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.action = action;
  }

  @Override
  public final void onClick(View v) {
    GameActivity act = this.activity;
    switch (mode) {
      case 0:
        // Here action is the page count and must be positive. With 3 pages, index 2 wraps to 0.
        act.pageIndex = (act.pageIndex + 1) % action;
        act.fillSkillList();
        return;

      default:
        if (action == 0) {
          GameActivity.showSkills(act);
        } else if (action == 1) {
          // Skill overview dialog
          act.closeMenu();
          // Any earlier skill dialog is dismissed first, and errors while doing so are ignored.
          try {
            if (act.skillDialog != null && act.skillDialog.isShowing()) {
              act.skillDialog.dismiss();
            }
          } catch (Exception e) {
          }
          // The selection is reset before the list is refilled.
          act.selectedSkill = null;
          act.selectedSkillIndex = 0;

          LinearLayout root = new LinearLayout(act);
          root.setOrientation(LinearLayout.VERTICAL);
          root.setBackgroundColor(0xF216100C);

          // The info text, the action button and the bar are kept on the activity rather than in
          // locals.
          act.skillInfoText = new TextView(act);
          act.skillActionButton = new Button(act);
          act.skillInfoBar = act.buildInfoBar(act.skillInfoText, act.skillActionButton);
          act.skillActionButton.setOnClickListener(new ButtonClickListener(act, 26));
          root.addView(act.skillInfoBar);

          ScrollView sv = new ScrollView(act);
          sv.setBackgroundColor(0xF216100C);
          // 62% of screen height, passed to clamp with 140 and 480; a 1000 px screen gives 620
          // before clamping.
          int scrollHeight = act.clamp((int) (act.getResources().getDisplayMetrics().heightPixels * 0.62f), 140, 480);
          sv.setLayoutParams(new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, scrollHeight));

          act.skillListLayout = new LinearLayout(act);
          act.skillListLayout.setOrientation(LinearLayout.VERTICAL);
          act.skillListLayout.setPadding(act.dp(8), act.dp(6), act.dp(8), act.dp(8));
          sv.addView(act.skillListLayout, new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

          root.addView(sv);
          // Called only after skillListLayout has been assigned.
          act.fillSkillList();

          // A one-element holder lets the title bar get the dialog, which is created later and
          // stored at index 0.
          final AlertDialog[] localDlg = new AlertDialog[1];
          // Inserted at index 0 so the title sits above the info bar.
          root.addView(act.buildTitleBar("\u6280\u80fd\u4e00\u89c8", localDlg), 0);

          AlertDialog.Builder builder = new AlertDialog.Builder(act).setView(root);
          final AlertDialog dialog = builder.create();
          localDlg[0] = dialog;
          act.skillDialog = dialog;
          dialog.setOnDismissListener(new DismissHandler(act, 5));

          dialog.show();
          // The window is sized after show. Width is screen width minus 36 dp, at least 260 dp; the
          // height wraps the content.
          if (dialog.getWindow() != null) {
            int width = act.getResources().getDisplayMetrics().widthPixels - act.dp(36);
            if (width < act.dp(260))
              width = act.dp(260);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.rgb(24, 18, 12)));
          }

          try {
            // Looks up the platform's alertTitle id; 0 means it does not exist and the colour is
            // skipped.
            int titleId = act.getResources().getIdentifier("alertTitle", "id", "android");
            if (titleId != 0) {
              TextView title = (TextView) dialog.findViewById(titleId);
              if (title != null)
                title.setTextColor(Color.parseColor("#F0C674"));
            }
          } catch (Exception e) {
          }

          if (act.handler != null) {
            // Kinds 0 and 1 run 400 ms and 1200 ms after the dialog opens; the magic list uses
            // kinds 2 and 3.
            act.handler.postDelayed(new ActivityTask(this, 0), 400);
            act.handler.postDelayed(new ActivityTask(this, 1), 1200);
          }
        } else if (action == 2) {
          // Magic overview
          act.closeMenu();
          act.showMagicList("\u6cd5\u672f\u4e00\u89c8", null);
          if (act.handler != null) {
            act.handler.postDelayed(new ActivityTask(this, 2), 400);
            act.handler.postDelayed(new ActivityTask(this, 3), 1200);
          }
        } else if (action == 3) {
          // Actions 3 and 4 open their menus, and any other value opens the lesson menu.
          act.openAbandonMenu();
        } else if (action == 4) {
          GameActivity.openPracticeMenu(act);
        } else {
          act.openLessonMenu();
        }
        return;
    }
  }
}
