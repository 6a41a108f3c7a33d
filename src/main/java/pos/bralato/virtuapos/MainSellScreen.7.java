package pos.bralato.virtuapos;

import DorroRex.AsyncResponse;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import controles.AsyncTPVCallBack;
import controles.TouchFamilyShortcuts;
import controles.TouchSaleAppearance;
import controles.Tpv;
import functions.Functions;
import pos.bralato.Globals;
import pos.bralato.testcontrol.DemoTargetRegistry;

public class MainSellScreen extends Activity implements AsyncResponse, AsyncTPVCallBack {
	private LinearLayout lly_visor = null;
	private HorizontalScrollView scrollViewVisor = null;  //scroll para ver se accede a todo el visor
	private FrameLayout lly_grid_items_venta = null;
	private LinearLayout lly_botonera_funciones_escape = null;
	private LinearLayout lly_botonera_multi_precios = null;
	private LinearLayout lly_botonera_articulos = null;
	private LinearLayout lly_botonera_funciones = null;
	private LinearLayout lly_pad_numerico = null;
	private LinearLayout lly_Funciones_total = null;
	private View horizontalWorkspace = null;
	private View horizontalArticleTopGuideline = null;
	private View horizontalContentEndGuideline = null;
	private View horizontalFunctionStartGuideline = null;
	private View horizontalRightControlsTopGuideline = null;
	private View horizontalExitButton = null;
	private View horizontalLogoButton = null;
	private View horizontalFxButton = null;
	private LinearLayout horizontalFunctionBody = null;
	private FrameLayout horizontalFunctionStack = null;
	private TouchFamilyShortcuts touchFamilyShortcuts = null;
	private LinearLayout horizontalPadHeader = null;
	private LinearLayout horizontalRightControlsBody = null;
	private View touchCalculatorToggle = null;
	private boolean touchCalculatorCollapsed = false;
	private LinearLayout horizontalUtilityColumn = null;
	private View horizontalAdditivesButton = null;
	private View horizontalTablePlaceholder = null;
	private View horizontalArrowUp = null;
	private View horizontalArrowDown = null;
	private View horizontalCompactEscape = null;
	private View horizontalCompactTable = null;
	private boolean horizontalRowsExpanded = false;
	private boolean horizontalColumnsExpanded = false;
	private int lastHorizontalItemsRows = -1;
	private int lastHorizontalItemsCols = -1;
	private int lastHorizontalFunctionsRows = -1;
	private int lastHorizontalFunctionsCols = -1;
	private LinearLayout buttonEscape = null;
	private LinearLayout topButtonVisorBack = null;
	private LinearLayout topButtonTable = null;
	private LinearLayout buttonDelete = null;
	private LinearLayout buttonSubtotal = null;
	private LinearLayout buttonTotal = null;

