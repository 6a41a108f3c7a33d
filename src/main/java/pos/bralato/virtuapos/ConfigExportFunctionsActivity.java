/*
 * Shows a function configuration as a series of QR codes, one at a time, with a checkbox that
 * decides whether visor actions go into the export. FunctionConfigTransfer.buildQrPayloads
 * produces the list of payload strings. Each page change or checkbox change redraws through
 * showCurrentQr, which reads the shared qrPayloads and currentIndex. The checkbox state, the page
 * index and the payload list are saved across recreation, so a recreated screen shows the same
 * code without rebuilding the list.
 */
package pos.bralato.virtuapos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.R;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import functions.DialogFunctions;

import java.util.ArrayList;

import pos.bralato.AppLocaleManager;

public class ConfigExportFunctionsActivity extends Activity {
    private CheckBox includeVisor;
    private ImageView qrImage;
    private TextView counterText;
    private TextView detailText;
    private Button previousButton;
    private Button nextButton;
    private ArrayList<String> qrPayloads;
    /**
     * Zero-based position in qrPayloads, kept within 0..size-1 by the guards in showPreviousQr and
     * showNextQr.
     */
    private int currentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.functions_transfer_export_title);
        AppLocaleManager.setContentView(this, R.layout.activity_config_export_functions);
        qrImage = findViewById(R.id.imageVisualConfigQr);
        counterText = findViewById(R.id.textVisualConfigQrCounter);
        detailText = findViewById(R.id.textVisualConfigExportDetail);
        previousButton = findViewById(R.id.buttonPreviousVisualConfigQr);
        nextButton = findViewById(R.id.buttonNextVisualConfigQr);
        Button closeButton = findViewById(R.id.buttonCloseVisualConfigExport);
        previousButton.setOnClickListener(view -> showPreviousQr());
        nextButton.setOnClickListener(view -> showNextQr());
        closeButton.setOnClickListener(view -> finish());
        includeVisor = findViewById(R.id.include_visor_actions);
        // With no saved state the box starts checked; otherwise the saved value is used,
        // defaulting to true.
        includeVisor.setChecked(savedInstanceState == null || savedInstanceState.getBoolean("include_visor", true));
        // This listener is registered after setChecked, so setting the initial value does not
        // rebuild the payloads. Each later toggle rebuilds the list and returns to the first code.
        includeVisor.setOnCheckedChangeListener((buttonView, checked) -> {
            try {
                qrPayloads = FunctionConfigTransfer.buildQrPayloads(this, checked);
                currentIndex = 0;
                showCurrentQr();
            } catch (Exception ignored) {
                // Clearing the list turns showNextQr and showCurrentQr into no-ops until a later
                // toggle succeeds.
                qrPayloads = null;
                qrImage.setImageDrawable(null);
                DialogFunctions.showToastLong(this, R.string.config_transfer_export_error);
            }
        });
        try {
            // Saved payloads are reused when present, so the user keeps scanning the same set
            // rather than a newly built one.
            qrPayloads = savedInstanceState == null
                    ? null : savedInstanceState.getStringArrayList("qr_payloads");
            if (qrPayloads == null) {
                qrPayloads = FunctionConfigTransfer.buildQrPayloads(this, includeVisor.isChecked());
            }
            if (savedInstanceState != null) {
                // Clamps the saved index to the last page; for example, a saved index 4 with 3
                // payloads shows index 2.
                currentIndex = Math.min(savedInstanceState.getInt("qr_index", 0),
                        qrPayloads.size() - 1);
            }
            showCurrentQr();
        } catch (Exception e) {
            DialogFunctions.showToastLong(this,
                    getString(R.string.config_transfer_export_error));
            // With no payloads there is nothing to show, so the screen closes after the toast.
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("include_visor", includeVisor.isChecked());
        outState.putInt("qr_index", currentIndex);
        outState.putStringArrayList("qr_payloads", qrPayloads);
        super.onSaveInstanceState(outState);
    }

    private void showPreviousQr() {
        if (currentIndex <= 0) return;
        currentIndex--;
        showCurrentQr();
    }

    private void showNextQr() {
        if (qrPayloads == null || currentIndex >= qrPayloads.size() - 1) return;
        currentIndex++;
        showCurrentQr();
    }

    private void showCurrentQr() {
        if (qrPayloads == null || qrPayloads.isEmpty()) return;
        try {
            BarcodeEncoder encoder = new BarcodeEncoder();
            // Each page is encoded again on demand as a 780 by 780 pixel QR bitmap from the
            // current payload string.
            Bitmap bitmap = encoder.createBitmap(encoder.encode(
                    qrPayloads.get(currentIndex), BarcodeFormat.QR_CODE, 780, 780));
            qrImage.setImageBitmap(bitmap);
            // The counter is one-based: index 0 of 3 payloads shows 1 and 3, with previous
            // disabled and next enabled.
            counterText.setText(getString(R.string.config_transfer_qr_counter,
                    currentIndex + 1, qrPayloads.size()));
            detailText.setText(getString(R.string.functions_transfer_export_detail,
                    qrPayloads.size()));
            previousButton.setEnabled(currentIndex > 0);
            nextButton.setEnabled(currentIndex < qrPayloads.size() - 1);
        } catch (Exception e) {
            DialogFunctions.showToastLong(this,
                    getString(R.string.config_transfer_qr_error));
        }
    }
}
