/*
 * Drives the end-user screens through their tiles and drawer items against a seeded backend and
 * checks each report, balance, support call and password change against what that backend now
 * holds. Most tests seed data straight into server.store() or through the recharge helper at the
 * bottom, which makes real server calls. They then open a screen, poll until its asynchronous
 * reply is drawn, and compare rows or tables with amounts formatted to two decimals. The failure
 * tests first let a load succeed, then call dropNetwork so that only the next reload fails. They
 * check that its progress dialog closes and that the rows already shown stay.
 */
package adhoc.app.totalrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import adhoc.app.totalrecharge.End_User.ChangePasswordFragment;
import adhoc.app.totalrecharge.End_User.CustomerCareFragment;
import adhoc.app.totalrecharge.End_User.DailyStatusFragment;
import adhoc.app.totalrecharge.End_User.DateFilterFragment;
import adhoc.app.totalrecharge.End_User.HomeFragment;
import adhoc.app.totalrecharge.End_User.PurchaseReportDateFragment;
import adhoc.app.totalrecharge.End_User.PurchaseReportFragment;
import adhoc.app.totalrecharge.End_User.RetailerStatusFragment;
import adhoc.app.totalrecharge.End_User.ShowBalanceFragment;
import adhoc.app.totalrecharge.End_User.StatementFragment;
import adhoc.app.totalrecharge.stub.BackendServer;
import adhoc.app.totalrecharge.stub.Store;

/** End user (ATI "5"): status, statements, daily and purchase reports, balance, customer care, password. */
public class EndUserReportTest extends EndUserTestBase {

    /** E-STATUS: tile › number › Get Status lists the recharge of that number. */
    @Test
    public void statusListsTheRechargeOfANumber() {
        // The recharge is stored on the server before the tile opens, so the screen's first lookup
        // can already find it.
        recharge("9876543210", "149");
        RetailerStatusFragment status = tile(R.id.relativeStatus, RetailerStatusFragment.class);
        type(status, R.id.retailer_status, "9876543210");
        click(status, R.id.getRetailerStatus);
        // The list fills only after the server reply is handled, so the row count is polled rather
        // than read once.
        assertTrue(waitFor(() -> rows(status, R.id.statusListview).size() == 1));
        // The row's own text is the failure message, so a mismatch prints what the row actually
        // showed.
        assertTrue(rows(status, R.id.statusListview).get(0), rows(status, R.id.statusListview).get(0).contains("149.00"));
    }

    /** E-STATEMENT (a): tile › dates and Main Balance › the statement table shows the recharge's debit. */
    @Test
    public void statementFromTileShowsTheRecharge() {
        recharge("9876543210", "149");
        DateFilterFragment filter = tile(R.id.account_statements, DateFilterFragment.class);
        pickToday(filter, R.id.relativeFrom);
        pickToday(filter, R.id.relativeTo);
        // Position 1 is chosen only after select has seen the spinner's adapter hold at least two
        // items.
        select(filter, R.id.selectUserAccount, 1);
        click(filter, R.id.getAccountStatement);
        StatementFragment statement = waitForScreen(StatementFragment.class);
        assertTrue(waitFor(() -> texts(statement.getView().findViewById(R.id.tableLayoutOne)).contains("149.00")));
        // The expected balance is read from the server store after the recharge, so the table has
        // to show the balance left after the 149 debit.
        assertTrue(texts(statement.getView().findViewById(R.id.tableLayoutOne)).contains(Store.money(mainBalance())));
    }

    /** E-STATEMENT (b): drawer › account statement › dates and Main Balance › the table shows the recharge's debit. */
    @Test
    public void statementFromDrawerShowsTheRecharge() {
        recharge("9876543210", "149");
        AccountStatementFragment filter = drawer(R.id.enduser_bank_account, AccountStatementFragment.class);
        pickToday(filter, R.id.relativeFrom);
        pickToday(filter, R.id.relativeTo);
        select(filter, R.id.selectUserAccount, 1);
        click(filter, R.id.getAccountStatement);
        // On this path the statement screen is only known as a BaseFragment, so any BaseFragment
        // in the container ends the wait.
        BaseFragment statement = waitForScreen(BaseFragment.class);
        assertTrue(waitFor(() -> texts(statement.getView().findViewById(R.id.tableLayoutOne)).contains("149.00")));
        assertTrue(texts(statement.getView().findViewById(R.id.tableLayoutOne)).contains(Store.money(mainBalance())));
    }

