/*
 * Shows one lounge's tables as a scene the user can pan, zoom and rotate, then paints each table's
 * status and diner count onto it. The table layout comes either from the cloud layout tables or
 * from the local salon tables. Both paths end in renderRawTables, which estimates pax, measures
 * labels, spreads positions until footprints stop overlapping and hands TableNode objects to
 * SalonSceneView. Status arrives from the salon status listener or the global array, and
 * applyStatusArray updates those nodes in place using the scene size from the last render, so a
 * render must come first. Per-salon spacing and viewport live in a static cache backed by
 * SharedPreferences, saved on pause, on salon switch, on reset and on spacing changes. Cloud
 * lounges may carry a background image that BackgroundImageTask loads off the main thread,
 * dropping the result if the salon or source has changed by then.
 */
package pantallas;

import DorroRex.PooledTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.app.R;

import controles.SalonSceneView;
import controles.Tpv;

import functions.DialogFunctions;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;
import pos.bralato.HttpClients;
import pos.bralato.Prefs;
import pos.bralato.localsync.TableLocalSyncManager;
import pos.bralato.tablelayout.CloudTableLayoutManager;
import pos.bralato.testcontrol.DemoTargetRegistry;

/**
 * Pantalla dedicada al salón de forma visual.
 * Muestra las mesas del salón y
 * permite panear, hacer zoom y rotar el escenario.
 */
public class ScreenShowSalonVisual extends Activity {

    private static final String TAG = "ScreenShowSalonVisual";
    /**
     * Prefix of the per-salon preference keys; salonPreferencePrefix appends the id and an
     * underscore, so salon 3 stores its spacing under salon_visual_state_3_spacing.
     */
    private static final String PREF_STATE_PREFIX = "salon_visual_state_";
    /**
     * Delay between the refresh requests that refreshRunnable posts while the screen is resumed.
     */
    private static final long REFRESH_INTERVAL_MS = 7_000L;
    /**
     * Read timeout in seconds for background image downloads; the connect and write timeouts of
     * that client come from HttpClients.
     */
    private static final int BACKGROUND_IMAGE_READ_TIMEOUT_SECONDS = 25;
    /**
     * Fixed margin around the laid-out tables in scene units; unlike the label paddings it is not
     * multiplied by layoutDensity.
     */
    private static final float SCENE_PADDING = 90f;
    /**
     * Size given to a local table whose stored width or height is NULL, zero or negative, and the
     * base size that cloud scale factors multiply.
     */
    private static final float DEFAULT_TABLE_WIDTH = 150f;
    private static final float DEFAULT_TABLE_HEIGHT = 110f;
    /**
     * Label text sizes are these ratios of the smaller visual table side, floored at the _MIN
     * values; a 108-unit side gives a name size of max(18, 19.44) = 19.44.
     */
    private static final float LABEL_NAME_SIZE_RATIO = 0.18f;
    private static final float LABEL_NAME_SIZE_MIN = 18f;
    private static final float LABEL_NAME_PADDING_X = 12f;
    private static final float LABEL_NAME_PADDING_Y = 7f;
    private static final float LABEL_VERTICAL_GAP = 10f;
    private static final float LABEL_PAX_SIZE_RATIO = 0.12f;
    private static final float LABEL_PAX_SIZE_MIN = 13f;
    private static final float LABEL_PAX_PADDING_X = 9f;
    private static final float LABEL_PAX_PADDING_Y = 5f;
    private static final float LABEL_SCENE_MARGIN = 14f;
    /**
     * Floors for the assumed drawn size in calculateVisualTableSize, and for cloud table sizes;
     * MIN_LAYOUT_ROUND_TABLE_SIZE is the least square side for tables of 1 or 2 pax.
     */
    private static final float MIN_LAYOUT_TABLE_WIDTH = 150f;
    private static final float MIN_LAYOUT_TABLE_HEIGHT = 108f;
    private static final float MIN_LAYOUT_ROUND_TABLE_SIZE = 128f;
    /**
     * Extra gap added to every footprint so that neighbours keep a margin after expansion.
     */
    private static final float LAYOUT_SAFE_GAP = 18f;
    /**
     * When two tables have top-left corners, or centers, within this distance on both axes,
     * calculateLayoutExpansion treats them as stacked and skips the pair.
     */
    private static final float SAME_POSITION_EPSILON = 6f;
    /**
     * Cap on overlap passes, so calculateLayoutExpansion ends even when scale growth keeps
     * producing new overlaps.
     */
    private static final int MAX_LAYOUT_EXPANSION_PASSES = 24;
    /**
     * The user spacing multiplier moves in steps of 0.1, and sanitizeSpacingMultiplier clamps it
     * to the range 0.5 to 2.5.
     */
    private static final float SPACING_MULTIPLIER_STEP = 0.1f;
    private static final float SPACING_MULTIPLIER_MIN = 0.5f;
    private static final float SPACING_MULTIPLIER_MAX = 2.5f;
    public static final String EXTRA_CLOUD_LAYOUT   = "cloud_layout";
    /**
     * Request code that onActivityResult matches to recognise the answer from the salon selector.
     */
    private static final int REQUEST_SELECT_SALON = 7301;
    /**
     * Visual state per salon id, shared by the whole process. The map is static, so it outlives
     * this activity, and later instances reuse its entries instead of rereading preferences.
     * saveCurrentSalonVisualState mutates the entries in place.
     */
    private static final Map<Integer, SalonVisualState> salonVisualStateCache = new HashMap<>();
    /**
     * One shared client for image downloads, with a longer read timeout than the default connect
     * and write timeouts.
     */
    private static final OkHttpClient BACKGROUND_IMAGE_HTTP_CLIENT =
            HttpClients.withTimeouts(HttpClients.CONNECT_TIMEOUT_SECONDS, HttpClients.WRITE_TIMEOUT_SECONDS, BACKGROUND_IMAGE_READ_TIMEOUT_SECONDS);

    /**
     * View state of one salon: the spacing multiplier and, once a viewport has been saved, its
     * center as a 0..1 fraction of the scene, its zoom and its rotation in degrees. While
     * hasViewport is false, getSavedViewportStateForCurrentSalon returns null and the viewport
     * fields are ignored.
     */
    private static final class SalonVisualState {
        boolean hasViewport = false;
        float normalizedCenterX = 0.5f;
        float normalizedCenterY = 0.5f;
        float userScale = 1f;
        float userRotationDegrees = 0f;
        float spacingMultiplier = 1.1f;
    }

    /**
     * Main-thread handler that drives the refresh loop.
     */
    private final Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Nodes handed to the scene view. renderRawTables rebuilds them, and applyStatusArray updates
     * them in place, matching status rows by tableNumber.
     */
    private final ArrayList<SalonSceneView.TableNode> tableNodes = new ArrayList<>();
    /**
     * A single Paint reused for every label measurement; both measure methods reset its bold flag
     * and text size before measuring.
     */
    private final Paint layoutMeasurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private SalonSceneView salonSceneView = null;
    private TextView txtSalonNombre = null;
    private TextView txtSpacingValue = null;
    private SharedPreferences sharedPreferences = null;

    /**
     * Current salon id. It is parsed from the launching intent and replaced by switchToSalon, and
     * it keys the saved state, the status filtering and the refresh request.
     */
    private int salonId = 0;
    /**
     * Scene size computed by the last renderRawTables; applyStatusArray sends the nodes again with
     * these values.
     */
    private float sceneWidth = 1f;
    private float sceneHeight = 1f;
    /**
     * Spacing multiplier for the current salon, loaded from its SalonVisualState; every use reads
     * it through sanitizeSpacingMultiplier.
     */
    private float currentSpacingMultiplier = 1.1f;
    /**
     * Display density; it scales the label paddings, the vertical gaps and the scene margin used
     * during layout measurement.
     */
    private float layoutDensity = 1f;
    /**
     * Rectangle of the background image in scene coordinates, set by renderRawTables through
     * updateSceneBackgroundPlacement.
     */
    private float backgroundImageLeft = 0f;
    private float backgroundImageTop = 0f;
    private float backgroundImageWidth = 0f;
    private float backgroundImageHeight = 0f;
    /**
     * Normalized source of the image being shown or loaded, where empty means no image; the loader
     * task compares against it to drop stale results.
     */
    private String currentBackgroundImageSource = "";
    private Bitmap currentBackgroundImageBitmap = null;
    /**
     * Image task still in flight; it is cancelled before a new source starts loading and when the
     * activity is destroyed.
     */
    private BackgroundImageTask backgroundImageTask = null;
    /**
     * Summary of the last logged background state, so that applySceneBackgroundImage logs only
     * when the source, the bitmap or the rectangle changes.
     */
    private String lastBackgroundApplyLogKey = "";
    /**
     * True between onResume and onPause; once it is false, refreshRunnable stops rescheduling
     * itself.
     */
    private boolean refreshActive = false;
    /**
     * Set in onDestroy. Status callbacks that arrive late and image tasks that finish late check
     * it and do nothing.
     */
    private boolean destroyed = false;
    /**
     * Whether the current salon comes from the cloud layout tables; it chooses which request
     * refreshRunnable sends.
     */
    private boolean cloudLayout = false;

