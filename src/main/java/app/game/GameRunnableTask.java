package app.game;

import com.valvaria.direct.GameActivity;

public final class GameRunnableTask implements Runnable {
	  public final int _kind;
	  public final GameActivity activity;
	  public final String arg;
	  public GameRunnableTask(GameActivity activity, String arg, int kind) { _kind = kind; this.activity = activity; this.arg = arg; }
	  @Override public final void run() {
	    switch (_kind) {
	      // arg is "s:<name>" or "o:<id>". The entry leaves its pending set before the new
	      // request, and a non-numeric id is dropped silently.
	      case 1: { String iv = arg; if (activity.isPending(iv)) { if (iv.startsWith("s:")) { String tn = iv.substring(2); activity.pendingNames.remove(tn); activity.requestByName(tn); } else if (iv.startsWith("o:")) { try { long id = Long.parseLong(iv.substring(2)); activity.pendingIds.remove(id); activity.requestById(id); } catch (Exception ignored) {} } } break; }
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
