/*
 * Binds PaymentMethod items to single TextView rows built in code, each showing the name with its
 * icon on the left. getView reuses a row only when it is a TextView and otherwise creates one with
 * newRow. The icon is resolved again on every bind from the method's icon string.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.app.R;

import java.util.List;

import Pridario.PaymentMethod;

/**
 * Rows of the payment selection dialog: the method's name beside its icon, a drawable looked up by
 * the method's icon name (no icon when the drawable does not exist).
 */
public class PaymentMethodAdapter extends ArrayAdapter<PaymentMethod> {

    public PaymentMethodAdapter(Context context, List<PaymentMethod> paymentMethods) {
        // Layout resource 0 is never inflated, because getView builds its rows itself.
        super(context, 0, paymentMethods);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : newRow();
        PaymentMethod paymentMethod = getItem(position);
        row.setText(paymentMethod.getName());
        // getIdentifier returns 0 for an unknown or empty name, so a method whose icon is "" is
        // shown without an icon.
        int icon = getContext().getResources().getIdentifier(paymentMethod.getIcon(), "drawable", getContext().getPackageName());
        Drawable drawable = icon == 0 ? null : getContext().getResources().getDrawable(icon);
        if (drawable != null) {
            int size = getContext().getResources().getDimensionPixelSize(R.dimen.ui_modal_button_icon_size);
            // setCompoundDrawables uses the drawable's bounds as they are, so they are set here to
            // a square of the icon size; without bounds the icon would not be drawn.
            drawable.setBounds(0, 0, size, size);
        }
        // Passing null clears an icon left on a recycled row.
        row.setCompoundDrawables(drawable, null, null, null);
        return row;
    }

    private TextView newRow() {
        TextView row = new TextView(getContext());
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.ui_modal_content_padding);
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getContext().getResources().getDimensionPixelSize(R.dimen.ui_modal_action_height)));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(padding, 0, padding, 0);
        row.setCompoundDrawablePadding(getContext().getResources().getDimensionPixelSize(R.dimen.ui_modal_button_icon_gap));
        // getDimension already returns pixels, hence the pixel unit.
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.ui_type_action_16sp));
        row.setTextColor(getContext().getResources().getColor(R.color.dialogQuestionMessageTextColor));
        row.setSingleLine(true);
        return row;
    }
}
