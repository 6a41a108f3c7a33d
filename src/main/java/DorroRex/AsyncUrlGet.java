/*
 * Sends one HTTP request per task with OkHttp and passes the outcome to an AsyncResponse delegate.
 * initialice stores the target, payload and timeout, and the public flags choose how the request
 * is shaped. execute then runs onPreExecute, which may show a progress dialog, then
 * doInBackground, which builds the client and request and reads the body on a pool thread, then
 * onPostExecute, which closes the dialog and wraps the result or offers a retry. Failure details
 * pass from the worker to the main thread in errorMessage. A retry runs in a new instance because
 * a task can execute only once.
 */
package DorroRex;

import android.app.Activity;
import android.app.ProgressDialog;

import com.app.R;

import functions.DialogFunctions;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.HttpClients;

/**
 * HTTP transport of the local TPV ("Windows") server mode, of the background ticket queue in that
 * mode, of Waylet and of the old demo screen. Callers build it, call {@link #initialice}, set the
 * public fields and call {@link #execute()}.
 *
 * <p>Request, by the flags:
 * <ul>
 * <li>{@code sendJsonAsData}: POST {@code application/x-www-form-urlencoded} with one form field
 * {@code data} holding the JSON text (UTF-8). This is how every local TPV call goes (a single path
 * {@code tpvext/android/}, the function told apart by {@code funcion}/{@code funcion2} inside it).</li>
 * <li>{@code sendJsonAsBody}: with {@code sendPostRequest}, POST of the JSON text as
 * {@code application/json; charset=utf-8}; without it, GET with each top-level JSON field as a
 * query parameter (Waylet: POST /payments to start, GET /payments?transactionId=… to poll).</li>
 * <li>neither: GET with the JSON fields as query parameters, or a POST form of them with
 * {@code sendPostRequest}.</li>
 * <li>{@code addWayletKey} (not empty): sent as the {@code x-api-key} header.</li>
 * </ul>
 * The timeout is in milliseconds (0 keeps the app's standard client timeouts).
 *
 * <p>Reply: {@code delegate.processFinish(processName, ok, wrapper)} on the main thread, with
 * {@code wrapper = {"async":"geturl","process":processName,"result":"ok"|"error","data":body}}.
 * {@code data} is the reply body exactly as received: the local TPV server answers base64 of its
 * JSON reply (like the cloud's sync replies), which MainSellScreen, MainActivity and
 * ConfigToDemoActivity decode; Waylet answers plain JSON, which WayletPayActivity reads as is. A
 * status other than 2xx or a connection failure gives ok=false, {@code "result":"error"},
 * {@code "data":""} and {@code "error"} with the reason ({@code "Error: <code>"} or the
 * connection error); with {@code askToReconnect} the user is first offered a retry.
 */
public class AsyncUrlGet extends PooledTask<String, Void, String> {

    private static final String TAG = "AsyncUrlGet";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Identifies the call to the delegate and in the connection log, and is copied to any retry.
     */
    public String processName = "";
    public String processDescription = "";
    /**
     * When false, or when there is no live activity, no progress dialog is shown.
     */
    public boolean visibleConnection = true;
    /**
     * Takes effect only on failure and only with a live activity; otherwise the failure goes
     * straight to the delegate.
     */
    public boolean askToReconnect = false;
    public boolean sendJsonAsData = false;
    public boolean sendJsonAsBody = false;
    public boolean sendPostRequest = false;
    /**
     * Sent as a header only when it is neither null nor empty.
     */
    public String addWayletKey = "";

    private Activity activity;
    private AsyncResponse delegate;
    private String url;
    private JSONObject data;
    private int timeoutMs;
    private ProgressDialog progressDialog;
    /**
     * Set on the worker thread on a non-2xx status or a caught exception, then read in
     * onPostExecute for the retry text and the error field; each retry instance starts with it
     * empty.
     */
    private String errorMessage = "";

