/*
 * Holds one additive (an extra or removal on an order line) and turns its flags into a signed
 * price, a doubled and rounded total, a screen label, a HashMap row and two JSON shapes. The price
 * is stored unsigned. getAdditivePriceWithOrWithoutTax applies the sign on read, and every total,
 * map and JSON method goes through it. The with/without, double and selected flags are linked by
 * their setters, so the order in which callers set them changes the final state. Unselected
 * additives count as zero in totals and produce null from both JSON builders.
 */
package Pridario;

import com.app.R;

import controles.Tpv;

import belriNix.MathFunctions;
import belriNix.Money;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.Globals;

public class Additives
{
    String TAG="Additives";

    private int  additiveId=0;
    private int  additiveCategoryID=0;
    private String name="";
    private boolean isSelected=false;
    /**
     * Set to true only by setIsDoubleOf, which then also sets isWithWithout. setWithWithout(false)
     * and setSelected clear it, so the setters keep "double" from existing without "with/without".
     */
    private boolean isDouble=false;
    /**
     * Defaults to true, so a new additive prices as an addition until setSelected or
     * setWithWithout(false) turns it into a removal.
     */
    private boolean isWithWithout=true;
    /**
     * Read only when isWithWithout is false: true gives a negative price, false gives zero.
     */
    private boolean subtractionWithout=true;
    private boolean isSummableByRanges=true;
    /**
     * Exported as "id_grupo" in the older JSON and "group_number" in the newer one.
     */
    private int summableRangeId=0;


    /**
     * Always stored as entered, with no sign; getBasePrice returns it raw.
     */
    private double priceWithOrWithoutTax=0;
    private double weight=0;
    private int color=0;


    public Additives()
    {
        AppLog.d("Additives","Iniciada");

    }

    public int getAdditiveId()
    {
        return additiveId;
    }

    public void setAdditiveId(int additiveId)
    {
        this.additiveId = additiveId;
    }

