/*
 * Builds a customer picker inside an existing LinearLayout, fills its ListView from a list of
 * Customer objects and routes row taps. The constructor stores the context and delegate, reads the
 * style flag and then restyles the header once. The modern branch is taken when that flag is set
 * or ClassicModalTheme is enabled; the classic branch otherwise, split by screen orientation.
 * loadCustomerList or mountCustomerList turns customerList into adapter rows in order, so each row
 * position is also an index into customerList. A row tap passes its customer to
 * Tpv.Cliente_seleccionado and finishes the host Activity, while the row's edit button passes it
 * to the delegate.
 */
package controles;

import Pridario.Customer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.app.R;

import functions.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pos.bralato.AppLog;
import pos.bralato.AsyncCustomerSelect;
import pos.bralato.Globals;

public class BotoneraCustomers extends Activity implements OnClickListener {

	/**
	 * Tag passed to logD for every message from this panel.
	 */
	String TAG = "botoneraCustomers";
	private ListView listViewCustomer = null;
	/**
	 * Row positions in the adapter index straight into this list, so any change to it must be
	 * followed by mountCustomerList or the click handlers can pick the wrong customer.
	 */
	public  List<Customer> customerList = new ArrayList<Customer>();
	/**
	 * Divisor that resizeObjects uses to turn the list height into cellHeight.
	 */
	private int gridRows = 4;
	private LinearLayout linearLayoutBotoneraContainer = null;
	private Context ctx = null;
	/**
	 * Starts at 40 and is replaced only on the classic path of resizeObjects.
	 */
	private int cellHeight = 40;
	/**
	 * While false, logD writes nothing.
	 */
	private static boolean show_log=false;
	/**
	 * Receives edit requests from the row buttons; it is called without a null check, so it must
	 * be set for edit taps to work.
	 */
	private AsyncCustomerSelect delegate=null;
	/**
	 * Set once in the constructor. Together with ClassicModalTheme.enabled it chooses between the
	 * modern and classic styling for both the header and the rows.
	 */
	private boolean tpvButtonGridAutonoposStyle = false;

	/**
	 * Leaves ctx, the container and the list null, so the styling, loading and sizing methods need
	 * the three-argument constructor.
	 */
	public BotoneraCustomers(){
		
	}
	
	/**
	 * The order matters here: ctx is set first because Globals and every styling helper read
	 * resources from it, and the ListView is looked up before styling because applyAutonoposStyle
	 * reads its parent.
	 */
	public BotoneraCustomers(Context ctx, LinearLayout view, AsyncCustomerSelect delegate){
		
		logD(TAG,"Iniciar");
		this.delegate=delegate;
		this.ctx = ctx;
		this.tpvButtonGridAutonoposStyle = Globals.useModernButtonStyle(ctx);
		this.linearLayoutBotoneraContainer = view;
		this.listViewCustomer = (ListView) linearLayoutBotoneraContainer.findViewById(R.id.gridViewContainer);
		
		applyConfiguredStyle();

		// The lookup runs after restyling. The header code only moves the back button to a new
		// parent under the container, so findViewById still returns the same view and the listener
		// attaches to it.
		Button buttonBack = (Button) linearLayoutBotoneraContainer.findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing the panel relies on ctx being an Activity. Any Throwable, such as a
				// failed cast, is only printed, and the panel stays open.
				try {
					((Activity) ctx).finish();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		
	}

	public Context getCtx() {
		return ctx;
	}

	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}
	
