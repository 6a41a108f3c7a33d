/*
 * Decides whether to add the auto-invoice QR to a ticket before handing the ticket to a print
 * callback. The saved mode either appends it directly, asks the user through a dialog, or prints
 * the ticket unchanged. localUrl builds the QR payload URL from global cloud settings.
 */
package pos.bralato;

import android.app.Activity;
import android.net.Uri;

import functions.DialogFunctions;

/** Añade al ticket, según la preferencia, el QR para que el cliente solicite su factura. */
public final class AutoInvoiceQr {
    public static final String KEY = "preferencesAutoInvoiceQr";

    public interface Ready {
        void print(String ticket);
    }

    private AutoInvoiceQr() {}

    public static String localUrl(String uid) {
        // Returns an empty string unless cloud mode is on, vmenu_string and uid are non-blank, and
        // serverUrl has a host.
        if (!Globals.versionCloudConnected || Globals.vmenu_string == null
                || Globals.vmenu_string.trim().isEmpty() || uid == null || uid.trim().isEmpty()) {
            return "";
        }
        String host = Uri.parse(Globals.serverUrl).getHost();
        if (host == null) return "";
        // One specific API host is swapped for a fixed web host.
        if ("api.shop.example".equalsIgnoreCase(host)) host = "www.shop.example";
        return new Uri.Builder()
                .scheme("https")
                .authority(host)
                .path("uids")
                .appendQueryParameter("a", Globals.vmenu_string)
                .appendQueryParameter("u", uid.trim())
                .build()
                .toString();
    }

    public static void prepare(Activity activity, String ticket, String qr,
                               boolean usesLocalInvoice, Ready callback) {
        // Missing inputs, or a ticket that already contains the QR, print the ticket unchanged.
        if (activity == null || qr == null || qr.isEmpty() || ticket == null || ticket.contains(qr)) {
            callback.print(ticket);
            return;
        }
        // The default is "1". Mode "3" appends the QR without asking. ask() decides whether modes
        // "2" and "4" open a dialog, and any other mode prints plain.
        String mode = Prefs.get(activity).getString(KEY, "1");
        if ("3".equals(mode)) {
            callback.print(AutoInvoiceQrFormat.append(ticket, qr));
            return;
        }
        if (!AutoInvoiceQrFormat.ask(mode, usesLocalInvoice)) {
            callback.print(ticket);
            return;
        }
        // A finishing or destroyed activity cannot show the dialog, so the plain ticket prints
        // instead.
        if (activity.isFinishing() || activity.isDestroyed()) {
            callback.print(ticket);
            return;
        }
        DialogFunctions.askQuestionWithCallback(activity,
                "QR de autofactura", "¿Deseas imprimir el QR para que el cliente solicite su factura?",
                "Imprimir QR", "Sin QR", () -> callback.print(AutoInvoiceQrFormat.append(ticket, qr)),
                () -> callback.print(ticket));
    }
}
