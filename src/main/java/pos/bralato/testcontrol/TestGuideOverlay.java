/*
 * Keeps one floating test-guide panel whose whole state lives in static fields guarded by LOCK,
 * and moves that panel into whichever activity is resumed. Callers open a session with start, push
 * steps with showStep, record confirmations or mode switches with decide and end with stop. Each
 * of these returns the JSON from snapshot. Every state change is followed by attach, which removes
 * the old panel through detachCurrent and, on the UI thread, builds a full card, a minimized chip
 * or, in demo mode, a word-by-word caption from the current fields. animateClick and
 * animateHighlight draw a temporary layer over a registered target view, track it through
 * demoActionId and demoActionStatus, and for clicks perform the click at the end.
 */
package pos.bralato.testcontrol;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.VirtuaposApplication;

/**
 * Pantalla flotante local para pruebas guiadas.
 *
 * <p>La ventana vive dentro del proceso de VirtuaPOS y permanece visible sobre
 * las pantallas de la app. En los modos normales requiere confirmacion
 * humana antes del siguiente paso. En modo demostracion se convierte en una
 * linea de subtitulos sin bloquear la interaccion de la app.</p>
 */
public final class TestGuideOverlay {
    private static final String TAG = "TestGuideOverlay";
    /**
     * Values written to the "decision" key of the snapshot; "idle" and "stopped" are also assigned
     * as literals outside this set.
     */
    private static final String DECISION_WAITING = "waiting";
    private static final String DECISION_CONTINUE = "continue";
    private static final String DECISION_CONTINUE_ERROR = "continue_error";
    private static final String DECISION_AUTOMATIC = "automatic";

    /**
     * Every method takes this lock before it reads or writes the session and demo-action fields
     * below; snapshot, decide and the UI callbacks share it.
     */
    private static final Object LOCK = new Object();
    /**
     * Held weakly so a resumed activity is not kept alive after it goes away; resolveActivity
     * tries it first.
     */
    private static WeakReference<Activity> resumedActivity = new WeakReference<Activity>(null);
    /**
     * The activity that currently hosts the panel; onActivityDestroyed compares against it and
     * detachCurrent clears it.
     */
    private static Activity attachedActivity;
    private static View overlayView;
    private static View animationLayer;
    private static View captionView;

    private static boolean active;
    private static boolean automatic;
    private static boolean demoMode;
    /**
     * Selects the chip built by buildMinimizedView instead of the full card; only automatic
     * sessions outside demo mode set it.
     */
    private static boolean minimized;
    private static String testTitle = "Prueba VirtuaPOS";
    private static int stepNumber;
    private static int totalSteps;
    private static String actionText = "Preparando la prueba";
    private static String expectedText = "La ventana permanecera visible hasta finalizar";
    /**
     * Caption timing from showStep plus the wall-clock start of that step; animateDemoCaption uses
     * both so a rebuild in another activity shows at once the words already due.
     */
    private static int captionDurationMs;
    private static long captionStartedAtMillis;
    private static String decision = "idle";
    private static long decisionAtMillis;
    private static String decisionActivity = "";
    /**
     * NaN means no remembered position, so positionOverlay falls back to its default place;
     * dragging or moveOverlayAwayFrom fills these in.
     */
    private static float savedX = Float.NaN;
    private static float savedY = Float.NaN;
    /**
     * Incremented by start, stop and each animation, so a scheduled animation callback proceeds
     * only while the id it captured is still current.
     */
    private static long demoActionId;
    private static String demoActionTarget = "";
    private static String demoActionStatus = "idle";
    private static boolean demoActionPerformed;

    private TestGuideOverlay() {
    }

    /**
     * The active flag is read under the lock, but attach is called after the lock is released
     * because it posts work to the UI thread.
     */
    public static void onActivityResumed(Activity activity) {
        if (activity == null) return;
        resumedActivity = new WeakReference<Activity>(activity);
        boolean shouldAttach;
        synchronized (LOCK) {
            shouldAttach = active;
        }
        if (shouldAttach) {
            attach(activity);
        }
    }

    /**
     * Only the activity that holds the panel triggers a detach; the destruction of any other
     * activity is ignored.
     */
    public static void onActivityDestroyed(Activity activity) {
        if (activity == null || attachedActivity != activity) return;
        detachCurrent();
    }

    /**
     * Defaults to a non-demo session with no declared step count.
     */
    public static JSONObject start(Activity activity, String title, boolean startAutomatic) {
        return start(activity, title, startAutomatic, false, 0);
    }

    public static JSONObject start(
            Activity activity, String title, boolean startAutomatic, boolean startDemo) {
        return start(activity, title, startAutomatic, startDemo, 0);
    }

