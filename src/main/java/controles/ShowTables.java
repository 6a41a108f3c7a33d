/*
 * Shows the state of up to 50 tables at a time as a grid of buttons, paged in floors of 50 up to
 * the license-limited maximum table number. The constructor binds the buttons from the container,
 * restyles them and, depending on theme and orientation, rebuilds the grid. It also wires paging,
 * exit and table clicks. While the panel is visible, a Timer asks the system for the current
 * floor's states every 10 seconds. The replies reach processTableJson or processTableJsonV5, which
 * store a status code in each button's tag and repaint through showCurrentTableTextStatus. Buttons
 * tagged "2" blink by toggling their pressed state every 430 ms on the handler.
 */
package controles;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.app.R;

import functions.Functions;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pantallas.ScreenShowTables;

import pos.bralato.AppLog;
import pos.bralato.Globals;
import pos.bralato.licensing.AutonoposLicensePolicy;
import pos.bralato.testcontrol.DemoTargetRegistry;

public class ShowTables {

	private static boolean show_log = false;
	static String TAG = "ClassShowTables";

	/**
	 * Sized 51 so slots are addressed 1..50; index 0 is never used.
	 */
	private Button m_dot[] = new Button[50 + 1];

	private Handler handler = null;
	private Timer timer;
	boolean taskRunning = false;
	/**
	 * Static, so it is shared by every instance: it is set when a status request is sent and
	 * cleared when a reply is processed or the panel is hidden, so only one request is outstanding
	 * at a time.
	 */
	private static boolean callTaskIsSend = false;
	/**
	 * Zero-based page index; the button in slot i shows table actualFlor * 50 + i.
	 */
	private int actualFlor = 0;
	private Button buttonExit = null;
	private Button buttonMore = null;
	private Button buttonLess = null;
	private Button buttonPrint = null;
	private LinearLayout linearLayoutScreenContainer = null;
	private Context context = null;
	private Activity activity = null;
	private Activity openActivity = null;
	private Resources resources = null;
	/**
	 * Gates both the status timer and the blink loop; neither runs while this is false.
	 */
	private boolean botonera_visible = false;
	private boolean hasBlinkingTables = false;
	private boolean blinkPhase = false;
	private final boolean modernVisualTablesStyle;
	private final boolean portraitResponsiveGrid;
	/**
	 * Stops by itself once the panel is hidden or no table is tagged "2". Removing its own
	 * callbacks before reposting keeps at most one pending copy, even when updateBlinkingState has
	 * also posted it.
	 */
	private final Runnable blinkRunnable = new Runnable() {
		@Override
		public void run() {
			if (!botonera_visible || !hasBlinkingTables || handler == null) {
				return;
			}
			blinkPhase = !blinkPhase;
			applyBlinkPhase();
			handler.removeCallbacks(this);
			handler.postDelayed(this, 430);
		}
	};

