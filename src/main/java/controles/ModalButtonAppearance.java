/*
 * Styles a TextView used as a modal dialog button. It can add a tinted leading icon, and it keeps
 * the text centered on one line with an ellipsis. A layout listener, registered once per button,
 * shrinks text that does not fit on each layout and sets equal side padding so icon and text stay
 * centered together. applyIconOnly keeps the description for accessibility and clears the visible
 * text whenever an icon will show.
 */
package controles;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.app.R;

public final class ModalButtonAppearance {
    private ModalButtonAppearance() {
    }

    public static void apply(TextView button, int icon) {
        if (button.getResources().getBoolean(R.bool.ui_modal_button_icons)
                && ThemeIconPolicy.available(button.getContext(), icon)) {
            // mutate() keeps the colour filter from spreading to other uses of the same resource.
            // The tint is the text colour read at the moment apply runs.
            Drawable drawable = button.getResources().getDrawable(icon).mutate();
            int size = button.getResources().getDimensionPixelSize(R.dimen.ui_modal_button_icon_size);
            drawable.setBounds(0, 0, size, size);
            drawable.setColorFilter(button.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
            button.setCompoundDrawables(drawable, null, null, null);
        } else {
            button.setCompoundDrawables(null, null, null, null);
        }
        button.setCompoundDrawablePadding(button.getResources().getDimensionPixelSize(R.dimen.ui_modal_button_icon_gap));
        button.setGravity(Gravity.CENTER);
        button.setLetterSpacing(0);
        button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END);
        // The tag marks the button as already having its listener, so calling apply again does not
        // add another one.
        if (button.getTag(R.id.ui_modal_icon_listener) == null) {
            button.setTag(R.id.ui_modal_icon_listener, Boolean.TRUE);
            button.addOnLayoutChangeListener((view, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> {
                if (Boolean.TRUE.equals(button.getTag(R.id.ui_modal_stacked_icon))) return;
                Drawable current = button.getCompoundDrawables()[0];
                // The icon padding counts only when there is text to separate from the icon.
                int iconSpan = current == null ? 0 : current.getBounds().width()
                        + (button.getText().length() == 0 ? 0 : button.getCompoundDrawablePadding());
                int textSpan = (int) Math.ceil(button.getPaint().measureText(button.getText().toString()));
                int maxTextSpan = Math.max(1, button.getWidth() - iconSpan
                        - 2 * button.getResources().getDimensionPixelSize(R.dimen.ui_modal_button_icon_gap));
                if (textSpan > maxTextSpan) {
                    float minimum = button.getResources().getDimension(R.dimen.ui_type_body_12sp);
                    // The text scales in proportion to the overflow, so 40px text measuring 200
                    // against a 150 limit becomes 30px, never smaller than ui_type_body_12sp. The
                    // text is then measured again.
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            Math.max(minimum, button.getTextSize() * maxTextSpan / textSpan));
                    textSpan = (int) Math.ceil(button.getPaint().measureText(button.getText().toString()));
                }
                int horizontal = Math.max(0, (button.getWidth() - iconSpan - textSpan) / 2);
                // Padding is set only when it changes, because setPadding requests another layout
                // that would fire this listener again.
                if (button.getPaddingLeft() != horizontal || button.getPaddingRight() != horizontal)
                    button.setPadding(horizontal, button.getPaddingTop(), horizontal, button.getPaddingBottom());
            });
        }
        button.requestLayout();
    }

    public static void applyIconOnly(TextView button, int icon, CharSequence description) {
        button.setContentDescription(description);
        button.setText(button.getResources().getBoolean(R.bool.ui_modal_button_icons)
                && ThemeIconPolicy.available(button.getContext(), icon) ? "" : description);
        apply(button, icon);
    }
}