    /** E-DAILY: tile › today's table has the operator's row and the total. */
    @Test
    public void dailyReportSumsTodaysRecharges() {
        // The returned operator name is the row label the daily table has to contain.
        String operator = recharge("9876543210", "149");
        recharge("9876543211", "51");
        DailyStatusFragment daily = tile(R.id.relativedailyReport, DailyStatusFragment.class);
        assertTrue(waitFor(() -> texts(daily.getView().findViewById(R.id.tableLayoutOne)).contains("Total")));
        String table = texts(daily.getView().findViewById(R.id.tableLayoutOne));
        assertTrue(table, table.contains(operator));
        // Today's total is 149 + 51 = 200, which the table shows as "200.00".
        assertTrue(table, table.contains("200.00"));
    }

    /** E-PURCHASE: tile › dates › the report lists the balance bought in that period. */
    @Test
    public void purchaseReportListsThePurchase() {
        // The purchase is written straight into the store as 2000 moving from user "1" to this
        // user in Store.MAIN, with no screen involved.
        server.store().purchase(me.uid, user("1").uid, Store.MAIN, new BigDecimal("2000"), "Balance for the month");
        PurchaseReportDateFragment dates = tile(R.id.relativepurchase, PurchaseReportDateFragment.class);
        pickToday(dates, R.id.relativeFrom);
        pickToday(dates, R.id.relativeTo);
        click(dates, R.id.getAccountStatement);
        PurchaseReportFragment report = waitForScreen(PurchaseReportFragment.class);
        assertTrue(waitFor(() -> rows(report, R.id.purchaseList).size() == 1));
        assertTrue(rows(report, R.id.purchaseList).get(0), rows(report, R.id.purchaseList).get(0).contains("2000.00"));
    }

    /** E-BALANCE: drawer › Show Balance shows the main balance. */
    @Test
    public void showBalanceShowsTheMainBalance() {
        recharge("9876543210", "149");
        ShowBalanceFragment balance = drawer(R.id.enduser_show_balance, ShowBalanceFragment.class);
        // The expected text is taken once, after the recharge, from the server's main balance in
        // Store.money's format.
        String expected = Store.money(mainBalance());
        assertTrue(waitFor(() -> expected.equals(text(balance, R.id.mainBalanceAmount))));
    }

    /** E-CARE: tile › the support number shows; Call › "Allow" › the call is placed to it. */
    @Test
    public void customerCareShowsAndCallsTheSupportNumber() {
        CustomerCareFragment care = tile(R.id.relativeCustomerCare, CustomerCareFragment.class);
        // Waiting for a non-empty value made only of digits, plus, space or hyphen skips any text
        // the field holds before the reply arrives.
        assertTrue(waitFor(() -> !text(care, R.id.empt).isEmpty() && text(care, R.id.empt).matches("[0-9+ -]+")));
        String number = text(care, R.id.empt);

        // The tap only asks for CALL_PHONE; no call intent exists until the permission result
        // reaches the activity.
        click(care, R.id.callBtn);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertNotNull(asked);
        // The grant is recorded on the shadow application first, so a permission check made while
        // handling the result also succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The recorded request code and permissions are sent back unchanged, so the activity
        // matches the result to its own request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent call = shadow.getNextStartedActivity();
        assertNotNull(call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled URI must be exactly "tel:" plus the number shown on screen.
        assertEquals("tel:" + number, call.getData().toString());
    }

    /** E-PASSWORD: drawer › old and new password › the server keeps the new one and the app opens Login_Main. */
    @Test
    public void changePasswordSavesItAndReturnsToLogin() {
        ChangePasswordFragment form = drawer(R.id.enduser_change_password, ChangePasswordFragment.class);
        type(form, R.id.oldPassword, me.password);
        type(form, R.id.userPassword, "newpass5");
        type(form, R.id.userConfirmPassword, "newpass5");
        click(form, R.id.signUpBtn);

        // Success is judged by the server store, which is polled until it holds the new password.
        assertTrue(waitFor(() -> "newpass5".equals(server.store().user(me.uid).password)));
        assertTrue(waitFor(activity::isFinishing));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Login_Main.class.getName(), next.getComponent().getClassName());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // The "ATI" key has to be gone from the "UserId" preferences once the app hands over to
        // login.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE).contains("ATI"));
        // A fresh login with the pre-login token and the new password proves the server accepts
        // it, not just that the store field changed.
        JsonObject login = server.call("login", BackendServer.PRE_LOGIN_TOKEN, "mno", me.mobile, "pwd", "newpass5", "did", TEST_DID);
        assertTrue(login.toString(), login.get("res").getAsBoolean());
    }

