/*
 * Shows the pending entries of one account, whose id comes from the "accountId" fragment argument
 * set by the outstanding table. onCreateView reads that argument and the stored credentials,
 * starts FetchPendingTask only when the network check passes and the id is non-empty, and
 * separately refreshes the balance header. The task builds a request path that holds the UID, the
 * account id and a fresh nonce, sends the RSA-encrypted nonce and device id with it, then parses
 * the DS.LST array into PlanDetails items. The items go to an OutstandingAdapter on the list, or,
 * if there are none, the empty-list text is shown.
 */
package adhoc.app.totalrecharge.Distributor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import adhoc.app.totalrecharge.adapter.OutstandingAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;
import adhoc.app.totalrecharge.api.PlanDetails;

public class PendingListFragment extends android.support.v4.app.Fragment {
    ApiClient apiHelper;
    ListView pendingList;
    TextView mainBalanceText,emptyView,splBalanceText;
    View rootView;
    ProgressDialog progressDialog;
    String pendingResponse,uid,accountId,ato,did;
    ArrayList<PlanDetails> pendingItems = new ArrayList<PlanDetails>();
    public PendingListFragment() {
        // Required empty public constructor
    }

    // Creates the fragment's view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_fragment__distributor__outstanding__list, container, false);
        Bundle bundle = getArguments();
        // The fragment must be created with an arguments Bundle, as rowClickListener does;
        // getArguments returns null otherwise, and the call on it would throw here.
        accountId = bundle.getString("accountId");
        pendingList = (ListView) rootView.findViewById(R.id.pendingList);
        emptyView = (TextView) rootView.findViewById(R.id.emptyPendingList);
        // Stays hidden until a completed fetch returns no items, so a failed fetch shows neither
        // the list nor the empty text.
        emptyView.setVisibility(View.GONE);
        SharedPreferences prefs = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        uid= prefs.getString("UID", "");
        ato = prefs.getString("ATO", "");
        did = prefs.getString("DID", "");
        TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        // This screen offers no manual refresh; the list is fetched once each time the view is
        // created.
        refreshText.setVisibility(View.GONE);
        mainBalanceText = (TextView) rootView.findViewById(R.id.mainBal);
        splBalanceText = (TextView) rootView.findViewById(R.id.splBal);

        TextView runningText=(TextView) rootView.findViewById(R.id.textScrolling);
        runningText.setSelected(true);

        apiHelper = new ApiClient(getContext());

        uid= prefs.getString("UID", "");

