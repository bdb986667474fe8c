/*
 * Submits a stock recharge. The user enters an amount, picks Main or Special Balance, sees the
 * credit to be applied, confirms, and the credit is sent to the server. onCreateView starts
 * CommissionLoadTask to fetch the commission rate, fills the spinner, and installs its listener
 * through setupAccountSpinner; that listener derives creditView from amountInput and commission.
 * The submit button reruns the listener and reads the credit back from creditView. After a
 * confirmation dialog it calls submitStock, which posts with Ion and clears the form when res is
 * true.
 */
package adhoc.app.totalrecharge.Distributor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;

public class StockFragment extends android.support.v4.app.Fragment {


    Spinner accountSpinner;
    String accountType;
    String userId;
    String amount;
    String commission;
    String balanceResponse;
    ApiClient apiHelper;
    Button submitButton;
    Button clearButton;
    TextView commissionView;
    TextView creditView;
    /**
     * A percentage parsed from commissionView: 2.5 means 2.5% of the amount is added.
     */
    double commissionRate;
    /**
     * Credit text captured when submit is pressed. The dialog callback reads it again later.
     */
    String creditAmount;
    EditText amountInput;



    public StockFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        View v = inflater.inflate(R.layout.fragment_distributor_stack, container, false);

        accountSpinner = (Spinner)v.findViewById(R.id.bus_from_spinner);
        amountInput = (EditText)v.findViewById(R.id.stock_amount);
        commissionView = (TextView)v.findViewById(R.id.comissionAmount);
        submitButton = (Button)v.findViewById(R.id.signUpBtn);
        clearButton = (Button)v.findViewById(R.id.clear_data);
        creditView = (TextView)v.findViewById(R.id.stock_credit_amount);

        //instantiate helper
        apiHelper = new ApiClient(getActivity());

        //get user Id from shared preferences
        SharedPreferences prefs = getContext().getSharedPreferences(
                "UserId", Context.MODE_PRIVATE);

        // Only CommissionLoadTask uses this field; submitStock reads the preference again itself.
        userId = prefs.getString("UID","");

        //instantiate asynctask Commission Task
        StockFragment.CommissionLoadTask getCommission = new StockFragment.CommissionLoadTask();
        // The commission arrives asynchronously and stays null until this task finishes; until
        // then Main Balance computes no credit.
        getCommission.execute();


        //Adding values in Account Spinner
        List<String> accountList = new ArrayList<String>();
        accountList.add("Select Account");
        accountList.add("Main Balance");
        accountList.add("Special Balance");

