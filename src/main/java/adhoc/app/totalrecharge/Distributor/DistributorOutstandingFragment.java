/*
 * Shows the distributor's accounts with outstanding balances as a hand-built table, with a total
 * of all balances above it, and opens the pending list of an account when its row is tapped.
 * onCreateView reads the stored credentials, starts FetchOutstandingTask and refreshes the balance
 * header through BalanceLoader. The task fetches the list in the background and then parses it and
 * draws a header row plus one row per account on the UI thread. Swipe-to-refresh and the refresh
 * text both clear the table, reset the running total and start a new task. The accounts list,
 * serialNumber and totalBalance are shared between the task and the row click listener, which
 * finds a row's account by the index stored in its tag.
 */
package adhoc.app.totalrecharge.Distributor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import adhoc.app.totalrecharge.api.PlanDetails;

public class DistributorOutstandingFragment extends android.support.v4.app.Fragment implements View.OnClickListener {
    ApiClient apiHelper;
    TableLayout tableLayout;
    TableRow currentRow;
    View rootView;
    TextView refreshText;
    String response, uid,accountId, ato, did;
    TextView totalPaymentText, mainBalanceText, splBalanceText;
    /**
     * Filled in onPostExecute in server order; a row's tag is its index here, so the list must not
     * change between drawing and tapping.
     */
    ArrayList<PlanDetails> accounts = new ArrayList<PlanDetails>();
    /**
     * Running serial shown in the first column; the task resets it to 0 before each redraw, so
     * numbering restarts at 1.
     */
    int serialNumber = 0;
    /**
     * Sum of the BAL values of all parsed accounts, shown in totalPaymentText.
     */
    Double totalBalance = 0.0;
    SwipeRefreshLayout refreshLayout;
    ProgressDialog progressDialog;
    public DistributorOutstandingFragment() {
        // Required empty public constructor
    }


    // Creates the fragment's view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_fragment__distributor__out_standing, container, false);


        tableLayout = (TableLayout) rootView.findViewById(R.id.tableLayoutOne);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        totalPaymentText = (TextView) rootView.findViewById(R.id.totalPayment);
        // UID, ATO and DID come from the "UserId" preferences and default to an empty string when
        // absent.
        SharedPreferences prefs = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        uid = prefs.getString("UID", "");

        mainBalanceText = (TextView) rootView.findViewById(R.id.mainBal);
        splBalanceText = (TextView) rootView.findViewById(R.id.splBal);

        TextView runningText=(TextView) rootView.findViewById(R.id.textScrolling);
        runningText.setSelected(true);
        apiHelper = new ApiClient(getContext());

        uid = prefs.getString("UID", "");
        ato = prefs.getString("ATO", "");
        did = prefs.getString("DID", "");