    public int getColor()
    {
        return color;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    //Calculamos el precio del aditivo dependiendo de si se quita o se pone
    // WithWithout=true ->Es un con/sin  Precio sin restar
    // WithWithout=false ->Es un sin     SubtractionWithout=true ->Menos precio
    // WithWithout=false ->Es un sin     SubtractionWithout=false -> precio a cero
    public double getAdditivePriceWithOrWithoutTax()
    {
        AppLog.d(TAG," ->getAdditivePriceWithOrWithoutTax="+priceWithOrWithoutTax);

        // Example with a stored price of 1.50: with/without gives 1.50; a removal with
        // subtractionWithout gives -1.50; a removal without it gives 0.
        if (isWithWithout()==true)
        {
            AppLog.d(TAG," ->getAdditivePriceWithOrWithoutTax isWithWithout="+isWithWithout());
            return priceWithOrWithoutTax;
        }
        else
        {
            AppLog.d(TAG," ->getAdditivePriceWithOrWithoutTax subtractionWithout="+isSubtractionWithout());
            AppLog.d(TAG," ->getAdditivePriceWithOrWithoutTax subtractionWithout=>>" + priceWithOrWithoutTax);
            if (isSubtractionWithout()==true)
                return  (priceWithOrWithoutTax * -1);
            else
                return 0;
        }
    }

    // Devolvemos el precio base
    public double getBasePrice()
    {
        // Ignores every flag, so the on-screen label shows the positive price even for a removal
        // that subtracts it.
        return priceWithOrWithoutTax;
    }


    public void setAdditivePriceWithOrWithoutTax(double priceWithOrWithoutTax)
    {
        AppLog.d(TAG,"setAdditivePriceWithOrWithoutTax"+String.valueOf(priceWithOrWithoutTax));
        this.priceWithOrWithoutTax = priceWithOrWithoutTax;
    }

    public boolean isSelected()
    {
        return isSelected;
    }

    /**
     * Clears isWithWithout and isDouble as a side effect, so a caller must set those flags after
     * selecting. Setting them first would lose them, and the additive would price as a removal.
     */
    public void setSelected(boolean isSelected)
    {
        this.isSelected = isSelected;
        this.isWithWithout=false;
        this.isDouble=false;
    }


    /**
     * Copies fields directly instead of through the setters, so the flag combination is kept
     * exactly, even one the setters would not produce.
     */
    public Additives copy()
    {
        Additives a= new Additives();

        a.additiveId = this.additiveId;
        a.additiveCategoryID = this.additiveCategoryID;
        a.name = this.name;

        a.isSelected = this.isSelected;
        a.isDouble = this.isDouble;
        a.isWithWithout = this.isWithWithout;
        a.subtractionWithout = this.subtractionWithout;
        a.isSummableByRanges = this.isSummableByRanges;
        a.summableRangeId = this.summableRangeId;
        a.priceWithOrWithoutTax = this.priceWithOrWithoutTax;
        a.weight = this.weight;
        a.color = this.color;

        return a;
    }

    public HashMap<String, String> getAdditiveMap()
    {
        HashMap<String, String> map = new HashMap<>();
        map.put("id_aditivo", String.valueOf(additiveId));
        map.put("nombre", name.toString());
        // Signed single-unit price: doubling and rounding are not applied here, unlike
        // getAdditiveTotalPriceWithOrWithoutTax.
        map.put("precio", String.valueOf(getAdditivePriceWithOrWithoutTax()));
        map.put("color", String.valueOf(color));
        if (isSelected==true)
            map.put("seleccionado", "1");
        else
            map.put("seleccionado", "0");

        return map;
    }

    public double getAdditiveTotalPriceWithOrWithoutTax()
    {
        AppLog.d(TAG," ->getAdditiveTotalPriceWithOrWithoutTax="+getName());

        AppLog.d(TAG," ->getAdditiveTotalPriceWithOrWithoutTax getAdditivePriceWithOrWithoutTax="+getAdditivePriceWithOrWithoutTax());
        AppLog.d(TAG," ->getAdditiveTotalPriceWithOrWithoutTax isSelected="+isSelected());

        double totalPrice;
        // Example: a selected double additive at 0.75 gives 1.50; a selected removal at 0.75 with
        // subtraction gives -0.75; any unselected additive gives 0.
        if (isSelected==true)
        {
            totalPrice = getAdditivePriceWithOrWithoutTax();
            if(isDouble==true)
                totalPrice=   totalPrice * 2;
        }
        else
        totalPrice=0;


        AppLog.d(TAG," ->getAdditiveTotalPriceWithOrWithoutTax totalPrice="+totalPrice);
        // Rounded to two decimals after doubling, so the doubled value is what gets rounded.
        return  Money.roundToTwoDecimals(totalPrice);
    }

    public String getAdditiveNameIfSelected(Boolean showIfNOtSelected)
    {
        String text="";
        if (isSelected==true)
        {
            String prefix="";
            // The "double" prefix is only possible in the with/without branch, matching the setter
            // rule that double implies with/without.
            if (isWithWithout==true)
            {
                if (isDouble==true)
                {
                    prefix = Tpv.activity.getResources().getString(R.string.tpv_aditivos_doble_de) + " ";
                }
            }
            else
            {
                // Every selected removal gets the "sin" string resource as its prefix, whatever
                // subtractionWithout is.
                prefix = Tpv.activity.getResources().getString(R.string.tpv_aditivos_sin) + " ";
            }

            text=prefix + this.name ;

            // The price suffix uses the unsigned base price and is skipped when it is zero, so
            // free additives show only their name.
            if (Globals.showAditivePriceInGrid)
            {
                if (getBasePrice()!=0)
                {
                    text = text + " (" + Money.formatForScreenWithSymbol(getBasePrice()) + ")";
                }
            }

        }
        else
        {
            // Unselected additives get a bare name with no prefix, or an empty string when the
            // caller does not ask for them.
            if (showIfNOtSelected)
            {
               text = this.name ;
                if (Globals.showAditivePriceInGrid)
                {
                    if (getBasePrice()!=0)
                    {
                        text = text + " (" + Money.formatForScreenWithSymbol(getBasePrice()) + ")";
                    }
                }
            }
        }
        return text;
    }

    public boolean isWithWithout()
    {
        return isWithWithout;
    }

    public void setWithWithout(boolean withWithout)
    {
        isWithWithout = withWithout;
        // Turning with/without off drops the double flag, because a removal cannot be doubled.
        if (withWithout==false)
            this.isDouble=false;
    }

    public boolean isDoubleOf()
    {
        return isDouble;
    }

    public void setIsDoubleOf(boolean isDoubleOf)
    {
        this.isDouble = isDoubleOf;
        // Doubling forces with/without on, keeping the invariant from the other side.
        if (isDoubleOf==true)
            this.isWithWithout=true;
    }

    public JSONObject getJsonAdditiveObj()
    {
        JSONObject jsonObject= new JSONObject();
        if (isSelected==true)
        {
            try
            {
                jsonObject.put("id_aditivo", getAdditiveId());
                jsonObject.put("id_familia_aditivo", getAdditiveCategoryID());
                jsonObject.put("id_grupo", getSummableRangeId());
                jsonObject.put("nombre", getName());
                jsonObject.put("consin", MathFunctions.Bool_to_Str(isWithWithout()));
                jsonObject.put("sumable", MathFunctions.Bool_to_Str(isSummableByRanges()));
                jsonObject.put("doblede", MathFunctions.Bool_to_Str(isDoubleOf()));
                jsonObject.put("sinresta", MathFunctions.Bool_to_Str(isSubtractionWithout()));

                // Price is the signed single-unit value, formatted with Money.formatForScreen
                // rather than sent as a number.
                jsonObject.put("precio", Money.formatForScreen(getAdditivePriceWithOrWithoutTax()));
                jsonObject.put("peso", Money.formatForScreen(getWeight()));
            }
            catch (JSONException e)
            {
                // On a JSONException the stack trace is printed and the partly filled object is
                // still returned.
                e.printStackTrace();
            }

            return jsonObject;
        }
        else
        {
            return null;
        }
    }

    public JSONObject getJsonV5AdditiveObj()
    {
        // Unselected additives produce null, so callers building a list must skip nulls.
        if(!isSelected) return null;

        JSONObject jsonObject= new JSONObject();

        try
        {
            jsonObject.put("additive_id", getAdditiveId());
            jsonObject.put("family_id", getAdditiveCategoryID());
            jsonObject.put("group_number", getSummableRangeId());
            jsonObject.put("name", getName());
            jsonObject.put("short_name", getName());
            // Quantity is fixed at 1 and price is not doubled; the double case travels only in
            // "double_additive".
            jsonObject.put("quantity", 1);

            // Both price fields carry the same signed value, with taxes zeroed and tax_included
            // true.
            jsonObject.put("price", getAdditivePriceWithOrWithoutTax());
            jsonObject.put("base_price", getAdditivePriceWithOrWithoutTax());
            jsonObject.put("tax1", 0);
            jsonObject.put("tax2", 0);
            jsonObject.put("tax3", 0);
            jsonObject.put("tax_included", true);
            jsonObject.put("with_additive",isWithWithout());
            jsonObject.put("double_additive",isDoubleOf());
            jsonObject.put("sumable",isSummableByRanges());
            // "sumable" and "ranged" both come from isSummableByRanges.
            jsonObject.put("ranged",isSummableByRanges());
            jsonObject.put("subtract_without",isSubtractionWithout());
            jsonObject.put("weight", getWeight());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonObject;

    }

    public int getAdditiveCategoryID()
    {
        return additiveCategoryID;
    }

    public void setAdditiveCategoryID(int additiveCategoryID)
    {
        this.additiveCategoryID = additiveCategoryID;
    }

    public boolean isSummableByRanges()
    {
        return isSummableByRanges;
    }

    public void setSummableByRanges(boolean summableByRanges)
    {
        isSummableByRanges = summableByRanges;
    }

    public int getSummableRangeId()
    {
        return summableRangeId;
    }

    public void setSummableRangeId(int summableRangeId)
    {
        this.summableRangeId = summableRangeId;
    }

    public double getWeight()
    {
        return weight;
    }

    public void setWeight(double weight)
    {
        this.weight = weight;
    }



    public boolean isSubtractionWithout()
    {
        return subtractionWithout;
    }

    public void setSubtractionWithout(boolean subtractionWithout)
    {
        this.subtractionWithout = subtractionWithout;
    }
}
