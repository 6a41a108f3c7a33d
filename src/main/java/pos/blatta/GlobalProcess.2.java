package pos.blatta;

import Pridario.PaymentMethod;

import android.app.Activity;
import android.graphics.Bitmap;

import com.app.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import controles.Tpv;

import belriNix.EncodeFunctions;

import functions.DialogFunctions;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;
import pos.blatta.licensing.AutonoposLicensePolicy;

public class GlobalProcess {
    private interface PaymentMethodSelectionHandler {
        void onSelected(PaymentMethod paymentMethod);
    }

    private static String TAG=GlobalProcess.class.getSimpleName();
public static String generateHtmlToPrint(String[] printLines) {
    StringBuilder html = new StringBuilder();

    // Estilos CSS para diferentes formatos
    html.append("<html><head><style>")
            .append("body { font-family: 'Courier New', Courier, monospace; white-space: pre; }")
            .append(".small { font-size: 14px; line-height: 14px; max-width: 42ch; }")
            .append(".small-double { font-size: 14px; line-height: 28px; max-width: 42ch; }")
            .append(".small-bold { font-size: 14px; font-weight: bold; max-width: 21ch; }")
            .append(".small-bold-double { font-size: 14px; font-weight: bold; line-height: 28px; max-width: 21ch; }")
            .append(".medium { font-size: 18px; line-height: 18px; max-width: 32ch; }")
            .append(".medium-double { font-size: 18px; line-height: 36px; max-width: 32ch; }")
            .append(".medium-bold { font-size: 18px; font-weight: bold; max-width: 16ch; }")
            .append(".medium-bold-double { font-size: 18px; font-weight: bold; line-height: 36px; max-width: 16ch; }")
            .append(".medium-underline { font-size: 18px; text-decoration: underline; max-width: 32ch; }")
            .append(".medium-double-underline { font-size: 18px; text-decoration: underline; line-height: 36px; max-width: 32ch; }")
            .append(".medium-bold-underline { font-size: 18px; font-weight: bold; text-decoration: underline; max-width: 16ch; }")
            .append(".medium-bold-double-underline { font-size: 18px; font-weight: bold; text-decoration: underline; line-height: 36px; max-width: 16ch; }")
            .append(".qr { text-align: center; margin: 10px 0; }")
            .append("</style></head><body>");

    // Mapeo de códigos de formato
    Map<String, String> formatMap = new HashMap<>();
    formatMap.put("$letrap$", "small");
    formatMap.put("$letraph$", "small-double");
    formatMap.put("$letrapw$", "small-bold");
    formatMap.put("$letraphw$", "small-bold-double");
    formatMap.put("$letrapu$", "small-underline");
    formatMap.put("$letrapuh$", "small-double-underline");
    formatMap.put("$letrapuw$", "small-bold-underline");
    formatMap.put("$letrapuhw$", "small-bold-double-underline");
    formatMap.put("$letrag$", "medium");
    formatMap.put("$letragh$", "medium-double");
    formatMap.put("$letragw$", "medium-bold");
    formatMap.put("$letraghw$", "medium-bold-double");
    formatMap.put("$letragu$", "medium-underline");
    formatMap.put("$letraguh$", "medium-double-underline");
    formatMap.put("$letraguw$", "medium-bold-underline");
    formatMap.put("$letraguhw$", "medium-bold-double-underline");

    // Format and columns carry over from the last line that produced text, so a line without a
    // format token keeps the previous style.
    String currentFormat = "small"; // Formato por defecto
    int currentColumns = 42;

    for (String line : printLines) {
        AppLog.d(TAG,"show lineData original:" + line.toString());

        // Procesar QR code
        Pattern qrPattern = Pattern.compile("\\$qr(?:-\\d+)*-([^$]+)\\$?");
        Matcher qrMatcher = qrPattern.matcher(line);

        // The matcher scans the original string, while replaceAll strips every QR command from the
        // line at once, so each QR found adds one image. Example: "$qr-3-ABC$" gives data "ABC",
        // since the optional "-digits" groups are consumed first. If encoding fails, the command
        // is left in the line.
        while (qrMatcher.find()) {
            String qrData = qrMatcher.group(1);
            String qrBase64 = generateQRBase64(qrData);
            if (!qrBase64.isEmpty()) {
                html.append("<div class='qr'>")
                        .append("<img src='").append(qrBase64).append("' width='150' height='150'/>")
                        .append("</div>");
                // Eliminar el comando QR de la línea original
                line = line.replaceAll("\\$qr(?:-\\d+)*-([^$]+)\\$?", "").trim();
            }
        }

        // Determinar formato de la línea (por defecto, el de la última línea impresa)
        String lineFormat = currentFormat;
        // HashMap iteration order is unspecified, so if a line holds several format tokens, which
        // one wins is not fixed. Each key ends in "$", so "$letrap$" never matches inside
        // "$letraph$".
        for (Map.Entry<String, String> entry : formatMap.entrySet()) {
            if (line.contains(entry.getKey())) {
                lineFormat = entry.getValue();
                break;
            }
        }

        // The column count is resolved per line and falls back to the width carried from the
        // previous printed line. It starts at 42, matching the default small style.
        int lineColumns = PrintProgrammingFormatter.resolveColumns(line, currentColumns);
        String formattedLine = PrintProgrammingFormatter.applyProgrammingCommands(line, lineColumns);
        // Eliminar todos los comandos de formato
        String lineData = formattedLine
                .replaceAll("\\$[a-zA-Z0-9]+\\$", "") // Eliminar comandos restantes
                .replaceAll("·[0-9]+·", ""); // Eliminar delimitadores
        AppLog.d(TAG,"show lineData :" + formattedLine.toString());
        // Lines that end up empty add no paragraph and do not change the format or columns carried
        // to the next line.
        if (!lineData.isEmpty()) {
            html.append("<p class='")
                    .append(lineFormat)
                    .append("'>")
                    .append(lineData)
                    .append("</p>");
            currentFormat = lineFormat;
            currentColumns = lineColumns;
        }
        AppLog.d(TAG,"show html :" + html.toString());
    }

    html.append("</body></html>");
    return html.toString();
}

/**
 * Returns a PNG data URI that can be placed straight into an img src. It is 150x150 pixels,
 * matching the img size used above. On a WriterException it returns "", which callers check for.
 */
public static String generateQRBase64(String data) {
    try {
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
        Bitmap bitmap = barcodeEncoder.createBitmap(barcodeEncoder.encode(data, BarcodeFormat.QR_CODE, 150, 150));

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return "data:image/png;base64," + EncodeFunctions.codificar_base64_no_wrap(byteArray);
    } catch (WriterException e) {
        e.printStackTrace();
        return "";
    }
}

