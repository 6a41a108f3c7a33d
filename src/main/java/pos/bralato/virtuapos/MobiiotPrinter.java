/*
 * Sends receipt text to a Mobiiot device printer by reaching the vendor SDK only through
 * reflection, so the app still runs where those classes are absent. A public call initialises the
 * SDK once, waits for the printer service binding, checks the printer status and then chooses a
 * path. Plain text goes to the raw ESC/POS service as bytes. Text containing markup tokens is
 * rendered line by line into 384-px-wide bitmaps, with QR images and a style that carries over
 * from line to line, and then printed through a printer buffer. The SDK-ready flag and the last
 * application context are static fields shared by these paths.
 */
package pos.bralato.virtuapos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.R;

import functions.DialogFunctions;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pos.bralato.AppExecutors;
import pos.bralato.AppLog;
import pos.bralato.PrintProgrammingFormatter;

public final class MobiiotPrinter {

    private static final String TAG = "MobiiotPrinter";

    private static final String MOBIIOT_API_CLASS =
            "com.mobiiot.sdk.MobiiotAPI";
    private static final String CS_PRINTER_CLASS =
            "com.mobiiot.sdk.printer.CsPrinter";
    private static final String CS_PRINTER_BUFFER_CLASS =
            "com.mobiiot.sdk.printer.CsPrinterBuffer";
    private static final String BARCODE_FORMAT_CLASS =
            "com.google.zxing.BarcodeFormat";
    private static final String PRINTER_SERVICE_UTIL_CLASS =
            "com.mobiiot.sdk.utils.PrinterServiceUtil";
    private static final String RAW_PRINT_SERVICE_UTIL_CLASS =
            "com.mobiiot.sdk.utils.ServiceUtilIOPrint";

    private static final int PRINTER_STATUS_NO_PAPER_AND_HOT = 0x10;
    private static final int PRINTER_STATUS_HOT = 0x11;
    private static final int PRINTER_STATUS_NO_PAPER = 0x00;
    private static final int PRINTER_STATUS_READY = 0x01;
    private static final int PRINTER_STATUS_UNAVAILABLE = -1;
    private static final long SERVICE_READY_TIMEOUT_MS = 1200L;
    private static final long SERVICE_READY_POLL_MS = 120L;

    private static final int PAPER_WIDTH = 384;
    private static final int HORIZONTAL_PADDING = 8;
    private static final int VERTICAL_PADDING = 6;
    private static final float PROBE_TEXT_SIZE = 24f;
    private static final Pattern STYLE_TOKEN_PATTERN =
            Pattern.compile("\\$(letra[pg])(u)?(h)?(w)?\\$");
    private static final Pattern QR_TOKEN_PATTERN =
            Pattern.compile("\\$qr(?:-(\\d+))?(?:-(\\d+))?-([^$]+)\\$?");
    private static final Pattern INTERNAL_COMMAND_PATTERN =
            Pattern.compile("·\\d+·");
    private static final Pattern UNKNOWN_TOKEN_PATTERN =
            Pattern.compile("\\$[A-Za-z][^$\\s]*\\$");

    /**
     * Set only after the SDK init call succeeds, and cleared when a raw ESC/POS print throws, so
     * the next print runs init again. It is volatile because the lock-free first check in
     * ensureInitialized reads it outside the lock.
     */
    private static volatile boolean sdkInitialized = false;

    /**
     * Kept so sendEscPos, which gets no context, can wait for and rebind the raw print service.
     * While it is still null that wait is skipped.
     */
    private static volatile Context lastAppContext = null;

    private MobiiotPrinter() {
        // Utility class
    }

    /**
     * Runs initialisation and both service waits off the caller's thread through
     * AppExecutors.runOnIo. Only the printer service may be rebound here; the raw service is just
     * polled.
     */
    public static void warmUp(@Nullable Context context) {
        if (context == null) return;
        Context appContext = context.getApplicationContext();
        AppExecutors.runOnIo(() -> {
            if (!ensureInitialized(appContext)) return;
            waitForPrinterService(appContext, true);
            waitForRawPrintService(appContext, false);
        }, "mobiiot-printer-warmup");
    }

