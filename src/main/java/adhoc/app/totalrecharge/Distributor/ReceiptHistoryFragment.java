/*
 * Loads and lists the receipts for one account and date range passed in as arguments, along with
 * their summed amount. onCreateView reads fromDate, toDate and aid from the arguments and the
 * credentials from preferences. When all three arguments are non-empty and a network is available,
 * it refreshes balances and runs LoadReceiptHistoryTask; a pull or a tap on the refresh text
 * repeats those steps. The task calls the receiptlist endpoint, parses DS.LST into receipts and
 * totalReceiptAmount, and hands the list to a ReceiptAdapter.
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
import adhoc.app.totalrecharge.api.BalanceLoader;
import adhoc.app.totalrecharge.api.UserSession;

public class ReceiptHistoryFragment extends android.support.v4.app.Fragment {

    ListView loadReceipts;
    TextView totalReceiptText,emptyReceiptText;
    View rootView;
    /**
     * fromDate, toDate and accountId come from the arguments. userId, aid, ato and deviceId come
     * from the "UserId" preferences and are "" when a key is missing.
     */
    String receiptResponse,userId,fromDate,toDate,accountId,deviceId,aid,ato;
    ProgressDialog progressDialog;
    ApiClient helper;
    ArrayList<UserSession> receipts = new ArrayList<UserSession>();
    /**
     * Sum of the REC values of the latest parsed response, shown in totalReceiptText.
     */
    Double totalReceiptAmount = 0.0;
    SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fragment__distributor__receipt__history, container, false);
        loadReceipts = (ListView) rootView.findViewById(R.id.receiptList);
        totalReceiptText =  (TextView) rootView.findViewById(R.id.totalReceipt);
        emptyReceiptText = (TextView) rootView.findViewById(R.id.emptyReceiptList);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);

        emptyReceiptText.setVisibility(View.GONE);

        // Arguments must be set before the fragment is shown; AccountStatementFragment supplies
        // fromDate, toDate and aid.
        Bundle data = getArguments();
        fromDate = data.getString("fromDate");
        toDate = data.getString("toDate");
        accountId = data.getString("aid");

        helper = new ApiClient(getContext());

        SharedPreferences userSession = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = userSession.getString("UID", "");
        aid = userSession.getString("AID", "");
        ato = userSession.getString("ATO", "");
        deviceId = userSession.getString("DID", "");

        // Nothing is fetched here when any argument is empty. The list then stays blank until a
        // pull or a refresh tap, and neither of those checks the arguments.
        if(!fromDate.isEmpty() && fromDate!=null && !toDate.isEmpty() && toDate!=null && !accountId.isEmpty() && accountId!=null){
            if (helper.isNetworkAvailable()) {
                try {
                    refreshBalances();
                    // onPostExecute sums totalReceiptAmount afresh for each response; it is also
                    // zeroed here before every load.
                    totalReceiptAmount = 0.0;
                    new LoadReceiptHistoryTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
            }
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (helper.isNetworkAvailable()) {
                    try {
                        refreshBalances();
                        totalReceiptAmount = 0.0;
                        new LoadReceiptHistoryTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                // The indicator is stopped right after the task starts, so the progress dialog
                // from onPreExecute is what shows the load.
                refreshLayout.setRefreshing(false);
            }
        });

        // Refresh
        refreshText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs the same steps as the pull. The indicator is switched on and off
                        // within this call.
                        refreshLayout.setRefreshing(true);
                        if (helper.isNetworkAvailable()) {
                            try {
                                refreshBalances();
                                totalReceiptAmount = 0.0;
                                new LoadReceiptHistoryTask().execute();
                            } catch (Exception e) {
                                e.printStackTrace();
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

    public class LoadReceiptHistoryTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is kept in the field so that onPostExecute can dismiss it.
            progressDialog = helper.showLoadingDialog(getActivity());
        }

        @Override
        protected String doInBackground(Void... params) {
            Calendar c = Calendar.getInstance();
            System.out.println("Current time => " + c.getTime());

            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            String formattedDate = df.format(c.getTime());

            if(!userId.isEmpty() || userId!=null || !fromDate.isEmpty() || fromDate!=null) {
                // 12 is passed to generateNonce. The nonce goes in plain as the last URL segment,
                // and also through rsaEncrypt with newlines removed to httpGet, together with the
                // encrypted device id.
                Long nonce = ApiClient.generateNonce(12);
                String encryptedNonce = helper.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n","");
                String encryptedDeviceId = helper.rsaEncrypt(deviceId).replaceAll("\n","");

                // Segments are user, account, from date, to date and nonce. With the placeholder
                // account and picker dates this gives
                // ".../receiptlist/<user>/0/5-3-<year>/31-12-<year>/<nonce>".
                String url = ApiClient.baseUrl+ApiClient.apiPath+"receiptlist/"+userId+"/"+accountId+"/"+fromDate+"/"+toDate+"/"+nonce;
                receiptResponse = helper.httpGet(url,encryptedNonce,encryptedDeviceId);
                Log.e("Integrating", "Response from url: " + receiptResponse);
            }

            return receiptResponse;
        }

        @Override
        protected void onPostExecute(String orderData) {
            super.onPostExecute(orderData);
            // The dialog is dismissed before the null check, so it closes for a null response too.
            helper.dismissDialog(progressDialog);
            if(orderData!=null) {
                try {
                    JSONObject orderRootObject = null;
                    try {
                        orderRootObject = new JSONObject(orderData);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    // A reply that is not JSON, or lacks DS or LST, throws here. The outer catch
                    // swallows it, and the screen keeps what it showed before.
                    JSONObject orderDataSet = orderRootObject.optJSONObject("DS");
                    JSONArray orderList = orderDataSet.optJSONArray("LST");
                    int orderListLength = orderList.length();

                    // Receipts and total are reset on the UI thread, just before this response's
                    // rows go in, so the list and the total come from this response alone.
                    receipts.clear();
                    totalReceiptAmount = 0.0;
                    for (int i = 0; i < orderListLength; i++) {
                        JSONObject orderListData = null;
                        try {
                            orderListData = orderList.getJSONObject(i);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        String accountName = orderListData.optString("ANM").toString();
                        String entryDate  = orderListData.optString("EDT").toString();
                        String dueDate = orderListData.optString("DDT").toString();
                        String receivedAmount = orderListData.optString("REC").toString();
                        String message = orderListData.optString("ISC").toString();

                        // A REC that is not a number throws NumberFormatException; the outer catch
                        // then skips the adapter update, leaving receipts partly refilled. REC
                        // values "100" and "250.5" give a total of 350.5.
                        Double receiptAmount = Double.parseDouble(receivedAmount);
                        totalReceiptAmount += receiptAmount;

                        UserSession userSession = new UserSession();
                        userSession.setCustomerId(accountName);
                        userSession.setName(entryDate);
                        userSession.setToken(dueDate);
                        userSession.setStatus(receivedAmount);
                        userSession.setMessage(message);
                        receipts.add(userSession);
                    }

                    if(!receipts.isEmpty() && receipts.size()>=0) {
                        // The list and total are shown only while attached, since getActivity()
                        // and getResources() need the host; a detached fragment drops the result.
                        if (getActivity() != null) {
                            ReceiptAdapter receiptAdapter = new ReceiptAdapter(getActivity(), receipts);
                            loadReceipts.setAdapter(receiptAdapter);
                            totalReceiptText.setVisibility(View.VISIBLE);
                            // Concatenating a Double prints its default form, so a total of 350.5
                            // shows as 350.5 and 1200 as 1200.0, after the currency string.
                            String text = "Total Receipt Amount = "+getResources().getString(R.string.Rs)+totalReceiptAmount;
                            totalReceiptText.setText(text);
                        }
                    } else {
                        // Reached for an empty LST. The total is hidden so that no 0.0 amount is
                        // shown.
                        emptyReceiptText.setVisibility(View.VISIBLE);
                        totalReceiptText.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Refresh Balances
    public void refreshBalances() {
        // Builds a new BalanceLoader on each call from the activity, root view and saved
        // credentials, and refreshes it at once.
        BalanceLoader balanceLoader = new BalanceLoader(getActivity(), rootView, userId, ato, deviceId);
        balanceLoader.refresh();
    }
}
