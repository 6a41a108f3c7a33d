/*
 * Keeps the repair reception draft as one JSON string in shared preferences, and copies its sale
 * UUID and reference into RepairModuleEntry whenever the draft is read or written. save, extend,
 * beginEdit and bind build or merge the draft, while clear and discard drop it, and get re-reads
 * storage on every access instead of caching. intercept routes POS commands while a draft with a
 * ticket GUID exists: Escape goes to a menu and unlisted commands go to RepairsActivity. Sale
 * lines are grouped into garments through the draft's garment_uuid or line_groups map, and that
 * grouping drives the collapsed sale grid, the indented service rows and the per-row add-services
 * button.
 */
package pos.bralato.repairs;

import Pridario.SellItem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.app.R;

import controles.ClassicModalTheme;
import controles.ModalButtonAppearance;
import controles.RepairModuleEntry;
import controles.Tpv;

import belriNix.Money;

import functions.DialogFunctions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.testcontrol.DemoTargetRegistry;

public final class RepairDraft {
    /**
     * Garment group that itemAdded attaches new lines to; serviceTarget sets it and restore resets
     * it to empty, so it stays in force across several additions until one of those runs.
     */
    private static String activeServiceGroup = "";
    /**
     * Set while a remote cancel call is in flight, so repeated confirmations or Escape presses are
     * ignored until the callback clears it.
     */
    private static boolean canceling;
    private RepairDraft() {}
    private static SharedPreferences p(Context c){return c.getSharedPreferences("repair_reception",0);}
    public static void restore(Context c){activeServiceGroup="";get(c);}
    /**
     * If the stored string does not parse, returns an empty object and leaves RepairModuleEntry's
     * sale and reference untouched; otherwise it sets both again from the draft, so every read
     * also re-syncs that state.
     */
    static JSONObject get(Context c){try{JSONObject d=new JSONObject(p(c).getString("draft","{}"));RepairModuleEntry.receptionSale(d.optString("sale_uuid",""));RepairModuleEntry.receptionReference(d.optString("reference",""));return d;}catch(Exception e){return new JSONObject();}}
    /**
     * A draft for another ticket GUID is replaced, not merged. When the draft is already bound to
     * a document (document_id > 0), customer and agent from the previous header are kept if the
     * new header lacks them. commit() makes a failed write throw before RepairModuleEntry is
     * updated.
     */
    static void save(Context c,JSONObject h,String guid)throws JSONException{if(Tpv.currentSell==null)throw new IllegalStateException("No hay una venta activa.");JSONObject d=get(c);if(!guid.equals(d.optString("ticketguid")))d=new JSONObject();if(d.optInt("document_id")>0){JSONObject old=d.optJSONObject("header");if(old!=null)for(String key:new String[]{"customer","agent"})if(!h.has(key)&&old.has(key))h.put(key,old.get(key));}d.put("header",h).put("ticketguid",guid).put("sale_uuid",Tpv.currentSell.getuniqueID());if(!p(c).edit().putString("draft",d.toString()).commit())throw new IllegalStateException("No se pudo conservar la recepción.");RepairModuleEntry.receptionSale(d.optString("sale_uuid",""));}
    /**
     * Overwrites the whole draft and drops any line_groups, so groupFor maps every line to this
     * garment UUID; expected_revision carries the document revision into later server calls.
     * Requires Tpv.currentSell to be non-null.
     */
    static void extend(Context c,RepairDocument doc,String garment,int number)throws JSONException{JSONObject d=new JSONObject().put("header",doc.header).put("ticketguid",doc.json.getString("ticketguid")).put("sale_uuid",Tpv.currentSell.getuniqueID()).put("document_id",doc.id).put("expected_revision",doc.revision).put("reference",doc.reference()).put("garment_uuid",garment).put("garment_number",number).put("adding_to_existing",true);if(!p(c).edit().putString("draft",d.toString()).commit())throw new IllegalStateException("No se pudo preparar la edición del encargo.");RepairModuleEntry.receptionSale(d.getString("sale_uuid"));RepairModuleEntry.receptionReference(doc.reference());}
    /**
     * Also overwrites the draft; principal and lineActions later read original_lines, and groupFor
     * reads line_groups.
     */
    static void beginEdit(Context c,RepairDocument doc,JSONObject originals,JSONObject groups,JSONObject snapshots)throws JSONException{JSONObject d=new JSONObject().put("header",doc.header).put("ticketguid",doc.json.getString("ticketguid")).put("sale_uuid",Tpv.currentSell.getuniqueID()).put("document_id",doc.id).put("expected_revision",doc.revision).put("reference",doc.reference()).put("adding_to_existing",true).put("editing_full",true).put("original_lines",originals).put("line_groups",groups).put("line_snapshots",snapshots);if(!p(c).edit().putString("draft",d.toString()).commit())throw new IllegalStateException("No se pudo preparar la edición.");RepairModuleEntry.receptionSale(d.getString("sale_uuid"));RepairModuleEntry.receptionReference(doc.reference());}
    /**
     * Unlike extend and beginEdit, merges into the current draft, keeping ticketguid, sale_uuid
     * and line groups while adding the document identity.
     */
    static void bind(Context c,RepairDocument doc)throws JSONException{JSONObject d=get(c).put("document_id",doc.id).put("expected_revision",doc.revision).put("reference",doc.reference()).put("header",doc.header);if(!p(c).edit().putString("draft",d.toString()).commit())throw new IllegalStateException("No se pudo conservar la referencia.");RepairModuleEntry.receptionReference(doc.reference());}
    /**
     * The commit result is ignored here; the module state is cleared either way.
     */
    static void clear(Context c){p(c).edit().remove("draft").commit();RepairModuleEntry.receptionSale("");RepairModuleEntry.receptionReference("");}
    /**
     * The sale is reset only if it is still the one recorded in the draft, so a sale started
     * elsewhere is left alone; Pulsado_Escape runs in both cases.
     */
    private static void discard(Activity a, JSONObject d){clear(a); if(Tpv.currentSell!=null&&d.optString("sale_uuid").equals(Tpv.currentSell.getuniqueID())){Tpv.currentSell.initializeSell();Tpv.selectedSellItem=null;if(Tpv.sellGrid!=null)Tpv.sellGrid.Mostrar_adaptador_items_Venta();}Tpv.Pulsado_Escape();}