    /**
     * Returns false only when there is nothing to print, the SDK or service cannot be reached, or
     * printing fails. When the printer reports a non-ready status, a toast is shown and true is
     * returned even though nothing is printed.
     */
    public static boolean printTicketIfAvailable(@Nullable Activity activity,
                                                 @Nullable String ticket) {
        if (activity == null || ticket == null || ticket.isEmpty()) return false;

        Context appContext = activity.getApplicationContext();
        lastAppContext = appContext;
        if (!ensureInitialized(appContext)) return false;
        if (!waitForPrinterService(appContext, true)) {
            AppLog.w(TAG, "Printer service is not available after SDK init.");
            return false;
        }

        int status = getPrinterStatus();
        if (status == PRINTER_STATUS_UNAVAILABLE) {
            AppLog.w(TAG, "Printer service is not available after SDK init.");
            return false;
        }
        if (status != PRINTER_STATUS_READY) {
            AppLog.w(TAG, "Printer is present but not ready. status=" + status);
            showToast(activity, getStatusMessage(activity, status));
            return true;
        }
        // Markup tickets become bitmaps; any other text is sent unchanged as ESC/POS bytes.
        return looksLikeMarkup(ticket) ? printFormattedTicket(ticket)
                                       : sendEscPos(ticket);
    }

    /**
     * Takes the same path as ticket printing, so a string containing markup tokens is rendered as
     * bitmaps rather than sent raw.
     */
    public static boolean printEscPosIfAvailable(
            @Nullable Activity activity, @Nullable String escPos) {
        return printTicketIfAvailable(activity, escPos);
    }

    /**
     * Double-checked locking: the unsynchronised check keeps later calls cheap, and the second
     * check inside the lock stops two threads from both calling the SDK's static init(Context).
     * Any Throwable, including a missing class, is logged and reported as false.
     */
    private static boolean ensureInitialized(@NonNull Context context) {
        if (sdkInitialized) return true;
        synchronized (MobiiotPrinter.class) {
            if (sdkInitialized) return true;
            try {
                lastAppContext = context.getApplicationContext();
                Class<?> api = Class.forName(MOBIIOT_API_CLASS);
                Method init = api.getMethod("init", Context.class);
                init.invoke(null, context);
                sdkInitialized = true;
                return true;
            } catch (Throwable t) {
                AppLog.w(TAG, "Mobiiot SDK init not available in this build/device.",
                        t);
                return false;
            }
        }
    }

    /**
     * Any failure, or a result that is not an Integer, maps to PRINTER_STATUS_UNAVAILABLE (-1),
     * which the caller treats as no printer service.
     */
    private static int getPrinterStatus() {
        try {
            Class<?> csPrinter = getPrinterClass();
            Method getStatus = csPrinter.getMethod("getPrinterStatus");
            Object status = getStatus.invoke(null);
            if (status instanceof Integer) {
                return (Integer) status;
            }
        } catch (Throwable t) {
            AppLog.w(TAG, "Unable to query Mobiiot printer status.", t);
        }
        return PRINTER_STATUS_UNAVAILABLE;
    }

    private static boolean sendEscPos(@NonNull String escPos) {
        try {
            Context context = lastAppContext;
            if (context != null && !waitForRawPrintService(context, true)) {
                AppLog.w(TAG, "Raw printer service is not available.");
                return false;
            }
            // ISO-8859-1 turns each char from U+0000 to U+00FF into exactly one byte with the same
            // value, so raw command bytes written into the string survive; Java's getBytes
            // replaces other chars with '?'.
            byte[] data = escPos.getBytes(StandardCharsets.ISO_8859_1);
            Class<?> csPrinter = getPrinterClass();
            Method printEscPos = csPrinter.getMethod(
                    "printESCPOS", byte[].class, int.class);
            printEscPos.invoke(null, data, data.length);
            return true;
        } catch (Throwable t) {
            AppLog.e(TAG, "Unable to print through Mobiiot printer.", t);
            // Forces ensureInitialized to call the SDK init again on the next print.
            sdkInitialized = false;
            return false;
        }
    }

