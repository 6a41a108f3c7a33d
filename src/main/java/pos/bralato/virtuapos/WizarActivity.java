/*
 * Runs the first setup screen, where the user picks demo, cloud or local TPV configuration and can
 * then continue once the app is configured. Each choice checks the static Globals state: if a
 * configuration already exists, a confirmation dialog must return true before the matching
 * configuration activity starts. A hidden external-server section appears only after repeated taps
 * on the logo, and its save button writes the fields back into Globals and persists them. The
 * iconButtons, applyConfiguredStyle and layout chain re-runs on create, on resume and on each logo
 * tap, so visibility and icons always follow the current Globals flags. onResume closes the screen
 * on its own after a configuration launched from here has completed, and a static flag records
 * whether the screen is between onStart and onStop.
 */
package pos.bralato.virtuapos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import controles.ClassicModalTheme;
import controles.ReviewedActivityAppearance;

import functions.DialogFunctions;

import pos.bralato.AppLog;
import pos.bralato.Globals;
import pos.bralato.Prefs;
import pos.bralato.licensing.AutonoposLicensePolicy;

//primera pantalla de configuracion.
public class WizarActivity extends Activity {
	/**
	 * Log tag passed to every AppLog call in this activity.
	 */
	public String TAG = "WizardActivity";
	/**
	 * Static, so all instances share it: onStart sets it, onStop clears it, and isWizardVisible
	 * reads it.
	 */
	private static boolean wizardVisible = false;

	/**
	 * Points to this activity once onCreate assigns it, and is null before that; it is used as the
	 * Context for Prefs, dialogs and Intents.
	 */
	private Activity activity = null;
	public Context context = null;

	private LinearLayout llyContinue = null;

	private LinearLayout linearLayoutDemoSelection = null;
	private LinearLayout linearLayoutExternalServerConexion = null;
	private LinearLayout linearLayoutCloudSelection = null;
	private LinearLayout linearLayoutLocalTpvSelection = null;

	private Button btnConfigContinue = null;
	private Button btnConfigDemo = null;
	private Button btnConfigToTpv = null;
	private Button btnConfigToCloud = null;
	private Button btnSaveExternalServer = null;
	
	private TextView txtConfigContinue = null;
	private TextView txtDemo = null;
	private TextView txtConfigToTpv = null;
	private TextView txtConfigToCloud = null;
	/**
	 * Counts logo taps and is never reset, so once the external-server section appears it stays
	 * visible for the life of this instance.
	 */
	private int touchCounter = 0;
	private CheckBox checkBoxExternalServer = null;
	private CheckBox checkBoxExternalServerHttps = null;
	private EditText externalServerUrl = null;
	/**
	 * Set by initConfigVars just before a configuration activity is started; onResume reads and
	 * clears it to decide whether to close automatically.
	 */
	private boolean launchedConfig = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the preference is missing it defaults to true, so the screen opens in landscape.
		int wizardOrientation = Prefs.get(this).getBoolean("prefPantallaGrande", true)
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		setRequestedOrientation(wizardOrientation);
		AppLog.d(TAG, "Iniciando");

        //dejar la pantalla visible en todo momento quitando la barra de tareas.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				             WindowManager.LayoutParams.FLAG_FULLSCREEN);

		//cargar la pantalla inicial de configuracion.
		setContentView(R.layout.pantalla_wizar);
		// Passes the certificate-install view to RootCertificateActivity.bindEntry; what that
		// entry does is defined in that class.
		RootCertificateActivity.bindEntry(this, findViewById(R.id.installRootCertificate));
		activity = this;
		
		checkBoxExternalServer = (CheckBox)findViewById(R.id.checkbox_external_server);
		checkBoxExternalServerHttps = (CheckBox)findViewById(R.id.checkbox_external_server_https);
		externalServerUrl = (EditText)findViewById(R.id.input_external_server_url);
		// Read here, but loaded into Globals only after all listeners are registered and just
		// before the first iconButtons call.
		SharedPreferences settings = Prefs.get(activity);

