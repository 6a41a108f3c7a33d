/*
 * Draws an interactive floor plan of restaurant tables in a custom Android view and reports taps
 * on tables to a listener. Callers hand a list of TableNode objects and a scene size to
 * setSceneData. The view then computes fit bounds that include styled labels and builds a base
 * matrix that fits those bounds into the view. It combines that matrix with a user matrix changed
 * by pan, pinch-zoom and rotate gestures. onDraw paints a screen-space background, then the scene,
 * tables and labels through the combined matrix, using either an exact-geometry path or a
 * normalized decorative path per table. A posted runnable toggles a blink phase while any table is
 * reserved, and viewport state can be captured and restored in normalized form so a data reload
 * keeps the user's framing.
 */
package controles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pos.bralato.tablelayout.TableBookingTables;
import pos.bralato.tablelayout.TableLabelStyle;
import pos.bralato.tablelayout.TableLayoutGeometry;

/**
 * Custom view que dibuja el plano del salón con estilo refinado.
 * Incluye gradiente premium, escena acolchada, sillas suaves y mesas visuales.
 */
public class SalonSceneView extends View {

    /**
     * Minimum size, in scene units, for rectangular tables on the normalized (non-exact) path;
     * ensureMinimumTableSize grows smaller tables about their center up to this.
     */
    private static final float MIN_TABLE_WIDTH = 150f;
    private static final float MIN_TABLE_HEIGHT = 108f;

    /**
     * Minimum diameter for tables drawn as circles on the normalized path, which getTableRect uses
     * for tables of two diners or fewer.
     */
    private static final float MIN_ROUND_TABLE_SIZE = 128f;

    /**
     * Allowed range for the scale of userMatrix alone. constrainScale and restoreViewport pull any
     * gesture or restored scale back into it, so the base fit is multiplied by 0.45 to 6.5.
     */
    private static final float MIN_USER_SCALE = 0.45f;
    private static final float MAX_USER_SCALE = 6.5f;
    /**
     * Total padding in dp removed from each view dimension before fitting; 64dp across leaves
     * about 32dp on each side once the fitted scene is centered.
     */
    private static final float BASE_SCENE_PADDING = 64f;

    /**
     * Half period of the reserved-table blink: the phase flips every 430 ms, so a full on/off
     * cycle lasts 860 ms.
     */
    private static final long BLINK_INTERVAL_MS = 430L;

    /**
     * Tables in draw order. Later entries are painted over earlier ones, and findTableAt scans
     * from the end so the topmost table wins a tap.
     */
    private final List<TableNode> tableNodes = new ArrayList<>();

    /**
     * baseMatrix maps scene units to view pixels so the fit bounds fill the view. userMatrix holds
     * gesture pan, zoom and rotation in view pixels and is applied after it. drawMatrix is their
     * product, and inverseMatrix maps touches back into scene units. updateMatrices must run after
     * either source matrix changes.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix userMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    /**
     * Scratch buffer for Matrix.getValues, shared by getMatrixScale and getMatrixRotationDegrees.
     */
    private final float[] matrixValues = new float[9];
    /**
     * Scene area from (0,0) to sceneWidth x sceneHeight. It is used for the floor surface and for
     * keeping label chips inside it.
     */
    private final RectF sceneRect = new RectF();
    /**
     * Area the base matrix fits to the view: the scene plus any styled tables and labels that
     * reach outside it. ViewportState centers are normalized against this rectangle.
     */
    private final RectF labelFitBounds = new RectF();
    /**
     * Reusable rectangles that avoid allocation while drawing. getTableRect returns tempRect
     * itself, and drawChair and drawTableBorder overwrite tempRect2 and tempRect3, so their
     * contents hold only until the next such call.
     */
    private final RectF tempRect = new RectF();
    private final RectF tempRect2 = new RectF();

    private final RectF tempRect3 = new RectF();
    /**
     * Where the background bitmap is drawn, in scene units; empty when no bitmap or a non-positive
     * size was given.
     */
    private final RectF sceneBackgroundRect = new RectF();

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint floorLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sceneBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sceneFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sceneBackgroundImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint sceneBackgroundImageOverlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tableShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tablePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tableGlossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chairShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chairPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chairStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tableBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tableBorderHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tableBorderGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelChipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Selects the plain, square-cornered scene surface in drawSceneBounds instead of the rounded
     * one. It only stores the flag and does not invalidate, so it takes effect on the next draw.
     */
    public void setExactLayout(boolean exact) {
        exactLayout = exact;
    }
    private final Paint labelChipStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelChipShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Text paint for exact-geometry labels and styled blocks. labelBlock and bookingBlock also set
     * its size to measure text, so every draw sets size, color and shadow before use.
     */
    private final TextPaint exactLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stroke paint shared by the inactive-table cross and the booking stripes, which set its color
     * and width for each line.
     */
    private final Paint bookingStripePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path glossyPath = new Path();

    private final Path sceneClipPath = new Path();

