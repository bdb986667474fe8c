/*
 * Robolectric tests of the end user's money-transfer screens, driven through taps and typed text
 * and checked against both the UI and the server's TransferStore and balances. Before each test
 * the user logs in as "5", EndUserActivity opens, and the money_transfer tile leads to
 * MoneyTransferHomeFragment. The helpers chain into flows: lookUp and getInfo for customer search,
 * submitNames and register for registration with its OTP, and fillTransfer for a send. Every
 * screen change is asynchronous, so screen() polls fragment_container until a fragment of the
 * expected type has a view. OTPs are read back from server.lastOtp rather than typed as constants.
 */
package adhoc.app.totalrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;

import adhoc.app.totalrecharge.End_User.AddBeneficiaryFragment;
import adhoc.app.totalrecharge.End_User.EndUserActivity;
import adhoc.app.totalrecharge.End_User.MoneyTransferFragment;
import adhoc.app.totalrecharge.End_User.MoneyTransferHistoryFragment;
import adhoc.app.totalrecharge.End_User.MoneyTransferHomeFragment;
import adhoc.app.totalrecharge.End_User.OtpFragment;
import adhoc.app.totalrecharge.End_User.OtpVerificationFragment;
import adhoc.app.totalrecharge.End_User.RegistrationFragment;
import adhoc.app.totalrecharge.End_User.ServiceChargeFragment;
import adhoc.app.totalrecharge.stub.Store;
import adhoc.app.totalrecharge.stub.TransferStore;

/**
 * The end user's money transfer (jobs E-MT-*): EndUserActivity › tile money_transfer ›
 * MoneyTransferHomeFragment and the query-form screens behind it, on the stand-in's senders,
 * beneficiaries, OTPs and transfers (the same ones the retailer's screens use).
 */
public class EndUserMoneyTransferTest extends AppTestBase {

    /** The stand-in's seeded verified sender (payees Lakshmi Raj, verified, and Mohan Das). */
    static final String KNOWN = "9800000001";
    /** A number the stand-in does not know. */
    static final String CUSTOMER = "9811122233";

    EndUserActivity activity;
    /**
     * The logged-in user's UID, the key for both the MAIN balance and the list of transfers on the
     * server.
     */
    String uid;

    @Before
    public void openMoneyTransferHome() {
        // The UID comes from the login result's "UID" field, so balance and transfer checks use
        // the same id the app sends.
        uid = loginAs("5").get("UID").getAsString();
        activity = Robolectric.buildActivity(EndUserActivity.class).setup().get();
        // The tile is tapped only after the home's first fragment has a view, so the click lands
        // on a built screen.
        waitFor(() -> current() != null && current().getView() != null);
        activity.findViewById(R.id.money_transfer).performClick();
        screen(MoneyTransferHomeFragment.class);
    }

    // ---------------------------------------------------------------- jobs

    /** E-MT-SENDER: a known customer opens the transfer form with their payees; an unknown one the registration. */
    @Test
    public void senderLookupOpensTransferFormForKnownCustomerAndRegistrationOtherwise() {
        // The known sender leads straight to the transfer form, with the looked-up number passed
        // as the "number" argument.
        MoneyTransferFragment form = lookUp(KNOWN, MoneyTransferFragment.class);
        assertEquals(KNOWN, form.getArguments().getString("number"));
        // A count of 3 is the "Select Beneficiary" prompt plus the two seeded payees.
        Spinner payees = payees(form, 3);
        assertEquals("Select Beneficiary", payeeName(payees, 0));
        assertEquals("Lakshmi Raj", payeeName(payees, 1));
        assertEquals("Mohan Das", payeeName(payees, 2));

        // Slip 7: a refresh reloads the list instead of appending to it.
        SpinnerAdapter first = payees.getAdapter();
        tap(form, R.id.refreshText);
        assertTrue(waitFor(() -> payees.getAdapter() != first));
        assertEquals(3, payees.getAdapter().getCount());
        assertEquals("Select Beneficiary", payeeName(payees, 0));

        // Back returns to the customer-search screen, where getInfo enters the unknown number
        // without tapping the search tile again.
        activity.onBackPressed();
        RegistrationFragment registration = getInfo(CUSTOMER, RegistrationFragment.class);
        assertEquals(CUSTOMER, registration.getArguments().getString("number"));
        // Opening the registration screen does not create a sender; that happens only on submit.
        assertNull(transfers().sender(CUSTOMER));
    }

