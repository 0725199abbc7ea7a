/*
 * Runs one step of GameActivity on its handler, with the step chosen by the action fixed at
 * construction. Steps 7, 9 and 12 re-post themselves, every 45 s, 20 s and 1 s, until their guard
 * fails; the others run once per post. Steps 5, 16 and 17 cover reconnecting, the connected event,
 * which sends the login line, and the disconnected event. Step 14 joins a remembered fight. The
 * default step redraws the entity and item lists. All steps share state through the activity's
 * public fields and the GameNetClient.INSTANCE singleton.
 */
package app.game;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvaria.direct.GameActivity;
import com.valvaria.direct.R;

import java.util.ArrayList;
import java.util.Collection;

/** Scheduled GameActivity step; {@code action} selects which step runs. */
public final class GameTickTask implements Runnable {
  /**
   * Values 0 to 17 except 3 each have a case; 3 and any other value fall through to the default
   * list refresh.
   */
  public final int action;
  public final GameActivity activity;

  public GameTickTask(GameActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void run() {
    switch (action) {
      case 0:
        {
          GameActivity.performDeferredInit(activity);
          return;
        }
      case 1:
        {
          activity.applyWindowInsets();
          activity.refreshLayout();
          View bottom = activity.findViewById(R.id.bottom_bar);
          // Clipping is turned off only when the bottom bar view is a ViewGroup; a missing or
          // plain view is skipped.
          if (bottom instanceof ViewGroup) {
            ViewGroup bar = (ViewGroup) bottom;
            bar.setClipChildren(false);
            bar.setClipToPadding(false);
          }
          activity.initBottomBar();
          return;
        }
      case 2:
        {
          GameActivity a = activity;
          // The enhanced flag is read before the path data loads and is passed to a GameStep with
          // action 1, which is posted once loading returns.
          boolean enhanced = a.settingsStore.isEnhanced();
          a.pathFinder.load(a.getAssets());
          a.handler.post(new GameStep(this, enhanced, 1));
          return;
        }
      case 4:
        {
          GameActivity a = activity;
          if (a.battle != null && a.battle.isInCombat()) a.refreshCombat();
          return;
        }
      case 5:
        {
          GameActivity a = activity;
          if (a.destroyed || GameNetClient.INSTANCE.loggedIn || a.settingsStore == null || !a.settingsStore.isAutoReconnect()) return;
          a.showStatus("正在重连…");
          // Setting reconnecting before connect makes the connected step show the reconnect message
          // instead of the first-login one.
          GameNetClient.INSTANCE.reconnecting = true;
          a.connected = false;
          GameNetClient.INSTANCE.connect();
          return;
        }
      case 6:
        {
          final GameActivity a = activity;
          a.refreshHud();
          return;
        }
      case 7:
        {
          // This step only re-posts itself, so the chain keeps going until destroyed is set.
          GameActivity a = activity;
          if (a.destroyed) return; // 页面销毁后不再重新排队
          a.handler.postDelayed(this, 45000); // 每 45 秒重新排队
          return;
        }
      case 8:
        {
          GameActivity a = activity;
          // The step returns while the guard is off or held. Because the guard is cleared only
          // after both dialogs are gone, an open dialog leaves it set.
          if (!a.dialogGuard || a.dialogGuardHeld) return;
          if (a.confirmDialog != null && a.confirmDialog.isShowing()) return; // 确认框仍在显示，继续等待
          if (a.choiceDialog != null && a.choiceDialog.isShowing()) return; // 选择框仍在显示，继续等待
          // 两个对话框都已关闭（或从未显示），清除守卫旗标
          a.dialogGuard = false;
          return;
        }
      case 9:
        {
        GameActivity a = activity;
        // keep_online counts as true when it was never stored. Each run sends one keep-alive and
        // re-posts itself for 20 seconds later.
        if (!a.destroyed && a.settingsStore != null && ((SharedPreferences) a.settingsStore.prefs).getBoolean("keep_online", true)) { a.sendKeepAlive(); a.handler.postDelayed(this, 20000); }
        return;
    }
      case 10:
        {
        activity.refreshLayout(); activity.refreshHud(); activity.refreshSidePanel(); return;
      }
      case 11:
        {
        activity.refreshLayout();
        return;
      }
      case 12:
        {
          GameActivity a = activity;
          // The countdown ticks first, and cooldownSeconds ticks only once the countdown is 0, so
          // 2 and 3 go to 1/3, 0/3, then 0/2. Leaving combat or clearing countdownActive stops the
          // loop.
          if (!a.countdownActive || !a.battle.isInCombat()) { a.stopCountdown(); return; }
          if (a.countdownSeconds > 0) a.countdownSeconds--; else if (a.cooldownSeconds > 0) a.cooldownSeconds--;
          a.updateCountdown(); a.handler.postDelayed(this, 1000); return;
        }
      case 13:
        activity.refreshQuickBar();
        return;
      case 14:
        {
          GameActivity a = activity;
          // The step proceeds only outside combat, with a join pending and not yet sent, and with
          // a selfId above 0.
          if (a.battle == null || a.battle.isInCombat() || a.joinSent || !a.joinPending || a.selfId <= 0) return;
          try {
            // A failed read keeps whatever fight values were already set; a stored team other than
            // 0 or 1 becomes 0.
            SharedPreferences sp = a.getSharedPreferences("ccjh_combat_mem", android.content.Context.MODE_PRIVATE);
            a.fightId = sp.getLong("fight_id", 0);
            a.fightTeam = sp.getInt("fight_team", 0);
            if (a.fightTeam != 0 && a.fightTeam != 1) a.fightTeam = 0;
            a.fightAt = sp.getLong("fight_at", 0);
          } catch (Throwable ignored) {}
          // A stored fight older than 30 minutes, or 1,800,000 ms, is cleared instead of joined;
          // an fightAt of 0 skips this age check.
          if (a.fightAt > 0 && System.currentTimeMillis() - a.fightAt > 30L * 60L * 1000L) { a.clearCombatMemory(); return; }
          // 选择战斗目标：优先按 fight_id 精确匹配；
          // 找不到时才退回仅有 1 个实体的情况。
          long fid = a.fightId; int team = a.fightTeam;
          ArrayList<Entity> ents = a.battle.getCombatEntities(); long target = 0;
          if (fid > 0) { for (int i = 0; i < ents.size(); i++) { Entity e = ents.get(i); if (e != null && e.entityId == fid) { target = e.entityId; break; } } }
          if (target <= 0 && ents.size() == 1 && ents.get(0) != null) target = ents.get(0).entityId;
          if (target <= 0 && fid > 0) target = fid; // 列表中找不到时仍用 fight_id
          // With no fight id and zero or several entities, nothing is sent and the join stays
          // pending for a later run.
          if (target <= 0) return;
          // Both flags change before the send, so any later run of this step returns at the guard
          // above.
          a.joinSent = true; a.joinPending = false;
          a.sendCommand("join " + target + " " + team);
          return;
        }
      case 15:
        {
          GameActivity a=activity;if(a.overlay==null||a.panel==null)return;a.setPanelVisible(a.overlay, a.panel.dialog!=null&&a.panel.dialog.isShowing());return;
        }
      case 16:
        {
        GameActivity a=activity;
        if(a.isFinishing())return;
        if(a.connected)return;
        // connected is set at once, so a repeated connected event returns at the check above until
        // step 17 clears it.
        a.connected=true;a.selfId=0;if(a.characterSheet!=null)a.characterSheet.sprite=0;a.roomName="";
        a.joinPending=true;a.joinSent=false;
        a.resetSession(true);
        // reconnecting must be read here, before it is cleared below, to pick the message.
        a.showStatus(GameNetClient.INSTANCE.reconnecting?"重连成功，重新登录…":"已连接，登录中…");
        GameNetClient.INSTANCE.reconnecting=false;
        a.dialogMode=0;
        GameActivity.dismissPopups(a);
        a.clearAutoActions();
        // The login line puts the password before the account and ends with two spaces, a newline
        // and a tab.
        GameNetClient.INSTANCE.send("login 127.0.0.1 WG3.0 "+GameNetClient.INSTANCE.password+" "+GameNetClient.INSTANCE.account+"  \n\t");
        return;
      }
      case 17:
        {
        GameActivity a=activity;
        if(a.isFinishing())return;
        a.connected=false;a.selfId=0;if(a.characterSheet!=null)a.characterSheet.sprite=0;
        // Pending reconnect and join callbacks are removed so that neither runs after the
        // connection has dropped.
        a.handler.removeCallbacks(a.reconnectTask);
        a.handler.removeCallbacks(a.joinTask);
        // Dropping out of an active fight re-arms joinPending, so step 14 can rejoin after the
        // next login.
        if(a.battle!=null&&a.battle.isInCombat()){a.leaveCombat();a.joinPending=true;a.joinSent=false;}
        a.resetSession(true);a.showStatus("连接断开");
        if(!a.destroyed){
          // No reconnect is scheduled while the client is stopped.
          if(GameNetClient.INSTANCE.stopped.get()){GameActivity.dismissPopups(a);}else if(a.settingsStore!=null&&a.settingsStore.isAutoReconnect()){GameActivity.reconnect(a);}else{GameActivity.dismissPopups(a);a.showStatus("未开启断线自动重连");}
        }
        return;
      }
      default:
        {
        final GameActivity a=activity;
        // The surface view and the HUD are refreshed on every run, in combat as well.
        if(a.surfaceView!=null&&a.battle!=null)a.surfaceView.setEntities(a.battle.getEntities());
        a.refreshHud();
        if(a.battle==null||!a.battle.isInCombat()){
          // Lists are rebuilt only outside combat; entities with own set are left out.
          if(a.entityList!=null&&a.battle!=null){a.entityList.removeAllViews();ArrayList<Entity> ents=a.battle.getEntities();
            for(Entity e:ents){if(e==null||e.own)continue;TextView tv=new TextView(a);
              // An item gets its tag even if it is also wandering; wandering comes second, and
              // anything else gets the person tag.
              String prefix=e.item?"[物]":(e.wandering?"[侠]":"[人]");
              tv.setText(prefix+(e.name!=null?e.name:""));
              tv.setTextColor(Color.rgb(220,200,160));tv.setTextSize(12);tv.setPadding(4,6,4,6);
              tv.setOnClickListener(new TargetClickListener(a,e,2));
              a.entityList.addView(tv);
            }
            // An empty list, including one where every entity is null or own, gets a single
            // placeholder row.
            if(a.entityList.getChildCount()==0){TextView tv=new TextView(a);tv.setText("（无人）");tv.setTextColor(Color.parseColor("#D8C8A8"));tv.setTextSize(12);a.entityList.addView(tv);}
          }
          if(a.itemList!=null&&a.characterSheet!=null){a.itemList.removeAllViews();CharacterSheet sheet=a.characterSheet;
          // The open-bag button is always the first row, so this list is never empty after a
          // rebuild.
          Button openBag=new Button(a);openBag.setText("打开行囊");openBag.setTextSize(13);openBag.setOnClickListener(new ActivityClickListener(a,9));a.itemList.addView(openBag);
          // n counts listed rows only; skipped entries do not advance it.
          Collection<ActorState> vals=sheet.actors.values();int n=0;
          // Only entries with slot 0 and non-blank text other than the placeholder name are
          // listed.
          for(ActorState item:vals){if(item==null||item.slot!=0)continue;String text=item.text!=null?item.text.trim():"";if(text.length()==0||"某物".equals(text)||"某物".equals(text))continue;
            // The post-increment check lets 41 rows through (n 0 to 40) before breaking; counts
            // above 1 add an xN suffix.
            if(n++>40)break;TextView tv=new TextView(a);tv.setText(text);if(item.count>1)tv.setText(tv.getText()+" x"+item.count);tv.setTextColor(Color.rgb(230,210,150));tv.setTextSize(11);tv.setPadding(4,4,4,4);tv.setOnClickListener(new ItemClickListener(a,item,0));a.itemList.addView(tv);}
          }
        }
        // Open map and skill panels are refreshed on every run, whether or not a fight is on.
        if(a.mapPanelOpen)a.refreshMapPanel(true);if(a.skillPanelOpen)a.fillSkillList();
      }
    }
  }
}
