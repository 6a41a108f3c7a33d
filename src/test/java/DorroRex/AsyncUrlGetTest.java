/*
 * Runs AsyncUrlGet against a loopback HTTP server that is started before each test and stopped
 * after it. The server's handler records the method, raw query, content type, API key header and
 * body of the request into fields. It then answers with the status and body the test set
 * beforehand. Each test builds a task with task(), sets its flags, and calls run(), which executes
 * the task and waits for the delegate. The recorded request and the delegate's name, flag and JSON
 * are then asserted.
 */
package DorroRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import belriNix.EncodeFunctions;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AsyncUrlGetTest {

    private HttpServer server;
    private String baseUrl;
    /**
     * Read by the handler on every request, so a test must change these before run() to affect the
     * answer.
     */
    private int status = 200;
    private String replyBody = "";
    /**
     * Written on the server's thread and read by the test after run() returns. A request that
     * lacks a header leaves that field null.
     */
    private String seenMethod, seenQuery, seenBody, seenType, seenKey;
    /**
     * Filled by the delegate. doneJson becoming non-null is what ends the wait in run().
     */
    private String doneName, doneJson;
    private Boolean doneOk;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; baseUrl is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seenMethod = exchange.getRequestMethod();
            seenQuery = exchange.getRequestURI().getRawQuery();
            seenType = exchange.getRequestHeaders().getFirst("Content-Type");
            seenKey = exchange.getRequestHeaders().getFirst("x-api-key");
            // The whole request body is read before the response is sent.
            seenBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = replyBody.getBytes(StandardCharsets.UTF_8);
            // The exact length is declared so the client reads exactly these bytes. An empty
            // replyBody gives length 0.
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void run(AsyncUrlGet task) throws InterruptedException {
        task.visibleConnection = false;
        task.execute();
        // Waits at most about five seconds, idling the main looper so the delegate can run there.
        // On timeout it returns quietly and the assertions then fail.
        for (int i = 0; i < 500 && doneJson == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private AsyncUrlGet task(String path, JSONObject data) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AsyncUrlGet task = new AsyncUrlGet();
        task.initialice(activity, (name, ok, json) -> { doneName = name; doneOk = ok; doneJson = json; },
                baseUrl + path, data, 0);
        return task;
    }

    /** Local TPV mode: the JSON goes as form field "data"; the base64 reply reaches the delegate wrapped. */
    @Test
    public void localTpvCallPostsFormDataAndWrapsTheReply() throws Exception {
        // The server answers with base64 text. The delegate is expected to get it inside a wrapper
        // whose "data" field is still that base64 text.
        replyBody = EncodeFunctions.codificar_base64("{\"funcion\":\"ping\",\"error\":\"ok\"}");
        AsyncUrlGet task = task("/tpvext/android/", new JSONObject().put("funcion", "ping").put("funcion2", "tpv"));
        task.processName = "ping";
        task.sendJsonAsData = true;
        run(task);
        assertEquals("POST", seenMethod);
        assertTrue(seenType, seenType.startsWith("application/x-www-form-urlencoded"));
        // The body is expected to be "data=" followed by the URL-encoded JSON, so the prefix is
        // cut, decoded and parsed.
        JSONObject sent = new JSONObject(URLDecoder.decode(seenBody.substring("data=".length()), "UTF-8"));
        assertEquals("tpv", sent.getString("funcion2"));
        assertEquals("ping", doneName);
        assertTrue(doneOk);
        JSONObject wrapper = new JSONObject(doneJson);
        assertEquals("geturl", wrapper.getString("async"));
        assertEquals("ok", wrapper.getString("result"));
        assertEquals("ping", new JSONObject(EncodeFunctions.decodificar_base64(wrapper.getString("data"))).getString("funcion"));
    }

    /** Waylet polling: a GET with the fields as query and the API key header; an HTTP error comes back as result "error". */
    @Test
    public void wayletGetSendsQueryAndKeyAndReportsHttpErrors() throws Exception {
        // 404 with the default empty body.
        status = 404;
        AsyncUrlGet task = task("/payments", new JSONObject().put("transactionId", "t-1"));
        task.processName = "wayletpaymentstest";
        task.sendJsonAsBody = true;
        task.addWayletKey = "k-123";
        run(task);
        assertEquals("GET", seenMethod);
        // The JSON object's only field is expected to become the whole query string,
        // "transactionId=t-1", with nothing in the body.
        assertEquals("transactionId=t-1", seenQuery);
        assertEquals("k-123", seenKey);
        assertFalse(doneOk);
        JSONObject wrapper = new JSONObject(doneJson);
        assertEquals("wayletpaymentstest", wrapper.getString("process"));
        assertEquals("error", wrapper.getString("result"));
        // The error text is "Error: " followed by the HTTP status, here "Error: 404".
        assertEquals("Error: 404", wrapper.getString("error"));
    }
}
