/*
 * Connects this app to an external payment app through Android Messenger messages. The service's
 * Messenger wraps a ServerHandler that runs on its own HandlerThread, and the static methods let
 * app code build JSON requests and forward them to the Messenger the payment app supplied. Calls
 * must happen in order: the payment app sends what=0 first, which stores its Messenger, echoes a
 * handshake and fires the one-shot HandShakeListener, where callers queue their request. Replies
 * arrive as what=2 and go to TPVProcess. All state is static and is filled in by the constructor,
 * so the static methods throw NullPointerException if no instance has been created yet.
 */
package com.bralato.virtuapos;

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
import android.util.Log;

import com.bralato.TPVProcess;
import com.bralato.comercia.PaymentDataRequest;
import com.bralato.comercia.StateClass;

import org.json.JSONException;
import org.json.JSONObject;

public class MessengerService extends Service {

    /**
     * Static and overwritten by each new instance, so onBind and the outgoing replyTo always use
     * the Messenger of the most recently constructed service.
     */
    private static Messenger mMessenger;
    private static ServerHandler serverHandler;
    /**
     * One-shot callback: handleMessage clears it after the first handshake, so each request must
     * set a fresh listener before the payment app handshakes.
     */
    public static HandShakeListener handShakeListener;

    private static String TAG = MessengerService.class.getSimpleName();

