/*
 * Drives the end-user recharge, bill and box-booking screens under Robolectric. Each test opens a
 * tab host from a home tile or a drawer item, takes the form or History page inside it, fills and
 * submits the form, confirms, and then checks the status dialog, toast, main balance or list rows.
 * Rows that History pages should show are written directly with server.call requests, and every
 * such reply must report res true. Failure paths drop the network and restore it inside the same
 * helper. loaded and pullToRefresh wait for AsyncTask work to settle before anything is asserted.
 */
package adhoc.app.totalrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.concurrent.CountDownLatch;

import adhoc.app.totalrecharge.End_User.DthBoxHistoryFragment;
import adhoc.app.totalrecharge.End_User.DthBoxRechargeFragment;
import adhoc.app.totalrecharge.End_User.DthRechargeFragment;
import adhoc.app.totalrecharge.End_User.DthRechargeHistoryFragment;
import adhoc.app.totalrecharge.End_User.DthTabFragment;
import adhoc.app.totalrecharge.End_User.ElectricityHistoryFragment;
import adhoc.app.totalrecharge.End_User.ElectricityRechargeFragment;
import adhoc.app.totalrecharge.End_User.ElectricityTabFragment;
import adhoc.app.totalrecharge.End_User.MobileRechargeFragment;
import adhoc.app.totalrecharge.End_User.MobileRechargeTabFragment;
import adhoc.app.totalrecharge.End_User.OperatorRechargeFragment;
import adhoc.app.totalrecharge.End_User.PostpaidRechargeFragment;
import adhoc.app.totalrecharge.End_User.PostpaidRechargeHistoryFragment;
import adhoc.app.totalrecharge.End_User.PostpaidTabFragment;
import adhoc.app.totalrecharge.End_User.RechargeHistoryFragment;
import adhoc.app.totalrecharge.api.ProductOffer;

/** End user (ATI "5"): prepaid, DTH, postpaid, electricity and DTH box screens and their histories. */
public class EndUserRechargeTest extends EndUserTestBase {

    /** E-MOBILE: tile › prepaid form › Yes › "Recharge Status"; the main balance pays for it. */
    @Test
    public void mobileRechargeFromTileDebitsTheBalance() {
        MobileRechargeTabFragment host = tile(R.id.mobile_button, MobileRechargeTabFragment.class);
        MobileRechargeFragment form = page(host, MobileRechargeFragment.class);
        select(form, R.id.selectNetwork, 1);
        // Reads the operator type of the picked entry, so the confirmation check matches whatever
        // the operator list holds rather than a fixed name.
        String operator = ((ProductOffer) item(form, R.id.selectNetwork, 1)).getType();
        type(form, R.id.recharge_mobile_number, "9876543210");
        type(form, R.id.recharge_amount, "149");
        // The balance is taken before submitting so the debit can be measured against it
        // afterwards.
        BigDecimal before = mainBalance();

        click(form, R.id.signUpBtn);
        // The confirmation text must name the picked operator, and it is checked before yes()
        // answers it.
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("Operator " + operator + "?"));
        yes();