    /**
     * Only these three token prefixes switch to bitmap rendering; a string that only holds other
     * $...$ tokens or ·n· markers is sent raw.
     */
    private static boolean looksLikeMarkup(@NonNull String text) {
        return text.contains("$enter$")
                || text.contains("$letra")
                || text.contains("$qr-");
    }

    private static boolean printFormattedTicket(@NonNull String ticket) {
        // Starts empty so the finally block can run even when building the bitmaps throws before
        // assignment.
        List<Bitmap> bitmaps = new ArrayList<>();
        try {
            bitmaps = buildTicketBitmaps(ticket);
            if (bitmaps.isEmpty()) {
                return false;
            }

            Object printerBuffer = createPrinterBuffer();
            Method addBitmapToPrint = printerBuffer.getClass().getMethod(
                    "addBitmapToPrint", Bitmap.class);
            Method printBuffer = printerBuffer.getClass().getMethod(
                    "print", boolean.class);
            Method clearBuffer = printerBuffer.getClass().getMethod("clear");

            for (Bitmap bitmap : bitmaps) {
                addBitmapToPrint.invoke(printerBuffer, bitmap);
            }
            // The buffer is cleared only when print returns normally; true is reported only when
            // print returns Boolean true.
            Object status = printBuffer.invoke(printerBuffer, true);
            clearBuffer.invoke(printerBuffer);
            return status instanceof Boolean && (boolean) status;
        } catch (Throwable t) {
            AppLog.e(TAG, "Unable to print formatted ticket through Mobiiot printer.", t);
            return false;
        } finally {
            // Every rendered bitmap is recycled after printing or after a failure, so callers
            // never get a bitmap back.
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Checks once, optionally unbinds and binds again, then polls every 120 ms until 1200 ms have
     * passed (about ten checks), with a last check after the deadline.
     */
    private static boolean waitForPrinterService(@NonNull Context context,
                                                 boolean allowRebind) {
        if (hasPrinterService()) return true;
        if (allowRebind) {
            rebindService(context, PRINTER_SERVICE_UTIL_CLASS,
                    "unbindRemoteService", "bindService");
        }
        long deadline = SystemClock.uptimeMillis() + SERVICE_READY_TIMEOUT_MS;
        while (SystemClock.uptimeMillis() < deadline) {
            if (hasPrinterService()) return true;
            SystemClock.sleep(SERVICE_READY_POLL_MS);
        }
        return hasPrinterService();
    }

    /**
     * Same timing as waitForPrinterService, but the raw service util binds through
     * bindRemoteService and binding is tested through its AIDL interface getter.
     */
    private static boolean waitForRawPrintService(@NonNull Context context,
                                                  boolean allowRebind) {
        if (hasRawPrintService()) return true;
        if (allowRebind) {
            rebindService(context, RAW_PRINT_SERVICE_UTIL_CLASS,
                    "unbindRemoteService", "bindRemoteService");
        }
        long deadline = SystemClock.uptimeMillis() + SERVICE_READY_TIMEOUT_MS;
        while (SystemClock.uptimeMillis() < deadline) {
            if (hasRawPrintService()) return true;
            SystemClock.sleep(SERVICE_READY_POLL_MS);
        }
        return hasRawPrintService();
    }

    private static boolean hasPrinterService() {
        try {
            Class<?> serviceUtil = Class.forName(PRINTER_SERVICE_UTIL_CLASS);
            Method getService = serviceUtil.getMethod("getPrinterService");
            return getService.invoke(null) != null;
        } catch (Throwable t) {
            AppLog.w(TAG, "Unable to inspect printer service binding.", t);
            return false;
        }
    }

    private static boolean hasRawPrintService() {
        try {
            Class<?> serviceUtil = Class.forName(RAW_PRINT_SERVICE_UTIL_CLASS);
            Method getInterface = serviceUtil.getMethod("getiMyAidlInterface");
            return getInterface.invoke(null) != null;
        } catch (Throwable t) {
            AppLog.w(TAG, "Unable to inspect raw printer service binding.", t);
            return false;
        }
    }

    /**
     * Unbind runs before bind on the same util class; a failure of either is only logged, and the
     * caller's polling then decides whether the service came up.
     */
    private static void rebindService(@NonNull Context context,
                                      @NonNull String utilClassName,
                                      @NonNull String unbindMethodName,
                                      @NonNull String bindMethodName) {
        try {
            Class<?> serviceUtil = Class.forName(utilClassName);
            Method unbind = serviceUtil.getMethod(unbindMethodName, Context.class);
            Method bind = serviceUtil.getMethod(bindMethodName, Context.class);
            unbind.invoke(null, context);
            bind.invoke(null, context);
        } catch (Throwable t) {
            AppLog.w(TAG, "Unable to rebind service util " + utilClassName, t);
        }
    }

    @NonNull
    private static List<Bitmap> buildTicketBitmaps(@NonNull String ticket) throws Exception {
        List<Bitmap> bitmaps = new ArrayList<>();
        // Carriage returns and $enter$ tokens all become newlines, so each resulting line turns
        // into its own bitmap row.
        String normalized = ticket
                .replace("\r\n", "\n")
                .replace("\r", "\n")
                .replace("$enter$", "\n");
        // The -1 limit keeps trailing empty strings, so a ticket ending in a newline adds a spacer
        // at the end.
        String[] lines = normalized.split("\n", -1);
        TextStyle activeStyle = TextStyle.defaultStyle();

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i] == null ? "" : lines[i];
            // A style token changes the style for this line and every later line until another
            // token appears.
            activeStyle = TextStyle.fromLine(line, activeStyle);
            line = PrintProgrammingFormatter.applyProgrammingCommands(
                    line, activeStyle.columns);

            Matcher qrMatcher = QR_TOKEN_PATTERN.matcher(line);
            StringBuffer textOnly = new StringBuffer();
            boolean hasQr = false;
            // Each QR token adds a centred image ahead of this line's text, in order of
            // appearance, and is removed from the text. A null image is skipped, but the token is
            // still removed.
            while (qrMatcher.find()) {
                hasQr = true;
                String qrValue = qrMatcher.group(3);
                // Group 2 is the second number. "$qr-10-50-abc$" gives 50 modules, while
                // "$qr-50-abc" leaves group 2 empty, so the default 200 px is used.
                int sizePx = getQrSizePx(qrMatcher.group(2));
                Bitmap qrBitmap = createQrBitmap(qrValue, sizePx);
                if (qrBitmap != null) {
                    bitmaps.add(centerBitmap(qrBitmap));
                    qrBitmap.recycle();
                }
                qrMatcher.appendReplacement(textOnly, "");
            }
            qrMatcher.appendTail(textOnly);

            String visibleText = cleanupLine(textOnly.toString());
            logProcessedLine(i, visibleText, activeStyle, hasQr);
            // A line left blank after cleanup still takes vertical space as a spacer, so blank
            // lines in the ticket show on paper.
            if (!visibleText.trim().isEmpty()) {
                bitmaps.add(renderTextLine(visibleText, activeStyle));
            } else {
                bitmaps.add(createSpacerBitmap(activeStyle));
            }
        }
        return bitmaps;
    }

