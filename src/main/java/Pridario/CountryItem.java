/*
 * Fixed pair of a country code and a display label for a spinner; equals is not overridden, so two
 * items match only when they are the same object.
 */
package Pridario;

/**
 * Pairs an ISO country code with its label. toString gives "code - label", which is what the
 * country spinner shows.
 */
public class CountryItem
{

    private String label;
    private String countryCode;

    public CountryItem(String countryCode, String label)
    {
        this.label = label;
        this.countryCode = countryCode;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    @Override
    public String toString()
    {
        return countryCode + " - " + label;
    }

}