    /** E-STATUS: a lookup that fails after one that listed a row closes its dialog and leaves that row as it was. */
    @Test
    public void failedStatusLookupClosesItsDialogAndKeepsTheRows() {
        recharge("9876543210", "149");
        RetailerStatusFragment status = tile(R.id.relativeStatus, RetailerStatusFragment.class);
        type(status, R.id.retailer_status, "9876543210");
        click(status, R.id.getRetailerStatus);
        assertTrue(waitFor(() -> rows(status, R.id.statusListview).size() == 1));

        // The first lookup has already listed its row, so only the second tap's request meets the
        // dropped network.
        dropNetwork();
        click(status, R.id.getRetailerStatus);
        assertTrue("dialog closed", waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // The row count is checked after the dialog closes, so a failed reply that cleared the
        // list would be caught.
        assertEquals(1, rows(status, R.id.statusListview).size());
        assertTrue(rows(status, R.id.statusListview).get(0).contains("149.00"));
    }

    /** E-PURCHASE: a refresh that fails closes its dialog, says so and leaves the listed purchase as it was. */
    @Test
    public void failedPurchaseRefreshClosesItsDialogAndKeepsTheRows() {
        server.store().purchase(me.uid, user("1").uid, Store.MAIN, new BigDecimal("2000"), "Balance for the month");
        PurchaseReportDateFragment dates = tile(R.id.relativepurchase, PurchaseReportDateFragment.class);
        pickToday(dates, R.id.relativeFrom);
        pickToday(dates, R.id.relativeTo);
        click(dates, R.id.getAccountStatement);
        PurchaseReportFragment report = waitForScreen(PurchaseReportFragment.class);
        assertTrue(waitFor(() -> rows(report, R.id.purchaseList).size() == 1));

        dropNetwork();
        click(report, R.id.refreshText);
        assertTrue("dialog closed", waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // The failure is reported as the toast "Please try again".
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(report, R.id.purchaseList).size());
        assertTrue(rows(report, R.id.purchaseList).get(0).contains("2000.00"));
    }

    /** E-DAILY: a reply without the report (session ended) shows an empty report; a failed reload closes its dialog. */
    @Test
    public void dailyReportSurvivesAnErrorReplyAndAFailedReload() {
        recharge("9876543210", "149");
        DailyStatusFragment daily = tile(R.id.relativedailyReport, DailyStatusFragment.class);
        assertTrue(waitFor(() -> texts(daily.getView().findViewById(R.id.tableLayoutOne)).contains("Total")));

        // Ending the sessions makes the next daily reply come back without the report, which the
        // screen shows as its empty view.
        server.store().endSessions(me);
        click(daily, R.id.refreshText);
        assertTrue(waitFor(() -> daily.getView().findViewById(R.id.emptyReport).getVisibility() == android.view.View.VISIBLE));
        // The error reply must also close the dialog the reload opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        dropNetwork();
        click(daily, R.id.refreshText);
        assertTrue("dialog closed", waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** E-STATEMENT, E-CARE: a reload that fails closes its dialog. */
    @Test
    public void failedStatementAndSupportReloadsCloseTheirDialogs() {
        CustomerCareFragment care = tile(R.id.relativeCustomerCare, CustomerCareFragment.class);
        // Waiting for the dialog to close as well ensures the first support load is finished
        // before the network goes down.
        assertTrue(waitFor(() -> !text(care, R.id.empt).isEmpty() && !ShadowDialog.getLatestDialog().isShowing()));
        dropNetwork();
        click(care, R.id.refreshText);
        assertTrue("support dialog closed", waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));

        // The network comes back before the statement flow so that its first load succeeds and
        // only the refresh fails.
        restoreNetwork();
        activity.onBackPressed();
        waitForScreen(HomeFragment.class);
        DateFilterFragment filter = tile(R.id.account_statements, DateFilterFragment.class);
        pickToday(filter, R.id.relativeFrom);
        pickToday(filter, R.id.relativeTo);
        select(filter, R.id.selectUserAccount, 1);
        click(filter, R.id.getAccountStatement);
        StatementFragment statement = waitForScreen(StatementFragment.class);
        // The initial statement load's dialog has to close first; otherwise the next check could
        // pass on the wrong dialog.
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        dropNetwork();
        click(statement, R.id.refreshText);
        assertTrue("statement dialog closed", waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** E-STATEMENT, E-PURCHASE: the refresh text reloads the balance strip with the server's balance. */
    @Test
    public void refreshTextReloadsTheBalanceStrip() {
        DateFilterFragment filter = tile(R.id.account_statements, DateFilterFragment.class);
        // The store starts this user with 5000.00 in main balance.
        assertTrue(waitFor(() -> "5000.00".equals(text(filter, R.id.mainBal))));
        server.store().debit(me.uid, Store.MAIN, new BigDecimal("120.50"), "Recharge");
        click(filter, R.id.refreshText);
        // 5000.00 − 120.50 = 4879.50; the strip only changes if the refresh asks the server again.
        assertTrue(waitFor(() -> "4879.50".equals(text(filter, R.id.mainBal))));

        activity.onBackPressed();
        waitForScreen(HomeFragment.class);
        PurchaseReportDateFragment dates = tile(R.id.relativepurchase, PurchaseReportDateFragment.class);
        pickToday(dates, R.id.relativeFrom);
        pickToday(dates, R.id.relativeTo);
        click(dates, R.id.getAccountStatement);
        PurchaseReportFragment report = waitForScreen(PurchaseReportFragment.class);
        assertTrue(waitFor(() -> "4879.50".equals(text(report, R.id.mainBal))));
        server.store().debit(me.uid, Store.MAIN, new BigDecimal("79.50"), "Recharge");
        click(report, R.id.refreshText);
        // 4879.50 − 79.50 = 4800.00, showing the purchase screen's refresh reloads too.
        assertTrue(waitFor(() -> "4800.00".equals(text(report, R.id.mainBal))));
    }

    /**
     * E-PASSWORD: a change that fails closes its dialog and says so; the refresh text then clears
     * the form and sends nothing, so the password stays.
     */
    @Test
    public void failedPasswordChangeIsToldAndRefreshDoesNotResendIt() {
        // The starting password is kept to prove later that no change reached the server.
        String password = me.password;
        ChangePasswordFragment form = drawer(R.id.enduser_change_password, ChangePasswordFragment.class);
        // The network is dropped before the form is filled, so the submit is the request that
        // fails.
        dropNetwork();
        type(form, R.id.oldPassword, me.password);
        type(form, R.id.userPassword, "newpass5");
        type(form, R.id.userConfirmPassword, "newpass5");
        click(form, R.id.signUpBtn);
        assertTrue("dialog closed", waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("Please try again", ShadowToast.getTextOfLatestToast());

        // With the network back, a resend from the refresh would succeed, so the unchanged
        // password at the end is meaningful.
        restoreNetwork();
        click(form, R.id.refreshText);
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // The refresh has to empty the old-password field.
        assertEquals("", text(form, R.id.oldPassword));
        assertEquals(password, server.store().user(me.uid).password);
        // The activity must stay open, because no successful change has happened.
        assertFalse(activity.isFinishing());
    }

    // ---------------------------------------------------------------- stand-in set-up

    /** A prepaid recharge stored through the stand-in's arr with the first operator; returns its name. */
    private String recharge(String number, String amount) {
        // Asks the server's "ol" call for the operator list and takes the first entry of DS.LST,
        // whose OID and OPE fields drive the recharge.
        JsonObject op = server.call("ol", ato, "uid", me.uid).getAsJsonObject("DS").getAsJsonArray("LST").get(0).getAsJsonObject();
        JsonObject reply = server.call("arr", ato, "uid", me.uid, "oid", op.get("OID").getAsString(), "num", number,
                "amt", amount, "rti", "2");
        // A false "res" fails the test here with the whole reply, before any screen is opened.
        assertTrue(reply.toString(), reply.get("res").getAsBoolean());
        return op.get("OPE").getAsString();
    }
}
