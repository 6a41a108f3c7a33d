/*
 * An Activity that shows a document either as its text rendered to HTML in a WebView or as a QR
 * code that points to the document's web page. It offers buttons to print, switch between the two
 * views, email the document and exit. onCreate reads every input from the intent extras, builds
 * both views and picks the starting mode from whether a unique ID was given. Emailing takes two
 * asynchronous cloud requests, and both answers come back through processFinish tagged with a
 * process name. Static test hooks track the resumed instance through a weak reference, and the
 * layout follows either a themed modal style or a cell-grid sizing scheme.
 */
package pantallas;

import DorroRex.AsyncResponse;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import controles.ClassicModalTheme;
import controles.ModalButtonAppearance;
import controles.Tpv;

import functions.DialogFunctions;
import functions.Functions;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.testcontrol.DemoTargetRegistry;

/**
 * Implements AsyncResponse so that the cloud requests started for the mail flow report back into
 * processFinish on this screen.
 */
public class screenShowTicket extends Activity implements AsyncResponse {

    /**
     * Static, so the test helpers below can reach the screen without holding a reference to it.
     * Weak, so a destroyed activity is not kept alive. Volatile because lifecycle callbacks
     * replace it while test code may read it from another thread.
     */
    private static volatile WeakReference<screenShowTicket> activeInstanceForTest = new WeakReference<>(null);
    /**
     * Counts resumes, not creations. A screen that is paused and then resumed again adds one more.
     */
    private static final AtomicLong openedCountForTest = new AtomicLong(0L);
    /**
     * Tags for the two mail requests. processFinish compares the returned process name against
     * these to route each answer.
     */
    private static final String PROCESS_DOCUMENT_MAIL_PREFILL = "document_mail_prefill";
    private static final String PROCESS_DOCUMENT_MAIL_SEND = "document_mail_send";

    /**
     * Used as the log tag and also passed to the Functions sizing helpers.
     */
    String TAG = "screenShowTicket";

    private LinearLayout linearLayoutCompleteScreen = null;
    private LinearLayout linearLayoutTicketText = null;
    private LinearLayout linearLayoutTextTitle = null;
    private LinearLayout linearLayoutTicketButtons = null;
    private TextView textTitle = null;
    private WebView webTextToPrint = null;
    private Button buttonSendToPrinter = null;
    private Button buttonShowQr = null;
    private Button buttonShowTicket = null;
    private Button buttonSendMail = null;
    private Button buttonExit = null;

    /**
     * stringTextToPrint goes to the printer unchanged. stringTextToPrintToShow holds the cleaned
     * display text.
     */
    private String stringTextToPrint="";
    private String stringTextToPrintToShow="";
    private String titleText="";
    /**
     * An empty ID means no QR code and a hidden mail button.
     */
    private String uniqueID = "";
    /**
     * The trimmed address of the last send request. It is used only as the fallback "to" value
     * when logging the send response.
     */
    private String pendingMailToSend = "";
    /**
     * Filled by calculateCellSize and used only on the cell-grid layout path.
     */
    private int cellHeight = 0;
    private int cellWidth = 0;

    private boolean modernButtonStyle = false;
    /**
     * Guards against adding a second layout listener if resizeModernDocument runs more than once.
     */
    private boolean qrSizeListenerInstalled = false;

    /**
     * These defaults are overwritten from the extras in onCreate. showQr is then overwritten again
     * depending on whether a uniqueID exists.
     */
    private boolean showPrintButton=true;
    private boolean showQr=true;

    private ImageView qrCodeIV = null;

    @Override
    public void onDestroy(){
        AppLog.d(TAG, "Fin onDestroy");
        // Clears the test reference only if it still points at this instance, so a newer screen
        // stays registered.
        clearActiveInstanceForTest(this);
        super.onDestroy();
        AppLog.d(TAG, "Fin onDestroy2");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the one the test helpers inspect.
        activeInstanceForTest = new WeakReference<>(this);
        openedCountForTest.incrementAndGet();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so that a paused screen is not reported as visible.
        clearActiveInstanceForTest(this);
        super.onPause();
    }

