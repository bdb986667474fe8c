/*
 * Robolectric tests that drive MainActivity's navigation drawer, the bus-ticket screen it
 * launches, and the PushReceiver service's handling of new tokens and incoming messages. Each test
 * logs in through loginAs, builds the activity under test, and idles the main looper or polls with
 * waitFor before asserting, because fragment transactions and server calls finish after the
 * triggering call returns. The push tests read shared state from three places: the "ah_firebase"
 * preferences, the "notification_count" preferences, and the shadow NotificationManager. They also
 * check the test server's per-user pushIds.
 */
package adhoc.app.totalrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import adhoc.app.totalrecharge.Bus_Ticket.Activity_Bus_Ticket;
import adhoc.app.totalrecharge.Retailer.Retailer_Main_Menu;
import adhoc.app.totalrecharge.notify.PushReceiver;

/** MainActivity's drawer, the bus-ticket screen, and push tokens and messages through PushReceiver. */
public class DrawerAndPushTest extends AppTestBase {

    /**
     * The token store: onNewToken writes the token here under "regId", and the home marks it as
     * sent by writing the same value under "pushNotificationRegisterId".
     */
    private static SharedPreferences firebasePrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
    }

    /**
     * Builds a new PushReceiver on every call and runs its create step, so every onNewToken or
     * onMessageReceived call goes to a fresh service instance.
     */
    private static PushReceiver pushReceiver() {
        return Robolectric.buildService(PushReceiver.class).create().get();
    }

    /**
     * Reached through shadowOf, this manager's size() is the number of notifications currently
     * posted.
     */
    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** M-DRAWER */
    @Test
    public void mainActivityDrawerOpensEachScreen() {
        // The session must exist before setup(), because the activity is built with whatever login
        // data is stored at that moment.
        loginAs("4");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Before any drawer item is chosen, setup alone leaves the dashboard in
        // fragment_container.
        assertTrue(shown(activity) instanceof DashboardFragment);

        // items and screens are parallel arrays, so items[i] must open screens[i]. Home comes last
        // so the loop also checks the return to the dashboard.
        int[] items = {R.id.mobile, R.id.dth, R.id.landline, R.id.electricity, R.id.dth_box_booking, R.id.home};
        Class<?>[] screens = {RechargeTabsFragment.class, DthMainFragment.class, PostpaidMainFragment.class,
                ElectricityTabFragment.class, BookingTabFragment.class, DashboardFragment.class};
        // Indices 0 to 4 are the tab hosts whose child pages are checked; index 5, the dashboard,
        // is not.
        for (int i = 0; i < items.length; i++) {
            activity.onNavigationItemSelected(menu.findItem(items[i]));
            // Fragment transactions are committed asynchronously, so findFragmentById would still
            // see the old fragment without this idle.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = shown(activity);
            assertEquals(screens[i], shown.getClass());
            assertTrue(shown.isResumed());
            // The tab hosts show their pages.
            if (i < 5) assertFalse(shown.getChildFragmentManager().getFragments().isEmpty());
        }

        // This item starts an activity instead of swapping a fragment, so the result is read from
        // the next started intent.
        activity.onNavigationItemSelected(menu.findItem(R.id.bus_ticket_online_booking));
        Intent bus = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Bus_Ticket.class.getName(), bus.getComponent().getClassName());
        // The bus screen is built from that exact intent; its content root's first child must be a
        // TextView for the cast below.
        Activity_Bus_Ticket busScreen = Robolectric.buildActivity(Activity_Bus_Ticket.class, bus).setup().get();
        View content = ((ViewGroup) busScreen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Bus Ticket Booking is under Construction", ((TextView) content).getText().toString());

        // Logging out also works by starting an activity, here Login_Main.
        activity.onNavigationItemSelected(menu.findItem(R.id.log_out));
        assertEquals(Login_Main.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns whichever fragment currently fills fragment_container, or null if none does.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** P-REG */
    @Test
    public void newTokenIsRegisteredOnceByTheHome() {
        loginAs("4");
        // The token is stored synchronously: it is read back with no looper idle in between.
        pushReceiver().onNewToken("push-token-1");
        assertEquals("push-token-1", firebasePrefs().getString("regId", null));

        // Opening the home sends the stored token to the server, which is why the preference under
        // "pushNotificationRegisterId" is polled until it equals the token.
        Robolectric.buildActivity(Retailer_Main_Menu.class).setup();
        assertTrue(waitFor(() -> "push-token-1".equals(firebasePrefs().getString("pushNotificationRegisterId", null))));
        assertTrue(user("4").pushIds.contains("push-token-1"));

        // A second start with the same token sends nothing: the stand-in would store it again.
        user("4").pushIds.clear();
        Retailer_Main_Menu again = Robolectric.buildActivity(Retailer_Main_Menu.class).setup().get();
        TextView mainBalance = (TextView) again.findViewById(R.id.mainBal);
        // Waiting for the balance of 5000 gives the home's server calls time to run before
        // checking for a registration.
        assertTrue(waitFor(() -> mainBalance.getText().toString().contains("5000")));
        // The result is ignored on purpose: the wait only gives a late request time to arrive, and
        // the next line asserts that none did.
        waitFor(() -> !user("4").pushIds.isEmpty());
        assertTrue(user("4").pushIds.isEmpty());
    }

    /** P-RECEIVE */
    @Test
    public void pushMessageIsShownCountedAndToastedByTheOpenHome() {
        loginAs("4");
        // The home is kept open so it can react to the message with a toast and, later, be paused
        // and resumed.
        ActivityController<Retailer_Main_Menu> home = Robolectric.buildActivity(Retailer_Main_Menu.class).setup();

        Bundle data = new Bundle();
        data.putString("message", "Recharge offer today");
        // The message is built from a Bundle whose "message" key holds the text to show.
        pushReceiver().onMessageReceived(new RemoteMessage(data));
        // Work the receiver posts to the main thread, such as the toast, runs only after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(notificationManager()).size());
        assertEquals("Recharge offer today",
                shadowOf(shadowOf(notificationManager()).getAllNotifications().get(0)).getContentText().toString());
        // The counter is stored as a String, so the first message gives "1" and not an int.
        assertEquals("1", RuntimeEnvironment.getApplication()
                .getSharedPreferences("notification_count", Context.MODE_PRIVATE).getString("count", null));
        assertEquals("Push notification: Recharge offer today", ShadowToast.getTextOfLatestToast());

        // Clearing the topics first lets the next check show that onNewToken itself subscribes to
        // "global".
        FirebaseMessaging.getInstance().getTopics().clear();
        pushReceiver().onNewToken("push-token-2");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("global"));

        // Coming back to the front clears the status bar.
        home.pause().resume();
        assertEquals(0, shadowOf(notificationManager()).size());
    }
}
