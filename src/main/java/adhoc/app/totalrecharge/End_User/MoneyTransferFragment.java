/*
 * Lets the user send money from a given mobile number to one of that number's saved beneficiaries.
 * The fragment must be created with arguments holding "number". On creation it reads the user and
 * ATO codes from preferences, runs MainScreenBinder.init on the root view and starts
 * BeneficiaryTask, which fetches the beneficiaries in the background and fills the beneficiary
 * spinner. The two spinner listeners copy the chosen beneficiary's account number, code and IFSC,
 * plus the pay type, into fields that transferMoney reads later. The send button validates the
 * input and shows a progress dialog. transferMoney then sends the request through Ion and shows
 * the server's message in a dialog.
 */
package adhoc.app.totalrecharge.End_User;

import adhoc.app.totalrecharge.AddBeneficiaryFragment;
import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.adapter.OfferSpinnerAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.CardInfo;
import adhoc.app.totalrecharge.api.MainScreenBinder;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MoneyTransferFragment extends android.support.v4.app.Fragment {

    Spinner beneficiarySpinner,payTypeSpinner;
    EditText amountInput;
    ArrayList<String> payTypeLabels = new ArrayList<>();
    ArrayList<String> payTypeItems = new ArrayList<>();
    /**
     * Once loading succeeds, index 0 holds the "Select Beneficiary" entry, so a beneficiaryPos of
     * 0 means no beneficiary has been chosen.
     */
    ArrayList<CardInfo> beneficiaries = new ArrayList<>();
    Button sendButton,addBeneficiaryButton;
    SwipeRefreshLayout swipeRefresh;
    /**
     * The spinner listeners fill these fields and transferMoney reads them. response holds the
     * last raw beneficiary reply and is kept between calls.
     */
    String mobileNumber, payType, accountNumber, beneficiaryCode, ifscCode, response, userId, atoCode;
    /**
     * Shared by the beneficiary load and the transfer. Each one stores a newly shown dialog here
     * and, when it finishes, dismisses whatever this field holds.
     */
    ProgressDialog progressDialog;
    View rootView;
    /**
     * The last selected spinner positions. In both spinners, 0 is the prompt row, and a 0 in
     * either field blocks sending.
     */
    int payTypePos, beneficiaryPos;

    ApiClient networkHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_end_user__money_transfer, container, false);

        beneficiarySpinner = (Spinner) rootView.findViewById(R.id.benificiary_spin);
        payTypeSpinner = (Spinner) rootView.findViewById(R.id.pay_through);
        amountInput = (EditText) rootView.findViewById(R.id.money_transfer_amount);
        sendButton = (Button) rootView.findViewById(R.id.money_transfer_now);
        addBeneficiaryButton = (Button) rootView.findViewById(R.id.add_more_benificiary);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);

        networkHelper = new ApiClient(getContext());

        // Missing keys read as empty strings, which are then sent unchanged in the uid and ato
        // parameters.
        SharedPreferences pref = getContext().getSharedPreferences("UserId",Context.MODE_PRIVATE);
        userId = pref.getString("UID","");
        atoCode = pref.getString("ATO","");

        try {
            // Binder errors are printed and skipped, so the rest of the screen is still set up.
            MainScreenBinder binder = new MainScreenBinder(getActivity(), rootView, userId);
            binder.init();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fragment needs arguments; without them this line throws. The value under "number"
        // goes into every request this screen makes.
        Bundle args = getArguments();
        args.getString("verify");
        mobileNumber = args.getString("number");

        try
        {
            // Only starts the asynchronous load. The spinner is filled later, in onPostExecute,
            // not before this method returns.
            loadBeneficiaries();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Position 0 is a prompt, not a pay type. Only positions 1 and 2 set payType, sent as rty
        // "NEFT" or "IMPS". Cleared first, since the view is made again on the same instance when
        // the user comes back from Add Beneficiary.
        payTypeItems.clear();
        payTypeItems.add("Pay Type");
        payTypeItems.add("NEFT");
        payTypeItems.add("IMPS");

        ArrayAdapter<String> payTypeAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_layout_new,R.id.textSpinner,payTypeItems);
        payTypeSpinner.setAdapter(payTypeAdapter);


        // Copies the selected beneficiary's details into fields for the next send. On the prompt
        // row at position 0, the fields take whatever the prompt entry holds, but the
        // beneficiaryPos check blocks sending in that case.
        beneficiarySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                beneficiaryPos = position;
                if(beneficiaries!=null||beneficiaries.size()!=0)
                {
                    CardInfo card = beneficiaries.get(position);
                    accountNumber = card.getAccountNumber();
                    beneficiaryCode = card.getBeneficiaryCode();
                    ifscCode = card.getIfsc();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        addBeneficiaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AddBeneficiaryFragment();
                Bundle args = new Bundle();
                args.putString("number",mobileNumber);
                AddBeneficiaryFragment f = new AddBeneficiaryFragment();
                // Replaces this fragment and pushes the change on the back stack under this
                // class's name. Back then restores this fragment, and its view is rebuilt through
                // onCreateView.
                android.support.v4.app.FragmentTransaction trans = getFragmentManager().beginTransaction();
                f.setArguments(args);
                trans.replace(R.id.fragment_container,f);
                trans.addToBackStack(MoneyTransferFragment.class.getSimpleName());
                trans.commit();
            }
        });

        payTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                payTypePos = position;
                // The prompt row leaves payType unchanged. The send check rejects the prompt by
                // looking at payTypePos, not payType.
                if(position!=0)
                {
                    payType = parent.getItemAtPosition(position).toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String amount = amountInput.getText().toString();
                boolean isNetworkOn = networkHelper.isNetworkAvailable();
                if(isNetworkOn)
                {
                    // All three must be set: a non-empty amount, a pay type other than the prompt
                    // and a beneficiary other than the prompt. The amount is passed exactly as
                    // typed, with no numeric check here.
                    if(!amount.isEmpty() && payTypePos!=0 && beneficiaryPos!=0)
                    {
                        // This dialog is dismissed at the start of the Ion callback in
                        // transferMoney.
                        progressDialog = networkHelper.showProcessingDialog();
                        transferMoney(amount);
                    }
                    else
                    {
                        // Collects one line per missing item. For example, an empty amount with
                        // the pay type left on the prompt gives "Please Enter Amount" and "Please
                        // Select Payment", each followed by a newline.
                        StringBuffer s = new StringBuffer();
                        if(amount.isEmpty())
                        {
                            s.append("Please Enter Amount\n");
                        }
                        if(payTypePos==0)
                        {
                            s.append("Please Select Payment\n");
                        }
                        if(beneficiaryPos==0)
                        {
                            s.append("Please Select Benificiary\n");
                        }

                        Toast.makeText(getActivity(),s,Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(),"Please check Internet Connection",Toast.LENGTH_SHORT).show();
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets the selections first, so after the list reloads the user must pick a pay
                // type and beneficiary again. With no network, only the form is reset and the old
                // beneficiary list stays.
                payTypeSpinner.setSelection(0);
                beneficiarySpinner.setSelection(0);
                amountInput.setText("");
                boolean isNetworkOn = networkHelper.isNetworkAvailable();
                if(isNetworkOn)
                {
                    try {
                        MainScreenBinder binder = new MainScreenBinder(getActivity(), rootView, userId);
                        binder.init();
                        loadBeneficiaries();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(),"Please check Internet Connection",Toast.LENGTH_SHORT).show();
                }
                // Stopped at once; BeneficiaryTask shows its own progress dialog while it runs.
                swipeRefresh.setRefreshing(false);
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does not fire the swipe listener, so this repeats the swipe steps and
                // shows the spinner by hand.
                swipeRefresh.setRefreshing(true);
                payTypeSpinner.setSelection(0);
                beneficiarySpinner.setSelection(0);
                amountInput.setText("");
                boolean isNetworkOn = networkHelper.isNetworkAvailable();
                if(isNetworkOn)
                {
                    try {
                        MainScreenBinder binder = new MainScreenBinder(getActivity(), rootView, userId);
                        binder.init();
                        loadBeneficiaries();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(),"Please check Internet Connection",Toast.LENGTH_SHORT).show();
                }
                swipeRefresh.setRefreshing(false);
            }
        });

        return rootView;
    }

    /**
     * Moves both spinners back to the prompt row. Through their listeners this sets both positions
     * to 0, so the next send needs new choices. payType and the beneficiary fields keep their old
     * values until something new is picked.
     */
    public void resetForm() {
        payTypeSpinner.setSelection(0);
        amountInput.setText("");
        beneficiarySpinner.setSelection(0);
    }

    /**
     * Builds the request with Uri.Builder, which encodes each value, from the fields the spinner
     * listeners set plus the typed amount. Ion runs the request off the main thread and delivers
     * the callback on the main thread, and the callback's first step dismisses the progress
     * dialog.
     */
    public void transferMoney(String amount) {
        String url = Uri.parse(ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api","mtaddmoneymransfer")
                .appendQueryParameter("mno",mobileNumber)
                .appendQueryParameter("rty",payType)
                .appendQueryParameter("bcd",beneficiaryCode)
                .appendQueryParameter("ano",accountNumber)
                .appendQueryParameter("ifsc",ifscCode)
                .appendQueryParameter("uid",userId)
                .appendQueryParameter("amt",amount)
                .appendQueryParameter("ato",atoCode)
                .build()
                .toString();

        Ion.with(getActivity())
                .load(url)
                .asJsonObject()
                .withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {
                        networkHelper.dismissDialog(progressDialog);
                        // A network or parse error shows a retry toast and does nothing else.
                        if(e!=null)
                        {
                            e.printStackTrace();
                            Toast.makeText(getActivity(),"Please try again",Toast.LENGTH_SHORT).show();
                        }
                        else if(result!=null)
                        {
                            try {
                                // Reads res as a boolean and msg as a string. If either key is
                                // missing, the read throws, the catch below takes it and no
                                // message is shown.
                                Boolean status = Boolean.valueOf(result.getResult().get("res").getAsBoolean());
                                if(status)
                                {
                                    String message = result.getResult().get("msg").getAsString();
                                    // Only success clears the form; on failure the entries stay in
                                    // place for another try.
                                    resetForm();
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Transfer Status")
                                            .setMessage(message)
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                }
                                            })
                                            .show();
                                }
                                else
                                {
                                    String message = result.getResult().get("msg").getAsString();
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Transfer Status")
                                            .setMessage(message)
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Starts BeneficiaryTask. Results reach beneficiaries and the spinner only after the request
     * returns.
     */
    public void loadBeneficiaries()
    {
        new BeneficiaryTask().execute();
    }

    /**
     * Fetches the beneficiaries for mobileNumber on a worker thread and rebuilds the list and
     * spinner on the main thread. onPreExecute shows the progress dialog that onPostExecute
     * dismisses.
     */
    public class BeneficiaryTask extends AsyncTask<Void,Void,String> {
        @Override
        protected String doInBackground(Void... params) {
            ApiClient helper = new ApiClient(getContext());
            try
            {
                // Runs on the worker thread, so no view is touched here; the value returned is the
                // response field.
                response = helper.getResponse(ApiClient.baseUrl+"?api=mtvaliatemobileno&mno="+mobileNumber+"&uid="+userId+"&ato="+atoCode);
                Log.e("Integrating","Response from url: " + response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            networkHelper.dismissDialog(progressDialog);
            // A null reply skips all parsing and leaves the spinner as it was.
            if(s!=null) {

                try {
                    JSONObject jsonObject = null;
                    try {
                        // Bad JSON leaves jsonObject null. The next line then throws, and the
                        // outer catch skips the update.
                        jsonObject = new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String res = jsonObject.optString("res");
                    // res is compared as text, so only the exact string true loads beneficiaries.
                    // Any other reply leaves the old list in place.
                    if (res.equals("true")) {
                        // Beneficiary is an object whose values are objects, one per entry, not an
                        // array. Entries are added in the order its key iterator yields them, and
                        // if the key is missing the next line throws into the outer catch.
                        JSONObject objects = jsonObject.optJSONObject("Beneficiary");
                        Iterator<String> keyIterator = objects.keys();
                        // Cleared only after a good reply has arrived, so a failed reload keeps
                        // the earlier list.
                        beneficiaries.clear();
                        while (keyIterator.hasNext()) {
                            String key = keyIterator.next();
                            Log.v("**********", "**********");
                            Log.v("category key", key);
                            JSONObject object = objects.optJSONObject(key);
                            object.keys();
                            String beneficiaryCode = object.optString("BeneficiaryCode").toString();
                            String beneficiaryName = object.optString("BeneficiaryName").toString();
                            String beneficiaryType = object.optString("BeneficiaryType").toString();
                            String accountNo = object.optString("AccountNumber").toString();
                            String accountType = object.optString("AccountType").toString();
                            String ifsc = object.optString("IFSC").toString();
                            String active = object.optString("Active").toString();

                            CardInfo info = new CardInfo();
                            info.setBeneficiaryCode(beneficiaryCode);
                            info.setBeneficiaryName(beneficiaryName);
                            info.setBeneficiaryType(beneficiaryType);
                            info.setAccountNumber(accountNo);
                            info.setAccountType(accountType);
                            info.setIfsc(ifsc);
                            info.setAccountType(active);
                            beneficiaries.add(info);
                        }
                        // The prompt entry is inserted at index 0 after the adapter is built over
                        // this list. In beneficiaries, index 0 is therefore the prompt, and each
                        // real entry sits one place after its position in key order.
                        OfferSpinnerAdapter adapter = new OfferSpinnerAdapter((android.support.v4.app.FragmentActivity) getContext(),R.layout.spinner_layout_new,R.id.textSpinner,beneficiaries);
                        beneficiarySpinner.setAdapter(adapter);
                        CardInfo info = new CardInfo();
                        info.setBeneficiaryName("Select Beneficiary");
                        beneficiaries.add(0,info);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request starts. A failed request still reaches onPostExecute, which
            // dismisses it.
            progressDialog = networkHelper.showProcessingDialog();
        }
    }

}
