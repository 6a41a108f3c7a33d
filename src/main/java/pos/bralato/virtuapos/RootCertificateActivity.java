/*
 * Guides the user through installing a bundled root certificate into the system trust store, which
 * is offered only on API level 23. bindEntry lets other screens show an entry point only on that
 * version. onCreate builds the page in code and may rebuild it into a themed shell. onResume scans
 * the store for a certificate matching the pinned SHA-256 fingerprint and reports present, missing
 * or unknown. The install button checks the bundled file with loadVerifiedCertificate and hands it
 * to the KeyChain installer. onActivityResult stores the outcome in resultText, which is carried
 * across recreation through the saved-state bundle.
 */
package pos.bralato.virtuapos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChain;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.R;

import controles.ClassicModalTheme;
import controles.ReviewedActivityAppearance;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import pos.bralato.Globals;

/**
 * Guides Android 6 devices through ISRG Root X1 installation.
 */
public class RootCertificateActivity extends Activity {
    /**
     * Uppercase hex with no separators; matchesFingerprint builds its digest in exactly this form,
     * so a plain string equality is enough.
     */
    private static final String FINGERPRINT =
            "96BCEC06264976F37460779ACF28C5A7CFE8A3C0AAE11A8FFCEE05C0BDDF08C6";
    /**
     * Used only as text in the details dialog.
     */
    private static final String SOURCE = "https://letsencrypt.org/certs/isrgrootx1.pem";
    /**
     * Request code that onActivityResult matches to pick out the installer's reply.
     */
    private static final int INSTALL_REQUEST = 6041;

    private TextView status;
    private TextView result;
    /**
     * String resource id of the last install outcome; 0 means there is nothing to show.
     */
    private int resultText;

