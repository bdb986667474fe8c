/*
 * Runs the mobile recharge form: it fills an operator spinner from an "ol" request, reads the
 * number and amount, and after a confirmation dialog sends an "arr" request for the chosen
 * operator. onCreateView reads UID and ATO from the "UserId" preferences, wires every listener and
 * starts the first load. The parent's refresh text and the swipe gesture clear the form and, like
 * view creation, rerun LoadOperatorsTask together with the parent's loadBalance. LoadOperatorsTask
 * fetches on a background thread and rebuilds the shared operators list on the UI thread, with a
 * "Select Network" entry at index 0. The spinner listener and submitRecharge then read the
 * selection from that list.
 */
package adhoc.app.totalrecharge.End_User;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.RechargeTabsFragment;
import adhoc.app.totalrecharge.adapter.LandlineSpinnerAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.ProductOffer;

public class MobileRechargeFragment extends Fragment {
    /**
     * Backs the spinner adapter, so a spinner position is also an index here; after each
     * successful load, index 0 holds the "Select Network" placeholder and the operators from the
     * response follow from 1.
     */
    ArrayList<ProductOffer>operators = new ArrayList<ProductOffer>();
    /**
     * uid and ato come from preferences in onCreateView, with "" when a key is absent; the
     * selected operator fields are set by the spinner listener, and mobileNumber and amount are
     * captured when the recharge button is clicked.
     */
    String selectedOperatorId,selectedOperatorCode,mobileNumber,amount,rechargeResponse,selectedOperatorName,uid,ato;
    /**
     * Starts at 0 by Java default, and 0 is the placeholder, so the button handler refuses to
     * submit until a real operator is picked.
     */
    int selectedPosition;
    Spinner operatorSpinner;
    EditText mobileNumberInput,amountInput;
    Button rechargeButton;
    ApiClient apiClient;
   SwipeRefreshLayout swipeRefreshLayout;
    TextView refreshTextView;
    Handler handler = new Handler();

