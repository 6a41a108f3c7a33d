/*
 * Shows a full-screen numeric keypad, collects the pressed keys in cadena_pulsada and hands the
 * result to Tpv or Globals according to the request type in the launching Intent or, failing that,
 * to Globals.Ultimo_Estado. The shared flag Globals.ScreenGetNumberShowing lets only one instance
 * proceed past onCreate, and the overridden finish clears it and cancels any cash-close,
 * claim-quantity or function-group-password request that OK never resolved. Click listeners are
 * wired in onCreate before applyConfiguredStyle runs, because the themed path rebuilds the whole
 * view tree and its new Delete/OK buttons delegate to the original views. Sizing then follows one
 * of two paths: themed layouts resize on insets and layout changes, while the classic layout
 * shrinks the window to a proportion of the screen. The static accessors read the most recently
 * created instance through a volatile field.
 */
package pantallas;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.app.R;

import controles.ClassicModalTheme;
import controles.ModalButtonAppearance;
import controles.TouchAdditivesAppearance;
import controles.TouchModalTheme;
import controles.Tpv;

import functions.Functions;

import pos.bralato.AppLocaleManager;
import pos.bralato.AppLog;
import pos.bralato.Globals;
import pos.bralato.Globals.Posicion_Actual;

public class ScreenGetNumber extends Activity {
	/**
	 * Intent extra key whose string value selects a dedicated mode; only the two REQUEST_TYPE
	 * values below are recognised, and any other value (or none) leaves behaviour to
	 * Globals.Ultimo_Estado.
	 */
	public static final String EXTRA_REQUEST_TYPE = "number_request_type";
	/**
	 * Optional double bounds. A missing extra leaves NaN in requestedMinValue/requestedMaxValue,
	 * and inside this class they are only stored and returned by
	 * activeMinValueForTest/activeMaxValueForTest.
	 */
	public static final String EXTRA_MIN_VALUE = "number_min_value";
	public static final String EXTRA_MAX_VALUE = "number_max_value";
	public static final String REQUEST_TYPE_CASH_CLOSE_TERMINAL = "cash_close_terminal";
	public static final String REQUEST_TYPE_CLAIM_QUANTITY = "claim_quantity";
	/**
	 * Most recently created instance, read by the static accessors from any thread; onDestroy
	 * clears it only while it still points to the instance being destroyed.
	 */
	private static volatile ScreenGetNumber activeForTest;
	String TAG = "ClassScreenGetNumber";
	/**
	 * Raw keys pressed so far, for example "12.5"; in password states the display shows only an X
	 * per character while this holds the real text.
	 */
	String cadena_pulsada = "";
	private TextView currentStringPulsed= null;
	private TextView textTitle = null;
	private View buttonOk = null;
	private View buttonDelete = null;
	private Button buttonNumber00 = null;
	private Button buttonNumber = null;
	private Button buttonNumber0 = null;
	private Button buttonNumber1 = null;
	private Button buttonNumber2 = null;
	private Button buttonNumber3 = null;
	private Button buttonNumber4 = null;
	private Button buttonNumber5 = null;
	private Button buttonNumber6 = null;
	private Button buttonNumber7 = null;
	private Button buttonNumber8 = null;
	private Button buttonNumber9 = null;
	private LinearLayout linearLayoutScreenGetNumber = null;
	private LinearLayout linearLayoutNumberPanelContent = null;
	private LinearLayout linearLayoutNumericPad = null;
	private LinearLayout linearLayoutNumberActions = null;
	private View actionSpacer = null;
	/**
	 * Value from the "password" extra (null becomes ""), compared with the whole of cadena_pulsada
	 * after every key press in the password states.
	 */
	private String comparePassword = "";
	/**
	 * Fixed at creation from Globals.Ultimo_Estado; together with functionGroupPasswordAccepted it
	 * decides whether finish must cancel the pending function-group request.
	 */
	private boolean functionGroupPasswordRequest = false;
	private boolean functionGroupPasswordAccepted = false;
	/**
	 * Each *Request flag marks the mode chosen at creation; the matching *Resolved flag is set
	 * once Tpv has confirmed or cancelled, so finish does not cancel the request a second time.
	 */
	private boolean cashCloseTerminalRequest = false;
	private boolean cashCloseTerminalResolved = false;
	private boolean claimQuantityRequest = false;
	private boolean claimQuantityResolved = false;
	/**
	 * True while the claim-quantity display still shows the prefilled default; the first key press
	 * then replaces it instead of appending to it.
	 */
	private boolean claimDefaultValuePending = false;
	private boolean modernButtonStyle = false;
	private boolean baseGridButtonStyle = false;
	/**
	 * Surface colour chosen by applyConfiguredStyle, kept only so the static accessors can report
	 * it.
	 */
	private int appliedSurfaceColor = 0;
	/**
	 * NaN stands for "not supplied", because getDoubleExtra returns the default NaN when the extra
	 * is missing.
	 */
	private double requestedMinValue = Double.NaN;
	private double requestedMaxValue = Double.NaN;


	/**
	 * Exits that pass through this override run the cancellations first; the direct super.finish()
	 * in onCreate's duplicate guard skips them on purpose.
	 */
	@Override
	public void finish() {
		
		// OK sets cashCloseTerminalResolved only after Tpv accepts the value, so any other way out
		// (Delete on empty input, back, cancelForTest) reports a cancelled selection here.
		if (cashCloseTerminalRequest && !cashCloseTerminalResolved) {
			Tpv.cancelCashCloseTerminalSelection();
			// Marking it resolved keeps a repeated finish() call from cancelling twice.
			cashCloseTerminalResolved = true;
		}
		// functionGroupPasswordAccepted is set before finish on a match, so only an exit without
		// the right password cancels the pending action.
		if (functionGroupPasswordRequest && !functionGroupPasswordAccepted) {
			Globals.cancelPendingFunctionGroupPassword();
		}
		if (claimQuantityRequest && !claimQuantityResolved) {
			Tpv.cancelPendingClaimQuantity();
			claimQuantityResolved = true;
		}
		// Cleared last, so the next launch gets past the duplicate guard in onCreate.
		Globals.ScreenGetNumberShowing = false; 
		AppLog.d(TAG, "Saliendo");
		super.finish();
	}

	
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration happens before the duplicate check, so an instance that exits at once is
		// still registered until its onDestroy runs.
		activeForTest = this;
		SaleAuxScreens.register(this);
		// A null Intent compares as "", which matches neither request type.
		cashCloseTerminalRequest = REQUEST_TYPE_CASH_CLOSE_TERMINAL.equals(
				getIntent() == null ? "" : getIntent().getStringExtra(EXTRA_REQUEST_TYPE));
		// Function-group password mode comes from the global state, not from an Intent extra.
		functionGroupPasswordRequest = Globals.Ultimo_Estado == Globals.Posicion_Actual.Pedir_Clave_Grupo_Funciones;
		claimQuantityRequest = REQUEST_TYPE_CLAIM_QUANTITY.equals(
				getIntent() == null ? "" : getIntent().getStringExtra(EXTRA_REQUEST_TYPE));
		
