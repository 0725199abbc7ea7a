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
 * Dispatches on _kind, and target and arg are cast to a different type for each kind, so a kind
 * given the wrong objects throws ClassCastException.
 */
public final class RunnableTask implements Runnable {
	  public final int _kind;
	  public final Object target;
	  public final Object arg;
	  public RunnableTask(Object target, Object arg, int kind) { _kind = kind; this.target = target; this.arg = arg; }
	  @Override public final void run() {
	    switch (_kind) {
	      case 0: { TextFetcher tf = (TextFetcher) target; CcjhBridge.advanceLine(tf.speed, 0, tf.bridge, tf.text, (String[]) arg); break; }
	      // The long click fires only if no drag or move has begun since this task was posted.
	      case 1: { HotbarDragListener hd = (HotbarDragListener) target; if (!hd.dragging && !hd.moved) { hd.longPressed = ((View) arg).performLongClick(); } break; }
	      case 2: { DragTouchListener dt = (DragTouchListener) target; dt.startDrag((View) arg); break; }
	      case 3: { InputMethodManager imm = (InputMethodManager) ((GameActivity) target).getSystemService(Context.INPUT_METHOD_SERVICE); if (imm != null) { imm.showSoftInput((EditText) arg, InputMethodManager.SHOW_IMPLICIT); } break; }
	      case 4: { MenuChoiceListener mc = (MenuChoiceListener) target; mc.activity.showEntity((Entity) arg); break; }
	      case 5: { try { AlertDialog[] da = (AlertDialog[]) arg; if (da != null && da[0] != null) { da[0].dismiss(); } } catch (Exception ignored) {} break; }
	      // Widths of 48 dp or less are ignored, for example a width of 0 before layout.
	      case 6: { GameActivity a = (GameActivity) target; if (a.infoLabel != null) { View gw = (View) arg; int aw = gw.getWidth() - gw.getPaddingLeft() - gw.getPaddingRight(); if (aw > a.dp(48)) a.infoLabel.setMaxWidth(aw); } break; }
	      case 7: { try { ((GameNetClient) target).connection.sendEncoded((String) arg); } catch (Exception ignored) {} break; }
	      default: {
	        // Builds the room map from webmap.json into a new CommandMenu; a parse error keeps the
	        // rooms read so far.
	        Context ctx = (Context) arg;
	        CommandMenu cb2 = new CommandMenu();
	        try {
	          InputStream in = ctx.getAssets().open("www/scene/webmap.json");
	          ByteArrayOutputStream baos = new ByteArrayOutputStream();
	          byte[] buf = new byte[8192]; int n;
	          while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
	          in.close();
	          JSONArray ar = new JSONObject(baos.toString("UTF-8")).getJSONArray("rooms");
	          for (int i2 = 0; i2 < ar.length(); i2++) {
	            JSONObject ro = ar.getJSONObject(i2);
	            JSONArray exA = ro.optJSONArray("e");
	            // A room without "e" gets an empty exit array.
	            String[] e3 = new String[exA == null ? 0 : exA.length()];
	            for (int j = 0; j < e3.length; j++) { e3[j] = exA.getString(j); }
	            String roomName = ro.getString("n");
	            Room ri = new Room(roomName, (float) ro.getDouble("x"), (float) ro.getDouble("y"), e3);
	            ((HashMap) cb2.items).put(roomName, ri); ((ArrayList) cb2.activity).add(ri);
	          }
	        } catch (Exception ignored) {}
	        // Only the first completed load becomes the shared cache; loadingStarted is cleared
	        // even after a failed read.
	        synchronized (SceneView.class) {
	          if (SceneView.mapCache == null) SceneView.mapCache = cb2;
	          SceneView.loadingStarted = false;
	        }
	        ((SceneView) target).postInvalidate();
	        break;
	      }
	    }
	  }
}