    private static void logProcessedLine(int index, @NonNull String visibleText,
                                         @NonNull TextStyle style,
                                         boolean hasQr) {
        AppLog.d(TAG, "ticket_print[" + index + "] style=" + style.toLogStyle()
                + " cols=" + style.columns
                + " qr=" + hasQr
                + " text=\"" + visibleLogText(visibleText) + "\"");
    }

    /**
     * Removes style tokens, then ·n· markers, then any other $word$ token. The last pass also
     * removes leftover tokens that the first pattern missed, such as a style token with its flags
     * in the wrong order.
     */
    @NonNull
    private static String cleanupLine(@NonNull String text) {
        String clean = STYLE_TOKEN_PATTERN.matcher(text).replaceAll("");
        clean = INTERNAL_COMMAND_PATTERN.matcher(clean).replaceAll("");
        clean = UNKNOWN_TOKEN_PATTERN.matcher(clean).replaceAll("");
        return clean;
    }

    @NonNull
    private static String visibleLogText(@Nullable String text) {
        if (text == null || text.isEmpty()) {
            return "<empty>";
        }
        // Spaces are shown as '·' so alignment padding can be seen in the debug log.
        return text.replace(" ", "·").replace("\t", "\\t");
    }

    @NonNull
    private static Bitmap renderTextLine(@NonNull String text,
                                         @NonNull TextStyle style) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextScaleX(style.widthScale);
        paint.setUnderlineText(style.underline);
        // The size comes from the column count, and the text scale X is already set, so wide
        // styles are measured at double width.
        paint.setTextSize(calculateTextSize(paint, style));

