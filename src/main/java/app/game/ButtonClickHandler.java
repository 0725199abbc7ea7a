/*
 * Serves two kinds of button tap. Kind 0 runs the Runnable in secondArg unless the activity's
 * clickSuppressed map marks the button, as the drag listener does after a drag or a double tap.
 * Any other kind makes the Entity in secondArg the target: it resolves a display name, updates the
 * surface view and the target UI, then either joins the entity's battle or opens its action menu.
 */
package app.game;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valvaria.direct.GameActivity;
import com.valvaria.direct.GameSurfaceView;

public final class ButtonClickHandler implements View.OnClickListener {
    public final int kind;
    public final GameActivity activity;
    public final Object firstArg;
    public final Object secondArg;

    public ButtonClickHandler(GameActivity activity, Object firstArg, Object secondArg, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                Button button = (Button)this.firstArg;
                // A suppressed tap is dropped, so releasing a dragged button does not fire its
                // action.
                if (Boolean.TRUE.equals(this.activity.clickSuppressed.get(button))) break;
                ((Runnable)this.secondArg).run();
                return;
            }
            default: {
                Entity ent;
                int cut;
                // The name comes from the button text first, then from firstArg, and last from
                // entityDisplayName.
                String name = "";
                if (view instanceof Button) {
                    Button btn = (Button)view;
                    if (btn.getText() != null) name = btn.getText().toString();
                }

                if (name.length() == 0) {
                    if (this.firstArg != null && ((String)this.firstArg).length() > 0) {
                        name = (String)this.firstArg;
                    } else {
                        ent = (Entity)this.secondArg;
                        long id = ent.entityId;
                        name = this.activity.entityDisplayName(ent, id);
                    }
                }
                // Text from " <" onward is cut only when it starts after the first character, so
                // "Wolf <3>" becomes "Wolf"; a name that begins with " <" is kept whole.
                if ((cut = name.indexOf(" <")) > 0) {
                    name = name.substring(0, cut);
                }

                ent = (Entity)this.secondArg;
                long id = ent.entityId;
                // After this call the surface view is given activity.targetId rather than id
                // itself.
                this.activity.selectTarget(id, name);
                GameSurfaceView surfaceView = this.activity.surfaceView;
                if (surfaceView != null) {
                    surfaceView.setTargetId(this.activity.targetId);
                    // Items are not faced; any other entity turns the view toward its map
                    // position.
                    if (!ent.item) {
                        surfaceView.faceToward(ent.mapX, ent.mapY);
                    }
                }
                this.activity.updateTargetUi();
                boolean joinable = ent.joinable;
                boolean local = false;
                // An entity not yet joinable is handled locally unless its name contains the fixed
                // marker text. Joinable or marked entities are made joinable and shown in the
                // battle view.
                if (!joinable) {
                    String entName = ent.name;
                    if (entName == null || entName.indexOf("\u7684\u6218\u6597") < 0) {
                        local = true;
                    }
                }
                if (!local) {
                    // joinable is set before joinBattle, so a later tap on the same entity skips
                    // the name check.
                    ent.joinable = true;
                    this.activity.joinBattle(ent);
                    return;
                }

                // On the local path, ordinary entities get the action menu, and so do items and
                // entities in combat.
                if (!ent.item && !ent.inCombat) {
                    GameActivity.openEntityActions(this.activity, ent);
                    return;
                }

                GameActivity.openEntityActions(this.activity, ent);
                return;
            }
        }
    }
}
