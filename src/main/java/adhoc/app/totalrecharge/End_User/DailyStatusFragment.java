/*
 * Shows a table of the signed-in user's daily entries, fetched from the API with the "UID" and
 * "ATO" values stored in preferences. onCreateView reads those values, then starts a StatementTask
 * and calls loadReport when the network is reported available. It also wires swipe-to-refresh and
 * the refresh text to clear the table and start a new task. Each task shows a modal progress
 * dialog, fetches on a worker thread, then parses "DS.LST" and "DS.LST1" into rows and builds a
 * heading row, one row per entry and a total row. The fields rows, serialNumber, response and
 * total belong to the fragment and are shared by every task it starts.
 */
package adhoc.app.totalrecharge.End_User;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.Credentials;
import adhoc.app.totalrecharge.api.MainScreenBinder;

public class DailyStatusFragment extends Fragment {

    /**
     * Kept as a field so loadReport can hand the inflated layout to MainScreenBinder after
     * onCreateView has built it.
     */
    View rootView;
    TextView emptyReport;
    TableLayout tableLayout;
    /**
     * Holds the entries of both LST and LST1, so LST1 entries are drawn as numbered rows too, with
     * only an amount. fetchStatement clears it before each render and renderStatement fills it.
     */
    ArrayList<Credentials> rows = new ArrayList<>();
    /**
     * Counter printed in the S.No column. It is reset to 0 in fetchStatement and pre-incremented
     * per row, so the first row shows 1.
     */
    int serialNumber = 0;
    ProgressDialog progressDialog;
    ApiClient apiClient;
    /**
     * Last response body. When the userId check skips the request, fetchStatement returns whatever
     * value this field already holds.
     */
    String response;
    String userId,authToken;
    /**
     * AMT of the last LST1 entry parsed, shown in the total row. It is not reset between fetches.
     */
    String total;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_end_user__daily_status, container, false);

        tableLayout = (TableLayout) rootView.findViewById(R.id.tableLayoutOne);
        emptyReport = (TextView) rootView.findViewById(R.id.emptyReport);
        // Hidden at start. Only renderStatement makes it visible, when a reply yields no rows.
        emptyReport.setVisibility(View.GONE);
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        TextView textScrolling = (TextView) rootView.findViewById(R.id.textScrolling);
        // Selecting the view lets a TextView set up as a marquee scroll its text.
        textScrolling.setSelected(true);

        // Preferences file "UserId" with keys "UID" and "ATO". A missing key yields "" for both
        // values.
        SharedPreferences sharedPreferences = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);

        apiClient =  new ApiClient(getContext());
        userId = sharedPreferences.getString("UID", "");
        authToken =sharedPreferences.getString("ATO","");

        // The task runs only when the network is reported available. Otherwise a toast appears and
        // the table stays empty.
        if (apiClient.isNetworkAvailable() == true){
            try {
                new StatementTask().execute(new Void[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

        // loadReport runs right after the task is started, without waiting for it, and needs the
        // network check on its own.
        if(apiClient.isNetworkAvailable()){
            try {
                loadReport();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The table is cleared first because the task appends its rows. Without this, a
                // refresh would stack a new heading above the old table and append the new rows
                // below it.
                tableLayout.removeAllViews();
                if (apiClient.isNetworkAvailable() == true){
                    try {
                        new StatementTask().execute(new Void[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                // Turned off as soon as the task is started, not when it ends. The task's progress
                // dialog covers the wait.
                refreshLayout.setRefreshing(false);
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as the swipe path, except that the spinner is switched on here and
                // switched off again in the same click.
                refreshLayout.setRefreshing(true);
                tableLayout.removeAllViews();
                if (apiClient.isNetworkAvailable() == true){
                    try {
                        new StatementTask().execute(new Void[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    public void loadReport(){
        try {
            // Built with the activity, the inflated root view and the stored user id. Any
            // exception from construction or init is only printed.
            MainScreenBinder mainScreenBinder = new MainScreenBinder(getActivity(), rootView, userId);
            mainScreenBinder.init();

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Raw AsyncTask: doInBackground and onPostExecute take Object and cast it to reach the typed
     * helpers fetchStatement and renderStatement.
     */
    public class StatementTask extends AsyncTask {

        protected String fetchStatement(Void... voids) {

            // Replaces the fragment's apiClient field from the worker thread.
            apiClient =  new ApiClient(getContext());

            Calendar calendar = Calendar.getInstance();
            System.out.println("Current time => " + calendar.getTime());

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            String formattedDate1 = sdf.format(calendar.getTime());

            if (!(userId==null) || !(userId.isEmpty())) {
                // Query "api=drpt" with uid and ato appended as they stand, without URL encoding.
                String url = apiClient.baseUrl+"?api=drpt&uid="+ userId +"&ato="+ authToken ;

                // Runs on the worker thread. Whatever it returns, including null, becomes the task
                // result handed to renderStatement.
                response=apiClient.httpGetSimple(url);

                Log.e("Integrating", "Response from url: " + response);
            }
            // Cleared and reset on the worker thread before the result goes to the UI thread, so
            // each render starts from an empty list and numbers from 1.
            rows.clear();
            serialNumber = 0;
            return response;
        }

        /**
         * Called from onPostExecute on the UI thread with the body from fetchStatement.
         */
        protected void renderStatement(String result) {
            super.onPostExecute(result);

            // Dismissed first, so the dialog also closes when the request failed. A null response
            // draws nothing and shows no empty message.
            progressDialog.dismiss();
            if(result!=null){
                JSONObject jsonobject = null;

                try {
                    jsonobject = new JSONObject(result);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
                    // An unparsable body ends here with a toast. The table, already cleared by the
                    // refresh paths, stays empty.
                    return;
                }

                // Expected shape: {"DS":{"LST":[{"ORA":..,"AMT":..}],"LST1":[{"AMT":..}]}}. A reply
                // without DS, LST or LST1 (such as an error message) counts as empty.
                JSONObject dsArr = jsonobject.optJSONObject("DS");

                // With no "DS" object, both arrays are null, both loops are skipped and the
                // empty-report branch runs.
                JSONArray ownAccountArr = dsArr == null ? null : dsArr.optJSONArray("LST");

                for(int i=0;ownAccountArr!=null && i<ownAccountArr.length();i++)
                {
                    JSONObject transactionObj = null;
                    try {
                        transactionObj = ownAccountArr.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // optString gives "" for a missing key, so that cell shows blank.
                    String ora = transactionObj.optString("ORA").toString();
                    String amount = transactionObj.optString("AMT").toString();

                    Credentials credentials = new Credentials();
                    // The amount goes in as the token and ORA as the key. The row loop reads
                    // getKey for the Operator column and getToken for the Amount column.
                    credentials.setToken(amount);
                    credentials.setKey(ora);

                    rows.add(credentials);
                }

                JSONArray ownAccountArr1 = dsArr == null ? null : dsArr.optJSONArray("LST1");

                for(int i=0;ownAccountArr1!=null && i<ownAccountArr1.length();i++)
                {
                    JSONObject transactionObj = null;
                    try {
                        transactionObj = ownAccountArr1.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Each LST1 entry overwrites total. For example, entries with AMT "10" and
                    // then "25" leave "25" in the total row, while both also appear as rows of
                    // their own.
                    total = transactionObj.optString("AMT").toString();


                    Credentials credentials = new Credentials();
                    credentials.setToken(total);

                    rows.add(credentials);
                }

                // Only an empty list selects the empty branch. For example, "DS" with empty LST
                // and LST1 arrays shows the empty message and toast.
                if(!rows.isEmpty()&&(rows.size()>=0)) {

                    try {
                        //Create Heading row
                        TableRow tableRow = new TableRow(getActivity());
                        // Heading row with weight 1 so it spans the table width.
                        TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT);
                        params.weight = 1.0f;
                        tableRow.setLayoutParams(params);

                        //Create serial number heading view
                        TextView txtsno = new TextView(getActivity());
                        txtsno.setGravity(Gravity.CENTER);
                        txtsno.setPadding(10,10,10,10);
                        txtsno.setTextColor(Color.BLACK);

                        //Create vertical separator
                        View vdimensionone = new View(getActivity());
                        // Separators are 1 pixel wide and as tall as the row, drawn black between
                        // columns.
                        TableRow.LayoutParams pone = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT);
                        vdimensionone.setLayoutParams(pone);
                        vdimensionone.setBackgroundColor(Color.BLACK);

                        //Create operator heading view
                        TextView txtapikey = new TextView(getActivity());
                        txtapikey.setGravity(Gravity.CENTER);
                        txtapikey.setPadding(10,10,10,10);
                        txtapikey.setTextColor(Color.BLACK);

                        //Create vdimensionfour view
                        View vdimensionfour = new View(getActivity());
                        TableRow.LayoutParams pfour = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT);
                        vdimensionfour.setLayoutParams(pfour);
                        vdimensionfour.setBackgroundColor(Color.BLACK);

                        //Create amount heading view
                        TextView txtargument = new TextView(getActivity());
                        txtargument.setGravity(Gravity.CENTER);
                        // The larger left padding lines the Amount heading up with the amount
                        // cells below it.
                        txtargument.setPadding(50,10,10,10);
                        txtargument.setTextColor(Color.BLACK);

                        //Set text
                        txtsno.setText("S.No");
                        txtapikey.setText("Operator");
                        txtargument.setText("Amount");

                        //Add textView to tableRow
                        tableRow.addView(txtsno);
                        tableRow.addView(vdimensionone);
                        tableRow.addView(txtapikey);
                        tableRow.addView(vdimensionfour);
                        tableRow.addView(txtargument);

                        //Create view for underline
                        View vdivider = new View(getActivity());
                        TableLayout.LayoutParams pdivider = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.MATCH_PARENT, 1);
                        vdivider.setLayoutParams(pdivider);
                        vdivider.setBackgroundColor(Color.BLACK);

                        //Add tableRow and vdivider to tableLayout
                        tableLayout.addView(tableRow, 0);
                        tableLayout.addView(vdivider);

                        //Add a row for each entry
                        for(int i=0;i<rows.size();i++)
                        {

                            //Create row for serial number, operator and amount
                            TableRow tableRow1 = new TableRow(getActivity());
                            TableRow.LayoutParams params1 = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
                            params1.setMargins(2,1,1,1);
                            params1.weight = 1.0f;
                            tableRow1.setLayoutParams(params1);


                            //Create serial number view
                            TextView txtsldx = new TextView(getActivity());
                            txtsldx.setPadding(45,10,10,10);

                            //Create vdimensionsix view
                            View vdimensionsix = new View(getActivity());
                            TableRow.LayoutParams psix = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT);
                            vdimensionsix.setLayoutParams(psix);
                            vdimensionsix.setBackgroundColor(Color.BLACK);

                            //Create txtttt view
                            TextView txtttt = new TextView(getActivity());
                            txtttt.setPadding(50,10,10,10);

                            //Create vdimension view
                            View vdimension = new View(getActivity());
                            TableRow.LayoutParams pdimension = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT);
                            vdimension.setLayoutParams(pdimension);
                            vdimension.setBackgroundColor(Color.BLACK);

                            //Create txtTotalUTDA view
                            TextView txtTotalUTDA = new TextView(getActivity());
                            txtTotalUTDA.setPadding(60,10,10,10);


                            //Set text
                            txtsldx.setText(String.valueOf(++serialNumber));
                            // For LST1 entries no key was set, so the Operator cell takes whatever
                            // getKey returns for an unset key.
                            txtttt.setText(rows.get(i).getKey());
                            txtTotalUTDA.setText(rows.get(i).getToken());


                            //Add txtsldx, vdimensionsix, txtttt, vdimension, txtTotalUTDA to tableRow1
                            tableRow1.addView(txtsldx);
                            tableRow1.addView(vdimensionsix);
                            tableRow1.addView(txtttt);
                            tableRow1.addView(vdimension);
                            tableRow1.addView(txtTotalUTDA);

                            //Add tableRow1 to tableLayout
                            tableLayout.addView(tableRow1);

                            //Create view for underline
                            View vdividerr = new View(getActivity());
                            // A 1-pixel-high, full-width black line is drawn under each entry row.
                            TableLayout.LayoutParams pdividerr = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1);
                            vdividerr.setLayoutParams(pdividerr);
                            vdividerr.setBackgroundColor(Color.BLACK);

                            tableLayout.addView(vdividerr);
                        }

                        //Create tableRow2 for Totals
                        TableRow tableRow2 = new TableRow(getActivity());
                        // Total row: a blank cell under S.No, "Total" under Operator and the total
                        // under Amount.
                        TableRow.LayoutParams params2 = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT);
                        params2.gravity=Gravity.CENTER_HORIZONTAL;
                        tableRow2.setLayoutParams(params2);

                        //Create vblank view
                        TextView vblank = new TextView(getActivity());
                        vblank.setText("");

                        //Create vdimensionseven view
                        View vdimensionseven = new View(getActivity());
                        TableRow.LayoutParams pseven = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT);
                        vdimensionseven.setLayoutParams(pseven);
                        vdimensionseven.setBackgroundColor(Color.BLACK);

                        //Create txttotal view
                        TextView txttotal = new TextView(getActivity());
                        txttotal.setText("Total");
                        txttotal.setPadding(50,10,10,10);

                        //Create vdimensionsixx view
                        View vdimensionsixx = new View(getActivity());
                        TableRow.LayoutParams psixx = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT);
                        vdimensionsixx.setLayoutParams(psixx);
                        vdimensionsixx.setBackgroundColor(Color.BLACK);

                        //Create txttotalll view
                        TextView txttotalll = new TextView(getActivity());
                        // Shows the last LST1 AMT. A null total displays as empty text.
                        txttotalll.setText(total);
                        txttotalll.setPadding(60,10,10,10);


                        //Create vdimensioneight view
                        View vdimensioneight = new View(getActivity());
                        TableRow.LayoutParams peight = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT);
                        vdimensioneight.setLayoutParams(peight);
                        vdimensioneight.setBackgroundColor(Color.BLACK);



                        //Add vblank, vdimensionseven, txttotal, vdimensionsixx, txttotalll, vdimensioneight to tableRow2
                        tableRow2.addView(vblank);
                        tableRow2.addView(vdimensionseven);
                        tableRow2.addView(txttotal);
                        tableRow2.addView(vdimensionsixx);
                        tableRow2.addView(txttotalll);
                        tableRow2.addView(vdimensioneight);

                        //Add tableRow2 to tableLayout
                        tableLayout.addView(tableRow2);

                        //Create view for underline
                        View vdividerrr = new View(getActivity());
                        TableLayout.LayoutParams pdividerrr = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1);
                        vdividerrr.setLayoutParams(pdividerrr);
                        vdividerrr.setBackgroundColor(Color.BLACK);

                        tableLayout.addView(vdividerrr);
                    }
                    catch (Exception e){
                        // Any exception while building views is only printed, leaving whatever
                        // rows were already added.
                        e.printStackTrace();
                    }

                }
                else {
                    // Shown together with a toast when the reply parsed but held no entries.
                    emptyReport.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(),"Account statement is emnpty", Toast.LENGTH_SHORT).show();
                }
            }

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast holds because every caller passes new Void[0].
            return fetchStatement((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            renderStatement((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new non-cancelable dialog is stored in the shared field. Only renderStatement
            // dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }
    }
}
