/*
 * Draws a folder-shaped outline whose top-left tab sits higher than the rest of the top edge.
 * Sizes scale with the screen density but are capped by fractions of the bounds, so small bounds
 * still fit. Each draw rebuilds one shared path, fills it, tints a band across the top, adds a
 * darker wash while pressed, then strokes the outline. The pressed flag comes from state changes,
 * and the drawable alpha scales every layer.
 */
package controles;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class FamilyFolderDrawable extends Drawable {
    /**
     * Reused by every layer; style, color and alpha are set again before each one.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outline = new Path();
    private final int fillColor;
    private final int strokeColor;
    private final float density;
    private boolean pressed;
    private int alpha = 255;

    public FamilyFolderDrawable(int fillColor, int strokeColor, float density) {
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.density = density;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        // Stroke width is 2dp, capped at an eighth of the shorter side. Example: density 2 on a
        // 100x40 bounds gives min(4, 5) = 4.
        float stroke = Math.min(2F * density, Math.min(bounds.width(), bounds.height()) / 8F);
        // Insets each edge by half the stroke so the stroke stays inside the bounds; in the
        // example this leaves a 96x36 drawing area.
        float left = bounds.left + stroke / 2F;
        float top = bounds.top + stroke / 2F;
        float right = bounds.right - stroke / 2F;
        float bottom = bounds.bottom - stroke / 2F;
        float width = right - left;
        float height = bottom - top;
        // Example: min(16, 36/8) = 4.5 for the corner radius, and min(20, 36*0.12) = 4.32 for the
        // tab depth.
        float radius = Math.min(8F * density, Math.min(width, height) / 8F);
        float tabDepth = Math.min(10F * density, height * 0.12F);
        float tabTop = top + tabDepth;
        float tabBottom = tabTop + Math.min(9F * density, height * 0.10F);

        outline.reset();
        outline.moveTo(left + radius, top);
        // The raised tab covers the left 40% of the width; the edge then slopes down to the lower
        // top edge by 49% of the width.
        outline.lineTo(left + width * 0.40F, top);
        outline.quadTo(left + width * 0.43F, top, left + width * 0.45F, top + tabDepth / 2F);
        outline.lineTo(left + width * 0.49F, tabTop);
        outline.lineTo(right - radius, tabTop);
        outline.quadTo(right, tabTop, right, tabTop + radius);
        outline.lineTo(right, bottom - radius);
        outline.quadTo(right, bottom, right - radius, bottom);
        outline.lineTo(left + radius, bottom);
        outline.quadTo(left, bottom, left, bottom - radius);
        outline.lineTo(left, top + radius);
        outline.quadTo(left, top, left + radius, top);
        outline.close();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        // Combines the fill color's own alpha with the drawable alpha; for example 255 * 128 / 255
        // = 128.
        paint.setAlpha(Color.alpha(fillColor) * alpha / 255);
        canvas.drawPath(outline, paint);

        int saveCount = canvas.save();
        // Clipping to the outline keeps the top band and the pressed wash inside the tab and the
        // rounded corners.
        canvas.clipPath(outline);
        paint.setColor(strokeColor);
        // The band uses a fixed 52/255 opacity of the stroke color, scaled by the drawable alpha;
        // the stroke color's own alpha is not used here.
        paint.setAlpha(alpha * 52 / 255);
        canvas.drawRect(left, top, right, tabBottom, paint);
        if (pressed) {
            paint.setAlpha(alpha * 35 / 255);
            canvas.drawPath(outline, paint);
        }
        // Removes the clip so the stroke below is not cut off along the outline.
        canvas.restoreToCount(saveCount);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(strokeColor);
        paint.setAlpha(Color.alpha(strokeColor) * alpha / 255);
        canvas.drawPath(outline, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean wasPressed = pressed;
        // Cleared first and set again only if the new state list still contains pressed.
        pressed = false;
        for (int value : state) {
            if (value == android.R.attr.state_pressed) {
                pressed = true;
            }
        }
        if (wasPressed != pressed) {
            invalidateSelf();
            // Returning true tells the caller that the drawable's appearance changed.
            return true;
        }
        return false;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Rounded corners and alpha leave see-through pixels, so the drawable is never reported as
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        // Needed so that state changes reach onStateChange and the pressed look can update.
        return true;
    }
}
