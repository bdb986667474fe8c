/*
 * Collects an electricity bill payment through a form (service number, contact name and number,
 * amount, optional email) plus a spinner of billing circles loaded from the server.
 * LoadBillersTask fills circles, with a placeholder at index 0, and sets the spinner's adapter.
 * The spinner listener records the chosen index and circle id. The pay button validates, asks for
 * confirmation, and then payBill sends the request through Ion and shows the server's message.
 * Swipe-to-refresh and the parent's refresh text both clear the form and reload the circles and
 * the balance. The fragment reaches into ElectricityTabFragment for its rootView and loadBalance,
 * so it only works as that fragment's child.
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

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.adapter.BillerSpinnerAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.ReportInfo;

/**
 * A {@link Fragment} subclass.
 */
public class ElectricityRechargeFragment extends Fragment {

    /**
     * The form strings are captured on each pay click; uid and atoCode come from preferences, and
     * circleId is set by the spinner listener.
     */
    String serviceNumber,contactName,amount,contactNumber,uid,circleId,atoCode;
    EditText serviceNumberInput,contactNumberInput,contactNameInput,amountInput,emailInput;
    Spinner circleSpinner;
    /**
     * Backs the spinner: index 0 is the placeholder row added by populateBillers and the rest
     * mirror the server's list, so a spinner position indexes this list directly.
     */
    ArrayList<ReportInfo> circles = new ArrayList<ReportInfo>();
    Button payButton ;
    /**
     * Spinner position; 0 is the placeholder, which the payment check treats as no circle chosen.
     */
    int selectedCircle;
    ProgressDialog progressDialog;
    ApiClient networkHelper;
    SwipeRefreshLayout refreshLayout;

