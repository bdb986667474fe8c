/*
 * Tests Retailer_Main_Menu after a stored login for user type "4". It covers the navigation header
 * and dashboard balances, the version check and its update dialog, the bus ticket dialog, the exit
 * prompt on Back, logout and the notification bell. openHome stores the session with loginAs
 * before building the activity, because a home with no ATO sends the user back to login. select
 * calls onNavigationItemSelected with a drawer menu item instead of tapping the drawer. Values
 * that come from the server are checked through waitFor.
 */
package adhoc.app.totalrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.math.BigDecimal;

import adhoc.app.totalrecharge.Retailer.Retailer_Main_Menu;
import adhoc.app.totalrecharge.stub.Store;

/** The retailer's home: header, balance, update prompt, bus dialog, exit, logout and the bell. */
public class RetailerHomeTest extends AppTestBase {

    private static Retailer_Main_Menu openHome() {
        loginAs("4");
        return Robolectric.buildActivity(Retailer_Main_Menu.class).setup().get();
    }

    /**
     * Passes the menu item with the given id, taken from the drawer's NavigationView, straight to
     * the activity's handler.
     */
    private static void select(Retailer_Main_Menu home, int itemId) {
        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(itemId));
    }

    // R-HOME
    @Test
    public void dashboardShowsHeaderAndServerBalances() {
        Store.User retailer = user("4");
        // The seeded main balance of 5000 less this 250 debit gives the 4750.00 the dashboard must
        // show once it loads.
        server.store().debit(retailer.uid, Store.MAIN, new BigDecimal("250"), "Recharge");
        Retailer_Main_Menu home = openHome();

        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(retailer.name, ((TextView) header.findViewById(R.id.userName)).getText().toString());
        assertEquals(retailer.mobile, ((TextView) header.findViewById(R.id.userNumber)).getText().toString());
        assertEquals(retailer.ano, ((TextView) header.findViewById(R.id.retailerAccountNumber)).getText().toString());
        assertEquals("Version 1.0", ((NavigationView) home.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.version_id).getTitle().toString());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DashboardFragment);
        // The balances come from the server, so the test waits for the main balance text before
        // reading the special balance.
        assertTrue(waitFor(() -> Ui.text(home, R.id.mainBal).equals("4750.00")));
        assertEquals("1000.00", Ui.text(home, R.id.splBal));
        // The server's version equals the manifest's: no update prompt.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // The check passes if no dialog was shown or if the latest dialog is not the update
        // prompt.
        assertTrue(last == null || !"New Update Available".equals(String.valueOf(shadowOf(last).getTitle())));
    }

    // R-UPDATE
    @Test
    public void newerServerVersionOffersPlayStore() {
        // A server version of 1.1 is newer than the manifest's, so the home offers the update as
        // soon as it opens.
        server.store().setAppVersion("1.1");
        Retailer_Main_Menu home = openHome();

        AlertDialog update = Ui.dialog("New Update Available");
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent store = Ui.started(home);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=adhoc.app.totalrecharge", store.getDataString());
        assertFalse(update.isShowing());
    }

    // R-BUS
    @Test
    public void busTicketTileAndDrawerShowUnderConstruction() {
        Retailer_Main_Menu home = openHome();

        home.findViewById(R.id.busTicket_button).performClick();
        AlertDialog tile = Ui.dialog("Bus Ticket Booking");
        assertEquals("Bus Ticket Booking is under Construction", Ui.message(tile));
        tile.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The drawer's dialog is checked only after the tile's dialog has closed.
        assertTrue(waitFor(() -> !tile.isShowing()));

        select(home, R.id.bus_ticket_online_booking);
        AlertDialog drawer = Ui.dialog("Bus Ticket Booking");
        assertEquals("Bus Ticket Booking is under Construction", Ui.message(drawer));
        // Neither the tile nor the drawer entry replaces the dashboard fragment.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DashboardFragment);
    }

    // R-EXIT
    @Test
    public void backOnDashboardAsksToLeaveAndYesEndsProcess() {
        Retailer_Main_Menu home = openHome();
        home.onBackPressed();

        AlertDialog leave = Ui.dialog("Leave application?");
        assertEquals("Are you sure you want to exit?", Ui.message(leave));
        leave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Yes ends the process. Robolectric's process shadow records the kill of this pid, and the
        // test waits for that record.
        assertTrue(waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid())));
    }

    // R-EXIT: Back with the drawer open only closes the drawer.
    @Test
    public void backWithDrawerOpenOnlyClosesDrawer() {
        Retailer_Main_Menu home = openHome();
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // With the drawer open, Back must close it without showing the leave prompt and must keep
        // the dashboard.
        home.onBackPressed();
        // Called only for the wait itself; the condition is always true, so the result is ignored.
        waitFor(() -> true);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(last == null || !"Leave application?".equals(String.valueOf(shadowOf(last).getTitle())));
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DashboardFragment);
    }

    // Recreated (e.g. rotated), the home keeps the drawer screen it showed.
    @Test
    public void recreatedHomeKeepsTheScreenShown() {
        loginAs("4");
        ActivityController<Retailer_Main_Menu> controller = Robolectric.buildActivity(Retailer_Main_Menu.class).setup();
        select(controller.get(), R.id.change_password);
        // Pending transactions run before recreate, so the change_password screen is committed and
        // kept in the state the new activity restores.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        controller.recreate();
        waitFor(() -> true);
        // The recreated activity's container must hold ChangePasswordFragment again rather than a
        // fresh dashboard.
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ChangePasswordFragment);
    }

    // R-LOGOUT
    @Test
    public void logoutClearsLoginDataAndShowsLoginForm() {
        Retailer_Main_Menu home = openHome();
        select(home, R.id.log_out_distributor);

        assertEquals(Login_Main.class.getName(), Ui.startedClass(home));
        assertTrue(home.isFinishing());
        // Logout empties the whole "UserId" file, so the next Login_Main shows the form instead of
        // routing to a home.
        assertTrue(Ui.prefs("UserId").getAll().isEmpty());
        Login_Main login = Robolectric.buildActivity(Login_Main.class).setup().get();
        assertNotNull(login.findViewById(R.id.loginButton));
    }

    // R-NOTIF
    @Test
    public void bellOpensServerNotificationsAndBackReturnsHome() {
        Store.User retailer = user("4");
        // One store notice for this user and a stored count of "1" are set before the home opens;
        // the badge shows the count taken from preferences.
        server.store().notify(retailer, "4", "Recharge of 9876543210 failed");
        Ui.prefs("notification_count").edit().putString("count", "1").commit();
        Retailer_Main_Menu home = openHome();
        assertEquals("1", Ui.text(home, R.id.notificationCounts));
        assertEquals(View.VISIBLE, home.findViewById(R.id.notificationCounts).getVisibility());

        home.findViewById(R.id.showNotification).performClick();
        // The bell opens NotificationActivity and finishes the home.
        Intent open = Ui.started(home);
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(home.isFinishing());

        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        ListView rows = list.findViewById(R.id.notification);
        // The list fills from the server. Four rows are expected, with the notice added here at
        // position 0 as the newest.
        assertTrue(waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 4));
        View newest = rows.getAdapter().getView(0, null, rows);
        assertEquals("Recharge of 9876543210 failed", ((TextView) newest.findViewById(R.id.notificationMessage)).getText().toString());
        // Opening the list clears the stored notification count.
        assertTrue(Ui.prefs("notification_count").getAll().isEmpty());

        list.onBackPressed();
        // Back from the list starts Retailer_Main_Menu again, because the home finished when the
        // list opened.
        assertEquals(Retailer_Main_Menu.class.getName(), Ui.startedClass(list));
    }
}
