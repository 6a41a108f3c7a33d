/*
 * Shows a remote article-entry web page in a WebView with JavaScript enabled, keeping http and
 * https navigation inside the view. The WebView history is saved with the instance state and
 * restored when the activity is recreated. The back key walks that history before asking whether
 * to leave.
 */
package com.bralato.virtuapos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ItemsActivity extends Activity {


    private static String internalClassName = "ItemsActivity";

    /**
     * Kept as the context for the exit confirmation dialog.
     */
    private Context activity;
    private WebView webView = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pantalla_menu_articulos);

        webView = (WebView) findViewById(R.id.webview);

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);

        this.activity = this;

        // On recreation the saved history is restored; the link handler is installed either way.
        if (savedInstanceState != null) {
            ((WebView) findViewById(R.id.webview)).restoreState(savedInstanceState);
        }

            // http and https links load in this same WebView and are reported as handled; any
            // other scheme returns false and gets the WebView's default handling.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.i(internalClassName, "shouldOverrideUrlLoading" + url);
                    if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                        webView.loadUrl(url);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        // The start page loads only on a fresh start, not after a restore.
        if (savedInstanceState == null) {
            webView.loadUrl("https://shop.example/");
        }

    }

    /**
     * Stores the WebView history so that onCreate can restore it instead of reloading the start
     * page.
     */
    protected void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
    }

    /**
     * The back key is consumed either way: it goes one page back while history exists, otherwise
     * it shows a dialog where only Salir finishes the activity. Other keys and non-down events get
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        //Preguntar si desea salir del menú
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Yes button clicked
                                        finish();
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage("Desea salir del alta de artículos?");
                        builder.setPositiveButton("Salir", dialogClickListener);
                        builder.setNegativeButton("Cancelar", dialogClickListener);

                        builder.show();

                    }
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }


}
