/*
 * Runs deferred activity work chosen by kind. Kind 1 re-requests a pending name or id, and kind 2
 * processes a message. Any other kind logs an error and may reconnect.
 */
package app.game;

import com.valvaria.direct.GameActivity;

public final class GameRunnableTask implements Runnable {
	  public final int kind;
	  public final GameActivity activity;
	  public final String arg;
	  public GameRunnableTask(GameActivity activity, String arg, int kind) { this.kind = kind; this.activity = activity; this.arg = arg; }
	  @Override public final void run() {
	    switch (kind) {
	      // arg is "s:" plus a name or "o:" plus a numeric id. Each is removed from its pending
	      // set before being requested again, and an id that fails to parse is dropped silently.
	      case 1: { if (activity.isPending(arg)) { if (arg.startsWith("s:")) { String name = arg.substring(2); activity.pendingNames.remove(name); activity.requestByName(name); } else if (arg.startsWith("o:")) { try { long id = Long.parseLong(arg.substring(2)); activity.pendingIds.remove(id); activity.requestById(id); } catch (Exception ignored) {} } } break; }
	      // Skipped once the activity is finishing, and any Throwable from processing is
	      // swallowed.
	      case 2: { if (!activity.isFinishing()) { try { GameActivity.processMessage(activity, arg); } catch (Throwable ignored) {} } break; }
	      default: { if (!activity.isFinishing()) {
	                activity.appendLog("错误: " + (arg == null ? "" : arg));
	                // Reconnects only if the user did not disconnect, no login exists,
	                // auto-reconnect is on and the client is not stopped.
	                if (!activity.userClosed && !GameNetClient.INSTANCE.loggedIn && activity.settingsStore != null && activity.settingsStore.isAutoReconnect() && !GameNetClient.INSTANCE.stopped.get()) { GameActivity.reconnect(activity); }
	              } break; }
	    }
	  }
}
