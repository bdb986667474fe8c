/*
 * Looks up status records for a number the user types and shows the balance through BalanceLoader.
 * The user id, ato, login name and device id come from the "UserId" preferences. The typed number
 * is kept in a field so that swipe and refresh-text reloads repeat the last lookup. Each
 * RetailerStatusTask shows a loading dialog and fetches a JSON reply in the background into the
 * shared response field. Back on the UI thread it rebuilds the statuses list, a new
 * RetailerStatusAdapter and the empty-list text. A refresh made before any lookup only asks for a
 * number.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;
import adhoc.app.totalrecharge.api.TariffInfo;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetailerStatusFragment extends Fragment{
    /**
     * number is null until the button is first pressed, and the refresh paths check for that
     * before they start a task.
     */
    String  userId,response, number,ato,loginName,deviceId;
    Button getStatusButton;
    EditText numberInput;
    ListView statusListView;
    View rootView;
    TextView emptyListText;
    /**
     * Holds the rows of the last reply that parsed. populateList clears and refills it.
     */
    ArrayList<TariffInfo> statuses = new ArrayList<TariffInfo>();
    RetailerStatusAdapter statusAdapter;
    ApiClient apiHelper;
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_fragment__retailer__status, container, false);
        numberInput = (EditText) rootView.findViewById(R.id.retailer_status);
        getStatusButton = (Button) rootView.findViewById(R.id.getRetailerStatus);
        statusListView = (ListView) rootView.findViewById(R.id.statusListview);
        final SwipeRefreshLayout swipeRefreshLayout=(SwipeRefreshLayout)rootView.findViewById(R.id.refreshLayout);
        TextView refreshText=(TextView)rootView.findViewById(R.id.refreshText);

        emptyListText=(TextView)rootView.findViewById(R.id.emptyList);
        emptyListText.setVisibility(View.GONE);
        // Missing preference keys fall back to empty strings.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = sharedPreferences.getString("UID", "");
        ato=sharedPreferences.getString("ATO","");
        loginName=sharedPreferences.getString("LNM","");
        apiHelper=new ApiClient(getContext());

        userId = sharedPreferences.getString("UID", "");
        deviceId=sharedPreferences.getString("DID","");

        getStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is captured at click time. Later edits to the field only reach
                // refreshes after the button is pressed again.
                number = numberInput.getText().toString();
                if(apiHelper.isNetworkAvailable()){
                    if (!number.isEmpty()) {
                        try {
                            new RetailerStatusTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else Toast.makeText(getActivity(), "Please Enter Number", Toast.LENGTH_SHORT).show();
                }else Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
            }
        });
        // Without a network the balance is simply not loaded, and no toast is shown here.
        if(apiHelper.isNetworkAvailable()) {
            try {
                loadBalance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(apiHelper.isNetworkAvailable()){
                    // The null check is needed because only the button listener assigns number.
                    if (number != null && !number.isEmpty()) {
                        try {
                            new RetailerStatusTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else Toast.makeText(getActivity(), "Please Enter Number", Toast.LENGTH_SHORT).show();
                }else Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();

                // execute() returns at once, so the spinner clears right away and the task's
                // progress dialog shows the wait instead.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is turned on and off within this one handler, so the task's dialog
                // is what actually shows progress.
                swipeRefreshLayout.setRefreshing(true);

                if(apiHelper.isNetworkAvailable()){
                    if (number != null && !number.isEmpty()) {
                        try {
                            new RetailerStatusTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else Toast.makeText(getActivity(), "Please Enter Number", Toast.LENGTH_SHORT).show();
                }else Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    /**
     * Needs onCreateView to have set rootView and the credential fields before it is called.
     */
    public void loadBalance() {
        new BalanceLoader(getActivity(),rootView,userId,ato,deviceId).refresh();
    }

    /**
     * onPreExecute shows the dialog on the UI thread, and doInBackground runs fetchStatus off it.
     * onPostExecute passes the reply to populateList back on the UI thread. Each reload creates a
     * new instance, because an AsyncTask runs only once.
     */
    public class RetailerStatusTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog=apiHelper.showLoadingDialog(getActivity());
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchStatus(params);
        }

        @Override
        protected void onPostExecute(String str) {
            populateList(str);
        }

        protected String fetchStatus(Void... params) {
            ApiClient client=new ApiClient(getContext());
            // Reset first, so a fetch that throws returns null and not the previous run's reply.
            response=null;
            if(!userId.isEmpty()||userId!=null) {
                try {
                    // Builds a query-string form of the request,
                    // baseUrl?api=getstatus&num=…&uid=…&ato=…&did=…, with each value URL-encoded
                    // by appendQueryParameter.
                    Uri.Builder uri = Uri.parse(ApiClient.baseUrl).buildUpon();
                    uri.appendQueryParameter("api", "getstatus");
                    uri.appendQueryParameter("num", number);
                    uri.appendQueryParameter("uid", userId);
                    uri.appendQueryParameter("ato",ato);
                    uri.appendQueryParameter("did",deviceId);
                    String url = uri.build().toString();
                    // The nonce appears as plain digits in the request path and, encrypted, as the
                    // token.
                    Long nonce=ApiClient.generateNonce(12);
                    // Newlines are stripped so that each encrypted value is a single line when it
                    // reaches httpGet.
                    String token=client.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n","");
                    String DID=client.rsaEncrypt(deviceId).replaceAll("\n","");
                    response = client.httpGetSimple(url);
                    // The kept response comes from baseUrl + apiPath +
                    // "getstatus/<uid>/<number>/<nonce>". The nonce is also sent encoded as the
                    // token, and the encoded device id as DID.
                    response=client.httpGet(ApiClient.baseUrl+ApiClient.apiPath+"getstatus/"+userId+"/"+number+"/"+nonce,token,DID);
                    Log.e("Integrating", "Response from url: " + response);
                } catch (Exception e) {
                    // If the first call throws, response stays null. If only httpGet throws,
                    // response keeps the httpGetSimple reply, and that reply is what gets parsed.
                    e.printStackTrace();
                }
            }
            return response;
        }

        protected void populateList(String string) {
            super.onPostExecute(string);
            // The dialog is dismissed before parsing so it closes even if the JSON is malformed.
            // A null response (a failed fetch) keeps the rows shown and tells the user.
            apiHelper.dismissDialog(progressDialog);
            if (string != null) {
                try {
                    JSONObject json=null;
                    try
                    {
                        // On malformed JSON, json stays null and the next line throws. The outer
                        // catch ends the update and the old rows stay shown.
                        json =new JSONObject(string);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // The expected shape is {"DS":{"LST":[...]}}. A missing DS throws before the
                    // clear, while a missing LST throws at the loop after the clear.
                    JSONObject dataObject=json.optJSONObject("DS");
                    JSONArray jsonArray=dataObject.optJSONArray("LST");

                    // Emptied here on the UI thread, just before the new rows are added.
                    statuses.clear();
                    for (int n = 0; n < jsonArray.length ();n++)
                    {
                        JSONObject statusObject=null;
                        try
                        {
                            // If an element is not an object, statusObject stays null and the
                            // optString calls below throw, which ends the update.
                            statusObject=jsonArray.getJSONObject(n);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        // optString returns an empty string for a missing key, so an incomplete
                        // row still becomes a TariffInfo with blank fields.
                        String RID=statusObject.optString("RID").toString();
                        String ANO=statusObject.optString("ANO").toString();
                        String NUM=statusObject.optString("NUM").toString();
                        String RES=statusObject.optString("RES").toString();
                        String AMT=statusObject.optString("AMT").toString();
                        String TID=statusObject.optString("TID").toString();
                        String SID=statusObject.optString("SID").toString();
                        String SNM=statusObject.optString("SNM").toString();
                        String OPE=statusObject.optString("OPE").toString();
                        String EDT=statusObject.optString("EDT").toString();

                        // Each array element becomes one row, kept in server order.
                        TariffInfo info=new TariffInfo();

                        info.setRid(RID);
                        info.setAno(ANO);
                        info.setAmt(AMT);
                        info.setNum(NUM);
                        info.setTid(TID);
                        info.setRes(RES);
                        info.setSid(SID);
                        info.setSnm(SNM);
                        info.setOpe(OPE);
                        info.setEdt(EDT);
                        statuses.add(info);
                    }
                    try {
                        // An empty result shows the empty-list text but still installs an adapter,
                        // so any previous rows are replaced by an empty list.
                        if (statuses.isEmpty() || statuses.size() < 0) {
                            emptyListText.setVisibility(View.VISIBLE);
                        }
                        // A new adapter is built after every successful parse rather than reusing
                        // the old one.
                        statusAdapter = new RetailerStatusAdapter(getActivity(),statuses);
                        statusListView.setAdapter(statusAdapter);
                        statusAdapter.notifyDataSetChanged();
                        // INVISIBLE keeps the text's layout space, unlike the GONE set in
                        // onCreateView.
                        if (!statuses.isEmpty()||statuses.size() > 0) {
                            emptyListText.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else Toast.makeText(statusListView.getContext(), "Please try again", Toast.LENGTH_SHORT).show();
        }
    }
}
