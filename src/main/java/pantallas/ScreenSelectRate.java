/*
 * Lets the user pick a rate from the tarifas table in a modal list, or switch the manual rate off,
 * then closes and hands the choice to Tpv. The intent's mode extra, "manual" by default, chooses
 * the title, decides whether the disable button shows, and is forwarded together with the chosen
 * rate id to Tpv.selectRate. Rates are read once in onCreate into a list; the inner adapter
 * renders that list and the click handler indexes it by position. The look is modern or classic
 * according to Globals.useModernButtonStyle. A static reference to the live instance lets the test
 * helpers report visibility, style profile and the applied background.
 */
package pantallas;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import com.app.R;

import controles.ClassicModalTheme;
import controles.ModalButtonAppearance;
import controles.Tpv;

import functions.Functions;

import java.util.ArrayList;
import java.util.List;

import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;

public class ScreenSelectRate extends Activity {

	/**
	 * Intent extra key for the mode. An absent or blank value leaves the default "manual".
	 */
	public static final String EXTRA_MODE = "mode";

	/**
	 * Set in onCreate and cleared in onDestroy, but only by the same instance. It is volatile so
	 * that helpers reading it from another thread see the latest value.
	 */
	private static volatile ScreenSelectRate activeForTest;

	private final List<RateRow> rates = new ArrayList<>();
	private String mode = "manual";
	private boolean modernButtonStyle;
	/**
	 * Background colour chosen by applyConfiguredStyle and read back by
	 * activeBackgroundMatchesProfileForTest.
	 */
	private int appliedBackgroundColor;

	/**
	 * One row of the tarifas table. A null name becomes "" and any other name is trimmed, so a
	 * name made only of spaces ends up empty and the adapter shows the number label instead.
	 */
	private static class RateRow {
		final int id;
		final int number;
		final String name;