    /**
     * Resets the whole session under the lock, so nothing from an earlier test leaks into the
     * panel. An automatic session starts minimized unless it is a demo, because demo mode never
     * shows the chip. Negative step counts become 0. The saved position is cleared so the new
     * panel opens in its default place, and demoActionId is bumped so callbacks from an earlier
     * animation stop matching.
     */
    public static JSONObject start(
            Activity activity,
            String title,
            boolean startAutomatic,
            boolean startDemo,
            int declaredSteps) {
        synchronized (LOCK) {
            active = true;
            automatic = startAutomatic;
            demoMode = startDemo;
            minimized = startAutomatic && !startDemo;
            // Example: "  Caja  " becomes "Caja", while null or "   " falls back to the default
            // title.
            testTitle = safe(title).trim().isEmpty() ? "Prueba VirtuaPOS" : safe(title).trim();
            stepNumber = 0;
            totalSteps = Math.max(0, declaredSteps);
            actionText = "Preparando la prueba";
            expectedText = "La ventana permanecera visible hasta finalizar";
            decision = startAutomatic ? DECISION_AUTOMATIC : DECISION_WAITING;
            decisionAtMillis = 0L;
            decisionActivity = "";
            savedX = Float.NaN;
            savedY = Float.NaN;
            demoActionId++;
            demoActionTarget = "";
            demoActionStatus = "idle";
            demoActionPerformed = false;
        }
        // resolveActivity prefers the resumed or foreground activity over the one passed in.
        attach(resolveActivity(activity));
        AppLog.i(TAG, "TEST_GUIDE_START title=" + testTitle + " automatic=" + startAutomatic
                + " demo=" + startDemo + " totalSteps=" + totalSteps);
        return snapshot();
    }

    /**
     * A duration of 0 lets animateDemoCaption derive the reveal timing from the word count.
     */
    public static JSONObject showStep(Activity activity, int step, String action, String expected) {
        return showStep(activity, step, action, expected, 0);
    }

    /**
     * In automatic mode the step is recorded as decided at once, with a timestamp and the
     * foreground activity name. In manual mode the decision goes back to waiting, which re-enables
     * the confirm buttons on the rebuilt panel. captionStartedAtMillis restarts the word reveal
     * for the new text.
     */
    public static JSONObject showStep(
            Activity activity, int step, String action, String expected, int durationMs) {
        synchronized (LOCK) {
            // Returns an error object without touching any state when no session is running.
            if (!active) return error("guide_not_active");
            stepNumber = Math.max(0, step);
            actionText = safe(action);
            expectedText = safe(expected);
            captionDurationMs = Math.max(0, durationMs);
            captionStartedAtMillis = System.currentTimeMillis();
            decision = automatic ? DECISION_AUTOMATIC : DECISION_WAITING;
            decisionAtMillis = automatic ? System.currentTimeMillis() : 0L;
            decisionActivity = automatic ? VirtuaposApplication.foregroundActivityNameForTest() : "";
        }
        attach(resolveActivity(activity));
        AppLog.i(TAG, "TEST_GUIDE_STEP number=" + step
                + " decision=" + decision
                + " action=" + safe(action));
        return snapshot();
    }

    /**
     * Input is trimmed and lower-cased, so " Continue " is accepted as "continue". Both continue
     * values record a confirmation. "automatic" switches mode and minimizes outside demo mode.
     * "manual" restores the full panel and waits again. Any other value returns invalid_decision,
     * with no state change and no rebuild.
     */
    public static JSONObject decide(String value) {
        String normalized = safe(value).trim().toLowerCase();
        synchronized (LOCK) {
            if (!active) return error("guide_not_active");
            if (DECISION_CONTINUE.equals(normalized)
                    || DECISION_CONTINUE_ERROR.equals(normalized)) {
                decision = normalized;
                decisionAtMillis = System.currentTimeMillis();
                decisionActivity = VirtuaposApplication.foregroundActivityNameForTest();
            } else if (DECISION_AUTOMATIC.equals(normalized)) {
                automatic = true;
                minimized = !demoMode;
                decision = DECISION_AUTOMATIC;
                decisionAtMillis = System.currentTimeMillis();
                decisionActivity = VirtuaposApplication.foregroundActivityNameForTest();
            } else if ("manual".equals(normalized)) {
                automatic = false;
                minimized = false;
                decision = DECISION_WAITING;
                decisionAtMillis = 0L;
                decisionActivity = "";
            } else {
                return error("invalid_decision");
            }
        }
        // Passing null means only the resumed or foreground activity can host the rebuilt panel.
        attach(resolveActivity(null));
        AppLog.i(TAG, "TEST_GUIDE_DECISION step=" + stepNumber
                + " decision=" + normalized);
        return snapshot();
    }

    /**
     * Setting the status to "stopped" and bumping the id make any pending animation callback fail
     * isCurrentDemoAction, so no click fires after stop. Title, step and texts are kept, so the
     * snapshot returned here still reports the last step.
     */
    public static JSONObject stop() {
        synchronized (LOCK) {
            active = false;
            automatic = false;
            demoMode = false;
            minimized = false;
            decision = "stopped";
            demoActionId++;
            demoActionStatus = "stopped";
            demoActionPerformed = false;
        }
        detachCurrent();
        removeAnimationLayer();
        AppLog.i(TAG, "TEST_GUIDE_STOP");
        return snapshot();
    }

    /**
     * Built entirely under the lock so the values form one consistent picture; JSON exceptions are
     * swallowed, so the caller always gets an object.
     */
    public static JSONObject snapshot() {
        JSONObject object = new JSONObject();
        synchronized (LOCK) {
            try {
                object.put("ok", true);
                object.put("active", active);
                object.put("automatic", automatic);
                object.put("demo", demoMode);
                object.put("minimized", minimized);
                object.put("test_title", testTitle);
                object.put("step", stepNumber);
                object.put("total_steps", totalSteps);
                object.put("action", actionText);
                object.put("expected", expectedText);
                object.put("caption_duration_ms", captionDurationMs);
                object.put("decision", decision);
                object.put("decision_at_ms", decisionAtMillis);
                object.put("decision_activity", decisionActivity);
                object.put("foreground_activity",
                        VirtuaposApplication.foregroundActivityNameForTest());
                Activity attached = attachedActivity;
                object.put("attached_activity", attached == null
                        ? "" : attached.getClass().getSimpleName());
                object.put("demo_action", demoActionSnapshot());
            } catch (Exception ignored) {
            }
        }
        return object;
    }

