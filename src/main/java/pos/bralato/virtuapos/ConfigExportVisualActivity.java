/*
 * Builds the visual configuration as a list of QR payload strings once, in onCreate, through
 * VisualConfigTransfer.buildQrPayloads, then pages through them with previous and next buttons.
 * showCurrentQr draws the code at currentIndex and sets the counter and button states from it. A
 * share button passes the same configuration to ConfigFileTransfer.share as a JSON file. Nothing
 * is saved across recreation, so the list is rebuilt and paging starts again at the first code.
 */
package pos.bralato.virtuapos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.R;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import functions.DialogFunctions;

import java.util.ArrayList;

import pos.bralato.AppLocaleManager;

public class ConfigExportVisualActivity extends Activity {

    private ImageView qrImage;
    private TextView counterText;
    private TextView detailText;
    private Button previousButton;
    private Button nextButton;
    private ArrayList<String> qrPayloads;
    private int currentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.config_transfer_export_title);
        AppLocaleManager.setContentView(this, R.layout.activity_config_export_visual);

        qrImage = findViewById(R.id.imageVisualConfigQr);
        counterText = findViewById(R.id.textVisualConfigQrCounter);
        detailText = findViewById(R.id.textVisualConfigExportDetail);
        previousButton = findViewById(R.id.buttonPreviousVisualConfigQr);
        nextButton = findViewById(R.id.buttonNextVisualConfigQr);
        Button closeButton = findViewById(R.id.buttonCloseVisualConfigExport);

        previousButton.setOnClickListener(view -> showPreviousQr());
        nextButton.setOnClickListener(view -> showNextQr());
        closeButton.setOnClickListener(view -> finish());
        findViewById(R.id.buttonShareVisualConfigFile)
                .setOnClickListener(view -> ConfigFileTransfer.share(this));

        try {
            // If building fails, a toast is shown and the screen closes, because there is no code
            // to display.
            qrPayloads = VisualConfigTransfer.buildQrPayloads(this);
            showCurrentQr();
        } catch (Exception e) {
            DialogFunctions.showToastLong(this,
                    getString(R.string.config_transfer_export_error));
            finish();
        }
    }

    private void showPreviousQr() {
        if (currentIndex <= 0) return;
        currentIndex--;
        showCurrentQr();
    }

    private void showNextQr() {
        // Stops at the last page, so with 3 payloads the index never goes past 2.
        if (qrPayloads == null || currentIndex >= qrPayloads.size() - 1) return;
        currentIndex++;
        showCurrentQr();
    }

    private void showCurrentQr() {
        if (qrPayloads == null || qrPayloads.isEmpty()) return;
        try {
            BarcodeEncoder encoder = new BarcodeEncoder();
            // Encodes the current payload as a 780 by 780 pixel QR bitmap each time the page
            // changes.
            Bitmap bitmap = encoder.createBitmap(encoder.encode(
                    qrPayloads.get(currentIndex), BarcodeFormat.QR_CODE, 780, 780));
            qrImage.setImageBitmap(bitmap);
            counterText.setText(getString(R.string.config_transfer_qr_counter,
                    currentIndex + 1, qrPayloads.size()));
            detailText.setText(getString(R.string.config_transfer_export_detail,
                    qrPayloads.size()));
            // The buttons follow the index: on the first page previous is disabled, on the last
            // page next is disabled, and with a single payload both are.
            previousButton.setEnabled(currentIndex > 0);
            nextButton.setEnabled(currentIndex < qrPayloads.size() - 1);
        } catch (Exception e) {
            DialogFunctions.showToastLong(this, getString(R.string.config_transfer_qr_error));
        }
    }
}
