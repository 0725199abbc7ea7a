/*
 * Click handler for a SceneView's buttons, with kind choosing the action. Kinds 0 and 1 switch the
 * full view to scene or world mode and then refresh the mode buttons. Kind 2 stops the current
 * route and refreshes the status text, and any other kind dismisses the full dialog.
 */
package app.game;

public final class ButtonClickListener2 implements android.view.View.OnClickListener {

    public final int kind;

    public final SceneView host;

    public ButtonClickListener2(SceneView host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (kind) {
            default:
                host.fullDialog.dismiss();
                return;
            case 2:
                // goListener is cast, so when it is set it must be a GameCommandHandler.
                if (host.goListener != null) ((GameCommandHandler) host.goListener).stopRoute();
                if (host.fullView != null) host.fullView.updateStatusText();
                return;
            case 1:
                if (host.fullView != null) host.fullView.setMode("world");
                host.updateModeButtons();
                return;
            case 0:
                if (host.fullView != null) host.fullView.setMode("scene");
                host.updateModeButtons();
                return;
        }
    }
}