    public static void showLastDocument(Activity activity) {
        String message = activity.getString(R.string.document_finished_message, Globals.getVeriFactuDocumentNumberComplete());
        DialogFunctions.InfoDialog(activity, activity.getString(R.string.cloud_document_title), message);
    }

    /**
     * With a null activity, the cached Globals value is returned without reading preferences. The
     * stored preference defaults to true.
     */
    public static boolean documentsPrintingEnabled(Activity activity) {
        if(activity!=null){
            Globals.optPrintTickets = Prefs.get(activity).getBoolean("optPrintTickets", true);
        }
        return Globals.optPrintTickets;
    }

    /**
     * Returns whether the license is expired, not whether onFinish ran. When expired, the dialog
     * gets no callback, so onFinish is never run. The connected demo branch runs onFinish even if
     * the result is true.
     */
    public static boolean showIfExpired(Activity activity, Runnable onFinish) {
        if (AutonoposLicensePolicy.isPermanentLite()) {
            if (onFinish != null) {
                onFinish.run();
            }
            return false;
        }
        int days = Globals.daysUntil(Globals.expireDate);
        boolean expired = AutonoposLicensePolicy.isCurrentLicenseExpired();
        if (Globals.versionDemoConnected && !AutonoposLicensePolicy.isAutonoposBuild()) {
            if (onFinish != null) {
                onFinish.run();
            }
        } else {
            if (expired) {
                String message = AutonoposLicensePolicy.isAutonoposBuild()
                        ? activity.getString(R.string.autonopos_license_unavailable)
                        : activity.getString(R.string.license_expired_message, Globals.expireDate);
                DialogFunctions.InfoDialogWithCallback(activity, activity.getString(R.string.license_expired_title), message, null);
            } else if (days >= 0 && days < 20) {
                // The first days argument picks the plural form, and the rest fill the message. A
                // warning shows only for 0 to 19 days left, and onFinish runs after the dialog
                // closes.
                String message = activity.getResources().getQuantityString(R.plurals.license_expires_message, days, Globals.expireDate, days);
                DialogFunctions.InfoDialogWithCallback(activity, activity.getString(R.string.license_expiring_title), message, onFinish);
            } else if (onFinish != null) {
                onFinish.run();
            }
        }

        return expired;
    }

