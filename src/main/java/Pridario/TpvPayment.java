/*
 * Models one payment on a ticket: the payment method, the amount and any card-terminal transaction
 * data. The constructor gives each payment a random UUID, a creation time in milliseconds and sync
 * state "pending". setPaymentMethodId then fills the method name and type flags, either hard-coded
 * for id 0 or from the formas_de_pago table through the shared DatabaseProvider. Terminal data
 * arrives either from a terminal response via applyDatafonoResponseCore or from previously stored
 * JSON via applyStoredTransactionMetadata. Two serializers export the same state under different
 * key sets, and both read the globally selected waiter from Tpv.
 */
package Pridario;

import android.database.Cursor;

import controles.Tpv;

import belriNix.MathFunctions;
import belriNix.Money;

import functions.Functions;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;

public class TpvPayment {

    /**
     * True for payments built by the constructor; only setNew_Payment changes it.
     */
    private boolean new_Payment;
    /**
     * Identity and timestamp are fixed at construction, and their setters accept only non-blank or
     * positive replacements, so restoring from stored data never wipes them.
     */
    private String paymentUuid;
    private long createdTms;
    private String nfc_all_data;
    private String transactionType;
    private String transactionAuthorization;
    private String transactionId;
    private String transactionTerminal;
    private String transactionMerchantID;
    private String transactionDate;
    private String maskedPan;
    /**
     * Starts as "pending"; blank values passed to setSyncState are ignored.
     */
    private String syncState;
    private String autLine1;
    private String autLine2;
    private String autLine3;
    private String autLine4;

    String nombre_interno_clase = "clase Pagos_TPV";
    /**
     * 0 means cash in setPaymentMethodId; any other value is looked up as a formas_de_pago id.
     */
    private int paymentMethodId;

    /**
     * Stored as a primitive but returned boxed by getImporte.
     */
    private double Importe;
    private String fdp_nombre;
    private String fdp_datafono_nombre;
    /**
     * Method type flags, set by setPaymentMethodId; only fdp_dinerointerno has accessors here.
     */
    private boolean fdp_efectivo;
    private boolean fdp_tarjeta;
    private boolean fdp_invitacion;
    private boolean fdp_cheque;
    private boolean fdp_chequeesp;
    private boolean fdp_dinerointerno;
    private String cupondinero;


    /**
     * Every text field starts as an empty string, so both JSON forms emit "" rather than the text
     * "null" for text values never set.
     */
    public TpvPayment() {
        new_Payment=true;
        paymentUuid = UUID.randomUUID().toString();
        createdTms = Functions.timestampMiliSeconds();
        syncState = "pending";
        nfc_all_data="";
        transactionType="";
        maskedPan="";
        transactionId="";
        transactionAuthorization="";

        transactionTerminal="";
        transactionMerchantID="";
        transactionDate="";
        autLine1 = "";
        autLine2 = "";
        autLine3 = "";
        autLine4 = "";

        paymentMethodId=0;
        Importe=0;
        fdp_nombre="";
        fdp_datafono_nombre="";
        cupondinero = "";
        fdp_efectivo=false;
        fdp_tarjeta=false;
        fdp_invitacion=false;
        fdp_cheque=false;
        fdp_chequeesp=false;
        fdp_dinerointerno=false;

        AppLog.d(nombre_interno_clase,"Iniciada");
    }


     public String getTransactionAuthorization() {
        return transactionAuthorization;
    }

    public void setTransactionAuthorization(String transactionAuthorization) {
        this.transactionAuthorization = transactionAuthorization;
    }

    public String getTransactionMerchantID() {
        return transactionMerchantID;
    }

    public void setTransactionMerchantID(String transactionMerchantID) {
        this.transactionMerchantID = transactionMerchantID;
    }

    public String getTransactionTerminal() {
        return transactionTerminal;
    }

    public void setTransactionTerminal(String transactionTerminal) {
        this.transactionTerminal = transactionTerminal;
    }

    public String getNfc_all_data() {
        return nfc_all_data;
    }

    public void setNfc_all_data(String nfc_all_data) {
        this.nfc_all_data = nfc_all_data;
    }

    public String getAutLine1() {
        return autLine1;
    }

    public void setAutLine1(String autLine1) {
        this.autLine1 = autLine1;
    }

