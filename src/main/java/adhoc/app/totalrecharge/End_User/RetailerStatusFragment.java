/*
 * Looks up status records for a number the user types and lists them. On creation it reads the
 * user and ATO codes from preferences and, if the network is up, runs MainScreenBinder.init on the
 * root view. The button stores the typed number in the number field and starts StatusTask.
 * StatusTask shows a progress dialog and requests the getstatus API in the background. Back on the
 * main thread, it turns each row of the reply's DS.LST array into a TariffInfo shown in the list.
 * Swiping down or tapping the refresh text runs the lookup again for the last stored number.
 */
package adhoc.app.totalrecharge.End_User;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.RetailerStatusAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.MainScreenBinder;
import adhoc.app.totalrecharge.api.TariffInfo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class RetailerStatusFragment extends android.support.v4.app.Fragment {

    /**
     * number holds the last value stored by the button; the refresh paths reuse it instead of
     * reading the input again.
     */
    String userId, response, number, loginName, atoCode;
    View rootView;
    RetailerStatusAdapter adapter;
    EditText retailerStatusInput;
    Button statusButton;
    /**
     * Owned by this fragment and refilled in StatusTask.onPostExecute; a new adapter is built over
     * it after each lookup.
     */
    ArrayList<TariffInfo> statusList = new ArrayList<>();
    ListView statusListView;
    ApiClient networkHelper;
    ProgressDialog progressDialog;
    TextView emptyListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_end_user__get_status, container, false);
        retailerStatusInput = (EditText) rootView.findViewById(R.id.retailer_status);
        statusButton = (Button) rootView.findViewById(R.id.getRetailerStatus);
        statusListView = (ListView) rootView.findViewById(R.id.statusListview);
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        emptyListView = (TextView) rootView.findViewById(R.id.emptyList);
        // Hidden until a lookup finishes, so the empty message never shows before the first
        // search.
        emptyListView.setVisibility(View.GONE);

        SharedPreferences pref = getContext().getSharedPreferences("UserId",Context.MODE_PRIVATE);
        userId = pref.getString("UID","");
        atoCode = pref.getString("ATO","");
        loginName = pref.getString("LNM","");
        networkHelper = new ApiClient(getContext());
        userId = pref.getString("UID","");

        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this click stores the number. Text typed afterwards is not used by a
                // refresh until the button is pressed again.
                number = retailerStatusInput.getText().toString();
                boolean isInternetOn =  networkHelper.isNetworkAvailable();
                if(isInternetOn)
                {
                    if(!number.isEmpty())
                    {
                        try {
                            // Each press starts a new task, even if an earlier one is still
                            // running.
                            new StatusTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        Toast.makeText(getActivity(),"Please Enter Number",Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Checked only once, at creation. With no network the binder does not run, and neither
        // refresh path calls loadUserInfo.
        boolean isInternetOn = networkHelper.isNetworkAvailable();
        if(isInternetOn)
        {
            try
            {
                loadUserInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                boolean isInternetOn = networkHelper.isNetworkAvailable();
                if(isInternetOn)
                {
                    // number is null until the first button press, so a refresh before any lookup
                    // only shows the prompt toast.
                    if(number != null && !number.isEmpty())
                    {
                        try {
                            new StatusTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        Toast.makeText(getActivity(),"Please Enter Number",Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
                // Stopped right away; StatusTask shows its own dialog while it runs.
                refreshLayout.setRefreshing(false);
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does not fire the swipe listener, so this shows the spinner by hand and
                // repeats the swipe steps.
                refreshLayout.setRefreshing(true);
                boolean isInternetOn =  networkHelper.isNetworkAvailable();
                if(isInternetOn)
                {
                    if(number != null && !number.isEmpty())
                    {
                        try {
                            new StatusTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        Toast.makeText(getActivity(),"Please Enter Number",Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    /**
     * Creates a binder over the current root view and user code. Exceptions pass to the caller,
     * which catches them.
     */
    public void loadUserInfo() {
        MainScreenBinder binder = new MainScreenBinder(getActivity(),rootView,userId);
        binder.init();
    }

    /**
     * Runs one status lookup. Its three steps share progressDialog, response and statusList
     * through the fragment's fields.
     */
    public class StatusTask extends AsyncTask<Void,Void,String>{

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            // Not cancelable, so the user cannot close it by hand. onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            ApiClient helper = new ApiClient(getContext());
            response = null;
            if(!userId.isEmpty() || userId!=null)
            {
                try
                {
                    // Uri.Builder encodes the typed number and the codes, so spaces or symbols in
                    // the input do not break the query.
                    String url =  Uri.parse(ApiClient.baseUrl).buildUpon()
                            .appendQueryParameter("api","getstatus")
                            .appendQueryParameter("num",number)
                            .appendQueryParameter("uid",userId)
                            .appendQueryParameter("ato",atoCode)
                            .build()
                            .toString();
                    response = helper.getResponse(url);
                    Log.e("Integrating","Response from url: "+response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // response is a field, reset above, so a failed request returns null rather than the
            // previous lookup's string.
            return response;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            // Dismissed before the null check, so the dialog closes even when the request returned
            // nothing.
            progressDialog.dismiss();
            if(s!=null)
            {
                try
                {
                    JSONObject json = null;
                    try {
                        // Malformed JSON leaves json null. The next line then throws, and the
                        // outer catch drops this reply.
                        json = new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Rows sit in DS.LST. A reply without DS throws before the list is cleared, so
                    // the previous rows remain.
                    JSONObject statusObj = json.optJSONObject("DS");
                    JSONArray statusArray = statusObj.optJSONArray("LST");

                    // Earlier rows are dropped here on the main thread, just before the new ones
                    // go in, so repeated lookups replace the list rather than add to it.
                    statusList.clear();
                    for(int i=0;i<statusArray.length();i++)
                    {
                        JSONObject obj = null;
                        try
                        {
                            // A row that is not an object leaves obj null, and the read below then
                            // throws. The outer catch ends the loop with only the rows read so far
                            // in statusList, before any adapter is set.
                            obj = statusArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // optString returns an empty string for a missing key, so every object row
                        // still yields a TariffInfo.
                        String rID = obj.optString("RID").toString();
                        String aNO = obj.optString("ANO").toString();
                        String numb = obj.optString("NUM").toString();
                        String statusRES = obj.optString("RES").toString();
                        String aMT = obj.optString("AMT").toString();
                        String tID = obj.optString("TID").toString();
                        String sID = obj.optString("SID").toString();
                        String sNM = obj.optString("SNM").toString();
                        String oPE = obj.optString("OPE").toString();
                        String eDT = obj.optString("EDT").toString();

                        TariffInfo statusInfo = new TariffInfo();
                        statusInfo.setRid(rID);
                        statusInfo.setAno(aNO);
                        statusInfo.setAmt(aMT);
                        statusInfo.setNum(numb);
                        statusInfo.setTid(tID);
                        statusInfo.setRes(statusRES);
                        statusInfo.setSid(sID);
                        statusInfo.setSnm(sNM);
                        statusInfo.setOpe(oPE);
                        statusInfo.setEdt(eDT);

                        statusList.add(statusInfo);
                    }

                    try {
                        // An empty reply shows the empty message. A non-empty reply sets it
                        // INVISIBLE, which, unlike the GONE set at creation, keeps its space in
                        // the layout.
                        if(statusList.isEmpty()||statusList.size()<0)
                        {
                            emptyListView.setVisibility(View.VISIBLE);
                        }
                        // A new adapter is built over statusList for every lookup and set on the
                        // list view.
                        adapter = new RetailerStatusAdapter(getActivity(),statusList);
                        statusListView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        if(!statusList.isEmpty()||statusList.size()>0)
                        {
                            emptyListView.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
