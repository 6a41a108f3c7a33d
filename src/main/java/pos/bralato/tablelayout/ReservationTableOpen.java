/*
 * Ties one table booking to a single table-sale open request. wrap() records the sale and returns
 * an AsyncResponse that, for the matching table, exposes this instance through a thread-local
 * while the delegate runs. apply() finds the instance only through that thread-local, so it acts
 * only on that thread during the delegate, filling diners, customer and booking link on
 * Tpv.currentSell. If apply() prepared a link, persistOpening() then sends the table to the server
 * and restores the link the server confirms. Each stage rechecks sameSale(), so a switched sale,
 * another table or passing the two-minute limit ends the flow without changes.
 */
package pos.bralato.tablelayout;

import DorroRex.AsyncResponse;

import Pridario.Customer;
import Pridario.SellData;

import android.os.SystemClock;

import com.app.R;

import controles.Tpv;

import functions.DialogFunctions;

import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.GlobalProcess;

/* Holds one booking for a single fresh table-sale open, valid for two minutes. */
public final class ReservationTableOpen {
    /**
     * Set only while the wrapped delegate runs, and removed in finally.
     */
    private static final ThreadLocal<ReservationTableOpen> responseEntry = new ThreadLocal<>();

    private final int tableNumber;
    private final JSONObject booking;
    private final TableSessionReader identity;
    /**
     * Monotonic clock fixed at construction: 120000 ms is two minutes, unaffected by wall-clock
     * changes.
     */
    private final long expires = SystemClock.elapsedRealtime() + 120000L;
    private String saleUuid;
    private SellData sell;
    private boolean applied;
    /**
     * Set by apply() when a link is placed on the sale; the wrapper consumes it once.
     */
    private boolean bindingPrepared;

