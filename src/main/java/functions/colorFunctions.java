/*
 * Static helpers that turn a stored color into LinearLayout backgrounds in one of four button
 * styles, pick readable text colors by luminance contrast, and load icons at a fixed pixel size.
 * Every background path first passes the color through Corregir_color, whose channel order depends
 * on Globals.versionCloudConnected, and setButtonLayoudStyle chooses the path from the shared
 * functionButtonStyle field.
 */
package functions;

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

import pos.bralato.Globals;

public class colorFunctions {
	public static enum buttonStyles{buttonNada,ButtonTrasparent,buttonGradient,buttonSolid};
	/**
	 * Read on each setButtonLayoudStyle call, so one assignment changes the style of every later
	 * call; defaults to gradient.
	 */
	public static buttonStyles functionButtonStyle =buttonStyles.buttonGradient ;



	/**
	 * Recolors the existing background in place, keeping its shape; that background must already
	 * be a GradientDrawable or the cast throws.
	 */
	public static  void Cambiar_Color_Shape_de_LinearLayout_traslucent(LinearLayout linearLayout, Integer color) {
		GradientDrawable gradientDrawable = (GradientDrawable) linearLayout.getBackground();
		gradientDrawable.setColor(Corregir_color(color,true));
	}

	public static  void Cambiar_Color_Shape_de_LinearLayout_solid(LinearLayout linearLayout, Integer orignalColor) {
		Integer color=Corregir_color(orignalColor,false);
		// Two equal stops make the gradient a flat fill, and the new drawable replaces any
		// previous background.
		int[] solidColors = {color, color};
		GradientDrawable solidBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, solidColors);
		solidBackground.setCornerRadius(0); // Set corner radius if needed
		linearLayout.setBackgroundDrawable(solidBackground);
	}

	public static  void Cambiar_Color_Shape_de_LinearLayout_Gradient(LinearLayout linearLayout, Integer orignalColor) {
		//colores hay que invertir
		Integer color=Corregir_color(orignalColor,false);
		int colors[] = new int[4];
		// Stops are color, lighter, color, color from top to bottom; red 0xFFFF0000 averaged with
		// white gives 0xFFFF7F7F.
		int mixedColor = mixColors(color, 0xFFFFFFFF);
		colors[0] = color;
		colors[1] = mixedColor;
		colors[2] = color;
		colors[3] = color;
		GradientDrawable grad1 = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, colors);
		grad1.setGradientCenter(0.0f, 0.0f);
		grad1.setCornerRadius(8);
		linearLayout.setBackgroundDrawable(grad1);
	}


	/**
	 * Drops the input alpha. When Globals.versionCloudConnected is set the value reads as
	 * 0xRRGGBB; otherwise the low byte is red and bits 16-23 are blue, so 0x0000FF becomes opaque
	 * red. Alpha is 80 when translucent, else 255.
	 */
	public static int Corregir_color(int color,boolean isTranslucent) {
		// Get the color components
		int red;
		int green;
		int blue;

		if (Globals.versionCloudConnected) {
			red = (color >> 16) & 0xFF;
			green = (color >> 8) & 0xFF;
			blue = color & 0xFF;
		}else{
			red  = color & 0xFF;
			green = (color >> 8) & 0xFF;
			blue = (color >> 16) & 0xFF;

		}

		// Modify alpha for semi-transparency
		int alpha;//
		if (isTranslucent){
			alpha=80;
		}else {
			alpha=255;
		}
		return Color.argb(alpha, red, green, blue);
	}

	/**
	 * Zero means no color. With no background the requested color is used, or the fallback if it
	 * is zero too. A requested color survives only with a contrast of at least 3.0; otherwise
	 * white or black wins by higher contrast, white on ties. For red, luminance 0.2126 gives white
	 * 4.0 and black 5.25, so black.
	 */
	public static int resolveButtonTextColor(int requestedTextColor, int backgroundColor, int fallbackColor) {
		if (backgroundColor == 0) {
			return requestedTextColor == 0 ? fallbackColor : requestedTextColor;
		}
		if (requestedTextColor != 0 && contrastRatio(requestedTextColor, backgroundColor) >= 3.0) {
			return requestedTextColor;
		}
		return contrastRatio(Color.WHITE, backgroundColor) >= contrastRatio(Color.BLACK, backgroundColor)
				? Color.WHITE
				: Color.BLACK;
	}

	/**
	 * Moves each channel toward 255 by amount: 0 keeps the color, 1 gives white, and truncation
	 * turns black at 0.5 into 127. The result is opaque.
	 */
	public static int blendWithWhite(int color, float amount) {
		int red = (int) (Color.red(color) * (1 - amount) + 255 * amount);
		int green = (int) (Color.green(color) * (1 - amount) + 255 * amount);
		int blue = (int) (Color.blue(color) * (1 - amount) + 255 * amount);
		return Color.rgb(Math.min(255, red), Math.min(255, green), Math.min(255, blue));
	}

	/**
	 * Gives how the color looks painted over white: red with alpha 80 becomes 255, 175, 175.
	 */
	public static int compositeOverWhite(int color) {
		float alpha = Color.alpha(color) / 255f;
		int red = Math.round(Color.red(color) * alpha + 255 * (1 - alpha));
		int green = Math.round(Color.green(color) * alpha + 255 * (1 - alpha));
		int blue = Math.round(Color.blue(color) * alpha + 255 * (1 - alpha));
		return Color.rgb(red, green, blue);
	}

	/**
	 * Ranges from 1 for equal luminance to 21 for black against white; argument order does not
	 * matter and alpha is ignored.
	 */
	private static double contrastRatio(int firstColor, int secondColor) {
		double firstLuminance = relativeLuminance(firstColor);
		double secondLuminance = relativeLuminance(secondColor);
		double lighter = Math.max(firstLuminance, secondLuminance);
		double darker = Math.min(firstLuminance, secondLuminance);
		return (lighter + 0.05) / (darker + 0.05);
	}

	private static double relativeLuminance(int color) {
		return 0.2126 * linearChannel(Color.red(color))
				+ 0.7152 * linearChannel(Color.green(color))
				+ 0.0722 * linearChannel(Color.blue(color));
	}

	/**
	 * Maps an 8-bit sRGB channel to linear light: straight division below 0.03928, a 2.4 power
	 * curve above it.
	 */
	private static double linearChannel(int channel) {
		double value = channel / 255.0;
		return value <= 0.03928
				? value / 12.92
				: Math.pow((value + 0.055) / 1.055, 2.4);
	}

	public static int mixColors(int color1, int color2) {
		int red1 = Color.red(color1);
		int green1 = Color.green(color1);
		int blue1 = Color.blue(color1);

		int red2 = Color.red(color2);
		int green2 = Color.green(color2);
		int blue2 = Color.blue(color2);

		// Calculate the mix of the two colors (average each color component)
		int mixedRed = (red1 + red2) / 2;
		int mixedGreen = (green1 + green2) / 2;
		int mixedBlue = (blue1 + blue2) / 2;

		return Color.rgb(mixedRed, mixedGreen, mixedBlue);
	}


	/**
	 * Configura el estilo del botón de un LinearLayout basado en el estilo del botón
	 * que fue previamente establecido en las configuraciones del programa.
	 *
	 * @param linearLayoutShape El LinearLayout al que se aplicará el estilo.
	 * @param colorShape El color del shape.
	 */

	public static void setButtonLayoudStyle(LinearLayout linearLayoutShape,Integer colorShape){
		if(functionButtonStyle==buttonStyles.buttonNada){
			linearLayoutShape.setBackgroundDrawable(null);
		}
		if(functionButtonStyle==buttonStyles.ButtonTrasparent){
			Cambiar_Color_Shape_de_LinearLayout_traslucent(linearLayoutShape,colorShape);
		}
		if(functionButtonStyle==buttonStyles.buttonSolid){
			Cambiar_Color_Shape_de_LinearLayout_solid(linearLayoutShape,colorShape);
		}
		if(functionButtonStyle==buttonStyles.buttonGradient){
			Cambiar_Color_Shape_de_LinearLayout_Gradient(linearLayoutShape,colorShape);
		}

	}
	/**
	 * Stretches to exactly width by height, ignoring aspect ratio. If BitmapFactory cannot decode
	 * the resource, the drawable is rendered to a bitmap first.
	 */
	public static Drawable getIconsWithSize(Resources resources, int resId, int width, int height) {
		Bitmap originalBitmap = BitmapFactory.decodeResource(resources, resId);

		if (originalBitmap == null) {
			Drawable drawable = resources.getDrawable(resId);
			originalBitmap = drawableToBitmap(drawable, width, height);
		}

		int originalWidth = originalBitmap.getWidth();
		int originalHeight = originalBitmap.getHeight();

		// Calcular la escala para el ancho y la altura
		float scaleWidth = ((float) width) / originalWidth;
		float scaleHeight = ((float) height) / originalHeight;

		// Crear una nueva matriz de transformación para escalar
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		// Crear el nuevo mapa de bits escalado
		Bitmap resizedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalWidth, originalHeight, matrix, true);

		return new BitmapDrawable(resizedBitmap);
	}

	private static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}

		// Dimensions that are not positive, as for shapes without an intrinsic size, fall back to
		// the requested width or height.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width,
				drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
