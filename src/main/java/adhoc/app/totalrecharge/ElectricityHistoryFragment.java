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

import adhoc.app.totalrecharge.adapter.ElectricityListAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.ReportInfo;

/**
 * Electricity bill history tab. A load starts when the view is created (only with a network), on
 * swipe-to-refresh, and each time setUserVisibleHint(true) marks the fragment visible once its view
 * exists, unless a load is running. Each load empties bills on the UI thread and rebuilds the list
 * from the "LST" array.
 */
public class ElectricityHistoryFragment extends android.support.v4.app.Fragment {

    ListView listView;
    TextView emptyView;
    /**
     * Every HistoryLoadTask uses this same list. It is cleared and refilled in onPostExecute, so
     * each load replaces the rows instead of appending to them.
     */
    ArrayList<ReportInfo> bills = new ArrayList<>();
    String uid, ato, did;
    ApiClient apiHelper;
    /** True while a HistoryLoadTask runs. */
    private boolean loading = false;
    ProgressDialog progressDialog;
    SwipeRefreshLayout refreshLayout;
    /**
     * Holds the last fetched body. doInBackground returns it, and it is what onPostExecute parses.
     */
    String response;

    private Boolean visibleToUser = false;

    //Overriding Fragment function onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Referencing roottView to view
        View view = inflater.inflate(R.layout.fragment_fragment__electricity__recharge__list, container, false);

