/*
 * Shows the user's recharge history. LoadHistoryTask sends an "mrl" request for the stored UID and
 * ATO, parses DS.LST into PaymentDetails rows and binds them to the list through
 * MobileListAdapter, or shows the empty-history text when no rows come back. A load can start on
 * view creation, on a swipe, from setUserVisibleHint, or from reload and loadHistory. The loading
 * flag, set in onPreExecute and cleared in onPostExecute, keeps view creation, the swipe and the
 * visibility hint from starting a second load while one runs; loadHistory and reload do not check
 * it. Each load shows a non-cancelable progress dialog until its result is handled.
 */
package adhoc.app.totalrecharge.End_User;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.adapter.MobileListAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.PaymentDetails;

public class RechargeHistoryFragment extends Fragment {

    /**
     * Backs the list adapter; it is cleared and refilled only in onPostExecute, on the UI thread.
     */
    ArrayList<PaymentDetails>records = new ArrayList<PaymentDetails>();
    MobileListAdapter historyAdapter;
    String responseBody,uid,ato;
    ListView historyList;
    /**
     * AsyncTask.execute() runs onPreExecute before it returns, so this is already true when the
     * caller continues and a check made right after sees the load as running.
     */
    private boolean loading = false;
    private Boolean unusedFlag = false;
    TextView emptyHistoryText,refreshTextView;
    ApiClient apiClient;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds the last value passed to setUserVisibleHint.
     */
    private Boolean visibleToUser = false;
    /**
     * Replaced by each onPreExecute; onPostExecute dismisses whichever dialog the field holds at
     * that moment.
     */
    ProgressDialog progressDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_enduser__mobile_recharge_history, container, false);

        historyList = (ListView)rootView.findViewById(R.id.listview);
        emptyHistoryText = (TextView)rootView.findViewById(R.id.emptyRechargeHistory);
        // Stays hidden until a load returns no rows.
        emptyHistoryText.setVisibility(View.INVISIBLE);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        apiClient = new ApiClient(getContext());

        SharedPreferences preferences = getContext().getSharedPreferences(
                "UserId", android.content.Context.MODE_PRIVATE);
       uid = preferences.getString("UID","");
       ato = preferences.getString("ATO","");
        // Each time this view is created, the parent rebinds its ads; if the cast or the lookup
        // throws, the error is printed and refreshTextView stays unset.
        try {
            MobileRechargeTabFragment mobileRechargeTabFragment = (MobileRechargeTabFragment)getParentFragment();
            mobileRechargeTabFragment.loadAds();
            refreshTextView = (TextView)mobileRechargeTabFragment.rootView.findViewById(R.id.refreshText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // First load on view creation, skipped while another load is running.
        if(apiClient.isNetworkAvailable()) {
            if (!loading) {
                try {
                    new LoadHistoryTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(apiClient.isNetworkAvailable()){
                    if (!loading) {
                        try {
                            new LoadHistoryTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                // Stops the swipe indicator at once; the progress dialog shows the load instead.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        return rootView;
    }

    /**
     * Starts a load with no network or loading check of its own; setUserVisibleHint checks loading
     * before calling it.
     */
    public void loadHistory(){
        new LoadHistoryTask().execute();
    }
    /**
     * Starts a load for every true value once the view exists and no load is running, so view
     * creation and the pager do not start two. Unlike the other entry points it skips the network
     * check.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        if (visibleToUser && getView() != null && !loading) {
            loadHistory();
        }
    }

    public class LoadHistoryTask extends AsyncTask<String,String,String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set before the dialog is built, so callers that check the flag cannot start a second
            // task meanwhile.
            loading = true;
             progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Reset first, so a request that throws returns null, not the previous response.
            responseBody = null;
            try {
                ApiClient client = new ApiClient(getContext());
                String url = "";
                // With no stored UID no request is sent and null is returned, so onPostExecute
                // only clears the flag and dismisses the dialog.
                if (uid != null && !uid.isEmpty()) {
                    url = ApiClient.baseUrl + "?api=mrl&uid="+uid+"&ato="+ato;
                    responseBody = client.httpGetSimple(url);
                    Log.e("Integrating", "Response from url: " + responseBody);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responseBody;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Cleared before any parsing, so a later exception in this method still lets new loads
            // start.
            loading = false;
            try {
                progressDialog.dismiss();

                if (s != null) {

                    String RID, RNO, AMT, RES, TID, ORA, OID, OPE, CLO, SID, SNM, CDT, EDT, RTN;

                    JSONObject responseObject = null;
                    try {
                        // If parsing fails, responseObject stays null and the next line throws
                        // into the outer catch, as does a missing "DS"; both happen before the
                        // clear, so the shown rows stay.
                        responseObject = new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject responseObjectDS = responseObject.optJSONObject("DS");
                    JSONArray responseArrayLST = responseObjectDS.optJSONArray("LST");
                    // Cleared here on the UI thread, which the list's adapter reads, and only when
                    // a fresh response came; a failed reload keeps the rows.
                    records.clear();

                    // look for each value in array
                    for (int i = 0; i < responseArrayLST.length(); i++) {
                        JSONObject jObject = null;
                        try {
                            jObject = responseArrayLST.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // optString returns "" for a missing key, so every row gets a value for
                        // each field.
                        RID = jObject.optString("RID").toString();
                        RNO = jObject.optString("RNO").toString();
                        AMT = jObject.optString("AMT").toString();
                        RES = jObject.optString("RES").toString();
                        TID = jObject.optString("TID").toString();
                        ORA = jObject.optString("ORA").toString();
                        OID = jObject.optString("OID").toString();
                        OPE = jObject.optString("OPE").toString();
                        CLO = jObject.optString("CLO").toString();
                        SID = jObject.optString("SID").toString();
                        SNM = jObject.optString("SNM").toString();
                        CDT = jObject.optString("CDT").toString();
                        EDT = jObject.optString("EDT").toString();
                        RTN = jObject.optString("RTN").toString();

                        PaymentDetails details = new PaymentDetails();
                        details.setRechargeId(RID);
                        details.setRechargeNumber(RNO);
                        details.setDate(AMT);
                        details.setResult(RES);
                        details.setMode(TID);
                        details.setOperatorReference(ORA);
                        details.setOperatorId(OID);
                        details.setOperatorName(OPE);
                        details.setClosingBalance(CLO);
                        details.setStatusId(SID);
                        details.setStatusName(SNM);
                        details.setCreatedDate(CDT);
                        details.setEditedDate(EDT);
                        details.setRechargeTypeName(RTN);

                        records.add(details);
                    }
                    // Rows present: the empty text is hidden and a new adapter is bound, but only
                    // while the fragment is attached to an activity.
                    if (!records.isEmpty() && records.size() >= 0) {
                        emptyHistoryText.setVisibility(View.INVISIBLE);
                        if (getActivity() != null) {
                            historyAdapter = new MobileListAdapter(getActivity(), records);
                            historyList.setAdapter(historyAdapter);
                            historyAdapter.notifyDataSetChanged();
                        }
                    } else if (records.isEmpty() || records.size() == 0) {
                        emptyHistoryText.setVisibility(View.VISIBLE);

                    }
                }
            }catch (Exception e){
                    e.printStackTrace();
            }
        }
    }
    /**
     * Starts a load without checking the network or the loading flag; an exception thrown by
     * execute() is printed.
     */
    public void reload(){
        try {
            new LoadHistoryTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
