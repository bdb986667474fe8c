/*
 * Each test seeds or changes the backend store, logs in as distributor "1" through openHome and
 * builds StockListActivity. It then checks what the screen shows or which activity it starts.
 * Values loaded from the backend arrive asynchronously and are checked through waitFor, while
 * values taken from prefs are checked at once.
 */
package adhoc.app.totalrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;

import adhoc.app.totalrecharge.Stocklist.StockListActivity;
import adhoc.app.totalrecharge.Stocklist.StockListFragment;
import adhoc.app.totalrecharge.stub.Store;

/** The distributor's home (StockListActivity): header, balance, logout and the bell. */
public class DistributorHomeTest extends AppTestBase {

    private static StockListActivity openHome() {
        // Login must come first, because the home reads its header and session from the prefs that
        // loginAs writes.
        loginAs("1");
        return Robolectric.buildActivity(StockListActivity.class).setup().get();
    }

    // D-HOME
    @Test
    public void stockListShowsHeaderAndServerBalances() {
        Store.User distributor = user("1");
        // Adds 500 to the seeded special balance of 1000, so the header should read 1500.00, while
        // main stays at the seeded 5000.
        server.store().credit(distributor.uid, Store.SPECIAL, new BigDecimal("500"), "Stock");
        StockListActivity home = openHome();

        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(distributor.name, ((TextView) header.findViewById(R.id.distributorName)).getText().toString());
        assertEquals(distributor.mobile, ((TextView) header.findViewById(R.id.distributorNumber)).getText().toString());
        assertEquals(distributor.ano, ((TextView) header.findViewById(R.id.distributorAccountNumber)).getText().toString());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof StockListFragment);
        // The balances come from a server reply, so the special balance is polled, and once it
        // shows, the main balance is expected to be set as well.
        assertTrue(waitFor(() -> Ui.text(home, R.id.splBal).equals("1500.00")));
        assertEquals("5000.00", Ui.text(home, R.id.mainBal));
    }

    // D-LOGOUT
    @Test
    public void logoutRemovesUserTypeAndShowsLoginForm() {
        StockListActivity home = openHome();
        NavigationView drawer = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.log_out));

        assertEquals(Login_Main.class.getName(), Ui.startedClass(home));
        assertTrue(home.isFinishing());
        assertNull(Ui.prefs("UserId").getString("ATI", null));
        assertEquals(user("1").uid, Ui.prefs("UserId").getString("UID", null));
        // The login form must build with no stored ATI and still show its login button.
        Login_Main login = Robolectric.buildActivity(Login_Main.class).setup().get();
        assertNotNull(login.findViewById(R.id.loginButton));
        // The session token is gone too, so the home itself sends the user to the login form.
        assertNull(Ui.prefs("UserId").getString("ATO", null));
        assertEquals(Login_Main.class.getName(), Ui.startedClass(Robolectric.buildActivity(StockListActivity.class).setup().get()));
    }

    // D-NOTIF
    @Test
    public void bellOpensServerNotificationsAndBackReturnsHome() {
        // This stored notification becomes the newest row. The list then holds four rows: this one
        // plus those the seed holds for this user.
        server.store().notify(user("1"), "3", "Payment of 2000 received");
        StockListActivity home = openHome();

        home.findViewById(R.id.showNotification).performClick();
        Intent open = Ui.started(home);
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());

        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        ListView rows = list.findViewById(R.id.notification);
        // The list comes from the server, so the adapter may still be missing or short when first
        // checked.
        assertTrue(waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 4));
        View newest = rows.getAdapter().getView(0, null, rows);
        assertEquals("Payment of 2000 received", ((TextView) newest.findViewById(R.id.notificationMessage)).getText().toString());

        // Back from the list starts StockListActivity again instead of only finishing.
        list.onBackPressed();
        assertEquals(StockListActivity.class.getName(), Ui.startedClass(list));
    }
}