		RateRow(int id, int number, String name) {
			this.id = id;
			this.number = number;
			this.name = name == null ? "" : name.trim();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recorded before anything else, so the test helpers can find the screen while it is still
		// being built.
		activeForTest = this;
		SaleAuxScreens.register(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.screen_select_rate);

		final LinearLayout container = findViewById(R.id.rateSelectorContainer);
		modernButtonStyle = Globals.useModernButtonStyle(this);
		Functions.setMarginsToContainer(container);
		// Overrides the top and bottom margins with the modal vertical margin after
		// setMarginsToContainer has run.
		ViewGroup.MarginLayoutParams containerParams = (ViewGroup.MarginLayoutParams)container.getLayoutParams();
		int verticalMargin = getResources().getDimensionPixelSize(R.dimen.ui_modal_vertical_margin);
		containerParams.topMargin = verticalMargin;
		containerParams.bottomMargin = verticalMargin;
		container.setLayoutParams(containerParams);
		// Modern style requests a MEDIUM modal and classic style a FULL one. The callback then
		// forces the height to fill the parent, and in classic style the width as well.
		Functions.setModalSize(
			"ScreenSelectRate",
			modernButtonStyle
				? Functions.ModalSizeType.MEDIUM
				: Functions.ModalSizeType.FULL,
			container,
			() -> {
				ViewGroup.LayoutParams containerLayoutParams = container.getLayoutParams();
				if (!modernButtonStyle) {
					containerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
				}
				containerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
				container.setLayoutParams(containerLayoutParams);
			});

		// For example, a mode of "  " is blank after trimming and keeps "manual", while
		// "next_item" is kept exactly as given, untrimmed.
		String requestedMode = getIntent().getStringExtra(EXTRA_MODE);
		if (requestedMode != null && !requestedMode.trim().equals("")) {
			mode = requestedMode;
		}

		TextView title = findViewById(R.id.rateSelectorTitle);
		TextView emptyText = findViewById(R.id.rateSelectorEmptyText);
		final ListView rateList = findViewById(R.id.rateSelectorList);
		LinearLayout rateSelectorActions = findViewById(R.id.rateSelectorActions);
		Button disableButton = findViewById(R.id.rateSelectorDisableButton);
		Button cancelButton = findViewById(R.id.rateSelectorCancelButton);

		modernButtonStyle = Globals.useModernButtonStyle(this);
		applyConfiguredStyle(container, rateList, rateSelectorActions, disableButton, cancelButton);

		title.setText(resolveTitle());
		// Rates are loaded before the empty label is decided. With a null cursor or no rows the
		// list stays empty and the label shows.
		loadRates();
		rateList.setAdapter(new RateAdapter());
		emptyText.setVisibility(rates.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);

		rateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
				// Ignores any position outside the loaded list.
				if (position < 0 || position >= rates.size()) return;
				RateRow row = rates.get(position);
				// finish() runs before the selection is handed over, so isVisibleForTest already
				// reports false while Tpv.selectRate runs.
				finish();
				Tpv.selectRate(mode, row.id);
			}
		});

		// The disable button shows only in manual mode; every other mode hides it.
		disableButton.setVisibility("manual".equals(mode) ? android.view.View.VISIBLE : android.view.View.GONE);
		disableButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				finish();
				Tpv.disableManualRate();
			}
		});

		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View view) {
				finish();
			}
		});
	}

	/**
	 * The classic path runs only when both the modern style and the classic modal theme are off.
	 * It paints the sell-screen background and lays out the classic bottom buttons. Otherwise the
	 * modern path runs, and when the classic theme is on it finishes by repainting the panel
	 * through ClassicModalTheme.paintPanel.
	 */
	private void applyConfiguredStyle(LinearLayout container, ListView rateList, LinearLayout actions,
			Button disableButton, Button cancelButton) {
		if (!modernButtonStyle && !ClassicModalTheme.enabled(this)) {
			appliedBackgroundColor = getResources().getColor(R.color.sellScreenBackgroundColor);
			container.setBackgroundColor(appliedBackgroundColor);
			rateList.setBackgroundColor(appliedBackgroundColor);
			rateList.setCacheColorHint(appliedBackgroundColor);
			rateList.setDivider(new ColorDrawable(Color.TRANSPARENT));
			rateList.setDividerHeight(dp(4));
			styleClassicActions(actions, disableButton, cancelButton);
			styleClassicBottomButton(disableButton, R.drawable.tarifas);
			styleClassicBottomButton(cancelButton, R.drawable.cancelar);
			// Runs after the classic styling, so anything ModalButtonAppearance sets overrides it.
			ModalButtonAppearance.apply(disableButton, R.drawable.modern_fn_tarifas);
			ModalButtonAppearance.apply(cancelButton, R.drawable.modern_fn_cancelar);
			return;
		}

		// The surface colour is recorded even though the container gets a drawable background.
		appliedBackgroundColor = getResources().getColor(R.color.autonopos_surface);
		container.setBackgroundResource(R.drawable.modern_kitchen_modal_bg);
		int padding = getResources().getDimensionPixelSize(R.dimen.ui_modal_content_padding);
		container.setPadding(padding, padding, padding, padding);
		container.setClipToOutline(true);

		TextView title = findViewById(R.id.rateSelectorTitle);
		title.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
		title.setTextColor(getResources().getColor(R.color.ui_header_text));
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
			title.getResources().getDimension(R.dimen.ui_type_title_20sp));
		title.setMinHeight(getResources().getDimensionPixelSize(R.dimen.ui_modal_header_height));
		int titlePadding = getResources().getDimensionPixelSize(R.dimen.ui_modal_title_padding_horizontal);
		int titleVertical = getResources().getDimensionPixelSize(R.dimen.ui_modal_title_padding_vertical);
		title.setPadding(titlePadding, titleVertical, titlePadding, titleVertical);

		TextView emptyText = findViewById(R.id.rateSelectorEmptyText);
		emptyText.setTextColor(getResources().getColor(R.color.autonopos_text_muted));

		rateList.setBackgroundColor(Color.TRANSPARENT);
		rateList.setCacheColorHint(Color.TRANSPARENT);
		rateList.setDivider(new ColorDrawable(Color.TRANSPARENT));
		rateList.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.ui_space_shared_6dp));

		actions.setGravity(Gravity.CENTER_VERTICAL);
		// Both buttons get the same modern styling; only the icon passed to ModalButtonAppearance
		// differs.
		for (Button button : new Button[]{disableButton, cancelButton}) {
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)button.getLayoutParams();
			p.height = getResources().getDimensionPixelSize(R.dimen.ui_modal_action_height);
			button.setLayoutParams(p);
			button.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
			button.setTextColor(getResources().getColor(R.color.ui_navigation_text));
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				button.getResources().getDimension(R.dimen.ui_type_action_17sp));
			button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			button.setAllCaps(false);
			button.setGravity(Gravity.CENTER);
			button.setIncludeFontPadding(false);
			button.setPadding(dp(8), dp(4), dp(8), dp(4));
			button.setMinWidth(0);
			ModalButtonAppearance.apply(button,
				button == cancelButton ? R.drawable.modern_fn_cancelar : R.drawable.modern_fn_tarifas);
		}
		if (ClassicModalTheme.enabled(this)) {
			ClassicModalTheme.paintPanel(container, title, title);
		}
	}

	/**
	 * Rebuilds the children of the action bar for classic style. In portrait the width is split by
	 * weights 1.15 to 0.85, so of 600 px the disable button gets 345 px and cancel gets 255 px. In
	 * landscape both buttons get a fixed width, with a flexible Space between them.
	 */
	private void styleClassicActions(LinearLayout actions, Button disableButton, Button cancelButton) {
		boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		if (portrait) {
			// Removing the buttons first lets them be added again with new layout params; addView
			// throws for a child that still has a parent.
			actions.removeAllViews();
			actions.setGravity(Gravity.CENTER_VERTICAL);
			actions.setPadding(dp(6), 0, dp(6), dp(4));
			LinearLayout.LayoutParams rates = new LinearLayout.LayoutParams(0, dp(56), 1.15f);
			rates.setMarginEnd(dp(5));
			actions.addView(disableButton, rates);
			LinearLayout.LayoutParams cancel = new LinearLayout.LayoutParams(0, dp(56), 0.85f);
			cancel.setMarginStart(dp(5));
			actions.addView(cancelButton, cancel);
			return;
		}
		int width = getResources().getDisplayMetrics().widthPixels;
		// Takes half the width left after 64dp and clamps it between 220dp and 320dp. At density
		// 2.0 and 1920 px: (1920-128)/2 = 896, capped to 640 px. At 800 px: (800-128)/2 = 336,
		// raised to 440 px.
		int actionWidth = Math.min(dp(320), Math.max(dp(220), (width - dp(64)) / 2));
		actions.removeAllViews();
		actions.setGravity(Gravity.CENTER_VERTICAL);
		actions.setPadding(dp(32), 0, dp(32), dp(4));
		actions.addView(disableButton, new LinearLayout.LayoutParams(actionWidth, dp(56)));
		android.view.View separator = new android.widget.Space(this);
		actions.addView(separator, new LinearLayout.LayoutParams(0, 1, 1f));
		actions.addView(cancelButton, new LinearLayout.LayoutParams(actionWidth, dp(56)));
	}

	/**
	 * The classic icon is 26dp with 8dp padding in portrait and 30dp with 10dp padding in
	 * landscape, and portrait also shrinks the text. The current label is read first, written
	 * back, and also set as the content description.
	 */
	private void styleClassicBottomButton(Button button, int iconResource) {
		button.setBackgroundResource(R.drawable.classic_bottom_action_button);
		button.setTextColor(getResources().getColor(R.color.colorGlobalTitleText));
		button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		button.setGravity(Gravity.CENTER);
		button.setIncludeFontPadding(false);
		button.setTextAlignment(android.view.View.TEXT_ALIGNMENT_GRAVITY);
		CharSequence text = button.getText();
		Drawable icon = getResources().getDrawable(iconResource);
		boolean portrait = getResources().getConfiguration().orientation
			== Configuration.ORIENTATION_PORTRAIT;
		int iconSize = dp(portrait ? 26 : 30);
		icon.setBounds(0, 0, iconSize, iconSize);
		button.setCompoundDrawables(icon, null, null, null);
		button.setCompoundDrawablePadding(dp(portrait ? 8 : 10));
		if (portrait) {
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				button.getResources().getDimension(R.dimen.ui_type_action_16sp));
		}
		button.setText(text);
		button.setContentDescription(text);
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * True only while an instance exists and has not begun finishing.
	 */
	public static boolean isVisibleForTest() {
		ScreenSelectRate screen = activeForTest;
		return screen != null && !screen.isFinishing();
	}

	/**
	 * Returns "base_modern" or "base_classic" for the live screen, or "" when no screen is active.
	 */
	public static String activeStyleProfileForTest() {
		ScreenSelectRate screen = activeForTest;
		if (screen == null || screen.isFinishing()) return "";
		return "base_" + (screen.modernButtonStyle ? "modern" : "classic");
	}

	/**
	 * Compares the recorded background with the colour the current profile expects. Returns false
	 * when no screen is active.
	 */
	public static boolean activeBackgroundMatchesProfileForTest() {
		ScreenSelectRate screen = activeForTest;
		if (screen == null || screen.isFinishing()) return false;
		int expected = screen.getResources().getColor(screen.modernButtonStyle
			? R.color.autonopos_surface
			: R.color.sellScreenBackgroundColor);
		return screen.appliedBackgroundColor == expected;
	}

	/**
	 * "next_item" and "convert_sell" each get their own title. Any other mode, "manual" included,
	 * gets the manual title.
	 */
	private int resolveTitle() {
		if ("next_item".equals(mode)) return R.string.tpv_rate_next_title;
		if ("convert_sell".equals(mode)) return R.string.tpv_rate_convert_title;
		return R.string.tpv_rate_manual_title;
	}

	private void loadRates() {
		Cursor c = null;
		try {
			// Sorted by number, then by name ignoring case. The finally block closes the cursor
			// even if reading a row throws.
			c = DatabaseProvider.get().rawQuery(
				"SELECT id_tarifa, numero, nombre FROM tarifas ORDER BY numero, nombre COLLATE NOCASE", null);
			if (c != null && c.moveToFirst()) {
				do {
					rates.add(new RateRow(
						c.getInt(c.getColumnIndex("id_tarifa")),
						c.getInt(c.getColumnIndex("numero")),
						c.getString(c.getColumnIndex("nombre"))));
				} while (c.moveToNext());
			}
		} finally {
			if (c != null) c.close();
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only if it still points at this instance, so a newer
		// instance set in its own onCreate is not lost.
		if (activeForTest == this) activeForTest = null;
		SaleAuxScreens.unregister(this);
		super.onDestroy();
	}

	private static class RateViewHolder {
		TextView name;
		TextView number;
	}

	private class RateAdapter extends BaseAdapter {
		private final LayoutInflater inflater = LayoutInflater.from(ScreenSelectRate.this);

		@Override
		public int getCount() {
			return rates.size();
		}

		@Override
		public RateRow getItem(int position) {
			return rates.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).id;
		}

		@Override
		public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {
			RateViewHolder holder;
			// Row backgrounds and colours are applied only when a row is inflated, and recycled
			// rows keep them. This holds because modernButtonStyle is only assigned in onCreate.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.row_rate, parent, false);
				if (!modernButtonStyle) {
					convertView.setBackgroundResource(R.drawable.classic_rate_row_background);
				}
				holder = new RateViewHolder();
				holder.name = convertView.findViewById(R.id.rateRowName);
				holder.number = convertView.findViewById(R.id.rateRowNumber);
				if (modernButtonStyle) {
					convertView.setBackgroundResource(R.drawable.modern_kitchen_item_bg);
					holder.name.setTextColor(getResources().getColor(R.color.autonopos_text));
					holder.number.setTextColor(getResources().getColor(R.color.autonopos_text_muted));
				}
				convertView.setTag(holder);
			} else {
				holder = (RateViewHolder)convertView.getTag();
			}
			RateRow row = getItem(position);
			// Unnamed rates fall back to their number
			holder.name.setText(row.name.equals("")
				? getString(R.string.tpv_rate_number, row.number)
				: row.name);
			// The number label shows in every row, so an unnamed rate shows the same text in both
			// views.
			holder.number.setText(getString(R.string.tpv_rate_number, row.number));
			return convertView;
		}
	}
}
