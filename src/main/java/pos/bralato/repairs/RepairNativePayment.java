/*
 * Takes payment for a repair document through the point-of-sale sale screen, either as a manual
 * payment confirmed by the cashier or as card payments taken on a terminal and then posted one by
 * one. start binds the static state to the current sale's unique id; intercept then receives every
 * key from that screen and routes it. collect posts one manual payment, and postNativePayments
 * posts the terminal payments in sequence. Every path ends in leave, which clears the shared state
 * and reopens RepairsActivity with the latest document and flags telling whether a payment was
 * saved or its outcome is uncertain.
 */
package pos.bralato.repairs;

import Pridario.TpvPayment;

import android.app.Activity;
import android.content.Intent;

import com.app.R;

import controles.Tpv;
import controles.Visor;

import functions.DialogFunctions;
import functions.Functions;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.GlobalProcess;
import pos.bralato.Globals;

final class RepairNativePayment {
    /**
     * Shared static state for one payment at a time; document and saleUuid are set by start and
     * cleared by leave, and document is replaced after each posted terminal payment so the next
     * request carries the new revision.
     */
    private static RepairDocument document;
    private static String saleUuid = "";
    /**
     * True while a request or its confirmation dialog is pending; intercept swallows every key
     * meanwhile so no second payment can start.
     */
    private static boolean busy;
    /**
     * Empty for manual payment; holds the terminal provider key once a card payment has been
     * prepared, which changes how intercept and leave behave.
     */
    private static String nativeProvider = "";

    /**
     * Refuses to start unless the current sale is empty, has no payments and is not a table sale,
     * because terminal payments are collected on that sale and posted from its payment list. The
     * host activity is closed after the prompt so the sale screen handles input.
     */
    static void start(Activity host, RepairDocument loaded) {
        if (Tpv.currentSell == null || Tpv.activity == null || Tpv.currentSell.sellHasData()
                || Tpv.currentSell.getPaymentCount() > 0 || Tpv.currentSell.isVenta_mesa()) {
            DialogFunctions.InfoDialog(host, "Composturas", "Termina la venta actual antes de cobrar la compostura.");
            return;
        }
        if (!loaded.allowed("can_record_payment")) {
            return;
        }
        document = loaded;
        // Remembering the sale id lets active() notice when the sale screen has moved to another
        // sale, after which intercept stops handling keys.
        saleUuid = Tpv.currentSell.getuniqueID();
        busy = false;
        nativeProvider = "";
        prompt();
        host.finish();
    }

    private static boolean active() {
        return document != null && Tpv.currentSell != null && saleUuid.equals(Tpv.currentSell.getuniqueID());
    }

    /**
     * Puts the amount question and the document's pending balance on the display and switches the
     * screen into amount-entry mode, leaving the amount field empty so an empty entry means the
     * full pending amount.
     */
    private static void prompt() {
        Tpv.mi_visor.setCurrentVisorTextValue1("");
        Tpv.mi_visor.setCurrentVisorStringQuestion(Tpv.activity.getString(R.string.tpv_pregunta_pagado), Visor.QuestionType.NOTHING);
        Tpv.mi_visor.Cadena_Visor(document.reference() + " · Pendiente " + document.amount("pending_collection").toPlainString() + " €", Tpv.mi_visor.getCurrentVisorStringQuestion());
        Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_peticion_importe_pago;
        Tpv.montar_botonera_funciones("2", false);
        Tpv.botonera_Mostrar_Botonera_Funciones(false);
        Tpv.botonera_Mostrar_Botonera_Pad_Numerico(false, false, false);
    }

    /**
     * Returns false only when no repair payment is active, so false means the key was not consumed
     * here. The order of checks matters: busy is tested first, and the two terminal callbacks come
     * before the provider check so they still run once a card payment is underway.
     */
    static boolean intercept(Activity host, String key) {
        if (!active()) {
            return false;
        }
        if (busy) {
            return true;
        }
        if (key.equals("after_payment")) {
            postNativePayments(host, 0);
            return true;
        }
        if (key.equals("native_return")) {
            // Coming back from the terminal with no payment on the sale means nothing was charged,
            // so manual selection is offered again.
            if (Tpv.currentSell.getPaymentCount() == 0) {
                nativeProvider = "";
                prompt();
            }
            return true;
        }
        // Once a terminal payment has been prepared, every other key is ignored, and escape only
        // leaves after confirmation, marking the outcome uncertain because the terminal may have
        // charged the card.
        if (!nativeProvider.isEmpty()) {
            if (key.equals("escape")) {
                DialogFunctions.askQuestionWithCallback(host, "Composturas", "Comprueba el resultado en el datáfono antes de volver a cobrar. ¿Salir para revisar el cobro manualmente?", "Revisar cobro", "Volver", () -> leave(host, document.json, false, true), () -> {});
            }
            return true;
        }
        if (key.startsWith("native_card:")) {
            // Removes the twelve-character prefix, leaving the provider key.
            return prepareNativeCard(host, key.substring(12));
        }
        if (key.equals("function:700506")) {
            Tpv.pulsado_pago_directo_CGPSmartphoneTPV();
            return true;
        }
        if (key.equals("escape")) {
            leave(host, document.json, false, false);
            return true;
        }
        if (key.equals("total")) {
            collect(host, 0);
            return true;
        }
        if (key.equals("function:CREDITCARD")) {
            Tpv.loadPaymentMethods();
            GlobalProcess.showPaymentSelectionDialog(host);
            return true;
        }
        if (key.startsWith("function:FDP")) {
            try {
                // Removes the twelve-character prefix and parses the rest as the payment method
                // id; id 0 means the cash method chosen by selectMethod.
                collect(host, Integer.parseInt(key.substring(12)));
            } catch (NumberFormatException ignored) {
                DialogFunctions.InfoDialog(host, "Composturas", "Forma de pago no válida.");
            }
            return true;
        }
        // Any other key is consumed with an explanation, so items cannot be added to the sale
        // while a repair payment is active.
        DialogFunctions.InfoDialog(host, "Composturas", key.equals("payment") || key.startsWith("function:")
                ? "Selecciona una forma de pago de la botonera. Los vales, saldos e invitaciones necesitan su circuito específico; no se registran como dinero recibido."
                : "Termina o sal del cobro antes de añadir artículos.");
        return true;
    }

