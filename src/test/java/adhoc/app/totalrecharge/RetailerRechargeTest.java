/*
 * Drives the retailer's dashboard activity through its recharge, bill-payment, plan-picker and DTH
 * box-booking screens the way a user would, then checks both the dialogs and lists on screen and
 * the balances and records held by server.store(). Each test opens a screen through openTile or
 * openDrawer, which rebuild the activity into the shared menu field; screen, page, loaded and list
 * then wait on the main looper until the fragment, its pager page and its loads are ready. Rows
 * are seeded with server.call using the stored ATO value, so loginAs must run before those calls.
 * The retailer starts at 5000.00, and each payment's expected balance is that minus the amount.
 */
package adhoc.app.totalrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import adhoc.app.totalrecharge.Retailer.Retailer_Main_Menu;
import adhoc.app.totalrecharge.fragments.AllDthOfferFragment;
import adhoc.app.totalrecharge.fragments.AllOfferFragment;
import adhoc.app.totalrecharge.fragments.DthOffersFragment;
import adhoc.app.totalrecharge.fragments.OfferListFragment;
import adhoc.app.totalrecharge.stub.Store;

/**
 * Retailer recharges, bill payments, plans and DTH box bookings, from Retailer_Main_Menu's tiles
 * and drawer through the app's screens to the backend stand-in and back.
 */
public class RetailerRechargeTest extends AppTestBase {

    /**
     * Set by openHome on every openTile or openDrawer call, so it always points at the most
     * recently built activity; screen and openDrawer read it.
     */
    private Retailer_Main_Menu menu;

    // ---------------------------------------------------------------- mobile

