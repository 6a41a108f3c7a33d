/*
 * Checks that screenSelectCustomer rebuilds its country and ID-type lists from the chosen customer
 * type, on a second opening of the screen too.
 */
package pantallas;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.app.R;

import controles.Tpv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScreenSelectCustomerTest {

    /** Customers: the country and ID-type lists follow the customer type, also when the screen opens again. */
    @Test
    public void countryAndIdTypeListsFollowTheCustomerType() {
        // The screen is opened with Tpv.activity pointing at a running activity.
        Tpv.activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A first opening is destroyed at once, so the asserts below run against a screen opened
        // again.
        Robolectric.buildActivity(screenSelectCustomer.class).setup().destroy();
        screenSelectCustomer screen = Robolectric.buildActivity(screenSelectCustomer.class).setup().get();
        Spinner countries = screen.findViewById(R.id.spinnerPais);
        // The default customer type starts with Spain selected.
        assertEquals("ES - España", countries.getSelectedItem().toString());

        ((RadioButton) screen.findViewById(R.id.radioExt)).setChecked(true);
        // Choosing the foreign type gives the ID-type list six entries.
        assertEquals(6, ((Spinner) screen.findViewById(R.id.spinnerIdTypeCode)).getAdapter().getCount());
        ((RadioButton) screen.findViewById(R.id.radioEu)).setChecked(true);
        // Choosing the EU type switches the country list, whose selection becomes Austria.
        assertEquals("AT - Austria (EU)", countries.getSelectedItem().toString());
    }
}