    /**
     * Builds the request before asking for confirmation and only sends it from the Confirm
     * callback. For example, with an empty display and 25.00 pending, the amount is 25.00; "10,5"
     * gives 10.50. Any validation failure from selectMethod or parse lands in the catch and shows
     * its message.
     */
    private static void collect(Activity host, int methodId) {
        try {
            JSONObject method = selectMethod(document.json.optJSONArray("payment_methods"), methodId);
            String visor = Tpv.mi_visor.getCurrentVisorTextValue1();
            if (visor.isEmpty()) {
                visor = document.amount("pending_collection").toPlainString();
            }
            BigDecimal amount = RepairPaymentAmount.parse(visor, document.amount("pending_collection"));
            TpvPayment payment = new TpvPayment();
            payment.setPaymentMethodId(method.getInt("id"));
            payment.setImporte(amount.doubleValue());
            // The expected revision is sent with the request, and the amount is written back as a
            // plain two-decimal string so the posted value matches the checked one exactly.
            JSONObject request = RepairApi.payload().put("document_id", document.id).put("expected_revision", document.revision).put("confirmed", true).put("payment", payment.getJsonPaymentObj().put("importe", amount.toPlainString()));
            busy = true;
            String message;
            // Payment types 7 and 2 get their own wording; every other allowed type gets the
            // generic question.
            if (method.optInt("paymenttype_id") == 7) {
                message = "¿Confirmas que el cargo bancario de " + amount.toPlainString() + " € mediante " + method.optString("name") + " ya se ha cobrado? No lo uses para un cargo pendiente.";
            } else if (method.optInt("paymenttype_id") == 2) {
                message = "¿Ya has cobrado " + amount.toPlainString() + " € con " + method.optString("name") + "? Este botón registra un pago manual; no realiza el cobro en el datáfono.";
            } else {
                message = "¿Has recibido " + amount.toPlainString() + " € mediante " + method.optString("name") + "?";
            }
            DialogFunctions.askQuestionWithCallback(host, "Composturas", message + " Se facturará este importe.", "Confirmar", "Volver",
                    () -> new RepairApi(host).call("repair_record_payment", request, (response, error, uncertain) -> {
                busy = false;
                if (error != null) {
                    if (uncertain) {
                        leave(host, document.json, false, true);
                    } else {
                        DialogFunctions.InfoDialog(host, "Composturas", error);
                    }
                    return;
                }
                try {
                    leave(host, new RepairDocument(response).json, true, false);
                } catch (JSONException e) {
                    // A response that cannot be read as a document is treated as uncertain, since
                    // the server answered without an error.
                    leave(host, document.json, false, true);
                }
            }), () -> busy = false);
        } catch (Exception problem) {
            busy = false;
            DialogFunctions.InfoDialog(host, "Composturas", problem.getMessage() == null
                    ? "No se pudo preparar el cobro." : problem.getMessage());
        }
    }

