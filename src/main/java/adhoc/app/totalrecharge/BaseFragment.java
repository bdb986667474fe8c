/*
 * Shows an account statement for a chosen date range as a hand-built table, together with the
 * current balances. onCreateView reads the date range and account number from the fragment
 * arguments and the user credentials from shared preferences, then starts FetchStatementTask and
 * loadBalance. The tap-to-refresh text and the swipe gesture repeat the same sequence after
 * clearing the table. FetchStatementTask runs in three steps: onPreExecute shows a loading dialog,
 * doInBackground makes a signed HTTP GET, and onPostExecute parses the JSON into statementItems
 * and adds one table row per item. The fragment fields hold the shared state between these steps.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.api.BalanceLoader;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.RechargeInfo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

/**
 * Fragment that lists the statement rows for one account between two dates and shows its balances
 * above them. Every network action first checks ApiClient.isNetworkAvailable and shows a toast
 * instead when there is no connection.
 */
public class BaseFragment extends android.support.v4.app.Fragment {
    View rootView;


    /**
     * Credentials read from the "UserId" preferences file in onCreateView. Each one defaults to ""
     * when its key is absent.
     */
    String authToken;
    String userId;
    String deviceId;

    /**
     * Range bounds taken from the "fromDate" and "toDate" arguments. They are placed unchanged as
     * path segments of the statement URL, and a fetch starts only when both are non-empty.
     */
    String fromDate;
    String toDate;

    /**
     * Running serial number for the rows being drawn. fetchStatement resets it to 0, so the first
     * row of each load shows "1".
     */
    int counter = 0;
    /**
     * Account number from the "account" argument, sent as the path segment after the user id.
     */
    int account;
    /**
     * Last raw body returned by httpGet. It is written on the background thread and also returned
     * to onPostExecute.
     */
    String response;

    TextView fromDateView;
    TextView toDateView;
    TextView mainBalanceView;
    TextView specialBalanceView;

    Button statementButton;

    TableLayout tableLayout;
    SwipeRefreshLayout refreshLayout;

    ApiClient apiHelper;
    /**
     * Dialog opened in onPreExecute and closed at the start of showStatement, so it stays visible
     * for the whole request.
     */
    ProgressDialog progressDialog;

