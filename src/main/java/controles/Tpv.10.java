package controles;
import Pridario.Customer;
import Pridario.PaymentMethod;
import Pridario.Salon;
import Pridario.SellData;
import Pridario.Waiter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;

import com.app.R;

import functions.DialogFunctions;
import functions.Functions;
import java.util.ArrayList;
import java.util.List;
import pantallas.ScreenSelectFunction;
import pantallas.ScreenSelectSalon;
import pantallas.ScreenShowSalonVisual;

import pos.blatta.AppLog;
import pos.blatta.DatabaseProvider;
import pos.blatta.Globals;
import pos.blatta.Prefs;
import pos.blatta.licensing.AutonoposLicensePolicy;
import pos.blatta.licensing.AutonoposLicenseUi;
import pos.blatta.tablelayout.CloudTableLayoutManager;

//Esta clase funciona como un singleton para compartir datos entre las diferentes actividades y ayudar a controlar su estado

public class Tpv {
    public static SellGrid sellGrid;
    public static Activity activity = null;

    public static Waiter selectedWaiter= null;
    public static Customer selectedCustomer= new Customer();
    public static Visor mi_visor = null;//para hacer referencia al visor desde otras clases
    
	public static SellData currentSell = null;
    public static List<Waiter> listWaiters = new ArrayList<Waiter>();
    public static List<PaymentMethod> listPaymentMethods = new ArrayList<PaymentMethod>();
    public static List<Salon> listSalons = new ArrayList<Salon>();

