/*
 * Recharge form: the user picks an operator, enters a number and an amount, and submits a recharge
 * request. OperatorsTask fetches the operator list ("api=ol") on a worker thread and rebuilds
 * spinnerOperators with a "Select Network" placeholder at position 0. The spinner listener copies
 * the chosen entry into selectedOperatorCode and selectedOperatorName. The submit button asks for
 * confirmation, checks the inputs again and calls submitRecharge, which sends the request with Ion
 * and shows the server's "msg". A refresh, by swipe or by the host's refresh text, resets the
 * form, reloads the operators and calls the host's loadBalance.
 */
package adhoc.app.totalrecharge.End_User;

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

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.adapter.LandlineSpinnerAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.ProductOffer;

/**
 * Recharge form with an operator spinner plus amount and number fields. getParentFragment() is cast to
 * DthTabFragment both here and in the listeners, so this fragment works only where that cast
 * holds.
 */
public class OperatorRechargeFragment extends Fragment {

    Spinner networkSpinner;
    EditText amountField,numberField;
    Button submitButton;
    /**
     * selectedOperatorCode holds the chosen entry's OID and is sent as "oid". selectedOperatorName
     * holds its OPE text for the confirmation message. selectedOperatorId is overwritten for each
     * parsed entry.
     */
    String selectedOperatorCode,selectedOperatorName,selectedOperatorId,amount,number,userId,authToken;
    List<ProductOffer> operators = new ArrayList<>();
    /**
     * Position 0 holds the placeholder, then the LST1 entries follow in order. Spinner positions
     * index this list directly.
     */
    List<ProductOffer> spinnerOperators = new ArrayList<>();
    ApiClient apiClient;
    String response;
    ProgressDialog progressDialog;
    SwipeRefreshLayout refreshLayout;

