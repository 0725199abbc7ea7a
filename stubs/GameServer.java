// A stand-in for the game's server, not the real server: a plain program that lets the client run.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in for the game's server, not the real one. The game's server is not rebuilt here: this
 * is a small plain server that lets the client's code run against something. It speaks the wire
 * protocol of the README ("Game protocol"): GBK text in segments that end in TAB, {@code @kind
 * key=value} messages (values escaped as {@code \s}, {@code \n}, {@code \\}) and log text with
 * {@code $CODE} colour marks. Its answers come from a small world of its own: four rooms (广场,
 * 客栈 and 小路 on the map 无人岛, 山洞 on the map 华山山洞, as in www/scene/rooms.dat), a bank,
 * a shopkeeper who talks, sells and hires, a hermit who teaches, a foe to fight on a one-second
 * round timer, a box, items, chat, tells and mail. The command {@code quit} closes the connection
 * from the server side.
 *
 * <p>Alone: {@code java stubs/GameServer.java <port>}. In-process: {@link #start(int)}, then
 * {@link #getPort()} and {@link #close()}.
 */
public final class GameServer implements Closeable {
    static final Charset GBK = Charset.forName("GBK");
    static final String MAP = "无人岛";
    static final long ROUND_MS = 1000, RESPAWN_MS = 10000;

    /** Something for sale: what it costs, its icon, how much it heals when used, where it is worn. */
    record Good(String name, int price, int icon, int heal, int slot) {}

    /** A skill; a special art names the basic skill it can be enabled as. */
    record Art(String id, String name, String base) {}

    /**
     * A special move for cast: the skill it belongs to, what it needs enabled (the skill @pf names), its mp cost,
     * and whom it is cast on (self: the player only; foe: an enemy).
     */
    record Move(String art, String move, String name, int cost, int icon, int flags, String needs, String target) {}

    /** Someone the shopkeeper can hire out. */
    record Hire(long id, String name, int level, int price) {}

    /** A question put to a player, answered by yes or no with its id: a team invite, or a trade offer of the item. */
    record Ask(Player from, Player to, Thing item) {}

    static final Good[] GOODS = {
        new Good("金创药", 30, 11, 60, 0), new Good("干粮", 10, 12, 20, 0), new Good("酒袋", 15, 13, 10, 0),
        new Good("钢刀", 80, 21, 0, 1), new Good("布衣", 40, 31, 0, 2), new Good("火折", 5, 14, 0, 0),
        new Good("石子", 1, 15, 0, 0), new Good("山贼刀", 60, 22, 0, 1)};
    static final int SHOP_GOODS = 6, PAGE = 5, SHOP_ID = 501;
    static final Art[] ARTS = {
        new Art("force", "基本内功", null), new Art("blade", "基本刀法", null),
        new Art("dodge", "基本轻功", null), new Art("unarmed", "基本拳脚", null),
        new Art("qingsong-force", "青松内功", "force"), new Art("liefeng-blade", "烈风刀法", "blade"),
        new Art("liuyun-dodge", "流云身法", "dodge")};
    static final String[] TEACHES = {"dodge", "unarmed", "liuyun-dodge", "liefeng-blade"};
    static final Move[] MOVES = {
        new Move("blade", "liefeng", "烈风斩", 20, 1, 0, "liefeng-blade", "foe"),
        new Move("force", "powerup", "加力", 30, 2, 0, "qingsong-force", "self")};
    static final Hire[] HIRES = {new Hire(601, "护院", 5, 200), new Hire(602, "挑夫", 2, 50)};

    /** A room: the map it lies on, its exits (direction to room name) and the people and things in it. */
    static final class Room {
        final String name, desc;
        String map = MAP;
        final Map<String, String> exits = new LinkedHashMap<>();
        final List<Thing> things = new ArrayList<>();
        Room(String name, String desc) { this.name = name; this.desc = desc; }
    }

    /** A person or thing in a room, or an item in a bag or a box. */
    static final class Thing {
        final long id;
        String name, title = "", role;
        int level, hp, maxHp, count = 1, kind, x, y, slot;
        final List<Thing> contents = new ArrayList<>();
        Player owner;
        Thing(long id, String name, String role) { this.id = id; this.name = name; this.role = role; }
    }

    static final class Skill {
        final String id;
        int level, exp;
        String enabled = "";
        Skill(String id, int level) { this.id = id; this.level = level; }
    }

    static final class Player {
        final long id;
        final String account, password;
        String nickname = "", prepared = "";
        Session session;
        Room room;
        int level = 1, hp = 120, maxHp = 120, mp = 60, maxMp = 60, exp = 0, expNext = 100, gold = 100;
        int bank = 0, loan = 0, points = 10, kills = 0, wimpy = 0, exercise = 20, enforce = 0, round;
        /** hiring: the last list asked for was the hire list, whose later pages "list" turns as well. */
        boolean powered, hiring;
        final int x = 192, y = 128;
        final List<Thing> bag = new ArrayList<>();
        final Map<String, Skill> skills = new LinkedHashMap<>();
        final Set<String> muted = new HashSet<>();
        /** The ids whose tells and chat this player refuses; 0 is everyone. */
        final Set<Long> refused = new HashSet<>();
        final List<String[]> mail = new ArrayList<>();
        Thing foe;
        ScheduledFuture<?> fight;
        /** The members of the player's team, the same list for each of them; null when alone. */
        List<Player> team;
        Player(long id, String account, String password) { this.id = id; this.account = account; this.password = password; }
    }

    /** Builds one {@code @kind key=value ...} message, escaping the values. */
    static final class Msg {
        final StringBuilder sb;
        Msg(String kind) { sb = new StringBuilder("@").append(kind); }
        Msg put(String key, Object value) {
            String v = String.valueOf(value).replace("\\", "\\\\").replace(" ", "\\s").replace("\t", "\\s")
                    .replace("\r", "").replace("\n", "\\n").replace("\0", "");
            sb.append(' ').append(key).append('=').append(v);
            return this;
        }
        @Override public String toString() { return sb.toString(); }
    }

    final ServerSocket server;
    final Thread acceptThread;
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-game-timer");
        t.setDaemon(true);
        return t;
    });
    final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    /** Every command received, in order, for the tests to read. */
    public final List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();
    final Map<String, Player> players = new LinkedHashMap<>();
    final Map<String, Integer> stock = new LinkedHashMap<>();
    final Set<Long> hired = new HashSet<>();
    final Map<Long, Ask> asks = new LinkedHashMap<>();
    long nextItemId = 100001, nextPlayerId = 1001, nextAsk = 1;

    /** Starts the server on 127.0.0.1 at the port (0 = any free port) and returns it running. */
    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    GameServer(int port) throws IOException {
        Room square = room("广场", "这里是岛上的中央广场，地上铺着青石板，东边是一家客栈，北边一条小路通向山里。");
        Room inn = room("客栈", "一间小小的客栈，店堂里摆着几张桌子，角落里有张木床，可以睡上一觉。");
        Room path = room("小路", "一条弯弯曲曲的山间小路，两边是密密的树林，常有强人出没。");
        Room cave = room("山洞", "一个干燥的山洞，洞里住着一位隐士，墙边放着一只旧木箱。");
        cave.map = "华山山洞";
        link(square, "east", inn, "west");
        link(square, "north", path, "south");
        link(path, "north", cave, "south");
        npc(square, 2, "钱庄掌柜", "钱庄", "bank", 20, 300, 256, 128);
        npc(inn, 3, "店小二", "客栈伙计", "shop", 5, 100, 256, 160);
        npc(path, 4, "山贼", "拦路抢劫", "foe", 3, 60, 224, 96);
        npc(cave, 5, "隐士", "世外高人", "teacher", 40, 800, 160, 96);
        Thing box = npc(cave, 6, "木箱", "", "box", 0, 0, 288, 128);
        box.contents.add(item("干粮", 2));
        box.contents.add(item("火折", 1));
        Thing stones = item("石子", 3);
        stones.x = 208; stones.y = 160;
        square.things.add(stones);
        for (int i = 0; i < SHOP_GOODS; i++) stock.put(GOODS[i].name(), 10);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(this::acceptLoop, "stub-game-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() { return server.getLocalPort(); }

    @Override public void close() {
        try { server.close(); } catch (IOException ignored) { }
        for (Session s : sessions) s.close();
        timer.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        GameServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 7001);
        System.out.println("stand-in game server on 127.0.0.1:" + s.getPort());
        s.acceptThread.join();
    }

    void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Session s = new Session(server.accept());
                sessions.add(s);
                Thread t = new Thread(s, "stub-game-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One connection: reads TAB-ended GBK segments and hands each command to the world. */
    final class Session implements Runnable {
        final Socket socket;
        final OutputStream out;
        Player player;

        Session(Socket socket) throws IOException { this.socket = socket; this.out = socket.getOutputStream(); }

        @Override public void run() {
            try (InputStream in = socket.getInputStream()) {
                ByteArrayOutputStream segment = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    for (int i = 0; i < n; i++) {
                        if (buf[i] != '\t') { segment.write(buf[i]); continue; }
                        String command = new String(segment.toByteArray(), GBK).trim();
                        segment.reset();
                        if (command.isEmpty()) continue;
                        received.add(command);
                        synchronized (GameServer.this) { handle(this, command); }
                    }
                }
            } catch (IOException ignored) {
            } finally {
                synchronized (GameServer.this) { logout(this); }
                close();
            }
        }

        /** Writes the segments, each ended by a TAB, in one write. */
        synchronized void send(Object... segments) {
            StringBuilder sb = new StringBuilder();
            for (Object o : segments) {
                if (o == null) continue;
                String s = o.toString().replace('\t', ' ').replace("\0", "");
                if (!s.isEmpty()) sb.append(s).append('\t');
            }
            if (sb.length() == 0 || socket.isClosed()) return;
            try {
                out.write(sb.toString().getBytes(GBK));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            sessions.remove(this);
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    // ---- world building ----

    Room room(String name, String desc) {
        Room r = new Room(name, desc);
        rooms.put(name, r);
        return r;
    }

    static void link(Room a, String dir, Room b, String back) {
        a.exits.put(dir, b.name);
        b.exits.put(back, a.name);
    }

    static Thing npc(Room r, long id, String name, String title, String role, int level, int hp, int x, int y) {
        Thing t = new Thing(id, name, role);
        t.title = title; t.level = level; t.hp = hp; t.maxHp = hp; t.x = x; t.y = y;
        t.kind = "foe".equals(role) ? 3 : "box".equals(role) ? 0 : 2;
        r.things.add(t);
        return t;
    }

    Thing item(String name, int count) {
        Thing t = new Thing(nextItemId++, name, "item");
        t.count = count;
        return t;
    }

    static Good good(String name) {
        for (Good g : GOODS) if (g.name().equals(name)) return g;
        return new Good(name, 2, 0, 0, 0);
    }

    static Art art(String id) {
        for (Art a : ARTS) if (a.id().equals(id)) return a;
        return null;
    }

    Player newPlayer(String account, String password) {
        Player p = new Player(nextPlayerId++, account, password);
        p.room = rooms.get("广场");
        p.bag.add(item("金创药", 3));
        p.bag.add(item("干粮", 2));
        Thing blade = item("钢刀", 1), cloth = item("布衣", 1);
        blade.slot = 1; cloth.slot = 2;
        p.bag.add(blade);
        p.bag.add(cloth);
        p.skills.put("force", new Skill("force", 10));
        p.skills.put("blade", new Skill("blade", 10));
        p.skills.put("unarmed", new Skill("unarmed", 5));
        p.skills.put("qingsong-force", new Skill("qingsong-force", 5));
        p.skills.put("liefeng-blade", new Skill("liefeng-blade", 3));
        p.skills.get("force").enabled = "qingsong-force";
        players.put(account, p);
        return p;
    }

    // ---- messages ----

    static Msg profile(Player p) {
        return new Msg("p").put("p", p.account).put("n", p.kills).put("o", p.nickname).put("q", "男性")
                .put("t", p.level >= 5 ? "江湖好手" : "普通百姓").put("r", "fighter").put("master", "")
                .put("sp", 1).put("P", 20).put("v", 100).put("a", 14 + p.level).put("b", p.level).put("c", p.kills * 10)
                .put("d", p.gold).put("e", p.hp).put("f", p.mp).put("g", 5).put("h", p.maxMp).put("i", p.maxHp)
                .put("m", 0).put("E", 20).put("F", 20).put("G", 20).put("H", 20).put("I", 10 + 2 * p.level)
                .put("J", p.powered ? 10 : 0).put("K", 8 + 2 * p.level).put("L", 0).put("exp", p.exp).put("nex", p.expNext)
                .put("sk", p.points).put("u", p.bag.size());
    }

    static Msg stats(Player p) {
        return new Msg("hp").put("e", p.hp).put("g", 5).put("f", p.mp).put("i", p.maxHp).put("h", p.maxMp)
                .put("j", 100).put("k", 100);
    }

    static Msg status(boolean meditating, String text) {
        return new Msg("st").put("m", meditating ? 1 : 0).put("p", 0).put("o", 0).put("d", 0).put("w", 0)
                .put("f", 0).put("t", text);
    }

    static Msg bagItem(Thing t) {
        return new Msg("it").put("id", t.id).put("n", t.name).put("c", t.count).put("x", good(t.name).icon())
                .put("w", 0).put("h", 0);
    }

    static Msg equipment(Player p) {
        Msg m = new Msg("eq").put("B", 0);
        int n = 0;
        for (Thing t : p.bag) if (t.slot > 0) { m.put("I" + n, t.id).put("E" + n, t.slot); n++; }
        return m;
    }

    static Msg skill(Skill s) {
        return new Msg("sk").put("k", s.id).put("l", s.level).put("x", s.exp).put("e", s.enabled)
                .put("q", s.level > 0 ? 1 : 0);
    }

    static Msg skillName(Art a) {
        return new Msg("skn").put("k", a.id()).put("n", a.name()).put("lk", 0).put("kw", a.base() == null ? "" : a.base());
    }

    static Msg entity(Thing t) {
        boolean item = "item".equals(t.role);
        return new Msg("e").put("id", t.id).put("n", t.name).put("t", item && t.count > 1 ? t.count + "个" : t.title)
                .put("lv", t.level).put("hp", t.hp).put("mhp", t.maxHp).put("k", t.kind).put("x", t.x).put("y", t.y)
                .put("npc", item || "box".equals(t.role) ? 0 : 1).put("item", item || "box".equals(t.role) ? 1 : 0);
    }

    static Msg entity(Player p) {
        return new Msg("e").put("id", p.id).put("n", p.account).put("t", p.nickname).put("lv", p.level)
                .put("hp", p.hp).put("mhp", p.maxHp).put("k", 1).put("x", p.x).put("y", p.y).put("npc", 0).put("item", 0)
                .put("en", p.fight == null ? 0 : Math.min(500, 100 * p.round));
    }

    static Msg gone(long id) { return new Msg("ed").put("id", id); }

    static void send(Player p, Object... segments) {
        if (p != null && p.session != null) p.session.send(segments);
    }

    List<Player> online() {
        List<Player> list = new ArrayList<>();
        for (Player p : players.values()) if (p.session != null) list.add(p);
        return list;
    }

    /** Sends to everyone online in the room except {@code but}. */
    void toRoom(Room r, Player but, Object... segments) {
        for (Player p : online()) if (p.room == r && p != but) send(p, segments);
    }

    /** The room as the player sees it on arrival or look: @room, an @e for each one there, the text. */
    Object[] roomView(Player p) {
        Room r = p.room;
        List<Object> out = new ArrayList<>();
        Msg m = new Msg("room").put("n", r.name).put("m", r.map).put("e", "标准点");
        StringBuilder exits = new StringBuilder();
        int i = 0;
        for (Map.Entry<String, String> e : r.exits.entrySet()) {
            m.put("x" + i, e.getKey()).put("c" + i, e.getValue()).put("d" + i, e.getKey());
            exits.append(i++ == 0 ? "" : " 和 ").append("$YEL").append(e.getKey()).append("$NOR(").append(e.getValue()).append(')');
        }
        out.add(m);
        out.add(entity(p));
        StringBuilder here = new StringBuilder();
        for (Thing t : r.things) { out.add(entity(t)); here.append("\n  ").append(label(t)); }
        for (Player o : online()) if (o.room == r && o != p) { out.add(entity(o)); here.append("\n  ").append(o.account).append('(').append(o.id).append(')'); }
        out.add("$HIC" + r.name + "$NOR - " + r.desc + "\n    这里明显的出口是 " + exits + "。" + here);
        return out.toArray();
    }

    static String label(Thing t) {
        String title = t.title.isEmpty() ? "" : t.title + " ";
        return "item".equals(t.role) ? (t.count > 1 ? t.count + "个" : "") + t.name + "(" + t.id + ")"
                : title + t.name + "(" + t.id + ")";
    }

    // ---- session ----

    void handle(Session s, String line) {
        String[] words = line.split("\\s+");
        String verb = words[0].toLowerCase();
        Player p = s.player;
        if (p == null) {
            if (verb.equals("login")) login(s, words);
            else s.send("$YEL请先登录：login <ip> WG3.0 <密码> <帐号>$NOR");
            return;
        }
        command(p, verb, words, line);
    }

    void login(Session s, String[] words) {
        if (words.length < 5 || !words[2].equals("WG3.0")) {
            s.send(new Msg("login").put("ok", 0).put("msg", "登录格式：login <ip> WG3.0 <密码> <帐号>"));
            return;
        }
        Player p = players.get(words[4]);
        if (p == null) p = newPlayer(words[4], words[3]);
        else if (!p.password.equals(words[3])) {
            s.send(new Msg("login").put("ok", 0).put("msg", "密码错误。"));
            return;
        }
        if (p.session != null) {
            Session old = p.session;
            old.send("$RED你的帐号在别处登录了。$NOR");
            logout(old);
            old.close();
        }
        s.player = p;
        p.session = s;
        List<Object> out = new ArrayList<>();
        out.add(new Msg("login").put("ok", 1).put("id", p.id).put("name", p.account));
        out.add(profile(p));
        out.add(stats(p));
        out.add(status(false, ""));
        for (Thing t : p.bag) out.add(bagItem(t));
        out.add(equipment(p));
        for (Skill k : p.skills.values()) { out.add(skill(k)); out.add(skillName(art(k.id))); }
        for (Move mv : MOVES) out.add(new Msg("pf").put("a", mv.needs()).put("t", mv.target()).put("n", mv.name())
                .put("c", mv.cost()).put("i", mv.icon()).put("f", mv.flags()));
        out.add("$HIY欢迎来到" + MAP + "，" + p.account + "！$NOR");
        for (String[] m : p.mail) out.add(new Msg("msg").put("from", m[0]).put("text", m[1]));
        p.mail.clear();
        for (Object o : roomView(p)) out.add(o);
        s.send(out.toArray());
        toRoom(p.room, p, entity(p), p.account + " 连线进入这个世界。");
    }

    void logout(Session s) {
        Player p = s.player;
        s.player = null;
        if (p == null || p.session != s) return;
        endFight(p, null);
        p.session = null;
        toRoom(p.room, p, gone(p.id), p.account + " 离开了这个世界。");
    }

    // ---- commands ----

    void command(Player p, String verb, String[] words, String line) {
        switch (verb) {
            case "look", "l" -> look(p, arg(words, 1));
            case "go" -> go(p, arg(words, 1));
            case "east", "west", "north", "south", "e", "w", "n", "s", "东", "西", "南", "北" -> go(p, verb);
            case "kill", "fight", "hit" -> attack(p, arg(words, 1));
            case "join" -> attack(p, arg(words, 1));
            case "cast" -> cast(p, arg(words, 1), words);
            case "exercise" -> exercise(p);
            case "sleep" -> sleep(p);
            case "upgrade" -> upgrade(p);
            case "set" -> set(p, arg(words, 2), num(arg(words, 3)));
            case "enforce" -> enforce(p, num(arg(words, 2)));
            case "nickname" -> { p.nickname = rest(line, 2); send(p, profile(p), "你的绰号改为「" + p.nickname + "」。"); }
            case "tell" -> tell(p, arg(words, 1), rest(line, 2));
            case "addfriend" -> addFriend(p, arg(words, 2));
            case "tune" -> tune(p, arg(words, 2));
            case "refuse", "accept" -> refuse(p, arg(words, 1), verb.equals("refuse"));
            case "chat", "say", "rumor" -> chat(p, verb, rest(line, 1));
            case "who" -> who(p);
            case "team" -> team(p, arg(words, 1), arg(words, 2));
            case "trade" -> trade(p, arg(words, 1), arg(words, 2));
            case "yes", "no" -> answer(p, num(arg(words, 1)), verb.equals("yes"));
            case "list" -> shopList(p, arg(words, 1), num(arg(words, 2)), p.hiring && num(arg(words, 2)) > 0);
            case "hire" -> shopList(p, arg(words, 1), num(arg(words, 2)), true);
            case "buy" -> buy(p, arg(words, 1), arg(words, 2), num(arg(words, 3)));
            case "sell" -> sell(p, arg(words, 1), arg(words, 2), num(arg(words, 3)));
            case "balance", "deposit", "withdraw", "loan" -> bank(p, verb, arg(words, 1), num(arg(words, 2)));
            case "ask", "talk" -> talk(p, arg(words, 1), rest(line, 2).replaceFirst("^about\\s*", ""));
            case "give" -> give(p, words);
            case "use" -> use(p, arg(words, 1), arg(words, 3));
            case "get" -> get(p, words);
            case "drop" -> drop(p, words);
            case "enable" -> enable(p, arg(words, 2), arg(words, 3));
            case "prepare" -> prepare(p, rest(line, 2));
            case "abandon" -> abandon(p, arg(words, 2));
            case "practice" -> practice(p, arg(words, 2));
            case "learn" -> learn(p, arg(words, 1), arg(words, 2));
            case "downloadobject" -> downloadObject(p, arg(words, 1));
            case "downloadskill" -> downloadSkill(p, arg(words, 2));
            case "login" -> send(p, "你已经登录了。");
            case "keepalive", "keep-alive" -> { }
            case "quit" -> { Session s = p.session; send(p, "$HIY欢迎下次再来！$NOR"); logout(s); s.close(); }
            default -> {
                if (exitTo(p.room, verb) != null) go(p, verb);
                else send(p, "$YEL什么？没有「" + verb + "」这个命令。$NOR");
            }
        }
    }

    static String arg(String[] words, int i) { return i < words.length ? words[i] : ""; }

    static int num(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }

    /** The text of the line after its first {@code words} words, spaces kept. */
    static String rest(String line, int words) {
        String[] parts = line.trim().split("\\s+", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    /** A thing in the player's room, by id or name. */
    static Thing here(Player p, String key) {
        for (Thing t : p.room.things) if (key.equals(String.valueOf(t.id)) || key.equals(t.name)) return t;
        return null;
    }

    /** A player online in the same room, by id or name; "0" is the player. */
    Player playerHere(Player p, String key) {
        if (key.equals("0") || key.equals(String.valueOf(p.id)) || key.equals(p.account)) return p;
        for (Player o : online()) if (o.room == p.room && (key.equals(String.valueOf(o.id)) || key.equals(o.account))) return o;
        return null;
    }

    static Thing inBag(Player p, String key) {
        for (Thing t : p.bag) if (key.equals(String.valueOf(t.id)) || key.equals(t.name)) return t;
        return null;
    }

    Player known(String key) {
        for (Player o : players.values()) if (key.equals(String.valueOf(o.id)) || key.equals(o.account)) return o;
        return null;
    }

    static Thing npcHere(Player p, String key, String role) {
        Thing t = here(p, key);
        if (t == null) { send(p, "这里没有这个人。"); return null; }
        if (!role.equals(t.role)) { send(p, t.name + "不做这个买卖。"); return null; }
        return t;
    }

    static String exitTo(Room r, String word) {
        String dir = switch (word) {
            case "e", "东" -> "east"; case "w", "西" -> "west"; case "n", "北" -> "north"; case "s", "南" -> "south";
            default -> word;
        };
        if (r.exits.containsKey(dir)) return dir;
        for (Map.Entry<String, String> e : r.exits.entrySet()) if (e.getValue().equals(word)) return e.getKey();
        return null;
    }

    void look(Player p, String key) {
        if (key.isEmpty()) { send(p, roomView(p)); return; }
        Thing t = here(p, key);
        Player o = t == null ? playerHere(p, key) : null;
        Thing carried = t == null && o == null ? inBag(p, key) : null;
        if (t != null && "box".equals(t.role)) {
            StringBuilder sb = new StringBuilder(t.name + "里面有：");
            for (Thing c : t.contents) sb.append("\n  ").append(label(c));
            send(p, t.contents.isEmpty() ? t.name + "里面空空的。" : sb.toString());
        } else if (t != null) {
            send(p, entity(t), label(t) + (t.maxHp > 0 ? "\n  等级 " + t.level + "，气血 " + t.hp + "/" + t.maxHp + "。" : ""));
        } else if (o != null) {
            send(p, entity(o), (o.nickname + " " + o.account).trim() + "(" + o.id + ")\n  等级 " + o.level + "，气血 " + o.hp + "/" + o.maxHp + "。");
        } else if (carried != null) {
            send(p, bagItem(carried), carried.count + "个" + carried.name + "，值 " + good(carried.name).price() + " 两银子。");
        } else {
            send(p, "你要看什么？");
        }
    }

    void go(Player p, String word) {
        String dir = exitTo(p.room, word);
        if (dir == null) { send(p, "这个方向没有出路。"); return; }
        moveTo(p, rooms.get(p.room.exits.get(dir)), dir);
    }

    void moveTo(Player p, Room to, String dir) {
        Room from = p.room;
        endFight(p, p.foe == null ? null : "你逃离了战斗。");
        List<Object> leave = new ArrayList<>();
        for (Thing t : new ArrayList<>(from.things)) {
            if (t.owner == p) {
                from.things.remove(t);
                to.things.add(t);
                toRoom(from, p, gone(t.id));
                toRoom(to, p, entity(t));
            } else {
                leave.add(gone(t.id));
            }
        }
        for (Player o : online()) if (o.room == from && o != p) leave.add(gone(o.id));
        toRoom(from, p, gone(p.id), p.account + (dir == null ? " 离开了。" : " 往" + dir + "离开了。"));
        p.room = to;
        send(p, leave.toArray());
        send(p, roomView(p));
        toRoom(to, p, entity(p), p.account + " 走了过来。");
    }

    // ---- fights ----

    void attack(Player p, String key) {
        Thing t = here(p, key);
        if (t == null) {
            send(p, playerHere(p, key) != null ? "这里不准打架。" : "这里没有这个人。");
        } else if (!"foe".equals(t.role)) {
            send(p, t.name + "不想跟你打。");
        } else if (p.foe == t) {
            send(p, "你正在和" + t.name + "战斗。");
        } else {
            startFight(p, t);
        }
    }

    void startFight(Player p, Thing foe) {
        endFight(p, null);
        p.foe = foe;
        p.round = 0;
        send(p, new Msg("fight").put("id", foe.id).put("team", 1).put("s", ROUND_MS / 1000), "$HIR你对着" + foe.name + "大喝一声：看招！$NOR");
        p.fight = timer.scheduleAtFixedRate(() -> { synchronized (this) { round(p); } }, ROUND_MS, ROUND_MS, TimeUnit.MILLISECONDS);
    }

    /** Ends the player's fight, if any, with @fight end=1 and the text, if not null. */
    void endFight(Player p, String text) {
        if (p.fight == null) return;
        p.fight.cancel(false);
        p.fight = null;
        p.foe = null;
        p.powered = false;
        send(p, new Msg("fight").put("end", 1), text);
    }

    int blow(Player p) {
        int v = 10 + 2 * p.level + p.skills.getOrDefault("blade", new Skill("", 0)).level / 2 + (p.powered ? 10 : 0);
        if (p.enforce > 0 && p.mp >= p.enforce) { p.mp -= p.enforce; v += p.enforce; }
        return v;
    }

    void round(Player p) {
        Thing foe = p.foe;
        if (foe == null) return;
        if (p.session == null || !p.room.things.contains(foe)) { endFight(p, "你的对手已经不在了。"); return; }
        p.round++;
        int dealt = p.round % 4 == 3 ? -1 : blow(p);
        hit(p, foe, dealt, 1, dealt < 0 ? foe.name + "身形一闪，躲开了你的攻击。" : "你挥刀砍向" + foe.name + "，造成 $RED" + dealt + "$NOR 点伤害。");
        if (p.foe == null) return;
        int taken = p.round % 3 == 2 ? -2 : 6 + 2 * foe.level;
        if (taken > 0) p.hp = Math.max(0, p.hp - taken);
        send(p, new Msg("dmg").put("id", p.id).put("v", taken).put("by", foe.id).put("k", 1), stats(p), entity(p),
                taken < 0 ? "你用刀架开了" + foe.name + "的攻击。" : foe.name + "一拳打在你身上，你受了 $HIR" + taken + "$NOR 点伤害。");
        if (p.hp == 0) {
            foe.hp = foe.maxHp;
            toRoom(p.room, null, entity(foe));
            endFight(p, "$RED你眼前一黑，昏了过去……$NOR");
            p.hp = p.maxHp / 2;
            moveTo(p, rooms.get("客栈"), null);
            send(p, stats(p), "你醒来时发现自己躺在客栈的床上。");
        } else if (p.wimpy > 0 && p.hp * 100 < p.wimpy * p.maxHp) {
            send(p, "$YEL你见势不妙，转身就逃！$NOR");
            go(p, p.room.exits.keySet().iterator().next());
        }
    }

    /**
     * One blow of the player at the foe (v < 0: dodged), shown to the room; kills it at 0 hp. kind
     * 1 is a plain attack, 2 a special move, drawn with the blade's effect (w 3).
     */
    void hit(Player p, Thing foe, int v, int kind, String text) {
        if (v > 0) foe.hp = Math.max(0, foe.hp - v);
        send(p, new Msg("dmg").put("id", foe.id).put("v", v).put("by", p.id).put("k", kind).put("w", kind == 2 ? 3 : 0), text);
        toRoom(p.room, null, entity(foe));
        if (foe.hp > 0) return;
        Room r = p.room;
        r.things.remove(foe);
        endFight(p, "$HIY" + foe.name + "倒在地上，挣扎了几下就不动了。$NOR");
        p.exp += 40; p.gold += 25; p.kills++;
        send(p, profile(p), stats(p), "你得到了 40 点经验和 25 两银子。");
        Thing loot = item("山贼刀", 1);
        loot.x = foe.x + 16; loot.y = foe.y;
        r.things.add(loot);
        toRoom(r, null, gone(foe.id), entity(loot));
        timer.schedule(() -> {
            synchronized (this) {
                foe.hp = foe.maxHp;
                r.things.add(foe);
                toRoom(r, null, entity(foe), foe.name + "从树林里钻了出来。");
            }
        }, RESPAWN_MS, TimeUnit.MILLISECONDS);
    }

    void cast(Player p, String target, String[] words) {
        String what = String.join(" ", java.util.Arrays.copyOfRange(words, Math.min(2, words.length), words.length));
        if (what.equals("force recover") || what.equals("force heal")) {
            boolean heal = what.endsWith("heal");
            int cost = heal ? 30 : 20;
            if (heal && p.fight != null) send(p, "战斗中不能疗伤。");
            else if (p.mp < cost) send(p, "你的内力不够。");
            else if (p.hp >= p.maxHp) send(p, "你现在不需要" + (heal ? "疗伤" : "回气") + "。");
            else {
                p.mp -= cost;
                p.hp = Math.min(p.maxHp, p.hp + (heal ? 80 : 40));
                send(p, stats(p), "$GRN你运起内功，" + (heal ? "伤势好了许多" : "脸色好看了许多") + "。$NOR");
            }
            return;
        }
        Move mv = null;
        for (Move m : MOVES) for (String w : what.split("[\\s.]+")) if (w.equals(m.move()) || w.equals(m.name())) mv = m;
        if (mv == null) { send(p, "你不会这种绝招。"); return; }
        Skill base = p.skills.get(mv.art());
        Thing foe = here(p, target);
        if (base == null || !mv.needs().equals(base.enabled)) send(p, "你必须先激发" + art(mv.needs()).name() + "。");
        else if (mv.target().equals("self")) {
            if (playerHere(p, target) != p) send(p, "你只能对自己加力。");
            else if (p.powered) send(p, "你已经在运功中了。");
            else if (p.mp < mv.cost()) send(p, "你的内力不够。");
            else { p.mp -= mv.cost(); p.powered = true; send(p, stats(p), profile(p), "$HIM你微一凝神，全身骨节发出一阵爆响。$NOR"); }
        } else if (foe == null || !"foe".equals(foe.role)) send(p, "「" + mv.name() + "」只能对敌人使用。");
        else if (p.mp < mv.cost()) send(p, "你的内力不够。");
        else {
            p.mp -= mv.cost();
            if (p.foe != foe) startFight(p, foe);
            send(p, stats(p));
            hit(p, foe, 2 * blow(p), 2, "$HIM你使出「" + mv.name() + "」，刀光如狂风般卷向" + foe.name + "！$NOR");
        }
    }

    // ---- the player ----

    void exercise(Player p) {
        int n = p.exercise;
        if (p.fight != null) send(p, "战斗中不能打坐。");
        else if (p.mp >= p.maxMp) send(p, "你的内力已经满了。");
        else if (p.hp <= n) send(p, "你的气血不足，无法打坐。");
        else {
            p.hp -= n;
            p.mp = Math.min(p.maxMp, p.mp + n);
            send(p, status(true, "打坐中"), stats(p), "你盘膝坐下，运起内功，把 " + n + " 点气血化为内力。");
            Session s = p.session;
            timer.schedule(() -> { synchronized (this) { if (p.session == s) send(p, status(false, ""), "你运功完毕，站了起来。"); } },
                    ROUND_MS, TimeUnit.MILLISECONDS);
        }
    }

    void sleep(Player p) {
        if (!p.room.name.equals("客栈")) send(p, "这里不是睡觉的地方。");
        else if (p.fight != null) send(p, "战斗中不能睡觉。");
        else { p.hp = p.maxHp; p.mp = p.maxMp; send(p, stats(p), "你在木床上睡了一觉，醒来精神饱满。"); }
    }

    void upgrade(Player p) {
        if (p.exp < p.expNext) { send(p, "你的经验还不够，还差 " + (p.expNext - p.exp) + " 点。"); return; }
        p.exp -= p.expNext;
        p.level++;
        p.expNext = 100 * p.level;
        p.maxHp += 20; p.maxMp += 10; p.hp = p.maxHp; p.mp = p.maxMp; p.points += 5;
        send(p, profile(p), stats(p), "$HIY你的等级提升到了 " + p.level + " 级！$NOR");
    }

    void set(Player p, String key, int n) {
        if (n < 0) { send(p, "数目不对。"); return; }
        switch (key) {
            case "wimpy" -> p.wimpy = Math.min(n, 100);
            case "exercise" -> p.exercise = Math.max(1, Math.min(n, p.maxMp));
            default -> { send(p, "没有这个设定：" + key); return; }
        }
        send(p, "设定：" + key + " = " + (key.equals("wimpy") ? p.wimpy : p.exercise));
    }

    void enforce(Player p, int n) {
        int max = p.skills.getOrDefault("force", new Skill("", 0)).level;
        if (n < 0) send(p, "数目不对。");
        else if (n > max) send(p, "你的内功修为最多只能加力 " + max + " 点。");
        else { p.enforce = n; send(p, n == 0 ? "你不再加力。" : "你每招加力 " + n + " 点。"); }
    }

    // ---- talk ----

    void tell(Player p, String key, String text) {
        Player o = known(key);
        if (o == null) {
            Thing t = here(p, key);
            send(p, t != null ? t.name + "好像没有听见你说话。" : "没有这个人。");
        } else if (text.isEmpty()) {
            send(p, "你要告诉" + o.account + "什么？");
        } else if (o.refused.contains(p.id) || o.refused.contains(0L)) {
            send(p, o.account + "不想听你说话。");
        } else if (o.session != null) {
            send(o, new Msg("chat").put("ch", "tell").put("id", p.id).put("from", p.account).put("text", text));
            send(p, "$MAG你告诉" + o.account + "：" + text + "$NOR");
        } else {
            o.mail.add(new String[] {p.account, text});
            send(p, o.account + "现在不在线上，信已经替你存了起来。");
        }
    }

    void addFriend(Player p, String key) {
        Player o = known(key);
        if (o == null) { send(p, "没有叫" + key + "的玩家。"); return; }
        send(p, new Msg("who").put("id0", o.id).put("n0", o.account).put("t0", o.nickname).put("a0", MAP)
                .put("pl0", o.session != null ? o.room.name : ""), "你把" + o.account + "加入了好友名单。");
    }

    void tune(Player p, String channel) {
        if (channel.isEmpty()) { send(p, "你要调整哪个频道？"); return; }
        boolean off = p.muted.add(channel);
        if (!off) p.muted.remove(channel);
        send(p, "你" + (off ? "关闭" : "打开") + "了 " + channel + " 频道。");
    }

    /** refuse or accept (on false) someone's tells and chat; "0" is everyone, and accept 0 lifts every refusal. */
    void refuse(Player p, String key, boolean on) {
        Player o = key.equals("0") ? null : known(key);
        if (o == null && !key.equals("0")) { send(p, "没有这个人。"); return; }
        long id = o == null ? 0L : o.id;
        if (on) p.refused.add(id);
        else if (id == 0L) p.refused.clear();
        else p.refused.remove(id);
        send(p, (on ? "你不再听" : "你开始听") + (o == null ? "任何人" : o.account) + "说话。");
    }

    void chat(Player p, String channel, String text) {
        if (text.isEmpty()) { send(p, "你要说什么？"); return; }
        boolean rumor = channel.equals("rumor");
        Msg m = new Msg("chat").put("ch", channel).put("id", rumor ? 0 : p.id).put("from", rumor ? "某人" : p.account).put("text", text);
        for (Player o : online()) {
            if (channel.equals("say") && o.room != p.room) continue;
            if (o != p && (o.refused.contains(p.id) || o.refused.contains(0L))) continue;
            if (!o.muted.contains(channel)) send(o, m);
        }
    }

    void who(Player p) {
        Msg m = new Msg("who");
        List<Player> list = online();
        for (int i = 0; i < list.size(); i++) {
            Player o = list.get(i);
            m.put("id" + i, o.id).put("n" + i, o.account).put("t" + i, o.nickname).put("a" + i, MAP).put("pl" + i, o.room.name);
        }
        send(p, m, "目前共有 " + list.size() + " 位玩家在线上。");
    }

    // ---- team and trade ----

    /** team: the members; team invite <id> asks a player here to join the team; team leave leaves it. */
    void team(Player p, String what, String key) {
        if (what.equals("invite")) {
            Player o = playerHere(p, key);
            if (o == null || o == p) send(p, "这里没有这个人。");
            else if (p.team != null && p.team.contains(o)) send(p, o.account + "已经在你的队伍里了。");
            else { ask(p, o, null, "组队", p.account + "邀请你加入队伍。"); send(p, "你邀请" + o.account + "加入你的队伍。"); }
        } else if (p.team == null) {
            send(p, "你现在没有队伍。");
        } else if (what.equals("leave")) {
            List<Player> team = p.team;
            team.remove(p);
            p.team = null;
            send(p, "你离开了队伍。");
            for (Player o : team) send(o, p.account + "离开了队伍。");
            if (team.size() == 1) team.get(0).team = null;
        } else {
            StringBuilder sb = new StringBuilder("你的队伍：");
            for (Player o : p.team) sb.append(o == p.team.get(0) ? "" : "、").append(o.account).append('(').append(o.id).append(')');
            send(p, sb.toString());
        }
    }

    /** trade <id> <item>: offers the item (the whole stack) to a player here, who takes it or not. */
    void trade(Player p, String key, String what) {
        Player o = playerHere(p, key);
        Thing it = inBag(p, what);
        if (o == null || o == p) send(p, "这里没有这个人。");
        else if (it == null) send(p, "你身上没有这样东西。");
        else { ask(p, o, it, "交易", p.account + "想把 " + it.count + " 个" + it.name + "交给你。"); send(p, "你向" + o.account + "提出交易：" + it.count + " 个" + it.name + "。"); }
    }

    void ask(Player p, Player o, Thing item, String title, String text) {
        long id = nextAsk++;
        asks.put(id, new Ask(p, o, item));
        send(o, new Msg("ask").put("id", id).put("t", title).put("text", text));
    }

    /** yes or no to a question put to the player: the invited joins the team, the item offered changes hands. */
    void answer(Player p, long id, boolean yes) {
        Ask q = asks.get(id);
        if (q == null || q.to() != p) { send(p, "没有人问你这件事。"); return; }
        asks.remove(id);
        Player from = q.from();
        String what = q.item() == null ? "组队邀请" : "交易";
        if (!yes) {
            send(p, "你拒绝了" + from.account + "的" + what + "。");
            send(from, p.account + "拒绝了你的" + what + "。");
        } else if (q.item() != null) {
            if (!from.bag.contains(q.item()) || playerHere(p, String.valueOf(from.id)) == null) send(p, "这笔交易已经做不成了。");
            else putInto(from, q.item(), q.item().count, String.valueOf(p.id));
        } else {
            if (from.team == null) { from.team = new ArrayList<>(); from.team.add(from); }
            if (p.team != null) team(p, "leave", "");
            for (Player o : from.team) send(o, p.account + "加入了队伍。");
            from.team.add(p);
            p.team = from.team;
            send(p, "你加入了" + from.account + "的队伍。");
        }
    }

    void talk(Player p, String key, String topic) {
        Thing t = here(p, key);
        if (t == null) { send(p, "这里没有这个人。"); return; }
        Msg m = new Msg("talk").put("npc", t.id);
        List<String[]> options = new ArrayList<>();
        switch (t.role) {
            case "shop" -> {
                if (topic.isEmpty()) {
                    m.put("text", "店小二笑道：客官是打尖还是住店？");
                    options.add(new String[] {"打听消息", "talk " + t.id + " 消息"});
                    options.add(new String[] {"买东西", "list " + t.id + " 0"});
                    options.add(new String[] {"雇人", "hire " + t.id + " 0"});
                } else if (topic.equals("消息")) {
                    m.put("text", foeAlive()
                            ? "店小二压低声音：北边小路上那个山贼又出来抢东西了，客官小心。"
                            : "店小二笑道：听说小路上的山贼被人收拾了，真是大快人心！");
                } else {
                    m.put("text", "店小二摇摇头：「" + topic + "」？这个小的可不知道。");
                }
            }
            case "bank" -> {
                m.put("text", "钱庄掌柜拨着算盘：您在小号存了 " + p.bank + " 两，借了 " + p.loan + " 两。");
                options.add(new String[] {"查看帐户", "balance " + t.id});
            }
            case "teacher" -> {
                m.put("text", "隐士淡淡地说：你还有 " + p.points + " 点潜能，想学什么？");
                for (String id : TEACHES) options.add(new String[] {"学" + art(id).name(), "learn " + t.id + " " + id});
            }
            case "foe" -> {
                m.put("text", "山贼喝道：要从此路过，留下买路财！");
                options.add(new String[] {"打一架", "kill " + t.id});
            }
            default -> {
                if (t.owner == null) { send(p, "那不是活物，跟它说不上话。"); return; }
                m.put("text", t.name + "抱拳道：" + t.owner.account + "有何吩咐？");
            }
        }
        options.add(new String[] {"没什么好说的了", ""});
        for (int i = 0; i < options.size(); i++) m.put("o" + i, options.get(i)[0]).put("b" + i, options.get(i)[1]);
        send(p, m);
    }

    boolean foeAlive() {
        for (Thing t : rooms.get("小路").things) if ("foe".equals(t.role)) return true;
        return false;
    }

    // ---- shop and bank ----

    void shopList(Player p, String npc, int page, boolean hire) {
        Thing t = npcHere(p, npc, "shop");
        if (t == null) return;
        page = Math.max(page, 0);
        p.hiring = hire;
        Msg m = new Msg("shop").put("npc", t.id).put("page", page).put("hire", hire ? 1 : 0);
        int total = hire ? HIRES.length : SHOP_GOODS;
        for (int i = page * PAGE, n = 0; i < total && n < PAGE; i++, n++) {
            if (hire) {
                Hire h = HIRES[i];
                m.put("id" + n, h.id()).put("n" + n, h.name()).put("pr" + n, h.price()).put("st" + n, hired.contains(h.id()) ? 0 : 1)
                        .put("lv" + n, h.level());
            } else {
                Good g = GOODS[i];
                m.put("id" + n, SHOP_ID + i).put("n" + n, g.name()).put("pr" + n, g.price()).put("st" + n, stock.get(g.name()));
            }
        }
        send(p, m);
    }

    void buy(Player p, String npc, String id, int count) {
        Thing t = npcHere(p, npc, "shop");
        if (t == null) return;
        for (Hire h : HIRES) {
            if (!id.equals(String.valueOf(h.id())) && !id.equals(h.name())) continue;
            if (hired.contains(h.id())) { send(p, h.name() + "已经被人雇走了。"); return; }
            if (p.gold < h.price()) { send(p, "你的钱不够。"); return; }
            p.gold -= h.price();
            hired.add(h.id());
            Thing man = npc(p.room, h.id(), h.name(), p.account + "的随从", "hireling", h.level(), 50 + 20 * h.level(), p.x + 24, p.y);
            man.owner = p;
            send(p, profile(p));
            toRoom(p.room, null, entity(man), man.name + "决定跟随" + p.account + "。");
            return;
        }
        for (int i = 0; i < SHOP_GOODS; i++) {
            Good g = GOODS[i];
            if (!id.equals(String.valueOf(SHOP_ID + i)) && !id.equals(g.name())) continue;
            int n = Math.max(count, 1), left = stock.get(g.name());
            if (left < n) send(p, "店里的" + g.name() + "只剩 " + left + " 个了。");
            else if (p.gold < n * g.price()) send(p, "你的钱不够。");
            else {
                p.gold -= n * g.price();
                stock.put(g.name(), left - n);
                send(p, bagItem(addToBag(p, g.name(), n)), profile(p), "你从" + t.name + "那里买下了 " + n + " 个" + g.name() + "。");
            }
            return;
        }
        send(p, t.name + "没有这样东西卖。");
    }

    void sell(Player p, String npc, String key, int count) {
        Thing t = npcHere(p, npc, "shop");
        if (t == null) return;
        Thing it = inBag(p, key);
        if (it == null) { send(p, "你身上没有这样东西。"); return; }
        if (it.slot > 0) { send(p, "你得先把" + it.name + "脱下来。"); return; }
        int n = Math.min(Math.max(count, 1), it.count), price = Math.max(1, good(it.name).price() / 2);
        takeFromBag(p, it, n);
        p.gold += n * price;
        send(p, profile(p), "你把 " + n + " 个" + it.name + "卖给了" + t.name + "，得到 " + n * price + " 两银子。");
    }

    void bank(Player p, String verb, String npc, int n) {
        if (npcHere(p, npc, "bank") == null) return;
        if (verb.equals("balance")) {
            send(p, "你在钱庄存有 " + p.bank + " 两银子，借款 " + p.loan + " 两，身上带着 " + p.gold + " 两。");
            return;
        }
        if (n <= 0) { send(p, "数目不对。"); return; }
        switch (verb) {
            case "deposit" -> {
                if (n > p.gold) { send(p, "你身上没有这么多钱。"); return; }
                int repay = Math.min(n, p.loan);
                p.gold -= n; p.loan -= repay; p.bank += n - repay;
                send(p, profile(p), (repay > 0 ? "你还了 " + repay + " 两借款。" : "") + (n > repay ? "你存入 " + (n - repay) + " 两银子。" : ""));
            }
            case "withdraw" -> {
                if (n > p.bank) { send(p, "你的存款不够。"); return; }
                p.bank -= n; p.gold += n;
                send(p, profile(p), "你取出 " + n + " 两银子。");
            }
            default -> {
                if (p.loan + n > 500) { send(p, "小号最多借给你 " + (500 - p.loan) + " 两。"); return; }
                p.loan += n; p.gold += n;
                send(p, profile(p), "你借了 " + n + " 两银子，共欠 " + p.loan + " 两。");
            }
        }
    }

    // ---- items ----

    /** Puts n of the named item in the bag, on a stack of the same name if there is one; returns the stack. */
    Thing addToBag(Player p, String name, int n) {
        for (Thing t : p.bag) if (t.name.equals(name) && t.slot == 0) { t.count += n; return t; }
        Thing t = item(name, n);
        p.bag.add(t);
        return t;
    }

    /** Takes n of a bag item (sending @itd or @it) and returns them as a thing of their own. */
    Thing takeFromBag(Player p, Thing it, int n) {
        if (n >= it.count) {
            p.bag.remove(it);
            boolean worn = it.slot > 0;
            it.slot = 0;
            send(p, new Msg("itd").put("id", it.id), worn ? equipment(p) : null);
            return it;
        }
        it.count -= n;
        send(p, bagItem(it));
        return item(it.name, n);
    }

    void give(Player p, String[] words) {
        int to = java.util.Arrays.asList(words).indexOf("to");
        String what = arg(words, 1), whom = to > 0 ? arg(words, to + 1) : "";
        if (whom.isEmpty()) { send(p, "你要给谁？"); return; }
        if (inBag(p, what) == null && inBag(p, whom) != null) { String swap = what; what = whom; whom = swap; }
        Thing it = inBag(p, what);
        if (it == null) { send(p, "你身上没有这样东西。"); return; }
        int n = to > 0 && num(arg(words, to + 2)) > 0 ? num(arg(words, to + 2)) : it.count;
        putInto(p, it, Math.min(n, it.count), whom);
    }

    /** Gives n of the item to a player, an NPC or a box in the room ("0" or "": the ground). */
    void putInto(Player p, Thing it, int n, String whom) {
        Thing t = whom.isEmpty() || whom.equals("0") ? null : here(p, whom);
        Player o = t == null && !whom.isEmpty() && !whom.equals("0") ? playerHere(p, whom) : null;
        if (t == null && o == null && !whom.isEmpty() && !whom.equals("0")) { send(p, "这里没有这个人。"); return; }
        if (o == p) { send(p, "东西本来就在你身上。"); return; }
        Thing part = takeFromBag(p, it, n);
        if (o != null) {
            send(o, bagItem(addToBag(o, part.name, part.count)), p.account + "给你 " + n + " 个" + part.name + "。");
            send(p, "你给" + o.account + " " + n + " 个" + part.name + "。");
        } else if (t != null && "box".equals(t.role)) {
            t.contents.add(part);
            send(p, "你把 " + n + " 个" + part.name + "放进了" + t.name + "。");
        } else if (t != null) {
            send(p, t.name + "收下了你的 " + n + " 个" + part.name + "，连声道谢。");
        } else {
            part.x = p.x + 16; part.y = p.y + 16;
            p.room.things.add(part);
            toRoom(p.room, null, entity(part));
            send(p, "你丢下了 " + n + " 个" + part.name + "。");
        }
    }

    void drop(Player p, String[] words) {
        Thing it = inBag(p, arg(words, 1));
        if (it == null) { send(p, "你身上没有这样东西。"); return; }
        int to = java.util.Arrays.asList(words).indexOf("to");
        String whom = to > 0 ? arg(words, to + 1) : "0";
        int n = num(to > 0 ? arg(words, to + 2) : arg(words, 2));
        putInto(p, it, n > 0 ? Math.min(n, it.count) : it.count, whom);
    }

    void get(Player p, String[] words) {
        int from = java.util.Arrays.asList(words).indexOf("from");
        String what = arg(words, 1);
        int n = num(from > 0 ? arg(words, from + 2) : arg(words, 2));
        List<Thing> source = p.room.things;
        String where = "地上";
        if (from > 0) {
            Thing box = here(p, arg(words, from + 1));
            if (box == null || !"box".equals(box.role)) { send(p, "那里面没有东西可拿。"); return; }
            source = box.contents;
            where = box.name + "里";
        }
        Thing it = null;
        for (Thing t : source) if ("item".equals(t.role) && (what.equals(String.valueOf(t.id)) || what.equals(t.name))) it = t;
        if (it == null) { send(p, where + "没有这样东西。"); return; }
        n = n > 0 ? Math.min(n, it.count) : it.count;
        boolean whole = n == it.count;
        if (whole) source.remove(it);
        else it.count -= n;
        if (from < 0) toRoom(p.room, null, whole ? gone(it.id) : entity(it));
        // a whole thing keeps its id in the bag, as takeFromBag keeps it, unless it goes on a stack
        boolean stack = false;
        for (Thing t : p.bag) if (t.name.equals(it.name) && t.slot == 0) stack = true;
        if (whole && !stack) p.bag.add(it);
        send(p, bagItem(whole && !stack ? it : addToBag(p, it.name, n)), "你从" + where + "拿起 " + n + " 个" + it.name + "。");
    }

    void use(Player p, String key, String whom) {
        Thing it = inBag(p, key);
        if (it == null) { send(p, "你身上没有这样东西。"); return; }
        int heal = good(it.name).heal();
        Player o = playerHere(p, whom.isEmpty() ? "0" : whom);
        if (heal == 0) send(p, it.name + "不能这样用。");
        else if (o == null) send(p, here(p, whom) != null ? here(p, whom).name + "用不着这个。" : "这里没有这个人。");
        else {
            takeFromBag(p, it, 1);
            o.hp = Math.min(o.maxHp, o.hp + heal);
            send(o, stats(o), (o == p ? "你" : p.account + "给你") + "用了一个" + it.name + "，气血恢复了 " + heal + " 点。");
            if (o != p) send(p, "你给" + o.account + "用了一个" + it.name + "。");
        }
    }

    // ---- skills ----

    void enable(Player p, String base, String choice) {
        Skill basic = p.skills.get(base);
        Art special = art(choice);
        if (basic == null || art(base).base() != null) send(p, "你没有这种基本技能。");
        else if (choice.equals("none")) { basic.enabled = ""; send(p, skill(basic), "你取消了" + art(base).name() + "的特殊技能。"); }
        else if (special == null || !base.equals(special.base()) || !p.skills.containsKey(choice)) send(p, "你不会这种能用作" + art(base).name() + "的技能。");
        else { basic.enabled = choice; send(p, skill(basic), "你决定以" + special.name() + "作为" + art(base).name() + "的特殊技能。"); }
    }

    void prepare(Player p, String desc) {
        if (desc.isEmpty() || desc.equals("none")) { p.prepared = ""; send(p, "你取消了所有准备的武功。"); return; }
        for (String id : desc.split("\\s+")) if (!p.skills.containsKey(id)) { send(p, "你不会「" + id + "」。"); return; }
        p.prepared = desc;
        send(p, "你准备使用：" + desc + "。");
    }

    void abandon(Player p, String id) {
        Skill s = p.skills.remove(id);
        if (s == null) { send(p, "你没有学过这种技能。"); return; }
        List<Object> out = new ArrayList<>();
        for (Skill other : p.skills.values()) if (other.enabled.equals(id)) { other.enabled = ""; out.add(skill(other)); }
        s.level = 0;
        out.add(skill(s));
        out.add("你放弃了" + art(id).name() + "。");
        send(p, out.toArray());
    }

    void practice(Player p, String id) {
        Skill s = p.skills.get(id);
        Art a = art(id);
        Skill base = a == null || a.base() == null ? null : p.skills.get(a.base());
        if (s == null) send(p, "你没有学过这种技能。");
        else if (base == null || !id.equals(base.enabled)) send(p, "你得先激发" + a.name() + "才能练习。");
        else if (s.level >= base.level) send(p, "你的" + art(base.id).name() + "火候不够，无法再练。");
        else if (p.mp < 10) send(p, "你的内力不够，无法练习。");
        else {
            p.mp -= 10;
            s.level++;
            send(p, skill(s), stats(p), "你练习了一会儿" + a.name() + "，提升到 " + s.level + " 级。");
        }
    }

    void learn(Player p, String npc, String id) {
        Thing t = npcHere(p, npc, "teacher");
        if (t == null) return;
        if (!List.of(TEACHES).contains(id)) { send(p, t.name + "不会这种技能。"); return; }
        if (p.points <= 0) { send(p, "你的潜能已经用完了。"); return; }
        Skill s = p.skills.computeIfAbsent(id, k -> new Skill(k, 0));
        if (s.level >= 30) { send(p, t.name + "已经没有什么可以教你的了。"); return; }
        s.level++;
        p.points--;
        send(p, skill(s), skillName(art(id)), profile(p), "你向" + t.name + "请教了有关「" + art(id).name() + "」的疑问，似乎有些心得。");
    }

    void downloadObject(Player p, String id) {
        Thing carried = inBag(p, id), t = here(p, id);
        Player o = playerHere(p, id);
        if (carried != null) send(p, bagItem(carried));
        else if (t != null) send(p, entity(t));
        else if (o != null) send(p, entity(o));
        else send(p, "没有这个物件：" + id);
    }

    void downloadSkill(Player p, String id) {
        Art a = art(id);
        if (a == null) send(p, "没有这种技能：" + id);
        else send(p, skillName(a));
    }
}
