package controles;
import Pridario.SellData;
import Pridario.SellItem;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.R;

import functions.DialogFunctions;

import org.json.JSONArray;
import org.json.JSONObject;
import pos.bralato.Globals;

public class Tpv {

	public static SellGrid sellGrid;// creación del elemento lista de ventas

	public static Activity activity = null;

	public static Visor mi_visor;

	public static SellData currentSell = null;
	public static SellItem selectedSellItem = null;

	/**
	 * These pending flags tell the later save response what to do: reset, print or convert.
	 * pendingCloudDocumentListTypeId only picks the title shown for list dialogs.
	 */
	private static boolean pendingCloudBudgetConvertAfterSave = false;
	private static boolean pendingCloudDocumentResetAfterSave = false;
	private static boolean pendingCloudDocumentPrintAfterSave = false;
	private static String pendingCloudDocumentListTypeId = "30";
	private static boolean pendingCloudBudgetSearchMode = false;

	/**
	 * Unknown type ids fall back to the generic document title.
	 */
	private static String cloudDocumentTitle(String documentTypeId) {
		if ("4".equals(documentTypeId)) {
			return activity.getResources().getString(R.string.cloud_document_purchase_delivery_title);
		}
		if ("8".equals(documentTypeId)) {
			return activity.getResources().getString(R.string.cloud_document_purchase_invoice_title);
		}
		if ("30".equals(documentTypeId)) {
			return activity.getResources().getString(R.string.cloud_document_budget_title);
		}
		return activity.getResources().getString(R.string.cloud_document_title);
	}

	/**
	 * The int overload goes through String.valueOf, so 30 and "30" give the same title.
	 */
	private static String cloudDocumentTitle(int documentType) {
		return cloudDocumentTitle(String.valueOf(documentType));
	}

	/**
	 * Types 4 and 8 share subtype "3", type 30 maps to "8", and any other id gives "0".
	 */
	private static String cloudDocumentSubtypeForType(String documentTypeId) {
		if ("4".equals(documentTypeId) ||
				"8".equals(documentTypeId)) {
			return "3";
		}
		if ("30".equals(documentTypeId)) {
			return "8";
		}
		return "0";
	}

	private static void showCloudBudgetSaveOptionsFromTotal() {
		logD("TPV", "CLOUD_DOC:budget_total_options documentId=" + currentSell.getCloudDocumentId()
				+ " ticketguid=" + currentSell.getCloudDocumentTicketguid()
				+ " total=" + currentSell.getSellTotal(true));
		CharSequence[] options = new CharSequence[]{
				activity.getResources().getString(R.string.cloud_budget_close_document),
				activity.getResources().getString(R.string.cloud_budget_leave_open)
		};
		DialogFunctions.showOptionListDialog(activity,
				activity.getResources().getString(R.string.cloud_budget_title),
				options,
				new DialogFunctions.OptionSelectedCallback() {
					@Override
					public void onSelected(int option) {
						saveCloudBudgetFromTotal(option == 0);
					}
				});
	}

	/**
	 * Option 0 in the dialog closes the document. Either way the save is followed by a print and a
	 * reset, and never by a convert.
	 */
	private static void saveCloudBudgetFromTotal(boolean closeDocument) {
		logD("TPV", "CLOUD_DOC:budget_total_save close=" + closeDocument
				+ " documentId=" + currentSell.getCloudDocumentId()
				+ " ticketguid=" + currentSell.getCloudDocumentTicketguid());
		pendingCloudDocumentPrintAfterSave = true;
		pendingCloudDocumentResetAfterSave = true;
		pendingCloudBudgetConvertAfterSave = false;
		requestCloudDocumentSave(closeDocument);
	}

	/**
	 * The escape path saves without closing the document and without printing, then resets. It
	 * stops if the cloud document feature is not enabled.
	 */
	private static void saveCloudDocumentAndResetFromEscape() {
		if (!ensureCloudDocumentEnabled()) return;
		pendingCloudDocumentResetAfterSave = true;
		pendingCloudBudgetConvertAfterSave = false;
		pendingCloudDocumentPrintAfterSave = false;
		requestCloudDocumentSave(false);
	}

