/*
 * Renders sale and proforma documents on the device from a template held in the ImpRouter
 * configuration or in preferences, then shows them on screen or sends them to an ImpRouter,
 * network, USB or Bluetooth printer. Entry points read the print preferences and call
 * renderLocalDocumentDollarFormat to build $token$ text. The text then passes through
 * selectedDocumentPrinter, a table rule or a chooser dialog before it reaches
 * printRenderedTextToSelectedPrinter. Rendering fills a token map from the sale, the JSON record,
 * the customer and the waiter, and expands each template section in a fixed order. TCP printing
 * runs on an IO thread under a shared lock, and a failed job is saved as a pending command.
 */
package pos.bralato.improuter;

import Pridario.ItemColor;
import Pridario.ItemSize;
import Pridario.SellData;
import Pridario.SellItem;
import Pridario.TpvPayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.app.R;

import controles.RepairModuleEntry;
import controles.Tpv;

import belriNix.DateFormats;
import belriNix.EncodeFunctions;

import functions.DialogFunctions;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import pos.bralato.AppExecutors;
import pos.bralato.AppLog;
import pos.bralato.AutoInvoiceQr;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.Prefs;
import pos.bralato.testcontrol.TestProbe;
import pos.bralato.virtuapos.MainSellScreen;

/**
 * Static helpers only; the private constructor below prevents instances.
 */
public final class ImpRouterLocalDocumentManager {
    /**
     * These values are stored under KEY_DOCUMENT_PRINTER_ID, and any positive stored value is read
     * as a configured printer id instead. "0" and "-2" never parse to a positive id, so
     * selectedDocumentPrinter falls through to the first totals printer for them. "-1" first
     * prefers the document format printer and enables table rules. "-2" makes the print paths open
     * a destination dialog.
     */
    public static final String DOCUMENT_PRINTER_FIRST_TOTALS = "0";
    public static final String DOCUMENT_PRINTER_TABLE_RULE = "-1";
    public static final String DOCUMENT_PRINTER_SELECT_TOTALS = "-2";
    /**
     * Compared here against both the how-to-print and the where-to-print preference; as a
     * where-to-print value it queues the document with Tpv.queueDocumentToRemotePrinter.
     */
    public static final String HOW_TO_PRINT_LOCAL_CONFIGURATION = "8";
    /**
     * Where-to-print values. "4" routes through the ImpRouter printers of the loaded
     * configuration, and "5", "6" and "7" together are the direct destinations recognised by
     * isDirectPrinterDestination.
     */
    public static final String WHERE_TO_PRINT_IMPROUTER = "4";
    public static final String WHERE_TO_PRINT_NETWORK = "5";
    public static final String WHERE_TO_PRINT_USB = "6";
    public static final String WHERE_TO_PRINT_BLUETOOTH = "7";
    /**
     * The network address and port feed networkDocumentPrinter. The document printer id holds
     * either a DOCUMENT_PRINTER_ mode or a printer id. The screen flag adds a screen entry to the
     * chooser dialog.
     */
    public static final String KEY_NETWORK_PRINTER_IP = "preferencesNetworkPrinterIp";
    public static final String KEY_NETWORK_PRINTER_PORT = "preferencesNetworkPrinterPort";
    public static final String KEY_DOCUMENT_PRINTER_ID = "improuter_document_printer_id";
    public static final String KEY_ALLOW_SCREEN_DESTINATION = "preferencesAllowScreenPrintDestination";
    /**
     * Used when the stored port is absent or not an integer.
     */
    public static final int DEFAULT_NETWORK_PRINTER_PORT = 9100;
    /**
     * Main drawer command given by defaultNetworkCashDrawer to direct printers that have no drawer
     * configured.
     */
    private static final String DEFAULT_NETWORK_MAIN_DRAWER_COMMAND = "·27··112··48··200··100·";
    private static final String TAG = "ImpRouterLocalDoc";
    /**
     * Passed as documentNumberOverride for proformas. It replaces every document number token,
     * suppresses the tax QR prefix and forces the "Proforma" type label.
     */
    private static final String PROFORMA_DOCUMENT_NUMBER = "Proforma";
    /**
     * Ids of the synthetic printers built by networkDocumentPrinter. Being negative, they never
     * match the positive-id lookups done through config.findPrinter.
     * printRenderedTextToSelectedPrinter branches on the USB and Bluetooth ids, and the network id
     * takes the TCP path.
     */
    private static final int NETWORK_PRINTER_ID = -1;
    private static final int USB_PRINTER_ID = -3;
    private static final int BLUETOOTH_PRINTER_ID = -4;

