/*
 * Shows one customer's details on a full-screen card: name, tax id, an invoice-type badge,
 * optional address and contact rows, and notes. onCreate picks the customer from one of three
 * sources: a built-in sample for preview, the shared selected customer, or a JSON string from the
 * intent, which makes the screen read-only. In read-only mode with edit support, a button opens a
 * text-entry activity, and its result is sent to the server asynchronously. The savingNotes flag
 * and a disabled button block a second save until the callback runs. Unconfirmed text survives
 * activity recreation through the instance-state bundle.
 */
package pantallas;

import Pridario.Customer;

import Utils.HttpUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import controles.ClassicModalTheme;
import controles.ModalButtonAppearance;
import controles.ReviewedActivityAppearance;
import controles.Tpv;

import functions.DialogFunctions;
import functions.Functions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLocaleManager;
import pos.bralato.AppLog;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;

public class ScreenShowCurrentCustomerActivity extends Activity {
	String TAG = "ScreenShowCurrentCustomerActivity";
	/**
	 * Boolean intent extra. When true, the card shows buildPreviewCustomer's sample, and the start
	 * button does not touch the shared selected customer.
	 */
	public static final String EXTRA_TEST_PREVIEW = "current_customer_test_preview";
	/**
	 * String intent extra holding the customer as JSON. Its presence alone switches the screen to
	 * read-only, and a confirmed notes save overwrites it with the JSON the server returned.
	 */
	public static final String EXTRA_CUSTOMER_DETAILS = "customer_details_read_only";

	private boolean testPreview;
	private boolean customerReadOnly;
	/**
	 * True from the moment the save request is sent until its callback runs. openNotesEditor and
	 * onActivityResult both return early while it is set.
	 */
	private boolean savingNotes;
	private Customer displayedCustomer;
	private TextView customerNotesView;
	private Button editNotesButton;
	/**
	 * Text last returned by the editor and not yet confirmed saved. Null means the editor starts
	 * from the customer's stored notes.
	 */
	private String notesDraft;

	private LinearLayout linearLayoutPaymentError = null;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.d(TAG, "Clinician");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		AppLocaleManager.setContentView(this, R.layout.screen_current_customer);
		getWindow().getDecorView().post(() -> ReviewedActivityAppearance.apply(this));
		testPreview = (getIntent() != null) && getIntent().getBooleanExtra(EXTRA_TEST_PREVIEW, false);
		// In read-only mode, the JSON block below replaces whichever customer is chosen here.
		displayedCustomer = testPreview ? buildPreviewCustomer() : Tpv.selectedCustomer;
		String customerDetails = getIntent().getStringExtra(EXTRA_CUSTOMER_DETAILS);
		customerReadOnly = customerDetails != null;
		if (customerReadOnly) {
			try {
				displayedCustomer = new Customer();
				displayedCustomer.fillCustomerData(new JSONObject(customerDetails));
			} catch (JSONException e) {
				finish();
				return;
			}
		}
		linearLayoutPaymentError=(LinearLayout) findViewById(R.id.linearLayoutPaymentError);
		Functions.setMarginsToContainer(linearLayoutPaymentError);
		// Must come after linearLayoutPaymentError is assigned, because applyConfiguredStyle sets
		// that view's background.
		applyConfiguredStyle();

