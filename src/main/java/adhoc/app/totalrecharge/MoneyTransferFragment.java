/*
 * Lets the user send money to a saved bank beneficiary of the mobile number given in the
 * arguments. The transfer button validates the form and opens a confirmation dialog. Confirm calls
 * fetchServiceCharge, whose summary dialog's Pay Now calls executeTransfer, which clears the form
 * through resetForm on success. The steps pass data only through instance fields, so the selected
 * beneficiary's details, paymentType and transferAmount must be set before each request reads
 * them. BeneficiaryFetchTask fetches the list off the UI thread and installs it in the beneficiary
 * spinner with a placeholder at index 0, and one progressDialog field holds whichever wait dialog
 * is open.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.adapter.OfferSpinnerAdapter;
import adhoc.app.totalrecharge.api.CardInfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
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

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MoneyTransferFragment extends Fragment {

    ArrayList<String> beneficiaryLabels = new ArrayList<String>();
    /**
     * Rebuilt in onCreateView as the "Pay Type" prompt followed by NEFT and IMPS, so index 0 is
     * never a real pay type.
     */
    ArrayList<String> payTypeLabels = new ArrayList<String>();

    /**
     * Backing list of the beneficiary spinner; after a successful load, index 0 holds the "Select
     * Beneficiary" placeholder and server entries start at 1, so a spinner position is used
     * directly as an index here.
     */
    ArrayList<CardInfo> beneficiaries = new ArrayList<CardInfo>();

    EditText amountField;
    Button transferButton;
    Button addBeneficiaryButton;
    Spinner beneficiarySpinner;
    Spinner paymentSpinner;
    SwipeRefreshLayout refreshLayout;

    /**
     * Details of the selected beneficiary, copied from its CardInfo on each spinner selection; the
     * transfer request sends them as ano, bcd and ifsc, while payeeName is only displayed.
     */
    String accountNumber;
    String beneficiaryCode;
    String ifscCode;
    /**
     * Filled from the service-charge reply (VAL and COM) and shown in the summary dialog.
     */
    String receiveAmount;
    String serviceCharge;
    /**
     * Raw amount text, read from amountField each time the transfer button is pressed; both
     * requests send it as amt without parsing it here.
     */
    String transferAmount;
    /**
     * Loaded from the UserId preferences in onCreateView; atoCode also goes out as the ato header
     * on both Ion requests.
     */
    String atoCode;
    String mobileNumber;
    /**
     * Pay type label chosen in paymentSpinner and sent as rty; it only changes on a non-zero
     * selection, so it can keep an older value while the prompt is shown.
     */
    String paymentType;
    String payeeName;
    String userId;
    String deviceId;
    /**
     * Reset at the start of each fetch, so a fetch that throws returns null, not the previous body.
     */
    String responseBody;

    adhoc.app.totalrecharge.api.ApiClient api;
    /**
     * Current spinner positions, where 0 means the prompt entry; the transfer button refuses to
     * proceed while either one is 0.
     */
    int beneficiaryPosition;
    int paymentPosition;

    /**
     * Shared by the transfer wait dialog, executeTransfer's own dialog and the one from
     * BeneficiaryFetchTask; opening a new one replaces the reference, so only the latest can be
     * dismissed through it.
     */
    ProgressDialog progressDialog;

    /**
     * Builds the view, reads stored credentials and arguments, starts the balance and beneficiary
     * loads, and attaches every listener; the credentials and mobileNumber must be set before
     * loadBeneficiaries, whose task reads them when it builds its URL.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Initialize Views of Fragment.
        View rootView = inflater.inflate(R.layout.fragment_fragment__money__transfer2, container, false);

        // UI Declarations
        beneficiarySpinner = (Spinner) rootView.findViewById(R.id.benificiary_spin);
        paymentSpinner = (Spinner) rootView.findViewById(R.id.pay_through);
        amountField = (EditText) rootView.findViewById(R.id.money_transfer_amount);
        transferButton = (Button) rootView.findViewById(R.id.money_transfer_now);
        addBeneficiaryButton = (Button) rootView.findViewById(R.id.add_more_benificiary);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);

        // API Client.
        api = new adhoc.app.totalrecharge.api.ApiClient(getContext());

        // Fetch User Credentials From Shared Preferences.
        SharedPreferences settings = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        // A missing key yields an empty string, which is then sent as it is.
        userId = settings.getString("UID", "");
        atoCode = settings.getString("ATO", "");
        deviceId = settings.getString("DID", "");

        // Fetch User Balance
        try {
            // Wrapped in try so that a failure to start the balance refresh only gets logged and
            // does not stop the rest of the view setup.
            adhoc.app.totalrecharge.api.BalanceLoader loader = new adhoc.app.totalrecharge.api.BalanceLoader(getActivity(), rootView, userId, atoCode, deviceId);
            loader.refresh();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Callers must supply arguments with a "number" entry; with no arguments getArguments()
        // returns null and the following line throws.
        Bundle extras = getArguments();
        String verifyResponse = extras.getString("verify");
        mobileNumber = extras.getString("number");

        // Load Bindicaries
        try {
            // Runs asynchronously: the spinner is filled later in onPostExecute, so beneficiaries
            // is still empty when the listeners below are attached.
            loadBeneficiaries();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Cleared first so the list holds exactly three entries; for example, selecting position 2
        // makes paymentType "IMPS".
        payTypeLabels.clear();
        payTypeLabels.add("Pay Type");
        payTypeLabels.add("NEFT");
        payTypeLabels.add("IMPS");

        ArrayAdapter payTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout_new, R.id.textSpinner, payTypeLabels);
        paymentSpinner.setAdapter(payTypeAdapter);

        // Select Beneficiary
        beneficiarySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is used as an index into beneficiaries, where index 0 is the
                // placeholder added after loading, so position 1 is the first server entry.
                beneficiaryPosition = position;
                if (beneficiaries != null || beneficiaries.size() != 0) {
                    CardInfo beneficiaryDetails = beneficiaries.get(position);

                    accountNumber = beneficiaryDetails.getAccountNumber();
                    beneficiaryCode = beneficiaryDetails.getBeneficiaryCode();
                    ifscCode = beneficiaryDetails.getIfsc();
                    payeeName = beneficiaryDetails.getBeneficiaryName();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        addBeneficiaryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AddBeneficiaryFragment verifyCodeFragment = new AddBeneficiaryFragment();
                Bundle args = new Bundle();
                args.putString("number", mobileNumber);

                // Opens AddBeneficiaryFragment with the same mobile number, replacing this
                // fragment in fragment_container and adding it to the back stack so Back returns
                // here.
                AddBeneficiaryFragment fragment = new AddBeneficiaryFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                fragment.setArguments(args);
                transaction.replace(R.id.fragment_container, fragment);
                transaction.addToBackStack(MoneyTransferFragment.class.getSimpleName());
                transaction.commit();
            }
        });


        //payment type
        paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                paymentPosition = position;
                // Position 0 is the prompt, so selecting it leaves paymentType unchanged.
                if (position != 0) {
                    paymentType = parent.getItemAtPosition(position).toString();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read on every press, so later edits are picked up and the confirmation shows
                // exactly the text entered.
                transferAmount = amountField.getText().toString();

                if (api.isNetworkAvailable()) {
                    // All three inputs are required; otherwise the else branch lists each missing
                    // one in a single toast, e.g. an empty amount with no pay type gives two
                    // lines.
                    if (!transferAmount.isEmpty() && paymentPosition != 0 && beneficiaryPosition != 0) {
                        // This wait dialog closes in the fetchServiceCharge callback or on Cancel.
                        progressDialog = api.showWaitDialog();

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        int layout = R.layout.money_alert_layout;
                        View dialogView = inflater.inflate(layout, null);

                        alertDialog.setView(dialogView);

                        TextView payeeNameView = (TextView) dialogView.findViewById(R.id.name);
                        TextView payeeAccView = (TextView) dialogView.findViewById(R.id.acc);
                        TextView payeeBAccView = (TextView) dialogView.findViewById(R.id.bacc);
                        TextView payeeAmountView = (TextView) dialogView.findViewById(R.id.amt);

                        payeeNameView.setText(payeeName);
                        payeeAccView.setText(accountNumber);
                        payeeBAccView.setText(ifscCode);
                        payeeAmountView.setText(transferAmount);

                        // Not cancelable, so Back cannot close it; the user has to choose Confirm
                        // or Cancel.
                        alertDialog
                                .setCancelable(false)
                                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Only asks for the service charge; no transfer is
                                            // sent until Pay Now in the summary dialog.
                                            fetchServiceCharge();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        api.dismissDialog(progressDialog);
                                    }
                                })
                                .show();
                    } else {
                        StringBuffer errorMessage = new StringBuffer();
                        if (transferAmount.isEmpty()) {
                            errorMessage.append("Please Enter Amount\n");
                        }

                        if (paymentPosition == 0) {
                            errorMessage.append("Please Select Payment\n");
                        }

                        if (beneficiaryPosition == 0) {
                            errorMessage.append("Please Select Benificiary\n");
                        }

                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }


        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Returning both spinners to their prompt entries and clearing the amount makes
                // the user choose again against the reloaded list.
                paymentSpinner.setSelection(0);
                beneficiarySpinner.setSelection(0);
                amountField.setText("");
                if (api.isNetworkAvailable()) {
                    try {
                        loadBeneficiaries();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please check Internet Connection", Toast.LENGTH_SHORT).show();

                }
                // Stops the swipe indicator right away instead of when the load finishes; the
                // task's own wait dialog covers the load.
                refreshLayout.setRefreshing(false);
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the swipe indicator for the same reset and reload that a swipe triggers,
                // then hides it as soon as the load has been started.
                refreshLayout.setRefreshing(true);
                paymentSpinner.setSelection(0);
                beneficiarySpinner.setSelection(0);
                amountField.setText("");
                if (api.isNetworkAvailable()) {
                    try {
                        loadBeneficiaries();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please check Internet Connection", Toast.LENGTH_SHORT).show();

                }
                refreshLayout.setRefreshing(false);
            }
        });


        return rootView;
    }


    /**
     * Asks the server for the charge on transferAmount, then shows a summary of the amount, the
     * charge and what the payee receives; Pay Now there calls executeTransfer. Its callback also
     * closes the wait dialog opened by the transfer button, whatever the outcome.
     */
    public void fetchServiceCharge() {

        String moneyTransferUrl = Uri.parse(adhoc.app.totalrecharge.api.ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "getmtcharge")
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("amt", transferAmount)
                .appendQueryParameter("ATO", atoCode)
                .appendQueryParameter("did", deviceId)
                .build().toString();

        Ion.with(getActivity())
                .load(moneyTransferUrl)
                .setHeader("ato", atoCode)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception error, Response<JsonObject> result) {
                        // Dismissed before anything else, so no outcome, including a parse failure
                        // below, leaves it open.
                        api.dismissDialog(progressDialog);

                        if (error != null) {
                            error.printStackTrace();
                            Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
                        } else if (result != null) {
                            try {
                                // Expects DS.LST to be an array; a missing key or a wrong type
                                // throws and is caught below, and then no summary appears.
                                JsonArray messageArray = result.getResult().get("DS").getAsJsonObject().get("LST").getAsJsonArray();

                                // Each entry overwrites the two fields, so only the last one
                                // counts; with an empty array they keep their earlier values (null
                                // on first use), and the summary shows those.
                                for (int i = 0; i < messageArray.size(); i++) {
                                    JsonObject messageObject = messageArray.get(i).getAsJsonObject();
                                    messageObject.get("CVL").getAsString();
                                    serviceCharge = messageObject.get("COM").getAsString();
                                    receiveAmount = messageObject.get("VAL").getAsString();
                                }

                                new AlertDialog.Builder(getActivity())
                                        .setTitle("Money Transfer Summary")
                                        .setMessage(" Transfer Amount " + transferAmount + "\n Service Charge " + serviceCharge + "\n To Receive " + receiveAmount)
                                        .setCancelable(false)
                                        .setPositiveButton("Pay Now", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    executeTransfer();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                        .setNegativeButton("Cancel", null)
                                        .show();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Sends the transfer with the selected beneficiary, pay type and amount behind a
     * non-cancelable Processing dialog, then reports the server's msg in a dialog; only a true res
     * clears the form. A network error shows a retry toast instead.
     */
    public void executeTransfer() {
        // Built here rather than through api.showWaitDialog, and stored in the shared field so the
        // callback can close it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Processing ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        String moneyTransferUrl = Uri.parse(adhoc.app.totalrecharge.api.ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "mtaddmoneymransfer")
                .appendQueryParameter("mno", mobileNumber)
                .appendQueryParameter("rty", paymentType)
                .appendQueryParameter("bcd", beneficiaryCode)
                .appendQueryParameter("ano", accountNumber)
                .appendQueryParameter("ifsc", ifscCode)
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("amt", transferAmount)
                .appendQueryParameter("ato", atoCode)
                .appendQueryParameter("did", deviceId)
                .build().toString();

        Ion.with(getActivity())
                .load(moneyTransferUrl)
                .setHeader("ato", atoCode)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception error, Response<JsonObject> result) {
                        progressDialog.dismiss();
                        if (error != null) {
                            error.printStackTrace();
                            Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
                        } else if (result != null) {
                            try {
                                // res must be a JSON boolean and msg a string; a missing or
                                // mistyped field throws and is caught, and then the user sees no
                                // status dialog.
                                Boolean status = result.getResult().get("res").getAsBoolean();
                                if (status) {
                                    String msg = result.getResult().get("msg").getAsString();
                                    // Cleared before the dialog so the form is ready for another
                                    // transfer; on failure the inputs are kept so the user can
                                    // retry.
                                    resetForm();
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Transfer Status")
                                            .setMessage(msg)
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                } else {
                                    String msg = result.getResult().get("msg").getAsString();
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle("Transfer Status")
                                            .setMessage(msg)
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Returns both spinners to their prompt entries and empties the amount, so the transfer button
     * rejects the form until new choices are made.
     */
    public void resetForm() {
        paymentSpinner.setSelection(0);
        amountField.setText("");
        beneficiarySpinner.setSelection(0);
    }

    /**
     * Starts a new BeneficiaryFetchTask on each call; a call from a refresh does not cancel an
     * earlier task that is still running.
     */
    public void loadBeneficiaries() {
        // Call API to fetch beneficiaries.
        new BeneficiaryFetchTask().execute();
    }

    /**
     * Fetches the beneficiaries for mobileNumber and rebuilds the spinner. onPreExecute and
     * onPostExecute run on the UI thread and bracket the request with a wait dialog, while
     * doInBackground makes the network call.
     */
    public class BeneficiaryFetchTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = api.showWaitDialog();
        }

        @Override
        protected String doInBackground(Void... voids) {
            adhoc.app.totalrecharge.api.ApiClient apiClient = new adhoc.app.totalrecharge.api.ApiClient(getContext());
            // Each value goes through Uri.encode, so characters such as & or spaces in stored
            // values cannot break the query string.
            String apiUrl = adhoc.app.totalrecharge.api.ApiClient.baseUrl + "?api=mtvaliatemobileno&mno=" + Uri.encode(mobileNumber) + "&uid=" + Uri.encode(userId) + "&ato=" + Uri.encode(atoCode) + "&did=" + Uri.encode(deviceId);

            responseBody = null;
            try {
                responseBody = apiClient.httpGetSimple(apiUrl);
                Log.e("Integrating", "Response from url: " + responseBody);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return responseBody;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            api.dismissDialog(progressDialog);

            // A null result means the request threw or returned nothing; the existing list and
            // spinner are then left as they are.
            if (result != null) {
                try {
                    // If the body is not JSON, mainObject stays null and the optString call
                    // throws; the outer catch logs it and nothing changes.
                    JSONObject mainObject = null;
                    try {
                        mainObject = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // optString turns a boolean true into "true", so this matches res whether it
                    // arrives as a boolean or as a string.
                    String status = mainObject.optString("res");
                    if (status.equals("true")) {
                        // Beneficiary maps arbitrary keys to one beneficiary object each; the keys
                        // themselves are only logged.
                        JSONObject beneficiaryObjects = mainObject.optJSONObject("Beneficiary");

                        // The list is cleared here, on the UI thread, only when a fresh list came;
                        // if the request throws, the old entries are kept.
                        beneficiaries.clear();
                        Iterator iterator = beneficiaryObjects.keys();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            Log.v("**********", "**********");
                            Log.v("category key", key);

                            JSONObject beneficiaryObject = beneficiaryObjects.optJSONObject(key);
                            Iterator iterator_in = beneficiaryObject.keys();
                            // optString returns an empty string for a missing field, so each
                            // CardInfo gets "" rather than null for anything absent.
                            String beneficiaryCode = beneficiaryObject.optString("BeneficiaryCode").toString();
                            String beneficiaryName = beneficiaryObject.optString("BeneficiaryName").toString();
                            String beneficiaryType = beneficiaryObject.optString("BeneficiaryType").toString();
                            String accountNumber = beneficiaryObject.optString("AccountNumber").toString();
                            String accountType = beneficiaryObject.optString("AccountType").toString();
                            String ifsc = beneficiaryObject.optString("IFSC").toString();
                            String active = beneficiaryObject.optString("Active").toString();

                            CardInfo beneficiary = new CardInfo();
                            beneficiary.setBeneficiaryCode(beneficiaryCode);
                            beneficiary.setBeneficiaryName(beneficiaryName);
                            beneficiary.setBeneficiaryType(beneficiaryType);
                            beneficiary.setAccountNumber(accountNumber);
                            beneficiary.setAccountType(accountType);
                            beneficiary.setIfsc(ifsc);
                            beneficiary.setAccountType(active);
                            beneficiaries.add(beneficiary);
                        }

                        OfferSpinnerAdapter beneficiaryAdapter = new OfferSpinnerAdapter((FragmentActivity) getContext(), R.layout.spinner_layout_new, R.id.textSpinner, beneficiaries);
                        beneficiarySpinner.setAdapter(beneficiaryAdapter);

                        // Placed at index 0 to match paymentSpinner's prompt convention, so a
                        // beneficiary position of 0 means nothing has been chosen; the placeholder
                        // carries only a name.
                        CardInfo placeholder = new CardInfo();
                        placeholder.setBeneficiaryName("Select Beneficiary");
                        beneficiaries.add(0, placeholder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
