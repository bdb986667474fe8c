/*
 * Collects a beneficiary's account name, account number, IFSC code and transfer mode, then posts
 * them to the server's mtaddbeneficiary endpoint and, on success, moves to the OTP screen.
 * onCreateView reads the stored user id, access token and device id from the "UserId" preferences,
 * and the sender's number, card list, balance and customer type from the fragment arguments, then
 * wires the spinner, buttons and refresh controls. The add button checks connectivity and required
 * fields before calling addBeneficiary. addBeneficiary builds a JSON payload, RSA-encrypts it
 * together with a nonce and the device id, and sends it with Ion. The response callback shows the
 * server message and, when "res" is true, replaces this screen with ResendOtpFragment, carrying
 * the returned ids and the original arguments.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddBeneficiaryFragment extends Fragment {
    Spinner payThroughSpinner;
    EditText accountNumberInput;
    EditText accountNameInput;
    EditText ifscInput;
    Button addButton;
    Button cancelButton;
    ApiClient apiClient;
    /**
     * rCode is filled from the server response and passed to the next screen; remitanceBalance and
     * senderCustType are read from the arguments and passed on unchanged.
     */
    String uid, mobileNumber, referenceNumber, accessToken, deviceId, rCode, senderCustType, remitanceBalance;
    /**
     * Index of the current spinner row, where 0 is the "Pay Through" prompt and means no transfer
     * mode has been picked.
     */
    int selectedPosition;
    ProgressDialog progressDialog;
    ArrayList<String> payOptions;
    /**
     * Replaced by the list from the arguments in onCreateView and forwarded as-is to
     * ResendOtpFragment after a successful add.
     */
    ArrayList<CardInfo> userData = new ArrayList<>();
    /**
     * Label of the last real mode chosen ("IMPS" or "NEFT"); it is sent under the "rty" key.
     */
    String payThrough;
    SwipeRefreshLayout refreshLayout;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fragment__add__benificiary, container, false);
        payThroughSpinner = (Spinner) view.findViewById(R.id.pay_through);
        accountNameInput = (EditText) view.findViewById(R.id.money_transfer_account_name);
        accountNumberInput = (EditText) view.findViewById(R.id.money_transfer_account_number);
        ifscInput = (EditText) view.findViewById(R.id.ifsc_code);
        addButton = (Button) view.findViewById(R.id.add_benificiary);
        cancelButton = (Button) view.findViewById(R.id.cancel);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        TextView refreshTextView = (TextView) view.findViewById(R.id.refreshText);
        apiClient = new ApiClient(getContext());
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(
                "UserId", Context.MODE_PRIVATE);
        // Missing keys default to empty strings, and the add handler refuses to send when the
        // access token is empty.
        uid = sharedPreferences.getString("UID","");
        accessToken = sharedPreferences.getString("ATO","");
        deviceId = sharedPreferences.getString("DID","");

        // Reading the arguments assumes the caller supplied a bundle with "number", "userData",
        // "remitanceBalance" and "senderCustType".
        Bundle bundle = getArguments();
        mobileNumber = bundle.getString("number");
        userData = (ArrayList<CardInfo>) bundle.getSerializable("userData");
        remitanceBalance = bundle.getString("remitanceBalance");
        senderCustType = bundle.getString("senderCustType");

        // Row 0 is a prompt, not a mode, so the listener and the add check both treat position 0
        // as nothing selected.
        payOptions = new ArrayList<>();
        payOptions.add("Pay Through");
        payOptions.add("IMPS");
        payOptions.add("NEFT");

        // Errors from the balance refresh are printed and swallowed, so the form is still built.
        try {
            new BalanceLoader(getActivity(),view,uid,accessToken,deviceId).refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }


        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_layout_new, R.id.textSpinner,payOptions);
        payThroughSpinner.setAdapter(adapter);
        payThroughSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is stored for every selection, but payThrough changes only for real
                // modes. Picking the prompt again keeps the old label, while selectedPosition
                // becomes 0 and blocks the add.
                selectedPosition = i;
                if (selectedPosition!=0){
                    payThrough = adapterView.getItemAtPosition(i).toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        /*Add valid benificiary*/
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String name = accountNameInput.getText().toString();
                    String accNumber = accountNumberInput.getText().toString();
                    String ifsc = ifscInput.getText().toString();
                    if (apiClient.isNetworkAvailable()) {
                        // The request is sent only when name, account number, IFSC, sender mobile
                        // and access token are all non-empty and a mode other than the prompt is
                        // chosen.
                        if (!name.isEmpty() && !accNumber.isEmpty() && !ifsc.isEmpty() && !mobileNumber.isEmpty() && selectedPosition!= 0 && !accessToken.isEmpty()) {
                            try {
                                addBeneficiary(name, accNumber, ifsc, mobileNumber, selectedPosition);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Builds one toast with a line for each checked problem. For example,
                            // an empty name with no mode chosen gives "Please enter Name\nPlease
                            // select Account".
                            StringBuffer errorMessage = new StringBuffer();
                            if (name.isEmpty()) {
                                errorMessage.append("Please enter Name\n");
                            }if (accNumber.isEmpty()) {
                                errorMessage.append("Please enter Account Number\n");
                            }if (mobileNumber.isEmpty()) {
                                errorMessage.append("Please enter Mobile Number\n");
                            }if (selectedPosition== 0) {
                                errorMessage.append("Please select Account");
                            }
                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Please check Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
/*
* Cancel the Add Benificiary Form
* */
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel clears the form, pops the back stack down through the entry tagged with
                // MoneyTransferFragment2's name, and then shows MoneyTransferFragment3 with the
                // sender number. It re-adds that transaction under the same tag, so a later pop
                // with that tag removes it too.
                clearFields();
                AddBeneficiaryFragment addBenificiaryFragment = new AddBeneficiaryFragment();
                Bundle nextBundle = new Bundle();
                nextBundle.putString("number",mobileNumber);
                nextBundle.putString("rno",referenceNumber);
                getFragmentManager().popBackStack(MoneyTransferFragment2.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                MoneyTransferFragment3 trfragment = new MoneyTransferFragment3();
                FragmentTransaction fragman = getFragmentManager().beginTransaction();
                trfragment.setArguments(nextBundle);
                fragman.replace(R.id.fragment_container, trfragment);
                fragman.addToBackStack(MoneyTransferFragment2.class.getSimpleName());
                fragman.commit();
            }
        });

        // A swipe only resets the form; nothing is loaded, so the spinner indicator is switched
        // off at once.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearFields();
                refreshLayout.setRefreshing(false);
            }
        });

        refreshTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the refresh text does the same reset, raising and clearing the indicator
                // in the same call.
                refreshLayout.setRefreshing(true);
                clearFields();
                refreshLayout.setRefreshing(false);
            }
        });
        return view;
    }

    /**
     * Resetting the spinner to row 0 reaches the item listener, which sets selectedPosition back
     * to 0, so a mode must be chosen again before adding.
     */
    public void clearFields() {
        accountNameInput.setText("");
        accountNumberInput.setText("");
        ifscInput.setText("");
        payThroughSpinner.setSelection(0);
    }

    /**
     * The transfer mode placed in the payload is taken from the payThrough field, which the
     * spinner listener keeps current.
     */
    public void addBeneficiary(String name, String accNum, String ifsc, String mobileNum, final int selectedPosition) {
        // The progress dialog opens before the request and is dismissed first thing in the
        // callback, whatever the outcome.
        progressDialog = apiClient.showCancelableDialog();
        JSONObject jsonObject = new JSONObject();
        // The 12-argument nonce goes both inside the encrypted payload as "secretkey" and,
        // separately encrypted, in the secret-key header.
        Long secrateKey  = apiClient.generateNonce(12);
        // If a put throws, the exception is printed and the later keys are not added; "bnk" is
        // always sent as an empty string.
        try {
            jsonObject.put("api", "mtaddbeneficiary");
            jsonObject.put("uid", uid);
            jsonObject.put("mno", mobileNumber);
            jsonObject.put("rty", payThrough);
            jsonObject.put("bnm", name);
            jsonObject.put("bac", accNum);
            jsonObject.put("ifsc", ifsc);
            jsonObject.put("bnk", "");
            jsonObject.put("did",deviceId);
            jsonObject.put("secretkey",secrateKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Payload, secret key and device id are sent encrypted
        String encryptedParamsString = apiClient.rsaEncrypt(String.valueOf(jsonObject)).replaceAll("\n", "");
        // Line breaks are stripped from each encrypted string so it can sit on a single line in a
        // header value or the "para" field.
        String encSecreatKey = apiClient.rsaEncrypt(String.valueOf(secrateKey)).replaceAll("\n","");
        String encDeviceId = apiClient.rsaEncrypt(deviceId).replaceAll("\n","");
        // The body carries only the encrypted payload under "para", while the access token goes
        // as-is in the auth header.
        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("para", encryptedParamsString);

        // The URL, timeout and header names all come from ApiClient constants, and the callback
        // receives both the parsed JSON and the HTTP response.
        Ion.with(getContext()).load(ApiClient.baseUrl + ApiClient.apiPath + "/mtaddbeneficiary")
                .setTimeout(ApiClient.timeoutMillis)
                .setHeader(ApiClient.authTokenHeader, accessToken)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader,encSecreatKey)
                .setHeader(ApiClient.apiKeyHeader,encDeviceId)
                .setJsonObjectBody(requestBody)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception errorDetails, Response<JsonObject> responseData) {
                        apiClient.dismissDialog(progressDialog);
                        // Network and parse errors are only printed; the dialog is already closed
                        // and the user sees no message.
                        if (errorDetails != null) {
                            errorDetails.printStackTrace();
                        } else {
                            if (responseData != null) {
                                try {
                                        // A true "res" marks success, and then "msg", "BID" and
                                        // "Rcode" are all read. A missing key throws, which the
                                        // catch below prints, and no dialog is shown.
                                        if (responseData.getResult().get("res").getAsBoolean()) {
                                            final String status = responseData.getResult().get("msg").getAsString();
                                            final String benificiaryId = responseData.getResult().get("BID").getAsString();
                                            rCode = responseData.getResult().get("Rcode").getAsString();
                                            Toast.makeText(getActivity(),status,Toast.LENGTH_SHORT).show();
                                            // The dialog cannot be cancelled, so the user must
                                            // press Ok to move on to verification.
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("Benificiary Status")
                                                    .setMessage(status)
                                                    .setCancelable(false)
                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            // Ok pops back through the MoneyTransferFragment2
                                                            // entry and replaces the container with
                                                            // ResendOtpFragment in "BENVERIFICATION" mode,
                                                            // passing the new beneficiary id, the code and the
                                                            // original arguments. This transaction is not added
                                                            // to the back stack.
                                                            clearFields();
                                                            AddBeneficiaryFragment addBenificiaryFragment = new AddBeneficiaryFragment();
                                                            Bundle nextBundle = new Bundle();
                                                            nextBundle.putString("number",mobileNumber);
                                                            nextBundle.putString("rCode",rCode);
                                                            nextBundle.putString("benificiaryId",benificiaryId);
                                                            nextBundle.putString("request","BENVERIFICATION");
                                                            nextBundle.putSerializable("userData",userData);
                                                            nextBundle.putString("remitanceBalance",remitanceBalance);
                                                            nextBundle.putString("senderCustType",senderCustType);
                                                            getFragmentManager().popBackStack(MoneyTransferFragment2.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                            ResendOtpFragment trfragment = new ResendOtpFragment();
                                                            FragmentTransaction fragman = getFragmentManager().beginTransaction();
                                                            trfragment.setArguments(nextBundle);
                                                            fragman.replace(R.id.fragment_container, trfragment);
                                                            fragman.commit();
                                                            dialogInterface.dismiss();
                                                        }
                                                    })
                                                    .show();
                                        } else {
                                            // On a false "res" the server message is shown with an
                                            // Ok button that only closes it, leaving the entered
                                            // fields in place for correction.
                                            final String status = responseData.getResult().get("msg").getAsString();
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("Benificiary Status")
                                                    .setMessage(status)
                                                    .setCancelable(false)
                                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();
                                                        }
                                                    })
                                                    .show();
                                        }
                                    } catch(Exception e){
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                });
    }
}
