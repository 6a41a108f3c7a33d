/*
 * Binds TableLocalSyncManager.NetworkDevice values to rows of the detail_network_device layout and
 * forwards ping taps to the listener given at construction. The adapter only displays devices; the
 * actual ping is left to that listener.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.app.R;

import java.util.ArrayList;

import pos.bralato.localsync.TableLocalSyncManager;

/**
 * Rows of the network devices screen: the terminal's name (marked when it is this one or the
 * local primary), its address and a button that pings it.
 */
public class NetworkDeviceAdapter extends ArrayAdapter<TableLocalSyncManager.NetworkDevice> {

    public interface PingClickListener {
        void onPingClick(TableLocalSyncManager.NetworkDevice device);
    }

    private final PingClickListener pingClickListener;

    public NetworkDeviceAdapter(Activity activity, ArrayList<TableLocalSyncManager.NetworkDevice> devices,
                                PingClickListener pingClickListener) {
        super(activity, R.layout.detail_network_device, devices);
        this.pingClickListener = pingClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; the label, host and listener are all rewritten
        // below, so nothing from a previous device remains.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.detail_network_device, parent, false);
        final TableLocalSyncManager.NetworkDevice device = getItem(position);
        String label = device.label;
        // The suffixes combine: a device that is both self and primary shows its label, then the
        // self text in brackets, then a dot and the primary text.
        if (device.self) label += " (" + getContext().getString(R.string.network_device_self) + ")";
        if (device.primary) label += " · " + getContext().getString(R.string.network_device_primary);
        ((TextView) row.findViewById(R.id.networkDeviceLabel)).setText(label);
        ((TextView) row.findViewById(R.id.networkDeviceHost)).setText(
                getContext().getString(R.string.network_device_host, device.host, device.port));
        Button ping = row.findViewById(R.id.networkDevicePing);
        // The listener is replaced on every bind, so a recycled button pings the device now at
        // that position; the listener must not be null, or a tap throws.
        ping.setOnClickListener(v -> pingClickListener.onPingClick(device));
        return row;
    }
}
