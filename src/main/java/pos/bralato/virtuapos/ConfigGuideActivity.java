/*
 * Runs a six-step first-run setup wizard: screen layout, network check, local database upgrade,
 * demo or cloud account selection, device linking, and the first data sync. Each step has a row in
 * the activity whose badge, spinner and subtitle are drawn by setStepState. A SetupPromptDialog
 * holds whatever input or retry controls the current step needs. Steps chain forward by calling
 * the next run method on success. Asynchronous work reports back through its own callback or
 * through processFinish, which dispatches on the result tag. Choices are written into static
 * Globals fields and saved with savePreferences at each decision point.
 */
package pos.bralato.virtuapos;

import DorroRex.AsyncCreateDbFromJson;
import DorroRex.AsyncResponse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.R;

import controles.SetupPromptDialog;
import controles.Tpv;

import belriNix.EncodeFunctions;

import functions.DialogFunctions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLocaleManager;
import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.HttpsTrustBootstrap;
import pos.bralato.Prefs;
import pos.bralato.localsync.LocalCloudProxyManager;

import sincronizar.PosFunctionTemplateSync;
import sincronizar.generar_bases_datos;

/**
 * Acts as its own AsyncResponse, so the database build, link and sync tasks all return into
 * processFinish.
 */
public class ConfigGuideActivity extends Activity implements AsyncResponse {

    private static final String TAG = "ConfigGuideActivity";

    /**
     * Intent extra that selects the flow; any value other than MODE_CLOUD, including a missing
     * extra, runs the demo flow.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String MODE_CLOUD = "cloud";
    public static final String MODE_DEMO = "demo";

    /**
     * Index of each row in stepStates, stepViews and the on-screen list; STEP_DEMO also serves as
     * the account step in cloud mode, where only its title changes.
     */
    private static final int STEP_SCREEN = 0;
    private static final int STEP_CONNECTIVITY = 1;
    private static final int STEP_DATABASE = 2;
    private static final int STEP_DEMO = 3;
    private static final int STEP_LINK = 4;
    private static final int STEP_DATA = 5;
    /**
     * Size of both per-step arrays; it must stay one past the last step index.
     */
    private static final int STEP_COUNT = 6;

    /**
     * Visual states for a step row; STATE_PENDING shows the step number in the badge.
     */
    private static final int STATE_PENDING = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_OK = 2;
    private static final int STATE_ERROR = 3;

    /**
     * Set to this activity in onCreate and handed to asynchronous tasks so their results arrive in
     * processFinish.
     */
    private AsyncResponse delegate;
    private DBTpv clsdbtpv;
    private Activity activity;
    private SharedPreferences sharedPrefs;
    private String mode = MODE_DEMO;

    private TextView actionMessage;
    private LinearLayout stepsContainer;
    private LinearLayout actionZone;
    private View orientationPanel;
    private View verticalOrientationChoice;
    private View horizontalOrientationChoice;
    private RadioButton verticalOrientationRadio;
    private RadioButton horizontalOrientationRadio;
    private TextView orientationRecommendation;
    private TextView verticalRecommendedBadge;
    private TextView horizontalRecommendedBadge;
    private View buttonGridPanel;
    private View buttonGrid3x4Choice;
    private View buttonGrid4x4Choice;
    private RadioButton buttonGrid3x4Radio;
    private RadioButton buttonGrid4x4Radio;
    private Spinner demoSpinner;
    private Button primaryButton;
    private Button secondaryButton;

    /**
     * Last state applied to each row, written on the UI thread by setStepState.
     */
    private final int[] stepStates = new int[STEP_COUNT];
    /**
     * Rows inflated by mountSteps; setStepState indexes this array, so it must not run before
     * mountSteps.
     */
    private final View[] stepViews = new View[STEP_COUNT];

