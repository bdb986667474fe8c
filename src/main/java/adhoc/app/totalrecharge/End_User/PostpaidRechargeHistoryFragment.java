/*
 * Lists the user's postpaid recharge history, fetched from the server, in a ListView. Each load is
 * a RechargeHistoryTask. Its onPreExecute sets loading and shows a non-cancellable dialog, its
 * background step requests api=prl with uid and ato, and parseResponse on the main thread rebuilds
 * rechargeItems as BillingInfo rows from DS.LST. parseResponse then sets a new
 * PostpaidListAdapter, or shows the empty view when no rows came back. Loads start at view
 * creation, on swipe refresh and when the page becomes visible to the user, and the visible case
 * also asks the parent PostpaidTabFragment to run loadBalance. All three triggers check loading
 * first.
 */
package adhoc.app.totalrecharge.End_User;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.adapter.PostpaidListAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BillingInfo;

import android.app.ProgressDialog;
import android.content.Context;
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

public class PostpaidRechargeHistoryFragment extends Fragment {
    ListView historyList;
    TextView emptyView;
    /**
     * Holds the rows shown by the adapter. It is cleared and refilled only in parseResponse, on
     * the main thread.
     */
    ArrayList<BillingInfo> rechargeItems = new ArrayList<>();
    ApiClient apiClient;
    PostpaidListAdapter historyAdapter;
    String uid, authToken;
    /**
     * Written by the background step and returned as its result.
     */
    String response;
    ProgressDialog progressDialog;
    SwipeRefreshLayout refreshLayout;
    /**
     * True while a RechargeHistoryTask runs: set in its onPreExecute and cleared in parseResponse.
     * View creation, the visibility callback and swipe refresh start a task only while it is false.
     */
    private boolean loading = false;

    public PostpaidRechargeHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_end_user__postpaid_recharge_history, container, false);

        historyList = (ListView)rootView.findViewById(R.id.postPaidRechargeList);
        emptyView = (TextView)rootView.findViewById(R.id.emptyList);
        // Kept hidden until a parse finds zero rows.
        emptyView.setVisibility(View.GONE);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refresh);
        apiClient = new ApiClient(getContext());

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        // Defaults to the empty string, and fetchHistory makes no request while uid is empty.
        uid = sharedPreferences.getString("UID","");
        authToken = sharedPreferences.getString("ATO","");

        // With no connection only a toast appears and no task starts.
        if(apiClient.isNetworkAvailable()){
            if(!loading) {
                try {
                    new RechargeHistoryTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else{
            Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(apiClient.isNetworkAvailable()){
                    if(!loading) {
                        try {
                            new RechargeHistoryTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
                // The spinner is stopped at once, because the progress dialog from onPreExecute
                // shows the load instead.
                refreshLayout.setRefreshing(false);
            }
        });
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The hint can arrive before onCreateView, when the views, apiClient and uid are not
            // yet set. getView() is null then, so the load is skipped and the load in onCreateView
            // covers it.
            if (getView() != null && !loading) {
                // getParentFragment must be a PostpaidTabFragment, as it is when TabPagerAdapter
                // hosts this page. If the cast or loadBalance throws, the task is skipped as well,
                // since both calls share this try.
                try {
                    ((PostpaidTabFragment) getParentFragment()).loadBalance();
                    new RechargeHistoryTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches the history off the main thread and fills rechargeItems. The list is cleared and the
     * rows are added again in parseResponse on the main thread.
     */
    public class RechargeHistoryTask extends AsyncTask<Void,Void,String>{

        @Override
        protected String doInBackground(Void... params) {
            // Runs on AsyncTask's worker thread. Touching views here is not allowed.
            return fetchHistory(params);
        }

        protected String fetchHistory(Void[] params){
            // A separate ApiClient is built for each run.
            ApiClient apiClient = new ApiClient(getContext());
            // When uid is empty the field is returned unchanged, which is null before any request
            // has run.
            if(uid!= null && !uid.isEmpty()){
                response = apiClient.httpGetSimple(apiClient.baseUrl+"?api=prl&uid="+uid+"&ato="+authToken);

                Log.e("Integrating","Response from url: "+response);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String dataFromServer) {
            // Runs on the main thread, so parseResponse can update the list and the views.
            parseResponse(dataFromServer);
        }

        protected void parseResponse(String result) {
            super.onPostExecute(result);
            // Cleared first, before any parsing can throw, so a bad response does not block later
            // loads.
            loading = false;
            progressDialog.dismiss();
            // A null result changes neither the list nor the empty view. Only the dialog closes.
            if (result != null){
                try
                {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The body must look like {"DS":{"LST":[...]}}. If it does not parse or lacks
                    // DS or LST, control ends in the outer catch before the clear, and the
                    // previous rows stay.
                    JSONObject dataset = jsonObject.optJSONObject("DS");
                    JSONArray historyJsonArray = dataset.optJSONArray("LST");
                    // Cleared here, just before the refill, so a refresh replaces the earlier rows
                    // instead of appending to them.
                    rechargeItems.clear();
                    for (int i = 0; i < historyJsonArray.length(); i++) {
                        JSONObject historyItem = null;

                        try {
                            historyItem = historyJsonArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // optString returns "" for a missing key, so absent fields become empty
                        // strings in the row.
                        String orderId = historyItem.optString("OID").toString();
                        String rno = historyItem.optString("RNO").toString();
                        String tid = historyItem.optString("TID").toString();
                        String amt = historyItem.optString("AMT").toString();
                        String clo = historyItem.optString("CLO").toString();
                        String ora = historyItem.optString("ORA").toString();
                        String ope = historyItem.optString("OPE").toString();
                        String res = historyItem.optString("RES").toString();
                        String cdt = historyItem.optString("CDT").toString();
                        String edt = historyItem.optString("EDT").toString();
                        String snm = historyItem.optString("SNM").toString();
                        String sid = historyItem.optString("SID").toString();
                        String rid = historyItem.optString("RID").toString();
                        // The BillingInfo setters act as slots whose names do not match the data.
                        // For example, AMT goes into address, OID into customerName and RNO into
                        // phone, and any reader of these rows must use the same mapping.
                        BillingInfo billingInfo = new BillingInfo();
                        billingInfo.setAccountNumber(rid);
                        billingInfo.setPhone(rno);
                        billingInfo.setAddress(amt);
                        billingInfo.setRemark(res);
                        billingInfo.setState(tid);
                        billingInfo.setCustomerName(orderId);
                        billingInfo.setEmail(ope);
                        billingInfo.setCity(clo);
                        billingInfo.setPin(sid);
                        billingInfo.setCountry(snm);
                        billingInfo.setLandmark(cdt);
                        billingInfo.setTitle(edt);
                        rechargeItems.add(billingInfo);

                    }

                        // The adapter is rebuilt only while the fragment is still attached to an
                        // activity, because the task can finish after the user has left.
                        if(!rechargeItems.isEmpty() && rechargeItems.size()>=0){
                            emptyView.setVisibility(View.GONE);
                            if (getActivity() != null){
                                historyAdapter = new PostpaidListAdapter(getActivity(),rechargeItems);
                                historyList.setAdapter(historyAdapter);

                            }

                        }else{
                            // Zero rows show the empty-list text instead of a new adapter.
                            emptyView.setVisibility(View.VISIBLE);
                        }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs inside execute() on the calling main thread, so the flag is
            // already true when any other trigger checks it.
            loading = true;

            // Built on the activity and not cancellable, so it stays on screen until parseResponse
            // dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();

        }
    }
}