        float measuredWidth = paint.measureText(text);
        float maxWidth = PAPER_WIDTH - (HORIZONTAL_PADDING * 2f);
        // A line wider than 368 px is shrunk in proportion: one measuring 400 px is set to 368/400
        // = 0.92 of its size.
        if (measuredWidth > maxWidth && measuredWidth > 0f) {
            paint.setTextSize(paint.getTextSize() * (maxWidth / measuredWidth));
        }

        Paint.FontMetrics fm = paint.getFontMetrics();
        // Padding is added before the height scale, so a high line gets a bitmap twice as tall. At
        // least 1 px is kept so createBitmap never gets zero.
        int height = Math.max(1, Math.round(
                (fm.descent - fm.ascent + (VERTICAL_PADDING * 2f)) * style.heightScale));
        Bitmap bitmap = Bitmap.createBitmap(
                PAPER_WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.save();
        if (style.heightScale > 1f) {
            // Text is drawn at normal size and stretched vertically by the canvas, which fits the
            // doubled bitmap height above.
            canvas.scale(1f, style.heightScale);
        }
        // Ascent is negative, so 6 - ascent places the baseline far enough down that the glyph
        // tops sit 6 px below the top edge.
        canvas.drawText(text, HORIZONTAL_PADDING,
                VERTICAL_PADDING - fm.ascent, paint);
        canvas.restore();
        return bitmap;
    }

    /**
     * The size is chosen so that columns of '0' fill 368 px. If '0' measures 14.4 px at 24 px, 42
     * columns give (368/42/14.4)*24 ≈ 14.6. A wide style measures 28.8 px across 21 columns and
     * gets the same size, drawn twice as wide.
     */
    private static float calculateTextSize(@NonNull Paint paint,
                                           @NonNull TextStyle style) {
        paint.setTextSize(PROBE_TEXT_SIZE);
        float probeWidth = paint.measureText("0");
        if (probeWidth <= 0f) {
            // Fixed sizes are used when measuring fails, so the division never gets a zero width.
            return style.medium ? 18f : 14f;
        }
        float maxWidth = PAPER_WIDTH - (HORIZONTAL_PADDING * 2f);
        return (maxWidth / style.columns / probeWidth) * PROBE_TEXT_SIZE;
    }

