/*
 * Electricity bill payment form: the user fills in service number, contact details and amount,
 * picks an account from a spinner filled by the "loadebbill" list, and pays after a confirmation
 * dialog. LoadBillsTask fetches the list in the background and, on the UI thread, rebuilds
 * circleList with a "Select Account" placeholder at position 0. The spinner listener maps the
 * chosen position back into that list to set selectedCircle and circleId. submitPayment packs the
 * form values and circleId into an RSA-encrypted JSON body, posts it with Ion, and shows the
 * server's message. On success it clears the form and asks the parent ElectricityTabFragment to
 * reload the balance. Pull-to-refresh and the parent's refresh text both clear the form and reload
 * the list.
 */
package adhoc.app.totalrecharge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.adapter.BillerSpinnerAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.ReportInfo;

public class ElectricityFragment  extends android.support.v4.app.Fragment {

    Spinner circleSpinner;
    /**
     * serviceNumber, contactNumber, contactName and amount are snapshots taken on each pay-button
     * click; circleId is the ECI value of the chosen spinner row; userId, ato and did come from
     * preferences as empty strings when absent.
     */
    String userId,serviceNumber,contactNumber,contactName,amount,circleId,ato,did;
    EditText serviceNumberInput,contactNumberInput,emailInput,nameInput,amountInput;
    Button payButton;
    ApiClient apiHelper;
    SwipeRefreshLayout refreshLayout;
    ProgressDialog progressDialog;
    /**
     * Spinner position of the current choice; 0 is the placeholder, so payment requires a value
     * above 0.
     */
    int selectedCircle;
    /**
     * Spinner positions equal indexes in this list, because the spinner's adapter is built from
     * this same list.
     */
    ArrayList<ReportInfo> circleList = new ArrayList<ReportInfo>();

    public ElectricityFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       final View rootView = inflater.inflate(R.layout.fragment_electricity_main, container, false);
        serviceNumberInput = (EditText) rootView.findViewById(R.id.electricityServiceNumber);
        contactNumberInput = (EditText) rootView.findViewById(R.id.electricityRechargerContactNumber);
        emailInput = (EditText) rootView.findViewById(R.id.electricityRechargerEmail);
        nameInput = (EditText) rootView.findViewById(R.id.electricityRechargerName);
        amountInput = (EditText) rootView.findViewById(R.id.electricityRechargeAmount);
        payButton = (Button) rootView.findViewById(R.id.signUpBtn);
        circleSpinner = (Spinner) rootView.findViewById(R.id.select_circle);
        refreshLayout= (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);

        SharedPreferences sp = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = sp.getString("UID", "");
        ato = sp.getString("ATO", "");
        did = sp.getString("DID", "");
        apiHelper = new ApiClient(getContext());

        // Requires the parent to be an ElectricityTabFragment whose rootView is already inflated;
        // otherwise this cast or lookup throws before any listener below is set.
        TextView refreshText = (TextView) ((ElectricityTabFragment) getParentFragment()).rootView.findViewById(R.id.refreshText);

