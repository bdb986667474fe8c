/*
 * Shows the purchase records for a date range handed in through the fragment arguments, along with
 * the balance that BalanceLoader fills in. The user id, ato and device id are read once from the
 * "UserId" preferences into fields, and each PurchaseListTask run reads those fields together with
 * fromDate and toDate. A run shows a loading dialog and fetches a JSON reply on a background
 * thread into the shared response field. Back on the UI thread it rebuilds the purchases list and
 * a fresh adapter from that reply. The first load, a swipe and a tap on the refresh text each
 * start a new task with the same arguments.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;
import adhoc.app.totalrecharge.api.ContactInfo;

import adhoc.app.totalrecharge.adapter.PurchaseReportAdapter;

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

public class PurchaseListFragment extends Fragment {
    /**
     * These are set in onCreateView before any task starts. response is written by the background
     * fetch and then returned from it.
     */
    String userId,fromDate,toDate,response,ato,deviceId;
    int account;
    TextView noReportsText;
    /**
     * Holds the rows of the last reply that parsed. populateList clears and refills it.
     */
    ArrayList<ContactInfo> purchases=new ArrayList<ContactInfo>();
    ApiClient apiHelper;
    ListView listView;
    /**
     * Each task's onPreExecute assigns this, and populateList dismisses the dialog through the
     * same field.
     */
    ProgressDialog progressDialog;
    private boolean loading = false;
    private Boolean ready = false;

    // Inflates the report layout and loads the purchase list for the given date range
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fragment__retailer__money__transfer, container, false);
        listView=(ListView)rootView.findViewById(R.id.purchaseList);
        final SwipeRefreshLayout swipeRefreshLayout=(SwipeRefreshLayout)rootView.findViewById(R.id.refreshLayout);
        noReportsText=(TextView)rootView.findViewById(R.id.noReports);
        noReportsText.setVisibility(View.GONE);
        final TextView refreshText=(TextView)rootView.findViewById(R.id.refreshText);
        // Missing keys fall back to empty strings, so the request then carries empty id, ato and
        // device values.
        SharedPreferences sharedPreferences=getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId=sharedPreferences.getString("UID","");
        ato=sharedPreferences.getString("ATO","");
        deviceId=sharedPreferences.getString("DID","");
        apiHelper=new ApiClient(getContext());

        // Precondition: the arguments bundle holds fromDate and toDate strings, because the
        // isEmpty checks below dereference them with no null check.
        Bundle bundle=getArguments();
        fromDate=bundle.getString("fromDate");
        toDate=bundle.getString("toDate");
        account=bundle.getInt("account");

            // The first load skips the network check that the refresh paths make. An empty date
            // only raises a toast and leaves the list empty.
            if (!fromDate.isEmpty() && !toDate.isEmpty()) {
                try {
                    new PurchaseListTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else Toast.makeText(getActivity(), "Please Select the date", Toast.LENGTH_SHORT).show();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(apiHelper.isNetworkAvailable()) {
                    if (!fromDate.isEmpty() && !toDate.isEmpty()) {
                        try {
                            new PurchaseListTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else Toast.makeText(getActivity(), "Please Select the date", Toast.LENGTH_SHORT).show();
                }else Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                    // execute() returns at once, so the swipe spinner stops right away and the
                    // task's progress dialog shows the wait until the reply arrives.
                    swipeRefreshLayout.setRefreshing(false);
            }
        });
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is switched on and then off within this handler, because the task
                // runs asynchronously and shows its own dialog.
                swipeRefreshLayout.setRefreshing(true);
                if(apiHelper.isNetworkAvailable()) {
                    if (!fromDate.isEmpty() && !toDate.isEmpty()) {
                        try {
                            new PurchaseListTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else Toast.makeText(getActivity(), "Please Select the date", Toast.LENGTH_SHORT).show();
                }else Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // The balance views in rootView are refreshed by BalanceLoader, separately from the
        // purchase task.
        if(apiHelper.isNetworkAvailable()) {
            new BalanceLoader(getActivity(),rootView,userId,ato,deviceId).refresh();
        }else Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
        return rootView;
    }
    /**
     * An AsyncTask instance can run only once, so every load creates a new one. onPreExecute shows
     * the dialog, doInBackground calls fetchPurchases off the UI thread, and onPostExecute hands
     * the string to populateList on the UI thread.
     */
    public class PurchaseListTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog=apiHelper.showLoadingDialog(getActivity());
        }

        /**
         * The request sent is baseUrl + apiPath +
         * "purchaselist/<uid>/<fromDate>/<toDate>/<nonce>". The encoded nonce and the encoded
         * device id are passed with it as token and DID.
         */
        protected String fetchPurchases(Void... params) {
            ApiClient client=new ApiClient(getContext());
            // Reset first, so a fetch that throws returns null and not the previous run's reply.
            response=null;
            try {
                Uri.Builder uri=Uri.parse(ApiClient.baseUrl).buildUpon();
                uri.appendQueryParameter("api", "purchaselist");
                uri.appendQueryParameter("uid",userId);
                uri.appendQueryParameter("fdt",fromDate);
                uri.appendQueryParameter("tdt",toDate);
                uri.appendQueryParameter("ato",ato);
                uri.appendQueryParameter("did",deviceId);
                String url=uri.build().toString();
                // The nonce reaches the server twice: as plain digits in the path and, encrypted,
                // as the token.
                Long nonce=ApiClient.generateNonce(12);
                String nonceText=String.valueOf(nonce);
                // Newlines are stripped so that each encrypted value reaches httpGet as a single
                // line.
                String token=client.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n","");
                String DID=client.rsaEncrypt(deviceId).replaceAll("\n","");
                // The path parts are joined without escaping, so the date strings go into the URL
                // exactly as they came from the arguments.
                response=client.httpGet(ApiClient.baseUrl+ApiClient.apiPath+"purchaselist/"+userId+"/"+fromDate+"/"+toDate+"/"+nonceText,token,DID);
                Log.e("Integrating", "Response from url: " + response);
            } catch (Exception e) {
                // Any failure here leaves response null, which populateList treats as a failed
                // fetch.
                e.printStackTrace();
            }
            return response;
        }

        protected void populateList(String string) {
            super.onPostExecute(string);
            apiHelper.dismissDialog(progressDialog);
            try {
                // A null response (a failed fetch) keeps the rows shown and tells the user.
                if (string != null) {
                    JSONObject json=null;
                    try
                    {
                        // On malformed JSON, json stays null and the next line throws. The outer
                        // catch then ends the update and the old rows stay shown.
                        json =new JSONObject(string);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // The expected shape is {"DS":{"LST":[...]}}. A reply without DS throws here
                    // before the list is cleared. One without LST throws at the loop, after the
                    // clear.
                    JSONObject dataObject=json.optJSONObject("DS");
                    JSONArray jsonArray=dataObject.optJSONArray("LST");

                    // Emptied here on the UI thread, just before the new rows are added.
                    purchases.clear();
                    for (int n = 0; n < jsonArray.length ();n++)
                    {
                        JSONObject purchaseObject=null;
                        try
                        {
                            // If an element is not an object, purchaseObject stays null and the
                            // optString calls below throw, which ends the update.
                            purchaseObject=jsonArray.getJSONObject(n);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        // optString returns an empty string for a missing key, so a row with
                        // absent fields still becomes a ContactInfo with blank values.
                        String PID=purchaseObject.optString("PID").toString();
                        String AMT=purchaseObject.optString("AMT").toString();
                        String CST=purchaseObject.optString("CST").toString();
                        String ACC=purchaseObject.optString("ACC").toString();
                        String IMA=purchaseObject.optString("IMA").toString();
                        String REM=purchaseObject.optString("REM").toString();
                        String EDT=purchaseObject.optString("EDT").toString();
                        String CDT=purchaseObject.optString("CDT").toString();
                        String DDT=purchaseObject.optString("DDT").toString();


                        // Each array element becomes one row, in the order the server listed them.
                        ContactInfo info=new ContactInfo();
                        info.setPid(PID);
                        info.setAmt(AMT);
                        info.setCst(CST);
                        info.setRem(REM);
                        info.setAcc(ACC);
                        info.setEdt(EDT);
                        info.setDdt(DDT);
                        info.setCdt(CDT);
                        info.setIma(IMA);
                        purchases.add(info);

                    }
                    try {
                        // An empty result only reveals the no-reports text. Otherwise the text is
                        // hidden and a new adapter over the refilled list replaces the old one.
                        if (!purchases.isEmpty()&&purchases.size()>=0){
                                noReportsText.setVisibility(View.GONE);
                                PurchaseReportAdapter adapter=new PurchaseReportAdapter(getActivity(), purchases);
                                listView.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                            }else noReportsText.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else Toast.makeText(listView.getContext(), "Please try again", Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        protected String doInBackground(Void... params) {
            return fetchPurchases(params);
        }

        @Override
        protected void onPostExecute(String s) {
            populateList(s);
        }
    }
}
