/*
 * Asks the server for an OTP to delete a beneficiary, then sends the code the user types to remove
 * that beneficiary. On opening, the fragment reads the beneficiary and sender details from its
 * arguments and the credentials from preferences. It then refreshes the balance and requests an
 * OTP straight away. A successful OTP request stores the server's "Rcode" in rcode, which
 * removeBeneficiary later sends as "rcd". Both calls post an RSA-encrypted JSON payload through
 * Ion and return to MoneyTransferFragment3.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;
import adhoc.app.totalrecharge.api.CardInfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_verify__remove__benificiary__otp, container,false);

        otpInput =(EditText) rootView.findViewById(R.id.enter_otp);
        verifyButton =(Button) rootView.findViewById(R.id.verify_now);
        cancelButton =(Button) rootView.findViewById(R.id.cancel);

        swipeRefresh =(SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        final TextView refreshText =(TextView) rootView.findViewById(R.id.refreshText);
        resendButton =(Button) rootView.findViewById(R.id.resend_otp);

        apiHelper =new ApiClient(getContext());

        // The fragment must be created with an arguments bundle. Without one, args is null and the
        // next line throws. The "remitanceBalance" key is read with that exact spelling, and the
        // success path writes it back under the same key.
        Bundle args = getArguments();
        mobileNumber = args.getString("number");
        retailerNo = args.getString("rno");
        beneficiaryCode = args.getString("benCode");
        userData =(ArrayList<CardInfo>) args.getSerializable("userData");
        senderCustType = args.getString("senderCustType");
        remittanceBalance = args.getString("remitanceBalance");

        SharedPreferences shared = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);

        userId =shared.getString("UID", "");
        authToken =shared.getString("ATO", "");
        deviceId =shared.getString("DID", "");

        // The balance refresh is wrapped on its own so that a failure there does not stop the OTP
        // request below.
        try {
            BalanceLoader loadBalance =new BalanceLoader(getActivity(), rootView, userId, authToken, deviceId);
            loadBalance.refresh();

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The first OTP is requested as soon as the view is built, so the user does not have
            // to tap resend. If the call throws before it reaches Ion, the exception message is
            // shown as a toast.
            resendOtp();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String otp = otpInput.getText().toString();

                if(apiHelper.isNetworkAvailable()) {

                    // An empty code is rejected on the device. Any non-empty text is sent as
                    // typed, with no length or digit check.
                    if (!otp.isEmpty()) {

                        // progressDialog holds one dialog at a time. Whichever response callback
                        // arrives next dismisses the dialog stored here when it runs.
                        progressDialog = apiHelper.showWaitDialog();

                        try {
                            removeBeneficiary(otp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Please enter OTP", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Swiping only clears the typed code and stops the indicator. No request is sent.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                otpInput.setText("");
                swipeRefresh.setRefreshing(false);
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otpInput.setText("");
                swipeRefresh.setRefreshing(false);
            }
        });

        // Cancelling pops the back stack up to and including the entry named after
        // MoneyTransferFragment2. It then pushes MoneyTransferFragment3 under its own class name.
        // Only "number" and "rno" are passed, unlike the success path in removeBeneficiary, which
        // also passes the sender data.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment fm = new OtpFragment();

                Bundle bundle = new Bundle();
                bundle.putString("number", mobileNumber);
                bundle.putString("rno", retailerNo);

                getFragmentManager().popBackStack(MoneyTransferFragment2.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                Fragment fragment = new MoneyTransferFragment3();

                FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
                fragment.setArguments(bundle);
                fragTransaction.replace(R.id.fragment_container, fragment);
                fragTransaction.addToBackStack(MoneyTransferFragment3.class.getSimpleName());
                fragTransaction.commit();
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendOtp();
            }
        });

        return rootView;
    }

    /**
     * Shows a processing dialog and posts a "BENDELETE" resend request for mobileNumber. The nonce
     * is sent three ways: inside the payload as "secretkey", encrypted in the secret-key header,
     * and the device id encrypted in the api-key header. On success only rcode is updated and no
     * message is shown. On failure the server's "msg" appears in a non-cancelable dialog.
     */
    public void resendOtp() {
        progressDialog = apiHelper.showProcessingDialog();

        Long nonce = ApiClient.generateNonce(12);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api", "mtdoResendOTP");
            jsonObject.put("mno", mobileNumber);
            jsonObject.put("req","BENDELETE");
            jsonObject.put("did", deviceId);
            // If put throws, the error is only logged and whatever was already added is still
            // encrypted and sent below.
            jsonObject.put("secretkey", nonce);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String object = String.valueOf(jsonObject);
        // rsaEncrypt output is stripped of line breaks before use, since header values cannot
        // contain them. The same is done for the two header values below.
        String encryptedPara = apiHelper.rsaEncrypt(object).replaceAll("\n", "");

        String iSecretKey = apiHelper.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", "");
        String iDeviceID = apiHelper.rsaEncrypt(deviceId).replaceAll("\n", "");

        // The encrypted payload is the only body field, wrapped as {"para": ...}.
        com.google.gson.JsonObject loadBen =new com.google.gson.JsonObject();
        loadBen.addProperty("para", encryptedPara);

        com.koushikdutta.ion.Ion.with(getActivity())
                .load(ApiClient.baseUrl + ApiClient.apiPath + "mtdoResendOTP").setHeader(ApiClient.authTokenHeader, authToken)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, iSecretKey)
                .setHeader(ApiClient.apiKeyHeader, iDeviceID)
                .setJsonObjectBody(loadBen)
                .asJsonObject()
                .withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {

                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {

                        // The dialog is dismissed before the result is inspected, so it also
                        // closes on transport errors, which are only logged.
                        apiHelper.dismissDialog(progressDialog);

                        String msg;

                        if (e != null) {
                            e.printStackTrace();
                            return;
                        } else if (result != null) {

                            try {
                                // A body without "res" or "msg" makes get() return null, and the
                                // call on it throws. That exception is caught below and its
                                // message is shown as a toast.
                                Boolean res = result.getResult().get("res").getAsBoolean();
                                if(res) {
                                    msg = result.getResult().get("msg").getAsString();
                                    // rcode is replaced on every successful resend, so
                                    // verification always sends the code from the latest OTP
                                    // request.
                                    rcode = result.getResult().get("Rcode").getAsString();
                                } else {
                                    msg = result.getResult().get("msg").getAsString();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("OTP Status")
                                            .setMessage(msg)
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                }

                            } catch (Exception e1) {
                                e1.printStackTrace();
                                Toast.makeText(getActivity(), e1.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Posts the typed code together with rcode, the beneficiary id, the user id and the device id.
     * The request has the ApiClient timeout set, and the response is handled like a resend. If no
     * resend has succeeded yet, rcode is null, and org.json's put drops a null value, so "rcd" is
     * left out of the payload.
     */
    public void removeBeneficiary(String userOtp) {

        Long nonce = ApiClient.generateNonce(12);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api", "mtRemoveBeneficiary");
            jsonObject.put("mno", mobileNumber);
            jsonObject.put("rcd", rcode);
            jsonObject.put("otc", userOtp);
            jsonObject.put("bid",beneficiaryCode);
            jsonObject.put("uid",userId);
            jsonObject.put("did", deviceId);
            jsonObject.put("secretkey", nonce);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String object = String.valueOf(jsonObject);
        String encryptedPara = apiHelper.rsaEncrypt(object).replaceAll("\n", "");

        String iSecretKey = apiHelper.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", "");
        String iDeviceID = apiHelper.rsaEncrypt(deviceId).replaceAll("\n", "");

        com.google.gson.JsonObject loadOtp =new com.google.gson.JsonObject();
        loadOtp.addProperty("para", encryptedPara);

        // Unlike resendOtp, this URL has "/" between apiPath and the endpoint, and it sets an
        // explicit timeout.
        com.koushikdutta.ion.Ion.with(getActivity())
                .load(ApiClient.baseUrl + ApiClient.apiPath +"/"+ "mtRemoveBeneficiary")
                .setTimeout(ApiClient.timeoutMillis)
                .setHeader(ApiClient.authTokenHeader, authToken)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, iSecretKey)
                .setHeader(ApiClient.apiKeyHeader, iDeviceID)
                .setJsonObjectBody(loadOtp)
                .asJsonObject()
                .withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {

                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {

                        apiHelper.dismissDialog(progressDialog);

                        String msg;

                        if (e != null) {
                            e.printStackTrace();
                            return;
                        } else if (result != null) {

                            try {
                                Boolean res = result.getResult().get("res").getAsBoolean();

                                // On success the code field is cleared and MoneyTransferFragment3
                                // replaces this fragment, receiving the mobile number, retailer
                                // number, userData list, remittance balance and sender type. On a
                                // "res" of false only the server's message is shown and the user
                                // stays on this screen.
                                if(res) {
                                    msg = result.getResult().get("msg").getAsString();
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

                                    otpInput.setText("");

                                    Fragment fm = new OtpFragment();

                                    Bundle bundle = new Bundle();

                                    bundle.putString("number", mobileNumber);
                                    bundle.putString("rno", retailerNo);
                                    bundle.putSerializable("userData", userData);
                                    bundle.putString("remitanceBalance", remittanceBalance);
                                    bundle.putString("senderCustType", senderCustType);

                                    Fragment fragment = new MoneyTransferFragment3();

                                    FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
                                    fragment.setArguments(bundle);
                                    fragTransaction.replace(R.id.fragment_container, fragment);
                                    // This transaction is added to the back stack without a name,
                                    // unlike the cancel path, which names its entry.
                                    fragTransaction.addToBackStack(null);
                                    fragTransaction.commit();

                                } else {
                                    msg = result.getResult().get("msg").getAsString();
                                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                }

                            } catch (Exception e1) {
                                e1.printStackTrace();
                                Toast.makeText(getActivity(), e1.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    EditText otpInput;
    Button verifyButton;
    Button cancelButton;
    Button resendButton;

    String mobileNumber;
    String retailerNo;
    /**
     * Empty until a resend succeeds. It is filled by resendOtp's callback and read by
     * removeBeneficiary.
     */
    String rcode;
    String beneficiaryCode;

    /**
     * Initialised empty, then replaced by the argument list in onCreateView, which is null if the
     * bundle has no "userData" key.
     */
    ArrayList<CardInfo> userData = new ArrayList<>();
    String senderCustType;
    String remittanceBalance;

    ProgressDialog progressDialog;

    String deviceId;
    String userId;
    String authToken;

    ApiClient apiHelper;
    SwipeRefreshLayout swipeRefresh;
}