    public String getAutLine2() {
        return autLine2;
    }

    public void setAutLine2(String autLine2) {
        this.autLine2 = autLine2;
    }

    public String getAutLine3() {
        return autLine3;
    }

    public void setAutLine3(String autLine3) {
        this.autLine3 = autLine3;
    }

    public String getAutLine4() {
        return autLine4;
    }

    public void setAutLine4(String autLine4) {
        this.autLine4 = autLine4;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }


    public String getMaskedPan() {
        return maskedPan;
    }

    public void setMaskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getFdp_datafono_nombre() {
        return fdp_datafono_nombre;
    }

    public void setFdp_datafono_nombre(String fdp_datafono_nombre) {
        this.fdp_datafono_nombre = fdp_datafono_nombre;
    }

    public String getFdp_nombre() {
        return fdp_nombre;
    }

    public void setFdp_nombre(String fdp_nombre) {
        this.fdp_nombre = fdp_nombre;
    }

    public boolean isFdp_dinerointerno() {
        return fdp_dinerointerno;
    }

    public void setFdp_dinerointerno(boolean fdp_dinerointerno) {
        this.fdp_dinerointerno = fdp_dinerointerno;
    }

    public void setImporte(double importe) {
        Importe = importe;
    }

    public Double getImporte() {
        return Importe;
    }

    public int getPaymentMethodId() {
        return paymentMethodId;
    }
    /**
     * Stores the id first because loadPaymentFromDatabase builds its query from
     * this.paymentMethodId. Id 0 is treated as cash without touching the database. Any other id
     * takes its name and flags from formas_de_pago, and if no row matches, the previous name and
     * flags stay. Example: setPaymentMethodId(0) yields name "EFECTIVO" with only fdp_efectivo
     * true.
     */
    public void setPaymentMethodId(int id_formadepago) {
        paymentMethodId=id_formadepago;
        if (id_formadepago==0){
            setFdp_nombre("EFECTIVO");
            fdp_efectivo=true;
            fdp_tarjeta=false;
            fdp_invitacion=false;
            fdp_cheque=false;
            fdp_chequeesp=false;
            fdp_dinerointerno=false;
        } else {
            loadPaymentFromDatabase();
        }
    }

    /**
     * Builds the legacy payment object with mixed-case keys. It reads Tpv.selectedWaiter, which
     * must be set. On a JSONException the trace is printed and the partly filled object is still
     * returned.
     */
    public JSONObject getJsonPaymentObj() {

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("cod_camarero", Tpv.selectedWaiter.getCodcamarero());
            jsonObj.put("camarero", Tpv.selectedWaiter.getNombre());
            jsonObj.put("id_fdp", getPaymentMethodId());
            jsonObj.put("payment_uuid", getPaymentUuid());
            jsonObj.put("created_tms", getCreatedTms());
            jsonObj.put("sync_state", getSyncState());
            jsonObj.put("nombre",getFdp_nombre());
            jsonObj.put("datafono_nombre", getFdp_datafono_nombre());
            // The amount is sent as display text from Money.formatForScreen and the flag as text
            // from Bool_to_Str, unlike the V5 form, which sends a number and a boolean.
            jsonObj.put("importe", Money.formatForScreen(getImporte().doubleValue()));
            jsonObj.put("dinerointerno",MathFunctions.Bool_to_Str(isFdp_dinerointerno()));
            jsonObj.put("cupondinero",String.valueOf(getCupondinero()));

            // Información del datáfono
            jsonObj.put("TransactionID",String.valueOf(getTransactionId()));
            jsonObj.put("TransactionAuthorization",String.valueOf(getTransactionAuthorization()));

            jsonObj.put("TransactionTerminal",String.valueOf(getTransactionTerminal()));
            jsonObj.put("TransactionMerchantID",String.valueOf(getTransactionMerchantID()));

            jsonObj.put("transactionType",String.valueOf(getTransactionType()));
            jsonObj.put("transactionDate",String.valueOf(getTransactionDate()));
            jsonObj.put("maskedPan",String.valueOf(getMaskedPan()));

            jsonObj.put("autLine1",String.valueOf(getAutLine1()));
            jsonObj.put("autLine2",String.valueOf(getAutLine2()));
            jsonObj.put("autLine3",String.valueOf(getAutLine3()));
            jsonObj.put("autLine4",String.valueOf(getAutLine4()));

            jsonObj.put("nfc_all_data",String.valueOf(getNfc_all_data()));



        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }



    /**
     * Builds the V5 object with snake_case keys. The method name goes out under both
     * payment_method_name and name, and the waiter id is parsed to an integer. The autLine fields,
     * which the legacy form carries, are not included.
     */
    public JSONObject getJsonV5PaymentObj() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("payment_uuid", getPaymentUuid());
            jsonObj.put("payment_method_id", getPaymentMethodId());
            jsonObj.put("payment_method_name", getFdp_nombre());
            jsonObj.put("name", getFdp_nombre());
            jsonObj.put("amount", getImporte());
            // Voucher names match case-insensitively, and only these two add the group and type
            // keys, the group as a string and the type as a number.
            if ("VALE_GENERADO".equalsIgnoreCase(getFdp_nombre()) || "VALE_DEVOLUCION".equalsIgnoreCase(getFdp_nombre())) {
                jsonObj.put("payment_group_name", "4");
                jsonObj.put("paymenttype_id", 4);
            }
            jsonObj.put("tpv_id", Globals.android_idtpv);
            jsonObj.put("waiter_id", MathFunctions.parseInt(Tpv.selectedWaiter.getId_camarero()));
            jsonObj.put("waiter_name_snapshot", Tpv.selectedWaiter.getNombre());
            jsonObj.put("created_tms", getCreatedTms());
            jsonObj.put("sync_state", getSyncState());
            jsonObj.put("datafono_nombre", getFdp_datafono_nombre());
            jsonObj.put("dinerointerno", isFdp_dinerointerno());
            jsonObj.put("cupondinero", String.valueOf(getCupondinero()));