		// ------------------------------------------------------------------------

		//Cnfiguracion del icono para ir a continue.
		llyContinue = (LinearLayout) findViewById(R.id.lly_continue);

		linearLayoutDemoSelection = (LinearLayout) findViewById(R.id.linearLayoutDemoSelection);
		linearLayoutExternalServerConexion = (LinearLayout) findViewById(R.id.lly_external_server);
		linearLayoutCloudSelection = (LinearLayout) findViewById(R.id.linearLayoutCloudSelection);
		linearLayoutLocalTpvSelection = (LinearLayout) findViewById(R.id.linearLayoutLocalTpvSelection);
		// The same resource flag is checked again in loadConfigToTPV, so the local TPV option
		// stays inert when it is hidden.
		linearLayoutLocalTpvSelection.setVisibility(getResources().getBoolean(R.bool.showLocalTpvWizardOption)
				? View.VISIBLE : View.GONE);
				
		AppLog.d(TAG, "oncreate!");
		// Only hides the cloud and demo rows; iconButtons shows them again after the sixth logo
		// tap and never hides them afterwards.
		if(Globals.cloudSelectionActive) {
			AppLog.d(TAG, "ocreate! ver web");
			linearLayoutCloudSelection.setVisibility(View.VISIBLE);
			linearLayoutDemoSelection.setVisibility(View.VISIBLE);
		} else {
			AppLog.d(TAG, "ocreate! ocultar web");
			linearLayoutCloudSelection.setVisibility(View.GONE);
			linearLayoutDemoSelection.setVisibility(View.GONE);
		}

