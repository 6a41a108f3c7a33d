package controles;
import Pridario.Customer;
import Pridario.SellData;
import Pridario.SellItem;
import Pridario.Waiter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.app.R;
import belriNix.Money;

import functions.DialogFunctions;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import pos.bralato.DatabaseProvider;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.testcontrol.TestModalRegistry;

/**
 * Static holder of the point-of-sale state, together with the cloud document flows: list, load,
 * save, print, delete and duplicate. The pending flags link each request to the response handler
 * that runs later.
 */
public class Tpv
{  

    public static SellGrid sellGrid;
    public static Activity activity = null;
    private static boolean pendingCloudBudgetConvertAfterSave = false;
    private static boolean pendingCloudDocumentResetAfterSave = false;
    private static boolean pendingCloudDocumentPrintAfterSave = false;
    /**
     * Type used when a row or response carries no type_id; parsed with a fallback.
     */
    private static String pendingCloudDocumentListTypeId = "30";
    private static boolean pendingCloudBudgetSearchMode = false;
    private static boolean pendingCloudBudgetSearchClosed = false;
    private static int pendingCloudBudgetSearchYear = 0;
    private static Customer pendingCloudBudgetSearchCustomer = null;
    public static Waiter selectedWaiter = null; 
    public static Customer selectedCustomer = new Customer();
    public static Visor mi_visor = null;
    public static SellData currentSell = null;
    public static SellItem selectedSellItem = null;



