/*
 * Holds one item size (id, numeric code, name) and exposes it as a HashMap row for a list.
 */
package Pridario;

import java.util.HashMap;

public class ItemSize
{


    private int itemSizeID=0;
    /**
     * Not included in getItemSizeMap; only the id and the name are.
     */
    private int itemSizeCode=0;
    private String name="";


    public int getItemSizeID()
    {
        return itemSizeID;
    }

    public void setItemSizeID(int itemSizesID)
    {
        this.itemSizeID = itemSizesID;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getItemSizeCode()
    {
        return itemSizeCode;
    }

    public void setItemSizeCode(int itemSizeCode)
    {
        this.itemSizeCode = itemSizeCode;
    }


    public HashMap<String, String> getItemSizeMap()
    {
        HashMap<String, String> map = new HashMap<String, String>();
        // The id goes under "id_dato", the same key ItemColor uses, so both kinds share one row
        // layout.
        map.put("id_dato", String.valueOf(getItemSizeID()));
        map.put("nombre", getName());
        return map;
    }

}