	private void setupHorizontalWindowsControls() {
		// Does nothing unless the horizontal tablet layout is in use and its workspace exists.
		if (!useHorizontalTabletRedesign() || horizontalWorkspace == null) return;
		if (touchCalculatorToggle != null) {
			touchCalculatorToggle.setVisibility(hasTouchCalculatorToggle() ? View.VISIBLE : View.GONE);
		}
		// Toggling the calculator changes no grid size, so no page rebuild is asked for.
		if (hasTouchCalculatorToggle()) touchCalculatorToggle.setOnClickListener(view -> {
			touchCalculatorCollapsed = !touchCalculatorCollapsed;
			applyHorizontalWindowsLayout(false);
		});
		if (hasTouchCalculatorToggle()) DemoTargetRegistry.register(
				"touch_nav:toggle_calculator", touchCalculatorToggle, "Mostrar / ocultar calculadora");
		if (lly_Funciones_total != null) lly_Funciones_total.addOnLayoutChangeListener(
				new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom,
							int oldLeft, int oldTop, int oldRight, int oldBottom) {
						// Only a change of size matters; a move with the same size is ignored.
						if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
							// Posted so the column is rearranged after the current layout pass
							// rather than during it.
							v.post(new Runnable() {
								@Override
								public void run() {
									arrangeHorizontalTotalsColumn(lly_Funciones_total);
								}
							});
						}
					}
				});
		if (horizontalExitButton != null) horizontalExitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tpv.Funcion_Pulsada("900910");
			}
		});
		if (horizontalLogoButton != null) horizontalLogoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sent back to the start before the column count changes.
				returnHorizontalArticleGridToStart();
				horizontalColumnsExpanded = !horizontalColumnsExpanded;
				applyHorizontalWindowsLayout(true);
				// Called after the layout has been applied so it sees the new column state.
				resizeMainScreen();
			}
		});
		if (horizontalFxButton != null) {
			horizontalFxButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					executeHorizontalFunctionFromVisor();
				}
			});
			DemoTargetRegistry.register("fx", horizontalFxButton, "Fx");
		}
		if (horizontalAdditivesButton != null) horizontalAdditivesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tpv.Funcion_Pulsada("300050");
			}
		});
		View withWithout = findViewById(R.id.touchHorizontalConSin);
		// When active, the with/without control takes the place of the additives button.
		if (TouchSaleAppearance.enabled(this) && Globals.opt_montar_pantalla_horizontal && withWithout != null) {
			horizontalAdditivesButton.setVisibility(View.GONE);
			withWithout.setOnClickListener(view -> Tpv.botoneraAdditives.Pulsado_con_sin(false));
			TouchSaleAppearance.syncWithWithout();
			DemoTargetRegistry.register("control:with_without", withWithout, "Con/Sin");
			insetSellControlBackground(withWithout);
		}
		// Forwards to the main escape button so both share one handler.
		if (horizontalCompactEscape != null && buttonEscape != null) horizontalCompactEscape.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						buttonEscape.performClick();
					}
				});
		View.OnClickListener tableClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tpv.Funcion_Pulsada("mesa");
			}
		};
		if (horizontalTablePlaceholder != null) horizontalTablePlaceholder.setOnClickListener(tableClick);
		if (horizontalCompactTable != null) horizontalCompactTable.setOnClickListener(tableClick);
		if (horizontalArrowUp != null) horizontalArrowUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// false scrolls up a page and true scrolls down.
				if (Tpv.sellGrid != null) Tpv.sellGrid.scrollPage(false);
			}
		});
		if (horizontalArrowDown != null) horizontalArrowDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Tpv.sellGrid != null) Tpv.sellGrid.scrollPage(true);
			}
		});
		if (isTouchRelocatedVisor()) {
			// Family shortcuts are built only when the toggle exists in the article panel.
			Button functionsToggle = (Button) lly_botonera_articulos.findViewById(R.id.touchFunctionsToggle);
			if (functionsToggle != null) touchFamilyShortcuts = new TouchFamilyShortcuts(
					this, horizontalFunctionStack, Tpv.botoneraItems, functionsToggle, buttonEscape);
		}
		updateHorizontalCableLogoIndicator();
	}

	private void registerMainScreenDemoTargets() {
		// Some keys are registered for more than one view that fills the same role, such as the
		// visor scroll view and the visor itself.
		DemoTargetRegistry.register("screen:workspace", horizontalWorkspace, "Pantalla de venta");
		DemoTargetRegistry.register("screen:sale_lines", lly_grid_items_venta, "L\u00edneas de venta");
		DemoTargetRegistry.register("screen:visor", scrollViewVisor, "Visor");
		DemoTargetRegistry.register("screen:visor", lly_visor, "Visor");
		DemoTargetRegistry.register("screen:functions", horizontalFunctionStack, "Funciones");
		DemoTargetRegistry.register("screen:functions", lly_botonera_funciones, "Funciones");
		DemoTargetRegistry.register("screen:articles", lly_botonera_articulos, "Art\u00edculos");
		DemoTargetRegistry.register("screen:keypad", lly_pad_numerico, "Teclado num\u00e9rico");
		DemoTargetRegistry.register("screen:totals", lly_Funciones_total, "Subtotal y Total");
		DemoTargetRegistry.register("screen:fixed_actions", lly_botonera_funciones_escape, "Acciones fijas");
		DemoTargetRegistry.register("screen:utility", horizontalUtilityColumn, "Controles auxiliares");
		DemoTargetRegistry.register("control:escape", buttonEscape, "Salir");
		DemoTargetRegistry.register("control:escape", horizontalCompactEscape, "Salir");
		DemoTargetRegistry.register("control:table", topButtonTable, "Mesa");
		DemoTargetRegistry.register("control:table", horizontalTablePlaceholder, "Mesa");
		DemoTargetRegistry.register("control:table", horizontalCompactTable, "Mesa");
		DemoTargetRegistry.register("control:subtotal", buttonSubtotal, "Subtotal");
		DemoTargetRegistry.register("control:total", buttonTotal, "Total");
		DemoTargetRegistry.register("control:delete", buttonDelete, "Borrar");
		DemoTargetRegistry.registerAlias("control:fx", horizontalFxButton, "Fx");
		DemoTargetRegistry.register("control:additives", horizontalAdditivesButton, "Aditivos");
		DemoTargetRegistry.register("control:exit", horizontalExitButton, "Cerrar programa");
		DemoTargetRegistry.register("control:layout", horizontalLogoButton, "Cambiar distribuci\u00f3n");
		DemoTargetRegistry.register("control:sale_up", horizontalArrowUp, "Subir l\u00edneas");
		DemoTargetRegistry.register("control:sale_down", horizontalArrowDown, "Bajar l\u00edneas");
		DemoTargetRegistry.register("control:visor_back", topButtonVisorBack, "Volver al visor");
	}

	private void applyHorizontalWindowsLayout(boolean hasGridSizeChanged) {
		if (!useHorizontalTabletRedesign() || horizontalWorkspace == null) return;
		if (horizontalExitButton != null) horizontalExitButton.setVisibility(!isTouchRelocatedVisor() && !horizontalColumnsExpanded ? View.VISIBLE : View.GONE);
		if (lly_pad_numerico != null) lly_pad_numerico.setVisibility(horizontalColumnsExpanded ? View.GONE : View.VISIBLE);
		int buttonSize = applyHorizontalSquareGeometry();
		configureHorizontalFunctionBody(buttonSize);
		int itemsRows = expandedGridDimension(Globals.botoneraItemsRows, horizontalRowsExpanded);
		int itemsCols = expandedGridDimension(Globals.botoneraItemsCols, horizontalColumnsExpanded);
		int functionsRows = Math.max(1, Globals.botoneraFunctionsRows);
		int functionsCols = Math.max(1, Globals.botoneraFunctionsCols);
		// With expanded rows the function grid has less room, so its columns are halved, and its
		// rows too when columns are also expanded.
		if (horizontalRowsExpanded) {
			functionsCols = halvedGridDimension(functionsCols);
			if (horizontalColumnsExpanded) functionsRows = halvedGridDimension(functionsRows);
		}
		// The last sizes start at -1, so the first call always counts as a change.
		boolean gridSizeChanged = itemsRows != lastHorizontalItemsRows
				|| itemsCols != lastHorizontalItemsCols
				|| functionsRows != lastHorizontalFunctionsRows
				|| functionsCols != lastHorizontalFunctionsCols;
		if (Tpv.botoneraItems != null) {
			Tpv.botoneraItems.setRowsCols(itemsRows, itemsCols);
			Tpv.botoneraItems.setHorizontalLayoutToggleState(horizontalRowsExpanded);
		}
		if (Tpv.botoneraFunctions != null) Tpv.botoneraFunctions.setRowsCols(functionsRows, functionsCols);
		// Pages are rebuilt only when the caller asks for it and a size really differs from the
		// previous call.
		if (hasGridSizeChanged && gridSizeChanged) {
			if (Tpv.botoneraItems != null) Tpv.botoneraItems.refreshCurrentPage();
			if (Tpv.botoneraFunctions != null) Tpv.botoneraFunctions.mountFuntionsGroups();
		}
		// The sizes are stored even when no rebuild was done, so the next call compares against
		// them.
		lastHorizontalItemsRows = itemsRows;
		lastHorizontalItemsCols = itemsCols;
		lastHorizontalFunctionsRows = functionsRows;
		lastHorizontalFunctionsCols = functionsCols;
		updateHorizontalCableLogoIndicator();
		horizontalWorkspace.requestLayout();
		// Runs after the requested layout so the geometry is worked out again from the real
		// measured sizes; the first pass above may have used fallback sizes.
		horizontalWorkspace.post(new Runnable() {
			@Override
			public void run() {
				int resizedButtonSize = applyHorizontalSquareGeometry();
				configureHorizontalFunctionBody(resizedButtonSize);
				arrangeHorizontalActionColumn(lly_botonera_funciones_escape);
				arrangeHorizontalTotalsColumn(lly_Funciones_total);
				applyNumericPadTypography();
				applyHorizontalUtilityTypography();
				if (Tpv.mi_visor != null) Tpv.mi_visor.resizeObjects();
				if (Tpv.botoneraItems != null) Tpv.botoneraItems.resizeObjects(null);
				if (Tpv.botoneraFunctions != null) Tpv.botoneraFunctions.resizeObjects(null);
				if (touchFamilyShortcuts != null) touchFamilyShortcuts.resize();
			}
		});
	}

	private int expandedGridDimension(int baseSize, boolean expanded) {
		int normalSize = Math.max(1, baseSize);
		if (!expanded) return normalSize;
		// Expanded size is 1.5 times the normal size but always at least one more, e.g. 1 gives 2
		// and 4 gives 6; a base of 0 or less counts as 1.
		return Math.max(normalSize + 1, Math.round(normalSize * 1.5f));
	}

	private int halvedGridDimension(int expandedSize) {
		// Halves with rounding and never goes below 1, e.g. 5 gives 3, 3 gives 2, 1 gives 1.
		return Math.max(1, Math.round(Math.max(1, expandedSize) * 0.5f));
	}

	private int applyHorizontalSquareGeometry() {
		int screenWidth = horizontalWorkspace == null ? 0 : horizontalWorkspace.getWidth();
		int screenHeight = horizontalWorkspace == null ? 0 : horizontalWorkspace.getHeight();
		// Before the first layout pass the workspace reports 0, so the monitor size is used
		// instead; if neither is known the method returns 0 and changes nothing.
		if (screenWidth <= 0 && Functions.currentMonitorSize != null) screenWidth = Functions.currentMonitorSize.x;
		if (screenHeight <= 0 && Functions.currentMonitorSize != null) screenHeight = Functions.currentMonitorSize.y;
		if (screenWidth <= 0 || screenHeight <= 0) return 0;

		// The layout is built on square cells of a tenth of the workspace height.
		int unit = Math.max(1, screenHeight / 10);
		int functionBodyHeight = unit * 4;
		// Keeps the functions area at least one pixel taller than the body so visorHeight stays
		// positive on short screens.
		int functionsHeight = Math.max(functionBodyHeight + 1, screenHeight - unit * 5);
		int visorHeight = Math.max(1, functionsHeight - functionBodyHeight);
		int functionEnd = screenWidth / 2;
		// Normally five units are kept on the right for the pad, totals and utility column; with
		// expanded columns the pad is hidden, so only two are kept.
		int contentEnd = Math.max(0, screenWidth - (horizontalColumnsExpanded ? 2 : 5) * unit);
		int expandedArticleTop = horizontalRowsExpanded ? visorHeight : functionsHeight;
		int rightControlsTop = functionsHeight + (isTouchVisorAboveSaleLines() ? unit : 0);
		int calculatorHeight = 0;
		if (hasTouchCalculatorToggle()) {
			calculatorHeight = getResources().getDimensionPixelSize(R.dimen.touch_calculator_toggle_height);
			// When collapsed the toggle strip is pinned to the bottom edge, so only the strip
			// shows and the controls body is hidden.
			rightControlsTop = (touchCalculatorCollapsed ? screenHeight : rightControlsTop) - calculatorHeight;
			setLinearLayoutFixedHeight(touchCalculatorToggle, calculatorHeight);
			horizontalRightControlsBody.setVisibility(touchCalculatorCollapsed ? View.GONE : View.VISIBLE);
			int toggleLabel = touchCalculatorCollapsed ? R.string.touch_show_calculator
					: R.string.touch_hide_calculator;
			((TextView) touchCalculatorToggle.findViewById(R.id.touchCalculatorToggleLabel))
					.setText(toggleLabel);
			touchCalculatorToggle.setContentDescription(getString(toggleLabel));
			touchCalculatorToggle.findViewById(R.id.touchCalculatorToggleArrow).setRotation(
					touchCalculatorCollapsed ? 180f : 0f);
		}

		setGuidelineBegin(horizontalFunctionStartGuideline, functionEnd);
		setGuidelineBegin(horizontalRightControlsTopGuideline, rightControlsTop);
		setGuidelineBegin(horizontalArticleTopGuideline, expandedArticleTop);
		setGuidelineBegin(horizontalContentEndGuideline, contentEnd);
		if (isTouchRelocatedVisor()) {
			// Zero width with weight 1 lets the visor take the rest of the row width.
			scrollViewVisor.setLayoutParams(new LinearLayout.LayoutParams(
					0, visorHeight, 1f));
			setLinearLayoutFixedHeight(horizontalFunctionBody, functionsHeight);
		} else {
			setLinearLayoutFixedHeight(scrollViewVisor, visorHeight);
			setLinearLayoutFixedHeight(horizontalFunctionBody, functionBodyHeight);
		}
		setLinearLayoutFixedHeight(horizontalPadHeader, unit);
		setLinearLayoutFillRemainingHeight(horizontalRightControlsBody);
		setLinearLayoutFixedWidth(horizontalUtilityColumn, unit);
		setLinearLayoutFixedWidth(lly_pad_numerico, unit * 3);
		setLinearLayoutFixedWidth(lly_Funciones_total, unit);
		setLinearLayoutMatchParentHeight(lly_Funciones_total);
		setViewHeight(Tpv.visorQuickActionsContainer, visorHeight);
		setViewHeight(Tpv.visorQuickDynamicActionsContainer, visorHeight);
		// The sale lines take the width left of the function start, or the space right of the
		// content when the visor is relocated.
		resizeHorizontalMultiPricesOverlay(isTouchRelocatedVisor() ? screenWidth - contentEnd : functionEnd,
				hasTouchCalculatorToggle() ? Math.max(1, rightControlsTop - visorHeight) : expandedArticleTop);
		fitHorizontalVisorToAvailableBox(visorHeight,
				isTouchRelocatedVisor() ? Math.max(1, screenWidth - contentEnd
						- horizontalLogoButton.getLayoutParams().width)
				: screenWidth - functionEnd);
		// The back button is a square as tall as the visor.
		setViewSize(topButtonVisorBack, visorHeight, visorHeight);
		resizeVisorQuickDynamicActions(visorHeight);
		Tpv.resizeConfiguredVisorQuickActions();
		return unit;
	}

	private void resizeHorizontalMultiPricesOverlay(int width, int height) {
		if (width <= 0 || height <= 0) return;
		if (lly_grid_items_venta != null) {
			ViewGroup.LayoutParams params = lly_grid_items_venta.getLayoutParams();
			if (params != null) {
				params.width = width;
				params.height = height;
				lly_grid_items_venta.setLayoutParams(params);
			}
		}
		if (lly_botonera_multi_precios != null) {
			ViewGroup.LayoutParams params = lly_botonera_multi_precios.getLayoutParams();
			if (params != null) {
				params.width = width;
				// The multi-price panel takes half the height of the sale lines area.
				params.height = height / 2;
				lly_botonera_multi_precios.setLayoutParams(params);
			}
			// Sizes are recalculated after the new layout params are set.
			if (Tpv.botoneraMultiPrices != null) Tpv.botoneraMultiPrices.Recalcular_Tamanos();
		}
	}

	private void fitHorizontalVisorToAvailableBox(int boxHeight, int maxBoxWidth) {
		if (scrollViewVisor == null || lly_visor == null || boxHeight <= 0) return;
		// Uses the measured width once laid out, otherwise the given maximum.
		int available_width = scrollViewVisor.getWidth() > 0 ? scrollViewVisor.getWidth() : maxBoxWidth;
		if (available_width <= 0) return;

		if (getResources().getBoolean(R.bool.visorSimpleMode)) {
			View flowVisor_container = (lly_visor.getParent() instanceof View) ? (View) lly_visor.getParent() : null;
			if (flowVisor_container != null) setViewSize(flowVisor_container, available_width, boxHeight);
			setViewSize(lly_visor, available_width, boxHeight);
			return;
		}

		View rec_visor = (lly_visor.getParent() instanceof View) ? (View) lly_visor.getParent() : null;
		if (rec_visor != null) {
			setViewSize(rec_visor, available_width, boxHeight);
			// Outside simple mode the visor is also centred in its parent.
			if (rec_visor instanceof LinearLayout) ((LinearLayout) rec_visor).setGravity(Gravity.CENTER);
		}
		setViewSize(lly_visor, available_width, boxHeight);
	}
}
