/*
 * Gathers device identity values and screen measurements. get_android_uuid builds a UUID from the
 * ANDROID_ID (read through get_android_id) and the telephony device and SIM serial ids.
 * get_android_id falls back to generateGuid when the settings read throws. The two screen methods
 * give the physical diagonal in inches and the pixel size of the default display.
 */
package belriNix;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Point;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.UUID;

import pos.bralato.AppLog;

public class AndroidFunctions {

	private static String TAG= "Extend AndroidFunctions";

		/**
		 * Returns a new random UUID in its 36-character text form, or "0" if generation throws.
		 */
		public static String generateGuid() {
	        try {
	            return UUID.randomUUID().toString();
	        } catch (Exception e) {
	            e.printStackTrace();
	            return "0";
	        }
	    }
		
		public static String get_android_id(Context context){
				// suplementario para clave android_id
		    	String android_id="0";
		    	try
		    	{ 	   		
				// DISPOSITIVO IDENTIFICADOR id secure.android_id
		    		android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		    	}
		    	catch (Exception e)
		    	{
		    		// A random GUID is used here, so a failed read gives a different id on every
		    		// call.
		    		android_id=AndroidFunctions.generateGuid();
		    		e.printStackTrace();	
		    	}
		    	AppLog.i(TAG,"android_id"+android_id);
		    	
		    	return android_id;
		}	
		// funcion suplementarioa UUID calculo en android
		public static String get_android_uuid(Context context,ContentResolver cr ) {
	   		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	   		String tmDevice="";
	   		String tmSerial ="";
	   		try
	   		{ 	   			
	   			// The empty-string concatenation turns a null result into the text "null" rather
	   			// than a null reference.
	   			tmDevice= "" + tm.getDeviceId();
	   			tmSerial= "" + tm.getSimSerialNumber();
	   		}
	   		catch (Exception e)
	   		{
	   			e.printStackTrace();
	   			// If either telephony call throws, the device part falls back to ANDROID_ID and
	   			// the serial part becomes empty.
	   			tmDevice= Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	   			tmSerial= "";
	   		}
	   		
	   		String androidId = "" + get_android_id(context);
	   		UUID deviceUuid ;
	   		// The most significant 64 bits come from the ANDROID_ID hash. The least significant
	   		// bits put the device-id hash in the upper 32 bits and OR in the serial hash.
	   		deviceUuid= new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
	   		String uuid = deviceUuid.toString();
	   		AppLog.d(TAG,"UUID :--> " + uuid+"-->tmDevice"+tmDevice+"-->androidId-->"+androidId);
	   		AppLog.d(TAG,"UUID -->tmDevice"+tmDevice+"-->androidId-->"+androidId);
	   		AppLog.d(TAG,"UUID -->androidId"+androidId);

		    return   uuid;
		}
		
		//devuelve el tamaño de la pantalla
		public static double calcular_tamano_pantalla_inches(Context context)
		{
			
			// The context must be an Activity, or the cast on the next line throws
			// ClassCastException.
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
			double x = Math.pow(dm.widthPixels/dm.xdpi,2);
			double y = Math.pow(dm.heightPixels/dm.ydpi,2);
			// Pythagoras on width and height in inches; e.g. 1080 px at 400 dpi is 2.7 in and 1920
			// px is 4.8 in, so sqrt(7.29 + 23.04) ≈ 5.51 in.
			double screenInches = Math.sqrt(x+y);
			AppLog.d("debug", "Screen inches : " + screenInches);
			return screenInches;
		}

		public static Point AndroidGetMonitorSize(WindowManager wm)
		{
			Point size = new Point();
			Display display=wm.getDefaultDisplay();
			try {
				display.getSize(size);
				AppLog.i(TAG,"AndroidGetMonitorSize ("+size.x+"x"+size.y+")");

				// Si getSize no existe se usan getWidth y getHeight
			} catch (java.lang.NoSuchMethodError ignore) {
				// Older platforms without Display.getSize raise NoSuchMethodError, so the size is
				// taken from the older width and height getters instead.
				size.x = display.getWidth();
				size.y = display.getHeight();
				AppLog.i(TAG,"AndroidGetMonitorSize Catch ("+size.x+"x"+size.y+")");
			}
			return size;
			
		}
		
		
}
