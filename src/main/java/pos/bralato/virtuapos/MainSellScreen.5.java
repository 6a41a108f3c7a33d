package pos.bralato.virtuapos;

import DorroRex.AsyncResponse;

import Pridario.SellItem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import controles.AsyncTPVCallBack;
import controles.RepairModuleEntry;
import controles.Tpv;

import functions.DialogFunctions;

import org.json.JSONException;
import org.json.JSONObject;

import pantallas.SaleAuxScreens;
import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.DiagnosticLog;
import pos.bralato.Globals;
import pos.bralato.improuter.ImpRouterPendingCommands;
import pos.bralato.localsync.CloudTableCableIndicator;
import pos.bralato.localsync.TableLocalSyncManager;
import pos.bralato.tablelayout.TpvGroupChange;
import pos.bralato.testcontrol.TestModalRegistry;

public class MainSellScreen extends Activity implements AsyncResponse, AsyncTPVCallBack {
	private static String TAG=MainSellScreen.class.getSimpleName();

	boolean bound ;
	private boolean ver_log = true;

	private AlertDialog remoteTableClosingDialog = null;
	private final Handler cableIndicatorFlashHandler = new Handler(Looper.getMainLooper());
	private LinearLayout lly_botonera_botones_totales = null;
	private LinearLayout lly_botonera_aditivos = null;
	private LinearLayout lly_botonera_articulos = null;
	private LinearLayout lly_botonera_funciones = null;
	private LinearLayout linearLayoutShowTablesScreenContainer = null;
	private LinearLayout lly_botonera_Tyc = null;
	private LinearLayout lly_pad_numerico = null;
	private LinearLayout buttonImpRouterErrors = null;
	private TextView textImpRouterErrors = null;
	private LinearLayout buttonDelete = null;
	private LinearLayout buttonShowNumericPad = null;
	private LinearLayout buttonToggleFunctions = null;
	private LinearLayout buttonSubtotal = null;
	private LinearLayout buttonTotal = null;


	private static String equipoFinal(String equipo) {
		if (equipo == null || equipo.trim().equals("")) {
			return Tpv.activity.getString(R.string.ui_other_terminal);
		}
		return equipo;
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppLog.d(TAG, "ServiceConnection:onServiceDisconnected:onStart");
		startService(new Intent(this, MessengerService.class));
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopTableSyncEscapeIndicator();
		// Unbind from the service
		if (bound) {
			unbindService(mConnection);
			bound = false;
		}
		AppLog.e(TAG, "ServiceConnectio:onServiceDisconnectedononStop");
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		AppLog.d(TAG, "onDestroy");
		DiagnosticLog.i(TAG, "SELL_SCREEN_DESTROY db=" + DiagnosticLog.databaseState(DatabaseProvider.get()));
		stopTableSyncEscapeIndicator();
		cableIndicatorFlashHandler.removeCallbacks(cableIndicatorFlashRunnable);
		CloudTableCableIndicator.clearWatcher(cloudCableWatcher);
		TableLocalSyncManager.clearRemoteTableCloseListener(tableSyncRemoteCloseListener);
		TableLocalSyncManager.clearOpenedTableCloudSyncListener(tableSyncOpenedTableCloudListener);
		Tpv.TPV_Iniciada=false;
		Tpv.releaseScreenReferences(MainSellScreen.this);
		if (ver_log) {
			AppLog.d(TAG, "onDestroy: la base de datos compartida permanece abierta");
		}


	}
    @Override
    protected void onNewIntent(Intent intentz) {
        super.onNewIntent(intentz);
        setIntent(intentz);
		AppLog.d(TAG, "onNewIntent android_idtpv=" + Globals.android_idtpv);
		if (deepLinkingLogic()) {
			AppLog.d(TAG, "onNewIntent Vuelta de un pago!");
		} else {
			AppLog.d(TAG, "onNewIntent android_uuid");
		}
    }

	private long sellScreenPausedAtTms = 0;

