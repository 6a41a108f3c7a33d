/*
 * Activity for choosing a customer for the sale, searching for one, or creating and editing one in
 * an inline form. BotoneraCustomers draws the list from Globals.customerLists, and the screen
 * receives the AsyncCustomerSelect callbacks customerSelected and customerEdit. Saving reads the
 * form and checks the ID number according to Globals.veriFactuActive and the customer-type radio
 * group. It then either calls Tpv.saveCustomer directly, or stores currentCustomer and waits for
 * GlobalProcess.ValidateESCIF to answer through processFinish. loadCurrentSpinnersData refills the
 * country, ID-type and tax-regime spinners, and the notes draft survives activity recreation
 * through the saved instance state.
 */
package pantallas;

import DorroRex.AsyncResponse;

import Pridario.CountryItem;
import Pridario.Customer;
import Pridario.CustomerIDType;
import Pridario.CustomerTaxRegime;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.R;

import controles.BotoneraCustomers;
import controles.ClassicModalTheme;
import controles.ModalButtonAppearance;
import controles.Tpv;

import functions.DialogFunctions;
import functions.Functions;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLocaleManager;
import pos.bralato.AppLog;
import pos.bralato.AsyncCustomerSelect;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.Prefs;

public class screenSelectCustomer extends Activity  implements AsyncCustomerSelect , AsyncResponse {
    String TAG="screenSelectCustomer";
    public Button btn_ok=null;
    private BotoneraCustomers botoneraCustomers=null;
    private Object padre = null;
    private LinearLayout linearLayoutCustomerContainer=null;
    private LinearLayout linearLayoutCustomerAdd =null;
    private LinearLayout layoutCountryCode=null;
    private LinearLayout linearLayoutCustomerType =null;
    private LinearLayout layoutIdTypeCode =null;
    private Customer currentCustomer=null;
    private EditText editTextSearch =null;
    private Button buttonSearch =null;
    private Button button=null;
    private Button buttonNewCustomer=null;
    private Button buttonSaveCustomer=null;
    private Button buttonCancelSaveCustomer = null;
    private TextView customerFormTitle=null;

    /**
     * Id copied into every Customer built on save: reset to 0 by the new-customer button and set
     * to the edited customer's id by customerEdit, so the same form serves both create and update.
     */
    private Integer customerSelectedId=0;
    /**
     * Companion of customerSelectedId: empty for a new customer, the edited customer's uuid
     * otherwise, and copied into the saved Customer the same way.
     */
    private String customerSelectedUuid="";
    private TextView newCustomerTExtNif=null;

    private Spinner spinnerCountry =null;
    private Spinner spinnerIdTypeCode =null;
    private Spinner spinnerTaxRegime =null;
    private ArrayAdapter<CountryItem> adapterCountry= null;
    private ArrayAdapter<CustomerIDType> adapterIDType= null;
    private ArrayAdapter<CustomerTaxRegime> adapterTaxRegime= null;
    private Activity activity=null;
    private AsyncResponse delegate = null;
    /**
     * Notes draft for the customer in the form; kept non-null by updateCustomerNotes and written
     * to the saved instance state so an unsaved edit survives recreation.
     */
    private String customerNotes = "";
    private TextView customerNotesPreview=null;


