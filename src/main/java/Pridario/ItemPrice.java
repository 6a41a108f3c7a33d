/*
 * Holds one named price for an item at a numbered position, and exposes it as a HashMap row for a
 * list.
 */
package Pridario;

import java.util.HashMap;

import pos.bralato.AppLog;

public class ItemPrice
{
    String TAG="itemPrice";

    private long position = 0;
    private String name = "";
    private double price = 0;

    public ItemPrice()
    {
        AppLog.d(TAG,"Iniciando ");
    }

    public long getPosition()
    {
        return position;
    }



    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public double getPrice()
    {
        return price;
    }

    public void setPosition(long position)
    {
        this.position = position;
    }

    public void setPrice(double price)
    {
        this.price = price;
    }

    public HashMap< String, String > getItemPriceMap()
    {
        HashMap<String, String> map = new HashMap<String, String>();
        // "posicion" is always "0"; the real position travels under "id_posicion".
        map.put("posicion", "0");
        map.put("id_posicion", String.valueOf(position));
        map.put("nombre", name.toString());
        // Written with String.valueOf, so 2.5 appears as "2.5" with no currency formatting or
        // rounding.
        map.put("precio", String.valueOf(getPrice()));
        return map;
    }
}