        ArrayAdapter<String> customAdapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_layout_new,R.id.textSpinner,accountList);
        accountSpinner.setAdapter(customAdapter);

        //calling accountSpinner method to get commission on main balance and calculating credit balance
        setupAccountSpinner();

        //Click listener on Register Button
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Stock data
                amount = amountInput.getText().toString();
                // The credit is recalculated for the amount as it is now, then read from its view.
                accountSpinner.getOnItemSelectedListener().onItemSelected(accountSpinner, null, accountSpinner.getSelectedItemPosition(), 0);
                creditAmount = creditView.getText().toString();

                //get the AccountType
                int position = accountSpinner.getSelectedItemPosition();
                // Main balance (position 1) is sent as "1" and special balance (position 2) as
                // "0". The prompt (position 0) leaves it empty, so the form is not sent.
                accountType = String.valueOf(position);
                //replacing 2 with 0 in account type
                if (accountType.equals("2")){
                    accountType = "0";
                } else if (position == 0) {
                    accountType = "";
                }


                //get the Entry Date of Recharge
                Calendar c = Calendar.getInstance();
                System.out.println("Current time => " + c.getTime());

                SimpleDateFormat formatEntry = new SimpleDateFormat("dd/MM/yyyy");
                final String entryDate = formatEntry.format(c.getTime());

                // Only the amount and the account are checked here. The credit is checked inside
                // the dialog, where it is still empty if the commission has not loaded.
                if (amount.isEmpty() || accountType.isEmpty()) {
                    Toast.makeText(getActivity(), "Please Enter the feilds", Toast.LENGTH_SHORT).show();

                } else {
                    // The dialog shows the amount as entered, but submitStock sends the computed
                    // credit.
                    new AlertDialog.Builder(getActivity())
                            .setMessage("Are you sure you want to\n Recharge \n Amount " + amount + "\n Entry date "+ entryDate+"?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //calling submitStock method to send data to server

                                    if (creditAmount.isEmpty() || accountType.isEmpty()) {
                                        Toast.makeText(getActivity(), "Please Enter the feilds", Toast.LENGTH_SHORT).show();

                                    } else {

                                        submitStock(creditAmount, accountType, entryDate);
                                    }
                                }
                            })
                            .setNegativeButton("No", null)
                            .show();
                }



            }
        });


        //Click Listener on Clear Button
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clearForm();
            }
        });

        return v;
    }


    //AccountSpinner click listener
    public void setupAccountSpinner(){

        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The amount is read from the input and not from the amount field, because this
                // listener also runs on plain spinner changes.
                String amount = amountInput.getText().toString();
                // An earlier credit is cleared, so none is left when nothing can be computed.
                creditView.setText("");

                if(amount.isEmpty()){

                }else {
                    //check for Main Balance, once the commission has loaded
                    if(position == 1 && commission != null && !commission.isEmpty()){
                        // Integer.parseInt throws on text that is not a whole number, such as
                        // 10.5, or on a value beyond int range.
                        int intAmount = Integer.parseInt(amount);

                        //setting commission value in textView
                        commissionView.setText(commission);
                        commissionRate = Double.parseDouble(commissionView.getText().toString());

                        //calculating commission amount & setting in Credit Amount by formula
                        double creditAmount = intAmount + (intAmount/100.0f)*commissionRate;

                        // "##.##" keeps at most two decimals and drops trailing zeros, so 1025.0
                        // shows as 1025 and 1025.456 as 1025.46.
                        DecimalFormat df = new DecimalFormat("##.##");

                        creditView.setText(df.format(creditAmount));
                    }

                    //checking for SPL Balance
                    if(position == 2){

                        int intAmount = Integer.parseInt(amount);

                        //setting commission amount in textview
                        commissionView.setText("0.0");

                        // Special Balance adds a fixed 0.0, so the credit equals the amount: 500
                        // gives 500.
                        double creditAmount = intAmount + Double.parseDouble(commissionView.getText().toString());

                        DecimalFormat df = new DecimalFormat("##.##");

                        creditView.setText(df.format(creditAmount));

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }


    //Method to send Recharge data to server
    public void submitStock(String creditAmount, String accType, String recDate) {

        //get userId from shared preferences
        SharedPreferences prefs = getContext().getSharedPreferences(
                "UserId", Context.MODE_PRIVATE);
        String userId = prefs.getString("UID", "");

        // The query is built by plain concatenation: amt is the computed credit, ima is account
        // code 1 or 0, and edt is the dd/MM/yyyy entry date.
        String url = ApiClient.baseUrl + "?api=st&uid=" + userId + "&amt=" + creditAmount + "&ima=" + accType + "&edt=" + recDate;

        Ion.with(this)
                .load(url)
                .asJsonObject()
                .withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {

                        // A request or parse error is only printed, and the form keeps its values.
                        if (e != null) {
                            e.printStackTrace();
                        } else {
                            // res decides the outcome. True shows msg and clears the form; false
                            // shows msg and keeps the form.
                            Boolean success = result.getResult().get("res").getAsBoolean();
                            if (success == true) {
                                String msg = result.getResult().get("msg").getAsString();
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                Log.e("Login Integration", "Login successfull ..." + msg);
                                clearForm();

                            } else if (success == false) {
                                String msg = result.getResult().get("msg").getAsString();
                                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();


                            }
                        }
                    }
                });
    }


    /**
     * Empties the inputs and returns the spinner to the prompt. If the selection changes, the
     * listener runs with an empty amount and only clears creditView.
     */
    public void clearForm(){

        amountInput.setText("");
        commissionView.setText("");
        creditView.setText("");
        accountSpinner.setSelection(0);

    }



    //commission thread
    public class CommissionLoadTask extends AsyncTask<Void,Void,String> {
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... param) {

            ApiClient apiHelper = new ApiClient(getContext());
            if(!userId.isEmpty() || userId != null){

                balanceResponse = apiHelper.httpGetSimple(apiHelper.baseUrl + "?api=mybal&uid=" + userId);


                Log.e("Integrating","Response from url: " + balanceResponse);

            }

            // Returns the shared balanceResponse field, which is null if no request has set it.
            return balanceResponse;
        }


        //Transferring JSON object to  View

        @Override
        protected void onPostExecute(String results) {

            super.onPostExecute(results);

            if(results != null){

                JSONObject obj = null;
                try {
                    obj = new JSONObject(results);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Both lookups are null-guarded, so unreadable JSON or a missing DS or LST skips
                // the loop and does not throw.
                JSONObject jsonObject = obj == null ? null : obj.optJSONObject("DS");
                JSONArray jsonArray = jsonObject == null ? null : jsonObject.optJSONArray("LST");

                // Only the FCM of the last entry in LST is kept. An empty or unreadable list leaves
                // the previous commission.
                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {

                    JSONObject obj1 = null;
                    try {
                        obj1 = jsonArray.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    commission = obj1.optString("FCM").toString();
                }

                //check for null commission
                if(commission != null && !commission.isEmpty()){

                    commissionView.setText(commission);

                }

            }
        }
    }
}
