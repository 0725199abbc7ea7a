package app.game;

import com.valvaria.direct.GameActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The room and fight model behind the map: the entities of the current room by id, the player's
 * own id, whether a fight is running, the names learned so far, and the model and sprite caches
 * the entities are drawn from. Readers that walk entities lock the Battle itself.
 * <p>
 * Positions are map pixels. A move target packs x and y as {@code x << 16 | y}; Integer.MIN_VALUE
 * means none. In a fight, assignedSide is the side (0 right, 1 left, facing each other) and slot the
 * place in that side's line-up; -1 means not lined up.
 */
public final class Battle {
    public final GameActivity activity;
    public final ModelCache modelCache;
    public final SpriteCache spriteCache;
    public final LinkedHashMap<Long, Entity> entities = new LinkedHashMap<Long, Entity>();
    /** Queued fight actions {id, action, due time in ms}, applied by tick. */
    public final ArrayList<long[]> pending = new ArrayList<long[]>();
    public final HashSet<Long> deleted = new HashSet<Long>();
    /** Real names by id, kept when an entity shows up under a placeholder later. */
    public final HashMap<Long, String> names = new HashMap<Long, String>();
    /** Ids whose details were asked for; refresh forgets them so they are asked again. */
    public final HashSet<Long> requested = new HashSet<Long>();
    /** Item id to the id of the entity it was given to or put into (recordGive). */
    public final HashMap<Long, Long> holders = new HashMap<Long, Long>();
    /** True while a fight runs. */
    public boolean running;
    /** True while the fight line-up is laid out, so entityAt and updateEntry apply. */
    public boolean indexed;
    /** Counts ticks; animation frames advance on every 3rd in a fight and every 2nd outside. */
    public int frameTick;
    public long playerId;
    public int playerX;
    public int playerY;
    public boolean playerMoving;
    /** Set when entities join or leave; step reports and clears it. */
    public boolean changed;

    public Battle(GameActivity activity) {
        this.activity = activity;
        modelCache = new ModelCache(activity.getAssets());
        spriteCache = new SpriteCache(activity.getAssets());
    }

    public final synchronized void setPlayerId(long id) {
        playerId = id;
    }

    /** The player's own entity, or null while the room has not listed it. */
    public final synchronized Entity getFocusEntity() {
        return playerId > 0L ? entities.get(playerId) : null;
    }

    public final synchronized Entity getEntity(long id) {
        return entities.get(id);
    }

    /** Known once the player's own id is. */
    public final synchronized boolean isReady() {
        return playerId > 0L;
    }

    public final synchronized boolean isInCombat() {
        return running;
    }

    public final synchronized boolean isDeletedId(long id) {
        return deleted.contains(id);
    }

    public final SpriteCache getSpriteCache() {
        return spriteCache;
    }

    /** A copy of the entity list, in the order the entities arrived. */
    public final synchronized ArrayList<Entity> getEntities() {
        return new ArrayList<Entity>(entities.values());
    }

    /** Fights that can be joined: entities marked so, or named "…的战斗". */
    public final synchronized ArrayList<Entity> getCombatEntities() {
        ArrayList<Entity> list = new ArrayList<Entity>();
        for (Entity e : entities.values()) {
            if (e.joinable || e.name != null && e.name.indexOf("的战斗") >= 0) list.add(e);
        }
        return list;
    }

    /**
     * Adds or updates one entity. kind is the model kind (modelKind). A known entity that moves walks to
     * its new place; the player's own entity is placed by the map view outside a fight. x and y of
     * 0 mean no position: in a fight such an entity gets its place in the line-up.
     */
    public final synchronized Entity updateEntity(long id, String name, String title, int level, long hp, long hpMax,
            int kind, int x, int y, boolean npc, boolean item) {
        Entity e = entities.get(id);
        boolean placed = x > 0 || y > 0;
        if (e == null) {
            e = new Entity();
            e.entityId = id;
            // the player's own entity is drawn as the player, never as one of the room's
            e.own = id == playerId;
            if (placed) {
                e.mapX = x;
                e.mapY = y;
            }
            entities.put(id, e);
            deleted.remove(id);
            changed = true;
        } else if (placed && (x != e.mapX || y != e.mapY) && (running || id != playerId)) {
            e.moveTarget = x << 16 | y;
        }
        if (name != null && name.length() > 0) {
            e.name = name;
            if (!isPlaceholderName(name)) names.put(id, name);
        }
        e.title = title != null ? title : "";
        // An item's level is its icon (the bag item's icon); anyone else's is kept in level2,
        // since level counts animation frames.
        if (item) e.level = level; else e.level2 = level;
        // previousHp keeps the HP before the last change, as drawWorld seeds it.
        if (hp != e.hp) e.previousHp = e.hp;
        e.hp = hp;
        e.fullHp = hpMax;
        e.modelKind = kind;
        e.npc = npc;
        e.item = item;
        if (placed) e.placed = true;
        if (running && !placed) updateEntry(e);
        return e;
    }

