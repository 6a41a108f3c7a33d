package pos.bralato;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action Cable client over one OkHttp WebSocket. The isConnecting and isWebSocketActive flags
 * allow one connection at a time, and a registered listener receives state changes and channel
 * data.
 */
public class ActionCableClient
{
    private static final String TAG = "ActionCableClient";
    private boolean isWebSocketActive = false;  // Estado de la conexión WebSocket

    private boolean isConnecting = false;
    // Declarar el listener como una interfaz
    public interface WebSocketStateListener {
        void onWebSocketStateChanged(boolean state);
        void onChannelMessageReceived(String message);  // Mensaje recibido por el canal
    }
    private WebSocketStateListener webSocketStateListener;  // Referencia al listener
    public boolean isConnecting() {
        return isConnecting;
    }
    // Establecer el listener para obtener el estado en tiempo real
    public void setWebSocketStateListener(WebSocketStateListener listener) {
        this.webSocketStateListener = listener;
    }

    public boolean getIsWebSocketActive() {
        return isWebSocketActive;
    }

    // Método para actualizar el estado del WebSocket
    public void setIsWebSocketActive(boolean isActive) {
        this.isWebSocketActive = isActive;
        // Llamar al listener si está configurado
        if (webSocketStateListener != null) {
            webSocketStateListener.onWebSocketStateChanged(isActive);  // Notificar al listener
        }
    }
    private WebSocket webSocket;
    private OkHttpClient client;

    public ActionCableClient() {
        client = HttpsTrustBootstrap.newClient();
    }

