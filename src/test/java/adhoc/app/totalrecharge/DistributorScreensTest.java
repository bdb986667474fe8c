/*
 * Drives the distributor's screens end to end against the backend. openHome logs in and waits for
 * the balance header. tile and drawer open a screen and return its fragment. page, choose,
 * pickToday and confirmYes fill forms inside pagers and dialogs. Money moves either through the UI
 * or directly through the backend's pay and receipt calls, made with the session token that
 * openHome saves. Results are read back from the store, the toasts or the screen. Both users start
 * with 5000 main and 1000 special, and a main-balance payment of 1000 at 1.5 % credits 1015.
 */
package adhoc.app.totalrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import adhoc.app.totalrecharge.Distributor.AccountListFragment;
import adhoc.app.totalrecharge.Distributor.AccountStatementFragment;
import adhoc.app.totalrecharge.Distributor.AccountStatementFragment2;
import adhoc.app.totalrecharge.Distributor.BalanceFragment;
import adhoc.app.totalrecharge.Distributor.ChangePasswordFragment;
import adhoc.app.totalrecharge.Distributor.CustomerCareFragment;
import adhoc.app.totalrecharge.Distributor.DistributorOutstandingFragment;
import adhoc.app.totalrecharge.Distributor.DistributorPaymentFragment;
import adhoc.app.totalrecharge.Distributor.DistributorTabsFragment;
import adhoc.app.totalrecharge.Distributor.PaymentFilterFragment;
import adhoc.app.totalrecharge.Distributor.PaymentListFragment;
import adhoc.app.totalrecharge.Distributor.PaymentListFragment2;
import adhoc.app.totalrecharge.Distributor.PendingListFragment;
import adhoc.app.totalrecharge.Distributor.ReceiptFragment;
import adhoc.app.totalrecharge.Distributor.ReceiptHistoryFragment;
import adhoc.app.totalrecharge.Distributor.ReceiptListFragment;
import adhoc.app.totalrecharge.Distributor.ReceiptTabsFragment;
import adhoc.app.totalrecharge.Distributor.StatementFragment;
import adhoc.app.totalrecharge.Stocklist.StockListActivity;
import adhoc.app.totalrecharge.stub.Store;

/**
 * The distributor's jobs (D-*) from StockListActivity's tiles and drawer, logged in as the seeded
 * distributor "1", whose one account is the seeded retailer "4" (FCM 1.5 %), plus DM-TABS.
 */
public class DistributorScreensTest extends AppTestBase {

    /**
     * Set by openHome, which every test calls first except the DM-TABS test.
     */
    private StockListActivity home;
    /**
     * Session token from the login reply, sent with direct backend calls so they act as the
     * logged-in distributor.
     */
    private String ato;

    // ---------------------------------------------------------------- helpers

    private void openHome() {
        ato = loginAs("1").get("ATO").getAsString();
        home = Robolectric.buildActivity(StockListActivity.class).setup().get();
        TextView header = home.findViewById(R.id.mainBal);
        // Waiting for the balance header makes sure the home's first reply has landed before a
        // test taps anything.
        assertTrue("balance header", waitFor(() -> header.getText().length() > 0));
    }

    private Fragment shown() {
        // Fragment transactions commit on the main looper, so idling first lets the lookup see the
        // fragment just opened.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps a tile of StockListFragment and returns the fragment it opened. */
    private <T extends Fragment> T tile(int id, Class<T> expected) {
        home.findViewById(id).performClick();
        // cast throws if a different fragment opened, which fails the test at the tap.
        return expected.cast(shown());
    }

    private <T extends Fragment> T drawer(int id, Class<T> expected) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Calls the activity's menu handler directly, as a drawer tap would, without opening the
        // drawer.
        home.onNavigationItemSelected(nav.getMenu().findItem(id));
        return expected.cast(shown());
    }

