/*
 * Bridges this app and a bound client over Android Messenger IPC. The constructor starts a
 * background HandlerThread and stores a ServerHandler and its Messenger in static fields, which
 * onBind hands out and the static helpers use, so a service instance must exist before any helper
 * is called. A client's handshake (what 0) or reply (what 2) stores its replyTo Messenger. Each
 * helper builds a JSON string from a PaymentDataRequest, puts it in a Bundle and sends it through
 * handleMessage case 1, which forwards it to that stored Messenger. Replies come back as case 2
 * and are handed to TPVProcess.
 */
package pos.bralato.virtuapos;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.TPVProcess;
import pos.bralato.comercia.PaymentDataRequest;
import pos.bralato.comercia.StateClass;

public class MessengerService extends Service {


    private static String TAG = "MessengerService";
    /**
     * Static so the static helpers can reach it; each new service instance replaces it. It is also
     * the replyTo given to the client on every forwarded message.
     */
    private static Messenger mMessenger = null;
    /**
     * Assigned only in the constructor, and every static helper dereferences it, so they need the
     * service to have been created first.
     */
    private static ServerHandler serverHandler;

    /**
     * The listener runs on the next handshake and is then cleared, so it fires at most once per
     * registration.
     */
    public static void setHandshake(HandShakeListener listener) {
        handShakeListener = listener;
    }

    interface HandShakeListener {
        void onHandShaked();
    }

    public static HandShakeListener handShakeListener;

    public MessengerService() {
        // A dedicated thread, so messages the client sends through mMessenger are handled off the
        // main thread.
        HandlerThread handlerThread = new HandlerThread("MyHandlerThread");
        handlerThread.start();

        // getLooper waits until the thread has prepared its Looper, so the handler is never built
        // without one.
        Looper looper = handlerThread.getLooper();

        serverHandler = new ServerHandler(looper);

        mMessenger = new Messenger(serverHandler);
    }

    /**
     * Each static helper delegates to the handler, which builds and forwards the payload on the
     * caller's own thread. A JSONException from building the payload reaches the caller.
     */
    public static void getLastTrx(PaymentDataRequest request) throws RemoteException, JSONException {
        serverHandler.getLastTrxApp(request);
    }
    public static void sendPayment(PaymentDataRequest request) throws RemoteException, JSONException {
        serverHandler.sendPayment(request);
    }
    public static void gotoList(PaymentDataRequest request) throws RemoteException, JSONException {
        serverHandler.gotoList(request);
    }

    public static void gotoManuelSettlement(PaymentDataRequest request) throws RemoteException, JSONException {
        serverHandler.gotoManuelSettlement(request);
    }
    public static void onlyRegister(PaymentDataRequest request) throws RemoteException, JSONException {
        serverHandler.onlyRegister(request);
    }

    @Override
    public IBinder onBind(Intent intent) {

        checkCallingPermission("com.permission.messengerservice");
        // Every binding client gets this same Messenger, so all of them talk to the one
        // ServerHandler.
        return mMessenger.getBinder();
    }

    public class ServerHandler extends Handler {

        /**
         * Messenger of the client that last sent a what 0 or what 2 message. Case 1 sends to it,
         * so one of those messages must arrive before anything can be forwarded.
         */
        private Messenger _replyTo;

        public ServerHandler(Looper looper) {
            super(looper);
        }

        public Messenger getReplyTo() {
            return _replyTo;
        }