    private Boolean unusedFlag = false;
    /**
     * While false, onCreateView makes the parent's refresh text visible and attaches its click
     * listener.
     */
    private boolean initialized = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {

        View rootview = inflater.inflate(R.layout.fragment_enduser__mobile_recharge,
                container, false);

        operatorSpinner = (Spinner) rootview.findViewById(R.id.selectNetwork);
        mobileNumberInput = (EditText) rootview.findViewById(R.id.recharge_mobile_number);
        amountInput = (EditText) rootview.findViewById(R.id.recharge_amount);
        rechargeButton = (Button) rootview.findViewById(R.id.signUpBtn);
        swipeRefreshLayout = (SwipeRefreshLayout) rootview.findViewById(R.id.refresh);

        // A missing UID yields "", and LoadOperatorsTask then sends no request.
        SharedPreferences preferences = getContext()
                .getSharedPreferences("UserId",
                        android.content.Context.MODE_PRIVATE);
       uid = preferences.getString("UID", "");
       ato = preferences.getString("ATO", "");
        apiClient = new ApiClient(getActivity());

        // The cast requires this fragment to be placed by MobileRechargeTabFragment's child
        // fragment manager; its rootView field is set at the start of the parent's own
        // onCreateView, before the pager creates this page.
        MobileRechargeTabFragment tabFragment = (MobileRechargeTabFragment)getParentFragment();
        refreshTextView = (TextView)tabFragment.rootView.findViewById(R.id.refreshText);
        if(!initialized) {
            // The parent hides this text when it creates its view; the recharge page shows it so
            // it can serve as a refresh control.
            if (refreshTextView.getVisibility() == View.INVISIBLE || refreshTextView.getVisibility() == View.GONE) {
                refreshTextView.setVisibility(View.VISIBLE);
            }
            refreshTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing both inputs and selecting position 0 returns the form to its empty
                    // state before the reload.
                    swipeRefreshLayout.setRefreshing(true);
                    mobileNumberInput.setText("");
                    operatorSpinner.setSelection(0);
                    amountInput.setText("");

                    if (apiClient.isNetworkAvailable()) {
                        try {
                            // execute() returns before loadBalance runs. If the cast or call
                            // on the next lines throws, the operator load has already started.
                            new LoadOperatorsTask().execute();
                            RechargeTabsFragment fragment = (RechargeTabsFragment) getParentFragment();
                            fragment.loadBalance();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                    // Runs right after the task is started, not when it ends, so the indicator
                    // does not track the load.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
        // The first load on view creation: operators come from the background task, while
        // loadBalance is asked of the parent directly.
        if (apiClient.isNetworkAvailable()) {
            try {
                new LoadOperatorsTask().execute();
                RechargeTabsFragment fragment = (RechargeTabsFragment) getParentFragment();
                fragment.loadBalance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

        // The offer is looked up by the same position in operators, so the list must match the
        // adapter's contents; position 0 yields the placeholder, whose only field set is its name.
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                ProductOffer offer = operators.get(position);
                selectedOperatorCode = offer.getProductName();
                selectedOperatorName = offer.getType();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileNumber = mobileNumberInput.getText().toString();
                amount = amountInput.getText().toString();

                if (apiClient.isNetworkAvailable()) {

                    // All three must hold: both inputs non-empty and a real operator chosen;
                    // otherwise no dialog is shown and the else branch explains why.
                    if(!mobileNumber.isEmpty() && !amount.isEmpty() && selectedPosition!=0){
                        new AlertDialog.Builder(getActivity()).setMessage("Are you sure you want to\n Recharge "+mobileNumber+"\n Amount "+amount+"\n Operator "+selectedOperatorName+"?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Checks the values captured at click time once more
                                        // before submitting.
                                        if (!mobileNumber.isEmpty() && !amount.isEmpty() && selectedPosition != 0) {
                                            try {
                                                submitRecharge();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }else {
                                            Toast.makeText(getActivity(), "Please Enter the fields",Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }).setNegativeButton("No",null).show();

                    }else {
                        // Collects one line for each missing value; with both inputs empty and
                        // position 0 the toast has three lines, and with only the amount missing
                        // it has one.
                        StringBuffer buffer = new StringBuffer();
                        if(amount.isEmpty())
                            buffer.append("Please Enter Amount\n");
                        if(mobileNumber.isEmpty())
                            buffer.append("Please Enter Number\n");
                        if(selectedPosition == 0)
                            buffer.append("Please select Network\n");
                        Toast.makeText(getActivity(), buffer, Toast.LENGTH_SHORT).show();

                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The swipe clears the form and stops the indicator at once, then starts the same reload
        // as the refresh text.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mobileNumberInput.setText("");
                amountInput.setText("");
                operatorSpinner.setSelection(0);
                swipeRefreshLayout.setRefreshing(false);

                if (apiClient.isNetworkAvailable()) {
                    try {
                        new LoadOperatorsTask().execute();
                        RechargeTabsFragment fragment = (RechargeTabsFragment) getParentFragment();
                        fragment.loadBalance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootview;
    }

    public void reload(){
    }

    /**
     * Only the network request runs in doInBackground; parsing and changes to operators and the
     * spinner happen in onPostExecute on the UI thread.
     */
    public class LoadOperatorsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            ApiClient client = new ApiClient(getContext());

            String url ;

            // Reset first, so a request that throws returns null, not the previous response.
            rechargeResponse = null;
            try {

                // With no stored UID no request is sent, the task returns null, and onPostExecute
                // leaves the list and spinner as they were.
                if (uid != null && !uid.isEmpty()) {

                    url = ApiClient.baseUrl + "?api=ol&uid="+uid+"&ato="+ato;

                    rechargeResponse = client.httpGetSimple(url);
                    Log.e("Integrating", "Response from url: " + rechargeResponse);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returns the field, not a local. After a failed request it holds null.
            return rechargeResponse;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // A null result, from no UID or a failed request, leaves the current operators in
            // place.
            if (result != null) {

                String OID, OPE, OCD, minLength, maxLength, imageUrl ,IPH;

                try {

                    JSONObject responseObject = null;
                    try {
                        // If parsing fails, responseObject stays null and the next line throws
                        // into the outer catch; a missing "DS" also throws before the clear below
                        // and keeps the old list, while a missing "LST" throws only after the
                        // clear.
                        responseObject = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject responseObjectDS = responseObject.optJSONObject("DS");

                    JSONArray responseArrayLST = responseObjectDS.optJSONArray("LST");

                    // operators backs the spinner's adapter, so it is emptied here on the UI
                    // thread, just before the refill.
                    operators.clear();
                    // look for each value in array
                    for (int i = 0; i < responseArrayLST.length(); i++) {
                        JSONObject jObject = null;
                        try {
                            jObject = responseArrayLST.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // optString returns "" for a missing key, so every offer gets each of
                        // these fields; selectedOperatorId is overwritten on each pass and ends
                        // holding the last entry's OID.
                        OID = jObject.optString("OID").toString();
                        selectedOperatorId = OID;
                        OCD = jObject.optString("OCD").toString();
                        OPE = jObject.optString("OPE").toString();
                        minLength = jObject.optString("MIL").toString();
                        maxLength = jObject.optString("MXL").toString();
                        try {
                            // getString throws for a missing "IPH", so IPH becomes null and the
                            // string concatenation below appends the text "null" to
                            // fallbackBaseUrl.
                            IPH = jObject.getString("IPH").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            IPH = null;
                        }
                        imageUrl = ApiClient.fallbackBaseUrl + IPH;

                        ProductOffer offer = new ProductOffer();
                        offer.setOperatorId(selectedOperatorId);
                        offer.setOperatorCode(OCD);
                        offer.setOperatorName(OPE);
                        offer.setMinLength(minLength);
                        offer.setMaxLength(maxLength);
                        offer.setImageUrl( imageUrl);

                        operators.add(offer);
                    }

                    // Added after the loop at index 0, so real operators sit at 1..n; a response
                    // with three operators gives a list of four, with spinner positions 1 to 3
                    // selectable for recharge.
                    ProductOffer offer = new ProductOffer();

                    offer.setOperatorName("Select Network");
                    operators.add(0, offer);
                    // When getActivity() is null, the list is still filled but the spinner is not rebound.
                    if (getActivity() != null) {
                        // A new adapter is built on each load; when the fragment is detached, the
                        // list is still refilled but no adapter is created.
                        LandlineSpinnerAdapter adapter = new LandlineSpinnerAdapter(getActivity(), R.layout.fragment_landline_main_spinner, R.id.textData, operators);
                        operatorSpinner.setAdapter(adapter);

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            }

        }
    }

    /**
     * Reads the number and amount again from the inputs rather than from the fields, and sends the
     * operator code chosen in the spinner as "oid"; "rti" is always "2".
     */
    public void submitRecharge() {
        String mobileNumber = mobileNumberInput.getText().toString();
        String rechargeAmount = amountInput.getText().toString();
        String operatorId = selectedOperatorCode;

        // Uri.Builder percent-encodes each value, so a number or amount containing spaces or "&"
        // still arrives as a single parameter.
        Uri.Builder builder = Uri.parse(ApiClient.baseUrl).buildUpon();
        builder.appendQueryParameter("api", "arr");
        builder.appendQueryParameter("uid", uid);
        builder.appendQueryParameter("ato", ato);
        builder.appendQueryParameter("oid", operatorId);
        builder.appendQueryParameter("num", mobileNumber);
        builder.appendQueryParameter("amt", rechargeAmount);
        builder.appendQueryParameter("rti", "2");

        String url = builder.build().toString();
        Ion.with(this).load(url).asJsonObject().withResponse().setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
            @Override
            public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {


                // On failure the user is asked to try again. A reply without "res" (an error
                // object, or a body that is not JSON) is passed over.
                if (e != null) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
                } else {

                    if(result!=null && result.getResult()!=null && result.getResult().has("res")) {

                        // "res" carries the outcome and "msg" the text shown in either dialog.
                        Boolean isSuccess = result.getResult().get("res").getAsBoolean();

                        // On success the form is cleared and, when the dialog's OK is pressed, the
                        // parent's loadAds runs again.
                        if (isSuccess) {
                            String message = result.getResult().get("msg").getAsString();
                            mobileNumberInput.setText("");
                            amountInput.setText("");
                            operatorSpinner.setSelection(0);

                            Log.e("Login Integration", "Login successfull ..." + message);
                            new AlertDialog.Builder(getActivity()).setTitle("Recharge Status").setMessage(message).setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            MobileRechargeTabFragment rechargeTabFragment = (MobileRechargeTabFragment) getParentFragment();
                                            rechargeTabFragment.loadAds();
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else if(!isSuccess){
                            String message = result.getResult().get("msg").getAsString();
                            new AlertDialog.Builder(getActivity()).setTitle("Recharge Status").setMessage(message).setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                }

            }
        });
    }
}
