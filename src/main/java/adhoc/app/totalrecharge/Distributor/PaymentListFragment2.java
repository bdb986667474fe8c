/*
 * Shows the payments for the dates and account passed in by PaymentFilterFragment, together with
 * their total. onCreateView reads the fromDate, toDate and aid arguments and the uid, ato and did
 * preferences, then starts PaymentListLoadTask and BalanceLoader. Swipe-to-refresh and the refresh
 * text repeat both loads. The task shows a loading dialog and sends a GET whose path carries the
 * filter values, with an RSA-encrypted nonce and device id. On the UI thread it then rebuilds the
 * payments list and the total from DS.LST and hands the list to PaymentListAdapter.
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.adapter.PaymentListAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;
import adhoc.app.totalrecharge.api.ContactInfo;

public class PaymentListFragment2 extends android.support.v4.app.Fragment {

    ListView paymentList;
    TextView totalView, emptyText;
    ArrayList<ContactInfo> payments = new ArrayList<>();
    ApiClient apiClient;
    /**
     * totalLabel is rebuilt from totalAmount each time a non-empty response is shown.
     */
    String uid, ato, did, responseText, totalLabel;
    /**
     * Running sum of AMT values. onPostExecute resets it to 0 and then adds each response's
     * amounts.
     */
    Double totalAmount = 0.00;
    /**
     * Kept so that loadBalance can pass it to BalanceLoader.
     */
    View rootView;
    String fromDate, toDate, accountId;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so the two must run as a pair for
     * the same task.
     */
    ProgressDialog progressDialog;
    SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_fragment__distributor__payment__list, container, false);

        // Initializing View Elements by findViewById

        paymentList = (ListView) rootView.findViewById(R.id.paymentNewList);
        totalView = (TextView) rootView.findViewById(R.id.totalPayment);
        emptyText = (TextView) rootView.findViewById(R.id.emptyList);
        // Hidden until a load returns a response with no rows.
        emptyText.setVisibility(View.GONE);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);

        // Needs arguments to have been set, as PaymentFilterFragment does. Without them,
        // getArguments returns null and the next line throws.
        Bundle bundle = getArguments();
        fromDate = bundle.getString("fromDate");
        toDate = bundle.getString("toDate");
        // Holds "0" when no account was chosen on the filter screen.
        accountId = bundle.getString("aid");
        TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);

        // Ini Getting User Id From Previously Saved Preference

        SharedPreferences idPrefer = getContext().getSharedPreferences("UserId",
                Context.MODE_PRIVATE);
        uid = idPrefer.getString("UID", "");
        ato = idPrefer.getString("ATO", "");
        did = idPrefer.getString("DID", "");

        // Initializing Api Client

        apiClient = new ApiClient(getContext());

        if (apiClient.isNetworkAvailable()) {
            try {
                // onPostExecute also zeroes the total before summing, so each load starts from 0
                // either way.
                totalAmount = 0.00;
                new PaymentListLoadTask().execute();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

        if (apiClient.isNetworkAvailable()) {
            try {
                loadBalance();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // OnRefresh Layout listener

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (apiClient.isNetworkAvailable()) {
                    try {
                        totalAmount = 0.00;
                        new PaymentListLoadTask().execute();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                if (apiClient.isNetworkAvailable()) {
                    try {
                        totalAmount = 0.00;
                        loadBalance();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The task runs asynchronously, so the indicator is cleared immediately instead of
                // when the list arrives.
                refreshLayout.setRefreshing(false);
            }
        });

        // OnClick Listener For Refresh Text View

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.setRefreshing(true);
                if (apiClient.isNetworkAvailable()) {
                    try {
                        totalAmount = 0.00;
                        new PaymentListLoadTask().execute();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                if (apiClient.isNetworkAvailable()) {
                    try {
                        totalAmount = 0.00;
                        loadBalance();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                refreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    //AsyncTask class For Loading Payments

    public class PaymentListLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
           // Stored in the field so that onPostExecute can dismiss this same dialog.
           progressDialog = apiClient.showLoadingDialog(getActivity());
        }

        @Override
        protected String doInBackground(Void... params) {

            // Fetches the payment list for the selected dates and account, sending the encrypted nonce and device id

            ApiClient apiClient = new ApiClient(getContext());

            // The nonce is sent twice: in plain text as the last path segment of the URL, and
            // RSA-encrypted as an argument to httpGet.
            Long nonceNumber = ApiClient.generateNonce(12);
            String nonce = String.valueOf(nonceNumber);
            String encryptedNonce = apiClient.rsaEncrypt(nonce);
            // Line breaks are removed from the encrypted strings so each is passed on as a single
            // line.
            encryptedNonce = encryptedNonce.replaceAll("\n", "");
            String encryptedDid = apiClient.rsaEncrypt(did);
            encryptedDid = encryptedDid.replaceAll("\n", "");

            if (!uid.isEmpty() || uid != null || !accountId.isEmpty() || accountId != null
                    || !fromDate.isEmpty() || !toDate.isEmpty() || fromDate != null || toDate != null) {
                // The path is paylist/uid/from/to/aid/nonce. The day-month-year strings from the
                // filter are concatenated in as they are, without encoding.
                String url = ApiClient.baseUrl + ApiClient.apiPath + "paylist/" + uid + "/" + fromDate + "/" + toDate + "/" + accountId + "/" + nonce;
                responseText = apiClient.httpGet(url, encryptedNonce, encryptedDid);

                Log.e("Integrating", "Response from url: " + responseText);
            }

            // The shared field is returned, so when no request is made here the previous response
            // is handed on.
            return responseText;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is dismissed before the null check, so it closes even when no response
            // was received.
            apiClient.dismissDialog(progressDialog);
            if (s != null) {
                try {
                    JSONObject jsonRoot = null;

                    try {
                        // A parse failure leaves jsonRoot null, and the next line's
                        // NullPointerException is caught by the outer catch.
                        jsonRoot = new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Getting JSON Array

                    JSONArray arr = jsonRoot.optJSONObject("DS").optJSONArray("LST");

                    // Parsing JSONArray For each JSON object fetch payment details, add up the amount and add in payment list.
                    // List and total are reset on the UI thread first, so each load rebuilds them.
                    payments.clear();
                    totalAmount = 0.00;
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = null;
                        try {
                            obj = arr.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // optString gives an empty string for any missing key.
                        String Pid = obj.optString("PID").toString();
                        String Amt = obj.optString("AMT").toString();
                        String Dis = obj.optString("DIS").toString();
                        String Acc = obj.optString("ACC").toString();
                        String Ima = obj.optString("IMA").toString();
                        String Rem = obj.optString("REM").toString();
                        String Edt = obj.optString("EDT").toString();
                        String Cdt = obj.optString("CDT").toString();
                        String Ddt = obj.optString("DDT").toString();
                        String Cst = obj.optString("CST").toString();

                        // A missing or non-numeric AMT throws a NumberFormatException. The outer
                        // catch then ends the loop, so no adapter or total is shown. For example,
                        // AMT values "100.50" and "49.50" sum to 150.0.
                        Double amount = Double.parseDouble(Amt);
                        totalAmount = totalAmount+amount;

                        // PaymentListAdapter reads these address-named setters as payment fields;
                        // for example, street holds PID and ownerName holds AMT.
                        ContactInfo contacts = new ContactInfo();
                        contacts.setStreet(Pid);
                        contacts.setOwnerName(Amt);
                        contacts.setRegion(Dis);
                        contacts.setCity(Rem);
                        contacts.setDistrict(Acc);
                        contacts.setState(Edt);
                        contacts.setCountry(Ddt);
                        contacts.setPin(Cdt);
                        contacts.setLocality(Ima);
                        contacts.setLandmark(Cst);

                        payments.add(contacts);
                    }

                    // With no rows, the empty message is shown and the total is hidden; the
                    // adapter set by an earlier load is left in place.
                    if (payments.isEmpty() || payments.size() < 0) {
                        emptyText.setVisibility(View.VISIBLE);
                        totalView.setVisibility(View.GONE);
                    } else
                    if (getActivity() != null) {
                        PaymentListAdapter adapter = new PaymentListAdapter(getActivity(), payments);
                        paymentList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        totalView.setVisibility(View.VISIBLE);
                        // The Double is appended with its default formatting, so a total of 150.0
                        // shows "Total Paid Amount = " followed by the R.string.Rs text and then
                        // "150.0".
                        totalLabel = "Total Paid Amount = "+getResources().getString(R.string.Rs)+totalAmount;
                        totalView.setText(totalLabel);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    public void loadBalance(){
        // Uses the same preference values and inflated rootView as the task, so it must run after
        // onCreateView has set them.
        BalanceLoader loader = new BalanceLoader(getActivity(), rootView, uid, ato, did);
        loader.refresh();
    }

}
