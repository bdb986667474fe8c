/*
 * Runs the customer-verification OTP step: the user types the code sent to the mobile number, can
 * request a new one, and on success goes to AddBeneficiaryFragment. The number, rCode and verify
 * request type come from arguments, and the user, token and device ids come from stored prefs.
 * Both requests wrap a JSON payload in an encrypted "para" body and send an encrypted nonce and
 * device id as headers through Ion. The verify click handler opens the progress dialog that
 * verifyOtp's callback dismisses, so progressDialog must be set before verifyOtp is called.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.Distributor.HomeFragment;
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
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyOtpFragment extends android.support.v4.app.Fragment {
    String mobileNumber;
    Button verifyButton;
    Button cancelButton;
    EditText otpField;
    ApiClient apiHelper;
    ProgressDialog progressDialog;
    ArrayList<CardInfo> items = new ArrayList<CardInfo>();
    /**
     * Sent as "req" only when verifying; resendOtp always sends "CUSTVERIFICATION" instead.
     */
    String requestFor;
    /**
     * Starts from the "rCode" argument and is sent as "rcd" on verify. If that argument is absent
     * it is null, and org.json then leaves "rcd" out of the payload.
     */
    String rCode;
    String userId;
    String deviceId;
    Button resendButton;
    SwipeRefreshLayout refreshLayout;
    String ato;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fragment__verify__otp, container, false);
        otpField = (EditText) v.findViewById(R.id.enter_otp);
        verifyButton = (Button) v.findViewById(R.id.verify_now);
        cancelButton = (Button) v.findViewById(R.id.cancel);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        TextView refreshText = (TextView) v.findViewById(R.id.refreshText);
        resendButton = (Button) v.findViewById(R.id.resend_otp);
        apiHelper = new ApiClient(getContext());

        // These reads are not in a try, so the fragment must be created with arguments; a null
        // bundle throws out of onCreateView. Absent keys give null fields.
        Bundle arguments = getArguments();
        mobileNumber = arguments.getString("number");
        rCode = arguments.getString("rCode");
        requestFor = arguments.getString("requestFor");
        // Missing prefs read as empty strings, so without a stored login the requests send empty
        // uid, token and device values rather than null.
        SharedPreferences userIdfo = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = userIdfo.getString("UID", "");
        ato = userIdfo.getString("ATO", "");
        deviceId = userIdfo.getString("DID", "");


        try {
            // Balance failures are only logged, so the OTP screen still loads.
            new BalanceLoader(getActivity(), v, userId, ato, deviceId).refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String otpEntered = otpField.getText().toString();
                // The network is checked before the field, so offline always yields the connection
                // toast, even with an empty field.
                if (apiHelper.isNetworkAvailable()) {
                    if (!otpEntered.isEmpty()) {
                        progressDialog = apiHelper.showProcessingDialog();
                        try {
                            verifyOtp(otpEntered);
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
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                otpField.setText("");
                refreshLayout.setRefreshing(false);
            }
        });
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets and clears the refreshing flag in the same call; as with a pull, the only
                // lasting effect is the cleared OTP field.
                refreshLayout.setRefreshing(true);
                otpField.setText("");
                refreshLayout.setRefreshing(false);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops back to and including the entry named after HomeFragment, if one exists,
                // then shows a new MoneyTransferFragment2 with no arguments. This replacement is
                // not added to the back stack.
                getFragmentManager().popBackStack(HomeFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                MoneyTransferFragment2 moneyTransferFragment2 = new MoneyTransferFragment2();
                android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, moneyTransferFragment2);
                transaction.commit();

            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the verify button, this has no network check. Offline, the request fails
                // and the callback dismisses the dialog and only logs the error.
                resendOtp();
            }
        });
        return v;
    }

    /**
     * Resends the OTP with the fixed request type "CUSTVERIFICATION". As in ResendOtpFragment, a
     * successful response's "Rcode" replaces rCode, so verifyOtp sends the latest one.
     */
    public void resendOtp() {

        // The field is shared with verifyOtp's callback. Both callbacks read it when they
        // complete, so whichever dialog was stored last is the one they dismiss.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Processing...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
        Uri api = Uri.parse(ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "mtdoResendOTP")
                .appendQueryParameter("mno", mobileNumber)
                .appendQueryParameter("rno", "")
                .appendQueryParameter("ATO", ato)
                .appendQueryParameter("did", deviceId)
                .build();
        String url = api.toString();
        // A new nonce for each request. It goes into the payload as "secretkey" and is also sent,
        // encrypted on its own, in the secret-key header.
        Long secretKey = apiHelper.generateNonce(12);
        JSONObject finalData = new JSONObject();
        try {
            finalData.put("api", "mtdoResendOTP");
            finalData.put("mno", mobileNumber);
            finalData.put("req", "CUSTVERIFICATION");
            finalData.put("did", deviceId);
            finalData.put("secretkey", secretKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The payload is serialized with toString(), encrypted, and stripped of newlines. The
        // nonce and device id are encrypted separately for the secret-key and API-key headers,
        // while ato goes in the auth-token header as read.
        String encryptedpara = apiHelper.rsaEncrypt("" + finalData).replaceAll("\n", "");
        final String encryptedkey = apiHelper.rsaEncrypt("" + secretKey).replaceAll("\n", "");
        String encryptedDid = apiHelper.rsaEncrypt(deviceId).replaceAll("\n", "");
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("para", encryptedpara);
        com.koushikdutta.ion.builder.Builders.Any.F request = Ion.with(getActivity())
                .load(ApiClient.baseUrl + ApiClient.apiPath + "mtdoResendOTP")
                .setTimeout(ApiClient.timeoutMillis)
                .setHeader(ApiClient.authTokenHeader, ato)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, encryptedkey).setHeader(ApiClient.apiKeyHeader, encryptedDid)
                .setJsonObjectBody(json);
        request.asJsonObject().withResponse().setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
            @Override
            public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {
                // The dialog is dismissed on every path. A reply after the user left is ignored.
                // Both outcomes show the server's "msg" in a non-cancelable dialog.
                progressDialog.dismiss();
                if (!isAdded()) return;
                if (e != null) {
                    e.printStackTrace();
                } else if (result != null) {
                    try {
                        // A string "true" also counts as success, because Gson parses non-boolean
                        // primitives with Boolean.parseBoolean, while "res": 1 gives false. A
                        // missing "res" or "msg" throws, and the catch shows the exception message
                        // instead.
                        if (result.getResult().get("res").getAsBoolean()) {
                            String msg = result.getResult().get("msg").getAsString();
                            rCode = result.getResult().get("Rcode").getAsString();
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("OTP Status")
                                    .setMessage(msg)
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            String msg = result.getResult().get("msg").getAsString();
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("OTP Status")
                                    .setMessage(msg)
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    } catch (Exception ed) {
                        ed.printStackTrace();
                        Toast.makeText(getActivity(), ed.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    /**
     * Sends the typed code, rCode as "rcd", requestFor as "req", the number, the user and device
     * ids and a nonce inside the encrypted "para" body. It opens no progress dialog of its own.
     */
    public void verifyOtp(final String otpEntered) {
        Uri api = Uri.parse(ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "mtotcverification")
                .appendQueryParameter("mno", mobileNumber)
                .appendQueryParameter("req", "CUSTVERIFICATION")
                .appendQueryParameter("otc", otpEntered)
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("ato", ato)
                .appendQueryParameter("did", deviceId)
                .build();
        String url = api.toString();

        Long secretKey = apiHelper.generateNonce(12);
        JSONObject finalData = new JSONObject();
        try {

            finalData.put("api", "mtotcverification");
            finalData.put("mno", mobileNumber);
            finalData.put("rcd", rCode);
            finalData.put("req", requestFor);
            finalData.put("otc", otpEntered);
            finalData.put("uid", userId);
            finalData.put("did", deviceId);
            finalData.put("secretkey", secretKey);

        } catch (JSONException e) {

            e.printStackTrace();
        }
        String encryptedpara = apiHelper.rsaEncrypt("" + finalData).replaceAll("\n", "");
        final String encryptedkey = apiHelper.rsaEncrypt("" + secretKey).replaceAll("\n", "");
        String encryptedDid = apiHelper.rsaEncrypt(deviceId).replaceAll("\n", "");
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("para", encryptedpara);
        com.koushikdutta.ion.builder.Builders.Any.F request = Ion.with(getActivity())
                .load(ApiClient.baseUrl + ApiClient.apiPath + "/mtotcverification")
                .setTimeout(ApiClient.timeoutMillis)
                .setHeader(ApiClient.authTokenHeader, ato)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, encryptedkey).setHeader(ApiClient.apiKeyHeader, encryptedDid)
                .setJsonObjectBody(json);
        request.asJsonObject().withResponse().setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
            @Override
            public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {
                // The dialog dismissed here was shown by the verify click handler. A reply after
                // the user left is ignored.
                apiHelper.dismissDialog(progressDialog);
                if (!isAdded()) return;
                if (e != null) {
                    e.printStackTrace();
                } else if (result != null) {
                    try {
                        // Read before logging, so a response without "res" throws here and goes
                        // straight to the toast without being logged.
                        Boolean isSuccess = result.getResult().get("res").getAsBoolean();
                        Log.e("Print ResTwo", result.getResult().toString());
                        if (isSuccess) {
                            String msg = result.getResult().get("msg").getAsString();
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                            // The used code is cleared before the screen is replaced.
                            otpField.setText("");
                            VerifyOtpFragment verifyOtpFragment = new VerifyOtpFragment();
                            Bundle args = new Bundle();
                            args.putString("number", mobileNumber);
                            // Unwinds through the MoneyTransferFragment2 entry, then shows
                            // AddBeneficiaryFragment with only the number. Unlike
                            // ResendOtpFragment's success path, this replacement is not pushed
                            // onto the back stack.
                            getFragmentManager().popBackStack(MoneyTransferFragment2.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            AddBeneficiaryFragment addBeneficiaryFragment = new AddBeneficiaryFragment();
                            android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            addBeneficiaryFragment.setArguments(args);
                            transaction.replace(R.id.fragment_container, addBeneficiaryFragment);
                            transaction.commit();

                        } else {
                            // On failure the typed code stays in the field, so the user can
                            // correct it or request a resend.
                            String msg = result.getResult().get("msg").getAsString();
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

                        }
                    } catch (Exception ed) {
                        ed.printStackTrace();
                        Toast.makeText(getActivity(), ed.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }
}
