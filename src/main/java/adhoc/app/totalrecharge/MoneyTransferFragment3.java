/*
 * Shows a sender's remittance screen for one mobile number. The first time the view is created, it
 * reads session values from the "UserId" preferences and the fragment arguments, then validates
 * the number with the server to get the sender's available balance, customer type and beneficiary
 * list, and refreshes the wallet balance through BalanceLoader. A transfer runs
 * fetchTransferSummary, then a summary dialog, then startTransfer, then submitTransfer; the chosen
 * beneficiary and amount are kept in fields between these steps. progressState chooses which of
 * the two ProgressDialog fields showProcessingDialog uses, and dismissDialogs closes whichever is
 * showing.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.adapter.BeneficiaryAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;
import adhoc.app.totalrecharge.api.CardInfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The public methods showUnverifiedDialog, openBeneficiaryDetail and fetchTransferSummary are not
 * called within this class; the BeneficiaryAdapter built in validateMobileNumber is handed a
 * reference to this fragment.
 */
public class MoneyTransferFragment3 extends Fragment {


    /**
     * Cached across onCreateView calls, so inflation, lookups, listeners and the first server
     * requests happen only once; a later call, such as when the fragment comes back from the back
     * stack, returns the same view tree untouched.
     */
    View rootView;
    ListView beneficiaryList;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Session values read from the "UserId" preferences; each is an empty string when its key is
     * absent, and all of them are sent with every request.
     */
    String userId, agentCode, userName, deviceId;
    TextView mobileNumberText, balanceText, emptyBeneficiaryText;
    Button addBeneficiaryButton;
    ApiClient apiClient;
    /**
     * loadingDialog is used only by showProcessingDialog; progressDialog is shared by
     * showProcessingDialog, fetchTransferSummary's callback and submitTransfer, which creates a
     * fresh one each time.
     */
    ProgressDialog progressDialog,loadingDialog;
    /**
     * remittanceBalance starts from the arguments, is reset to "" at the start of
     * validateMobileNumber and refilled from SENDER_AVAILBAL; startTransfer parses it as a double,
     * so it must hold a number by then.
     */
    String mobileNumber,remittanceBalance,referenceNo;
    /**
     * Transfer details stored by fetchTransferSummary (the first six) or by its callback
     * (serviceCharge, receiveAmount), then read by startTransfer and submitTransfer after the user
     * confirms.
     */
    String senderCustType,transferAmount,accountNumber,bankName,beneficiaryId,beneficiaryName,ifscCode,serviceCharge,receiveAmount;

    /**
     * progressState 0 makes showProcessingDialog use loadingDialog and switch to 1; state 1 uses
     * progressDialog and switches back to 0. The refresh paths reset it to 0 before loadBalance.
     * totalCount comes from the "counts" argument and is 0 when that key is missing.
     */
    int progressState=0,counter=0,totalCount=0;
    /**
     * Holds the beneficiaries from the last validation; it is cleared before each validation so a
     * reload does not append duplicates, and it is passed on as the Serializable "userData"
     * argument to the next screens.
     */
    ArrayList<CardInfo> beneficiaries = new ArrayList<>();