    public static JSONObject animateClick(
            Activity activity, String target, int durationMs) {
        return animateTarget(activity, target, durationMs, true);
    }

    public static JSONObject animateHighlight(
            Activity activity, String target, int durationMs) {
        return animateTarget(activity, target, durationMs, false);
    }

    /**
     * A click requires DemoTargetRegistry.findVisible and a highlight uses findShown. A missing
     * activity is reported before a missing target. On failure the registry's description of the
     * target is added to the error so callers can see why the lookup failed.
     */
    private static JSONObject animateTarget(
            Activity requestedActivity, String target, int durationMs, boolean click) {
        Activity activity = resolveActivity(requestedActivity);
        String normalizedTarget = DemoTargetRegistry.normalizeKey(target);
        View targetView = click
                ? DemoTargetRegistry.findVisible(normalizedTarget)
                : DemoTargetRegistry.findShown(normalizedTarget);
        if (activity == null || targetView == null) {
            JSONObject error = error(activity == null
                    ? "no_foreground_activity" : "target_not_visible");
            try {
                error.put("target", click
                        ? DemoTargetRegistry.describe(normalizedTarget)
                        : DemoTargetRegistry.describeShown(normalizedTarget));
            } catch (Exception ignored) {
            }
            return error;
        }
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) return error("missing_activity_content");
        // Drops any layer left from the previous action; its callbacks are cut off by the id
        // increment just below.
        removeAnimationLayer();

        final long actionId;
        synchronized (LOCK) {
            // actionId is captured by both delayed runnables, so only this action's callbacks can
            // touch the status.
            actionId = ++demoActionId;
            demoActionTarget = normalizedTarget;
            demoActionStatus = "running";
            demoActionPerformed = false;
        }
        ViewGroup parent = (ViewGroup) content;
        FrameLayout layer = new FrameLayout(activity);
        // The layer neither takes clicks nor focus, so touches still reach the app underneath.
        layer.setClickable(false);
        layer.setFocusable(false);
        parent.addView(layer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        animationLayer = layer;
        // Stacking order is layer first, then panel and caption raised above it, so the guide
        // stays readable over the highlight.
        layer.bringToFront();
        if (overlayView != null) overlayView.bringToFront();
        if (captionView != null) captionView.bringToFront();

        // Screen coordinates are converted into the content parent's space by subtracting its own
        // screen origin: a target at (300, 500) in a parent at (0, 80) sits at (300, 420) in the
        // layer.
        int[] targetXY = new int[2];
        int[] parentXY = new int[2];
        targetView.getLocationOnScreen(targetXY);
        parent.getLocationOnScreen(parentXY);
        final int marginPx = dp(activity, 7);
        // In demo mode this may slide the panel to a screen corner so it does not cover the
        // target.
        moveOverlayAwayFrom(parent,
                targetXY[0] - parentXY[0],
                targetXY[1] - parentXY[1],
                targetView.getWidth(),
                targetView.getHeight());

        // The box grows by marginPx on every side: a 100x40 target at density 2 (margin 14px) gets
        // a 128x68 box placed 14px up and left of it.
        View highlight = new View(activity);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor("#22FFEB3B"));
        drawable.setCornerRadius(dp(activity, 10));
        drawable.setStroke(dp(activity, 4), Color.parseColor("#FFFFD600"));
        highlight.setBackground(drawable);
        layer.addView(highlight, new FrameLayout.LayoutParams(
                targetView.getWidth() + marginPx * 2,
                targetView.getHeight() + marginPx * 2));
        highlight.setX(targetXY[0] - parentXY[0] - marginPx);
        highlight.setY(targetXY[1] - parentXY[1] - marginPx);

        final TextView pointer = text(activity, click ? "➤" : "◎", 28, Color.WHITE, true);
        pointer.setGravity(Gravity.CENTER);
        pointer.setBackground(roundedBackground("#F2196FDD", activity, 28));
        int pointerSize = dp(activity, 56);
        layer.addView(pointer, new FrameLayout.LayoutParams(pointerSize, pointerSize));
        float targetCenterX = targetXY[0] - parentXY[0] + targetView.getWidth() / 2f;
        float targetCenterY = targetXY[1] - parentXY[1] + targetView.getHeight() / 2f;
        // The pointer starts near the bottom-left corner, but never higher than 90dp from the top
        // on short parents.
        float startX = dp(activity, 24);
        float startY = Math.max(dp(activity, 90),
                parent.getHeight() - pointerSize - dp(activity, 36));
        pointer.setX(startX);
        pointer.setY(startY);

