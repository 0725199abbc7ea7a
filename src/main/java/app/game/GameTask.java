/*
 * Runnable whose type picks one job, with payload cast to the class that job expects; a mismatch
 * throws ClassCastException. Types 0 to 9 quit the process, hand text to speech, restore two
 * scroll positions, or refresh views after menu actions. They also size a floating panel's scroll
 * area and buttons, or open menus. Type 10 drives the game surface frame loop: it advances
 * walking, the room world, combat state and animation counters, redraws, and posts itself for the
 * next frame. Any other type treats the payload as MainActivity and applies its safe area.
 */
package app.game;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.valvaria.direct.CcjhBridge;
import com.valvaria.direct.GameActivity;
import com.valvaria.direct.GameSurfaceView;
import com.valvaria.direct.MainActivity;

public final class GameTask implements Runnable {
    public final int type;
    public final Object payload;

    public GameTask(Object payload, int type) {
        this.type = type;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                try {
                    // killProcess normally ends the process at once; System.exit is reached only
                    // if it returns or throws.
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (Exception ex) {
                    // Fall back to standard JVM exit below.
                }
                try {
                    System.exit(0);
                } catch (Exception ex) {
                    // Nothing else to try.
                }
                break;
            }

            case 1: {
                // Hand the text to the bridge on the activity UI thread.
                TextFetcher fetcher = (TextFetcher) payload;
                CcjhBridge bridge = fetcher.bridge;
                String text = fetcher.text;
                SpeakTask task = new SpeakTask(bridge, text, 0);
                bridge.activity.runOnUiThread(task);
                break;
            }

            case 2: {
                ScrollRestoreTask restore = (ScrollRestoreTask) payload;
                // Restore each scroller independently; one missing view should not drop the other.
                if (restore.topScroll != null) restore.topScroll.scrollTo(0, restore.topScrollY);
                if (restore.bottomScroll != null) restore.bottomScroll.scrollTo(0, restore.bottomScrollY);
                break;
            }

            case 3: {
                GiveItemCallback give = (GiveItemCallback) payload;
                // Here the payload's owner must be a MenuChoiceListener whose own payload is an
                // Entity.
                GameActivity activity = ((MenuChoiceListener) give.owner).activity;
                Battle world = activity.battle;
                // The battle may be null; the entity is shown either way.
                if (world != null) world.refresh();
                activity.showEntity((Entity) ((MenuChoiceListener) give.owner).payload);
                break;
            }

            case 4: {
                MenuChoiceListener listener = (MenuChoiceListener) payload;
                listener.activity.showEntity((Entity) listener.payload);
                break;
            }

            case 5: {
                // Sizes the scroll view to the panel height left over by the
                // children above it.
                LayoutTask task = (LayoutTask) payload;
                GameActivity activity = task.activity;
                LinearLayout panel = (LinearLayout) task.view;
                ScrollView scroll = (ScrollView) task.data;
                // Only panels tagged Boolean.TRUE are resized; any other panel leaves this case
                // untouched.
                if (Boolean.TRUE.equals(panel.getTag())) {
                    activity.layoutFloatingPanel(panel, panel == activity.activePanel);
                    // Layout params are used first; a value of 0 or below (MATCH_PARENT is -1,
                    // WRAP_CONTENT -2) falls back to the measured on-screen height.
                    int h = panel.getLayoutParams() != null
                            ? panel.getLayoutParams().height
                            : 0;
                    if (h <= 0) h = panel.getHeight();
                    int need = panel.getPaddingTop() + panel.getPaddingBottom();
                    // Only children above the scroll view are counted; anything after it is
                    // ignored.
                    for (int k = 0; k < panel.getChildCount(); k++) {
                        View child = panel.getChildAt(k);
                        if (child == scroll) break;

                        int childH = child.getHeight();
                        if (childH <= 0) childH = child.getMeasuredHeight();
                        if (childH <= 0) childH = activity.dp(28);
                        need += childH;
                    }
                    int avail = h - need;
                    // For example, height 400 with 20 of padding and two 40-high children leaves
                    // 300. Anything under 36dp is raised to 36dp so the list never collapses.
                    if (avail < activity.dp(36)) avail = activity.dp(36);

                    ViewGroup.LayoutParams lp = scroll.getLayoutParams();
                    if (lp == null) lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, avail);
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = avail;
                    scroll.setLayoutParams(lp);

                    // 文字放得下时，按钮各占滚动区高度的十分之一。
                    if (scroll.getChildCount() >= 1 && scroll.getChildAt(0) instanceof LinearLayout) {
                        // With avail 300 each button slot is 30; if that cannot hold 8dp plus one
                        // line of 11sp text, break leaves the case and skips button sizing.
                        int actionH = avail / 10;
                        int labelH = (int) Math.ceil(
                                activity.getResources().getDisplayMetrics().scaledDensity * 11f);
                        if (actionH < activity.dp(8) + labelH) break;

                        LinearLayout inner = (LinearLayout) scroll.getChildAt(0);
                        for (int k = 0; k < inner.getChildCount(); k++) {
                            View child = inner.getChildAt(k);
                            if (!(child instanceof Button)) continue;

                            ViewGroup.LayoutParams cp = child.getLayoutParams();
                            if (!(cp instanceof LinearLayout.LayoutParams)) continue;
                            LinearLayout.LayoutParams lp2 =
                                    (LinearLayout.LayoutParams) cp;
                            // Margins come out of the slot; a result under 18dp leaves that button
                            // at its current height.
                            int needHeight = actionH
                                    - (lp2.topMargin + lp2.bottomMargin);
                            if (needHeight < activity.dp(18)) continue;

                            lp2.height = needHeight;
                            child.setLayoutParams(lp2);
                        }
                    }
                }
                break;
            }

