/*
 * Models one ticket line of a point-of-sale sale or purchase: an article with its size, color,
 * rate, additive families and, for menus, nested component lines that are themselves SellItem
 * objects. Carga_datos_Articulo fills a line from the local SQLite tables in a fixed order:
 * article attributes, taxes, price choices and then additive families. aplicarTarifa can later
 * re-price the whole tree for another rate. CalculateItemTotal walks the same tree to derive
 * discounted totals, subtotals and the split between the two taxes, which the grid map and the
 * JSON builders then read. The sellIsActive flag decides whether tax rate, tax-included flag and
 * net unit price come from the sale side or the purchase side. Lines can be cloned as fresh
 * unsaved lines or as partial-table copies, and rebuilt from locally stored JSON.
 */
package Pridario;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import controles.Tpv;

import belriNix.DateFormats;
import belriNix.EncodeFunctions;
import belriNix.MathFunctions;
import belriNix.Money;

import functions.Functions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.Globals;

public class SellItem  {

    String TAG = "SellItem";

    /**
     * While false, getSellTax2 reports 0, so the second tax drops out of every price, total and
     * JSON field. CalculateItemTotal overwrites this flag with its typetax2 argument on every run,
     * so a later read reflects the last calculation.
     */
    boolean RecEqActive=false;
    /**
     * Selects the sale side (sellTax1, ivaVentaIncluido, sale net price) over the purchase side
     * (buyTax, ivaCompraIncluido, purchase net price) in getTax1, isIvaIncluido and
     * getPrecioUnitarioSinImpuestos. It defaults to false. Set it before loading prices, because
     * setUnitPriceWithOrWithoutTax already divides by getTax1.
     */
    private boolean sellIsActive;
    //////////////////////////////////////////////////////
    //Control de recargas y contadores de importe
    //////////////////////////////////////////////////////
    private String pago_contador="";//cash less +valor de codigo de contadores que se objetiveislizarin con este importe (en el listview aparecera el contador 0001 ,0002 lo que sea
    /**
     * Loaded from the article row together with the recharge fields below. Both copy methods carry
     * these values over unchanged.
     */
    private long pago_contador_qty=1;//NUMERO DE CONTADORES
    //////////////////////////////////////////////////////
    private boolean tipo_recarga=false;//cash less +valor para saber si es una recarga
    private long recarga_contador_numero=0;//cash less a que contador se quiere meter valor=-1 es un prepago y no se copntabiliza de momento
    private long recarga_contador_uds=0;//cash less para actualizar un contador cumoalatico o solo uno para ventas (se suma el precio del articulo xla cantidad del campo) 0 es ventas o tarjetas
    private double recarga_importe=0;//cash less importe que se recarga en modo tarjeta en el contador alo
    private double recarga_regalo_importe=0;//cash less importe de regalo en este cso poner le nombre del contador
    /**
     * Only set from outside this class. A new unsaved copy resets both recharged amounts to 0, and
     * the local JSON line sends them as formatted amounts.
     */
    private double recargado=0;//cash less, reacrcgdo realmente
    private double recargado_regalo=0;//cash less, reacrcgdo realmente
    //////////////////////////////////////////////////////
    private boolean menuSeparatorLine = false;
    // Seguimiento de reclamo local.
    private boolean claimRequested = false;
    /**
     * claimRequested, claimLine and the target UUID are cleared by copyAsNewUnsavedLine but
     * carried over by copyForPartialTable. A null target UUID is always stored and returned as "".
     */
    private boolean claimLine = false;
    private String claimTargetLineUuid = "";
    //////////////////////////////////////////////////////
    // Enlace declarativo de linea inversa de transferencia/ajuste local.
    //////////////////////////////////////////////////////
    private String reversesLineUuid = "";
    /**
     * A hidden grouped line is left out of the grid map entirely.
     */
    private boolean ocultoAgrupado=false;
    /**
     * With lineaAgrupadaVisual set and a non-zero quantity, the grid shows cantidadVisualAgrupada
     * instead of the real quantity and scales the price in proportion.
     */
    private boolean lineaAgrupadaVisual=false;
    private double cantidadVisualAgrupada=0;
    /**
     * Copies start with this false so the grid renders them as new rows.
     */
    private boolean montadoEnGrid=false;
    //////////////////////////////////////////////////////
    private boolean localCommandOnly=false;
    private String localAddSourceKey="";
    private boolean impRouterCommandProcessed=false;
    private boolean borrado=false;
    private boolean Descontar_Activo=false;
    private boolean Invitar_Activo=false;
    /**
     * Most setters that change sold data set this flag to true. The JSON builders send only
     * modified lines, or deleted lines that already have an identity. Rebuilding from local JSON
     * resets it to false after all the setters have run.
     */
    private boolean modificado=false;
    private boolean Seleccionado=false;
    private boolean menuExpandidoEnGrid=false;
    //Cargado de base de datos
    private int idd=0;
    /**
     * A value greater than 0 marks a menu component: no own discount factor, no discount prefix in
     * the name, and "menu_component" type in V5. A value of -1 in local JSON marks a menu parent.
     */
    private int idd_enlace=0;
    private int id_TPV=0;
    private int id_Menu=0;
    private int id_Grupo=0;
    private int id_articulo=0;
    private int id_talla=0;
    private int id_color=0;
    private int id_tarifa=1;
    /**
     * Epoch milliseconds stamped when the article is loaded or copied. V5 uses it for command_tms
     * and created_tms, and 0 falls back to the current time.
     */
    private long datetime=0;//datetime de la operacion para recals
    private int cod_talla=0;
    private int cod_color=0;
    /**
     * Index into Mis_Tallas and Mis_Colores of the last matched entry, -1 until a match. A later
     * failed match leaves the old index in place. getnombreTYC needs both indexes to be 0 or
     * above.
     */
    private int id_array_talla=-1;
    private int id_array_color=-1;
    private String id_camarero="";
    private String nombre="";
    /**
     * When non-empty, getNombreNormal returns this instead of nombre. setNombre writes only here,
     * never to nombre.
     */
    private String nombreCambiado="";
    private String plu="";
    private Integer id_grupo_talla=0;
    private Integer id_grupo_color=0;
    private boolean informativo=false;
    private boolean visible1=true;
    private boolean visible2=true;
    private boolean visible3=true;
    private boolean visible4=true;
    private boolean visible5=true;
    private boolean visible6=true;
    private boolean visible7=true;
    //Ver el tipo padres o hijo
    private Integer id_tipo=0;
    /**
     * True when more than one price row exists for the current article, rate, size and color.
     * Cargar_precio only ever sets it to true, while refreshRatePriceChoices recomputes it.
     */
    public boolean multi_precio=false;

    ///////////////////////
    //internal vars para calcular luego
    ///////////////////////
    private boolean aditivos=false; //tiene aditivos?
    private boolean tipo_varios=false;
    private boolean tipo_normal=false;
    private boolean tipo_tyc=false; //el objteo es una talla y/o color

    private boolean tipo_menu=false;
    /**
     * Additive families, menu components, price choices, sizes and colors are public mutable lists
     * that the loaders append to without clearing.
     */
    public List<AdditiveCategory> familiasDeAditivos=new ArrayList<AdditiveCategory>();
    public List<SellItem> articulos_del_menu=new ArrayList<SellItem>();
    public List<ItemPrice> itemPrices = new ArrayList<ItemPrice>();
    public List<ItemSize> Mis_Tallas = new ArrayList<ItemSize>();
    public List<ItemColor> Mis_Colores = new ArrayList<ItemColor>();
    /**
     * Shared by reference between a line and its copies, not duplicated.
     */
    public Menu menu_propiedades=null;//solo para artiulos que son componentes de menu
    private double buyTax=0;//TAX DE COMPRA
    private double sellTax1=0;//TAX DE VENTA
    private double sellTax2=0;//RECARGO DE EQUIVALENCIA
    private String itemUuid="";
    boolean internal_log=true;

    /**
     * Percentage, so 10 means 10% off. It is applied as a multiplicative factor in
     * CalculateItemTotal.
     */
    private double lineDiscount=0; //descuento por articulo en la linea
    private boolean ivaCompraIncluido = false;
    private boolean ivaVentaIncluido = true;
    /////////////////////////////////
    //PRECIOS DE COMPRA Y VENTA
    private double precioCompraConImpuestos=0;
    private double precioCompraSinImpuestos=0;
    private double sellBasePriceWithTax=0;
    private double sellBasePriceWithoutTax=0;

    /**
     * Stored as given; getQuantity returns it negated while Descontar_Activo is set.
     */
    private double quantity=1;
    private double partialSubtotal=0;
    private double subtotal=0;
    private double quantityTax=0;
    private double quantityTax1 = 0;
    private double quantityTax2 = 0;
    private double total=0;
    private double totalTip=0;
    /**
     * Null when built with the no-arg constructor. resolveRatePrice, refreshRatePriceChoices and
     * resolveMenuRateData then return early, but the loader methods query it directly.
     */
    private SQLiteDatabase db;
    private String localDateTime;
    private String utcDateTime;

    /**
     * Stamps the line's local and UTC creation times in the "yyyy-MM-dd HH:mm:ss" pattern; the
     * local JSON line sends both.
     */
    public SellItem(SQLiteDatabase database) {

        if(internal_log) {
            AppLog.d(TAG, "Iniciada");
        }

        db=database;
        Date now = new Date();
        localDateTime = DateFormats.format("yyyy-MM-dd HH:mm:ss", now);
        utcDateTime = DateFormats.utcFormat("yyyy-MM-dd HH:mm:ss", now);

    }

    /**
     * Leaves db, localDateTime and utcDateTime null; callers must fill whatever they use.
     */
    public SellItem() { //son constructores pot defecto
    }

    public boolean isRecEqActive(){return RecEqActive;}

    /**
     * Also logged at info level on every call, and CalculateItemTotal calls it once per line and
     * component.
     */
    public void setRecEqActive(boolean rec_enable){

        AppLog.i(TAG,"setRecEqActive:"+rec_enable);
        RecEqActive = rec_enable;

    }


    public void setSellIsActive(boolean sellIsActive1){
        sellIsActive=sellIsActive1;
    }
    public int getIdd(){
        return idd;
    }

    public void setId_TPV(int id) {
        this.id_TPV = id;
    }

    public int getId_articulo() {
        return id_articulo;
    }


    public int getId_talla() { return id_talla; }
    /**
     * Resets id_talla to 0 and keeps it only if some size in Mis_Tallas has that ID, so unknown
     * IDs end as 0. Unlike the color setter, it does not reload the price.
     */
    public void setId_talla(int id_talla1) {
        id_talla =0;
        if(Mis_Tallas!=null) {

            if(internal_log){AppLog.i(TAG,"Size tallas:"+Mis_Tallas.size());}

            for (int i = 0; i < Mis_Tallas.size(); i++) {
                if(internal_log){AppLog.i(TAG,"Size tallas:"+Mis_Tallas.get(i).getItemSizeID() +" =?" +id_talla1);}

                if (Mis_Tallas.get(i).getItemSizeID() == id_talla1) {
                    id_talla = id_talla1;
                    id_array_talla = i;
                    break;
                }
            }
        }else{
            id_talla=0;
        }
    }

    public int getId_color() { return id_color;}
    /**
     * Matches on color ID like setId_talla, then calls cargarPrecioTyc. A size must therefore
     * already be chosen for a size-and-color article to get the price row for both.
     */
    public void setId_color(int id_color1) {

        id_color=0;

        if(Mis_Colores!=null) {

            for (int i = 0; i < Mis_Colores.size(); i++) {

                if (Mis_Colores.get(i).getItemColorID() == id_color1) {
                    id_color = id_color1;
                    id_array_color = i;
                    break;
                }
            }
            //Hay que cargar el precio!!
            cargarPrecioTyc();



        }else{
            id_talla=0;
        }
    }

    public void setIdd(int idd) {
        this.idd = idd;
    }

    public int getIdd_enlace() {
        return idd_enlace;
    }

    public void setIdd_enlace(int idd_enlace) {
        this.idd_enlace = idd_enlace;
    }

    public double getQuantityTax() {
        return quantityTax;
    }

    public void setQuantityTax(double quantityTax) {
        this.quantityTax = quantityTax;
    }

    public double getQuantityTax1() {
        return quantityTax1;
    }

    public void setQuantityTax1(double quantityTax1) {
        this.quantityTax1 = quantityTax1;
    }

    public double getQuantityTax2() {
        return quantityTax2;
    }

    public void setQuantityTax2(double quantityTax2) {
        this.quantityTax2 = quantityTax2;
    }

    public double getTotalTip() {
        return totalTip;
    }

    public void setTotalTip(double totalTip) {
        this.totalTip = totalTip;
    }

    public double getSubtotal() {return subtotal; }

    public double getTotal() {
         return total;
    }

    /**
     * Strips tax1 when the price already includes it, then adds tax1 plus tax2. Example: base
     * 11.00, tax1 10, tax2 5.2, IVA included: 11.00 / 1.10 = 10.00, then 10.00 × 1.152 = 11.52.
     */
    private double getPriceWithTotalTax(double basePrice) {
        double totalTaxFactor = ((getTax1() + getSellTax2()) / 100.0) + 1.0;
        double tax1Factor = (getTax1() / 100.0) + 1.0;
        double priceWithoutTax = isIvaIncluido() ? basePrice / tax1Factor : basePrice;
        return priceWithoutTax * totalTaxFactor;
    }