    /**
     * Builds and wires the view only when rootView is still null, then returns the cached view.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_fragment__new__money__transfer, container, false);
            beneficiaryList = (ListView) rootView.findViewById(R.id.benificiaryList);
            mobileNumberText = (TextView) rootView.findViewById(R.id.nums);
            balanceText = (TextView) rootView.findViewById(R.id.availBal);
            emptyBeneficiaryText = (TextView) rootView.findViewById(R.id.emptyBenificaiary);
            // Kept hidden until validateMobileNumber finds an empty beneficiary list.
            emptyBeneficiaryText.setVisibility(View.GONE);
            addBeneficiaryButton = (Button) rootView.findViewById(R.id.add_benificiary);
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
            // Must be created before validateMobileNumber and loadBalance, which both read its
            // network check, URLs, headers and encryption.
            apiClient = new ApiClient(getContext() );


            // Keys UID, ATO, UNM and DID supply the session values; the empty-string defaults keep
            // them non-null.
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserId",Context.MODE_PRIVATE);

            userId = sharedPreferences.getString("UID","");
            agentCode = sharedPreferences.getString("ATO","");
            userName = sharedPreferences.getString("UNM","");
            deviceId = sharedPreferences.getString("DID","");

            TextView refreshText = (TextView)rootView.findViewById(R.id.refreshText);

            // The arguments are read without a null check, so this fragment must always be opened
            // with a Bundle.
            Bundle bundle = getArguments();
            String refreshFlag = bundle.getString("verify");
            remittanceBalance = bundle.getString("remitanceBalance");
            mobileNumber = bundle.getString("number");
            referenceNo = bundle.getString("rno");
            mobileNumberText.setText(mobileNumber);
            // getInt returns 0 for a missing key, so totalCount is 0 unless the caller passed
            // "counts".
            totalCount = bundle.getInt("counts");
            // progressState keeps its default 0 unless the caller passed "count", which decides
            // which dialog the first showProcessingDialog call uses.
            if (bundle.containsKey("count")) {
                progressState = bundle.getInt("count");
            }
            // When earlier screen data is passed in, the balance from the arguments is shown at
            // once; it stays on screen until the validation response overwrites it.
            if (bundle.containsKey("userData")) {
                senderCustType = bundle.getString("senderCustType");
                balanceText.setText(remittanceBalance);
                mobileNumberText.setText(mobileNumber);

            }

            // Wrapped so that a failure while building the validation request does not stop the
            // remaining setup and listener wiring.
            try{
                validateMobileNumber();
            }catch (Exception e){
                e.printStackTrace();
            }

            // Runs independently of validation, so the balance refresh starts even if validation
            // failed.
            try{
                loadBalance();
            }catch (Exception e){
                e.printStackTrace();
            }


            beneficiaryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
            });

            // Stops the swipe spinner straight away and reloads only the balance; the beneficiary
            // list is not fetched again here.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeRefresh.setRefreshing(false);
                    progressState = 0;
                    loadBalance();
                }
            });

            // Resets progressState and reloads the balance; the spinner is switched on and off
            // within this same handler.
            refreshText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    swipeRefresh.setRefreshing(true);
                    progressState = 0;
                        loadBalance();
                    swipeRefresh.setRefreshing(false);
                }
            });

            // Opens AddBeneficiaryFragment with the number, reference number, current list,
            // balance and customer type, so it can start from what this screen already has.
            addBeneficiaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment fragment = new AddBeneficiaryFragment();
                    Bundle args = new Bundle();
                    args.putString("number",mobileNumber);
                    args.putString("rno",referenceNo);
                    args.putSerializable("userData",beneficiaries);
                    args.putString("remitanceBalance",remittanceBalance);
                    args.putString("senderCustType",senderCustType);
                    fragment = new AddBeneficiaryFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    fragment.setArguments(args);
                    transaction.replace(R.id.fragment_container, fragment);
                    // Recorded under this class's simple name so a popBackStack by that name can
                    // return here.
                    transaction.addToBackStack(MoneyTransferFragment3.class.getSimpleName());
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });

            // The root view must be focusable and hold focus to receive the back key through the
            // listener below.
            rootView.setFocusableInTouchMode(true);
            rootView.requestFocus();
            rootView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Reacts only to ACTION_DOWN, so one press is handled once, not again on key
                    // up.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Pops every back-stack entry down to and including the one named
                        // MoneyTransferFragment2, then shows a new MoneyTransferFragment2 without
                        // adding it to the back stack.
                        getFragmentManager().popBackStack(MoneyTransferFragment2.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        MoneyTransferFragment2 moneyTransferFragment2 = new MoneyTransferFragment2();
                        FragmentTransaction transaction=getFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, moneyTransferFragment2);
                        transaction.commit();
                        // Returning true consumes the back press, so the default back handling
                        // does not also run.
                        return true;
                    }
                    return false;
                }
            });
            }

    return rootView;
    }



    /**
     * Starts a new BalanceLoader each time, with the activity, the root view and the session
     * values. When no network is available it only shows a toast and nothing is requested.
     */
    public void loadBalance() {

        if(apiClient.isNetworkAvailable()){

            try {
                BalanceLoader balanceLoader = new BalanceLoader(getActivity(), rootView, userId, agentCode, deviceId);
                balanceLoader.refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            Toast.makeText(getActivity(),"Please check Internet Connection",Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Asks the user to verify an unverified beneficiary. The dialog cannot be dismissed by tapping
     * outside; the null Cancel listener just closes it.
     */
    public void showUnverifiedDialog(final String beneficiaryId){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle("Benificiary Summary...")
                .setMessage("Benificiary is not verified. Please verify your benificiary.")
                .setCancelable(false)
                .setPositiveButton("Verify Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            Fragment fragment = null;
                            // Clears the back stack down to and including the
                            // MoneyTransferFragment2 entry before opening the OTP screen, so back
                            // from that screen does not return here.
                            getFragmentManager().popBackStack(MoneyTransferFragment2.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            Bundle args = new Bundle();
                            args.putString("number", mobileNumber);
                            // ResendOtpFragment gets the request type BENVERIFICATION plus the
                            // beneficiary id to verify; this transaction is not added to the back
                            // stack.
                            args.putString("request","BENVERIFICATION");
                            args.putString("verifyBen","verify");
                            args.putString("benificiaryId",beneficiaryId);
                            fragment = new ResendOtpFragment();
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            fragment.setArguments(args);
                            transaction.replace(R.id.fragment_container, fragment);
                            transaction.commit();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }




    /**
     * Opens OtpFragment with the beneficiary code and the current list and balance; the reference
     * number is sent as an empty string.
     */
    public void openBeneficiaryDetail(String beneficiaryName,String beneficiaryCode){

        Fragment fragment = null;
        fragment = new MoneyTransferFragment3();
        Bundle args = new Bundle();
        args.putString("number", mobileNumber);
        args.putString("rno", "");
        args.putString("benCode",beneficiaryCode);
        args.putSerializable("userData",beneficiaries);
        args.putString("remitanceBalance",remittanceBalance);
        args.putString("senderCustType",senderCustType);
        fragment = new OtpFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        fragment.setArguments(args);
        transaction.replace(R.id.fragment_container, fragment);
        // Added to the back stack under this class's name, so back from OtpFragment returns to
        // this screen.
        transaction.addToBackStack(MoneyTransferFragment3.class.getSimpleName());
        transaction.commit();

    }





        /**
         * Stores the chosen beneficiary and amount in fields first, because the summary dialog,
         * startTransfer and submitTransfer read them later and take no parameters.
         */
        public void fetchTransferSummary(String transferAmount,String ifscCode,String beneficiaryId,String accountNumber,String bankName,String beneficiaryName){

            this.transferAmount = transferAmount;
            this.ifscCode = ifscCode;
            this.beneficiaryId = beneficiaryId;
            this.accountNumber = accountNumber;
            this.bankName = bankName;
            this.beneficiaryName = beneficiaryName;

            Uri uri = Uri.parse(apiClient.baseUrl).buildUpon()
                    .appendQueryParameter("api", "getmtcharge")
                    .appendQueryParameter("uid", userId)
                    .appendQueryParameter("amt", transferAmount)
                    .appendQueryParameter("ATO", agentCode)
                    .appendQueryParameter("did", deviceId)
                    .build();

            String url = uri.toString();
            // The nonce is sent in the request path, and in RSA-encrypted form as the secret-key
            // header.
            Long nonce = apiClient.generateNonce(12);
            // Line breaks are removed from the encrypted text because HTTP header values must stay
            // on one line.
            String secretKey = apiClient.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", "");
            String apiKey = apiClient.rsaEncrypt(deviceId).replaceAll("\n", "");




            // The request is a GET whose path carries the user id, the amount as given and the
            // nonce, separated by slashes.
            Ion.with(getActivity())
                    .load(apiClient.baseUrl + apiClient.apiPath + "getmtcharge/" + userId + "/" + transferAmount + "/" + nonce)
                    .setTimeout(apiClient.timeoutMillis)
                    .setHeader(apiClient.authTokenHeader, agentCode)
                    .setHeader(apiClient.contentTypeHeader, apiClient.jsonMimeType)
                    .setHeader(apiClient.secretKeyHeader, secretKey)
                    .setHeader(apiClient.apiKeyHeader, apiKey)
                    .asJsonObject().withResponse()

                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            // Closes progressDialog through ApiClient before the result is
                            // examined; this runs on failure as well.
                            apiClient.dismissDialog(progressDialog);

                            if (e != null) {
                                e.printStackTrace();
                                Toast.makeText(getActivity(),"Connection Failed",Toast.LENGTH_SHORT).show();
                            } else {
                                if (result != null) {

                                try {

                                    // Expects the shape DS.LST as an array. A missing key or wrong
                                    // type throws and lands in the catch below, so no summary
                                    // dialog is shown.
                                    JsonArray jsonArray = result.getResult().get("DS").getAsJsonObject().get("LST").getAsJsonArray();
                                    // Each entry overwrites serviceCharge and receiveAmount, so
                                    // the last entry wins. For example, with two entries the
                                    // second one's COM and VAL appear in the dialog; with none,
                                    // the values left from an earlier call are shown.
                                    for (int j = 0; j < jsonArray.size(); j++) {
                                        JsonObject objResult = jsonArray.get(j).getAsJsonObject();

                                        String status = objResult.get("CVL").getAsString();
                                        serviceCharge = objResult.get("COM").getAsString();
                                        receiveAmount = objResult.get("VAL").getAsString();
                                    }

                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                                    // Shows the amount stored in the field, which equals the
                                    // parameter passed to fetchTransferSummary.
                                    alertDialog.setTitle("Money Transfer Summary")
                                            .setMessage(" Transfer Amount " + MoneyTransferFragment3.this.transferAmount + "\n Service Charge " + serviceCharge + "\n To Receive " + receiveAmount)
                                            .setCancelable(false)
                                            .setPositiveButton("Pay Now", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    try{

                                                        // Pay Now goes through startTransfer's balance
                                                        // check; parse failures there, such as an empty
                                                        // balance, are caught and logged here.
                                                        startTransfer();

                                                    }catch (Exception e){
                                                        e.printStackTrace();
                                                    }

                                                    }
                                                })
                                            .setNegativeButton("Cancel", null)
                                            .show();


                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    try {
                                        progressDialog.dismiss();
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                }
                                }

                                // Runs whenever the call did not fail, whether or not parsing
                                // succeeded; the try also absorbs a null progressDialog.
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }


                        }
                    });


    }


        /**
         * Validates the sender's number and rebuilds the balance, customer type and beneficiary
         * list from the response.
         */
        public void validateMobileNumber(){

        Long nonce = apiClient.generateNonce(12);

        JSONObject jsonObjectParameter = new JSONObject();

        try {
            jsonObjectParameter.put("api", "mtvaliatemobileno");
            jsonObjectParameter.put("uid", userId);
            jsonObjectParameter.put("mno", mobileNumber);
            jsonObjectParameter.put("did", deviceId);
            // The nonce goes into the encrypted payload and, separately encrypted, into the
            // secret-key header, so the server can match the two.
            jsonObjectParameter.put("secretkey", nonce);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The whole JSON parameter object is RSA-encrypted and sent as the single "para" property
        // of the body.
        String para = apiClient.rsaEncrypt(String.valueOf(jsonObjectParameter)).replaceAll("\n", "");
        String secretKey = apiClient.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", "");
        String apiKey = apiClient.rsaEncrypt(deviceId).replaceAll("\n", "");
        JsonObject jsonPara = new JsonObject();
        jsonPara.addProperty("para", para);

        // Reset before the request so that a reload replaces the data instead of appending to it;
        // a failed request leaves both empty.
        remittanceBalance = "";
        beneficiaries.clear();


            // Shows one of the two dialogs according to progressState; dismissDialogs in the
            // callback closes whichever one was shown.
            showProcessingDialog();

        Ion.with(this)
                .load(apiClient.baseUrl + apiClient.apiPath + "/mtvaliatemobileno")
                .setTimeout(apiClient.timeoutMillis)
                .setHeader(apiClient.authTokenHeader, agentCode)
                .setHeader(apiClient.contentTypeHeader, apiClient.jsonMimeType)
                .setHeader(apiClient.secretKeyHeader, secretKey)
                .setHeader(apiClient.apiKeyHeader, apiKey)
                .setJsonObjectBody(jsonPara)
                .asJsonObject().withResponse()

                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        // Closes the progress dialog first, on success and on failure alike.
                        dismissDialogs();
                        if(e != null){
                            e.printStackTrace();
                            Toast.makeText(getActivity(),"Connection Failed",Toast.LENGTH_SHORT).show();
                        }else if(result != null){

                            // When "res" is false, nothing is shown and the balance and list
                            // remain empty.
                            Boolean status = result.getResult().get("res").getAsBoolean();
                            if(status){
                                try{
                                    JsonObject data = result.getResult().get("DATA").getAsJsonObject();
                                    remittanceBalance = data.get("SENDER_AVAILBAL").getAsString();
                                    senderCustType = data.get("SENDER_CUSTTYPE").getAsString();
                                    JsonArray benificiaryArray = data.get("BENEFICIARY_DATA").getAsJsonArray();

                                    balanceText.setText(remittanceBalance);
                                    mobileNumberText.setText(mobileNumber);
                                    for (int j = 0; j < benificiaryArray.size(); j++) {

                                        JsonObject objResult = benificiaryArray.get(j).getAsJsonObject();
                                        // toString on a JsonElement gives its JSON text, so string
                                        // values arrive wrapped in quotes. For example, a name ABC
                                        // becomes "\"ABC\"", and the replace calls below leave
                                        // ABC. BENE_ID and IS_BENEVERIFIED are not stripped, so
                                        // they keep any quotes.
                                        String benificiaryId = objResult.get("BENE_ID").toString();
                                        String beneName = objResult.get("BENE_NAME").toString();
                                        String bankName = objResult.get("BENE_BANKNAME").toString();
                                        String accountNo = objResult.get("BANK_ACCOUNTNO").toString();
                                        String ifscCode = objResult.get("BANKIFSC_CODE").toString();
                                        String isBanficiaryVerified = objResult.get("IS_BENEVERIFIED").toString();
                                        Boolean isOtpBanficiaryVerified = objResult.get("BENE_OTP_VERIFIED").getAsBoolean();

                                        beneName = beneName.replace("\"","");
                                        accountNo = accountNo.replace("\"","");
                                        ifscCode = ifscCode.replace("\"","");
                                        bankName = bankName.replace("\"","");

                                        CardInfo cardInfo = new CardInfo();
                                        cardInfo.setBeneficiaryId(benificiaryId);
                                        cardInfo.setBeneficiaryName(beneName);
                                        cardInfo.setBankName(bankName);
                                        cardInfo.setAccountNumber(accountNo);
                                        cardInfo.setIfscCode(ifscCode);
                                        cardInfo.setVerified(isBanficiaryVerified);
                                        // Every beneficiary loaded here is marked with transfer
                                        // type IMPS, the same type submitTransfer sends.
                                        cardInfo.setTransferType("IMPS");
                                        cardInfo.setOtpVerified(isOtpBanficiaryVerified);
                                        beneficiaries.add(cardInfo);
                                    }

                                        // A new adapter is attached only when the list has
                                        // entries; otherwise only the empty message is shown.
                                        if (beneficiaries.size() != 0 && !beneficiaries.isEmpty()) {

                                            emptyBeneficiaryText.setVisibility(View.GONE);
                                            // The context is cast to FragmentActivity, so the
                                            // fragment must be attached to one when the response
                                            // arrives.
                                            BeneficiaryAdapter beneficiaryAdapter = new BeneficiaryAdapter((FragmentActivity) getContext(), R.layout.money_alert_layout, beneficiaries, getActivity(), MoneyTransferFragment3.this);
                                            beneficiaryList.setAdapter(beneficiaryAdapter);

                                        }else{

                                            emptyBeneficiaryText.setVisibility(View.VISIBLE);


                                        }

                                }catch (Exception e1){
                                    e1.printStackTrace();
                                    // The exception's message is shown to the user as a toast.
                                    Toast.makeText(getActivity(),e1.getMessage(),Toast.LENGTH_SHORT).show();
                                }
                            }

                        }
                    }
                });

    }


