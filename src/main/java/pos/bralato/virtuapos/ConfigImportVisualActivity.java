/*
 * Imports a configuration either from a series of QR codes or from a chosen file, and applies it
 * only after the user confirms. Each scanned text is parsed into a part keyed by its index. The
 * first part fixes the session id, checksum and part count that every later part must match. Once
 * every part is present, the parts are joined into JSON and a confirmation dialog is shown. A file
 * is instead read and checked on an I/O thread, and both routes end in applyImport, which writes
 * the values in the background and then finishes the activity with RESULT_OK.
 */
package pos.bralato.virtuapos;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.app.R;

import functions.DialogFunctions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import pos.bralato.AppExecutors;
import pos.bralato.AppLocaleManager;

public class ConfigImportVisualActivity extends Activity {
    private static final int REQUEST_SCAN_CONFIG_QR = 4101;
    private static final int REQUEST_OPEN_CONFIG_FILE = 4102;
    private static final String SCAN_RESULT_KEY = "config_qr";
    /**
     * Parts are keyed by their index, so a map size equal to totalParts means each index from the
     * export has been collected.
     */
    private final Map<Integer, VisualConfigTransfer.QrPart> scannedParts = new HashMap<>();
    private TextView statusText;
    private TextView detailText;
    private Button scanButton;
    private String sessionId;
    private String checksum;
    private int totalParts = 0;
    /**
     * Stays true while a confirmation dialog is open, so a later scan or button tap cannot stack a
     * second dialog. It is cleared by cancel, by applyImport and by clearScannedParts.
     */
    private boolean confirmDialogVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.config_transfer_import_title);
        AppLocaleManager.setContentView(this, R.layout.activity_config_import_visual);

        statusText = findViewById(R.id.textVisualConfigImportStatus);
        detailText = findViewById(R.id.textVisualConfigImportDetail);
        scanButton = findViewById(R.id.buttonScanVisualConfigQr);
        Button clearButton = findViewById(R.id.buttonClearVisualConfigQr);
        Button closeButton = findViewById(R.id.buttonCloseVisualConfigImport);

        scanButton.setOnClickListener(v -> startQrScan());
        clearButton.setOnClickListener(v -> clearScannedParts());
        closeButton.setOnClickListener(v -> finish());
        findViewById(R.id.buttonOpenVisualConfigFile).setOnClickListener(v ->
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),
                        REQUEST_OPEN_CONFIG_FILE));
        // Sets the initial waiting text and the scan label before any part exists.
        updateStatus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The file result is checked first and returns early, so the QR branch below only ever
        // sees scan results.
        if (requestCode == REQUEST_OPEN_CONFIG_FILE && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            readConfigurationFile(data.getData());
            return;
        }
        if (requestCode != REQUEST_SCAN_CONFIG_QR || resultCode != RESULT_OK || data == null) {
            return;
        }
        String scannedText = data.getStringExtra(SCAN_RESULT_KEY);
        // If the capture screen returned nothing usable under the requested key, the generic
        // "data" extra is tried instead. A null from both still goes to handleScannedText, where a
        // parse failure becomes a toast.
        if (scannedText == null || scannedText.trim().isEmpty()) {
            scannedText = data.getStringExtra("data");
        }
        handleScannedText(scannedText);
    }

    private void startQrScan() {
        // Once all parts are in, updateStatus relabels this button as apply, so a tap here reopens
        // the confirmation instead of starting another scan.
        if (totalParts > 0 && scannedParts.size() == totalParts) {
            confirmImport();
            return;
        }
        Intent intent = new Intent(this, DeviceBarcodeCaptureActivity.class);
        // Tells the capture screen which extra key to use, matching the key read first in
        // onActivityResult.
        intent.putExtra("reponsecode", SCAN_RESULT_KEY);
        startActivityForResult(intent, REQUEST_SCAN_CONFIG_QR);
    }

    private void handleScannedText(String text) {
        try {
            // A parse failure or any later exception is shown as a toast carrying the exception
            // message, and the collected parts are left untouched.
            VisualConfigTransfer.QrPart part = VisualConfigTransfer.parseQrPayload(this, text);
            if (!acceptPart(part)) {
                return;
            }
            scannedParts.put(part.index, part);
            updateStatus();
            // With three parts, the third accepted part makes the size 3, which equals totalParts
            // and opens the confirmation at once.
            if (scannedParts.size() == totalParts) {
                confirmImport();
            }
        } catch (Exception ex) {
            DialogFunctions.showToastLong(this, ex.getMessage());
        }
    }

    private boolean acceptPart(VisualConfigTransfer.QrPart part) {
        // No session means nothing has been accepted yet, so this part defines the export that
        // every later part is compared against.
        if (sessionId == null) {
            sessionId = part.sessionId;
            checksum = part.checksum;
            totalParts = part.total;
            return true;
        }
        // A part from another export, or with a different checksum or count, is rejected without
        // clearing what was already scanned.
        if (!sessionId.equals(part.sessionId) || !checksum.equals(part.checksum) || totalParts != part.total) {
            DialogFunctions.showToastLong(this, R.string.config_transfer_import_different_export);
            return false;
        }
        // A rescanned index is refused, so an earlier part is never overwritten.
        if (scannedParts.containsKey(part.index)) {
            DialogFunctions.showToast(this, R.string.config_transfer_import_duplicate_qr);
            return false;
        }
        return true;
    }

    private void confirmImport() {
        if (confirmDialogVisible) {
            return;
        }
        try {
            // Assembly happens before the flag is set, so if it throws, only a toast appears and
            // the flag stays false.
            String json = VisualConfigTransfer.assembleJson(scannedParts);
            confirmDialogVisible = true;
            DialogFunctions.askQuestionWithCallback(
                    this,
                    getString(R.string.config_transfer_import_confirm_title),
                    getString(R.string.config_transfer_import_confirm_message, scannedParts.size()),
                    getString(R.string.config_transfer_import_apply),
                    getString(R.string.textCancel),
                    () -> applyImport(json),
                    () -> confirmDialogVisible = false);
        } catch (Exception ex) {
            DialogFunctions.showToastLong(this, ex.getMessage());
        }
    }

    private void readConfigurationFile(Uri uri) {
        AppExecutors.runOnIo(() -> {
            try {
                String json = ConfigFileTransfer.read(this, uri);
                JSONObject document = new JSONObject(json);
                // Only a document whose type is virtuapos_config, whose schema is 1 and which has
                // a values object is accepted. Anything else throws into the catch below and shows
                // the shared error.
                if (!"virtuapos_config".equals(document.optString("type"))
                        || document.optInt("schema", 0) != 1
                        || document.optJSONObject("values") == null) {
                    throw new IOException("Invalid configuration file");
                }
                runOnUiThread(() -> {
                    // The read may finish after the user has left, so no dialog is built on a
                    // finishing or destroyed activity.
                    if (!isFinishing() && !isDestroyed()) {
                        confirmDialogVisible = true;
                        DialogFunctions.askQuestionWithCallback(this,
                                getString(R.string.config_transfer_import_confirm_title),
                                getString(R.string.config_file_import_confirm),
                                getString(R.string.config_transfer_import_apply),
                                getString(R.string.textCancel),
                                () -> applyImport(json),
                                () -> confirmDialogVisible = false);
                    }
                });
            } catch (Exception ex) {
                runOnUiThread(() -> ConfigFileTransfer.showError(this));
            }
        }, "configuration-file-read");
    }

    private void applyImport(String json) {
        confirmDialogVisible = false;
        // Both entry buttons are disabled while the background import runs, so no second import
        // can start. They are enabled again only on failure.
        scanButton.setEnabled(false);
        findViewById(R.id.buttonOpenVisualConfigFile).setEnabled(false);
        AppExecutors.runOnIo(() -> {
            try {
                int importedValues = VisualConfigTransfer.importVisualConfig(this, json);
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        DialogFunctions.showToastLong(this,
                                getString(R.string.config_transfer_import_success, importedValues));
                        // On success the caller gets RESULT_OK and this screen closes, so nothing
                        // is re-enabled.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        scanButton.setEnabled(true);
                        findViewById(R.id.buttonOpenVisualConfigFile).setEnabled(true);
                        ConfigFileTransfer.showError(this);
                    }
                });
            }
        }, "configuration-file-import");
    }

    private void clearScannedParts() {
        scannedParts.clear();
        // Clearing the session as well as the parts lets the next scan start a different export.
        sessionId = null;
        checksum = null;
        totalParts = 0;
        confirmDialogVisible = false;
        updateStatus();
    }

    private void updateStatus() {
        if (scannedParts.isEmpty()) {
            statusText.setText(R.string.config_transfer_import_waiting);
            detailText.setText("");
            scanButton.setText(R.string.config_transfer_scan_button);
            return;
        }
        statusText.setText(getString(R.string.config_transfer_import_progress,
                scannedParts.size(), totalParts));
        if (scannedParts.size() == totalParts) {
            detailText.setText(R.string.config_transfer_import_ready);
            scanButton.setText(R.string.config_transfer_import_apply);
        } else {
            // For example, 1 of 3 scanned shows 1/3 and 2 pending. Math.max keeps the pending
            // count from going below zero.
            detailText.setText(getString(R.string.config_transfer_import_pending,
                    Math.max(totalParts - scannedParts.size(), 0)));
            scanButton.setText(R.string.config_transfer_scan_button);
        }
    }
}
