/*
 * Runs a minimal HTTP/1.1 listener for local table sync. start records the timeout and sync-group
 * header name, which all listeners share, and registers the handler for a port. Only the first
 * time a port is seen does it launch an accept loop on an IO thread. Each accepted socket is
 * served on its own IO task: it parses the request line, headers and a Content-Length body, passes
 * them to the handler registered for the port at that moment, and writes the handler's string back
 * as a JSON response. The connection is then closed, so each socket carries exactly one request.
 */
package pos.bralato.localsync;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pos.bralato.AppExecutors;
import pos.bralato.AppLog;

public final class HttpSyncServer {
    private static final String TAG = "TableLocalSync";

    /**
     * Called once per parsed request. Its return value becomes the 200 response body, and any
     * exception it throws ends the connection with no response written.
     */
    public interface RequestHandler {
        String handle(String method, String path, String body, String remoteAddress, String requestSyncGroup) throws Exception;
    }

    /** One listener per port; a later start on the same port only replaces its handler. */
    private static final Map<Integer, RequestHandler> handlers = new ConcurrentHashMap<>();
    /**
     * Shared by every port and overwritten by each start call, so the last caller's timeout
     * applies to connections handled afterwards.
     */
    private static volatile int socketTimeoutMs;
    /**
     * Stored lowercased so the per-request comparison against lowercased header keys ignores case.
     */
    private static volatile String syncGroupHeaderLower;

    private HttpSyncServer() {
    }

    public static void start(int listenPort, int timeoutMs, String syncGroupHeader, RequestHandler requestHandler) {
        socketTimeoutMs = timeoutMs;
        syncGroupHeaderLower = syncGroupHeader == null ? "" : syncGroupHeader.toLowerCase(Locale.US);
        // put returns the previous handler, so only a port with no prior entry gets an accept
        // loop. A repeat call just swaps the handler used by later connections.
        if (handlers.put(listenPort, requestHandler) == null)
            AppExecutors.runOnIo(new Runnable() {
                public void run() {
                    acceptLoop(listenPort);
                }
            }, "VirtuaposTableSyncHttp");
    }

    /**
     * Loops until bind or accept throws. The port's handler is then removed, so a later start on
     * that port launches a new loop.
     */
    private static void acceptLoop(int port) {
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket();
            // Lets the bind succeed while an earlier socket on the same port is still lingering
            // after close.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
            AppLog.d(TAG, "Local table sync HTTP listening on " + port);
            while (true) {
                Socket socket = serverSocket.accept();
                String clientIp = socket.getInetAddress() == null ? "unknown"
                        : socket.getInetAddress().getHostAddress();
                AppExecutors.runOnIo(new Runnable() {
                    public void run() {
                        // The handler is looked up when the task runs, not at accept time, so a
                        // replacement made by start in between is the one used.
                        handleClient(socket, handlers.get(port));
                    }
                }, "VirtuaposTableSyncHttpClient-" + clientIp);
                AppLog.d(TAG, "HTTP_CLIENT_ACCEPTED from=" + clientIp + " port=" + socket.getPort()
                        + " mode=parallel");
            }
        } catch (IOException e) {
            AppLog.e(TAG, "Local table sync HTTP stopped", e);
            handlers.remove(port);
        } finally {
            if (serverSocket != null)
                try {
                    serverSocket.close();
                } catch (IOException e) {
                }
        }
    }

    private static void handleClient(Socket socket, RequestHandler handler) {
        try {
            // The timeout applies to each blocking read. A client that stops sending mid-request
            // makes readLine or read throw, and finally closes the socket.
            socket.setSoTimeout(socketTimeoutMs);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), "UTF-8"));
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            String requestLine = reader.readLine();
            if (requestLine == null || requestLine.trim().equals("")) {
                sendResponse(writer, 400, "{\"ok\":false}");
                return;
            }
            // Splitting "POST /cloud/proxy HTTP/1.1" gives method POST and path /cloud/proxy. The
            // version token is ignored, and any query string stays inside the path.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                sendResponse(writer, 400, "{\"ok\":false}");
                return;
            }
            String method = parts[0];
            String path = parts[1];
            int contentLength = 0;
            String requestSyncGroup = "";
            String headerLine;
            // Headers end at the first empty line
            while ((headerLine = reader.readLine()) != null && !headerLine.equals("")) {
                int separator = headerLine.indexOf(':');
                if (separator > 0) {
                    String key = headerLine.substring(0, separator).trim().toLowerCase(Locale.US);
                    String value = headerLine.substring(separator + 1).trim();
                    // A non-numeric Content-Length makes parseInt throw, which is caught below;
                    // the socket is closed without any response.
                    if ("content-length".equals(key))
                        contentLength = Integer.parseInt(value);
                    else if (syncGroupHeaderLower.equals(key))
                        requestSyncGroup = value;
                }
            }
            StringBuilder bodyBuilder = new StringBuilder();
            char[] buffer = new char[4096];
            int total = 0;
            // Content-Length counts bytes but the reader yields chars, so progress is tracked in
            // UTF-8 bytes. For a body "añ" (3 bytes), 2 chars are read and 1+2 is added. Each read
            // requests at most the remaining byte count in chars, which cannot overshoot because
            // every char is at least one byte.
            while (total < contentLength) {
                int read = reader.read(buffer, 0, Math.min(buffer.length, contentLength - total));
                // If the stream ends before the declared length, the handler simply receives the
                // shorter body.
                if (read < 0)
                    break;
                bodyBuilder.append(buffer, 0, read);
                total += utf8Length(buffer, 0, read);
            }
            String body = bodyBuilder.toString();
            String response = handler.handle(method, path, body,
                    socket.getInetAddress().getHostAddress(), requestSyncGroup);
            sendResponse(writer, 200, response);
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot handle table sync HTTP request", e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Each half of a surrogate pair counts 2, so a supplementary character totals 4, matching its
     * encoded UTF-8 size.
     */
    private static int utf8Length(char[] chars, int offset, int length) {
        int bytes = 0;
        for (int i = offset; i < offset + length; i++) {
            char c = chars[i];
            if (c < 0x80)
                bytes += 1;
            else if (c < 0x800 || Character.isSurrogate(c))
                bytes += 2;
            else
                bytes += 3;
        }
        return bytes;
    }

    /**
     * Content-Length uses the encoded byte count rather than the string length, so non-ASCII
     * bodies are framed correctly. Connection: close matches the one-request-per-socket handling.
     */
    private static void sendResponse(BufferedWriter writer, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        writer.write("HTTP/1.1 " + code + " OK\r\n");
        writer.write("Content-Type: application/json; charset=utf-8\r\n");
        writer.write("Content-Length: " + bytes.length + "\r\n");
        writer.write("Connection: close\r\n");
        writer.write("\r\n");
        writer.write(body);
        writer.flush();
    }
}