        // Only after the status dialog's positive button is pressed are the cleared amount and the
        // refreshed header balance expected.
        dialogTitled("Recharge Status").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // compareTo is used because BigDecimal.equals also compares scale. For example, a balance
        // of 1000.00 minus 149 gives 851.00, which equals would reject against 851, but compareTo
        // returns 0.
        assertEquals(0, before.subtract(new BigDecimal("149")).compareTo(mainBalance()));
        assertEquals("", text(form, R.id.recharge_amount));
        // The header shows the balance with two decimals, so 851 is expected as "851.00".
        // setScale(2) with no rounding mode throws if the balance has more than two decimal
        // places.
        assertTrue(waitFor(() -> text(host, R.id.mainBal).equals(mainBalance().setScale(2).toPlainString())));
    }

    /** The harmless mistake: no amount and no network picked; the form says so and sends nothing. */
    @Test
    public void mobileRechargeWithoutAmountOrNetworkIsStoppedByTheForm() {
        MobileRechargeTabFragment host = tile(R.id.mobile_button, MobileRechargeTabFragment.class);
        MobileRechargeFragment form = page(host, MobileRechargeFragment.class);
        type(form, R.id.recharge_mobile_number, "9876543210");
        BigDecimal before = mainBalance();

        click(form, R.id.signUpBtn);

        // Both missing fields are reported in one toast, in this order, each ending in a newline,
        // so a change in order or wording fails this exact match.
        assertEquals("Please Enter Amount\nPlease select Network\n", ShadowToast.getTextOfLatestToast());
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Either no alert was ever shown or the latest one is not the confirmation, which proves
        // the form stopped before asking.
        assertTrue(latest == null || !message(latest).startsWith("Are you sure"));
        // equals is used here, so the unchanged balance must also come back with the same scale.
        assertEquals(before, mainBalance());
    }

    /** A recharge above the balance is refused: the status dialog shows why, the balance stays. */
    @Test
    public void mobileRechargeAboveTheBalanceIsRefused() {
        MobileRechargeTabFragment host = tile(R.id.mobile_button, MobileRechargeTabFragment.class);
        MobileRechargeFragment form = page(host, MobileRechargeFragment.class);
        select(form, R.id.selectNetwork, 1);
        type(form, R.id.recharge_mobile_number, "9876543210");
        // The amount is set far above the balance so the server refuses it after confirmation.
        type(form, R.id.recharge_amount, "999999");
        BigDecimal before = mainBalance();

        click(form, R.id.signUpBtn);
        yes();

        AlertDialog status = dialogTitled("Recharge Status");
        // The message is passed as the failure text so the actual refusal appears in the report.
        // Lowercasing makes the word match regardless of case.
        assertTrue(message(status), message(status).toLowerCase().contains("balance"));
        assertEquals(before, mainBalance());
        // Unlike a successful recharge, a refused one leaves the amount in its field.
        assertEquals("999999", text(form, R.id.recharge_amount));
    }

    /** E-MOBILE-HIST: the History tab lists the user's prepaid recharge. */
    @Test
    public void mobileHistoryListsTheRecharge() {
        // The row is created through the server and not the form, so this test exercises only the
        // History page.
        recharge("LST", "9876543210", "149");
        MobileRechargeTabFragment host = tile(R.id.mobile_button, MobileRechargeTabFragment.class);
        RechargeHistoryFragment history = page(host, RechargeHistoryFragment.class);
        // Exactly one row is required, so any earlier recharge by this user would also fail the
        // check.
        assertTrue(waitFor(() -> rows(history, R.id.listview).size() == 1));
        assertTrue(rows(history, R.id.listview).get(0), rows(history, R.id.listview).get(0).contains("9876543210"));
    }

    /** E-DTH: drawer › DTH form › Yes › "Recharge Status"; the main balance pays for it. */
    @Test
    public void dthRechargeFromDrawerDebitsTheBalance() {
        // The DTH host is reached through the drawer here and through a tile in the history test,
        // so both routes are covered.
        DthTabFragment host = drawer(R.id.enduser_dth, DthTabFragment.class);
        OperatorRechargeFragment form = page(host, OperatorRechargeFragment.class);
        select(form, R.id.spinner, 1);
        type(form, R.id.dthRechargeIdNumber, "3012345678");
        type(form, R.id.dthRechargeAmount, "250");
        BigDecimal before = mainBalance();

        click(form, R.id.submitRecharge);
        yes();

        // The test only waits for the status dialog to appear; its button is not pressed.
        dialogTitled("Recharge Status");
        assertEquals(0, before.subtract(new BigDecimal("250")).compareTo(mainBalance()));
    }

    /** E-DTH-HIST: the DTH History tab lists the user's DTH recharge. */
    @Test
    public void dthHistoryListsTheRecharge() {
        recharge("LST1", "3012345678", "250");
        // The tile route opens the same host that the drawer opens in the form test.
        DthTabFragment host = tile(R.id.button_dth, DthTabFragment.class);
        DthRechargeHistoryFragment history = page(host, DthRechargeHistoryFragment.class);
        assertTrue(waitFor(() -> rows(history, R.id.dthRechargeListview).size() == 1));
        assertTrue(rows(history, R.id.dthRechargeListview).get(0).contains("3012345678"));
    }

    /** E-POSTPAID: tile › postpaid form › Yes › "Recharge Status"; the main balance pays the bill. */
    @Test
    public void postpaidBillFromTileDebitsTheBalance() {
        PostpaidTabFragment host = tile(R.id.landline_button, PostpaidTabFragment.class);
        PostpaidRechargeFragment form = page(host, PostpaidRechargeFragment.class);
        select(form, R.id.landline_spinner, 1);
        type(form, R.id.postpaidRechargeNumber, "9123456780");
        type(form, R.id.postpaidRechargeAmount, "499");
        BigDecimal before = mainBalance();

        click(form, R.id.signUpBtn);
        yes();

        dialogTitled("Recharge Status");
        assertEquals(0, before.subtract(new BigDecimal("499")).compareTo(mainBalance()));
    }

    /** E-POSTPAID-HIST: the postpaid History tab lists the user's bill. */
    @Test
    public void postpaidHistoryListsTheBill() {
        postpaidBill();
        // The drawer route is used here, while the form test used the tile.
        PostpaidTabFragment host = drawer(R.id.enduser_landline, PostpaidTabFragment.class);
        PostpaidRechargeHistoryFragment history = page(host, PostpaidRechargeHistoryFragment.class);
        assertTrue(waitFor(() -> rows(history, R.id.postPaidRechargeList).size() == 1));
        assertTrue(rows(history, R.id.postPaidRechargeList).get(0).contains("9123456780"));
    }

    /** E-ELEC: tile › bill form › Yes › "Status"; the main balance pays the bill. */
    @Test
    public void electricityBillFromTileDebitsTheBalance() {
        ElectricityTabFragment host = tile(R.id.electricity_button, ElectricityTabFragment.class);
        ElectricityRechargeFragment form = page(host, ElectricityRechargeFragment.class);
        select(form, R.id.select_circle, 1);
        type(form, R.id.electricityServiceNumber, "0412345678");
        type(form, R.id.electricityRechargerName, "Suresh Babu");
        type(form, R.id.electricityRechargerContactNumber, "9000000005");
        type(form, R.id.electricityRechargeAmount, "780");
        BigDecimal before = mainBalance();

        click(form, R.id.signUpBtn);
        yes();

        dialogTitled("Status");
        assertEquals(0, before.subtract(new BigDecimal("780")).compareTo(mainBalance()));
    }

    /** E-ELEC-HIST: the electricity History tab lists the user's bill. */
    @Test
    public void electricityHistoryListsTheBill() {
        electricityBill();
        // The drawer route is used here, while the form test used the tile.
        ElectricityTabFragment host = drawer(R.id.enduser_electricity, ElectricityTabFragment.class);
        ElectricityHistoryFragment history = page(host, ElectricityHistoryFragment.class);
        assertTrue(waitFor(() -> rows(history, R.id.electricityRechargeList).size() == 1));
        assertTrue(rows(history, R.id.electricityRechargeList).get(0).contains("0412345678"));
    }

    /** E-DTHBOX: tile › brand, type, box › customer › Yes › "Booking Status"; the booking is stored and paid. */
    @Test
    public void dthBoxBookingFromTileIsStoredAndPaid() {
        // The box host comes from the tile here; the history test opens it from the drawer.
        DthBoxRechargeFragment host = tile(R.id.dthBox_button, DthBoxRechargeFragment.class);
        DthRechargeFragment form = page(host, DthRechargeFragment.class);
        // The three spinners are chosen in order, since each selection feeds the next one's
        // choices.
        select(form, R.id.spinner1, 1);
        select(form, R.id.spinner2, 1);
        select(form, R.id.spinner3, 1);
        type(form, R.id.dth_user_name, "Kavitha");
        type(form, R.id.dth_user_number, "9123400001");
        type(form, R.id.dth_user_address, "12 North Street");
        type(form, R.id.dth_user_quantity, "2");
        BigDecimal before = mainBalance();

        click(form, R.id.proceed);
        yes();

        dialogTitled("Booking Status");
        // The booking total is not computed here, so only a drop in balance is required.
        assertTrue(mainBalance().compareTo(before) < 0);
        // The booking is confirmed on the server side by listing this user's bookings and
        // searching the JSON text for the customer name.
        JsonObject list = server.call("listdthboxbooking", ato, "uid", me.uid);
        assertTrue(list.toString(), list.toString().contains("Kavitha"));
    }

    /** E-DTHBOX-HIST: the box History tab lists the user's booking. */
    @Test
    public void dthBoxHistoryListsTheBooking() {
        // The ids are chained: the first brand, then the first type of that brand, then the first
        // box of that brand and type.
        String bbi = first(server.call("listboxbrand", ato), "BBI");
        String bti = first(server.call("getboxtype", ato, "bbi", bbi), "BTI");
        String bid = first(server.call("getbox", ato, "bbi", bbi, "bti", bti), "BID");
        // A booking of quantity 2 is stored with an empty second address line, and the reply must
        // report res true.
        reply(server.call("adddthbox", ato, "bbi", bbi, "bti", bti, "bid", bid, "qty", "2", "uid", me.uid,
                "cnm", "Kavitha", "cno", "9123400001", "ad1", "12 North Street", "ad2", ""));
        DthBoxRechargeFragment host = drawer(R.id.enduser_dth_box_booking, DthBoxRechargeFragment.class);
        DthBoxHistoryFragment history = page(host, DthBoxHistoryFragment.class);
        assertTrue(waitFor(() -> rows(history, R.id.dthBoxBookingList).size() == 1));
        assertTrue(rows(history, R.id.dthBoxBookingList).get(0).contains("Kavitha"));
    }

    /**
     * Box form on a dropped network: a failed booking says so; a failed type load and a failed
     * refresh close their dialogs, and the brands stay to pick from.
     */
    @Test
    public void dthBoxFormRequestsThatFailCloseTheirDialogsAndKeepTheBrands() {
        DthBoxRechargeFragment host = tile(R.id.dthBox_button, DthBoxRechargeFragment.class);
        DthRechargeFragment form = page(host, DthRechargeFragment.class);
        select(form, R.id.spinner1, 1);
        select(form, R.id.spinner2, 1);
        select(form, R.id.spinner3, 1);
        type(form, R.id.dth_user_name, "Kavitha");
        type(form, R.id.dth_user_number, "9123400001");
        type(form, R.id.dth_user_address, "12 North Street");
        type(form, R.id.dth_user_quantity, "2");
        // The network is dropped only after the spinners are filled, so their lists are already
        // loaded when the requests start to fail.
        dropNetwork();

        click(form, R.id.proceed);
        yes();
        // The toast is polled because the failing request completes asynchronously.
        assertTrue(waitFor(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast())));

        // Picking a different brand starts a type load that cannot reach the server, and its
        // progress dialog must still close.
        select(form, R.id.spinner1, 2);
        assertTrue("type load's dialog closed", waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));

        // Tapping the host's refresh text reloads the brands, and that load also fails.
        click(host, R.id.refreshText);
        assertTrue("brand load's dialog closed", waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // After the failed reload the brand spinner must still hold four entries and not be
        // emptied.
        assertEquals(4, ((Spinner) form.getView().findViewById(R.id.spinner1)).getAdapter().getCount());
        // Picking the first brand again starts another failing type load, whose dialog must close
        // too.
        select(form, R.id.spinner1, 1);
        assertTrue("type load's dialog closed", waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    /**
     * Box History, once its tab is open: a pull reloads it, a booking then shown hides the empty
     * text, and a pull that cannot reach the server closes its dialog.
     */
    @Test
    public void dthBoxHistoryPullReloadsHidesTheEmptyTextAndClosesItsDialogOnFailure() {
        DthBoxRechargeFragment host = drawer(R.id.enduser_dth_box_booking, DthBoxRechargeFragment.class);
        // The page is fetched first; the pager switch that follows brings it on screen and starts
        // its load.
        DthBoxHistoryFragment history = page(host, DthBoxHistoryFragment.class);
        ((ViewPager) host.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        // The empty-text view is captured once, and the same instance is checked before and after
        // the reload.
        View empty = history.getView().findViewById(R.id.emptyBooking);
        // The page counts as loaded only when the empty text is visible and no dialog is still
        // showing.
        assertTrue(waitFor(() -> empty.getVisibility() == View.VISIBLE && !ShadowDialog.getLatestDialog().isShowing()));

        String bbi = first(server.call("listboxbrand", ato), "BBI");
        String bti = first(server.call("getboxtype", ato, "bbi", bbi), "BTI");
        String bid = first(server.call("getbox", ato, "bbi", bbi, "bti", bti), "BID");
        // The booking is added on the server while the page is showing, so only a pull can bring
        // it in.
        reply(server.call("adddthbox", ato, "bbi", bbi, "bti", bti, "bid", bid, "qty", "2", "uid", me.uid,
                "cnm", "Kavitha", "cno", "9123400001", "ad1", "12 North Street", "ad2", ""));
        pullToRefresh(history, R.id.refreshLayout);
        assertTrue("reloaded", waitFor(() -> rows(history, R.id.dthBoxBookingList).size() == 1));
        // Once a row is shown, the empty text must be hidden entirely, not just made invisible.
        assertEquals(View.GONE, empty.getVisibility());

        // The current dialog is kept so the wait below passes only once the failing pull has shown
        // a new dialog and closed it, not on this one.
        Dialog shown = ShadowDialog.getLatestDialog();
        dropNetwork();
        pullToRefresh(history, R.id.refreshLayout);
        assertTrue("dialog closed", waitFor(() -> ShadowDialog.getLatestDialog() != shown
                && !ShadowDialog.getLatestDialog().isShowing()));
    }

    /**
     * Each form on a dropped network: a recharge or bill that cannot reach the server says so, and
     * a refresh closes its dialog and keeps the operators or boards to pick from.
     */
    @Test
    public void formsOnADroppedNetworkSaySoAndKeepTheirChoices() {
        // Each form is reached through the drawer, and the same fill-submit-refresh sequence is
        // repeated for all four.
        MobileRechargeFragment mobile = page(drawer(R.id.enduser_mobile, MobileRechargeTabFragment.class), MobileRechargeFragment.class);
        select(mobile, R.id.selectNetwork, 1);
        type(mobile, R.id.recharge_mobile_number, "9876543210");
        type(mobile, R.id.recharge_amount, "149");
        // The helper restores the network at its end, so the next form starts with the server
        // reachable.
        payAndRefreshOffline(mobile, R.id.signUpBtn, R.id.selectNetwork);

        OperatorRechargeFragment dth = page(drawer(R.id.enduser_dth, DthTabFragment.class), OperatorRechargeFragment.class);
        select(dth, R.id.spinner, 1);
        type(dth, R.id.dthRechargeIdNumber, "3012345678");
        type(dth, R.id.dthRechargeAmount, "250");
        payAndRefreshOffline(dth, R.id.submitRecharge, R.id.spinner);

        PostpaidRechargeFragment postpaid = page(drawer(R.id.enduser_landline, PostpaidTabFragment.class), PostpaidRechargeFragment.class);
        select(postpaid, R.id.landline_spinner, 1);
        type(postpaid, R.id.postpaidRechargeNumber, "9123456780");
        type(postpaid, R.id.postpaidRechargeAmount, "499");
        payAndRefreshOffline(postpaid, R.id.signUpBtn, R.id.landline_spinner);

        ElectricityRechargeFragment bill = page(drawer(R.id.enduser_electricity, ElectricityTabFragment.class), ElectricityRechargeFragment.class);
        select(bill, R.id.select_circle, 1);
        type(bill, R.id.electricityServiceNumber, "0412345678");
        type(bill, R.id.electricityRechargerName, "Suresh Babu");
        type(bill, R.id.electricityRechargerContactNumber, "9000000005");
        type(bill, R.id.electricityRechargeAmount, "780");
        payAndRefreshOffline(bill, R.id.signUpBtn, R.id.select_circle);
    }

    /**
     * Each History page: shown twice before its load returns, it loads once and leaves no dialog
     * open; a pull reloads it; a pull that cannot reach the server closes its dialog and keeps the
     * rows.
     */
    @Test
    public void historiesLoadOnceReloadOnPullAndKeepTheirRowsWhenAPullFails() {
        // For each page this passes the drawer item, host, page class, list id, empty-text id,
        // refresh layout id and an action that stores one more row.
        history(R.id.enduser_mobile, MobileRechargeTabFragment.class, RechargeHistoryFragment.class,
                R.id.listview, R.id.emptyRechargeHistory, R.id.refresh, () -> recharge("LST", "9876543210", "149"));
        history(R.id.enduser_dth, DthTabFragment.class, DthRechargeHistoryFragment.class,
                R.id.dthRechargeListview, R.id.empty, R.id.refresh, () -> recharge("LST1", "3012345678", "250"));
        history(R.id.enduser_landline, PostpaidTabFragment.class, PostpaidRechargeHistoryFragment.class,
                R.id.postPaidRechargeList, R.id.emptyList, R.id.refresh, this::postpaidBill);
        // Electricity's refresh layout uses a different id from the other three pages.
        history(R.id.enduser_electricity, ElectricityTabFragment.class, ElectricityHistoryFragment.class,
                R.id.electricityRechargeList, R.id.emptyRechargeHistory, R.id.refreshLayout, this::electricityBill);
    }

    /** With no user id stored, the operator lists and histories are not asked for. */
    @Test
    public void withNoUserIdStoredNoListIsAskedFor() {
        // Data is stored before the id is removed, so any list that was still requested would come
        // back non-empty and fail the checks below.
        recharge("LST", "9876543210", "149");
        recharge("LST1", "3012345678", "250");
        postpaidBill();
        electricityBill();
        // commit writes synchronously, so the screens opened next find no UID.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserId", 0).edit().remove("UID").commit();

        noLists(drawer(R.id.enduser_mobile, MobileRechargeTabFragment.class), MobileRechargeFragment.class,
                R.id.selectNetwork, RechargeHistoryFragment.class, R.id.listview);
        noLists(drawer(R.id.enduser_dth, DthTabFragment.class), OperatorRechargeFragment.class,
                R.id.spinner, DthRechargeHistoryFragment.class, R.id.dthRechargeListview);
        noLists(drawer(R.id.enduser_landline, PostpaidTabFragment.class), PostpaidRechargeFragment.class,
                R.id.landline_spinner, PostpaidRechargeHistoryFragment.class, R.id.postPaidRechargeList);
        // Electricity is checked only for its history rows; its form spinner is not inspected
        // here.
        ElectricityHistoryFragment bills = page(drawer(R.id.enduser_electricity, ElectricityTabFragment.class), ElectricityHistoryFragment.class);
        loaded();
        assertEquals(0, rows(bills, R.id.electricityRechargeList).size());
    }

    /**
     * Sends the filled form with the server out of reach and taps its host's refresh text; the
     * network is back afterwards.
     */
    private void payAndRefreshOffline(Fragment form, int submitId, int spinnerId) {
        // The class name prefixes each failure message so a failure shows which form broke.
        String name = form.getClass().getSimpleName();
        Spinner choices = form.getView().findViewById(spinnerId);
        // The spinner count is recorded while the network is still up, so it can be compared after
        // the failed refresh.
        int count = choices.getAdapter().getCount();
        dropNetwork();
        // The toast is reset so that a "Please try again" left over from an earlier form cannot
        // satisfy the wait below.
        ShadowToast.reset();
        click(form, submitId);
        yes();
        assertTrue(name + " says so", waitFor(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast())));
        // The refresh text belongs to the tab host, which is the form's parent fragment.
        click(form.getParentFragment(), R.id.refreshText);
        loaded();
        assertFalse(name + " dialog left open", progressShowing());
        assertEquals(name + " choices kept", count, choices.getAdapter().getCount());
        // The network is restored only when every assertion above has passed.
        restoreNetwork();
    }

    /**
     * Opens the History page behind the drawer item with no rows, shows it twice, then pulls it
     * with one row, with a second and once more with the server out of reach.
     */
    private void history(int item, Class<? extends Fragment> host, Class<? extends Fragment> page, int listId,
                         int emptyId, int refreshId, Runnable addRow) {
        String name = page.getSimpleName();
        Fragment history = page(drawer(item, host), page);
        // The page's view sits directly inside the host's ViewPager, so its parent is cast to that
        // pager.
        ViewPager pager = (ViewPager) history.getView().getParent();
        // The History page is shown, left and shown again before any task runs, so a load
        // requested on each showing would queue twice before loaded runs them.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        loaded();
        assertFalse(name + " dialog left open", progressShowing());
        // With no rows yet, the empty text must be visible once the loads have finished.
        assertEquals(name + " empty text", View.VISIBLE, history.getView().findViewById(emptyId).getVisibility());

        addRow.run();
        pullToRefresh(history, refreshId);
        loaded();
        assertEquals(name, 1, rows(history, listId).size());
        // assertNotEquals accepts either GONE or INVISIBLE for the hidden empty text.
        assertNotEquals(name + " empty text", View.VISIBLE, history.getView().findViewById(emptyId).getVisibility());

        addRow.run();
        pullToRefresh(history, refreshId);
        loaded();
        // Two rows means the reload replaced the list. If it appended instead, the count would be
        // 1 + 2 = 3.
        assertEquals(name + " reloaded", 2, rows(history, listId).size());

        dropNetwork();
        pullToRefresh(history, refreshId);
        loaded();
        assertFalse(name + " dialog left open", progressShowing());
        // A failed pull must leave the two rows already shown in place.
        assertEquals(name + " rows kept", 2, rows(history, listId).size());
        restoreNetwork();
    }

    /** The host's form page offers no operators and its History page no rows. */
    private void noLists(Fragment host, Class<? extends Fragment> form, int spinnerId,
                         Class<? extends Fragment> history, int listId) {
        Fragment formPage = page(host, form);
        Fragment historyPage = page(host, history);
        loaded();
        // A null adapter shows the spinner was never filled, which means the operator list was
        // never fetched.
        assertNull(form.getSimpleName(), ((Spinner) formPage.getView().findViewById(spinnerId)).getAdapter());
        assertEquals(history.getSimpleName(), 0, rows(historyPage, listId).size());
    }

    /** Waits until every AsyncTask started so far has run and its onPostExecute has been called. */
    private static void loaded() {
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this latch task runs
        // only after every task queued before it has finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue("tasks done", waitFor(() -> done.getCount() == 0));
        // The result of this call is ignored; it is made only so results posted back by those
        // tasks can be delivered, as the doc comment describes.
        waitFor(() -> true);
    }

    /**
     * Every shown dialog is scanned, not just the latest, so a progress dialog hidden behind a
     * later alert still counts. Alert dialogs themselves are ignored.
     */
    private static boolean progressShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) return true;
        }
        return false;
    }

    /**
     * Pulls that SwipeRefreshLayout down as a finger does; the pull ends in its refresh listener
     * (called here, since Robolectric draws no frames to end the spinner's animation).
     */
    private static void pullToRefresh(Fragment f, int layoutId) {
        SwipeRefreshLayout layout = f.getView().findViewById(layoutId);
        try {
            // mListener is a private field of the support SwipeRefreshLayout and has no public
            // getter, so reflection is the only way to reach it here. If the field is renamed, the
            // test fails with an AssertionError rather than passing silently.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The result is ignored; the call is made only to give the reload a pass to start.
        waitFor(() -> true);
    }

    // ---------------------------------------------------------------- stand-in set-up

    /** A recharge stored through the stand-in's arr with the first operator of that ol list. */
    private void recharge(String operatorList, String number, String amount) {
        // Uses the first operator of the named list, and the reply must report res true.
        reply(server.call("arr", ato, "uid", me.uid, "oid", firstOperator(operatorList), "num", number,
                "amt", amount, "rti", "2"));
    }

    /** A postpaid bill of 499 for 9123456780 stored through addpostpaidbill with the first LST2 operator. */
    private void postpaidBill() {
        reply(server.call("addpostpaidbill", ato, "uid", me.uid, "oid", firstOperator("LST2"), "mno", "9123456780", "amt", "499"));
    }

    /** An electricity bill of 780 stored through ebp with the first board of loadebbill. */
    private void electricityBill() {
        // The bill uses the first board returned by loadebbill and leaves eid empty.
        String cid = first(server.call("loadebbill", ato, "uid", me.uid), "ECI");
        reply(server.call("ebp", ato, "uid", me.uid, "amt", "780", "sno", "0412345678", "cnm", "Suresh Babu",
                "cno", "9000000005", "cid", cid, "eid", ""));
    }

    /**
     * Reads the named array under DS in this user's ol reply and returns the first entry's OID. An
     * empty array makes get(0) throw IndexOutOfBoundsException.
     */
    private String firstOperator(String operatorList) {
        JsonObject ol = server.call("ol", ato, "uid", me.uid);
        return ol.getAsJsonObject("DS").getAsJsonArray(operatorList).get(0).getAsJsonObject().get("OID").getAsString();
    }

    /**
     * Always reads the LST array under DS, whatever request produced the reply, and returns the
     * first entry's value for the given key.
     */
    private static String first(JsonObject list, String key) {
        return list.getAsJsonObject("DS").getAsJsonArray("LST").get(0).getAsJsonObject().get(key).getAsString();
    }

    /**
     * The whole JSON is the failure message, so a refused request shows the server's reason. If
     * res is absent, get returns null and the call fails with a NullPointerException instead.
     */
    private static void reply(JsonObject reply) {
        assertTrue(reply.toString(), reply.get("res").getAsBoolean());
    }
}
