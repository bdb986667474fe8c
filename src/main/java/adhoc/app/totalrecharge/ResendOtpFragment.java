/*
 * Drives the OTP step for a money-transfer beneficiary: the user enters a code, can ask for it
 * again, and on success moves on to MoneyTransferFragment3. Arguments supply the mobile number,
 * beneficiary id, request type and optionally a starting rCode, and stored prefs supply the user,
 * token and device ids. resendOtp and verifyOtp each build a JSON payload, pass it through
 * apiHelper.rsaEncrypt and POST it with Ion as {"para": ...}. A successful resend refreshes rCode,
 * which verifyOtp then sends as "rcd". When a "verifyBen" argument is present, one resend fires as
 * soon as the view is created.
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
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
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

public class ResendOtpFragment extends android.support.v4.app.Fragment {
    String mobileNumber;
    Button verifyButton;
    Button cancelButton;
    EditText otpField;
    /**
     * Sent as "bid" only by verifyOtp; the resend payload does not carry it.
     */
    String beneficiaryId;
    ApiClient apiHelper;
    ProgressDialog progressDialog;
    ArrayList<CardInfo> items = new ArrayList<CardInfo>();
    /**
     * Sent as "rcd" when verifying. It stays null until set by the "rCode" argument or a
     * successful resend, and org.json drops a key put with a null value, so a null rCode means no
     * "rcd" field at all.
     */
    String rCode;
    Button resendButton;
    SwipeRefreshLayout refreshLayout;
    String deviceId;
    String userId;
    String ato;
    /**
     * Forwarded unchanged as "req" in both the resend and the verify payloads.
     */
    String requestType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fragment__verify__benificiary__otp, container, false);
        otpField = (EditText) v.findViewById(R.id.enter_otp);
        verifyButton = (Button) v.findViewById(R.id.verify_now);
        cancelButton = (Button) v.findViewById(R.id.cancel);
        resendButton = (Button) v.findViewById(R.id.resend_otp);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        TextView refreshText = (TextView) v.findViewById(R.id.refreshText);
        apiHelper = new ApiClient(getContext());
        // The argument and prefs reads share one try. If getArguments() returns null, the first
        // read throws and the prefs are never read, so userId, ato and deviceId stay null for the
        // balance load and for later requests. The error text is shown as a toast.
        try {
            Bundle arguments = getArguments();
            mobileNumber = arguments.getString("number");
            beneficiaryId = arguments.getString("benificiaryId");
            requestType = arguments.getString("request");
            if (arguments.containsKey("rCode")) {
                rCode = arguments.getString("rCode");
            }
            SharedPreferences userIdfo = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
            userId = userIdfo.getString("UID", "");
            ato = userIdfo.getString("ATO", "");
            deviceId = userIdfo.getString("DID", "");
            // Only the key's presence matters here: when it is present and the network is up, an
            // OTP is requested as the view is created, before the user taps resend.
            if (arguments.containsKey("verifyBen")) {
                String verifyBen = arguments.getString("verifyBen");

                if (apiHelper.isNetworkAvailable()) {
                    resendOtp();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        try {
            // Balance failures are only logged, so the OTP screen still appears.
            new BalanceLoader(getActivity(), v, userId, ato, deviceId).refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String otpEntered = otpField.getText().toString();
                // The network is checked before the field, so offline with an empty field shows
                // the connection message, not the OTP prompt.
                if (apiHelper.isNetworkAvailable()) {
                    if (!otpEntered.isEmpty()) {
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

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (apiHelper.isNetworkAvailable()) {
                    try {
                        resendOtp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Pull-to-refresh makes no request: it clears the typed OTP and stops the spinner at once,
        // and tapping the refresh text does the same.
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
                otpField.setText("");
                refreshLayout.setRefreshing(false);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResendOtpFragment resendOtpFragment = new ResendOtpFragment();
                Bundle args = new Bundle();

                // AddBeneficiaryFragment gets the number and an empty "rno"; the beneficiary id
                // and rCode are not carried over.
                args.putString("number", mobileNumber);
                args.putString("rno", "");

                // Pops back to and including the entry named after MoneyTransferFragment2, which
                // verifyOtp pushes under that name; if no such entry exists, nothing is popped.
                // The replacement below is not added to the back stack.
                getFragmentManager().popBackStack(MoneyTransferFragment2.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                AddBeneficiaryFragment addBeneficiaryFragment = new AddBeneficiaryFragment();
                android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                addBeneficiaryFragment.setArguments(args);
                transaction.replace(R.id.fragment_container, addBeneficiaryFragment);
                transaction.commit();

            }
        });

        return v;
    }

    /**
     * Shows a non-cancelable progress dialog, then posts the resend request carrying the API name,
     * number, request type and device id. The access token goes in the auth-token header as read,
     * and the encrypted device id goes in the API-key header.
     */
    public void resendOtp() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Processing...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
        // A fresh nonce for each call. It goes into the payload as "secretkey" and is also
        // encrypted on its own for the secret-key header.
        Long secretKey = apiHelper.generateNonce(12);
        JSONObject finalData = new JSONObject();
        try {

            finalData.put("api", "mtdoResendOTP");
            finalData.put("mno", mobileNumber);
            finalData.put("req", requestType);
            finalData.put("did", deviceId);
            finalData.put("secretkey", secretKey);

        } catch (JSONException e) {

            e.printStackTrace();
        }
        // "" + finalData is the compact JSON text from toString(). Newlines are stripped from each
        // encrypted string because HTTP header values and these single-line fields cannot hold
        // line breaks.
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
        // The dialog is dismissed first on every path. A reply after the user left is ignored, a
        // network error is only logged, and a null result ends silently.
        request.asJsonObject().withResponse().setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
            @Override
            public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {
                progressDialog.dismiss();
                if (!isAdded()) return;
                if (e != null) {
                    e.printStackTrace();
                } else {
                    if (result != null) {
                        try {
                            // Gson's getAsBoolean parses non-boolean primitives with
                            // Boolean.parseBoolean, so "res": "true" counts as success but "res":
                            // 1 does not. A missing "res" throws NullPointerException, which the
                            // catch below turns into a toast.
                            if (result.getResult().get("res").getAsBoolean()) {
                                String msg = result.getResult().get("msg").getAsString();
                                // msg is read before Rcode, so if Rcode is missing the assignment
                                // throws: rCode keeps its old value, no dialog is shown, and only
                                // the exception toast appears.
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
            }
        });

    }

    /**
     * Unlike resendOtp, this opens its own dialog through apiHelper.showProcessingDialog. Inside
     * the encrypted "para" body it sends the request type, rCode as "rcd", the beneficiary id, the
     * typed code, the user and device ids and a fresh nonce.
     */
    public void verifyOtp(final String otpEntered) {
        progressDialog = apiHelper.showProcessingDialog();
        Uri api = Uri.parse(ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "mtotcverification")
                .appendQueryParameter("mno", mobileNumber)
                .appendQueryParameter("req", requestType)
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
            finalData.put("req", requestType);
            finalData.put("rcd", rCode);
            finalData.put("bid", beneficiaryId);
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
                .load(ApiClient.baseUrl + ApiClient.apiPath + "mtotcverification")
                .setTimeout(ApiClient.timeoutMillis)
                .setHeader(ApiClient.authTokenHeader, ato)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, encryptedkey).setHeader(ApiClient.apiKeyHeader, encryptedDid)
                .setJsonObjectBody(json);
        request.asJsonObject().withResponse().setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
            @Override
            public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {
                apiHelper.dismissDialog(progressDialog);
                if (!isAdded()) return;
                if (e != null) {
                    e.printStackTrace();
                } else {
                    if (result != null) {
                        try {
                            if (result.getResult().get("res").getAsBoolean()) {
                                String msg = result.getResult().get("msg").getAsString();
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                otpField.setText("");

                                ResendOtpFragment resendOtpFragment = new ResendOtpFragment();
                                Bundle args = new Bundle();
                                args.putString("number", mobileNumber);
                                args.putString("rno", "");
                                // Unwinds the stack through the MoneyTransferFragment2 entry, then
                                // shows MoneyTransferFragment3 with the number and an empty "rno".
                                // The new transaction is pushed under that same name, so a later
                                // pop by that name unwinds back past this screen.
                                getFragmentManager().popBackStack(MoneyTransferFragment2.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                MoneyTransferFragment3 moneyTransferFragment3 = new MoneyTransferFragment3();
                                android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                moneyTransferFragment3.setArguments(args);
                                transaction.replace(R.id.fragment_container, moneyTransferFragment3);
                                transaction.addToBackStack(MoneyTransferFragment2.class.getSimpleName());
                                transaction.commit();
                            } else {
                                // On failure only the server's message is toasted; the fragment
                                // and the typed code stay, so the user can retry or resend.
                                String msg = result.getResult().get("msg").getAsString();
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ed) {
                            ed.printStackTrace();
                            Toast.makeText(getActivity(), ed.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }
        });

    }
}
