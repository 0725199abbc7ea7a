package app.game;

import android.view.View;

import com.valvaria.direct.GameActivity;
import com.valvaria.direct.GameSurfaceView;

/**
 * Mode 0 selects and joins a battle. Mode 1 selects and opens the entity's actions. Other modes
 * also face the entity, then open its actions.
 */
public final class TargetClickListener implements View.OnClickListener {
  public final int mode;
  public final GameActivity activity;
  public final Entity target;

  public TargetClickListener(GameActivity activity, Entity target, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.target = target;
  }

  @Override
  public final void onClick(View v) {
    Entity entity = target;
    switch (mode) {
      case 0:
          if (entity != null) {
            long entityId = entity.entityId;
            activity.targetId = entityId;
            GameSurfaceView view = activity.surfaceView;
            if (view != null) {
              view.setTargetId(entityId);
            }
            activity.updateTargetUi();
            // An entity not yet joinable whose name is null or lacks the marker text opens its
            // actions instead. Otherwise it is made joinable and the battle is joined.
            if (!entity.joinable) {
              String name = entity.name;
              if (name == null || name.indexOf("\u7684\u6218\u6597") < 0) {
                GameActivity.openEntityActions(activity, entity);
                break;
              }
            }
            entity.joinable = true;
            activity.joinBattle(entity);
          }
          break;
      case 1:
          if (entity != null) {
            long entityId = entity.entityId;
            activity.targetId = entityId;
            GameSurfaceView surfaceView = activity.surfaceView;
            if (surfaceView != null) {
              surfaceView.setTargetId(entityId);
            }
            activity.updateTargetUi();
            GameActivity.openEntityActions(activity, entity);
          }
          break;
      default:
        // Unlike modes 0 and 1, this path has no null check, so entity must be non-null.
        long targetId = entity.entityId;
        activity.targetId = targetId;
        GameSurfaceView surfaceView = activity.surfaceView;
        if (surfaceView != null) {
          surfaceView.setTargetId(targetId);
          // The facing turn happens only when a surface view exists.
          activity.surfaceView.faceToward(entity.mapX, entity.mapY);
        }
        if (entity.item) {
          GameActivity.openEntityActions(activity, entity);
        } else {
          GameActivity.openEntityActions(activity, entity);
        }
      }
    }
}