    public final synchronized void removeEntity(long id) {
        Entity e = entities.remove(id);
        if (e != null) e.removed = true;
        deleted.add(id);
        holders.remove(id);
        changed = true;
    }

    /** Empties the room of everyone but the player. */
    public final synchronized void clearRoom() {
        for (Iterator<Entity> it = entities.values().iterator(); it.hasNext(); ) {
            Entity e = it.next();
            if (e.entityId != playerId) {
                e.removed = true;
                it.remove();
            }
        }
        deleted.clear();
        holders.clear();
        pending.clear();
        requested.clear();
        changed = true;
    }

    /**
     * Starts or ends the fight. Starting lines up the entities that have no position; ending drops
     * the line-up and any action still playing. The entity list itself is left as it is.
     */
    public final synchronized void setCombat(boolean combat) {
        if (running == combat) return;
        running = combat;
        indexed = combat;
        frameTick = 0;
        pending.clear();
        for (Entity e : entities.values()) {
            e.slot = -1;
            e.action = 0;
            e.actionTick = 0;
            e.acting = false;
            e.actionUntil = 0L;
            if (combat) updateEntry(e);
        }
        changed = true;
    }

    /** Forgets the detail requests, so they are made again, and marks the list changed. */
    public final synchronized void refresh() {
        requested.clear();
        changed = true;
    }

    /** Lays the fight line-up out again, closing the gaps left by those who went. */
    public final synchronized void rebuildEntities() {
        if (running) {
            for (Entity e : entities.values()) {
                if (e.slot >= 0) {
                    e.slot = -1;
                    e.placed = false;
                }
            }
            for (Entity e : entities.values()) updateEntry(e);
        }
        changed = true;
    }

    /** An item handed to or put into targetId: kept as a hidden item entity held by it. */
    public final synchronized void recordGive(int icon, long itemId, long targetId, String name) {
        Entity e = entities.get(itemId);
        if (e == null) {
            e = new Entity();
            e.entityId = itemId;
            entities.put(itemId, e);
        }
        e.item = true;
        e.hidden = true;
        e.level = icon;
        if (name != null && name.length() > 0) e.name = name;
        holders.put(itemId, targetId);
        deleted.remove(itemId);
        changed = true;
    }

    /** Plays action kind (1 attack, 2 magic, 3 idle, 4 faint) on an entity after delayMs. */
    public final synchronized void queueAction(long id, int kind, long delayMs) {
        pending.add(new long[] { id, kind, System.currentTimeMillis() + delayMs });
    }

    /** Applies the queued actions that are due. */
    public final synchronized void tick(long now) {
        for (int i = 0; i < pending.size(); ) {
            long[] action = pending.get(i);
            if (action[2] > now) {
                i++;
                continue;
            }
            pending.remove(i);
            Entity e = entities.get(action[0]);
            if (e != null) {
                e.action = (int) action[1];
                e.actionTick = 0;
                e.actionUntil = 0L;
                e.acting = action[1] == 1 || action[1] == 2;
            }
        }
    }

    /**
     * Outside a fight: advances everyone's animation and walks them toward their move targets, 2
     * px per 1/60 s. Returns whether entities joined or left since the last call.
     */
    public final synchronized boolean step(float dt) {
        boolean advance = ++frameTick % 2 == 0;
        int steps = Math.max(1, Math.round(dt * 60.0F));
        for (Entity e : entities.values()) {
            if (e.entityId == playerId) continue;
            if (advance && !e.item && ++e.level > 10000) e.level = 0;
            for (int i = 0; i < steps && e.moveTarget != Integer.MIN_VALUE; i++) updateMotion(e);
        }
        boolean was = changed;
        changed = false;
        return was;
    }

    /** Moves the entity up to 2 px toward its move target, along the longer axis, facing that way. */
    public final void updateMotion(Entity e) {
        int target = e.moveTarget;
        if (target == Integer.MIN_VALUE) return;
        int dx = (target >> 16) - e.mapX;
        int dy = (target & 0xffff) - e.mapY;
        if (Math.abs(dx) + Math.abs(dy) <= 2) {
            updateIdle(e);
            return;
        }
        e.facing = BitmapCache.directionIndex(dx, dy, e.facing);
        if (Math.abs(dx) > Math.abs(dy)) e.mapX += dx > 0 ? 2 : -2;
        else e.mapY += dy > 0 ? 2 : -2;
    }

    /** Stands the entity still; a move target it had is reached at once. */
    public final void updateIdle(Entity e) {
        int target = e.moveTarget;
        if (target == Integer.MIN_VALUE) return;
        e.mapX = target >> 16;
        e.mapY = target & 0xffff;
        e.moveTarget = Integer.MIN_VALUE;
    }