    /**
     * One client reused for every demo catalogue request.
     */
    private final OkHttpClient http = HttpsTrustBootstrap.newClient();
    private ArrayAdapter<ConfigToSistemActivity.DemoOption> demoAdapter;
    /**
     * Pending screen choice, where null means nothing is selected yet; applyScreenConfiguration
     * clears both fields once it commits them.
     */
    private Boolean selectedScreenHorizontal;
    private Integer selectedButtonGridRows;
    /**
     * Dialog hosting the action controls; most action views are looked up inside it rather than in
     * the activity layout.
     */
    private SetupPromptDialog prompt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "onCreate");
        AppLocaleManager.setContentView(this, R.layout.config_guide);
        RootCertificateActivity.bindEntry(this, findViewById(R.id.installRootCertificate));

        activity = this;
        delegate = this;
        // The database helper is opened first and published, so runStepDatabase can later fetch
        // the handle from DatabaseProvider.
        clsdbtpv = new DBTpv(this);
        Tpv.clsdbtpv = clsdbtpv;
        DatabaseProvider.set(clsdbtpv.getDataBase());

        String requestedMode = getIntent().getStringExtra(EXTRA_MODE);
        // Mode is resolved before prepareInstallationConnection, which reads it to choose the demo
        // flag it persists.
        mode = MODE_CLOUD.equals(requestedMode) ? MODE_CLOUD : MODE_DEMO;
        // Configured stays false until the user presses the final start button shown by
        // finishGuide.
        Globals.virtuaPosConfigured = false;
        Globals.versionCloudConnected = true;
        Globals.versionDemoConnected = mode.equals(MODE_DEMO);
        Globals.baseFontSize = "15";
        Globals.buttonsFontSize = "15";
        // sharedPrefs must be assigned before prepareInstallationConnection, which writes through
        // it when the forced server resource is set.
        sharedPrefs = Prefs.get(this);
        prepareInstallationConnection();

        TextView title = findViewById(R.id.configGuideTitle);
        title.setText(getString(mode.equals(MODE_DEMO)
                ? R.string.config_guide_title_demo
                : R.string.config_guide_title_cloud));

        // Dialog views are resolved once here; later steps only change their visibility, text and
        // listeners.
        prompt = new SetupPromptDialog(this);
        actionMessage = prompt.findViewById(R.id.configGuideActionMessage);
        // The step list comes from the activity layout, unlike the controls around it, which come
        // from the dialog.
        stepsContainer = findViewById(R.id.configGuideStepsContainer);
        actionZone = prompt.findViewById(R.id.configGuideActionZone);
        orientationPanel = prompt.findViewById(R.id.configGuideOrientationPanel);
        verticalOrientationChoice = prompt.findViewById(R.id.configGuideOrientationVertical);
        horizontalOrientationChoice = prompt.findViewById(R.id.configGuideOrientationHorizontal);
        verticalOrientationRadio = prompt.findViewById(R.id.configGuideOrientationVerticalRadio);
        horizontalOrientationRadio = prompt.findViewById(R.id.configGuideOrientationHorizontalRadio);
        orientationRecommendation = prompt.findViewById(R.id.configGuideOrientationRecommendation);
        verticalRecommendedBadge = prompt.findViewById(R.id.configGuideVerticalRecommended);
        horizontalRecommendedBadge = prompt.findViewById(R.id.configGuideHorizontalRecommended);
        buttonGridPanel = prompt.findViewById(R.id.configGuideButtonGridPanel);
        buttonGrid3x4Choice = prompt.findViewById(R.id.configGuideButtonGrid3x4);
        buttonGrid4x4Choice = prompt.findViewById(R.id.configGuideButtonGrid4x4);
        buttonGrid3x4Radio = prompt.findViewById(R.id.configGuideButtonGrid3x4Radio);
        buttonGrid4x4Radio = prompt.findViewById(R.id.configGuideButtonGrid4x4Radio);
        demoSpinner = prompt.findViewById(R.id.configGuideDemoSpinner);
        primaryButton = prompt.findViewById(R.id.configGuidePrimaryButton);
        secondaryButton = prompt.findViewById(R.id.configGuideSecondaryButton);

        // Rows must exist before runStepScreen calls setStepState.
        mountSteps();
        runStepScreen();
    }

    /**
     * Inflates one row per step into stepsContainer in index order, so the row order matches the
     * STEP_* constants; only the fourth title depends on mode.
     */
    private void mountSteps() {
        LayoutInflater inflater = getLayoutInflater();
        String[] titles = {
                getString(R.string.config_guide_step_screen),
                getString(R.string.config_guide_step_connectivity),
                getString(R.string.config_guide_step_database),
                getString(mode.equals(MODE_DEMO)
                        ? R.string.config_guide_step_demo
                        : R.string.config_guide_step_account),
                getString(R.string.config_guide_step_link),
                getString(R.string.config_guide_step_data)
        };
        for (int i = 0; i < STEP_COUNT; i++) {
            View step = inflater.inflate(R.layout.config_guide_step, stepsContainer, false);
            TextView title = step.findViewById(R.id.configGuideStepTitle);
            title.setText(titles[i]);
            stepViews[i] = step;
            stepsContainer.addView(step);
            // Each row starts pending, which draws its one-based number.
            setStepState(i, STATE_PENDING, "");
        }
    }

    /**
     * Callers include the connectivity thread and OkHttp callbacks, so all view work is posted
     * with runOnUiThread. An empty subtitle hides the subtitle view instead of showing a blank
     * line.
     */
    private void setStepState(final int step, final int state, final String subtitle) {
        runOnUiThread(new Runnable() {
            public void run() {
                stepStates[step] = state;
                View row = stepViews[step];
                TextView badge = row.findViewById(R.id.configGuideStepBadge);
                ProgressBar spinner = row.findViewById(R.id.configGuideStepSpinner);
                TextView subtitleView = row.findViewById(R.id.configGuideStepSubtitle);
                subtitleView.setText(subtitle);
                subtitleView.setVisibility(subtitle.equals("") ? View.GONE : View.VISIBLE);

                // A fresh oval is built on each call, so every state gets its own colored circle
                // as the badge background.
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                switch (state) {
                    case STATE_RUNNING:
                        circle.setColor(getResources().getColor(R.color.ui_guide_running));
                        badge.setText("");
                        spinner.setVisibility(View.VISIBLE);
                        break;
                    case STATE_OK:
                        circle.setColor(getResources().getColor(R.color.ui_guide_success));
                        badge.setText(R.string.ui_symbol_check);
                        spinner.setVisibility(View.GONE);
                        break;
                    case STATE_ERROR:
                        circle.setColor(getResources().getColor(R.color.ui_guide_error));
                        badge.setText(R.string.ui_symbol_cross);
                        spinner.setVisibility(View.GONE);
                        break;
                    // Pending and any unrecognised state show the one-based step number; for
                    // example, index 2 (database) shows 3.
                    default:
                        circle.setColor(getResources().getColor(R.color.ui_guide_waiting));
                        badge.setText(String.valueOf(step + 1));
                        spinner.setVisibility(View.GONE);
                        break;
                }
                badge.setBackground(circle);
            }
        });
    }

    /** Hide completed prompts so the step list remains visible. */
    private void hideActionZone() {
        // Dismisses the dialog and hides every action control, so the next step starts from a
        // blank prompt and turns on only what it needs.
        runOnUiThread(new Runnable() {
            public void run() {
                prompt.dismiss();
                prompt.findViewById(R.id.configGuideCloudForm).setVisibility(View.GONE);
                actionMessage.setVisibility(View.GONE);
                orientationPanel.setVisibility(View.GONE);
                buttonGridPanel.setVisibility(View.GONE);
                stepsContainer.setVisibility(View.VISIBLE);
                demoSpinner.setVisibility(View.GONE);
                primaryButton.setVisibility(View.GONE);
                secondaryButton.setVisibility(View.GONE);
                actionZone.setVisibility(View.GONE);
            }
        });
    }

    /** Shows the one user action required by the current onboarding step. */
    private void showStepPrompt(final int step) {
        // Touches views directly, so it must run on the UI thread; every caller here invokes it
        // from the UI thread or inside runOnUiThread.
        actionZone.setVisibility(View.VISIBLE);
        // Maps the step to its dialog title; STEP_DEMO picks the demo or account title by mode,
        // and any step not listed, here STEP_CONNECTIVITY, falls through to the connectivity
        // title.
        final int titleResource = step == STEP_SCREEN
                ? R.string.config_guide_step_screen
                : step == STEP_DEMO
                ? (MODE_DEMO.equals(mode)
                ? R.string.config_guide_step_demo
                : R.string.config_guide_step_account)
                : step == STEP_DATA
                ? R.string.config_guide_step_data
                : step == STEP_LINK
                ? R.string.config_guide_step_link
                : step == STEP_DATABASE
                ? R.string.config_guide_step_database
                : R.string.config_guide_step_connectivity;
        prompt.showStep(titleResource);
    }

    /** Show the inline recovery controls for the failed onboarding step. */
    private void showRetry(final int step, final String message, final Runnable retryAction) {
        // Marks the row as failed with the same message shown in the dialog, then reuses the
        // primary button as Retry.
        setStepState(step, STATE_ERROR, message);
        runOnUiThread(new Runnable() {
            public void run() {
                showStepPrompt(step);
                actionMessage.setText(message);
                actionMessage.setVisibility(View.VISIBLE);
                demoSpinner.setVisibility(View.GONE);
                secondaryButton.setVisibility(View.GONE);
                primaryButton.setText(getString(R.string.config_guide_retry));
                primaryButton.setVisibility(View.VISIBLE);
                // The click clears the dialog before rerunning, so the retried step starts without
                // the retry controls.
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        hideActionZone();
                        retryAction.run();
                    }
                });
            }
        });
    }

    /**
     * Chooses defaults from the device profile, then shows the orientation cards with the
     * recommended one preselected. Nothing advances until the primary button is pressed.
     */
    private void runStepScreen() {
        boolean verticalTerminal = DeviceScreenProfile.isKnownVerticalTerminal(this);
        boolean horizontalRecommended = DeviceScreenProfile.prefersHorizontal(this);
        // Known vertical terminals get the 3-row button grid at once, before the user chooses
        // anything; a later grid choice replaces it.
        if (verticalTerminal) {
            applyButtonGridPreset(3);
        }
        // The payment flag is only ever set here, never cleared.
        if (DeviceScreenProfile.isDojoTerminal(this)) {
            Globals.dojoPaymentActive = true;
        }

        setStepState(STEP_SCREEN, STATE_RUNNING, "");
        actionZone.setVisibility(View.VISIBLE);
        stepsContainer.setVisibility(View.VISIBLE);
        actionMessage.setVisibility(View.GONE);
        demoSpinner.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        buttonGridPanel.setVisibility(View.GONE);
        orientationPanel.setVisibility(View.VISIBLE);
        // Exactly one recommended badge is shown, and it matches the card preselected at the end
        // of this method.
        verticalRecommendedBadge.setVisibility(horizontalRecommended ? View.GONE : View.VISIBLE);
        horizontalRecommendedBadge.setVisibility(horizontalRecommended ? View.VISIBLE : View.GONE);
        // Terminal wording takes precedence over the tablet and phone wording, even when
        // horizontal is also recommended.
        orientationRecommendation.setText(getString(verticalTerminal
                ? R.string.screen_orientation_recommendation_terminal
                : horizontalRecommended
                ? R.string.screen_orientation_recommendation_tablet
                : R.string.screen_orientation_recommendation_phone));
        verticalOrientationChoice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectScreenOrientation(false);
            }
        });
        horizontalOrientationChoice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectScreenOrientation(true);
            }
        });
        primaryButton.setVisibility(View.VISIBLE);
        // A null selection ignores the click; in demo mode on small screens the click moves to the
        // grid choice instead of applying the orientation.
        primaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (selectedScreenHorizontal == null) {
                    return;
                }
                if (shouldChooseButtonGrid()) {
                    showButtonGridChoice();
                    return;
                }
                // Passing null keeps the current grid settings, including any terminal preset
                // applied above.
                applyScreenConfiguration(selectedScreenHorizontal, null);
            }
        });
        // Preselecting also labels and enables the primary button, so the user can accept the
        // recommendation with one tap.
        selectScreenOrientation(horizontalRecommended);
        showStepPrompt(STEP_SCREEN);
    }

    /**
     * Stores the orientation choice and redraws both cards, both radios and the continue label;
     * false means vertical.
     */
    private void selectScreenOrientation(final boolean opt_montar_pantalla_horizontal) {
        selectedScreenHorizontal = opt_montar_pantalla_horizontal;
        verticalOrientationRadio.setChecked(!opt_montar_pantalla_horizontal);
        horizontalOrientationRadio.setChecked(opt_montar_pantalla_horizontal);
        verticalOrientationChoice.setBackgroundResource(opt_montar_pantalla_horizontal
                ? R.drawable.orientation_choice_card_unselected
                : R.drawable.orientation_choice_card_selected);
        horizontalOrientationChoice.setBackgroundResource(opt_montar_pantalla_horizontal
                ? R.drawable.orientation_choice_card_selected
                : R.drawable.orientation_choice_card_unselected);
        String selectedLabel = getString(opt_montar_pantalla_horizontal
                ? R.string.screen_orientation_horizontal
                : R.string.screen_orientation_vertical);
        primaryButton.setText(getString(R.string.screen_orientation_continue, selectedLabel));
        primaryButton.setEnabled(true);
    }

    /**
     * The grid choice is offered only for demo setups on small screens; cloud setups never see it.
     */
    private boolean shouldChooseButtonGrid() {
        return MODE_DEMO.equals(mode) && DeviceScreenProfile.isSmallScreen(this);
    }

    /**
     * Swaps the orientation panel for the grid panel and rebinds the primary button to apply both
     * choices together. Back shows the orientation panel again and relabels the primary button
     * from the stored orientation. The grid panel opens with 3 rows selected.
     */
    private void showButtonGridChoice() {
        orientationPanel.setVisibility(View.GONE);
        buttonGridPanel.setVisibility(View.VISIBLE);
        buttonGrid3x4Choice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectButtonGrid(3);
            }
        });
        buttonGrid4x4Choice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectButtonGrid(4);
            }
        });
        primaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (selectedScreenHorizontal == null || selectedButtonGridRows == null) {
                    return;
                }
                applyScreenConfiguration(selectedScreenHorizontal, selectedButtonGridRows);
            }
        });
        secondaryButton.setText(getString(R.string.button_grid_back));
        secondaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                buttonGridPanel.setVisibility(View.GONE);
                orientationPanel.setVisibility(View.VISIBLE);
                secondaryButton.setVisibility(View.GONE);
                // A null orientation is redrawn as vertical.
                selectScreenOrientation(selectedScreenHorizontal != null && selectedScreenHorizontal);
            }
        });
        selectButtonGrid(3);
    }

    /**
     * Only 4 selects the 4x4 card; any other value is drawn as the 3x4 card, though the raw value
     * is stored. The label is built from the row count, so 4 gives 4 × 4.
     */
    private void selectButtonGrid(final int rows) {
        selectedButtonGridRows = rows;
        boolean helper4x4 = rows == 4;
        buttonGrid3x4Radio.setChecked(!helper4x4);
        buttonGrid4x4Radio.setChecked(helper4x4);
        buttonGrid3x4Choice.setBackgroundResource(helper4x4
                ? R.drawable.orientation_choice_card_unselected
                : R.drawable.orientation_choice_card_selected);
        buttonGrid4x4Choice.setBackgroundResource(helper4x4
                ? R.drawable.orientation_choice_card_selected
                : R.drawable.orientation_choice_card_unselected);
        primaryButton.setText(getString(R.string.button_grid_continue, rows + " × 4"));
        primaryButton.setEnabled(true);
    }

    /**
     * Commits the screen choice: sets the orientation global, applies the grid preset when one was
     * chosen, saves preferences, then resets the selection and starts the connectivity step.
     */
    private void applyScreenConfiguration(final boolean opt_montar_pantalla_horizontal, Integer buttonGridRows) {
        Globals.opt_montar_pantalla_horizontal = opt_montar_pantalla_horizontal;
        if (buttonGridRows != null) {
            applyButtonGridPreset(buttonGridRows);
        }
        // Saved before any network step, so the layout choice persists even if later steps fail.
        Globals.savePreferences(sharedPrefs);
        AppLog.d(TAG, "SCREEN_ORIENTATION_USER_CHOICE horizontal=" + opt_montar_pantalla_horizontal
                + " buttonGrid=" + (buttonGridRows == null
                ? "unchanged" : buttonGridRows + "x4")
                + " model=" + Build.MODEL
                + " smallestWidthDp="
                + getResources().getConfiguration().smallestScreenWidthDp);
        // With the selections cleared, a late click on either primary-button listener returns
        // early instead of applying again.
        selectedScreenHorizontal = null;
        selectedButtonGridRows = null;
        hideActionZone();
        String selectedLabel = getString(opt_montar_pantalla_horizontal
                ? R.string.screen_orientation_horizontal
                : R.string.screen_orientation_vertical);
        // The subtitle shows only the orientation when no grid was chosen, or the orientation plus
        // grid, e.g. the summary string filled with horizontal and 4 × 4.
        setStepState(STEP_SCREEN, STATE_OK, buttonGridRows == null
                ? selectedLabel
                : getString(R.string.screen_configuration_summary, selectedLabel,
                buttonGridRows + " × 4"));
        // Connectivity starts immediately; nothing in the flow returns to the screen step.
        runStepConnectivity();
    }

    /**
     * Sets the same row count on all seven button panels with four columns each, so 3 yields 3x4
     * grids everywhere.
     */
    private void applyButtonGridPreset(int rows) {
        Globals.botoneraItemsRows = rows;
        Globals.botoneraItemsCols = 4;
        Globals.botoneraFunctionsRows = rows;
        Globals.botoneraFunctionsCols = 4;
        Globals.botoneraAdditivesRows = rows;
        Globals.botoneraAdditivesCols = 4;
        Globals.botoneraAdditivesObligedRows = rows;
        Globals.botoneraAdditivesObligedCols = 4;
        Globals.botoneraTYCRows = rows;
        Globals.botoneraTYCCols = 4;
        Globals.botoneraWaitersRows = rows;
        Globals.botoneraWaitersCols = 4;
        Globals.botoneraSalonsRows = rows;
        Globals.botoneraSalonsCols = 4;
    }

    // --- STEP 1 connectivity -------------------------------------------------

    private void runStepConnectivity() {
        // Checks for an active, connected network on a separate thread. Success continues to the
        // database step on that same thread; failure shows a retry that reruns this check.
        setStepState(STEP_CONNECTIVITY, STATE_RUNNING, getString(R.string.config_guide_checking));
        new Thread(new Runnable() {
            public void run() {
                boolean online = false;
                try {
                    // Any exception while querying leaves online false, so it is treated the same
                    // as having no network.
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                    online = info != null && info.isConnected();
                } catch (Exception e) {
                    AppLog.e(TAG, "Cannot check connectivity", e);
                }
                if (!online) {
                    showRetry(STEP_CONNECTIVITY, getString(R.string.config_guide_no_network),
                            new Runnable() {
                                public void run() {
                                    runStepConnectivity();
                                }
                            });
                    return;
                }
                setStepState(STEP_CONNECTIVITY, STATE_OK, "");
                // runStepDatabase therefore starts off the UI thread; its UI updates go through
                // runOnUiThread inside setStepState and showRetry.
                runStepDatabase();
            }
        }, "ConfigGuideConnectivity").start();
    }

    // --- STEP 2 local database -----------------------------------------------

    private void runStepDatabase() {
        // Ensures the shared database is open and at Globals.db_version. An up-to-date database
        // moves straight to the account step. An older one is rebuilt from JSON asynchronously,
        // and the step stays running until the create_db branch of processFinish marks it.
        setStepState(STEP_DATABASE, STATE_RUNNING, getString(R.string.config_guide_checking));
        try {
            SQLiteDatabase db = DatabaseProvider.get();
            // A missing or closed handle is reported as a database error with a retry of this
            // step.
            if (db == null || !db.isOpen()) {
                showRetry(STEP_DATABASE, getString(R.string.start_config_db_error),
                        new Runnable() {
                            public void run() {
                                runStepDatabase();
                            }
                        });
                return;
            }
            int dbVersion = db.getVersion();
            AppLog.d(TAG, "runStepDatabase currentVersion=" + dbVersion
                    + " targetVersion=" + Globals.db_version);
            // Only a lower version triggers the build; for example, stored 5 against target 6
            // rebuilds, while 6 against 6 continues directly.
            if (dbVersion < Globals.db_version) {
                JSONArray data = generar_bases_datos.getJsonArrayDB();
                AsyncCreateDbFromJson task = new AsyncCreateDbFromJson();
                task.initialice(delegate, DatabaseProvider.get(), data, activity, false, Globals.db_version, Globals.db_version_grabar);
                task.delegate = delegate;
                task.execute();
            } else {
                setStepState(STEP_DATABASE, STATE_OK, "");
                runStepAccount();
            }
        } catch (Exception e) {
            AppLog.e(TAG, "runStepDatabase error", e);
            showRetry(STEP_DATABASE, getString(R.string.start_config_db_error),
                    new Runnable() {
                        public void run() {
                            runStepDatabase();
                        }
                    });
        }
    }

    // --- STEP 3 account or demo ----------------------------------------------

    private void runStepAccount() {
        // Demo mode fetches a catalogue and cloud mode asks for credentials; both paths end in
        // runStepLinkDevice.
        if (mode.equals(MODE_DEMO)) {
            runStepDemoSelection();
        } else {
            showCloudForm();
        }
    }

    /**
     * Shows the cloud credentials form in the dialog, prefilled from stored preferences. Continue
     * requires a non-empty NIF and the confirmation box, saves the values and starts linking.
     * Cancel closes the whole activity.
     */
    private void showCloudForm() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setStepState(STEP_DEMO, STATE_RUNNING, "");
                showStepPrompt(STEP_DEMO);
                // Preferences are reloaded first so the fields show the last saved mail, password
                // and NIF.
                loadInstallationPreferences();

                final View cloudForm = prompt.findViewById(R.id.configGuideCloudForm);
                final EditText mail = prompt.findViewById(R.id.configGuideCloudMail);
                final EditText pass = prompt.findViewById(R.id.configGuideCloudPass);
                final EditText nif = prompt.findViewById(R.id.configGuideCloudNif);
                final CheckBox showPass = prompt.findViewById(R.id.configGuideCloudShowPass);
                final CheckBox confirm = prompt.findViewById(R.id.configGuideCloudConfirm);

                mail.setText(Globals.PrefConMail);
                pass.setText(Globals.PrefConPass);
                nif.setText(Globals.veriFactuNif);

                // Switches between visible and masked password input and puts the cursor back at
                // the end of the text.
                showPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        pass.setInputType(InputType.TYPE_CLASS_TEXT
                                | (checked
                                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                        pass.setSelection(pass.getText().length());
                    }
                });

                actionMessage.setText(getString(R.string.config_guide_cloud_intro));
                actionMessage.setVisibility(View.VISIBLE);
                cloudForm.setVisibility(View.VISIBLE);

                secondaryButton.setText(android.R.string.cancel);
                secondaryButton.setVisibility(View.VISIBLE);
                // Cancel leaves setup entirely rather than returning to an earlier step.
                secondaryButton.setOnClickListener(view -> {
                    prompt.dismiss();
                    finish();
                });

                primaryButton.setText(getString(R.string.config_guide_continue));
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Only the NIF is required; mail and password are trimmed but may be
                        // empty.
                        String nifValue = nif.getText().toString().trim();
                        if (nifValue.isEmpty()) {
                            nif.setError(getString(R.string.config_guide_nif_required));
                            nif.requestFocus();
                            return;
                        }
                        // Each check returns early and leaves the form open, with the error on the
                        // offending field.
                        if (!confirm.isChecked()) {
                            confirm.setError(getString(R.string.config_guide_confirm_required));
                            confirm.requestFocus();
                            return;
                        }
                        // Clearing demoWorldIdString makes the link payload send an empty
                        // worldIdString; PrefConID and configConectToTPV_ID are reset to empty and
                        // "0".
                        Globals.PrefConMail = mail.getText().toString().trim();
                        Globals.PrefConPass = pass.getText().toString().trim();
                        Globals.veriFactuNif = nifValue;
                        Globals.PrefConCreateAccount = false;
                        Globals.demoWorldIdString = "";
                        Globals.PrefConID = "";
                        Globals.configConectToTPV_ID = "0";
                        Globals.savePreferences(sharedPrefs);
                        cloudForm.setVisibility(View.GONE);
                        hideActionZone();
                        // The row subtitle shows the mail that was entered.
                        setStepState(STEP_DEMO, STATE_OK, Globals.PrefConMail);
                        runStepLinkDevice();
                    }
                });
            }
        });
    }

    // --- Demo catalogue ------------------------------------------------------

    private void runStepDemoSelection() {
        // Marks the step as loading and requests the catalogue; every retry of this step comes
        // back here.
        setStepState(STEP_DEMO, STATE_RUNNING, getString(R.string.config_guide_loading_demos));
        fetchDemoOptions();
    }

    private void fetchDemoOptions() {
        // Reapplied so the request URL reflects the forced server profile when that resource is
        // on.
        prepareInstallationConnection();
        // The endpoint is called with an empty POST body and no media type.
        RequestBody emptyBody = RequestBody.create("", null);
        Request request = new Request.Builder()
                .url(Globals.serverUrl + Globals.serverApiGetDemoData)
                .post(emptyBody)
                .build();
        // Callbacks run on an OkHttp background thread, so all UI work below goes through
        // setStepState, showRetry or showDemoChooser, which post to the UI thread.
        http.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException error) {
                showRetry(STEP_DEMO, getString(R.string.toast_error_loading_demos, error.getMessage()),
                        new Runnable() {
                            public void run() {
                                runStepDemoSelection();
                            }
                        });
            }

            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx responses put the status into the error text, e.g. HTTP 503.
                if (!response.isSuccessful()) {
                    showRetry(STEP_DEMO, getString(R.string.toast_error_loading_demos, "HTTP " + response.code()),
                            new Runnable() {
                                public void run() {
                                    runStepDemoSelection();
                                }
                            });
                    return;
                }
                String responseStr = response.body().string();
                List<ConfigToSistemActivity.DemoOption> demoOptions = new ArrayList<>();
                try {
                    JSONObject json = new JSONObject(responseStr);
                    // Expects an object whose data array holds entries with id, name, id_string
                    // and group_id_string; a missing array simply yields an empty list.
                    JSONArray dataArray = json.optJSONArray("data");
                    if (dataArray != null) {
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject obj = dataArray.getJSONObject(i);
                            int id = obj.optInt("id", 0);
                            String name = obj.optString("name", "");
                            String idString = obj.optString("id_string", "");
                            String groupId = obj.optString("group_id_string", "");
                            // Entries without a name or id_string are skipped; a missing id
                            // becomes 0 and a missing group becomes an empty string.
                            if (!name.isEmpty() && !idString.isEmpty()) {
                                demoOptions.add(new ConfigToSistemActivity.DemoOption(id, name, idString, groupId));
                            }
                        }
                    }
                } catch (JSONException error) {
                    AppLog.e(TAG, "Invalid demo list json", error);
                }
                // An empty list, whatever the cause, is reported as a load error with a retry.
                if (demoOptions.isEmpty()) {
                    showRetry(STEP_DEMO, getString(R.string.toast_error_loading_demos, "sin datos"),
                            new Runnable() {
                                public void run() {
                                    runStepDemoSelection();
                                }
                            });
                    return;
                }
                showDemoChooser(demoOptions);
            }
        });
    }

    /**
     * Fills the spinner with a copy of the options and waits for the user. Continue stores the
     * chosen idString as the demo world, saves and starts linking.
     */
    private void showDemoChooser(final List<ConfigToSistemActivity.DemoOption> demoOptions) {
        runOnUiThread(new Runnable() {
            public void run() {
                setStepState(STEP_DEMO, STATE_RUNNING, "");
                showStepPrompt(STEP_DEMO);
                demoAdapter = new ArrayAdapter<ConfigToSistemActivity.DemoOption>(activity,
                        android.R.layout.simple_spinner_item, new ArrayList<>(demoOptions));
                demoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                demoSpinner.setAdapter(demoAdapter);
                actionMessage.setText(getString(R.string.config_guide_pick_demo));
                actionMessage.setVisibility(View.VISIBLE);
                demoSpinner.setVisibility(View.VISIBLE);
                secondaryButton.setVisibility(View.GONE);
                primaryButton.setText(getString(R.string.config_guide_continue));
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ConfigToSistemActivity.DemoOption selected = (ConfigToSistemActivity.DemoOption) demoSpinner.getSelectedItem();
                        // A null selection, for example from an empty adapter, shows a toast and
                        // keeps the chooser open.
                        if (selected == null) {
                            DialogFunctions.showToast(activity, getString(R.string.toast_select_demo_type));
                            return;
                        }
                        Globals.demoWorldIdString = selected.idString;
                        Globals.savePreferences(activity);
                        hideActionZone();
                        // The subtitle uses the option's toString, which is also what the spinner
                        // row displays.
                        setStepState(STEP_DEMO, STATE_OK, selected.toString());
                        runStepLinkDevice();
                    }
                });
            }
        });
    }

    // --- STEP 4 link device --------------------------------------------------

    /** Called after account setup to create the device link with either the cloud or demo mode. */
    private void runStepLinkDevice() {
        // Reloads preferences, builds the payload and sends the link request; the answer arrives
        // in processFinish under the linkDevice tag. Only payload construction errors are handled
        // here.
        setStepState(STEP_LINK, STATE_RUNNING, getString(R.string.config_guide_linking));
        try {
            loadInstallationPreferences();
            JSONObject object = buildCloudLinkPayload();
            // The link call is forced onto the direct route before it is sent.
            LocalCloudProxyManager.forceDirectRoute(activity, "link_device_guide");
            GlobalProcess.sendAsyncUrlDataToCloud(activity, delegate,
                    Globals.serverUrl + Globals.serverApiLinkDeviceUrl,
                    object, "linkDevice", getString(R.string.connectionLinkDevice), Globals.android_virtuapos_string, true, true);
        } catch (JSONException e) {
            AppLog.e(TAG, "Cannot build linkDevice payload", e);
            showRetry(STEP_LINK, getString(R.string.error_tpv_connection),
                    new Runnable() {
                        public void run() {
                            runStepLinkDevice();
                        }
                    });
        }
    }

    /**
     * Being static, it reads only Globals and needs no activity instance. It captures the demo
     * flag, demo world, credentials and the VeriFactu fields at the moment of the call; linkid is
     * always sent empty.
     */
    public static JSONObject buildCloudLinkPayload() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("demoVersion", Globals.versionDemoConnected);
        object.put("worldIdString", Globals.demoWorldIdString);
        object.put("mail", Globals.PrefConMail);
        object.put("password", Globals.PrefConPass);
        object.put("activateVeriFactu", Globals.veriFactuActive);
        object.put("verifactuClodExist", Globals.veriFactuCloudExist);
        object.put("verifactuNif", Globals.veriFactuNif);
        object.put("verifactuName", Globals.veriFactuName);
        object.put("verifactuLocalName", Globals.veriFactuLocalName);
        object.put("verifactuAddress", Globals.veriFactuAddress);
        object.put("verifactuLocality", Globals.veriFactuLocality);
        object.put("verifactuZipcode", Globals.veriFactuZipcode);
        object.put("verifactuPhone", Globals.veriFactuPhone);
        object.put("verifactuExtra01", Globals.veriFactuExtra01);
        object.put("verifactuExtra02", Globals.veriFactuExtra02);
        object.put("linkid", "");
        return object;
    }

    // --- STEP 5 data ---------------------------------------------------------

    private void runStepData() {
        // Starts the first sync round with the completion counter reset to 0; the saveItemsInDb
        // branch of processFinish reads that counter to decide whether another round is needed.
        prepareInstallationConnection();
        setStepState(STEP_DATA, STATE_RUNNING, getString(R.string.start_sincronization_items));
        Globals.lineas_enviadas_finalizado = 0;
        GlobalProcess.startProcessSincronizeTPV(activity, delegate, false);
    }

    private void loadInstallationPreferences() {
        // Reloads the stored settings and reapplies the forced server profile.
        Globals.loadPreferences(sharedPrefs);
        // Runs after loading, so the forced profile overrides any connection globals just read
        // back.
        prepareInstallationConnection();
    }

    /**
     * Does nothing unless the setupForceBrandCloudServer resource is true. When it is, the cloud,
     * demo and external-server flags are written to preferences and to Globals. The real server
     * URL is then set and the server URLs recalculated.
     */
    private void prepareInstallationConnection() {
        if (!getResources().getBoolean(R.bool.setupForceBrandCloudServer)) {
            return;
        }
        // Builds that force the brand cloud server persist that connection profile.
        final boolean demoVersion = MODE_DEMO.equals(mode);
        // commit writes synchronously, so the flags are stored before this method goes on to
        // update Globals.
        sharedPrefs.edit()
                .putBoolean("versionCloudConnected", true)
                .putBoolean("versionCloudDemo", demoVersion)
                .putBoolean("externalServerActive", false)
                .commit();
        Globals.versionCloudConnected = true;
        Globals.versionDemoConnected = demoVersion;
        Globals.externalServerActive = false;
        Globals.virtuaposRealServerUrl = "https://api.vendor.example";
        Globals.calculateServersUrls();
    }

    /**
     * Marks the data step done and shows the final prompt. Globals.virtuaPosConfigured becomes
     * true, and is saved, only when the user presses start, after which the activity finishes.
     */
    private void finishGuide() {
        setStepState(STEP_DATA, STATE_OK, "");
        runOnUiThread(new Runnable() {
            public void run() {
                showStepPrompt(STEP_DATA);
                actionMessage.setText(getString(R.string.config_guide_done));
                actionMessage.setVisibility(View.VISIBLE);
                demoSpinner.setVisibility(View.GONE);
                secondaryButton.setVisibility(View.GONE);
                primaryButton.setText(getString(R.string.config_guide_start_tpv));
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Globals.virtuaPosConfigured = true;
                        Globals.savePreferences(sharedPrefs);
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed here so it does not outlive the destroyed activity.
        if (prompt != null) {
            prompt.dismiss();
        }
        super.onDestroy();
    }

    // --- AsyncResponse -------------------------------------------------------

    @Override
    public void processFinish(String tag, Boolean success, String s_data) {
        // Single callback for all asynchronous work, dispatched on the tag. Failed results are
        // handled first, and every failure case returns. Successful ones drive the database, link
        // and multi-stage data sync through to finishGuide.
        AppLog.d(TAG, "processFinish:" + tag + " ok=" + success);
        if (!success) {
            // On failure, linkDevice retries linking and a failed function template sync still
            // completes setup. Any other tag is treated as a data sync failure, and its retry
            // starts runStepData over.
            switch (tag) {
                case "linkDevice":
                    showRetry(STEP_LINK, getString(R.string.error_tpv_connection_descripton),
                            new Runnable() {
                                public void run() {
                                    runStepLinkDevice();
                                }
                            });
                    return;
                case "sincronizeCloudTpvFunctions":
                    finishGuide();
                    return;
                default:
                    showRetry(STEP_DATA, getString(R.string.start_sincronization_items_waiting),
                            new Runnable() {
                                public void run() {
                                    runStepData();
                                }
                            });
                    return;
            }
        }
        try {
            switch (tag) {
                case "create_db": {
                    // A missing result key counts as ok; only another value, e.g. a result of
                    // fail, leads to the retry.
                    boolean result = true;
                    try {
                        JSONObject jsondata = new JSONObject(s_data);
                        result = jsondata.optString("result", "ok").equals("ok");
                    } catch (Exception e) {
                        // An unreadable result is treated as success.
                    }
                    if (result) {
                        setStepState(STEP_DATABASE, STATE_OK, "");
                        runStepAccount();
                    } else {
                        showRetry(STEP_DATABASE, getString(R.string.start_config_db_error),
                                new Runnable() {
                                    public void run() {
                                        runStepDatabase();
                                    }
                                });
                    }
                    break;
                }
                case "linkDevice": {
                    // A response that is not JSON throws here and is only logged by the outer
                    // catch, so the link row keeps showing as running.
                    JSONObject jsondata = new JSONObject(s_data);
                    String status = jsondata.optString("error", "");
                    // Only an error field equal to ERROR is a rejection; any other or missing
                    // value counts as linked.
                    if (status.equals("ERROR")) {
                        // In cloud mode the retry resets the link row to pending and reopens the
                        // credentials form, matching the bad credentials message; demo mode
                        // retries the link directly.
                        if (mode.equals(MODE_CLOUD)) {
                            showRetry(STEP_LINK, getString(R.string.config_guide_bad_credentials),
                                    new Runnable() {
                                        public void run() {
                                            setStepState(STEP_LINK, STATE_PENDING, "");
                                            showCloudForm();
                                        }
                                    });
                        } else {
                            showRetry(STEP_LINK, getString(R.string.error_tpv_connection),
                                    new Runnable() {
                                        public void run() {
                                            runStepLinkDevice();
                                        }
                                    });
                        }
                    } else {
                        // The full response goes to Globals.ProcessWebLink with the preferences
                        // before the data step begins.
                        Globals.ProcessWebLink(sharedPrefs, s_data);
                        setStepState(STEP_LINK, STATE_OK, "");
                        runStepData();
                    }
                    break;
                }
                case "sincronizeCloudTpvData": {
                    // This tag carries the whole payload as base64, while the sincro tag below
                    // carries it inside a data field.
                    String decodificado = EncodeFunctions.decodificar_base64(s_data);
                    // A false return shows a retry of the whole data step; a true return leaves
                    // the step running and waits for the next callback.
                    if (!GlobalProcess.processSincronizeTpvDBFromJson(activity, delegate, decodificado)) {
                        showRetry(STEP_DATA, getString(R.string.start_sincronization_items_waiting),
                                new Runnable() {
                                    public void run() {
                                        runStepData();
                                    }
                                });
                    }
                    break;
                }
                case "sincro": {
                    // getString throws when data is missing, and the outer catch only logs it.
                    String datosBase64 = new JSONObject(s_data).getString("data");
                    String decodificado = EncodeFunctions.decodificar_base64(datosBase64);
                    if (!GlobalProcess.processSincronizeTpvDBFromJson(activity, delegate, decodificado)) {
                        showRetry(STEP_DATA, getString(R.string.start_sincronization_items_waiting),
                                new Runnable() {
                                    public void run() {
                                        runStepData();
                                    }
                                });
                    }
                    break;
                }
                case "saveItemsInDb":
                    // A nonzero counter moves on to programming functions, while 0 starts another
                    // item sync round, so rounds repeat as long as the counter stays 0.
                    if (Globals.lineas_enviadas_finalizado != 0) {
                        setStepState(STEP_DATA, STATE_RUNNING, getString(R.string.start_functions_sincronization));
                        generar_bases_datos.Programar_funciones(activity, delegate, "mago", false);
                    } else {
                        setStepState(STEP_DATA, STATE_RUNNING, getString(R.string.start_sincronization_items_more));
                        GlobalProcess.startProcessSincronizeTPV(activity, delegate, false);
                    }
                    break;
                case "create_functions":
                    setStepState(STEP_DATA, STATE_RUNNING, getString(R.string.start_functions_sincronization));
                    // If no template request is started, setup finishes without it.
                    if (!PosFunctionTemplateSync.request(activity, delegate, true)) {
                        finishGuide();
                    }
                    break;
                case "sincronizeCloudTpvFunctions":
                    // A false return finishes setup immediately; otherwise the guide waits for a
                    // later callback such as saveTpvFunctionsInDb.
                    if (!PosFunctionTemplateSync.mountResponse(activity, delegate, s_data)) {
                        finishGuide();
                    }
                    break;
                case "saveTpvFunctionsInDb":
                    finishGuide();
                    break;
                default:
                    // Unrecognised tags are logged and leave every step unchanged.
                    AppLog.d(TAG, "processFinish sin manejar: " + tag);
                    break;
            }
        } catch (JSONException e) {
            AppLog.e(TAG, "processFinish error " + tag, e);
        }
    }
}