    /**
     * Returns true to consume the key (unsupported or invalid amount) and false to let the key
     * through. A provider that is not ready also returns false but leaves nativeProvider empty, so
     * the payment is not treated as a terminal payment.
     */
    private static boolean prepareNativeCard(Activity host, String provider) {
        JSONObject capabilities = document.json.optJSONObject("payment_capabilities");
        if (capabilities == null || !capabilities.optBoolean("native_card_result")) {
            DialogFunctions.InfoDialog(host, "Composturas", "Actualiza la conexión con VirtuaPOS para utilizar el datáfono en Composturas.");
            return true;
        }
        if (provider.equals("dojo") && (!Globals.dojoPaymentActive || !Globals.dojoPaymentInitialized)) {
            return false;
        }
        if (provider.equals("cgp") && !Globals.cgp_registered) {
            return false;
        }
        if (provider.equals("bralato") && !Functions.isPackageExisted(host, "com.bralato.payment")) {
            return false;
        }
        try {
            String visor = Tpv.mi_visor.getCurrentVisorTextValue1();
            BigDecimal amount = RepairPaymentAmount.parse(visor.isEmpty() ? document.amount("pending_collection").toPlainString() : visor, document.amount("pending_collection"));
            // Writes the validated amount back to the display, so the empty case becomes the full
            // pending amount before the key continues.
            Tpv.mi_visor.setCurrentVisorTextValue1(amount.toPlainString());
            nativeProvider = provider;
            return false;
        } catch (Exception problem) {
            DialogFunctions.InfoDialog(host, "Composturas", problem.getMessage());
            return true;
        }
    }

    /**
     * Posts the sale's payments one at a time: each success replaces document, so the next request
     * uses its new revision and pending balance, then recurses with index + 1. When index reaches
     * the payment count, it leaves with saved set. Any failure stops the chain and leaves as
     * uncertain, because earlier payments may already be recorded.
     */
    private static void postNativePayments(Activity host, int index) {
        if (nativeProvider.isEmpty() || Tpv.currentSell.getPaymentCount() == 0) {
            nativeProvider = "";
            prompt();
            return;
        }
        if (index >= Tpv.currentSell.getPaymentCount()) {
            leave(host, document.json, true, false);
            return;
        }
        try {
            TpvPayment payment = Tpv.currentSell.sellPayments.get(index);
            // The amount is checked against the pending balance of the latest document, so
            // together the payments cannot exceed what was pending at the start.
            BigDecimal amount = RepairPaymentAmount.parse(BigDecimal.valueOf(payment.getImporte().doubleValue()).toPlainString(), document.amount("pending_collection"));
            JSONObject nativeResult = RepairNativeCardResult.validated(payment.getNfc_all_data(), amount);
            // The terminal result returned by RepairNativeCardResult.validated replaces the raw
            // data, and the fields are overwritten so the request carries the checked amount and
            // the provider key.
            JSONObject paymentJson = payment.getJsonPaymentObj().put("nfc_all_data", nativeResult.toString()).put("id_fdp", 0).put("nombre", "tarjeta_aut").put("importe", amount.toPlainString()).put("datafono_nombre", nativeProvider);
            JSONObject request = RepairApi.payload().put("document_id", document.id).put("expected_revision", document.revision).put("confirmed", true).put("payment", paymentJson);
            busy = true;
            new RepairApi(host).call("repair_record_payment", request, (response, error, uncertain) -> {
                if (error != null) {
                    busy = false;
                    leave(host, document.json, false, true);
                    return;
                }
                try {
                    document = new RepairDocument(response);
                    postNativePayments(host, index + 1);
                } catch (JSONException e) {
                    busy = false;
                    leave(host, document.json, false, true);
                }
            });
        } catch (Exception problem) {
            busy = false;
            leave(host, document.json, false, true);
        }
    }


    /**
     * Only types 1, 2, 3, 7 and 8 with a positive id are considered. Exactly one candidate must
     * match: two cash methods when id is 0, or a duplicated id, throw just like no match at all.
     * The exception message is shown directly by collect.
     */
    static JSONObject selectMethod(JSONArray methods, int id) throws JSONException {
        JSONObject fallback = null;
        int matches = 0;
        for (int index = 0; methods != null && index < methods.length(); index++) {
            JSONObject item = methods.getJSONObject(index);
            int type = item.optInt("paymenttype_id");
            if (type != 1 && type != 2 && type != 3 && type != 7 && type != 8 || item.optInt("id") <= 0) {
                continue;
            }
            // Cash (type 1) when no id is given, otherwise the exact method id
            if ((id == 0) ? type == 1 : item.optInt("id") == id) {
                fallback = item;
                matches++;
            }
        }
        if (fallback == null || matches != 1) {
            throw new IllegalArgumentException(id == 0 ? "Selecciona una forma de efectivo disponible en la" + " botonera." : "Esta forma de pago no está disponible para Composturas. Actualiza la" + " configuración si acabas de darla de alta.");
        }
        return fallback;
    }

    private static void leave(Activity host, JSONObject latest, boolean saved, boolean uncertain) {
        // Only terminal payments were added to the current sale, so only then is it initialised,
        // leaving no card payments behind on it.
        if (Tpv.currentSell != null && !nativeProvider.isEmpty()) {
            Tpv.currentSell.initializeSell();
        }
        document = null;
        saleUuid = "";
        busy = false;
        nativeProvider = "";
        Tpv.Pulsado_Escape();
        Intent back = new Intent(host, RepairsActivity.class).putExtra("payment_document", latest.toString()).putExtra("payment_recorded", saved).putExtra("payment_uncertain", uncertain);
        // CLEAR_TOP with SINGLE_TOP brings back the existing repairs screen, if there is one,
        // instead of stacking a new one.
        back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        host.startActivity(back);
    }
}