    public static boolean isVisibleForTest() {
        screenShowTicket instance = activeInstanceForTest.get();
        // Visible means a resumed instance exists and has not started finishing.
        return instance != null && !instance.isFinishing();
    }

    public static long getOpenedCountForTest() {
        return openedCountForTest.get();
    }

    public static String getActiveUniqueIdForTest() {
        screenShowTicket instance = activeInstanceForTest.get();
        return instance != null && instance.uniqueID != null ? instance.uniqueID : "";
    }

    public static String getActiveTitleForTest() {
        screenShowTicket instance = activeInstanceForTest.get();
        return instance != null && instance.titleText != null ? instance.titleText : "";
    }

    public static String getActiveDisplayModeForTest() {
        screenShowTicket instance = activeInstanceForTest.get();
        if (instance == null || instance.isFinishing()) {
            return "";
        }
        // The mode is derived from the QR view. isShown also requires every ancestor to be
        // visible, so a hidden panel reports "ticket".
        return instance.qrCodeIV != null && instance.qrCodeIV.isShown() ? "qr" : "ticket";
    }

    public static boolean isPrintActionVisibleForTest() {
        screenShowTicket instance = activeInstanceForTest.get();
        return instance != null && instance.buttonSendToPrinter != null && instance.buttonSendToPrinter.isShown();
    }

    public static boolean isMailActionVisibleForTest() {
        screenShowTicket instance = activeInstanceForTest.get();
        return instance != null && instance.buttonSendMail != null && instance.buttonSendMail.isShown();
    }

    public static String getActiveButtonStyleForTest() {
        screenShowTicket instance = activeInstanceForTest.get();
        if (instance == null || instance.isFinishing()) {
            return "";
        }
        return instance.modernButtonStyle ? "modern_flat" : "classic";
    }

