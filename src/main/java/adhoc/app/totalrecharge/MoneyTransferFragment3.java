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
import android.support.v4.b.m;
import android.support.v4.b.n;
import android.support.v4.b.y;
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

import com.b.a.b.f;
import com.b.b.h_2;
import com.b.b.t;
import com.google.a.g;
import com.google.a.l;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MoneyTransferFragment3 extends m {


    View rootView;
    ListView beneficiaryList;
    SwipeRefreshLayout swipeRefresh;
    String userId, agentCode, userName, deviceId;
    TextView mobileNumberText, balanceText, emptyBeneficiaryText;
    Button addBeneficiaryButton;
    ApiClient apiClient;
    ProgressDialog progressDialog,loadingDialog;
    String mobileNumber,remittanceBalance,referenceNo;
    String senderCustType,transferAmount,accountNumber,bankName,beneficiaryId,beneficiaryName,ifscCode,serviceCharge,receiveAmount;

    int progressState=0,counter=0,totalCount=0;
    ArrayList<CardInfo> beneficiaries = new ArrayList<>();


    @Override
    public View a(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_fragment__new__money__transfer, container, false);
            beneficiaryList = (ListView) rootView.findViewById(R.id.benificiaryList);
            mobileNumberText = (TextView) rootView.findViewById(R.id.nums);
            balanceText = (TextView) rootView.findViewById(R.id.availBal);
            emptyBeneficiaryText = (TextView) rootView.findViewById(R.id.emptyBenificaiary);
            emptyBeneficiaryText.setVisibility(View.GONE);
            addBeneficiaryButton = (Button) rootView.findViewById(R.id.add_benificiary);
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
            apiClient = new ApiClient(j() );


            SharedPreferences sharedPreferences = j().getSharedPreferences("UserId",Context.MODE_PRIVATE);

            userId = sharedPreferences.getString("UID","");
            agentCode = sharedPreferences.getString("ATO","");
            userName = sharedPreferences.getString("UNM","");
            deviceId = sharedPreferences.getString("DID","");

            TextView refreshText = (TextView)rootView.findViewById(R.id.refreshText);

            Bundle bundle = i();
            String refreshFlag = bundle.getString("verify");
            remittanceBalance = bundle.getString("remitanceBalance");
            mobileNumber = bundle.getString("number");
            referenceNo = bundle.getString("rno");
            mobileNumberText.setText(mobileNumber);
            totalCount = (int) bundle.getInt("counts");
            if (bundle.containsKey("count")) {
                progressState = (int) bundle.getInt("count");
            }
            if (bundle.containsKey("userData")) {
                senderCustType = bundle.getString("senderCustType");
                balanceText.setText(remittanceBalance);
                mobileNumberText.setText(mobileNumber);

            }

            try{
                validateMobileNumber();
            }catch (Exception e){
                e.printStackTrace();
            }

            try{
                fetchBeneficiaries();
            }catch (Exception e){
                e.printStackTrace();
            }


            beneficiaryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
            });

            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.b() {
                @Override
                public void a() {
                    swipeRefresh.setRefreshing(false);
                    progressState = 0;
                    fetchBeneficiaries();
                }
            });

            refreshText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    swipeRefresh.setRefreshing(true);
                    progressState = 0;
                        fetchBeneficiaries();
                    swipeRefresh.setRefreshing(false);
                }
            });

            addBeneficiaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    m fragment = new AddBeneficiaryFragment();
                    Bundle args = new Bundle();
                    args.putString("number",mobileNumber);
                    args.putString("rno",referenceNo);
                    args.putSerializable("userData",beneficiaries);
                    args.putString("remitanceBalance",remittanceBalance);
                    args.putString("senderCustType",senderCustType);
                    fragment = new AddBeneficiaryFragment();
                    y transaction = m().a();
                    fragment.g(args);
                    transaction.b(R.id.fragment_container, fragment);
                    transaction.a(MoneyTransferFragment3.class.getSimpleName());
                    transaction.a((String) null);
                    transaction.b();
                }
            });

            rootView.setFocusableInTouchMode(true);
            rootView.requestFocus();
            rootView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        m().a(MoneyTransferFragment2.class.getSimpleName(),1);
                        MoneyTransferFragment2 mt3 = new MoneyTransferFragment2();
                        y transaction=m().a();
                        transaction.b(R.id.fragment_container, mt3);
                        transaction.b();
                        return true;
                    }
                    return false;
                }
            });
            }

    return rootView;
    }



    public void fetchBeneficiaries() {

        if(apiClient.isConnected()){

            try {
                BalanceLoader balanceLoader = new BalanceLoader(k(), rootView, userId, agentCode, deviceId);
                balanceLoader.refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            Toast.makeText(k(),"Please check Internet Connection",Toast.LENGTH_SHORT).show();
        }
    }



    public void showUnverifiedDialog(final String beneficiaryId){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(k());

        alertDialog.setTitle("Benificiary Summary...")
                .setMessage("Benificiary is not verified. Please verify your benificiary.")
                .setCancelable(false)
                .setPositiveButton("Verify Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            m fragment = null;
                            m().a(MoneyTransferFragment2.class.getSimpleName(),1);
                            Bundle args = new Bundle();
                            args.putString("number", mobileNumber);
                            args.putString("request","BENVERIFICATION");
                            args.putString("verifyBen","verify");
                            args.putString("benificiaryId",beneficiaryId);
                            fragment = new ResendOtpFragment();
                            y transaction = m().a();
                            fragment.g(args);
                            transaction.b(R.id.fragment_container, fragment);
                            transaction.b();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }




    public void openBeneficiaryDetail(String beneficiaryName,String beneficiaryCode){

        m fragment = null;
        fragment = new MoneyTransferFragment3();
        Bundle args = new Bundle();
        args.putString("number", mobileNumber);
        args.putString("rno", "");
        args.putString("benCode",beneficiaryCode);
        args.putSerializable("userData",beneficiaries);
        args.putString("remitanceBalance",remittanceBalance);
        args.putString("senderCustType",senderCustType);
        fragment = new OtpFragment();
        y transaction = m().a();
        fragment.g(args);
        transaction.b(R.id.fragment_container, fragment);
        transaction.a(MoneyTransferFragment3.class.getSimpleName());
        transaction.b();

    }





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
            Long nonce = apiClient.generateNonce(12);
            String secretKey = apiClient.encode(String.valueOf(nonce)).replaceAll("\n", "");
            String apiKey = apiClient.encode(deviceId).replaceAll("\n", "");




            h_2.a(k())
                    .b(apiClient.baseUrl + apiClient.apiPath + "getmtcharge/" + userId + "/" + transferAmount + "/" + nonce)
                    .b(apiClient.timeoutMillis)
                    .b(apiClient.authTokenHeader, agentCode)
                    .b(apiClient.contentTypeHeader, apiClient.jsonMimeType)
                    .b(apiClient.secretKeyHeader, secretKey)
                    .b(apiClient.apiKeyHeader, apiKey)
                    .a().l()

                    .a(new f<t<l>>() {
                        @Override
                        public void a(Exception e, t<l> result) {
                            apiClient.dismissProgress(progressDialog);

                            if (e != null) {
                                e.printStackTrace();
                            } else {
                                if (result != null) {

                                try {

                                    g jsonArray = result.b().a("DS").l().a("LST").m();
                                    for (int j = 0; j < jsonArray.a(); j++) {
                                        l objResult = jsonArray.a(j).l();

                                        String status = objResult.a("CVL").c();
                                        serviceCharge = objResult.a("COM").c();
                                        receiveAmount = objResult.a("VAL").c();
                                    }

                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(k());

                                    alertDialog.setTitle("Money Transfer Summary")
                                            .setMessage(" Transfer Amount " + MoneyTransferFragment3.this.transferAmount + "\n Service Charge " + serviceCharge + "\n To Receive " + receiveAmount)
                                            .setCancelable(false)
                                            .setPositiveButton("Pay Now", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    try{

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

                                try {
                                    progressDialog.dismiss();
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }


                        }
                    });


    }


        public void validateMobileNumber(){

        Long nonce = apiClient.generateNonce(12);

        JSONObject jsonObjectParameter = new JSONObject();

        try {
            jsonObjectParameter.put("api", "mtvaliatemobileno");
            jsonObjectParameter.put("uid", userId);
            jsonObjectParameter.put("mno", mobileNumber);
            jsonObjectParameter.put("did", deviceId);
            jsonObjectParameter.put("secretkey", nonce);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String para = apiClient.encode(String.valueOf(jsonObjectParameter)).replaceAll("\n", "");
        String secretKey = apiClient.encode(String.valueOf(nonce)).replaceAll("\n", "");
        String apiKey = apiClient.encode(deviceId).replaceAll("\n", "");
        l jsonPara = new l();
        jsonPara.a("para", para);

        remittanceBalance = "";
        beneficiaries.clear();


            showProcessingDialog();

        h_2.a(this)
                .b(apiClient.baseUrl + apiClient.apiPath + "/mtvaliatemobileno")
                .b(apiClient.timeoutMillis)
                .b(apiClient.authTokenHeader, agentCode)
                .b(apiClient.contentTypeHeader, apiClient.jsonMimeType)
                .b(apiClient.secretKeyHeader, secretKey)
                .b(apiClient.apiKeyHeader, apiKey)
                .b(jsonPara)
                .a().l()

                .a(new f<t<l>>() {
                    @Override
                    public void a(Exception e, t<l> result) {
                        dismissDialogs();
                        if(e != null){
                            e.printStackTrace();
                            Toast.makeText(k(),"Connection Failed",Toast.LENGTH_SHORT).show();
                        }else if(result != null){

                            Boolean status = Boolean.valueOf(result.b().a("res").g());
                            if(status){
                                try{
                                    l re = result.b().a("DATA").l();
                                    remittanceBalance = re.a("SENDER_AVAILBAL").c();
                                    senderCustType = re.a("SENDER_CUSTTYPE").c();
                                    g benificiaryArray = re.a("BENEFICIARY_DATA").m();

                                    balanceText.setText(remittanceBalance);
                                    mobileNumberText.setText(mobileNumber);
                                    for (int j = 0; j < benificiaryArray.a(); j++) {

                                        l objResult = benificiaryArray.a(j).l();
                                        String benificiaryId = objResult.a("BENE_ID").toString();
                                        String beseName = objResult.a("BENE_NAME").toString();
                                        String bankName = objResult.a("BENE_BANKNAME").toString();
                                        String accountNo = objResult.a("BANK_ACCOUNTNO").toString();
                                        String ifscCode = objResult.a("BANKIFSC_CODE").toString();
                                        String isBanficiaryVerified = objResult.a("IS_BENEVERIFIED").toString();
                                        Boolean isOtpBanficiaryVerified = objResult.a("BENE_OTP_VERIFIED").g();

                                        beseName = beseName.replace("\"","");
                                        accountNo = accountNo.replace("\"","");
                                        ifscCode = ifscCode.replace("\"","");
                                        bankName = bankName.replace("\"","");

                                        CardInfo cardInfo = new CardInfo();
                                        cardInfo.setBeneficiaryId(benificiaryId);
                                        cardInfo.setBeneficiaryName(beseName);
                                        cardInfo.setBankName(bankName);
                                        cardInfo.setAccountNumber(accountNo);
                                        cardInfo.setIfscCode(ifscCode);
                                        cardInfo.setVerified(isBanficiaryVerified);
                                        cardInfo.setTransferType("IMPS");
                                        cardInfo.setOtpVerified(isOtpBanficiaryVerified);
                                        beneficiaries.add(cardInfo);
                                    }

                                        if (beneficiaries.size() != 0 && !beneficiaries.isEmpty()) {

                                            emptyBeneficiaryText.setVisibility(View.GONE);
                                            BeneficiaryAdapter beneficiaryAdapter = new BeneficiaryAdapter((n) j(), R.layout.money_alert_layout, beneficiaries, k(), MoneyTransferFragment3.this);
                                            beneficiaryList.setAdapter(beneficiaryAdapter);

                                        }else{

                                            emptyBeneficiaryText.setVisibility(View.VISIBLE);


                                        }

                                }catch (Exception e1){
                                    e1.printStackTrace();
                                    Toast.makeText(k(),e1.getMessage(),Toast.LENGTH_SHORT).show();
                                }
                            }

                        }
                    }
                });

    }


        public void startTransfer(){

            if (Double.parseDouble(remittanceBalance) < Double.parseDouble(transferAmount)) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(k());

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
                    submitTransfer();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }



    public void submitTransfer(){

        SharedPreferences sharedPreferences = k().getSharedPreferences("UserId",Context.MODE_PRIVATE);
        String keypub = sharedPreferences.getString("pub","");
        String privateKey = sharedPreferences.getString("private","");

        progressDialog = new ProgressDialog(k());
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
        String para = apiClient.encode(String.valueOf(nonce));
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
        String secretKey = apiClient.encode(String.valueOf(nonce)).replaceAll("\n", "");
        String apiKey = apiClient.encode(deviceId).replaceAll("\n", "");
        l jsonPara = new l();
        jsonPara.a("para", String.valueOf(jsonObjectParameter));

        h_2.a(k())
                .b(apiClient.baseUrl + apiClient.apiPath + "mtaddmoneymransfer")
                .b(30000)
                .b(apiClient.authTokenHeader, agentCode)
                .b(apiClient.contentTypeHeader, apiClient.jsonMimeType)
                .b(apiClient.secretKeyHeader, secretKey)
                .b(apiClient.apiKeyHeader, apiKey)
                .b(jsonPara)
                .a().l()

                .a(new f<t<l>>() {
                    @Override
                    public void a(Exception e, t<l> result) {
                        progressDialog.dismiss();
                        if (e != null) {
                            e.printStackTrace();
                            progressState = 0;
                            fetchBeneficiaries();
                        } else if(result != null) {
                            try {
                                Boolean status = Boolean.valueOf(result.b().a("res").g());

                                if(status){

                                    String verificationStatus = result.b().a("msg").c();

                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(k());

                                    alertDialog.setTitle("Transfer Status")
                                            .setMessage(verificationStatus)
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    progressState = 0;
                                                    fetchBeneficiaries();
                                                    dialogInterface.dismiss();

                                                }
                                            })
                                            .show();

                                }else{

                                    String verificationStatus = result.b().a("msg").c();
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(k());

                                    alertDialog.setTitle("Transfer Status")
                                            .setMessage(verificationStatus)
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    progressState = 0;
                                                    fetchBeneficiaries();
                                                    dialogInterface.dismiss();
                                                }
                                            })
                                            .show();
                                }

                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });

    }


    // Alternates between the two progress dialogs depending on progressState
    public void showProcessingDialog() {
        loadingDialog = null;

        if (progressState == 0) {
            if (loadingDialog == null) {
                loadingDialog = new ProgressDialog(k());
                loadingDialog.setMessage("Processing...");
                loadingDialog.setCancelable(true);
                loadingDialog.show();
                progressState = 1;
            }
        } else if (progressState == 1) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(k());
                progressDialog.setMessage("Processing...");
                progressDialog.setCancelable(true);
                progressDialog.show();
                progressState = 0;
            }
        }
    }


    public void dismissDialogs() {

        try {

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
            e.printStackTrace();
        }
    }


    }
