/*
 * Drives the DTH recharge form. OperatorLoadTask fetches operators from DS.LST1 into operatorItems
 * and puts a "Select Network" placeholder at position 0, so spinner positions match list indexes.
 * The spinner listener copies the chosen operator's id and name into fields that submitRecharge
 * and openPlans read. submitRecharge RSA-encrypts the parameters and posts them with Ion, then
 * shows the server's message. Browse plans saves the operator index and number to the "UserId"
 * preferences, and onCreateView restores them. Both refresh paths (swipe and the parent's
 * refreshText) clear the form, reload the operators and call the parent DthMainFragment's
 * loadBalance.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.adapter.LandlineSpinnerAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.ProductOffer;
import adhoc.app.totalrecharge.fragments.AllDthOfferFragment;
import adhoc.app.totalrecharge.fragments.DthOffersFragment;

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

public class DthRechargeFragment extends Fragment {

    Spinner operatorSpinner;
    EditText amountInput, numberInput;
    Button submitButton;
    String amount, rechargeNumber,responseBody;
    SwipeRefreshLayout refreshLayout;
    TextView browsePlansView;
    /**
     * Last spinner position chosen. Position 0 is the placeholder, which the submit checks treat
     * as no operator.
     */
    int selectedOperatorIndex;

    ApiClient apiHelper;
    /**
     * selectedOperatorId and operatorName are set only by the spinner listener, from
     * operatorItems. lastOperatorId ends each load holding the OID of the last row parsed.
     */
    String userId, authToken, deviceId, selectedOperatorId, lastOperatorId, operatorName;
    ProgressDialog progressDialog;

    List<ProductOffer> operatorList = new ArrayList<>();
    /**
     * Index i matches spinner position i, because the placeholder is inserted at index 0 after
     * parsing.
     */
    List<ProductOffer> operatorItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_dth_main, container, false);

        operatorSpinner = (Spinner) rootView.findViewById(R.id.spinner);
        amountInput = (EditText) rootView.findViewById(R.id.dthRechargeAmount);
        numberInput = (EditText) rootView.findViewById(R.id.dthRechargeIdNumber);
        submitButton = (Button) rootView.findViewById(R.id.submitRecharge);
        browsePlansView = (TextView) rootView.findViewById(R.id.browsePlans);
        browsePlansView.setVisibility(View.GONE);

        SharedPreferences userIdPrefrences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = userIdPrefrences.getString("UID", "");
        authToken = userIdPrefrences.getString("ATO", "");
        deviceId = userIdPrefrences.getString("DID", "");

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);

        // refreshText lives in the parent's view, so this needs the parent to be DthMainFragment
        // with its rootView already inflated.
        TextView refreshText = (TextView) ((DthMainFragment)getParentFragment()).rootView.findViewById(R.id.refreshText);

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The spinner is turned on and back off within this one click; what the user sees
                // while loading is the task's loading dialog.
                refreshLayout.setRefreshing(true);
                // Setting position 0 runs the item listener, which re-selects any stored operator
                // index.
                operatorSpinner.setSelection(0);
                amountInput.setText("");
                numberInput.setText("");

                if (apiHelper.isNetworkAvailable()) {

                    try {
                        new OperatorLoadTask().execute();
                        ((DthMainFragment)getParentFragment()).loadBalance();
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }

                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);

            }
        });

        // The refreshText listener above reads apiHelper only when clicked, by which time this
        // line has set it.
        apiHelper = new ApiClient(getContext());

        // Without a connection no operators load, and the spinner stays without items until a
        // refresh.
        if (apiHelper.isNetworkAvailable()) {
            new OperatorLoadTask().execute();
        }

        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Recorded for every position, including 0, because the submit checks read it.
                selectedOperatorIndex = pos;

                if (pos != 0) {
                    browsePlansView.setVisibility(View.VISIBLE);

                    // pos indexes operatorItems directly. For example, pos 2 is the second
                    // operator from LST1, since index 0 holds the placeholder.
                    ProductOffer selectedItem = operatorItems.get(pos);
                    selectedOperatorId = selectedItem.getProductName();
                    operatorName = selectedItem.getType();
                } else {
                    // Choosing the placeholder jumps back to the operator index saved by browse
                    // plans, if one is stored. For example, a stored "3" selects position 3, and
                    // the listener runs again for it. The plans link is hidden only when nothing
                    // is stored.
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("UserId", Context.MODE_PRIVATE);

                    String id = sharedPreferences.getString("selectedOpeartor", "");
                    if (!id.isEmpty() || !id.equals("")) {
                        // In this file the key is written only from
                        // String.valueOf(selectedOperatorIndex) in the browse handler, so the
                        // value parses as an int.
                        operatorSpinner.setSelection(Integer.parseInt(id));
                    } else {
                        browsePlansView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        browsePlansView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("UserId", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // commit() writes synchronously, so the index and number are stored before
                // openPlans swaps fragments and can be restored by onCreateView later.
                editor.putString("selectedOpeartor", String.valueOf(selectedOperatorIndex));
                editor.putString("rechargeNumber", numberInput.getText().toString());
                editor.commit();
                openPlans();
            }
        });

        // Missing keys give empty strings, so only values that were stored change the form.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("UserId", Context.MODE_PRIVATE);

        String amountStored = sharedPreferences.getString("RechargeAmount", "");
        amountInput.setText(amountStored);

        String selectedOperator = sharedPreferences.getString("selectedOpeartor", "");
        if (!selectedOperator.isEmpty() || !selectedOperator.equals("")) {
            // This can run before OperatorLoadTask has attached an adapter, since that task runs
            // asynchronously.
            operatorSpinner.setSelection(Integer.parseInt(selectedOperator));
        }

        String phoneNumber = sharedPreferences.getString("rechargeNumber", "");
        if (phoneNumber != null) {
            numberInput.setText(phoneNumber);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stored in fields so the Yes handler of the confirm dialog sees the values from
                // this click.
                amount = amountInput.getText().toString();
                rechargeNumber = numberInput.getText().toString();

                // The field-by-field toast shows only when amount and number are both empty. In
                // every other case the dialog opens and the full check runs after Yes. For
                // example, amount "100" with no number opens the dialog, and Yes then toasts
                // "Please Enter Number".
                if (amount.isEmpty() && rechargeNumber.isEmpty()) {
                    StringBuffer buffer = new StringBuffer();

                    if (amount.isEmpty()) {
                        buffer.append("Please Enter Amount" + "\n");
                    }
                    if (rechargeNumber.isEmpty()) {
                        buffer.append("Please Enter Number" + "\n");
                    }
                    if (selectedOperatorIndex == 0) {
                        buffer.append("Please select Network");
                    }

                    Toast.makeText(getActivity(), buffer, Toast.LENGTH_SHORT).show();
                } else {
                    // The message uses operatorName from the last operator chosen at a non-zero
                    // position, or null if none has been chosen yet.
                    new android.app.AlertDialog.Builder(getActivity())
                            .setMessage("Are you sure you want to " + "\n" + "Recharge " + rechargeNumber + "\n" + "Amount " + amount + "\n" + "Operator " + operatorName + "?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // The connection is checked again when Yes is pressed, because
                                    // time may pass between the click and the answer.
                                    if (apiHelper.isNetworkAvailable())
                                    {
                                        // This check adds the placeholder position and an empty
                                        // auth token to the two input checks. The messages are
                                        // appended so several can show in one toast.
                                        if (amount.isEmpty() || rechargeNumber.isEmpty() || selectedOperatorIndex == 0 || authToken.isEmpty())
                                        {
                                            StringBuffer buffer = new StringBuffer();

                                            if (amount.isEmpty()) {
                                                buffer.append("Please Enter Amount" + "\n");
                                            }
                                            if (rechargeNumber.isEmpty()) {
                                                buffer.append("Please Enter Number" + "\n");
                                            }
                                            if (selectedOperatorIndex == 0) {
                                                buffer.append("Please select Network");
                                            }
                                            if (authToken.isEmpty()) {
                                                buffer.append("Invalid Auth Token");
                                            }
                                            Toast.makeText(getActivity(), buffer, Toast.LENGTH_SHORT).show();
                                        }
                                        else
                                        {
                                            try {
                                                // Reached only when all four checks pass; exceptions
                                                // from building or sending the request are printed
                                                // here.
                                                submitRecharge();
                                            } catch (Exception exp) {
                                                exp.printStackTrace();
                                            }
                                        }
                                    }
                                    else
                                    {
                                        Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            })
                            .setNegativeButton("No", null)
                            .show();

                }
            }

        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe already shows the layout's spinner, so unlike the refreshText path
                // this one does not call setRefreshing(true).
                operatorSpinner.setSelection(0);
                amountInput.setText("");
                numberInput.setText("");

                if (apiHelper.isNetworkAvailable()) {

                    try {
                        new OperatorLoadTask().execute();
                        ((DthMainFragment)getParentFragment()).loadBalance();
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }

                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    // Submit DTH Recharge api

    public void submitRecharge() {
        // Dismissed in the response callback, on a failure as on a result.
        progressDialog = apiHelper.showProcessingDialog();

        // Reads the fields again rather than the amount and rechargeNumber captured at the click.
        String number = numberInput.getText().toString();
        String amt = amountInput.getText().toString();

        // url version before encryption
        String urlString = ApiClient.baseUrl;
        Uri rechargeUri = Uri.parse(urlString).buildUpon()
                .appendQueryParameter("api", "arr")
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("oid", selectedOperatorId)
                .appendQueryParameter("num", number)
                .appendQueryParameter("amt", amt)
                .appendQueryParameter("ato", authToken)
                .appendQueryParameter("rti", "2")
                .appendQueryParameter("did", deviceId)
                .build();

        String encryptUrl = rechargeUri.toString();

        // This value goes out twice: inside the encrypted parameters as secretkey, and encrypted
        // on its own in the secret-key header.
        Long secretKey = ApiClient.generateNonce(12);

        // The auth token is not in this JSON; it goes in the auth-token header.
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("api", "arr");
            jsonParams.put("uid", userId);
            jsonParams.put("oid", selectedOperatorId);
            jsonParams.put("num", number);
            jsonParams.put("amt", amt);
            jsonParams.put("rti", "2");
            jsonParams.put("did", deviceId);
            jsonParams.put("secretkey", secretKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Line breaks are removed from each rsaEncrypt result so the value fits on one HTTP header
        // line or in one JSON string.
        String encParam = apiHelper.rsaEncrypt(String.valueOf(jsonParams)).replaceAll("\n", "");
        String encSecretKey = apiHelper.rsaEncrypt(String.valueOf(secretKey)).replaceAll("\n", "");
        String encDeviceID = apiHelper.rsaEncrypt(deviceId).replaceAll("\n", "");

        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        // The request body carries only the encrypted parameters, under "para".
        json.addProperty("para", encParam);

        // Ion.with(this) ties the request to this fragment. The callback runs on the UI thread,
        // where the Toast and dialog calls must run.
        Ion.with(this)
                .load(ApiClient.baseUrl + ApiClient.apiPath + "/arr")
                .setTimeout(ApiClient.timeoutMillis)
                .setHeader(ApiClient.authTokenHeader, authToken)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, encSecretKey)
                .setHeader(ApiClient.apiKeyHeader, encDeviceID)
                .setJsonObjectBody(json)
                .asJsonObject()
                .withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {
                        apiHelper.dismissDialog(progressDialog);
                        // A network or parse failure arrives as e. The user gets a retry toast,
                        // and the form keeps its values.
                        if (e != null) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
                        } else if (result != null) {

                            // "res" picks the branch, and "msg" is shown in both branches.
                            Boolean requestStatus = result.getResult().get("res").getAsBoolean();

                            if (requestStatus) {
                                String message = result.getResult().get("msg").getAsString();

                                amountInput.setText("");
                                numberInput.setText("");
                                // Resetting to 0 runs the spinner listener, which may restore the
                                // saved operator index.
                                operatorSpinner.setSelection(0);
                                Log.e("Login Integration", "Login successfull ..." + message);


                                // show recharge successfull dialog
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Recharge Status")
                                        .setMessage(message)
                                        .setCancelable(false)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            // OK calls the parent DthMainFragment's loadBalance
                                            // before closing the dialog.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((DthMainFragment)getParentFragment()).loadBalance();
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();

                            } else if (!requestStatus) {
                                // On failure the message shows both as a toast and in a dialog,
                                // and the form fields stay filled for another try.
                                String message = result.getResult().get("msg").getAsString();
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                                // show recharge failure dialog
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Recharge Status")
                                        .setMessage(message)
                                        .setCancelable(false)
                                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();

                            }
                        }
                    }
                });
    }


    /**
     * Passes the chosen operator id and the source "dth" to a DthOffersFragment that replaces the
     * activity's fragment_container. selectedOperatorId is null if no operator was chosen since
     * this fragment was created.
     */
    public void openPlans()
    {
        Bundle bundle = new Bundle();
        bundle.putString("operatorId", selectedOperatorId);
        bundle.putString("from","dth");
        AllDthOfferFragment dthOfferFragment = new AllDthOfferFragment();
        DthOffersFragment fragment = new DthOffersFragment();

        // Uses the activity's fragment manager rather than the child manager, so the replacement
        // happens in the activity's own container.
        android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }


    // LOAD OPERATORS API CLASS

    public class OperatorLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            ApiClient apiClient = new ApiClient(getContext());

            if (!userId.isEmpty() || userId != null) {

                // The body, or null, goes into the responseBody field and is also the value
                // returned.
                responseBody = apiClient.fetchSecureByDevice("ol");

                Log.e("Integrating", "Response from url: " + responseBody);
            }
            return responseBody;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Every start of this task (creation, refreshText, swipe) opens a loading dialog here.
            progressDialog = apiHelper.showLoadingDialog(getActivity());
        }

        @Override
        protected void onPostExecute(String responseBody) {
            super.onPostExecute(responseBody);

            try {
                // Dismissed before parsing, so a parse failure cannot leave the dialog open.
                apiHelper.dismissDialog(progressDialog);

                if (responseBody != null) {

                    String operatorCode;     //OCD
                    // This local hides the operatorName field, so parsing does not change the name
                    // shown in the confirm dialog.
                    String operatorName;     //OPE
                    String operatorMin;      //MIL
                    String operatorMax;      //MXL
                    String operatorImage;    //IPH

                    JSONObject json = null;
                    try {
                        json = new JSONObject(responseBody);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonResponse = json.optJSONObject("DS");
                    // If the body is not JSON, json is null, and the outer catch ends the method
                    // here, before operatorItems is cleared, so the spinner keeps its earlier
                    // items.
                    JSONArray jsonArray = jsonResponse.optJSONArray("LST1");
                    // Cleared here, on the UI thread, so the list is rebuilt from this response
                    // alone.
                    operatorItems.clear();

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = jsonArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        lastOperatorId = jsonObject.optString("OID").toString();
                        operatorCode = jsonObject.optString("OCD").toString();
                        operatorName = jsonObject.optString("OPE").toString();
                        operatorMin = jsonObject.optString("MIL").toString();
                        operatorMax = jsonObject.optString("MXL").toString();

                        try {
                            // getString, unlike optString, throws when IPH is absent.
                            // operatorImage is then null, and the next line appends the text
                            // "null" to fallbackBaseUrl.
                            operatorImage = jsonObject.getString("IPH").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            operatorImage = null;
                        }

                        operatorImage = ApiClient.fallbackBaseUrl + operatorImage;

                        // Mapping: OID goes into productName, OCD into category, OPE into type,
                        // MIL into operator, MXL into network and the image URL into channel. The
                        // spinner listener reads productName as the operator id and type as the
                        // name.
                        ProductOffer offer = new ProductOffer();
                        offer.setProductName(lastOperatorId);
                        offer.setCategory(operatorCode);
                        offer.setType(operatorName);
                        offer.setOperator(operatorMin);
                        offer.setNetwork(operatorMax);
                        offer.setChannel(operatorImage);
                        operatorItems.add(offer);

                    }
                    // setting up the 0th position as Select network for operator adapter
                    ProductOffer offers = new ProductOffer();
                    offers.setType("Select Network");
                    // For example, three rows in LST1 give four items: the placeholder at 0 and
                    // the operators at positions 1 to 3.
                    operatorItems.add(0, offers);

                    // The adapter is attached only while getActivity() is non-null.
                    if (getActivity() != null) {
                        // The adapter gets operatorItems itself, so the listener's get(pos) reads
                        // the same list that the spinner shows.
                        LandlineSpinnerAdapter adapter = new LandlineSpinnerAdapter(getActivity(), R.layout.fragment_landline_main_spinner, R.id.textData, operatorItems);
                        operatorSpinner.setAdapter(adapter);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
