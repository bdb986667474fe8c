/*
 * Lists the user's past recharges as PaymentDetails rows in a ListView, with an empty-text view
 * when none come back. View creation, the pager's visibility callback and swipe refresh each start
 * a RechargeLoader, guarded by the shared loading flag. The loader shows a progress dialog and
 * fetches the drl listing with the UID and ATO values from the "UserId" preferences. Then, on the
 * UI thread, it refills the recharges list and binds a new MobileListAdapter. Each trigger also
 * asks the parent fragment to reload the balance; depending on the path, it casts the parent to
 * DthTabFragment or to DthMainFragment.
 */
package adhoc.app.totalrecharge.End_User;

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

import adhoc.app.totalrecharge.DthMainFragment;
import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.adapter.MobileListAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.PaymentDetails;

public class DthRechargeHistoryFragment extends android.support.v4.app.Fragment {

    ListView rechargeList;
    /**
     * Replaced by a new adapter over the recharges list on each non-empty load.
     */
    MobileListAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    /**
     * response is a field kept across loads. doInBackground writes it only when userId is
     * non-empty; otherwise the method returns what the previous load left, which is null on the
     * first run.
     */
    String userId,response,ato;
    /**
     * One instance for the fragment's life, cleared and refilled in place by each load.
     */
    ArrayList<PaymentDetails> recharges= new ArrayList<>();
    ApiClient network;
    ProgressDialog progressDialog;
    /** True while a RechargeLoader runs: set in its onPreExecute and cleared in its onPostExecute. */
    private boolean loading = false;
    TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_enduser__dth_recharge_history, container, false);
        rechargeList = (ListView)view.findViewById(R.id.dthRechargeListview);
        emptyView= (TextView)view.findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresh);
        network = new ApiClient(getContext());
        SharedPreferences sp = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = sp.getString("UID","");
        ato = sp.getString("ATO", "");

        // Requires getParentFragment() to return a DthTabFragment. The balance load runs before the network check,
        // so it is requested even when offline.
        DthTabFragment parentFragment = (DthTabFragment) getParentFragment();
        parentFragment.loadBalance();
        if (network.isNetworkAvailable()) {
            if (!loading) {
                try {
                    RechargeLoader loader = new RechargeLoader();
                    loader.execute();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        else {
            Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();

        }
        final ArrayList<PaymentDetails> add=new ArrayList<>();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (network.isNetworkAvailable()) {
                    // Swipe refresh fetches only while no load runs; otherwise a swipe just clears
                    // the indicator.
                    if (!loading) {
                        try {
                            RechargeLoader loader = new RechargeLoader();
                            loader.execute();
                            // This path casts getParentFragment() to DthMainFragment, while creation and
                            // visibility cast it to DthTabFragment. A mismatch here is caught
                            // below and only logged.
                            DthMainFragment parentFragment = (DthMainFragment) getParentFragment();
                            parentFragment.loadBalance();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();

                }
                // Cleared on every path; the progress dialog, not the indicator, shows the load
                // itself.
                refreshLayout.setRefreshing(false);
            }
        });

        return view;

    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Skipped while a load runs, so view creation and the pager do not start two loads.
            // This block has no try, so a parent of the wrong type throws.
            if (getView() != null && !loading) {
                RechargeLoader loader = new RechargeLoader();
                loader.execute();
                DthTabFragment parentFragment = (DthTabFragment) getParentFragment();
                parentFragment.loadBalance();
            }
        }
    }
    /**
     * Fetches on a background thread and parses on the UI thread. It reads the enclosing
     * fragment's userId, ato and views, so it must start only after onCreateView has set them.
     */
    public class RechargeLoader extends AsyncTask<Void,Void,String> {

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Any exception from the request is logged, and the method then returns the
                // current value of the response field.
                ApiClient apiClient = new ApiClient(getContext());

                // With no stored UID, no request is sent.
                if (userId != null && !userId.isEmpty()) {
                    response = apiClient.httpGetSimple(ApiClient.baseUrl + "?api=drl&uid=" + userId + "&ato=" + ato);
                    Log.e("Integrating", "Response from url: " + response);

                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs during execute() on the UI thread, so a trigger that follows right
            // after already sees the flag set.
            loading = true;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Cleared before anything below can throw, so a failed parse never keeps later loads
            // from starting.
            loading = false;
            try {
                progressDialog.dismiss();
                // On a null response the dialog is still dismissed, and the list and empty view
                // keep their previous state.
                if(s!=null) {
                    JSONObject rootObj = null;
                    try {
                        rootObj = new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A body that is not JSON, or one without DS or LST, throws here before
                    // recharges is cleared, so the previous rows remain.
                    JSONObject dsObj = rootObj.optJSONObject("DS");
                    JSONArray lstObj = dsObj.optJSONArray("LST");
                    // Cleared here on the UI thread, which the list's adapter reads, just before
                    // the refill, so a reload does not append to the previous entries.
                    recharges.clear();

                                /*JSON ARRAY*/

                    for (int i = 0; i < lstObj.length(); i++) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = lstObj.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Each key feeds the setter on the matching row below: for example, AMT
                        // ends up in setDate and ORA in setAmount. optString gives an empty string
                        // for an absent key.
                        String orderId = jsonObject.optString("RID").toString();
                        String currency = jsonObject.optString("RNO").toString();
                        String date = jsonObject.optString("AMT").toString();
                        String provider = jsonObject.optString("RES").toString();
                        String mode = jsonObject.optString("TID").toString();
                        String amount = jsonObject.optString("ORA").toString();
                        String transactionId = jsonObject.optString("OID").toString();
                        String status = jsonObject.optString("OPE").toString();
                        String time = jsonObject.optString("CLO").toString();
                        String label = jsonObject.optString("SID").toString();
                        String receipt = jsonObject.optString("SNM").toString();
                        String reference = jsonObject.optString("CDT").toString();
                        String name = jsonObject.optString("EDT").toString();
                        String message = jsonObject.optString("RTN").toString();


                        PaymentDetails item = new PaymentDetails();
                        item.setOrderId(orderId);
                        item.setCurrency(currency);
                        item.setDate(date);
                        item.setProvider(provider);
                        item.setMode(mode);
                        item.setAmount(amount);
                        item.setTransactionId(transactionId);
                        item.setStatus(status);
                        item.setTime(time);
                        item.setLabel(label);
                        item.setReceipt(receipt);
                        item.setReference(reference);
                        item.setName(name);
                        item.setMessage(message);
                        recharges.add(item);

                    }
                    // Only the isEmpty test decides this branch. On an empty result only the empty
                    // view is shown, and the adapter bound by an earlier load is not unbound here.
                    if(recharges.isEmpty() || recharges.size()<0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    else {
                        emptyView.setVisibility(View.GONE);
                        if (getActivity() != null) {
                            // A new adapter is bound on each load; binding is skipped while getActivity()
                            // returns null.
                            adapter = new MobileListAdapter(getActivity(), recharges);
                            rechargeList.setAdapter(adapter);

                        }
                    }
                }

            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