    /**
     * With false, returns the stored tax1-inclusive base untouched. With true, it adds both taxes:
     * from the gross base when IVA is included, otherwise from the net base (net 10.00 at 10 + 5.2
     * gives 11.52). Screen discounts and menu rules are not applied here.
     */
    public double getBasePriceWithTax(boolean bolwithtax)
    {
        //No aplicamos descuentos por pantalla ni por regla de aplicacion del menu !!!!
        AppLog.d(TAG,"getBasePriceWithTax:"+String.valueOf(bolwithtax));

        double precioTotal = sellBasePriceWithTax;
        if(bolwithtax) {
            if (isIvaIncluido())
            {
                precioTotal = getPriceWithTotalTax(sellBasePriceWithTax);
            }
            else
            {
                precioTotal = getPriceWithTotalTax(sellBasePriceWithoutTax);
            }
        }
        return precioTotal;
    }

    /**
     * Keeps both bases consistent and rounded to two decimals. Only when the article is not
     * IVA-included and the price arrives without IVA is tax1 added, so 10.00 at tax1 21 gives
     * 12.10. Otherwise the price is taken as gross, so 12.10 gives net 10.00. Marks the line
     * modified.
     */
    public void setUnitPriceWithOrWithoutTax(double unitPrice, boolean precioIncluyeIva){
        //************************
        //este es el precio normal por registro de activar el precio de venta
        //si el articulo no incluye IVA y el precio llega sin IVA se le suma el IVA,
        //en cualquier otro caso el precio se toma con IVA y se calcula el precio sin IVA

        setModificado(true);

        double unitPricieWithTax=unitPrice;

        if(!ivaVentaIncluido && !precioIncluyeIva) {

            if(internal_log){
                AppLog.d(TAG,"setUnitPriceWithOrWithoutTax MAS iva "+unitPrice);
            }

            sellBasePriceWithoutTax = unitPrice;
            unitPricieWithTax=unitPrice * ((getTax1() / 100.0) + 1.0);

            unitPricieWithTax=Money.roundToTwoDecimals(unitPricieWithTax);
            sellBasePriceWithTax =unitPricieWithTax;

        }else{

            if(internal_log){
                AppLog.d(TAG,"setUnitPriceWithOrWithoutTax con iva "+unitPrice);
            }

            sellBasePriceWithTax = unitPrice;
            sellBasePriceWithoutTax=unitPrice / ((getTax1() / 100.0) + 1.0);
            sellBasePriceWithoutTax= Money.roundToTwoDecimals(sellBasePriceWithoutTax);

        }
        if(internal_log){
            AppLog.d(TAG,"setUnitPriceWithOrWithoutTax "+"con iva/sin-> PRECIO CON IMPUESTO1="+unitPricieWithTax);
            AppLog.d(TAG,"setUnitPriceWithOrWithoutTax "+"con iva/sin->TAX1="+sellTax1);
            AppLog.d(TAG,"setUnitPriceWithOrWithoutTax "+"con iva/sin->TAX2="+sellTax2);
        }

    }

    /**
     * Sale mode returns the net sale base; purchase mode returns the purchase price without taxes
     * loaded from the article row.
     */
    public double getPrecioUnitarioSinImpuestos(){


        if(sellIsActive) {
            //sinIVA
            return (sellBasePriceWithoutTax);
        }else{
            return (precioCompraSinImpuestos);
        }
    }

    /**
     * A line with Descontar_Activo reports a negative quantity, which makes its totals and JSON
     * quantities negative too.
     */
    public double getQuantity() {
        if(isDescontar_Activo()){
                    return quantity*-1;
        }else{
            return quantity;
        }
    }

    /**
     * A zero quantity is ignored and leaves both quantity and the modified flag as they were.
     */
    public void setQuantity(double qtyin) {

        AppLog.d(TAG,"Se cambio la cantidad a :"+qtyin);

        if(qtyin!=0) {
            setModificado(true);
            quantity = qtyin;
        }
    }

    public String getId_camarero() {
        return id_camarero;
    }

    public void setId_camarero(String id_camarero) {
        setModificado(true);
        this.id_camarero = id_camarero;
    }

    /**
     * A non-zero group appends that group's sizes through Cargar_tallas, which needs db. A zero
     * group loads nothing.
     */
    public void setId_grupo_talla(Integer gtalla){
        id_grupo_talla=gtalla;
        if(id_grupo_talla!=0) {
            Cargar_tallas();
        }
    }
    /**
     * Same as the size group: non-zero appends colors through Cargar_colores.
     */
    public void setId_grupo_color(Integer gcolor){
        id_grupo_color=gcolor;
        if(id_grupo_color!=0) {
            Cargar_colores();
        }
    }
    public int getid_articulo(){
        return id_articulo;
    }

    public void setid_articulo(int idart){
        id_articulo=idart;
    }
    /**
     * Adds prefixes in order, so the last one is outermost: invited "(*)", deleted "(X)",
     * informative "(i)", then the formatted line discount with "%". An invited, deleted line shows
     * "(X) (*) Name". Menu components (idd_enlace 1 or more) never show the discount prefix.
     */
    public String getNombre() {

        //NOMBRE DEL ARTICUL LO QUE APRECE EN RCA CASO EN LA VENTANA
        String nombre_a_devolver=getNombreNormal();

        if(isInvitar_Activo()){
            nombre_a_devolver="(*) "+nombre_a_devolver;
        }
        if(isBorrado()){
            nombre_a_devolver = "(X) " + nombre_a_devolver;
        }
        if(isInformativo()){
            nombre_a_devolver="(i) "+ nombre_a_devolver;
        }
        if((getLineDiscount()!=0)&&(getIdd_enlace()<1)) {
            nombre_a_devolver = Money.formatForScreen(getLineDiscount()) + "% " + nombre_a_devolver;
        }

        return nombre_a_devolver;
    }

    public String getNombreNormal() {
        if(nombreCambiado.equals("")){
            return nombre;
        }else {
            return nombreCambiado;
        }
    }

    public void setNombre(String nombrein) {
        this.nombreCambiado = nombrein;
    }

    public String getPlu() {
        return plu;
    }

    public void setPlu(String plu) {
        this.plu = plu;
    }


    public boolean isAditivos() {
        return aditivos;
    }

    /**
     * Builds a fresh local line with the same sellable data but no persisted identity. idd,
     * idd_enlace and itemUuid are cleared, computed amounts are zeroed, it is marked modified and
     * it gets a new datetime. Additive families are deep-copied through copy(), components are
     * copied recursively, and the price, size and color lists are new lists holding the same
     * elements.
     */
    public SellItem copyAsNewUnsavedLine(double quantityIn) {
        SellItem copy = new SellItem(db);
        copy.RecEqActive = RecEqActive;
        copy.internal_log = internal_log;
        copy.familiasDeAditivos = copyAdditiveCategories(familiasDeAditivos);
        copy.articulos_del_menu = copyMenuItemsAsNewLines(articulos_del_menu);
        copy.itemPrices = new ArrayList<ItemPrice>(itemPrices);
        copy.Mis_Tallas = new ArrayList<ItemSize>(Mis_Tallas);
        copy.Mis_Colores = new ArrayList<ItemColor>(Mis_Colores);
        copy.multi_precio = multi_precio;
        copy.menu_propiedades = menu_propiedades;
        copy.sellIsActive = sellIsActive;
        copy.pago_contador = pago_contador;
        copy.pago_contador_qty = pago_contador_qty;
        copy.tipo_recarga = tipo_recarga;
        copy.recarga_contador_numero = recarga_contador_numero;
        copy.recarga_contador_uds = recarga_contador_uds;
        copy.recarga_importe = recarga_importe;
        copy.recarga_regalo_importe = recarga_regalo_importe;
        // Recharged amounts and the claim state belong to the source line only and start at zero
        // or empty.
        copy.recargado = 0;
        copy.recargado_regalo = 0;
        copy.menuSeparatorLine = menuSeparatorLine;
        copy.claimRequested = false;
        copy.claimLine = false;
        copy.claimTargetLineUuid = "";
        // Este metodo crea una fila LOCAL NUEVA: conserva datos vendibles, pero sin identidad persistida.
        // Por eso idd/idd_enlace/itemUuid vuelven a 0/"" y montadoEnGrid NO se copia: debe renderizarse
        // la nueva copia. reversesLineUuid tampoco se copia.
        copy.montadoEnGrid = false;
        copy.localCommandOnly = false;
        copy.impRouterCommandProcessed = false;
        copy.borrado = false;
        copy.Descontar_Activo = Descontar_Activo;
        copy.Invitar_Activo = Invitar_Activo;
        copy.modificado = true;
        copy.Seleccionado = false;
        copy.idd = 0;
        copy.idd_enlace = 0;
        copy.id_TPV = id_TPV;
        copy.id_Menu = id_Menu;
        copy.id_Grupo = id_Grupo;
        copy.id_articulo = id_articulo;
        copy.id_talla = id_talla;
        copy.id_color = id_color;
        copy.id_tarifa = id_tarifa;
        copy.datetime = Functions.timestampMiliSeconds();
        copy.cod_talla = cod_talla;
        copy.cod_color = cod_color;
        copy.id_array_talla = id_array_talla;
        copy.id_array_color = id_array_color;
        copy.id_camarero = id_camarero;
        copy.nombre = nombre;
        copy.nombreCambiado = nombreCambiado;
        copy.plu = plu;
        copy.id_grupo_talla = id_grupo_talla;
        copy.id_grupo_color = id_grupo_color;
        copy.informativo = informativo;
        copy.visible1 = visible1;
        copy.visible2 = visible2;
        copy.visible3 = visible3;
        copy.visible4 = visible4;
        copy.visible5 = visible5;
        copy.visible6 = visible6;
        copy.visible7 = visible7;
        copy.id_tipo = id_tipo;
        copy.aditivos = aditivos;
        copy.tipo_varios = tipo_varios;
        copy.tipo_normal = tipo_normal;
        copy.tipo_tyc = tipo_tyc;
        copy.tipo_menu = tipo_menu;
        copy.buyTax = buyTax;
        copy.sellTax1 = sellTax1;
        copy.sellTax2 = sellTax2;
        copy.itemUuid = "";
        copy.lineDiscount = lineDiscount;
        copy.ivaCompraIncluido = ivaCompraIncluido;
        copy.ivaVentaIncluido = ivaVentaIncluido;
        copy.precioCompraConImpuestos = precioCompraConImpuestos;
        copy.precioCompraSinImpuestos = precioCompraSinImpuestos;
        copy.sellBasePriceWithTax = sellBasePriceWithTax;
        copy.sellBasePriceWithoutTax = sellBasePriceWithoutTax;
        // The sign is dropped and near-zero becomes 1: an input of -2 gives 2, and 0.00005 gives
        // 1.
        copy.quantity = Math.abs(quantityIn) < 1E-4 ? 1 : Math.abs(quantityIn);
        // Los importes calculados no se copian.
        copy.partialSubtotal = 0;
        copy.subtotal = 0;
        copy.quantityTax = 0;
        copy.quantityTax1 = 0;
        copy.quantityTax2 = 0;
        copy.total = 0;
        copy.totalTip = 0;

        AppLog.d(TAG,
                "COPY_NEW_UNSAVED_LINE sourceIdd=" + idd + " sourceUuid=" + itemUuid
                + " item=" + id_articulo + " qty=" + copy.quantity);
        return copy;
    }

    /**
     * Starts from copyAsNewUnsavedLine, then restores what a split table must keep: original
     * timestamps, reverse and claim links, command flags, a signed quantity and, with keepIds, the
     * persisted ids and UUID. Without keepIds a new random UUID is assigned at once instead of
     * lazily. The copy is not marked modified.
     */
    public SellItem copyForPartialTable(double quantityIn, boolean keepIds) {
        SellItem copy = copyAsNewUnsavedLine(quantityIn);
        // Unlike the new-line copy, the sign is kept here: -2 stays -2, and only near-zero becomes
        // 1.
        copy.quantity = Math.abs(quantityIn) < 1E-4 ? 1 : quantityIn;
        copy.localDateTime = localDateTime;
        copy.utcDateTime = utcDateTime;
        copy.reversesLineUuid = reversesLineUuid;
        copy.claimRequested = claimRequested;
        copy.claimLine = claimLine;
        copy.claimTargetLineUuid = claimTargetLineUuid;
        copy.localCommandOnly = localCommandOnly;
        copy.impRouterCommandProcessed = impRouterCommandProcessed;
        copy.modificado = false;
        copy.idd = keepIds ? idd : 0;
        copy.idd_enlace = keepIds ? idd_enlace : 0;
        copy.itemUuid = keepIds ? getItemUuid() : String.valueOf(Globals.getRandomUuid());
        // Replaces the components made by copyAsNewUnsavedLine so that they follow the same
        // keepIds rule.
        copy.articulos_del_menu = copyMenuItemsForPartial(articulos_del_menu, keepIds);
        return copy;
    }