    /**
     * Only keys that are present overwrite Globals, so missing keys keep their earlier values.
     * Text fields arrive base64 encoded. A value of the wrong type throws a JSONException, which
     * is rethrown unchecked.
     */
    public static void processJsonVeriFactuObject(JSONObject jsonObject) {
        try {
            if (jsonObject.has("veriFactuActive"))
                Globals.veriFactuActive = jsonObject.getBoolean("veriFactuActive");
            if (jsonObject.has("veriFactuConfirmed"))
                Globals.veriFactuConfirmed = jsonObject.getBoolean("veriFactuConfirmed");
            if (jsonObject.has("veriFactuProduction"))
                Globals.veriFactuProduction = jsonObject.getBoolean("veriFactuProduction");
            if (jsonObject.has("veriFactuAutoSend"))
                Globals.veriFactuAutoSend = jsonObject.getBoolean("veriFactuAutoSend");
            if (jsonObject.has("veriFactuNif"))
                Globals.veriFactuNif = EncodeFunctions.decodificar_base64(jsonObject.getString("veriFactuNif"));
            if (jsonObject.has("veriFactuName"))
                Globals.veriFactuName = EncodeFunctions.decodificar_base64(jsonObject.getString("veriFactuName"));
            if (jsonObject.has("veriFactuLocalName"))
                Globals.veriFactuLocalName = EncodeFunctions.decodificar_base64(jsonObject.getString("veriFactuLocalName"));
            if (jsonObject.has("veriFactuAddress"))
                Globals.veriFactuAddress = EncodeFunctions.decodificar_base64(jsonObject.getString("veriFactuAddress"));
            if (jsonObject.has("veriFactuLocality"))
                Globals.veriFactuLocality = EncodeFunctions.decodificar_base64(jsonObject.getString("veriFactuLocality"));
            if (jsonObject.has("veriFactuZipcode"))
                Globals.veriFactuZipcode = EncodeFunctions.decodificar_base64(jsonObject.getString("veriFactuZipcode"));
            if (jsonObject.has("veriFactuPhone"))
                Globals.veriFactuPhone = EncodeFunctions.decodificar_base64(jsonObject.getString("veriFactuPhone"));
            if (jsonObject.has("veriFactuExtra01"))
                Globals.veriFactuExtra01 = EncodeFunctions.decodificar_base64(jsonObject.getString("veriFactuExtra01"));
            if (jsonObject.has("veriFactuExtra02"))
                Globals.veriFactuExtra02 = EncodeFunctions.decodificar_base64(jsonObject.getString("veriFactuExtra02"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public static void processJsonSellResponseToPrint(String jsonData) {
        AppLog.d(TAG, "processJsonSellResponseToPrint"+jsonData);
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // This check comes before the printing setting, so when the local document was already
            // printed the server's copy is always dropped.
            if(Globals.lastJsonSendError!=null && Globals.lastJsonSendError.optBoolean("improuter_skip_server_print", false)) {
                AppLog.d(TAG, "PRINT_FLOW:processJsonSellResponseToPrint skip server imprimir because local document was printed uniqueID="
                        + jsonObject.optString("uniqueID", "")
                        + " hasImprimir=" + jsonObject.has("imprimir")
                        + " localDocumentType=" + Globals.lastJsonSendError.optString("improuter_local_document_type", ""));
                return;
            }
            // Also refreshes Globals.optPrintTickets from preferences when Tpv.activity is set.
            if(!documentsPrintingEnabled(Tpv.activity)){
                AppLog.d(TAG, "PRINT_FLOW:processJsonSellResponseToPrint skip reason=documents_printing_disabled uniqueID="
                        + jsonObject.optString("uniqueID", "")
                        + " hasImprimir=" + jsonObject.has("imprimir"));
                return;
            }
            if (jsonObject.has("imprimir")) {
                String uniqueID="";
                if (jsonObject.has("uniqueID"))
                    uniqueID= jsonObject.getString("uniqueID");
                AppLog.d(TAG, "PRINT_FLOW:processJsonSellResponseToPrint uniqueID=" + uniqueID
                        + " hasImprimir=true how=" + Globals.preferencesHowToPrint
                        + " where=" + Globals.preferencesWhereToPrint);
                String imprimirData = jsonObject.getString("imprimir");
                // The "imprimir" payload is base64 encoded and is decoded before it is sent to the
                // printer.
                String imprimirDecodificado = EncodeFunctions.decodificar_base64(imprimirData);
                Tpv.sendAsyncDataToDefaultPrinter(imprimirDecodificado, uniqueID, false);
            } else {
                AppLog.d(TAG, "PRINT_FLOW:processJsonSellResponseToPrint uniqueID="
                        + jsonObject.optString("uniqueID", "")
                        + " hasImprimir=false");
            }
        } catch (JSONException e) {
            // Malformed JSON throws here as an unchecked exception rather than being skipped.
            throw new RuntimeException(e);
        }
    }

    /**
     * Only positive amounts count, so zero or negative values mean no cashless refund.
     */
    private static boolean hasCashlessRefund(long firstAmount, long secondAmount) {
        return firstAmount > 0L || secondAmount > 0L;
    }

    // Indica si quedan devoluciones pendientes antes de anular manualmente el documento
    private static boolean hasPendingRefundsBeforeManualAnnulation(boolean checkRefunded, double pendingAmount,
            boolean amountRefunded, boolean hasCashlessRefund, boolean cashlessRefunded) {
        if (checkRefunded) {
            // && binds tighter than ||. An amount counts as pending only while its own refunded
            // flag is false.
            return pendingAmount > 0.0 && !amountRefunded || hasCashlessRefund && !cashlessRefunded;
        }
        return pendingAmount > 0.0 || hasCashlessRefund;
    }
}