	public ShowTables(Activity a_activity, LinearLayout linear, Resources resources) {

		logD(TAG, "Iniciar");
		context = a_activity.getApplicationContext();
		openActivity = a_activity;
		this.resources = resources;
		linearLayoutScreenContainer = linear;
		// Both flags read context and resources, so they are computed only after those fields are
		// assigned above.
		modernVisualTablesStyle = useModernVisualTablesStyle();
		portraitResponsiveGrid = usePortraitResponsiveGrid();

		if (handler == null) {
			// A Handler built without a Looper binds to the constructing thread's looper, so timer
			// callbacks and blinking run on that thread.
			handler = new Handler();
		}

		buttonLess = (Button) linearLayoutScreenContainer.findViewById(R.id.buttonLess);
		buttonMore = (Button) linearLayoutScreenContainer.findViewById(R.id.buttonMore);
		buttonPrint = (Button) linearLayoutScreenContainer.findViewById(R.id.buttonPrint);
		buttonExit = (Button) linearLayoutScreenContainer.findViewById(R.id.buttonExit);
		DemoTargetRegistry.register("visual_tables_exit", buttonExit, "Salir");

		if (modernVisualTablesStyle) {
			buttonPrint.setVisibility(View.GONE);
			styleModernNavButton(buttonLess);
			styleModernNavButton(buttonMore);
			styleModernNavButton(buttonExit);
		} else {
			buttonPrint.setVisibility(View.INVISIBLE);
		}
		buttonExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logD(TAG, "Boton btn_visual_mesas_salir");
				// In large mode the hosting activity is finished only when one was attached with
				// setActivity; otherwise the click does nothing. Outside large mode the panel is
				// toggled through Tpv.
				if (Tpv.useLargeVisualTablesMode()) {

					if (activity != null) {
						botonera_visible = false;
						Tpv.botoneraVisualMesas.setVisibilityInternal(false);
						activity.finish();
						return;
					}
					return;
				}
				Tpv.pulsado_Visual_Mesas(true, false);
				return;
			}
		});

		buttonMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logD(TAG, "Boton btn_visual_mesas_plt_mas");
				int numMaxMesas = AutonoposLicensePolicy.effectiveMaxTableNumber(Globals.Opt_Maximo_Numero_mesa);
				// The last floor index is (max - 1) / 50. For example, 120 tables give 119 / 50 =
				// 2, so the floors are 0, 1 and 2, and a click on floor 2 returns without change.
				if (actualFlor < (numMaxMesas - 1) / 50) {
					actualFlor++;
				} else {
					return;
				}

				// Stops the running timer, then starts a new one so the new floor is polled after
				// 100 ms instead of waiting for the old period.
				startTableStatusTask(false);
				startTableStatusTask(true);
				showCurrentTableTextStatus();
			}
		});

		buttonLess.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logD(TAG, "Boton btn_visual_mesas_plt_menos");
				if (actualFlor > 0) {
					actualFlor--;
				} else {
					return;
				}
				startTableStatusTask(false);
				startTableStatusTask(true);
				showCurrentTableTextStatus();
			}
		});

		for (int i = 1; i <= 50; i++) {
			try {
				// The id is resolved by name from the slot number. Tag "0" starts each button in
				// the closed state until a status reply arrives.
				m_dot[i] = (Button) linearLayoutScreenContainer.findViewById(dame_visor_mesa_dot_id(i));
				if (modernVisualTablesStyle) {
					styleModernTableButton(m_dot[i]);
				}
				if (portraitResponsiveGrid) {
					preparePortraitTableNumber(m_dot[i]);
				} else {
					Functions.applyFontRules(m_dot[i], Globals.tablesFontSize, 1);
				}
				m_dot[i].setTag("0");
			} catch (Exception e) {
				e.printStackTrace();
				logD(TAG, "Error al montar Boton Dot" + i);
			}


			m_dot[i].setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					String text = ((Button) v).getText().toString();
					logD(TAG, "Set Boton pulsado" + text);
					// The label holds the absolute table number written by
					// showCurrentTableTextStatus, not the slot, so the parsed value already
					// includes the floor offset.
					final int selectedTable = Integer.valueOf(text);
					hideBeforeTableProcess();
					if (activity != null) {
						activity.finish();
						// The 250 ms delay lets the hosting activity finish before the table is
						// entered.
						handler.postDelayed(new Runnable() {
							public void run() {
								buttonTablePressed(selectedTable);
							}
						}, 250);
						return;
					}
					buttonTablePressed(selectedTable);

				}
			});

		}

		if (portraitResponsiveGrid) {
			arrangePortraitTableGrid();
		}

		// Arranged once now and again after the container's first layout pass, once the activity
		// appearance has been applied through post.
		if (modernVisualTablesStyle && a_activity instanceof ScreenShowTables) {
			arrangeThemedStatusGrid();
			linearLayoutScreenContainer.post(() -> {
				ReviewedActivityAppearance.apply(a_activity);
				arrangeThemedStatusGrid();
			});
		}

		showCurrentTableTextStatus();

	}

	public void setActivity(Activity a_activity) {
		activity = a_activity;
	}

	public boolean isBotonera_visible() {
		return botonera_visible;
	}

	public void setBotonera_visible(boolean visibility) {

		// The stop must happen while the flag is still true, because startTableStatusTask ignores
		// calls made while the panel is hidden; clearing callTaskIsSend lets the next showing send
		// a fresh request.
		if (isBotonera_visible()) {
			callTaskIsSend = false;
			startTableStatusTask(false);
		}
		botonera_visible = visibility;
		updateBlinkingState();
	}

	public void setVisibilityInternal(boolean visibility) {
		setBotonera_visible(visibility);

		logD(TAG, "setVisibility->" + String.valueOf(visibility));

		if (visibility) {
			showCurrentTableTextStatus();

			try {
				linearLayoutScreenContainer.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				linearLayoutScreenContainer.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Runs after the flag is updated, so showing starts a new timer and hiding does nothing
		// here, since the timer was already stopped above.
		startTableStatusTask(visibility);
	}

	/**
	 * Detaches every table button and the navigation row from their layout parents and rebuilds
	 * them inside tableStatusGrid: 5 columns by 10 rows in portrait mode or 10 by 5 otherwise,
	 * with the navigation row appended last.
	 */
	private void arrangeThemedStatusGrid() {
		LinearLayout statusGrid = (LinearLayout) linearLayoutScreenContainer.findViewById(R.id.tableStatusGrid);
		if (statusGrid == null) {
			return;
		}
		final int columns = portraitResponsiveGrid ? 5 : 10;
		final int rows = 50 / columns;
		final int gap = resources.getDimensionPixelSize(R.dimen.ui_grid_card_gap);

		LinearLayout navigationRow = (LinearLayout) buttonLess.getParent();
		for (int i = 1; i <= 50; i++) {
			((ViewGroup) m_dot[i].getParent()).removeView(m_dot[i]);
		}
		((ViewGroup) navigationRow.getParent()).removeView(navigationRow);
		statusGrid.removeAllViews();
		statusGrid.setPadding(0, 0, 0, 0);

		int table = 1;
		// Since rows * columns is always 50, the running counter visits m_dot[1..50] exactly once,
		// in row-major order.
		for (int row = 0; row < rows; row++) {
			LinearLayout rowLayout = new LinearLayout(openActivity);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 0, 1.0f);
			rowLayoutParams.setMargins(0, row == 0 ? 0 : gap, 0, 0);
			statusGrid.addView(rowLayout, rowLayoutParams);
			for (int column = 0; column < columns; column++) {
				Button tableButton = m_dot[table++];
				styleModernTableButton(tableButton);
				// Turns off any auto-sizing set by preparePortraitTableNumber, so the fixed
				// dimension below takes effect.
				androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(
						tableButton,
						androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
				tableButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						resources.getDimension(R.dimen.ui_table_status_number_text_size));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						0, LayoutParams.MATCH_PARENT, 1.0f);
				params.setMargins(column == 0 ? 0 : gap, 0, 0, 0);
				rowLayout.addView(tableButton, params);
			}
		}

		buttonPrint.setVisibility(View.GONE);
		navigationRow.setPadding(0, 0, 0, 0);
		LinearLayout.LayoutParams navParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				resources.getDimensionPixelSize(R.dimen.ui_modal_action_height));
		navParams.topMargin = resources.getDimensionPixelSize(R.dimen.ui_modal_section_gap);
		statusGrid.addView(navigationRow, navParams);

		Button[] navigationButtons = {buttonLess, buttonMore, buttonExit};
		int[] navigationIcons = {
				R.drawable.modern_fn_restar,
				R.drawable.modern_fn_anadir,
				R.drawable.ui_icon_exit
		};
		for (int i = 0; i < navigationButtons.length; i++) {
			Button button = navigationButtons[i];
			button.setVisibility(View.VISIBLE);
			styleModernNavButton(button);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					0, LayoutParams.MATCH_PARENT, 1.0f);
			params.setMargins(i == 0 ? 0 :
					resources.getDimensionPixelSize(R.dimen.ui_space_shared_8dp), 0, 0, 0);
			button.setLayoutParams(params);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.ui_type_action_17sp));
			ModalButtonAppearance.apply(button, navigationIcons[i]);
			// The classic theme is applied after the modern appearance, so its styling wins.
			if (ClassicModalTheme.enabled(context)) {
				ClassicModalTheme.button(button);
			}
		}
	}

	private boolean useModernVisualTablesStyle() {
		return context != null && (Globals.useModernButtonStyle(context)
				|| ClassicModalTheme.enabled(context));
	}

	private boolean usePortraitResponsiveGrid() {
		// True only when the resource flag is set, the device is in portrait and the screen is
		// narrower than 600 dp.
		return resources != null
				&& resources.getBoolean(R.bool.tpvPortraitVisualTablesResponsiveGrid)
				&& resources.getConfiguration().orientation
						== android.content.res.Configuration.ORIENTATION_PORTRAIT
				&& resources.getConfiguration().screenWidthDp < 600;
	}

	/**
	 * Expects each table button inside a row group, and those rows inside a LinearLayout that also
	 * holds the navigation row; it returns without changes when the first button or the navigation
	 * row doesn't fit that shape.
	 */
	private void arrangePortraitTableGrid() {
		if (m_dot[1] == null || buttonLess == null) {
			return;
		}
		ViewGroup oldParent = (ViewGroup) m_dot[1].getParent();
		ViewGroup parent = oldParent == null ? null : (ViewGroup) oldParent.getParent();
		View navigation = (View) buttonLess.getParent();
		if (!(parent instanceof LinearLayout) || !(navigation instanceof LinearLayout)) {
			return;
		}

		if (modernVisualTablesStyle) {
			// Applies only when the grid's parent sits directly inside a layout whose parent is
			// the screen container.
			if (parent.getParent() instanceof LinearLayout
					&& ((LinearLayout) parent.getParent()).getParent()
							== linearLayoutScreenContainer) {
				LinearLayout screen = (LinearLayout) parent.getParent();
				linearLayoutScreenContainer.setPadding(dp(10), dp(12), dp(10), dp(12));
				// Adds system bar insets to the 10/12 dp base padding, so the grid is never drawn
				// under status or navigation bars.
				ViewCompat.setOnApplyWindowInsetsListener(linearLayoutScreenContainer, (view, insets) -> {
					Insets bars = insets.getInsetsIgnoringVisibility(
							WindowInsetsCompat.Type.systemBars());
					view.setPadding(
							dp(10) + bars.left,
							dp(12) + bars.top,
							dp(10) + bars.right,
							dp(12) + bars.bottom);
					return insets;
				});
				ViewCompat.requestApplyInsets(linearLayoutScreenContainer);
				ViewGroup.LayoutParams screenParams = screen.getLayoutParams();
				screenParams.height = LayoutParams.MATCH_PARENT;
				screen.setLayoutParams(screenParams);
				LinearLayout.LayoutParams gridContainerParams =
						new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
				gridContainerParams.topMargin = dp(6);
				parent.setLayoutParams(gridContainerParams);
			}
		}

		LinearLayout navigationRow = (LinearLayout) navigation;
		java.util.ArrayList<ViewGroup> oldRows = new java.util.ArrayList<>();
		// Collects the distinct original row groups while detaching the buttons, so the now-empty
		// rows can be removed from the parent afterwards.
		for (int table = 1; table <= 50; table++) {
			Button button = m_dot[table];
			if (button == null || !(button.getParent() instanceof ViewGroup)) {
				return;
			}
			ViewGroup row = (ViewGroup) button.getParent();
			if (!oldRows.contains(row)) {
				oldRows.add(row);
			}
			row.removeView(button);
		}
		for (ViewGroup row : oldRows) {
			parent.removeView(row);
		}

		int rows = 10;
		int columns = 5;
		int navigationIndex = parent.indexOfChild(navigationRow);
		int gap = dp(1);
		int table = 1;
		for (int row = 0; row < rows; row++) {
			LinearLayout rowLayout = new LinearLayout(openActivity);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setGravity(Gravity.CENTER);
			// Inserting at navigationIndex + row pushes the navigation row down each time, so the
			// ten new rows end up in order just above it.
			parent.addView(rowLayout, navigationIndex + row,
					new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
			for (int column = 0; column < columns; column++) {
				Button button = m_dot[table++];
				LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
				params.setMargins(gap, gap, gap, gap);
				rowLayout.addView(button, params);
				preparePortraitTableNumber(button);
			}
		}
		// With the same weight of 1 as each table row, the navigation row takes one eleventh of
		// the height.
		navigationRow.setLayoutParams(
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	private void preparePortraitTableNumber(Button button) {
		button.setAllCaps(false);
		button.setGravity(Gravity.CENTER);
		button.setIncludeFontPadding(false);
		button.setMaxLines(1);
		button.setMinWidth(0);
		button.setMinHeight(0);
		button.setMinimumWidth(0);
		button.setMinimumHeight(0);
		button.setPadding(0, 0, 0, 0);
		button.setSingleLine(true);
		// Auto-size ceiling: 18 sp by default, or the configured table font size raised to at
		// least 12. For example, "14" gives 14, "8" gives 12, and an unparsable value keeps 18.
		int maxTextSize = 18;
		if (!functions.Functions.isAutomaticFontSize(Globals.tablesFontSize)) {
			try {
				maxTextSize = Math.max(12, Integer.parseInt(Globals.tablesFontSize));
			} catch (Exception ignored) {
			}
		}
		androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
				button, 10, maxTextSize, 1,
				android.util.TypedValue.COMPLEX_UNIT_SP);
	}

	private void styleModernTableButton(Button button) {
		if (button == null) {
			return;
		}
		button.setAllCaps(false);
		button.setGravity(Gravity.CENTER);
		button.setIncludeFontPadding(false);
		button.setMaxLines(1);
		button.setMinWidth(0);
		button.setMinHeight(0);
		button.setMinimumWidth(0);
		button.setMinimumHeight(0);
		button.setPadding(0, 0, 0, 0);
		button.setSingleLine(true);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				resources.getDimension(R.dimen.ui_type_body_14sp));
		button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		button.setStateListAnimator(null);
		// Margins are changed only when the button already sits in a LinearLayout, since other
		// parent types use different LayoutParams.
		if (button.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams params =
					(LinearLayout.LayoutParams) button.getLayoutParams();
			int margin = dp(2);
			params.setMargins(margin, margin, margin, margin);
			button.setLayoutParams(params);
		}
	}

	private void styleModernNavButton(Button button) {
		if (button == null) {
			return;
		}
		button.setAllCaps(false);
		button.setGravity(Gravity.CENTER);
		button.setIncludeFontPadding(false);
		button.setMaxLines(1);
		button.setMinWidth(0);
		button.setMinHeight(0);
		button.setMinimumWidth(0);
		button.setMinimumHeight(0);
		button.setPadding(4, 0, 4, 0);
		button.setSingleLine(true);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				resources.getDimension(R.dimen.ui_type_body_13sp));
		button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		button.setTextColor(resources.getColor(R.color.ui_navigation_text));
		button.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
		button.setStateListAnimator(null);
		if (button.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams params =
					(LinearLayout.LayoutParams) button.getLayoutParams();
			int margin = dp(2);
			params.setMargins(margin, margin, margin, margin);
			button.setLayoutParams(params);
		}
	}

	private int dp(int value) {
		// Converts dp to pixels, rounded. At density 2.0, dp(10) returns 20.
		return Math.round(value * resources.getDisplayMetrics().density);
	}

	/**
	 * Get table button ID
	 */
	private int dame_visor_mesa_dot_id(int numerBoton) {

		int id = 0;
		String buttonString = "btn_visual_mesas_" + String.valueOf(numerBoton);

		try {
			id = resources.getIdentifier(buttonString.toString(), "id", context.getPackageName());
		} catch (java.lang.Exception ex) {
			logD(TAG, "eRROR NO SE ENCUENTRA:" + numerBoton);
		}
		return id;
	}

	private void hideBeforeTableProcess() {
		try {
			// In the integrated horizontal layout, while the state is inactive, the function panel
			// is shown first so the screen isn't left empty once this panel hides.
			if (activity == null
					&& Globals.opt_montar_pantalla_horizontal
					&& Globals.Ultimo_Estado == Globals.Posicion_Actual.Inactivo
					&& isBotonera_visible()
					&& Tpv.botoneraFunctions != null
					&& !Tpv.botoneraFunctions.isBotonera_visible()) {
				logD(TAG, "Muestro funciones antes de ocultar las mesas integradas");
				Tpv.botoneraFunctions.setVisibilityInternal(true);
			}
			logD(TAG, "Oculto panel visual antes de entrar en mesa");
			setVisibilityInternal(false);
			// The global visual-tables panel is hidden too when it is a different instance from
			// this one.
			if (Tpv.botoneraVisualMesas != null && Tpv.botoneraVisualMesas != this) {
				Tpv.botoneraVisualMesas.setVisibilityInternal(false);
			}
		} catch (Exception e) {
			AppLog.d(TAG, "No se ha podido ocultar el panel visual antes de mesa", e);
		}
	}

	/**
	 * Does nothing while the panel is hidden. With true it schedules a new Timer whose first run
	 * is after 100 ms and then every numero_segundos seconds; with false it cancels the timer if
	 * one is marked running.
	 */
	private void startTableStatusTask(Boolean iniciar) {

		logD(TAG, "Iniciar_Control_Estado_Mesas:");

		int numero_segundos = 10;

		if (isBotonera_visible()) {

			if (iniciar == true) {

				// Periodically asks the system for the status of the current floor's tables
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						// TimerTask runs on the Timer's own thread, so the work is moved to the
						// handler's thread, where the views and flags are used.
						handler.post(new Runnable() {
							public void run() {
								// Sends only while the panel is visible, the point of sale is
								// started and no earlier request is awaiting a reply. The argument
								// is the floor index, not a table number.
								if (isBotonera_visible() && Tpv.TPV_Iniciada && !callTaskIsSend) {
									logD(TAG, "Sonido:->Tarea ejecutada");
									callTaskIsSend = true;
									Tpv.sendFuntionToSystem("200360", String.valueOf(actualFlor), "", false, false, 2500);
									// If the task was marked stopped after this run was queued,
									// the timer is cancelled here instead.
									if (taskRunning == false) {
										timer.cancel();
									}
								}
							}
						});
					}
				};

				taskRunning = true;
				timer = new Timer();
				timer.schedule(task, 100, numero_segundos * 1000);
			} else {
				if (taskRunning == true) {
					timer.cancel();
				}
				taskRunning = false;
			}
		}

	}

	public void buttonTablePressed(int table) {

		logD(TAG, "ShoTables:pulsada_mesa-> " + String.valueOf(table));

		// Entry is checked against Tpv's activity when one exists, falling back to the activity
		// that built this panel.
		Activity displayActivity = Tpv.activity != null ? Tpv.activity : openActivity;
		if (Tpv.Puedo_Entrar_en_Mesa(displayActivity, table)) {

			logD(TAG, "ShoTables:pulsada_mesa->-->entro " + String.valueOf(table));
			Tpv.Pulsado_Mesa(table);
		} else {
			logD(TAG, "ShoTables:pulsada_mesa->-->Cancelado " + String.valueOf(table));
		}
	}

	public void showCurrentTableTextStatus() {

		// Repaints every slot from its tag. For example, with 120 tables on floor 2, slots 1..20
		// show tables 101..120 and slots 21..50 are disabled and invisible but keep their layout
		// space.
		int numMaxMesas = AutonoposLicensePolicy.effectiveMaxTableNumber(Globals.Opt_Maximo_Numero_mesa);
		int maxActual = (numMaxMesas - 1) / 50;

		// Clamps the floor in case the licensed maximum has dropped since the floor was chosen.
		actualFlor = Math.min(actualFlor, maxActual);

		buttonLess.setEnabled(actualFlor > 0);
		buttonMore.setEnabled(actualFlor < maxActual);

		for (int index = 1; index <= 50; index++) {
			try {

				int tableNumber = (actualFlor * 50) + index;
				boolean visible = tableNumber <= numMaxMesas;

				m_dot[index].setEnabled(visible);
				m_dot[index].setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				String tableLabel = String.valueOf(tableNumber);
				m_dot[index].setText(tableLabel);
				DemoTargetRegistry.register("visual_table:" + tableLabel, m_dot[index],
						Tpv.activity.getString(R.string.table_accessibility_name, tableLabel));

				String estado = (String) m_dot[index].getTag();

				// This theme draws a rounded fill coloured by state. Only status "2" follows the
				// blink phase, and it uses a different text colour from the other states.
				if (TouchModalTheme.enabled(context)) {
					int color = R.color.clr_visual_mesas_cerrada;
					if (estado.equals("1")) {
						color = R.color.clr_visual_mesas_abierta;
					} else if (estado.equals("2")) {
						color = R.color.clr_visual_mesas_cuenta;
					}
					GradientDrawable fill = new GradientDrawable();
					fill.setColor(resources.getColor(color));
					fill.setCornerRadius(resources.getDimension(R.dimen.ui_grid_radius));
					m_dot[index].setBackground(fill);
					m_dot[index].setTextColor(resources.getColor(
							estado.equals("2")
									? R.color.ui_text
									: R.color.ui_status_on_fill));
					m_dot[index].setPressed(estado.equals("2") && blinkPhase);
				} else if (estado.equals("0")) {
					m_dot[index].setPressed(false);
					m_dot[index].setBackgroundResource(modernVisualTablesStyle
							? R.drawable.modern_visual_table_closed_bg
							: R.drawable.boton_visual_mesas_cerrada);
					if (modernVisualTablesStyle) {
						m_dot[index].setTextColor(resources.getColor(R.color.ui_status_on_fill));
					}
				} else if (estado.equals("1")) {
					m_dot[index].setPressed(false);
					m_dot[index].setBackgroundResource(modernVisualTablesStyle
							? R.drawable.modern_visual_table_open_bg
							: R.drawable.boton_visual_mesas_abierta);
					if (modernVisualTablesStyle) {
						m_dot[index].setTextColor(resources.getColor(R.color.ui_status_on_fill));
					}
				} else if (estado.equals("2")) {
					m_dot[index].setBackgroundResource(modernVisualTablesStyle
							? R.drawable.modern_visual_table_account_bg
							: R.drawable.boton_visual_mesas_cuenta);
					if (modernVisualTablesStyle) {
						m_dot[index].setTextColor(resources.getColor(R.color.autonopos_text));
					}
					m_dot[index].setPressed(blinkPhase);
				} else {
					m_dot[index].setPressed(false);
					m_dot[index].setBackgroundColor(resources.getColor(R.color.clr_visual_mesas_cerrada));
				}

			} catch (Exception e) {
				e.printStackTrace();
				logD(TAG, "Error al montar Boton Dot" + index);
			}
		}
		// Tags may have just changed, so the blink loop is started or stopped to match.
		updateBlinkingState();

	}

	/**
	 * Starts blinking when the panel is visible and any slot on the current floor is tagged "2".
	 * Otherwise it resets the phase and un-presses every account button.
	 */
	private void updateBlinkingState() {
		boolean found = false;
		for (int index = 1; index <= 50; index++) {
			if (m_dot[index] != null
					&& "2".equals(String.valueOf(m_dot[index].getTag()))) {
				found = true;
				break;
			}
		}
		hasBlinkingTables = found;
		if (handler == null) {
			return;
		}
		handler.removeCallbacks(blinkRunnable);
		if (botonera_visible && hasBlinkingTables) {
			handler.postDelayed(blinkRunnable, 430);
		} else {
			blinkPhase = false;
			applyBlinkPhase();
		}
	}

	private void applyBlinkPhase() {
		for (int index = 1; index <= 50; index++) {
			if (m_dot[index] == null
					|| !"2".equals(String.valueOf(m_dot[index].getTag()))) {
				continue;
			}
			m_dot[index].setPressed(blinkPhase);
			m_dot[index].invalidate();
		}
	}

	public int tableStatusForTest(int table) {
		// Maps an absolute table number to its slot on the current floor. For example, table 57 on
		// floor 1 is slot 7. It returns -1 for tables on other floors or for non-numeric tags.
		int slot = table - actualFlor * 50;
		if (slot < 1 || slot > 50 || m_dot[slot] == null) {
			return -1;
		}
		try {
			return Integer.parseInt(String.valueOf(m_dot[slot].getTag()));
		} catch (Exception ignored) {
			return -1;
		}
	}

	public boolean tableBlinkingForTest(int table) {
		return botonera_visible && hasBlinkingTables && tableStatusForTest(table) == 2;
	}

	public boolean blinkPhaseForTest() {
		return blinkPhase;
	}

	/**
	 * Reads keys "mesa" + absolute table number for the current floor. A missing key sets the slot
	 * to "0". Clearing callTaskIsSend lets the timer send the next request, and the grid is
	 * repainted only when some tag changed.
	 */
	public void processTableJson(JSONObject state) {
		int HaCambiado = 0;
		String frase = "";
		callTaskIsSend = false;

		for (int index = 1, table; index <= 50; index++) {

			table = (actualFlor * 50) + index;

			try {
				frase = state.getString("mesa" + String.valueOf(table));
				String actualEstado = (String) m_dot[index].getTag();
				if (actualEstado.equals(frase) == false) {
					HaCambiado = 1;
					m_dot[index].setTag(frase);
				} else {
					continue;
				}

			} catch (JSONException e) {
				if (!"0".equals(m_dot[index].getTag())) {
					HaCambiado = 1;
				}
				m_dot[index].setTag("0");
				logD(TAG, "Nuevo estado mesa ERROR" + index + "=" + frase);
			}

		}
		if (HaCambiado != 0) {
			showCurrentTableTextStatus();
		}
	}

	/**
	 * Every slot starts at "0", so any table on the floor that is missing from the "tables" array
	 * is shown as closed. For example, on floor 1 the range is 51..100 and table 63 lands in slot
	 * 13.
	 */
	public void processTableJsonV5(JSONObject state) {
		int HaCambiado = 0;
		callTaskIsSend = false;
		String[] estados = new String[51];
		for (int i = 1; i <= 50; i++) {
			estados[i] = "0";
		}
		JSONArray tables = state == null ? null : state.optJSONArray("tables");
		if (tables != null) {
			int primera = (actualFlor * 50) + 1;
			int ultima = primera + 49;
			for (int i = 0; i < tables.length(); i++) {
				JSONObject item = tables.optJSONObject(i);
				if (item == null) {
					continue;
				}
				// Prefers "table_number", then falls back to "number". The default 0 is always
				// below the range, because the first table is at least 1.
				int table = item.optInt("table_number", item.optInt("number", 0));
				if (table >= primera && table <= ultima) {
					estados[table - (actualFlor * 50)] = tableStatusCodeFromV5(item);
				}
			}
		}
		for (int slot = 1; slot <= 50; slot++) {
			String estado = estados[slot];
			String actualEstado = (String) m_dot[slot].getTag();
			if (!actualEstado.equals(estado)) {
				m_dot[slot].setTag(estado);
				HaCambiado = 1;
			}
		}
		if (HaCambiado != 0) {
			showCurrentTableTextStatus();
		}
	}

	/**
	 * A non-blank status_code is returned as is. Otherwise a "proforma" status or flag gives "2",
	 * "open" or "opened" (case-insensitive) gives "1", and anything else gives "0".
	 */
	private String tableStatusCodeFromV5(JSONObject item) {
		String statusCode = item.optString("status_code", "").trim();
		if (!statusCode.equals("")) {
			return statusCode;
		}
		String status = item.optString("status", "").toLowerCase();
		if ("proforma".equals(status) || item.optBoolean("proforma", false)) {
			return "2";
		}
		if ("open".equals(status) || "opened".equals(status)) {
			return "1";
		}
		return "0";
	}

	private static void logD(String tag, String message) {
		// Logging is off unless the static show_log flag is set to true.
		if (show_log) {
			AppLog.d(tag, message);
		}
	}

}
