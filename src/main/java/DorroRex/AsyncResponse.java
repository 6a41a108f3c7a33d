/*
 * Callback through which the async tasks report process name, success flag and result text.
 */
package DorroRex;

public interface AsyncResponse {
    void processFinish(String nameProccess, Boolean resultBoolean, String resultJson);
}
