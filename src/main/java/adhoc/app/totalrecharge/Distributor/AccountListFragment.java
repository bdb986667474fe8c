/*
 * Shows a distributor's account list as a table built in code. onCreateView reads stored
 * credentials from the "UserId" preferences, then starts an AccountListTask and a BalanceLoader
 * refresh. It also wires pull-to-refresh and a refresh label to rerun the task. The task's
 * onPreExecute opens a progress dialog, doInBackground calls fetchAccountList off the main thread,
 * and onPostExecute passes the body to renderAccounts, which parses it into BalanceSummary objects
 * and draws a header row plus one row per account. The fragment and the task share accountList,
 * serialNumber, response and progressDialog as fields, so each fetch is expected to finish before
 * its own render runs.
 */
package adhoc.app.totalrecharge.Distributor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;
import adhoc.app.totalrecharge.api.BalanceSummary;

/**
 * The fields below outlive each task run; accountList and serialNumber are reset by
 * fetchAccountList, while the refresh handlers only clear the table's views.
 */
public class AccountListFragment extends Fragment {
    View rootView;
    TableLayout tableLayout;
    ApiClient apiHelper;
    /**
     * Credentials are read once in onCreateView and each defaults to an empty string when its key
     * is absent; response holds the body of the latest request and is written on the background
     * thread.
     */
    String tokenId, ownerToken, partnerId, deviceId, userId, response;
    /**
     * Filled by renderAccounts on the main thread and cleared in fetchAccountList on the worker
     * thread; rows are drawn from the whole list, so without that clear a refresh would draw
     * earlier accounts again.
     */
    ArrayList<BalanceSummary> accountList = new ArrayList<>();
    /**
     * Counter for the S.No column, reset per fetch and pre-incremented per drawn row.
     */
    int serialNumber = 0;
    TextView refreshTextView,
            emptyListView;
    /**
     * Set in the task's onPreExecute and dismissed at the start of renderAccounts whatever the
     * result, so both must use the same field.
     */
    ProgressDialog progressDialog;

    // builds the fragment's view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fragment__distributor__account__list, container, false);
        tableLayout = (TableLayout) rootView.findViewById(R.id.tableLayoutOne);
        refreshTextView = (TextView) rootView.findViewById(R.id.refreshText);
        emptyListView = (TextView) rootView.findViewById(R.id.emptyList);
        emptyListView.setVisibility(View.GONE);
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        // Every stored value comes from the private "UserId" preference file, the same one
        // DistributorTabsFragment reads.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);

        tokenId = sharedPreferences.getString("ATI", "");
        partnerId = sharedPreferences.getString("AID", "");
        ownerToken = sharedPreferences.getString("ATO", "");
        deviceId = sharedPreferences.getString("DID", "");

        apiHelper = new ApiClient(getContext());
        userId = sharedPreferences.getString("UID", "");

