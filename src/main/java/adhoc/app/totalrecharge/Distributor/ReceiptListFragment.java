/*
 * Shows today's receipts across all accounts on a pager page. onCreateView reads the saved UID,
 * AID, ATO and DID. LoadReceiptListTask calls the receiptlist endpoint with account "0" and
 * today's date as both ends of the range, then fills receipts and a ReceiptAdapter. The first load
 * is started by onCreateView or by setUserVisibleHint, depending on which finds both the view and
 * visibility in place. The loaded flag, set when a response arrives, enables reloading by pull.
 */
package adhoc.app.totalrecharge.Distributor;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.adapter.ReceiptAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.UserSession;

public class ReceiptListFragment extends android.support.v4.app.Fragment {

    /**
     * Replaced with a new adapter on each non-empty response.
     */
    ReceiptAdapter receiptAdapter;
    ListView receiptListView;
    TextView emptyListText;
    String responseData, userId, aid, ato, deviceId;
    ProgressDialog progressDialog;
    ApiClient helper;
    ArrayList<UserSession> receipts = new ArrayList<UserSession>();

    /**
     * Set once a response has arrived. Until then, a pull does nothing but stop the indicator.
     */
    private boolean loaded = false;
    /**
     * Last value given to setUserVisibleHint. onCreateView uses it when the page was shown before
     * its view existed.
     */
    private Boolean visibleToUser = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fragment__distributor__receipt__list, container, false);
        receiptListView = (ListView) rootView.findViewById(R.id.receiptList);
        emptyListText = (TextView) rootView.findViewById(R.id.emptyList);
        emptyListText.setVisibility(View.GONE);

        SharedPreferences userSession = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);

        userId = userSession.getString("UID", "");
        aid = userSession.getString("AID", "");
        ato = userSession.getString("ATO", "");
        deviceId = userSession.getString("DID", "");

        helper = new ApiClient(getContext());

        // The view loads when a load has already run or the pager has already shown this page;
        // otherwise setUserVisibleHint starts it once the page is shown.
        if (helper.isNetworkAvailable()) {
            if (loaded || visibleToUser) {
                try {
                    new LoadReceiptListTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);

        refreshLayout.setOnRefreshListener
                (
                        new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                if (helper.isNetworkAvailable()) {
                                    // Once loaded is set, the indicator is still stopped right
                                    // after the task starts, and the progress dialog covers the
                                    // load.
                                    if (loaded) {
                                        try {
                                            new LoadReceiptListTask().execute();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                                }
                                refreshLayout.setRefreshing(false);
                            }
                        }
                );

        return rootView;
    }

    /**
     * The empty text is hidden first so a previous empty result does not stay on screen while the
     * new load runs. Before the view exists, onCreateView starts the load instead.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        if (visibleToUser && getView() != null) {
            try {
                emptyListText.setVisibility(View.GONE);
                new LoadReceiptListTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class LoadReceiptListTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = helper.showLoadingDialog(getActivity());
        }

        @Override
        protected String doInBackground(Void... params) {
            // A separate client is built for the request, while the progress dialog uses helper.
            ApiClient apiClient = new ApiClient(getContext());

            Calendar c = Calendar.getInstance();
            System.out.println("Current time => " + c.getTime());

            // Today's date in zero-padded form: day 7 of month 3 gives "07-03-" plus the year. It
            // fills both the from and to segments.
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            String formattedDate = df.format(c.getTime());

            if (!userId.isEmpty() || userId != null || !formattedDate.isEmpty() || formattedDate != null) {
                // The nonce goes in plain as the last URL segment, and also through rsaEncrypt
                // with newlines removed to httpGet, together with the encrypted device id.
                Long nonce = ApiClient.generateNonce(12);
                String encryptedNonce = apiClient.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n","");
                String encryptedDeviceId = apiClient.rsaEncrypt(deviceId).replaceAll("\n","");

                // The account segment is fixed at "0", the same value the statement screen sends
                // for its placeholder row.
                String url = ApiClient.baseUrl + ApiClient.apiPath+"receiptlist/" + userId + "/" + "0" + "/" + formattedDate + "/" + formattedDate + "/" + nonce;
                responseData = apiClient.httpGet(url, encryptedNonce, encryptedDeviceId);
                Log.e("Integrating", "Response from url: " + responseData);
            }

            return responseData;
        }

        @Override
        protected void onPostExecute(String orderData) {
            super.onPostExecute(orderData);
            // The dialog is dismissed before the null check, so it is closed for a null response
            // too. From now on a swipe reloads the list.
            helper.dismissDialog(progressDialog);
            loaded = true;
            try {
                if (orderData != null) {
                    JSONObject orderRootObject = null;
                    try {
                        orderRootObject = new JSONObject(orderData);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    // A reply that is not JSON, or lacks DS or LST, throws here. The outer catch
                    // swallows it, and the list keeps its previous content.
                    JSONObject orderDataSet = orderRootObject.optJSONObject("DS");
                    JSONArray orderList = orderDataSet.optJSONArray("LST");
                    int orderListLength = orderList.length();

                    // Cleared on the UI thread, just before this response's rows go in, so the
                    // list is rebuilt from this response alone.
                    receipts.clear();
                    for (int i = 0; i < orderListLength; i++) {
                        JSONObject orderListData = null;
                        try {
                            orderListData = orderList.getJSONObject(i);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        String accountName = orderListData.optString("ANM").toString();
                        String entryDate = orderListData.optString("EDT").toString();
                        String dueDate = orderListData.optString("DDT").toString();
                        String receivedAmount = orderListData.optString("REC").toString();
                        String message = orderListData.optString("ISC").toString();

                        UserSession userSession = new UserSession();
                        userSession.setCustomerId(accountName);
                        userSession.setName(entryDate);
                        userSession.setToken(dueDate);
                        userSession.setStatus(receivedAmount);
                        userSession.setMessage(message);
                        receipts.add(userSession);
                    }

                    if (!receipts.isEmpty() && receipts.size() >= 0) {
                        // The adapter is set only while attached; a result that arrives after
                        // detaching is dropped.
                        if (getActivity() != null) {
                            receiptAdapter = new ReceiptAdapter(getActivity(), receipts);
                            receiptListView.setAdapter(receiptAdapter);
                        }
                    } else {
                        // setUserVisibleHint hides this text again before any load it starts.
                        emptyListText.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
