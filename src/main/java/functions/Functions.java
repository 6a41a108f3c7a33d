/*
 * Lays out a screen as a grid of cells, sizes text to fit its views, and reads JSON values
 * leniently. setCurrentMonitorSize splits the monitor into 20x10 or 10x20 cells, depending on
 * Globals.opt_montar_pantalla_horizontal, and stores the shared currentMonitorCellSize. The cell
 * sizers, setModalSize and the colocar helpers turn cell counts into pixel layout params; the cell
 * sizers that find no cell size yet return without changes. Text fitting waits for layout by
 * posting to the view or listening for it, then binary-searches a pixel size with StaticLayout.
 * The JSON readers turn missing, JSON-null or blank entries into defaults, so callers never need
 * to check presence first.
 */
package functions;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.TextViewCompat;

import com.app.R;

import belriNix.Money;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.Globals;

public class Functions {

    /**
     * Log tag used by the methods that do not take their own tag parameter.
     */
    private static String TAG ="Functions";
    /**
     * Button width and height read by dime_boton_width and dime_boton_height;
     * calcularTamanoBotonesLinearLayout uses locals of the same names and returns its result
     * instead of storing it here.
     */
    public static Integer Boton_W=0;
    public static Integer Boton_H=0;
    /**
     * Within this class these margins appear only in the log messages of
     * colocar_linearLayout_con_tam.
     */
    public static Integer margen_W=0;
    public static Integer margen_H=0;
    /**
     * setMarginsToContainer splits each of these values evenly between the two opposite sides by
     * halving it.
     */
    private static Integer marginX=0;
    private static Integer marginY=0;
    public static int Margen_General=30;
    private static int Margen_General_botones=3;
    /**
     * Both stay null until setCurrentMonitorSize runs; the cell-based sizers check
     * currentMonitorCellSize and do nothing while it is null.
     */
    public static Point currentMonitorSize=null;
    public static Point currentMonitorCellSize=null;
    public static double currentMonitorSizeInches;
    /**
     * Number of grid columns and rows, 10 by 10 until setCurrentMonitorSize sets 20x10 or 10x20;
     * correccion_x, correccion_y and colocar_linearLayout_con_tam read them to resolve negative
     * cell counts.
     */
    public static int currentCellX=10;
    public static int currentCellY=10;

    /**
     * Modal sizes as (columns, rows) of the cell grid, picked by getModalSize; for example FULL in
     * horizontal mode is 20x10, the whole horizontal grid, while FULL vertical is 10x18 on a 10x20
     * grid and leaves two rows free.
     */
    private static final int modalHorizontalFullSizeX = 20;
    private static final int modalHorizontalFullSizeY = 10;
    private static final int modalVerticalFullSizeX = 10;
    private static final int modalVerticalFullSizeY = 18;
    private static final int modalHorizontalMediumSizeX = 16;
    private static final int modalHorizontalMediumSizeY = 8;
    private static final int modalVerticalMediumSizeX = 9;
    private static final int modalVerticalMediumSizeY = 14;
    private static final int modalHorizontalSmallSizeX = 12;
    private static final int modalHorizontalSmallSizeY = 6;
    private static final int modalVerticalSmallSizeX = 9;
    private static final int modalVerticalSmallSizeY = 10;
    /**
     * Padding each inset root had the first time it was seen, so system-bar insets are added to
     * that original value instead of piling up on every insets pass; weak keys let the entry go
     * away with the view.
     */
    private static final WeakHashMap<View, ModalRootPadding> modalRootPaddings = new WeakHashMap<>();

    /**
     * Chooses which trio of modal constants getModalSize returns; FULL also serves as the default
     * branch.
     */
    public enum ModalSizeType {
        FULL,
        MEDIUM,
        SMALL
    }

    public static long timestampMiliSeconds() {
        return System.currentTimeMillis();
    }

    /**
     * Returns 0 when timing is disabled; passing that 0 to elapsedMiliSecondsSince would give the
     * full current clock value rather than a duration.
     */
    public static long timestampMiliSecondsOrZero(boolean enabled) {
        return enabled ? timestampMiliSeconds() : 0L;
    }

    /**
     * Subtracts an offset from now, giving an earlier point in time, while elapsedMiliSecondsSince
     * does the same arithmetic to produce a duration.
     */
    public static long timestampMiliSecondsMinus(long miliSeconds) {
        return timestampMiliSeconds() - miliSeconds;
    }

    public static long elapsedMiliSecondsSince(long startMiliSeconds) {
        return timestampMiliSeconds() - startMiliSeconds;
    }

    /**
     * Normalizes a timestamp by magnitude alone: zero and negative values come back unchanged,
     * 5_000_000_000 (below 1e11) is treated as seconds and becomes 5_000_000_000_000, and anything
     * at or above 1e15 is divided by 1000; values in between are taken as milliseconds already.
     */
    public static long timestampToMiliSeconds(long timestamp) {
        if (timestamp <= 0L) return timestamp;
        // Valores >= 1e15 se tratan como microsegundos y < 1e11 como segundos.
        if (timestamp >= 1_000_000_000_000_000L) {
            return timestamp / 1000L;
        }
        if (timestamp < 100_000_000_000L) {
            return timestamp * 1000L;
        }
        return timestamp;
    }

    /**
     * A blank, non-positive or unparseable size string means automatic sizing, which measures the
     * view after layout and fits its own text to its own box; any other value is applied directly
     * as SP.
     */
    public static void applyFontRules(final TextView textView, final String fontSizeString, final int maxLines) {
        if (textView == null) return;
        // The text is read only for the log line below.
        String itemText = (textView.getText() != null) ? textView.getText().toString() : "";
        // Escribir los mensajes en log
        AppLog.d(TAG, "applyFontRules → itemText: " + itemText + "-->" + fontSizeString);


        boolean useAutomaticSize = isAutomaticFontSize(fontSizeString);

        // Forzar que el TextView no tenga tamaño fijo ni se auto-ajuste
        if (useAutomaticSize) {
            // Platform autosizing is turned off so it cannot override the fixed pixel size chosen
            // after measuring.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            // A maxLines of 0 or less is raised to 1 here and in the measuring call, so at least
            // one line is always allowed.
            textView.setMaxLines(Math.max(1, maxLines));
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setIncludeFontPadding(false);

            // Esperar a que se haya dibujado para medir el ancho y alto
            textView.post(new Runnable() {
                @Override
                public void run() {
                    // The view's own width and height are passed as the only text box, so the
                    // result is the largest size at which its text fits in both.
                    int textSizePx = calculateUniformTextSizePx(
                            textView,
                            Collections.<CharSequence>singletonList(textView.getText()),
                            Collections.singletonList(Integer.valueOf(textView.getWidth())),
                            textView.getHeight(),
                            Math.max(1, maxLines)
                    );
                    applyFixedTextSizePx(textView, textSizePx, Math.max(1, maxLines));
                }
            });
        } else {
            // Quitar cualquier auto-size previo
            TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
            // Only positive integers reach this branch, because isAutomaticFontSize sends
            // everything else down the automatic path; unlike that path, maxLines is passed
            // through without clamping.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, safeParseInt(fontSizeString, 16));
            textView.setMaxLines(maxLines);
        }
    }

    /**
     * True for null, whitespace-only, "0", "-5", "abc" and "12.5" (not an Integer, so the -1
     * fallback applies); "14" returns false.
     */
    public static boolean isAutomaticFontSize(String fontSizeString) {
        return fontSizeString == null
                || fontSizeString.trim().equals("")
                || safeParseInt(fontSizeString.trim(), -1) <= 0;
    }

    /**
     * Receives the pixel size of one grid cell from calculateCellSizeFromGrid, once per call,
     * after the view has been laid out.
     */
    public interface CellSizeCallback {
        void onCalculated(int cellWidth, int cellHeight);
    }

