/*
 * Holds the selected customer for a sale and moves it to and from JSON with the same key names.
 * fillCustomerData fills the fields in a fixed order, and getJsonData writes them back along with
 * the tax regime. A customer counts as selected only while the UUID is non-empty.
 * initializeCustomer clears that state. setTaxRegime derives the recargo-de-equivalencia flag from
 * the regime code, and getCustomerName replaces an empty name with a localized placeholder.
 */
package Pridario;

import android.content.Context;

import com.app.R;

import controles.Tpv;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;

public class Customer
{
    String TAG="Customer";

    private int customerId=0;
    /**
     * Filled only from the JSON "veriFactuValid" key or reset by initializeCustomer; nothing in
     * this class computes it.
     */
    private boolean veriFactuValid=false;
    private String  customerUuid="";
    private String  countryCode="ES";
    /**
     * Starts at "01" and is changed only by setTaxRegime, which also overwrites customerRecEq.
     */
    private String  taxRegime="01";
    private String iDTypeCode="";
    private String customerName="";
    private String customerNifCif="";
    private String customerAddress="";
    private String customerLocality="";
    private String customerPostalCode="";
    private String customerProvince="";
    private String customerPhone="";
    private String customerEmail="";
    private String customerNotes="";
    /**
     * Can be set directly or derived from the tax regime; whichever setter runs last decides the
     * value.
     */
    private boolean customerRecEq=false;
    /**
     * Stored and returned only; no method shown here reads it.
     */
    private Context ctx=null;


    public boolean getCustomerRecEq()
    {
        // Same value as isCustomerRecEq, but this version also logs it.
        AppLog.d(TAG, "getCustomerRecEq:" + String.valueOf(customerRecEq));
        return customerRecEq;
    }

    public void setCustomerRecEq(boolean customerRecEq)
    {
        AppLog.d(TAG, "setCustomerRecEq:" + String.valueOf(customerRecEq));
        this.customerRecEq = customerRecEq;
    }

    public Context getCtx()
    {
        return ctx;
    }

    public void setCtx(Context ctx)
    {
        this.ctx = ctx;
    }

    public String getCustomerPostalCode()
    {
        return customerPostalCode;
    }

    public void setCustomerPostalCode(String customerPostalCode)
    {
        this.customerPostalCode = customerPostalCode;
    }

    public String getCustomerProvince()
    {
        return customerProvince;
    }

    public void setCustomerProvince(String customerProvince)
    {
        this.customerProvince = customerProvince;
    }

    public String getCustomerEmail()
    {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail)
    {
        this.customerEmail = customerEmail;
    }

    public boolean isCustomerRecEq()
    {
        return customerRecEq;
    }
    public String getCustomerLocality()
    {
        return customerLocality;
    }

    public void setCustomerLocality(String customerLocality)
    {
        this.customerLocality = customerLocality;
    }

    public String getCustomerName()
    {
        // Writes the placeholder into the field, so after the first read the name is no longer
        // empty. getJsonData then sends the placeholder text, not an empty string.
        if(customerName.equals("")) customerName=Tpv.activity.getResources().getString(R.string.customer_unknown);
        return customerName;
    }

    public void setCustomerName(String customerName)
    {
        this.customerName = customerName;
        AppLog.d(TAG,String.valueOf(customerName));
    }
    private void setreceq(boolean rq)
    {
        this.customerRecEq=rq;
    }

    public boolean isCustomerSelected()
    {
        // The UUID, not the numeric id, decides selection: a customer with id 0 but a UUID counts
        // as selected.
        if (getCustomerUuid().equals("")) //no existe
        {

            AppLog.d(TAG,"No hay cliente");
            return false;
        }
        else
        {
            AppLog.d(TAG,"Existe cliente");
            return  true;
        }

    }

    public String getCustomerUuid()
    {
        if (customerUuid.equals(""))
        {
            customerUuid = "";
        }

        return customerUuid;
    }

    public void setCustomerUuid(String customerUuid)
    {
        this.customerUuid = customerUuid;
        AppLog.i("CAMARERO","Iniciado="+customerUuid);
    }

    public String getCustomerNifCif()
    {
        return customerNifCif;
    }

    public void setCustomerNifCif(String customerNifCif)
    {
        this.customerNifCif = customerNifCif;
    }

    public String getCustomerAddress()
    {
        return customerAddress;
    }

    public void setCustomerAddress(String customerAddress)
    {
        // Trimmed on write, while the phone is trimmed on read instead.
        this.customerAddress = customerAddress.trim();
    }

    public String getCustomerPhone()
    {
        return customerPhone.trim();
    }

    public void setCustomerPhone(String customerPhone)
    {
        if(customerPhone.equals("")) {
            this.customerPhone = "";
        }
        else
        {
            this.customerPhone = customerPhone;
        }
    }



    /**
     * Row for a list view, built with the getters, so an empty name appears as the placeholder.
     */
    public HashMap<String, String> getMap()
    {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("id", String.valueOf(getCustomerId()));
        map.put("customer_guid", getCustomerUuid().toString());
        map.put("nombre", getCustomerName().toString());
        map.put("cif", getCustomerNifCif().toString());
        map.put("direccion", getCustomerAddress().toString());
        map.put("telefono", getCustomerPhone().toString());
        return map;
    }


