package controles;

import DorroRex.AsyncResponse;
import Pridario.Customer;
import Pridario.SellData;
import Pridario.Waiter;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.R;

import functions.DialogFunctions;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;

/**
 * All state is static and shared. activity must be set before any dialog or request method runs,
 * since every path reads its resources.
 */
public class Tpv {

    public static Activity activity = null;
    public static AsyncResponse delegate = null;

    /**
     * Set to true only by the convert action, just before it sends a save request for the open
     * budget. This class never clears it.
     */
    private static boolean pendingCloudBudgetConvertAfterSave = false;
    /**
     * Records the type of the most recent list request. requestCloudBudgetLoad reads it, so a
     * document picked from a purchase list ("4" or "8") is loaded with that type, not "30".
     * Defaults to "30".
     */
    private static String pendingCloudDocumentListTypeId = "30";
    private static boolean pendingCloudBudgetSearchMode = false;
    private static boolean pendingCloudBudgetSearchClosed = false;
    /**
     * Remains 0 until the search dialog opens, which sets it to the current year.
     */
    private static int pendingCloudBudgetSearchYear = 0;
    /**
     * A null value means the budget search is not filtered by customer.
     */
    private static Customer pendingCloudBudgetSearchCustomer = null;
    private static TextView pendingCloudBudgetSearchCustomerText = null;

    public static Waiter selectedWaiter = null;
    public static Customer selectedCustomer = new Customer();
    public static SellData currentSell = null;

    private static void createCloudDocument(String typeId){
        JSONObject payload = baseCloudDocumentPayload(typeId);
        try {
            JSONObject document = new JSONObject();
            JSONObject header = new JSONObject();
            header.put("document_date", Globals.getLocalDateTime());
            // A new document is created with an empty number and warehouse 0. If building the JSON
            // fails, nothing is sent.
            header.put("document_number", "");
            header.put("warehouse_id", 0);
            header.put("agent", currentAgentJson());
            header.put("customer", currentCustomerJson());
            document.put("header", header);
            payload.put("document", document);
        } catch (JSONException e){
            e.printStackTrace();
            return;
        }
        sendCloudDocumentRequest(
                Globals.serverApiCloudDocumentCreate,
                payload,
                "cloud_document_create",
                activity.getResources().getString(R.string.cloud_document_processing));
    }

    /**
     * ShowDialog is ignored; the search dialog is always shown.
     */
    private static void pulsado_Abrir_Presupuesto(boolean ShowDialog){
        showCloudBudgetSearchDialog();
    }

    private static void pulsado_Anular_Presupuesto(){
        // The delete list includes closed budgets as well as open ones.
        requestCloudDocumentList("30", "cloud_document_list_delete", true, true, false);
    }

    private static void pulsado_Nuevo_Albaran_Compra(){
        pulsado_Nuevo_Cloud_Document("4");
    }

    private static void pulsado_Nueva_Factura_Compra(){
        pulsado_Nuevo_Cloud_Document("8");
    }

    private static void pulsado_Buscar_Albaran_Compra(){
        requestCloudDocumentList("4", "cloud_document_list_open", false, false, false);
    }

    private static void pulsado_Buscar_Factura_Compra(){
        requestCloudDocumentList("8", "cloud_document_list_open", false, false, false);
    }

    private static void pulsado_Convertir_Presupuesto_Factura(){
        if (!ensureCloudDocumentEnabled()) {
            return;
        }
        // With a budget already open, it is saved first (not closed) and the flag records that a
        // conversion should follow. Otherwise the user picks from a list of budgets, including
        // closed ones, in convert mode.
        if (currentSell != null && currentSell.isCloudBudgetDocument()) {
            pendingCloudBudgetConvertAfterSave = true;
            requestCloudDocumentSave(false);
            return;
        }
        // Convert mode lists budgets of every status.
        requestCloudDocumentList("30", "cloud_document_list_convert", false, true, true);
    }

    private static void requestCloudBudgetList(String action, boolean allowDelete, boolean includeClosed){
        requestCloudDocumentList("30", action, allowDelete, includeClosed, false);
    }