        // The task is only started when the network check passes; otherwise the user only sees a
        // toast and the table stays empty.
        if (apiHelper.isNetworkAvailable() == true) {
            try {
                new FetchOutstandingTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

        if (apiHelper.isNetworkAvailable() == true) {
            try {
                // The balance header is refreshed on its own, independently of the outstanding
                // list.
                loadBalance();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Old rows are removed first because onPostExecute only appends rows and inserts
                // the header; without this a refresh would duplicate the table.
                tableLayout.removeAllViews();

                if (apiHelper.isNetworkAvailable() == true) {
                    try {
                        // Zeroed so the new total does not add to the previous one;
                        // fetchOutstanding zeroes it again in the background.
                        totalBalance=0.0;
                        new FetchOutstandingTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                // execute() returns at once, so the swipe indicator stops here while the
                // ProgressDialog covers the actual loading.
                refreshLayout.setRefreshing(false);
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indicator is switched on and then off again within this same handler; the
                // ProgressDialog from onPreExecute is what stays visible during the fetch.
                refreshLayout.setRefreshing(true);
                tableLayout.removeAllViews();

                if (apiHelper.isNetworkAvailable() == true) {
                    try {
                        totalBalance=0.0;
                        new FetchOutstandingTask().execute();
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
     * onPreExecute shows a loading dialog, doInBackground fetches the raw JSON and onPostExecute,
     * back on the UI thread, parses it and rebuilds the table.
     */
    public class FetchOutstandingTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
           return  fetchOutstanding(params);
        }

        /**
         * Requests the outstanding list only when a UID is stored; otherwise, or if the request
         * throws, it returns whatever the response field already holds (null before the first
         * successful fetch, or the previous reply).
         */
        protected String fetchOutstanding(Void... params) {
            ApiClient api = new ApiClient(getContext());
            try {
                if(uid != null && uid.isEmpty() == false) {

                    Uri builtUri = Uri.parse(ApiClient.baseUrl).buildUpon()
                            .appendQueryParameter("api", "outlist")
                            .appendQueryParameter("uid", uid)
                            .appendQueryParameter("ato", ato)
                            .appendQueryParameter("did", did)
                            .build();
                    String uriString = builtUri.toString();

                    // The reply is kept in the response field, which is also the value returned to
                    // onPostExecute.
                    response = api.fetchSecureByDevice("outlist");
                    Log.e("Integrating", "Response from url: " + response + "");
                    // Clearing the shared list and counters here, before onPostExecute runs, keeps
                    // each redraw from appending to the previous accounts and numbering.
                    accounts.clear();
                    serialNumber=0;

                    totalBalance = 0.0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = apiHelper.showLoadingDialog(getActivity());
        }

        @Override
        protected void onPostExecute(String jsonStr) {
            super.onPostExecute(jsonStr);
            // Dismissed before any parsing, so the dialog closes even when the reply is null or
            // malformed.
            apiHelper.dismissDialog(progressDialog);
            // A null reply draws nothing; after a refresh the table therefore stays empty.
            if (jsonStr != null) {
                try {
                    JSONObject jsonRoot = null;
                    JSONArray outList;
                    try {
                        // If parsing fails, jsonRoot stays null and the next statement throws,
                        // which the outer catch absorbs, so no table is drawn.
                        jsonRoot = new JSONObject(jsonStr);

                    } catch (JSONException j) {
                        j.printStackTrace();
                    }

                    // Expects a reply shaped like {"DS":{"LST":[...]}}; a missing DS or LST yields
                    // null and ends in the outer catch as well.
                    outList = jsonRoot.optJSONObject("DS").optJSONArray("LST");

                    for (int a = 0; a < outList.length(); a++) {

                        JSONObject services = null;

                        try {
                            services = outList.getJSONObject(a);
                        } catch (JSONException j) {
                            j.printStackTrace();
                        }
                        // optString returns an empty string for a missing key, so absent fields
                        // become empty cells rather than errors.
                        String accountId = services.optString("AID").toString();
                        String accountName = services.optString("ANM").toString();
                        String amountSpent = services.optString("AMT").toString();
                        String amountReceived = services.optString("REC").toString();
                        String balanceAmount = services.optString("BAL").toString();

                        PlanDetails plan = new PlanDetails();

                        plan.setAccountId(accountId);
                        plan.setAccountName(accountName);
                        plan.setAmount(amountSpent);
                        plan.setReceivedAmount(amountReceived);
                        plan.setBalanceAmount(balanceAmount);
                        // Each BAL must parse as a number; an empty or non-numeric BAL throws and
                        // the outer catch stops the whole redraw. Example: BAL values "150.50" and
                        // "49.50" give totalBalance 200.0.
                        Double tBalance=Double.parseDouble(balanceAmount);
                        totalBalance +=tBalance;
                        accounts.add(plan);

                    }
                    // With at least one account, the total and the table are shown; otherwise the
                    // total is hidden and a toast reports the empty list.
                    if(accounts.isEmpty() == false&&accounts.size() >= 0) {
                        totalPaymentText.setVisibility(View.VISIBLE);
                        // Built by string concatenation of the Double, so a total of 200 is shown
                        // as "200.0" after the currency symbol from R.string.Rs.
                        String outs ="Total Balance Amount = "+getResources().getString(R.string.Rs)+totalBalance;
                        totalPaymentText.setText(outs);
                        TextView textView1, textView2,textView3, textView4, textView5;
                        View div, div2, div3, div4, div5, div6;
                        TableRow tr = null;

                        // The header row has five centred black labels, each followed by a 1-pixel
                        // vertical black divider, giving the same ten-child layout as the data
                        // rows.
                        tr = new TableRow(getActivity());
                        tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT));

                        textView1 = new TextView(getActivity());
                        textView1.setGravity(Gravity.CENTER);
                        textView1.setPadding(10, 10, 10, 10);
                        textView1.setTextColor(Color.BLACK);

                        div = new View(getActivity());
                        div.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                        div.setBackgroundColor(Color.BLACK);

                        textView2 = new TextView(getActivity());
                        textView2.setGravity(Gravity.CENTER);
                        textView2.setPadding(10, 10, 10, 10);
                        textView2.setTextColor(Color.BLACK);

                        div2 = new View(getActivity());
                        div2.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                        div2.setBackgroundColor(Color.BLACK);

                        textView3 = new TextView(getActivity());
                        textView3.setGravity(Gravity.CENTER);
                        textView3.setPadding(10, 10, 10, 10);
                        textView3.setTextColor(Color.BLACK);

                        div3 = new View(getActivity());
                        div3.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                        div3.setBackgroundColor(Color.BLACK);

                        textView4 = new TextView(getActivity());
                        textView4.setGravity(Gravity.CENTER);
                        textView4.setPadding(10, 10, 10, 10);
                        textView4.setTextColor(Color.BLACK);

                        div4 = new View(getActivity());
                        div4.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                        div4.setBackgroundColor(Color.BLACK);

                        textView5 = new TextView(getActivity());
                        textView5.setGravity(Gravity.CENTER);
                        textView5.setPadding(10, 10, 10, 10);
                        textView5.setTextColor(Color.BLACK);


                        div5 = new View(getActivity());
                        div5.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                        div5.setBackgroundColor(Color.BLACK);

                        div6 = new View(getActivity());
                        // This line is a direct child of the table, so it uses
                        // TableLayout.LayoutParams: full width and 1 pixel high, a horizontal rule
                        // under the header.
                        div6.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
                        div6.setBackgroundColor(Color.BLACK);


                        textView1.setText("S.No");

                        textView2.setText("Account Name");

                        textView3.setText("Balance Amount");

                        textView4.setText("Received Amount");

                        textView5.setText("Paid Amount");


                        tr.addView(textView1);
                        tr.addView(div);
                        tr.addView(textView2);
                        tr.addView(div2);
                        tr.addView(textView3);
                        tr.addView(div3);
                        tr.addView(textView4);
                        tr.addView(div4);
                        tr.addView(textView5);
                        tr.addView(div5);


                        // Inserted at index 0 so the header sits above the data rows; the table
                        // was emptied before the fetch, so index 0 is also the first child.
                        tableLayout.addView(tr, 0);
                        tableLayout.addView(div6);

                        // Builds one row per account in list order, so row position, tag and list
                        // index agree.
                        for (int i = 0; i < accounts.size(); i++) {


                            currentRow = new TableRow(getActivity());
                            TableRow.LayoutParams tableParams = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT);
                            // The 1-pixel margins around each data row leave thin gaps between the
                            // rows.
                            tableParams.setMargins(1, 1, 1, 1);
                            currentRow.setLayoutParams(tableParams);
                            // The tag holds the row's index into accounts, which rowClickListener
                            // reads back. setTag(i) boxes to Integer, which matches the cast
                            // there.
                            currentRow.setId((i + 1));
                            currentRow.setTag(i);

                            // Every data row shares the one rowClickListener, which tells rows
                            // apart only by their tag.
                            currentRow.setOnClickListener(rowClickListener);


                            TextView anum = new TextView(getActivity());

                            anum.setPadding(10, 10, 10, 10);

                            View vdiv = new View(getActivity());
                            vdiv.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                            vdiv.setBackgroundColor(Color.BLACK);


                            TextView accName = new TextView(getActivity());

                            accName.setPadding(10, 10, 10, 10);

                            View v2div = new View(getActivity());
                            v2div.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                            v2div.setBackgroundColor(Color.BLACK);

                            TextView balanceAmt = new TextView(getActivity());

                            balanceAmt.setPadding(10, 10, 10, 10);

                            View v3div = new View(getActivity());
                            v3div.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                            v3div.setBackgroundColor(Color.BLACK);

                            TextView receivedAmt = new TextView(getActivity());

                            receivedAmt.setPadding(10, 10, 10, 10);

                            View v4div = new View(getActivity());
                            v4div.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                            v4div.setBackgroundColor(Color.BLACK);

                            TextView paidAmt = new TextView(getActivity());

                            paidAmt.setPadding(10, 10, 10, 10);

                            View v5div = new View(getActivity());
                            v5div.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                            v5div.setBackgroundColor(Color.BLACK);


                            // Pre-increment from 0 numbers the rows 1, 2, 3 and so on.
                            anum.setText(String.valueOf(++serialNumber));

                            accName.setText(accounts.get(i).getAccountName());
                            balanceAmt.setText(accounts.get(i).getBalanceAmount());

                            receivedAmt.setText(accounts.get(i).getReceivedAmount());

                            paidAmt.setText(accounts.get(i).getPaidAmount());

                            currentRow.addView(anum);
                            currentRow.addView(vdiv);
                            currentRow.addView(accName);
                            currentRow.addView(v2div);
                            currentRow.addView(balanceAmt);
                            currentRow.addView(v3div);
                            currentRow.addView(receivedAmt);
                            currentRow.addView(v4div);
                            currentRow.addView(paidAmt);
                            currentRow.addView(v5div);


                            tableLayout.addView(currentRow);

                            // A 1-pixel horizontal rule follows each data row, mirroring the one
                            // under the header.
                            View divider = new View(getActivity());
                            divider.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));
                            divider.setBackgroundColor(Color.BLACK);
                            tableLayout.addView(divider);

                        }


                    }else
                    {
                        // Shown when the list has no accounts.
                        Toast.makeText(getActivity(),"Account Outsatnding is empty",Toast.LENGTH_SHORT).show();
                        totalPaymentText.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        }

    }

    /**
     * Refreshes the balance views inside rootView from the stored credentials; any exception is
     * only printed.
     */
    public void loadBalance() {
        try {
            BalanceLoader b = new BalanceLoader(getActivity(), rootView, uid, ato, did);
            b.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When called, puts a listener on currentRow, the last row drawn, that looks up that row's
     * account by its tag; data rows themselves use rowClickListener.
     */
    @Override
    public void onClick(View v) {

        currentRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int a = (Integer) v.getTag();
                PlanDetails plan = accounts.get(a);
                String id = plan.getAccountId();


            }
        });
    }

    // Opens the pending list of the tapped account
    public android.view.View.OnClickListener rowClickListener = new android.view.View.OnClickListener() {
        public void onClick(View v){
            // The switch has only a default branch, so every row id takes the same path.
            switch (v.getId()) {
                default:
                    try {
                        int a = (Integer) v.getTag();
                        PlanDetails plan = accounts.get(a);
                        accountId = plan.getAccountId();
                        Bundle bundle = new Bundle();
                        bundle.putString("accountId", accountId);
                        PendingListFragment pList = new PendingListFragment();
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        pList.setArguments(bundle);
                        ft.replace(R.id.fragment_container, pList);
                        // Adding the transaction to the back stack lets Back return to this table.
                        ft.addToBackStack(PendingListFragment.class.getSimpleName());
                        ft.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }

        }
    };
}