    /**
     * Must run before execute, since doInBackground uses url and data without checks. A null
     * payload becomes an empty object, giving a GET with no query or an empty form, and a null
     * timeout becomes 0, which selects the standard client.
     */
    public void initialice(Activity activity, AsyncResponse delegate, String url, JSONObject data, Integer timeoutMs) {
        this.activity = activity;
        this.delegate = delegate;
        this.url = url;
        this.data = data == null ? new JSONObject() : data;
        this.timeoutMs = timeoutMs == null ? 0 : timeoutMs;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A finishing activity cannot host a dialog, so the request then runs without one. The
        // dialog is built on the thread that calls execute, so that thread should be the main
        // thread whenever a dialog is wanted.
        if (visibleConnection && activity != null && !activity.isFinishing()) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(processDescription);
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss it while the request is in flight; only
            // onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Invalid URLs also end up in the catch below: HttpUrl.get and Request.Builder.url
            // throw IllegalArgumentException, a RuntimeException, which becomes a connection
            // error.
            Response response = client().newCall(buildRequest()).execute();
            try {
                if (response.isSuccessful()) {
                    // Any 2xx status counts as success; a success with no body returns "", which
                    // still reaches the delegate as ok=true with empty data.
                    return response.body() == null ? "" : response.body().string();
                }
                // For example, a 404 sets errorMessage to "Error: 404" and falls through to return
                // null.
                errorMessage = "Error: " + response.code();
            } finally {
                // Closing in finally releases the connection on both the success path and the
                // status-error path; the body has already been read into a String.
                response.close();
            }
        } catch (IOException | RuntimeException e) {
            errorMessage = "Error de conexion con el servidor. connection_error_type=" + e.getClass().getSimpleName()
                    + " message=" + (e.getMessage() == null ? "" : e.getMessage());
            AppLog.w(TAG, "connection_error process=" + processName + " url=" + url + " " + errorMessage);
        }
        // Null is the failure marker that onPostExecute tests for.
        return null;
    }

    @Override
    protected void onPostExecute(String body) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Only a null body is a failure; an empty string counts as success.
        if (body != null) {
            finish(true, body);
        } else if (askToReconnect && activity != null && !activity.isFinishing()) {
            // The retry callback starts a new task and the cancel callback reports the failure, so
            // this task never calls the delegate before the user answers.
            DialogFunctions.askQuestionWithCallback(activity, activity.getString(R.string.connection_retry_title),
                    activity.getString(R.string.retry_message_format, errorMessage), activity.getString(R.string.retry_action),
                    activity.getString(R.string.textCancel), this::retry, () -> finish(false, ""));
        } else {
            finish(false, "");
        }
    }

    private void retry() {
        // A new instance is needed because PooledTask.execute throws on a second run. Every public
        // flag is copied so the retry sends the same request, and the timeout is passed through
        // initialice again.
        AsyncUrlGet again = new AsyncUrlGet();
        again.initialice(activity, delegate, url, data, timeoutMs);
        again.processName = processName;
        again.processDescription = processDescription;
        again.visibleConnection = visibleConnection;
        again.askToReconnect = askToReconnect;
        again.sendJsonAsData = sendJsonAsData;
        again.sendJsonAsBody = sendJsonAsBody;
        again.sendPostRequest = sendPostRequest;
        again.addWayletKey = addWayletKey;
        again.execute();
    }

    private void finish(boolean ok, String body) {
        // With no delegate, the outcome is dropped without notice.
        if (delegate == null) {
            return;
        }
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put("async", "geturl");
            wrapper.put("process", processName);
            wrapper.put("result", ok ? "ok" : "error");
            // On failure, body is "", so "data" is always present as a string.
            wrapper.put("data", body);
            if (!ok) {
                wrapper.put("error", errorMessage);
            }
        } catch (JSONException e) {
            // put fails only for a null key or a non-finite number, and neither can occur with
            // these fixed keys and string values.
            throw new IllegalStateException(e);
        }
        delegate.processFinish(processName, ok, wrapper.toString());
    }

    private OkHttpClient client() {
        // Zero or below reuses the shared standard client as it is. A positive value derives a
        // client from it with all three timeouts set; for example, 5000 gives 5 s each for
        // connect, write and read, and the other settings stay the same.
        if (timeoutMs <= 0) {
            return HttpClients.standard();
        }
        return HttpClients.standard().newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }

    private Request buildRequest() {
        Request.Builder builder = new Request.Builder();
        if (addWayletKey != null && !addWayletKey.isEmpty()) {
            builder.addHeader("x-api-key", addWayletKey);
        }
        // sendJsonAsData takes precedence, so sendPostRequest and sendJsonAsBody are ignored when
        // it is set.
        if (sendJsonAsData) {
            return builder.url(url).post(new FormBody.Builder().add("data", data.toString()).build()).build();
        }
        // sendJsonAsBody alone does not post: without sendPostRequest it falls through to the GET
        // branch at the end.
        if (sendJsonAsBody && sendPostRequest) {
            return builder.url(url).post(RequestBody.create(JSON, data.toString())).build();
        }
        if (sendPostRequest) {
            FormBody.Builder form = new FormBody.Builder();
            // Each top-level value is sent as its toString, so a nested object or array travels as
            // its JSON text and JSONObject.NULL as the word null.
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                form.add(key, data.opt(key).toString());
            }
            return builder.url(url).post(form.build()).build();
        }
        // Parameters are added to any already in the URL and encoded by HttpUrl; for example,
        // {"transactionId":"abc"} on /payments gives /payments?transactionId=abc.
        HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            query.addQueryParameter(key, data.opt(key).toString());
        }
        return builder.url(query.build()).get().build();
    }
}
