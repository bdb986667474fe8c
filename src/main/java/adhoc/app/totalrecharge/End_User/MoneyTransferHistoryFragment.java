/*
 * Shows the money transfers for the mobile number passed in the fragment arguments as a hand-built
 * table. onCreateView reads uid and ato from the "UserId" preferences and calls loadHistory() when
 * the network is available. loadHistory() starts fetchTransactions(), an asynchronous Ion request,
 * and then calls loadBalance() without waiting for it. When the response arrives,
 * fetchTransactions() refills the shared transactions list, resets serialNumber and calls
 * buildTable(), which only appends rows to tableLayout. For that reason the two refresh handlers
 * empty the table before they reload.
 */
package adhoc.app.totalrecharge.End_User;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.MainScreenBinder;
import adhoc.app.totalrecharge.api.TransactionInfo;

import java.util.ArrayList;

public class MoneyTransferHistoryFragment extends Fragment {


    /**
     * Holds the header row, the data rows and the 1-pixel separator views, all created in
     * buildTable().
     */
    TableLayout tableLayout;

    TextView refreshText;
    SwipeRefreshLayout refreshLayout;

    /**
     * Hidden when the view is created and again whenever buildTable() gets rows; shown only for an
     * empty list.
     */
    TextView emptyText;


    /**
     * Running value for the S.No column. fetchTransactions() resets it to 0 before each rebuild and every data row
     * pre-increments it, so rows read 1, 2, 3 and so on.
     */
    int serialNumber =0;


    /**
     * uid and ato come from the "UserId" preferences and fall back to "" when a key is missing.
     * Both are sent as query parameters, and uid is also passed to MainScreenBinder.
     */
    String uid;
    String ato;
    /**
     * A new dialog is created on every fetchTransactions() call, and only the response callback
     * dismisses it.
     */
    ProgressDialog progressDialog;
    ApiClient networkHelper;
    /**
     * Read from the "number" argument and sent as the mno query parameter.
     */
    String mobileNumber;
    /**
     * This list is reused across loads. fetchTransactions() clears it before refilling so a refresh does not
     * duplicate entries.
     */
    ArrayList<TransactionInfo> transactions=new ArrayList<>();

    /**
     * Kept in a field because loadBalance() hands it to MainScreenBinder after onCreateView has
     * returned.
     */
    View rootView;
    ImageView filterButton;
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = layoutInflater.inflate(R.layout.fragment_enduser__money_transfer_history, viewGroup, false);



        emptyText = (TextView)rootView.findViewById(R.id.emptyMoneyTransfer);

        emptyText.setVisibility(View.GONE);

