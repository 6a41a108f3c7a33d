package pos.bralato;

import android.content.Context;
import android.os.Build;

import com.app.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Bootstrap propio de HTTPS para equipos con Android anterior a 8 (API 26).
 *
 * Crea un TrustManager que confia primero en las raices del sistema y, si esa validacion
 * falla, en las raices ISRG (Let's Encrypt Root X1/X2) cargadas desde recursos raw.
 * Se instala como SSL socket factory por defecto de HttpsURLConnection y puede aplicarse
 * a un OkHttpClient mediante apply() / newClient().
 */
public class HttpsTrustBootstrap {

    private static final String TAG = "HttpsTrustBootstrap";
    /**
     * Set only by a successful install(). Both stay null on API 26 and above, or after a failed
     * install, so apply() then changes nothing.
     */
    private static SSLSocketFactory combinedSocketFactory;
    private static X509TrustManager combinedTrustManager;
    private static boolean installed = false;

    /** SocketFactory combinado (confia en el sistema + extras), o null si aun no se ha instalado. */
    public static SSLSocketFactory getSocketFactory() {
        return combinedSocketFactory;
    }

    /** TrustManager combinado asociado al SocketFactory anterior. */
    public static X509TrustManager getTrustManager() {
        return combinedTrustManager;
    }

    /** Aplica el trust combinado a un OkHttpClient.Builder (no hace nada si no se ha instalado). */
    public static OkHttpClient.Builder apply(OkHttpClient.Builder builder) {
        if (builder == null) return builder;
        if (combinedSocketFactory != null && combinedTrustManager != null) {
            try {
                builder.sslSocketFactory(combinedSocketFactory, combinedTrustManager);
            } catch (Exception e) {
                AppLog.e(TAG, "No se pudo aplicar el trust a OkHttp", e);
            }
        }
        return builder;
    }

    /** Construye un OkHttpClient nuevo con el trust combinado aplicado (si ya se instalo). */
    public static OkHttpClient newClient() {
        return apply(new OkHttpClient.Builder()).build();
    }

    /** Instala el trust combinado como SSL socket factory por defecto. */
    public static synchronized void install(Context context) {
        // installed becomes true only at the end of a successful run, so a call that returned
        // early or failed is retried next time.
        if (installed || context == null) return;

        // A partir de Android 8 (API 26) no se instala nada.
        if (Build.VERSION.SDK_INT >= 26) return;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            KeyStore extraKs = KeyStore.getInstance(KeyStore.getDefaultType());
            // A new KeyStore must be loaded before entries can be set. Loading with null creates
            // it empty.
            extraKs.load(null, null);

            // Raices ISRG Root X1 y X2 empaquetadas en res/raw.
            int[] rootResIds = { R.raw.isrg_root_x1, R.raw.isrg_root_x2 };
            int roots = 0;
            for (int resId : rootResIds) {
                InputStream in = null;
                try {
                    in = context.getResources().openRawResource(resId);
                    for (Certificate cert : cf.generateCertificates(in)) {
                        // One resource may hold several certificates. The counter runs across both
                        // resources, so aliases never repeat; a repeated alias would replace the
                        // earlier entry.
                        extraKs.setCertificateEntry("isrg_extra_" + roots, cert);
                        roots++;
                    }
                } catch (Exception e) {
                    // A resource that fails is logged and skipped, and the other one is still
                    // tried.
                    AppLog.e(TAG, "No se pudo cargar una raiz empaquetada", e);
                } finally {
                    if (in != null) {
                        try { in.close(); } catch (Exception ignored) {}
                    }
                }
            }
            // With no extra roots loaded, nothing is installed and the system defaults stay in
            // place.
            if (roots == 0) {
                AppLog.e(TAG, "Sin raices extra cargadas; no se instala el bootstrap");
                return;
            }

            // TrustManager por defecto del sistema + uno solo con las raices extra.
            TrustManagerFactory sysTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The cast selects init(KeyStore). Null means the platform's default trust store.
            sysTmf.init((KeyStore) null);
            TrustManagerFactory extraTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            extraTmf.init(extraKs);

            final X509TrustManager systemTm = firstX509TrustManager(sysTmf);
            final X509TrustManager extraTm = firstX509TrustManager(extraTmf);
            if (systemTm == null || extraTm == null) {
                AppLog.e(TAG, "Sin TrustManager X509 disponible; no se instala el bootstrap");
                return;
            }

            // Camino normal: confiar en el sistema. Si falla se prueban las raices extra
            // cargadas arriba.
            X509TrustManager combined = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // Client certificates are checked against the system roots only.
                    systemTm.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        // A chain the system accepts never reaches the bundled roots. If the
                        // system rejects it, the caller sees the exception from the bundled roots,
                        // and the system error is dropped.
                        systemTm.checkServerTrusted(chain, authType);
                    } catch (CertificateException systemError) {
                        extraTm.checkServerTrusted(chain, authType);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Lists only the system issuers, so the bundled roots are not advertised.
                    return systemTm.getAcceptedIssuers();
                }
            };

            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers and a null random source select the provider defaults.
            ctx.init(null, new TrustManager[]{combined}, null);

            combinedSocketFactory = ctx.getSocketFactory();
            combinedTrustManager = combined;
            // Affects HttpsURLConnection instances created after this point. OkHttp clients need
            // apply() separately.
            HttpsURLConnection.setDefaultSSLSocketFactory(combinedSocketFactory);
            installed = true;
            AppLog.d(TAG, "Bootstrap HTTPS instalado: " + roots + " raices ISRG a\u00f1adidas (Android " + Build.VERSION.SDK_INT + ")");
        } catch (Exception e) {
            AppLog.e(TAG, "No se pudo instalar el bootstrap HTTPS", e);
        }
    }

    private static X509TrustManager firstX509TrustManager(TrustManagerFactory tmf) {
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) return (X509TrustManager) tm;
        }
        return null;
    }
}
