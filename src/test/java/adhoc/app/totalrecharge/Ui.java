/*
 * Static helpers for the tests: they read shared preferences, type into and read views, wait for a
 * started activity or a titled dialog, and flatten TableLayout and ListView contents into strings.
 * The waiting helpers poll through AppTestBase.waitFor and fail the test with a message if nothing
 * appears.
 */
package adhoc.app.totalrecharge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Small steps shared by the tests: prefs, typing, started activities, dialogs, table and list rows. */
final class Ui {

    private Ui() {
    }

    static SharedPreferences prefs(String name) {
        // Uses the application context and the same name as the app code, so it returns the
        // preferences the app writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the activity to start another one and returns that intent. */
    static Intent started(Activity activity) {
        // One-element arrays let the lambda hand back its result, since a captured local must be
        // effectively final.
        Intent[] next = new Intent[1];
        assertTrue("no activity started",
                AppTestBase.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null));
        return next[0];
    }

    static String startedClass(Activity activity) {
        return started(activity).getComponent().getClassName();
    }

    /** Waits for a showing dialog with that title and returns it. */
    static AlertDialog dialog(String title) {
        AlertDialog[] found = new AlertDialog[1];
        assertTrue("no dialog \"" + title + "\"", AppTestBase.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            found[0] = d;
            // Only the most recent AlertDialog is checked: a titled dialog hidden under a newer
            // one is not found. String.valueOf turns a null title into "null" instead of throwing.
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        }));
        return found[0];
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }
    /** The texts of the TextView cells of each TableRow of the table, dividers left out. */
    static List<List<String>> rows(TableLayout table) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            // Children that are not TableRows, such as dividers, are skipped. A row without
            // TextView cells still adds an empty list.
            if (!(table.getChildAt(i) instanceof TableRow)) continue;
            TableRow row = (TableRow) table.getChildAt(i);
            List<String> cells = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof TextView) cells.add(((TextView) row.getChildAt(j)).getText().toString());
            }
            rows.add(cells);
        }
        return rows;
    }

    /** The row view the list shows at position, as its adapter draws it. */
    static View row(ListView list, int position) {
        // With a null convertView the adapter builds a fresh row, so this works even when the
        // ListView has never laid out its children.
        return list.getAdapter().getView(position, null, list);
    }
}
