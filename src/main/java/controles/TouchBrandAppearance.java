/*
 * When a boolean resource turns it on, the two brand buttons get a new background that draws the
 * logo bitmap inside each view at its own aspect ratio, centred. apply loads the logo once, checks
 * that it is backed by a bitmap, and gives each button its own FittedLogo. These instances share
 * the one Bitmap.
 */
package controles;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.app.R;

public final class TouchBrandAppearance {
    private TouchBrandAppearance() {
    }

    /**
     * Returns with nothing changed if the flag is off or the logo drawable is not a
     * BitmapDrawable. A button id that is not in the activity's layout is skipped, and the other
     * button is still styled.
     */
    public static void apply(Activity activity) {
        if (!activity.getResources().getBoolean(R.bool.ui_touch_brand_fit_center)) return;
        Drawable source = ContextCompat.getDrawable(activity, R.drawable.logo_app_alargado_p);
        if (!(source instanceof BitmapDrawable)) return;
        Bitmap logo = ((BitmapDrawable) source).getBitmap();
        int[] ids = new int[]{R.id.btn_ir_a_tpv4, R.id.btn_logo_virtuapos};
        for (int id : ids) {
            View view = activity.findViewById(id);
            if (view != null) {
                view.setBackground(new FittedLogo(logo));
            }
        }
    }

    private static final class FittedLogo extends Drawable {
        private final Bitmap bitmap;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF destination = new RectF();

        FittedLogo(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) return;
            // Uses the smaller of the two axis ratios so the whole bitmap fits. For example,
            // 200x100 bounds and a 400x100 bitmap give min(0.5, 1.0) = 0.5, so the logo is 200x50
            // and sits 25 px below the top of the bounds.
            float scale = Math.min((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
            float width = bitmap.getWidth() * scale;
            float height = bitmap.getHeight() * scale;
            float left = bounds.left + (bounds.width() - width) / 2f;
            float top = bounds.top + (bounds.height() - height) / 2f;
            destination.set(left, top, left + width, top + height);
            // A null source rectangle draws the whole bitmap, scaled into the centred destination.
            canvas.drawBitmap(bitmap, null, destination, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Translucent, because the margins left beside or above the fitted logo are not
            // painted.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
