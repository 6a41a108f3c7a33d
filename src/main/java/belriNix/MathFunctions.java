/*
 * Parses numbers and booleans from strings. Boolean conversion goes through Globals.toBoolean with
 * false as the default. parseInt never throws on bad text and yields 0 instead.
 */
package belriNix;

import java.text.NumberFormat;
import java.text.ParsePosition;

import pos.bralato.Globals;

public class MathFunctions {

	/**
	 * True only if the locale number parser consumes the whole string. For example, "12abc" stops
	 * at index 2, so it returns false. A null input throws.
	 */
	public static boolean mathIsNumeric(String str)
	{
	  if (str.equals("")) return false;
	  
	  NumberFormat formatter = NumberFormat.getInstance();
	  ParsePosition pos = new ParsePosition(0);
	  formatter.parse(str, pos);
	  return str.length() == pos.getIndex();
	}
	
	public static String Bool_to_Str(boolean val )
    {
        String res = "0";
        if (val) res = "1";
        return res;
    }

    public static boolean stringToBool(String str)
    {
        return objectToBool(str);
    }

    public static boolean objectToBool(Object user)
    {
        return Globals.toBoolean(user,false);
    }

    public static int parseInt(String cadena)
    {
        int resultado=0;
        try{
            if (cadena==null || cadena.trim().equals("")) cadena="0";

            cadena=cadena.trim();
            // Decimals such as "1.5" and out-of-range values such as "3000000000" throw
            // NumberFormatException, so they give 0.
            resultado =Integer.valueOf(cadena);
        }
        catch(NumberFormatException num){resultado=0;}
        return resultado;
    }

}
