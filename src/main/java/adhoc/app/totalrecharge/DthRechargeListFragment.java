/*
 * Shows the DTH recharge history as the second page of DthMainFragment's tabs. A LoadHistoryTask
 * fetches the "drl" list on a background thread, then on the UI thread parses DS.LST into
 * PaymentDetails rows and binds them through MobileListAdapter, or shows the empty view. Loads
 * start from onCreateView, from a pull-to-refresh and from setUserVisibleHint when the page
 * becomes visible. The loading flag, set in onPreExecute and cleared in onPostExecute, makes each
 * of these skip while a task runs. Each started load also asks the parent to refresh the balance,
 * which requires the parent to be a DthMainFragment.
 */
package adhoc.app.totalrecharge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.adapter.MobileListAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.PaymentDetails;

public class DthRechargeListFragment extends android.support.v4.app.Fragment {

    /**
     * userId, ato and did come from the "UserId" preferences as empty strings when absent;
     * response is written by the background task and read back as its result.
     */
    String userId, response, ato,did;
    MobileListAdapter historyAdapter;
  ListView listView;
  TextView emptyView;

  SwipeRefreshLayout refreshLayout;
   ApiClient apiHelper;
    ProgressDialog progressDialog;
    /**
     * One list reused across loads: onPostExecute clears and refills it, then hands it to a new
     * adapter.
     */
    ArrayList<PaymentDetails> rechargeList = new ArrayList<PaymentDetails>();

