/*
 * Keeps one account's uid, token and device id. Each refresh() call starts a fresh fetch whose
 * result replaces the two balance texts.
 */
package adhoc.app.totalrecharge.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import adhoc.app.totalrecharge.R;

/**
 * Fills the balance strip inside root: R.id.mainBal gets MBA and R.id.splBal gets SBA from the
 * last LST row of the plain mybal query. The request runs on its own thread and the views are set
 * on the main thread; ids missing from root (or a null root) are skipped, and failures are only
 * logged.
 */
public class BalanceLoader {
    private final ApiClient apiClient;
    private final View root;
    private final String uid;
    private final String ato;
    private final String did;

    public BalanceLoader(Context ctx, View root, String uid, String ato, String did) {
        this.apiClient = new ApiClient(ctx);
        this.root = root;
        this.uid = uid;
        this.ato = ato;
        this.did = did;
    }

    public void refresh() {
        // Unlike fetchSecure, this is a plain, unsigned GET with everything in the query string,
        // so each value is Uri.encode'd; a "/" or "+" in the token becomes %2F or %2B.
        final String url = ApiClient.baseUrl + "?api=mybal&uid=" + Uri.encode(uid) + "&ato=" + Uri.encode(ato)
                + "&did=" + Uri.encode(did);
        // Each call gets its own thread. Overlapping refreshes each post their own result, and the
        // last one to arrive stays shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null body from a failed GET, bad JSON, or a missing DS or LST all throw
                    // here and end in the catch.
                    JSONArray rows = new JSONObject(apiClient.httpGetSimple(url)).getJSONObject("DS").getJSONArray("LST");
                    // Only the last row counts; an empty LST gives index -1, which throws.
                    JSONObject last = rows.getJSONObject(rows.length() - 1);
                    // optString returns "" for a missing key, so that view is cleared rather than
                    // left at its old value.
                    final String mainBalance = last.optString("MBA");
                    final String specialBalance = last.optString("SBA");
                    // Views may be touched only on the main thread, hence the post.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            setText(R.id.mainBal, mainBalance);
                            setText(R.id.splBal, specialBalance);
                        }
                    });
                } catch (Exception e) {
                    Log.e("BalanceLoader", "Balance not loaded: " + e);
                }
            }
        }).start();
    }

    private void setText(int id, String text) {
        View view = root == null ? null : root.findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