    /** Abandon the receipt preserving the reference minted in VirtuaPOS. */
    private static void cancelReception(Activity context){JSONObject draft=get(context);boolean added=draft.optBoolean("adding_to_existing")||!draft.optString("garment_uuid","").isEmpty();boolean existing=draft.optInt("document_id")>0&&!added;String title=draft.optBoolean("editing_full")?"Descartar cambios":(added?"Descartar arreglos añadidos":"Cancelar compostura");DialogFunctions.askQuestionWithCallback(context,title,existing?"Se cancelará la compostura en VirtuaPOS y se descartarán los artículos sin guardar. Su número se conserva.":"Se descartarán los artículos sin guardar.",title,"Volver",()->{if(canceling)return;if(!existing){discard(context,draft);return;}try{canceling=true;new RepairApi(context).call("repair_cancel",RepairApi.payload().put("document_id",draft.getInt("document_id")).put("expected_revision",draft.getInt("expected_revision")).put("confirmed",true),(r,e,h)->{canceling=false;if(e!=null){DialogFunctions.InfoDialog(context,"Composturas",e+" Comprueba el encargo antes de repetir.");return;}discard(context,draft);});}catch(Exception x){canceling=false;DialogFunctions.InfoDialog(context,"Composturas","No se pudo preparar la cancelación.");}},null);}

