/*
 * Drives the retailer's home activity under Robolectric: each test logs in user "4", seeds the
 * backend store with debits, purchases or recharges, opens a screen from a dashboard tile or
 * drawer item, fills its form, and then polls with waitFor until the asynchronous reply has
 * reached the views. The helpers all work through the home field that openHome sets, so openHome
 * must run first in every test. tapTile and drawer return whatever fragment then occupies
 * fragment_container. Where a row shows a timestamp, the expected text is formatted from the
 * store's own row, so the assertions do not depend on the clock.
 */
package adhoc.app.totalrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import adhoc.app.totalrecharge.Distributor.CustomerCareFragment;
import adhoc.app.totalrecharge.Retailer.Retailer_Main_Menu;
import adhoc.app.totalrecharge.stub.Store;

/** Retailer reports and account (jobs R-STATEMENT .. R-CARE) from Retailer_Main_Menu. */
public class RetailerReportsTest extends AppTestBase {

    /**
     * Null until openHome runs; tapTile, drawer and shown all read it, so calling any of them
     * before openHome throws a NullPointerException.
     */
    private Retailer_Main_Menu home;

    /**
     * Spinners tell their listener of a new selection at the next layout, as on a device, not at
     * once inside setSelection (Robolectric's default): AccountStatementFragment resets its spinner
     * before it reads the chosen account.
     */
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        // A system property lives for the whole JVM, so clearing it here keeps test classes that
        // run later on Robolectric's default at-once selection.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Logs in the retailer and starts the home with its dashboard. */
    private Retailer_Main_Menu openHome() {
        // Logs in first, so the activity is built with user 4's session already in place.
        loginAs("4");
        // setup() takes the activity through create, start and resume, so the dashboard's views
        // exist when the next line runs.
        home = Robolectric.buildActivity(Retailer_Main_Menu.class).setup().get();
        // Runs the work that creating the activity posted, such as the first fragment transaction,
        // before any test looks for a tile.
        idle();
        return home;
    }

    private static void idle() {
        // Runs every task that is due now on the main looper. It does not advance the clock, so
        // delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a dashboard tile and returns the screen it opened. */
    private Fragment tapTile(int id) {
        // The click commits a fragment transaction on the main looper, so idle must run before
        // shown() can see the new screen.
        home.findViewById(id).performClick();
        idle();
        return shown();
    }

    /** Picks a drawer item and returns the screen it opened. */
    private Fragment drawer(int id) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Calls the activity's listener directly instead of opening the drawer. findItem returns
        // null for an id the menu lacks, so the id must be a real menu entry.
        home.onNavigationItemSelected(nav.getMenu().findItem(id));
        idle();
        return shown();
    }

