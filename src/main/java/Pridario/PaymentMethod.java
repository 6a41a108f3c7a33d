/*
 * Holds one selectable payment method as three strings that are never null: each setter turns null
 * into an empty string, and fillPaymentMethodData sets all three from a database row.
 */
package Pridario;

import android.database.Cursor;

/**
 * One entry of the payment selection: the name shown, the drawable name of its icon and the
 * function that runs it. Terminal integrations use their own function names
 * (creditCardCGPSmartphoneTPV, creditCardDojoSmartphoneTPV, creditCardBralatoPayment); a row of
 * formas_de_pago uses "FDP" + id_forma_de_pago, the code that Tpv.pulsado_forma_de_pago reads.
 */
public class PaymentMethod
{
    private String name = "";
    private String icon = "";
    private String functionName = "";

    /** Fills the method from the current row of formas_de_pago (SELECT * FROM formas_de_pago). */
    public void fillPaymentMethodData(Cursor cursor)
    {
        setName(cursor.getString(cursor.getColumnIndexOrThrow("nombre")));
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks a column, so
        // the query must include nombre and id_forma_de_pago; for example, id 3 gives the function
        // name FDP3.
        setFunctionName("FDP" + cursor.getInt(cursor.getColumnIndexOrThrow("id_forma_de_pago")));
        setIcon("creditcard");
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name == null ? "" : name;
    }

    public String getIcon()
    {
        return icon;
    }

    public void setIcon(String icon)
    {
        this.icon = icon == null ? "" : icon;
    }

    public String getFunctionName()
    {
        return functionName;
    }

    public void setFunctionName(String functionName)
    {
        this.functionName = functionName == null ? "" : functionName;
    }
}
