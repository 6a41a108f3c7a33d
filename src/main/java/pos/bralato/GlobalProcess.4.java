package pos.bralato;
import DorroRex.AsyncResponse;
import Pridario.SellData;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.app.R;
import controles.Tpv;
import org.json.JSONException;
import org.json.JSONObject;
import pantallas.screenShowTicket;
import pos.bralato.improuter.ImpRouterLocalDocumentManager;
import pos.bralato.improuter.ImpRouterManager;
import pos.bralato.localsync.TableLocalSyncManager;

// This file is an excerpt of the GlobalProcess class. It holds the code that prints and sends
// sales, including the cloud v5 print path, the background queue and the screen ticket helpers.
// Members used here but declared in other parts of the class:
//   public static boolean isCloudV5SaleCloseJson(JSONObject object)
//   public static String saleCloseUrl()
//   public static String saleCloseApiMode()
//   public static void showDevelopmentDebugDialog(Activity activity, String title, String message)
//   public static void sendAsyncUrlDataToSystem(Activity activity, AsyncResponse response, String s, JSONObject object, String s1, String s2, Boolean b, Boolean b1, Integer integer)
//   public static void sendSellErrorOptions(Activity activity, AsyncResponse delegate)
//   public static String getSimpleTicketToPrint(String s, JSONObject object)
//   private static String getSimpleTicketToPrint(String s, JSONObject object, boolean z)
//   private static void getDocumentVisualNumber(Activity activity, AsyncResponse response, boolean selectingAlbaran)
//   public static boolean documentsPrintingEnabled(Activity activity)
public class GlobalProcess
{

	private static String TAG = "GlobalProcess";
	/**
	 * Prints a cloud v5 sale locally before it is queued. Returns true when the document is
	 * handled, so the caller marks the payload and forces background sending. False leaves
	 * printing to the normal flow.
	 */
	private static boolean handleCloudV5SalePrintBeforeBackground(Activity activity, SellData sellData, JSONObject jsonData, boolean improuterAlreadyHandled)
	{
		if (improuterAlreadyHandled)
		{
			return true;
		}
		if (activity == null || sellData == null || !isCloudV5SaleCloseJson(jsonData))
		{
			return false;
		}
		String uniqueID = sellData.getuniqueID();
		// Screen mode is checked before documentsPrintingEnabled, so it shows the ticket and
		// returns true even with document printing off.
		if (Tpv.isDocumentsToScreenActive())
		{
			String ticketToPrint = getSimpleTicketToPrint(uniqueID, jsonData, true);
			sendPrintToScreen(activity, ticketToPrint, "Total en pantalla", true, false, uniqueID);
			AppLog.d(TAG, "PRINT_FLOW:SENDING:cloud_v5_local_print mode=forced_screen uniqueID=" + uniqueID + " len=" + ticketToPrint.length());
			return true;
		}
		if (!documentsPrintingEnabled(activity))
		{
			return false;
		}
		// A null preference becomes "", which matches neither "5" nor "6", so the method returns
		// false.
		String how = Globals.preferencesHowToPrint == null ? "" : Globals.preferencesHowToPrint.trim();
		try
		{
			if (!"5".equals(how) && !"6".equals(how))
			{
				return false;
			}
			if (!Tpv.hasConfiguredPrinterSelected())
			{
				AppLog.d(TAG, "PRINT_FLOW:SENDING:cloud_v5_local_print skip mode=web_qr reason=no_printer uniqueID=" + uniqueID);
				return false;
			}
			// "6" prints the ticket with its lines; "5" prints it without them.
			boolean includeLines = "6".equals(how);
			String ticketToPrint = getSimpleTicketToPrint(uniqueID, jsonData, includeLines);
			// Where-to-print "4" routes to the improuter totals printer, and its acceptance
			// becomes the result, so a refused print returns false.
			if ("4".equals(Globals.preferencesWhereToPrint))
			{
				boolean printedToTotals = ImpRouterLocalDocumentManager.printDollarTextToTotalsPrinter(activity, ticketToPrint, sellData, false);
				AppLog.d(TAG, "PRINT_FLOW:SENDING:cloud_v5_local_print mode=web_qr_improuter uniqueID=" + uniqueID + " accepted=" + printedToTotals + " includeLines=" + includeLines);
				return printedToTotals;
			}
			Tpv.sendConfiguredTicketCopiesToPrinter(ticketToPrint);
			AppLog.d(TAG, "PRINT_FLOW:SENDING:cloud_v5_local_print mode=web_qr uniqueID=" + uniqueID + " includeLines=" + includeLines + " len=" + ticketToPrint.length());
			return true;
		}
		catch (Exception ex)
		{
			// Any print failure returns false, the same as not printing.
			AppLog.e(TAG, "PRINT_FLOW:SENDING:cloud_v5_local_print error uniqueID=" + uniqueID + " how=" + how, ex);
			return false;
		}
	}