    /**
     * Loop that reschedules itself. On each run, if Tpv.TPV_Iniciada is set, it sends function
     * 200360 for cloud layouts or SALON with the salon id otherwise, then posts itself again after
     * REFRESH_INTERVAL_MS. It reads no reply itself.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Ends the loop without rescheduling once the screen is paused or finishing.
            if (!refreshActive || isFinishing()) return;
            if (Tpv.TPV_Iniciada) {
                if (cloudLayout) {
                    Tpv.sendFuntionToSystem("200360", "0", "", false, false, 2500);
                } else {
                    Tpv.sendFuntionToSystem("SALON", String.valueOf(salonId), "", false, false, 2500);
                }
            }
            // Reschedules even when Tpv.TPV_Iniciada is false, so requests start on a later run
            // once it is set.
            refreshHandler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    /**
     * Receives status pushes for any salon but keeps only payloads whose id text equals the
     * current salon id. It applies them through runOnUiThread, because applyStatusArray changes
     * views.
     */
    private final Globals.SalonStatusListener salonStatusListener = new Globals.SalonStatusListener() {
        @Override
        public void onSalonStatusUpdated(String updatedSalonId, JSONObject payload) {
            if (destroyed) return;
            if (!String.valueOf(salonId).equals(updatedSalonId)) return;
            runOnUiThread(() -> applyStatusPayload(payload));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView, so the title and fullscreen
        // settings come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.show_salon_visual);
        configureImmersiveMode();

        // Preferences must be set before loadVisualStateForCurrentSalon, which reads them through
        // getSalonVisualState on a cache miss.
        sharedPreferences = Prefs.get(this);
        Globals.loadPreferences(sharedPreferences);
        layoutDensity = getResources().getDisplayMetrics().density;

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Expects the extra named salon to hold a numeric string; if the extras are missing or the
        // value is not a number, this line throws.
        salonId = Integer.valueOf(extras.getString("salon"));
        cloudLayout = isCloudLayoutSalon(salonId);
        // Loads the spacing multiplier before the spacing label and the layout use it.
        loadVisualStateForCurrentSalon();

        salonSceneView = findViewById(R.id.salonSceneView);
        txtSalonNombre = findViewById(R.id.txt_salon_visual_nombre);
        txtSpacingValue = findViewById(R.id.txt_salon_visual_spacing_value);
        View btnChangeSalon = findViewById(R.id.btn_salon_visual_change);
        View btnResetView = findViewById(R.id.btn_salon_visual_reset);
        View btnInfo = findViewById(R.id.btn_salon_visual_info);
        View btnSalir = findViewById(R.id.btn_salon_visual_salir);
        Button btnSpacingMinus = findViewById(R.id.btn_salon_visual_spacing_less);
        Button btnSpacingPlus = findViewById(R.id.btn_salon_visual_spacing_more);

        DemoTargetRegistry.register("salon_scene", salonSceneView, "Salón");
        DemoTargetRegistry.register("salon_exit", btnSalir, "Salir");

        btnChangeSalon.setOnClickListener(v -> openSalonSelector());

        // Resets pan, zoom and rotation, and persists the reset so the next visit starts from it.
        btnResetView.setOnClickListener(v -> {
            salonSceneView.resetViewport();
            saveCurrentSalonVisualState();
        });

        btnInfo.setOnClickListener(v -> showSalonInfoDialog());

        btnSalir.setOnClickListener(v -> finish());
        btnSpacingMinus.setOnClickListener(v -> adjustSpacingMultiplier(-SPACING_MULTIPLIER_STEP));
        btnSpacingPlus.setOnClickListener(v -> adjustSpacingMultiplier(SPACING_MULTIPLIER_STEP));

        salonSceneView.setOnTableClickListener(selected -> openTable(selected.tableNumber));
        // Every viewport change reported by the view is persisted at once, under the current salon
        // id.
        salonSceneView.setOnViewportStateChangedListener(state -> saveCurrentSalonVisualState(state));
        updateSpacingLabel();

        // Registers for this salon's pushes, builds the nodes with any saved viewport, then paints
        // the last known global status. Status has to come after the load, because it only updates
        // nodes that already exist.
        Globals.registerSalonStatusListener(String.valueOf(salonId), salonStatusListener);
        loadSalonDefinition(getSavedViewportStateForCurrentSalon());
        applyCurrentStatusArray();
    }

    /**
     * Test hooks that read state from the scene view; they return -1 or false before the view is
     * bound.
     */
    public int tableStatusForTest(int tableNumber) {
        if (salonSceneView == null) return -1;
        return salonSceneView.tableStatusForTest(tableNumber);
    }

    public boolean tableBlinkingForTest(int tableNumber) {
        return salonSceneView != null && salonSceneView.tableBlinkingForTest(tableNumber);
    }

    public boolean blinkPhaseForTest() {
        return salonSceneView != null && salonSceneView.blinkPhaseForTest();
    }

    public int salonIdForTest() {
        return salonId;
    }

    /** The lounge on show, for the table-manager floor and lounge tabs (TableSalonNavigation). */
    public int sessionSalonId() {
        return salonId;
    }

    /**
     * Uses the same guards as switchToSalon: an id of 0 or below, or equal to the current id, is
     * ignored.
     */
    public void switchToTableManagerSalon(int loungeId) {
        switchToSalon(loungeId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a successful result, with data, from the salon selector request.
        if (requestCode != REQUEST_SELECT_SALON || resultCode != RESULT_OK || data == null) return;

        String selectedId = data.getStringExtra("selected_salon_id");
        if (TextUtils.isEmpty(selectedId)) return;

        // A non-numeric id is dropped and the current salon stays on screen.
        try {
            int newSalonId = Integer.parseInt(selectedId);
            switchToSalon(newSalonId);
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars();
        refreshActive = true;
        // Calling removeCallbacks before post keeps a single refresh loop when onResume runs
        // again; the first request goes out right away.
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.post(refreshRunnable);
    }

    @Override
    protected void onPause() {
        // Saves before stopping, so the viewport captured now is the one restored on the next
        // visit.
        saveCurrentSalonVisualState();
        refreshActive = false;
        refreshHandler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        refreshActive = false;
        refreshHandler.removeCallbacks(refreshRunnable);
        // Together with the destroyed flag, cancelling the image task and unregistering the
        // listener stop late work from touching this activity.
        cancelBackgroundImageTask();
        Globals.unregisterSalonStatusListener(salonStatusListener);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    private void configureImmersiveMode() {
        View decorView = getWindow().getDecorView();
        hideSystemBars();
        // Reapplies the hide flags each time the navigation bar becomes visible.
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                hideSystemBars();
            }
        });
    }

    private void hideSystemBars() {
        View decorView = getWindow().getDecorView();
        // Sticky immersive flags: the bars stay hidden and show only briefly after a swipe, and
        // the layout is laid out as if they were absent.
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(flags);
    }

    private void openTable(int mesaVisual) {
        AppLog.d(TAG,"Mesa pulsada visual=" + mesaVisual);
        // Enters the table and closes this screen only when Tpv.Puedo_Entrar_en_Mesa allows it;
        // otherwise the screen stays open.
        if (Tpv.Puedo_Entrar_en_Mesa(this, mesaVisual)) {
            Tpv.Pulsado_Mesa(mesaVisual);
            finish();
        }
    }

    private void openSalonSelector() {
        Intent intent = new Intent(this, ScreenSelectSalon.class);
        // pick_only asks the selector to return an id, which arrives in onActivityResult.
        intent.putExtra("pick_only", true);
        startActivityForResult(intent, REQUEST_SELECT_SALON);
    }

    /**
     * Order matters here. State is saved and the listener removed while salonId still holds the
     * old id, because both are keyed by it. The new salon's spacing is then loaded before the
     * label and the layout use it.
     */
    private void switchToSalon(int newSalonId) {
        if (newSalonId <= 0 || newSalonId == salonId) return;

        saveCurrentSalonVisualState();
        Globals.unregisterSalonStatusListener(salonStatusListener);
        salonId = newSalonId;
        cloudLayout = isCloudLayoutSalon(salonId);
        loadVisualStateForCurrentSalon();
        Globals.registerSalonStatusListener(String.valueOf(salonId), salonStatusListener);
        updateSpacingLabel();

        loadSalonDefinition(getSavedViewportStateForCurrentSalon());
        applyCurrentStatusArray();
        // Restarts the refresh loop so the next request names the new salon at once, but only
        // while the screen is resumed.
        refreshHandler.removeCallbacks(refreshRunnable);
        if (refreshActive) {
            refreshHandler.post(refreshRunnable);
        }
    }

    /**
     * Both values are snapped to the 0.1 grid and clamped. At a bound a step changes nothing: 2.5
     * + 0.1 clamps back to 2.5, and the method returns without reloading.
     */
    private void adjustSpacingMultiplier(float delta) {
        float current = sanitizeSpacingMultiplier(currentSpacingMultiplier);
        float next = sanitizeSpacingMultiplier(current + delta);
        if (Math.abs(next - current) < 0.001f) return;

        // The viewport is captured before the reload, so the rebuilt scene keeps the user's pan,
        // zoom and rotation; it is saved together with the new spacing.
        SalonSceneView.ViewportState viewportState =
                salonSceneView == null ? null : salonSceneView.captureViewportState();
        currentSpacingMultiplier = next;
        saveCurrentSalonVisualState(viewportState);
        updateSpacingLabel();
        // Positions depend on the multiplier, so the layout is rebuilt and the status repainted
        // onto the new nodes.
        loadSalonDefinition(viewportState);
        applyCurrentStatusArray();
    }

    /**
     * Shows the sanitized multiplier through a format string resource; does nothing before the
     * view is bound.
     */
    private void updateSpacingLabel() {
        if (txtSpacingValue == null) return;
        txtSpacingValue.setText(getString(
                R.string.salon_visual_spacing_value,
                sanitizeSpacingMultiplier(currentSpacingMultiplier)));
    }

    private void showSalonInfoDialog() {
        View content = LayoutInflater.from(this)
                .inflate(R.layout.dialog_salon_visual_info, null, false);
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomDialogStyle)
                .setView(content)
                .create();

        Button btnOk = content.findViewById(R.id.dialogSalonVisualInfoOk);
        DialogFunctions.applySalonVisualInfoStyle(this, content);
        btnOk.setOnClickListener(v -> dialog.dismiss());
        DialogFunctions.showStyledDialog(dialog);
    }

