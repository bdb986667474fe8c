/*
 * Shows the user's postpaid recharges, fetched by a LoadRechargeTask through
 * ApiClient.fetchSecureByDevice("prl"). A load starts on view creation, on swipe to refresh, and
 * when the fragment becomes visible to the user. The loading flag, set in onPreExecute and cleared
 * in onPostExecute, keeps those triggers from starting a second task while one runs. onPostExecute
 * parses the DS.LST rows into BillingInfo objects held in recharges, then shows either the list or
 * the empty view. Session values are read from the "UserId" preferences in onCreateView, before
 * any task started from there uses them.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.adapter.PostpaidListAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BillingInfo;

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

public class PostpaidRechargeListFragment extends android.support.v4.app.Fragment {

    ListView rechargeList;
    TextView emptyView;
    PostpaidListAdapter rechargeAdapter;

    /**
     * Written on the background thread in doInBackground; it is returned from there and reaches
     * onPostExecute as its result.
     */
    String response;
    String uid, ato, did;
    ApiClient apiHelper;
    SwipeRefreshLayout refreshLayout;
    ProgressDialog progressDialog;

    ArrayList<BillingInfo> recharges = new ArrayList<BillingInfo>();

    /**
     * True while a LoadRechargeTask runs. Meanwhile view creation, swipe refresh and the
     * visibility callback skip starting their own load.
     */
    private boolean loading = false;

    // Inflates the list layout and starts loading the recharges
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fragment__postpaid__recharge__list, container, false);

        rechargeList = (ListView) rootView.findViewById(R.id.postPaidRechargeList);
        emptyView = (TextView) rootView.findViewById(R.id.emptyList);
        emptyView.setVisibility(View.GONE);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);

        // Session values default to "" when not stored; doInBackground reads uid from these
        // fields.
        apiHelper = new ApiClient(getContext());
        SharedPreferences preferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        uid = preferences.getString("UID", "");
        ato = preferences.getString("ATO", "");
        did = preferences.getString("DID", "");

        if(apiHelper.isNetworkAvailable()){
            if (!loading) {
                try {
                    new LoadRechargeTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(apiHelper.isNetworkAvailable()){
                    if (!loading) {
                        try {
                            new LoadRechargeTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                // The swipe spinner is stopped at once; the progress dialog from onPreExecute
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

            if(getView() != null && !loading) {
                try {
                    ((PostpaidMainFragment) getParentFragment()).loadBalance();
                    new LoadRechargeTask().execute();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            } else if (getView() == null) {
                loading = false;
            }
        }
    }

    public class LoadRechargeTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            // A fresh ApiClient is built for the background call, separate from apiHelper, which
            // the UI-thread steps use.
            ApiClient api = new ApiClient(getContext());

            if (!uid.isEmpty() || uid != null) {
                response = api.fetchSecureByDevice("prl");
                Log.e("Integrating", "Response from url: " + response);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // loading is cleared before any parsing, so a later refresh can start even if parsing
            // below fails.
            loading = false;

            apiHelper.dismissDialog(progressDialog);

            // A null result changes nothing: the list and empty view keep their previous state.
            if (result != null) {
                try {
                    JSONObject root = null;
                    try {
                        // A body that is not JSON leaves root null; the next line then throws into
                        // the outer catch, so the list keeps its earlier rows.
                        root = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject dataObject = root.optJSONObject("DS");

                    JSONArray dataArray = dataObject.optJSONArray("LST");
                    // Clearing before refilling makes each parsed response replace the earlier
                    // rows instead of adding to them.
                    recharges.clear();

                    for (int i = 0; i < dataArray.length(); i++) {

                        JSONObject obj = null;
                        try {
                            obj = dataArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // optString gives "" for a missing key, so absent fields become empty
                        // strings instead of throwing.
                        String rid = obj.optString("RID").toString();
                        String rno = obj.optString("RNO").toString();
                        String amt = obj.optString("AMT").toString();
                        String res = obj.optString("RES").toString();
                        String tid = obj.optString("TID").toString();
                        String ora = obj.optString("ORA").toString();
                        String oid = obj.optString("OID").toString();
                        String ope = obj.optString("OPE").toString();
                        String clo = obj.optString("CLO").toString();
                        String sid = obj.optString("SID").toString();
                        String snm = obj.optString("SNM").toString();
                        String cdt = obj.optString("CDT").toString();
                        String edt = obj.optString("EDT").toString();

                        // Server fields are kept in BillingInfo setters with unrelated names, such
                        // as AMT in address, OPE in email and EDT in title. Whatever reads these
                        // objects must use the same pairing.
                        BillingInfo info = new BillingInfo();

                        info.setAccountNumber(rid);
                        info.setPhone(rno);
                        info.setAddress(amt);
                        info.setRemark(res);
                        info.setState(tid);
                        info.setCustomerName(oid);
                        info.setEmail(ope);
                        info.setCity(clo);
                        info.setPin(sid);
                        info.setCountry(snm);
                        info.setLandmark(cdt);
                        info.setTitle(edt);

                        recharges.add(info);
                    }

                    if (!recharges.isEmpty() && recharges.size() >= 0) {
                        emptyView.setVisibility(View.GONE);
                        // The adapter is built only while the fragment is attached, since
                        // getActivity supplies its context.
                        if (getActivity() != null) {
                            rechargeAdapter = new PostpaidListAdapter(getActivity(), recharges);
                            rechargeList.setAdapter(rechargeAdapter);
                        }
                    } else {
                        // Shown when the parsed list has no entries; earlier rows are dropped.
                        emptyView.setVisibility(View.VISIBLE);
                        rechargeList.setAdapter(null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The flag is set before the dialog appears, so triggers arriving during the load see
            // it and skip.
            loading = true;
            progressDialog = apiHelper.showLoadingDialog(getActivity());
        }
    }
}
