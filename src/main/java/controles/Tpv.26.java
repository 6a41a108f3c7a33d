package controles;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;
import functions.Functions;
import pantallas.ScreenGetNumber;
import pos.bralato.Globals;
import pos.bralato.virtuapos.VisorQuickActionsConfig;

public class Tpv {

	public static  Activity  activity=null;
	public static AsyncTPVCallBack delegateTPV = null;

	public static BotoneraTYC botoneraTYC=null;
	public static BotoneraAditivos botoneraAdditives=null;
	public static BotoneraItems botoneraItems=null;
	public static BotoneraFunctions botoneraFunctions=null;
	public static Pad_Numerico mi_Pad_Numerico = null;
	public static Visor mi_visor = null;
	public static LinearLayout buttonVisorBack=null;
	public static LinearLayout buttonCustomer= null;
	public static LinearLayout topButtonFunction= null;
	public static LinearLayout topButtonTable=null;
	public static LinearLayout topButtonShowVisualTables=null;
	public static LinearLayout btn_la_cuenta=null;
	public static SellGrid sellGrid;
	public static ShowTables botoneraVisualMesas=null;

	public static void botonera_Mostrar_Botonera_Inicial_de_Trabajo() {

		boolean was_maximized_grid;
		logSelectionFlowState("botonera_Mostrar_Botonera_Inicial_de_Trabajo:enter");
		logD("TPV","Mostrar_Botonera_Inicial_de_Trabajo:");
		// Captured before botonera_Ocultar_Botoneras, which clears ver_grid_articulos_venta_grande
		// and resets the items panel. In vertical mode this is true when the large-grid flag was
		// set, or when the items panel was visible but not maximized.
		was_maximized_grid = (false == Globals.opt_montar_pantalla_horizontal)
				&& ((Globals.ver_grid_articulos_venta_grande)
				|| ((botoneraItems !=null)
				&& botoneraItems.isBotoneraVisible()
				&&(botoneraItems.isBotoneraMaximized()==false)));

		botonera_Ocultar_Botoneras();

		if (false == Globals.opt_montar_pantalla_horizontal) {
			// Restores the flag that botonera_Ocultar_Botoneras just cleared, so the layout it
			// picked is kept.
			Globals.ver_grid_articulos_venta_grande = was_maximized_grid;
			if (Globals.ver_grid_articulos_venta_grande) {
				logD("TPV","Mostrar_Botonera_Inicial_de_Trabajo:"+"GRID DE VENTA GRande");
				botoneraItems.setVisibilityInternal(true);
				botoneraItems.setBotoneraMaximized(false);
				botoneraFunctions.setVisibilityInternal(false);
				Mostrar_Iconos_Formato_Vertical();

			}
			else {
				logD("TPV","Mostrar_Botonera_Inicial_de_Trabajo:"+"Grid de venta pequeño");
				montar_botonera_funciones("0",false);
				botoneraItems.setVisibilityInternal(true);
				botoneraItems.setBotoneraMaximized(true);
				botoneraFunctions.setVisibilityInternal(false);

				Mostrar_Iconos_Formato_Vertical();
			}
		    if(false==Globals.visorFunctionBlocked) {
				setConfiguredVisorQuickActionsVisible(false);
				buttonVisorBack.setVisibility(View.GONE);
			}
			pulsado_visor(false);

			// An extra resize is requested only when the earlier layout was restored.
			if(was_maximized_grid && (delegateTPV != null)){
				logD("TPV_SELECTION_FLOW", "botonera_Mostrar_Botonera_Inicial_de_Trabajo resize after restored minimized grid");
				// The field is read once, so the null check and the call use the same reference.
				AsyncTPVCallBack delegate = delegateTPV;
				if(delegate!=null)
				delegate.needResize();
			}
		}
		else
		{
			logD("TPV","Mostrar_Botonera_Inicial_de_Trabajo:"+"Horizontal");
			montar_botonera_funciones("0",false);
			botoneraItems.setVisibilityInternal(true);
			botoneraFunctions.setVisibilityInternal(true);
		}
		logSelectionFlowState("botonera_Mostrar_Botonera_Inicial_de_Trabajo:exit");
	}
	public static void botonera_Mostrar_Botonera_Funciones(boolean ocultarSellGrid) {
		logSelectionFlowState("botonera_Mostrar_Botonera_Funciones:enter ocupar="+ocultarSellGrid);
		logD("TPV","Mostrar_Botonera_Funciones:");
		botonera_Ocultar_Botoneras();

		if (false == Globals.opt_montar_pantalla_horizontal) {
			if(ocultarSellGrid){
				sellGrid.setVisibilityInternal(false);
			}
			botoneraFunctions.setVisibilityInternal(true);


			Mostrar_Iconos_Formato_Vertical();
		}
		else
		{
			botoneraFunctions.setVisibilityInternal(true);
		}
		logSelectionFlowState("botonera_Mostrar_Botonera_Funciones:exit ocupar="+ocultarSellGrid);
	}



