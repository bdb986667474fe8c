/*
 * Drives Login_Main, DeviceRegisterOTP and EnterOtpActivity against the server's store and checks
 * what they write to the "UserId" shared preferences. Each test seeds the store or the preferences
 * first, then opens a screen with Robolectric, types into its fields and clicks. It follows each
 * started intent into the next screen. A session is either stored by loginAs or produced by a real
 * login. Device trust is kept in the store under the DID held in those same preferences, so a
 * login reaches a home only once that DID is trusted for the user.
 */
package adhoc.app.totalrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import adhoc.app.totalrecharge.End_User.EndUserActivity;
import adhoc.app.totalrecharge.Retailer.Retailer_Main_Menu;
import adhoc.app.totalrecharge.Stocklist.StockListActivity;
import adhoc.app.totalrecharge.stub.Store;

/** The start: Login_Main's form, routing by user type, device activation and the password reset. */
public class LoginTest extends AppTestBase {

    /**
     * Every session key these tests read (ATO, UID, ATI, DID and the rest) is kept in the "UserId"
     * preferences file.
     */
    private static SharedPreferences prefs() {
        return Ui.prefs("UserId");
    }

    /**
     * Builds a fresh Login_Main through its full lifecycle and fills both fields without pressing
     * anything, so each test chooses which button to click.
     */
    private static Login_Main loginForm(String mobile, String password) {
        Login_Main login = Robolectric.buildActivity(Login_Main.class).setup().get();
        Ui.type(login, R.id.loginMobile, mobile);
        Ui.type(login, R.id.loginPassword, password);
        return login;
    }