    /**
     * In a fight, gives an entity without a position its place in the line-up: the next free slot
     * on its side, in two staggered columns of five rows around the fight camera (194, 160). The
     * side also picks which way its fight sprite faces (side's low bit, as for the player).
     */
    public final synchronized void updateEntry(Entity e) {
        if (!running || e.placed) return;
        int side = e.assignedSide & 1;
        if (e.slot < 0) {
            int taken = 0;
            for (Entity other : entities.values()) {
                if (other != e && other.slot >= 0 && (other.assignedSide & 1) == side) taken++;
            }
            e.slot = taken;
        }
        e.mapX = side == 0 ? 290 - e.slot % 2 * 24 : 98 + e.slot % 2 * 24;
        e.mapY = 100 + e.slot % 5 * 28;
        e.side = side;
        e.placed = true;
    }

    /** In a fight, the placed entity nearest (x, y) within 26 px, the player's own included. */
    public final synchronized Entity entityAt(int x, int y) {
        if (!indexed) return null;
        Entity best = null;
        int bestDist = 676;
        for (Entity e : entities.values()) {
            if (e.hidden || e.removed || !e.placed) continue;
            int dx = e.mapX - x;
            int dy = e.mapY - y;
            int d = dx * dx + dy * dy;
            if (d <= bestDist) {
                best = e;
                bestDist = d;
            }
        }
        return best;
    }

    /** Called each frame outside a fight with the player's position on the map. */
    public final synchronized void updatePlayer(int x, int y, boolean moving) {
        playerX = x;
        playerY = y;
        playerMoving = moving;
        Entity self = getFocusEntity();
        if (self != null) {
            self.mapX = x;
            self.mapY = y;
            self.placed = true;
        }
    }

    /** The entity the player stands at: nearest within 28 px once the walk has stopped, else 0. */
    public final synchronized long currentId() {
        if (playerMoving) return 0L;
        long best = 0L;
        int bestDist = 28;
        for (Entity e : entities.values()) {
            if (e.entityId == playerId || e.hidden || !e.placed) continue;
            int d = Math.abs(e.mapX - playerX) + Math.abs(e.mapY - playerY);
            if (d <= bestDist) {
                best = e.entityId;
                bestDist = d;
            }
        }
        return best;
    }

    /** The name learned for id, or "" when none is known. */
    public final synchronized String lookupName(long id) {
        String name = names.get(id);
        return name != null ? name : "";
    }

    /** Asks the server, once per id until refresh, for an entity drawn as a plain shape. */
    public final synchronized void requestDetail(Entity e) {
        if (e.entityId > 0L && requested.add(e.entityId)) activity.requestById(e.entityId);
    }

    /** The map model for the entity's kind (modelKind). */
    public final void loadMapModel(Entity e) {
        e.mapModel = modelCache.getModel(e.modelKind);
    }

    /** Loads a fight image for the entity's kind when it has no usable one. */
    public final void ensureFightImage(Entity e) {
        TileState fightSprite = e.fightSprite;
        if (fightSprite != null && fightSprite.image != null && !fightSprite.image.isRecycled()) return;
        loadFightModel(e, e.modelKind < 0 ? 0 : e.modelKind);
    }

    /** Attaches the fight sprite of type when it loads and its label matches ModelNames.nameOf(type). */
    public final void loadFightModel(Entity e, int type) {
        TileState loaded = FightCache.loadFight(modelCache.assets, type);
        if (loaded == null || loaded.image == null || loaded.image.isRecycled()) return;
        String expected = ModelNames.nameOf(type);
        if (expected == null || !expected.equals(loaded.label)) return;
        e.fightSprite = loaded;
        e.fightImage = loaded.image;
        e.index = type;
    }

    /** Null, or a placeholder the server gives before the real name: 某人, 某物. */
    public static boolean isPlaceholderName(String name) {
        return name == null || "某人".equals(name) || "某物".equals(name);
    }

    /** Portals (传送门) are drawn as plain shapes. */
    public static boolean isPortalName(String name) {
        return name != null && name.indexOf("传送门") >= 0;
    }

    /** Names of shared NPCs drawn as plain shapes; no such list is known. */
    public static boolean isNpcName(String name) {
        return false;
    }

    /** Entities passing through without standing on the map; nothing marks them yet. */
    public static boolean isTraveling(Entity e) {
        return false;
    }

    public static boolean canTapWhileTraveling(Entity e) {
        return false;
    }

    /** Market stall keepers. */
    public static boolean isHawker(Entity e) {
        return e.marketStall;
    }

    /** A hawker still known only by a placeholder name. */
    public static boolean needsHawkerLookup(Entity e) {
        return isHawker(e) && isPlaceholderName(e.name);
    }

    /** In a fight, labels of fighters carry their note and may need to scroll. */
    public static boolean needsScroll(Entity e) {
        return e.inCombat;
    }
}
