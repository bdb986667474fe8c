/*
 * Shows purchase records for a date range passed in the arguments. onCreateView reads uid and
 * authToken from the "UserId" preferences and fromDate, toDate and account from the arguments. It
 * starts a PurchaseReportTask when both dates are non-empty and, when online, calls
 * MainScreenBinder.init with this root view and uid. The task shows a non-cancellable dialog and
 * requests api=purchaselist with uid, fdt, tdt and ato off the main thread. parseResponse then
 * dismisses the dialog and rebuilds purchaseItems as ContactInfo rows from DS.LST, setting a new
 * PurchaseReportAdapter or showing the no-reports text. Swipe refresh and the refresh text check
 * the network and the dates before repeating the task and the binder call.
 */
package adhoc.app.totalrecharge.End_User;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.adapter.PurchaseReportAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.ContactInfo;
import adhoc.app.totalrecharge.api.MainScreenBinder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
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

public class PurchaseReportFragment extends Fragment{
    View rootView;
    ListView purchaseList;
    TextView noReportsView;
    String response;
    ProgressDialog progressDialog;
    String fromDate, toDate, uid, authToken;
    ApiClient apiClient;
    /**
     * Backs the adapter. It is cleared and refilled only in parseResponse.
     */
    ArrayList<ContactInfo> purchaseItems = new ArrayList<>();
    int account;
    private boolean loading = false;
    private Boolean pending = false;