    /**
     * Null components stay null at their position. Passing the raw quantity rather than
     * getQuantity keeps each child's own sign.
     */
    private static List<SellItem> copyMenuItemsForPartial(List<SellItem> source, boolean keepIds) {
        List<SellItem> copy = new ArrayList<SellItem>();
        if (source == null) {
            return copy;
        }
        for (int i = 0; i < source.size(); i++) {
            SellItem child = source.get(i);
            copy.add(child == null ? null : child.copyForPartialTable(child.quantity, keepIds));
        }
        return copy;
    }

    /**
     * An empty list comes back for a null source, so copies never hold a null list.
     */
    private static List<AdditiveCategory> copyAdditiveCategories(List<AdditiveCategory> source) {
        List<AdditiveCategory> copy = new ArrayList<AdditiveCategory>();
        if (source == null) {
            return copy;
        }
        for (int i = 0; i < source.size(); i++) {
            AdditiveCategory category = source.get(i);
            copy.add(category == null ? null : category.copy());
        }
        return copy;
    }

    /**
     * getQuantity can be negative for discounted children, but copyAsNewUnsavedLine takes the
     * absolute value.
     */
    private static List<SellItem> copyMenuItemsAsNewLines(List<SellItem> source) {
        List<SellItem> copy = new ArrayList<SellItem>();
        if (source == null) {
            return copy;
        }
        for (int i = 0; i < source.size(); i++) {
            SellItem child = source.get(i);
            copy.add(child == null ? null : child.copyAsNewUnsavedLine(child.getQuantity()));
        }
        return copy;
    }

