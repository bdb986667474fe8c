/*
 * Lets the user add a bank beneficiary for the mobile number passed in the fragment arguments
 * under "number". It collects name, account number, IFSC and a transfer type chosen from a
 * spinner, then sends them with the stored user id and token as query parameters of the
 * mtaddbeneficiary request, made asynchronously through Ion. The spinner listener writes
 * selectedIndex and selectedPayType, which the submit handler and addBeneficiary later read. On a
 * successful reply the returned RNO is kept in referenceNumber, and once the user confirms the
 * dialog, OtpFragment replaces the container with "number" and "rno" as its arguments. Cancel goes
 * to MoneyTransferFragment with the same two arguments, and both refresh paths clear the form and
 * rebind the header through MainScreenBinder.
 */
package adhoc.app.totalrecharge.End_User;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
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

import adhoc.app.totalrecharge.MoneyTransferFragment2;
import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.MainScreenBinder;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class AddBeneficiaryFragment extends android.support.v4.app.Fragment {

    EditText accountNameInput, accountNumberInput,ifscInput;
    Button addBeneficiaryButton;
    Button cancelButton;
    /**
     * referenceNumber stays null until a successful add sets it from the reply's RNO, so Cancel
     * pressed before that puts a null "rno" into the bundle; selectedPayType is the spinner text
     * sent as rty.
     */
    String mobileNumber,referenceNumber,selectedPayType,userId,authToken;
    ApiClient apiHelper;
    ProgressDialog progressDialog;
    SwipeRefreshLayout refreshLayout;
    View rootView;
    Spinner paySpinner;
    /**
     * Index 0 holds the "Pay Through" prompt, and indices 1 and 2 hold IMPS and NEFT, so a
     * position greater than 0 is a real choice.
     */
    ArrayList<String> payOptions;
    /**
     * Zero means no transfer type has been chosen, and submission is refused while it is zero.
     */
    int selectedIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_end_user__money_transfer__add_benificiary, container, false);
        paySpinner = (Spinner) rootView.findViewById(R.id.pay_through);
        accountNameInput = (EditText) rootView.findViewById(R.id.money_transfer_account_name);
        accountNumberInput = (EditText) rootView.findViewById(R.id.money_transfer_account_number);
        ifscInput = (EditText) rootView.findViewById(R.id.ifsc_code);
        addBeneficiaryButton = (Button) rootView.findViewById(R.id.add_benificiary);
        cancelButton = (Button) rootView.findViewById(R.id.cancel);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        apiHelper = new ApiClient(getContext());
        // UID and ATO fall back to "" when absent, and an empty ATO blocks submission below.
        SharedPreferences preference = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = preference.getString("UID", "");
        authToken = preference.getString("ATO","");

        // The fragment must be created with arguments that hold a "number" string, because the
        // submit check calls isEmpty() on this value.
        mobileNumber = getArguments().getString("number");
        // The prompt is added first so that position 0 can act as the "nothing chosen" marker that
        // the listener and the validation test for.
        payOptions = new ArrayList<String>();
        payOptions.add("Pay Through");
        payOptions.add("IMPS");
        payOptions.add("NEFT");

        try{
            loadDetails();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Each option is drawn with spinner_layout_new, and its text goes into the TextView with
        // id textSpinner.
        ArrayAdapter payAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_layout_new,
                R.id.textSpinner, payOptions);
        paySpinner.setAdapter(payAdapter);

        paySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // selectedPayType is only overwritten for a real choice. For example, choosing
                // NEFT (position 2) sets it to "NEFT", and a later reset to position 0 keeps
                // "NEFT" while selectedIndex returns to 0, which still blocks submission until a
                // type is picked again.
                selectedIndex = position;
                if (selectedIndex != 0) {
                    selectedPayType = parent.getItemAtPosition(position).toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });


        addBeneficiaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String name = accountNameInput.getText().toString();
                String account = accountNumberInput.getText().toString();
                String ifsc = ifscInput.getText().toString();

            // Connectivity is checked before any validation, so with no network only the
            // connection toast appears.
            if(apiHelper.isNetworkAvailable()){
                //check for empty
                if (name.isEmpty() || account.isEmpty() || ifsc.isEmpty()
                        || mobileNumber.isEmpty() || selectedIndex == 0 || authToken.isEmpty()){
                    // Builds one line for each missing name, account number or mobile number, plus
                    // the prompt line. For example, an empty name with position 0 selected gives
                    // "Please enter Name\n" followed by "Please select Account".
                    StringBuffer sb = new StringBuffer();
                    if (name.isEmpty()){
                        sb.append("Please enter Name\n");
                    }
                    if (account.isEmpty()){
                        sb.append("Please enter Account Number\n");
                    }
                    if (mobileNumber.isEmpty()){
                        sb.append("Please enter Mobile Number\n");
                    }

                    if (selectedIndex == 0){
                        sb.append("Please select Account");
                    }

                    Toast.makeText(getActivity(), sb, Toast.LENGTH_SHORT).show();
                }else{
                    try{
                        // The request sends the selectedPayType text as rty, so the chosen string
                        // such as "IMPS" is what the server receives.
                        addBeneficiary(name,account,ifsc, mobileNumber,selectedIndex);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }else{
                Toast.makeText(getActivity(),"Please check Internet Connection",Toast.LENGTH_SHORT).show();
            }
            }//on click
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Resets the inputs and sets the spinner back to position 0 before leaving, so the
                // form is empty if this fragment is shown again.
                clearFields();
                adhoc.app.totalrecharge.AddBeneficiaryFragment addBeneficiaryFragment = new adhoc.app.totalrecharge.AddBeneficiaryFragment();
                Bundle bundle = new Bundle();
                bundle.putString("number", mobileNumber);
                bundle.putString("rno",referenceNumber);
                // Pops the back stack through the most recent entry named after
                // MoneyTransferFragment2, inclusive. The new MoneyTransferFragment is then
                // recorded under MobileNumberFragment2's name, so a later inclusive pop by that
                // name removes it as well.
                AddBeneficiaryFragment.this.getFragmentManager().popBackStack(MoneyTransferFragment2.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                MoneyTransferFragment moneyTransferFragment = new MoneyTransferFragment();
                android.support.v4.app.FragmentTransaction transaction = AddBeneficiaryFragment.this.getFragmentManager().beginTransaction();
                moneyTransferFragment.setArguments(bundle);
                transaction.replace(R.id.fragment_container, moneyTransferFragment);
                transaction.addToBackStack(MobileNumberFragment2.class.getSimpleName());
                transaction.commit();
            }
        });

        // Pull-to-refresh clears the form and rebinds the header. The indicator is turned off as
        // soon as loadDetails returns.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                clearFields();
                loadDetails();
                refreshLayout.setRefreshing(false);
            }
        });
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indicator is switched on and off within the same UI-thread handler, around a
                // synchronous clear and rebind.
                refreshLayout.setRefreshing(true);
                clearFields();
                loadDetails();
                refreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }


    /**
     * Rebinds the shared header views in rootView for the stored user id. Any exception is printed
     * and swallowed, so a failure leaves the screen as it was.
     */
    public void loadDetails(){
        try{
            new MainScreenBinder(getActivity(), rootView, userId).init();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens a wait dialog that the user cannot cancel, builds the request and returns at once. The
     * Ion callback later dismisses the dialog and decides where the user goes next.
     */
    public void addBeneficiary(String benificiaryName, String accountNumber, String IFSC, String mobileNumber, int payType) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please Wait ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        // Uri.Builder encodes each value as it appends it to ApiClient.baseUrl, so names with
        // spaces or symbols reach the server intact.
        String url = Uri.parse(ApiClient.baseUrl)
                .buildUpon()
                .appendQueryParameter("api", "mtaddbeneficiary")
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("mno", mobileNumber)
                .appendQueryParameter("rty", selectedPayType)
                .appendQueryParameter("bnm", benificiaryName)
                .appendQueryParameter("bac", accountNumber)
                .appendQueryParameter("ifsc", IFSC)
                .appendQueryParameter("ato", authToken)
                .build().toString();

        Ion.with(getContext())
                .load(url).asJsonObject()
                .withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {
                        // The dialog is dismissed before any branch, so it closes on the error,
                        // success, failure and null-result paths alike.
                        progressDialog.dismiss();
                        // A transport or parse failure shows a retry toast and leaves the form
                        // filled in, so the user can submit again.
                        if(e != null) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
                        } else {
                            if (result != null) {
                                try {
                                    // The "res", "msg" and "RNO" reads are inside the try, so a
                                    // missing or mistyped key throws there. The exception is only
                                    // printed, and no dialog appears.
                                    Boolean response = Boolean.valueOf(result.getResult().get("res").getAsBoolean());
                                    if (response) {
                                        final String message = result.getResult().get("msg").getAsString();
                                        // Stored in the field because both the Ok handler below
                                        // and the Cancel handler build their bundles from it.
                                        referenceNumber = result.getResult().get("RNO").getAsString();
                                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                        // The dialog cannot be cancelled, so pressing Ok is the
                                        // only way to move on to OtpFragment.
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle("Benificiary Status")
                                                .setMessage(message)
                                                .setCancelable(false)
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        clearFields();
                                                        adhoc.app.totalrecharge.AddBeneficiaryFragment addBeneficiaryFragment = new adhoc.app.totalrecharge.AddBeneficiaryFragment();
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("number", mobileNumber);
                                                        bundle.putString("rno",referenceNumber);
                                                        // Pops through the most recent entry named after
                                                        // MobileNumberFragment2, which is the entry
                                                        // MobileNumberFragment2 pushes for
                                                        // MoneyTransferFragment, and then records
                                                        // OtpFragment under that same name.
                                                        AddBeneficiaryFragment.this.getFragmentManager().popBackStack(MobileNumberFragment2.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                        OtpFragment otpfragment = new OtpFragment();
                                                        android.support.v4.app.FragmentTransaction transaction = AddBeneficiaryFragment.this.getFragmentManager().beginTransaction();
                                                        otpfragment.setArguments(bundle);
                                                        transaction.replace(R.id.fragment_container, otpfragment);
                                                        transaction.addToBackStack(MobileNumberFragment2.class.getSimpleName());
                                                        transaction.commit();
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                    } else {
                                        final String message = result.getResult().get("msg").getAsString();

                                        // On a false "res" the server message is shown in a
                                        // dialog, and the fragment stays in place with the inputs
                                        // kept for correction.
                                        new AlertDialog.Builder(getActivity())
                                                .setTitle("Benificiary Status")
                                                .setMessage(message)
                                                .setCancelable(false)
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                    }

                                } catch (Exception tx) {
                                    tx.printStackTrace();
                                }
                            }
                        }
                    }
                });

    }


    /**
     * Setting the spinner back to position 0 makes its listener reset selectedIndex to 0, so a new
     * type must be chosen before the next submission.
     */
    public void clearFields(){
        accountNameInput.setText("");
        accountNumberInput.setText("");
        ifscInput.setText("");
        paySpinner.setSelection(0);
    }
}
