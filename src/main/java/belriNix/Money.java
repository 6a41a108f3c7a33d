/*
 * Parses, rounds and formats money amounts held as double. Parsing tolerates a euro sign, spaces
 * and a decimal comma. Output uses either a fixed dot decimal (JSON) or the default locale
 * (screen).
 */
package belriNix;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public final class Money {
    private Money() { }

    public static double parseOrDefault(String value, double fallback) {
        if (value == null || value.trim().equals(""))
            return fallback;
        try {
            // For example, "1 234,50 €" becomes "1234.50", which gives 1234.5. "1.234,50" becomes
            // "1.234.50", which fails and returns the fallback.
            return Double.valueOf(value.replace("€", "").replace(" ", "").replace(",", "."));
        } catch (Exception ex) {
            return fallback;
        }
    }

    public static double parseOrThrow(String value) {
        return Double.valueOf(value.trim());
    }

    public static double parseOrThrowRounded(String value) {
        return roundToTwoDecimals(Double.valueOf(value));
    }

    public static double roundToTwoDecimals(double value) {
        NumberFormat n = NumberFormat.getInstance(Locale.getDefault());
        n.setRoundingMode(RoundingMode.HALF_UP);
        // Relies on the default-locale NumberFormat being a DecimalFormat.
        DecimalFormat f = (DecimalFormat) n;
        f.setGroupingUsed(false);
        f.setMaximumFractionDigits(2);
        DecimalFormatSymbols dfs = f.getDecimalFormatSymbols();
        dfs.setCurrencySymbol("");
        dfs.setMonetaryDecimalSeparator('.');
        f.setDecimalFormatSymbols(dfs);
        String cad1 = f.format(value);
        // The class range '+' to '.' also keeps the comma, which the next line turns into a dot.
        // For example, 3.14159 in a comma locale gives "3,14", then "3.14", then 3.14.
        cad1 = cad1.replaceAll("[^+-.0-9]", "");
        cad1 = cad1.replace(",", ".");
        return Double.valueOf(cad1);
    }

    public static String normalizeNumberText(String value, String fallback) {
        String cad = value;
        // A blank value is replaced by the fallback, which then goes through the same cleaning and
        // parsing. For example, "12,5" gives "12.5" and "7" gives "7.0".
        if (cad == null || cad.trim().equals(""))
            cad = fallback;
        cad = cad.replace("€", "").replace(" ", "").replace(",", ".");
        try {
            return String.valueOf(Double.valueOf(cad));
        } catch (Exception ex) {
            return fallback;
        }
    }

    public static String formatForJson(double value) {
        // Always two decimals, such as 3.5 giving "3.50". The replace covers locales whose decimal
        // symbol is a comma.
        return new DecimalFormat("0.00").format(value).replace(",", ".");
    }

    public static String formatForScreen(double value) {
        NumberFormat f = NumberFormat.getInstance(Locale.getDefault());
        f.setGroupingUsed(false);
        return f.format(value);
    }

    public static String formatForScreenWithSymbol(double value) {
        NumberFormat f = NumberFormat.getCurrencyInstance();
        f.setGroupingUsed(false);
        return f.format(value);
    }
}