    /**
     * Single entry point for changing the notes: stores the text (null becomes empty) and
     * refreshes the two-line preview, which shows "Sin notas" when the display form of the notes
     * is empty.
     */
    private void updateCustomerNotes(String notes) {
        customerNotes=(notes==null)?"":notes;
        if(customerNotesPreview!=null)customerNotesPreview.setText(Customer.notesForDisplay(customerNotes).isEmpty()?"Sin notas":Customer.notesForDisplay(customerNotes));
    }
    /**
     * Builds the notes row (button plus preview) in code and inserts it into the customer form, so
     * it must run after linearLayoutCustomerAdd is found.
     */
    private void addCustomerNotesEditor() {
        LinearLayout row=new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Converts 8 dp to pixels; with a density of 2.0 this gives 16 px of padding on each side.
        int pad=Math.round(8*getResources().getDisplayMetrics().density);
        row.setPadding(pad,pad,pad,pad);
        Button notesButton=new Button(this);
        notesButton.setText("Notas del cliente");
        notesButton.setAllCaps(false);
        ClassicModalTheme.button(notesButton);
        ModalButtonAppearance.apply(notesButton,R.drawable.modern_fn_cliente);
        // Opens ScreenGetText with the current notes as default text; request code 7110 is the one
        // onActivityResult matches to take the edited text back.
        notesButton.setOnClickListener(v->startActivityForResult(new Intent(this,ScreenGetText.class).putExtra("title","Notas del cliente").putExtra("defaultValue", Customer.notesForDisplay(customerNotes)).putExtra("returnTextResult",true),7110));
        row.addView(notesButton,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        customerNotesPreview=new TextView(this);customerNotesPreview.setTextSize(16);customerNotesPreview.setMaxLines(2);customerNotesPreview.setEllipsize(TextUtils.TruncateAt.END);customerNotesPreview.setPadding(pad,0,0,0);customerNotesPreview.setTextColor(getResources().getColor(R.color.clr_texto_titulo_familia));
        // Zero width with weight 1 lets the preview take whatever horizontal space the button
        // leaves.
        row.addView(customerNotesPreview,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // Inserts the row just before the form's current last child; with 5 children it goes to
        // index 4, and Math.max keeps an empty form at index 0 instead of -1.
        linearLayoutCustomerAdd.addView(row,Math.max(0, linearLayoutCustomerAdd.getChildCount()-1));
        // Fills the preview from customerNotes, which onCreate may already have restored from the
        // saved state.
        updateCustomerNotes(customerNotes);
    }
    /**
     * Only a RESULT_OK reply to request 7110 with data updates the notes, taken from the "text"
     * extra; a cancelled editor leaves the draft unchanged.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(requestCode==7110&&resultCode==RESULT_OK&&data!=null){updateCustomerNotes(data.getStringExtra("text"));}}
    /**
     * Stores the notes draft under the key that onCreate reads back when savedInstanceState is not
     * null.
     */
    @Override protected void onSaveInstanceState(Bundle out){super.onSaveInstanceState(out);out.putString("customer_notes_draft",customerNotes);}
    /**
     * Builds the screen, wires all button listeners, and loads the list and spinners; the order of
     * the lookups matters because later helpers use the views found first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SaleAuxScreens.register(this);

        AppLog.d( TAG, "Iniciando");
        Prefs.get(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        AppLocaleManager.setContentView(this, R.layout.pantalla_seleccion_clientes);

        LinearLayout root=findViewById(R.id.ly_pantalla_seleccion_clientes);
        // In modern style the first child of the root is centred as a medium modal with the
        // standard margins, and its height is set to match the parent inside the setModalSize
        // callback.
        if(Globals.useModernButtonStyle(this)){
            root.setGravity(Gravity.CENTER);
            LinearLayout panel=(LinearLayout)root.getChildAt(0);
            panel.setPadding(0,0,0,0);
            ViewGroup.MarginLayoutParams panelParams=(ViewGroup.MarginLayoutParams)panel.getLayoutParams();
            int margin=getResources().getDimensionPixelSize(R.dimen.ui_modal_vertical_margin);
            panelParams.setMargins(margin,margin,margin,margin);
            panel.setLayoutParams(panelParams);

            Functions.setModalSize(TAG, Functions.ModalSizeType.MEDIUM, panel, () -> {
                ViewGroup.LayoutParams panelParams1=panel.getLayoutParams();
                panelParams1.height=ViewGroup.LayoutParams.MATCH_PARENT;
                panel.setLayoutParams(panelParams1);
            });
        }else{
            Functions.setMarginsToContainer(root);
        }
        // delegate is this activity, so the asynchronous ValidateESCIF reply comes back through
        // processFinish.
        activity=this;
        delegate=this;

        // Publishes this instance in a global field; onDestroy clears Globals.screeCustomerIsLoad.
        Globals.screeCustomerActivity=this;
        linearLayoutCustomerContainer=this.findViewById(R.id.Lly_Botonera_Clientes);
        linearLayoutCustomerAdd=findViewById(R.id.llyNewCustomer);
        // The draft must be restored before addCustomerNotesEditor so the preview shows it.
        if(savedInstanceState!=null)customerNotes=savedInstanceState.getString("customer_notes_draft","");
        addCustomerNotesEditor();
        // Starts with the form and its parent panel hidden, so the customer list is shown first.
        setCustomerFormVisibility(View.GONE);
        layoutCountryCode=(LinearLayout)findViewById(R.id.layoutCountryCode);
        linearLayoutCustomerType =(LinearLayout)findViewById(R.id.linearLayoutCustomerType);
        layoutIdTypeCode=(LinearLayout)findViewById(R.id.layoutIdTypeCode);
        botoneraCustomers=new BotoneraCustomers(this,linearLayoutCustomerContainer,this);
        buttonNewCustomer=findViewById(R.id.buttonNewCustomer);
        customerFormTitle=findViewById(R.id.customerFormTitle);
        RadioGroup radioGroupCustomerType=findViewById(R.id.radioGroupTipoCliente);
        spinnerCountry =(Spinner)findViewById(R.id.spinnerPais);
        spinnerIdTypeCode=(Spinner)findViewById(R.id.spinnerIdTypeCode);
        spinnerTaxRegime=(Spinner)findViewById(R.id.spinnerTaxRegime);
        newCustomerTExtNif=findViewById(R.id.newCustomerTExtNif);
        // Country lists must be filled before loadCurrentSpinnersData copies them into the
        // adapters.
        Globals.fillCountries();
        // Each adapter starts empty and is filled later by loadCurrentSpinnersData; modern style
        // uses its own layout for the selected item.
        adapterCountry=new ArrayAdapter<>(this, Globals.useModernButtonStyle(this)?R.layout.customer_spinner_selected:android.R.layout.simple_spinner_item,new ArrayList<CountryItem>());
        adapterIDType=new ArrayAdapter<>(this, Globals.useModernButtonStyle(this)?R.layout.customer_spinner_selected:android.R.layout.simple_spinner_item,new ArrayList<CustomerIDType>());
        adapterTaxRegime=new ArrayAdapter<>(this,Globals.useModernButtonStyle(this)?R.layout.customer_spinner_selected: android.R.layout.simple_spinner_item,new ArrayList<CustomerTaxRegime>());
        adapterCountry.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterIDType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterTaxRegime.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountry.setAdapter(adapterCountry);
        spinnerIdTypeCode.setAdapter(adapterIDType);
        spinnerTaxRegime.setAdapter(adapterTaxRegime);
        // Starts the spinners with the first customer type (index 0: the countriesES and
        // customerIDTypeES lists).
        loadCurrentSpinnersData(0);
        // Maps the three radio buttons to the customer types 0, 1 and 2 used by
        // loadCurrentSpinnersData; any other id leaves the spinners as they are.
        radioGroupCustomerType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i){
                    case R.id.radioEsp:
                        loadCurrentSpinnersData(0);
                        break;
                    case R.id.radioEu:
                        loadCurrentSpinnersData(1);
                        break;
                    case R.id.radioExt:
                        loadCurrentSpinnersData(2);
                        break;
                }
            }
        });

        // Switches the screen to create mode: clears the id, uuid, text fields and notes, hides
        // the list and shows the form with the "new customer" title.
        buttonNewCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customerSelectedId=0;
                for(int fieldId:new int[]{R.id.editTextName,R.id.editTextNifCif,R.id.editTextAddress,R.id.editTextLocality,R.id.editTextPostalCode,R.id.editTextProvince,R.id.editTextPhone,R.id.editTextEmail})((EditText)findViewById(fieldId)).setText("");
                updateCustomerNotes("");
                customerSelectedUuid="";
                customerFormTitle.setText(R.string.newCustomerNameTitle);
                setCustomerFormVisibility(View.VISIBLE);
                // Hides the type, ID-type and country sections, then shows them again only when
                // Globals.veriFactuActive is set; in that case the spinners are also reset to type
                // 0.
                linearLayoutCustomerContainer.setVisibility(View.GONE);
                linearLayoutCustomerType.setVisibility(View.GONE);
                layoutIdTypeCode.setVisibility(View.GONE);
                layoutCountryCode.setVisibility(View.GONE);
                if(Globals.veriFactuActive){
                    linearLayoutCustomerType.setVisibility(View.VISIBLE);
                    layoutIdTypeCode.setVisibility(View.VISIBLE);
                    layoutCountryCode.setVisibility(View.VISIBLE);
                    loadCurrentSpinnersData(0);
                }
            }
        });

        buttonCancelSaveCustomer=findViewById(R.id.buttonCancelSaveCustomer);
        // Cancel only hides the form and shows the list again; the fields keep their text until
        // the next new or edit action.
        buttonCancelSaveCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCustomerFormVisibility(View.GONE);
                linearLayoutCustomerContainer.setVisibility(View.VISIBLE);
            }
        });

        buttonSaveCustomer = findViewById(R.id.buttonSaveCustomer);
        // The action row must be styled before applyCustomerFormStyle so the row is already in
        // place when the field styling walks the form.
        applyCustomerFormActionStyle();
        applyCustomerFormStyle();
        // Validates the form and saves the customer, either right away or after remote validation
        // of a Spanish ID; invalid input only marks fields with errors and saves nothing.
        buttonSaveCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editTextName = (EditText)findViewById(R.id.editTextName);
                EditText editTextNifCif = (EditText)findViewById(R.id.editTextNifCif);
                EditText editTextAddress = (EditText)findViewById(R.id.editTextAddress);
                EditText editTextLocality = (EditText)findViewById(R.id.editTextLocality);
                EditText editTextPostalCode = (EditText)findViewById(R.id.editTextPostalCode);
                EditText editTextProvince = (EditText)findViewById(R.id.editTextProvince);
                EditText editTextPhone = (EditText)findViewById(R.id.editTextPhone);
                EditText editTextEmail = (EditText)findViewById(R.id.editTextEmail);
                CountryItem spinnerCountry_item=(CountryItem) spinnerCountry.getSelectedItem();
                CustomerTaxRegime spinnerTaxRegime_item =(CustomerTaxRegime) spinnerTaxRegime.getSelectedItem();
                // A blank ID number switches the ID-type spinner to the "--" entry, if the current
                // list has one, so the checks below treat the customer as having no ID instead of
                // failing it.
                if(editTextNifCif.getText().toString().trim().isEmpty()){
                    for (int idx=0; idx<adapterIDType.getCount();idx++){
                        CustomerIDType item=(CustomerIDType)adapterIDType.getItem(idx);
                        if("--".equals(item.getIdCode())){
                            spinnerIdTypeCode.setSelection(idx);
                            break;
                        }
                    }
                    editTextNifCif.setError(null);
                }
                CustomerIDType spinnerIDTypeCode_item=(CustomerIDType)spinnerIdTypeCode.getSelectedItem();
                AppLog.d(TAG,"Code!"+spinnerIDTypeCode_item.getIdCode());
                boolean valid=true;
                // Without the flag no ID checks run, and only the name is required below.
                if (Globals.veriFactuActive) {
                    AppLog.d(TAG, "Verifactu activo! pais="+spinnerCountry_item.getCountryCode());
                    // The "--" ID type skips all ID checks; only the name check below applies.
                    if (spinnerIDTypeCode_item.getIdCode().equals("--")){
                        AppLog.d(TAG, "Verifactu activo!Factura simplificada");
                    }else {
                        // The customer type comes from the position of the checked radio button
                        // among the group's children, not from its id.
                        int selectedId=radioGroupCustomerType.getCheckedRadioButtonId();
                        View radioButton=findViewById(selectedId);
                        int idx=radioGroupCustomerType.indexOfChild(radioButton);
                        String countryCode=spinnerCountry_item.getCountryCode();
                        String TaxRegime=spinnerTaxRegime_item.getIdCode();
                        // For the first two positions an ID is required and must pass
                        // validateNifPorPais for the selected country.
                        if (idx<2){
                            if (isEmpty(editTextNifCif)){
                                AppLog.d(TAG,"Falta cif no esta el texto!");
                                valid=false;
                            }
                            // When the per-country check fails for "ES", esDniValido gets a second
                            // chance; for example, a number rejected by validateNifPorPais but
                            // accepted by esDniValido keeps valid true. For other countries the
                            // failure is final.
                            if(!Globals.validateNifPorPais(countryCode,editTextNifCif.getText().toString().trim())){
                                AppLog.d(TAG,"Validacion nif error");
                                if (spinnerCountry_item.getCountryCode().equals("ES")) {
                                    if (!Globals.esDniValido(editTextNifCif.getText().toString())) {
                                        AppLog.d(TAG, "DNI NO VALIDO!");
                                        editTextNifCif.setError(activity.getResources().getString(R.string.error_DNI_NIF_no_valido));
                                        editTextNifCif.requestFocus();
                                        valid=false;
                                    }
                                }else{
                                    AppLog.d(TAG, "NIF NO VALIDO y no es de españa!");
                                    editTextNifCif.setError(activity.getResources().getString(R.string.error_nif_no_valido));
                                    editTextNifCif.requestFocus();
                                    valid=false;
                                }
                            }
                            // A valid Spanish customer is not saved here: currentCustomer is built
                            // and kept, ValidateESCIF is started, and the return skips the direct
                            // save, so processFinish does the save. Valid customers from other
                            // countries fall through to the direct save below.
                            if (valid && spinnerCountry_item.getCountryCode().equals("ES")) {
                                currentCustomer=new Customer();
                                currentCustomer.setCustomerId(customerSelectedId);
                                currentCustomer.setCustomerUuid(customerSelectedUuid);
                                currentCustomer.setCountryCode(spinnerCountry_item.getCountryCode());
                                currentCustomer.setVeriFactuValid(valid && !"--".equals(spinnerIDTypeCode_item.getIdCode()));
                                currentCustomer.setiDTypeCode(spinnerIDTypeCode_item.getIdCode());
                                currentCustomer.setCustomerName(editTextName.getText().toString().trim());
                                currentCustomer.setCustomerNifCif(editTextNifCif.getText().toString().trim());
                                currentCustomer.setCustomerAddress(editTextAddress.getText().toString().trim());
                                currentCustomer.setCustomerLocality(editTextLocality.getText().toString().trim());
                                currentCustomer.setCustomerPostalCode(editTextPostalCode.getText().toString().trim());
                                currentCustomer.setCustomerProvince(editTextProvince.getText().toString().trim());
                                currentCustomer.setCustomerPhone(editTextPhone.getText().toString().trim());
                                currentCustomer.setCustomerEmail(editTextEmail.getText().toString().trim());
                                currentCustomer.setCustomerNotes(customerNotes);
                                currentCustomer.setTaxRegime(TaxRegime);
                                GlobalProcess.ValidateESCIF(activity,delegate,editTextNifCif.getText().toString().trim(),editTextName.getText().toString().trim(),spinnerIDTypeCode_item.getIdCode(),countryCode);
                                return;
                            }
                        }else {
                            // For the third position only a non-blank ID and a non-empty country
                            // code are needed; the ID format is not checked.
                            if (isEmpty(editTextNifCif))valid=false;
                            if (countryCode.equals(""))valid=false;
                        }
                    }
                }
                // The name is always required, and isEmpty runs last, so an empty name takes the
                // focus from any earlier field error.
                if (isEmpty(editTextName))valid=false;

                if (valid) {
                    currentCustomer=new Customer();
                    currentCustomer.setCustomerId(customerSelectedId);
                    currentCustomer.setCustomerUuid(customerSelectedUuid);
                    currentCustomer.setCountryCode(spinnerCountry_item.getCountryCode());
                    // The ID type here is never "--" when an ID was checked, but "--" customers
                    // still save, only with this flag false.
                    currentCustomer.setVeriFactuValid(valid && !"--".equals(spinnerIDTypeCode_item.getIdCode()));
                    currentCustomer.setiDTypeCode(spinnerIDTypeCode_item.getIdCode());
                    currentCustomer.setCustomerName(editTextName.getText().toString().trim());
                    currentCustomer.setCustomerNifCif(editTextNifCif.getText().toString().trim());
                    currentCustomer.setCustomerAddress(editTextAddress.getText().toString().trim());
                    currentCustomer.setCustomerLocality(editTextLocality.getText().toString().trim());
                    currentCustomer.setCustomerPostalCode(editTextPostalCode.getText().toString().trim());
                    currentCustomer.setCustomerProvince(editTextProvince.getText().toString().trim());
                    currentCustomer.setCustomerPhone(editTextPhone.getText().toString().trim());
                    currentCustomer.setCustomerEmail(editTextEmail.getText().toString().trim());
                    currentCustomer.setCustomerNotes(customerNotes);
                    currentCustomer.setTaxRegime(spinnerTaxRegime_item.getIdCode());
                    Tpv.saveCustomer(currentCustomer);
                }

            }

            // Returns true for blank or whitespace-only text; as a side effect it shows the
            // required-field error and moves the focus to that field.
            private boolean isEmpty(EditText editText) {
                if (editText.getText().toString().trim().isEmpty()){
                    editText.setError(activity.getResources().getString(R.string.error_campo_obligado));
                    editText.requestFocus();
                    return true;
                }
                return false;
            }
        });

        editTextSearch =linearLayoutCustomerContainer.findViewById(R.id.txt_cliente);
        buttonSearch=linearLayoutCustomerContainer.findViewById(R.id.buttonSearchCustomer);
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the search box text to Tpv.searchCustomersInServer together with the fixed
                // value 10; this listener does not touch the list itself.
                Tpv.searchCustomersInServer(String.valueOf(editTextSearch.getText()),10);
            }
        });
        button=findViewById(R.id.boton);
        button.setVisibility(View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLog.d(TAG,"Pulsado boton!");
                AppLog.d(TAG,"Estado: "+linearLayoutCustomerType.getVisibility());
                linearLayoutCustomerType.setVisibility(View.GONE);
            }
        });
        // Fills the list from the shared Globals.customerLists; onResume and onNewIntent reload it
        // from the same source.
        botoneraCustomers.loadCustomerList(Globals.customerLists);

        if(Globals.useModernButtonStyle(this)) {
            // In modern style the whole root is then sized as a full modal and stretched to match
            // its parent in both directions.
            Functions.setModalSize(TAG, Functions.ModalSizeType.FULL, root, () -> {
                ViewGroup.LayoutParams lp = root.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                root.setLayoutParams(lp);
            });
        }
        AppLog.d( TAG, "fini inicio clientes");
    }

    /**
     * Shows or hides the form together with its parent view, so no empty panel stays on screen
     * when the form is hidden.
     */
    private void setCustomerFormVisibility(int visibility){
        linearLayoutCustomerAdd.setVisibility(visibility);
        ((View)linearLayoutCustomerAdd.getParent()).setVisibility(visibility);
    }

    /**
     * Selects the first adapter item whose code equals value, comparing CountryItem by country
     * code and CustomerTaxRegime or CustomerIDType by id code. Items of other types are skipped,
     * and if nothing matches, or value is null, the current selection stays.
     */
    public static void selectSpinner(Spinner spinner, ArrayAdapter<?> adapter, String value) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof CountryItem) {
                CountryItem countryItem = (CountryItem) item;
                if (countryItem.getCountryCode().equals(value)) {
                    spinner.setSelection(i);
                    break;
                }
            }else if (item instanceof CustomerTaxRegime) {
                CustomerTaxRegime regimeItem = (CustomerTaxRegime) item;
                if (regimeItem.getIdCode().equals(value)) {
                    spinner.setSelection(i);
                    break;
                }
            }else if (item instanceof CustomerIDType) {
                CustomerIDType idTypeItem = (CustomerIDType) item;
                if (idTypeItem.getIdCode().equals(value)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Refills the spinners for customer type 0, 1 or 2 (the ES, EU and NoEU lists in Globals) and
     * sets the matching ID label; the tax regime list is the same for every type.
     */
    private void loadCurrentSpinnersData(int tipoCliente){
        adapterTaxRegime.clear();
        adapterTaxRegime.addAll(Globals.customerTypeRegime);
        // Any value other than 0, 1 or 2 refreshes only the tax regimes and leaves the country and
        // ID-type adapters and the label unchanged.
        switch (tipoCliente){
            case 0:
                newCustomerTExtNif.setText(getResources().getString(R.string.newCustomerNifCif));
                layoutCountryCode.setVisibility(View.VISIBLE);
                adapterCountry.clear();
                adapterCountry.addAll(Globals.countriesES);
                // The adapter is attached again after being refilled, so the spinner shows the new
                // list.
                spinnerCountry.setAdapter(adapterCountry);
                adapterIDType.clear();
                adapterIDType.addAll(Globals.customerIDTypeES);
                spinnerIdTypeCode.setAdapter(adapterIDType);
                break;
            case 1:
                newCustomerTExtNif.setText(getResources().getString(R.string.newCustomerNifID));
                adapterCountry.clear();
                adapterCountry.addAll(Globals.countriesEU);
                spinnerCountry.setAdapter(adapterCountry);
                layoutCountryCode.setVisibility(View.VISIBLE);
                adapterIDType.clear();
                adapterIDType.addAll(Globals.customerIDTypeEU);
                spinnerIdTypeCode.setAdapter(adapterIDType);
                break;
            case 2:
                newCustomerTExtNif.setText(getResources().getString(R.string.newCustomerNifID));
                adapterCountry.clear();
                adapterCountry.addAll(Globals.countriesNoEU);
                spinnerCountry.setAdapter(adapterCountry);
                layoutCountryCode.setVisibility(View.VISIBLE);
                adapterIDType.clear();
                adapterIDType.addAll(Globals.customerIDTypeNoEU);
                spinnerIdTypeCode.setAdapter(adapterIDType);
                break;
        }

    }

    /**
     * Each return to the screen reloads the list from Globals.customerLists and shows the type,
     * ID-type and country sections only while Globals.veriFactuActive is set.
     */
    @Override
    protected void onResume()
    {
        super.onResume();


        AppLog.d( TAG, "onResume");

        botoneraCustomers.loadCustomerList(Globals.customerLists);
        linearLayoutCustomerType.setVisibility(View.GONE);
        layoutIdTypeCode.setVisibility(View.GONE);
        layoutCountryCode.setVisibility(View.GONE);

        if(Globals.veriFactuActive){
            linearLayoutCustomerType.setVisibility(View.VISIBLE);
            layoutIdTypeCode.setVisibility(View.VISIBLE);
            layoutCountryCode.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Unregisters the screen and resets the Globals.screeCustomerIsLoad flag.
     */
    @Override
	protected void onDestroy() {
        SaleAuxScreens.unregister(this);

		super.onDestroy();

		Globals.screeCustomerIsLoad = false;

		AppLog.d( TAG, "onDestroy OK");
	}

    @Override
    public void onPause() {
        super.onPause();

        AppLog.d( TAG, "onpause OK");
    }

    /**
     * Reacts only to a "function" extra equal to "customersReady": it reloads the list from the
     * globals, closes the form and shows the list again. Other intents are only logged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.d(TAG, "onNewIntent: Recibiendo datos nuevos");

        if (intent != null) {
            if (intent.hasExtra("function")) {
            String receivedMessage = intent.getStringExtra("function");
                if(receivedMessage.equals("customersReady")){
                    AppLog.d(TAG, "Datos recibidos en screenSelectCustomer: " + receivedMessage);
                    botoneraCustomers.loadCustomerList(Globals.customerLists);
                    setCustomerFormVisibility(View.GONE);
                    linearLayoutCustomerContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }



    /**
     * Acts only when the launching intent set "returnCustomerResult"; it then returns the
     * customer's id and name as RESULT_OK and closes the screen. Without that extra a selection
     * does nothing here.
     */
    @Override
    public void customerSelected(Customer customer) {
        if(getIntent().getBooleanExtra("returnCustomerResult", false)){
            setResult(RESULT_OK, new Intent().putExtra("customer_id", customer.getCustomerId()).putExtra("customer_name", customer.getCustomerName()));
            finish();
            return;
        }
    }

    /**
     * Loads an existing customer into the form in edit mode, keeping its id and uuid so the save
     * updates that customer, then hides the list.
     */
    @Override
    public void customerEdit(Customer customer) {
        EditText editTextName=findViewById(R.id.editTextName);
        EditText editTextNifCif=findViewById(R.id.editTextNifCif);
        EditText editTextAddress=findViewById(R.id.editTextAddress);
        EditText editTextLocality=findViewById(R.id.editTextLocality);
        EditText editTextPostalCode=findViewById(R.id.editTextPostalCode);
        EditText editTextProvince=findViewById(R.id.editTextProvince);
        EditText editTextPhone=findViewById(R.id.editTextPhone);
        EditText editTextEmail=findViewById(R.id.editTextEmail);

        customerSelectedId=customer.getCustomerId();
        customerSelectedUuid=customer.getCustomerUuid();
        customerFormTitle.setText(R.string.editCustomerTitle);
        editTextName.setText(customer.getCustomerName());
        editTextNifCif.setText(customer.getCustomerNifCif());
        editTextAddress.setText(customer.getCustomerAddress());
        editTextLocality.setText(customer.getCustomerLocality());
        editTextPostalCode.setText(customer.getCustomerPostalCode());
        editTextProvince.setText(customer.getCustomerProvince());
        editTextPhone.setText(customer.getCustomerPhone());
        editTextEmail.setText(customer.getCustomerEmail());
        updateCustomerNotes(customer.getCustomerNotes());

        // Matching uses whatever the adapters hold for the type loaded last; a code missing from
        // those lists leaves that spinner's selection unchanged, and the radio group is not
        // changed.
        selectSpinner(spinnerCountry,adapterCountry,customer.getCountryCode());
        selectSpinner(spinnerIdTypeCode,adapterIDType,customer.getiDTypeCode());
        selectSpinner(spinnerTaxRegime,adapterTaxRegime,customer.getTaxRegime());

        setCustomerFormVisibility(View.VISIBLE);
        linearLayoutCustomerContainer.setVisibility(View.GONE);
    }

    /**
     * Modern style only: gives the form panel the rounded modal background, styles the fields and
     * title, and switches the spinner drop-downs to the custom row layout.
     */
    private void applyCustomerFormStyle(){
        if(!Globals.useModernButtonStyle(this)) return;
        View panel=(View)linearLayoutCustomerAdd.getParent();
        panel.setBackgroundResource(R.drawable.modern_kitchen_modal_bg);
        panel.setClipToOutline(true);
        // Background color 0 is fully transparent, so the parent's rounded background shows
        // through.
        linearLayoutCustomerAdd.setBackgroundColor(0);
        linearLayoutCustomerAdd.setPadding(dp(12),dp(12),dp(12),dp(12));
        styleCustomerFields(linearLayoutCustomerAdd);
        customerFormTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,customerFormTitle.getResources().getDimension(R.dimen.ui_type_title_20sp));
        customerFormTitle.setTextColor(getResources().getColor(R.color.ui_header_text));
        customerFormTitle.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
        customerFormTitle.setPadding(dp(12),dp(16),dp(12),dp(16));
        adapterCountry.setDropDownViewResource(R.layout.customer_spinner_dropdown);
        adapterIDType.setDropDownViewResource(R.layout.customer_spinner_dropdown);
        adapterTaxRegime.setDropDownViewResource(R.layout.customer_spinner_dropdown);
    }

    /**
     * Recursively styles inputs, spinners and labels under group; in portrait it also stacks each
     * two-child row (a label followed by an EditText or Spinner) vertically, with full width and a
     * 6 dp gap.
     */
    private void styleCustomerFields(ViewGroup group){
        boolean horizontal=Globals.opt_montar_pantalla_horizontal;
        for(int i=0;i<group.getChildCount();i++){
            View child=group.getChildAt(i);
            if(child instanceof ViewGroup){
                // The customerFormActions row is excluded so the action buttons stay side by side.
                if(!horizontal && child instanceof LinearLayout && child.getId()!=R.id.customerFormActions){
                    ViewGroup row=(ViewGroup)child;
                    if(row.getChildCount()==2 && row.getChildAt(0) instanceof TextView && (row.getChildAt(1) instanceof EditText || row.getChildAt(1) instanceof Spinner)){
                        LinearLayout layout=(LinearLayout)child;
                        layout.setOrientation(LinearLayout.VERTICAL);
                        for(int j=0;j<2;j++){
                            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.bottomMargin=dp(6);
                            layout.getChildAt(j).setLayoutParams(params);
                        }
                    }
                }
                // A Spinner is itself a ViewGroup, so the recursion skips it to leave its item
                // views alone.
                if(!(child instanceof Spinner)) styleCustomerFields((ViewGroup)child);
            }
            // EditText is checked before TextView because it is a subclass; buttons are left out
            // of the label styling.
            if(child instanceof EditText){
                EditText edit=(EditText)child;
                edit.setBackgroundResource(R.drawable.modern_text_input_bg);
                edit.setTextColor(getResources().getColor(R.color.autonopos_text));
                edit.setHintTextColor(getResources().getColor(R.color.autonopos_text_muted));
                edit.setTextSize(TypedValue.COMPLEX_UNIT_PX,edit.getResources().getDimension(R.dimen.ui_type_body_16sp));
                edit.setMinHeight(dp(48));
                edit.setPadding(dp(12),dp(10),dp(12),dp(10));
            }else if(child instanceof Spinner){
                child.setBackgroundResource(R.drawable.modern_text_input_bg);
                child.setMinimumHeight(dp(52));
            }else if(child instanceof TextView && !(child instanceof Button)){
                TextView text=(TextView)child;
                text.setTextColor(getResources().getColor(R.color.autonopos_text));
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.ui_type_body_16sp));
            }
        }
    }

    /**
     * Puts Cancel first and Save last in the action row, but only when both are direct children of
     * it, and then styles both buttons.
     */
    private void applyCustomerFormActionStyle(){
        LinearLayout row=(LinearLayout)findViewById(R.id.customerFormActions);
        if(row!=null && buttonCancelSaveCustomer.getParent()==row && buttonSaveCustomer.getParent()==row){
            row.removeView(buttonCancelSaveCustomer);row.addView(buttonCancelSaveCustomer,0);
            row.removeView(buttonSaveCustomer);row.addView(buttonSaveCustomer);
        }
        boolean modern=Globals.useModernButtonStyle(this);
        styleCustomerFormButton(buttonSaveCustomer,R.drawable.ok,modern);
        styleCustomerFormButton(buttonCancelSaveCustomer,R.drawable.cancelar,modern);
    }

    /**
     * Sizes a form button to share the row equally (width 0, weight 1, 58 dp high) and applies the
     * modern or classic background; only the classic style shows the 28 dp icon on the left.
     */
    private void styleCustomerFormButton(Button button,int iconResource,boolean modern){
        if(button==null)return;
        android.view.ViewGroup.LayoutParams rawParams=button.getLayoutParams();
        if(rawParams instanceof LinearLayout.LayoutParams){
            LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)rawParams;
            params.width=0;
            params.height=dp(58);
            params.weight=1f;
            params.setMargins(dp(4),dp(4),dp(4),dp(4));
            button.setLayoutParams(params);
        }
        button.setBackgroundResource(modern?R.drawable.modern_rounded_nav_button_bg:R.drawable.classic_bottom_action_button);
        button.setTextColor(getResources().getColor(R.color.colorGlobalTitleText));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,button.getResources().getDimension(R.dimen.ui_type_action_17sp));
        button.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setPadding(dp(12),0,dp(12),0);
        button.setStateListAnimator(null);
        Drawable icon=getResources().getDrawable(iconResource);
        int iconSize=dp(28);
        icon.setBounds(0,0,iconSize,iconSize);
        if(modern){
            button.setCompoundDrawables(null,null,null,null);
        }else{
            button.setCompoundDrawables(icon,null,null,null);
            button.setCompoundDrawablePadding(dp(10));
        }
    }
    /**
     * Converts dp to whole pixels; for example, with a density of 1.5, dp(12) gives 18.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    public void redimensionar_pantalla(){

    }

    /**
     * Handles the ValidateESCIF reply for currentCustomer, which was built just before the call.
     * Only a successful call whose JSON has an "error" key is acted on. Anything else saves
     * nothing.
     */
    @Override
    public void processFinish(String process, Boolean success, String output) {
        AppLog.d( TAG, "processFinish" + process);
        AppLog.d( TAG, "processOk" + success);
        AppLog.d( TAG, "output" + output);
        // A failed call is ignored and saves nothing.
        if (success) {
            try {
                JSONObject validationResponse = new JSONObject(output);
                if(validationResponse.has("error")){
                // Reached only when the reply has an "error" key; "valid" decides between saving
                // and showing an error.
                boolean valid=validationResponse.getBoolean("valid");
                    if (valid) {
                        // When the returned name equals the entered name, the customer is saved
                        // unchanged.
                        if (currentCustomer.getCustomerName().equals(validationResponse.getString("name"))){
                            // guardamos el cliente
                            Tpv.saveCustomer(currentCustomer);
                            return;
                        }
                        // Se guarda con el nombre devuelto por la validación
                        currentCustomer.setCustomerName(validationResponse.getString("name"));
                        Tpv.saveCustomer(currentCustomer);
                    }else{
                        // An invalid reply saves nothing and shows the server's "description" when
                        // present, or the generic validation message otherwise.
                        if (validationResponse.has("description")){
                            DialogFunctions.InfoDialog(activity,getString(R.string.generic_error_title),validationResponse.getString("description"));
                        }else {
                            DialogFunctions.InfoDialog(activity,getString(R.string.generic_error_title), getString(R.string.customer_validation_error));
                        }
                    }
                }
            } catch (JSONException e) {
                // Malformed output, or a missing "valid" or "name" field, ends up here and shows
                // the generic validation error.
                DialogFunctions.InfoDialog(activity,getString(R.string.generic_error_title), getString(R.string.customer_validation_error));
            }
        }
    }
}