    /**
     * Spinner position of the current choice. Position 0 is the placeholder and stops submission
     * in the confirmation handler.
     */
    int selectedIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_end_user__dth_recharge, container, false);

        networkSpinner = (Spinner) rootView.findViewById(R.id.spinner);
        amountField = (EditText) rootView.findViewById(R.id.dthRechargeAmount);
        numberField = (EditText) rootView.findViewById(R.id.dthRechargeIdNumber);
        submitButton = (Button) rootView.findViewById(R.id.submitRecharge);
        // Same "UserId" preferences, keys "UID" and "ATO", read once per view creation. A missing
        // key gives "".
        SharedPreferences sharedPreferences =getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = sharedPreferences.getString("UID","");
        authToken = sharedPreferences.getString("ATO","");

        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refresh);

        DthTabFragment hostingFragment = (DthTabFragment)getParentFragment();
        // The refresh text lives in the host's layout and is found through the host's rootView
        // field.
        View parentView = hostingFragment.rootView;
        TextView refreshText = (TextView) parentView.findViewById(R.id.refreshText);
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.setRefreshing(true);


                networkSpinner.setSelection(0);
                amountField.setText("");
                numberField.setText("");

                // apiClient is assigned further down in onCreateView, before any click can reach
                // this listener.
                if(apiClient.isNetworkAvailable()){
                    try {
                        new OperatorsTask().execute(new Void[0]);
                        DthTabFragment hostingFragment = (DthTabFragment)getParentFragment();
                        // Called right after the operator task is started, not after it finishes.
                        hostingFragment.loadBalance();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }


                // Turned off straight away. The task's progress dialog covers the load.
                refreshLayout.setRefreshing(false);
            }
        });

        apiClient =  new ApiClient(getContext());

        // Initial operator load. With no network there is no toast and the spinner stays empty.
        if(apiClient.isNetworkAvailable()){
            new OperatorsTask().execute(new Void[0]);
        }

        networkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                selectedIndex = position;
                // The position indexes spinnerOperators directly. Position 0 yields the
                // placeholder, which only has its type set.
                ProductOffer offer = spinnerOperators.get(position);
                selectedOperatorCode = offer.getProductName();
                selectedOperatorName = offer.getType();


            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                amount = amountField.getText().toString();
                number = numberField.getText().toString();
                // The toast shows only when both fields are empty. If either is filled, the dialog
                // opens and the Yes handler does the per-field check. For example, amount "100"
                // with an empty number opens the dialog, and Yes then shows "Please Enter Number".
                if (amount.isEmpty() && number.isEmpty()){
                    StringBuffer stringBuffer = new StringBuffer();
                    if (amount.isEmpty()) {
                        stringBuffer.append("Please Enter Amount\n");
                    }
                    if (number.isEmpty()) {
                        stringBuffer.append("Please Enter Number\n");
                    }
                    if (selectedIndex==0) {
                        stringBuffer.append("Please select Network");
                    }
                    Toast.makeText(getActivity(), stringBuffer, Toast.LENGTH_SHORT).show();
                }
                else {
                    // The message uses the number, amount and operator name as they were at the
                    // time of the click.
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setMessage("Are you sure you want to \nRecharge " + number + "\nAmount " + amount + "\nOperator " + selectedOperatorName + "?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if(apiClient.isNetworkAvailable()){
                                        // Checks the amount, number, operator choice and token
                                        // again. Any failure shows one toast listing each problem;
                                        // otherwise submitRecharge runs.
                                        if (amount.isEmpty()
                                                || number.isEmpty()
                                                || selectedIndex==0
                                                || authToken.isEmpty()) {

                                            StringBuffer stringBuffer = new StringBuffer();
                                            if (amount.isEmpty()) {
                                                stringBuffer.append("Please Enter Amount\n");
                                            }
                                            if (number.isEmpty()) {
                                                stringBuffer.append("Please Enter Number\n");
                                            }
                                            if (selectedIndex==0) {
                                                stringBuffer.append("Please select Network");
                                            }
                                            if (authToken.isEmpty()) {
                                                // No newline is added, so this text runs straight
                                                // after the network line.
                                                stringBuffer.append("Invalid Auth Token");
                                            }



                                            Toast.makeText(getActivity(), stringBuffer, Toast.LENGTH_SHORT).show();

                                        }
                                        else {
                                            try {
                                                submitRecharge();
                                            }
                                            catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    else {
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


                networkSpinner.setSelection(0);
                amountField.setText("");
                numberField.setText("");

                if(apiClient.isNetworkAvailable()){
                    try {
                        new OperatorsTask().execute(new Void[0]);
                        DthTabFragment hostingFragment = (DthTabFragment)getParentFragment();
                        hostingFragment.loadBalance();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }

                refreshLayout.setRefreshing(false);

            }
        });

        return rootView;

    }

    public void submitRecharge() {
        // A non-cancelable dialog is stored in the shared field and closed only in the Ion
        // callback.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please Wait ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        // The number and amount are read again from the fields. The local amount shadows the field
        // of the same name.
        String rechargeNumber = numberField.getText().toString();
        String amount = amountField.getText().toString();
        Uri uri = Uri.parse(ApiClient.baseUrl);
        // The Uri builder encodes each parameter. "rti" is always sent as "2", alongside uid, oid,
        // num, amt and ato.
        String rechargeUrl = uri.buildUpon().appendQueryParameter("api", "arr")
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("oid", selectedOperatorCode)
                .appendQueryParameter("num", rechargeNumber)
                .appendQueryParameter("amt", amount)
                .appendQueryParameter("ato", authToken)
                .appendQueryParameter("rti", "2")
                .build()
                .toString();
        Ion.with(this)
                .load(rechargeUrl)
                .asJsonObject()
                .withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
            @Override
            public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {
                // Dismissed first so the dialog closes on every outcome. On error the user is asked
                // to try again; a reply without "res" (an error object, or a body that is not JSON)
                // is passed over.
                progressDialog.dismiss();
                // A request error ends with a toast. The form is kept so the user can retry.
                if (e != null) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The reply's "res" is read as a boolean and "msg" as a string. Without "res",
                // nothing further is shown.
                if (result != null && result.getResult() != null && result.getResult().has("res")) {
                    Boolean status = result.getResult()
                            .get("res")
                            .getAsBoolean();
                    if (status) {
                        String message = result.getResult()
                                .get("msg")
                                .getAsString();

                        // On success the form is reset, with the spinner back on the placeholder.
                        amountField.setText("");
                        numberField.setText("");
                        networkSpinner.setSelection(0);

                        Log.e("Login Integration", "Login successfull ..." + message);
                        AlertDialog rechargeAlert = new AlertDialog.Builder(getActivity())
                                .setTitle("Recharge Status")
                                .setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        DthTabFragment hostingFragment = (DthTabFragment)getParentFragment();
                                        // Pressing Ok on the success alert calls the host's
                                        // loadBalance.
                                        hostingFragment.loadBalance();

                                        dialog.dismiss();

                                    }
                                })
                                .show();


                    } else if (!status) {
                        // On failure the message appears both as a toast and in an alert, and the
                        // form is kept.
                        String message = result.getResult()
                                .get("msg")
                                .getAsString();

                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                        AlertDialog rechargeAlert = new AlertDialog.Builder(getActivity())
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

    public class OperatorsTask extends AsyncTask {

        protected String fetchOperators(Void... voids) {


            // A local ApiClient shadows the fragment's field.
            ApiClient apiClient =  new ApiClient(getContext());

            // The request is made only when a user id is stored. Otherwise the response field's
            // current value is returned.
            if (!(userId==null) && !(userId.isEmpty())) {
                String url = apiClient.baseUrl+"?api=ol&uid="+ userId +"&ato="+authToken ;

                response=apiClient.httpGetSimple(url);

                Log.e("Integrating", "Response from url: " + response);


            }

            return response;
        }

        protected void populateOperators(String result) {
            super.onPostExecute(result);

            try{

                progressDialog.dismiss();

                // A null result only closes the dialog and leaves the spinner as it was.
                if(result!=null){

                    JSONObject jsonobject = null;

                    try {
                        jsonobject = new JSONObject(result);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    JSONObject dsArr = jsonobject.optJSONObject("DS");

                    // A missing "DS" or "LST1" throws inside the outer try before the list is
                    // cleared, so the spinner keeps its old entries.
                    JSONArray lst1Arr = dsArr.optJSONArray("LST1");

                    // Cleared here on the UI thread, which the spinner's adapter reads, so the list
                    // is rebuilt with a single placeholder re-added.
                    spinnerOperators.clear();
                    for(int i=0;i<lst1Arr.length();i++)
                    {
                        JSONObject lst1Obj = null;
                        try {
                            lst1Obj = lst1Arr.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // optString returns "" for a missing OID, OCD, OPE, MIL or MXL.
                        selectedOperatorId = lst1Obj.optString("OID").toString();
                        String ocd = lst1Obj.optString("OCD").toString();
                        String ope = lst1Obj.optString("OPE").toString();
                        String mil = lst1Obj.optString("MIL").toString();
                        String mxl = lst1Obj.optString("MXL").toString();
                        String iph = null;
                        try {
                            // getString throws for a missing IPH, leaving iph null. The
                            // concatenation below then ends in the text "null".
                            iph = lst1Obj.getString("IPH").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String channelString = ApiClient.fallbackBaseUrl + iph;

                        // Mapping: product name is OID, category is OCD, type is OPE, operator is
                        // MIL, network is MXL, and channel is the fallback base URL plus IPH.
                        ProductOffer productOffer = new ProductOffer();
                        productOffer.setProductName(selectedOperatorId);
                        productOffer.setCategory(ocd);
                        productOffer.setType(ope);
                        productOffer.setOperator(mil);
                        productOffer.setNetwork(mxl);
                        productOffer.setChannel(channelString);

                        spinnerOperators.add(productOffer);

                    }

                    ProductOffer productOfferLabel = new ProductOffer();
                    productOfferLabel.setType("Select Network");
                    // Inserted after the loop so LST1 entry i lands at spinner position i+1. For
                    // example, three entries give positions 1 to 3 and a list size of 4.
                    spinnerOperators.add(0,productOfferLabel);

                    // The adapter is not set when getActivity() returns null, so the spinner keeps its
                    // previous adapter while the list behind it has already been rebuilt.
                    if(getActivity()!=null) {
                        // A new adapter is created on every load, built on the same list object.
                        LandlineSpinnerAdapter spinnerAdapter = new LandlineSpinnerAdapter(getActivity(), R.layout.fragment_landline_main_spinner, R.id.textData, spinnerOperators);
                        networkSpinner.setAdapter(spinnerAdapter);
                    }

                }
            }
            catch (Exception e){
                e.printStackTrace();
            }


        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast holds because every caller passes new Void[0].
            return fetchOperators((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            populateOperators((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancelable dialog goes into the shared field. populateOperators dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }
    }
}