    /**
     * Always two decimals with a dot separator, whatever the device locale: 3.456 becomes "3.46"
     * and 7 becomes "7.00".
     */
    private static final DecimalFormat MONEY_FORMAT =
            new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Up to three decimals without trailing zeros. quantity() uses it only for non-integral
     * values, so 1.5 becomes "1.5" and 0.12345 becomes "0.123".
     */
    private static final DecimalFormat QUANTITY_FORMAT =
            new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));

    private ImpRouterLocalDocumentManager() {
    }

    /**
     * A missing printer and a negative synthetic id both come back as 0, so callers only ever see
     * 0 or a positive id.
     */
    public static int selectedDocumentPrinterId(Activity activity) {
        ImpRouterPrinter printer = selectedDocumentPrinter(activity);
        if (printer == null) return 0;
        return Math.max(0, printer.id);
    }

    /**
     * Loads the configuration on each call and lets the renderer adapt the $token$ text for the
     * selected document printer.
     */
    public static String preparePosPrinterDriverText(Activity activity, String dollarText) {
        ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
        return ImpRouterRenderer.preparePosPrinterDriverText(dollarText,
                selectedDocumentPrinter(activity, config));
    }

    /**
     * True when a parsable format JSON is stored in preferences, or when the configuration carries
     * any document format.
     */
    public static boolean hasDocumentFormat(Activity activity) {
        if (loadDocumentFormat(activity) != null) return true;
        return new ImpRouterConfigRepository().loadConfig().documentFormats.size() > 0;
    }

    /**
     * Prints a closed sale locally before it is sent to the cloud. It acts only in cloud mode, and
     * only when documents are forced to screen or how-to-print is "8". It returns false otherwise,
     * and also when the render is empty. A true result means the local path took the document, as
     * printLocalSaleText decides.
     */
    public static boolean handleBeforeSaleCloudSend(final Activity activity, SellData data, JSONObject record) {
        if (activity == null || data == null || !Globals.versionCloudConnected) return false;

        SharedPreferences settings = defaultPreferences(activity);
        if (settings == null) return false;

        boolean forcedScreen = Tpv.isDocumentsToScreenActive();
        // Refreshes the globals from the stored settings first, so the defaults passed to
        // getString below are current values.
        Globals.loadPreferences(settings);
        String how = settings.getString("preferencesHowToPrint", Globals.preferencesHowToPrint).trim();
        String where = settings.getString("preferencesWhereToPrint", Globals.preferencesWhereToPrint).trim();
        boolean useLocalConfiguration = HOW_TO_PRINT_LOCAL_CONFIGURATION.equals(how);
        if (!forcedScreen && !useLocalConfiguration) return false;
        // Forced screen output ignores the documents printing switch; printer output obeys it.
        if (!forcedScreen && !GlobalProcess.documentsPrintingEnabled(activity)) {
            AppLog.d(TAG, "LOCAL_DOCUMENT skip reason=documents_printing_disabled uniqueID="
                    + safe(data.getuniqueID()));
            return false;
        }

        final ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
        ImpRouterPrinter printer = selectedDocumentPrinter(activity, config);
        // An empty override keeps the real document number and the tax QR prefix, unlike the
        // proforma path.
        final String renderedText = renderLocalDocumentDollarFormat(activity, config, printer, data, record, "");
        // An empty or blank render means no usable format. The user gets a toast and nothing is
        // printed.
        if (safe(renderedText).trim().equals("")) {
            DialogFunctions.showToastLong(activity.getApplicationContext(),
                    activity.getString(R.string.toast_local_document_format_unavailable));
            AppLog.d(TAG, "LOCAL_DOCUMENT skip reason=empty_render forced_screen=" + forcedScreen
                    + " how=" + how + " where=" + where);
            return false;
        } else if (!forcedScreen && !Tpv.hasConfiguredPrinterSelected()) {
            return false;
        }

        final String uniqueId = safe(data.getuniqueID());
        final int tableNumber = documentTableNumber(data);
        // The local invoice QR link is added only for sales with a positive total that are not
        // made up only of recharge items. Any other sale passes an empty URL; a refund totalling
        // -5.00 gets "".
        final String qrUrl = data.getSellTotal(true) > 0 && !data.hasOnlyRechargeItems()
                ? AutoInvoiceQr.localUrl(uniqueId)
                : "";
        // handled starts as true and the callback overwrites it with the result of
        // printLocalSaleText. If prepare has not invoked the callback by the time it returns, true
        // is reported.
        final boolean[] handled = {true};
        AutoInvoiceQr.prepare(activity, renderedText, qrUrl, false,
                finalRenderedText -> handled[0] = printLocalSaleText(activity, config, printer, finalRenderedText,
                        forcedScreen, where, uniqueId, tableNumber));
        return handled[0];
    }

    /**
     * Routes the final sale text. With forced screen it renders for the selected printer, shows
     * the result titled "Total en pantalla" and returns true. Otherwise it adapts the text,
     * appends the configured document end and picks a destination from where.
     */
    private static boolean printLocalSaleText(Activity activity,
                                              ImpRouterConfig config,
                                              ImpRouterPrinter printer,
                                              String dollarText,
                                              boolean forcedScreen,
                                              String where,
                                              String uniqueId,
                                              int tableNumber) {
        if (forcedScreen) {
            String screenText = ImpRouterRenderer.convertDollarFormat(
                    dollarText,
                    printer,
                    cashDrawerForPrinter(activity, config, printer)
            );
            GlobalProcess.sendPrintToScreen(
                    activity,
                    screenText,
                    dollarText,
                    "Total en pantalla",
                    true,
                    false,
                    uniqueId
            );
            return true;
        }

        // POS printer driver preparation applies only when the device supports that driver and
        // where is "1".
        String localText = Globals.supportsPosPrinterDriver()
                && "1".equals(where)
                ? ImpRouterRenderer.prepareLocalDocumentForPosPrinterDriver(dollarText)
                : dollarText;
        localText = ImpRouterConfigSync.withConfiguredDocumentEnd(localText);
        // "4" goes to the ImpRouter totals printer as a totals document (hasSellData true,
        // allowTableRule false), so table rules use totalsPrinterId. "5" to "7" go to the direct
        // printer and "8" queues the text. Any other value sends configured ticket copies and
        // reports true.
        if (WHERE_TO_PRINT_IMPROUTER.equals(where)) {
            return printDollarTextToTotalsPrinter(activity, localText, uniqueId, tableNumber, true, false);
        } else if (isDirectPrinterDestination(where)) {
            return printDollarTextToNetworkPrinter(activity, localText, "total_document",
                    uniqueId, tableNumber);
        } else if (HOW_TO_PRINT_LOCAL_CONFIGURATION.equals(where)) {
            Tpv.queueDocumentToRemotePrinter(activity, localText);
            return true;
        } else {
            Tpv.sendConfiguredTicketCopiesToPrinter(localText);
            return true;
        }
    }

    /**
     * Prints a proforma locally before the pre-ticket goes to the cloud. It renders with the
     * "Proforma" document number, then shows or prints the result. On success it flags the record
     * so the server print is skipped. A failed precondition returns false.
     */
    public static boolean handleBeforePreticketCloudSend(Activity activity, SellData data, JSONObject record) {
        if (activity == null || data == null || record == null || !Globals.versionCloudConnected) return false;
        boolean forcedScreen = Tpv.isDocumentsToScreenActive();
        if (!forcedScreen && !GlobalProcess.documentsPrintingEnabled(activity)) {
            AppLog.d(TAG, "LOCAL_DOCUMENT_PROFORMA skip reason=documents_printing_disabled uniqueID="
                    + safe(data.getuniqueID()));
            return false;
        }

        // A null settings object falls back to the raw globals, which are not trimmed as stored
        // values are.
        SharedPreferences settings = defaultPreferences(activity);
        String how = settings == null
                ? Globals.preferencesHowToPrint
                : settings.getString("preferencesHowToPrint", Globals.preferencesHowToPrint).trim();
        String where = settings == null
                ? Globals.preferencesWhereToPrint
                : settings.getString("preferencesWhereToPrint", Globals.preferencesWhereToPrint).trim();
        boolean useLocalConfiguration = HOW_TO_PRINT_LOCAL_CONFIGURATION.equals(how);
        // how "2" disables printing and where "0" means no destination; forced screen output
        // ignores both.
        if (!forcedScreen && "2".equals(how)) {
            AppLog.d(TAG, "LOCAL_DOCUMENT_PROFORMA skip reason=no_print");
            return false;
        }
        if (!forcedScreen && "0".equals(where)) {
            AppLog.d(TAG, "LOCAL_DOCUMENT_PROFORMA skip reason=no_destination");
            return false;
        }
        // Destinations other than ImpRouter, direct or "8" are skipped unless how-to-print is "8".
        // For example, where "1" continues with how "8" but stops here with how "3".
        if (!forcedScreen
                && !WHERE_TO_PRINT_IMPROUTER.equals(where)
                && !isDirectPrinterDestination(where)
                && !HOW_TO_PRINT_LOCAL_CONFIGURATION.equals(where)
                && !useLocalConfiguration) {
            AppLog.d(TAG, "LOCAL_DOCUMENT_PROFORMA skip reason=other_destination where=" + where);
            return false;
        }

        ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
        // Only the ImpRouter destination needs an active configuration; the direct and queued
        // destinations do not.
        if (!forcedScreen && WHERE_TO_PRINT_IMPROUTER.equals(where) && !config.active) {
            AppLog.d(TAG, "LOCAL_DOCUMENT_PROFORMA skip reason=improuter_inactive");
            return false;
        }
        ImpRouterPrinter printer = selectedDocumentPrinter(activity, config);
        String renderedText = renderLocalDocumentDollarFormat(activity, config, printer, data, record, PROFORMA_DOCUMENT_NUMBER);
        if (safe(renderedText).trim().equals("")) {
            AppLog.d(TAG, "LOCAL_DOCUMENT_PROFORMA skip reason=empty_render");
            return false;
        }
        // Driver preparation and the document end apply only to printer output; the screen path
        // renders the unchanged text.
        if (!forcedScreen) {
            if (Globals.supportsPosPrinterDriver()
                    && "1".equals(where)) {
                renderedText = ImpRouterRenderer.prepareLocalDocumentForPosPrinterDriver(renderedText);
            }
            renderedText = ImpRouterConfigSync.withConfiguredDocumentEnd(renderedText);
        }

        if (forcedScreen) {
            String renderedScreenText = ImpRouterRenderer.convertDollarFormat(
                    renderedText,
                    printer,
                    cashDrawerForPrinter(activity, config, printer)
            );
            logLocalDocumentLines("PROFORMA_SCREEN", safe(data.getuniqueID()), printer,
                    renderedText, renderedScreenText);
            GlobalProcess.sendPrintToScreen(
                    activity,
                    renderedScreenText,
                    renderedText,
                    "Proforma en pantalla",
                    true,
                    false,
                    safe(data.getuniqueID())
            );
            // Showing on screen always counts as handled, so the record is flagged as printed
            // locally.
            markPreticketPrintedLocally(record);
            AppLog.d(TAG, "LOCAL_DOCUMENT_PROFORMA shown screen uniqueID=" + safe(data.getuniqueID())
                    + " len=" + renderedScreenText.length());
            return true;
        } else {
            // Unlike the sale path, the remaining destinations print only when a configured
            // printer is selected. Otherwise handled stays false and the record is left unflagged.
            boolean handled = false;
            if (isDirectPrinterDestination(where)) {
                handled = printDollarTextToNetworkPrinter(activity, renderedText, "proforma_document",
                        safe(data.getuniqueID()), documentTableNumber(data));
            } else if (WHERE_TO_PRINT_IMPROUTER.equals(where)) {
                // allowTableRule true marks this as a proforma, so table rules pick
                // proformaPrinterId.
                handled = printDollarTextToTotalsPrinter(activity, renderedText, data, true);
            } else if (HOW_TO_PRINT_LOCAL_CONFIGURATION.equals(where)) {
                Tpv.queueDocumentToRemotePrinter(activity, renderedText);
                handled = true;
            } else if (Tpv.hasConfiguredPrinterSelected()) {
                Tpv.sendConfiguredTicketCopiesToPrinter(renderedText);
                handled = true;
            }
            if (handled) markPreticketPrintedLocally(record);
            AppLog.d(TAG, "LOCAL_DOCUMENT_PROFORMA destination=" + where + " handled=" + handled
                    + " uniqueID=" + safe(data.getuniqueID()) + " len=" + renderedText.length());
            return handled;
        }
    }

    /**
     * No rendering happens here, so the text must already be in printer form. A null selected
     * printer leads to a toast asking the user to choose one.
     */
    public static boolean printRenderedTextToSelectedPrinter(Activity activity, String renderedText) {
        ImpRouterPrinter printer = selectedDocumentPrinter(activity);
        return printRenderedTextToSelectedPrinter(activity, renderedText, printer);
    }

    /** Prints a composed $format$ document to the selected printer. */
    public static boolean printDollarTextToSelectedPrinter(final Activity activity, final String dollarText) {
        // allowTableRule true also offers the screen entry when the chooser dialog opens.
        return printDollarTextToSelectedPrinter(activity, dollarText, true);
    }

    public static boolean printDollarTextToSelectedPrinter(final Activity activity, final String dollarText, boolean allowTableRule) {
        return printDollarTextToSelectedPrinter(activity, dollarText, allowTableRule,
                "local_document", "", 0);
    }

    /** Prints a manual composed $format$ document and bypasses automatic document printing preference. */
    public static boolean printDollarTextToSelectedPrinterManual(final Activity activity, final String dollarText) {
        // A manual print skips the documents printing switch and hides the screen entry in the
        // chooser.
        return printDollarTextToSelectedPrinter(activity, dollarText, false,
                "manual_document", "", 0, true);
    }

    /**
     * Prints a job received from a server. ticketData is repeated copies times; a count outside 1
     * to 100, a null activity or blank data returns false. "android_configured" follows this
     * device's where-to-print preference. Any other destination must match a printerKey in the
     * active configuration and is rendered for that printer.
     */
    public static boolean printServerJob(final Activity activity,
                                         final String destination,
                                         final String ticketData,
                                         final int copies,
                                         final String documentKind,
                                         final String uniqueId) {
        if (activity == null || ticketData == null || ticketData.trim().isEmpty()
                || copies < 1 || copies > 100) {
            return false;
        }
        // The end is appended before repetition, so each copy ends with it: with copies 3 the
        // output is text plus end, three times.
        String textToPrint = ImpRouterConfigSync.withConfiguredDocumentEnd(ticketData);
        if ("android_configured".equals(destination)) {
            String howToPrint = Prefs.get(activity)
                    .getString("preferencesWhereToPrint", Globals.preferencesWhereToPrint);
            // Only destination values "1" to "7" are accepted for android_configured. Any other
            // value returns false without printing.
            if (!Arrays.asList("1", "2", "3", "4", "5", "6", "7").contains(howToPrint)) {
                return false;
            }
            StringBuilder content = new StringBuilder();
            for (int i = 0; i < copies; i++) content.append(textToPrint);
            // Direct and ImpRouter destinations are sent as manual prints, so the documents
            // printing switch does not block server jobs.
            if (isDirectPrinterDestination(howToPrint)) {
                return printDollarTextToNetworkPrinter(activity, content.toString(),
                        documentKind, uniqueId, 0, true);
            }
            if (WHERE_TO_PRINT_IMPROUTER.equals(howToPrint)) {
                return printDollarTextToSelectedPrinter(activity, content.toString(),
                        false, documentKind, uniqueId, 0, true);
            }
            // The copies are already concatenated, so the configured printer is asked for a single
            // copy.
            Tpv.sendDocumentCopiesToConfiguredPrinter(activity, content.toString(), 1);
            return true;
        }

        ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
        if (!config.active) return false;
        ImpRouterPrinter printer = null;
        // The first printer with a matching printerKey wins; no match returns false.
        for (int i = 0; i < config.printers.size(); i++) {
            if (destination.equals(config.printers.get(i).printerKey)) {
                printer = config.printers.get(i);
                break;
            }
        }
        if (printer == null) return false;
        StringBuilder contentForPrinter = new StringBuilder();
        for (int i = 0; i < copies; i++) contentForPrinter.append(textToPrint);
        // Rendering happens here because the target printer is known; the selected-printer helper
        // then sends the text unchanged.
        String renderedText = ImpRouterRenderer.convertDollarFormat(
                contentForPrinter.toString(),
                printer,
                ImpRouterManager.configuredCashDrawer(
                        activity,
                        config.findCashDrawerForPrinter(printer)
                )
        );
        return printRenderedTextToSelectedPrinter(activity, renderedText, printer, documentKind, uniqueId, 0);
    }

    private static boolean printDollarTextToSelectedPrinter(final Activity activity,
                                                            final String dollarText,
                                                            boolean allowTableRule,
                                                            final String documentKind,
                                                            final String uniqueId,
                                                            final int tableNumber) {
        return printDollarTextToSelectedPrinter(activity, dollarText, allowTableRule,
                documentKind, uniqueId, tableNumber, false);
    }

    /**
     * Shared path for composed $format$ documents. Unless manualPrint is set, the documents
     * printing switch must be on. A direct destination bypasses the ImpRouter configuration.
     * Otherwise an active configuration with at least one totals printer is required.
     */
    private static boolean printDollarTextToSelectedPrinter(final Activity activity,
                                                            final String dollarText,
                                                            boolean allowTableRule,
                                                            final String documentKind,
                                                            final String uniqueId,
                                                            final int tableNumber,
                                                            boolean manualPrint) {
        if (!manualPrint && !GlobalProcess.documentsPrintingEnabled(activity)) {
            AppLog.d(TAG, "SERVER_DOCUMENT skip reason=documents_printing_disabled len="
                    + safe(dollarText).length());
            return false;
        }
        if (isDirectPrinterSelected(activity)) {
            return printDollarTextToNetworkPrinter(activity, dollarText,
                    documentKind, uniqueId, tableNumber, manualPrint);
        }
        ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
        if (!config.active || !hasTotalsPrinter(config)) {
            AppLog.d(TAG, "SERVER_DOCUMENT skip reason=no_configured_totals_printer");
            return false;
        }
        // Mode "-2" opens the destination dialog and reports true at once; the print happens after
        // the user's choice. allowTableRule is passed on as the flag that offers the screen
        // destination.
        if (DOCUMENT_PRINTER_SELECT_TOTALS.equals(selectedDocumentPrinterMode(activity))) {
            promptTableRulePrinterAndPrint(activity, config, dollarText,
                    documentKind, uniqueId, tableNumber, WHERE_TO_PRINT_IMPROUTER, allowTableRule);
            return true;
        }
        ImpRouterPrinter printer = selectedDocumentPrinter(activity, config);
        // With no printer, the raw text reaches printRenderedTextToSelectedPrinter, which shows
        // the select-printer toast and returns false.
        if (printer == null) {
            return printRenderedTextToSelectedPrinter(activity, dollarText, null,
                    documentKind, uniqueId, tableNumber);
        }
        String renderedText = ImpRouterRenderer.convertDollarFormat(
                dollarText,
                printer,
                ImpRouterManager.configuredCashDrawer(
                        activity,
                        config.findCashDrawerForPrinter(printer)
                )
        );
        logLocalDocumentLines("SERVER_DOCUMENT", "", printer, dollarText, renderedText);
        AppLog.d(TAG, "SERVER_DOCUMENT sent_to_improuter len=" + renderedText.length()
                + " printer=" + printer.id);
        // The log source here is always "server_document", whatever documentKind was passed.
        return printRenderedTextToSelectedPrinter(activity, renderedText, printer,
                "server_document", uniqueId, tableNumber);
    }

    /**
     * Public entry for a document tied to a sale. Without data the unique id is "", the table is 0
     * and table rules are not consulted. allowTableRule true treats the document as a proforma.
     */
    public static boolean printDollarTextToTotalsPrinter(Activity activity,
                                                         String dollarText,
                                                         SellData data,
                                                         boolean allowTableRule) {
        return printDollarTextToTotalsPrinter(activity, dollarText,
                data == null ? "" : safe(data.getuniqueID()),
                data == null ? 0 : documentTableNumber(data),
                data != null,
                allowTableRule);
    }

    /**
     * Chooses the ImpRouter printer for a totals or proforma document and prints to it. It returns
     * true once a printer is chosen or a dialog is opened; the print outcome arrives
     * asynchronously. It returns false when printing is disabled, no active configuration has a
     * totals printer, or no printer is found.
     */
    private static boolean printDollarTextToTotalsPrinter(Activity activity,
                                                          String dollarText,
                                                          String uniqueId,
                                                          int tableNumber,
                                                          boolean hasSellData,
                                                          boolean allowTableRule) {
        if (!GlobalProcess.documentsPrintingEnabled(activity)) return false;
        ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
        if (!config.active || !hasTotalsPrinter(config)) {
            AppLog.d(TAG, "TOTALS_DOCUMENT skip reason=no_configured_totals_printer");
            return false;
        }
        String mode = selectedDocumentPrinterMode(activity);
        // The flag doubles as the document kind: true means PROFORMA, false means TOTALS. Its
        // lowercase form plus "_document" becomes the log source.
        String documentKind = allowTableRule ? "PROFORMA" : "TOTALS";
        if (DOCUMENT_PRINTER_SELECT_TOTALS.equals(mode)) {
            promptTableRulePrinterAndPrint(activity, config, dollarText,
                    documentKind.toLowerCase(Locale.US) + "_document",
                    uniqueId, tableNumber, WHERE_TO_PRINT_IMPROUTER);
            return true;
        }

        ImpRouterPrinter printer = null;
        // Table rules apply only in mode "-1" with sale data, and a table without a rule yields 0.
        // For example, a rule for table 12 with proformaPrinterId 3 and totalsPrinterId -1 sends
        // proformas to printer 3 and opens the dialog for totals.
        if (DOCUMENT_PRINTER_TABLE_RULE.equals(mode) && hasSellData) {
            ImpRouterTableDocumentPrintRule rule = config.findTableDocumentRule(tableNumber);
            int destinationId = rule == null
                    ? 0
                    : allowTableRule ? rule.proformaPrinterId : rule.totalsPrinterId;
            AppLog.d(TAG, documentKind + " table_rule table=" + tableNumber
                    + " destination=" + destinationId + " found=" + (rule != null));
            // -1 in a rule means ask the user; the dialog opened here allows the screen entry.
            if (destinationId == -1) {
                promptTableRulePrinterAndPrint(activity, config, dollarText,
                        documentKind.toLowerCase(Locale.US) + "_document",
                        uniqueId, tableNumber, WHERE_TO_PRINT_IMPROUTER);
                return true;
            }
            // Any other id, including 0, goes to ruleDestinationPrinter, which falls back to the
            // selected document printer for non-positive or unknown ids.
            printer = ruleDestinationPrinter(activity, config, destinationId,
                    WHERE_TO_PRINT_IMPROUTER, documentKind);
        }
        // Outside table rule mode, or when the rule gives nothing, the general selection applies.
        if (printer == null) printer = selectedDocumentPrinter(activity, config);
        if (printer == null) {
            AppLog.d(TAG, documentKind + " skip reason=no_totals_printer");
            return false;
        }
        printDollarTextToTableRulePrinter(activity, config, dollarText, printer,
                documentKind.toLowerCase(Locale.US) + "_document",
                uniqueId, tableNumber);
        return true;
    }

    /**
     * True only when the device supports the POS printer driver and where-to-print is "1"; a null
     * activity gives false.
     */
    public static boolean isPosPrinterDriverSelected(Activity activity) {
        return activity != null
                && Globals.supportsPosPrinterDriver()
                && "1".equals(
                Prefs.get(activity).getString(
                        "preferencesWhereToPrint",
                        Globals.preferencesWhereToPrint).trim());
    }

    /**
     * Opens the main or secondary drawer through the POS printer driver. The printer used for
     * rendering comes from selectedTerminalPrinter, which ignores totals marking. An empty
     * rendered command returns false.
     */
    public static boolean printCashDrawerToPosPrinterDriver(Activity activity,
                                                            boolean secondaryDrawer) {
        if (!isPosPrinterDriverSelected(activity)) return false;
        ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
        ImpRouterPrinter printer = selectedTerminalPrinter(activity, config);
        String drawerText = ImpRouterRenderer.convertDollarFormat(
                secondaryDrawer ? "$drawer2$" : "$drawer$",
                printer,
                ImpRouterManager.configuredCashDrawer(
                        activity,
                        config.findCashDrawerForPrinter(printer)
                )
        );
        if (safe(drawerText).trim().equals("")) return false;
        return Tpv.sendCashDrawerToPosPrinterDriver(activity, drawerText);
    }

    /**
     * Tries the destinations in a fixed order: remote terminal printer, POS driver, direct
     * printer, then the ImpRouter printer. The first that applies decides the result. Any other
     * where-to-print value returns false.
     */
    public static boolean openSecondaryCashDrawer(Activity activity) {
        if (RemoteTerminalPrinter.isSelected(activity)) {
            return RemoteTerminalPrinter.enqueueDrawer(activity, true);
        }
        if (isPosPrinterDriverSelected(activity)) {
            return printCashDrawerToPosPrinterDriver(activity, true);
        }
        if (isDirectPrinterSelected(activity)) {
            return printDollarTextToNetworkPrinter(activity, "$drawer2$", "cash_drawer", "", 0, true);
        }
        String where = activity == null
                ? ""
                : Prefs.get(activity).getString("preferencesWhereToPrint", Globals.preferencesWhereToPrint).trim();
        if (!WHERE_TO_PRINT_IMPROUTER.equals(where)) {
            AppLog.d(TAG, "SECONDARY_DRAWER skip reason=destination_not_supported");
            return false;
        }
        ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
        ImpRouterPrinter printer = selectedDocumentPrinter(activity, config);
        ImpRouterCashDrawer drawer = ImpRouterManager.configuredCashDrawer(
                activity,
                config.findCashDrawerForPrinter(printer)
        );
        // The ImpRouter path needs a printer, a drawer and a non-blank secondary command;
        // otherwise the user is asked to configure the second drawer.
        if (printer == null
                || drawer == null
                || safe(drawer.secondaryDrawerCommand).trim().equals("")) {
            if (activity != null) {
                DialogFunctions.showToastLong(activity.getApplicationContext(),
                        activity.getString(R.string.toast_configure_second_drawer));
            }
            return false;
        }
        String drawer2Text = ImpRouterRenderer.convertDollarFormat(
                "$drawer2$",
                printer,
                drawer
        );
        AppLog.d(TAG, "SECONDARY_DRAWER sent_to_improuter printer=" + printer.id);
        return printRenderedTextToSelectedPrinter(activity, drawer2Text, printer,
                "cash_drawer", "", 0);
    }

    /**
     * An automatic network print, so it obeys the documents printing switch.
     */
    public static boolean printDollarTextToNetworkPrinter(Activity activity, String dollarText) {
        return printDollarTextToNetworkPrinter(activity, dollarText, "network_document", "", 0);
    }

    /**
     * Manual and drawer prints pass manualPrint true, so they work even when automatic document
     * printing is off.
     */
    public static boolean printDollarTextToNetworkPrinterManual(Activity activity, String dollarText) {
        return printDollarTextToNetworkPrinter(activity, dollarText, "manual_document", "", 0, true);
    }

    public static boolean printCashDrawerToNetworkPrinter(Activity activity,
                                                          String uniqueId,
                                                          int tableNumber) {
        return printDollarTextToNetworkPrinter(activity, "$drawer$",
                "cash_drawer", uniqueId, tableNumber, true);
    }

    private static boolean printDollarTextToNetworkPrinter(final Activity activity,
                                                           String dollarText,
                                                           final String documentKind,
                                                           final String uniqueId,
                                                           final int tableNumber) {
        return printDollarTextToNetworkPrinter(activity, dollarText, documentKind,
                uniqueId, tableNumber, false);
    }

    /**
     * Builds the direct printer from preferences and renders the $format$ text for it with the
     * default drawer command. It logs both forms and hands the result to
     * printRenderedTextToSelectedPrinter. When no printer can be built it returns false, after any
     * toast.
     */
    private static boolean printDollarTextToNetworkPrinter(final Activity activity,
                                                           String dollarText,
                                                           final String documentKind,
                                                           final String uniqueId,
                                                           final int tableNumber,
                                                           boolean manualPrint) {
        if (!manualPrint && !GlobalProcess.documentsPrintingEnabled(activity)) {
            AppLog.d(TAG, "NETWORK_DOCUMENT skip reason=documents_printing_disabled len="
                    + safe(dollarText).length());
            return false;
        }
        ImpRouterPrinter printer = networkDocumentPrinter(activity, true);
        if (printer == null) return false;
        String renderedText = ImpRouterRenderer.convertDollarFormat(
                dollarText,
                printer,
                ImpRouterManager.configuredCashDrawer(activity, defaultNetworkCashDrawer())
        );
        logLocalDocumentLines("NETWORK_DOCUMENT", "", printer, dollarText, renderedText);
        AppLog.d(TAG, "NETWORK_DOCUMENT sent_to_network len=" + renderedText.length()
                + " ip=" + printer.ip + " port=" + printer.port);
        return printRenderedTextToSelectedPrinter(activity, renderedText, printer,
                documentKind, uniqueId, tableNumber);
    }

    private static boolean printRenderedTextToSelectedPrinter(Activity activity,
                                                              String renderedText,
                                                              ImpRouterPrinter printer) {
        return printRenderedTextToSelectedPrinter(activity, renderedText, printer,
                "local_document", "", 0);
    }

    /**
     * Sends printer-ready text. It returns false only for a null activity or printer. USB and
     * Bluetooth return their enqueue result. TCP printers return true once the job is scheduled,
     * and a failure surfaces later through the pending queue and a toast.
     */
    private static boolean printRenderedTextToSelectedPrinter(final Activity activity,
                                                              final String renderedText,
                                                              final ImpRouterPrinter printer,
                                                              final String documentKind,
                                                              final String uniqueId,
                                                              final int tableNumber) {
        if (activity == null) return false;
        if (printer == null) {
            DialogFunctions.showToastLong(activity.getApplicationContext(),
                    activity.getString(R.string.toast_select_improuter_printer));
            return false;
        } else if (printer.id == BLUETOOTH_PRINTER_ID) {
            // USB and Bluetooth jobs are converted to bytes and queued by their own classes,
            // outside the ImpRouter print lock and retry queue.
            byte[] bytesToPrint = ImpRouterTcpPrinterClient.toPrinterBytes(renderedText);
            return BluetoothEscPosPrinter.enqueue(activity, bytesToPrint);
        } else if (printer.id == USB_PRINTER_ID) {
            byte[] bytesToPrint = ImpRouterTcpPrinterClient.toPrinterBytes(renderedText);
            return UsbEscPosPrinter.enqueue(activity, bytesToPrint);
        }

        // Loaded before scheduling, so the IO task uses the timeout, retry count and backup
        // printers from that moment.
        final ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
        AppExecutors.runOnIo(new Runnable() {
            @Override
            public void run() {
                // Serialises this job with any other code that locks ImpRouterManager.printLock().
                synchronized (ImpRouterManager.printLock()) {
                    try {
                        // sendWithFallback may print on a backup printer. When result.printer is
                        // set, it is the printer that printed, and it is the one logged and
                        // recorded.
                        ImpRouterTcpPrinterClient.SendResult result =
                                ImpRouterTcpPrinterClient.sendWithFallback(
                                        config,
                                        printer,
                                        renderedText,
                                        config.printerTimeoutMs,
                                        config.printerMaxRetries
                                );
                        AppLog.d(TAG, "LOCAL_DOCUMENT printer_ok primary_id=" + printer.id
                                + " final_id=" + (result.printer == null ? 0 : result.printer.id)
                                + " backup_used=" + result.backupUsed
                                + " attempts=" + result.attempts
                                + " name=" + safe((result.printer == null ? printer : result.printer).name));
                        ImpRouterPrinter printedPrinter =
                                result.printer == null ? printer : result.printer;
                        TestProbe.recordPrint(
                                documentKind,
                                uniqueId,
                                safe(printedPrinter.name),
                                safe(printedPrinter.ip),
                                printedPrinter.port,
                                true,
                                ""
                        );
                    } catch (Exception e) {
                        // Any exception counts as a failed print: it is recorded, then saved as a
                        // pending command with the configured retry count. Auto-retry starts only
                        // when saving worked.
                        final String error = errorSummary(e);
                        TestProbe.recordPrint(
                                documentKind,
                                uniqueId,
                                safe(printer.name),
                                safe(printer.ip),
                                printer.port,
                                false,
                                error
                        );
                        final boolean queued = ImpRouterPendingCommands.enqueueLocalPrintError(
                                documentKind,
                                uniqueId,
                                tableNumber,
                                printer,
                                renderedText,
                                config.printerMaxRetries,
                                error
                        );
                        if (queued) ImpRouterPendingCommands.startAutoRetry(activity);
                        AppLog.e(TAG, "LOCAL_DOCUMENT printer_error id=" + printer.id
                                + " queued=" + queued
                                + " source=" + safe(documentKind)
                                + " uniqueID=" + safe(uniqueId)
                                + " table=" + tableNumber
                                + " error=" + error);
                        // UI work goes to the main thread: the sale screen refreshes its error
                        // button, and the toast says whether the job was saved for retry.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity instanceof MainSellScreen) {
                                    ((MainSellScreen) activity)
                                            .refreshImpRouterErrorButton();
                                }
                                DialogFunctions.showToastLong(activity.getApplicationContext(),
                                        activity.getString(queued
                                                        ? R.string.improuter_pending_saved_print_error
                                                        : R.string.improuter_pending_save_error,
                                                safe(printer.name), error));
                            }
                        });
                    }
                }
            }
        }, "improuter-local-document");
        // True means scheduled, not printed.
        return true;
    }

    /**
     * Labels for a preference list. Entries 0 to 2 are the select, first-totals and table-rule
     * modes, and totals printer i follows at index i+3. A blank name shows as "ImpRouter <id>".
     * The labels line up with printerEntryValues as long as the totals printers do not change
     * between the two calls.
     */
    public static CharSequence[] printerEntryLabels(Activity activity) {
        List<ImpRouterPrinter> printers = loadTotalsPrinters();
        CharSequence[] labels = new CharSequence[printers.size() + 3];
        labels[0] = activity.getString(R.string.document_print_improuter_select_totals);
        labels[1] = activity.getString(R.string.document_print_improuter_first_totals);
        labels[2] = activity.getString(R.string.document_print_improuter_table_totals);
        for (int i = 0; i < printers.size(); i++) {
            ImpRouterPrinter printer = printers.get(i);
            labels[i + 3] = safe(printer.name).trim().equals("")
                    ? "ImpRouter " + printer.id
                    : printer.name + " (" + printer.ip + ":" + printer.port + ")";
        }
        return labels;
    }

    /**
     * Values parallel to printerEntryLabels: the three mode strings, then each totals printer id
     * as text.
     */
    public static CharSequence[] printerEntryValues(Activity activity) {
        List<ImpRouterPrinter> printers = loadTotalsPrinters();
        CharSequence[] values = new CharSequence[printers.size() + 3];
        values[0] = DOCUMENT_PRINTER_SELECT_TOTALS;
        values[1] = DOCUMENT_PRINTER_FIRST_TOTALS;
        values[2] = DOCUMENT_PRINTER_TABLE_RULE;
        for (int i = 0; i < printers.size(); i++) {
            values[i + 3] = String.valueOf(printers.get(i).id);
        }
        return values;
    }

    /**
     * Counts all printers, totals or not, whether or not the configuration is active.
     */
    public static boolean hasDownloadedPrinters() {
        return loadPrinters().size() > 0;
    }

    /**
     * Requires an active configuration with at least one printer marked as totals.
     */
    public static boolean hasConfiguredTotalsPrinters() {
        ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
        return config.active && hasTotalsPrinter(config);
    }

    private static boolean hasTotalsPrinter(ImpRouterConfig config) {
        if (config == null) return false;
        for (int i = 0; i < config.printers.size(); i++) {
            if (config.printers.get(i).isTotals) return true;
        }
        return false;
    }

    /**
     * "5", "6" and "7" are the direct destinations; all three share the network printing path.
     */
    public static boolean isDirectPrinterDestination(String where) {
        return WHERE_TO_PRINT_NETWORK.equals(where)
                || WHERE_TO_PRINT_USB.equals(where)
                || WHERE_TO_PRINT_BLUETOOTH.equals(where);
    }

    /**
     * A null activity falls back to the global where-to-print value, untrimmed.
     */
    public static boolean isDirectPrinterSelected(Activity activity) {
        SharedPreferences settings = defaultPreferences(activity);
        String where = settings == null
                ? Globals.preferencesWhereToPrint
                : settings.getString("preferencesWhereToPrint", Globals.preferencesWhereToPrint).trim();
        return isDirectPrinterDestination(where);
    }

    private static List<ImpRouterPrinter> loadPrinters() {
        ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
        return config.printers;
    }

    /**
     * Keeps configuration order; both entry list builders use it.
     */
    private static List<ImpRouterPrinter> loadTotalsPrinters() {
        List<ImpRouterPrinter> printers = new ArrayList<>();
        List<ImpRouterPrinter> allPrinters = loadPrinters();
        for (int i = 0; i < allPrinters.size(); i++) {
            if (allPrinters.get(i).isTotals) printers.add(allPrinters.get(i));
        }
        return printers;
    }

    /**
     * Builds a synthetic printer for the direct destination. Bluetooth ("7") and USB ("6") get
     * fixed ids and names and skip the status check. Every other value, "5" included, is built
     * from the stored IP and port. The preference default here is "0", not the global. Unusable
     * settings, IP or port return null, with an optional toast.
     */
    private static ImpRouterPrinter networkDocumentPrinter(Activity activity, boolean showError) {
        SharedPreferences settings = defaultPreferences(activity);
        if (settings == null) return null;
        if (WHERE_TO_PRINT_BLUETOOTH.equals(settings.getString("preferencesWhereToPrint", "0"))) {
            // The Bluetooth name comes from a string resource, which needs the activity.
            if (activity == null) return null;
            ImpRouterPrinter printer = new ImpRouterPrinter();
            printer.id = BLUETOOTH_PRINTER_ID;
            printer.name = activity.getString(R.string.bluetooth_printer_title);
            printer.isCheckStatusBeforePrint = false;
            return printer;
        } else if (WHERE_TO_PRINT_USB.equals(settings.getString("preferencesWhereToPrint", "0"))) {
            ImpRouterPrinter printer = new ImpRouterPrinter();
            printer.id = USB_PRINTER_ID;
            printer.name = "Impresora USB";
            printer.isCheckStatusBeforePrint = false;
            return printer;
        }
        String ip = settings.getString(KEY_NETWORK_PRINTER_IP, "").trim();
        if (ip.equals("")) {
            showNetworkPrinterError(activity, showError, "Configura la IP de la impresora de red");
            return null;
        }
        // A non-numeric port falls back to 9100. An explicit number outside 1 to 65535, such as 0
        // or 70000, is refused.
        int port = intFromString(settings.getString(KEY_NETWORK_PRINTER_PORT, String.valueOf(DEFAULT_NETWORK_PRINTER_PORT)),
                DEFAULT_NETWORK_PRINTER_PORT);
        if (port < 1 || port > 65535) {
            showNetworkPrinterError(activity, showError, "Puerto de impresora de red no válido");
            return null;
        }
        ImpRouterPrinter printer = new ImpRouterPrinter();
        printer.id = NETWORK_PRINTER_ID;
        printer.name = "Impresora de red";
        printer.ip = ip;
        printer.port = port;
        return printer;
    }

    private static void showNetworkPrinterError(Activity activity, boolean showError, String message) {
        if (!showError || activity == null) return;
        DialogFunctions.showToastLong(activity.getApplicationContext(), message);
    }

    /**
     * Table number from the sale's text field; a blank or non-numeric value gives 0.
     */
    private static int documentTableNumber(SellData data) {
        if (data == null) return 0;
        return intFromString(safe(data.getVenta_mesa_numero()).trim(), 0);
    }

    /**
     * Turns a table-rule destination into a printer. A positive id found in the configuration is
     * used even when not marked as totals, with a log line. A non-positive or unknown id falls
     * back to the direct printer when internalFallback is a direct destination, else to
     * selectedDocumentPrinter. Every caller here passes "4", so the fallback is the selected
     * document printer.
     */
    private static ImpRouterPrinter ruleDestinationPrinter(Activity activity,
                                                           ImpRouterConfig config,
                                                           int destination,
                                                           String internalFallback,
                                                           String documentKind) {
        if (destination > 0) {
            ImpRouterPrinter brokerPrinter = config.findPrinter(destination);
            if (brokerPrinter != null) {
                if (!brokerPrinter.isTotals) {
                    AppLog.d(TAG, documentKind + " table_rule printer_not_marked_for_totals id="
                            + destination + " compatibility=print_anyway");
                }
                return brokerPrinter;
            }
            AppLog.d(TAG, documentKind + " table_rule printer_not_found id=" + destination
                    + " fallback=android_configured");
        }
        if (isDirectPrinterDestination(internalFallback)) {
            return networkDocumentPrinter(activity, true);
        }
        return selectedDocumentPrinter(activity, config);
    }

    /**
     * Convenience overload: table 0 and the screen destination allowed.
     */
    private static void promptTableRulePrinterAndPrint(final Activity activity,
                                                       final ImpRouterConfig config,
                                                       final String dollarText,
                                                       final String logSource,
                                                       final String uniqueId,
                                                       final String internalFallback) {
        promptTableRulePrinterAndPrint(activity, config, dollarText, logSource,
                uniqueId, 0, internalFallback, true);
    }

    /**
     * Convenience overload with the screen destination allowed.
     */
    private static void promptTableRulePrinterAndPrint(final Activity activity,
                                                       final ImpRouterConfig config,
                                                       final String dollarText,
                                                       final String logSource,
                                                       final String uniqueId,
                                                       final int tableNumber,
                                                       final String internalFallback) {
        promptTableRulePrinterAndPrint(activity, config, dollarText, logSource,
                uniqueId, tableNumber, internalFallback, true);
    }

    /**
     * Offers the totals printers, and optionally the screen, in a non-cancelable dialog and prints
     * to the choice. The screen entry needs both the caller's flag and the
     * KEY_ALLOW_SCREEN_DESTINATION preference. With nothing to offer, it prints straight to the
     * fallback printer. The Cancel button also prints to the fallback rather than discarding the
     * document.
     */
    private static void promptTableRulePrinterAndPrint(final Activity activity,
                                                       final ImpRouterConfig config,
                                                       final String dollarText,
                                                       final String logSource,
                                                       final String uniqueId,
                                                       final int tableNumber,
                                                       final String internalFallback,
                                                       boolean allowScreenDestination) {
        final List<ImpRouterPrinter> options = new ArrayList<>();
        for (int i = 0; i < config.printers.size(); i++) {
            final ImpRouterPrinter printer = config.printers.get(i);
            if (printer.isTotals) options.add(printer);
        }
        SharedPreferences settings = defaultPreferences(activity);
        // Null settings, as from a null activity, hide the screen entry.
        final boolean showScreenOption = allowScreenDestination && settings != null
                && settings.getBoolean(KEY_ALLOW_SCREEN_DESTINATION, false);
        if (options.size() == 0 && !showScreenOption) {
            AppLog.d(TAG, logSource + " table_rule select_skip reason=no_totals_printers"
                    + " fallback=android_configured");
            ImpRouterPrinter fallbackPrinter = ruleDestinationPrinter(activity, config, 0,
                    internalFallback, logSource);
            printDollarTextToTableRulePrinter(activity, config, dollarText, fallbackPrinter,
                    logSource, uniqueId, tableNumber);
            return;
        }
        // With the screen entry shown, the labels shift by one. For example, screen plus two
        // printers gives [screen, P1, P2], and a tap on index 2 selects options.get(1).
        CharSequence[] labels = new CharSequence[options.size() + (showScreenOption ? 1 : 0)];
        if (showScreenOption) {
            labels[0] = activity.getString(R.string.document_print_screen_destination);
        }
        for (int i = 0; i < options.size(); i++) {
            ImpRouterPrinter printer = options.get(i);
            labels[i + (showScreenOption ? 1 : 0)] = safe(printer.name).trim().equals("")
                    ? "ImpRouter " + printer.id
                    : printer.name + " (" + printer.ip + ":" + printer.port + ")";
        }

        // The dialog is built on the UI thread; labels, options and the flag are captured for the
        // listeners.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogFunctions.showStyledDialog(new AlertDialog.Builder(activity)
                        .setTitle(R.string.dialog_title_select_document_destination)
                        .setItems(labels, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (showScreenOption && which == 0) {
                                    showDollarTextOnScreen(activity, config, dollarText,
                                            logSource, uniqueId);
                                } else {
                                    int printerIndex = showScreenOption ? which - 1 : which;
                                    printDollarTextToTableRulePrinter(activity, config,
                                            dollarText, options.get(printerIndex),
                                            logSource, uniqueId, tableNumber);
                                }
                            }
                        })
                        .setNegativeButton(R.string.textCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppLog.d(TAG, logSource
                                        + " table_rule select_cancelled fallback=android_configured");
                                ImpRouterPrinter fallbackPrinter = ruleDestinationPrinter(
                                        activity, config, 0, internalFallback, logSource);
                                printDollarTextToTableRulePrinter(activity, config,
                                        dollarText, fallbackPrinter, logSource,
                                        uniqueId, tableNumber);
                            }
                        })
                        .setCancelable(false)
                        .create());
            }
        });
    }

    /**
     * Renders a composed document for the selected document printer and its drawer, then shows it
     * on screen. The title depends on whether logSource contains "PROFORMA".
     */
    private static void showDollarTextOnScreen(Activity activity,
                                               ImpRouterConfig config,
                                               String dollarText,
                                               String logSource,
                                               String uniqueId) {
        ImpRouterPrinter printer = selectedDocumentPrinter(activity, config);
        String renderedText = ImpRouterRenderer.convertDollarFormat(
                dollarText,
                printer,
                cashDrawerForPrinter(activity, config, printer)
        );
        String title = safe(logSource).contains("PROFORMA")
                ? "Proforma en pantalla"
                : "Total en pantalla";
        logLocalDocumentLines(logSource + "_SCREEN_SELECTED", uniqueId, printer,
                dollarText, renderedText);
        GlobalProcess.sendPrintToScreen(activity, renderedText, dollarText, title,
                true, false, uniqueId);
        AppLog.d(TAG, logSource + " selected_destination=screen uniqueID="
                + safe(uniqueId) + " len=" + renderedText.length());
    }

    /**
     * Renders $format$ text for a chosen printer and sends it. A null printer is only logged, so
     * the caller gets no failure signal.
     */
    private static void printDollarTextToTableRulePrinter(Activity activity,
                                                          ImpRouterConfig config,
                                                          String dollarText,
                                                          ImpRouterPrinter printer,
                                                          String logSource,
                                                          String uniqueId,
                                                          int tableNumber) {
        if (printer == null) {
            AppLog.d(TAG, logSource + " table_rule skip reason=no_printer");
            return;
        }
        String renderedText = ImpRouterRenderer.convertDollarFormat(
                dollarText,
                printer,
                cashDrawerForPrinter(activity, config, printer)
        );
        logLocalDocumentLines(logSource, uniqueId, printer, dollarText, renderedText);
        printRenderedTextToSelectedPrinter(activity, renderedText, printer,
                logSource, uniqueId, tableNumber);
    }

    /**
     * Loads a fresh configuration for each call.
     */
    private static ImpRouterPrinter selectedDocumentPrinter(Activity activity) {
        ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
        return selectedDocumentPrinter(activity, config);
    }

    /**
     * Without settings or a stored value, the mode is table rule ("-1").
     */
    private static String selectedDocumentPrinterMode(Activity activity) {
        SharedPreferences settings = defaultPreferences(activity);
        if (settings == null) return DOCUMENT_PRINTER_TABLE_RULE;
        return settings.getString(KEY_DOCUMENT_PRINTER_ID, DOCUMENT_PRINTER_TABLE_RULE).trim();
    }

    /** Uses the default drawer command for direct printers that have no configured drawer. */
    private static ImpRouterCashDrawer cashDrawerForPrinter(Activity activity,
                                                            ImpRouterConfig config,
                                                            ImpRouterPrinter printer) {
        // A direct synthetic printer with no drawer configured gets the default drawer. Any other
        // printer keeps what the configuration returns, which may be null.
        ImpRouterCashDrawer drawer = config == null
                ? null
                : config.findCashDrawerForPrinter(printer);
        if (drawer == null && printer != null
                && (printer.id == NETWORK_PRINTER_ID
                || printer.id == USB_PRINTER_ID
                || printer.id == BLUETOOTH_PRINTER_ID)) {
            drawer = defaultNetworkCashDrawer();
        }
        return ImpRouterManager.configuredCashDrawer(activity, drawer);
    }

    /**
     * Sets only the main command; the secondary command keeps its field default.
     */
    private static ImpRouterCashDrawer defaultNetworkCashDrawer() {
        ImpRouterCashDrawer drawer = new ImpRouterCashDrawer();
        drawer.mainDrawerCommand = DEFAULT_NETWORK_MAIN_DRAWER_COMMAND;
        return drawer;
    }

    /**
     * Picks the document printer in this order: a positive stored id found in the configuration;
     * in mode "-1", the document format printer; the first totals printer; the format printer; the
     * first printer; null. Null settings or config also give null. Example: stored "7" with no
     * printer 7 and no totals printer, but format printer 2 present, gives printer 2.
     */
    static ImpRouterPrinter selectedDocumentPrinter(Activity activity, ImpRouterConfig config) {
        SharedPreferences settings = defaultPreferences(activity);
        if (settings == null || config == null) return null;
        String mode = settings.getString(KEY_DOCUMENT_PRINTER_ID, DOCUMENT_PRINTER_TABLE_RULE).trim();
        int printerId = intFromString(mode, 0);
        ImpRouterPrinter printer = printerId > 0 ? config.findPrinter(printerId) : null;
        if (printer != null) return printer;

        int formatPrinterId = intFromString(
                settings.getString("improuter_document_format_printer_id", "0"), 0);
        if (DOCUMENT_PRINTER_TABLE_RULE.equals(mode)) {
            ImpRouterPrinter formatPrinter = formatPrinterId > 0
                    ? config.findPrinter(formatPrinterId)
                    : null;
            if (formatPrinter != null) return formatPrinter;
        }
        for (int i = 0; i < config.printers.size(); i++) {
            if (config.printers.get(i).isTotals) return config.printers.get(i);
        }
        printer = formatPrinterId > 0 ? config.findPrinter(formatPrinterId) : null;
        if (printer != null) return printer;
        if (config.printers.size() == 0) return null;
        return config.printers.get(0);
    }

    /**
     * Same lookup as selectedDocumentPrinter, without the table-rule step and without preferring
     * totals printers: stored id, then format printer, then first printer.
     */
    static ImpRouterPrinter selectedTerminalPrinter(Activity activity, ImpRouterConfig config) {
        SharedPreferences settings = defaultPreferences(activity);
        if (settings == null || config == null) return null;

        int printerId = intFromString(settings.getString(KEY_DOCUMENT_PRINTER_ID, "0"), 0);
        ImpRouterPrinter printer = printerId > 0 ? config.findPrinter(printerId) : null;
        if (printer != null) return printer;

        int formatPrinterId = intFromString(
                settings.getString("improuter_document_format_printer_id", "0"), 0);
        printer = formatPrinterId > 0 ? config.findPrinter(formatPrinterId) : null;
        if (printer != null) return printer;
        if (config.printers.size() == 0) return null;
        return config.printers.get(0);
    }

    /**
     * Builds the whole document in $token$ form. Sections are appended in order: tax QR prefix,
     * cabecera, cuello, one body per printable line with its additives, lineatotal, impuestos,
     * formasdepagos once per payment, cliente only with a selected customer, then final. Returns
     * "" when no format can be resolved.
     */
    private static String renderLocalDocumentDollarFormat(Activity activity,
                                                          ImpRouterConfig config,
                                                          ImpRouterPrinter printer,
                                                          SellData data,
                                                          JSONObject record,
                                                          String documentNumberOverride) {
        JSONObject format = resolveDocumentFormat(activity, config, printer);
        if (format == null) {
            AppLog.d(TAG, "LOCAL_DOCUMENT render skip: document_format missing");
            return "";
        }

        // Recalculates sale totals first, so the money tokens use current values.
        data.calculateSellTotal();
        Map<String, String> values = documentValues(data, record, format, documentNumberOverride);
        StringBuilder renderedDocument = new StringBuilder();
        renderedDocument.append(verifactuQrPrefix(data, record, documentNumberOverride));
        renderedDocument.append(renderTemplate(format.optString("cabecera", ""), values));
        renderedDocument.append(renderTemplate(format.optString("cuello", ""), values));

        String normalBodyTemplate = format.optString("cuerpo_normal", "");
        String additivesBodyTemplate = format.optString("cuerpo_aditivos", "");
        String tastesBodyTemplate = format.optString("cuerpo_tyc", "");
        // An empty additive or size/colour body falls back to the normal body template.
        if (additivesBodyTemplate.trim().equals("")) additivesBodyTemplate = normalBodyTemplate;
        if (tastesBodyTemplate.trim().equals("")) tastesBodyTemplate = normalBodyTemplate;

        // Deleted and informative lines are left out of the printed lines but still appear in the
        // audit log below.
        List<SellItem> printableItems = new ArrayList<>();
        for (int itemIndex = 0; itemIndex < data.mis_Articulos.size(); itemIndex++) {
            SellItem itemCandidate = data.mis_Articulos.get(itemIndex);
            if (isPrintableLine(itemCandidate)) printableItems.add(itemCandidate);
        }
        List<GroupedDocumentLine> linesToPrint = groupDocumentLines(
                printableItems,
                Globals.preferencesGroupSaleDocument
        );
        // Compares ordered and printed lines in a log; it is wrapped so that a logging failure
        // does not stop rendering.
        try {
            StringBuilder orderedItemsForAudit = new StringBuilder();
            for (int itemIndex = 0; itemIndex < data.mis_Articulos.size(); itemIndex++) {
                SellItem item = data.mis_Articulos.get(itemIndex);
                if (item == null) continue;
                orderedItemsForAudit.append("[")
                        .append(item.getNombreNormal())
                        .append(" x")
                        .append(item.getQuantity());
                if (item.isBorrado()) orderedItemsForAudit.append(" BORRADA");
                if (item.isInformativo()) orderedItemsForAudit.append(" INFO");
                orderedItemsForAudit.append("]");
            }
            StringBuilder printedItemsForAudit = new StringBuilder();
            for (GroupedDocumentLine line : linesToPrint) {
                printedItemsForAudit.append("[")
                        .append(line.item == null ? "?" : line.item.getNombreNormal())
                        .append(" x")
                        .append(line.grouped ? line.quantity : line.item == null ? 0 : line.item.getQuantity());
                if (line.grouped) printedItemsForAudit.append(" AGRUPADA total=").append(line.total);
                printedItemsForAudit.append("]");
            }
            AppLog.d("REVISION", "ticket mesa=" + data.getVenta_mesa_numero()
                    + " doc=" + (documentNumberOverride == null || documentNumberOverride.trim().equals("")
                    ? data.getuniqueID() : documentNumberOverride)
                    + " pedido_total=" + data.mis_Articulos.size()
                    + " imprimibles=" + printableItems.size()
                    + " lineas_ticket=" + linesToPrint.size()
                    + " pedido=" + orderedItemsForAudit
                    + " impreso=" + printedItemsForAudit);
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot log REVISION ticket", e);
        }
        for (GroupedDocumentLine line : linesToPrint) {
            SellItem item = line.item;
            // Lines with a size, a colour or the tyc type use cuerpo_tyc; the rest use
            // cuerpo_normal.
            String bodyTemplate = hasSizeOrColor(item) ? tastesBodyTemplate : normalBodyTemplate;
            Map<String, String> lineValues = lineValues(item, data);
            // A grouped line replaces the first item's quantity and totals with the group sums,
            // while unit prices still come from the first item.
            if (line.grouped) {
                put(lineValues, "ultcant", quantity(line.quantity));
                put(lineValues, "ultm1cant", money(line.total));
                put(lineValues, "ultm1cantsi", money(line.subtotal));
            }
            // Menu lines show average unit prices from the group sums. Example: two menus
            // totalling 24.00 with subtotal 19.84 give ultm1 12.00, ultm1si 9.92 and ultm1ad 2.08.
            if (line.menu && line.quantity != 0) {
                double taxedUnit = line.total / line.quantity;
                double untaxedUnit = line.subtotal / line.quantity;
                put(lineValues, "ultm1", money(taxedUnit));
                put(lineValues, "ultm1si", money(untaxedUnit));
                put(lineValues, "ultm1ad", money(taxedUnit - untaxedUnit));
            }
            renderedDocument.append(renderTemplate(bodyTemplate, lineValues));
            // Each additive of each item in additiveItems gets its own body from the additives
            // template.
            for (SellItem additiveItem : line.additiveItems) {
                for (String additiveData : additiveItem.getArrayAditivos()) {
                    renderedDocument.append(renderTemplate(additivesBodyTemplate,
                            additiveValues(additiveData, additiveItem, data)));
                }
            }
        }

        // Tax tokens come from a copy of the document values, so tax fields do not leak into later
        // sections.
        renderedDocument.append(renderTemplate(format.optString("lineatotal", ""), values));
        renderedDocument.append(renderTemplate(format.optString("impuestos", ""), taxValues(data, values)));
        // The payment template repeats once per payment, each with its own name and amount added
        // to the document values.
        for (int paymentIndex = 0; paymentIndex < data.sellPayments.size(); paymentIndex++) {
            renderedDocument.append(renderTemplate(format.optString("formasdepagos", ""),
                    paymentValues(data.sellPayments.get(paymentIndex), values)));
        }
        if (hasCustomer()) {
            renderedDocument.append(renderTemplate(format.optString("cliente", ""), values));
        }
        renderedDocument.append(renderTemplate(format.optString("final", ""), values));
        return renderedDocument.toString();
    }

    /**
     * Deleted and informative lines are neither printed nor counted in the item total.
     */
    private static boolean isPrintableLine(SellItem item) {
        return item != null && !item.isBorrado() && !item.isInformativo();
    }

    /**
     * Turns printable items into document lines; with grouping off, each item is its own line.
     * With grouping on, items sharing a key merge in order of first appearance, and items without
     * a key stay alone. Merged lines whose quantity, total and, for menus, subtotal net to zero
     * are dropped. Example: a drink sold at 2.50 and reversed at -1 x 2.50 share a key and both
     * disappear.
     */
    private static List<GroupedDocumentLine> groupDocumentLines(List<SellItem> items,
                                                                boolean grouped) {
        List<GroupedDocumentLine> lines = new ArrayList<>();
        if (!grouped) {
            for (SellItem item : items) {
                lines.add(new GroupedDocumentLine(Collections.singletonList(item), false));
            }
            return lines;
        }

        Map<String, List<SellItem>> byKey = new LinkedHashMap<>();
        // UUIDs of sold menu lines, so reversals of those menus are recognised as menus too.
        Set<String> soldMenuUuids = new HashSet<>();
        for (SellItem item : items) {
            if (item.isTipo_menu() && item.hasExistingItemUuid()) {
                soldMenuUuids.add(item.getExistingItemUuid());
            }
        }
        int fallbackIndex = 0;
        for (SellItem item : items) {
            boolean menuItem = isDocumentMenu(item, soldMenuUuids);
            String key = documentGroupKey(item, menuItem);
            // Keyless items get a unique key, so they are never merged.
            if (key == null) key = "unique:" + fallbackIndex++;
            List<SellItem> bucket = byKey.get(key);
            if (bucket == null) {
                bucket = new ArrayList<>();
                byKey.put(key, bucket);
            }
            bucket.add(item);
        }
        for (List<SellItem> bucket : byKey.values()) {
            GroupedDocumentLine line = new GroupedDocumentLine(bucket,
                    isDocumentMenu(bucket.get(0), soldMenuUuids));
            // Only multi-item groups are dropped; a single line with zero quantity stays.
            if (line.grouped && Math.abs(line.quantity) < 0.0001
                    && Math.abs(line.total) < 0.005
                    && (!line.menu || Math.abs(line.subtotal) < 0.005)) {
                AppLog.d(TAG, "LOCAL_DOCUMENT_GROUP_NET_ZERO item=" + bucket.get(0).getid_articulo()
                        + " name=" + bucket.get(0).getNombreNormal()
                        + " members=" + bucket.size());
                continue;
            }
            lines.add(line);
        }
        return lines;
    }

    /**
     * A line counts as a menu when it is not part of a menu itself (id_Menu 0 or less) and either
     * is menu type or reverses a sold menu line.
     */
    private static boolean isDocumentMenu(SellItem item, Set<String> soldMenuUuids) {
        return item.getId_Menu() <= 0
                && (item.isTipo_menu()
                || soldMenuUuids.contains(item.getReversesLineUuid()));
    }

    /**
     * Decides which lines merge. Zero quantities and menu components return null and stay
     * separate. Menus merge by article id, or by PLU when there is no id, plus unit total, and a
     * menu with neither returns null. Other items merge only when id, PLU, name, size, colour, all
     * four unit prices and every additive match.
     */
    private static String documentGroupKey(SellItem item, boolean asMenu) {
        double quantity = item.getQuantity();
        if (quantity == 0 || item.getId_Menu() > 0) return null;
        // Dividing by quantity makes a sale and its reversal agree: 2.50/1 and -2.50/-1 both give
        // 2.50.
        double unitTotal = item.getTotal() / quantity;
        if (asMenu) {
            String plu = safe(item.getPlu()).trim();
            if (item.getid_articulo() <= 0 && plu.isEmpty()) return null;
            String identity = item.getid_articulo() > 0
                    ? "id:" + item.getid_articulo()
                    : "plu:" + plu;
            return "menu:" + identity + "|" + money(unitTotal != 0 ? unitTotal : 0.0);
        }
        // The unit base price depends on the customer's rec eq flag, so the same item keys
        // differently for such a customer.
        boolean useTax2 = useTax2();
        double unitBase = item.getBasePriceWithTax(useTax2);
        double unitNet = item.getPrecioUnitarioSinImpuestos();
        double unitSubtotal = item.getSubtotal() / quantity;
        StringBuilder key = new StringBuilder();
        key.append(item.getid_articulo()).append('|')
                .append(safe(item.getPlu())).append('|')
                .append(safe(item.getNombreNormal())).append('|')
                .append(item.getId_talla()).append('|')
                .append(item.getId_color()).append('|')
                .append(money(unitBase)).append('|')
                .append(money(unitNet)).append('|')
                .append(money(unitTotal)).append('|')
                .append(money(unitSubtotal));
        for (String additive : item.getArrayAditivos()) {
            key.append("|ad:").append(safe(additive));
        }
        return key.toString();
    }

    /**
     * Chooses the size/colour body: tyc type, or a positive size or colour id.
     */
    private static boolean hasSizeOrColor(SellItem item) {
        return item != null && (item.isTipo_tyc()
                || item.getId_talla() > 0
                || item.getId_color() > 0);
    }

    /**
     * Returns the id of the format used for the selected document printer, reading "id" and then
     * "ticketformat_id", clamped at 0. It is 0 when no format resolves.
     */
    public static int selectedProformaFormatId(Activity activity) {
        ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
        JSONObject format = resolveDocumentFormat(activity, config,
                selectedDocumentPrinter(activity, config));
        if (format == null) return 0;
        return Math.max(0, format.optInt("id", format.optInt("ticketformat_id", 0)));
    }

    /**
     * Prefers the per-printer format JSON from the configuration; an empty or unparsable one falls
     * back to the format stored in preferences.
     */
    private static JSONObject resolveDocumentFormat(Activity activity,
                                                    ImpRouterConfig config,
                                                    ImpRouterPrinter printer) {
        ImpRouterDocumentFormat current =
                config == null ? null : config.documentFormatForPrinter(printer);
        if (current != null && !safe(current.formatJson).trim().equals("")) {
            try {
                JSONObject format = new JSONObject(current.formatJson);
                AppLog.d(TAG, "LOCAL_DOCUMENT format_source=v5 key=" + current.formatKey
                        + " printer=" + (printer == null ? 0 : printer.id)
                        + " printer_format_key=" + (printer == null ? "" : safe(printer.documentFormatKey)));
                return format;
            } catch (Exception e) {
                AppLog.e(TAG, "Cannot parse v5 document format key=" + current.formatKey, e);
            }
        }
        return loadDocumentFormat(activity);
    }

    /**
     * A null activity, an empty value or a parse error gives null.
     */
    private static JSONObject loadDocumentFormat(Activity activity) {
        SharedPreferences settings = defaultPreferences(activity);
        if (settings == null) return null;
        String raw = settings.getString("improuter_document_format_json", "").trim();
        if (raw.equals("")) return null;
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot parse local document_format", e);
            return null;
        }
    }

    /**
     * Builds the token map shared by all sections, from the sale, the record, the selected waiter
     * and customer, and the terminal id. The verifactu fields come next, then the document number
     * override. The company object is added last, and its keys replace any earlier token with the
     * same normalised name.
     */
    private static Map<String, String> documentValues(SellData data,
                                                      JSONObject record,
                                                      JSONObject format,
                                                      String documentNumberOverride) {
        HashMap<String, String> values = new HashMap<>();
        // The date tokens use the time of rendering, not the time of the sale.
        String currentDate = DateFormats.now("dd/MM/yyyy");
        String currentDateTime = DateFormats.now("dd/MM/yyyy HH:mm:ss");
        put(values, "fecha", currentDate);
        put(values, "fecha4", currentDateTime);
        put(values, "ventatot", money(data.getSellTotal(true)));
        put(values, "ventatotsi", money(data.getSellSubTotal()));
        put(values, "ventatotiva", money(data.getSellQuantityTax()));
        put(values, "mesanum", safe(data.getVenta_mesa_numero()));
        put(values, "tipoventa", saleTypeLabel(data, record));
        put(values, "tipodocumento", documentTypeLabel(record, documentNumberOverride));
        put(values, "personas", safe(data.getComensales()));
        put(values, "camarero", Tpv.selectedWaiter == null ? "" : Tpv.selectedWaiter.getNombre());
        put(values, "codcamarero", Tpv.selectedWaiter == null ? "" : Tpv.selectedWaiter.getCodcamarero());
        // v5 records keep document fields under "document" with snake_case names. Other records
        // use the top-level legacy names, tried in the order listed.
        if (isSaleCloseV5Json(record)) {
            put(values, "ticket", firstAvailableV5Document(record, "document_name", "verifactu_document_name"));
            put(values, "numfact", firstAvailableV5Document(record, "document_number", "verifactu_document_number"));
        } else {
            put(values, "ticket", firstAvailable(record, "veriFactuDocumentName", "documentName", "ticket"));
            put(values, "numfact", firstAvailable(record, "veriFactuDocumentNumber", "documentNumber", "numfact"));
        }
        put(values, "terminal", String.valueOf(Globals.android_idtpv));
        put(values, "ntpv", String.valueOf(Globals.android_idtpv));
        put(values, "nterminal", String.valueOf(Globals.android_idtpv));
        put(values, "id_ticket", safe(data.getuniqueID()));
        put(values, "pedidococina", isSaleCloseV5Json(record)
                ? firstAvailable(record, "order_number")
                : firstAvailable(record, "numero_pedido"));
        put(values, "cantidadarticulos", quantity(totalItems(data)));
        // Change is clamped at zero: 20.00 paid on 12.50 gives "7.50", and an underpayment gives
        // "0.00".
        put(values, "change", money(Math.max(0.0, data.getTotal_Pagado() - data.getSellTotal(true))));

        put(values, "cliente_nombre", Tpv.selectedCustomer == null ? "" : Tpv.selectedCustomer.getCustomerName());
        put(values, "customer_name", Tpv.selectedCustomer == null ? "" : Tpv.selectedCustomer.getCustomerName());
        put(values, "customer_nifcif", Tpv.selectedCustomer == null ? "" : Tpv.selectedCustomer.getCustomerNifCif());
        put(values, "customer_address", Tpv.selectedCustomer == null ? "" : Tpv.selectedCustomer.getCustomerAddress());
        put(values, "customer_locality", Tpv.selectedCustomer == null ? "" : Tpv.selectedCustomer.getCustomerLocality());
        put(values, "customer_phone", Tpv.selectedCustomer == null ? "" : Tpv.selectedCustomer.getCustomerPhone());

        putVerifactu(values, record);
        applyDocumentNumberOverride(values, documentNumberOverride);
        addCompanyValues(values, format.optJSONObject("company"));
        return values;
    }

    /**
     * A non-empty document_print_context decides first, checking in order: an explicit tipoventa,
     * type id 31 or a repair document, type ids 3 and 21, subtype 1, then MESA when a number is
     * set. Without a context, the current sale with the repair module active is COMPOSTURA.
     * Otherwise the table subtype picks the label.
     */
    private static String saleTypeLabel(SellData data, JSONObject record) {
        JSONObject context = record == null
                ? null
                : record.optJSONObject("document_print_context");
        if (context != null && context.length() > 0) {
            String explicit = firstAvailable(context, "tipoventa");
            if (!explicit.equals("")) return explicit;
            int typeId = context.optInt("type_id", 0);
            if (typeId == 31
                    || context.optInt("repair_document_id", 0) > 0) return "COMPOSTURA";
            if (typeId == 3) return "ALBARÁN";
            if (typeId == 21) return "PRESUPUESTO";
            if (context.optInt("subtipo_id", 0) == 1) return "PEDIDO";
            return context.optInt("number", 0) > 0 ? "MESA" : "DIRECTA";
        }
        if (data == Tpv.currentSell && RepairModuleEntry.active()) return "COMPOSTURA";
        int subtype = data.getVenta_mesa_subtipo();
        JSONObject table = record == null ? null : record.optJSONObject("table");
        if (isSaleCloseV5Json(record) && table != null) {
            // v5 records take the subtype from table.subtype and legacy records from mesa_subtipo.
            // When the field is absent, both keep the sale's own subtype.
            subtype = table.optInt("subtype", subtype);
        } else if (record != null) {
            subtype = record.optInt("mesa_subtipo", subtype);
        }
        switch (subtype) {
            case 1: return "PEDIDO";
            case 3: return "ENTRADA MERCANCIA";
            case 4: return "INVENTARIO";
            case 10: return "PARTE";
            default: return data.isVenta_mesa() ? "MESA" : "DIRECTA";
        }
    }

    /**
     * The Proforma override is checked first. A context with type 31 gives "", and an explicit
     * tipodocumento in the context wins even when empty. A v5 delivery note gives "". Otherwise
     * the verifactu type code maps F1 and F3 to Factura, F2 to Factura simplificada and R1 to R5
     * to Factura rectificativa; other codes give "".
     */
    private static String documentTypeLabel(JSONObject record, String documentNumberOverride) {
        if (PROFORMA_DOCUMENT_NUMBER.equalsIgnoreCase(
                safe(documentNumberOverride).trim())) {
            return "Proforma";
        }
        JSONObject context = record == null
                ? null
                : record.optJSONObject("document_print_context");
        if (context != null
                && context.optInt("type_id", 0) == 31) return "";
        if (context != null && context.has("tipodocumento") && !context.isNull("tipodocumento")) {
            return context.optString("tipodocumento", "").trim();
        }
        if (isSaleCloseV5Json(record)
                && "delivery_note".equals(firstAvailableV5Document(record, "document_kind"))) return "";
        String type = firstAvailable(context, "verifactu_document_type");
        if (type.equals("")) {
            type = isSaleCloseV5Json(record)
                    ? firstAvailableV5Document(record, "verifactu_document_type")
                    : firstAvailable(record, "veriFactuDocumentType");
        }
        switch (type.toUpperCase(Locale.US)) {
            case "F1":
            case "F3":
                return "Factura";
            case "F2":
                return "Factura simplificada";
            case "R1":
            case "R2":
            case "R3":
            case "R4":
            case "R5":
                return "Factura rectificativa";
            default:
                return "";
        }
    }

    /**
     * A non-empty override replaces all six document number tokens, so templates using any of the
     * legacy or verifactu names show it.
     */
    private static void applyDocumentNumberOverride(Map<String, String> values,
                                                    String documentNumberOverride) {
        String number = safe(documentNumberOverride).trim();
        if (number.equals("")) return;
        put(values, "ticket", number);
        put(values, "numfact", number);
        put(values, "documentName", number);
        put(values, "documentNumber", number);
        put(values, "veriFactuDocumentName", number);
        put(values, "veriFactuDocumentNumber", number);
    }

    /**
     * Builds the tax QR block placed before the header. It is omitted for overridden documents,
     * when verifactu is inactive, when NIF, document, date or total is missing, or when the URL
     * helper returns empty text or text starting with "No es". Each flag comes from the record
     * when it holds a recognisable value, and from the globals otherwise.
     */
    private static String verifactuQrPrefix(SellData data,
                                            JSONObject record,
                                            String documentNumberOverride) {
        if (!safe(documentNumberOverride).trim().equals("")) return "";
        if (isSaleCloseV5Json(record)) return verifactuQrPrefixV5(data, record);

        boolean active = firstAvailableBoolean(record, Globals.veriFactuActive,
                "verifactuActive", "veriFactuActive");
        if (!active) return "";

        String nif = firstAvailable(record, "veriFactuNif");
        if (nif.equals("")) nif = safe(Globals.veriFactuNif).trim();
        String document = firstAvailable(record, "veriFactuDocumentName",
                "documentName", "ticket");
        String isoDate = firstAvailable(record, "veriFactuDate");
        String total = firstAvailable(record, "veriFactuTotal", "total");
        // A missing total falls back to the recalculated sale total.
        if (total.equals("") && data != null) {
            total = money(data.getSellTotal(true));
        }
        if (nif.equals("") || document.equals("") || isoDate.equals("") || total.equals("")) {
            AppLog.d(TAG, "LOCAL_DOCUMENT_VERIFACTU_QR skip reason=missing_data"
                    + " nif=" + !nif.equals("")
                    + " document=" + !document.equals("")
                    + " date=" + !isoDate.equals("")
                    + " total=" + !total.equals(""));
            return "";
        }

        boolean confirmed = firstAvailableBoolean(record, Globals.veriFactuConfirmed,
                "verifactuConfirmed", "veriFactuConfirmed");
        boolean production = firstAvailableBoolean(record, Globals.veriFactuProduction,
                "veriFactuProduction", "verifactuProduction");
        String verifactuUrl = Globals.getVerifactuUrl(active, confirmed, production,
                nif, document, isoDate, total);
        if (safe(verifactuUrl).trim().equals("")
                || safe(verifactuUrl).startsWith("No es")) {
            return "";
        }
        AppLog.d(TAG, "LOCAL_DOCUMENT_VERIFACTU_QR production=" + production
                + " confirmed=" + confirmed + " document=" + document + " url=" + verifactuUrl);
        // Centres, switches font, adds the title and legend, places the QR command carrying the
        // URL, then returns to left alignment. This block is appended directly and bypasses
        // renderTemplate.
        return "$centrar$"
                + "$letrap$"
                + "QR Tributario"
                + "$enter$"
                + verifactuQrLegend(confirmed, production)
                + "$qr-4-50-" + verifactuUrl + "$"
                + "$enter$"
                + "$izquierda$";
    }

    /**
     * Same rules as the legacy prefix, reading the fields from the record's "document" object.
     */
    private static String verifactuQrPrefixV5(SellData data, JSONObject record) {
        boolean active = firstAvailableV5DocumentBoolean(record, Globals.veriFactuActive, "verifactu_active");
        if (!active) return "";

        String nif = firstAvailableV5Document(record, "verifactu_nif");
        if (nif.equals("")) nif = safe(Globals.veriFactuNif).trim();
        String document = firstAvailableV5Document(record, "verifactu_document_name", "document_name");
        String isoDate = firstAvailableV5Document(record, "verifactu_date");
        String total = firstAvailableV5Document(record, "verifactu_total", "total");
        if (total.equals("") && data != null) total = money(data.getSellTotal(true));
        if (nif.equals("") || document.equals("") || isoDate.equals("") || total.equals("")) {
            AppLog.d(TAG, "LOCAL_DOCUMENT_VERIFACTU_QR_V5 skip reason=missing_data"
                    + " nif=" + !nif.equals("")
                    + " document=" + !document.equals("")
                    + " date=" + !isoDate.equals("")
                    + " total=" + !total.equals(""));
            return "";
        }

        boolean confirmed = firstAvailableV5DocumentBoolean(record, Globals.veriFactuConfirmed, "verifactu_confirmed");
        boolean production = firstAvailableV5DocumentBoolean(record, Globals.veriFactuProduction, "verifactu_production");
        String verifactuUrl = Globals.getVerifactuUrl(active, confirmed, production,
                nif, document, isoDate, total);
        if (safe(verifactuUrl).trim().equals("") || safe(verifactuUrl).startsWith("No es")) return "";
        AppLog.d(TAG, "LOCAL_DOCUMENT_VERIFACTU_QR_V5 production=" + production
                + " confirmed=" + confirmed + " document=" + document + " url=" + verifactuUrl);
        return "$centrar$$letrap$QR Tributario$enter$" + verifactuQrLegend(confirmed, production)
                + "$qr-4-50-" + verifactuUrl + "$$enter$$izquierda$";
    }

    /**
     * Production shows only the legend. Outside production "Entorno de pruebas" is shown, preceded
     * by the legend only when confirmed.
     */
    private static String verifactuQrLegend(boolean confirmed, boolean production) {
        String legend = "Factura verificable en la sede electronica de la AEAT$enter$";
        if (!production) {
            return (confirmed ? legend : "") + "Entorno de pruebas$enter$";
        }
        return legend;
    }

    /**
     * Token map for one item line: name, category, PLU, quantity, size and colour names, ids and
     * codes, unit prices with and without tax and their difference, line totals and the table
     * number. Each call creates a repository to resolve the category.
     */
    private static Map<String, String> lineValues(SellItem item, SellData data) {
        HashMap<String, String> values = new HashMap<>();
        String category = new ImpRouterConfigRepository()
                .resolveCategoryName(item.getid_articulo(), item.getPlu());
        boolean useTax2 = useTax2();
        double quantity = item.getQuantity();
        double baseUnit = item.getBasePriceWithTax(useTax2);
        double netUnit = item.getPrecioUnitarioSinImpuestos();
        double baseTotal = item.getTotal();
        double netTotal = item.getSubtotal();
        ItemSize size = selectedSize(item);
        ItemColor color = selectedColor(item);
        put(values, "ultnombre", item.getNombreNormal());
        put(values, "ultfamilia", category);
        put(values, "ultplu", item.getPlu());
        put(values, "ultcant", quantity(quantity));
        put(values, "talla", size == null ? "" : size.getName());
        put(values, "size", size == null ? "" : size.getName());
        put(values, "cod_size", sizeCode(item, size));
        put(values, "idtalla", String.valueOf(item.getId_talla()));
        put(values, "color", color == null ? "" : color.getName());
        put(values, "idcolor", String.valueOf(item.getId_color()));
        put(values, "cod_color", colorCode(item, color));
        put(values, "ultm1", money(baseUnit));
        put(values, "ultm1si", money(netUnit));
        put(values, "ultm1ad", money(baseUnit - netUnit));
        put(values, "ultm1cant", money(baseTotal));
        put(values, "ultm1cantsi", money(netTotal));
        put(values, "mesanum", safe(data.getVenta_mesa_numero()));
        return values;
    }

    /**
     * Starts from the parent item's line values, so size, colour and category tokens still refer
     * to that item. The name is replaced, quantity and tax difference are blank, and every price
     * token shows the additive price, or "" without one.
     */
    private static Map<String, String> additiveValues(String additiveData,
                                                      SellItem item,
                                                      SellData data) {
        Map<String, String> values = lineValues(item, data);
        LocalDocumentAdditive additive = parseLocalDocumentAdditive(additiveData);
        String priceText = additivePriceText(additive);
        put(values, "ultnombre", additive.name);
        put(values, "ultcant", "");
        put(values, "ultm1", priceText);
        put(values, "ultm1si", priceText);
        put(values, "ultm1ad", "");
        put(values, "ultm1cant", priceText);
        put(values, "ultm1cantsi", priceText);
        return values;
    }

    /**
     * An additive is either plain text or a JSON object. For JSON, the name is the first non-blank
     * of several keys, passed through the base64 text decoder, and a price is read only when
     * "precio" exists. Text that fails to parse as JSON is used, trimmed, as the name.
     */
    private static LocalDocumentAdditive parseLocalDocumentAdditive(String additiveData) {
        LocalDocumentAdditive additive = new LocalDocumentAdditive();
        additive.name = safe(additiveData).trim();
        if (additive.name.equals("")) return additive;
        try {
            JSONObject json = new JSONObject(additive.name);
            String decodedName = firstAvailablePlainText(json, "nombre", "nombreaditivo",
                    "nombre_corto", "name", "ADITIVO", "aditivo");
            if (!decodedName.equals("")) additive.name = decodedName;
            if (json.has("precio")) {
                additive.price = json.optDouble("precio", 0.0);
                additive.hasPrice = true;
            }
            AppLog.d(TAG, "LOCAL_DOCUMENT additive raw=" + safe(additiveData)
                    + " name=" + additive.name
                    + " hasPrice=" + additive.hasPrice
                    + " price=" + additive.price);
        } catch (Exception e) {
            additive.name = safe(additiveData).trim();
        }
        return additive;
    }

    /**
     * A missing price, or one under 0.0001 in magnitude, prints as blank.
     */
    private static String additivePriceText(LocalDocumentAdditive additive) {
        if (additive == null || !additive.hasPrice || Math.abs(additive.price) < 0.0001) return "";
        return money(additive.price);
    }

    /**
     * True when the selected customer has rec eq, which switches the base price used for lines and
     * group keys.
     */
    private static boolean useTax2() {
        return Tpv.selectedCustomer != null && Tpv.selectedCustomer.getCustomerRecEq();
    }

    /**
     * Returns the size entry whose id matches the item's size id; null when nothing matches or the
     * list is absent.
     */
    private static ItemSize selectedSize(SellItem item) {
        if (item == null || item.Mis_Tallas == null) return null;
        for (int i = 0; i < item.Mis_Tallas.size(); i++) {
            ItemSize size = item.Mis_Tallas.get(i);
            if (size != null && size.getItemSizeID() == item.getId_talla()) return size;
        }
        return null;
    }

    private static ItemColor selectedColor(SellItem item) {
        if (item == null || item.Mis_Colores == null) return null;
        for (int i = 0; i < item.Mis_Colores.size(); i++) {
            ItemColor color = item.Mis_Colores.get(i);
            if (color != null && color.getItemColorID() == item.getId_color()) return color;
        }
        return null;
    }

    /**
     * Prefers the code of the matched entry, then a positive raw size id, else "". colorCode
     * follows the same rule.
     */
    private static String sizeCode(SellItem item, ItemSize size) {
        if (size != null) return String.valueOf(size.getItemSizeCode());
        if (item != null && item.getId_talla() > 0) return String.valueOf(item.getId_talla());
        return "";
    }

    private static String colorCode(SellItem item, ItemColor color) {
        if (color != null) return String.valueOf(color.getItemColorCode());
        if (item != null && item.getId_color() > 0) return String.valueOf(item.getId_color());
        return "";
    }

    /**
     * Assumes one tax rate: subtax1 and quantity_tax1 carry the whole tax and the second and third
     * rates are 0.00. Rate and name fields are blank except tax_name.
     */
    private static Map<String, String> taxValues(SellData data, Map<String, String> values) {
        HashMap<String, String> taxValues = new HashMap<>(values);
        put(taxValues, "partial_subtotal", money(data.getSellSubTotal()));
        put(taxValues, "global_discount", money(data.getGlobalDiscount()));
        put(taxValues, "discount", money(data.getGlobalDiscount()));
        put(taxValues, "subtotal", money(data.getSellSubTotal()));
        put(taxValues, "subtax", money(data.getSellQuantityTax()));
        put(taxValues, "subtax1", money(data.getSellQuantityTax()));
        put(taxValues, "subtax2", money(0.0));
        put(taxValues, "subtax3", money(0.0));
        put(taxValues, "total", money(data.getSellTotal(true)));
        put(taxValues, "quantity_tax", money(data.getSellQuantityTax()));
        put(taxValues, "quantity_tax1", money(data.getSellQuantityTax()));
        put(taxValues, "quantity_tax2", money(0.0));
        put(taxValues, "quantity_tax3", money(0.0));
        put(taxValues, "tax", "");
        put(taxValues, "tax1", "");
        put(taxValues, "tax2", "");
        put(taxValues, "tax3", "");
        put(taxValues, "tax_name", "IVA");
        put(taxValues, "tax_type_name", "");
        put(taxValues, "tax_type_key", "");
        put(taxValues, "tax_regime_name", "");
        put(taxValues, "tax_operation_qualification_name", "");
        return taxValues;
    }

    /**
     * A null payment gives a blank name and amount.
     */
    private static Map<String, String> paymentValues(TpvPayment payment, Map<String, String> values) {
        HashMap<String, String> paymentValues = new HashMap<>(values);
        put(paymentValues, "payment_name", payment == null ? "" : payment.getFdp_nombre());
        put(paymentValues, "quantity", payment == null ? "" : money(payment.getImporte().doubleValue()));
        return paymentValues;
    }

    /**
     * Line breaks become $enter$ first. Splitting on "$" alternates text and token pieces, so text
     * after an unpaired $ is read as a token. A known token is replaced by its value, an unknown
     * printer command is kept as $key$, and anything else is dropped and logged. Example: "Total:
     * $ventatot$$enter$" with ventatot 12.50 gives "Total: 12.50$enter$".
     */
    private static String renderTemplate(String template, Map<String, String> values) {
        String source = safe(template)
                .replace("\r\n", "$enter$")
                .replace("\n", "$enter$");
        String[] pieces = source.split("\\$", -1);
        StringBuilder rendered = new StringBuilder(source.length());
        for (int i = 0; i < pieces.length; i++) {
            if (i % 2 == 0) {
                rendered.append(pieces[i]);
            } else {
                String key = pieces[i];
                // The lookup uses the normalised token, so "$VentaTot$" finds the value stored as
                // "ventatot".
                String value = values.get(normalizeToken(key));
                if (value == null) {
                    if (isLocalDocumentCommandToken(key)) {
                        rendered.append('$').append(key).append('$');
                    } else {
                        AppLog.d(TAG, "LOCAL_DOCUMENT unresolved_token token=" + safe(key));
                    }
                } else {
                    rendered.append(value);
                }
            }
        }
        return rendered.toString();
    }

    /**
     * Printer command tokens kept unchanged for the renderer. The font patterns allow optional u,
     * h and w in that order: "letrapuw" and "bighw" match, "letrapwu" does not.
     */
    private static boolean isLocalDocumentCommandToken(String token) {
        String key = safe(token).trim().toLowerCase(Locale.US);
        return key.equals("guarda")
                || key.equals("centrar")
                || key.equals("enter")
                || key.equals("intro")
                || key.equals("eur")
                || key.equals("euro")
                || key.equals("izquierda")
                || key.equals("cut")
                || key.equals("cutt")
                || key.equals("cortar")
                || key.equals("fullcut")
                || key.equals("partialcut")
                || key.equals("letracorte")
                || key.equals("letracortep")
                || key.equals("drawer")
                || key.equals("drawer1")
                || key.equals("drawer2")
                || key.equals("cajon")
                || key.equals("cajon1")
                || key.equals("cajon2")
                || key.startsWith("c#")
                || key.startsWith("i#")
                || key.startsWith("centra#")
                || key.startsWith("r#")
                || key.startsWith("qr-")
                || key.matches("letra[pg](u)?(h)?(w)?")
                || key.matches("small(u)?(h)?(w)?")
                || key.matches("big(u)?(h)?(w)?")
                ;
    }

    /**
     * Exposes the verifactu fields as tokens from either record schema. For v5 records, the plain
     * document name, number and total fill in for blank verifactu ones.
     */
    private static void putVerifactu(Map<String, String> values, JSONObject record) {
        if (isSaleCloseV5Json(record)) {
            put(values, "verifactunif", firstAvailableV5Document(record, "verifactu_nif"));
            put(values, "verifactudocumentname", firstAvailableV5Document(record, "verifactu_document_name", "document_name"));
            put(values, "verifactudate", firstAvailableV5Document(record, "verifactu_date"));
            put(values, "verifactuisodate", firstAvailableV5Document(record, "verifactu_iso_date"));
            put(values, "verifactutotalquote", firstAvailableV5Document(record, "verifactu_total_quote"));
            put(values, "verifactutotal", firstAvailableV5Document(record, "verifactu_total", "total"));
            put(values, "verifactudocumentnumber", firstAvailableV5Document(record, "verifactu_document_number", "document_number"));
            put(values, "verifactuserial", firstAvailableV5Document(record, "verifactu_serial"));
            put(values, "verifactuyear", firstAvailableV5Document(record, "verifactu_year"));
            put(values, "verifactuhash", firstAvailableV5Document(record, "verifactu_hash"));
            put(values, "verifactulasthash", firstAvailableV5Document(record, "verifactu_last_hash"));
            return;
        }
        put(values, "verifactunif", firstAvailable(record, "veriFactuNif"));
        put(values, "verifactudocumentname", firstAvailable(record, "veriFactuDocumentName"));
        put(values, "verifactudate", firstAvailable(record, "veriFactuDate"));
        put(values, "verifactuisodate", firstAvailable(record, "veriFactuIsoDate"));
        put(values, "verifactutotalquote", firstAvailable(record, "veriFactuTotalQuote"));
        put(values, "verifactutotal", firstAvailable(record, "veriFactuTotal"));
        put(values, "verifactudocumentnumber", firstAvailable(record, "veriFactuDocumentNumber"));
        put(values, "verifactuserial", firstAvailable(record, "veriFactuSerial"));
        put(values, "verifactuyear", firstAvailable(record, "veriFactuYear"));
        put(values, "verifactuhash", firstAvailable(record, "veriFactuHash"));
        put(values, "verifactulasthash", firstAvailable(record, "veriFactuLastHash"));
    }

    /**
     * Flags the record so the server print is skipped and notes that a proforma was printed here.
     * The caller's object is changed in place.
     */
    private static void markPreticketPrintedLocally(JSONObject record) {
        if (record == null) return;
        try {
            record.put("improuter_skip_server_print", true);
            record.put("improuter_local_document_printed", true);
            record.put("improuter_local_document_type", "proforma");
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot mark local proforma print", e);
        }
    }

    /**
     * Logs the printer columns and a summary, then each $format$ line next to its printer line.
     * The shorter side is padded with empty lines.
     */
    private static void logLocalDocumentLines(String source,
                                              String uniqueId,
                                              ImpRouterPrinter printer,
                                              String dollarText,
                                              String renderedText) {
        logLocalDocumentColumns(source, uniqueId, printer);
        String[] dollarLines = splitDollarLines(dollarText);
        String[] printerLines = splitPrinterLines(renderedText);
        int lineCount = Math.max(dollarLines.length, printerLines.length);
        AppLog.d(TAG, "LOCAL_DOCUMENT_TRACE source=" + safe(source)
                + " uniqueID=" + safe(uniqueId)
                + " printer=" + describePrinter(printer)
                + " dollarLines=" + dollarLines.length
                + " printerLines=" + printerLines.length
                + " dollarLen=" + safe(dollarText).length()
                + " printerLen=" + safe(renderedText).length());
        for (int i = 0; i < lineCount; i++) {
            String dollarLine = i < dollarLines.length ? dollarLines[i] : "";
            String printerLine = i < printerLines.length ? printerLines[i] : "";
            logLocalDocumentLine(source, uniqueId, i + 1, dollarLine, printerLine);
        }
    }

    /**
     * Without a printer, the widths default to 42, 32, 21 and 16 columns. The effective map
     * repeats the base widths for each style variant.
     */
    private static void logLocalDocumentColumns(String source,
                                                String uniqueId,
                                                ImpRouterPrinter printer) {
        int letrapColumns = printer == null ? 42 : printer.letrapColumns;
        int letragColumns = printer == null ? 32 : printer.letragColumns;
        int letrapwColumns = printer == null ? 21 : printer.letrapwColumns;
        int letragwColumns = printer == null ? 16 : printer.letragwColumns;
        AppLog.d(TAG, "LOCAL_DOCUMENT_COLUMNS source=" + safe(source)
                + " uniqueID=" + safe(uniqueId)
                + " printer=" + describePrinter(printer)
                + " base={letrap=" + letrapColumns
                + ", letrag=" + letragColumns
                + ", letrapw=" + letrapwColumns
                + ", letragw=" + letragwColumns + "}"
                + " effective={letrap=" + letrapColumns
                + ", letraph=" + letrapColumns
                + ", letrapu=" + letrapColumns
                + ", letrapuh=" + letrapColumns
                + ", letrapw=" + letrapwColumns
                + ", letraphw=" + letrapwColumns
                + ", letrapuw=" + letrapwColumns
                + ", letrapuhw=" + letrapwColumns
                + ", letrag=" + letragColumns
                + ", letragh=" + letragColumns
                + ", letragu=" + letragColumns
                + ", letraguh=" + letragColumns
                + ", letragw=" + letragwColumns
                + ", letraghw=" + letragwColumns
                + ", letraguw=" + letragwColumns
                + ", letraguhw=" + letragwColumns + "}");
    }

    private static void logLocalDocumentLine(String source,
                                             String uniqueId,
                                             int lineNumber,
                                             String dollarLine,
                                             String printerLine) {
        String prefix = "LOCAL_DOCUMENT_TRACE_LINE"
                + " source=" + safe(source)
                + " uniqueID=" + safe(uniqueId)
                + " line=" + lineNumber
                + " dollar=\"";
        logChunked(prefix + escapeLogValue(dollarLine)
                + "\" printer=\"" + escapeLogValue(printerLine) + "\"");
    }

    /**
     * $enter$ matches in any case, as do CRLF, CR and LF.
     */
    private static String[] splitDollarLines(String value) {
        return safe(value).split("(?i)\\$enter\\$|\\r\\n|\\r|\\n", -1);
    }

    private static String[] splitPrinterLines(String value) {
        return safe(value).split("\\r\\n|\\r|\\n", -1);
    }

    private static String describePrinter(ImpRouterPrinter printer) {
        if (printer == null) return "none";
        return printer.id + ":" + safe(printer.name) + "@" + safe(printer.ip)
                + ":" + printer.port;
    }

    /**
     * Splits long log lines into parts of 2800 characters. Example: 6000 characters gives
     * (6000+2799)/2800 = 3 parts of 2800, 2800 and 400.
     */
    private static void logChunked(String value) {
        String text = safe(value);
        int maxChunk = 2800;
        if (text.length() <= maxChunk) {
            AppLog.d(TAG, text);
            return;
        }
        int chunkCount = (text.length() + maxChunk - 1) / maxChunk;
        for (int chunk = 0; chunk < chunkCount; chunk++) {
            int start = chunk * maxChunk;
            int end = Math.min(start + maxChunk, text.length());
            AppLog.d(TAG, text.substring(start, end) + " [part " + (chunk + 1) + "/" + chunkCount + "]");
        }
    }

    /**
     * Makes control bytes readable: ESC and GS by name, tab, LF and CR as escapes, and other
     * control characters and DEL as hex, such as <0x07>.
     */
    private static String escapeLogValue(String value) {
        String text = safe(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\u001b') {
                escaped.append("<ESC>");
            } else if (ch == '\u001d') {
                escaped.append("<GS>");
            } else if (ch == '\t') {
                escaped.append("\\t");
            } else if (ch == '\n') {
                escaped.append("\\n");
            } else if (ch == '\r') {
                escaped.append("\\r");
            } else if (ch < 32 || ch == 127) {
                escaped.append("<0x").append(String.format(Locale.US, "%02X", (int) ch)).append(">");
            } else {
                escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * Each key of the format's company object becomes a token, replacing any earlier value of the
     * same normalised name.
     */
    private static void addCompanyValues(Map<String, String> values, JSONObject company) {
        if (company == null) return;
        Iterator<String> keys = company.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(values, key, company.optString(key, ""));
        }
    }

    /**
     * A customer counts only when its id is positive.
     */
    private static boolean hasCustomer() {
        return Tpv.selectedCustomer != null && Tpv.selectedCustomer.getCustomerId() > 0;
    }

    /**
     * Sums the printable quantities; 2 and 1.5 give 3.5.
     */
    private static double totalItems(SellData data) {
        double quantity = 0.0;
        for (int i = 0; i < data.mis_Articulos.size(); i++) {
            SellItem item = data.mis_Articulos.get(i);
            if (isPrintableLine(item)) {
                quantity += item.getQuantity();
            }
        }
        return quantity;
    }

    /**
     * Stores under the normalised key and turns null into "", so stored tokens never hold null.
     */
    private static void put(Map<String, String> values, String key, String value) {
        values.put(normalizeToken(key), safe(value));
    }

    /**
     * Strips colons, dots, brackets and spaces, then lowercases: "[Cliente Nombre]" becomes
     * "clientenombre", while underscores stay.
     */
    private static String normalizeToken(String key) {
        return safe(key)
                .replace(":", "")
                .replace(".", "")
                .replace("[", "")
                .replace("]", "")
                .replace(" ", "")
                .trim()
                .toLowerCase(Locale.US);
    }

    private static boolean isSaleCloseV5Json(JSONObject record) {
        return record != null && "virtuapos.sale.close.v5"
                .equals(record.optString("schema", ""));
    }

    private static JSONObject saleCloseV5Document(JSONObject record) {
        return record == null
                ? null
                : record.optJSONObject("document");
    }

    /**
     * Returns the first non-blank trimmed value among the keys of the record's "document" object,
     * or "".
     */
    private static String firstAvailableV5Document(JSONObject record, String... keys) {
        JSONObject document = saleCloseV5Document(record);
        if (document == null || keys == null) return "";
        for (int i = 0; i < keys.length; i++) {
            String value = document.optString(keys[i], "").trim();
            if (!value.equals("")) return value;
        }
        return "";
    }

    /**
     * Like firstAvailable, but the value found passes through the base64-if-text decoder.
     */
    private static String firstAvailablePlainText(JSONObject json, String... fields) {
        String value = firstAvailable(json, fields);
        if (value.equals("")) return "";
        return EncodeFunctions.decodificar_base64_si_texto(value);
    }

    /**
     * Returns the first non-blank trimmed string among the fields; a null object gives "".
     */
    private static String firstAvailable(JSONObject json, String... fields) {
        if (json == null || fields == null) return "";
        for (int i = 0; i < fields.length; i++) {
            String value = json.optString(fields[i], "").trim();
            if (!value.equals("")) return value;
        }
        return "";
    }

    /**
     * Takes the first field holding a recognisable value: a JSON boolean, or text true/1/yes/si or
     * false/0/no in any case. Fields with other values are skipped. {"veriFactuActive":"1"} gives
     * true, while {"veriFactuActive":"maybe"} gives the fallback.
     */
    private static boolean firstAvailableBoolean(JSONObject json, boolean fallback, String... fields) {
        if (json == null || fields == null) return fallback;
        for (int i = 0; i < fields.length; i++) {
            if (!json.has(fields[i])) continue;
            Object value = json.opt(fields[i]);
            if (value instanceof Boolean) return (Boolean) value;
            String text = String.valueOf(value).trim().toLowerCase(Locale.US);
            if (text.equals("true") || text.equals("1") || text.equals("yes") || text.equals("si")) return true;
            if (text.equals("false") || text.equals("0") || text.equals("no")) return false;
        }
        return fallback;
    }

    /**
     * Same rules, applied to the record's "document" object.
     */
    private static boolean firstAvailableV5DocumentBoolean(JSONObject record, boolean fallback, String... keys) {
        JSONObject document = saleCloseV5Document(record);
        if (document == null || keys == null) return fallback;
        for (int i = 0; i < keys.length; i++) {
            if (!document.has(keys[i])) continue;
            Object value = document.opt(keys[i]);
            if (value instanceof Boolean) return (Boolean) value;
            String text = String.valueOf(value).trim().toLowerCase(Locale.US);
            if (text.equals("true") || text.equals("1") || text.equals("yes") || text.equals("si")) return true;
            if (text.equals("false") || text.equals("0") || text.equals("no")) return false;
        }
        return fallback;
    }

    /**
     * A null activity gives null settings, which the callers treat as no configuration.
     */
    private static SharedPreferences defaultPreferences(Activity activity) {
        if (activity == null) return null;
        return Prefs.get(activity.getApplicationContext());
    }

    /**
     * "12 " gives 12; null, blank or "abc" give the fallback.
     */
    private static int intFromString(String value, int fallback) {
        try {
            return Integer.parseInt(safe(value).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * hasPrice separates a missing price from an explicit one.
     */
    private static final class LocalDocumentAdditive {
        String name = "";
        double price = 0.0;
        boolean hasPrice = false;
    }

    /**
     * One printed line built from a bucket of items. The first item supplies names and unit
     * values; quantity, total and subtotal are bucket sums, and grouped means more than one item.
     */
    private static final class GroupedDocumentLine {
        final SellItem item;
        final boolean grouped;
        final boolean menu;
        final List<SellItem> additiveItems;
        final double quantity;
        final double total;
        final double subtotal;

        GroupedDocumentLine(List<SellItem> sourceItems, boolean menuLine) {
            item = sourceItems.get(0);
            grouped = sourceItems.size() > 1;
            menu = menuLine;
            // Menu lines print the additives of every member. Other lines print only the first
            // item's, since their group key already requires equal additives.
            additiveItems = menuLine ? sourceItems : Collections.singletonList(item);
            double sourceQuantity = 0;
            double sourceTotal = 0;
            double sourceSubtotal = 0;
            for (SellItem source : sourceItems) {
                sourceQuantity += source.getQuantity();
                sourceTotal += source.getTotal();
                sourceSubtotal += source.getSubtotal();
            }
            quantity = sourceQuantity;
            total = sourceTotal;
            subtotal = sourceSubtotal;
        }
    }

    private static String money(double value) {
        return MONEY_FORMAT.format(value);
    }

    /**
     * Whole numbers, and values within 0.0001 of one, print without decimals: 2.0 and 1.99995 both
     * give "2".
     */
    private static String quantity(double value) {
        double rounded = Math.rint(value);
        if (Math.abs(value - rounded) < 0.0001) {
            return String.valueOf((long) rounded);
        }
        return QUANTITY_FORMAT.format(value);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Class name and message, such as "SocketTimeoutException: timeout"; a null message leaves
     * nothing after the colon.
     */
    private static String errorSummary(Exception error) {
        if (error == null) return "";
        return error.getClass().getSimpleName() + ": " + safe(error.getMessage());
    }
}
