/*
 * Runs one Waylet payment for a point-of-sale screen. It reads the QR content, the transaction id
 * and the amount in cents from the launching intent, and posts a payment start to the Waylet
 * /payments endpoint. It then queries the same endpoint for the transaction status until the
 * status is PAID or INVALID. Every request goes through AsyncUrlGet with this activity as the
 * callback, and processFinish dispatches each reply by its process field. A background thread
 * shares the review_pay_status flag and the sleep interval with that handler, and the flag decides
 * whether each tick sends a status query.
 */
package com.bralato.virtuapos;

import DorroRex.AsyncResponse;
import DorroRex.AsyncUrlGet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bralato.Globals;

import functions.colorFunctions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own AsyncResponse, so every Waylet reply arrives in processFinish.
 */
public class WayletPayActivity extends Activity implements AsyncResponse {

    private static String TAG="cls-waylet-pay";
    private boolean ver_log=true;
    private Button btn_barras=null;
    private Button btn_waylet_cancel =null;
    private Button btn_waylet_ok =null;

    private TextView txt_title=null;
    private TextView txt_info=null;

    private Intent intent=null;
    /**
     * Amount to charge in cents, parsed from the paycents extra and sent as amounts.total.
     */
    private Integer int_paycents=0;
    private String transactionuuid="";
    private String qrWaylet="";
    private AsyncResponse delegate=null;
    private Activity activity=null;
    /**
     * Set when the next poller tick should send a status query. It is cleared while a query is in
     * flight, when the status is PAID or INVALID, and when the start fails.
     */
    private Boolean review_pay_status =false;
    /**
     * Poller sleep in milliseconds: 10000 while idle, 1500 after the poller sends a query, and
     * 1000 right after a successful start.
     */
    private Integer send_back_is_sending_sleep =10000;
    /**
     * Discount and ticket amounts are filled from the amounts of a PAID status reply and returned
     * to the caller as string extras.
     */
    private Integer discount_cents=0;
    private Integer ticket_cents=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        PreferenceManager.getDefaultSharedPreferences(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Both branches load the same layout, so the flag only changes the log line.
        if (Globals.opt_montar_pantalla_horizontal) {
            Log.d(TAG,"--->Redimensiando SCREEN_ORIENTATION_LANDSCAPE ");
            setContentView(R.layout.waylet_pay);
        } else {
            Log.d(TAG,"--->Redimensiando SCREEN_ORIENTATION_PORTRAIT ");
            setContentView(R.layout.waylet_pay);
        }
        // The activity is both the context and the callback handed to each AsyncUrlGet request.
        this.delegate=this;
        this.activity=this;
        this.txt_title=(TextView)findViewById(R.id.textTitle);
        this.txt_info=(TextView)findViewById(R.id.textInfo);

        txt_title.setText("Pago Waylet");
        txt_info.setText("...iniciando");
        btn_barras =(Button)findViewById(R.id.buttonConnectivity);
        btn_barras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"pulsado btn_barras");
                // Sends a status query on demand, independent of the poller.
                waylet_test_transaction();
            }
        });
        btn_waylet_cancel =(Button)findViewById(R.id.btn_waylet_cancel);
        btn_waylet_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"pulsado btn_cancel");
                // Cancel reports the failure with RESULT_OK rather than RESULT_CANCELED, so the
                // caller must read the wayletpayment extra. The amounts are zeroed.
                intent.putExtra("wayletpayment", "error");
                intent.putExtra("transactionuuid", transactionuuid);
                intent.putExtra("discount_cents", "0");
                intent.putExtra("ticket_cents", "0");
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        btn_waylet_ok =(Button)findViewById(R.id.buttonDb);
        btn_waylet_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"pulsado btn_cancel");
                // Returns the amounts stored from the last PAID reply.
                intent.putExtra("wayletpayment", "ok");
                intent.putExtra("transactionuuid", transactionuuid);
                intent.putExtra("discount_cents", String.valueOf(discount_cents));
                intent.putExtra("ticket_cents", String.valueOf(ticket_cents));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // All three buttons stay hidden until a reply handler in processFinish shows them. In demo
        // mode no request is sent, so they stay hidden.
        btn_waylet_cancel.setVisibility(View.INVISIBLE);
        btn_waylet_ok.setVisibility(View.INVISIBLE);
        btn_barras.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
        // The loop exits at its next sleep, because Thread.sleep throws InterruptedException once
        // the interrupt status is set.
        if (repeatTaskThread!=null) {
            repeatTaskThread.interrupt();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"onResume android_idtpv="+Globals.android_idtpv);
        intent = getIntent();
        // The extras are read again on every resume. paycents must be a decimal string, otherwise
        // Integer.valueOf throws NumberFormatException.
        qrWaylet=intent.getExtras().getString("qrcode");
        Log.d(TAG,"on Intent qrcode->"+qrWaylet);
        transactionuuid=intent.getExtras().getString("transactionuuid");
        Log.d(TAG,"on Intent transactionuuid->"+transactionuuid);
        int_paycents=Integer.valueOf(intent.getExtras().getString("paycents"));
        int int_paycentsaux=int_paycents;

        // Converts cents to units for the title, for example paycents "1250" gives 12.5 and the
        // title "Pago Waylet 12.5".
        Double amount=int_paycentsaux/100.0;

        txt_title.setText("Pago Waylet "+String.valueOf(amount));
        txt_info.setText("iniciando pago ...");
        // Sent only on the first resume, before the poller exists, so returning to the screen
        // does not start the payment again.
        if (repeatTaskThread==null) {
            iniciar_waylet_payment();
        }
        // Safe on every resume: RepeatTask creates and starts the thread only while the field is
        // null.
        RepeatTask();
    }


    public void iniciar_waylet_payment(){
        // The body is {commerceId, qrContent, transactionId, amounts:{total, cashback 0, discount
        // 0, money 0}}, with total in cents.
        JSONObject   params = new JSONObject();
        JSONObject   json_amount = new JSONObject();
        try {
            params.put("commerceId", Globals.waylet_commerceId);
            params.put("qrContent", qrWaylet);
            params.put("transactionId", transactionuuid);
            json_amount.put("total", int_paycents);
            json_amount.put("cashback", 0);
            json_amount.put("discount", 0);
            json_amount.put("money", 0);
            params.put("amounts", json_amount);
            Integer timeout=Globals.waylet_timeout;
            Log.d(TAG, "Params timeout Enviado"+String.valueOf(timeout));
            // Sent as a POST. The reply is handled under the process name wayletpaymentsstart.
            sendAsyncWayletUrlData(params, "/payments", "wayletpaymentsstart", timeout, true);
        }
        catch (JSONException ex){
            ex.printStackTrace();
        }
    }
    public void waylet_test_transaction(){
        JSONObject   params = new JSONObject();
        JSONObject   json_amount = new JSONObject();
        try {
            params.put("transactionId", transactionuuid);
            Integer timeout=Globals.waylet_timeout;
            Log.d(TAG, "Params timeout Enviado"+String.valueOf(timeout));
            // Clearing the flag stops the poller from sending another query until processFinish
            // handles this reply and sets the flag again.
            review_pay_status =false;
            // Sent with post false under the name wayletpaymentstest, to the same path as the
            // start. Only the transaction id goes in the JSON body.
            sendAsyncWayletUrlData(params, "/payments", "wayletpaymentstest", timeout, false);
        }
        catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    private void sendAsyncWayletUrlData(JSONObject dataJson, String comando_url, String process_nombre, Integer timeout, boolean post) {
        Log.d(TAG,"sendAsyncUrlData :"+process_nombre);
        // In demo mode nothing is sent and processFinish is never called, so the screen stays at
        // its initial text.
        if (!Globals.versionDemo) {
            AsyncUrlGet requestUrldata = new AsyncUrlGet();
            String basePath = Globals.url_waylet_production;
            // Uses the production URL unless the token_waylet_production flag is off, in which
            // case it uses the development URL.
            if (!Globals.token_waylet_production) {
                basePath = Globals.url_waylet_development;
            }
            requestUrldata.initialice(activity, delegate, basePath + comando_url, dataJson,timeout);
            requestUrldata.processName=process_nombre;
            requestUrldata.sendPostRequest=post;
            requestUrldata.sendJsonAsBody=true;
            requestUrldata.visibleConnection=true;
            requestUrldata.addWayletKey=Globals.token_waylet;
            requestUrldata.execute();
        }
        // Cancel is hidden while a request is pending. The reply branches in processFinish make it
        // visible again.
        btn_waylet_cancel.setVisibility(View.INVISIBLE);
        Log.d(TAG,"sendAsyncUrlData :FIN:");
    }

    @Override
    public void onBackPressed() {

        if (ver_log){
            Log.d(TAG, "onBackPressed Called");
        }
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Finishes without setResult, so the caller gets RESULT_CANCELED with no
                        // data, unlike the cancel button's error result.
                        finish();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Desea cancelar la operacion");
        builder.setTitle("Salir de pago waylet");
        builder.setIcon(colorFunctions.getIconsWithSize(activity.getResources(), R.drawable.door_256, 128,128));
        builder.setPositiveButton(getApplicationContext().getResources().getString(R.string.tpv_texto_si), dialogClickListener);
        builder.setNegativeButton(getApplicationContext().getResources().getString(R.string.tpv_texto_no), dialogClickListener);

        builder.show();
    }

    @Override
    public void processFinish(String processName, Boolean value, String result_string)  {
        Log.d(TAG,"processFinish:");

        Log.d(TAG, "REcibido processFinish= : "+String.valueOf(result_string.length()));
        try {
            // If the reply lacks process or result, or is not JSON, a JSONException is caught
            // below and nothing changes on screen or in the flags.
            final JSONObject jsonObjectTotal = new JSONObject(result_string);
            if (jsonObjectTotal.getString("process").equals("wayletpaymentsstart")) {
                if (jsonObjectTotal.getString("result").equals("ok")) {
                    Log.d(TAG, "REcibido processFinish Sin datos!= : "+result_string);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            txt_info.setText("Cobro iniciado:...");
                            btn_waylet_cancel.setVisibility(View.VISIBLE);
                            btn_barras.setVisibility(View.VISIBLE);
                            // On a successful start, polling is armed with a 1000 ms interval and
                            // the first status query goes out at once. That query clears the flag
                            // again until its own reply arrives.
                            review_pay_status =true;
                            send_back_is_sending_sleep =1000;
                            waylet_test_transaction();
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            txt_info.setText("Error al inicializar la transacci\u00f3n");
                            btn_waylet_cancel.setVisibility(View.VISIBLE);
                            // A failed start leaves the flag cleared, so the poller idles at 10000
                            // ms and only cancel or back can end the screen.
                            review_pay_status=false;
                        }
                    });
                }
            }
            if (jsonObjectTotal.getString("process").equals("wayletpaymentstest")) {
                // The flag is set before the result is checked, so any status reply, even an
                // error, re-arms polling for the next tick.
                review_pay_status =true;
                if (jsonObjectTotal.getString("result").equals("ok")) {
                    Log.d(TAG, "REcibido processFinish Sin datos!= : " + result_string);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            String data = null;
                            try {
                                // data holds a JSON string that is parsed a second time, and its
                                // status field drives the branches below.
                                data = jsonObjectTotal.getString("data");
                                Log.d(TAG, "processFinish->data=" + data);
                                JSONObject jsonObjectData = new JSONObject(data);
                                txt_info.setText("Estado: "+jsonObjectData.getString("status"));
                                if(jsonObjectData.getString("status").equals("PAID")){
                                    JSONObject jsonAmounts = jsonObjectData.getJSONObject("amounts");
                                    discount_cents = jsonAmounts.getInt("discount");
                                    ticket_cents = jsonAmounts.getInt("ticket");
                                    btn_waylet_cancel.setVisibility(View.INVISIBLE);
                                    btn_waylet_ok.setVisibility(View.VISIBLE);
                                    intent.putExtra("wayletpayment", "ok");
                                    intent.putExtra("transactionuuid", transactionuuid);
                                    intent.putExtra("discount_cents", String.valueOf(discount_cents));
                                    intent.putExtra("ticket_cents", String.valueOf(ticket_cents));
                                    // A PAID status sets the result and finishes at once, so the
                                    // ok button shown just above rarely gets pressed.
                                    setResult(RESULT_OK, intent);
                                    finish();
                                    review_pay_status=false;
                                    Log.d(TAG, "REcibido processFinish: PAID");
                                }else if (jsonObjectData.getString("status").equals("INVALID")){
                                    btn_waylet_cancel.setVisibility(View.VISIBLE);
                                    btn_waylet_ok.setVisibility(View.INVISIBLE);
                                    // INVALID is final: polling stops and only cancel remains to
                                    // report the error.
                                    review_pay_status=false;
                                    Log.d(TAG, "REcibido processFinish: INVALID");

                                }else{
                                    // Any other status keeps the flag set, so the poller keeps
                                    // asking.
                                    btn_waylet_cancel.setVisibility(View.VISIBLE);
                                    Log.d(TAG, "REcibido processFinish: ELSE");

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            btn_barras.setVisibility(View.VISIBLE);
                        }
                    });
                } else {

                    // A non-ok status reply keeps the flag set from above, so the poller retries
                    // on its next tick.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            txt_info.setText("Error al inicializar la transacci\u00f3n");
                            btn_waylet_cancel.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "REcibido processFinish= : ");
    }
    /**
     * Null until the first RepeatTask call, which also tells onResume that the payment start was
     * already sent.
     */
    private Thread repeatTaskThread;
    private void RepeatTask(){

        if (repeatTaskThread==null) {
            repeatTaskThread = new Thread() {
                @Override
                public void run() {
                    // Polls the payment status while review_pay_status is set
                    while (true) {
                        // The check and the send are posted to the UI thread, which also runs
                        // processFinish's view updates.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "process SendBack:Run Waylet" +
                                        String.valueOf(review_pay_status));
                                if (review_pay_status) {
                                    Log.d(TAG, "process SendBack:Send new");
                                    waylet_test_transaction();
                                    // Trace: this tick sends a query and sets 1500 ms. If the
                                    // reply arrives within that sleep, the flag is set and the
                                    // next tick queries again. If it has not arrived, the flag is
                                    // still clear and the next tick sets 10000 ms.
                                    send_back_is_sending_sleep=1500;
                                }else{
                                    Log.d(TAG, "process SendBack:Send send_back_is_sending_sleep");
                                    send_back_is_sending_sleep=10000;
                                }
                            }
                        });
                        try {
                            Log.d(TAG, "process SendBack:Sleep"+String.valueOf(send_back_is_sending_sleep));
                            // The posted check runs asynchronously, so this sleep uses whatever
                            // interval the field holds when it is read. That may be the value from
                            // the previous tick.
                            Thread.sleep(send_back_is_sending_sleep);
                        } catch (InterruptedException e) {
                            // An interrupt from onDestroy ends the loop. Other exceptions are
                            // printed and polling continues.
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            repeatTaskThread.start();
        }
    }

}
