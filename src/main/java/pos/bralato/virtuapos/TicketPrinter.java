/*
 * Prints plain ticket text by wrapping it in an HTML pre block, loading that into an off-screen
 * WebView and, once the page has finished loading, passing the WebView's print adapter to
 * PrintManager. Loading is asynchronous, so the print call sits in the WebViewClient callback
 * rather than after loadDataWithBaseURL.
 */
package pos.bralato.virtuapos;

import android.app.Activity;
import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.R;

import pos.bralato.AppLog;

/**
 * Print destination "3": hands the ticket text to the Android print framework, which lets the user
 * pick any installed print service.
 */
public final class TicketPrinter {
    private static final String TAG = "TicketPrinter";
    /** Kept until the page has loaded, so the WebView is not collected before printing. */
    private static WebView pending;

    private TicketPrinter() {
    }

    public static void printFromActivity(final Activity activity, String text) {
        if (activity == null || activity.isFinishing()) return;
        final WebView webView = new WebView(activity);
        // A single static slot holds only the latest WebView; a second call made before the first
        // page loads replaces the reference.
        pending = webView;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String jobName = activity.getString(R.string.app_name) + " " + activity.getString(R.string.ticket_printer_job);
                PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                if (printManager != null) {
                    // No attributes are set on the builder, so the job starts with no page options
                    // fixed.
                    printManager.print(jobName, view.createPrintDocumentAdapter(jobName),
                            new PrintAttributes.Builder().build());
                }
                AppLog.d(TAG, "PRINT_FLOW:android_print job=" + jobName);
                // Clears the static slot once the job has been handed to the print framework.
                pending = null;
            }
        });
        // htmlEncode escapes markup characters, so ticket text is shown literally. The pre block
        // keeps spaces and line breaks, which keeps columns aligned in monospace. Null text gives
        // an empty page.
        String html = "<html><body><pre style=\"font-family:monospace;font-size:10pt\">"
                + TextUtils.htmlEncode(text == null ? "" : text) + "</pre></body></html>";
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