    /**
     * Loads the article row, then prices, then additive families, so setSellIsActive, setId_tarifa
     * and, for menu components, setId_Menu and setId_Grupo must be called first. It stamps
     * datetime and marks the line modified even when no row is found, in which case no price or
     * additives are loaded.
     */
    public void Carga_datos_Articulo(int id, Boolean plu) {

        datetime = Functions.timestampMiliSeconds();
        setModificado(true);

        if(internal_log){
            AppLog.d(TAG,"Carga_datos_Articulo id="+id);
        }

        Cursor cursor;
        String whereClause;

        // With plu set, the number is matched as text against the plu column. Otherwise it is
        // matched by id_articulo and only rows with a non-empty plu qualify.
        if (plu) {
            // search for the plu code
            whereClause = " (plu like '" + id + "')";
        } else {
            whereClause = " (plu<>'') AND (id_articulo = " + id + ")";
        }

        String sqlString = "SELECT * from familias where " + whereClause;
        AppLog.d(TAG, "Carga_datos_Articulo SQL" + sqlString);
        cursor = db.rawQuery(sqlString, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {

                // Only the first matching row is used.
                if (cursor.moveToNext()) {

                    RellenaDatosArticulos(cursor);
                    id_articulo = cursor.getInt(cursor.getColumnIndex("id_articulo"));
                    // Size and color are reset so Cargar_precio selects the base price row with
                    // size 0 and color 0.
                    id_talla = 0;
                    id_color = 0;
                    Cargar_precio();
                }

                // A menu component takes its IVA flags and tax1 from the last line of
                // Tpv.currentSell.mis_Articulos, so the menu's main line must be added before its
                // components are loaded.
                if (getId_Menu() != 0) {
                    // Los impuestos se toman del ultimo articulo de la venta (el menu principal)
                    SellItem menuMainItem=Tpv.currentSell.mis_Articulos.get(Tpv.currentSell.mis_Articulos.size()-1);
                    setIvaventaincluido(menuMainItem.isIvaventaincluido());
                    setIvacompraincluido(menuMainItem.ivaCompraIncluido);
                    setTax1(menuMainItem.getTax1());

                    Menu new_menu = new Menu();
                    whereClause = " (id_articulo = " + id + ")";
                    sqlString = "SELECT * from Menus where " + whereClause + " AND (id_menu=" + getId_Menu() + ") AND (id_grupo=" + String.valueOf(getId_Grupo()) + ")";
                    cursor = db.rawQuery(sqlString, null);
                    new_menu.setDB(db);
                    new_menu.setId_tarifa(getId_tarifa());

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            if (cursor.moveToNext()) {

                                new_menu.Rellena_Datos_Menu(cursor);
                            }
                        }cursor.close();
                    }
                    // When the Menus row does not ask for the article's current price, its importe
                    // replaces the price and is treated as net, so tax1 is added on top.
                    if(!new_menu.isImporte_actual()) {
                        setUnitPriceWithOrWithoutTax(new_menu.getImporte(),false);
                    }

                    // The menu row's aditivos_a_cero flag is passed to every additive family
                    // loaded for the component.
                    Localiza_aditivos_articulo(new_menu.isAditivos_a_cero());

                } else {
                    Localiza_aditivos_articulo(false);
                }
            }
        }
        cursor.close();
    }

    /**
     * Joins sizes with their group membership for id_grupo_talla and appends one ItemSize per row.
     * Mis_Tallas is not cleared first, so loading a group twice duplicates entries.
     */
    public void Cargar_tallas() {

        if(internal_log){
            AppLog.d(TAG,"->Cargar_tallas");
        }

        String sqlString = "Select * from tallas INNER JOIN grupos_tallas ON tallas.id_talla = grupos_tallas.id_talla where grupos_tallas.id_grupo_talla=" + id_grupo_talla;
        Cursor cursor = db.rawQuery(sqlString, null);

        if(internal_log){
            AppLog.d(TAG,"cargar SQL"+sqlString);
        }

        if (cursor != null) {
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                do {

                    ItemSize tallaZero = new ItemSize();
                    tallaZero.setItemSizeID(cursor.getInt(cursor.getColumnIndex("id_talla")));
                    tallaZero.setItemSizeCode(cursor.getInt(cursor.getColumnIndex("cod_talla")));
                    tallaZero.setName(cursor.getString(cursor.getColumnIndex("nombre")).toString());

                    if(internal_log){
                        AppLog.d(TAG,"->Cargar_talls->"+tallaZero.getName()+" id="+tallaZero.getItemSizeID()+"Cod=" +tallaZero.getItemSizeCode());
                    }


                    Mis_Tallas.add(tallaZero);
                } while (cursor.moveToNext());
            }
        }
    }
    /**
     * Same join-and-append pattern as Cargar_tallas for id_grupo_color; Mis_Colores is not cleared
     * first either.
     */
    public void Cargar_colores() {

        if(internal_log){
            AppLog.d(TAG,"->Cargar_colores");
        }

        String sqlString = "Select * from colores INNER JOIN grupos_colores ON colores.id_color = grupos_colores.id_color where grupos_colores.id_grupo_color=" + id_grupo_color;
        Cursor cursor = db.rawQuery(sqlString, null);

        if(internal_log){
            AppLog.d(TAG,"cargar SQL"+sqlString+cursor.getCount());
        }


        if (cursor != null) {
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                do {

                    ItemColor item = new ItemColor();
                    item.setItemColorID(cursor.getInt(cursor.getColumnIndex("id_color")));
                    item.setItemColorCode(cursor.getInt(cursor.getColumnIndex("cod_color")));
                    if(internal_log) {
                        AppLog.d(TAG, "->Cargar_colores->" + item.getName() + " id=" + item.getItemColorID() + "Cod=" + item.getItemColorCode());
                    }
                    item.setName(cursor.getString(cursor.getColumnIndex("nombre")).toString());

                    Mis_Colores.add(item);
                } while (cursor.moveToNext());
            }
        }
    }
    // cargamos solo el primer precio
    private void Cargar_precio() {
        if(internal_log) {
            AppLog.d(TAG,"->Cargar_precio_desde DB");
        }

        // Varios articles always start at a zero gross price and get no price choices.
        if ((isTipo_varios())) {
            setUnitPriceWithOrWithoutTax(0.0,true);
            return;
        }

        double precio = 0;

        // let the db select and filter
        String[] parameters = {String.valueOf(id_articulo), String.valueOf(getId_tarifa()), String.valueOf(id_talla), String.valueOf(id_color)};

        String query = "Select * from precios where id_articulo=? AND turno=? AND id_talla=? AND id_color=? order by posicion";
        if(internal_log) {
            AppLog.d(TAG, "SQL" + query);
        }

        Cursor cursor = db.rawQuery(query, parameters);

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                try {

                    boolean primer_precio_encontrado=false;
                    cursor.moveToFirst();

                    // The loop flags multi-price from the second row onward and parses the price
                    // only on the first row.
                    do {
                        if (primer_precio_encontrado) {

                            multi_precio = true;

                        }

                        if (primer_precio_encontrado == false) {
                            if(internal_log) {
                                AppLog.d(TAG, "cargar el precio try");
                            }

                            // The price is parsed from text here, so a non-numeric value raises
                            // NumberFormatException, which ends the loop with the price still 0.
                            precio = Double.valueOf(cursor.getString(cursor.getColumnIndex("precio")).toString());

                            if(internal_log) {
                                AppLog.d(TAG, "cargar el precio:precio=" + String.valueOf(precio));
                            }
                            primer_precio_encontrado = true;
                        }
                        if(internal_log) {
                            AppLog.d(TAG, "Añadido a lista multiple seleccion" + cursor.getString(cursor.getColumnIndex("nombre")));
                        }
                        //JUGAR CON LA LISTA DE SELECCION DE PRECIOS
                        ItemPrice itemPriceitem = new ItemPrice();

                        itemPriceitem.setPosition(cursor.getLong(cursor.getColumnIndex("posicion")));
                        itemPriceitem.setName(cursor.getString(cursor.getColumnIndex("nombre")));
                        itemPriceitem.setPrice(cursor.getDouble(cursor.getColumnIndex("precio")));

                        itemPrices.add(itemPriceitem);

                    } while (cursor.moveToNext());

                } catch (NumberFormatException e) {

                    e.printStackTrace();
                    if(internal_log) {
                        AppLog.d(TAG, "Error al cargar el precio");
                    }
                }
            }

            // Runs even when no row matched, giving a price of 0. The table price is taken as
            // tax1-inclusive.
            setUnitPriceWithOrWithoutTax(precio,true);//en principio el predeterminado es con iva
            // por que en caso de que no se ponga es con iva el precio por definicion
        }
        cursor.close();
        if (internal_log) {
            AppLog.d(TAG, "Precio fijado en ->" + String.valueOf(sellBasePriceWithTax));
        }
    }

    // Cargamos el precio de les tallas y colores!!
    private void Cargar_precio_especial() {

        if(internal_log){AppLog.d(TAG,"->Cargar_precio_especial");}

        double precio = 0;

        // let the db select and filter
        String[] parameters = {String.valueOf(id_articulo), String.valueOf(getId_tarifa()), String.valueOf(id_talla), String.valueOf(id_color)};

        String query = "Select * from precios where id_articulo=? AND turno=? AND id_talla=? AND id_color=? order by posicion";

        if(internal_log) {
            AppLog.d(TAG, "cargar SQL" + query);
        }
        Cursor cursor = db.rawQuery(query, parameters);

        if (cursor != null) {

            if(internal_log) {
                AppLog.d(TAG, "cargar el precio count" + cursor.getCount());
            }

            if (cursor.getCount() > 0) {

                try {

                    if(internal_log) {
                        AppLog.d(TAG, "cargar el precio try");
                    }
                    cursor.moveToFirst();

                    if(internal_log) { AppLog.d(TAG, "cargar el precio try"); }

                    precio = Double.valueOf(cursor.getString(cursor.getColumnIndex("precio")).toString());

                    if(internal_log) { AppLog.d(TAG, "cargar el precio try"); }

                } catch (NumberFormatException e) {

                    e.printStackTrace();
                    if(internal_log) {
                        AppLog.d(TAG, "Error al cargar el precio");
                    }
                }

            }
            //ESTOS PRECIOS SIEMPRE SON SIN IVA

            if(precio>0) {
                setUnitPriceWithOrWithoutTax(precio, false);
            }
        }
        cursor.close();
        if(internal_log) {
            AppLog.d(TAG, "Precio fijado en ->CON IMPUESTOS" + String.valueOf(sellBasePriceWithTax));
        }
    }

    /**
     * Asks whether every priced line in this tree has a price row for the target rate, starting
     * with no parent menu.
     */
    public boolean puedeAplicarTarifa(int tarifaDestino) {
        return puedeAplicarTarifa(tarifaDestino, 0);
    }

    /**
     * A line needs a rate price only when it is a real article (not informative, not varios, id
     * above 0) and is not priced by a Menus row that fixes its own importe. The first component
     * that fails makes the whole tree fail.
     */
    private boolean puedeAplicarTarifa(int tarifaDestino, int menuPadreId) {
        MenuRateData menuRate = resolveMenuRateData(menuPadreId);

        if (!isInformativo() && !isTipo_varios() && id_articulo > 0 && (menuRate == null || menuRate.importeActual)) {
            Double precioTarifa = resolveRatePrice(tarifaDestino);
            if (precioTarifa == null) {
                return false;
            }
        }

        // Components of a menu line look up their Menus row under this line's article id;
        // otherwise the inherited parent id is passed down.
        int menuPadreRecursivo = isTipo_menu() ? id_articulo : menuPadreId;
        if (articulos_del_menu != null) {
            for (int i = 0; i < articulos_del_menu.size(); i++) {
                SellItem subArticulo = articulos_del_menu.get(i);
                if (subArticulo != null && !subArticulo.puedeAplicarTarifa(tarifaDestino, menuPadreRecursivo)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Aplica una tarifa al articulo, componentes de menu y aditivos, sin guardar todavia en DB.
    public void aplicarTarifa(int tarifaDestino) {
        aplicarTarifa(tarifaDestino, 0);
    }

    // Implementacion recursiva para que un articulo dentro de un menu conserve precio/aditivos de la tarifa elegida.
    private void aplicarTarifa(int tarifaDestino, int menuPadreId) {
        MenuRateData menuRate = resolveMenuRateData(menuPadreId);
        setId_tarifa(tarifaDestino);

        if (!isInformativo() && !isTipo_varios() && id_articulo > 0) {
            Double precioTarifa;
            // A component whose Menus row has importe_actual off keeps the menu importe as a net
            // price, and its price choices are left as they were.
            boolean usarPrecioMenu = menuRate != null && !menuRate.importeActual;
            if (usarPrecioMenu) {
                precioTarifa = menuRate.importe;
            } else {
                precioTarifa = resolveRatePrice(tarifaDestino);
            }
            if (precioTarifa != null) {
                // Rate prices are taken as gross (true), while menu importes are taken as net
                // (false).
                setUnitPriceWithOrWithoutTax(precioTarifa, !usarPrecioMenu);
                if (!usarPrecioMenu) {
                    refreshRatePriceChoices(tarifaDestino);
                }
            }
        }

        // Only a Menus row can zero additives; a stand-alone line passes false.
        boolean aditivosACeroEnMenu = menuRate != null && menuRate.aditivosACero;
        if (familiasDeAditivos != null) {
            for (int i = 0; i < familiasDeAditivos.size(); i++) {
                AdditiveCategory familia = familiasDeAditivos.get(i);
                if (familia != null) {
                    familia.aplicarTarifa(tarifaDestino, aditivosACeroEnMenu);
                }
            }
        }

        int menuPadreRecursivo = isTipo_menu() ? id_articulo : menuPadreId;
        if (articulos_del_menu != null) {
            for (int i = 0; i < articulos_del_menu.size(); i++) {
                SellItem subArticulo = articulos_del_menu.get(i);
                if (subArticulo != null) {
                    subArticulo.aplicarTarifa(tarifaDestino, menuPadreRecursivo);
                }
            }
        }
        setModificado(true);
    }

    // Localiza el primer precio del articulo para la tarifa seleccionada.
    private Double resolveRatePrice(int tarifaDestino) {
        if (db == null || id_articulo <= 0) {
            return null;
        }
        Cursor cursor = null;
        try {
            String query = "SELECT precio FROM precios WHERE id_articulo=? AND turno=? AND id_talla=? AND id_color=? ORDER BY posicion LIMIT 1";
            String[] params = {
                String.valueOf(id_articulo),
                String.valueOf(tarifaDestino),
                String.valueOf(id_talla),
                String.valueOf(id_color)
            };
            cursor = db.rawQuery(query, params);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getDouble(cursor.getColumnIndex("precio"));
            }
        } catch (Exception e) {
            AppLog.w(TAG, "No se pudo localizar precio de tarifa para art\u00edculo " + id_articulo, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // Recalcula la seleccion visible de precios segun la tarifa aplicada al articulo/componente.
    private void refreshRatePriceChoices(int tarifaDestino) {
        itemPrices.clear();
        multi_precio = false;
        if (db == null || id_articulo <= 0) {
            return;
        }
        Cursor cursor = null;
        try {
            String query = "SELECT posicion, nombre, precio FROM precios WHERE id_articulo=? AND turno=? AND id_talla=? AND id_color=? ORDER BY posicion";
            String[] params = {
                String.valueOf(id_articulo),
                String.valueOf(tarifaDestino),
                String.valueOf(id_talla),
                String.valueOf(id_color)
            };
            cursor = db.rawQuery(query, params);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ItemPrice itemPrice = new ItemPrice();
                    itemPrice.setPosition(cursor.getLong(cursor.getColumnIndex("posicion")));
                    itemPrice.setName(cursor.getString(cursor.getColumnIndex("nombre")));
                    itemPrice.setPrice(cursor.getDouble(cursor.getColumnIndex("precio")));
                    itemPrices.add(itemPrice);
                } while (cursor.moveToNext());
                multi_precio = itemPrices.size() > 1;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Datos minimos de Menus para decidir precio actual/aditivos a cero en el articulo interno.
    private MenuRateData resolveMenuRateData(int menuPadreId) {
        int menuId = getId_Menu() > 0 ? getId_Menu() : menuPadreId;
        if (db == null || menuId <= 0 || id_articulo <= 0) {
            return null;
        }
        Cursor cursor = null;
        try {
            String query = "SELECT importe, importe_actual, aditivos_a_cero FROM Menus WHERE id_menu=? AND id_articulo=?";
            ArrayList<String> paramsList = new ArrayList<String>();
            paramsList.add(String.valueOf(menuId));
            paramsList.add(String.valueOf(id_articulo));
            // The group filter is added only for a positive group id. Without it, ORDER BY
            // id_grupo picks the row with the lowest group.
            if (getId_Grupo() > 0) {
                query += " AND id_grupo=?";
                paramsList.add(String.valueOf(getId_Grupo()));
            }
            query += " ORDER BY id_grupo LIMIT 1";
            cursor = db.rawQuery(query, paramsList.toArray(new String[paramsList.size()]));
            if (cursor != null && cursor.moveToFirst()) {
                return new MenuRateData(
                        cursor.getDouble(cursor.getColumnIndex("importe")),
                        cursor.getInt(cursor.getColumnIndex("importe_actual")) != 0,
                        cursor.getInt(cursor.getColumnIndex("aditivos_a_cero")) != 0);
            }
        } catch (Exception e) {
            AppLog.w(TAG, "No se pudo localizar configuraci\u00f3n de componente de men\u00fa", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Holds one Menus row: the fixed importe, whether the article's current price applies instead,
     * and whether additives are zeroed.
     */
    private static class MenuRateData {
        final double importe;
        final boolean importeActual;
        final boolean aditivosACero;

        MenuRateData(double importe, boolean importeActual, boolean aditivosACero) {
            this.importe = importe;
            this.importeActual = importeActual;
            this.aditivosACero = aditivosACero;
        }
    }

    /**
     * Builds one AdditiveCategory per linked family, ordered by the link's orden and then
     * obligatory families first. Each family gets the current rate, informative flag and
     * tax-included flag before its id is set. The list is appended to, not cleared.
     */
    public void Localiza_aditivos_articulo(boolean aditivos_a_cero) {
        if(internal_log) {
            AppLog.d("CLASE ARTICULOS", "Localiza_aditivos_articulo");
        }

        String query = "Select * FROM articulos_aditivos INNER JOIN familias_aditivos ON articulos_aditivos.id_familia_aditivos = familias_aditivos.id_familia_aditivos WHERE id_articulo=" + id_articulo + " Order by articulos_aditivos.orden ASC,(familias_aditivos.obligada <> 0) DESC";

        if (internal_log) {
            AppLog.d(TAG, "SQL= " + query.toString());
        }

        // aditivos ends true only if at least one family row exists.
        aditivos = false;

        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {

            if (internal_log) {
                AppLog.d(TAG, "SQL= " + cursor.getCount());
            }

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                do {
                    aditivos = true;
                    int idfamilia = cursor.getInt(cursor.getColumnIndex("id_familia_aditivos"));
                    AdditiveCategory aditivo_categoria = new AdditiveCategory(db);
                    aditivo_categoria.setRateId(getId_tarifa());
                    aditivo_categoria.setInformativo(isInformativo());
                    aditivo_categoria.setIvaIncluido(isIvaIncluido());
                    aditivo_categoria.setId_familia_Aditivos(idfamilia,true,aditivos_a_cero);

                    AppLog.d(TAG,"Datosç:="+String.valueOf(aditivo_categoria.getAdditiveCategoryId()));

                    familiasDeAditivos.add(aditivo_categoria);

                    if (internal_log) {

                        AppLog.d(TAG, "id_familia_aditivo index=" + cursor.getColumnIndex("id_familia_aditivos"));
                    }

                    if (internal_log) {

                        AppLog.d(TAG, "id_familia_aditivo id_familia_aditivos=" + String.valueOf(idfamilia));

                    }

                } while (cursor.moveToNext());
            }
        }

        if (internal_log) {
            AppLog.d(TAG, "Localiza_aditivos_articulo FIN");
        }
    }

    /**
     * Copies one familias row into the line. Every integer and decimal column is parsed from its
     * text form, so those columns must hold numeric text. Setting the size and color groups here
     * already triggers their database loads.
     */
    private void RellenaDatosArticulos(Cursor mycursor) {

        if(internal_log) {
            AppLog.d(TAG,"RellenaDatosArticulos de la base de datos");
        }

        nombre = mycursor.getString(mycursor.getColumnIndex("nombre"));
        setPlu(mycursor.getString(mycursor.getColumnIndex("plu")));

        if(internal_log) {
            AppLog.d(TAG,"PLU="+getPlu());
        }
        setId_grupo_talla(Integer.valueOf(mycursor.getString(mycursor.getColumnIndex("id_grupo_talla"))));
        setId_grupo_color(Integer.valueOf(mycursor.getString(mycursor.getColumnIndex("id_grupo_color"))));


        //cashless las recargas
        setPago_contador(mycursor.getString(mycursor.getColumnIndex("pago_contador")));
        setPago_contador_qty(Integer.valueOf(mycursor.getString(mycursor.getColumnIndex("pago_contador_qty"))));

        setTipo_recarga(MathFunctions.stringToBool(mycursor.getString(mycursor.getColumnIndex("tipo_recarga"))));
        setRecarga_contador_numero(Integer.valueOf(mycursor.getString(mycursor.getColumnIndex("recarga_contador_numero"))));
        setRecarga_contador_uds(Integer.valueOf(mycursor.getString(mycursor.getColumnIndex("recarga_contador_uds"))));
        setRecarga_importe(mycursor.getDouble(mycursor.getColumnIndex("recarga_importe")));
        setRecarga_regalo_importe(mycursor.getDouble(mycursor.getColumnIndex("recarga_regalo_importe")));

        if(internal_log) {
            AppLog.d(TAG,"cashless tipo_recarga=" + String.valueOf(isTipo_recarga()));
        }
        if(internal_log) {
            AppLog.d(TAG,"cashless array contadores de pago!:"+getPago_contador());
        }
        if(internal_log) {
            AppLog.d(TAG,"cashless multiplicador para el pago:" +String.valueOf(getPago_contador_qty()));
        }
        if(internal_log) {
            AppLog.d(TAG,"cashless contador a recargar:" +String.valueOf(getRecarga_contador_numero()));
        }
        if(internal_log) {
            AppLog.d(TAG,"cashless:" +String.valueOf(getRecarga_contador_uds()));
        }
        if(internal_log) {
            AppLog.d(TAG,"cashless:" +String.valueOf(getRecarga_importe()));
        }
        if(internal_log) {
            AppLog.d(TAG,"cashless regalo:" +String.valueOf(getRecarga_regalo_importe()));
        }

        ///////////////////////////////
        //CALCULAMOS LOS IVAS DE COMPRA
        ///////////////////////////////
        setIvacompra(Double.valueOf(mycursor.getString(mycursor.getColumnIndex("ivacompra")).toString()));
        // Any non-zero value means the purchase price includes IVA.
        setIvacompraincluido(Integer.valueOf(mycursor.getString(mycursor.getColumnIndex("ivacompraincluido")).toString()) != 0); //0=no incluido, 1 o mas iva incluido
        precioCompraSinImpuestos=Double.valueOf(mycursor.getString(mycursor.getColumnIndex("precio_compra")).toString());
        // Purchase price with tax is derived, not read: 10.00 at buy tax 21 gives 12.10.
        precioCompraConImpuestos= Money.roundToTwoDecimals(precioCompraSinImpuestos * ((getIvacompra() / 100.0) + 1.0));

        setInformativo(Integer.valueOf(mycursor.getString(mycursor.getColumnIndex("informativo")).toString()) != 0);

        ///////////////////////////////
        //CALCULAMOS LOS IVAS DE VENTA
        ///////////////////////////////
        if ( isInformativo()) {
            precioCompraSinImpuestos = 0;
            precioCompraConImpuestos = 0;
            setTax1(0);
            setSellTax2(0.0);
            setIvaventaincluido(true);
        } else {
            // receq is stored as sellTax2, which only counts while RecEqActive is on.
            setTax1(Double.valueOf(mycursor.getString(mycursor.getColumnIndex("ivaventa")).toString()));
            setSellTax2(Double.valueOf(mycursor.getString(mycursor.getColumnIndex("receq")).toString()));
            setIvaventaincluido(Integer.valueOf(mycursor.getString(mycursor.getColumnIndex("ivaventaincluido")).toString()) != 0);
        }

        if (internal_log) {
            AppLog.d(TAG,"RellenaDatosArticulos TAX1:"+sellTax1);
        }
        if (internal_log) {
            AppLog.d(TAG,"RellenaDatosArticulos TAX2:"+sellTax2);
        }

        ///////////////////////////////
        //TIPO ARTICULO
        ///////////////////////////////
        setId_tipo(Integer.valueOf(mycursor.getString(mycursor.getColumnIndex("id_tipo")).toString()));
        ///////////////////////////////
        //VISIBLES
        ///////////////////////////////
        setVisible(1, Integer.valueOf(mycursor.getString(mycursor.getColumnIndex("visible1")).toString()) != 0);
        setVisible(2, Integer.valueOf(mycursor.getString(mycursor.getColumnIndex("visible2")).toString()) != 0);
        setVisible(3, Integer.valueOf(mycursor.getString(mycursor.getColumnIndex("visible3")).toString()) != 0);
        setVisible(4, Integer.valueOf(mycursor.getString(mycursor.getColumnIndex("visible4")).toString()) != 0);
        setVisible(5, Integer.valueOf(mycursor.getString(mycursor.getColumnIndex("visible5")).toString()) != 0);
        setVisible(6, Integer.valueOf(mycursor.getString(mycursor.getColumnIndex("visible6")).toString()) != 0);
        setVisible(7, Integer.valueOf(mycursor.getString(mycursor.getColumnIndex("visible7")).toString()) != 0);
        if(internal_log) {
            AppLog.d(TAG,"RellenaDatosArticulos ->"+nombre+" tipo="+getId_tipo()+"IVAVENTAINC="+isIvaventaincluido());
        }

    }

    // Datos de la linea para el grid de venta; null si la linea no se muestra
    public HashMap<String, String> getMapParaGridDeVenta() {

        // Prices come from the last CalculateItemTotal run, so run it first; the gross total is
        // shown when IVA is included and the net subtotal otherwise.
        HashMap<String, String> concreta = new HashMap<String, String>();

        if(!(isBorrado()||isLocalCommandOnly()||isOcultoAgrupado())){

            Double aMostrar=0.0;
            double quantityToShow = (isLineaAgrupadaVisual() && getQuantity() != 0)
                    ? getCantidadVisualAgrupada()
                    : getQuantity();

            concreta.put("id_articulo", String.valueOf(id_articulo));
            concreta.put("plu", plu.toString());
            concreta.put("nombre", getNombre().toString());
            concreta.put("cantidad",String.valueOf(quantityToShow));

            if(isInformativo()){
                aMostrar=0.0;
                concreta.put("precio", "info");
            }else{

                if(isIvaIncluido()){

                    aMostrar=getTotal();
                    AppLog.d(TAG,"Mostrando precio CON impuestos"+aMostrar);
                }else{

                    aMostrar=getSubtotal();
                    AppLog.d(TAG,"Mostrando precio sin impuestos"+aMostrar);
                }
                if ((isLineaAgrupadaVisual() && getQuantity() != 0)) {
                    // A grouped line scales its total per unit: total 30 for quantity 3 shown as
                    // grouped quantity 6 gives 60, with a unit price of 10.
                    aMostrar = (aMostrar / getQuantity()) * quantityToShow;
                }
            }

            concreta.put("precio", Money.formatForScreenWithSymbol(aMostrar));
            // A zero displayed quantity shows a unit price of 0 instead of dividing by zero.
            concreta.put("precio_uni",Money.formatForScreenWithSymbol((quantityToShow != 0 ? (aMostrar / quantityToShow) : 0)));

        }else{
            concreta=null;
        }

        return concreta;
    }

    public String get_Familia_Aditivos_Actual() {

        if (isAditivos()) {

        }

        return "";
    }

    /**
     * Returns true as soon as any family reports a selected additive, false for no families.
     */
    public boolean isAditivos_marcados() {
        // Check if any additive of the item's families is selected

        boolean additivos_marcados = false;

        for (int i = 0; i < familiasDeAditivos.size(); i++) {

            if (familiasDeAditivos.get(i).isAditivo_seleccionado()) {
                return true;
            }

        }

        return additivos_marcados;
    }

    /**
     * Drops all additive families so the line can be refilled.
     */
    public void iniciar() {
        familiasDeAditivos.clear();
    }

    /**
     * Computes total (gross), subtotal (net) and the tax split for this line, and recursively for
     * menu components. It also sets RecEqActive from typetax2, so it must run before reading
     * prices that depend on tax2. A deleted line skips the calculation and only re-rounds its
     * previous total and subtotal.
     */
    public void CalculateItemTotal( double parentsdescuento, boolean typetax2){  //parentsdescuento por si viene de un menu

        setRecEqActive(typetax2);

        AppLog.d(TAG,"CalculateItemTotal Usar tax2?:"+String.valueOf(typetax2));

        // Invited lines cost nothing: every amount, including the tip, is zeroed and components
        // are not recalculated.
        if(isInvitar_Activo()) {
            total=Money.roundToTwoDecimals(0);
            totalTip=Money.roundToTwoDecimals(0);
            subtotal=Money.roundToTwoDecimals(0);
            quantityTax=Money.roundToTwoDecimals(0);
            quantityTax1=Money.roundToTwoDecimals(0);
            quantityTax2=Money.roundToTwoDecimals(0);
            return;
        }

        if(isTipo_menu()){

            AppLog.d(TAG,"XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX MENU"+getNombre());
            AppLog.d(TAG,"XXXXXXXXX->");
        }

        // Line discount and parent discount combine multiplicatively: 10% on the line and 20% from
        // the parent give 0.9 × 0.8 = 0.72.
        double descuento=100-getLineDiscount();
        double factor_descuento =(descuento / 100 * (1 - (parentsdescuento / 100)));

        double precioUnitarioComponentesConImpuestos=0;
        double precioUnitarioComponentesSinImpuestos=0;

        // Components already get their price through the menu's own factor, so their factor is
        // reset to 1.
        if(getIdd_enlace()>0){
            //si es un hijo de un menu ya trae descuento desde un factor anterior
            factor_descuento=1.0f;
        }

        if(!isBorrado()&&!isInvitar_Activo()) {

            // A menu's unit price is its own base plus each component's already-computed total (or
            // subtotal). A component total of 2.00 on a menu base of 10.00 gives 12.00 per menu
            // unit before quantity and discount.
            if (isTipo_menu()) {
                precioUnitarioComponentesConImpuestos=precioUnitarioComponentesConImpuestos+getBasePriceWithTax(typetax2);
                precioUnitarioComponentesSinImpuestos=precioUnitarioComponentesSinImpuestos+getPrecioUnitarioSinImpuestos();
                AppLog.d(TAG,"XXXXXXXXX->Calculado:Actual del menu :Total Con precioUnitarioComponentesConImpuestos Inicio="+precioUnitarioComponentesConImpuestos);

                if (articulos_del_menu != null) {
                    for (int j = 0; j < articulos_del_menu.size(); j++) {

                        articulos_del_menu.get(j).CalculateItemTotal(parentsdescuento,typetax2);
                        precioUnitarioComponentesConImpuestos=precioUnitarioComponentesConImpuestos+articulos_del_menu.get(j).getTotal();
                        precioUnitarioComponentesSinImpuestos=precioUnitarioComponentesSinImpuestos+articulos_del_menu.get(j).getSubtotal();

                        AppLog.d(TAG,"XXXXXXXXX->Calculado:Articulo Con precioUnitarioComponentesConImpuestos="+articulos_del_menu.get(j).getNombre() + precioUnitarioComponentesConImpuestos);
                    }
                }

            }else {
                // Los informativos de tipo varios solo guardan su precio como propina
                if(isInformativo()&&isTipo_varios()) {
                    // Informative varios lines record their gross base as a tip and add nothing to
                    // the price.
                    double preunit=getBasePriceWithTax(false);
                    totalTip=preunit;
                    precioUnitarioComponentesConImpuestos=0;
                    precioUnitarioComponentesSinImpuestos=0;
                }else{

                    precioUnitarioComponentesConImpuestos = getBasePriceWithTax(typetax2);
                    precioUnitarioComponentesSinImpuestos = getPrecioUnitarioSinImpuestos();
                }
                AppLog.d(TAG," ->precio item:total con iva:precioUnitarioComponentesConImpuestos="+precioUnitarioComponentesConImpuestos);
            }

            //*********************************************************************************

            for (int j = 0; j < familiasDeAditivos.size(); j++) { // Family

                // Each family total is taken as gross when the line includes IVA, and as net
                // otherwise; the other value is derived with tax1 plus tax2.
                double categoryPriceWithorWithout = familiasDeAditivos.get(j).getAdditiveCatTotalPriceWithOrWithoutTax(); //Se calcula a lo bruto siempre!
                AppLog.d(TAG," ->precio item:total con iva: de su aditivo:categoryPriceWithorWithout="+categoryPriceWithorWithout);

                if (isIvaIncluido()) {
                    precioUnitarioComponentesConImpuestos = precioUnitarioComponentesConImpuestos + categoryPriceWithorWithout;
                    precioUnitarioComponentesSinImpuestos = precioUnitarioComponentesSinImpuestos + (categoryPriceWithorWithout / ((getTax1() + getSellTax2()) / 100.0 + 1.0));
                } else {
                    precioUnitarioComponentesSinImpuestos = precioUnitarioComponentesSinImpuestos + categoryPriceWithorWithout;
                    precioUnitarioComponentesConImpuestos = precioUnitarioComponentesConImpuestos + (categoryPriceWithorWithout * ((getTax1() + getSellTax2()) / 100.0 + 1.0));
                }
                AppLog.d(TAG, "XXXXXXXXX->Calculado:+add:Actual:Total Con Impuestos=" + precioUnitarioComponentesConImpuestos );
            }

            // Quantity here is signed, so a line with Descontar_Activo gets negative totals.
            if(isIvaIncluido()) {
                total = precioUnitarioComponentesConImpuestos * getQuantity() * factor_descuento;
                subtotal = total/((getTax1() + getSellTax2()) / 100.0 + 1.0);
            }else{
                subtotal = precioUnitarioComponentesSinImpuestos * getQuantity() * factor_descuento;
                total = subtotal*((getTax1() + getSellTax2()) / 100.0 + 1.0);
            }

            AppLog.d(TAG, "XXXXXXXXX->Guardado: " + getNombre() +  "Total Con Impuestos=" + getTotal() + " totalArticulo=" + total);

        }

        total = Money.roundToTwoDecimals(total);
        subtotal = Money.roundToTwoDecimals(subtotal);
        // Example: total 11.52 and subtotal 10.00 give 1.52 of tax. With tax1 10 and tax2 5.2,
        // tax2 gets 1.52 × 5.2 / 15.2 = 0.52 and tax1 the remaining 1.00. With both rates 0, tax2
        // is 0.
        quantityTax = total - subtotal;
        // It is split between tax1 and the surcharge (tax2) in proportion to their rates.
        quantityTax2 = getTax1() + getSellTax2() == 0 ? 0 : Money.roundToTwoDecimals(quantityTax * getSellTax2() / (getTax1() + getSellTax2()));
        quantityTax1 = quantityTax - quantityTax2;

        if(isTipo_menu()) {
            AppLog.d(TAG, "XXXXXXXXX->Calculado:MENU:Actual:Total Con Impuestos="+getTotal());
        }
    }

    /**
     * Returns null for a deleted line or one without components. Otherwise, for each component,
     * its one JSON string is followed by the strings of its selected additives.
     */
    public ArrayList<String> getArrayArticulosMenu(boolean typetax) {
        //Pide los articulos del menu
        if (isBorrado()) {
            return null;
        }
        if(articulos_del_menu.size()==0){
            return null;
        }


        ArrayList<String> Dato_json = new ArrayList<String>();;

        if(internal_log) {
            AppLog.d(TAG, "Montado articulos de menu-> " + articulos_del_menu.size());
        }

            for (int i = 0; i < articulos_del_menu.size(); i++) {
                ArrayList<String> myTmp = articulos_del_menu.get(i).Dame_Array_Articulos_menu(typetax);
                if (myTmp.size() > 0) {
                        Dato_json.addAll(myTmp);
                        ArrayList<String> mis_aditivos_menu = articulos_del_menu.get(i).getArrayAditivos();
                        if (mis_aditivos_menu.size() > 0) {
                            Dato_json.addAll(mis_aditivos_menu);
                        }
                    }
                }
        return Dato_json;
    }

    /**
     * Always returns a list with one JSON string: the line name, a false "doblede" flag and a unit
     * price. The price is gross (both taxes when typetax is true) if sale IVA is included, and net
     * otherwise.
     */
    public ArrayList<String> Dame_Array_Articulos_menu(boolean typetax) {

        AppLog.d(TAG,"Dame_Array_Articulos_menu?");

        //Pide los articulos del menu
        ArrayList<String> Dato_json = new ArrayList<String>();;
        JSONObject article_data = new JSONObject();
        try {

            if(internal_log) {
                AppLog.d(TAG, "Montado srticulos del menu -> " + getNombre().toString());
            }
            article_data.put("nombre",getNombre().toString());
            article_data.put("doblede",false);
            if (isIvaventaincluido()){ //si son con iva el precio serpa dieferente p
                    article_data.put("precio",getBasePriceWithTax(typetax));
            }else{
                    article_data.put("precio",getPrecioUnitarioSinImpuestos());
            }
            AppLog.d(TAG,"menu->metido=>"+ article_data.toString());
            Dato_json.add(article_data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return Dato_json;
    }


    /**
     * Deleted lines and lines without families give an empty list, never null.
     */
    public ArrayList<String> getArrayAditivos() {
        //Pide los aditivos y sus cantidades
        ArrayList<String> Dato_json = new ArrayList<String>();;

        if (! isBorrado()&&familiasDeAditivos.size()!=0) {

            if(internal_log) {
                AppLog.d(TAG, "Montado aditivos -> " + familiasDeAditivos.size());
            }
            for (int i = 0; i < familiasDeAditivos.size(); i++) {
                ArrayList<String> myTmp = familiasDeAditivos.get(i).Dame_Array_Aditivos_Seleccionados();
                if (myTmp.size() > 0) {
                        Dato_json.addAll(myTmp);
                    }
            }
        }
        return Dato_json;
    }

    public boolean isBorrado() {
        return borrado;
    }
    public void setBorrado(boolean borrado) {
        this.borrado = borrado;
    }
    public double getIvacompra() {   return buyTax; }
    public void setIvacompra(double ivacompra) {
        this.buyTax = ivacompra;
    }

    /**
     * The stored surcharge rate only counts while RecEqActive is on; otherwise 0 is returned.
     */
    public double getSellTax2() {
        if(isRecEqActive()) {
            return sellTax2;
        }else{
            return 0.0d;
        }
    }

    public void setSellTax2(Double sellTax2) {
        AppLog.i(TAG,"setSellTax2"+sellTax2);
        this.sellTax2 = sellTax2;
    }

    /**
     * Sale mode returns the sale tax and purchase mode the buy tax, so every price formula follows
     * the active side.
     */
    public double getTax1() {

        if (sellIsActive) {
            return sellTax1;
        } else {
            return buyTax;
        }

    }

    public void setTax1(double ivaventa1) {
        this.sellTax1 = ivaventa1;
    }

    public boolean isInformativo() {
        return informativo;
    }
    public void setInformativo(boolean informativo) {
        this.informativo = informativo;
    }

    public boolean isMenuSeparatorLine() {
        return menuSeparatorLine;
    }

    public void setMenuSeparatorLine(boolean menuSeparatorLine) {
        this.menuSeparatorLine = menuSeparatorLine;
    }

    public boolean isClaimRequested() {
        return claimRequested;
    }

    public void setClaimRequested(boolean claimRequested) {
        this.claimRequested = claimRequested;
    }

    public boolean isClaimLine() {
        return claimLine;
    }

    public void setClaimLine(boolean claimLine) {
        this.claimLine = claimLine;
    }

    public String getClaimTargetLineUuid() {
        return claimTargetLineUuid == null ? "" : claimTargetLineUuid;
    }

    public void setClaimTargetLineUuid(String claimTargetLineUuid) {
        this.claimTargetLineUuid = claimTargetLineUuid == null ? "" : claimTargetLineUuid;
    }

    /**
     * Indexes 1 to 7 map to visible1 to visible7; any other index is ignored.
     */
    public void setVisible(Integer index, boolean visible) {
        if (index == 1) {
            visible1 = visible;
        }
        if (index == 2) {
            visible2 = visible;
        }
        if (index == 3) {
            visible3 = visible;
        }
        if (index == 4) {
            visible4 = visible;
        }
        if (index == 5) {
            visible5 = visible;
        }
        if (index == 6) {
            visible6 = visible;
        }
        if (index == 7) {
            visible7 = visible;
        }
    }

    public Integer getId_tipo() {
        return id_tipo;
    }

    /**
     * Clears the normal, varios and size-and-color flags, then sets one from the code: 2 normal, 3
     * varios, 6 size-and-color, 9 menu, anything else normal. tipo_menu is never cleared here, so
     * once set it stays set.
     */
    public void setId_tipo(Integer tipo) {
        if(internal_log){
            AppLog.d(TAG,"-->setId_tipo"+tipo);
        }

        id_tipo = tipo;

        setTipo_normal(false);
        setTipo_varios(false);
        setTipo_tyc(false);
        if (tipo==2) {
            setTipo_normal(true);
            if(internal_log) {AppLog.d(TAG,"-->ARTICULO Normal");};
        } else if (tipo == 3) {
            if(internal_log) {AppLog.d(TAG,"-->ARTICULO Varios");}
            setTipo_varios(true);
        } else if (tipo == 6) {

            if(internal_log) {AppLog.d(TAG,"-->ARTICULO TYC");}
            setTipo_tyc(true);

        } else if (tipo == 9) {

            if(internal_log) {AppLog.d(TAG,"-->ARTICULO MENU");}
            setTipo_menu(true);

        } else {
            if(internal_log) {AppLog.d(TAG,"-->ARTICULO otro?");}
            setTipo_normal(true);
        }
    }

    public void setIvacompraincluido(boolean ivacompraincluido) {
        this.ivaCompraIncluido = ivacompraincluido;
    }

    /**
     * Logs on every call, and it is called from most price paths.
     */
    public boolean isIvaIncluido() {

        if (sellIsActive) {
            AppLog.d(TAG,"Mostrando precios : VENTA");
            return ivaVentaIncluido;
        } else {
            AppLog.d(TAG,"Mostrando precios : Compra");
            return ivaCompraIncluido;
        }
    }

    public boolean isIvaventaincluido() {
        return ivaVentaIncluido;
    }
    public void setIvaventaincluido(boolean ivaventaincluido) {
        AppLog.d(TAG,"Actualizando shelliva?"+ivaventaincluido);
        this.ivaVentaIncluido = ivaventaincluido;
    }

    public boolean isTipo_varios() {
        return tipo_varios;
    }
    public void setTipo_varios(boolean tipo_varios) {
        this.tipo_varios = tipo_varios;
    }

    public boolean isTipo_normal() {
        return tipo_normal;
    }
    public void setTipo_normal(boolean tipo_normal) {
        this.tipo_normal = tipo_normal;
    }

    public boolean isTipo_tyc() {
        return tipo_tyc;
    }
    public void setTipo_tyc(boolean tipo_especial) {
        this.tipo_tyc = tipo_especial;
    }


    // Linea de venta en JSON; null si no hay cambios que enviar
    public JSONObject getJsonSellLine(boolean typetax) {
        JSONObject jsonObj = new JSONObject();
        AppLog.d(TAG, "Generando JSON DATA del art\u00edculo" + getNombre().toString() + " Es modifiacdo??" + String.valueOf(isModificado()));

        if(isLocalCommandOnly()){
            AppLog.d(TAG,"JSON DATA skip local command only line item="+getid_articulo()+" qty="+getQuantity());
            // Las lineas que son solo comandos locales no se envian.
            return null;
        }

        // Deleted lines are sent even when unmodified, but only if they already have a persisted
        // idd.
        if(isModificado()||(isBorrado()&&(getIdd()!=0))) {
            if (internal_log) {
                AppLog.i(TAG, "Articulo modificado, se envia...:: " + getNombre());
            }
            try {
                jsonObj.put("localDateTime", getLocalDateTime());
                jsonObj.put("utcDateTime", getUtcDateTime());
                // getItemUuid creates and stores a UUID if the line had none, so after this call
                // hasExistingItemUuid is true.
                jsonObj.put("itemLineUuid", getItemUuid());
                jsonObj.put("id_articulo", getid_articulo());
                jsonObj.put("id_talla", getId_talla());
                jsonObj.put("id_color", getId_color());
                jsonObj.put("id_tarifa", getId_tarifa());
                jsonObj.put("idd", getIdd());
                jsonObj.put("borrado", MathFunctions.Bool_to_Str(isBorrado()));
                jsonObj.put("modificado", MathFunctions.Bool_to_Str(isModificado()));
                jsonObj.put("imp_router_command_processed", MathFunctions.Bool_to_Str(isImpRouterCommandProcessed()));
                jsonObj.put("claim_requested", MathFunctions.Bool_to_Str(isClaimRequested()));
                jsonObj.put("claim_line", MathFunctions.Bool_to_Str(isClaimLine()));
                jsonObj.put("claim_target_line_uuid", getClaimTargetLineUuid());
                if (!getReversesLineUuid().trim().equals("")) {
                    jsonObj.put("reverses_line_uuid", getReversesLineUuid());
                }
                jsonObj.put("plu", getPlu());
                jsonObj.put("id_camarero", getId_camarero());
                // Uses the signed quantity, so discounted lines send a negative amount.
                jsonObj.put("cantidad", Money.formatForScreen(getQuantity()));
                jsonObj.put("ivaventaincluido", MathFunctions.Bool_to_Str(isIvaventaincluido()));

                // Sends the stored tax1-inclusive base, ignoring tax2 and discounts.
                jsonObj.put("precio", Money.formatForScreen(getBasePriceWithTax(false)));
                jsonObj.put("iva", Money.formatForScreen(getTax1()));
                jsonObj.put("ivareceq", Money.formatForScreen(getSellTax2()));
                jsonObj.put("dto", Money.formatForScreen(getLineDiscount()));
                jsonObj.put("informativo", MathFunctions.Bool_to_Str(isInformativo()));
                jsonObj.put("invitado", MathFunctions.Bool_to_Str(isInvitar_Activo()));
                jsonObj.put("datetime", String.valueOf(getDatetime()));
                jsonObj.put("recargado", Money.formatForScreen(getRecargado()));
                jsonObj.put("recargado_regalo", Money.formatForScreen(getRecargado_regalo()));
                // A name that was never changed, or was changed to the same text, is sent as "" so
                // only real renames travel.
                if (nombreCambiado.equals(nombre)) {
                    jsonObj.put("nombre", "");
                } else {
                    jsonObj.put("nombre", nombreCambiado);
                }
                jsonObj.put("nombre_ex", getNombreNormal());
                // When no family has additives this is null, and org.json then leaves the key out.
                jsonObj.put("aditivos", getJsonAdditiveFamilies());
                if (tipo_menu) {
                    // Components are nested as their own local JSON lines; unmodified ones appear
                    // as null entries.
                    jsonObj.put("menus", getJsonMenuLines(typetax));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            jsonObj=null;
        }
        return jsonObj;
    }

    public JSONObject getJsonV5SellLine(boolean typetax) {
        return getJsonV5SellLine(typetax, false);
    }

    public JSONObject getJsonV5SellLineForClose(boolean typetax) {
        return getJsonV5SellLine(typetax, true);
    }

    // Linea de venta para Cloud V5; includeUnmodified envia tambien las lineas sin cambios (no borradas)
    private JSONObject getJsonV5SellLine(boolean typetax, boolean includeUnmodified) {
        AppLog.d(TAG, "Generando Cloud V5 JSON DATA del art\u00edculo " + getNombre().toString()
                + " modificado=" + String.valueOf(isModificado())
                + " borrado=" + String.valueOf(isBorrado())
                + " includeUnmodified=" + includeUnmodified);

        if(isLocalCommandOnly()){
            AppLog.d(TAG,"Cloud V5 JSON DATA skip local command only line item="+getid_articulo()+" qty="+getQuantity());
            // Las lineas que son solo comandos locales no se envian a Cloud V5.
            return null;
        }

        // In close mode every live line is sent and deleted lines are dropped.
        if(includeUnmodified && isBorrado()) {
            return null;
        }

        // In normal mode only modified lines, or deleted lines that already have an idd or UUID,
        // are sent. hasExistingIdentityForCloudV5 does not create a UUID, so a deleted line that
        // was never sent is skipped.
        if(!includeUnmodified && !(isModificado()||(isBorrado()&&hasExistingIdentityForCloudV5()))) {
            return null;
        }

        JSONObject jsonV5Line = new JSONObject();
        long now = Functions.timestampMiliSeconds();
        // Lines without a datetime use the build time for both command and created stamps.
        long commandTms = getDatetime() > 0 ? getDatetime() : now;
        try {
            jsonV5Line.put("line_uuid", getItemUuid());
            jsonV5Line.put("item_id", getid_articulo());
            jsonV5Line.put("item_size_id", getId_talla());
            jsonV5Line.put("item_color_id", getId_color());
            jsonV5Line.put("rate_id", getId_tarifa());
            jsonV5Line.put("plu", getPlu());
            jsonV5Line.put("name", getNombreNormal());
            jsonV5Line.put("quantity", getQuantity());
            // Unit price follows the tax-included flag, while unit_price_with_all_tax always adds
            // both taxes when typetax is true.
            jsonV5Line.put("unit_price", getV5UnitPrice());
            jsonV5Line.put("unit_price_with_all_tax", getBasePriceWithTax(typetax));
            jsonV5Line.put("unit_price_base_wo", getPrecioUnitarioSinImpuestos());
            jsonV5Line.put("discount", getLineDiscount());
            jsonV5Line.put("tax1", getTax1());
            jsonV5Line.put("tax2", getSellTax2());
            jsonV5Line.put("tax3", 0);
            jsonV5Line.put("tax_included", isIvaventaincluido());
            jsonV5Line.put("waiter_id", MathFunctions.parseInt(getId_camarero()));
            // Nombre del camarero seleccionado al enviar la linea.
            jsonV5Line.put("waiter_name_snapshot", Tpv.selectedWaiter == null ? "" : Tpv.selectedWaiter.getNombre());
            jsonV5Line.put("tpv_comandero_id", Globals.android_idtpv);
            // SellItem no tiene un event uuid dedicado.
            jsonV5Line.put("source_event_uuid", "");
            jsonV5Line.put("command_tms", commandTms);
            jsonV5Line.put("created_tms", commandTms);
            jsonV5Line.put("updated_tms", now);
            jsonV5Line.put("deleted", isBorrado());
            jsonV5Line.put("modified", isModificado());
            jsonV5Line.put("imp_router_processed", isImpRouterCommandProcessed());
            jsonV5Line.put("claim_requested", isClaimRequested());
            jsonV5Line.put("claim_line", isClaimLine());
            jsonV5Line.put("claim_target_line_uuid", getClaimTargetLineUuid());
            jsonV5Line.put("invited", isInvitar_Activo());
            jsonV5Line.put("informative", isInformativo());
            JSONArray additivesArray = getJsonV5SellLineAdditives();
            jsonV5Line.put("additives", additivesArray != null ? additivesArray : new JSONArray());
            AppLog.d(TAG, "CLOUD_V5_LINE_ADDITIVES uuid=" + getItemUuid()
                    + " item=" + getid_articulo()
                    + " count=" + (additivesArray != null ? additivesArray.length() : 0));

            // A reversing link takes priority over the menu and item types, so an adjustment never
            // carries components.
            String reversesUuid = getReversesLineUuid().trim();
            if(!reversesUuid.equals("")) {
                jsonV5Line.put("reverses_line_uuid", reversesUuid);
                jsonV5Line.put("line_type", "adjustment");
                jsonV5Line.put("relation", "none");
                jsonV5Line.put("linked_lines", new JSONArray());
            } else if(isTipo_menu()) {
                jsonV5Line.put("line_type", "menu");
                jsonV5Line.put("relation", "none");
                jsonV5Line.put("linked_lines", getJsonV5SellLineMenuLines(typetax, includeUnmodified));
            } else {
                // Component lines are recognised by a positive idd_enlace.
                jsonV5Line.put("line_type", getIdd_enlace() > 0 ? "menu_component" : "item");
                jsonV5Line.put("relation", getIdd_enlace() > 0 ? "menu_component" : "none");
                jsonV5Line.put("linked_lines", new JSONArray());
            }
            return jsonV5Line;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private double getV5UnitPrice() {
        // Envia el precio unitario visible segun IVA incluido.
        return isIvaventaincluido() ? getBasePriceWithTax(false) : getPrecioUnitarioSinImpuestos();
    }

    /**
     * Document lines skip deleted lines and lines without an article id, and carry placeholder
     * values for the category, link, agent, batch, expiry and serial fields.
     */
    public JSONObject getJsonCloudDocumentLine(boolean typetax) {

        if (isBorrado()) {
            return null;
        }

        if (getid_articulo() <= 0) {
            return null;
        }

        JSONObject jsonObj = new JSONObject();

        try {

            jsonObj.put("document_item_id", getIdd());
            jsonObj.put("item_id", getid_articulo());
            jsonObj.put("item_size_id", getId_talla());
            jsonObj.put("item_color_id", getId_color());
            jsonObj.put("category_id", 0);
            jsonObj.put("name_category", "");
            jsonObj.put("item_link_id", 0);

            jsonObj.put("code", getPlu());
            jsonObj.put("plu", getPlu());
            jsonObj.put("name", getNombreNormal());

            jsonObj.put("quantity", getQuantity());
            jsonObj.put("unit_price", getBasePriceWithTax(typetax));
            jsonObj.put("unit_price_base_wo", getPrecioUnitarioSinImpuestos());
            jsonObj.put("discount", getLineDiscount());

            jsonObj.put("tax1", getTax1());
            jsonObj.put("tax2", getSellTax2());
            jsonObj.put("tax3", 0);
            jsonObj.put("tax_included", isIvaventaincluido() ? 1 : 0);

            jsonObj.put("id_camarero", getId_camarero());
            jsonObj.put("agent_name", "");
            jsonObj.put("batch", "");
            jsonObj.put("expire_date", "");
            jsonObj.put("sn", "");

            jsonObj.put("aditivos", getJsonAdditiveFamilies());

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObj;
    }

    /**
     * Returns only the persisted id of a deleted line; live lines and unsaved deleted lines give
     * null.
     */
    public JSONObject cloudDocumentDeletedLineJsonData() {

        if ((!isBorrado()) || (getIdd() <= 0)) {
            return null;
        }

        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("document_item_id", getIdd());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObj;
    }

    /**
     * setDescontar_Activo also marks each component modified, so every component of a menu
     * produces a JSON object rather than null.
     */
    private Object getJsonMenuLines(boolean typetax) {
        JSONArray menus = new JSONArray();

        if (tipo_menu) {
            for (int j = 0; j < articulos_del_menu.size(); j++) {
                articulos_del_menu.get(j).setDescontar_Activo(isDescontar_Activo());
                menus.put(articulos_del_menu.get(j).getJsonSellLine(typetax));
            }
        }

        return menus;
    }

    /**
     * Components get the menu's discount-return flag, which marks them modified. Components that
     * return null, such as local-command ones, are skipped.
     */
    private Object getJsonV5SellLineMenuLines(boolean typetax, boolean includeUnmodified) {
        JSONArray menus = new JSONArray();
        if (tipo_menu) {
            for (int j = 0; j < articulos_del_menu.size(); j++) {
                SellItem menuItem = articulos_del_menu.get(j);
                menuItem.setDescontar_Activo(isDescontar_Activo());
                JSONObject menuJson = menuItem.getJsonV5SellLine(typetax, includeUnmodified);
                if(menuJson != null) {
                    try {
                        // Los componentes mantienen UUID propio, pero apuntan al padre y al principal del menu.
                        menuJson.put("parent_line_uuid", getItemUuid());
                        menuJson.put("root_line_uuid", getItemUuid());
                        menuJson.put("relation", "menu_component");
                        menuJson.put("line_type", "menu_component");
                        menus.put(menuJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return menus;
    }

    /**
     * Each family contributes its own array, giving an array of arrays, or null when no family has
     * any.
     */
    private JSONArray getJsonAdditiveFamilies() {
        boolean lineahayaditivos = false;
        JSONArray lista_familia_aditivos = new JSONArray();

        for (int j = 0; j < familiasDeAditivos.size(); j++) {
            JSONArray categoryAdditives = familiasDeAditivos.get(j).getJsonAdditives();

            if (categoryAdditives != null) {
                lista_familia_aditivos.put(categoryAdditives);
                lineahayaditivos = true;
            }
        }

        return lineahayaditivos ? lista_familia_aditivos : null;
    }

    /**
     * Flattens every family's V5 additive objects into one array and skips non-object entries. It
     * returns null when none are found; the caller sends an empty array in that case.
     */
    private JSONArray getJsonV5SellLineAdditives() {
        JSONArray lista_familia_aditivos = new JSONArray();
        Boolean hayaditivos = false;

        for (int j = 0; j < familiasDeAditivos.size(); j++) {
            JSONArray categoryAdditives = familiasDeAditivos.get(j).getJsonV5Additives();
            if (categoryAdditives != null) {
                for (int k = 0; k < categoryAdditives.length(); k++) {
                    JSONObject additiveJson = categoryAdditives.optJSONObject(k);
                    if (additiveJson != null) {
                        lista_familia_aditivos.put(additiveJson);
                        hayaditivos = true;
                    }
                }
            }
        }

        return hayaditivos ? lista_familia_aditivos : null;
    }

    /**
     * Returns "" unless both a size and a color have been matched. The text is "TALLA <code>
     * <name> COLOR <code> <name>" from the matched entries.
     */
    public String getnombreTYC() {


        String Frase = "";

        if (Mis_Tallas != null) {
            if ((id_array_talla > -1) && (id_array_color > -1)) {
                Frase = "TALLA " + Mis_Tallas.get(id_array_talla).getItemSizeCode() + " " + Mis_Tallas.get(id_array_talla).getName();

                Frase = Frase + " COLOR " + Mis_Colores.get(id_array_color).getItemColorCode() + " " + Mis_Colores.get(id_array_color).getName();
            }
        }

        return Frase;
    }


    public double getLineDiscount() {
        return lineDiscount;
    }

    /**
     * Always marks the line modified, even when the value does not change.
     */
    public void setLineDiscount(double descuento) {
        setModificado(true);
        this.lineDiscount = descuento;
    }


    /**
     * Rebuilds a line from its locally stored JSON. Required keys are read with getInt or
     * getString, so a missing one throws JSONException. The exception is only logged, which leaves
     * the line partly filled. Taxes and the IVA flag are set before the price, and the modified
     * flag is cleared only after every setter that raises it has run.
     */
    public void Montar_Desde_JsonFromLocal(JSONObject object) {


        try {

            this.setid_articulo(object.getInt("id_articulo"));
            if (object.has("itemLineUuid")) {
                this.setItemUuid(object.optString("itemLineUuid", ""));
            }
            this.setReversesLineUuid(object.optString("reverses_line_uuid", ""));
            // The first non-blank plain key wins, so "plu" is preferred over "code"; only when
            // both are blank is the legacy key read.
            this.setPlu(localJsonPlainOrLegacyBase64Text(object, new String[]{"plu", "code"}, "codplu"));
            this.setIdd(object.getInt("idd"));
            this.setIdd_enlace(object.getInt("idd_enlace"));
            this.setInformativo(MathFunctions.stringToBool(object.getString("informativo")));
            this.setClaimRequested(MathFunctions.objectToBool(object.opt("claim_requested")));
            this.setClaimLine(MathFunctions.objectToBool(object.opt("claim_line")));
            this.setClaimTargetLineUuid(object.optString("claim_target_line_uuid", ""));

            //DATOS BASICOS:
            this.setInvitar_Activo(MathFunctions.stringToBool(object.getString("tipo_invitado")));
            this.setId_TPV(object.getInt("id_tpv"));

            // Stored through setNombre, so the text lands in nombreCambiado and nombre stays
            // empty.
            this.setNombre(localJsonPlainOrLegacyBase64Text(object, new String[]{"name", "nombre_ex", "nombre"}, "artnombre"));
            this.setQuantity(Double.valueOf(object.getString("cantidad")));
            this.setLineDiscount(Double.valueOf(object.getString("dto")));

            //Los importes han de llegar con el mismo iva
            AppLog.i(TAG, "Precio llega: Con todos los IVAS:"+"Precio=-->"+object.getString("preciounitario")+" IVA1="+object.getString("iva1")+" IVA2="+object.getString("iva2"));
            // Tax rates must be in place before the price conversion below, because it divides by
            // them.
            this.setTax1(Double.valueOf(object.getString("iva1")));
            this.setSellTax2(Double.valueOf(object.getString("iva2")));
            this.setIvaventaincluido(MathFunctions.stringToBool(object.getString("iva_incluido")));
            // El precio llega con todos los impuestos: se deja solo con el IVA1
            double precioConTodosIvas = Double.valueOf(object.getString("preciounitario"));
            AppLog.i(TAG, "Precio legacy con todos los IVAS:"+"Precio="+precioConTodosIvas+" IVA1="+String.valueOf(getTax1())+ " IVA2="+String.valueOf(getSellTax2()));

            // The stored price includes both taxes and is reduced to tax1 only: 11.52 at 10 + 5.2
            // gives 11.52 / 1.152 × 1.10 = 11.00, which then yields net 10.00.
            double preciofinal=Money.roundToTwoDecimals((precioConTodosIvas / ((getTax1() + getSellTax2()) / 100.0 + 1.0)) * (getTax1() / 100.0 + 1.0));
            AppLog.i(TAG, "Precio legacy modificado::"+preciofinal);
            this.setUnitPriceWithOrWithoutTax(preciofinal,true);
            this.setModificado(false);
            setImpRouterCommandProcessed(MathFunctions.objectToBool(object.opt("imp_router_command_processed")));

            //Si el enlace es -1 es par de un menu padre
            if(getIdd_enlace()==-1){
                this.setTipo_menu(true);
            }

            AppLog.i(TAG, "metido datos del articulo:"+this.getNombre()+" tipomenu"+this.isTipo_menu()+"iide="+this.getIdd_enlace());
            AppLog.i(TAG, "datos:"+this.getNombre()+" tipomenu"+this.isTipo_menu()+"iide="+this.getIdd_enlace());
            //FAMILIAS DE ADITIVOS
            if(object.has("aditivos_articulo")) {
                if (MathFunctions.objectToBool(object.opt("aditivos_articulo"))) {
                    String dataaditivos = object.getString("aditivos_data");
                    AppLog.i(TAG, "json_ad:" + dataaditivos);

                    JSONArray json_familias = new JSONArray(dataaditivos);
                    for (int iddfamilia = 0; iddfamilia < json_familias.length(); iddfamilia++) {

                        JSONObject objfamilia = json_familias.getJSONObject(iddfamilia);
                        int idfamilia = objfamilia.getInt("idfamilia");
                        if(internal_log) {
                            AppLog.i(TAG, "Obtenido objeto aditivo:" + iddfamilia);
                        }
                        AdditiveCategory familia_aditivos = new AdditiveCategory(db);
                        familia_aditivos.setRateId(getId_tarifa());
                        familia_aditivos.setInformativo(isInformativo());
                        //Le metemos la familia de aditivos para que le porenga el iva y eso
                        familia_aditivos.setId_familia_Aditivos(idfamilia,false,false);
                        //y ahora le metemos sus aditivos desde el JSON
                        familia_aditivos.Montar_Desde_Json(getQuantity(), objfamilia);
                        //Y AÑADIMOS LA FAMILIA
                        familiasDeAditivos.add(familia_aditivos);

                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain keys take priority; only when all are blank is the legacy encoded key tried.
     */
    private String localJsonPlainOrLegacyBase64Text(JSONObject object, String[] plainKeys, String legacyKey) {
        String plainValue = firstLocalJsonText(object, plainKeys);
        if (!plainValue.equals("")) {
            return plainValue;
        }
        return localJsonLegacyBase64Text(object, legacyKey);
    }

    /**
     * Lectura de textos antiguos guardados en base64: solo se usa el texto decodificado
     * si es imprimible; si no, se devuelve el valor tal cual.
     */
    private String localJsonLegacyBase64Text(JSONObject object, String key) {
        // A missing or blank key gives "". Decoded text is used only when it is printable and is
        // then trimmed; otherwise the raw value comes back unchanged.
        String raw = firstLocalJsonText(object, key);
        if (raw.equals("")) {
            return "";
        }
        String decoded = EncodeFunctions.decodificar_base64_iso(raw);
        if (EncodeFunctions.isPrintableDecodedText(decoded)) {
            String decodedText = decoded.trim();
            AppLog.d(TAG,
                    "BASE64_TEXT_DECODE_USED source=sell_item_local_json key=" + key
                            + " raw=" + EncodeFunctions.safeBase64Log(raw)
                            + " decoded=" + EncodeFunctions.safeBase64Log(decodedText));
            return decodedText;
        }
        AppLog.d(TAG,
                "BASE64_TEXT_DECODE_REJECTED source=sell_item_local_json key=" + key
                        + " raw=" + EncodeFunctions.safeBase64Log(raw)
                        + " decoded=" + EncodeFunctions.safeBase64Log(decoded));
        return raw;
    }

    /**
     * Tries keys in order and skips null keys, absent keys, JSON nulls and blank values. The first
     * remaining value is returned trimmed, or "" if none qualifies.
     */
    private String firstLocalJsonText(JSONObject object, String... keys) {
        if (object == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            if (key == null || !object.has(key) || object.isNull(key)) {
                continue;
            }
            String value = object.optString(key, "");
            if (value != null && !value.trim().equals("")) {
                return value.trim();
            }
        }
        return "";
    }

    public boolean isModificado() {
        return modificado;
    }

    public void setModificado(boolean modificado) {
        this.modificado = modificado;
    }

    public boolean isSeleccionado() {
        return Seleccionado;
    }

    public void setSeleccionado(boolean seleccionado) {
        Seleccionado = seleccionado;
    }

    public boolean isTipo_menu() {
        return tipo_menu;
    }

    public void setTipo_menu(boolean tipo_menu) {
        this.tipo_menu = tipo_menu;
    }

    public int getId_Menu() {
        return id_Menu;
    }

    public void setId_Menu(int id_Menu) {
        this.id_Menu = id_Menu;
    }

    public int getId_Grupo() {
        return id_Grupo;
    }

    public void setId_Grupo(int id_Grupo) {
        this.id_Grupo = id_Grupo;
    }

    /**
     * With plu set, the argument is matched against size codes; otherwise against size IDs. On a
     * match, id_talla and the array index are set. The price is not reloaded here, so set the size
     * before the color.
     */
    public void setCod_talla(int cod_talla1, boolean plu) {

        cod_talla = 0;
        id_talla=0;

        if (Mis_Tallas != null) {

            if(internal_log){AppLog.i(TAG,"Size tallas:"+Mis_Tallas.size());}

            for (int i = 0; i < Mis_Tallas.size(); i++) {

                if(internal_log){AppLog.i(TAG,"Size tallas:"+Mis_Tallas.get(i).getItemSizeCode()+" =?" +cod_talla1);}

                if(plu){

                    if (Mis_Tallas.get(i).getItemSizeCode() == cod_talla1) {
                        cod_talla = cod_talla1;
                        id_talla = Mis_Tallas.get(i).getItemSizeID();
                        id_array_talla = i;
                        break;
                    }
                }else{
                    if (Mis_Tallas.get(i).getItemSizeID() == cod_talla1) {
                        cod_talla = cod_talla1;
                        id_talla = Mis_Tallas.get(i).getItemSizeID();
                        id_array_talla = i;
                        break;
                    }
                }

            }
        } else {
            id_talla = 0;
        }

        // cod_talla ends as the argument even when no size matched and id_talla stayed 0.
        cod_talla = cod_talla1;
    }

    /**
     * Matches like setCod_talla, but cod_color stays 0 when nothing matches. The price is reloaded
     * afterwards for size-and-color articles.
     */
    public void setCod_color(int cod_color1,boolean plu) {
        id_color = 0;
        cod_color =0;
        if (Mis_Colores != null) {
            for (int i = 0; i < Mis_Colores.size(); i++) {
                if(plu){

                    if (Mis_Colores.get(i).getItemColorCode() == cod_color1) {
                        cod_color = cod_color1;
                        id_color = Mis_Colores.get(i).getItemColorID();
                        id_array_color = i;
                        break;
                    }
                }else {

                    if (Mis_Colores.get(i).getItemColorID() == cod_color1) {
                        cod_color = cod_color1;
                        id_color = Mis_Colores.get(i).getItemColorID();
                        id_array_color = i;
                        break;
                    }
                }

            }

            cargarPrecioTyc();

        } else {
            id_talla = 0;
        }
    }

    /**
     * Only size-and-color articles reload their price, using the current size and color IDs.
     */
    private void cargarPrecioTyc(){

            if(internal_log){
                AppLog.i(TAG,"Size tallas:");
            }

            if (isTipo_tyc()){
                //si es tipo TYC se carga el precio de su talla y color
                Cargar_precio_especial();
            }
        }
    public boolean isDescontar_Activo() {
        return Descontar_Activo;
    }

    /**
     * Marks the line modified, and a set flag makes getQuantity negative.
     */
    public void setDescontar_Activo(boolean descontar_Activo) {
        setModificado(true);
        Descontar_Activo = descontar_Activo;
    }

    public boolean isInvitar_Activo() {
        return Invitar_Activo;
    }

    public void setInvitar_Activo(boolean invitar_Activo) {
        setModificado(true);
        Invitar_Activo = invitar_Activo;
    }

    public int getId_tarifa() {
        return id_tarifa;
    }

    /**
     * The rate is pushed to every non-null additive family, so families always price at the line's
     * rate.
     */
    public void setId_tarifa(int id_tarifa) {
        this.id_tarifa = id_tarifa;
        if(familiasDeAditivos != null){
            for(int i = 0; i < familiasDeAditivos.size(); i++){
                AdditiveCategory familia = familiasDeAditivos.get(i);
                if(familia != null){
                    familia.setRateId(id_tarifa);
                }
            }
        }
    }

    public long getDatetime() {
        return datetime;
    }

    // Indica si el menu esta desplegado en el grid.
    public boolean isMenuExpandidoEnGrid() {
        return menuExpandidoEnGrid;
    }

    public void setMenuExpandidoEnGrid(boolean menuExpandidoEnGrid) {
        this.menuExpandidoEnGrid = menuExpandidoEnGrid;
    }

    // Cierto si la linea no esta borrada y tiene articulos de menu.
    public boolean tieneArticulosDeMenu() {
        return !isBorrado() && articulos_del_menu != null && !articulos_del_menu.isEmpty();
    }

    public boolean isMontadoEnGrid() {
        return montadoEnGrid;
    }

    public void setMontadoEnGrid(boolean montadoEnGrid) {
        this.montadoEnGrid = montadoEnGrid;
    }

    public boolean isLocalCommandOnly() {
        return localCommandOnly;
    }

    public void setLocalCommandOnly(boolean localCommandOnly) {
        this.localCommandOnly = localCommandOnly;
    }

    public String getLocalAddSourceKey() {
        return localAddSourceKey == null ? "" : localAddSourceKey;
    }

    public void setLocalAddSourceKey(String localAddSourceKey) {
        this.localAddSourceKey = localAddSourceKey == null ? "" : localAddSourceKey;
    }

    public boolean isImpRouterCommandProcessed() {
        return impRouterCommandProcessed;
    }

    public void setImpRouterCommandProcessed(boolean impRouterCommandProcessed) {
        this.impRouterCommandProcessed = impRouterCommandProcessed;
    }

    public String getPago_contador() {
        return pago_contador;
    }

    public void setPago_contador(String pago_contador) {
        this.pago_contador = pago_contador;
    }

    public long getPago_contador_qty() {
        return pago_contador_qty;
    }

    public void setPago_contador_qty(long pago_contador_qty) {
        this.pago_contador_qty = pago_contador_qty;
    }

    public boolean isTipo_recarga() {
        return tipo_recarga;
    }

    public void setTipo_recarga(boolean tipo_recarga) {
        this.tipo_recarga = tipo_recarga;
    }

    public long getRecarga_contador_numero() {
        return recarga_contador_numero;
    }

    public void setRecarga_contador_numero(long recarga_contador_numero) {
        this.recarga_contador_numero = recarga_contador_numero;
    }

    public long getRecarga_contador_uds() {
        return recarga_contador_uds;
    }

    public void setRecarga_contador_uds(long recarga_contador_uds) {
        this.recarga_contador_uds = recarga_contador_uds;
    }

    public double getRecarga_importe() {
        return recarga_importe;
    }

    public void setRecarga_importe(double recarga_importe) {
        this.recarga_importe = recarga_importe;
    }

    public double getRecarga_regalo_importe() {
        return recarga_regalo_importe;
    }

    public void setRecarga_regalo_importe(double recarga_regalo_importe) {
        this.recarga_regalo_importe = recarga_regalo_importe;
    }

    public double getRecargado() {
        return recargado;
    }

    public void setRecargado(double recargado) {
        this.recargado = recargado;
    }

    public double getRecargado_regalo() {
        return recargado_regalo;
    }

    public void setRecargado_regalo(double recargado_regalo) {
        this.recargado_regalo = recargado_regalo;
    }

    /**
     * Creates and keeps a random UUID on first use, so even read paths such as the JSON builders
     * give a line a lasting UUID.
     */
    public String getItemUuid() {
        if (itemUuid.equals("")) {
            itemUuid = String.valueOf(Globals.getRandomUuid());
        }
        return itemUuid;
    }

    /**
     * Unlike getItemUuid, this never creates a UUID and returns "" instead of null.
     */
    public String getExistingItemUuid() {
        return itemUuid == null ? "" : itemUuid;
    }

    public boolean hasExistingItemUuid() {
        return getExistingItemUuid().trim().length() > 0;
    }

    // No crea UUID: sin idd ni UUID existente la linea sigue siendo nueva para Cloud V5.
    public boolean hasExistingIdentityForCloudV5() {
        return getIdd() != 0 || hasExistingItemUuid();
    }

    /**
     * The value must not be null, because getItemUuid calls equals on the stored value.
     */
    public void setItemUuid(String itemUuid) {
        this.itemUuid = itemUuid;
    }
    public String getReversesLineUuid() {
        return reversesLineUuid == null ? "" : reversesLineUuid;
    }

    public void setReversesLineUuid(String reversesLineUuid) {
        this.reversesLineUuid = reversesLineUuid == null ? "" : reversesLineUuid;
    }

    public boolean isOcultoAgrupado() {
        return ocultoAgrupado;
    }

    public void setOcultoAgrupado(boolean ocultoAgrupado) {
        this.ocultoAgrupado = ocultoAgrupado;
    }
    public boolean isLineaAgrupadaVisual() {
        return lineaAgrupadaVisual;
    }

    public void setLineaAgrupadaVisual(boolean lineaAgrupadaVisual) {
        this.lineaAgrupadaVisual = lineaAgrupadaVisual;
    }

    public double getCantidadVisualAgrupada() {
        return cantidadVisualAgrupada;
    }

    public void setCantidadVisualAgrupada(double cantidadVisualAgrupada) {
        this.cantidadVisualAgrupada = cantidadVisualAgrupada;
    }

    /**
     * Null for lines built with the no-arg constructor unless set; copyForPartialTable copies both
     * timestamps from the source.
     */
    public String getLocalDateTime() {
        return localDateTime;
    }

    public void setLocalDateTime(String localDateTime) {
        this.localDateTime = localDateTime;
    }

    public String getUtcDateTime() {
        return utcDateTime;
    }

    public void setUtcDateTime(String utcDateTime) {
        this.utcDateTime = utcDateTime;
    }
}
