/*
 * Runs one of five jobs chosen by mode, casting target, argument and data to suit that mode. Modes
 * 0 to 2 adjust views: a layout's top margin, a ScrollView's position, or the ListView rows
 * currently on screen. Mode 3 is a poll that reposts itself until the battle's current id matches
 * the expected target. Any other mode is a socket read loop bound to one connection generation.
 * That loop encodes each received chunk and hands it to a SettingsStore callback.
 */
package app.game;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.valvaria.direct.GameActivity;
import com.valvaria.direct.GameSurfaceView;

import java.io.IOException;
import java.io.InputStream;

/** Runs one of several UI or socket tasks, chosen by {@code mode}. */
public final class MultiTaskRunnable implements Runnable {
  public final int mode;
  public final Object target;
  public final int argument;
  public final Object data;

  public MultiTaskRunnable(GameActivity activity, ViewGroup view, int argument, int mode) {
    this.mode = mode;
    this.target = activity;
    this.data = view;
    this.argument = argument;
  }

  public MultiTaskRunnable(Object target, int argument, Object data, int mode) {
    this.mode = mode;
    this.target = target;
    this.argument = argument;
    this.data = data;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 0:
        {
          LinearLayout layout = (LinearLayout) data;
          if (Boolean.TRUE.equals(layout.getTag())) {
            View charView = layout.getParent() instanceof View ? (View) layout.getParent() : null;
            int hostH = 0;
            if (charView != null) {
              hostH = charView.getHeight();
            }
            int shellH = layout.getHeight();
            // Both heights must be non-zero, so nothing changes before the parent and the layout
            // have been measured.
            if (hostH > 0 && shellH > 0) {
              // The cast requires the layout to sit in a FrameLayout.
              FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layout.getLayoutParams();
              lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
              // A negative argument clamps to 0 (-12 gives 0, 40 gives 40). setLayoutParams runs
              // only when the margin actually changes.
              int topMargin = argument < 0 ? 0 : argument;
              if (lp.topMargin != topMargin) {
                lp.topMargin = topMargin;
                layout.setLayoutParams(lp);
              }
            }
          }
          break;
        }
      case 1:
        {
          ScrollView v = (ScrollView) data;
          v.scrollTo(0, argument);
          break;
        }
      case 2:
        {
          // ListView keeps child views only for the visible rows, so only those rows are updated.
          for (int i=0;i<((ListView) data).getChildCount();i++) {
            ((GameActivity) target).updateListRow(((ListView) data).getChildAt(i), argument);
          }
          break;
        }
      case 3:
        {
          GameActivity activity = (GameActivity) target;
          // A run whose token no longer equals waitToken, or that comes after waiting has stopped,
          // neither acts nor reposts, which ends an outdated poll.
          if (activity.waitingForArrival && argument == activity.waitToken) {
            Battle battle = activity.battle;
            long cur = battle != null ? battle.currentId() : 0L;
            Handler h = activity.handler;
            int[] counter = (int[]) data;
            long nextDelay;
            // Each mismatched round adds one to counter[0] and retries after 250 ms, for at most
            // 24 rounds (about 6 s). On a match or at 24, the counter jumps to 100, and the run
            // 700 ms later calls finishWaiting.
            if ((cur <= 0L || cur != activity.expectedTargetId) && counter[0] < 24) {
              counter[0]++;
              nextDelay = 250L;
            } else if (counter[0] >= 100) {
              activity.finishWaiting();
              break;
            } else {
              // Last round: nudge the player position once, then finish on the next run.
              counter[0] = 100;
              battle = activity.battle;
              long stopCur = battle != null ? battle.currentId() : 0L;
              // The move to the player's own position is requested only if the ids still differ.
              if (stopCur <= 0L || stopCur != activity.expectedTargetId) {
                GameSurfaceView surface = activity.surfaceView;
                if (surface != null) {
                  activity.requestMoveTo(surface.getPlayerX(), activity.surfaceView.getPlayerY());
                }
              }
              nextDelay = 700L;
            }
            h.postDelayed(this, nextDelay);
          }
          break;
        }
      default:
        {
          SocketClient client = (SocketClient) target;
          SettingsStore callback = (SettingsStore) data;
          InputStream in;
          // The generation check keeps a reader from an older connection from reporting errors
          // against the current one.
          try {
            in = client.socket.getInputStream();
          } catch (IOException e) {
            if (argument == client.generation.get()) {
              String errMsg = e.getMessage();
              if (callback != null) {
                String display = errMsg != null ? errMsg : "error";
                callback.notifyError(display);
              }
              if (callback != null) {
                callback.notifyClose();
              }
            }
            break;
          }

          final byte[] buffer = new byte[8192];
          // The loop stops when connecting clears, when the generation changes, on end of stream
          // (-1), or on an IOException.
          while (client.connecting.get() && argument == client.generation.get()) {
            try {
              int count = in.read(buffer);
              if (count < 0) break;
              if (count == 0) continue;

              byte[] actual = new byte[count];
              System.arraycopy(buffer, 0, actual, 0, count);
              String b64 = client.codec.encodeSegments(actual);

              // The generation is checked again after the blocking read, so data from a replaced
              // connection is dropped.
              if (b64 != null && b64.length() > 0 && callback != null
                  && argument == client.generation.get()) {
                callback.notifyMessage(b64);
              }
            } catch (IOException ie) {
              break;
            } catch (Throwable t) {
              // Drop partially decoded data and keep reading.
              client.codec.encodedBuffer.size = 0;
              client.codec.decodeBuffer.size = 0;
            }
          }

          // notifyClose fires only if this reader still owns the current generation.
          if (argument == client.generation.get() && callback != null) {
            callback.notifyClose();
          }
        }
      }
    }
  }