	/**
	 * In vertical mode this leaves only the sell grid visible, clears the large-grid flag and
	 * leaves the items panel maximized. The visual tables panel stays visible in large visual
	 * tables mode.
	 */
	public static void botonera_Ocultar_Botoneras() {
		logSelectionFlowState("botonera_Ocultar_Botoneras:enter");
		if (false == Globals.opt_montar_pantalla_horizontal) {
			sellGrid.setVisibilityInternal(true);
			mi_Pad_Numerico.setVisibilityInternal(false);
			Globals.ver_grid_articulos_venta_grande = false;
			botoneraItems.setVisibilityInternal(false);
			botoneraItems.setBotoneraMaximized(true);
			botoneraAdditives.setVisibility(false);
			botoneraTYC.setVisibilityInternal(false);
			if (!useLargeVisualTablesMode()) {
				botoneraVisualMesas.setVisibilityInternal(false);
			}
			botoneraFunctions.setVisibilityInternal(false);

		}
		else
		{
			botoneraAdditives.setVisibility(false);
			botoneraTYC.setVisibilityInternal(false);
			if (!useLargeVisualTablesMode()) {
				botoneraVisualMesas.setVisibilityInternal(false);
			}

		}
		// A resize is requested only in vertical mode, and only when a delegate is set.
		if (false == Globals.opt_montar_pantalla_horizontal) {
			AsyncTPVCallBack delegate = delegateTPV;
			if(delegate!=null)
			delegate.needResize();
		}
		logSelectionFlowState("botonera_Ocultar_Botoneras:exit");
	}
	/**
	 * The flag is stored in both orientations, but panels change only in vertical mode.
	 */
	public static void botonera_Mostrar_Botonera_Grid_Venta_grande(boolean aux)
	{
		logSelectionFlowState("botonera_Mostrar_Botonera_Grid_Venta_grande:enter ver_grande="+aux);

		logD("TPV","Mostrar_Botonera_Grid_Venta_grande:");


		Globals.ver_grid_articulos_venta_grande = aux;

		if (false == Globals.opt_montar_pantalla_horizontal)
		{
			if(aux) {
				mi_Pad_Numerico.setVisibilityInternal(false);

				botoneraItems.setVisibilityInternal(true);
				botoneraItems.setBotoneraMaximized( false);
				botoneraFunctions.setVisibilityInternal(false);
				botoneraAdditives.setVisibility(false);
				sellGrid.setVisibilityInternal(true);
			}
			else {
				botoneraItems.setVisibilityInternal(true);
				botoneraItems.setBotoneraMaximized(true);
			}
			Mostrar_Iconos_Formato_Vertical();

		}
		actualizar_herramienta_seleccion_grid_minimizado();
		logSelectionFlowState("botonera_Mostrar_Botonera_Grid_Venta_grande:exit ver_grande="+aux);
	}