	/**
	 * Returns the terminal to its initial idle state after a server save: it empties the sell,
	 * clears the selection, refreshes the grid and the visor, and shows the starting buttons.
	 */
	private static void resetCurrentCloudDocumentAfterServerSave() {
		if (currentSell != null) {
			currentSell.initializeSell();
		}
		selectedSellItem = null;
		sellGrid.Mostrar_adaptador_items_Venta();
		mi_visor.Cadena_Visor(activity.getResources().getString(R.string.cloud_document_saved),
				activity.getResources().getString(R.string.tpv_visor_iniciar_venta));
		mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
		mi_visor.pulsado_numero("");
		Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
		botonera_Mostrar_Botonera_Inicial_de_Trabajo();
	}

	public static void processCloudDocumentCreateResponse(String responseBody) {
		JSONObject data = extractCloudDocumentData(responseBody);
		// A response with no document data goes to the error handler, tagged as a create failure.
		if (data == null) {
			processCloudDocumentError("cloud_document_create", responseBody);
			return;
		}
		applyCloudDocument(data);
	}

	public static void processCloudBudgetCreateResponse(String responseBody) {
		processCloudDocumentCreateResponse(responseBody);
	}

	public static void processCloudBudgetListResponse(String responseBody, boolean deleteAfterLoad) {
		processCloudDocumentListResponse(responseBody, deleteAfterLoad, false);
	}

	/**
	 * The two-argument overload is the same call with convertAfterLoad false.
	 */
	public static void processCloudBudgetListResponse(String responseBody, boolean deleteAfterLoad, boolean convertAfterLoad) {
		processCloudDocumentListResponse(responseBody, deleteAfterLoad, convertAfterLoad);
	}

