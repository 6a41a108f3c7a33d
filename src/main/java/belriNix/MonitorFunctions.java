package belriNix;

public class MonitorFunctions {

 	/**
 	 * Each character in the first string is replaced by the one at the same index in the second;
 	 * both are 34 long. Other characters pass unchanged.
 	 */
 	public static String quitar_letras_acentos(String cad1)
 	{
 	   //cadena de caracteres acentuados y especiales
 	   String original_special = "áàäéèëíìïóòöúùü" + "ñÁÀÄÉÈËÍÌÏÓÒÖÚÙÜÑçÇ";
 	   //cadena de caracteres ASCII que reemplazarán a original_special
 	   String ascii = "aaaeeeiiiooouuun" + "AAAEEEIIIOOOUUUNcC";
 	   
 	    for (int i=0; i<original_special.length(); i++) {
 	    	cad1=cad1.replace(original_special.charAt(i), ascii.charAt(i));
 	    }//for i
 	    return cad1;
 		
 	}
}//monitor_functions
