/*
 * Walks the retailer's money transfer screens inside one Retailer_Main_Menu and checks both what
 * they show and what the server's transfer store then holds. The path runs from the dashboard tile
 * through TPIN entry, sender search, registration and OTP checks, beneficiary changes, a paid
 * transfer, the charge table and the history. The helpers build on each other: openHome logs in
 * and fills the shared controller, activity and login fields, and openTpin, enterTpin and
 * openSender each go one screen further. Every later helper reads the current fragment of that
 * activity. Screens change by fragment transactions in fragment_container, so screen waits for the
 * expected type. Dialogs are always the latest AlertDialog, read and clicked through Robolectric's
 * shadows.
 */
package adhoc.app.totalrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.List;

import adhoc.app.totalrecharge.Retailer.Retailer_Main_Menu;
import adhoc.app.totalrecharge.stub.Store;
import adhoc.app.totalrecharge.stub.TransferStore;

/**
 * Retailer money transfer (jobs R-MT-*): from the dashboard's money_transfer tile through the
 * TPIN, the sender search, registration, beneficiaries, a transfer, charges and history, against
 * the stand-in's money-transfer data (seeded: TPIN 1234; verified sender 9800000001 with verified
 * beneficiary Lakshmi Raj and unverified Mohan Das; unverified sender 9800000002).
 */
public class RetailerMoneyTransferTest extends AppTestBase {

    /**
     * The verified sender, listed with Lakshmi Raj as row 0 and the unverified Mohan Das as row 1.
     */
    private static final String KNOWN_SENDER = "9800000001";
    /**
     * Searching this sender opens the OTP screen instead of the beneficiary list.
     */
    private static final String UNVERIFIED_SENDER = "9800000002";

    /**
     * Set by openHome. After a recreate, activity must be set again from controller.get(), or
     * current() reads the destroyed activity.
     */
    private ActivityController<Retailer_Main_Menu> controller;
    private Retailer_Main_Menu activity;
    /**
     * The login reply from loginAs; its ATO lets a test call the server directly.
     */
    private JsonObject login;