	/**
	 * In large visual tables mode the panel toggle is bypassed entirely.
	 */
	public static void botonera_Mostrar_Botonera_Visual_Mesas()
	{
		if (useLargeVisualTablesMode())
		{
			pulsado_Visual_Mesas(true, true);
			return;
		}
            // This toggles the panel. Showing it hides the others first. Hiding it in vertical
            // mode brings back the initial working layout.
            if (!botoneraVisualMesas.isBotonera_visible()) {
                if (useLargeVisualTablesMode())
                    return;
				botonera_Ocultar_Botoneras();

                if (false == Globals.opt_montar_pantalla_horizontal) {
					logD("TPV","Mostrar_Botonera_Visual_Mesas vertical");
					// botonera_Ocultar_Botoneras just hid this panel, so this turns it on.
					botoneraVisualMesas.setVisibilityInternal(!botoneraVisualMesas.isBotonera_visible());
                } else {
                    botoneraFunctions.setVisibilityInternal(false);
                    botoneraVisualMesas.setVisibilityInternal(true);
                }
            } else {
                botonera_Ocultar_Botoneras();
                if (false == Globals.opt_montar_pantalla_horizontal) {
					botonera_Mostrar_Botonera_Inicial_de_Trabajo();
                }
            }
	}

	public static void botonera_Mostrar_Botonera_TYC()
	{
		botonera_Ocultar_Botoneras();

		if (false == Globals.opt_montar_pantalla_horizontal)

		{
			botoneraTYC.setVisibilityInternal(true);
		}
		else
		{
			botoneraFunctions.setVisibilityInternal(false);
			botoneraTYC.setVisibilityInternal(true);
		}
	}


	/**
	 * True only when the sell grid is visible together with at least one of items, functions or
	 * TYC.
	 */
	public static boolean botonera_PreguntaBotonerasActivas()
	{
		logD("TPV","Botoneras_Activas:");
		boolean resultado=false;
		resultado =(sellGrid.isSellGridVisible()&&
				(botoneraItems.isBotoneraVisible()
								||
				 botoneraFunctions.isBotonera_visible()||
				 botoneraFunctions.isBotonera_visible()||
				 botoneraTYC.isBotonera_visible()));
		return resultado;
	}