    /**
     * Shows or hides an entry view according to the Android version.
     */
    public static void bindEntry(final Activity activity, View entry) {
        if (entry == null) return;
        // Only SDK 23 itself qualifies; both older and newer versions hide the entry.
        boolean visible = Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
        entry.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            entry.setOnClickListener(v -> activity.startActivity(new Intent(activity,
                    RootCertificateActivity.class)));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean bigScreen = Globals.opt_montar_pantalla_horizontal;
        setRequestedOrientation(bigScreen ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The page is built in code: a scroll view wrapping one vertical column, padded 28dp on
        // the sides and 20dp at top and bottom.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(getResources().getColor(R.color.ui_background));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(28), dp(20), dp(28), dp(20));
        scroll.addView(root);
        setContentView(scroll);

        TextView title = text(R.string.root_cert_title, R.dimen.ui_type_body_24sp);
        title.setTextColor(getResources().getColor(R.color.ui_header_text));
        title.setBackgroundResource(R.drawable.dialog_question_title_bg);
        title.setPadding(dp(18), dp(16), dp(18), dp(16));
        root.addView(title);

        root.addView(text(R.string.root_cert_intro, R.dimen.ui_type_body_20sp));
        TextView sourceInfo = text(R.string.root_cert_source, R.dimen.ui_type_body_16sp);
        root.addView(sourceInfo);
        // Starts empty because resource 0 sets no text; onResume fills it in.
        status = text(0, R.dimen.ui_type_body_16sp);
        root.addView(status);
        root.addView(text(R.string.root_cert_steps, R.dimen.ui_type_body_18sp));

        result = text(0, R.dimen.ui_type_body_16sp);
        root.addView(result);
        // Restores the saved outcome so a rotation keeps the message, which showResult then
        // displays.
        if (savedInstanceState != null) {
            resultText = savedInstanceState.getInt("resultText");
        }
        showResult();

        Button install = button(R.string.root_cert_open, true);
        // Disabled on other versions; openInstaller also returns early there.
        install.setEnabled(Build.VERSION.SDK_INT == Build.VERSION_CODES.M);
        install.setOnClickListener(v -> openInstaller());
        root.addView(install);

        Button details = button(R.string.root_cert_details, false);
        // The regex adds a colon after every pair of hex characters except the last pair, so
        // "AABBCC" becomes "AA:BB:CC".
        details.setOnClickListener(v -> new android.app.AlertDialog.Builder(this)
                .setTitle("ISRG Root X1")
                .setMessage(SOURCE + "\n\nSHA-256\n" +
                        FINGERPRINT.replaceAll("(..)(?!$)", "$1:"))
                .setPositiveButton(android.R.string.ok, null)
                .show());
        root.addView(details);

        Button exit = button(R.string.root_cert_back, false);
        exit.setOnClickListener(v -> finish());
        root.addView(exit);
        if (Globals.useModernButtonStyle(this) || ClassicModalTheme.enabled(this)) {
            applyReviewedTheme(scroll, root, title, install, details, exit);
        }
    }

    /**
     * Moves the existing views into a new tree: page, then shell, holding the header with the
     * title, the scroll view weighted to take the remaining height, and the action column. Each
     * view is removed from its old parent before it is added again, because addView throws for a
     * view that already has a parent. setContentView(page) then replaces the scroll-based content.
     */
    private void applyReviewedTheme(ScrollView scroll, LinearLayout root, TextView title,
            Button install, Button details, Button exit) {
        LinearLayout page = new LinearLayout(this);
        page.setId(R.id.rootCertificateRoot);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        LinearLayout shell = new LinearLayout(this);
        shell.setId(R.id.rootCertificateSurface);
        shell.setOrientation(LinearLayout.VERTICAL);
        page.addView(shell, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout form = new LinearLayout(this);
        form.setId(R.id.rootCertificateHeader);
        form.setOrientation(LinearLayout.HORIZONTAL);
        root.removeView(title);
        title.setId(R.id.rootCertificateTitle);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        form.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        shell.addView(form, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ((ViewGroup) scroll.getParent()).removeView(scroll);
        shell.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f));
        scroll.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        scroll.setFillViewport(false);
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.VERTICAL);
        Button[] buttons = {install, details, exit};
        int[] icons = {R.drawable.modern_fn_download, R.drawable.modern_fn_ojo,
                R.drawable.ui_icon_exit};
        for (int i = 0; i < buttons.length; i++) {
            Button button = buttons[i];
            root.removeView(button);
            actions.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ReviewedActivityAppearance.action(button, icons[i]);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
            // The first button gets no top margin; each later button gets the shared 8dp gap.
            params.setMargins(0, i == 0 ? 0 : getResources().getDimensionPixelSize(R.dimen.ui_space_shared_8dp), 0, 0);
            button.setLayoutParams(params);
        }
        shell.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The title and buttons were already removed, so only body texts remain here. Otherwise
        // the buttons, being TextView subclasses, would also be resized to 17sp.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof TextView) {
                ((TextView) root.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.ui_type_body_17sp));
            }
        }
        setContentView(page);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Posted so the shared appearance is applied after the new content view is in place.
        getWindow().getDecorView().post(() -> ReviewedActivityAppearance.apply(this));
    }

    /**
     * A resource of 0 leaves the text empty. The size argument is a dimension resource, converted
     * to pixels.
     */
    private TextView text(int resource, int size) {
        TextView view = new TextView(this);
        if (resource != 0) view.setText(resource);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(size));
        view.setTextColor(getResources().getColor(R.color.ui_body_text));
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    private Button button(int resource, boolean highlighted) {
        Button button = new Button(this);
        button.setText(resource);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getResources()
                .getDimension(R.dimen.ui_type_body_16sp));
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        int textColor = highlighted ? R.color.dialogQuestionPrimaryTextColor : R.color.ui_primary;
        button.setTextColor(getResources().getColor(textColor));
        button.setBackgroundResource(highlighted ? R.drawable.dialog_question_primary_button
                : R.drawable.dialog_question_secondary_button);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Converts dp to pixels with rounding; at density 1.5, dp(28) = 42.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On any other version the status says the feature is unavailable, and the keystore is
        // never read.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
            status.setText(R.string.root_cert_unavailable);
            return;
        }
        try {
            // Called only for its checks and the certificate is discarded: if the bundled file
            // fails validation, the status shows unknown even when the store holds a match.
            loadVerifiedCertificate();
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            // An AndroidCAStore keystore must be loaded, with a null parameter, before its aliases
            // can be listed.
            store.load(null);
            boolean found = false;
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                Certificate cert = store.getCertificate(aliases.nextElement());
                // Matches by fingerprint rather than alias, so the result does not depend on the
                // name given at install time.
                if (cert != null && matchesFingerprint(cert)) {
                    found = true;
                    break;
                }
            }
            status.setText(found ? R.string.root_cert_present : R.string.root_cert_missing);
        } catch (Exception e) {
            status.setText(R.string.root_cert_unknown);
        }
    }

    /**
     * Parses the raw resource and accepts it only if the fingerprint matches, subject and issuer
     * both equal the expected name, and basic constraints mark it as a CA. getBasicConstraints
     * returns -1 for a certificate that is not a CA. It must also be within its validity period by
     * the device clock and correctly self-signed. Any failed check throws.
     */
    private X509Certificate loadVerifiedCertificate() throws Exception {
        X509Certificate cert;
        try (InputStream input = getResources().openRawResource(R.raw.isrg_root_x1)) {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            cert = (X509Certificate) factory.generateCertificate(input);
        }
        X500Principal expected =
                new X500Principal("CN=ISRG Root X1,O=Internet Security Research Group,C=US");
        if (!matchesFingerprint(cert)
                || !expected.equals(cert.getSubjectX500Principal())
                || !expected.equals(cert.getIssuerX500Principal())
                || cert.getBasicConstraints() < 0) {
            throw new CertificateException("Unexpected root certificate");
        }
        cert.checkValidity();
        cert.verify(cert.getPublicKey());
        return cert;
    }

    private boolean matchesFingerprint(Certificate certificate) throws Exception {
        // Hashes the DER encoding. Each byte is masked with 0xFF and printed as two uppercase
        // digits, so -1 becomes "FF" and 10 becomes "0A". Locale.ROOT keeps ASCII hex digits.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        StringBuilder hex = new StringBuilder();
        for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02X", value & 0xFF));
        return FINGERPRINT.equals(hex.toString());
    }

    /**
     * Clears any earlier outcome before launching, so a stale message never sits beside a new
     * install attempt. If loading or checking fails, the error text is shown instead.
     */
    private void openInstaller() {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) return;
        try {
            X509Certificate cert = loadVerifiedCertificate();
            Intent intent = KeyChain.createInstallIntent();
            intent.putExtra(KeyChain.EXTRA_CERTIFICATE, cert.getEncoded());
            intent.putExtra(KeyChain.EXTRA_NAME, "ISRG-Root-X1");
            resultText = 0;
            showResult();
            startActivityForResult(intent, INSTALL_REQUEST);
        } catch (Exception e) {
            resultText = R.string.root_cert_error;
            showResult();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INSTALL_REQUEST) {
            // Any result code other than RESULT_OK is reported as cancelled.
            resultText = resultCode == RESULT_OK
                    ? R.string.root_cert_done : R.string.root_cert_cancelled;
            showResult();
        }
    }

    private void showResult() {
        // A resultText of 0 hides the view entirely rather than showing empty text.
        result.setVisibility(resultText == 0 ? View.GONE : View.VISIBLE);
        if (resultText != 0) result.setText(resultText);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate, so the outcome survives rotation and process recreation.
        outState.putInt("resultText", resultText);
        super.onSaveInstanceState(outState);
    }
}
