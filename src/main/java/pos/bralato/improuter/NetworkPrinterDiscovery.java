package pos.bralato.improuter;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import pos.bralato.AppExecutors;
import pos.bralato.AppLog;

/**
 * Looks for network printers: every address of the local /24 networks (and of the preferred
 * host's) is tried on the given TCP port; those that accept the connection are reported.
 */
public final class NetworkPrinterDiscovery {
    private static final String TAG = "NetworkPrinterDiscovery";
    private static final int CONNECT_TIMEOUT_MS = 300;
    private static final int THREADS = 32;

    public interface ProgressListener {
        void onProgress(String ranges);
    }

    public interface Listener {
        void onFinished(Result result);
    }

    public static final class Result {
        public final List<String> addresses = new ArrayList<>();
        public int port;
        public int checkedAddresses;
        public String error = "";

        public boolean isOk() {
            return error.equals("");
        }
    }

    private NetworkPrinterDiscovery() {
    }

    public static void start(int port, String preferredAddress, Listener listener) {
        start(null, port, preferredAddress, null, listener);
    }

    /** Scans off the UI thread; the listener is called on that thread. */
    public static void start(Context context, final int port, final String preferredHost,
                             final ProgressListener progress, final Listener listener) {
        AppExecutors.runOnIo(new Runnable() {
            @Override
            public void run() {
                listener.onFinished(scan(port, preferredHost, progress));
            }
        }, "network-printer-discovery");
    }

    private static Result scan(int port, String preferredHost, ProgressListener progress) {
        Result result = new Result();
        result.port = port;
        ExecutorService pool = null;
        try {
            if (port < 1 || port > 65535) throw new IllegalArgumentException("Puerto no válido: " + port);
            String preferred = preferredHost == null ? "" : preferredHost.trim();
            Set<String> prefixes = new LinkedHashSet<>();
            if (preferred.matches("\\d{1,3}(\\.\\d{1,3}){3}")) prefixes.add(preferred.substring(0, preferred.lastIndexOf('.') + 1));
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) continue;
                for (InterfaceAddress address : network.getInterfaceAddresses()) {
                    InetAddress ip = address.getAddress();
                    if (!(ip instanceof Inet4Address) || !ip.isSiteLocalAddress()) continue;
                    String text = ip.getHostAddress();
                    prefixes.add(text.substring(0, text.lastIndexOf('.') + 1));
                }
            }
            Set<String> targets = new LinkedHashSet<>();
            if (!preferred.equals("")) targets.add(preferred);
            StringBuilder ranges = new StringBuilder();
            for (String prefix : prefixes) {
                if (ranges.length() > 0) ranges.append(", ");
                ranges.append(prefix).append("1-254");
                for (int host = 1; host <= 254; host++) targets.add(prefix + host);
            }
            if (targets.isEmpty()) throw new IllegalStateException("No hay ninguna red local");
            if (progress != null) progress.onProgress(ranges.length() == 0 ? preferred : ranges.toString());
            pool = Executors.newFixedThreadPool(THREADS);
            List<String> hosts = new ArrayList<>(targets);
            List<Future<Boolean>> answers = new ArrayList<>();
            for (final String host : hosts) {
                answers.add(pool.submit(() -> accepts(host, port)));
            }
            for (int i = 0; i < hosts.size(); i++) {
                if (answers.get(i).get()) result.addresses.add(hosts.get(i));
            }
            result.checkedAddresses = hosts.size();
        } catch (Exception e) {
            result.error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            AppLog.w(TAG, "NETWORK_PRINTER_DISCOVERY failed port=" + port + " error=" + result.error);
        } finally {
            if (pool != null) pool.shutdownNow();
        }
        AppLog.d(TAG, "NETWORK_PRINTER_DISCOVERY port=" + port + " checked=" + result.checkedAddresses
                + " found=" + result.addresses);
        return result;
    }

    private static boolean accepts(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
