/*
 * Decides when to ask about the QR, and splices a QR block into a ticket just before its trailing
 * breaks and cut marker.
 */
package pos.bralato;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AutoInvoiceQrFormat {
    private static final Pattern CUT = Pattern.compile("(?i)\\$(?:cut|cutt|cortar|fullcut|partialcut|letracorte|letracortep)\\$|·27··(?:105|109)·|·29··86··(?:0|1|48|49)·|\\u001b[im]");
    private static final Pattern TRAILING_BREAKS = Pattern.compile("(?i)(?:\\$(?:enter|intro)\\$|[\\r\\n])+$");

    private AutoInvoiceQrFormat() {}

    public static boolean ask(String mode, boolean usesLocalInvoice) {
        // && binds tighter than ||, so mode "2" asks only without a local invoice and mode "4"
        // asks only with one.
        return "2".equals(mode) && !usesLocalInvoice || "4".equals(mode) && usesLocalInvoice;
    }

    public static String append(String ticket, String qr) {
        String result = ticket == null ? "" : ticket;
        if (qr == null || qr.isEmpty() || result.contains(qr)) return result;

        // The first CUT match is kept as the marker, and "$CUTT$" is used when there is none.
        // Every match is then removed from the body.
        Matcher cut = CUT.matcher(result);
        String marker = cut.find() ? cut.group() : "$CUTT$";
        String body = CUT.matcher(result).replaceAll("");
        // Trailing breaks are moved after the QR block. For example, "A$enter$$cut$" gives body
        // "A", end "$enter$" and marker "$cut$", so the result is "A" + block + "$enter$$cut$".
        Matcher trailing = TRAILING_BREAKS.matcher(body);
        String end = "";
        if (trailing.find()) {
            end = trailing.group();
            body = body.substring(0, trailing.start());
        }
        return body
                + "$enter$$letrap$$centrar$Solicitar factura$enter$"
                + "Escanea este QR para tus datos de facturacion$enter$"
                + "$qr-4-50-" + qr + "$$enter$$izquierda$"
                + end + marker;
    }
}