    @Test
    public void tpinOpensSenderSearchAndStoresKeys() {
        TpinFragment tpin = openTpin();
        type(tpin, R.id.enterPin, "9999");
        click(tpin, R.id.submitPin);
        // A wrong TPIN only shows a toast and leaves the TPIN screen in place.
        assertTrue(waitFor(() -> "Invalid TPIN".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(current() instanceof TpinFragment);

        type(tpin, R.id.enterPin, TransferStore.SEEDED_TPIN);
        click(tpin, R.id.submitPin);
        screen(MoneyTransferFragment2.class);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        // The accepted TPIN stores this user's key from the server as "pub" and a nonempty
        // "private" value in the "UserId" preferences.
        assertEquals(server.store().transfers.pinKey(user("4").uid), prefs.getString("pub", null));
        assertFalse(prefs.getString("private", "").isEmpty());
    }

    @Test
    public void resetTpinSendsNewPinBySms() {
        TpinFragment tpin = openTpin();
        click(tpin, R.id.resetPin);
        // Positive confirms the reset, and the "TPin Reset Status" dialog then reports it.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "TPin Reset Status".equals(dialogTitle())));
        assertTrue(dialogMessage().startsWith("TPIN reset"));
        String newPin = server.store().transfers.tpin(user("4").uid);
        // The reset replaces the seeded TPIN, and the last SMS goes to the retailer's mobile with
        // the new pin in its text.
        assertNotEquals(TransferStore.SEEDED_TPIN, newPin);
        List<Store.Sms> sms = server.sms();
        Store.Sms last = sms.get(sms.size() - 1);
        assertEquals(user("4").mobile, last.mobile);
        assertTrue(last.text.contains(newPin));
    }

    @Test
    public void knownSenderShowsLimitAndBeneficiaries() {
        MoneyTransferFragment3 list = openSender(KNOWN_SENDER);
        assertEquals(KNOWN_SENDER, text(list, R.id.nums));
        // 25000.00 is the sender's whole remaining limit, because no transfer has been made yet.
        assertEquals("25000.00", text(list, R.id.availBal));
        ListView rows = (ListView) list.getView().findViewById(R.id.benificiaryList);
        assertEquals(2, rows.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("Lakshmi Raj", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("123456789012", ((TextView) first.findViewById(R.id.acc)).getText().toString());
        assertEquals("SBIN0001234", ((TextView) first.findViewById(R.id.bacc)).getText().toString());
        assertEquals("IMPS", ((TextView) first.findViewById(R.id.amt)).getText().toString());
    }

    @Test
    public void newSenderRegistersWithOtp() {
        // This mobile is not in the store, so the search opens RegistrationFragment.
        String mobile = "9811111111";
        MoneyTransferFragment2 search = enterTpin();
        type(search, R.id.mobile_number, mobile);
        click(search, R.id.getInfo);
        RegistrationFragment form = screen(RegistrationFragment.class);
        type(form, R.id.first_name, "Anand");
        type(form, R.id.last_name, "Kumar");
        click(form, R.id.register_now);
        VerifyOtpFragment verify = screen(VerifyOtpFragment.class);
        // The last OTP sent to the new sender verifies them. AddBeneficiaryFragment then opens,
        // and the store joins the first and last names into "Anand Kumar".
        type(verify, R.id.enter_otp, server.lastOtp(mobile));
        click(verify, R.id.verify_now);
        screen(AddBeneficiaryFragment.class);
        TransferStore.Sender sender = server.store().transfers.sender(mobile);
        assertTrue(sender.verified);
        assertEquals("Anand Kumar", sender.name());
    }

    /** The harmless mistake: a wrong OTP is refused with a message; after Resend the new OTP works. */
    @Test
    public void wrongOtpIsRefusedAndResentOtpVerifies() {
        MoneyTransferFragment2 search = enterTpin();
        type(search, R.id.mobile_number, UNVERIFIED_SENDER);
        click(search, R.id.getInfo);
        VerifyOtpFragment verify = screen(VerifyOtpFragment.class);
        String first = server.lastOtp(UNVERIFIED_SENDER);
        // Picks an OTP sure to differ from the real one: if the sent OTP is "000000" it types
        // "111111", otherwise it types "000000".
        type(verify, R.id.enter_otp, first.equals("000000") ? "111111" : "000000");
        click(verify, R.id.verify_now);
        assertTrue(waitFor(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(current() instanceof VerifyOtpFragment);
        assertFalse(server.store().transfers.sender(UNVERIFIED_SENDER).verified);

        // Resend shows an "OTP Status" dialog, which is dismissed before the fresh OTP is typed.
        click(verify, R.id.resend_otp);
        assertTrue(waitFor(() -> "OTP Status".equals(dialogTitle())));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        type(verify, R.id.enter_otp, server.lastOtp(UNVERIFIED_SENDER));
        click(verify, R.id.verify_now);
        screen(AddBeneficiaryFragment.class);
        assertTrue(server.store().transfers.sender(UNVERIFIED_SENDER).verified);
    }

    @Test
    public void addBeneficiaryAndVerifyItsOtp() {
        MoneyTransferFragment3 list = openSender(KNOWN_SENDER);
        click(list, R.id.add_benificiary);
        AddBeneficiaryFragment form = screen(AddBeneficiaryFragment.class);
        ((Spinner) form.getView().findViewById(R.id.pay_through)).setSelection(1);
        // Position 1 of pay_through is recorded by the store as type IMPS, as checked below; the
        // wait's result is ignored.
        waitFor(() -> true);
        type(form, R.id.money_transfer_account_name, "Geetha Rani");
        type(form, R.id.money_transfer_account_number, "5566778899");
        type(form, R.id.ifsc_code, "ICIC0004321");
        click(form, R.id.add_benificiary);
        assertTrue(waitFor(() -> "Benificiary Status".equals(dialogTitle())));
        assertTrue(dialogMessage().startsWith("Beneficiary added"));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Once its status dialog is closed, the new beneficiary still needs the OTP sent to the
        // sender's mobile.
        ResendOtpFragment otp = screen(ResendOtpFragment.class);
        type(otp, R.id.enter_otp, server.lastOtp(KNOWN_SENDER));
        click(otp, R.id.verify_now);
        MoneyTransferFragment3 after = listed(screen(MoneyTransferFragment3.class));
        assertEquals(3, ((ListView) after.getView().findViewById(R.id.benificiaryList)).getAdapter().getCount());
        assertEquals("Geetha Rani", ((TextView) row(after, 2).findViewById(R.id.name)).getText().toString());
        // Index 2 is the new beneficiary after the two seeded ones. No bank is typed in the form,
        // yet the store must record ICICI Bank.
        TransferStore.Beneficiary added = server.store().transfers.sender(KNOWN_SENDER).beneficiaries.get(2);
        assertEquals("ICICI Bank", added.bank);
        assertEquals("IMPS", added.type);
        assertTrue(added.otpVerified);
    }

    @Test
    public void unverifiedBeneficiaryGetsOtpOnTransfer() {
        MoneyTransferFragment3 list = openSender(KNOWN_SENDER);
        // Row 1 is Mohan Das, the unverified beneficiary; Transfer on it shows a summary and then
        // asks for an OTP instead of an amount.
        row(list, 1).findViewById(R.id.addTransfer).performClick();
        assertEquals("Benificiary Summary...", dialogTitle());
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        ResendOtpFragment otp = screen(ResendOtpFragment.class);
        assertTrue(waitFor(() -> "OTP Status".equals(dialogTitle())));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        type(otp, R.id.enter_otp, server.lastOtp(KNOWN_SENDER));
        click(otp, R.id.verify_now);
        listed(screen(MoneyTransferFragment3.class));
        assertTrue(server.store().transfers.sender(KNOWN_SENDER).beneficiaries.get(1).otpVerified);
    }

    @Test
    public void transferShowsChargeThenDebitsAndLowersLimit() {
        String summary = send(openSender(KNOWN_SENDER), "1000");
        // 1000 is charged 10.00, so 1010.00 is to be paid, matching the 10 Rs. slab for 1 to 1,000
        // in the charge table.
        assertEquals(" Transfer Amount 1000\n Service Charge 10.00\n To Receive 1010.00", summary);
        assertTrue(dialogMessage(), dialogMessage().contains("Payment Id MT000001"));

        String uid = user("4").uid;
        // MAIN drops by the amount plus the charge, 5000 - 1010 = 3990. The sender's limit drops
        // only by the amount, 25000 - 1000 = 24000.
        assertEquals(0, new BigDecimal("3990").compareTo(server.store().balance(uid, Store.MAIN)));
        List<Store.Row> rows = server.store().rows(uid, Store.MAIN, null, null);
        // compareTo ignores scale, so 1010 and 1010.00 compare as equal; the last MAIN row must
        // carry the whole debit, charge included.
        assertEquals(0, new BigDecimal("1010").compareTo(rows.get(rows.size() - 1).debit));
        TransferStore.Sender sender = server.store().transfers.sender(KNOWN_SENDER);
        assertEquals(0, new BigDecimal("24000").compareTo(server.store().transfers.remaining(sender)));
    }

    /** Within the sender's limit but beyond the retailer's balance (6000 + 30 > 5000): refused, nothing taken. */
    @Test
    public void transferBeyondBalanceIsRefused() {
        // 6000 falls in the 0.5 % slab, a charge of 30, and 6030 exceeds the 5000 balance.
        send(openSender(KNOWN_SENDER), "6000");
        assertEquals("Insufficient balance", dialogMessage());
        assertEquals(0, new BigDecimal("5000").compareTo(server.store().balance(user("4").uid, Store.MAIN)));
        assertTrue(server.store().transfers.transfers(user("4").uid).isEmpty());
    }

    @Test
    public void removeBeneficiaryWithOtp() {
        MoneyTransferFragment3 list = openSender(KNOWN_SENDER);
        row(list, 0).findViewById(R.id.removeBenificiary).performClick();
        OtpFragment otp = screen(OtpFragment.class);
        // Waits until the fragment's rcode field is set from the server before the OTP is entered.
        assertTrue(waitFor(() -> otp.rcode != null));
        type(otp, R.id.enter_otp, server.lastOtp(KNOWN_SENDER));
        click(otp, R.id.verify_now);
        MoneyTransferFragment3 after = listed(screen(MoneyTransferFragment3.class));
        assertEquals(1, ((ListView) after.getView().findViewById(R.id.benificiaryList)).getAdapter().getCount());
        // With row 0 removed, only Mohan Das is left in both the list and the store.
        assertEquals("Mohan Das", ((TextView) row(after, 0).findViewById(R.id.name)).getText().toString());
        assertEquals(1, server.store().transfers.sender(KNOWN_SENDER).beneficiaries.size());
    }

    @Test
    public void chargesTileShowsSlabs() {
        openHome();
        click(current(), R.id.mtChargesRelative);
        MoneyTransferChargesFragment charges = screen(MoneyTransferChargesFragment.class);
        TableLayout table = (TableLayout) charges.getView().findViewById(R.id.tableLayoutOne);
        // Once the slabs load the table has eight rows; row 0 holds the headings, row 2 the lowest
        // slab and row 6 the top one.
        assertTrue(waitFor(() -> table.getChildCount() == 8));
        assertEquals("Transaction Value (Rs)", cell(table, 0, 0));
        assertEquals("1 - 1,000", cell(table, 2, 0));
        assertEquals("10 Rs.", cell(table, 2, 2));
        assertEquals("5,001 - 25,000", cell(table, 6, 0));
        assertEquals("0.5 %", cell(table, 6, 2));
    }

    @Test
    public void historyListsTransfersAndFiltersByMobile() {
        openHome();
        // Posts one 500 transfer for the known sender straight through the server with the stored
        // ATO, so the history holds exactly one entry.
        JsonObject sent = server.call("mtaddmoneymransfer", login.get("ATO").getAsString(),
                "mno", KNOWN_SENDER, "bid", "101", "amt", "500");
        assertTrue(sent.toString(), sent.get("res").getAsBoolean());
        click(current(), R.id.paymentReportsRelative);
        TransferHistoryFragment history = screen(TransferHistoryFragment.class);
        TableLayout table = (TableLayout) history.getView().findViewById(R.id.tableLayoutOne);
        // A header and one transfer fill four table rows. Text sits at even column indices, hence
        // 2 * i below.
        assertTrue(waitFor(() -> table.getChildCount() == 4));
        TableRow header = (TableRow) table.getChildAt(0);
        TableRow data = (TableRow) table.getChildAt(2);
        assertEquals(header.getChildCount(), data.getChildCount());
        // The date is null here, so only its heading is compared.
        String[] expected = {"1", null, "Lakshmi Raj", KNOWN_SENDER, "123456789012", "500.00", "MT000001", "Success"};
        String[] headings = {"S.No", "Date", "Account Name", "Mobile Number", "Account Number", "Amount", "Payment Id", "Status"};
        for (int i = 0; i < headings.length; i++) {
            assertEquals(headings[i], cell(table, 0, 2 * i));
            if (expected[i] != null) assertEquals(headings[i], expected[i], cell(table, 2, 2 * i));
        }

        // Filtering by a sender with no transfers empties the table and shows the empty view.
        type(history, R.id.mobile_number, UNVERIFIED_SENDER);
        click(history, R.id.getHistory);
        View empty = history.getView().findViewById(R.id.emptyMoneyTransfer);
        assertTrue(waitFor(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals(0, table.getChildCount());
    }

    /** A charge or transfer request that cannot reach the server says so; nothing is sent. */
    @Test
    public void failedChargeOrTransferRequestTellsTheUser() {
        MoneyTransferFragment3 list = openSender(KNOWN_SENDER);
        // With the network down, asking for the charge must raise a Connection Failed toast.
        dropNetwork();
        askCharge(list, "1000");
        assertTrue(waitFor(() -> "Connection Failed".equals(ShadowToast.getTextOfLatestToast())));

        restoreNetwork();
        // Clears the first toast so the next wait cannot pass on it.
        ShadowToast.reset();
        askCharge(list, "1000");
        assertTrue(waitFor(() -> "Money Transfer Summary".equals(dialogTitle())));
        // The network drops only after the summary shows, so the pay request is what fails. No
        // transfer may be stored.
        dropNetwork();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "Connection Failed".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(server.store().transfers.transfers(user("4").uid).isEmpty());
    }

    /** One back press (key down, then up) leaves the transfer history once: one back-stack entry. */
    @Test
    public void backKeyGoesBackOneScreenOnce() {
        openHome();
        click(current(), R.id.paymentReportsRelative);
        TransferHistoryFragment history = screen(TransferHistoryFragment.class);
        // Counted while history shows, so the check after Back compares against the count that
        // includes history's own transaction.
        int entries = activity.getSupportFragmentManager().getBackStackEntryCount();
        history.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        history.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        screen(MoneyTransferHomeFragment.class);
        assertEquals(entries + 1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** An OTP resend whose reply comes after the screen was recreated (rotation) does not crash. */
    @Test
    public void lateOtpRepliesAfterRotationAreIgnored() {
        MoneyTransferFragment2 search = enterTpin();
        type(search, R.id.mobile_number, UNVERIFIED_SENDER);
        click(search, R.id.getInfo);
        VerifyOtpFragment verify = screen(VerifyOtpFragment.class);
        click(verify, R.id.resend_otp);
        // Recreates while the resend reply is still pending; the wait ends when the old fragment's
        // progress dialog closes on that late reply.
        controller.recreate();
        assertTrue(waitFor(() -> !verify.progressDialog.isShowing()));
        // Later lookups must go to the recreated activity, not the one just destroyed.
        activity = controller.get();
        VerifyOtpFragment restored = screen(VerifyOtpFragment.class);
        type(restored, R.id.enter_otp, "000000");
        click(restored, R.id.verify_now);
        // Repeats the check for a late verify reply.
        controller.recreate();
        assertTrue(waitFor(() -> !restored.progressDialog.isShowing()));
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in as the retailer, starts Retailer_Main_Menu and taps the dashboard's money_transfer tile. */
    private MoneyTransferHomeFragment openHome() {
        // Fills the shared fields; every other helper needs openHome to have run, either directly
        // or through openTpin, enterTpin or openSender.
        login = loginAs("4");
        controller = Robolectric.buildActivity(Retailer_Main_Menu.class).setup();
        activity = controller.get();
        screen(DashboardFragment.class);
        activity.findViewById(R.id.money_transfer).performClick();
        return screen(MoneyTransferHomeFragment.class);
    }

    private TpinFragment openTpin() {
        click(openHome(), R.id.customer_search_relative);
        return screen(TpinFragment.class);
    }

    private MoneyTransferFragment2 enterTpin() {
        TpinFragment tpin = openTpin();
        type(tpin, R.id.enterPin, TransferStore.SEEDED_TPIN);
        click(tpin, R.id.submitPin);
        return screen(MoneyTransferFragment2.class);
    }

    private MoneyTransferFragment3 openSender(String mobile) {
        MoneyTransferFragment2 search = enterTpin();
        type(search, R.id.mobile_number, mobile);
        click(search, R.id.getInfo);
        // listed waits for the beneficiary adapter, which is set only after the sender's data
        // arrives.
        return listed(screen(MoneyTransferFragment3.class));
    }

    /**
     * Taps Transfer on the first row, enters amount, and pays on the summary; returns the summary's
     * text once the "Transfer Status" dialog shows.
     */
    private String send(MoneyTransferFragment3 list, String amount) {
        askCharge(list, amount);
        assertTrue(waitFor(() -> "Money Transfer Summary".equals(dialogTitle())));
        // The summary is read before paying, because after that the latest dialog is Transfer
        // Status.
        String summary = dialogMessage();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "Transfer Status".equals(dialogTitle())));
        return summary;
    }

    /** Taps Transfer on the first row, enters amount and asks for its charge. */
    private static void askCharge(MoneyTransferFragment3 list, String amount) {
        row(list, 0).findViewById(R.id.addTransfer).performClick();
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.enetrAmount)).setText(amount);
        // The amount goes into enetrAmount in the latest dialog, the one the Transfer tap opened,
        // before Positive asks for the charge.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Waits until the beneficiary list has its adapter. */
    private MoneyTransferFragment3 listed(MoneyTransferFragment3 f) {
        assertTrue(waitFor(() -> ((ListView) f.getView().findViewById(R.id.benificiaryList)).getAdapter() != null));
        return f;
    }

    private Fragment current() {
        // Runs pending commits first, so the fragment most recently shown is the one found.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private <T extends Fragment> T screen(Class<T> type) {
        // Fails with "<type> did not open" when the wait gives up; otherwise returns the current
        // fragment cast to that type.
        assertTrue(type.getSimpleName() + " did not open", waitFor(() -> type.isInstance(current())));
        return type.cast(current());
    }

    private static void type(Fragment f, int id, String text) {
        ((TextView) f.getView().findViewById(id)).setText(text);
    }

    private static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static View row(MoneyTransferFragment3 f, int position) {
        ListView list = (ListView) f.getView().findViewById(R.id.benificiaryList);
        // Builds the row view from the adapter with no recycled view, so a new view is created for
        // that position.
        return list.getAdapter().getView(position, null, list);
    }

    private static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    private static String dialogTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog has been shown, so a wait on the title can start before any
        // dialog exists.
        return d == null ? null : String.valueOf(shadowOf(d).getTitle());
    }

    private static String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void dialogButton(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if no dialog exists. The wait after the click ignores its always-true result and
        // is called only for the wait itself.
        assertNotNull(d);
        d.getButton(which).performClick();
        waitFor(() -> true);
    }
}
