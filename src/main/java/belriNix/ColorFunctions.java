/*
 * Paints LinearLayout backgrounds from an RGB color and resizes icon resources to a requested
 * size. setButtonLayoudStyle picks one painter from the shared static functionButtonStyle. Every
 * painter first passes the color through Corregir_color, whose byte order depends on the shared
 * static desdePc. Both statics are global, so changing one affects every later call from anywhere.
 */
package belriNix;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

public class ColorFunctions {

	
	/**
	 * When true, Corregir_color reads the lowest byte as red and the third byte as blue, the
	 * reverse of the Android ARGB layout.
	 */
	public static boolean desdePc=false;
	
	/**
	 * Default style used by setButtonLayoudStyle until some caller reassigns it.
	 */
	public static buttonStyles functionButtonStyle=buttonStyles.buttonGradient;
	public static enum buttonStyles {
		buttonNada, ButtonTrasparent, buttonGradient,buttonSolid
	}
	
	//Cambia el color de fondo de un LinearLayout (translúcido)
	public static void Cambiar_Color_Shape_de_LinearLayout_traslucent(LinearLayout linearLayout,Integer color )
	{
		// The layout's current background must already be a GradientDrawable, or the cast below
		// throws. Passing true gives alpha 80, so it only tints the existing shape.
		Integer correctedColor=Corregir_color(color,true);
	    ((GradientDrawable)linearLayout.getBackground()).setColor(correctedColor);
	}
	public static void Cambiar_Color_Shape_de_LinearLayout_solid(LinearLayout linearLayout,Integer color )
	{
		// Passing false gives alpha 255. The two identical stops give a flat fill with square
		// corners.
		Integer correctedColor=Corregir_color(color,false);
	    //Cambiar_Color_Shape_de_LinearLayout_solid
	    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
	                new int[] {correctedColor,correctedColor});
	    gd.setCornerRadius(0f);            
	    linearLayout.setBackgroundDrawable(gd);
	}
	public static void Cambiar_Color_Shape_de_LinearLayout_Gradient(LinearLayout linearLayout,Integer color )
	{
		Integer correctedColor=Corregir_color(color,false);
	  	 // -1 is 0xFFFFFFFF (opaque white). correctedColor is averaged toward it to make
	  	 // the lighter band.
	  	 Integer colorMezcla=mixColors(correctedColor,-1);//El color blanco es valor -1


	  	 
	    //Cambiar_Color_Shape_de_LinearLayout_Gradient
	    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
	                    new int[] {correctedColor,colorMezcla,correctedColor,correctedColor});
	    // Stops run base, lighter, base, base from top to bottom, so the highlight sits in the
	    // upper part and the lower half is the plain color.
	    gd.setGradientCenter(0f, 0f);	                               
	    gd.setCornerRadius(8f);
	    
	    
	    linearLayout.setBackgroundDrawable(gd);
	}
	 /**
	  * Rebuilds the color from its three low bytes and drops any incoming alpha. For example,
	  * 0x123456 gives red 0x12, green 0x34 and blue 0x56 normally, but red 0x56 and blue 0x12 when
	  * desdePc is true. solido true sets alpha 80, false sets 255.
	  */
	 public static int Corregir_color(int color,boolean solido){
		 

		 int blue=0;
		 int green=0;
		 int red=0;
		 if (desdePc){
	         blue= (color >> 16) & 0xFF;
	         green= (color >> 8) & 0xFF;
	         red= (color ) & 0xFF;
		 }
		 else{
	         
	         green= (color >> 8) & 0xFF;
			 blue= color & 0xFF;
	        

	         red= (color >> 16) & 0xFF;
		 }
         
         int correctedColor;
         if (solido)
        	 correctedColor= Color.argb(80, red, green, blue);
         else
	         correctedColor= Color.argb(255, red, green, blue);
	    return correctedColor;
	 }

	/**
	 * Per-channel integer average, truncated, and always opaque because Color.rgb sets alpha to
	 * 255. For example, red 0xFF0000 mixed with white gives (255, 127, 127).
	 */
	public static int mixColors( int color1, int color2 ) {
	    int r1 = Color.red( color1 );
	    int g1 = Color.green( color1 );
	    int b1 = Color.blue( color1 );
	    
	    int r2 = Color.red( color2 );
	    int g2 = Color.green( color2 );
	    int b2 = Color.blue( color2 );
	    
	    r1 = ( r1 + r2 ) / 2;
	    g1 = ( g1 + g2 ) / 2;
	    b1 = ( b1 + b2 ) / 2;
	    return Color.rgb( r1, g1, b1 );
	}
	
	 public static void setButtonLayoudStyle(LinearLayout layout,Integer color)
     {
         // These checks are independent, but the field holds one value, so at most one branch
         // runs. buttonNada removes the background entirely.
         if (functionButtonStyle==buttonStyles.buttonNada)
         {
         	layout.setBackgroundDrawable(null);
         }
         if (functionButtonStyle==buttonStyles.ButtonTrasparent)
         {
             Cambiar_Color_Shape_de_LinearLayout_traslucent(layout,color);              
         }

         if (functionButtonStyle==buttonStyles.buttonSolid)
         {
             Cambiar_Color_Shape_de_LinearLayout_solid(layout,color);
             
         }
         if (functionButtonStyle==buttonStyles.buttonGradient)
         {
             Cambiar_Color_Shape_de_LinearLayout_Gradient(layout,color);
             
         }
     }
	 
	 public static Drawable getIconsWithSize(Resources res,int resIcon,int width,int height)
	 {
		    Bitmap bitmapOrg = null;
		    // decodeResource returns null for resources that are not bitmap images, such as XML
		    // drawables. Those are rendered through drawableToBitmap instead.
		    bitmapOrg = BitmapFactory.decodeResource(res, resIcon);
	        if (bitmapOrg == null)
	                   bitmapOrg = drawableToBitmap(res.getDrawable(resIcon),width,height);
		    int widthtmp = bitmapOrg.getWidth();
		    int heighttmp = bitmapOrg.getHeight();
		    int newWidth = width;
		    int newHeight = height;

		    // calculate the scale
		    float scaleWidth = ((float) newWidth) / widthtmp;
		    // The scale factors are applied separately, so the aspect ratio is not kept. For
		    // example, a 48x48 icon asked for 96x64 scales by 2.0 and about 1.33.
		    float scaleHeight = ((float) newHeight) / heighttmp;

		    // create a matrix for the manipulation
		    Matrix matrix = new Matrix();
		    // resize the bit map
		    matrix.postScale(scaleWidth, scaleHeight);

		    // recreate the new Bitmap
		    Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg,
		                                               0, 
		                                               0,
		                                               widthtmp,
		                                               heighttmp,
		                                               matrix, 
		                                               true);
		    return new BitmapDrawable(resizedBitmap);
	 }
	 
	 /**
	  * An existing BitmapDrawable bitmap is returned as is. Otherwise the drawable is drawn onto a
	  * new ARGB_8888 canvas. The requested width or height is used when its intrinsic size is zero
	  * or less, as with plain color drawables.
	  */
	 private static Bitmap drawableToBitmap(Drawable drawable,int width,int height) {
			 if (drawable instanceof BitmapDrawable)
			{
				 Bitmap b = ((BitmapDrawable) drawable).getBitmap();
			     if (b != null) 
			         return b;			      
			}

			     Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth()>0 ? drawable.getIntrinsicWidth() : width, drawable.getIntrinsicHeight()>0 ? drawable.getIntrinsicHeight() : height, Bitmap.Config.ARGB_8888);
			     Canvas canvas = new Canvas(bitmap);
			     drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			     drawable.draw(canvas);
			     return bitmap;

			 }
	 
}
