/*
 * Shows the current sale's lines in a ListView inside a host FrameLayout, sizes and shortens the
 * four column headers to fit, and turns taps on a line or its buttons into changes to
 * Tpv.currentSell. Mostrar_adaptador_items_Venta rebuilds Tpv.map_lista_items_venta and attaches a
 * SpecialAdapterItemVenta, whose getView reads each row's sale index from the "pos" view, adds
 * detail rows and a function-button strip, and wires the listeners. Quantity changes on table
 * sales either add pending lines or add negative local cancellation lines, depending on the step's
 * sign. The header font size is computed after layout and kept in automaticSellGridTextSizePx,
 * which the adapter reads when it styles row text, so the header pass must run before rows show
 * the automatic size.
 */
package controles;

import Pridario.SellItem;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.app.R;

import belriNix.Money;

import functions.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.Globals;
import pos.bralato.localsync.TableLocalSyncManager;
import pos.bralato.testcontrol.DemoTargetRegistry;

/**
 * Uses the Context passed to its constructor for resources and inflation rather than acting as a
 * started Activity; the no-arg constructor leaves context, frameLayoutSellGrid and
 * listViewSellGrid null.
 */
public class SellGrid extends Activity implements View.OnClickListener {

	/**
	 * logD writes through AppLog only when this is true; as a static boolean it starts false.
	 */
	private static boolean show_log;
	String TAG="SellGrid";
	private FrameLayout frameLayoutSellGrid=null;
	private Context context=null;
	/**
	 * Read from a boolean resource in the constructor; when true, selected lines get the
	 * grid_articulos_item_selected background instead of boton_azul.
	 */
	private boolean sellGridAutonoposStyle = false;
	/**
	 * The "16" only stands for instances made with the no-arg constructor; the other constructor
	 * replaces it with resolveSellGridFontSize().
	 */
	private String resolvedSellGridFontSize = "16";
	/**
	 * Pixel size chosen by applyAutomaticSellGridTextSize; it stays 0 until a header pass with
	 * measured views has run, and applySellGridLineFont ignores it while it is 0.
	 */
	private int automaticSellGridTextSizePx = 0;
	/**
	 * Mirrors the last value given to setVisibilityInternal, so it can be read without asking the
	 * view.
	 */
	private boolean sellGridVisible = true;

	public SellGrid()
	{

	}