	public void setVisibility(boolean ver){
		logD(TAG,"setVisibility" + String.valueOf(ver));
		try{
			
			// GONE also takes the panel out of layout, unlike INVISIBLE, which would keep its
			// space.
			if(ver){
				linearLayoutBotoneraContainer.setVisibility(View.VISIBLE);
			}else{
				linearLayoutBotoneraContainer.setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void resizeObjects(){
		// The classic path sizes the list from the header. Any other style instead reruns
		// applyAutonoposStyle, which adds its empty-list view only once.
		if (!this.tpvButtonGridAutonoposStyle && !ClassicModalTheme.enabled(this.ctx)) {
			LinearLayout lly_hedaer = (LinearLayout) linearLayoutBotoneraContainer.findViewById(R.id.Lly_Botonera_Clientes_titulo);
			Functions.resizeInternalLinearLayout(TAG, linearLayoutBotoneraContainer, lly_hedaer, 10, 10, 10, 2, null);
			
			ViewGroup.LayoutParams containerLayoutParams = linearLayoutBotoneraContainer.getLayoutParams();
			ViewGroup.LayoutParams headerLayoutParams = lly_hedaer.getLayoutParams();
			ViewGroup.LayoutParams listLayoutParams = listViewCustomer.getLayoutParams();
			
			// The list takes what the header leaves. For example, a 600px container with a 120px
			// header gives a 480px list and, with gridRows 4, a cellHeight of 120.
			listLayoutParams.height = containerLayoutParams.height - headerLayoutParams.height;
			listLayoutParams.width = containerLayoutParams.width;
			
			this.cellHeight = listLayoutParams.height / this.gridRows;
			
		} else {
			applyAutonoposStyle();
		}
	}


	
	public ContentValues ToContentValue(){
		
		ContentValues r = new ContentValues();
		 
		return r;
	}

	/**
	 * Keeps the caller's list reference rather than copying it, then rebuilds the adapter at once
	 * so that positions match.
	 */
	public void loadCustomerList(List<Customer> customerList) {
		logD(TAG,"Cargar_Lista_Clientes contenedor de grupos...");
		this.customerList = customerList;
		mountCustomerList();
	}
	
	/**
	 * Rebuilds the adapter from scratch on each call. An empty list yields no rows, and in the
	 * modern style the empty-list view is shown instead.
	 */
	public void mountCustomerList(){

        logD(TAG,"Montar_Lista_Clientes " + String.valueOf(customerList.size()));
		
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		
		// Maps are added in list order, so row i is customerList.get(i).
		for (int i = 0; i < customerList.size(); i++) {
	    	data.add(customerList.get(i).getMap());
		}
		
		// The key array and the view-id array pair up by index, for example "nombre" with objName
		// and "telefono" with telefono. Reordering one array without the other would put values in
		// the wrong fields.
		SpecialAdapterBotoneraClientes arrayAdapter = new SpecialAdapterBotoneraClientes(getCtx(), data,
				 R.layout.detalle_listado_clientes,
				new String[] { "id", "customer_guid", "nombre","cif","direccion","telefono"},
				new int[] { R.id.customer_id, R.id.customer_guid, R.id.objName, R.id.cif, R.id.direccion, R.id.telefono});			
		
		listViewCustomer.setAdapter(arrayAdapter);
		
		
	}

	/**
	 * SimpleAdapter that binds each customer map, then restyles the row and rewires its two click
	 * targets each time a row is bound.
	 */
	public class SpecialAdapterBotoneraClientes extends SimpleAdapter{

		@SuppressWarnings("deprecation")
		public SpecialAdapterBotoneraClientes(Context context,
				List<HashMap<String, String>> data, int detalle_listado_clientes,
				String[] strings, int[] view) {
			super(context, data,detalle_listado_clientes,strings,view);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The base class reuses convertView and binds the map's text. The styling and
			// listeners below run on every call, so a recycled row picks up the current position.
			View view = super.getView(position, convertView, parent);
			LinearLayout row = view.findViewById(R.id.linearLayoutDetailCustomer);
			Button btn = (Button) view.findViewById(R.id.buttonEditCustomer);
			// Uses the same condition as applyConfiguredStyle so the rows match the header style.
			if (tpvButtonGridAutonoposStyle || ClassicModalTheme.enabled(ctx)) {
				styleAutonoposCustomerRow(row, btn, view);
			} else {
				styleClassicCustomerRow(row, btn);
			}
			
			// The edit button opens the customer through the delegate and leaves the panel open.
			btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					logD(TAG,"Click en cliente");
					// SimpleAdapter binds an empty string when a key has no value, so a blank guid
					// marks a row without customer data, and the tap is only logged.
					TextView customer_guid = (TextView) view.findViewById(R.id.customer_guid);
					
					if(customer_guid.getText().toString().equals("")){
						logD(TAG,"botn sin datos:");
					}else{
						// Position was captured when this row was bound and indexes customerList,
						// which stays valid only while the list matches the adapter's data.
						Customer customer = customerList.get(Integer.valueOf(position));
						delegate.customerEdit(customer);						
					}
				}
			});
			
			// A tap on the rest of the row selects the customer and closes the host Activity,
			// which must be the ctx passed in.
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					logD(TAG,"Click en cliente");
					// Here v is the row itself, the same view bound above.
					TextView customer_guid = (TextView) v.findViewById(R.id.customer_guid);
					
					if(customer_guid.getText().toString().equals("")){
						logD(TAG,"botn sin datos:");
					}else{
						Customer customer = customerList.get(Integer.valueOf(position));
						Tpv.Cliente_seleccionado(customer);
						((Activity) ctx).finish();
					}
				}
			});
			
			return view;
		}

		/**
		 * Modern row: a rounded surface with a 1dp border at a fixed 82dp height, and an edit
		 * button 116dp wide filling that height. Both views are null-checked because the row
		 * layout may lack them.
		 */
		private void styleAutonoposCustomerRow(LinearLayout row, Button btn, View view) {
			if (row != null) {
				row.setBackground(makeRoundedDrawable(ctx.getResources().getColor(R.color.autonopos_surface), ctx.getResources().getColor(R.color.autonopos_border), 1, R.dimen.ui_radius_8dp));
				row.setPadding(dp(8), dp(6), dp(8), dp(6));
				ViewGroup.LayoutParams rowParams = row.getLayoutParams();
				rowParams.height = dp(82);
				row.setLayoutParams(rowParams);
			}

			if (btn != null) {
				ViewGroup.LayoutParams btnParams = btn.getLayoutParams();
				btnParams.width = dp(116);
				btnParams.height = LayoutParams.MATCH_PARENT;
				btn.setLayoutParams(btnParams);
				btn.setBackground(makeRoundedDrawable(ctx.getResources().getColor(R.color.autonopos_primary_soft), ctx.getResources().getColor(R.color.autonopos_primary), 1, R.dimen.ui_radius_6dp));
				btn.setText(R.string.edit_action);
				btn.setTextColor(ctx.getResources().getColor(R.color.autonopos_primary));
				btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.ui_type_body_12sp));
				btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
				btn.setAllCaps(false);
				btn.setMinHeight(0);
				btn.setMinWidth(0);
				btn.setPadding(dp(4), 0, dp(4), 0);
				// Removing the state-list animator drops the default press elevation and shadow of
				// Material buttons.
				btn.setStateListAnimator(null);
				// Called after text, colours and background are set, so it works on the fully
				// styled button.
				ModalButtonAppearance.apply(btn, R.drawable.editar);
			}

			// The name is bold in body colour; tax id, phone and address are smaller secondary
			// text.
			styleCustomerText(view, R.id.objName, R.dimen.ui_type_body_15sp, true, R.color.ui_body_text);
			styleCustomerText(view, R.id.cif, R.dimen.ui_type_body_13sp, false, R.color.ui_secondary_text);
			styleCustomerText(view, R.id.telefono, R.dimen.ui_type_body_12sp, false, R.color.ui_secondary_text);
			styleCustomerText(view, R.id.direccion, R.dimen.ui_type_body_12sp, false, R.color.ui_secondary_text);
		}

		/**
		 * Classic row: it only adjusts padding and gives the edit button a 140dp width, the
		 * classic background and a 26dp icon.
		 */
		private void styleClassicCustomerRow(LinearLayout row, Button btn) {
			if (row != null) {
				row.setPadding(dp(6), dp(4), dp(6), dp(4));
			}
			if (btn == null) {
				return;
			}
			ViewGroup.LayoutParams btnParams = btn.getLayoutParams();
			btnParams.width = dp(140);
			btnParams.height = LayoutParams.MATCH_PARENT;
			btn.setLayoutParams(btnParams);
			btn.setBackgroundResource(R.drawable.classic_bottom_action_button);
			btn.setText(R.string.edit_action);
			btn.setTextColor(ctx.getResources().getColor(R.color.colorGlobalTitleText));
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.ui_type_body_15sp));
			btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			btn.setAllCaps(false);
			btn.setGravity(Gravity.CENTER);
			btn.setIncludeFontPadding(false);
			btn.setPadding(dp(8), 0, dp(8), 0);
			applyButtonIcon(btn, R.drawable.editar, 26, 8);
		}

		/**
		 * setCompoundDrawables uses the drawable's own bounds, so setBounds must come first. At
		 * density 2.0 a sizeDp of 26 gives a 52px square.
		 */
		private void applyButtonIcon(Button btn, int drawableRes, int sizeDp, int paddingDp) {
			Drawable icon = ctx.getResources().getDrawable(drawableRes);
			int size = dp(sizeDp);
			icon.setBounds(0, 0, size, size);
			btn.setCompoundDrawables(icon, null, null, null);
			btn.setCompoundDrawablePadding(dp(paddingDp));
		}
	}
	
	/**
	 * Missing views are skipped. getDimension already returns pixels for the device, so sizes are
	 * set in COMPLEX_UNIT_PX to avoid scaling twice.
	 */
	private void styleCustomerText(View view, int viewId, int textSizeDimen, boolean bold, int colorRes) {
		TextView text = (TextView) view.findViewById(viewId);
		if (text == null) {
			return;
		}
		text.setTextColor(ctx.getResources().getColor(colorRes));
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(textSizeDimen));
		text.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
		text.setIncludeFontPadding(false);
		text.setGravity(Gravity.CENTER);
	}

	private void applyAutonoposStyle() {
		// && binds tighter than ||, so this returns when neither the flag nor ClassicModalTheme is
		// on, or when there is no container.
		if (!this.tpvButtonGridAutonoposStyle && !ClassicModalTheme.enabled(this.ctx) || linearLayoutBotoneraContainer == null) {
			return;
		}

		// Clipping to the outline keeps children inside the rounded background shape.
		linearLayoutBotoneraContainer.setBackgroundResource(R.drawable.modern_kitchen_modal_bg);
		int padding = this.themeDimen(R.dimen.ui_modal_content_padding);
		linearLayoutBotoneraContainer.setPadding(padding, padding, padding, padding);
		linearLayoutBotoneraContainer.setClipToOutline(true);

		// All five views must exist and have a parent, because the loop below dereferences each
		// one without a check.
		LinearLayout header = (LinearLayout) linearLayoutBotoneraContainer.findViewById(R.id.Lly_Botonera_Clientes_titulo);
		Button back = (Button) linearLayoutBotoneraContainer.findViewById(R.id.buttonBack);
		Button start = (Button) linearLayoutBotoneraContainer.findViewById(R.id.buttonStart);
		Button add = (Button) linearLayoutBotoneraContainer.findViewById(R.id.buttonNewCustomer);
		Button search = (Button) linearLayoutBotoneraContainer.findViewById(R.id.buttonSearchCustomer);
		EditText txt_cliente = (EditText) linearLayoutBotoneraContainer.findViewById(R.id.txt_cliente);

		// Detach the header views so they can be rearranged below
		View[] reusedViews = new View[] { back, start, add, search, txt_cliente };
		// Android throws IllegalStateException when a view that still has a parent is added
		// elsewhere, so each view is detached before being re-added.
		for (View view : reusedViews) {
			ViewGroup parent = (ViewGroup) view.getParent();
			parent.removeView(view);
		}
		// The header becomes a vertical stack of three parts: a top bar holding the title and exit
		// button, the search field, and a row holding the add and search actions.
		header.removeAllViews();
		header.setOrientation(LinearLayout.VERTICAL);
		header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout topBar = new LinearLayout(ctx);
		topBar.setGravity(Gravity.CENTER_VERTICAL);
		topBar.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
		header.addView(topBar, new LayoutParams(LayoutParams.MATCH_PARENT, themeDimen(R.dimen.ui_modal_header_height)));

		start.setBackgroundColor(Color.TRANSPARENT);
		start.setGravity(Gravity.CENTER);
		start.setText(R.string.tpv_seleccione_cliente);
		start.setTextColor(ctx.getResources().getColor(R.color.ui_header_text));
		start.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.ui_type_body_20sp));
		start.setAllCaps(false);
		start.setIncludeFontPadding(false);
		int titleHorizontalPadding = themeDimen(R.dimen.ui_modal_title_padding_horizontal);
		int titleVerticalPadding = themeDimen(R.dimen.ui_modal_title_padding_vertical);
		start.setPadding(titleHorizontalPadding, titleVerticalPadding, titleHorizontalPadding, titleVerticalPadding);
		// Zero width with weight 1 lets the title take all width left after the fixed-width exit
		// button.
		topBar.addView(start, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

		back.setText(R.string.botoneras_boton_salir);
		// Shared action styling goes first; the background and text colour set after it override
		// those parts.
		styleCustomerAction(back);
		back.setBackgroundResource(R.drawable.modern_header_end_button_bg);
		back.setTextColor(ctx.getResources().getColor(R.color.ui_navigation_text));
		ModalButtonAppearance.apply(back, R.drawable.ui_icon_exit);
		topBar.addView(back, new LayoutParams(themeDimen(R.dimen.ui_modal_header_exit_width), LayoutParams.MATCH_PARENT));

		txt_cliente.setBackgroundResource(R.drawable.modern_text_input_bg);
		txt_cliente.setHint(R.string.customerSearchHint);
		txt_cliente.setTextColor(ctx.getResources().getColor(R.color.autonopos_text));
		txt_cliente.setHintTextColor(ctx.getResources().getColor(R.color.autonopos_text_muted));
		txt_cliente.setSingleLine(true);
		txt_cliente.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.ui_type_body_17sp));
		txt_cliente.setPadding(titleHorizontalPadding, 0, titleHorizontalPadding, 0);
		LayoutParams text_params = new LayoutParams(LayoutParams.MATCH_PARENT, themeDimen(R.dimen.ui_modal_form_field_height));
		text_params.topMargin = themeDimen(R.dimen.ui_space_shared_8dp);
		header.addView(txt_cliente, text_params);

		LinearLayout actions = new LinearLayout(ctx);
		LayoutParams actions_params = new LayoutParams(LayoutParams.MATCH_PARENT, themeDimen(R.dimen.ui_modal_action_height));
		actions_params.topMargin = themeDimen(R.dimen.ui_space_shared_8dp);
		actions_params.bottomMargin = themeDimen(R.dimen.ui_space_shared_8dp);
		header.addView(actions, actions_params);

		styleCustomerAction(add);
		styleCustomerAction(search);
		add.setText(R.string.buttonNewCustomer);
		search.setText(R.string.search_action);
		ModalButtonAppearance.apply(add, R.drawable.modern_fn_anadir);
		ModalButtonAppearance.apply(search, R.drawable.modern_fn_buscar);
		LayoutParams add_params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		// Each button takes half the gap, so with a dimension of 16px the margins are 8px each and
		// the buttons sit 16px apart; odd values lose a pixel to integer division.
		add_params.rightMargin = themeDimen(R.dimen.ui_space_shared_8dp) / 2;
		actions.addView(add, add_params);
		LayoutParams search_params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		search_params.leftMargin = themeDimen(R.dimen.ui_space_shared_8dp) / 2;
		actions.addView(search, search_params);

		// Zero height with weight 1 makes the list area fill the space below the header. This
		// needs the ListView's parent to be a LinearLayout.
		LinearLayout list_container = (LinearLayout) listViewCustomer.getParent();
		list_container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		listViewCustomer.setBackgroundColor(Color.TRANSPARENT);
		listViewCustomer.setCacheColorHint(Color.TRANSPARENT);
		listViewCustomer.setDivider(new ColorDrawable(Color.TRANSPARENT));
		listViewCustomer.setDividerHeight(themeDimen(R.dimen.ui_space_shared_8dp));
		// The empty view is created only when none is set, so calling this again, as resizeObjects
		// does, does not stack duplicate hints.
		if (listViewCustomer.getEmptyView() == null) {
			TextView empty = new TextView(ctx);
			empty.setText(R.string.customer_list_empty_hint);
			empty.setTextColor(ctx.getResources().getColor(R.color.autonopos_text_muted));
			empty.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.ui_type_body_17sp));
			empty.setGravity(Gravity.CENTER);
			int emptyPadding = themeDimen(R.dimen.ui_modal_content_padding);
			empty.setPadding(emptyPadding, emptyPadding, emptyPadding, emptyPadding);
			list_container.addView(empty, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			listViewCustomer.setEmptyView(empty);
		}

		// Runs after the layout is built, so the classic theme paints over the finished panel, top
		// bar and title.
		if (ClassicModalTheme.enabled(ctx)) {
			ClassicModalTheme.paintPanel(linearLayoutBotoneraContainer, topBar, start);
		}
	}

	/**
	 * getDimensionPixelSize rounds to whole pixels and makes any non-zero size at least 1px.
	 */
	private int themeDimen(int dimenRes) {
		return ctx.getResources().getDimensionPixelSize(dimenRes);
	}

	/**
	 * TextView.setMinWidth and View.setMinimumWidth hold separate minimums; both are zeroed so the
	 * weighted action row can shrink the button to its share.
	 */
	private void styleCustomerAction(Button btn) {
		btn.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
		btn.setTextColor(ctx.getResources().getColor(R.color.ui_navigation_text));
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.ui_type_body_16sp));
		btn.setAllCaps(false);
		btn.setGravity(Gravity.CENTER);
		btn.setIncludeFontPadding(false);
		btn.setMinWidth(0);
		btn.setMinimumWidth(0);
		btn.setPadding(dp(6), 0, dp(6), 0);
		btn.setStateListAnimator(null);
	}

	/**
	 * Uses the same condition as the adapter's row styling, so the header and the rows always
	 * follow one style.
	 */
	private void applyConfiguredStyle() {
		if (tpvButtonGridAutonoposStyle || ClassicModalTheme.enabled(ctx)) {
			applyAutonoposStyle();
		} else {
			applyClassicStyle();
		}
	}

	/**
	 * Orientation comes from ctx resources at construction. Landscape uses fixed widths: 150dp for
	 * back with no icon, 210dp for search with an icon, and a 92dp square image button for add.
	 */
	private void applyClassicStyle() {
		if (linearLayoutBotoneraContainer == null) {
			return;
		}
		Button btnBack = (Button) linearLayoutBotoneraContainer.findViewById(R.id.buttonBack);
		Button btnAdd = (Button) linearLayoutBotoneraContainer.findViewById(R.id.buttonNewCustomer);
		Button btnSearch = (Button) linearLayoutBotoneraContainer.findViewById(R.id.buttonSearchCustomer);
		Button btnDetail = (Button) linearLayoutBotoneraContainer.findViewById(R.id.buttonStart);
		EditText txtSearch = (EditText) linearLayoutBotoneraContainer.findViewById(R.id.txt_cliente);

		if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			applyClassicPortraitHeader(btnBack, btnAdd, btnSearch, btnDetail, txtSearch);
			return;
		}

		styleClassicHeaderButton(btnBack, 0, dp(150));
		styleClassicHeaderButton(btnSearch, R.drawable.buscar, dp(210));
		// Text is set after styling because styleClassicHeaderButton does not set a label.
		btnSearch.setText(R.string.search_action);

		if (btnAdd != null) {
			LayoutParams add_params = new LayoutParams(dp(92), dp(92));
			add_params.setMargins(dp(8), 0, dp(8), 0);
			btnAdd.setLayoutParams(add_params);
			btnAdd.setBackgroundResource(R.drawable.anadir_btn);
			// The label is cleared because the background image carries it, and the content
			// description keeps the action readable by screen readers.
			btnAdd.setText("");
			btnAdd.setContentDescription(ctx.getString(R.string.buttonNewCustomer));
		}

		if (btnDetail != null) {
			btnDetail.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.ui_type_body_24sp));
			btnDetail.setGravity(Gravity.CENTER);
			btnDetail.setIncludeFontPadding(false);
		}

		if (txtSearch != null) {
			txtSearch.setHint(R.string.customerSearchHint);
			txtSearch.setSingleLine(true);
			txtSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.ui_type_body_17sp));
			txtSearch.setGravity(Gravity.CENTER_VERTICAL);
			txtSearch.setPadding(dp(12), 0, dp(12), 0);
		}
	}

	/**
	 * Portrait rebuilds the header as a column of two parts: the row holding the detail button and
	 * search field, then the action row. It returns quietly if the header, detail button or search
	 * field is missing, or if the row is not a LinearLayout.
	 */
	private void applyClassicPortraitHeader(Button btnBack, Button btnAdd, Button btnSearch,
			Button btnDetail, EditText txtSearch) {
		LinearLayout header = (LinearLayout) linearLayoutBotoneraContainer.findViewById(R.id.Lly_Botonera_Clientes_titulo);
		if (header == null || btnDetail == null || txtSearch == null) {
			return;
		}

		View searchRow = (View) btnDetail.getParent();
		if (!(searchRow instanceof LinearLayout)) {
			return;
		}
		LinearLayout searchContainer = (LinearLayout) searchRow;

		// Re-adding searchContainer below needs it to have no parent, which holds when it was a
		// direct child of the header cleared here.
		header.removeAllViews();
		header.setOrientation(LinearLayout.VERTICAL);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(dp(4), dp(4), dp(4), dp(2));
		// At 146dp, minus the 4dp and 2dp vertical padding and the 58dp action row, the weighted
		// search row gets about 82dp.
		header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dp(146)));

		searchContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		btnDetail.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		txtSearch.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		btnDetail.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.ui_type_body_18sp));
		btnDetail.setGravity(Gravity.CENTER);
		btnDetail.setIncludeFontPadding(false);
		txtSearch.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.ui_type_body_16sp));
		txtSearch.setGravity(Gravity.CENTER_VERTICAL);
		txtSearch.setPadding(dp(10), 0, dp(10), 0);
		header.addView(searchContainer);

		LinearLayout actions = new LinearLayout(ctx);
		actions.setOrientation(LinearLayout.HORIZONTAL);
		actions.setGravity(Gravity.CENTER_VERTICAL);
		header.addView(actions, new LayoutParams(LayoutParams.MATCH_PARENT, dp(58)));

		// This resource flag is read here on its own and is separate from the
		// tpvButtonGridAutonoposStyle field; it picks the exit label and the layout variant below.
		boolean autonoposStyle = ctx.getResources().getBoolean(R.bool.tpvButtonGridBaseModernStyle);
		styleClassicPortraitAction(btnBack, 0, autonoposStyle
				? ctx.getString(R.string.botoneras_boton_salir)
				: "<<");
		styleClassicPortraitAction(btnSearch, R.drawable.buscar, "Buscar");

		// Modern variant: the detail button moves to a new top row at index 0 with an 88dp exit
		// button beside it, and the header grows to 174dp to make room.
		if (autonoposStyle) {
			searchContainer.removeView(btnDetail);
			LinearLayout topRow = new LinearLayout(ctx);
			topRow.setGravity(Gravity.CENTER_VERTICAL);
			btnDetail.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
			topRow.addView(btnDetail);
			topRow.addView(btnBack, new LayoutParams(dp(88), ViewGroup.LayoutParams.MATCH_PARENT));
			header.addView(topRow, 0, new LayoutParams(LayoutParams.MATCH_PARENT, dp(56)));
			header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dp(174)));
		} else {
			actions.addView(btnBack, portraitActionParams(1f, dp(4), dp(2)));
		}

		// btnAdd is used without a null check here, unlike in landscape, so the portrait layout
		// must contain it. It sits between back and search, or first when back has moved to the
		// top row.
		LayoutParams addParams = new LayoutParams(dp(64), dp(56));
		addParams.setMargins(dp(8), dp(1), dp(8), dp(1));
		btnAdd.setLayoutParams(addParams);
		btnAdd.setBackgroundResource(R.drawable.anadir_btn);
		btnAdd.setText("");
		btnAdd.setContentDescription(ctx.getString(R.string.buttonNewCustomer));
		actions.addView(btnAdd);

		actions.addView(btnSearch, portraitActionParams(1f, dp(2), dp(4)));
	}

	/**
	 * Each action is 56dp tall with 1dp top and bottom margins, exactly filling the 58dp action
	 * row: 56 + 1 + 1 = 58.
	 */
	private LayoutParams portraitActionParams(float weight, int leftMargin, int rightMargin) {
		LayoutParams params = new LayoutParams(0, dp(56), weight);
		params.setMargins(leftMargin, dp(1), rightMargin, dp(1));
		return params;
	}

	private void styleClassicPortraitAction(Button btn, int drawableRes, String text) {
		if (btn == null) {
			return;
		}
		btn.setBackgroundResource(R.drawable.classic_bottom_action_button);
		btn.setText(text);
		btn.setTextColor(ctx.getResources().getColor(R.color.colorGlobalTitleText));
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.ui_type_body_16sp));
		btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		btn.setAllCaps(false);
		btn.setGravity(Gravity.CENTER);
		btn.setIncludeFontPadding(false);
		btn.setMinWidth(0);
		btn.setMinHeight(0);
		btn.setPadding(dp(6), 0, dp(6), 0);

		// A drawableRes of 0 means no icon, and any existing compound drawables are cleared.
		if (drawableRes > 0) {
			Drawable icon = ctx.getResources().getDrawable(drawableRes);
			int iconSize = dp(24);
			icon.setBounds(0, 0, iconSize, iconSize);
			btn.setCompoundDrawables(icon, null, null, null);
			btn.setCompoundDrawablePadding(dp(6));
		} else {
			btn.setCompoundDrawables(null, null, null, null);
		}
	}

	/**
	 * widthPx is already in pixels, since callers pass dp() results.
	 */
	private void styleClassicHeaderButton(Button btn, int drawableRes, int widthPx) {
		if (btn == null) {
			return;
		}

		LayoutParams params = new LayoutParams(widthPx, ViewGroup.LayoutParams.MATCH_PARENT);
		params.setMargins(dp(4), dp(4), dp(4), dp(4));
		btn.setLayoutParams(params);
		btn.setBackgroundResource(R.drawable.classic_bottom_action_button);
		btn.setTextColor(ctx.getResources().getColor(R.color.colorGlobalTitleText));
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.ui_type_body_17sp));
		btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		btn.setAllCaps(false);
		btn.setGravity(Gravity.CENTER);
		btn.setIncludeFontPadding(false);
		btn.setMinHeight(0);
		btn.setMinWidth(0);
		btn.setPadding(dp(10), 0, dp(10), 0);

		// Unlike the portrait variant, a drawableRes of 0 leaves any existing compound drawables
		// in place.
		if (drawableRes > 0) {
			Drawable icon = ctx.getResources().getDrawable(drawableRes);
			int iconSize = dp(28);
			icon.setBounds(0, 0, iconSize, iconSize);
			btn.setCompoundDrawables(icon, null, null, null);
			btn.setCompoundDrawablePadding(dp(10));
		}
	}

	/**
	 * The icon is looked up by resource name. When none matches, a rounded primary-colour drawable
	 * is used instead, and the weight splits the row width with sibling buttons.
	 */
	private void styleHeaderButton(Button btn, String icon, String label, int weight) {
		if (btn == null) {
			return;
		}
		btn.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, weight));
		int iconRes = resolveDrawable(icon);
		if (iconRes > 0) {
			btn.setBackgroundResource(iconRes);
		} else {
			btn.setBackground(makeRoundedDrawable(ctx.getResources().getColor(R.color.ui_primary), ctx.getResources().getColor(R.color.ui_primary_pressed), 1, R.dimen.ui_radius_8dp));
		}
		btn.setText(label);
		btn.setTextColor(ctx.getResources().getColor(R.color.ui_navigation_text));
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(R.dimen.ui_type_body_12sp));
		btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		btn.setAllCaps(false);
		btn.setGravity(Gravity.CENTER);
		btn.setIncludeFontPadding(false);
		btn.setMinHeight(0);
		btn.setMinWidth(0);
		btn.setPadding(dp(2), 0, dp(2), 0);
		btn.setStateListAnimator(null);
	}

	private int resolveDrawable(String name) {
		// getIdentifier returns 0 when no drawable has that name, and a null ctx or name also
		// gives 0, so callers treat only values above 0 as found.
		return ctx != null && name != null ? ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName()) : 0;
	}

	/**
	 * The corner radius comes from a dimension resource in pixels, while the stroke width is
	 * converted from dp.
	 */
	private GradientDrawable makeRoundedDrawable(int fillColor, int strokeColor, int strokeWidthDp, int radiusDimen) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setColor(fillColor);
		drawable.setCornerRadius(ctx.getResources().getDimension(radiusDimen));
		drawable.setStroke(dp(strokeWidthDp), strokeColor);
		return drawable;
	}

	private int dp(int value) {
		// The int cast truncates: at density 1.5, 82dp gives 123px and 7dp gives 10.5, stored as
		// 10.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, ctx.getResources().getDisplayMetrics());
	}

	private static void logD(String tag, String message) {
		if (show_log) AppLog.d(tag, message);
	}
}
