/*
 * Builds a one-item sale for a customer with equivalence surcharge and reads the totals of
 * getJsonV5SellClose. Tpv's activity, waiter and customer are static, and the @After method
 * replaces the customer so the surcharge flag does not reach later tests.
 */
package Pridario;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import controles.Tpv;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pos.bralato.Prefs;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SellDataCloseTaxTest {

    @After
    public void resetCustomer() {
        // A fresh Customer replaces the one with the surcharge flag set.
        Tpv.selectedCustomer = new Customer();
    }

    /** A closed sale for a customer with equivalence surcharge reports VAT and surcharge apart. */
    @Test
    public void closedSaleWithSurchargeReportsBothTaxes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Tpv.activity = activity;
        Tpv.selectedWaiter = new Waiter();
        Tpv.selectedCustomer = new Customer();
        Tpv.selectedCustomer.setCustomerRecEq(true);
        SellItem item = new SellItem();
        item.setSellIsActive(true);
        item.setTax1(21);
        item.setSellTax2(5.2);
        item.setQuantity(1);
        // The expected totals match a base of 100: 121 with 21 % VAT gives 100, VAT 21, surcharge
        // 5.2 % of 100 = 5.2, and tax 21 + 5.2 = 26.2.
        item.setUnitPriceWithOrWithoutTax(121, true);
        SellData sell = new SellData();
        sell.mis_Articulos.add(item);

        JSONObject totals = sell.getJsonV5SellClose(Prefs.get(RuntimeEnvironment.getApplication()), false, activity)
                .getJSONObject("totals");

        // A tolerance of 0.001 absorbs double rounding in the sums.
        assertEquals(26.2, totals.getDouble("tax_amount"), 0.001);
        assertEquals(21.0, totals.getDouble("tax1_amount"), 0.001);
        assertEquals(5.2, totals.getDouble("tax2_amount"), 0.001);
    }
}
