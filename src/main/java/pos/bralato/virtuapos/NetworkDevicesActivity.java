/*
 * Lists the devices reported by the local table-sync layer and lets the user ping one of them. The
 * list reloads every ten seconds while the screen is in front. onCreate builds the adapter and
 * loads once. onResume registers the incoming-ping listener, restarts the repeating refresh and
 * reloads again; onPause stops both, so no refresh or ping dialog runs while the screen is hidden.
 * Outgoing pings go through sendPing and return through a callback, incoming pings arrive through
 * pingReceivedListener, and both switch to the UI thread before showing anything.
 */
package pos.bralato.virtuapos;

import adapters.NetworkDeviceAdapter;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.R;

import controles.ClassicModalTheme;
import controles.ModalButtonAppearance;
import controles.ReviewedActivityAppearance;

import functions.DialogFunctions;

import java.util.ArrayList;
import java.util.List;

import pos.bralato.AppLog;
import pos.bralato.Globals;
import pos.bralato.Prefs;
import pos.bralato.localsync.TableLocalSyncManager;

public class NetworkDevicesActivity extends Activity {

    public String TAG = "NetworkDevicesActivity";
    /**
     * Refresh period in milliseconds: 10000 gives one reload every ten seconds while the activity
     * is resumed.
     */
    private static final long REFRESH_INTERVAL_MS = 10000;

    private Activity activity = null;
    private NetworkDeviceAdapter adapter = null;
    private ListView listNetworkDevices = null;
    private TextView textNetworkDevicesEmpty = null;
    