    /** Repair flow owns Escape only for a real draft; normal POS keeps its usual shortcut. */
    public static boolean intercept(Activity context,String name){if(context!=null&&RepairNativePayment.intercept(context,name))return true;if("native_return".equals(name))return false;if("add_item".equals(name))return false;if(context==null||get(context).optString("ticketguid","").isEmpty())return false;if(!RepairModuleEntry.active())return false;if("escape".equals(name)){if(canceling)return true;RepairDialogs.options(context,"Compostura en curso",new String[]{"Seguir viendo / editando","Guardar y salir","Revisar compostura",get(context).optBoolean("editing_full")?"Descartar cambios":(get(context).optBoolean("adding_to_existing")?"Descartar arreglos añadidos":"Cancelar esta compostura")},i->{if(i==1)openReception(context,true);if(i==2)openReception(context);if(i==3)cancelReception(context);});return true;}
        // Listed POS functions pass through; anything else is kept inside the dedicated reception
        // flow instead of silently discarding a repair.
        if(name.startsWith("function:")){String f=name.substring(9);if(f.startsWith("PLU")||f.startsWith("FAMILIA")||f.startsWith("CAMARERO")||f.startsWith("AGENTE")||Arrays.asList("300050","300031","300032","300035","300036","300037","300070","300080","300200","300202","BORRAR","300027","300028","300029","900910").contains(f))return false;}
        // Any other command, including function codes outside the list, opens the reception screen
        // and counts as consumed.
        openReception(context);return true;
    }

