package pantallas;

import Pridario.Salon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.app.R;

import controles.BotoneraSalons;
import controles.ClassicModalTheme;
import controles.TouchModalTheme;
import controles.TouchSaleAppearance;
import controles.Tpv;

import functions.Functions;

import java.util.List;

import pos.bralato.AppLocaleManager;
import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;
import pos.bralato.Prefs;
import pos.bralato.tablelayout.CloudTableLayoutManager;
import pos.bralato.tablelayout.TableSalonNavigation;
import pos.bralato.testcontrol.DemoTargetRegistry;

/**
 * Lists salons to choose from: either the local salon list or, when a cloud layout exists, a
 * hierarchy of flors and then their lounges. In pick-only mode it reports the chosen salon id
 * instead of opening it.
 */
public class ScreenSelectSalon extends Activity {

    // Launch extra: when true the screen only returns the chosen salon id.
    public static final String EXTRA_PICK_ONLY = "pick_only";

    String TAG = "ScreenSelectSalon";

    //1- cargo aquí todos los componentes visuales que usaré
    BotoneraSalons botoneraSalones=null;

    //2- cargo también las variables
    private Object padre=null; //Por ahora siempre es nulo el objeto padre

    private LinearLayout linearLayoutBotoneraContainer=null;

    private LinearLayout linearLayoutScreenContainer=null;

    private boolean pickOnly = false;

    private boolean cloudLayoutAvailable = false;
    private boolean selectingCloudFlor = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.d(TAG, "Iniciando");

        //Obtengo referencia a variables globales tipo Prefs
        Prefs.get(this);

        //Elimina la barra de título
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  //Oculta la barra de estado

        Intent launchIntent = getIntent();
        // With no launch intent or no extra, the screen runs in normal mode.
        pickOnly = launchIntent != null
                && launchIntent.getBooleanExtra(EXTRA_PICK_ONLY, false);

        // Pick-only callers expect an id back, so only normal mode may jump straight to the table
        // manager's visual for the initial salon.
        if (!pickOnly && CloudTableLayoutManager.hasCloudLayout(DatabaseProvider.get())) {
            int initialSalon = TableSalonNavigation.initialSalon(this);
            if (initialSalon > 0 && Tpv.showCloudSalonVisualIfExists(initialSalon)) {
                // Set before finish() so onResume skips its work and onDestroy leaves
                // Globals.pantalla_salones_cargada alone. No content view or views exist on this
                // path.
                redirectedToTableManager = true;
                finish();
                return;
            }
        }

        //Cargo el layout
        AppLocaleManager.setContentView(this, R.layout.screen_select_salon);

        //Contenedor Paneles de la botonera
        linearLayoutScreenContainer=findViewById(R.id.linearLayoutScreenContainer);

        //3- Cargo el contenedor de esta pantalla, es decir el linearLayout donde se meterán todos los permanentes dinámicos
        linearLayoutBotoneraContainer=findViewById(R.id.linearLayoutBotoneraContainer);

        View btnExit = findViewById(R.id.btn_select_salon_salir);
        if (btnExit != null) {
            btnExit.setOnClickListener(v -> finish());
            DemoTargetRegistry.register("salon_selector_exit", btnExit, "Salir");
        }

        //4- Creo mi botonera Salones para esta nueva pantalla
        botoneraSalones=new BotoneraSalons(padre,this,linearLayoutBotoneraContainer);
        // Must be set before any list is loaded so the buttons know which mode they are in.
        botoneraSalones.setPickOnly(pickOnly);

        botoneraSalones.setHierarchyNavigation(
                this::loadInitialSalonList,
                this::onBackPressed);

        botoneraSalones.setOnSalonSelectedListener(new BotoneraSalons.OnSalonSelectedListener() {
            @Override
            public boolean onSalonSelected(Salon salon) {
                // Returns false only after a flor was picked and its lounges were loaded; every
                // other path returns true.
                return handleCloudSelection(salon);
            }
        });