    /**
     * Binary-searches the pixel text size between 1 and the usable height for the largest size at
     * which allTextsFit accepts every text; for a usable height of 40 it tries 20, and if that
     * fits it raises the low bound to 21 and tries 30, narrowing until low passes high. Invalid or
     * empty input, or a non-positive height, returns 1 without measuring.
     */
    public static int calculateUniformTextSizePx(TextView reference,
                                                 List<? extends CharSequence> texts,
                                                 List<Integer> textWidths,
                                                 int availableHeightPx,
                                                 int maxLines) {
        if (reference == null || texts == null || textWidths == null || texts.isEmpty() || availableHeightPx <= 0) {
            return 1;
        }

        // Vertical compound padding (padding plus drawables) is removed from the box, with a floor
        // of 1px.
        int availableHeight = Math.max(1, availableHeightPx - reference.getCompoundPaddingTop() - reference.getCompoundPaddingBottom());
        int low = 1;
        int high = Math.max(1, availableHeight);
        int bestSize = 1;
        // A copy of the paint is used so trial sizes never change the text size of the reference
        // view itself.
        TextPaint paint = new TextPaint(reference.getPaint());

        while (low <= high) {
            int candidate = (low + high) / 2;
            paint.setTextSize(candidate);
            if (allTextsFit(reference, paint, texts, textWidths, availableHeight, Math.max(1, maxLines))) {
                bestSize = candidate;
                low = candidate + 1;
            } else {
                high = candidate - 1;
            }
        }

        return Math.max(1, bestSize);
    }

