/*
 * Draws a map of rooms from a map cache shared by every instance and loaded on first draw, either
 * as a compact minimap that keeps the current room centred or as a full view inside a dialog with
 * pan, zoom, scene and world modes and tap-to-route. A compact instance builds the full instance
 * in showFullScreen and hands it the go listener, the current room, the dialog's status text and
 * its stop button; the full view reports mode changes back through changeListener. Each onDraw
 * computes a scale and offset from the visible room set and records label hit areas. onTouchEvent
 * relies on that last draw's transform and hit areas to pick rooms. A route comes from the
 * activity's running auto-route or from a path found on tap, and the go listener is called only
 * after the user confirms it in an AlertDialog.
 */
package app.game;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvaria.direct.GameActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class SceneView extends View {
    /**
     * The listener is copied into the full view only when showFullScreen builds it, so a later
     * call here does not reach a full view that is already open.
     */
    public void setGoListener(GoListener listener) {
        goListener = listener;
    }

    /**
     * Runs right after the full-screen dialog is shown, each time showFullScreen opens a new one.
     */
    public void setOpenListener(Runnable runnable) {
        openListener = runnable;
    }

    public final void showRoom(String roomName) {
        // A null or empty name hides this view and closes both the full-screen dialog and any
        // pending route dialog; dismissSafely ignores null dialogs, so this is harmless when
        // neither is open.
        if (roomName == null || roomName.length() == 0) {
            setVisibility(GONE);
            dismissSafely(fullDialog);
            dismissSafely(routeDialog);
            // dismissSafely does not clear fields, so routeDialog is nulled here; fullDialog is
            // left for its own dismiss listener to clear.
            routeDialog = null;
            return;
        }
        setVisibility(GONE);
        // The room is set here and forwarded to an open full view, so the minimap and the full map
        // show the same current room.
        setRoom(roomName);
        if (fullView != null) {
            fullView.setRoom(roomName);
        }
    }

    /**
     * volatile because the map is loaded on a background thread started from onDraw while the UI
     * thread reads it; loadingStarted is only read and written under the SceneView.class lock.
     */
    public static volatile CommandMenu mapCache;
    public static boolean loadingStarted;
    /**
     * Grows with each name passed to setRoom and is never cleared; onDraw uses it to give rooms
     * already seen a brighter label colour.
     */
    public static final HashSet<String> visitedRooms = new HashSet<>();

    /**
     * Chooses minimap behaviour: no zoom or pan, only the current room and its direct links, a
     * status strip, and a tap that opens the full view.
     */
    public final boolean compact;
    public final float density;
    /**
     * Position and uptime of the previous tap that picked no room, used for double-tap detection;
     * downTime is set to 0 after a double tap so a third tap does not chain.
     */
    public float downX;
    public float downY;
    public long downTime;
    /**
     * Multiplies the fit-to-view scale in the full view only; zoomBy and the double tap keep it
     * between 0.4 and 28.
     */
    public float zoom;
    /**
     * Pixel shift added to the centred layout; onDraw clamps it on every frame, so a drag can
     * never push the map fully out of view.
     */
    public float panX;
    public float panY;
    /**
     * When set, the next full-view draw moves the pan so the current room lands at the view
     * centre, then clears the flag.
     */
    public boolean needsRecenter;
    /**
     * Map-to-screen transform from the most recent onDraw; toScreenX, toScreenY, setRoom and tap
     * handling all read these stale values between draws, and scaleFactor stays 0 until a first
     * draw succeeds.
     */
    public float scaleFactor;
    public float offsetX;
    public float offsetY;
    /**
     * Set once a move passes 8dp, after which the gesture pans and its release is not treated as a
     * tap.
     */
    public boolean dragging;
    public float lastTouchX;
    public float lastTouchY;
    public final Paint bgPaint;
    public final Paint strokePaint;
    public final Paint routePaint;
    public final Paint fillPaint;
    public final Paint labelPaint;
    public final Paint haloPaint;
    public final Path routePath;
    /**
     * Rebuilt in each onDraw in draw order, so later entries (the current room drawn last) win
     * when taps are searched from the end.
     */
    public final ArrayList<TextBlock> hitAreas;
    public final RectF labelRect;
    public String currentRoom;
    public String selectedPlace;
    /**
     * Uptime in ms when selectedPlace was chosen; a tap more than 6000 ms later drops the old
     * selection first.
     */
    public long selectTime;
    /**
     * Route found from a tap: the start room followed by each step's destination, so its length
     * minus one is the number of moves.
     */
    public String[] routeRooms;
    public AlertDialog routeDialog;
    /**
     * Memo for getVisibleNodes, valid while cachedKey matches the mode and current room; setMode
     * and the switch to world mode clear both fields.
     */
    public ArrayList<Room> cachedNodes;
    public String cachedKey;
    public String mode;
    public GoListener goListener;
    /**
     * Set only on the compact instance while its dialog is open, and nulled by the dialog's
     * dismiss listener, so every use first checks for null.
     */
    public SceneView fullView;
    public Dialog fullDialog;
    /**
     * On the compact instance these point at widgets it built; the full view receives the same
     * infoText and stopButton, so both views may write the one status line.
     */
    public TextView infoText;
    public Button sceneButton;
    public Button worldButton;
    public Button stopButton;
    /**
     * Bounds of the stop button in the compact status strip; it is emptied at the start of each
     * map draw and set again only while routing.
     */
    public final RectF stopArea;
    /**
     * Keeps at most one 150 ms poll pending while another view loads the map.
     */
    public boolean loadScheduled;
    public final ScaleGestureDetector scaleDetector;
    public boolean zooming;
    /**
     * True when the gesture began on a zoom icon, so moves are ignored and the release zooms
     * instead of panning or picking.
     */
    public boolean tapOnButton;
    public final RectF zoomInArea;
    public final RectF zoomOutArea;
    public Runnable openListener;
    /**
     * Posted by scheduleRefresh for a single redraw one second later; it reads fullView when it
     * runs, so it targets whatever full view is open then.
     */
    public final Runnable refreshTask;
    /**
     * Set on the full view by its compact owner and run when a tap switches this view to world
     * mode, so the owner can follow the mode change.
     */
    public Runnable changeListener;
    /** Pixel size of the loaded map and the point the map load asks to keep in view. */
    public int worldWidth;
    public int worldHeight;
    public int focusX;
    public int focusY;
    /** Until this time (ms) the view fades in after a world change, and a map load waits out. */
    public long transitionUntil;

    /**
     * Compact views start hidden; the ScaleGestureDetector gets a listener built with this view
     * and the compact flag, and every gesture passes through it first.
     */
    public SceneView(Context context, boolean compact) {
        super(context);
        zoom = 1f;
        currentRoom = "";
        mode = "scene";
        stopArea = new RectF();
        zoomInArea = new RectF();
        zoomOutArea = new RectF();
        refreshTask = () -> {
            invalidate();
            // the status line belongs to the open full view, which writes its own text
            if (fullView != null) fullView.updateStatusText();
        };
        this.compact = compact;
        density = context.getResources().getDisplayMetrics().density;
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        routePaint.setStyle(Paint.Style.STROKE);
        routePaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        haloPaint.setTextAlign(Paint.Align.CENTER);
        haloPaint.setStyle(Paint.Style.STROKE);
        haloPaint.setColor(Color.BLACK);
        routePath = new Path();
        hitAreas = new ArrayList<>();
        labelRect = new RectF();
        setClickable(true);
        if (compact) {
            setVisibility(GONE);
        }
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this, compact));
    }

    /**
     * Swallows any RuntimeException from isShowing or dismiss, so teardown paths such as detach
     * can close dialogs without guarding each call.
     */
    public static void dismissSafely(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Marks the room visited; in the full view, when the room's last drawn position is within 48
     * px of any edge, flags a recentre. With a width of 1080, a room at x = 1050 exceeds 1032 and
     * triggers it.
     */
    private void setRoom(String roomName) {
        currentRoom = roomName;
        visitedRooms.add(roomName);
        // Needs a map, a laid-out view and a finished draw (scaleFactor above 0); otherwise the
        // next draw simply shows the room wherever it falls.
        if (!compact && mapCache != null && getWidth() > 0) {
            Room currentNode = mapCache.rooms().get(roomName);
            if (currentNode != null && scaleFactor > 0f) {
                float x = toScreenX(currentNode);
                float y = toScreenY(currentNode);
                if (x < 48f || y < 48f || x > getWidth() - 48f || y > getHeight() - 48f) {
                    needsRecenter = true;
                }
            }
        }
        invalidate();
        updateStatusText();
    }

    /**
     * The full view just redraws and rewrites its status. The compact view cancels any pending
     * refreshTask before deciding whether to post a new one, so at most one is queued at a time.
     */
    public final void scheduleRefresh() {
        if (!compact) {
            invalidate();
            updateStatusText();
            return;
        }
        removeCallbacks(refreshTask);
        invalidate();
        if (fullView != null) {
            fullView.invalidate();
            fullView.updateStatusText();
        }
        // Every use casts goListener to GameCommandHandler, so any other GoListener implementation
        // throws ClassCastException.
        if (goListener != null && !((GameCommandHandler) goListener).activity.autoRouting) {
            String message = ((GameCommandHandler) goListener).getRecentMessage();
            if (message != null && message.length() > 0) {
                postDelayed(refreshTask, 1000L);
            }
        }
    }

    public final void showFullScreen() {
        // Only one full-screen dialog per compact view; a second call while it is showing does
        // nothing.
        if (fullDialog != null && fullDialog.isShowing()) {
            return;
        }
        Context context = getContext();
        fullDialog = new Dialog(context);
        fullDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The same colour fills the full view's canvas and the dialog window background, so the
        // dialog reads as one dark surface.
        root.setBackgroundColor(0xf0100c08);
        final int pad = Math.round(density * 8f);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout barRow = new LinearLayout(context);
        barRow.setOrientation(LinearLayout.HORIZONTAL);
        barRow.setGravity(Gravity.CENTER_VERTICAL);

        sceneButton = makeButton(context, "场景地图");
        worldButton = makeButton(context, "全地图");
        stopButton = makeButton(context, "停止寻路");
        Button closeButton = makeButton(context, "关闭");

        // These handlers run only from buttons inside the open dialog, when fullView is set; each
        // mode change resets the full view's camera and then recolours the buttons.
        sceneButton.setOnClickListener(view -> {
            fullView.setMode("scene");
            updateModeButtons();
        });
        worldButton.setOnClickListener(view -> {
            fullView.setMode("world");
            updateModeButtons();
        });
        // After stopRoute, updateStatusText reads autoRouting again and hides the stop button if
        // routing no longer runs.
        stopButton.setOnClickListener(view -> {
            if (goListener != null) {
                ((GameCommandHandler) goListener).stopRoute();
            }
            fullView.updateStatusText();
            fullView.invalidate();
        });
        closeButton.setOnClickListener(view -> fullDialog.dismiss());

        barRow.addView(sceneButton);
        barRow.addView(worldButton);
        barRow.addView(stopButton);
        barRow.addView(closeButton);
        root.addView(barRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        infoText = new TextView(context);
        infoText.setTextColor(0xffd8c8a8);
        infoText.setTextSize(12f);
        infoText.setPadding(pad, 0, pad, pad / 2);
        root.addView(infoText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The full view is a separate, non-compact instance; it shares this view's go listener,
        // current room, status text and stop button but has its own camera, selection and memo.
        fullView = new SceneView(context, false);
        fullView.goListener = goListener;
        fullView.currentRoom = currentRoom;
        fullView.changeListener = () -> {
            // Returns early when the modes already match, so button colours and status text are
            // only rewritten on a real change.
            if (mode != null && mode.equals(fullView.mode)) {
                return;
            }
            mode = fullView.mode;
            updateModeButtons();
            updateStatusText();
        };
        fullView.infoText = infoText;
        fullView.stopButton = stopButton;
        // While auto-routing, the full view opens in world mode and recentres on the first draw,
        // so the whole route is in view.
        boolean autoRouting = goListener != null && ((GameCommandHandler) goListener).activity.autoRouting;
        fullView.mode = autoRouting ? "world" : "scene";
        fullView.needsRecenter = autoRouting;
        // Height 0 with weight 1 gives the map all the vertical space left under the button bar
        // and the status line.
        root.addView(fullView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        fullDialog.setContentView(root);
        // Clears every reference to the dialog's widgets, so later refreshes hit the null checks
        // in updateStatusText, updateModeButtons and scheduleRefresh.
        fullDialog.setOnDismissListener(dialog -> {
            fullView = null;
            fullDialog = null;
            infoText = null;
            stopButton = null;
            sceneButton = null;
            worldButton = null;
        });
        fullDialog.show();
        if (openListener != null) {
            openListener.run();
        }
        // The full-screen size and background are applied to the dialog window after show.
        Window window = fullDialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(0xf0100c08));
        }
        updateModeButtons();
        fullView.updateStatusText();
    }

    /**
     * Transparent background, zero minimum sizes and 8dp side padding make each button only as
     * wide as its text plus that padding.
     */
    public final Button makeButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(13f);
        button.setTextColor(0xffd8c8a8);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        final float hp = density * 8f;
        button.setPadding(Math.round(hp), 0, Math.round(hp), 0);
        return button;
    }

    public final void updateModeButtons() {
        // Reads the open full view's mode when there is one and falls back to this view's own; the
        // active mode's button turns gold.
        String activeMode = fullView != null ? fullView.mode : mode;
        if (sceneButton != null) {
            sceneButton.setTextColor("scene".equals(activeMode) ? 0xffffd479 : 0xffd8c8a8);
        }
        if (worldButton != null) {
            worldButton.setTextColor("world".equals(activeMode) ? 0xffffd479 : 0xffd8c8a8);
        }
    }

    public final void updateStatusText() {
        // Needs both the text view and the map, since getVisibleNodes below reads mapCache.
        if (infoText == null || mapCache == null) {
            return;
        }
        int count = getVisibleNodes().size();
        String modeText = "world".equals(mode) ? "全地图" : "场景地图";
        String routeText;
        // The route part is chosen in priority order: auto-route progress (or a fixed phrase when
        // it is empty), then the selected place with its move count, then the bare selection or a
        // hint. A five-name routeRooms reads as 4 rooms.
        if (goListener != null && ((GameCommandHandler) goListener).activity.autoRouting) {
            String step = ((GameCommandHandler) goListener).getRouteProgress();
            routeText = step != null && step.length() > 0 ? "· " + step : "· 自动寻路中";
        } else if (selectedPlace != null && routeRooms != null && routeRooms.length > 1) {
            routeText = "· 已选「" + selectedPlace + "」共 " + (routeRooms.length - 1) + " 间";
        } else {
            routeText = selectedPlace == null ? "· 点选地点，确定后出发" : "· 已选「" + selectedPlace + "」";
        }
        infoText.setText(modeText + " · " + count + " 间 " + routeText);
        // The stop button shows only while an auto-route runs, and is rechecked each time the
        // status is rewritten.
        if (stopButton != null) {
            stopButton.setVisibility(goListener != null && ((GameCommandHandler) goListener).activity.autoRouting ? VISIBLE : GONE);
        }
    }

    /**
     * Resets zoom and pan and drops the memo, so the next draw rebuilds the room set for the new
     * mode and recentres on the current room.
     */
    void setMode(String newMode) {
        mode = newMode;
        zoom = 1f;
        panX = 0f;
        panY = 0f;
        needsRecenter = true;
        cachedKey = null;
        cachedNodes = null;
        invalidate();
        updateStatusText();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Only the compact view owns the full-screen dialog; each instance closes its own route
        // dialog.
        if (compact) {
            dismissSafely(fullDialog);
        }
        dismissSafely(routeDialog);
        routeDialog = null;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Zoom icon areas are cleared first and set again only at the end of a full map draw, so
        // an early return or a compact view leaves no stale zoom targets for onTouchEvent.
        zoomInArea.setEmpty();
        zoomOutArea.setEmpty();

        if (compact) {
            float radius = density * 6f;
            bgPaint.setColor(0x8c0a0806);
            canvas.drawRoundRect(1f, 1f, width - 1f, height - 1f, radius, radius, bgPaint);
            strokePaint.setStrokeWidth(Math.max(1f, density));
            strokePaint.setColor(0xff8a6b30);
            canvas.drawRoundRect(1f, 1f, width - 1f, height - 1f, radius, radius, strokePaint);
        } else {
            canvas.drawColor(0xf0100c08);
        }

        if (mapCache == null) {
            // While the map is missing, the view that claims loadingStarted starts the loader
            // thread, and any other view posts a 150 ms redraw to check again.
            boolean started = false;
            boolean loaded = false;
            // Only one view starts the shared map loader; the others poll until it is ready.
            synchronized (SceneView.class) {
                if (mapCache != null) {
                    loaded = true;
                } else if (!loadingStarted) {
                    loadingStarted = true;
                    started = true;
                }
            }
            if (!loaded) {
                if (!started) {
                    if (!loadScheduled) {
                        loadScheduled = true;
                        postDelayed(() -> {
                            loadScheduled = false;
                            invalidate();
                        }, 150L);
                    }
                } else {
                    Context context = getContext().getApplicationContext();
                    new Thread(() -> {
                        // RunnableTask's default kind reads webmap.json into mapCache.
                        new RunnableTask(this, context, 8).run();
                        // Back on the UI thread after the load returns, this view and any open
                        // full view redraw and rewrite their status.
                        post(() -> {
                            invalidate();
                            updateStatusText();
                            if (fullView != null) {
                                fullView.invalidate();
                                fullView.updateStatusText();
                            }
                        });
                    }, "webmap").start();
                }
            }
        }
        if (mapCache == null) {
            return;
        }

        stopArea.setEmpty();
        // The compact view reserves a 22dp strip at the bottom while routing or while a recent
        // message exists; if fewer than 8 px would remain for the map, the map keeps the whole
        // height and the strip is drawn over it.
        int statusHeight = 0;
        if (compact && goListener != null) {
            if (((GameCommandHandler) goListener).activity.autoRouting) {
                statusHeight = Math.round(22f * density);
            } else {
                String recent = ((GameCommandHandler) goListener).getRecentMessage();
                if (recent != null && recent.length() > 0) {
                    statusHeight = Math.round(22f * density);
                }
            }
        }
        int mapHeight = height - statusHeight;
        if (mapHeight < 8) {
            mapHeight = height;
        }
        // When the current room is empty or not in the map, only its name is drawn in the middle,
        // with the status strip if needed.
        if (currentRoom == null || currentRoom.length() == 0 || mapCache.rooms().get(currentRoom) == null) {
            labelPaint.setColor(0xffffd479);
            labelPaint.setTextSize(12f * density);
            canvas.drawText(currentRoom == null ? "" : currentRoom, width / 2f, mapHeight / 2f, labelPaint);
            if (statusHeight > 0) {
                drawStatusBar(canvas, width, height, statusHeight);
            }
            return;
        }

        ArrayList<Room> nodes = getVisibleNodes();
        if (nodes.isEmpty()) {
            if (statusHeight > 0) {
                drawStatusBar(canvas, width, height, statusHeight);
            }
            return;
        }

        // Bounding box of the visible rooms in map units, which drives the fit scale below.
        float minX = nodes.get(0).x;
        float minY = nodes.get(0).y;
        float maxX = minX;
        float maxY = minY;
        for (int i = 1; i < nodes.size(); i++) {
            Room room = nodes.get(i);
            if (room.x < minX) minX = room.x;
            if (room.x > maxX) maxX = room.x;
            if (room.y < minY) minY = room.y;
            if (room.y > maxY) maxY = room.y;
        }
        final float padRatio = compact ? 0.0108f : 0.018f;
        // Spans under 0.02 are widened to 0.02 around their middle, so a single room at x = 0.5
        // gets 0.49 to 0.51 and the scale never divides by zero.
        if (maxX - minX < 0.02f) {
            float mid = (minX + maxX) / 2f;
            minX = mid - 0.01f;
            maxX = mid + 0.01f;
        }
        if (maxY - minY < 0.02f) {
            float mid = (minY + maxY) / 2f;
            minY = mid - 0.01f;
            maxY = mid + 0.01f;
        }
        // The padding goes on both sides: min is lowered here, and max is raised inside the span
        // sums.
        minX -= padRatio;
        minY -= padRatio;
        float spanWidth = maxX + padRatio - minX;
        float spanHeight = maxY + padRatio - minY;
        float zoomScale = compact ? 1f : zoom;
        // The scale fits the padded box into the view with 4 px on each side, limited by the
        // tighter axis. For 1080 by 1600 px and a 0.2 by 0.1 span, min(5360, 15920) gives 5360.
        float baseScale = Math.min((width - 8f) / spanWidth, (mapHeight - 8f) / spanHeight);
        // Computes where the current room would land with the present pan and adds the gap to the
        // centre into the pan. With the room drawn at x = 300 in a 1000 px view, panX grows by
        // 200.
        if (!compact && needsRecenter) {
            float scale = baseScale * zoomScale;
            float ox = (width - spanWidth * scale) / 2f - minX * scale + panX;
            float oy = (mapHeight - spanHeight * scale) / 2f - minY * scale + panY;
            Room currentNode = mapCache.rooms().get(currentRoom);
            if (currentNode != null) {
                panX += width / 2f - (ox + currentNode.x * scale);
                panY += mapHeight / 2f - (oy + currentNode.y * scale);
            }
            needsRecenter = false;
        }
        if (!compact) {
            // Pan may reach 40% of the view plus half of any amount the map overflows it; a 1000
            // px view showing a 3000 px wide map allows 400 + 1000 = 1400 px either way.
            float maxPanX = width * 0.4f + Math.max(0f, spanWidth * baseScale * zoomScale - width) / 2f;
            float maxPanY = mapHeight * 0.4f + Math.max(0f, spanHeight * baseScale * zoomScale - mapHeight) / 2f;
            panX = clamp(panX, -maxPanX, maxPanX);
            panY = clamp(panY, -maxPanY, maxPanY);
        }
        scaleFactor = baseScale * zoomScale;
        // Centres the padded box in the view, then adds the pan for the full view only.
        offsetX = (width - spanWidth * scaleFactor) / 2f - minX * scaleFactor + (compact ? 0f : panX);
        offsetY = (mapHeight - spanHeight * scaleFactor) / 2f - minY * scaleFactor + (compact ? 0f : panY);
        // The compact view ignores pan and moves the offset so the current room sits exactly at
        // the centre, which reduces to offsetX = width / 2 - x * scale.
        if (compact) {
            Room currentNode = mapCache.rooms().get(currentRoom);
            if (currentNode != null) {
                offsetX += width / 2f - (offsetX + currentNode.x * scaleFactor);
                offsetY += mapHeight / 2f - (offsetY + currentNode.y * scaleFactor);
            }
        }
        hitAreas.clear();

        // Links are drawn only between rooms in the visible set, so a link to a room outside the
        // set is skipped.
        HashSet<String> visible = new HashSet<>();
        for (int i = 0; i < nodes.size(); i++) {
            visible.add(nodes.get(i).name);
        }
        routePaint.setStrokeWidth(compact ? Math.max(1f, density * 0.8f) : Math.max(1.25f, density));
        for (int i = 0; i < nodes.size(); i++) {
            Room room = nodes.get(i);
            float x1 = toScreenX(room);
            float y1 = toScreenY(room);
            for (int j = 0; j < room.links.length; j++) {
                String neighbor = room.links[j];
                // Each link is drawn once, from the room whose name sorts first.
                if (!visible.contains(neighbor) || neighbor.compareTo(room.name) <= 0) {
                    continue;
                }
                Room other = mapCache.rooms().get(neighbor);
                if (other == null) {
                    continue;
                }
                float x2 = toScreenX(other);
                float y2 = toScreenY(other);
                // Links whose two ends both lie more than 40 px beyond the same edge are skipped,
                // since no part of them can cross the view.
                if ((x1 < -40f && x2 < -40f) || (y1 < -40f && y2 < -40f)) {
                    continue;
                }
                if ((x1 > width + 40 && x2 > width + 40) || (y1 > mapHeight + 40 && y2 > mapHeight + 40)) {
                    continue;
                }
                // Links between rooms that share the same first two characters get a stronger
                // colour than other links.
                boolean sameName = abbreviate(room.name).equals(abbreviate(other.name));
                routePaint.setColor(sameName ? 0x52c6aa70 : 0x28968058);
                float mx = (x1 + x2) / 2f;
                float my = (y1 + y2) / 2f;
                float dx = x2 - x1;
                float dy = y2 - y1;
                // Each link bends by a perpendicular offset of min(8dp, 12% of its length); at
                // density 2 a 100 px link bends 12 px. Links of 1 px or less stay straight, which
                // also keeps the unit vector from dividing by a tiny length.
                float len = (float) Math.hypot(dx, dy);
                routePath.rewind();
                routePath.moveTo(x1, y1);
                if (len > 1f) {
                    float offset = Math.min(density * 8f, len * 0.12f);
                    float cx = mx + (-dy / len) * offset;
                    float cy = my + (dx / len) * offset;
                    routePath.quadTo(cx, cy, x2, y2);
                } else {
                    routePath.lineTo(x2, y2);
                }
                canvas.drawPath(routePath, routePaint);
            }
        }

        // Draws the route as one polyline over the links; names missing from the map are skipped,
        // so the line joins the rooms it can place.
        String[] routeNames = getRouteNames();
        if (routeNames != null && routeNames.length >= 2 && mapCache != null) {
            routePaint.setColor(0xffffd479);
            routePaint.setStrokeWidth(Math.max(2.2f, density * (compact ? 1.2f : 1.8f)));
            routePath.rewind();
            boolean started = false;
            for (int i = 0; i < routeNames.length; i++) {
                Room room = mapCache.rooms().get(routeNames[i]);
                if (room == null) {
                    continue;
                }
                float rx = toScreenX(room);
                float ry = toScreenY(room);
                if (!started) {
                    routePath.moveTo(rx, ry);
                    started = true;
                } else {
                    routePath.lineTo(rx, ry);
                }
            }
            if (started) {
                canvas.drawPath(routePath, routePaint);
            }
        }

        // Compact labels take 28% of the smaller side in dp, rounded and clamped to 11 to 14; a
        // 120dp view gives 33.6, then 34, then 14. The full view always uses 12dp.
        float viewScale = Math.min(width, mapHeight) / density;
        float textSize = compact ? Math.round(viewScale * 0.28f) : 12f;
        if (compact) {
            textSize = clamp(textSize, 11f, 14f);
        }
        textSize *= density;
        labelPaint.setTextSize(textSize);
        haloPaint.setTextSize(textSize);
        haloPaint.setStrokeWidth(Math.max(1f, density * 0.7f));
        // Above 36 rooms, labels are thinned with a grid of cells at least 28dp wide; otherwise
        // each label is tested against the rectangles of the labels already drawn.
        boolean dense = nodes.size() > 36;
        float cellSize = Math.max(textSize * 2.4f, density * 28f);
        HashSet<Long> gridUsed = dense ? new HashSet<>() : null;
        ArrayList<RectF> usedRects = dense ? null : new ArrayList<>();

        // Pass 0 draws the other rooms, pass 1 draws the current room on top.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < nodes.size(); i++) {
                Room room = nodes.get(i);
                // Visible rooms appear in both passes, but each is drawn in exactly one of them.
                boolean current = room.name.equals(currentRoom);
                if ((pass == 0 && current) || (pass == 1 && !current)) {
                    continue;
                }
                float cx = toScreenX(room);
                float cy = toScreenY(room);
                // Labels anchored more than 20 px outside the map area are not drawn and get no
                // hit area.
                if (cx < -20f || cy < -20f || cx > width + 20 || cy > mapHeight + 20) {
                    continue;
                }
                boolean onRoute = false;
                if (routeNames != null) {
                    for (int j = 0; j < routeNames.length; j++) {
                        if (room.name.equals(routeNames[j])) {
                            onRoute = true;
                            break;
                        }
                    }
                }
                // keep only exempts a label from grid thinning; in sparse maps the pass 0 overlap
                // test still applies to selected and route labels.
                boolean keep = current || room.name.equals(selectedPlace) || onRoute;
                if (dense && !keep) {
                    // In dense maps only one ordinary label per grid cell is shown.
                    long cell = ((long) Math.floor(cx / cellSize) << 32) ^ ((long) Math.floor(cy / cellSize) & 0xffffffffL);
                    // The key packs the column index into the high 32 bits and the row index,
                    // masked to 32 bits so negative rows cannot disturb the high bits, into the
                    // low 32; add returns false when the cell already has a label.
                    if (!gridUsed.add(cell)) {
                        continue;
                    }
                }
                String label = current ? "◉ " + room.name : room.name;
                float textWidth = labelPaint.measureText(label);
                float lift = labelPaint.getTextSize();
                float lx = cx - textWidth / 2f;
                // The rectangle runs from one text height above the baseline to 3 px below it,
                // with 2 px added on each side of the text.
                labelRect.set(lx - 2f, cy - lift, textWidth + (lx - 2f) + 4f, cy + 3f);
                // The current room in pass 1 skips the overlap test, so it is drawn even over
                // other labels; its rectangle is still recorded.
                if (!dense && pass == 0) {
                    boolean collision = false;
                    for (int j = 0; j < usedRects.size(); j++) {
                        if (RectF.intersects(usedRects.get(j), labelRect)) {
                            collision = true;
                            break;
                        }
                    }
                    if (collision) {
                        continue;
                    }
                }
                if (!dense) {
                    usedRects.add(new RectF(labelRect));
                }
                // Only labels actually drawn become tappable, each with the room's screen point as
                // its anchor for the nearest-label fallback.
                hitAreas.add(new TextBlock(room.name, new RectF(labelRect), cx, cy));
                int color;
                // Colour priority: current room, then selection, then route, then visited rooms,
                // then the rest.
                if (current) {
                    haloPaint.setColor(Color.BLACK);
                    // The black stroke is drawn under the current room's label to give it an
                    // outline.
                    canvas.drawText(label, cx, cy, haloPaint);
                    color = 0xffffd479;
                } else if (room.name.equals(selectedPlace)) {
                    color = 0xff6cb6ff;
                } else if (onRoute) {
                    color = 0xffffe08a;
                } else if (visitedRooms.contains(room.name)) {
                    color = 0xebe8d8b4;
                } else {
                    color = 0xd8988a70;
                }
                labelPaint.setColor(color);
                canvas.drawText(label, cx, cy, labelPaint);
                if (current) {
                    fillPaint.setColor(0xffffd479);
                    // A small gold square to the left of the current room's label.
                    canvas.drawRect(lx - 8f, cy - 3f, lx - 4f, cy + 1f, fillPaint);
                }
            }
        }
        if (statusHeight > 0) {
            drawStatusBar(canvas, width, height, statusHeight);
        }

        if (!compact) {
            // Two 28dp icons at the top right, 8dp from the edges, with zoom-out 6dp below
            // zoom-in; their rectangles are the touch targets onTouchEvent tests.
            float buttonSize = 28f * density;
            float margin = 8f * density;
            zoomInArea.set(width - margin - buttonSize, margin, width - margin, margin + buttonSize);
            zoomOutArea.set(zoomInArea.left, zoomInArea.bottom + 6f * density, zoomInArea.right, zoomInArea.bottom + 6f * density + buttonSize);
            drawZoomIcon(canvas, zoomInArea, true);
            drawZoomIcon(canvas, zoomOutArea, false);
        }
    }

    public final void drawStatusBar(Canvas canvas, int width, int height, int statusHeight) {
        bgPaint.setColor(0xf0181008);
        canvas.drawRect(0f, height - statusHeight, width, height, bgPaint);

        // The text is the route progress while routing, otherwise the recent message, and empty
        // without a listener.
        boolean routing = goListener != null && ((GameCommandHandler) goListener).activity.autoRouting;
        String text;
        if (routing) {
            text = ((GameCommandHandler) goListener).getRouteProgress();
        } else if (goListener != null) {
            text = ((GameCommandHandler) goListener).getRecentMessage();
        } else {
            text = "";
        }
        if (text == null) {
            text = "";
        }

        final float pad = 6f * density;
        final float buttonWidth = routing ? 40f * density : 0f;
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setTextSize(11f * density);
        labelPaint.setColor(0xffffd479);
        // Characters are cut from the end until the text fits beside the 40dp stop button area; at
        // least one character is always kept.
        float maxWidth = width - buttonWidth - 14f * density;
        while (text.length() > 1 && labelPaint.measureText(text) > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        float baseY = height - statusHeight / 2f + labelPaint.getTextSize() * 0.35f;
        canvas.drawText(text, pad, baseY, labelPaint);
        // labelPaint is shared with the map labels, which expect centred text, so the alignment is
        // put back.
        labelPaint.setTextAlign(Paint.Align.CENTER);

        if (routing) {
            float buttonTop = height - statusHeight + 2f;
            // The stop rectangle is 36dp wide, 4dp from the right edge and inset 2 px top and
            // bottom; the compact onTouchEvent tests this same rectangle.
            stopArea.set(width - 36f * density - 4f * density, buttonTop, width - 4f * density, height - 2f);
            fillPaint.setColor(0xff6a3030);
            canvas.drawRoundRect(stopArea, 4f * density, 4f * density, fillPaint);
            labelPaint.setColor(0xffffe8c8);
            labelPaint.setTextSize(12f * density);
            canvas.drawText("停", stopArea.centerX(), stopArea.centerY() + labelPaint.getTextSize() * 0.35f, labelPaint);
        }
    }

    /**
     * Draws a magnifier with a plus sign when plus is true and a minus sign otherwise.
     * The lens sits 8% up and left of centre to leave room for the handle.
     */
    public final void drawZoomIcon(Canvas canvas, RectF area, boolean plus) {
        float cx = area.centerX() - area.width() * 0.08f;
        float cy = area.centerY() - area.height() * 0.08f;
        float radius = area.width() * 0.30f;
        fillPaint.setColor(0xe01a140c);
        // A dark disc slightly larger than the lens keeps the icon readable over labels and links.
        canvas.drawCircle(cx, cy, radius + density, fillPaint);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1.4f, density * 1.15f));
        strokePaint.setColor(0xffffd479);
        canvas.drawCircle(cx, cy, radius, strokePaint);
        // The handle runs diagonally down and to the right, from just inside the rim to 1.35 radii
        // out.
        canvas.drawLine(cx + radius * 0.68f, cy + radius * 0.68f, cx + radius * 1.35f, cy + radius * 1.35f, strokePaint);
        canvas.drawLine(cx - radius * 0.46f, cy, cx + radius * 0.46f, cy, strokePaint);
        if (plus) {
            canvas.drawLine(cx, cy - radius * 0.46f, cx, cy + radius * 0.46f, strokePaint);
        }
    }

    public final ArrayList<Room> getVisibleNodes() {
        // The compact view always walks locally and its key ignores mode, so mode changes do not
        // invalidate its memo.
        boolean localMode = compact || !"world".equals(mode);
        String key = (compact ? "c" : mode) + "\n" + currentRoom;
        if (cachedNodes != null && key.equals(cachedKey)) {
            return cachedNodes;
        }
        Room originNode = mapCache.rooms().get(currentRoom);
        ArrayList<Room> results = new ArrayList<>();
        // An unknown current room gives a fresh empty list that is not cached.
        if (originNode == null) {
            return results;
        }
        if (localMode) {
            // Breadth-first walk from the current room, limited by depth, count and distance.
            int depth = compact ? 1 : 20;
            int limit = compact ? 16 : 400;
            HashSet<String> allowedNames = null;
            if (!compact) {
                allowedNames = new HashSet<>();
                allowedNames.add(abbreviate(originNode.name));
                for (int i = 0; i < originNode.links.length; i++) {
                    Room linked = mapCache.rooms().get(originNode.links[i]);
                    if (linked != null) {
                        allowedNames.add(abbreviate(linked.name));
                    }
                }
            }
            HashSet<String> seen = new HashSet<>();
            ArrayDeque<Room> queue = new ArrayDeque<>();
            ArrayDeque<Integer> depths = new ArrayDeque<>();
            queue.add(originNode);
            depths.add(0);
            seen.add(originNode.name);
            // The limit is checked before each add, so results never exceed it; names are marked
            // seen when queued, so each room appears at most once.
            while (!queue.isEmpty() && results.size() < limit) {
                Room room = queue.removeFirst();
                int currentDepth = depths.removeFirst();
                results.add(room);
                // Rooms at the depth limit are kept but not expanded.
                if (currentDepth >= depth) {
                    continue;
                }
                for (int i = 0; i < room.links.length; i++) {
                    String name = room.links[i];
                    if (seen.contains(name)) {
                        continue;
                    }
                    Room neighbor = mapCache.rooms().get(name);
                    if (neighbor == null) {
                        continue;
                    }
                    if (allowedNames != null && !allowedNames.contains(abbreviate(neighbor.name))) {
                        continue;
                    }
                    float dx = neighbor.x - room.x;
                    float dy = neighbor.y - room.y;
                    // A step longer than 0.22 map units (0.0484 is its square) is left out, so
                    // distant exits do not stretch the local map.
                    if (dy * dy + dx * dx > 0.0484f) {
                        continue;
                    }
                    seen.add(name);
                    queue.add(neighbor);
                    depths.add(currentDepth + 1);
                }
            }
        } else {
            // World mode shows the map's world node list as is.
            results.addAll(mapCache.worldNodes());
        }
        cachedKey = key;
        cachedNodes = results;
        return results;
    }

    public final float toScreenX(Room room) {
        // Uses the transform from the last onDraw.
        return room.x * scaleFactor + offsetX;
    }

    public final float toScreenY(Room room) {
        return room.y * scaleFactor + offsetY;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The compact view consumes every touch; a release on the stop button during routing stops
        // the route, and any other release opens the full view.
        if (compact) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (!stopArea.isEmpty() && stopArea.contains(event.getX(), event.getY())
                    && goListener != null && ((GameCommandHandler) goListener).activity.autoRouting) {
                    ((GameCommandHandler) goListener).stopRoute();
                    scheduleRefresh();
                    return true;
                }
                showFullScreen();
            }
            return true;
        }
        // The scale detector sees every event first; events with more than one pointer go no
        // further.
        scaleDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                dragging = false;
                zooming = false;
                tapOnButton = zoomInArea.contains(lastTouchX, lastTouchY) || zoomOutArea.contains(lastTouchX, lastTouchY);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tapOnButton) {
                    return true;
                }
                // Dragging starts once the finger moves 8dp from the last point; after that the
                // last point follows the finger, so the pan tracks each move. No panning happens
                // while zooming is set.
                if (Math.hypot(event.getX() - lastTouchX, event.getY() - lastTouchY) > density * 8f) {
                    dragging = true;
                }
                if (dragging && !zooming) {
                    panX += event.getX() - lastTouchX;
                    panY += event.getY() - lastTouchY;
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (tapOnButton) {
                    tapOnButton = false;
                    // The zoom is applied only when the release lands on the icon; leaving the
                    // icon cancels it, but the tap still does nothing else.
                    if (zoomInArea.contains(event.getX(), event.getY())) {
                        zoomBy(1.4f);
                    } else if (zoomOutArea.contains(event.getX(), event.getY())) {
                        // This factor is the inverse of 1.4, so zoom-in then zoom-out returns to
                        // the same zoom unless the clamp intervened.
                        zoomBy(0.71428573f);
                    }
                    return true;
                }
                if (dragging || zooming) {
                    return true;
                }
                float tapX = event.getX();
                float tapY = event.getY();
                String picked = null;
                // The search runs from the end so the last-drawn label wins. Without a hit, the
                // nearest anchor within 22dp is taken instead.
                for (int i = hitAreas.size() - 1; i >= 0; i--) {
                    if (hitAreas.get(i).bounds.contains(tapX, tapY)) {
                        picked = hitAreas.get(i).label;
                        break;
                    }
                }
                if (picked == null) {
                    float bestDistance = 22f * density;
                    for (int i = 0; i < hitAreas.size(); i++) {
                        float distance = (float) Math.hypot(hitAreas.get(i).anchorX - tapX, hitAreas.get(i).anchorY - tapY);
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            picked = hitAreas.get(i).label;
                        }
                    }
                }
                long now = SystemClock.uptimeMillis();
                if (selectedPlace != null && now - selectTime > 6000L) {
                    selectedPlace = null;
                }
                // Tapping the current room does not route. The tapped name is resolved through the
                // path finder's alias, then its room lookup; a start already at the target yields
                // a one-name route.
                if (picked != null && !picked.equals(currentRoom)) {
                    String[] route = null;
                    if (goListener != null) {
                        GameActivity activity = ((GameCommandHandler) goListener).activity;
                        if (activity.pathFinder != null) {
                            String target = picked.trim();
                            if (target.length() != 0 && activity.pathFinder.load(activity.getAssets())) {
                                String canonical = activity.pathFinder.getAlias(target);
                                if (canonical == null) {
                                    canonical = activity.pathFinder.resolveRoom(target);
                                }
                                if (canonical != null && canonical.length() > 0) {
                                    target = canonical;
                                }
                                String start = activity.currentRoomName();
                                if (start != null && (start.equals(target) || activity.pathFinder.isSameRoom(start, target))) {
                                    route = new String[]{target};
                                } else {
                                    // A found path becomes the start name followed by each step's
                                    // destination, with empty strings for missing parts.
                                    List<RoomStep> steps = activity.pathFinder.findPath(start, target, null);
                                    if (steps != null && !steps.isEmpty()) {
                                        route = new String[steps.size() + 1];
                                        route[0] = start == null ? "" : start;
                                        for (int i = 0; i < steps.size(); i++) {
                                            RoomStep step = steps.get(i);
                                            route[i + 1] = step != null && step.toRoom != null ? step.toRoom : "";
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A single-name route shows the already-here hint and a null route shows the
                    // no-route hint; either way the selection is cleared.
                    if (route == null || route.length < 2) {
                        selectedPlace = null;
                        routeRooms = null;
                        String hint = route != null && route.length == 1 ? "已经在这里" : "没有这条路";
                        Toast.makeText(getContext(), hint, Toast.LENGTH_SHORT).show();
                        invalidate();
                        updateStatusText();
                        return true;
                    }
                    routeRooms = route;
                    // In scene mode, a route that passes any room outside the visible set switches
                    // this view to world mode with a reset camera, and notifies the owner through
                    // changeListener.
                    if (!"world".equals(mode) && mapCache != null) {
                        ArrayList<Room> visible = getVisibleNodes();
                        HashSet<String> names = new HashSet<>();
                        for (int i = 0; i < visible.size(); i++) {
                            names.add(visible.get(i).name);
                        }
                        boolean outside = false;
                        for (int i = 0; i < route.length; i++) {
                            if (route[i] != null && route[i].length() > 0 && !names.contains(route[i])) {
                                outside = true;
                                break;
                            }
                        }
                        // The route leaves the scene map, so switch to the world map.
                        if (outside) {
                            mode = "world";
                            zoom = 1f;
                            panX = 0f;
                            panY = 0f;
                            needsRecenter = true;
                            cachedKey = null;
                            cachedNodes = null;
                            if (changeListener != null) {
                                changeListener.run();
                            }
                        }
                    }
                    selectedPlace = picked;
                    selectTime = now;
                    // The dialog and the go listener use the tapped label, not the resolved name.
                    String target = selectedPlace;
                    int steps = route.length - 1;
                    invalidate();
                    updateStatusText();
                    dismissSafely(routeDialog);
                    routeDialog = null;
                    // holder gives the cancel button the dialog it belongs to, so it clears
                    // routeDialog only if no newer tap has replaced it.
                    AlertDialog[] holder = new AlertDialog[1];
                    routeDialog = new AlertDialog.Builder(getContext())
                        .setTitle("自动寻路")
                        .setMessage("前往「" + target + "」\n共 " + steps + " 间")
                        .setPositiveButton("确定", (dialog, which) -> {
                            if (goListener != null) {
                                goListener.go(target);
                            }
                        })
                        .setNegativeButton("取消", (dialog, which) -> {
                            if (holder[0] == routeDialog) {
                                routeDialog = null;
                            }
                        })
                        .setOnCancelListener(dialog -> {
                            // Clears the selection only if it is still the one this dialog was
                            // opened for, so cancelling an old dialog cannot wipe a newer pick.
                            if (selectedPlace == target && selectTime == now) {
                                selectedPlace = null;
                                routeRooms = null;
                                invalidate();
                                updateStatusText();
                            }
                        })
                        .create();
                    holder[0] = routeDialog;
                    routeDialog.show();
                    return true;
                }
                // Double tap on empty space zooms in around the tap, or back out when already zoomed.
                if (picked == null && now - downTime < 280L
                    && Math.hypot(tapX - downX, tapY - downY) < density * 30f) {
                    // Above 1.6 the double tap returns to zoom 1; otherwise it multiplies by 2.2
                    // within 0.4 to 28. Pan scales about the tap: from zoom 1 to 2.2, a tap 100 px
                    // right of centre moves panX by 100 × (1 - 2.2) = -120, keeping that spot
                    // under the finger.
                    float newZoom = zoom > 1.6f ? 1f : clamp(zoom * 2.2f, 0.4f, 28f);
                    float scale = zoom <= 0.01f ? 1f : newZoom / zoom;
                    panX = panX * scale + (tapX - getWidth() / 2f) * (1f - scale);
                    panY = panY * scale + (tapY - getHeight() / 2f) * (1f - scale);
                    zoom = newZoom;
                    // Back at about zoom 1, the next draw recentres on the current room.
                    needsRecenter = newZoom <= 1.05f;
                    downTime = 0L;
                    selectedPlace = null;
                    routeRooms = null;
                    invalidate();
                    return true;
                }
                // A plain tap on empty space is stored as the first half of a possible double tap
                // and clears the selection.
                downTime = now;
                downX = tapX;
                downY = tapY;
                selectedPlace = null;
                routeRooms = null;
                invalidate();
                updateStatusText();
                return true;
        }
        return true;
    }

    /**
     * True while the fade-in of playTransition runs.
     */
    public final boolean isBusy() {
        return System.currentTimeMillis() < transitionUntil;
    }

    public final void setWorldSize(int width, int height) {
        worldWidth = width;
        worldHeight = height;
    }

    public final void setFocusPoint(int x, int y) {
        focusX = x;
        focusY = y;
    }

    /**
     * Keeps zoom and pan for a map load within the same world.
     */
    public final void holdCamera() {
        needsRecenter = false;
    }

    /**
     * Back to zoom 1 without pan, recentred on the current room at the next draw, as setMode does.
     */
    public final void resetCamera() {
        zoom = 1f;
        panX = 0f;
        panY = 0f;
        needsRecenter = true;
    }

    /**
     * Fades the view in over 300 ms after a world change.
     */
    public final void playTransition() {
        // Uses the same wall clock as isBusy, so the busy window matches the 300 ms fade.
        transitionUntil = System.currentTimeMillis() + 300L;
        setAlpha(0f);
        animate().alpha(1f).setDuration(300L);
    }

    public final void zoomBy(float factor) {
        // The pan scales by the same ratio as the zoom, so the point at the view centre stays put;
        // the guard avoids dividing by a near-zero zoom. At zoom 25, 1.4 clamps to 28 and the
        // ratio is 1.12.
        float newZoom = clamp(zoom * factor, 0.4f, 28f);
        float scale = zoom <= 0.01f ? 1f : newZoom / zoom;
        panX *= scale;
        panY *= scale;
        zoom = newZoom;
        invalidate();
    }

    public static float clamp(float value, float min, float max) {
        // Expects min no greater than max; below min yields min, above max yields max.
        return value < min ? min : (value > max ? max : value);
    }

    public static String abbreviate(String name) {
        if (name == null || name.length() == 0) {
            return "";
        }
        // Names shorter than two characters are returned whole; this prefix groups rooms in link
        // colouring and in the scene walk.
        return name.length() >= 2 ? name.substring(0, 2) : name;
    }

    public final String[] getRouteNames() {
        // An active auto-route wins over a tapped route. The step index is clamped to the list
        // size, so with 5 steps and index 2 the result is the current room plus steps 2 to 4, four
        // names.
        if (goListener != null && ((GameCommandHandler) goListener).activity.autoRouting) {
            GameActivity activity = ((GameCommandHandler) goListener).activity;
            String[] names;
            List<?> steps = activity.routeSteps;
            if (activity.autoRouting && steps != null && !steps.isEmpty()) {
                // Remaining route: the current room followed by the steps not yet taken.
                int start = activity.routeStepIndex;
                if (start < 0) {
                    start = 0;
                }
                if (start > activity.routeSteps.size()) {
                    start = activity.routeSteps.size();
                }
                String current = activity.currentRoomName();
                int count = activity.routeSteps.size() - start;
                names = new String[count + 1];
                names[0] = current == null ? "" : current;
                for (int i = 0; i < count; i++) {
                    RoomStep step = activity.routeSteps.get(start + i);
                    names[i + 1] = step != null && step.toRoom != null ? step.toRoom : "";
                }
            } else {
                names = null;
            }
            // With no steps left there is only one name, so the tapped route, possibly null, is
            // returned instead.
            if (names != null && names.length > 1) {
                return names;
            }
        }
        return routeRooms;
    }
}
