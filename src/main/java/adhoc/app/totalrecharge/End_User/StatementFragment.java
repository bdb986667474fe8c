/*
 * Shows an account statement as a table for the dates and account code passed in as fragment
 * arguments. onCreateView reads those arguments and the stored user id and token. When online, it
 * starts a StatementTask and binds the balance area through MainScreenBinder. StatementTask
 * fetches the statement over HTTP off the main thread and parses the "DS"/"LST" list into
 * RechargeInfo entries. It then builds a header row and one row per entry in the TableLayout. The
 * refresh text and the swipe gesture both empty the table and repeat the same fetch and bind. The
 * response, entries and rowCounter fields are shared by every task run.
 */
package adhoc.app.totalrecharge.End_User;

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

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.MainScreenBinder;
import adhoc.app.totalrecharge.api.RechargeInfo;

public class StatementFragment extends android.support.v4.app.Fragment {
    /**
     * response is written by the background fetch and then handed to onPostExecute. fromDate and
     * toDate hold the day/month/year text built by the filter's date pickers.
     */
    String authToken, userId, fromDate, toDate, response;
    ApiClient apiClient;
    TextView fromDateView, toDateView;
    ProgressDialog progressDialog;
    TableLayout table;
    View rootView;
    Button getStatementButton;
    SwipeRefreshLayout refreshLayout;
    /**
     * rowCounter supplies the S.No column; every fetch resets it to 0 so numbering restarts at 1.
     */
    int accountType, rowCounter = 0;
    /**
     * Holds the parsed rows of the latest fetch; it is cleared in fetchStatement before
     * showStatement refills it, so a refresh does not repeat old rows.
     */
    ArrayList<RechargeInfo> entries = new ArrayList<RechargeInfo>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_end_user__account_statement, container, false);
        table = (TableLayout) rootView.findViewById(R.id.tableLayoutOne);
        fromDateView = (TextView) rootView.findViewById(R.id.fromDate);
        toDateView = (TextView) rootView.findViewById(R.id.toDate);
        getStatementButton = (Button) rootView.findViewById(R.id.getAccountStatement);
        TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        // Arguments must be set before the fragment is shown; DateFilterFragment supplies
        // "fromDate", "toDate" and "account".
        Bundle bundle = getArguments();
        fromDate = bundle.getString("fromDate");
        toDate = bundle.getString("toDate");
        // 1 means Main Balance and 0 Special Balance, as mapped by the filter's spinner; getInt
        // returns 0 when the key is absent.
        accountType = bundle.getInt("account");
        apiClient = new ApiClient(getContext());
        SharedPreferences prefs = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = prefs.getString("UID", "");
        authToken = prefs.getString("ATO", "");
        Calendar calendar = Calendar.getInstance();
        System.out.println("Current time => " + calendar.getTime());
        SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
        String today = formatDate.format(calendar.getTime());
        TextView textSliding = (TextView) rootView.findViewById(R.id.textScrolling);
        textSliding.setSelected(true);
        // The dates are checked again so that an empty argument produces a toast listing the
        // missing dates instead of a request.
        if (apiClient.isNetworkAvailable()) {
            if (!fromDate.isEmpty() && !toDate.isEmpty()) {
                try {
                    new StatementTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                StringBuffer sb = new StringBuffer();
                if (fromDate.isEmpty())
                    sb.append("Please select From Date\n");
                if (toDate.isEmpty())
                    sb.append("Please Select To Date\n");
                Toast.makeText(getActivity(), sb, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

        // The balance bind is independent of the date check and runs whenever the network is
        // available.
        if (apiClient.isNetworkAvailable()) {
            try {
                loadBalance();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.setRefreshing(true);
                // The table is emptied first because showStatement only appends rows; without this
                // each refresh would stack a second header and repeated rows.
                table.removeAllViews();
                if (apiClient.isNetworkAvailable()) {
                    if (!fromDate.isEmpty() && !toDate.isEmpty()) {
                        try {
                            new StatementTask().execute();
                            // The clicked view is passed here, while the swipe handler and
                            // loadBalance pass rootView.
                            new MainScreenBinder(getActivity(), v, userId).init();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else
                        Toast.makeText(getActivity(), "Please select the Date", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                if (apiClient.isNetworkAvailable())
                    loadBalance();
                // execute returns at once, so the indicator stops before the fetch finishes; the
                // progress dialog covers the wait instead.
                refreshLayout.setRefreshing(false);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same sequence as the refresh text, started by the swipe gesture; the layout
                // already shows its own indicator, so none is switched on here.
                table.removeAllViews();
                if (apiClient.isNetworkAvailable()) {
                    if (!fromDate.isEmpty() && !toDate.isEmpty()) {
                        try {
                            new StatementTask().execute();
                            new MainScreenBinder(getActivity(), rootView, userId).init();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else
                        Toast.makeText(getActivity(), "Please select the Date", Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                if (apiClient.isNetworkAvailable())
                    loadBalance();
                refreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    /**
     * Each run uses a new instance, since an AsyncTask can be executed only once. onPreExecute
     * shows the dialog on the main thread. doInBackground calls fetchStatement off it, and
     * onPostExecute passes the result to showStatement back on the main thread.
     */
    public class StatementTask extends AsyncTask<Void, Void, String> {

        protected String fetchStatement(Void... params) {
            ApiClient client = new ApiClient(getContext());


            if (!userId.isEmpty() || userId != null) {


                // ism carries accountType, fdt and tdt carry the picker strings unchanged, and ato
                // carries the stored token.
                response = client.httpGetSimple(ApiClient.baseUrl + "?api=as" + "&uid=" + userId + "&ism=" + accountType + "&fdt=" + fromDate + "&tdt=" + toDate + "&ato=" + authToken);

                Log.e("Integrating", "Response from url: " + response);
            }
            // Reset here, after the request and before the main-thread parse, so each run starts
            // with an empty list and numbering from 1.
            entries.clear();
            rowCounter = 0;
            return response;

        }

        @Override
        protected String doInBackground(Void... params) {

            return fetchStatement(params);
        }

        /**
         * Expects a body shaped like {"DS":{"LST":[...]}}. A response that is not JSON, or that
         * lacks DS or LST, ends in the outer catch, which prints the error and draws nothing.
         */
        protected void showStatement(String response) {

            super.onPostExecute(response);
            // The dialog opened in onPreExecute is closed before anything else, so a failed
            // request or a parse failure further down still removes it.
            progressDialog.dismiss();
            if (response != null) {

                try {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // optJSONObject and optJSONArray return null for a missing key or a value of
                    // another type.
                    JSONObject dataValue = jsonObject.optJSONObject("DS");
                    JSONArray statementArray = dataValue.optJSONArray("LST");


                    for (int i = 0; i < statementArray.length(); i++) {
                        JSONObject object = null;
                        try {
                            object = statementArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }


                        // optString yields an empty string for a missing field, so every
                        // RechargeInfo setter receives a non-null string.
                        String AID = object.optString("AID").toString();
                        String OPE = object.optString("OPE").toString();
                        String CRE = object.optString("CRE").toString();
                        String DEB = object.optString("DEB").toString();
                        String CLO = object.optString("CLO").toString();
                        String DES = object.optString("DES").toString();
                        String MOB = object.optString("MOB").toString();
                        String UID = object.optString("UID").toString();
                        String CBY = object.optString("CBY").toString();
                        String CDT = object.optString("CDT").toString();
                        String ISM = object.optString("ISM").toString();
                        String DET = object.optString("DET").toString();
                        String EDT = object.optString("EDT").toString();


                        RechargeInfo info = new RechargeInfo();


                        info.setAid(AID);
                        info.setOpening(OPE);
                        info.setCredit(CRE);
                        info.setDebit(DEB);
                        info.setClosing(CLO);
                        info.setDescription(DES);
                        info.setMobile(MOB);

                        info.setUserId(UID);
                        info.setCreatedBy(CBY);
                        info.setCreatedDate(CDT);
                        info.setAccountType(ISM);
                        info.setDet(DET);
                        info.setEdt(EDT);

                        entries.add(info);
                    }
                    try {

                        // The header is drawn only when at least one entry was parsed; an empty
                        // list shows a toast instead and leaves the table blank.
                        if (!entries.isEmpty() && entries.size() >= 0) {


                            // The header has seven centred cells, each followed by a one-pixel
                            // black vertical divider: fourteen children in a fixed order that the
                            // data rows repeat.
                            TableRow row = new TableRow(getActivity());

                            TableRow.LayoutParams tableRowParams =
                                    new TableRow.LayoutParams
                                            (TableRow.LayoutParams.WRAP_CONTENT);


                            row.setLayoutParams(tableRowParams);

                            TextView textView1 = new TextView(getActivity());
                            textView1.setGravity(Gravity.CENTER);

                            textView1.setPadding(10, 10, 10, 10);

                            textView1.setTextColor(Color.BLACK);

                            View divT = new View(getActivity());
                            divT.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            divT.setBackgroundColor(Color.BLACK);


                            TextView textView2 = new TextView(getActivity());

                            textView2.setGravity(Gravity.CENTER);
                            textView2.setPadding(10, 10, 10, 10);

                            View divT1 = new View(getActivity());
                            divT1.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            divT1.setBackgroundColor(Color.BLACK);


                            TextView textView3 = new TextView(getActivity());

                            textView3.setGravity(Gravity.CENTER);

                            textView3.setPadding(10, 10, 10, 10);
                            textView3.setTextColor(Color.BLACK);


                            View divT2 = new View(getActivity());
                            divT2.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            divT2.setBackgroundColor(Color.BLACK);


                            TextView textView4 = new TextView(getActivity());

                            textView4.setGravity(Gravity.CENTER);

                            textView4.setPadding(10, 10, 10, 10);
                            textView4.setTextColor(Color.BLACK);


                            View divT3 = new View(getActivity());
                            divT3.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            divT3.setBackgroundColor(Color.BLACK);

                            TextView textView5 = new TextView(getActivity());

                            textView5.setGravity(Gravity.CENTER);

                            textView5.setPadding(10, 10, 10, 10);
                            textView5.setTextColor(Color.BLACK);


                            View divT4 = new View(getActivity());
                            divT4.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            divT4.setBackgroundColor(Color.BLACK);

                            TextView textView6 = new TextView(getActivity());

                            textView6.setGravity(Gravity.CENTER);

                            textView6.setPadding(10, 10, 10, 10);
                            textView6.setTextColor(Color.BLACK);


                            View divT5 = new View(getActivity());
                            divT5.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            divT5.setBackgroundColor(Color.BLACK);


                            TextView textView7 = new TextView(getActivity());

                            textView7.setGravity(Gravity.CENTER);

                            textView7.setPadding(10, 10, 10, 10);
                            textView7.setTextColor(Color.BLACK);


                            View divT6 = new View(getActivity());
                            divT6.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                            divT6.setBackgroundColor(Color.BLACK);


                            textView1.setText("S.No");

                            textView2.setText("Date");

                            textView3.setText("Description");

                            textView4.setText("Opening");

                            textView5.setText("Closing");

                            textView6.setText("Credit");

                            textView7.setText("Debit");


                            row.addView(textView1);
                            row.addView(divT);
                            row.addView(textView2);
                            row.addView(divT1);
                            row.addView(textView3);
                            row.addView(divT2);
                            row.addView(textView4);
                            row.addView(divT3);
                            row.addView(textView5);
                            row.addView(divT4);
                            row.addView(textView6);
                            row.addView(divT5);
                            row.addView(textView7);
                            row.addView(divT6);
                            View divider = new View(getActivity());
                            divider.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1));
                            divider.setBackgroundColor(Color.BLACK);
                            // Index 0 places the header first; a one-pixel horizontal divider goes
                            // right under it.
                            table.addView(row, 0);
                            table.addView(divider);
                            // Each entry adds one row plus one divider, so n entries leave 2n+2
                            // children in the table, counting the header and its divider. For
                            // example, 3 entries give 8.
                            for (int z = 0; z < entries.size(); z++) {


                                TableRow row1 = new TableRow(getActivity());

                                TableRow.LayoutParams tableRowParams1 =
                                        new TableRow.LayoutParams
                                                (TableRow.LayoutParams.MATCH_PARENT);
                                tableRowParams1.setMargins(1, 1, 1, 1);

                                row1.setLayoutParams(tableRowParams1);

                                TextView textView11 = new TextView(getActivity());

                                textView11.setPadding(10, 10, 10, 10);

                                View div1 = new View(getActivity());
                                div1.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                                div1.setBackgroundColor(Color.BLACK);


                                TextView textView21 = new TextView(getActivity());

                                textView21.setPadding(10, 10, 10, 10);

                                View div11 = new View(getActivity());
                                div11.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                                div11.setBackgroundColor(Color.BLACK);

                                TextView textView32 = new TextView(getActivity());

                                textView32.setPadding(10, 10, 10, 10);

                                View div2 = new View(getActivity());
                                div2.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                                div2.setBackgroundColor(Color.BLACK);


                                TextView textView42 = new TextView(getActivity());

                                textView42.setPadding(10, 10, 10, 10);

                                View div3 = new View(getActivity());
                                div3.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                                div3.setBackgroundColor(Color.BLACK);


                                TextView textView51 = new TextView(getActivity());
                                textView51.setPadding(10, 10, 10, 10);

                                View div4 = new View(getActivity());
                                div4.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                                div4.setBackgroundColor(Color.BLACK);


                                TextView textView61 = new TextView(getActivity());
                                textView61.setPadding(10, 10, 10, 10);

                                View div5 = new View(getActivity());
                                div5.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                                div5.setBackgroundColor(Color.BLACK);

                                TextView textView71 = new TextView(getActivity());
                                textView71.setPadding(10, 10, 10, 10);

                                View div6 = new View(getActivity());
                                div6.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                                div6.setBackgroundColor(Color.BLACK);


                                // Incremented before use, so after the reset in fetchStatement the
                                // first row reads 1, the second 2, and so on.
                                rowCounter++;
                                textView11.setText(String.valueOf(rowCounter));

                                // The cells follow the header order: date, description, opening,
                                // closing, credit, debit, matching the header cells above.
                                textView21.setText(entries.get(z).getDate());

                                textView32.setText(entries.get(z).getDescription());

                                textView42.setText(entries.get(z).getOpening());

                                textView51.setText(entries.get(z).getClosing());

                                textView61.setText(entries.get(z).getCredit());

                                textView71.setText(entries.get(z).getDebit());

                                row1.addView(textView11);
                                row1.addView(div1);
                                row1.addView(textView21);
                                row1.addView(div11);
                                row1.addView(textView32);
                                row1.addView(div2);
                                row1.addView(textView42);
                                row1.addView(div3);
                                row1.addView(textView51);
                                row1.addView(div4);
                                row1.addView(textView61);
                                row1.addView(div5);
                                row1.addView(textView71);
                                row1.addView(div6);
                                table.addView(row1);
                                View divider1 = new View(getActivity());
                                divider1.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1));
                                divider1.setBackgroundColor(Color.BLACK);
                                table.addView(divider1);
                            }
                        } else {
                            Toast.makeText(getActivity(), "Account statement is emnpty", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }

        @Override
        protected void onPostExecute(String response) {
            showStatement(response);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the dialog is up before the
            // request starts.
            super.onPreExecute();
            // Show a blocking progress dialog while the statement loads.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }


    }

    /**
     * Binds the balance area into rootView through MainScreenBinder. Any exception it throws is
     * printed and swallowed, so a failed bind never stops the statement screen.
     */
    public void loadBalance() {
        try {
            new MainScreenBinder(getActivity(), rootView, userId).init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