	/**
	 * Stores the sale JSON in the background queue, then optionally prints the simple web ticket.
	 * If the store fails, the sale is sent directly instead. JSONException comes from put on the
	 * payload.
	 */
	private static void queueSellToBackground(final Activity activity, final AsyncResponse delegate, final SellData sellData, final JSONObject jsonData, boolean printSimpleWebTicketFirst, boolean pendingTicketsDetected)
		throws JSONException
	{
		final String uniqueID = sellData.getuniqueID();
		final String last_print_string;
		if (printSimpleWebTicketFirst)
		{
			// The flag goes into the JSON before it is serialised, so the queued string carries
			// it. The failure branch removes it again because nothing is printed locally there.
			jsonData.put("_local_web_qr_printed", true);
		}
		last_print_string = jsonData.toString();
		AppLog.d(TAG, "PRINT_FLOW:SENDING:background_queue_store attempt uniqueID=" + uniqueID + " pendingDetected=" + pendingTicketsDetected + " jsonLen=" + last_print_string.length());
		AppLog.d(TAG, "json enviar_venta_al_servidor: BACK GROUND?" + last_print_string);
		showDevelopmentDebugDialog(activity, "queueSellToBackground ATTEMPT",
			"uniqueID=" + uniqueID +
			"\npendingTicketsDetected=" + pendingTicketsDetected +
			"\nprintSimpleWebTicketFirst=" + printSimpleWebTicketFirst +
			"\njson.funcion=" + jsonData.optString("funcion", "") +
			"\njson.funcion2=" + jsonData.optString("funcion2", "") +
			"\njson.backgroundSkipReprint=" + jsonData.optString("_local_web_qr_printed", "") +
			"\nversionCloudConnected=" + Globals.versionCloudConnected +
			"\nsendBack=" + Globals.send_back +
			"\nsendBackTemporal=" + Globals.send_back_temporal +
			"\nendpointMode=" + saleCloseApiMode() +
			"\nendpoint=" + saleCloseUrl() +
			"\njsonLen=" + last_print_string.length());


		boolean guardado_en_cola = Globals.saveSellToSendInBackground(uniqueID,last_print_string);
		if (guardado_en_cola)
		{
			AppLog.d(TAG, "json enviar_venta_al_servidor: BACK GROUND? OK");
			AppLog.d(TAG, "PRINT_FLOW:SENDING:background_queue_store ok uniqueID=" + uniqueID + " pendingDetected=" + pendingTicketsDetected);
			// The table is closed only after the sale is stored in the queue. A failed store
			// leaves it to the direct send.
			if (TableLocalSyncManager.closeTableAfterSale(activity, jsonData, false))
			{
				AppLog.d(TAG, "PRINT_FLOW:SENDING:background_queue_store closedLocalTable uniqueID=" + uniqueID + " endpointMode=" + saleCloseApiMode());
			}
			showDevelopmentDebugDialog(activity, "queueSellToBackground OK",
				"Guardado en cola background." +
				"\nuniqueID=" + uniqueID +
				"\npendingTicketsDetected=" + pendingTicketsDetected +
				"\njson.funcion=" + jsonData.optString("funcion", "") +
				"\njsonLen=" + last_print_string.length());
			if (printSimpleWebTicketFirst)
			{
				String simpleWebTicket = GlobalProcess.getSimpleTicketToPrint(uniqueID, jsonData);
				// With where-to-print "2" and existen_pagos_tarjeta_aut() true, the print is
				// posted to the main looper 800 ms later instead of running at once.
				boolean delayImmediatePrint = "2".equals(Globals.preferencesWhereToPrint) && sellData.existen_pagos_tarjeta_aut();
				AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer background immediatePrint uniqueID=" + uniqueID + " len=" + simpleWebTicket.length() + " delayPaymentPrint=" + delayImmediatePrint + " pendingDetected=" + pendingTicketsDetected);
				if (delayImmediatePrint)
				{
					AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer background immediatePrintScheduled uniqueID=" + uniqueID + " delayMs=800");
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer background delayedImmediatePrint uniqueID=" + uniqueID + " len=" + simpleWebTicket.length());
							Tpv.sendConfiguredTicketCopiesToPrinter(simpleWebTicket);
						}
					}, 800);
				}
				else
				{
					Tpv.sendConfiguredTicketCopiesToPrinter(simpleWebTicket);
				}
			}
		}
		else
		{
			//si no lo guarda, que lo envie ahora
			{
				AppLog.d(TAG, "json enviar_venta_al_servidor: BACK GROUND? ERROR, lo envio ahora!");
				AppLog.d(TAG, "PRINT_FLOW:SENDING:background_queue_store saveFail uniqueID=" + uniqueID + " pendingDetected=" + pendingTicketsDetected);
				showDevelopmentDebugDialog(activity, "queueSellToBackground SAVE_FAIL",
					"No se ha podido guardar en cola, se enviara directo." +
					"\nuniqueID=" + uniqueID +
					"\npendingTicketsDetected=" + pendingTicketsDetected +
					"\njson.funcion=" + jsonData.optString("funcion", "") +
					"\njsonLen=" + last_print_string.length());
			if (printSimpleWebTicketFirst)
			{
				// Nothing was printed locally on this path, so the flag set before queueing must
				// not go out with the direct send.
				jsonData.remove("_local_web_qr_printed");
			}
			AppLog.d(TAG, "sendSellToServer Se envia directo!!!:");
			AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer branch=directAfterBackgroundSaveFail uniqueID=" + uniqueID);
			// Status and the reconnect prompt are hidden when pending tickets were detected or
			// send_back is on. "background" then replaces the status text.
			boolean hideSendStatus = pendingTicketsDetected || Globals.send_back;
			String capturePhoto = hideSendStatus ? "background" : activity.getResources().getString(R.string.sendSellData);
			boolean showStatus = !hideSendStatus;
			// The reconnect prompt is offered only when not cloud-connected and the status is
			// shown.
			boolean askReconnect = !Globals.versionCloudConnected && !hideSendStatus;
			AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer directAfterBackgroundSaveFail hideSendStatus=" + hideSendStatus + " sendBack=" + Globals.send_back + " pendingBackground=" + pendingTicketsDetected + " visibleConnection=" + showStatus);
			showDevelopmentDebugDialog(activity, "sendSellToServer SAVE_FAIL_DIRECT",
				"Fallback directo despues de fallar la cola." +
				"\nuniqueID=" + uniqueID +
				"\nprocessName=venta" +
				"\njson.funcion=" + jsonData.optString("funcion", "") +
				"\nhideSendStatus=" + hideSendStatus +
				"\nvisibleConnection=" + showStatus +
				"\naskToReconnect=" + askReconnect +
				"\nendpointMode=" + saleCloseApiMode() +
				"\nendpoint=" + saleCloseUrl());
			sendAsyncUrlDataToSystem(activity,
				delegate,
				saleCloseUrl(),
				jsonData,
				"venta",
				capturePhoto,
				showStatus,
				askReconnect,
				0);
			}
		}
	}


	/**
	 * Builds the sale-close payload, prints it locally when possible, and chooses the background
	 * queue, a direct send or the error options.
	 */
	public static void sendSellToServer(final Activity activity, final AsyncResponse delegate, final SellData sellObjData,boolean is_send_back)
	{
		AppLog.d(TAG, "sendSellToServer enviar_y cerrar_venta_al_servidor:");
		ImpRouterManager.beforeSaleCloudSend(activity, sellObjData);
		SharedPreferences preferences= Prefs.get(activity);
		final JSONObject jsonData;
		final JSONObject jsonDataBackup;
		if (Globals.versionCloudConnected)
		{
			// Cloud v5 and non-cloud payloads come from different builders; only the non-cloud one
			// keeps a backup reference.
			jsonData = sellObjData.getJsonV5SellClose(preferences, false, activity);
			jsonDataBackup = null;
		}
		else
		{
			jsonData = sellObjData.getJsonSell(preferences, false);
			jsonDataBackup = jsonData;
		}
		// The improuter handler is evaluated first, as the argument. When it reports the document
		// handled, the cloud v5 local print is skipped and the result is true.
		final boolean cloudV5LocalPrintHandled = handleCloudV5SalePrintBeforeBackground(activity, sellObjData, jsonData, ImpRouterLocalDocumentManager.handleBeforeSaleCloudSend(activity, sellObjData, jsonData));
		// The payload is marked before the branch decision, so both queued and direct sends carry
		// the local-print markers.
		if (cloudV5LocalPrintHandled && jsonData != null)
		{
			try
			{
				jsonData.put("_local_web_qr_printed", true);
				jsonData.put("improuter_skip_server_print", true);
				jsonData.put("improuter_local_document_printed", true);
				jsonData.put("improuter_local_document_type", "sale");
				if (jsonDataBackup != null && jsonDataBackup != jsonData)
				{
					jsonDataBackup.put("_local_web_qr_printed", true);
					jsonDataBackup.put("improuter_skip_server_print", true);
					jsonDataBackup.put("improuter_local_document_printed", true);
					jsonDataBackup.put("improuter_local_document_type", "sale");
				}
			}
			catch (JSONException ex)
			{
				AppLog.e(TAG, "PRINT_FLOW:SENDING:cannot mark local document printed", ex);
			}
		}
		AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer enter uniqueID=" + sellObjData.getuniqueID() + " temporalArg=" + is_send_back + " how=" + Globals.preferencesHowToPrint + " where=" + Globals.preferencesWhereToPrint + " sendBack=" + Globals.send_back + " sendBackTemporal=" + Globals.send_back_temporal + " cloudConnected=" + Globals.versionCloudConnected + " isMesa=" + sellObjData.isVenta_mesa());
		showDevelopmentDebugDialog(activity, "sendSellToServer ENTER",
			"uniqueID=" + sellObjData.getuniqueID() +
			"\ntemporalArgInicial=" + is_send_back +
			"\nhowToPrint=" + Globals.preferencesHowToPrint +
			"\nwhereToPrint=" + Globals.preferencesWhereToPrint +
			"\nsendBack=" + Globals.send_back +
			"\nsendBackTemporal=" + Globals.send_back_temporal +
			"\nversionCloudConnected=" + Globals.versionCloudConnected +
			"\nisConnectedToWebCloud=" + Globals.isConnectedToWebCloud +
			"\nisMesa=" + sellObjData.isVenta_mesa() +
			"\njson.funcion.inicial=" + (jsonData != null ? jsonData.optString("funcion", "") : "jsonData=null") +
			"\njsonLen=" + (jsonData != null ? jsonData.toString().length() : 0) +
			"\nendpointMode=" + saleCloseApiMode() +
			"\nendpoint=" + saleCloseUrl());
		boolean temporal_pending_tickets = false;
		// How-to-print "2" forces background sending and also sets the global
		// Globals.send_back_temporal.
		if (Globals.preferencesHowToPrint.equals("2"))
		{
			is_send_back =true;
			//si imprime no => por narices en segundo plano!
			Globals.send_back_temporal =true;
			temporal_pending_tickets = true;
			AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer forceBackground reason=no_print uniqueID=" + sellObjData.getuniqueID());
		}
		if (!documentsPrintingEnabled(activity))
		{
			is_send_back =true;
			Globals.send_back_temporal =true;
			temporal_pending_tickets = true;
			AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer documentsDisabled uniqueID=" + sellObjData.getuniqueID());
		}
		boolean temporal_sendBackGround =false;
		if (is_send_back == true)
		{
			AppLog.d(TAG, "sendSellToServer temporal en background!:");
			temporal_sendBackGround = true;
			Globals.send_back_temporal=true;
		}
		// Globals.send_back forces background sending whatever the argument said.
		if (Globals.send_back ==true)
			temporal_sendBackGround = Globals.send_back ;

		// A null payload stops here with nothing sent. By then the improuter hooks have already
		// run and the background flags above are already set.
		if (jsonData == null) {
			return;
		}
		final boolean hasGeneradoVale = sellObjData.isGenerar_Vale();
		try {
			if (hasGeneradoVale)
			{
				// The voucher marker differs by protocol: "voucher": true for cloud, "vale": "ok"
				// for the non-cloud payload.
				if(Globals.versionCloudConnected)
				{
					jsonData.put("voucher", true);
				}
				else
				{
					jsonData.put("vale", "ok");
				}
			}
			if(Globals.versionCloudConnected)
			{
				jsonData.put("function_name", "sale_close");
				jsonData.put("sale_close", true);
			}
			else
			{
				jsonData.put("funcion", "venta");
			}
			showDevelopmentDebugDialog(activity, "sendSellToServer JSON_PRE_BRANCH",
				"Antes de decidir background/direct." +
				"\nuniqueID=" + sellObjData.getuniqueID() +
				"\njson.funcion=" + jsonData.optString("funcion", "") +
				"\njson.function_name=" + jsonData.optString("function_name", "") +
				"\njson.schema=" + jsonData.optString("schema", "") +
				"\ntemporalSendBackGround=" + temporal_sendBackGround +
				"\ntemporalPendingTickets=" + temporal_pending_tickets +
				"\nsendBack=" + Globals.send_back +
				"\nsendBackTemporal=" + Globals.send_back_temporal +
				"\nversionCloudConnected=" + Globals.versionCloudConnected +
				"\nisMesa=" + sellObjData.isVenta_mesa());
				long previousPendings = 0;
				//only check if we connected to our cloud!
				if(Globals.versionCloudConnected) {
					// Pending tickets are counted only when connected to the cloud. Any count
					// above zero forces the pending branch.
					previousPendings = Globals.get_tickets_pendientes();

					if (previousPendings > 0)
					{
						AppLog.d(TAG, "sendSellToServer temporal por tickets pendientes! background!:");
						AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer pendingTickets uniqueID=" + sellObjData.getuniqueID() + " pendingCount=" + previousPendings + " sendBack=" + Globals.send_back + " temporalBackground=" + temporal_sendBackGround);
						temporal_pending_tickets = true;
					}
				}
				// A locally printed document always takes the background branch, unless the table
				// rule below forbids it.
				if (cloudV5LocalPrintHandled)
				{
					temporal_sendBackGround = true;
					temporal_pending_tickets = true;
					AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer localDocumentHandled uniqueID=" + sellObjData.getuniqueID() + " forceBackground=true isMesa=" + sellObjData.isVenta_mesa());
				}
				//las ventas de mesa solo pueden ir a la cola background si son un cierre de venta cloud v5
				boolean puedo_enviar_en_background = true;
				// Table sales are queued only as cloud v5 sale-close payloads. Any other table
				// sale goes direct, even when background sending was forced above.
				if(sellObjData.isVenta_mesa() && !isCloudV5SaleCloseJson(jsonData)){
					puedo_enviar_en_background = false;
				}

				if ((temporal_pending_tickets == true || temporal_sendBackGround == true) && puedo_enviar_en_background==true)
				{
					AppLog.d(TAG, "sendSellToServer Se envia al temporal!!:");
					AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer branch=background uniqueID=" + sellObjData.getuniqueID() + " pendingBackground=" + temporal_pending_tickets + " temporalBackground=" + temporal_sendBackGround + " canQueueSaleInBackground=" + puedo_enviar_en_background);
					showDevelopmentDebugDialog(activity, "sendSellToServer BRANCH_BACKGROUND",
						"Se guarda/envia por cola background." +
						"\nuniqueID=" + sellObjData.getuniqueID() +
						"\nprocessName=venta" +
						"\njson.funcion=" + jsonData.optString("funcion", "") +
						"\ntemporalPendingTickets=" + temporal_pending_tickets +
						"\ntemporalSendBackGround=" + temporal_sendBackGround +
						"\npendingTicketsCount=" + previousPendings +
						"\nsendBack=" + Globals.send_back +
						"\nsendBackTemporal=" + Globals.send_back_temporal +
						"\nisMesa=" + sellObjData.isVenta_mesa() +
						"\ncanQueueSaleInBackground=" + puedo_enviar_en_background +
						"\nendpointMode=" + saleCloseApiMode() +
						"\nendpoint=" + saleCloseUrl());

					// The simple web ticket is printed after queueing only for how-to-print "5" or
					// "6", and only when no local document was printed above, so one sale never
					// prints twice.
					final boolean temporal_pending_ticket_simple_web_qr = !cloudV5LocalPrintHandled
						&& (Globals.preferencesHowToPrint.equals("5") || Globals.preferencesHowToPrint.equals("6"));
					AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer background printSimpleWebTicketFirst=" + temporal_pending_ticket_simple_web_qr + " uniqueID=" + sellObjData.getuniqueID());
					if (temporal_pending_tickets)
					{
						boolean continuar_vendiendo = (Globals.send_back || temporal_sendBackGround);
						AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer pendingHandling uniqueID=" + sellObjData.getuniqueID() + " pendingCount=" + previousPendings + " keepSellingSilently=" + continuar_vendiendo + " sendBack=" + Globals.send_back + " temporalBackground=" + temporal_sendBackGround);
						showDevelopmentDebugDialog(activity, "sendSellToServer PENDING_HANDLING",
							"Hay tickets pendientes." +
							"\nuniqueID=" + sellObjData.getuniqueID() +
							"\npendingTicketsCount=" + previousPendings +
							"\nkeepSellingSilently=" + continuar_vendiendo +
							"\nsendBack=" + Globals.send_back +
							"\ntemporalSendBackGround=" + temporal_sendBackGround +
							"\njson.funcion=" + jsonData.optString("funcion", ""));
						// With pending tickets, the sale is queued only if background sending is
						// on. Otherwise the payload is kept in Globals.lastJsonSendError, the user
						// gets the error options, and nothing is sent yet.
						if (continuar_vendiendo)
							queueSellToBackground(activity, delegate, sellObjData, jsonData, temporal_pending_ticket_simple_web_qr, true);
						else
						{
							Globals.lastJsonSendError = jsonData;
							sendSellErrorOptions(activity, delegate);
						}
					}
					else
					{
						queueSellToBackground(activity, delegate, sellObjData, jsonData, temporal_pending_ticket_simple_web_qr, false);
					}
				}
				else {
					AppLog.d(TAG, "sendSellToServer Se envia directo por no haber variables suficientes!!!:");
					AppLog.d(TAG, "sendSellToServer Se envia directo por no haber variables  sellObjData.isVenta_mesa()!!!:" + String.valueOf(sellObjData.isVenta_mesa()));
					AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer branch=direct uniqueID=" + sellObjData.getuniqueID() + " pendingBackground=" + temporal_pending_tickets + " temporalBackground=" + temporal_sendBackGround + " isMesa=" + sellObjData.isVenta_mesa());
					boolean hideSendStatus = temporal_pending_tickets || Globals.send_back;
					String capturePhoto = hideSendStatus ? "background" : activity.getResources().getString(R.string.sendSellData);
					boolean showStatus = !hideSendStatus;
					AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer directVisibility uniqueID=" + sellObjData.getuniqueID() + " hideSendStatus=" + hideSendStatus + " sendBack=" + Globals.send_back + " pendingBackground=" + temporal_pending_tickets + " temporalBackground=" + temporal_sendBackGround + " visibleConnection=" + showStatus);
					showDevelopmentDebugDialog(activity, "sendSellToServer BRANCH_DIRECT",
						"Se envia directo a sendAsyncUrlDataToSystem." +
						"\nuniqueID=" + sellObjData.getuniqueID() +
						"\nprocessName=venta" +
						"\njson.funcion=" + jsonData.optString("funcion", "") +
						"\ntemporalPendingTickets=" + temporal_pending_tickets +
						"\ntemporalSendBackGround=" + temporal_sendBackGround +
						"\nsilentDirectSend=" + hideSendStatus +
						"\nvisibleConnection=" + showStatus +
						"\naskReconnect=" + (!Globals.versionCloudConnected && !hideSendStatus) +
						"\nsendBack=" + Globals.send_back +
						"\nversionCloudConnected=" + Globals.versionCloudConnected +
						"\nisMesa=" + sellObjData.isVenta_mesa() +
						"\nendpointMode=" + saleCloseApiMode() +
						"\nendpoint=" + saleCloseUrl());
					// Cloud sends never ask to reconnect; non-cloud sends ask only when the status
					// is visible.
					if (Globals.versionCloudConnected)
						sendAsyncUrlDataToSystem(activity, delegate, saleCloseUrl(), jsonData, "venta", capturePhoto, showStatus, false, 0);
					else
						sendAsyncUrlDataToSystem(activity, delegate, saleCloseUrl(), jsonData, "venta", capturePhoto, showStatus, !hideSendStatus, 0);

				}
		}
		catch (JSONException e) {
			// A JSON failure, including one thrown inside queueSellToBackground, ends here with
			// only a stack trace. Steps after the failing put do not run.
			e.printStackTrace();
		}
	}

	/**
	 * Shows the ticket on screen with no separate display text.
	 */
	public static void sendPrintToScreen(Activity activity, String textToPrint ,
			String titleText, boolean showPrintButton,boolean showQr,String uniqueID) {
		sendPrintToScreen(activity, textToPrint, null, titleText, showPrintButton, showQr, uniqueID);
	}

		public static void sendPrintToScreen(Activity activity, String textToPrint,String textToShow ,
			String titleText, boolean showPrintButton,boolean showQr,String uniqueID) {
		AppLog.d(TAG, "sendPrintToScreen");
		Intent i = new Intent(activity.getApplicationContext(), screenShowTicket.class);
		// Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK;
		// without it startActivity throws.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// uniqueID, titleText and textToPrint must be non-null, since toString() is called on
		// each. textToShow is optional and only added when non-null.
		i.putExtra("uniqueID", uniqueID.toString());
		i.putExtra("showQr", showQr);
		i.putExtra("titleText", titleText.toString());
		i.putExtra("showPrintButton", showPrintButton);
		i.putExtra("textToPrint", textToPrint.toString());
		if(textToShow != null)
			i.putExtra("textToShow", textToShow);
		activity.getApplicationContext().startActivity(i);
	}

	public static void getTicketVisualNumber(Activity activity,AsyncResponse delegate)
	{
		// false selects the ticket number; getAlbaranVisualNumber passes true.
		getDocumentVisualNumber(activity, delegate, false);
	}

	public static void getAlbaranVisualNumber(Activity activity,AsyncResponse delegate)
	{
		getDocumentVisualNumber(activity, delegate, true);
	}

}