    public DthRechargeListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fragment__dth__recharge__list, container, false);

        listView = (ListView) rootView.findViewById(R.id.dthRechargeListview);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
         // Hidden until a load returns no rows, so it does not flash before the first result.
         emptyView.setVisibility(View.GONE);
        refreshLayout= (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        apiHelper = new ApiClient(getContext());
        // Same preference file and keys as DthMainFragment, so both fragments read the same
        // credentials.
        SharedPreferences sp = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = sp.getString("UID", "");
        ato = sp.getString("ATO", "");
        did = sp.getString("DID", "");
        ((DthMainFragment) getParentFragment()).loadBalance();

        if(apiHelper.isNetworkAvailable())
        {
            // loading is true while a load runs; then this first load is skipped so two requests
            // don't run for one display.
            if (!loading) {
                try {
                    new LoadHistoryTask().execute();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        else {
            // When offline no history load starts, but the balance refresh above has already been
            // requested.
            Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
        }
        new ArrayList<>();
        // A swipe starts a history load and a balance refresh only when online and idle; while a
        // load runs, the swipe only stops the indicator.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if(apiHelper.isNetworkAvailable())
                {
                    if (!loading) {
                        try {
                            new LoadHistoryTask().execute();
                            ((DthMainFragment) getParentFragment()).loadBalance();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                else {
                    Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
                // The indicator is stopped at once, right after the task starts; the task's own
                // progress dialog shows the load instead.
                refreshLayout.setRefreshing(false);
            }
        });
        return rootView;
    }

    public class LoadHistoryTask extends AsyncTask<Void, Void, String> {

        /**
         * Only fetches, off the UI thread; all parsing and view changes wait for onPostExecute,
         * which receives the raw string or null.
         */
        @Override
        protected String doInBackground(Void... voids) {
            response = null;
            try {
                ApiClient apiHelper = new ApiClient(getContext());
                if(!userId.isEmpty()||userId != null)
                {
                    // response is a field, reset above, so if this call throws, null is returned.
                    response = apiHelper.fetchSecureByDevice("drl");
                    Log.e("Integrating", "Response from url: " + response);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        /**
         * loading is cleared first so that a failure anywhere below never leaves later loads
         * blocked. A null output skips parsing entirely: the dialog closes and the previous rows
         * stay on screen.
         */
        @Override
        protected void onPostExecute(String output) {
            super.onPostExecute(output);
            loading = false;
            try {
                progressDialog.dismiss();
                JSONObject jsonObject = null;
                if (output != null) {
                    try {
                        try {
                            // If parsing fails, jsonObject stays null, the next lookup throws into
                            // the catch below before the list is cleared, and the old rows remain.
                            jsonObject = new JSONObject(output);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        JSONObject jsonObject1 = jsonObject.optJSONObject("DS");
                        JSONArray jsonArray = jsonObject1.optJSONArray("LST");
                        // Cleared here on the UI thread, just before the refill, so repeated loads
                        // don't add the same rows twice.
                        rechargeList.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject explrObject = null;
                            try {
                                explrObject = jsonArray.getJSONObject(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // optString returns an empty string for a missing key, so every row
                            // gets all fourteen values even when the server omits some.
                            String rid = explrObject.optString("RID").toString();
                            String rno = explrObject.optString("RNO").toString();
                            String amt = explrObject.optString("AMT").toString();
                            String res = explrObject.optString("RES").toString();
                            String tid = explrObject.optString("TID").toString();
                            String ora = explrObject.optString("ORA").toString();
                            String oid = explrObject.optString("OID").toString();
                            String ope = explrObject.optString("OPE").toString();
                            String clo = explrObject.optString("CLO").toString();
                            String sid = explrObject.optString("SID").toString();
                            String snm = explrObject.optString("SNM").toString();

                            String cdt = explrObject.optString("CDT").toString();
                            String edt = explrObject.optString("EDT").toString();
                            String rtn = explrObject.optString("RTN").toString();

                            // This key-to-setter pairing is the only mapping from the server's
                            // fields into PaymentDetails; for example RNO goes to setCurrency and
                            // AMT to setDate, so a change here changes what each getter returns.
                            PaymentDetails historyInfo = new PaymentDetails();
                            historyInfo.setOrderId(rid);
                            historyInfo.setCurrency(rno);
                            historyInfo.setDate(amt);
                            historyInfo.setProvider(res);
                            historyInfo.setMode(tid);
                            historyInfo.setAmount(ora);
                            historyInfo.setTransactionId(oid);
                            historyInfo.setStatus(ope);
                            historyInfo.setTime(clo);
                            historyInfo.setLabel(sid);
                            historyInfo.setReceipt(snm);
                            historyInfo.setReference(cdt);
                            historyInfo.setName(edt);
                            historyInfo.setMessage(rtn);

                            rechargeList.add(historyInfo);
                        }

                        // With rows, a new adapter is bound over the refilled list; an empty LST
                        // shows the empty view and detaches the adapter so no stale rows stay
                        // visible.
                        if (!rechargeList.isEmpty() && rechargeList.size() >= 0) {
                            emptyView.setVisibility(View.GONE);
                            // The adapter is built only when getActivity() is non-null; otherwise the parsed
                            // rows stay in rechargeList and nothing is bound.
                            if (getActivity() != null) {
                                historyAdapter = new MobileListAdapter(getActivity(), rechargeList);
              listView.setAdapter(historyAdapter);
                            }
                        } else {
              emptyView.setVisibility(View.VISIBLE);
              listView.setAdapter(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        /**
         * Runs on the UI thread before the background work, so loading is already true when a
         * swipe or visibility change arrives. The dialog cannot be cancelled and blocks the screen
         * until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
}

    /**
     * True while a LoadHistoryTask runs; every entry point skips its load meanwhile.
     */
    private boolean loading = false;

    /**
     * The pager calls this when the page becomes current or stops being current, and may call it
     * before onCreateView. Example: swiping from Recharge to History once the view exists, with no
     * load running, starts one history load and one balance refresh.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Reload the history once the tab becomes visible and its view exists
        if (isVisibleToUser) {
            // Loads only when the view exists and no load runs. Without a view, loading is
            // cleared so the load in onCreateView runs instead.
            if (getView() != null && !loading) {
                new LoadHistoryTask().execute();
                ((DthMainFragment) getParentFragment()).loadBalance();
            } else if (getView() == null) {
                loading = false;
            }
        }
    }


}