    /**
     * With the same source there is no reload, only a reapply, because the placement may have
     * changed. With a new source it cancels any running load, clears the bitmap so the old image
     * goes, resets the log key, applies, and then starts a load unless the source is empty.
     */
    private void setSalonBackgroundImageSource(String source) {
        String normalizedSource = normalizeImageSource(source);
        if (TextUtils.equals(currentBackgroundImageSource, normalizedSource)) {
            AppLog.d(TAG, "CLOUD_LAYOUT_IMAGE show salon_id=" + salonId
                    + " action=source_unchanged"
                    + " has_image=" + (!TextUtils.isEmpty(normalizedSource))
                    + " bitmap_loaded=" + (currentBackgroundImageBitmap != null)
                    + " bitmap=" + bitmapSummary(currentBackgroundImageBitmap)
                    + " source=" + sourceSummary(normalizedSource));
            applySceneBackgroundImage();
            return;
        }
        cancelBackgroundImageTask();
        currentBackgroundImageSource = normalizedSource;
        currentBackgroundImageBitmap = null;
        // Clearing the key makes the next apply log again even if it matches an earlier state.
        lastBackgroundApplyLogKey = "";
        applySceneBackgroundImage();

        if (TextUtils.isEmpty(normalizedSource)) {
            AppLog.d(TAG, "CLOUD_LAYOUT_IMAGE show salon_id=" + salonId
                    + " action=clear has_image=false source=none");
            return;
        }

        AppLog.d(TAG, "CLOUD_LAYOUT_IMAGE show salon_id=" + salonId
                + " action=load_start has_image=true source=" + sourceSummary(normalizedSource));
        backgroundImageTask = new BackgroundImageTask(salonId, normalizedSource);
        backgroundImageTask.execute();
    }

    /**
     * Clears the field right after cancelling, so a new task can take its place.
     */
    private void cancelBackgroundImageTask() {
        if (backgroundImageTask != null) {
            backgroundImageTask.cancel(true);
            backgroundImageTask = null;
        }
    }

    /**
     * Stores the rectangle and pushes it, together with the current bitmap, to the view.
     */
    private void updateSceneBackgroundPlacement(
            float backgroundImageLeft,
            float backgroundImageTop,
            float backgroundImageWidth,
            float backgroundImageHeight) {
        this.backgroundImageLeft = backgroundImageLeft;
        this.backgroundImageTop = backgroundImageTop;
        this.backgroundImageWidth = backgroundImageWidth;
        this.backgroundImageHeight = backgroundImageHeight;
        applySceneBackgroundImage();
    }

    /**
     * Updates the view on every call; only the log line is deduplicated through
     * lastBackgroundApplyLogKey.
     */
    private void applySceneBackgroundImage() {
        if (salonSceneView == null) return;
        salonSceneView.setSceneBackgroundBitmap(
                currentBackgroundImageBitmap,
                backgroundImageLeft,
                backgroundImageTop,
                backgroundImageWidth,
                backgroundImageHeight);
        String applyKey = sourceSummary(currentBackgroundImageSource)
                + "|" + bitmapSummary(currentBackgroundImageBitmap)
                + "|" + backgroundImageLeft
                + "|" + backgroundImageTop
                + "|" + backgroundImageWidth
                + "|" + backgroundImageHeight;
        if (!TextUtils.equals(lastBackgroundApplyLogKey, applyKey)) {
            lastBackgroundApplyLogKey = applyKey;
            AppLog.d(TAG, "CLOUD_LAYOUT_IMAGE show salon_id=" + salonId
                    + " action=apply_to_view has_image=" + (!TextUtils.isEmpty(currentBackgroundImageSource))
                    + " bitmap_loaded=" + (currentBackgroundImageBitmap != null)
                    + " bitmap=" + bitmapSummary(currentBackgroundImageBitmap)
                    + " rect=" + backgroundImageLeft + "," + backgroundImageTop
                    + "," + backgroundImageWidth + "x" + backgroundImageHeight
                    + " source=" + sourceSummary(currentBackgroundImageSource));
        }
    }

    /**
     * Snaps to the nearest multiple of 0.1, then clamps. 1.23 / 0.1 = 12.3 rounds to 12, which
     * gives about 1.2; 0.3 clamps up to 0.5 and 3.0 clamps down to 2.5. The results are float
     * products, so a small rounding error remains.
     */
    private float sanitizeSpacingMultiplier(float value) {
        float sanitized = Math.round(value / SPACING_MULTIPLIER_STEP) * SPACING_MULTIPLIER_STEP;
        if (sanitized < SPACING_MULTIPLIER_MIN) return SPACING_MULTIPLIER_MIN;
        if (sanitized > SPACING_MULTIPLIER_MAX) return SPACING_MULTIPLIER_MAX;
        return sanitized;
    }

    private void loadVisualStateForCurrentSalon() {
        SalonVisualState state = getSalonVisualState(salonId);
        currentSpacingMultiplier = sanitizeSpacingMultiplier(state.spacingMultiplier);
    }

    /**
     * Returns null when no viewport has been saved, which makes renderRawTables call setSceneData
     * instead of the variant that keeps the viewport.
     */
    private SalonSceneView.ViewportState getSavedViewportStateForCurrentSalon() {
        SalonVisualState state = getSalonVisualState(salonId);
        if (!state.hasViewport) return null;
        return new SalonSceneView.ViewportState(
                state.normalizedCenterX,
                state.normalizedCenterY,
                state.userScale,
                state.userRotationDegrees);
    }

    private void saveCurrentSalonVisualState() {
        saveCurrentSalonVisualState(salonSceneView == null ? null : salonSceneView.captureViewportState());
    }

    /**
     * Updates the cached state in place and writes it through to preferences. Without a viewport,
     * the earlier viewport fields are kept. Values are sanitized before storage: centers clamp to
     * 0..1, a bad scale becomes 1 and a non-finite rotation becomes 0. Does nothing before
     * preferences are set or for ids of 0 or below.
     */
    private void saveCurrentSalonVisualState(SalonSceneView.ViewportState viewportState) {
        if (sharedPreferences == null || salonId <= 0) return;

        SalonVisualState state = getSalonVisualState(salonId);
        state.spacingMultiplier = sanitizeSpacingMultiplier(currentSpacingMultiplier);
        if (viewportState != null) {
            state.hasViewport = true;
            state.normalizedCenterX = sanitizeNormalizedValue(viewportState.normalizedCenterX, 0.5f);
            state.normalizedCenterY = sanitizeNormalizedValue(viewportState.normalizedCenterY, 0.5f);
            state.userScale = sanitizePositiveValue(viewportState.userScale, 1f);
            state.userRotationDegrees = Float.isFinite(viewportState.userRotationDegrees)
                    ? viewportState.userRotationDegrees
                    : 0f;
        }

        salonVisualStateCache.put(salonId, state);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String prefix = salonPreferencePrefix(salonId);
        editor.putFloat(prefix + "spacing", state.spacingMultiplier);
        editor.putBoolean(prefix + "has_viewport", state.hasViewport);
        // Viewport keys are written only once a viewport exists; until then getSalonVisualState
        // reads their defaults.
        if (state.hasViewport) {
            editor.putFloat(prefix + "center_x", state.normalizedCenterX);
            editor.putFloat(prefix + "center_y", state.normalizedCenterY);
            editor.putFloat(prefix + "scale", state.userScale);
            editor.putFloat(prefix + "rotation", state.userRotationDegrees);
        }
        // apply writes to disk asynchronously, and the cache holds the latest values meanwhile.
        editor.apply();
        AppLog.d(TAG, "SALON_VISUAL_STATE:saved salon=" + salonId
                + " spacing=" + state.spacingMultiplier
                + " hasViewport=" + state.hasViewport
                + " center=" + state.normalizedCenterX + "," + state.normalizedCenterY
                + " scale=" + state.userScale
                + " rotation=" + state.userRotationDegrees);
    }

