/*
 * Shows the user's main balance, fetched from the server, above a scrolling line of text, and
 * binds the rest of the screen through MainScreenBinder. A refresh happens on view creation, on
 * swipe and on a tap of the refresh text. Each refresh starts a BalanceTask and calls loadBalance
 * when the network is available. There is no loading flag, so each trigger starts its own task
 * with its own dialog. BalanceTask reads the UID again from the "UserId" preferences, requests the
 * mybal listing, and writes MBA from the last LST entry into balanceAmount.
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
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.MainScreenBinder;

public class ShowBalanceFragment extends android.support.v4.app.Fragment {


    View rootView;
    /**
     * BalanceTask fills the balance fields from the LST entries, and only mainBalance is shown.
     * response persists from one task to the next.
     */
    String mainBalance,subBalance,pendingAmount,response,userId,ato;
    TextView balanceLabel,balanceAmount;
    ProgressDialog progressDialog;
    SwipeRefreshLayout refreshLayout;
    ApiClient network;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_end_user__show_balance, container, false);
        balanceAmount= (TextView)rootView.findViewById(R.id.mainBalanceAmount);
        balanceLabel= (TextView)rootView.findViewById(R.id.mainBal);

        TextView marqueeText = (TextView)rootView.findViewById(R.id.textScrolling);
        // A marquee TextView scrolls only while it is selected.
        marqueeText.setSelected(true);
        TextView refreshText = (TextView)rootView.findViewById(R.id.refreshText);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refreshLayout);

        SharedPreferences sp = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        network=new ApiClient(getContext());
        userId = sp.getString("UID","");
        ato= sp.getString("ATO","");

        if(network.isNetworkAvailable()) {
            try {
                new BalanceTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }
        // This repeats the same network check as above; offline, only the toast from the first
        // branch appears.
        if(network.isNetworkAvailable()){
            try {
                loadBalance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (network.isNetworkAvailable()) {
                    try {
                        new BalanceTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                if (network.isNetworkAvailable()) {
                    loadBalance();
                }
                refreshLayout.setRefreshing(false);
            }
        });
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indicator is set and cleared within the same call; the progress dialog is
                // what covers the load.
                refreshLayout.setRefreshing(true);
                if (network.isNetworkAvailable()) {
                    try {
                        new BalanceTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                if (network.isNetworkAvailable()) {
                    loadBalance();
                }
                refreshLayout.setRefreshing(false);
            }
        });
        return rootView;
    }

    /**
     * Builds a new MainScreenBinder over this root view on every call, so rootView and userId must
     * already be set by onCreateView.
     */
    public void loadBalance(){

        new MainScreenBinder(getActivity(),rootView,userId).init();
    }
    public class BalanceTask extends AsyncTask<Void,Void,String> {

        @Override
        protected String doInBackground(Void... voids) {


            ApiClient apiClient = new ApiClient(getActivity());
            // Reads UID afresh instead of using the userId field; ato still comes from the field.
            SharedPreferences prefs = getActivity().getSharedPreferences("UserId",Context.MODE_PRIVATE);
            String uid = prefs.getString("UID","");
            if (!uid.isEmpty() || uid != null) {
                response = apiClient.httpGetSimple(ApiClient.baseUrl + "?api=mybal&uid=" + uid+"&ato="+ato);
                Log.e("Integrating", "Response from url: " + response);

            }
            return response;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            if(result!=null)
            {
                try {
                    progressDialog.dismiss();
                    JSONObject rootObj = null;
                    try {
                        rootObj = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A body that is not JSON, or one without DS or LST, throws into the catch
                    // below, and the balance text keeps its old value.
                    JSONObject dsObj = rootObj.optJSONObject("DS");
                    JSONArray lstObj = dsObj.optJSONArray("LST");

                                /*JSON ARRAY*/

                    for (int i = 0; i < lstObj.length(); i++) {
                        JSONObject jsonObject=null;
                        try {
                            jsonObject = lstObj.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String anm= jsonObject.optString("ANM").toString();
                        String ano= jsonObject.optString("ANO").toString();
                        mainBalance = jsonObject.optString("MBA").toString();
                        subBalance = jsonObject.optString("SBA").toString();
                        String rno= jsonObject.optString("RNO").toString();
                        pendingAmount= jsonObject.optString("PAM").toString();
                    }

                    balanceAmount.setText(mainBalance);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }



}
