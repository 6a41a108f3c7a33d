/*
 * Collects a function configuration from a series of scanned QR codes, then assembles and applies
 * it after the user confirms. Each scan returns through onActivityResult and is parsed by
 * FunctionConfigTransfer.parseQrPayload. acceptPart then checks it against the session id,
 * checksum and part count taken from the first accepted part, and accepted parts are stored by
 * index in scannedParts. Once every part is present, confirmImport assembles and previews the JSON
 * and asks for confirmation before applyImport applies it. Scanned parts are saved as payload
 * strings across recreation and parsed again on restore.
 */
package pos.bralato.virtuapos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.app.R;

import functions.DialogFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pos.bralato.AppLocaleManager;

public class ConfigImportFunctionsActivity extends Activity {
    private static final int REQUEST_SCAN_CONFIG_QR = 4101;
    private static final String SCAN_RESULT_KEY = "config_qr";

    /**
     * Keyed by part index, so each index is stored at most once and size() counts distinct parts.
     */
    private final Map<Integer, FunctionConfigTransfer.QrPart> scannedParts = new HashMap<>();
    private TextView statusText;
    private TextView detailText;
    private Button scanButton;
    /**
     * sessionId, checksum and totalParts stay null, null and 0 until the first part is accepted,
     * and clearScannedParts resets all three together.
     */
    private String sessionId;
    private String checksum;
    private int totalParts = 0;
    /**
     * Stops a second confirmation dialog from opening while one is showing; it is reset on cancel,
     * on apply and on clear.
     */
    private boolean confirmDialogVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.functions_transfer_import_title);
        AppLocaleManager.setContentView(this,R.layout.activity_config_import_functions);
        statusText = findViewById(R.id.textVisualConfigImportStatus);
        detailText = findViewById(R.id.textVisualConfigImportDetail);
        scanButton = findViewById(R.id.buttonScanVisualConfigQr);
        Button clearButton = findViewById(R.id.buttonClearVisualConfigQr);
        Button closeButton = findViewById(R.id.buttonCloseVisualConfigImport);
        scanButton.setOnClickListener(view -> startQrScan());
        clearButton.setOnClickListener(view -> clearScannedParts());
        closeButton.setOnClickListener(view -> finish());
        // Rebuilds the parts by sending each saved payload through the same parse and acceptPart
        // path as a new scan, so the first restored part sets the session again.
        if (savedInstanceState != null) {
            ArrayList<String> payloads = savedInstanceState
                    .getStringArrayList("function_qr_parts");
            if (payloads != null) {
                for (String payload : payloads) {
                    try {
                        FunctionConfigTransfer.QrPart part = FunctionConfigTransfer.parseQrPayload(this, payload);
                        if (acceptPart(part)) scannedParts.put(part.index, part);
                    } catch (Exception e) {
                        // A single unreadable saved part discards the whole set, so scanning
                        // starts over instead of keeping a partial set.
                        clearScannedParts();
                        break;
                    }
                }
            }
        }
        updateStatus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ArrayList<String> payloads = new ArrayList<>();
        for (FunctionConfigTransfer.QrPart part : scannedParts.values()) {
            // Rebuilds each payload string from the part's fields in the colon-separated VPOSFUN1
            // form, so onCreate can pass it back to parseQrPayload.
            payloads.add("VPOSFUN1:" + part.sessionId + ":" + part.index + ":"
                    + part.total + ":" + part.checksum + ":" + part.chunk);
        }
        outState.putStringArrayList("function_qr_parts", payloads);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCAN_CONFIG_QR && resultCode == RESULT_OK && data != null) {
            String result = data.getStringExtra(SCAN_RESULT_KEY);
            // Uses the extra named by SCAN_RESULT_KEY and falls back to the extra "data" when that
            // one is missing or blank.
            handleScannedText(result == null || result.trim().isEmpty()
                    ? data.getStringExtra("data") : result);
        }
    }

    private void startQrScan() {
        // When all parts are in, the scan button acts as the apply button, which matches the label
        // that updateStatus sets.
        if (totalParts > 0 && scannedParts.size() == totalParts) {
            confirmImport();
            return;
        }
        Intent intent = new Intent(this, DeviceBarcodeCaptureActivity.class);
        // Tells the capture screen which result extra to fill; onActivityResult reads that same
        // extra back.
        intent.putExtra("reponsecode", SCAN_RESULT_KEY);
        startActivityForResult(intent, REQUEST_SCAN_CONFIG_QR);
    }

    private void handleScannedText(String payload) {
        try {
            FunctionConfigTransfer.QrPart part = FunctionConfigTransfer.parseQrPayload(this, payload);
            if (!acceptPart(part)) return;
            scannedParts.put(part.index, part);
            updateStatus();
            // The last missing part opens the confirmation at once; for example, scanning the
            // third of 3 parts.
            if (scannedParts.size() == totalParts) confirmImport();
        } catch (Exception e) {
            DialogFunctions.showToastLong(this, e.getMessage());
        }
    }

    private boolean acceptPart(FunctionConfigTransfer.QrPart part) {
        if (sessionId == null) {
            sessionId = part.sessionId;
            checksum = part.checksum;
            totalParts = part.total;
            return true;
        }
        // A part with a different session, checksum or part count is refused, and the parts
        // already collected stay unchanged.
        if (!sessionId.equals(part.sessionId) || !checksum.equals(part.checksum)
                || totalParts != part.total) {
            DialogFunctions.showToastLong(this, R.string.config_transfer_import_different_export);
            return false;
        }
        if (scannedParts.containsKey(part.index)) {
            DialogFunctions.showToast(this, R.string.config_transfer_import_duplicate_qr);
            return false;
        }
        return true;
    }

    private void confirmImport() {
        if (confirmDialogVisible) return;
        try {
            String json = FunctionConfigTransfer.assembleJson(scannedParts);
            FunctionConfigTransfer.Result preview = FunctionConfigTransfer.preview(this, json);
            // There is nothing to import when no functions match and the visor either is not in
            // the export or is flagged as managed.
            if (preview.matched == 0
                    && (!preview.visorIncluded || preview.visorManaged)) {
                DialogFunctions.showToastLong(this, R.string.functions_transfer_no_matches);
                return;
            }
            // Set before the dialog opens; the cancel callback clears it, and applyImport clears
            // it on confirm.
            confirmDialogVisible = true;
            String message = getString(R.string.functions_transfer_confirm,
                    preview.matched, preview.skipped) + "\n\n" + visorSummary(preview);
            DialogFunctions.askQuestionWithCallback(this,
                    getString(R.string.functions_transfer_import_title), message,
                    getString(R.string.config_transfer_import_apply), getString(R.string.textCancel),
                    () -> applyImport(json), () -> confirmDialogVisible = false);
        } catch (Exception e) {
            DialogFunctions.showToastLong(this, e.getMessage());
        }
    }

    private void applyImport(String json) {
        confirmDialogVisible = false;
        try {
            FunctionConfigTransfer.Result result = FunctionConfigTransfer.apply(this, json);
            DialogFunctions.showToastLong(this,
                    getString(R.string.functions_transfer_success, result.matched, result.skipped)
                            + "\n" + visorSummary(result));
            // RESULT_OK tells the calling activity that a configuration was applied before this
            // screen closes.
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            DialogFunctions.showToastLong(this, e.getMessage());
        }
    }

    private String visorSummary(FunctionConfigTransfer.Result result) {
        // Covers three cases: the visor is not in the export, the visor is flagged as managed, or
        // the visor is reported with its matched and skipped counts.
        if (!result.visorIncluded) return getString(R.string.functions_visor_unchanged);
        if (result.visorManaged) return getString(R.string.functions_visor_web);
        return getString(R.string.functions_visor_replace,
                result.visorMatched, result.visorSkipped);
    }

    private void clearScannedParts() {
        scannedParts.clear();
        sessionId = null;
        checksum = null;
        totalParts = 0;
        confirmDialogVisible = false;
        updateStatus();
    }

    private void updateStatus() {
        if (scannedParts.isEmpty()) {
            statusText.setText(R.string.functions_transfer_import_waiting);
            detailText.setText(R.string.functions_transfer_sync_note);
            scanButton.setText(R.string.config_transfer_scan_button);
            return;
        }
        statusText.setText(getString(R.string.config_transfer_import_progress,
                scannedParts.size(), totalParts));
        if (scannedParts.size() == totalParts) {
            detailText.setText(R.string.config_transfer_import_ready);
            scanButton.setText(R.string.config_transfer_import_apply);
        } else {
            detailText.setText(getString(R.string.config_transfer_import_pending,
                    Math.max(totalParts - scannedParts.size(), 0)));
            scanButton.setText(R.string.config_transfer_scan_button);
        }
    }
}
