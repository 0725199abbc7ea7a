package com.valvaria.direct;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.game.ActionClickListener;
import app.game.ActionClickListener2;
import app.game.ActorState;
import app.game.ButtonClickHandler;
import app.game.Battle;
import app.game.BattleEffect;
import app.game.Candidate;
import app.game.CastSkillCallback;
import app.game.CharacterSheet;
import app.game.CommandRunner;
import app.game.Counter;
import app.game.DialogShowListener;
import app.game.DialogStyler;
import app.game.DismissHandler;
import app.game.DragTouchListener2;
import app.game.CycleClickListener2;
import app.game.DialogClickHandler;
import app.game.DismissClickListener;
import app.game.DragTouchListener;
import app.game.GameTouchListener;
import app.game.HotbarDragListener;
import app.game.PageTextUpdater;
import app.game.PinLongClickListener;
import app.game.ScrollRestoreTask;
import app.game.SettingsSelectListener;
import app.game.ViewHider;
import app.game.ConnectionStateListener;
import app.game.EditorActionHandler;
import app.game.Entity;
import app.game.GameActionTask;
import app.game.GameCommandHandler;
import app.game.GameNetClient;
import app.game.GameClickListener;
import app.game.GameRunnableTask;
import app.game.GameTickTask;
import app.game.GiveItemCallback;
import app.game.IndexCallback;
import app.game.IntCallback;
import app.game.ItemClickListener;
import app.game.ItemRecord;
import app.game.ItemTransferListener;
import app.game.ItemLabels;
import app.game.LaunchTask;
import app.game.LayoutStabilizer;
import app.game.LayoutTask;
import app.game.ListSelectListener;
import app.game.MartialArt;
import app.game.MenuActionHandler;
import app.game.MenuChoiceListener;
import app.game.MessageListPopulator;
import app.game.NextPageClickListener;
import app.game.PageRenderer;
import app.game.PageClickListener;
import app.game.TabSelectListener;
import app.game.BankActionCallback;
import app.game.ChoiceListener;
import app.game.ConfirmClickListener;
import app.game.PathItemClickListener;
import app.game.PreviewClickListener;
import app.game.ListPopulator;
import app.game.CommandMenu;
import app.game.PlayerInfo;
import app.game.PcMapEngine;
import app.game.RoomGraph;
import app.game.RoomStep;
import app.game.SceneView;
import app.game.ScrollToBottomTask;
import app.game.SettingsStore;
import app.game.SoundManager;
import app.game.TellDialogClickListener;
import app.game.ViewUpdateTask;
import app.game.WindowInsetsHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The native game screen that LaunchTask opens with the server and account in its Intent. It
 * connects through GameNetClient, logs in when the socket opens, and turns what the server sends
 * (see processMessage) into the map, the room, the character sheet and the log.
 */
public class GameActivity extends Activity implements ConnectionStateListener {

    // ---- the parts of the screen ----
    public Handler handler;
    public SettingsStore settingsStore;
    public CharacterSheet characterSheet;
    public PcMapEngine mapEngine;
    public Battle battle;
    public RoomGraph pathFinder;
    public GameSurfaceView surfaceView;
    public SceneView mapView;
    public SoundManager soundManager;

    public FrameLayout rootLayout;
    public LinearLayout topBar, bottomBar, logPanel, inputPanel;
    public TextView serverLabel, statusView, logText;
    public ScrollView logScroll;
    public EditText chatInput;

    // ---- session ----
    public boolean connected, destroyed, userClosed, reconnecting, sessionStarted;
    public boolean joinPending, joinSent;
    public int reconnectAttempts, dialogMode;
    public long selfId, targetId;
    public String roomName = "";
    public String channelName = "";
    public long fightId, fightAt;
    public int fightTeam;
    public Runnable reconnectTask, connectTimeout, keepAliveTask, countdownTask, joinTask, watchdogTask, downloadTask;

    // ---- map and room ----
    public int mapLoadId;
    public String currentMapName = "";
    public String pendingTarget = "";
    public String pendingEntry = "";
    public final ArrayList<ItemLabels> exitState = new ArrayList<ItemLabels>();