	/**
	 * initialVisibility is accepted but not read here; the visible state starts as true from the
	 * field initializer.
	 */
	public SellGrid(Object initialVisibility, Context context, FrameLayout frameLayoutSellGrid)
	{
		logD("SellGrid","Iniciar");
		logD(TAG,"Globals.sellGridFontSize"+ Globals.sellGridFontSize);
		this.context=context;
		this.frameLayoutSellGrid = frameLayoutSellGrid;
		// Read before any row is drawn, since Colores_Boton_linea and getView choose backgrounds
		// from it.
		sellGridAutonoposStyle = context.getResources().getBoolean(R.bool.sellGridAutonoposStyle);
		// Must be resolved before the header rules below, which branch on whether the size is
		// automatic.
		resolvedSellGridFontSize = resolveSellGridFontSize();

		// Assigned before configureResponsiveHeaderLabels so the posted header pass can refresh
		// this list's adapter.
		listViewSellGrid =  frameLayoutSellGrid.findViewById(R.id.ly_lista_venta);
		TextView txtProductoTitulo = frameLayoutSellGrid.findViewById(R.id.sellGridItemNameTitle);
		TextView txtCantidadTitulo = frameLayoutSellGrid.findViewById(R.id.sellGridItemQuantityTitle);
		TextView txtPrecioTitulo = frameLayoutSellGrid.findViewById(R.id.sellGridItemPriceTitle);
		TextView txtSubtotalTitulo = frameLayoutSellGrid.findViewById(R.id.sellGridItemSubTotalTitle);
		// En modo automatico esperamos al primer layout para calcular el tamano comun de las cuatro etiquetas.
		if (!Functions.isAutomaticFontSize(resolvedSellGridFontSize)) {
			// Fixed sizes are applied at once; in automatic mode the headers keep their layout
			// size until the posted pass measures them.
			Functions.applyFontRules(txtProductoTitulo, resolvedSellGridFontSize, 1);
			Functions.applyFontRules(txtCantidadTitulo, resolvedSellGridFontSize, 1);
			Functions.applyFontRules(txtPrecioTitulo, resolvedSellGridFontSize, 1);
			Functions.applyFontRules(txtSubtotalTitulo, resolvedSellGridFontSize, 1);
		}

		// Mostrar u ocultar precio unitario según configuración
		if (Globals.optSellGridItemsUnitPriceShow) {
			// Header visibility has to match the row rule in getView, or the columns of header and
			// rows would no longer line up.
			txtPrecioTitulo.setVisibility(View.VISIBLE);
		} else {
			txtPrecioTitulo.setVisibility(View.GONE);
		}
		// Mostrar u ocultar subtotal según configuración
		if (Globals.optSellGridItemsSubtotalPriceShow || TouchSaleAppearance.enabled(context)) {
			// The touch sale appearance forces the subtotal column on even when the option is off;
			// getView repeats the same rule for rows.
			txtSubtotalTitulo.setVisibility(View.VISIBLE);
		} else {
			txtSubtotalTitulo.setVisibility(View.GONE);
		}
		// Runs last so visibility is already set; hidden headers are skipped by the measuring
		// code.
		configureResponsiveHeaderLabels(txtProductoTitulo, txtCantidadTitulo, txtPrecioTitulo, txtSubtotalTitulo);

	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean isSellGridVisible() {
		return sellGridVisible;
	}

	public void setSellGridVisible(boolean sellGridVisible) {
		this.sellGridVisible = sellGridVisible;
	}

	/**
	 * The flag is stored before the view call, so it changes even if setVisibility throws; with
	 * the no-arg constructor the layout is null and the resulting NullPointerException is caught
	 * and printed.
	 */
	public void setVisibilityInternal(boolean visible)
	{
		setSellGridVisible(visible);
		logD(TAG,"setVisibility->"+String.valueOf (visible));
		if (visible) {
			try {
				frameLayoutSellGrid.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else {
			try {
				frameLayoutSellGrid.setVisibility(View.GONE);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * Falls back in order: the sell grid size, then the base size, then "0". Example:
	 * sellGridFontSize "abc" parses to 0 and baseFontSize "18" gives "18"; a negative "-5" is
	 * clamped to 0 and also falls through.
	 */
	private String resolveSellGridFontSize() {
		int sellGridSize = parsePositiveFontSize(Globals.sellGridFontSize);
		if (sellGridSize > 0) {
			return String.valueOf(sellGridSize);
		}
		int baseSize = parsePositiveFontSize(Globals.baseFontSize);
		if (baseSize > 0) {
			return String.valueOf(baseSize);
		}
		return "0";
	}

	/**
	 * Returns the value fixed at construction; later changes to Globals are not re-read.
	 */
	public String resolvedFontSizeForTest() {
		return resolvedSellGridFontSize;
	}

	/**
	 * Any parse failure, including a null or blank string, yields 0, and negative numbers are
	 * clamped to 0, so callers only test for > 0.
	 */
	private int parsePositiveFontSize(String value) {
		try {
			return Math.max(0, Integer.parseInt(value));
		} catch (Exception ex) {
			return 0;
		}
	}

	// Usa la etiqueta corta cuando la completa no cabe y lo recalcula cada vez que cambia el ancho.
	private void configureResponsiveHeaderLabels(final TextView txtProductoTitulo,
			final TextView txtCantidadTitulo, final TextView txtPrecioTitulo,
			final TextView txtSubtotalTitulo) {
		// Order inside the pass matters: the uniform text size is set first, because
		// applyResponsiveHeaderLabel measures with the view's paint and the full/short choice
		// depends on that size.
		final Runnable actualizarTitulosResponsive = new Runnable() {
			@Override
			public void run() {
				applyAutomaticSellGridTextSize(
						txtProductoTitulo, txtCantidadTitulo, txtPrecioTitulo, txtSubtotalTitulo);
				applyResponsiveHeaderLabel(txtProductoTitulo, R.string.tpv_texto_articulo,
						R.string.tpv_texto_articulo_short);
				applyResponsiveHeaderLabel(txtCantidadTitulo, R.string.tpv_texto_cantidad,
						R.string.tpv_texto_cantidad_short);
				applyResponsiveHeaderLabel(txtPrecioTitulo, R.string.tpv_texto_precio,
						R.string.tpv_texto_precio_short);
				applyResponsiveHeaderLabel(txtSubtotalTitulo, R.string.tpv_texto_subtotal,
						R.string.tpv_texto_subtotal_short);
				// In touch sale mode these header texts replace whatever full or short label was
				// just chosen.
				if (TouchSaleAppearance.enabled(context)) {
					TouchSaleAppearance.header(txtCantidadTitulo, R.string.touch_ticket_quantity);
					TouchSaleAppearance.header(txtProductoTitulo, R.string.touch_ticket_article);
					TouchSaleAppearance.header(txtPrecioTitulo, R.string.touch_ticket_price);
					TouchSaleAppearance.header(txtSubtotalTitulo, R.string.touch_ticket_amount);
				}
			}
		};
		// Posted because widths are 0 until the first layout; the first run would otherwise skip
		// every header.
		frameLayoutSellGrid.post(actualizarTitulosResponsive);
		// Rechecks only when the width changes; a height-only change keeps the current labels and
		// size. The work is posted again so it runs after the layout pass finishes.
		frameLayoutSellGrid.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if ((right - left) != (oldRight - oldLeft)) {
					v.post(actualizarTitulosResponsive);
				}
			}
		});
	}

	// En modo automatico, todas las etiquetas de la cabecera comparten el mismo tamano de texto.
	private void applyAutomaticSellGridTextSize(TextView txtProductoTitulo, TextView txtCantidadTitulo,
			TextView txtPrecioTitulo, TextView txtSubtotalTitulo) {
		// Returns early for fixed font sizes, which the constructor already applied.
		if (!Functions.isAutomaticFontSize(resolvedSellGridFontSize) || txtProductoTitulo == null) {
			return;
		}
		// Only headers that are visible and measured take part; the short texts are used so the
		// common size is the one at which even the shortest labels fit.
		ArrayList<String> textosCabecera = new ArrayList<String>();
		ArrayList<Integer> anchosCabecera = new ArrayList<Integer>();
		TextView[] vistasCabecera = new TextView[] { txtProductoTitulo, txtCantidadTitulo,
				txtPrecioTitulo, txtSubtotalTitulo };
		int[] recursosCortos = new int[] { R.string.tpv_texto_articulo_short,
				R.string.tpv_texto_cantidad_short, R.string.tpv_texto_precio_short,
				R.string.tpv_texto_subtotal_short };
		// Starts at MAX_VALUE so the first measured height replaces it; it stays there only when
		// no header qualified, which the check below catches.
		int alturaMinimaCabecera = Integer.MAX_VALUE;
		for (int i = 0; i < vistasCabecera.length; i++) {
			TextView vista = vistasCabecera[i];
			if (vista == null || vista.getVisibility() != View.VISIBLE || vista.getWidth() <= 0
					|| vista.getHeight() <= 0) {
				continue;
			}
			textosCabecera.add(context.getString(recursosCortos[i]));
			anchosCabecera.add(vista.getWidth());
			alturaMinimaCabecera = Math.min(alturaMinimaCabecera, vista.getHeight());
		}
		if (textosCabecera.isEmpty() || alturaMinimaCabecera == Integer.MAX_VALUE) {
			return;
		}
		// Caps the size at 42% of the smallest header height, at least 1 px. Example: a 50 px
		// header gives round(21.0) = 21 px; a 1 px header gives round(0.42) = 0, raised to 1.
		int margenAltura = Math.max(1, Math.round(alturaMinimaCabecera * 0.42f));
		automaticSellGridTextSizePx = Math.min(Functions.calculateUniformTextSizePx(
				txtProductoTitulo, textosCabecera, anchosCabecera, alturaMinimaCabecera, 1), margenAltura);
		// Applied to every non-null header, hidden ones too, so a header that becomes visible
		// later already has the shared size.
		for (TextView vista : vistasCabecera) {
			if (vista != null) {
				Functions.applyFixedTextSizePx(vista, automaticSellGridTextSizePx, 1);
			}
		}
		// Rows read automaticSellGridTextSizePx in applySellGridLineFont, so they are redrawn to
		// pick up the new size.
		if (listViewSellGrid != null && listViewSellGrid.getAdapter() instanceof SpecialAdapterItemVenta) {
			((SpecialAdapterItemVenta) listViewSellGrid.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Skips hidden or unmeasured views and leaves their current text unchanged.
	 */
	private void applyResponsiveHeaderLabel(TextView vista, int textoCompleto, int textoCorto) {
		if (vista == null || vista.getVisibility() != View.VISIBLE || vista.getWidth() <= 0) {
			return;
		}
		String textoActual = context.getString(textoCompleto);
		// Width minus compound paddings, clamped at 0. Example: width 120, paddings 8 and 8, gives
		// 104; a full label measuring 110 px switches to the short string.
		int anchoDisponible = Math.max(
				0,
				vista.getWidth() - vista.getCompoundPaddingLeft() - vista.getCompoundPaddingRight());
		boolean textoCompletoCabe = vista.getPaint().measureText(textoActual) <= anchoDisponible;
		if (!textoCompletoCabe) {
			textoActual = context.getString(textoCorto);
		}
		// Setting text only when it differs keeps a repeated pass from requesting another layout
		// for the same text.
		if (!TextUtils.equals(vista.getText(), textoActual)) {
			vista.setText(textoActual);
		}
	}

	/**
	 * Set by the constructor from R.id.ly_lista_venta; null for instances made with the no-arg
	 * constructor.
	 */
	public ListView listViewSellGrid;

	/**
	 * Scrolls by about one page, keeping part of the first visible row as overlap; does nothing
	 * when no list exists.
	 */
	public void scrollPage(final boolean next)
	{
		if (listViewSellGrid == null) {
			return;
		}
		listViewSellGrid.post(new Runnable() {
			public void run() {
				// Posted so the height is the measured one; an unmeasured list (height 0 or less)
				// is left alone.
				int height = listViewSellGrid.getHeight() - listViewSellGrid.getPaddingTop() - listViewSellGrid.getPaddingBottom();
				if (height <= 0) {
					return;
				}
				View firstVisible = listViewSellGrid.getChildAt(0);
				// The overlap is the first row's height, capped at a third of the page. Example:
				// page 600 with first row 80 scrolls 520; first row 300 caps the overlap at 200
				// and scrolls 400; with no child it scrolls the full 600.
				int fallbackOverlap = firstVisible != null ? Math.min(firstVisible.getHeight(), height / 3) : 0;
				int adjust = Math.max(1, height - fallbackOverlap);
				// Negative distance scrolls back; max(1, ...) above keeps the step at least 1 px;
				// 250 is the animation time in milliseconds.
				listViewSellGrid.smoothScrollBy(next ? adjust : -adjust, 250);
			}
		});
	}

	/**
	 * Rebuilds the whole list: the map is regenerated from the sale, then a new adapter replaces
	 * the old one, so scroll state and recycled views come from scratch.
	 */
	public void Mostrar_adaptador_items_Venta ()
	{
		logD(TAG,"Montar adaptador");
		// Both calls must run before the adapter is built, since the adapter holds
		// Tpv.map_lista_items_venta as its data.
		Tpv.currentSell.montarAdaptadorGridVenta();
		RepairModuleEntry.groupSaleGrid();
		logD(TAG,"Mostrar_adaptador_items_Venta de tamaño"+Tpv.map_lista_items_venta.size());

		// The "com" key is bound into R.id.pos; getView parses that text as the index into
		// Tpv.currentSell.mis_Articulos, so it must hold an integer and may differ from the list
		// row number.
		SpecialAdapterItemVenta adaptador = new SpecialAdapterItemVenta(
				getContext(),
				Tpv.map_lista_items_venta,
				R.layout.detail_sell_grid_item,
				new String[]{"id_articulo", "plu", "nombre", "cantidad","precio_uni", "precio", "com"},
				new int[]{R.id.id_articulo, R.id.plu, R.id.objName, R.id.itemQuantity, R.id.itemPrice, R.id.subTotal, R.id.pos}

		);
		listViewSellGrid.setAdapter(adaptador);

	}

	/**
	 * Precedence: touch sale mode uses the fixed dimension and ui_text color; otherwise a computed
	 * automatic size; otherwise the resolved size rules.
	 */
	private void applySellGridLineFont(TextView textView) {
		if (TouchSaleAppearance.enabled(context)) {
			textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
					context.getResources().getDimension(R.dimen.touch_ticket_text_size));
			textView.setTextColor(context.getResources().getColor(R.color.ui_text));
			return;
		}
		// An automatic setting with no size computed yet (still 0) falls through to
		// applyFontRules.
		if (Functions.isAutomaticFontSize(resolvedSellGridFontSize) && automaticSellGridTextSizePx > 0) {
			Functions.applyFixedTextSizePx(textView, automaticSellGridTextSizePx, 1);
			return;
		}
		Functions.applyFontRules(textView, resolvedSellGridFontSize, 1);
	}

	/**
	 * Factor only gives the direction and, for table lines, the amount copied into the new line;
	 * the step on the line itself is always one unit.
	 */
	private void gridItemAddQuantity(int arrPosition, double Factor)
	{

		SellItem mi_articulo;
		mi_articulo = Tpv.currentSell.mis_Articulos.get(arrPosition);
		// Informative lines never change quantity; a null item is also ignored here.
		if (mi_articulo == null || mi_articulo.isInformativo()) {
			logD(TAG, "Cambio de cantidad ignorado para línea informativa pos=" + arrPosition);
			return;
		}
		// A visually grouped line is split into its parts and the grid rebuilt instead; the tap
		// does not change any quantity.
		if (mi_articulo != null && mi_articulo.isLineaAgrupadaVisual()) {
			Tpv.currentSell.desglosarLineaAgrupada(mi_articulo);
			logD(TAG, "GRID_GROUPED_LINE_EXPANDED item=" + mi_articulo.getid_articulo()
					+ " uuid=" + mi_articulo.getExistingItemUuid());
			Mostrar_adaptador_items_Venta();
			return;
		}
		// The step works on the absolute quantity: plus only below 100 and minus only above 1.
		// Example: 3 becomes 4 or 2; at 100 plus and at 1 minus leave it unchanged and nothing
		// else runs.
		double Actual=Math.abs(mi_articulo.getQuantity());
		double newQuantity = Actual;
		if (Factor > 0) {
			if (Actual < 100) {
				newQuantity = Actual + 1;
			}
		} else {
			if (Actual > 1) {
				newQuantity = Actual - 1;
			}
		}

		logD(TAG, "Click gridItemAddQuantity pos=" + arrPosition + " Actual:" + Actual + " newQuantity=" + newQuantity);
		// A decrease has to pass Tpv.ensureCanAnnulArticle; if it refuses, the line keeps its
		// quantity.
		if (newQuantity != Actual) {
			if (Factor < 0 && !Tpv.ensureCanAnnulArticle(mi_articulo)) {
				return;
			}
		}

		if (newQuantity != Actual)
		{
			// For a saved table line, plus leaves the existing line unchanged and adds the amount
			// as a pending new line.
			if (shouldCreateNewTableAddCommandLine(mi_articulo, Factor))
			{
				TableLocalSyncManager.logTableProcess("mas_sobre_linea_comandada item=" + mi_articulo.getid_articulo());
				addNewTableAddCommandLineFromExisting(mi_articulo, Math.abs(Factor));
			}
			else if (shouldCreateLocalTableCancellationCommandLine(mi_articulo, Factor))
			{
				// For a saved table line, minus lowers the source line and records the removed
				// amount as a negative local command line; the subtotal is recalculated after both
				// steps.
				TableLocalSyncManager.logTableProcess("menos_sobre_linea_comandada item=" + mi_articulo.getid_articulo());
				mi_articulo.setQuantity(newQuantity);
				addLocalTableCancellationCommandLineFromExisting(mi_articulo, Math.abs(Factor));
				Tpv.funcion_subtotal();
			}
			else
			{
				// Ordinary lines just take the new quantity.
				mi_articulo.setQuantity(newQuantity);
				Tpv.funcion_subtotal();
			}
		}

	}

	/**
	 * Goes through the same path as the plus button, but only for an in-range, non-informative,
	 * selected line with the option on; it returns true even when the quantity was already at its
	 * upper limit.
	 */
	public boolean pressLinePlusForTest(int arrPosition)
	{
		if (!Globals.optSellGridItemsFunctionAddQuantity || Tpv.currentSell == null
				|| Tpv.currentSell.mis_Articulos == null
				|| arrPosition < 0 || arrPosition >= Tpv.currentSell.mis_Articulos.size()) {
			return false;
		}
		SellItem item = Tpv.currentSell.mis_Articulos.get(arrPosition);
		if (item == null || item.isInformativo() || !item.isSeleccionado()) {
			return false;
		}
		gridItemAddQuantity(arrPosition, 1d);
		return true;
	}

	public void refreshLineSelectionUiForTest()
	{
		if (listViewSellGrid != null && listViewSellGrid.getAdapter() instanceof SpecialAdapterItemVenta) {
			((SpecialAdapterItemVenta) listViewSellGrid.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Returns false without changes when the option is off, the index is out of range, or the line
	 * is informative or cannot be selected.
	 */
	private boolean discountLine(int arrPosition)
	{
		if (!Globals.optSellGridItemsFunctionDescontar || Tpv.currentSell == null
				|| Tpv.currentSell.mis_Articulos == null
				|| arrPosition < 0 || arrPosition >= Tpv.currentSell.mis_Articulos.size()) {
			return false;
		}
		SellItem item = Tpv.currentSell.mis_Articulos.get(arrPosition);
		if (item == null || item.isInformativo() || !Tpv.canSelectSellItem(item)) {
			return false;
		}
		// Selecting only this line first makes Seleccionados_Descontar act on it alone.
		Tpv.currentSell.Seleccionar_SoloEste(arrPosition);
		Tpv.currentSell.Seleccionados_Descontar();
		Tpv.funcion_subtotal();
		return true;
	}

	public boolean pressLineDiscountForTest(int arrPosition)
	{
		return discountLine(arrPosition);
	}

	/**
	 * True only for a positive step on a non-deleted line of a table sale that already has a saved
	 * identity.
	 */
	private boolean shouldCreateNewTableAddCommandLine(SellItem item, double factor)
	{
		return factor > 0
				&& Tpv.currentSell != null
				&& Tpv.currentSell.isVenta_mesa()
				&& item != null
				&& isExistingTableLine(item)
				&& !item.isBorrado();
	}

	/**
	 * Same conditions as the plus case, but for a negative step.
	 */
	private boolean shouldCreateLocalTableCancellationCommandLine(SellItem item, double factor)
	{
		return factor < 0
				&& Tpv.currentSell != null
				&& Tpv.currentSell.isVenta_mesa()
				&& item != null
				&& isExistingTableLine(item)
				&& !item.isBorrado();
	}

	/**
	 * A line counts as already on the table when hasExistingIdentityForCloudV5() is true.
	 */
	private boolean isExistingTableLine(SellItem item)
	{
		return item != null && item.hasExistingIdentityForCloudV5();
	}

	/**
	 * Pending additions for the same source line are merged into one. Example: a pending line of 2
	 * and an added 1 give a single pending line of 3. Expects Tpv.selectedCustomer to be set,
	 * since its RecEq feeds the total.
	 */
	private void addNewTableAddCommandLineFromExisting(SellItem existingItem, double addedQuantity)
	{
		String sourceKey = existingLineSourceKey(existingItem);
		SellItem existingPendingLine = findPendingAdditionForSource(sourceKey);
		if (existingPendingLine != null)
		{
			double newQuantity = Math.abs(existingPendingLine.getQuantity()) + Math.abs(addedQuantity);
			existingPendingLine.setQuantity(newQuantity);
			existingPendingLine.CalculateItemTotal(Tpv.currentSell.getGlobalDiscount(), Tpv.selectedCustomer.getCustomerRecEq());
			AppLog.d(TAG, "TABLE_EXISTING_LINE_PLUS merged_pending_line sourceKey=" + sourceKey
					+ " item=" + existingItem.getid_articulo()
					+ " quantity=" + newQuantity);
			Tpv.funcion_subtotal();
			return;
		}

		// The source key on the copy is what findPendingAdditionForSource matches on a later plus.
		SellItem newLine = existingItem.copyAsNewUnsavedLine(addedQuantity);
		newLine.setLocalAddSourceKey(sourceKey);
		if (Tpv.selectedWaiter != null)
		{
			newLine.setId_camarero(Tpv.selectedWaiter.getId_camarero());
		}
		// The total is calculated before the line is added, so the subtotal that follows includes
		// its amount.
		newLine.CalculateItemTotal(Tpv.currentSell.getGlobalDiscount(), Tpv.selectedCustomer.getCustomerRecEq());
		Tpv.currentSell.mis_Articulos.add(newLine);
		AppLog.d(TAG, "TABLE_EXISTING_LINE_PLUS copied_to_new_line sourceIdd=" + existingItem.getIdd()
				+ " item=" + existingItem.getid_articulo()
				+ " quantity=" + addedQuantity
				+ " newIndex=" + (Tpv.currentSell.mis_Articulos.size() - 1));
		Tpv.funcion_subtotal();
	}

	/**
	 * Returns null for an empty key, so lines with neither uuid nor idd never merge and each plus
	 * adds its own line.
	 */
	private SellItem findPendingAdditionForSource(String sourceKey)
	{
		if (sourceKey.equals("") || Tpv.currentSell == null || Tpv.currentSell.mis_Articulos == null) {
			return null;
		}
		// Searches from the end, so the most recently added matching line is the one reused.
		for (int i = Tpv.currentSell.mis_Articulos.size() - 1; i >= 0; i--) {
			SellItem candidate = Tpv.currentSell.mis_Articulos.get(i);
			// Only unsaved, live addition lines qualify: deleted lines, local command lines, lines
			// already saved, and cancellation lines (non-empty reverses uuid) are skipped.
			if (candidate == null
					|| candidate.isBorrado()
					|| candidate.isLocalCommandOnly()
					|| candidate.hasExistingIdentityForCloudV5()
					|| !candidate.getReversesLineUuid().trim().equals("")) {
				continue;
			}
			if (sourceKey.equals(candidate.getLocalAddSourceKey())) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Builds the key that links pending additions to their source. The uuid wins; otherwise a
	 * non-zero idd is used. Example: uuid "a1" gives "uuid:a1", uuid blank with idd 42 gives
	 * "idd:42", and idd 0 gives "". The prefixes keep a uuid and an idd with the same text apart.
	 */
	private String existingLineSourceKey(SellItem item)
	{
		if (item == null) {
			return "";
		}
		String uuid = item.getExistingItemUuid().trim();
		if (!uuid.equals("")) {
			return "uuid:" + uuid;
		}
		if (item.getIdd() == 0) {
			return "";
		}
		return "idd:" + item.getIdd();
	}

	/**
	 * Does not recalculate the subtotal itself; gridItemAddQuantity calls Tpv.funcion_subtotal
	 * afterwards.
	 */
	private void addLocalTableCancellationCommandLineFromExisting(SellItem existingItem, double cancelledQuantity)
	{
		SellItem cancellationLine = existingItem.copyAsNewUnsavedLine(cancelledQuantity);
		// Stored as negative whatever the sign passed in. Example: 1 becomes -1.
		cancellationLine.setQuantity(Math.abs(cancelledQuantity) * -1);
		cancellationLine.setReversesLineUuid(existingItem.getExistingItemUuid());
		// Marked local-command-only, so findPendingAdditionForSource never merges a plus into it.
		cancellationLine.setLocalCommandOnly(true);
		// Lines with isMontadoEnGrid true get no detail rows or function buttons in getView.
		cancellationLine.setMontadoEnGrid(true);
		if (Tpv.selectedWaiter != null)
		{
			cancellationLine.setId_camarero(Tpv.selectedWaiter.getId_camarero());
		}
		Tpv.currentSell.mis_Articulos.add(cancellationLine);
		AppLog.d(TAG, "TABLE_EXISTING_LINE_MINUS local_cancel_command sourceIdd=" + existingItem.getIdd()
				+ " item=" + existingItem.getid_articulo()
				+ " cancelQuantity=" + cancellationLine.getQuantity()
				+ " sourceNewQuantity=" + existingItem.getQuantity()
				+ " newIndex=" + (Tpv.currentSell.mis_Articulos.size() - 1));
	}

	/**
	 * Makes the text label under a function button follow that button's visibility, so it has to
	 * run after the button visibility is set.
	 */
	private void syncOptionalFunctionLabel(View row, int labelId, View button)
	{
		TextView label = row.findViewById(labelId);
		if (label != null) {
			label.setVisibility(button.getVisibility());
		}
	}

	/**
	 * Reads the sale index from the row's "pos" text, so it works both on an adapter row and on
	 * the parent of a clicked container.
	 */
	private void Colores_Boton_linea(View x)
	{
		TextView tv_pos= (TextView) x.findViewById(R.id.pos);
		LinearLayout gridItemContainer = (LinearLayout) x.findViewById(R.id.gridItemContainer);
		LinearLayout gridItemFunctionContainer = (LinearLayout) x.findViewById(R.id.gridItemFunctionContainer);
		ImageView icono_Seleccionado;
		boolean article_is_selected = Tpv.currentSell.mis_Articulos.get(Integer.valueOf(tv_pos.getText().toString())).isSeleccionado();

		icono_Seleccionado = x.findViewById(R.id.icono_linea_seleccionada);

		// Selection with the autonopos style wins over the table-sale background; every table sale
		// subtype uses the same mesa drawable.
		if (sellGridAutonoposStyle && article_is_selected)
		{
			gridItemContainer.setBackgroundResource(R.drawable.grid_articulos_item_selected);
		}
		else if (Tpv.currentSell.isVenta_mesa())
		{
			switch (Tpv.currentSell.getVenta_mesa_subtipo())
			{

				case 3:
					gridItemContainer.setBackgroundResource(R.drawable.grid_articulos_item_mesa);
					break;
				default:
					gridItemContainer.setBackgroundResource(R.drawable.grid_articulos_item_mesa);
					break;


			}
		} else {
			gridItemContainer.setBackgroundResource(R.drawable.grid_articulos_item);
		}



		// In getView this is later overridden: the function container is shown only if at least
		// one function is available.
		if (article_is_selected)
		{
				//Mostrar  botones
				gridItemFunctionContainer.setVisibility(View.VISIBLE);
		}

		else
		{
			// The selection icon is hidden only here; nothing in this method shows it again for a
			// selected line.
			icono_Seleccionado.setVisibility(View.GONE);
			gridItemFunctionContainer.setVisibility(View.GONE);


		}

	}

	/**
	 * Builds nothing extra when logging is off, but callers still build the message string.
	 */
	private static void logD(String tag, String message)
	{
		if (show_log) {
			AppLog.d(tag, message);
		}
	}

	@Override
	public void onClick(View x)
	{
	}


	
    //Clase especial para marcar el adaptador y el color de FUENTE
    public class SpecialAdapterItemVenta extends SimpleAdapter {
        
        public SpecialAdapterItemVenta(Context context,
                                 List<HashMap<String, String>> items, int resource,
                                 String[] from, int[] to) {
        	super(context, items, resource, from, to);
        }

        
        /**
         * Builds one sale row: the base fields come from SimpleAdapter, then the row is cleaned of
         * children left by a recycled view, detail rows and a function strip are added, and click
         * listeners are attached. The line's sale index is read from the "pos" text, while
         * position is the list row used only to read map flags.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
          View v = super.getView(position, convertView, parent);
          TextView tv_pos= (TextView) v.findViewById(R.id.pos);
        	TextView objName= (TextView) v.findViewById(R.id.objName);
        	TextView itemQuantity= (TextView) v.findViewById(R.id.itemQuantity);
					TextView itemPrice= (TextView) v.findViewById(R.id.itemPrice);
					TextView subTotal= (TextView) v.findViewById(R.id.subTotal);
					// Applied on every call because recycled views keep the sizes of whichever
					// line last used them.
					applySellGridLineFont(objName);
					applySellGridLineFont(itemQuantity);
					applySellGridLineFont(itemPrice);
					applySellGridLineFont(subTotal);
				if (TouchSaleAppearance.enabled(context)) {
					for (TextView money : new TextView[] { itemPrice, subTotal }) {
						// Touch sale mode strips every Unicode currency symbol from both money
						// columns. Example: "12,50 €" becomes "12,50".
						money.setText(money.getText().toString().replaceAll("[\\p{Sc}]", "").trim());
					}
					String quantityText = itemQuantity.getText().toString();
					// Only whole quantities lose their decimals. Example: "2,00" becomes "2" and
					// "-3.0" becomes "-3", while "2,50" is kept.
					if (quantityText.matches("-?\\d+[.,]0+")) {
						itemQuantity.setText(quantityText.replaceAll("[.,]0+$", ""));
					}
				}
					if (Globals.optSellGridItemsUnitPriceShow) {
						itemPrice.setVisibility(View.VISIBLE);
   			}
					else
					{
						itemPrice.setVisibility(View.GONE);
					}
					if (Globals.optSellGridItemsSubtotalPriceShow || TouchSaleAppearance.enabled(context)) {
						subTotal.setVisibility(View.VISIBLE);
					}
					else
					{
						subTotal.setVisibility(View.GONE);
					}
        	// Every lookup of the line below uses this index; a row whose "pos" text is not an
        	// integer makes Integer.valueOf throw.
        	final int arrPosition=Integer.valueOf( tv_pos.getText().toString());

        	LinearLayout ly_container = (LinearLayout) v.findViewById(R.id.gridItemContainer);
			LinearLayout ly_container_global = (LinearLayout) ly_container.findViewById(R.id.linearLayoutItemContainer);
			ly_container.setVisibility(View.VISIBLE);

			TextView claimConnector = v.findViewById(R.id.claim_line_connector);
			// The claim flag is read from the map row at the list position, guarded by the map
			// size, and must equal "1".
			boolean claimGrouped = position >= 0
					&& position < Tpv.map_lista_items_venta.size()
					&& "1".equals(Tpv.map_lista_items_venta.get(position).get("claim_grouped"));
			if (claimConnector != null) {
				claimConnector.setVisibility(claimGrouped ? View.VISIBLE : View.GONE);
			}
			ImageView impressionMarker = v.findViewById(R.id.icono_linea_impresa);
			if (impressionMarker != null) {
				// A printed-line marker shows when the line was processed by the command router or
				// already has a saved identity.
				SellItem baseSellItem = Tpv.currentSell.mis_Articulos.get(arrPosition);
				boolean impressed = baseSellItem.isImpRouterCommandProcessed()
						|| baseSellItem.hasExistingIdentityForCloudV5();
				impressionMarker.setVisibility(impressed ? View.VISIBLE : View.GONE);
			}

           ArrayList<String> ArrayAditivos;
			SellItem articulo_grid = Tpv.currentSell.mis_Articulos.get(arrPosition);
			// Menu items and additives are fetched before the child cleanup; ArrayAditivos may be
			// replaced below by expanded rows, or cleared.
			ArrayList<String> ArrayArtMenu = articulo_grid.getArrayArticulosMenu(Tpv.selectedCustomer.getCustomerRecEq());
			ArrayAditivos = articulo_grid.getArrayAditivos();
			logD(TAG, "Tpv.mi_venta.mis_Articulos.get( arrPosition).isMontadoEnGrid()"
					+ Tpv.currentSell.mis_Articulos.get(arrPosition).isMontadoEnGrid());

					SellItem baseItem = Tpv.currentSell.mis_Articulos.get(arrPosition);
        	 // Keeps child 0 and removes the rest from the last index down, so each index is still
        	 // valid when removed. Example: 4 children remove indexes 3, 2 and 1.
        	 int count_child = ly_container.getChildCount();
		       logD(TAG,"V actual:->count Child!"+count_child);

		       	//keep first child.
        	 if (count_child >=1)
        	 {
       	  		for (int i=1;i<count_child;i++)
        			{
      	   			 int valor_in= (count_child-i);
       	   			 logD(TAG,"GetView->Borrando child"+valor_in);
           			 try {
          	 				logD(TAG,"GetView->Intentando Borrando child"+valor_in);
          	 				ly_container.removeViewAt(valor_in);
          	 				logD(TAG,"GetView->Conseguido Borrando child"+valor_in);
           				}
       	   			 catch (Exception e) {
          	  			logD(TAG,"GetView->Error al borrar child"+valor_in);
          	  			e.printStackTrace();
              			}
        			}//Fin for de borrar children
        	 }

				// Deleted lines and lines already marked as placed in the grid get no detail rows,
				// no function strip and no selected background.
				if (!Tpv.currentSell.mis_Articulos.get(arrPosition).isBorrado() && !Tpv.currentSell.mis_Articulos.get(arrPosition).isMontadoEnGrid())
				{
		       logD(TAG,"GetView->Borrando todo, continuo");
				// A TYC line gets an extra row with its TYC name and a hidden price.
				if (Tpv.currentSell.mis_Articulos.get(arrPosition).isTipo_tyc())
				{
					LayoutInflater inflater = LayoutInflater.from(getContext());
					View cuadro_aditivos = inflater.inflate(R.layout.detalle_listado_items_aditivos,
							ly_container,false);
					TextView nombre_aditivo;
					TextView precio_aditivo;
					nombre_aditivo = (TextView) cuadro_aditivos.findViewById(R.id.nombre_aditivo);
					precio_aditivo = (TextView) cuadro_aditivos.findViewById(R.id.precio_aditivo);

					nombre_aditivo.setText(Tpv.currentSell.mis_Articulos.get(arrPosition).getnombreTYC());
					precio_aditivo.setVisibility(View.INVISIBLE);
					ly_container.addView(cuadro_aditivos);
				}
				logD(TAG,"GetView->Articulo="+Tpv.currentSell.mis_Articulos.get(arrPosition).getNombre());
				if (ArrayArtMenu!=null && ArrayArtMenu.size() > 0  )
				{
					// A menu line lists its parts when expanded or selected and marks its name as
					// expanded; otherwise its name shows the part count and no rows are drawn.
					boolean showMenuLines = articulo_grid.isMenuExpandidoEnGrid() || articulo_grid.isSeleccionado();
					logD(TAG,"->>>> ArrayArtMenu="+ArrayArtMenu.size()+" expandido="+showMenuLines);
					if (showMenuLines)
					{
						ArrayAditivos = Tpv.currentSell.getExpandedGridDetailRows(arrPosition, Tpv.selectedCustomer.getCustomerRecEq());
						objName.setText(Tpv.activity.getString(R.string.sale_grid_expanded_indicator, objName.getText()));
					}
					else
					{
						objName.setText(Tpv.activity.getString(R.string.sale_grid_collapsed_indicator, objName.getText(), ArrayArtMenu.size()));
						ArrayAditivos = null;
					}

				}
				 else if (articulo_grid.isSeleccionado())
				{
					// A selected non-menu line shows its expanded detail rows instead of its plain
					// additives.
					ArrayAditivos = Tpv.currentSell.getExpandedGridDetailRows(arrPosition, Tpv.selectedCustomer.getCustomerRecEq());
				}
				else if (TouchSaleAppearance.enabled(context))
				{
					// In touch sale mode an unselected non-menu line shows no additive rows; in
					// other modes its own additives stay.
					ArrayAditivos = null;
				}
				//Pintar boton en azul
				if (Tpv.currentSell.mis_Articulos.get(arrPosition).isSeleccionado())
				{
					if (sellGridAutonoposStyle)
					{
						ly_container.setBackgroundResource(R.drawable.grid_articulos_item_selected);
					}
					else
					{
						ly_container.setBackgroundResource(R.drawable.boton_azul);
					}
				}

				// Service rows from RepairModuleEntry are appended after any other rows, and also
				// show when ArrayAditivos was cleared above.
				ArrayList<String> serviceRows = RepairModuleEntry.serviceRows(baseItem);
				if (!serviceRows.isEmpty())
				{
					ArrayList<String> rows = new ArrayList<String>();
					if (ArrayAditivos != null)
					{
						rows.addAll(ArrayAditivos);
					}
					rows.addAll(serviceRows);
					ArrayAditivos = rows;
				}

              if (ArrayAditivos!=null)
              {
          		logD(TAG,"->>>> ArrayAditivos="+ArrayAditivos.toString());

            	for (int j=0;j<ArrayAditivos.size();j++)
            	{
            		
                    logD(TAG,"Montando aditivos->"+ArrayAditivos.size());
                	
    				LayoutInflater inflater = LayoutInflater.from(getContext());
        			View cuadro_aditivos = inflater.inflate(R.layout.detalle_listado_items_aditivos,
        					ly_container,false);
        			TextView nombre_aditivo;
        			TextView precio_aditivo;
        			nombre_aditivo = (TextView) cuadro_aditivos.findViewById(R.id.nombre_aditivo);
        			precio_aditivo = (TextView) cuadro_aditivos.findViewById(R.id.precio_aditivo);
					// Each row is a JSON object with "nombre", "precio" and an optional
					// "repair_position".
					applySellGridLineFont(nombre_aditivo);
					applySellGridLineFont(precio_aditivo);

        			JSONObject obj;
        			try {
						obj = new JSONObject (ArrayAditivos.get(j).toString());
        			}
        			catch (JSONException err){
        				err.printStackTrace();
        				obj = null;
        			}
        			try {
        				logD(TAG,"Montando aditivos-> nombre="+obj.get("nombre").toString());
        				nombre_aditivo.setText(obj.get("nombre").toString());
        			}
        			catch (JSONException err){
        				nombre_aditivo.setText(R.string.sale_grid_additive_error);
        				err.printStackTrace();
         			}
         			try{
               			// A price of 0 leaves the price view INVISIBLE rather than GONE, so the
               			// name column keeps the same width as priced rows.
               			if (obj.getDouble("precio")!=0)
                			{
            					precio_aditivo.setText(String.valueOf(Money.formatForScreenWithSymbol(obj.getDouble("precio"))));
                				precio_aditivo.setVisibility(View.VISIBLE);
                			}
                			else
                			{
                				precio_aditivo.setVisibility(View.INVISIBLE);
                			}    
              			}catch(JSONException e){
          					e.printStackTrace();
          				}
         			// A row tied to a repair line is bold when that line is selected, and tapping
         			// it selects only that line and rebuilds the whole grid.
         			if (obj != null && obj.has("repair_position"))
         			{
         				final int repairPos = obj.optInt("repair_position");
         				final SellItem repairItem = Tpv.currentSell.mis_Articulos.get(repairPos);
         				nombre_aditivo.setTypeface(null, repairItem.isSeleccionado() ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
         				cuadro_aditivos.setOnClickListener(v12 -> {
         					if (!Tpv.canSelectSellItem(repairItem))
         					{
         						return;
         					}
         					Tpv.currentSell.Seleccionar_SoloEste(repairPos);
         					Tpv.selectedSellItem = repairItem;
         					Tpv.actualizar_botonera_por_estado_seleccion();
                 Mostrar_adaptador_items_Venta();
         				});
         			}
        			ly_container.addView(cuadro_aditivos);
                  }//fin for pintar aditivos
              }//Fin if !=null pintarbotones aditivos

			// The function strip is added after all detail rows, so it always ends up at the
			// bottom of the row.
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View cuadro_function_buttons = inflater.inflate(R.layout.detail_sell_grid_item_function,
					ly_container,false);

			ly_container.addView(cuadro_function_buttons);
				}
				else
				{
		  		logD(TAG,"NO PINTO NADA");
				}

			// Cambiar color seleccionado
        	Colores_Boton_linea(v);

			LinearLayout linearLayoutItemContainer = (LinearLayout) v.findViewById(R.id.linearLayoutItemContainer);
        	ImageView btnDescontar = (ImageView) v.findViewById(R.id.imageViewDiscount);
			ImageView btnSumar = (ImageView) v.findViewById(R.id.imageViewButtonPlus);
			ImageView btnRestar = (ImageView) v.findViewById(R.id.imageViewButtonLess);
			ImageView btnChangeDescription = (ImageView) v.findViewById(R.id.imageViewChangeDescription);
			ImageView btnAddNote=(ImageView) v.findViewById(R.id.imageViewAddNote);
			ImageView btnClaim=(ImageView) v.findViewById(R.id.imageViewClaim);
			View gridItemFunctionContainer=(View) v.findViewById(R.id.gridItemFunctionContainer);

        	// Every button requires the line to be selected; notes are also allowed on informative
        	// lines, while description changes and notes are withheld from lines already saved on
        	// the table.
        	SellItem funcionArticulo = Tpv.currentSell.mis_Articulos.get(arrPosition);
			boolean informativeLine = funcionArticulo != null && funcionArticulo.isInformativo();
			boolean selectedFunctionLine = funcionArticulo != null && funcionArticulo.isSeleccionado();
				boolean existingTableLine = isExistingTableLine(funcionArticulo);
				boolean discountAvailable = selectedFunctionLine && !informativeLine && Globals.optSellGridItemsFunctionDescontar;
				boolean plusAvailable = selectedFunctionLine && !informativeLine && Globals.optSellGridItemsFunctionAddQuantity;
				boolean minusAvailable = selectedFunctionLine && !informativeLine && Globals.optSellGridItemsFunctionLessQuantity;
				boolean changeDescriptionAvailable = selectedFunctionLine && !informativeLine
						&& !existingTableLine && Globals.optSellGridItemsFunctionChangeDescription;
				boolean addNoteAvailable = selectedFunctionLine && !existingTableLine && Globals.optSellGridItemsFunctionAddNote;
				boolean claimAvailable = selectedFunctionLine && !informativeLine && Globals.optSellGridItemsFunctionClaim
						&& Tpv.canClaimSellItem(funcionArticulo);
				boolean functionAvailable = discountAvailable || plusAvailable || minusAvailable
						|| changeDescriptionAvailable || addNoteAvailable || claimAvailable;

				// Si NO HAY boton seleccionado, borrar TODOS los botones
				if (!selectedFunctionLine)
        	{
					// When nothing is available the strip is hidden even for a selected line, so
					// no empty bar is drawn.
					gridItemFunctionContainer.setVisibility(View.GONE);
				}
				else
				{
					gridItemFunctionContainer.setVisibility(functionAvailable ? View.VISIBLE : View.GONE);
				}
				if (discountAvailable)
				{
					btnDescontar.setVisibility(View.VISIBLE);
				}
				else
				{
					btnDescontar.setVisibility(View.GONE);
				}
				if (plusAvailable)
				{
					btnSumar.setVisibility(View.VISIBLE);
        	}
					else
					{
						btnSumar.setVisibility(View.GONE);
					}
					if (minusAvailable)
					{
						btnRestar.setVisibility(View.VISIBLE);
					}
					else
					{
						btnRestar.setVisibility(View.GONE);
					}
					if (changeDescriptionAvailable)
					{
						btnChangeDescription.setVisibility(View.VISIBLE);
					}
					else
					{
						btnChangeDescription.setVisibility(View.GONE);
					}
					if (addNoteAvailable)
					{
						btnAddNote.setVisibility(View.VISIBLE);
					}
					else
					{
						btnAddNote.setVisibility(View.GONE);
					}
				if (claimAvailable)
				{
					btnClaim.setVisibility(View.VISIBLE);
				}
				else
				{
					btnClaim.setVisibility(View.GONE);
				}
				// Must follow the visibility settings above, since each label copies its button's
				// current state.
				syncOptionalFunctionLabel(v, R.id.textViewDiscountLabel, btnDescontar);
				syncOptionalFunctionLabel(v, R.id.textViewButtonPlusLabel, btnSumar);
				syncOptionalFunctionLabel(v, R.id.textViewButtonLessLabel, btnRestar);
				syncOptionalFunctionLabel(v, R.id.textViewChangeDescriptionLabel, btnChangeDescription);
				syncOptionalFunctionLabel(v, R.id.textViewAddNoteLabel, btnAddNote);
				syncOptionalFunctionLabel(v, R.id.textViewClaimLabel, btnClaim);
				// Runs after the built-in buttons so RepairModuleEntry sees the final container
				// state.
				RepairModuleEntry.lineActions(gridItemFunctionContainer, funcionArticulo, selectedFunctionLine);

			linearLayoutItemContainer.setOnClickListener(v1 -> {
				// Taps are ignored when Tpv.isPartialTableReadOnly() is true.
				if (Tpv.isPartialTableReadOnly())
				{
					logD(TAG, "Click ignorado en linea de mesa Partes pos=" + arrPosition);
					return;
				}
				logD(TAG,"Click en ITEM pos="+arrPosition);
				Tpv.logSelectionFlowState("SellGrid.itemClick:enter arrPosition=" + arrPosition);

				// Si se pulsa otra linea mientras se pide cantidad o aditivo, se cierra primero el subtotal
				 if (Globals.Ultimo_Estado== Globals.Posicion_Actual.Pregunta_Cantidad)
				 {
						// An open quantity or additive prompt is closed with a subtotal before the
						// tapped line is selected.
						Tpv.funcion_subtotal();
				 }
				 if (Globals.Ultimo_Estado== Globals.Posicion_Actual.Pulsado_Aditivo)
				 {
					Tpv.funcion_subtotal();
				 }

                    SellItem clickSellItem = Tpv.currentSell.mis_Articulos.get(arrPosition);
					// A line that cannot be selected is forced unselected; a menu line still
					// toggles its expansion so its parts can be viewed.
					if (!Tpv.canSelectSellItem(clickSellItem))
	            	{
						clickSellItem.setSeleccionado(false);
						if (clickSellItem.tieneArticulosDeMenu())
						{
							clickSellItem.setMenuExpandidoEnGrid(!clickSellItem.isMenuExpandidoEnGrid());
							notifyDataSetChanged();
						}
						Tpv.actualizar_botonera_por_estado_seleccion();
						Colores_Boton_linea((View) v1.getParent());
						logD("TPV_SELECTION_FLOW", "SellGrid.itemClick blockedClaim arrPosition=" + arrPosition);
						return;
					}
					// Menu lines cycle through three states on repeated taps: collapsed becomes
					// expanded, expanded becomes selected, and selected becomes unselected and
					// collapsed.
					if (clickSellItem.tieneArticulosDeMenu())
					{
						if (!clickSellItem.isMenuExpandidoEnGrid() && !clickSellItem.isSeleccionado())
						{
							clickSellItem.setMenuExpandidoEnGrid(true);
							logD("TPV_SELECTION_FLOW", "SellGrid.itemClick menuExpand arrPosition=" + arrPosition);
						}
						else if (!clickSellItem.isSeleccionado())
						{
							clickSellItem.setSeleccionado(true);
							logD("TPV_SELECTION_FLOW", "SellGrid.itemClick menuSelect arrPosition=" + arrPosition);
						}
						else
						{
							clickSellItem.setSeleccionado(false);
							clickSellItem.setMenuExpandidoEnGrid(false);
							logD("TPV_SELECTION_FLOW", "SellGrid.itemClick menuCollapse arrPosition=" + arrPosition);
						}
						Tpv.actualizar_botonera_por_estado_seleccion();
						notifyDataSetChanged();
						Tpv.logSelectionFlowState("SellGrid.itemClick:exit arrPosition=" + arrPosition);
						return;
					}
					// Other lines just toggle selection; notifyDataSetChanged then redraws detail
					// rows and buttons for the new state.
					Boolean before = clickSellItem.isSeleccionado();
					logD("TPV_SELECTION_FLOW", "SellGrid.itemClick beforeToggle arrPosition=" + arrPosition + " wasSelected=" + before);
					before = !before;
					clickSellItem.setSeleccionado(before);
					logD("TPV_SELECTION_FLOW", "SellGrid.itemClick afterToggle arrPosition=" + arrPosition + " nowSelected=" + before);
					Tpv.actualizar_botonera_por_estado_seleccion();
           
					Colores_Boton_linea((View) v1.getParent());
					notifyDataSetChanged();
					Tpv.logSelectionFlowState("SellGrid.itemClick:exit arrPosition=" + arrPosition);
            
				 }
			 );
			// Click sobre los botones del grid


			btnDescontar.setOnClickListener(v1 -> {
				logD(TAG,"Click DESCONTAR pos="+arrPosition);
				discountLine(arrPosition);
			}
			);

			// The plus and minus buttons pass the sale index, not the list row, so they act on the
			// right line even when rows are grouped.
			btnRestar.setOnClickListener(v1 -> {
				logD(TAG,"Click RESTAR pos="+arrPosition);
				gridItemAddQuantity(arrPosition,-1);
			}
			);


			btnSumar.setOnClickListener(v1 -> {
				logD(TAG,"Click SUMAR pos="+position);
				gridItemAddQuantity(arrPosition,1);
			}
			);

			btnChangeDescription.setOnClickListener(v1 -> {
				logD(TAG, "Click btnChangeDescription pos=" + arrPosition);
				// The line is made the only selected one before the description or note flow
				// starts, so that flow acts on this line alone.
				Tpv.currentSell.Seleccionar_SoloEste(arrPosition);
				Tpv.pulsado_Cambio_Descripcion("");
			}
			);

			btnAddNote.setOnClickListener(v1 -> {
				logD(TAG, "Click btnAddNote pos=" + arrPosition);
				Tpv.currentSell.Seleccionar_SoloEste(arrPosition);
				Tpv.pulsado_AnadirNota("");
			}
			);

			// Claim passes the index directly, without changing the selection first.
			btnClaim.setOnClickListener(v1 -> {
				logD(TAG, "Click btnClaim pos=" + arrPosition);
				Tpv.pulsado_ReclamarLinea(arrPosition);
			}
			);

			// Keys are built from the sale index, so they follow the line rather than the list
			// row, and every getView registers them again for the current views.
			String demoKey = "sale_line:" + arrPosition;
			DemoTargetRegistry.register(demoKey, linearLayoutItemContainer, objName.getText().toString());
			DemoTargetRegistry.register(demoKey + ":discount", btnDescontar, "Descontar");
			DemoTargetRegistry.register(demoKey + ":plus", btnSumar, "Sumar cantidad");
			DemoTargetRegistry.register(demoKey + ":minus", btnRestar, "Restar cantidad");
			DemoTargetRegistry.register(demoKey + ":description", btnChangeDescription, "Cambiar descripción");
			DemoTargetRegistry.register(demoKey + ":note", btnAddNote, "Añadir nota");
			DemoTargetRegistry.register(demoKey + ":claim", btnClaim, "Reclamar");
			return v;
        	
        }

    }

}
