/*
 * Shared fixture for the end-user tests: each test starts logged in as user "5" with
 * EndUserActivity set up and its first fragment drawn. The helpers reach screens through home
 * tiles or drawer items and then poll the fragment container until a fragment of the wanted type
 * has a view. Views are filled and tapped directly, and date pickers and alert dialogs are found
 * through Robolectric shadows. Lists and tables are read back as joined strings, and balances are
 * read from the server store for comparison.
 */
package adhoc.app.totalrecharge;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import adhoc.app.totalrecharge.End_User.EndUserActivity;
import adhoc.app.totalrecharge.stub.Store;

/**
 * Helpers of the end-user tests: log in as the seeded end user (ATI "5"), start EndUserActivity,
 * open tiles and drawer items, find the shown fragments, fill views and read dialogs, lists and
 * tables.
 */
public abstract class EndUserTestBase extends AppTestBase {

    /**
     * Set in startAsEndUser before every test. ato is the token from the login reply that the
     * subclasses pass to their own server calls.
     */
    protected EndUserActivity activity;
    protected Store.User me;
    protected String ato;

    /**
     * Spinners tell their listener of a new selection at the next layout, as on a device, not at
     * once inside setSelection (Robolectric's default): the statement screens reset their spinner
     * before they read the chosen account.
     */
    @Before
    public void startAsEndUser() {
        // The property is set before the activity is built, so every spinner created during the
        // test uses it.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        JsonObject login = loginAs("5");
        ato = login.get("ATO").getAsString();
        me = user("5");
        // setup() takes the activity through create, start and resume, so its first fragment can
        // be attached.
        activity = Robolectric.buildActivity(EndUserActivity.class).setup().get();
        // Tests open tiles from shown()'s view, so setup waits until that fragment has a view.
        waitFor(() -> shown() != null && shown().getView() != null);
    }

    @After
    public void defaultSpinnerSelection() {
        // Cleared after each test so the system property does not carry over into other test
        // classes in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The fragment in the activity's R.id.fragment_container. */
    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps a tile of End_User.HomeFragment and waits for the screen of type T. */
    protected <T extends Fragment> T tile(int tileId, Class<T> screen) {
        // Looks only inside the currently shown fragment, so the home screen has to be displayed
        // when a tile is tapped.
        View tile = shown().getView().findViewById(tileId);
        assertNotNull("tile", tile);
        tile.performClick();
        return waitForScreen(screen);
    }

    /** Picks a drawer item of EndUserActivity and waits for the screen of type T. */
    protected <T extends Fragment> T drawer(int itemId, Class<T> screen) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Calls the activity's navigation listener with the menu item directly instead of opening
        // the drawer and tapping it.
        activity.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        return waitForScreen(screen);
    }

    /**
     * Polls until the container holds a fragment of that type whose view exists, then casts it. A
     * timeout fails with the screen's simple name.
     */
    protected <T extends Fragment> T waitForScreen(Class<T> screen) {
        assertTrue("screen " + screen.getSimpleName(),
                waitFor(() -> screen.isInstance(shown()) && shown().getView() != null));
        return screen.cast(shown());
    }

    /** The page of type T inside a tab host, once the host's pager has made it. */
    protected <T extends Fragment> T page(Fragment host, Class<T> page) {
        // findPage runs again after the wait so that the caller gets the page instance that is
        // current.
        assertTrue("page " + page.getSimpleName(), waitFor(() -> findPage(host, page) != null));
        return findPage(host, page);
    }

    private static <T extends Fragment> T findPage(Fragment host, Class<T> page) {
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            // A page whose view is not yet created is skipped, so it is not returned too early.
            if (page.isInstance(f) && f.getView() != null) return page.cast(f);
        }
        return null;
    }

    protected static void type(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    protected static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        waitFor(() -> true);
    }

    /** Waits until the spinner has an item at position, then selects it as a tap in its list does. */
    protected static void select(Fragment f, int spinnerId, int position) {
        AdapterView<?> spinner = f.getView().findViewById(spinnerId);
        // A position needs more items than its index: position 1 waits for at least two.
        assertTrue("spinner filled", waitFor(() -> spinner.getAdapter() != null && spinner.getCount() > position));
        // With real spinner selection on, the listener sees this choice at the next layout, not
        // inside the call.
        spinner.setSelection(position);
        waitFor(() -> true);
    }

    /** The item at position of a spinner or list. */
    protected static Object item(Fragment f, int id, int position) {
        AdapterView<?> view = f.getView().findViewById(id);
        return view.getAdapter().getItem(position);
    }

    /** The latest dialog once its title is title. */
    protected static AlertDialog dialogTitled(String title) {
        assertTrue("dialog \"" + title + "\"", waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The title goes through String.valueOf, so a dialog with no title reads as "null" and
            // never matches.
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        }));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** Taps the positive button ("Yes"/"Ok") of the latest alert dialog. */
    protected static void yes() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog", d);
        // Taps the positive button of the latest alert, whatever that dialog is; the assertNotNull
        // only guards against there being no dialog at all.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** Taps a date field's view and accepts the picker at today's date. */
    protected static void pickToday(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        waitFor(() -> true);
        Dialog picker = ShadowDialog.getLatestDialog();
        // DatePickerDialog is a subclass of AlertDialog, which makes the cast on the next line
        // valid once this check passes.
        assertTrue("date picker", picker instanceof android.app.DatePickerDialog);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** The texts of every row view the adapter of the list with that id makes, one string a row. */
    protected static List<String> rows(Fragment f, int listId) {
        AdapterView<?> list = f.getView().findViewById(listId);
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        // A list with no adapter yet yields an empty list rather than an error.
        if (adapter == null) return rows;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row view for every position, so
            // reading rows never reuses a view.
            rows.add(texts(adapter.getView(i, null, (ViewGroup) list)));
        }
        return rows;
    }

    /** The texts of every TextView under view, joined with " | ". */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            // Empty texts are skipped and the separator is only placed between kept texts: "A", ""
            // and "149.00" give "A | 149.00". EditTexts count as TextViews, so typed text is
            // included.
            if (t != null && t.length() > 0) sb.append(sb.length() == 0 ? "" : " | ").append(t);
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    protected static String text(Fragment f, int id) {
        return String.valueOf(((TextView) f.getView().findViewById(id)).getText());
    }

    protected BigDecimal mainBalance() {
        // Reads the balance from the server store, not from any screen, so it can be used to check
        // what the screens show.
        return server.store().balance(me.uid, Store.MAIN);
    }

    protected static BigDecimal money(String s) {
        // Parses the string with BigDecimal, so a string that is not a number throws
        // NumberFormatException.
        return new BigDecimal(s);
    }
}