        final View animatedTarget = targetView;
        // Clamped to 650..5000 ms: a request of 0 runs 650 ms, while 2000 stays 2000.
        final int totalDuration = Math.max(650, Math.min(5000, durationMs));
        ObjectAnimator flash = ObjectAnimator.ofFloat(highlight, "alpha", 0.20f, 1.0f);
        // With 2000 ms each pass lasts 333 ms, and repeatCount 5 gives six reversing passes, about
        // 2000 ms in all.
        flash.setDuration(Math.max(120, totalDuration / 6));
        flash.setRepeatMode(ObjectAnimator.REVERSE);
        flash.setRepeatCount(5);
        flash.start();
        // The pointer reaches the target centre after 55% of the time, 1100 ms for 2000, never
        // under 350 ms.
        pointer.animate()
                .x(targetCenterX - pointerSize / 2f)
                .y(targetCenterY - pointerSize / 2f)
                .setDuration(Math.max(350, totalDuration * 55 / 100))
                .start();

        Handler handler = new Handler(Looper.getMainLooper());
        // The press effect starts at 62% (1240 ms for 2000, at least 400) and shrinks target and
        // pointer over 10% (200 ms, at least 90).
        if (click) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isCurrentDemoAction(actionId)) return;
                    animatedTarget.animate().scaleX(0.88f).scaleY(0.88f)
                            .setDuration(Math.max(90, totalDuration / 10)).start();
                    pointer.animate().scaleX(0.72f).scaleY(0.72f)
                            .setDuration(Math.max(90, totalDuration / 10)).start();
                }
            }, Math.max(400, totalDuration * 62 / 100));
        }
        // Runs at the full duration. It restores the target's scale, performs the click or counts
        // a highlight as done, and records "done" or "click_rejected". It then removes its own
        // layer and clears animationLayer only if that field still points at this layer.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isCurrentDemoAction(actionId)) return;
                animatedTarget.setScaleX(1f);
                animatedTarget.setScaleY(1f);
                // performClick returns false when the view had no click listener to call, which is
                // reported as click_rejected.
                boolean ok = !click || animatedTarget.performClick();
                synchronized (LOCK) {
                    demoActionPerformed = ok;
                    demoActionStatus = ok ? "done" : "click_rejected";
                }
                if (layer.getParent() instanceof ViewGroup) {
                    ((ViewGroup) layer.getParent()).removeView(layer);
                }
                if (animationLayer == layer) animationLayer = null;
                AppLog.i(TAG, (click ? "TEST_DEMO_CLICK target=" : "TEST_DEMO_HIGHLIGHT target=")
                        + normalizedTarget
                        + " performed=" + demoActionPerformed);
            }
        }, totalDuration);

        // Returns right away with status "running"; the final outcome appears later in
        // demoActionSnapshot.
        JSONObject result = demoActionSnapshot();
        try {
            result.put("ok", true);
            result.put("target_view", click
                    ? DemoTargetRegistry.describe(normalizedTarget)
                    : DemoTargetRegistry.describeShown(normalizedTarget));
        } catch (Exception ignored) {}
        return result;
    }

    public static JSONObject demoActionSnapshot() {
        JSONObject object = new JSONObject();
        synchronized (LOCK) {
            try {
                object.put("id", demoActionId);
                object.put("target", demoActionTarget);
                object.put("status", demoActionStatus);
                object.put("performed", demoActionPerformed);
            } catch (Exception ignored) {}
        }
        return object;
    }

    /**
     * Both checks are needed: a newer action changes the id, and stop changes the status.
     */
    private static boolean isCurrentDemoAction(long actionId) {
        synchronized (LOCK) {
            return demoActionId == actionId && "running".equals(demoActionStatus);
        }
    }

    /**
     * The field is cleared at once so a new layer can be registered immediately; the actual
     * removal is posted to the old layer's UI queue.
     */
    private static void removeAnimationLayer() {
        final View oldLayer = animationLayer;
        animationLayer = null;
        if (oldLayer == null) return;
        oldLayer.post(new Runnable() {
            @Override
            public void run() {
                if (oldLayer.getParent() instanceof ViewGroup) {
                    ((ViewGroup) oldLayer.getParent()).removeView(oldLayer);
                }
            }
        });
    }

    /**
     * Activities that are finishing are skipped; the requested activity is the last resort and may
     * be null, which attach ignores.
     */
    private static Activity resolveActivity(Activity requested) {
        Activity resumed = resumedActivity.get();
        if (resumed != null && !resumed.isFinishing()) return resumed;
        Activity foreground = VirtuaposApplication.foregroundActivityForTest();
        if (foreground != null && !foreground.isFinishing()) return foreground;
        return requested;
    }

    /**
     * The active flag is checked again on the UI thread because stop may run between posting and
     * running. minimized, demoMode and the texts are read as they stand at that moment, so the
     * panel reflects the latest state.
     */
    private static void attach(final Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (!active || activity.isFinishing()) return;
                }
                View contentView = activity.findViewById(android.R.id.content);
                if (!(contentView instanceof ViewGroup)) return;
                final ViewGroup content = (ViewGroup) contentView;
                // Retira la ventana anterior antes de insertar la nueva.
                detachCurrent();

                final View newOverlay = minimized ? buildMinimizedView(activity) : buildFullView(activity);
                // Minimized width is min(250dp, screen - 24dp). The full card uses 420dp in demo
                // mode or 520dp otherwise, also capped at screen - 24dp, and every width is at
                // least 180dp. Example: a 720px screen at density 2 gives the full card min(1040,
                // 672) = 672px.
                int width = minimized
                        ? Math.min(dp(activity, 250), activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 24))
                        : Math.min(dp(activity, demoMode ? 420 : 520),
                        activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 24));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        Math.max(dp(activity, 180), width),
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.START);
                params.leftMargin = dp(activity, 12);
                params.topMargin = dp(activity, 12);
                content.addView(newOverlay, params);
                overlayView = newOverlay;

                // The caption appears only in demo mode once a real step exists. It spans the full
                // width, starting at the larger of 150dp or 27% of screen height: for 2000px at
                // density 2 that is max(300, 540) = 540px.
                if (demoMode && stepNumber > 0) {
                    View caption = buildDemoCaptionView(activity);
                    FrameLayout.LayoutParams captionParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.TOP | Gravity.START);
                    captionParams.leftMargin = 0;
                    captionParams.rightMargin = 0;
                    captionParams.topMargin = Math.max(
                            dp(activity, 150),
                            Math.round(activity.getResources()
                                    .getDisplayMetrics().heightPixels * 0.27f));
                    content.addView(caption, captionParams);
                    captionView = caption;
                    animateDemoCaption(caption);
                    caption.bringToFront();
                    // Elevations of 17dp for the caption and 18dp for the panel keep the panel
                    // drawn above the caption.
                    caption.setElevation(dp(activity, 17));
                }
                attachedActivity = activity;
                newOverlay.bringToFront();
                newOverlay.setElevation(dp(activity, 18));
                // Posted so positionOverlay runs after layout, when the overlay's measured width
                // is known.
                newOverlay.post(new Runnable() {
                    @Override
                    public void run() {
                        positionOverlay(content, newOverlay);
                    }
                });
            }
        });
    }

    /**
     * The fields are nulled immediately so callers see no panel, while the views themselves are
     * removed on the UI thread, either through the resumed activity or by posting to the old
     * panel.
     */
    private static void detachCurrent() {
        final View oldView = overlayView;
        final View oldCaption = captionView;
        overlayView = null;
        captionView = null;
        attachedActivity = null;
        if (oldView == null && oldCaption == null) return;
        Runnable remove = new Runnable() {
            @Override
            public void run() {
                if (oldView != null && oldView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) oldView.getParent()).removeView(oldView);
                }
                if (oldCaption != null && oldCaption.getParent() instanceof ViewGroup) {
                    ((ViewGroup) oldCaption.getParent()).removeView(oldCaption);
                }
            }
        };
        Activity activity = resumedActivity.get();
        if (activity != null) {
            activity.runOnUiThread(remove);
        } else {
            oldView.post(remove);
        }
    }

    /**
     * The title acts as a drag handle that moves the whole card, with no tap action. Demo mode
     * stops after the step line, so demo cards carry no buttons. Step labels: step 0 shows
     * PREPARANDO, demo step 3 of 8 shows "PASO 3 DE 8", and any other step shows "PASO 3".
     */
    private static View buildFullView(Activity activity) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 14), dp(activity, 10), dp(activity, 14), dp(activity, 12));
        root.setBackground(roundedBackground("#F21F2937", activity, 12));

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(activity, (demoMode ? "DEMO · " : "⋮⋮  TEST · ")
                + testTitle, 16, Color.WHITE, true);
        title.setSingleLine(true);
        title.setOnTouchListener(new DragTouchListener(root, null));
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (!demoMode) {
            Button auto = button(activity, "AUTO / OCULTAR", "#455A64");
            auto.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { decide(DECISION_AUTOMATIC); }
            });
            header.addView(auto, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 42)));
        }
        root.addView(header);

        TextView step = text(activity,
                stepNumber <= 0 ? "PREPARANDO"
                        : demoMode && totalSteps > 0
                        ? "PASO " + stepNumber + " DE " + totalSteps
                        : "PASO " + stepNumber,
                13, Color.parseColor("#90CAF9"), true);
        step.setPadding(0, dp(activity, 5), 0, dp(activity, 2));
        root.addView(step);

        if (demoMode) return root;

        root.addView(text(activity, "Ahora: " + actionText, 18, Color.WHITE, true));
        TextView expected = text(activity,
                "Esperado: " + expectedText, 16, Color.parseColor("#FFF59D"), false);
        expected.setPadding(0, dp(activity, 5), 0, dp(activity, 8));
        root.addView(expected);

        // While waiting, the card asks for confirmation; otherwise it shows the recorded decision
        // through decisionLabel.
        TextView status = text(activity,
                DECISION_WAITING.equals(decision)
                        ? "Revisa el resultado y confirma para continuar"
                        : "Confirmacion recibida: " + decisionLabel(decision),
                13, Color.parseColor("#CFD8DC"), false);
        root.addView(status);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setPadding(0, dp(activity, 8), 0, 0);
        Button correct = button(activity, "CONTINUAR", "#2E7D32");
        Button error = button(activity, "CONTINUAR ERROR", "#C62828");
        // Buttons stay enabled only while waiting; after a decision they are dimmed until showStep
        // or "manual" resets the decision.
        boolean waiting = DECISION_WAITING.equals(decision);
        correct.setEnabled(waiting);
        error.setEnabled(waiting);
        correct.setAlpha(waiting ? 1f : 0.55f);
        error.setAlpha(waiting ? 1f : 0.55f);
        correct.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { decide(DECISION_CONTINUE); }
        });
        error.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { decide(DECISION_CONTINUE_ERROR); }
        });
        LinearLayout.LayoutParams correctParams = new LinearLayout.LayoutParams(
                0, dp(activity, 48), 1);
        correctParams.rightMargin = dp(activity, 5);
        buttons.addView(correct, correctParams);
        LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(
                0, dp(activity, 48), 1);
        errorParams.leftMargin = dp(activity, 5);
        buttons.addView(error, errorParams);
        root.addView(buttons);
        return root;
    }

    /**
     * Flow layout for caption words: children fill lines left to right, wrap when the next one
     * would not fit, and each line is centred horizontally.
     */
    private static final class WordCaptionLayout extends ViewGroup {
        private final int horizontalGap;
        private final int verticalGap;

        WordCaptionLayout(Context context) {
            super(context);
            horizontalGap = dp(context, 7);
            verticalGap = dp(context, 5);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int availableWidth = Math.max(
                    1,
                    MeasureSpec.getSize(widthMeasureSpec)
                            - getPaddingLeft() - getPaddingRight());
            int lineWidth = 0;
            int lineHeight = 0;
            int totalHeight = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                int measuredWidth = child.getMeasuredWidth()
                        + (lineWidth == 0 ? 0 : horizontalGap);
                // Requiring lineWidth > 0 means a word wider than the line still gets a line of
                // its own instead of looping.
                if (lineWidth > 0 && lineWidth + measuredWidth > availableWidth) {
                    totalHeight += lineHeight + verticalGap;
                    lineWidth = child.getMeasuredWidth();
                    lineHeight = child.getMeasuredHeight();
                } else {
                    lineWidth += measuredWidth;
                    lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
                }
            }
            totalHeight += lineHeight;
            setMeasuredDimension(
                    resolveSize(MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec),
                    resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(),
                            heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int availableWidth = Math.max(1,
                    right - left - getPaddingLeft() - getPaddingRight());
            int y = getPaddingTop();
            int lineStart = 0;
            int lineWidth = 0;
            int lineHeight = 0;
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                int childWidth = child.getMeasuredWidth()
                        + (lineWidth == 0 ? 0 : horizontalGap);
                if (lineWidth > 0 && lineWidth + childWidth > availableWidth) {
                    layoutLine(lineStart, index, lineWidth, lineHeight, availableWidth, y);
                    y += lineHeight + verticalGap;
                    lineStart = index;
                    lineWidth = child.getMeasuredWidth();
                    lineHeight = child.getMeasuredHeight();
                } else {
                    lineWidth += childWidth;
                    lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
                }
            }
            // The last line is laid out after the loop because the loop only lays out a line when
            // the next word overflows it.
            layoutLine(lineStart, getChildCount(), lineWidth, lineHeight, availableWidth, y);
        }

        private void layoutLine(
                int start,
                int end,
                int lineWidth,
                int lineHeight,
                int availableWidth,
                int y) {
            // Centres the line: a 254px line in 300px starts 23px after the left padding.
            int x = getPaddingLeft()
                    + Math.max(0, (availableWidth - lineWidth) / 2);
            for (int index = start; index < end; index++) {
                View child = getChildAt(index);
                // Shorter words are centred vertically within the tallest word of their line.
                int childTop = y + Math.max(0, (lineHeight - child.getMeasuredHeight()) / 2);
                child.layout(x, childTop,
                        x + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + horizontalGap;
            }
        }
    }

    /**
     * TextView that draws its layout twice, first as a stroke in strokeColor and then as a fill in
     * the normal text color, giving outlined text.
     */
    private static final class OutlinedTextView extends AppCompatTextView {
        private int strokeColor = Color.BLACK;
        private float strokeWidth = 3f;

        OutlinedTextView(Context context) {
            super(context);
            setIncludeFontPadding(false);
        }

        void setStroke(int color, float width) {
            strokeColor = color;
            strokeWidth = width;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Layout layout = getLayout();
            if (layout == null) {
                super.onDraw(canvas);
                return;
            }
            Paint paint = getPaint();
            Paint.Style oldStyle = paint.getStyle();
            float oldStrokeWidth = paint.getStrokeWidth();
            int oldColor = getCurrentTextColor();
            int save = canvas.save();
            // layout.draw paints at the canvas origin, so the canvas is moved to the text's padded
            // origin first. The paint's style, width and color are restored afterwards because the
            // same Paint object also serves measuring and later draws.
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            layout.draw(canvas);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(oldStrokeWidth);
            paint.setColor(oldColor);
            layout.draw(canvas);
            canvas.restoreToCount(save);
            paint.setStyle(oldStyle);
        }
    }

    /**
     * Builds the text as action plus ". " plus expected when expected is not blank. It splits that
     * text on whitespace into one outlined view per word, each hidden until animateDemoCaption
     * reveals it. Example: "Abrir caja" and "Se muestra" become four words.
     */
    private static View buildDemoCaptionView(Activity activity) {
        final WordCaptionLayout row = new WordCaptionLayout(activity);
        row.setPadding(dp(activity, 28), dp(activity, 8),
                dp(activity, 28), dp(activity, 8));
        row.setBackgroundColor(Color.TRANSPARENT);
        row.setClickable(false);
        row.setFocusable(false);

        String text = safe(actionText).trim();
        if (!safe(expectedText).trim().isEmpty()) {
            text += ". " + safe(expectedText).trim();
        }
        String[] words = text.split("\\s+");
        for (String item : words) {
            // A leading space makes split produce an empty first token, which is skipped here.
            if (item.trim().isEmpty()) continue;
            OutlinedTextView word = new OutlinedTextView(activity);
            word.setText(item);
            word.setTextSize(25f);
            word.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            word.setGravity(Gravity.CENTER);
            word.setTextColor(Color.WHITE);
            word.setStroke(Color.BLACK, dp(activity, 3));
            word.setVisibility(View.INVISIBLE);
            row.addView(word,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return row;
    }

    /**
     * Words appear one at a time. With a duration the reveal spans 82% of it, at least 900 ms;
     * without one it takes count*180 ms, at least 1400 ms. The interval per word is clamped to
     * 70..360 ms. Example: 3000 ms and 10 words give 246 ms steps. If 600 ms have already passed,
     * words 0–2 show at once and word 3 waits 738 - 600 = 138 ms.
     */
    private static void animateDemoCaption(View caption) {
        if (!(caption instanceof ViewGroup)) return;
        final ViewGroup row = (ViewGroup) caption;
        int count = row.getChildCount();
        if (count <= 0) return;
        long elapsed = Math.max(0, System.currentTimeMillis() - captionStartedAtMillis);
        int availableMs = captionDurationMs > 0
                ? Math.max(900, Math.round(captionDurationMs * 0.82f))
                : Math.max(1400, count * 180);
        int interval = Math.max(70, Math.min(360, availableMs / count));
        for (int index = 0; index < count; index++) {
            final View word = row.getChildAt(index);
            long delay = (long) index * interval;
            if (delay <= elapsed) {
                word.setVisibility(View.VISIBLE);
                word.setAlpha(1f);
                word.setScaleX(1f);
                word.setScaleY(1f);
                continue;
            }
            word.setVisibility(View.INVISIBLE);
            word.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only reveals the word if it still belongs to this row.
                    if (word.getParent() != row) return;
                    word.setVisibility(View.VISIBLE);
                    word.setAlpha(0f);
                    word.setScaleX(0.72f);
                    word.setScaleY(0.72f);
                    word.animate().alpha(1f)
                            .scaleX(1f).scaleY(1f)
                            .setDuration(Math.min(260, Math.max(110, interval)))
                            .start();
                }
            }, delay - elapsed);
        }
    }

    /**
     * A tap without dragging calls decide("manual"), which rebuilds the full card; a drag only
     * moves the chip.
     */
    private static View buildMinimizedView(Activity activity) {
        TextView chip = text(activity,
                "TEST AUTO · PASO " + stepNumber + "\nToca para volver a manual",
                14, Color.WHITE, true);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(dp(activity, 14), dp(activity, 9), dp(activity, 14), dp(activity, 9));
        chip.setBackground(roundedBackground("#E6455A64", activity, 18));
        chip.setOnTouchListener(new DragTouchListener(chip, new Runnable() {
            @Override public void run() { decide("manual"); }
        }));
        return chip;
    }

    /**
     * Default placement is 12dp from the left in demo mode or horizontally centred otherwise, 12dp
     * from the top; a saved position overrides both. The result is clamped to the content bounds.
     * Example: content 720px, overlay 672px gives x = 24.
     */
    private static void positionOverlay(ViewGroup content, View overlay) {
        float x;
        float y;
        synchronized (LOCK) {
            x = Float.isNaN(savedX)
                    ? (demoMode
                    ? dp(overlay.getContext(), 12)
                    : Math.max(0, (content.getWidth() - overlay.getWidth()) / 2F))
                    : savedX;
            y = Float.isNaN(savedY) ? dp(overlay.getContext(), 12) : savedY;
        }
        x = clamp(x, 0, Math.max(0, content.getWidth() - overlay.getWidth()));
        y = clamp(y, 0, Math.max(0, content.getHeight() - overlay.getHeight()));
        overlay.setX(x);
        overlay.setY(y);
    }

    /**
     * Acts only in demo mode, and only once the panel has been measured. Overlap is tested against
     * the target grown by a 12dp margin. The four corners are scored by squared distance from the
     * target centre, minus 1e12 when a corner would also overlap, so any clear corner beats every
     * overlapping one and the farthest clear corner wins. The chosen corner is saved so later
     * rebuilds keep it.
     */
    private static void moveOverlayAwayFrom(
            ViewGroup content,
            int left,
            int top,
            int width,
            int height) {
        final View overlay = overlayView;
        if (!demoMode || overlay == null
                || overlay.getWidth() <= 0
                || overlay.getHeight() <= 0) {
            return;
        }
        float margin = dp(overlay.getContext(), 12);
        float overlayLeft = overlay.getX();
        float overlayTop = overlay.getY();
        float overlayRight = overlayLeft + overlay.getWidth();
        float overlayBottom = overlayTop + overlay.getHeight();
        boolean overlaps = overlayLeft < left + width + margin
                && overlayRight > left - margin
                && overlayTop < top + height + margin
                && overlayBottom > top - margin;
        if (!overlaps) return;

        float maxX = Math.max(0f, content.getWidth() - overlay.getWidth() - margin);
        float maxY = Math.max(0f, content.getHeight() - overlay.getHeight() - margin);
        float[][] corners = new float[][]{
                { margin, margin },
                { maxX, margin },
                { margin, maxY },
                { maxX, maxY },
        };
        float targetCenterX = left + width / 2f;
        float targetCenterY = top + height / 2f;
        float bestX = overlayLeft;
        float bestY = overlayTop;
        // Starting at -MAX_VALUE guarantees the first corner is taken even when every corner
        // overlaps.
        double bestScore = -Double.MAX_VALUE;
        // Elige la esquina mas alejada del objetivo que no lo tape.
        for (float[] corner : corners) {
            boolean candidateOverlaps = corner[0] < left + width + margin
                    && corner[0] + overlay.getWidth() > left - margin
                    && corner[1] < top + height + margin
                    && corner[1] + overlay.getHeight() > top - margin;
            float openCenterX = corner[0] + overlay.getWidth() / 2f;
            float openCenterY = corner[1] + overlay.getHeight() / 2f;
            double distance = Math.pow(openCenterX - targetCenterX, 2)
                    + Math.pow(openCenterY - targetCenterY, 2);
            double score = distance - (candidateOverlaps ? 1_000_000_000_000D : 0D);
            if (score > bestScore) {
                bestX = corner[0];
                bestY = corner[1];
                bestScore = score;
            }
        }
        overlay.animate().x(bestX).y(bestY).setDuration(250).start();
        synchronized (LOCK) {
            savedX = bestX;
            savedY = bestY;
        }
    }

    /**
     * setTextSize with a plain number uses sp units.
     */
    private static TextView text(Activity activity, String value, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private static Button button(Activity activity, String text, String colorHex) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(12);
        button.setTextColor(Color.WHITE);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setPadding(dp(activity, 10), 0, dp(activity, 10), 0);
        button.setBackground(roundedBackground(colorHex, activity, 8));
        return button;
    }

    /**
     * Every rounded background gets the same 1dp grey-blue border.
     */
    private static GradientDrawable roundedBackground(String colorHex, Activity activity, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(colorHex));
        drawable.setCornerRadius(dp(activity, radiusDp));
        drawable.setStroke(dp(activity, 1), Color.parseColor("#78909C"));
        return drawable;
    }

    /**
     * Rounds the scaled value: 7dp at density 2.625 is 18.375, rounded to 18px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * When max is below min the result is min; callers pass maxima of at least 0.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Values without a label, such as "stopped", are shown as they are.
     */
    private static String decisionLabel(String value) {
        if (DECISION_CONTINUE.equals(value)) return "correcto";
        if (DECISION_CONTINUE_ERROR.equals(value)) return "error observado";
        if (DECISION_AUTOMATIC.equals(value)) return "modo automatico";
        return value;
    }

    /**
     * Callers such as animateTarget may add more keys to this object before returning it.
     */
    private static JSONObject error(String code) {
        JSONObject object = new JSONObject();
        try {
            object.put("ok", false);
            object.put("error", code);
        } catch (Exception ignored) {
        }
        return object;
    }

    /**
     * Lets callers trim and concatenate without null checks.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Drags movingView, which can differ from the touched view (the title drags the whole card),
     * within its parent's bounds. Each move is stored in savedX and savedY so a rebuilt panel
     * reopens where it was left. A gesture that never moves beyond 5dp counts as a tap and runs
     * onTap.
     */
    private static final class DragTouchListener implements View.OnTouchListener {
        private final View movingView;
        private final Runnable onTap;
        private float downRawX;
        private float downRawY;
        private float touchOffsetX;
        private float touchOffsetY;
        private boolean moved;

        DragTouchListener(View movingView, Runnable onTap) {
            this.movingView = movingView;
            this.onTap = onTap;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            View parent = movingView.getParent() instanceof View ? (View) movingView.getParent() : null;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    // Keeps the offset between the finger and the view's origin so the view
                    // follows the finger without jumping to it.
                    touchOffsetX = downRawX - movingView.getX();
                    touchOffsetY = downRawY - movingView.getY();
                    moved = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Once the finger has strayed 5dp in either axis, the gesture stays a drag
                    // even if it returns to the start.
                    if (Math.abs(event.getRawX() - downRawX) > dp(view.getContext(), 5)
                            || Math.abs(event.getRawY() - downRawY) > dp(view.getContext(), 5)) {
                        moved = true;
                    }
                    // Without a parent, the limit is the raw touch coordinate itself.
                    float maxX = parent == null ? event.getRawX()
                            : Math.max(0, parent.getWidth() - movingView.getWidth());
                    float maxY = parent == null ? event.getRawY()
                            : Math.max(0, parent.getHeight() - movingView.getHeight());
                    float x = clamp(event.getRawX() - touchOffsetX, 0, maxX);
                    float y = clamp(event.getRawY() - touchOffsetY, 0, maxY);
                    movingView.setX(x);
                    movingView.setY(y);
                    synchronized (LOCK) {
                        savedX = x;
                        savedY = y;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // Only an undragged gesture with a tap action triggers it; the title listener
                    // has none.
                    if (!moved && onTap != null) onTap.run();
                    return true;
                // A cancelled gesture is consumed without running the tap action.
                case MotionEvent.ACTION_CANCEL:
                    return true;
                default:
                    return false;
            }
        }
    }
}