    private static void openReception(Activity context){openReception(context,false);}
    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing RepairsActivity instead of stacking
     * another; save_and_exit carries the Escape menu's save-and-exit choice.
     */
    private static void openReception(Activity context,boolean saveOnReturn){Intent i=new Intent(context,RepairsActivity.class).putExtra("new_repair",true).putExtra("save_and_exit",saveOnReturn);i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);context.startActivity(i);}

    /**
     * A garment_uuid in the draft puts every line under it. Otherwise line_groups maps line UUID
     * to group, and an unmapped line forms its own group keyed by its own UUID.
     */
    static String groupFor(Context c,SellItem item){JSONObject d=get(c);String g=d.optString("garment_uuid","");return !g.isEmpty()?g:RepairDocument.object(d,"line_groups").optString(item.getItemUuid(),item.getItemUuid());}
    /**
     * Throws if the write cannot be committed, so the caller knows the mapping was not kept.
     */
    static void assignGroup(Context c,String line,String g)throws JSONException{JSONObject d=get(c);JSONObject map=RepairDocument.object(d,"line_groups");map.put(line,g);d.put("line_groups",map);if(!p(c).edit().putString("draft",d.toString()).commit())throw new IllegalStateException("No se pudo conservar la prenda.");}
    /**
     * Accepts an item only if its tax1, tax2 and tax3 equal those of every live, non-informative
     * sale line; BigDecimal compareTo treats "21" and "21.00" as equal. An empty sale accepts
     * anything, lines without a cloud line are skipped, and any exception rejects.
     */
    public static boolean acceptsItem(SellItem item){try{JSONObject c=item.getJsonCloudDocumentLine(Tpv.selectedCustomer!=null&&Tpv.selectedCustomer.getCustomerRecEq());for(SellItem other:Tpv.currentSell.mis_Articulos)if(!other.isBorrado()&&!other.isInformativo()){JSONObject l=other.getJsonCloudDocumentLine(Tpv.selectedCustomer!=null&&Tpv.selectedCustomer.getCustomerRecEq());if(l==null)continue;for(String k:new String[]{"tax1","tax2","tax3"})if(new BigDecimal(l.optString(k,"0")).compareTo(new BigDecimal(c.optString(k,"0")))!=0)return false;}return true;}catch(Exception e){return false;}}

    /**
     * Picks the line that represents garment g. An original line flagged garment_primary for the
     * same garment wins, then the line whose UUID is g, then the first matching line; null if none
     * match. Example: lines B, A, C in g, with A's UUID equal to g and no originals, gives A.
     */
    private static SellItem principal(String g){JSONObject original=RepairDocument.object(get(Tpv.activity),"original_lines");SellItem first=null;for(SellItem item:Tpv.currentSell.mis_Articulos)if(!item.isBorrado()&&g.equals(groupFor(Tpv.activity,item))){JSONObject old=original.optJSONObject(item.getItemUuid());if(old!=null&&old.optBoolean("garment_primary",false)&&g.equals(old.optString("garment_uuid", old.optString("repair_garment_uuid",""))))return item;if(item.getItemUuid().equals(g)||first==null)first=item;}return first;}
    /**
     * Keeps one grid row per garment. Rows whose "com" index points at a non-principal line are
     * removed through the iterator, and the principal row's price becomes the group total, e.g.
     * 10.00 + 5.00 + 3.50 shows 18.50.
     */
    public static void groupSaleGrid(){Iterator<HashMap<String,String>> it=Tpv.map_lista_items_venta.iterator();while(it.hasNext()){HashMap<String,String> m=it.next();SellItem item=Tpv.currentSell.mis_Articulos.get(Integer.parseInt(m.get("com")));String g=groupFor(Tpv.activity,item);if(principal(g)!=item){it.remove();continue;}double total=0;for(SellItem s:Tpv.currentSell.mis_Articulos)if(!s.isBorrado()&&g.equals(groupFor(Tpv.activity,s)))total+=s.getTotal();m.put("precio",Money.formatForScreenWithSymbol(total));}}

    /**
     * Returns nothing for non-principal lines, so each garment's services are listed once under
     * its principal. Each row stores repair_position, the line's index in mis_Articulos, followed
     * by that line's additive rows.
     */
    public static ArrayList<String> serviceRows(SellItem item){ArrayList<String> r=new ArrayList<>();String g=groupFor(Tpv.activity,item);if(principal(g)!=item)return r;for(int i=0;i<Tpv.currentSell.mis_Articulos.size();i++){SellItem s=Tpv.currentSell.mis_Articulos.get(i);if(s==item||s.isBorrado()||!g.equals(groupFor(Tpv.activity,s)))continue;try{r.add(new JSONObject().put("nombre","↳ "+s.getNombreNormal()).put("precio",s.getTotal()).put("repair_position",i).toString());r.addAll(s.getArrayAditivos());}catch(JSONException e){throw new IllegalStateException(e);}}return r;}
    /**
     * The context is unused; the group applies to every item added until it changes.
     */
    static void serviceTarget(Context c,String g){activeServiceGroup=g;}

    /**
     * With a target group set, persists the new line's group so groupFor returns it; any failure
     * is rethrown as IllegalStateException.
     */
    public static void itemAdded(SellItem item){Activity a=Tpv.activity;try{if(a!=null){JSONObject d=get(Tpv.activity);String g=activeServiceGroup;if(!g.isEmpty()){JSONObject map=RepairDocument.object(d,"line_groups");map.put(item.getItemUuid(),g);d.put("line_groups",map);if(!p(Tpv.activity).edit().putString("draft",d.toString()).commit())throw new IllegalStateException("No se pudo asociar el arreglo");}}}catch(Exception e){throw new IllegalStateException(e);}}
    /**
     * Removes the previous button first so a re-bound row never shows two. No button is added when
     * the module is inactive, the row is not selectable, or the item is missing, deleted, has no
     * article id or has a locked original line. A click sets the service target to this garment's
     * group before opening the services screen, so services chosen there join it through
     * itemAdded.
     */
    public static void lineActions(View row,SellItem item,boolean selectable){if(!(row instanceof LinearLayout))return;LinearLayout rowLayout=(LinearLayout)row;View old=rowLayout.findViewWithTag("repair_services");if(old!=null)rowLayout.removeView(old);if(!RepairModuleEntry.active()||!selectable||item==null||item.isBorrado()||item.getid_articulo()<=0)return;JSONObject originals=RepairDocument.object(get(rowLayout.getContext()),"original_lines");JSONObject old2=originals.optJSONObject(item.getItemUuid());if(old2!=null&&RepairSaleEditor.locked(old2))return;Button b=new Button(rowLayout.getContext());b.setTag("repair_services");b.setText("Añadir más servicios");ClassicModalTheme.button(b);ModalButtonAppearance.apply(b,R.drawable.modern_fn_anadir);rowLayout.addView(b,new LinearLayout.LayoutParams(-1,-2));rowLayout.setVisibility(View.VISIBLE);b.setOnClickListener(v->{serviceTarget(rowLayout.getContext(),groupFor(rowLayout.getContext(),item));rowLayout.getContext().startActivity(new Intent(rowLayout.getContext(),RepairServicesActivity.class).putExtra("garment_name",item.getNombreNormal()));});DemoTargetRegistry.register("repair:add_services",b,"Añadir más servicios");}
}
