package app.game;

/**
 * Runs one SceneView step later. Action 0 schedules a refresh, 1 clears loadScheduled and redraws,
 * and any other value updates the mode buttons.
 */
public final class DeferredViewAction implements Runnable {
    public final int action;
    public final SceneView view;

    public DeferredViewAction(SceneView sceneView, int i) {
        this.action = i;
        this.view = sceneView;
    }

    @Override
    public final void run() {
        int i = this.action;
        SceneView sceneView = this.view;
        switch (i) {
            case 0:
                sceneView.scheduleRefresh();
                return;
            case 1:
                sceneView.loadScheduled = false;
                sceneView.invalidate();
                return;
            default:
                sceneView.updateModeButtons();
                return;
        }
    }
}
