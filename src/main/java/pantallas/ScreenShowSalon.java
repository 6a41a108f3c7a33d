/*
 * Draws one salon's floor plan as square table buttons inside a ConstraintLayout, placed by
 * horizontal and vertical constraint bias. Cargar_salon reads the salon row and its table
 * positions from the local database. It scales each position to a 0..1 fraction of the span
 * between the minimum and maximum positions and hands it to addButton. addButton creates or
 * resizes the button, found by its tag, and colours it from the table status in
 * Globals.Json_mesas_salon. A preview mode replaces the database with eight fixed tables. Zoom is
 * kept per salon in preferences, and a Timer-driven poll can request salon states through Tpv.
 */
package pantallas;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.app.R;

import controles.ClassicModalTheme;
import controles.ReviewedActivityAppearance;
import controles.Tpv;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;
import pos.bralato.Prefs;

/**
 * Pantalla de salón.
 *
 * onCreate -> inicializa vistas y carga salón desde la base local.
 * addButton -> crea una mesa visual con nombre y estado.
 * Cargar_salon/loadSalonContent -> calcula posiciones y tamaños.
 * Iniciar_Control_Estado_Salones -> sincroniza estados de mesas.
 * buttonTablePressed -> abre la mesa validada por Tpv.
 */
public class ScreenShowSalon extends Activity {

	String TAG = "ScreenShowSalons";
	// variables para actualizar los estados de las mesas

	boolean iniciada_tarea = false;
	/**
	 * Static, so it is shared by every instance of this screen. A poll tick sends a request only
	 * while this is false, and sets it to true before sending.
	 */
	private static boolean Peticion_en_curso = false;
	/**
	 * Created by each start of Iniciar_Control_Estado_Salones, and null until the first start.
	 */
	Timer timer;
	/**
	 * Created in onCreate on the UI thread. Timer ticks post through it, so their work runs on
	 * that thread rather than on the Timer thread.
	 */
	Handler handler = null;

	SharedPreferences sharedPrefs = null;
	public Button btn_salir = null;
	private Button btn_salon_zoom_mas = null;
	private Button btn_salon_zoom_menos = null;

	private LinearLayout mi_lly_visual_mesas = null; // layout dinamico
	 
	/**
	 * Parsed from the "salon" intent extra. It feeds both SQL queries, the zoom preference key and
	 * the poll request.
	 */
	private int id_salon = 0;
	/**
	 * Set first from the salon row's poswidth and posheight. When the salon has tables, it is
	 * overwritten with the span of their positions and becomes the divisor of the position
	 * fractions.
	 */
	private  int max_width = 0;
	private int max_height = 0;
	/**
	 * Screen density, so a button side is 40 dp times zoom_value.
	 */
	private float scale = 0;
	private Activity activity = null;
	private ConstraintLayout layout = null;

	private TextView txt_salon_nombre = null;
	/**
	 * Button size multiplier. The zoom buttons keep it within 0.05..10, Cargar_salon reloads it
	 * from preferences, and preview forces it to 1.65.
	 */
	private float zoom_value=1;
	private boolean testPreview = false;
	public static final String EXTRA_TEST_PREVIEW = "test_preview";
	
