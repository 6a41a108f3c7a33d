/*
 * Holds the state of one sale on the point-of-sale screen: its item lines, payments, totals, table
 * binding, cloud document context and cashless recharge figures. Lines in mis_Articulos feed
 * calculateSellTotal, which sums each line's own totals into sellTotal, sellSubTotal, the tax
 * amounts and the tip. The payment methods append TpvPayment entries to sellPayments and compare
 * Total_Pagado with those totals to mark the sale finished. Selection methods act on the lines the
 * user has marked, and deleting or sign-flipping a persisted table line appends a compensating
 * adjustment line instead of editing the base line. The serialization methods build legacy or v5
 * JSON payloads from lines and payments, and some of them advance document counters in Globals as
 * they run. initializeSell must run between sales, because it clears lines, payments and totals,
 * resets the selected customer and draws a fresh uniqueID.
 */
package Pridario;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import controles.Tpv;

import belriNix.DateFormats;
import belriNix.MathFunctions;
import belriNix.Money;

import functions.Functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;
import pos.bralato.localsync.TableLocalSyncManager;
import pos.bralato.tablelayout.TableBookingLink;

public class SellData {
    private String TAG = "SellData";
    private boolean ver_log = true;

    /**
     * Table subtypes. getVenta_mesa_subtipo and setVenta_mesa_subtipo_str map them to the numeric
     * codes 0, 3, 4 and 10, and dime_subtipo_caracter maps them to a one-letter prefix.
     */
    public enum enm_tipos_mesas {
        cst_mesa,
        cst_almacen_entrada_mercancia,
        cst_almacen_inventario,
        cst_partes
    }

    /**
     * Sale-wide discount passed to every line's CalculateItemTotal, so changing it only shows in
     * the totals after the next calculateSellTotal; initializeSell resets it to 0.
     */
    private double globalDiscount = 0;
    public Boolean invitar_activo = false;
    public Boolean descontar_activo = false;
    /**
     * Recomputed by necesito_recargar: it stays true only when every non-deleted line is a
     * non-recharge line with a non-empty pago_contador. Any recharge line, or any line without a
     * counter, sets it to false.
     */
    public Boolean se_puede_pagar_con_token =  false;
    /**
     * Figures written by necesito_recargar at the end of its scan: the real recharge amount, the
     * gifted amount and the priced cost of the recharge lines. Callers must run necesito_recargar
     * first to get current values.
     */
    private double cashless_to_charge = 0;
    private double cashless_to_charge_free = 0;
    private double cashless_cost_to_charge = 0;
    /**
     * Unit totals for recharge counters numbered 1 to 4, each summed as counter units times line
     * quantity and cast to long. Recharge lines whose counter number is anything else add to none
     * of them.
     */
    private long cashless_to_charge_counter_1 = 0;
    private long cashless_to_charge_counter_2 = 0;
    private long cashless_to_charge_counter_3 = 0;
    private long cashless_to_charge_counter_4 = 0;
    private boolean fdp_dinerointerno=false;

    /**
     * Static, so the pressed payment method id is shared by every SellData instance, even though
     * it is read and written through instance methods.
     */
    private static int id_forma_de_pago_pulsada;
    /**
     * Set through setGenerar_Vale, which clears payments and may flip the lines' discount flag
     * when it is switched on; initializeSell resets it without those side effects.
     */
    private boolean Generar_Vale = false;

    /**
     * Becomes true when a payment leaves the pending amount at zero or below. removePaymentAt and
     * setGenerar_Vale set it back to false, and it decides which payments the JSON builders send.
     */
    private boolean venta_finalizada = false;
    /**
     * Guard that lets applyCashlessRechargeAccounting add its lines and payment only once per
     * sale; initializeSell clears it for the next sale.
     */
    private boolean cashlessRechargeAccountingApplied = false;
    private Integer numero_de_pedido = 0;
    private int tiempo_Mostrando_Final_Venta = 0;
    /**
     * Sum of line totals without tip, rounded to two decimals by calculateSellTotal. The payment
     * methods read it directly for ultimo_vuelta, so it reflects whatever the last
     * calculateSellTotal left.
     */
    private double sellTotal = 0;
    private double sellSubTotal;
    private double sellQuantityTax;
    /**
     * Snapshots taken after each payment: ultimo_pagado is the cumulative amount paid and
     * ultimo_vuelta is sellTotal minus that amount, so overpaying 25 on 20 gives -5. The internal
     * recharge payment leaves ultimo_pagado unchanged.
     */
    private double ultimo_pagado;
    private double ultimo_vuelta;

    /**
     * Running sum of payment amounts. Total_Pagado_aut holds the part paid by card flows, and
     * Recalcular_Pagado rebuilds both from sellPayments. Total_Pendiente is only a cache written
     * by getTotal_Pendiente.
     */
    private double Total_Pagado;
    private double Total_Pagado_aut;
    private double Total_Pendiente;
    /**
     * Sum of line tips, kept apart from sellTotal so getSellTotal(false) can leave it out while
     * getTotal_Pendiente still counts it as owed.
     */
    private double sellTip = 0;
    /**
     * Start timestamps stamped by initializeSell and sent as the sale's start time; the close time
     * is taken fresh when a close payload is built.
     */
    private String localDateTime;
    private String utcDateTime;

    /**
     * Random UUID drawn by initializeSell for each sale and reused as payload_uuid, sale_uuid and
     * document uuid in the JSON payloads. It is empty until the first initializeSell.
     */
    private String uniqueID = "";
    /** Reserva de Table Manager enlazada a la mesa; viaja en los datos de mesa que se envían. */
    private TableBookingLink tableBookingLink = TableBookingLink.EMPTY;

    /**
     * Table number as a string. The constructor stores "-1", initializeSell stores an empty string
     * and setVenta_mesa_numero maps 0 to "-1"; getVenta_mesa_numero returns "-1" whenever
     * venta_mesa is false.
     */
    private String venta_mesa_numero;
    private boolean venta_mesa;
    /**
     * Proforma flag. The v5 table payload counts it only when venta_mesa is also true.
     */
    private boolean venta_mesa_con_Proforma;
    private enm_tipos_mesas venta_mesa_subtipo;
    /**
     * False only for the goods-entry and inventory subtypes, as set by setVenta_mesa_subtipo; read
     * back through isUsar_sar_precio_de_venta.
     */
    private boolean usar_precio_de_venta;
    /**
     * Diner count kept as a string. getComensales writes "1" back when it is empty, and hasDiners
     * parses it.
     */
    private String comensales;
    /**
     * Tariff id and its number, kept in step by setId_tarifa.
     */
    private int id_tarifa;
    private int id_tarifa_numero;
    public boolean venta_mesa_confirmada;
    /**
     * Ordered sale lines. Grid rows, selection indices and removal by index all refer to positions
     * in this list, which is why the loops that remove entries walk it backwards.
     */
    public List<SellItem> mis_Articulos;
    /**
     * Payments in the order they were added; getJsonLastPayment reads the last one and
     * removePaymentAt removes by position.
     */
    public List<TpvPayment> sellPayments;
    /**
     * Rebuilt by necesito_recargar with one Cashless entry per non-deleted recharge line.
     */
    public List<Cashless> mis_cashless;
    /**
     * Maps each pago_contador to its accumulated units, pago_contador_qty times line quantity.
     * necesito_recargar replaces it with a new object on every call.
     */
    public JSONObject pagos_token = new JSONObject();
    /**
     * Per-tax sums sent as tax1_amount and tax2_amount in the close payload. sellQuantityTax
     * itself is total minus subtotal, not the sum of these two.
     */
    private double sellQuantityTax1;
    private double sellQuantityTax2;

    /**
     * Accumulator for one distinct combination of tax1, tax2 and the tax-included flag while
     * applyCashlessGiftAmountAsNegativeLines spreads a gift over lines. Its amount grows as lines
     * are consumed and later becomes one gift line.
     */
    private static class CashlessGiftAllocation {
        final double tax1;
        final double tax2;
        final boolean ivaIncluded;
        double amount = 0.0;

        CashlessGiftAllocation(double tax1, double tax2, boolean ivaIncluded) {
            this.tax1 = tax1;
            this.tax2 = tax2;
            this.ivaIncluded = ivaIncluded;
        }
    }
    /**
     * Returns the current sale's UUID, which stays empty until initializeSell has run once.
     */
    public String getuniqueID() {
        return uniqueID;
    }
    /**
     * Sent as "factura" through Bool_to_Str in getJsonSell; initializeSell resets it to false.
     */
    public boolean factura = false;  

    /**
     * Cloud document context, filled by setCloudDocumentContext and cleared by
     * clearCloudDocumentContext and initializeSell. The status flag defaults to open (true).
     */
    private boolean cloudDocumentActive = false;
    private int cloudDocumentTypeId = 0;
    private int cloudDocumentId = 0;
    private String cloudDocumentTicketguid = "";
    private boolean cloudDocumentStatusOpen = true;
    private String cloudDocumentNumber = "";
    private String cloudDocumentDate = "";

    /**
     * Binds the sale to a cloud document and stores null strings as empty. The is…Document checks
     * require both the active flag and a matching type id, so a type id left behind never matches
     * after a clear.
     */
    public void setCloudDocumentContext(int documentTypeId,
                                        int documentId,
                                        String ticketguid,
                                        boolean statusOpen,
                                        String documentNumber,
                                        String documentDate) {
        cloudDocumentActive = true;
        cloudDocumentTypeId = documentTypeId;
        cloudDocumentId = documentId;
        cloudDocumentTicketguid = ticketguid == null ? "" : ticketguid;
        cloudDocumentStatusOpen = statusOpen;
        cloudDocumentNumber = documentNumber == null ? "" : documentNumber;
        cloudDocumentDate = documentDate == null ? "" : documentDate;
    }

    public void clearCloudDocumentContext() {
        cloudDocumentActive = false;
        cloudDocumentTypeId = 0;
        cloudDocumentId = 0;
        cloudDocumentTicketguid = "";
        cloudDocumentStatusOpen = true;
        cloudDocumentNumber = "";
        cloudDocumentDate = "";
    }

    public boolean isCloudDocumentActive() {
        return cloudDocumentActive;
    }

    // Tipos de documento cloud: 30 presupuesto, 4 albaran de compra, 8 factura de compra
    public boolean isCloudBudgetDocument() {
        return cloudDocumentActive && cloudDocumentTypeId == 30;
    }

    public boolean isCloudPurchaseDeliveryDocument() {
        return cloudDocumentActive && cloudDocumentTypeId == 4;
    }

    public boolean isCloudPurchaseInvoiceDocument() {
        return cloudDocumentActive && cloudDocumentTypeId == 8;
    }

    /**
     * True for any of the three document types listed above, and only while a context is active.
     */
    public boolean isCloudDocumentsApiDocument() {
        return cloudDocumentActive && (
                cloudDocumentTypeId == 30 ||
                cloudDocumentTypeId == 4 ||
                cloudDocumentTypeId == 8
        );
    }

    public int getCloudDocumentTypeId() {
        return cloudDocumentTypeId;
    }

    public int getCloudDocumentId() {
        return cloudDocumentId;
    }

    public String getCloudDocumentTicketguid() {
        return cloudDocumentTicketguid;
    }

    public boolean isCloudDocumentStatusOpen() {
        return cloudDocumentStatusOpen;
    }

    public String getCloudDocumentNumber() {
        return cloudDocumentNumber;
    }

    public String getCloudDocumentDate() {
        return cloudDocumentDate;
    }

    public long getCashless_to_charge_counter_1() {
        return cashless_to_charge_counter_1;
    }

    public void setCashless_to_charge_counter_1(long cashless_to_charge_counter_1) {
        this.cashless_to_charge_counter_1 = cashless_to_charge_counter_1;
    }

    public long getCashless_to_charge_counter_2() {
        return cashless_to_charge_counter_2;
    }

    public void setCashless_to_charge_counter_2(long cashless_to_charge_counter_2) {
        this.cashless_to_charge_counter_2 = cashless_to_charge_counter_2;
    }

    public long getCashless_to_charge_counter_3() {
        return cashless_to_charge_counter_3;
    }

    public void setCashless_to_charge_counter_3(long cashless_to_charge_counter_3) {
        this.cashless_to_charge_counter_3 = cashless_to_charge_counter_3;
    }

    public long getCashless_to_charge_counter_4() {
        return cashless_to_charge_counter_4;
    }

    public void setCashless_to_charge_counter_4(long cashless_to_charge_counter_4) {
        this.cashless_to_charge_counter_4 = cashless_to_charge_counter_4;
    }

    public double getCashless_to_charge() {
        return cashless_to_charge;
    }

    public double getCashless_cost_to_charge() {
        return cashless_cost_to_charge;
    }

    public double getCashless_to_charge_free() {
        return cashless_to_charge_free;
    }

    public void setCashless_to_charge(double cashless_to_charge) {
        this.cashless_to_charge = cashless_to_charge;
    }

    public void setCashless_to_charge_free(double cashless_to_charge_free) {
        this.cashless_to_charge_free = cashless_to_charge_free;
    }

    public void setCashless_cost_to_charge(double cashless_cost_to_charge) {
        this.cashless_cost_to_charge = cashless_cost_to_charge;
    }

    public Integer getNumero_de_pedido() {
        return numero_de_pedido;
    }

    public void setNumero_de_pedido(Integer numero_de_pedido) {
        this.numero_de_pedido = numero_de_pedido;
    }
    public String getLocalDateTime() {
        return localDateTime;
    }

    public void setLocalDateTime(String localDateTime) {
        this.localDateTime = localDateTime;
    }

    public String getUtcDateTime() {
        return utcDateTime;
    }

    public void setUtcDateTime(String utcDateTime) {
        this.utcDateTime = utcDateTime;
    }

    public boolean isVenta_mesa() {
        return venta_mesa;
    }



    /**
     * Sets table defaults: number "-1", subtype cst_mesa, tariff 1 and empty lists. It does not
     * draw uniqueID or stamp the dates; initializeSell does that.
     */
    public SellData() {
        super();
        AppLog.d(TAG, "Iniciada");
        this.usar_precio_de_venta = true;
        this.venta_finalizada = false;
        this.venta_mesa_numero = "-1";
        this.venta_mesa_con_Proforma = false;
        this.venta_mesa_subtipo = enm_tipos_mesas.cst_mesa;
        this.comensales = "0";
        this.id_tarifa = 1;
        this.id_tarifa_numero= 1;
        this.venta_mesa_confirmada = false;
        this.mis_Articulos = new ArrayList<SellItem>();
        this.sellPayments = new ArrayList<TpvPayment>();
        this.mis_cashless = new ArrayList<Cashless>();
        this.venta_mesa = false;
    }

    /**
     * True whenever the list has any entry, including lines marked borrado or local-command-only.
     */
    public boolean sellHasData() {
        if (this.mis_Articulos.size() > 0)
            return true;
        else
            return false;
    }

    /**
     * Parses the stored diner string, so "0" and negative counts give false.
     */
    public boolean hasDiners(){
        int comensales = MathFunctions.parseInt(this.comensales);
        return  comensales > 0;
    }

    // Total venta con o sin propina
    public double getSellTotal(boolean con_propina) {
        // Uses the values left by the last calculateSellTotal; for a total of 10.00 with a 1.50
        // tip it returns 11.50 with the tip and 10.00 without.
        if (con_propina)
            return this.sellTotal + this.sellTip;
        else
            return this.sellTotal;
    }

    public double getSellSubTotal() {
        return this.sellSubTotal;
    }

    public double getSellQuantityTax() {
        return this.sellQuantityTax;
    }

    public void setVenta_mesa(boolean venta_mesa) {
        AppLog.d(TAG, "Valor venta mesa"+ venta_mesa);
        this.venta_mesa = venta_mesa;
    }

    public double getGlobalDiscount() {
        return globalDiscount;
    }

    public void setGlobalDiscount(double globalDiscount) {
        this.globalDiscount = globalDiscount;
    }

    public Boolean getDescontar_activo() {
        return descontar_activo;
    }

    public void setDescontar_activo(Boolean descontar_activo) {
        this.descontar_activo = descontar_activo;
    }

    public Boolean getInvitar_activo() {
        return invitar_activo;
    }
    public void setInvitar_activo(Boolean invitar_activo) {
        this.invitar_activo = invitar_activo;
    }

    public boolean isFdp_dinerointerno() {
        return fdp_dinerointerno;
    }

    public void setFdp_dinerointerno(boolean fdp_dinerointerno) {
        this.fdp_dinerointerno = fdp_dinerointerno;
    }

    public ContentValues ToContentValue() {
        // Returns a new, empty ContentValues; no sale fields are copied into it.
        return new ContentValues();
    }

    // Agrupa visualmente cada linea base con sus lineas de anulacion/ajuste
    public void collapseAnnulledLinesForDisplay() {
        // First pass indexes base lines by their trimmed item uuid: non-deleted lines that have a
        // uuid and do not reverse another line. If two lines share a uuid, the later one wins.
        HashMap<String, SellItem> base_lines = new HashMap<>();
        for (int i = 0; i < mis_Articulos.size(); i++) {
            SellItem objeto = mis_Articulos.get(i);
            if (objeto == null || objeto.isBorrado()) {
                continue;
            }

            String line_uuid = objeto.getExistingItemUuid().trim();
            if (!line_uuid.equals("") && objeto.getReversesLineUuid().trim().equals("")) {
                base_lines.put(line_uuid, objeto);
            }
        }

        // Second pass groups non-deleted adjustment lines under the base they reverse and sums
        // their quantities. Adjustments whose base was not indexed keep their current display
        // state.
        HashMap<String, Double> adjustment_quantities = new HashMap<>();
        HashMap<String, ArrayList<SellItem>> adjustments_by_base = new HashMap<>();
        for (int i = 0; i < mis_Articulos.size(); i++) {
            SellItem objeto = mis_Articulos.get(i);
            if (objeto == null || objeto.isBorrado()) {
                continue;
            }

            String base_uuid = objeto.getReversesLineUuid().trim();
            if (!base_uuid.equals("") && base_lines.containsKey(base_uuid)) {
                ArrayList<SellItem> adjustments = adjustments_by_base.get(base_uuid);
                if (adjustments == null) {
                    adjustments = new ArrayList<>();
                    adjustments_by_base.put(base_uuid, adjustments);
                }
                adjustments.add(objeto);
                Double previous_quantity = adjustment_quantities.get(base_uuid);
                adjustment_quantities.put(base_uuid,
                        (previous_quantity == null ? 0.0 : previous_quantity) + objeto.getQuantity());
            }
        }

        for (String base_uuid : adjustments_by_base.keySet()) {
            SellItem base = base_lines.get(base_uuid);
            ArrayList<SellItem> adjustments = adjustments_by_base.get(base_uuid);
            // Net quantity is the base plus all its adjustments. For base 3 with adjustment -3 the
            // net is 0 and the base is hidden; for base 3 with adjustment -1 it shows as a grouped
            // line of 2. The 0.0001 tolerance absorbs floating-point rounding.
            double net_quantity = base.getQuantity() + adjustment_quantities.get(base_uuid);
            if (Math.abs(net_quantity) < 0.0001) {
                base.setOcultoAgrupado(true);
                base.setLineaAgrupadaVisual(false);
            } else {
                base.setLineaAgrupadaVisual(true);
                base.setCantidadVisualAgrupada(net_quantity);
                base.setOcultoAgrupado(false);
            }

            // Adjustment lines are always hidden once they are grouped, because the base line now
            // shows the net quantity.
            for (int i = 0; i < adjustments.size(); i++) {
                adjustments.get(i).setOcultoAgrupado(true);
            }
        }
    }

