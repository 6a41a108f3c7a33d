/*
 * Shows the function-button panel as a full-screen modal activity that hosts a BotoneraFunctions
 * grid, built over the app database with the configured rows and columns. onCreate styles the
 * header and exit button for either the modern or the classic look, then wires the grid to this
 * activity. onResume sizes the modal container first, then lets the grid resize, and only then
 * mounts the function groups. Globals.screenFunctionsIsLoad is shared state: it is set true on
 * create and on resume, and cleared when the screen closes or is destroyed. The activity registers
 * with SaleAuxScreens on create and unregisters on destroy.
 */
package pantallas;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import controles.BotoneraFunctions;
import controles.ClassicModalTheme;
import controles.ReviewedActivityAppearance;
import controles.Tpv;

import functions.Functions;

import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;
import pos.bralato.Prefs;

public class ScreenSelectFunction extends Activity {

    String TAG = "ScreenSelectFunction";
    public Button buttonOk = null;

    BotoneraFunctions botoneraFunctions = null;
    private LinearLayout linearLayoutScreenContainer = null;
	private LinearLayout linearLayoutBotoneraContainer = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		SaleAuxScreens.register(this);

		AppLog.d(TAG, "ScreenSelectFunction_Oncreate");
		Prefs.get(this);

    	// The title feature has to be requested before setContentView, because Android throws if a
    	// window feature is requested after content has been added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.screen_select_function);

		linearLayoutScreenContainer = (LinearLayout)findViewById(R.id.linearLayoutScreenContainer);
		linearLayoutBotoneraContainer = (LinearLayout)findViewById(R.id.linearLayoutBotoneraContainer);
		Button botonSalir = (Button)findViewById(R.id.functionsScreenExit);
		// Styling reads the style flag once, here in onCreate, so the header and exit-button look
		// stay fixed for the life of this activity.
		applyConfiguredStyle(botonSalir);

