/*
 * Gives every test the same lifecycle: one backend per test class, its store reset before each
 * test, and the backend URL put back after each test. Tests log in with loginAs, which fills the
 * prefs the screens read, then drive the screens. waitFor lets asynchronous replies land on the
 * main looper before a test asserts.
 */
package adhoc.app.totalrecharge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.stub.BackendServer;
import adhoc.app.totalrecharge.stub.Store;

/**
 * Base of the app's Robolectric tests (SDK from robolectric.properties): starts the backend
 * stand-in once, reseeds its data before each test, logs in like Login_Main and waits for replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The device id the stand-in login trusts and stores as DID. */
    protected static final String TEST_DID = "0123456789abcdef";

    /**
     * Static, so all tests in a class share one server, and the reset before each test keeps
     * results independent of test order.
     */
    protected static BackendServer server;

    /**
     * Read when the class loads, before any test can call dropNetwork, so restoreNetwork always
     * brings back the real URL.
     */
    private static final String BACKEND_URL = ApiClient.baseUrl;

    @BeforeClass
    public static void startBackend() {
        server = BackendServer.start();
    }

    @Before
    public void reseedBackend() {
        server.store().reset();
    }

    /** Points the app at a port where nothing listens, as a dropped network would, until the test ends. */
    protected static void dropNetwork() {
        ApiClient.baseUrl = "http://127.0.0.1:9/app";
    }

    @After
    public void restoreNetwork() {
        ApiClient.baseUrl = BACKEND_URL;
    }

    /** The seeded user of that type: "1".."3" distributor, "4" retailer, "5" end user. */
    protected static Store.User user(String ati) {
        return server.store().userByAti(ati);
    }

    /**
     * Logs in the seeded user of type ati through the server's login logic, with TEST_DID as a
     * trusted device, and writes the prefs "UserId" as Login_Main does (UID, ATO, ATI, AID, UNM,
     * LNM, ANO, DID). Returns the login reply.
     */
    protected static JsonObject loginAs(String ati) {
        Store.User u = user(ati);
        // Done before the call, so the backend treats TEST_DID as a trusted device for this user.
        server.store().trustDevice(u, TEST_DID);
        JsonObject reply = server.call("login", BackendServer.PRE_LOGIN_TOKEN,
                "mno", u.mobile, "pwd", u.password, "did", TEST_DID);
        if (!reply.get("res").getAsBoolean()) throw new AssertionError("stand-in login failed: " + reply);
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("UserId", Context.MODE_PRIVATE).edit();
        // Copies each key from the reply under the same name. DID is not in this list and is taken
        // from TEST_DID instead.
        for (String key : new String[]{"UID", "ATO", "ATI", "AID", "UNM", "LNM", "ANO"}) {
            editor.putString(key, reply.get(key).getAsString());
        }
        editor.putString("DID", TEST_DID);
        editor.commit();
        return reply;
    }

    /**
     * Idles the main looper (where Ion and AsyncTask deliver replies) and sleeps briefly, until
     * condition holds or about 10 s pass. Returns whether it held.
     */
    protected static boolean waitFor(BooleanSupplier condition) {
        // 200 rounds, each an idle plus a 50 ms sleep, give the limit of roughly 10 s.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and stops waiting early, though the final check
                // below still runs.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // One last idle and check, so a reply that lands during the final sleep still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
