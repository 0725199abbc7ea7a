/*
 * Renders and drives the game's map view: an Android View that paints the map bitmap, entry
 * markers, entities, the player character, floating numbers, banners and combat bars, and turns
 * taps into entry commands, target picks or walks. Walking has two halves: pathTo plans a route
 * over the 16-pixel walk grid into pixel waypoints, and the static tickWalk, given elapsed
 * seconds, moves the player along them and reports arrival at a pending entry to the host
 * activity. tickRoom advances entity animation inside the battle object and copies its entity list
 * in through setEntities. Position, path, camera, list and floating-text state is shared under the
 * lock object between these tickers, the setters and drawWorld, and combat animation also
 * synchronises on the battle object itself. setCombat and setFightMapBitmap switch into combat
 * mode, which pins the camera, refuses map swaps and stops walking.
 */
package com.valvaria.direct;

import app.game.Battle;
import app.game.BitmapCache;
import app.game.Dispatcher;
import app.game.Entity;
import app.game.EntityRefreshListener;
import app.game.EntryData;
import app.game.FightCache;
import app.game.GameCommandHandler;
import app.game.GameTask;
import app.game.Listener;
import app.game.MagicEffectManager;
import app.game.MapEntry;
import app.game.MarkerInterface;
import app.game.ModelCache;
import app.game.ModelNames;
import app.game.OrderComparator;
import app.game.PcMapEngine;
import app.game.ScoredNode;
import app.game.ScriptReader;
import app.game.SpriteCache;
import app.game.TextUtil;
import app.game.TileCell;
import app.game.TileState;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.PriorityQueue;

/**
 * 地图画布：绘制地图、词条标记、实体、玩家角色、飘字与战斗信息，并处理点击与寻路行走。
 */
public final class GameSurfaceView extends View {

    /**
     * Side of one walk-grid cell in map pixels. pathTo divides pixels by it to get cells and turns
     * cells back into centres at cell*16+8, and tickWalk snaps a blocked player to the same
     * centres.
     */
    private static final int GRID = 16;
    /**
     * Number of title-icon slots. titleIcons and the four anchor arrays have this length,
     * loadTitleIcons caps the file's nNum to it, and the marker types 0 to 3 index these slots.
     */
    private static final int TITLE_SIZE = 4;

    /**
     * Created on first use by playMagicEffect. drawWorld moves each entity's effects to its
     * current map point every frame and then draws them above the entities and the energy bar.
     */
    public MagicEffectManager effectPlayer;
    /**
     * Automatic re-plans left for the current tap target. setTarget sets 4, and tickWalk spends
     * one each time both step axes are blocked before giving up.
     */
    public int repathCount;
    /**
     * Wall-clock millisecond deadline for bannerText; drawBanner empties the text once this time
     * is reached.
     */
    public long bannerUntil;
    /**
     * Stamped with the current time in onAttachedToWindow, just before the frame ticker is first
     * posted.
     */
    public long lastFrameTime;
    /**
     * Tile sheet drawn for the player when not in combat and no map model is usable; its frame
     * comes from moving and playerFacing.
     */
    public Bitmap fallbackBitmap;
    /**
     * Last sheet tried for the player in combat when neither a fight sprite nor the entity's fight
     * image is usable; setDefaultSprite replaces it with its sprite's image.
     */
    public Bitmap defaultBitmap;
    /**
     * Combat sprite used for the player when the focus entity has no usable fight sprite of its
     * own.
     */
    public TileState defaultSprite;
    /**
     * Map model preferred for the player out of combat; when it is null or its image is missing or
     * recycled, the focus entity's map model is used instead.
     */
    public TileCell playerModel;
    /**
     * Frame number handed to ModelCache.frameIndex for the player while walking or when there is
     * no focus entity; otherwise the entity's level is used.
     */
    public int playerFrame;
    public int frameTicks;
    /**
     * While true, setMapBitmap ignores new bitmaps, so the combat map set by setFightMapBitmap
     * stays on screen; setCombat sets it on entry and clears it on exit.
     */
    public boolean mapLocked;
    /** Pixel height of the loaded map, written under lock by the map load. */
    public int mapPixelHeight;
    /** Map point of the entity being followed, ringed on the map; -1 while nothing is followed. */
    public int followX = -1;
    public int followY = -1;
    /**
     * Set by setStatus. It makes isInputLocked return true and, when no focus entity exists, makes
     * currentState report the working state 5.
     */
    public boolean forceStopped;
    /**
     * Combat mode flag. It cancels walks in tickWalk, switches tickRoom to per-entity animation,
     * hides entry markers, changes the entity and player drawing paths and enables the target and
     * energy bars.
     */
    public boolean inCombat;
    /**
     * When true, tickWalk skips the isWalkable test on its step candidates; the 8-pixel map margin
     * still applies.
     */
    public boolean ignoreMapBlock;
    /**
     * Cast to GameCommandHandler by isWalkable to reach the activity's map engine; null makes
     * every point inside the margin walkable.
     */
    public Listener walkGrid;
    /**
     * Battle object queried for entities, the focus entity, fight images and names; null turns off
     * every lookup that needs it.
     */
    public Battle roomWorld;
    /**
     * Passed unchanged to ModelCache.drawSprite as the draw layer for map models.
     */
    public int renderLayer;
    /**
     * Reset to 0 at the start of each entity pass and incremented per map-model draw, so each draw
     * in a frame takes the next of the 64 colour pools, wrapping after 64.
     */
    public int spriteCounter;
    /**
     * Walk grid handed to ModelNames.isBlocked and relax, with walkW columns and walkH rows; when
     * it is null or a dimension is 0, pathTo walks in a straight line.
     */
    public byte[] walkData;
    public int walkW;
    public int walkH;
    /**
     * Index in pathNodes of the waypoint currently held in pathTargetX and pathTargetY.
     */
    public int pathIndex;
    /**
     * Cast to GameCommandHandler by onTouchEvent; while null, taps are consumed without any
     * action.
     */
    public MarkerInterface tapListener;
    /**
     * Cast to GameCommandHandler by tickWalk to reach the activity after each step or arrival.
     */
    public Dispatcher walkListener;
    /**
     * Current map image. Its size defines the 8-pixel walking margin and the camera limits; while
     * null, positions are not bounded and updateCamera does nothing.
     */
    public Bitmap mapBitmap;
    /**
     * Set before the first load attempt, so a missing or broken title file is not read again.
     */
    public boolean titleLoaded;
    /**
     * Map pixel shown at the top-left corner of the view, written by updateCamera; a map point
     * lands on screen at (map - view) * zoom.
     */
    public int viewX;
    public int viewY;
    /**
     * Id of the selected entity; it gets a cyan ring and, in combat, a cyan label.
     */
    public long targetId;
    /**
     * When true, updateCamera centres on camX and camY instead of the player; lockCamera sets it
     * and unlockCamera clears it.
     */
    public boolean camFixed;
    public int camX;
    public int camY;
    /**
     * Player's own entity id. Only values above 0 count; such an entity is skipped by the main
     * entity pass and used as a fallback when the battle has no focus entity.
     */
    public long selfId;
    /**
     * Player HP figures used to seed a focus entity whose fullHp is not yet set, and to make the
     * player's name flash when HP is at or below a quarter.
     */
    public long selfHp;
    public long selfMaxHp;
    public long selfPrevHp;
    /**
     * Target HP figures shown by drawTargetBar, written by setTarget with a name.
     */
    public long targetCurrent;
    public long targetMax;
    public long targetPrevious;
    /**
     * True while a walk is under way; tickWalk, pathTo and the path-clearing methods keep it in
     * step with pathTargetX.
     */
    public boolean moving;
    /**
     * Running count used by showDamage to jitter successive numbers; resetState puts it back to 0.
     */
    public int damageCount;
    /**
     * Entity whose label is drawn yellow in combat until highlightUntil, a wall-clock millisecond
     * time set by flashEntity.
     */
    public long highlightId;
    public long highlightUntil;
    /**
     * Also used for the target ring and the banner and target-bar outlines; every such use
     * switches it back to FILL afterwards because the map blit shares it.
     */
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Configured in init without filtering, anti-aliasing or dither so tile art stays sharp;
     * callers that change its colour, style or alpha put them back after drawing.
     */
    public final Paint spritePaint = new Paint();
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint friendlyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint enemyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint hpBgPaint = new Paint();
    public final Paint hpFillPaint = new Paint();
    public final Paint hpTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Guards position, path, camera, map, entity list, entry list, status and floating texts
     * between the ticker, the setters, touch handling and drawing.
     */
    public final Object lock = new Object();
    /**
     * Screen pixels per map pixel, recomputed by updateCamera from the view width.
     */
    public float zoom = 1.0F;
    /**
     * Player position in map pixels. In combat drawWorld overwrites it every frame from the focus
     * entity.
     */
    public int playerX = 100;
    public int playerY = 180;
    /**
     * Direction index produced by BitmapCache.directionIndex; the combat switch sets it to 1.
     */
    public int playerFacing = 2;
    /**
     * Current waypoint. pathTargetX below 0 is the only sign that no walk is in progress, and
     * tickWalk and currentState test exactly that.
     */
    public int pathTargetX = -1;
    public int pathTargetY = -1;
    /**
     * Final tap destination kept so tickWalk can re-plan toward it; -1 when there is none.
     */
    public int targetX = -1;
    public int targetY = -1;
    /** 每秒行走的世界像素数。 */
    public final float walkSpeed;
    /**
     * Fight model type used for the player when the focus entity is missing or its modelKind is
     * negative; -1 means no type, so no asset load happens.
     */
    public int fallbackKind;
    /**
     * Name drawn above the player, trimmed by setSelfName; when empty the focus entity's name is
     * used.
     */
    public String selfName;
    /**
     * 64 one-element bitmap arrays filled by init and handed to ModelCache.drawSprite in rotation
     * through spriteCounter.
     */
    public final Bitmap[][] spriteColorPools;
    /**
     * Single-slot array passed alongside each colour pool to ModelCache.drawSprite.
     */
    public final int[][] colorStack;
    /**
     * Waypoints as {x, y} pixel centres of grid cells, in walking order; the start cell is never
     * included.
     */
    public final ArrayList<int[]> pathNodes;
    /**
     * Text drawn at the top-left after everything else when non-empty.
     */
    public String overlayText;
    /**
     * Replaced as a whole by setEntities under the lock rather than edited in place.
     */
    public ArrayList<Entity> entities;
    /**
     * Copied by setEntries, so later changes to the caller's list do not show until it is set
     * again.
     */
    public ArrayList<MapEntry> entries;
    // 地图词条图标，按 MapTitle/Title.txt 指定的偏移与文字锚点绘制
    public final Bitmap[] titleIcons;
    /**
     * Per-slot icon anchor (initx, inity) and label anchor (nPointX, nPointY) read from the title
     * file; each is multiplied by iconMul and subtracted from the marker point.
     */
    public final int[] titleOffX;
    public final int[] titleOffY;
    public final int[] titlePointX;
    public final int[] titlePointY;
    /**
     * Label paint for entry markers; findEntryAt also resizes it to measure label widths.
     */
    public final Paint badgeTextPaint;
    /**
     * Used for the diamond entry markers and the follow ring; both leave it in FILL style.
     */
    public final Paint markerPaint;
    /**
     * Target label for drawTargetBar; never null, and cleared when combat ends.
     */
    public String targetName;
    /**
     * Floating numbers and words, at most 24 (the oldest is dropped); drawWorld removes each once
     * its lifetime has passed.
     */
    public final ArrayList<EntryData> floatingTexts;
    public String bannerText;
    /**
     * Multiplier for label, banner and target-bar text sizes, kept between 0.85 and 1.25 by
     * setUiTextMul.
     */
    public float uiTextScale;
    /**
     * Background and text paints for the status bubble drawn above entities.
     */
    public final Paint bubblePaint;
    public final Paint bubbleTextPaint;
    /**
     * Emptied at the end of every drawWorld pass.
     */
    public final RectF tmpRect;
    /**
     * Posted to the animation queue when the view is attached and removed when it is detached.
     */
    public final GameTask frameTicker;
    /**
     * Player status text from setStatus; a stun or sleep word in it locks input and, with no focus
     * entity, sets the player's drawn state.
     */
    public String statusText;

    /**
     * Every final field is assigned before init() runs, because init fills spriteColorPools,
     * configures badgeTextPaint and markerPaint, and loads the title icons into the arrays; a new
     * final field must be set above the init() call.
     */
    public GameSurfaceView(Context context) {
        super(context);
        walkSpeed = 160.0F;
        fallbackKind = -1;
        selfName = "";
        spriteColorPools = new Bitmap[64][];
        colorStack = new int[1][];
        pathNodes = new ArrayList<int[]>();
        overlayText = "";
        entities = new ArrayList<Entity>();
        entries = new ArrayList<MapEntry>();
        titleIcons = new Bitmap[TITLE_SIZE];
        titleOffX = new int[TITLE_SIZE];
        titleOffY = new int[TITLE_SIZE];
        titlePointX = new int[TITLE_SIZE];
        titlePointY = new int[TITLE_SIZE];
        badgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        targetName = "";
        floatingTexts = new ArrayList<EntryData>();
        bannerText = "";
        uiTextScale = 1.0F;
        new Paint();
        new Paint(Paint.ANTI_ALIAS_FLAG);
        new Paint(Paint.ANTI_ALIAS_FLAG);
        bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubbleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tmpRect = new RectF();
        frameTicker = new GameTask(this, 10);
        statusText = "";
        init();
    }

    /**
     * Same initialisation as the single-argument constructor, for inflation from layout XML with
     * attributes.
     */
    public GameSurfaceView(Context context, AttributeSet set) {
        super(context, set);
        walkSpeed = 160.0F;
        fallbackKind = -1;
        selfName = "";
        spriteColorPools = new Bitmap[64][];
        colorStack = new int[1][];
        pathNodes = new ArrayList<int[]>();
        overlayText = "";
        entities = new ArrayList<Entity>();
        entries = new ArrayList<MapEntry>();
        titleIcons = new Bitmap[TITLE_SIZE];
        titleOffX = new int[TITLE_SIZE];
        titleOffY = new int[TITLE_SIZE];
        titlePointX = new int[TITLE_SIZE];
        titlePointY = new int[TITLE_SIZE];
        badgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        targetName = "";
        floatingTexts = new ArrayList<EntryData>();
        bannerText = "";
        uiTextScale = 1.0F;
        new Paint();
        new Paint(Paint.ANTI_ALIAS_FLAG);
        new Paint(Paint.ANTI_ALIAS_FLAG);
        bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubbleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tmpRect = new RectF();
        frameTicker = new GameTask(this, 10);
        statusText = "";
        init();
    }

    /** 实体动作状态：3=昏迷，4=睡眠，5=工作/跟随，2=移动，0=站立。 */
    public static int entityState(Entity e) {
        // Stun is tested before sleep, so a status holding both words gives 3. A moveTarget of
        // Integer.MIN_VALUE means no pending move; any other value, or acting, counts as moving
        // (2) unless working or following already gave 5.
        if (isStun(e.status)) {
            return 3;
        }
        if (isSleep(e.status)) {
            return 4;
        }
        if (!e.working && !e.following) {
            if (!e.acting && e.moveTarget == Integer.MIN_VALUE) {
                return 0;
            }
            return 2;
        }
        return 5;
    }

