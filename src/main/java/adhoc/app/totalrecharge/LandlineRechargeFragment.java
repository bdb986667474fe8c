/*
 * Collects an operator, a phone number and an amount and submits them as a bill payment request.
 * OperatorLoadTask fetches the "ol" list in the background and fills operators, with a placeholder
 * at index 0, which backs the spinner. The pay button validates the form and asks for
 * confirmation, then submitRecharge posts an RSA-encrypted JSON body to the "addpostpaidbill"
 * endpoint through Ion. The parent fragment must be a PostpaidMainFragment whose rootView already
 * exists, because onCreateView reads a view from it and several handlers call its loadBalance().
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

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.adapter.LandlineSpinnerAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.ProductOffer;

public class LandlineRechargeFragment extends android.support.v4.app.Fragment {

    Spinner operatorSpinner;
    Button payButton;
    EditText amountField, numberField;
    ApiClient apiHelper;
    /**
     * Backs the spinner, so a spinner position is also an index into this list. After each
     * successful load, index 0 is the "Select Network" placeholder and the server entries follow
     * it.
     */
    List<ProductOffer> operators = new ArrayList<>();
    String uid, ato, did;
    /**
     * Stays 0 until a real spinner item is picked, and 0 is the placeholder slot, so the pay
     * button rejects the form until an operator is chosen.
     */
    int selectedPosition;
    SwipeRefreshLayout refreshLayout;
    /**
     * Shared by OperatorLoadTask and submitRecharge. Each show overwrites the field, so a dismiss
     * acts on the most recently shown dialog.
     */
    ProgressDialog progressDialog;
    /**
     * operatorId and operatorName are set in onItemSelected and read later by the confirmation
     * dialog and submitRecharge. response is written by the background task and reused across
     * loads.
     */
    String response, amount, mobileNumber, operatorId, operatorName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_landline_main, container, false);
        operatorSpinner = (Spinner) view.findViewById(R.id.landline_spinner);
        amountField = (EditText) view.findViewById(R.id.postpaidRechargeAmount);
        numberField = (EditText) view.findViewById(R.id.postpaidRechargeNumber);
        payButton = (Button) view.findViewById(R.id.signUpBtn);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);
        // Reads a view from the parent's rootView. This requires getParentFragment() to be a PostpaidMainFragment
        // whose view already exists; otherwise this line throws before anything else is set up.
        TextView refreshText = (TextView) ((PostpaidMainFragment)this.getParentFragment()).rootView.findViewById(R.id.refreshText);

        //Getting shared preferences
        apiHelper = new ApiClient(getContext());
        // Reads the same "UserId" preferences as the history tab. A missing key yields an empty
        // string, never null.
        SharedPreferences sharedPref = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        uid = sharedPref.getString("UID", "");
        ato = sharedPref.getString("ATO", "");
        did = sharedPref.getString("DID", "");

        // The operator list is only requested when a network is available. Without one, the
        // spinner keeps no entries and the user only sees the toast.
        if(apiHelper.isNetworkAvailable()) {
            //Load Operators
            try {
                // The task is started before the parent cast. If the cast fails, the catch absorbs
                // it, but the operator load is already running.
                new OperatorLoadTask().execute();
                ((PostpaidMainFragment)this.getParentFragment()).loadBalance();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            //Check Internet Connection
            Toast.makeText(getActivity() , "Please Check Internet Connection" , Toast.LENGTH_SHORT).show();
        }

        //When Spinner View was Selected
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // position indexes operators directly because the adapter was built from that same
            // list. For example, position 2 is the second server entry, since index 0 is the
            // placeholder.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                //Getting Position as selected position from spinner
                selectedPosition = position;

                //Checking Items Id
                ProductOffer data = operators.get(position);

                //Getting Operator Id
                operatorId = data.getProductName();
                // operatorId comes from the "OID" value stored through setProductName, and
                // operatorName comes from "OPE" stored through setType. The name is shown only in
                // the confirmation text.
                operatorName = data.getType();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Buy Button Clicked Event
        payButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both fields are read fresh on each click. A value made only of spaces is not
                // empty and passes this check.
                amount = amountField.getText().toString();
                mobileNumber = numberField.getText().toString();

                // Gathers every missing input into one toast rather than stopping at the first.
                // For example, an empty amount with the placeholder selected gives two lines,
                // "Please Enter Amount" and "Please select Network".
                if (amount.isEmpty() || mobileNumber.isEmpty() || selectedPosition == 0){
                    StringBuffer sb = new StringBuffer();

                    if(amount.isEmpty()){
                        sb.append("Please Enter Amount\n");
                    }
                    if (mobileNumber.isEmpty()){
                        sb.append("Please Enter Number\n");
                    }
                    if(selectedPosition == 0){
                        sb.append("Please select Network\n");
                    }

                    Toast.makeText(getActivity(), sb, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    // The dialog is not cancelable, so only Yes or No closes it. No passes a null
                    // listener and simply dismisses it.
                    alert.setMessage("Are you sure you want to\n Recharge " + mobileNumber + "\n Amount " + amount + "\n Operator " + operatorName + "?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Checking Validation process to send the mobile number and amount
                                    if (!amount.isEmpty() && !mobileNumber.isEmpty() && !ato.isEmpty()) {

                                        //Submitting Credentials towards server
                                        try {
                                            // Runs only when the token from preferences is
                                            // non-empty. submitRecharge re-reads the text fields
                                            // itself rather than using the values checked here.
                                            submitRecharge();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    } else {
                                        //Showing user to enter the fields
                                        Toast.makeText(getActivity(), "Please Enter the fields", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton("No", null);

                    AlertDialog rechargeAlert = alert.create();
                    rechargeAlert.show();
                }

            }
        });

        //When Refresh View was used
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Swipe refresh clears the inputs, reloads the operators and reloads the parent's
            // balance.
            @Override
            public void onRefresh() {

                //Clearing prevoius selected values to default values
                amountField.setText("");
                numberField.setText("");
                operatorSpinner.setSelection(0);

                //Checking Internet COnnection
                if(apiHelper.isNetworkAvailable()) {

                    //Calling Function to refresh the list
                    try {
                        new OperatorLoadTask().execute();
                        ((PostpaidMainFragment)LandlineRechargeFragment.this.getParentFragment()).loadBalance();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity() , "Please Check Internet Connection" , Toast.LENGTH_SHORT).show();
                }
                // The swipe indicator is stopped at once. The loading dialog shown by onPreExecute
                // marks the actual load.
                refreshLayout.setRefreshing(false);
            }
        });

        // Does the same reset and reload as a swipe, but is triggered from a view that lives in
        // the parent's layout.
        refreshText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                refreshLayout.setRefreshing(true);

                //Clearing prevoius selected values to default values
                amountField.setText("");
                numberField.setText("");
                operatorSpinner.setSelection(0);

                //Checking Internet COnnection
                if(apiHelper.isNetworkAvailable()) {

                    //Calling Function to refresh the list
                    try {
                        new OperatorLoadTask().execute();
                        ((PostpaidMainFragment)LandlineRechargeFragment.this.getParentFragment()).loadBalance();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity() , "Please Check Internet Connection" , Toast.LENGTH_SHORT).show();
                }
                // setRefreshing(true) earlier is undone here in the same call, so the indicator is
                // shown only briefly.
                refreshLayout.setRefreshing(false);
            }
        });
        return view;
    }

    /**
     * Called from the success dialog's OK button after the parent's balance reload, so the form
     * returns to the placeholder state.
     */
    public void resetForm() {
        operatorSpinner.setSelection(0);
        amountField.setText("");
        numberField.setText("");
    }

    /**
     * Shows a processing dialog, builds a JSON payload, RSA-encrypts it together with a nonce and
     * the device id, then posts it asynchronously. The callback dismisses the dialog and reports
     * the outcome.
     */
    public void submitRecharge() {

        // Process request
        progressDialog = apiHelper.showProcessingDialog();
        // These locals shadow the fields of the same name, so the request uses the fields' current
        // text, not the values checked at click time.
        String amount;
        String mobile;
        mobile = numberField.getText().toString();
        amount = amountField.getText().toString();

        //Building query url (not used by the request below)
        Uri.parse(ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "addpostpaidbill")
                .appendQueryParameter("uid", uid)
                .appendQueryParameter("oid", operatorId)
                .appendQueryParameter("mno", mobile)
                .appendQueryParameter("amt", amount)
                .appendQueryParameter("ato", ato)
                .appendQueryParameter("did", did)
                .build().toString();

        //Generating secret key
        Long secretKey = ApiClient.generateNonce(12);

        // The token is not part of this payload; it travels in the auth header instead. The nonce
        // appears both inside the payload and, separately encrypted, in the secret-key header.
        JSONObject obj = new JSONObject();
        try {
            obj.put("api","addpostpaidbill");
            obj.put("uid",uid);
            obj.put("oid",operatorId);
            obj.put("mno", mobile);
            obj.put("amt",amount);
            obj.put("did",did);
            obj.put("secretkey",secretKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String para=String.valueOf(obj);
        // Line breaks are removed from each encrypted value, because HTTP header values cannot
        // contain them and the body value is kept on one line as well.
        String encpara=apiHelper.rsaEncrypt(para).replaceAll("\n","");
        String  hsecretkey = apiHelper.rsaEncrypt(String.valueOf(secretKey)).replaceAll("\n","");
        // The encrypted device id is sent in the api-key header.
        String  devid =  apiHelper.rsaEncrypt(did).replaceAll("\n","");

        // For building JSON objects to send.
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        // The body carries only the encrypted "para" string, so the plain fields are not sent
        // unencrypted.
        body.addProperty("para",  encpara);

        Ion.with(this)
                .load(ApiClient.baseUrl + ApiClient.apiPath + "/addpostpaidbill")
                .setTimeout(ApiClient.timeoutMillis)
                .setHeader(ApiClient.authTokenHeader, ato)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader,hsecretkey)
                .setHeader(ApiClient.apiKeyHeader,devid)
                .setJsonObjectBody(body)
                .asJsonObject().withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
                    // The dialog is dismissed before any branch runs, so it closes on success, on
                    // failure and on a null result alike.
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {

                       //Processing is Complete Hide the progress dialog
                        apiHelper.dismissDialog(progressDialog);

                        // On error the user is asked to try again and the form keeps its values.
                        if(e != null) {
                            // Hide loading indicator and show error
                            e.printStackTrace();
                            // On a transport error the form keeps its values, so the user can
                            // press pay again.
                            Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
                        } else {
                            // When the result is null, nothing is shown beyond the closed dialog.
                            if (result != null) {
                                // The "res" boolean decides between the success and failure
                                // dialogs. Both dialogs display the server's "msg" text.
                                Boolean success = result.getResult().get("res").getAsBoolean();
                                if (success == true) {

                                    //Getting Message as json response from API
                                    String message = result.getResult().get("msg").getAsString();

                                    //Setting empty values for amount field.
                                    amountField.setText("");
                                    // Clears the inputs at once. The OK button then reloads the
                                    // parent's balance and resets the spinner through resetForm().
                                    numberField.setText("");

                                    Log.e("Login Integration", "Login successfull ..." + message);

                                    //Making Alert Dialog for Success Recharge for Postpaid
                                    final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                        // The dialog is not cancelable, so the balance reload and
                                        // form reset happen only through OK.
                                        alert.setTitle("Recharge Status")
                                                .setMessage(message)
                                                .setCancelable(false)
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        ((PostpaidMainFragment) LandlineRechargeFragment.this.getParentFragment()).loadBalance();
                                                        resetForm();
                                                        dialog.dismiss();
                                                    }
                                                });
                                    alert.show();
                                }
                                else if(success == false){

                                    //Getting Message as json response from API
                                    String message = result.getResult().get("msg").getAsString();

                                    //Making Alert Dialog for Failed Recharge for Postpaid
                                    final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                                    // On a rejected payment the inputs are kept and OK only closes
                                    // the dialog.
                                    alert.setTitle("Recharge Status")
                                            .setMessage(message)
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    alert.show();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * This asynchronous task fetches data from ApiClient before populating recharge list view
     */
    public class OperatorLoadTask extends AsyncTask<Void, Void, String> {

        /**
         * Runs off the UI thread and returns the raw JSON text from the "ol" request.
         * onPostExecute receives it on the UI thread.
         */
        @Override
        protected String doInBackground(Void... voids) {
            ApiClient apiClient = new ApiClient(getContext());
            if (!uid.isEmpty() || uid != null) {

                response = apiClient.fetchSecureByDevice("ol");
                Log.e("Integrating", "Response from url: " + response);
            }
            return response;
        }

        //Showing on display
        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            //Processing is Complete Hide the progress dialog
            apiHelper.dismissDialog(progressDialog);

            // A null response leaves operators and the spinner as they were; only the loading
            // dialog is closed.
            if (response != null) {
                try {

                    //Creating JSONObject
                    JSONObject jsonObject = null;

                    try {
                        // If parsing fails, jsonObject stays null and the next line throws into
                        // the outer catch before operators is cleared, so the previous list stays
                        // in place.
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //Searching Key String with DS
                    JSONObject dataObject = jsonObject.optJSONObject("DS");

                    //Searching key string with LST2
                    JSONArray jsonArray = dataObject.optJSONArray("LST2");

                    // Emptied here on the UI thread, then the server entries and the placeholder
                    // are re-added.
                    operators.clear();

                    //Looping JSON array into for loop
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject operatorObject = null;

                        try {
                            // A non-object element leaves operatorObject null. The first optString
                            // then throws into the outer catch after the clear, so the placeholder
                            // is never added and the spinner adapter is not rebuilt.
                            operatorObject = jsonArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String logourl = null;

                        //Getting Json data and adding it to string
                        String oid = operatorObject.optString("OID").toString();
                        String ocd = operatorObject.optString("OCD").toString();
                        String ope = operatorObject.optString("OPE").toString();
                        String mil = operatorObject.optString("MIL").toString();
                        String mxl = operatorObject.optString("MXL").toString();
                        try {
                            // getString throws when "IPH" is absent. logourl then stays null, and
                            // the concatenation below produces fallbackBaseUrl followed by the
                            // text "null".
                            logourl = operatorObject.getString("IPH").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String logo = ApiClient.fallbackBaseUrl + logourl;

                        // Maps the fields as follows: OID to productName, OCD to category, OPE to
                        // type, MIL to operator, MXL to network, and the logo URL to channel.
                        // onItemSelected relies on the productName and type mappings.
                        ProductOffer productOffer = new ProductOffer();
                        productOffer.setProductName(oid);
                        productOffer.setCategory(ocd);
                        productOffer.setType(ope);
                        productOffer.setOperator(mil);
                        productOffer.setNetwork(mxl);
                        productOffer.setChannel(logo);

                        operators.add(productOffer);
                    }

                    //Setting Cleared Value or default value towards Operator name
                    ProductOffer productOffer = new ProductOffer();

                    productOffer.setType("Select Network");
                    // Inserting at index 0 shifts the server entries up by one. For example, three
                    // entries give a list of size four, with the placeholder at position 0 and the
                    // entries at positions 1 to 3.
                    operators.add(0, productOffer);

                    // The adapter is only rebuilt when getActivity() is non-null.
                    if (getActivity() != null) {
                        // The adapter receives the operators list itself, so spinner positions
                        // line up with the indices that onItemSelected uses.
                        LandlineSpinnerAdapter spinnerAdapter = new LandlineSpinnerAdapter(getActivity(), R.layout.fragment_landline_main_spinner, R.id.textData, operators);
                        operatorSpinner.setAdapter(spinnerAdapter);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog is shown on the UI thread before doInBackground starts, and its
            // reference is stored in the shared progressDialog field.
            super.onPreExecute();

            //Making Progress Dialog using Loading Dialog
            progressDialog = apiHelper.showLoadingDialog(getActivity());
        }
    }

}