    /** E-MT-REGISTER: names → OTP sent to the customer → the OTP typed → add-beneficiary form. */
    @Test
    public void registrationWithOtpLeadsToAddBeneficiary() {
        AddBeneficiaryFragment next = register(CUSTOMER);
        assertEquals(CUSTOMER, next.getArguments().getString("number"));
        // The stored name comes from the "Kavitha" and "Raman" that submitNames types, and OTP
        // verification sets verified.
        TransferStore.Sender s = transfers().sender(CUSTOMER);
        assertEquals("Kavitha Raman", s.name());
        assertTrue(s.verified);
    }

    /** A wrong OTP shows the server's message, keeps the screen and the customer unverified; the right one then works. */
    @Test
    public void wrongRegistrationOtpShowsMessageAndStays() {
        OtpVerificationFragment otp = submitNames(lookUp(CUSTOMER, RegistrationFragment.class));
        String sent = server.lastOtp(CUSTOMER);
        // The wrong code is chosen to always differ from the sent one: "222222" if "111111" was
        // sent, else "111111".
        String wrong = sent.equals("111111") ? "222222" : "111111";

        type(otp, R.id.enter_otp, wrong);
        tap(otp, R.id.verify_now);
        assertTrue(waitFor(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast())));
        // assertSame checks that the very same fragment instance is still shown, not a fresh copy
        // of it.
        assertSame(otp, current());
        assertFalse(transfers().sender(CUSTOMER).verified);