    @NonNull
    private static Bitmap createSpacerBitmap(@NonNull TextStyle style) {
        // The height follows the style: 12 px for the small font and 18 px for medium, doubled
        // when high.
        int baseHeight = style.medium ? 18 : 12;
        int height = Math.max(8, Math.round(baseHeight * style.heightScale));
        Bitmap bitmap = Bitmap.createBitmap(
                PAPER_WIDTH, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    @Nullable
    private static Bitmap createQrBitmap(@NonNull String data, int sizePx)
            throws Exception {
        Class<?> barcodeFormatClass = Class.forName(BARCODE_FORMAT_CLASS);
        Field qrCode = barcodeFormatClass.getField("QR_CODE");
        Object qrFormat = qrCode.get(null);
        Class<?> printerClass = getPrinterClass();
        Method createBarQrCode = printerClass.getMethod(
                "createBarQrCode",
                String.class,
                barcodeFormatClass,
                int.class,
                int.class);
        // The QR image is requested as a square of sizePx by sizePx, with the QR_CODE constant
        // read from the zxing BarcodeFormat enum.
        return (Bitmap) createBarQrCode.invoke(null, data, qrFormat, sizePx, sizePx);
    }

    @NonNull
    private static Bitmap centerBitmap(@NonNull Bitmap source) {
        Bitmap bitmap = Bitmap.createBitmap(
                PAPER_WIDTH,
                source.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // A 200 px QR starts at (384-200)/2 = 92. An image wider than the paper starts at 0 and
        // its right side is cut off.
        float left = Math.max(0f, (PAPER_WIDTH - source.getWidth()) / 2f);
        canvas.drawBitmap(source, left, 0f, null);
        return bitmap;
    }

    /**
     * The value is a module count times 4, clamped to 120..300 px: 25 gives 120, 50 gives 200, and
     * 100 gives 300. A missing or unparsable value gives 200.
     */
    private static int getQrSizePx(@Nullable String modulesValue) {
        if (modulesValue == null || modulesValue.isEmpty()) {
            return 200;
        }
        try {
            int modules = Integer.parseInt(modulesValue.trim());
            return Math.max(120, Math.min(300, modules * 4));
        } catch (NumberFormatException ignored) {
            return 200;
        }
    }

    @NonNull
    private static Object createPrinterBuffer() throws Exception {
        Class<?> bufferClass = Class.forName(CS_PRINTER_BUFFER_CLASS);
        Constructor<?> constructor = bufferClass.getConstructor();
        return constructor.newInstance();
    }

    @NonNull
    private static Class<?> getPrinterClass() throws ClassNotFoundException {
        return Class.forName(CS_PRINTER_CLASS);
    }

    private static void showToast(@NonNull Activity activity,
                                  @NonNull String message) {
        // The toast is posted to the UI thread because printing may run on a background thread.
        activity.runOnUiThread(() -> DialogFunctions
                .showToast(activity, message));
    }

    @NonNull
    private static String getStatusMessage(@NonNull Activity activity,
                                           int status) {
        // Any status without its own message falls to the generic not-ready text.
        switch (status) {
            case PRINTER_STATUS_HOT:
                return activity.getString(R.string.printer_hot);
            case PRINTER_STATUS_NO_PAPER_AND_HOT:
                return activity.getString(R.string.printer_no_paper_hot);
            case PRINTER_STATUS_NO_PAPER:
                return activity.getString(R.string.printer_no_paper);
            default:
                return activity.getString(R.string.printer_not_ready);
        }
    }

    /**
     * An immutable print style. Column count and scale factors are derived once from the four
     * flags and then used for rendering, spacing and logging.
     */
    private static final class TextStyle {
        final boolean medium;
        final boolean underline;
        final boolean wide;
        final boolean high;
        final int columns;
        final float widthScale;
        final float heightScale;

        TextStyle(boolean medium, boolean underline, boolean wide, boolean high) {
            this.medium = medium;
            this.underline = underline;
            this.wide = wide;
            this.high = high;
            // Columns per line: 42 for the small font, 32 for medium, and half of that (21 or 16)
            // when wide.
            this.columns = medium
                    ? (wide ? 16 : 32)
                    : (wide ? 21 : 42);
            this.widthScale = wide ? 2f : 1f;
            this.heightScale = high ? 2f : 1f;
        }

        static TextStyle defaultStyle() {
            return new TextStyle(false, false, false, false);
        }

        /**
         * Only the first style token on a line is read. A line without one keeps the previous
         * style, and a token resets any flag it leaves out.
         */
        static TextStyle fromLine(@NonNull String line,
                                  @NonNull TextStyle previous) {
            Matcher matcher = STYLE_TOKEN_PATTERN.matcher(line);
            if (!matcher.find()) {
                return previous;
            }
            // Flags follow the fixed order u, h, w in the token. "$letragh$" gives medium and
            // high, not wide: 32 columns and a height scale of 2.
            boolean medium = "letrag".equals(matcher.group(1));
            boolean underline = matcher.group(2) != null;
            boolean high = matcher.group(3) != null;
            boolean wide = matcher.group(4) != null;
            return new TextStyle(medium, underline, wide, high);
        }

        @NonNull
        String toLogStyle() {
            // The string uses the same token letters and flag order as the input, so logs can be
            // compared with the ticket markup.
            StringBuilder sb = new StringBuilder(medium ? "letrag" : "letrap");
            if (underline) sb.append('u');
            if (high) sb.append('h');
            if (wide) sb.append('w');
            return sb.toString();
        }
    }

}
