/*
 * Shows the retailer's balances and reloads them on open, on a swipe, or when the refresh text is
 * tapped. Each load starts two requests. BalanceFetchTask runs a signed GET in the background and
 * writes the main, special and pending amounts into three TextViews. A BalanceLoader built on the
 * same root view is also asked to refresh. The credentials read from the "UserId" preferences are
 * stored in fields before either request starts, because the task reads deviceId from them.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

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
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView is kept in a field because loadBalance() hands it to BalanceLoader, and
        // BalanceFetchTask takes its context and preferences from it.
        rootView = inflater.inflate(R.layout.fragment_show_balnce_retailer, container,false);


        mainBalanceView =(TextView) rootView.findViewById(R.id.mainBalanceAmount);
        specialBalanceView =(TextView) rootView.findViewById(R.id.specialBalanceAmount);
        pendingBalanceView =(TextView) rootView.findViewById(R.id.pendingBalanceAmount);
        mainBalLabel=(TextView)rootView.findViewById(R.id.mainBal);
        specialBalLabel=(TextView)rootView.findViewById(R.id.splBal);

        TextView textScrolling =(TextView) rootView.findViewById(R.id.textScrolling);
        // Marquee-ellipsized text only scrolls while its view is selected or focused, so selecting
        // it here starts the scrolling without focus.
        textScrolling.setSelected(true);
        final TextView refreshText =(TextView) rootView.findViewById(R.id.refreshText);

        swipeRefresh =(SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);

        // Missing keys fall back to "" rather than null, so userId, authToken and deviceId are
        // never null after this point.
        SharedPreferences shared = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);

        apiHelper =new ApiClient(getContext());

        userId =shared.getString("UID","");
        authToken =shared.getString("ATO", "");
        deviceId =shared.getString("DID", "");

        // The network is checked again before each of the two requests, but the toast is shown
        // only for the first check, so one offline attempt gives a single message.
        if(apiHelper.isNetworkAvailable()) {
            try{
                // An AsyncTask instance can run only once, so every load creates a new
                // BalanceFetchTask instead of reusing one.
                new BalanceFetchTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

        if(apiHelper.isNetworkAvailable()){
            try {
                loadBalance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                if(apiHelper.isNetworkAvailable()) {

                    try {
                        new BalanceFetchTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }

                if(apiHelper.isNetworkAvailable()){
                    loadBalance();
                }
                // This runs as soon as both requests have been started, not when they finish, so
                // the spinner clears before any balance arrives.
                swipeRefresh.setRefreshing(false);
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indicator is turned on and then off in the same click handler, before either
                // request has returned.
                swipeRefresh.setRefreshing(true);

                if(apiHelper.isNetworkAvailable()) {

                    try {
                        new BalanceFetchTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }

                if(apiHelper.isNetworkAvailable()){
                    loadBalance();
                }
                swipeRefresh.setRefreshing(false);
            }
        });

        return rootView;
    }

    public void loadBalance() {
        // A new BalanceLoader is built on each call with the current credentials and rootView, so
        // no loader state carries over between refreshes.
        BalanceLoader loadBalance =new BalanceLoader(getActivity(), rootView, userId, authToken, deviceId);
        loadBalance.refresh();
    }

    /**
     * doInBackground builds and sends the request off the UI thread. onPostExecute then passes the
     * raw response string to showBalances on the UI thread.
     */
    public class BalanceFetchTask extends AsyncTask<Void, Void, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        protected String doInBackground(Void... params) {

            // The view's context, not getActivity(): the fragment may be detached by now.
            ApiClient apiClient = new ApiClient(rootView.getContext());

            // The user id is read again from preferences here instead of using the userId field.
            // If it is empty, no request is sent and the method returns whatever the response
            // field already holds, which is null before the first successful call.
            SharedPreferences shared = rootView.getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);

            String apiUrl = "mybal";
            String UserId = shared.getString("UID", "");

            if (UserId != null && !UserId.isEmpty()) {
                Long nonce = ApiClient.generateNonce(12);

                // The nonce and the device id are each passed through rsaEncrypt and stripped of
                // line breaks before they are handed to httpGet as the two extra values.
                String iSecretKey = apiClient.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", "");
                String iDeviceId = apiClient.rsaEncrypt(deviceId).replaceAll("\n", "");

                // The plain nonce and device id also go into the path. For example, user "42",
                // device "d1" and nonce n give baseUrl + apiPath + "/mybal/42/d1/n".
                response = apiClient.httpGet(ApiClient.baseUrl + ApiClient.apiPath + "/"+ apiUrl + "/" + UserId + "/" + deviceId + "/" + nonce, iSecretKey, iDeviceId);

                Log.e("Integrating", "Response from url: " + response);
            }
            return response;
        }

        /**
         * Expects a body shaped {"DS":{"LST":[{...}]}} and takes the "MBA", "SBA" and "PAM"
         * strings from each list entry. If the text does not parse, or "DS" or "LST" is absent, a
         * NullPointerException follows and is caught by the outer catch. In that case the three
         * views keep their old text.
         */
        protected void showBalances(String result) {
            super.onPostExecute(result);

            if(result != null) {

                try {
                    JSONObject output = null;
                    try {
                        output = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject dataSet = output.optJSONObject("DS");
                    JSONArray balanceList = dataSet.optJSONArray("LST");

                    // Each entry overwrites the three balance fields, so with several entries the
                    // values of the last one are shown. With an empty list the views are set to
                    // whatever the fields held from the previous fetch.
                    for (int j = 0; j < balanceList.length(); j++) {
                        JSONObject entry = null;
                        try {
                            entry = balanceList.getJSONObject(j);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String accountName = entry.optString("ANM").toString();
                        String accountNumber = entry.optString("ANO").toString();
                        mainBalance = entry.optString("MBA").toString();
                        specialBalance = entry.optString("SBA").toString();
                        String retailerNumber = entry.optString("RNO").toString();

                        pendingBalance = entry.optString("PAM").toString();
                    }
                    mainBalanceView.setText(mainBalance);
                    specialBalanceView.setText(specialBalance);
                    pendingBalanceView.setText(pendingBalance);

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            showBalances(result);
        }
    }

    TextView mainBalanceView;
    TextView specialBalanceView;
    TextView pendingBalanceView;
    TextView mainBalLabel;
    TextView specialBalLabel;

    /**
     * These fields hold the last values parsed and stay set between fetches. They are what the
     * views show when a later list has no entries.
     */
    String mainBalance;
    String specialBalance;
    String pendingBalance;
    String response;
    String userId;
    String authToken;
    String deviceId;

    ApiClient apiHelper;

    View rootView;
    SwipeRefreshLayout swipeRefresh;
}
