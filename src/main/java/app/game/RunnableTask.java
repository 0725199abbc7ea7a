/*
 * Runs one of several small UI or background actions chosen by kind. The default kind reads the
 * scene map asset into a CommandMenu of Room objects, publishes it to SceneView.mapCache and
 * redraws the view.
 */
package app.game;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.valvaria.direct.CcjhBridge;
import com.valvaria.direct.GameActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatches on kind, and target and arg are cast to a different type for each kind, so a kind
 * given the wrong objects throws ClassCastException.
 */
public final class RunnableTask implements Runnable {
	  public final int kind;
	  public final Object target;
	  public final Object arg;
	  public RunnableTask(Object target, Object arg, int kind) { this.kind = kind; this.target = target; this.arg = arg; }
	  @Override public final void run() {
	    switch (kind) {
	      case 0: { TextFetcher fetcher = (TextFetcher) target; CcjhBridge.advanceLine(fetcher.speed, 0, fetcher.bridge, fetcher.text, (String[]) arg); break; }
	      // The long press fires only if no drag or move happened, and its result is kept in
	      // longPressed.
	      case 1: { HotbarDragListener hotbar = (HotbarDragListener) target; if (!hotbar.dragging && !hotbar.moved) { hotbar.longPressed = ((View) arg).performLongClick(); } break; }
	      case 2: { DragTouchListener drag = (DragTouchListener) target; drag.startDrag((View) arg); break; }
	      case 3: { InputMethodManager imm = (InputMethodManager) ((GameActivity) target).getSystemService(Context.INPUT_METHOD_SERVICE); if (imm != null) { imm.showSoftInput((EditText) arg, InputMethodManager.SHOW_IMPLICIT); } break; }
	      case 4: { MenuChoiceListener choice = (MenuChoiceListener) target; choice.activity.showEntity((Entity) arg); break; }
	      case 5: { try { AlertDialog[] dialogs = (AlertDialog[]) arg; if (dialogs != null && dialogs[0] != null) { dialogs[0].dismiss(); } } catch (Exception ignored) {} break; }
	      // The label's maximum width becomes the container's inner width, and only if that
	      // exceeds 48 dp. For example, 400 px with 16 px padding on each side gives 368.
	      case 6: { GameActivity activity = (GameActivity) target; if (activity.infoLabel != null) { View container = (View) arg; int width = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight(); if (width > activity.dp(48)) activity.infoLabel.setMaxWidth(width); } break; }
	      case 7: { try { ((GameNetClient) target).connection.sendEncoded((String) arg); } catch (Exception ignored) {} break; }
	      default: {
	        // Here arg must be a Context and target a SceneView.
	        Context ctx = (Context) arg;
	        CommandMenu map = new CommandMenu();
	        try {
	          InputStream in = ctx.getAssets().open("www/scene/webmap.json");
	          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	          byte[] buf = new byte[8192]; int n;
	          while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
	          in.close();
	          JSONArray rooms = new JSONObject(bytes.toString("UTF-8")).getJSONArray("rooms");
	          for (int i = 0; i < rooms.length(); i++) {
	            JSONObject entry = rooms.getJSONObject(i);
	            // Rooms without an "e" array get an empty exit list.
	            JSONArray exits = entry.optJSONArray("e");
	            String[] exitNames = new String[exits == null ? 0 : exits.length()];
	            for (int j = 0; j < exitNames.length; j++) { exitNames[j] = exits.getString(j); }
	            String roomName = entry.getString("n");
	            Room room = new Room(roomName, (float) entry.getDouble("x"), (float) entry.getDouble("y"), exitNames);
	            ((HashMap) map.items).put(roomName, room); ((ArrayList) map.activity).add(room);
	          }
	        } catch (Exception ignored) {}
	        // Only the first map published is kept, and loadingStarted is reset even when parsing
	        // failed. Rooms parsed before an exception still appear in the map.
	        synchronized (SceneView.class) {
	          if (SceneView.mapCache == null) SceneView.mapCache = map;
	          SceneView.loadingStarted = false;
	        }
	        ((SceneView) target).postInvalidate();
	        break;
	      }
	    }
	  }
}
