/*
 * Shows per-operator amounts from the server as a bordered table, followed by a total row, on a
 * swipe-to-refresh screen. onCreateView reads the stored user id, auth token and device id. When
 * the network is up, it starts ReportTask and asks BalanceLoader to refresh once. ReportTask
 * fetches the "drpt" response in the background. Its onPostExecute parses the DS.LST and DS.LST1
 * arrays into the shared rows list, then appends header, data and total rows to the table. A swipe
 * or a tap on the refresh text clears the table and runs a new ReportTask, but does not reload the
 * balance.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;
import adhoc.app.totalrecharge.api.Credentials;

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
     * Parsed entries of the latest load: key holds the operator name and token holds the amount.
     * doInBackground clears the list and onPostExecute refills it.
     */
    ArrayList<Credentials> rows = new ArrayList<Credentials>();
    TextView emptyView;
    ApiClient apiClient;
    /**
     * response is a field, so it keeps its value between loads. If userId is empty, no request is
     * made and the previous response (null on the first run) is handed to onPostExecute.
     */
    String response,total,userId,authToken,deviceId;
    /**
     * Running serial number for the S.No column. It is reset to 0 per load and pre-incremented per
     * row, so numbering starts at 1.
     */
    int serialNo = 0;
    TableLayout table;
    View rootView;
    ProgressDialog progressDialog;
    TextView mainBalView,splBalView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_fragment__retailer__daily__status, container, false);

        /**
        * Display table rows
         */
        table = (TableLayout) rootView.findViewById(R.id.tableLayoutOne);
        emptyView = (TextView) rootView.findViewById(R.id.emptyReport);
        // Shown while the last load returned a response with no rows.
        emptyView.setVisibility(View.GONE);

        /**
        * Refresh button for reload data and text
         */
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        final TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        mainBalView=(TextView)rootView.findViewById(R.id.mainBal);
        splBalView=(TextView)rootView.findViewById(R.id.splBal);

        TextView scroll = (TextView) rootView.findViewById(R.id.textScrolling);
        scroll.setSelected(true);

        /***
         * getting user id from shared preferences
         */
        SharedPreferences sp = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);

        /**
         * Connection detector for network
         */
        apiClient = new ApiClient(getContext());

        // Missing preferences default to an empty string. An empty UID makes ReportTask skip the
        // request.
        userId = sp.getString("UID", "");
        authToken = sp.getString("ATO", "");
        deviceId = sp.getString("DID", "");
        /**
        * Service call start here
         */
        if(apiClient.isNetworkAvailable()){
            try {
                new ReportTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            Toast.makeText(getActivity(),"Please Check Internet Connection",
                    Toast.LENGTH_SHORT).show();
        }

        // The balance is loaded only here, when the view is created; neither refresh listener
        // calls loadBalance.
        if(apiClient.isNetworkAvailable()){
            try {
                loadBalance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * On refresh operation code
         */
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // ReportTask only appends views and never clears the table, so each refresh path
                // empties it first to avoid duplicated rows.
                table.removeAllViews();
                if(apiClient.isNetworkAvailable()){
                    try {
                        new ReportTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast.makeText(getActivity(),"Please Check Internet Connection",
                            Toast.LENGTH_SHORT).show();
                }
                // This runs right after execute(), not when the task ends, so the swipe spinner
                // hides at once and the task's progress dialog covers the wait.
                refreshLayout.setRefreshing(false);
            }
        });

        /**
         * text click function
         */
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the refresh text follows the same path as a swipe: it clears the table,
                // checks the network and starts a new ReportTask.
                refreshLayout.setRefreshing(true);
                table.removeAllViews();
                if(apiClient.isNetworkAvailable()){
                    try {
                        new ReportTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast.makeText(getActivity(),"Please Check Internet Connection",
                            Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }



    /**
     * Hands the stored credentials and the root view to BalanceLoader and calls refresh. Any
     * exception is printed, so a failed balance load leaves the statement table unaffected.
     */
    public void loadBalance(){
        try {
            new BalanceLoader(getActivity(),rootView,userId,authToken,deviceId).refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs the statement request off the UI thread. onPostExecute then builds the table on the UI
     * thread from the rows list shared with the fragment.
     */
    public class ReportTask extends AsyncTask<Void,Void,String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is kept in a fragment field so that onPostExecute can close it.
            progressDialog=apiClient.showLoadingDialog(getActivity());
        }

        @Override
        protected String doInBackground(Void... params) {
            // The view's context, not getContext(): the fragment may be detached by now.
            apiClient = new ApiClient(rootView.getContext());

            Calendar calendar = Calendar.getInstance();
            System.out.println("Current time => " + calendar.getTime());
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            String formattedDate = df.format(calendar.getTime());

            if (userId != null && !userId.isEmpty()) {
                // The raw response is stored in the shared field and also returned. The log line
                // prints the whole body.
                response = apiClient.getResponse("drpt");
                Log.e("Integrating", "Response from url: " + response);
            }

            /**
             * Clearing all rows and values
             */
            rows.clear();
            // Clearing here, before onPostExecute refills the list, means each load starts from an
            // empty list and serial number 1.
            serialNo = 0;
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The dialog is dismissed before the null check, so it also closes when no response
            // came back.
            apiClient.dismissDialog(progressDialog);

            if (s != null) {
                try {
                    progressDialog.dismiss();

                    // If parsing fails, mainObject stays null and the next dereference throws. The
                    // outer catch absorbs that and the table is left as it was cleared.
                    JSONObject mainObject = null;
                    try {
                        mainObject = new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject object = mainObject.optJSONObject("DS");

                    // LST holds one object per operator, with ORA as the name and AMT as the
                    // amount. If LST is absent, length() throws and the outer catch ends the whole
                    // render, even when LST1 is present.
                    JSONArray ora_amntList = object.optJSONArray("LST");
                    for (int i = 0; i < ora_amntList.length(); i++) {
                        JSONObject oraJsonObject = null;
                        try {
                            oraJsonObject = ora_amntList.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // optString yields an empty string for a missing ORA or AMT, so such an
                        // entry still produces a row with a blank cell.
                        String name = oraJsonObject.optString("ORA").toString();
                        String amount = oraJsonObject.optString("AMT").toString();

                        Credentials credentials = new Credentials();
                        credentials.setToken(amount);
                        credentials.setKey(name);

                        /**
                         * Adding all at single list of type List<credentials>
                         */
                        rows.add(credentials);
                    }

                    // Each LST1 element overwrites total, so the total row shows the last
                    // element's AMT. Each element is also appended to rows with only the token
                    // set. For example, 2 LST entries and 1 LST1 entry give 3 numbered rows, and
                    // the total row repeats the LST1 amount.
                    JSONArray total_amntList = object.optJSONArray("LST1");
                    for (int i = 0; i < total_amntList.length(); i++) {
                        JSONObject totalJsonObject = null;
                        try {
                            totalJsonObject = total_amntList.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        total = totalJsonObject.optString("AMT").toString();

                        Credentials credentials = new Credentials();
                        credentials.setToken(total);

                        rows.add(credentials);

                    }

                    // The branch is taken whenever LST or LST1 produced at least one row.
                    if(!rows.isEmpty() && rows.size()>=0) {
                        emptyView.setVisibility(View.GONE);
                        try {
                            /**
                             * Add Header
                             */
                            TableRow tbrow = new TableRow(getActivity());
                            // Header row with three centred black labels, separated by
                            // 1-pixel-wide black views that serve as column borders.
                            TableRow.LayoutParams myTblLayoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT);
                            myTblLayoutParams.weight = 1.0f;
                            tbrow.setLayoutParams(myTblLayoutParams);

                            TextView t0v = new TextView(getActivity());
                            t0v.setGravity(Gravity.CENTER);
                            t0v.setPadding(10, 10, 10, 10);
                            t0v.setTextColor(Color.BLACK);

                            View verticalLineColored1 = new View(getActivity());
                            verticalLineColored1.setLayoutParams(new TableRow.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
                            verticalLineColored1.setBackgroundColor(Color.BLACK);


                            TextView t1v = new TextView(getActivity());
                            t1v.setGravity(Gravity.CENTER);
                            t1v.setPadding(10, 10, 10, 10);
                            t1v.setTextColor(Color.BLACK);

                            View verticalLineColored2 = new View(getActivity());
                            verticalLineColored2.setLayoutParams(new TableRow.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
                            verticalLineColored2.setBackgroundColor(Color.BLACK);


                            TextView t2v = new TextView(getActivity());
                            t2v.setGravity(Gravity.CENTER);
                            t2v.setPadding(50, 10, 10, 10);
                            t2v.setTextColor(Color.BLACK);

                            /**
                             *Adding the header names within the textviews for different headers
                             */
                            t0v.setText("S.No");
                            t1v.setText("Operator");
                            t2v.setText("Amount");

                            tbrow.addView(t0v);
                            tbrow.addView(verticalLineColored1);
                            tbrow.addView(t1v);
                            tbrow.addView(verticalLineColored2);
                            tbrow.addView(t2v);

                            View horizontalLineColored1 = new View(getActivity());
                            horizontalLineColored1.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                            horizontalLineColored1.setBackgroundColor(Color.BLACK);

                            // Inserting at index 0 keeps the header above anything already in the
                            // table.
                            table.addView(tbrow, 0);
                            table.addView(horizontalLineColored1);

                            /**
                             *Additing the values within the tableRows
                             */
                            for (int j = 0; j < rows.size(); j++) {

                                /**
                                 * Key Value pairs
                                 */
                                TableRow tbrow1 = new TableRow(getActivity());
                                // Each data row uses the same five-child layout as the header:
                                // serial, divider, operator, divider, amount. The left paddings
                                // 45, 50 and 60 roughly line up the columns.
                                TableRow.LayoutParams myTblLayoutParamsRow = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                myTblLayoutParamsRow.setMargins(2, 1, 1, 1);
                                myTblLayoutParamsRow.weight = 1.0f;
                                tbrow1.setLayoutParams(myTblLayoutParamsRow);

                                TextView t1vRow = new TextView(getActivity());
                                t1vRow.setPadding(45, 10, 10, 10);

                                View verticalLineRow1 = new View(getActivity());
                                verticalLineRow1.setLayoutParams(new TableRow.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
                                verticalLineRow1.setBackgroundColor(Color.BLACK);

                                TextView t2vRow = new TextView(getActivity());
                                t2vRow.setPadding(50, 10, 10, 10);

                                View verticalLineRow2 = new View(getActivity());
                                verticalLineRow2.setLayoutParams(new TableRow.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
                                verticalLineRow2.setBackgroundColor(Color.BLACK);

                                TextView t3vRow = new TextView(getActivity());
                                t3vRow.setPadding(60, 10, 10, 10);

                                // The pre-increment shows 1 for the first row. serialNo ends equal
                                // to rows.size().
                                t1vRow.setText(String.valueOf(++serialNo));
                                // Rows created from LST1 never had a key set, so the Operator cell
                                // shows whatever Credentials returns for an unset key.
                                t2vRow.setText(rows.get(j).getKey());
                                t3vRow.setText(rows.get(j).getToken());

                                tbrow1.addView(t1vRow);
                                tbrow1.addView(verticalLineRow1);
                                tbrow1.addView(t2vRow);
                                tbrow1.addView(verticalLineRow2);
                                tbrow1.addView(t3vRow);
                                table.addView(tbrow1);

                                View horizontalLineOne = new View(getActivity());
                                // A 1-pixel-tall full-width black view is added after every data
                                // row as the horizontal border.
                                horizontalLineOne.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                                horizontalLineOne.setBackgroundColor(Color.BLACK);
                                table.addView(horizontalLineOne);
                            }

                            /**
                             * Total Row
                             */
                            TableRow tbrow11 = new TableRow(getActivity());
                            // Unlike the header and data rows, the total row adds a sixth child, a
                            // trailing vertical divider after the amount.
                            TableRow.LayoutParams myTblLayoutParamsRow11 = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT);
                            myTblLayoutParamsRow11.gravity = Gravity.CENTER_HORIZONTAL;
                            tbrow11.setLayoutParams(myTblLayoutParamsRow11);

                            TextView t1vRow11 = new TextView(getActivity());
                            t1vRow11.setText("");
                            View verticalLineRow11 = new View(getActivity());
                            verticalLineRow11.setLayoutParams(new TableRow.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
                            verticalLineRow11.setBackgroundColor(Color.BLACK);

                            TextView t2vRow11 = new TextView(getActivity());
                            t2vRow11.setText("Total");
                            t2vRow11.setPadding(50, 10, 10, 10);
                            View verticalLineRow111 = new View(getActivity());
                            verticalLineRow111.setLayoutParams(new TableRow.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
                            verticalLineRow111.setBackgroundColor(Color.BLACK);

                            TextView t3vRow11 = new TextView(getActivity());
                            // The value comes from the last LST1 element. If LST1 is an empty
                            // array, the value left by an earlier load is shown.
                            t3vRow11.setText(total);
                            t3vRow11.setPadding(60, 10, 10, 10);
                            View verticalLineRow1111 = new View(getActivity());
                            verticalLineRow1111.setLayoutParams(new TableRow.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
                            verticalLineRow1111.setBackgroundColor(Color.BLACK);

                            tbrow11.addView(t1vRow11);
                            tbrow11.addView(verticalLineRow11);
                            tbrow11.addView(t2vRow11);
                            tbrow11.addView(verticalLineRow111);
                            tbrow11.addView(t3vRow11);
                            tbrow11.addView(verticalLineRow1111);
                            table.addView(tbrow11);

                            View horizontalLineOne = new View(getActivity());
                            horizontalLineOne.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                            horizontalLineOne.setBackgroundColor(Color.BLACK);
                            table.addView(horizontalLineOne);


                        } catch (Exception e) {
                            // A failure while building views is only printed. Rows added before it
                            // stay in the table.
                            e.printStackTrace();
                        }
                    }else{
                        // Reached when both arrays parsed but held no elements. The empty-report
                        // view and a toast replace the table.
                        emptyView.setVisibility(View.VISIBLE);
                        Toast.makeText(getActivity(),"Account statement is emnpty",
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    /**
                     * JSON Exception handled here
                     */
                    e.printStackTrace();
                }
            }
        }
    }
}
