/*
 * Handles a USB attach intent: it logs whether permission is already held, lets UsbEscPosPrinter
 * store the serial if the device is the current selection, and finishes at once.
 */
package pos.bralato.improuter;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

public final class UsbPrinterAttachedActivity extends Activity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(getIntent().getAction())) {
            UsbDevice device = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
            UsbManager usb = (UsbManager) getSystemService(Context.USB_SERVICE);
            UsbEscPosPrinter.log("ATTACHED_HANDLER permission=" + (device != null
                    && usb != null && usb.hasPermission(device)));
            UsbEscPosPrinter.rememberSerial(this, device);
        }
        // Runs for any intent, so the activity never stays on screen.
        finish();
    }
}
