/*
 * Shows the signed-in user's recharge history as a list. When its view is created, it reads the
 * stored credentials, asks the parent RechargeTabsFragment to reload the balance and, if the
 * network is up, starts a HistoryLoadTask. Pull-to-refresh, the tab becoming visible and
 * reloadHistory can start further tasks. Each task fetches the "mrl" response on a worker thread.
 * Back on the UI thread, it parses DS.LST into PaymentDetails rows in the shared records list,
 * then either binds a new MobileListAdapter or shows the empty-history text. The loading flag is
 * set in onPreExecute and cleared in onPostExecute; every entry point except loadHistory checks
 * it, so a second task does not start while one runs.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.adapter.MobileListAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.PaymentDetails;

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

public class RechargeHistoryFragment extends android.support.v4.app.Fragment {
    ListView historyList;
    String response;
    String uid;
    ProgressDialog progressDialog;
    /**
     * Reused across loads: showRecords clears and refills this one instance, and every
     * MobileListAdapter is built over it.
     */
    ArrayList<PaymentDetails> records = new ArrayList<PaymentDetails>();
    MobileListAdapter historyAdapter;
    /**
     * Set in onPreExecute and cleared at the start of showRecords, both on the UI thread, so any
     * finished fetch lets the next load start, including one that failed or returned nothing.
     */
    private boolean loading = false;
    TextView emptyView;
    SwipeRefreshLayout swipeRefresh;
    String deviceId, authToken;
    ApiClient apiClient;
    TextView refreshText;
    private Boolean pending = false, visibleToUser = false;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mobile, container, false);
        historyList = (ListView) rootView.findViewById(R.id.listview);
        emptyView = (TextView) rootView.findViewById(R.id.emptyRechargeHistory);
        emptyView.setVisibility(View.INVISIBLE);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        apiClient = new ApiClient(getContext());

        // Credentials come from the private "UserId" preferences; a missing key gives the empty
        // default rather than null.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        uid = sharedPreferences.getString("UID", "");
        authToken = sharedPreferences.getString("ATO", "");
        deviceId = sharedPreferences.getString("DID", "");

        // The parent's balance is refreshed each time this view is created. A failed cast is
        // caught, so the history still loads.
        try{
            RechargeTabsFragment mParent = (RechargeTabsFragment)getParentFragment();
            mParent.loadBalance();
            refreshText = (TextView) mParent.rootView.findViewById(R.id.refreshText);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        // When isNetworkAvailable reports false, no request starts; the user sees a toast and the
        // list keeps whatever it already showed.
        if(apiClient.isNetworkAvailable()){
            if(!loading) {
                try {
                    new HistoryLoadTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                if(apiClient.isNetworkAvailable()){
                    if(!loading) {
                        try {
                            new HistoryLoadTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }

                // The swipe indicator is stopped at once, even when a task was started; progress
                // shows in the dialog opened by onPreExecute instead.
                swipeRefresh.setRefreshing(false);
            }
        });
        return rootView;
    }


    /**
     * Unlike reloadHistory, this starts a task without checking loading, so callers must check it
     * first, as setUserVisibleHint does.
     */
    public void loadHistory(){
        new HistoryLoadTask().execute();
    }

    /**
     * This runs on each visibility change and loads only when the tab becomes visible once its
     * view exists and no load is running, so view creation and the pager do not start two tasks.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        if (visibleToUser && getView() != null && !loading) {
            loadHistory();
        }
    }

    /**
     * Guarded form of loadHistory for outside callers; an exception from execute is printed and
     * swallowed.
     */
    public void reloadHistory(){
        try {
            if (!loading) new HistoryLoadTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-static inner class, so it reads uid and writes records, loading, response and
     * progressDialog on the enclosing fragment.
     */
    public class HistoryLoadTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            progressDialog = apiClient.showLoadingDialog(getActivity());
        }

        /**
         * Runs on the worker thread. The shared response field is reset first, so a fetch that
         * throws returns null, and showRecords then leaves the list untouched.
         */
        protected String loadRecords(String... ids) {
            response = null;
            try {
                // A separate ApiClient is built from getContext() for the fetch; the field
                // instance is still the one that shows and dismisses the dialog.
                ApiClient apiClient = new ApiClient(getContext());
                if (!uid.isEmpty() || uid != null) {
                    response = apiClient.fetchSecureByDevice("mrl");
                    Log.e("Integrating", "Response from url: " + response);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return response;
        }


        protected void showRecords(String response) {
            super.onPostExecute(response);
            // Cleared before anything below can throw, so a malformed response cannot leave
            // loading stuck at true.
            loading = false;
            try {
                apiClient.dismissDialog(progressDialog);
                if (response != null) {
                    JSONObject json = null;

                    try {
                        // If parsing fails, json stays null and the lookup below throws into the
                        // outer catch before records is cleared, so the old rows stay on screen.
                        json = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject json2 = json.optJSONObject("DS");
                    JSONArray jsonArray = json2.optJSONArray("LST");
                    records.clear();

                    for (int i = 0; i < jsonArray.length(); i++){

                        JSONObject jsonObject = null;
                        try {
                            // A non-object entry leaves jsonObject null, and the first optString
                            // call then throws into the outer catch, which stops the loop at that
                            // row.
                            jsonObject = jsonArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // optString returns an empty string for an absent key, so a row that lacks
                        // a field still yields a PaymentDetails with that value empty.
                        String RID = jsonObject.optString("RID").toString();
                        String rNumber = jsonObject.optString("RNO").toString();
                        String Amount = jsonObject.optString("AMT").toString();
                        String RechargeApiSNo = jsonObject.optString("RES").toString();
                        String Status = jsonObject.optString("TID").toString();
                        String Orderid = jsonObject.optString("ORA").toString();
                        String operatorid = jsonObject.optString("OID").toString();
                        String opeartor = jsonObject.optString("OPE").toString();
                        String closingDate = jsonObject.optString("CLO").toString();
                        String circle = jsonObject.optString("SID").toString();
                        String subscriberName = jsonObject.optString("SNM").toString();
                        String rechargeDate = jsonObject.optString("CDT").toString();
                        String rechargecomplited = jsonObject.optString("EDT").toString();
                        String RechargeApiMessage = jsonObject.optString("RTN").toString();

                        PaymentDetails pd = new PaymentDetails();
                        pd.setRechargeId(RID);
                        pd.setRechargeNumber(rNumber);
                        pd.setDate(Amount);
                        pd.setApiSerialNumber(RechargeApiSNo);
                        pd.setMode(Status);
                        pd.setAmount(Orderid);
                        pd.setOperatorId(operatorid);
                        pd.setOperatorName(opeartor);
                        pd.setClosingDate(closingDate);
                        pd.setCircle(circle);
                        pd.setSubscriberName(subscriberName);
                        pd.setRechargeDate(rechargeDate);
                        pd.setCompletedDate(rechargecomplited);
                        pd.setApiMessage(RechargeApiMessage);

                        // Rows keep the server's order; nothing here sorts them or drops
                        // duplicates.
                        records.add(pd);

                    }


                    // The placeholder text is shown, and earlier rows dropped, when the server
                    // list is empty; it is hidden again when rows come.
                    if(records.isEmpty() || records.size() < 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        historyList.setAdapter(null);
                    }
                    else{
                        emptyView.setVisibility(View.GONE);
                        if (getActivity() != null) {
                            // A new adapter is built on every load, over the same records list
                            // that the next load clears here on the UI thread.
                            historyAdapter = new MobileListAdapter(getActivity(), records);
                            historyList.setAdapter(historyAdapter);
                            historyAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        @Override
        protected String doInBackground(String... strings) {
            return loadRecords(strings);
        }

        protected void onPostExecute(String response) {
            showRecords(response);
        }

    }
}