    private static void registerCloudDialogForTest(final String fixtureId, AlertDialog dialog, Button secondaryButton, Button primaryButton) {
        // The registry entry lives only while the dialog is shown; dismissal clears it under the
        // same fixture id.
        TestModalRegistry.register(fixtureId, secondaryButton, null, primaryButton);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                TestModalRegistry.clear(fixtureId);
            }
        });
    }

    private static void handleCloudDocumentRow(JSONObject row, boolean deleteMode, boolean duplicateMode)
    {
        if (row == null) {
            return;
        }

        // The row's own type wins. Otherwise the pending list type is used, with 30 if that does
        // not parse.
        String typeId = String.valueOf(optJsonInt(row, "type_id", parseIntSafe(pendingCloudDocumentListTypeId, 30)));
        int documentId = row.optInt("document_id", 0);
        String ticketguid = row.optString("ticketguid", "");

        // Delete takes precedence over duplicate when both modes are set. Both skip the action
        // list for types 4 and 8.
        if (deleteMode) {
            confirmCloudBudgetDelete(documentId, ticketguid, cloudBudgetRowLabel(row));
            return;
        }

        if (duplicateMode) {
            requestCloudBudgetDuplicate(documentId, ticketguid);
            return;
        }

        // Document types 4 and 8 offer a list of actions; the rest load directly
        if (!"4".equals(typeId) && !"8".equals(typeId)) {
            requestCloudDocumentLoad(typeId, documentId, ticketguid);
            return;
        }

        showCloudPurchaseDocumentRowActions(typeId, documentId, ticketguid, cloudBudgetRowLabel(row));
    }

    public static void processCloudBudgetLoadResponse(String jsonResponse)
    {
        processCloudDocumentLoadResponse(jsonResponse);
    }

    public static void processCloudDocumentLoadResponse(String jsonResponse)
    {
        JSONObject document = extractCloudDocumentData(jsonResponse);

        if (document == null) {
            processCloudDocumentError("cloud_document_load", jsonResponse);
            return;
        }

        applyCloudDocument(document);
    }

    public static void processCloudBudgetSaveResponse(String jsonResponse, boolean closeAfterSave)
    {
        processCloudDocumentSaveResponse(jsonResponse, closeAfterSave);
    }

    public static void processCloudDocumentSaveResponse(String jsonResponse, boolean closeAfterSave)
    {
        logD("TPV", "CLOUD_DOC:save_response close=" + closeAfterSave + " output=" + jsonResponse);
        JSONObject document = extractCloudDocumentData(jsonResponse);

        if (document != null) {
            applyCloudDocument(document);
        } else {
            logW("TPV", "CLOUD_DOC:save_response_without_data close=" + closeAfterSave);
        }

        // A pending convert wins over print and reset: all three flags are cleared and the save is
        // followed only by the duplicate request, so no print screen, reset or saved dialog
        // appears.
        if (pendingCloudBudgetConvertAfterSave &&
            Tpv.currentSell != null &&
            Tpv.currentSell.isCloudBudgetDocument()) {
            pendingCloudBudgetConvertAfterSave = false;
            pendingCloudDocumentPrintAfterSave = false;
            pendingCloudDocumentResetAfterSave = false;
            requestCloudBudgetDuplicate(
                Tpv.currentSell.getCloudDocumentId(),
                Tpv.currentSell.getCloudDocumentTicketguid());
            return;
        }

        // Print runs before the reset check, so a save carrying both flags prints first and then
        // resets. The document may be null here; the print path falls back to the current sell.
        if (pendingCloudDocumentPrintAfterSave) {
            pendingCloudDocumentPrintAfterSave = false;
            showCloudDocumentPrintScreen(document, closeAfterSave);
        }

        if (pendingCloudDocumentResetAfterSave) {
            pendingCloudDocumentResetAfterSave = false;
            resetCurrentCloudDocumentAfterServerSave();
            return;
        }

        // Cleared even when the current sell is not a budget, so a stale convert request never
        // carries over to a later save.
        pendingCloudBudgetConvertAfterSave = false;
        // A save that returns data and keeps the document open ends silently. A save without data
        // shows the dialog even when not closing.
        if (document != null && !closeAfterSave) {
            return;
        }

        DialogFunctions.InfoDialog(activity,
            activity.getResources().getString(R.string.cloud_document_title),
            closeAfterSave ?
                activity.getResources().getString(R.string.cloud_document_saved_closed) :
                activity.getResources().getString(R.string.cloud_document_saved));

        if (closeAfterSave && Tpv.currentSell != null) {
            Tpv.currentSell.initializeSell();
            Tpv.selectedSellItem = null;
            Tpv.sellGrid.Mostrar_adaptador_items_Venta();
            Tpv.funcion_subtotal();
        }
    }

    private static void showCloudDocumentPrintScreen(JSONObject document, boolean closeAfterSave)
    {
        String cloudTicketguid = "";
        if (document != null) {
            cloudTicketguid = document.optString("ticketguid", "");
        }

        // The ticketguid from the response comes first, then the current sell. Without either,
        // nothing is printed.
        if (cloudTicketguid == null || cloudTicketguid.trim().isEmpty()) {
            if (Tpv.currentSell != null) {
                cloudTicketguid = Tpv.currentSell.getCloudDocumentTicketguid();
            }
        }

        if (cloudTicketguid == null || cloudTicketguid.trim().isEmpty()) {
            logW("TPV",
                "CLOUD_DOC:print_screen_missing_ticketguid close=" + closeAfterSave +
                " data=" + (document == null ? "null" : document.toString()));
            return;
        }

        JSONObject simpleTicketData = buildCloudDocumentSimpleTicketData(document);
        String title = cloudDocumentTitle(
            optJsonInt(
                document,
                "type_id",
                Tpv.currentSell != null ? Tpv.currentSell.getCloudDocumentTypeId() : parseIntSafe(pendingCloudDocumentListTypeId, 30)));
        String ticketToPrint = GlobalProcess.getSimpleTicketToPrint(cloudTicketguid, simpleTicketData);

        logD("TPV",
            "CLOUD_DOC:print_screen close=" + closeAfterSave +
            " ticketguid=" + cloudTicketguid +
            " title=" + title +
            " printData=" + simpleTicketData.toString());

        GlobalProcess.sendPrintToScreen(
            activity,
            ticketToPrint,
            title,
            true,
            true,
            cloudTicketguid);
    }

    private static JSONObject buildCloudDocumentSimpleTicketData(JSONObject document)
    {
        JSONObject data = new JSONObject();

        try {
            data.put("documentName", getCloudDocumentPrintName(document));
            data.put("total", getCloudDocumentPrintTotal(document));
            data.put("localDateTime", getCloudDocumentPrintDate(document));
            data.put("veriFactuNif", Globals.veriFactuNif == null ? "" : Globals.veriFactuNif);

            // Only one name key is written: the local name when it is non-blank, otherwise the
            // plain name.
            if (Globals.veriFactuLocalName != null && !Globals.veriFactuLocalName.trim().isEmpty()) {
                data.put("veriFactuLocalName", Globals.veriFactuLocalName);
            } else if (Globals.veriFactuName != null) {
                data.put("veriFactuName", Globals.veriFactuName);
            }

            return data;
        } catch (JSONException exception) {
            logE("TPV", "CLOUD_DOC:print_data_error", exception);
            // On a JSON error the partly filled object is returned, so printing still goes ahead
            // with whatever keys were set.
            return data;
        }
    }

    private static String getCloudDocumentPrintName(JSONObject document)
    {
        String documentNumber = document == null ? "" : document.optString("document_number_txt", "");

        if (documentNumber != null && !documentNumber.trim().isEmpty()) {
            return documentNumber.trim();
        }

        if (Tpv.currentSell != null &&
            Tpv.currentSell.getCloudDocumentNumber() != null &&
            !Tpv.currentSell.getCloudDocumentNumber().trim().isEmpty()) {
            return Tpv.currentSell.getCloudDocumentNumber().trim();
        }

        // Last resort is the type title plus the id. With type 30 and id 57, that is the title for
        // 30 followed by " 57".
        int documentId = optJsonInt(document, "document_id", Tpv.currentSell != null ? Tpv.currentSell.getCloudDocumentId() : 0);

        if (documentId > 0) {
            int typeId = optJsonInt(
                document,
                "type_id",
                Tpv.currentSell != null ? Tpv.currentSell.getCloudDocumentTypeId() : 30);

            return cloudDocumentTitle(typeId) + " " + documentId;
        }

        return cloudDocumentTitle(
            optJsonInt(
                document,
                "type_id",
                Tpv.currentSell != null ? Tpv.currentSell.getCloudDocumentTypeId() : 30));
    }

    private static String getCloudDocumentPrintTotal(JSONObject document)
    {
        double total = optJsonDouble(document, "total", Tpv.currentSell == null ? 0.0 : Tpv.currentSell.getSellTotal(true));
        return Money.formatForScreenWithSymbol(total);
    }

    private static String getCloudDocumentPrintDate(JSONObject document)
    {
        if (document != null) {
            // optString falls back only when a key is absent, so a present but empty local date
            // stops the chain and falls through to the sell's date below.
            String serverLocalDate = document.optString("document_date_local_iso", document.optString("document_date_iso", document.optString("document_date", "")));
            if (serverLocalDate != null && !serverLocalDate.trim().isEmpty()) {
                return serverLocalDate.trim();
            }
        }

        if (Tpv.currentSell != null &&
            Tpv.currentSell.getCloudDocumentDate() != null &&
            !Tpv.currentSell.getCloudDocumentDate().trim().isEmpty()) {
            return Tpv.currentSell.getCloudDocumentDate().trim();
        }

        return Globals.getLocalDateTime();
    }

    public static void processCloudBudgetDeleteResponse(String jsonResponse)
    {
        logD("TPV", "CLOUD_DOC:delete_response=" + jsonResponse);
        DialogFunctions.InfoDialog(
            activity,
            activity.getResources().getString(R.string.cloud_document_title),
            activity.getResources().getString(R.string.cloud_document_deleted));
    }

    public static void processCloudDocumentDeleteResponse(String jsonResponse)
    {
        processCloudBudgetDeleteResponse(jsonResponse);
    }

    public static void processCloudBudgetDuplicateResponse(String jsonResponse)
    {
        logD("TPV", "CLOUD_DOC:duplicate_response=" + jsonResponse);
        DialogFunctions.InfoDialog(
            activity,
            activity.getResources().getString(R.string.cloud_document_title),
            activity.getResources().getString(R.string.cloud_budget_converted));

        // The response body is only logged. The sell is reset only if it is still a budget
        // document.
        if (Tpv.currentSell != null && Tpv.currentSell.isCloudBudgetDocument()) {
            Tpv.currentSell.initializeSell();
            Tpv.selectedSellItem = null;
            Tpv.sellGrid.Mostrar_adaptador_items_Venta();
            Tpv.funcion_subtotal();
        }
    }

    public static void processCloudDocumentDuplicateResponse(String jsonResponse)
    {
        processCloudBudgetDuplicateResponse(jsonResponse);
    }

    public static void processCloudDocumentGenericDuplicateResponse(String jsonResponse)
    {
        logD("TPV", "CLOUD_DOC:generic_duplicate_response=" + jsonResponse);
        JSONObject document = extractCloudDocumentData(jsonResponse);
        if (document == null) {
            processCloudDocumentError("cloud_document_duplicate", jsonResponse);
            return;
        }

        applyCloudDocument(document);
        DialogFunctions.InfoDialog(
            activity,
            cloudDocumentTitle(optJsonInt(document, "type_id", parseIntSafe(pendingCloudDocumentListTypeId, 4))),
            activity.getResources().getString(R.string.cloud_document_duplicated));
    }

    public static void processCloudDocumentError(String process, String jsonResponse)
    {
        logE("TPV", "CLOUD_DOC:error process=" + process + " output=" + jsonResponse);
        // Substring matches on the process name; a save failure drops every pending after-save
        // action so the next save starts clean.
        if (process != null && (process.contains("cloud_document_save") || process.contains("cloud_budget_save"))) {
            pendingCloudDocumentPrintAfterSave = false;
            pendingCloudDocumentResetAfterSave = false;
            pendingCloudBudgetConvertAfterSave = false;
        }
        // A failed list leaves search mode so the next list response is not filtered.
        if (process != null && process.contains("cloud_document_list")) {
            pendingCloudBudgetSearchMode = false;
        }
        DialogFunctions.InfoDialog(
            activity,
            activity.getResources().getString(R.string.cloud_document_title),
            activity.getResources().getString(R.string.cloud_document_error));
    }

    private static void confirmCloudBudgetDelete(final int documentId, final String ticketguid, String documentName)
    {
        DialogFunctions.askQuestionWithCallback(
            activity,
            activity.getResources().getString(R.string.cloud_budget_delete_title),
            documentName,
            activity.getResources().getString(android.R.string.yes),
            activity.getResources().getString(android.R.string.no),
            new Runnable() {
                @Override
                public void run() {
                    requestCloudBudgetDelete(documentId, ticketguid);
                }
            },
            null);
    }

    private static void showCloudPurchaseDocumentRowActions(
        final String typeId,
        final int documentId,
        final String ticketguid,
        final String documentName)
    {
        CharSequence[] options = new CharSequence[]{
            activity.getResources().getString(R.string.cloud_document_continue),
            activity.getResources().getString(R.string.cloud_document_delete),
            activity.getResources().getString(R.string.cloud_document_duplicate)
        };

        DialogFunctions.showOptionListDialog(
            activity,
            cloudDocumentTitle(typeId),
            options,
            new DialogFunctions.OptionSelectedCallback() {
                @Override
                public void onSelected(int option) {
                    // Indexes follow the order of the options array above; reordering it changes
                    // which action each entry runs.
                    if (option == 0) {
                        requestCloudDocumentLoad(typeId, documentId, ticketguid);
                    } else if (option == 1) {
                        confirmCloudDocumentDelete(typeId, documentId, ticketguid, documentName);
                    } else if (option == 2) {
                        requestCloudDocumentDuplicate(typeId, documentId, ticketguid);
                    }
                }
            });
    }

    private static void confirmCloudDocumentDelete(
        final String typeId,
        final int documentId,
        final String ticketguid,
        String documentName)
    {
        DialogFunctions.askQuestionWithCallback(
            activity,
            activity.getResources().getString(R.string.cloud_document_delete_title),
            documentName,
            activity.getResources().getString(android.R.string.yes),
            activity.getResources().getString(android.R.string.no),
            new Runnable() {
                @Override
                public void run() {
                    requestCloudDocumentDelete(typeId, documentId, ticketguid);
                }
            },
            null);
    }

    private static void applyCloudBudgetDocument(JSONObject document)
    {
        applyCloudDocument(document);
    }

    private static void applyCloudDocument(JSONObject document)
    {
        // The document must not be null; the callers check this before calling.
        logD("TPV", "CLOUD_DOC:apply data=" + document.toString());
        if (Tpv.currentSell == null) {
            Tpv.currentSell = new SellData();
        }

        // Clears the previous document before the new context is set, so lines from the earlier
        // sell never mix with the loaded ones.
        Tpv.currentSell.initializeSell();

        int typeId = optJsonInt(document, "type_id", 30);
        int documentId = optJsonInt(document, "document_id", 0);
        String cloudTicketguid = document.optString("ticketguid", "");
        boolean openStatus = optJsonBoolean(document, "status_open", true);
        String documentNumber = document.optString("document_number_txt", "");
        String documentDate = document.optString("document_date_local_iso", document.optString("document_date_iso", document.optString("document_date", "")));

        Tpv.currentSell.setCloudDocumentContext(
            typeId,
            documentId,
            cloudTicketguid,
            openStatus,
            documentNumber,
            documentDate);

        // The customer must be applied before the lines, because each line reads the selected
        // customer's rec-eq flag for its totals.
        applyCloudBudgetCustomer(document);
        applyCloudBudgetLines(document.optJSONArray("lines"));
        Tpv.currentSell.calculateSellTotal();
        Tpv.selectedSellItem = null;
        Tpv.sellGrid.Mostrar_adaptador_items_Venta();
        // The display shows the title of the document type and its number; the state is then set
        // as if subtotal had been pressed.
        Tpv.mi_visor.Cadena_Visor(cloudDocumentTitle(typeId), documentNumber);
        Globals.Ultimo_Estado = Globals.Posicion_Actual.pulsado_Subtotal;
        botonera_Mostrar_Botonera_Inicial_de_Trabajo();
    }

    private static void applyCloudBudgetCustomer(JSONObject document)
    {
        // Always replaces the selected customer, even when the response has no customer fields;
        // missing ids become 0 and missing names become empty.
        Customer customer = new Customer();
        customer.setCustomerId(optJsonInt(document, "customer_id", 0));
        customer.setCustomerUuid(document.optString("customer_uuid", ""));
        customer.setCustomerName(document.optString("customer_name", ""));
        customer.setCustomerNifCif(document.optString("customer_nif", ""));
        customer.setCustomerRecEq(optJsonBoolean(document, "customer_receq", false));
        Tpv.selectedCustomer = customer;
    }

    private static void applyCloudBudgetLines(JSONArray lines)
    {
        if (lines == null) {
            return;
        }

        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            // Entries that are not objects are skipped rather than failing the whole load.
            if (line == null) {
                continue;
            }

            SellItem item = new SellItem(DatabaseProvider.get());
            int itemId = optJsonInt(line, "item_id", 0);

            if (itemId > 0) {
                // Catalogue data is loaded first and the fields below then overwrite it, so server
                // values win wherever the line carries them. Item id 0 or less skips the catalogue
                // lookup.
                item.Carga_datos_Articulo(itemId, false);
            }

            item.setid_articulo(itemId);
            item.setPlu(line.optString("plu", line.optString("code", "")));
            item.setIdd(optJsonInt(line, "document_item_id", 0));
            item.setIdd_enlace(0);
            item.setId_TPV(Tpv.parseIntSafe(Globals.android_idtpv, 0));
            item.setNombre(line.optString("name", ""));
            // The line's own waiter id wins, then the selected waiter, then empty.
            item.setId_camarero(line.optString(
                "id_camarero",
                Tpv.selectedWaiter == null ? "" : Tpv.selectedWaiter.getId_camarero()));
            item.setRecEqActive(Tpv.selectedCustomer != null && Tpv.selectedCustomer.getCustomerRecEq());
            item.setTax1(optJsonDouble(line, "tax1", 0.0));
            item.setSellTax2(optJsonDouble(line, "tax2", 0.0));
            item.setIvaventaincluido(optJsonBoolean(line, "tax_included", true));
            item.setQuantity(optJsonDouble(line, "quantity", 1.0));
            item.setLineDiscount(optJsonDouble(line, "discount", 0.0));
            item.setUnitPriceWithOrWithoutTax(optJsonDouble(line, "unit_price", 0.0), true);
            item.setId_talla(optJsonInt(line, "item_size_id", 0));
            item.setId_color(optJsonInt(line, "item_color_id", 0));
            item.setModificado(false);
            // Uses the global discount of the freshly initialised sell, after all per-line fields
            // are set.
            item.CalculateItemTotal(
                Tpv.currentSell.getGlobalDiscount(),
                Tpv.selectedCustomer != null && Tpv.selectedCustomer.getCustomerRecEq());

            Tpv.currentSell.mis_Articulos.add(item);
        }
    }

    private static JSONObject extractCloudDocumentData(String jsonResponse)
    {
        try {
            JSONObject response = new JSONObject(jsonResponse);
            Object data = response.opt("data");

            // A "data" object wins. The root object is accepted only if it carries document_id or
            // ticketguid. Malformed JSON yields null.
            if (data instanceof JSONObject) {
                return (JSONObject)data;
            } else if (response.has("document_id") || response.has("ticketguid")) {
                return response;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static JSONArray extractCloudDocumentRows(String jsonResponse)
    {
        try {
            JSONObject response = new JSONObject(jsonResponse);
            Object data = response.opt("data");

            // Three response shapes are accepted: "data" as an array, "data.documents", or a root
            // "documents" array.
            if (data instanceof JSONArray) {
                return (JSONArray)data;
            } else if (data instanceof JSONObject && ((JSONObject)data).opt("documents") instanceof JSONArray) {
                return ((JSONObject)data).optJSONArray("documents");
            } else if (response.opt("documents") instanceof JSONArray) {
                return response.optJSONArray("documents");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static JSONArray applyCloudBudgetSearchFilters(JSONArray rows)
    {
        JSONArray filteredRows = new JSONArray();
        String yearFilter = pendingCloudBudgetSearchYear > 0 ? String.valueOf(pendingCloudBudgetSearchYear) : "";
        String customerFilter = pendingCloudBudgetSearchCustomer == null ? "" :
            pendingCloudBudgetSearchCustomer.getCustomerName().trim().toLowerCase(Locale.getDefault());

        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }

            // The two checks make open and closed exclusive: closed mode lists only closed rows,
            // otherwise only open ones. A row without status counts as open.
            boolean rowOpen = optJsonBoolean(row, "status_open", true);
            if (pendingCloudBudgetSearchClosed && rowOpen) {
                continue;
            }
            if (!pendingCloudBudgetSearchClosed && !rowOpen) {
                continue;
            }

            String documentDate = row.optString("document_date", "");
            // Plain substring test on the date text, not a parsed year: with year 2023, any date
            // string containing "2023" passes.
            if (!yearFilter.equals("") && !documentDate.contains(yearFilter)) {
                continue;
            }

            if (!customerFilter.equals("")) {
                String customerName = row.optString("customer_name", "").trim().toLowerCase(Locale.getDefault());
                // Matches either way round: filter "ab" accepts row name "xaby", and filter "xaby"
                // accepts row name "ab". Once a customer filter is set, rows with no name are
                // dropped.
                if (customerName.equals("") || (!customerName.contains(customerFilter) && !customerFilter.contains(customerName))) {
                    continue;
                }
            }

            filteredRows.put(row);
        }

        logD("TPV", "CLOUD_DOC:budget_search_filter rows=" + rows.length() +
                " filtered=" + filteredRows.length() +
                " closed=" + pendingCloudBudgetSearchClosed +
                " year=" + pendingCloudBudgetSearchYear +
                " customer=" + customerFilter);
        return filteredRows;
    }

    private static String cloudBudgetRowLabel(JSONObject row)
    {
        // The label reads "customer / date / number / total". A row with no customer tries
        // provider_name, and a blank name becomes "-".
        String documentNumber = row.optString("document_number_txt", row.optString("document_number", ""));
        String documentDate = row.optString("document_date", "");
        String customerName = row.optString("customer_name", row.optString("provider_name", ""));
        if (customerName == null || customerName.trim().equals("")) {
            customerName = "-";
        }

        return customerName + " / " + documentDate + " / " + documentNumber + " / " + row.optString("total", "");
    }

    private static double optJsonDouble(JSONObject data, String field, double defaultValue)
    {
        if (data == null || !data.has(field) || data.isNull(field)) {
            return defaultValue;
        }

        Object value = data.opt(field);

        if (value instanceof Number) {
            return ((Number)value).doubleValue();
        }

        // Non-numeric values go through Money parsing, so string amounts from the server are
        // accepted.
        return Money.parseOrDefault(String.valueOf(value), defaultValue);
    }

    private static int optJsonInt(JSONObject data, String field, int defaultValue)
    {
        if (data == null || !data.has(field) || data.isNull(field)) {
            return defaultValue;
        }

        Object value = data.opt(field);

        // intValue truncates, so 12.9 becomes 12. A string "12.9" fails Integer parsing and yields
        // the default.
        if (value instanceof Number) {
            return ((Number)value).intValue();
        }

        try {
            return Integer.valueOf(String.valueOf(value));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static int parseIntSafe(String value, int defaultValue)
    {
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            // Null or non-numeric text gives the default; the list type id is kept as a string and
            // parsed through here.
            return defaultValue;
        }
    }

    private static boolean optJsonBoolean(JSONObject data, String field, boolean defaultValue)
    {
        if (data == null || !data.has(field) || data.isNull(field)) {
            return defaultValue;
        }

        Object value = data.opt(field);

        if (value instanceof Boolean) {
            return (Boolean)value;
        }

        String text = String.valueOf(value).trim().toLowerCase(Locale.getDefault());
        // Only these tokens count as true; any other text, such as "0", "no" or "closed", is
        // false.
        return "1".equals(text) || "true".equals(text) || "open".equals(text) || "si".equals(text) || "yes".equals(text);
    }
}
