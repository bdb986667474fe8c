/*
 * Shows the user's electricity bill payment history as a list and reloads it on creation, on
 * swipe-down and each time the pager makes the page visible. LoadHistoryTask fetches a JSON report
 * for the stored uid and ATO code off the UI thread. Back on the UI thread, it parses DS.LST into
 * ReportInfo rows held in records, then either binds a fresh ElectricityListAdapter or shows the
 * empty view. The isLoading flag is set in onPreExecute and cleared when results arrive, so the
 * creation and visibility paths don't start a second task meanwhile. The fragment must sit inside
 * ElectricityTabFragment, whose loadBalance it calls through getParentFragment.
 */
package adhoc.app.totalrecharge.End_User;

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

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.adapter.ElectricityListAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.ReportInfo;

/**
 * A {@link Fragment} subclass.
 */
public class ElectricityHistoryFragment extends Fragment {

    ListView historyList;
    TextView emptyView;
    /**
     * Shared between loads: each successful parse clears and refills this same list, which is also
     * the list handed to the adapter.
     */
    ArrayList<ReportInfo> records = new ArrayList<ReportInfo>();
    /**
     * response is a field, so fetchHistory returns the last stored reply when uid is empty and no
     * request is made; before any reply it is null.
     */
    String response,uid,atoCode;
    ProgressDialog progressDialog;
    ApiClient networkHelper;
    SwipeRefreshLayout refreshLayout;
    /** True while a LoadHistoryTask runs. */
    private boolean isLoading = false;
    /**
     * Last value passed to setUserVisibleHint; only read inside that method.
     */
    private Boolean isVisibleToUser = false;



    public ElectricityHistoryFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_end_user__electricity_recharge_history,
                container, false);

        historyList = (ListView) view.findViewById(R.id.electricityRechargeList);
        emptyView = (TextView) view.findViewById(R.id.emptyRechargeHistory);
        // Hidden until a load finishes with no rows.
        emptyView.setVisibility(View.GONE);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);

        SharedPreferences settings = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        uid = settings.getString("UID", "");
        atoCode = settings.getString("ATO", "");
        networkHelper = new ApiClient(getContext());
        ((ElectricityTabFragment)getParentFragment()).loadBalance();

        if(networkHelper.isNetworkAvailable()){
            // isLoading outlives a view recreation, so a task still running from an earlier view
            // keeps a second one from starting here.
            if(!isLoading)
            {
                try {
                    new LoadHistoryTask().execute();
                    }
                    catch (Exception e){
                    e.printStackTrace();
                 }
            }

        }
        else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    // The swipe path starts a task without checking isLoading or the network.
                    new LoadHistoryTask().execute();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                // Cleared straight after execute: the swipe spinner stops at once, and the
                // blocking dialog from onPreExecute shows the load instead.
                refreshLayout.setRefreshing(false);

            }
        });

        return view;
    }


    /**
     * The pager calls this as the page becomes current or leaves. Each switch to visible reloads
     * the history and balance once the view exists, unless a load is running. Failures are caught
     * and printed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;

        // getView() is null if the pager sets the hint before onCreateView; the first load then
        // happens in onCreateView instead.
        if (this.isVisibleToUser && getView() != null && !isLoading) {
            try {
                new LoadHistoryTask().execute();
                ((ElectricityTabFragment)getParentFragment()).loadBalance();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * onPreExecute raises isLoading and shows a non-cancelable dialog, doInBackground runs
     * fetchHistory on a worker thread, and onPostExecute hands the string to populateHistory on
     * the UI thread.
     */
    public class LoadHistoryTask extends AsyncTask<Void, Void, String> {

        protected String fetchHistory(Void... args) {

            ApiClient networkHelper = new ApiClient(getContext());
            if(uid!=null && !uid.isEmpty()){
                // The query is built by concatenation, so uid and atoCode go into the URL
                // unencoded, e.g. ...?api=eblist&uid=42&ato=X.
                String url = ApiClient.baseUrl+"?api=eblist&uid="+uid+"&ato="+atoCode;
                response = networkHelper.httpGetSimple(url);
                Log.e("Integrating", "Response from url: " + response);

            }

            return response;
        }

        protected void populateHistory(String result) {
            // AsyncTask's own onPostExecute does nothing; populateHistory is reached only from the
            // override below.
            super.onPostExecute(result);
            isLoading = false;
            progressDialog.dismiss();
            // A null result leaves the list and the empty view as they were; only the dialog and
            // the flag are reset.
            if(result!=null) {
                try {

                    JSONObject json=null;
                    try {

                        json = new JSONObject(result);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // The expected shape is {"DS":{"LST":[{...},...]}}. A missing DS or LST, or a
                    // reply that failed to parse, throws inside the outer try before
                    // records.clear(), so the old rows stay on screen.
                    JSONObject root = json.optJSONObject("DS");
                    JSONArray jsonArray = root.optJSONArray("LST");
                    // Emptied here on the UI thread, just before the refill, so a reload replaces
                    // the rows.
                    records.clear();
                    for(int i=0; i<jsonArray.length(); i++) {

                        JSONObject jsonobject = null;

                        try {
                            jsonobject = jsonArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // optString gives an empty string for a missing key, so an absent field
                        // becomes empty instead of failing the row.
                        String eid = jsonobject.optString("EID").toString();
                        String edt = jsonobject.optString("EDT").toString();
                        String ddt = jsonobject.optString("DDT").toString();
                        String sno = jsonobject.optString("SNO").toString();
                        String cnm = jsonobject.optString("CNM").toString();
                        String cno = jsonobject.optString("CNO").toString();
                        String eidi = jsonobject.optString("EIDI").toString();
                        String amt = jsonobject.optString("AMT").toString();
                        String sch = jsonobject.optString("SCH").toString();
                        String bam = jsonobject.optString("BAM").toString();
                        String dnm = jsonobject.optString("DNM").toString();
                        String snm = jsonobject.optString("SNM").toString();

                        // Each key is stored under the setter paired with it here, e.g. AMT via
                        // setTxnId, and the adapter receives these objects.
                        ReportInfo report = new ReportInfo();
                        report.setBankRef(eid);
                        report.setTxnStatus(edt);
                        report.setReceiptNo(ddt);
                        report.setAmountPaid(sno);
                        report.setBankName(cnm);
                        report.setTxnRef(cno);
                        report.setRefundStatus(eidi);
                        report.setTxnId(amt);
                        report.setRemarks(sch);
                        report.setReference(bam);
                        report.setPaymentMode(dnm);
                        report.setRefundId(snm);

                        records.add(report);
                    }

                    // An LST with zero entries leaves records empty and shows emptyView. Otherwise
                    // a new adapter is bound, but only while the fragment is attached, since
                    // getActivity() is null after detach.
                    if (!records.isEmpty() && records.size() >= 0) {
                        emptyView.setVisibility(View.GONE);
                        if(getActivity()!=null) {
                            ElectricityListAdapter adapter = new ElectricityListAdapter(getActivity(), records);
                            historyList.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }



                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isLoading = true;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... args) {
            return fetchHistory(args);
        }

        @Override
        protected void onPostExecute(String results) {
            populateHistory(results);

        }
    }




}