    private Fragment shown() {
        // Gives null when no fragment occupies the container.
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Opens a date picker with opener and sets date as a user would. */
    private static void pickDate(View opener, LocalDate date) {
        opener.performClick();
        // Relies on the opener's click having shown a DatePickerDialog as the latest dialog. Any
        // other dialog makes this cast throw.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero while LocalDate months count from one, so March (3) is
        // passed as 2.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // The positive button fires the picker's date-set listener, as tapping OK does.
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Selects position as a pick from the dropdown does; the listener hears of it at the next layout. */
    private static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        // With real spinner selection, the listener is told only when the layout posted by
        // setSelection runs. Advancing the clock 100 ms lets that posted work, and anything it
        // delays, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }



    private static String text(View root, int id) {
        // Throws ClassCastException if id names a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void statementShowsTheChosenAccountsRowsWithTheirDates() {
        openHome();
        Store store = server.store();
        String uid = user("4").uid;
        // The main debit must appear in the table. The 40 debit on the special account must not.
        store.debit(uid, Store.MAIN, new BigDecimal("150"), "Recharge 9876543210");
        store.debit(uid, Store.SPECIAL, new BigDecimal("40"), "Special use");
        // All main-account rows with no date bounds. Index 0 is the opening balance and index 1 is
        // the 150 debit, and the test reads their timestamps from these rows.
        List<Store.Row> main = store.rows(uid, Store.MAIN, null, null);

        View form = tapTile(R.id.account_statements).getView();
        LocalDate today = LocalDate.now();
        // The range runs from yesterday to today, so rows created moments ago fall inside it.
        pickDate(form.findViewById(R.id.selectDateStatementFromImage), today.minusDays(1));
        pickDate(form.findViewById(R.id.selectDateStatementToImage), today);
        choose(form.findViewById(R.id.selectUserAccount), 1); // Main Balance
        form.findViewById(R.id.getAccountStatement).performClick();
        idle();

        // On success the form is replaced by the statement screen.
        assertTrue(shown() instanceof BaseFragment);
        TableLayout table = shown().getView().findViewById(R.id.tableLayoutOne);
        // The statement arrives asynchronously. Three rows means the header, the opening credit
        // and the one main debit, so the special debit was filtered out.
        assertTrue(waitFor(() -> Ui.rows(table).size() == 3));
        List<List<String>> rows = Ui.rows(table);
        assertEquals(List.of("S.No", "Date", "Description", "Opening", "Closing", "Credit", "Debit"), rows.get(0));
        String date = main.get(1).created.format(Store.DATE_TIME);
        // The opening row is a 5000.00 credit that takes the balance from 0.00 to 5000.00.
        assertEquals(List.of("1", main.get(0).created.format(Store.DATE_TIME), "Opening balance", "0.00", "5000.00",
                "5000.00", "0.00"), rows.get(1));
        // The closing balance is 5000.00 - 150.00 = 4850.00, and the 150.00 goes under Debit.
        assertEquals(List.of("2", date, "Recharge 9876543210", "5000.00", "4850.00", "0.00", "150.00"), rows.get(2));
    }

    @Test
    public void statementWithNoDatesChosenSaysWhichAreMissing() {
        openHome();
        View form = tapTile(R.id.account_statements).getView();
        choose(form.findViewById(R.id.selectUserAccount), 1);
        form.findViewById(R.id.getAccountStatement).performClick();
        idle();

        // Both missing dates are reported in one toast, each line ending in a newline, and the
        // form stays on screen.
        assertEquals("Please select From Date\nPlease Select To Date\n", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof AccountStatementFragment);
    }

    @Test
    public void balanceShowsMainSpecialAndPending() {
        openHome();
        // Main goes 5000.00 - 250 = 4750.00, while special (1000.00) and pending (0.00) are
        // untouched.
        server.store().debit(user("4").uid, Store.MAIN, new BigDecimal("250"), "Recharge");

        View view = drawer(R.id.show_balance).getView();

        assertTrue(waitFor(() -> text(view, R.id.mainBalanceAmount).equals("4750.00")));
        assertEquals("1000.00", text(view, R.id.specialBalanceAmount));
        assertEquals("0.00", text(view, R.id.pendingBalanceAmount));
    }

    @Test
    public void purchaseReportListsBalancePaidInTheRange() {
        openHome();
        server.store().purchase(user("4").uid, user("1").uid, Store.MAIN, new BigDecimal("2000"), "Stock for the week");
        // User 5's purchase shares the date range, so a count of 1 proves the report lists only
        // the logged-in retailer's purchases.
        server.store().purchase(user("5").uid, user("1").uid, Store.MAIN, new BigDecimal("900"), "Someone else's");

        View form = tapTile(R.id.relativepurchase).getView();
        LocalDate today = LocalDate.now();
        pickDate(form.findViewById(R.id.selectDatePurchaseFromImage), today.minusDays(7));
        pickDate(form.findViewById(R.id.selectDatePurchaseToImage), today);
        form.findViewById(R.id.getAccountStatement).performClick();
        idle();

        assertTrue(shown() instanceof PurchaseListFragment);
        ListView list = shown().getView().findViewById(R.id.purchaseList);
        assertTrue(waitFor(() -> list.getAdapter() != null));
        assertEquals(1, list.getAdapter().getCount());
        View row = Ui.row(list, 0);
        // The first purchase recorded is user 4's, whose timestamp the row must show.
        Store.Purchase bought = server.store().purchases().get(0);
        assertEquals(bought.created.format(Store.DATE_TIME), text(row, R.id.user_payment_date));
        assertEquals("2000.00", text(row, R.id.user_payment_amount));
        // The Store.MAIN account is shown with the label "Main".
        assertEquals("Main", text(row, R.id.user_payment_account));
        assertEquals("Stock for the week", text(row, R.id.user_payment_remarks));
    }

    @Test
    public void purchaseRefreshThatFailsKeepsTheRowsAndBackShowsOneDateForm() {
        openHome();
        server.store().purchase(user("4").uid, user("1").uid, Store.MAIN, new BigDecimal("2000"), "Stock for the week");
        View form = tapTile(R.id.relativepurchase).getView();
        LocalDate today = LocalDate.now();
        pickDate(form.findViewById(R.id.selectDatePurchaseFromImage), today.minusDays(7));
        pickDate(form.findViewById(R.id.selectDatePurchaseToImage), today);
        form.findViewById(R.id.getAccountStatement).performClick();
        idle();
        View report = shown().getView();
        ListView list = report.findViewById(R.id.purchaseList);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));

        // From here on, requests fail, so the refresh cannot bring new data.
        dropNetwork();
        report.findViewById(R.id.refreshText).performClick();
        assertTrue(waitFor(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast())));
        // The failed refresh leaves the earlier row in place rather than clearing the list.
        assertEquals(1, list.getAdapter().getCount());