        public void setReplyTo(Messenger value) {
            _replyTo = value;
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            AppLog.e("__response--1>", msg.getData().toString());
            AppLog.d("__response--2>", msg.toString());

            // what 0 is the client's handshake, 1 forwards a Bundle built in this class, and 2
            // carries the client's response.
            switch (msg.what) {
                case 0: {
                    // The client is stored before the reply, because sendHandShake goes through
                    // case 1, which sends to this messenger.
                    setReplyTo(msg.replyTo);
                    sendHandShake();

                    if (handShakeListener != null)
                        handShakeListener.onHandShaked();

                    // Cleared after the handshake, so a listener fires only for the first
                    // handshake after it was set.
                    handShakeListener = null;
                    break;
                }
                case 1: {
                    // forward the data to the bound client
                    Message data = Message.obtain();
                    // The incoming Bundle is passed on unchanged, so the key chosen by the builder
                    // (appHandshake, paymentData, gotoList and so on) reaches the client as it is.
                    data.setData(msg.getData());
                    data.what = 1;
                    // Gives the client this service's messenger to answer to, which is how its
                    // what 2 responses arrive.
                    data.replyTo = mMessenger;
                    try {
                        getReplyTo().send(data);
                    } catch (RemoteException e) {
                        // A failed send becomes an unchecked exception on whichever thread called
                        // handleMessage.
                        throw new RuntimeException("No messenger binded...", e);
                    }
                    break;
                }
                case 2: {
                    setReplyTo(msg.replyTo);
                    // Sets the class loader before anything is read, so the Bundle is unparcelled
                    // with this app's class loader.
                    msg.getData().setClassLoader(getClass().getClassLoader());
                    // A missing key yields the literal text "null" rather than a null reference,
                    // so processCGPJsonResult always receives a String.
                    String res = msg.getData().getString("appResponse", "null");
                    TPVProcess.processCGPJsonResult(res);

                    break;
                }
            }


        }

        private void sendHandShake() {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putBoolean("appHandshake", true);
            msg.setData(bundle);
            msg.what = 1;
            // Calls handleMessage directly instead of posting to the looper, so the forward runs
            // at once on the current thread, which is the handler thread while case 0 is being
            // handled.
            handleMessage(msg);
        }

        public void getLastTrxApp(PaymentDataRequest request) throws JSONException {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            // Always built, but attached only when StateClass.isRegisterLastTxt() is true.
            JSONObject registerParameters = new JSONObject();
            registerParameters.put("terminalId", request.getTerminalId());
            registerParameters.put("merchantId", request.getMerchantId());
            registerParameters.put("activationCode", request.getActivationCode());

            JSONObject appLastTxn = new JSONObject();
            appLastTxn.put("appLastTxn", "1");
            if (StateClass.isRegisterLastTxt()) {
                appLastTxn.put("registerParameters", registerParameters);
            }
            // The JSON travels as a string, and each request kind uses its own Bundle key.
            bundle.putString("appLastTxn", String.valueOf(appLastTxn));
            AppLog.e("lastTxn", String.valueOf(appLastTxn));
            msg.setData(bundle);
            msg.what = 1;
            // A direct call, so the send happens on the caller's thread and a RemoteException
            // surfaces there as a RuntimeException.
            handleMessage(msg);
        }

        public void gotoList(PaymentDataRequest request) throws JSONException {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            JSONObject registerParameters = new JSONObject();
            registerParameters.put("terminalId", request.getTerminalId());
            registerParameters.put("merchantId", request.getMerchantId());
            registerParameters.put("activationCode", request.getActivationCode());

            // The same nine UI flags are copied in gotoManuelSettlement and sendPayment, so a new
            // flag has to be added in all three places.
            JSONObject configParameters = new JSONObject();
            configParameters.put("drawerMenu", request.getDrawerMenu());
            configParameters.put("salesButton", request.getSalesButton());
            configParameters.put("voidButton", request.getVoidButton());
            configParameters.put("refundButton", request.getRefundButton());
            configParameters.put("historyButton", request.getHistoryButton());
            configParameters.put("settingsButton", request.getSettingsButton());
            configParameters.put("settlementButton", request.getSettlementButton());
            configParameters.put("tipScreen", request.getTipScreen());
            configParameters.put("userPhoto", request.getUserPhoto());

            // Combines the list type with the config and register blocks under the gotoList key.
            JSONObject gotoList = new JSONObject();
            gotoList.put("listType", request.getListType());
            gotoList.put("configParameters", configParameters);
            gotoList.put("registerParameters", registerParameters);
            if (StateClass.isRegisterGotoList()) {
                gotoList.put("registerParameters", registerParameters);
            }
            bundle.putString("gotoList", String.valueOf(gotoList));
            AppLog.e("gotoList", String.valueOf(gotoList));
            msg.setData(bundle);
            msg.what = 1;
            handleMessage(msg);
        }

