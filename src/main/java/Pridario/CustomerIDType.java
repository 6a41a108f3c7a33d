/*
 * Pairs a customer ID-type code with its label; toString renders "code - label" for display.
 */
package Pridario;

public class CustomerIDType
{


    private String label;
    private String idCode;

    public CustomerIDType(String idCode, String label)
    {
        this.label = label;
        this.idCode = idCode;
    }

    public String getIdCode()
    {
        return idCode;
    }

    @Override
    public String toString()
    {
        return idCode + " - " + label;
    }

    public String getLabel()
    {
        return label;
    }

}