        //Referencing list, empty view and swipe to refresh layout
        listView = (ListView) view.findViewById(R.id.electricityRechargeList);
        // The empty view starts hidden, is made visible when a parsed "LST" array holds no rows and
        // is hidden again when rows come.
        emptyView = (TextView) view.findViewById(R.id.emptyRechargeHistory);
        emptyView.setVisibility(View.GONE);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);

        //Getting shared preferences
        SharedPreferences sharedPref = this.getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);

        //Getting User Id from shared preference file
        uid = sharedPref.getString("UID" , "");

        //Getting Token from shared preference file
        ato = sharedPref.getString("ATO" , "");

        did = sharedPref.getString("DID", "");

        //Calling Api client
        apiHelper = new ApiClient(this.getContext());

        ((ElectricityTabFragment)this.getParentFragment()).loadBalance();

        // Only this first load checks the network. The swipe and visibility reloads start a task
        // without checking.
        if(apiHelper.isNetworkAvailable()) {
            if (!this.loading) {
                // Load recharges history data
                try {
                    new HistoryLoadTask().execute();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            //Check Internet Connection
            Toast.makeText(getActivity() , "Please Check Internet Connection" , Toast.LENGTH_SHORT).show();
        }

        // setRefreshing(false) runs right after the task starts, so the swipe spinner goes away at
        // once. The progress dialog from onPreExecute stays up until onPostExecute.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            public void onRefresh() {

                // Reload history list view contents for current page
                try {
                    if (!loading) new HistoryLoadTask().execute();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // initiate view refresh
                refreshLayout.setRefreshing(false);
            }
        });


        return view;
    }

    //Reloading history when the fragment becomes visible to the user
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){

        //Calling super class method
        super.setUserVisibleHint(isVisibleToUser);

        //Getting current fragment is visible to user or not
        visibleToUser = isVisibleToUser;

        //Checking Current fragment is visible to user, its view exists and no load runs
        if (this.visibleToUser && getView() != null && !loading) {

            //Loading History data from server
            try {
                // The cast requires getParentFragment() to return an ElectricityTabFragment. Any other value
                // throws ClassCastException, which the catch below absorbs after the history load
                // has already started.
                new HistoryLoadTask().execute();
                ((ElectricityTabFragment)this.getParentFragment()).loadBalance();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * This asynchronous task fetches data from model before populating history list view
     */
    public class HistoryLoadTask extends AsyncTask<Void, Void, String> {

        //Fetching bill history
        @Override
        protected String doInBackground(Void... voids) {

            //Calling Api Client
            ApiClient apiClient = new ApiClient(getContext());

            //Checking uid is empty or not
            if (!uid.isEmpty() || uid != null) {

                //getting bill history from server
                response = apiClient.fetchSecureByDevice("eblist");
                // Logs the whole server response at error level.
                Log.e("Integrating", "Response from url: " + response);
            }

            //Returning Response
            return response;
        }

        //Showing on display
        @Override
        protected void onPostExecute(String response) {

            //Calling Super class method
            super.onPostExecute(response);
            loading = false;

            //Processing is Complete Hide the progress dialog
            apiHelper.dismissDialog(progressDialog);

            //Checking response is null or not
            if (response != null) {
                // A body that does not parse, or lacks "DS" or "LST", leaves a null that throws
                // NullPointerException below. The outer catch swallows it: no adapter is set and
                // the empty view is not shown.
                try {

                    //Creating JSONObject
                    JSONObject jsonObject = null;

                    //Passing String towards json object
                    try {
                        // On failure jsonObject stays null, and the next lookup fails into the
                        // outer catch.
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e)
                    {
                        //If any Exception throws show
                        e.printStackTrace();
                    }


                    //Searching Key String with DS
                    JSONObject dataObject = jsonObject.optJSONObject("DS");

                    //Searching key string with LST
                    JSONArray jsonArray = dataObject.optJSONArray("LST");

                    // Cleared here on the UI thread, just before the refill.
                    bills.clear();

                    //setting for loop for getting data from json arrya
                    for (int i = 0; i < jsonArray.length(); i++) {

                        //Object Creation for JSONOBject
                        JSONObject billObject = null;

                        //exception handling adding jsonarray towards jsonobject
                        try {
                            // A non-object element leaves billObject null. The first optString then
                            // aborts the whole loop into the outer catch, and rows already added
                            // are not displayed.
                            billObject = jsonArray.getJSONObject(i);
                        } catch (JSONException e) {

                            //if any exception arrives throw error
                            e.printStackTrace();
                        }

                        //Getting Json data and adding it to string
                        String eid = billObject.optString("EID").toString();

                        // optString returns "" for a missing key, so every field is non-null.
                        String edt = billObject.optString("EDT").toString();

                        String ddt = billObject.optString("DDT").toString();

                        String sno = billObject.optString("SNO").toString();

                        String cnm = billObject.optString("CNM").toString();

                        String cno = billObject.optString("CNO").toString();

                        String eidi = billObject.optString("EIDI").toString();

                        String amt = billObject.optString("AMT").toString();

                        String sch = billObject.optString("SCH").toString();

                        String bam = billObject.optString("BAM").toString();

                        String dnm = billObject.optString("DNM").toString();

                        String snm = billObject.optString("SNM").toString();

                        // Server keys go into setters whose names do not match them, for example
                        // EID into setBankRef and AMT into setTxnId. Keep this pairing in step
                        // with the getters ElectricityListAdapter reads.
                        ReportInfo reportInfo = new ReportInfo();
                        reportInfo.setBankRef(eid);
                        reportInfo.setTxnStatus(edt);
                        reportInfo.setReceiptNo(ddt);
                        reportInfo.setAmountPaid(sno);
                        reportInfo.setBankName(cnm);
                        reportInfo.setTxnRef(cno);
                        reportInfo.setRefundStatus(eidi);
                        reportInfo.setTxnId(amt);
                        reportInfo.setRemarks(sch);
                        reportInfo.setReference(bam);
                        reportInfo.setPaymentMode(dnm);
                        reportInfo.setRefundId(snm);

                        //Adding values towards history list
                        bills.add(reportInfo);

                    }

                    //checking list is in listview or history list
                    if (!bills.isEmpty() && bills.size() >= 0) {
                        emptyView.setVisibility(View.GONE);

                        //checking fragment is attached
                        if (getActivity() != null) {

                            //setting listview for history fragment
                            ElectricityListAdapter adapter = new ElectricityListAdapter(getActivity(), bills);

                            //attaching adapter to the list view
                            listView.setAdapter(adapter);

                            //refreshing list contents
                            adapter.notifyDataSetChanged();

                        }
                    //if listview is empty or history list
                    } else {
                        // Reached only when "LST" exists but has no entries; earlier rows are
                        // dropped.
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setAdapter(null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            // Shown on the UI thread before the fetch. onPostExecute dismisses it first, so parse
            // failures still close it.
            progressDialog = apiHelper.showLoadingDialog(getActivity());
        }
    }
}