		// A second launch while one is showing exits through super.finish(), which bypasses the
		// override above, so the showing instance's flag and pending requests stay untouched.
		if (Globals.ScreenGetNumberShowing) {
			super.finish();
			AppLog.d(TAG, "Iniciando ya iniciado se sale" );
			return;
		} else {
			Globals.ScreenGetNumberShowing=true;
			
			AppLog.d(TAG, "Iniciando" );
		}
	    // Window features must be requested before setContentView, or Android throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Globals.opt_montar_pantalla_horizontal) {
			 AppLocaleManager.setContentView(this, R.layout.screen_get_number_horizonal);		
		    } else {
			 AppLocaleManager.setContentView(this, R.layout.screen_get_number_vertical);

		}


		linearLayoutScreenGetNumber = (LinearLayout) findViewById(R.id.linearLayoutScreenGetNumber);
		linearLayoutNumberPanelContent = (LinearLayout) findViewById(R.id.linearLayoutNumberPanelContent);
		linearLayoutNumericPad = (LinearLayout) findViewById(R.id.linearLayoutNumericPad);
		linearLayoutNumberActions = (LinearLayout) findViewById(R.id.linearLayoutNumberActions);
		actionSpacer = findViewById(R.id.viewNumberActionSpacer);
		// Layouts without viewNumberActionSpacer use buttonNull as the gap between Delete and OK,
		// which resizeNumberActions sizes.
		if (actionSpacer == null) {
			actionSpacer = findViewById(R.id.buttonNull);
		}

		String person_name;
		// Title falls back in order: the "title" extra, the visor's current question, then the
		// generic "enter number" string; the second check also covers a null visor question.
		person_name=getIntent().getStringExtra("title");
		String defaultValue = getIntent().getStringExtra("defaultValue");
		comparePassword=getIntent().getStringExtra("password");
		requestedMinValue = getIntent().getDoubleExtra(EXTRA_MIN_VALUE, Double.NaN);
		requestedMaxValue = getIntent().getDoubleExtra(EXTRA_MAX_VALUE, Double.NaN);
		if (person_name == null) {
			person_name = "";
		}
		if (defaultValue == null) {
			defaultValue = "";
		}
		if (comparePassword == null) {
			comparePassword = "";
		}
		if (person_name.trim().isEmpty() && Tpv.mi_visor != null) {
			person_name = Tpv.mi_visor.currentVisorStringQuestion;
		}
		if (person_name == null || person_name.trim().isEmpty()) {
			person_name = getString(R.string.tpv_texto_introduzca_numero);
		}
		AppLog.d(TAG, "Titulo:" + person_name);
		textTitle = (TextView)findViewById(R.id.textTitle);
		textTitle.setText(person_name);
		currentStringPulsed=(TextView) findViewById(R.id.txt_numero);
		// Only claim-quantity mode shows a prefilled value, with commas turned into dots, so " 2,5
		// " becomes "2.5" and is replaced by the first key press.
		if (claimQuantityRequest) {
			cadena_pulsada = defaultValue.trim().replace(',', '.');
			claimDefaultValuePending = !cadena_pulsada.equals("");
			currentStringPulsed.setText(cadena_pulsada);
		} else {
			currentStringPulsed.setText("");
		}
		
		/*	Funcionalidad boton BORRAR */
		buttonDelete = findViewById(R.id.btn_borrar);
		// Delete has one meaning per mode; modes are tested in the same order as OK uses: Intent
		// request types first, then Globals.Ultimo_Estado.
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppLog.d(TAG, "CLICK BORRAR" + Globals.Ultimo_Estado);
				// Cash close: the first press clears typed input and a press on empty input
				// closes, which finish reports as a cancelled selection.
				if (cashCloseTerminalRequest) {
					if (cadena_pulsada.equals("")) {
						finish();
					} else {
						cadena_pulsada = "";
						currentStringPulsed.setText("");
					}
					return;
				}
				// Claim quantity: Delete cancels at once whatever has been typed, and the resolved
				// flag stops finish from cancelling again.
				if (claimQuantityRequest) {
					Tpv.cancelPendingClaimQuantity();
					claimQuantityResolved = true;
					finish();
					return;
				}
				// Menu quantity prompt: the screen closes before the last article is removed, so
				// the removal runs with this screen already finishing.
				if (Globals.Ultimo_Estado == Posicion_Actual.enm_pa_peticion_cantidad_menu) {
					cadena_pulsada = "";
					currentStringPulsed.setText("");
					finish();
					Tpv.Funcion_Borrar_Ultimo_Articulo();
				} else {
					// With nothing typed, Delete first clears leftover text on the visor; only an
					// empty visor leads to escaping the diners question or resetting the state to
					// Inactivo and closing.
					if (cadena_pulsada.equals("")) {
						if (hasCurrentVisorInput()) {
							clearCurrentNumberInput();
						} else if (Globals.Ultimo_Estado == Posicion_Actual.enm_pa_Peticion_numero_comensales
								&& Globals.opt_PreguntaComensales) {
							finish();
							Tpv.Pulsado_Escape();
						} else {
							Globals.Ultimo_Estado = Posicion_Actual.Inactivo;
							finish();
						}

					} else {
						clearCurrentNumberInput();

					}

				}
			}

		});
		
		/*	Funcionalidad boton OK */
		buttonOk = findViewById(R.id.buttonOk);
		// OK resolves the request according to mode; a rejected value leaves the screen open with
		// its input.
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppLog.d(TAG,"CLICK OK" + Globals.Ultimo_Estado);
				if (cashCloseTerminalRequest) {
					// The screen closes only when Tpv accepts the typed text; a refusal leaves it
					// open so the user can correct the value.
					if (Tpv.confirmCashCloseTerminalSelection(cadena_pulsada)) {
						cashCloseTerminalResolved = true;
						finish();
					}
					return;
				}
				if (claimQuantityRequest) {
					if (Tpv.confirmPendingClaimQuantity(cadena_pulsada)) {
						claimQuantityResolved = true;
						finish();
					}
					return;
				}
				// In the password states OK does nothing; those screens close from
				// padNumberPressed as soon as the typed text equals the password.
				if (Globals.Ultimo_Estado == Posicion_Actual.Pedir_Clave_Camarero_OK
						|| Globals.Ultimo_Estado == Posicion_Actual.Pedir_Clave_Grupo_Funciones
						|| Globals.Ultimo_Estado == Posicion_Actual.enm_ask_supervisor_password_for_card) {
					
				}
				else
				if (Globals.Ultimo_Estado == Posicion_Actual.enm_pa_peticion_cantidad_menu) {
					// Cerrar pantalla
					cadena_pulsada = normalizeMenuQuantityInput(cadena_pulsada);
					// After normalisation "3." gives 3 and "." gives "" and then "1"; text such as
					// "1.5" or more than ten digits fails parseInt, so the input is cleared and
					// the screen stays open.
					int quantity;
					try {
						quantity = Integer.parseInt(cadena_pulsada);
					} catch (NumberFormatException e) {
						clearCurrentNumberInput();
						return;
					}
					Tpv.set_Current_Menu_quantity(quantity);
					finish();
		} else if (Globals.Ultimo_Estado == Posicion_Actual.Pedir_Tarjeta_Cliente) {
					AppLog.d(TAG,"Localizado tarjeta" + cadena_pulsada);
					Tpv.pulsado_Pagar_Con_Tarjeta_Chip(cadena_pulsada);
					finish();

				} else if (Globals.Ultimo_Estado == Posicion_Actual.Pedir_Dinero_Interno) {
					AppLog.d(TAG,"Localizado Pedir_Dinero_Interno" + cadena_pulsada);
					Tpv.Leido_Pedir_Dinero_Interno(cadena_pulsada);
					finish();

				} else {
					// Inactivo and pulsado_Subtotal only close; any other state closes first and
					// then triggers the subtotal.
					if (Globals.Ultimo_Estado == Posicion_Actual.Inactivo) {
							finish();
					}
					 else if(Globals.Ultimo_Estado == Posicion_Actual.pulsado_Subtotal){
						// Si es pulsado_subtotal no entra en el if anterior.
						finish();
					}else{
						AppLog.d(TAG,"click despues salir");
						finish();
						Tpv.Pulsado_subtotal();
					}

				}
			}
		});

		/*	Funcionalidad boton numero 0 */
		buttonNumber0 = (Button)findViewById(R.id.btn_numero0);
		buttonNumber00 = (Button)findViewById(R.id.btn_numero00);
		buttonNumber = (Button)findViewById(R.id.btn_numero);
		buttonNumber1 = (Button)findViewById(R.id.btn_numero1);
		buttonNumber0.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				padNumberPressed("0");
			}
		});

		/*	Funcionalidad boton numero 00 */
		buttonNumber00.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				padNumberPressed("00");
			}
		});

		/*	Funcionalidad boton numero . */
		buttonNumber.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				padNumberPressed(".");
			}
		});

		/*	Funcionalidad boton numero 1 */
		buttonNumber1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				padNumberPressed("1");
			}
		});

		/*	Funcionalidad boton numero 2 */
		buttonNumber2 = (Button)findViewById(R.id.btn_numero2);
		buttonNumber2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				padNumberPressed("2");
			}
		});

		/*	Funcionalidad boton numero 3 */
		buttonNumber3 = (Button)findViewById(R.id.btn_numero3);
		buttonNumber3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				padNumberPressed("3");
			}
		});
		/*	Funcionalidad boton numero 4 */
		buttonNumber4 = (Button)findViewById(R.id.btn_numero4);
		buttonNumber4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				padNumberPressed("4");
			}
		});
		/*	Funcionalidad boton numero 5 */
		buttonNumber5 = (Button)findViewById(R.id.btn_numero5);
		buttonNumber5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				padNumberPressed("5");
			}
		});
		/*	Funcionalidad boton numero 6 */
		buttonNumber6 = (Button)findViewById(R.id.btn_numero6);
		buttonNumber6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				padNumberPressed("6");
			}
		});
		/*	Funcionalidad boton numero 7 */
		buttonNumber7 = (Button)findViewById(R.id.btn_numero7);
		buttonNumber7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				padNumberPressed("7");
			}
		});
		/*	Funcionalidad boton numero 8 */
		buttonNumber8 = (Button)findViewById(R.id.btn_numero8);
		buttonNumber8.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				padNumberPressed("8");
			}
		});
		/*	Funcionalidad boton numero 9 */
		buttonNumber9 = (Button)findViewById(R.id.btn_numero9);
		buttonNumber9.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				padNumberPressed("9");
			}
		});

		// Must run after every listener above is set: the themed path replaces
		// buttonDelete/buttonOk with new buttons whose clicks call performClick on the original
		// views.
		modernButtonStyle = Globals.useModernButtonStyle(this);
		baseGridButtonStyle = getResources().getBoolean(R.bool.tpvButtonGridBaseModernStyle);
		applyConfiguredStyle();

		// When the waiter password has already been accepted, the screen is built and then closed
		// at once.
		if (Globals.Ultimo_Estado == Posicion_Actual.Pedir_Clave_Camarero_OK) {
           AppLog.d(TAG,"Start" );
			finish();
	    }

		// FONT APPLY RULES
		Functions.applyFontRules(buttonNumber, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(buttonNumber0, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(buttonNumber1, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(buttonNumber2, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(buttonNumber3, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(buttonNumber4, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(buttonNumber5, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(buttonNumber6, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(buttonNumber7, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(buttonNumber8, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(buttonNumber9, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(buttonNumber0, Globals.numericPadFontSize, 1);
		Functions.applyFontRules(buttonNumber00, Globals.numericPadFontSize, 1);

		// Initial sizing, with no follow-up callback.
		ScreenShowGetNumberResizeObjects(null);
	}

	/**
	 * Picks the visual profile. Modern style or either modal theme hands over to
	 * configureModernNumberLayout, which rebuilds the tree; otherwise the XML layout keeps its
	 * structure and gets classic drawables. Missing core views leave the layout as inflated.
	 */
	private void applyConfiguredStyle() {
		if (linearLayoutScreenGetNumber == null || linearLayoutNumberPanelContent == null
				|| textTitle == null || currentStringPulsed == null) {
			return;
		}
		Button[] buttons = new Button[] {
				buttonNumber0, buttonNumber00, buttonNumber, buttonNumber1, buttonNumber2, buttonNumber3,
				buttonNumber4, buttonNumber5, buttonNumber6, buttonNumber7, buttonNumber8, buttonNumber9
		};
		// ClassicModalTheme is painted over the rebuilt modern layout, so it reuses the
		// programmatic structure and only changes colours.
		if (modernButtonStyle || ClassicModalTheme.enabled(this) || TouchModalTheme.enabled(this)) {
			appliedSurfaceColor = getResources().getColor(R.color.autonopos_background);
			configureModernNumberLayout(buttons);
			if (ClassicModalTheme.enabled(this)) {
				ClassicModalTheme.paintPanel(linearLayoutScreenGetNumber, textTitle, textTitle);
			}
			return;
		}

		// Classic path: fixed drawables and zero padding/margins, so resizeNumberPadContent can
		// size everything from the card's measured height.
		appliedSurfaceColor = getResources().getColor(R.color.screenGetNumberClassicSurface);

		linearLayoutScreenGetNumber.setBackgroundResource(
				Globals.opt_montar_pantalla_horizontal
						? R.drawable.background_top_screen_container_horizonlal
						: R.drawable.background_top_screen_container);
		linearLayoutScreenGetNumber.setPadding(0, 0, 0, 0);

		linearLayoutNumberPanelContent.setBackgroundResource(R.drawable.screen_get_number_classic_panel_bg);
		linearLayoutNumberPanelContent.setPadding(0, 0, 0, 0);

		textTitle.setBackgroundResource(baseGridButtonStyle
				? R.drawable.style_title_show_screen
				: R.drawable.button_title_blue);
		textTitle.setTextColor(getResources().getColor(baseGridButtonStyle
				? R.color.titleLabelTextColor
				: R.color.colorGlobalTitleText));
		// Portrait gives the title a fixed 20sp with up to three lines, since its height is
		// clamped later by resizeNumberPadContent.
		if (!Globals.opt_montar_pantalla_horizontal) {
			textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			textTitle.setMaxLines(3);
			textTitle.setPadding(dp(10), dp(4), dp(10), dp(4));
		} else {
			textTitle.setPadding(dp(12), dp(6), dp(12), dp(6));
		}
		setLinearMargins(textTitle, 0, 0, 0, 0);

		currentStringPulsed.setBackgroundResource(R.drawable.screen_get_number_display_bg);
		currentStringPulsed.setTextColor(getResources().getColor(R.color.dialogQuestionTitleTextColor));
		currentStringPulsed.setPadding(0, 0, 0, 0);
		setLinearMargins(currentStringPulsed, 0, 0, 0, 0);

		linearLayoutNumericPad.setBackgroundColor(Color.TRANSPARENT);
		styleNumberButtons(buttons, false);

		linearLayoutNumberActions.setBackgroundColor(Color.TRANSPARENT);
		styleActionButton(buttonDelete, false, false);
		styleActionButton(buttonOk, false, true);
	}

	/**
	 * Applies key drawables, text colour and margins (2dp in modern, none in classic); null
	 * entries are skipped, and here it is only called with modern false.
	 */
	private void styleNumberButtons(Button[] buttons, boolean modern) {
		for (Button button : buttons) {
			if (button == null) {
				continue;
			}
			button.setBackgroundResource(modern
					? R.drawable.modern_boton_numero
					: R.drawable.boton_numero);
			button.setTextColor(getResources().getColor(modern
					? R.color.autonopos_text
					: R.color.dialogQuestionMessageTextColor));
			button.setAllCaps(false);
			button.setPadding(0, 0, 0, 0);
			// Removing the state list animator drops the default elevation change on press,
			// keeping keys flat.
			button.setStateListAnimator(null);
			ViewGroup.LayoutParams params = button.getLayoutParams();
			// Margins can be set only when the inflated parent gave MarginLayoutParams; other
			// params are left as they are.
			if (params instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) params;
				int marginPixels = modern ? dp(2) : 0;
				margin.setMargins(marginPixels, marginPixels, marginPixels, marginPixels);
				button.setLayoutParams(margin);
			}
		}
	}

	/**
	 * Only ImageButton views are styled; any other view returns untouched, so the Buttons made by
	 * modernNumberAction are never affected.
	 */
	private void styleActionButton(View view, boolean modern, boolean confirm) {
		if (!(view instanceof ImageButton)) {
			return;
		}
		ImageButton button = (ImageButton) view;
		if (modern) {
			button.setBackgroundResource(R.drawable.modern_tpv_bottom_action_button_bg);
			button.setImageResource(confirm ? R.drawable.modern_confirm : R.drawable.modern_tpv_delete_action);
			button.setPadding(dp(14), dp(14), dp(14), dp(14));
		} else {
			button.setBackgroundResource(R.drawable.classic_bottom_action_button);
			button.setImageResource(confirm ? R.drawable.ok : R.drawable.borrador);
			int padding = dp(10);
			button.setPadding(padding, padding, padding, padding);
		}
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}

	/**
	 * Does nothing unless the view sits in a LinearLayout, since other params types have no
	 * matching margin setter here.
	 */
	private void setLinearMargins(View view, int left, int top, int right, int bottom) {
		if (view == null || !(view.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
			return;
		}
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		params.setMargins(left, top, right, bottom);
		view.setLayoutParams(params);
	}

	/**
	 * Strips trailing dots or commas and treats empty as one, so "2.." becomes "2" and "" or ","
	 * becomes "1"; inner separators stay for parseInt to reject.
	 */
	private String normalizeMenuQuantityInput(String value) {
		String quantity = value == null ? "" : value.trim();
		while (quantity.endsWith(".") || quantity.endsWith(",")) {
			quantity = quantity.substring(0, quantity.length() - 1);
		}
		if (quantity.equals("")) {
			quantity = "1";
		}
		return quantity;
	}

	/**
	 * True when the visor's first text value is present and non-empty; Delete uses this to decide
	 * whether an empty local input should clear the visor instead of closing.
	 */
	private boolean hasCurrentVisorInput() {
		return Tpv.mi_visor != null
				&& Tpv.mi_visor.getCurrentVisorTextValue1() != null
				&& !Tpv.mi_visor.getCurrentVisorTextValue1().equals("");
	}

	/**
	 * Resets the local input and, outside the password states, the visor too: a table-exchange
	 * question gets its prompt redrawn, and any other state receives an empty key.
	 */
	private void clearCurrentNumberInput() {
		cadena_pulsada = "";
		currentStringPulsed.setText("");
		if (Globals.Ultimo_Estado != Posicion_Actual.Pedir_Clave_Camarero
				&& Globals.Ultimo_Estado != Posicion_Actual.Pedir_Clave_Grupo_Funciones
				&& Globals.Ultimo_Estado != Posicion_Actual.enm_ask_supervisor_password_for_card
				&& Tpv.mi_visor != null) {
			if (Globals.Ultimo_Estado == Posicion_Actual.Pregunta_Mesa_Destino) {
				Tpv.mi_visor.setCurrentVisorTextValue1("");
				Tpv.mi_visor.Cadena_Visor(
						getResources().getString(R.string.tpv_funcion_intercambio_mesas_visor),
						Tpv.mi_visor.getCurrentVisorStringQuestion());
				return;
			}
			Tpv.mi_visor.pulsado_numero("");
		}
	}

	/**
	 * Appends the key and reacts by state. Password states mask the display and close on an exact
	 * match of the whole string; for example with password "1234", after "123" the display shows
	 * "XXX" and the fourth key closes. Once the typed text is longer than the password no key can
	 * match until Delete clears it. Other states echo the text and, except the local-only modes,
	 * forward the key.
	 */
	public void padNumberPressed(String number) {
		AppLog.d(TAG,"padNumberPressed-->Globals.Ultimo_Estado=" + Globals.Ultimo_Estado);
		// The first key in claim mode discards the prefilled default, so pressing 3 over "2.5"
		// gives "3", not "2.53".
		if (claimQuantityRequest && claimDefaultValuePending) {
			cadena_pulsada = "";
			claimDefaultValuePending = false;
		}
        cadena_pulsada=cadena_pulsada + number;
        AppLog.d(TAG,"padNumberPressed longitud cadena_pulsada=" + cadena_pulsada.length());

        if (Globals.Ultimo_Estado == Posicion_Actual.Pedir_Clave_Camarero) {
			// A new char array is all NUL characters; replacing each with "X" gives a mask as long
			// as the typed text.
			char[] codigo = new char[cadena_pulsada.length()];
			String password = new String(codigo).replace("\0", "X");
			currentStringPulsed.setText(password);
			if(comparePassword.equals(cadena_pulsada)){
				Globals.Ultimo_Estado = Posicion_Actual.Pedir_Clave_Camarero_OK;
				finish();
			}
		} else
		if (Globals.Ultimo_Estado == Posicion_Actual.Pedir_Clave_Grupo_Funciones) {
			char[] codigo = new char[cadena_pulsada.length()];
			String password = new String(codigo).replace("\0", "X");
			currentStringPulsed.setText(password);
			if (comparePassword.equals(cadena_pulsada)) {
				functionGroupPasswordAccepted = true;
				// The accepted flag is set first so finish does not cancel; the pending action is
				// taken before closing and runs after finish has been called.
				Runnable action = Globals.completePendingFunctionGroupPassword();
				finish();
				if (action != null) {
					action.run();
				}
			}
		} else {
			if (Globals.Ultimo_Estado == Posicion_Actual.enm_ask_supervisor_password_for_card) {
				AppLog.d(TAG, "padNumberPressed longitud cadena_pulsada=" + cadena_pulsada.length());
				char[] codigo = new char[cadena_pulsada.length()];
				String password = new String(codigo).replace("\0", "X");
				currentStringPulsed.setText(password);
				if (comparePassword.equals(cadena_pulsada)) {
					// A supervisor match closes the screen and then continues to subtotal.
					Globals.Ultimo_Estado = Posicion_Actual.enm_ask_supervisor_password_for_card;
					finish();
					Tpv.Pulsado_subtotal();

				}
			}else {
				// Claim, cash-close, client card and internal money input stays local until OK.
				// Other modes also forward each key to Tpv.pulsado_numero.
				if (claimQuantityRequest || cashCloseTerminalRequest
						|| Globals.Ultimo_Estado == Posicion_Actual.Pedir_Tarjeta_Cliente
						|| Globals.Ultimo_Estado == Posicion_Actual.Pedir_Dinero_Interno) {
					currentStringPulsed.setText(cadena_pulsada);
				} else {
					currentStringPulsed.setText(cadena_pulsada);

					// Only this key's text (for example "00") is forwarded, not the accumulated
					// string.
					Tpv.pulsado_numero(number);
				}
			}
		}
    }

	/**
	 * True while a registered instance exists and has not started finishing.
	 */
	public static boolean isVisibleForTest() {
		ScreenGetNumber activity = activeForTest;
		return activity != null && !activity.isFinishing();
	}

	/**
	 * Replays a value as key presses on the UI thread and then clicks OK. Only digits and '.' are
	 * kept after commas become dots, so "1,5 €" presses 1, . and 5. Claim mode first drops the
	 * prefilled default. Returning true means only that the work was posted, not that the value
	 * was accepted.
	 */
	public static boolean submitForTest(String value) {
		ScreenGetNumber activity = activeForTest;
		if (activity == null || activity.isFinishing() || activity.buttonOk == null) {
			return false;
		}
		String text = value == null ? "" : value.trim().replace(',', '.');
		activity.runOnUiThread(() -> {
			if (activity.claimQuantityRequest) {
				activity.cadena_pulsada = "";
				activity.claimDefaultValuePending = false;
				activity.currentStringPulsed.setText("");
			}
			for (int index = 0; index < text.length(); index++) {
				String key = String.valueOf(text.charAt(index));
				if ("0123456789.".contains(key)) {
					activity.padNumberPressed(key);
				}
			}
			activity.buttonOk.performClick();
		});
		return true;
	}

	/**
	 * Smallest side among the keys, in dp; for example a 132 px key at density 2.0 gives 66.
	 * Before layout all sizes are 0, so the result is 0.
	 */
	public static float activeMinimumKeySizeDpForTest() {
		ScreenGetNumber activity = activeForTest;
		if (activity == null || activity.isFinishing() || activity.buttonNumber7 == null) {
			return 0f;
		}
		Button[] keys = new Button[] {
				activity.buttonNumber0, activity.buttonNumber00, activity.buttonNumber,
				activity.buttonNumber1, activity.buttonNumber2, activity.buttonNumber3,
				activity.buttonNumber4, activity.buttonNumber5, activity.buttonNumber6,
				activity.buttonNumber7, activity.buttonNumber8, activity.buttonNumber9
		};
		int minimum = Integer.MAX_VALUE;
		for (Button key : keys) {
			minimum = Math.min(minimum, Math.min(key.getWidth(), key.getHeight()));
		}
		return minimum / activity.getResources().getDisplayMetrics().density;
	}

	public static String activeTitleForTest() {
		ScreenGetNumber activity = activeForTest;
		return activity == null || activity.isFinishing() || activity.textTitle == null
				? "" : activity.textTitle.getText().toString();
	}

	public static String activeValueForTest() {
		ScreenGetNumber activity = activeForTest;
		return activity == null || activity.isFinishing() || activity.currentStringPulsed == null
				? "" : activity.currentStringPulsed.getText().toString();
	}

	/**
	 * Reports only claim-quantity mode, not cash close, and is not filtered by isFinishing.
	 */
	public static String activeRequestTypeForTest() {
		ScreenGetNumber activity = activeForTest;
		return activity != null && activity.claimQuantityRequest
				? REQUEST_TYPE_CLAIM_QUANTITY : "";
	}

	/**
	 * The profile depends only on modernButtonStyle, while applyConfiguredStyle also takes the
	 * modern path when a modal theme is enabled.
	 */
	public static String activeStyleProfileForTest() {
		ScreenGetNumber activity = activeForTest;
		return activity == null || activity.isFinishing() ? "" : "base_"
				+ (activity.modernButtonStyle ? "modern" : "classic");
	}

	/**
	 * The expected colour comes from modernButtonStyle alone, so with a modal theme but no modern
	 * style the applied autonopos_background differs from the classic surface expected here.
	 */
	public static boolean activeSurfaceMatchesProfileForTest() {
		ScreenGetNumber activity = activeForTest;
		if (activity == null || activity.isFinishing()) {
			return false;
		}
		int expected = activity.getResources().getColor(activity.modernButtonStyle
				? R.color.autonopos_background : R.color.screenGetNumberClassicSurface);
		return activity.appliedSurfaceColor == expected;
	}

	/**
	 * Formats the ARGB int as eight hex digits, so 0xFF112233 becomes "#FF112233".
	 */
	public static String activeSurfaceColorForTest() {
		ScreenGetNumber activity = activeForTest;
		return activity == null || activity.isFinishing() ? ""
				: String.format("#%08X", activity.appliedSurfaceColor);
	}

	/**
	 * NaN when no instance is registered or the extra was missing; this and the max accessor also
	 * answer while the activity is finishing.
	 */
	public static double activeMinValueForTest() {
		ScreenGetNumber activity = activeForTest;
		return activity == null ? Double.NaN : activity.requestedMinValue;
	}

	public static double activeMaxValueForTest() {
		ScreenGetNumber activity = activeForTest;
		return activity == null ? Double.NaN : activity.requestedMaxValue;
	}

	/**
	 * Posts a Delete click, so its effect follows the Delete rules for the current mode; the
	 * return value only says whether it was posted.
	 */
	public static boolean cancelForTest() {
		ScreenGetNumber activity = activeForTest;
		if (activity == null || activity.isFinishing() || activity.buttonDelete == null) {
			return false;
		}
		activity.runOnUiThread(() -> activity.buttonDelete.performClick());
		return true;
	}
	/**
	 * Themed layouts size themselves from layout listeners, so the callback runs at once; the
	 * classic path runs it only after the posted content resize.
	 */
	public void ScreenShowGetNumberResizeObjects(Runnable functions_after_resize){

	    // Number Pad
		if (modernButtonStyle || ClassicModalTheme.enabled(this) || TouchModalTheme.enabled(this)) {
			resizeModernNumberLayout();
			if (functions_after_resize != null) {
				functions_after_resize.run();
			}
		} else {
			Functions.setMarginsToContainer(linearLayoutScreenGetNumber);
			resizeProportionalNumberPad(functions_after_resize);
		}
	}

	/**
	 * Resolves a dimension resource to whole pixels.
	 */
	private int numberThemeDimen(int resource) {
		return getResources().getDimensionPixelSize(resource);
	}

	/**
	 * A view that already has a parent cannot be added to another ViewGroup (addView throws), so
	 * the reused title, display and keys are detached first.
	 */
	private void detachNumberView(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	/**
	 * Builds a themed text-and-icon button with the source's id whose click calls
	 * source.performClick(), so the Delete/OK logic wired in onCreate keeps working after the
	 * original views leave the tree.
	 */
	private Button modernNumberAction(View source, int label, int iconResource) {
		Button action = new Button(this);
		action.setId(source.getId());
		action.setText(label);
		action.setAllCaps(false);
		action.setTextColor(getResources().getColor(R.color.ui_navigation_text));
		action.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.ui_type_action_17sp));
		action.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		action.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
		action.setMinWidth(0);
		action.setMinimumWidth(0);
		action.setMinHeight(0);
		action.setPadding(0, 0, 0, 0);
		action.setIncludeFontPadding(false);
		action.setStateListAnimator(null);
		action.setOnClickListener(view -> source.performClick());
		ModalButtonAppearance.apply(action, iconResource);
		return action;
	}

	/**
	 * Side-by-side (display and actions beside the keypad) is used only in landscape without
	 * TouchModalTheme. Unless the stacked-layout resource is true it is always chosen; otherwise
	 * only when the screen is shorter than the stacked total, for example a 900 px stack on an 800
	 * px tall screen.
	 */
	private boolean useSideBySideNumberLayout() {
		if (!Globals.opt_montar_pantalla_horizontal || TouchModalTheme.enabled(this)) {
			return false;
		}
		if (!getResources().getBoolean(R.bool.ui_numeric_stacked_layout)) {
			return true;
		}
		// screenHeightDp times density converts the configured height back to pixels, to compare
		// with the pixel dimensions below.
		int screenHeight = Math.round(getResources().getConfiguration().screenHeightDp
				* getResources().getDisplayMetrics().density);
		int stackedHeight = numberThemeDimen(R.dimen.ui_modal_content_padding) * 2
				+ numberThemeDimen(R.dimen.ui_modal_header_height)
				+ numberThemeDimen(R.dimen.ui_numeric_display_height)
				+ numberThemeDimen(R.dimen.ui_numeric_key_min_size) * 4
				+ numberThemeDimen(R.dimen.ui_numeric_key_gap) * 4
				+ numberThemeDimen(R.dimen.ui_modal_action_height)
				+ numberThemeDimen(R.dimen.ui_space_shared_8dp)
				+ numberThemeDimen(R.dimen.ui_space_shared_10dp)
				+ numberThemeDimen(R.dimen.ui_modal_vertical_margin) * 2;
		return screenHeight < stackedHeight;
	}

	/**
	 * Rebuilds the container in code: header, a weighted body holding display, 4x3 keypad and the
	 * actions, then edge-to-edge window handling. Key sizes are not set here; sizeModernNumberKeys
	 * computes them once the body has been measured.
	 */
	private void configureModernNumberLayout(Button[] numberButtons) {
		boolean sideBySide = useSideBySideNumberLayout();
		// Actions sit in a vertical column beside the keypad only when side-by-side was chosen
		// because the stacked-layout resource is false; when it was chosen for lack of height they
		// stay a horizontal row under the display.
		boolean actionsSideBySide = sideBySide
				&& !getResources().getBoolean(R.bool.ui_numeric_stacked_layout);
		Button deleteAction = modernNumberAction(buttonDelete, R.string.btn_borrar,
				R.drawable.modern_tpv_delete_action);
		Button okAction = modernNumberAction(buttonOk, android.R.string.ok,
				R.drawable.modern_confirm_white);

		detachNumberView(textTitle);
		detachNumberView(currentStringPulsed);
		for (Button numberButton : numberButtons) {
			detachNumberView(numberButton);
		}
		// Drops every remaining XML child, including the original Delete/OK and spacer; those
		// views live on only through the delegating lambdas of the new buttons.
		linearLayoutScreenGetNumber.removeAllViews();
		linearLayoutScreenGetNumber.setBackgroundResource(R.drawable.modern_kitchen_modal_bg);
		int padding = numberThemeDimen(R.dimen.ui_modal_content_padding);
		linearLayoutScreenGetNumber.setPadding(padding, padding, padding, padding);
		linearLayoutScreenGetNumber.setClipToOutline(true);
		linearLayoutScreenGetNumber.setGravity(Gravity.TOP);

		textTitle.setVisibility(View.VISIBLE);
		textTitle.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
		textTitle.setTextColor(getResources().getColor(R.color.ui_header_text));
		textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.ui_type_title_20sp));
		textTitle.setGravity(Gravity.CENTER);
		textTitle.setMaxLines(2);
		textTitle.setIncludeFontPadding(false);
		int horizontal = numberThemeDimen(R.dimen.ui_modal_title_padding_horizontal);
		int vertical = numberThemeDimen(R.dimen.ui_modal_title_padding_vertical);
		textTitle.setPadding(horizontal, vertical, horizontal, vertical);
		linearLayoutScreenGetNumber.addView(textTitle, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				numberThemeDimen(R.dimen.ui_modal_header_height)));

		// Weight 1 with zero height makes the body fill whatever the header and bottom actions
		// leave.
		modernNumberBody = new LinearLayout(this);
		modernNumberBody.setOrientation(sideBySide
				? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		modernNumberBody.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
		bodyParams.topMargin = numberThemeDimen(R.dimen.ui_space_shared_8dp);
		linearLayoutScreenGetNumber.addView(modernNumberBody, bodyParams);

		currentStringPulsed.setBackgroundResource(R.drawable.modern_text_input_bg);
		currentStringPulsed.setTextColor(getResources().getColor(R.color.autonopos_primary));
		currentStringPulsed.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.ui_type_body_28sp));
		currentStringPulsed.setGravity(Gravity.CENTER);
		currentStringPulsed.setPadding(horizontal, 0, horizontal, 0);
		// In stacked mode the column is the body itself, so the display sits above the keypad;
		// side by side it is a separate column to the keypad's left.
		LinearLayout numberColumn = modernNumberBody;
		if (sideBySide) {
			numberColumn = new LinearLayout(this);
			numberColumn.setOrientation(LinearLayout.VERTICAL);
			if (!actionsSideBySide) {
				numberColumn.setGravity(Gravity.CENTER);
			}
			LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			columnParams.rightMargin = numberThemeDimen(R.dimen.ui_numeric_column_gap);
			modernNumberBody.addView(numberColumn, columnParams);
		}
		numberColumn.addView(currentStringPulsed, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				numberThemeDimen(R.dimen.ui_numeric_display_height)));
		// A zero-height, weight-1 view takes the free space so the vertical actions sit at the
		// bottom of the column.
		if (actionsSideBySide) {
			// Spacer pushing the actions to the bottom of the column
			View actionsPlacement = new View(this);
			numberColumn.addView(actionsPlacement, new LinearLayout.LayoutParams(
					1, 0, 1));
		}

		linearLayoutNumericPad = new LinearLayout(this);
		linearLayoutNumericPad.setOrientation(LinearLayout.VERTICAL);
		// Rows read 7-8-9 at the top down to 0, 00 and the decimal point, as on a calculator pad.
		Button[][] rows = new Button[][] {
				{buttonNumber7, buttonNumber8, buttonNumber9},
				{buttonNumber4, buttonNumber5, buttonNumber6},
				{buttonNumber1, buttonNumber2, buttonNumber3},
				{buttonNumber0, buttonNumber00, buttonNumber}
		};
		int keyGap = numberThemeDimen(R.dimen.ui_numeric_key_gap);
		for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
			if (rowIndex > 0) {
				rowParams.topMargin = keyGap;
			}
			linearLayoutNumericPad.addView(row, rowParams);
			for (int column = 0; column < rows[rowIndex].length; column++) {
				Button key = rows[rowIndex][column];
				key.setBackgroundResource(R.drawable.ui_numeric_key_background);
				key.setTextColor(getResources().getColor(R.color.autonopos_text));
				key.setMinWidth(0);
				key.setMinimumWidth(0);
				key.setMinHeight(0);
				key.setMinimumHeight(0);
				key.setPadding(0, 0, 0, 0);
				key.setIncludeFontPadding(false);
				key.setGravity(Gravity.CENTER);
				key.setStateListAnimator(null);
				LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(
						0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
				if (column > 0) {
					keyParams.leftMargin = keyGap;
				}
				row.addView(key, keyParams);
			}
		}
		// Starts at 0x0; sizeModernNumberKeys sets the real width and height after measurement.
		LinearLayout.LayoutParams keypadParams = new LinearLayout.LayoutParams(0, 0);
		keypadParams.gravity = Gravity.CENTER;
		if (!sideBySide) {
			keypadParams.topMargin = keyGap;
		}
		modernNumberBody.addView(linearLayoutNumericPad, keypadParams);

		linearLayoutNumberActions = new LinearLayout(this);
		linearLayoutNumberActions.setOrientation(actionsSideBySide
				? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		int actionHeight = numberThemeDimen(R.dimen.ui_modal_action_height);
		Button[] actions = {deleteAction, okAction};
		for (Button action : actions) {
			// Horizontal actions split the row equally by weight; vertical ones take full width at
			// a fixed height.
			LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
					actionsSideBySide ? LinearLayout.LayoutParams.MATCH_PARENT : 0,
					actionHeight, actionsSideBySide ? 0 : 1);
			if (action == okAction) {
				if (actionsSideBySide) {
					actionParams.topMargin = keyGap;
				} else {
					actionParams.leftMargin = keyGap;
				}
			}
			linearLayoutNumberActions.addView(action, actionParams);
		}

		if (sideBySide) {
			LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if (!actionsSideBySide) {
				actionsParams.topMargin = keyGap;
			}
			numberColumn.addView(linearLayoutNumberActions, actionsParams);
		} else {
			LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, actionHeight);
			actionsParams.topMargin = numberThemeDimen(R.dimen.ui_space_shared_10dp);
			linearLayoutScreenGetNumber.addView(linearLayoutNumberActions, actionsParams);
		}

		// Rebinding the fields lets later code (resizeNumberActions, submitForTest, cancelForTest)
		// reach the visible buttons, whose clicks still go to the originals.
		buttonDelete = deleteAction;
		buttonOk = okAction;
		if (TouchModalTheme.enabled(this)) {
			currentStringPulsed.setBackground(
					TouchAdditivesAppearance.card(this, false, false));
			TouchModalTheme.numberPanel(linearLayoutScreenGetNumber,
					textTitle, modernNumberBody, linearLayoutNumberActions);
		}

		// Transparent, full-size window drawn behind the system bars; the insets listener pads the
		// content by the bar sizes and re-centres the modal.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		View root = findViewById(android.R.id.content);
		ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
			Insets systemInsets =
					insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
			view.setPadding(systemInsets.left, systemInsets.top,
					systemInsets.right, systemInsets.bottom);
			resizeModernNumberLayout();
			return insets;
		});
		// Set before any listener or post can call resizeModernNumberLayout, which otherwise
		// returns at once.
		modernNumberLayoutReady = true;
		// Root layout changes re-centre the modal and body layout changes recompute the keys; both
		// resize methods change params only when values differ, which keeps these listeners from
		// looping.
		root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft,
				oldTop, oldRight, oldBottom) -> resizeModernNumberLayout());
		modernNumberBody.addOnLayoutChangeListener((view, left, top, right, bottom,
				oldLeft, oldTop, oldRight, oldBottom) -> sizeModernNumberKeys());
		ViewCompat.requestApplyInsets(root);
		// Posting runs a sizing pass after the first layout, when the root has real dimensions.
		root.post(this::resizeModernNumberLayout);
	}

	private boolean modernNumberLayoutReady;
	private LinearLayout modernNumberBody;

	/**
	 * Centres the modal in the padded root at the smaller of its maximum size and the free space
	 * minus a margin on each side. For example a 1080 px wide root with no padding, margin 24 and
	 * maximum 720 gives min(720, 1032) = 720. Before layout the size is not positive, so it
	 * returns.
	 */
	private void resizeModernNumberLayout() {
		if (!modernNumberLayoutReady) {
			return;
		}
		View root = findViewById(android.R.id.content);
		int horizontal = numberThemeDimen(R.dimen.ui_modal_vertical_margin);
		int maxWidth = numberThemeDimen(R.dimen.ui_numeric_modal_max_width);
		int width = Math.min(maxWidth, root.getWidth() - root.getPaddingLeft()
				- root.getPaddingRight() - horizontal * 2);
		int height = Math.min(numberThemeDimen(R.dimen.ui_numeric_modal_max_height),
				root.getHeight() - root.getPaddingTop() - root.getPaddingBottom()
						- horizontal * 2);
		if (width <= 0 || height <= 0) {
			return;
		}
		ViewGroup.LayoutParams current = linearLayoutScreenGetNumber.getLayoutParams();
		// New params are set only when the size changed, because setting them triggers the root
		// layout listener that calls this again.
		if (current.width != width || current.height != height) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
			linearLayoutScreenGetNumber.setLayoutParams(params);
		}
		// Key sizing waits for a post so the body has been laid out at the new modal size.
		linearLayoutScreenGetNumber.post(this::sizeModernNumberKeys);
	}

	/**
	 * Fits a 3x4 grid of square keys into the body. Stacked example: body 600x700, display 80, gap
	 * 8 leaves 612 px of height; rows give (612-24)/4 = 147 and columns (600-16)/3 = 194, so keys
	 * are 147 (or the minimum if larger) and the pad is 457x612. Side by side the keypad gets half
	 * the width and the display height is not subtracted.
	 */
	private void sizeModernNumberKeys() {
		if (modernNumberBody == null || modernNumberBody.getHeight() <= 0) {
			return;
		}
		int gap = numberThemeDimen(R.dimen.ui_numeric_key_gap);
		boolean sideBySide = useSideBySideNumberLayout();
		int availableHeight = modernNumberBody.getHeight()
				- modernNumberBody.getPaddingTop() - modernNumberBody.getPaddingBottom();
		int availableWidth = modernNumberBody.getWidth()
				- modernNumberBody.getPaddingLeft() - modernNumberBody.getPaddingRight();
		if (!sideBySide) {
			availableHeight -= numberThemeDimen(R.dimen.ui_numeric_display_height) + gap;
		}
		int keypadWidth = sideBySide ? availableWidth / 2 : availableWidth;
		int verticalPortion = (availableHeight - gap * 3) / 4;
		int horizontalPortion = (keypadWidth - gap * 2) / 3;
		int keySize = Math.max(numberThemeDimen(R.dimen.ui_numeric_key_min_size),
				Math.min(verticalPortion, horizontalPortion));
		ViewGroup.LayoutParams pad = linearLayoutNumericPad.getLayoutParams();
		int padWidth = keySize * 3 + gap * 2;
		int padHeight = keySize * 4 + gap * 3;
		// Updating only on change avoids relaying the body, whose layout listener calls back here.
		if (pad.width != padWidth || pad.height != padHeight) {
			pad.width = padWidth;
			pad.height = padHeight;
			linearLayoutNumericPad.setLayoutParams(pad);
		}
		Button[] keys = {buttonNumber0, buttonNumber00, buttonNumber,
				buttonNumber1, buttonNumber2, buttonNumber3,
				buttonNumber4, buttonNumber5, buttonNumber6,
				buttonNumber7, buttonNumber8, buttonNumber9};
		// Key text uses one fixed dimension, whatever key size was computed.
		for (int index = 0; index < keys.length; index++) {
			keys[index].setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.ui_numeric_key_text_size));
		}
	}
	// Number Pad
	private void resizeProportionalNumberPad(final Runnable functions_after_resize) {
		// Without a container there is nothing to size, but the callback still runs so callers are
		// not left waiting.
		if (linearLayoutScreenGetNumber == null) {
			if (functions_after_resize != null) {
				functions_after_resize.run();
			}
			return;
		}

		final int screenWidth = getResources().getDisplayMetrics().widthPixels;
		final int screenHeight = getResources().getDisplayMetrics().heightPixels;
		int horizontalMargin = dp(Globals.opt_montar_pantalla_horizontal ? 48 : 28);
		int verticalMargin = dp(Globals.opt_montar_pantalla_horizontal ? 48 : 44);
		int maxWidth = Math.max(1, screenWidth - horizontalMargin);
		int maxHeight = Math.max(1, screenHeight - verticalMargin);
		int targetWidth;
		int targetHeight;
		if (Globals.opt_montar_pantalla_horizontal) {
			targetWidth = clamp((int) (screenWidth * 0.60f), dp(520), Math.min(maxWidth, dp(680)));
			targetHeight = clamp((int) (screenHeight * 0.76f), dp(420), Math.min(maxHeight, dp(600)));
		} else {
			targetWidth = clamp((int) (screenWidth * 0.88f), dp(300), Math.min(maxWidth, dp(420)));
			targetHeight = clamp((int) (screenHeight * 0.72f), dp(440), Math.min(maxHeight, dp(620)));
		}
		setCenteredModalLayout(targetWidth, targetHeight);
		// Content sizing needs the card's measured size at the new window size, so it runs after a
		// layout pass, followed by the callback.
		linearLayoutScreenGetNumber.post(new Runnable() {
			@Override
			public void run() {
				resizeNumberPadContent();
				if (functions_after_resize != null) {
					functions_after_resize.run();
				}
			}
		});

	}

	/**
	 * Splits the keypad's parent card into title, display and a keypad whose rows match the action
	 * height. Portrait, density 3, card 900x1200 with no padding or margins: title 204, display
	 * 132, content 864; actions reserve 30, so (864-30)/5 = 166 is each key row and action height,
	 * below the 300 width cap, and the keypad is 498x664.
	 */
	private void resizeNumberPadContent() {
		if (linearLayoutNumericPad == null || textTitle == null || currentStringPulsed == null) {
			return;
		}

		View visibleCard = (View) linearLayoutNumericPad.getParent();
		int visibleWidth = visibleCard != null ? visibleCard.getWidth() : 0;
		int visibleHeight = visibleCard != null ? visibleCard.getHeight() : 0;
		// Returns until the card has been measured, since every size below is a share of it.
		if (visibleWidth <= 0 || visibleHeight <= 0) {
			return;
		}

		int titleHeight;
		int displayHeight;
		if (Globals.opt_montar_pantalla_horizontal) {
			titleHeight = clamp((int) (visibleHeight * 0.13f), dp(42), dp(62));
			displayHeight = clamp((int) (visibleHeight * 0.15f), dp(48), dp(72));
		} else {
			titleHeight = clamp((int) (visibleHeight * 0.15f), dp(68), dp(88));
			displayHeight = clamp((int) (visibleHeight * 0.09f), dp(44), dp(58));
		}

		setFixedLinearHeight(textTitle, titleHeight);
		setFixedLinearHeight(currentStringPulsed, displayHeight);

		int actionMarginTop = linearLayoutNumberActions != null
				? dp(Globals.opt_montar_pantalla_horizontal ? 8 : 10)
				: 0;
		int actionMarginBottom = linearLayoutNumberActions != null
				&& modernButtonStyle ? dp(8) : 0;
		int contentHeight = Math.max(1,
				visibleHeight
						- (visibleCard.getPaddingTop() + visibleCard.getPaddingBottom())
						- (verticalMargins(textTitle) + verticalMargins(currentStringPulsed)
						+ titleHeight + displayHeight));
		int actionHeight = 0;
		int keypadWidth;
		int keypadHeight;
		if (linearLayoutNumberActions != null) {
			// Five equal slots: four key rows plus the action row
			int actionsReservedHeight = actionMarginTop + actionMarginBottom;
			// Five equal slots for four key rows and the action row, each no larger than a third
			// of the card width, so three square columns fit.
			actionHeight = Math.min(Math.max(1, (contentHeight - actionsReservedHeight) / 5),
					Math.max(1, visibleWidth / 3));
			keypadWidth = actionHeight * 3;
			keypadHeight = actionHeight * 4;
		} else {
			keypadHeight = contentHeight;
			// Without actions the keypad keeps a 3:4 aspect ratio, and when too wide it is
			// narrowed to the card and its height recomputed.
			keypadWidth = Math.max(1, Math.round((float) keypadHeight * 3f / 4f));
			if (keypadWidth > visibleWidth) {
				keypadWidth = visibleWidth;
				keypadHeight = Math.max(1, Math.round((float) keypadWidth * 4f / 3f));
			}
		}
		ViewGroup.LayoutParams keypadParams = linearLayoutNumericPad.getLayoutParams();
		LinearLayout.LayoutParams keypad = keypadParams instanceof LinearLayout.LayoutParams
				? (LinearLayout.LayoutParams) keypadParams
				: new LinearLayout.LayoutParams(keypadWidth, keypadHeight);
		keypad.width = keypadWidth;
		keypad.height = keypadHeight;
		keypad.weight = 0f;
		keypad.gravity = Gravity.CENTER_HORIZONTAL;
		linearLayoutNumericPad.setLayoutParams(keypad);

		if (linearLayoutNumberActions != null) {
			// Actions span the card minus 32dp but never less than the keypad width; in the
			// example 900-96 = 804.
			int actionWidth = Math.max(keypadWidth, visibleWidth - dp(32));
			resizeNumberActions(actionWidth, actionHeight, actionMarginTop, actionMarginBottom);
		}

	}

	/**
	 * Sizes the container with params matching its parent type, centred, and also sets the window
	 * itself to the same size at the centre, so the activity floats as a modal.
	 */
	private void setCenteredModalLayout(int width, int height) {
		ViewGroup.LayoutParams currentParams = linearLayoutScreenGetNumber.getLayoutParams();
		ViewGroup.LayoutParams layoutParams;
		View parent = (View) linearLayoutScreenGetNumber.getParent();
		if (currentParams instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) currentParams;
			params.width = width;
			params.height = height;
			params.gravity = Gravity.CENTER;
			layoutParams = params;
		} else if (parent instanceof FrameLayout) {
			layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
		} else if (currentParams instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) currentParams;
			params.width = width;
			params.height = height;
			params.gravity = Gravity.CENTER;
			layoutParams = params;
		} else {
			layoutParams = new ViewGroup.LayoutParams(width, height);
		}
		linearLayoutScreenGetNumber.setLayoutParams(layoutParams);
		linearLayoutScreenGetNumber.setGravity(Gravity.CENTER);

		Window window = getWindow();
		if (window != null) {
			window.setGravity(Gravity.CENTER);
			window.setLayout(width, height);
			WindowManager.LayoutParams windowParams = window.getAttributes();
			windowParams.gravity = Gravity.CENTER;
			window.setAttributes(windowParams);
		}
	}

	/**
	 * Delete and OK become squares of the action height and the spacer takes the rest of the row:
	 * 804 wide with height 166 leaves 472. A non-positive height changes nothing.
	 */
	private void resizeNumberActions(int actionWidth, int actionHeight,
			int actionMarginTop, int actionMarginBottom) {
		if (actionHeight <= 0) {
			return;
		}

		ViewGroup.LayoutParams actionsParams = linearLayoutNumberActions.getLayoutParams();
		LinearLayout.LayoutParams actions = actionsParams instanceof LinearLayout.LayoutParams
				? (LinearLayout.LayoutParams) actionsParams
				: new LinearLayout.LayoutParams(actionWidth, actionHeight);
		actions.width = actionWidth;
		actions.height = actionHeight;
		actions.weight = 0f;
		actions.gravity = Gravity.CENTER_HORIZONTAL;
		actions.topMargin = actionMarginTop;
		actions.bottomMargin = actionMarginBottom;
		linearLayoutNumberActions.setLayoutParams(actions);
		linearLayoutNumberActions.setPadding(0, 0, 0, 0);
		setFixedLinearSize(buttonDelete, actionHeight, actionHeight);
		setFixedLinearSize(buttonOk, actionHeight, actionHeight);
		if (actionSpacer != null) {
			setFixedLinearSize(actionSpacer, Math.max(0, actionWidth - (actionHeight * 2)), actionHeight);
		}
	}

	/**
	 * Zero weight stops a LinearLayout weight from overriding the fixed height; a view without
	 * LinearLayout params gets new ones, full width.
	 */
	private void setFixedLinearHeight(View view, int height) {
		if (view == null || height <= 0) {
			return;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		LinearLayout.LayoutParams layoutParams = params instanceof LinearLayout.LayoutParams
				? (LinearLayout.LayoutParams) params
				: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		layoutParams.height = height;
		layoutParams.weight = 0f;
		view.setLayoutParams(layoutParams);
	}

	/**
	 * Sums top and bottom margins, or 0 when the params carry no margins, so
	 * resizeNumberPadContent can subtract them from the card height.
	 */
	private int verticalMargins(View view) {
		if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
			return 0;
		}
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		return params.topMargin + params.bottomMargin;
	}

	/**
	 * Width may be 0 (a spacer with no room left) but height must be positive, or the view is left
	 * as it is.
	 */
	private void setFixedLinearSize(View view, int width, int height) {
		if (view == null || width < 0 || height <= 0) {
			return;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		LinearLayout.LayoutParams layoutParams = params instanceof LinearLayout.LayoutParams
				? (LinearLayout.LayoutParams) params
				: new LinearLayout.LayoutParams(width, height);
		layoutParams.width = width;
		layoutParams.height = height;
		layoutParams.weight = 0f;
		view.setLayoutParams(layoutParams);
	}

	/**
	 * Converts dp to pixels with rounding, for example 10 at density 2.625 gives 26.
	 */
	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * When the bounds cross, the upper bound wins (at least 1): clamp(700, 1040, 900) gives 900,
	 * so a small screen caps the modal instead of overflowing it.
	 */
	private int clamp(int value, int min, int max) {
		if (max < min) {
			return Math.max(1, max);
		}
		return Math.max(min, Math.min(value, max));
	}

    @Override
    protected void onDestroy() {
		// An older instance destroyed after a newer one was created must not clear the newer
		// reference.
		if (activeForTest == this) {
			activeForTest = null;
		}
		SaleAuxScreens.unregister(this);
		super.onDestroy();
	}


	
	
}
