package controles;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

import belriNix.StringFunctions;

import java.util.Timer;
import java.util.TimerTask;

import pos.bralato.AppLog;
import pos.bralato.Globals;

public class Visor {

	static String TAG = "Visor";
	private static boolean show_log;
	/**
	 * Highest zero-based cell index in a 20-cell row; cursor positions are clamped to it.
	 */
	private static final int VISOR_LAST_DOT_POSITION = 19;
		
	/**
	 * timer restores the saved lines after a temporary message; timer_encender drives the cursor
	 * blink.
	 */
	Timer timer,timer_encender;
	/**
	 * Created in the four-argument constructor, so timer tasks posted through them run on that
	 * thread's looper rather than on the Timer thread.
	 */
	Handler handler=null;
	Handler handler_encendera=null;
	private int visorStartAtPosition = -1;
	/**
	 * Blink phase, flipped on every blink tick.
	 */
	private boolean visorStartAtPositionStatusOn = false;
	/**
	 * Dot cell currently used as the cursor, looked up by comprobar_dot_encendido.
	 */
	private TextView textViewVisorDotStart = null;
	
	/**
	 * Loop counters kept as fields; the constructor's cell loop uses them.
	 */
	int x=0, y = 0;
	/**
	 * Last non-empty lines given to Cadena_Visor, lowercased; Cadena_Visor_Sonido redraws them
	 * once its message expires.
	 */
	public String visorStringText1 = "";
	public String visorStringText2 = "";
	private boolean isSounding = false;
	/**
	 * Lines last passed to Mostrar_Cadena_Visor, unchanged; the blink redraws from these.
	 */
	private String currentVisorStringText1 = "";
	private String currentVisorStringText2 = "";
	public String currentVisorStringQuestion = "";
	/**
	 * Digits typed so far after the question prompt, built up by pulsado_numero.
	 */
	private String currentVisorTextValue1 = ""; 
	/**
	 * Cell size in pixels; resizeObjects recomputes it from the container as width/20 and
	 * height/2.
	 */
	public int cellWidth = 40;
	public int cellHeight = 40;
	private int width = 160;
	private int height = 160;
	public LinearLayout 
		linearLayoutVisorContainer = null,
		linearLayoutVisorLine1Container = null,
		linearLayoutVisorLine2Container = null;

	private Context context = null;
	private boolean visible = true;
	public enum QuestionType{
		NOTHING,
		NUMBER,
		DOUBLE,
	}
	
	Resources resources = null;
	private Activity activity;
	
	public Visor()
	{
		
	}
	
	public String getCurrentVisorTextValue1() {
		return currentVisorTextValue1;
	}

	/**
	 * @return the currentVisorTextValue1
	 */
	public String getVisorCurrentStringNumber1() {
		return currentVisorTextValue1;
	}