    /**
     * Checks the cache first. On a miss it builds the state from preferences, using sanitized
     * defaults: spacing from Globals.optSalonVisualSpacingMultiplier, center 0.5, scale 1 and
     * rotation 0. A miss reads sharedPreferences directly, so it has to be set.
     */
    private SalonVisualState getSalonVisualState(int salonIdToLoad) {
        SalonVisualState cached = salonVisualStateCache.get(salonIdToLoad);
        if (cached != null) return cached;

        SalonVisualState state = new SalonVisualState();
        String prefix = salonPreferencePrefix(salonIdToLoad);
        float defaultSpacing = sanitizeSpacingMultiplier(Globals.optSalonVisualSpacingMultiplier);
        state.spacingMultiplier = sanitizeSpacingMultiplier(
                sharedPreferences.getFloat(prefix + "spacing", defaultSpacing));
        state.hasViewport = sharedPreferences.getBoolean(prefix + "has_viewport", false);
        state.normalizedCenterX = sanitizeNormalizedValue(
                sharedPreferences.getFloat(prefix + "center_x", 0.5f), 0.5f);
        state.normalizedCenterY = sanitizeNormalizedValue(
                sharedPreferences.getFloat(prefix + "center_y", 0.5f), 0.5f);
        state.userScale = sanitizePositiveValue(
                sharedPreferences.getFloat(prefix + "scale", 1f), 1f);
        state.userRotationDegrees = sharedPreferences.getFloat(prefix + "rotation", 0f);
        if (!Float.isFinite(state.userRotationDegrees)) state.userRotationDegrees = 0f;
        salonVisualStateCache.put(salonIdToLoad, state);
        AppLog.d(TAG, "SALON_VISUAL_STATE:loaded salon=" + salonIdToLoad
                + " spacing=" + state.spacingMultiplier
                + " hasViewport=" + state.hasViewport
                + " center=" + state.normalizedCenterX + "," + state.normalizedCenterY
                + " scale=" + state.userScale
                + " rotation=" + state.userRotationDegrees);
        return state;
    }

    private String salonPreferencePrefix(int salonIdToLoad) {
        return PREF_STATE_PREFIX + salonIdToLoad + "_";
    }

    /**
     * Non-finite values give the fallback, and finite ones clamp to 0..1: -0.2 becomes 0 and 1.7
     * becomes 1.
     */
    private float sanitizeNormalizedValue(float value, float fallback) {
        if (!Float.isFinite(value)) return fallback;
        if (value < 0f) return 0f;
        if (value > 1f) return 1f;
        return value;
    }

    /**
     * Zero, negative and non-finite values give the fallback; this is used for zoom and for the
     * cloud scale factors.
     */
    private float sanitizePositiveValue(float value, float fallback) {
        if (!Float.isFinite(value) || value <= 0f) return fallback;
        return value;
    }
    private void loadSalonDefinition() {
        loadSalonDefinition(getSavedViewportStateForCurrentSalon());
    }

    /**
     * Cloud lounges go to loadCloudSalonDefinition. Other salons clear any background image and
     * read their name, canvas size and tables from the local salones tables. Both paths finish in
     * renderRawTables.
     */
    private void loadSalonDefinition(SalonSceneView.ViewportState preservedViewport) {
        if (isCloudLayoutSalon(salonId)) {
            loadCloudSalonDefinition(preservedViewport);
            return;
        } else {
            setSalonBackgroundImageSource("");
        }

        String nombreSalon = "Salón";
        float sceneWidth = 0f;
        float sceneHeight = 0f;

        String queryInfoSalon = "SELECT nombre, poswidth, posheight FROM salones WHERE id_salon=" + salonId;
        Cursor cursorInfoSalon = DatabaseProvider.get().rawQuery(queryInfoSalon, null);

        // If the salon row is missing, the name stays Salón and the canvas size stays 0.
        if (cursorInfoSalon != null) {
            if (cursorInfoSalon.moveToFirst()) {
                nombreSalon = safeCursorString(cursorInfoSalon, "nombre", "Salón");
                sceneWidth = safeCursorFloat(cursorInfoSalon, "poswidth", 0f);
                sceneHeight = safeCursorFloat(cursorInfoSalon, "posheight", 0f);
            }
            cursorInfoSalon.close();
        }

        txtSalonNombre.setText(nombreSalon);

        float minLeft = Float.MAX_VALUE;
        float minTop  = Float.MAX_VALUE;
        float maxRight = 0f;
        float maxBottom = 0f;

        // The LEFT JOIN keeps tables that have no name row; their name is NULL, and the label
        // falls back to the table number.
        String query =
                "SELECT " +
                "salonesdatos.mesa as mesa, " +
                "salonesdatos.postop, " +
                "salonesdatos.posleft, " +
                "salonesdatos.posheight, " +
                "salonesdatos.poswidth, " +
                "mesas_nombre.nombre " +
                "FROM salonesdatos " +
                "LEFT JOIN mesas_nombre ON salonesdatos.mesa = mesas_nombre.numero " +
                "WHERE salonesdatos.id_salon = " + salonId;

        Cursor cursorMesas = DatabaseProvider.get().rawQuery(query, null);
        ArrayList<RawTableData> rawTables = new ArrayList<>();

        if (cursorMesas != null) {
            while (cursorMesas.moveToNext()) {
                RawTableData table = new RawTableData();
                table.tableNumber = safeCursorInt(cursorMesas, "mesa", 0);
                table.name = sanitizeTableName(safeCursorString(cursorMesas, "nombre", ""));
                table.left = safeCursorFloat(cursorMesas, "posleft", 0f);
                table.top = safeCursorFloat(cursorMesas, "postop", 0f);
                table.width = safeCursorFloat(cursorMesas, "poswidth", DEFAULT_TABLE_WIDTH);
                table.height = safeCursorFloat(cursorMesas, "posheight", DEFAULT_TABLE_HEIGHT);

                // Covers a stored zero or negative size as well as NULL: a 0 x 0 row becomes 150 x
                // 110.
                if (table.width <= 0f) table.width = DEFAULT_TABLE_WIDTH;
                if (table.height <= 0f) table.height = DEFAULT_TABLE_HEIGHT;

                rawTables.add(table);

                minLeft   = Math.min(minLeft, table.left);
                minTop    = Math.min(minTop, table.top);
                maxRight  = Math.max(maxRight, table.left + table.width);
                maxBottom = Math.max(maxBottom, table.top + table.height);
            }
            cursorMesas.close();
        }

        renderRawTables(nombreSalon, sceneWidth, sceneHeight, rawTables, preservedViewport);
    }

