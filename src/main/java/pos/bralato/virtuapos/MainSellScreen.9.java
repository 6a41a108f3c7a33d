package pos.bralato.virtuapos;

import DorroRex.AsyncResponse;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import controles.AsyncTPVCallBack;
import controles.TouchSaleAppearance;
import controles.Tpv;
import functions.Functions;

import pos.bralato.AppLocaleManager;
import pos.bralato.AppLog;
import pos.bralato.Globals;
import pos.bralato.localsync.TableLocalSyncManager;

public class MainSellScreen extends Activity implements AsyncResponse,
		AsyncTPVCallBack {

	private static String TAG = "MainSellScreen";
	private boolean ver_log = true;
	private final Handler tableSyncEscapeIndicatorHandler = new Handler(Looper.getMainLooper());
	private boolean tableSyncEscapeIndicatorRunning = false;
	private final Handler cableIndicatorFlashHandler = new Handler(Looper.getMainLooper());
	private int cableIndicatorFlashesLeft = 0;
	private boolean cableIndicatorFlashOn = false;
	private LinearLayout linearLayoutTPVContainer = null;
	private LinearLayout lly_visor = null;
	private HorizontalScrollView scrollViewVisor = null;
	private LinearLayout lly_botonera_funciones_escape = null;
	private LinearLayout lly_botonera_articulos = null;
	private LinearLayout lly_pad_numerico = null;
	private LinearLayout lly_Funciones_total = null;
	private LinearLayout buttonEscape = null;
	private LinearLayout topButtonVisorBack = null;
	private LinearLayout buttonTotal = null;

	private void insetSellControlBackground(View view) {
		int inset = getResources().getDimensionPixelSize(R.dimen.ui_sale_control_inset);
		// A zero inset, a null view or a missing background leaves the view untouched. Each call
		// wraps the current background, so the inset builds up if it is applied twice to the same
		// view.
		if (inset == 0 || view == null || view.getBackground() == null) {
			return;
		}
		InsetDrawable background = new InsetDrawable(view.getBackground(), inset, inset, inset, inset);
		view.setBackground(background);
	}

	private void applyModernNavButtonsRecursive(ViewGroup root) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			int id = child.getId();
			// The whole view tree is searched, and only the four navigation ids are restyled. The
			// text color changes only when the brand palette is on.
			if (id == R.id.buttonStart || id == R.id.buttonPrevious || id == R.id.buttonNext || id == R.id.buttonBack) {
				child.setBackgroundResource(R.drawable.modern_nav_button_bg);
				if (getResources().getBoolean(R.bool.uiUseBrandPalette) && child instanceof TextView) {
					((TextView) child).setTextColor(getResources().getColor(R.color.ui_text));
				}
			}
			if (child instanceof ViewGroup) {
				applyModernNavButtonsRecursive((ViewGroup) child);
			}
		}
	}

	private int cableIndicatorColor(boolean connected) {
		// The flash color takes precedence over the connection state while a flash is on.
		if (cableIndicatorFlashOn) {
			return getResources().getColor(R.color.ui_connection_flash);
		}
		if (connected) {
			return getResources().getColor(R.color.ui_connection_active);
		}
		return getResources().getColor(R.color.ui_connection_inactive);
	}

	private void startCableIndicatorFlash() {
		// Any pending run is removed before starting, so repeated calls restart the count of 4
		// instead of overlapping an earlier sequence.
		cableIndicatorFlashesLeft = 4;
		cableIndicatorFlashHandler.removeCallbacks(cableIndicatorFlashRunnable);
		cableIndicatorFlashRunnable.run();
	}

	private void updateVerticalCableIndicatorLine(boolean connected) {
		// The line is drawn only in portrait mounting, where topButtonVisorBack exists.
		if (Globals.opt_montar_pantalla_horizontal || topButtonVisorBack == null) {
			return;
		}
		GradientDrawable line = new GradientDrawable();
		line.setShape(GradientDrawable.RECTANGLE);
		line.setColor(Color.TRANSPARENT);
		line.setStroke(dp(3), cableIndicatorColor(connected));
		line.setCornerRadius(getResources().getDimension(R.dimen.ui_radius_6dp));
		topButtonVisorBack.setForeground(line);
		topButtonVisorBack.setContentDescription(getString(connected ? R.string.tpv_horizontal_cable_connected : R.string.tpv_horizontal_cable_disconnected));
	}

	private void applyHorizontalTabletRedesignLayout() {
		if (!useHorizontalTabletRedesign()) {
			return;
		}
		int bottomHeight = compactHorizontalTopArea();
		// Order matters: the bottom height comes from compacting the top area, and 0 means nothing
		// below is resized.
		fillHorizontalBottomArea(bottomHeight);
		arrangeHorizontalActionColumn(lly_botonera_funciones_escape);
		arrangeHorizontalTotalsColumn(lly_Funciones_total);
	}

	private int compactHorizontalTopArea() {
		if (linearLayoutTPVContainer == null || Functions.currentMonitorCellSize == null || linearLayoutTPVContainer.getChildCount() < 2) {
			return 0;
		}
		View top = linearLayoutTPVContainer.getChildAt(0);
		View bottom = linearLayoutTPVContainer.getChildAt(1);
		// The top area is five monitor cell rows tall. Before the first layout pass getHeight() is
		// 0, so the monitor height is used instead.
		int topHeight = Functions.currentMonitorCellSize.y * 5;
		int currentHeight = linearLayoutTPVContainer.getHeight();
		if (currentHeight <= 0 && Functions.currentMonitorSize != null) {
			currentHeight = Functions.currentMonitorSize.y;
		}
		int bottomHeight = currentHeight > topHeight ? currentHeight - topHeight : 0;
		LinearLayout.LayoutParams topParams = top.getLayoutParams() instanceof LinearLayout.LayoutParams
				? (LinearLayout.LayoutParams) top.getLayoutParams()
				: new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, topHeight);
		topParams.height = topHeight;
		// Weight is cleared so the fixed height is not overridden by LinearLayout weight
		// distribution.
		topParams.weight = 0;
		top.setLayoutParams(topParams);
		LinearLayout.LayoutParams bottomParams = bottom.getLayoutParams() instanceof LinearLayout.LayoutParams
				? (LinearLayout.LayoutParams) bottom.getLayoutParams()
				: new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1);
		// With no usable height the bottom area falls back to weight 1, so it still fills whatever
		// the top leaves.
		if (bottomHeight > 0) {
			bottomParams.height = bottomHeight;
			bottomParams.weight = 0;
		} else {
			bottomParams.height = 0;
			bottomParams.weight = 1;
		}
		bottom.setLayoutParams(bottomParams);
		linearLayoutTPVContainer.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		return bottomHeight;
	}

	/*
	 * Aplica la altura restante del area inferior a los paneles de articulos,
	 * teclado numerico y totales.
	 */
	private void fillHorizontalBottomArea(int height) {
		if (height <= 0) {
			return;
		}
		setHorizontalBottomChildHeight(lly_botonera_articulos, height);
		setHorizontalBottomChildHeight(lly_pad_numerico, height);
		setHorizontalBottomChildHeight(lly_Funciones_total, height);
	}

	private void setHorizontalBottomChildHeight(View child, int height) {
		if (child == null || height <= 0) {
			return;
		}
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
		}
		params.height = height;
		if (params instanceof LinearLayout.LayoutParams) {
			((LinearLayout.LayoutParams) params).weight = 0;
		}
		child.setLayoutParams(params);
	}

	/*
	 * Los botones visibles de la columna de acciones quedan cuadrados y el espacio
	 * sobrante se reparte como margen inferior entre ellos.
	 */
	private void arrangeHorizontalActionColumn(LinearLayout column) {
		if (column == null) {
			return;
		}
		int visibleChildCount = 0;
		for (int i = 0; i < column.getChildCount(); i++) {
			View child = column.getChildAt(i);
			// INVISIBLE children would still take space in the LinearLayout, so they are made GONE
			// before visible ones are counted.
			if (child.getVisibility() == View.INVISIBLE) {
				child.setVisibility(View.GONE);
			}
			if (child.getVisibility() == View.VISIBLE) {
				visibleChildCount++;
			}
		}
		if (visibleChildCount == 0) {
			return;
		}
		// The declared size is tried before the measured one here, while the totals column checks
		// the measured size first.
		int width = resolveDimensionFromView(column, true);
		int height = resolveDimensionFromView(column, false);
		if (width <= 0 && Functions.currentMonitorCellSize != null) {
			width = Functions.currentMonitorCellSize.x;
		}
		if (height <= 0 && Functions.currentMonitorCellSize != null) {
			height = Functions.currentMonitorCellSize.y * 5;
		}
		if (width <= 0 || height <= 0) {
			return;
		}
		// Buttons stay square, limited by both the column width and an even share of the height.
		// Example: width 120, height 501, 3 visible gives min(120, 167) = 120, 360 used, 141
		// spare, 2 gaps of 70 with a remainder of 1.
		int buttonSize = Math.max(1, Math.min(width, height / visibleChildCount));
		int usedHeight = buttonSize * visibleChildCount;
		int extraSpace = Math.max(0, height - usedHeight);
		int gapCount = Math.max(0, visibleChildCount - 1);
		int baseGap = gapCount > 0 ? extraSpace / gapCount : 0;
		int gapRemainder = gapCount > 0 ? extraSpace % gapCount : 0;
		column.setGravity(Gravity.NO_GRAVITY);
		column.setPadding(0, 0, 0, 0);
		int visibleIndex = 0;
		for (int i = 0; i < column.getChildCount(); i++) {
			View child = column.getChildAt(i);
			if (child.getVisibility() != View.VISIBLE) {
				continue;
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
			params.weight = 0;
			params.gravity = Gravity.CENTER_HORIZONTAL;
			// Only the gaps between buttons get a margin, so the last visible button has none. The
			// first gapRemainder gaps get one extra pixel, so the margins add up exactly to
			// extraSpace (71 + 70 = 141 above).
			if (visibleIndex < gapCount) {
				params.bottomMargin = baseGap + (visibleIndex < gapRemainder ? 1 : 0);
			}
			child.setMinimumHeight(0);
			child.setLayoutParams(params);
			arrangeHorizontalActionButtonContent(child, buttonSize, buttonSize, false);
			visibleIndex++;
		}
	}

	/*
	 * Reparte la altura de la columna de totales entre sus botones visibles. El
	 * boton TOTAL (o, si no esta visible, el ultimo boton visible) recibe la altura
	 * sobrante. Con la apariencia tactil horizontal, TOTAL ocupa la altura que
	 * dejan dos cuartos de la columna y el resto un cuarto cada uno.
	 */
	private void arrangeHorizontalTotalsColumn(LinearLayout column) {
		if (column == null) {
			return;
		}
		// TOTAL is forced visible before counting, so it always receives a share when it belongs
		// to this column.
		if (buttonTotal != null && buttonTotal.getParent() == column) {
			buttonTotal.setVisibility(View.VISIBLE);
		}
		int visibleChildCount = 0;
		for (int i = 0; i < column.getChildCount(); i++) {
			View child = column.getChildAt(i);
			if (child.getVisibility() == View.INVISIBLE) {
				child.setVisibility(View.GONE);
			}
			if (child.getVisibility() == View.VISIBLE) {
				visibleChildCount++;
			}
		}
		if (visibleChildCount == 0) {
			return;
		}
		View totalButton = null;
		if (buttonTotal != null && buttonTotal.getParent() == column && buttonTotal.getVisibility() == View.VISIBLE) {
			totalButton = buttonTotal;
		} else {
			// Without a visible TOTAL, the last visible child takes the leftover height.
			for (int i = column.getChildCount() - 1; i >= 0; i--) {
				if (column.getChildAt(i).getVisibility() == View.VISIBLE) {
					totalButton = column.getChildAt(i);
					break;
				}
			}
		}
		int width = column.getWidth();
		int height = column.getHeight();
		if (width <= 0) {
			width = resolveDimensionFromView(column, true);
		}
		if (height <= 0) {
			height = resolveDimensionFromView(column, false);
		}
		if (width <= 0 && Functions.currentMonitorCellSize != null) {
			width = Functions.currentMonitorCellSize.x;
		}
		if (height <= 0) {
			return;
		}
		boolean useTouchStack = TouchSaleAppearance.enabled(this)
				&& Globals.opt_montar_pantalla_horizontal
				&& findViewById(R.id.touchHorizontalConSin) != null;
		if (useTouchStack) {
			int baseHeight = Math.max(1, height / 4);
			for (int i = 0; i < column.getChildCount(); i++) {
				View child = column.getChildAt(i);
				if (child.getVisibility() != View.VISIBLE) continue;
				// TOTAL gets the height left after two quarters, and every other visible button
				// gets a quarter. Example: height 400 gives 100 each and 200 for TOTAL. Sizing
				// depends on child == buttonTotal, not on the fallback totalButton.
				int buttonHeight = child == buttonTotal ? height - baseHeight * 2 : baseHeight;
				child.setMinimumHeight(0);
				child.setLayoutParams(new LinearLayout.LayoutParams(width, buttonHeight));
			}
			TextView totalLabel = (TextView) findViewById(R.id.btn_totalEx);
			if (totalLabel != null) {
				totalLabel.setText(R.string.touch_horizontal_total);
				totalLabel.setMaxLines(2);
			}
			// The touch layout returns early, so gravity, padding and the inner image/label sizing
			// below are not applied in that case.
			return;
		}
		// Integer division leaves a remainder, which all goes to the total button. Example: height
		// 500 with 3 visible gives 166 each, and 166 + 2 = 168 for TOTAL.
		int baseHeight = Math.max(1, height / visibleChildCount);
		int usedHeight = baseHeight * visibleChildCount;
		int extraHeight = Math.max(0, height - usedHeight);
		column.setGravity(Gravity.NO_GRAVITY);
		column.setPadding(0, 0, 0, 0);
		for (int i = 0; i < column.getChildCount(); i++) {
			View child = column.getChildAt(i);
			if (child.getVisibility() != View.VISIBLE) {
				continue;
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, baseHeight);
			params.weight = 0;
			params.gravity = Gravity.CENTER_HORIZONTAL;
			if (child == totalButton) {
				params.height += extraHeight;
			}
			child.setMinimumHeight(0);
			child.setLayoutParams(params);
			arrangeHorizontalActionButtonContent(child, width, params.height, true);
		}
	}

	/**
	 * Ajusta el primer hijo (imagen) y el segundo (etiqueta) de un boton horizontal.
	 * Con etiqueta visible, la etiqueta ocupa un tercio de la altura salvo que
	 * allowFullHeight permita que la imagen use casi toda la altura; sin etiqueta,
	 * la imagen ocupa todo el boton.
	 */
	private void arrangeHorizontalActionButtonContent(View button, int width, int height, boolean allowFullHeight) {
		if (!(button instanceof LinearLayout) || width <= 0 || height <= 0) {
			return;
		}
		LinearLayout content = (LinearLayout) button;
		if (content.getChildCount() == 0) {
			return;
		}
		android.view.View image = content.getChildAt(0);
		android.view.View label = content.getChildCount() > 1 ? content.getChildAt(1) : null;
		boolean hasLabel = label != null && label.getVisibility() != android.view.View.GONE;
		int imageSize;
		int labelHeight;
		if (!hasLabel || allowFullHeight) {
			// With a label and allowFullHeight, the image is capped at height - 1 so the label
			// keeps at least one pixel. Example: width 100, height 168 gives a 100 px image and a
			// 68 px label.
			imageSize = hasLabel ? Math.min(width, Math.max(1, height - 1)) : Math.min(width, height);
			labelHeight = hasLabel ? Math.max(1, height - imageSize) : 0;
		} else {
			// Example: width 120, height 120 gives a 40 px label and an 80 px image.
			labelHeight = Math.max(1, height / 3);
			imageSize = Math.max(1, Math.min(width, height - labelHeight));
		}
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
		imageParams.weight = 0;
		imageParams.gravity = Gravity.CENTER_HORIZONTAL;
		image.setLayoutParams(imageParams);
		if (hasLabel) {
			LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					labelHeight);
			labelParams.weight = 0;
			label.setLayoutParams(labelParams);
		}
	}

	/**
	 * A declared size is used only when it is positive, since MATCH_PARENT and WRAP_CONTENT are
	 * negative constants. The measured size comes next, and 0 means unknown.
	 */
	private int resolveDimensionFromView(View view, boolean horizontal) {
		if (view == null) {
			return 0;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			int declared = horizontal ? params.width : params.height;
			if (declared > 0) {
				return declared;
			}
		}
		int measured = horizontal ? view.getWidth() : view.getHeight();
		if (measured > 0) {
			return measured;
		}
		return 0;
	}

	private void resizeHorizontalVisorQuickActionsToVisorHeight() {
		if (!Globals.opt_montar_pantalla_horizontal) {
			return;
		}
		// The quick actions follow the visor height, falling back to one cell row.
		int targetHeight = resolveDimensionFromView(lly_visor, false);
		if (targetHeight <= 0 && Functions.currentMonitorCellSize != null) {
			targetHeight = Functions.currentMonitorCellSize.y;
		}
		if (targetHeight <= 0) {
			return;
		}
		setViewHeight(scrollViewVisor, targetHeight);
		setViewHeight(Tpv.visorQuickActionsContainer, targetHeight);
		setViewHeight(Tpv.visorQuickDynamicActionsContainer, targetHeight);
		// The back button is kept square at the visor height.
		setViewSize(topButtonVisorBack, targetHeight, targetHeight);
		resizeVisorQuickDynamicActions(targetHeight);
		Tpv.resizeConfiguredVisorQuickActions();
	}

	private void resizeVisorQuickDynamicActions(int size) {
		if (Tpv.visorQuickDynamicActionsContainer == null) {
			return;
		}
		for (int i = 0; i < Tpv.visorQuickDynamicActionsContainer.getChildCount(); i++) {
			View action = Tpv.visorQuickDynamicActionsContainer.getChildAt(i);
			setViewSize(action, size, size);
		}
	}

	private void startTableSyncEscapeIndicator() {
		if (buttonEscape == null) {
			return;
		}
		updateEscapeTableSyncIndicator();
		// The flag keeps a second delayed post from being queued. The first refresh is immediate
		// and the next one is 3000 ms later.
		if (!tableSyncEscapeIndicatorRunning) {
			tableSyncEscapeIndicatorRunning = true;
			tableSyncEscapeIndicatorHandler.postDelayed(tableSyncEscapeIndicatorRunnable, 3000);
		}
	}

	private void stopTableSyncEscapeIndicator() {
		// The flag is cleared together with the pending callback, so a later start posts again.
		tableSyncEscapeIndicatorRunning = false;
		tableSyncEscapeIndicatorHandler.removeCallbacks(tableSyncEscapeIndicatorRunnable);
	}

	private void updateEscapeTableSyncIndicator() {
		if (buttonEscape == null) {
			return;
		}
		int color = TableLocalSyncManager.getEscapeIndicatorColor(this);
		String status = TableLocalSyncManager.getEscapeIndicatorStatus(this);
		updateHorizontalCableLogoIndicator();
		// An empty status falls back to the plain escape label.
		buttonEscape.setContentDescription(status.equals("")? getString(R.string.btn_escapa) : getString(R.string.escape_status_description, status));
		// A transparent color removes the indicator frame entirely instead of drawing an invisible
		// stroke.
		buttonEscape.setForeground(color == Color.TRANSPARENT ? null : buildEscapeIndicatorDrawable(color));
	}

	private GradientDrawable buildEscapeIndicatorDrawable(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(Color.TRANSPARENT);
		drawable.setStroke(dp(4), color);
		drawable.setCornerRadius(getResources().getDimension(R.dimen.ui_radius_5dp));
		return drawable;
	}

	/**
	 * Example: at density 1.5, dp(3) = round(4.5) = 5 px and dp(4) = 6 px.
	 */
	private int dp(int value) {
		float density = getResources().getDisplayMetrics().density;
		return Math.round(value * density);
	}

	private void setViewHeight(View view, int height) {
		if (view == null || height <= 0) {
			return;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Without existing params, the view gets WRAP_CONTENT width and the requested height.
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
		} else {
			params.height = height;
			if (params instanceof LinearLayout.LayoutParams) {
				((LinearLayout.LayoutParams) params).weight = 0;
			}
		}
		view.setLayoutParams(params);
	}

	private void setViewSize(View view, int width, int height) {
		if (view == null || width <= 0 || height <= 0) {
			return;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(width, height);
		} else {
			params.width = width;
			params.height = height;
			if (params instanceof LinearLayout.LayoutParams) {
				((LinearLayout.LayoutParams) params).weight = 0;
			}
		}
		view.setLayoutParams(params);
	}

	// Cambio de configuracion //
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The locale is reapplied before the resize, so any text set during resizeMainScreen uses
		// it.
		AppLocaleManager.apply(this);
		if (ver_log)
			AppLog.d(TAG, "Cambio de configuracion ");
		/* Se pone horizontal si optMontarPantallaHorizontal */
		if (Globals.opt_montar_pantalla_horizontal == true)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		resizeMainScreen();
	}

	/**
	 * Metodo publico para cambiar el aspecto y la funcionalidad de los botones
	 * superiores
	 * 
	 */
	public void toggleFunctions() {
		// The blocking flag is cleared before Tpv.pulsado_visor runs. It is set again only in the
		// visible case and left cleared otherwise.
		if (Tpv.mi_visor.isVisible()) {
			Globals.visorFunctionBlocked = false;
			Tpv.pulsado_visor(true);
			Globals.visorFunctionBlocked = true;
		} else {
			Globals.visorFunctionBlocked = false;
			Tpv.pulsado_visor(false);
		}
	}

}
