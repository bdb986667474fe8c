/*
 * Lets the user look up a money-transfer sender by mobile number, then opens the next screen based
 * on the server's reply. onCreateView reads the user id, auth token and device id from the
 * "UserId" preferences, loads the balance through BalanceLoader, and wires the verify, cancel,
 * swipe-refresh, refresh-label and back-key handlers. verifyMobileNumber posts an RSA-encrypted
 * request with Ion. Its callback either builds the beneficiary list and opens
 * MoneyTransferFragment3, or opens RegistrationFragment or VerifyOtpFragment, depending on the ISN
 * code. The credential fields must be filled in onCreateView before either loadSenderInfo or
 * verifyMobileNumber runs, because both read them from fields.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;
import adhoc.app.totalrecharge.api.CardInfo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MoneyTransferFragment2 extends Fragment {

    /**
     * Kept as a field because loadSenderInfo passes it to every BalanceLoader it creates.
     */
    View rootView;
    SwipeRefreshLayout refreshLayout;
    TextView refreshLabel;
    ApiClient apiClient;
    String mobileNumber;
    EditText mobileNumberField;
    /**
     * Read once in onCreateView and reused by every request this fragment sends; each falls back
     * to an empty string when the preference was never stored.
     */
    String userId, authToken, deviceId;
    /**
     * Shared between verifyMobileNumber, which opens the dialog, and its Ion callback, which
     * closes it; a second click before the reply replaces the reference.
     */
    ProgressDialog progressDialog;
    Button infoButton, cancelButton;
    /**
     * One list instance for the fragment's lifetime: it is cleared and refilled on each successful
     * lookup, then placed in the bundle for MoneyTransferFragment3.
     */
    ArrayList<CardInfo> beneficiaries = new ArrayList<CardInfo>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_fragment__money__transfer, container, false);
        mobileNumberField = (EditText) rootView.findViewById(R.id.mobile_number);
        infoButton = (Button) rootView.findViewById(R.id.getInfo);
        cancelButton = (Button) rootView.findViewById(R.id.cancel);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        refreshLabel = (TextView) rootView.findViewById(R.id.refreshText);

        apiClient = new ApiClient(getContext());
        // Every credential request in this fragment uses these same three keys in the private
        // "UserId" preferences file.
        SharedPreferences userInfo = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = userInfo.getString("UID", "");
        authToken = userInfo.getString("ATO", "");
        deviceId = userInfo.getString("DID", "");

        /*****get sender info*****/
        try {
            loadSenderInfo();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        /*****verify mobile number*****/
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is read into the field on each click, so verifyMobileNumber always
                // sends the text as of the latest click. Only emptiness is checked here; length
                // and digits are left to the server.
                mobileNumber = mobileNumberField.getText().toString();
                if (apiClient.isNetworkAvailable()) {
                    if (!mobileNumber.isEmpty()) {
                        try {
                            verifyMobileNumber();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Please enter mobile number", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please check Internet Connection", Toast.LENGTH_SHORT).show();
                }

            }
        });
        /*******cancel Event*****/
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With POP_BACK_STACK_INCLUSIVE, entries are popped down to and including the
                // latest one named after DashboardFragment. A fresh DashboardFragment then
                // replaces the container without going onto the back stack.
                getFragmentManager().popBackStack(DashboardFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Fragment prevFragment = new DashboardFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, prevFragment);
                transaction.commit();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // When offline, neither the input nor the balance is touched and only a toast
                // appears.
                if (apiClient.isNetworkAvailable()) {
                    mobileNumberField.setText("");
                    loadSenderInfo();
                    // The spinner is cleared as soon as loadSenderInfo returns.
                    refreshLayout.setRefreshing(false);
                } else {
                    Toast.makeText(getActivity(), "Please check Internet Connection", Toast.LENGTH_SHORT).show();
                }

            }
        });
        refreshLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not cancelable, so the user cannot dismiss it while the refresh
                // runs.
                final ProgressDialog pDialog = ProgressDialog.show(getActivity(), null, "Refreshing...", false);
                // Click handlers already run on the UI thread, so runOnUiThread executes this
                // Runnable at once.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(apiClient.isNetworkAvailable()) {
                            mobileNumberField.setText("");
                            /*****get sender Info fields*****/


                                loadSenderInfo();
                                refreshLayout.setRefreshing(false);
                            }else{
                                Toast.makeText(getActivity(), "Please check Internet Connection", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // The finally block closes the dialog whether the refresh ran, the
                            // network check failed or an exception was thrown.
                            pDialog.dismiss();
                        }
                    }
                });
            }
        });
        /*****pressing back button****/
        rootView.setFocusableInTouchMode(true);
        // The root view must be focusable and focused to receive key events through the
        // OnKeyListener below.
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one press triggers one navigation and not a
                // second one on key-up. Returning true consumes the event so the activity does not
                // also handle back.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back always goes to a new TpinFragment through a plain replace, with nothing
                    // added to the back stack.
                    Fragment prevFragment = new TpinFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, prevFragment);
                    transaction.commit();
                    return true;
                }
                return false;
            }
        });
        return rootView;
    }

    /**
     * Builds a new BalanceLoader on every call with the stored credentials. Exceptions are logged
     * and swallowed so a failed load never breaks view creation or a refresh.
     */
    public void loadSenderInfo() {
        try {
            new BalanceLoader(getActivity(), rootView, userId, authToken, deviceId).refresh();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sends the entered number to the mtvaliatemobileno endpoint. The JSON payload and the nonce
     * are each RSA-encrypted through apiClient, and the encrypted device id goes in the API-key
     * header. The outcome is handled only in the asynchronous callback; this method returns as
     * soon as the request is queued.
     */
    public void verifyMobileNumber() {
        progressDialog = apiClient.showWaitDialog();
        // The same nonce travels twice: inside the encrypted payload as secretkey, and on its own,
        // encrypted, in the secret-key header.
        Long secreteKey = apiClient.generateNonce(12);
        JSONObject mobileNoVrfyJson = new JSONObject();
        try {
            mobileNoVrfyJson.put("api", "mtvaliatemobileno");
            mobileNoVrfyJson.put("uid", userId);
            mobileNoVrfyJson.put("mno", mobileNumber);
            mobileNoVrfyJson.put("did", deviceId);
            mobileNoVrfyJson.put("secretkey", secreteKey);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        // HTTP header values cannot contain line breaks, so any newlines in the encrypted text are
        // removed; the payload gets the same treatment before it goes into the "para" property.
        String para = apiClient.rsaEncrypt(String.valueOf(mobileNoVrfyJson)).replaceAll("\n", "");
        String secretKey = apiClient.rsaEncrypt(String.valueOf(secreteKey)).replaceAll("\n", "");
        String apiKey = apiClient.rsaEncrypt(deviceId).replaceAll("\n", "");
        JsonObject obj2 = new JsonObject();
        obj2.addProperty("para", para);
        Ion.with(this)
                .load(ApiClient.baseUrl + ApiClient.apiPath + "/mtvaliatemobileno")
                .setTimeout(ApiClient.timeoutMillis)
                .setHeader(ApiClient.authTokenHeader, authToken)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, secretKey)
                .setHeader(ApiClient.apiKeyHeader, apiKey)
                .setJsonObjectBody(obj2)
                .asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> result) {
                // The dialog is closed before any branch, so it goes away on transport errors,
                // failures and successes alike.
                apiClient.dismissDialog(progressDialog);
                // On a transport error the trace is only logged; the user sees no message.
                if (e != null) {
                    e.printStackTrace();
                } else {
                    if (result != null) {
                        try {
                            Log.e("Print ResOne", result.getResult().toString() + "");
                            // If "res" is missing, get returns null and the call throws; the outer
                            // catch only logs it.
                            Boolean success = result.getResult().get("res").getAsBoolean();
                            if (success) {
                                mobileNumberField.setText("");

                                /*****get Transfer List*****/

                                try {
                                    // A successful reply must carry DATA with SENDER_AVAILBAL,
                                    // SENDER_CUSTTYPE and a BENEFICIARY_DATA array. A missing
                                    // field jumps to the catch below, which shows the exception
                                    // message as a toast.
                                    JsonObject data = result.getResult().get("DATA").getAsJsonObject();
                                    String senderAvailBal = data.get("SENDER_AVAILBAL").getAsString();
                                    String senderCustType = data.get("SENDER_CUSTTYPE").getAsString();
                                    JsonArray beneficaryPersonData = data.get("BENEFICIARY_DATA").getAsJsonArray();
                                    beneficiaries.clear();
                                    for (int i = 0; i < beneficaryPersonData.size(); i++) {
                                        JsonObject beneficaryData = beneficaryPersonData.get(i).getAsJsonObject();
                                        // JsonElement.toString returns JSON text, so a string
                                        // value such as "Axis" keeps its quotes. Only the name,
                                        // account number and IFSC are stripped of quotes below;
                                        // the id, bank name and verified flag are stored as raw
                                        // JSON text.
                                        String beneficaryId = beneficaryData.get("BENE_ID").toString();
                                        String beneName = beneficaryData.get("BENE_NAME").toString();
                                        String bankName = beneficaryData.get("BENE_BANKNAME").toString();
                                        String accountNo = beneficaryData.get("BANK_ACCOUNTNO").toString();
                                        String ifsc = beneficaryData.get("BANKIFSC_CODE").toString();
                                        String beneVerify = beneficaryData.get("IS_BENEVERIFIED").toString();

                                        String name = (beneName).replace("\"", "");
                                        String accountNumber = (accountNo).replace("\"", "");
                                        String ifscCode = (ifsc).replace("\"", "");

                                        // CardInfo's generic fields carry beneficiary data: title
                                        // holds the id, code the name, label the bank, url the
                                        // account number, color the IFSC and icon the verified
                                        // flag. Summary is always "IMPS".
                                        CardInfo cardInfo = new CardInfo();
                                        cardInfo.setTitle(beneficaryId);
                                        cardInfo.setCode(name);
                                        cardInfo.setLabel(bankName);
                                        cardInfo.setUrl(accountNumber);
                                        cardInfo.setColor(ifscCode);
                                        cardInfo.setIcon(beneVerify);
                                        cardInfo.setSummary("IMPS");
                                        beneficiaries.add(cardInfo);
                                    }
                                    /**** Check Number to Transfer**/
                                    Fragment mobileNo = new MoneyTransferFragment2();
                                    Bundle mobileInfo = new Bundle();
                                    // MoneyTransferFragment3 receives the list under "userData",
                                    // the number, a fixed "verify" marker, the sender's available
                                    // balance under "remitanceBalance" and the customer type.
                                    mobileInfo.putSerializable("userData", beneficiaries);
                                    mobileInfo.putString("number", mobileNumber);
                                    mobileInfo.putString("verify", "value");
                                    mobileInfo.putString("remitanceBalance", senderAvailBal);
                                    mobileInfo.putString("senderCustType", senderCustType);
                                    getFragmentManager().beginTransaction().add(R.id.fragment_container, mobileNo).commit();

                                    FragmentTransaction transactionBeneficary;
                                    Fragment beneficaryInfo = new MoneyTransferFragment3();
                                    transactionBeneficary = getFragmentManager().beginTransaction();
                                    beneficaryInfo.setArguments(mobileInfo);
                                    transactionBeneficary.replace(R.id.fragment_container, beneficaryInfo);
                                    // The back-stack entry is named after this class, so back
                                    // returns here and popBackStack can target this entry by name.
                                    transactionBeneficary.addToBackStack(MoneyTransferFragment2.class.getSimpleName());
                                    transactionBeneficary.commit();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            } else if (!success) {
                                String rCode;
                                // ISN is compared as a string. "1" opens registration, "2" opens
                                // OTP verification, and any other value leaves the screen
                                // unchanged with no message.
                                String respontoMsg = result.getResult().get("ISN").getAsString();
                                if (respontoMsg.equals("1")) {
                                    FragmentTransaction transaction;
                                    Fragment mobileNo = new MoneyTransferFragment2();
                                    Bundle mobileInfo = new Bundle();
                                    mobileInfo.putString("number", mobileNumber);
                                    getFragmentManager().beginTransaction().add(R.id.fragment_container, mobileNo).commit();

                                    /**** Complete Registration Fragment**/
                                    Fragment registrationNo = new RegistrationFragment();
                                    transaction = getFragmentManager().beginTransaction();
                                    registrationNo.setArguments(mobileInfo);
                                    transaction.replace(R.id.fragment_container, registrationNo);
                                    transaction.addToBackStack(MoneyTransferFragment2.class.getSimpleName());
                                    transaction.commit();
                                } else if (respontoMsg.equals("2")) {
                                    // Rcode is forwarded to VerifyOtpFragment together with the
                                    // number and the "CUSTVERIFICATION" request type.
                                    rCode = result.getResult().get("Rcode").getAsString();
                                    new MoneyTransferFragment2();
                                    Bundle bundle = new Bundle();
                                    FragmentTransaction transaction;
                                    bundle.putString("number", mobileNumber);
                                    bundle.putString("rCode", rCode);
                                    bundle.putString("requestFor", "CUSTVERIFICATION");
                                    Fragment verifyNo = new VerifyOtpFragment();
                                    transaction = getFragmentManager().beginTransaction();
                                    verifyNo.setArguments(bundle);
                                    transaction.replace(R.id.fragment_container, verifyNo);
                                    transaction.addToBackStack(MoneyTransferFragment2.class.getSimpleName());
                                    transaction.commit();
                                    // The message is read only after the OTP transaction commits.
                                    // If "msg" is missing, navigation has already happened and the
                                    // outer catch just logs the exception.
                                    String smg = result.getResult().get("msg").getAsString();
                                    Toast.makeText(getActivity(), smg, Toast.LENGTH_SHORT).show();
                                }
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }
            }
        });
    }
}
