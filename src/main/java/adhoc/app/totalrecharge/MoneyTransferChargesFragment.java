/*
 * Shows the money-transfer service charge table and keeps it and the balance up to date.
 * onCreateView reads the stored UID, ATO, AID and DID values from the "UserId" preferences, wires
 * up the refresh text, swipe-to-refresh and back key, and calls loadCharges and starts a
 * BalanceLoader when apiClient reports a network. loadCharges sends an asynchronous request
 * through Ion. Its callback turns each entry of the response's DS.LST array into a TransactionInfo
 * in the shared charges list and passes that list to showCharges, which builds the table rows.
 * Each refresh empties the table before reloading, so a reload does not stack on the old rows.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are filled in onCreateView and read later by the listeners and the Ion callback, so
 * loadCharges, showCharges and loadBalance must only run after onCreateView.
 */
public class MoneyTransferChargesFragment extends android.support.v4.app.Fragment {

    ApiClient apiClient;
    String userId;
    TableLayout tableLayout;
    String agentId;
    String accessToken;
    String deviceId;
    TextView emptyChargeText;
    View rootView;
    ProgressDialog progressDialog;
    SwipeRefreshLayout refreshLayout;
    /**
     * Shared by loadCharges and showCharges, and cleared only once a new list has been found in a
     * response, so a failed or malformed response keeps the previous entries.
     */
    ArrayList<TransactionInfo> charges = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fragment__money_transfer__charges, container, false);
        emptyChargeText = (TextView) rootView.findViewById(R.id.emptyCharge);
        emptyChargeText.setVisibility(View.GONE);
        tableLayout = (TableLayout) rootView.findViewById(R.id.tableLayoutOne);
        TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);

        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refreshLayout);
        apiClient = new ApiClient(getContext());
        // A key that is missing from this preferences file yields an empty string, and that empty
        // value is then sent in the requests as it is.
        SharedPreferences preferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = preferences.getString("UID","");

        accessToken = preferences.getString("ATO","");
        agentId = preferences.getString("AID","");

        deviceId = preferences.getString("DID","");


        // Charges and balance are requested together; any exception thrown while starting them is
        // printed, and the view is still returned.
        if (apiClient.isNetworkAvailable()) {
            try {
                loadCharges();
                BalanceLoader balanceLoader = new BalanceLoader(getActivity(), rootView, userId, accessToken,deviceId);
                balanceLoader.refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
        }
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.setRefreshing(true);
                // showCharges only appends rows, so without this removal a refresh would draw the
                // header and rows a second time under the old ones.
                tableLayout.removeAllViews();

                if (apiClient.isNetworkAvailable()) {
                    try {
                        loadCharges();
                        BalanceLoader balanceLoader = new BalanceLoader(getActivity(), v, userId, accessToken,deviceId);
                        balanceLoader.refresh();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
                // loadBalance starts another BalanceLoader with rootView, in addition to the one
                // created just above.
                if (apiClient.isNetworkAvailable()) {
                    loadBalance();
                }
                // The requests run asynchronously, so the indicator is cleared as soon as they
                // have been started, not when their results arrive.
                refreshLayout.setRefreshing(false);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // Clears the table for the same reason as the refresh-text handler, because the
                // new rows are only appended.
                tableLayout.removeAllViews();

                if (apiClient.isNetworkAvailable()) {
                    try {
                        loadCharges();
                        BalanceLoader balanceLoader = new BalanceLoader(getActivity(), rootView, userId, accessToken,deviceId);
                        balanceLoader.refresh();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
                if (apiClient.isNetworkAvailable()) {
                    loadBalance();
                }
                refreshLayout.setRefreshing(false);
            }
        });

        // The root view has to hold focus for its key listener to receive the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts once per press, on key-down, and returns true so the press is consumed and
                // the default back handling does not also run.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    MoneyTransferChargesFragment moneyTransferChargesFragment=new MoneyTransferChargesFragment();
                    MoneyTransferHomeFragment moneyTransferHomeFragment=new MoneyTransferHomeFragment();

                    android.support.v4.app.FragmentTransaction fragmentTransaction=getFragmentManager().beginTransaction();

                    fragmentTransaction.remove(moneyTransferChargesFragment);
                    // Replacing the container's content with a new home fragment is what takes the
                    // user back from this screen.
                    fragmentTransaction.replace(R.id.fragment_container,moneyTransferHomeFragment);
                    fragmentTransaction.commit();
                    return true;
                } else {
                    return false;
                }
            }
        });

        return rootView;
    }

    public void loadCharges(){

        // The dialog is shown before the request and closed first thing in the callback, so it
        // goes away on failure as well as on success.
        this.progressDialog = apiClient.showLoadingDialog(getActivity());

        Uri uri = Uri.parse(apiClient.baseUrl);
        uri = uri.buildUpon().appendQueryParameter("api", "mtServiceCharge")
                .appendQueryParameter("aid", this.agentId)
                .appendQueryParameter("ato", this.accessToken)
                .appendQueryParameter("did", this.deviceId).build();

        String url = uri.toString();

        // The same secretKey value appears raw at the end of the request path and, encrypted, in
        // the secret-key header.
        Long secretKey = apiClient.generateNonce(12);
        JSONObject para = new JSONObject();
        try {
            para.put("api", "mtServiceCharge");
            para.put("uid", this.userId);
            para.put("aid", this.agentId);
            para.put("did", this.deviceId);
            para.put("secretkey", secretKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String paraString = String.valueOf(para);
        String encPara = apiClient.rsaEncrypt(paraString);
        encPara = encPara.replaceAll("\n", "");

        String encKey = apiClient.rsaEncrypt(String.valueOf(secretKey));
        // Line breaks are removed from the encrypted values because an HTTP header value cannot
        // span several lines.
        encKey = encKey.replaceAll("\n", "");

        String encDID = apiClient.rsaEncrypt(this.deviceId);
        encDID = encDID.replaceAll("\n", "");

        JsonObject jsonPara = new JsonObject();
        jsonPara.addProperty("para", encPara);
        // The request goes to baseUrl + apiPath + "/mtServiceCharge/" + agentId + "/" + secretKey,
        // with the access token, JSON content type, encrypted key and encrypted DID as headers,
        // and the reply is parsed as a JSON object.
        Ion.with(getActivity())
                .load(apiClient.baseUrl+apiClient.apiPath+"/mtServiceCharge/"+this.agentId+"/"+secretKey)
                .setTimeout(apiClient.timeoutMillis)
                .setHeader(apiClient.authTokenHeader, this.accessToken)
                .setHeader(apiClient.contentTypeHeader, apiClient.jsonMimeType)
                .setHeader(apiClient.secretKeyHeader, encKey)
                .setHeader(apiClient.apiKeyHeader, encDID)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        apiClient.dismissDialog(progressDialog);
                        // A transport or parse error is only printed, so the table is left without
                        // rows and no message is shown to the user.
                        if (e != null) {
                            e.printStackTrace();
                        } else if (result != null) {
                            try {
                                JsonObject responseBody = result.getResult();
                                // Expects a body shaped like {"DS":{"LST":[...]}}. If a member is
                                // missing, get returns null and the resulting exception is caught
                                // below, leaving charges as they were.
                                JsonArray serviceChargeList = responseBody.get("DS").getAsJsonObject().get("LST").getAsJsonArray();
                                charges.clear();

                                for (int i= 0; i<serviceChargeList.size();i++) {

                                    JsonObject serviceChargeObject = serviceChargeList.get(i).getAsJsonObject();


                                    String fromAmount = serviceChargeObject.get("SAM").getAsString();
                                    String toAmount = serviceChargeObject.get("EAM").getAsString();
                                    String chargeValue = serviceChargeObject.get("VAL").getAsString();
                                    String chargeType = serviceChargeObject.get("ISA").getAsString();
                                    // TransactionInfo setters are reused as slots, and showCharges
                                    // reads them back the same way: device holds SAM (range
                                    // start), mode holds EAM (range end), reference holds VAL and
                                    // amount holds ISA.
                                    TransactionInfo serviceCharge = new TransactionInfo();
                                    serviceCharge.setDevice(fromAmount);
                                    serviceCharge.setMode(toAmount);
                                    serviceCharge.setReference(chargeValue);
                                    serviceCharge.setAmount(chargeType);
                                    charges.add(serviceCharge);
                                }
                                // Ion delivers callbacks on the main thread by default, which is
                                // why showCharges can add views here directly.
                                showCharges(charges);
                            }
                            catch (Exception e2) {
                                e2.printStackTrace();
                            }

                        }
                    }
                });
    }

    /**
     * An empty list only reveals emptyChargeText. Otherwise it adds a header row and then one row
     * per charge, with the cells split by one-pixel black vertical lines and each row followed by
     * a one-pixel black horizontal line.
     */
    public void showCharges(ArrayList<TransactionInfo> charges) {
        try {
            if ((charges.isEmpty() && charges.size() >= 0)) {
                emptyChargeText.setVisibility(View.VISIBLE);
            } else {
                // header row
                TableRow headerRow = new TableRow(getActivity());
                headerRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT));
                TextView transValHeader = new TextView(getActivity());
                transValHeader.setGravity(Gravity.CENTER);
                transValHeader.setPadding(10, 10, 10, 10);
                transValHeader.setTextColor(Color.BLACK);

                View line1= new View(getActivity());
                line1.setLayoutParams(new TableRow.LayoutParams(
                        1,
                        TableRow.LayoutParams.MATCH_PARENT));
                line1.setBackgroundColor(Color.BLACK);

                TextView chargeHeader = new TextView(getActivity());
                chargeHeader.setGravity(Gravity.CENTER);
                chargeHeader.setPadding(10, 10, 10, 10);
                View line2= new View(getActivity());
                line2.setLayoutParams(new TableRow.LayoutParams(
                        1,
                        TableRow.LayoutParams.MATCH_PARENT));
                line2.setBackgroundColor(Color.BLACK);


                transValHeader.setText("Transaction Value (Rs)");
                chargeHeader.setText("Charge");

                headerRow.addView(transValHeader);
                headerRow.addView(line1);
                headerRow.addView(chargeHeader);
                headerRow.addView(line2);

                //Horizontal line under row
                View segLine = new View(getActivity());
                segLine.setLayoutParams(new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        1));
                segLine.setBackgroundColor(Color.BLACK);

                // The header is inserted at index 0 so that it sits above any rows already in the
                // table.
                tableLayout.addView(headerRow, 0);
                tableLayout.addView(segLine);



                /* one row per charge */
                for (int i = 0; i < charges.size(); i++) {

                    TableRow subRow = new TableRow(getActivity());
                    TableRow.LayoutParams lp=new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
                    lp.setMargins(1,1,1,1);
                    subRow.setLayoutParams(lp);


                    TextView rangeText = new TextView(getActivity());
                    rangeText.setPadding(10, 10, 10, 10);
                    View verticalLine1 = new View(getActivity());
                    verticalLine1.setLayoutParams(new TableRow.LayoutParams(
                            1,
                            TableRow.LayoutParams.MATCH_PARENT));
                    verticalLine1.setBackgroundColor(Color.BLACK);
                    TextView chargeText = new TextView(getActivity());
                    chargeText.setPadding(10, 10, 10, 10);
                    View verticalLine2 = new View(getActivity());
                    verticalLine2.setLayoutParams(new TableRow.LayoutParams(
                            1,
                            TableRow.LayoutParams.MATCH_PARENT));
                    verticalLine2.setBackgroundColor(Color.BLACK);

                    // A DecimalFormat with no pattern uses the default locale's number format. In
                    // an English locale, SAM 1000 and EAM 5000 give the range text "1,000 -
                    // 5,000", and 2.5 stays "2.5".
                    DecimalFormat decimalFormat = new DecimalFormat();
                    // A value that does not parse as a number throws here. The outer catch prints
                    // the error and stops, leaving the rows built so far in the table.
                    double currentFromValue = Double.parseDouble(charges.get(i).getDevice());
                    double currentToValue = Double.parseDouble(charges.get(i).getMode());
                    String formattedRange = decimalFormat.format(currentFromValue) + " - " + decimalFormat.format(currentToValue);

                    rangeText.setText(formattedRange);


                    // ISA "1" marks a fixed charge shown with the R.string.Rs text, so VAL 10
                    // gives "10 " followed by that text. Any other ISA is shown as a percentage,
                    // so VAL 1.5 gives "1.5 %".
                    if (charges.get(i).getAmount().equals("1")) {
                        double currentAmount = Double.parseDouble(charges.get(i).getReference());
                        String formattedAmount = decimalFormat.format(currentAmount) + " " +getResources().getString(R.string.Rs);
                        chargeText.setText(formattedAmount);
                    } else {
                        double currentAmount = Double.parseDouble(charges.get(i).getReference());
                        String formattedAmount = decimalFormat.format(currentAmount) + " %";
                        chargeText.setText(formattedAmount);
                    }
                    subRow.addView(rangeText);
                    subRow.addView(verticalLine1);
                    subRow.addView(chargeText);
                    subRow.addView(verticalLine2);

                    tableLayout.addView(subRow);

                    //Horizontal line under row
                    View segLine2 = new View(getActivity());
                    segLine2.setLayoutParams(new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.MATCH_PARENT,
                            1));
                    segLine2.setBackgroundColor(Color.BLACK);

                    tableLayout.addView(segLine2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a balance refresh for rootView with the stored session values; exceptions thrown
     * while starting it are printed and otherwise ignored.
     */
    public void loadBalance() {
        try {
            BalanceLoader balanceLoader = new BalanceLoader(getActivity(), rootView, userId, accessToken,deviceId);
            balanceLoader.refresh();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