        // The list load and the balance refresh start independently; with no network only the list
        // path shows a toast, and the balance is simply not loaded.
        if (apiHelper.isNetworkAvailable()) {
            try {
                new AccountListTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

        if (apiHelper.isNetworkAvailable()) {
            try {
                loadBalance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Pull-to-refresh clears the table first because renderAccounts only appends rows. The
        // spinner is switched off straight after execute because the task runs asynchronously and
        // shows its own progress dialog.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                /// this is the refresh method will call when dragging the list to down
                tableLayout.removeAllViews();
                if (apiHelper.isNetworkAvailable()) {
                    try {

                        new AccountListTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);

            }
        });

        // Same steps as a pull: the spinner is turned on, rows are cleared and a new task starts,
        // and the spinner goes off again at once rather than when the task finishes.
        refreshTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.setRefreshing(true);
                tableLayout.removeAllViews();
                if (apiHelper.isNetworkAvailable()) {
                    new AccountListTask().execute();
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    /**
     * Hands the balance display to BalanceLoader with this fragment's root view and the stored
     * user id, owner token and device id; refresh() starts the load.
     */
    public void loadBalance() {
        final BalanceLoader balanceLoader = new BalanceLoader(getActivity(), rootView, userId, ownerToken, deviceId);
        balanceLoader.refresh();
    }

    /**
     * Runs one account-list load: onPreExecute on the main thread, doInBackground on a worker
     * thread, then onPostExecute back on the main thread with doInBackground's return value. A new
     * instance is created for each load, since an AsyncTask can execute only once.
     */
    public class AccountListTask extends AsyncTask<Void, Void, String> {
        /**
         * Sends the stored partner id and token id in the URL path together with a fresh nonce,
         * passes the RSA-encrypted nonce and device id to httpGet, and returns the raw body.
         */
        protected String fetchAccountList(Void... params) {
            String encryptedDeviceId;
            ApiClient helper = new ApiClient(getContext());
            // A failed request returns null, never an earlier run's response.
            response = null;
            if (!partnerId.isEmpty() || !tokenId.isEmpty() || partnerId != null || tokenId != null) {
                try {
                    String builtUri = Uri.parse(ApiClient.baseUrl).buildUpon()
                            .appendQueryParameter("api", "accountlist")
                            .appendQueryParameter("pid", partnerId)
                            .appendQueryParameter("ati", tokenId)
                            .appendQueryParameter("ato", ownerToken)
                            .appendQueryParameter("did", deviceId)
                            .build().toString();
                    // A fresh nonce for each request; the same value goes in plain form into the
                    // URL path and, RSA-encrypted with newlines removed, as a separate httpGet
                    // argument.
                    Long nonce = ApiClient.generateNonce(12);
                    String encryptedNonce = helper.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", "");
                    // Example: partnerId "P1", tokenId "T1" and nonce 123 give baseUrl + apiPath +
                    // "accountlist/P1/T1/123".
                    String requestUrl1 = (ApiClient.baseUrl + ApiClient.apiPath + "accountlist/" + partnerId + "/" + tokenId + "/" + String.valueOf(nonce));
                    encryptedDeviceId = helper.rsaEncrypt(deviceId).replaceAll("\n", "");
                    // httpGet gets the path URL plus the encrypted nonce and encrypted device id;
                    // how these are attached to the request is up to ApiClient.
                    response = helper.httpGet(requestUrl1, encryptedNonce, encryptedDeviceId);

                    Log.e("Integrating", "Response from url: " + response);
                    // Reached only if the request returned without throwing. If it throws, the
                    // list is not cleared and null is returned.
                    accountList.clear();
                    // Reset together with the list so the S.No column restarts at 1 for the rows
                    // of this response.
                    serialNumber = 0;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Null if the request failed.
            return response;
        }

        /**
         * Runs on the main thread. Expects a top-level object whose "DS" object holds a "LST"
         * array of account objects. Each element becomes one BalanceSummary appended to
         * accountList, then the whole list is drawn. Any exception thrown while parsing or drawing
         * ends the method through the outer catch and leaves the rows already added in place.
         */
        protected void renderAccounts(String result) {
            JSONObject resultJsonObject, dataSet;
            JSONArray accountListObj;
            String authorisedAccount, accountId, authorisedHolderName, authorisedNumber, mainBalance, mobileIdentity, specialBalance, activeStatus, statusCode;
            super.onPostExecute(result);
            // Dismissed before the null check so a failed request also closes the dialog.
            apiHelper.dismissDialog(progressDialog);
            // A null result draws nothing and does not show the empty-list label.
            if (result != null) {

                try {

                    try {
                        resultJsonObject = new JSONObject(result); //top level tag
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultJsonObject = null;
                    }

                    dataSet = resultJsonObject.optJSONObject("DS");
                    accountListObj = dataSet.optJSONArray("LST");
                        JSONObject insideList;

                        for (int i = 0; i < accountListObj.length(); i++) {
                            // Reset on each pass so a failed read never leaves the previous
                            // element's object in place.
                            insideList = null;

                            try {

                                insideList = accountListObj.getJSONObject(i);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // org.json's optString gives "" for a missing key, so an absent field
                            // becomes an empty string instead of throwing.
                            accountId = insideList.optString("AID").toString();
                            authorisedAccount = insideList.optString("ATI").toString();
                            authorisedHolderName = insideList.optString("ANM").toString();
                            authorisedNumber = insideList.optString("ANO").toString();
                            statusCode = insideList.optString("STA").toString();
                            mobileIdentity = insideList.optString("RMN").toString();
                            mainBalance = insideList.optString("BAL").toString();
                            specialBalance = insideList.optString("SBA").toString();
                            activeStatus = insideList.optString("IAS").toString();


                            // One BalanceSummary per element carries all nine fields read above.
                            BalanceSummary balanceSummary = new BalanceSummary();
                            balanceSummary.setAccountId(accountId);
                            balanceSummary.setAuthorisedAccount(authorisedAccount);
                            balanceSummary.setAuthorisedHolderName(authorisedHolderName);
                            balanceSummary.setAuthorisedNumber(authorisedNumber);
                            balanceSummary.setMobileIdentity(mobileIdentity);
                            balanceSummary.setMainBalance(mainBalance);
                            balanceSummary.setSpecialBalance(specialBalance);
                            balanceSummary.setStatusCode(statusCode);
                            balanceSummary.setActiveStatus(activeStatus);
                            accountList.add(balanceSummary);

                        }

                        //row 0 - headers of table layout

                        if (!accountList.isEmpty() && accountList.size() >= 0) {

                            // Header row: six centred black labels, each followed by a black
                            // divider one pixel wide that stretches to the row height, so the row
                            // has twelve children alternating label and divider.
                            TableRow tr = new TableRow(getActivity());
                            tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT));
                            TextView sNotext = new TextView(getActivity());
                            sNotext.setGravity(Gravity.CENTER);
                            sNotext.setPadding(10, 10, 10, 10);
                            sNotext.setTextColor(Color.BLACK);

                            View tvdiver = new View(getActivity());

                            tvdiver.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            tvdiver.setBackgroundColor(Color.BLACK);
                            TextView accountNumberText = new TextView(getActivity());
                            accountNumberText.setGravity(Gravity.CENTER);
                            accountNumberText.setPadding(10, 10, 10, 10);
                            accountNumberText.setTextColor(Color.BLACK);

                            View tvdiver1 = new View(getActivity());

                            tvdiver1.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            tvdiver1.setBackgroundColor(Color.BLACK);
                            TextView authorisedNumberText = new TextView(getActivity());
                            authorisedNumberText.setGravity(Gravity.CENTER);
                            authorisedNumberText.setPadding(10, 10, 10, 10);
                            authorisedNumberText.setTextColor(Color.BLACK);

                            View tvdiver2 = new View(getActivity());

                            tvdiver2.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            tvdiver2.setBackgroundColor(Color.BLACK);

                            TextView name = new TextView(getActivity());
                            name.setGravity(Gravity.CENTER);
                            name.setPadding(10, 10, 10, 10);
                            name.setTextColor(Color.BLACK);

                            View tvdiver3 = new View(getActivity());

                            tvdiver3.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            tvdiver3.setBackgroundColor(Color.BLACK);
                            TextView mainBalanceText = new TextView(getActivity());
                            mainBalanceText.setGravity(Gravity.CENTER);
                            mainBalanceText.setPadding(10, 10, 10, 10);
                            mainBalanceText.setTextColor(Color.BLACK);

                            View tvdiver4 = new View(getActivity());

                            tvdiver4.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            tvdiver4.setBackgroundColor(Color.BLACK);
                            TextView splBalance = new TextView(getActivity());
                            splBalance.setGravity(Gravity.CENTER);
                            splBalance.setPadding(10, 10, 10, 10);
                            splBalance.setTextColor(Color.BLACK);


                            View tvdiver5 = new View(getActivity());


                            tvdiver5.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            tvdiver5.setBackgroundColor(Color.BLACK);

                            sNotext.setText("S.No");
                            accountNumberText.setText("Account Number");
                            authorisedNumberText.setText("Authorised Number");
                            name.setText("Name");
                            mainBalanceText.setText("Main Balance");
                            splBalance.setText("Special Balance");
                            tr.addView(sNotext);
                            tr.addView(tvdiver);
                            tr.addView(accountNumberText);
                            tr.addView(tvdiver1);
                            tr.addView(authorisedNumberText);
                            tr.addView(tvdiver2);
                            tr.addView(name);
                            tr.addView(tvdiver3);
                            tr.addView(mainBalanceText);
                            tr.addView(tvdiver4);
                            tr.addView(splBalance);
                            tr.addView(tvdiver5);

                            // A black line one pixel high across the full width separates the
                            // header from the data rows.
                            View tableDivider = new View(getActivity());

                            tableDivider.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1));
                            tableDivider.setBackgroundColor(Color.BLACK);
                            // Inserted at index 0 so it sits above any view already in the table;
                            // the data rows and their dividers are appended after it.
                            tableLayout.addView(tr, 0);
                            tableLayout.addView(tableDivider);

                            // Each account adds a row with the same twelve-child cell and divider
                            // pattern plus a horizontal divider, so three accounts give 2 + 3 × 2
                            // = 8 children in tableLayout.
                            for (int i = 0; i < accountList.size(); i++) {

                                TableRow tr0 = new TableRow(getActivity());
                                tr0.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT));
                                TextView sno = new TextView(getActivity());
                                sno.setPadding(10, 10, 10, 10);
                                View vDiver = new View(getActivity());

                                vDiver.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                                vDiver.setBackgroundColor(Color.BLACK);
                                TextView accountIdCell = new TextView(getActivity());
                                accountIdCell.setPadding(10, 10, 10, 10);
                                View vDiver1 = new View(getActivity());

                                vDiver1.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                                vDiver1.setBackgroundColor(Color.BLACK);

                                TextView authorisedNumberCell = new TextView(getActivity());
                                authorisedNumberCell.setPadding(10, 10, 10, 10);
                                View vDiver2 = new View(getActivity());

                                vDiver2.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                                vDiver2.setBackgroundColor(Color.BLACK);


                                TextView nameCell = new TextView(getActivity());
                                nameCell.setPadding(10, 10, 10, 10);
                                View vDiver3 = new View(getActivity());


                                vDiver3.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                                vDiver3.setBackgroundColor(Color.BLACK);

                                TextView mainBalanceCell = new TextView(getActivity());
                                mainBalanceCell.setPadding(10, 10, 10, 10);
                                View vDiver4 = new View(getActivity());


                                vDiver4.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                                vDiver4.setBackgroundColor(Color.BLACK);

                                TextView specialBalanceCell = new TextView(getActivity());
                                specialBalanceCell.setPadding(10, 10, 10, 10);
                                View vDiver5 = new View(getActivity());


                                vDiver5.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                                vDiver5.setBackgroundColor(Color.BLACK);

                                // Pre-increment: serialNumber goes from 0 to 1 before the first
                                // row is drawn, so the rows read 1, 2, 3 and so on.
                                sno.setText(String.valueOf(++serialNumber));
                                accountIdCell.setText(accountList.get(i).getLimit());
                                authorisedNumberCell.setText(accountList.get(i).getUsed());
                                nameCell.setText(accountList.get(i).getPending());
                                mainBalanceCell.setText(accountList.get(i).getTotal());
                                specialBalanceCell.setText(accountList.get(i).getAvailable());


                                tr0.addView(sno);
                                tr0.addView(vDiver);
                                tr0.addView(accountIdCell);
                                tr0.addView(vDiver1);
                                tr0.addView(authorisedNumberCell);
                                tr0.addView(vDiver2);
                                tr0.addView(nameCell);
                                tr0.addView(vDiver3);
                                tr0.addView(mainBalanceCell);
                                tr0.addView(vDiver4);
                                tr0.addView(specialBalanceCell);
                                tr0.addView(vDiver5);

                                tableLayout.addView(tr0);
                                View dynamicDiver = new View(getActivity());
                                dynamicDiver.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1));
                                dynamicDiver.setBackgroundColor(Color.BLACK);
                                tableLayout.addView(dynamicDiver);
                            }

                        } else {
                            emptyListView.setVisibility(View.VISIBLE);
                            Toast.makeText(getActivity(), "Account List is empty", Toast.LENGTH_SHORT).show();
                        }


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Worker thread, so no view may be touched here; that is why all drawing is left to
         * onPostExecute.
         */
        @Override
        protected String doInBackground(Void[] params) {

            return fetchAccountList(params);
        }

        @Override
        protected void onPostExecute(String result) {

            renderAccounts(result);
        }

        /**
         * Main thread, before doInBackground; opens the dialog that renderAccounts closes.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = apiHelper.showProcessingDialog();

        }
    }
}