        home.onBackPressed();
        idle();
        // Counts every PurchaseDateFragment the manager still holds after back. One means the
        // failed refresh did not stack a second form.
        long forms = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PurchaseDateFragment).count();
        assertEquals(1, forms);
    }

    @Test
    public void purchaseReportRowReusedForAPurchaseWithoutRemarksShowsNoOldRemarks() {
        openHome();
        server.store().purchase(user("4").uid, user("1").uid, Store.MAIN, new BigDecimal("2000"), "Stock for the week");
        server.store().purchase(user("4").uid, user("1").uid, Store.MAIN, new BigDecimal("500"), "");

        View form = tapTile(R.id.relativepurchase).getView();
        LocalDate today = LocalDate.now();
        pickDate(form.findViewById(R.id.selectDatePurchaseFromImage), today.minusDays(7));
        pickDate(form.findViewById(R.id.selectDatePurchaseToImage), today);
        form.findViewById(R.id.getAccountStatement).performClick();
        idle();

        ListView list = shown().getView().findViewById(R.id.purchaseList);
        assertTrue(waitFor(() -> list.getAdapter() != null));
        assertEquals(2, list.getAdapter().getCount());
        // On a scroll the list hands the row that drew the first purchase back for the second one.
        View row = list.getAdapter().getView(1, Ui.row(list, 0), list);
        // A 500.00 amount with empty remarks shows that getView overwrites every field of the
        // reused row, rather than keeping "Stock for the week" from the first purchase.
        assertEquals("500.00", text(row, R.id.user_payment_amount));
        assertEquals("", text(row, R.id.user_payment_remarks));
    }

    @Test
    public void dailyReportHidesTheEmptyTextOnceARefreshBringsRows() {
        openHome();
        View view = tapTile(R.id.relativedailyReport).getView();
        TextView empty = view.findViewById(R.id.emptyReport);
        // User 4 has no recharges yet, so the report opens empty and shows this text.
        assertTrue(waitFor(() -> empty.getVisibility() == View.VISIBLE));

        // Added after the screen has loaded, so only the refresh can bring it in.
        server.store().addRecharge(user("4").uid, "mobile", "1", "Airtel", "9876543210", new BigDecimal("100"),
                "Success", "T1");
        view.findViewById(R.id.refreshText).performClick();
        TableLayout table = view.findViewById(R.id.tableLayoutOne);
        assertTrue(waitFor(() -> table.getChildCount() > 0));
        // Once rows are drawn, the empty text must be hidden, not left over the table.
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void dailyReportSumsTodaysRechargesPerOperator() {
        openHome();
        String uid = user("4").uid;
        Store store = server.store();
        store.addRecharge(uid, "mobile", "1", "Airtel", "9876543210", new BigDecimal("100"), "Success", "T1");
        store.addRecharge(uid, "mobile", "2", "Jio", "9123456780", new BigDecimal("199"), "Success", "T2");
        store.addRecharge(uid, "dth", "7", "Tata Sky", "1234567890", new BigDecimal("300"), "Pending", "T3");
        // A second successful Airtel recharge: Airtel's sum is 100 + 50 = 150.00.
        store.addRecharge(uid, "mobile", "1", "Airtel", "9876543211", new BigDecimal("50"), "Success", "T4");
        // A failed recharge is left out of the sum, so it does not make Airtel 220.00.
        store.addRecharge(uid, "mobile", "1", "Airtel", "9876543212", new BigDecimal("70"), "Failed", "T5");
        // Another retailer's recharge is left out as well.
        store.addRecharge(user("5").uid, "mobile", "1", "Airtel", "9000000099", new BigDecimal("500"), "Success", "T6");

        TableLayout table = tapTile(R.id.relativedailyReport).getView().findViewById(R.id.tableLayoutOne);

        assertTrue(waitFor(() -> table.getChildCount() > 0));
        List<List<String>> rows = Ui.rows(table);
        assertEquals(List.of("S.No", "Operator", "Amount"), rows.get(0));
        assertEquals(List.of("1", "Airtel", "150.00"), rows.get(1));
        assertEquals(List.of("2", "Jio", "199.00"), rows.get(2));
        assertEquals(List.of("3", "Tata Sky", "300.00"), rows.get(3));
        // The total row has an empty S.No. Its amount is 150 + 199 + 300 = 649.00, which counts
        // the pending Tata Sky recharge but not the failed one.
        assertEquals(List.of("", "Total", "649.00"), rows.get(rows.size() - 1));
    }

    @Test
    public void statusListsTheRechargesOfOneNumber() {
        openHome();
        String uid = user("4").uid;
        Store store = server.store();
        store.addRecharge(uid, "mobile", "1", "Airtel", "9876543210", new BigDecimal("100"), "Failed", "T1");
        store.addRecharge(uid, "mobile", "2", "Jio", "9123456780", new BigDecimal("199"), "Success", "T2");
        // The newest of the two recharges to 9876543210. The Jio recharge to another number must
        // not be listed.
        Store.Recharge last = store.addRecharge(uid, "mobile", "1", "Airtel", "9876543210", new BigDecimal("149"),
                "Success", "T3");

        View view = tapTile(R.id.relativeStatus).getView();
        ((EditText) view.findViewById(R.id.retailer_status)).setText("9876543210");
        // No idle here: waitFor below keeps polling until the reply's adapter is set.
        view.findViewById(R.id.getRetailerStatus).performClick();

        ListView list = view.findViewById(R.id.statusListview);
        assertTrue(waitFor(() -> list.getAdapter() != null));
        // Two rows, newest first: T3 (149.00, Success) above T1 (Failed).
        assertEquals(2, list.getAdapter().getCount());
        View newest = Ui.row(list, 0);
        assertEquals("9876543210", text(newest, R.id.user_status_mobileNumber));
        assertEquals("149.00", text(newest, R.id.user_status_amount));
        assertEquals("T3", text(newest, R.id.user_status_transaction));
        assertEquals("Airtel", text(newest, R.id.user_status_provider));
        assertEquals(last.created.format(Store.DATE_TIME), text(newest, R.id.user_status_date));
        assertEquals("Success", text(newest, R.id.user_status));
        assertEquals("Failed", text(Ui.row(list, 1), R.id.user_status));
    }

    @Test
    public void statusRefreshThatFailsKeepsTheRowsAndSaysSo() {
        openHome();
        String uid = user("4").uid;
        server.store().addRecharge(uid, "mobile", "1", "Airtel", "9876543210", new BigDecimal("100"), "Failed", "T1");
        server.store().addRecharge(uid, "mobile", "1", "Airtel", "9876543210", new BigDecimal("149"), "Success", "T2");
        View view = tapTile(R.id.relativeStatus).getView();
        ((EditText) view.findViewById(R.id.retailer_status)).setText("9876543210");
        view.findViewById(R.id.getRetailerStatus).performClick();
        ListView list = view.findViewById(R.id.statusListview);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));

        dropNetwork();
        view.findViewById(R.id.refreshText).performClick();
        assertTrue(waitFor(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast())));
        // The failed refresh keeps both earlier rows.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void changedPasswordLogsOutAndIsTheOneThatLogsIn() {
        openHome();
        View form = drawer(R.id.change_password).getView();
        ((EditText) form.findViewById(R.id.oldPassword)).setText("pass4");
        ((EditText) form.findViewById(R.id.userPassword)).setText("fresh42");
        ((EditText) form.findViewById(R.id.userConfirmPassword)).setText("fresh42");
        form.findViewById(R.id.signUpBtn).performClick();

        ShadowActivity shadowHome = shadowOf(home);
        assertTrue(waitFor(() -> shadowHome.peekNextStartedActivity() != null));
        Intent next = shadowHome.getNextStartedActivity();
        assertEquals(Login_Main.class.getName(), next.getComponent().getClassName());
        // Success starts Login_Main and finishes the home, so the old session screen cannot be
        // returned to.
        assertTrue(home.isFinishing());
        assertEquals("Password changed successfully. Please login again", ShadowToast.getTextOfLatestToast());
        // The stored ATI entry under "UserId" is removed on logout.
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("UserId", 0).getString("ATI", null));

        // Builds the login screen from the very intent the home started.
        Login_Main login = Robolectric.buildActivity(Login_Main.class, next).setup().get();
        ((EditText) login.findViewById(R.id.loginMobile)).setText(user("4").mobile);
        ((EditText) login.findViewById(R.id.loginPassword)).setText("pass4");
        login.findViewById(R.id.loginButton).performClick();
        // The old password is now refused by the server.
        assertTrue(waitFor(() -> "Invalid mobile number or password".equals(ShadowToast.getTextOfLatestToast())));

        ((EditText) login.findViewById(R.id.loginPassword)).setText("fresh42");
        // The new password logs in and opens the retailer home, which proves the change was
        // stored.
        login.findViewById(R.id.loginButton).performClick();
        assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        assertEquals(Retailer_Main_Menu.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongOldPasswordIsRefusedAndKeepsThePassword() {
        openHome();
        View form = drawer(R.id.change_password).getView();
        ((EditText) form.findViewById(R.id.oldPassword)).setText("guess");
        ((EditText) form.findViewById(R.id.userPassword)).setText("fresh42");
        ((EditText) form.findViewById(R.id.userConfirmPassword)).setText("fresh42");
        form.findViewById(R.id.signUpBtn).performClick();

        assertTrue(waitFor(() -> "Old password is incorrect".equals(ShadowToast.getTextOfLatestToast())));
        // Reads the store directly: the password is still the seeded "pass4".
        assertEquals("pass4", user("4").password);
        // A refused change does not log the user out.
        assertNull(shadowOf(home).peekNextStartedActivity());
    }

    @Test
    public void refreshAfterARefusedPasswordChangeSendsNoRequest() {
        openHome();
        View form = drawer(R.id.change_password).getView();
        ((EditText) form.findViewById(R.id.oldPassword)).setText("guess");
        ((EditText) form.findViewById(R.id.userPassword)).setText("fresh42");
        ((EditText) form.findViewById(R.id.userConfirmPassword)).setText("fresh42");
        form.findViewById(R.id.signUpBtn).performClick();
        assertTrue(waitFor(() -> "Old password is incorrect".equals(ShadowToast.getTextOfLatestToast())));

        // Clears earlier toasts, so shownToastCount counts only what the refresh causes.
        ShadowToast.reset();
        form.findViewById(R.id.refreshText).performClick();
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > 0));
        // The refresh emptied all three fields, and validation stops at this toast before any
        // request is made.
        assertEquals("Please Enter Old Password\nPlease Enter New Password\nPlease Enter Confirm Password\n",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customerCareShowsTheNumberAndCallsItAfterAllow() {
        openHome();
        Fragment care = tapTile(R.id.relativeCustomerCare);
        assertTrue(care instanceof CustomerCareFragment);
        // The number is taken from the store, so the screen must show what the server returned.
        String number = server.store().supportNumber();
        assertTrue(waitFor(() -> text(care.getView(), R.id.empt).equals(number)));

        care.getView().findViewById(R.id.callBtn).performClick();
        // The call button asked for CALL_PHONE rather than placing the call straight away.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // The only activity started so far is the system's permission prompt: no call yet.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());
        // After that prompt, nothing else was started.
        assertNull(shadowOf(home).peekNextStartedActivity());

        // "Allow": the system grants it and reports back to the activity, which hands it on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The permission is granted on the application first, so a permission check made while
        // handling this result passes.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the displayed number as a tel: URI.
        assertEquals("tel:" + number, call.getData().toString());
    }
}