    /**
     * Undoes the grouping for one base line: it returns false unless the line is grouped, clears
     * the grouped display and makes every line that reverses it visible again as a separate row.
     */
    public boolean desglosarLineaAgrupada(SellItem objeto) {
        if (objeto == null || !objeto.isLineaAgrupadaVisual()) {
            return false;
        }

        objeto.setLineaAgrupadaVisual(false);
        objeto.setCantidadVisualAgrupada(0);
        String base_uuid = objeto.getExistingItemUuid().trim();
        // A base line without a uuid cannot be referenced by adjustments, so clearing its own
        // grouping is enough.
        if (base_uuid.equals("")) {
            return true;
        }

        for (int i = 0; i < mis_Articulos.size(); i++) {
            SellItem adjustment = mis_Articulos.get(i);
            if (adjustment != null && adjustment.getReversesLineUuid().trim().equals(base_uuid)) {
                adjustment.setOcultoAgrupado(false);
            }
        }
        return true;
    }

    /**
     * Rebuilds Tpv.map_lista_items_venta. The first pass finds visible claim lines whose target
     * lies inside a visible top-level line; those claims are left out of the rows because
     * getExpandedGridDetailRows shows them as detail rows under their owner.
     */
    public void montarAdaptadorGridVenta() {

        Tpv.map_lista_items_venta = new ArrayList<HashMap<String, String>>();
        HashSet<Integer> claim_indexes = new HashSet<>();

        for (int i = 0; i < mis_Articulos.size(); i++) {
            SellItem objeto = mis_Articulos.get(i);
            if (!isVisibleGridLine(objeto)) {
                continue;
            }

            if (objeto.isClaimLine()) {
                String target_uuid = objeto.getClaimTargetLineUuid().trim();
                if (!target_uuid.equals("")) {
                    int owner_position = findTopLevelOwnerPositionForUuid(target_uuid);
                    if (owner_position >= 0 && isVisibleGridLine(mis_Articulos.get(owner_position))) {
                        claim_indexes.add(Integer.valueOf(i));
                    }
                }
            }
        }

        // Rows are added from the last index to the first, so the newest line appears at the top
        // of the grid; claims found above are skipped.
        for (int i = mis_Articulos.size() - 1; i >= 0; i--) {
            if (claim_indexes.contains(Integer.valueOf(i))) {
                continue;
            }
            addGridMap(i, false);
        }
    }

    /**
     * Adds one grid row for the line at id_objeto, storing that list index under "com" so a tapped
     * row can be mapped back to its line. Out-of-range indexes, null lines and null maps add
     * nothing.
     */
    private void addGridMap(int id_objeto, boolean claim_grouped) {
        if (id_objeto < 0 || id_objeto >= mis_Articulos.size()) {
            return;
        }
        SellItem objeto = mis_Articulos.get(id_objeto);
        if (objeto!=null){
            AppLog.d(TAG,"Obtenido objetoex:"+ id_objeto +" "+objeto.isIvaventaincluido() + " "+objeto.isIvaIncluido());
            HashMap<String,String> Map= objeto.getMapParaGridDeVenta();
            if(Map!=null){
                Map.put("com", String.valueOf(id_objeto));
                Map.put("claim_grouped", claim_grouped ? "1" : "0");
                Tpv.map_lista_items_venta.add(Map);
            }
        }
    }

    /**
     * A line shows in the grid only when it is not deleted, not local-command-only and not hidden
     * by grouping.
     */
    private boolean isVisibleGridLine(SellItem objeto) {
        return objeto != null && !objeto.isBorrado() && !objeto.isLocalCommandOnly() && !objeto.isOcultoAgrupado();
    }