        /**
         * Checks the amount against the sender's balance before sending. For example, a balance of
         * 500.00 and an amount of 750 fails (500 < 750) and shows the limit dialog; equal values
         * pass. A non-numeric or empty value throws NumberFormatException, which the caller
         * catches.
         */
        public void startTransfer(){

            if (Double.parseDouble(remittanceBalance) < Double.parseDouble(transferAmount)) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                alertDialog.setTitle("Transcation Limit")
                        .setMessage("Transfer Amount should not exceed more than Remaining Limit")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();


            } else {


                try {
                    // Reached only when the amount does not exceed the balance.
                    submitTransfer();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }



    /**
     * Sends the transfer. A cancel-proof progressDialog stays up until the callback dismisses it.
     */
    public void submitTransfer(){

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("UserId",Context.MODE_PRIVATE);
        String keypub = sharedPreferences.getString("pub","");
        String privateKey = sharedPreferences.getString("private","");

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Processing ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        Uri uri = Uri.parse(apiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "mtaddmoneymransfer")
                .appendQueryParameter("bnm", mobileNumber)
                .appendQueryParameter("mno", mobileNumber)
                .appendQueryParameter("rty", "IMPS")
                .appendQueryParameter("bid", beneficiaryId)
                .appendQueryParameter("ano", accountNumber)
                .appendQueryParameter("bno", accountNumber)
                .appendQueryParameter("bnk", bankName)
                .appendQueryParameter("ifsc", ifscCode)
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("amt", transferAmount)
                .appendQueryParameter("key", senderCustType)
                .appendQueryParameter("lmt", remittanceBalance)
                .appendQueryParameter("ato", agentCode)
                .appendQueryParameter("did", deviceId)
                .appendQueryParameter("PUB", keypub)
                .appendQueryParameter("PRI", privateKey)
                .build();

        String url = uri.toString();

        Long nonce = apiClient.generateNonce(12);
        // The RSA-encrypted nonce is placed in the JSON as "secretkey"; the secret-key header is a
        // separate encryption of the same nonce.
        String para = apiClient.rsaEncrypt(String.valueOf(nonce));
        JSONObject jsonObjectParameter = new JSONObject();

        try {
            jsonObjectParameter.put("api", "mtaddmoneymransfer");
            jsonObjectParameter.put("mno", mobileNumber);
            jsonObjectParameter.put("rty", "IMPS");
            jsonObjectParameter.put("ano", accountNumber);
            jsonObjectParameter.put("bid", beneficiaryId);
            jsonObjectParameter.put("bnm", beneficiaryName);
            jsonObjectParameter.put("bbn", bankName);
            jsonObjectParameter.put("ifsc", ifscCode);
            jsonObjectParameter.put("uid", userId);
            jsonObjectParameter.put("amt", transferAmount);
            jsonObjectParameter.put("kks", senderCustType);
            jsonObjectParameter.put("rmt", remittanceBalance);
            jsonObjectParameter.put("PUB", keypub);
            jsonObjectParameter.put("PRI", privateKey);
            jsonObjectParameter.put("did", deviceId);
            jsonObjectParameter.put("secretkey", para);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String parameterBody = para.replaceAll("\n", "");
        String secretKey = apiClient.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", "");
        String apiKey = apiClient.rsaEncrypt(deviceId).replaceAll("\n", "");
        JsonObject jsonPara = new JsonObject();
        // Unlike validateMobileNumber, the "para" body here carries the JSON parameter text
        // directly, not an encrypted form of it.
        jsonPara.addProperty("para", String.valueOf(jsonObjectParameter));

        Ion.with(getActivity())
                .load(apiClient.baseUrl + apiClient.apiPath + "mtaddmoneymransfer")
                .setTimeout(30000)
                .setHeader(apiClient.authTokenHeader, agentCode)
                .setHeader(apiClient.contentTypeHeader, apiClient.jsonMimeType)
                .setHeader(apiClient.secretKeyHeader, secretKey)
                .setHeader(apiClient.apiKeyHeader, apiKey)
                .setJsonObjectBody(jsonPara)
                .asJsonObject().withResponse()

                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        // progressDialog was created at the start of this method, so it is
                        // non-null here when the request is the latest one.
                        progressDialog.dismiss();
                        if (e != null) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(),"Connection Failed",Toast.LENGTH_SHORT).show();
                            // On connection failure the balance is reloaded, because the
                            // transfer's outcome is unknown.
                            progressState = 0;
                            loadBalance();
                        } else if(result != null) {
                            try {
                                // Success and failure both show the server's "msg" in a dialog
                                // that must be confirmed; OK resets progressState and reloads the
                                // balance, so the displayed balance reflects the result either
                                // way.
                                Boolean status = result.getResult().get("res").getAsBoolean();

                                if(status){

                                    String verificationStatus = result.getResult().get("msg").getAsString();

                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                                    alertDialog.setTitle("Transfer Status")
                                            .setMessage(verificationStatus)
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    progressState = 0;
                                                    loadBalance();
                                                    dialogInterface.dismiss();

                                                }
                                            })
                                            .show();

                                }else{

                                    String verificationStatus = result.getResult().get("msg").getAsString();
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                                    alertDialog.setTitle("Transfer Status")
                                            .setMessage(verificationStatus)
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    progressState = 0;
                                                    loadBalance();
                                                    dialogInterface.dismiss();
                                                }
                                            })
                                            .show();
                                }

                            } catch (Exception e1) {
                                // A response without "res" or "msg" is only logged, and the
                                // progress dialog is already closed.
                                e1.printStackTrace();
                            }
                        }
                    }
                });

    }


    // Alternates between the two progress dialogs depending on progressState
    public void showProcessingDialog() {
        // loadingDialog is cleared first, so in state 0 a new dialog is always created and the
        // earlier reference is dropped. In state 1 a dialog appears only when progressDialog is
        // null; if it is not null, nothing is shown and the state stays 1. Example: state 0 shows
        // loadingDialog and sets 1; the next call shows progressDialog and sets 0.
        loadingDialog = null;

        if (progressState == 0) {
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(getActivity());
                loadingDialog.setMessage("Processing...");
                loadingDialog.setCancelable(true);
                loadingDialog.show();
                progressState = 1;
            }
        } else if (progressState == 1) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Processing...");
                progressDialog.setCancelable(true);
                progressDialog.show();
                progressState = 0;
            }
        }
    }


    /**
     * Closes whichever dialog is showing and nulls it, so that showProcessingDialog in state 1 can
     * create a fresh progressDialog next time.
     */
    public void dismissDialogs() {

        try {

            // A dialog that exists but is not showing is left in its field, which keeps
            // showProcessingDialog's null check in state 1 from creating a new one.
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }catch (Exception e){
            // Any failure while dismissing, for example when the window is no longer attached, is
            // only logged.
            e.printStackTrace();
        }
    }


    }