	public static void processCloudDocumentListResponse(String responseBody, boolean deleteAfterLoad, boolean convertAfterLoad) {
		JSONArray rows = extractCloudDocumentRows(responseBody);
		// Search filtering applies only in search mode, and never when the list was requested for
		// delete or convert.
		boolean useSearchFilters = pendingCloudBudgetSearchMode && !deleteAfterLoad && !convertAfterLoad;
		if (rows != null && useSearchFilters) {
			rows = applyCloudBudgetSearchFilters(rows);
		}
		// A null or empty result, including one emptied by the filters, shows an info dialog and
		// ends search mode.
		if (rows == null || rows.length() == 0) {
			pendingCloudBudgetSearchMode = false;
			DialogFunctions.InfoDialog(activity, cloudDocumentTitle(pendingCloudDocumentListTypeId),
					activity.getResources().getString(R.string.cloud_document_empty));
			return;
		}
		CharSequence[] options = new CharSequence[rows.length()];
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.optJSONObject(i);
			// A row that is not an object still gets an empty label, so option positions stay
			// aligned with rows and a click maps to the same row.
			options[i] = row == null ? "" : cloudBudgetRowLabel(row);
		}
		// In search mode the user must pick a row and confirm. Search mode is cleared once this
		// dialog is shown, so the next list response uses the plain tap-to-open list.
		if (useSearchFilters) {
			showCloudDocumentSelectableList(rows, options, deleteAfterLoad, convertAfterLoad);
			pendingCloudBudgetSearchMode = false;
			return;
		}
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_cloud_document_list, null);
		TextView title = (TextView) view.findViewById(R.id.cloudDocumentListTitle);
		title.setText(activity.getString(R.string.cloud_document_select_format,
				activity.getString(R.string.cloud_document_select_title),
				cloudDocumentTitle(pendingCloudDocumentListTypeId)));
		ListView list = (ListView) view.findViewById(R.id.cloudDocumentListView);
		list.setAdapter(cloudDocumentRowAdapter(options, false));
		list.setChoiceMode(ListView.CHOICE_MODE_NONE);
		Button selectButton = (Button) view.findViewById(R.id.cloudDocumentListSelect);
		// The select button is hidden before applyCloudDialogStyle runs, because that method
		// checks its visibility to decide whether the cancel button's right margin is removed.
		selectButton.setVisibility(View.GONE);
		Button cancelButton = (Button) view.findViewById(R.id.cloudDocumentListCancel);
		applyCloudDialogStyle(view, R.id.cloudDocumentListRoot, R.id.cloudDocumentListHeader,
				new Button[]{cancelButton, selectButton},
				new int[]{R.drawable.cancelar, R.drawable.ok});

		final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle).setView(view).create();
		// rows is reassigned above, so a final copy is needed for the click listener.
		final JSONArray finalRows = rows;
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View viewItem, int position, long id) {
				JSONObject row = finalRows.optJSONObject(position);
				// The dialog is closed before the row is handled. The selectable list does the
				// reverse.
				dialog.dismiss();
				handleCloudDocumentRow(row, deleteAfterLoad, convertAfterLoad);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The plain list has no select button to register, so null is passed.
		registerCloudDialogForTest("cloud_document_list", dialog, null, cancelButton);
		DialogFunctions.showStyledDialog(dialog);
	}

	private static void showCloudDocumentSelectableList(final JSONArray rows, CharSequence[] options,
	                                                    final boolean deleteAfterLoad,
	                                                    final boolean convertAfterLoad) {
		// A one-element array lets the click listener store the choice; -1 means nothing picked
		// yet.
		final int[] selected = new int[]{-1};
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_cloud_document_list, null);
		TextView title = (TextView) view.findViewById(R.id.cloudDocumentListTitle);
		title.setText(activity.getResources().getString(R.string.cloud_budget_search_title));
		ListView list = (ListView) view.findViewById(R.id.cloudDocumentListView);
		list.setAdapter(cloudDocumentRowAdapter(options, true));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		Button cancelButton = (Button) view.findViewById(R.id.cloudDocumentListCancel);
		Button selectButton = (Button) view.findViewById(R.id.cloudDocumentListSelect);
		applyCloudDialogStyle(view, R.id.cloudDocumentListRoot, R.id.cloudDocumentListHeader,
				new Button[]{cancelButton, selectButton},
				new int[]{R.drawable.cancelar, R.drawable.ok});

		final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle).setView(view).create();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View viewItem, int position, long id) {
				selected[0] = position;
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int selectedPosition = selected[0];
				// Confirming with no row chosen only shows a toast and keeps the dialog open.
				if (selectedPosition < 0) {
					DialogFunctions.showToast(activity, activity.getResources().getString(R.string.cloud_budget_select_required));
					return;
				}
				JSONObject row = rows.optJSONObject(selectedPosition);
				handleCloudDocumentRow(row, deleteAfterLoad, convertAfterLoad);
				dialog.dismiss();
			}
		});
		registerCloudDialogForTest("cloud_budget_list", dialog, selectButton, cancelButton);
		DialogFunctions.showStyledDialog(dialog);
	}

	private static ArrayAdapter<CharSequence> cloudDocumentRowAdapter(CharSequence[] options, final boolean singleChoice) {
		return new ArrayAdapter<CharSequence>(activity,
				R.layout.dialog_cloud_document_list_row,
				android.R.id.text1,
				options) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				CheckedTextView checked = (CheckedTextView) view.findViewById(android.R.id.text1);
				// Without single choice the check mark is removed, so rows read as plain tappable
				// items.
				if (!singleChoice) {
					checked.setCheckMarkDrawable(null);
				}
				if (Globals.useModernButtonStyle(getContext())) {
					view.setBackgroundResource(R.drawable.modern_kitchen_item_bg);
					checked.setTextColor(getContext().getResources().getColor(R.color.autonopos_text));
				}
				return view;
			}
		};
	}

	private static void styleModernDocumentAction(Button button) {
		// Any button not matched below, such as the cancel buttons, keeps the cancel icon.
		int iconRes = R.drawable.modern_fn_cancelar;
		if (button.getId() == R.id.cloudBudgetSearchCustomerButton) {
			iconRes = R.drawable.modern_fn_cliente;
		} else if (button.getId() == R.id.cloudBudgetSearchSubmit
				|| button.getId() == R.id.cloudBudgetCustomerSearchSubmit) {
			iconRes = R.drawable.modern_fn_buscar;
		} else if (button.getId() == R.id.cloudBudgetCustomerSearchClear) {
			iconRes = R.drawable.modern_fn_borrador;
		} else if (button.getId() == R.id.cloudDocumentListSelect) {
			iconRes = R.drawable.modern_confirm_white;
		}
		button.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
		button.setTextColor(activity.getResources().getColor(R.color.ui_navigation_text));
		button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
				activity.getResources().getDimension(R.dimen.ui_type_action_17sp));
		ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
		layoutParams.height = activity.getResources().getDimensionPixelSize(R.dimen.ui_modal_action_height);
		button.setLayoutParams(layoutParams);
		ModalButtonAppearance.apply(button, iconRes);
	}

	private static void applyCloudDialogStyle(View root, int contentId, int headerId, Button[] buttons,
	                                          int[] iconRes) {
		// Does nothing when there is no activity or root view, since every step needs resources
		// from activity.
		if (activity == null || root == null) return;
		boolean modern = Globals.useModernButtonStyle(activity);
		View content = root.findViewById(contentId);
		if (content != null) {
			content.setBackgroundResource(modern
					? R.drawable.modern_kitchen_modal_bg
					: R.drawable.classic_dialog_panel);
		}
		// The search dialog gets its padding and outline clipping before the buttons are styled.
		// The document list gets the same treatment after the buttons, in the block further down.
		if (modern && contentId == R.id.cloudBudgetSearchRoot && content != null) {
			int modalPadding = activity.getResources().getDimensionPixelSize(R.dimen.ui_modal_content_padding);
			content.setPadding(modalPadding, modalPadding, modalPadding, modalPadding);
			content.setClipToOutline(true);
		}
		View header = root.findViewById(headerId);
		if (header != null) {
			header.setBackgroundResource(modern
					? R.drawable.modern_kitchen_header_bg
					: R.drawable.style_title_show_screen);
			if (header instanceof ViewGroup && ((ViewGroup) header).getChildCount() > 0) {
				View headerTitle = ((ViewGroup) header).getChildAt(0);
				if (headerTitle instanceof TextView) {
					((TextView) headerTitle).setTextColor(activity.getResources().getColor(R.color.ui_header_text));
				}
			}
		}
		if (buttons == null) return;
		for (int i = 0; i < buttons.length; i++) {
			// If iconRes is shorter than buttons, or null, the extra buttons get icon 0.
			int icon = iconRes != null && i < iconRes.length ? iconRes[i] : 0;
			// Only the last button in the array is styled as primary, so callers must put the
			// confirming action last.
			styleCloudDialogButton(buttons[i], icon, modern, i == buttons.length - 1);
			// In modern mode this runs after styleCloudDialogButton and overrides its background,
			// text color, text size and height, so modern buttons get the navigation look and not
			// the primary/secondary one.
			if (modern) {
				styleModernDocumentAction(buttons[i]);
			}
		}
		if (modern && contentId == R.id.cloudDocumentListRoot) {
			int modalPadding = activity.getResources().getDimensionPixelSize(R.dimen.ui_modal_content_padding);
			content.setPadding(modalPadding, modalPadding, modalPadding, modalPadding);
			content.setClipToOutline(true);
			ListView list = (ListView) root.findViewById(R.id.cloudDocumentListView);
			list.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			list.setPadding(0, 0, 0, 0);
			Button single = (Button) root.findViewById(R.id.cloudDocumentListSelect);
			// With the select button gone, the cancel button sits alone and its right margin is
			// cleared. The cast assumes the cancel button's parent is a LinearLayout.
			if (single.getVisibility() == View.GONE) {
				Button cancel = (Button) root.findViewById(R.id.cloudDocumentListCancel);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cancel.getLayoutParams();
				params.rightMargin = 0;
				cancel.setLayoutParams(params);
			}
		}
	}

	private static void styleCloudDialogButton(Button button, int iconRes, boolean modern, boolean primary) {
		if (button == null || activity == null) return;
		int resolvedIcon = modern ? modernCloudDialogIcon(iconRes, primary) : classicCloudDialogIcon(iconRes);
		// This bool resource turns off button icons everywhere, whatever the modern or classic
		// choice.
		if (!activity.getResources().getBoolean(R.bool.ui_modal_button_icons)) {
			resolvedIcon = 0;
		}
		// Existing compound drawables are cleared first, so restyling a button never leaves an old
		// icon in place.
		button.setCompoundDrawables(null, null, null, null);
		int textColor = modern
				? activity.getResources().getColor(primary
				? R.color.dialogQuestionPrimaryTextColor
				: R.color.dialogQuestionSecondaryTextColor)
				: activity.getResources().getColor(R.color.colorGlobalTitleText);
		button.setBackgroundResource(modern
				? (primary ? R.drawable.config_screen_action_primary : R.drawable.config_screen_action_secondary)
				: R.drawable.classic_bottom_action_button);
		button.setTextColor(textColor);
		button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		button.setGravity(Gravity.CENTER);
		button.setIncludeFontPadding(false);
		button.setAllCaps(false);
		button.setStateListAnimator(null);
		button.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
		// Only in portrait, and only for buttons whose direct parent is the customer-search action
		// row, the button becomes 66dp tall and allows two lines. Its icon then goes above the
		// text and not to the left.
		boolean stackedBottomAction = activity.getResources().getConfiguration().orientation ==
				android.content.res.Configuration.ORIENTATION_PORTRAIT
				&& button.getParent() instanceof View
				&& ((View) button.getParent()).getId() == R.id.cloudBudgetCustomerSearchActions;
		if (stackedBottomAction) {
			ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
			layoutParams.height = dp(66f);
			button.setLayoutParams(layoutParams);
			button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
					activity.getResources().getDimension(R.dimen.ui_type_body_13sp));
			button.setMaxLines(2);
			button.setPadding(dp(2f), dp(4f), dp(2f), dp(3f));
		}
		if (resolvedIcon <= 0) return;
		// mutate() gives this button its own copy of the drawable, so the color filter below does
		// not tint other views that load the same resource.
		Drawable icon = activity.getResources().getDrawable(resolvedIcon).mutate();
		int iconSize = dp(24f);
		// setCompoundDrawables uses the drawable's bounds as set, so the icon must be sized here;
		// 24dp gives a square icon whatever the source size.
		icon.setBounds(0, 0, iconSize, iconSize);
		if (modern) {
			icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		if (stackedBottomAction) {
			button.setCompoundDrawables(null, icon, null, null);
			button.setCompoundDrawablePadding(dp(2f));
		} else {
			button.setCompoundDrawables(icon, null, null, null);
			button.setCompoundDrawablePadding(dp(8f));
		}
	}

	public static void showCloudBudgetSearchPreview(Activity previewActivity) {
		// The styling helpers read the static activity, so a preview fills it in only when nothing
		// has set it yet.
		if (activity == null) activity = previewActivity;
		View view = previewActivity.getLayoutInflater().inflate(R.layout.dialog_cloud_budget_search, null);
		Spinner year = (Spinner) view.findViewById(R.id.cloudBudgetSearchYear);
		ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(previewActivity,
				android.R.layout.simple_spinner_item,
				new String[]{"2026", "2025", "2024", "2023"});
		yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		year.setAdapter(yearAdapter);
		((TextView) view.findViewById(R.id.cloudBudgetSearchCustomerText))
				.setText(R.string.cloud_budget_search_customer_all);
		Button customerButton = (Button) view.findViewById(R.id.cloudBudgetSearchCustomerButton);
		Button cancelButton = (Button) view.findViewById(R.id.cloudBudgetSearchCancel);
		Button searchButton = (Button) view.findViewById(R.id.cloudBudgetSearchSubmit);
		applyCloudDialogStyle(view, R.id.cloudBudgetSearchRoot, R.id.cloudBudgetSearchHeader,
				new Button[]{customerButton, cancelButton, searchButton},
				new int[]{R.drawable.cliente, R.drawable.cancelar, R.drawable.buscar});

		final AlertDialog dialog = new AlertDialog.Builder(previewActivity, R.style.CustomDialogStyle)
				.setView(view)
				.create();
		customerButton.setOnClickListener(v -> DialogFunctions.showToast(previewActivity,
				R.string.preview_customer_selector));
		cancelButton.setOnClickListener(v -> dialog.dismiss());
		searchButton.setOnClickListener(v -> {
			dialog.dismiss();
			DialogFunctions.showToast(previewActivity, R.string.preview_cloud_not_queried);
		});
		registerCloudDialogForTest("cloud_budget_search_preview", dialog, searchButton, cancelButton);
		DialogFunctions.showStyledDialog(dialog);
	}

	public static void showCloudBudgetCustomerSearchPreview(Activity previewActivity) {
		if (activity == null) activity = previewActivity;
		View view = previewActivity.getLayoutInflater().inflate(R.layout.dialog_cloud_budget_customer_search, null);
		EditText query = (EditText) view.findViewById(R.id.cloudBudgetCustomerSearchInput);
		query.setText(R.string.preview_customer_name);
		Button clearButton = (Button) view.findViewById(R.id.cloudBudgetCustomerSearchClear);
		Button cancelButton = (Button) view.findViewById(R.id.cloudBudgetCustomerSearchCancel);
		Button searchButton = (Button) view.findViewById(R.id.cloudBudgetCustomerSearchSubmit);
		applyCloudDialogStyle(view, R.id.cloudBudgetCustomerSearchRoot, R.id.cloudBudgetCustomerSearchHeader,
				new Button[]{clearButton, cancelButton, searchButton},
				new int[]{R.drawable.borrador, R.drawable.cancelar, R.drawable.buscar});
		final AlertDialog dialog = new AlertDialog.Builder(previewActivity, R.style.CustomDialogStyle)
				.setView(view)
				.create();
		clearButton.setOnClickListener(v -> query.setText(""));
		cancelButton.setOnClickListener(v -> dialog.dismiss());
		searchButton.setOnClickListener(v -> {
			dialog.dismiss();
			DialogFunctions.showToast(previewActivity, R.string.preview_customers_not_searched);
		});
		registerCloudDialogForTest("cloud_budget_customer_preview", dialog, searchButton, cancelButton);
		DialogFunctions.showStyledDialog(dialog);
	}

	public static void showCloudDocumentListPreview(Activity previewActivity) {
		if (activity == null) activity = previewActivity;
		View view = previewActivity.getLayoutInflater().inflate(R.layout.dialog_cloud_document_list, null);
		((TextView) view.findViewById(R.id.cloudDocumentListTitle)).setText(R.string.cloud_document_select_title);
		ListView list = (ListView) view.findViewById(R.id.cloudDocumentListView);
		ArrayAdapter<CharSequence> adapter = cloudDocumentRowAdapter(new CharSequence[]{
				previewActivity.getString(R.string.preview_cloud_document_row_1),
				previewActivity.getString(R.string.preview_cloud_document_row_2),
				previewActivity.getString(R.string.preview_cloud_document_row_3)
		}, true);
		list.setAdapter(adapter);
		Button cancelButton = (Button) view.findViewById(R.id.cloudDocumentListCancel);
		Button openButton = (Button) view.findViewById(R.id.cloudDocumentListSelect);
		applyCloudDialogStyle(view, R.id.cloudDocumentListRoot, R.id.cloudDocumentListHeader,
				new Button[]{cancelButton, openButton},
				new int[]{R.drawable.cancelar, R.drawable.ok});
		final AlertDialog dialog = new AlertDialog.Builder(previewActivity, R.style.CustomDialogStyle)
				.setView(view)
				.create();
		// The first row starts checked so the preview shows the selected-row look at once.
		list.setItemChecked(0, true);
		list.setOnItemClickListener((parent, viewItem, position, id) ->
				list.setItemChecked(position, true));
		cancelButton.setOnClickListener(v -> dialog.dismiss());
		openButton.setOnClickListener(v -> {
			dialog.dismiss();
			DialogFunctions.showToast(previewActivity, R.string.preview_document_not_opened);
		});
		registerCloudDialogForTest("cloud_document_list_preview", dialog, openButton, cancelButton);
		DialogFunctions.showStyledDialog(dialog);
	}

}