    /**
     * Returns the index of the first top-level line whose own uuid, or the uuid of any menu item
     * nested at any depth, equals the trimmed uuid. It returns -1 for a blank uuid or no match.
     */
    private int findTopLevelOwnerPositionForUuid(String uuid) {
        if (uuid == null || uuid.trim().equals("")) {
            return -1;
        }

        for (int i = 0; i < mis_Articulos.size(); i++) {
            if (containsLineUuid(mis_Articulos.get(i), uuid.trim())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Depth-first search through articulos_del_menu; it expects uuid to be trimmed already, since
     * only the line's own uuid is trimmed here.
     */
    private boolean containsLineUuid(SellItem objeto, String uuid) {
        if (objeto == null) {
            return false;
        }

        if (uuid.equals(objeto.getExistingItemUuid().trim())) {
            return true;
        }

        if (objeto.articulos_del_menu == null) {
            return false;
        }

        for (int i = 0; i < objeto.articulos_del_menu.size(); i++) {
            if (containsLineUuid(objeto.articulos_del_menu.get(i), uuid)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Builds the expanded detail rows for one line: menu lines list their children recursively,
     * other lines list their additives, and claims that target the line itself come last. Bad
     * indexes or deleted lines give an empty list, never null.
     */
    public ArrayList<String> getExpandedGridDetailRows(int id_objeto, boolean include_technical_warnings) {
        ArrayList<String> rows = new ArrayList<>();

        if (id_objeto < 0 || id_objeto >= mis_Articulos.size()) {
            return rows;
        }

        SellItem objeto = mis_Articulos.get(id_objeto);
        if (objeto == null || objeto.isBorrado()) {
            return rows;
        }

        if (objeto.articulos_del_menu != null && !objeto.articulos_del_menu.isEmpty()) {
            appendMenuGridDetailRows(rows, objeto, include_technical_warnings);
        } else {
            ArrayList<String> aditivos = objeto.getArrayAditivos();
            if (aditivos != null) {
                rows.addAll(aditivos);
            }
        }

        rows.addAll(getLinkedClaimDetailRowsForTarget(objeto.getExistingItemUuid()));

        return rows;
    }

    /**
     * For each non-deleted child it adds, in this order, the child's menu rows, its additives, its
     * own nested menu (recursively) and the claims that target that child, so each claim sits
     * right under the item it refers to.
     */
    private void appendMenuGridDetailRows(ArrayList<String> rows, SellItem menu_objeto, boolean include_technical_warnings) {
        if (menu_objeto == null || menu_objeto.articulos_del_menu == null) {
            return;
        }

        for (int i = 0; i < menu_objeto.articulos_del_menu.size(); i++) {
            SellItem hijo = menu_objeto.articulos_del_menu.get(i);
            if (hijo == null || hijo.isBorrado()) {
                continue;
            }

            ArrayList<String> hijo_rows = hijo.Dame_Array_Articulos_menu(include_technical_warnings);
            if (hijo_rows != null) {
                rows.addAll(hijo_rows);
            }

            ArrayList<String> aditivos = hijo.getArrayAditivos();
            if (aditivos != null) {
                rows.addAll(aditivos);
            }

            if (hijo.articulos_del_menu != null && !hijo.articulos_del_menu.isEmpty()) {
                appendMenuGridDetailRows(rows, hijo, include_technical_warnings);
            }

            rows.addAll(getLinkedClaimDetailRowsForTarget(hijo.getExistingItemUuid()));
        }
    }

    /**
     * Collects visible claim lines whose target is the owner or any line nested inside it,
     * scanning from the end so the newest claim comes first; bad indexes or a deleted owner give
     * an empty list.
     */
    public ArrayList<String> getLinkedClaimDetailRowsForOwner(int id_objeto) {
        ArrayList<String> rows = new ArrayList<>();

        if (id_objeto < 0 || id_objeto >= mis_Articulos.size()) {
            return rows;
        }

        SellItem owner = mis_Articulos.get(id_objeto);
        if (owner == null || owner.isBorrado()) {
            return rows;
        }

        for (int i = mis_Articulos.size() - 1; i >= 0; i--) {
            SellItem claim = mis_Articulos.get(i);
            if (!isVisibleGridLine(claim) || !claim.isClaimLine()) {
                continue;
            }

            String target_uuid = claim.getClaimTargetLineUuid().trim();
            if (!target_uuid.equals("") && containsLineUuid(owner, target_uuid)) {
                rows.add(buildClaimDetailRow(claim));
            }
        }

        return rows;
    }

    /**
     * Matches claims only against this exact trimmed uuid; nested lines are not searched here, so
     * callers walk the menu tree themselves.
     */
    private ArrayList<String> getLinkedClaimDetailRowsForTarget(String target_line_uuid) {
        ArrayList<String> rows = new ArrayList<>();

        if (target_line_uuid == null || target_line_uuid.trim().equals("")) {
            return rows;
        }

        String target_uuid = target_line_uuid.trim();
        for (int i = mis_Articulos.size() - 1; i >= 0; i--) {
            SellItem claim = mis_Articulos.get(i);
            if (!isVisibleGridLine(claim) || !claim.isClaimLine()) {
                continue;
            }

            if (target_uuid.equals(claim.getClaimTargetLineUuid().trim())) {
                rows.add(buildClaimDetailRow(claim));
            }
        }

        return rows;
    }

    /**
     * Builds the JSON string for a claim detail row with price 0 and the absolute quantity, so a
     * claim of -2 and a claim of 2 render the same. A JSONException is logged and the partly
     * filled object is still returned.
     */
    private String buildClaimDetailRow(SellItem claim) {
        JSONObject detail = new JSONObject();
        try {
            detail.put("nombre", "↳ " + Money.formatForScreen(Math.abs(claim.getQuantity())) + " × " + claim.getNombre());
            detail.put("precio", 0);
            detail.put("detail_type", "claim");
            detail.put("claim_uuid", claim.getExistingItemUuid());
            detail.put("claim_target_line_uuid", claim.getClaimTargetLineUuid());
        } catch (JSONException e) {
            AppLog.e(TAG, "CLAIM_DETAIL_ROW_ERROR", e);
        }
        return detail.toString();
    }

    /**
     * Resets all per-sale state before a new sale. sellSubTotal, sellTip and the tax sums are not
     * zeroed here; they keep their old values until calculateSellTotal runs, and mis_cashless is
     * not cleared either.
     */
    public void initializeSell() {
        AppLog.d(TAG,"Reiniciando venta: items" +  String.valueOf(mis_Articulos.size()));
        this.tableBookingLink = TableBookingLink.EMPTY;
        this.localDateTime = Globals.getLocalDateTime();
        this.utcDateTime = Globals.getUtcDateTime();
        this.mis_Articulos.clear();
        this.sellPayments.clear();
        this.Total_Pagado = 0;
        this.sellTotal = 0;
        this.Total_Pendiente = 0;
        this.Total_Pagado_aut = 0;
        this.globalDiscount = 0;
        this.venta_finalizada = false;
        this.cashlessRechargeAccountingApplied = false;
        this.clearCloudDocumentContext();
        this.venta_mesa =  false;
        this.venta_mesa_confirmada = false;
        // Stored as empty here, but getVenta_mesa_numero still returns "-1" because venta_mesa is
        // false.
        this.venta_mesa_numero = "";
        this.factura = false;
        this.invitar_activo = false;
        this.descontar_activo = false;
        Generar_Vale=false;
        fdp_dinerointerno=false;
        // Also resets the globally selected customer, so the RecEq flag used by calculateSellTotal
        // goes back to its default for the new sale.
        Tpv.selectedCustomer.initializeCustomer();
        this.setVenta_mesa(false);
        this.setVenta_mesa_subtipo(enm_tipos_mesas.cst_mesa);
        // Looks up the tariff for "-1", the no-table number, so a new sale starts on the counter
        // tariff.
        this.setId_tarifa(Tpv.Dime_Tarifa_Mesa("-1"));
        Tpv.botoneraItems.setArticulos_venta(true);
        // A fresh UUID per sale keeps payload_uuid and sale_uuid distinct between consecutive
        // sales on the same object.
        uniqueID = UUID.randomUUID().toString();
        
        AppLog.d(TAG,"Reiniciando venta: items despues:" +  String.valueOf(mis_Articulos.size()));
    }

    public void calculateSellTotal() {
        // The customer's RecEq flag decides whether every line adds its second tax, both in the
        // line totals and in sellQuantityTax2.
        boolean useTax2 = Tpv.selectedCustomer.getCustomerRecEq();
        this.sellTotal = 0;
        this.sellTip = 0;
        this.sellSubTotal = 0;
        this.sellQuantityTax = 0;
        this.sellQuantityTax1 = 0;
        this.sellQuantityTax2 = 0;
        AppLog.d(TAG, "Calcula Total: Articulos:" + mis_Articulos.size());
        for (int i = 0; i < mis_Articulos.size(); i++) {
            // Local-command-only lines are skipped entirely: they are not recalculated and they
            // add nothing to any total.
            if (mis_Articulos.get(i).isLocalCommandOnly()) {
                AppLog.d(TAG, "      Total skip local command only item=" + mis_Articulos.get(i).getid_articulo()
                        + " qty=" + mis_Articulos.get(i).getQuantity());
                continue;
            }
            // Deleted lines are still recalculated, but only non-deleted ones are summed below.
            mis_Articulos.get(i).CalculateItemTotal(this.globalDiscount, useTax2);
            if (mis_Articulos.get(i).isBorrado()) {
                AppLog.d(TAG, "      Total Borrado.....:" + mis_Articulos.get(i).getIdd());
            } else {
                this.sellTip += mis_Articulos.get(i).getTotalTip();
                this.sellTotal += mis_Articulos.get(i).getTotal();
                this.sellSubTotal += mis_Articulos.get(i).getSubtotal();
                this.sellQuantityTax1 += mis_Articulos.get(i).getQuantityTax1();
                this.sellQuantityTax2 += mis_Articulos.get(i).getQuantityTax2();
                AppLog.d(TAG, "      Total sumandolo.....:" + this.sellTotal);
            }
        }
        // Sums are rounded once after the loop, not per line, so small per-line fractions can add
        // up to a cent.
        this.sellSubTotal = Money.roundToTwoDecimals(this.sellSubTotal);
        this.sellQuantityTax1 = Money.roundToTwoDecimals(this.sellQuantityTax1);
        this.sellQuantityTax2 = Money.roundToTwoDecimals(this.sellQuantityTax2);

        this.sellTotal = Money.roundToTwoDecimals(this.sellTotal);
        // Tax is derived as total minus subtotal, not as tax1 plus tax2; for example 12.10 minus
        // 10.00 gives 2.10.
        this.sellQuantityTax = Money.roundToTwoDecimals(this.sellTotal - this.sellSubTotal);
        this.sellTip = Money.roundToTwoDecimals(this.sellTip);
        AppLog.d(TAG, "Calcula Total   :" + this.sellTotal);
        AppLog.d(TAG, "Calcula Propina :" + this.sellTip);
        AppLog.d(TAG, "Calcula SubTotal:" + this.sellSubTotal);

    }


    /**
     * Records a manual payment. If the new TpvPayment reports dinero interno after the method id
     * is set, it is only appended with no amount and no totals change. Otherwise the amount is
     * added to Total_Pagado and, for "tarjeta_aut", to Total_Pagado_aut. The sale is marked
     * finished once the pending amount, tip included, reaches zero or below: a 20.00 sale paid
     * with 25.00 leaves -5 and finishes.
     */
    public void addNewPayment(double importe, int fdp_interno, String fdp_nombre) {
        AppLog.d(TAG, "addNewPayment?");
        AppLog.d(TAG, "Total_Pagado?" + Total_Pagado + "->Pagado?" + importe);

        TpvPayment nuevo = new TpvPayment();
        nuevo.setPaymentMethodId(fdp_interno);
        if (nuevo.isFdp_dinerointerno()){
            this.sellPayments.add(nuevo);

        } else {
            nuevo.setImporte(importe);
            // An empty name leaves whatever name the TpvPayment already had.
            if (!fdp_nombre.equals("")) {
                nuevo.setFdp_nombre(fdp_nombre);
            }
            // si pagar con tarjeta aut -> controlamos el total pagado con tarjeta aut
            if (fdp_nombre.equals("tarjeta_aut")) {
                this.Total_Pagado_aut = this.Total_Pagado_aut + importe;
            }

            this.Total_Pagado = this.Total_Pagado + importe;
            this.sellPayments.add(nuevo); // lo incluimos para procesarlo en el formas de pago
            this.ultimo_pagado = this.Total_Pagado;
            // ultimo_vuelta excludes the tip, while the finish check below uses
            // getTotal_Pendiente, which includes it.
            this.ultimo_vuelta = this.sellTotal - this.Total_Pagado;
            double vuelta = this.getTotal_Pendiente();
            if (vuelta <= 0) {
                this.setVenta_finalizada(true);
            }
        }
        AppLog.d(TAG, "Total_Pagado?" + Total_Pagado );
    }

    /**
     * Same steps as addNewPayment, but the payment is marked as not new, so existen_pagos_nuevos
     * and the JSON payment arrays that filter on isNew_Payment skip it.
     */
    public void addNewLocalTablePayment(double importe, int fdp_interno, String fdp_nombre) {
        AppLog.d(TAG, "addNewLocalTablePayment?");
        AppLog.d(TAG, "Total_Pagado?" + Total_Pagado + "->Pagado?" + importe);

        TpvPayment nuevo = new TpvPayment();
        nuevo.setNew_Payment(false);
        nuevo.setPaymentMethodId(fdp_interno);
        if (nuevo.isFdp_dinerointerno()){
            this.sellPayments.add(nuevo);

        } else {
            nuevo.setImporte(importe);
            if (!fdp_nombre.equals("")) {
                nuevo.setFdp_nombre(fdp_nombre);
            }
            // si pagar con tarjeta aut -> controlamos el total pagado con tarjeta aut
            if (fdp_nombre.equals("tarjeta_aut")) {
                this.Total_Pagado_aut = this.Total_Pagado_aut + importe;
            }

            this.Total_Pagado = this.Total_Pagado + importe;
            this.sellPayments.add(nuevo); // lo incluimos para procesarlo en el formas de pago
            this.ultimo_pagado = this.Total_Pagado;
            this.ultimo_vuelta = this.sellTotal - this.Total_Pagado;
            double vuelta = this.getTotal_Pendiente();
            if (vuelta <= 0) {
                this.setVenta_finalizada(true);
            }
        }
        AppLog.d(TAG, "Total_Pagado?" + Total_Pagado );
    }
    /**
     * Same steps as addNewPayment; for "tarjeta_aut" it also copies the transaction fields from
     * the query parameters of intentdata, which is read only in that branch.
     */
    public void addNewTablePayment(double importe, int fdp_interno, String fdp_nombre, Uri intentdata) {
        AppLog.d(TAG, "addNewTablePayment?"+intentdata);
        AppLog.d(TAG, "Total_Pagado?" + Total_Pagado + "->Pagado?" + importe);

        TpvPayment nuevo = new TpvPayment();
        nuevo.setPaymentMethodId(fdp_interno);
        if (nuevo.isFdp_dinerointerno()){
            this.sellPayments.add(nuevo);

        } else {
            nuevo.setImporte(importe);
            if (!fdp_nombre.equals("")) {
                nuevo.setFdp_nombre(fdp_nombre);
            }
            // si pagar con tarjeta aut -> controlamos el total pagado con tarjeta aut
            if (fdp_nombre.equals("tarjeta_aut")) {
                // Copies the authorisation code, date and id from the Uri before the amount is
                // counted.
                applyNfcUriTransaction(nuevo, intentdata);

                this.Total_Pagado_aut = this.Total_Pagado_aut + importe;
            }

            this.Total_Pagado = this.Total_Pagado + importe;
            this.sellPayments.add(nuevo); // lo incluimos para procesarlo en el formas de pago
            this.ultimo_pagado = this.Total_Pagado;
            this.ultimo_vuelta = this.sellTotal - this.Total_Pagado;
            double vuelta = this.getTotal_Pendiente();
            if (vuelta <= 0) {
                this.setVenta_finalizada(true);
            }
        }
        AppLog.d(TAG, "Total_Pagado?" + Total_Pagado );
    }

    /**
     * Same steps as addNewTablePayment; only the log message differs.
     */
    public void addNewDeepLinkPayment(double importe, int fdp_interno, String fdp_nombre, Uri intentdata) {
        AppLog.d(TAG, "addNewDeepLinkPayment?"+intentdata);
        AppLog.d(TAG, "Total_Pagado?" + Total_Pagado + "->Pagado?" + importe);

        TpvPayment nuevo = new TpvPayment();
        nuevo.setPaymentMethodId(fdp_interno);
        if (nuevo.isFdp_dinerointerno()){
            this.sellPayments.add(nuevo);

        } else {
            nuevo.setImporte(importe);
            if (!fdp_nombre.equals("")) {
                nuevo.setFdp_nombre(fdp_nombre);
            }
            // si pagar con tarjeta aut -> controlamos el total pagado con tarjeta aut
            if (fdp_nombre.equals("tarjeta_aut")) {
                applyNfcUriTransaction(nuevo, intentdata);

                this.Total_Pagado_aut = this.Total_Pagado_aut + importe;
            }

            this.Total_Pagado = this.Total_Pagado + importe;
            this.sellPayments.add(nuevo); // lo incluimos para procesarlo en el formas de pago
            this.ultimo_pagado = this.Total_Pagado;
            this.ultimo_vuelta = this.sellTotal - this.Total_Pagado;
            double vuelta = this.getTotal_Pendiente();
            if (vuelta <= 0) {
                this.setVenta_finalizada(true);
            }
        }
        AppLog.d(TAG, "Total_Pagado?" + Total_Pagado );
    }
    /**
     * Same steps as addNewTablePayment; only the log message differs.
     */
    public void addNewDeepLinkLogicPayment(double importe, int fdp_interno, String fdp_nombre, Uri intentdata) {
        AppLog.d(TAG, "addNewDeepLinkLogicPayment?"+intentdata);
        AppLog.d(TAG, "Total_Pagado?" + Total_Pagado + "->Pagado?" + importe);

        TpvPayment nuevo = new TpvPayment();
        nuevo.setPaymentMethodId(fdp_interno);
        if (nuevo.isFdp_dinerointerno()){
            this.sellPayments.add(nuevo);

        } else {
            nuevo.setImporte(importe);
            if (!fdp_nombre.equals("")) {
                nuevo.setFdp_nombre(fdp_nombre);
            }
            // si pagar con tarjeta aut -> controlamos el total pagado con tarjeta aut
            if (fdp_nombre.equals("tarjeta_aut")) {
                applyNfcUriTransaction(nuevo, intentdata);

                this.Total_Pagado_aut = this.Total_Pagado_aut + importe;
            }

            this.Total_Pagado = this.Total_Pagado + importe;
            this.sellPayments.add(nuevo); // lo incluimos para procesarlo en el formas de pago
            this.ultimo_pagado = this.Total_Pagado;
            this.ultimo_vuelta = this.sellTotal - this.Total_Pagado;
            double vuelta = this.getTotal_Pendiente();
            if (vuelta <= 0) {
                this.setVenta_finalizada(true);
            }
        }
        AppLog.d(TAG, "Total_Pagado?" + Total_Pagado );
    }


    /**
     * Records a payment named "wailet" with method id 0 and the given payment id as transaction
     * id. It always adds to Total_Pagado_aut, but Recalcular_Pagado counts only "tarjeta_aut"
     * entries there, so after a recalculation this amount stays in Total_Pagado alone.
     */
    public void anadir_forma_de_pago_wailet(double importe,String payment_id) {
        AppLog.d(TAG, "anadir_forma_de_pago_wailet?"+payment_id);
        AppLog.d(TAG,"Total_Pagado?"+Total_Pagado+"->Pagado?"+importe);
        TpvPayment nuevo = new TpvPayment();
        nuevo.setPaymentMethodId(0); // Poner el id de anadir fp por datafono convenientente
        nuevo.setFdp_nombre("wailet");
        nuevo.setFdp_datafono_nombre("");
        nuevo.setImporte(importe);
        nuevo.setTransactionId(payment_id);
        this.Total_Pagado_aut = this.Total_Pagado_aut + importe;
        nuevo.setNfc_all_data("");

        this.Total_Pagado = this.Total_Pagado + importe;
        this.sellPayments.add(nuevo); // lo incluimos para procesarlo en el formas de pago
        this.ultimo_pagado = this.Total_Pagado;
        this.ultimo_vuelta = this.sellTotal - this.Total_Pagado;
        double vuelta= this.getTotal_Pendiente();
        if(vuelta<=0)
        {
            this.setVenta_finalizada(true);
        }
        AppLog.d(TAG,"Total_Pagado?"+Total_Pagado);
    }

    /**
     * Records a card payment from a JSON response. applyDatafonoResponseCore fills the fields
     * first, and the embedded ticket only fills fields that are still empty. If parsing fails, the
     * error is logged and the payment is still added with its amount and the raw JSON.
     */
    public void anadir_forma_de_pago_json_payment(double importe, String json) {
        AppLog.d(TAG, "anadir_forma_de_pago_json_payment?"+json);
        AppLog.d(TAG,"Total_Pagado?"+Total_Pagado+"->Pagado?"+importe);

        TpvPayment nuevo = new TpvPayment();

        // PREPARAMOS EL NUEVO OBJETO
        nuevo.setPaymentMethodId(0); // Poner el id de anadir fp por datafono convenientente
        nuevo.setImporte(importe);
        nuevo.setFdp_nombre("tarjeta_aut");
        nuevo.setFdp_datafono_nombre("BralatoPayment");
        nuevo.setNfc_all_data(json);

        // PREPARAMOS EL JSON
        try{
            JSONObject jsonObject = new JSONObject(json);
            nuevo.applyDatafonoResponseCore(jsonObject);
            JSONObject paymentTicket = extractPaymentTicket(jsonObject);
            if(paymentTicket != null) {
                // Each ticket field is used only when the core response left that field blank, so
                // values from the core response always win.
                if(nuevo.getTransactionType().equals(""))           nuevo.setTransactionType(paymentTicket.optString("Type", ""));
                if(nuevo.getMaskedPan().equals(""))                 nuevo.setMaskedPan(paymentTicket.optString("CardNumber",""));
                if(nuevo.getTransactionId().equals(""))             nuevo.setTransactionId(paymentTicket.optString("Id",""));
                if(nuevo.getTransactionDate().equals(""))           nuevo.setTransactionDate(formatTicketDateTime(paymentTicket.optString("Date", ""), paymentTicket.optString("Time", "")));
                if(nuevo.getTransactionTerminal().equals(""))       nuevo.setTransactionTerminal(paymentTicket.optString("TerminalId", ""));
                if(nuevo.getTransactionMerchantID().equals(""))     nuevo.setTransactionMerchantID(paymentTicket.optString("MerchantId",""));
                if(nuevo.getTransactionAuthorization().equals("")) nuevo.setTransactionAuthorization(paymentTicket.optString("Authorization", ""));
            }

            // The status text at the end of the fourth auth line comes from the first non-blank
            // value found by getPaymentStatusForAutLines.
            String status = getPaymentStatusForAutLines(jsonObject, paymentTicket);
            nuevo.setAutLine1("PAN:" + nuevo.getMaskedPan());
            nuevo.setAutLine2("OP:" + nuevo.getTransactionId());
            nuevo.setAutLine3("TD:" + nuevo.getTransactionDate());
            nuevo.setAutLine4("PAY:" + nuevo.getImporte() + "-" + status);
        } catch (JSONException e) {
            AppLog.e(TAG,"anadir_forma_de_pago_json_payment: error parseando json", e);
        }

        // anadimos el pago
        this.Total_Pagado_aut = this.Total_Pagado_aut + importe;
        this.Total_Pagado = this.Total_Pagado + importe;
        this.sellPayments.add(nuevo); // lo incluimos para procesarlo en el formas de pago
        this.ultimo_pagado = this.Total_Pagado;
        this.ultimo_vuelta = this.sellTotal - this.Total_Pagado;

        double vuelta= this.getTotal_Pendiente();
        if(vuelta<=0)
        {
            this.setVenta_finalizada(true);
        }
        AppLog.d(TAG,"Total_Pagado?"+Total_Pagado);
    }

    /**
     * The "ticket" entry may be a nested object or a string holding JSON. A missing key, a blank
     * string or an unparseable string gives null.
     */
    private JSONObject extractPaymentTicket(JSONObject paymentJson) {
        if (paymentJson == null || !paymentJson.has("ticket")) {
            return null;
        }

        JSONObject nestedTicket = paymentJson.optJSONObject("ticket");
        if (nestedTicket != null) {
            return nestedTicket;
        }

        String ticketText = paymentJson.optString("ticket", "").trim();
        if (ticketText.equals("")) {
            return null;
        }

        try {
            return new JSONObject(ticketText);
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Returns the first non-blank value in this order: transactionStatus, resultMessage,
     * resultCode, then the ticket's Status; it returns an empty string when none is set.
     */
    private String getPaymentStatusForAutLines(JSONObject paymentJson, JSONObject paymentTicket) {
        if (paymentJson != null) {
            String transaction_status = paymentJson.optString("transactionStatus", "").trim();
            if (!transaction_status.equals("")) {
                return transaction_status;
            }

            String result_message = paymentJson.optString("resultMessage", "").trim();
            if (!result_message.equals("")) {
                return result_message;
            }

            String result_code = paymentJson.optString("resultCode", "").trim();
            if (!result_code.equals("")) {
                return result_code;
            }
        }

        if (paymentTicket != null) {
            String ticket_status = paymentTicket.optString("Status", "").trim();
            if (!ticket_status.equals("")) {
                return ticket_status;
            }
        }

        return "";
    }

    // Convierte fecha yyyyMMdd y hora HHmm en "dd-MM-yyyy HH:mm"
    private String formatTicketDateTime(String yyyymmdd, String hhmm) {
        String date = yyyymmdd == null ? "" : yyyymmdd.trim();
        String time = hhmm == null ? "" : hhmm.trim();

        // An 8-character date is reordered by position, so "12345678" becomes "78-56-1234"; a time
        // of at least 4 characters adds its first two and next two characters around a colon.
        if (date.length() == 8) {
            String formatted_date = date.substring(6, 8) + "-" + date.substring(4, 6) + "-" + date.substring(0, 4);
            if (time.length() >= 4) {
                return formatted_date + " " + time.substring(0, 2) + ":" + time.substring(2, 4);
            }
            return formatted_date;
        }
        // A date that is not 8 characters long is passed through raw, joined to the time with a
        // space when both are present, or alone otherwise.
        if (!date.equals("") && !time.equals("")) {
            return date + " " + time;
        }
        if (!date.equals("")) {
            return date;
        }
        return time;
    }
    /**
     * Records a card payment from result Intent extras. The amounts arrive in cents, and the paid
     * total is base plus gratuity: base 1000 and gratuity 150 record 11.50, of which 1.50 is also
     * added to the sale as a tip.
     */
    public void anadir_forma_de_pago_Dojo(Intent intent){
        String txResult   = intent.getStringExtra("com.dojo.extra.TRANSACTION_RESULT");
        String authCode   = intent.getStringExtra("com.dojo.extra.AUTH_CODE");
        String txId       = intent.getStringExtra("com.dojo.extra.TRANSACTION_ID");
        String scheme     = intent.getStringExtra("com.dojo.extra.CARD_SCHEME");
        String method     = intent.getStringExtra("com.dojo.extra.PAYMENT_METHOD");
        String cvm        = intent.getStringExtra("com.dojo.extra.CARDHOLDER_VERIFICATION_METHOD");
        int base_amount   = intent.getIntExtra("com.dojo.extra.BASE_AMOUNT", 0);
        int gratuity      = intent.getIntExtra("com.dojo.extra.GRATUITY_AMOUNT", 0);
        int total_amount  = base_amount + gratuity;

        AppLog.d("DOJO","Intent data -> txResult=" + txResult + ", authCode=" + authCode + ", txId=" + txId + ", scheme=" + scheme + ", method=" + method + ", cvm=" + cvm + ", baseAmount=" + base_amount + ", gratuity=" + gratuity + ", totalAmount=" + total_amount);

// Construir JSON
        JSONObject json = new JSONObject();
        try {
            json.put("baseAmount", base_amount);
            json.put("gratuity", gratuity);
            json.put("totalAmount", total_amount);
            json.put("txResult", txResult);
            json.put("authCode", authCode);
            json.put("txId", txId);
            json.put("scheme", scheme);
            json.put("method", method);
            json.put("cvm", cvm);

            AppLog.d("DOJO","JSON -> " + json.toString());

        } catch (JSONException e) {
            AppLog.e("DOJO","Error creando JSON: " + e.getMessage(), e);
        }
        AppLog.d("DOJO","JSON -> " + json.toString());
        int baseAmountInCents = intent.getIntExtra("com.dojo.extra.BASE_AMOUNT", 0);
        int gratuityInCents = intent.getIntExtra("com.dojo.extra.GRATUITY_AMOUNT", 0);

        // The gratuity is added to the current sale before the payment is counted, so the pending
        // amount, tip included, stays balanced when the sale is checked below.
        double gratuity1 = gratuityInCents / 100.0;
        if (gratuity1 != 0) {
            Tpv.addGratuityToCurrentSell(gratuity1);
        }
        double importe_temp = total_amount / 100.0;
        TpvPayment nuevo = new TpvPayment();
        nuevo.setPaymentMethodId(0); // Poner el id de anadir fp por datafono convenientente
        // The amount is forced negative when the sale total with tip is negative or a refund
        // document is set; the terminal amount is taken as absolute either way.
        if (   this.getSellTotal(true) < 0
                || !Globals.documentToRefund.equals("")
                ){
            importe_temp = Math.abs(importe_temp) * -1;
        }
        nuevo.setImporte(importe_temp);
        nuevo.setFdp_nombre("tarjeta_aut");
        nuevo.setAutLine1("TR:" + txResult + " AUTH:" + authCode);
        nuevo.setAutLine2("SC:" + scheme + " MT:" + method);
        nuevo.setAutLine3("TTL:" + String.valueOf(importe_temp) + " TIP:" + String.valueOf(gratuity1));
        nuevo.setAutLine4("TID:" + txId);
        nuevo.setNfc_all_data(json.toString());

        this.Total_Pagado_aut = this.Total_Pagado_aut + importe_temp;
        this.Total_Pagado = this.Total_Pagado + importe_temp;
        this.sellPayments.add(nuevo); // lo incluimos para procesarlo en el formas de pago
        this.ultimo_pagado = this.Total_Pagado;
        this.ultimo_vuelta = this.sellTotal - this.Total_Pagado;

        double vuelta= this.getTotal_Pendiente();
        if(vuelta<=0)
        {
            this.setVenta_finalizada(true);
        }
        AppLog.d(TAG,"Total_Pagado?"+Total_Pagado);
    }


    /**
     * Bundle variant of the Intent handler with the same steps. JSON build errors are ignored
     * without logging, and it writes no final log line.
     */
    public void anadir_forma_de_pago_Dojo(Bundle data){
        String txResult   = data.getString("com.dojo.extra.TRANSACTION_RESULT");
        String authCode   = data.getString("com.dojo.extra.AUTH_CODE");
        String txId       = data.getString("com.dojo.extra.TRANSACTION_ID");
        String scheme     = data.getString("com.dojo.extra.CARD_SCHEME");
        String method     = data.getString("com.dojo.extra.PAYMENT_METHOD");
        String cvm        = data.getString("com.dojo.extra.CARDHOLDER_VERIFICATION_METHOD");
        int base_amount   = data.getInt("com.dojo.extra.BASE_AMOUNT", 0);
        int gratuity      = data.getInt("com.dojo.extra.GRATUITY_AMOUNT", 0);
        int total_amount  = base_amount + gratuity;

        // Construir JSON
        JSONObject json = new JSONObject();
        try {
            json.put("baseAmount", base_amount);
            json.put("gratuity", gratuity);
            json.put("totalAmount", total_amount);
            json.put("txResult", txResult);
            json.put("authCode", authCode);
            json.put("txId", txId);
            json.put("scheme", scheme);
            json.put("method", method);
            json.put("cvm", cvm);
        } catch (JSONException e) {}

        double gratuity1 = gratuity / 100.0;
        if (gratuity1 != 0) {
            Tpv.addGratuityToCurrentSell(gratuity1);
        }
        double importe_temp = total_amount / 100.0;
        TpvPayment nuevo = new TpvPayment();
        nuevo.setPaymentMethodId(0); // Poner el id de anadir fp por datafono convenientente
        if (   this.getSellTotal(true) < 0
                || !Globals.documentToRefund.equals("")
        ){
            importe_temp = Math.abs(importe_temp) * -1;
        }
        nuevo.setImporte(importe_temp);
        nuevo.setFdp_nombre("tarjeta_aut");
        nuevo.setAutLine1("TR:" + txResult + " AUTH:" + authCode);
        nuevo.setAutLine2("SC:" + scheme + " MT:" + method);
        nuevo.setAutLine3("TTL:" + importe_temp + " TIP:" + gratuity1);
        nuevo.setAutLine4("TID:" + txId);
        nuevo.setNfc_all_data(json.toString());

        this.Total_Pagado_aut = this.Total_Pagado_aut + importe_temp;
        this.Total_Pagado = this.Total_Pagado + importe_temp;
        this.sellPayments.add(nuevo); // lo incluimos para procesarlo en el formas de pago
        this.ultimo_pagado = this.Total_Pagado;
        this.ultimo_vuelta = this.sellTotal - this.Total_Pagado;

        double vuelta= this.getTotal_Pendiente();
        if(vuelta<=0)
        {
            this.setVenta_finalizada(true);
        }
    }

    /**
     * Records a card payment from a JSON response. The amount is read only when transactionStatus
     * is "success"; otherwise a payment of 0 is still recorded, and getPaymentCount ignores it. A
     * JSONException is rethrown as a RuntimeException before any totals change, because the totals
     * are updated after the try block.
     */
    public void addNewTablePaymentSmartphoneTPVPayment(String json) {
        AppLog.d(TAG, "addNewTablePaymentSmartphoneTPVPayment?"+json);

        Double importe = 0.0;

        TpvPayment nuevo = new TpvPayment();
        try {
            // Convert JSON string to JSONObject
            JSONObject respObject = new JSONObject(json);
            String transactionStatus = respObject.getString("transactionStatus");

            if(transactionStatus.equals("success")){
                AppLog.d(TAG, "__response--Payment> Pago OK");
                // The amount arrives in cents as a string, so "1250" becomes 12.5.
                importe = Double.valueOf(respObject.getString("amount"))/100;
                if(respObject.has("transactionType")) {
                    if(respObject.getString("transactionType").equals("300")) {
                        // transactionType 300: devolucion, el importe va en negativo
                        importe = importe * -1;
                    }
                }
                AppLog.i(TAG, "__response--Payment>payment_amount"+ importe);
                AppLog.i(TAG, "__response--Payment>payment_amount"+ respObject.getString("amount"));
            }

            AppLog.d(TAG,"Total_Pagado?"+Total_Pagado+"->Pagado?"+importe);

            // generamos el registro en el carrito

            nuevo.setPaymentMethodId(0); // Poner el id de anadir fp por datafono convenientente
            nuevo.setImporte(importe);
            nuevo.setNfc_all_data(json);
            nuevo.applyDatafonoResponseCore(respObject);
            // customMessage is a JSON string whose f60 entry is itself a JSON string, so each one
            // is parsed in turn before the terminal, merchant and authorization fields are read.
            if(respObject.has("customMessage")){
                String customMessageStr = respObject.getString("customMessage");
                JSONObject customMessage = new JSONObject(customMessageStr);
                if(customMessage.has("f60")){
                    String f60Str = customMessage.getString("f60");
                    JSONObject f60 = new JSONObject(f60Str);

                    if(f60.has("TerminalId")){
                        nuevo.setTransactionTerminal(f60.getString("TerminalId"));
                    }

                    if(f60.has("MerchantId")){
                        nuevo.setTransactionMerchantID(f60.getString("MerchantId"));
                    }

                    if(f60.has("Authorization")){
                        nuevo.setTransactionAuthorization(f60.getString("Authorization"));
                    }
                }
            }
            nuevo.setFdp_nombre("tarjeta_aut");
            nuevo.setFdp_datafono_nombre("SmartphoneTPVPayment");
            nuevo.setFdp_dinerointerno(false);
            nuevo.setAutLine1("PAN:" + nuevo.getMaskedPan());
            nuevo.setAutLine2("OP:" + nuevo.getTransactionId());
            nuevo.setAutLine3("TD:" + nuevo.getTransactionDate());
            nuevo.setAutLine4("PAY:" + nuevo.getImporte() + "-" + respObject.getString("transactionStatus"));

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }


        this.Total_Pagado_aut = this.Total_Pagado_aut + importe;
        this.Total_Pagado = this.Total_Pagado + importe;
        this.sellPayments.add(nuevo); // lo incluimos para procesarlo en el formas de pago
        this.ultimo_pagado = this.Total_Pagado;
        this.ultimo_vuelta = this.sellTotal - this.Total_Pagado;

        double vuelta= this.getTotal_Pendiente();
        if(vuelta<=0)
        {
            this.setVenta_finalizada(true);
        }
        AppLog.d(TAG,"Total_Pagado?"+Total_Pagado);
    }



    /**
     * Records a payment named "DINERO_INTERNO" with the auth code as first auth line. It adds to
     * Total_Pagado only and does not set the dinero interno flag on the payment.
     */
    public void anadir_forma_de_pago_cashless(double importe, String autCode) {
        AppLog.d(TAG, "anadir_forma_de_pago_cashless?"+autCode);
        AppLog.d(TAG,"Total_Pagado?"+Total_Pagado+"->Pagado?"+importe);
        TpvPayment nuevo = new TpvPayment();
        nuevo.setPaymentMethodId(0); // Poner el id de anadir fp por datafono convenientente
        nuevo.setFdp_nombre("DINERO_INTERNO");
        nuevo.setTransactionAuthorization(autCode);
        nuevo.setAutLine1(autCode);
        nuevo.setImporte(importe);

        this.Total_Pagado = this.Total_Pagado + importe;
        this.sellPayments.add(nuevo); // lo incluimos para procesarlo en el formas de pago
        this.ultimo_pagado = this.Total_Pagado;
        this.ultimo_vuelta = this.sellTotal - this.Total_Pagado;
        double vuelta= this.getTotal_Pendiente();
        if(vuelta<=0)
        {
            this.setVenta_finalizada(true);
        }
        AppLog.d(TAG,"Total_Pagado?"+Total_Pagado);
    }

    public boolean isCashlessRechargeAccountingApplied() {
        return cashlessRechargeAccountingApplied;
    }

    public void applyCashlessRechargeAccounting(double generatedAmount, double giftedAmount) {
        // Same as the three-argument version with no card code.
        applyCashlessRechargeAccounting(generatedAmount, giftedAmount, "");
    }

    /**
     * Books a cashless recharge into the sale once. It needs a non-deleted recharge line to copy
     * taxes from and returns without setting the guard when none exists, so a later call can
     * retry. A generated amount of 20 adds a line of quantity -1 at 20 plus an internal payment of
     * -20, so Total_Pagado drops by 20. A gifted amount adds a line with a line discount of 100
     * and no payment.
     */
    public void applyCashlessRechargeAccounting(double generatedAmount, double giftedAmount, String authOrCardCode) {
        if (cashlessRechargeAccountingApplied) {
            AppLog.d(TAG, "CASHLESS_RECHARGE_ACCOUNTING:skip already applied uniqueID=" + getuniqueID());
            return;
        }

        String cleanAuthOrCardCode = authOrCardCode == null ? "" : authOrCardCode.trim();
        SellItem recharge_reference_item = getFirstRechargeReferenceItem();
        if (recharge_reference_item == null) {
            AppLog.w(TAG, "CASHLESS_RECHARGE_ACCOUNTING:no recharge reference item uniqueID=" + getuniqueID());
            return;
        }

        generatedAmount = Money.roundToTwoDecimals(generatedAmount);
        giftedAmount = Money.roundToTwoDecimals(giftedAmount);

        if (generatedAmount > 0) {
            mis_Articulos.add(buildCashlessRechargeAccountingSellItem(
                    recharge_reference_item,
                    buildCashlessRechargeGeneratedLineName(generatedAmount, cleanAuthOrCardCode),
                    generatedAmount,
                    0));
            addCashlessRechargeInternalPayment(generatedAmount, cleanAuthOrCardCode);
        }

        if (giftedAmount > 0) {
            mis_Articulos.add(buildCashlessRechargeAccountingSellItem(
                    recharge_reference_item,
                    buildCashlessRechargeGiftLineName(giftedAmount, cleanAuthOrCardCode),
                    giftedAmount,
                    100));
        }

        // The guard is set only after both lines are added, and totals are recalculated so the new
        // lines count at once.
        cashlessRechargeAccountingApplied = true;
        calculateSellTotal();
        AppLog.d(TAG, "CASHLESS_RECHARGE_ACCOUNTING:applied uniqueID=" + getuniqueID()
                + " real=" + generatedAmount
                + " gifted=" + giftedAmount
                + " card=" + cleanAuthOrCardCode
                + " sellTotal=" + getSellTotal(true)
                + " totalPagado=" + getTotal_Pagado());
    }

    /**
     * Returns the first non-deleted recharge line in list order, or null.
     */
    private SellItem getFirstRechargeReferenceItem() {
        for (int i = 0; i < mis_Articulos.size(); i++) {
            SellItem objeto = mis_Articulos.get(i);
            if (objeto != null && !objeto.isBorrado() && objeto.isTipo_recarga()) {
                return objeto;
            }
        }
        return null;
    }

    /**
     * Builds an accounting line with quantity -1 and unit price importe. It copies tax1, sellTax2
     * and the tax-included flag from the reference line so it lands in the same tax bucket, and
     * zeroes the recharge fields so necesito_recargar does not count it as a recharge.
     */
    private SellItem buildCashlessRechargeAccountingSellItem(SellItem reference_item,
                                                             String line_name,
                                                             double importe,
                                                             double line_discount) {
        SellItem objeto = new SellItem(DatabaseProvider.get());
        objeto.setPlu("DINERO_INTERNO");
        objeto.setNombre(line_name);
        objeto.setTipo_normal(true);
        objeto.setInformativo(false);

        objeto.setTax1(reference_item.getTax1());
        objeto.setSellTax2(reference_item.getSellTax2());
        objeto.setIvaventaincluido(reference_item.isIvaventaincluido());
        objeto.setQuantity(-1);
        objeto.setLineDiscount(line_discount);
        objeto.setModificado(true);
        objeto.setRecargado(0);
        objeto.setRecargado_regalo(0);
        if (Tpv.selectedWaiter != null) {
            objeto.setId_camarero(Tpv.selectedWaiter.getId_camarero());
        }

        objeto.setUnitPriceWithOrWithoutTax(importe, reference_item.isIvaventaincluido());
        AppLog.d(TAG, "CASHLESS_RECHARGE_ACCOUNTING:add_line plu=DINERO_INTERNO family=DINERO_INTERNO"
                + " desc=" + line_name
                + " amount=" + importe
                + " quantity=" + objeto.getQuantity()
                + " discount=" + line_discount
                + " recargado=" + objeto.getRecargado()
                + " recargado_regalo=" + objeto.getRecargado_regalo()
                + " tax1=" + reference_item.getTax1()
                + " tax2=" + reference_item.getSellTax2()
                + " ivaIncluded=" + reference_item.isIvaventaincluido());
        return objeto;
    }

    /**
     * Appends an internal-money payment of minus importe and lowers Total_Pagado to match,
     * rounded. It leaves ultimo_pagado and Total_Pagado_aut unchanged.
     */
    private void addCashlessRechargeInternalPayment(double importe, String auth_or_card_code) {
        TpvPayment payment = new TpvPayment();
        String clean_auth = auth_or_card_code == null ? "" : auth_or_card_code.trim();
        payment.setPaymentMethodId(0);
        payment.setFdp_nombre("DINERO_INTERNO");
        payment.setFdp_dinerointerno(true);
        if (!clean_auth.equals("")) {
            payment.setTransactionAuthorization(clean_auth);
            payment.setAutLine2("AUT:" + clean_auth);
        }
        payment.setImporte(-1 * importe);
        sellPayments.add(payment);

        Total_Pagado = Money.roundToTwoDecimals(Total_Pagado - importe);
        AppLog.d(TAG, "CASHLESS_RECHARGE_ACCOUNTING:add_payment name=DINERO_INTERNO amount=" + (-1 * importe)
                + " card=" + clean_auth
                + " totalPagado=" + Total_Pagado
                + " ultimoPagadoPreserved=" + ultimo_pagado);
    }

    private String buildCashlessRechargeGeneratedLineName(double importe, String auth_or_card_code) {
        String line_name = "GENERADO " + Money.formatForScreen(importe) + " DINERO INTERNO";
        return appendCashlessRechargeCardCode(line_name, auth_or_card_code);
    }

    private String buildCashlessRechargeGiftLineName(double importe, String auth_or_card_code) {
        String line_name = "REGALADO " + Money.formatForScreen(importe) + " DINERO INTERNO";
        return appendCashlessRechargeCardCode(line_name, auth_or_card_code);
    }

    /**
     * Appends " T:" and the trimmed code when one is given; a blank or null code leaves the name
     * as it is.
     */
    private String appendCashlessRechargeCardCode(String line_name, String auth_or_card_code) {
        String clean_auth = auth_or_card_code == null ? "" : auth_or_card_code.trim();
        if (clean_auth.equals("")) {
            return line_name;
        }
        return line_name + " T:" + clean_auth;
    }

    /**
     * Añade lineas negativas de dinero interno por el importe de regalo.
     *
     * @param giftAmount importe total de regalos a devolver al cliente.
     * @return importe regalado realmente aplicado en numero positivo; el total de venta queda restado.
     */
    public double applyCashlessGiftAmountAsNegativeLines(double giftAmount, String name) {
        double remaining = Money.roundToTwoDecimals(giftAmount);
        if (remaining <= 0) {
            return 0;
        }

        // Totals are recalculated first so each line's getTotal is current before candidates are
        // ranked.
        calculateSellTotal();
        boolean useTax2 = Tpv.selectedCustomer.getCustomerRecEq();
        LinkedHashMap<String, CashlessGiftAllocation> allocationsByRate = new LinkedHashMap<>();

        // Candidates are non-deleted, non-invited lines with a positive total.
        List<SellItem> candidates = new ArrayList<>();
        for (int i = 0; i < mis_Articulos.size(); i++) {
            SellItem objeto = mis_Articulos.get(i);
            if (canUseItemForCashlessGift(objeto)) {
                candidates.add(objeto);
            }
        }

        // Sorts by tax rate descending (tax1, plus sellTax2 when RecEq applies) and then by larger
        // absolute line total, so the gift is drawn from the highest-taxed lines first.
        Collections.sort(candidates, new Comparator<SellItem>() {
            @Override
            public int compare(SellItem objeto_a, SellItem objeto_b) {
                double taxAmountA = getCashlessGiftPriorityTax(objeto_a, useTax2);
                double taxAmountB = getCashlessGiftPriorityTax(objeto_b, useTax2);
                int taxCompare = Double.compare(taxAmountB, taxAmountA);
                if (taxCompare != 0) {
                    return taxCompare;
                }
                return Double.compare(Math.abs(objeto_b.getTotal()), Math.abs(objeto_a.getTotal()));
            }
        });

        // Greedy allocation: a gift of 15 over a 10.00 line at 21% and an 8.00 line at 10% puts 10
        // in the 21% bucket and 5 in the 10% bucket.
        for (int i = 0; i < candidates.size(); i++) {
            SellItem objeto = candidates.get(i);
            double lineAmount = Money.roundToTwoDecimals(Math.abs(objeto.getTotal()));
            if (lineAmount <= 0) {
                continue;
            }

            double taken = Math.min(lineAmount, remaining);
            if (taken <= 0) {
                continue;
            }

            // Lines with the same rates and tax-included flag share one bucket, so one gift line
            // is made per bucket rather than per sale line.
            String keyRate = buildCashlessGiftAllocationKey(objeto);
            CashlessGiftAllocation allocation = allocationsByRate.get(keyRate);
            if (allocation == null) {
                allocation = new CashlessGiftAllocation(
                        objeto.getTax1(),
                        objeto.getSellTax2(),
                        objeto.isIvaventaincluido());
                allocationsByRate.put(keyRate, allocation);
            }
            allocation.amount = Money.roundToTwoDecimals(allocation.amount + taken);
            remaining = Money.roundToTwoDecimals(remaining - taken);
            if (remaining <= 0) {
                break;
            }
        }

        // If the candidate lines total less than the gift, only the covered part is applied and
        // returned; nothing covered returns 0 without adding lines.
        double appliedGift = Money.roundToTwoDecimals(giftAmount - remaining);
        if (appliedGift <= 0) {
            return 0;
        }

        for (Map.Entry<String, CashlessGiftAllocation> entry : allocationsByRate.entrySet()) {
            CashlessGiftAllocation allocation = entry.getValue();
            if (allocation.amount <= 0) {
                continue;
            }
            // Buckets keep insertion order, so gift lines are appended in the same order the
            // allocation reached them.
            mis_Articulos.add(buildCashlessGiftSellItem(allocation, name, useTax2));
        }

        calculateSellTotal();
        return appliedGift;
    }

    /**
     * Ranking rate: tax1 alone, or tax1 plus sellTax2 when the customer has RecEq.
     */
    private double getCashlessGiftPriorityTax(SellItem objeto, boolean useTax2) {
        double taxAmount = objeto.getTax1();
        if (useTax2) {
            taxAmount = taxAmount + objeto.getSellTax2();
        }
        return taxAmount;
    }

    /**
     * Rejects null, deleted and invited lines and lines whose total is zero or negative.
     */
    private boolean canUseItemForCashlessGift(SellItem objeto) {
        if (objeto == null) {
            return false;
        }
        if (objeto.isBorrado()) {
            return false;
        }
        if (objeto.isInvitar_Activo()) {
            return false;
        }
        return objeto.getTotal() > 0;
    }

    /**
     * Rates are keyed through formatForScreen, so two rates that print the same share a bucket.
     */
    private String buildCashlessGiftAllocationKey(SellItem objeto) {
        return Money.formatForScreen(objeto.getTax1())
                + "|" + Money.formatForScreen(objeto.getSellTax2())
                + "|" + MathFunctions.Bool_to_Str(objeto.isIvaventaincluido());
    }

    /**
     * Builds one gift line with quantity 1, the bucket's taxes and a unit price from
     * calculateStoredAmountForGiftLine. The Descontar_Activo flag is set on it, the same flag that
     * Seleccionados_Descontar toggles, and the current waiter is stamped when one is selected.
     */
    private SellItem buildCashlessGiftSellItem(CashlessGiftAllocation allocation, String name, boolean useTax2) {
        SellItem objeto = new SellItem(DatabaseProvider.get());
        objeto.setPlu("DINERO_INTERNO");
        objeto.setNombre(name);
        objeto.setTipo_normal(true);
        objeto.setInformativo(false);
        objeto.setTax1(allocation.tax1);
        objeto.setSellTax2(allocation.tax2);
        objeto.setIvaventaincluido(allocation.ivaIncluded);
        objeto.setQuantity(1);

        if (Tpv.selectedWaiter != null) {
            objeto.setId_camarero(Tpv.selectedWaiter.getId_camarero());
        }

        double storedAmount = calculateStoredAmountForGiftLine(
                allocation.amount,
                allocation.tax1,
                allocation.tax2,
                allocation.ivaIncluded,
                useTax2);

        if (allocation.ivaIncluded) {
            objeto.setUnitPriceWithOrWithoutTax(storedAmount, true);
        } else {
            objeto.setUnitPriceWithOrWithoutTax(storedAmount, false);
        }

        objeto.setDescontar_Activo(true);
        objeto.setModificado(true);
        return objeto;
    }

    /**
     * Converts the gross gift into the price the line stores. With taxes included, tax1 21 and
     * RecEq tax2 5.2, a gift of 100 gives 100×1.21/1.262 = 95.88. Without taxes included it gives
     * 100/1.262 = 79.24. With taxes included and no second tax the amount is kept as it is.
     */
    private double calculateStoredAmountForGiftLine(double appliedGift, double tax1, double tax2, boolean ivaIncluded, boolean useTax2) {
        if (!useTax2) {
            tax2 = 0;
        }
        double totalRate = tax1 + tax2;

        if (ivaIncluded) {
            if (tax2 == 0) {
                return Money.roundToTwoDecimals(appliedGift);
            }
            return Money.roundToTwoDecimals(appliedGift * (1 + (tax1 / 100)) / (1 + (totalRate / 100)));
        }
        return Money.roundToTwoDecimals(appliedGift / (1 + (totalRate / 100)));
    }

    public double getTotal_Pagado() {
        return this.Total_Pagado;
    }

    /**
     * Pending amount including the tip: a total of 20 with a 2 tip and 15 paid gives 7.00. A
     * negative result means change is due. The result is also cached in Total_Pendiente.
     */
    public double getTotal_Pendiente() {
        this.Total_Pendiente = Money.roundToTwoDecimals(this.sellTotal + this.sellTip - this.Total_Pagado);
        AppLog.d(TAG,"Total:"+this.Total_Pendiente+"= Calc" + this.sellTotal+ "- pagado" + this.Total_Pagado);
        return this.Total_Pendiente;
    }

    public String getVenta_mesa_numero() {
        // Returns "-1" for any non-table sale, whatever number is stored.
        if (this.isVenta_mesa()) return this.venta_mesa_numero.toString();
        else return "-1";
    }

    public String getVenta_mesa_numero_nombre() {
        // Resolves the display name through Tpv for table sales; non-table sales get "-1".
        if (this.isVenta_mesa()) return Tpv.Dime_Nombre_Numero_de_Mesa(this.venta_mesa_numero.toString());
        else return "-1";
    }

    public void setVenta_mesa_proforma(Boolean valor) {
        this.venta_mesa_con_Proforma=valor;
    }
    public boolean isVenta_mesa_proforma() {
        return this.venta_mesa_con_Proforma;
    }
    /**
     * Stores the number as a string, maps 0 to "-1", then looks up that table's tariff, which also
     * updates id_tarifa_numero.
     */
    public void setVenta_mesa_numero(int venta_mesa_numero) {
        this.venta_mesa_numero = String.valueOf(venta_mesa_numero);
        if(this.venta_mesa_numero.equals("0")) this.venta_mesa_numero="-1";
        this.setId_tarifa(Tpv.Dime_Tarifa_Mesa(this.venta_mesa_numero));
    }

    public double getUltimo_pagado() {
        return ultimo_pagado;
    }

    public double getUltimo_vuelta() {
        // Rounded on read, since ultimo_vuelta is stored unrounded.
        return Money.roundToTwoDecimals(ultimo_vuelta);
    }

    /**
     * Marks every line invited, including deleted ones, recalculates, and finishes the sale when
     * nothing is left pending. The first log shows the pending amount from before the
     * recalculation.
     */
    public void pagar_todo_con_token() {
        for (int i=0;i<this.mis_Articulos.size();i++){
            this.mis_Articulos.get(i).setInvitar_Activo(true);
        }
        AppLog.d(TAG,"Invito a todo! antes " + String.valueOf(this.getTotal_Pendiente()) );
        calculateSellTotal();
        double importe = this.getTotal_Pendiente();
        if(importe<=0)
        {
            this.setVenta_finalizada(true);

        }
        AppLog.d(TAG,"Invito a todo!" + String.valueOf(this.getTotal_Pendiente()) );
    }

    /**
     * Rebuilds both paid totals from sellPayments, counting toward Total_Pagado_aut only entries
     * named "tarjeta_aut". ultimo_pagado and ultimo_vuelta are left as they were.
     */
    public void Recalcular_Pagado() {
        this.Total_Pagado=0;
        this.Total_Pagado_aut=0;
        for(int i=0; i<sellPayments.size(); i++){
            TpvPayment actual=sellPayments.get(i);
            this.Total_Pagado=this.Total_Pagado+actual.getImporte();
            if(actual.getFdp_nombre().equals("tarjeta_aut")){
                this.Total_Pagado_aut=this.Total_Pagado_aut+actual.getImporte();
            }
        }
    }

    /**
     * True when any entry named "tarjeta_aut" has a non-zero amount.
     */
    public boolean existen_pagos_tarjeta_aut(){
        AppLog.d(TAG, "Pecicion a sell: existen_pagos_tarjeta_aut"+ String.valueOf(this.sellPayments.size()));
        boolean retorno=false;
        for(int i=0;i<this.sellPayments.size();i++){
            if(this.sellPayments.get(i).getFdp_nombre().equals("tarjeta_aut") && this.sellPayments.get(i).getImporte() !=0){
                retorno=true;
            }
        }
        return retorno;
    }

    /**
     * True when any payment still flagged new has a non-zero amount; payments added through
     * addNewLocalTablePayment never count here.
     */
    public boolean existen_pagos_nuevos(){
        boolean retorno=false;
        for(int i=0;i<this.sellPayments.size();i++){
            TpvPayment pago=this.sellPayments.get(i);
            if(pago.isNew_Payment() && pago.getImporte()!=0){
                retorno=true;
            }
        }
        return retorno;
    }

    /**
     * Counts only payments with a non-zero amount.
     */
    public int getPaymentCount() {
        int count = 0;
        for (int i = 0; i < this.sellPayments.size(); i++) {
            if (this.sellPayments.get(i).getImporte() != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes one payment, rebuilds the paid totals and the sale totals, and reopens the sale when
     * anything is still pending or change is due. Out-of-range positions return null and change
     * nothing.
     */
    public TpvPayment removePaymentAt(int position) {
        if (position < 0 || position >= this.sellPayments.size()) {
            return null;
        }

        TpvPayment payment = this.sellPayments.remove(position);
        Recalcular_Pagado();
        calculateSellTotal();

        // A pending amount of exactly zero leaves venta_finalizada as it was.
        if (this.getTotal_Pendiente() != 0) {
            this.setVenta_finalizada(false);
        }

        return payment;
    }


    /**
     * Serializes new payments only, and with solo_tarjeta_aut only those named "tarjeta_aut". It
     * returns null instead of an empty array when nothing qualifies; org.json then drops the key
     * when callers put null.
     */
    public JSONArray get_Payment_Json_Array(boolean solo_tarjeta_aut){
        JSONArray pagos=new JSONArray();
        boolean retorno=false;
        for(int i=0;i<this.sellPayments.size();i++){
            Boolean cumple_condicion=true;
            if(this.sellPayments.get(i).isNew_Payment()) {
                if(solo_tarjeta_aut){
                    cumple_condicion=false;
                    TpvPayment pago = this.sellPayments.get(i);
                    if(pago.getFdp_nombre().equals("tarjeta_aut")) cumple_condicion=true;
                }
                if(cumple_condicion) {
                    JSONObject pago_json=this.sellPayments.get(i).getJsonPaymentObj();
                    if(pago_json!=null) {
                        pagos.put(pago_json);
                        retorno = true;
                    }
                }
            }
        }
        if(retorno) return pagos;
        else return null;
    }

    public boolean isVenta_finalizada() {
        return this.venta_finalizada;
    }

    public void setVenta_finalizada(boolean valor) {
        this.venta_finalizada= valor;
    }

    public String getComensales() {
        // Writes "1" back into the field when it is empty, so the stored count changes on read.
        if(this.comensales.equals("")) this.comensales="1";
        return comensales;
    }

    public void setComensales(String comensales) {
        this.comensales = comensales;
    }

    /**
     * Clears every selection, then refreshes the selection buttons and the sale grid.
     */
    public void Seleccionar_Cancelar() {
        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            this.mis_Articulos.get(i).setSeleccionado(false);
        }
        mostrarBotoneraDeSeleccionSiProcede();
        Tpv.sellGrid.Mostrar_adaptador_items_Venta();

    }

    /**
     * Selects only the line at id_obj, and only if Tpv.canSelectSellItem allows it; every other
     * line is deselected.
     */
    public void Seleccionar_SoloEste(int id_obj) {
        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            SellItem objeto = this.mis_Articulos.get(i);
            if (id_obj == i && Tpv.canSelectSellItem(objeto)) {
                objeto.setSeleccionado(true);
            } else {
                objeto.setSeleccionado(false);
            }
        }

        mostrarBotoneraDeSeleccionSiProcede();
        Tpv.sellGrid.Mostrar_adaptador_items_Venta();
    }

    public void Seleccionar_Invertir() {
        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            SellItem objeto = this.mis_Articulos.get(i);
            // Informative and non-selectable lines always end unselected; the others flip their
            // state.
            objeto.setSeleccionado(!objeto.isInformativo() && Tpv.canSelectSellItem(objeto) && !objeto.isSeleccionado());
        }

        mostrarBotoneraDeSeleccionSiProcede();
        Tpv.sellGrid.Mostrar_adaptador_items_Venta();
    }

    public void Seleccionar_Todo() {
        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            SellItem objeto = this.mis_Articulos.get(i);
            // Selects every line that is not informative and that Tpv.canSelectSellItem allows.
            objeto.setSeleccionado(!objeto.isInformativo() && Tpv.canSelectSellItem(objeto));
        }

        mostrarBotoneraDeSeleccionSiProcede();
        Tpv.sellGrid.Mostrar_adaptador_items_Venta();
    }

    public void mostrarBotoneraDeSeleccionSiProcede() {
        Tpv.actualizar_botonera_por_estado_seleccion();
    }

    /**
     * True at the first selected line found.
     */
    public boolean isAlgun_articulo_seleccionado() {
        Boolean articulo_seleccionado = false;

        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            if (this.mis_Articulos.get(i).isSeleccionado()) {
                articulo_seleccionado = true;
                break;
            }
        }

        return articulo_seleccionado;
    }

    // Devuelve el tamaño de la lista si no hay ninguno seleccionado
    public int getFirstSelectedId() {
        // With nothing selected in a four-line sale the loop ends at 4, the list size.
        int first_selected_id = 0;
        while (first_selected_id < this.mis_Articulos.size() && !this.mis_Articulos.get(first_selected_id).isSeleccionado()) {
            first_selected_id++;
        }
        return first_selected_id;
    }

    /**
     * Sets the line discount on selected non-informative lines and deselects them; totals are not
     * recalculated here.
     */
    public void Cambiar_Seleccionados_DTO(double descuento) {
        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            if (this.mis_Articulos.get(i).isSeleccionado() && !this.mis_Articulos.get(i).isInformativo()) {
                this.mis_Articulos.get(i).setLineDiscount(descuento);
                this.mis_Articulos.get(i).setSeleccionado(false);
            }
        }

        Tpv.montar_botonera_funciones("0", true);
    }

    /**
     * First pass checks Tpv.ensureCanAnnulArticle for every selected line whose quantity would
     * shrink in magnitude, such as 3 to 1 but not 3 to 5. One refusal returns false before any
     * line is changed.
     */
    public boolean Cambiar_Seleccionados_Cantidad(double cantidad) {
        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            SellItem objeto = this.mis_Articulos.get(i);
            if (objeto.isSeleccionado() && !objeto.isInformativo() && Math.abs(cantidad) < Math.abs(objeto.getQuantity())) {
                if (!Tpv.ensureCanAnnulArticle(objeto)) return false;
            }
        }

        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            if (this.mis_Articulos.get(i).isSeleccionado() && !this.mis_Articulos.get(i).isInformativo()) {
                this.mis_Articulos.get(i).setQuantity(cantidad);
                this.mis_Articulos.get(i).setSeleccionado(false);
            }
        }

        Tpv.montar_botonera_funciones("0", true);
        return true;
    }

    /**
     * Sets the price on selected non-informative lines as a price without tax, then deselects
     * them.
     */
    public void Cambiar_Seleccionados_Importe(double importe) {
        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            if (this.mis_Articulos.get(i).isSeleccionado() && !this.mis_Articulos.get(i).isInformativo()) {
                this.mis_Articulos.get(i).setUnitPriceWithOrWithoutTax(importe, false);
                this.mis_Articulos.get(i).setSeleccionado(false);
            }
        }

        Tpv.montar_botonera_funciones("0", true);
    }

    /**
     * Deletes the selected lines, walking backwards so index removals do not shift the lines still
     * to be checked. Locked informative lines are only deselected and unsent informative lines are
     * removed. Persisted table lines get a cancellation line and are hidden, and any other line is
     * either removed or marked borrado as TableLocalSyncManager decides. It always returns true.
     */
    public boolean Seleccionados_Borrar() {
        int selled_size = this.mis_Articulos.size();
        ArrayList<SellItem> persisted_cancellations = new ArrayList<>();
        HashSet<String> deleted_line_uuids = new HashSet<>();
        AppLog.d(TAG, "SECONDARY_DELETE_UI_ENTER table=" + this.getVenta_mesa_numero()
                + " items=" + selled_size
                + " selected=" + countSelectedItemsForDeleteLog()
                + " ventaMesa=" + this.isVenta_mesa()
                + " proforma=" + this.venta_mesa_con_Proforma
                + " puedeBorrar=true");
        for (int i = this.mis_Articulos.size() - 1; i >= 0; i--) {
            SellItem objeto = this.mis_Articulos.get(i);
            AppLog.d(TAG, "SECONDARY_DELETE_UI_ITEM_CHECK table=" + this.getVenta_mesa_numero()
                    + " index=" + i
                    + " " + describeDeleteItemForLog(objeto));

            if (objeto.isSeleccionado() && Tpv.isLockedInformativeItem(objeto)) {
                objeto.setSeleccionado(false);
                AppLog.d(TAG, "INFORMATIVE_SENT_DELETE_BLOCKED table=" + this.getVenta_mesa_numero() + " index=" + i);
                continue;
            }

            if (objeto.isSeleccionado() && objeto.isInformativo()) {
                AppLog.d(TAG, "INFORMATIVE_UNSENT_DELETE_DIRECT table=" + this.getVenta_mesa_numero() + " index=" + i);
                this.mis_Articulos.remove(i);
                continue;
            }

            if (objeto.isSeleccionado()) {
                // Uuids of the line and its nested menu items are gathered first, so claims that
                // target any of them are cascaded after the loop.
                collectLineUuids(objeto, deleted_line_uuids);
                // The current waiter is stamped on the line before the cancellation is built from
                // it.
                objeto.setId_camarero(Tpv.selectedWaiter.getId_camarero());
                SellItem cancellation = buildPersistedLineCancellation(objeto);
                if (cancellation != null) {
                    persisted_cancellations.add(cancellation);
                    AppLog.d(TAG, "PERSISTED_LINE_DELETE_ADJUSTMENT table=" + this.getVenta_mesa_numero()
                            + " baseUuid=" + objeto.getExistingItemUuid()
                            + " displayedQty=" + displayedQuantity(objeto)
                            + " cancellationQty=" + cancellation.getQuantity()
                            + " adjustmentUuid=" + cancellation.getExistingItemUuid());
                    objeto.setSeleccionado(false);
                    objeto.setOcultoAgrupado(true);
                    objeto.setLineaAgrupadaVisual(false);
                    objeto.setCantidadVisualAgrupada(0);
                    // Earlier adjustments of this base are hidden too, since the new cancellation
                    // brings the net quantity to zero.
                    hideAdjustmentsForBase(objeto.getExistingItemUuid());
                    continue;
                }

                boolean direct_delete = TableLocalSyncManager.shouldDirectDeleteUnsentSecondaryLine(
                        Tpv.activity,
                        this,
                        objeto
                );
                AppLog.d(TAG, "SECONDARY_DELETE_UI_ITEM_DECISION table=" + this.getVenta_mesa_numero()
                        + " index=" + i
                        + " directDelete=" + direct_delete
                        + " " + describeDeleteItemForLog(objeto));
                if (direct_delete) {
                    TableLocalSyncManager.logSecondaryPendingUiLineDirectDeleted(this, objeto, i);
                    this.mis_Articulos.remove(i);
                } else {
                    AppLog.d(TAG, "SECONDARY_DELETE_UI_LINE_MARK_BORRADO table=" + this.getVenta_mesa_numero()
                            + " index=" + i
                            + " " + describeDeleteItemForLog(objeto));
                    objeto.setBorrado(true);
                    objeto.setSeleccionado(false);
                }
            }
        }
        // Claim cascade runs after the loop, and cancellations are appended last so the backwards
        // loop never visits them.
        deleteLinkedClaimsForOwners(deleted_line_uuids);
        this.mis_Articulos.addAll(persisted_cancellations);
        Tpv.montar_botonera_funciones("0", true);
        AppLog.d(TAG, "SECONDARY_DELETE_UI_EXIT table=" + this.getVenta_mesa_numero()
                + " itemsBefore=" + selled_size
                + " itemsAfter=" + this.mis_Articulos.size()
                + " selectedAfter=" + countSelectedItemsForDeleteLog()
                + " puedeBorrar=true");
        return true;
    }

    /**
     * Adds the trimmed uuid of the line and of every nested menu item, recursively; blank uuids
     * are skipped.
     */
    private void collectLineUuids(SellItem objeto, Set<String> line_uuids) {
        if (objeto == null || line_uuids == null) {
            return;
        }

        String line_uuid = objeto.getExistingItemUuid().trim();
        if (!line_uuid.equals("")) {
            line_uuids.add(line_uuid);
        }

        if (objeto.articulos_del_menu != null) {
            for (int i = 0; i < objeto.articulos_del_menu.size(); i++) {
                collectLineUuids(objeto.articulos_del_menu.get(i), line_uuids);
            }
        }
    }

    /**
     * Claims on a deleted owner that were never stored or routed (modified, idd 0, not processed
     * by the command router) are removed outright. Others are kept as borrado and modificado so
     * the deletion is carried in the next payload that includes deleted lines.
     */
    private void deleteLinkedClaimsForOwners(Set<String> owner_line_uuids) {
        if (owner_line_uuids == null || owner_line_uuids.isEmpty()) {
            return;
        }

        for (int i = mis_Articulos.size() - 1; i >= 0; i--) {
            SellItem objeto = mis_Articulos.get(i);
            if (objeto == null || !objeto.isClaimLine()) {
                continue;
            }

            String target_uuid = objeto.getClaimTargetLineUuid().trim();
            if (!owner_line_uuids.contains(target_uuid)) {
                continue;
            }

            if (objeto.isModificado() && objeto.getIdd() == 0 && !objeto.isImpRouterCommandProcessed()) {
                AppLog.d(TAG, "CLAIM_CASCADE_DELETE_DIRECT table=" + getVenta_mesa_numero()
                        + " claimUuid=" + objeto.getExistingItemUuid()
                        + " targetUuid=" + objeto.getClaimTargetLineUuid());
                mis_Articulos.remove(i);
            } else {
                objeto.setBorrado(true);
                objeto.setModificado(true);
                objeto.setSeleccionado(false);
                AppLog.d(TAG, "CLAIM_CASCADE_DELETE_TOMBSTONE table=" + getVenta_mesa_numero()
                        + " claimUuid=" + objeto.getExistingItemUuid()
                        + " targetUuid=" + objeto.getClaimTargetLineUuid());
            }
        }
    }

    // Borrar una linea ya comandada no la elimina del local: crea una compensacion inmutable.
    private SellItem buildPersistedLineCancellation(SellItem objeto) {
        // A cancellation is built only for a table sale line that has been stored (idd non-zero),
        // has a uuid and does not itself reverse another line; any other line returns null and
        // goes down the direct-delete path.
        if (objeto == null ||
                !this.isVenta_mesa() ||
                objeto.getIdd() == 0 ||
                objeto.getExistingItemUuid().trim().equals("") ||
                !objeto.getReversesLineUuid().trim().equals("")) {
            return null;
        }

        // Uses the displayed quantity, so a base of 5 shown grouped as 3 gets a cancellation of
        // -3, leaving a net of 0.
        double current_quantity = displayedQuantity(objeto);
        if (Math.abs(current_quantity) < 0.0001) {
            return null;
        }

        return buildPersistedBaseAdjustment(objeto, -current_quantity);
    }

    /**
     * Quantity as the grid shows it: the grouped net when the line is grouped, otherwise the raw
     * quantity.
     */
    private double displayedQuantity(SellItem objeto) {
        if (objeto == null) {
            return 0;
        }
        if (objeto.isLineaAgrupadaVisual()) {
            return objeto.getCantidadVisualAgrupada();
        }
        return objeto.getQuantity();
    }


    /**
     * Creates a new unsaved copy of a base line carrying the signed delta, a fresh uuid and a
     * reference to the base uuid, hidden until grouping runs. It returns null for a delta under
     * 0.0001, a base without uuid, or a line that is itself an adjustment.
     */
    private SellItem buildPersistedBaseAdjustment(SellItem objeto, double delta_quantity) {
        if (objeto == null || Math.abs(delta_quantity) < 0.0001) {
            return null;
        }
        String base_uuid = objeto.getExistingItemUuid().trim();
        if (base_uuid.equals("") || !objeto.getReversesLineUuid().trim().equals("")) {
            return null;
        }

        SellItem adjustment = objeto.copyAsNewUnsavedLine(Math.abs(delta_quantity));
        adjustment.setDescontar_Activo(false);
        adjustment.setQuantity(delta_quantity);
        adjustment.setItemUuid(Globals.getRandomUuid());
        adjustment.setReversesLineUuid(base_uuid);
        adjustment.setLocalCommandOnly(false);
        adjustment.setImpRouterCommandProcessed(false);
        adjustment.setBorrado(false);
        adjustment.setModificado(true);
        adjustment.setSeleccionado(false);
        adjustment.setOcultoAgrupado(true);
        adjustment.setLineaAgrupadaVisual(false);
        adjustment.setCantidadVisualAgrupada(0);
        return adjustment;
    }

    private int countSelectedItemsForDeleteLog() {
        int selected = 0;
        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            if (this.mis_Articulos.get(i).isSeleccionado()) {
                selected++;
            }
        }
        return selected;
    }

    private String describeDeleteItemForLog(SellItem objeto) {
        if (objeto == null) {
            return "item=null";
        }
        return "selected=" + objeto.isSeleccionado()
                + " borrado=" + objeto.isBorrado()
                + " modificado=" + objeto.isModificado()
                + " idd=" + objeto.getIdd()
                + " uuid=" + objeto.getExistingItemUuid()
                + " item=" + objeto.getid_articulo()
                + " plu=" + objeto.getPlu()
                + " name=" + objeto.getNombreNormal()
                + " qty=" + objeto.getQuantity()
                + " impRouterProcessed=" + objeto.isImpRouterCommandProcessed();
    }

    public void Seleccionados_Descontar() {
        // El descuento de mesa cambia el signo mostrado de una línea ya enviada:
        // compensamos la base inmutable con una nueva línea de ajuste.
        ArrayList<SellItem> persisted_adjustments = new ArrayList<SellItem>();

        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            SellItem objeto = this.mis_Articulos.get(i);
            if (objeto.isSeleccionado() && !objeto.isInformativo()) {
                // The delta of -2 times the displayed quantity flips the sign: a line shown as 2
                // gets an adjustment of -4, so the net shown becomes -2.
                double displayed_quantity = objeto.isLineaAgrupadaVisual() ?
                        objeto.getCantidadVisualAgrupada() : objeto.getQuantity();

                // buildPersistedBaseAdjustment does not check venta_mesa or idd, so here any
                // selected line with a uuid that does not reverse another line takes the
                // adjustment path.
                SellItem adjustment = buildPersistedBaseAdjustment(
                        objeto,
                        -2.0 * displayed_quantity
                );
                if (adjustment != null) {
                    persisted_adjustments.add(adjustment);
                    objeto.setSeleccionado(false);
                    objeto.setOcultoAgrupado(false);
                    objeto.setLineaAgrupadaVisual(true);
                    objeto.setCantidadVisualAgrupada(-displayed_quantity);
                    hideAdjustmentsForBase(objeto.getExistingItemUuid());
                    AppLog.d(TAG, "DISCOUNT_SIGN_ADJUSTMENT table=" + this.getVenta_mesa_numero()
                            + " baseUuid=" + objeto.getExistingItemUuid()
                            + " previousQty=" + displayed_quantity
                            + " displayedQty=" + (-displayed_quantity)
                            + " adjustmentQty=" + adjustment.getQuantity()
                            + " adjustmentUuid=" + adjustment.getExistingItemUuid());
                    continue;
                }

                // Lines without a uuid, and adjustment lines, toggle their own Descontar_Activo
                // flag instead.
                objeto.setDescontar_Activo(!objeto.isDescontar_Activo());
                objeto.setSeleccionado(false);
            }
        }

        // Adjustments are appended after the loop so the forward loop never visits them.
        this.mis_Articulos.addAll(persisted_adjustments);
        Tpv.montar_botonera_funciones("0", true);
    }