        // The account list loads only if online at creation; offline, the spinner stays empty
        // until a refresh.
        if(apiHelper.isNetworkAvailable()){
            new LoadBillsTask().execute();
        }
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fresh snapshot of the inputs on each click, so the checks below see exactly what
                // is typed now.
                serviceNumber = serviceNumberInput.getText().toString();
                contactNumber = contactNumberInput.getText().toString();
                contactName = nameInput.getText().toString();
                amount = amountInput.getText().toString();
                if(apiHelper.isNetworkAvailable()) {
                    // First pass: any empty text field stops here with one generic message, before
                    // the account choice is checked. Email is never required.
                    if (serviceNumber.isEmpty() || contactName.isEmpty() || contactNumber.isEmpty() || amount.isEmpty()) {

                        Toast.makeText(getActivity(), "Please Enter all  fields", Toast.LENGTH_SHORT).show();
                    } else {

                        // Second pass adds the account choice and the stored ato; only when all
                        // hold does the confirmation show. It cannot be cancelled by touching
                        // outside, and No closes it with no action.
                        if (!serviceNumber.isEmpty() && !contactName.isEmpty() && !contactNumber.isEmpty() && !amount.isEmpty() && selectedCircle != 0 && !ato.isEmpty())
                             {
                            new AlertDialog.Builder(getActivity()).setMessage("Are you sure you want to\nPay Bill \nAmount "+amount+"\nService No "+serviceNumber+"?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        submitPayment();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).setNegativeButton("No",null).show();
                        }
                        else {
                            // Builds one line per missing value; since the first pass already
                            // rejected empty text fields, only the account check can add a line
                            // here. Example: all four fields filled with the placeholder still
                            // selected gives the single line "Please select Circle".
                            StringBuffer errors = new StringBuffer();
                            if(serviceNumber.isEmpty())
                                errors.append("Please Enter Service Number\n");
                            if(contactName.isEmpty())
                                errors.append("Please Enter Contact Name\n");
                            if(contactNumber.isEmpty())
                                errors.append("Please Enter Contact Number\n");
                            if(amount.isEmpty())
                                errors.append("Please Enter Amount\n");
                            if(selectedCircle == 0)
                                errors.append("Please select Circle\n");

                            Toast.makeText(getActivity(),errors, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                else {
                    Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
            }
        });

        circleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: with two server rows the list is [Select Account, row0, row1]; choosing
                // position 2 sets selectedCircle to 2 and circleId to row1's ECI. Position 0 reads
                // the placeholder, whose report date is never set, and payment is blocked there by
                // the selectedCircle check.
                selectedCircle = position;
                ReportInfo reportInfo = circleList.get(position);
                circleId = reportInfo.getReportDate();
             }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The form is cleared before the reload, which also puts the spinner back on the
                // placeholder.
                clearFields();
                if(apiHelper.isNetworkAvailable())
                {
                    try {
                        new LoadBillsTask().execute();
                        ((ElectricityTabFragment) getParentFragment()).loadBalance();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
                // The indicator is stopped at once; the task's loading dialog shows progress
                // instead.
                refreshLayout.setRefreshing(false);
            }
        });
        // The parent's refresh text repeats the swipe action: it clears the form and reloads both
        // the account list and the balance.
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown only for the length of this handler; the load runs asynchronously, and the
                // indicator is turned off again at the end below.
                refreshLayout.setRefreshing(true);
                clearFields();
                if(apiHelper.isNetworkAvailable())
                {
                    try {
                        new LoadBillsTask().execute();
                        ((ElectricityTabFragment) getParentFragment()).loadBalance();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);
            }
        });
        return rootView;
    }

    public class LoadBillsTask extends AsyncTask<Void, Void, String> {

        /**
         * Only fetches the "loadebbill" list off the UI thread and returns the raw string; all
         * parsing and spinner updates happen in onPostExecute.
         */
        @Override
        protected String doInBackground(Void... params) {
            String response = null;
            ApiClient apiHelper = new ApiClient(getContext());
            response = apiHelper.fetchSecure("loadebbill");
            Log.e("Integrating", "Response from url: " + response);
            return response;
        }

        /**
         * The dialog is closed through ApiClient first, whatever the outcome. A null output skips
         * parsing and leaves the spinner with its old list.
         */
        @Override
        protected void onPostExecute(String output) {
            super.onPostExecute(output);
            apiHelper.dismissDialog(progressDialog);
            JSONObject jsonObject = null;
            if(output != null) {
                try {
                    progressDialog.dismiss();
                    try {
                        // If parsing fails, jsonObject stays null, the next lookup throws into the
                        // catch below before the list is cleared, and the old accounts remain.
                        jsonObject = new JSONObject(output);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    JSONObject jsonObject1 = jsonObject.optJSONObject("DS");
                    JSONArray jsonArray = jsonObject1.optJSONArray("LST");
                    // Emptied here on the UI thread, then refilled with the placeholder re-added.
                    circleList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject explrObject = null;
                        try {
                            explrObject = jsonArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // optString gives an empty string for a missing key. ECN is stored through
                        // setReportStatus, ECC through setReceiptDate and ECI through
                        // setReportDate, which the spinner listener later reads back as circleId.
                        String circleName = explrObject.optString("ECN").toString();
                        String circleCode = explrObject.optString("ECC").toString();
                        String rowCircleId = explrObject.optString("ECI").toString();

                        ReportInfo rInfo = new ReportInfo();
                        rInfo.setReportStatus(circleName);
                        rInfo.setReceiptDate(circleCode);
                        rInfo.setReportDate(rowCircleId);
                        circleList.add(rInfo);

                    }
                    ReportInfo reportInfo = new ReportInfo();
                    reportInfo.setReportStatus("Select Account");
                    // Inserted at index 0 after the loop, so every server row moves up by one
                    // position and position 0 means no account chosen after each successful parse.
                    circleList.add(0, reportInfo);
                    // The adapter is set only when getActivity() is non-null; otherwise the spinner keeps
                    // its previous list.
                    if (getActivity() != null) {

                        // Setting a new adapter puts the spinner back on its first entry, so any
                        // earlier choice is lost after a reload.
                        BillerSpinnerAdapter billerAdapter = new BillerSpinnerAdapter(getActivity(), R.layout.electricity_circle_spinner, R.id.electricity_text, circleList);
                        circleSpinner.setAdapter(billerAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The dialog comes from ApiClient and is kept in the shared progressDialog field, which
         * submitPayment also writes.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = apiHelper.showLoadingDialog(getActivity());
        }
    }

    /**
     * Resets every input, including email, and moves the spinner to the placeholder; when the
     * position changes, the selection listener brings selectedCircle back to 0, so a new payment
     * needs a fresh account choice.
     */
    public void clearFields() {
        serviceNumberInput.setText("");
        contactNumberInput.setText("");
        amountInput.setText("");
        nameInput.setText("");
        emailInput.setText("");
        circleSpinner.setSelection(0);
    }

    /**
     * Called only from the confirmation dialog, after the checks in the click handler, so circleId
     * and the stored credentials are expected to be set. The processing dialog shown first is
     * closed by the Ion callback on every outcome.
     */
    public void submitPayment() {

        progressDialog = apiHelper.showProcessingDialog();

        // Reads the inputs again at submit time; these locals shadow the fields filled in the
        // click handler.
        String serviceNumber = serviceNumberInput.getText().toString();
        String amount = amountInput.getText().toString();
        String email = emailInput.getText().toString();
        String name = nameInput.getText().toString();
        String phone = contactNumberInput.getText().toString();

        String expectedUrl = Uri.parse(ApiClient.baseUrl).buildUpon().appendQueryParameter("api", "ebp")
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("amt", amount).appendQueryParameter("sno", serviceNumber).appendQueryParameter("cnm", name)
                .appendQueryParameter("cno", phone).appendQueryParameter("cid", circleId).appendQueryParameter("eid", email)
                .appendQueryParameter("ato", ato)
                .appendQueryParameter("did", did)

                .build().toString();

        // The same nonce goes into the encrypted body as secretkey and, encrypted on its own, into
        // the secret-key header, so the request carries it twice.
        Long secretKey = ApiClient.generateNonce(12);
        // The body holds every form value plus userId, circleId and did; ato is not part of it and
        // travels only as the auth-token header.
        JSONObject reqObj = new JSONObject();
        try {
            reqObj.put("api", "ebp");
            reqObj.put("uid", userId);
            reqObj.put("amt", amount);
            reqObj.put("sno", serviceNumber);
            reqObj.put("cnm", name);
            reqObj.put("cno", phone);
            reqObj.put("cid", circleId);
            reqObj.put("eid", email);
            reqObj.put("did", did);
            reqObj.put("secretkey",secretKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Line breaks are removed from each encrypted string so it fits in a single header value
        // or JSON string; did is encrypted separately for the API-key header.
        String encryptedParams = apiHelper.rsaEncrypt(String.valueOf(reqObj)).replaceAll("\n","");
        String encryptedSecretKey = apiHelper.rsaEncrypt(String.valueOf(secretKey)).replaceAll("\n","");
        String encryptApi = apiHelper.rsaEncrypt(did).replaceAll("\n","");

        // The posted body is a Gson object with a single property, para, holding the encrypted
        // request JSON.
        com.google.gson.JsonObject jsonParams = new com.google.gson.JsonObject();
        jsonParams.addProperty("para",encryptedParams);

        // Post the encrypted bill payment request with the auth and key headers
        com.koushikdutta.ion.Ion.with(this).load(ApiClient.baseUrl + ApiClient.apiPath+"/ebp").setTimeout(ApiClient.timeoutMillis).setHeader(ApiClient.authTokenHeader,ato).setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader,encryptedSecretKey).setHeader(ApiClient.apiKeyHeader,encryptApi).setJsonObjectBody(jsonParams).asJsonObject().withResponse().setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
            @Override
            public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {
                // Closing the dialog before any branch means it never stays up after the request
                // ends, whether it failed or succeeded.
                apiHelper.dismissDialog(progressDialog);
                // A transport error or timeout, with the limit set by ApiClient.timeoutMillis,
                // shows a retry message and keeps the form as typed.
                if (e != null) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
                } else if (result != null) {
                    // The response must hold a boolean res and a string msg; msg is shown on both
                    // outcomes.
                    Boolean status = result.getResult().get("res").getAsBoolean();
                    if (status) {
                        String output =  result.getResult().get("msg").getAsString();
                        Log.e("Electricity Recharge", "Recharge successfull ..." + output);
                        new AlertDialog.Builder(getActivity()).setTitle("Status").setMessage(output).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only on success does Ok clear the form and refresh the parent's
                                // balance; after a failure the entered values stay for another
                                // try.
                                clearFields();
                                ((ElectricityTabFragment) getParentFragment()).loadBalance();
                                dialog.dismiss();
                            }
                        }).show();
                    } else if (!status) {
                        // On failure the server's msg is shown the same way, and Ok only closes
                        // the dialog.
                        String output =  result.getResult().get("msg").getAsString();
                        new AlertDialog.Builder(getActivity()).setTitle("Status").setMessage(output).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        }).show();
                    }
                }
            }
        });
    }
}
