/*
 * Receives the result of the permission request that UsbEscPosPrinter.ensurePermission directs to
 * this class. Instead of reading a grant extra, it asks UsbManager whether permission is now held.
 * If so, the serial is stored when the device is the current selection, and a toast reports the
 * outcome.
 */
package pos.bralato.improuter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.app.R;

public final class UsbPrinterPermissionReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // The action carries the package name, matching the intent built in ensurePermission.
        if (!(c.getPackageName() + ".USB_PRINTER_PERMISSION").equals(i.getAction())) return;
        UsbDevice d = i.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        UsbManager usb = (UsbManager) c.getSystemService(Context.USB_SERVICE);
        boolean granted = d != null && usb != null && usb.hasPermission(d);
        UsbEscPosPrinter.log("PERMISSION_RESULT granted=" + granted + " device=" + (d == null
                ? "none" : d.getVendorId() + ":" + d.getProductId()));
        if (granted) UsbEscPosPrinter.rememberSerial(c, d);
        UsbEscPosPrinter.toast(c, c.getString(granted
                ? R.string.usb_printer_permission_granted : R.string.usb_printer_permission_denied));
    }
}