    /** The pager page of that class inside host, once the pager has made it. */
    private <T extends Fragment> T page(Fragment host, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pager pages are created lazily, so this polls the child fragments until one of that
        // class has a view. If none appears within the wait, the assert below fails.
        waitFor(() -> {
            for (Fragment f : host.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) found.add(type.cast(f));
            }
            return !found.isEmpty();
        });
        assertFalse(type.getSimpleName() + " page", found.isEmpty());
        // When there are several matches, the first in the child manager's order wins.
        return found.get(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /** Selects position in the spinner once its adapter has at least count entries. */
    private static void choose(View root, int id, int count, int position) {
        Spinner spinner = root.findViewById(id);
        // Spinners are filled from server replies. count includes the entry at position 0, which
        // remains even when no accounts load.
        assertTrue("spinner filled", waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() >= count));
        spinner.setSelection(position);
        // The selection is awaited but not asserted, so a selection that fails shows up in later
        // checks.
        waitFor(() -> spinner.getSelectedItemPosition() == position);
    }

    /** Opens the date picker behind the view with that id and accepts its date (today). */
    private static void pickToday(View root, int id) {
        root.findViewById(id).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof DatePickerDialog);
        ((DatePickerDialog) picker).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    }

    private static void confirmYes() {
        // Expects the tap just made to have opened a confirmation AlertDialog, and any other
        // latest dialog makes the cast fail.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static boolean toastIs(String text) {
        // Toasts follow server replies, so the latest toast text is polled instead of being read
        // once.
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }



    /** Starts the swipe-to-refresh of the SwipeRefreshLayout with that id, as a pull-down does. */
    private static void swipe(View root, int id) {
        try {
            // The listener is read from the private field mListener and called directly, skipping
            // the drag gesture. If the field is missing or cannot be read, the test fails with an
            // AssertionError.
            java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(root.findViewById(id))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until every AsyncTask started so far has run and its onPostExecute has been called. */
    private static void loaded() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this runnable runs only
        // after every task queued before it has finished its background work.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue("tasks done", waitFor(() -> done.getCount() == 0));
        // Those tasks post their onPostExecute calls to the main looper, and this idle delivers
        // any that are still pending.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String today(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** Pays amount to the first account from the Payment page's form, on paid_to's position (1 main, 2 special). */
    private static void pay(View form, int paidTo, String amount) {
        // Position 1 in searchSpinner is the first account, the only one distributor "1" has.
        choose(form, R.id.searchSpinner, 2, 1);
        // paid_to needs three entries: position 0 plus the two balance types.
        choose(form, R.id.paid_to, 3, paidTo);
        type(form, R.id.amount, amount);
        form.findViewById(R.id.signUpBtn).performClick();
        // The tap opens a confirmation dialog when the form is complete, and accepting it sends
        // the payment.
        confirmYes();
    }

    /** A payment through the stand-in's own pay logic, as DistributorPaymentFragment sends it. */
    private void paid(String amount, String ima) {
        // tai is the retailer's aid. ima "1" pays from main with commission and "0" pays from
        // special without it. For example, 1000 on "1" raises the retailer's main to 6015, and 200
        // on "0" is listed as credited Rs 200.00.
        assertTrue(server.call("pay", ato, "tai", user("4").aid, "amt", amount, "ima", ima, "edt", today("dd/MM/yyyy"))
                .get("res").getAsBoolean());
    }

    private void received(String amount) {
        // Records a receipt for the retailer through the backend's receipt logic. Its edt is
        // today, so date filters set to today include it.
        assertTrue(server.call("receipt", ato, "aid", user("4").aid, "ram", amount, "pmi", "1", "edt", today("dd/MM/yyyy"))
                .get("res").getAsBoolean());
    }

    private static BigDecimal main(String ati) {
        // Reads balances straight from the store, bypassing the screens, to check what a payment
        // actually moved.
        return server.store().balance(user(ati).uid, Store.MAIN);
    }

    private static BigDecimal special(String ati) {
        return server.store().balance(user(ati).uid, Store.SPECIAL);
    }

    // ---------------------------------------------------------------- D-PAY

    @Test
    public void payTilePaysMainBalanceWithCommissionToTheChosenAccount() {
        openHome();
        DistributorTabsFragment tabs = tile(R.id.payment_layout, DistributorTabsFragment.class);
        View form = page(tabs, DistributorPaymentFragment.class).getView();

        // Choosing the account fills the balance fields and the commission rate, 1.5 being the
        // seeded percentage.
        choose(form, R.id.searchSpinner, 2, 1);
        assertEquals("5000.00", text(form, R.id.mainBalanceValue));
        assertEquals("1000.00", text(form, R.id.specialBalanceValue));
        assertEquals("1.5", text(form, R.id.commisionValue));
        choose(form, R.id.paid_to, 3, 1);
        type(form, R.id.amount, "1000");
        // The credit amount is the amount plus its commission: 1000 + 1000 × 1.5 / 100 = 1015.
        assertEquals("1015", text(form, R.id.creditAmount));

        form.findViewById(R.id.signUpBtn).performClick();
        confirmYes();
        assertTrue(toastIs("Payment successful: Rs 1015.00 Main Balance credited to Ravi Shankar"));
        // The retailer's main goes from 5000 to 6015 and the distributor's from 5000 to 3985, so
        // the distributor pays the full 1015, commission included.
        assertEquals(new BigDecimal("6015.00"), main("4"));
        assertEquals(new BigDecimal("3985.00"), main("1"));
        // A successful payment clears the amount field.
        assertEquals("", text(form, R.id.amount));
    }

    @Test
    public void payMoreThanTheSpecialBalanceIsRefused() {
        openHome();
        DistributorTabsFragment tabs = tile(R.id.payment_layout, DistributorTabsFragment.class);
        View form = page(tabs, DistributorPaymentFragment.class).getView();

        // Position 2 is Special Balance, and 1500 exceeds the distributor's 1000.
        pay(form, 2, "1500");

        assertTrue(toastIs("Insufficient Special Balance to pay Rs 1500.00"));
        // Both special balances stay at the seeded 1000, and the refused amount stays in the field
        // for correction.
        assertEquals(new BigDecimal("1000"), special("1"));
        assertEquals(new BigDecimal("1000"), special("4"));
        assertEquals("1500", text(form, R.id.amount));
    }

    /** Main Balance and an amount before any account (no commission yet), then no account or no balance type. */
    @Test
    public void payWithoutAccountOrBalanceTypeIsRefusedAndMainBeforeCommissionComputesNothing() {
        openHome();
        DistributorTabsFragment tabs = tile(R.id.payment_layout, DistributorTabsFragment.class);
        View form = page(tabs, DistributorPaymentFragment.class).getView();

        // The amount goes in first, then Main Balance with no account chosen. With no commission
        // known, the credit amount stays empty even after the amount changes.
        type(form, R.id.amount, "1000");
        choose(form, R.id.paid_to, 3, 1);
        type(form, R.id.amount, "500");
        assertEquals("", text(form, R.id.creditAmount));
        form.findViewById(R.id.signUpBtn).performClick();
        // Without an account, the form refuses before any confirmation dialog.
        assertTrue(toastIs("Please Enter the fields"));

        choose(form, R.id.searchSpinner, 2, 1);
        // An account is chosen, but the balance type is back at position 0, which counts as no
        // selection.
        choose(form, R.id.paid_to, 3, 0);
        // Clears the earlier toast, so the wait below can only pass on a new one.
        ShadowToast.reset();
        form.findViewById(R.id.signUpBtn).performClick();
        assertTrue(toastIs("Please Enter the fields"));
        assertEquals(new BigDecimal("1000"), special("4"));
        assertEquals(new BigDecimal("5000"), main("4"));
    }

    @Test
    public void payThatCannotReachTheServerSaysTryAgain() {
        openHome();
        DistributorTabsFragment tabs = tile(R.id.payment_layout, DistributorTabsFragment.class);
        View form = page(tabs, DistributorPaymentFragment.class).getView();
        // The account list loads before the network drops, so only the payment request fails.
        choose(form, R.id.searchSpinner, 2, 1);
        dropNetwork();

        pay(form, 1, "1000");

        assertTrue(toastIs("Please try again"));
        assertEquals(new BigDecimal("5000"), main("4"));
    }

    // ---------------------------------------------------------------- D-PAY-HIST

    @Test
    public void paymentHistoryTabListsThePaymentJustMade() {
        openHome();
        DistributorTabsFragment tabs = drawer(R.id.payment, DistributorTabsFragment.class);
        View form = page(tabs, DistributorPaymentFragment.class).getView();
        // Before paying, the History page shows its empty view, which proves it loaded with no
        // payments.
        assertTrue(waitFor(() -> page(tabs, PaymentListFragment.class).getView().findViewById(R.id.emptyList).getVisibility() == View.VISIBLE));
        pay(form, 1, "1000");
        assertTrue(toastIs("Payment successful: Rs 1015.00 Main Balance credited to Ravi Shankar"));
        TabLayout tabLayout = tabs.getView().findViewById(R.id.tabs);
        assertEquals("History", tabLayout.getTabAt(1).getText().toString());
        // The history must now hold the payment made after it first loaded empty.
        tabLayout.getTabAt(1).select();
        View history = page(tabs, PaymentListFragment.class).getView();

        ListView list = history.findViewById(R.id.paymentNewList);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        View row = Ui.row(list, 0);
        // The row shows the amount paid, 1000.00, while the remark carries the credited 1015.00
        // with commission.
        assertEquals("1000.00", text(row, R.id.user_payment_amount));
        assertEquals(user("4").ano, text(row, R.id.user_payment_account));
        assertEquals("Ravi Shankar", text(row, R.id.user_payment_account_name));
        assertEquals("Main Balance, credited Rs 1015.00", text(row, R.id.user_payment_remarks));
        assertTrue(text(row, R.id.user_payment_date).startsWith(today("dd/MM/yyyy")));
        // The total prints with one decimal place, "1000.0", unlike the two-place row amounts.
        assertEquals("Total Paid Amount = Rs.1000.0", text(history, R.id.totalPayment));
    }

    // ---------------------------------------------------------------- D-RECEIPT

    @Test
    public void receiptTileRecordsAChequeAgainstTheOutstanding() {
        openHome();
        // Creates an outstanding of 1000 for the retailer, because outstanding counts the amount
        // paid, not the 1015 credited.
        paid("1000", "1");
        ReceiptTabsFragment tabs = tile(R.id.withdraw_layout, ReceiptTabsFragment.class);
        View form = page(tabs, ReceiptFragment.class).getView();

        choose(form, R.id.receipt_spinner, 2, 1);
        // Position 2 of the receipt mode is the one that needs bank details, as the bank name
        // field appearing shows.
        choose(form, R.id.receipt_amount_spinner, 4, 2);
        assertEquals(View.VISIBLE, form.findViewById(R.id.enter_bank_name).getVisibility());
        type(form, R.id.enter_receipt_amount, "400");
        type(form, R.id.enter_bank_name, "State Bank");
        type(form, R.id.enter_branch_name, "Anna Nagar");
        type(form, R.id.enter_cheque_number, "123456");
        type(form, R.id.enter_reference_number, "REF42");
        form.findViewById(R.id.submit_receipt).performClick();
        confirmYes();

        assertTrue(toastIs("Receipt of Rs 400.00 added for Ravi Shankar"));
        List<Object> receipts = server.store().records("receipt");
        assertEquals(1, receipts.size());
        // 1000 paid minus 400 received leaves 600 outstanding, read back through the backend's
        // outlist call.
        assertEquals(new BigDecimal("600.00"), outstandingOfRetailer());
        // Success clears the amount, while the cheque test below expects it kept after a refusal.
        assertEquals("", text(form, R.id.enter_receipt_amount));
    }

    /** The harmless mistake: a cheque without its bank details is stopped by the form itself. */
    @Test
    public void chequeWithoutBankDetailsAsksForAllFields() {
        openHome();
        paid("1000", "1");
        ReceiptTabsFragment tabs = tile(R.id.withdraw_layout, ReceiptTabsFragment.class);
        View form = page(tabs, ReceiptFragment.class).getView();

        choose(form, R.id.receipt_spinner, 2, 1);
        choose(form, R.id.receipt_amount_spinner, 4, 2);
        type(form, R.id.enter_receipt_amount, "400");
        // Bank name, branch, cheque number and reference number are left empty.
        form.findViewById(R.id.submit_receipt).performClick();
        confirmYes();

        assertTrue(toastIs("Please Enter All Fields"));
        assertTrue(server.store().records("receipt").isEmpty());
        assertEquals("400", text(form, R.id.enter_receipt_amount));
    }

    @Test
    public void receiptOfMoreThanTheOutstandingIsRefused() {
        openHome();
        // A 300 special-balance payment leaves an outstanding of exactly 300.
        paid("300", "0");
        ReceiptTabsFragment tabs = tile(R.id.withdraw_layout, ReceiptTabsFragment.class);
        View form = page(tabs, ReceiptFragment.class).getView();

        choose(form, R.id.receipt_spinner, 2, 1);
        // Position 1 is a receipt mode that gets to the amount check without any bank fields
        // filled.
        choose(form, R.id.receipt_amount_spinner, 4, 1);
        type(form, R.id.enter_receipt_amount, "500");
        form.findViewById(R.id.submit_receipt).performClick();
        confirmYes();

        // 500 exceeds the 300 outstanding, so the receipt is refused and nothing is recorded.
        assertTrue(toastIs("Amount is more than the outstanding of Ravi Shankar (Rs 300.00)"));
        assertTrue(server.store().records("receipt").isEmpty());
    }

    private BigDecimal outstandingOfRetailer() {
        List<BigDecimal> bal = new ArrayList<>();
        // Reads BAL from the first LST row of outlist. The distributor has one account, so that
        // row is the retailer's.
        server.call("outlist", ato).getAsJsonObject("DS").getAsJsonArray("LST")
                .forEach(r -> bal.add(new BigDecimal(r.getAsJsonObject().get("BAL").getAsString())));
        return bal.get(0);
    }

    // ---------------------------------------------------------------- D-RECEIPT-TODAY

    @Test
    public void receiptHistoryTabListsTodaysReceipts() {
        openHome();
        paid("1000", "1");
        received("400");
        ReceiptTabsFragment tabs = drawer(R.id.withdrawal, ReceiptTabsFragment.class);
        ((TabLayout) tabs.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        View history = page(tabs, ReceiptListFragment.class).getView();

        ListView list = history.findViewById(R.id.receiptList);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        View row = Ui.row(list, 0);
        assertEquals("Ravi Shankar", text(row, R.id.user_receipt_name));
        assertEquals("400.00", text(row, R.id.user_receipt));
        assertEquals("Success", text(row, R.id.user_status_value));
        // The row's date starts with today in dd/MM/yyyy, the form the receipt was sent with.
        assertTrue(text(row, R.id.user_receipt_date).startsWith(today("dd/MM/yyyy")));
    }

    @Test
    public void receiptHistoryTabSwipeReloadsOnceEachTime() {
        openHome();
        paid("1000", "1");
        received("400");
        ReceiptTabsFragment tabs = drawer(R.id.withdrawal, ReceiptTabsFragment.class);
        ((TabLayout) tabs.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        View history = page(tabs, ReceiptListFragment.class).getView();
        ListView list = history.findViewById(R.id.receiptList);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));

        received("250");
        swipe(history, R.id.refreshLayout);
        // Two swipes in a row start two reloads. The list must end with two rows, not four, so
        // each reload replaces the rows instead of adding to them.
        swipe(history, R.id.refreshLayout);
        // Both reload tasks must finish before counting, or the check could pass on the first
        // reload alone.
        loaded();

        assertEquals(2, list.getAdapter().getCount());
        // The newer receipt of 250 is the second row, so rows run oldest first.
        assertEquals("250.00", text(Ui.row(list, 1), R.id.user_receipt));
    }

    // ---------------------------------------------------------------- D-RECEIPT-HIST

    @Test
    public void receiptListFiltersByDatesAndAccountWithTotal() {
        openHome();
        paid("1000", "1");
        received("400");
        received("250");
        View filter = drawer(R.id.receiptList, AccountStatementFragment.class).getView();

        pickToday(filter, R.id.relativeFrom);
        pickToday(filter, R.id.relativeTo);
        // Position 1 is the only account, and from and to are both today, which covers both
        // receipts.
        choose(filter, R.id.select_account, 2, 1);
        filter.findViewById(R.id.getAccountStatement).performClick();

        View result = ((ReceiptHistoryFragment) shown()).getView();
        ListView list = result.findViewById(R.id.receiptList);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        assertEquals("250.00", text(Ui.row(list, 1), R.id.user_receipt));
        // 400 + 250 = 650, printed with one decimal place.
        assertEquals("Total Receipt Amount = Rs.650.0", text(result, R.id.totalReceipt));
    }

    @Test
    public void receiptListRefreshedTwiceKeepsRowsAndTotalAndAFailedRefreshClosesItsDialog() {
        openHome();
        paid("1000", "1");
        received("400");
        received("250");
        View filter = drawer(R.id.receiptList, AccountStatementFragment.class).getView();
        pickToday(filter, R.id.relativeFrom);
        pickToday(filter, R.id.relativeTo);
        choose(filter, R.id.select_account, 2, 1);
        filter.findViewById(R.id.getAccountStatement).performClick();
        View result = ((ReceiptHistoryFragment) shown()).getView();
        ListView list = result.findViewById(R.id.receiptList);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));

        result.findViewById(R.id.refreshText).performClick();
        // Two quick refreshes must double neither the rows nor the total.
        result.findViewById(R.id.refreshText).performClick();
        loaded();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Total Receipt Amount = Rs.650.0", text(result, R.id.totalReceipt));

        dropNetwork();
        result.findViewById(R.id.refreshText).performClick();
        loaded();
        // The progress dialog opened by the refresh that failed must be closed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A session ended elsewhere (password changed on another phone): the account list reply is an error. */
    @Test
    public void receiptFilterWithAnEndedSessionListsNoAccounts() {
        openHome();
        // Sessions end after login, so the prefs still hold the old ATO and the next request
        // carries it.
        server.store().endSessions(user("1"));
        View filter = drawer(R.id.receiptList, AccountStatementFragment.class).getView();

        Spinner accounts = filter.findViewById(R.id.select_account);
        assertTrue(waitFor(() -> accounts.getAdapter() != null));
        // Only the entry at position 0 remains, since an error reply adds no accounts.
        assertEquals(1, accounts.getAdapter().getCount());
    }

    // ---------------------------------------------------------------- D-OUTSTANDING

    @Test
    public void outstandingShowsPaidReceivedAndBalanceAndOpensPendingEntries() {
        openHome();
        paid("1000", "1");
        // Paid: 1000 from main and 500 from special, 1500 in all. Received: 1200. That leaves 300.
        paid("500", "0");
        received("1200");
        DistributorOutstandingFragment out = tile(R.id.out_standing_layout, DistributorOutstandingFragment.class);
        TableLayout table = out.getView().findViewById(R.id.tableLayoutOne);

        assertTrue(waitFor(() -> Ui.rows(table).size() == 2));
        assertEquals(List.of("S.No", "Account Name", "Balance Amount", "Received Amount", "Paid Amount"), Ui.rows(table).get(0));
        // Paid Amount shows 1500, the amounts paid, not the 1515 credited.
        assertEquals(List.of("1", "Ravi Shankar", "300.00", "1200.00", "1500.00"), Ui.rows(table).get(1));
        assertEquals("Total Balance Amount = Rs.300.0", text(out.getView(), R.id.totalPayment));

        ((View) table.findViewById(1)).performClick();
        View pending = ((PendingListFragment) shown()).getView();
        ListView list = pending.findViewById(R.id.pendingList);
        // Only one entry is pending. The 1200 received clears the 1000 payment and 200 of the 500
        // one, which leaves 300.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        View row = Ui.row(list, 0);
        assertEquals("Ravi Shankar", text(row, R.id.user_name));
        assertEquals(user("4").ano, text(row, R.id.user_accountNo));
        assertEquals("500.00", text(row, R.id.user_amount));
        assertEquals("200.00", text(row, R.id.user_received));
        assertEquals("300.00", text(row, R.id.user_balance));
        assertTrue(text(row, R.id.user_date).startsWith(today("dd/MM/yyyy")));

        home.onBackPressed();
        // Back pops to the outstanding screen without adding a second copy of it.
        assertTrue(shown() instanceof DistributorOutstandingFragment);
        assertEquals(1, home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DistributorOutstandingFragment).count());
    }

    // ---------------------------------------------------------------- D-STATEMENT (needs "as" of issue 6)

    @Test
    public void statementTileShowsTheMainLedger() {
        openHome();
        paid("1000", "1");
        View filter = tile(R.id.account_statement_layout, AccountStatementFragment2.class).getView();

        pickToday(filter, R.id.relativeFrom);
        pickToday(filter, R.id.relativeTo);
        // selectAccountName needs three entries, and position 1 is the first choice after position
        // 0.
        choose(filter, R.id.selectAccountName, 3, 1);
        filter.findViewById(R.id.getAccountStatement).performClick();

        TableLayout table = ((StatementFragment) shown()).getView().findViewById(R.id.tableLayoutOne);
        // Three rows, with the payment as the last one, row 2.
        assertTrue(waitFor(() -> Ui.rows(table).size() == 3));
        List<String> payment = Ui.rows(table).get(2);
        assertEquals("Payment to Ravi Shankar (" + user("4").ano + ")", payment.get(2));
        assertTrue(payment.get(4).startsWith("3985"));
        // Cell 4 starts with 3985, the distributor's main after 5000 − 1015, and cell 6 starts
        // with 1015, the amount credited. startsWith accepts any decimal form.
        assertTrue(payment.get(6).startsWith("1015"));
    }

    // ---------------------------------------------------------------- D-BALANCE

    @Test
    public void balanceShowsMainSpecialAndPending() {
        openHome();
        paid("1000", "1");
        View balance = drawer(R.id.show_balance, BalanceFragment.class).getView();

        // After the 1015 debit, main reads 3985.00, while special stays at 1000.00.
        assertTrue(waitFor(() -> text(balance, R.id.mainBalanceAmount).equals("3985.00")));
        assertEquals("1000.00", text(balance, R.id.specialBalanceAmount));
        assertEquals("0.00", text(balance, R.id.pendingBalanceAmount));
    }

    // ---------------------------------------------------------------- D-ACCOUNTS

    @Test
    public void accountListShowsEachAccountWithItsBalances() {
        openHome();
        paid("1000", "1");
        AccountListFragment accounts = tile(R.id.account_list_layout, AccountListFragment.class);
        TableLayout table = accounts.getView().findViewById(R.id.tableLayoutOne);

        assertTrue(waitFor(() -> Ui.rows(table).size() == 2));
        assertEquals(List.of("S.No", "Account Number", "Authorised Number", "Name", "Main Balance", "Special Balance"),
                Ui.rows(table).get(0));
        Store.User retailer = user("4");
        // Account Number shows aid and Authorised Number shows ano. The retailer's main is 5000 +
        // 1015 = 6015 after the payment, and special is untouched.
        assertEquals(List.of("1", retailer.aid, retailer.ano, "Ravi Shankar", "6015.00", "1000.00"), Ui.rows(table).get(1));
    }

    // ---------------------------------------------------------------- D-PAYLIST

    @Test
    public void paymentListFiltersByDatesAndAccountWithTotal() {
        openHome();
        paid("1000", "1");
        paid("200", "0");
        View filter = tile(R.id.show_balance_layout, PaymentFilterFragment.class).getView();

        pickToday(filter, R.id.relativeFrom);
        pickToday(filter, R.id.relativeTo);
        // searchSpinner position 1 is the retailer's account.
        choose(filter, R.id.searchSpinner, 2, 1);
        filter.findViewById(R.id.getAccountStatement).performClick();

        View result = ((PaymentListFragment2) shown()).getView();
        ListView list = result.findViewById(R.id.paymentNewList);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        // The special-balance payment of 200 is credited as it is, without commission, and is the
        // second row.
        assertEquals("Special Balance, credited Rs 200.00", text(Ui.row(list, 1), R.id.user_payment_remarks));
        // 1000 + 200 = 1200, because the total adds the amounts paid, not the amounts credited.
        assertEquals("Total Paid Amount = Rs.1200.0", text(result, R.id.totalPayment));
    }

    @Test
    public void paymentListRefreshedTwiceKeepsRowsAndTotal() {
        openHome();
        paid("1000", "1");
        paid("200", "0");
        View filter = tile(R.id.show_balance_layout, PaymentFilterFragment.class).getView();
        pickToday(filter, R.id.relativeFrom);
        pickToday(filter, R.id.relativeTo);
        choose(filter, R.id.searchSpinner, 2, 1);
        filter.findViewById(R.id.getAccountStatement).performClick();
        View result = ((PaymentListFragment2) shown()).getView();
        ListView list = result.findViewById(R.id.paymentNewList);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));

        result.findViewById(R.id.refreshText).performClick();
        // As with receipts, two quick refreshes must not duplicate the rows or the total.
        result.findViewById(R.id.refreshText).performClick();
        loaded();

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Total Paid Amount = Rs.1200.0", text(result, R.id.totalPayment));
    }

    /** History tapped as soon as the receipt screen shows, before its pages are laid out. */
    @Test
    public void receiptHistoryTabTappedAtOnceLoadsTodaysReceipts() {
        openHome();
        paid("1000", "1");
        received("400");
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.withdrawal));
        // Commits the transaction without idling the looper, so the tab is selected before the
        // pager has laid out its pages.
        home.getSupportFragmentManager().executePendingTransactions();
        ReceiptTabsFragment tabs = (ReceiptTabsFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((TabLayout) tabs.getView().findViewById(R.id.tabs)).getTabAt(1).select();

        View history = page(tabs, ReceiptListFragment.class).getView();
        ListView list = history.findViewById(R.id.receiptList);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
    }

    // ---------------------------------------------------------------- D-CARE (needs getSupportCallNumber of issue 6)

    @Test
    public void customerCareShowsTheNumberAndCallsItAfterAllow() {
        openHome();
        View care = tile(R.id.logout_image, CustomerCareFragment.class).getView();
        // The number arrives from the server, so the field is polled until it fills.
        assertTrue(waitFor(() -> !text(care, R.id.empt).isEmpty()));
        String number = text(care, R.id.empt);

        care.findViewById(R.id.callBtn).performClick();
        // The call tap requests CALL_PHONE, and its request code is reused to answer that request.
        int request = shadowOf(home).getLastRequestedPermission().requestCode;
        // The permission is granted in the shadow first, so the result handed over matches the
        // app's actual permission state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        home.onRequestPermissionsResult(request, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});

        Intent call = shadowOf(home).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled URI is "tel:" followed by exactly the number shown.
        assertEquals("tel:" + number, call.getData().toString());
    }

    // ---------------------------------------------------------------- D-PASSWORD (needs resetPassword of issue 6)

    @Test
    public void changePasswordStoresTheNewOneAndReturnsToLogin() {
        openHome();
        View form = drawer(R.id.changePassword, ChangePasswordFragment.class).getView();

        type(form, R.id.oldPassword, "pass1");
        type(form, R.id.userPassword, "secret99");
        type(form, R.id.userConfirmPassword, "secret99");
        form.findViewById(R.id.signUpBtn).performClick();

        // The home finishes once the reply arrives, so the test waits for it to finish.
        assertTrue(waitFor(home::isFinishing));
        assertEquals(Login_Main.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The store holds the new password, and the prefs lose ATI, as after a logout.
        assertEquals("secret99", user("1").password);
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE)
                .getString("ATI", null));
    }

    // ---------------------------------------------------------------- DM-TABS

    @Test
    public void distributorMainHomeShowsItsFourTabs() {
        // Built without loginAs, because the tab titles do not depend on a session.
        Distributor_Main_Home activity = Robolectric.buildActivity(Distributor_Main_Home.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);

        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Stock Transfer", "Payment", "Withdrawal", "Accounts Statement"};
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
    }
}