    /**
     * Lays out each text at the trial size in its own width and rejects the size as soon as one
     * text needs more than maxLines lines or more height than allowed; texts and widths are paired
     * by index up to the shorter list.
     */
    private static boolean allTextsFit(TextView reference, TextPaint paint, List<? extends CharSequence> texts,
                                       List<Integer> textWidths, int availableHeight, int maxLines) {
        int count = Math.min(texts.size(), textWidths.size());
        for (int i = 0; i < count; i++) {
            CharSequence text = texts.get(i);
            // Empty texts are skipped, so they never force a smaller size on the others.
            if (TextUtils.isEmpty(text)) continue;

            // Horizontal compound padding of the reference view is taken from every width, floored
            // at 1px.
            int width = Math.max(1, textWidths.get(i) - reference.getCompoundPaddingLeft() - reference.getCompoundPaddingRight());
            // The trial layout uses the reference view's line spacing and font-padding setting, so
            // its height is computed with the same parameters the view uses.
            StaticLayout layout = new StaticLayout(
                    text,
                    paint,
                    width,
                    Layout.Alignment.ALIGN_CENTER,
                    reference.getLineSpacingMultiplier(),
                    reference.getLineSpacingExtra(),
                    reference.getIncludeFontPadding()
            );

            if (layout.getLineCount() > maxLines || layout.getHeight() > availableHeight) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only ever shrinks a label: the new size is the smallest of the current size, the size that
     * fits the view's box in two lines, and the size at which the longest word fits on a single
     * line. The work runs once now via post and again after every layout change of the view.
     */
    public static void fitButtonLabel(final TextView textView) {
        final Runnable applyMeasuredSize = () -> {
            int availableWidth = textView.getWidth() - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight();
            // Nothing is done until the view has real size and some text, so early calls before
            // layout are harmless.
            if (availableWidth <= 1 || textView.getHeight() <= 1 || TextUtils.isEmpty(textView.getText())) {
                return;
            }

            int heightFont = calculateUniformTextSizePx(
                    textView,
                    Collections.<CharSequence>singletonList(textView.getText()),
                    Collections.singletonList(Integer.valueOf(textView.getWidth())),
                    textView.getHeight(),
                    2
            );

            int widthFont = Math.min((int) textView.getTextSize(), heightFont);
            float longestWordWidth = 0f;
            // Words are split on whitespace and measured with the view's paint at its current text
            // size, so the widest word can be found without a layout.
            for (String word : textView.getText().toString().split("\\s+")) {
                longestWordWidth = Math.max(longestWordWidth, textView.getPaint().measureText(word));
            }

            // Width is scaled in proportion to text size: at 40px with 100px available and a
            // longest word of 147px the size becomes floor(40*98/147)=26; the 2px slack keeps the
            // word a little short of the edge.
            if (longestWordWidth > availableWidth - 2) {
                widthFont = Math.min(widthFont, (int) Math.floor((textView.getTextSize() * (availableWidth - 2)) / longestWordWidth));
            }

            // Applying only when at least half a pixel smaller means the layout change this
            // triggers reruns the check, finds the current size already fits, and stops.
            if (widthFont < textView.getTextSize() - 0.5f) {
                applyFixedTextSizePx(textView, Math.max(1, widthFont), 2);
            }
        };

        // A view tag marks views that already have the listener, so repeated calls do not stack
        // listeners; the listener keeps the Runnable of the first call, which reads the view
        // afresh each time.
        if (textView.getTag(R.id.button_label_fit_listener) == null) {
            textView.setTag(R.id.button_label_fit_listener, Boolean.TRUE);
            textView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    applyMeasuredSize.run());
        }
        textView.post(applyMeasuredSize);
    }

    /**
     * Fixes the size in pixels with autosizing off, no font padding, end ellipsis and at least one
     * line; a size below 1 is raised to 1.
     */
    public static void applyFixedTextSizePx(TextView textView, int textSizePx, int maxLines) {
        if (textView == null) return;
        TextViewCompat.setAutoSizeTextTypeWithDefaults(textView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
        textView.setIncludeFontPadding(false);
        textView.setMaxLines(Math.max(1, maxLines));
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(1, textSizePx));
    }

    public static void applyUniformFontRules(final List<? extends TextView> textViews,
                                             final String fontSizeString,
                                             final int maxLines) {
        // A ratio of 1.0 leaves the size uncapped, because the cap below only applies to ratios
        // strictly between 0 and 1.
        applyUniformFontRules(textViews, fontSizeString, maxLines, 1.0f);
    }

    /**
     * Gives a group of views one common size: with a fixed size each view gets applyFontRules,
     * otherwise one size is computed so every laid-out label fits its own width within the
     * smallest height of the group.
     */
    public static void applyUniformFontRules(final List<? extends TextView> textViews,
                                             final String fontSizeString,
                                             final int maxLines,
                                             final float maxSizeToHeightRatio) {
        if (textViews == null || textViews.isEmpty()) return;

        if (!isAutomaticFontSize(fontSizeString)) {
            for (TextView textView : textViews) {
                applyFontRules(textView, fontSizeString, maxLines);
            }
            return;
        }

        // The first view provides both the message queue and the paint used for measuring every
        // label.
        final TextView anchor = textViews.get(0);
        anchor.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<CharSequence> labels = new ArrayList<>();
                ArrayList<Integer> widths = new ArrayList<>();
                int minHeight = Integer.MAX_VALUE;

                for (TextView textView : textViews) {
                    // Views with no size yet are left out of the measurement but still receive the
                    // final size below.
                    if (textView == null || textView.getWidth() <= 0 || textView.getHeight() <= 0) continue;
                    labels.add(textView.getText());
                    widths.add(Integer.valueOf(textView.getWidth()));
                    minHeight = Math.min(minHeight, textView.getHeight());
                }

                if (labels.isEmpty() || minHeight == Integer.MAX_VALUE) return;
                int textSizePx = calculateUniformTextSizePx(anchor, labels, widths, minHeight, Math.max(1, maxLines));
                // The size is capped to a share of the smallest height; with minHeight 60 and
                // ratio 0.5 the cap is 30px.
                if (maxSizeToHeightRatio > 0f && maxSizeToHeightRatio < 1f) {
                    int maxSizeForHeight = Math.max(1, Math.round(minHeight * maxSizeToHeightRatio));
                    textSizePx = Math.min(textSizePx, maxSizeForHeight);
                }
                for (TextView textView : textViews) {
                    applyFixedTextSizePx(textView, textSizePx, Math.max(1, maxLines));
                }
            }
        });
    }

    /**
     * Integers only: "12.5" or "x" yield the default.
     */
    private static int safeParseInt(String value, int defaultValue) {
        return mathIntegerFromString(value, defaultValue);
    }

    /**
     * Missing keys, JSON null and blank values all give "", and other values are turned into
     * trimmed text, so {"a":"  x "} gives "x" and {"a":5} gives "5".
     */
    public static String jsonString(JSONObject item, String key) {
        Object raw = jsonValue(item, key);
        if (raw == null || JSONObject.NULL.equals(raw)) return "";
        return withDefault(String.valueOf(raw), "");
    }

    /**
     * The empty string is caught first so the default is returned directly; the int cast of the
     * parsed number truncates toward zero, so a parsed 3.9 becomes 3.
     */
    public static int jsonInt(JSONObject item, String key, int defaultValue) {
        String value = jsonString(item, key);
        if (value.equals("")) return defaultValue;
        return (int) Money.parseOrDefault(value, defaultValue);
    }

    public static double jsonDouble(JSONObject item, String key, double defaultValue) {
        return Money.parseOrDefault(jsonString(item, key), defaultValue);
    }

    /**
     * A missing, null or blank value counts as false.
     */
    public static boolean jsonBoolean(JSONObject item, String key) {
        Boolean raw = jsonBooleanValue(item, key);
        return raw != null && raw;
    }

    /**
     * Keeps three states: null means the key is absent, JSON null or blank.
     */
    public static Boolean jsonBooleanValue(JSONObject item, String key) {
        return parseBooleanValue(jsonValue(item, key));
    }

    public static Object jsonValue(JSONObject item, String key) {
        // has() is checked first so a missing key returns null rather than whatever opt would
        // give.
        if (item == null || key == null || !item.has(key)) return null;
        return item.opt(key);
    }

    /**
     * Blank text is turned into null before Globals.toBoolean sees it; the original object, not
     * the trimmed string, is what gets converted.
     */
    public static Boolean parseBooleanValue(Object raw) {
        if (raw == null || JSONObject.NULL.equals(raw)) return null;
        String value = String.valueOf(raw).trim();
        if (value.equals("")) return null;
        return Globals.toBoolean(raw, false);
    }

    /**
     * Tries the keys in order and returns the first value that is present, not JSON null and not
     * blank, trimmed; with keys ("code","id"), code "" and id 7 the result is "7". Null keys are
     * skipped and nothing found gives "".
     */
    public static String firstNonEmpty(JSONObject item, String... keys) {
        if (item == null || keys == null) return "";
        for (String key : keys) {
            if (key == null) continue;
            if (item.has(key) && !item.isNull(key)) {
                String value = String.valueOf(item.opt(key));
                if (value != null && !value.trim().equals("")) return value.trim();
            }
        }
        return "";
    }

    /**
     * The snake_case key is only looked up in item and the camelCase key only in pendingItem,
     * never the other way round.
     */
    public static String firstNonEmptyPair(JSONObject item, JSONObject pendingItem, String snakeKey, String camelKey) {
        String value = firstNonEmpty(item, snakeKey);
        if (!value.equals("")) return value;
        return firstNonEmpty(pendingItem, camelKey);
    }

    /**
     * item is checked before pendingItem under the same key; an empty result parses the default's
     * own text, and non-integers such as "2.5" fall back to the default through the catch.
     */
    public static int intFromJson(JSONObject item, JSONObject pendingItem, String key, int defaultValue) {
        String value = firstNonEmpty(item, key);
        if (value.equals("")) value = firstNonEmpty(pendingItem, key);
        try {
            return Integer.valueOf(value != null && !value.trim().equals("") ? value.trim() : String.valueOf(defaultValue));
        } catch (Exception error) {
            return defaultValue;
        }
    }

    /**
     * Same parsing as intFromJson, but over several keys of one object in order.
     */
    public static int intFromJsonKeys(JSONObject item, int defaultValue, String... keys) {
        String value = firstNonEmpty(item, keys);
        try {
            return Integer.valueOf(value != null && !value.trim().equals("") ? value.trim() : String.valueOf(defaultValue));
        } catch (Exception error) {
            return defaultValue;
        }
    }

    /**
     * Unparseable or missing values give the default through longValue.
     */
    public static long longFromJsonKeys(JSONObject item, long defaultValue, String... keys) {
        return longValue(firstNonEmpty(item, keys), defaultValue);
    }

    /**
     * Looks in item, then pendingItem, and hands the text, possibly "", to Money.parseOrDefault
     * with the default.
     */
    public static double doubleFromJson(JSONObject item, JSONObject pendingItem, String key, double defaultValue) {
        String value = firstNonEmpty(item, key);
        if (value.equals("")) value = firstNonEmpty(pendingItem, key);
        return Money.parseOrDefault(value, defaultValue);
    }

    /**
     * Trims before parsing; "12.0" or "abc" return the default.
     */
    public static long longValue(String value, long defaultValue) {
        if (value == null || value.trim().equals("")) return defaultValue;
        try {
            return Long.valueOf(value.trim());
        } catch (Exception error) {
            return defaultValue;
        }
    }

    /**
     * Returns the trimmed value, or the default when the value is null or whitespace.
     */
    public static String withDefault(String value, String defaultValue) {
        return value == null || value.trim().equals("") ? defaultValue : value.trim();
    }

    public static boolean jsonBool(Object value) {
        return Globals.toBoolean(value);
    }

    /**
     * The first key that is present and not JSON null decides the result even if its value is
     * blank or unrecognised; the default only applies when no key matches.
     */
    public static boolean jsonBoolDefault(JSONObject item, boolean defaultValue, String... keys) {
        if (item == null || keys == null) return defaultValue;
        for (String key : keys) {
            if (key == null) continue;
            if (item.has(key) && !item.isNull(key)) return jsonBool(item.opt(key));
        }
        return defaultValue;
    }

    /**
     * The blank test trims, but the value is stored exactly as given, with its surrounding spaces.
     */
    public static void putStringIfNotEmpty(JSONObject target, String key, String value) throws JSONException {
        if (target == null || key == null || value == null || value.trim().equals("")) return;
        target.put(key, value);
    }

    /**
     * Copies the raw value under a possibly different key; a missing or JSON-null source leaves
     * the target unchanged.
     */
    public static void copyJsonValue(JSONObject source, JSONObject target, String sourceKey, String targetKey) throws JSONException {
        if (source == null || target == null || !source.has(sourceKey) || source.isNull(sourceKey)) return;
        target.put(targetKey, source.opt(sourceKey));
    }

    /**
     * Returns a new Point on each call, so callers may change it without touching the constants.
     */
    public static Point getModalSize(ModalSizeType type, boolean horizontal) {
        switch (type) {
            case MEDIUM:
                return horizontal
                        ? new Point(modalHorizontalMediumSizeX, modalHorizontalMediumSizeY)
                        : new Point(modalVerticalMediumSizeX, modalVerticalMediumSizeY);
            case SMALL:
                return horizontal
                        ? new Point(modalHorizontalSmallSizeX, modalHorizontalSmallSizeY)
                        : new Point(modalVerticalSmallSizeX, modalVerticalSmallSizeY);
            case FULL:
            default:
                return horizontal
                        ? new Point(modalHorizontalFullSizeX, modalHorizontalFullSizeY)
                        : new Point(modalVerticalFullSizeX, modalVerticalFullSizeY);
        }
    }

    /**
     * Shows the modal and sizes it to its cell count, clipped to the visible part of the window.
     * Two paths do the same work: the insets listener on each insets pass, and one posted run for
     * when insets are not dispatched. Both share one state object, so onPlaced is posted on first
     * placement and later only when the size changes. The listener replaces any other insets
     * listener set on that root view.
     */
    public static void setModalSize(final String logTag,
                                    final ModalSizeType type,
                                    final LinearLayout modalLayout,
                                    final Runnable onPlaced) {
        // Orientation is read at call time; a later change of the flag does not alter the cell
        // counts captured for this modal.
        final Point modalCells = getModalSize(type, Globals.opt_montar_pantalla_horizontal);
        final int horizontalCells = modalCells.x;
        final int verticalCells = modalCells.y;

        Point monitor = currentMonitorSize;
        AppLog.d(logTag,"setModalSize" + Globals.opt_montar_pantalla_horizontal + "(" + ( monitor == null ? "sin monitor" : monitor.x + "x" + monitor.y ) + ")");
        
        // Made visible before measuring so the modal takes part in the coming layout passes.
        modalLayout.setVisibility(View.VISIBLE);
        final View insetRoot = findModalInsetRoot(modalLayout);
        // One state per call, shared by both sizing paths, tracks whether onPlaced has run and the
        // last size applied.
        final ModalSizeState state = new ModalSizeState();

        ViewCompat.setOnApplyWindowInsetsListener(insetRoot, (view, insets) -> {
            applyVisibleSystemBarPadding(view, insets);
            applyModalSizeInsideVisibleArea(logTag, modalLayout, insetRoot, horizontalCells, verticalCells, state, onPlaced);
            // The insets received are returned unchanged.
            return insets;
        });
        ViewCompat.requestApplyInsets(insetRoot);
        // getRootWindowInsets can be null before the view is attached; the padding step is skipped
        // then but the size is still applied.
        insetRoot.post(() -> {
            WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(insetRoot);
            if (rootInsets != null) {
                applyVisibleSystemBarPadding(insetRoot, rootInsets);
            }
            applyModalSizeInsideVisibleArea(logTag, modalLayout, insetRoot, horizontalCells, verticalCells, state, onPlaced);
        });
    }

    /**
     * Buscamos el padre real del modal si modal contemple el espacio de las barras del sistema
     */
    private static View findModalInsetRoot(View modalLayout) {
        // The window's content frame is preferred, then the direct parent, and finally the modal
        // itself when it has no parent view.
        View content = modalLayout.getRootView().findViewById(android.R.id.content);
        if (content != null) return content;
        if (modalLayout.getParent() instanceof View) return (View) modalLayout.getParent();
        return modalLayout;
    }

    /**
     * Nos aseguramos de mantener los paddings laterales de la raiz si existieran y sumar solo los insets  correspondientes a la parte invisible
     */
    private static void applyVisibleSystemBarPadding(View root, WindowInsetsCompat insets) {
        // Pads the root only by the part of each system bar or cutout that actually overlaps it: a
        // 60px status bar over a root at y=0 adds 60, a root starting at y=24 adds 36, and one
        // starting at y=80 adds nothing. The result is added to the padding saved the first time
        // this root was seen.
        if (root == null || insets == null) return;

        ModalRootPadding basePadding = modalRootPaddings.get(root);
        if (basePadding == null) {
            basePadding = new ModalRootPadding(root);
            modalRootPaddings.put(root, basePadding);
        }

        Insets systemInsets = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout()
        );

        // Both positions are measured in window coordinates, so their difference is the root's
        // offset from the top-left of its window's root view.
        View rootView = root.getRootView();
        int[] rootLocation = new int[2];
        int[] rootViewLocation = new int[2];
        root.getLocationInWindow(rootLocation);
        rootView.getLocationInWindow(rootViewLocation);

        int rootLeft = rootLocation[0] - rootViewLocation[0];
        int rootTop = rootLocation[1] - rootViewLocation[1];
        int rootRight = rootLeft + root.getWidth();
        int rootBottom = rootTop + root.getHeight();
        // Right and bottom edges of the area not covered by insets; with a 1920px wide window and
        // a 48px right inset the edge is 1872, so a root reaching 1920 gets 48px extra padding on
        // the right.
        int windowRight = rootView.getWidth() - systemInsets.right;
        int windowBottom = rootView.getHeight() - systemInsets.bottom;

        int leftInset = Math.min(systemInsets.left, Math.max(0, systemInsets.left - rootLeft));
        int topInset = Math.min(systemInsets.top, Math.max(0, systemInsets.top - rootTop));
        int rightInset = Math.min(systemInsets.right, Math.max(0, rootRight - windowRight));
        int bottomInset = Math.min(systemInsets.bottom, Math.max(0, rootBottom - windowBottom));

        int targetLeft = basePadding.left + leftInset;
        int targetTop = basePadding.top + topInset;
        int targetRight = basePadding.right + rightInset;
        int targetBottom = basePadding.bottom + bottomInset;

        // Padding is only set when it differs, which avoids a new layout request on every insets
        // pass.
        if (root.getPaddingLeft() != targetLeft
                || root.getPaddingTop() != targetTop
                || root.getPaddingRight() != targetRight
                || root.getPaddingBottom() != targetBottom) {
            root.setPadding(targetLeft, targetTop, targetRight, targetBottom);
        }
    }

    /**
     * Wants columns times cell width by rows times cell height and clips that to the root's
     * content box: with 96x108 cells a horizontal MEDIUM modal (16x8) wants 1536x864, and a box
     * only 800px high cuts the height to 800. Without a cell size it falls back to the root's full
     * size.
     */
    private static void applyModalSizeInsideVisibleArea(final String logTag,
                                                        final LinearLayout modalLayout,
                                                        final View root,
                                                        final int horizontalCells,
                                                        final int verticalCells,
                                                        final ModalSizeState state,
                                                        final Runnable onPlaced) {
        Point monitorCell = currentMonitorCellSize;
        final int preferredWidth = monitorCell == null ? root.getWidth() : horizontalCells * monitorCell.x;
        final int preferredHeight = monitorCell == null ? root.getHeight() : verticalCells * monitorCell.y;

        final int availableWidth = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
        final int availableHeight = root.getHeight() - root.getPaddingTop() - root.getPaddingBottom();

        // A content box of zero or less, as before layout, is ignored so the preferred size is
        // used as is.
        final int maxWidth = availableWidth > 0 ? Math.min(preferredWidth, availableWidth) : preferredWidth;
        final int maxHeight = availableHeight > 0 ? Math.min(preferredHeight, availableHeight) : preferredHeight;

        // Sizes are floored at 1px so the modal never collapses to zero or goes negative.
        final int finalWidth = Math.max(1, maxWidth);
        final int finalHeight = Math.max(1, maxHeight);

        ViewGroup.LayoutParams params = modalLayout.getLayoutParams();
        // A modal with no params yet gets generic ones with the computed size.
        if (params == null) {
            params = new ViewGroup.LayoutParams(finalWidth, finalHeight);
        }

        boolean changed = params.width != finalWidth || params.height != finalHeight;
        params.width = finalWidth;
        params.height = finalHeight;
        modalLayout.setLayoutParams(params);

        // The last size is kept in the shared state as well, so a size change seen by either path
        // counts even when the params already held it.
        boolean resizeStateChanged = state.lastWidth != finalWidth || state.lastHeight != finalHeight;
        state.lastWidth = finalWidth;
        state.lastHeight = finalHeight;

        AppLog.d(logTag, "setModalSize visible=" + finalWidth + "x" + finalHeight
                + " available=" + availableWidth + "x" + availableHeight);

        // onPlaced is posted to the modal's queue on first placement and whenever the size
        // changes, so it never runs inside the insets dispatch itself.
        if (!state.callbackDelivered || changed || resizeStateChanged) {
            state.callbackDelivered = true;
            modalLayout.post(() -> {
                if (onPlaced != null) onPlaced.run();
            });
        }
    }

    /**
     * The -1 starting sizes make the first placement count as a size change.
     */
    private static class ModalSizeState {
        boolean callbackDelivered = false;
        int lastWidth = -1;
        int lastHeight = -1;
    }

    /**
     * Snapshot of a root view's padding taken when applyVisibleSystemBarPadding first meets that
     * view.
     */
    private static class ModalRootPadding {
        final int left;
        final int top;
        final int right;
        final int bottom;

        ModalRootPadding(View root) {
            this.left = root.getPaddingLeft();
            this.top = root.getPaddingTop();
            this.right = root.getPaddingRight();
            this.bottom = root.getPaddingBottom();
        }
    }

    /**
     * Sets the grid to 20x10 cells in horizontal mode and 10x20 otherwise and divides the monitor
     * by it: 1920x1080 horizontal gives 96x108 cells. Integer division drops remainders, so a
     * 1366px width gives 68px cells covering 1360px.
     */
    public static void setCurrentMonitorSize(Point monitorSize) {
        currentMonitorSize = monitorSize;
        currentCellX = Globals.opt_montar_pantalla_horizontal ? 20 : 10;
        currentCellY = Globals.opt_montar_pantalla_horizontal ? 10 : 20;
        int cellWidth = monitorSize.x / currentCellX;
        int cellHeight = monitorSize.y / currentCellY;
        AppLog.d(TAG,"setCurrentMonitorSize monitorSize.x,y=(" + monitorSize.x + "x" + monitorSize.y + ")  cellWidth.x,y=(" + cellWidth + "x" + cellHeight + ")");
        currentMonitorCellSize = new Point(cellWidth, cellHeight);
    }

    /**
     * No-op until setCurrentMonitorSize has run; otherwise cells times cell size, so 4x2 cells at
     * 96x108 gives 384x216, with new generic params when the view has none.
     */
    public static void setLinearLayoutSizeInCell(LinearLayout container, int cellsX, int cellsY) {

        if (currentMonitorCellSize == null) {
            return;
        }

        int finalWidth;
        int finalHeight;

        finalWidth= currentMonitorCellSize.x * cellsX ;
        finalHeight= currentMonitorCellSize.y * cellsY;

        ViewGroup.LayoutParams params = container.getLayoutParams();

        if (params == null) {
            params = new ViewGroup.LayoutParams(finalWidth, finalHeight);
        } else {
            params.width = finalWidth;
            params.height = finalHeight;
        }
        AppLog.d(TAG,"setLinearLayoutSizeInCell aplicado(" + finalWidth + "x" + finalHeight + ")");
        container.setLayoutParams(params);
    }

    /**
     * Same cell arithmetic as setLinearLayoutSizeInCell, applied to a button.
     */
    public static void setButtonSizeInCell(Button btn, int cellsX, int cellsY) {

        if (currentMonitorCellSize == null)
            return;

        int finalWidth = currentMonitorCellSize.x * cellsX;
        int finalHeight = currentMonitorCellSize.y * cellsY;

        ViewGroup.LayoutParams params = btn.getLayoutParams();

        if (params == null) {
            params = new ViewGroup.LayoutParams(finalWidth, finalHeight);
        } else {
            params.width = finalWidth;
            params.height = finalHeight;
        }
        AppLog.d(TAG,"setButtonSizeInCell aplicado(" + finalWidth + "x" + finalHeight + ")");

        btn.setLayoutParams(params);
    }

    /**
     * Uses the cell size passed in rather than the shared one, so it works before
     * setCurrentMonitorSize has run.
     */
    public static void setTextViewSizeFromCell(
            TextView tv,
            int cellsX,
            int cellsY,
            int cellW,
            int cellH
    ) {
        if (tv == null) return;

        int finalWidth = cellW * cellsX;
        int finalHeight = cellH * cellsY;

        ViewGroup.LayoutParams params = tv.getLayoutParams();

        if (params == null) {
            params = new ViewGroup.LayoutParams(finalWidth, finalHeight);
        } else {
            params.width = finalWidth;
            params.height = finalHeight;
        }

        tv.setLayoutParams(params);
    }

    /**
     * Half of each stored margin goes to each opposite side; marginX of 10 gives 5px left and 5px
     * right. The cast throws ClassCastException when the view's params are not MarginLayoutParams.
     */
    public static void setMarginsToContainer(LinearLayout cont){
        if(cont==null) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cont.getLayoutParams();
        if (params == null) return;
        params.setMargins(marginX/2, marginY/2, marginX/2, marginY/2);
        cont.setLayoutParams(params);
    }

    /**
     * With cero_match_parent, a count of 0 on an axis means MATCH_PARENT; without it, 0 gives a
     * size of 0px on that axis.
     */
    public static void setLinearLayoutSizeInCell(String TAG, LinearLayout container, int cellsX, int cellsY,boolean cero_match_parent, String p_szCaption) {
        if (currentMonitorCellSize == null) {
            return;
        }

        int finalWidth;
        int finalHeight;

        if(cero_match_parent && cellsX == 0) {
            finalWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            AppLog.d(TAG,"setLinearLayoutSizeInCell → Inicio: " + p_szCaption + "-->" + cellsX + "x" + cellsY + " A actual width=" + finalWidth);
        } else {
            finalWidth = currentMonitorCellSize.x * cellsX;
            AppLog.d(TAG,"setLinearLayoutSizeInCell → Inicio: " + p_szCaption  + "-->" + cellsX + "x" + cellsY + " B actual width=" + finalWidth);
        }

        if(cero_match_parent && cellsY == 0) {
            finalHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            finalHeight = currentMonitorCellSize.y * cellsY;
        }

        ViewGroup.LayoutParams params = container.getLayoutParams();
        if(params == null) {
            params = new ViewGroup.LayoutParams(finalWidth, finalHeight);
        } else {
            params.width = finalWidth;
            params.height = finalHeight;
        }

        AppLog.d(TAG,"setLinearLayoutSizeInCell → aplicado: " + p_szCaption + "-->" + finalWidth +  "x" + finalHeight );
        container.setLayoutParams(params);
    }

    /**
     * FrameLayout version of the sizing above; when the view has no params it gets
     * FrameLayout.LayoutParams.
     */
    public static void setFrameLayoutSizeInCell(
            FrameLayout container,
            int cellsX,
            int cellsY,
            boolean cero_match_parent,
            String TAG
    ) {
        if (currentMonitorCellSize == null) {
            return;
        }

        int finalWidth;
        int finalHeight;

        if (cero_match_parent && cellsX == 0) {
            finalWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            finalWidth = currentMonitorCellSize.x * cellsX;
        }

        if (cero_match_parent && cellsY == 0) {
            finalHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            finalHeight = currentMonitorCellSize.y * cellsY;
        }

        ViewGroup.LayoutParams params = container.getLayoutParams();

        if (params == null) {
            params = new FrameLayout.LayoutParams(finalWidth, finalHeight);
        } else {
            params.width = finalWidth;
            params.height = finalHeight;
        }

        container.setLayoutParams(params);
    }

    // esto redimensiona un linear dentro de otro linear usando medida en celdas nx,ny, ocupando ox, oy celdas...
    public static void resizeInternalLinearLayout(
            String TAG,
            LinearLayout container,
            LinearLayout internalLinearLayout,
            int totalCellsX,
            int totalCellsY,
            int occupyCellsX,
            int occupyCellsY,
            Runnable onFinish
    ) {

        // Sizes a child layout to a share of its container: after the container's margins are
        // subtracted, its size is split into totalCells and the child occupies occupyCells of
        // them; a 1000px container with 20px of margins and 8 columns gives 120px cells, so 3
        // columns make 360px. Until the container has size the call reposts itself, once per run
        // of the queue.
        if (container == null || internalLinearLayout == null) {
            AppLog.d(TAG, "resizeInternalLinearLayout Error salgo" );
            return;
        }

        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();

        // 🔒 Si aún no hay layout, reintentar en el siguiente frame
        if (containerWidth == 0 || containerHeight == 0) {
            container.post(() ->
                    resizeInternalLinearLayout(
                            TAG,
                            container,
                            internalLinearLayout,
                            totalCellsX,
                            totalCellsY,
                            occupyCellsX,
                            occupyCellsY,
                            onFinish
                    )
            );
            return;
        }

        // The cast requires the container's params to be MarginLayoutParams; null params simply
        // mean no margins are subtracted.
        ViewGroup.MarginLayoutParams containerParams =
                (ViewGroup.MarginLayoutParams) container.getLayoutParams();

        int horizontalMargins = 0;
        int verticalMargins = 0;

        if (containerParams != null) {
            horizontalMargins =
                    containerParams.leftMargin + containerParams.rightMargin;
            verticalMargins =
                    containerParams.topMargin + containerParams.bottomMargin;
        }

        int availableWidth = containerWidth - horizontalMargins;
        int availableHeight = containerHeight - verticalMargins;

        int cellWidth = availableWidth / totalCellsX;
        int cellHeight = availableHeight / totalCellsY;

        int finalWidth = cellWidth * occupyCellsX;
        int finalHeight = cellHeight * occupyCellsY;

        // The child must carry LinearLayout.LayoutParams, as it would inside a LinearLayout, or
        // this cast throws.
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) internalLinearLayout.getLayoutParams();

        // Params are set only when created or changed, avoiding a layout request when the size is
        // already right.
        if (params == null) {

            internalLinearLayout.setLayoutParams(
                    new LinearLayout.LayoutParams(finalWidth, finalHeight)
            );

            AppLog.d(
                    TAG,
                    "resizeInternalLinearLayout → creado: "
                            + finalWidth + "x" + finalHeight
            );

        }
        else if (params.width != finalWidth || params.height != finalHeight) {

            params.width = finalWidth;
            params.height = finalHeight;

            internalLinearLayout.setLayoutParams(params);

            AppLog.d(
                    TAG,
                    "resizeInternalLinearLayout → aplicado: "
                            + finalWidth + "x" + finalHeight
            );

        }

        // 🔥 onFinish se ejecutará cuando el layout ya exista físicamente
        internalLinearLayout.post(() -> {
            // onFinish is posted on every successful call, whether or not the size changed.
            AppLog.d(TAG, "resizeInternalLinearLayout → aplicado: run on finish " );
            if (onFinish != null) {
                onFinish.run();
            }
        });
    }
    /**
     * Runs once, on the view's next global layout: the padding and the gaps between cells are
     * removed and the rest is divided evenly, so 1000px wide with 10+10 padding, 4 columns and 8px
     * spacing gives (980-24)/4=239. Spacing only counts for a GridView, and results are floored at
     * 1px. Zero rows or columns return with no callback.
     */
    public static void calculateCellSizeFromGrid(
            String TAG,
            View v,
            int rows,
            int columns,
            CellSizeCallback onCalculated
    ) {

        if (v == null || rows == 0 || columns == 0 || onCalculated == null) return;

        // The listener waits for a later global layout; a view that is already laid out and never
        // relaid out does not trigger it.
        v.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // Removed first so the callback fires only once even though global layout
                        // events keep coming.
                        v.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);

                        int totalWidth = v.getWidth();
                        int totalHeight = v.getHeight();

                        int horizontalSpacing =
                                (v instanceof GridView)
                                        ? ((GridView) v).getHorizontalSpacing()
                                        : 0;

                        int verticalSpacing =
                                (v instanceof GridView)
                                        ? ((GridView) v).getVerticalSpacing()
                                        : 0;

                        int usableWidth =
                                totalWidth - v.getPaddingLeft() - v.getPaddingRight();

                        int cellWidth =
                                (usableWidth - (horizontalSpacing * (columns - 1))) / columns;

                        int usableHeight =
                                totalHeight - v.getPaddingTop() - v.getPaddingBottom();

                        int cellHeight =
                                (usableHeight - (verticalSpacing * (rows - 1))) / rows;

                        cellWidth = Math.max(1, cellWidth);
                        cellHeight = Math.max(1, cellHeight);

                        onCalculated.onCalculated(cellWidth, cellHeight);
                    }
                }
        );
    }

    /**
     * Runs the action once on the next global layout of the view and logs the size measured then;
     * null view or action does nothing.
     */
    public static void waitForLayout(String TAG, final View viewToWait, Runnable action) {

        if (viewToWait == null || action == null) return;

        viewToWait.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // 🔥 evitar múltiples llamadas
                viewToWait.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                AppLog.d(
                        TAG,
                        "waitForLayout → layout medido: "
                                + viewToWait.getWidth() + "x" + viewToWait.getHeight()
                );

                action.run();
            }
        });
    }

    public static void resizeInternalLinearLayoutByWeight(
            String TAG,
            LinearLayout container,
            View target,
            int totalCellsY,
            int occupyCellsY,
            Runnable onFinish
    ) {

        // A totalCellsY of 0 returns early, which also prevents dividing by zero below.
        if (container == null || target == null || totalCellsY == 0) return;

        // The weight is the share of rows, 3 of 12 giving 0.25; it is relative to the weights of
        // the siblings, not to the container's height.
        float weight = (float) occupyCellsY / totalCellsY;

        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) target.getLayoutParams();

        // Height 0 with a weight lets the parent LinearLayout share out its height; width
        // MATCH_PARENT is only set on newly created params.
        if (params == null) {
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    weight
            );
        } else {
            params.height = 0;
            params.weight = weight;
        }

        target.setLayoutParams(params);

        AppLog.d(TAG, "resizeByWeight → weight aplicado: " + weight);

        // onFinish runs right away, before the new weight has gone through layout.
        if (onFinish != null) {
            onFinish.run();
        }
    }

    public static void resizeInternalGridView(
            String TAG,
            LinearLayout container,
            GridView grid,
            int totalCellsX,
            int totalCellsY,
            int occupyCellsX,
            int occupyCellsY
    ) {

        // Same cell arithmetic and retry-until-laid-out loop as resizeInternalLinearLayout,
        // applied to a GridView whose params may be of any type.
        if (container == null || grid == null) return;

        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();

        // 🔒 Si aún no hay layout, reintentar
        if (containerWidth == 0 || containerHeight == 0) {
            container.post(() ->
                    resizeInternalGridView(
                            TAG,
                            container,
                            grid,
                            totalCellsX,
                            totalCellsY,
                            occupyCellsX,
                            occupyCellsY
                    )
            );
            return;
        }

        ViewGroup.MarginLayoutParams containerParams =
                (ViewGroup.MarginLayoutParams) container.getLayoutParams();

        int horizontalMargins = 0;
        int verticalMargins = 0;

        if (containerParams != null) {
            horizontalMargins =
                    containerParams.leftMargin + containerParams.rightMargin;
            verticalMargins =
                    containerParams.topMargin + containerParams.bottomMargin;
        }

        int availableWidth = containerWidth - horizontalMargins;
        int availableHeight = containerHeight - verticalMargins;

        int cellWidth = availableWidth / totalCellsX;
        int cellHeight = availableHeight / totalCellsY;

        int finalWidth = cellWidth * occupyCellsX;
        int finalHeight = cellHeight * occupyCellsY;

        ViewGroup.LayoutParams gridParams =
                grid.getLayoutParams();

        // A grid with no params gets LinearLayout.LayoutParams.
        if (gridParams == null) {

            gridParams =
                    new LinearLayout.LayoutParams(
                            finalWidth,
                            finalHeight
                    );

            grid.setLayoutParams(gridParams);
        }
        else if (
                gridParams.width != finalWidth ||
                        gridParams.height != finalHeight
        ) {

            gridParams.width = finalWidth;
            gridParams.height = finalHeight;

            grid.setLayoutParams(gridParams);
        }

        AppLog.d(
                TAG,
                "resizeInternalGridView → totalCellsX: "
                        + totalCellsX + "x" + totalCellsY
        );

        AppLog.d(
                TAG,
                "resizeInternalGridView → occupyCellsX: "
                        + occupyCellsX + "x" + occupyCellsY
        );

        AppLog.d(
                TAG,
                "resizeInternalGridView → containerWidth: "
                        + containerWidth + "x" + containerHeight
        );

        AppLog.d(
                TAG,
                "resizeInternalGridView → availableWidth: "
                        + availableWidth + "x" + availableHeight
        );

        AppLog.d(
                TAG,
                "resizeInternalGridView → aplicado: "
                        + finalWidth + "x" + finalHeight
        );

        // 🔥 Verificación real después del layout
        grid.post(() -> {

            // Read after layout, so the log shows the size the grid actually received next to the
            // one requested.
            int realWidth = grid.getWidth();
            int realHeight = grid.getHeight();

            AppLog.d(
                    TAG,
                    "resizeInternalGridView→ finalmente aplicado en layout real: "
                            + realWidth + "x" + realHeight
            );
        });
    }

    /**
     * An icon taller than wide becomes a square 5px smaller than the given height (height 60 gives
     * 55x55); any other icon gets a fixed 10x10.
     */
    public static ViewGroup.LayoutParams recalcula_tamano_icono(ViewGroup.LayoutParams p2,int iconH,int iconW){
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(0,0);
        if(iconH>iconW){
            p.height=p2.height-5;
            p.width=p.height;
        }else{
            p.width=10;
            p.height=10;
        }
        return p;
    }

    /**
     * Multiplies the per-button size from calcularTamanoBotonesLinearLayout by the counts; with
     * 194x100 and 3x2 the container becomes 582x200. The container must already have params.
     */
    public static void calcularTamanoBotonesLinearLayoutOcupar(LinearLayout container, int [] tamano_boton, int celdas_x, int celdas_y) {

        int newButtonW = tamano_boton[0] * celdas_x;
        int newButtonH = tamano_boton[1] * celdas_y;
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.width=newButtonW;
        params.height=newButtonH;
        AppLog.d(TAG,"newButtonW-newButtonH=" + newButtonW+"x"+newButtonH);
        container.setLayoutParams(params);

    }

    /**
     * Uses the measured size, so the container must have been measured; padding and margins are
     * removed before dividing by the button count per axis, so 1000px measured, 10+10 padding, 5+5
     * margins and 5 buttons give 194px each. The params must be MarginLayoutParams.
     */
    public static  int[] calcularTamanoBotonesLinearLayout(LinearLayout container, int Max_Botones_w, int Max_Botones_h) {

        int[] tamano_boton = new int[2]; // ancho y alto de cada botón

        int containerWidth = container.getMeasuredWidth();
        int containerHeight = container.getMeasuredHeight();

        int TG_paddingLeft = container.getPaddingLeft();
        int TG_paddingRight = container.getPaddingRight();
        int TG_paddingTop = container.getPaddingTop();
        int TG_paddingBottom = container.getPaddingBottom();

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        int TG_marginLeft = params.leftMargin;
        int TG_marginRight = params.rightMargin;
        int TG_marginTop = params.topMargin;
        int TG_marginBottom = params.bottomMargin;

        int availableWidth = containerWidth - (TG_paddingLeft + TG_paddingRight + TG_marginLeft + TG_marginRight);
        int availableHeight = containerHeight - (TG_paddingTop + TG_paddingBottom + TG_marginTop + TG_marginBottom);

        int Boton_W = availableWidth / Max_Botones_w;
        int Boton_H = availableHeight / Max_Botones_h;

        AppLog.d(TAG,"newButton Boton_W-Boton_H="+availableWidth+"x"+availableHeight);

        AppLog.d(TAG,"Container Size: ["+ containerWidth + "x" + containerHeight +"]");
        AppLog.d(TAG,"Available Size: ["+ availableWidth + "x" + availableHeight +"]");
        AppLog.d(TAG,"Button Size: ["+ Boton_W + "x" + Boton_H +"]");

        tamano_boton[0] = Boton_W;
        tamano_boton[1] = Boton_H;

        return tamano_boton;
    }

    public static void  adjustTextSize(int tamano_letra,TextView textView) {
        // The scale is reset first so an earlier scale does not change the measurement below.
        textView.setTextScaleX(1.0f);  // Reset scale to default
        Rect bounds = new Rect();
        // Get the available width
        int availableWidth = dime_boton_width();
        String text = textView.getText().toString();

        textView.setTextSize(tamano_letra);
        // measure(0,0) passes size 0 with mode UNSPECIFIED on both axes, so the measured width is
        // the text's natural single-pass width.
        textView.measure(0,0); //must call measure.
        // Measure the width reqd by text view that fits the specific text
        int width = textView.getMeasuredWidth();
        // Get the current width of the text view
        int textViewWidth = textView.getWidth();

        int paddingLeft = textView.getPaddingLeft();
        int paddingRight = textView.getPaddingRight();

        int textViewunits=textView.getLayoutParams().width;

        // Calculate the scale for the text to fit in the view
        float scale = (float)(availableWidth - paddingLeft - paddingRight) / width;

        // Stretches or squeezes glyphs horizontally: with Boton_W 200, padding 10+10 and a
        // measured width of 240 the scale is 0.75; narrower text gives a scale above 1.
        textView.setTextScaleX(scale);

    }

    // Funciones relativas a tamaños
    public static void Colocar_LinearLayout(LinearLayout contenedor,Point monitorSize, int porcetaje_w,int porcetaje_h,int tamano_x_en_botones,int tamano_y_e_botones){

        // Width is a percentage of the monitor width left after the given number of buttons: 1920
        // minus 4 buttons of 96 is 1536, and 50% of that is 768. The values are written into the
        // view's existing params object.
        ViewGroup.LayoutParams p =contenedor.getLayoutParams();
        p.width= (int) ( ( monitorSize.x-(dime_boton_width()*tamano_x_en_botones) )*porcetaje_w / 100 ) ;
        p.height=(int) ( ( monitorSize.y-(dime_boton_height()*tamano_y_e_botones) )*porcetaje_h / 100 );
    }

    /**
     * Return the shared fields, which stay 0 unless assigned outside this class.
     */
    public static int dime_boton_width(){
        return (Boton_W);
    }
    public static int dime_boton_height(){
        return Boton_H;
    }

    /**
     * 0 becomes 1 and a negative count counts back from the grid width, so -2 on a 20-column grid
     * gives 18.
     */
    private static int correccion_x(int x){
        if (x==0) x=1;
        if (x<0) x=currentCellX+x;
        return x;
    }

    /**
     * Only negative counts are adjusted here; 0 stays 0.
     */
    private static int correccion_y(int y){
        if (y<0) y=currentCellY+y;
        return y;
    }

    /**
     * Positive counts are multiples of the given button size and negative counts mean "all but":
     * -3 on a 10-row grid with 108px buttons gives 756px. A count of 0 leaves that axis unchanged
     * unless rellenar is set, which then spans the whole grid width or height. currentMonitorSize
     * must be set beforehand because the first log line reads it outside the try.
     */
    public static void colocar_linearLayout_con_tam(LinearLayout btn_linear_layout,int tamano_x_en_botones,int tamano_y_en_botones,boolean rellenar,String p_szCaption,int btn_w,int btn_h){

        AppLog.d(TAG,"Colocar_LinearLayout_Botones Inicio: [" + currentMonitorSize.x +"x" + currentMonitorSize.y +"] [" + p_szCaption + "] BTN x-y [" + tamano_x_en_botones + "x" + tamano_y_en_botones +"] Total botones=["+currentCellX+"x"+currentCellY+"] ");

        try {
            ViewGroup.LayoutParams p =btn_linear_layout.getLayoutParams();

            if (tamano_x_en_botones>0)p.width= (int) (btn_w*tamano_x_en_botones) ;
            if (tamano_y_en_botones>0)p.height=(int) (btn_h*tamano_y_en_botones);

            if (tamano_x_en_botones<0) p.width= (int) ((currentCellX+tamano_x_en_botones)*btn_w) ;
            if (tamano_y_en_botones<0) p.height=(int) ((currentCellY+tamano_y_en_botones)*btn_h) ;

            // si utilizo un botón para ocupar la zona libre de botones
            if (rellenar){
                if (tamano_x_en_botones==0)p.width= (int) (btn_w*currentCellX) ;
                if (tamano_y_en_botones==0)p.height=(int) (btn_h*(currentCellY+tamano_y_en_botones)) ;
            }

            // setLayoutParams is what makes the view pick up the changed sizes.
            btn_linear_layout.setLayoutParams(p); //causes layout update
            AppLog.d(TAG,"Colocar_LinearLayout_Botones Final : [" + currentMonitorSize.x +"x" + currentMonitorSize.y +"] ["+p_szCaption+"] ["+ p.width +"x" + p.height+"] margen ["+margen_W+"x"+margen_H+"]");

        } catch (Exception ex) {
            AppLog.d(TAG,"Colocar_LinearLayout_Botones ERROR : [" + currentMonitorSize.x +"x" + currentMonitorSize.y +"] ["+p_szCaption+"]  margen ["+margen_W+"x"+margen_H+"]");
            ex.printStackTrace();
        }
    }

    /**
     * Only positive counts change the size, and they are written into the list's current params
     * object.
     */
    public static void colocar_listView_con_tam(ListView listView,int tamano_x_en_botones,int tamano_y_en_botones,int btn_w,int btn_h){

        try {
            ViewGroup.LayoutParams p =listView.getLayoutParams();

            if (tamano_x_en_botones>0)p.width= (int) (btn_w*tamano_x_en_botones) ;
            if (tamano_y_en_botones>0)p.height=(int) (btn_h*tamano_y_en_botones);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setButtonSizeFromCellOld(
            Button btn,
            int cellsX,
            int cellsY,
            int cellW,
            int cellsH
    ) {
        // Counts are resolved with correccion_x and correccion_y before multiplying by the given
        // cell size.
        int correcion_x = correccion_x(cellsX);
        int correcion_y = correccion_y(cellsY);
        int finalWidth = cellW * correcion_x ;
        int finalHeight = cellsH * correcion_y ;
        if(correcion_y == 0) finalWidth = cellW * correcion_y;
        try {
            // New params replace the old ones entirely, so margins, gravity or weight previously
            // set on the button are dropped.
            LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(finalWidth, finalHeight);
            btn.setLayoutParams(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // getWidth and getHeight here still show the size from the last layout, not the one just
        // requested.
        AppLog.d(
            TAG,
            "-> Tamaño boton ["
                + cellW + "x" + cellsH + "]  "
                + "[" + btn.getWidth() + "x" + btn.getHeight() + "] "
                + "[" + finalWidth + "x" + finalHeight + "]"
        );
    }

    /**
     * Like colocar_listView_con_tam, but uses the shared Boton_W and Boton_H.
     */
    public static void Colocar_ListView_Botones(ListView listView,int tamano_x_en_botones,int tamano_y_en_botones){

        try {
            ViewGroup.LayoutParams p =listView.getLayoutParams();

            if (tamano_x_en_botones>0)p.width= (int) (dime_boton_width()*tamano_x_en_botones) ;
            if (tamano_y_en_botones>0)p.height=(int) (dime_boton_height()*tamano_y_en_botones);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Both axes are always set, so a count of 0 gives a size of 0px.
     */
    public static void Colocar_GridView_Botones(GridView gridView,Point monitorSize, int tamano_x_en_botones,int tamano_y_en_botones){

        try {
            ViewGroup.LayoutParams p =gridView.getLayoutParams();

            p.width= (int)( dime_boton_width()*tamano_x_en_botones );
            p.height=(int) (dime_boton_height()*tamano_y_en_botones);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Trims before parsing; decimals and malformed text return the default, as does null or blank
     * input.
     */
    public static Integer mathIntegerFromString(String numero_entero_como_string,Integer default_result){
        if (numero_entero_como_string!=null && !numero_entero_como_string.trim().equals("")) {
            try {
                return Integer.valueOf(numero_entero_como_string.trim());
            } catch (NumberFormatException e) {
                // Si viene con decimales "x.xx" o valores mal formados -> devolver default
                return default_result;
            }
        }
        return default_result;
    }

    /**
     * Looks for an exact package-name match in the installed-applications list returned by the
     * package manager.
     */
    public static boolean isPackageExisted(Context context,String targetPackage){
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        for ( ApplicationInfo packageInfo:packages){
            if (packageInfo.packageName.equals(targetPackage)){
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for that package directly and treats NameNotFoundException as not installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName){
        PackageManager packageManager = context.getPackageManager();
        try{
            packageManager.getPackageInfo(packageName,0);
            return true;
        }
        catch (PackageManager.NameNotFoundException ex){
            return false;
        }
    }
    /**
     * Pequeña animación (slide) horizontal para indicar que el contenido puede desplazarse.
     * El scrollX vuelve siempre a su posición inicial: solo da feedback visual.
     */
    public static void nudgeHorizontal(final HorizontalScrollView scroller) {
        // Posted so the measured sizes read below are set. With content wider than the view, it
        // scrolls about 24dp right, clamped to the end, and back, 250ms each way: content 1500 and
        // view 1000 give a maximum of 500, so from 490 it stops at 500. Otherwise the whole view
        // shifts 8dp and returns without touching scrollX.
        scroller.post(() -> {
            final int startX = scroller.getScrollX();
            View child = scroller.getChildCount() > 0 ? scroller.getChildAt(0) : null;
            int contentWidth = child != null ? child.getMeasuredWidth() : 0;
            int visibleWidth = scroller.getWidth();
            int maxScroll = Math.max(0, contentWidth - visibleWidth);

            if (maxScroll > 0) {
                // Desplaza unos px a la derecha y vuelve al inicio.
                final int delta = (int) android.util.TypedValue.applyDimension(
                        android.util.TypedValue.COMPLEX_UNIT_DIP, 24, scroller.getResources().getDisplayMetrics()
                );
                final int targetRight = Math.min(startX + delta, maxScroll);

                android.animation.ObjectAnimator out = android.animation.ObjectAnimator.ofInt(scroller, "scrollX", startX, targetRight);
                out.setDuration(250);
                out.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());

                android.animation.ObjectAnimator back = android.animation.ObjectAnimator.ofInt(scroller, "scrollX", targetRight, startX);
                back.setDuration(250);
                back.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());

                android.animation.AnimatorSet set = new android.animation.AnimatorSet();
                set.playSequentially(out, back);
                set.start();
            } else {
                // Si no hay overflow, hacemos un mini "bounce" horizontal (visual, no toca scrollX).
                final float dx = android.util.TypedValue.applyDimension(
                        android.util.TypedValue.COMPLEX_UNIT_DIP, 8, scroller.getResources().getDisplayMetrics()
                );
                android.animation.ObjectAnimator out = android.animation.ObjectAnimator.ofFloat(scroller, View.TRANSLATION_X, 0f, dx);
                out.setDuration(250);
                out.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());

                android.animation.ObjectAnimator back = android.animation.ObjectAnimator.ofFloat(scroller, View.TRANSLATION_X, dx, 0f);
                back.setDuration(250);
                back.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());

                android.animation.AnimatorSet set = new android.animation.AnimatorSet();
                set.playSequentially(out, back);
                set.start();
            }
        });
    }

    // Usa ISO: 1=Lunes ... 7=Domingo
    public static int getDayOfWeekMondayFirst(Calendar cal) {
        // Calendar numbers Sunday as 1, so each day is mapped to Monday=1 through Sunday=7; the
        // default branch returns 1.
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY: return 1;
            case Calendar.TUESDAY: return 2;
            case Calendar.WEDNESDAY: return 3;
            case Calendar.THURSDAY: return 4;
            case Calendar.FRIDAY: return 5;
            case Calendar.SATURDAY: return 6;
            case Calendar.SUNDAY: return 7;
            default: return 1; // por si acaso
        }
    }

    public static void logDebug(String tag, String msg) {
    }
}