    // ---- log ----
    public final StringBuilder messageLog = new StringBuilder();
    public String recentMessage = "";
    public long recentMessageTime;
    public boolean fightMessage = true;
    public long lastTellTime;
    public String lastTellTarget = "", lastTellName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler = new Handler(Looper.getMainLooper());
        settingsStore = new SettingsStore(this);
        characterSheet = new CharacterSheet();
        mapEngine = new PcMapEngine(this);
        battle = new Battle(this);
        pathFinder = new RoomGraph();
        soundManager = new SoundManager(this, settingsStore);
        buildScreen();
        rootLayout.setOnApplyWindowInsetsListener(new WindowInsetsHandler(this, 0));
        // the floating views sit in the map's frame: its changes place them again
        floatContainer.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutStabilizer(this, floatContainer));
        reconnectTask = new GameTickTask(this, 5);
        connectTimeout = new GameTickTask(this, 7);
        keepAliveTask = new GameTickTask(this, 9);
        countdownTask = new GameTickTask(this, 12);
        joinTask = new GameTickTask(this, 14);
        watchdogTask = new GameActionTask(this, 3);
        downloadTask = new GameActionTask(this, 28);
        handler.post(new GameTickTask(this, 0));
    }

    /** The screen in code: a top bar, the map with the room map over it, the log, the input, the buttons. */
    private void buildScreen() {
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(0xff101010);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        topBar = new LinearLayout(this);
        topBar.setId(R.id.top_bar);
        serverLabel = new TextView(this);
        serverLabel.setTextColor(0xffd8c8a8);
        statusView = new TextView(this);
        statusView.setTextColor(0xffd8c8a8);
        statusView.setPadding(dp(8), 0, 0, 0);
        topBar.addView(serverLabel);
        topBar.addView(statusView);
        column.addView(topBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout mapFrame = new FrameLayout(this);
        floatContainer = mapFrame;
        surfaceView = new GameSurfaceView(this);
        mapFrame.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapView = new SceneView(this, true);
        FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(dp(120), dp(90));
        mlp.gravity = android.view.Gravity.TOP | android.view.Gravity.RIGHT;
        mapFrame.addView(mapView, mlp);
        column.addView(mapFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // the side panels over the map: the bag (打开行囊, then an item a row, which opens its popup)
        // and the room's people and things, a row each, both filled by refreshEntityList; each opens
        // from its floating tab. The hotbar holds the pinned entries of the bottom bar.
        itemList = new LinearLayout(this);
        entityList = new LinearLayout(this);
        leftPanel = buildSidePanel("行囊", itemList, 0);
        rightPanel = buildSidePanel("场景", entityList, 1);
        firstPanelTab = buildPanelTab("行囊", "bag", 0);
        secondPanelTab = buildPanelTab("场景", "scene", 1);
        hotbar = new HorizontalScrollView(this);
        hotbar.addView(new LinearLayout(this));
        hotbar.setElevation(18f);
        hotbar.setVisibility(View.GONE);
        mapFrame.addView(hotbar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
        // the split between the map and the log, dragged to share the height (GameTouchListener 2)
        TextView splitHandle = new TextView(this);
        splitHandle.setText("═");
        splitHandle.setGravity(android.view.Gravity.CENTER);
        splitHandle.setTextColor(0xff806040);
        splitHandle.setOnTouchListener(new GameTouchListener(this, 2));
        column.addView(splitHandle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(14)));

        logPanel = new LinearLayout(this);
        logScroll = new ScrollView(this);
        logText = new TextView(this);
        logText.setTextColor(0xffd8c8a8);
        logText.setTextSize(13);
        logScroll.addView(logText);
        logPanel.addView(logScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        column.addView(logPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.8f));

        inputPanel = chatPanel = new LinearLayout(this);
        chatInput = new EditText(this);
        chatInput.setSingleLine(true);
        chatInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
        chatInput.setOnEditorActionListener(new EditorActionHandler(this));
        inputPanel.addView(chatInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button channels = new Button(this);
        channels.setText("频道");
        channels.setOnClickListener(new ChatMenu(this));
        inputPanel.addView(channels);
        column.addView(inputPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        bottomBar = new LinearLayout(this);
        bottomBar.setId(R.id.bottom_bar);
        bottomBar.setOnTouchListener(new GameTouchListener(this, 0));
        column.addView(bottomBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(rootLayout);

        GameCommandHandler tap = new GameCommandHandler(this, 0);
        surfaceView.setRoomWorld(battle);
        surfaceView.setTapListener(tap);
        surfaceView.setWalkGrid(tap);
        surfaceView.setWalkListener(tap);
        mapView.setGoListener(tap);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (soundManager.musicPending) soundManager.startMusic();
    }

    /** The screen turned or resized (the manifest keeps the activity): the layout, the toolbar and the side panels again. */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration config) {
        super.onConfigurationChanged(config);
        handler.post(new GameTickTask(this, 10));
    }

    @Override
    protected void onPause() {
        super.onPause();
        soundManager.stopMusic();
        soundManager.musicPending = true;
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        GameNetClient.INSTANCE.listeners.remove(this);
        if (isFinishing()) GameNetClient.INSTANCE.disconnect();
        soundManager.stopMusic();
        dismissPopups(this);
        mapEngine.recycleImages();
        super.onDestroy();
    }

    /** GameTickTask 0: the settings, then the layout on the next frame and the room graph off the UI thread. */
    public static void performDeferredInit(GameActivity a) {
        a.applyDefaults();
        a.rootLayout.post(new GameTickTask(a, 1));
        new Thread(new GameTickTask(a, 2), "game-assets").start();
        a.restartKeepAlive();
        a.soundManager.startMusic();
    }

    // ---- session ----

    /** Each command goes out as one TAB-ended segment, as the login does. */
    public void sendCommand(String command) {
        GameNetClient.INSTANCE.send(command + "\n\t");
    }

    /** An empty command: the server skips it, and the socket stays busy. */
    public void sendKeepAlive() {
        if (connected) sendCommand("");
    }

    public void restartKeepAlive() {
        handler.removeCallbacks(keepAliveTask);
        handler.postDelayed(keepAliveTask, 20000);
    }

    /** Posts the reconnect once, waiting longer after each failed attempt (2 s up to 32 s). */
    public static void reconnect(GameActivity a) {
        if (a.destroyed) return;
        a.reconnecting = true;
        a.handler.removeCallbacks(a.reconnectTask);
        a.handler.postDelayed(a.reconnectTask, 2000L << Math.min(a.reconnectAttempts++, 4));
    }

    public void disconnectGame() {
        connected = false;
        handler.removeCallbacks(reconnectTask);
        GameNetClient.INSTANCE.disconnect();
    }

    /** Forgets what belonged to the last session: the room, the target and what was on its way. */
    public void resetSession(boolean clearRoom) {
        sessionStarted = false;
        targetId = 0;
        pendingEntry = "";
        if (clearRoom) {
            battle.clearRoom();
            exitState.clear();
            surfaceView.setEntities(battle.getEntities());
        }
    }

    public void showStatus(String text) {
        statusView.setText(text);
        appendLog(text);
    }

    public void clearAutoActions() {
        handler.removeCallbacks(watchdogTask);
    }

    public void leaveCombat() {
        battle.setCombat(false);
        surfaceView.setCombat(false);
        stopCountdown();
    }

    public void clearCombatMemory() {
        getSharedPreferences("ccjh_combat_mem", MODE_PRIVATE).edit().clear().apply();
        fightId = 0;
        fightTeam = 0;
        fightAt = 0;
    }

    // ---- input ----

    /** The input line: a tell to the target on the tell channel, a line on a chat channel, else a command. */
    public static void submitInput(GameActivity a) {
        String text = a.chatInput.getText().toString().trim();
        if (text.length() == 0) return;
        a.chatInput.setText("");
        a.submitInput(text);
    }

    public void submitInput(String text) {
        String command = text;
        if ("tell".equals(channelName) && targetId > 0) command = "tell " + targetId + " " + text;
        else if (channelName.length() > 0) command = channelName + " " + text;
        appendLog("> " + command);
        sendCommand(command);
    }

    // ---- log ----

    public void appendLog(String text) {
        if (text == null) return;
        if (messageLog.length() > 0) messageLog.append('\n');
        messageLog.append(text);
        // The log keeps its last 20000 chars, cut at a line start.
        if (messageLog.length() > 20000) {
            int cut = messageLog.indexOf("\n", messageLog.length() - 20000);
            messageLog.delete(0, cut < 0 ? messageLog.length() - 20000 : cut + 1);
        }
        renderText(logText, messageLog.toString());
        handler.post(new ScrollToBottomTask(this, false, 0, 0));
    }

    /** Shows text with its $CODE colour marks as colours; text before any mark takes the ink colour. */
    public void renderText(TextView view, String text) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        int color = SettingsStore.colorForCode(((SharedPreferences) settingsStore.prefs).getString("ink_color", "GRN"));
        int i = 0;
        while (i < text.length()) {
            int mark = text.indexOf('$', i);
            int end = mark < 0 ? text.length() : mark;
            if (end > i) {
                int start = out.length();
                out.append(text, i, end);
                out.setSpan(new ForegroundColorSpan(color), start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (mark < 0) break;
            if (mark + 4 <= text.length() && isCode(text, mark + 1)) {
                color = SettingsStore.colorForCode(text.substring(mark + 1, mark + 4));
                i = mark + 4;
            } else {
                out.append('$');
                i = mark + 1;
            }
        }
        view.setText(out);
    }

    private static boolean isCode(String text, int at) {
        for (int k = at; k < at + 3; k++) {
            char c = Character.toUpperCase(text.charAt(k));
            if (c < 'A' || c > 'Z') return false;
        }
        return true;
    }

    /** The text without its $CODE colour marks. */
    public static String stripMarkup(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '$' && i + 4 <= text.length() && isCode(text, i + 1)) {
                i += 3;
                continue;
            }
            out.append(text.charAt(i));
        }
        return out.toString();
    }

    public void finishScroll(int x, int y, boolean animate) {
    }

    // ---- what the server sends ----

    /**
     * Splits the server's text into its TAB-ended segments. A segment "@kind key=value ..." is a
     * message (README, "Game protocol"); any other is a line for the log.
     */
    public static void processMessage(GameActivity a, String text) {
        for (String segment : text.split("\t")) {
            String line = segment.trim();
            if (line.length() == 0) continue;
            if (line.charAt(0) != '@') {
                a.recentMessage = stripMarkup(line);
                a.recentMessageTime = System.currentTimeMillis();
                a.appendLog(line);
                continue;
            }
            String[] parts = line.split(" ");
            HashMap<String, String> m = new HashMap<String, String>();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq > 0) m.put(parts[i].substring(0, eq), unescape(parts[i].substring(eq + 1)));
            }
            a.onMessage(parts[0].substring(1), m);
        }
    }

    /** Undoes the value escapes: \s a space, \n a line break, \\ a backslash. */
    public static String unescape(String value) {
        if (value.indexOf('\\') < 0) return value;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char n = value.charAt(++i);
                out.append(n == 's' ? ' ' : n == 'n' ? '\n' : n);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String str(HashMap<String, String> m, String key) {
        String v = m.get(key);
        return v == null ? "" : v;
    }

    private static long num(HashMap<String, String> m, String key) {
        return CharacterSheet.parseLongOr(0L, m.get(key));
    }

    private static boolean flag(HashMap<String, String> m, String key) {
        return num(m, key) != 0;
    }

    private void onMessage(String kind, HashMap<String, String> m) {
        CharacterSheet sheet = characterSheet;
        if ("login".equals(kind)) {
            if (!flag(m, "ok")) {
                showStatus(str(m, "msg"));
                return;
            }
            selfId = num(m, "id");
            sheet.name = str(m, "name");
            battle.setPlayerId(selfId);
            surfaceView.setSelfId(selfId);
            surfaceView.setSelfName(sheet.name);
            reconnectAttempts = 0;
            reconnecting = false;
            sessionStarted = true;
            handler.removeCallbacks(connectTimeout);
            statusView.setText("已登录");
        } else if ("p".equals(kind)) {
            sheet.applyProfile(m);
            refreshHud();
        } else if ("hp".equals(kind)) {
            sheet.applyStats(str(m, "e"), str(m, "g"), str(m, "f"), str(m, "i"), str(m, "h"), str(m, "j"), str(m, "k"));
            refreshHud();
        } else if ("st".equals(kind)) {
            sheet.setStatus(flag(m, "m"), flag(m, "p"), flag(m, "o"), flag(m, "d"), flag(m, "w"), flag(m, "f"), m.get("t"));
            refreshHud();
        } else if ("it".equals(kind)) {
            pendingIds.remove(num(m, "id"));
            sheet.updateActor(num(m, "id"), str(m, "n"), (int) num(m, "c"), (int) num(m, "x"), flag(m, "w"), flag(m, "h"));
            refreshEntityList();
        } else if ("itd".equals(kind)) {
            sheet.removeActor(num(m, "id"));
            refreshEntityList();
        } else if ("eq".equals(kind)) {
            sheet.applyActors(m);
            refreshEntityList();
        } else if ("sk".equals(kind)) {
            sheet.updateArt(str(m, "k"), (int) num(m, "l"), (int) num(m, "x"), m.get("e"), flag(m, "q"));
            if (levelLabels.containsKey(str(m, "k"))) new ListPopulator(this, lessonTeacher).run();
        } else if ("skn".equals(kind)) {
            pendingNames.remove(str(m, "k"));
            sheet.updateArtState(str(m, "k"), str(m, "n"), flag(m, "lk"), str(m, "kw"));
        } else if ("pf".equals(kind)) {
            sheet.updateItem(str(m, "a"), str(m, "t"), str(m, "n"), (int) num(m, "c"), (int) num(m, "i"), (int) num(m, "f"));
        } else if ("room".equals(kind)) {
            enterRoom(m);
        } else if ("e".equals(kind)) {
            pendingIds.remove(num(m, "id"));
            battle.updateEntity(num(m, "id"), str(m, "n"), str(m, "t"), (int) num(m, "lv"), num(m, "hp"), num(m, "mhp"),
                    (int) num(m, "k"), (int) num(m, "x"), (int) num(m, "y"), flag(m, "npc"), flag(m, "item")).energyCurrent = (int) num(m, "en");
            handler.post(new GameTickTask(this, 3));
            handler.post(new GameTickTask(this, 4));
            if (num(m, "id") == targetId) updateTargetUi();
            if (joinPending) handler.post(joinTask);
        } else if ("ed".equals(kind)) {
            battle.removeEntity(num(m, "id"));
            handler.post(new GameTickTask(this, 3));
        } else if ("fight".equals(kind)) {
            if (flag(m, "end")) {
                leaveCombat();
                clearCombatMemory();
                return;
            }
            fightId = num(m, "id");
            fightTeam = (int) num(m, "team");
            fightAt = System.currentTimeMillis();
            getSharedPreferences("ccjh_combat_mem", MODE_PRIVATE).edit().putLong("fight_id", fightId)
                    .putInt("fight_team", fightTeam).putLong("fight_at", fightAt).apply();
            battle.setCombat(true);
            surfaceView.setCombat(true);
            targetId = fightId;
            surfaceView.setTargetId(fightId);
            refreshCombat();
            countdownSeconds = (int) num(m, "s");
            countdownActive = true;
            updateCountdown();
            handler.removeCallbacks(countdownTask);
            handler.postDelayed(countdownTask, 1000);
        } else if ("dmg".equals(kind)) {
            Entity e = battle.getEntity(num(m, "id"));
            if (e != null && ((SharedPreferences) settingsStore.prefs).getBoolean("damage_float", true)) {
                surfaceView.showDamage(e.mapX, e.mapY, e.entityId, num(m, "v"));
            }
            // by struck the blow: it plays its attack (k 1) or special move (k 2), whose effect shows over e
            if (num(m, "by") > 0) battle.queueAction(num(m, "by"), num(m, "k") == 2 ? 2 : 1, 0L);
            if (e != null && num(m, "k") == 2) surfaceView.playMagicEffect(e.entityId, e.mapX, e.mapY, (int) num(m, "w"));
        } else if ("chat".equals(kind)) {
            String channel = str(m, "ch");
            if ("tell".equals(channel)) {
                lastTellTime = System.currentTimeMillis();
                lastTellTarget = str(m, "id");
                lastTellName = str(m, "from");
            }
            appendLog("$HIC【" + channel + "】" + str(m, "from") + "：$NOR" + str(m, "text"));
        } else if ("who".equals(kind)) {
            playerIds.clear();
            for (int i = 0; m.containsKey("id" + i); i++) {
                PlayerInfo p = new PlayerInfo();
                p.name = str(m, "n" + i);
                p.title = str(m, "t" + i);
                p.area = str(m, "a" + i);
                p.place = str(m, "pl" + i);
                p.inside = true;
                p.lastSeen = System.currentTimeMillis();
                players.put(num(m, "id" + i), p);
                playerIds.add(num(m, "id" + i));
                appendLog(p.describe());
            }
            // the answer to a recipient's lookup sends the mail kept for it; any other is the list
            if (pendingMailRecipient.length() > 0 && findPlayerId(pendingMailRecipient) > 0) {
                pendingMailRecipient = "";
                lookupName = "";
                mailSender.onClick(null, 0);
            } else {
                showPlayers();
            }
        } else if ("shop".equals(kind)) {
            shopNpcId = num(m, "npc");
            shopPage = (int) num(m, "page");
            shopHire = flag(m, "hire");
            shopLoading = false;
            shopItems.clear();
            for (int i = 0; m.containsKey("id" + i); i++) {
                Candidate c = new Candidate();
                c.id = c.key = str(m, "id" + i);
                c.name = str(m, "n" + i);
                c.price = str(m, "pr" + i);
                c.stock = num(m, "st" + i);
                c.level = m.get("lv" + i);
                shopItems.add(c);
            }
            // an empty page asked for by 上一页/下一页 is left to the timeout's notice (GameActionTask 4)
            if (shopItems.isEmpty() && shopTimeoutTask != null) return;
            if (shopTimeoutTask != null) handler.removeCallbacks(shopTimeoutTask);
            shopTimeoutTask = null;
            showShop();
        } else if ("talk".equals(kind)) {
            ArrayList<String> labels = new ArrayList<String>();
            ArrayList<String> bodies = new ArrayList<String>();
            for (int i = 0; m.containsKey("o" + i); i++) {
                labels.add(str(m, "o" + i));
                bodies.add(str(m, "b" + i));
            }
            collectLessons(labels, bodies);
            showTalk(str(m, "npc"), str(m, "text"), labels, bodies);
        } else if ("ask".equals(kind)) {
            // a question put to the player (a team invite, a trade offer): 答应 or 拒绝 answers it by its id
            confirmDialog = new AlertDialog.Builder(this).setTitle(str(m, "t")).setMessage(str(m, "text"))
                    .setPositiveButton("答应", new ConfirmClickListener(this, num(m, "id"), str(m, "t"), str(m, "text"), 0))
                    .setNegativeButton("拒绝", new ConfirmClickListener(this, num(m, "id"), str(m, "t"), str(m, "text"), 1)).create();
            trackDialog(confirmDialog);
            confirmDialog.show();
        } else if ("msg".equals(kind)) {
            queuedSenders.add(str(m, "from"));
            queuedMessages.add(str(m, "text"));
            mailLog.add(0, str(m, "from") + "：" + stripMarkup(str(m, "text")));
            if (!messageQueueActive) showNextQueuedMessage();
        } else {
            appendLog(str(m, "text"));
        }
    }

    /** A room: its exits, the room map, and the map load when the room lies on another map. */
    private void enterRoom(HashMap<String, String> m) {
        roomName = str(m, "n");
        exitState.clear();
        for (int i = 0; m.containsKey("x" + i); i++) {
            ItemLabels exit = new ItemLabels();
            exit.name = str(m, "x" + i);
            exit.comment = str(m, "c" + i);
            exit.direction = str(m, "d" + i);
            exitState.add(exit);
        }
        battle.clearRoom();
        mapView.showRoom(roomName);
        String map = str(m, "m");
        if (map.length() > 0 && !map.equals(currentMapName)) {
            new Thread(new LaunchTask(this, map, roomName, ++mapLoadId, str(m, "e")), "game-map").start();
        } else {
            mapEngine.syncExits(exitState);
            surfaceView.setEntries(new ArrayList<>(mapEngine.entries));
            refreshMapInfo();
            refreshMiniMap();
        }
        updateTitle();
        advanceRoute();
    }

    public void updateTitle() {
        setTitle(roomName);
    }

    // ---- timers ----

    public boolean countdownActive;
    public int countdownSeconds, cooldownSeconds;

    public void updateCountdown() {
        statusView.setText(countdownSeconds > 0 ? "倒计时 " + countdownSeconds : "");
    }

    public void stopCountdown() {
        countdownActive = false;
        handler.removeCallbacks(countdownTask);
    }

    // ---- layout ----

    public int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    // ---- panels, menus and dialogs ----

    public StringBuilder messageBuffer = new StringBuilder();
    public View menuRoot, sideBar, containerView, touchedButton, firstPanelTab, secondPanelTab;
    public boolean panelOpen, dialogOpen, uiShown = true, hotbarDragging;
    public boolean firstPanelOpen, secondPanelOpen;
    public Object secondPanelSelection;
    public AlertDialog guideDialog;
    public WebView guideView;
    public boolean guideWhiteBackground;
    public FrameLayout floatContainer;
    public int dragState;
    public final HashMap<View, Boolean> clickSuppressed = new HashMap<View, Boolean>();
    public final HashMap<View, long[]> lastTapTimes = new HashMap<View, long[]>();
    public final HashMap<View, Runnable> longPressTasks = new HashMap<View, Runnable>();
    public HorizontalScrollView hotbar;
    public float logRatio = 0.4f, savedLogRatio = -1f, dragStartY, dragStartRatio;
    public boolean logSplitAdjusted;
    public int layoutPassCount, layoutSignature;
    public boolean layoutSettled;

    // the status panel
    public LinearLayout statusPanel;
    public ScrollView panelScroll;
    public TextView headerView, detailView, reputationView, footerView;
    public int panelState, tipSerial;
    public TextView tipView;
    public Dialog infoDialog;

    // talk, chat and mail
    public final ArrayList talkQueue = new ArrayList(), talkReplies = new ArrayList();
    public int talkIndex;
    public boolean talkWaiting, talkPaused;
    public final ArrayList<String> mailLog = new ArrayList<String>();
    public String pendingMailRecipient = "", pendingMailText = "", lookupName = "";
    /** The last 写信's sender: once its unknown recipient is looked up (@who), it sends the mail kept. */
    public TellDialogClickListener mailSender;
    public final ArrayList<Long> playerIds = new ArrayList<Long>();
    public final HashMap<Long, PlayerInfo> players = new HashMap<Long, PlayerInfo>();
    public final ArrayList<String> pinned = new ArrayList<String>();

    // skills
    public final ArrayList<Counter> counters = new ArrayList<Counter>();
    public LinearLayout listContainer, skillListLayout;
    public final HashMap<String, TextView> nameLabels = new HashMap<String, TextView>(), levelLabels = new HashMap<String, TextView>(), expLabels = new HashMap<String, TextView>();
    public AlertDialog skillDialog;
    public TextView skillInfoText;
    public Button skillActionButton;
    public View skillInfoBar;
    public MartialArt selectedSkill;
    public int selectedSkillIndex = -1;
    public final ArrayList<BattleEffect> skillEntries = new ArrayList<BattleEffect>();
    public PageRenderer magicRenderer;
    public AlertDialog magicDialog;
    public long lessonTeacher;

    // menus and dialogs
    public int pageIndex;
    public AlertDialog dialog, listDialog, activeDialog, menuDialog;
    public final ArrayList<String> dialogPages = new ArrayList<String>();
    public Dialog currentDialog;
    public boolean dismissingDialog;

    // shop
    public long shopNpcId;
    public String tradeArg = "";
    public int shopPage;
    public Runnable shopTimeoutTask;
    public boolean shopLoading, shopHire;
    public final ArrayList<Candidate> shopItems = new ArrayList<Candidate>();

    public void closeMenu() {
        if (menuDialog != null) {
            AlertDialog d = menuDialog;
            menuDialog = null;
            d.dismiss();
        }
    }

    /** Closes the open menus, the shop list among them. */
    public void closeMenus() {
        closeMenu();
        if (listDialog != null) listDialog.dismiss();
    }

    public boolean isMenuOpen() {
        return menuDialog != null && menuDialog.isShowing();
    }

    /** A menu of five rows a page; 下一页 turns the page, a row calls back with its index. */
    public void showMenu(String title, String[] items, IndexCallback callback, boolean compact) {
        closeMenu();
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ArrayList<String> rows = new ArrayList<String>(java.util.Arrays.asList(items));
        int[] page = new int[1];
        PageRenderer renderer = new PageRenderer(this, list, rows, page, false, false, compact, callback);
        renderer.run();
        menuDialog = new AlertDialog.Builder(this).setTitle(title).setView(list).create();
        menuDialog.setOnDismissListener(new DismissHandler(this, 2));
        if (items.length > 5) {
            Button next = new Button(this);
            next.setText("下一页");
            next.setOnClickListener(new NextPageClickListener(rows, page, renderer));
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            column.addView(list);
            column.addView(next);
            menuDialog.setView(column);
        }
        menuDialog.show();
        // the game stays touchable around the menu; a touch out there closes the popups (GameTouchListener 3)
        menuDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        menuDialog.getWindow().getDecorView().setOnTouchListener(new GameTouchListener(this, 3));
    }

    public void onMenuDismissed() {
        // a menu closed for the next one is dismissed after that one shows: the shown one stays
        if (menuDialog != null && !menuDialog.isShowing()) menuDialog = null;
        showNextQueuedMessage();
    }

    /** A number typed in; 0 as max means no limit. */
    public void showQuantityDialog(String title, int max, IntCallback callback) {
        EditText input = new EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        if (max > 0) input.setHint("1-" + max);
        AlertDialog d = new AlertDialog.Builder(this).setTitle(title).setView(input)
                .setPositiveButton("确定", new QuantityListener(input, max, callback))
                .setNegativeButton("取消", null).create();
        trackDialog(d);
        d.show();
    }

    private static final class QuantityListener implements DialogInterface.OnClickListener {
        final EditText input;
        final int max;
        final IntCallback callback;

        QuantityListener(EditText input, int max, IntCallback callback) {
            this.input = input;
            this.max = max;
            this.callback = callback;
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            int value = CharacterSheet.parseIntOr(input.getText().toString(), 0);
            if (value <= 0) return;
            callback.onValue(max > 0 ? Math.min(value, max) : value);
        }
    }

    public void trackDialog(AlertDialog d) {
        currentDialog = d;
    }

    public void styleDialog(AlertDialog d) {
        new DialogStyler(this, d, 1).run();
    }

    public void styleButton(Button b) {
        b.setTextColor(0xffd8c8a8);
        b.setBackgroundColor(0xff3a2a1a);
    }

    /** A long text in pages of 12 lines, turned with 上一页 and 下一页. */
    public void showAbout(String title, String body) {
        dialogPages.clear();
        String[] lines = body.split("\n");
        for (int i = 0; i < lines.length; i += 12) {
            dialogPages.add(TextUtils.join("\n", java.util.Arrays.copyOfRange(lines, i, Math.min(lines.length, i + 12))));
        }
        pageIndex = 0;
        dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(dialogPages.isEmpty() ? "" : dialogPages.get(0))
                .setNeutralButton("上一页", null).setPositiveButton("下一页", null).setNegativeButton("关闭", null).create();
        dialog.setOnShowListener(new DialogShowListener(this));
        dialog.show();
    }

    /** Turns the paged dialog to page n, the last page at most. */
    public static void showPage(GameActivity a, int n) {
        if (a.dialog == null || a.dialogPages.isEmpty()) return;
        a.pageIndex = Math.min(n, a.dialogPages.size() - 1);
        a.dialog.setMessage(a.dialogPages.get(a.pageIndex));
    }

    /** Opens (open true) or closes the status panel. */
    public void showStatusPanel(int state, boolean open) {
        panelState = state;
        if (statusPanel != null) statusPanel.setVisibility(open ? View.VISIBLE : View.GONE);
        if (!open) {
            panelScroll = null;
            headerView = detailView = reputationView = footerView = null;
        }
    }

    public void renderOptions(LinearLayout layout, String[] options, int index, boolean multi, int count,
                              TextView label, IndexCallback callback, AlertDialog[] dialogs, boolean deferInput) {
        if (label != null) label.setText(options[index]);
        if (!deferInput && callback != null) callback.onSelect(index);
    }

    public void showNotice(String text) {
        if (tipView == null) {
            tipView = new TextView(this);
            tipView.setTextColor(0xffffffff);
            tipView.setBackgroundColor(0xc0000000);
            tipView.setPadding(dp(8), dp(4), dp(8), dp(4));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = android.view.Gravity.CENTER;
            rootLayout.addView(tipView, lp);
        }
        tipView.setText(text);
        tipView.setVisibility(View.VISIBLE);
        handler.postDelayed(new ViewUpdateTask(this, ++tipSerial, 0), 2000L);
    }

    public void hideTip() {
        if (tipView != null) tipView.setVisibility(View.GONE);
    }

    public static void dismissPopups(GameActivity a) {
        a.closeMenu();
        if (a.currentDialog != null && a.currentDialog.isShowing()) a.currentDialog.dismiss();
        a.currentDialog = null;
    }

    public void setPanelVisible(View v, boolean visible) {
        if (v != null) v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTabActive(View tab, boolean active) {
        if (tab != null) tab.setAlpha(active ? 1f : 0.5f);
    }

    public float getListTextSize() {
        return 13f + settingsStore.getFontScale();
    }

    public void applyFontScale() {
        logText.setTextSize(13f + settingsStore.getFontScale());
    }

    public void refreshMessages() {
        renderText(logText, messageLog.toString());
    }

    /** The log's share of the height under the map, kept within 0.18-0.62 as saveLogShare keeps it. */
    public void applyLogRatio() {
        logRatio = Math.max(0.18f, Math.min(0.62f, logRatio));
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) logPanel.getLayoutParams();
        lp.weight = logRatio / (1f - logRatio);
        logPanel.setLayoutParams(lp);
        // the map's foot moves with the split: the floating views follow once it is laid out
        handler.post(new GameActionTask(this, 24));
    }

    /** Re-reads the settings after they were reset to their defaults. */
    public void applyDefaults() {
        SharedPreferences prefs = (SharedPreferences) settingsStore.prefs;
        fightMessage = prefs.getBoolean("fight_message", true);
        surfaceView.setIgnoreMapBlock(prefs.getBoolean("ignore_map_block", true));
        logRatio = prefs.getFloat("log_share", 0.4f);
        applyLogRatio();
        applyFontScale();
        refreshMessages();
        // the floating views back at their saved places, or their defaults once these were cleared
        handler.post(new GameActionTask(this, 6));
    }

    public void releaseGuideView() {
        if (guideView != null) {
            guideView.destroy();
            guideView = null;
        }
    }

    public static void applyReaderTheme(GameActivity a, WebView view) {
        view.setBackgroundColor(a.guideWhiteBackground ? Color.WHITE : -15658735);
    }

    public void noteUserActivity() {
        if (!uiShown) showUi();
    }

    public void showUi() {
        uiShown = true;
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        handler.post(new GameActionTask(this, 24));
    }

    public static int clamp(int value, int max) {
        return clamp(value, 0, max);
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** The button under a screen point, among the bottom bar's. */
    public static View findButtonAt(GameActivity a, float rawX, float rawY) {
        int[] at = new int[2];
        for (int i = 0; i < a.bottomBar.getChildCount(); i++) {
            View b = a.bottomBar.getChildAt(i);
            b.getLocationOnScreen(at);
            if (rawX >= at[0] && rawX < at[0] + b.getWidth() && rawY >= at[1] && rawY < at[1] + b.getHeight()) return b;
        }
        return null;
    }

    /** Hands a touch to the button, at the point it falls on within the button. */
    public static boolean dispatchButtonTouch(GameActivity a, View button, MotionEvent event) {
        if (button == null) return false;
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        MotionEvent local = MotionEvent.obtain(event);
        local.setLocation(event.getRawX() - at[0], event.getRawY() - at[1]);
        boolean handled = button.dispatchTouchEvent(local);
        local.recycle();
        return handled;
    }

    public static void cancelPendingLongPress(GameActivity a, View v) {
        Runnable r = a.longPressTasks.remove(v);
        // posted on the view (DragTouchListener), so taken off the view's queue
        if (r != null) v.removeCallbacks(r);
    }

    /** A double tap on a floating view forgets its saved place (-1, as SettingsStore reads an unsaved one): it goes back to its default. */
    public static void onFloatDoubleTap(GameActivity a, String key) {
        a.settingsStore.saveFloatPosition(key, -1f, -1f);
        a.relayoutPanels();
    }

    /** Moves a floating view by the drag, its margins kept inside its parent. */
    public static void moveFloatingView(GameActivity a, View v, int startLeft, int startTop, float dx, float dy) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        View parent = (View) v.getParent();
        lp.leftMargin = clamp(startLeft + Math.round(dx), Math.max(0, parent.getWidth() - v.getWidth()));
        lp.topMargin = clamp(startTop + Math.round(dy), Math.max(0, parent.getHeight() - v.getHeight()));
        v.setLayoutParams(lp);
    }

    // ---- targets and entities ----

    public void selectTarget(long id, String name) {
        targetId = id;
        surfaceView.setTargetId(id);
        updateTargetUi();
    }

    public String entityDisplayName(Entity e, long id) {
        return e != null && e.name != null && e.name.length() > 0 ? e.name : "#" + id;
    }

    public void updateTargetUi() {
        Entity e = battle.getEntity(targetId);
        statusView.setText(e == null ? "" : "目标：" + entityDisplayName(e, targetId));
        // the fight's target bar: its hp, its max and its hp before the last blow
        surfaceView.setTarget(e == null ? "" : entityDisplayName(e, targetId), e == null ? 0L : e.hp,
                e == null ? 0L : e.fullHp, e == null ? 0L : e.previousHp);
    }

    public void joinBattle(Entity e) {
        selectTarget(e.entityId, e.name);
        appendLog("> kill " + e.entityId);
        sendCommand("kill " + e.entityId);
    }

    /** A person's actions, as a menu of the commands that fit. */
    public static void openEntityActions(GameActivity a, Entity e) {
        a.selectTarget(e.entityId, e.name);
        a.showEntity(e);
    }

    public void showEntity(Entity e) {
        ArrayList<String> labels = new ArrayList<String>();
        ArrayList<String> commands = new ArrayList<String>();
        int kind = 0;
        if (e.item) {
            labels.add("捡起");
            commands.add("get " + e.entityId);
            // a thing can hold things: what the player put in can be taken out again
            labels.add("丢入");
            commands.add("_drop_to_box");
            for (java.util.Map.Entry<Long, Long> held : battle.holders.entrySet()) {
                if (held.getValue() != e.entityId) continue;
                labels.add("取出" + entityDisplayName(battle.getEntity(held.getKey()), held.getKey()));
                commands.add("get " + held.getKey() + " from " + e.entityId);
                kind = 3;
            }
        } else if (e.entityId != selfId) {
            // a money changer's actions are the bank's (BankActionCallback), its ask among them
            if ((e.name + e.title).contains("钱庄")) {
                showMenu(entityDisplayName(e, e.entityId), new String[]{"查看帐户", "存款", "取款", "借款", "交谈"}, new BankActionCallback(this, e.entityId), false);
                return;
            }
            labels.add("交谈");
            commands.add("ask " + e.entityId);
            labels.add("交易");
            commands.add("list " + e.entityId + " 0");
            labels.add("战斗");
            commands.add("kill " + e.entityId);
            labels.add("给予");
            commands.add("_give " + e.entityId);
            labels.add("施法");
            commands.add("_cast");
        }
        if (!e.item) {
            labels.add("使用");
            commands.add("_use " + e.entityId);
        }
        labels.add("查看");
        commands.add("look " + e.entityId);
        showMenu(entityDisplayName(e, e.entityId), labels.toArray(new String[0]), new MenuChoiceListener(this, commands, e, kind), false);
    }

    public static void performEntityAction(GameActivity a, String command, Entity e, long self, String selfName) {
        a.appendLog("> " + command);
        a.sendCommand(command);
    }

    public void castOn(Entity e) {
        ArrayList<ItemRecord> list = characterSheet.getUnlockedItems();
        if (list.isEmpty()) {
            showNotice("无法施放");
            return;
        }
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) names[i] = list.get(i).description;
        showMenu("施法", names, new CastSkillCallback(this, list, e.name, e.entityId), false);
    }

    /** A move whose target kind is "self" goes on the player only; any other on someone else. */
    public static boolean canCastOn(ItemRecord move, boolean self, boolean inFight) {
        return move != null && self == "self".equals(move.value);
    }

    /** The cast arguments of a special move: its skill and move; "" when it can't be cast. */
    public static String buildCastArgs(GameActivity a, ItemRecord move) {
        if (move == null || move.key == null || move.key.length() == 0) return "";
        return move.key + (move.description != null && move.description.length() > 0 ? " " + move.description : "");
    }

    public static void dropToBox(GameActivity a, Entity box) {
        ArrayList<ActorState> items = a.bagItems();
        a.showItemMenu("丢到" + a.entityDisplayName(box, box.entityId), items, new MenuChoiceListener(a, items, box, 1));
    }

    /** The bag's items, in the order they came. */
    public ArrayList<ActorState> bagItems() {
        return new ArrayList<ActorState>(characterSheet.actors.values());
    }

    /** The items as a menu, each with its count when it stacks; the callback gets the row picked. */
    public void showItemMenu(String title, ArrayList<ActorState> items, IndexCallback callback) {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) names[i] = stripMarkup(items.get(i).text) + (items.get(i).count > 1 ? " x" + items.get(i).count : "");
        showMenu(title, names, callback, false);
    }

    public String buildGiveCommand(long item, long target, int amount) {
        return "give " + item + " to " + target + " " + amount;
    }

    /**
     * give, drop or get of a stacked item asks how many first; the entity menu's _give and _use
     * (showEntity) list the bag, an item given to or used on that one; true when it did.
     */
    public boolean handleLocalCommand(String command) {
        String[] words = command.split(" ");
        if (words.length < 2) return false;
        long id = CharacterSheet.parseLongOr(0L, words[1]);
        if ("_give".equals(words[0]) || "_use".equals(words[0])) {
            ArrayList<ActorState> bag = bagItems();
            if ("_give".equals(words[0])) showItemMenu("给予", bag, new GiveItemCallback(this, bag, id));
            else showItemMenu("使用", bag, new MenuChoiceListener(this, bag, battle.getEntity(id), 5));
            return true;
        }
        ActorState item = characterSheet.actors.get(Long.valueOf(id));
        if (item == null || item.count <= 1) return false;
        if ("drop".equals(words[0])) {
            showQuantityDialog("丢掉数量", item.count, new CommandRunner(this, command, item.id, 0));
            return true;
        }
        if ("give".equals(words[0]) && words.length >= 4) {
            showQuantityDialog("给予数量", item.count, new ItemTransferListener(this, CharacterSheet.parseLongOr(0L, words[3]), item.id, 1));
            return true;
        }
        if ("get".equals(words[0])) {
            long from = words.length >= 4 && "from".equals(words[2]) ? CharacterSheet.parseLongOr(0L, words[3]) : 0L;
            showQuantityDialog("拿取数量", item.count, new ItemTransferListener(this, from, item.id, 0));
            return true;
        }
        return false;
    }

    public static void refreshContainerView(GameActivity a) {
        if (a.containerView != null) a.handler.post(new GameTickTask(a, 3));
    }

    public static void openInventory(GameActivity a) {
        ArrayList<ActorState> items = a.bagItems();
        a.showItemMenu("行囊", items, new ItemClickListener(a, items, 1));
    }

    public AlertDialog itemDialog;
    public Object itemDialogList, itemDialogData;
    public AlertDialog detailDialog, sheetDialog;
    public Object sheetList, sheetTitle, sheetBody, sheetData;

    /**
     * A bag item's popup (itemDialog): what it is; give to the target and drop, each asking how
     * many when it stacks; 使用 and 关闭 (ActionClickListener2).
     */
    public static void openEntry(GameActivity a, ActorState item) {
        closeEntry(a, item);
        ArrayList<String> actions = new ArrayList<String>();
        ArrayList<String> commands = new ArrayList<String>();
        if (a.targetId > 0 && a.targetId != a.selfId) {
            actions.add("给予" + a.entityDisplayName(a.battle.getEntity(a.targetId), a.targetId));
            commands.add("give " + item.id + " to " + a.targetId);
        }
        actions.add("丢掉");
        commands.add("drop " + item.id);
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView about = new TextView(a);
        about.setText(CharacterSheet.itemDescription(item));
        about.setPadding(a.dp(16), a.dp(4), a.dp(16), a.dp(4));
        body.addView(about);
        LinearLayout buttons = new LinearLayout(a);
        Button use = new Button(a);
        use.setText("使用");
        use.setOnClickListener(new ActionClickListener2(a, item, 1));
        buttons.addView(use);
        Button close = new Button(a);
        close.setText("关闭");
        close.setOnClickListener(new ActionClickListener2(a, item, 0));
        buttons.addView(close);
        body.addView(buttons);
        a.itemDialog = new AlertDialog.Builder(a).setTitle(stripMarkup(item.text))
                .setItems(actions.toArray(new String[0]), new ItemClickListener(a, commands, 2)).setView(body).create();
        a.itemDialog.setOnDismissListener(new DismissHandler(a, 1));
        a.itemDialogList = commands;
        a.itemDialogData = item;
        a.itemDialog.show();
    }

    public static void closeEntry(GameActivity a, ActorState item) {
        if (a.itemDialog != null) a.itemDialog.dismiss();
    }

    /** The popup's 使用: the item used on the player. */
    public String formatEntry(long itemId, String text) {
        return "use " + itemId;
    }

    public void applyEntry(long itemId, String formatted) {
        appendLog("> " + formatted);
        sendCommand(formatted);
    }

    // ---- shop and bank ----

    public boolean isHireMode() {
        return shopHire;
    }

    public boolean isPointsShop(long npc) {
        return false;
    }

    /** A trade is of one: the count buy and sell send (ActionClickListener, ChatDialogClickListener). */
    public void prepareTrade() {
        tradeArg = "1";
    }

    /** A page was asked for (PageClickListener): until it comes the shop is empty, as GameActionTask 4 reports it. */
    public void onCommandSent() {
        shopLoading = true;
        shopItems.clear();
    }

    public void promptBankAction(long id, String key) {
        showQuantityDialog(key, 0, new CommandRunner(this, key, id, 1));
    }

    /**
     * A shop page (listDialog): a row buys, or in hire mode asks 雇佣「X」 first (ActionClickListener 0);
     * 上一页/下一页 ask for the page before or after (PageClickListener); in a shop, the bag's items are
     * then the tabs of a picker (TabSelectListener) and 卖出 sells the one picked (ActionClickListener 1).
     */
    private void showShop() {
        if (listDialog != null) listDialog.dismiss();
        prepareTrade();
        AlertDialog[] holder = new AlertDialog[1];
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        for (Candidate c : shopItems) {
            TextView row = new TextView(this);
            row.setText(c.name + "  " + stripMarkup(c.price) + (shopHire ? "" : "  库存 " + c.stock));
            row.setTextColor(0xffd8c8a8);
            row.setPadding(dp(8), dp(8), dp(8), dp(8));
            row.setOnClickListener(new ActionClickListener(this, shopNpcId, c));
            body.addView(row);
        }
        LinearLayout nav = new LinearLayout(this);
        String[] turns = {"上一页", "下一页"};
        for (int i = 0; i < turns.length; i++) {
            Button b = new Button(this);
            b.setText(turns[i]);
            b.setOnClickListener(new PageClickListener(this, i, holder, shopNpcId));
            nav.addView(b);
        }
        body.addView(nav);
        if (!shopHire) {
            TextView[] picked = new TextView[1];
            ActorState[] slots = new ActorState[1];
            for (ActorState item : bagItems()) {
                TextView tab = new TextView(this);
                tab.setText(stripMarkup(item.text) + (item.count > 1 ? " x" + item.count : ""));
                tab.setTextColor(0xffd8c8a8);
                tab.setPadding(dp(8), dp(6), dp(8), dp(6));
                tab.setOnClickListener(new TabSelectListener(picked, tab, 0, slots, item, 0xff3a2a1a));
                body.addView(tab);
            }
            Button sell = new Button(this);
            sell.setText("卖出");
            sell.setOnClickListener(new ActionClickListener(1, shopNpcId, this, slots));
            body.addView(sell);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        listDialog = holder[0] = new AlertDialog.Builder(this).setTitle((shopHire ? "雇佣" : "商店") + " 第" + (shopPage + 1) + "页")
                .setView(scroll).setNegativeButton("关闭", null).create();
        listDialog.setOnDismissListener(new DismissHandler(this, 0));
        listDialog.show();
    }

    // ---- skills ----

    /** A row of the lessons list: the skill's name is fetched when the sheet has the skill without one. */
    public void bindCounter(Counter counter) {
        MartialArt art = characterSheet.arts.get(counter.text);
        if (art != null && CharacterSheet.hasNoChineseName(art) && CharacterSheet.basicArtName(art.id).length() == 0) requestByName(art.id);
    }

    public TextView createCell(String text, float weight, int gravity) {
        TextView cell = new TextView(this);
        cell.setText(text);
        cell.setGravity(gravity);
        cell.setTextColor(0xffd8c8a8);
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
        return cell;
    }

    /**
     * The 技能一览 list: five arts a page (PageRenderer), turned by 下一页 (PreviewClickListener 0);
     * a row selects its art for the info bar and the action button. With none selected, the row at
     * selectedSkillIndex is.
     */
    public void fillSkillList() {
        if (skillListLayout == null) return;
        ArrayList<MartialArt> arts = new ArrayList<MartialArt>(characterSheet.arts.values());
        if (selectedSkill == null && selectedSkillIndex >= 0 && selectedSkillIndex < arts.size()) selectedSkill = arts.get(selectedSkillIndex);
        int pages = Math.max(1, (arts.size() + 4) / 5);
        if (pageIndex >= pages) pageIndex = pages - 1;
        new PageRenderer(this, skillListLayout, new ArrayList<String>(java.util.Arrays.asList(artRows(arts))), new int[]{pageIndex}, false, false, true, new SkillPick(this)).run();
        for (int i = 0; i < skillListLayout.getChildCount(); i++) updateListRow(skillListLayout.getChildAt(i), pageIndex * 5 + i);
        if (pages > 1) {
            Button next = new Button(this);
            next.setText("下一页");
            next.setOnClickListener(new PreviewClickListener(this, pages, 0));
            skillListLayout.addView(next);
        }
        if (skillInfoText != null) skillInfoText.setText(selectedSkill == null ? "" : CharacterSheet.artLabel(selectedSkill) + "  " + selectedSkill.level + "级  " + selectedSkill.exp + "点");
        if (skillActionButton != null) skillActionButton.setText("激发");
    }

    /** A row of 技能一览: its art becomes the selected one. */
    private static final class SkillPick implements IndexCallback {
        final GameActivity activity;

        SkillPick(GameActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSelect(int index) {
            activity.selectedSkillIndex = index;
            activity.selectedSkill = null;
            activity.fillSkillList();
        }
    }

    public View buildInfoBar(TextView info, Button action) {
        LinearLayout bar = new LinearLayout(this);
        bar.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(action);
        return bar;
    }

    public View buildTitleBar(String title, AlertDialog[] holder) {
        LinearLayout bar = new LinearLayout(this);
        TextView label = new TextView(this);
        label.setText(title);
        label.setTextColor(0xffd8c8a8);
        bar.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button close = new Button(this);
        close.setText("X");
        close.setOnClickListener(new GameClickListener(this, holder, 0));
        bar.addView(close);
        return bar;
    }

    /** 法术一览: an art a row, "□名 N级 M点" (PageRenderer), five a page turned by 下一页; names still missing are fetched. */
    public void showMagicList(String title, Object unused) {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ArrayList<String> rows = new ArrayList<String>();
        int[] page = new int[1];
        magicRenderer = new PageRenderer(this, list, rows, page, true, false, false, null);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.addView(list);
        Button next = new Button(this);
        next.setText("下一页");
        next.setOnClickListener(new NextPageClickListener(rows, page, magicRenderer));
        body.addView(next);
        magicDialog = new AlertDialog.Builder(this).setTitle(title).setView(body).setNegativeButton("关闭", null).create();
        magicDialog.show();
        refreshMagicList();
    }

    /** The open magic list again from the sheet's arts. */
    public void refreshMagicList() {
        if (magicDialog == null || !magicDialog.isShowing()) return;
        skillEntries.clear();
        magicRenderer.items.clear();
        for (MartialArt art : characterSheet.arts.values()) {
            BattleEffect skill = new BattleEffect();
            skill.code = art.id;
            skill.name = art.name != null && art.name.length() > 0 ? art.name : null;
            skill.level = art.level;
            skill.points = art.exp;
            skill.disabled = !art.learned;
            skillEntries.add(skill);
            magicRenderer.items.add(skill.name);
        }
        magicRenderer.run();
    }

    public void refreshPanels() {
        fillSkillList();
        refreshMagicList();
    }

    public void resetPanels() {
        selectedSkill = null;
        fillSkillList();
    }

    public void ensureSkillLoaded(BattleEffect skill) {
        if (skill.code != null && !skill.code.isEmpty() && skill.name == null) requestByName(skill.code);
    }

    /** The arts, a row each with its level. */
    public static String[] artRows(ArrayList<MartialArt> arts) {
        String[] rows = new String[arts.size()];
        for (int i = 0; i < rows.length; i++) rows[i] = CharacterSheet.artLabel(arts.get(i)) + "  " + arts.get(i).level + "级";
        return rows;
    }

    /** 武学: the arts; a row opens what it can be enabled or prepared as (CommandMenu). */
    public static void showSkills(GameActivity a) {
        ArrayList<MartialArt> arts = new ArrayList<MartialArt>(a.characterSheet.arts.values());
        a.showMenu("武学", artRows(arts), new CommandMenu(a, arts), false);
    }

    /** 放弃武功: the arts; a row asks 确信放弃 before "abandon" (ListSelectListener 0). */
    public void openAbandonMenu() {
        ArrayList<MartialArt> arts = new ArrayList<MartialArt>(characterSheet.arts.values());
        showMenu("放弃武功", artRows(arts), new ListSelectListener(this, arts, 0), false);
    }

    /** 拜师学艺: the lessons of the last master talked to, with the player's level and exp of each (ListPopulator); a row sends "learn". */
    public void openLessonMenu() {
        closeMenu();
        listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(listContainer);
        new ListPopulator(this, lessonTeacher).run();
        AlertDialog d = new AlertDialog.Builder(this).setTitle("拜师学艺").setView(scroll).setNegativeButton("关闭", null).create();
        trackDialog(d);
        d.show();
    }

    /** A master's talk: its "learn <master> <skill>" replies become the lessons 拜师学艺 lists. */
    public void collectLessons(ArrayList<String> labels, ArrayList<String> bodies) {
        boolean first = true;
        for (int i = 0; i < bodies.size(); i++) {
            String[] words = bodies.get(i).split(" ");
            if (words.length < 3 || !"learn".equals(words[0])) continue;
            if (first) {
                counters.clear();
                lessonTeacher = CharacterSheet.parseLongOr(0L, words[1]);
                first = false;
            }
            Counter c = new Counter();
            c.text = words[2];
            c.label = stripMarkup(labels.get(i));
            counters.add(c);
        }
    }

    /** 练功: the arts; a row sends "practice 0 <id>" (ListSelectListener 2). */
    public static void openPracticeMenu(GameActivity a) {
        ArrayList<MartialArt> arts = new ArrayList<MartialArt>(a.characterSheet.arts.values());
        ArrayList<String> ids = new ArrayList<String>();
        for (MartialArt art : arts) ids.add(art.id);
        a.showMenu("练功", artRows(arts), new ListSelectListener(a, ids, 2), false);
    }

    // ---- downloads ----

    public final ArrayList<String> downloadQueue = new ArrayList<String>();
    public final java.util.HashSet<String> downloadQueued = new java.util.HashSet<String>();
    public final HashMap<String, Integer> downloadAttempts = new HashMap<String, Integer>();
    public boolean downloadScheduled;
    public final java.util.HashSet<Long> pendingIds = new java.util.HashSet<Long>();
    public final java.util.HashSet<String> pendingNames = new java.util.HashSet<String>();

    public boolean isPending(String key) {
        return key.startsWith("s:") ? pendingNames.contains(key.substring(2)) : pendingIds.contains(CharacterSheet.parseLongOr(0L, key.substring(2)));
    }

    /** Queues a download, at most three tries each, and retries it after 3 s if no answer came. */
    private void request(String key) {
        Integer tries = downloadAttempts.get(key);
        if (tries != null && tries >= 3 || !downloadQueued.add(key)) return;
        downloadQueue.add(key);
        handler.postDelayed(new GameRunnableTask(this, key, 1), 3000);
        if (!downloadScheduled) {
            downloadScheduled = true;
            handler.post(downloadTask);
        }
    }

    public void requestById(long id) {
        pendingIds.add(id);
        request("o:" + id);
    }

    public void requestByName(String name) {
        pendingNames.add(name);
        request("s:" + name);
    }

    // ---- chat, talk and mail ----

    public void openChatInput() {
        inputPanel.setVisibility(View.VISIBLE);
        chatInput.requestFocus();
    }

    public static void selectChatChannel(GameActivity a, String label, String command, boolean focus) {
        a.channelName = command;
        a.chatInput.setHint(label);
        if (focus) a.chatInput.requestFocus();
    }

    public void replyTell(long time, String target, String name) {
        targetId = CharacterSheet.parseLongOr(0L, target);
        selectChatChannel(this, "密语 " + name, "tell", true);
    }

    public static void listenMessages(GameActivity a, long time, String target, String name) {
        String command = "accept " + (target == null ? "0" : target);
        a.appendLog("> " + command);
        a.sendCommand(command);
    }

    public static void refuseMessages(GameActivity a, long time, String target, String name) {
        String command = "refuse " + (target == null ? "0" : target);
        a.appendLog("> " + command);
        a.sendCommand(command);
    }

    /** A channel picked in 频道 (ChoiceListener): the input line goes on it, 密语 to the target. */
    public static void runChoice(GameActivity a, String entry, String option, boolean isTell) {
        if (isTell && a.targetId > 0) entry = entry + " " + a.entityDisplayName(a.battle.getEntity(a.targetId), a.targetId);
        selectChatChannel(a, entry, option, true);
    }

    /**
     * 频道 (ChoiceListener): the channels, 命令 being the plain command line; 开关 the channel the
     * input is on ("tune"); after a tell, 回复 and 拒听/接听 its sender; 拒听/接听 everyone.
     */
    public void openChatMenu() {
        ArrayList<String> labels = new ArrayList<String>(), options = new ArrayList<String>(), entries = new ArrayList<String>();
        String[][] channels = {{"命令", ""}, {"闲聊", "chat"}, {"谣言", "rumor"}, {"说话", "say"}, {"密语", "tell"}};
        for (String[] channel : channels) {
            labels.add(channel[0]);
            options.add(channel[1]);
            entries.add(channel[0]);
        }
        if (channelName.length() > 0 && !"tell".equals(channelName)) {
            labels.add("开关频道 " + channelName);
            options.add("_tune0");
        }
        if (lastTellTarget.length() > 0) {
            labels.addAll(java.util.Arrays.asList("回复 " + lastTellName, "拒听 " + lastTellName, "接听 " + lastTellName));
            options.addAll(java.util.Arrays.asList("_reply_tell", "_refuse_one", "_listen_one"));
        }
        labels.addAll(java.util.Arrays.asList("拒听所有人", "接听所有人"));
        options.addAll(java.util.Arrays.asList("_refuse", "_listen"));
        showMenu("频道", labels.toArray(new String[0]), new ChoiceListener(this, options, lastTellTime, lastTellTarget, lastTellName, entries), false);
    }

    private static final class ChatMenu implements View.OnClickListener {
        final GameActivity activity;

        ChatMenu(GameActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.openChatMenu();
        }
    }

    /** The players of the last @who, a row each; a row offers 密语 (PathItemClickListener). */
    public void showPlayers() {
        String[] rows = new String[playerIds.size()];
        for (int i = 0; i < rows.length; i++) rows[i] = players.get(playerIds.get(i)).describe();
        android.widget.ListView list = new android.widget.ListView(this);
        list.setAdapter(new android.widget.ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new PathItemClickListener(this));
        infoDialog = new AlertDialog.Builder(this).setTitle("在线玩家").setView(list).setNegativeButton("关闭", null).create();
        infoDialog.show();
    }

    public long findPlayerId(String name) {
        for (java.util.Map.Entry<Long, PlayerInfo> p : players.entrySet()) {
            if (name.equals(p.getValue().name)) return p.getKey();
        }
        return 0;
    }

    public boolean isKnownPlayer(long id) {
        return players.containsKey(id);
    }

    public void refreshMailList() {
    }

    /** 收件箱: 写信 first (GameCommandHandler 7), then the mail, newest first. */
    public static void openMailPanel(GameActivity a) {
        ArrayList<String> rows = new ArrayList<String>(a.mailLog);
        rows.add(0, "写信");
        a.showMenu("收件箱", rows.toArray(new String[0]), new GameCommandHandler(a, 7), false);
    }

    /** The talk was reset for the reply picked: its dialog closes, and what the NPC answers comes as a new @talk. */
    public void refreshTalk() {
        closeMenu();
    }

    public static void endTalk(GameActivity a) {
        a.talkQueue.clear();
        a.talkReplies.clear();
        a.talkIndex = 0;
        a.talkWaiting = false;
        a.closeMenu();
    }

    public static void sendTalkAction(GameActivity a, String body) {
        a.talkWaiting = true;
        a.appendLog("> " + body);
        a.sendCommand(body);
    }

    /** What an NPC says and the replies to pick, five a page. */
    private void showTalk(String npc, String text, ArrayList<String> labels, ArrayList<String> bodies) {
        appendLog(text);
        if (labels.isEmpty()) return;
        closeMenu();
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        MessageListPopulator populator = new MessageListPopulator(this, list, new int[1], labels.size(), labels, bodies, new ArrayList());
        populator.run();
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(list);
        if (labels.size() > 5) {
            Button next = new Button(this);
            next.setText("下一页");
            next.setOnClickListener(new CycleClickListener2(populator.page, (labels.size() + 4) / 5, populator, 0));
            column.addView(next);
        }
        menuDialog = new AlertDialog.Builder(this).setTitle(stripMarkup(text)).setView(column).create();
        menuDialog.setOnDismissListener(new DismissHandler(this, 2));
        menuDialog.show();
    }

    // ---- pins and lists ----

    public void refreshList() {
        handler.post(new GameTickTask(this, 3));
        handler.post(new GameTickTask(this, 13));
    }

    public boolean isPinned(String key) {
        return pinned.contains(key);
    }

    public static void togglePin(GameActivity a, String key) {
        if (!a.pinned.remove(key)) a.pinned.add(key);
        a.refreshList();
    }

    /** The open confirmation is answered: it closes, and the guard on new dialogs lifts. */
    public static void confirmChoice(GameActivity a) {
        if (a.confirmDialog != null) a.confirmDialog.dismiss();
        a.dialogGuard = false;
    }

    /** The server's question (@ask) id answered 答应: yes <id>. */
    public static void confirmChoice(GameActivity a, long id, String title, String message) {
        a.appendLog("> yes " + id);
        a.sendCommand("yes " + id);
    }

    /** The server's question (@ask) id answered 拒绝: no <id>. */
    public void alternateChoice(long id, String title, String message) {
        appendLog("> no " + id);
        sendCommand("no " + id);
    }

    /** A settings list, its rows handled by SettingsSelectListener of the same mode: 0 the log's ink colour. */
    public static void openPanel(GameActivity a, int which) {
        String[] inks = {"GRN", "HIG", "YEL", "HIY", "CYN", "HIC", "WHT", "HIW"};
        a.showMenu("墨色", inks, new SettingsSelectListener(a, inks, which), false);
    }

    /**
     * 快捷栏: the bottom bar's entries, those pinned to the hotbar marked; a row pins or unpins its
     * entry (DialogClickHandler 1), then the list opens again.
     */
    public static void openHotbarMenu(GameActivity a) {
        String[] rows = new String[barLabels.length];
        for (int i = 0; i < rows.length; i++) rows[i] = barLabels[i] + (a.isPinned(barLabels[i]) ? "（已钉）" : "");
        AlertDialog d = new AlertDialog.Builder(a).setTitle("快捷栏").setItems(rows, new DialogClickHandler(a, barLabels, 1))
                .setNegativeButton("关闭", null).create();
        a.trackDialog(d);
        d.show();
    }
    // ---- the status panel ----

    public LinearLayout activePanel, leftPanel, rightPanel, floatingPanel, headerBar;
    public LinearLayout entityList, itemList, chatPanel;
    public Button chatButton;
    public TextView infoLabel;
    public boolean chatVisible = true, mapVisible = true, mapPanelOpen, skillPanelOpen;
    public Bitmap firstAvatar, secondAvatar;
    public View overlay;
    public DialogStyler panel;
    public AlertDialog confirmDialog, choiceDialog;
    public boolean dialogGuard, dialogGuardHeld, pendingClose;
    public final ArrayList<View> overlays = new ArrayList<View>();

    public void addOverlay(LinearLayout view) {
        if (!overlays.contains(view)) overlays.add(view);
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
    }

    /** Closes the other floating overlays; the status panel stays, as 人物状态 toggles it. */
    public void closeOverlays() {
        for (View v : overlays) if (v != statusPanel) v.setVisibility(View.GONE);
    }

    /** The status text cut at its first blank line: the stats, then the 已备武学 block. */
    public static String[] splitSections(String text) {
        int cut = text.indexOf("\n\n");
        if (cut < 0) return new String[]{text, ""};
        return new String[]{text.substring(0, cut), text.substring(cut + 2).trim()};
    }

    /** The open status panel's texts again from the sheet: the header, the 声望 line, the stats, the 已备武学 block. */
    public void refreshStatusLayout() {
        if (detailView == null || reputationView == null || footerView == null) return;
        String text = characterSheet.describe();
        int rep = text.indexOf("声望：");
        if (rep < 0) return;
        int eol = text.indexOf('\n', rep);
        if (eol < 0) eol = text.length();
        if (headerView != null) headerView.setText(text.substring(0, rep));
        reputationView.setText(text.substring(rep, eol));
        String[] split = splitSections(eol < text.length() ? text.substring(eol + 1) : "");
        detailView.setText(split[0]);
        footerView.setText(split[1]);
        footerView.setVisibility(split[1].length() != 0 ? View.VISIBLE : View.GONE);
    }

    public android.graphics.drawable.Drawable panelBackground() {
        return new android.graphics.drawable.ColorDrawable(0xf2201810);
    }

    public static void makeDraggable(TextView handle, LinearLayout panel) {
        handle.setOnTouchListener(new DragTouchListener2(panel));
    }

    /** The widest line at the given text size plus padding, no wider than the screen. */
    public int measurePanelWidth(String text, float textSizePx) {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setTextSize(textSizePx);
        float widest = 0;
        for (String line : (text + "\n" + characterSheet.describe()).split("\n")) widest = Math.max(widest, paint.measureText(line));
        return Math.min(getResources().getDisplayMetrics().widthPixels - dp(16), (int) widest + dp(40));
    }

    public void closeFloatingPanel() {
        if (floatingPanel != null) {
            rootLayout.removeView(floatingPanel);
            floatingPanel = null;
        }
    }

    /**
     * Places each floating panel (its scroll view sized by LayoutTask 0), then the two side panels
     * together; the panel tabs and the hotbar go to their saved places, else along the map's foot.
     */
    public void relayoutPanels() {
        for (LinearLayout panel : new LinearLayout[]{leftPanel, rightPanel}) {
            if (panel != null) panel.post(new LayoutTask(this, panel, panel.getChildAt(1), 0));
        }
        if (leftPanel != null) leftPanel.post(new LayoutTask(this, leftPanel, new int[1], 1));
        if (floatContainer == null) return;
        int foot = floatContainer.getHeight() - dp(44);
        placeFloating(firstPanelTab, "bag", dp(4), foot);
        placeFloating(secondPanelTab, "scene", dp(60), foot);
        placeFloating(hotbar, "hotbar", dp(116), foot);
    }

    /** A floating view at the place saved under key (DragTouchListener, HotbarDragListener), else at the given one. */
    public void placeFloating(View v, String key, int left, int top) {
        if (v == null) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        boolean saved = settingsStore.getFloatX(key) >= 0;
        lp.gravity = android.view.Gravity.TOP | android.view.Gravity.LEFT;
        lp.leftMargin = saved ? (int) settingsStore.getFloatX(key) : Math.max(0, left);
        lp.topMargin = saved ? (int) settingsStore.getFloatY(key) : Math.max(0, top);
        v.setLayoutParams(lp);
    }

    /** A side panel over the map, closed until its tab opens it: a title with X (ViewHider), then the list in a scroll view. */
    private LinearLayout buildSidePanel(String title, LinearLayout list, int which) {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundDrawable(panelBackground());
        panel.setTag(Boolean.TRUE);
        panel.setElevation(22f);
        panel.setVisibility(View.GONE);
        LinearLayout header = new LinearLayout(this);
        TextView name = new TextView(this);
        name.setText(title);
        name.setTextColor(0xffe8d6a3);
        name.setPadding(dp(6), dp(4), dp(4), dp(4));
        header.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button close = new Button(this);
        close.setText("X");
        styleButton(close);
        close.setPadding(0, 0, 0, 0);
        close.setOnClickListener(new DismissClickListener(this, new ViewHider(this, panel, which), 1));
        header.addView(close, new LinearLayout.LayoutParams(dp(32), dp(32)));
        panel.addView(header);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        floatContainer.addView(panel, new FrameLayout.LayoutParams(dp(156), dp(200)));
        return panel;
    }

    /** A floating tab that opens or closes a side panel: a tap clicks, a long press or a move drags it (its place saved under key). */
    private Button buildPanelTab(String label, String key, int which) {
        Button tab = new Button(this);
        tab.setText(label);
        styleButton(tab);
        tab.setPadding(0, 0, 0, 0);
        tab.setMinHeight(0);
        tab.setMinimumHeight(0);
        tab.setElevation(28f);
        tab.setOnTouchListener(new DragTouchListener(this, key));
        tab.setOnClickListener(new ButtonClickHandler(this, tab, new PanelToggle(this, which), 0));
        setTabActive(tab, false);
        floatContainer.addView(tab, new FrameLayout.LayoutParams(dp(52), dp(36)));
        return tab;
    }

    /** A tab's click: its side panel closes (ViewHider) when open, else opens in front. */
    public void toggleSidePanel(int which) {
        LinearLayout panel = which == 0 ? leftPanel : rightPanel;
        if (which == 0 ? firstPanelOpen : secondPanelOpen) {
            new ViewHider(this, panel, which).run();
            return;
        }
        if (which == 0) firstPanelOpen = true;
        else secondPanelOpen = true;
        panel.setVisibility(View.VISIBLE);
        activePanel = panel;
        setTabActive(which == 0 ? firstPanelTab : secondPanelTab, true);
        refreshList();
        // once the panel is measured, the pair is placed side by side
        handler.postDelayed(new GameActionTask(this, 24), 100);
    }

    private static final class PanelToggle implements Runnable {
        final GameActivity activity;
        final int which;

        PanelToggle(GameActivity activity, int which) {
            this.activity = activity;
            this.which = which;
        }

        @Override
        public void run() {
            activity.toggleSidePanel(which);
        }
    }

    /** A floating panel at its saved place, or its default one. */
    public void layoutFloatingPanel(LinearLayout panel, boolean active) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) panel.getLayoutParams();
        String key = String.valueOf(panel.getContentDescription());
        if (settingsStore.hasFloatPosition(key)) {
            lp.leftMargin = (int) settingsStore.getFloatX(key);
            lp.topMargin = (int) settingsStore.getFloatY(key);
            panel.setLayoutParams(lp);
        }
        panel.setAlpha(active ? 1f : 0.85f);
    }

    // ---- menus the bottom bar opens ----

    public static final String[] barLabels = {"人物", "技能", "行囊", "聊天", "休息", "地图", "设置", "组队", "交易"};
    public static final int[] barTasks = {16, 17, 18, 19, 21, 13, 9, 20, 22};

    /** The bottom bar: 人物 技能 行囊 聊天 休息 地图 设置 组队 交易; a long press pins an entry to the hotbar. */
    public void initBottomBar() {
        bottomBar.removeAllViews();
        for (int i = 0; i < barLabels.length; i++) {
            Button b = new Button(this);
            b.setText(barLabels[i]);
            styleButton(b);
            b.setOnClickListener(new ButtonClickHandler(this, b, new GameActionTask(this, barTasks[i]), 0));
            b.setOnLongClickListener(new PinLongClickListener(this, barLabels[i]));
            bottomBar.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (i == 3) chatButton = b;
        }
    }

    public static void openCharacterPanel(GameActivity a) {
        a.showMenu("人物", new String[]{"人物状态", "武学", "设置", "状态", "技能"}, new GameCommandHandler(a, 5), false);
    }

    public static void showOptions(GameActivity a) {
        a.showMenu("设置", new String[]{"逃跑系数", "打坐参数", "加力参数", "修改绰号"}, new GameCommandHandler(a, 0), false);
    }

    public void showStatus() {
        showAbout("状态", characterSheet.describe());
        infoDialog = dialog;
    }

    /**
     * 技能: its six entries (PreviewClickListener), then a button for each special move at hand,
     * cast on the target (GameClickListener).
     */
    public void openSkillPanel() {
        closeMenu();
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        String[] entries = {"武学", "技能一览", "法术一览", "放弃武功", "练功", "拜师学艺"};
        for (int i = 0; i < entries.length; i++) {
            Button b = new Button(this);
            b.setText(entries[i]);
            styleButton(b);
            b.setOnClickListener(new PreviewClickListener(this, i, 1));
            list.addView(b);
        }
        for (ItemRecord move : characterSheet.getUnlockedItems()) {
            Button b = new Button(this);
            b.setText(move.description);
            styleButton(b);
            b.setOnClickListener(new GameClickListener(this, move, 3));
            list.addView(b);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        menuDialog = new AlertDialog.Builder(this).setTitle("技能").setView(scroll).create();
        menuDialog.setOnDismissListener(new DismissHandler(this, 2));
        menuDialog.show();
    }

    /** The settings menu, each switch showing its state. */
    public void openQuickMenu() {
        SharedPreferences prefs = (SharedPreferences) settingsStore.prefs;
        boolean[] music = {prefs.getBoolean("music_on", true)}, sfx = {prefs.getBoolean("sfx_on", true)};
        boolean[] ignore = {prefs.getBoolean("ignore_map_block", true)}, damage = {prefs.getBoolean("damage_float", true)};
        boolean[] auto = {prefs.getBoolean("auto_reconnect", true)}, keep = {prefs.getBoolean("keep_online", true)};
        String[] items = {"重新连接", "清除文字", "新手指南", "界面字号", "恢复默认", "墨色", "音乐", "音效", "播放音乐", "快捷栏",
                "忽略阻挡", "伤害飘字", "战斗信息", "自动重连", "保持在线", "关于"};
        showMenu("设置", items, new MenuActionHandler(this, music, sfx, ignore, damage, auto, keep), false);
    }

    public void openMapView() {
        mapView.showFullScreen();
    }

    /** 队伍: its members listed in the log, the target invited to the team, or the team left. */
    public static void openTeamPanel(GameActivity a) {
        ArrayList<String> labels = new ArrayList<String>();
        ArrayList<String> commands = new ArrayList<String>();
        labels.add("队伍成员");
        commands.add("team");
        if (a.targetId > 0 && a.targetId != a.selfId) {
            labels.add("邀请" + a.entityDisplayName(a.battle.getEntity(a.targetId), a.targetId));
            commands.add("team invite " + a.targetId);
        }
        labels.add("离开队伍");
        commands.add("team leave");
        a.showMenu("队伍", labels.toArray(new String[0]), new MenuChoiceListener(a, commands, null, 0), false);
    }

    /** 交易 with the target: a bag item picked is offered to it (trade <target> <item>), which takes it or not. */
    public static void openTradePanel(GameActivity a) {
        if (a.targetId <= 0 || a.targetId == a.selfId) {
            android.widget.Toast.makeText(a, "先点选交易对象", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<ActorState> items = a.bagItems();
        ArrayList<String> commands = new ArrayList<String>();
        for (ActorState item : items) commands.add("trade " + a.targetId + " " + item.id);
        a.showItemMenu("交易：" + a.entityDisplayName(a.battle.getEntity(a.targetId), a.targetId), items, new MenuChoiceListener(a, commands, null, 0));
    }

    /** 写信: a name and a message, sent as a tell (the name is looked up first when unknown). */
    public void composeMail(long id, String name, String altName) {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText nameIn = new EditText(this);
        nameIn.setHint("收件人");
        Entity e = battle.getEntity(id);
        if (e != null) nameIn.setText(e.name);
        EditText msgIn = new EditText(this);
        msgIn.setHint("内容");
        form.addView(nameIn);
        form.addView(msgIn);
        mailSender = new TellDialogClickListener(this, nameIn, msgIn, id, name == null ? "" : name, altName == null ? "" : altName);
        new AlertDialog.Builder(this).setTitle("写信").setView(form).setPositiveButton("寄出", mailSender)
                .setNegativeButton("取消", null).show();
    }

    public void setButtonActive(View button, boolean active) {
        if (button != null) button.setAlpha(active ? 1f : 0.6f);
    }

    public void setInputFocus(boolean focus) {
        if (focus) chatInput.requestFocus();
        else chatInput.clearFocus();
    }

    public void updateToolbarButtons() {
        setButtonActive(chatButton, chatVisible);
    }

    /** The side panels' lists again, each scrolled back to where it was (ScrollRestoreTask). */
    public void refreshSidePanel() {
        ScrollView left = (ScrollView) leftPanel.getChildAt(1), right = (ScrollView) rightPanel.getChildAt(1);
        refreshEntityList();
        handler.post(new ScrollRestoreTask(left, left.getScrollY(), right, right.getScrollY(), leftPanel));
    }

    /** The hotbar: a button for each pinned entry; a tap runs it, a long press unpins it, a move drags the bar (HotbarDragListener). */
    public void refreshQuickBar() {
        LinearLayout row = (LinearLayout) hotbar.getChildAt(0);
        row.removeAllViews();
        for (String label : pinned) {
            int i = java.util.Arrays.asList(barLabels).indexOf(label);
            if (i < 0) continue;
            Button b = new Button(this);
            b.setText(label);
            styleButton(b);
            b.setOnClickListener(new ButtonClickHandler(this, b, new GameActionTask(this, barTasks[i]), 0));
            b.setOnLongClickListener(new PinLongClickListener(this, label));
            b.setOnTouchListener(new HotbarDragListener(this));
            row.addView(b);
        }
        hotbar.setVisibility(row.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    public void refreshLayout() {
        applyLogRatio();
        relayoutPanels();
    }

    public void applyWindowInsets() {
        rootLayout.requestApplyInsets();
    }

    public void onLayoutChanged() {
        handler.post(new GameActionTask(this, 15));
    }

    public void onLayoutSettled() {
        handler.post(new GameActionTask(this, 14));
    }

    public void updateListRow(View row, int index) {
        if (row == null) return;
        row.setSelected(index == selectedSkillIndex);
        row.setBackgroundColor(index == selectedSkillIndex ? 0xff3a2a1a : 0);
    }

    public Bitmap loadAvatar(int index) {
        Entity e = index == 0 ? battle.getFocusEntity() : battle.getEntity(targetId);
        return e == null ? null : e.portrait;
    }

    // ---- the HUD and the room ----

    public String currentAction;

    public void refreshHud() {
        CharacterSheet s = characterSheet;
        serverLabel.setText(s.name + "  气血 " + s.hp + "/" + s.hpMax + "  内力 " + s.mp + "/" + s.mpMax);
        refreshStatusLayout();
    }

    /** In a fight the room's list holds a target button for each one there (ButtonClickHandler). */
    public void refreshCombat() {
        updateTargetUi();
        entityList.removeAllViews();
        for (Entity e : battle.getEntities()) {
            if (e.own) continue;
            Button b = new Button(this);
            b.setText((e.name + " " + e.getStatusLabel()).trim());
            styleButton(b);
            b.setOnClickListener(new ButtonClickHandler(this, e.name, e, 1));
            entityList.addView(b);
        }
    }

    public void refreshEntityList() {
        handler.post(new GameTickTask(this, 3));
    }

    public void refreshActionButtons() {
    }

    public void refreshMapInfo() {
        statusView.setText(currentMapName + " " + roomName);
    }

    /** showRoom hides the minimap while the room changes; GameActionTask 27 shows it again as mapVisible says. */
    public void refreshMiniMap() {
        mapView.showRoom(roomName);
        new GameActionTask(this, 27).run();
    }

    public void refreshMapPanel(boolean redraw) {
        mapView.invalidate();
    }

    public void setMapMode(int mode) {
        surfaceView.invalidate();
    }

    /** The player stands at (x, y) on a new map: the camera follows from there. */
    public void onPlayerPlaced(int x, int y) {
        battle.updatePlayer(x, y, false);
    }

    public TextView sceneLog;

    /** A second log, its tab above the main one. */
    public void addLogTab(TextView log, String title) {
        if (log == null) return;
        TextView tab = new TextView(this);
        tab.setText(title);
        logPanel.addView(tab, 0);
    }

    public void clearPage() {
        pageIndex = 0;
        dialogPages.clear();
    }

    public void clearRoute() {
        autoRouting = false;
        routeSteps = null;
        routeStepIndex = 0;
    }

    // ---- walking and routes ----

    public boolean moveBlocked, entryWalkPaused, autoRouting, autoMoving, pagingLocked;
    public long moveBlockedAt, lastTapTime, followTargetId, expectedTargetId;
    public int lastTapX, lastTapY, entryRetryCount, routeStepIndex, pageToken, waitToken;
    public Runnable pageTimeout, pageAction;
    public List<RoomStep> routeSteps;
    public boolean watchdogEnabled, watchdogStrict, waitingForArrival;
    public long watchdogLastCheck;
    public int watchdogRetries;
    public String startRoom, targetRoom;

    public void setEntryWalkPaused(boolean paused) {
        entryWalkPaused = paused;
    }

    /** The command that takes the exit bound to an entry: "go" and its direction, or "" when none. */
    public String entryCommand(String entryName) {
        for (ItemLabels exit : exitState) {
            if (PcMapEngine.namesMatch(entryName, exit.name, exit.comment)) {
                return "go " + (exit.direction != null && exit.direction.length() > 0 ? exit.direction : exit.name);
            }
        }
        return "";
    }

    /** Runs an entry's command once the player stands at it. */
    public void runEntryCommand(String command) {
        pendingEntry = "";
        entryRetryCount = 0;
        appendLog("> " + command);
        sendCommand(command);
    }

    public String currentRoomName() {
        return roomName;
    }

    public boolean sameRoom(String a, String b) {
        return a != null && pathFinder.isSameRoom(a, b);
    }

    /**
     * Goes to a room or in a direction: by the room's own exit when one fits, else along the route
     * the room graph finds, a step each time a room is entered. False when there is no way.
     */
    public static boolean navigateTo(GameActivity a, String dest) {
        if (dest == null || dest.trim().length() == 0) return false;
        dest = dest.trim();
        for (ItemLabels exit : a.exitState) {
            if (dest.equals(exit.name) || dest.equals(exit.direction) || dest.equals(stripMarkup(exit.comment))) {
                a.runEntryCommand("go " + (exit.direction != null && exit.direction.length() > 0 ? exit.direction : exit.name));
                return true;
            }
        }
        List<RoomStep> steps = a.pathFinder.findPath(a.roomName, dest, null);
        if (steps.isEmpty()) return false;
        a.routeSteps = steps;
        a.routeStepIndex = 0;
        a.autoRouting = true;
        a.startRoom = a.roomName;
        a.targetRoom = steps.get(steps.size() - 1).toRoom;
        a.retryAutoMove();
        return true;
    }

    /** Sends the route's current step again. */
    public void retryAutoMove() {
        if (!autoRouting || routeSteps == null || routeStepIndex >= routeSteps.size()) return;
        autoMoving = true;
        watchdogEnabled = true;
        watchdogLastCheck = System.currentTimeMillis();
        runEntryCommand("go " + routeSteps.get(routeStepIndex).toRoom);
        mapView.scheduleRefresh();
        handler.removeCallbacks(watchdogTask);
        handler.postDelayed(watchdogTask, 3000);
    }

    /** A room was entered on a route: the next step, or the end of the route. */
    private void advanceRoute() {
        if (!autoRouting || routeSteps == null) return;
        if (routeStepIndex < routeSteps.size() && sameRoom(roomName, routeSteps.get(routeStepIndex).toRoom)) {
            routeStepIndex++;
            watchdogRetries = 0;
        }
        if (routeStepIndex >= routeSteps.size()) finishAutoMove(roomName, false);
        else retryAutoMove();
    }

    public void finishAutoMove(String room, boolean stopped) {
        autoRouting = false;
        autoMoving = false;
        watchdogEnabled = false;
        routeSteps = null;
        routeStepIndex = 0;
        handler.removeCallbacks(watchdogTask);
        showNotice(stopped ? "已停止" : "已到达 " + room);
        mapView.scheduleRefresh();
    }

    public static void restoreState(GameActivity a) {
        a.dialogOpen = false;
        a.pendingClose = false;
    }

    public void finishWaiting() {
        waitingForArrival = false;
    }

    public void requestMoveTo(int x, int y) {
        surfaceView.setTarget(x, y);
    }

    // ---- the message queue and batch lookups ----

    public final ArrayList<String> queuedMessages = new ArrayList<String>(), queuedSenders = new ArrayList<String>();
    public final ArrayList<String> pendingPrompts = new ArrayList<String>();
    public int queuedMessageIndex;
    public boolean messageQueueActive, messagesPaused, promptOpening, messageFlushPending;
    public Runnable messageFlushTask, messageResumeTask;
    public long uiBlockedUntil;
    public final java.util.HashSet<Long> batchPending = new java.util.HashSet<Long>();
    public boolean batchQueryActive;
    public long batchTargetId;
    public int batchRetries;

    /** The next queued message in a box; closing it shows the one after. */
    public void showNextQueuedMessage() {
        if (messagesPaused || isMenuOpen() || queuedMessageIndex >= queuedMessages.size()) {
            if (queuedMessageIndex >= queuedMessages.size()) {
                queuedMessages.clear();
                queuedSenders.clear();
                queuedMessageIndex = 0;
                messageQueueActive = false;
            }
            return;
        }
        messageQueueActive = true;
        String from = queuedMessageIndex < queuedSenders.size() ? queuedSenders.get(queuedMessageIndex) : "";
        String text = stripMarkup(queuedMessages.get(queuedMessageIndex));
        // a long message shows 160 chars a page, 下一页 cycling through them (PageTextUpdater)
        int pages = (text.length() + 159) / 160;
        AlertDialog d = new AlertDialog.Builder(this).setTitle(from).setMessage(text)
                .setPositiveButton("确定", null).setNeutralButton(pages > 1 ? "下一页" : null, null).create();
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                handler.post(new GameActionTask(GameActivity.this, 10));
            }
        });
        trackDialog(d);
        d.show();
        if (pages > 1) {
            int[] page = new int[1];
            PageTextUpdater updater = new PageTextUpdater(page, text, (TextView) d.findViewById(android.R.id.message));
            updater.run();
            d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new CycleClickListener2(page, pages, updater, 0));
        }
    }

    public void sendBatchQuery() {
        for (Long id : batchPending) sendCommand("downloadobject " + id);
    }

    public void finishBatchQuery(long id) {
        batchPending.clear();
        batchTargetId = 0;
    }
}