    /**
     * Flips blinkPhase and reposts itself while any table is reserved, and stops reposting once
     * none is. Removing pending callbacks before posting keeps a single chain running.
     */
    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (!hasBlinkingTables) return;
            blinkPhase = !blinkPhase;
            invalidate();
            removeCallbacks(this);
            postDelayed(this, BLINK_INTERVAL_MS);
        }
    };

    private float density = 1f;
    private float sceneWidth = 1f;
    private float sceneHeight = 1f;
    /**
     * Rotation applied inside the base matrix, before user gestures. Fit bounds and styled labels
     * are also measured at this angle.
     */
    private float defaultRotationDegrees = 0f;
    /**
     * False until a base matrix has been built for the current size and data; captureViewportState
     * returns null while it is false.
     */
    private boolean viewportInitialized = false;
    /**
     * True while at least one table's operational status is reserved; blinkPhase alternates only
     * then.
     */
    private boolean hasBlinkingTables = false;
    private boolean blinkPhase = false;
    private boolean exactLayout;

    /**
     * Vertical gradient for the screen background, rebuilt in onSizeChanged because its end point
     * is the view height.
     */
    private Shader backgroundShader = null;

    private Bitmap sceneBackgroundBitmap = null;
    private OnTableClickListener onTableClickListener;

    private OnViewportStateChangedListener onViewportStateChangedListener;
    /**
     * Viewport to apply once the view has a size, set when data or state arrives before layout.
     * onSizeChanged consumes it, and resetViewport and restoreViewport clear it.
     */
    private ViewportState pendingViewportState = null;
    /**
     * 0 when no gesture is active, 1 while a single finger pans, and 2 while two fingers pinch,
     * rotate and pan.
     */
    private int gestureMode = 0;
    private float lastTouchX = 0f;
    private float lastTouchY = 0f;
    private float lastMidX = 0f;
    private float lastMidY = 0f;
    private float lastSpan = 0f;
    private float lastAngle = 0f;
    /**
     * Stays true from ACTION_DOWN until the finger moves beyond touchSlop or a second finger
     * lands; only then can ACTION_UP count as a tap.
     */
    private boolean clickCandidate = false;
    private float downX = 0f;
    private float downY = 0f;
    private long downTime = 0L;
    /**
     * Movement in view pixels that still counts as a tap; init replaces it with 12dp.
     */
    private float touchSlop = 12f;
    private final Paint guestPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Values of TableNode.status. operationalStatus can also return -1, which drawing treats as a
     * muted, non-operational state.
     */
    private static final int STATUS_FREE = 0;
    private static final int STATUS_OCCUPIED = 1;
    private static final int STATUS_RESERVED = 2;     // parpadeando

    public interface OnTableClickListener {
        void onTableClick(TableNode table);
    }

    public interface OnViewportStateChangedListener {
        void onViewportStateChanged(ViewportState state);
    }

    /**
     * Viewport saved as the view-center point normalized to labelFitBounds (0 to 1 on each axis),
     * plus the user scale and rotation. This lets it be re-applied after the data, fit bounds or
     * view size change.
     */
    public static class ViewportState {
        public final float normalizedCenterX;
        public final float normalizedCenterY;
        public final float userScale;
        public final float userRotationDegrees;

        public ViewportState(float normalizedCenterX, float normalizedCenterY, float userScale, float userRotationDegrees) {
            this.normalizedCenterX = normalizedCenterX;
            this.normalizedCenterY = normalizedCenterY;
            this.userScale = userScale;
            this.userRotationDegrees = userRotationDegrees;
        }
    }

    /**
     * Mutable description of one table or decorative element in scene units; left and top with
     * width and height give its box before rotation.
     */
    public static class TableNode {
        public int tableNumber;
        public String tableName;
        public float left;
        public float top;
        public float width;
        public float height;
        /**
         * Compared against the STATUS_ constants; any other value draws like a free table on the
         * normalized path.
         */
        public int status;
        /**
         * On the normalized path this drives table size, chair count, color band and the pax chip.
         * On the exact path it counts as seated guests only when the status is above free.
         */
        public int pax;

        /**
         * When true, drawExactTable draws the node at its exact size, shape and rotation;
         * otherwise drawTable normalizes its size from pax.
         */
        public boolean exactGeometry;
        public String shape = "";
        public float rotation;
        /**
         * Exact tables get at least this many chairs, more if more guests are shown.
         */
        public int maxPax;
        /**
         * Multiplier for the styled chip font size on the normalized path; labelBlock floors it at
         * 0.001 so the font never reaches zero.
         */
        public float labelUnitScale = 1f;

        /**
         * Shown as an "R: n" label outside Table Manager presentation and as booking stripes
         * inside it.
         */
        public int bookingCount;
        public TableLabelStyle labelStyle;
        public Bitmap styleBitmap;
        /**
         * Guests to show in Table Manager presentation; -1 means unset, and displayedGuests then
         * falls back to pax.
         */
        public int distributedTpvPax = -1;
        /**
         * False for decorative elements, which get no chairs, label or status color and cannot be
         * tapped.
         */
        public boolean isTable = true;

        // In Table Manager presentation only active tables are tappable.
        public boolean active = true;
        /**
         * Switches exact drawing to the Table Manager look. Blocked or web-reservable tables get
         * special fills, inactive ones get a cross, booking stripes replace the R: label, and
         * status is hidden for inactive or suppressed tables.
         */
        public boolean tableManagerPresentation;

        public boolean blockedForReservation;

        /**
         * Tri-state flag; only Boolean.TRUE selects the web-reservable fill, so null and false
         * behave the same.
         */
        public Boolean webReservable;

        /**
         * In Table Manager presentation this hides status and guests as for an inactive table, but
         * the table stays tappable.
         */
        public boolean suppressOperationalState;
        public int primaryTpvTableNumber;
        public long cloudTableId;

        public TableNode(int tableNumber, String tableName, float left, float top, float width, float height, int status, int pax) {
            this.tableNumber = tableNumber;
            this.tableName = tableName;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.status = status;
            this.pax = pax;
        }
    }

    public SalonSceneView(Context context) {
        super(context);
        init();
    }

    public SalonSceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SalonSceneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Converts dp-based sizes with the display density once. Every constructor calls this, so
     * paints are configured before the first draw.
     */
    private void init() {
        density = getResources().getDisplayMetrics().density;
        touchSlop = density * 12f;

        floorLinePaint.setStyle(Paint.Style.STROKE);
        floorLinePaint.setStrokeWidth(density);
        floorLinePaint.setColor(getResources().getColor(R.color.ui_salon_floor_line));

        sceneBorderPaint.setStyle(Paint.Style.STROKE);
        sceneBorderPaint.setStrokeWidth(1.5f * density);
        sceneBorderPaint.setColor(getResources().getColor(R.color.ui_salon_scene_border));

        sceneFillPaint.setStyle(Paint.Style.FILL);
        sceneFillPaint.setColor(getResources().getColor(R.color.ui_salon_scene_fill));

        sceneBackgroundImageOverlayPaint.setStyle(Paint.Style.FILL);
        sceneBackgroundImageOverlayPaint.setColor(
                getResources().getColor(R.color.ui_salon_image_overlay)
        );

        tableShadowPaint.setStyle(Paint.Style.FILL);
        tableShadowPaint.setColor(getResources().getColor(R.color.ui_salon_table_shadow));

        chairShadowPaint.setStyle(Paint.Style.FILL);
        chairShadowPaint.setColor(getResources().getColor(R.color.ui_salon_chair_shadow));

        chairStrokePaint.setStyle(Paint.Style.STROKE);
        chairStrokePaint.setStrokeWidth(1.1f * density);
        chairStrokePaint.setColor(getResources().getColor(R.color.ui_salon_chair_stroke));

        tableBorderPaint.setStyle(Paint.Style.STROKE);
        tableBorderHighlightPaint.setStyle(Paint.Style.STROKE);
        tableBorderHighlightPaint.setColor(getResources().getColor(R.color.ui_salon_table_border_highlight));
        tableBorderGlowPaint.setStyle(Paint.Style.STROKE);

        labelChipPaint.setStyle(Paint.Style.FILL);
        labelChipPaint.setColor(getResources().getColor(R.color.ui_salon_label_chip));
        labelChipStrokePaint.setStyle(Paint.Style.STROKE);
        labelChipStrokePaint.setStrokeWidth(1.1f * density);
        labelChipStrokePaint.setColor(getResources().getColor(R.color.ui_salon_label_chip_stroke));
        labelChipShadowPaint.setStyle(Paint.Style.FILL);
        labelChipShadowPaint.setColor(getResources().getColor(R.color.ui_salon_label_chip_shadow));

        labelPaint.setColor(getResources().getColor(R.color.ui_salon_label));
        labelPaint.setFakeBoldText(true);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setShadowLayer(3f * density, 0f, 1f * density, getResources().getColor(R.color.ui_salon_label_shadow));

        paxPaint.setColor(getResources().getColor(R.color.ui_salon_pax_text));
        paxPaint.setTextAlign(Paint.Align.CENTER);
        paxPaint.setShadowLayer(2.5f * density, 0f, 1f * density, getResources().getColor(R.color.ui_salon_pax_shadow));

        emptyPaint.setColor(getResources().getColor(R.color.ui_salon_empty_text));
        emptyPaint.setTextAlign(Paint.Align.CENTER);
        emptyPaint.setTextSize(17f * density);
    }

    public void setOnTableClickListener(OnTableClickListener listener) {
        this.onTableClickListener = listener;
    }

    public void setOnViewportStateChangedListener(OnViewportStateChangedListener listener) {
        this.onViewportStateChangedListener = listener;
    }

    /**
     * Linear search by table number; returns the stored status of the first match, or -1 when none
     * matches.
     */
    public int tableStatusForTest(int tableNumber) {
        for (int i = 0; i < tableNodes.size(); i++) {
            TableNode table = tableNodes.get(i);
            if (table.tableNumber == tableNumber) return table.status;
        }
        return -1;
    }

    public int tableDinersForTest(int tableNumber) {
        for (TableNode table : tableNodes) if (table.tableNumber == tableNumber) return table.pax;
        return -1;
    }

    /**
     * Chair count as drawExactTable would request it: the larger of maxPax and displayed guests,
     * capped at 24. For example, maxPax 4 with 6 guests gives 6.
     */
    public int tableChairsForTest(int tableNumber) {
        for (TableNode table : tableNodes)
            if (table.tableNumber == tableNumber) return Math.min(24, Math.max(table.maxPax, displayedGuests(table)));
        return -1;
    }

    /**
     * True only while the view is shown, some table blinks, and this table's stored status is
     * reserved.
     */
    public boolean tableBlinkingForTest(int tableNumber) {
        return isShown() && hasBlinkingTables && tableStatusForTest(tableNumber) == STATUS_RESERVED;
    }

    public boolean blinkPhaseForTest() { return blinkPhase; }

    /**
     * Any change invalidates the fit because the base rotation is part of baseMatrix. With a size
     * the view refits at once; otherwise onSizeChanged does it. Equal values return early so the
     * user's viewport survives redundant calls.
     */
    public void setDefaultRotationDegrees(float defaultRotationDegrees) {
        if (this.defaultRotationDegrees == defaultRotationDegrees) return;
        this.defaultRotationDegrees = defaultRotationDegrees;
        viewportInitialized = false;
        if (getWidth() > 0 && getHeight() > 0) resetViewport();
        else invalidate();
    }

    /**
     * Coordinates are in scene units and drawn through drawMatrix, so the image pans and zooms
     * with the plan.
     */
    public void setSceneBackgroundBitmap(Bitmap bitmap, float sceneX, float sceneY, float sceneWidth, float sceneHeight) {
        sceneBackgroundBitmap = bitmap;

        if (bitmap == null || sceneWidth <= 0f || sceneHeight <= 0f) {
            sceneBackgroundRect.setEmpty();
        } else {
            sceneBackgroundRect.set(
                    sceneX,
                    sceneY,
                    sceneX + sceneWidth,
                    sceneY + sceneHeight
            );
        }

        invalidate();
    }

    public void setSceneData(List<TableNode> tables, float sceneWidth, float sceneHeight) {
        setSceneDataInternal(tables, sceneWidth, sceneHeight, null);
    }

    /**
     * Like setSceneData, but if the fit geometry changed, the given state is re-applied instead of
     * resetting to the fitted view.
     */
    public void setSceneDataPreservingViewport(List<TableNode> tables, float sceneWidth, float sceneHeight, ViewportState state) {
        setSceneDataInternal(tables, sceneWidth, sceneHeight, state);
    }

    /**
     * Maps the view center back into scene units and expresses it as a fraction of labelFitBounds;
     * with bounds from x=0 to 1000, a center landing at x=250 gives 0.25. Scale and rotation come
     * from userMatrix only, because the base part is rebuilt from the data on restore.
     */
    public ViewportState captureViewportState() {
        if (!viewportInitialized || getWidth() <= 0 || getHeight() <= 0) return null;
        float[] focus = new float[] { getWidth() / 2f, getHeight() / 2f };
        inverseMatrix.mapPoints(focus);
        float normalizedX = labelFitBounds.width() <= 0f ? 0.5f : clamp((focus[0] - labelFitBounds.left) / labelFitBounds.width(), 0f, 1f);
        float normalizedY = labelFitBounds.height() <= 0f ? 0.5f : clamp((focus[1] - labelFitBounds.top) / labelFitBounds.height(), 0f, 1f);
        float scale = getMatrixScale(userMatrix);
        if (!Float.isFinite(scale) || scale <= 0f) scale = 1f;
        return new ViewportState(normalizedX, normalizedY, scale, getMatrixRotationDegrees(userMatrix));
    }

    /**
     * Copies the list so later changes to the caller's list do not affect drawing. It recomputes
     * the fit bounds and keeps the current viewport when neither they nor the scene size changed
     * meaningfully.
     */
    private void setSceneDataInternal(List<TableNode> tables, float sceneWidth, float sceneHeight, ViewportState preservedState) {
        tableNodes.clear();
        if (tables != null) tableNodes.addAll(tables);

        float newSceneWidth = Math.max(sceneWidth, 1f);
        float newSceneHeight = Math.max(sceneHeight, 1f);
        // Differences of half a unit or less count as equal, so rounding noise in repeated loads
        // does not reset the viewport.
        boolean sceneDimensionsChanged = Math.abs(this.sceneWidth - newSceneWidth) > 0.5f || Math.abs(this.sceneHeight - newSceneHeight) > 0.5f;
        this.sceneWidth = newSceneWidth;
        this.sceneHeight = newSceneHeight;

        sceneRect.set(0f, 0f, this.sceneWidth, this.sceneHeight);
        // Copy taken before labelFitBounds is overwritten, so the old and new fit can be compared.
        RectF previousLabelBounds = new RectF(labelFitBounds);
        labelFitBounds.set(calculateLabelFitBounds());
        boolean fitGeometryChanged = !previousLabelBounds.equals(labelFitBounds) | sceneDimensionsChanged;
        // Must run after tableNodes is replaced, because blinking depends on the new statuses.
        updateBlinkingState();

        if (!fitGeometryChanged && viewportInitialized) {
            // Sin cambios de encuadre: se conserva el viewport actual.
            updateMatrices();
            invalidate();
            return;
        }

        viewportInitialized = false;
        // Without a size the base matrix cannot be built, so the state is parked in
        // pendingViewportState for onSizeChanged.
        if (getWidth() > 0 && getHeight() > 0) restoreViewport(preservedState);
        else {
            if (preservedState != null) pendingViewportState = preservedState;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Refits the scene into the view and clears user pan, zoom and rotation; without a size it
     * only marks the viewport uninitialized.
     */
    public void resetViewport() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            viewportInitialized = false;
            return;
        }
        pendingViewportState = null;
        buildBaseMatrix(getWidth(), getHeight());
        userMatrix.reset();
        viewportInitialized = true;
        updateMatrices();
        invalidate();
    }

    /**
     * Rebuilds the fit, then applies the saved scale and rotation about the view center, then pans
     * so the saved normalized point lands at the view center. For a state center of (0.25, 0.5),
     * the scene point a quarter across labelFitBounds is mapped through the scaled, rotated
     * drawMatrix, and its offset from the view center is added as a translation.
     */
    private void restoreViewport(ViewportState state) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            viewportInitialized = false;
            if (state != null) pendingViewportState = state;
            return;
        }
        pendingViewportState = null;
        buildBaseMatrix(getWidth(), getHeight());
        userMatrix.reset();
        viewportInitialized = true;
        if (state != null) {
            float pivotX = getWidth() / 2f;
            float pivotY = getHeight() / 2f;
            float targetLocalX = labelFitBounds.left + clamp(state.normalizedCenterX, 0f, 1f) * labelFitBounds.width();
            float targetLocalY = labelFitBounds.top + clamp(state.normalizedCenterY, 0f, 1f) * labelFitBounds.height();
            float scale = state.userScale;
            if (!Float.isFinite(scale) || scale <= 0f) scale = 1f;
            scale = clamp(scale, MIN_USER_SCALE, MAX_USER_SCALE);
            float rotation = state.userRotationDegrees;
            if (!Float.isFinite(rotation)) rotation = 0f;
            userMatrix.postScale(scale, scale, pivotX, pivotY);
            userMatrix.postRotate(rotation, pivotX, pivotY);
            constrainScale();
            // drawMatrix must include the new scale and rotation before the target point is
            // mapped, or the final pan would be computed against the old transform.
            updateMatrices();
            float[] currentScreenPoint = new float[] { targetLocalX, targetLocalY };
            drawMatrix.mapPoints(currentScreenPoint);
            userMatrix.postTranslate(pivotX - currentScreenPoint[0], pivotY - currentScreenPoint[1]);
        }
        updateMatrices();
        invalidate();
    }

    /**
     * Uses operationalStatus, so hidden Table Manager tables never blink. It posts only when
     * attached, leaving onAttachedToWindow to start the loop. Without blinking tables the phase is
     * reset, so reserved colors show in their steady state.
     */
    private void updateBlinkingState() {
        boolean found = false;
        for (int i = 0; i < tableNodes.size(); i++) {
            if (operationalStatus(tableNodes.get(i)) == STATUS_RESERVED) { found = true; break; }
        }
        hasBlinkingTables = found;
        // Removing first prevents two runnables from flipping the phase twice per interval.
        removeCallbacks(blinkRunnable);
        if (hasBlinkingTables && isAttachedToWindow()) postDelayed(blinkRunnable, BLINK_INTERVAL_MS);
        else blinkPhase = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateBlinkingState();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the blink loop so no callbacks stay queued for a detached view.
        removeCallbacks(blinkRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Every size change drops the user's viewport unless a pending state is waiting, because
        // the base fit depends on the view size.
        super.onSizeChanged(w, h, oldw, oldh);

        backgroundShader = new LinearGradient(
                0f,
                0f,
                0f,
                h,
                new int[]{
                        getResources().getColor(R.color.ui_salon_material_10222f),
                        getResources().getColor(R.color.ui_salon_material_081118),
                        getResources().getColor(R.color.ui_salon_material_05090d)
                },
                new float[]{0f, 0.45f, 1f},
                Shader.TileMode.CLAMP
        );

        backgroundPaint.setShader(backgroundShader);
        viewportInitialized = false;
        if (pendingViewportState != null) restoreViewport(pendingViewportState);
        else resetViewport();
    }

    /**
     * Centers labelFitBounds on the origin, rotates it by the default angle, measures the rotated
     * box, and picks the uniform scale that fits it into the padded view. A 1080x1920 view at
     * density 2 leaves 952x1792, and an unrotated 1000x800 box gives min(0.952, 2.24) = 0.952. The
     * final matrix repeats the translate and rotate, scales, then moves the origin to the view
     * center.
     */
    private void buildBaseMatrix(int viewWidth, int viewHeight) {
        Matrix fitMatrix = new Matrix();
        // Refreshed here as well, so the base matrix matches the current tables when called from
        // onSizeChanged or resetViewport.
        labelFitBounds.set(calculateLabelFitBounds());
        RectF measuringBounds = new RectF(labelFitBounds);
        fitMatrix.postTranslate(-measuringBounds.centerX(), -measuringBounds.centerY());
        fitMatrix.postRotate(defaultRotationDegrees);
        fitMatrix.mapRect(measuringBounds);

        float availableWidth = Math.max(1f, viewWidth - BASE_SCENE_PADDING * density);
        float availableHeight = Math.max(1f, viewHeight - BASE_SCENE_PADDING * density);

        // Bounds are floored at 1 so an empty or degenerate scene never divides by zero.
        float scaleX = availableWidth / Math.max(measuringBounds.width(), 1f);
        float scaleY = availableHeight / Math.max(measuringBounds.height(), 1f);

        float scale = Math.min(scaleX, scaleY);
        if (!Float.isFinite(scale) || scale <= 0f) {
            scale = 1f;
        }

        baseMatrix.reset();
        baseMatrix.postTranslate(-labelFitBounds.centerX(), -labelFitBounds.centerY());
        baseMatrix.postRotate(defaultRotationDegrees);
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    }

    /**
     * Order matters: base first, then user, because userMatrix works in view pixels. The inverse
     * turns touch points into scene units.
     */
    private void updateMatrices() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(userMatrix);
        drawMatrix.invert(inverseMatrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background and empty-state text use view pixels; everything between save and restore
        // uses scene units through drawMatrix.
        super.onDraw(canvas);

        drawBackground(canvas);

        canvas.save();
        canvas.concat(drawMatrix);

        drawSceneBounds(canvas);

        // Restores before drawing the message, so it is centered in the view at a fixed size
        // regardless of zoom.
        if (tableNodes.isEmpty()) {
            canvas.restore();
            canvas.drawText(
                    getResources().getString(R.string.salon_visual_empty),
                    getWidth() / 2f,
                    getHeight() / 2f,
                    emptyPaint
            );
            return;
        }

        for (int i = 0; i < tableNodes.size(); i++) {
            drawTable(canvas, tableNodes.get(i));
        }
        // Styled exact labels go in a second pass so they are painted over all tables and not
        // hidden under later neighbors.
        for (TableNode table : tableNodes) {
            if (styledExact(table)) drawStyledExactLabels(canvas, table);
        }

        canvas.restore();
    }

    /**
     * Drawn without the scene matrix, so the grid keeps 44dp spacing on screen while the plan pans
     * and zooms.
     */
    private void drawBackground(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        float gridSize = 44f * density;

        for (float x = 0; x <= getWidth(); x += gridSize) {
            canvas.drawLine(x, 0, x, getHeight(), floorLinePaint);
        }

        for (float y = 0; y <= getHeight(); y += gridSize) {
            canvas.drawLine(0, y, getWidth(), y, floorLinePaint);
        }
    }

    /**
     * Dibuja la superficie del salón y, si existe, su imagen de fondo.
     */
    private void drawSceneBounds(Canvas canvas) {
        // Exact layout draws the fill, optional image and border as plain rectangles, without the
        // rounded clip or overlay tint.
        if (exactLayout) {
            canvas.drawRect(sceneRect, sceneFillPaint);
            if (sceneBackgroundBitmap != null && !sceneBackgroundBitmap.isRecycled())
                canvas.drawBitmap(sceneBackgroundBitmap, null, sceneBackgroundRect, sceneBackgroundImagePaint);
            canvas.drawRect(sceneRect, sceneBorderPaint);
            return;
        }
        // Radius in scene units, so the rounding scales with zoom.
        float cornerRadius = 42f;

        canvas.drawRoundRect(
                sceneRect,
                cornerRadius,
                cornerRadius,
                sceneFillPaint
        );

        if (sceneBackgroundBitmap != null
                && !sceneBackgroundBitmap.isRecycled()
                && !sceneBackgroundRect.isEmpty()) {

            // The clip keeps the image and its overlay tint inside the rounded floor shape.
            sceneClipPath.reset();
            sceneClipPath.addRoundRect(
                    sceneRect,
                    cornerRadius,
                    cornerRadius,
                    Path.Direction.CW
            );

            canvas.save();
            canvas.clipPath(sceneClipPath);

            canvas.drawBitmap(
                    sceneBackgroundBitmap,
                    null,
                    sceneBackgroundRect,
                    sceneBackgroundImagePaint
            );

            canvas.drawRect(
                    sceneBackgroundRect,
                    sceneBackgroundImageOverlayPaint
            );

            canvas.restore();
        }

        canvas.drawRoundRect(
                sceneRect,
                cornerRadius,
                cornerRadius,
                sceneBorderPaint
        );
    }

    /**
     * Normalized drawing paints shadow, gradient fill, gloss, surrounding chairs, status border
     * and label chips in that order, each layer over the earlier ones. Exact-geometry nodes go to
     * drawExactTable instead.
     */
    private void drawTable(Canvas canvas, TableNode table) {
        if (table.exactGeometry) { drawExactTable(canvas, table); return; }
        // getTableRect returns the shared tempRect. Only labelBlock calls getTableRect again, for
        // styled chips, and that call yields the same rectangle.
        RectF tableRect = getTableRect(table);
        float cornerRadius = Math.min(tableRect.width(), tableRect.height()) * 0.28f;

        // The shadow shift grows with table size but is at least 7 units; a 150x108 table shifts
        // by 10.8.
        float shadowOffset = Math.max(7f, Math.min(tableRect.width(), tableRect.height()) * 0.10f);
        tempRect2.set(tableRect);
        tempRect2.offset(shadowOffset, shadowOffset);
        canvas.drawRoundRect(tempRect2, cornerRadius, cornerRadius, tableShadowPaint);

        Shader fillShader = createTableShader(tableRect, table.pax, table.status);
        tablePaint.setShader(fillShader);
        canvas.drawRoundRect(tableRect, cornerRadius, cornerRadius, tablePaint);

        // The gloss highlight is a band across the top of the table bounded by two quadratic
        // curves. Its points are fractions of the table size, so it scales with the table.
        glossyPath.reset();
        glossyPath.moveTo(
                tableRect.left + tableRect.width() * 0.14f,
                tableRect.top + tableRect.height() * 0.20f
        );
        glossyPath.quadTo(
                tableRect.centerX(),
                tableRect.top - tableRect.height() * 0.10f,
                tableRect.right - tableRect.width() * 0.16f,
                tableRect.top + tableRect.height() * 0.18f
        );
        glossyPath.lineTo(
                tableRect.right - tableRect.width() * 0.22f,
                tableRect.top + tableRect.height() * 0.36f
        );
        glossyPath.quadTo(
                tableRect.centerX(),
                tableRect.top + tableRect.height() * 0.15f,
                tableRect.left + tableRect.width() * 0.18f,
                tableRect.top + tableRect.height() * 0.38f
        );
        glossyPath.close();

        tableGlossPaint.setShader(
                new LinearGradient(
                        tableRect.left,
                        tableRect.top,
                        tableRect.right,
                        tableRect.bottom,
                        getResources().getColor(R.color.ui_salon_table_gloss_start),
                        getResources().getColor(R.color.ui_salon_table_gloss_end),
                        Shader.TileMode.CLAMP
                )
        );
        canvas.drawPath(glossyPath, tableGlossPaint);

        // Passes raw pax; drawSeats clamps the chair count to 1..10 itself.
        drawSeats(canvas, tableRect, table.pax);

        drawTableBorder(canvas, tableRect, cornerRadius, table.status);

        drawLabels(canvas, tableRect, table);
    }

    /** Dibuja la mesa con su geometría exacta, sin normalizar su tamaño. */
    private void drawExactTable(Canvas canvas, TableNode node) {
        boolean explicit = TableLayoutGeometry.explicit(node.shape);
        boolean round = TableLayoutGeometry.round(node.shape);
        canvas.save();
        canvas.translate(node.left, node.top);
        canvas.rotate(node.rotation, explicit ? 0f : node.width / 2f, explicit ? 0f : node.height / 2f);
        if (node.isTable) {
            int drawnChairs = displayedGuests(node);
            int idx = 0;
            // Each entry gives a chair's local x, y and angle. The count is the larger of maxPax
            // and seated guests, so extra guests still get a chair.
            for (float[] c : TableLayoutGeometry.chairs(node.width, node.height, node.shape, Math.max(node.maxPax, drawnChairs))) {
                canvas.save(); canvas.translate(c[0], c[1]); canvas.rotate(c[2]);
                tablePaint.setShader(null); tablePaint.setColor(Color.rgb(89, 114, 104));
                canvas.drawRoundRect(new RectF(-10, -6, 10, 6), 3, 3, tablePaint);
                tablePaint.setColor(Color.rgb(146, 166, 155));
                canvas.drawRoundRect(new RectF(-9, -6, 9, -2), 2, 2, tablePaint);
                // The first chairs, up to the displayed guest count, get guests; on a reserved
                // table the first guest uses the raised-arm variant.
                if (idx < drawnChairs) drawSeatedGuest(canvas, operationalStatus(node) == STATUS_RESERVED && idx == 0);
                idx++;
                canvas.restore();
            }
        }
        RectF local = new RectF(0, 0, node.width, node.height);

        // Las mesas bloqueadas o habilitadas para reserva web se pintan con color sólido
        // en lugar de la textura de la mesa.
        tablePaint.setShader(null);
        // The special state is blocked for reservation, or active and web-reservable; either one
        // replaces the style image with a solid color.
        boolean tableManagerSpecialState = node.tableManagerPresentation
                && (node.blockedForReservation || (node.active && Boolean.TRUE.equals(node.webReservable)));
        boolean drawStyleImage = !tableManagerSpecialState && !explicit
                && node.styleBitmap != null && !node.styleBitmap.isRecycled();
        if (drawStyleImage) {
            canvas.drawBitmap(node.styleBitmap, null, local, sceneBackgroundImagePaint);
        } else {
            int baseFill = !node.isTable ? Color.rgb(140, 155, 134)
                    : node.tableManagerPresentation
                    ? getResources().getColor(R.color.ui_tm_base_table_fill)
                    : Color.rgb(214, 198, 164);
            // Blocked wins over web-reservable: only a web-reservable table that is not blocked
            // gets the web color.
            int fill = node.isTable && tableManagerSpecialState
                    ? getResources().getColor(
                    Boolean.TRUE.equals(node.webReservable) && !node.blockedForReservation
                            ? R.color.ui_tm_web_table_fill : R.color.ui_tm_blocked_table_fill)
                    : baseFill;
            tablePaint.setColor(fill);
            if (round) canvas.drawOval(local, tablePaint);
            else canvas.drawRoundRect(local, 5f, 5f, tablePaint);
        }

        int outline = !node.isTable ? Color.rgb(136, 126, 105)
                : resolveStatusColor(operationalStatus(node));
        tableBorderPaint.setColor(outline);
        // Thick outline for occupied or reserved, thin otherwise, but never more than a tenth of
        // the shorter side; a 40x30 table caps 6 at 3.
        float outlineWidth = operationalStatus(node) > STATUS_FREE ? 6f : 1.5f;
        outlineWidth = Math.min(outlineWidth, Math.min(node.width, node.height) / 10f);
        tableBorderPaint.setStrokeWidth(outlineWidth);
        if (node.isTable && operationalStatus(node) > STATUS_FREE) {
            // A translucent copy of the outline color at twice the width, drawn first as a glow
            // behind the outline.
            tableBorderGlowPaint.setColor(Color.argb(65, Color.red(outline), Color.green(outline), Color.blue(outline)));
            tableBorderGlowPaint.setStrokeWidth(outlineWidth * 2f);
            if (round) canvas.drawOval(local, tableBorderGlowPaint);
            else canvas.drawRoundRect(local, 5f, 5f, tableBorderGlowPaint);
        }
        if (round) canvas.drawOval(local, tableBorderPaint);
        else canvas.drawRoundRect(local, 5f, 5f, tableBorderPaint);
        if (tableManagerSpecialState && node.isTable) {
            tableBorderPaint.setColor(getResources().getColor(
                    Boolean.TRUE.equals(node.webReservable) && !node.blockedForReservation
                            ? R.color.ui_tm_web_table_border : R.color.ui_tm_blocked_table_border));
            // sceneDim turns the dp dimension into scene units, so the border keeps its size
            // relative to the plan.
            tableBorderPaint.setStrokeWidth(sceneDim(R.dimen.ui_tm_web_border_width));
            if (round) canvas.drawOval(local, tableBorderPaint);
            else canvas.drawRoundRect(local, 5f, 5f, tableBorderPaint);
        }
        if (node.tableManagerPresentation && node.isTable) {
            if (!node.active) drawInactiveCross(canvas, node, local, round);
            drawBookingStripes(canvas, node, local, round);
        }
        canvas.restore();
        // Decorative elements have no label, and styled exact labels are painted later by
        // drawStyledExactLabels.
        if (!node.isTable || styledExact(node)) return;

        // Scene position of the table center after the node's rotation, so the label sits on the
        // rotated shape.
        float[] center = TableLayoutGeometry.point(node.left,node.top,node.width,node.height,node.rotation,node.shape,node.width/2f,node.height/2f);
        canvas.save(); canvas.translate(center[0], center[1]);
        // Corrige la rotación visual/mundo para que la etiqueta permanezca recta.
        canvas.rotate(-getMatrixRotationDegrees(drawMatrix));
        String number = String.valueOf(node.tableNumber);
        String name = node.tableName==null?"":node.tableName.trim();
        // A name equal to the number would print twice, so it is dropped.
        if (name.equals(number)) name="";
        exactLabelPaint.setTextAlign(Paint.Align.CENTER); exactLabelPaint.setFakeBoldText(true);
        // The font is 24% of the shorter side, clamped to 7..18; a 60x50 table gives 12.
        float font = Math.max(7f, Math.min(18f, Math.min(node.width, node.height)*.24f));
        exactLabelPaint.setTextSize(font); exactLabelPaint.setColor(Color.rgb(35,40,37));
        exactLabelPaint.clearShadowLayer();
        if (!name.isEmpty()) name = TextUtils.ellipsize(name, exactLabelPaint, Math.max(10f,node.width-8f), TextUtils.TruncateAt.END).toString();
        // With no name, the number is centered vertically on the point. With a name, the number
        // sits just above the point and the name line sits below it at font+1.
        canvas.drawText(number,0,name.isEmpty()?-(exactLabelPaint.ascent()+exactLabelPaint.descent())/2f:-2f,exactLabelPaint);
        if (!name.isEmpty()) {
            exactLabelPaint.setTextSize(font);
            canvas.drawText(name,0,font+1f,exactLabelPaint);
        }
        if (node.bookingCount>0 && !node.tableManagerPresentation) {
            exactLabelPaint.setTextSize(12f); exactLabelPaint.setColor(Color.rgb(40,65,150));
            // The booking count goes 8 units beyond the table's half-height, above the center in
            // the upright label frame.
            canvas.drawText("R: "+node.bookingCount,0,-node.height/2f-8f,exactLabelPaint);
        }
        canvas.restore();
    }

    /**
     * Returns -1 for inactive or suppressed Table Manager tables, so they draw with the muted
     * color and never blink; otherwise returns the stored status.
     */
    private static int operationalStatus(TableNode table) {
        if (table.tableManagerPresentation && (!table.active || table.suppressOperationalState))
            return -1;
        return table.status;
    }

    /**
     * Guests to draw: none for hidden Table Manager tables, the distributed count when set in that
     * presentation, otherwise pax only on occupied or reserved tables, with negatives floored at
     * 0.
     */
    private static int displayedGuests(TableNode table) {
        if (table.tableManagerPresentation && (!table.active || table.suppressOperationalState))
            return 0;
        if (table.tableManagerPresentation && table.distributedTpvPax >= 0)
            return table.distributedTpvPax;
        return operationalStatus(table) > STATUS_FREE ? Math.max(0, table.pax) : 0;
    }

    /**
     * Dimension resources come back in pixels; dividing by density gives the dp value, which is
     * then used directly as scene units.
     */
    private float sceneDim(int resourceId) {
        return getResources().getDimension(resourceId) / density;
    }

    /** Cruz sobre las mesas inactivas, recortada al contorno de la mesa. */
    private void drawInactiveCross(Canvas canvas, TableNode node, RectF local, boolean round) {
        // Thickness is the smaller of 7% of the shorter side and the dimen, and the lines end 1.5
        // thicknesses inside the corners. Each diagonal is drawn twice: a wider outline pass at
        // 1.8x, then the inner color, both clipped to the table outline.
        float thickness = Math.min(
                Math.min(node.width, node.height) * .07f,
                sceneDim(R.dimen.ui_tm_inactive_cross_width)
        );
        float inset = thickness * 1.5f;
        canvas.save();
        Path clip = new Path();
        if (round) clip.addOval(local, Path.Direction.CW);
        else clip.addRoundRect(local, 5f, 5f, Path.Direction.CW);
        canvas.clipPath(clip);
        bookingStripePaint.setStyle(Paint.Style.STROKE);
        bookingStripePaint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < 2; i++) {
            bookingStripePaint.setColor(getResources().getColor(
                    i == 0 ? R.color.ui_tm_inactive_cross_outline : R.color.ui_tm_inactive_cross));
            bookingStripePaint.setStrokeWidth(i == 0 ? thickness * 1.8f : thickness);
            canvas.drawLine(inset, inset, node.width - inset, node.height - inset, bookingStripePaint);
            canvas.drawLine(inset, node.height - inset, node.width - inset, inset, bookingStripePaint);
        }
        canvas.restore();
    }

    /** Dibuja barras de reservación recortadas al contorno exacto de la mesa. */
    private void drawBookingStripes(Canvas canvas, TableNode node, RectF local, boolean round) {
        // No bars means nothing is drawn. Bars are centered horizontally at 72% of the height and
        // spaced by gap; for 3 bars the offsets are -gap, 0 and +gap. Each is a diagonal drawn as
        // a 1.7x outline and then its fill, clipped to the table shape.
        int bars = TableBookingTables.bars(node.bookingCount);
        if (bars == 0) return;
        float minSide = Math.min(node.width, node.height);
        float length = Math.min(minSide * 0.34f, sceneDim(R.dimen.ui_tm_booking_stripe_length));
        float gap = Math.min(minSide * 0.12f, sceneDim(R.dimen.ui_tm_booking_stripe_gap));
        float thickness = Math.min(
                minSide * 0.08f,
                sceneDim(R.dimen.ui_tm_booking_stripe_width)
        );
        canvas.save();
        Path clip = new Path();
        if (round) clip.addOval(local, Path.Direction.CW);
        else clip.addRoundRect(local, 5f, 5f, Path.Direction.CW);
        canvas.clipPath(clip);
        bookingStripePaint.setStyle(Paint.Style.STROKE);
        bookingStripePaint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 0; i < bars; i++) {
            float offset = (i - (bars - 1) * 0.5f) * gap;
            float cx = node.width * 0.5f + offset;
            float cy = node.height * 0.72f;
            bookingStripePaint.setColor(getResources().getColor(R.color.ui_tm_booking_stripe_outline));
            bookingStripePaint.setStrokeWidth(thickness * 1.7f);
            canvas.drawLine(cx-length/2f,cy+length/2f,cx+length/2f,cy-length/2f,bookingStripePaint);
            bookingStripePaint.setColor(getResources().getColor(R.color.ui_tm_booking_stripe));
            bookingStripePaint.setStrokeWidth(thickness);
            canvas.drawLine(cx-length/2f,cy+length/2f,cx+length/2f,cy-length/2f,bookingStripePaint);
        }
        canvas.restore();
    }

    private static boolean styledExact(TableNode node) {
        // Exact-geometry tables whose style reports affectsExactLabel. Their labels go through
        // labelBlock and drawStyledExactLabels instead of the plain label in drawExactTable.
        return node.isTable && node.exactGeometry && node.labelStyle != null && node.labelStyle.affectsExactLabel();
    }

    private static boolean styledChip(TableNode node) {
        // Normalized-path tables with an explicit font size; labelBlock builds their title chip
        // instead of drawLabels' default chip.
        return node.isTable && !node.exactGeometry && node.labelStyle != null && node.labelStyle.fontSize != null;
    }

    private LabelBlock labelBlock(TableNode node, float rotation) {
        // Measures and places one label block for a given view rotation it must stay upright
        // against. Callers pass only nodes accepted by styledExact or styledChip, so labelStyle,
        // and fontSize for chips, are non-null. Width is the wider line, and height is 1.1 times
        // the font per line.
        LabelBlock block = new LabelBlock();
        block.number = String.valueOf(node.tableNumber);
        block.name = node.tableName == null ? "" : node.tableName.trim();
        if (block.name.equals(block.number)) block.name = "";
        block.font = node.exactGeometry
                ? node.labelStyle.font(node.width, node.height)
                : node.labelStyle.fontSize * Math.max(.001f, node.labelUnitScale);
        exactLabelPaint.setFakeBoldText(true);
        exactLabelPaint.setTextSize(block.font);
        // Only inside labels without a fixed font size are shortened, to the table width minus 8
        // units.
        if (node.exactGeometry && !node.labelStyle.outside() && node.labelStyle.fontSize == null
                && !block.name.isEmpty()) {
            block.name = TextUtils.ellipsize(block.name, exactLabelPaint,
                    Math.max(10f, node.width - 8f), TextUtils.TruncateAt.END).toString();
        }
        block.width = Math.max(exactLabelPaint.measureText(block.number), exactLabelPaint.measureText(block.name));
        block.lineHeight = block.font * 1.1f;
        block.height = block.lineHeight * (block.name.isEmpty() ? 1 : 2);
        block.viewRotation = rotation;
        // For exact labels, the outside offset is computed in the frame turned by node and view
        // rotation. It is then rotated back by -rotation into scene axes and added to the table
        // center; inside labels use a zero offset.
        if (node.exactGeometry) {
            float[] center = TableLayoutGeometry.point(node.left, node.top, node.width, node.height,
                    node.rotation, node.shape, node.width / 2f, node.height / 2f);
            float[] offset = node.labelStyle.outside()
                    ? TableLabelStyle.outsideOffset(node.width, node.height, node.rotation + rotation,
                    node.labelStyle.angle, node.labelStyle.distance, block.width, block.height)
                    : new float[] { 0f, 0f };
            float[] view = TableLabelStyle.rotate(offset[0], offset[1], -rotation);
            block.x = center[0] + view[0];
            block.y = center[1] + view[1];
            return block;
        }
        // A copy is needed because getTableRect returns the shared tempRect.
        RectF table = new RectF(getTableRect(node));
        // Chip padding is 12dp on each side horizontally and 7dp vertically, matching drawLabels'
        // default title chip. The chip is placed 10dp above the table and clamped into the scene.
        block.width += 12f * density * 2f;
        block.height += 7f * density * 2f;
        block.x = clampChipLeft(table.centerX() - block.width / 2f, block.width) + block.width / 2f;
        block.y = clampChipTop(table.top - block.height - 10f * density, block.height) + block.height / 2f;
        return block;
    }

    private LabelBlock bookingBlock(TableNode node, LabelBlock main) {
        // Places the "R: n" label for a styled exact table, or returns null with no bookings or in
        // Table Manager presentation. It first tries 8 units out at 270 degrees. If that overlaps
        // the main label, it tries the side opposite the label's angle, or 90 for an inside label.
        // If they still overlap, it moves along that direction until both boxes are cleared plus 8
        // units.
        if (node.bookingCount <= 0 || node.tableManagerPresentation) return null;
        LabelBlock block = new LabelBlock();
        block.number = "R: " + node.bookingCount;
        block.name = "";
        block.font = 12f;
        // 1.1 times the 12-unit font, for a single line.
        block.height = 13.2f;
        block.lineHeight = 13.2f;
        block.viewRotation = main.viewRotation;
        exactLabelPaint.setTextSize(block.font);
        exactLabelPaint.setFakeBoldText(true);
        block.width = exactLabelPaint.measureText(block.number);
        float[] center = TableLayoutGeometry.point(node.left, node.top, node.width, node.height,
                node.rotation, node.shape, node.width / 2f, node.height / 2f);
        float[] offset = TableLabelStyle.outsideOffset(node.width, node.height, node.rotation + main.viewRotation,
                270f, 8f, block.width, block.height);
        // The main label center is moved into the same rotated frame as the offsets, so the two
        // boxes can be compared axis-aligned.
        float[] mainView = TableLabelStyle.rotate(main.x - center[0], main.y - center[1], main.viewRotation);
        RectF mainBox = new RectF(mainView[0] - main.width / 2f, mainView[1] - main.height / 2f,
                mainView[0] + main.width / 2f, mainView[1] + main.height / 2f);
        RectF bookingBox = new RectF(offset[0] - block.width / 2f, offset[1] - block.height / 2f,
                offset[0] + block.width / 2f, offset[1] + block.height / 2f);
        if (RectF.intersects(mainBox, bookingBox)) {
            // Si se solapa con la etiqueta, se prueba otro lado; si aun asi coincide,
            // se aleja la reserva por fuera del recuadro de la etiqueta.
            float repeatedLabelAngle = node.labelStyle.outside()
                    ? (node.labelStyle.angle + 180f) % 360f : 90f;
            offset = TableLabelStyle.outsideOffset(node.width, node.height,
                    node.rotation + main.viewRotation, repeatedLabelAngle, 8f,
                    block.width, block.height);
            bookingBox.offsetTo(offset[0] - block.width / 2f, offset[1] - block.height / 2f);
            if (RectF.intersects(mainBox, bookingBox)) {
                double a = Math.toRadians(repeatedLabelAngle);
                double c = Math.cos(a), s = Math.sin(a);
                float exit = TableLabelStyle.exit(Math.max(Math.abs(mainBox.left),
                        Math.abs(mainBox.right)), Math.max(Math.abs(mainBox.top),
                        Math.abs(mainBox.bottom)), c, s) + 8f
                        + TableLabelStyle.exit(block.width / 2f, block.height / 2f, c, s);
                offset = new float[] { (float) (c * exit), (float) (s * exit) };
            }
        }
        float[] view = TableLabelStyle.rotate(offset[0], offset[1], -main.viewRotation);
        block.x = center[0] + view[0];
        block.y = center[1] + view[1];
        return block;
    }

    private void drawStyledBlock(Canvas canvas, LabelBlock block, boolean chip) {
        // Draws a block centered at its x and y and counter-rotated by the view rotation, so text
        // is upright on screen. Chips get shadow, fill and stroke and use the label color without
        // shadow; bare exact labels use dark text with a white halo.
        canvas.save(); canvas.translate(block.x, block.y); canvas.rotate(-block.viewRotation);
        if (chip) {
            RectF box = new RectF(-block.width / 2f, -block.height / 2f, block.width / 2f, block.height / 2f);
            RectF shadow = new RectF(box); shadow.offset(2f * density, 3f * density);
            canvas.drawRoundRect(shadow, 12f * density, 12f * density, labelChipShadowPaint);
            canvas.drawRoundRect(box, 12f * density, 12f * density, labelChipPaint);
            canvas.drawRoundRect(box, 12f * density, 12f * density, labelChipStrokePaint);
        }
        exactLabelPaint.setTextAlign(Paint.Align.CENTER); exactLabelPaint.setFakeBoldText(true);
        exactLabelPaint.setTextSize(block.font);
        exactLabelPaint.setColor(chip ? labelPaint.getColor() : Color.rgb(35, 40, 37));
        if (chip) exactLabelPaint.clearShadowLayer();
        else exactLabelPaint.setShadowLayer(3f, 0f, 0f, Color.WHITE);
        // Two lines are centered as a pair: the number line half a line above center and the name
        // one line below it.
        float top = block.name.isEmpty() ? 0f : -block.lineHeight / 2f;
        float baselineOffset = -(exactLabelPaint.ascent() + exactLabelPaint.descent()) / 2f;
        canvas.drawText(block.number, 0f, top + baselineOffset, exactLabelPaint);
        if (!block.name.isEmpty())
            canvas.drawText(block.name, 0f, top + baselineOffset + block.lineHeight, exactLabelPaint);
        canvas.restore();
    }

    private void drawStyledExactLabels(Canvas canvas, TableNode node) {
        // The booking label reuses the main block's rotation, so both stay upright together.
        LabelBlock main = labelBlock(node, getMatrixRotationDegrees(drawMatrix));
        drawStyledBlock(canvas, main, false);
        LabelBlock booking = bookingBlock(node, main);
        if (booking == null) return;
        canvas.save();
        canvas.translate(booking.x, booking.y);
        canvas.rotate( -booking.viewRotation);
        // La etiqueta Reserva no usa el estilo de numero/nombre; permanece uniforme y legible.
        exactLabelPaint.setTextSize(12f);
        exactLabelPaint.setColor(Color.rgb(40, 65, 150));
        canvas.drawText(booking.number, 0f, -(exactLabelPaint.ascent()+exactLabelPaint.descent())/2f, exactLabelPaint);
        canvas.restore();
    }

    private RectF calculateLabelFitBounds() {
        // Starts from the scene rectangle and grows it to include the rotated corners of styled
        // exact tables and every styled label plus 3 units of margin. Everything is computed at
        // the default rotation, the same angle buildBaseMatrix fits with.
        RectF bounds = new RectF(sceneRect);
        for (TableNode table : tableNodes) {
            if (!styledExact(table) && !styledChip(table)) continue;
            if (styledExact(table)) for (float corner : new float[] { 0f, table.width })
                for (float edge : new float[] { 0f, table.height }) {
                    float[] p = TableLayoutGeometry.point(table.left, table.top, table.width,
                            table.height, table.rotation, table.shape, corner, edge);
                    bounds.union(p[0], p[1]);
                }
            LabelBlock block = labelBlock(table, defaultRotationDegrees);
            RectF r = block.bounds(); r.inset(-3f, -3f); bounds.union(r);
            if (styledExact(table)) {
                LabelBlock booking = bookingBlock(table, block);
                if (booking != null) {
                    r = booking.bounds();
                    r.inset(-3f, -3f);
                    bounds.union(r);
                }
            }
        }
        return bounds;
    }

    /** Reconstruye la escena solo si hay etiquetas con estilo; si no, solo redibuja. */
    public void refreshLabelBounds() {
        // Blink state is refreshed first because statuses may have changed.
        updateBlinkingState();
        boolean styled = false;
        for (TableNode table : tableNodes) styled |= styledExact(table) || styledChip(table);
        if (!styled) {
            invalidate();
            return;
        }
        // Passes a copy because setSceneDataInternal clears tableNodes before adding the given
        // list; passing tableNodes itself would empty it.
        setSceneDataPreservingViewport(new ArrayList<>(tableNodes), sceneWidth, sceneHeight, captureViewportState());
    }

    private void drawSeatedGuest(Canvas canvas, boolean reserved) {
        // Draws a small guest figure in chair-local coordinates, shifted up 3 units and scaled by
        // 1.5: a rounded body, a head circle and two arm strokes. The reserved variant replaces
        // one arm with a raised arm ending in a filled, outlined circle.
        canvas.save();
        canvas.translate(0f, -3f);
        canvas.scale(1.5f, 1.5f);
        guestPaint.setStyle(Paint.Style.FILL); guestPaint.setColor(Color.rgb(38,66,92));
        canvas.drawRoundRect(new RectF(-9,-4,9,5),4,4,guestPaint);
        guestPaint.setColor(Color.rgb(246,209,164)); canvas.drawCircle(0,-6,5f,guestPaint);
        guestPaint.setStyle(Paint.Style.STROKE); guestPaint.setStrokeWidth(3.5f); guestPaint.setStrokeCap(Paint.Cap.ROUND);
        if (reserved) {
            canvas.drawLine(7,0,13,-5,guestPaint); canvas.drawLine(13,-5,13,-23,guestPaint);
            guestPaint.setStyle(Paint.Style.FILL); canvas.drawCircle(13,-24,4.5f,guestPaint);
            guestPaint.setStyle(Paint.Style.STROKE); guestPaint.setStrokeWidth(1.2f); guestPaint.setColor(Color.rgb(75,57,42));
            canvas.drawCircle(13,-24,4.5f,guestPaint); guestPaint.setColor(Color.rgb(246,209,164)); guestPaint.setStrokeWidth(3.5f);
        } else canvas.drawLine(7,0,10,6,guestPaint);
        canvas.drawLine(-7,0,-10,6,guestPaint);
        guestPaint.setStyle(Paint.Style.FILL); canvas.restore();
    }

    private RectF getTableRect(TableNode table) {
        // Derives the drawn box from pax. Up to 2 gives a centered square of at least 128; 3 to 4
        // insets by 8% of the shorter side; larger counts use small per-axis insets; then the
        // minimum size is enforced. A 100x80 table with pax 4 insets by 6.4 to 87.2x67.2, then
        // grows to 150x108 about the same center. Returns the shared tempRect.
        tempRect.set(
                table.left,
                table.top,
                table.left + table.width,
                table.top + table.height
        );

        float minimumSize = Math.min(tempRect.width(), tempRect.height());

        if (table.pax <= 2) {
            float circleSize = Math.max(
                    MIN_ROUND_TABLE_SIZE,
                    Math.max(minimumSize, Math.min(tempRect.width(), tempRect.height()))
            );

            float centerX = tempRect.centerX();
            float centerY = tempRect.centerY();

            tempRect.set(
                    centerX - circleSize * 0.5f,
                    centerY - circleSize * 0.5f,
                    centerX + circleSize * 0.5f,
                    centerY + circleSize * 0.5f
            );
        } else if (table.pax <= 4) {
            float inset = Math.min(tempRect.width(), tempRect.height()) * 0.08f;
            tempRect.inset(inset, inset);
        } else if (table.pax <= 6) {
            tempRect.inset(tempRect.width() * 0.04f, tempRect.height() * 0.02f);
        } else {
            tempRect.inset(tempRect.width() * 0.02f, tempRect.height() * 0.05f);
        }

        ensureMinimumTableSize(tempRect, table.pax <= 2);

        return tempRect;
    }

    /**
     * Grows each axis independently about the center to at least the minimum and never shrinks;
     * round tables use 128 on both axes.
     */
    private void ensureMinimumTableSize(RectF rect, boolean isRound) {
        float minWidth = isRound ? MIN_ROUND_TABLE_SIZE : MIN_TABLE_WIDTH;
        float minHeight = isRound ? MIN_ROUND_TABLE_SIZE : MIN_TABLE_HEIGHT;

        float centerX = rect.centerX();
        float centerY = rect.centerY();

        float requiredHalfWidth = Math.max(rect.width() * 0.5f, minWidth * 0.5f);
        float requiredHalfHeight = Math.max(rect.height() * 0.5f, minHeight * 0.5f);

        rect.set(
                centerX - requiredHalfWidth,
                centerY - requiredHalfHeight,
                centerX + requiredHalfWidth,
                centerY + requiredHalfHeight
        );
    }

    /**
     * Gradient from top-left to bottom-right. Occupied and reserved tables use status colors, with
     * the reserved pair switching on blinkPhase. Other tables are colored by pax band: up to 2, up
     * to 4, up to 6, or more.
     */
    private Shader createTableShader(RectF rect, int pax, int status) {
        int startColor;
        int endColor;

        if (status == STATUS_OCCUPIED) {
            startColor = getResources().getColor(R.color.ui_salon_material_ddf7d8);
            endColor = getResources().getColor(R.color.ui_salon_material_4fb86b);
        } else if (status == STATUS_RESERVED) {
            if (blinkPhase) {
                startColor = getResources().getColor(R.color.ui_salon_material_fff0a8);
                endColor = getResources().getColor(R.color.ui_salon_material_d6a226);
            } else {
                startColor = getResources().getColor(R.color.ui_salon_material_cfe8ff);
                endColor = getResources().getColor(R.color.ui_salon_material_48a7ff);
            }
        } else if (pax <= 2) {
            startColor = getResources().getColor(R.color.ui_salon_material_e6eef6);
            endColor = getResources().getColor(R.color.ui_salon_material_9aaec0);
        } else if (pax <= 4) {
            startColor = getResources().getColor(R.color.ui_salon_material_e9d7a7);
            endColor = getResources().getColor(R.color.ui_salon_material_a27b45);
        } else if (pax <= 6) {
            startColor = getResources().getColor(R.color.ui_salon_material_d8c08a);
            endColor = getResources().getColor(R.color.ui_salon_material_896437);
        } else {
            startColor = getResources().getColor(R.color.ui_salon_material_cec6b5);
            endColor = getResources().getColor(R.color.ui_salon_material_7c6655);
        }

        return new LinearGradient(
                rect.left,
                rect.top,
                rect.right,
                rect.bottom,
                startColor,
                endColor,
                Shader.TileMode.CLAMP
        );
    }

    private void drawSeats(Canvas canvas, RectF tableRect, int pax) {
        // Places 1 to 10 chairs evenly on an ellipse outside the table, so pax of 0 or less still
        // gets one. Angles start at the top (-90 degrees, since y grows downward), so pax 4 puts
        // chairs at top, right, bottom and left; a single chair goes below at 90 degrees.
        int count = Math.max(1, Math.min(pax, 10));
        float seatRadius = Math.max(
                10f,
                Math.min(tableRect.width(), tableRect.height()) * 0.12f
        );

        // The ellipse clears the table edge by the seat radius plus a gap of at least 12 units.
        float radiusX = tableRect.width() / 2f
                + seatRadius
                + Math.max(12f, tableRect.width() * 0.07f);

        float radiusY = tableRect.height() / 2f
                + seatRadius
                + Math.max(12f, tableRect.height() * 0.07f);

        float startAngle = count == 1 ? 90f : -90f;
        float step = 360f / count;

        for (int i = 0; i < count; i++) {
            double angle = Math.toRadians(startAngle + i * step);
            float cx = tableRect.centerX() + (float) Math.cos(angle) * radiusX;
            float cy = tableRect.centerY() + (float) Math.sin(angle) * radiusY;

            drawChair(canvas, cx, cy, seatRadius);
        }
    }

    private void drawChair(Canvas canvas, float cx, float cy, float radius) {
        // The chair is an oval 2r wide and 1.5r tall, with a shadow copy offset down-right by 0.2r
        // and 0.26r.
        tempRect2.set(
                cx - radius,
                cy - radius * 0.75f,
                cx + radius,
                cy + radius * 0.75f
        );

        tempRect3.set(tempRect2);
        tempRect3.offset(radius * 0.20f, radius * 0.26f);
        canvas.drawOval(tempRect3, chairShadowPaint);

        chairPaint.setShader(
                new LinearGradient(
                        tempRect2.left,
                        tempRect2.top,
                        tempRect2.right,
                        tempRect2.bottom,
                        getResources().getColor(R.color.ui_salon_material_eff5fa),
                        getResources().getColor(R.color.ui_salon_material_b7c8d5),
                        Shader.TileMode.CLAMP
                )
        );

        canvas.drawOval(tempRect2, chairPaint);
        canvas.drawOval(tempRect2, chairStrokePaint);
    }

    private void drawTableBorder(Canvas canvas, RectF tableRect, float cornerRadius, int status) {
        // Border width is 5.5% of the shorter side clamped to 4..8; a 150x108 table gives 5.94.
        // Three strokes follow: a translucent glow at 1.9x, the status border, then a thin
        // highlight just inside it. Insetting by half the stroke keeps each stroke inside the
        // table, with radii reduced by the same amount and floored at 0.
        float borderWidth = Math.max(
                4f,
                Math.min(8f, Math.min(tableRect.width(), tableRect.height()) * 0.055f)
        );

        int borderColor = resolveStatusColor(status);

        tempRect3.set(tableRect);
        float inset = borderWidth * 0.5f;
        tempRect3.inset(inset, inset);

        tableBorderGlowPaint.setStrokeWidth(borderWidth * 1.9f);
        tableBorderGlowPaint.setColor(Color.argb(80, Color.red(borderColor), Color.green(borderColor), Color.blue(borderColor)));
        canvas.drawRoundRect(
                tempRect3,
                Math.max(0f, cornerRadius - inset),
                Math.max(0f, cornerRadius - inset),
                tableBorderGlowPaint
        );

        tempRect2.set(tableRect);
        tempRect2.inset(inset, inset);
        tableBorderPaint.setStrokeWidth(borderWidth);
        tableBorderPaint.setColor(borderColor);
        canvas.drawRoundRect(
                tempRect2,
                Math.max(0f, cornerRadius - inset),
                Math.max(0f, cornerRadius - inset),
                tableBorderPaint
        );

        float highlightWidth = Math.max(1.5f, borderWidth * 0.35f);
        tempRect3.set(tableRect);
        tempRect3.inset(
                borderWidth + highlightWidth * 0.5f,
                borderWidth + highlightWidth * 0.5f
        );
        tableBorderHighlightPaint.setStrokeWidth(highlightWidth);
        canvas.drawRoundRect(
                tempRect3,
                Math.max(0f, cornerRadius - borderWidth - highlightWidth * 0.5f),
                Math.max(0f, cornerRadius - borderWidth - highlightWidth * 0.5f),
                tableBorderHighlightPaint
        );
    }

    private void drawLabels(Canvas canvas, RectF tableRect, TableNode table) {
        // The title chip above shows the trimmed name, or the number when the name is blank; the
        // pax chip below shows at least "1 pax". Text sizes scale with the shorter side with
        // floors of 18 and 13, and both chips are clamped into the scene.
        String title = table.tableName == null || table.tableName.trim().length() == 0
                ? String.valueOf(table.tableNumber)
                : table.tableName.trim();
        // Formatted with the default locale, so digits follow the device settings.
        String paxLabel = String.format(Locale.getDefault(), "%d pax", Math.max(1, table.pax));

        float titleSize = Math.max(18f, Math.min(tableRect.width(), tableRect.height()) * 0.18f);
        float paxSize = Math.max(13f, Math.min(tableRect.width(), tableRect.height()) * 0.12f);

        labelPaint.setTextSize(titleSize);
        paxPaint.setTextSize(paxSize);

        float titlePadX = 12f * density;
        float titlePadY = 7f * density;

        if (styledChip(table)) {
            drawStyledBlock(canvas, labelBlock(table, getMatrixRotationDegrees(drawMatrix)), true);
        } else {
            float titleWidth = labelPaint.measureText(title) + titlePadX * 2f;
            float titleHeight = textHeight(labelPaint) + titlePadY * 2f;
            float titleLeft = clampChipLeft(tableRect.centerX() - titleWidth * 0.5f, titleWidth);
            float titleTop = clampChipTop(tableRect.top - titleHeight - 10f * density, titleHeight);
            tempRect3.set(titleLeft, titleTop, titleLeft + titleWidth, titleTop + titleHeight);
            drawLabelChip(canvas, tempRect3, title, labelPaint);
        }

        float paxPadX = 9f * density;
        float paxPadY = 5f * density;
        float paxWidth = paxPaint.measureText(paxLabel) + paxPadX * 2f;
        float paxHeight = textHeight(paxPaint) + paxPadY * 2f;
        float paxLeft = clampChipLeft(tableRect.centerX() - paxWidth * 0.5f, paxWidth);
        float paxTop = clampChipTop(tableRect.bottom + 10f * density, paxHeight);
        tempRect3.set(paxLeft, paxTop, paxLeft + paxWidth, paxTop + paxHeight);
        drawLabelChip(canvas, tempRect3, paxLabel, paxPaint);
    }

    private float textHeight(Paint paint) {
        return paint.descent() - paint.ascent();
    }

    /**
     * Keeps a chip 14dp inside the scene's left and right edges, and centers it on the scene when
     * it is wider than that space. For a 1000-wide scene at density 2, left is clamped to 28..(972
     * - width).
     */
    private float clampChipLeft(float left, float chipWidth) {
        float safeMargin = 14f * density;
        float minLeft = sceneRect.left + safeMargin;
        float maxLeft = sceneRect.right - chipWidth - safeMargin;

        if (maxLeft < minLeft) {
            return sceneRect.left + (sceneRect.width() - chipWidth) * 0.5f;
        }

        return clamp(left, minLeft, maxLeft);
    }

    /**
     * Same rule as clampChipLeft, on the vertical axis.
     */
    private float clampChipTop(float top, float chipHeight) {
        float safeMargin = 14f * density;
        float minTop = sceneRect.top + safeMargin;
        float maxTop = sceneRect.bottom - chipHeight - safeMargin;

        if (maxTop < minTop) {
            return sceneRect.top + (sceneRect.height() - chipHeight) * 0.5f;
        }

        return clamp(top, minTop, maxTop);
    }

    /**
     * The shadow is offset by 2dp and 3dp, then fill and stroke use 12dp corners. The baseline
     * shifts by half of ascent plus descent so the text is vertically centered.
     */
    private void drawLabelChip(Canvas canvas, RectF rect, String text, Paint textPaint) {
        RectF shadowRect = new RectF(rect);
        shadowRect.offset(2f * density, 3f * density);
        canvas.drawRoundRect(shadowRect, 12f * density, 12f * density, labelChipShadowPaint);

        canvas.drawRoundRect(rect, 12f * density, 12f * density, labelChipPaint);
        canvas.drawRoundRect(rect, 12f * density, 12f * density, labelChipStrokePaint);

        float centerY = rect.centerY() - ((textPaint.ascent() + textPaint.descent()) * 0.5f);
        canvas.drawText(text, rect.centerX(), centerY, textPaint);
    }

    /**
     * Outline color by status: a muted gray for negative values from hidden Table Manager tables,
     * one color for occupied, a reserved color alternating with blinkPhase, and a neutral color
     * for free or any other value.
     */
    private int resolveStatusColor(int status) {
        if (status < STATUS_FREE) {
            return Color.rgb(140, 150, 160);
        }

        if (status == STATUS_OCCUPIED) {
            return getResources().getColor(R.color.ui_salon_material_3fd280);
        }

        if (status == STATUS_RESERVED) {
            if (blinkPhase) {
                return getResources().getColor(R.color.ui_salon_material_f3c94b);
            }
            return getResources().getColor(R.color.ui_salon_material_48a7ff);
        }

        return Color.rgb(136, 126, 105);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gestureMode = 1;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                downX = lastTouchX;
                downY = lastTouchY;
                downTime = SystemClock.uptimeMillis();
                clickCandidate = true;
                // Keeps parent scroll containers from intercepting the gesture until up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    gestureMode = 2;
                    clickCandidate = false;
                    lastMidX = (event.getX(0) + event.getX(1)) / 2f;
                    lastMidY = (event.getY(0) + event.getY(1)) / 2f;
                    lastSpan = distance(event);
                    lastAngle = angle(event);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                // The pointer-count check keeps a leftover single-finger mode from panning during
                // multi-touch.
                if (gestureMode == 1 && event.getPointerCount() == 1) {
                    float eventX = event.getX();
                    float eventY = event.getY();

                    if (distance(downX, downY, eventX, eventY) > touchSlop) {
                        clickCandidate = false;
                    }

                    float dx = eventX - lastTouchX;
                    float dy = eventY - lastTouchY;
                    userMatrix.postTranslate(dx, dy);
                    lastTouchX = eventX;
                    lastTouchY = eventY;
                    updateMatrices();
                    invalidate();
                    return true;
                }
                if (event.getPointerCount() >= 2) {
                    float midX = (event.getX(0) + event.getX(1)) / 2f;
                    float midY = (event.getY(0) + event.getY(1)) / 2f;
                    float currentSpan = distance(event);
                    float currentAngle = angle(event);

                    // Relative scale since the last move; fingers going from 200 to 220 pixels
                    // apart scale by 1.1 about the previous midpoint. A zero starting span leaves
                    // the scale unchanged.
                    float scale = lastSpan <= 0f ? 1f : currentSpan / lastSpan;
                    if (!Float.isFinite(scale) || scale <= 0f) {
                        scale = 1f;
                    }

                    // Scales and rotates about the previous midpoint, then translates by the
                    // midpoint's movement so the plan follows the fingers.
                    userMatrix.postScale(scale, scale, lastMidX, lastMidY);
                    userMatrix.postRotate(currentAngle - lastAngle, lastMidX, lastMidY);
                    userMatrix.postTranslate(midX - lastMidX, midY - lastMidY);
                    constrainScale();
                    updateMatrices();
                    invalidate();
                    lastMidX = midX;
                    lastMidY = midY;
                    lastSpan = currentSpan;
                    lastAngle = currentAngle;
                }
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // When exactly one finger remains, panning resumes from that finger's position so
                // the plan does not jump. The lifted pointer is still in the event, so the other
                // index is chosen.
                if (event.getPointerCount() - 1 == 1) {
                    int remainingIndex = event.getActionIndex() == 0 ? 1 : 0;
                    lastTouchX = event.getX(remainingIndex);
                    lastTouchY = event.getY(remainingIndex);
                    gestureMode = 1;
                }
                return true;

            case MotionEvent.ACTION_UP:
                // Counts as a tap only if the finger stayed within slop and lifted within 350 ms.
                if (clickCandidate && SystemClock.uptimeMillis() - downTime < 350L) {
                    handleTap(event.getX(), event.getY());
                }
                gestureMode = 0;
                clickCandidate = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                // performClick runs on every release, tap or not, so click listeners fire after
                // each gesture.
                performClick();
                notifyViewportStateChanged();
                return true;

            case MotionEvent.ACTION_CANCEL:
                gestureMode = 0;
                clickCandidate = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                notifyViewportStateChanged();
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Rescales around the view center to bring the user scale back into range; a scale of 7 is
     * multiplied by 6.5/7. The 0.0001 floor avoids dividing by zero for a collapsed matrix.
     */
    private void constrainScale() {
        float scale = getMatrixScale(userMatrix);
        if (scale < MIN_USER_SCALE) {
            float correction = MIN_USER_SCALE / Math.max(scale, 0.0001f);
            userMatrix.postScale(correction, correction, getWidth() / 2f, getHeight() / 2f);
            return;
        }
        if (scale > MAX_USER_SCALE) {
            float correction = MAX_USER_SCALE / scale;
            userMatrix.postScale(correction, correction, getWidth() / 2f, getHeight() / 2f);
        }
    }

    private void notifyViewportStateChanged() {
        if (onViewportStateChangedListener == null) return;
        ViewportState state = captureViewportState();
        if (state != null) onViewportStateChangedListener.onViewportStateChanged(state);
    }

    /**
     * For a matrix of uniform scale s and rotation a, MSCALE_X is s·cos a and MSKEW_Y is s·sin a,
     * so their length is s. With s=2 and a=90°, the entries are (0, 2) and the result is 2.
     */
    private float getMatrixScale(Matrix matrix) {
        matrix.getValues(matrixValues);
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float skewY = matrixValues[Matrix.MSKEW_Y];
        return (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
    }

    /**
     * atan2 of the same two entries gives the rotation a in degrees, from -180 to 180.
     */
    private float getMatrixRotationDegrees(Matrix matrix) {
        matrix.getValues(matrixValues);
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float skewY = matrixValues[Matrix.MSKEW_Y];
        return (float) Math.toDegrees(Math.atan2(skewY, scaleX));
    }

    /**
     * Does nothing without a listener; the point is mapped from view pixels to scene units before
     * hit testing.
     */
    private void handleTap(float x, float y) {
        if (onTableClickListener == null) return;
        float[] point = new float[]{x, y};
        inverseMatrix.mapPoints(point);
        TableNode table = findTableAt(point[0], point[1]);
        if (table != null) onTableClickListener.onTableClick(table);
    }

    /**
     * Two passes run from the last table to the first, so the topmost wins. The first pass tests
     * table bodies: exact tables by their rotated shape, normalized ones by their drawn box grown
     * by 18 units. Only if nothing matches does the second pass test outside styled labels.
     * Non-tables, numbers of 0 or less and inactive Table Manager tables are skipped.
     */
    private TableNode findTableAt(float sceneX, float sceneY) {
        for (int i = tableNodes.size() - 1; i >= 0; i--) {
            TableNode table = tableNodes.get(i);
            if (!table.isTable || table.tableNumber <= 0) continue;
            if (table.tableManagerPresentation && !table.active) continue;
            if (table.exactGeometry) {
                if (TableLayoutGeometry.contains(table.left, table.top, table.width, table.height,
                        table.rotation, table.shape, sceneX, sceneY)) return table;
            } else {
                RectF rect = getTableRect(table);
                tempRect2.set(rect);
                tempRect2.inset(-18f, -18f);
                if (tempRect2.contains(sceneX, sceneY)) return table;
            }
        }
        for (int i = tableNodes.size() - 1; i >= 0; i--) {
            TableNode table = tableNodes.get(i);
            if (table.tableNumber > 0 && !(table.tableManagerPresentation && !table.active)
                    && styledExact(table) && table.labelStyle.outside()
                    && labelBlock(table, getMatrixRotationDegrees(drawMatrix)).contains(sceneX, sceneY)) return table;
        }
        return null;
    }

    /**
     * Uses the first two pointers; with fewer than two the span is 0, which makes the next scale
     * factor 1.
     */
    private float distance(MotionEvent event) {
        if (event.getPointerCount() < 2) return 0f;
        return distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
    }

    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Angle of the line from pointer 0 to pointer 1 in degrees; the change between moves is the
     * rotation applied.
     */
    private float angle(MotionEvent event) {
        if (event.getPointerCount() < 2) return 0f;
        return (float) Math.toDegrees(Math.atan2(
                event.getY(1) - event.getY(0),
                event.getX(1) - event.getX(0)
        ));
    }

    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A measured label: center x and y in scene units, outer width and height, and the view
     * rotation it is counter-rotated by when drawn.
     */
    private static final class LabelBlock {
        String number;
        String name;
        float font;
        float lineHeight;
        float width;
        float height;
        float x;
        float y;
        float viewRotation;

        /** Axis-aligned bounds of the rotated label block. */
        RectF bounds() {
            // The four corners are rotated by -viewRotation, the same turn drawStyledBlock
            // applies, and unioned around the center.
            RectF bounds = new RectF(x, y, x, y);
            float[] xs = { -width / 2f, width / 2f };
            float[] ys = { -height / 2f, height / 2f };
            for (float localX : xs)
                for (float localY : ys) {
                    float[] point = TableLabelStyle.rotate(localX, localY, -viewRotation);
                    bounds.union(x + point[0], y + point[1]);
                }
            return bounds;
        }

        /**
         * Rotating the point by +viewRotation undoes the drawing rotation, so the check becomes an
         * axis-aligned half-size comparison.
         */
        boolean contains(float viewX, float viewY) {
            float[] p = TableLabelStyle.rotate(viewX - x, viewY - y, viewRotation);
            return Math.abs(p[0]) <= width / 2f && Math.abs(p[1]) <= height / 2f;
        }
    }
}