	@Override
	protected void onPause() {
		super.onPause();
		sellScreenPausedAtTms = System.currentTimeMillis();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		TpvGroupChange.restoreOpenSale();
	}

	@Override
	protected void onResume() {
		super.onResume();
		RepairModuleEntry.restore(this);

		// Actualizar los precios mostrados en los botones de artículos
		if (Tpv.botoneraItems != null) {
			Tpv.botoneraItems.refreshButtonPrices();
		}


		if (TpvGroupChange.isBlocked()) {
			startActivity(new Intent(MainSellScreen.this, MainActivity.class));
			return;
		}

		AppLog.d(TAG, "onResume android_idtpv=" + Globals.android_idtpv);

		// Al volver tras más de un minuto en pausa, solicitar revisión de las mesas.
		if (sellScreenPausedAtTms > 0) {
			long msPaused = System.currentTimeMillis() - sellScreenPausedAtTms;
			if (msPaused > 60000) {
				TableLocalSyncManager.reviewOnWake(this, "resume_after_" + msPaused / 1000 + "s");
			}
		}

		TableLocalSyncManager.setRemoteTableCloseListener(tableSyncRemoteCloseListener);
		TableLocalSyncManager.setOpenedTableCloudSyncListener(tableSyncOpenedTableCloudListener);
		CloudTableCableIndicator.setWatcher(cloudCableWatcher);
		startTableSyncEscapeIndicator();
		Tpv.applyConfiguredVisorQuickActionsLayout();
		// Restaurar el estado del visor al volver a primer plano.
		restoreVisorAfterResume();
		refreshImpRouterErrorButton();

		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

		decorView.setSystemUiVisibility(uiOptions);

		boolean Globals_horizontal = Globals.opt_montar_pantalla_horizontal;

    }