    public ReservationTableOpen(int tableNumber, JSONObject booking, TableSessionReader identity) {
        this.tableNumber = tableNumber;
        this.identity = identity;
        try {
            // A JSON round-trip copy, so later changes to the caller's object do not reach this
            // booking; a parse failure becomes IllegalArgumentException.
            this.booking = new JSONObject(booking.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean current() {
        return identity.current() && SystemClock.elapsedRealtime() < expires;
    }

    /* The wrapper validates before the response touches reusable global sale state. */
    public AsyncResponse wrap(AsyncResponse delegate, SellData validSell) {
        // Must precede the wrapper's first call, since sameSale() dereferences sell and saleUuid.
        this.sell = validSell;
        this.saleUuid = validSell.getuniqueID();
        return (output, result, errText) -> {
            // Once apply() has set applied, later responses to this wrapper skip the delegate
            // entirely.
            if (matches(tableNumber, 0)) {
                responseEntry.set(this);
                try {
                    delegate.processFinish(output, result, errText);
                } finally {
                    responseEntry.remove();
                }
                // The sale is rechecked after the delegate; the flag is cleared first so the
                // opening is persisted at most once.
                if (bindingPrepared && sameSale(tableNumber, 0)) {
                    bindingPrepared = false;
                    persistOpening();
                }
            }
        };
    }

    private boolean matches(int table, int subtype) {
        return !applied && sameSale(table, subtype);
    }

    private boolean sameSale(int table, int subtype) {
        // Requires an unexpired identity, subtype 0, the same global sale object with unchanged
        // UUID, and a table sale whose number text equals this table.
        return current() && table == tableNumber && subtype == 0
                && Tpv.currentSell == sell && saleUuid.equals(sell.getuniqueID())
                && sell.isVenta_mesa() && String.valueOf(table).equals(sell.getVenta_mesa_numero())
                && sell.getVenta_mesa_subtipo() == 0;
    }

    /*
     * Applies the booking's diners and customer to the freshly opened table sale and prepares
     * the booking link when the server supports it.
     */
    public static boolean apply(int table, int subtype, String status, int guests, int limit,
            boolean numericTable) {
        ReservationTableOpen instance = responseEntry.get();
        if (instance == null || !instance.matches(table, subtype)) {
            return false;
        }
        // Marked applied before the checks, so even a booking that cannot initialize is not
        // applied again.
        instance.applied = true;
        if (!TableReservationEntry.canInitialize(status, guests, limit, numericTable)) {
            // When the booking cannot initialize, the user is told only if links are supported and
            // the sale already holds a different booking id; true is still returned.
            if (instance.identity.bookingLinksSupported()
                    && Tpv.currentSell.getTableBookingId() != instance.booking.optLong("id")) {
                instance.info(R.string.table_booking_already_open);
            }
            return true;
        }
        // A negative diner count leaves comensales untouched and makes apply() return false.
        int guestCount = TableReservationEntry.diners(instance.booking);
        if (guestCount >= 0) {
            Tpv.currentSell.setComensales(String.valueOf(guestCount));
        }
        JSONObject customer = TableReservationEntry.customer(instance.booking);
        // The global customer is always replaced, left empty when the booking carries no customer
        // data.
        Tpv.selectedCustomer = new Customer();
        Tpv.selectedCustomer.setCtx(Tpv.activity);
        if (customer != null) {
            Tpv.selectedCustomer.fillCustomerData(customer);
        } else if (TableReservationEntry.hasLinkedCustomer(instance.booking)) {
            Tpv.activity.getWindow().getDecorView().post(() -> DialogFunctions.InfoDialog(Tpv.activity,
                    Tpv.activity.getString(R.string.table_operate_enter),
                    Tpv.activity.getString(R.string.table_booking_customer_missing)));
        }
        // A link is prepared only with server support and a positive booking id.
        if (instance.identity.bookingLinksSupported() && instance.booking.optLong("id") > 0) {
            Tpv.currentSell.setTableBookingLink(instance.booking.optLong("id"),
                    instance.booking.optString("name", ""));
            instance.bindingPrepared = true;
        }
        return guestCount >= 0;
    }

    private void info(int message) {
        Tpv.activity.getWindow().getDecorView().post(() -> DialogFunctions.InfoDialog(Tpv.activity,
                Tpv.activity.getString(R.string.table_operate_enter),
                Tpv.activity.getString(message)));
    }

    /* Saves the table with the booking link and applies the booking confirmed by the server. */
    private void persistOpening() {
        AppLog.d("BookingLink", "BOOKING_OPEN_LINK table=" + tableNumber
                + " booking=" + booking.optLong("id") + " auto_seat="
                + TableBookingLink.autoCode(identity.bookingWorkflow(), "seat_on_open"));
        // The callback may run after the sale changed, so it rechecks before using sell.
        GlobalProcess.serverSetTableData(Tpv.activity, (bookingOutput, bookingResult, errText) -> {
            if (!sameSale(tableNumber, 0)) {
                return;
            }
            if (!Boolean.TRUE.equals(bookingResult)) {
                info(R.string.table_booking_link_pending);
                return;
            }
            try {
                JSONObject response = new JSONObject(bookingOutput);
                JSONObject table = response.optJSONObject("table");
                // Missing "ok" or "accepted" count as true; a false value or a missing table
                // object means the link is still pending.
                if (!response.optBoolean("ok", true)
                        || !response.optBoolean("accepted", true)
                        || table == null) {
                    info(R.string.table_booking_link_pending);
                } else if (!table.has("table_manager_booking_id")) {
                    info(R.string.table_booking_link_unconfirmed);
                } else {
                    sell.restoreTableBookingLink(table);
                    identity.applyTableBooking(table);
                    // If the restored booking id differs from this booking, the link is reported
                    // as unconfirmed.
                    if (sell.getTableBookingId() != booking.optLong("id")) {
                        info(R.string.table_booking_link_unconfirmed);
                    }
                }
            } catch (Exception e) {
                info(R.string.table_booking_link_pending);
            }
        }, sell, false, "");
    }
}
