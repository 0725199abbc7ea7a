/*
 * Turns input from menus, the map view and the route display into actions on one shared
 * GameActivity, whose public fields hold all the state read and written here. The mode set in the
 * constructor decides which menu onSelect serves: it builds the character status panel, sends game
 * commands, opens mail or shows setting dialogs. onMapTap picks a combat target during combat;
 * otherwise it walks to the smallest map entry under the tap or runs that entry's command, or it
 * walks to the tapped point. The other callbacks report route progress and the latest message,
 * stop routing, navigate, and show the player entity.
 */
package app.game;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvaria.direct.GameActivity;

/**
 * Holds no state of its own besides mode and activity, so several handlers can share one activity
 * at once.
 */
public final class GameCommandHandler implements Listener, MarkerInterface, Dispatcher, IndexCallback, GoListener {
    /**
     * Set once in the constructor, so one handler instance always serves the same menu.
     */
    public final int mode;
    public final GameActivity activity;

    public GameCommandHandler(GameActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

/**
 * Mode 5 is the character menu, mode 6 sends force or rest actions or opens the mail, mode 7 is the
 * inbox, where only 写信 opens the compose dialog, and any other mode opens setting dialogs. In mode
 * 5 an unmatched index does nothing, while in mode 6 every unmatched index opens the inbox.
 */
@Override public final void onSelect(int which) {
            switch (this.mode) {
                case 5:
                    // Other overlays are closed first; if the status panel is already visible, it
                    // is only shown again through showStatusPanel with false and is not rebuilt.
                    if (which == 0) { // 人物状态
                        activity.closeOverlays();
                        // 状态面板处理
                        if (activity.statusPanel != null && activity.statusPanel.getVisibility() == View.VISIBLE) {
                            activity.showStatusPanel(activity.panelState, false);
                        } else {
                            // Any open info dialog is dismissed and dropped, and exceptions from
                            // dismiss are swallowed so the rebuild still goes on.
                            try {
                            if (activity.infoDialog != null && activity.infoDialog.isShowing()) activity.infoDialog.dismiss();
                        } catch (Exception ex) { /* ignore */ }
                            activity.infoDialog = null;
                            // 从 CharacterSheet 取文本
                            String src = (activity.characterSheet != null) ? activity.characterSheet.describe() : "";
                            // describe() may return null; turning it into an empty string keeps
                            // the indexOf calls below from failing.
                            if (src == null) src = "";

                            // 分离声望行
                            String repLabel = "";
                            String repValue = "";
                            String sep = "声望：";
                            {
                                // The full-width colon label is tried first and then the ASCII
                                // one, so sep is left in the ASCII form whenever the full-width
                                // label is missing, even when no label exists. Example:
                                // "A\n声望：5\nB" gives repLabel "A\n", repValue "声望：5" and src "B".
                                // With no label the whole text becomes the header and src is
                                // empty.
                                int rIdx = src.indexOf("声望：");
                                if (rIdx < 0) { rIdx = src.indexOf("声望:"); sep = "声望:"; }
                                if (rIdx >= 0) {
                                    int eol = src.indexOf('\n', rIdx);
                                    if (eol < 0) eol = src.length();
                                    repLabel = src.substring(0, rIdx);
                                    repValue = src.substring(rIdx, eol);
                                    // When the reputation line is the last line, no text remains
                                    // for the sections below.
                                    src = (eol < src.length()) ? src.substring(eol + 1) : "";
                                } else {
                                    repLabel = src;
                                    src = "";
                                }
                            }

                            float fontSize = 15f;
                            if (activity.settingsStore != null) {
                                int fontScale = activity.settingsStore.getFontScale();
                                // Font scale 0 maps to 13sp, 2 maps to 17sp, and any other value
                                // maps to 15sp; with no settings store, 15sp is used.
                                fontSize = fontScale == 0 ? 13f : fontScale == 2 ? 17f : 15f;
                            }
                            int fg = Color.parseColor("#FFF8E8");

                            // 容器
                            LinearLayout container = new LinearLayout(activity);
                            container.setOrientation(LinearLayout.VERTICAL);
                            // Nearly opaque dark background; the ScrollView below uses the same
                            // value through bgEdge.
                            container.setBackgroundColor(0xF216100C);
                            container.setPadding(0, 0, 0, 8);

                            // 标题
                            if (repLabel.length() > 0) {
                                TextView headerView = new TextView(activity);
                                headerView.setText(repLabel);
                                headerView.setTextColor(fg);
                                headerView.setTextSize(fontSize);
                                headerView.setPadding(28, 20, 28, 0);
                                headerView.setLineSpacing(8, 1.2f);
                                container.addView(headerView);
                            }

                            // 声望行 + 角色升级按钮
                            {
                                LinearLayout repRow = new LinearLayout(activity);
                                repRow.setOrientation(LinearLayout.HORIZONTAL);
                                repRow.setGravity(Gravity.CENTER_VERTICAL);
                                repRow.setPadding(28, 4, 28, 4);

                                TextView repView = new TextView(activity);
                                String repText;
                                // When no reputation line was found, the text is rebuilt from sep
                                // and the sheet's reputation field, or 0 if there is no sheet.
                                if (repValue.length() > 0) {
                                    repText = repValue;
                                } else {
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(sep);
                                    sb.append(activity.characterSheet != null ? String.valueOf(activity.characterSheet.reputation) : "0");
                                    repText = sb.toString();
                                }
                                repView.setText(repText);
                                repView.setTextColor(fg);
                                repView.setTextSize(fontSize);
                                // Zero width with weight 1 gives the reputation text all spare
                                // width in the row and pushes the button to the right edge.
                                repView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                                repRow.addView(repView);

                                // 角色升级按钮
                                Button levelBtn = new Button(activity);
                                levelBtn.setText("角色升级");
                                levelBtn.setAllCaps(false);
                                levelBtn.setTextSize(12f);
                                levelBtn.setTextColor(Color.rgb(40, 40, 120));
                                levelBtn.setPadding(activity.dp(10), activity.dp(4), activity.dp(10), activity.dp(4));
                                levelBtn.setMinHeight(0);
                                levelBtn.setMinimumHeight(0);
                                GradientDrawable bd = new GradientDrawable();
                                bd.setColor(Color.rgb(220, 210, 180));
                                bd.setStroke(Math.max(1, activity.dp(1)), Color.rgb(80, 60, 30));
                                bd.setCornerRadius(activity.dp(4));
                                levelBtn.setBackgroundDrawable(bd);
                                // The button stays clickable in every case; it is only dimmed to
                                // 55% alpha while exp is below expNext or there is no sheet.
                                boolean canLvl = activity.characterSheet != null && activity.characterSheet.exp >= activity.characterSheet.expNext;
                                levelBtn.setAlpha(canLvl ? 1f : 0.55f);
                                levelBtn.setOnClickListener(new ButtonClickListener(activity, 11));
                                repRow.addView(levelBtn);

                                container.addView(repRow);
                                // Stored now and read back below, after the view references on the
                                // activity have been reset.
                                activity.reputationView = repView;
                            }

                            // 拆分剩余文本
                            String[] split = GameActivity.splitSections(src);
                            String hpPart = split[0];
                            String advisor = split[1];

                            TextView hpView = new TextView(activity);
                            hpView.setText(hpPart);
                            hpView.setTextColor(fg);
                            hpView.setTextSize(fontSize);
                            hpView.setPadding(28, 0, 28, activity.dp(2));
                            hpView.setLineSpacing(8, 1.2f);
                            container.addView(hpView);

                            int bgEdge = 0xF216100C;
                            TextView advisorView = new TextView(activity);
                            advisorView.setText(advisor);
                            advisorView.setTextColor(fg);
                            advisorView.setTextSize(fontSize);
                            advisorView.setPadding(28, 0, 28, 20);
                            advisorView.setLineSpacing(8, 1.2f);
                            // An empty footer is set to GONE so it takes no space in the column.
                            advisorView.setVisibility(advisor.length() != 0 ? View.VISIBLE : View.GONE);
                            container.addView(advisorView);

                            // 重新收集可更新引用
                            TextView repView = activity.reputationView;
                            // All four references are cleared and then set again from this new
                            // layout, so none of them keeps pointing into the panel being
                            // replaced.
                            activity.headerView = null;
                            activity.reputationView = null;
                            activity.detailView = null;
                            activity.footerView = null;
                            // The header is found as the first plain TextView child, skipping
                            // Buttons; it stays null when no header line was added.
                            if (repLabel.length() > 0) {
                                for (int k = 0; k < container.getChildCount(); k++) {
                                    View cv = container.getChildAt(k);
                                    if (cv instanceof TextView && !(cv instanceof Button)) {
                                        activity.headerView = (TextView) cv;
                                        break;
                                    }
                                }
                            }
                            activity.reputationView = repView;
                            activity.detailView = hpView;
                            activity.footerView = advisorView;

                            // ScrollView
                            ScrollView scroll = new ScrollView(activity);
                            scroll.setBackgroundColor(bgEdge);
                            scroll.addView(container);
                            activity.panelScroll = scroll;

                            activity.refreshStatusLayout();

                            // 创建/获取状态栏面板
                            LinearLayout target = null;
                            // Without a root layout the panel has nowhere to be attached, target
                            // stays null and nothing is shown.
                            if (activity.rootLayout != null) {
                                // Created on the first call only: it starts hidden, is 200dp wide,
                                // is placed 8dp from the left and 48dp from the top, and is added
                                // to the root layout.
                                if (activity.statusPanel == null) {
                                    activity.statusPanel = new LinearLayout(activity);
                                    activity.statusPanel.setOrientation(LinearLayout.VERTICAL);
                                    activity.statusPanel.setBackgroundDrawable(activity.panelBackground());
                                    activity.statusPanel.setVisibility(View.GONE);
                                    activity.statusPanel.setElevation(22f);
                                    FrameLayout.LayoutParams spLp = new FrameLayout.LayoutParams(activity.dp(200), ViewGroup.LayoutParams.WRAP_CONTENT);
                                    spLp.gravity = Gravity.TOP | Gravity.LEFT;
                                    spLp.leftMargin = activity.dp(8);
                                    spLp.topMargin = activity.dp(48);
                                    activity.statusPanel.setLayoutParams(spLp);
                                    activity.rootLayout.addView(activity.statusPanel);
                                } else if (activity.statusPanel.getParent() != activity.rootLayout) {
                                    if (activity.statusPanel.getParent() instanceof ViewGroup) {
                                        ((ViewGroup) activity.statusPanel.getParent()).removeView(activity.statusPanel);
                                        activity.rootLayout.addView(activity.statusPanel);
                                    }
                                }
                                target = activity.statusPanel;
                            }

                            if (target != null) {
                                // 读取位置
                                int curLeft = activity.dp(8);
                                int curTop = activity.dp(48);
                                if (target.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                                    FrameLayout.LayoutParams cur = (FrameLayout.LayoutParams) target.getLayoutParams();
                                    if (cur.leftMargin != 0 || cur.topMargin != 0) {
                                        curLeft = cur.leftMargin;
                                        curTop = cur.topMargin;
                                    }
                                }
                                // Old contents are removed so that repeated opens don't stack
                                // headers and scroll views.
                                target.removeAllViews();

                                // 标题栏：包含"人物状态"标题和关闭按钮
                                LinearLayout header = new LinearLayout(activity);
                                header.setOrientation(LinearLayout.HORIZONTAL);
                                header.setGravity(Gravity.CENTER_VERTICAL);
                                header.setBackgroundColor(Color.TRANSPARENT);
                                TextView titleLabel = new TextView(activity);
                                titleLabel.setText("人物状态");
                                titleLabel.setTextColor(Color.parseColor("#E8D6A3"));
                                titleLabel.setTextSize(11f);
                                titleLabel.setPadding(activity.dp(6), activity.dp(4), activity.dp(4), activity.dp(4));
                                titleLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                                header.addView(titleLabel);
                                Button closeBtn = new Button(activity);
                                closeBtn.setText("关闭");
                                closeBtn.setAllCaps(false);
                                closeBtn.setTextSize(11f);
                                closeBtn.setMinHeight(0);
                                closeBtn.setMinimumHeight(0);
                                closeBtn.setPadding(activity.dp(6), activity.dp(2), activity.dp(6), activity.dp(2));
                                closeBtn.setOnClickListener(new GameClickListener(activity, target, 1));
                                header.addView(closeBtn);
                                target.addView(header);
                                GameActivity.makeDraggable(titleLabel, target);

                                // ScrollView 添加到面板
                                target.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                // 设置面板尺寸和位置
                                if (target.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) target.getLayoutParams();
                                    // The font size is converted from sp to pixels with
                                    // scaledDensity before the header text is measured for the
                                    // width, and the saved margins are written back with the new
                                    // width.
                                    int w = activity.measurePanelWidth(repLabel, fontSize * activity.getResources().getDisplayMetrics().scaledDensity);
                                    lp.width = w;
                                    lp.leftMargin = curLeft;
                                    lp.topMargin = curTop;
                                    lp.gravity = Gravity.TOP | Gravity.LEFT;
                                    target.setLayoutParams(lp);
                                }

                                // 显示面板
                                activity.addOverlay(target);
                                target.setVisibility(View.VISIBLE);
                                target.bringToFront();
                                activity.showStatusPanel(activity.panelState, true);

                                // 延迟任务
                                scroll.post(new LayoutTask(activity, scroll, hpView));
                                // The pre-increment gives this delayed task a fresh tipSerial
                                // value, which ViewUpdateTask receives when it runs 800 ms later.
                                final int serial = ++activity.tipSerial;
                                activity.handler.postDelayed(new ViewUpdateTask(activity, serial, 0), 800L);
                            }
                        }
                    } else if (which == 1) {
                        activity.openSkillPanel();
                    } else if (which == 2) {
                        GameActivity.showOptions(activity);
                    } else if (which == 3) {
                        activity.showStatus();
                    } else if (which == 4) {
                        GameActivity.showSkills(activity);
                    }
                    break;
                case 6:
                    // command is set only for indices 0 to 2; every other branch acts on its own
                    // and breaks before the shared sendCommand.
                    String command;
                    // Recover and heal cast on 0, while powerup casts on selfId.
                    if (which == 0) { // 运功回气
                        activity.showNotice("运功回气");
                        command = "cast 0 force recover";
                    } else if (which == 1) { // 运功疗伤
                        activity.showNotice("运功疗伤");
                        command = "cast 0 force heal";
                    } else if (which == 2) { // 运功激励
                        activity.showNotice("运功激励");
                        command = "cast " + activity.selfId + " force powerup";
                    } else if (which == 3) {
                        // exercise and sleep are sent without the notice that the cast actions
                        // show.
                        activity.sendCommand("exercise");
                        break;
                    } else if (which == 4) {
                        activity.sendCommand("sleep");
                        break;
                    } else if (which == 5) {
                        // The mail is addressed to the current targetId, with both other arguments
                        // null.
                        activity.composeMail(activity.targetId, null, null);
                        break;
                    } else {
                        GameActivity.openMailPanel(activity);
                        break;
                    }
                    activity.sendCommand(command);
                    break;
                case 7:
                    if (which == 0) {
                        activity.composeMail(activity.targetId, null, null);
                    }
                    break;
                default:
                    if (which == 0) { // 逃跑系数
                        // Each quantity dialog starts at 0 and hands its result to a CommandMenu
                        // that holds a command prefix ending in a space.
                        activity.showQuantityDialog("逃跑系数", 0, new CommandMenu(activity, "set 0 wimpy "));
                    } else if (which == 1) { // 打坐参数
                        activity.showQuantityDialog("打坐参数", 0, new CommandMenu(activity, "set 0 exercise "));
                    } else if (which == 2) { // 加力参数
                        activity.showQuantityDialog("加力参数", 0, new CommandMenu(activity, "enforce 0 "));
                    } else if (which == 3) { // 修改绰号
                        // The typed text goes to InputDialogListener with the prefix "nickname 0 "
                        // and mode 2; Cancel has no listener and only closes the dialog.
                        EditText input = new EditText(activity);
                        input.setHint("文字");
                        new AlertDialog.Builder(activity)
                                .setTitle("江湖绰号")
                                .setView(input)
                                .setPositiveButton("确定", new InputDialogListener(activity, input, "nickname 0 ", 2))
                                .setNegativeButton("取消", null)
                                .show();
                    }
                    break;
            }
        }

