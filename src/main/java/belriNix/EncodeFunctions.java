/*
 * Encodes and decodes text and bytes as Base64 through android.util.Base64, using UTF-8 or
 * ISO-8859-1. Public methods funnel into codificar_base64(byte[],int) and decodeBase64BytesOrNull,
 * which turn exceptions into "" or null. As a result, callers get empty results instead of
 * exceptions. Two heuristic decoders return the input unchanged unless it looks like Base64. There
 * are also a hex dump helper and a log trimmer.
 */
package belriNix;

import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class EncodeFunctions {
	/**
	 * Zero is Base64.DEFAULT. When encoding, this mode inserts line breaks in long output.
	 */
	private static final int BASE64_DEFAULT=0;
	private static final int BASE64_NO_WRAP=Base64.NO_WRAP;
	private static final int BASE64_URL_SAFE_NO_WRAP=Base64.URL_SAFE|Base64.NO_WRAP;
	/**
	 * Maximum length kept by safeBase64Log.
	 */
	private static final int SAFE_BASE64_LOG_MAX_LENGTH=180;
	private static final Charset CHARSET_UTF_8=StandardCharsets.UTF_8;
	private static final Charset CHARSET_ISO_8859_1=StandardCharsets.ISO_8859_1;
	/**
	 * Requires the standard alphabet, with at most two '=' characters and only at the end.
	 */
	private static final Pattern BASE64_STANDARD_TEXT_PATTERN=Pattern.compile("^[A-Za-z0-9+/]+={0,2}$");
	private static final char hexArray[]="0123456789ABCDEF".toCharArray();


	public static String decodificar_base64(String cad){
		return decodificar_base64_utf(cad);

	}

	public static String codificar_base64(String cad){
		return encodeBase64Text(cad,CHARSET_UTF_8,BASE64_DEFAULT);
	}

	public static String codificar_base64_no_wrap(String cad){
		return encodeBase64Text(cad,CHARSET_UTF_8,BASE64_NO_WRAP);
	}

	public static String codificar_base64_iso(String cad){
		return encodeBase64Text(cad,CHARSET_ISO_8859_1,BASE64_DEFAULT);
	}

	public static String codificar_base64(byte[] datos,int modo){
		try {
			return Base64.encodeToString(datos==null ? new byte[0]:datos,modo);
		} catch (Exception ex) {
			return "";
		}
	}

	public static String codificar_base64_no_wrap(byte[] datos){
		return codificar_base64(datos,BASE64_NO_WRAP);
	}

	public static byte[] decodificar_base64_bytes(String cad,int modo){
		byte [] bytes=decodeBase64BytesOrNull(cad,modo);
		return bytes==null ? new byte[0]:bytes;
	}

	public static String codificar_base64_url_safe_no_wrap(byte[] datos){
		return codificar_base64(datos,BASE64_URL_SAFE_NO_WRAP);
	}

	public static byte[] decodificar_base64_url_safe_no_wrap(String cad){
		return decodificar_base64_bytes(cad,BASE64_URL_SAFE_NO_WRAP);
	}

	public static String decodificar_base64_utf(String cad){
		return decodeBase64Text(cad,CHARSET_UTF_8,BASE64_DEFAULT,"");
	}

	public static String decodificar_base64_iso(String cad){
		return decodeBase64Text(cad,CHARSET_ISO_8859_1,BASE64_DEFAULT,"");
	}

	public static String decodificar_base64_iso_utf(String cad, boolean quiereUnicode){
		if (quiereUnicode)
			return decodificar_base64_utf(cad);
		else
			return decodificar_base64_iso(cad);
	}

	/**
	 * The input counts as Base64 only if it survives a round trip. For example, "aGk=" decodes to
	 * the bytes of "hi", and re-encoding gives "aGk=" again, so "hi" is returned. On any mismatch
	 * the original untrimmed input comes back.
	 */
	public static String decodificar_base64_si_valido(String cad){
		if (cad==null)
			return "";

		String limpio=cad.trim();
		if (limpio.equals(""))
			return "";

		try {
			byte[] decodificado = decodeBase64BytesOrNull(limpio, BASE64_DEFAULT);
			// solo se decodifica si al recodificar se obtiene el mismo texto
			if (decodificado!=null && isSameBase64(limpio, decodificado))
				return decodeText(decodificado, CHARSET_UTF_8);
		} catch (Exception ignored) {
		}

		return cad;
	}

	/**
	 * Cheap shape checks run before decoding. "hi" fails the length rule, and "aGk=" passes all
	 * checks and becomes "hi". When rejected, the input is returned trimmed, not as passed.
	 */
	public static String decodificar_base64_si_texto(String texto){
		String origen=withDefault(texto,"").trim();
		if (origen.equals(""))
			return origen;
		if (origen.length()<4)
			return origen;
		if ((origen.length()%4)!=0)
			return origen;
		if (!BASE64_STANDARD_TEXT_PATTERN.matcher(origen).matches())
			return origen;

		try {
			byte[] bytesDecodificados=decodeBase64BytesOrNull(origen,BASE64_DEFAULT);
			if (bytesDecodificados==null)
				return origen;

			String textoDecodificado=decodeText(bytesDecodificados,CHARSET_UTF_8).trim();
			if (isPrintableDecodedText(textoDecodificado))
				return textoDecodificado;
		} catch (Exception ignored) {
		}

		return origen;
	}

	/**
	 * Rejects control characters other than newline, CR and tab. It also rejects U+FFFD, which new
	 * String inserts for byte sequences that are not valid UTF-8.
	 */
	public static boolean isPrintableDecodedText(String texto){
		if (texto==null)
			return false;
		if (texto.trim().equals(""))
			return false;
		for (int posicion=0; posicion<texto.length(); posicion++){
			char letra=texto.charAt(posicion);
			if (letra<32 && letra!='\n' && letra!='\r' && letra!='\t')
				return false;
			if (letra=='\uFFFD')
				return false;
		}
		return true;
	}

	public static String safeBase64Log(String texto){
		if (texto==null)
			return "";

		// Line breaks are flattened so the value stays on one log line.
		String origen=texto.replace("\n"," ").replace("\r"," ");
		if (origen.length()<=SAFE_BASE64_LOG_MAX_LENGTH)
			return origen;

		return origen.substring(0,SAFE_BASE64_LOG_MAX_LENGTH);
	}

	private static String decodeBase64Text(String cad,Charset set,int modo,String respaldoVacio){
		byte[] bytes=decodeBase64BytesOrNull(cad,modo);
		if (bytes==null)
			return respaldoVacio;

		return decodeText(bytes,set);
	}

	/**
	 * A null input is decoded as the empty string. Invalid Base64 makes Base64.decode throw, and
	 * that is reported as null.
	 */
	private static byte[] decodeBase64BytesOrNull(String cad,int modo){
		try
		{
			String origen=withDefault(cad,"");
			return Base64.decode(origen, modo);
		}
		catch(Exception ign){}
		return null;
	}

	private static String encodeBase64Text(String cad,Charset set,int modo){
		try {
			byte[] bytes=withDefault(cad,"").getBytes(set);
			return codificar_base64(bytes,modo);
		} catch (Exception ex) {
			return "";
		}
	}

	private static String decodeText(byte[] datos,Charset set){
		return new String(datos,set);
	}

	private static boolean isSameBase64(String cadena,byte[] datos){
		// Line breaks are removed from the input because DEFAULT-mode text may be wrapped, while
		// the re-encoding uses NO_WRAP.
		return codificar_base64(datos,BASE64_NO_WRAP).trim().equals(cadena.replace("\n","").replace("\r",""));
	}

	/**
	 * Emits three characters per byte, including a trailing space. For example, {0x0A, 0xFF} gives
	 * "0A FF ". A null array throws NullPointerException.
	 */
	public static String byteArrayToHexString(byte[] bytes){
	    int v, j;
	    char[] hexChars = new char[bytes.length * 3];
	    char[] hexArray ={'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	    for( j = 0; j < bytes.length; j++ ) {
	       v = bytes[j] & 0xFF;
	       hexChars[j * 3 ] = hexArray[v >>> 4];
	       hexChars[j * 3 + 1] = hexArray[v & 0x0F];
	       hexChars[j * 3 + 2] = ' ';
	    }
	    return new String(hexChars);
	}

	private static String withDefault(String cad,String porDefecto){
		if (cad==null)
			return porDefecto;
		return cad;
	}

}