    @Test
    public void mobileRechargeDebitsMainBalanceAndShowsStatus() {
        // Worked numbers: 5000.00 - 199.00 leaves 4801.00 in the main balance, which the store
        // and, after OK, the host's mainBal label must both show.
        RechargeTabsFragment host = openTile(R.id.mobile_button, RechargeTabsFragment.class);
        RechargeMobileFragment form = page(host, 0, RechargeMobileFragment.class);
        choose(view(form, R.id.selectNetwork), "Airtel");
        type(form, R.id.recharge_mobile_number, "9876543210");
        type(form, R.id.recharge_amount, "199");
        click(form, R.id.signUpBtn);
        confirm("Recharge 9876543210");

        AlertDialog status = dialog("Recharge Status");
        assertTrue(message(status), message(status).startsWith("Recharge of Rs 199.00 to 9876543210 (Airtel) successful"));
        assertEquals("4801.00", mainBalance());
        // Exactly one mobile recharge must be stored, so the form sends only one request per
        // confirmed tap.
        List<Store.Recharge> done = server.store().recharges(user("4").uid, Store.MOBILE);
        assertEquals(1, done.size());
        assertEquals("Success", done.get(0).status);
        List<Store.Row> statement = server.store().rows(user("4").uid, Store.MAIN, null, null);
        // The newest statement row is the last one in the list, and it must be this recharge's
        // debit.
        Store.Row last = statement.get(statement.size() - 1);
        assertEquals("Mobile Recharge 9876543210 Airtel", last.description);
        assertEquals("199.00", Store.money(last.debit));
        // The amount field is emptied after a success, while the postpaid test below shows that a
        // refused payment keeps it.
        assertEquals("", text(form, R.id.recharge_amount));

        // Tapping OK must make the host re-read the balance; waitFor polls until the label catches
        // up.
        status.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "4801.00".equals(text(host, R.id.mainBal))));
    }

    @Test
    public void mobileRechargeWithoutAmountShowsMessageAndSendsNothing() {
        RechargeTabsFragment host = openTile(R.id.mobile_button, RechargeTabsFragment.class);
        RechargeMobileFragment form = page(host, 0, RechargeMobileFragment.class);
        choose(view(form, R.id.selectNetwork), "Jio");
        type(form, R.id.recharge_mobile_number, "9876543210");
        click(form, R.id.signUpBtn);

        // The toast text includes a trailing newline, so the comparison is exact on it.
        assertEquals("Please Enter Amount\n", String.valueOf(ShadowToast.getTextOfLatestToast()));
        // recharges(null, null) covers every user and kind, so an empty result proves that no
        // request of any sort reached the store.
        assertTrue(server.store().recharges(null, null).isEmpty());
        assertEquals("5000.00", mainBalance());
    }

    @Test
    public void mobileHistoryListsTheRecharge() {
        // Logging in first makes ato() return this retailer's stored value, which the server.call
        // below needs.
        loginAs("4");
        server.call("arr", ato(), "oid", "3", "num", "9123456789", "amt", "239", "rti", "2");
        RechargeTabsFragment host = openTile(R.id.mobile_button, RechargeTabsFragment.class);
        RechargeHistoryFragment history = page(host, 1, RechargeHistoryFragment.class);

        ListView list = list(history);
        assertEquals(List.of("9123456789"), column(list, R.id.user_mobileNumber));
        assertEquals(List.of("239.00"), column(list, R.id.user_amount));
        // The first stored recharge gets transaction id TR00000001.
        assertEquals(List.of("TR00000001"), column(list, R.id.user_transaction));
        assertEquals(List.of("Jio"), column(list, R.id.user_provider));
        assertEquals(List.of("Success"), column(list, R.id.user_status));
    }

    @Test
    public void mobilePlanFillsTheRechargeAmount() {
        RechargeTabsFragment host = openTile(R.id.mobile_button, RechargeTabsFragment.class);
        RechargeMobileFragment form = page(host, 0, RechargeMobileFragment.class);
        choose(view(form, R.id.selectNetwork), "Airtel");
        type(form, R.id.recharge_mobile_number, "9876543210");
        click(form, R.id.browsePlans);

        // The Browse Plans tap replaces the tab host in fragment_container with the plan screen.
        OfferListFragment plans = screen(OfferListFragment.class);
        AllOfferFragment dataPlans = page(plans, 1, AllOfferFragment.class);
        ListView list = list(dataPlans);
        assertEquals(List.of("19", "65"), column(list, R.id.planAmountBig));
        // Every plan page must finish loading before a row is tapped, so no load is still running
        // when the plan screen is swapped back out.
        allPagesLoaded(plans);
        // Row 1 is the 65 plan; getView builds that row's view, and the click hands its amount
        // back to the form.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        RechargeMobileFragment back = page(screen(RechargeTabsFragment.class), 0, RechargeMobileFragment.class);
        assertEquals("65", text(back, R.id.recharge_amount));
        assertEquals("9876543210", text(back, R.id.recharge_mobile_number));
        Spinner network = view(back, R.id.selectNetwork);
        // The network selection is restored through a posted spinner selection, so the test polls
        // for it instead of reading it once.
        assertTrue(waitFor(() -> network.getSelectedItemPosition() == position(network, "Airtel")));
    }

    // ---------------------------------------------------------------- DTH

    @Test
    public void dthRechargeDebitsMainBalanceAndShowsStatus() {
        DthMainFragment host = openTile(R.id.button_dth, DthMainFragment.class);
        DthRechargeFragment form = page(host, 0, DthRechargeFragment.class);
        choose(view(form, R.id.spinner), "Dish TV");
        type(form, R.id.dthRechargeIdNumber, "01234567890");
        type(form, R.id.dthRechargeAmount, "199");
        click(form, R.id.submitRecharge);
        confirm("Recharge 01234567890");

        AlertDialog status = dialog("Recharge Status");
        assertTrue(message(status), message(status).startsWith("Recharge of Rs 199.00 to 01234567890 (Dish TV) successful"));
        // Again 5000.00 - 199.00 = 4801.00; the DTH form debits the same main balance as mobile.
        assertEquals("4801.00", mainBalance());
        status.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "4801.00".equals(text(host, R.id.mainBal))));
    }

    @Test
    public void dthHistoryListsTheRecharge() {
        loginAs("4");
        server.call("arr", ato(), "oid", "11", "num", "1234567890", "amt", "350", "rti", "2");
        DthMainFragment host = openTile(R.id.button_dth, DthMainFragment.class);
        DthRechargeListFragment history = page(host, 1, DthRechargeListFragment.class);

        // Row text order depends on the row layout, so only the presence of each value is checked.
        List<String> row = row(list(history), 0);
        assertTrue(row.toString(), row.containsAll(List.of("1234567890", "350.00", "Tata Play", "Success")));
    }

    @Test
    public void dthPlanFillsTheRechargeAmount() {
        DthMainFragment host = openTile(R.id.button_dth, DthMainFragment.class);
        DthRechargeFragment form = page(host, 0, DthRechargeFragment.class);
        choose(view(form, R.id.spinner), "Tata Play");
        click(form, R.id.browsePlans);

        DthOffersFragment plans = screen(DthOffersFragment.class);
        AllDthOfferFragment longTerm = page(plans, 1, AllDthOfferFragment.class);
        ListView list = list(longTerm);
        assertEquals(List.of("1800"), column(list, R.id.planAmountBig));
        // As in the mobile plan test, the other plan pages are loaded before the tap.
        allPagesLoaded(plans);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        DthRechargeFragment back = page(screen(DthMainFragment.class), 0, DthRechargeFragment.class);
        assertEquals("1800", text(back, R.id.dthRechargeAmount));
    }

    // ---------------------------------------------------------------- postpaid

    @Test
    public void postpaidBillDebitsMainBalanceAndShowsStatus() {
        PostpaidMainFragment host = openTile(R.id.landline_button, PostpaidMainFragment.class);
        LandlineRechargeFragment form = page(host, 0, LandlineRechargeFragment.class);
        choose(view(form, R.id.landline_spinner), "BSNL Landline");
        type(form, R.id.postpaidRechargeNumber, "04423456789");
        type(form, R.id.postpaidRechargeAmount, "450");
        click(form, R.id.signUpBtn);
        confirm("Recharge 04423456789");

        AlertDialog status = dialog("Recharge Status");
        assertTrue(message(status), message(status).startsWith("Bill payment of Rs 450.00 for 04423456789 (BSNL Landline) successful"));
        // 5000.00 - 450.00 = 4550.00.
        assertEquals("4550.00", mainBalance());
        status.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "4550.00".equals(text(host, R.id.mainBal))));
    }

    @Test
    public void postpaidBillBeyondTheBalanceIsRefused() {
        PostpaidMainFragment host = openTile(R.id.landline_button, PostpaidMainFragment.class);
        LandlineRechargeFragment form = page(host, 0, LandlineRechargeFragment.class);
        choose(view(form, R.id.landline_spinner), "Airtel Postpaid");
        type(form, R.id.postpaidRechargeNumber, "9876543210");
        // One paisa more than the 5000.00 balance, the smallest amount that must be refused.
        type(form, R.id.postpaidRechargeAmount, "5000.01");
        click(form, R.id.signUpBtn);
        confirm("Recharge 9876543210");

        AlertDialog status = dialog("Recharge Status");
        assertEquals("Insufficient balance: your main balance Rs 5000.00 can't cover Rs 5000.01", message(status));
        assertEquals("5000.00", mainBalance());
        // A refused bill is not stored, and the balance stays at 5000.00.
        assertTrue(server.store().recharges(null, null).isEmpty());
        // The form keeps the amount so the user can correct it.
        assertEquals("5000.01", text(form, R.id.postpaidRechargeAmount));
    }

    @Test
    public void postpaidHistoryListsThePayment() {
        loginAs("4");
        server.call("addpostpaidbill", ato(), "oid", "22", "mno", "9988776655", "amt", "599");
        PostpaidMainFragment host = openTile(R.id.landline_button, PostpaidMainFragment.class);
        PostpaidRechargeListFragment history = page(host, 1, PostpaidRechargeListFragment.class);

        List<String> row = row(list(history), 0);
        assertTrue(row.toString(), row.containsAll(List.of("9988776655", "599.00", "Vi Postpaid", "Success")));
    }

    // ---------------------------------------------------------------- electricity

    @Test
    public void electricityBillDebitsMainBalanceAndShowsStatus() {
        ElectricityTabFragment host = openTile(R.id.electricity_button, ElectricityTabFragment.class);
        ElectricityFragment form = page(host, 0, ElectricityFragment.class);
        choose(view(form, R.id.select_circle), "Tamil Nadu (TANGEDCO)");
        type(form, R.id.electricityServiceNumber, "01234567890");
        type(form, R.id.electricityRechargerName, "Kumar");
        type(form, R.id.electricityRechargerContactNumber, "9876501234");
        type(form, R.id.electricityRechargeAmount, "1250.50");
        click(form, R.id.signUpBtn);
        confirm("Pay Bill");

        AlertDialog status = dialog("Status");
        assertTrue(message(status), message(status).startsWith("Bill payment of Rs 1250.50 for service no 01234567890 (TNEB) successful"));
        // 5000.00 - 1250.50 = 3749.50, so paise carry through.
        assertEquals("3749.50", mainBalance());
        status.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "3749.50".equals(text(host, R.id.mainBal))));
    }

    @Test
    public void electricityHistoryListsThePayment() {
        loginAs("4");
        server.call("ebp", ato(), "cid", "2", "sno", "BN4455", "cnm", "Lakshmi", "cno", "9876501234",
                "eid", "", "amt", "800");
        // The drawer item must open the same tab screen as the tile.
        ElectricityTabFragment host = openDrawer(R.id.electricity, ElectricityTabFragment.class);
        ElectricityHistoryFragment history = page(host, 1, ElectricityHistoryFragment.class);

        List<String> row = row(list(history), 0);
        assertTrue(row.toString(), row.containsAll(List.of("BN4455", "800.00", "Lakshmi", "Success")));
    }

    // ---------------------------------------------------------------- DTH boxes

    @Test
    public void boxBookingDebitsPriceTimesQuantity() {
        BookingTabFragment host = openTile(R.id.dthBox_button, BookingTabFragment.class);
        DthBoxBookingFragment form = page(host, 0, DthBoxBookingFragment.class);
        choose(view(form, R.id.spinner1), "Tata Play");
        choose(view(form, R.id.spinner2), "HD");
        choose(view(form, R.id.spinner3), "Tata Play HD Box");
        type(form, R.id.dth_user_name, "Meena");
        type(form, R.id.dth_user_number, "9876512345");
        type(form, R.id.dth_user_address, "12 Gandhi Street, Madurai");
        type(form, R.id.dth_user_quantity, "2");
        click(form, R.id.proceed);
        confirm("Do you want to book DTH");

        AlertDialog status = dialog("Booking Status");
        // Worked numbers: 2 x 1799.00 = 3598.00 is debited, leaving 5000.00 - 3598.00 = 1402.00;
        // the first booking gets id BK00000001.
        assertEquals("Booking of 2 x Tata Play HD Box for Rs 3598.00 confirmed. Booking id BK00000001", message(status));
        assertEquals("1402.00", mainBalance());
        status.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> "1402.00".equals(text(host, R.id.mainBal))));
    }

    @Test
    public void boxBookingHistoryListsEachBookingOnce() {
        loginAs("4");
        server.call("adddthbox", ato(), "bbi", "2", "bti", "201", "bid", "2001", "qty", "1", "cnm", "Ravi",
                "cno", "9876512345", "ad1", "3 Main Road", "ad2", "");
        BookingTabFragment host = openDrawer(R.id.dth_box_booking, BookingTabFragment.class);
        DthBoxBookingFragment2 history = page(host, 1, DthBoxBookingFragment2.class);

        ListView list = list(history);
        // Extra looper time lets any second load of the page finish, so a duplicate append would
        // show as a count of 2.
        idleFor(500);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(List.of("Dish TV SD Box", "1", "1390.00", "Ravi", "9876512345"), row(list, 0));
    }

    // ---------------------------------------------------------------- every screen

    /** Tiles of the five screens with a History page; the first four open a payment form. */
    private static final int[] TILES = {R.id.mobile_button, R.id.button_dth, R.id.landline_button,
            R.id.electricity_button, R.id.dthBox_button};
    /** Their History pages' "no records" labels. */
    private static final int[] EMPTY_LABELS = {R.id.emptyRechargeHistory, R.id.empty, R.id.emptyList,
            R.id.emptyRechargeHistory, R.id.emptyBooking};

    /**
     * Indexes line up with TILES: EMPTY_LABELS[i] belongs to the History page behind TILES[i].
     */
    @Test
    public void historyTabSwitchedQuicklyLoadsOnceAndClosesItsDialogs() throws Exception {
        // One login for the whole loop, since each tile adds a different kind of row and each
        // History page expects only its own one row.
        loginAs("4");
        for (int tile : TILES) {
            addRow(tile);
            Fragment history = history(tile);
            TabLayout tabs = find(history.getParentFragment().getView(), TabLayout.class);
            // Back and forth between the tabs before the History load returns.
            tabs.getTabAt(0).select();
            tabs.getTabAt(1).select();
            tabs.getTabAt(0).select();
            tabs.getTabAt(1).select();
            // Real time passes here, unlike idleFor, which only advances the main looper's clock;
            // loaded() then requires that no ProgressDialog is left showing.
            Thread.sleep(1500);
            loaded();
            // Four tab switches must still leave exactly one row, not one per load.
            assertEquals(history.getClass().getSimpleName(), 1, list(history).getAdapter().getCount());
        }
    }

    @Test
    public void historyReloadsOnSwipeAfterItsTabWasShown() throws Exception {
        // Only these three screens are checked here; the list is captured after one row so the
        // second addRow plus a swipe must grow it to two.
        for (int tile : new int[]{R.id.button_dth, R.id.landline_button, R.id.dthBox_button}) {
            reseedBackend(); // a full balance for each screen's two payments
            loginAs("4");
            addRow(tile);
            Fragment history = history(tile);
            ListView list = list(history);
            addRow(tile);
            swipe(history);
            // The adapter is read again on every poll because the page may set a new adapter when
            // it reloads.
            assertTrue(history.getClass().getSimpleName(), waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        }
    }

    @Test
    public void emptyHistoryLabelGoesWhenRowsCome() throws Exception {
        loginAs("4");
        for (int i = 0; i < TILES.length; i++) {
            int tile = TILES[i];
            Fragment history = history(tile);
            // Before any row exists, the page shows its "no records" label.
            View empty = view(history, EMPTY_LABELS[i]);
            assertEquals(history.getClass().getSimpleName(), View.VISIBLE, empty.getVisibility());
            addRow(tile);
            swipe(history);
            // Called only to wait until the reloaded list has a row before the label is checked.
            list(history);
            assertEquals(history.getClass().getSimpleName(), View.GONE, empty.getVisibility());
        }
    }

    @Test
    public void failedHistoryReloadKeepsTheRows() throws Exception {
        // The box-booking screen is not in this loop, which holds only the four payment screens.
        loginAs("4");
        for (int tile : new int[]{R.id.mobile_button, R.id.button_dth, R.id.landline_button, R.id.electricity_button}) {
            addRow(tile);
            Fragment history = history(tile);
            ListView list = list(history);
            // With the network down, the swipe's reload fails and the list must still hold the row
            // from the earlier load.
            dropNetwork();
            swipe(history);
            loaded();
            assertEquals(history.getClass().getSimpleName(), 1, list.getAdapter().getCount());
            // Restored inside the loop so the next tile's screen can load normally.
            restoreNetwork();
        }
    }

    @Test
    public void failedOperatorReloadKeepsTheFormsUsable() {
        // operators[i] and spinners[i] pair with TILES[i] for the first four tiles.
        String[] operators = {"Airtel", "Dish TV", "BSNL Landline", "Tamil Nadu (TANGEDCO)"};
        int[] spinners = {R.id.selectNetwork, R.id.spinner, R.id.landline_spinner, R.id.select_circle};
        for (int i = 0; i < operators.length; i++) {
            Fragment form = form(TILES[i]);
            dropNetwork();
            // refreshText sits on the host's view, not the form page's, so the tap starts an
            // operator reload that fails.
            form.getParentFragment().getView().findViewById(R.id.refreshText).performClick();
            loaded();
            restoreNetwork();
            // choose still finds the operator, so the earlier operator list survives the failed
            // reload.
            choose(view(form, spinners[i]), operators[i]);
        }
    }

    @Test
    public void paymentThatCannotReachTheServerClosesTheDialogAndSaysSo() {
        // Each form is filled and submitted while the network is up, so its checks pass and only
        // the confirmed request goes without a network.
        for (int tile : new int[]{R.id.mobile_button, R.id.button_dth, R.id.landline_button, R.id.electricity_button}) {
            Fragment form = form(tile);
            if (tile == R.id.mobile_button) {
                choose(view(form, R.id.selectNetwork), "Airtel");
                type(form, R.id.recharge_mobile_number, "9876543210");
                type(form, R.id.recharge_amount, "199");
                click(form, R.id.signUpBtn);
            } else if (tile == R.id.button_dth) {
                choose(view(form, R.id.spinner), "Dish TV");
                type(form, R.id.dthRechargeIdNumber, "01234567890");
                type(form, R.id.dthRechargeAmount, "199");
                click(form, R.id.submitRecharge);
            } else if (tile == R.id.landline_button) {
                choose(view(form, R.id.landline_spinner), "BSNL Landline");
                type(form, R.id.postpaidRechargeNumber, "04423456789");
                type(form, R.id.postpaidRechargeAmount, "450");
                click(form, R.id.signUpBtn);
            } else {
                choose(view(form, R.id.select_circle), "Tamil Nadu (TANGEDCO)");
                type(form, R.id.electricityServiceNumber, "01234567890");
                type(form, R.id.electricityRechargerName, "Kumar");
                type(form, R.id.electricityRechargerContactNumber, "9876501234");
                type(form, R.id.electricityRechargeAmount, "1250.50");
                click(form, R.id.signUpBtn);
            }
            dropNetwork();
            // Toasts from earlier tiles are cleared so that an old "Please try again" can't
            // satisfy this tile's wait.
            ShadowToast.reset();
            confirm("Are you sure");

            assertTrue(form.getClass().getSimpleName(), waitFor(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast())));
            // The loading dialog must be gone after the failure, not left over the form.
            loaded();
            restoreNetwork();
        }
        // Nothing reached the store in any of the four tries, so the balance is unchanged.
        assertEquals("5000.00", mainBalance());
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the first (form) page of the screen behind tile, once its loads have finished. */
    private Fragment form(int tile) {
        // Tiles other than the first three fall through to the electricity screen, so the box tile
        // is never passed here.
        if (tile == R.id.mobile_button) return page(openTile(tile, RechargeTabsFragment.class), 0, RechargeMobileFragment.class);
        if (tile == R.id.button_dth) return page(openTile(tile, DthMainFragment.class), 0, DthRechargeFragment.class);
        if (tile == R.id.landline_button) return page(openTile(tile, PostpaidMainFragment.class), 0, LandlineRechargeFragment.class);
        return page(openTile(tile, ElectricityTabFragment.class), 0, ElectricityFragment.class);
    }

    /** Opens the History page of the screen behind tile, once its loads have finished. */
    private Fragment history(int tile) {
        // Any tile not matched above is taken to be the box-booking tile.
        if (tile == R.id.mobile_button) return page(openTile(tile, RechargeTabsFragment.class), 1, RechargeHistoryFragment.class);
        if (tile == R.id.button_dth) return page(openTile(tile, DthMainFragment.class), 1, DthRechargeListFragment.class);
        if (tile == R.id.landline_button) return page(openTile(tile, PostpaidMainFragment.class), 1, PostpaidRechargeListFragment.class);
        if (tile == R.id.electricity_button) return page(openTile(tile, ElectricityTabFragment.class), 1, ElectricityHistoryFragment.class);
        return page(openTile(tile, BookingTabFragment.class), 1, DthBoxBookingFragment2.class);
    }

    /** Makes a payment of the kind the History page behind tile lists, straight at the stand-in. */
    private static void addRow(int tile) {
        // Each branch seeds one row of the kind that tile's History page lists, using the stored
        // ATO value, so a login must come first; calling it twice for a tile adds a second row.
        if (tile == R.id.mobile_button) server.call("arr", ato(), "oid", "3", "num", "9123456789", "amt", "239", "rti", "2");
        else if (tile == R.id.button_dth) server.call("arr", ato(), "oid", "11", "num", "1234567890", "amt", "350", "rti", "2");
        else if (tile == R.id.landline_button) server.call("addpostpaidbill", ato(), "oid", "22", "mno", "9988776655", "amt", "599");
        else if (tile == R.id.electricity_button) server.call("ebp", ato(), "cid", "2", "sno", "BN4455", "cnm", "Lakshmi",
                "cno", "9876501234", "eid", "", "amt", "800");
        else server.call("adddthbox", ato(), "bbi", "2", "bti", "201", "bid", "2001", "qty", "1", "cnm", "Ravi",
                "cno", "9876512345", "ad1", "3 Main Road", "ad2", "");
    }

    /** Pulls the page down as a swipe does: its SwipeRefreshLayout calls its refresh listener. */
    private static void swipe(Fragment page) throws Exception {
        // The refresh listener is held in a private field of SwipeRefreshLayout, so reflection
        // reads it; if the field is renamed, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(find(page.getView(), SwipeRefreshLayout.class))).onRefresh();
        // Lets the main-thread work the refresh posted run.
        idleFor(100);
    }


    /** Logs in the retailer (unless done) and starts Retailer_Main_Menu on its dashboard. */
    private void openHome() {
        // An empty ATO preference means no login yet; skipping a second login keeps the session a
        // test set up before its server.call seeding.
        if (RuntimeEnvironment.getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE)
                .getString("ATO", "").isEmpty()) {
            loginAs("4");
        }
        // setup() drives the new activity to resumed, and the wait that follows makes sure the
        // dashboard fragment has a view before any tile is tapped.
        menu = Robolectric.buildActivity(Retailer_Main_Menu.class).setup().get();
        screen(DashboardFragment.class);
    }

    /** Taps a dashboard tile and returns the screen it opens. */
    private <T extends Fragment> T openTile(int tile, Class<T> type) {
        openHome();
        // The tile is looked up in the dashboard fragment's view, not in the activity's.
        screen(DashboardFragment.class).getView().findViewById(tile).performClick();
        return screen(type);
    }

    /** Picks a drawer item and returns the screen it opens. */
    private <T extends Fragment> T openDrawer(int item, Class<T> type) {
        openHome();
        NavigationView drawer = menu.findViewById(R.id.nav_view);
        // Calls the activity's own selection handler directly, as a drawer tap would, without
        // opening the drawer.
        menu.onNavigationItemSelected(drawer.getMenu().findItem(item));
        return screen(type);
    }

    /** Waits until fragment_container shows a T with its view and returns it. */
    private <T extends Fragment> T screen(Class<T> type) {
        // Polls until fragment_container holds a T that has built its view; a fragment still
        // starting has no view yet and is not accepted.
        assertTrue("no " + type.getSimpleName(), waitFor(() -> {
            Fragment f = menu.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            return type.isInstance(f) && f.getView() != null;
        }));
        return type.cast(menu.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /** Selects tab index of host's TabLayout and returns that pager page once it has a view. */
    private <T extends Fragment> T page(Fragment host, int index, Class<T> type) {
        // Takes the first TabLayout found depth-first under the host's view.
        TabLayout tabs = find(host.getView(), TabLayout.class);
        assertTrue("no tab " + index, waitFor(() -> tabs.getTabCount() > index));
        // The host's own load must finish before the tab is selected, so it doesn't overlap the
        // load the tab starts.
        loaded();
        tabs.getTabAt(index).select();
        List<T> found = new ArrayList<>();
        assertTrue("no page " + type.getSimpleName(), waitFor(() -> {
            found.clear();
            for (Fragment f : host.getChildFragmentManager().getFragments()) {
                // The pager keeps neighbouring pages alive, so only the page marked visible is
                // taken; a neighbour of the same type would otherwise match.
                if (type.isInstance(f) && f.getView() != null && f.getUserVisibleHint()) found.add(type.cast(f));
            }
            return !found.isEmpty();
        }));
        // Waits for the load the selected page itself started.
        loaded();
        return found.get(0);
    }

    /**
     * Waits, as a user would, until no loading dialog shows: the screen's loads have finished
     * (a page's own load and the one its tab starts then don't overlap).
     */
    private static void loaded() {
        // Gives posted work a chance to show its ProgressDialog before the check, so a load that
        // has only been posted is not missed.
        idleFor(100);
        assertTrue("still loading", waitFor(() -> {
            // getShownDialogs also returns dialogs that were later dismissed, hence the isShowing
            // check.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof ProgressDialog && d.isShowing()) return false;
            }
            return true;
        }));
    }

    /**
     * Waits until the spinner offers label, selects it and lets the listener run once on the
     * layout pass, as on a device (Robolectric's setSelection(int) would also call it at once).
     */
    private void choose(Spinner spinner, String label) {
        // Position 0 counts as not found, so the wait goes on until the label appears at index 1
        // or later.
        assertTrue("no " + label, waitFor(() -> position(spinner, label) > 0));
        // Passing false selects without animation; the idleFor below runs the layout pass that
        // calls the listener.
        spinner.setSelection(position(spinner, label), false);
        idleFor(100);
    }

    /**
     * Returns the first row whose texts include label exactly, or -1 when there is no adapter yet
     * or no row matches.
     */
    private static int position(Spinner spinner, String label) {
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (texts(adapter.getView(i, null, spinner)).contains(label)) return i;
        }
        return -1;
    }

    /** Clicks Yes on the confirmation dialog whose message contains text. */
    private void confirm(String text) {
        // Matches on the message text, so the first shown dialog whose message contains text is
        // accepted.
        AlertDialog dialog = dialog(d -> message(d).contains(text));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
    }

    /** Waits for the showing dialog with that title. */
    private AlertDialog dialog(String title) {
        // String.valueOf turns a missing title into the text "null", so an untitled dialog never
        // matches a real title.
        return dialog(d -> title.equals(String.valueOf(shadowOf(d).getTitle())));
    }

    /**
     * Polls the shown dialogs for ones that are still showing and match; when several match, the
     * most recently shown one is returned.
     */
    private AlertDialog dialog(Predicate<AlertDialog> which) {
        List<AlertDialog> found = new ArrayList<>();
        assertTrue("dialog not shown", waitFor(() -> {
            found.clear();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && which.test((AlertDialog) d)) found.add((AlertDialog) d);
            }
            return !found.isEmpty();
        }));
        return found.get(found.size() - 1);
    }

    private static String message(AlertDialog dialog) {
        // A dialog without a message yields "null" rather than throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits, as a user would, until every plan page the pager made shows its plans. */
    private static void allPagesLoaded(Fragment host) {
        // Pages without a view yet are skipped; a page with a view but no list adapter is still
        // loading.
        assertTrue("plan pages still loading", waitFor(() -> {
            for (Fragment f : host.getChildFragmentManager().getFragments()) {
                if (f.getView() != null && find(f.getView(), ListView.class).getAdapter() == null) return false;
            }
            return true;
        }));
    }

    /** The page's list once its adapter has a row. */
    private static ListView list(Fragment page) {
        ListView list = find(page.getView(), ListView.class);
        // An empty list fails this wait, so a test expecting no rows must not call list.
        assertTrue("list stays empty", waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        return list;
    }

    /** The non-empty texts of row i as the adapter shows it. */
    private static List<String> row(AdapterView<?> list, int i) {
        // Texts are gathered depth-first from the row's view tree, with empty ones left out.
        return texts(list.getAdapter().getView(i, null, list));
    }

    /** The text of view id in every row. */
    private static List<String> column(AdapterView<?> list, int id) {
        List<String> column = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row must contain a TextView with id, or the cast or getText fails.
            column.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return column;
    }

    /**
     * Pre-order walk: a view's own text comes before its children's, and empty texts are skipped.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Depth-first search that counts root itself; returns the first match or null when there is
     * none.
     */
    private static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V v = find(((ViewGroup) root).getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    /**
     * Unchecked cast to the caller's expected type, so a wrong type fails at the call site with
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static <V extends View> V view(Fragment f, int id) {
        return (V) f.getView().findViewById(id);
    }

    /**
     * Reads the current text of the TextView with that id in the fragment's view.
     */
    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events, as a completed entry.
     */
    private static void type(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    /**
     * The idleFor lets work the click posted on the main looper run before the test moves on.
     */
    private static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        idleFor(100);
    }

    /** Runs the main looper's due tasks, advancing its clock by ms (layout passes, posted selections). */
    private static void idleFor(long ms) {
        // The main looper is driven by hand, so posted layout passes and selections only run when
        // this advances its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns an empty string when no login has stored the ATO value.
     */
    private static String ato() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE).getString("ATO", "");
    }

    /**
     * Reads the retailer's main balance from the store and formats it with Store.money, as in
     * "4801.00".
     */
    private static String mainBalance() {
        return Store.money(server.store().balance(user("4").uid, Store.MAIN));
    }
}