	public static void botonera_Mostrar_Botonera_Pad_Numerico(boolean paridad,boolean show_override,boolean show_sellgrid)
	{

		logD("TPV","Mostrar_Botonera_Pad_Numerico:");
		logD("TPV","Mostrar_Botonera_Pad_Numerico:"+paridad+"--"+Globals.show_modal_pad+"-->"+Globals.show_modal_pad_optional);
		logD("TPV","Mostrar_Botonera_Pad_Numerico:"+"Ultimo estado"+Globals.Ultimo_Estado);



		// The modal number screen is used only in vertical mode and never while a payment amount
		// is being requested. Any other case takes the inline pad path.
		if((Globals.show_modal_pad)&&(Globals.Ultimo_Estado!= Globals.Posicion_Actual.enm_pa_peticion_importe_pago)&&(Globals.opt_montar_pantalla_horizontal==false))
		{
				// When the modal pad is optional, it opens only if paridad is set.
				if((!Globals.show_modal_pad_optional)||paridad) {
					Intent intent = new Intent(activity, ScreenGetNumber.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("title", Tpv.mi_visor.currentVisorStringQuestion);
					activity.startActivity(intent);
				}
		}
        else
        {


			if (false == Globals.opt_montar_pantalla_horizontal) {
				if (show_sellgrid) {

					if(botoneraAdditives.isVisible()) {
						// These read the pad's visibility before the toggle below, so additives
						// and sell grid follow the pad's old state and items take the opposite.
						botoneraAdditives.setVisibility(Tpv.mi_Pad_Numerico.isBotonera_visible());
						sellGrid.setVisibilityInternal(Tpv.mi_Pad_Numerico.isBotonera_visible());
						botoneraItems.setVisibilityInternal(!Tpv.mi_Pad_Numerico.isBotonera_visible());
					}
					mi_Pad_Numerico.setVisibilityInternal(!mi_Pad_Numerico.isBotonera_visible());
				}
				else {
					Tpv.mi_Pad_Numerico.setVisibilityInternal(true);
				}


				// botonera_Ocultar_Botoneras also hides the pad, so show_override cancels the pad
				// visibility set just above.
				if (show_override)
					Tpv.botonera_Ocultar_Botoneras();
				else {
					logD("TPV","¿hay hueco para el padnumerico?");

					if(Globals.Ultimo_Estado==Globals.Posicion_Actual.enm_pa_peticion_importe_pago)
						sellGrid.setVisibilityInternal(true);
					else
					{
						// When the pad is visible and another panel is active, the sell grid gives
						// up its space. When the pad is hidden, the sell grid comes back.
						if(Tpv.mi_Pad_Numerico.isBotonera_visible())
						{
							if(Tpv.botonera_PreguntaBotonerasActivas())
							{
								sellGrid.setVisibilityInternal(false);
							}
						}
						else {
							if(!sellGrid.isSellGridVisible())
							sellGrid.setVisibilityInternal(true);
						}
					}
				}
			}
            

			Mostrar_Iconos_Formato_Vertical();

			if(false==Globals.opt_montar_pantalla_horizontal){
				AsyncTPVCallBack delegate = delegateTPV;
				if(delegate!=null)
				delegate.needResize();
			}
        }
	}

	/**
	 * Each view may be unset, so each one is checked separately.
	 */
	private static void hideLegacyQuickActionViews() {
		if (topButtonTable != null) topButtonTable.setVisibility(View.GONE);
		if (topButtonShowVisualTables != null) topButtonShowVisualTables.setVisibility(View.GONE);
		if (btn_la_cuenta != null) btn_la_cuenta.setVisibility(View.GONE);
		if (buttonCustomer != null) buttonCustomer.setVisibility(View.GONE);
		if (topButtonFunction != null) topButtonFunction.setVisibility(View.GONE);
	}

	/**
	 * getIdentifier returns 0 when no drawable has that name. A null activity or a blank name also
	 * falls back.
	 */
	private static int resolveQuickActionIconResource(String iconName) {
		if (activity == null || iconName == null || iconName.trim().isEmpty()) {
			return resolveQuickActionFallbackIconResource();
		}
		String resourceName = "drawable/" + iconName.trim();
		int resolved = activity.getResources().getIdentifier(resourceName, null, activity.getPackageName());
		return (resolved > 0) ? resolved : resolveQuickActionFallbackIconResource();
	}

	/**
	 * The modern default icon is used only if that drawable exists. Otherwise the classic
	 * empty-family button is used.
	 */
	private static int resolveQuickActionFallbackIconResource() {
		if (activity != null && Globals.useModernButtonStyle(activity)) {
			int modernFallback = activity.getResources().getIdentifier(
					"drawable/tpv_quick_action_default_icon",
					null,
					activity.getPackageName());
			if (modernFallback > 0) {
				return modernFallback;
			}
		}
		return R.drawable.botonera_azul_boton_familia_vacia;
	}

	private static boolean useAutonoposTpvButtonStyle() {
		return activity != null && Globals.useModernButtonStyle(activity);
	}

	/**
	 * Rounds to the nearest pixel, e.g. 3dp at density 1.5 gives 4.5 + 0.5, which is 5px. Without
	 * an activity, the dp value is returned as pixels.
	 */
	private static int dp(float value) {
		if (activity == null) {
			return (int) value;
		}
		return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
	}

	private static void styleVisorBackQuickActionButton() {
		if (buttonVisorBack == null) {
			return;
		}
		applyAutonoposHorizontalQuickActionMargin(buttonVisorBack, dp(8), dp(4));
		styleVisorQuickActionCard(
				buttonVisorBack,
				R.drawable.visor,
				activity.getResources().getString(R.string.visor_quick_action_visor));
	}

	private static void styleVisorQuickActionCard(View root, int iconResource, CharSequence label) {
		styleVisorQuickActionCard(root, iconResource, label, -1, -1);
	}

	private static void styleVisorQuickActionCard(
			View root,
			int iconResource,
			CharSequence label,
			int storedBackgroundColor,
			int storedIconColor) {
		if (!(root instanceof ViewGroup)) {
			return;
		}

		ViewGroup container = (ViewGroup) root;
		// A background of 0 selects the shared card drawable. The brand palette always forces that
		// card and the fixed text colour.
		int backgroundColor = resolveStoredQuickActionColor(storedBackgroundColor);
		int iconColor = resolveStoredQuickActionColor(storedIconColor);
		boolean restrictedPalette = activity.getResources().getBoolean(R.bool.uiUseBrandPalette);
		if (restrictedPalette) {
			backgroundColor = 0;
			iconColor = activity.getResources().getColor(R.color.ui_visor_action_text);
		}
		int textColor = activity.getResources().getColor(R.color.ui_visor_action_text);
		if (backgroundColor == 0) {
			root.setBackgroundResource(R.drawable.tpv_visor_quick_action_card);
		} else {
			GradientDrawable background = new GradientDrawable();
			background.setShape(GradientDrawable.RECTANGLE);
			background.setColor(backgroundColor);
			background.setCornerRadius(dp(6));
			// The border uses the fill darkened by 35 per channel.
			background.setStroke(dp(1), darkenQuickActionColor(backgroundColor));
			root.setBackground(background);
			if (iconColor == 0) {
				// Dark foreground on light backgrounds, white on dark ones.
				int luminance = (Color.red(backgroundColor) * 299)
						+ (Color.green(backgroundColor) * 587)
						+ (Color.blue(backgroundColor) * 114);
				// luminance / 1000 ranges over 0..255. Grey (200,200,200) gives 200, which is 155
				// or more, so it gets the dark colour. Pure blue gives 29, so it gets white.
				iconColor = (luminance / 1000) >= 155 ? Color.rgb(32, 51, 77) : Color.WHITE;
			}
		}
		root.setPadding(dp(3), dp(3), dp(3), dp(2));

		if (root instanceof LinearLayout) {
			((LinearLayout) root).setGravity(Gravity.CENTER);
		}

		// Children are found by position: child 0 is the icon Button and child 1 the label
		// TextView. Layouts without them are skipped.
		if (container.getChildCount() > 0 && container.getChildAt(0) instanceof Button) {
			Button icon = (Button) container.getChildAt(0);
			icon.setBackgroundResource(iconResource);
			if (icon.getBackground() != null) {
				// mutate keeps the colour filter from changing other views that share this
				// drawable.
				Drawable backgroundDrawable = icon.getBackground().mutate();
				boolean modernStyle = activity.getResources().getBoolean(R.bool.tpvButtonGridBaseModernStyle);
				if (modernStyle) {
					// Modern style shows the icon in its own colours.
					backgroundDrawable.clearColorFilter();
				} else {
					backgroundDrawable.setColorFilter(
							iconColor != 0 ? iconColor : textColor,
							PorterDuff.Mode.SRC_IN);
				}
			}
			icon.setMinWidth(0);
			icon.setMinHeight(0);
			icon.setPadding(0, 0, 0, 0);
			// The button shows only its drawable, so its text is cleared.
			icon.setText(R.string.noText);
		}

		if (container.getChildCount() > 1 && container.getChildAt(1) instanceof TextView) {
			TextView text = (TextView) container.getChildAt(1);
			text.setText(label);
			text.setGravity(Gravity.CENTER);
			text.setIncludeFontPadding(false);
			text.setMaxLines(2);
			text.setTextColor(iconColor != 0 ? iconColor : textColor);
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					activity.getResources().getDimension(R.dimen.ui_type_body_13sp));
			text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			text.setVisibility(View.VISIBLE);
			if (restrictedPalette) {
				Functions.fitButtonLabel(text);
			}
		}
	}

