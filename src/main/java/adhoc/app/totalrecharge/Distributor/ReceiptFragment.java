/*
 * Runs a distributor's receipt entry form. It loads the selectable accounts from the server into
 * one spinner, lets the user pick a payment mode in another, and shows the bank and cheque fields
 * that mode needs. Submitting goes from the button's confirmation dialog to submitReceipt, which
 * checks the fields for the chosen mode, and then to postReceipt, which sends an encrypted JSON
 * payload and reports the server's message. The account list, the selected mode index and the
 * progressDialog field are shared by the spinner listeners, the loading task and the request
 * callback. A successful post refreshes the parent fragment's balances and clears the form, while
 * the clear button, swipe-to-refresh and the parent's refresh text each clear the form and reload
 * the accounts.
 */
package adhoc.app.totalrecharge.Distributor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.adapter.PaymentSpinnerAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.ContactInfo;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptFragment extends android.support.v4.app.Fragment {

    /**
     * Backs the account spinner. After a load it holds a "Select Account" placeholder at index 0
     * followed by one entry per server account, so a spinner position indexes it directly.
     */
    ArrayList<ContactInfo> accounts=new ArrayList<>();
    ApiClient api;
    Spinner accountSpinner,modeSpinner;
    EditText amountField, bankNameField, branchNameField, chequeNumberField, referenceNumberField;
    TextView chequeDateView, chequeView;
    Button submitButton, clearButton;
    /**
     * Amount and entry date are captured when submit is tapped and read again inside the
     * confirmation dialog. accountId is set by the account spinner and sent as aid.
     */
    String amountText,entryDate,accountId;
    /**
     * modePosition is the payment mode spinner index (0 Select Mode, 1 CASH, 2 CHEQUE, 3 NEFT). It
     * decides which fields submitReceipt requires and is sent as pmi.
     */
    int accountPosition,modePosition;
    /**
     * userId, atoCode and deviceId are read once from the UserId preferences in onCreateView.
     * response holds the last raw account list text written by the background task.
     */
    String userId, atoCode, deviceId, response;
    /**
     * Shared by the account loading task and the receipt request. Each one stores the dialog it
     * shows here and dismisses whatever this field holds when it finishes.
     */
    ProgressDialog progressDialog;
    RelativeLayout dateLayout;
    View detailsView;
    SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fragment__distributor__receipt,container,false);
        accountSpinner=(Spinner)view.findViewById(R.id.receipt_spinner);
        amountField=(EditText)view.findViewById(R.id.enter_receipt_amount);
        submitButton=(Button)view.findViewById(R.id.submit_receipt);
        clearButton=(Button)view.findViewById(R.id.clear_receipt);
        modeSpinner=(Spinner)view.findViewById(R.id.receipt_amount_spinner);
        bankNameField=(EditText)view.findViewById(R.id.enter_bank_name);
        branchNameField=(EditText)view.findViewById(R.id.enter_branch_name);
        chequeNumberField=(EditText)view.findViewById(R.id.enter_cheque_number);
        referenceNumberField=(EditText)view.findViewById(R.id.enter_reference_number);
        chequeDateView=(TextView)view.findViewById(R.id.enter_cheque_date);
        chequeView=(TextView)view.findViewById(R.id.enter_cheque);
        dateLayout=(RelativeLayout)view.findViewById(R.id.relative_date);
        detailsView=view.findViewById(R.id.visibleView);
        refreshLayout=(SwipeRefreshLayout)view.findViewById(R.id.refresh);
        // The parent fragment must be a ReceiptTabsFragment whose rootView is already inflated;
        // otherwise the cast or the lookup fails while this view is being created.
        TextView refreshText=(TextView)((ReceiptTabsFragment)getParentFragment()).rootView.findViewById(R.id.refreshText);

        // All mode-specific fields start hidden and only appear once the mode spinner selects
        // CHEQUE or NEFT.
        bankNameField.setVisibility(View.GONE);
        branchNameField.setVisibility(View.GONE);
        chequeNumberField.setVisibility(View.GONE);
        chequeDateView.setVisibility(View.GONE);
        referenceNumberField.setVisibility(View.GONE);
        chequeView.setVisibility(View.GONE);
        detailsView.setVisibility(View.GONE);
        api = new ApiClient(getActivity());
        // Missing preferences become empty strings, and an empty userId makes the account task
        // fetch nothing.
        SharedPreferences preferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = preferences.getString("UID", "");
        atoCode = preferences.getString("ATO", "");
        deviceId = preferences.getString("DID", "");

        // Offline, no account list is requested here; the list is only loaded later by one of the
        // refresh actions.
        if (api.isNetworkAvailable()) {
            try {
                // The argument must be a Void array because doInBackground casts its params to
                // Void[]. A plain execute() with no arguments would pass an Object array and fail
                // that cast.
                new AccountsLoadTask().execute(new Void[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Replaces the activity-based client. The task started above has already shown its loading
        // dialog, since onPreExecute runs inside execute. All later handlers and the task's
        // completion step use this instance.
        api = new ApiClient(getContext());

        // The order of these labels is what the modePosition checks and the pmi value rely on, so
        // inserting or reordering entries shifts every mode index.
        List<String> paymentModes = new ArrayList<>();
        paymentModes.add("Select Mode");
        paymentModes.add("CASH");
        paymentModes.add("CHEQUE");
        paymentModes.add("NEFT");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_layout_new , R.id.textSpinner, paymentModes);
        modeSpinner.setAdapter(adapter);

        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 maps to the placeholder, whose code was never set. Positions from 1
                // map to server accounts in response order.
                accountPosition = position;
                ContactInfo contact=accounts.get(position);
                accountId=contact.getCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                modePosition=position;
                // CHEQUE shows every detail field and pre-fills the cheque date with today's date
                // in dd/MM/yyyy form; the user can replace it through the date picker.
                if (modePosition == 2) {
                    bankNameField.setVisibility(View.VISIBLE);
                    branchNameField.setVisibility(View.VISIBLE);
                    chequeNumberField.setVisibility(View.VISIBLE);
                    chequeDateView.setVisibility(View.VISIBLE);
                    referenceNumberField.setVisibility(View.VISIBLE);
                    chequeView.setVisibility(View.VISIBLE);
                    detailsView.setVisibility(View.VISIBLE);

                    Calendar c = Calendar.getInstance();
                    System.out.println("Current time => " + c.getTime());

                    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                    String formattedDate = df.format(c.getTime());

                    chequeDateView.setText(formattedDate);
                }
                // NEFT needs only the bank name and the reference number, so the cheque-specific
                // views are hidden again if CHEQUE was chosen before.
                if(modePosition==3){
                    bankNameField.setVisibility(View.VISIBLE);
                    branchNameField.setVisibility(View.GONE);
                    chequeNumberField.setVisibility(View.GONE);
                    chequeDateView.setVisibility(View.GONE);
                    chequeView.setVisibility(View.GONE);
                    detailsView.setVisibility(View.GONE);
                    referenceNumberField.setVisibility(View.VISIBLE);
                }
                // CASH hides all detail fields. Position 0 matches none of the three branches and
                // leaves visibility as it was.
                if (position == 1) {
                    bankNameField.setVisibility(View.GONE);
                    branchNameField.setVisibility(View.GONE);
                    chequeNumberField.setVisibility(View.GONE);
                    chequeView.setVisibility(View.GONE);
                    chequeDateView.setVisibility(View.GONE);
                    referenceNumberField.setVisibility(View.GONE);
                    detailsView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Today's date is recomputed on every tap and becomes the entry date shown in the
                // confirmation and sent as edt.
                amountText = amountField.getText().toString();

                Calendar c = Calendar.getInstance();
                System.out.println("Current time => " + c.getTime());

                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                entryDate = df.format(c.getTime());

                // Checks run in this order: network first, then a non-empty amount. Only then does
                // the confirmation dialog appear, and only Yes reaches submitReceipt. The amount
                // is not checked here for being a number.
                if (api.isNetworkAvailable()) {
                    if (!amountText.isEmpty()) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage("Are you sure you want to add receipt" + "\n Amount " + amountText + "\n Entry date " + entryDate +"?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (!amountText.isEmpty()) {
                                            try {
                                                submitReceipt(amountText,entryDate);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Toast.makeText(getActivity(), "Please Enter the fields", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .setNegativeButton("No", null)
                                .show();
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
                // Clears the form first so no earlier amount or cheque data remains while the
                // accounts are reloaded.
                clearForm();
                if (api.isNetworkAvailable()) {
                    try {
                        new AccountsLoadTask().execute(new Void[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast.makeText(getActivity(), "Please check Internet connection", Toast.LENGTH_SHORT).show();
                }
                // The swipe indicator is stopped at once rather than when the load ends; the
                // task's own loading dialog shows progress instead.
                refreshLayout.setRefreshing(false);
            }
        });

        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because the text is cleared first, cancelling the picker leaves the date empty,
                // and submitReceipt then falls back to today's date.
                chequeDateView.setText("");
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(chequeDateView.getWindowToken(), 0);
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dialog1 = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, hence the +1. No zero padding is applied, so
                        // day 5 and monthOfYear 2 give 5/3 followed by the year, whereas the
                        // pre-filled value uses dd/MM/yyyy and gives 05/03.
                        chequeDateView.setText(dayOfMonth + "/" +
                                (monthOfYear + 1) + "/" + year);

                    }
                }, year, month, day);

                dialog1.show();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearForm();
                if (api.isNetworkAvailable()) {
                    try {
                        new AccountsLoadTask().execute(new Void[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet connection", Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same reload path as the clear button and swipe-to-refresh, but triggered from a
                // view owned by the parent fragment. The indicator is switched on and off within
                // this one call.
                refreshLayout.setRefreshing(true);
                clearForm();
                if (api.isNetworkAvailable()) {
                    try {
                        new AccountsLoadTask().execute(new Void[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet connection", Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);
            }
        });
        return view;
    }

    /**
     * Clears all form fields
     */
    public void clearForm() {
        amountField.setText("");
        bankNameField.setText("");
        branchNameField.setText("");
        referenceNumberField.setText("");
        chequeDateView.setText("");
        chequeNumberField.setText("");
        // Both spinners return to index 0, the placeholder entries, so the account and mode must
        // be chosen again before the next submit sends a mode-specific request.
        accountSpinner.setSelection(0);
        modeSpinner.setSelection(0);
    }

    /**
     * Checks the fields required by the selected payment mode and submits the receipt
     */
    public void submitReceipt(String ram, String entryDate) {
        // formattedDate starts as today's date and is the value sent as cdt unless the cheque date
        // view holds text.
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String formattedDate = df.format(c.getTime());

        SharedPreferences preferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        preferences.getString("UID", "");
        String ati = preferences.getString("ATI", "");
        String bankName = bankNameField.getText().toString();
        String branchName = branchNameField.getText().toString();
        String chequeNumber = chequeNumberField.getText().toString();
        String chequeDate = chequeDateView.getText().toString();
        String referenceNumber = referenceNumberField.getText().toString();

        // With this fallback formattedDate is never empty, so the date condition in the CHEQUE
        // check always holds, and an empty cheque date sends today's date.
        if(!chequeDate.isEmpty()){
            formattedDate=chequeDate;
        }

        // CHEQUE requires bank, branch, cheque number and reference number. NEFT requires bank and
        // reference, and CASH requires nothing more. For mode 0 no branch runs, so nothing is sent
        // and no message is shown.
        if (modePosition == 2) {
            if (!bankName.isEmpty() && !branchName.isEmpty() && !chequeNumber.isEmpty() && !formattedDate.isEmpty() && !referenceNumber.isEmpty()) {
                // The processing dialog is stored in the shared field so the request callback can
                // dismiss it. It is shown only when a request is actually sent.
                progressDialog = api.showProcessingDialog();
                postReceipt(ati,entryDate,bankName,branchName,chequeNumber,formattedDate,referenceNumber,ram);
            } else {
                Toast.makeText(getActivity(), "Please Enter All Fields", Toast.LENGTH_SHORT).show();
            }
        }
        if (modePosition == 3) {
            if (!bankName.isEmpty() && !referenceNumber.isEmpty()) {
                progressDialog = api.showProcessingDialog();
                // For NEFT the hidden branch and cheque number fields are still sent, carrying
                // whatever text they hold (empty after clearForm).
                postReceipt(ati,entryDate,bankName,branchName,chequeNumber,formattedDate,referenceNumber,ram);
            } else {
                Toast.makeText(getActivity(), "Please Enter All Fields", Toast.LENGTH_SHORT).show();
            }
        }
        if (modePosition == 1) {
            progressDialog = api.showProcessingDialog();
            postReceipt(ati,entryDate,bankName,branchName,chequeNumber,formattedDate,referenceNumber,ram);
        }
    }

    /**
     * Sends one receipt. The first seven parameters fill ati, edt, bnm, brn, cno, cdt and rno, and
     * ram is the amount, while uid, aid and pmi come from fields of the fragment. The method
     * returns at once, and the outcome arrives in the Ion callback.
     */
    public void postReceipt(String ati,String edt, String bnm, String brn, String cno, String cdt, String rno, String ram) {

        Uri.Builder builder = Uri.parse(ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "receipt")
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("ati", ati)
                .appendQueryParameter("aid", accountId)
                .appendQueryParameter("ram",ram )
                .appendQueryParameter("edt", edt)
                .appendQueryParameter("pmi", String.valueOf(modePosition))
                .appendQueryParameter("bnm", bnm)
                .appendQueryParameter("brn", brn)
                .appendQueryParameter("cno", cno)
                .appendQueryParameter("cdt", cdt)
                .appendQueryParameter("rno", rno)
                .appendQueryParameter("ato", atoCode)
                .appendQueryParameter("did", deviceId);
        String builtUrl = builder.build().toString();


        // A fresh nonce per request is placed inside the encrypted JSON as secretkey and is also
        // sent, separately encrypted, in the secret key header.
        Long nonce = api.generateNonce(12);
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("api", "receipt");
            jsObj.put("uid", userId);
            jsObj.put("ati", ati);
            jsObj.put("aid", accountId);
            jsObj.put("ram", ram);
            jsObj.put("edt", edt);
            jsObj.put("pmi", String.valueOf(modePosition));
            jsObj.put("bnm", bnm);
            jsObj.put("brn", brn);
            jsObj.put("cno", cno);
            jsObj.put("cdt", cdt);
            jsObj.put("rno", rno);
            jsObj.put("secretkey", nonce);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole JSON text becomes one encrypted value. Line breaks are removed so each
        // encrypted string fits on a single line as a header or JSON value.
        String encParam = api.rsaEncrypt(String.valueOf(jsObj)).replaceAll("\n", "");
        String encSecretKey = api.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", "");
        // deviceId travels only as the encrypted api-key header and atoCode only as the
        // plain auth-token header. Neither is inside the encrypted JSON.
        String encDeviceId = api.rsaEncrypt(deviceId).replaceAll("\n", "");

        // The request body carries only the encrypted payload, under the key para.
        JsonObject gsonObj = new JsonObject();
        gsonObj.addProperty("para", encParam);

        // The endpoint path ends in the api name receipt. The timeout, header names and content
        // type all come from ApiClient constants.
        Ion.with(this).load(ApiClient.baseUrl + ApiClient.apiPath + "receipt")
                .setTimeout(ApiClient.timeoutMillis)
                .setHeader(ApiClient.authTokenHeader, atoCode)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, encSecretKey)
                .setHeader(ApiClient.apiKeyHeader, encDeviceId)
                .setJsonObjectBody(gsonObj)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        // The dialog is dismissed before anything else, so it closes on both
                        // failures and server replies.
                        api.dismissDialog(progressDialog);
                        // A failure here is only printed; the user sees no message and the form
                        // keeps its data.
                        if (e != null) {
                            e.printStackTrace();
                        } else {

                            // The reply is expected to hold a boolean res and a string msg, and
                            // msg is shown in either case.
                            Boolean success = result.getResult().get("res").getAsBoolean();
                            // On success the message is shown, the parent's balances are reloaded
                            // and the form is cleared, in that order.
                            if (success) {
                                String message = result.getResult().get("msg").getAsString();
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                ((ReceiptTabsFragment)getParentFragment()).loadBalances();
                                clearForm();
                            } else if(!success) {
                                String message1 = result.getResult().get("msg").getAsString();
                                Toast.makeText(getActivity(), message1, Toast.LENGTH_SHORT).show();
                            }

                        }
                    }

                });
    }

    /**
     * Perform AsyncTask to load ACCOUNTS into the Accounts Dropdown
     */
    public class AccountsLoadTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work and stores the loading dialog in
            // the shared field that showAccounts dismisses.
            progressDialog = api.showLoadingDialog(getActivity());
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast needs execute to have been called with a Void array, as each caller in this
            // fragment does.
            return fetchAccounts((Void[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // onPostExecute runs on the UI thread, so the spinner and dialog updates happen in
            // showAccounts rather than in the background step.
            showAccounts((String)o);
        }

        protected String fetchAccounts(Void... arg0) {
            // A separate client is built for the background call, leaving the field api to the
            // UI-thread steps.
            ApiClient apiClient = new ApiClient(getContext());
            try {
                // With an empty userId nothing is fetched and the field's earlier value is
                // returned. On the first load that value is null, which makes showAccounts skip
                // parsing.
                if (userId != null && !userId.isEmpty()) {
                    Uri.Builder builder = Uri.parse(ApiClient.baseUrl).buildUpon()
                            .appendQueryParameter("api", "loadreceipt")
                            .appendQueryParameter("uid", userId)
                            .appendQueryParameter("ato", atoCode)
                            .appendQueryParameter("did", deviceId);
                    String builtUrl = builder.build().toString();

                    // The request is named by its api string. The result text is kept in the
                    // response field and also returned.
                    response = apiClient.fetchSecureByDevice("loadreceipt");

                    // Old entries are dropped only after the fetch returns, so a fetch that throws
                    // leaves the list as it was.
                    accounts.clear();

                    Log.e("Integrating", "Response from url: " + response);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        protected void showAccounts(String response) {
            String ANM, AID;
            super.onPostExecute(response);
            // The loading dialog closes even when the response is null or cannot be parsed.
            api.dismissDialog(progressDialog);
            if (response != null) {
                try {
                    JSONObject obj = null;
                    try {
                        // The expected shape is an object with DS holding an array LST, whose
                        // items carry AID and ANM. If parsing or any of these lookups fails, the
                        // exception reaches the outer handler and the spinner keeps its current
                        // adapter.
                        obj = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject DS = obj.optJSONObject("DS");
                    JSONArray jsonArray = DS.optJSONArray("LST");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = jsonArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // optString yields an empty string when a key is missing, so an item
                        // without AID or ANM still becomes an entry.
                        AID = jsonObject.optString("AID").toString();
                        ANM = jsonObject.optString("ANM").toString();
                        ContactInfo contact=new ContactInfo();
                        contact.setCode(AID);
                        contact.setType(ANM);
                        accounts.add(contact);
                    }
                    try {
                        // The placeholder is inserted after the loop at index 0, shifting server
                        // accounts to positions 1 and up so the selection listener's position
                        // lookup lines up with the spinner.
                        ContactInfo contact=new ContactInfo();
                        contact.setType("Select Account");
                        accounts.add(0,contact);
                        // The task can finish after the fragment has been detached, so the adapter
                        // is built only while an activity is still attached.
                        if (getActivity() != null) {
                            PaymentSpinnerAdapter paymentSpinnerAdapter = new PaymentSpinnerAdapter(getActivity(),
                                    R.layout.payment_spinner_layout,
                                    R.id.payerList, accounts);
                            accountSpinner.setAdapter(paymentSpinnerAdapter);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
