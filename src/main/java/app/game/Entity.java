/*
 * Holds one game entity's state as public mutable fields that other code reads and writes
 * directly, along with its images and data object, and builds a bracketed status tag from them for
 * display.
 */
package app.game;

import android.graphics.Bitmap;

public final class Entity {
  public long entityId; public long lastSeenTime; public long reserveTime; public long bubbleUntil; public long chatTime; public long cooldownEnd; public long spawnTime; public long updatedTime; public long moveTime; public long attackTime;
  /**
   * name starts as a fixed placeholder, level2 as -1 and facing as 2.
   */
  public String name = "某人"; public int level2 = -1; public String title = ""; public int facing = 2; public int exp = 0; public String description = ""; public String tag = ""; public String note = "";
  public String status = ""; public String statusText = "";
  public String extra = ""; public String extraInfo = "";
  /**
   * minHp and maxHp start at Integer.MIN_VALUE rather than 0; rank starts at 1, priority at 3, and
   * slot, group, index and order at -1.
   */
  public int mapX; public int mapY; public int modelKind; public int faction; public int direction; public int stage; public int rank = 1; public int hpCurrent; public int side; public int minHp = Integer.MIN_VALUE; public int maxHp = Integer.MIN_VALUE; public int level; public int speed; public int team; public int priority = 3; public int slot = -1; public int group = -1; public int index = -1; public int order = -1;
  public boolean hidden, disconnected, coughing, poisoning, frozen, dead;
  public boolean item, npc, marked, guarding, crafting, escorting, placed, mounted, following, working, trading, patrolling, fleeing;
  public boolean own, marketStall, inCombat;
  public boolean selected, ready, friendly, wandering, blocked, visible, joinable;
  public boolean ally;
  public boolean protect, acting, locked, removed;
  public int action; public int actionTick; public int assignedSide; public int cooldownId; public int energyCurrent; public int moveTarget = Integer.MIN_VALUE;
  public long hp; public long fullHp; public long previousHp; public long actionUntil;
  public TileState fightSprite;
  public TileCell mapModel;
  public Bitmap fightImage;
  public Bitmap portrait;
  public Bitmap portraitSmall;
  public EntityData data;

  /**
   * Items always get an empty label. A non-empty status beats every flag: a status containing
   * either fixed keyword maps to that keyword's tag, and any other status is wrapped, so X gives
   * <X>. Without a status, the first set flag among working, crafting, escorting, disconnected,
   * poisoning and coughing picks the tag.
   */
  public final String getStatusLabel() {
    if(item)return""; if(status!=null&&status.length()>0){if(status.indexOf("昏迷")>=0)return"<昏迷>";if(status.indexOf("睡着")>=0)return"<睡着>";return"<"+status+">";} if(working)return"<打坐中>"; if(crafting)return"<工作中>"; if(escorting)return"<跟随中>"; if(disconnected)return"<断线中>"; if(poisoning)return"<毒发中>"; if(coughing)return"<发呆中>"; return"";
  }
}