        tableLayout = (TableLayout)rootView.findViewById(R.id.tableLayoutOne);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refreshLayout);
        refreshText = (TextView)rootView.findViewById(R.id.refreshText);


        filterButton = (ImageView)rootView.findViewById(R.id.filter);

        SharedPreferences sharedPreferences=getContext().getSharedPreferences("UserId",Context.MODE_PRIVATE);
        uid=sharedPreferences.getString("UID","");
        ato=sharedPreferences.getString("ATO","");

        networkHelper = new ApiClient(getContext());

        Bundle args=getArguments();

        // Callers must set an arguments bundle that contains "number". Without a bundle, args is
        // null and this call throws.
        mobileNumber= args.getString("number");

        networkHelper = new ApiClient(getContext());


        // This is the first load. With no network, only a toast appears, the table stays empty and
        // emptyText stays hidden.
        if (networkHelper.isNetworkAvailable() == true) {
            loadHistory();
        } else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }


        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Old rows are dropped first because the rebuild in buildTable only appends.
                // Without this, each refresh would add a second header and set of rows below the
                // first.
                tableLayout.removeAllViews();
                MoneyTransferHistoryFragment.this.loadHistory();
                // The spinner is cleared as soon as loadHistory() returns.
                refreshLayout.setRefreshing(false);
            }
        });


        // Does the same work as a swipe: it turns the spinner on, clears the table, reloads and
        // turns the spinner off again.
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshLayout.setRefreshing(true);
                tableLayout.removeAllViews();
                loadHistory();
                refreshLayout.setRefreshing(false);
            }
        });


        // The replacement goes on the back stack under this class's simple name, so Back returns
        // to the current instance.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new instance gets this screen's arguments, so it reloads the same number.
                Fragment nextFrag= new MoneyTransferHistoryFragment();
                nextFrag.setArguments(getArguments());
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, nextFrag);
                ft.addToBackStack(MoneyTransferHistoryFragment.class.getSimpleName());
                ft.commit();
            }
        });

        return rootView;
    }


    /**
     * Checks the network again because the refresh handlers call this method directly.
     * fetchTransactions() returns before its response arrives, so loadBalance() runs while the
     * request is still pending.
     */
    public void loadHistory(){
        if (networkHelper.isNetworkAvailable() == true) {
            fetchTransactions();
            loadBalance();
        } else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }



    // Builds the header row, then one row per transaction with black separator lines
    public void buildTable(ArrayList<TransactionInfo> transactions){
        // Any exception here is only printed, and the table keeps whatever rows were added before
        // the failure.
        try {

            // An empty list adds no header and shows the empty text instead; rows hide it.
            if (transactions.isEmpty() == false && transactions.size() >= 0) {
                emptyText.setVisibility(View.GONE);
                // The header holds eight text cells, each followed by a 1-pixel-wide black
                // divider, so the row has 16 children in a fixed order. Data rows repeat this
                // order.
                TableRow tableRowOne = new TableRow(getActivity());
                tableRowOne.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView serialTv = new TextView(getActivity());
                serialTv.setGravity(Gravity.CENTER);
                serialTv.setPadding(10, 10, 10, 10);
                serialTv.setTextColor(Color.BLACK);

                View serivew = new View(getActivity());
                serivew.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                serivew.setBackgroundColor(Color.BLACK);

                TextView nameTv = new TextView(getActivity());
                nameTv.setGravity(Gravity.CENTER);
                nameTv.setPadding(10, 10, 10, 10);

                View nameviewTv = new View(getActivity());
                nameviewTv.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                nameviewTv.setBackgroundColor(Color.BLACK);

                TextView accountNameTv = new TextView(getActivity());
                accountNameTv.setGravity(Gravity.CENTER);
                accountNameTv.setPadding(10, 10, 10, 10);
                accountNameTv.setTextColor(Color.BLACK);

                View anameviewTv = new View(getActivity());
                anameviewTv.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                anameviewTv.setBackgroundColor(Color.BLACK);

                TextView number = new TextView(getActivity());
                number.setGravity(Gravity.CENTER);
                number.setPadding(10, 10, 10, 10);
                number.setTextColor(Color.BLACK);

                View numberview = new View(getActivity());
                numberview.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                numberview.setBackgroundColor(Color.BLACK);


                TextView accountnumber = new TextView(getActivity());
                accountnumber.setGravity(Gravity.CENTER);
                accountnumber.setPadding(10, 10, 10, 10);
                accountnumber.setTextColor(Color.BLACK);

                View accountnumberview = new View(getActivity());
                accountnumberview.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                accountnumberview.setBackgroundColor(Color.BLACK);


                TextView amount = new TextView(getActivity());
                amount.setGravity(Gravity.CENTER);
                amount.setPadding(10, 10, 10, 10);
                amount.setTextColor(Color.BLACK);

                View amounview = new View(getActivity());
                amounview.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                amounview.setBackgroundColor(Color.BLACK);

                TextView pymentid = new TextView(getActivity());
                pymentid.setGravity(Gravity.CENTER);
                pymentid.setPadding(10, 10, 10, 10);
                pymentid.setTextColor(Color.BLACK);

                View pymenview = new View(getActivity());
                pymenview.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                pymenview.setBackgroundColor(Color.BLACK);

                TextView status = new TextView(getActivity());
                status.setGravity(Gravity.CENTER);
                status.setPadding(10, 10, 10, 10);
                status.setTextColor(Color.BLACK);

                View statusview = new View(getActivity());
                statusview.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                statusview.setBackgroundColor(Color.BLACK);

                serialTv.setText("S.No");
                nameTv.setText("Name");
                accountNameTv.setText("Account Name");
                number.setText("Mobile Number");
                accountnumber.setText("Account Number");
                amount.setText("Amount");
                pymentid.setText("Payment Id");
                status.setText("Status");

                tableRowOne.addView(serialTv);
                tableRowOne.addView(serivew);
                tableRowOne.addView(nameTv);
                tableRowOne.addView(nameviewTv);
                tableRowOne.addView(accountNameTv);
                tableRowOne.addView(anameviewTv);
                tableRowOne.addView(number);
                tableRowOne.addView(numberview);
                tableRowOne.addView(accountnumber);
                tableRowOne.addView(accountnumberview);
                tableRowOne.addView(amount);
                tableRowOne.addView(amounview);
                tableRowOne.addView(pymentid);
                tableRowOne.addView(pymenview);
                tableRowOne.addView(status);
                tableRowOne.addView(statusview);


                // A view 1 pixel tall and full width, drawn as a black line under the header.
                View viewone = new View(getActivity());
                viewone.setLayoutParams(new TableLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1));
                viewone.setBackgroundColor(Color.BLACK);


                // Index 0 puts the header at the top. After a refresh has called removeAllViews(),
                // the table is empty, so the header is its first child.
                tableLayout.addView(tableRowOne, 0);
                tableLayout.addView(viewone);

                // Each transaction appends one row and one separator. With the header and its
                // line, 3 transactions give 2 + 3 × 2 = 8 children in tableLayout.
                for (int i = 0; i < transactions.size(); i++) {
                    TableRow tableRow = new TableRow(getActivity());

                    TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
                            LayoutParams.MATCH_PARENT
                    );

                    // Sets a 1-pixel margin on every side of the row.
                    rowParams.setMargins(1, 1, 1, 1);
                    tableRow.setLayoutParams(rowParams);
                    TextView serialNo = new TextView(getActivity());
                    serialNo.setPadding(10, 10, 10, 10);

                    View view1 = new View(getActivity());
                    view1.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                    view1.setBackgroundColor(Color.BLACK);

                    TextView name = new TextView(getActivity());
                    name.setPadding(10, 10, 10, 10);

                    View view2 = new View(getActivity());
                    view2.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                    view2.setBackgroundColor(Color.BLACK);

                    TextView accountname = new TextView(getActivity());
                    accountname.setPadding(10, 10, 10, 10);

                    View view3 = new View(getActivity());
                    view3.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                    view3.setBackgroundColor(Color.BLACK);

                    TextView mobilenumber = new TextView(getActivity());
                    mobilenumber.setPadding(10, 10, 10, 10);

                    View view4 = new View(getActivity());
                    view4.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                    view4.setBackgroundColor(Color.BLACK);

                    TextView accountNumberText = new TextView(getActivity());
                    accountNumberText.setPadding(10, 10, 10, 10);

                    View view5 = new View(getActivity());
                    view5.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                    view5.setBackgroundColor(Color.BLACK);

                    TextView amountText = new TextView(getActivity());
                    amountText.setPadding(10, 10, 10, 10);

                    View view6 = new View(getActivity());
                    view6.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                    view6.setBackgroundColor(Color.BLACK);

                    TextView paymentid = new TextView(getActivity());
                    paymentid.setPadding(10, 10, 10, 10);


                    View viewpy = new View(getActivity());
                    viewpy.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                    viewpy.setBackgroundColor(Color.BLACK);


                    TextView statusTV = new TextView(getActivity());
                    statusTV.setPadding(10, 10, 10, 10);


                    View viewStatus = new View(getActivity());
                    viewStatus.setLayoutParams(new TableRow.LayoutParams(1, LayoutParams.MATCH_PARENT));
                    viewStatus.setBackgroundColor(Color.BLACK);


                    // Pre-increment makes the first row 1, so three transactions read 1, 2, 3. A
                    // later rebuild starts over only because fetchTransactions() resets serialNumber.
                    serialNo.setText(String.valueOf(++serialNumber));
                    // The getters are read in the same order as the header columns: Name, Account
                    // Name, Mobile Number, then the account number, amount, payment id and status.
                    name.setText(transactions.get(i).getName());
                    accountname.setText(transactions.get(i).getAccountName());
                    mobilenumber.setText(transactions.get(i).getMobileNumber());
                    // accountNumberText holds the account number and amountText the amount,
                    // matching the header's Account Number and Amount columns.
                    accountNumberText.setText(transactions.get(i).getAccountNumber());
                    amountText.setText(transactions.get(i).getAmount());
                    paymentid.setText(transactions.get(i).getPaymentId());
                    statusTV.setText(transactions.get(i).getStatus());


                    tableRow.addView(serialNo);
                    tableRow.addView(view1);
                    tableRow.addView(name);
                    tableRow.addView(view2);
                    tableRow.addView(accountname);
                    tableRow.addView(view3);
                    tableRow.addView(mobilenumber);
                    tableRow.addView(view4);
                    tableRow.addView(accountNumberText);
                    tableRow.addView(view5);
                    tableRow.addView(amountText);
                    tableRow.addView(view6);
                    tableRow.addView(paymentid);
                    tableRow.addView(viewpy);
                    tableRow.addView(statusTV);
                    tableRow.addView(viewStatus);

                    // The row is appended, and then a full-width 1-pixel black line is appended
                    // under it.
                    tableLayout.addView(tableRow);

                    View view = new View(getActivity());
                    view.setLayoutParams(new TableLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1));
                    view.setBackgroundColor(Color.BLACK);
                    tableLayout.addView(view);



                }
            } else {
                // Shown for an empty list. No header is added, so after a refresh the table stays
                // blank behind this text.
                emptyText.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be cancelled, so it stays on screen until the Ion callback dismisses it.
     */
    public void fetchTransactions() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please Wait ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        // Adds api=mtList and the uid, mno and ato values as query parameters to
        // ApiClient.baseUrl. Uri.Builder encodes each value.
        String url = Uri.parse(ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "mtList")
                .appendQueryParameter("uid", uid)
                .appendQueryParameter("mno", mobileNumber)
                .appendQueryParameter("ato",ato)

                .build().toString();

        // withResponse() wraps the parsed JSON in a Response, so the callback gets either an
        // exception or that wrapper.
        Ion.with(getActivity()).load(url).asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> result) {
                // The dialog is dismissed before the outcome is checked, so it closes on both
                // failure and success.
                progressDialog.dismiss();

                // On a request error, the stack trace is printed and nothing else happens: no
                // toast, and the table and list are left as they were.
                if (e != null) {
                    e.printStackTrace();
                } else if (result != null) {
                    try {
                        // Walks DS to LST to an array. If either key is missing, an exception is
                        // thrown before clear(), so the earlier list and table stay untouched.
                        JsonArray array = result.getResult().get("DS").getAsJsonObject().get("LST").getAsJsonArray();

                        // The list is cleared and the numbering reset only after the array has
                        // been read. This way a successful rebuild starts again from 1 with no
                        // duplicate entries.
                        transactions.clear();
                        serialNumber =0;
                        for (int i = 0; i < array.size(); i++) {
                            JsonObject object = array.get(i).getAsJsonObject();
                            // Each field is read with getAsString(). A missing key or a JSON null
                            // throws, the catch below prints it, and buildTable() is skipped. The
                            // list then keeps only the entries added before the bad one.
                            String name = object.get("FNM").getAsString();
                            String amount =object.get("AMT").getAsString();
                            String account = object.get("ANM").getAsString();
                            String status = object.get("SNM").getAsString();
                            String date = object.get("DDT").getAsString();
                            String mobile = object.get("MNO").getAsString();
                            String userAccount = object.get("ANO").getAsString();
                            String ifsc = object.get("IFS").getAsString();
                            String transactionType = object.get("PTH").getAsString();
                            String transactionId = object.get("PID").getAsString();

                            TransactionInfo transaction = new TransactionInfo();
                            transaction.setName(name);
                            transaction.setAccountName(account);
                            transaction.setStatus(status);
                            transaction.setDate(date);
                            transaction.setMobileNumber(mobile);
                            transaction.setAccountNumber(userAccount);
                            transaction.setTransactionType(transactionType);
                            transaction.setPaymentId(transactionId);
                            transaction.setAmount(amount);

                            transactions.add(transaction);

                        }

                        // Passes the shared field list itself, which the next response will clear
                        // and refill.
                        MoneyTransferHistoryFragment.this.buildTable(transactions);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }
    /**
     * Builds a MainScreenBinder from the activity, rootView and uid and calls init(). Any
     * exception from it is printed rather than passed up.
     */
    public void loadBalance() {
        try{
            new MainScreenBinder(getActivity(), rootView, uid).init();
        }catch(Exception e){
            e.printStackTrace();
        }
    }


}
