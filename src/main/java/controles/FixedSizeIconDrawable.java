/*
 * Wraps one drawable in a single-layer LayerDrawable and reports size as its intrinsic width and
 * height, so layouts reserve that square.
 */
package controles;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/* Keeps one glyph centered at a fixed size within the drawable's bounds. */
public final class FixedSizeIconDrawable extends LayerDrawable {
    private final int size;

    public FixedSizeIconDrawable(Drawable icon, int size) {
        super(new Drawable[] {icon});
        this.size = size;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The side is size capped by the shorter bound edge. For example, size 48 in 100 x 30
        // bounds gives 30, centred 15 pixels each way.
        int target = Math.min(size, Math.min(bounds.width(), bounds.height()));
        int left = bounds.centerX() - target / 2;
        int top = bounds.centerY() - target / 2;
        getDrawable(0).setBounds(left, top, left + target, top + target);
    }

    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
}
