/*
 * Computes chained record fingerprints. The calcular methods build a key=value string with fields
 * in a fixed order, separated by '&', including the previous fingerprint as the Huella field, then
 * hash it with SHA-256 into 64 uppercase hex characters. The two builders differ only in which
 * fields they include. getValorCampo trims each value and turns null into empty, so a missing
 * field still appears as "Name=". Each result depends on the previous fingerprint passed in, so a
 * different hashPrevio gives a different hash.
 */
package pos.bralato;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class GeneradorHuella {
    private static String TAG="GeneradorHuella";
        /**
         * A null input throws NullPointerException inside the try, which is rethrown wrapped as
         * IllegalArgumentException. Both the input and the hash are logged through AppLog.d.
         */
        public static String getHashVerifactu(String datatohash) {
            try {
                // Crear instancia de SHA-256
              MessageDigest digest = MessageDigest.getInstance("SHA-256");

                // Generar el resumen (hash)
                byte[] hashBytes = digest.digest(datatohash.getBytes(StandardCharsets.UTF_8));

                // Convertir el resumen a una representación legible
                StringBuilder hexString = new StringBuilder();
                for (byte b : hashBytes) {
                    // Masking with 0xff maps the signed byte to 0..255; toHexString then gives one
                    // or two digits, so 0x0A yields "a" and gets a leading zero to become "0a".
                    // This keeps the 32-byte digest at exactly 64 characters.
                    String hex = Integer.toHexString(0xff & b);
                    if (hex.length() == 1) {
                        hexString.append('0');
                    }
                    hexString.append(hex);
                }
                AppLog.d(TAG,"data=-->>"+datatohash+"<<->>"+ hexString.toString().toUpperCase());
                // toHexString produces lowercase digits, so the result is uppercased after
                // encoding.
                return hexString.toString().toUpperCase();
            } catch (Exception e) {
                throw new IllegalArgumentException("Error al generar la huella SHA", e);
            }
        }



    /**
     * Construye la cadena a firmar para un RegistroAlta de Veri*Factu.
     * Orden: IDEmisorFactura, NumSerieFactura, FechaExpedicionFactura,
     * TipoFactura, CuotaTotal, ImporteTotal, Huella (hash previo),
     * FechaHoraHusoGenRegistro.
     */
    public static String getReferenciaRegistroAlta(String idEmisorFactura,
                                                   String numSerieFactura,
                                                   String fechaExpedicionFactura,
                                                   String tipoFactura,
                                                   String cuotaTotal,
                                                   String importeTotal,
                                                   String hashPrevio,
                                                   String fechaHoraHusoGenRegistro) {
        // Example: IDEmisorFactura "E1" and NumSerieFactura "S1" start the string as
        // "IDEmisorFactura=E1&NumSerieFactura=S1&". It ends with "FechaHoraHusoGenRegistro=..."
        // and no trailing '&', because only the last call passes false.
        StringBuilder datatohash = new StringBuilder();
        datatohash.append(getValorCampo("IDEmisorFactura", idEmisorFactura, true));
        datatohash.append(getValorCampo("NumSerieFactura", numSerieFactura, true));
        datatohash.append(getValorCampo("FechaExpedicionFactura", fechaExpedicionFactura, true));
        datatohash.append(getValorCampo("TipoFactura", tipoFactura, true));
        datatohash.append(getValorCampo("CuotaTotal", cuotaTotal, true));
        datatohash.append(getValorCampo("ImporteTotal", importeTotal, true));
        // A null or blank previous fingerprint still emits "Huella=&", so the field order and
        // separators stay fixed.
        datatohash.append(getValorCampo("Huella", hashPrevio, true));
        datatohash.append(getValorCampo("FechaHoraHusoGenRegistro", fechaHoraHusoGenRegistro, false));
        AppLog.d(TAG,"datatohas"+datatohash.toString());
        return datatohash.toString();
    }

    /**
     * Construye la cadena a firmar para un RegistroAnulacion de Veri*Factu.
     * Orden: IDEmisorFacturaAnulada, NumSerieFacturaAnulada,
     * FechaExpedicionFacturaAnulada, Huella (hash previo), FechaHoraHusoGenRegistro.
     */
    public static String getReferenciaRegistroAnulacion(String idEmisorFacturaAnulada,
                                                        String numSerieFacturaAnulada,
                                                        String fechaExpedicionFacturaAnulada,
                                                        String hashPrevio,
                                                        String fechaHoraHusoGenRegistro) {
        // Assembled the same way as the alta builder, but with fewer fields; only the final field
        // omits the trailing '&'.
        StringBuilder datatohash = new StringBuilder();
        datatohash.append(getValorCampo("IDEmisorFacturaAnulada", idEmisorFacturaAnulada, true));
        datatohash.append(getValorCampo("NumSerieFacturaAnulada", numSerieFacturaAnulada, true));
        datatohash.append(getValorCampo("FechaExpedicionFacturaAnulada", fechaExpedicionFacturaAnulada, true));
        datatohash.append(getValorCampo("Huella", hashPrevio, true));
        datatohash.append(getValorCampo("FechaHoraHusoGenRegistro", fechaHoraHusoGenRegistro, false));
        AppLog.d(TAG,"datatohas"+datatohash.toString());
        return datatohash.toString();
    }


    /**
     * Trims surrounding whitespace: ("CuotaTotal", " 12.10 ", true) gives "CuotaTotal=12.10&", and
     * a null value gives "CuotaTotal=&". No encoding is applied, so a value containing '&' or '='
     * is copied unchanged.
     */
    public static String getValorCampo(String campo, String valor,boolean andAnd) {

            String salida = campo + "=" + (valor == null ? "" : valor.trim());

        return andAnd ? salida + "&" : salida;
    }

    /**
     * Unlike getValorCampo, this form-encodes the value as UTF-8 (a space becomes '+') and appends
     * ';' instead of '&'. The value is not trimmed, and a null value makes URLEncoder throw, which
     * is rethrown as RuntimeException.
     */
    public static String getValorCampoEncoded(String campo, String valor, boolean anadirPuntoComa) {
        try {
            String salida = campo + "=" + URLEncoder.encode(valor, "UTF-8");
            return anadirPuntoComa ? salida + ";" : salida;
        } catch (Exception e) {
            throw new RuntimeException("Error al codificar el valor", e);
        }
    }




    /**
     * Wrapper de alto nivel para el alta.
     */
    public static String calcularHuellaAlta(String idEmisorFactura, String numSerieFactura, String fechaExpedicionFactura,
                                            String tipoFactura, String cuotaTotal, String importeTotal, String hashPrevio,
                                            String fechaHoraHusoGenRegistro) {
        // Builds the alta string and hashes it; any exception from the hash step comes out as
        // IllegalArgumentException.
        String cadena = getReferenciaRegistroAlta(idEmisorFactura, numSerieFactura, fechaExpedicionFactura,
                tipoFactura, cuotaTotal, importeTotal, hashPrevio, fechaHoraHusoGenRegistro);
        return getHashVerifactu(cadena);
    }

    /**
     * Wrapper de alto nivel para la anulación.
     */
    public static String calcularHuellaAnulacion(String idEmisorFacturaAnulada, String numSerieFacturaAnulada,
                                                 String fechaExpedicionFacturaAnulada, String hashPrevio,
                                                 String fechaHoraHusoGenRegistro) {
        // Same two steps for an anulación, so the returned fingerprint is also 64 uppercase hex
        // characters.
        String cadena = getReferenciaRegistroAnulacion(idEmisorFacturaAnulada, numSerieFacturaAnulada,
                fechaExpedicionFacturaAnulada, hashPrevio, fechaHoraHusoGenRegistro);
        return getHashVerifactu(cadena);
    }
}