            jsonObj.put("transaction_id", String.valueOf(getTransactionId()));
            jsonObj.put("transaction_authorization", String.valueOf(getTransactionAuthorization()));
            jsonObj.put("transaction_terminal", String.valueOf(getTransactionTerminal()));
            jsonObj.put("transaction_merchant_id", String.valueOf(getTransactionMerchantID()));
            jsonObj.put("transaction_type", String.valueOf(getTransactionType()));
            jsonObj.put("transaction_date", String.valueOf(getTransactionDate()));
            jsonObj.put("masked_pan", String.valueOf(getMaskedPan()));
            jsonObj.put("nfc_all_data", String.valueOf(getNfc_all_data()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Queries through the shared DatabaseProvider. Each matching row overwrites the name and six
     * flags, so with duplicate ids the last row wins, and a column value counts as true when
     * nonzero. The amount and fdp_datafono_nombre are left alone.
     */
    private void loadPaymentFromDatabase(){
        Cursor Datos=null;
        String sentencia="Select * from formas_de_pago Where id_forma_de_pago="+this.paymentMethodId;
        Datos = DatabaseProvider.get().rawQuery(sentencia, null);

        if  (Datos!=null){
            if  (Datos.getCount()>0) {
                Datos.moveToFirst();
                do {
                    fdp_nombre = Datos.getString(Datos.getColumnIndex("nombre")).toString();
                    fdp_efectivo = (Datos.getInt(Datos.getColumnIndex("efectivo")) != 0);
                    fdp_tarjeta = (Datos.getInt(Datos.getColumnIndex("tarjeta")) != 0);
                    fdp_invitacion = (Datos.getInt(Datos.getColumnIndex("invitacion")) != 0);
                    fdp_cheque = (Datos.getInt(Datos.getColumnIndex("cheque")) != 0);
                    fdp_chequeesp = (Datos.getInt(Datos.getColumnIndex("chequeesp")) != 0);
                    fdp_dinerointerno = (Datos.getInt(Datos.getColumnIndex("dinerointerno")) != 0);
                } while (Datos.moveToNext());
            }
        }
        Datos.close();

    }


    public String getCupondinero() {
        return cupondinero;
    }

    public void setCupondinero(String cuponDinero) {
        this.cupondinero = cuponDinero;
    }

    public boolean isNew_Payment() {
        return new_Payment;
    }

    /**
     * Returns "" instead of null, so the payment_uuid key is always written.
     */
    public String getPaymentUuid() {
        return paymentUuid == null ? "" : paymentUuid;
    }

    /**
     * Null or blank input is ignored. Example: setPaymentUuid("  ") keeps the UUID generated in
     * the constructor.
     */
    public void setPaymentUuid(String paymentUuid) {
        if (paymentUuid != null && !paymentUuid.trim().equals("")) {
            this.paymentUuid = paymentUuid;
        }
    }

    public long getCreatedTms() {
        return createdTms;
    }

    /**
     * Zero or negative timestamps are ignored, and the construction time stays.
     */
    public void setCreatedTms(long createdTms) {
        if (createdTms > 0) {
            this.createdTms = createdTms;
        }
    }

    public String getSyncState() {
        return syncState == null ? "" : syncState;
    }

    /**
     * Follows the same rule as setPaymentUuid, which is why applyStoredTransactionMetadata cannot
     * blank the state when no source has sync_state.
     */
    public void setSyncState(String syncState) {
        if (syncState != null && !syncState.trim().equals("")) {
            this.syncState = syncState;
        }
    }

    public void setNew_Payment(boolean new_Payment) {
        this.new_Payment = new_Payment;
    }

    /**
     * Updates only fields whose keys are present and leaves the rest untouched; a null object
     * changes nothing.
     */
    public void applyDatafonoResponseCore(JSONObject jsonObj) {
        if (jsonObj == null) {
            return;
        }
        if (jsonObj.has("transactionType")) {
            setTransactionType(jsonObj.optString("transactionType", ""));
        }
        if (jsonObj.has("maskedPan")) {
            setMaskedPan(jsonObj.optString("maskedPan", ""));
        }
        if (jsonObj.has("transactionNumber")) {
            setTransactionId(jsonObj.optString("transactionNumber", ""));
        }
        // transactionNumber takes precedence, and transactionId is read only if the id is still
        // empty after that step, counting an id set earlier. Example:
        // {"transactionNumber":"123","transactionId":"abc"} gives "123", while
        // {"transactionId":"abc"} gives "abc" only when no id was already stored.
        if (getTransactionId().equals("") && jsonObj.has("transactionId")) {
            setTransactionId(jsonObj.optString("transactionId", ""));
        }
        if (jsonObj.has("transactionDate")) {
            setTransactionDate(jsonObj.optString("transactionDate", ""));
        }
    }

    /**
     * Restores terminal data from one or more stored objects, preferring the snake_case key over
     * the older key for each field. Unlike applyDatafonoResponseCore, it sets every listed field,
     * so a field found in no object becomes "", except sync state, whose setter ignores blanks.
     * The autLine fields, nfc_all_data and cupondinero are not restored.
     */
    public void applyStoredTransactionMetadata(JSONObject... jsonObjects) {
        setSyncState(firstMetadataValue(jsonObjects, "sync_state"));
        setFdp_datafono_nombre(firstMetadataValue(jsonObjects, "datafono_nombre"));
        setTransactionId(firstMetadataValue(jsonObjects, "transaction_id", "TransactionID"));
        setTransactionAuthorization(firstMetadataValue(jsonObjects, "transaction_authorization", "TransactionAuthorization"));
        setTransactionTerminal(firstMetadataValue(jsonObjects, "transaction_terminal", "TransactionTerminal"));
        setTransactionMerchantID(firstMetadataValue(jsonObjects, "transaction_merchant_id", "TransactionMerchantID"));
        setTransactionType(firstMetadataValue(jsonObjects, "transaction_type", "transactionType"));
        setTransactionDate(firstMetadataValue(jsonObjects, "transaction_date", "transactionDate"));
        setMaskedPan(firstMetadataValue(jsonObjects, "masked_pan", "maskedPan"));
    }

    /**
     * Searches key by key, and for each key through the objects in order, returning the first
     * non-blank trimmed value. Null objects are skipped, and no match gives "". Example:
     * A={"TransactionID":"7"} and B={"transaction_id":"9"} with keys transaction_id, TransactionID
     * return "9", since the first key is checked in every object before the second.
     */
    private static String firstMetadataValue(JSONObject[] jsonObjects, String... keys) {
        for (String key : keys) {
            for (JSONObject jsonObj : jsonObjects) {
                if (jsonObj == null) {
                    continue;
                }
                String value = jsonObj.optString(key, "").trim();
                if (!value.equals("")) {
                    return value;
                }
            }
        }
        return "";
    }

}