		((TextView) findViewById(R.id.textViewCustomerName)).setText(displayedCustomer.getCustomerName());
		((TextView) findViewById(R.id.textViewCustomerNif)).setText(valueOrDash(displayedCustomer.getCustomerNifCif()));
		TextView customerValid = (TextView) findViewById(R.id.textViewCustomerValid);
		// The badge wording and colours depend only on isVeriFactuValid: the success style for a
		// full invoice, the warning style for a simplified one.
		if (displayedCustomer.isVeriFactuValid()) {
			customerValid.setText(R.string.current_customer_full_invoice);
			customerValid.setBackgroundResource(R.drawable.active_table_status_open_bg);
			customerValid.setTextColor(getResources().getColor(R.color.ui_success_text));
		} else {
			customerValid.setText(R.string.current_customer_simplified_invoice);
			customerValid.setBackgroundResource(R.drawable.active_table_status_account_bg);
			customerValid.setTextColor(getResources().getColor(R.color.ui_warning_text));
		}
		bindOptionalRow(R.id.currentCustomerAddressRow, R.id.textViewCustomerAddress, buildAddress());
		// Phone "600 123 456" with an empty email shows only the phone. If both are blank, the row
		// is hidden.
		bindOptionalRow(R.id.currentCustomerContactRow, R.id.textViewCustomerContact,
				joinValues(displayedCustomer.getCustomerPhone(), displayedCustomer.getCustomerEmail()));
		// The notes title and text are built in code and appended after the rows that the layout
		// already holds in the card.
		LinearLayout customerCard = findViewById(R.id.currentCustomerCard);
		TextView notesTitle = new TextView(this);
		notesTitle.setText("Notas del cliente");
		notesTitle.setTypeface(null, Typeface.BOLD);
		notesTitle.setTextSize(18f);
		notesTitle.setTextColor(getResources().getColor(R.color.ui_body_text));
		// 12 dp in pixels. At density 2.0 this gives 24 px above the title and 12 px below it.
		int pad = Math.round(12 * getResources().getDisplayMetrics().density);
		notesTitle.setPadding(0, pad, 0, pad / 2);
		customerCard.addView(notesTitle);
		customerNotesView = new TextView(this);
		customerNotesView.setTextSize(18f);
		customerNotesView.setTextColor(getResources().getColor(R.color.ui_body_text));
		String notes = Customer.notesForDisplay(displayedCustomer.getCustomerNotes());
		customerNotesView.setText(notes.isEmpty() ? "Sin notas" : notes);
		customerNotesView.setTextIsSelectable(true);
		customerCard.addView(customerNotesView);
		// Editing is offered only for a read-only customer, when the caller sets the support
		// extra, the cloud connection flag is on and the id is positive. Otherwise editNotesButton
		// stays null.
		if (customerReadOnly
				&& getIntent().getBooleanExtra("customer_notes_edit_supported", false)
				&& Globals.versionCloudConnected
				&& displayedCustomer.getCustomerId() > 0) {
			editNotesButton = new Button(this);
			editNotesButton.setText("Editar notas");
			editNotesButton.setAllCaps(false);
			ClassicModalTheme.button(editNotesButton);
			ModalButtonAppearance.apply(editNotesButton, R.drawable.modern_fn_cliente);
			customerCard.addView(editNotesButton, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			editNotesButton.setOnClickListener(v -> openNotesEditor());
			// Restores unconfirmed text so that reopening the editor after recreation shows what
			// was typed.
			if (savedInstanceState != null) notesDraft = savedInstanceState.getString("customer_notes_draft");
		}
		if (customerReadOnly) {
			((TextView) findViewById(R.id.currentCustomerTitle)).setText("Datos del cliente");
			((TextView) findViewById(R.id.currentCustomerSubtitle)).setText("Cliente de la compostura · Consulta de datos y notas");
		}

		((Button) findViewById(R.id.btn_volver)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// Hidden in read-only mode, where only the back button can close the screen.
		Button startButton = (Button) findViewById(R.id.buttonStart);
		if (customerReadOnly) startButton.setVisibility(View.GONE);
		startButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only for the shared customer (not preview or read-only), pressing it
						// calls initializeCustomer on Tpv.selectedCustomer before closing.
						if (!testPreview && !customerReadOnly) Tpv.selectedCustomer.initializeCustomer();
						finish();
					}
				});
	}


	private void openNotesEditor() {
		// Ignores taps while a save is in flight.
		if (savingNotes) return;
		// The editor's default text is the pending draft when there is one, so text from a failed
		// save is offered again. 7111 is the request code that onActivityResult checks.
		startActivityForResult(new Intent(this, ScreenGetText.class)
				.putExtra("title", "Notas del cliente")
				.putExtra("defaultValue", notesDraft == null
						? Customer.notesForDisplay(displayedCustomer.getCustomerNotes()) : notesDraft)
				.putExtra("returnTextResult", true), 7111);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Accepts only an OK result from the notes editor that carries data, in read-only mode,
		// and only while no save is pending.
		if (requestCode != 7111 || resultCode != RESULT_OK || data == null || !customerReadOnly || savingNotes) return;
		notesDraft = data.getStringExtra("text");
		// A result without a text extra is treated as clearing the notes.
		if (notesDraft == null) notesDraft = "";
		saveCustomerNotes();
	}

	private void saveCustomerNotes() {
		// Without the cloud flag or internet, the method only informs the user. The draft stays,
		// so the next editor opening shows it.
		if (!Globals.versionCloudConnected || !HttpUtils.hayInternet(this)) {
			DialogFunctions.InfoDialog(this, "Notas del cliente",
					"Necesitas conexión con VirtuaPOS. El texto se conserva al volver a Editar notas.");
			return;
		}
		try {
			JSONObject input = new JSONObject()
					.put("funcion", "set_customer")
					.put("notes_only", true)
					.put("customerId", displayedCustomer.getCustomerId())
					.put("customerUuid", displayedCustomer.getCustomerUuid())
					.put("customerNotes", notesDraft);
			// Locked only after the request JSON has been built. The JSONException handler at the
			// end puts both back to idle.
			savingNotes = true;
			editNotesButton.setEnabled(false);
			GlobalProcess.sendAsyncUrlDataToSystem(this, (query, success, output) -> {
				// Cleared before the finishing check, so the flag is reset even when the activity
				// is closing. The button is re-enabled only while the activity is still alive.
				savingNotes = false;
				if (isFinishing() || isDestroyed()) return;
				editNotesButton.setEnabled(true);
				try {
					// A parse failure, a missing customers array, a failed status or a different
					// customerId all end in the catch below, which keeps the draft.
					JSONObject response = new JSONObject(output);
					JSONArray array = response.optJSONArray("customers");
					JSONObject json = array == null ? null : array.optJSONObject(0);
					// The save only counts as confirmed when the server echoes back this customer's notes
					if (!Boolean.TRUE.equals(success) || "ko".equals(response.optString("status"))
							|| json == null || json.optInt("customerId") != displayedCustomer.getCustomerId()
							|| !json.has("customerNotes")) throw new Exception();
					// Takes the notes from the server's reply rather than from the draft, so the
					// card shows what was actually stored.
					displayedCustomer.setCustomerNotes(json.optString("customerNotes", ""));
					notesDraft = null;
					// Replaces the intent extra, so a recreated activity rebuilds the customer
					// from the saved data instead of the original JSON.
					getIntent().putExtra(EXTRA_CUSTOMER_DETAILS, json.toString());
					String saved = Customer.notesForDisplay(displayedCustomer.getCustomerNotes());
					customerNotesView.setText(saved.isEmpty() ? "Sin notas" : saved);
					DialogFunctions.showToast(this, "Notas guardadas en VirtuaPOS");
				} catch (Exception ignored) {
					// notesDraft is not cleared here, so Editar notas reopens with the unconfirmed
					// text.
					DialogFunctions.InfoDialog(this, "Notas del cliente",
							"No se ha podido confirmar el guardado. El texto se conserva en Editar notas; vuelve a consultar el cliente antes de reintentarlo.");
				}
			}, Globals.serverUrl + Globals.serverApiSaveCustomer, input, "set_customer",
					"Guardando notas del cliente…", true, false, 0);
		} catch (JSONException ignored) {
			// Reached when building the request fails, and it returns the lock and button to their
			// idle state.
			savingNotes = false;
			editNotesButton.setEnabled(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null draft is stored when nothing is pending, and it restores as null.
		outState.putString("customer_notes_draft", notesDraft);
	}


	/**
	 * Chooses between two sets of backgrounds, colours and button styles according to
	 * useModernButtonStyle. The portrait adjustments are applied first in both cases.
	 */
	private void applyConfiguredStyle() {
		boolean modernButtons = Globals.useModernButtonStyle(this);
		LinearLayout surface = findViewById(R.id.currentCustomerSurface);
		LinearLayout header = findViewById(R.id.currentCustomerHeader);
		LinearLayout card = findViewById(R.id.currentCustomerCard);
		TextView title = findViewById(R.id.currentCustomerTitle);
		TextView subtitle = findViewById(R.id.currentCustomerSubtitle);
		Button back = findViewById(R.id.btn_volver);
		Button start = findViewById(R.id.buttonStart);

		adaptPortraitHeader(title, back);
		linearLayoutPaymentError.setBackgroundResource(modernButtons
				? R.drawable.modern_kitchen_modal_bg
				: R.drawable.background_top_screen_container);
		surface.setBackgroundColor(getResources().getColor(modernButtons
				? R.color.autonopos_background
				: R.color.sellScreenBackgroundColor));
		card.setBackgroundResource(modernButtons
				? R.drawable.modern_kitchen_item_bg
				: R.drawable.config_screen_row_bg);
		subtitle.setTextColor(getResources().getColor(modernButtons
				? R.color.ui_secondary_text
				: R.color.ui_legacy_light_text));

		if (modernButtons) {
			header.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
			title.setBackgroundColor(Color.TRANSPARENT);
			title.setTextColor(getResources().getColor(R.color.ui_header_text));
			styleActionButton(back, R.drawable.modern_nav_button_bg, R.drawable.ui_icon_exit,
					getResources().getColor(R.color.ui_navigation_text),
					getResources().getColor(R.color.ui_navigation_text), 24);
			styleActionButton(start, R.drawable.config_screen_action_danger, R.drawable.modern_fn_cancelar,
					getResources().getColor(R.color.ui_navigation_text),
					getResources().getColor(R.color.ui_navigation_text), 24);
		} else {
			header.setBackgroundColor(Color.TRANSPARENT);
			title.setBackgroundResource(R.drawable.style_title_show_screen);
			title.setTextColor(getResources().getColor(R.color.titleLabelTextColor));
			// The classic buttons pass iconTint 0, which keeps the icons' own colours, and use 30
			// dp icons instead of 24.
			styleActionButton(back, R.drawable.classic_bottom_action_button, R.drawable.salir,
					getResources().getColor(R.color.colorGlobalTitleText), 0, 30);
			styleActionButton(start, R.drawable.classic_bottom_action_button, R.drawable.classic_action_cancel_icon,
					getResources().getColor(R.color.colorGlobalTitleText), 0, 30);
		}
	}

	private void adaptPortraitHeader(TextView title, Button back) {
		// Applies only in portrait: a back button 116 dp wide, smaller text sizes and a title that
		// may wrap to two lines.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) return;
		ViewGroup.LayoutParams params = back.getLayoutParams();
		params.width = dp(116);
		back.setLayoutParams(params);
		// getDimension already returns pixels, so the size is set in px units to avoid scaling it
		// twice.
		back.setTextSize(TypedValue.COMPLEX_UNIT_PX, back.getResources().getDimension(R.dimen.ui_type_body_16sp));
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getResources().getDimension(R.dimen.ui_type_title_18sp));
		title.setMaxLines(2);
		title.setPadding(dp(6), 0, dp(6), 0);
	}

	private void styleActionButton(Button button, int backgroundRes, int iconRes,
								   int textColor, int iconTint, int iconSizeDp) {
		// The modern style is handled entirely by ReviewedActivityAppearance, and the background,
		// colour and size arguments are not used.
		if (Globals.useModernButtonStyle(this)) {
			ReviewedActivityAppearance.action(button, iconRes);
			return;
		}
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
		// mutate gives this button its own drawable state, so the bounds and tint set below do not
		// change other uses of the same resource.
		Drawable icon = getResources().getDrawable(iconRes).mutate();
		int size = dp(iconSizeDp);
		icon.setBounds(0, 0, size, size);
		// A tint of 0 means no colour filter, so fully transparent black cannot be used as a tint.
		if (iconTint != 0) icon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		// setCompoundDrawables relies on the bounds set above to size the icon.
		button.setCompoundDrawables(icon, null, null, null);
		button.setCompoundDrawablePadding(dp(10));
	}

	private void bindOptionalRow(int rowId, int valueId, String value) {
		View row = findViewById(rowId);
		TextView view = findViewById(valueId);
		// A null, empty or whitespace-only value hides the whole row.
		if (value == null || value.trim().isEmpty()) {
			row.setVisibility(View.GONE);
			return;
		}
		view.setText(value);
		row.setVisibility(View.VISIBLE);
	}

	/**
	 * Address "Calle Mayor, 12", postal code "28013", locality "Madrid" and province "Madrid" give
	 * "Calle Mayor, 12 · 28013 · Madrid · Madrid". Blank parts are dropped without leaving stray
	 * separators.
	 */
	private String buildAddress() {
		String postalAndLocality = joinValues(displayedCustomer.getCustomerPostalCode(),
				displayedCustomer.getCustomerLocality());
		String locality = joinValues(postalAndLocality, displayedCustomer.getCustomerProvince());
		return joinValues(displayedCustomer.getCustomerAddress(), locality);
	}

	/**
	 * Sample data for preview mode. Its id is 1, and its notes are never set.
	 */
	private Customer buildPreviewCustomer() {
		Customer customer = new Customer();
		customer.setCustomerId(1);
		customer.setCustomerName("Restaurante Juanito, S.L.");
		customer.setCustomerNifCif("B12345678");
		customer.setCustomerAddress("Calle Mayor, 12");
		customer.setCustomerPostalCode("28013");
		customer.setCustomerLocality("Madrid");
		customer.setCustomerProvince("Madrid");
		customer.setCustomerPhone("600 123 456");
		customer.setCustomerEmail("cliente@demo.example");
		return customer;
	}

	private String joinValues(String first, String second) {
		String a = first == null ? "" : first.trim();
		String b = second == null ? "" : second.trim();
		// Both parts are trimmed first. For example, " " and "x" give "x", and two blank parts
		// give "".
		if (a.isEmpty()) return b;
		if (b.isEmpty()) return a;
		return a + " · " + b;
	}

	private String valueOrDash(String value) {
		// Blank or null shows an em dash. Any other value is shown trimmed.
		return value == null || value.trim().isEmpty() ? "—" : value.trim();
	}

	private int dp(int value) {
		// Converts dp to pixels and rounds, so dp(8) at density 1.5 gives 12.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