	/**
	 * Empty text yields 0, and text Integer cannot parse also yields 0 after the stack trace is
	 * printed.
	 */
	public int getVisorCurrentIntNumber1() {
		if( currentVisorTextValue1.equals("") )
			return 0;
		try{
			return Integer.valueOf(currentVisorTextValue1);
		}catch(NumberFormatException ex)
		{
			ex.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * A lone "." or "," counts as 0, so a decimal entry just started reads as zero; other
	 * unparsable text also ends at 0.
	 */
	public double getVisorCurrentDoubleNumber1() {
		if( currentVisorTextValue1.equals("") || currentVisorTextValue1.equals(".") || currentVisorTextValue1.equals(",") )
			return 0;
		try{
			return Double.valueOf(currentVisorTextValue1);
		}catch(NumberFormatException ex)
		{
			ex.printStackTrace();
		}
		return 0;
	}
	
	public void SetVisorCurrentIntNumber1(int value) {
		currentVisorTextValue1=String.valueOf(value);
	}
	
	public void setCurrentVisorTextValue1(String currentVisorTextValue1) {
		this.currentVisorTextValue1 = currentVisorTextValue1;
	}
	/**
	 * @return the currentVisorStringQuestion
	 */
	public String getCurrentVisorStringQuestion() {
		return currentVisorStringQuestion;
	}

	public String getCurrentVisorStringText1() {
		return currentVisorStringText1;
	}

	public String getCurrentVisorStringText2() {
		return currentVisorStringText2;
	}
	
	/**
	 * @param currentVisorStringQuestion the currentVisorStringQuestion to set
	 */
	public void setCurrentVisorStringQuestion(String currentVisorStringQuestion,QuestionType questionType) {
		logD(TAG, "currentVisorStringQuestion="+currentVisorStringQuestion);
		this.currentVisorStringQuestion = currentVisorStringQuestion;
		if(currentVisorStringQuestion.equals(""))
		{
			visorStartAtPosition = -1;
			
		}else{
			comprobar_dot_encendido();
		}
		if(!timerStartIniciated)
		{
	    	TimerTask blinkTask = new TimerTask() {
	    		@Override
	    		public void run() {
	    			handler_encendera.post(new Runnable() {
	    			public void run() {
	    					// Stops the blink once the activity is finishing or being recreated
	    					// for a configuration change, so ticks no longer touch its views.
	    					if(activity != null && (activity.isFinishing() || activity.isChangingConfigurations()))
	    					{
	    						timer_encender.cancel();
	    						return;
	    					}
	    					visorStartAtPositionStatusOn = !visorStartAtPositionStatusOn;
	    					// Simple mode redraws both lines with the cursor shown or hidden. Dot
	    					// mode sets the cursor cell to visor__ in the on phase, which is the
	    					// drawable a space or padded cell maps to. In the off phase it redraws
	    					// the stored lines.
	    					if(simpleMode)
	    					{
	    						showSimpleModeText(currentVisorStringText1, currentVisorStringText2,visorStartAtPositionStatusOn);
	    					}
	    					else{
		    					if( visorStartAtPosition > -1 && textViewVisorDotStart != null)
		    					{
		    						try{
		    							if(visorStartAtPositionStatusOn)
		    								textViewVisorDotStart.setBackgroundResource(R.drawable.visor__);
		    							else
		    								Mostrar_Cadena_Visor(currentVisorStringText1,currentVisorStringText2);
		    						}catch(Exception e){
		    							e.printStackTrace();
		    						}
		    					}		    						
	    					}
	    			}
	    			});
	    		}
	    	};	
	    	timer_encender = new Timer();
	    	timer_encender.schedule(blinkTask, 100,500);
		}
		timerStartIniciated = true;  
	}
	/**
	 * Ensures only one blink timer is ever scheduled by this instance.
	 */
	private boolean timerStartIniciated = false;
	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * @param context the context to set
	 */
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns the property visible.
	 * @return whether the visor is visible
	 */
	public boolean isVisible() {
		logD(TAG, "isVisible"+String.valueOf(visible));
		return visible;
	}

	/**
	 * Sets the property visible.
	 * @param value the visible to set
	 */
	public void setVisible(boolean value) {
		logD(TAG, "setVisible"+String.valueOf(value));
		visible = value;
		// Resolved before branching so hiding and showing both act on the parent as well as the
		// container.
		View visorVisibilityContainer = resolveVisorVisibilityContainer();
		if(!value)
		{
			try {
				linearLayoutVisorContainer.setVisibility(View.GONE);
				if(visorVisibilityContainer!=null)
					visorVisibilityContainer.setVisibility(View.GONE);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
		}
		else{
			try {
				if(visorVisibilityContainer!=null)
					visorVisibilityContainer.setVisibility(View.VISIBLE);
				linearLayoutVisorContainer.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
		}
		logD(TAG, "setVisible->"+String.valueOf(visible));
	}

	/**
	 * Returns the container's parent when that is a View, otherwise the container itself, or null
	 * when no container is bound.
	 */
	private View resolveVisorVisibilityContainer()
	{
		if(this.linearLayoutVisorContainer == null)
			return null;
		ViewParent parent = this.linearLayoutVisorContainer.getParent();
		if(parent instanceof View)
			return (View)parent;
		return this.linearLayoutVisorContainer;
	}
	
	/**
	 * Chosen in the constructor from Globals.useModernVisorStyle; true routes all rendering to the
	 * simple TextViews.
	 */
	private boolean simpleMode = false;

    /**
     * Upper bound on the gap between the two rows in the horizontal tablet layout.
     */
    private static final int HORIZONTAL_ROW_GAP_PX = 3;



	private LinearLayout linearLayoutVisorSimpleContainer = null;
	private TextView textViewSimpleLine1 = null;
	private TextView textViewSimpleLine2 = null;
	private String simpleVisibleLine1 = "";
	private String simpleVisibleLine2 = "";
	
	/**
	 * Binds the container and its child views and creates both handlers. In simple mode it returns
	 * right after configureSimpleMode, so the dot lookup and row click listeners are skipped.
	 * Otherwise it finds the 20 cells of row 0 by generated id and makes both row containers call
	 * pulsado_dot on click.
	 */
	public Visor(Context context, Activity activity, LinearLayout linearLayoutVisorContainer, Resources resources)
	{
		this.context = context;
		this.resources = resources;
		this.activity = activity;
		this.linearLayoutVisorContainer = linearLayoutVisorContainer;
		this.linearLayoutVisorLine1Container = (LinearLayout) linearLayoutVisorContainer.findViewById(R.id.lly_visor1);
		this.linearLayoutVisorLine2Container = (LinearLayout) this.linearLayoutVisorContainer.findViewById(R.id.lly_visor2);
		this.linearLayoutVisorSimpleContainer = (LinearLayout) this.linearLayoutVisorContainer.findViewById(R.id.lly_visor_simple);
		this.textViewSimpleLine1 = (TextView) this.linearLayoutVisorContainer.findViewById(R.id.txt_visor_simple_line1);
		this.textViewSimpleLine2 = (TextView) this.linearLayoutVisorContainer.findViewById(R.id.txt_visor_simple_line2);
		this.simpleMode = Globals.useModernVisorStyle(context);
		handler = new Handler();
		handler_encendera = new Handler();
		if(simpleMode)
		{
			configureSimpleMode();
			return;
		}
		// The found cells of row 0 replace slots 1 to 20 and are tagged with their slot number.
		TextView[] tvs = new TextView[20*2+1];
		for(int tview = 0;tview < 20*2;tview++){
			tvs[tview] = new TextView(context);
		}
		int index = 0;
		logD(TAG, "posicion1");
		for(x=0;x<1;x++) //REALMENTE SOLO HAY UNA FILA DE PANTALLA, TOdo_ LO DEMAS SON DOS IMAGENES
		{
			for(y=0;y<20;y++) //numero de digitos
			{
				index++;
				try {
					// When the id is 0 or the view is absent, the lookup gives null, setTag
					// throws, and the catch prints it.
					tvs[index] = (TextView)linearLayoutVisorContainer.findViewById(dame_dot_id(x,y));
					tvs[index].setTag(index);
				} catch (Exception e) {
					e.printStackTrace();
				}			
				this.linearLayoutVisorLine1Container.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						pulsado_dot("");
					}
				});
				this.linearLayoutVisorLine2Container.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						pulsado_dot("");
					}
				});
			}
			
		}
		
	}


	
	/**
	 * Maps a character to a drawable named visor_<name>. Symbols get word names, for example '+'
	 * gives visor_suma and ' ' gives visor__. Other characters are used as they are, so '7' gives
	 * visor_7. When getIdentifier finds nothing, the name is logged and visor__ is returned
	 * instead.
	 */
	private static int dame_imagen_Por_letra(Resources resources, Context context, char car)
	{
		String digit = String.valueOf(car).toString();;
		String imgName = "";		

		if( String.valueOf( car ).equals( "/" ) ) digit = "div";
		if( String.valueOf( car ).equals( "%" ) ) digit = "porc";
		if( String.valueOf( car ).equals( "+" ) ) digit = "suma";
		if( String.valueOf( car ).equals( "*" ) ) digit = "mult";
		if( String.valueOf( car ).equals( "\u20AC" ) ) digit = "euro";
		if( String.valueOf( car ).equals( "\u00D1" ) ) digit = "enie";
		if( String.valueOf( car ).equals( "?" ) ) digit = "int";
		if( String.valueOf( car ).equals( " " ) ) digit = "_";
		if( String.valueOf( car ).equals( "-" ) ) digit = "guion";
		if( String.valueOf( car ).equals( "·" ) ) digit = "__";
		if( String.valueOf( car ).equals( "," ) ) digit = "coma";
		if( String.valueOf( car ).equals( "." ) ) digit = "punto";
		if( String.valueOf( car ).equals( "," ) ) digit = "coma";                                                                                                                                                                                
		if( String.valueOf( car ).equals( "=" ) ) digit = "igual";
		if( String.valueOf( car ).equals( ":" ) ) digit = "dosp";
		imgName = "visor_" + digit.toString();
		
		int resid = 0;
		String imgNameNoExtension = "";
		try{
			imgNameNoExtension = "drawable/" + imgName;
			resid=resources.getIdentifier(imgNameNoExtension, null, context.getPackageName());
		}catch(Exception ex){}
		if( resid == 0){
			logE(TAG, "Dot no encontrado:"+imgName+"::"+imgNameNoExtension);
			resid=resources.getIdentifier("drawable/visor__", null, context.getPackageName());//no encontrado
		}
	    return resid;		
	}
	
	/**
	 * Looks up the view id named visor_dot<x>_<y>; for example (1, 5) gives visor_dot1_5. Returns
	 * 0 when no such id exists.
	 */
	private int dame_dot_id(int x,int y){
		int resid = 0;
		String variable = "visor_dot" + String.valueOf(x) + "_" + String.valueOf(y);
		try{
			resid=resources.getIdentifier(variable.toString(), "id", context.getPackageName());
		}catch(Exception ex){}
		return resid;	
	}
	
	/**
	 * @param line1
	 * @param line2
	 */
	public void Cadena_Visor(String line1, String line2)
	{
		if( !currentVisorStringQuestion.equals("") && currentVisorStringQuestion.equals(line2)) {
			line2 += "·";
		}

		if(! line1.equals(""))
			visorStringText1 = line1.toLowerCase();
		if(! line2.equals(""))
			visorStringText2 = line2.toLowerCase();
		Mostrar_Cadena_Visor(line1, line2);
	}
	
	/**
	 * Shows a temporary message, and after 2000 ms redraws the saved lines and cancels its timer.
	 * While a message is pending isSounding is true, so later calls update the display without
	 * scheduling again. The first timer still fires at its original time.
	 */
	public void Cadena_Visor_Sonido(String line1, String line2)
	{
		Mostrar_Cadena_Visor(line1,line2);
		if(!isSounding){
			TimerTask restoreTextTask = new TimerTask() {
	    		@Override
	    		public void run() {
	    			handler.post(new Runnable() {
	    			public void run() {
	    				Mostrar_Cadena_Visor(visorStringText1,visorStringText2);
	                     timer.cancel();
	                     isSounding = false;
	    			}
	    			});
	    		}
	    	};
	    	timer = new Timer();
	    	timer.schedule(restoreTextTask, 2000,2000);
	    	
		}
		isSounding = true;
		return;
	}


	/**
	 * @param line1
	 * @param line2
	 */
	public void Mostrar_Cadena_Visor(String line1, String line2) {
		TextView tView = null;
		currentVisorStringText1 = line1;
		currentVisorStringText2 = line2;
		if(simpleMode)
		{
			this.showSimpleModeText(line1, line2,true);
			return;
		}
		line1 = StringFunctions.quitar_letras_acentos(line1.toLowerCase());
		line2 = StringFunctions.quitar_letras_acentos(line2.toLowerCase());


		if( !line1.equals("") )
		{
			for(int i = 0; i < 20; i++)
			{
				String value = "_";
                try{
                    if (i >= 0 && i< line1.length()) {
                        value = String.valueOf(line1.charAt(i));
                    }

                }catch(Exception e)
                {
                    logD(TAG, "Error"+e.toString());
                }

                try
				{
					tView = (TextView)linearLayoutVisorContainer.findViewById(dame_dot_id( 0,i ));
					// Cell views are looked up by id on every draw; a missing cell throws here and
					// is only printed.
					tView.setBackgroundResource( dame_imagen_Por_letra( context.getResources(), context, value.charAt(0) ) );
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// pintamos linea 2
		for(int i = 0; i < 20; i++)
		{
			String value = "_";
			if (i > line2.length()-1) {
			} else {
                try {
                    value = String.valueOf(line2.charAt(i));
                } catch (Exception ex) {
                }
			}
			try
			{
				tView = (TextView)linearLayoutVisorContainer.findViewById(dame_dot_id( 1,i ));
				tView.setBackgroundResource( dame_imagen_Por_letra( context.getResources(), context, value.charAt(0) ) );
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void showSimpleModeText(String line1, String line2,boolean start_character_on)
	{
		if(line1!=null && !line1.equals(""))
			this.simpleVisibleLine1 = line1;
		this.simpleVisibleLine2 = line2 == null ? "" : line2;
		if(this.textViewSimpleLine1 != null)
			this.textViewSimpleLine1.setText(formatSimpleModeLine(this.simpleVisibleLine1, false,start_character_on));
		if(this.textViewSimpleLine2 != null)
			this.textViewSimpleLine2.setText(formatSimpleModeLine(this.simpleVisibleLine2, true,start_character_on));
	}

	private String formatSimpleModeLine(String value, boolean use_start_cursor,boolean start_cursor_on)
	{
		String normalized = StringFunctions.quitar_letras_acentos(value == null ? "" : value);
		normalized = normalized.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
		if(normalized.indexOf("·") >= 0)
		{
			normalized = normalized.replace("·",start_cursor_on?"|":" ");
		}else if(use_start_cursor && start_cursor_on && this.visorStartAtPosition > -1 && !this.currentVisorStringQuestion.equals(""))
		{
			int position = Math.min(this.visorStartAtPosition, VISOR_LAST_DOT_POSITION);
			while(normalized.length() < position)
				normalized += " ";
			if(position >= normalized.length())
				normalized += "|";
			else
				normalized = normalized.substring(0, position) + "|" + normalized.substring(position);
		}
		if(normalized.length() > 20)
		{
			normalized = normalized.substring(0, 20);
		}

		return normalized;
	}

	

	/**
	 * The argument is ignored; every click is forwarded as Tpv.pulsado_visor(true).
	 */
	public void pulsado_dot(String value)
	{
		Tpv.pulsado_visor(true);
	}
	
	/**
	 * Procedimiento que se encarga de pintar el número que se ha pulsado 
	 * @param numero Es el número que se ha pulsado
	 */	
	public void pulsado_numero(String numero)
	{
		// Cadena vacía: se borra el valor introducido
		if( numero.toString().equals("") )
		{
			currentVisorTextValue1 = "";		
		}
		else
		{
			currentVisorTextValue1 += numero;
			Tpv.Iniciar_Visor_Hora_Activar(false);
		}
		Cadena_Visor("",(currentVisorStringQuestion.toString() + currentVisorTextValue1.toString()).toString());
		comprobar_dot_encendido();
		return;
	}

	/**
	 * Cursor index is prompt length plus value length, capped at 19; for example "qty:" and "123"
	 * give 7. Simple mode just redraws. Dot mode marks cell (1, index) with visor___, or disables
	 * the cursor if that cell is not found.
	 */
	private void comprobar_dot_encendido() {
		if(currentVisorStringQuestion.equals(""))
		{
			visorStartAtPosition = -1;
			if(simpleMode)
				this.showSimpleModeText(currentVisorStringText1, currentVisorStringText2, false);
			
			return;
		}
		visorStartAtPosition = currentVisorStringQuestion.length() + currentVisorTextValue1.length();
		if(visorStartAtPosition > VISOR_LAST_DOT_POSITION)
			visorStartAtPosition=VISOR_LAST_DOT_POSITION;
		if(simpleMode)
		{
			this.showSimpleModeText(currentVisorStringText1, currentVisorStringText2,true);
			return;
		}

		textViewVisorDotStart = (TextView)linearLayoutVisorContainer.findViewById(dame_dot_id(1,visorStartAtPosition));
		if(textViewVisorDotStart != null)
			textViewVisorDotStart.setBackgroundResource(R.drawable.visor___);
		else{
			visorStartAtPosition=-1;
			logW(TAG, "No se encontro dot de cursor en visor");
		}
	}
	/**
	 * Logging helpers forward to AppLog only while show_log is true; it stays false unless set.
	 */
	private static void logD(String tag,String message)
	{
		if(show_log)
			AppLog.d(tag, message);
	}
	private static void logE(String tag,String message)
	{
		if(show_log)
			AppLog.e(tag, message);
	}
	private static void logW(String tag,String message)
	{
		if(show_log)
			AppLog.w(tag, message);
	}
	private static void logW(String tag,Throwable e)
	{
		if(show_log)
			AppLog.w(tag, e);
	}
	
	/**
	 * Width and height come from the layout params, falling back to the measured size when they
	 * are zero or negative, as MATCH_PARENT and WRAP_CONTENT are. For example, width 410 gives
	 * cellWidth 20 with remainder 10, so the first 10 cells get 21 px and the row totals 410.
	 * Height 83 with a 3 px gap gives cellHeight 40.
	 */
	public void resizeObjects()
	{
		if( linearLayoutVisorContainer == null )
		{
			return;
		}
		ViewGroup.LayoutParams params = linearLayoutVisorContainer.getLayoutParams();
		if(params==null)
			return;

		this.width = params.width;
		this.height = params.height;
		if(this.width<=0)
			this.width = this.linearLayoutVisorContainer.getWidth();
		if(this.height<=0)
			this.height = this.linearLayoutVisorContainer.getHeight();

		cellWidth = this.width / (20);
		int widthRemainder = this.width % (20);
		int rowGapPx = 0;
		if(Globals.opt_montar_pantalla_horizontal && resources.getBoolean(R.bool.tpvHorizontalTabletRedesign))
		{
			// Gap is at most 3 px and at most height minus 2, and never negative, so each row
			// keeps at least 1 px.
			rowGapPx = Math.min(HORIZONTAL_ROW_GAP_PX, Math.max(0, this.height - 2));
		}
		cellHeight = Math.max(1, (this.height - rowGapPx) / 2);
		if(simpleMode)
		{
			resizeSimpleModeText();
			return;
		}
		resizeDotRows(cellHeight, rowGapPx);
		for(int y = 0 ; y < 2; y++)
		{
			for(int x = 0 ; x < 20; x++)
			{
				try{
					// Here the first argument is the row, 0 or 1, and the second is the column.
					int resid = dame_dot_id(y,x);
					TextView tview =(TextView) linearLayoutVisorContainer.findViewById(resid);
					if(tview!=null)
					{
						params = tview.getLayoutParams();
						if(params != null) {
							params.width = cellWidth + (x < widthRemainder ? 1 : 0);
							params.height = cellHeight;
							tview.setLayoutParams(params);
						}

					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Both rows span the full width at rowHeight, and the gap is applied only as the bottom margin
	 * of row 1.
	 */
	private void resizeDotRows(int rowHeight, int rowGapPx)
	{
		if(this.linearLayoutVisorLine1Container == null || this.linearLayoutVisorLine2Container == null)
			return;
		this.linearLayoutVisorContainer.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams line1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
		line1Params.bottomMargin = rowGapPx;
		this.linearLayoutVisorLine1Container.setLayoutParams(line1Params);
		LinearLayout.LayoutParams line2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
		this.linearLayoutVisorLine2Container.setLayoutParams(line2Params);
	}

	/**
	 * Text size is the smaller of the usable width divided by 12.4 and 58% of half the height. For
	 * example, width 620 with no padding gives 50 and height 120 gives 34.8, so the size is 34.8
	 * px.
	 */
	private void resizeSimpleModeText()
	{
		if(this.textViewSimpleLine1 == null || this.textViewSimpleLine2 == null || this.width <= 0 || this.height <= 0)
			return;

		int horizontalPaddingPx = 0;
		if(this.linearLayoutVisorSimpleContainer != null)
			horizontalPaddingPx = this.linearLayoutVisorSimpleContainer.getPaddingLeft() + this.linearLayoutVisorSimpleContainer.getPaddingRight();
		int text_width = Math.max(1, this.width - horizontalPaddingPx);
		// Text size limited both by the available width and by half of the visor height.
		float widthPx = text_width / 12.4f;
		float heightPx = (this.height / 2.0f) * 0.58f;
		float sizePx = Math.min(widthPx, heightPx);
		this.textViewSimpleLine1.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
		this.textViewSimpleLine2.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
	}

	/**
	 * Hides the dot rows and shows the simple container, wired to pulsado_dot. A bold monospace
	 * face gives every character the same width, so the cursor lines up with the prompt.
	 */
	private void configureSimpleMode()
	{
		if(this.linearLayoutVisorLine1Container != null)
			this.linearLayoutVisorLine1Container.setVisibility(View.GONE);
		if(this.linearLayoutVisorLine2Container != null)
			this.linearLayoutVisorLine2Container.setVisibility(View.GONE);
		if(this.linearLayoutVisorSimpleContainer != null)
		{
			this.linearLayoutVisorSimpleContainer.setVisibility(View.VISIBLE);
			this.linearLayoutVisorSimpleContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pulsado_dot("");
				}
			});
		}
		if(this.textViewSimpleLine1 != null)
			this.textViewSimpleLine1.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
		if(this.textViewSimpleLine2 != null)
			this.textViewSimpleLine2.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
	}
	
	
}