    /**
     * Items parsed from the latest response. fetchStatement clears the list once the request
     * returns, so the rows from a previous load are not drawn again.
     */
    ArrayList<RechargeInfo> statementItems = new ArrayList<RechargeInfo>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle arguments) {
        // Every view lookup below depends on this layout, so it has to be inflated first.
        rootView = inflater.inflate(R.layout.horizontal_table_layout, container, false);
        tableLayout = (TableLayout) rootView.findViewById(R.id.tableLayoutOne);
        fromDateView = (TextView) rootView.findViewById(R.id.fromDate);
        toDateView = (TextView) rootView.findViewById(R.id.toDate);
        statementButton = (Button) rootView.findViewById(R.id.getAccountStatement);
        TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);

        // The fragment expects these three arguments to have been set by whoever created it.
        Bundle arg = this.getArguments();
        fromDate = arg.getString("fromDate");
        toDate = arg.getString("toDate");
        account = arg.getInt("account");

        apiHelper = new ApiClient(getContext());

        SharedPreferences preferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = preferences.getString("UID", "");
        authToken = preferences.getString("ATO", "");
        deviceId = preferences.getString("DID", "");

        // The formatted date on the next lines is not stored anywhere, so these steps have no
        // effect on the screen.
        Calendar cal = Calendar.getInstance();
        System.out.println("Current time => " + cal.getTime());

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        formatter.format(cal.getTime());

        mainBalanceView = (TextView) rootView.findViewById(R.id.mainBal);
        specialBalanceView = (TextView) rootView.findViewById(R.id.splBal);
        TextView scrollingtext = (TextView) rootView.findViewById(R.id.textScrolling);
        scrollingtext.setSelected(true);
        // The statement fetch and the balance load are gated separately. Without a connection, a
        // single toast appears and neither one runs.
        if (apiHelper.isNetworkAvailable()) {
            if (!fromDate.isEmpty() && !toDate.isEmpty()) {
                try {
                    new FetchStatementTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Lists every missing bound on its own line. For example, if both dates are empty,
                // the toast shows two lines.
                StringBuffer stringBuffer = new StringBuffer();
                if (fromDate.isEmpty()) {
                    stringBuffer.append("Please select From Date\n");
                }
                if (toDate.isEmpty()) {
                    stringBuffer.append("Please Select To Date\n");
                }
                Toast.makeText(getActivity(), stringBuffer, Toast.LENGTH_SHORT).show();
            }
        } else {

            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

        // The balance loads even when the statement is skipped for missing dates, as long as the
        // network is up.
        if (apiHelper.isNetworkAvailable()) {
            try {
                loadBalance();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Manual refresh through the text link. It clears the table so the new rows don't pile up
        // under the old ones.
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fetch runs as an AsyncTask, so the indicator turned on here is turned off
                // again at the end of this handler, before the statement arrives.
                refreshLayout.setRefreshing(true);
                tableLayout.removeAllViews();

                if (apiHelper.isNetworkAvailable()) {
                    if (!fromDate.isEmpty() && !toDate.isEmpty()) {
                        try {
                            new FetchStatementTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Please select the Date", Toast.LENGTH_SHORT).show();
                    }
                } else {

                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                if (apiHelper.isNetworkAvailable()) {
                    loadBalance();
                }
                refreshLayout.setRefreshing(false);
            }
        });
        // Same sequence as the tap handler, started by the swipe gesture. SwipeRefreshLayout has
        // already shown the spinner, so only the reset at the end is needed.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                tableLayout.removeAllViews();
                if (apiHelper.isNetworkAvailable()) {
                    if (!fromDate.isEmpty() && !toDate.isEmpty()) {
                        try {
                            new FetchStatementTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Please select the Date", Toast.LENGTH_SHORT).show();
                    }
                } else {

                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }

                if (apiHelper.isNetworkAvailable()) {
                    loadBalance();
                }
                refreshLayout.setRefreshing(false);
            }
        });
        return rootView;
    }


    /**
     * Statement request and rendering. Android calls onPreExecute and onPostExecute on the main
     * thread and doInBackground on a worker thread, so only showStatement touches views.
     */
    public class FetchStatementTask extends AsyncTask<Void, Void, String> {


        /**
         * Runs on the worker thread through doInBackground. It builds the request from the
         * fragment fields, and the nonce appears both in plain form as the last path segment and
         * RSA-encrypted as a separate argument.
         */
        protected String fetchStatement(Void... params) {
            ApiClient apiClient = new ApiClient(getContext());

            if (!userId.isEmpty() || userId != null) {
                Long nonce = ApiClient.generateNonce(12);
                // Removes any line breaks from the encrypted output so each value can be passed as
                // a single line. The device id gets the same treatment on the next line.
                String encryptedNonce = apiClient.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", "");
                String encryptedDeviceId = apiClient.rsaEncrypt(deviceId).replaceAll("\n", "");
                // The path has the form "as/{userId}/{account}/{fromDate}/{toDate}/{nonce}" under
                // ApiClient.baseUrl plus apiPath.
                response = apiClient.httpGet(ApiClient.baseUrl + ApiClient.apiPath + "as/" + userId + "/"+ account + "/" + fromDate + "/" + toDate + "/" + nonce, encryptedNonce, encryptedDeviceId);
                Log.e("Integrating", "Response from url: " + response);
            }
            // The list is cleared here, after the request, so showStatement only sees items from
            // this response.
            statementItems.clear();
            counter = 0;
            return response;
        }

        /**
         * Runs on the main thread through onPostExecute. When the response is null, it only closes
         * the dialog and leaves the table as the refresh handler left it.
         */
        protected void showStatement(String response) {
            super.onPostExecute(response);
            apiHelper.dismissDialog(progressDialog);

            if (response != null) {
                try {

                    String AID = null;
                    String OPE = null;;
                    String CRE = null;
                    String DEB = null;
                    String CLO = null;
                    String CBY = null;
                    String CDT = null;
                    String EDT = null;
                    JSONObject jsonroot = null;
                    JSONArray jasonecho = null;
                    try {
                        // The statement is expected at root.DS.LST, as an array of flat objects.
                        jsonroot = new JSONObject(response);
                        jsonroot = jsonroot.optJSONObject("DS");
                        jasonecho = jsonroot.optJSONArray("LST");

                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                    // Any exception thrown while parsing or building rows is caught by the outer
                    // catch and only printed.
                    for (int i = 0; i < jasonecho.length(); i++) {

                        JSONObject explrObject = null;
                        try {
                            explrObject = jasonecho.getJSONObject(i);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // optString returns "" for a missing key, so an absent field becomes an
                        // empty cell rather than a null.
                        AID = explrObject.optString("AID").toString();
                        OPE =explrObject.optString("OPE").toString();
                        CRE =explrObject.optString("CRE").toString();
                        DEB = explrObject.optString("DEB").toString();
                        CLO= explrObject.optString("CLO").toString();
                        String DES = explrObject.optString("DES").toString();
                        String MOB = explrObject.optString("MOB").toString();
                        String UID = explrObject.optString("UID").toString();
                        CBY =explrObject.optString("CBY").toString();
                        CDT =explrObject.optString("CDT").toString();
                        String ISM = explrObject.optString("ISM").toString();
                        String DET = explrObject.optString("DET").toString();
                        EDT =explrObject.optString("EDT").toString();

                        // Copies all thirteen fields, but the table only shows the date,
                        // description, opening, closing, credit and debit values.
                        RechargeInfo statementItem = new RechargeInfo();
                        statementItem.setAid(AID);
                        statementItem.setOpening(OPE);
                        statementItem.setCredit(CRE);
                        statementItem.setDebit(DEB);
                        statementItem.setClosing(CLO);
                        statementItem.setDescription(DES);
                        statementItem.setMobile(MOB);
                        statementItem.setUid(UID);
                        statementItem.setCby(CBY);
                        statementItem.setCdt(CDT);
                        statementItem.setIsm(ISM);
                        statementItem.setDet(DET);
                        statementItem.setEdt(EDT);

                        statementItems.add(statementItem);
                    }

                        // A header row and its separator lines are drawn only when at least one
                        // item was parsed. Otherwise, a toast reports that the statement is empty.
                        if(!statementItems.isEmpty() && statementItems.size()>=0) {
                            // Header row
                            TableRow tr_head = new TableRow(getActivity());
                            // Each header cell is followed by a vertical separator: a view 1 pixel
                            // wide and MATCH_PARENT tall with a black background. The same pattern
                            // is used for the data cells.
                            tr_head.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT));

                            TextView s_no_header = new TextView(getActivity());
                            s_no_header.setGravity(Gravity.CENTER);
                            s_no_header.setPadding(10, 10, 10, 10);

                            s_no_header.setTextColor(Color.BLACK);
                            View blackLine1 = new View(getActivity());
                            blackLine1.setLayoutParams(new TableRow.LayoutParams(1,
                                    TableRow.LayoutParams.MATCH_PARENT));
                            blackLine1.setBackgroundColor(Color.BLACK);

                            TextView Date_header = new TextView(getActivity());
                            Date_header.setGravity(Gravity.CENTER);
                            Date_header.setPadding(10, 10, 10, 10);

                            View blackLine2 = new View(getActivity());
                            blackLine2.setLayoutParams(new TableRow.LayoutParams(1,
                                    TableRow.LayoutParams.MATCH_PARENT));
                            blackLine2.setBackgroundColor(Color.BLACK);

                            TextView Description_header = new TextView(getActivity());
                            Description_header.setGravity(Gravity.CENTER);
                            Description_header.setPadding(10, 10, 10, 10);
                            Description_header.setTextColor(Color.BLACK);
                            View blackLine3 = new View(getActivity());
                            blackLine3.setLayoutParams(new TableRow.LayoutParams(1,
                                    TableRow.LayoutParams.MATCH_PARENT));
                            blackLine3.setBackgroundColor(Color.BLACK);
                            TextView Obalance_header = new TextView(getActivity());
                            Obalance_header.setGravity(Gravity.CENTER);
                            Obalance_header.setPadding(10, 10, 10, 10);
                            Obalance_header.setTextColor(Color.BLACK);

                            View blackLine4 = new View(getActivity());
                            blackLine4.setLayoutParams(new TableRow.LayoutParams(1,
                                    TableRow.LayoutParams.MATCH_PARENT));
                            blackLine4.setBackgroundColor(Color.BLACK);

                            TextView Cbalance_header = new TextView(getActivity());
                            Cbalance_header.setGravity(Gravity.CENTER);
                            Cbalance_header.setPadding(10, 10, 10, 10);
                            Cbalance_header.setTextColor(Color.BLACK);
                            View blackLine5 = new View(getActivity());
                            blackLine5.setLayoutParams(new TableRow.LayoutParams(1,
                                    TableRow.LayoutParams.MATCH_PARENT));
                            blackLine5.setBackgroundColor(Color.BLACK);

                            TextView Debit_header = new TextView(getActivity());
                            Debit_header.setGravity(Gravity.CENTER);
                            Debit_header.setPadding(10, 10, 10, 10);
                            Debit_header.setTextColor(Color.BLACK);
                            View blackLine6 = new View(getActivity());
                            blackLine6.setLayoutParams(new TableRow.LayoutParams(1,
                                    TableRow.LayoutParams.MATCH_PARENT));
                            blackLine6.setBackgroundColor(Color.BLACK);

                            TextView credit_header = new TextView(getActivity());
                            credit_header.setGravity(Gravity.CENTER);
                            credit_header.setPadding(10, 10, 10, 10);
                            credit_header.setTextColor(Color.BLACK);
                            View blackLine7 = new View(getActivity());
                            blackLine7.setLayoutParams(new TableRow.LayoutParams(1,
                                    TableRow.LayoutParams.MATCH_PARENT));
                            blackLine7.setBackgroundColor(Color.BLACK);

                            // Column order is S.No, Date, Description, Opening, Closing, Credit,
                            // Debit. The data rows below fill their cells in this same order.
                            s_no_header.setText("S.No");
                            Date_header.setText("Date");
                            Description_header.setText("Description");
                            Obalance_header.setText("Opening");
                            Cbalance_header.setText("Closing");
                            credit_header.setText("Credit");
                            Debit_header.setText("Debit");

                            //Add all header text view to row

                            tr_head.addView(s_no_header);
                            // Header cells alternate with separators, so the row holds 14 children
                            // and ends with a separator.
                            tr_head.addView(blackLine1);

                            tr_head.addView(Date_header);
                            tr_head.addView(blackLine2);

                            tr_head.addView(Description_header);
                            tr_head.addView(blackLine3);

                            tr_head.addView(Obalance_header);
                            tr_head.addView(blackLine4);

                            tr_head.addView(Cbalance_header);
                            tr_head.addView(blackLine5);

                            tr_head.addView(credit_header);
                            tr_head.addView(blackLine6);

                            tr_head.addView(Debit_header);
                            tr_head.addView(blackLine7);



                            // Horizontal rule 1 pixel high that spans the table width, placed
                            // under the header.
                            View blackLine14 = new View(getActivity());
                            blackLine14.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                                    1));
                            blackLine14.setBackgroundColor(Color.BLACK);
                            // Index 0 puts the header above any existing children. The refresh
                            // handlers clear the table before a fetch, so normally it is the first
                            // child.
                            tableLayout.addView(tr_head, 0);

                            tableLayout.addView(blackLine14);


                            // Adds one row per item, in response order, with a horizontal rule
                            // after each one.
                            for (int k = 0; k < statementItems.size(); k++) {
                                TableRow tr1 = new TableRow(getActivity());
                                TableRow.LayoutParams rowLayoutParams = new TableRow
                                        .LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
                                // The 1-pixel margins on every side leave a thin gap around each
                                // row.
                                rowLayoutParams.setMargins(1, 1, 1, 1);
                                tr1.setLayoutParams(rowLayoutParams);

                                //S No
                                TextView AID_text = new TextView(getActivity());
                                AID_text.setPadding(10, 10, 10, 10);

                                View blackLine8 = new View(getActivity());
                                blackLine8.setLayoutParams(new TableRow.LayoutParams(1,
                                        TableRow.LayoutParams.MATCH_PARENT));
                                blackLine8.setBackgroundColor(Color.BLACK);

                                // Date
                                TextView date = new TextView(getActivity());
                                date.setPadding(10, 10, 10, 10);

                                View blackLine9 = new View(getActivity());
                                blackLine9.setLayoutParams(new TableRow.LayoutParams(1,
                                        TableRow.LayoutParams.MATCH_PARENT));
                                blackLine9.setBackgroundColor(Color.BLACK);

                                // Description
                                TextView OPE_text = new TextView(getActivity());
                                OPE_text.setPadding(10, 10, 10, 10);

                                View blackLine10 = new View(getActivity());
                                blackLine10.setLayoutParams(new TableRow.LayoutParams(1,
                                        TableRow.LayoutParams.MATCH_PARENT));
                                blackLine10.setBackgroundColor(Color.BLACK);

                                // Opening balance
                                TextView CRE_text = new TextView(getActivity());
                                CRE_text.setPadding(10, 10, 10, 10);

                                View blackLine11 = new View(getActivity());
                                blackLine11.setLayoutParams(new TableRow
                                        .LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                                blackLine11.setBackgroundColor(Color.BLACK);

                                //balance
                                TextView DEB_text = new TextView(getActivity());
                                DEB_text.setPadding(10, 10, 10, 10);

                                View blackLine12 = new View(getActivity());
                                blackLine12.setLayoutParams(new TableRow
                                        .LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                                blackLine12.setBackgroundColor(Color.BLACK);

                                //credit
                                TextView CLO_text = new TextView(getActivity());
                                CLO_text.setPadding(10, 10, 10, 10);


                                View blackline13 = new View(getActivity());
                                blackline13.setLayoutParams(new TableRow
                                        .LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                                blackline13.setBackgroundColor(Color.BLACK);

                                // Debit
                                TextView debit_text = new TextView(getActivity());
                                debit_text.setPadding(10, 10, 10, 10);

                                View blackline16 = new View(getActivity());
                                blackline16.setLayoutParams(new TableRow
                                        .LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                                blackline16.setBackgroundColor(Color.BLACK);

                                //Add all text view to row


                                String serialNumber = "" + (counter = counter + 1);
                                AID_text.setText(serialNumber);
                                // Cell contents follow the header order: date, description,
                                // opening, closing, credit, debit.
                                date.setText(statementItems.get(k).getDate());
                                OPE_text.setText(statementItems.get(k).getDescription());
                                CRE_text.setText(statementItems.get(k).getOpening());
                                DEB_text.setText(statementItems.get(k).getClosing());
                                CLO_text.setText(statementItems.get(k).getCredit());
                                debit_text.setText(statementItems.get(k).getDebit());


                                // Cells and separators alternate in the same way as in the header
                                // row, which keeps the columns lined up under their headings.
                                tr1.addView(AID_text);
                                tr1.addView(blackLine8);

                                tr1.addView(date);
                                tr1.addView(blackLine9);

                                tr1.addView(OPE_text);
                                tr1.addView(blackLine10);

                                tr1.addView(CRE_text);
                                tr1.addView(blackLine11);

                                tr1.addView(DEB_text);
                                tr1.addView(blackLine12);


                                tr1.addView(CLO_text);
                                tr1.addView(blackline13);

                                tr1.addView(debit_text);
                                tr1.addView(blackline16);

                                tableLayout.addView(tr1);

                                // A new rule view is needed for each row, because one view can't
                                // be added to a layout twice.
                                View blackLine15 = new View(getActivity());
                                blackLine15.setLayoutParams(new TableLayout.LayoutParams
                                        (TableLayout.LayoutParams.MATCH_PARENT, 1));
                                blackLine15.setBackgroundColor(Color.BLACK);
                                tableLayout.addView(blackLine15);
                            }
                        }
                    else
                    {
                        // Reached when LST was an empty array.
                        Toast.makeText(getActivity(),"Account statement is emnpty",Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread, so fetchStatement must not touch views.
            return fetchStatement(params);
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread with the value returned from doInBackground.
            showStatement(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request starts. The dialog is kept in the
            // fragment field so that showStatement can close it.
            progressDialog = apiHelper.showLoadingDialog(getActivity());

        }
    }

    /**
     * Balance refresh. It hands the root view and credentials to BalanceLoader and lets
     * BalanceLoader.refresh do the work. Any exception it throws is printed and swallowed, so a
     * failed balance load never stops the statement.
     */
    public void loadBalance()
    {
        try {
            BalanceLoader balanceLoader = new BalanceLoader(getActivity(), rootView, userId, authToken, deviceId);
            balanceLoader.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