    /**
     * finish is posted to the UI thread because tests may call this from another thread. It
     * returns true as soon as the finish is scheduled, and the inner check skips it if the screen
     * started finishing in the meantime.
     */
    public static boolean closeForTest() {
        final screenShowTicket instance = activeInstanceForTest.get();
        if (instance == null || instance.isFinishing()) {
            return false;
        }
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!instance.isFinishing()) {
                    instance.finish();
                }
            }
        });
        return true;
    }

    private static void clearActiveInstanceForTest(screenShowTicket instance) {
        // Compared by identity, so an older instance pausing or being destroyed after a newer one
        // resumed does not wipe the newer reference.
        if (activeInstanceForTest.get() == instance) {
            activeInstanceForTest = new WeakReference<>(null);
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG,"Iniciando");

        // The window feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.screen_show_ticket);

        linearLayoutCompleteScreen = (LinearLayout) findViewById(R.id.linearLayoutCompleteScreen);
        linearLayoutTextTitle = (LinearLayout) findViewById(R.id.linearLayoutTextTitle);
        linearLayoutTicketText = (LinearLayout) findViewById(R.id.linearLayoutTicketText);
        linearLayoutTicketButtons = (LinearLayout) findViewById(R.id.linearLayoutTicketButtons);
        textTitle = (TextView) findViewById(R.id.textTitle);
        webTextToPrint = (WebView) findViewById(R.id.textToPrint);
        buttonSendToPrinter = (Button) findViewById(R.id.buttonSendToPrinter);
        buttonExit = (Button) findViewById(R.id.buttonBack);
        buttonSendMail = (Button) findViewById(R.id.buttonSendMail);
        buttonShowTicket = (Button) findViewById(R.id.buttonShowTicket);
        buttonShowQr = (Button) findViewById(R.id.buttonShowQr);
        // Read before resizeObjects because resizeInternalObjects branches on this flag.
        modernButtonStyle = Globals.useModernButtonStyle(this);
        applyConfiguredDocumentButtonStyle();

        AppLog.d(TAG,"Ini redimensionado");
        resizeObjects();
        AppLog.d(TAG,"Fin redimensionado");

        // The extras bundle is required here. A null ID is normalised to empty so the later equals
        // and trim calls do not need null checks.
        uniqueID = getIntent().getExtras().getString("uniqueID");
        if (uniqueID==null) {
            uniqueID = "";
        }

        // getBoolean yields false for a missing key.
        showQr= getIntent().getExtras().getBoolean("showQr");
        showPrintButton = getIntent().getExtras().getBoolean("showPrintButton");
        stringTextToPrint = getIntent().getExtras().getString("textToPrint");
        String stringTextToView = getIntent().getExtras().getString("textToShow");
        // Falls back to the print text when no separate display text is given or it is blank.
        if (stringTextToView==null || stringTextToView.trim().equals("")) {
            stringTextToView = stringTextToPrint;
        }
        AppLog.d(TAG, "Ver desde  stringTextToPrint" + stringTextToPrint);
        // "$enter$" markers become real line breaks before splitting into lines for the HTML
        // builder. For example, "A$enter$B" gives the lines "A" and "B".
        stringTextToView = stringTextToView.replace("$enter$", "\n");
        String[] textLineas = stringTextToView.split("\n");

        // JavaScript, wide viewport and overview mode are all off, so the generated HTML is shown
        // at its own scale without scripts.
        webTextToPrint.getSettings().setJavaScriptEnabled(false);
        webTextToPrint.getSettings().setUseWideViewPort(false);
        webTextToPrint.getSettings().setLoadWithOverviewMode(false);
        String htmlToPrint = GlobalProcess.generateHtmlToPrint(textLineas);
        webTextToPrint.loadDataWithBaseURL(null, htmlToPrint, "text/html", "UTF-8", null);
        stringTextToPrintToShow = Globals.limpiar_Textos(stringTextToView);

        // String.valueOf turns an absent extra into the text "null". Only an empty title is
        // replaced by the default below.
        titleText=String.valueOf(getIntent().getExtras().getString("titleText"));
        textTitle.setSingleLine(false);
        AppLog.d(TAG, "Ver desde  versionCloudConnected" + Globals.versionCloudConnected);
        if (Globals.versionCloudConnected){
            AppLog.d(TAG, "Ver desde  WEB");
        }else{
            AppLog.d(TAG, "Ver desde  TPV");
        }

        if (titleText.equals("")){
            titleText="Visualizando documento";
        }
        textTitle.setText(titleText);

        if (showPrintButton){
            buttonSendToPrinter.setVisibility(View.VISIBLE);
        }else{
            buttonSendToPrinter.setVisibility(View.GONE);
        }

        // Runs after uniqueID is known because the mail button's visibility depends on it.
        configureSendMailButton();

        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buttonSendToPrinter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the raw print text, not the cleaned display text, together with the
                // document ID.
                if (Globals.versionCloudConnected){
                    AppLog.d(TAG, "Ver desde  Cloud");
                    Tpv.sendAsyncDataToDefaultPrinter(screenShowTicket.this, stringTextToPrint, uniqueID, true);
                }else{
                    AppLog.d(TAG, "Ver desde  TPV");
                    Tpv.sendAsyncDataToDefaultPrinter(screenShowTicket.this, stringTextToPrint, uniqueID, true);
                }
            }
        });


        // Both views are set to a provisional state here. The real starting mode is chosen further
        // down from uniqueID.
        qrCodeIV = (ImageView) findViewById(R.id.idIVQrcode);
        qrCodeIV.setVisibility(View.VISIBLE);
        webTextToPrint.setVisibility(View.GONE);

        // Tapping the QR code or the ticket body switches to the other view, so either view alone
        // can toggle the display.
        qrCodeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowPrinterMode();
            }
        });

        webTextToPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowQrMode();
            }
        });

        buttonShowQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowQrMode();
            }
        });

        buttonShowTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowPrinterMode();
            }
        });
        // Registers the views under fixed keys and labels so the demo/test control code can find
        // them.
        DemoTargetRegistry.register("ticket:actions", linearLayoutTicketButtons, "Acciones del documento");
        DemoTargetRegistry.register("ticket:qr", qrCodeIV, "Código QR");
        DemoTargetRegistry.register("ticket:body", webTextToPrint, "Contenido del ticket");
        DemoTargetRegistry.register("ticket:print", buttonSendToPrinter, "Imprimir");
        DemoTargetRegistry.register("ticket:show_qr", buttonShowQr, "Ver QR");
        DemoTargetRegistry.register("ticket:send_mail", buttonSendMail, "Enviar por correo");
        DemoTargetRegistry.register("ticket:show_ticket", buttonShowTicket, "Ver ticket");
        DemoTargetRegistry.register("ticket:exit", buttonExit, "Salir");


        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;


        // Takes three quarters of the smaller screen side, then forces the same height. For a 1080
        // × 1920 display this gives 810 × 810.
        width =(Math.min(width, height) * 3) / 4;
        height = width;
        String urlToQr="";
        // The showQr extra is overridden here. QR mode depends only on whether a non-empty
        // uniqueID was passed.
        if (!uniqueID.equals("")){
            urlToQr=GlobalProcess.getDocumentWebUrl(uniqueID);
            showQr=true;
        }else{
            showQr=false;
        }

        if (showQr){
            ShowQrMode();
        }else{
            ShowPrinterMode();
        }

        // The QR is encoded as a 200 × 200 pixel bitmap. On a WriterException only the stack trace
        // is printed and the view keeps no image.
        BarcodeEncoder barcodeEncoder = null;
        Bitmap bitmap = null;
        try {
            if (!urlToQr.isEmpty()){
                barcodeEncoder = new BarcodeEncoder();
                bitmap = barcodeEncoder.createBitmap(barcodeEncoder.encode(urlToQr, BarcodeFormat.QR_CODE, 200, 200));
                qrCodeIV.setImageBitmap(bitmap);
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs only in the modern style or under the classic modal theme. Otherwise the buttons keep
     * their look from the layout XML.
     */
    private void applyConfiguredDocumentButtonStyle() {
        if (!modernButtonStyle && !ClassicModalTheme.enabled(this)) {
            return;
        }
        linearLayoutTicketButtons.setBackgroundColor(getResources().getColor(R.color.autonopos_background));
        linearLayoutTicketButtons.setPadding(0, modalDimen(R.dimen.ui_space_shared_10dp), 0, 0);
        styleModernDocumentButton(buttonSendToPrinter, R.drawable.modern_document_action_print);
        styleModernDocumentButton(buttonShowQr, R.drawable.modern_document_action_qr);
        styleModernDocumentButton(buttonSendMail, R.drawable.modern_document_action_mail);
        styleModernDocumentButton(buttonShowTicket, R.drawable.modern_document_action_view);
        styleModernDocumentButton(buttonExit, R.drawable.ui_icon_exit);
    }

    /**
     * Each button gets width 0 and weight 1, so the visible buttons share the row equally. Half
     * the shared spacing goes on each side: with 8dp spacing that is 4dp per side and 8dp between
     * neighbours. The cast assumes the button sits in a LinearLayout.
     */
    private void styleModernDocumentButton(Button button, int iconResId) {
        if (button == null) return;
        button.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
        button.setTextColor(getResources().getColor(R.color.ui_navigation_text));
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setPadding(0, 0, 0, 0);
        // Clearing the state list animator removes the default press elevation animation.
        button.setStateListAnimator(null);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ui_type_action_17sp));
        button.setAllCaps(false);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.width = 0;
        params.height = modalDimen(R.dimen.ui_modal_action_height);
        params.weight = 1f;
        int half = modalDimen(R.dimen.ui_space_shared_8dp) / 2;
        params.setMargins(half, 0, half, 0);
        button.setLayoutParams(params);
        // The classic theme is applied after the modern appearance so that its styling takes
        // precedence when enabled.
        ModalButtonAppearance.apply(button, iconResId);
        if (ClassicModalTheme.enabled(this)) {
            ClassicModalTheme.button(button);
        }
    }

    /**
     * Converts a dimension resource to whole pixels.
     */
    private int modalDimen(int resourceId) {
        return getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * Lays out the themed panel: background and padding for the whole screen, a fixed-height
     * header, a body that fills the remaining space and a wrap-content button row.
     */
    private void resizeModernDocument() {
        linearLayoutCompleteScreen.setBackgroundResource(R.drawable.modern_kitchen_modal_bg);
        int pad = modalDimen(R.dimen.ui_modal_content_padding);
        linearLayoutCompleteScreen.setPadding(pad, pad, pad, pad);
        linearLayoutCompleteScreen.setClipToOutline(true);
        ViewGroup.MarginLayoutParams root = (ViewGroup.MarginLayoutParams) linearLayoutCompleteScreen.getLayoutParams();
        int margin = modalDimen(R.dimen.ui_modal_vertical_margin);
        root.setMargins(margin, margin, margin, margin);
        linearLayoutCompleteScreen.setLayoutParams(root);

        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        linearLayoutTextTitle.setLayoutParams(new LinearLayout.LayoutParams(-1, modalDimen(R.dimen.ui_modal_header_height)));
        linearLayoutTextTitle.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
        textTitle.setBackgroundColor(0);
        textTitle.setTextColor(getResources().getColor(R.color.ui_header_text));
        textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ui_type_title_20sp));
        int titlePadX = modalDimen(R.dimen.ui_modal_title_padding_horizontal);
        int titlePadY = modalDimen(R.dimen.ui_modal_title_padding_vertical);
        textTitle.setPadding(titlePadX, titlePadY, titlePadX, titlePadY);

        // Height 0 with weight 1 makes the body take all the vertical space left between the
        // header and the buttons.
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, 0, 1f);
        bodyParams.topMargin = modalDimen(R.dimen.ui_space_shared_8dp);
        linearLayoutTicketText.setLayoutParams(bodyParams);
        linearLayoutTicketText.setGravity(Gravity.CENTER);
        linearLayoutTicketText.setBackgroundColor(getResources().getColor(R.color.autonopos_surface));

        LinearLayout.LayoutParams webParams = (LinearLayout.LayoutParams) webTextToPrint.getLayoutParams();
        webParams.setMargins(0, 0, 0, 0);
        webTextToPrint.setLayoutParams(webParams);

        linearLayoutTicketButtons.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        linearLayoutTicketButtons.setBackgroundColor(0);
        // Deferred with post so the visibility checks run later than this method. The outer
        // margins of the first and last visible buttons are zeroed so the row lines up with the
        // panel edges, and buttons that are GONE, such as a hidden print or mail button, are
        // skipped.
        linearLayoutTicketButtons.post(new Runnable() {
            @Override
            public void run() {
                Button[] buttons = new Button[]{buttonSendToPrinter, buttonShowQr, buttonSendMail, buttonShowTicket, buttonExit};
                Button first = null;
                Button last = null;
                for (int i = 0; i < buttons.length; i++) {
                    Button button = buttons[i];
                    if (button.getVisibility() != View.GONE) {
                        if (first == null) {
                            first = button;
                        }
                        last = button;
                    }
                }
                if (first != null) {
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) first.getLayoutParams();
                    p.leftMargin = 0;
                    first.setLayoutParams(p);
                }
                if (last != null) {
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) last.getLayoutParams();
                    p.rightMargin = 0;
                    last.setLayoutParams(p);
                }
            }
        });

        // Keeps the QR view square at the smaller side of the body area. For example, a 900 × 600
        // body gives a 600 × 600 QR. Layout params are only reset when the size changes, which
        // avoids repeated relayouts, and a zero size is ignored.
        if (!qrSizeListenerInstalled) {
            qrSizeListenerInstalled = true;
            linearLayoutTicketText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int size = Math.min(right - left, bottom - top);
                    if (size <= 0) return;
                    ViewGroup.LayoutParams params = qrCodeIV.getLayoutParams();
                    if (params.width != size || params.height != size) {
                        params.width = size;
                        params.height = size;
                        qrCodeIV.setLayoutParams(params);
                    }
                }
            });
        }
        // The classic theme repaints the panel, header and title after the modern layout has been
        // set.
        if (ClassicModalTheme.enabled(this)) {
            ClassicModalTheme.paintPanel(linearLayoutCompleteScreen, linearLayoutTextTitle, textTitle);
        }
    }

    /**
     * Converts dp to rounded pixels. For example, 8 at density 2.0 gives 16.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Reloads preferences so the mail flag and endpoint are current. The button is shown and
     * enabled only when mail sending is allowed, the uniqueID is non-blank and the document
     * endpoint is non-blank. Its click listener is attached only in that case.
     */
    private void configureSendMailButton() {
        Globals.loadPreferences(this);
        boolean visible = Globals.allowSendDocumentsByMail
                && uniqueID != null
                && !uniqueID.trim().isEmpty()
                && Globals.serverApiUidDocument != null
                && !Globals.serverApiUidDocument.trim().isEmpty();
        AppLog.d(TAG, "DOCUMENT_MAIL:configure show=" + visible
                + " allow=" + Globals.allowSendDocumentsByMail
                + " uniqueID=" + uniqueID
                + " endpoint=" + Globals.serverApiUidDocument);
        if (buttonSendMail != null) {
            buttonSendMail.setVisibility(visible ? View.VISIBLE : View.GONE);
            buttonSendMail.setEnabled(visible);
            if (visible) {
                buttonSendMail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestDocumentMailPrefill();
                    }
                });
            }
        }
    }

    /**
     * First step of the mail flow. It asks the server for the document's customer address without
     * sending anything. The button stays disabled until processFinish handles the answer.
     */
    private void requestDocumentMailPrefill() {
        JSONObject data = buildDocumentMailPayload(false, "");
        if (data == null) {
            DialogFunctions.showToast(screenShowTicket.this, R.string.send_document_mail_error);
            return;
        }
        AppLog.d(TAG, "DOCUMENT_MAIL:prefill_request uniqueID=" + uniqueID + " payload=" + data.toString());
        buttonSendMail.setEnabled(false);
        // The target URL is the server URL with the document endpoint appended.
        GlobalProcess.sendAsyncUrlDataToCloud(this, this, Globals.serverUrl + Globals.serverApiUidDocument,
                data, PROCESS_DOCUMENT_MAIL_PREFILL, getString(R.string.send_document_mail_title),
                Globals.android_virtuapos_string, true, false);
    }

    /**
     * Returns null when there is no uniqueID, and callers then show the error toast. The trimmed
     * ID is sent under both "u" and "ticketguid". The send flag and address are added only for the
     * real send, so the prefill request carries just the document fields.
     */
    private JSONObject buildDocumentMailPayload(boolean sendMail, String email) {
        if (uniqueID == null || uniqueID.trim().isEmpty()) {
            AppLog.w(TAG, "DOCUMENT_MAIL:missing_unique_id");
            return null;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("u", uniqueID.trim());
            data.put("ticketguid", uniqueID.trim());
            data.put("document_format", "documento");
            if (sendMail) {
                data.put("send_mail", "1");
                data.put("email", email == null ? "" : email.trim());
            }
        } catch (JSONException e) {
            AppLog.e(TAG, "DOCUMENT_MAIL:payload_error", e);
            return null;
        }
        return data;
    }

    /**
     * Opens the address dialog prefilled with customerEmail. Confirming starts the real send, and
     * cancelling re-enables the mail button.
     */
    private void showDocumentMailDialog(String customerEmail) {
        DialogFunctions.showDocumentMailDialog(this, customerEmail, email -> sendDocumentMail(email), () -> {
            if (buttonSendMail != null) {
                buttonSendMail.setEnabled(true);
            }
        });
    }

    /**
     * Second step of the mail flow. If the payload cannot be built, the button is re-enabled so
     * the user can try again.
     */
    private void sendDocumentMail(String email) {
        JSONObject data = buildDocumentMailPayload(true, email);
        if (data == null) {
            DialogFunctions.showToast(screenShowTicket.this, R.string.send_document_mail_error);
            if (buttonSendMail != null) {
                buttonSendMail.setEnabled(true);
            }
            return;
        }
        pendingMailToSend = email == null ? "" : email.trim();
        AppLog.d(TAG, "DOCUMENT_MAIL:send_request uniqueID=" + uniqueID + " email=" + pendingMailToSend);
        if (buttonSendMail != null) {
            buttonSendMail.setEnabled(false);
        }
        GlobalProcess.sendAsyncUrlDataToCloud(this, this, Globals.serverUrl + Globals.serverApiUidDocument,
                data, PROCESS_DOCUMENT_MAIL_SEND, getString(R.string.send_document_mail_title),
                Globals.android_virtuapos_string, true, false);
    }

    /**
     * Routes each answer by process name, and any other name is ignored. The mail button is
     * re-enabled in both branches. A failed prefill still opens the dialog, with an empty address,
     * so the user can type one.
     */
    @Override
    public void processFinish(String processFinish, Boolean processOK, String processAnswer) {
        AppLog.d(TAG, "DOCUMENT_MAIL:processFinish process=" + processFinish
                + " ok=" + processOK + " output=" + processAnswer);
        if (PROCESS_DOCUMENT_MAIL_PREFILL.equals(processFinish)) {
            if (buttonSendMail != null) {
                buttonSendMail.setEnabled(true);
            }
            if (processOK) {
                showDocumentMailDialog(extractCustomerEmail(processAnswer));
            } else {
                showDocumentMailDialog("");
            }
            return;
        }
        if (PROCESS_DOCUMENT_MAIL_SEND.equals(processFinish)) {
            if (buttonSendMail != null) {
                buttonSendMail.setEnabled(true);
            }
            // Success needs both a completed request and a response body that confirms the mail
            // was sent.
            if (processOK && isDocumentMailSendOk(processAnswer)) {
                DialogFunctions.showToastLong(screenShowTicket.this, R.string.send_document_mail_success);
            } else {
                DialogFunctions.showToastLong(screenShowTicket.this, R.string.send_document_mail_error);
            }
        }
    }

    /**
     * Prefers data.customer_email and falls back to data.mail.to when that is blank. Missing
     * fields, missing objects or unparsable JSON all yield "". For example, a blank customer_email
     * next to a filled mail.to returns the mail.to value.
     */
    private String extractCustomerEmail(String output) {
        if (output == null || output.trim().isEmpty()) {
            return "";
        }
        try {
            JSONObject root = new JSONObject(output);
            JSONObject data = root.optJSONObject("data");
            if (data == null) {
                return "";
            }
            String customerEmail = data.optString("customer_email", "").trim();
            if (!customerEmail.isEmpty()) {
                return customerEmail;
            }
            JSONObject mail = data.optJSONObject("mail");
            return mail == null ? "" : mail.optString("to", "").trim();
        } catch (JSONException e) {
            AppLog.e(TAG, "DOCUMENT_MAIL:prefill_parse_error", e);
            return "";
        }
    }

    /**
     * Requires "status" equal to "ok" (any case) and data.mail.sent true. For example, status "OK"
     * with sent false returns false, and so does a response without a mail object.
     */
    private boolean isDocumentMailSendOk(String output) {
        if (output == null || output.trim().isEmpty()) {
            return false;
        }
        try {
            JSONObject root = new JSONObject(output);
            if (!"ok".equalsIgnoreCase(root.optString("status", ""))) {
                return false;
            }
            JSONObject data = root.optJSONObject("data");
            JSONObject mail = data == null ? null : data.optJSONObject("mail");
            boolean sent = mail != null && mail.optBoolean("sent", false);
            AppLog.d(TAG, "DOCUMENT_MAIL:send_response sent=" + sent
                    + " to=" + (mail == null ? pendingMailToSend : mail.optString("to", pendingMailToSend)));
            return sent;
        } catch (JSONException e) {
            AppLog.e(TAG, "DOCUMENT_MAIL:send_parse_error", e);
            return false;
        }
    }

     /**
      * Hands the full-screen panel to Functions.setModalSize and passes resizeInternalObjects as
      * the callback for the inner layout.
      */
     public void resizeObjects() {
         Functions.setModalSize( TAG,Functions.ModalSizeType.FULL, linearLayoutCompleteScreen, () -> {
             resizeInternalObjects();
         });
     }

    /**
     * Divides the panel, minus its margins, into a grid of 20 columns in horizontal mode or 10
     * otherwise, always with 10 rows. For example, width 1000 with 40px of horizontal margins in
     * horizontal mode gives cells 48px wide. A panel not yet laid out reports a size of 0.
     */
    private void calculateCellSize() {
        int cols = Globals.opt_montar_pantalla_horizontal ? 20 : 10;
        int w = linearLayoutCompleteScreen.getWidth();
        int h = linearLayoutCompleteScreen.getHeight();
        
        // Consider margins
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) linearLayoutCompleteScreen.getLayoutParams();
        int hMargins = (lp != null) ? (lp.leftMargin + lp.rightMargin) : 0;
        int vMargins = (lp != null) ? (lp.topMargin + lp.bottomMargin) : 0;
        
        cellWidth  = (w - hMargins) / cols;
        cellHeight= (h - vMargins) / 10;
        AppLog.d(TAG,"Cell size: " + cellWidth + " x " + cellHeight);

    }

    /**
     * The themed styles use their own layout and skip the grid. Otherwise the title is hidden when
     * empty, or sized two cells tall, and the header, body and buttons take 1, 8 and 1 of the 10
     * rows.
     */
    public void resizeInternalObjects(){
        if (modernButtonStyle || ClassicModalTheme.enabled(this)) {
            resizeModernDocument();
            return;
        }
        calculateCellSize();
        if (textTitle != null) {
            if (textTitle.getText().equals("")) {
                textTitle.setVisibility(View.GONE);

            } else {
                textTitle.setVisibility(View.VISIBLE);
                Functions.setTextViewSizeFromCell(textTitle, Functions.currentCellX, 2,cellWidth,cellHeight);
                AppLog.d(TAG, "->Colocando txt_titulo=");
            }
        }

        if(Globals.opt_montar_pantalla_horizontal) {
            Functions.resizeInternalLinearLayoutByWeight(TAG, linearLayoutCompleteScreen, linearLayoutTextTitle, 10, 1, null);
            Functions.resizeInternalLinearLayoutByWeight(TAG, linearLayoutCompleteScreen, linearLayoutTicketText, 10, 8, null);
            Functions.resizeInternalLinearLayoutByWeight(TAG, linearLayoutCompleteScreen, linearLayoutTicketButtons, 10, 1, null);
        }else{
            Functions.resizeInternalLinearLayoutByWeight(TAG, linearLayoutCompleteScreen, linearLayoutTextTitle, 10, 1, null);
            Functions.resizeInternalLinearLayoutByWeight(TAG, linearLayoutCompleteScreen, linearLayoutTicketText, 10, 8, null);
            Functions.resizeInternalLinearLayoutByWeight(TAG, linearLayoutCompleteScreen, linearLayoutTicketButtons, 10, 1, null);
        }
    }


    /**
     * Exactly one of the two views is visible at a time, and getActiveDisplayModeForTest reads
     * that state back.
     */
    private void ShowQrMode(){
        webTextToPrint.setVisibility(View.GONE);
        qrCodeIV.setVisibility(View.VISIBLE);
    }
    private void ShowPrinterMode(){
        qrCodeIV.setVisibility(View.GONE);
        webTextToPrint.setVisibility(View.VISIBLE);
    }
}