    /**
     * Reads one cloud lounge row and its table rows. An exception in either query is logged and
     * leaves the defaults or an empty list, so the screen still renders whatever was read.
     */
    private void loadCloudSalonDefinition(SalonSceneView.ViewportState preservedViewport) {
        // Makes sure the cloud layout tables exist before they are queried.
        CloudTableLayoutManager.ensureTables(DatabaseProvider.get());

        float sceneWidth = 0f;
        float sceneHeight = 0f;
        String nombreSalon = "Salón";

        String imageSource = "";
        String imagePngDominios = "";
        String imageUrl = "";
        String backgroundImage = "";
        String image = "";
        boolean hasBackgroundImage = false;
        boolean loungeFound = false;

        Cursor lounge = null;
        try {
            lounge = DatabaseProvider.get().rawQuery(
                    "SELECT name, image_width, image_height, image, image_url, background_image, background_image_url, has_background_image FROM cloud_table_layout_lounges WHERE id = ? LIMIT 1",
                    new String[]{String.valueOf(salonId)});
            if (lounge != null && lounge.moveToFirst()) {
                loungeFound = true;
                nombreSalon = safeCursorString(lounge, "name", "Salón");
                sceneWidth = safeCursorFloat(lounge, "image_width", 0f);
                sceneHeight = safeCursorFloat(lounge, "image_height", 0f);
                imagePngDominios = safeCursorString(lounge, "background_image_url", "");
                imageUrl = safeCursorString(lounge, "image_url", "");
                backgroundImage = safeCursorString(lounge, "background_image", "");
                image = safeCursorString(lounge, "image", "");
                hasBackgroundImage = safeCursorInt(lounge, "has_background_image", 0) != 0;
                // Picks the image source in this order: background_image_url, image_url,
                // background_image, image. The first value that is non-empty after trimming, and
                // not the text null, wins.
                imageSource = firstNotEmpty(imagePngDominios, imageUrl, backgroundImage, image);
            }
        } catch (Exception e) {
            AppLog.e(TAG, "No se pudo cargar lounge cloud", e);
        } finally {
            if (lounge != null) lounge.close();
        }

        // hasImage only feeds the log line; the loader uses imageSource.
        boolean hasImage = hasBackgroundImage
                || !normalizeImageSource(imagePngDominios).equals("")
                || !normalizeImageSource(imageUrl).equals("")
                || !normalizeImageSource(backgroundImage).equals("")
                || !normalizeImageSource(image).equals("");
        AppLog.d(TAG, "CLOUD_LAYOUT_IMAGE screen_data salon_id=" + salonId
                + " found_lounge=" + loungeFound
                + " name=" + safeLogText(nombreSalon)
                + " has_image=" + hasImage
                + " has_background_image=" + hasBackgroundImage
                + " selected_source=" + sourceSummary(imageSource)
                + " background_image_url=" + safeLogText(imagePngDominios)
                + " image_url=" + safeLogText(imageUrl)
                + " background_image_len=" + normalizeImageSource(backgroundImage).length()
                + " image_len=" + normalizeImageSource(image).length()
                + " canvas=" + sceneWidth + "x" + sceneHeight);
        // Starts the image load before the tables render; renderRawTables supplies the placement
        // later and applies it to whatever bitmap is present by then.
        setSalonBackgroundImageSource(imageSource);

        ArrayList<RawTableData> rawTables = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Only rows that are active, flagged as tables and have a positive table_number are
            // shown.
            cursor = DatabaseProvider.get().rawQuery(
                    "SELECT table_number, number, name, x, y, scale_x, scale_y, min_pax, max_pax FROM cloud_table_layout_tables WHERE lounge_id = ? AND active <> 0 AND is_table <> 0 AND table_number > 0",
                    new String[]{String.valueOf(salonId)});
            while (cursor != null && cursor.moveToNext()) {
                RawTableData table = new RawTableData();
                table.tableNumber = safeCursorInt(cursor, "table_number", safeCursorInt(cursor, "number", 0));
                table.name = sanitizeTableName(safeCursorString(cursor, "name", ""));
                table.left = safeCursorFloat(cursor, "x", 0f);
                table.top = safeCursorFloat(cursor, "y", 0f);

                // Size is the base size times the scale, floored at the layout minimums: scale_x
                // 1.5 gives 225 wide, while 0.5 gives 75, which is raised to 150.
                float scaleX = sanitizePositiveValue(safeCursorFloat(cursor, "scale_x", 1f), 1f);
                float scaleY = sanitizePositiveValue(safeCursorFloat(cursor, "scale_y", 1f), 1f);
                table.width = Math.max(DEFAULT_TABLE_WIDTH * scaleX, MIN_LAYOUT_TABLE_WIDTH);
                table.height = Math.max(DEFAULT_TABLE_HEIGHT * scaleY, MIN_LAYOUT_TABLE_HEIGHT);

                int maxPax = safeCursorInt(cursor, "max_pax", 0);
                int minPax = safeCursorInt(cursor, "min_pax", 0);
                // max_pax wins when it is positive, otherwise min_pax is used; a result of 0
                // leaves prepareLayoutMetrics to estimate the count from area.
                table.forcedPax = maxPax > 0 ? maxPax : minPax;
                rawTables.add(table);
            }
        } catch (Exception e) {
            AppLog.e(TAG, "No se pudieron cargar mesas cloud", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        renderRawTables(nombreSalon, sceneWidth, sceneHeight, rawTables, preservedViewport);
    }

    /**
     * Turns raw tables into scene nodes. Positions are shifted so the smallest left and top land
     * at the padding, then spread by the overlap expansion and the user multiplier, while table
     * sizes stay unscaled. The scene and the background rectangle are sized to fit, then sent to
     * the view, keeping the given viewport when there is one.
     */
    private void renderRawTables(String salonName,
                                 float sceneWidth,
                                 float sceneHeight,
                                 ArrayList<RawTableData> rawTables,
                                 SalonSceneView.ViewportState preservedViewport) {
        txtSalonNombre.setText(salonName);
        // Nodes are rebuilt from scratch, so status is 0 until applyStatusArray runs again.
        tableNodes.clear();

        // With no tables the scene is at least 700 x 520, and any background covers the whole
        // scene.
        if (rawTables.isEmpty()) {
            this.sceneWidth = Math.max(700f, sceneWidth);
            this.sceneHeight = Math.max(520f, sceneHeight);
            updateSceneBackgroundPlacement(
                    0f,
                    0f,
                    this.sceneWidth,
                    this.sceneHeight);
            salonSceneView.setDefaultRotationDegrees(resolveSalonDefaultRotationDegrees());
            if (preservedViewport != null) {
                salonSceneView.setSceneDataPreservingViewport(
                        tableNodes,
                        this.sceneWidth,
                        this.sceneHeight,
                        preservedViewport);
            } else {
                salonSceneView.setSceneData(tableNodes, this.sceneWidth, this.sceneHeight);
            }
            return;
        }

        // Origin of the source layout; subtracting it places the first tables at the padding
        // instead of at their raw coordinates.
        float minLeft = Float.MAX_VALUE;
        float minTop = Float.MAX_VALUE;
        for (int i = 0; i < rawTables.size(); i++) {
            minLeft = Math.min(minLeft, rawTables.get(i).left);
            minTop = Math.min(minTop, rawTables.get(i).top);
        }

        // These steps depend on each other in order: the pax estimate needs the median area, label
        // space needs the pax, and the expansion needs the footprints built from label space.
        float medianArea = calculateMedianArea(rawTables);
        prepareLayoutMetrics(rawTables, medianArea);
        LayoutExpansion expansion = calculateLayoutExpansion(rawTables);
        float visualSpacingMultiplier = sanitizeSpacingMultiplier(currentSpacingMultiplier);
        // Sorting after the expansion only fixes the node order, by table number.
        Collections.sort(rawTables, new Comparator<RawTableData>() {
            @Override
            public int compare(RawTableData a, RawTableData b) {
                return Integer.compare(a.tableNumber, b.tableNumber);
            }
        });

        // Margen izquierdo y superior suficiente para que las etiquetas no queden fuera de la escena
        float labelSceneMargin = LABEL_SCENE_MARGIN * layoutDensity;
        // A table with labelSideSpace 120 at density 2 needs 120 + 14 × 2 = 148, which replaces
        // the base of 90.
        float scenePaddingLeft = SCENE_PADDING;
        float scenePaddingTop = SCENE_PADDING;
        for (int i = 0; i < rawTables.size(); i++) {
            RawTableData table = rawTables.get(i);
            scenePaddingLeft = Math.max(scenePaddingLeft, table.labelSideSpace + labelSceneMargin);
            scenePaddingTop = Math.max(scenePaddingTop, table.labelTopSpace + labelSceneMargin);
        }

        float maxNodeRight = 0f;
        float maxNodeBottom = 0f;

        for (int i = 0; i < rawTables.size(); i++) {
            RawTableData table = rawTables.get(i);
            // Only offsets from the origin are scaled. Left 400 with origin 100, scaleX 1.2 and
            // spacing 1.1 gives 300 × 1.32 = 396, plus a padding of 90 gives 486.
            float normalizedLeft = ((table.left - minLeft) * expansion.scaleX * visualSpacingMultiplier) + scenePaddingLeft;
            float normalizedTop = ((table.top - minTop) * expansion.scaleY * visualSpacingMultiplier) + scenePaddingTop;
            // The extents include label space to the right and below, so the scene is sized to
            // contain those labels.
            maxNodeRight = Math.max(maxNodeRight, normalizedLeft + table.width + table.labelSideSpace);
            maxNodeBottom = Math.max(maxNodeBottom, normalizedTop + table.height + table.labelBottomSpace);

            String label = rawTableLabel(table);
            // A node starts with status 0 and the estimated pax; applyStatusArray fills in the
            // live values.
            tableNodes.add(new SalonSceneView.TableNode(
                    table.tableNumber,
                    label,
                    normalizedLeft,
                    normalizedTop,
                    table.width,
                    table.height,
                    0,
                    table.estimatedPax
            ));
        }

        // Scene size is the larger of two values: the node extents plus padding, and the source
        // canvas scaled like the positions plus both paddings. A canvas larger than its tables
        // therefore still fits.
        this.sceneWidth = Math.max(maxNodeRight + SCENE_PADDING, expansion.scaleX * sceneWidth * visualSpacingMultiplier + scenePaddingLeft + SCENE_PADDING);
        this.sceneHeight = Math.max(maxNodeBottom + SCENE_PADDING, expansion.scaleY * sceneHeight * visualSpacingMultiplier + scenePaddingTop + SCENE_PADDING);
        // The background starts at the padding and uses the scaled canvas size when that size is
        // known. When the canvas size is 0, it spans the node extent instead, at least 1 unit.
        updateSceneBackgroundPlacement(
                scenePaddingLeft,
                scenePaddingTop,
                sceneWidth > 0f ? expansion.scaleX * sceneWidth * visualSpacingMultiplier : Math.max(1f, maxNodeRight - scenePaddingLeft),
                sceneHeight > 0f ? expansion.scaleY * sceneHeight * visualSpacingMultiplier : Math.max(1f, maxNodeBottom - scenePaddingTop));
        salonSceneView.setDefaultRotationDegrees(resolveSalonDefaultRotationDegrees());

        if (preservedViewport != null) {
            salonSceneView.setSceneDataPreservingViewport(
                    tableNodes,
                    this.sceneWidth,
                    this.sceneHeight,
                    preservedViewport);
        } else {
            salonSceneView.setSceneData(tableNodes, this.sceneWidth, this.sceneHeight);
        }
    }

    private float resolveSalonDefaultRotationDegrees() {
        if (Globals.opt_montar_pantalla_horizontal) {
            return 6f * 0f;
        }
        return 0f;
    }

    /**
     * Returns false for ids of 0 or below, when there is no database, or on any exception; in
     * those cases the salon is loaded as a local one.
     */
    private boolean isCloudLayoutSalon(int salonId) {
        try {
            return salonId > 0 && DatabaseProvider.get() != null
                    && CloudTableLayoutManager.hasCloudLounge(DatabaseProvider.get(), salonId);
        } catch (Exception ignored) {
            return false;
        }
    }

    private void applyCurrentStatusArray() {
        applyStatusArray(cloudLayout ? Globals.Json_mesas_salon : Globals.Json_mesas_salon);
    }

    private void applyLocalCloudStatus() {
        JSONArray array = TableLocalSyncManager.getLocalTableStatusArrayForVisual(false);
        applyStatusArray(array == null ? new JSONArray() : array);
    }

    /**
     * A null payload repaints from the global array. Otherwise the data array is used, and if the
     * data key is missing the null array resets every table to status 0.
     */
    private void applyStatusPayload(JSONObject payload) {
        if (payload == null) {
            applyStatusArray(Globals.Json_mesas_salon);
            return;
        }
        applyStatusArray(payload.optJSONArray("data"));
    }

    /**
     * Indexes rows by table number, skipping entries that are not objects and numbers of 0 or
     * below; with duplicate numbers the later row wins. Tables missing from the array get status
     * 0, and pax is replaced only by a positive value, so otherwise the estimate stays. The nodes
     * are then sent again with the scene size from the last render.
     */
    private void applyStatusArray(JSONArray array) {
        Map<Integer, TableStatusData> statusMap = new HashMap<>();

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) continue;

                int mesa  = safeJsonInt(obj, "mesa", 0);
                if (mesa <= 0) continue;

                int status  = safeJsonInt(obj, "status", 0);
                int pax= readPax(obj);
                TableStatusData statusData = new TableStatusData();
                statusData.status = status;
                statusData.pax= pax;
                statusMap.put(mesa, statusData);
            }
        }

        for (int i = 0; i < tableNodes.size(); i++) {
            SalonSceneView.TableNode node = tableNodes.get(i);
            TableStatusData statusData = statusMap.get(node.tableNumber);
            if (statusData == null) {
                node.status = 0;
            } else {
                node.status = statusData.status;
                if (statusData.pax > 0) {
                    node.pax = statusData.pax;
                }
            }
        }

        salonSceneView.setSceneData(tableNodes, sceneWidth, sceneHeight);
    }

    /**
     * Status and pax of one row while the lookup map is being built.
     */
    private static class TableStatusData {
        int status;
        int pax;
    }

    /**
     * Takes the first positive value among these keys, in this order: {pax: 0, comensales: 4}
     * gives 4. Returns 0 when none of them is positive.
     */
    private int readPax(JSONObject obj) {
        String[] keys = new String[]{"pax", "comensales", "capacidad", "diners", "ocupacion"};
        for (int i = 0; i < keys.length; i++) {
            int value = safeJsonInt(obj, keys[i], 0);
            if (value > 0) return value;
        }
        return 0;
    }

    /**
     * One table as read from storage, with left, top, width and height in source units;
     * prepareLayoutMetrics fills in the remaining fields.
     */
    private static class RawTableData {
        int tableNumber;
        String name;
        float left;
        float top;
        float width;
        float height;
        /**
         * Pax from the cloud row, or 0 when unknown; estimatedPax takes this value when it is
         * positive and an area estimate otherwise.
         */
        int forcedPax;
        int estimatedPax;
        /**
         * Room kept beyond each side of the table for labels and chairs, and the resulting
         * footprints, which set the smallest center distance between neighbours.
         */
        float labelSideSpace;
        float labelTopSpace;
        float labelBottomSpace;
        float layoutFootprintWidth;
        float layoutFootprintHeight;
    }

    /**
     * Factors applied to the source offsets on each axis; they start at 1 and only grow.
     */
    private static class LayoutExpansion {
        float scaleX = 1f;
        float scaleY = 1f;
    }

    /**
     * For each table it settles pax, derives the assumed drawn size, adds chair room around it and
     * measures both labels. For a 150 x 110 table at 4 pax: the drawn size is 150 x 108, seat
     * depth is max(10, 12.96) × 2 = 25.92, and the chair margin is 37.92 on both axes. That makes
     * the occupied size 225.84 x 183.84.
     */
    private void prepareLayoutMetrics(List<RawTableData> tables, float medianArea) {
        for (int i = 0; i < tables.size(); i++) {
            RawTableData table = tables.get(i);
            table.estimatedPax = table.forcedPax > 0
                    ? table.forcedPax
                    : estimatePax(table, medianArea);

            float[] visualSize = calculateVisualTableSize(table.width, table.height, table.estimatedPax);
            float visualW = visualSize[0];
            float visualH = visualSize[1];
            float minVisualSide = Math.min(visualW, visualH);

            // Espacio ocupado alrededor de la mesa por las sillas
            float minVisualMargin = Math.max(8f, minVisualSide * 0.06f);
            float seatDepth = Math.max(10f, minVisualSide * 0.12f) * 2f;
            float seatMarginX = Math.max(12f, visualW * 0.07f) + seatDepth;
            float seatMarginY = seatDepth + Math.max(12f, 0.07f * visualH);
            float occupiedWidth = visualW + Math.max(minVisualMargin, seatMarginX) * 2f;
            float occupiedHeight = visualH + Math.max(minVisualMargin, seatMarginY) * 2f;

            float nameTextSize = Math.max(LABEL_NAME_SIZE_MIN, LABEL_NAME_SIZE_RATIO * minVisualSide);
            float paxTextSize = Math.max(LABEL_PAX_SIZE_MIN, minVisualSide * LABEL_PAX_SIZE_RATIO);
            float expectedLabelWidth = Math.max(
                    measureLayoutTextWidth(rawTableLabel(table), nameTextSize, true)
                            + (LABEL_NAME_PADDING_X * layoutDensity * 2f),
                    measureLayoutTextWidth(formatPaxLabel(table.estimatedPax), paxTextSize, false)
                            + (LABEL_PAX_PADDING_X * layoutDensity * 2f));
            float expectedLabelHeight = measureLayoutTextHeight(nameTextSize, true)
                    + (LABEL_NAME_PADDING_Y * layoutDensity * 2f);
            float paxLabelHeight = measureLayoutTextHeight(paxTextSize, false)
                    + (LABEL_PAX_PADDING_Y * layoutDensity * 2f);

            // The wider of the label width and the occupied width sets the side space, and a
            // negative half clamps to 0; for the worked case above, the side space is at least
            // (225.84 − 150) / 2 = 37.92.
            table.labelSideSpace = Math.max(0f, (Math.max(expectedLabelWidth, occupiedWidth) - table.width) * 0.5f);
            float verticalOverflow = Math.max(0f, (occupiedHeight - table.height) * 0.5f);
            // The name label sits above and the pax label below, each beyond the vertical chair
            // overflow plus a gap; in the worked case the overflow is (183.84 − 110) / 2 = 36.92.
            table.labelTopSpace = expectedLabelHeight + verticalOverflow + (LABEL_VERTICAL_GAP * layoutDensity);
            table.labelBottomSpace = verticalOverflow + paxLabelHeight + (LABEL_VERTICAL_GAP * layoutDensity);
            // Footprints are full sizes that include both sides and the safe gap;
            // calculateLayoutExpansion requires half the sum of two footprints between their
            // centers.
            table.layoutFootprintWidth = table.width + (table.labelSideSpace * 2f) + LAYOUT_SAFE_GAP;
            table.layoutFootprintHeight = table.height
                    + table.labelTopSpace
                    + table.labelBottomSpace
                    + LAYOUT_SAFE_GAP;
        }
    }

    /**
     * Upper median of the areas. For an even count the higher middle element is taken, so [100,
     * 200, 300, 400] gives 300; sides below 1 count as 1.
     */
    private float calculateMedianArea(List<RawTableData> tables) {
        ArrayList<Float> areas = new ArrayList<>();
        for (int i = 0; i < tables.size(); i++) {
            RawTableData table = tables.get(i);
            float area = Math.max(table.width, 1f) * Math.max(table.height, 1f);
            if (area > 0f) areas.add(area);
        }

        if (areas.isEmpty()) return DEFAULT_TABLE_WIDTH * DEFAULT_TABLE_HEIGHT;

        Collections.sort(areas);
        return areas.get(areas.size() / 2);
    }

    /**
     * Buckets the table's area relative to the median, with the aspect ratio splitting some
     * buckets between long and squarer tables. With a median of 150 x 110 = 16500, a 150 x 110
     * table has ratio 1 and gets 4. A 300 x 110 table has ratio 2 and aspect 2.73, so it gets 8.
     */
    private int estimatePax(RawTableData table, float medianArea) {
        float area = table.width * table.height;
        float areaRatio = area / Math.max(medianArea, 1f);
        float maxDimension = Math.max(table.width, table.height);
        float minDimension = Math.max(Math.min(table.width, table.height), 1f);
        float aspectRatio = maxDimension / minDimension;

        // Mesas muy pequeñas -> 1 pax.
        if (areaRatio < 0.55f) return 1;

        // Umbrales por área relativa a la mediana y por proporción de la mesa.
        if (areaRatio < 0.85f) return aspectRatio > 1.45f ? 2 : 3;
        if (areaRatio < 1.15f) return 4;
        if (areaRatio < 1.60f) return aspectRatio > 1.55f ? 6 : 5;
        if (areaRatio < 2.10f) return aspectRatio > 1.60f ? 8 : 6;
        if (areaRatio < 2.80f) return 10;
        return 12;
    }

    /**
     * Uses the name when present, otherwise the table number as text; a null table gives 0.
     */
    private String rawTableLabel(RawTableData table) {
        if (table == null || TextUtils.isEmpty(table.name)) {
            return String.valueOf(table == null ? 0 : table.tableNumber);
        }
        return table.name;
    }

    /**
     * Never shows fewer than 1 pax, so 0 is shown as 1 pax; the digits follow the default locale.
     */
    private String formatPaxLabel(int estimatedPax) {
        int safePax = Math.max(1, estimatedPax);
        return String.format(Locale.getDefault(), "%d pax", safePax);
    }

    /**
     * Sets the bold flag and the size on every call, because both measure methods share the same
     * Paint.
     */
    private float measureLayoutTextWidth(String text, float textSize, boolean bold) {
        layoutMeasurePaint.setFakeBoldText(bold);
        layoutMeasurePaint.setTextSize(textSize);
        return layoutMeasurePaint.measureText(text == null ? "" : text);
    }

    /**
     * Line height is descent minus ascent; ascent is negative, so the result is the full height.
     */
    private float measureLayoutTextHeight(float textSize, boolean bold) {
        layoutMeasurePaint.setFakeBoldText(bold);
        layoutMeasurePaint.setTextSize(textSize);
        return layoutMeasurePaint.descent() - layoutMeasurePaint.ascent();
    }

    /**
     * Table size assumed for layout. Up to 2 pax it is a square of the smaller side, at least 128.
     * Up to 4 pax each edge shrinks by 8% of the smaller side; up to 6 pax, width shrinks by 8%
     * and height by 4%; beyond that, by 4% and 10%. The result is floored at 150 x 108: a 150 x
     * 110 four-seater gives 132.4 x 92.4, which becomes 150 x 108.
     */
    private float[] calculateVisualTableSize(float width, float height, int estimatedPax) {
        float safeWidth = Math.max(width, 1f);
        float safeHeight = Math.max(height, 1f);

        if (estimatedPax <= 2) {
            float side = Math.max(
                    MIN_LAYOUT_ROUND_TABLE_SIZE,
                    Math.min(safeWidth, safeHeight));
            return new float[]{side, side};
        }

        float visualWidth = safeWidth;
        float visualHeight = safeHeight;

        if (estimatedPax <= 4) {
            float margin = Math.min(safeWidth, safeHeight) * 0.08f;
            visualWidth = safeWidth - (margin * 2f);
            visualHeight = safeHeight - (margin * 2f);
        } else if (estimatedPax <= 6) {
            visualWidth = safeWidth - (safeWidth * 0.08f);
            visualHeight = safeHeight - (safeHeight * 0.04f);
        } else {
            visualWidth = safeWidth - (safeWidth * 0.04f);
            visualHeight = safeHeight - (safeHeight * 0.10f);
        }

        return new float[]{
                Math.max(visualWidth, MIN_LAYOUT_TABLE_WIDTH),
                Math.max(visualHeight, MIN_LAYOUT_TABLE_HEIGHT)
        };
    }

    /**
     * Grows the per-axis factors until no pair of tables is closer, after scaling, than its
     * required distance on both axes at once. For each overlapping pair only one axis grows, the
     * one that needs the smaller factor. Passes repeat while anything changed, up to the cap.
     */
    private LayoutExpansion calculateLayoutExpansion(List<RawTableData> tables) {
        LayoutExpansion expansion = new LayoutExpansion();

        for (int pass = 0; pass < MAX_LAYOUT_EXPANSION_PASSES; pass++) {
            boolean changed = false;
            for (int i = 0; i < tables.size(); i++) {
                RawTableData tableA = tables.get(i);
                for (int j = i + 1; j < tables.size(); j++) {
                    RawTableData tableB = tables.get(j);
                    // Pairs that start at the same spot are skipped; the center check below also
                    // skips pairs whose centers coincide even when their corners differ.
                    if (Math.abs(tableA.left - tableB.left) <= SAME_POSITION_EPSILON
                            && Math.abs(tableA.top - tableB.top) <= SAME_POSITION_EPSILON) {
                        continue;
                    }

                    float aCenterX = tableA.left + (tableA.width * 0.5f);
                    float aCenterY = tableA.top + (tableA.height * 0.5f);
                    float bCenterX = tableB.left + (tableB.width * 0.5f);
                    float bCenterY = tableB.top + (tableB.height * 0.5f);

                    float deltaX = Math.abs(aCenterX - bCenterX);
                    float deltaY = Math.abs(aCenterY - bCenterY);
                    if (deltaX <= SAME_POSITION_EPSILON && deltaY <= SAME_POSITION_EPSILON) {
                        continue;
                    }

                    float requiredDeltaX = (tableA.layoutFootprintWidth + tableB.layoutFootprintWidth) * 0.5f;
                    float requiredDeltaY = (tableA.layoutFootprintHeight + tableB.layoutFootprintHeight) * 0.5f;

                    float currentDeltaX = deltaX * expansion.scaleX;
                    float currentDeltaY = deltaY * expansion.scaleY;

                    boolean overlapWithSpacing = (currentDeltaX < requiredDeltaX)
                            && (currentDeltaY < requiredDeltaY);
                    if (!overlapWithSpacing) continue;

                    // An axis with no real separation cannot be fixed by scaling, so its need is
                    // MAX_VALUE and the other axis is chosen. With footprints 250 wide and centers
                    // 100 apart in x and 0 in y, x needs 2.5 and scaleX becomes 2.5. On the next
                    // pass 100 × 2.5 = 250 is no longer below 250, and the loop ends.
                    float neededScaleX = deltaX > SAME_POSITION_EPSILON
                            ? requiredDeltaX / deltaX
                            : Float.MAX_VALUE;
                    float neededScaleY = deltaY > SAME_POSITION_EPSILON
                            ? requiredDeltaY / deltaY
                            : Float.MAX_VALUE;
                    if (neededScaleX <= neededScaleY) {
                        // Math.max keeps the largest factor that any pair needed, so the factors
                        // never shrink.
                        expansion.scaleX = Math.max(expansion.scaleX, neededScaleX);
                    } else {
                        expansion.scaleY = Math.max(expansion.scaleY, neededScaleY);
                    }
                    changed = true;
                }
            }
            if (!changed) break;
        }

        return expansion;
    }

    /**
     * Trims the name and treats the text null, in any case, as no name.
     */
    private String sanitizeTableName(String rawName) {
        if (rawName == null) return "";
        String value = rawName.trim();
        if ("null".equalsIgnoreCase(value)) return "";
        return value;
    }

    /**
     * Called from the task's doInBackground. It tries these in order: a data URI, an absolute or
     * protocol-relative URL, raw base64, then a path resolved against the server. Base64 text can
     * contain a slash, so base64 decoding is tried before the path test.
     */
    private Bitmap loadBackgroundImageBitmap(String rawSource) {
        String source = normalizeImageSource(rawSource);
        if (TextUtils.isEmpty(source)) return null;

        if (source.startsWith("data:")) {
            Bitmap dataBitmap = decodeBase64Bitmap(source);
            if (dataBitmap != null) {
                AppLog.d(TAG, "CLOUD_LAYOUT_IMAGE load salon_id=" + salonId
                        + " result=ok mode=data_uri bitmap=" + bitmapSummary(dataBitmap)
                        + " source=" + sourceSummary(source));
                return dataBitmap;
            }
        }

        if (isRemoteImageSource(source)) {
            return fetchRemoteBitmap(source);
        }

        Bitmap decoded = decodeBase64Bitmap(source);
        if (decoded != null) {
            AppLog.d(TAG, "CLOUD_LAYOUT_IMAGE load salon_id=" + salonId
                    + " result=ok mode=base64_inline bitmap=" + bitmapSummary(decoded)
                    + " source=" + sourceSummary(source));
            return decoded;
        }

        if (looksLikeRelativeImagePath(source)) {
            return fetchRemoteBitmap(source);
        }

        AppLog.w(TAG, "CLOUD_LAYOUT_IMAGE load salon_id=" + salonId
                + " result=fail mode=unknown_source source=" + sourceSummary(source));
        return null;
    }

    /**
     * Resolves the URL, performs a blocking GET with the shared client and decodes the body. A
     * non-success code, a missing body, undecodable bytes or any exception gives null, and the
     * finally block closes the response.
     */
    private Bitmap fetchRemoteBitmap(String rawSource) {
        String resolvedUrl = resolveImageUrl(rawSource);
        if (TextUtils.isEmpty(resolvedUrl)) return null;

        Response response = null;
        try {
            Request.Builder builder = new Request.Builder()
                    .url(resolvedUrl)
                    .get();

            // The token header is sent only to the configured server's own host;
            // shouldSendImageAuthorization makes that decision.
            boolean authHeader = shouldSendImageAuthorization(resolvedUrl);
            if (authHeader) {
                builder.addHeader("Authorization", "Token token=\"" + Globals.android_virtuapos_string + "\"");
            }

            AppLog.d(TAG, "CLOUD_LAYOUT_IMAGE load salon_id=" + salonId
                    + " result=request mode=remote auth_header=" + authHeader
                    + " url=" + safeLogText(resolvedUrl));
            response = BACKGROUND_IMAGE_HTTP_CLIENT.newCall(builder.build()).execute();
            if (!response.isSuccessful() || response.body() == null) {
                AppLog.w(TAG, "CLOUD_LAYOUT_IMAGE load salon_id=" + salonId
                        + " result=fail mode=remote http=" + response.code()
                        + " url=" + safeLogText(resolvedUrl));
                return null;
            }

            byte[] bytes = response.body().bytes();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            AppLog.d(TAG, "CLOUD_LAYOUT_IMAGE load salon_id=" + salonId
                    + " result=" + (bitmap == null ? "decode_null" : "ok")
                    + " mode=remote bytes=" + bytes.length
                    + " bitmap=" + bitmapSummary(bitmap)
                    + " url=" + safeLogText(resolvedUrl));
            return bitmap;
        } catch (Exception e) {
            AppLog.w(TAG, "CLOUD_LAYOUT_IMAGE load salon_id=" + salonId
                    + " result=fail mode=remote url=" + safeLogText(resolvedUrl), e);
            return null;
        } finally {
            if (response != null) response.close();
        }
    }

    /**
     * Strips a data URI header up to the first comma when something follows it. It then tries
     * standard base64 and, if that throws, URL-safe base64 without wrapping. Valid base64 that is
     * not an image makes BitmapFactory return null without throwing, so the second alphabet is not
     * tried in that case.
     */
    private Bitmap decodeBase64Bitmap(String rawBase64) {
        String source = normalizeImageSource(rawBase64);
        if (TextUtils.isEmpty(source)) return null;

        int comma = source.indexOf(',');
        if (source.startsWith("data:") && comma >= 0 && comma < source.length() - 1) {
            source = source.substring(comma + 1);
        }

        try {
            byte[] bytes = Base64.decode(source, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception ignored) {
            try {
                byte[] bytes = Base64.decode(source, Base64.URL_SAFE | Base64.NO_WRAP);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception ignoredAgain) {
                return null;
            }
        }
    }

    /**
     * A protocol-relative //host/path also counts as remote; resolveImageUrl adds its scheme.
     */
    private boolean isRemoteImageSource(String source) {
        String value = normalizeImageSource(source).toLowerCase(Locale.US);
        return value.startsWith("http://") || value.startsWith("https://") || value.startsWith("//");
    }

    /**
     * Any slash, or a common image extension, marks a path: img/mesa.png and floor.webp both
     * match.
     */
    private boolean looksLikeRelativeImagePath(String source) {
        String value = normalizeImageSource(source).toLowerCase(Locale.US);
        return value.startsWith("/")
                || value.contains("/")
                || value.endsWith(".png")
                || value.endsWith(".jpg")
                || value.endsWith(".jpeg")
                || value.endsWith(".webp");
    }

    private String resolveImageUrl(String url) {
        String value = normalizeImageSource(url);
        if (TextUtils.isEmpty(value)) return "";

        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }
        if (value.startsWith("//")) {
            String scheme = normalizeImageSource(Globals.serverUrl).startsWith("http://") ? "http:" : "https:";
            return scheme + value;
        }

        String serverUrl = normalizeImageSource(Globals.serverUrl);
        if (TextUtils.isEmpty(serverUrl)) return value;
        if (value.startsWith("/")) {
            return trimTrailingSlash(serverUrl) + value;
        }
        return trimTrailingSlash(serverUrl) + "/" + value;
    }

    /**
     * Removes every trailing slash, not just one: a value ending in two slashes loses both.
     */
    private String trimTrailingSlash(String value) {
        String result = normalizeImageSource(value);
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Returns true only when a token is set, both hosts parse, the image host neither equals the
     * fixed CDN host nor starts with cdn., and the image host matches the server host ignoring
     * case.
     */
    private boolean shouldSendImageAuthorization(String imageUrl) {
        if (TextUtils.isEmpty(Globals.android_virtuapos_string)) return false;
        String host = hostFromUrl(imageUrl);
        String serverHost = hostFromUrl(Globals.serverUrl);
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(serverHost)) return false;
        String hostLower = host.toLowerCase(Locale.US);
        if (hostLower.equals("cdn.vendor.example") || hostLower.startsWith("cdn.")) return false;
        return hostLower.equals(serverHost.toLowerCase(Locale.US));
    }

    /**
     * Prefixes https: to protocol-relative values so that URI can parse a host; input that does
     * not parse, or has no host, gives empty text.
     */
    private String hostFromUrl(String url) {
        String value = normalizeImageSource(url);
        if (TextUtils.isEmpty(value)) return "";
        try {
            String uri = value.startsWith("//") ? ("https:" + value) : value;
            URI parsed = new URI(uri);
            if (parsed.getHost() == null) return "";
            return parsed.getHost();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Summarizes a source for the logs. Data URI and inline payloads are reduced to their length,
     * so image bytes stay out of the log; URLs and paths are logged, cut short by safeLogText.
     */
    private String sourceSummary(String source) {
        String value = normalizeImageSource(source);
        if (TextUtils.isEmpty(value)) return "none";
        if (value.startsWith("data:")) return "data_uri len=" + value.length();
        if (isRemoteImageSource(value) || looksLikeRelativeImagePath(value)) {
            return "url " + safeLogText(value);
        }
        return "inline len=" + value.length();
    }

    private String bitmapSummary(Bitmap bitmap) {
        if (bitmap == null) return "none";
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /**
     * Replaces line breaks with spaces and keeps at most 140 characters, followed by the full
     * length: a 200-character value logs as its first 140 characters, then ...(200).
     */
    private String safeLogText(String value) {
        if (value == null) return "";
        String clean = value.replace("\n", " ").replace("\r", " ").trim();
        if (clean.length() <= 140) return clean;
        return clean.substring(0, 140) + "...(" + clean.length() + ")";
    }

    /**
     * Trims the value and maps null, blank and the text null in any case to empty, which the
     * callers here treat as no source.
     */
    private String normalizeImageSource(String source) {
        if (source == null) return "";
        String value = source.trim();
        if (value.equals("") || "null".equalsIgnoreCase(value)) return "";
        return value;
    }

    /**
     * Returns the first value that is non-empty after normalizeImageSource, in argument order,
     * already normalized.
     */
    private String firstNotEmpty(String... values) {
        if (values == null) return "";
        for (int i = 0; i < values.length; i++) {
            String value = normalizeImageSource(values[i]);
            if (!TextUtils.isEmpty(value)) return value;
        }
        return "";
    }

    /**
     * Loads one source for one salon off the main thread, and applies the result only if it still
     * matches what the screen shows.
     */
    private class BackgroundImageTask extends PooledTask<Void, Void, Bitmap> {
        /**
         * Salon and source recorded when the task was created, compared in onPostExecute against
         * the screen's current ones.
         */
        private final int targetSalonId;
        private final String source;

        BackgroundImageTask(int targetSalonId, String source) {
            this.targetSalonId = targetSalonId;
            this.source = source;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if (isCancelled()) return null;
            AppLog.d(TAG, "CLOUD_LAYOUT_IMAGE load salon_id=" + targetSalonId
                    + " result=start source=" + sourceSummary(source));
            return loadBackgroundImageBitmap(source);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Drops the result when the task was cancelled, the activity destroyed, or the salon
            // or source changed in the meantime, so a slow load for an older salon never replaces
            // the current image.
            if (isCancelled()
                    || destroyed
                    || targetSalonId != salonId
                    || !TextUtils.equals(source, currentBackgroundImageSource)) {
                AppLog.d(TAG, "CLOUD_LAYOUT_IMAGE show salon_id=" + targetSalonId
                        + " action=discard_loaded_image"
                        + " current_salon_id=" + salonId
                        + " destroyed=" + destroyed
                        + " bitmap_loaded=" + (bitmap != null)
                        + " source=" + sourceSummary(source));
                return;
            }

            backgroundImageTask = null;
            // A null result is stored and applied as well. The source stays set, so that source is
            // not loaded again until it changes.
            currentBackgroundImageBitmap = bitmap;
            AppLog.d(TAG, "CLOUD_LAYOUT_IMAGE show salon_id=" + salonId
                    + " action=load_finished bitmap_loaded=" + (bitmap != null)
                    + " bitmap=" + bitmapSummary(bitmap)
                    + " source=" + sourceSummary(source));
            applySceneBackgroundImage();
        }

        @Override
        protected void onCancelled() {
            AppLog.d(TAG, "CLOUD_LAYOUT_IMAGE load salon_id=" + targetSalonId
                    + " result=cancelled source=" + sourceSummary(source));
            // Clears the field only while this task's source is still current; once a newer source
            // has been set, the field belongs to the newer task and is kept.
            if (TextUtils.equals(source, currentBackgroundImageSource)) {
                backgroundImageTask = null;
            }
        }
    }

    /**
     * These cursor helpers return the default for a missing column, where the index is below 0, or
     * for SQL NULL.
     */
    private String safeCursorString(Cursor cursor, String columnName, String defaultValue) {
        int index = cursor.getColumnIndex(columnName);
        if (index < 0 || cursor.isNull(index)) return defaultValue;
        return cursor.getString(index);
    }

    private int safeCursorInt(Cursor cursor, String columnName, int defaultValue) {
        int index = cursor.getColumnIndex(columnName);
        if (index < 0 || cursor.isNull(index)) return defaultValue;
        return cursor.getInt(index);
    }

    private float safeCursorFloat(Cursor cursor, String columnName, float defaultValue) {
        int index = cursor.getColumnIndex(columnName);
        if (index < 0 || cursor.isNull(index)) return defaultValue;
        return cursor.getFloat(index);
    }

    /**
     * Accepts numbers, truncated by intValue so 2.9 gives 2, and numeric strings such as "4". JSON
     * null turns into the text null, which fails to parse, so it gives the default like any other
     * non-numeric text.
     */
    private int safeJsonInt(JSONObject obj, String key, int defaultValue) {
        if (obj == null || !obj.has(key)) return defaultValue;
        Object value = obj.opt(key);
        if (value == null) return defaultValue;
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception ignored) {
            return defaultValue;
        }
    }
}