		// Get a handle to the Button view in the layout xml using the ID
		((Button) findViewById(R.id.btn_logo_virtuapos)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap reloads the checkboxes and URL from Globals, so unsaved edits in those
				// fields are replaced on every tap.
				touchCounter++;
				checkBoxExternalServer.setChecked(Globals.externalServerActive);
				checkBoxExternalServerHttps.setChecked(Globals.externalServerActiveHttps);
				externalServerUrl.setText(Globals.externalServerUrl);
				iconButtons();
			}
		});
		
		btnSaveExternalServer = (Button)findViewById(R.id.btn_save_external_server);
		btnSaveExternalServer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Copies the three field values into Globals and persists them with
				// savePreferences; the URL is stored exactly as typed.
				Globals.externalServerActive = checkBoxExternalServer.isChecked();
				Globals.externalServerActiveHttps = checkBoxExternalServerHttps.isChecked();
				Globals.externalServerUrl = String.valueOf(externalServerUrl.getText());
				Globals.savePreferences(Prefs.get(activity));
			}
		});

		// demo version
		// Get a handle to the Button view in the layout xml using the ID
		btnConfigDemo = (Button) findViewById(R.id.btn_demo);
		// The button, the whole row and its label all route to the same method, so a tap anywhere
		// on the option starts it; the cloud and TPV options below follow the same pattern.
		btnConfigDemo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadConfigDemoVersion();
			}
		});
		linearLayoutDemoSelection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadConfigDemoVersion();
			}
		});
		txtDemo = (TextView) findViewById(R.id.txt_demo);
		txtDemo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadConfigDemoVersion();
			}
		});

		//Configurar el icono para ir a la pantalla de configuracion.
		// Get a handle to the Button view in the layout xml using the ID
		btnConfigToCloud = (Button) findViewById(R.id.btn_config_to_server);
 	    btnConfigToCloud.setOnClickListener(new View.OnClickListener() {
		       @Override
			   public void onClick(View view) { loadConfigToCloud(); }
		});
 	   linearLayoutCloudSelection.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) { loadConfigToCloud(); }
	   });
		txtConfigToCloud = (TextView) findViewById(R.id.txt_config_to_server);
		txtConfigToCloud.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { loadConfigToCloud(); }
		});


		btnConfigToTpv = (Button) findViewById(R.id.btn_config_to_tpv);
		btnConfigToTpv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { loadConfigToTPV();
			}
		});
		linearLayoutLocalTpvSelection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { loadConfigToTPV(); }
		});
		txtConfigToTpv = (TextView) findViewById(R.id.txt_config_to_tpv);
		txtConfigToTpv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { loadConfigToTPV();
			}
		});

		// btn para continuar: cierra el asistente.
		btnConfigContinue = (Button) findViewById(R.id.btn_config_continue);
		// All three continue handlers only finish the activity; iconButtons keeps llyContinue
		// hidden until Globals.virtuaPosConfigured is true.
		btnConfigContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		llyContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		txtConfigContinue = (TextView) findViewById(R.id.txt_config_continue);
		txtConfigContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Must run before iconButtons so the configured and connection flags read there come from
		// the stored settings.
		Globals.loadPreferences(settings);

		iconButtons();
	}

	/**
	 * Recomputes row visibility from touchCounter and Globals, then restyles; it is called from
	 * onCreate, from each logo tap and from onResume.
	 */
	private void iconButtons()
	{
		//NO se visulaliza la comfiguracion externa salvo que se hayan pulsdo mas de 5 veces
		//sobre el icono de logo de virtuapos.
		if(touchCounter > 5){
			linearLayoutExternalServerConexion.setVisibility(View.VISIBLE);
			linearLayoutCloudSelection.setVisibility(View.VISIBLE);
			linearLayoutDemoSelection.setVisibility(View.VISIBLE);
		} else {
			linearLayoutExternalServerConexion.setVisibility(View.GONE);
		}

		//solo si ya esta configurado virtuapos se permite continuar
		if (Globals.virtuaPosConfigured) {
			llyContinue.setVisibility(View.VISIBLE);
		} else {
			llyContinue.setVisibility(View.GONE);
		}
		applyConfiguredStyle();
	}

	/**
	 * Runs on every iconButtons call, so the option icons always reflect which mode is configured
	 * at that moment.
	 */
	private void applyConfiguredStyle() {
		boolean modernStyle = Globals.useModernButtonStyle(this);
		LinearLayout wizardRoot = findViewById(R.id.wizardRoot);
		LinearLayout wizardSurface = findViewById(R.id.wizardSurface);
		LinearLayout wizardHeader = findViewById(R.id.wizardHeader);
		TextView wizardTitle = findViewById(R.id.wizardTitle);
		TextView wizardSubtitle = findViewById(R.id.wizardSubtitle);
		TextView txtDemoButton = findViewById(R.id.txt_demo);
		TextView txtConfigToTpvButton = findViewById(R.id.txt_config_to_tpv);
		TextView txtConfigToCloudButton = findViewById(R.id.txt_config_to_server);
		TextView txtConfigContinueButton = findViewById(R.id.txt_config_continue);

		int pageColor = getResources().getColor(modernStyle ? R.color.autonopos_background : R.color.sellScreenBackgroundColor);
		wizardRoot.setBackgroundColor(pageColor);
		wizardSurface.setBackgroundColor(pageColor);
		wizardSurface.setElevation(0);
		wizardHeader.setBackgroundResource(modernStyle ? R.drawable.modern_kitchen_header_bg
				: R.drawable.config_screen_header_attached);
		wizardTitle.setTextColor(modernStyle ? getResources().getColor(R.color.ui_header_text)
				: getResources().getColor(R.color.configScreenTitleColor));
		wizardSubtitle.setTextColor(getResources().getColor(modernStyle
				? R.color.ui_secondary_text : R.color.ui_legacy_light_text));

		int rowBackground = modernStyle ? R.drawable.modern_kitchen_item_bg : R.drawable.config_screen_row_bg;
		linearLayoutDemoSelection.setBackgroundResource(rowBackground);
		linearLayoutLocalTpvSelection.setBackgroundResource(rowBackground);
		linearLayoutCloudSelection.setBackgroundResource(rowBackground);
		linearLayoutExternalServerConexion.setBackgroundResource(rowBackground);

		txtDemoButton.setTextColor(getResources().getColor(R.color.ui_body_text));
		txtConfigToTpvButton.setTextColor(getResources().getColor(R.color.ui_body_text));
		txtConfigToCloudButton.setTextColor(getResources().getColor(R.color.ui_body_text));

		// Runs after the modern or classic colors are set and overwrites the header, title,
		// subtitle and option text colors, so its place after those lines matters.
		if (AutonoposLicensePolicy.isZenturaBuild()) {
			wizardHeader.setBackgroundColor(getResources().getColor(R.color.autonopos_surface));
			int accent = getResources().getColor(R.color.autonopos_text);
			wizardTitle.setTextColor(accent);
			wizardSubtitle.setTextColor(getResources().getColor(R.color.autonopos_text_muted));
			txtDemoButton.setTextColor(accent);
			txtConfigToTpvButton.setTextColor(accent);
			txtConfigToCloudButton.setTextColor(accent);
		}

		// The three flags never hold together: demo wins over cloud, and TPV is the fallback when
		// configured with neither flag set. Example: configured, demo false, cloud true gives only
		// configuredCloud true. When not configured, all three are false.
		boolean configuredDemo = Globals.virtuaPosConfigured && Globals.versionDemoConnected;
		boolean configuredCloud = Globals.virtuaPosConfigured && !Globals.versionDemoConnected && Globals.versionCloudConnected;
		boolean configuredTpv = Globals.virtuaPosConfigured && !Globals.versionDemoConnected && !Globals.versionCloudConnected;

		if (modernStyle) {
			btnConfigDemo.setBackgroundResource(configuredDemo
					? R.drawable.modern_confirm : R.drawable.modern_fn_download);
			btnConfigToTpv.setBackgroundResource(configuredTpv
					? R.drawable.modern_confirm : R.drawable.modern_fn_monitor);
			btnConfigToCloud.setBackgroundResource(configuredCloud
					? R.drawable.modern_confirm : R.drawable.modern_wizard_cloud);
			llyContinue.setBackgroundResource(R.drawable.dialog_question_primary_button);
			btnConfigContinue.setBackgroundResource(R.drawable.modern_confirm_white);
			txtConfigContinueButton.setTextColor(getResources().getColor(R.color.dialogQuestionPrimaryTextColor));
			// The icon is tinted with the same color as the text; the classic branch passes 0,
			// which styleTextButton treats as no tint.
			styleTextButton(btnSaveExternalServer, R.drawable.dialog_question_primary_button,
					R.drawable.modern_confirm_white,
					getResources().getColor(R.color.dialogQuestionPrimaryTextColor),
					getResources().getColor(R.color.dialogQuestionPrimaryTextColor),
					24);
		} else {
			btnConfigDemo.setBackgroundResource(
					configuredDemo ? R.drawable.ok : R.drawable.reception_256);
			btnConfigToTpv.setBackgroundResource(
					configuredTpv ? R.drawable.intranet_check : R.drawable.intranet_256);
			btnConfigToCloud.setBackgroundResource(
					configuredCloud ? R.drawable.internet_check : R.drawable.internet_256);
			llyContinue.setBackgroundResource(R.drawable.classic_bottom_action_button);
			btnConfigContinue.setBackgroundResource(R.drawable.classic_action_confirm_icon);
			int classicTextColor = getResources().getColor(R.color.colorGlobalTitleText);
			txtConfigContinueButton.setTextColor(classicTextColor);
			styleTextButton(btnSaveExternalServer, R.drawable.classic_bottom_action_button,
					R.drawable.classic_action_confirm_icon, classicTextColor, 0, 28);
		}

        // Final layout pass, also repeated on every iconButtons call: the reviewed theme for
        // modern or classic-modal styling, otherwise the orientation-based layout.
        if (modernStyle || ClassicModalTheme.enabled(this)) {
            applyReviewedTheme();
        } else {
            applyResponsiveLayout();
        }
	}

    private void applyReviewedTheme() {
        LinearLayout wizardHeader = findViewById(R.id.wizardHeader);
        LinearLayout wizardContent = findViewById(R.id.wizardContent);
        Button logo = (Button) findViewById(R.id.btn_logo_virtuapos);
        // The parent check lets repeated calls move the logo only once; adding it again while it
        // already has a parent would throw an IllegalStateException.
        if (logo.getParent() == wizardHeader) {
            wizardHeader.removeView(logo);
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.ui_wizard_logo_width),
                    getResources().getDimensionPixelSize(R.dimen.ui_modal_header_height));
            logoParams.gravity = Gravity.CENTER_HORIZONTAL;
            wizardContent.addView(logo, 0, logoParams);
        }
        findViewById(R.id.wizardHeaderSpacer).setVisibility(View.GONE);
        findViewById(R.id.wizardTitle).setVisibility(View.VISIBLE);
        ReviewedActivityAppearance.apply(this);
        int contentPad = getResources().getDimensionPixelSize(R.dimen.ui_modal_content_padding);
        int sectionGap = getResources().getDimensionPixelSize(R.dimen.ui_modal_section_gap);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.ui_modal_button_icon_size);
        int iconGap = getResources().getDimensionPixelSize(R.dimen.ui_modal_button_icon_gap);
        int optionHeight = getResources().getDimensionPixelSize(R.dimen.ui_modal_action_height);
        wizardContent.setPadding(contentPad, contentPad, contentPad, contentPad);
        TextView subtitle = findViewById(R.id.wizardSubtitle);
        subtitle.setPadding(contentPad, contentPad, contentPad, contentPad);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.ui_type_body_17sp));

        // These three arrays are indexed together, so their demo, TPV, cloud order must stay the
        // same.
        LinearLayout[] options = {linearLayoutDemoSelection, linearLayoutLocalTpvSelection, linearLayoutCloudSelection};
        Button[] icons = {btnConfigDemo, btnConfigToTpv, btnConfigToCloud};
        TextView[] labels = {txtDemo, txtConfigToTpv, txtConfigToCloud};
        boolean showIcons = getResources().getBoolean(R.bool.ui_modal_button_icons);
        for (int i = 0; i < options.length; i++) {
            setOptionSize(options[i], LinearLayout.LayoutParams.MATCH_PARENT, optionHeight);
            // Passing true applies the portrait text size and line limit; the label size is then
            // replaced by the pixel dimension on the next lines, so that call must come after this
            // one.
            configureOption(options[i], icons[i], labels[i],
                    contentPad, iconGap, iconSize, true);
            icons[i].setVisibility(showIcons ? View.VISIBLE : View.GONE);
            labels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.ui_type_action_17sp));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) options[i].getLayoutParams();
            // setMargins replaces the previous values, so calling this on each restyle does not
            // add up the gaps.
            params.setMargins(0, sectionGap, 0, 0);
            options[i].setLayoutParams(params);
        }
        setOptionSize(llyContinue, LinearLayout.LayoutParams.MATCH_PARENT, optionHeight);
        llyContinue.setPadding(contentPad, contentPad, contentPad, contentPad);
        // Replaces the continue background set in applyConfiguredStyle, which runs just before.
        llyContinue.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
        setViewSize(btnConfigContinue, iconSize, iconSize);
        btnConfigContinue.setVisibility(showIcons ? View.VISIBLE : View.GONE);
        txtConfigContinue.setTextColor(getResources().getColor(R.color.ui_modal_action_text));
        txtConfigContinue.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.ui_type_action_17sp));
        LinearLayout.LayoutParams continueTextParams = (LinearLayout.LayoutParams) txtConfigContinue.getLayoutParams();
        // The gap between icon and text is kept only while the icon is visible.
        continueTextParams.setMargins(showIcons ? iconGap : 0, 0, 0, 0);
        txtConfigContinue.setLayoutParams(continueTextParams);
        LinearLayout.LayoutParams continueParams = (LinearLayout.LayoutParams) llyContinue.getLayoutParams();
        continueParams.setMargins(0, sectionGap, 0, 0);
        llyContinue.setLayoutParams(continueParams);
        if (btnSaveExternalServer != null) {
            ReviewedActivityAppearance.action(btnSaveExternalServer, R.drawable.modern_confirm_white);
        }
    }

	private void applyResponsiveLayout() {
		boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		LinearLayout wizardRoot = findViewById(R.id.wizardRoot);
		// The cast needs the root's parent to use margin-capable layout params, otherwise it
		// throws ClassCastException.
		ViewGroup.MarginLayoutParams rootParams = (ViewGroup.MarginLayoutParams) wizardRoot.getLayoutParams();
		rootParams.setMargins(0, 0, 0, 0);
		wizardRoot.setLayoutParams(rootParams);

		LinearLayout wizardHeader = findViewById(R.id.wizardHeader);
		Button logo = findViewById(R.id.btn_logo_virtuapos);
		TextView title = findViewById(R.id.wizardTitle);
		View headerSpacer = findViewById(R.id.wizardHeaderSpacer);
		LinearLayout wizardContent = findViewById(R.id.wizardContent);

		int horizontalMargin = dp(portrait ? 16 : 72);
		wizardContent.setPadding(horizontalMargin, dp(10), horizontalMargin, dp(24));

		// In landscape the width is the screen minus margins, clamped between 420 and 760 dp.
		// Example at density 2.0: the margin is 144 px. A 1920 px screen gives 1632, capped to
		// 1520; a 1000 px screen gives 712, raised to 840.
		int optionWidth = portrait
				? ViewGroup.LayoutParams.MATCH_PARENT
				: Math.min(dp(760), Math.max(dp(420), screenWidth - (horizontalMargin * 2)));
		setOptionSize(linearLayoutDemoSelection, optionWidth, dp(portrait ? 88 : 92));
		setOptionSize(linearLayoutLocalTpvSelection, optionWidth, dp(portrait ? 88 : 92));
		setOptionSize(linearLayoutCloudSelection, optionWidth, dp(portrait ? 88 : 92));
		setOptionSize(linearLayoutExternalServerConexion, optionWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

		int horizontalPadding = dp(portrait ? 14 : 22);
		int textMargin = dp(portrait ? 14 : 22);
		int iconSize = dp(portrait ? 56 : 62);
		configureOption(linearLayoutDemoSelection, btnConfigDemo, txtDemo, horizontalPadding, textMargin, iconSize, portrait);
		configureOption(linearLayoutLocalTpvSelection, btnConfigToTpv, txtConfigToTpv, horizontalPadding, textMargin, iconSize, portrait);
		configureOption(linearLayoutCloudSelection, btnConfigToCloud, txtConfigToCloud, horizontalPadding, textMargin, iconSize, portrait);

		LinearLayout.LayoutParams continueParams = (LinearLayout.LayoutParams) llyContinue.getLayoutParams();
		continueParams.width = portrait ? ViewGroup.LayoutParams.MATCH_PARENT : dp(320);
		llyContinue.setLayoutParams(continueParams);

		if (portrait) {
			wizardHeader.setGravity(Gravity.CENTER);
			wizardHeader.setPadding(dp(16), 0, dp(16), 0);
			title.setVisibility(View.GONE);
			headerSpacer.setVisibility(View.GONE);
			// The logo gets the same size in both orientations; in landscape the spacer gets the
			// logo's width and stays visible next to the title.
			setViewSize(logo, dp(210), dp(62));
		} else {
			wizardHeader.setGravity(Gravity.CENTER_VERTICAL);
			wizardHeader.setPadding(dp(22), 0, dp(22), 0);
			title.setVisibility(View.VISIBLE);
			headerSpacer.setVisibility(View.VISIBLE);
			setViewSize(logo, dp(210), dp(62));
			setViewSize(headerSpacer, dp(210), dp(1));
		}
	}

	/**
	 * Casts to LinearLayout.LayoutParams, so the option's parent must be a LinearLayout, otherwise
	 * it throws ClassCastException.
	 */
	private void setOptionSize(View option, int width, int height) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) option.getLayoutParams();
		params.width = width;
		params.height = height;
		option.setLayoutParams(params);
	}

	private void configureOption(LinearLayout option, Button icon, TextView text,
	                             int horizontalPadding, int textMargin, int iconSize, boolean portrait) {
		option.setPadding(horizontalPadding, 0, horizontalPadding, 0);
		setViewSize(icon, iconSize, iconSize);
		// The label must also sit in a LinearLayout for this cast; leftMargin becomes the gap
		// between icon and text.
		LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) text.getLayoutParams();
		textParams.leftMargin = textMargin;
		text.setLayoutParams(textParams);
		// setTextSize with a float uses sp units, so 18 or 21 scales with the user's font setting.
		text.setTextSize(portrait ? 18 : 21);
		text.setMaxLines(portrait ? 3 : 2);
	}

	/**
	 * Uses the base ViewGroup.LayoutParams, so it works for a view under any parent type.
	 */
	private void setViewSize(View view, int width, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);
	}

	/**
	 * Does nothing for a null button. The icon size is given in dp and converted here, and an
	 * iconTint of 0 means the icon keeps its own colors.
	 */
	private void styleTextButton(Button button, int backgroundRes, int iconRes, int textColor, int iconTint, int iconSizeDp) {
		if (button == null) {
			return;
		}
		button.setBackgroundResource(backgroundRes);
		button.setTextColor(textColor);
		button.setAllCaps(false);
		button.setGravity(Gravity.CENTER);
		button.setIncludeFontPadding(false);
		button.setPadding(dp(8), 0, dp(8), 0);
		// Removes the default press elevation animation, so the button keeps a flat look on its
		// custom background.
		button.setStateListAnimator(null);
		button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		// mutate gives this button its own drawable state, so the color filter does not tint other
		// users of the same resource.
		Drawable icon = getResources().getDrawable(iconRes).mutate();
		int iconPx = dp(iconSizeDp);
		// setCompoundDrawables uses the bounds as they are, so they must be set first or the icon
		// has no size.
		icon.setBounds(0, 0, iconPx, iconPx);
		if (iconTint != 0) {
			icon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		button.setCompoundDrawables(icon, null, null, null);
		button.setCompoundDrawablePadding(dp(10));
	}

	/**
	 * Rounds dp times the screen density to whole pixels. Example: density 2.625 turns 16 into 42
	 * and 22 into 57.75, rounded to 58.
	 */
	private int dp(int dp) {
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	/**
	 * Called right before each configuration activity starts, and only after any confirmation was
	 * accepted; it marks the launch for onResume and resets the five configuration status values
	 * to 0.
	 */
	protected void initConfigVars(){
		launchedConfig = true;
		//Variables de control de status de la configuración	
		Globals.configWifiStatus = 0;
		Globals.configDbStatus = 0;
		Globals.configConnectToSystem = 0;
		Globals.configLinkDevice = 0;
		Globals.configSincroData = 0;
	}
	
	/**
	 * When already configured, the activity starts only if askQuestion returns true; both branches
	 * pass mode "cloud" to ConfigGuideActivity.
	 */
	protected void loadConfigToCloud(){
		if(Globals.virtuaPosConfigured) { //ya hubo una configuracion anteriormente a cloud o demo
			       if(DialogFunctions.askQuestion(activity,getResources().getString(R.string.wizardStartCloudConfig),getResources().getString(R.string.wizardConfigExist), getResources().getString(R.string.tpv_texto_si), getResources().getString(R.string.textCancel))) {
					initConfigVars();
					//intencion para lanzar la activity de config de cloud. 
					Intent actToServer = new Intent(activity, ConfigGuideActivity.class);

					//inicializar de nuevo los valores de globals para cloud...
					actToServer.putExtra("mode", "cloud");
					startActivity(actToServer);
				}
		} else {
			//intencion para lanzar la activity de config de cloud. 
			Intent actToServer = new Intent(activity, ConfigGuideActivity.class);

			//inicializar de nuevo los valores de globals para cloud...
			actToServer.putExtra("mode", "cloud");
			initConfigVars();
			startActivity(actToServer);
		}
	}


	
	/**
	 * Returns at once when the local TPV option is disabled by resource, even if it is called
	 * directly.
	 */
	protected void loadConfigToTPV(){
		if (!getResources().getBoolean(R.bool.showLocalTpvWizardOption)) {
			return;
		}

		if(Globals.virtuaPosConfigured){ //ya hubo una configuracion anteriormente a cloud o demo
		       if(DialogFunctions.askQuestion(activity,getResources().getString(R.string.wizardStartLocalConfig),getResources().getString(R.string.wizardConfigExist), getResources().getString(R.string.tpv_texto_si), getResources().getString(R.string.textCancel))) {
					initConfigVars();				
					//intencion para lanzar la activity de volver a lanzar toda la comunicacion tpv.
					Intent actToTPV = new Intent(activity, ConfigToSistemActivity.class);
					// Only the branch with an existing configuration passes these two false
					// extras; the first-time launch sends none, leaving ConfigToSistemActivity's
					// own defaults.
					actToTPV.putExtra("cloud_connection", false);
					actToTPV.putExtra("demo_connection", false);
					startActivity(actToTPV);
				}
		} else {
			//intencion para lanzar la activity de volver a lanzar toda la comunicacion tpv.
			Intent actToTPV = new Intent(activity, ConfigToSistemActivity.class);
			initConfigVars();
			startActivity(actToTPV);
		}
	}

	/*
	 * Lanza la guia de configuracion de la version demo, preguntando antes
	 * si ya existe una configuracion.
	 */
	protected void loadConfigDemoVersion(){
		// Launches ConfigGuideActivity without a mode extra, unlike the cloud path, and asks for
		// confirmation first when a configuration already exists.
		AppLog.d(TAG, "loadConfigDemoVersion");
		if(Globals.virtuaPosConfigured){ //ya hubo una configuracion anteriormente a cloud o demo

			//intencion para lanzar la activity de config de demo.
			AppLog.d(TAG, "loadConfigDemoVersion sin config");
		    if(DialogFunctions.askQuestion(activity,getString(R.string.demo_config_title),getString(R.string.demo_already_configured_question),
		    		getString(R.string.refund_confirm_annulation_without_refunds_yes), getString(R.string.textCancel))) {

				initConfigVars();
				startActivity(new Intent(activity, ConfigGuideActivity.class));
		    }
		} else {
			AppLog.d(TAG, "loadConfigDemoVersion sin config");
			//intencion para lanzar la activity de config de demo.
			Intent actToServer = new Intent(activity, ConfigGuideActivity.class);
			initConfigVars();
			//Arranque de la activity de configuracion.
			startActivity(actToServer);
		}	
	}//FIN de configurar demo version

	@Override
	protected void onDestroy() {
		 super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, when the flag is still false, so iconButtons
		// runs again then. After a launched configuration finishes with Globals configured, the
		// flag is cleared and the screen closes without a tap on Continue.
		if (launchedConfig && Globals.virtuaPosConfigured) {
			launchedConfig = false;
			AppLog.d(TAG, "Configuracion completada: continuo automaticamente sin pulsar Continue");
			finish();
			return;
		}
		iconButtons();
	}

	/**
	 * True only between onStart and onStop of an instance of this activity.
	 */
	public static boolean isWizardVisible() {
		return wizardVisible;
	}

	@Override
	protected void onStart() {
		super.onStart();
		wizardVisible = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		wizardVisible = false;
	}

	
}//FIN de la clase WizarActivity
