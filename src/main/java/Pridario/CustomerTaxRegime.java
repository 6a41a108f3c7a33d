/*
 * Pairs a customer tax-regime code with its label; toString renders "code - label" for display.
 */
package Pridario;

public class CustomerTaxRegime
{

    private String label;
    private String idCode;

    public CustomerTaxRegime(String idCode, String label)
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
        return  String.valueOf(idCode + " - " + label);
    }

    public String getLabel()
    {
        return label;
    }

}
