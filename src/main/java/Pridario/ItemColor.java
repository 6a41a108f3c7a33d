/*
 * Holds one item colour (id, numeric code, name) and exposes it as a HashMap row for a list.
 */
package Pridario;

import java.util.HashMap;

public class ItemColor
{
    private int itemColorID=0;
    /**
     * Not included in getItemColorMap; only the id and the name are.
     */
    private int itemColorCode=0;
    private String name="";


    public int getItemColorID()
    {
        return itemColorID;
    }

    public void setItemColorID(int itemColorID)
    {
        this.itemColorID = itemColorID;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getItemColorCode()
    {
        return itemColorCode;
    }

    public void setItemColorCode(int itemColorCode)
    {
        this.itemColorCode = itemColorCode;
    }


    public HashMap< String, String > getItemColorMap()
    {
        HashMap<String, String> map = new HashMap<String, String>();
        // The id goes under "id_dato", the same key ItemSize uses, so rows of either kind share
        // one layout.
        map.put("id_dato", String.valueOf(getItemColorID()));
        map.put("nombre", getName());
        return map;
    }


}
