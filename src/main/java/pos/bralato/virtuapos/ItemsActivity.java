/*
 * Shows a web page in a WebView with JavaScript enabled, keeping http and https navigation inside
 * the view and restoring the page history when the activity is recreated. Back steps through the
 * page history, and on the first page it asks before closing the screen.
 */
package pos.bralato.virtuapos;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.R;

import functions.DialogFunctions;

import pos.bralato.AppLog;

public class ItemsActivity extends Activity {
    private Context activity;
    private WebView webView = null;
    private static String internalClassName = "ItemsActivity";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.pantalla_menu_articulos);

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebChromeClient(new WebChromeClient()); // for alerts
        webView.getSettings().setJavaScriptEnabled(true);

        activity = this;
        if (state != null) {
            // restore the page state after the activity was recreated
            WebView wvToRestore = (WebView) findViewById(R.id.webview);
            wvToRestore.restoreState(state);
        }
        {
            // http and https links load in this same WebView and are reported as handled. Any
            // other scheme, or a null url, returns false so the WebView handles it itself.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView wv, String url) {

                    AppLog.i(internalClassName, "shouldOverrideUrlLoading" + url);
                    if (url != null && (url.startsWith("http://") ||
                            url.startsWith("https://"))) {
                        webView.loadUrl(url);


                        return true;

                    } else {
                        return false;
                    }
                }

            });

        }

        // The start page loads only on a fresh start, so a restored history is not replaced.
        if (state == null) {
            webView.loadUrl("https://easy.virtuapos.com/");
        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's back/forward list so that onCreate can restore it.
        webView.saveState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed in both branches. It goes back one page when it can; otherwise finish
        // runs only if the exit action in the question is chosen.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                DialogFunctions.askQuestionWithCallback(this,
                        getString(R.string.item_registration_title),
                        getString(R.string.item_registration_exit_question),
                        getString(R.string.exit_action),
                        getString(R.string.textCancel),
                        this::finish,
                        null);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