	/**
	 * -1 is also the int value of opaque white, so a stored pure white counts as "no color".
	 * Opaque ARGB values are negative ints and pass through. The result is always opaque, because
	 * Color.rgb drops the stored alpha.
	 */
	private static int resolveStoredQuickActionColor(int storedColor) {
		// -1 and the small values 0..4 mean "no stored color"
		if (storedColor == -1 || (storedColor >= 0 && storedColor < 5)) {
			return 0;
		}
		return Color.rgb(Color.red(storedColor), Color.green(storedColor), Color.blue(storedColor));
	}

	/**
	 * Example: (100,20,200) becomes (65,0,165). Channels never go below 0.
	 */
	private static int darkenQuickActionColor(int color) {
		return Color.rgb(
				Math.max(0, Color.red(color) - 35),
				Math.max(0, Color.green(color) - 35),
				Math.max(0, Color.blue(color) - 35));
	}

	/**
	 * Example with availableWidth 100px at density 2: innerWidth is 86, maxTextHeight is min(52,
	 * 64) = 52, maxIconSize is max(36, 50) = 50, and iconSize is min(50, 86 - 52 - 4) = 30.
	 * minIconSize only floors the cap, so the icon can still end up smaller than it.
	 */
	private static void resizeVisorQuickActionCardContent(View root, int availableWidth) {
		if (!(root instanceof ViewGroup) || availableWidth <= 0) {
			return;
		}

		ViewGroup container = (ViewGroup) root;
		int innerWidth = Math.max(1, availableWidth - dp(7));
		int maxTextHeight = Math.min(
				Math.round(availableWidth * 0.52f),
				Math.round(32f * activity.getResources().getDisplayMetrics().scaledDensity));
		int minIconSize = dp(18);
		int maxIconSize = Math.max(minIconSize, Math.round(availableWidth * 0.50f));
		int iconSize = Math.min(maxIconSize, Math.max(1, innerWidth - maxTextHeight - dp(2)));

		if (container.getChildCount() > 0 && container.getChildAt(0) instanceof Button) {
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
					iconSize,
					iconSize,
					0f);
			iconParams.gravity = Gravity.CENTER_HORIZONTAL;
			iconParams.setMargins(0, 0, 0, dp(1));
			container.getChildAt(0).setLayoutParams(iconParams);
		}