    /** 精力值，限制在 0~500。 */
    public static float energyOf(Entity e) {
        // A null entity and a negative energy both give 0, and anything above 500 is capped: 620
        // gives 500, 240 gives 240.
        int clamped = 0;
        int energy;
        if (e != null) {
            energy = e.energyCurrent;
        } else {
            energy = 0;
        }
        if (energy >= 0) {
            clamped = energy;
        }
        return clamped > 500 ? 500 : clamped;
    }

    /** 每帧沿路点推进玩家位置，并在到达词条时通知界面。 */
    public static void tickWalk(GameSurfaceView view, float dt) {
        // Runs the walk under the lock, then reports to the activity outside it, so the activity's
        // callbacks, which re-enter this view through setTarget, do so without the lock held.
        boolean arrived;
        boolean stepped;
        synchronized (view.lock) {
            // Combat cancels any walk at once, without reporting arrival.
            if (view.inCombat) {
                view.pathTargetX = -1;
                view.pathNodes.clear();
                view.moving = false;
                arrived = false;
                stepped = false;
            } else if (view.pathTargetX >= 0) {
                // Pixel budget for this tick, at least 1. At 160 px/s, dt 0.016 gives 2 and dt
                // 0.005 gives 0.8, raised to 1.
                int budget = Math.max(1, (int) (view.walkSpeed * dt));
                stepped = false;
                while (true) {
                    if (budget <= 0) {
                        arrived = false;
                        break;
                    }
                    int dx = view.pathTargetX - view.playerX;
                    int dy = view.pathTargetY - view.playerY;
                    // Within a Manhattan distance of 2 the waypoint counts as reached and the
                    // player snaps onto it in the else branch.
                    if (Math.abs(dx) + Math.abs(dy) >= 2) {
                        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
                        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
                        // Only the dominant axis moves and a tie moves along Y. From (100,180) to
                        // (110,183): dx 10, dy 3, so the step is along X.
                        if (Math.abs(dx) > Math.abs(dy)) {
                            stepY = 0;
                        } else {
                            stepX = 0;
                        }
                        // A step covers at most 2 pixels and no more than the budget left: with dx
                        // 10 and budget 8 it is 2, with dx 1 it would be 1 (though that case is
                        // caught as reached).
                        int stepLen = stepX != 0 ? Math.abs(dx) : Math.abs(dy);
                        if (2 <= stepLen) {
                            stepLen = 2;
                        }
                        if (stepLen > budget) {
                            stepLen = budget;
                        }
                        int newX = stepLen * stepX + view.playerX;
                        int newY = stepLen * stepY + view.playerY;
                        Bitmap map = view.mapBitmap;
                        // The same 8 px margin applies in placePlayer and isWalkable. With no map
                        // bitmap, every position counts as in bounds.
                        boolean inBounds = !(map != null && (newX < 8 || newY < 8 || newX > map.getWidth() - 8
                                || newY > view.mapBitmap.getHeight() - 8));
                        // inBounds still refers to the first candidate, so an out-of-bounds
                        // primary step always leads to the snap-and-repath branch below, whatever
                        // the second axis offers.
                        if (!inBounds || !view.ignoreMapBlock && !view.isWalkable(newX, newY)) {
                            // 被挡住时改沿另一条轴走 2 像素
                            stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
                            stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
                            if (Math.abs(dx) > Math.abs(dy)) {
                                stepX = 0;
                            } else {
                                stepY = 0;
                            }
                            // The sideways step is always 2 pixels, regardless of the budget left,
                            // so budget can go below zero and end the loop.
                            newX = stepX * 2 + view.playerX;
                            newY = stepY * 2 + view.playerY;
                            if (stepX == 0 && stepY == 0 || !inBounds
                                    || !view.ignoreMapBlock && !view.isWalkable(newX, newY)) {
                                // 对齐到格子中心后重新寻路，次数用尽则停下
                                int px = view.playerX;
                                // Cell centre of the current cell: x 103 gives 103/16*16+8 = 104.
                                // The snap is taken only when that centre is walkable and differs
                                // from the position.
                                int gx = px / GRID * GRID + 8;
                                int py = view.playerY;
                                int gy = py / GRID * GRID + 8;
                                if ((gx != px || gy != py) && view.isWalkable(gx, gy)) {
                                    view.playerX = gx;
                                    view.playerY = gy;
                                }
                                // Each re-plan spends one of the count setTarget gave; a
                                // successful plan continues the loop at once without touching the
                                // budget.
                                int repath = view.repathCount;
                                if (repath > 0) {
                                    int tx = view.targetX;
                                    if (tx >= 0) {
                                        repath--;
                                        view.repathCount = repath;
                                        view.pathTo(tx, view.targetY);
                                        if (view.pathTargetX >= 0) {
                                            continue;
                                        }
                                    }
                                }
                                // Giving up ends the walk and clears the tap target, and it is
                                // reported as arrived so the entry check below still runs.
                                view.pathTargetX = -1;
                                view.targetX = -1;
                                view.targetY = -1;
                                view.pathNodes.clear();
                                view.pathIndex = 0;
                                view.moving = false;
                                arrived = true;
                                break;
                            }
                            stepLen = 2;
                        }
                        // Facing follows the step actually taken, including a sideways one.
                        view.playerFacing = BitmapCache.directionIndex(stepX, stepY, view.playerFacing);
                        view.playerX = newX;
                        view.playerY = newY;
                        // placePlayer rewrites the same coordinates, clamped to the 8-pixel
                        // margin.
                        view.placePlayer(newX, newY);
                        view.moving = true;
                        budget -= stepLen;
                    } else {
                        // The player lands exactly on the waypoint before the next one is loaded.
                        view.playerX = view.pathTargetX;
                        view.playerY = view.pathTargetY;
                        // After the last waypoint the walk ends and counts as arrived.
                        if (view.pathIndex + 1 >= view.pathNodes.size()) {
                            view.pathTargetX = -1;
                            view.pathNodes.clear();
                            view.pathIndex = 0;
                            view.moving = false;
                            arrived = true;
                            break;
                        }
                        int next = ++view.pathIndex;
                        int[] node = view.pathNodes.get(next);
                        int nextX = view.pathTargetX = node[0];
                        int nextY = view.pathTargetY = node[1];
                        // Facing turns toward the new waypoint immediately, before any pixel of it
                        // is walked.
                        view.playerFacing = BitmapCache.directionIndex(nextX - view.playerX, nextY - view.playerY,
                                view.playerFacing);
                        view.moving = true;
                    }
                    stepped = true;
                }
                // The camera follows each walking tick while the lock is still held.
                view.updateCamera();
            } else {
                arrived = false;
                stepped = false;
            }
        }
        Dispatcher listener = view.walkListener;
        // The entry check runs only when a pending entry exists and something happened this tick:
        // a step, an arrival, or a walk still in progress.
        if (listener != null && (stepped || arrived || view.moving)) {
            GameActivity activity = ((GameCommandHandler) listener).activity;
            if (activity.pendingEntry.length() > 0) {
                String pending = activity.pendingEntry;
                if (pending != null && pending.length() != 0 && !activity.entryWalkPaused) {
                    String entryName = activity.pendingEntry;
                    int px = activity.surfaceView.getPlayerX();
                    int py = activity.surfaceView.getPlayerY();
                    PcMapEngine engine = activity.mapEngine;
                    // Nearness is decided by the map engine; without an engine the player never
                    // counts as near.
                    boolean atEntry = engine != null && engine.isNearEntry(px, py, entryName);
                    if (!atEntry) {
                        PcMapEngine entryEngine = activity.mapEngine;
                        MapEntry entry = entryEngine != null ? entryEngine.findEntry(entryName) : null;
                        if (entry == null) {
                            if (!arrived) {
                                return;
                            }
                        } else {
                            // Entry centre is the rectangle's middle with width and height at
                            // least 1: x 200 and width 30 give 215, width 0 gives 200.
                            int entryX = Math.max(entry.width, 1) / 2 + entry.x;
                            int entryY = Math.max(entry.height, 1) / 2 + entry.y;
                            // While the walk is still going on nothing is sent; only an ended walk
                            // away from the entry triggers a retry.
                            if (!arrived) {
                                return;
                            }
                            // 走到后仍不在词条范围内，最多再补走两次
                            int retries = activity.entryRetryCount;
                            // Up to two extra walks to the entry centre are made; after that the
                            // command is sent even though the player is not near.
                            if (retries < 2) {
                                activity.entryRetryCount = retries + 1;
                                activity.surfaceView.setTarget(entryX, entryY);
                                return;
                            }
                        }
                    }
                    // This is also reached when the entry cannot be found and the walk has ended,
                    // so an unknown entry name is still sent as the command.
                    activity.runEntryCommand(entryName);
                }
            }
        }
    }

    /** 推进房间/战斗中的实体动画与状态，然后刷新实体列表。 */
    public static void tickRoom(GameSurfaceView view, float dt) {
        // With no battle object there is nothing to advance or copy.
        Battle room = view.roomWorld;
        if (room != null) {
            // In combat each entity is advanced here under the battle's own monitor; out of combat
            // the battle's step method does the work.
            if (view.inCombat) {
                synchronized (room) {
                    if (room.running) {
                        // One timestamp is shared by every entity check and by room.tick in this
                        // pass.
                        long now = System.currentTimeMillis();
                        // Animation counters advance only on every third tick of frameTick. The
                        // action and state checks still run every tick.
                        boolean advanceFrame = ++room.frameTick % 3 == 0;
                        for (Entity e : (Collection<Entity>) room.entities.values()) {
                            if (e != null) {
                                // own is set by drawWorld on the entity used for the
                                // player's own label. Such an entity, when not in combat and not
                                // joinable, loses its item and visible flags here.
                                if (e.own && !e.inCombat && !e.joinable && (e.item || e.visible)) {
                                    e.item = false;
                                    e.visible = false;
                                    e.marked = false;
                                    e.hidden = false;
                                }
                                // Items get none of the fight-image, motion or action handling.
                                if (!e.item) {
                                    // A protected entity keeps its images unless all three are
                                    // missing; every other entity asks for its fight image each
                                    // tick.
                                    if (!e.protect || e.fightImage == null && e.fightSprite == null && e.portrait == null) {
                                        room.ensureFightImage(e);
                                    }
                                    // updateMotion is used only when both assignedSide and
                                    // cooldownId are non-negative; otherwise updateIdle.
                                    if (e.assignedSide >= 0 && e.cooldownId >= 0) {
                                        room.updateMotion(e);
                                    } else {
                                        room.updateIdle(e);
                                    }
                                    // An entity with no fight sprite, fight image or portrait is
                                    // driven by counters alone. Actions 1 and 2 fall back to 3
                                    // once finished or once actionUntil has passed, and the
                                    // model loading below is skipped.
                                    if (!e.protect && e.fightImage == null) {
                                        TileState fightSprite = e.fightSprite;
                                        if (fightSprite == null && e.portrait == null) {
                                            e.hidden = false;
                                            if (e.action <= 0) {
                                                e.action = 3;
                                            }
                                            // actionTick wraps past 10000 here. In the branch
                                            // below it is level that wraps, while actionTick keeps
                                            // counting.
                                            if (advanceFrame && ++e.actionTick > 10000) {
                                                e.actionTick = 0;
                                            }
                                            boolean finished = FightCache.isReady(fightSprite, e.action,
                                                    e.actionTick);
                                            long pause = e.actionUntil;
                                            if (pause > 0L && pause <= now) {
                                                finished = true;
                                            }
                                            int state = e.action;
                                            if (state != 1 && state != 2 || !finished) {
                                                continue;
                                            }
                                            e.action = 3;
                                            e.actionTick = 0;
                                            e.actionUntil = 0L;
                                            e.acting = false;
                                            continue;
                                        }
                                    }
                                    // A non-positive action is treated as the idle action 3 before
                                    // any frame logic.
                                    if (e.action <= 0) {
                                        e.action = 3;
                                    }
                                    // level is the frame counter for this path and wraps to 0 past
                                    // 10000; actionTick advances alongside it.
                                    if (advanceFrame) {
                                        int frame = ++e.level;
                                        e.actionTick++;
                                        if (frame > 10000) {
                                            e.level = 0;
                                        }
                                    }
                                    TileState fightSprite = e.fightSprite;
                                    // The current fight model is kept only when its image is
                                    // usable, index does not disagree with modelKind, and either
                                    // modelKind is negative or the fight image is also usable. Any other
                                    // case reloads using modelKind, with negatives treated as 0.
                                    reload: {
                                        if (fightSprite != null) {
                                            Bitmap image = fightSprite.image;
                                            if (image != null && !image.isRecycled()) {
                                                int index = e.index;
                                                int modelKind;
                                                if (index < 0 || (modelKind = e.modelKind) < 0 || index == modelKind) {
                                                    if (e.modelKind < 0) {
                                                        break reload;
                                                    }
                                                    Bitmap fightImage = e.fightImage;
                                                    if (fightImage != null && !fightImage.isRecycled()) {
                                                        break reload;
                                                    }
                                                }
                                            }
                                        }
                                        int modelType = e.modelKind;
                                        if (modelType < 0) {
                                            modelType = 0;
                                        }
                                        // Loading by modelKind; if that gives no usable image,
                                        // ensureFightImage is asked once more.
                                        room.loadFightModel(e, modelType);
                                        TileState loaded = e.fightSprite;
                                        Bitmap loadedImage;
                                        if (loaded == null || (loadedImage = loaded.image) == null
                                                || loadedImage.isRecycled()) {
                                            room.ensureFightImage(e);
                                        }
                                    }
                                    e.hidden = false;
                                    // Actions 1 and 2 keep acting true while they play and
                                    // return to 3 when finished. Any other action returns to 3
                                    // once a non-zero actionUntil has passed.
                                    int state = e.action;
                                    if (state != 1 && state != 2) {
                                        long pause = e.actionUntil;
                                        if (pause > 0L && pause <= now) {
                                            e.actionUntil = 0L;
                                            e.acting = false;
                                            e.action = 3;
                                        }
                                    } else if (FightCache.isReady(e.fightSprite, state, e.actionTick)) {
                                        e.action = 3;
                                        e.actionTick = 0;
                                        e.actionUntil = 0L;
                                        e.acting = false;
                                    } else {
                                        e.acting = true;
                                    }
                                    // Called after the action state has settled, so motion sees
                                    // the updated action.
                                    room.updateMotion(e);
                                }
                            }
                        }
                        room.pending.size();
                        // The battle's own tick runs after every entity has been advanced.
                        room.tick(now);
                        room.pending.size();
                    }
                }
            } else if (!room.step(dt)) {
                return;
            }
            // setEntities keeps only entities the battle still holds as the same instance.
            view.setEntities(room.getEntities());
        }
    }