        type(otp, R.id.enter_otp, sent);
        tap(otp, R.id.verify_now);
        screen(AddBeneficiaryFragment.class);
        assertTrue(transfers().sender(CUSTOMER).verified);
    }

    /** E-MT-ADDBEN: payee form → OTP → transfer form, the payee stored verified for the customer. */
    @Test
    public void addBeneficiaryWithOtpLeadsToTransferForm() {
        AddBeneficiaryFragment add = register(CUSTOMER);
        // On this form, position 2 of pay_through is stored as the type "NEFT", as asserted below.
        select(add, R.id.pay_through, 2);
        type(add, R.id.money_transfer_account_name, "Meena Kumari");
        type(add, R.id.money_transfer_account_number, "50100200300");
        type(add, R.id.ifsc_code, "HDFC0001234");
        tap(add, R.id.add_benificiary);
        // The status dialog must be acknowledged before the OTP screen appears.
        dialog("Benificiary Status").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        OtpFragment otp = screen(OtpFragment.class);
        // The payee is stored, unverified, before its OTP. b is read again after verification, so
        // the stored object is updated in place rather than replaced.
        TransferStore.Beneficiary b = transfers().sender(CUSTOMER).beneficiaries.get(0);
        assertFalse(b.otpVerified);
        type(otp, R.id.enter_otp, server.lastOtp(CUSTOMER));
        tap(otp, R.id.verify_now);
        MoneyTransferFragment form = screen(MoneyTransferFragment.class);
        assertEquals(CUSTOMER, form.getArguments().getString("number"));
        // A count of 2 is the prompt plus the single new payee, which sits at position 1.
        assertEquals("Meena Kumari", payeeName(payees(form, 2), 1));

        assertEquals(1, transfers().sender(CUSTOMER).beneficiaries.size());
        assertEquals("Meena Kumari", b.name);
        assertEquals("50100200300", b.account);
        assertEquals("HDFC0001234", b.ifsc);
        assertEquals("NEFT", b.type);
        assertTrue(b.otpVerified);
    }

    /** E-MT-SEND: payee, pay type and amount → "Transfer Status"; the end user pays amount plus the slab's charge. */
    @Test
    public void sendMoneyDebitsAmountAndChargeAndRecordsTransfer() {
        // With 5000 in MAIN, sending 1000 costs the amount plus the slab charge of 10, leaving
        // 3990.00.
        MoneyTransferFragment form = fillTransfer("1000");

        String msg = dialogMessage("Transfer Status");
        TransferStore.Transfer t = transfers().transfers(uid).get(0);
        assertTrue(msg, msg.contains(t.pid));
        assertEquals(new BigDecimal("3990.00"), server.store().balance(uid, Store.MAIN));
        assertEquals(KNOWN, t.senderMobile);
        assertEquals("123456789012", t.account);
        assertEquals("IMPS", t.type);
        // compareTo is used because BigDecimal equals would also compare scale, so "1000" and
        // "1000.00" would differ.
        assertEquals(0, new BigDecimal("1000").compareTo(t.amount));
        assertEquals(0, BigDecimal.TEN.compareTo(t.charge));
        // A successful send clears the amount field; a refused one keeps it, as the next test
        // shows.
        assertEquals("", amountText(form));
    }

    /** A transfer the balance can't cover is refused with a message; nothing is taken or recorded. */
    @Test
    public void transferBeyondBalanceIsRefused() {
        // 6000 exceeds the 5000 balance, so the server refuses the send before any debit.
        MoneyTransferFragment form = fillTransfer("6000");

        assertEquals("Insufficient balance", dialogMessage("Transfer Status"));
        assertEquals(new BigDecimal("5000"), server.store().balance(uid, Store.MAIN));
        assertTrue(transfers().transfers(uid).isEmpty());
        assertEquals("6000", amountText(form));
    }

    /** E-MT-CHARGES: the charge slabs as a table of start, end and charge. */
    @Test
    public void chargesShowEverySlab() {
        // The table holds two header rows and then two rows per slab. Data rows sit at 2 + 2i,
        // with cells at columns 0, 2 and 4; for three slabs that means 8 children and data rows at
        // 2, 4 and 6.
        tap(current(), R.id.mtChargesRelative);
        ServiceChargeFragment charges = screen(ServiceChargeFragment.class);
        TableLayout table = charges.getView().findViewById(R.id.tableLayoutOne);
        List<TransferStore.Slab> slabs = transfers().slabs();
        assertTrue(waitFor(() -> table.getChildCount() == 2 * slabs.size() + 2));
        assertEquals("Start Amount", cell(table, 0, 0));
        for (int i = 0; i < slabs.size(); i++) {
            assertEquals(slabs.get(i).from.toPlainString(), cell(table, 2 + 2 * i, 0));
            assertEquals(slabs.get(i).to.toPlainString(), cell(table, 2 + 2 * i, 2));
            assertEquals(slabs.get(i).value.toPlainString(), cell(table, 2 + 2 * i, 4));
        }
        // The first slab's charge is 10, the same charge taken for the 1000 transfer above.
        assertEquals("10", cell(table, 2, 4));
    }

    /** E-MT-HIST: a customer's transfers as a table; the filter reopens the same number (slip 8). */
    @Test
    public void historyListsTheCustomersTransfers() {
        // Two transfers are stored under the same uid, one for KNOWN and one for another sender,
        // so the history must filter by number and list only one.
        TransferStore.Sender s = transfers().sender(KNOWN);
        TransferStore.Transfer t = transfers().addTransfer(uid, s, s.beneficiaries.get(0), "NEFT",
                new BigDecimal("750"), BigDecimal.TEN);
        TransferStore.Sender other = transfers().addSender(CUSTOMER, "Kavitha", "Raman");
        transfers().addTransfer(uid, other, transfers().addBeneficiary(other, "Meena Kumari", "50100200300",
                "HDFC0001234", "HDFC Bank", "IMPS"), "IMPS", new BigDecimal("300"), BigDecimal.TEN);

        tap(current(), R.id.paymentReportsRelative);
        assertTrue(waitFor(() -> current().getView() != null && current().getView().findViewById(R.id.getHistory) != null));
        type(current(), R.id.mobile_number, KNOWN);
        tap(current(), R.id.getHistory);
        MoneyTransferHistoryFragment history = screen(MoneyTransferHistoryFragment.class);
        TableLayout table = history.getView().findViewById(R.id.tableLayoutOne);
        // Four children means the two header rows plus one transfer's two rows, so CUSTOMER's
        // transfer is excluded.
        assertTrue(waitFor(() -> table.getChildCount() == 4));
        // Cells sit at even columns 2*i in this order; "750.00" shows the amount is formatted with
        // two decimals.
        String[] expected = {"1", "Kumar Raj", "Lakshmi Raj", KNOWN, "123456789012", "750.00", t.pid, "Success"};
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], cell(table, 2, 2 * i));

        // Filter replaces the history with a new instance, which must reload the same number; the
        // pid is at column 12, field index 6.
        tap(history, R.id.filter);
        assertTrue(waitFor(() -> current() != history && current() instanceof MoneyTransferHistoryFragment));
        TableLayout again = current().getView().findViewById(R.id.tableLayoutOne);
        assertTrue(waitFor(() -> again.getChildCount() == 4));
        assertEquals(t.pid, cell(again, 2, 12));
    }

    /**
     * The transfer form, after Add Beneficiary and back, still offers three pay types; a send
     * that cannot reach the server says so.
     */
    @Test
    public void transferFormAfterAddBeneficiaryAndBackTellsOfAFailedSend() {
        MoneyTransferFragment form = lookUp(KNOWN, MoneyTransferFragment.class);
        payees(form, 3);
        tap(form, R.id.add_more_benificiary);
        // The fully qualified name is needed because the import refers to
        // End_User.AddBeneficiaryFragment, while this button opens the top-level class of the same
        // name.
        screen(adhoc.app.totalrecharge.AddBeneficiaryFragment.class);
        activity.onBackPressed();
        // Coming back must show the same form instance, and its pay-type list must still hold 3
        // entries rather than a grown list.
        assertSame(form, screen(MoneyTransferFragment.class));
        Spinner payTypes = form.getView().findViewById(R.id.pay_through);
        assertEquals(3, payTypes.getAdapter().getCount());

        // The payee list is awaited again before selecting, because returning to the form may
        // reload it.
        payees(form, 3);
        select(form, R.id.benificiary_spin, 1);
        select(form, R.id.pay_through, 2);
        type(form, R.id.money_transfer_amount, "1000");
        // The network is dropped only after the form is filled, so only the send request fails.
        dropNetwork();
        tap(form, R.id.money_transfer_now);
        assertTrue(waitFor(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(transfers().transfers(uid).isEmpty());
    }

    /** An add-beneficiary request that cannot reach the server says so; nobody is added. */
    @Test
    public void addBeneficiaryThatFailsSaysSo() {
        AddBeneficiaryFragment add = register(CUSTOMER);
        select(add, R.id.pay_through, 2);
        type(add, R.id.money_transfer_account_name, "Meena Kumari");
        type(add, R.id.money_transfer_account_number, "50100200300");
        type(add, R.id.ifsc_code, "HDFC0001234");
        // As with the send, only the add request meets the dropped network; registration before it
        // succeeded.
        dropNetwork();
        tap(add, R.id.add_benificiary);
        assertTrue(waitFor(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(transfers().sender(CUSTOMER).beneficiaries.isEmpty());
    }

    /** History: the "nothing found" text goes once a refresh lists a transfer. */
    @Test
    public void historyRefreshThatListsATransferHidesTheEmptyText() {
        // KNOWN has no transfers yet, so the first load shows the empty text.
        tap(current(), R.id.paymentReportsRelative);
        assertTrue(waitFor(() -> current().getView() != null && current().getView().findViewById(R.id.getHistory) != null));
        type(current(), R.id.mobile_number, KNOWN);
        tap(current(), R.id.getHistory);
        MoneyTransferHistoryFragment history = screen(MoneyTransferHistoryFragment.class);
        View empty = history.getView().findViewById(R.id.emptyMoneyTransfer);
        assertTrue(waitFor(() -> empty.getVisibility() == View.VISIBLE));

        TransferStore.Sender s = transfers().sender(KNOWN);
        transfers().addTransfer(uid, s, s.beneficiaries.get(0), "NEFT", new BigDecimal("750"), BigDecimal.TEN);
        // The transfer is added after the first load, so only the refresh can list it.
        tap(history, R.id.refreshText);
        TableLayout table = history.getView().findViewById(R.id.tableLayoutOne);
        assertTrue(waitFor(() -> table.getChildCount() == 4));
        assertEquals(View.GONE, empty.getVisibility());
    }

    // ---------------------------------------------------------------- the app's screens

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Polls until the container holds a fragment of the given type that has a view. If that never
     * happens it fails with the fragment actually found, which makes a wrong navigation easy to
     * spot.
     */
    private <T extends Fragment> T screen(Class<T> type) {
        if (!waitFor(() -> type.isInstance(current()) && current().getView() != null)) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + current());
        }
        return type.cast(current());
    }

    /**
     * Sets the text directly, with no key events, so only listeners that react to text changes see
     * it.
     */
    private static void type(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    /**
     * Fails with a NullPointerException if the id is not in this fragment's view.
     */
    private static void tap(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
    }

    /**
     * Waits until the latest alert dialog carries the title. contentEquals is needed because the
     * shadow's title is a CharSequence, not a String.
     */
    private static AlertDialog dialog(String title) {
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogMessage(String title) {
        return shadowOf(dialog(title)).getMessage().toString();
    }

    /** Money transfer home › customer search › number › Get Info, waiting for the screen of type. */
    private <T extends Fragment> T lookUp(String mobile, Class<T> type) {
        // Starts from the money-transfer home, where customer_search_relative opens the search
        // screen.
        tap(current(), R.id.customer_search_relative);
        return getInfo(mobile, type);
    }

    /** On the customer-search screen: number › Get Info, waiting for the screen of type. */
    private <T extends Fragment> T getInfo(String mobile, Class<T> type) {
        // The getInfo button appearing is taken as the sign that the search screen's view is
        // built.
        assertTrue(waitFor(() -> current().getView() != null && current().getView().findViewById(R.id.getInfo) != null));
        type(current(), R.id.mobile_number, mobile);
        tap(current(), R.id.getInfo);
        return screen(type);
    }

    /**
     * Always types the same two names, which the registration tests then expect on the stored
     * sender.
     */
    private OtpVerificationFragment submitNames(RegistrationFragment registration) {
        type(registration, R.id.first_name, "Kavitha");
        type(registration, R.id.last_name, "Raman");
        tap(registration, R.id.register_now);
        return screen(OtpVerificationFragment.class);
    }

    /** Lookup of a new customer → registration → OTP, through the app; returns the add-beneficiary form. */
    private AddBeneficiaryFragment register(String mobile) {
        // The OTP is read from the server for this number, so registration succeeds whatever code
        // was generated.
        OtpVerificationFragment otp = submitNames(lookUp(mobile, RegistrationFragment.class));
        type(otp, R.id.enter_otp, server.lastOtp(mobile));
        tap(otp, R.id.verify_now);
        return screen(AddBeneficiaryFragment.class);
    }

    /** The known sender's transfer form with Lakshmi Raj, IMPS and amount filled in, sent. */
    private MoneyTransferFragment fillTransfer(String amount) {
        // Payee position 1 is Lakshmi Raj, and pay-type position 2 on this form is recorded as
        // "IMPS". The method returns without waiting for the result, so callers wait on the
        // "Transfer Status" dialog.
        MoneyTransferFragment form = lookUp(KNOWN, MoneyTransferFragment.class);
        payees(form, 3);
        select(form, R.id.benificiary_spin, 1);
        select(form, R.id.pay_through, 2);
        type(form, R.id.money_transfer_amount, amount);
        tap(form, R.id.money_transfer_now);
        return form;
    }

    /** The payee spinner once its list has count entries (the prompt included). */
    private static Spinner payees(Fragment form, int count) {
        // Polls until the adapter exists with exactly count entries, the prompt included.
        Spinner payees = form.getView().findViewById(R.id.benificiary_spin);
        assertTrue(waitFor(() -> payees.getAdapter() != null && payees.getAdapter().getCount() == count));
        return payees;
    }

    private static void select(Fragment f, int id, int position) {
        Spinner spinner = f.getView().findViewById(id);
        spinner.setSelection(position);
        // The item listener runs on the next layout pass: let the main looper's clock reach it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String payeeName(Spinner s, int position) {
        // Builds the row through the adapter with no view to reuse and reads its electricity_text
        // label.
        View row = s.getAdapter().getView(position, null, s);
        return ((TextView) row.findViewById(R.id.electricity_text)).getText().toString();
    }

    private static String amountText(MoneyTransferFragment form) {
        return ((EditText) form.getView().findViewById(R.id.money_transfer_amount)).getText().toString();
    }

    /**
     * Fails with a ClassCastException if the row is not a TableRow or the cell is not a TextView.
     */
    private static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    // ---------------------------------------------------------------- stand-in state

    private static TransferStore transfers() {
        // The transfer data lives in the same server store as the balances, so one store backs
        // both kinds of check.
        return server.store().transfers;
    }
}