    /**
     * Each construction starts a new HandlerThread, and its looper processes incoming IPC messages
     * one at a time, off the main thread.
     */
    public MessengerService() {
        HandlerThread handlerThread = new HandlerThread("MyHandlerThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();

        serverHandler = new ServerHandler(looper);
        mMessenger = new Messenger(serverHandler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        checkCallingPermission("com.permission.messengerservice");
        // The client that binds gets this binder, so every Message it sends lands in
        // serverHandler.handleMessage on the handler thread.
        return mMessenger.getBinder();
    }

    public static void setHandshake(HandShakeListener handshake) {
        MessengerService.handShakeListener = handshake;
    }

    /**
     * These static entry points call ServerHandler methods that run handleMessage directly, so the
     * request is built and sent synchronously on the caller's thread and not queued on the looper.
     */
    public static void getLastTrx(PaymentDataRequest pp) throws RemoteException, JSONException {
        serverHandler.getLastTrxApp(pp);
    }

    public static void sendPayment(PaymentDataRequest pp) throws RemoteException, JSONException {
        serverHandler.sendPayment(pp);
    }

    public static void gotoList(PaymentDataRequest pp) throws RemoteException, JSONException {
        serverHandler.gotoList(pp);
    }

    public static void gotoManuelSettlement(PaymentDataRequest pp) throws RemoteException, JSONException {
        serverHandler.gotoManuelSettlement(pp);
    }

    public static void onlyRegister(PaymentDataRequest pp) throws RemoteException, JSONException {
        serverHandler.onlyRegister(pp);
    }

    /**
     * Inner class, so it can read the outer statics mMessenger and handShakeListener.
     */
    public class ServerHandler extends Handler {
        /**
         * The payment app's Messenger, taken from incoming what=0 and what=2 messages; it stays
         * null until one of them arrives.
         */
        private Messenger replyTo;

        public ServerHandler(Looper looper) {
            super(looper);
        }

        public Messenger getReplyTo() {
            return replyTo;
        }

        public void setReplyTo(Messenger replyTo) {
            this.replyTo = replyTo;
        }

        // 0: handshake from the payment app, 1: forward data to the payment app, 2: response from the payment app
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data;
            Log.e("__response--1>", msg.getData().toString());
            Log.d("__response--2>", msg.toString());
            switch (msg.what) {
                case 0:
                    // Must be stored before sendHandShake, because that call routes through case
                    // 1, which sends to getReplyTo().
                    setReplyTo(msg.replyTo);
                    sendHandShake();
                    if (handShakeListener != null) {
                        handShakeListener.onHandShaked();
                    }
                    // Cleared even when it was null, so a listener set later only fires on the
                    // next handshake.
                    handShakeListener = null;
                    break;

                case 1:
                    // A fresh Message carries a copy of the payload, with replyTo set to this
                    // service's Messenger so the payment app knows where to send its what=2
                    // response.
                    Message sendMessenger = Message.obtain();
                    sendMessenger.setData(msg.getData());
                    sendMessenger.what = 1;
                    sendMessenger.replyTo = mMessenger;
                    try {
                        // Requires an earlier what=0 or what=2 message; otherwise replyTo is null
                        // and this throws NullPointerException. A failed IPC send is rethrown
                        // unchecked.
                        getReplyTo().send(sendMessenger);
                    } catch (RemoteException e) {
                        throw new RuntimeException("No messenger binded...", e);
                    }
                    break;

                case 2:
                    setReplyTo(msg.replyTo);
                    data = msg.getData();
                    // Sets the class loader before the first read, so the Bundle unparcels with
                    // this app's loader. A missing "appResponse" key passes the literal string
                    // "null" on.
                    data.setClassLoader(this.getClass().getClassLoader());
                    TPVProcess.processCGPJsonResult(data.getString("appResponse", "null"));
                    break;
            }
        }

        /**
         * Builds a Bundle holding appHandshake=true and pushes it through case 1, so the payment
         * app gets the acknowledgement back on its own Messenger.
         */
        private void sendHandShake() {
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putBoolean("appHandshake", true);
            msg.setData(data);
            msg.what = 1;
            handleMessage(msg);
        }

        /**
         * Sends {"appLastTxn":"1"}, adding registerParameters only when
         * StateClass.isRegisterLastTxt() is true, under the Bundle key "appLastTxn".
         */
        public void getLastTrxApp(PaymentDataRequest pp) throws JSONException {
            Message msg = new Message();
            Bundle data = new Bundle();

            JSONObject registerParameters = new JSONObject();
            registerParameters.put("terminalId", pp.getTerminalId());
            registerParameters.put("merchantId", pp.getMerchantId());
            registerParameters.put("activationCode", pp.getActivationCode());

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("appLastTxn","1");
            if (StateClass.isRegisterLastTxt()) {
                jsonObj.put("registerParameters", registerParameters);
            }
            data.putString("appLastTxn", String.valueOf(jsonObj));
            Log.e("lastTxn", String.valueOf(jsonObj));

            msg.setData(data);
            msg.what = 1;
            handleMessage(msg);
        }

        /**
         * The JSON holds listType, configParameters and registerParameters, serialised under the
         * Bundle key "gotoList" and sent through case 1.
         */
        public void gotoList(PaymentDataRequest pp) throws JSONException {
            Message msg = new Message();
            Bundle data = new Bundle();

            JSONObject registerParameters = new JSONObject();
            registerParameters.put("terminalId", pp.getTerminalId());
            registerParameters.put("merchantId", pp.getMerchantId());
            registerParameters.put("activationCode", pp.getActivationCode());

            JSONObject configParameters = new JSONObject();
            configParameters.put("drawerMenu", pp.getDrawerMenu());
            configParameters.put("salesButton", pp.getSalesButton());
            configParameters.put("voidButton", pp.getVoidButton());
            configParameters.put("refundButton", pp.getRefundButton());
            configParameters.put("historyButton", pp.getHistoryButton());
            configParameters.put("settingsButton", pp.getSettingsButton());
            configParameters.put("settlementButton", pp.getSettlementButton());
            configParameters.put("tipScreen", pp.getTipScreen());
            configParameters.put("userPhoto", pp.getUserPhoto());

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("listType", pp.getListType());
            jsonObj.put("configParameters", configParameters);
            jsonObj.put("registerParameters", registerParameters);
            if (StateClass.isRegisterGotoList()) {
                jsonObj.put("registerParameters", registerParameters);
            }

            data.putString("gotoList", String.valueOf(jsonObj));
            Log.e("gotoList", String.valueOf(jsonObj));

            msg.setData(data);
            msg.what = 1;
            handleMessage(msg);
        }

        /**
         * Same payload shape as gotoList but without listType, sent under the Bundle key
         * "gotoManuelSettlement".
         */
        public void gotoManuelSettlement(PaymentDataRequest pp) throws JSONException {
            Message msg = new Message();
            Bundle data = new Bundle();

            JSONObject registerParameters = new JSONObject();
            registerParameters.put("terminalId", pp.getTerminalId());
            registerParameters.put("merchantId", pp.getMerchantId());
            registerParameters.put("activationCode", pp.getActivationCode());

            JSONObject configParameters = new JSONObject();
            configParameters.put("drawerMenu", pp.getDrawerMenu());
            configParameters.put("salesButton", pp.getSalesButton());
            configParameters.put("voidButton", pp.getVoidButton());
            configParameters.put("refundButton", pp.getRefundButton());
            configParameters.put("historyButton", pp.getHistoryButton());
            configParameters.put("settingsButton", pp.getSettingsButton());
            configParameters.put("settlementButton", pp.getSettlementButton());
            configParameters.put("tipScreen", pp.getTipScreen());
            configParameters.put("userPhoto", pp.getUserPhoto());

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("configParameters", configParameters);
            jsonObj.put("registerParameters", registerParameters);
            if (StateClass.isRegisterGotoList()) {
                jsonObj.put("registerParameters", registerParameters);
            }

            data.putString("gotoManuelSettlement", String.valueOf(jsonObj));
            Log.e("gotoManuelSettlement", String.valueOf(jsonObj));

            msg.setData(data);
            msg.what = 1;
            handleMessage(msg);
        }

        /**
         * Carries only the terminal, merchant and activation code, under the Bundle key
         * "onlyRegister".
         */
        public void onlyRegister(PaymentDataRequest pp) throws JSONException {
            Message msg = new Message();
            Bundle data = new Bundle();
            Log.e(TAG, "call onlyRegister");

            JSONObject registerParameters = new JSONObject();
            registerParameters.put("terminalId", pp.getTerminalId());
            registerParameters.put("merchantId", pp.getMerchantId());
            registerParameters.put("activationCode", pp.getActivationCode());

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("registerParameters", registerParameters);

            data.putString("onlyRegister", String.valueOf(jsonObj));
            Log.e("onlyRegister", String.valueOf(jsonObj));

            msg.setData(data);
            msg.what = 1;
            handleMessage(msg);
        }

        public void sendPayment(PaymentDataRequest pp) throws JSONException {
            Log.e(TAG, "call sendPayment");
            Message msg = new Message();
            Bundle data = new Bundle();

            JSONObject registerParameters = new JSONObject();
            registerParameters.put("terminalId", pp.getTerminalId());
            registerParameters.put("merchantId", pp.getMerchantId());
            registerParameters.put("activationCode", pp.getActivationCode());

            JSONObject configParameters = new JSONObject();
            configParameters.put("drawerMenu", pp.getDrawerMenu());
            configParameters.put("salesButton", pp.getSalesButton());
            configParameters.put("voidButton", pp.getVoidButton());
            configParameters.put("refundButton", pp.getRefundButton());
            configParameters.put("historyButton", pp.getHistoryButton());
            configParameters.put("settingsButton", pp.getSettingsButton());
            configParameters.put("settlementButton", pp.getSettlementButton());
            configParameters.put("tipScreen", pp.getTipScreen());
            configParameters.put("userPhoto", pp.getUserPhoto());

            JSONObject jsonObj = new JSONObject();
            // transactionId is left out for types "200" and "700" and included for any other type;
            // for example "100" includes it and "700" does not. A null transaction type throws
            // NullPointerException here.
            if (!pp.getTransactionType().equals("200") && !pp.getTransactionType().equals("700")) {
                jsonObj.put("transactionId", pp.getTransactionId());
            }
            jsonObj.put("orderId", pp.getOrderId());
            jsonObj.put("amount", pp.getAmount());
            jsonObj.put("transactionType", pp.getTransactionType());
            jsonObj.put("configParameters", configParameters);
            // Credentials travel with a payment only when StateClass.isRegisterPayment() is true.
            if (StateClass.isRegisterPayment()) {
                jsonObj.put("registerParameters", registerParameters);
            }

            // Whatever the transaction type, the request always goes under the single Bundle key
            // "paymentData".
            data.putString("paymentData", String.valueOf(jsonObj));
            Log.e("paymentData", String.valueOf(jsonObj));

            msg.setData(data);
            msg.what = 1;
            handleMessage(msg);
        }
    }

    /**
     * Called on the service's handler thread while the handshake message is still being handled.
     */
    interface HandShakeListener {
        void onHandShaked();
    }
}
