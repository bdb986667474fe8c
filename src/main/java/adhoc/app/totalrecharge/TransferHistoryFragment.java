/*
 * Lists past money transfers for the stored user in a table built in code, optionally filtered by
 * a mobile number. onCreateView reads the credentials, then loadHistory checks the network and
 * calls fetchTransfers and a balance refresh. Swipe-to-refresh, the refresh text and the history
 * button clear the table and fetch again. fetchTransfers sends an authenticated request through
 * Ion, parses the JSON list into TransactionInfo objects in the shared transfers list, and passes
 * that list to showTransfers, which draws a header row and one row per transfer. The serialNumber
 * field links the two: each parsed response resets it, and each drawn row increments it.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;
import adhoc.app.totalrecharge.api.TransactionInfo;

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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

public class TransferHistoryFragment extends Fragment {

    ApiClient transferApi;
    TextView emptyView, refreshText;
    SwipeRefreshLayout refreshLayout;
    TableLayout tableLayout;
    /**
     * mobileNumber is the filter placed in the request path. It is "" until the history button
     * copies the input box into it, and it keeps that value for later refreshes.
     */
    String uid, ato, did, mobileNumber;
    EditText mobileNumberInput;
    Button historyButton;
    View rootView;
    /**
     * Assigned when fetchTransfers starts a request and dismissed in that request's callback.
     */
    ProgressDialog progressDialog;

    /**
     * Running row number. A parsed response resets it to 0 and showTransfers adds 1 before each
     * row, so a three-item response is numbered 1, 2, 3.
     */
    int serialNumber = 0;
    /**
     * Reused across requests. It is cleared only once a response's list has been found, then
     * refilled and handed to showTransfers.
     */
    ArrayList<TransactionInfo> transfers = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fragment__money_transfer__history, container, false);
        emptyView = (TextView) rootView.findViewById(R.id.emptyMoneyTransfer);
        // Kept hidden until showTransfers receives an empty list.
        emptyView.setVisibility(View.GONE);
        tableLayout = (TableLayout) rootView.findViewById(R.id.tableLayoutOne);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        mobileNumberInput = (EditText) rootView.findViewById(R.id.mobile_number);
        historyButton = (Button) rootView.findViewById(R.id.getHistory);
        // Same preferences file and keys as MoneyTransferHomeFragment; a missing key gives "".
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        uid = sharedPreferences.getString("UID", "");
        ato = sharedPreferences.getString("ATO", "");
        did = sharedPreferences.getString("DID", "");
        transferApi = new ApiClient(getContext());
        // Starts unfiltered. With "", the request path becomes .../mtList/<uid>//<nonce>, with an
        // empty segment between the two slashes.
        mobileNumber = "";
        if (transferApi.isNetworkAvailable()) {
            loadHistory();
        } else {
            Toast.makeText(getActivity(),
                    "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // showTransfers only appends rows, so the table is cleared first; otherwise each
                // refresh would stack a second copy of the table.
                tableLayout.removeAllViews();
                loadHistory();
                // The request is asynchronous, so the spinner stops at once, before any data
                // arrives. The loading dialog from fetchTransfers covers the wait instead.
                refreshLayout.setRefreshing(false);
            }
        });
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is switched on and off within the same click, because loadHistory
                // returns before the response comes back.
                refreshLayout.setRefreshing(true);
                tableLayout.removeAllViews();
                loadHistory();
                refreshLayout.setRefreshing(false);
            }
        });
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides an empty-list message left from a previous search before running the new
                // one.
                emptyView.setVisibility(View.GONE);
                tableLayout.removeAllViews();
                // Unlike the refresh paths, this calls fetchTransfers directly. It skips the
                // network check and the balance refresh, and the typed number is sent as given,
                // including "".
                mobileNumber = mobileNumberInput.getText().toString();
                fetchTransfers();
            }
        });
        // The root view must be focusable and hold focus to receive key events; without this the
        // Back listener never fires.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back acts on key-down only, so one press goes back once. It is consumed by
                // returning true, so the activity does not also handle it. Every other key falls
                // through.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    Bundle bundle = new Bundle();
                    // MoneyTransferHomeFragment does not read this "back" argument.
                    bundle.putString("back","pressed");
                    MoneyTransferChargesFragment fragmentA = new MoneyTransferChargesFragment();
                    MoneyTransferHomeFragment fragmentB = new MoneyTransferHomeFragment();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentB.setArguments(bundle);
                    fragmentTransaction.remove(fragmentA);
                    fragmentTransaction.replace(R.id.fragment_container, fragmentB);
                    // Because the transaction is on the back stack, popping it restores this
                    // history screen.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    /**
     * Runs the fetch and the balance refresh only when ApiClient reports a network; otherwise it
     * shows a toast and changes nothing, leaving the table as the caller left it (already cleared
     * on refresh).
     */
    public void loadHistory() {
        if (transferApi.isNetworkAvailable()) {
            fetchTransfers();
            loadBalance();
        } else {
            Toast.makeText(getActivity(),
                    "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws the table from the given list. It first adds a header row of eight labelled cells,
     * each followed by a 1-pixel black vertical divider, then a 1-pixel black horizontal line.
     * Each transfer then gets a row of the same shape with another line below it. An empty list
     * shows emptyView instead. Any exception is printed and swallowed, so a failure partway
     * through leaves whatever rows were already added.
     */
    public void showTransfers(ArrayList<TransactionInfo> transfers) {
        try {
            if (!transfers.isEmpty() && transfers.size() >= 0) {
                TableRow row = new TableRow(getActivity());
                TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
                row.setLayoutParams(lp);
                TextView serialNoView, transactionDateView, accountNameView, mobileNumberView;
                TextView accountNumberView, amountView, paymentIdView, paymentStatusView;
                View verticalView, verticalView1, verticalView2, verticalView3, verticalView4;
                View verticalView5, verticalView6, verticalView7;
                View topView = new View(getActivity());
                topView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1));
                topView.setBackgroundColor(Color.BLACK);
                serialNoView = new TextView(getActivity());
                serialNoView.setGravity(Gravity.CENTER);
                serialNoView.setPadding(10, 10, 10, 10);
                serialNoView.setTextColor(Color.BLACK);
                verticalView = new View(getActivity());
                // A 1-pixel-wide view stretched to the row height acts as the border between
                // cells; the same pattern follows every cell.
                verticalView.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                verticalView.setBackgroundColor(Color.BLACK);
                transactionDateView = new TextView(getActivity());
                transactionDateView.setGravity(Gravity.CENTER);
                transactionDateView.setPadding(10, 10, 10, 10);
                verticalView1 = new View(getActivity());
                verticalView1.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                verticalView1.setBackgroundColor(Color.BLACK);
                accountNameView = new TextView(getActivity());
                accountNameView.setGravity(Gravity.CENTER);
                accountNameView.setPadding(10, 10, 10, 10);
                accountNameView.setTextColor(Color.BLACK);
                verticalView2 = new View(getActivity());
                verticalView2.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                verticalView2.setBackgroundColor(Color.BLACK);
                mobileNumberView = new TextView(getActivity());
                mobileNumberView.setGravity(Gravity.CENTER
                );
                mobileNumberView.setPadding(10, 10, 10, 10);
                mobileNumberView.setTextColor(Color.BLACK);
                verticalView3 = new View(getActivity());
                verticalView3.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                verticalView3.setBackgroundColor(Color.BLACK);
                accountNumberView = new TextView(getActivity());
                accountNumberView.setGravity(Gravity.CENTER);
                accountNumberView.setPadding(10, 10, 10, 10);
                accountNumberView.setTextColor(Color.BLACK);
                verticalView4 = new View(getActivity());
                verticalView4.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                verticalView4.setBackgroundColor(Color.BLACK);
                amountView = new TextView(getActivity());
                amountView.setGravity(Gravity.CENTER);
                amountView.setPadding(10, 10, 10, 10);
                amountView.setTextColor(Color.BLACK);
                verticalView5 = new View(getActivity());
                verticalView5.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                verticalView5.setBackgroundColor(Color.BLACK);
                paymentIdView = new TextView(getActivity());
                paymentIdView.setGravity(Gravity.CENTER);
                paymentIdView.setPadding(10, 10, 10, 10);
                paymentIdView.setTextColor(Color.BLACK);
                verticalView6 = new View(getActivity());
                verticalView6.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                verticalView6.setBackgroundColor(Color.BLACK);
                paymentStatusView = new TextView(getActivity());
                paymentStatusView.setGravity(Gravity.CENTER);
                paymentStatusView.setPadding(10, 10, 10, 10);
                paymentStatusView.setTextColor(Color.BLACK);
                verticalView7 = new View(getActivity());
                verticalView7.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                verticalView7.setBackgroundColor(Color.BLACK);


                // Header labels, in left-to-right column order. Each data row below must add its
                // cells in the same order to line up under them.
                serialNoView.setText("S.No");
                transactionDateView.setText("Date");
                accountNameView.setText("Account Name");
                mobileNumberView.setText("Mobile Number");
                accountNumberView.setText("Account Number");
                amountView.setText("Amount");
                paymentIdView.setText("Payment Id");
                paymentStatusView.setText("Status");


                row.addView(serialNoView);
                row.addView(verticalView);
                row.addView(transactionDateView);
                row.addView(verticalView1);
                row.addView(accountNameView);
                row.addView(verticalView2);
                row.addView(mobileNumberView);
                row.addView(verticalView3);
                row.addView(accountNumberView);
                row.addView(verticalView4);
                row.addView(amountView);
                row.addView(verticalView5);
                row.addView(paymentIdView);
                row.addView(verticalView6);
                row.addView(paymentStatusView);
                row.addView(verticalView7);
                View N = new View(getActivity());
                N.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1));
                N.setBackgroundColor(Color.BLACK);
                // Index 0 puts the header above anything already in the table. The divider N is
                // appended at the end, which is directly under the header when the table was
                // cleared first.
                tableLayout.addView(row, 0);
                tableLayout.addView(N);
                // Rows are added in list order, so the server's order is kept on screen.
                for (int i = 0; i < transfers.size(); i++) {
                    TableRow childRow = new TableRow(getActivity());
                    TableRow.LayoutParams childLp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
                    // A 1-pixel margin on each side keeps neighbouring rows from touching.
                    childLp.setMargins(1, 1, 1, 1);
                    childRow.setLayoutParams(childLp);
                    TextView childSerialNoView, transactionDateVie, accountNameCell, accountNumberCell, amount;
                    TextView mobileNumberCell, paymentIdCell, remarks;
                    View childVerticalView, childVerticalView2, childVerticalView3;
                    View childVerticalView4, childVerticalView5, childVerticalView6, childVerticalView7, childVerticalView8;
                    childSerialNoView = new TextView(getActivity());
                    childSerialNoView.setPadding(10, 10, 10, 10);
                    childVerticalView = new View(getActivity());
                    childVerticalView.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                    childVerticalView.setBackgroundColor(Color.BLACK);
                    transactionDateVie = new TextView(getActivity());
                    transactionDateVie.setPadding(10, 10, 10, 10);
                    childVerticalView2 = new View(getActivity());
                    childVerticalView2.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                    childVerticalView2.setBackgroundColor(Color.BLACK);
                    accountNameCell = new TextView(getActivity());
                    accountNameCell.setPadding(10, 10, 10, 10);
                    childVerticalView3 = new View(getActivity());
                    childVerticalView3.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                    childVerticalView3.setBackgroundColor(Color.BLACK);
                    mobileNumberCell = new TextView(getActivity());
                    mobileNumberCell.setPadding(10, 10, 10, 10);
                    childVerticalView4 = new View(getActivity());
                    childVerticalView4.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                    childVerticalView4.setBackgroundColor(Color.BLACK);
                    accountNumberCell = new TextView(getActivity());
                    accountNumberCell.setPadding(10, 10, 10, 10);
                    childVerticalView5 = new View(getActivity());
                    childVerticalView5.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                    childVerticalView5.setBackgroundColor(Color.BLACK);
                    amount = new TextView(getActivity());
                    amount.setPadding(10, 10, 10, 10);
                    childVerticalView6 = new View(getActivity());
                    childVerticalView6.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                    childVerticalView6.setBackgroundColor(Color.BLACK);
                    paymentIdCell = new TextView(getActivity());
                    paymentIdCell.setPadding(10, 10, 10, 10);
                    childVerticalView7 = new View(getActivity());
                    childVerticalView7.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                    childVerticalView7.setBackgroundColor(Color.BLACK);
                    remarks = new TextView(getActivity());
                    remarks.setPadding(10, 10, 10, 10);
                    childVerticalView8 = new View(getActivity());
                    childVerticalView8.setLayoutParams(new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT));
                    childVerticalView8.setBackgroundColor(Color.BLACK);
                    // Incremented before display, so the first row shows 1. The counter is not
                    // reset here, so calling showTransfers twice without a new response continues
                    // from the last number.
                    serialNumber = serialNumber + 1;
                    childSerialNoView.setText(String.valueOf(serialNumber));
                    // Reads the fields set by fetchTransfers: Date from DDT, Account Name from
                    // ANM, Mobile Number from MNO, Account Number from ANO, Amount from AMT,
                    // Status from SNM.
                    transactionDateVie.setText(transfers.get(i).getUpdatedOn());
                    accountNameCell.setText(transfers.get(i).getBeneficiary());
                    mobileNumberCell.setText(transfers.get(i).getStatusCode());
                    accountNumberCell.setText(transfers.get(i).getIfsc());
                    amount.setText(transfers.get(i).getBankName());
                    paymentIdCell.setText(transfers.get(i).getChannel());
                    remarks.setText(transfers.get(i).getRemarks());
                    childRow.addView(childSerialNoView);
                    childRow.addView(childVerticalView);
                    childRow.addView(transactionDateVie);
                    childRow.addView(childVerticalView2);
                    childRow.addView(accountNameCell);
                    childRow.addView(childVerticalView3);
                    childRow.addView(mobileNumberCell);
                    childRow.addView(childVerticalView4);
                    childRow.addView(accountNumberCell);
                    childRow.addView(childVerticalView5);
                    childRow.addView(amount);
                    childRow.addView(childVerticalView6);
                    childRow.addView(paymentIdCell);
                    childRow.addView(childVerticalView7);
                    childRow.addView(remarks);
                    childRow.addView(childVerticalView8);
                    // Each data row is appended after the previous row's divider, so rows and
                    // lines alternate down the table.
                    tableLayout.addView(childRow);
                    View childN = new View(getActivity());
                    childN.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1));
                    childN.setBackgroundColor(Color.BLACK);
                    tableLayout.addView(childN);
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Shows a loading dialog, builds the request path from uid, mobileNumber and a fresh nonce,
     * and sends it with auth, content-type and two RSA-encrypted headers. The response is handled
     * in the callback on completion. The method returns at once, and the table is only changed
     * inside the callback.
     */
    public void fetchTransfers() {
        progressDialog = transferApi.showLoadingDialog(getActivity());
        // Query-string form of the request; the result is not used.
        Uri.parse(ApiClient.baseUrl).buildUpon().appendQueryParameter("api", "mtList")
                .appendQueryParameter("uid", uid).appendQueryParameter("MobileNo", mobileNumber).appendQueryParameter("ato", ato)
                .appendQueryParameter("did", did).build().toString();
        // The same nonce is sent in two places: as the last path segment and, encrypted, in the
        // secret-key header.
        Long nonce = ApiClient.generateNonce(12);
        // Line breaks in the encrypted text are removed so that the header value stays on a single
        // line.
        String secretKey = transferApi.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", "");
        // The device id is sent encrypted as the API-key header, using the same newline stripping.
        String key = transferApi.rsaEncrypt(did).replaceAll("\n", "");
        // Path shape: baseUrl + apiPath + "/mtList/" + uid + "/" + mobileNumber + "/" + nonce.
        // With uid "A" and mobileNumber "B", that is .../mtList/A/B/<nonce>.
        Ion.with(getActivity())
                .load(ApiClient.baseUrl + ApiClient.apiPath + "/mtList/" + uid + "/".concat(mobileNumber).concat("/" + nonce))
                .setTimeout(ApiClient.timeoutMillis)
                .setHeader(ApiClient.authTokenHeader, ato)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, secretKey)
                .setHeader(ApiClient.apiKeyHeader, key)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<com.google.gson.JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<com.google.gson.JsonObject> result) {
                        // Dismissed before anything else, so the dialog closes on every outcome,
                        // error or success.
                        transferApi.dismissDialog(progressDialog);
                        // On a request error, only the stack trace is printed; the table and the
                        // transfers list stay as they were.
                        if (e != null) {
                            e.printStackTrace();
                        } else if (result != null) {
                            try {
                                // Expects a body shaped {"DS":{"LST":[...]}}. A missing key or a
                                // wrong type throws, which the catch below prints, leaving the
                                // table undrawn.
                                com.google.gson.JsonArray resultArray = result.getResult().get("DS").getAsJsonObject().get("LST").getAsJsonArray();
                                // Clearing and resetting happen only after LST is found, so a
                                // malformed response keeps the previous list and counter.
                                transfers.clear();
                                serialNumber = 0;
                                String fnm, anm, snm, ddt, mno, ano, ifs, ptj, pid, amt;
                                for (int i = 0; i < resultArray.size(); i++) {
                                    com.google.gson.JsonObject object = resultArray.get(i).getAsJsonObject();
                                    // Every item must carry all ten keys as non-null values. A
                                    // missing one makes get return null, and the call on it
                                    // throws. That ends the whole parse with no rows drawn, even
                                    // though earlier items were already added to transfers.
                                    fnm = object.get("FNM").getAsString();
                                    ddt = object.get("DDT").getAsString();
                                    anm = object.get("ANM").getAsString();
                                    snm = object.get("SNM").getAsString();
                                    amt = object.get("AMT").getAsString();
                                    mno = object.get("MNO").getAsString();
                                    ano = object.get("ANO").getAsString();
                                    ifs = object.get("IFS").getAsString();
                                    ptj = object.get("PTH").getAsString();
                                    pid = object.get("PID").getAsString();
                                    // Keys go into TransactionInfo fields whose names differ from
                                    // the keys; FNM and PTH are stored but not displayed.
                                    // showTransfers relies on this exact mapping.
                                    TransactionInfo transactionInfo = new TransactionInfo();
                                    transactionInfo.setAccountNo(fnm);
                                    transactionInfo.setBeneficiary(anm);
                                    transactionInfo.setRemarks(snm);
                                    transactionInfo.setUpdatedOn(ddt);
                                    transactionInfo.setStatusCode(mno);
                                    transactionInfo.setIfsc(ano);
                                    transactionInfo.setCreatedOn(ptj);
                                    transactionInfo.setDevice(pid);
                                    transactionInfo.setBankName(amt);
                                    transfers.add(transactionInfo);
                                }
                                // Drawn only after every item parses. An empty LST reaches
                                // showTransfers as an empty list and shows the empty message.
                                showTransfers(transfers);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Builds a new BalanceLoader on each call, using this screen's root view and credentials. Any
     * exception is printed and swallowed, so the history table still shows.
     */
    public void loadBalance() {
        try {
            BalanceLoader balanceLoader = new BalanceLoader(getActivity(), rootView, uid, ato, did);
            balanceLoader.refresh();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


}
