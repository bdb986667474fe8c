/*
 * Shows an account statement for the date range and account given in the fragment arguments,
 * together with the user's balances. onCreateView reads the credentials from the "UserId"
 * preferences, starts a StatementTask, and loads balances once through BalanceLoader.
 * StatementTask fetches the statement with an encrypted-nonce GET on a background thread. Back on
 * the UI thread, it parses the DS.LST array into RechargeInfo objects held in statements and draws
 * them as rows in statementTable. A swipe or a tap on the refresh label empties the table and runs
 * a new task. The statements list and serialNo are shared across threads: doInBackground resets
 * them, and onPostExecute fills and reads them.
 */
package adhoc.app.totalrecharge.Distributor;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;
import adhoc.app.totalrecharge.api.RechargeInfo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatementFragment extends android.support.v4.app.Fragment {

    /**
     * Rebuilt on each load: the refresh paths clear it, and the next task adds the header and data
     * rows again.
     */
    TableLayout statementTable;
    View rootView;
    TextView refreshText;
    /**
     * Cleared in doInBackground once a request returns and refilled in onPostExecute, so each load
     * replaces the earlier entries instead of adding to them.
     */
    ArrayList<RechargeInfo> statements = new ArrayList<>();
    /**
     * response holds the raw body of the latest load. userId, authToken and deviceId come from
     * preferences and are "" when a key is absent.
     */
    String response, userId, authToken, deviceId;
    ApiClient apiHelper;
    ProgressDialog progressDialog;
    TextView mainBalance, specialBalance;
    /**
     * serialNo numbers the data rows and is reset to 0 for each load, so the first row shows 1.
     * accountCode comes from the "accountPosition" argument and is sent both as the "ism" query
     * value and as a path segment.
     */
    int serialNo = 0, accountCode;
    /**
     * Taken as given from the arguments and placed unchanged into the request path.
     */
    String fromDate, toDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.horizontal_table_layout, container, false);
        statementTable = (TableLayout) rootView.findViewById(R.id.tableLayoutOne);
        refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        SharedPreferences userPrefs = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = userPrefs.getString("UID", "");
        mainBalance = (TextView) rootView.findViewById(R.id.mainBal);
        specialBalance = (TextView) rootView.findViewById(R.id.splBal);
        TextView runningText = (TextView) rootView.findViewById(R.id.textScrolling);
        // Marks the label as selected, which a TextView set to marquee needs before its text
        // scrolls.
        runningText.setSelected(true);
        apiHelper = new ApiClient(getContext());
        userId = userPrefs.getString("UID", "");
        authToken = userPrefs.getString("ATO", "");
        deviceId = userPrefs.getString("DID", "");

        // The fragment must be created with an arguments bundle, because getArguments() returns
        // null otherwise and these calls throw. A missing date key yields null.
        fromDate = getArguments().getString("fromDate");
        toDate = getArguments().getString("toDate");
        // getInt yields 0 when the key is absent.
        accountCode = getArguments().getInt("accountPosition");

        // First load. When offline it only shows a toast, and the table stays empty.
        if (apiHelper.isNetworkAvailable()) {
            try {
                new StatementTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }
        // Balances are loaded only here, so neither refresh path updates them.
        if (apiHelper.isNetworkAvailable()) {
            try {
                loadBalances();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Old rows are removed before the new task starts, so the header that
                // onPostExecute inserts at index 0 lands at the top of an empty table.
                statementTable.removeAllViews();
                if (apiHelper.isNetworkAvailable()) {
                    try {
                        new StatementTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                // The spinner stops as soon as execute() returns, not when the task ends. The
                // progress dialog from onPreExecute is what signals the load.
                refreshLayout.setRefreshing(false);
            }
        });
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as a pull-down; the spinner shows only while this handler runs.
                refreshLayout.setRefreshing(true);
                statementTable.removeAllViews();
                if (apiHelper.isNetworkAvailable()) {
                    try {
                        new StatementTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);
            }
        });
        return rootView;
    }


    /**
     * Creates a BalanceLoader over the root view and refreshes it. Exceptions reach the try around
     * the call in onCreateView.
     */
    public void loadBalances() {
        BalanceLoader balance = new BalanceLoader(getActivity(), rootView, userId, authToken, deviceId);
        balance.refresh();
    }


    /**
     * Performs one statement load: onPreExecute and onPostExecute run on the UI thread,
     * doInBackground on a worker. A new instance is created for every load because an AsyncTask
     * can be executed only once.
     */
    public class StatementTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in the fragment field so onPostExecute can dismiss it.
            progressDialog = apiHelper.showProcessingDialog();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // A fresh ApiClient built from the fragment's context performs the GET and the
            // encryption on this worker thread.
            ApiClient apiClient = new ApiClient(getContext());
            Calendar c = Calendar.getInstance();
            System.out.println("Current time => " + c.getTime());

            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            String formattedDate = df.format(c.getTime());
            // A request that throws returns null, never an earlier load's response.
            response = null;
            try {
                if (!userId.isEmpty() || userId != null) {
                    Uri buildUri = Uri.parse(ApiClient.baseUrl).buildUpon()
                            .appendQueryParameter("api", "as")
                            .appendQueryParameter("uid", userId)
                            .appendQueryParameter("ism", String.valueOf(accountCode))
                            .appendQueryParameter("fdt", fromDate)
                            .appendQueryParameter("tdt", toDate)
                            .appendQueryParameter("ato", authToken)
                            .appendQueryParameter("did", deviceId).build();
                    String urls = buildUri.toString();
                    // The nonce is sent twice: in plain form as the last path segment, and
                    // RSA-encrypted as an argument to httpGet alongside the encrypted device id.
                    Long nonce = ApiClient.generateNonce(12);
                    String encryptedNonce = apiClient.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", "");
                    String apiKey = apiClient.rsaEncrypt(deviceId).replaceAll("\n", "");
                    // The segment order is userId, accountCode, fromDate, toDate, nonce. With
                    // userId "U1" and accountCode 1 the path ends
                    // ".../as/U1/1/<from>/<to>/<nonce>".
                    response = apiClient.httpGet(ApiClient.baseUrl + ApiClient.apiPath + "as/" + userId + "/" + String.valueOf(accountCode) + "/" + fromDate + "/" + toDate + "/" + nonce, encryptedNonce, apiKey);
                    Log.e("Integrating", "Response from url: " + response);
                    // The clear and the counter reset run only after the request returns, on this
                    // worker thread and before onPostExecute, so the new entries replace the old
                    // ones. If the request throws, both are skipped and the old list stays.
                    statements.clear();
                    serialNo = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null when the request threw, in which case onPostExecute changes nothing.
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            apiHelper.dismissDialog(progressDialog);
            // A null result leaves the table as it is, with no message.
            if (result != null) {
                try {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The body is expected to be an object with a "DS" object holding an "LST"
                    // array. If either is absent, the opt call returns null, the next access
                    // throws, and the outer catch only prints it.
                    JSONObject dsObject = jsonObject.optJSONObject("DS");
                    JSONArray lstArray = dsObject.optJSONArray("LST");
                    for (int i = 0; i < lstArray.length(); i++) {
                        JSONObject statementObj = null;
                        try {
                            statementObj = lstArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // optString gives "" for a missing key, so an absent field shows as a
                        // blank cell instead of failing the row.
                        String accountId = statementObj.optString("AID").toString();
                        String opening = statementObj.optString("OPE").toString();
                        String credit = statementObj.optString("CRE").toString();
                        String debit = statementObj.optString("DEB").toString();
                        String closing = statementObj.optString("CLO").toString();
                        String des = statementObj.optString("DES").toString();
                        String mobileNo = statementObj.optString("MOB").toString();
                        // This local userId shadows the fragment field only inside the loop; the
                        // request values are not touched.
                        String userId = statementObj.optString("UID").toString();
                        String createdBy = statementObj.optString("CBY").toString();
                        String createdDate = statementObj.optString("CDT").toString();
                        String ism = statementObj.optString("ISM").toString();
                        String det = statementObj.optString("DET").toString();
                        String edt = statementObj.optString("EDT").toString();
                        // Each list entry becomes one RechargeInfo, added in server order, and
                        // that order becomes the row order on screen.
                        RechargeInfo rechargeHistoryBeanObj = new RechargeInfo();
                        rechargeHistoryBeanObj.setAccountId(accountId);
                        rechargeHistoryBeanObj.setOpening(opening);
                        rechargeHistoryBeanObj.setCredit(credit);
                        rechargeHistoryBeanObj.setDebit(debit);
                        rechargeHistoryBeanObj.setClosing(closing);
                        rechargeHistoryBeanObj.setDescription(des);
                        rechargeHistoryBeanObj.setMobileNo(mobileNo);
                        rechargeHistoryBeanObj.setUserId(userId);
                        rechargeHistoryBeanObj.setCreatedBy(createdBy);
                        rechargeHistoryBeanObj.setCreatedDate(createdDate);
                        rechargeHistoryBeanObj.setIsm(ism);
                        rechargeHistoryBeanObj.setDet(det);
                        rechargeHistoryBeanObj.setEdt(edt);
                        statements.add(rechargeHistoryBeanObj);

                    }
                    if (!statements.isEmpty() && statements.size() >= 0) {

                        //First Row starts
                        TableRow tr1 = new TableRow(getActivity());
                        // The header has seven label cells, each followed by a black View 1 pixel
                        // wide whose MATCH_PARENT height makes it a vertical rule across the row.
                        tr1.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT));

                        TextView textview_ID1 = new TextView(getActivity());
                        textview_ID1.setGravity(Gravity.CENTER);
                        textview_ID1.setPadding(10, 10, 10, 10);
                        textview_ID1.setTextColor(Color.BLACK);

                        View v1 = new View(getActivity());
                        TableRow.LayoutParams lp1 = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT);
                        v1.setLayoutParams(lp1);
                        v1.setBackgroundColor(Color.BLACK);

                        TextView textview_date = new TextView(getActivity());
                        textview_date.setGravity(Gravity.CENTER);
                        textview_date.setPadding(10, 10, 10, 10);
                        textview_date.setTextColor(Color.BLACK);
                        View v2 = new View(getActivity());
                        TableRow.LayoutParams lp2 = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT);
                        v2.setLayoutParams(lp2);
                        v2.setBackgroundColor(Color.BLACK);

                        TextView textview_desc = new TextView(getActivity());
                        textview_desc.setGravity(Gravity.CENTER);
                        textview_desc.setPadding(10, 10, 10, 10);
                        textview_desc.setTextColor(Color.BLACK);
                        View v3 = new View(getActivity());
                        TableRow.LayoutParams lp3 = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT);
                        v3.setLayoutParams(lp3);
                        v3.setBackgroundColor(Color.BLACK);

                        TextView textview_opening = new TextView(getActivity());
                        textview_opening.setGravity(Gravity.CENTER);
                        textview_opening.setPadding(10, 10, 10, 10);
                        textview_opening.setTextColor(Color.BLACK);
                        View v4 = new View(getActivity());
                        TableRow.LayoutParams lp4 = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT);
                        v4.setLayoutParams(lp4);
                        v4.setBackgroundColor(Color.BLACK);

                        TextView textview_closing = new TextView(getActivity());
                        textview_closing.setGravity(Gravity.CENTER);
                        textview_closing.setPadding(10, 10, 10, 10);
                        textview_closing.setTextColor(Color.BLACK);
                        View v5 = new View(getActivity());
                        TableRow.LayoutParams lp5 = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT);
                        v5.setLayoutParams(lp5);
                        v5.setBackgroundColor(Color.BLACK);

                        TextView textview_credit = new TextView(getActivity());
                        textview_credit.setGravity(Gravity.CENTER);
                        textview_credit.setPadding(10, 10, 10, 10);
                        textview_credit.setTextColor(Color.BLACK);
                        View v6 = new View(getActivity());
                        TableRow.LayoutParams lp6 = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT);
                        v6.setLayoutParams(lp6);
                        v6.setBackgroundColor(Color.BLACK);

                        TextView textview_debit = new TextView(getActivity());
                        textview_debit.setGravity(Gravity.CENTER);
                        textview_debit.setPadding(10, 10, 10, 10);
                        textview_debit.setTextColor(Color.BLACK);
                        View v7 = new View(getActivity());
                        TableRow.LayoutParams lp7 = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT);
                        v7.setLayoutParams(lp7);
                        v7.setBackgroundColor(Color.BLACK);

                        // Header labels follow the same order as the data cells below: number,
                        // date, description, opening, closing, credit, debit.
                        textview_ID1.setText("S.No");
                        textview_date.setText("Date");
                        textview_desc.setText("Description");
                        textview_opening.setText("Opening");
                        textview_closing.setText("Closing");
                        textview_credit.setText("Credit");
                        textview_debit.setText("Debit");

                        tr1.addView(textview_ID1);
                        tr1.addView(v1);
                        tr1.addView(textview_date);
                        tr1.addView(v2);
                        tr1.addView(textview_desc);
                        tr1.addView(v3);
                        tr1.addView(textview_opening);
                        tr1.addView(v4);
                        tr1.addView(textview_closing);
                        tr1.addView(v5);
                        tr1.addView(textview_credit);
                        tr1.addView(v6);
                        tr1.addView(textview_debit);
                        tr1.addView(v7);

                        // Horizontal divider under the header row
                        View v_1 = new View(getActivity());
                        // MATCH_PARENT width with height 1 gives a full-width 1-pixel line. It
                        // uses TableLayout params because it is added to the table, not to a row.
                        v_1.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1));
                        v_1.setBackgroundColor(Color.BLACK);

                        // Index 0 places the header above any view already in the table; after a
                        // refresh the table is empty, so it is simply first.
                        statementTable.addView(tr1, 0);
                        statementTable.addView(v_1);
                        // Each entry adds one row followed by a divider, so the table alternates
                        // rows and rules. Three entries give header, rule, row 1, rule, row 2,
                        // rule, row 3, rule.
                        for (int i = 0; i < statements.size(); i++) {

                            TableRow statementRow = new TableRow(getActivity());
                            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
                            // Data cells get padding only. The rules between them repeat the
                            // header's 1-pixel pattern.
                            layoutParams.setMargins(1, 1, 1, 1);
                            statementRow.setLayoutParams(layoutParams);

                            TextView id = new TextView(getActivity());
                            id.setPadding(10, 10, 10, 10);
                            View view = new View(getActivity());
                            view.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            view.setBackgroundColor(Color.BLACK);

                            TextView rDate = new TextView(getActivity());
                            rDate.setPadding(10, 10, 10, 10);
                            View view1 = new View(getActivity());
                            view1.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            view1.setBackgroundColor(Color.BLACK);

                            TextView description = new TextView(getActivity());
                            description.setPadding(10, 10, 10, 10);
                            View view2 = new View(getActivity());
                            view2.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            view2.setBackgroundColor(Color.BLACK);

                            TextView openingB = new TextView(getActivity());
                            openingB.setPadding(10, 10, 10, 10);
                            View view3 = new View(getActivity());
                            view3.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            view3.setBackgroundColor(Color.BLACK);

                            TextView closingB = new TextView(getActivity());
                            closingB.setPadding(10, 10, 10, 10);
                            View view4 = new View(getActivity());
                            view4.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            view4.setBackgroundColor(Color.BLACK);

                            TextView creditB = new TextView(getActivity());
                            creditB.setPadding(10, 10, 10, 10);
                            View view5 = new View(getActivity());
                            view5.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            view5.setBackgroundColor(Color.BLACK);

                            TextView debitB = new TextView(getActivity());
                            debitB.setPadding(10, 10, 10, 10);
                            View view6 = new View(getActivity());
                            view6.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            view6.setBackgroundColor(Color.BLACK);

                            // Pre-increment makes the first row 1. Because doInBackground resets
                            // serialNo, a refresh with three entries shows 1, 2, 3 again rather
                            // than 4, 5, 6.
                            id.setText(String.valueOf(++serialNo));
                            // Cells are filled from the RechargeInfo getters in the header's
                            // column order.
                            rDate.setText(statements.get(i).getDate());
                            description.setText(statements.get(i).getDescription());
                            openingB.setText(statements.get(i).getOpening());
                            closingB.setText(statements.get(i).getClosing());
                            creditB.setText(statements.get(i).getCredit());
                            debitB.setText(statements.get(i).getDebit());

                            statementRow.addView(id);
                            statementRow.addView(view);
                            statementRow.addView(rDate);
                            statementRow.addView(view1);
                            statementRow.addView(description);
                            statementRow.addView(view2);
                            statementRow.addView(openingB);
                            statementRow.addView(view3);
                            statementRow.addView(closingB);
                            statementRow.addView(view4);
                            statementRow.addView(creditB);
                            statementRow.addView(view5);
                            statementRow.addView(debitB);
                            statementRow.addView(view6);
                            statementTable.addView(statementRow);
                            View v = new View(getActivity());// Horizontal
                            v.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1));
                            v.setBackgroundColor(Color.BLACK);
                            statementTable.addView(v);

                        }
                    } else {
                        // Reached when LST is present but holds no items.
                        Toast.makeText(getActivity(), "Account statement is empty", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any failure while parsing or building rows is only printed; rows already
                    // added stay in the table.
                    e.printStackTrace();
                }
            }
        }
    }

}