    /** 画字，超过 maxWidth 时在裁剪区内循环滚动。 */
    public static void drawClippedText(Canvas canvas, String text, float cx, float y, Paint paint, float maxWidth) {
        // Null canvas or empty text draws nothing.
        if (canvas == null || text.length() == 0)
            return;
        float w = paint.measureText(text);
        if (w <= maxWidth) {
            canvas.drawText(text, cx, y, paint);
            return;
        }
        // Two copies are drawn one period apart so that as the first scrolls out on the left the
        // second follows. Width 100 in a 56 box gives period 156; at 2000 ms into the 4 s cycle
        // the phase is 78, so the first copy starts 106 left of centre.
        float period = w + maxWidth;
        float phase = (System.currentTimeMillis() % 4000L) / 4000f * period;
        float left = cx - maxWidth / 2f;
        float tx = left - phase;
        // The clip is restored through the saved count, and the paint's alignment is put back, so
        // callers see no change.
        int save = canvas.save();
        canvas.clipRect(left, y - paint.getTextSize(), cx + maxWidth / 2f, y + 4);
        Paint.Align oldAlign = paint.getTextAlign();
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(text, tx, y, paint);
        canvas.drawText(text, tx + period, y, paint);
        paint.setTextAlign(oldAlign);
        canvas.restoreToCount(save);
    }

    /**
     * Negatives show as 0 and values under 10000 as plain digits. A whole multiple of 10000 shows
     * as "N万" (30000 gives 3万); a multiple of 1000 gets one decimal (12000 gives 1.2万); anything
     * else stays plain (12345 stays 12345).
     */
    public static String formatWan(long value) {
        if (value < 0)
            value = 0;
        if (value < 10000)
            return String.valueOf(value);
        long wan = value / 10000;
        long rest = value % 10000;
        if (rest == 0)
            return wan + "万";
        if (value % 1000 != 0)
            return String.valueOf(value);
        return wan + "." + (rest / 1000) + "万";
    }

    /**
     * Null-safe substring test for the stun word.
     */
    public static boolean isStun(String s) {
        return s != null && s.indexOf("昏迷") >= 0;
    }

    /**
     * Null-safe; any of the three sleep words matches.
     */
    public static boolean isSleep(String s) {
        return s != null && s.length() != 0
                && (s.indexOf("睡梦") >= 0 || s.indexOf("睡着") >= 0 || s.indexOf("睡眠") >= 0);
    }

