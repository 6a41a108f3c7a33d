package pantallas;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.app.R;

import controles.BotoneraWaiters;
import controles.ClassicModalTheme;
import controles.SelectionModalAppearance;
import controles.Tpv;

import functions.DialogFunctions;
import functions.Functions;

import pos.bralato.AppLocaleManager;
import pos.bralato.AppLog;
import pos.bralato.Globals;

/**
 * Shows the waiter buttons. Once the password screen reports success, it hands the selected waiter
 * to Tpv and closes.
 */
public class ScreenSelectWaiter extends Activity {

  String TAG = "ScreenSelectWaiter";

  //1- cargo aquí todos los componentes visuales que usaré
  BotoneraWaiters botoneraWaiters=null;

  //2- cargo también las variables
  private Object padre=null; //Por ahora siempre es nulo el objeto padre

  private LinearLayout linearLayoutBotoneraContainer=null;

  private LinearLayout linearLayoutScreenContainer=null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppLog.d(TAG, "Iniciando");

    //Elimina la barra de título
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  //Oculta la barra de estado

    //Cargo el layout
    AppLocaleManager.setContentView(this, R.layout.screen_select_waiter);

    //Contenedor Paneles de la botonera
    linearLayoutScreenContainer=findViewById(R.id.linearLayoutScreenContainer);

    //3- Cargo el contenedor de esta pantalla, es decir el linearLayout donde se meterán todos los permanentes dinámicos
    linearLayoutBotoneraContainer=findViewById(R.id.linearLayoutBotoneraContainer);

    //4- Creo mi botonera Camareros para esta nueva pantalla
    botoneraWaiters=new BotoneraWaiters(padre,this,linearLayoutBotoneraContainer);

    botoneraWaiters.setRowsCols(Globals.botoneraWaitersRows, Globals.botoneraWaitersCols);

    Globals.screenWaitersIsLoad=true;

    //* Primero se redimensiona y después se carga la lista de camareros, que necesita los anchos y altos ya calculados
    resizeObjects(() -> botoneraWaiters.resizeObjects(() -> botoneraWaiters.Cargar_Lista_Camareros(Tpv.listWaiters)));

  }

  @Override
  protected void onResume() {
    super.onResume();
    AppLog.d(TAG, "onResume");
    // onResume also runs right after onCreate. So the list is reloaded on every return to this
    // screen, unless the password check has just succeeded.
    if (Globals.Ultimo_Estado == Globals.Posicion_Actual.Pedir_Clave_Camarero_OK)
    {
      // Reads the waiter held by the botonera at the time the password was asked.
      Tpv.Camarero_seleccionado(botoneraWaiters.selectedWaiter);

      AppLog.d(TAG, "finish");
      finish();
    }
    else{
      botoneraWaiters.resizeObjects(() -> botoneraWaiters.Cargar_Lista_Camareros(Tpv.listWaiters));
    }
  }

  @Override
  public void onBackPressed() {
    // Leaving needs confirmation. Passing null for the negative action keeps the screen open on
    // "no".
    DialogFunctions.askQuestionWithCallback(this,
            getString(R.string.exit_question_title),
            getString(R.string.exit_screen_question),
            getString(R.string.refund_confirm_annulation_without_refunds_yes),
            getString(R.string.refund_confirm_annulation_without_refunds_no),
            () -> {
              // The flag is cleared and the sale exited before the activity closes.
              Globals.screenWaitersIsLoad=false;

              Tpv.exit_sell();
              super.onBackPressed();
            },
            null);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Also cleared here for closes that do not go through the back confirmation.
    Globals.screenWaitersIsLoad=false;
    AppLog.d(TAG, "onDestroy OK");
  }

  /**
  *   @brief: Method used to resize lineLayout and other objects
  */
  public void resizeObjects (Runnable listener) {
    // Modern and classic styles share one container look. The modal size and the listener are
    // applied in every case.
    if (Globals.useModernButtonStyle(this) || ClassicModalTheme.enabled(this)) {
      SelectionModalAppearance.container(linearLayoutScreenContainer);
    } else {
      Functions.setMarginsToContainer(linearLayoutScreenContainer);
    }
    Functions.setModalSize(TAG, Functions.ModalSizeType.MEDIUM, linearLayoutScreenContainer, listener);
  }

}