	/**
	 * Stops the poll before the activity is torn down, so no tick fires for a destroyed screen.
	 */
	@Override
	public void onDestroy()
    {
		AppLog.d(TAG, "Fin onDestroy");
		Iniciar_Control_Estado_Salones(false);
        super.onDestroy();
        
        AppLog.d(TAG, "Fin onDestroy2");
        
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppLog.d(TAG, "Iniciando");

		// Must come before setContentView, because requesting a window feature after the content
		// is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.show_salon);
		
		txt_salon_nombre = (TextView) findViewById(R.id.txt_salon_nombre);

		testPreview = getIntent() != null && getIntent().getBooleanExtra(EXTRA_TEST_PREVIEW, false);

		// Obtengo la escala de la pantalla
		scale = getApplicationContext().getResources().getDisplayMetrics().density;
		

		// Requires a "salon" string extra holding an integer. A missing bundle or a non-numeric
		// value throws here, and onCreate fails.
		id_salon =  Integer.valueOf( getIntent().getExtras().getString("salon"));
		activity = this;
		// obtenemos la instancia de las preferencias
		sharedPrefs = Prefs.get(this);
		// creamos los handler para actualizar los botones por su estado
		if (handler == null) {
			handler = new Handler();
		}

		btn_salir = (Button) findViewById(R.id.btn_salon_salir);
		btn_salir.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AppLog.d(TAG, "Finalizar");
				ScreenShowSalon.this.finish();
				AppLog.d(TAG, "Fin finalizar");
			}
		});
		
		btn_salon_zoom_mas = (Button) findViewById(R.id.btn_salon_zoom_mas);
		btn_salon_zoom_mas.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Each press adds 0.05, for example 1.0 becomes 1.05. The value is saved under
				// "zoom_salon_<id>" before reloading, because Cargar_salon reads the zoom back
				// from preferences and would otherwise undo the change. apply() updates the
				// in-memory preferences at once.
				zoom_value = (float) (zoom_value +0.05);
				if (zoom_value>10) zoom_value = 10;
				
				SharedPreferences.Editor prefEditor = sharedPrefs.edit();
				prefEditor.putFloat("zoom_salon_"+String.valueOf(id_salon),zoom_value);
				prefEditor.apply();
				
				// Buttons already on screen are found by tag and only resized, so they are not
				// duplicated.
				loadSalonContent();
			}
		});
		btn_salon_zoom_menos = (Button) findViewById(R.id.btn_salon_zoom_menos);
		btn_salon_zoom_menos.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				zoom_value = (float) (zoom_value -0.05);
				
				// Lower limit of 0.05, so the size never reaches zero or goes negative. In preview
				// mode loadPreviewSalon resets zoom to 1.65, so these buttons change nothing
				// there.
				if (zoom_value<0.05) zoom_value = 0.05f;

				SharedPreferences.Editor prefEditor = sharedPrefs.edit();
				prefEditor.putFloat("zoom_salon_"+String.valueOf(id_salon),zoom_value);
				prefEditor.apply();

				loadSalonContent();
			}
		});

		// Inicializar el layout dinamico
		layout = (ConstraintLayout) findViewById(R.id.salon_constraint);
		// Needs layout and every header view to be looked up already, since it styles them all.
		applyConfiguredStyle();

		// Uso de ViewTreeObserver para obtener las dimensiones reales del layout después de que se ha renderizado
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Este método se llama cuando las dimensiones del View están listas
			@Override
			public void onGlobalLayout() {
				// Elimina el listener para evitar llamadas innecesarias en el futuro
				layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				// Aquí obtenemos las dimensiones reales del layout en tiempo de ejecución
				int w = layout.getMeasuredWidth();
				// The listener removes itself first, so this runs for the first layout pass only.
				// The measured size is only logged.
				int h = layout.getMeasuredHeight();

				AppLog.d(TAG, "width" + String.valueOf(w));
				AppLog.d(TAG, "height" + String.valueOf(h));

				// Reloads once the layout has real dimensions. Existing buttons match by tag and
				// are resized, not added again.
				loadSalonContent();
			}
		});

		// First load, before any layout pass, so the buttons appear immediately.
		loadSalonContent();
		
		
		
        
	}

	/**
	 * Preview mode never touches the database or the preferences zoom.
	 */
	private void loadSalonContent() {
		if (testPreview) {
			loadPreviewSalon();
		} else {
			Cargar_salon();
		}
	}

	/**
	 * Eight tables at fixed fractions, with a top row at 0.20 and a bottom row at 0.68. addButton
	 * colours tables 2 and 6 as open and table 4 as account in this mode.
	 */
	private void loadPreviewSalon() {
		txt_salon_nombre.setText(R.string.preview_salon_name);
		zoom_value = 1.65f;
		addButton(getString(R.string.preview_table_name, 1), 1, 0.12f, 0.20f);
		addButton(getString(R.string.preview_table_name, 2), 2, 0.38f, 0.20f);
		addButton(getString(R.string.preview_table_name, 3), 3, 0.64f, 0.20f);
		addButton(getString(R.string.preview_table_name, 4), 4, 0.86f, 0.20f);
		addButton(getString(R.string.preview_table_name, 5), 5, 0.20f, 0.68f);
		addButton(getString(R.string.preview_table_name, 6), 6, 0.46f, 0.68f);
		addButton(getString(R.string.preview_table_name, 7), 7, 0.72f, 0.68f);
		addButton("Barra", 8, 0.90f, 0.68f);
	}

	/**
	 * Picks the background and button styles from the modern flag. The exit button is the only
	 * header button given an icon, and the zoom buttons have their drawables cleared.
	 */
	private void applyConfiguredStyle() {
		boolean modern = Globals.useModernButtonStyle(this);
		int background = getResources().getColor(
				modern ? R.color.autonopos_background : R.color.sellScreenBackgroundColor);
		findViewById(R.id.linearLayoutScreenContainer).setBackgroundColor(background);
		findViewById(R.id.salonHeader).setBackgroundColor(background);
		layout.setBackgroundColor(background);

		styleHeaderButton(btn_salon_zoom_mas, modern, 0);
		styleHeaderButton(btn_salon_zoom_menos, modern, 0);
		styleHeaderButton(btn_salir, modern, modern ? R.drawable.ui_icon_exit : R.drawable.salir);

		txt_salon_nombre.setBackgroundResource(modern ? R.drawable.modern_botonera_title_flat_bg : R.drawable.style_title_show_screen);
		txt_salon_nombre.setTextColor(getResources().getColor(R.color.ui_navigation_text));
		txt_salon_nombre.setGravity(Gravity.CENTER);
		txt_salon_nombre.setIncludeFontPadding(false);
		txt_salon_nombre.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		// The themed header replaces the portrait adjustments, so the two never apply together.
		if (modern || ClassicModalTheme.enabled(this)) {
			applyThemedHeader();
		} else {
			adaptPortraitHeader();
		}
	}

	/**
	 * The header gets a fixed height from resources. Both zoom buttons are square at that height,
	 * the exit button gets its own width, and the title fills the rest through width 0 with weight
	 * 1.
	 */
	private void applyThemedHeader() {
		LinearLayout header = (LinearLayout) findViewById(R.id.salonHeader);
		int margin = getResources().getDimensionPixelSize(R.dimen.ui_modal_content_padding);
		int height = getResources().getDimensionPixelSize(R.dimen.ui_modal_header_height);
		LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) header.getLayoutParams();
		headerParams.height = height;
		headerParams.setMargins(margin, margin, margin,
				getResources().getDimensionPixelSize(R.dimen.ui_modal_section_gap));
		header.setLayoutParams(headerParams);
		header.setPadding(0, 0, 0, 0);
		header.setBackgroundResource(R.drawable.modern_kitchen_header_bg);
		// Children are clipped to the header's outline, so the end button backgrounds follow the
		// header background's shape.
		header.setClipToOutline(true);

		Button[] buttons = {btn_salon_zoom_mas, btn_salon_zoom_menos, btn_salir};
		for (Button button : buttons) {
			ReviewedActivityAppearance.action(button, 0);
			// The exit button gets the end background, zoom-plus the start background and
			// zoom-minus the middle one.
			button.setBackgroundResource(button == btn_salir ? R.drawable.modern_header_end_button_bg
					: button == btn_salon_zoom_mas ? R.drawable.modern_header_start_button_bg
					: R.drawable.modern_nav_button_bg);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
			params.width = button == btn_salir
					? getResources().getDimensionPixelSize(R.dimen.ui_modal_header_exit_width)
					: height;
			params.height = LinearLayout.LayoutParams.MATCH_PARENT;
			params.weight = 0;
			params.setMargins(0, 0, 0, 0);
			button.setLayoutParams(params);
		}

		LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) txt_salon_nombre.getLayoutParams();
		titleParams.width = 0;
		titleParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
		titleParams.weight = 1;
		titleParams.setMargins(0, 0, 0, 0);
		txt_salon_nombre.setLayoutParams(titleParams);
		// Transparent, so the header background shows behind the title.
		txt_salon_nombre.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		txt_salon_nombre.setTextColor(getResources().getColor(R.color.ui_header_text));
		txt_salon_nombre.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimension(R.dimen.ui_type_body_18sp));
		int textPadding = getResources().getDimensionPixelSize(R.dimen.ui_modal_title_padding_horizontal);
		txt_salon_nombre.setPadding(textPadding, 0, textPadding, 0);
		txt_salon_nombre.setMaxLines(2);
		txt_salon_nombre.setEllipsize(TextUtils.TruncateAt.END);

		if (ClassicModalTheme.enabled(this)) {
			getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(
					R.color.ui_classic_modal_surface)));
			View content = findViewById(android.R.id.content);
			// Content draws behind the system bars, and the listener pads it back by their insets.
			// getInsetsIgnoringVisibility pads even while the fullscreen flag hides the bars.
			WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
			ViewCompat.setOnApplyWindowInsetsListener(content, (view, windowInsets) -> {
				Insets systemBars = windowInsets.getInsetsIgnoringVisibility(
						WindowInsetsCompat.Type.systemBars());
				view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
				return windowInsets;
			});
			// Requests an insets pass now, so the padding applies without waiting for a later
			// change.
			ViewCompat.requestApplyInsets(content);
			ClassicModalTheme.header(header);
			ClassicModalTheme.title(txt_salon_nombre);
			// Runs after ClassicModalTheme.title, so the final title background is transparent
			// whatever that call sets.
			txt_salon_nombre.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			ClassicModalTheme.button(btn_salon_zoom_mas);
			ClassicModalTheme.button(btn_salon_zoom_menos);
			ClassicModalTheme.exitButton(btn_salir);
		}
	}

	/**
	 * Only runs in portrait. Zoom buttons are narrowed to 44 dp, the exit button to 96 dp, and the
	 * title takes the remaining width.
	 */
	private void adaptPortraitHeader() {
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			return;
		}

		setPortraitHeaderWidth(btn_salon_zoom_mas, 44);
		setPortraitHeaderWidth(btn_salon_zoom_menos, 44);

		LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) txt_salon_nombre.getLayoutParams();
		titleParams.width = 0;
		titleParams.weight = 1;
		txt_salon_nombre.setLayoutParams(titleParams);
		txt_salon_nombre.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				txt_salon_nombre.getResources().getDimension(R.dimen.ui_type_body_16sp));
		txt_salon_nombre.setMaxLines(2);

		setPortraitHeaderWidth(btn_salir, 96);
		btn_salir.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				btn_salir.getResources().getDimension(R.dimen.ui_type_action_13sp));
		btn_salir.setPadding(dp(3), 0, dp(3), 0);
		// getCompoundDrawables returns left, top, right, bottom. Each non-null icon is shrunk to
		// 22 dp, for example from the 30 dp set by styleHeaderButton. Setting them again makes the
		// button measure with the new bounds.
		Drawable[] drawables = btn_salir.getCompoundDrawables();
		int iconSize = dp(22);
		for (Drawable drawable : drawables) {
			if (drawable != null) {
				drawable.setBounds(0, 0, iconSize, iconSize);
			}
		}
		btn_salir.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
		btn_salir.setCompoundDrawablePadding(dp(3));
	}

	private void setPortraitHeaderWidth(View view, int widthDp) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		params.width = dp(widthDp);
		params.weight = 0;
		view.setLayoutParams(params);
	}

	/**
	 * Converts dp to pixels with rounding, for example dp(44) at density 1.5 gives 66.
	 */
	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * An iconRes of 0 removes every compound drawable. Otherwise the icon is 24 dp in the modern
	 * style (tinted with the navigation text colour) or 30 dp untinted.
	 */
	private void styleHeaderButton(Button button, boolean modern, int iconRes) {
		button.setBackgroundResource(modern
				? R.drawable.modern_nav_button_bg
				: R.drawable.classic_bottom_action_button);
		button.setTextColor(getResources().getColor(R.color.ui_navigation_text));
		button.setGravity(Gravity.CENTER);
		button.setAllCaps(false);
		button.setIncludeFontPadding(false);
		button.setMinWidth(0);
		button.setMinHeight(0);
		button.setStateListAnimator(null);
		button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		if (iconRes == 0) {
			button.setCompoundDrawables(null, null, null, null);
			return;
		}
		// mutate() keeps the bounds and colour filter on this copy rather than on other users of
		// the same drawable resource.
		Drawable icon = getResources().getDrawable(iconRes).mutate();
		int sizeDp = modern ? 24 : 30;
		int size = Math.round(sizeDp * getResources().getDisplayMetrics().density);
		icon.setBounds(0, 0, size, size);
		if (modern) icon.setColorFilter(
				getResources().getColor(R.color.ui_navigation_text), PorterDuff.Mode.SRC_IN);
		button.setCompoundDrawables(icon, null, null, null);
		button.setCompoundDrawablePadding(Math.round(8 * getResources().getDisplayMetrics().density));
	}
	
	
	/**
	 * The tag joins table number and both fractions, so table 5 at 0.2, 0.68 gives "5_0.2_0.68_".
	 * A lookup matches only the same table at the same fractions.
	 */
	public void addButton(String nombre, int numero_mesa, float por_horizontal, float por_vertical) {
		String button_tag = String.valueOf(numero_mesa) + "_" + String.valueOf(por_horizontal) + "_" + String.valueOf(por_vertical) + "_";
		AppLog.d(TAG, "addButton json Mesa:"+button_tag+" "+nombre+" "+String.valueOf(numero_mesa)+" "+String.valueOf(por_horizontal)+"x"+String.valueOf(por_vertical));
		JSONObject jsonObject = null;
		// Estado de la mesa: 1 abierta, 2 cuenta, resto cerrada
		int estado_mesa = 0;
		if (testPreview) {
			if (numero_mesa == 2 || numero_mesa == 6) {
				estado_mesa = 1;
			} else if (numero_mesa == 4) {
				estado_mesa = 2;
			}
		}
		
		// buscamos el estado de la mesa en los datos recibidos del salón
		if (!testPreview && Globals.Json_mesas_salon != null) {
			if (Globals.Json_mesas_salon.length() > 0) {
				AppLog.d(TAG, "addButton json nodata buscando" + String.valueOf(numero_mesa));
				for (int i = 0; i < Globals.Json_mesas_salon.length(); i++) {
					try {
						jsonObject = Globals.Json_mesas_salon
								.getJSONObject(i);
						AppLog.d(TAG, "addButton json nodata " + "mesa="+ jsonObject.getString("mesa") + " status=" + jsonObject.getString("status"));
						if (jsonObject.getString("mesa").equals(String.valueOf(numero_mesa))) {
							
							// The status must be an integer string. Integer.valueOf throws
							// otherwise, and only JSONException is caught here.
							estado_mesa = Integer.valueOf(jsonObject.getString("status"));
						}
					} catch (JSONException e) {
						AppLog.d(TAG, "addButton json error");
						e.printStackTrace();
					}
				}			
		
			}
		} else
			AppLog.d(TAG, "addButton json nodata");
		
		AppLog.d(TAG, "addButton json " + "button_tag" + button_tag);

		// Si todavía no se ha creado el boton lo creamos
		Button miboton = findButtonById(button_tag);
		// A new button is created only when no child carries this tag. The else branch changes
		// only the size.
		if (miboton == null) {
			miboton = new Button(getApplicationContext());
			// ConstraintSet addresses views by id, so every button needs a unique one.
			miboton.setId(View.generateViewId());
			applyTableStateStyle(miboton, estado_mesa);
			
			AppLog.d(TAG, "addButton json Nuevo");
			
			// An empty name falls back to the table number.
			if (nombre.equals(""))
				miboton.setText(String.valueOf(numero_mesa));
			else 
				miboton.setText(String.valueOf(nombre));
			applyTableStateStyle(miboton, estado_mesa);
			
			// For example, density 2.0 and zoom 1.05 give 40 × 2.0 × 1.05 = 84 px. The cast
			// truncates any fraction.
			int tamano = (int) (40.0f * scale * zoom_value);			

			miboton.setLayoutParams(new ViewGroup.LayoutParams(tamano, tamano));
			// MesaInfo carries the table number for the click and the tag for findButtonById.
			miboton.setTag(new MesaInfo(String.valueOf(numero_mesa), button_tag));
			// Added before cloning, so the ConstraintSet includes the new view.
			layout.addView(miboton);



			// Crear un ConstraintSet
			ConstraintSet constraintSet = new ConstraintSet();
			// The clone copies the constraints of all current children, so applyTo keeps earlier
			// buttons where they are.
			constraintSet.clone(layout);
			// Asegurarse de que la Button se coloque en una posición relativa
			constraintSet.connect(miboton.getId(), ConstraintSet.BOTTOM, layout.getId(), ConstraintSet.BOTTOM, 10);
			constraintSet.connect(miboton.getId(), ConstraintSet.TOP, layout.getId(), ConstraintSet.TOP, 10);
			constraintSet.connect(miboton.getId(), ConstraintSet.END, layout.getId(), ConstraintSet.END, 10);
			constraintSet.connect(miboton.getId(), ConstraintSet.START, layout.getId(), ConstraintSet.START, 10);

			constraintSet.setHorizontalBias(miboton.getId(), por_horizontal);
			constraintSet.setVerticalBias(miboton.getId(), por_vertical);

			constraintSet.applyTo(layout);
			// The activity finishes after the press whether or not Tpv allowed entry to the table.
			miboton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					MesaInfo mesaInfo = (MesaInfo) v.getTag(); // Recuperar información almacenada en el Tag del botón
					String mesa = mesaInfo.getNumeroMesa();
					AppLog.d(TAG, "Pulsado boton mesa:"+mesa);
					buttonTablePressed(Integer.valueOf(mesa));
					activity.finish();
				}
			});
		} else {
			
			// Same size formula as for new buttons, so zoom changes resize existing tables in
			// place.
			int tamano = (int) (40.0f * scale * zoom_value);
			ViewGroup.LayoutParams buttonParams = miboton.getLayoutParams();
			buttonParams.width = tamano;
			buttonParams.height = tamano;
			miboton.setLayoutParams(buttonParams);
			AppLog.d(TAG, "addButton json Encotrado");
		}

	}
	/**
	 * Status 1 means open, 2 means account, and any other value means closed. Each has a modern
	 * and a classic background.
	 */
	private void applyTableStateStyle(Button button, int estado_mesa) {
		boolean modern = Globals.useModernButtonStyle(this);
		if (estado_mesa == 1)
			button.setBackgroundResource(modern ? R.drawable.modern_visual_table_open_bg
					: R.drawable.boton_visual_mesas_abierta);
		else if (estado_mesa == 2)
			button.setBackgroundResource(modern ? R.drawable.modern_visual_table_account_bg
					: R.drawable.boton_visual_mesas_cuenta);
		else
			button.setBackgroundResource(modern ? R.drawable.modern_visual_table_closed_bg
					: R.drawable.boton_visual_mesas_cerrada);
		button.setTextColor(getResources().getColor(
				modern ? R.color.ui_status_on_fill : R.color.clr_visual_mesas_texto));
		button.setAllCaps(false);
		button.setGravity(Gravity.CENTER);
		button.setIncludeFontPadding(false);
		button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		button.setStateListAnimator(null);
	}

	/**
	 * Linear scan over the layout's direct children. Returns the first Button whose MesaInfo tag
	 * equals the text, or null if none does.
	 */
	public Button findButtonById(String miTextoABuscar) {

		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof Button) {
				Button button = (Button) child;

				Object tag = button.getTag();
				if (tag != null && tag instanceof MesaInfo) {
					MesaInfo mesaInfo = (MesaInfo) tag;
					String otroValor = mesaInfo.getOtroValor(); // Acceder al valor adicional

					if (otroValor != null && otroValor.equals(miTextoABuscar)) {
						// encontramos el boton
						return button;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Calls Tpv.Pulsado_Mesa only when Tpv.Puedo_Entrar_en_Mesa returns true for this activity and
	 * table number.
	 */
	public void buttonTablePressed(int numero) {
		AppLog.d(TAG, "ScreenShowSalon->pulsada_mesa-> "+String.valueOf(numero));
		if (Tpv.Puedo_Entrar_en_Mesa(activity, numero) ) {
			Tpv.Pulsado_Mesa(numero);
		}
	}
	
	public void Cargar_salon() {

		// sacaremos los valores maximos para crear la escala
		
		AppLog.d(TAG, "Cargar_salon anterior"+String.valueOf(zoom_value));

		String sql = "SELECT * from salones where id_salon="
				+ String.valueOf(id_salon);

		// Replaces the in-memory zoom with the saved one, defaulting to 1.0 for a salon never
		// zoomed.
		zoom_value = sharedPrefs.getFloat("zoom_salon_"+String.valueOf(id_salon),1.0f);
		
		AppLog.d(TAG, "Cargar_salon cargado"+String.valueOf(zoom_value));
		
		Cursor cursor = DatabaseProvider.get().rawQuery(sql, null);

		// Only the first matching salon row is read, for its name and stored size.
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
			String nombre = cursor.getString(cursor
					.getColumnIndex("nombre"));
			
			txt_salon_nombre.setText(nombre);
			// Obteneos los tamaño exacto
			max_height = cursor.getInt(cursor
					.getColumnIndex("posheight"));
			max_width = cursor.getInt(cursor
					.getColumnIndex("poswidth"));
		}		

		cursor.close();
		
		int pos_Vertical = 0;
		int pos_Horizonal = 0;
		int max_pos_Vertical = 0;
		int max_pos_Horizonal = 0;
		// Large starting minimums, so the first table's position replaces them.
		int min_pos_Vertical = 999999;
		int min_pos_Horizonal = 999999;

		
		sql = "SELECT salonesdatos.mesa as mesa,salonesdatos.postop,salonesdatos.posleft, mesas_nombre.nombre FROM salonesdatos LEFT JOIN mesas_nombre ON salonesdatos.mesa = mesas_nombre.numero "
				+ "WHERE salonesdatos.id_salon = " + String.valueOf(id_salon);		
		cursor = DatabaseProvider.get().rawQuery(sql, null);
		// The LEFT JOIN keeps tables with no mesas_nombre row, and gives them a null nombre.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst(); // Mover al primer registro

			do {

				// Obtener los valores de las columnas necesarias
				pos_Vertical = cursor.getInt(cursor.getColumnIndex("postop"));
				pos_Horizonal = cursor.getInt(cursor.getColumnIndex("posleft"));

				// Guardamos los máximos y mínimos de las posiciones
				if (pos_Vertical>max_pos_Vertical) max_pos_Vertical=pos_Vertical;
				if (pos_Vertical<min_pos_Vertical) min_pos_Vertical=pos_Vertical;
				if (pos_Horizonal>max_pos_Horizonal) max_pos_Horizonal=pos_Horizonal;
				if (pos_Horizonal<min_pos_Horizonal) min_pos_Horizonal=pos_Horizonal;
				
				} while (cursor.moveToNext());
			
			// generamos el ancho maximo
			max_width = max_pos_Horizonal - min_pos_Horizonal;
			max_height = max_pos_Vertical - min_pos_Vertical;
			AppLog.d(TAG, "Generada pos_Vertical: "+"  Min="+String.valueOf(min_pos_Vertical)+" max="+ String.valueOf(max_pos_Vertical));
			AppLog.d(TAG, "Generada pos_Horizonal: "+" Min="+String.valueOf(min_pos_Horizonal)+" max="+ String.valueOf(max_pos_Horizonal));
			AppLog.d(TAG, "Generada max_width: "+" "+String.valueOf(max_width)+" max_height="+ String.valueOf(max_height));

			// Obtenemos el padre para saber su altura
			
			ViewGroup.LayoutParams params = layout.getLayoutParams();
			AppLog.d(TAG, "layoutParams max_width: "+" "+String.valueOf(params.width)+" max_height="+ String.valueOf(params.height));
			cursor.moveToFirst(); // Mover al primer registro
			do{
				AppLog.d(TAG, "visual");
				AppLog.d(TAG, cursor.getString(cursor.getColumnIndex("mesa")));
				AppLog.d(TAG, cursor.getString(cursor.getColumnIndex("postop")));
				AppLog.d(TAG, cursor.getString(cursor.getColumnIndex("posleft")));
				AppLog.d(TAG, ""+cursor.getString(cursor.getColumnIndex("nombre")));

				int numero_mesa= cursor.getInt(cursor.getColumnIndex("mesa"));
				// Concatenating a null name yields "null", which is mapped back to empty so the
				// number is shown. A stored name of "null" is shown as the number too.
				String nombre = ""+cursor.getString(cursor.getColumnIndex("nombre"));
				if (nombre.equals("null")) nombre = "";
				pos_Vertical = cursor.getInt(cursor.getColumnIndex("postop"));
				pos_Horizonal = cursor.getInt(cursor.getColumnIndex("posleft"));

				// Continuing the example, posleft 300 gives (300 − 100) / 400 = 0.5. A zero span,
				// as with one table or tables in a line, gives 0 and avoids dividing by zero.
				float por_horizontal = max_width > 0 ? ((float) (pos_Horizonal-min_pos_Horizonal) / max_width) : 0f;
				float por_vertical = max_height > 0 ? ((float) (pos_Vertical-min_pos_Vertical) / max_height) : 0f;
				
				// Without the horizontal option the plan is rotated. A postop fraction of 0.25
				// with a posleft fraction of 0.8 gives horizontal bias 0.75 and vertical bias 0.8.
				if (!Globals.opt_montar_pantalla_horizontal)
					addButton(nombre,numero_mesa,1-por_vertical,por_horizontal);
				else 
					addButton(nombre,numero_mesa,por_horizontal,por_vertical);

				AppLog.d(TAG, "Generada MAX: "+" "+String.valueOf(numero_mesa)+" T="+String.valueOf(max_height)+" L="+String.valueOf(max_width));
				AppLog.d(TAG, "Generada mesa: "+" "+String.valueOf(numero_mesa)+" T="+String.valueOf(pos_Vertical)+" L="+String.valueOf(pos_Horizonal));
				AppLog.d(TAG, "Generada mesa-> "+String.valueOf(numero_mesa)+" h="+String.valueOf(por_vertical)+" w="+String.valueOf(por_horizontal));
			} while (cursor.moveToNext());

		}
		cursor.close();
	}
	
	
	
	/**
	 * Inicia o detiene la comprobación automatica de los estados de las mesas
	 * 
	 * @param flag indica si hay que iniciar o no el contrl de los estados
	 */
	private void Iniciar_Control_Estado_Salones(Boolean flag) {

		AppLog.d(TAG, "Iniciar_Control_Estado_Salones:");
		if (flag) {
			// Creación del TimerTask.
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on the Timer's own thread. Posting hands the check and the
					// request to the handler's thread.
					handler.post(new Runnable() {
						public void run() {
							
							// Solo si el TPV está iniciado y no hay una petición en curso
							if (Tpv.TPV_Iniciada
									&& Peticion_en_curso == false
									) {

								AppLog.d(TAG, "Sonido:->Tarea ejecutada");
								Peticion_en_curso = true;
								// Sends a "SALON" request for this salon id. The check after it
								// cancels the timer when the control has already been stopped.
								Tpv.sendFuntionToSystem("SALON",String.valueOf(id_salon),"",false,false,2500);

								// Si el control ya se ha detenido, cancelamos el temporizador
								if (iniciada_tarea==false) timer.cancel();
								
							}
						}
					});
				}
			};

			// Indicamos al temporizador que ejecute la tarea cada 10 segundos.
			iniciada_tarea = true;
			timer = new Timer();
			// This schedule overload is fixed-delay, so a late tick pushes back the ones after it.
			timer.schedule(timerTask, 100, 10000);

		} else {
			// The guard matters because the timer is null until the first start.
			if (iniciada_tarea) timer.cancel();
			iniciada_tarea = false;
		}
	}

	/**
	 * Tag object for table buttons. numeroMesa is parsed back to an int on click, and otroValor is
	 * the position tag used by findButtonById.
	 */
	public class MesaInfo {
		private String numeroMesa;
		private String otroValor;

		public MesaInfo(String numeroMesa, String otroValor) {
			this.numeroMesa = numeroMesa;
			this.otroValor = otroValor;
		}

		public String getNumeroMesa() {
			return numeroMesa;
		}

		public String getOtroValor() {
			return otroValor;
		}
	}
}