    public void fillCustomerData(JSONObject json_obj)
    {
        AppLog.d(TAG,"RellenaDatosClientes 1");
        try
        {
            // Keys are read in this order and the first missing or mistyped key throws
            // JSONException. Fields before it keep the new values and later ones keep the old
            // ones. customerId arrives as a string and is parsed; a non-numeric value throws
            // NumberFormatException, which this catch does not handle.
            setCustomerId(Integer.valueOf (json_obj.getString("customerId")));
            setCustomerUuid(json_obj.getString("customerUuid"));
            setCustomerName(json_obj.getString("customerName"));
            setCustomerNifCif(json_obj.getString("customerNifCif"));
            setCountryCode(json_obj.getString("customerCountryCode"));
            setiDTypeCode(json_obj.getString("customerIDTypeCode"));
            setVeriFactuValid(json_obj.getBoolean("veriFactuValid"));
            setCustomerAddress(json_obj.getString("customerAddress"));
            setCustomerLocality(json_obj.getString("customerLocality"));
            setCustomerPostalCode(json_obj.getString("customerPostalCode"));
            setCustomerProvince(json_obj.getString("customerProvince"));
            setCustomerPhone(json_obj.getString("customerPhone"));
            setCustomerEmail(json_obj.getString("customerEmail"));
            // The flag is read directly and customerTaxRegime is not read, so the tax regime keeps
            // its current value after a fill.
            setCustomerRecEq(json_obj.getBoolean("customerRecEq"));
            // Servers without notes omit the key, which leaves the notes empty.
            setCustomerNotes(json_obj.optString("customerNotes", ""));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        AppLog.d(TAG,"Cliente " + getCustomerName() );
        AppLog.d(TAG,"Cliente " + getCustomerPhone() );
        AppLog.d(TAG,"Cliente " + getCustomerNifCif() );
        AppLog.d(TAG,"Cliente " + getCustomerUuid() );

    }

    public JSONObject getJsonData()
    {
        JSONObject jsonObject= new JSONObject ();
        try
        {
            // Unlike fillCustomerData, this includes customerTaxRegime, and it writes customerId
            // as a number rather than a string.
            jsonObject.put("customerId",getCustomerId());
            jsonObject.put("customerUuid",getCustomerUuid());
            jsonObject.put("customerName",getCustomerName());
            jsonObject.put("customerNifCif",getCustomerNifCif());
            jsonObject.put("customerCountryCode", getCountryCode());
            jsonObject.put("customerIDTypeCode",getiDTypeCode());
            jsonObject.put("customerTaxRegime",getTaxRegime());
            jsonObject.put("customerRecEq",getCustomerRecEq());
            jsonObject.put("veriFactuValid",isVeriFactuValid());
            jsonObject.put("customerAddress",getCustomerAddress());
            jsonObject.put("customerLocality",getCustomerLocality());
            jsonObject.put("customerPostalCode",getCustomerPostalCode());
            jsonObject.put("customerProvince",getCustomerProvince());
            jsonObject.put("customerPhone",getCustomerPhone());
            jsonObject.put("customerEmail",getCustomerEmail());
            jsonObject.put("customerNotes",getCustomerNotes());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public int getCustomerId()
    {
        return customerId;
    }
    public void initializeCustomer()
    {
        // Only the identity, recEq and VeriFactu fields are reset; NIF, address, phone, email,
        // notes, country, ID type and tax regime keep their values.
        this.setCustomerId(0);
        this.setCustomerUuid("");
        // An empty name means the next getCustomerName call returns and stores the placeholder.
        this.setCustomerName("");
        this.setCustomerRecEq(false);
        this.setVeriFactuValid(false);


    }

    public void setCustomerId(int customerId)
    {
        this.customerId = customerId;
        AppLog.d(TAG, "CLS Cliente " + String.valueOf(customerId));
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public String getiDTypeCode()
    {
        return iDTypeCode;
    }

    public void setiDTypeCode(String iDTypeCode)
    {
        this.iDTypeCode = iDTypeCode;
    }

    public boolean isVeriFactuValid()
    {
        return veriFactuValid;
    }

    public void setVeriFactuValid(boolean veriFactuValid)
    {
        this.veriFactuValid = veriFactuValid;
    }



    public String getTaxRegime()
    {
        return taxRegime;
    }

    public void setTaxRegime(String taxRegime)
    {
        AppLog.d(TAG,"setTaxRegime=" + taxRegime);
        this.taxRegime = taxRegime;
        // Only the exact code "04" turns recEq on; every other code, including the default "01",
        // turns it off.
        if(taxRegime.equals("04"))
            this.setCustomerRecEq(true);
        else
            this.setCustomerRecEq(false);
    }

    public String getCustomerNotes()
    {
        return customerNotes;
    }

    public void setCustomerNotes(String customerNotes)
    {
        // Null becomes an empty string, so getCustomerNotes never returns null.
        this.customerNotes = customerNotes == null ? "" : customerNotes;
    }

    /** Notes as shown on screen: null becomes "", line ends are unified and the ends trimmed. */
    public static String notesForDisplay(String notes)
    {
        return notes == null ? "" : notes.replace("\r\n", "\n").trim();
    }
}