	private void handleOpenedTableCloudUpdated(final int mesaId) {
		final int currentMesaId = getCurrentOpenTableNumber();
		if (currentMesaId != mesaId) return;
		DialogFunctions.InfoDialogWithCallbackNamed(
				this,
				this.getString(R.string.local_table_sync_opened_table_updated_title),
				this.getString(R.string.local_table_sync_opened_table_updated_message, String.valueOf(mesaId)),
				new Runnable() {
					@Override
					public void run() {
						if (getCurrentOpenTableNumber() != mesaId) return;
						Tpv.Pulsado_Escape();
						Handler handler = new Handler(Looper.getMainLooper());
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Tpv.Pulsado_Mesa(mesaId);
							}
						}, 600);
					}
				},
				"sync_notice");
	}

	private void handleTableAdvisoryOpenByOther(final int mesaId, String equipoOrigen) {
		int currentMesaId = getCurrentOpenTableNumber();
		if (mesaId <= 0 || currentMesaId != mesaId) return;
		final String equipoFinal = (equipoOrigen == null || equipoOrigen.trim().equals("")) ? getString(R.string.ui_other_terminal) : equipoOrigen;
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate (R.layout.dialog_table_sync_lock, null);
		TextView title = (TextView) dialogView.findViewById(R.id.dialogTableSyncLockTitle);
		TextView message = (TextView) dialogView.findViewById(R.id.dialogTableSyncLockMessage);
		final Button enter = (Button) dialogView.findViewById(R.id.dialogTableSyncLockEnter);
		final Button closeRemote = (Button) dialogView.findViewById(R.id.dialogTableSyncLockCloseRemote);
		final Button cancel = (Button) dialogView.findViewById(R.id.dialogTableSyncLockCancel);
		DialogFunctions.applyTableSyncLockStyle(this, dialogView);
		title.setText(getString(R.string.local_table_sync_lock_title));
		message.setText(getString(R.string.local_table_sync_lock_message, String.valueOf(mesaId), equipoFinal));
		final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this, R.style.CustomDialogStyle)
				.setView(dialogView)
				.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		closeRemote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				TableLocalSyncManager.forceClaimAdvisoryOnCloudAsync(MainSellScreen.this, mesaId, Tpv.currentSell == null ? 0 : Tpv.currentSell.getVenta_mesa_subtipo());
				DialogFunctions.showToastLong(MainSellScreen.this, getString(R.string.local_table_sync_remote_close_sent, equipoFinal));
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Tpv.Pulsado_Escape();
			}
		});
		TestModalRegistry.register("advisory_lock", enter, closeRemote, cancel);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				TestModalRegistry.clear("advisory_lock");
			}
		});
		dialog.show();
	}

	private void handleTableLeaveRequested(final int mesaId, String equipoOrigen) {
		int currentMesaId = getCurrentOpenTableNumber();
		if (mesaId <= 0 || currentMesaId != mesaId) return;
		final String equipoFinal = equipoFinal(equipoOrigen);
		DialogFunctions.InfoDialogWithCallbackNamed(
				this,
				getString(R.string.local_table_sync_lock_title),
				getString(R.string.table_leave_requested_message, mesaId, equipoFinal),
				new Runnable() {
					@Override
					public void run() {
						if (getCurrentOpenTableNumber() != mesaId) return;
						Tpv.Pulsado_Escape();
					}
				},
				"leave_notice");
	}

	private void handleRemoteTableClosingStarted(int mesaId, String equipoOrigen) {
		int currentMesaId = getCurrentOpenTableNumber();
		if (mesaId <= 0 || currentMesaId != mesaId) return;

		final String equipoFinal = (equipoOrigen == null || equipoOrigen.trim().equals("")) ? getString(R.string.ui_other_pos) : equipoOrigen;
		int removidos = 0;
		try {
			if (Tpv.currentSell != null && Tpv.currentSell.mis_Articulos != null) {
				for (int i = Tpv.currentSell.mis_Articulos.size() - 1; i >= 0; i--) {
					SellItem it = Tpv.currentSell.mis_Articulos.get(i);
					if (it == null || it.getIdd() == 0) {
						Tpv.currentSell.mis_Articulos.remove(i);
						removidos++;
					}
				}
			}
		} catch (Exception e) {
			AppLog.e(TAG, "Cannot discard unsent lines on remote closing table=" + mesaId, e);
		}

		AppLog.d(TAG, "TABLE_SYNC_REMOTE_CLOSING_STARTED_DISCARD table=" + mesaId
				+ " requester=" + equipoFinal
				+ " discardedUnsent=" + removidos);
		Tpv.Pulsado_Escape();
		final String msg = getString(R.string.local_table_sync_remote_closing_discard_message, equipoFinal, String.valueOf(mesaId));
		DialogFunctions.InfoDialog(this, getString(R.string.local_table_sync_remote_closing_title), msg);
	}

	private void dismissRemoteTableClosingDialog() {
		if (remoteTableClosingDialog != null) {
			try {
				if (remoteTableClosingDialog.isShowing()) remoteTableClosingDialog.dismiss();
			} catch (Exception ignored) {
			}
			remoteTableClosingDialog = null;
		}
	}

	private void handleRemoteTableCloseRequest(int mesaId, String equipoOrigen, String sourceDeviceId) {
		dismissRemoteTableClosingDialog();

		int currentMesaId = getCurrentOpenTableNumber();
		String equipoFinal = (equipoOrigen == null || equipoOrigen.trim().equals("")) ? getString(R.string.ui_other_pos) : equipoOrigen;

		if (mesaId > 0 && currentMesaId == mesaId) {
			AppLog.d(TAG, "TABLE_SYNC_REMOTE_CLOSE_EXECUTE table=" + mesaId + " requester=" + equipoFinal + " host=" + sourceDeviceId);
			DialogFunctions.showToastLong(
					this,
					getString(R.string.local_table_sync_remote_close_received, equipoFinal, String.valueOf(mesaId))
			);
			SaleAuxScreens.closeAll("remote_table_close_" + mesaId);
			Tpv.Pulsado_Escape();
			resizeMainScreen();
		} else {
			AppLog.d(TAG, "TABLE_SYNC_REMOTE_CLOSE_IGNORED table=" + mesaId + " currentTable=" + currentMesaId + " requester=" + equipoFinal + " host=" + sourceDeviceId);
			if (currentMesaId == 0 && mesaId > 0) {
				TableLocalSyncManager.releaseTableLock(this, mesaId);
			}
		}

	}

	private int getCurrentOpenTableNumber() {
		if (Tpv.currentSell == null || !Tpv.currentSell.isVenta_mesa()) return 0;
		try {
			return Integer.valueOf(String.valueOf(Tpv.currentSell.getVenta_mesa_numero()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Si hay visor, lo desbloquea y lo vuelve a mostrar; si no, oculta
	 * las acciones rápidas del visor.
	 */
	private void restoreVisorAfterResume() {
		if (Tpv.mi_visor != null) {
			Globals.visorFunctionBlocked = false;
			Tpv.pulsado_visor(false);
		} else {
			// Sin visor disponible en esta sesión: ocultar las acciones rápidas del visor.
			Tpv.setConfiguredVisorQuickActionsVisible(false);
		}
	}

	public void refreshImpRouterErrorButton() {
		if (buttonImpRouterErrors == null) return;
		int blocks = ImpRouterPendingCommands.countErrorBlocks();
		if (blocks > 0) {
			buttonImpRouterErrors.setVisibility(View.VISIBLE);
			if (textImpRouterErrors != null) {
				textImpRouterErrors.setText(getString(R.string.improuter_pending_count, blocks));
			}
			// Mientras haya cola en error, se reintenta el envío automáticamente
			ImpRouterPendingCommands.startAutoRetry(this);
		} else {
			buttonImpRouterErrors.setVisibility(View.GONE);
		}
	}

	/***************************************************
	 * Procesa el retorno de una app de pago externa recibido por deep link.
	 * Devuelve true si el intent traía datos.
	 * ***************************************************/
    public Boolean deepLinkingLogic() {

		AppLog.d(TAG, "Proceso pago recepcion");
		Double importe = 0.0;


		Boolean result=false;
        Intent intent = this.getIntent();

		Uri data = intent.getData();

		if(data != null){
			result=true;
			AppLog.d(TAG, "REcepcion de datos:"+data);
			if("payment".equals(data.getQueryParameter("app"))) {
				AppLog.d(TAG, "REcepcion de datos:"+data.getQueryParameter("data"));
				JSONObject jo_data;

				try {
					jo_data = new JSONObject(data.getQueryParameter("data"));

					try {
						if(jo_data.getString("resultCode").equals("0")){
							AppLog.d(TAG, "REcepcion de datos OK resultCode=0:"+jo_data.getString("ticket"));


							JSONObject jo_ticket = new JSONObject(jo_data.getString("ticket"));
							AppLog.d(TAG, "REcepcion de datos OK Ticket:"+String.valueOf(jo_ticket.length()));

							// El importe llega en céntimos
							importe =Double.valueOf(jo_ticket.getString("Amount"))/100;
							AppLog.d(TAG, "REcepcion de datos OK amount:");

							Tpv.currentSell.addNewDeepLinkPayment(importe, 0, "tarjeta_aut",data);
                            Tpv.Cerrar_Venta_Despues_Pago(true);
							AppLog.d(TAG, "onResume data pago OK");
						}else {
                            AppLog.d(TAG, "onResume data pago error");
							DialogFunctions.InfoDialog(Tpv.activity, getString(R.string.payment_error_title), jo_data.getString("resultMessage"));
                        }

					} catch (JSONException e) {
						e.printStackTrace();
						AppLog.d(TAG, "Error en Json despues:");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					AppLog.d(TAG, "Error en Json inicio:");
				}

			}else{
				if("success".equals(data.getQueryParameter("status"))) {
                    importe =Double.valueOf(data.getQueryParameter("amount"))/100;
                Tpv.currentSell.addNewDeepLinkLogicPayment(importe, 0, "tarjeta_aut",data);
                    Tpv.Cerrar_Venta_Despues_Pago(true);
                    AppLog.d(TAG, "onResume data pago OK");
                }else {
                    AppLog.d(TAG, "onResume data pago error");
					DialogFunctions.InfoDialog(Tpv.activity, getString(R.string.payment_error_title), data.getQueryParameter("message"));
                }
			}
				AppLog.d(TAG, "onResume data"+data);
				AppLog.d(TAG, "onResume data_status"+data.getQueryParameter("status"));
				AppLog.d(TAG, "onResume message"+data.getQueryParameter("message"));


		}else{
			AppLog.d(TAG, "onResume data pago null");
		}

		return result;

    }


	private void applyVerticalBottomActionBarLayout() {
		if (Globals.opt_montar_pantalla_horizontal) return;
		if (lly_botonera_botones_totales != null) {
			ViewGroup.LayoutParams layoutParams = lly_botonera_botones_totales.getLayoutParams();
			if (layoutParams == null) {
				layoutParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						getResources().getDimensionPixelSize(R.dimen.tpvVerticalBottomActionBarHeight)
				);
			}
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = getResources().getDimensionPixelSize(R.dimen.tpvVerticalBottomActionBarHeight);
			lly_botonera_botones_totales.setGravity(Gravity.CENTER_VERTICAL);
			lly_botonera_botones_totales.setMinimumHeight(0);
			lly_botonera_botones_totales.setPadding(0, 0, 0, 0);
			lly_botonera_botones_totales.setLayoutParams(layoutParams);
		}
		setBottomActionButtonMatchBar(buttonDelete);
		setBottomActionButtonMatchBar(buttonShowNumericPad);
		setBottomActionButtonMatchBar(buttonToggleFunctions);
		setBottomActionButtonMatchBar(buttonSubtotal);
		setBottomActionButtonMatchBar(buttonTotal);
	}

	private void setBottomActionButtonMatchBar(LinearLayout button) {
		if (button == null) return;
		ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
		LinearLayout.LayoutParams params;
		if (layoutParams instanceof LinearLayout.LayoutParams) {
			params = (LinearLayout.LayoutParams) layoutParams;
		} else {
			params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
		}
		params.width = 0;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		params.weight = 1f;
		params.gravity = Gravity.CENTER_VERTICAL;
		button.setMinimumHeight(0);
		button.setLayoutParams(params);
	}

	private void applyVerticalWorkspaceDistribution() {
		if (Globals.opt_montar_pantalla_horizontal) return;

		boolean contenidoPrecargadoIgnorable = Globals.Ultimo_Estado == Globals.Posicion_Actual.enm_pa_peticion_importe_pago
				&& lly_pad_numerico != null
				&& lly_pad_numerico.getVisibility() == View.VISIBLE;

		boolean gridGrandeVisible = Globals.ver_grid_articulos_venta_grande && !contenidoPrecargadoIgnorable;

		if (gridGrandeVisible) {
			setVerticalSellGridFillRemaining();
			setVerticalMinimizedItemsPanelHeight();
			return;
		}

		setVerticalSellGridFixedCells(6);
		setVerticalContentPanelFillRemaining(lly_botonera_articulos);
		setVerticalContentPanelFillRemaining(lly_botonera_aditivos);
		setVerticalContentPanelFillRemaining(lly_botonera_Tyc);
		setVerticalContentPanelFillRemaining(linearLayoutShowTablesScreenContainer);
		setVerticalContentPanelFillRemaining(lly_botonera_funciones);
		setVerticalContentPanelFillRemaining(lly_pad_numerico);
	}

	private void setVerticalSellGridFillRemaining() {
		View gridHost = getVerticalSellGridHost();
		if (gridHost == null) return;
		setVerticalWorkspaceChildFillRemaining(gridHost);
		setVerticalSellGridContentMatchHost();
	}

}