    // S-LOGIN
    @Test
    public void loginOnTrustedDeviceStoresSessionAndOpensRetailerHome() {
        Store.User retailer = user("4");
        // The store trusts TEST_DID for this user and the same DID is stored before the form
        // opens, so the login skips device activation.
        server.store().trustDevice(retailer, TEST_DID);
        prefs().edit().putString("DID", TEST_DID).commit();

        Login_Main login = loginForm(retailer.mobile, retailer.password);
        login.findViewById(R.id.loginButton).performClick();

        Intent home = Ui.started(login);
        assertEquals(Retailer_Main_Menu.class.getName(), home.getComponent().getClassName());
        // The stored ATO is checked by looking it up in the store, which must map it back to this
        // same user, rather than by comparing its text.
        assertEquals(retailer, server.store().userByToken(prefs().getString("ATO", null)));
        assertEquals(retailer.uid, prefs().getString("UID", null));
        assertEquals("4", prefs().getString("ATI", null));
        assertEquals(retailer.aid, prefs().getString("AID", null));
        assertEquals(retailer.name, prefs().getString("UNM", null));
        assertEquals(retailer.mobile, prefs().getString("LNM", null));
        assertEquals(retailer.ano, prefs().getString("ANO", null));
        assertEquals(TEST_DID, prefs().getString("DID", null));
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStaysOnForm() {
        Store.User retailer = user("4");
        server.store().trustDevice(retailer, TEST_DID);
        prefs().edit().putString("DID", TEST_DID).commit();

        Login_Main login = loginForm(retailer.mobile, "wrong");
        login.findViewById(R.id.loginButton).performClick();

        // The toast follows the server's reply, so the test first waits for any toast and only
        // then compares its text.
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Invalid mobile number or password", ShadowToast.getTextOfLatestToast());
        // A refused login must neither start another screen nor store a token.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(prefs().getString("ATO", null));
        assertFalse(login.isFinishing());
    }

    // S-ROUTE
    @Test
    public void storedSessionSkipsFormToHomeOfUserType() {
        // Each pair is a user type stored as ATI and the home it must open: "4" leads to
        // Retailer_Main_Menu, "1" to "3" lead to StockListActivity, and "5" leads to
        // EndUserActivity.
        String[][] routes = {{"4", Retailer_Main_Menu.class.getName()}, {"1", StockListActivity.class.getName()},
                {"2", StockListActivity.class.getName()}, {"3", StockListActivity.class.getName()},
                {"5", EndUserActivity.class.getName()}};
        for (String[] route : routes) {
            loginAs(route[0]);
            Login_Main login = Robolectric.buildActivity(Login_Main.class).setup().get();
            // With a stored session the form routes during setup, so the started intent is read
            // right after building, with no click.
            Intent home = shadowOf(login).getNextStartedActivity();
            assertEquals("ATI " + route[0], route[1], home.getComponent().getClassName());
            // A null loginButton shows that the form layout was never inflated for a user who is
            // already logged in.
            assertNull("form shown for ATI " + route[0], login.findViewById(R.id.loginButton));
        }
    }

    // S-ROUTE: a home without a stored ATO sends the user back to the login form.
    @Test
    public void homeWithoutSessionReturnsToLogin() {
        // loginAs is not called here, so no ATO is stored, and the home must start Login_Main and
        // finish.
        Activity home = Robolectric.buildActivity(Retailer_Main_Menu.class).setup().get();
        assertEquals(Login_Main.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    // S-ACTIVATE
    @Test
    public void newDeviceIsActivatedWithSmsOtpAndStaysActivatedAfterLogout() {
        Store.User retailer = user("4");
        Login_Main login = loginForm(retailer.mobile, retailer.password);
        // The DID already exists once the form opens, before any click; the test keeps it so it
        // can later check that this DID is the one trusted.
        String did = prefs().getString("DID", "");
        assertFalse(did.isEmpty());
        login.findViewById(R.id.loginButton).performClick();

        // No trusted DID is stored, so the login saves UID and opens DeviceRegisterOTP, and the
        // server has already texted a first OTP.
        Intent activation = Ui.started(login);
        assertEquals(DeviceRegisterOTP.class.getName(), activation.getComponent().getClassName());
        assertEquals(retailer.uid, prefs().getString("UID", null));
        String firstOtp = server.lastOtp(retailer.mobile);
        assertNotNull(firstOtp);

        DeviceRegisterOTP screen = Robolectric.buildActivity(DeviceRegisterOTP.class, activation).setup().get();
        // Counting messages before Resend makes the wait end only after a new SMS arrives. The OTP
        // typed is then the newest one, not firstOtp.
        int smsBefore = server.sms().size();
        screen.findViewById(R.id.resend_Otp).performClick();
        assertTrue(waitFor(() -> server.sms().size() > smsBefore));
        String otp = server.lastOtp(retailer.mobile);
        Ui.type(screen, R.id.enterOtp, otp);
        screen.findViewById(R.id.submit).performClick();

        assertEquals(Login_Main.class.getName(), Ui.started(screen).getComponent().getClassName());
        // Submitting the right OTP returns to the login form and leaves this DID trusted for the
        // user in the store.
        assertTrue(server.store().isTrusted(retailer, did));

        Login_Main again = loginForm(retailer.mobile, retailer.password);
        again.findViewById(R.id.loginButton).performClick();
        assertEquals(Retailer_Main_Menu.class.getName(), Ui.started(again).getComponent().getClassName());

        // The retailer's Log Out clears "UserId"; the device stays activated.
        Retailer_Main_Menu home = Robolectric.buildActivity(Retailer_Main_Menu.class).setup().get();
        // Logout runs through the activity's drawer handler, given the log_out_distributor item
        // from the NavigationView menu.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.log_out_distributor));
        assertEquals(Login_Main.class.getName(), Ui.startedClass(home));
        Login_Main afterLogout = loginForm(retailer.mobile, retailer.password);
        afterLogout.findViewById(R.id.loginButton).performClick();
        assertEquals(Retailer_Main_Menu.class.getName(), Ui.started(afterLogout).getComponent().getClassName());
        // After logout and a second login, home opens without another OTP and the stored DID is
        // still the one trusted at activation.
        assertEquals(did, prefs().getString("DID", null));
    }

    // S-FORGOT
    @Test
    public void forgotPasswordResetsItWithSmsOtp() {
        Store.User retailer = user("4");
        // The password is left blank because Forgot password needs only the mobile number.
        Login_Main login = loginForm(retailer.mobile, "");
        login.findViewById(R.id.forgotPassword).performClick();

        // EnterOtpActivity gets the mobile as "Number" and the user's UID as "userId", and by now
        // the server has sent an OTP to that mobile.
        Intent reset = Ui.started(login);
        assertEquals(EnterOtpActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals(retailer.mobile, reset.getStringExtra("Number"));
        assertEquals(retailer.uid, reset.getStringExtra("userId"));

        EnterOtpActivity screen = Robolectric.buildActivity(EnterOtpActivity.class, reset).setup().get();
        // The OTP is the last one the server sent to the retailer's mobile, and the new and
        // confirm passwords match.
        Ui.type(screen, R.id.enterUserOtp, server.lastOtp(retailer.mobile));
        Ui.type(screen, R.id.enternewPassword, "newpass4");
        Ui.type(screen, R.id.enterConfirmPassword, "newpass4");
        screen.findViewById(R.id.changePassword).performClick();

        assertEquals(Login_Main.class.getName(), Ui.started(screen).getComponent().getClassName());
        // retailer is the store's own user object, so the reset shows up directly in its password
        // field.
        assertEquals("newpass4", retailer.password);
    }
}