        /**
         * Goes to a room picked on the room map; a real destination that cannot be reached gets a
         * toast, as in DialogClickHandler.
         */
        @Override public final void go(String target) {
            // navigateTo is called even for a null or blank target; the toast only appears for a
            // target with non-space text, because trim turns "  " into an empty string.
            if (!GameActivity.navigateTo(activity, target) && target != null && target.trim().length() > 0) {
                Toast.makeText(activity, "没有这条路", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Returns empty while auto-routing, when no message is set, or when the message is older than
         * 6000 ms.
         */
        public final String getRecentMessage() {
            if (activity.autoRouting) return "";
            // Example: a message stored at time t is returned until t+6000 ms and is empty after
            // that.
            return (activity.recentMessage == null || activity.recentMessage.length() == 0
                    || System.currentTimeMillis() - activity.recentMessageTime > 6000L) ? "" : activity.recentMessage;
        }
        /**
         * Shows the battle's focus entity. When there is no battle or no focus, it shows a new own
         * Entity built from selfId and the sheet's name, or 自己 when no name is known.
         */
        public final void openCharacterPanel() {
        Entity player = activity.battle != null ? activity.battle.getFocusEntity() : null;
        if (player == null) {
            player = new Entity();
            player.entityId = activity.selfId;
            player.own = true;
            String playerName = activity.characterSheet != null && activity.characterSheet.name != null ? activity.characterSheet.name : "自己";
            player.name = playerName;
        }
        activity.showEntity(player);
    }

        /**
         * Tap coordinates are map pixels and are compared directly with entity mapX/mapY and entry
         * bounds. In combat the tap only changes the target; otherwise it runs or walks to an
         * entry, or walks to the point.
         */
        public final void onMapTap(int pixelX, int pixelY) {
        // 战斗中：优先寻找玩家/活体作为打击目标；如无活体再从静态层匹配鼠标点击
        if (activity.battle.isInCombat()) {
            Entity hit = activity.battle.entityAt(pixelX, pixelY);
            // A direct hit is only taken if it is not an item, not in combat and not
            // joinable. Otherwise the search below runs.
            Entity target = (hit != null && !hit.item && !hit.inCombat && !hit.joinable) ? hit : null;
            if (target == null) {
                Battle battle = activity.battle;
                // The search holds the battle's monitor while it reads the entity map and calls
                // updateEntry.
                synchronized (battle) {
                    Entity nearest = null;
                    // When indexed, entityAt is asked again without the filters above and any hit
                    // is taken; a hit that is an item is still rejected further down.
                    if (battle.indexed) nearest = battle.entityAt(pixelX, pixelY);
                    if (nearest != null) {
                        target = nearest;
                    } else {
                        // Fallback: the nearest candidate by Manhattan distance, strictly under 29
                        // pixels. Example: for a tap at (100,100), a candidate at (110,115) is at
                        // distance 25 and can win, while one at (120,110) is at 30 and is ignored.
                        int bestDistance = 29;
                        for (Entity candidate : battle.entities.values()) {
                            if (candidate == null || candidate.own || candidate.hidden) continue;
                            // Items are skipped unless joinable; a joinable item can still come
                            // out nearest, but it is then rejected at the target check below.
                            if (candidate.item && !candidate.joinable) continue;
                            // When not indexed, only placed entities are candidates. When
                            // indexed, unplaced ones get updateEntry before their mapX/mapY
                            // are used.
                            if (!battle.indexed && !candidate.placed) continue;
                            if (battle.indexed && !candidate.placed) battle.updateEntry(candidate);
                            int distance = Math.abs(candidate.mapX - pixelX) + Math.abs(candidate.mapY - pixelY);
                            if (distance < bestDistance) {
                                bestDistance = distance;
                                nearest = candidate;
                            }
                        }
                        target = nearest;
                    }
                }
            }
            // A found entity that is an item is not targeted and falls into the clear branch.
            if (target != null && !target.item) {
                activity.targetId = target.entityId;
                activity.surfaceView.setTargetId(target.entityId);
                activity.updateTargetUi();
            } else {
                // A miss clears the target in the activity, in the surface view and in the UI,
                // drops pageAction and the page, and plays the click sound.
                activity.targetId = 0L;
                activity.surfaceView.setTargetId(0L);
                activity.updateTargetUi();
                activity.pageAction = null;
                activity.clearPage();
                if (activity.soundManager != null) activity.soundManager.playSound(activity.soundManager.clickSoundId, 70L);
            }
            return;
        }
        
        // 非战斗时：寻找 PcMapEngine 中最小尺寸的地图实体
        MapEntry bestMapEntry = null;
        int smallestMapArea = Integer.MAX_VALUE;
        for (MapEntry entry : activity.mapEngine.entries) {
            // Entries that are filtered, smaller than 8x8, or at negative coordinates can never be
            // hit.
            if (entry == null || entry.filtered || entry.width < 8 || entry.height < 8 || entry.x < 0 || entry.y < 0) continue;
            // Each entry's hit box is grown by 12 pixels on every side.
            int hitPadding = 12;
            int hitLeft = entry.x - hitPadding;
            int hitTop = entry.y - hitPadding;
            int hitRight = entry.x + entry.width + hitPadding;
            int hitBottom = entry.y + entry.height + hitPadding;
            boolean inZone = pixelX >= hitLeft && pixelY >= hitTop && pixelX <= hitRight && pixelY <= hitBottom;
            // A tap outside the box is still kept when it lies within the horizontal bounds and
            // the point 16 pixels lower lies within the vertical bounds. Example: for an entry at
            // y=100 the top edge is 88, and a tap at y=75 passes because 75+16=91.
            if (!inZone && (pixelX < hitLeft || pixelY + 16 < hitTop || pixelX > hitRight || pixelY + 16 > hitBottom)) continue;
            // Among overlapping entries the smallest area wins, so a small object on top of a
            // large region is picked; on a tie the first entry is kept.
            int area = entry.width * entry.height;
            if (area < smallestMapArea) {
                smallestMapArea = area;
                bestMapEntry = entry;
            }
        }
        
        if (bestMapEntry != null && bestMapEntry.name != null && bestMapEntry.name.length() > 0) {
            // 已在实体附近时直接执行，否则先走过去
            if (bestMapEntry.name != null && bestMapEntry.name.length() != 0) {
                Battle battle = activity.battle;
                // Nothing happens during combat, while a move block is under 2500 ms old, or
                // without a surface view; the return below still consumes the tap.
                if ((battle == null || !battle.isInCombat())
                        && ((!activity.moveBlocked || System.currentTimeMillis() - activity.moveBlockedAt >= 2500L) && activity.surfaceView != null)) {
                    activity.setEntryWalkPaused(false);
                    // An empty mapped command falls back to the entry's own name.
                    String entryCommand = activity.entryCommand(bestMapEntry.name);
                    if (entryCommand.length() == 0) {
                        entryCommand = bestMapEntry.name;
                    }
                    int playerX = activity.surfaceView.getPlayerX();
                    int playerY = activity.surfaceView.getPlayerY();
                    PcMapEngine engine = activity.mapEngine;
                    // Near the entry the command runs at once. Otherwise it is stored as
                    // pendingEntry with retries reset, and the player walks to the entry's center.
                    // Example: x=40 and width 20 give centerX 50.
                    if (engine != null && engine.isNearEntry(playerX, playerY, entryCommand)) {
                        activity.runEntryCommand(entryCommand);
                    } else {
                        activity.pendingEntry = entryCommand;
                        activity.entryRetryCount = 0;
                        int centerX = Math.max(bestMapEntry.width, 1) / 2 + bestMapEntry.x;
                        int centerY = Math.max(bestMapEntry.height, 1) / 2 + bestMapEntry.y;
                        activity.surfaceView.setTarget(centerX, centerY);
                    }
                }
            }
            return;
        }
        
        // 普通走路命令
        activity.pendingEntry = "";
        activity.setEntryWalkPaused(false);
        long now = System.currentTimeMillis();
        // A second tap on the same pixel within 500 ms is ignored and does not refresh the stored
        // tap time.
        if (pixelX == activity.lastTapX && pixelY == activity.lastTapY && now - activity.lastTapTime < 500L) return;
        activity.lastTapX = pixelX;
        activity.lastTapY = pixelY;
        activity.lastTapTime = now;
        activity.surfaceView.setTarget(pixelX, pixelY);
    }
        /**
         * Gives the 1-based step over the total, clamped to 1..total, followed by the current
         * step's destination room if it has one. Example: index 2 of 5 steps toward X gives "3/5
         * X"; index -1 gives "1/5", since no step is read.
         */
        public final String getRouteProgress() {
        if (!activity.autoRouting || activity.routeSteps == null || activity.routeSteps.isEmpty()) return "";
        int total = activity.routeSteps.size();
        int current = activity.routeStepIndex + 1;
        if (current < 1) current = 1;
        if (current > total) current = total;
        String roomName = "";
        if (activity.routeStepIndex >= 0 && activity.routeStepIndex < activity.routeSteps.size()) {
            RoomStep step = activity.routeSteps.get(activity.routeStepIndex);
            if (step != null && step.toRoom != null) roomName = step.toRoom;
        }
        return roomName.length() == 0 ? current + "/" + total : current + "/" + total + " " + roomName;
    }
        /**
         * Leaves paging and bumps pageToken. It clears the pending command, message and path, and
         * cancels the page timeout before clearing the route.
         */
        public final void stopRoute() {
        activity.autoRouting = false;
        activity.pagingLocked = false;
        activity.pageToken++;
        activity.pendingEntry = "";
        // With the message cleared and autoRouting false, getRecentMessage and getRouteProgress
        // both return empty after this call.
        activity.recentMessage = "";
        activity.recentMessageTime = 0L;
        if (activity.surfaceView != null) activity.surfaceView.clearPath();
        if (activity.handler != null && activity.pageTimeout != null) activity.handler.removeCallbacks(activity.pageTimeout);
        activity.clearRoute();
    }
}