            case 6: {
                ListSelectListener listener = (ListSelectListener) payload;
                listener.activity.refreshList();
                break;
            }

            case 7: {
                MenuActionHandler handler = (MenuActionHandler) payload;
                handler.activity.openQuickMenu();
                break;
            }

            case 8: {
                SettingsSelectListener listener = (SettingsSelectListener) payload;
                listener.activity.openQuickMenu();
                break;
            }

            case 9: {
                DialogClickHandler handler = (DialogClickHandler) payload;
                GameActivity.openHotbarMenu((GameActivity) handler.owner);
                break;
            }

            case 10: {
                GameSurfaceView gsv = (GameSurfaceView) payload;
                // 帧时间戳
                long now = System.currentTimeMillis();
                // dt is the time since the last tick in seconds, capped at 0.05 so a stall cannot
                // jump movement. For example, a 120ms gap gives 0.05. The first tick, with
                // lastFrameTime 0 or less, uses 0.016.
                float dt = gsv.lastFrameTime > 0
                        ? Math.min(0.05f, (now - gsv.lastFrameTime) / 1000f)
                        : 0.016f;
                // lastFrameTime keeps this frame's timestamp for the next tick.
                gsv.lastFrameTime = now;
                // 更新玩家移动
                GameSurfaceView.tickWalk(gsv, dt);
                // Moving is read under gsv.lock, and an active path target (x of 0 or more) counts
                // as moving.
                if (gsv.roomWorld != null && !gsv.inCombat) {
                    boolean moving;

                    synchronized (gsv.lock) {
                        moving = gsv.moving || gsv.pathTargetX >= 0;
                    }

                    gsv.roomWorld.updatePlayer(gsv.playerX, gsv.playerY, moving);
                }
                // The surface's combat flag is synced to the room world only when the two differ.
                if (gsv.roomWorld != null
                        && gsv.roomWorld.isInCombat() != gsv.inCombat)
                    gsv.setCombat(gsv.roomWorld.isInCombat());
                GameSurfaceView.tickRoom(gsv, dt);
                // In combat the player position follows the active entity.
                if (gsv.inCombat && gsv.roomWorld != null) {
                    Entity own = gsv.roomWorld.getFocusEntity();
                    // Only an entity with a slot of 0 or more moves the player; otherwise the last
                    // position stays.
                    if (own != null && own.slot >= 0) {
                        synchronized (gsv.lock) {
                            gsv.playerX = own.mapX;
                            gsv.playerY = own.mapY;
                        }
                    }
                }
                // 每 2 拍推进一次动画计数，超过 10000 归零。
                if (++gsv.frameTicks >= 2) {
                    gsv.frameTicks = 0;
                    if (++gsv.playerFrame > 10000) gsv.playerFrame = 0;
                }
                gsv.invalidate();
                // 排到下一个动画帧，算一拍就画一次。
                gsv.postOnAnimation(this);
                break;
            }

            default:
                // Any type not listed above lands here, so the payload must be a MainActivity.
                MainActivity.applySafeArea((MainActivity) payload);
                break;
        }
    }
}
