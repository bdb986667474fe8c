/*
 * Binds an activity and a view to BalanceLoader: init() reads the stored token and device id at
 * call time and starts one refresh.
 */
package adhoc.app.totalrecharge.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * The End_User balance strip: reads ATO and DID from prefs "UserId" and hands on to
 * BalanceLoader, which fills mainBal/splBal inside root.
 */
public class MainScreenBinder {
    private final Context context;
    private final View root;
    private final String uid;

    public MainScreenBinder(FragmentActivity activity, View root, String uid) {
        this.context = activity;
        this.root = root;
        this.uid = uid;
    }

    public void init() {
        SharedPreferences prefs = context.getSharedPreferences("UserId", Context.MODE_PRIVATE);
        // Missing keys become "" and are sent as empty values; each init() call makes a new loader
        // and a new thread.
        new BalanceLoader(context, root, uid, prefs.getString("ATO", ""), prefs.getString("DID", "")).refresh();
    }
}