        if(apiHelper.isNetworkAvailable() == true) {

            // A null or empty account id skips the fetch, leaving the list and the empty text both
            // blank.
            if (accountId != null && accountId.isEmpty() == false) {
                try {
                    new FetchPendingTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else
        {
            Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
        }


        if(apiHelper.isNetworkAvailable() == true) {
            try {
                loadBalance();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        return rootView;
    }

    /**
     * Exceptions are not caught here; the try in onCreateView catches them instead.
     */
    public void loadBalance()
    {
            BalanceLoader b = new BalanceLoader(getActivity(), rootView,uid,ato,did);
            b.refresh();
    }
    public class FetchPendingTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            // The local ApiClient shadows the field of the same name for the request; the field's
            // client is the one used for the dialog.
            ApiClient apiHelper = new ApiClient(getContext());
            try {
                Uri builtUri = Uri.parse(ApiClient.baseUrl).buildUpon()
                        .appendQueryParameter("api", "outpendinglist")
                        .appendQueryParameter("uid", uid)
                        .appendQueryParameter("aid", accountId)
                        .appendQueryParameter("ato", ato)
                        .appendQueryParameter("did", did)
                        .build();
                String uriString = builtUri.toString();
                // The nonce goes into the request path as plain text and also travels encrypted,
                // so both carry the same value.
                Long nonce = ApiClient.generateNonce(12);
                String nonceText = String.valueOf(nonce);
                String plainNonce = String.valueOf(nonce);
                // The nonce and the device id are sent encrypted
                String rawEncryptedNonce = apiHelper.rsaEncrypt(plainNonce);
                // Line breaks are removed from the encrypted text, so httpGet gets a single-line
                // value.
                String encryptedNonce = rawEncryptedNonce.replaceAll("\n", "");
                String rawEncryptedDid = apiHelper.rsaEncrypt(did);

                final String encryptedDid = rawEncryptedDid.replaceAll("\n", "");
                // Example: uid "U1", account "A7" and nonce 123 give baseUrl + apiPath +
                // "outpendinglist/U1/A7/123".
                String requestUrl = apiHelper.baseUrl + apiHelper.apiPath + "outpendinglist/" + uid + "/" + accountId + "/" + nonceText;

                // The encrypted nonce and device id are passed to httpGet together with the URL;
                // the reply is kept in the pendingResponse field.
                pendingResponse = apiHelper.httpGet(requestUrl, encryptedNonce, encryptedDid);
                Log.e("Integrating", "Response from url: " + pendingResponse + "");

                // Emptied in the background before onPostExecute refills it, so a second fetch
                // does not append to the first.
                pendingItems.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On an exception this returns the previous value of pendingResponse, which is null on
            // the first run.
            return  pendingResponse;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = apiHelper.showLoadingDialog(getActivity());
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            super.onPostExecute(jsonStr);
            // Dismissed first, so the dialog closes even for a null or malformed reply.
            apiHelper.dismissDialog(progressDialog);
            try
            {
            // A null reply changes nothing on screen; the empty text stays hidden.
            if (jsonStr != null) {

                    JSONObject jsonRoot = null;
                    JSONArray pListItems;
                    try {
                        // On a parse failure jsonRoot stays null, the next statement throws, and
                        // the outer catch ends the update.
                        jsonRoot = new JSONObject(jsonStr);

                    } catch (JSONException j) {
                        j.printStackTrace();
                    }

                    pListItems = jsonRoot.optJSONObject("DS").optJSONArray("LST");

                    for (int a = 0; a < pListItems.length(); a++) {

                        JSONObject services = null;

                        try {
                            services = pListItems.getJSONObject(a);
                        } catch (JSONException j) {
                            j.printStackTrace();
                        }
                        // Missing keys become empty strings through optString; no value is parsed
                        // as a number here, so odd amounts still reach the adapter as text.
                        String planId = services.optString("PID").toString();
                        String accountId = services.optString("AID").toString();
                        String receivedDate = services.optString("EDT").toString();
                        String dueDate = services.optString("DDT").toString();
                        String accountNumber = services.optString("ANO").toString();
                        String accountName = services.optString("ANM").toString();
                        String amountSpent = services.optString("AMT").toString();
                        String amountReceived = services.optString("REC").toString();
                        String balanceAmount = services.optString("BAL").toString();

                        PlanDetails pending = new PlanDetails();
                        pending.setPlanId(planId);
                        pending.setAccountId(accountId);
                        pending.setEntryDate(receivedDate);
                        pending.setDueDate(dueDate);
                        pending.setAccountNumber(accountNumber);
                        pending.setAccountName(accountName);
                        pending.setAmount(amountSpent);
                        pending.setReceivedAmount(amountReceived);
                        pending.setBalanceAmount(balanceAmount);

                        pendingItems.add(pending);

                    }
                try {
                    // Non-empty results are shown in the list; an empty LST array shows the
                    // empty-list text instead.
                    if (pendingItems.isEmpty() == false && pendingItems.size() >= 0) {

                        // The adapter is only attached while getActivity() returns non-null.
                        if (getActivity() != null) {
                            // The adapter is given pendingItems itself, the list this task cleared
                            // and refilled, and is set on the ListView before it is notified.
                            OutstandingAdapter adapter = new OutstandingAdapter(getActivity(), pendingItems);
                            pendingList.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }



            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        }
    }

}