    public static void showSalonsScreen() {
        logD("TPV", "showSalonsScreen=" + Globals.Ultimo_Estado);
        // The flag is set before the screen starts. Until it is reset, later calls only log, so
        // the screen is never opened twice.
        if (Globals.pantalla_salones_cargada ==false) {
            Globals.pantalla_salones_cargada=true;
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Seleccionando_Salon;
            // Muestra los salones

            Intent intent = new Intent(activity, ScreenSelectSalon.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            logD("TPV", "Mostrar_Salones FIN");
        } else{
            logD("TPV", "Mostrar_Salones FIN YA ACTIVA");
        }
    }

    public static boolean showCloudSalonVisualIfExists(int salonId) {
        // The license check comes before the id and activity checks. A blocked salon returns true,
        // so the caller treats it as handled and does not open another salon screen.
        if (!isSalonAllowedByLicense(String.valueOf(salonId))) {
            AutonoposLicenseUi.requireMode(activity, 2);
            return true;
        }
        // False means "no cloud layout for this salon". This also covers direct sale (-1), a
        // missing activity or database, and any exception below, so the caller can fall back to
        // another view.
        if (salonId <= 0 || activity == null || DatabaseProvider.get() == null) {
            return false;
        }
        try {
            if (!CloudTableLayoutManager.hasCloudLounge(DatabaseProvider.get(), salonId)) {
                return false;
            }
            Intent intent = new Intent(activity, ScreenShowSalonVisual.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("salon", String.valueOf(salonId));
            intent.putExtra("cloud_layout", true);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            AppLog.e("TPV", "No se pudo abrir salon cloud visual", e);
            return false;
        }
    }

    /**
     * Muestra pantalla de funciones
     */
    public static void showFunctionScreen() {
        logD("TPV", "showFunctionScreen=" + Globals.Ultimo_Estado);
        // Same guard as the salons screen: while the flag is true, the function screen is not
        // started again.
        if (Globals.screenFunctionsIsLoad == false) {
            Globals.screenFunctionsIsLoad = true;

            Intent intent = new Intent(activity, ScreenSelectFunction.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            logD("TPV", "showFunctionScreen FIN");
        } else {
            logD("TPV", "showFunctionScreen FIN YA ACTIVA");
        }
    }

    /**
     * Comprobar estado actual de la venta
     *
     * @param context
     */
    public static void Comprobar_Estado_actual_Venta(Context context) {

        // A sale is created lazily on first use. An existing sale only refreshes the grid.
        if (currentSell == null) {
            logD("TPV", "Comprobar_Estado_actual_Venta Iniciando venta");
            // Inicia la venta
            currentSell = new SellData();
            currentSell.initializeSell();
        } else {
            logD("TPV", "Comprobar_Estado_actual_Venta Venta esta iniciada.");
            // Venta esta iniciada
            sellGrid.Mostrar_adaptador_items_Venta();
        }
    }

    /**
     * Pulsado número
     *
     * @param num pulsado
     */
    public static void pulsado_numero(String num) {
        logD("TPV", "Pulsado numero" + num.toString() + "Estado=" + Globals.Ultimo_Estado);

        // The digit goes to the visor first. The visor's updated value is then applied to the last
        // item of the sale.
        mi_visor.pulsado_numero(num);

        // Nothing is applied while the visor is empty or the state is Inactivo. The grid is
        // refreshed either way.
        if (!mi_visor.getCurrentVisorTextValue1().equals("") && Globals.Ultimo_Estado != Globals.Posicion_Actual.Inactivo) {

            // Both the quantity prompt and the additive state set a quantity. The "Varios" amount
            // prompt sets the unit price instead.
            if (Globals.Ultimo_Estado == Globals.Posicion_Actual.Pregunta_Cantidad) {
                Nueva_Cantidad(mi_visor.getVisorCurrentDoubleNumber1());
            } else if (Globals.Ultimo_Estado == Globals.Posicion_Actual.Pulsado_Aditivo) {
                Nueva_Cantidad(mi_visor.getVisorCurrentDoubleNumber1());
            } else if (Globals.Ultimo_Estado == Globals.Posicion_Actual.Pregunta_Importe_Varios) {
                Nueva_Precio(mi_visor.getVisorCurrentDoubleNumber1());
            }
        }
        sellGrid.Mostrar_adaptador_items_Venta();
    }

    /**
     * Nueva cantidad
     *
     * @param dbl
     */
    public static void Nueva_Cantidad(double dbl) {
        logD("TPV", "Cantidad nueva-> " + dbl);

        // The sale must already contain at least one item; the last item is the one changed.
        currentSell.mis_Articulos.get(currentSell.mis_Articulos.size() - 1).setQuantity(dbl);
        recalcularUltimoArticuloVenta();
    }

    /**
     * nueva precio
     *
     * @param dbl
     */
    public static void Nueva_Precio(double dbl) {
        logD("TPV", "Pulsado numero->precio");
        currentSell.mis_Articulos.get(currentSell.mis_Articulos.size() - 1).setUnitPriceWithOrWithoutTax(
            dbl, false);
        recalcularUltimoArticuloVenta();
    }

    private static void recalcularUltimoArticuloVenta() {
        // The equivalence surcharge applies only when the selected customer has it enabled.
        // Changing the customer affects later recalculations only.
        boolean aplicarRecargo = selectedCustomer!= null && selectedCustomer.getCustomerRecEq();
        // Only the last item is recalculated, using the sale's global discount. An empty sale is
        // left untouched.
        if (currentSell != null && currentSell.mis_Articulos != null && currentSell.mis_Articulos.size() != 0) {
            currentSell.mis_Articulos.get(currentSell.mis_Articulos.size() - 1).CalculateItemTotal(currentSell.getGlobalDiscount(), aplicarRecargo);
        }
    }

    /**
     * Carga el método de pago
     */
    public static void loadPaymentMethods() {
        logD("TPV", "Cargando m\u00e9todos de pago...de Tarjeta");
        boolean autonoposAppExists = Globals.isAutonoposDojoBuild();
        // The list is rebuilt from scratch on each call, so repeated loads do not duplicate
        // entries. The resulting order is Tap2Phone, Dojo, external app, then card methods from
        // the database.
        listPaymentMethods.clear();
        boolean bralatoAppExists = false;
        // In a Dojo build, neither Tap2Phone nor the external payment app is offered.
        if (!autonoposAppExists && Globals.cgp_registered) {
            PaymentMethod paymentMethod = new PaymentMethod();
            paymentMethod.setName("Dat\u00e1fono Tap2Phone");
            paymentMethod.setIcon("ic_app_installed");
            paymentMethod.setFunctionName("creditCardCGPSmartphoneTPV");
            listPaymentMethods.add(paymentMethod);
            bralatoAppExists = true;
        }
        if (autonoposAppExists || Globals.dojoPaymentActive) {
            PaymentMethod paymentMethod = new PaymentMethod();
            paymentMethod.setName("Dat\u00e1fono Dojo");
            paymentMethod.setIcon("dojo_payment");
            paymentMethod.setFunctionName("creditCardDojoSmartphoneTPV");
            listPaymentMethods.add(paymentMethod);
            bralatoAppExists = true;
        }
        if (!autonoposAppExists && Functions.isPackageExisted(activity, "com.bralato.payment")) {
            PaymentMethod paymentMethod = new PaymentMethod();
            paymentMethod.setName("Dat\u00e1fono app");
            paymentMethod.setIcon("creditcard");
            paymentMethod.setFunctionName("creditCardBralatoPayment");
            listPaymentMethods.add(paymentMethod);
            bralatoAppExists = true;
        }
        // Card methods from the database are added only when the option allows them, or when no
        // terminal integration was added and this is not a Dojo build.
        if (Globals.optAllowCardPaymentWithoutPay || (!autonoposAppExists && !bralatoAppExists)) {
            try {
                Cursor cursor = DatabaseProvider.get().rawQuery("SELECT * FROM formas_de_pago WHERE tarjeta <>'0'", null);
                if (cursor != null && cursor.getCount() > 0) {
                    logD("TPV", "Cargando m\u00e9todos de pago - hay registros");
                    cursor.moveToFirst();
                    do {
                        logD("TPV", "Cargando m\u00e9todo de pago...");
                        PaymentMethod paymentMethod = new PaymentMethod();
                        paymentMethod.fillPaymentMethodData(cursor);
                        listPaymentMethods.add(paymentMethod);
                    } while (cursor.moveToNext());
                    cursor.close();
                } else {
                    logD("TPV", "Error: No se encontraron m\u00e9todos de pago");
                    // Thrown only so the catch below logs it. Any methods added above stay in the
                    // list.
                    throw new RuntimeException("M\u00e9todo de pago no encontrado");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        logD("TPV", "Total de m\u00e9todos de pago cargados: " + listPaymentMethods.size());
    }

    /**
     * Carga los datos la tabla de camareros
     *
     */
    public static void loadWaiters() {
        logD("TPV", "Carga_datos_Camarero SQLSELECT * from camareros ");
        try
        {
            Cursor cursor = DatabaseProvider.get().rawQuery("SELECT * from camareros ", null);
            // The list is cleared before rows are read, so a failed or empty query leaves it
            // empty.
            listWaiters.clear();
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                       Waiter myWaiter = new Waiter();
                       myWaiter.Rellena_Datos_Camarero(cursor);
                        listWaiters.add(myWaiter);
                    } while (cursor.moveToNext());
                }
            } else {
                logD("TPV", "Error en carga Carga_datos_Camarero");
                throw new RuntimeException("camarero no encontrado");
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        logD("TPV", "Cargando camareros Total:" + listWaiters.size());
    }
    /**
     * Carga los datos  del camareros seleccionado
     *
     */
    public static void  Cargar_Camarero_Seleccionado( int pos) {
        logD("TPV", "Cargando camareros ");
        String sSQL = "SELECT * from camareros Where id_camarero="+String.valueOf(pos);
        logD("TPV", "Carga_datos_Camarero SQL"+sSQL);
        try
        {
            Cursor cursor = DatabaseProvider.get().rawQuery(sSQL, null);
            if (cursor != null && cursor.getCount() > 0) {
                logD("TPV", "Carga_datos_Camarero-2>");
                if (cursor.getCount() > 0) {
                    logD("TPV", "Carga_datos_Camarero-3>");
                    cursor.moveToFirst();
                    do {
                        logD("TPV", "Carga_datos_Camarero-4>");
                        selectedWaiter.Rellena_Datos_Camarero(cursor);
                    } while (cursor.moveToNext());
                }
            } else {
                logD("TPV", "Error en carga Carga_datos_Camarero");
                throw new RuntimeException("camarero no encontrado");
            }
            cursor.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        logD("TPV", "Cargando camareros Total:" + listWaiters.size());
    }
    /**
     * carga la tabla de salones y sus datos
     */
    public static void Cargar_Salones() {
        logD("TPV", "Cargando salones ");
        // The cloud layout takes precedence over the legacy salones table.
        listSalons.clear();
        try {
            CloudTableLayoutManager.ensureTables(DatabaseProvider.get());
            if (CloudTableLayoutManager.hasCloudLayout(DatabaseProvider.get())) {
                listSalons.addAll(CloudTableLayoutManager.loadLoungesAsSalons(DatabaseProvider.get()));
                if (!Globals.opt_VerMesasSoloUsarMesas) {
                    Salon mySalon = new Salon();
                    mySalon.setId_salon(String.valueOf(-1));
                    mySalon.setNombre("Venta Directa");
                    listSalons.add(mySalon);
                }
                logD("TPV", "Cargando salones cloud layout Total:" + listSalons.size());
                // Returning here keeps the legacy load from running and from adding a second
                // direct-sale entry.
                return;
            }
        } catch (Exception e) {
            AppLog.d("TPV", "No se pudieron cargar salones cloud layout, usando legacy", e);
            // A partly filled cloud list is dropped before falling back to the legacy table.
            listSalons.clear();
        }
        String sSQL = "SELECT * from salones ";
        logD("TPV", "salones SQL"+sSQL);
        try
        {
            Cursor cursor = DatabaseProvider.get().rawQuery(sSQL, null);
            logD("TPV", "Total registros en salones: " + (cursor != null ? cursor.getCount() : 0));
            if (cursor != null   ) {
                logD("TPV", "salones-2>");
                if (cursor.getCount() > 0) {
                    logD("TPV", "salones-3>");
                    cursor.moveToFirst();
                    do {
                        Salon mySalon = new Salon();
                        mySalon.Rellena_Datos_Salon(cursor);                          
                        logD("TPV", "salones-4>" + mySalon.getNombre());
                        listSalons.add(mySalon);
                    } while (cursor.moveToNext());
                }
            } else {
                logD("TPV", "Error en carga mis_salones");
                throw new RuntimeException("mis_salones no encontrado");
            }
            cursor.close();
        }
         catch (Exception e)
        {
            e.printStackTrace();
        }

        // Unless only tables are used, direct sale (id -1) is always appended last, after the real
        // salons.
        if (!Globals.opt_VerMesasSoloUsarMesas) {
            Salon mySalon = new Salon();
            mySalon.setId_salon(String.valueOf(-1));//Marcamos un  -1 para barras
            mySalon.setNombre("Venta Directa");//Marcamos un  -1 para barras
            listSalons.add(mySalon);
        }
        logD("TPV", "Cargando mis_salones Total:" + listSalons.size());
    }
    public static int Dime_Tarifa_Mesa(String salonmesa) {
        logD("TPV", "Dime_Tarifa_Mesa:Cargando tarifa mesa " + salonmesa);
        // A manual rate saved in preferences wins over the table-based lookup.
        int manualRate = getPersistedManualRateId();
        if (manualRate > 0) {
            logD("TPV", "Dime_Tarifa_Mesa: tarifa manual=" + manualRate);
            return manualRate;
        }
        // Rows are sorted by hastamesa and the first is taken, so the smallest limit that still
        // covers the table wins. With limits 10 (turno 2) and 50 (turno 3), table 25 gets turno 3
        // and table 5 gets turno 2. Without mode 2 the table is replaced by 0, so the row with the
        // smallest limit always wins.
        String sSQL = "SELECT * from turnosespeciales where hastamesa >= " + (AutonoposLicensePolicy.hasMode(2) ? salonmesa : "0") + " AND subtipo=0 order by hastamesa";
        int valorhallado = 1;
        logD("TPV", "\u221a SQL" + sSQL);
        Cursor cursor;
        try{
            cursor = DatabaseProvider.get().rawQuery(sSQL, null);
            // With no matching row, the first turno found in precios is used instead.
            if (cursor == null || cursor.getCount() <= 0 ) {
                logD("TPV", " No hay datpos-> busco Primera Tarifa existente.");
                sSQL = "SELECT turno from precios LIMIT 1";
                logD("TPV", "Dime_Tarifa_Mesa: SQL" + sSQL);
                cursor.close();
                cursor= DatabaseProvider.get().rawQuery(sSQL, null);
                if (cursor != null && cursor.getCount() > 0) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						logD("TPV", "Dime_Tarifa_Mesa BARRA?" + cursor.getColumnIndex("turno"));
						valorhallado =cursor.getInt(cursor.getColumnIndexOrThrow("turno"));
						logD("TPV", "Dime_Tarifa_Mesa BARRA->" + valorhallado);
					}
				} else {
					valorhallado =1;
				}
            }else{
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    valorhallado = cursor.getInt(cursor.getColumnIndexOrThrow("turno"));
                    logD("TPV", "Dime_Tarifa_Mesa: Encontrada" + valorhallado);
                }
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        // A turno of 0 is never returned; it becomes 1, which is also the value when nothing is
        // found.
        if(valorhallado==0)valorhallado=1;
        logD("TPV", "Dime_Tarifa_Mesa: salida" + valorhallado);
        return(valorhallado);
    }

    /**
     * Returns 0 when mode 2 is missing, when there is no activity or database, or when the saved
     * id is not positive. Otherwise the id is returned only if it still exists in tarifas.
     */
    private static int getPersistedManualRateId() {
        if (!AutonoposLicensePolicy.hasMode(2)) {
            return 0;
        }
        if (activity == null || DatabaseProvider.get() == null) {
            return 0;
        }
        SharedPreferences prefs = Prefs.get(activity);
        int rateId = prefs.getInt("tpv_manual_rate_id", 0);
        if (rateId <= 0) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = DatabaseProvider.get().rawQuery(
                "SELECT id_tarifa FROM tarifas WHERE id_tarifa=? LIMIT 1",
                new String[]{String.valueOf(rateId)});
            if (cursor != null && cursor.moveToFirst()) {
                return rateId;
            }
        } catch (Exception e) {
            // A failed query falls through to the reset below, just like a missing rate.
            logW("TPV", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // La tarifa guardada ya no existe: se olvida
        prefs.edit().putInt("tpv_manual_rate_id", 0).apply();
        return 0;
    }

    private static String getRateDisplayName(int rateId) {
        Cursor cursor = null;
        try {
            cursor = DatabaseProvider.get().rawQuery(
                "SELECT numero, nombre FROM tarifas WHERE id_tarifa=? LIMIT 1",
                new String[]{String.valueOf(rateId)});
            if (cursor != null && cursor.moveToFirst()) {
                int numero = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                String nombre = cursor.getString(cursor.getColumnIndexOrThrow("nombre"));
                if (nombre == null) nombre = "";
                nombre = nombre.trim();
                // Example: numero 3 with nombre "Terraza" gives "Tarifa 3 - Terraza". An empty
                // nombre, or nombre "tarifa 3", gives just "Tarifa 3".
                String base = "Tarifa " + numero;
                return nombre.equals("") || nombre.equalsIgnoreCase(base) ? base : base + " - " + nombre;
            }
        } catch (Exception e) {
            logW("TPV", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        // When the row is not found, the id itself is shown, not the rate number.
        return "Tarifa " + rateId;
    }

    public static void showManualRateOnStartup() {
        final int rateId = getPersistedManualRateId();
        if (rateId <= 0 || activity == null) return;
        final Activity currentActivity = activity;
        // The message is posted 1500 ms later on the main thread of the captured activity.
        new Handler(currentActivity.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The message is skipped if the activity was replaced or the saved rate changed
                // during the delay. This check also ensures activity equals currentActivity on the
                // visor line below.
                if (activity != currentActivity || getPersistedManualRateId() != rateId) return;
                String rateName = getRateDisplayName(rateId);
                String message = currentActivity.getString(R.string.tpv_rate_manual_startup, rateName);
                DialogFunctions.showToastLong(currentActivity, message);
                if (mi_visor != null) {
                    mi_visor.Cadena_Visor(activity.getString(R.string.visor_manual_rate), rateName);
                }
            }
        }, 1500);
    }

    public static int Dime_Tarifa_Numero_de_ID( int tarifa_id) {
        logD("TPV", "Dime_Tarifa_Numero_de_ID:Cargando tarifa mesa " + String.valueOf(tarifa_id));
        String sSQL = "SELECT * from tarifas where id_tarifa = " + String.valueOf(tarifa_id);
        // An id with no row in tarifas is returned as is, and a number of 0 becomes 1.
        int salida = tarifa_id;
        logD("TPV", "Dime_Tarifa_Numero_de_ID: SQL" + sSQL);
        Cursor cursor;
        try{
            cursor = DatabaseProvider.get().rawQuery(sSQL, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    salida = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                    logD("TPV", "Dime_Tarifa_Numero_de_ID: Encontrada" + salida);
                }
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        if(salida==0)salida=1;
        logD("TPV", "Dime_Tarifa_Numero_de_ID: salida" + salida);
        return(salida);
    }
    public static String Dime_Nombre_Numero_de_Mesa(String salonmesa) {
        String sSQL = "SELECT * from mesas_nombre where numero = " + salonmesa;
        // If no name is stored for this table number, the input string is returned unchanged.
        String salida = salonmesa;
        Cursor cursor ;
        try{
            cursor = DatabaseProvider.get().rawQuery(sSQL, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    salida = cursor.getString(cursor.getColumnIndexOrThrow("nombre"));
                }
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return(salida);
    }

    public static void Camarero_seleccionado(Waiter i_waiter) {
        selectedWaiter = i_waiter;
        // The state returns to Inactivo and the waiters-screen flag is cleared, so a later call
        // can open that screen again.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        Globals.screenWaitersIsLoad=false;
        mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_visor_camarero) + selectedWaiter.getNombre(), activity.getResources().getString(R.string.tpv_visor_continue));
        // The salons screen follows waiter selection only when salons are enabled.
        if (Globals.opt_Salones_Activos == true)  showSalonsScreen();
    }

    /**
     * Without license mode 2 only the first salon with a positive id
     * (plus direct sale, id -1) is allowed.
     */
    public static boolean isSalonAllowedByLicense(String salonId) {
        // Without license mode 2, the loop below stops at the first salon in list order whose id
        // parses to a positive number, so only that one salon passes. Direct sale (-1) always
        // passes. If no salon has a positive id, the answer is false.
        if (AutonoposLicensePolicy.hasMode(2)) {
            return true;
        }
        if ("-1".equals(salonId)) {
            return true;
        }
        // An empty list is loaded here so the check works even before the salons screen has been
        // shown.
        if (listSalons.isEmpty()) {
            Cargar_Salones();
        }
        for (Salon s : listSalons) {
            if (Functions.mathIntegerFromString(s.getId_salon(), 0) > 0) {
                return s.getId_salon().equals(salonId);
            }
        }
        return false;
    }

    public static void getSalonDataFromSystem(Salon i_Salon) {
        // The license is checked before the salon request is sent, so a blocked salon is never
        // requested.
        if (!isSalonAllowedByLicense(i_Salon.getId_salon())) {
            AutonoposLicenseUi.requireMode(activity, 2);
            return;
        }
        Tpv.sendFuntionToSystem("SALON", String.valueOf(i_Salon.getId_salon()), "", false, false, 2500);
    }

  public static void Cliente_seleccionado(Customer i_customer) {

      selectedCustomer = i_customer;
      logD("TPV", "Cliente_seleccionado CLS Cliente " + selectedCustomer.getCustomerName());
      logD("TPV", "Cliente_seleccionado CLS Cliente " + selectedCustomer.getCustomerPhone());
      logD("TPV", "Cliente_seleccionado CLS Cliente " + selectedCustomer.getCustomerNifCif());
      logD("TPV", "Cliente_seleccionado CLS Cliente " + selectedCustomer.getCustomerUuid());
      // Selecting a customer also returns the state to Inactivo and clears the customer-screen
      // flag.
      Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
      Globals.screeCustomerIsLoad=false;
      mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_visor_cliente) + selectedCustomer.getCustomerName(), activity.getResources().getString(R.string.tpv_visor_continue));
  }
}
