/*
 * Lets a distributor pay into one of the accounts loaded from the server, choosing Main or Special
 * Balance and an amount, and previews the resulting credit before sending. On creation it reads
 * the stored UID, ATO and DID values, starts LoadAccountsTask to fill the accounts list behind the
 * searchable payer spinner, and wires the listeners. The payer spinner's position indexes accounts
 * and fills the balance, commission and account-id fields. The paid-to spinner sets selectedMode,
 * and both it and the amount watcher recompute the credit. Submit asks for confirmation and calls
 * makePayment, which sends an RSA-encrypted request and, on success, reloads the parent's balances
 * and resets the form.
 */
package adhoc.app.totalrecharge.Distributor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.adapter.PaymentSpinnerAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.ContactInfo;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistributorPaymentFragment extends Fragment {

    Spinner paidToSpinner;
    SearchableSpinner payerSpinner;
    EditText amountField;
    Button submitButton,clearButton;
    TextView mainBalanceView,specialBalanceView,commissionView,creditView;
    String response, paymentType, commission, specialBalanceText,mainBalanceText;
    /**
     * selectedPosition is the payer spinner position and doubles as the index into accounts.
     * selectedMode is the paid-to position: 0 for the prompt, 1 for Main Balance, 2 for Special
     * Balance.
     */
    int selectedPosition,selectedMode;
    String amountText, shownCommission, specialBalanceValue, mainBalanceValue,payerIndexText;
    String atoCode,deviceId;
    String userId;
    /**
     * One dialog field is shared by the account load and the payment request, so each dismisses
     * whatever dialog was stored last.
     */
    ProgressDialog progressDialog;
    /**
     * After a load, index 0 holds a placeholder "Select Account" entry, so list indexes line up
     * with payer spinner positions.
     */
    List<ContactInfo> accounts = new ArrayList<>();
    ApiClient apiHelper;
    String selectedAccountType;
    SwipeRefreshLayout swipeRefresh;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sample, container, false);
        payerSpinner = (SearchableSpinner) rootView.findViewById(R.id.searchSpinner);
        paidToSpinner = (Spinner) rootView.findViewById(R.id.paid_to);
        amountField = (EditText) rootView.findViewById(R.id.amount);
        mainBalanceView = (TextView) rootView.findViewById(R.id.mainBalanceValue);
        specialBalanceView = (TextView) rootView.findViewById(R.id.specialBalanceValue);
        commissionView = (TextView) rootView.findViewById(R.id.commisionValue);
        creditView = (TextView) rootView.findViewById(R.id.creditAmount);
       submitButton = (Button) rootView.findViewById(R.id.signUpBtn);
       clearButton = (Button) rootView.findViewById(R.id.clear);
       swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        apiHelper = new ApiClient(getActivity());

        // The fragment must be hosted as a child of DistributorTabsFragment; the cast fails
        // otherwise, and the refresh text is looked up in that parent's view.
        final DistributorTabsFragment parentFragment = (DistributorTabsFragment) getParentFragment();
        View parentView = parentFragment.rootView;
        TextView refreshText = (TextView) parentView.findViewById(R.id.refreshText);

        // Missing preference entries come back as empty strings, and they are sent as empty
        // request values.
        SharedPreferences userPref = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = userPref.getString("UID", "");
        atoCode = userPref.getString("ATO", "");
        deviceId = userPref.getString("DID", "");

        // Without a network the payer spinner gets no adapter until a refresh succeeds.
        if (apiHelper.isNetworkAvailable()) {
            new LoadAccountsTask().execute();
        }

        // The order matters: positions 0, 1 and 2 become selectedMode and, on submit, the ima
        // value.
        List<String> selectType = new ArrayList<>();
        selectType.add("Select Account");
        selectType.add("Main Balance");
        selectType.add("Special Balance");

        ArrayAdapter paidToAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_layout_new, R.id.textSpinner, selectType);
        paidToSpinner.setAdapter(paidToAdapter);

        payerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
              // The position is stored even for 0, so submit can tell that no account is chosen.
              selectedPosition = position;

                try {
                    if (selectedPosition != 0) {
                        ContactInfo contactInfo = accounts.get(position);
                        // The ContactInfo fields carry the server values set in onPostExecute:
                        // alias holds MBA, mobile holds SBA, code holds AID and ward holds FCM.
                        mainBalanceText = contactInfo.getAlias();
                        specialBalanceText = contactInfo.getMobile();
                        selectedAccountType = contactInfo.getCode();

                        mainBalanceView.setText(mainBalanceText);
                        specialBalanceView.setText(specialBalanceText);

                        commission = contactInfo.getWard();
                        if (selectedPosition != 0) {
                            commissionView.setText(commission);
                        }
                    }
                } catch (Exception e) {
                    // A failed lookup, for example a position outside accounts, is only printed,
                    // and the views keep their previous values.
                    e.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        setupPaidToListener();

        /**
         * for calculating credit amount
         */

        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String amount = s.toString();

                // Mode 0 is "Select Account". Until a balance type is picked, or when the field is
                // emptied, the credit text keeps its previous value. Main Balance computes nothing
                // until the account's commission is known.
                if (!amount.isEmpty() && selectedMode != 0) {

                    if (selectedMode == 1 && commission != null && !commission.isEmpty()) {

                        // Worked example for Main Balance: amount 1000 with commission "2.5" gives
                        // 1000 + 2.5 × 10.0 = 1025.0, shown as "1025".
                        int amt = Integer.parseInt(amount);
                        commissionView.setText(commission);
                        // Dividing by 100f keeps the fraction. For amount 150 and commission 2 the
                        // result is 150 + 2 × 1.5 = 153, where integer division would give 152.
                        double result = amt + Double.parseDouble(commissionView.getText().toString()) * (amt / 100f);
                        // "##.##" shows at most two decimals and drops trailing zeros, so 1012.50
                        // becomes "1012.5".
                        DecimalFormat valueFormat = new DecimalFormat("##.##");
                        creditView.setText(valueFormat.format(result));

                    } else if (selectedMode == 2) {
                        int amt = Integer.parseInt(amount);
                        // Special Balance carries no commission, so the credit equals the amount:
                        // 500 is shown as "500".
                        commissionView.setText("0");
                        int result = amt + Integer.parseInt(commissionView.getText().toString());
                        DecimalFormat valueFormat = new DecimalFormat("##.##");
                        creditView.setText(valueFormat.format(result));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                amountText = amountField.getText().toString();
                shownCommission = commissionView.getText().toString();
                // The paid-to index decides the ima value through the mapping below.
                int selectedPaidIndex = paidToSpinner.getSelectedItemPosition();
                paymentType = String.valueOf(selectedPaidIndex);
                // The ima value sent is "1" for Main Balance and "0" for Special Balance. The
                // prompt leaves it empty, so the emptiness checks reject it.
                if(paymentType.equals("2")){
                    paymentType="0";
                } else if (selectedPaidIndex == 0) {
                    paymentType = "";
                }
                // This holds the payer spinner position, or "" while no account is chosen, so the
                // emptiness checks reject a payment to no account.
                payerIndexText = selectedPosition == 0 ? "" : String.valueOf(selectedPosition);

                // Today's date, as day/month/year, is shown in the confirmation and sent as edt.
                Calendar cal = Calendar.getInstance();
                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                System.out.println("Current time => " + cal.getTime());
                final String dateStr = dateFormat.format(cal.getTime());
                if (apiHelper.isNetworkAvailable()) {
                    // All three values must be non-empty before the confirmation dialog opens;
                    // otherwise a toast asks for the fields.
                    if (!paymentType.isEmpty() && !amountText.isEmpty() && !payerIndexText.isEmpty()) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                        builder1.setMessage("Are you sure you want to Proceed Payment" + "\n" + " Amount " + amountText + "\n" + " Entry date " + dateStr + "?");
                        builder1.setCancelable(false);

                        builder1.setPositiveButton(
                                "Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (!paymentType.isEmpty() && !amountText.isEmpty() && !payerIndexText.isEmpty()) {
                                            makePayment(amountText, paymentType, payerIndexText,dateStr);
                                        } else {
                                            Toast.makeText(getActivity(), "Please Enter the fields", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });

                        // A null listener on No just closes the dialog without sending anything.
                        builder1.setNegativeButton(
                                "No",
                                null);

                        AlertDialog alert11 = builder1.create();
                        alert11.show();

                    } else {
                        Toast.makeText(getActivity(), "Please Enter the fields", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetForm();
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The form is cleared before the reload so no stale account or balance stays on
                // screen.
                resetForm();
                if (apiHelper.isNetworkAvailable()) {
                    new LoadAccountsTask().execute();
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet connection", Toast.LENGTH_SHORT).show();
                }
                // The pull indicator is cleared right after the task starts. The task's own
                // loading dialog shows progress instead.
                swipeRefresh.setRefreshing(false);
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap on the parent's refresh text does the same as a swipe.
                swipeRefresh.setRefreshing(true);
                resetForm();
                if (apiHelper.isNetworkAvailable()) {
                    new LoadAccountsTask().execute();
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet connection", Toast.LENGTH_SHORT).show();
                }
                swipeRefresh.setRefreshing(false);
            }
        });



        return rootView;
    }

    /**
     * Clears every input and display and returns both spinners to their prompt entries. Used by
     * the Clear button, both refresh paths and a successful payment.
     */
    public void resetForm(){
        amountField.setText("");
        mainBalanceView.setText("");
        specialBalanceView.setText("");
        commissionView.setText("");
        creditView.setText("");
        // When the selection actually changes, the spinner listeners run with position 0, which
        // resets selectedPosition and selectedMode.
        payerSpinner.setSelection(0);
        paidToSpinner.setSelection(0);
    }

    /**
     * Sends one payment. The payee is identified by selectedAccountType, the AID of the chosen
     * account, and the progress dialog stays up until the callback runs.
     */
    public void makePayment(String amount,String paymentType,String index,String dateStr){
        progressDialog = apiHelper.showProcessingDialog();
        Uri builtUri = Uri.parse(ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "pay")
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("tai", selectedAccountType)
                .appendQueryParameter("amt", amount)
                .appendQueryParameter("ima",paymentType)
                .appendQueryParameter("edt",dateStr)
                .appendQueryParameter("ato", atoCode)
                .appendQueryParameter("did",deviceId)
                .build();
        String encodedUrl = builtUri.toString();

        // The nonce is sent twice: as secretkey inside the encrypted body, and encrypted on its
        // own in the secret-key header.
        Long secretKey = apiHelper.generateNonce(12);
        JSONObject plainJson = new JSONObject();
        try {
            plainJson.put("api", "pay");
            plainJson.put("uid", userId);
            plainJson.put("tai", selectedAccountType);
            plainJson.put("amt", amount);
            plainJson.put("ima",paymentType);
            plainJson.put("edt",dateStr);
            plainJson.put("ato", atoCode);
            plainJson.put("secretkey", secretKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Newlines are stripped from each encrypted value because an HTTP header value cannot
        // contain a line break, and the body carries the value as one string.
        String para = apiHelper.rsaEncrypt(String.valueOf(plainJson)).replaceAll("\n", "");
        String secret = apiHelper.rsaEncrypt(String.valueOf(secretKey)).replaceAll("\n", "");
        // The device id, encrypted, is what goes in the API-key header.
        String encryptedDeviceId = apiHelper.rsaEncrypt(deviceId).replaceAll("\n","");
        com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();
        jsonObject.addProperty("para", para);

        // The ATO value goes in the auth-token header. The body is only {"para": <encrypted
        // JSON>}.
        Ion.with(this).load(ApiClient.baseUrl + ApiClient.apiPath + "pay")
                .setTimeout(ApiClient.timeoutMillis)
                .setHeader(ApiClient.authTokenHeader, atoCode)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, secret)
                .setHeader(ApiClient.apiKeyHeader, encryptedDeviceId)
                .setJsonObjectBody(jsonObject).asJsonObject().withResponse()
                .setCallback(new FutureCallback<Response<com.google.gson.JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<com.google.gson.JsonObject> result) {
                        // The processing dialog closes on every outcome. A transport error is logged
                        // and the user is asked to try again.
                        apiHelper.dismissDialog(progressDialog);
                        if (e != null) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
                        } else {
                            progressDialog.dismiss();
                            // A reply without a boolean "res" or a string "msg" throws here,
                            // inside the callback.
                            Boolean res = result.getResult().get("res").getAsBoolean();
                            if (res) {
                                String msg = result.getResult().get("msg").getAsString();
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                Log.e("Login Integration", "Login successfull ..." + msg);
                                   // On success the parent tab reloads its balances and the form
                                   // clears for the next payment.
                                   DistributorTabsFragment parentFragment = (DistributorTabsFragment) getParentFragment();
                                     parentFragment.loadBalances();

                                   resetForm();
                            } else if (!res) {
                                String msg = result.getResult().get("msg").getAsString();
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }
    /**
     * Recomputes the credit when the balance type changes, so the preview stays right whether the
     * amount or the type is chosen last.
     */
    public void setupPaidToListener() {

        paidToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String amount = amountField.getText().toString();

                // The amount watcher reads this value, so it must be set before any recalculation.
                selectedMode = position;

                // Same formulas as the amount watcher. With amount 200 and commission "5", Main
                // Balance gives 200 + 5 × 2.0 = 210.
                if (!amount.isEmpty()) {


                    if (position == 1 && commission != null && !commission.isEmpty()) {
                        int amt = Integer.parseInt(amount);
                        commissionView.setText(commission);
                        double result =  amt + Double.parseDouble(commissionView.getText().toString()) * (amt / 100f);
                        DecimalFormat valueFormat = new DecimalFormat("##.##");
                        creditView.setText(valueFormat.format(result));

                    } else if (position == 2) {
                        int amt = Integer.parseInt(amount);
                        commissionView.setText("0");
                        int result = amt + Integer.parseInt(commissionView.getText().toString());
                        DecimalFormat valueFormat = new DecimalFormat("##.##");
                        creditView.setText(valueFormat.format(result));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }


    /**
     * Fetches the payer account list in the background and rebuilds accounts and the payer spinner
     * adapter on the main thread.
     */
    public class LoadAccountsTask extends AsyncTask<Void,Void,String> {


        @Override
        protected String doInBackground(Void... params) {
            // This local client shadows the fragment's field and is built from the current
            // context.
            ApiClient apiHelper = new ApiClient(getContext());

            try {
                if (!userId.isEmpty() || userId != null) {

                    Uri builtUri = Uri.parse(ApiClient.baseUrl).buildUpon()
                            .appendQueryParameter("api", "lpay")
                            .appendQueryParameter("uid", userId)
                            .appendQueryParameter("ato", atoCode)
                            .appendQueryParameter("did",deviceId)
                            .build();
                    String encodedUrl = builtUri.toString();


                    // The raw reply is kept in the response field, which doInBackground then
                    // returns.
                    response = apiHelper.fetchSecureByDevice("lpay");
                    Log.e("Integrating", "Response from url: " + response);
                }
                // Clearing the list before onPostExecute refills it makes a reload replace the
                // entries instead of appending to them.
                accounts.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Closes the loading dialog opened in onPreExecute.
            apiHelper.dismissDialog(progressDialog);

            if (s != null) {
                try {
                    JSONObject jsonResponse = null;
                    try {
                        jsonResponse = new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The reply is expected as {"DS": {"LST1": [ ... ]}}, with one object per
                    // account.
                    JSONObject jsonObject = jsonResponse.optJSONObject("DS");
                    JSONArray array = jsonObject.optJSONArray("LST1");

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject jsonResult = null;
                        try {
                            jsonResult = array.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String accountId = jsonResult.optString("AID").toString();
                        String accountType = jsonResult.optString("ANM").toString();
                        // These two fields end up holding the values of the last account in the
                        // list.
                        mainBalanceValue = jsonResult.optString("MBA").toString();
                        specialBalanceValue = jsonResult.optString("SBA").toString();
                        String emailAddress = jsonResult.optString("ISA").toString();
                        String commission = jsonResult.optString("FCM").toString();

                        ContactInfo accountData = new ContactInfo();
                        accountData.setCode(accountId);
                        accountData.setType(accountType);
                        accountData.setAlias(mainBalanceValue);
                        accountData.setMobile(specialBalanceValue);
                        accountData.setEmail(emailAddress);
                        accountData.setWard(commission);
                        accounts.add(accountData);
                    }

                    try {

                        ContactInfo contactInfo = new ContactInfo();
                        contactInfo.setType("Select Account");
                        // The placeholder goes in after the loop, so it always sits at index 0 and
                        // spinner position 0 means no account.
                        accounts.add(0, contactInfo);

                        // getActivity() is null once the fragment is detached. In that case the list is
                        // rebuilt but no adapter is set.
                        if (getActivity() != null) {

                            // The cast holds because accounts is created as an ArrayList.
                            PaymentSpinnerAdapter spinnerAccountAdapter = new PaymentSpinnerAdapter(getActivity(), R.layout.payment_spinner_layout, R.id.payerList, (ArrayList<ContactInfo>) accounts);
                            payerSpinner.setAdapter(spinnerAccountAdapter);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog is stored in the shared progressDialog field so onPostExecute can
            // close it.
            progressDialog = apiHelper.showLoadingDialog(getActivity());
        }
    }

}
