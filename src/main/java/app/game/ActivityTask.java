/*
 * Runs panel work on the owner's activity, chosen by mode: modes 0 and 2 only refresh the panels,
 * while mode 1 and every other mode reset them before refreshing.
 */
package app.game;

import com.valvaria.direct.GameActivity;

final class ActivityTask implements Runnable {
  private final int mode;
  private final PreviewClickListener owner;

  ActivityTask(PreviewClickListener owner, int mode) { this.mode = mode; this.owner = owner; }
  @Override public void run() { switch (mode) {
      case 0:
    owner.activity.refreshPanels();
    break;
      case 1:
    owner.activity.resetPanels();
    owner.activity.refreshPanels();
    break;
      case 2:
    owner.activity.refreshPanels();
    break;
      default:
    owner.activity.resetPanels();
    owner.activity.refreshPanels();
    break;
    } }
}