    /**
     * Created with no looper argument during construction on the main thread, so refreshRunnable
     * runs on the UI thread and can touch the adapter directly.
     */
    private final Handler refreshHandler = new Handler();
    /**
     * Self-rescheduling task: after each reload it posts itself again, so one post from onResume
     * keeps the chain going until onPause removes it.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadDevices();
            refreshHandler.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    /**
     * Handles pings sent by other devices. It reposts to runOnUiThread so the log and dialog
     * always run on the UI thread, whatever thread delivered the callback. A null source system is
     * shown as an empty string.
     */
    private final TableLocalSyncManager.DevelopmentPingListener pingReceivedListener =
            new TableLocalSyncManager.DevelopmentPingListener() {
                @Override
                public void onDevelopmentPingReceived(String sourceLabel, String sourceHost, String sourceSystem) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.d(TAG, "NETWORK_DEVICES_PING_RECEIVED label=" + sourceLabel + " host=" + sourceHost);
                            DialogFunctions.InfoDialog(activity, getString(R.string.network_devices_ping_received_title),
                                    getString(R.string.network_devices_ping_received_text, sourceLabel, sourceHost,
                                            sourceSystem == null ? "" : sourceSystem));
                        }
                    });
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation comes from a stored boolean that defaults to true, so landscape is used when
        // the preference was never set.
        boolean bigScreen = Prefs.get(this).getBoolean("prefPantallaGrande", true);
        setRequestedOrientation(bigScreen ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AppLog.d(TAG, "Iniciando");
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.screen_network_devices);
        activity = this;

        TextView textSyncGroup = (TextView) findViewById(R.id.textNetworkDevicesSyncGroup);
        // A group id of zero or less is shown as "-", so 0 renders as "-" and 42 renders as "42".
        long tpvgroupId = TableLocalSyncManager.getSyncTpvgroupId();
        textSyncGroup.setText(getString(R.string.network_devices_sync_group_info,
                TableLocalSyncManager.getSyncWorldId(),
                tpvgroupId > 0 ? String.valueOf(tpvgroupId) : "-"));

        listNetworkDevices = (ListView) findViewById(R.id.listNetworkDevices);
        textNetworkDevicesEmpty = (TextView) findViewById(R.id.textNetworkDevicesEmpty);
        // The adapter starts with an empty list that loadDevices fills. Each row's ping action is
        // routed to sendPing.
        adapter = new NetworkDeviceAdapter(activity, new ArrayList<TableLocalSyncManager.NetworkDevice>(),
                new NetworkDeviceAdapter.PingClickListener() {
                    @Override
                    public void onPingClick(TableLocalSyncManager.NetworkDevice device) {
                        sendPing(device);
                    }
                });
        listNetworkDevices.setAdapter(adapter);

        // The button and its label share one listener, so tapping either reloads at once, outside
        // the ten-second cycle.
        View.OnClickListener refreshClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDevices();
            }
        };
        Button buttonRefresh = (Button) findViewById(R.id.buttonNetworkDevicesRefresh);
        TextView textRefresh = (TextView) findViewById(R.id.textNetworkDevicesRefresh);
        buttonRefresh.setOnClickListener(refreshClick);
        textRefresh.setOnClickListener(refreshClick);

        findViewById(R.id.networkDevicesExit).setOnClickListener(v -> finish());

        // Restyling is posted to the decor view, so it runs after onCreate has returned and the
        // layout is attached.
        if (Globals.useModernButtonStyle(this) || ClassicModalTheme.enabled(this)) getWindow().getDecorView().post(this::applyReviewedTheme);

        // onResume loads again right after this, so the first display reads the device list twice.
        loadDevices();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and cleared in onPause, so incoming pings only raise dialogs while this
        // screen is in the foreground.
        TableLocalSyncManager.setDevelopmentPingListener(pingReceivedListener);
        // Removing any pending post first keeps at most one refresh chain alive per resume.
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS);
        loadDevices();
    }

    @Override
    protected void onPause() {
        refreshHandler.removeCallbacks(refreshRunnable);
        // The same listener instance registered in onResume is handed back for removal.
        TableLocalSyncManager.clearDevelopmentPingListener(pingReceivedListener);
        super.onPause();
    }

    /**
     * Restyles the screen for the modern or classic-modal themes. It hides the refresh button and
     * the row's last child, then stretches the label to fill the row, so the label alone becomes
     * the tappable refresh action through its existing listener.
     */
    private void applyReviewedTheme() {
        ReviewedActivityAppearance.apply(this);
        TextView group = (TextView) findViewById(R.id.textNetworkDevicesSyncGroup);
        group.setTextColor(getResources().getColor(R.color.ui_secondary_text));
        group.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ui_type_body_14sp));
        textNetworkDevicesEmpty.setTextColor(getResources().getColor(R.color.ui_body_text));
        textNetworkDevicesEmpty.setBackgroundResource(R.drawable.modern_kitchen_item_bg);
        listNetworkDevices.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.ui_grid_card_gap));

        TextView refreshText = (TextView) findViewById(R.id.textNetworkDevicesRefresh);
        Button refreshButton = (Button) findViewById(R.id.buttonNetworkDevicesRefresh);
        // Assumes the label's parent is a LinearLayout; the cast fails for any other parent type.
        LinearLayout refreshRow = (LinearLayout) refreshText.getParent();
        refreshRow.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
        refreshRow.setPadding(0, 0, 0, 0);
        ViewGroup.LayoutParams rowParams = refreshRow.getLayoutParams();
        rowParams.height = getResources().getDimensionPixelSize(R.dimen.ui_modal_action_height);
        refreshRow.setLayoutParams(rowParams);
        refreshButton.setVisibility(View.GONE);
        // Hides whatever view is last in the row, whichever view that is.
        refreshRow.getChildAt(refreshRow.getChildCount() - 1).setVisibility(View.GONE);
        LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) refreshText.getLayoutParams();
        textParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // A weight of 0 lets the MATCH_PARENT width apply, instead of a weighted share of the row.
        textParams.weight = 0f;
        textParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        textParams.setMargins(0, 0, 0, 0);
        refreshText.setLayoutParams(textParams);
        refreshText.setTextColor(getResources().getColor(R.color.ui_modal_action_text));
        refreshText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.ui_type_action_17sp));
        ModalButtonAppearance.apply(refreshText, R.drawable.modern_fn_actualizar);
    }

    private void loadDevices() {
        // Fetches the full list on every call; the adapter is cleared and refilled rather than
        // updated item by item.
        List<TableLocalSyncManager.NetworkDevice> devices = TableLocalSyncManager.getNetworkDevices(activity);
        AppLog.d(TAG, "NETWORK_DEVICES_LOADED devices=" + devices.size());
        adapter.clear();
        adapter.addAll(devices);
        adapter.notifyDataSetChanged();
        // The hint is visible when zero or one device is listed: one device shows it, two devices
        // hide it.
        textNetworkDevicesEmpty.setVisibility(devices.size() <= 1 ? View.VISIBLE : View.GONE);
    }

    private void sendPing(final TableLocalSyncManager.NetworkDevice device) {
        // The toast appears before the request goes out, so the user gets feedback while the ping
        // is pending.
        DialogFunctions.showToast(activity, getString(R.string.network_devices_ping_sending, device.label));
        TableLocalSyncManager.sendNetworkDevicePing(activity, device,
                new TableLocalSyncManager.NetworkDevicePingCallback() {
                    @Override
                    public void onNetworkDevicePingResult(final boolean success,
                            final TableLocalSyncManager.NetworkDevice responseDevice) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The message uses the label and host of the device returned by
                                // the callback, not the row that was tapped.
                                String message = success
                                        ? getString(R.string.network_devices_ping_ok, responseDevice.label, responseDevice.host)
                                        : getString(R.string.network_devices_ping_fail, responseDevice.label, responseDevice.host);
                                DialogFunctions.showToastLong(activity, message);
                            }
                        });
                    }
                });
    }
}