		botonSalir.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				closeScreen();
			}
		});

		botoneraFunctions = new BotoneraFunctions(this,linearLayoutBotoneraContainer, DatabaseProvider.get(), getResources(), true);
		botoneraFunctions.setRowsCols(Globals.botoneraFunctionsRows, Globals.botoneraFunctionsCols);
		botoneraFunctions.setModalHeaderExitAvailable(true);
		botoneraFunctions.setModalSelectorStyle(Globals.useModernButtonStyle(this));

		Globals.screenFunctionsIsLoad = true;
		// The grid gets a back-reference to this activity, and "0" is passed as the group to view.
		// The groups themselves are mounted later, from onResume, after sizing.
		botoneraFunctions.screenShowActivity = this;
		botoneraFunctions.setFuntionGroupViewing("0");
    }

    @Override
    protected void onResume() {
		super.onResume();

		// Set again on every resume, not only on create.
		Globals.screenFunctionsIsLoad = true;
		botoneraFunctions.setVisibilityInternal(true);
		// The order matters. The modal container is sized first, its callback resizes the grid,
		// and the grid's callback mounts the function groups, so each step starts only after the
		// previous one reports ready.
		resizeObjects(() -> botoneraFunctions.resizeObjects(() -> botoneraFunctions.mountFuntionsGroups()));

	}
    
    @Override
    protected void onDestroy() {
		SaleAuxScreens.unregister(this);
		// Cleared here as well, so the flag drops even when the activity is destroyed without
		// going through closeScreen.
		Globals.screenFunctionsIsLoad = false;
		AppLog.d(TAG, "onDestroy OK");
		super.onDestroy();
	}
    
	@Override
	public void onBackPressed() {
		// Unlike the exit button, Back also calls Tpv.botonera_Mostrar_Botonera_Inicial_de_Trabajo
		// before closing.
		Tpv.botonera_Mostrar_Botonera_Inicial_de_Trabajo();
		closeScreen();
	}
    
	/**
	 * Sizes the modal container, then runs onReady, which may be null. With the modern button
	 * style or the classic modal theme, the work is posted to the container so it runs later on
	 * the UI thread, and onReady runs right after ReviewedActivityAppearance.apply. Otherwise
	 * margins are set and onReady is handed to Functions.setModalSize with the MEDIUM size.
	 */
	public void resizeObjects(Runnable onReady) {
		if (Globals.useModernButtonStyle(this) || ClassicModalTheme.enabled(this)) {
			linearLayoutScreenContainer.post(() -> {
				ReviewedActivityAppearance.apply(this);
				if (onReady != null) onReady.run();
			});
			return;
		}
		Functions.setMarginsToContainer(linearLayoutScreenContainer);
		Functions.setModalSize(TAG, Functions.ModalSizeType.MEDIUM, linearLayoutScreenContainer, onReady);
	}
       
	/**
	 * Clears the loaded flag before finishing, so it is already false while the activity winds
	 * down.
	 */
	private void closeScreen(){
		Globals.screenFunctionsIsLoad = false;
		finish();
	}

	/**
	 * Picks the container background, surface colour, header colours and exit-button look from the
	 * modern-style flag. Both branches end by adapting the header for portrait.
	 */
	private void applyConfiguredStyle(Button closeButton) {
		boolean modernStyle = Globals.useModernButtonStyle(this);
		LinearLayout surface = (LinearLayout)findViewById(R.id.functionsScreenSurface);
		LinearLayout header = (LinearLayout)findViewById(R.id.functionsScreenHeader);
		TextView title = (TextView)findViewById(R.id.functionsScreenTitle);

		linearLayoutScreenContainer.setBackgroundResource(modernStyle
			? R.drawable.modern_kitchen_modal_bg
			: R.drawable.background_top_screen_container);
		surface.setBackgroundColor(getResources().getColor(
			modernStyle ? R.color.autonopos_background : R.color.sellScreenBackgroundColor));

		if (modernStyle) {
			// Clips children to the outline of the modal background drawable, so content does not
			// draw past its rounded shape.
			linearLayoutScreenContainer.setClipToOutline(true);
			surface.setElevation(0f);
			header.setBackgroundColor(getResources().getColor(R.color.ui_header_background));
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextColor(getResources().getColor(R.color.ui_header_text));
			// Modern style uses navigation-coloured text, a matching icon tint and a 24dp icon.
			// The classic branch passes a transparent tint, so its icon keeps its own colours, and
			// uses 30dp.
			styleActionButton(closeButton, R.drawable.modern_nav_button_bg, R.drawable.ui_icon_exit,
				getResources().getColor(R.color.ui_navigation_text),
				getResources().getColor(R.color.ui_navigation_text), 24);
			adaptPortraitHeader(title, closeButton);
		} else {
			header.setBackgroundColor(Color.TRANSPARENT);
			title.setBackgroundResource(R.drawable.style_title_show_screen);
			title.setTextColor(getResources().getColor(R.color.titleLabelTextColor));
			styleActionButton(closeButton, R.drawable.classic_bottom_action_button, R.drawable.salir,
				getResources().getColor(R.color.colorGlobalTitleText), Color.TRANSPARENT, 30);
			adaptPortraitHeader(title, closeButton);
		}
	}

	/**
	 * Portrait only. Narrows the exit button to 116dp (232 px at density 2.0), shrinks its text
	 * and icons to 22dp, and lets the title wrap onto two lines at a smaller size.
	 */
	private void adaptPortraitHeader(TextView title, Button closeButton) {
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) return;

		LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams)closeButton.getLayoutParams();
		buttonParams.width = dp(116);
		closeButton.setLayoutParams(buttonParams);
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
			closeButton.getResources().getDimension(R.dimen.ui_type_action_14sp));
		closeButton.setPadding(dp(4), 0, dp(4), 0);

		// getCompoundDrawables returns the left, top, right and bottom slots; after
		// styleActionButton only the left one is non-null. Setting them again below makes the
		// button lay out with the new 22dp bounds.
		Drawable[] drawables = closeButton.getCompoundDrawables();
		int iconSize = dp(22);
		for (Drawable drawable : drawables) {
			if (drawable != null) drawable.setBounds(0, 0, iconSize, iconSize);
		}
		closeButton.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
		closeButton.setCompoundDrawablePadding(dp(4));

		title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
			title.getResources().getDimension(R.dimen.ui_type_title_18sp));
		title.setMaxLines(2);
		title.setPadding(dp(6), 0, dp(6), 0);
	}

	/**
	 * Gives a button the shared action look and a left icon sized to iconSizeDp. The icon is
	 * mutated before tinting so the colour filter does not touch other users of the same drawable
	 * resource, and a tint of Color.TRANSPARENT means no filter at all. Clearing the state list
	 * animator removes the default press elevation animation.
	 */
	private void styleActionButton(Button button, int backgroundRes, int iconRes,
			int textColor, int iconTint, int iconSizeDp) {
		button.setBackgroundResource(backgroundRes);
		button.setTextColor(textColor);
		button.setAllCaps(false);
		button.setGravity(Gravity.CENTER);
		button.setIncludeFontPadding(false);
		button.setMinHeight(0);
		button.setMinWidth(0);
		button.setPadding(dp(8), 0, dp(8), 0);
		button.setStateListAnimator(null);
		button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

		Drawable icon = getResources().getDrawable(iconRes).mutate();
		int iconSize = dp(iconSizeDp);
		icon.setBounds(0, 0, iconSize, iconSize);
		if (iconTint != Color.TRANSPARENT) {
			icon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		button.setCompoundDrawables(icon, null, null, null);
		button.setCompoundDrawablePadding(dp(10));
	}

	/**
	 * Converts dp to pixels with rounding. For example, 22dp at density 1.5 is 33 px, and 8dp at
	 * density 1.75 is 14 px.
	 */
	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
}
