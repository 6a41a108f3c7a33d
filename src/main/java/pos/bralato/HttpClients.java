package pos.bralato;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Fábrica central de clientes OkHttp.
 *
 * Timeouts: 10 segundos de conexión, 10 de escritura y 30 de lectura.
 */
public final class HttpClients {

    public static final int CONNECT_TIMEOUT_SECONDS = 10;
    public static final int WRITE_TIMEOUT_SECONDS = 10;
    public static final int READ_TIMEOUT_SECONDS = 30;

    /**
     * Built once when the class loads and shared by every caller. The trust bootstrap is applied
     * to the builder, so clients derived from it inherit it.
     */
    private static final OkHttpClient STANDARD =
            HttpsTrustBootstrap.apply(new OkHttpClient.Builder()
                            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                            .writeTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                            .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS))
                    .build();

    private HttpClients() {
    }

    /** Cliente estándar con timeouts y trust bootstrap, listo para usar. Referencia compartida: no cierres ni reconfigures. */
    public static OkHttpClient standard() {
        return STANDARD;
    }

    /**
     * Cliente derivado con timeouts personalizados. El derivado
     * comparte pool y TLS con el estándar.
     */
    public static OkHttpClient withTimeouts(int connectSeconds, int writeSeconds, int readSeconds) {
        // The derived client shares the connection pool and dispatcher with STANDARD. Values are
        // in seconds, and OkHttp treats 0 as no timeout.
        return STANDARD.newBuilder()
                .connectTimeout(connectSeconds, TimeUnit.SECONDS)
                .writeTimeout(writeSeconds, TimeUnit.SECONDS)
                .readTimeout(readSeconds, TimeUnit.SECONDS)
                .build();
    }
}
