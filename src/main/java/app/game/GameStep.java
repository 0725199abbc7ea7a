/*
 * Mode 0 applies a finished map load to the GameActivity behind a LaunchTask. It installs the
 * bitmap, world size and walk grid, places the player, sets the camera, and refreshes exits, HUD
 * and minimap. Any other mode, given a GameTickTask, starts the network session: it registers the
 * activity as a listener, takes host, port and login from the intent extras, then connects or
 * starts the session. It also arms a 45 s connect timeout.
 */
package app.game;

import android.os.BaseBundle;

import com.valvaria.direct.GameActivity;

import java.util.ArrayList;

final class GameStep implements Runnable {
  private final int mode;
  private final Runnable target;
  private final boolean flag;

  GameStep(Runnable target, boolean flag, int mode) { this.mode = mode; this.target = target;
    this.flag = flag; }
  @Override public void run() { switch (mode) {
      case 0:
    // A load whose port no longer matches the activity's mapLoadId is stale and dropped, as is any
    // run with flag false.
    if (((LaunchTask) target).port != ((GameActivity) ((LaunchTask) target).target).mapLoadId || !flag) return;
    // Waits while the map view is busy: the load runs again once its fade is over.
    if (((GameActivity) ((LaunchTask) target).target).mapView != null && ((GameActivity) ((LaunchTask) target).target).mapView.isBusy()) { ((GameActivity) ((LaunchTask) target).target).handler.postDelayed(this, 100L); return; }
    // sameWorld means the new map name equals the current one. In that case the player is not
    // moved, the camera is held and onPlayerPlaced is skipped.
    final boolean sameWorld = ((LaunchTask) target).host.equals(((GameActivity) ((LaunchTask) target).target).currentMapName);
    ((GameActivity) ((LaunchTask) target).target).currentMapName = ((LaunchTask) target).host;
    ((GameActivity) ((LaunchTask) target).target).surfaceView.setMapBitmap(((GameActivity) ((LaunchTask) target).target).mapEngine.mapBitmap);
    ((GameActivity) ((LaunchTask) target).target).mapView.setWorldSize(((GameActivity) ((LaunchTask) target).target).mapEngine.pixelWidth(), ((GameActivity) ((LaunchTask) target).target).mapEngine.pixelHeight());
    // copy of the walkable cells, or null when the map has none
    byte[] walk = null;
    // The walk grid is copied cell by cell in row-major order, gridWidth * row + col, so the
    // surface view gets its own array. It is only built when the grid exists and both dimensions
    // are positive.
    if (((GameActivity) ((LaunchTask) target).target).mapEngine.blockedGrid != null && ((GameActivity) ((LaunchTask) target).target).mapEngine.gridWidth > 0 && ((GameActivity) ((LaunchTask) target).target).mapEngine.gridHeight > 0) {
      walk = new byte[((GameActivity) ((LaunchTask) target).target).mapEngine.gridWidth * ((GameActivity) ((LaunchTask) target).target).mapEngine.gridHeight];
      for (int row = 0; row < ((GameActivity) ((LaunchTask) target).target).mapEngine.gridHeight; row++)
        for (int col = 0; col < ((GameActivity) ((LaunchTask) target).target).mapEngine.gridWidth; col++)
          walk[((GameActivity) ((LaunchTask) target).target).mapEngine.gridWidth * row + col] = ((GameActivity) ((LaunchTask) target).target).mapEngine.blockedGrid[((GameActivity) ((LaunchTask) target).target).mapEngine.gridWidth * row + col];
    }
    ((GameActivity) ((LaunchTask) target).target).surfaceView.setWalkData(walk, ((GameActivity) ((LaunchTask) target).target).mapEngine.gridWidth, ((GameActivity) ((LaunchTask) target).target).mapEngine.gridHeight);
    final int mapHeight = ((GameActivity) ((LaunchTask) target).target).mapEngine.pixelHeight();
    // mapPixelHeight is only written while holding the view's lock.
    synchronized (((GameActivity) ((LaunchTask) target).target).surfaceView.lock) { ((GameActivity) ((LaunchTask) target).target).surfaceView.mapPixelHeight = mapHeight; }
    // The entry point comes from the pass value. If that cell lacks clearance, rings of growing
    // radius are searched around it.
    final int[] entry = ((GameActivity) ((LaunchTask) target).target).mapEngine.spawnPoint(((LaunchTask) target).pass);
    int sx = entry[0];
    int sy = entry[1];
    // search outward in eight directions for a free spot near the entry
    if (!((GameActivity) ((LaunchTask) target).target).mapEngine.hasClearance(sx, sy)) {
      boolean found = false;
      // Radii go 2, 4, up to 48, giving 24 rings. If none has a clear spot, the original entry
      // cell is kept.
      for (int radius = 2; radius <= 48 && !found; radius += 2) {
        for (int direction = 0; direction < 8; direction++) {
          // Direction 0 is straight up, then the search turns clockwise: 1 is up-right, 2 right, 3
          // down-right, 4 down, 5 down-left, 6 left, 7 up-left. For example, a blocked entry at
          // (100,100) first tries (100,98), then (102,98).
          final int candidateX = sx + (direction == 1 || direction == 2 || direction == 3 ? radius : direction == 5 || direction == 6 || direction == 7 ? -radius : 0);
          final int candidateY = sy + (direction == 3 || direction == 4 || direction == 5 ? radius : direction == 7 || direction == 0 || direction == 1 ? -radius : 0);
          if (((GameActivity) ((LaunchTask) target).target).mapEngine.hasClearance(candidateX, candidateY)) { sx = candidateX; sy = candidateY; found = true; break; }
        }
      }
    }
    if (!sameWorld) ((GameActivity) ((LaunchTask) target).target).surfaceView.moveTo(sx, sy);
    // The camera focus uses spawnPoint(null) plus 32 on each axis, separate from the player's
    // spot.
    final int[] face = ((GameActivity) ((LaunchTask) target).target).mapEngine.spawnPoint(null);
    face[0] += 32;
    face[1] += 32;
    ((GameActivity) ((LaunchTask) target).target).mapView.setFocusPoint(face[0], face[1]);
    // A new world resets the camera and plays a transition, while the same world keeps the camera
    // where it was.
    if (sameWorld) { ((GameActivity) ((LaunchTask) target).target).mapView.holdCamera(); ((GameActivity) ((LaunchTask) target).target).mapView.scheduleRefresh(); }
    else { ((GameActivity) ((LaunchTask) target).target).mapView.resetCamera(); ((GameActivity) ((LaunchTask) target).target).mapView.scheduleRefresh(); ((GameActivity) ((LaunchTask) target).target).mapView.playTransition(); }
    ((GameActivity) ((LaunchTask) target).target).mapEngine.syncExits(((GameActivity) ((LaunchTask) target).target).exitState);
    ((GameActivity) ((LaunchTask) target).target).surfaceView.setEntries(new ArrayList<>(((GameActivity) ((LaunchTask) target).target).mapEngine.entries));
    ((GameActivity) ((LaunchTask) target).target).refreshMapInfo();
    ((GameActivity) ((LaunchTask) target).target).surfaceView.setOverlay("");
    ((GameActivity) ((LaunchTask) target).target).refreshHud();
    ((GameActivity) ((LaunchTask) target).target).updateTitle();
    ((GameActivity) ((LaunchTask) target).target).pendingTarget = "";
    // onPlayerPlaced runs last, after exits, entries, HUD and minimap are refreshed.
    if (!sameWorld) ((GameActivity) ((LaunchTask) target).target).onPlayerPlaced(sx, sy);
    ((GameActivity) ((LaunchTask) target).target).refreshMiniMap();
    ((GameActivity) ((LaunchTask) target).target).setMapMode(0);
    break;
      default:
    // When flag is true, a scene log tab is added before networking starts.
    if (flag) ((GameTickTask) target).activity.addLogTab(((GameTickTask) target).activity.sceneLog, "场景");
    GameNetClient.INSTANCE.listeners.addIfAbsent(((GameTickTask) target).activity);
    final BaseBundle extras = ((GameTickTask) target).activity.getIntent() == null ? null : ((GameTickTask) target).activity.getIntent().getExtras();
    if (extras != null) {
      // Intent extras override the stored client values, and a missing key keeps the current one.
      // The "port" extra is stored in generation, host is trimmed, and a null user, password or
      // host becomes "".
      final String host = extras.getString("host", GameNetClient.INSTANCE.host);
      final int port = extras.getInt("port", GameNetClient.INSTANCE.generation);
      GameNetClient.INSTANCE.host = host == null ? "" : host.trim();
      GameNetClient.INSTANCE.generation = port;
      final String user = extras.getString("user", GameNetClient.INSTANCE.account);
      final String password = extras.getString("pass", GameNetClient.INSTANCE.password);
      GameNetClient.INSTANCE.account = user == null ? "" : user;
      GameNetClient.INSTANCE.password = password == null ? "" : password;
    }
    // Connecting needs a non-empty host and a port above zero. A client already logged in skips
    // connect and instead posts GameTickTask mode 16 if the session has not started. In every case
    // connectTimeout is posted 45 s later.
    if (GameNetClient.INSTANCE.host.length() != 0 && GameNetClient.INSTANCE.generation > 0) {
      ((GameTickTask) target).activity.serverLabel.setText(GameNetClient.INSTANCE.host + ":" + GameNetClient.INSTANCE.generation);
      if (!GameNetClient.INSTANCE.loggedIn) GameNetClient.INSTANCE.connect();
      else if (!((GameTickTask) target).activity.sessionStarted) ((GameTickTask) target).activity.handler.post(new GameTickTask(((GameTickTask) target).activity, 16));
    } else {
      ((GameTickTask) target).activity.appendLog("未选择服务器");
    }
    ((GameTickTask) target).activity.handler.postDelayed(((GameTickTask) target).activity.connectTimeout, 45000L);
    break;
    } }
}