    /**
     * Paints one frame: map, entry markers and follow ring, other entities with labels and
     * bubbles, the player with name and bars, the target bar, the top energy bar, effects,
     * floating texts, banner and overlay, in that order so later items overlap earlier ones.
     */
    public final void drawWorld(Canvas canvas) {
        canvas.drawColor(Color.rgb(12, 10, 8));
        long now = System.currentTimeMillis();
        // The battle's entity list is used in combat, or when the battle itself reports combat;
        // otherwise the view's own filtered list is drawn.
        boolean showList;
        if (!inCombat) {
            Battle room = roomWorld;
            showList = room != null && room.isInCombat();
        } else {
            showList = true;
        }
        List<Entity> list = null;
        if (showList) {
            Battle room = roomWorld;
            if (room != null) {
                // Any failure while reading the battle list leaves list null, so the view's own
                // entity list is drawn instead.
                try {
                    list = room.getEntities();
                } catch (Throwable ignored) {
                    list = null;
                }
            }
        }

        // Map, entities and player are drawn under the lock so tickWalk and the setters cannot
        // move them mid-frame.
        synchronized (lock) {
            Bitmap map = mapBitmap;
            if (map != null && !map.isRecycled() && getWidth() > 0) {
                // Source rectangle covers the visible map area plus one pixel, clipped to the
                // bitmap. At width 1080 and zoom 2.8125, 384 map pixels plus one are taken from
                // viewX.
                float vw = getWidth() / zoom;
                float vh = getHeight() / zoom;
                Rect srcRect = new Rect(viewX, viewY,
                        Math.min(map.getWidth(), (int) (viewX + vw + 1.0F)),
                        Math.min(map.getHeight(), (int) (viewY + vh + 1.0F)));
                // The source area is scaled by zoom into the top-left of the canvas, so a short
                // map leaves the rest of the dark fill showing.
                canvas.drawBitmap(map, srcRect,
                        new RectF(0.0F, 0.0F, srcRect.width() * zoom + 0.0F, srcRect.height() * zoom + 0.0F),
                        bitmapPaint);
                if (!inCombat) {
                    drawEntryMarkers(canvas, map.getWidth());
                    // The followed entity gets a green ring of radius 14 map pixels, stroke at
                    // least 2 screen pixels.
                    if (followX >= 0) {
                        markerPaint.setStyle(Paint.Style.STROKE);
                        markerPaint.setStrokeWidth(Math.max(1.0F, zoom) * 2.0F);
                        markerPaint.setColor(Color.rgb(120, 230, 120));
                        canvas.drawCircle((followX - viewX) * zoom, (followY - viewY) * zoom, zoom * 14.0F, markerPaint);
                        markerPaint.setStyle(Paint.Style.FILL);
                    }
                }
                float scale = zoom;
                int drawLayer = renderLayer;
                // Colour pools restart from slot 0 each frame.
                spriteCounter = 0;
                Battle spriteRoom = roomWorld;
                SpriteCache spriteCache = spriteRoom != null ? spriteRoom.getSpriteCache() : null;
                for (Entity e : list == null ? entities : list) {
                    // Removed, own and hidden entities are never drawn here; the own entity is
                    // drawn later as the player.
                    if (e == null || e.removed || e.own || e.hidden)
                        continue;
                    long ownId = selfId;
                    if (ownId > 0L && e.entityId == ownId)
                        continue;
                    // Travelling entities are not drawn; at most a detail request is made for
                    // them.
                    if (Battle.isTraveling(e)) {
                        if (Battle.needsHawkerLookup(e)) {
                            Battle room = roomWorld;
                            if (room != null) {
                                room.requestDetail(e);
                            }
                        }
                        continue;
                    }
                    if (inCombat && Battle.isHawker(e))
                        continue;
                    // Effects tied to this entity are moved to its map point before anything is
                    // drawn.
                    MagicEffectManager effects = effectPlayer;
                    if (effects != null) {
                        long pid = e.entityId;
                        if (pid > 0L) {
                            effects.moveEffects(pid, e.mapX, e.mapY);
                        }
                    }
                    // Map-to-screen projection; the entity's feet sit at this point.
                    float screenX = (e.mapX - viewX) * zoom + 0.0F;
                    float screenY = (e.mapY - viewY) * zoom + 0.0F;
                    // 传送门、公共 NPC、可见物与尸体按简单形状绘制
                    boolean staticShape;
                    if (!Battle.isPortalName(e.name) && !Battle.isNpcName(e.name) && !e.visible) {
                        String title = e.title;
                        staticShape = title != null && title.indexOf("尸体") >= 0;
                    } else {
                        staticShape = true;
                    }
                    boolean item = e.item;
                    boolean drawn;
                    // The map model is used only when its kind equals modelKind and order is
                    // negative or also equals modelKind. In combat this branch never draws, so the
                    // fight-image path below takes over.
                    if (!item && !e.joinable && !e.inCombat && !staticShape) {
                        TileCell model = e.mapModel;
                        TileCell usable;
                        if (model != null) {
                            Bitmap image = model.image;
                            if (image != null && !image.isRecycled()) {
                                usable = e.mapModel;
                                int modelKind = e.modelKind;
                                if (usable.kind == modelKind) {
                                    int order = e.order;
                                    if (order >= 0 && order != modelKind) {
                                        usable = null;
                                    }
                                } else {
                                    usable = null;
                                }
                            } else {
                                usable = null;
                            }
                        } else {
                            usable = null;
                        }
                        if (inCombat || usable == null) {
                            drawn = false;
                        } else {
                            // Frame picked from the entity's state, facing and level counter.
                            int frame = ModelCache.frameIndex(usable, entityState(e), e.facing, e.level);
                            Bitmap[] pool = spriteColorPools[spriteCounter % 64];
                            spriteCounter++;
                            ModelCache.drawSprite(canvas, usable, frame, screenX, screenY, scale, e.mapX, e.mapY,
                                    drawLayer, pool, colorStack, spritePaint);
                            drawn = true;
                        }
                    } else {
                        // Static shapes that are not items request detail from the battle every
                        // frame they are drawn.
                        if (staticShape && !item) {
                            Battle room = roomWorld;
                            if (room != null) {
                                room.requestDetail(e);
                            }
                        }
                        // Without a sprite cache nothing is drawn here and the fallbacks below
                        // take over.
                        if (spriteCache == null) {
                            drawn = false;
                        } else {
                            // Shape choice: joinable uses modelKind when it is 1 to 3, else 3.
                            // Static shapes use 2. Others use modelKind, or 2 when the name
                            // contains "尸体".
                            int shape = e.modelKind;
                            if (e.joinable) {
                                if (shape <= 0 || shape > 3) {
                                    shape = 3;
                                }
                            } else if (!staticShape) {
                                String name = e.name;
                                if (name != null && name.indexOf("尸体") >= 0) {
                                    shape = 2;
                                }
                            } else {
                                shape = 2;
                            }
                            // Combat entities that are locked are drawn with the locked variant.
                            boolean lockedChest = e.inCombat && e.locked;
                            spriteCache.drawSprite(canvas, shape, e.level, screenX, screenY, scale, spritePaint,
                                    lockedChest);
                            drawn = true;
                        }
                    }
                    // Combat entities fall back to fight sprites and images; non-combat ones to
                    // portraits, then to the map-model chain further down.
                    if (!drawn) {
                        if (inCombat) {
                            // action 4 persists only while the status contains "昏迷" or hp is
                            // at or below zero; otherwise it is turned back to 3.
                            if (e.action == 4) {
                                String status = e.status;
                                if ((status == null || status.indexOf("昏迷") < 0) && e.hp > 0L) {
                                    e.action = 3;
                                    e.actionTick = 0;
                                }
                            }
                            // 模型类型变了且名字对不上时丢弃旧的战斗图
                            TileState fightSprite = e.fightSprite;
                            int modelKind;
                            int spriteIndex;
                            if (fightSprite != null && (modelKind = e.modelKind) >= 0 && (spriteIndex = fightSprite.index) >= 0
                                    && spriteIndex != modelKind) {
                                String expected = ModelNames.nameOf(modelKind);
                                String label;
                                if (expected == null || expected.length() == 0 || (label = fightSprite.label) == null
                                        || !expected.equals(label)) {
                                    e.fightSprite = null;
                                    e.fightImage = null;
                                    e.index = -1;
                                    fightSprite = null;
                                }
                            } else {
                                // Without a fight sprite, a stored index that disagrees with
                                // modelKind also drops the images unless both resolve to the same
                                // non-empty model name.
                                int index = e.index;
                                if (index >= 0) {
                                    int entityKind = e.modelKind;
                                    if (entityKind >= 0 && index != entityKind) {
                                        String indexName = ModelNames.nameOf(index);
                                        String kindName = ModelNames.nameOf(e.modelKind);
                                        if (indexName == null || kindName == null || indexName.length() == 0 || !indexName.equals(kindName)) {
                                            e.fightSprite = null;
                                            e.fightImage = null;
                                            e.index = -1;
                                            fightSprite = null;
                                        }
                                    }
                                }
                            }
                            Bitmap picture;
                            Bitmap spriteBitmap;
                            if (fightSprite != null && (spriteBitmap = fightSprite.image) != null && !spriteBitmap.isRecycled()) {
                                picture = fightSprite.image;
                            } else {
                                Bitmap fightImage = e.fightImage;
                                if (fightImage != null && !fightImage.isRecycled()) {
                                    picture = e.fightImage;
                                } else {
                                    picture = null;
                                }
                            }
                            // Fallback order for a missing picture: ensureFightImage, then the
                            // fight sprite or fight image it produced, then a direct asset load.
                            if (picture == null) {
                                Battle room = roomWorld;
                                if (room != null) {
                                    room.ensureFightImage(e);
                                    fightSprite = e.fightSprite;
                                    Bitmap reloaded;
                                    if (fightSprite != null && (reloaded = fightSprite.image) != null && !reloaded.isRecycled()) {
                                        picture = fightSprite.image;
                                    } else {
                                        Bitmap fightImage = e.fightImage;
                                        if (fightImage != null && !fightImage.isRecycled()) {
                                            picture = e.fightImage;
                                        }
                                    }
                                }
                            }
                            // Direct asset load is kept only when its label equals the expected
                            // name for the type; the result is stored on the entity so later
                            // frames skip the load.
                            if (picture == null) {
                                int modelType = e.modelKind;
                                if (modelType < 0) {
                                    modelType = 0;
                                }
                                TileState loaded = FightCache.loadFight(getContext().getAssets(), modelType);
                                if (loaded != null) {
                                    Bitmap loadedImage = loaded.image;
                                    if (loadedImage != null && !loadedImage.isRecycled()) {
                                        String expected = ModelNames.nameOf(modelType);
                                        if (expected != null && expected.length() > 0 && expected.equals(loaded.label)) {
                                            e.fightSprite = loaded;
                                            picture = e.fightImage = loaded.image;
                                            e.index = modelType;
                                            fightSprite = loaded;
                                        }
                                    }
                                }
                            }
                            // A non-positive action is drawn and stored as 3.
                            if (picture != null) {
                                int state = e.action;
                                int action = state > 0 ? state : 3;
                                if (state <= 0) {
                                    e.action = 3;
                                }
                                int frame;
                                Bitmap spriteBitmap2;
                                if (fightSprite != null && (spriteBitmap2 = fightSprite.image) != null && !spriteBitmap2.isRecycled()) {
                                    drawn = true;
                                    // The low bit of e.side selects the sprite side; for the player
                                    // it is written from assignedSide further down.
                                    frame = FightCache.pickFrame(fightSprite, action, e.side & 1, e.actionTick);
                                } else {
                                    drawn = true;
                                    // Fallback when only a bare sheet exists: up to 4 frames per
                                    // side, changing every 8 ticks. Example: 8 tiles, side 1,
                                    // actionTick 20 gives 4 + 2 = 6.
                                    int count = BitmapCache.tileCount(picture);
                                    frame = Math.min(count - 1,
                                            (e.side & 1) * Math.min(4, Math.max(1, count / 2))
                                                    + e.actionTick / 8 % Math.max(1, Math.min(4, count / 2)));
                                }
                                BitmapCache.drawTile(canvas, picture, frame, screenX, screenY, scale, spritePaint);
                            } else {
                                // No image at all: a 36-unit portrait if present, otherwise a grey
                                // disc with a light outline as a placeholder.
                                drawn = true;
                                Bitmap portrait = e.portrait;
                                if (portrait != null) {
                                    float ds = scale * 36.0F;
                                    float half = ds / 2.0F;
                                    canvas.drawBitmap(portrait, null,
                                            new RectF(screenX - half, screenY - ds, half + screenX, screenY),
                                            spritePaint);
                                } else {
                                    spritePaint.setColor(Color.argb(200, 70, 78, 92));
                                    float cy = screenY - scale * 20.0F;
                                    canvas.drawCircle(screenX, cy, scale * 13.0F, spritePaint);
                                    spritePaint.setStyle(Paint.Style.STROKE);
                                    spritePaint.setStrokeWidth(scale * 2.0F);
                                    spritePaint.setColor(Color.rgb(180, 190, 210));
                                    canvas.drawCircle(screenX, cy, 15.0F * scale, spritePaint);
                                    spritePaint.setStyle(Paint.Style.FILL);
                                    spritePaint.setColor(Color.WHITE);
                                }
                            }
                        } else {
                            // Out of combat with no model drawn: the small portrait sheet animates
                            // while acting or while actionUntil lies ahead, then the large
                            // portrait at 32 units.
                            Bitmap small = e.portraitSmall;
                            if (small != null) {
                                int count = BitmapCache.tileCount(small);
                                BitmapCache.drawTile(canvas, small,
                                        BitmapCache.frameIndex(
                                                e.acting || e.actionUntil > System.currentTimeMillis(),
                                                e.facing, now, count),
                                        screenX, screenY, scale, spritePaint);
                                drawn = true;
                            } else {
                                Bitmap portrait = e.portrait;
                                if (portrait != null) {
                                    float ds = scale * 32.0F;
                                    float half = ds / 2.0F;
                                    canvas.drawBitmap(portrait, null,
                                            new RectF(screenX - half, screenY - ds, half + screenX, screenY),
                                            spritePaint);
                                    drawn = true;
                                }
                            }
                        }
                    }
                    // The out-of-combat fallback tries, in order: a freshly loaded map model
                    // (kind must match modelKind unless modelKind is negative), the small portrait,
                    // the large portrait, and a gold dot for special entities.
                    fallback: {
                        if (!drawn && !inCombat) {
                            Battle room;
                            if (!e.item && !e.joinable && !e.inCombat && (room = roomWorld) != null) {
                                room.loadMapModel(e);
                                TileCell model = e.mapModel;
                                if (model != null) {
                                    Bitmap image = model.image;
                                    if (image != null && !image.isRecycled()) {
                                        int modelKind = e.modelKind;
                                        if (modelKind < 0 || e.mapModel.kind == modelKind) {
                                            int frame = ModelCache.frameIndex(e.mapModel, entityState(e), e.facing,
                                                    e.level);
                                            Bitmap[] pool = spriteColorPools[spriteCounter % 64];
                                            spriteCounter++;
                                            ModelCache.drawSprite(canvas, e.mapModel, frame, screenX, screenY, scale,
                                                    e.mapX, e.mapY, drawLayer, pool, colorStack, spritePaint);
                                            break fallback;
                                        }
                                    }
                                }
                                Bitmap small = e.portraitSmall;
                                if (small != null && !small.isRecycled()) {
                                    int count = BitmapCache.tileCount(e.portraitSmall);
                                    int frame = BitmapCache.frameIndex(
                                            e.acting || e.actionUntil > System.currentTimeMillis(),
                                            e.facing, now, count);
                                    BitmapCache.drawTile(canvas, e.portraitSmall, frame, screenX, screenY, scale,
                                            spritePaint);
                                    break fallback;
                                }
                                Bitmap portrait = e.portrait;
                                if (portrait != null) {
                                    float ds = scale * 32.0F;
                                    float half = ds / 2.0F;
                                    canvas.drawBitmap(portrait, null,
                                            new RectF(screenX - half, screenY - ds, half + screenX, screenY),
                                            spritePaint);
                                    break fallback;
                                }
                            }
                            // Last resort for items, joinable or combat entities, portals and
                            // NPCs: a gold dot 16 units above the feet.
                            if (e.item || e.joinable || e.inCombat || Battle.isPortalName(e.name)
                                    || Battle.isNpcName(e.name)) {
                                spritePaint.setColor(Color.rgb(220, 180, 60));
                                canvas.drawCircle(screenX, screenY - scale * 16.0F, scale * 8.0F, spritePaint);
                                spritePaint.setColor(Color.WHITE);
                            }
                        }
                    }
                    // 目标高亮
                    if (e.entityId == targetId) {
                        bitmapPaint.setStyle(Paint.Style.STROKE);
                        bitmapPaint.setStrokeWidth(Math.max(1.0F, scale) * 2.5F);
                        bitmapPaint.setColor(Color.rgb(70, 210, 255));
                        // Target ring is an ellipse 44 by 20 map units, centred 4 units above the
                        // feet.
                        float rx = scale * 22.0F;
                        float ry = scale * 10.0F;
                        float cy = screenY - scale * 4.0F;
                        canvas.drawOval(new RectF(screenX - rx, cy - ry, rx + screenX, cy + ry), bitmapPaint);
                        bitmapPaint.setStyle(Paint.Style.FILL);
                        bitmapPaint.setColor(Color.WHITE);
                    }
                    if (inCombat && !e.item) {
                        // drawEnergyBar returns at once for anyone other than the player's own
                        // entity.
                        drawEnergyBar(canvas, e, screenX, screenY, scale, now);
                    }
                    String display = e.name;
                    // In-combat entities show their note after the name as "name <note>", with
                    // "柜子" standing in for a null name.
                    if (e.inCombat) {
                        String note = e.note;
                        if (note != null && note.length() > 0) {
                            StringBuilder builder = new StringBuilder();
                            if (display == null) {
                                display = "柜子";
                            }
                            display = builder.append(display).append(" <").append(e.note).append(">").toString();
                        }
                    }
                    // 名字还是占位词时向战斗数据查真实名字
                    if (inCombat && !e.item && Battle.isPlaceholderName(display)) {
                        Battle room = roomWorld;
                        if (room != null) {
                            display = room.lookupName(e.entityId);
                            if (display.length() > 0 && !Battle.isPlaceholderName(display)) {
                                e.name = display;
                            } else {
                                display = "某人";
                            }
                        } else {
                            display = "某人";
                        }
                    }
                    if (display != null && display.length() > 0) {
                        // Items and joinable entities get a smaller label (16 versus 18)
                        // and a lower offset (26 versus 48 world px, scaled).
                        boolean smallLabel = e.item || e.joinable;
                        // Long labels scroll inside a 56-unit box only in combat, for joinable
                        // entities or those the battle says need it.
                        boolean scroll = inCombat && roomWorld != null && (e.joinable || Battle.needsScroll(e));
                        float gap = (smallLabel ? 26.0F : 48.0F) * scale;
                        Paint labelPaint;
                        if (!smallLabel && !staticShape) {
                            if (e.friendly) {
                                labelPaint = friendlyPaint;
                            } else {
                                labelPaint = enemyPaint;
                            }
                        } else {
                            labelPaint = titlePaint;
                        }
                        float savedSize = labelPaint.getTextSize();
                        int savedColor = labelPaint.getColor();
                        // Text size is 16 or 18, times the larger of 1 and 0.9 x zoom, times
                        // uiTextScale. At zoom 2.8125 and scale 1 an 18 label becomes about 45.6
                        // px.
                        labelPaint.setTextSize((smallLabel ? 16.0F : 18.0F) * Math.max(1.0F, scale * 0.9F) * uiTextScale);
                        labelPaint.setTextAlign(Paint.Align.CENTER);
                        // Colour priority: locked purple, then the flash yellow, then target cyan,
                        // then friendly green; out of combat the chosen paint keeps its own
                        // colour.
                        if (e.inCombat && e.locked) {
                            labelPaint.setColor(Color.rgb(220, 120, 255));
                        } else if (inCombat && highlightId == e.entityId && now < highlightUntil) {
                            labelPaint.setColor(Color.rgb(255, 255, 120));
                        } else if (inCombat && e.entityId == targetId) {
                            labelPaint.setColor(Color.rgb(80, 220, 255));
                        } else if (inCombat && e.friendly) {
                            labelPaint.setColor(Color.rgb(13, 240, 141));
                        }
                        if (scroll) {
                            drawClippedText(canvas, display, screenX, screenY - gap, labelPaint, scale * 56.0F);
                        } else {
                            canvas.drawText(display, screenX, screenY - gap, labelPaint);
                        }
                        // Size and colour are restored because the same paints serve every entity
                        // label.
                        labelPaint.setColor(savedColor);
                        labelPaint.setTextSize(savedSize);
                    }
                    // 状态气泡
                    if (!e.item) {
                        String bubble = e.statusText;
                        // The bubble shows only while bubbleUntil is still in the future.
                        if (bubble != null && bubble.length() > 0 && e.bubbleUntil > now) {
                            bubblePaint.setColor(Color.argb(210, 255, 250, 230));
                            bubbleTextPaint.setColor(Color.rgb(40, 30, 20));
                            bubbleTextPaint.setTextAlign(Paint.Align.CENTER);
                            bubbleTextPaint.setTextSize(Math.max(1.0F, scale) * 13.0F);
                            // Bubble width is the text width plus 16 units; it is drawn 48 units
                            // above the feet with its text 6 units above its bottom.
                            float tw = scale * 16.0F + bubbleTextPaint.measureText(e.statusText);
                            float ty = screenY - scale * 48.0F;
                            float half = tw / 2.0F;
                            canvas.drawRoundRect(new RectF(screenX - half, ty - scale * 22.0F, half + screenX, ty),
                                    8.0F, 8.0F, bubblePaint);
                            canvas.drawText(e.statusText, screenX, ty - scale * 6.0F, bubbleTextPaint);
                        }
                    }
                }

                // 玩家角色
                int focusX = playerX;
                int focusY = playerY;
                Battle focusRoom = roomWorld;
                Entity self = focusRoom != null ? focusRoom.getFocusEntity() : null;
                if (inCombat) {
                    Battle room = roomWorld;
                    if (room != null) {
                        if (self == null) {
                            long id = selfId;
                            if (id > 0L) {
                                self = room.getEntity(id);
                            }
                        }
                        // In combat the view's player position is overwritten from the entity
                        // every frame.
                        if (self != null) {
                            focusX = self.mapX;
                            focusY = self.mapY;
                            playerX = focusX;
                            playerY = focusY;
                        }
                    }
                }
                // Effects for both the self id and the focus entity id are moved to the player's
                // point.
                MagicEffectManager effects = effectPlayer;
                if (effects != null) {
                    long id = selfId;
                    if (id > 0L) {
                        effects.moveEffects(id, focusX, focusY);
                    }
                    if (self != null) {
                        long sid = self.entityId;
                        if (sid > 0L) {
                            effectPlayer.moveEffects(sid, focusX, focusY);
                        }
                    }
                }
                float fx = (focusX - viewX) * zoom + 0.0F;
                float fy = (focusY - viewY) * zoom + 0.0F;
                TileCell model = playerModel;
                Bitmap modImage;
                // Out of combat the view's player model wins; the focus entity's map model is used
                // only when the view's own is missing or unusable.
                if ((model == null || (modImage = model.image) == null || modImage.isRecycled()) && self != null) {
                    TileCell mapModel = self.mapModel;
                    if (mapModel != null) {
                        Bitmap mapModelImage = mapModel.image;
                        if (mapModelImage != null && !mapModelImage.isRecycled()) {
                            model = self.mapModel;
                        }
                    }
                }
                // Out of combat with any usable model the player is drawn as a map sprite; in
                // combat the fight chain below runs; otherwise the fallback sheet or a green dot.
                if (!inCombat && model != null) {
                    int state = currentState();
                    int facing = playerFacing;
                    int frameNo = playerFrame;
                    // When not walking, facing comes from the low 2 bits of self.facing and the
                    // frame from self.level. While walking, the view's facing is written back into
                    // self.facing.
                    if (state != 2 && self != null) {
                        facing = 3 & self.facing;
                        playerFacing = facing;
                        frameNo = self.level;
                    } else if (self != null) {
                        self.facing = facing & 3;
                    }
                    int fidx = ModelCache.frameIndex(model, state, facing, frameNo);
                    Bitmap[] pool = spriteColorPools[spriteCounter % 64];
                    spriteCounter++;
                    ModelCache.drawSprite(canvas, model, fidx, fx, fy, scale, playerX, playerY, drawLayer, pool,
                            colorStack, spritePaint);
                } else if (inCombat) {
                    if (self != null) {
                        if (self.action <= 0) {
                            self.action = 3;
                        }
                        // The player's fight image is requested each frame it is missing or
                        // recycled.
                        if (roomWorld != null) {
                            TileState selfSprite = self.fightSprite;
                            if (selfSprite != null) {
                                Bitmap selfImage = selfSprite.image;
                                if (selfImage == null || selfImage.isRecycled()) {
                                    roomWorld.ensureFightImage(self);
                                }
                            } else {
                                roomWorld.ensureFightImage(self);
                            }
                        }
                    }
                    // The fight model type is the entity's modelKind, or fallbackKind when there is
                    // no entity or modelKind is negative.
                    int pType;
                    if (self == null || (pType = self.modelKind) < 0) {
                        pType = -1;
                    }
                    if (pType < 0) {
                        pType = fallbackKind;
                    }
                    // Player fight image priority: the entity's own fight sprite, then
                    // defaultSprite, then an asset load by type. The result is written back to the
                    // entity below.
                    TileState fightSprite;
                    TileState selfSprite;
                    Bitmap selfImage;
                    if (self != null && (selfSprite = self.fightSprite) != null && (selfImage = selfSprite.image) != null
                            && !selfImage.isRecycled()) {
                        fightSprite = self.fightSprite;
                    } else {
                        fightSprite = null;
                    }
                    Bitmap spriteBitmap;
                    if (fightSprite == null || (spriteBitmap = fightSprite.image) == null || spriteBitmap.isRecycled()) {
                        TileState sprite = defaultSprite;
                        if (sprite != null) {
                            Bitmap spriteImage = sprite.image;
                            if (spriteImage != null && !spriteImage.isRecycled()) {
                                fightSprite = defaultSprite;
                            }
                        }
                    }
                    Bitmap spriteBitmap2;
                    if ((fightSprite == null || (spriteBitmap2 = fightSprite.image) == null || spriteBitmap2.isRecycled())
                            && pType >= 0) {
                        TileState loaded = FightCache.loadFight(getContext().getAssets(), pType);
                        if (loaded != null) {
                            Bitmap loadedImage = loaded.image;
                            if (loadedImage != null && !loadedImage.isRecycled()) {
                                fightSprite = loaded;
                            }
                        }
                    }
                    // 主角战斗图回填，下帧直接使用
                    if (fightSprite != null && self != null) {
                        Bitmap img = fightSprite.image;
                        if (img != null && !img.isRecycled()) {
                            self.fightSprite = fightSprite;
                            self.fightImage = fightSprite.image;
                            if (pType >= 0) {
                                self.index = pType;
                            }
                        }
                    }
                    // The sheet to draw comes from the chosen fight sprite, then the entity's
                    // fight image, then defaultBitmap.
                    Bitmap sheet;
                    Bitmap spriteBitmap3;
                    if (fightSprite != null && (spriteBitmap3 = fightSprite.image) != null && !spriteBitmap3.isRecycled()) {
                        sheet = fightSprite.image;
                    } else {
                        sheet = null;
                    }
                    if (sheet == null && self != null) {
                        Bitmap fightImage = self.fightImage;
                        if (fightImage != null && !fightImage.isRecycled()) {
                            sheet = self.fightImage;
                        }
                    }
                    if (sheet == null) {
                        Bitmap fallbackImage = defaultBitmap;
                        if (fallbackImage != null && !fallbackImage.isRecycled()) {
                            sheet = defaultBitmap;
                        }
                    }
                    if (sheet != null) {
                        int action;
                        if (self == null || (action = self.action) <= 0) {
                            action = 3;
                        }
                        String status;
                        // The knocked-down action 4 is kept only while stunned or at zero HP;
                        // otherwise it is drawn and stored as 3.
                        if (action == 4 && ((self == null || (status = self.status) == null
                                || status.indexOf("昏迷") < 0) && (self == null || self.hp > 0L))) {
                            if (self != null) {
                                self.action = 3;
                            }
                            action = 3;
                        }
                        // Side comes from assignedSide: 1 or 0 sets it directly, anything else
                        // keeps the low bit of self.side. self.side is then overwritten with just
                        // that bit.
                        int side;
                        if (self != null) {
                            int assignedSide = self.assignedSide;
                            if (assignedSide == 1) {
                                side = 1;
                            } else if (assignedSide == 0) {
                                side = 0;
                            } else {
                                side = self.side & 1;
                            }
                            self.side = side;
                        } else {
                            side = 0;
                        }
                        int tick;
                        if (self != null) {
                            tick = self.actionTick;
                        } else {
                            tick = 0;
                        }
                        if (tick < 0) {
                            tick = 0;
                        }
                        int frame;
                        Bitmap spriteBitmap4;
                        if (fightSprite != null && (spriteBitmap4 = fightSprite.image) != null && !spriteBitmap4.isRecycled()) {
                            frame = FightCache.pickFrame(fightSprite, action, side, tick);
                        } else {
                            // Fixed layout when only a bare sheet exists. Action 1 uses frames 8
                            // to 15 (four per side, a step every 20 ticks), action 2 frame 16,
                            // action 4 frame 18, others 0 to 7 (every 10 ticks). Action 3, side 1,
                            // tick 25 gives 4 + 2 = 6, clamped to the sheet.
                            int total = BitmapCache.tileCount(sheet);
                            int base = 8;
                            boolean attacking = action == 1 || action == 2;
                            if (!attacking) {
                                base = 0;
                            }
                            int rows;
                            if (action == 2) {
                                base = 16;
                                rows = 1;
                            } else if (action != 4) {
                                rows = 4;
                            } else {
                                base = 18;
                                rows = 1;
                            }
                            int row = tick / Math.max(1, attacking ? 20 : 10) % Math.max(1, rows);
                            if (action != 2 && action != 4) {
                                frame = rows * (side & 1) + base + row;
                            } else {
                                frame = base + row;
                            }
                            if (frame < 0) {
                                frame = 0;
                            }
                            if (total > 0 && frame >= total) {
                                frame = total - 1;
                            }
                        }
                        BitmapCache.drawTile(canvas, sheet, frame, fx, fy, scale, spritePaint);
                    } else {
                        Bitmap portrait;
                        if (self != null && (portrait = self.portrait) != null && !portrait.isRecycled()) {
                            float ds = scale * 36.0F;
                            float half = ds / 2.0F;
                            canvas.drawBitmap(self.portrait, null, new RectF(fx - half, fy - ds, half + fx, fy),
                                    spritePaint);
                        } else {
                            spritePaint.setColor(Color.rgb(40, 220, 80));
                            canvas.drawCircle(fx, fy - 12.0F * scale, 8.0F * scale, spritePaint);
                            spritePaint.setColor(Color.WHITE);
                        }
                    }
                } else {
                    // Out of combat with no usable model the fallback sheet is animated from
                    // moving and facing.
                    Bitmap fallback = fallbackBitmap;
                    if (fallback != null) {
                        int count = BitmapCache.tileCount(fallback);
                        int frame = BitmapCache.frameIndex(moving, playerFacing, now, count);
                        BitmapCache.drawTile(canvas, fallback, frame, fx, fy, scale, spritePaint);
                    } else {
                        spritePaint.setColor(Color.rgb(40, 220, 80));
                        canvas.drawCircle(fx, fy - scale * 12.0F, 8.0F * scale, spritePaint);
                        spritePaint.setColor(Color.WHITE);
                    }
                }

                // 主角名字与血条
                String nameText = selfName;
                Entity labelEntity = null;
                Battle labelRoom = roomWorld;
                if (labelRoom != null) {
                    labelEntity = labelRoom.getFocusEntity();
                }
                if (labelEntity == null) {
                    Battle selfRoom = roomWorld;
                    if (selfRoom != null) {
                        long id = selfId;
                        if (id > 0L) {
                            labelEntity = selfRoom.getEntity(id);
                        }
                    }
                }
                if (labelEntity != null) {
                    // Set on every frame. This flag makes the entity loop skip this entity, lets
                    // drawEnergyBar draw it, and lets tickRoom and tap handling treat it as the
                    // player.
                    labelEntity.own = true;
                }
                if (nameText.length() == 0 && labelEntity != null) {
                    String entityName = labelEntity.name;
                    if (entityName != null) {
                        nameText = entityName;
                    }
                }
                // Self-references and placeholder names are not drawn.
                String shown = "我".equals(nameText) || "自己".equals(nameText) || Battle.isPlaceholderName(nameText)
                        ? "" : nameText;
                if (inCombat && labelEntity != null) {
                    // A focus entity with no fullHp gets seeded from the view's own HP
                    // fields. previousHp takes the previous HP when known, otherwise the current
                    // HP.
                    if (labelEntity.fullHp <= 0L) {
                        long maxHp = selfMaxHp;
                        if (maxHp > 0L) {
                            long hp = labelEntity.hp = selfHp;
                            labelEntity.fullHp = maxHp;
                            long prev = selfPrevHp;
                            labelEntity.previousHp = prev > 0L ? prev : hp;
                        }
                    }
                    // The player's own energy bar is drawn under the feet in combat.
                    drawEnergyBar(canvas, labelEntity, fx, fy, scale, now);
                    if (labelEntity.entityId == targetId) {
                        bitmapPaint.setStyle(Paint.Style.STROKE);
                        bitmapPaint.setStrokeWidth(Math.max(1.0F, scale) * 2.5F);
                        bitmapPaint.setColor(Color.rgb(70, 210, 255));
                        float rx = scale * 22.0F;
                        float ry = scale * 10.0F;
                        float cy = fy - scale * 4.0F;
                        canvas.drawOval(new RectF(fx - rx, cy - ry, rx + fx, cy + ry), bitmapPaint);
                        bitmapPaint.setStyle(Paint.Style.FILL);
                        bitmapPaint.setColor(Color.WHITE);
                    }
                }
                if (shown.length() > 0) {
                    float gap = scale * 48.0F;
                    float ts = textPaint.getTextSize();
                    int oldColor = textPaint.getColor();
                    textPaint.setTextSize(Math.max(1.0F, scale * 0.9F) * 18.0F * uiTextScale);
                    Battle nameRoom = roomWorld;
                    long focusEntityId;
                    if (nameRoom != null && nameRoom.getFocusEntity() != null) {
                        focusEntityId = roomWorld.getFocusEntity().entityId;
                    } else {
                        focusEntityId = 0L;
                    }
                    long maxHp;
                    // Colour priority for the player's name in combat: flash yellow, then target
                    // cyan, then a red flash at or below 25 percent HP that toggles every 180 ms
                    // (2000 of 10000 HP flashes), then the usual gold.
                    if (inCombat && highlightId == focusEntityId && now < highlightUntil) {
                        textPaint.setColor(Color.rgb(255, 255, 120));
                    } else if (inCombat && focusEntityId == targetId) {
                        textPaint.setColor(Color.rgb(80, 220, 255));
                    } else if (inCombat && (maxHp = selfMaxHp) > 0L && selfHp * 100L / maxHp <= 25L
                            && (now / 180L & 1L) == 1L) {
                        // 血量低时名字闪红
                        textPaint.setColor(Color.rgb(255, 80, 60));
                    } else {
                        textPaint.setColor(Color.rgb(255, 236, 140));
                    }
                    canvas.drawText(shown, fx, fy - gap, textPaint);
                    textPaint.setColor(oldColor);
                    textPaint.setTextSize(ts);
                }
            }
        }

        drawTargetBar(canvas);

        // 精力条固定在屏幕顶部，战斗时显示当前操作角色的精力值
        if (inCombat) {
            Battle room = roomWorld;
            if (room != null) {
                Entity focus = room.getFocusEntity();
                if (focus == null) {
                    long id = selfId;
                    if (id > 0L) {
                        focus = roomWorld.getEntity(id);
                    }
                }
                // The bar spans the width minus 24 pixels, 3 pixels tall; 250 of 500 energy on a
                // 1080 px view fills up to x 540.
                float energy = energyOf(focus);
                float barW = getWidth() - 24.0F;
                hpBgPaint.setColor(Color.argb(140, 40, 28, 12));
                canvas.drawRect(12.0F, 4.0F, barW + 12.0F, 7.0F, hpBgPaint);
                hpFillPaint.setColor(Color.rgb(255, 210, 60));
                canvas.drawRect(12.0F, 4.0F, barW * (energy / 500.0F) + 12.0F, 7.0F, hpFillPaint);
            }
        }

        // Effects for every battle entity except the player's own are moved before drawing; a
        // failure in that pass is dropped and drawing still happens.
        MagicEffectManager effectManager = effectPlayer;
        if (effectManager != null) {
            Battle room = roomWorld;
            if (showList && room != null) {
                try {
                    ArrayList allEnt = room.getEntities();
                    for (int i = 0; i < allEnt.size(); i++) {
                        Entity e = (Entity) allEnt.get(i);
                        if (e != null) {
                            long id = e.entityId;
                            if (id > 0L && !e.own) {
                                long self = selfId;
                                if (self <= 0L || id != self) {
                                    effectPlayer.moveEffects(id, e.mapX, e.mapY);
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                effectManager = effectPlayer;
            }
            // Effects are drawn with the same view origin and zoom as the map.
            effectManager.draw(canvas, viewX, viewY, zoom, zoom, spritePaint);
        }

        // 飘字
        long nowText = System.currentTimeMillis();
        synchronized (lock) {
            for (int i = floatingTexts.size() - 1; i >= 0; i--) {
                EntryData fd = floatingTexts.get(i);
                // Age in seconds since the text was added.
                float age = (nowText - fd.createTime) / 1000.0F;
                float lifetime = fd.lifetime;
                // A lifetime of 0.3 s or less falls back to 1.2 s, matching the rule in
                // addFloatingText.
                if (!(lifetime > 0.3F)) {
                    lifetime = 1.2F;
                }
                if (age > lifetime) {
                    floatingTexts.remove(i);
                } else {
                    // A text tied to a live entity follows it; the own entity follows the view's
                    // player position.
                    int liveX = fd.x;
                    int liveY = fd.y;
                    long target = fd.targetId;
                    if (target > 0L) {
                        Battle room = roomWorld;
                        if (room != null) {
                            Entity live = room.getEntity(target);
                            if (live != null) {
                                if (live.own) {
                                    liveX = playerX;
                                    liveY = playerY;
                                } else {
                                    liveX = live.mapX;
                                    liveY = live.mapY;
                                }
                            }
                        }
                    }
                    float sx = (liveX - viewX) * zoom + 0.0F;
                    // Texts rise 40 map units per second: at 0.6 s they are 24 units above their
                    // point.
                    float sy = (liveY - viewY) * zoom + 0.0F - 40.0F * age * zoom;
                    // Alpha fades linearly to zero: 0.6 s into 1.2 s gives 127.
                    int alpha = (int) ((1.0F - age / lifetime) * 255.0F);
                    if (alpha < 0) {
                        alpha = 0;
                    }
                    // Size is 18, 22 for level 1 or 26 for level 2, times the larger of 1 and
                    // zoom.
                    float sz = Math.max(1.0F, zoom) * 18.0F;
                    int level = fd.level;
                    if (level >= 2) {
                        sz = Math.max(1.0F, zoom) * 26.0F;
                    } else if (level == 1) {
                        sz = Math.max(1.0F, zoom) * 22.0F;
                    }
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    textPaint.setTextSize(sz);
                    // A black copy one pixel down-right with the same alpha is drawn first as a
                    // shadow, then the colour with its own alpha replaced.
                    int alphaBits = alpha << 24;
                    textPaint.setColor(alphaBits);
                    canvas.drawText(fd.text, sx + 1.0F, sy + 1.0F, textPaint);
                    textPaint.setColor(alphaBits | fd.color & 0xffffff);
                    canvas.drawText(fd.text, sx, sy, textPaint);
                }
            }
            // textPaint is put back to white at 20 px for the banner and later frames.
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(20.0F);
        }

        // Banner and overlay are drawn last so they sit above everything.
        drawBanner(canvas);
        clearTmpRect();
        if (overlayText.length() > 0) {
            canvas.drawText(overlayText, 16.0F, 40.0F, overlayPaint);
        }
    }

    /**
     * Plans a walk to a map pixel and sets the first waypoint; tickWalk then follows pathNodes.
     * Without a walk grid the route is a single straight segment to the clamped point.
     */
    public final void pathTo(int tx, int ty) {
        // The destination is held inside the same 8-pixel margin as placePlayer.
        if (mapBitmap != null) {
            if (tx < 8)
                tx = 8;
            if (ty < 8)
                ty = 8;
            if (tx > mapBitmap.getWidth() - 8)
                tx = mapBitmap.getWidth() - 8;
            if (ty > mapBitmap.getHeight() - 8)
                ty = mapBitmap.getHeight() - 8;
        }

        // Any old route is discarded before planning.
        pathNodes.clear();
        pathIndex = 0;

        int w = walkW;
        int h = walkH;
        byte[] dense = walkData;
        if (dense != null && w > 0 && h > 0) {
            // Start and end cells are clamped into the grid, so a point outside maps to the
            // nearest edge cell.
            int sx = playerX / GRID;
            int sy = playerY / GRID;
            int ex = tx / GRID;
            int ey = ty / GRID;
            if (sx < 0)
                sx = 0;
            if (sy < 0)
                sy = 0;
            if (sx >= w)
                sx = w - 1;
            if (sy >= h)
                sy = h - 1;
            if (ex < 0)
                ex = 0;
            if (ey < 0)
                ey = 0;
            if (ex >= w)
                ex = w - 1;
            if (ey >= h)
                ey = h - 1;

            // 终点不可走时就近找可走格
            if (ModelNames.isBlocked(dense, w, h, ex, ey)) {
                int bestEx = ex;
                int bestEy = ey;
                int bestDist = -1;
                // Rings of growing radius up to 4 cells are searched; the first ring with a free
                // cell wins, and within it the smallest squared distance wins, ties going to the
                // first found.
                for (int r = 1; r <= 4; ++r) {
                    for (int dy = -r; dy <= r; ++dy) {
                        for (int dx = -r; dx <= r; ++dx) {
                            int nx = ex + dx;
                            int ny = ey + dy;
                            if (nx < 0 || ny < 0 || nx >= w || ny >= h)
                                continue;
                            if (ModelNames.isBlocked(dense, w, h, nx, ny))
                                continue;
                            int d = dy * dy + dx * dx;
                            if (bestDist < 0 || d < bestDist) {
                                bestDist = d;
                                bestEx = nx;
                                bestEy = ny;
                            }
                        }
                    }
                    if (bestDist >= 0)
                        break;
                }
                ex = bestEx;
                ey = bestEy;
            }

            ArrayList<int[]> pts = new ArrayList<int[]>();
            // An end still blocked after the search gives an empty route.
            if (sx < 0 || sy < 0 || ex < 0 || ey < 0 || sx >= w || sy >= h || ex >= w || ey >= h
                    || ModelNames.isBlocked(dense, w, h, ex, ey)) {
                pts.clear();
            } else if (sx == ex && sy == ey) {
                pts.add(new int[] { ex, ey });
            } else {
                // Each cell's cost starts at 8192; the start cell is 0 and relax handles the four
                // neighbours.
                int n = w * h;
                // A* 寻路，cost 初值 8192 表示未访问
                int[] cost = new int[n];
                for (int i = 0; i < n; i++)
                    cost[i] = 8192;

                PriorityQueue<ScoredNode> open = new PriorityQueue<ScoredNode>(64, new OrderComparator());
                ScoredNode start = new ScoredNode(sx, sy, 0, null);
                cost[sy * w + sx] = 0;
                open.add(start);

                // At most 65536 nodes are polled; if the goal is not reached by then, or the queue
                // empties, the route is empty.
                int safety = 65536;
                ScoredNode goal = null;
                while (!open.isEmpty() && safety-- > 0) {
                    ScoredNode cur = open.poll();
                    if (cur.x == ex && cur.y == ey) {
                        goal = cur;
                        break;
                    }
                    ModelNames.relax(dense, w, h, cost, open, cur, cur.x, cur.y - 1, ex, ey);
                    ModelNames.relax(dense, w, h, cost, open, cur, cur.x, cur.y + 1, ex, ey);
                    ModelNames.relax(dense, w, h, cost, open, cur, cur.x - 1, cur.y, ex, ey);
                    ModelNames.relax(dense, w, h, cost, open, cur, cur.x + 1, cur.y, ex, ey);
                }

                // The route is rebuilt from the goal through parent links and reversed into
                // walking order.
                if (goal != null) {
                    ArrayList<int[]> rev = new ArrayList<int[]>();
                    ScoredNode cur = goal;
                    while (cur != null) {
                        rev.add(new int[] { cur.x, cur.y });
                        cur = cur.parent;
                    }
                    for (int i = rev.size() - 1; i >= 0; --i) {
                        pts.add(rev.get(i));
                    }
                }
            }
            // An empty route stops any walk; nothing moves and moving is false.
            if (pts.isEmpty()) {
                pathTargetX = -1;
                pathNodes.clear();
                pathIndex = 0;
                moving = false;
                return;
            }
            // The start cell is dropped when it heads the route, so walking begins toward the next
            // cell.
            int startIndex = 0;
            if (!pts.isEmpty() && pts.get(0)[0] == sx && pts.get(0)[1] == sy)
                startIndex = 1;
            for (int i = startIndex; i < pts.size(); ++i) {
                // Cells become their pixel centres: cell (6, 11) becomes (104, 184).
                pathNodes.add(new int[] { pts.get(i)[0] * GRID + GRID / 2, pts.get(i)[1] * GRID + GRID / 2 });
            }
        }

        // With waypoints the first one is the target; without a grid the clamped destination is.
        if (!pathNodes.isEmpty()) {
            pathTargetX = pathNodes.get(0)[0];
            pathTargetY = pathNodes.get(0)[1];
            pathIndex = 0;
        } else {
            pathTargetX = tx;
            pathTargetY = ty;
        }
        // Facing turns toward the first target at once.
        playerFacing = BitmapCache.directionIndex(pathTargetX - playerX, pathTargetY - playerY, playerFacing);
        moving = true;
    }

    /**
     * Negative item types count as 0 and the rest wrap by 5: type 7 gives 2 and the "bian" effect.
     */
    public final void playMagicEffect(long sourceId, int targetX, int targetY, int itemType) {
        if (effectPlayer == null)
            effectPlayer = new MagicEffectManager(getContext().getAssets());
        MagicEffectManager ep = effectPlayer;
        synchronized (ep) {
            int t = (itemType < 0 ? 0 : itemType) % 5;
            String effectName;
            switch (t) {
                case 1: effectName = "jian"; break;
                case 2: effectName = "bian"; break;
                case 3: effectName = "dao"; break;
                case 4: effectName = "gun"; break;
                default: effectName = "shou"; break;
            }
            ep.addEffect(targetX, targetY, sourceId, effectName);
        }
        postInvalidateOnAnimation();
    }

    /**
     * Centres the camera on the player, or on the fixed point, and clamps it inside the map.
     * Callers hold the lock.
     */
    public final void updateCamera() {
        if (mapBitmap == null)
            return;
        int vw = getWidth();
        int vh = getHeight();
        if (vw <= 0 || vh <= 0)
            return;

        // 以 384 像素宽为基准计算缩放
        zoom = vw / 384.0F;
        if (zoom < 0.50f) zoom = 0.50f;
        if (zoom > 4.0f) zoom = 4.0f;
        if (zoom < 0.01f) zoom = 0.01f;

        float visibleW = vw / zoom;
        float visibleH = vh / zoom;
        int fx = camFixed ? camX : playerX;
        int fy = camFixed ? camY : playerY;
        viewX = (int)(fx - visibleW / 2f);
        viewY = (int)(fy - visibleH / 2f);
        // Limits: on an 800 px map with 384 visible, viewX stays in 0..416; a map narrower than
        // the view pins it at 0.
        int maxX = Math.max(0, (int)(mapBitmap.getWidth() - visibleW));
        int maxY = Math.max(0, (int)(mapBitmap.getHeight() - visibleH));
        if (viewX < 0)
            viewX = 0;
        if (viewY < 0)
            viewY = 0;
        if (viewX > maxX)
            viewX = maxX;
        if (viewY > maxY)
            viewY = maxY;
    }

    /** 主角动作状态：3=昏迷，4=睡眠，5=工作/跟随，2=移动，0=站立。 */
    public final int currentState() {
        // Uses the focus entity's status and flags when there is one, otherwise the view's status
        // text and forceStopped.
        Battle room = roomWorld;
        Entity self = room != null ? room.getFocusEntity() : null;
        String status;
        boolean working;
        boolean following;
        if (self != null) {
            status = self.status;
            working = self.working;
            following = self.following;
        } else {
            synchronized (lock) {
                status = statusText;
                working = forceStopped;
                following = false;
            }
        }
        if (isStun(status))
            return 3;
        if (isSleep(status))
            return 4;
        // Moving here means only that a waypoint is set.
        if (!working && !following)
            return pathTargetX >= 0 ? 2 : 0;
        return 5;
    }

    /**
     * Fixes the camera on a map point; updateCamera runs inside the lock like every other camera
     * change.
     */
    public final void lockCamera(int x, int y) {
        synchronized (lock) {
            camFixed = true;
            camX = x;
            camY = y;
            updateCamera();
        }
        postInvalidateOnAnimation();
    }

    /**
     * The old route is dropped because its waypoints belong to the previous grid.
     */
    public final void setWalkData(byte[] dense, int w, int h) {
        synchronized (lock) {
            walkData = dense;
            walkW = w;
            walkH = h;
            pathNodes.clear();
            pathIndex = 0;
        }
    }

    /**
     * Places the player directly, clamped to the margin, and cancels any walk.
     */
    public final void moveTo(int x, int y) {
        synchronized (lock) {
            placePlayer(x, y);
            pathTargetX = -1;
            pathNodes.clear();
            pathIndex = 0;
            moving = false;
            updateCamera();
        }
    }

    public final void setDefaultSprite(int fallbackKind, TileState sprite) {
        synchronized (lock) {
            this.fallbackKind = fallbackKind;
            // fallbackKind is always updated. The sprite is replaced only when its image is
            // usable; otherwise the previous one stays.
            if (sprite != null && sprite.image != null && !sprite.image.isRecycled()) {
                defaultSprite = sprite;
                defaultBitmap = sprite.image;
            }
        }
    }

    public final void setMapImages(Bitmap fallbackBitmap, Bitmap defaultBitmap) {
        synchronized (lock) {
            this.fallbackBitmap = fallbackBitmap;
            this.defaultBitmap = defaultBitmap;
        }
    }

    /**
     * A stop flag or any non-empty status cancels the current walk.
     */
    public final void setStatus(String text, boolean stopped) {
        synchronized (lock) {
            forceStopped = stopped;
            statusText = text;
            if (stopped || text.length() > 0) {
                pathTargetX = -1;
                pathNodes.clear();
                pathIndex = 0;
                moving = false;
            }
        }
        postInvalidateOnAnimation();
    }

    /**
     * Null names become empty, which hides the target bar.
     */
    public final void setTarget(String name, long current, long max, long previous) {
        targetName = name != null ? name : "";
        targetCurrent = current;
        targetMax = max;
        targetPrevious = previous;
    }

    /**
     * Empty text is ignored. Durations under 2000 ms become 2200 ms: 1500 gives 2200, 3000 stays
     * 3000.
     */
    public final void showBanner(String text, int durationMs) {
        if (text.length() == 0) return;
        int ms = durationMs < 2000 ? 2200 : durationMs;
        bannerText = text;
        bannerUntil = System.currentTimeMillis() + ms;
        postInvalidateOnAnimation();
    }

    /**
     * Stops the walk but keeps targetX and targetY.
     */
    public final void clearPath() {
        synchronized (lock) {
            pathTargetX = -1;
            pathNodes.clear();
            pathIndex = 0;
            moving = false;
        }
    }

    /**
     * Ignored in combat and while input is locked; a new target gets four automatic re-plans.
     */
    public final void setTarget(int x, int y) {
        if (inCombat)
            return;
        if (isInputLocked())
            return;
        synchronized (lock) {
            targetX = x;
            targetY = y;
            repathCount = 4;
            pathTo(x, y);
        }
    }

    /** 伤害飘字：-1 闪避，-2 招架，其余为伤害数值。 */
    public final void showDamage(int x, int y, long targetId, long v) {
        // Zero shows nothing, and other negatives besides -1 and -2 show nothing either.
        // Successive texts jitter: sequence 7 gives offsets 0 across and 15 up, so a damage number
        // sits 35 above the point.
        if (v == 0) return;
        int seq = ++damageCount;
        int ox = (seq % 5 - 2) * 14;
        int oy = (seq % 4) * 5;
        x += ox;
        y -= oy;
        if (v == -1) {
            addFloatingText(x, y - 48, "闪避", Color.rgb(140, 200, 255), 0, 1.6f, targetId);
        } else if (v == -2) {
            addFloatingText(x, y - 48, "招架", Color.rgb(255, 210, 120), 0, 1.6f, targetId);
        } else if (v >= 0) {
            int color = Color.rgb(255, 72, 48);
            int level = 0;
            float size = 1.2f;
            if (v >= 1000000) {
                color = Color.rgb(255, 230, 90);
                level = 2;
                size = 1.6f;
            } else if (v >= 5000) {
                color = Color.rgb(255, 140, 60);
                level = 1;
                size = 1.4f;
            }
            addFloatingText(x, y - 20, String.valueOf(v), color, level, size, targetId);
        }
    }

    /**
     * Empty text is ignored; a lifetime of 0.3 s or less becomes 1.2 s, and beyond 24 texts the
     * oldest is removed.
     */
    public final void addFloatingText(int x, int y, String text, int color, int level, float lifetime, long targetId) {
        if (text == null || text.length() == 0) return;
        synchronized (lock) {
            EntryData data = new EntryData();
            data.x = x;
            data.y = y;
            data.text = text;
            data.color = color;
            data.level = level;
            data.lifetime = lifetime > 0.3f ? lifetime : 1.2f;
            data.targetId = targetId;
            data.createTime = System.currentTimeMillis();
            floatingTexts.add(data);
            if (floatingTexts.size() > 24) {
                floatingTexts.remove(0);
            }
        }
        postInvalidateOnAnimation();
    }

    /**
     * The 8-pixel margin is checked first; without a walk grid listener every point inside it is
     * walkable, otherwise the map engine decides.
     */
    public final boolean isWalkable(int tx, int ty) {
        if (mapBitmap != null && (tx < 8 || ty < 8 || tx > mapBitmap.getWidth() - 8 || ty > mapBitmap.getHeight() - 8))
            return false;
        Listener grid = walkGrid;
        if (grid == null)
            return true;
        GameCommandHandler handler = (GameCommandHandler) grid;
        GameActivity activity = handler.activity;
        boolean walkable;
        switch (handler.mode) {
            case 1:
                walkable = activity.mapEngine.isPassable(tx, ty);
                break;
            default:
                walkable = activity.mapEngine.isPassable(tx, ty);
                break;
        }
        return walkable;
    }

    /**
     * Coordinates are kept inside 8 pixels of each map edge; with no map they are taken as given.
     */
    public final void placePlayer(int tx, int ty) {
        playerX = tx;
        playerY = ty;
        Bitmap map = mapBitmap;
        if (map == null)
            return;
        if (tx < 8)
            playerX = 8;
        if (ty < 8)
            playerY = 8;
        if (playerX > map.getWidth() - 8)
            playerX = mapBitmap.getWidth() - 8;
        if (playerY > mapBitmap.getHeight() - 8)
            playerY = mapBitmap.getHeight() - 8;
    }

    /**
     * Returns the camera to following the player.
     */
    public final void unlockCamera() {
        synchronized (lock) {
            camFixed = false;
            updateCamera();
        }
        postInvalidateOnAnimation();
    }

    public final void clearFloatingTexts() {
        synchronized (lock) {
            floatingTexts.clear();
        }
        postInvalidateOnAnimation();
    }

    /**
     * Floating texts and the damage counter are cleared under the lock; banner, highlight and
     * effects are cleared outside it.
     */
    public final void resetState() {
        synchronized (lock) {
            floatingTexts.clear();
            damageCount = 0;
        }
        highlightId = 0;
        highlightUntil = 0;
        bannerText = "";
        bannerUntil = 0;
        if (effectPlayer != null)
            effectPlayer.clear();
    }

    /**
     * Draws a diamond, an optional icon and a label for each visible entry. The geometry must stay
     * in step with findEntryAt, which hit-tests the same shapes.
     */
    public final void drawEntryMarkers(Canvas canvas, int mapW) {
        loadTitleIcons();
        List<MapEntry> list = entries;
        if (list == null || list.isEmpty()) return;
        int selfX = playerX;
        int selfY = playerY;
        for (int idx = 0; idx < entries.size(); idx++) {
            MapEntry ed = entries.get(idx);
            if (ed == null || ed.x < 0 || ed.filtered) continue;
            // Marker point is the entry rectangle's centre, width and height counted as at least
            // 1.
            int sx = Math.max(1, ed.width) / 2 + ed.x;
            int sy = Math.max(1, ed.height) / 2 + ed.y;
            float drawX = (sx - viewX) * zoom + 0.0F;
            float drawY = (sy - viewY) * zoom + 0.0F;
            // Entries more than 80 screen pixels outside the view are skipped.
            if (drawX < -80 || drawY < -80 || drawX > getWidth() + 80 || drawY > getHeight() + 80) continue;
            int dx = sx - selfX;
            int dy = sy - selfY;
            // Near means within 200 map pixels (200 squared is 40000); near markers get larger
            // icons, longer labels and stronger alpha.
            boolean near = dy * dy + dx * dx <= 40000;
            float iconMul = (near ? 50 : 40) / 100f * zoom;
            // A map narrower than 64 px is treated as 384 wide for side detection.
            int mw = mapW < 64 ? 384 : mapW;
            int type;
            // Type by position: top band above 72 px first, then within 90 px of the left edge,
            // then of the right edge, else the middle type.
            if (sy < 72) {
                type = 0;
            } else if (sx < 90) {
                type = 3;
            } else if (sx > mw - 90) {
                type = 1;
            } else {
                type = 2;
            }
            Bitmap icon = (type >= 0 && type < titleIcons.length) ? titleIcons[type] : null;
            // 金色菱形词条点
            markerPaint.setColor(Color.rgb(255, 210, 90));
            markerPaint.setStyle(Paint.Style.FILL);
            float markerR = zoom * 4f;
            // Diamond of half-size 4 x zoom, filled gold and outlined dark.
            Path diamond = new Path();
            diamond.moveTo(drawX, drawY - markerR);
            diamond.lineTo(drawX + markerR, drawY);
            diamond.lineTo(drawX, drawY + markerR);
            diamond.lineTo(drawX - markerR, drawY);
            diamond.close();
            canvas.drawPath(diamond, markerPaint);
            markerPaint.setColor(Color.rgb(20, 24, 32));
            markerPaint.setStyle(Paint.Style.STROKE);
            markerPaint.setStrokeWidth(Math.max(1f, zoom));
            canvas.drawPath(diamond, markerPaint);
            markerPaint.setStyle(Paint.Style.FILL);
            if (icon != null && !icon.isRecycled()) {
                float iw = icon.getWidth() * iconMul;
                float ih = icon.getHeight() * iconMul;
                float ix = drawX - titleOffX[type] * iconMul;
                float iy = drawY - titleOffY[type] * iconMul;
                int alpha = near ? 230 : 190;
                spritePaint.setAlpha(alpha);
                canvas.drawBitmap(icon, null, new RectF(ix, iy, iw + ix, ih + iy), spritePaint);
                spritePaint.setAlpha(255);
            }
            // The alias is shown when present, otherwise the name; labels are cut to 10 characters
            // when near, 8 otherwise.
            String label = ed.alias != null && ed.alias.length() > 0 ? ed.alias : ed.name;
            if (label == null || label.length() == 0) continue;
            int maxLen = near ? 10 : 8;
            if (label.length() > maxLen) label = label.substring(0, maxLen);
            float tx = drawX - titlePointX[type] * iconMul;
            float ty = drawY - titlePointY[type] * iconMul;
            float badgeSize = near ? 14.0F : 12.0F;
            badgeTextPaint.setTextSize(Math.max(1.0F, zoom * 0.9F) * badgeSize);
            // Baseline is pushed down by 0.35 of the text size so the label sits roughly centred
            // on its anchor.
            float baseTextY = badgeTextPaint.getTextSize() * 0.35f + ty;
            canvas.drawText(label, tx, baseTextY, badgeTextPaint);
        }
    }

    /**
     * Draws the banner until its deadline, then clears it.
     */
    public final void drawBanner(Canvas canvas) {
        if (bannerText == null || bannerText.length() == 0)
            return;
        // An expired banner is cleared here, so it is not drawn again until showBanner sets new
        // text.
        if (System.currentTimeMillis() >= bannerUntil) {
            bannerText = "";
            return;
        }
        float w = getWidth();
        float h = getHeight();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(uiTextScale * 22.0F);
        // Box is at least 120 by 36 px, 56 px wider and 24 px taller than the text, centred across
        // and a fifth of the way down.
        float boxW = Math.max(120.0F, textPaint.measureText(bannerText) + 56.0F);
        float boxH = Math.max(36.0F, textPaint.getTextSize() + 24.0F);
        float cx = w / 2f;
        float cy = h / 5f;
        RectF box = new RectF(cx - boxW / 2f, cy - boxH / 2f, cx + boxW / 2f, cy + boxH / 2f);
        hpBgPaint.setColor(Color.rgb(16, 22, 34));
        canvas.drawRoundRect(box, 4.0F, 4.0F, hpBgPaint);
        bitmapPaint.setStyle(Paint.Style.STROKE);
        bitmapPaint.setStrokeWidth(2.0F);
        bitmapPaint.setColor(Color.rgb(210, 185, 110));
        canvas.drawRoundRect(box, 4.0F, 4.0F, bitmapPaint);
        bitmapPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.BLACK);
        // A black copy offset by one pixel serves as a shadow beneath the gold text.
        canvas.drawText(bannerText, cx + 1.0F, textPaint.getTextSize() * 0.35F + cy + 1.0F, textPaint);
        textPaint.setColor(Color.rgb(255, 236, 170));
        canvas.drawText(bannerText, cx, textPaint.getTextSize() * 0.35F + cy, textPaint);
        // 恢复画笔
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(20.0F);
    }

    public final void clearTmpRect() {
        tmpRect.setEmpty();
    }

    /** 实体脚下精力条，只画自己。 */
    public final void drawEnergyBar(Canvas canvas, Entity e, float centerX, float screenY, float zoom, long now) {
        // Items never get a bar; other entities get one only when flagged own or matching a
        // positive selfId.
        if (e.item)
            return;
        if (!e.own) {
            long self = selfId;
            if (self <= 0L || e.entityId != self)
                return;
        }
        // Bar is 56 units wide and 4 tall just under the feet; the fill ratio is clamped to 0..1.
        float ratio = energyOf(e) / 500.0F;
        float barW = 56.0F * zoom;
        float barX = centerX - barW / 2f;
        float barY = screenY + zoom * 2.0F;
        hpBgPaint.setColor(Color.argb(180, 20, 16, 12));
        float barBottom = barY + 4.0F * zoom;
        canvas.drawRect(barX, barY, barX + barW, barBottom, hpBgPaint);
        hpFillPaint.setColor(Color.rgb(255, 210, 60));
        canvas.drawRect(barX, barY, Math.max(0.0F, Math.min(1.0F, ratio)) * barW + barX, barBottom, hpFillPaint);
    }

    /**
     * Draws the target's name and HP box in the bottom-right corner in combat, only when the view
     * is at least 80 px each way.
     */
    public final void drawTargetBar(Canvas canvas) {
        if (!inCombat)
            return;
        float w = getWidth();
        float h = getHeight();
        if (w < 80 || h < 80)
            return;
        // Box width is the smaller of 168 px and 42 percent of the view; on a 1080 px view it is
        // 168 wide starting at x 904.
        float barW = Math.min(168, w * 0.42f);
        float barH = 40;
        float barX = w - barW - 8;
        float barY = h - barH - 8;
        if (targetName != null && targetName.length() > 0 && targetMax > 0) {
            hpBgPaint.setColor(Color.rgb(20, 16, 14));
            canvas.drawRect(barX, barY, barX + barW, barY + barH, hpBgPaint);
            bitmapPaint.setStyle(Paint.Style.STROKE);
            bitmapPaint.setStrokeWidth(1.5f);
            bitmapPaint.setColor(Color.rgb(70, 190, 230));
            canvas.drawRect(barX, barY, barX + barW, barY + barH, bitmapPaint);
            bitmapPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.rgb(120, 230, 255));
            String n = targetName;
            String title = TextUtil.concat("目标  ", n.length() > 8 ? n.substring(0, 8) : n);
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(title, barX + 6, barY + 16, textPaint);
            // 血条：当前值与刚受损前的预留条
            float hpY = barY + 22;
            float hpW = barW - 12;
            long cur = targetCurrent;
            long prev = targetPrevious;
            long mx = targetMax;
            if (cur < 0)
                cur = 0;
            if (prev < 0)
                prev = 0;
            if (mx < 0)
                mx = 0;
            if (mx > 0) {
                hpBgPaint.setColor(Color.argb(200, 40, 32, 24));
                canvas.drawRect(barX + 6, hpY, barX + 6 + hpW, hpY + 6, hpBgPaint);
                // The darker part shows the HP before the last hit: current 30000, previous 50000,
                // max 100000 gives a dark bar to 0.5 and a red one to 0.3.
                float ratioPre = Math.min(1f, (prev > 0 ? prev : cur) / (float) mx);
                float ratioCur = Math.min(1f, cur / (float) mx);
                if (ratioPre > ratioCur) {
                    hpFillPaint.setColor(Color.rgb(90, 50, 40));
                    canvas.drawRect(barX + 6, hpY, barX + 6 + hpW * ratioPre, hpY + 6, hpFillPaint);
                }
                hpFillPaint.setColor(ratioCur <= 0.25f ? Color.rgb(255, 70, 50) : Color.rgb(200, 70, 60));
                canvas.drawRect(barX + 6, hpY, barX + 6 + hpW * ratioCur, hpY + 6, hpFillPaint);
                // With a known previous value different from max the text reads
                // current/previous(max), e.g. 3万/5万(10万); otherwise current/max.
                String hpText = prev > 0 && prev != mx
                        ? formatWan(cur) + "/" + formatWan(prev) + "(" + formatWan(mx) + ")"
                        : formatWan(cur) + "/" + formatWan(mx);
                float tlen = hpText.length();
                // Longer texts use smaller sizes: over 20 characters 7, over 16 characters 8, else
                // 9, times uiTextScale.
                float hpSize = tlen > 20 ? 7 : tlen > 16 ? 8 : 9;
                hpSize *= uiTextScale;
                hpTextPaint.setTextSize(hpSize);
                hpTextPaint.setColor(Color.WHITE);
                Paint.FontMetrics fm = hpTextPaint.getFontMetrics();
                // Baseline is chosen so the text is vertically centred on the 6 px bar.
                float ty = hpY + 3 - (fm.ascent + fm.descent) / 2f;
                canvas.drawText(hpText, barX + hpW / 2f + 6, ty, hpTextPaint);
            }
        }
        // textPaint is left centred, white and 20 px for the code that draws after it.
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(20);
    }

    /**
     * Handles a finished tap in priority order: entry marker, player, nearby entity, then a plain
     * map tap. Returning true on ACTION_DOWN keeps the gesture coming to this view.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (tapListener != null && !inCombat) {
                // Out of combat a tapped entry marker wins over everything else.
                MapEntry ed = findEntryAt(event.getX(), event.getY());
                if (ed != null) {
                    GameActivity host = ((GameCommandHandler) tapListener).activity;
                    Battle hostRoom = host.battle;
                    if (hostRoom == null || !hostRoom.isInCombat()) {
                        // The command uses the entry's name, falling back to its alias, the
                        // opposite preference to the drawn label.
                        String tabName = ed.name != null && ed.name.length() > 0 ? ed.name : ed.alias;
                        if (tabName != null && tabName.length() != 0) {
                            host.runEntryCommand(tabName);
                        }
                    }
                    return true;
                }
            }
            int mx;
            int my;
            synchronized (lock) {
                // Screen to map: at zoom 2 with viewX 100, a tap at x 300 maps to 250.
                mx = viewX + (int) ((event.getX() - 0) / zoom);
                my = viewY + (int) ((event.getY() - 0) / zoom);
            }
            if (tapListener != null) {
                // A tap within 28 map pixels of the player (28 squared is 784) opens the character
                // panel instead of picking anything.
                int adx;
                int ady;
                synchronized (lock) {
                    adx = playerX - mx;
                    ady = playerY - my;
                }
                // 点在自己附近时打开角色面板
                if (ady * ady + adx * adx > 784) {
                    Entity picked = null;
                    Battle room;
                    // In combat only plain entities are picked; items, combat entities and
                    // joinable entries fall through to a map tap.
                    if (inCombat && (room = roomWorld) != null) {
                        Entity hit = room.entityAt(mx, my);
                        if (hit == null || !hit.item && !hit.inCombat && !hit.joinable)
                            picked = hit;
                        if (picked != null && picked.own) {
                            ((GameCommandHandler) tapListener).openCharacterPanel();
                            return true;
                        }
                    } else {
                        synchronized (lock) {
                            // Out of combat the closest visible entity within 26 map pixels (26
                            // squared is 676) is picked; ties go to the later entity in the list.
                            int bestDist = 676;
                            for (Entity e : entities) {
                                if (e != null && !e.own && !e.hidden
                                        && (!Battle.isTraveling(e) || Battle.canTapWhileTraveling(e))) {
                                    int dx = e.mapX - mx;
                                    int dy = e.mapY - my;
                                    int d = dy * dy + dx * dx;
                                    if (d <= bestDist) {
                                        picked = e;
                                        bestDist = d;
                                    }
                                }
                            }
                        }
                    }
                    GameCommandHandler handler = (GameCommandHandler) tapListener;
                    if (picked != null) {
                        GameActivity activity = handler.activity;
                        activity.pendingEntry = "";
                        // Picking clears any pending entry and sets the target on both the
                        // activity and this view, then turns the player toward it.
                        long id = activity.targetId = picked.entityId;
                        activity.surfaceView.setTargetId(id);
                        activity.surfaceView.faceToward(picked.mapX, picked.mapY);
                        activity.updateTargetUi();
                        // Entities marked joinable, or with "的战斗" in the name, join a
                        // battle. Other plain entities and objects go to their own tap handlers.
                        if (!picked.joinable) {
                            String pickedName = picked.name;
                            if (pickedName == null || pickedName.indexOf("的战斗") < 0) {
                                if (!picked.item && !picked.inCombat) {
                                    GameActivity.openEntityActions(activity, picked);
                                    return true;
                                }
                                GameActivity.openEntityActions(activity, picked);
                                return true;
                            }
                        }
                        picked.joinable = true;
                        activity.joinBattle(picked);
                        return true;
                    }
                    // Nothing picked: the tap goes to the handler as a map point.
                    handler.onMapTap(mx, my);
                    return true;
                }
                ((GameCommandHandler) tapListener).openCharacterPanel();
                return true;
            }
            return true;
        }
        // ACTION_DOWN is always accepted; other actions go to the default View handling.
        return event.getAction() == MotionEvent.ACTION_DOWN || super.onTouchEvent(event);
    }

    /**
     * Loads up to four title icons and their anchors from the title file once per view; any read
     * or decode failure leaves the slot empty.
     */
    public final void loadTitleIcons() {
        if (titleLoaded) return;
        titleLoaded = true;
        try {
            AssetManager am = getContext().getAssets();
            byte[] data = null;
            InputStream is = null;
            try {
                is = am.open("PcGameData/MapTitle/Title.txt");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // The file is read whole into memory before parsing.
                while ((n = is.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                data = bos.toByteArray();
            } catch (Exception ignored) {
            } finally {
                try {
                    if (is != null) is.close();
                } catch (Exception ignored) {
                }
            }
            if (data == null) return;
            ScriptReader r = new ScriptReader(data);
            // ScriptReader is read in order, one set of keys per icon.
            int num = r.readInt("nNum");
            if (num > TITLE_SIZE) num = TITLE_SIZE;
            for (int i = 0; i < num; i++) {
                String name = r.readValue("name");
                int ix = r.readInt("initx");
                int iy = r.readInt("inity");
                int px = r.readInt("nPointX");
                int py = r.readInt("nPointY");
                // Anchors are stored even when the icon name is empty, so a label can be placed
                // without an icon.
                titleOffX[i] = ix;
                titleOffY[i] = iy;
                titlePointX[i] = px;
                titlePointY[i] = py;
                if (name == null || name.length() == 0) continue;
                String path = "PcGameData/MapTitle/" + name.trim();
                Bitmap bmp = null;
                InputStream ps = null;
                try {
                    ps = am.open(path);
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    // Decoded at native size in ARGB_8888 so the offsets match the image's own
                    // pixels.
                    op.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    op.inScaled = false;
                    bmp = BitmapFactory.decodeStream(ps, null, op);
                } catch (Exception ignored) {
                } finally {
                    try {
                        if (ps != null) ps.close();
                    } catch (Exception ignored2) {
                    }
                }
                // The colour key is applied to every decoded icon.
                titleIcons[i] = bmp == null ? null : applyColorKey(bmp);
            }
        } catch (Exception ignored) {
        }
    }

    /** 左上角像素色与 0x0000F8 视为透明。 */
    private static Bitmap applyColorKey(Bitmap src) {
        // Null stays null, an empty bitmap and a failed copy are returned unchanged; otherwise a
        // mutable copy has every pixel matching the key colour made fully transparent.
        if (src == null) return null;
        int w = src.getWidth();
        int h = src.getHeight();
        if (w <= 0 || h <= 0) return src;
        Bitmap copy = src.copy(Bitmap.Config.ARGB_8888, true);
        if (copy == null) return src;
        int[] px = new int[w * h];
        copy.getPixels(px, 0, w, 0, 0, w, h);
        // Alpha is ignored in the comparison; only the RGB bits are matched.
        int key = px[0] & 0xFFFFFF;
        for (int i = 0; i < px.length; i++) {
            int c = px[i] & 0xFFFFFF;
            if (c == key || c == 248) px[i] = 0;
        }
        copy.setPixels(px, 0, w, 0, 0, w, h);
        return copy;
    }

    /**
     * Only the facing changes; the position stays put.
     */
    public final void faceToward(int x, int y) {
        synchronized (lock) {
            playerFacing = BitmapCache.directionIndex(x - playerX, y - playerY, playerFacing);
        }
        invalidate();
    }

    /**
     * Moves the green follow ring; the clear method puts both coordinates back to -1, which hides
     * it.
     */
    public final void setFollowMarker(int x, int y) {
        synchronized (lock) {
            followX = x;
            followY = y;
        }
        postInvalidateOnAnimation();
    }

    public final void clearFollowMarker() {
        synchronized (lock) {
            followX = -1;
            followY = -1;
        }
        postInvalidateOnAnimation();
    }

    /**
     * Ids at or below 0 are ignored; the label stays yellow for 180 ms.
     */
    public final void flashEntity(long id) {
        if (id <= 0) return;
        highlightId = id;
        highlightUntil = System.currentTimeMillis() + 180;
        postInvalidateOnAnimation();
    }

    public void setEntityRefresh(EntityRefreshListener listener) {
    }

    public void setPlayerModel(TileCell model) {
        synchronized (lock) {
            playerModel = model;
        }
    }

    public void setRoomWorld(Battle room) {
        roomWorld = room;
    }

    public void setTapListener(MarkerInterface listener) {
        tapListener = listener;
    }

    public void setWalkGrid(Listener walkGrid) {
        this.walkGrid = walkGrid;
    }

    public void setWalkListener(Dispatcher listener) {
        walkListener = listener;
    }

    /**
     * Clears the route, floating texts, banner, highlight and effects, then requests a redraw.
     */
    public final void reset() {
        clearPath();
        resetState();
        synchronized (lock) {
            moving = false;
        }
        postInvalidateOnAnimation();
    }

    /** 查找点击位置的地图词条（图标或名字牌），取离中心最近的一个。 */
    public final MapEntry findEntryAt(float x, float y) {
        // Returns the entry whose icon or label box holds the tap, nearest to that shape's centre;
        // uses the same geometry as drawEntryMarkers.
        loadTitleIcons();
        List<MapEntry> list = entries;
        if (list == null || list.isEmpty())
            return null;
        ArrayList<MapEntry> snapshot;
        int mw;
        int selfX;
        int selfY;
        int vx;
        int vy;
        float z;
        // State is snapshotted under the lock so the loop below can run without holding it; with
        // no map, width 800 is assumed.
        synchronized (lock) {
            mw = mapBitmap != null ? mapBitmap.getWidth() : 800;
            selfX = playerX;
            selfY = playerY;
            vx = viewX;
            vy = viewY;
            z = zoom;
            snapshot = new ArrayList<MapEntry>(entries);
        }
        float bestDist = 1E12F;
        MapEntry best = null;
        for (int idx = 0; idx < snapshot.size(); idx++) {
            MapEntry ed = snapshot.get(idx);
            if (ed == null || ed.x < 0 || ed.filtered)
                continue;
            int cx = Math.max(1, ed.width) / 2 + ed.x;
            int cy = Math.max(1, ed.height) / 2 + ed.y;
            float drawX = (cx - vx) * z + 0.0F;
            float drawY = (cy - vy) * z + 0.0F;
            int dx = cx - selfX;
            int dy = cy - selfY;
            boolean near = dy * dy + dx * dx <= 40000;
            float iconMul = (near ? 50 : 40) / 100f * z;
            int mw2 = mw < 64 ? 384 : mw;
            int type;
            if (cy < 72)
                type = 0;
            else if (cx < 90)
                type = 3;
            else if (cx > mw2 - 90)
                type = 1;
            else
                type = 2;
            if (type < 0)
                type = 0;
            String label = ed.alias != null && ed.alias.length() > 0
                    ? ed.alias : ed.name;
            if (label == null || label.length() == 0)
                continue;
            int maxLen = near ? 10 : 8;
            if (label.length() > maxLen)
                label = label.substring(0, maxLen);
            float badgeSize = near ? 14f : 12f;
            float textSize = Math.max(1f, z * 0.9f) * badgeSize;
            badgeTextPaint.setTextSize(textSize);
            float tw = badgeTextPaint.measureText(label);
            float textX = drawX - titlePointX[type] * iconMul;
            float textY = drawY - titlePointY[type] * iconMul;
            // The label box is padded by 14 px times the larger of 1 and zoom, and its top allows
            // 1.35 text heights above the anchor.
            float pad = Math.max(1f, z) * 14f;
            float boxLeft = textX - tw / 2f - pad;
            float boxRight = textX + tw / 2f + pad;
            float boxTop = textY - textSize * 1.35f - pad;
            float boxBottom = textY + pad;
            Bitmap icon = type >= 0 && type < titleIcons.length ? titleIcons[type] : null;
            float d;
            hit: {
                // A tap inside an icon (with 4 px slack) is judged only by the icon; if it is not
                // closer than the best so far the entry is skipped without testing its label.
                if (icon != null && !icon.isRecycled()) {
                    float iw = icon.getWidth() * iconMul;
                    float ih = icon.getHeight() * iconMul;
                    float ix = drawX - titleOffX[type] * iconMul;
                    float iy = drawY - titleOffY[type] * iconMul;
                    if (x >= ix - 4 && x <= ix + iw + 4 && y >= iy - 4 && y <= iy + ih + 4) {
                        float ddx = x - (iw / 2f + ix);
                        float ddy = y - (ih / 2f + iy);
                        d = ddy * ddy + ddx * ddx;
                        if (d < bestDist) {
                            break hit;
                        }
                        continue;
                    }
                }
                if (!(x >= boxLeft) || !(x <= boxRight) || !(y >= boxTop) || !(y <= boxBottom))
                    continue;
                float ddx = x - (boxLeft + boxRight) / 2f;
                float ddy = y - (boxTop + boxBottom) / 2f;
                d = ddy * ddy + ddx * ddx;
                if (!(d < bestDist))
                    continue;
            }
            bestDist = d;
            best = ed;
        }
        return best;
    }

    /**
     * Runs once from each constructor; sets up paints, colour pools and title icons.
     */
    public final void init() {
        setClickable(true);
        // Every pool slot gets its own one-element array, so concurrent draws in a frame do not
        // share a slot until 64 are used.
        for (int i = 0; i < 64; i++) {
            spriteColorPools[i] = new Bitmap[1];
        }
        // Sprite paint is set for hard pixel edges.
        spritePaint.setFilterBitmap(false);
        spritePaint.setAntiAlias(false);
        spritePaint.setDither(false);
        Paint.Align align = Paint.Align.CENTER;
        textPaint.setColor(Color.rgb(255, 236, 140));
        textPaint.setTextSize(20.0F);
        textPaint.setShadowLayer(2.0F, 1.0F, 1.0F, Color.BLACK);
        textPaint.setTextAlign(align);
        friendlyPaint.setColor(Color.rgb(13, 240, 141));
        friendlyPaint.setTextSize(20.0F);
        friendlyPaint.setShadowLayer(2.0F, 1.0F, 1.0F, Color.BLACK);
        friendlyPaint.setTextAlign(align);
        enemyPaint.setColor(Color.rgb(212, 217, 248));
        enemyPaint.setTextSize(20.0F);
        enemyPaint.setShadowLayer(2.0F, 1.0F, 1.0F, Color.BLACK);
        enemyPaint.setTextAlign(align);
        titlePaint.setColor(Color.rgb(255, 215, 35));
        titlePaint.setTextSize(18.0F);
        titlePaint.setShadowLayer(2.0F, 1.0F, 1.0F, Color.BLACK);
        titlePaint.setTextAlign(align);
        subPaint.setColor(Color.rgb(120, 220, 255));
        subPaint.setTextSize(16.0F);
        subPaint.setShadowLayer(2.0F, 1.0F, 1.0F, Color.BLACK);
        subPaint.setTextAlign(align);
        overlayPaint.setColor(Color.WHITE);
        badgeTextPaint.setColor(Color.rgb(32, 28, 24));
        badgeTextPaint.setTextSize(18.0F);
        badgeTextPaint.setTextAlign(align);
        badgeTextPaint.setFakeBoldText(true);
        markerPaint.setStyle(Paint.Style.FILL);
        // Icons load here, at construction, before the first frame.
        loadTitleIcons();
        overlayPaint.setTextSize(34.0F);
        overlayPaint.setShadowLayer(2.0F, 1.0F, 1.0F, Color.BLACK);
        hpBgPaint.setColor(Color.argb(160, 0, 0, 0));
        hpFillPaint.setColor(Color.rgb(200, 60, 60));
        hpTextPaint.setColor(Color.WHITE);
        hpTextPaint.setTextAlign(align);
        hpTextPaint.setFakeBoldText(true);
        hpTextPaint.setShadowLayer(1.5F, 0.0F, 0.0F, Color.BLACK);
    }

    public final boolean isMoving() {
        return moving;
    }

    public final boolean isInputLocked() {
        // Locked when stopped, or when the status text or the focus entity shows stun or sleep, or
        // the focus entity is working or following.
        String status;
        boolean stopped;
        synchronized (lock) {
            status = statusText;
            stopped = forceStopped;
        }
        if (stopped)
            return true;
        if (!isStun(status) && !isSleep(status)) {
            Battle room = roomWorld;
            Entity self = room != null ? room.getFocusEntity() : null;
            if (self != null && (self.working || self.following || isStun(self.status) || isSleep(self.status)))
                return true;
            return false;
        }
        return true;
    }

    public int getPlayerFacing() {
        return playerFacing;
    }

    public int getPlayerX() {
        return playerX;
    }

    public int getPlayerY() {
        return playerY;
    }

    /**
     * The frame ticker starts only once the view is attached.
     */
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        lastFrameTime = System.currentTimeMillis();
        postOnAnimation(frameTicker);
    }

    /**
     * The ticker is removed before detaching so it stops running for a detached view.
     */
    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(frameTicker);
        super.onDetachedFromWindow();
    }

    /**
     * Any failure during a frame is dropped, so a bad frame leaves the canvas partly drawn instead
     * of ending the app.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        try {
            drawWorld(canvas);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The camera is recomputed for the new size, since zoom depends on the width.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (lock) {
            updateCamera();
        }
    }

    public void setApDex(int value) {
    }

    /**
     * Entering combat stops walking, pins the camera, faces direction 1 and clears texts once;
     * leaving it frees the camera, clears the target name and clears texts once.
     */
    public void setCombat(boolean combat) {
        boolean wasInCombat = inCombat;
        inCombat = combat;
        if (combat) {
            mapLocked = true;
        } else {
            mapLocked = false;
        }
        if (combat) {
            clearPath();
            lockCamera(194, 160);
            playerFacing = 1;
            if (!wasInCombat) {
                resetState();
            }
        } else {
            unlockCamera();
            targetName = "";
            if (wasInCombat) {
                resetState();
            }
            // moving stays true after combat only when a waypoint survived.
            if (pathTargetX < 0) {
                moving = false;
            }
        }
    }

    public void setCombatMapLocked(boolean locked) {
        mapLocked = locked;
    }

    /**
     * Null gives an empty list. Removed and hidden entities are dropped, and with a battle present
     * only entities it still holds as the same instance and has not deleted are kept.
     */
    public void setEntities(List<Entity> list) {
        synchronized (lock) {
            if (list == null) {
                entities = new ArrayList<Entity>();
            } else {
                ArrayList<Entity> filtered = new ArrayList<Entity>(list.size());
                for (int i = 0; i < list.size(); i++) {
                    Entity e = list.get(i);
                    if (e == null || e.removed || e.hidden) continue;
                    if (roomWorld != null) {
                        Entity cur = roomWorld.getEntity(e.entityId);
                        if (cur == null || cur != e || roomWorld.isDeletedId(e.entityId))
                            continue;
                    }
                    filtered.add(e);
                }
                entities = filtered;
            }
        }
    }

    public void setEntries(List<MapEntry> list) {
        synchronized (lock) {
            entries = list == null ? new ArrayList<MapEntry>() : new ArrayList<MapEntry>(list);
        }
        postInvalidateOnAnimation();
    }

    /**
     * Installs the fight map, then forces combat mode and the fixed camera directly, without
     * running setCombat's clearing steps.
     */
    public void setFightMapBitmap(Bitmap bmp) {
        synchronized (lock) {
            mapBitmap = bmp;
            updateCamera();
        }
        mapLocked = true;
        inCombat = true;
        lockCamera(194, 160);
        invalidate();
    }

    public void setIgnoreMapBlock(boolean ignore) {
        ignoreMapBlock = ignore;
    }

    /**
     * Ignored while mapLocked is set.
     */
    public void setMapBitmap(Bitmap bmp) {
        if (mapLocked) return;
        synchronized (lock) {
            mapBitmap = bmp;
            updateCamera();
        }
        invalidate();
    }

    public void setMinimapOn(boolean on) {
    }

    public void setOverlay(String text) {
        overlayText = text != null ? text : "";
    }

    public void setSelfId(long id) {
        selfId = id;
    }

    public void setSelfName(String name) {
        synchronized (lock) {
            selfName = name != null ? name.trim() : "";
        }
        postInvalidateOnAnimation();
    }

    public void setTargetId(long id) {
        targetId = id;
    }

    /**
     * Clamped to 0.85..1.25 and applied to the base sizes: 1.5 becomes 1.25 and text 25 px, 0.5
     * becomes 0.85 and text 17 px.
     */
    public void setUiTextMul(float mul) {
        if (mul < 0.85f) mul = 0.85f;
        if (mul > 1.25f) mul = 1.25f;
        uiTextScale = mul;
        textPaint.setTextSize(mul * 20f);
        titlePaint.setTextSize(uiTextScale * 18f);
        subPaint.setTextSize(uiTextScale * 16f);
        badgeTextPaint.setTextSize(uiTextScale * 18f);
    }
}
