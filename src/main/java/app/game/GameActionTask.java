/*
 * Performs many UI actions on a GameActivity, choosing one by the task id given at construction,
 * and all shared state lives in the activity's fields. Several modes reschedule themselves through
 * the activity's Handler: the watchdog every 2 s, batch queries every 400 ms, the download pump
 * every 300 ms and follow tracking every 280 ms. One-shot modes clear their own task field on the
 * activity (shopTimeoutTask, messageFlushTask, messageResumeTask) so the activity can schedule
 * them again. The message modes share queuedMessageIndex, so entries already shown as dialogs are
 * not logged twice.
 */
package app.game;

import android.app.Dialog;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import com.valvaria.direct.GameActivity;
import com.valvaria.direct.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class GameActionTask implements Runnable {
        public final int mode;
        public final GameActivity activity;

        public GameActionTask(GameActivity activity, int taskId) {
            mode = taskId;
            this.activity = activity;
        }

        @Override public void run() {
            GameActivity a = activity;
            switch (mode) {
            case 0: {
                // Nothing is refreshed until the battle reports it is ready.
                if (a.battle != null && a.battle.isReady()) {
                    a.refreshEntityList();
                    // The title is not updated while the current action starts with "fight:".
                    if (a.currentAction == null || !a.currentAction.startsWith("fight:")) {
                        a.updateTitle();
                    }
                    a.refreshHud();
                    a.refreshActionButtons();
                }
                break;
            }
            case 1: {
                if (a.battle != null && a.battle.isReady()) {
                    a.refreshEntityList();
                    // Entities are rebuilt while holding the battle object's lock, and the list is
                    // refreshed both before and after the rebuild.
                    synchronized (a.battle) {
                        a.battle.rebuildEntities();
                    }
                    a.refreshEntityList();
                }
                break;
            }
            case 2: {
                if (a.battle != null && a.battle.isReady()) {
                    a.refreshEntityList();
                }
                break;
            }
            case 3: {
                // Once the watchdog is disabled, this returns without reposting, which ends the
                // polling loop.
                if (!a.watchdogEnabled) break;
                long now = System.currentTimeMillis();
                long ws = a.watchdogLastCheck;
                Handler h = a.handler;
                // A check needs a previous check time (ws > 0) and more than 9 s since it. With 2
                // s polls, the check fires on about the fifth poll, roughly 10 s after the last
                // check. Other polls only repost.
                if (ws > 0 && now - ws > 9000) {
                    a.watchdogLastCheck = now;
                    String cur = a.currentRoomName();
                    boolean reached = a.targetRoom != null && a.sameRoom(cur, a.targetRoom);
                    boolean leftStart = a.startRoom != null && !a.startRoom.isEmpty() && !a.sameRoom(cur, a.startRoom);
                    // In strict mode, reaching the target allows up to two retries, and the third
                    // time the move is finished with false. Both paths return without reposting
                    // the watchdog.
                    if (a.watchdogStrict && reached) {
                        a.autoMoving = false;
                        if (a.watchdogRetries < 2) {
                            a.watchdogRetries++;
                            a.retryAutoMove();
                            return;
                        }
                        a.finishAutoMove(cur, false);
                        return;
                    }
                    // In strict mode, leaving the start room finishes the move with true.
                    if (a.watchdogStrict && leftStart) {
                        a.autoMoving = false;
                        a.finishAutoMove(cur, true);
                        return;
                    }
                }
                // This posts the activity's watchdogTask field, not necessarily this instance.
                h.postDelayed(a.watchdogTask, 2000);
                break;
            }
            case 4: {
                a.shopTimeoutTask = null;
                if (a.shopItems.isEmpty()) {
                    // The message depends on hire mode, and the page is shown 1-based, so shopPage
                    // 0 is logged as page 1.
                    String reason = a.isHireMode() ? "没有可雇对象" : "店铺没有商品";
                    a.appendLog(reason + "（第" + (a.shopPage + 1) + "页）");
                    Toast.makeText(a, reason, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 5: {
                a.shopLoading = false;
                break;
            }
            case 6: {
                try {
                    if (a.floatingPanel != null) {
                        a.closeFloatingPanel();
                    }
                    a.relayoutPanels();
                } catch (Throwable ignored) {}
                break;
            }
            case 7: {
                // Runs only while a batch is active with a positive target id.
                if (!a.batchQueryActive || a.batchTargetId <= 0) break;
                // The task resends up to 3 times, 400 ms apart, and finishes early once nothing is
                // pending. If items are still pending on the fourth run, about 1.2 s after the
                // first, it gives up. Both ending paths reset the retry count and call
                // finishBatchQuery.
                if (a.batchPending.isEmpty()) {
                    a.batchQueryActive = false;
                    a.batchRetries = 0;
                } else if (a.batchRetries < 3) {
                    a.batchRetries++;
                    a.sendBatchQuery();
                    Handler h = a.handler;
                    if (h != null) h.postDelayed(this, 400);
                    return;
                } else {
                    a.batchQueryActive = false;
                    a.batchRetries = 0;
                }
                a.finishBatchQuery(a.batchTargetId);
                break;
            }
            case 8: {
                // The task field is cleared first, so a new flush can be scheduled even when this
                // run exits early.
                a.messageFlushTask = null;
                // The pending flag is cleared before the blocking checks, so a blocked flush is
                // dropped until something sets the flag again.
                if (!a.messageFlushPending) break;
                a.messageFlushPending = false;
                if (SystemClock.uptimeMillis() < a.uiBlockedUntil) break;
                ArrayList<String> pending = a.queuedMessages;
                if (pending.isEmpty()) break;
                if (!a.pendingPrompts.isEmpty() || a.promptOpening || a.isMenuOpen()) break;
                Dialog d = a.currentDialog;
                if (d != null && d.isShowing()) break;
                // Logging resumes at queuedMessageIndex and skips entries already shown. Senders
                // form a parallel list, and a missing or empty sender logs the text alone. Null
                // messages and markup-only messages are skipped.
                while (a.queuedMessageIndex < pending.size()) {
                    String senderName = a.queuedMessageIndex < a.queuedSenders.size() ? a.queuedSenders.get(a.queuedMessageIndex) : "";
                    String msg = pending.get(a.queuedMessageIndex);
                    a.queuedMessageIndex++;
                    if (msg == null) continue;
                    String visible = a.stripMarkup(msg).trim();
                    if (visible.isEmpty()) continue;
                    if (senderName != null && senderName.length() > 0) {
                        a.appendLog(senderName + ":" + visible);
                    } else {
                        a.appendLog(visible);
                    }
                }
                // Both queues are emptied and the index reset together, so the parallel lists stay
                // aligned.
                a.queuedSenders.clear();
                a.queuedMessages.clear();
                a.queuedMessageIndex = 0;
                a.messageQueueActive = false;
                break;
            }
            case 9: {
                a.openQuickMenu();
                break;
            }
            case 10: {
                // The index is advanced before the next message is shown, which moves past the
                // current entry.
                a.queuedMessageIndex++;
                a.showNextQueuedMessage();
                break;
            }
            case 11: {
                a.messageResumeTask = null;
                // While the UI is blocked, a menu is open or a dialog is showing, messages stay
                // paused until another resume runs.
                if (SystemClock.uptimeMillis() < a.uiBlockedUntil || a.isMenuOpen()) {
                    break;
                }
                Dialog d = a.currentDialog;
                if (d != null && d.isShowing()) {
                    break;
                }
                a.messagesPaused = false;
                a.showNextQueuedMessage();
                break;
            }
            case 12: {
                if (a.battle != null) a.battle.refresh();
                break;
            }
            case 13: {
                a.openMapView();
                break;
            }
            case 14: {
                // The flag is set only after the measured sizes pass the checks below. Until the
                // views have real heights (bottom > 0, log ≥ 80dp, input ≥ 40dp), later runs can
                // try again.
                if (a.logSplitAdjusted) break;
                View bottomBar = a.findViewById(R.id.bottom_bar);
                if (bottomBar == null || a.logPanel == null || a.inputPanel == null) break;
                int bottomH = bottomBar.getHeight();
                int logH = a.logPanel.getHeight();
                int inputH = a.inputPanel.getHeight();
                if (bottomH <= 0 || logH < a.dp(80) || inputH < a.dp(40)) break;
                // topSafe is 46dp, so the overlap is 54dp minus the bottom bar height.
                int topGap = a.dp(6);
                int topSafe = a.dp(40) + topGap;
                // space the bottom bar lacks compared to what it needs
                int overlap = a.dp(8) + topSafe - bottomH;
                a.logSplitAdjusted = true;
                if (overlap < a.dp(2)) {
                    // fall through to relayout
                } else {
                    // A negative saved ratio means none has been captured, so the first adjustment
                    // records the current ratio.
                    if (a.savedLogRatio < 0) a.savedLogRatio = a.logRatio;
                    int pairH = logH + inputH;
                    float sticky = a.savedLogRatio;
                    // The ratio works out to sticky + (1 - sticky) * overlap / pairH. For example,
                    // sticky 0.4, overlap 60px and pairH 600px give 0.4 + 0.6*0.1 = 0.46. The
                    // result is clamped to 0.18–0.62 and applied only if it moves at least 0.002.
                    float mixed = ((1.0f - sticky) * overlap + sticky * pairH) / pairH;
                    if (mixed < 0.18f) mixed = 0.18f;
                    if (mixed > 0.62f) mixed = 0.62f;
                    if (Math.abs(mixed - a.logRatio) >= 0.002f) {
                        a.logRatio = mixed;
                        a.applyLogRatio();
                    }
                }
                a.relayoutPanels();
                break;
            }
            case 15: {
                a.relayoutPanels();
                break;
            }
            case 16: {
                a.openCharacterPanel(a);
                break;
            }
            case 17: {
                a.openSkillPanel();
                break;
            }
            case 18: {
                a.openInventory(a);
                break;
            }
            case 19: {
                // Toggles chat; showing it also turns off input focus.
                if (a.chatVisible) {
                    a.chatVisible = false;
                    if (a.chatPanel != null) a.chatPanel.setVisibility(View.GONE);
                    a.setButtonActive(a.chatButton, false);
                } else {
                    a.chatVisible = true;
                    if (a.chatPanel != null) a.chatPanel.setVisibility(View.VISIBLE);
                    a.setButtonActive(a.chatButton, true);
                    a.setInputFocus(false);
                }
                break;
            }
            case 20: {
                a.openTeamPanel(a);
                break;
            }
            case 21: {
                String[] sit = {"回气", "疗伤", "激励", "打坐", "睡觉", "写信", "收件箱"};
                // A seven-entry rest menu whose choices go to GameCommandHandler with id 6.
                a.showMenu("休息", sit, new GameCommandHandler(a, 6), false);
                break;
            }
            case 22: {
                a.openTradePanel(a);
                break;
            }
            case 23: {
                a.openMailPanel(a);
                break;
            }
            case 24: {
                a.relayoutPanels();
                break;
            }
            case 25: {
                a.openMailPanel(a);
                break;
            }
            case 26: {
                a.openMailPanel(a);
                break;
            }
            case 27: {
                a.refreshHud();
                a.updateToolbarButtons();
                // Panel visibility is resynced from the map and chat flags.
                a.setPanelVisible(a.mapView, a.mapVisible);
                a.setPanelVisible(a.chatPanel, a.chatVisible);
                break;
            }
            case 28: {
                // The scheduled flag is cleared first so this run can reschedule itself.
                a.downloadScheduled = false;
                ArrayList<String> pending = a.downloadQueue;
                int limit = 8;
                boolean touchedSkill = false;
                // Each run handles up to 8 keys. Keys that are null or no longer pending are
                // dropped without using up the limit, but a dequeued key always leaves
                // downloadQueued. The attempt count rises for every key that is sent on.
                while (limit > 0 && !pending.isEmpty()) {
                    String key = pending.remove(0);
                    a.downloadQueued.remove(key);
                    if (key == null || !a.isPending(key)) {
                        continue;
                    }
                    HashMap<String, Integer> counter = a.downloadAttempts;
                    Integer count = counter.get(key);
                    counter.put(key, count == null ? 1 : count + 1);
                    // "o:" keys carry a numeric object id, sent only if positive, and unparsable
                    // ids are ignored. "s:" keys carry a skill id sent with a leading 0 argument.
                    if (key.startsWith("o:")) {
                        try {
                            long oid = Long.parseLong(key.substring(2));
                            if (oid > 0) a.sendCommand("downloadobject " + oid);
                        } catch (Exception ignored) {}
                    } else if (key.startsWith("s:")) {
                        String sid = key.substring(2);
                        if (sid.length() > 0) {
                            a.sendCommand("downloadskill 0 " + sid);
                            touchedSkill = true;
                        }
                    }
                    limit--;
                }
                // Leftover keys trigger another run in 300 ms. For example, 20 queued keys are
                // sent as 8, 8 and 4 over three runs.
                if (!pending.isEmpty()) {
                    Handler h = a.handler;
                    if (h != null && !a.downloadScheduled) {
                        a.downloadScheduled = true;
                        h.postDelayed(a.downloadTask, 300);
                    }
                }
                // The skill list is rebuilt only after a run that sent a skill request and left no
                // "s:" keys queued, so it is rebuilt once after the last skill batch.
                if (touchedSkill) {
                    boolean moreSkill = false;
                    for (int i = 0; i < pending.size(); i++) {
                        String left = pending.get(i);
                        if (left != null && left.startsWith("s:")) {
                            moreSkill = true;
                            break;
                        }
                    }
                    if (!moreSkill) {
                        a.fillSkillList();
                    }
                }
                break;
            }
            default: {
                // The task follows the target every 280 ms and updates the marker on each tick. It
                // sets a new move target only when the Manhattan distance exceeds 28 map units. If
                // the entity is gone or not placed, following stops and the marker is cleared.
                long t = a.followTargetId;
                if (t <= 0) break;
                Entity target = a.battle.getEntity(t);
                if (target != null && target.placed) {
                    a.surfaceView.setFollowMarker(target.mapX, target.mapY);
                    int dist = Math.abs(target.mapX - a.surfaceView.getPlayerX()) +
                        Math.abs(target.mapY - a.surfaceView.getPlayerY());
                    if (dist > 28) {
                        a.surfaceView.setTarget(target.mapX, target.mapY);
                    }
                    a.handler.postDelayed(this, 280);
                } else {
                    a.followTargetId = 0L;
                    a.surfaceView.clearFollowMarker();
                }
                break;
            }
            }
        }
    }