    /**
     * Does nothing while a connection is opening or open. After a failure or close both flags are
     * false again, so calling it later reconnects.
     */
    public void connect(final String cableChannel)
    {
        if (isConnecting || isWebSocketActive) {  // Usar la variable de estado
            AppLog.d(TAG, "Ya existe una conexión activa o en proceso. Se omite nueva conexión.");
            return;
        }
        if (webSocket != null && isWebSocketActive) {  // Verificar el estado
            AppLog.d(TAG, "Conexión ya establecida. No se vuelve a conectar.");
            return;
        }
        isConnecting = true;  // Marcar como "conectando"
        // The listener hears false here, before the socket has opened.
        setIsWebSocketActive(false);  // Inicialmente se establece como "inactivo" hasta la conexión exitosa

        AppLog.d(TAG, "connect Channel-->" + cableChannel + "->" + Globals.getCableUrl() + " O=" + Globals.getCableOriginUrl());

        // Offers the actioncable-v1-json subprotocol and sends the Origin header from Globals.
        Request webSocketRequest = new Request.Builder()
                .url(Globals.getCableUrl())  // Se usa directamente la URL global
                .addHeader("Sec-WebSocket-Protocol", "actioncable-v1-json,actioncable-unsupported")
                .addHeader("Origin", Globals.getCableOriginUrl())
                .build();

        webSocket = client.newWebSocket(webSocketRequest, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                AppLog.d(TAG, "Conectando a Action Cable");
                isConnecting = false;  // Conexión exitosa, se cambia el estado
                setIsWebSocketActive(true);  // Marcar la conexión como activa
                // The subscription is sent only once the socket is open, with cableChannel as
                // channel_id.
                subscribeToChannel("WebNotificationsChannel", cableChannel);
            }


            @Override
            public void onMessage(WebSocket webSocket, String text) {

                try {
                    JSONObject jsonObject = new JSONObject(text);
                    // Un ping solo actualiza el estado de conexión
                    if (jsonObject.has("type") && jsonObject.getString("type").equals("ping")) {
                        setIsWebSocketActive(true);  // Actualizar el estado de conexión
                        return;  // Detener el procesamiento aquí si es un ping
                    }

                    // Continuar procesando otros mensajes
                    AppLog.d(TAG, "Mensaje de canal text: " + text);
                    // Only frames with an identifier and a message holding data reach the
                    // listener. Other frames pass silently, and an unparsable frame is printed and
                    // dropped.
                    if (jsonObject.has("identifier") && jsonObject.has("message")) {
                        JSONObject messageObject = jsonObject.getJSONObject("message");
                        if (messageObject.has("data")) {
                            String data = messageObject.getString("data");
                            AppLog.d(TAG, "Mensaje de canal recibido: " + data);
                            handleChannelMessage(data);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                AppLog.d(TAG, "Mensaje recibido en bytes: " + bytes.hex());
            }

            private void handleChannelMessage(String data) {

                // Pasa el mensaje al listener si está configurado
                if (webSocketStateListener != null) {
                    webSocketStateListener.onChannelMessageReceived(data);
                } else {
                    AppLog.d(TAG, "No hay listener");
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                AppLog.e(TAG, "Error en WebSocket: " + t.getMessage());
                isConnecting = false;  // En caso de error, se cambia el estado
                setIsWebSocketActive(false);  // Marcar la conexión como inactiva

                // Notificar al listener
                if (webSocketStateListener != null) {
                    webSocketStateListener.onWebSocketStateChanged(false);  // Se pasa 'false' porque falló
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                isConnecting = false;
                // Answers the server's close with normal code 1000 to finish the close handshake.
                webSocket.close(1000, null);
                AppLog.d(TAG, "WebSocket cerrando: " + reason);
                setIsWebSocketActive(false);  // Marcar la conexión como inactiva
                // Notificar al listener
                if (webSocketStateListener != null) {
                    webSocketStateListener.onWebSocketStateChanged(false);  // Se pasa 'false' porque se cierra
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                AppLog.d(TAG, "WebSocket cerrado: " + reason);
                isConnecting = false;
                setIsWebSocketActive(false);  // Marcar la conexión como inactiva
                if (webSocketStateListener != null) {
                    webSocketStateListener.onWebSocketStateChanged(false);  // Se pasa 'false' porque se cerró
                }
            }
        });
    }


    /**
     * The identifier is a JSON string inside JSON, and both arguments are pasted in unescaped, so
     * they must not contain quotes or backslashes. With channel_id "7" the frame carries
     * "{\"channel\":\"WebNotificationsChannel\", \"channel_id\":\"7\"}".
     */
    private void subscribeToChannel(String channelName, String tpvgroup)
    {
        AppLog.d(TAG, "subscribeToChannel " + channelName + ".." + tpvgroup);

        String message = "{\n" +
                "  \"command\": \"subscribe\",\n" +
                "  \"identifier\": \"{\\\"channel\\\":\\\"" + channelName + "\\\", \\\"channel_id\\\":\\\"" + tpvgroup + "\\\"}\"\n" +  // Escapar comillas dentro de identifier
                "}";

        AppLog.d(TAG, "WebSocket subscribeMessage: " + message);
        webSocket.send(message);
    }

    // Método para enviar un mensaje al canal ChatChannel
    public void sendMessage(String message)
    {
        AppLog.d(TAG, "sendMessage " + message);
        String messageToSend = "{\n" +
                "  \"command\": \"message\",\n" +
                "  \"identifier\": \"{\\\"channel\\\":\\\"ChatChannel\\\"}\",\n" +  // Escapar comillas dentro de identifier
                "  \"data\": \"{\\\"action\\\":\\\"send_message\\\", \\\"content\\\":\\\"" + message + "\\\"}\"\n" +  // Escapar comillas en el campo data
                "}";

        AppLog.d(TAG, "sendMessage message " + messageToSend);
        webSocket.send(messageToSend);
    }

    /**
     * Closes with code 1000. The flags are reset later by onClosing and onClosed, not here.
     */
    public void disconnect() {
        AppLog.d(TAG, "disconnect");
        if (webSocket != null) {
            webSocket.close(1000, "Desconexión desde cliente");
        }
    }
}
