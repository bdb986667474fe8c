/*
 * Robolectric tests of EndUserActivity for user "5": the drawer header, balances fetched from the
 * test server, the bus-ticket dialog reached from both the tile and the drawer, and logout.
 * openHome logs in before building the activity. select calls onNavigationItemSelected directly
 * with the menu item, so no drawer animation is involved. Balances and dialog dismissals are
 * polled with waitFor because the balance request completes asynchronously.
 */
package adhoc.app.totalrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import adhoc.app.totalrecharge.End_User.EndUserActivity;
import adhoc.app.totalrecharge.End_User.HomeFragment;
import adhoc.app.totalrecharge.stub.Store;

/** The end user's home (EndUserActivity): header, balance, bus dialog and logout. */
public class EndUserHomeTest extends AppTestBase {

    /**
     * loginAs must run first, since setup() reads the stored session.
     */
    private static EndUserActivity openHome() {
        loginAs("5");
        return Robolectric.buildActivity(EndUserActivity.class).setup().get();
    }

    /**
     * The item is looked up in the drawer's own menu, so an id missing from that menu gives a null
     * item.
     */
    private static void select(EndUserActivity home, int itemId) {
        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(itemId));
    }

    // E-HOME
    @Test
    public void homeShowsHeaderAndServerBalances() {
        Store.User endUser = user("5");
        // The debit happens before the home opens, so the first balance request already sees it:
        // 5000 minus 120.50 gives the 4879.50 expected below.
        server.store().debit(endUser.uid, Store.MAIN, new BigDecimal("120.50"), "Recharge");
        EndUserActivity home = openHome();

        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(endUser.name, ((TextView) header.findViewById(R.id.userName)).getText().toString());
        assertEquals(endUser.mobile, ((TextView) header.findViewById(R.id.userNumber)).getText().toString());
        assertEquals(endUser.ano, ((TextView) header.findViewById(R.id.retailerAccountNumber)).getText().toString());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
        // Only the main balance is polled; once it arrives the special balance, seeded at 1000.00,
        // is read directly.
        assertTrue(waitFor(() -> Ui.text(home, R.id.mainBal).equals("4879.50")));
        assertEquals("1000.00", Ui.text(home, R.id.splBal));
    }

    // E-HOME: the balance request fails, and its dialog still closes
    @Test
    public void failedBalanceRequestClosesItsDialog() {
        // With the network dropped before opening, the balance request fails, and the test checks
        // that the failure path still dismisses the ProgressDialog.
        dropNetwork();
        openHome();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        assertTrue("dialog closed", waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    // E-BUS
    @Test
    public void busTicketTileAndDrawerShowUnderConstruction() {
        EndUserActivity home = openHome();

        // The tile and the drawer item must show the same titled dialog with the same message.
        home.findViewById(R.id.busTicket_button).performClick();
        AlertDialog tile = Ui.dialog("Bus Ticket Booking");
        assertEquals("Bus Ticket Booking is under Construction", Ui.message(tile));
        // The positive button dismisses the dialog; dismissal is polled because it may complete on
        // a later loop pass.
        tile.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !tile.isShowing()));

        select(home, R.id.enduser_bus_ticket_online_booking);
        AlertDialog drawer = Ui.dialog("Bus Ticket Booking");
        assertEquals("Bus Ticket Booking is under Construction", Ui.message(drawer));
        // Choosing the drawer item shows only the dialog and leaves HomeFragment in place.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
    }

    // E-LOGOUT
    @Test
    public void logoutClearsLoginDataAndShowsLoginForm() {
        EndUserActivity home = openHome();
        select(home, R.id.log_out);

        // Logout must do three things together: start Login_Main, finish the home, and empty the
        // "UserId" preferences.
        assertEquals(Login_Main.class.getName(), Ui.startedClass(home));
        assertTrue(home.isFinishing());
        assertTrue(Ui.prefs("UserId").getAll().isEmpty());
        // A Login_Main built after logout must offer the login form, shown here by the presence of
        // loginButton.
        Login_Main login = Robolectric.buildActivity(Login_Main.class).setup().get();
        assertTrue(login.findViewById(R.id.loginButton) != null);
    }
}