        /**
         * Builds the same payload as gotoList but without listType, under the gotoManuelSettlement
         * key. It reads the gotoList register flag.
         */
        public void gotoManuelSettlement(PaymentDataRequest request) throws JSONException {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            JSONObject registerParameters = new JSONObject();
            registerParameters.put("terminalId", request.getTerminalId());
            registerParameters.put("merchantId", request.getMerchantId());
            registerParameters.put("activationCode", request.getActivationCode());
            JSONObject configParameters = new JSONObject();
            configParameters.put("drawerMenu", request.getDrawerMenu());
            configParameters.put("salesButton", request.getSalesButton());
            configParameters.put("voidButton", request.getVoidButton());
            configParameters.put("refundButton", request.getRefundButton());
            configParameters.put("historyButton", request.getHistoryButton());
            configParameters.put("settingsButton", request.getSettingsButton());
            configParameters.put("settlementButton", request.getSettlementButton());
            configParameters.put("tipScreen", request.getTipScreen());
            configParameters.put("userPhoto", request.getUserPhoto());
            JSONObject manuelSettlement = new JSONObject();
            manuelSettlement.put("configParameters", configParameters);
            manuelSettlement.put("registerParameters", registerParameters);
            if (StateClass.isRegisterGotoList()) {
                manuelSettlement.put("registerParameters", registerParameters);
            }

            bundle.putString("gotoManuelSettlement", String.valueOf(manuelSettlement));
            AppLog.e("gotoManuelSettlement", String.valueOf(manuelSettlement));
            msg.setData(bundle);
            msg.what = 1;
            handleMessage(msg);
        }

        /**
         * Sends only the terminal, merchant and activation code, with no StateClass check, under
         * the onlyRegister key.
         */
        public void onlyRegister(PaymentDataRequest request) throws JSONException {

            Message msg = new Message();
            Bundle bundle = new Bundle();
            AppLog.e(TAG, "call onlyRegister");
            JSONObject registerParameters = new JSONObject();
            registerParameters.put("terminalId", request.getTerminalId());
            registerParameters.put("merchantId", request.getMerchantId());
            registerParameters.put("activationCode", request.getActivationCode());
            JSONObject onlyRegisterjson = new JSONObject();
            onlyRegisterjson.put("registerParameters", registerParameters);
            bundle.putString("onlyRegister", String.valueOf(onlyRegisterjson));
            AppLog.e("onlyRegister", String.valueOf(onlyRegisterjson));
            msg.setData(bundle);
            msg.what = 1;
            handleMessage(msg);
        }

        public void sendPayment(PaymentDataRequest request) throws JSONException {
            AppLog.e(TAG, "call sendPayment");
            Message msg = new Message();
            Bundle bundle = new Bundle();
            JSONObject registerParameters = new JSONObject();
            registerParameters.put("terminalId", request.getTerminalId());
            registerParameters.put("merchantId", request.getMerchantId());
            registerParameters.put("activationCode", request.getActivationCode());
            JSONObject configParameters = new JSONObject();
            configParameters.put("drawerMenu", request.getDrawerMenu());
            configParameters.put("salesButton", request.getSalesButton());
            configParameters.put("voidButton", request.getVoidButton());
            configParameters.put("refundButton", request.getRefundButton());
            configParameters.put("historyButton", request.getHistoryButton());
            configParameters.put("settingsButton", request.getSettingsButton());
            configParameters.put("settlementButton", request.getSettlementButton());
            configParameters.put("tipScreen", request.getTipScreen());
            configParameters.put("userPhoto", request.getUserPhoto());
            JSONObject paymentData = new JSONObject();
            // transactionId is left out when the type is "200" or "700". For any other type, for
            // example "100", it is included. The type must not be null, because equals is called
            // on it.
            if (!request.getTransactionType().equals("200") && !request.getTransactionType().equals("700")) {
                paymentData.put("transactionId", request.getTransactionId());
            }
            paymentData.put("orderId", request.getOrderId());
            paymentData.put("amount", request.getAmount());
            paymentData.put("transactionType", request.getTransactionType());
            paymentData.put("configParameters", configParameters);
            // Register parameters are added only when StateClass.isRegisterPayment() is true.
            // Otherwise the payload holds just the order, amount, type, optional transactionId and
            // config.
            if (StateClass.isRegisterPayment()) {
                paymentData.put("registerParameters", registerParameters);
            }
            // The payload goes under paymentData and is forwarded through case 1 like the other
            // requests.
            bundle.putString("paymentData", String.valueOf(paymentData));
            AppLog.e("paymentData", String.valueOf(paymentData));
            msg.setData(bundle);
            msg.what = 1;
            handleMessage(msg);

        }

    }

}