    private static void showCloudBudgetSearchDialog(){
        if (!ensureCloudDocumentEnabled()) {
            return;
        }
        // Every opening resets the filters: open budgets only, current year, all customers. A
        // customer chosen in an earlier search does not carry over.
        pendingCloudBudgetSearchMode = false;
        pendingCloudBudgetSearchClosed = false;
        pendingCloudBudgetSearchYear = Globals.getFormattedYear();
        pendingCloudBudgetSearchCustomer = null;
        pendingCloudBudgetSearchCustomerText = null;

        final View inflated = activity.getLayoutInflater().inflate(R.layout.dialog_cloud_budget_search, null);
        final CheckBox closedCheckBox = inflated.findViewById(R.id.cloudBudgetSearchClosed);
        closedCheckBox.setChecked(false);
        final Spinner yearSpinner = inflated.findViewById(R.id.cloudBudgetSearchYear);
        List<String> years = new ArrayList<>();
        int currentYear = Globals.getFormattedYear();
        // Offers the current year and the four before it, newest first. For a current year Y the
        // list is Y, Y-1, Y-2, Y-3, Y-4.
        for (int i = 0; i < 5; i++) {
            years.add(String.valueOf(currentYear - i));
        }
        ArrayAdapter<String> yearsAdapter = new ArrayAdapter<>(
                activity,
                android.R.layout.simple_spinner_item,
                years);
        yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearsAdapter);
        // This must be assigned before updateCloudBudgetSearchCustomerText, which does nothing
        // while it is null.
        pendingCloudBudgetSearchCustomerText = inflated.findViewById(R.id.cloudBudgetSearchCustomerText);
        updateCloudBudgetSearchCustomerText();
        final Button customerButton = inflated.findViewById(R.id.cloudBudgetSearchCustomerButton);
        final Button discardButton = inflated.findViewById(R.id.cloudBudgetSearchCancel);
        final Button searchButton = inflated.findViewById(R.id.cloudBudgetSearchSubmit);
        applyCloudDialogStyle(
                inflated,
                R.id.cloudBudgetSearchRoot,
                R.id.cloudBudgetSearchHeader,
                new Button[]{customerButton, discardButton, searchButton},
                new int[]{R.drawable.cliente, R.drawable.cancelar, R.drawable.buscar});
        customerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCloudBudgetCustomerSearchDialog();
            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                .setView(inflated)
                .create();
        discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox and spinner are read before dismissing.
                // requestCloudBudgetSearchList reads these fields rather than the views, so they
                // must be set before it runs.
                pendingCloudBudgetSearchClosed = closedCheckBox.isChecked();
                // The current year is passed as the fallback if the selected item does not parse.
                pendingCloudBudgetSearchYear = parseIntSafe(String.valueOf(yearSpinner.getSelectedItem()), Globals.getFormattedYear());
                dialog.dismiss();
                requestCloudBudgetSearchList();
            }
        });
        registerCloudDialogForTest("cloud_budget_search", dialog, searchButton, discardButton);
        DialogFunctions.showStyledDialog(dialog);
    }

    private static void showCloudBudgetCustomerSearchDialog(){
        final View inflated = activity.getLayoutInflater().inflate(R.layout.dialog_cloud_budget_customer_search, null);
        final EditText customerText = inflated.findViewById(R.id.cloudBudgetCustomerSearchInput);
        // Prefills the chosen customer's name and selects it all on focus, so typing replaces it.
        if (pendingCloudBudgetSearchCustomer != null) {
            customerText.setText(pendingCloudBudgetSearchCustomer.getCustomerName());
            customerText.setSelectAllOnFocus(true);
        }
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                .setView(inflated)
                .create();
        final Button searchCustomerButton = inflated.findViewById(R.id.cloudBudgetCustomerSearchSubmit);
        final Button clearCustomerButton = inflated.findViewById(R.id.cloudBudgetCustomerSearchClear);
        final Button cancelCustomerButton = inflated.findViewById(R.id.cloudBudgetCustomerSearchCancel);
        applyCloudDialogStyle(
                inflated,
                R.id.cloudBudgetCustomerSearchRoot,
                R.id.cloudBudgetCustomerSearchHeader,
                new Button[]{clearCustomerButton, cancelCustomerButton, searchCustomerButton},
                new int[]{R.drawable.borrador, R.drawable.cancelar, R.drawable.buscar});
        searchCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is delivered to delegate under the "cloud_budget_filter_customers"
                // action.
                dialog.dismiss();
                requestCloudBudgetFilterCustomers(customerText.getText().toString());
            }
        });
        clearCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the customer returns the search to all customers and refreshes the
                // label at once.
                pendingCloudBudgetSearchCustomer = null;
                updateCloudBudgetSearchCustomerText();
                dialog.dismiss();
            }
        });
        cancelCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        registerCloudDialogForTest("cloud_budget_customer_search", dialog, searchCustomerButton, cancelCustomerButton);
        DialogFunctions.showStyledDialog(dialog);
    }

    private static void requestCloudBudgetFilterCustomers(String term){
        logD("TPV", "CLOUD_DOC:budget_filter_customer_search txt=" + term);
        JSONObject data = new JSONObject();
        try {
            data.put("funcion", "get_customers");
            // A null term is sent as an empty string.
            data.put("txt_buscar", term == null ? "" : term);
            GlobalProcess.sendAsyncUrlDataToSystem(
                    activity,
                    delegate,
                    Globals.serverUrl + Globals.serverApiSearchCustomers,
                    data,
                    "cloud_budget_filter_customers",
                    activity.getResources().getString(R.string.findCustomersDataFromServer),
                    true,
                    true,
                    10);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void processCloudBudgetFilterCustomersResponse(String response){
        final List<Customer> customers = new ArrayList<>();
        try {
            // Only this constructor can throw here, because the opt calls do not. A malformed
            // response therefore gives an empty list and the "no customers" dialog, not the error
            // dialog.
            JSONObject json = new JSONObject(response);
            JSONArray customersJson = json.optJSONArray("customers");
            // Accepts the customers array at the top level, or nested under a "data" object when
            // the top level has none.
            if (customersJson == null && json.opt("data") instanceof JSONObject) {
                customersJson = ((JSONObject) json.opt("data")).optJSONArray("customers");
            }
            if (customersJson != null) {
                for (int i = 0; i < customersJson.length(); i++) {
                    JSONObject customerJson = customersJson.optJSONObject(i);
                    // Entries that are not JSON objects are skipped rather than failing the whole
                    // list.
                    if (customerJson == null) {
                        continue;
                    }
                    Customer customer = new Customer();
                    customer.fillCustomerData(customerJson);
                    customers.add(customer);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no customers, an information dialog is shown and the current filter is left
        // unchanged.
        if (customers.size() == 0) {
            DialogFunctions.InfoDialog(
                    activity,
                    activity.getResources().getString(R.string.cloud_budget_search_customer_title),
                    activity.getResources().getString(R.string.cloud_budget_search_customer_empty));
            return;
        }

        CharSequence[] options = new CharSequence[customers.size()];
        for (int i = 0; i < customers.size(); i++) {
            options[i] = buildCloudBudgetCustomerLabel(customers.get(i));
        }
        DialogFunctions.showOptionListDialog(
                activity,
                activity.getResources().getString(R.string.cloud_budget_search_customer_title),
                options,
                new DialogFunctions.OptionSelectedCallback() {
                    @Override
                    public void onSelected(int index) {
                        // The captured list gives the chosen customer. The label is refreshed if
                        // the search dialog's text view is still held.
                        pendingCloudBudgetSearchCustomer = customers.get(index);
                        updateCloudBudgetSearchCustomerText();
                    }
                });
    }

    public static void processCloudBudgetFilterCustomersError(String errorOut){
        logE("TPV", "CLOUD_DOC:budget_filter_customer_error output=" + errorOut);
        DialogFunctions.InfoDialog(
                activity,
                activity.getResources().getString(R.string.cloud_budget_search_customer_title),
                activity.getResources().getString(R.string.cloud_document_error));
    }

    /**
     * Builds "name - NIF", or just the name when the NIF is null or blank.
     */
    private static String buildCloudBudgetCustomerLabel(Customer customer){
        String name = customer == null ? "" : customer.getCustomerName();
        String nif = customer == null ? "" : customer.getCustomerNifCif();
        if (nif == null || nif.trim().equals("")) {
            return name;
        }
        return name + " - " + nif;
    }

    private static void updateCloudBudgetSearchCustomerText(){
        // Null when no search dialog has been opened since the filters were reset.
        if (pendingCloudBudgetSearchCustomerText == null) {
            return;
        }
        if (pendingCloudBudgetSearchCustomer == null) {
            pendingCloudBudgetSearchCustomerText.setText(activity.getResources().getString(R.string.cloud_budget_search_customer_all));
            return;
        }
        pendingCloudBudgetSearchCustomerText.setText(
                activity.getResources().getString(
                        R.string.cloud_budget_search_customer_value,
                        pendingCloudBudgetSearchCustomer.getCustomerName()));
    }

    private static void requestCloudBudgetSearchList(){
        // Marks the pending list as a filtered budget search. It is cleared here only when
        // building the payload fails.
        pendingCloudBudgetSearchMode = true;
        pendingCloudDocumentListTypeId = "30";
        JSONObject data = baseCloudDocumentPayload("30");
        try {
            // Unlike requestCloudDocumentList, this never sends "all". A checked box lists only
            // closed budgets; an unchecked one lists only open ones.
            String status = pendingCloudBudgetSearchClosed ? "closed" : "open";
            data.put("status_open", status);
            data.put("filter", "");
            data.put("delete_mode", 0);
            data.put("convert_mode", 0);
            // The same year is sent under three keys.
            data.put("year", pendingCloudBudgetSearchYear);
            data.put("document_year", pendingCloudBudgetSearchYear);
            data.put("doc_year", pendingCloudBudgetSearchYear);
            // Customer fields are sent only when a customer was chosen. Without them the search
            // covers all customers.
            if (pendingCloudBudgetSearchCustomer != null) {
                data.put("customer_id", pendingCloudBudgetSearchCustomer.getCustomerId());
                data.put("customer_uuid", pendingCloudBudgetSearchCustomer.getCustomerUuid());
                data.put("customer_name", pendingCloudBudgetSearchCustomer.getCustomerName());
            }
            logD("TPV", "CLOUD_DOC:budget_search_request status=" + status
                    + " year=" + pendingCloudBudgetSearchYear
                    + " customer=" + (pendingCloudBudgetSearchCustomer != null ? pendingCloudBudgetSearchCustomer.getCustomerName() : "")
                    + " payload=" + data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            pendingCloudBudgetSearchMode = false;
            return;
        }
        sendCloudDocumentRequest(Globals.serverApiCloudDocumentGetDocuments, data,
                "cloud_document_list_all",
                activity.getResources().getString(R.string.cloud_document_processing));
    }

    private static void requestCloudDocumentList(String typeId, String action, boolean allowDelete, boolean includeClosed, boolean convertMode){
        // Stored before sending so that a later load from this list uses the same type.
        pendingCloudDocumentListTypeId = typeId;
        JSONObject data = baseCloudDocumentPayload(typeId);
        try {
            // includeClosed asks for both open and closed documents. Otherwise only open ones are
            // listed.
            data.put("status_open", includeClosed ? "all" : "open");
            data.put("filter", "");
            data.put("delete_mode", allowDelete ? 1 : 0);
            data.put("convert_mode", convertMode ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        sendCloudDocumentRequest(Globals.serverApiCloudDocumentGetDocuments, data,
                action,
                activity.getResources().getString(R.string.cloud_document_processing));
    }

    private static void requestCloudBudgetLoad(int cloudBudgetId, String ticketguid){
        requestCloudDocumentLoad(pendingCloudDocumentListTypeId, cloudBudgetId, ticketguid);
    }

    private static void requestCloudDocumentLoad(String typeId, int documentId, String ticketguid){
        JSONObject data = baseCloudDocumentPayload(typeId);
        try {
            // Loads with status "all" so that a closed document can be opened too.
            data.put("status_open", "all");
            data.put("document_id", documentId);
            // A null ticketguid is sent as an empty string.
            data.put("ticketguid", ticketguid == null ? "" : ticketguid);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        sendCloudDocumentRequest(Globals.serverApiCloudDocumentGet, data,
                "cloud_document_load",
                activity.getResources().getString(R.string.cloud_document_processing));
    }

    private static void requestCloudBudgetDelete(int cloudBudgetId, String ticketguid){
        requestCloudDocumentDelete("30", cloudBudgetId, ticketguid);
    }

    private static void requestCloudDocumentDelete(String typeId, int documentId, String ticketguid){
        JSONObject data = baseCloudDocumentPayload(typeId);
        try {
            data.put("document_id", documentId);
            data.put("ticketguid", ticketguid == null ? "" : ticketguid);
            // Deletion is always sent as confirmed.
            data.put("confirm_delete", 1);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        sendCloudDocumentRequest(Globals.serverApiCloudDocumentDelete, data,
                "cloud_document_delete",
                activity.getResources().getString(R.string.cloud_document_processing));
    }

    private static void requestCloudDocumentDuplicate(String typeId, int documentId, String ticketguid){
        JSONObject data = baseCloudDocumentPayload(typeId);
        try {
            data.put("document_id", documentId);
            data.put("ticketguid", ticketguid == null ? "" : ticketguid);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        sendCloudDocumentRequest(Globals.serverApiCloudDocumentDuplicate, data,
                "cloud_document_duplicate",
                activity.getResources().getString(R.string.cloud_document_processing));
    }

    /**
     * Copies a budget to target type "1" with convert_to_sale set.
     */
    private static void requestCloudBudgetDuplicate(int cloudBudgetId, String ticketguid){
        JSONObject data = baseCloudBudgetPayload();
        try {
            data.put("document_id", cloudBudgetId);
            data.put("ticketguid", ticketguid == null ? "" : ticketguid);
            data.put("target_type_id", "1");
            data.put("convert_to_sale", 1);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        sendCloudDocumentRequest(Globals.serverApiCloudDocumentDuplicate, data,
                "cloud_document_duplicate_to_sale",
                activity.getResources().getString(R.string.cloud_document_processing));
    }

    private static void requestCloudBudgetSave(boolean closeDocument){
        requestCloudDocumentSave(closeDocument);
    }

    private static void requestCloudDocumentSave(boolean closeDocument){
        JSONObject data = buildCloudDocumentSavePayload(closeDocument);
        // A null payload means building the JSON failed, so no request is sent.
        if (data == null){
            return;
        }
        sendCloudDocumentRequest(Globals.serverApiCloudDocumentSave, data,
                closeDocument ? "cloud_document_save_close" : "cloud_document_save",
                activity.getResources().getString(R.string.cloud_document_processing));
    }

    private static JSONObject buildCloudBudgetSavePayload(boolean closeDocument){
        return buildCloudDocumentSavePayload(closeDocument);
    }

    private static JSONObject buildCloudDocumentSavePayload(boolean closeDocument){
        // currentSell must be set. Its type id also decides the payload type for the save.
        JSONObject data = baseCloudDocumentPayload(String.valueOf(currentSell.getCloudDocumentTypeId()));
        try {
            data.put("localDateTime", Globals.getLocalDateTime());
            data.put("utcDateTime", Globals.getUtcDateTime());
            data.put("document_manual_mode", "0");
            data.put("document_date", currentSell.getCloudDocumentDate());
            data.put("document_number_txt", currentSell.getCloudDocumentNumber());
            JSONObject document = new JSONObject();
            document.put("document_id", currentSell.getCloudDocumentId());
            document.put("ticketguid", currentSell.getCloudDocumentTicketguid());
            // close_document and status_open are always opposites: closing sends 1 and 0, keeping
            // open sends 0 and 1.
            document.put("close_document", closeDocument ? 1 : 0);
            document.put("status_open", closeDocument ? 0 : 1);
            // The full current line list is sent with replace_lines. Lines reported as deleted are
            // sent separately in deleted_lines.
            document.put("replace_lines", true);
            document.put("header", buildCloudDocumentHeaderJson());
            document.put("lines", buildCloudDocumentLinesJson());
            document.put("deleted_lines", buildCloudDocumentDeletedLinesJson());
            // Payments are always sent as an empty array.
            document.put("payments", new JSONArray());
            data.put("document", document);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        logD("TPV", "CLOUD_DOC:save_payload=" + data.toString());
        return data;
    }

    private static JSONObject buildCloudBudgetHeaderJson() throws JSONException {
        return buildCloudDocumentHeaderJson();
    }

    private static JSONObject buildCloudDocumentHeaderJson() throws JSONException {
        JSONObject header = new JSONObject();
        String typeId = String.valueOf(currentSell.getCloudDocumentTypeId());
        header.put("type_id", typeId);
        header.put("document_date", currentSell.getCloudDocumentDate());
        header.put("document_number", currentSell.getCloudDocumentNumber());
        header.put("document_manual_mode", "0");
        header.put("warehouse_id", 0);
        header.put("agent", currentAgentJson());
        header.put("customer", currentCustomerJson());
        JSONObject table = new JSONObject();
        table.put("number", "");
        table.put("subtype", cloudDocumentSubtypeForType(typeId));
        // The table block is always inactive, with an empty number.
        table.put("active", "0");
        header.put("table", table);
        return header;
    }

    private static JSONArray buildCloudBudgetLinesJson(){
        return buildCloudDocumentLinesJson();
    }

    private static JSONArray buildCloudDocumentLinesJson(){
        JSONArray lines = new JSONArray();
        // The equivalence-surcharge flag is taken once, from the selected customer, and applied to
        // every line. It is false when no customer is selected.
        boolean customerHasRecEq = selectedCustomer != null && selectedCustomer.getCustomerRecEq();
        for (int i = 0; i < currentSell.mis_Articulos.size(); i++) {
            JSONObject line = currentSell.mis_Articulos.get(i).getJsonCloudDocumentLine(customerHasRecEq);
            // Items that return null produce no line. The same list is scanned again for deleted
            // lines, and only items returning non-null there are included.
            if (line != null) {
                lines.put(line);
            }
        }
        return lines;
    }

    private static JSONArray buildCloudBudgetDeletedLinesJson(){
        return buildCloudDocumentDeletedLinesJson();
    }

    private static JSONArray buildCloudDocumentDeletedLinesJson(){
        JSONArray lines = new JSONArray();
        for (int i = 0; i < currentSell.mis_Articulos.size(); i++) {
            JSONObject line = currentSell.mis_Articulos.get(i).cloudDocumentDeletedLineJsonData();
            if (line != null) {
                lines.put(line);
            }
        }
        return lines;
    }

    private static JSONObject currentAgentJson() throws JSONException {
        JSONObject agent = new JSONObject();
        if (selectedWaiter != null) {
            agent.put("id", selectedWaiter.getId_camarero());
            agent.put("name", selectedWaiter.getNombre());
        } else {
            // Without a waiter the id is an empty string. A missing customer instead gets the
            // numeric id 0.
            agent.put("id", "");
            agent.put("name", "");
        }
        return agent;
    }

    private static JSONObject currentCustomerJson() throws JSONException {
        JSONObject customer = new JSONObject();
        if (selectedCustomer != null) {
            customer.put("id", selectedCustomer.getCustomerId());
            customer.put("name", selectedCustomer.getCustomerName());
            customer.put("nif", selectedCustomer.getCustomerNifCif());
            customer.put("receq", selectedCustomer.getCustomerRecEq());
        } else {
            // Placeholder customer when none is selected: id 0, empty name and NIF, no surcharge.
            customer.put("id", 0);
            customer.put("name", "");
            customer.put("nif", "");
            customer.put("receq", false);
        }
        return customer;
    }

}
