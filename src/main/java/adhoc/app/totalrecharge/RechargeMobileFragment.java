/*
 * Collects a mobile number, an amount and an operator, then submits a recharge. onCreateView reads
 * the stored credentials and puts back a number and amount saved earlier. While initialized is
 * false, it also wires the parent's refresh label. It then starts an OperatorLoadTask, which fills
 * the spinner with a placeholder at position 0 followed by the operators from the "ol" response.
 * Picking an operator stores its id and name in fields and shows the browse-plans link; that link
 * saves the form to preferences and swaps in OfferListFragment. On return, position 0 can jump
 * back to the saved operator. Submit validates the form and asks for confirmation, then
 * submitRecharge posts an RSA-encrypted JSON payload through Ion and shows the server's message.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.adapter.LandlineSpinnerAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.ProductOffer;
import adhoc.app.totalrecharge.fragments.OfferListFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeMobileFragment extends android.support.v4.app.Fragment {
    String userId;
    ApiClient apiClient;
    EditText mobileNumberInput;
    EditText amountInput;
    Button submitButton;
    /**
     * Backs the spinner: index 0 is the placeholder and index n is the operator shown at spinner
     * position n, which onItemSelected relies on when it calls get(position).
     */
    ArrayList<ProductOffer> operators = new ArrayList<>();
    Spinner operatorSpinner;
    SwipeRefreshLayout swipeRefresh;
    Handler handler = new Handler();
    /**
     * operatorId and operatorName hold the current operator for submitRecharge, openPlans and the
     * confirmation text; choosing position 0 does not reset them, so they keep the last real
     * choice.
     */
    String operatorsResponse, operatorId, lastOperatorId, amount, mobileNumber, operatorName;
    ProgressDialog progressDialog;
    String authToken, deviceId;
    Long secretKey;
    String encodedDeviceId, encodedSecret;
    TextView refreshText;
    /**
     * 0 until a real operator is chosen; the submit check and the browse link both go by this
     * value.
     */
    int selectedOperatorPosition;
    TextView browsePlans;

    /**
     * Hides the soft keyboard for the window that holds editText; a is dereferenced, so it must be
     * non-null.
     */
    public static void hideKeyboard(Activity a, EditText editText) {
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private Boolean busy = false;
    private boolean initialized = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab_mobile, container, false);
        operatorSpinner = (Spinner) rootView.findViewById(R.id.selectNetwork);
        mobileNumberInput = (EditText) rootView.findViewById(R.id.recharge_mobile_number);
        amountInput = (EditText) rootView.findViewById(R.id.recharge_amount);
        submitButton = (Button) rootView.findViewById(R.id.signUpBtn);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        browsePlans = (TextView) rootView.findViewById(R.id.browsePlans);
        browsePlans.setVisibility(View.GONE);

        // Same private "UserId" preferences the submit request and the plan-browsing state use;
        // missing keys give empty strings.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = sharedPreferences.getString("UID", "");
        authToken = sharedPreferences.getString("ATO", "");
        deviceId = sharedPreferences.getString("DID", "");

        apiClient = new ApiClient(getActivity());

        // If the parent is not a RechargeTabsFragment, the cast throws and refreshText stays null,
        // so the refresh label below is never wired.
        try{
            RechargeTabsFragment mParent = (RechargeTabsFragment)getParentFragment();
            refreshText = (TextView) mParent.rootView.findViewById(R.id.refreshText);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }


        if (!initialized){
            try{
                // With a null refreshText this read throws, and the catch below leaves the label
                // unchanged.
                if(refreshText.getVisibility() == View.INVISIBLE || refreshText.getVisibility() == View.GONE){
                    refreshText.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }


            encodedDeviceId = apiClient.rsaEncrypt(deviceId).replaceAll("\n", "");
            secretKey = ApiClient.generateNonce(12);
            encodedSecret = apiClient.rsaEncrypt(String.valueOf(secretKey)).replaceAll("\n", "");


            try {
                // The refresh label clears the form and reloads both the operators and the
                // parent's balance. Resetting the spinner to 0 goes through the position-0
                // branch below, which may restore a saved operator.
                refreshText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        swipeRefresh.setRefreshing(true);
                        mobileNumberInput.setText("");
                        operatorSpinner.setSelection(0);
                        amountInput.setText("");
                        if (apiClient.isNetworkAvailable()){
                            try {
                                // Clears the form before reloading; the operator task and the
                                // balance call run only when the network check passes.
                                new OperatorLoadTask().execute(new Void[0]);
                                ((RechargeTabsFragment)getParentFragment()).loadBalance();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                        }

                        swipeRefresh.setRefreshing(false);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Values saved before leaving for the plans screen are put back. A missing key yields the
        // empty default, so the field is then set to empty text.
        SharedPreferences sharedPreferences1 = getActivity().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        String RechargeAmount = sharedPreferences1.getString("RechargeAmount", "");
        if(RechargeAmount != null){
            amountInput.setText(RechargeAmount);
        }

        String rechargeNumber = sharedPreferences1.getString("rechargeNumber", "");
        if(rechargeNumber != null){
            mobileNumberInput.setText(rechargeNumber);
        }

        browsePlans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the spinner position as a string along with the typed number before
                // leaving, so the form can be rebuilt when this fragment's view is created again.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("UserId", Context.MODE_PRIVATE).edit();
                editor.putString("selectedOpeartor", String.valueOf(selectedOperatorPosition));
                editor.putString("rechargeNumber", mobileNumberInput.getText().toString());
                editor.commit();
                openPlans();
            }
        });

        // Runs on each view creation. If the parent lookup after execute fails, the operator task
        // has already started and only the balance reload is skipped.
        if (apiClient.isNetworkAvailable()) {
            try {
                new OperatorLoadTask().execute(new Void[0]);
                ((RechargeTabsFragment)getParentFragment()).loadBalance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }


        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Recorded before branching, so a reset to the placeholder sets it back to 0 and
                // blocks submit.
                selectedOperatorPosition = position;
                if (position != 0){
                    // A real choice drops the saved position and amount, so a later reset to
                    // position 0 does not jump back to that operator.
                    SharedPreferences.Editor editor = getActivity().getSharedPreferences("UserId", Context.MODE_PRIVATE).edit();
                    editor.remove("selectedOpeartor");
                    editor.remove("RechargeAmount");
                    editor.commit();
                    browsePlans.setVisibility(View.VISIBLE);
                    ProductOffer selectedOperator = operators.get(position);
                    operatorId = selectedOperator.getProductName();
                    operatorName = selectedOperator.getType();
                }
                else {
                    // Example: the user picks position 3 and taps browse plans, which stores "3".
                    // When the view is rebuilt, the new adapter lands on position 0, this branch
                    // reads "3" and selects it, and the callback for position 3 then removes the
                    // key, so the restore happens once.
                    String selectedOpeartor = getActivity().getSharedPreferences("UserId", Context.MODE_PRIVATE).getString("selectedOpeartor", "");
                    if(!selectedOpeartor.isEmpty() && !selectedOpeartor.equals("")){
                        operatorSpinner.setSelection(Integer.parseInt(selectedOpeartor));
                    }
                    else {
                        browsePlans.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Submit mobile recharge api
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileNumber = mobileNumberInput.getText().toString();
                amount = amountInput.getText().toString();

                // The saved operator and amount are dropped on every submit press, whether or not
                // the form passes the check below.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("UserId", Context.MODE_PRIVATE).edit();
                editor.remove("selectedOpeartor");
                editor.remove("RechargeAmount");
                editor.commit();

                if (apiClient.isNetworkAvailable()) {
                    // Every missing item is reported in one toast. Example: a number is typed, the
                    // amount is empty and the spinner is on the placeholder; the toast reads
                    // "Please Enter Amount" then "Please select Network", each on its own line.
                    if(mobileNumber.isEmpty() || amount.isEmpty() || selectedOperatorPosition == 0){
                        StringBuffer buffer = new StringBuffer();
                        if(amount.isEmpty()){
                            buffer.append("Please Enter Amount\n");
                        }
                        if(mobileNumber.isEmpty()){
                            buffer.append("Please Enter Number\n");
                        }
                        if(selectedOperatorPosition == 0){
                            buffer.append("Please select Network\n");
                        }
                        Toast.makeText(getActivity(), buffer, Toast.LENGTH_SHORT).show();
                    }
                    else{
                        // setCancelable(false) means back or an outside touch does not close it;
                        // only Yes or No does, and No just closes it.
                        new AlertDialog.Builder(getActivity())
                                .setMessage("Are you sure you want to\n Recharge "+mobileNumber+"\n Amount "+amount+"\n Operator "+operatorName+"?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // submitRecharge reads the text fields again rather than
                                        // these captured values, so it sends what the fields hold
                                        // when Yes is pressed.
                                        if(mobileNumber.isEmpty() || amount.isEmpty() || selectedOperatorPosition == 0){
                                            Toast.makeText(getActivity(), "Please Enter the fields", Toast.LENGTH_SHORT).show();
                                        }
                                        else{
                                            try {
                                                submitRecharge();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                })
                                .setNegativeButton("No", null)
                                .show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }

            }
        });

        mobileNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the keyboard on every focus change of the number field, gaining or losing,
                // while the amount field hides it only on losing focus.
                hideKeyboard(getActivity(), mobileNumberInput);
            }
        });


        amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    hideKeyboard(getActivity(), amountInput);
                }
            }
        });


        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {
                // The form is cleared and the indicator stopped before the reload; the loading
                // dialog from OperatorLoadTask shows progress instead.
                mobileNumberInput.setText("");
                amountInput.setText("");
                operatorSpinner.setSelection(0);
                swipeRefresh.setRefreshing(false);

                if (apiClient.isNetworkAvailable()) {
                    try {
                        new OperatorLoadTask().execute(new Void[0]);
                        ((RechargeTabsFragment)getParentFragment()).loadBalance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }

            }
        });

        return rootView;
    }

    /**
     * Raw AsyncTask: doInBackground and onPostExecute take and return Object and cast into the
     * typed helpers below.
     */
    public class OperatorLoadTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = apiClient.showLoadingDialog(getActivity());
        }

        /**
         * Runs on the worker thread and returns the raw "ol" response text, or null when the fetch
         * throws.
         */
        protected String loadOperators(Void... ids) {

            // Reset first, so a fetch that throws returns null, not the previous response.
            operatorsResponse = null;
            try {
                if (!userId.isEmpty() || userId!=null) {
                    operatorsResponse = apiClient.fetchSecureByDevice("ol");
                    Log.e("Integrating", "Response from url: " + operatorsResponse);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return operatorsResponse;
        }

        /**
         * Runs on the UI thread. The dialog is dismissed before the response is checked, so a null
         * response just leaves the spinner as it was.
         */
        protected void showOperators(String response) {
            super.onPostExecute(response);
            apiClient.dismissDialog(progressDialog);
            if (response != null) {
                try {
                    JSONObject json = null;

                    try {
                        json = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // If parsing fails or DS is absent, this dereference throws into the outer
                    // catch before operators is touched.
                    JSONObject json2 = json.optJSONObject("DS");
                    JSONArray jsonArray = json2.optJSONArray("LST");
                    // operators backs the spinner's adapter, so it is emptied here on the UI
                    // thread, just before the refill.
                    operators.clear();

                    for (int i = 0; i < jsonArray.length(); i++){
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = jsonArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A fragment field rather than a local, so after the loop it holds the OID
                        // of the last row.
                        lastOperatorId = jsonObject.optString("OID").toString();
                        String operatorCode = jsonObject.optString("OCD").toString();
                        String operatorName = jsonObject.optString("OPE").toString();
                        String operatorMinLength = jsonObject.optString("MIL").toString();
                        String operatorMaxLength = jsonObject.optString("MXL").toString();
                        String img = null;
                        try {
                            // Unlike the optString calls, getString throws when IPH is absent; the
                            // catch leaves img null and the row is still added.
                            img = jsonObject.getString("IPH").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String imgUrl = ApiClient.fallbackBaseUrl + img;

                        ProductOffer po = new ProductOffer();
                        po.setOperatorId(lastOperatorId);
                        po.setOperatorCode(operatorCode);
                        po.setOperatorName(operatorName);
                        po.setMinLength(operatorMinLength);
                        po.setMaxLength(operatorMaxLength);
                        po.setImageUrl(imgUrl);

                        operators.add(po);
                    }

                    // Placeholder entry shown at position 0 of the spinner
                    ProductOffer placeholder = new ProductOffer();
                    placeholder.setOperatorName("Select Network");
                    // Inserted after the loop, which shifts each operator up one place. Example:
                    // three operators from the server give four entries, and spinner positions 1
                    // to 3 map to them.
                    operators.add(0, placeholder);

                    // The adapter is only set when getActivity() is non-null when the task finishes.
                    if(getActivity() != null){
                        LandlineSpinnerAdapter adp = new LandlineSpinnerAdapter(getActivity(),
                                R.layout.fragment_landline_main_spinner, R.id.textData, operators);

                        // A new adapter puts the spinner back on the placeholder, and that
                        // selection callback is where a saved operator position gets restored.
                        operatorSpinner.setAdapter(adp);
                    }

                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute(new Void[0]) passes a real Void[] as the varargs array, so this cast
            // succeeds; a bare execute() on the raw type would pass an Object[] and the cast would
            // throw.
            return loadOperators((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showOperators((String) o);
        }
    }

    public void refresh(){
    }

    /**
     * Shows a wait dialog, builds the request from the current text fields and the chosen
     * operatorId, sends it and reports the server's answer. Callers must have checked that an
     * operator is chosen.
     */
    public void submitRecharge(){
        progressDialog = apiClient.showWaitDialog();
        final String mobilenumber = mobileNumberInput.getText().toString();
        final String amt = amountInput.getText().toString();
        final String URL = Uri.parse(ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "arr")
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("ato", authToken)
                .appendQueryParameter("oid", operatorId)
                .appendQueryParameter("num", mobilenumber)
                .appendQueryParameter("amt", amt)
                .appendQueryParameter("rti", "2")
                .appendQueryParameter("did", deviceId)
                .build().toString();

        // A new nonce for each request; it goes inside the encrypted payload and, encrypted on its
        // own, in a header.
        Long secretKeys = ApiClient.generateNonce(12);

        // The auth token is not part of this object; it travels only as a header.
        JSONObject js = new JSONObject();
        try {
            js.put("api", "arr");
            js.put("uid", userId);
            js.put("oid", operatorId);
            js.put("num", mobilenumber);
            js.put("amt", amt);
            js.put("rti", "2");
            js.put("did", deviceId);
            js.put("secretkey", secretKeys);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON text is RSA-encrypted as one string. Line breaks in the encoded output are
        // stripped so each value fits in one header or JSON field.
        String encryptedQuery = apiClient.rsaEncrypt(String.valueOf(js)).replaceAll("\n","");
        String encryptedSecret = apiClient.rsaEncrypt(String.valueOf(secretKeys)).replaceAll("\n","");
        String encryptedID = apiClient.rsaEncrypt(deviceId).replaceAll("\n","");

        JsonObject params = new JsonObject();
        params.addProperty("para", encryptedQuery);
        // The encrypted payload is the single "para" field of the JSON body; the auth token, the
        // encrypted nonce and the encrypted device id are headers, with the timeout taken from
        // ApiClient.
        Ion.with(this)
                .load(ApiClient.baseUrl + ApiClient.apiPath + "/arr")
                .setTimeout(ApiClient.timeoutMillis)
                .setHeader(ApiClient.authTokenHeader, authToken)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, encryptedSecret)
                .setHeader(ApiClient.apiKeyHeader, encryptedID)
                .setJsonObjectBody(params)
                .asJsonObject()
                .withResponse()
                .setCallback(
                        new FutureCallback<Response<JsonObject>>() {
                            @Override
                            public void onCompleted(Exception e, Response<JsonObject> result) {
                                // The wait dialog is dismissed first, whatever the outcome.
                                apiClient.dismissDialog(progressDialog);
                                // On a transport error the form keeps its input and the user is
                                // asked to try again.
                                if (e != null) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
                                } else if (result != null) {
                                    // The boolean "res" picks the branch; both branches show the
                                    // server's "msg" in an alert that only its OK button closes.
                                    Boolean success = result.getResult().get("res").getAsBoolean();
                                    // On success the form is cleared and the spinner goes back to
                                    // the placeholder. The OK button then reloads the parent's
                                    // balance.
                                    if (success) {
                                        String msg = result.getResult().get("msg").getAsString();
                                        mobileNumberInput.setText("");
                                        amountInput.setText("");
                                        operatorSpinner.setSelection(0);
                                        Log.e("Login Integration", "Login successfull ..." + msg);

                                        new AlertDialog.Builder(getActivity())
                                                .setTitle("Recharge Status")
                                                .setMessage(msg)
                                                .setCancelable(false)
                                                .setPositiveButton("Ok",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog,
                                                                                int whichButton) {
                                                                ((RechargeTabsFragment) getParentFragment()).loadBalance();
                                                                dialog.dismiss();
                                                            }
                                                        }).show();

                                    } else if(!success){
                                        String msg = result.getResult().get("msg").getAsString();
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle("Recharge Status")
                                                .setMessage(msg)
                                                .setCancelable(false)
                                                .setPositiveButton("Ok",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog,
                                                                                int whichButton) {
                                                                dialog.dismiss();
                                                            }
                                                        }).show();
                                    }
                                }
                            }

                        }
                );
    }

    /**
     * Hands operatorId and the "mobile" source tag to OfferListFragment and replaces whatever
     * fills the activity's fragment_container. The browse link saves the form to preferences
     * before calling this.
     */
    public void openPlans(){
        Bundle bundle = new Bundle();
        bundle.putString("operatorId", operatorId);
        bundle.putString("from", "mobile");
        RechargeMobileFragment fragOne = new RechargeMobileFragment();
        OfferListFragment offerListFragment = new OfferListFragment();
        android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        offerListFragment.setArguments(bundle);
        transaction.replace(R.id.fragment_container, offerListFragment);
        transaction.commit();
    }
}