        botoneraSalones.setRowsCols(Globals.botoneraSalonsRows, Globals.botoneraSalonsCols);

        // This is never reached on the redirect path, which is why onDestroy skips clearing it
        // there.
        Globals.pantalla_salones_cargada=true;

        //Las funciones de carga se ejecutan después del redimensionado para disponer de los anchos y altos correctos
        resizeObjects(() -> botoneraSalones.resizeObjects(() -> loadInitialSalonList()));
    }

    private boolean redirectedToTableManager;

    @Override
    protected void onResume() {
        super.onResume();
        if (redirectedToTableManager) {
            // Already redirected to the table manager; this screen is closing.
            return;
        }

        Globals.pantalla_salones_cargada = true;

        // A connected cloud version with the table manager disabled has nothing to show here. The
        // same check runs before each list load.
        if (Globals.versionCloudConnected && !CloudTableLayoutManager.tableManagerEnabled(DatabaseProvider.get())) finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!redirectedToTableManager) {
            // The redirect path never set this flag, so it is not cleared for it.
            Globals.pantalla_salones_cargada = false;
        }
        AppLog.d(TAG, "onDestroy OK");
    }

    @Override
    public void onBackPressed() {
        // Back from a lounge list returns to the flor list. From the flor list, or when there are
        // no flors, back closes the screen.
        if (cloudLayoutAvailable
                && !selectingCloudFlor
                && CloudTableLayoutManager.hasCloudFlors(DatabaseProvider.get())) {
            loadCloudFlors();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Loads the first level of the cloud hierarchy when it exists and falls
     * back to the legacy local salons only when there is no cloud layout.
     */
    private void loadInitialSalonList() {
        if (Globals.versionCloudConnected && !CloudTableLayoutManager.tableManagerEnabled(DatabaseProvider.get())) {
            finish();
            return;
        }
        // Reset the cloud state first, so a failed probe below leaves the legacy mode in place.
        cloudLayoutAvailable = false;
        selectingCloudFlor = false;
        botoneraSalones.setHierarchyBackEnabled(false);
        try {
            CloudTableLayoutManager.ensureTables(DatabaseProvider.get());
            cloudLayoutAvailable = CloudTableLayoutManager.hasCloudLayout(DatabaseProvider.get());
        } catch (Exception e) {
            AppLog.d(TAG, "No hay layout cloud disponible", e);
            cloudLayoutAvailable = false;
        }

        if (cloudLayoutAvailable) {
            if (CloudTableLayoutManager.hasCloudFlors(DatabaseProvider.get())) {
                loadCloudFlors();
            } else {
                // Id 0 is used when there are no flors. An empty result is still shown, because
                // the empty-flor fallback needs an id above 0.
                loadCloudLounges(0);
            }
            return;
        }

        // Legacy salons get no listener, so their selections never reach handleCloudSelection.
        botoneraSalones.setOnSalonSelectedListener(null);
        botoneraSalones.setTitle(getString(R.string.tpv_seleccione_salon));
        botoneraSalones.Cargar_Lista_Salones(Tpv.listSalons);
    }

    private void loadCloudFlors() {
        // Tells handleCloudSelection that the next pick is a flor id, not a lounge id.
        selectingCloudFlor = true;
        // Top-level cloud nodes have no parent to return to.
        botoneraSalones.setHierarchyBackEnabled(false);
        botoneraSalones.setTitle(getString(R.string.tpv_seleccione_planta));
        botoneraSalones.Cargar_Lista_Salones(
                CloudTableLayoutManager.loadFlorsAsSalons(DatabaseProvider.get()));
    }

    private void loadCloudLounges(int idFlor) {
        selectingCloudFlor = false;
        // Back is only offered when there is a flor level above the lounges.
        botoneraSalones.setHierarchyBackEnabled(
                CloudTableLayoutManager.hasCloudFlors(DatabaseProvider.get()));
        botoneraSalones.setTitle(getString(R.string.tpv_seleccione_salon));
        List<Salon> lounges = CloudTableLayoutManager.loadLoungesAsSalons(
                DatabaseProvider.get(), idFlor);
        // loadCloudFlors never calls back into this method, so the fallback cannot loop.
        if (lounges.size() == 0 && idFlor > 0
                && CloudTableLayoutManager.hasCloudFlors(DatabaseProvider.get())) {
            // An empty flor falls back to the flor list.
            loadCloudFlors();
            return;
        }
        botoneraSalones.Cargar_Lista_Salones(lounges);
    }

    private boolean handleCloudSelection(Salon salon) {
        if (!cloudLayoutAvailable || salon == null) return true;

        // Null, non-numeric or negative ids end up at 0 or below and are ignored.
        int selectedId = parseIntSafe(salon.getId_salon());
        if (selectedId <= 0) return true;

        if (selectingCloudFlor) {
            loadCloudLounges(selectedId);
            return false;
        }
        if (pickOnly) {
            // Return the chosen salon id to the caller.
            Intent result = new Intent();
            // The id is sent back as a string under the key "selected_salon_id". The screen is not
            // finished here.
            result.putExtra("selected_salon_id", String.valueOf(selectedId));
            setResult(Activity.RESULT_OK, result);
            return true;
        }
        if (!Tpv.showCloudSalonVisualIfExists(selectedId)) {
            // Without a cloud map, fall back to the classic salon data.
            Tpv.getSalonDataFromSystem(salon);
        }
        return true;
    }

    /**
     * Returns 0 for null, empty, non-numeric or out-of-int-range input. A value such as "-5" comes
     * back as -5, and callers reject it with their own check for values above 0.
     */
    private int parseIntSafe(String raw) {
        try {
            return Integer.parseInt(raw);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Sizes the screen container for the active appearance, then runs the listener once the new
     * size is in effect.
     */
    public void resizeObjects (Runnable listener)
    {
        if (TouchSaleAppearance.enabled(this)) {
            View content = findViewById(android.R.id.content);
            // Size the container from the content view once it is laid out.
            content.post(() -> {
                ViewGroup.LayoutParams params = linearLayoutScreenContainer.getLayoutParams();
                // Multiply before dividing: with width 1000 and 80 percent, 1000*80/100 = 800.
                // Computing 80/100 first would give 0.
                params.width = content.getWidth()
                        * TouchModalTheme.gridModalWidthPercent(
                        this,
                        Globals.opt_montar_pantalla_horizontal) / 100;
                params.height = content.getHeight()
                        * TouchModalTheme.gridModalHeightPercent(
                        this,
                        Globals.opt_montar_pantalla_horizontal) / 100;
                linearLayoutScreenContainer.setLayoutParams(params);
                // Posted so the listener sees the container after the new params have been
                // applied.
                linearLayoutScreenContainer.post(listener);
            });
        } else if (ClassicModalTheme.enabled(this)) {
            // Requires the container's first child to be a LinearLayout.
            LinearLayout salonScreen =
                    (LinearLayout) linearLayoutScreenContainer.getChildAt(0);
            ClassicModalTheme.apply(this, linearLayoutScreenContainer, salonScreen);
            // A height of 0 with weight 1 makes this child take the remaining vertical space.
            salonScreen.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            0,
                            1));

            // Classic modals use the full available width.
            linearLayoutBotoneraContainer.getLayoutParams().width =
                    LinearLayout.LayoutParams.MATCH_PARENT;
            // The botonera container's parent is treated as the card and widened the same way.
            View salonsCard = (View) linearLayoutBotoneraContainer.getParent();
            salonsCard.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            salonsCard.setBackgroundColor(Color.TRANSPARENT);
            linearLayoutScreenContainer.post(listener);
        } else {
            Functions.setMarginsToContainer(linearLayoutScreenContainer);
            Functions.setModalSize(TAG, Functions.ModalSizeType.MEDIUM, linearLayoutScreenContainer,listener);
        }
    }
}