    /**
     * Hides every line whose trimmed reverses uuid equals base_uuid, deleted ones included.
     */
    private void hideAdjustmentsForBase(String base_uuid) {
        if (base_uuid == null || base_uuid.trim().equals("")) {
            return;
        }

        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            SellItem objeto = this.mis_Articulos.get(i);
            if (objeto == null) {
                continue;
            }

            if (base_uuid.equals(objeto.getReversesLineUuid().trim())) {
                objeto.setOcultoAgrupado(true);
            }
        }
    }

    public void Seleccionados_Invitar() {
        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            if (this.mis_Articulos.get(i).isSeleccionado() && !this.mis_Articulos.get(i).isInformativo()) {
                AppLog.d(TAG, "Pulsado boton Invitar: ");
                // Toggles the invited flag on each selected non-informative line.
                this.mis_Articulos.get(i).setInvitar_Activo(!this.mis_Articulos.get(i).isInvitar_Activo());
                this.mis_Articulos.get(i).setSeleccionado(false);
            }
        }

        Tpv.montar_botonera_funciones("0", true);
    }

    public void anadirNotaAArticulo(String nota) {
        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            // Notes go only on selected lines not yet stored (idd 0 or less) and not locked
            // informative. Each note becomes a new informative additive category, with family 0,
            // holding the text as a manual additive.
            if (this.mis_Articulos.get(i).isSeleccionado() && this.mis_Articulos.get(i).getIdd() <= 0 && !Tpv.isLockedInformativeItem(this.mis_Articulos.get(i))) {
                AppLog.d(TAG, "Pulsado boton añadir nota: " + nota);
                AdditiveCategory nuevo_aditivo = new AdditiveCategory();
                nuevo_aditivo.setInformativo(true);
                nuevo_aditivo.setId_familia_Aditivos(0, false, false);
                nuevo_aditivo.addManualAdditive(nota);
                this.mis_Articulos.get(i).familiasDeAditivos.add(nuevo_aditivo);
                this.mis_Articulos.get(i).setSeleccionado(false);
            }
        }
        Tpv.montar_botonera_funciones("0", true);
    }

    public void cambiarDescripcionASeleccionados(String nueva_descrpcion) {
        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            // Renames selected non-informative lines and deselects them.
            if (this.mis_Articulos.get(i).isSeleccionado() && !this.mis_Articulos.get(i).isInformativo()) {
                AppLog.d(TAG, "Pulsado boton nueva_descrpcion: " + nueva_descrpcion);
                this.mis_Articulos.get(i).setNombre(nueva_descrpcion);
                this.mis_Articulos.get(i).setSeleccionado(false);
            }
        }
        Tpv.montar_botonera_funciones("0", true);
    }

    public int getId_forma_de_pago_pulsada() {
        return id_forma_de_pago_pulsada;
    }

    /**
     * Writes the static field, so the value is shared across all SellData instances.
     */
    public void setId_forma_de_pago_pulsada(int forma_de_pago_pulsada) {
        SellData.id_forma_de_pago_pulsada = forma_de_pago_pulsada;
    }

    public boolean isGenerar_Vale() {
        return Generar_Vale;
    }

    /**
     * Setting false only stores the flag. Setting true clears all payments, zeroes the paid totals
     * and reopens the sale. If no line has a negative quantity, it toggles the discount flag on
     * every positive line, and it then deselects all lines.
     */
    public void setGenerar_Vale(boolean generarVale) {
        this.Generar_Vale = generarVale;
        if(generarVale) {
            boolean hay_venta_negativa=false;
            this.sellPayments.clear();
            Recalcular_Pagado();
            this.setVenta_finalizada(false);
            for(int i=0; i<this.mis_Articulos.size();i++){
                if(this.mis_Articulos.get(i).getQuantity()<0){
                    hay_venta_negativa=true;
                    break;
                }
            }
            if(!hay_venta_negativa) {
                for(int i=0; i<this.mis_Articulos.size();i++){
                    SellItem objeto = this.mis_Articulos.get(i);
                    if(objeto.getQuantity()>0){
                        objeto.setDescontar_Activo(!objeto.isDescontar_Activo());
                    }
                }
            }
            for (int i = 0; i < this.mis_Articulos.size(); i++) {
                this.mis_Articulos.get(i).setSeleccionado(false);
            }
            Tpv.montar_botonera_funciones("0", true);
        }
    }

    public int getId_tarifa() {
        return id_tarifa;
    }
    public int getid_tarifa_numero() {
        return id_tarifa_numero;
    }

    /**
     * Also updates id_tarifa_numero through Tpv, so the two values never drift apart.
     */
    public void setId_tarifa(int id_tarifa) {
        this.id_tarifa = id_tarifa;
        this.id_tarifa_numero=Tpv.Dime_Tarifa_Numero_de_ID(id_tarifa);
    }

    public int getTiempo_Mostrando_Final_Venta() {
        return tiempo_Mostrando_Final_Venta;
    }

    public void setTiempo_Mostrando_Final_Venta(int tiempo_Mostrando_Final_Venta) {
        this.tiempo_Mostrando_Final_Venta = tiempo_Mostrando_Final_Venta;
    }

    public int getVenta_mesa_subtipo() {
        // cst_mesa, and any value not listed, gives 0.
        int subtipo = 0;
        if (this.venta_mesa_subtipo == enm_tipos_mesas.cst_almacen_entrada_mercancia) subtipo = 3;
        if (this.venta_mesa_subtipo == enm_tipos_mesas.cst_almacen_inventario) subtipo = 4;
        if (this.venta_mesa_subtipo == enm_tipos_mesas.cst_partes) subtipo = 10;
        return subtipo;
    }

    public void setVenta_mesa_subtipo(enm_tipos_mesas venta_mesa_subtipo) {
        this.venta_mesa_subtipo = venta_mesa_subtipo;
        // Defaults back to true on every call, so switching from an inventory subtype to a table
        // restores the selling price.
        this.usar_precio_de_venta = true;
        if ((venta_mesa_subtipo == enm_tipos_mesas.cst_almacen_entrada_mercancia) || (this.venta_mesa_subtipo == enm_tipos_mesas.cst_almacen_inventario)) {
            this.usar_precio_de_venta = false;
            AppLog.d(TAG, "Procesando datos:Metiendo mesa subtipo se cambio a usar_precio_venta_false");
        }

    }

    public boolean isUsar_sar_precio_de_venta() {
        return this.usar_precio_de_venta;
    }

    public void setVenta_mesa_subtipo_str(String subtipo_str) {
        // Unknown strings leave cst_mesa, which was set first.
        this.setVenta_mesa_subtipo(enm_tipos_mesas.cst_mesa);
        if (subtipo_str.equals("3")) this.setVenta_mesa_subtipo(enm_tipos_mesas.cst_almacen_entrada_mercancia);
        if (subtipo_str.equals("4")) this.setVenta_mesa_subtipo(enm_tipos_mesas.cst_almacen_inventario);
        if (subtipo_str.equals("10")) this.setVenta_mesa_subtipo(enm_tipos_mesas.cst_partes);
    }

    public String dime_subtipo_caracter() {
        String subtipo = "M:";
        switch (this.venta_mesa_subtipo) {
            case cst_mesa:
                subtipo = "M:";
                break;
            case cst_almacen_entrada_mercancia:
                subtipo = "E:";
                break;
            case cst_almacen_inventario:
                subtipo = "I:";
                break;
            case cst_partes:
                subtipo = "P:";
                break;
        }
        return subtipo;
    }

    /**
     * Moves a line only when exactly one non-informative line is selected. true swaps it with the
     * next index and false with the previous one. The grid lists lines from the last index to the
     * first, so a higher index appears higher on screen.
     */
    public void Seleccionar_Mover(boolean mover_arriba) {
        int contador_sele = 0;
        int position = 0;
        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            if (this.mis_Articulos.get(i).isSeleccionado() && !this.mis_Articulos.get(i).isInformativo()) {
                contador_sele++;
                position = i;
            }
        }
        if (contador_sele == 1) {
            if (mover_arriba == true) {
                if (position < this.mis_Articulos.size() - 1) {
                    SellItem a_mov = this.mis_Articulos.get(position);
                    this.mis_Articulos.set(position, this.mis_Articulos.get(position + 1));
                    this.mis_Articulos.set(position + 1, a_mov);
                }
            } else {
                if (position > 0) {
                    SellItem a_mov = this.mis_Articulos.get(position);
                    this.mis_Articulos.set(position, this.mis_Articulos.get(position - 1));
                    this.mis_Articulos.set(position - 1, a_mov);
                }
            }
        }
        Tpv.montar_botonera_funciones("1", true);
        Tpv.sellGrid.Mostrar_adaptador_items_Venta();

    }

    /**
     * Scans non-deleted lines and rebuilds pagos_token, mis_cashless and the recharge figures.
     * With recharge 10, gift 2 and quantity 3 it adds 30 to the charge and 6 to the gift, and a
     * counter of 5 units on counter 1 adds 15. It returns true when any recharge line exists, when
     * any token line has a non-zero pago_contador_qty, or when a JSON error occurs.
     */
    public boolean necesito_recargar(boolean ivaventaincluido) {
        // These locals shadow the fields of the same names; the fields are only written through
        // the setters at the end.
        double cashless_to_charge = 0;
        double cashless_to_charge_free = 0;
        double cashless_cost_to_charge = 0;
        long tmp_cashless_counter_1 = 0;
        long tmp_cashless_counter_2 = 0;
        long tmp_cashless_counter_3 = 0;
        long tmp_cashless_counter_4 = 0;
        this.pagos_token =new JSONObject();
        this.mis_cashless.clear();
        boolean necesario = false;
        this.se_puede_pagar_con_token = true;
        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            if (!this.mis_Articulos.get(i).isBorrado()) {
                if ( this.mis_Articulos.get(i).isTipo_recarga()){
                    // Each recharge line stores its own recharge and gift amounts times quantity,
                    // rounded, so each line keeps its own share.
                    this.mis_Articulos.get(i).setRecargado(Money.roundToTwoDecimals(this.mis_Articulos.get(i).getRecarga_importe() * this.mis_Articulos.get(i).getQuantity()));
                    this.mis_Articulos.get(i).setRecargado_regalo(Money.roundToTwoDecimals(this.mis_Articulos.get(i).getRecarga_regalo_importe() * this.mis_Articulos.get(i).getQuantity()));
                    this.se_puede_pagar_con_token = false;
                    AppLog.d(TAG, "Tipo recarga: OK :");
                    Cashless nuevo_cashless = new Cashless();
                    nuevo_cashless.setRecargar(true);
                    nuevo_cashless.setRecarga_contador_id(this.mis_Articulos.get(i).getRecarga_contador_numero() );
                    nuevo_cashless.setRecarga_contador_uds(this.mis_Articulos.get(i).getRecarga_contador_uds() );
                    nuevo_cashless.setRecarga_importe(this.mis_Articulos.get(i).getRecarga_importe());
                    necesario = true;
                    cashless_to_charge = cashless_to_charge + (this.mis_Articulos.get(i).getRecarga_importe() * this.mis_Articulos.get(i).getQuantity());
                    cashless_to_charge_free = cashless_to_charge_free + (this.mis_Articulos.get(i).getRecarga_regalo_importe() * this.mis_Articulos.get(i).getQuantity());
                    // A recharge line adds to the cost only when its recharge or gift amount is
                    // non-zero.
                    if ((this.mis_Articulos.get(i).getRecarga_importe() * this.mis_Articulos.get(i).getQuantity()) != 0 || (this.mis_Articulos.get(i).getRecarga_regalo_importe() * this.mis_Articulos.get(i).getQuantity()) != 0) {
                        cashless_cost_to_charge = cashless_cost_to_charge + (this.mis_Articulos.get(i).getBasePriceWithTax(ivaventaincluido) * this.mis_Articulos.get(i).getQuantity());
                    }
                    if (this.mis_Articulos.get(i).getRecarga_contador_numero() ==1) tmp_cashless_counter_1=(long) (tmp_cashless_counter_1+(this.mis_Articulos.get(i).getRecarga_contador_uds()* this.mis_Articulos.get(i).getQuantity()));
                    if (this.mis_Articulos.get(i).getRecarga_contador_numero() ==2) tmp_cashless_counter_2=(long) (tmp_cashless_counter_2+(this.mis_Articulos.get(i).getRecarga_contador_uds()* this.mis_Articulos.get(i).getQuantity()));
                    if (this.mis_Articulos.get(i).getRecarga_contador_numero() ==3) tmp_cashless_counter_3=(long) (tmp_cashless_counter_3+(this.mis_Articulos.get(i).getRecarga_contador_uds()* this.mis_Articulos.get(i).getQuantity()));
                    if (this.mis_Articulos.get(i).getRecarga_contador_numero() ==4) tmp_cashless_counter_4=(long) (tmp_cashless_counter_4+(this.mis_Articulos.get(i).getRecarga_contador_uds()* this.mis_Articulos.get(i).getQuantity()));
                    AppLog.d(TAG, "necesito_recargar-> articulo encontrado!?" + String.valueOf(cashless_to_charge) + " plu" + this.mis_Articulos.get(i).getNombre() +  " plu"+ this.mis_Articulos.get(i).getNombreNormal());
                    AppLog.d(TAG, "necesito_recargar-> articulo tmp_cashless_counter_1 ?" + String.valueOf(tmp_cashless_counter_1));
                    AppLog.d(TAG, "necesito_recargar-> articulo tmp_cashless_counter_2 ?" + String.valueOf(tmp_cashless_counter_2));
                    AppLog.d(TAG, "necesito_recargar-> articulo tmp_cashless_counter_3 ?" + String.valueOf(tmp_cashless_counter_3));
                    AppLog.d(TAG, "necesito_recargar-> articulo tmp_cashless_counter_4 ?" + String.valueOf(tmp_cashless_counter_4));
                    AppLog.d(TAG, "necesito_recargar-> articulo recargado=" + this.mis_Articulos.get(i).getRecargado() + " recargado_regalo="+this.mis_Articulos.get(i).getRecargado_regalo());
                    this.mis_cashless.add(nuevo_cashless);
                } else {
                    // Non-recharge lines have their recharge amounts zeroed, so a line that
                    // stopped being a recharge does not keep old values.
                    this.mis_Articulos.get(i).setRecargado(0);
                    this.mis_Articulos.get(i).setRecargado_regalo(0);
                    AppLog.d(TAG, "Tipo recarga: no es OK :");
                    AppLog.d(TAG, "Tipo recarga: no es OK en contador :" + this.mis_Articulos.get(i).getPago_contador());
                    if(this.mis_Articulos.get(i).getPago_contador().equals("")) {
                        this.se_puede_pagar_con_token = false;
                        // el articulo seguiria igual
                    } else {
                        try {
                            if(this.mis_Articulos.get(i).getPago_contador_qty()!=0) {
                                // Token units for the same counter accumulate across lines; a new
                                // counter key starts at qty times quantity.
                                if (this.pagos_token.has(this.mis_Articulos.get(i).getPago_contador())) {
                                    long cantidad_actual_token = this.pagos_token.getLong(this.mis_Articulos.get(i).getPago_contador());
                                    this.pagos_token.put(this.mis_Articulos.get(i).getPago_contador(), cantidad_actual_token + (this.mis_Articulos.get(i).getPago_contador_qty() * this.mis_Articulos.get(i).getQuantity()));
                                    AppLog.d(TAG, "necesito_recargar pago token-> encontrado!?" + String.valueOf(cantidad_actual_token) + " plu" + this.mis_Articulos.get(i).getNombre() + " contador=" + this.mis_Articulos.get(i).getPago_contador());
                                } else {
                                    this.pagos_token.put(this.mis_Articulos.get(i).getPago_contador(), this.mis_Articulos.get(i).getPago_contador_qty() * this.mis_Articulos.get(i).getQuantity());
                                    AppLog.d(TAG, "necesito_recargar pago token-> nuevo!? plu" + this.mis_Articulos.get(i).getNombre() + " contador=" + this.mis_Articulos.get(i).getPago_contador());
                                    AppLog.d(TAG, "necesito_recargar pago token-> nuevo!? qty" + String.valueOf(this.mis_Articulos.get(i).getPago_contador_qty()) + " cantidad=" +this.mis_Articulos.get(i).getQuantity());
                                }
                                necesario = true;
                            }
                        } catch (JSONException e) {
                            necesario = true;
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        AppLog.d(TAG,"necesito_recargar->?"+ String.valueOf(cashless_to_charge));
        AppLog.d(TAG,"necesito_recargar->regalo?"+ String.valueOf(cashless_to_charge_free));
        AppLog.d(TAG,"necesito_recargar->coste?"+ String.valueOf(cashless_cost_to_charge));
        this.setCashless_to_charge(cashless_to_charge);
        this.setCashless_to_charge_free(cashless_to_charge_free);
        this.setCashless_cost_to_charge(cashless_cost_to_charge);
        this.setCashless_to_charge_counter_1(tmp_cashless_counter_1);
        this.setCashless_to_charge_counter_2(tmp_cashless_counter_2);
        this.setCashless_to_charge_counter_3(tmp_cashless_counter_3);
        this.setCashless_to_charge_counter_4(tmp_cashless_counter_4);
        return necesario;

    }

    /**
     * Returns true as soon as both a recharge and a regular non-deleted line have been seen.
     */
    public boolean hasMixedRechargeAndRegularItems() {
        boolean hasRecharge = false;
        boolean hasRegular = false;

        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            SellItem objeto = this.mis_Articulos.get(i);
            if (objeto == null || objeto.isBorrado()) {
                continue;
            }

            if (objeto.isTipo_recarga()) {
                hasRecharge = true;
            } else {
                hasRegular = true;
            }

            if (hasRecharge && hasRegular) {
                AppLog.d(TAG, "hasMixedRechargeAndRegularItems=true item="
                        + objeto.getNombre() + " recharge=" + objeto.isTipo_recarga());
                return true;
            }
        }

        return false;
    }

    /**
     * True when any non-deleted line is a recharge.
     */
    public boolean hasRechargeItems() {
        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            SellItem objeto = this.mis_Articulos.get(i);
            if (objeto == null || objeto.isBorrado()) {
                continue;
            }

            if (objeto.isTipo_recarga()) {
                return true;
            }
        }

        return false;
    }

    /**
     * False for an empty or fully deleted list, since hasRecharge must have been set.
     */
    public boolean hasOnlyRechargeItems() {
        boolean hasRecharge = false;

        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            SellItem objeto = this.mis_Articulos.get(i);
            if (objeto == null || objeto.isBorrado()) {
                continue;
            }

            if (!objeto.isTipo_recarga()) {
                return false;
            }

            hasRecharge = true;
        }

        return hasRecharge;
    }



    /**
     * Requires at least one payment; the last one added is serialized.
     */
    public JSONObject getJsonLastPayment() {
        TpvPayment nuevo = this.sellPayments.get(this.sellPayments.size() - 1);
        return nuevo.getJsonPaymentObj();
    }

    /**
     * Builds the v5 table payload for an open, proforma or closed table state. It recalculates
     * totals, stamps updated_tms with the current millis and sends changed lines. While the sale
     * is open and partial payments are not allowed, only new "tarjeta_aut" payments go out;
     * otherwise all payments do. A JSONException is printed and the partly built object is
     * returned.
     */
    public JSONObject getJsonV5SellTable(SharedPreferences preferences, boolean isCashDrawerOpen) {
        AppLog.i(TAG, "Preparando json Cloud V5 de mesa");

        JSONObject jsonSell = null;
        try {
            jsonSell = new JSONObject();

            String table_number = getVenta_mesa_numero();
            int table_number_int = MathFunctions.parseInt(table_number);
            int table_subtype = getVenta_mesa_subtipo();
            boolean is_proforma = isVenta_mesa() && venta_mesa_con_Proforma;

            long table_revision = Functions.timestampMiliSeconds();

            jsonSell.put("tpvgroup_id", TableLocalSyncManager.getSyncTpvgroupId());
            jsonSell.put("schema", "virtuapos.cloud.table.v5");
            jsonSell.put("payload_uuid", String.valueOf(uniqueID));
            jsonSell.put("payload_type", is_proforma ? "proforma" : "add_lines");

            // A table number above 0 uses the table option for the order number; any other value
            // uses the bar option.
            if (table_number_int > 0) {
                if (Globals.opt_Numero_pedido_Mesa)	jsonSell.put("numero_pedido", Globals.android_idtpv + "-" + getNumero_de_pedido());
            } else {
                if (Globals.opt_Numero_pedido_barra) jsonSell.put("numero_pedido", Globals.android_idtpv + "-" + getNumero_de_pedido());
            }

            String client_uuid = String.valueOf(Tpv.selectedCustomer.getCustomerUuid());
            String client_name = String.valueOf(Tpv.selectedCustomer.getCustomerName());
            String client_receq = String.valueOf(Tpv.selectedCustomer.getCustomerRecEq());
            calculateSellTotal();

            JSONObject table = new JSONObject();
            table.put("number", table_number_int);
            table.put("subtype", table_subtype);
            table.put("status", isVenta_mesa() ? (is_proforma ? "proforma" : "open") : "closed");
            table.put("revision", 0);
            table.put("updated_tms", table_revision);
            table.put("diners", MathFunctions.parseInt(getComensales()));
            table.put("waiter_id", MathFunctions.parseInt(Tpv.selectedWaiter.getId_camarero()));
            table.put("waiter_name_snapshot", Tpv.selectedWaiter.getNombre());
            table.put("customer_guid", client_uuid);
            table.put("customer_name_snapshot", client_name);
            table.put("customer_receq_snapshot", client_receq);
            table.put("proforma", is_proforma);
            // Adds the linked booking to the table object, so a reply can be read back through
            // restoreTableBookingLink.
            tableBookingLink.write(table, false);
            jsonSell.put("table", table);

            JSONObject totals = new JSONObject();
            totals.put("discount", getGlobalDiscount());
            totals.put("subtotal", getSellSubTotal());
            totals.put("tax_amount", getSellQuantityTax());
            totals.put("total", sellTotal);
            jsonSell.put("totals", totals);

            JSONArray articlesV5 = getJsonV5ItemsToSend(isCashDrawerOpen, Tpv.selectedCustomer.getCustomerRecEq());
            jsonSell.put("lines", articlesV5 == null ? new JSONArray() : articlesV5);

            JSONArray paymentsV5;
            // An empty array replaces null so the payments key is always present.
            if (!isVenta_finalizada() && !Globals.opt_allow_send_partial_table_payments) {
                paymentsV5 = getJsonV5PaymentArray(true);
            } else {
                paymentsV5 = getJsonV5PaymentArrayForClose();
            }
            jsonSell.put("payments", paymentsV5 == null ? new JSONArray() : paymentsV5);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppLog.d("json", jsonSell == null ? "null" : jsonSell.toString());

        return jsonSell;
    }

    /**
     * Snapshot local del estado de mesa que deben usar los cambios de grupo/camarero.
     *
     * Este JSON contiene todas las lineas y pagos locales, junto con las lineas
     * modificadas y los pagos nuevos pendientes.
     */
    public JSONObject getGroupChangeCheckpoint(SharedPreferences preferences) throws JSONException {
        // Metadatos actuales de mesa/caja, pero comanda completa
        JSONObject checkpoint = getJsonV5SellTable(preferences, false);
        // Replaces the lines with the full close set and the payments with every payment, new or
        // not, then lists the uuids of modified lines (nested ones included) and of new payments.
        checkpoint.put(
                "lines",
                getJsonV5ItemsToSendForClose(Tpv.selectedCustomer.getCustomerRecEq())
        );
        checkpoint.put("payments", getJsonV5PaymentArrayForClose());
        checkpoint.put("local_modified_lines", groupChangeModifiedLines(mis_Articulos));
        JSONArray local_new_payments = new JSONArray();
        for (TpvPayment payment : this.sellPayments) {
            if (payment.isNew_Payment()) {
                local_new_payments.put(payment.getPaymentUuid());
            }
        }
        checkpoint.put("local_new_payments", local_new_payments);
        return checkpoint;
    }

    /**
     * Walks the lines depth-first and lists each modified line's uuid before those of its nested
     * menu items.
     */
    private static JSONArray groupChangeModifiedLines(List<SellItem> lines) throws JSONException {
        JSONArray modified = new JSONArray();
        for (SellItem line : lines) {
            if (line.isModificado()) {
                modified.put(line.getItemUuid());
            }
            JSONArray nested = groupChangeModifiedLines(line.articulos_del_menu);
            for (int i = 0; i < nested.length(); i++) {
                modified.put(nested.get(i));
            }
        }
        return modified;
    }

    /**
     * Builds the v5 close payload. payload_uuid joins device id, subtype, table number,
     * "sale_close" and the sale uuid with colons, so repeated sends of the same close share one
     * key. Building the nested document may advance document counters in Globals, so each call can
     * consume a number.
     */
    public JSONObject getJsonV5SellClose(SharedPreferences preferences, boolean isCashDrawerOpen, Context context) {
        AppLog.i(TAG, "Preparando json Cloud V5 de cierre de venta");

        JSONObject jsonSell = new JSONObject();
        try {
            long close_tms = Functions.timestampMiliSeconds();
            Date closeDate = new Date();
            String endLocalDateTime = DateFormats.format("yyyy-MM-dd HH:mm:ss", closeDate);
            String endUtcDateTime = DateFormats.utcFormat("yyyy-MM-dd HH:mm:ss", closeDate);
            String table_number = getVenta_mesa_numero();
            int table_number_int = MathFunctions.parseInt(table_number);
            int table_subtype = getVenta_mesa_subtipo();
            String document_uuid = String.valueOf(uniqueID);
            String source_device_id = TableLocalSyncManager.getLocalDeviceId(context);
            String device_label = TableLocalSyncManager.getLocalDeviceLabel();
            // Marked synced only when this device is the local primary; otherwise pending_primary.
            String primary_sync_state = TableLocalSyncManager.isLocalPrimary(context) ? "synced" : "pending_primary";
            String payload_uuid = source_device_id + ":" + table_subtype + ":" + table_number_int + ":sale_close:" + document_uuid;

            jsonSell.put("tpvgroup_id", TableLocalSyncManager.getSyncTpvgroupId());
            jsonSell.put("world_id", Globals.android_world_id);
            jsonSell.put("schema", "virtuapos.sale.close.v5");
            jsonSell.put("payload_type", "close_sale");
            jsonSell.put("payload_uuid", payload_uuid);
            jsonSell.put("sale_uuid", document_uuid);
            jsonSell.put("source_device_id", source_device_id);
            jsonSell.put("device_label", device_label);
            jsonSell.put("android_idtpv", Globals.android_idtpv);
            jsonSell.put("table_revision", close_tms);
            jsonSell.put("primary_sync_state", primary_sync_state);
            jsonSell.put("cloud_sync_state", "synced");
            jsonSell.put("local_date_time", getLocalDateTime());
            jsonSell.put("utc_date_time", getUtcDateTime());
            jsonSell.put("end_local_date_time", endLocalDateTime);
            jsonSell.put("end_utc_date_time", endUtcDateTime);

            String client_uuid = String.valueOf(Tpv.selectedCustomer.getCustomerUuid());
            String client_name = String.valueOf(Tpv.selectedCustomer.getCustomerName());
            boolean client_receq = Tpv.selectedCustomer.getCustomerRecEq();
            // Totals are recalculated here, so the tax and total read inside the document builder
            // match.
            calculateSellTotal();

            JSONObject table = new JSONObject();
            table.put("number", table_number_int);
            table.put("subtype", table_subtype);
            table.put("status", "closed");
            table.put("revision", close_tms);
            table.put("updated_tms", close_tms);
            table.put("last_closed_tms", close_tms);
            table.put("last_closed_document_uuid", document_uuid);
            table.put("last_closed_by_device_id", source_device_id);
            table.put("diners", MathFunctions.parseInt(getComensales()));
            table.put("waiter_id", MathFunctions.parseInt(Tpv.selectedWaiter.getId_camarero()));
            table.put("waiter_name_snapshot", Tpv.selectedWaiter.getNombre());
            table.put("customer_guid", client_uuid);
            table.put("customer_name_snapshot", client_name);
            table.put("customer_receq_snapshot", client_receq);
            table.put("proforma", false);
            table.put("primary_sync_state", primary_sync_state);
            jsonSell.put("table", table);

            JSONObject totals = new JSONObject();
            totals.put("discount", getGlobalDiscount());
            totals.put("subtotal", getSellSubTotal());
            totals.put("tax_amount", getSellQuantityTax());
            totals.put("tax1_amount", sellQuantityTax1);
            totals.put("tax2_amount", sellQuantityTax2);
            totals.put("tax3_amount", 0);
            totals.put("total", sellTotal);
            jsonSell.put("totals", totals);

            jsonSell.put("document", getJsonV5SaleCloseDocument(preferences, isCashDrawerOpen, document_uuid, source_device_id, close_tms, endLocalDateTime, endUtcDateTime));

            JSONArray articlesV5 = getJsonV5ItemsToSendForClose(Tpv.selectedCustomer.getCustomerRecEq());
            jsonSell.put("lines", articlesV5 == null ? new JSONArray() : articlesV5);

            JSONArray paymentsV5 = getJsonV5PaymentArrayForClose();
            jsonSell.put("payments", paymentsV5 == null ? new JSONArray() : paymentsV5);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppLog.d("json", jsonSell.toString());

        return jsonSell;
    }

    /**
     * Numbers the closed document, only when cloud is connected and the drawer is closed. A total
     * with tip of zero, or a recharge-only sale, becomes a delivery note and its note counter is
     * advanced. Otherwise a non-zero total without tip becomes a ticket with a chained hash. A
     * sale of 0 with a 2.00 tip fits neither branch and gets empty names.
     */
    private JSONObject getJsonV5SaleCloseDocument(SharedPreferences preferences,
                                                  boolean isCashDrawerOpen,
                                                  String document_uuid,
                                                  String source_device_id,
                                                  long close_tms,
                                                  String endLocalDateTime,
                                                  String endUtcDateTime) throws JSONException {
        JSONObject document = new JSONObject();
        document.put("tpv_id", MathFunctions.parseInt(String.valueOf(Globals.android_idtpv)));
        document.put("document_uuid", document_uuid);
        document.put("closed_tms", close_tms);
        document.put("date", endLocalDateTime);
        document.put("utc_date", endUtcDateTime);
        document.put("closed_by_device_id", source_device_id);
        document.put("total", sellTotal);
        document.put("subtotal", getSellSubTotal());
        document.put("tax_amount", getSellQuantityTax());
        document.put("discount", getGlobalDiscount());

        String document_number = "";
        String document_name = "";
        if (Globals.versionCloudConnected && !isCashDrawerOpen) {
            // A zero total with tip, or a sale with only recharge lines, becomes a delivery note.
            boolean isAlbaran = getSellTotal(true) == 0 || hasOnlyRechargeItems();
            if (isAlbaran) {
                // The note number is read without advancing, used for the name, then advanced by
                // the second call below.
                document_number = Globals.getNoteDocumentNumber(preferences, false);
                document_name = Globals.getAlbaranDocumentNumberComplete(document_number);
                AppLog.d(TAG, "VERIFACTU_V5_CLOSE:creating ALBARAN documentName=" + document_name
                        + " documentToRefund=" + Globals.documentToRefund
                        + " rechargeOnly=" + hasOnlyRechargeItems()
                        + " sellTotal=" + getSellTotal(true)
                        + " totalPagado=" + getTotal_Pagado()
                        + " totalPagadoAut=" + Total_Pagado_aut
                        + " ventaFinalizada=" + isVenta_finalizada());
                Globals.setLastClosedDocument("albaran", document_name);
                Globals.getNoteDocumentNumber(preferences, true);
                document.put("document_kind","delivery_note");
            }

            // Tickets need a non-zero total without tip, so a tip-only amount never creates one.
            if (getSellTotal(false) != 0 && !isAlbaran) {
                document.put("document_kind","ticket");
                document.put("verifactu_active", Globals.veriFactuActive);
                document.put("verifactu_confirmed", Globals.veriFactuConfirmed);
                document.put("verifactu_auto_send", Globals.veriFactuAutoSend);
                document.put("verifactu_production", Globals.veriFactuProduction);
                String verifactuDate = Globals.getFormattedDate();
                Globals.veriFactuDocumentYear = Globals.getFormattedYear();
                String verifactuIsoDate = Globals.getFormattedISODate();
                // The tax quote is taken before the recalculation and the total after; the caller
                // recalculated just before, so both match here.
                String taxQuote = Money.formatForJson(getSellQuantityTax());
                calculateSellTotal();
                String totalAmount = Money.formatForJson(sellTotal);
                document.put("verifactu_nif", Globals.veriFactuNif);
                document.put("verifactu_serial", Globals.veriFactuDocumentSerial);
                document.put("verifactu_year", Globals.veriFactuDocumentYear);
                document.put("verifactu_date", verifactuDate);
                document.put("verifactu_total_quote", taxQuote);
                document.put("verifactu_total", totalAmount);
                document.put("verifactu_iso_date", verifactuIsoDate);
                document_name = Globals.getVeriFactuDocumentNumberComplete();
                document_number = Globals.getVeriFactuDocumentNumber(preferences, true);
                document.put("verifactu_document_number", document_number);
                document.put("verifactu_document_name", document_name);
                document.put("verifactu_last_hash", Globals.veriFactuLastHash);
                document.put("verifactu_last_document", Globals.veriFactuLastDoc);
                document.put("verifactu_last_document_date", Globals.veriFactuLastDocDate);

                // Document type depends on whether the selected customer passes isVeriFactuValid.
                String verifactu_document_type = Tpv.selectedCustomer.isVeriFactuValid() ? "F1" : "F2";
                document.put("verifactu_document_type", verifactu_document_type);
                // The hash covers type, name, both dates, total and tax. The previous hash,
                // document and date were written into the document first, then replaced in Globals
                // so the next document chains from this one, and preferences are saved.
                String verifactuHash = Globals.getVeriFactuHash(verifactu_document_type, document_name, verifactuDate, verifactuIsoDate, totalAmount, taxQuote);
                document.put("verifactu_hash", verifactuHash);
                Globals.veriFactuLastHash = verifactuHash;
                Globals.veriFactuLastDoc = document_name;
                Globals.veriFactuLastDocDate = verifactuDate;
                Globals.setLastClosedDocument("ticket", document_name);
                Globals.savePreferences(preferences);
            }
        }

        document.put("document_name", document_name);
        document.put("document_number", document_number);
        return document;
    }

    /**
     * Builds the legacy sale payload with Spanish keys and the same document numbering as the v5
     * close. Payments: a finished sale sends all new payments with Total_Pagado. An open sale on
     * cloud sends all or only "tarjeta_aut" payments by option, with the matching paid total. An
     * open local sale with the option off sends no fdp key.
     */
    public JSONObject getJsonSell(SharedPreferences preferences ,boolean isCashDrawerOpen) {
        AppLog.i(TAG, "cPreparando json  de venta");
        JSONObject jsonSell = null;
        AppLog.d(TAG, "CLS Cliente " + String.valueOf(Tpv.selectedCustomer.getCustomerId()));
        AppLog.d(TAG, "CLS Cliente " + Tpv.selectedCustomer.getCustomerPhone());
        AppLog.d(TAG, "CLS Cliente " + Tpv.selectedCustomer.getCustomerNifCif());
        AppLog.d(TAG, "CLS Cliente " + Tpv.selectedCustomer.getCustomerUuid());
        try {
            jsonSell = new JSONObject();

            Date closeDate = new Date();

            jsonSell.put("localDateTime", getLocalDateTime());
            jsonSell.put("utcDateTime", getUtcDateTime());
            jsonSell.put("endLocalDateTime", DateFormats.format("yyyy-MM-dd HH:mm:ss", closeDate));
            jsonSell.put("endUtcDateTime", DateFormats.utcFormat("yyyy-MM-dd HH:mm:ss", closeDate));

            jsonSell.put("mesa_numero", getVenta_mesa_numero());
            jsonSell.put("mesa_subtipo", getVenta_mesa_subtipo());
            tableBookingLink.write(jsonSell, false);
            // A non-table sale reports "-1", so it takes the bar option for the order number.
            if (Integer.valueOf(getVenta_mesa_numero())>0) {
                if (Globals.opt_Numero_pedido_Mesa)	jsonSell.put("numero_pedido", Globals.android_idtpv + "-" + getNumero_de_pedido());
            } else {
                if (Globals.opt_Numero_pedido_barra) jsonSell.put("numero_pedido", Globals.android_idtpv + "-" + getNumero_de_pedido());
            }

            if (Globals.versionCloudConnected) {
                if (!isCashDrawerOpen) {
                    boolean isAlbaran = getSellTotal(true) == 0 || hasOnlyRechargeItems();
                    if (isAlbaran) {
                        String albaranName = Globals.getAlbaranDocumentNumberComplete(Globals.getNoteDocumentNumber(preferences, false));

                        AppLog.d(TAG, "VERIFACTU_JSON_SELL:creating ALBARAN documentName=" + albaranName
                                + " documentToRefund=" + Globals.documentToRefund
                                + " rechargeOnly=" + hasOnlyRechargeItems()
                                + " sellTotal=" + getSellTotal(true)
                                + " totalPagado=" + getTotal_Pagado()
                                + " totalPagadoAut=" + Total_Pagado_aut
                                + " ventaFinalizada=" + isVenta_finalizada());
                        Globals.setLastClosedDocument("albaran", albaranName);
                        Globals.getNoteDocumentNumber(preferences, true);
                        jsonSell.put("veriFactuDocumentName", albaranName);
                    }

                    if (getSellTotal(false) != 0 && !isAlbaran) {
                        jsonSell.put("verifactuActive", Globals.veriFactuActive);
                        jsonSell.put("verifactuConfirmed", Globals.veriFactuConfirmed);
                        jsonSell.put("veriFactuAutoSend", Globals.veriFactuAutoSend);
                        jsonSell.put("veriFactuProduction", Globals.veriFactuProduction);

                        String veriFactuDate = Globals.getFormattedDate();
                        Globals.veriFactuDocumentYear = Globals.getFormattedYear();
                        String invoiceDateIso = Globals.getFormattedISODate();
                        // The tax quote here is whatever the last calculateSellTotal left, since
                        // this method recalculates only afterwards.
                        String taxQuote = Money.formatForJson(getSellQuantityTax());
                        calculateSellTotal();
                        String totalAmount = Money.formatForJson(sellTotal);
                        jsonSell.put("veriFactuNif", Globals.veriFactuNif);
                        jsonSell.put("veriFactuSerial", Globals.veriFactuDocumentSerial);
                        jsonSell.put("veriFactuYear", Globals.veriFactuDocumentYear);
                        jsonSell.put("veriFactuDate", veriFactuDate);
                        jsonSell.put("veriFactuTotalQuote", taxQuote);
                        jsonSell.put("veriFactuTotal", totalAmount);
                        jsonSell.put("veriFactuIsoDate", invoiceDateIso);

                        String veriFactuName = Globals.getVeriFactuDocumentNumberComplete();
                        String veriFactuDocNumber = Globals.getVeriFactuDocumentNumber(preferences, true);
                        jsonSell.put("veriFactuDocumentNumber", veriFactuDocNumber);
                        jsonSell.put("veriFactuDocumentName", veriFactuName);
                        jsonSell.put("veriFactuLastHash", Globals.veriFactuLastHash);
                        jsonSell.put("veriFactuLastDoc", Globals.veriFactuLastDoc);
                        jsonSell.put("veriFactuLastDocDate", Globals.veriFactuLastDocDate);

                        String veriFactuDocType = Tpv.selectedCustomer.isVeriFactuValid() ? "F1" : "F2";
                        jsonSell.put("veriFactuDocumentType", veriFactuDocType);
                        String veriFactuHash = Globals.getVeriFactuHash(veriFactuDocType, veriFactuName, veriFactuDate, invoiceDateIso, totalAmount, taxQuote);
                        jsonSell.put("veriFactuHash", veriFactuHash);

                        // Recordamos la ultima factura emitida
                        Globals.veriFactuLastHash = veriFactuHash;
                        Globals.veriFactuLastDoc = veriFactuName;
                        Globals.veriFactuLastDocDate = veriFactuDate;
                        Globals.setLastClosedDocument("ticket", veriFactuName);
                        Globals.savePreferences(preferences);
                    }
                }
            }

            jsonSell.put("cliente_id", String.valueOf(Tpv.selectedCustomer.getCustomerId()));
            jsonSell.put("cliguid", String.valueOf(Tpv.selectedCustomer.getCustomerUuid()));
            jsonSell.put("uniqueID", String.valueOf(uniqueID));
            jsonSell.put("cliente_nombre", String.valueOf(Tpv.selectedCustomer.getCustomerName()));
            jsonSell.put("cliente_receq", String.valueOf(Tpv.selectedCustomer.getCustomerRecEq()));

            jsonSell.put("factura", MathFunctions.Bool_to_Str(factura));
            jsonSell.put("mesa_activa", MathFunctions.Bool_to_Str(isVenta_mesa()));
            jsonSell.put("comensales", getComensales());
            jsonSell.put("descuento", getGlobalDiscount());
            calculateSellTotal();
            jsonSell.put("total", sellTotal);
            jsonSell.put("subtotal", getSellSubTotal());
            jsonSell.put("impuestos", getSellQuantityTax());
            jsonSell.put("id_camarero", Tpv.selectedWaiter.getId_camarero());

            // A null array means nothing to send, so the articulos key is left out.
            JSONArray myJsonarray = getJsonItemsToSend(isCashDrawerOpen, Tpv.selectedCustomer.getCustomerRecEq());
            if (myJsonarray != null) {
                jsonSell.put("articulos", myJsonarray);
            }

            // Si se paga por completo, enviamos tarjeta y efectivo
            if (isVenta_finalizada()) {
                jsonSell.put("fdp", get_Payment_Json_Array(false));
                jsonSell.put("fdp_pagado", Total_Pagado);
            } else if (Globals.versionCloudConnected) {
                // Si se permiten pagos parciales se envian todos; si no, solo los de tarjeta aut
                if (Globals.opt_allow_send_partial_table_payments) {
                    jsonSell.put("fdp", get_Payment_Json_Array(false));
                    jsonSell.put("fdp_pagado", Total_Pagado);
                } else {
                    jsonSell.put("fdp", get_Payment_Json_Array(true));
                    jsonSell.put("fdp_pagado", Total_Pagado_aut);
                }
            } else {
                if (Globals.opt_allow_send_partial_table_payments) { // Si es cliente local, se envian todos los pagos
                    jsonSell.put("fdp", get_Payment_Json_Array(false));
                    jsonSell.put("fdp_pagado", Total_Pagado);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLog.d("json", jsonSell.toString());
        return jsonSell;
    }

    /**
     * Deleted lines are sent only if already stored (idd above 0); deleted unsent lines are left
     * out. Lines for which getJsonSellLine returns null are skipped, and null is returned when
     * nothing qualifies.
     */
    private JSONArray getJsonItemsToSend(boolean isCashDrawerOpen, boolean client_receq) {
        AppLog.i(TAG, "Preparando  JSON DATA Articulos de la mesa:" + getVenta_mesa_numero());

        JSONArray myJsonarray = null;
        myJsonarray = new JSONArray();
        boolean enviado = false;

        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            JSONObject jsonArticulo= this.mis_Articulos.get(i).getJsonSellLine(client_receq);
            if (jsonArticulo!=null) {
                if (this.mis_Articulos.get(i).isBorrado()) {
                    if (this.mis_Articulos.get(i).getIdd() > 0) {
                        AppLog.i(TAG, "Preparando  JSON DATA Articulos borrado enviado" + String.valueOf(this.mis_Articulos.get(i).getIdd()));
                        myJsonarray.put(jsonArticulo);
                        enviado=true;
                    } else {
                        AppLog.i(TAG, "Preparando  JSON DATA Articulos borrado NP enviado");
                    }
                } else {
                    myJsonarray.put(jsonArticulo);
                    enviado=true;
                }
            }
        }
        if(enviado) {
            return myJsonarray;
        } else {
            AppLog.i(TAG,"NO SE ENVIAN ARITULOS EN LA VENTA");
            return null;
        }
    }

    /**
     * Deleted lines are sent only when TableLocalSyncManager.shouldSendDeletedCloudV5Line allows
     * it; lines for which getJsonV5SellLine returns null are skipped, and null is returned when
     * nothing qualifies.
     */
    private JSONArray getJsonV5ItemsToSend(boolean isCashDrawerOpen, boolean client_receq) {
        AppLog.i(TAG, "Preparando Cloud V5 JSON DATA Articulos de la mesa:" + getVenta_mesa_numero());

        JSONArray myJsonarray = new JSONArray();
        boolean enviado = false;

        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            JSONObject jsonArticulo = this.mis_Articulos.get(i).getJsonV5SellLine(client_receq);
            if (jsonArticulo != null) {
                if (this.mis_Articulos.get(i).isBorrado()) {
                    if (TableLocalSyncManager.shouldSendDeletedCloudV5Line(Tpv.activity, this, this.mis_Articulos.get(i))) {
                        myJsonarray.put(jsonArticulo);
                        enviado = true;
                    }
                } else {
                    myJsonarray.put(jsonArticulo);
                    enviado = true;
                }
            }
        }

        if (enviado) {
            return myJsonarray;
        } else {
            AppLog.i(TAG, "NO SE ENVIAN ARTICULOS CLOUD V5 EN LA VENTA");
            return null;
        }
    }

    /**
     * Sends every line for which getJsonV5SellLineForClose returns an object, deleted or not; null
     * is returned when there are none.
     */
    private JSONArray getJsonV5ItemsToSendForClose(boolean client_receq) {
        AppLog.i(TAG, "Preparando Cloud V5 JSON DATA cierre de venta:" + getVenta_mesa_numero());

        JSONArray myJsonarray = new JSONArray();
        boolean enviado = false;

        for (int i = 0; i < this.mis_Articulos.size(); i++) {
            JSONObject jsonArticulo = this.mis_Articulos.get(i).getJsonV5SellLineForClose(client_receq);
            if (jsonArticulo != null) {
                myJsonarray.put(jsonArticulo);
                enviado = true;
            }
        }

        if (enviado) {
            return myJsonarray;
        } else {
            AppLog.i(TAG, "NO SE ENVIAN ARTICULOS CLOUD V5 EN EL CIERRE");
            return null;
        }
    }

    /**
     * Same filter as get_Payment_Json_Array, serializing with getJsonV5PaymentObj instead.
     */
    public JSONArray getJsonV5PaymentArray(boolean solo_tarjeta_aut){
        JSONArray pagos=new JSONArray();
        boolean retorno=false;
        for(int i=0;i<this.sellPayments.size();i++){
            Boolean cumple_condicion=true;
            if(this.sellPayments.get(i).isNew_Payment()) {
                if(solo_tarjeta_aut){
                    cumple_condicion=false;
                    TpvPayment pago = this.sellPayments.get(i);
                    if(pago.getFdp_nombre().equals("tarjeta_aut")) cumple_condicion=true;
                }
                if(cumple_condicion) {
                    JSONObject pago_json=this.sellPayments.get(i).getJsonV5PaymentObj();
                    if(pago_json!=null) {
                        pagos.put(pago_json);
                        retorno = true;
                    }
                }
            }
        }
        if(retorno) return pagos;
        else return null;
    }

    /**
     * Serializes every payment, new or old, that returns an object; null when none does.
     */
    public JSONArray getJsonV5PaymentArrayForClose(){
        JSONArray pagos=new JSONArray();
        boolean retorno=false;
        for(int i=0;i<this.sellPayments.size();i++){
            JSONObject pago_json=this.sellPayments.get(i).getJsonV5PaymentObj();
            if(pago_json!=null) {
                pagos.put(pago_json);
                retorno = true;
            }
        }
        if(retorno) return pagos;
        else return null;
    }

    /**
     * Copies the authorisation code, date and id from the Uri query; Uri.getQueryParameter returns
     * null for a missing key. The whole Uri string is kept as nfc_all_data.
     */
    private static void applyNfcUriTransaction(TpvPayment pago, Uri intentdata) {
        pago.setTransactionAuthorization(intentdata.getQueryParameter("authorisationCode"));
        pago.setTransactionDate(intentdata.getQueryParameter("transactionDate"));
        pago.setTransactionId(intentdata.getQueryParameter("transactionId"));
        pago.setNfc_all_data(String.valueOf(intentdata));
    }


    /** Reads the booking link that a table reply carries (a missing id unlinks). */
    public void restoreTableBookingLink(JSONObject table) {
        tableBookingLink = TableBookingLink.read(table);
    }

    /**
     * Booking id of the current link; initializeSell resets the link to TableBookingLink.EMPTY.
     */
    public long getTableBookingId() {
        return tableBookingLink.id;
    }

    /**
     * Replaces any previous link; it is written into the next table payload.
     */
    public void setTableBookingLink(long bookingId, String bookingName) {
        tableBookingLink = new TableBookingLink(bookingId, bookingName);
    }
}