    public ElectricityRechargeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_end_user__electricity_recharge,container,
                false);
        serviceNumberInput = (EditText) view.findViewById(R.id.electricityServiceNumber);
        contactNumberInput = (EditText) view.findViewById(R.id.electricityRechargerContactNumber);
        emailInput = (EditText) view.findViewById(R.id.electricityRechargerEmail);
        contactNameInput = (EditText) view.findViewById(R.id.electricityRechargerName);
        amountInput = (EditText) view.findViewById(R.id.electricityRechargeAmount);
        payButton = (Button) view.findViewById(R.id.signUpBtn);
        circleSpinner = (Spinner) view.findViewById(R.id.select_circle);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);


        SharedPreferences settings = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        uid = settings.getString("UID", "");
        atoCode = settings.getString("ATO", "");
        networkHelper = new ApiClient(getContext());
        // Finds the refresh text in the parent's rootView, which the parent assigns in its own
        // onCreateView before it sets the pager adapter that builds this page. A parent of another
        // type makes the cast throw.
        TextView refreshText = (TextView) ((ElectricityTabFragment) getParentFragment()).rootView.findViewById(R.id.refreshText);

        if(networkHelper.isNetworkAvailable()){
            // Without a network no circles load, so the spinner has no entries until a refresh.
            new LoadBillersTask().execute();
        }

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                serviceNumber = serviceNumberInput.getText().toString();
                contactNumber = contactNumberInput.getText().toString();
                contactName = contactNameInput.getText().toString();
                amount = amountInput.getText().toString();

                // The network check comes first, so with no connection nothing is validated.
                if(networkHelper.isNetworkAvailable()){
                    // First check, before the dialog, covers only the four text fields; the circle
                    // and the ATO code are checked after Yes.
                    if (!serviceNumber.isEmpty() && !contactName.isEmpty() &&
                            !contactNumber.isEmpty() && !amount.isEmpty())
                    {
                        AlertDialog.Builder confirmation = new AlertDialog.Builder(getActivity());
                        confirmation.setMessage("Are you sure you want to Pay Bill ?")
                                .setCancelable(false)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // On Yes the same strings are checked again, plus a chosen
                                        // circle and a non-empty atoCode; the strings are those
                                        // read at the click, not re-read from the inputs.
                                        if (!serviceNumber.isEmpty() && !contactName.isEmpty() &&
                                                !contactNumber.isEmpty() && !amount.isEmpty()
                                                && selectedCircle!=0 && !atoCode.isEmpty()) {
                                            try {
                                                payBill();
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }

                                        } else {

                                            // Lists one line per missing item, e.g. an empty
                                            // amount with no circle chosen gives "Please Enter
                                            // Amount" then "Please select Circle".
                                            StringBuffer errorMessage = new StringBuffer();
                                            if (serviceNumber.isEmpty()) {
                                                errorMessage.append("Please Enter Service Number\n");
                                            }
                                            if (contactName.isEmpty()) {
                                                errorMessage.append("Please Enter Contact Name\n");
                                            }

                                            if (contactNumber.isEmpty()) {
                                                errorMessage.append("Please Enter Contact Number\n");
                                            }
                                            if (amount.isEmpty()) {
                                                errorMessage.append("Please Enter Amount\n");
                                            }
                                            if (selectedCircle == 0) {
                                                errorMessage.append("Please select Circle\n");
                                            }


                                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();

                                        }

                                    }
                                })
                                .setNegativeButton("No", null)
                                .show();

                    }
                    else{
                        Toast.makeText(getActivity(), "Please Enter the fields", Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }



            }
        });

        circleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Also fires for the placeholder, setting selectedCircle to 0; circleId then takes
                // whatever getReportDate holds on that row, since populateBillers sets no id
                // there.
                selectedCircle=position;
                ReportInfo circle = circles.get(position);
                circleId = circle.getReportDate();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Clearing the form also moves the spinner back to the placeholder row.
                resetForm();
                if(networkHelper.isNetworkAvailable()){
                    try {
                        new LoadBillersTask().execute();
                        ((ElectricityTabFragment)getParentFragment()).loadBalance();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }
                else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                // Stopped straight after the task is queued; the task's own dialog shows the load.
                refreshLayout.setRefreshing(false);
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap shows the swipe spinner by hand, then runs the same steps as a swipe
                // refresh.
                refreshLayout.setRefreshing(true);
                resetForm();
                if(networkHelper.isNetworkAvailable()){
                    try {
                        new LoadBillersTask().execute();
                        ((ElectricityTabFragment)getParentFragment()).loadBalance();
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

        return view;
    }


    /**
     * Empties every text input and moves the spinner to index 0, so the next payment needs a
     * circle picked again.
     */
    public void resetForm(){

        serviceNumberInput.setText("");
        contactNumberInput.setText("");
        amountInput.setText("");
        contactNameInput.setText("");
        emailInput.setText("");
        circleSpinner.setSelection(0);

    }

    /**
     * Reads the inputs afresh, so the values sent are those in the fields when Yes is pressed. The
     * Ion callback dismisses the progress dialog opened here, on both success and error.
     */
    public void payBill() {

        final String pServiceNo = serviceNumberInput.getText().toString();
        final String pAmount = amountInput.getText().toString();
        final String pEmailID = emailInput.getText().toString();
        final String pContactName = contactNameInput.getText().toString();
        final String pContactNumber = contactNumberInput.getText().toString();


        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please Wait ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        // Uri.Builder percent-encodes each value, e.g. a contact name "A B" is sent as cnm=A%20B;
        // the email may be empty.
        String url =
                Uri.parse(ApiClient.baseUrl).buildUpon().appendQueryParameter("api","ebp")
                        .appendQueryParameter("uid", uid).
                        appendQueryParameter("amt", pAmount).
                        appendQueryParameter("sno", pServiceNo).
                        appendQueryParameter("cnm", pContactName).
                        appendQueryParameter("cno", pContactNumber).
                        appendQueryParameter("cid", circleId).
                        appendQueryParameter("eid", pEmailID).
                        appendQueryParameter("ato", atoCode).build().toString();

        // Ion.with(this) ties the request to this fragment; the callback gets either an exception
        // or the parsed JSON response.
        Ion.with(this).load(url).asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> result) {
                progressDialog.dismiss();
                // A network or parse failure only shows a retry toast; the form keeps its values.
                if(e!=null){
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
                }else
                    {
                    // A reply without "res" (an error object, or a body that is not JSON) is
                    // passed over; otherwise it must also hold a string "msg".
                    if(result!=null && result.getResult()!=null && result.getResult().has("res")){
                        Boolean status = result.getResult().get("res").getAsBoolean();

                        // Both outcomes show the server's msg in a dialog; they differ only in the
                        // Ok action. Success clears the form and reloads the parent's balance,
                        // while failure just closes the dialog.
                        if(status){
                            String msg = result.getResult().get("msg").getAsString();
                            Log.e("Electricity Recharge","Recharge successfull ..."+msg);

                            AlertDialog.Builder statusDialog = new AlertDialog.Builder(getActivity());
                            statusDialog.setTitle("Status").setMessage(msg)
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            resetForm();
                                            ((ElectricityTabFragment)getParentFragment()).loadBalance();
                                            dialog.dismiss();

                                        }
                                    })
                                    .show();
                        }

                        else if (!status){

                            String msg = result.getResult().get("msg").getAsString();

                            AlertDialog.Builder statusDialog = new AlertDialog.Builder(getActivity());
                            statusDialog.setTitle("Status").setMessage(msg)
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
            }
        });
    }


    /**
     * Loads the circle list: onPreExecute opens a blocking dialog, fetchBillers runs on a worker
     * thread, and populateBillers rebuilds circles and the spinner on the UI thread.
     */
    public class LoadBillersTask extends AsyncTask<Void, Void, String> {


        protected String fetchBillers(Void... args) {

            ApiClient networkHelper = new ApiClient(getContext());
            // Built by concatenation, so uid and atoCode are not encoded here, unlike the query in
            // payBill.
            String url = ApiClient.baseUrl+"?api=loadebbill&uid="+uid
                    +"&ato="+atoCode;

            String response = networkHelper.httpGetSimple(url);
            Log.e("Integrating", "Response from url: " + response);
            return response;
        }

        protected void populateBillers(String response) {
            super.onPostExecute(response);
            // Closes the dialog opened in onPreExecute, also when the fetch failed.
            progressDialog.dismiss();
            // A null response leaves circles and the spinner unchanged.
            if(response!=null) {
                try {

                    JSONObject json=null;
                    try {

                        json = new JSONObject(response);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // A failed parse, or a missing DS or LST, throws before circles.clear(), and
                    // the outer catch prints it, so the previous entries remain.
                    JSONObject root = json.optJSONObject("DS");
                    JSONArray jsonArray = root.optJSONArray("LST");
                    // The list is emptied here on the UI thread, which the spinner's adapter
                    // reads, so a reload replaces the entries instead of appending to them.
                    circles.clear();
                    for(int i=0; i<jsonArray.length(); i++) {

                        JSONObject jsonobject = null;

                        try {
                            jsonobject = jsonArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // ECN is stored as reportStatus, ECC as receiptDate and ECI as reportDate,
                        // which onItemSelected later reads into circleId for the cid parameter.
                        String circleName = jsonobject.optString("ECN").toString();
                        String minAmount = jsonobject.optString("ECC").toString();
                        String circleId = jsonobject.optString("ECI").toString();

                        ReportInfo report = new ReportInfo();
                        report.setReportStatus(circleName);
                        report.setReceiptDate(minAmount);
                        report.setReportDate(circleId);

                        circles.add(report);
                    }

                    // Inserted after the loop so it always sits at index 0, e.g. three server
                    // entries give four rows, and spinner positions 1 to 3 match them.
                    ReportInfo select = new ReportInfo();
                    select.setReportStatus("Select Account");
                    circles.add(0,select);

                    // Skipped once the fragment is detached, since the adapter needs an activity
                    // context.
                    if(getActivity()!=null) {
                        BillerSpinnerAdapter adapter = new BillerSpinnerAdapter(getActivity(),
                                R.layout.electricity_circle_spinner,R.id.electricity_text, circles);
                        circleSpinner.setAdapter(adapter);
                    }



                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... args) {
            return fetchBillers(args);
        }

        @Override
        protected void onPostExecute(String results) {
            populateBillers(results);

        }
    }
}