		if (container.getChildCount() > 1 && container.getChildAt(1) instanceof TextView) {
			TextView text = (TextView) container.getChildAt(1);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					maxTextHeight,
					0f);
			textParams.gravity = Gravity.CENTER_HORIZONTAL;
			text.setLayoutParams(textParams);
			text.setVisibility(View.VISIBLE);
			if (useAutonoposTpvButtonStyle()
					|| activity.getResources().getBoolean(R.bool.uiUseBrandPalette)
					|| activity.getResources().getBoolean(R.bool.visorVerticalPaddedHeader)) {
				Functions.fitButtonLabel(text);
			}
			// The visor button's label is set again after fitting.
			if (root == buttonVisorBack) {
				text.setText(activity.getResources().getString(R.string.visor_quick_action_visor));
			}
		}
	}

	/**
	 * Applies only in the modern button style. Top and bottom margins are always set to 0.
	 */
	private static void applyAutonoposHorizontalQuickActionMargin(View view, int left, int right) {
		if (view == null || !useAutonoposTpvButtonStyle()) {
			return;
		}
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
			marginParams.setMargins(left, 0, right, 0);
			view.setLayoutParams(layoutParams);
		}
	}

	private static void executeVisorQuickAction(final VisorQuickActionsConfig.QuickActionItem action) {
		if (action == null) {
			return;
		}

		// The visor is closed before any action runs.
		pulsado_visor(false);
		if ("__functions_panel__".equals(action.id)) {
			showFunctionScreen();
			return;
		}
		// This id opens the visual tables instead of running a function code.
		if ("200365".equals(action.id)) {
			pulsado_Visual_Mesas(true, true);
			if (!useLargeVisualTablesMode() && delegateTPV != null) {
				delegateTPV.needResize();
			}
			return;
		}

		// A null or blank function code does nothing.
		if (action.functionCode != null && !action.functionCode.trim().isEmpty()) {
			Funcion_Pulsada(action.functionCode.trim());
		}
	}

}