    public PurchaseReportFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_end_user__purchase_reports,container,false);
        purchaseList = (ListView)rootView.findViewById(R.id.purchaseList);
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refreshLayout);
        noReportsView = (TextView)rootView.findViewById(R.id.noReports);
        // Hidden until a parse finds zero rows.
        noReportsView.setVisibility(View.GONE);
        TextView refreshText = (TextView)rootView.findViewById(R.id.refreshText);

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        uid = sharedPreferences.getString("UID","");
        authToken = sharedPreferences.getString("ATO","");

        apiClient = new ApiClient(getContext());

        Bundle bundle = this.getArguments();
        // The arguments must hold "fromDate" and "toDate" strings, because isEmpty is called on
        // both without a null check.
        fromDate = bundle.getString("fromDate");
        toDate = bundle.getString("toDate");
        account = bundle.getInt("account");

        // An empty date only shows a toast, and the first load skips the network check.
        if (fromDate.isEmpty() || toDate.isEmpty()){
            Toast.makeText(getActivity(),"Please Select the date",Toast.LENGTH_SHORT).show();
        }else{
            try {
                new PurchaseReportTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (apiClient.isNetworkAvailable()){
                    // The same date check as the first load, here placed behind the network check.
                    if (fromDate.isEmpty() || toDate.isEmpty()){
                        Toast.makeText(getActivity(),"Please Select the date", Toast.LENGTH_SHORT).show();
                    }else{
                        try {
                            // The task and the binder call share one try, so if execute throws the
                            // binder call is skipped.
                            new PurchaseReportTask().execute();
                            new MainScreenBinder(getActivity(), rootView, uid).init();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
                // The spinner stops at once, and the task's dialog shows the actual progress.
                refreshLayout.setRefreshing(false);
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the spinner and runs the same steps as a pull-to-refresh.
                refreshLayout.setRefreshing(true);
                if (apiClient.isNetworkAvailable()){
                    if (fromDate.isEmpty() || toDate.isEmpty()){
                        Toast.makeText(getActivity(),"Please Select the date", Toast.LENGTH_SHORT).show();
                    }else{
                        try {
                            new PurchaseReportTask().execute();
                            new MainScreenBinder(getActivity(), rootView, uid).init();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);
            }
        });

        // The binder call runs whether or not the dates are set.
        if(apiClient.isNetworkAvailable()){
            new MainScreenBinder(getActivity(), rootView, uid).init();
        }else{
            Toast.makeText(getActivity(),"Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

        return rootView;
    }

    public class PurchaseReportTask extends AsyncTask<Void,Void,String>{

        @Override
        protected String doInBackground(Void... params) {
            // Runs on the worker thread.
            return fetchPurchases(params);
        }

        protected String fetchPurchases(Void[] params){
            // A separate ApiClient is built for each run.
            ApiClient apiClient = new ApiClient(getContext());
            response = null;
            try{
                // Uri.Builder percent-encodes each value, so a date containing "/" is sent as %2F.
                String url = Uri.parse(apiClient.baseUrl).buildUpon()
                        .appendQueryParameter("api","purchaselist")
                        .appendQueryParameter("uid",uid)
                        .appendQueryParameter("fdt",fromDate)
                        .appendQueryParameter("tdt",toDate)
                        .appendQueryParameter("ato",authToken)
                        .build().toString();
                response = apiClient.httpGetSimple(url);

                Log.e("Integrating","Response from url: "+response);
            }catch (Exception e){
                e.printStackTrace();
            }
            // response is a field, reset above, so a failed request returns null rather than the
            // previous run's body.
            return response;
        }

        @Override
        protected void onPostExecute(String dataFromServer) {
            parseResponse(dataFromServer);
        }

        protected void parseResponse(String result) {
            super.onPostExecute(result);
            try{
                // Dismissed first, so the dialog closes whatever happens to the parsing.
                progressDialog.dismiss();
                // A null result comes from a failed request or a thrown exception and gets the
                // retry toast.
                if (result != null){
                    JSONObject jsonObject = null;

                    try {
                        jsonObject = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The body must contain DS.LST. If it does not, control reaches the outer
                    // catch before the clear, so the old rows stay and no toast appears.
                    JSONObject dataset = jsonObject.optJSONObject("DS");
                    JSONArray purchaseListArray = dataset.optJSONArray("LST");

                    // Cleared here on the main thread, just before the new rows go in, so each
                    // new report replaces the previous rows.
                    purchaseItems.clear();
                    for (int i = 0; i < purchaseListArray.length(); i++) {
                        JSONObject purchaseItem = null;

                        try {
                            purchaseItem = purchaseListArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // optString gives "" for a missing key, so absent fields become empty
                        // strings.
                        String pid = purchaseItem.optString("PID").toString();
                        String amt = purchaseItem.optString("AMT").toString();
                        String cst = purchaseItem.optString("CST").toString();
                        String acc = purchaseItem.optString("ACC").toString();
                        String ima = purchaseItem.optString("IMA").toString();
                        String rem = purchaseItem.optString("REM").toString();
                        String edt = purchaseItem.optString("EDT").toString();
                        String cdt = purchaseItem.optString("CDT").toString();
                        String ddt = purchaseItem.optString("DDT").toString();

                        // The ContactInfo setters act as slots whose names do not match the data.
                        // For example, PID goes into street, AMT into ownerName and CDT into pin,
                        // and the adapter's reader must use the same mapping.
                        ContactInfo contactInfo = new ContactInfo();
                        contactInfo.setStreet(pid);
                        contactInfo.setOwnerName(amt);
                        contactInfo.setLandmark(cst);
                        contactInfo.setCity(rem);
                        contactInfo.setDistrict(acc);
                        contactInfo.setState(edt);
                        contactInfo.setCountry(ddt);
                        contactInfo.setPin(cdt);
                        contactInfo.setLocality(ima);
                        purchaseItems.add(contactInfo);

                    }
                    try {
                        // A new adapter is built on the refilled list for every report.
                        if(!purchaseItems.isEmpty() && purchaseItems.size()>=0){
                            PurchaseReportAdapter adapter = new PurchaseReportAdapter(getActivity(),purchaseItems);
                            purchaseList.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }else{
                            // Zero rows show the no-reports text.
                            noReportsView.setVisibility(View.VISIBLE);
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    // Shown when the request gave no body.
                    Toast.makeText(getActivity(),"Please try again",Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground.
            super.onPreExecute();

            // The dialog cannot be cancelled, so it blocks input until parseResponse dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }
    }
}
