/*
 * Runnable that performs one of three deferred SceneView operations picked by the action code: 0
 * schedules a refresh, 1 clears loadScheduled and then invalidates, and any other value updates
 * the mode buttons.
 */
package app.game;

public final class DeferredViewAction implements Runnable {
    public final int action;
    public final SceneView view;

    public DeferredViewAction(SceneView sceneView, int action) {
        this.action = action;
        this.view = sceneView;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                view.scheduleRefresh();
                return;
            case 1:
                view.loadScheduled = false;
                view.invalidate();
                return;
            default:
                view.updateModeButtons();
                return;
        }
    }
}
