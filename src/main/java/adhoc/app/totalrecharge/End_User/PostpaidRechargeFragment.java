/*
 * Lets a logged-in user pay a postpaid bill. It loads the operator list into a spinner, checks the
 * amount, number and chosen operator, asks for confirmation, then sends the bill request and shows
 * the server's message. The user id and token come from the "UserId" shared preferences and go
 * with every request. OperatorLoadTask fetches the list off the UI thread, then rebuilds
 * `operators` and the spinner adapter. The spinner listener reads that list by position to set the
 * operatorId and operatorName that recharge() later sends. Creating the view, swipe-to-refresh and
 * the parent's refresh text each reload the operators and ask the parent PostpaidTabFragment to
 * reload its balance.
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
import com.koushikdutta.ion.Response;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.adapter.LandlineSpinnerAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.ProductOffer;

public class PostpaidRechargeFragment extends android.support.v4.app.Fragment {

    Spinner operatorSpinner;
    /**
     * Backs the spinner. After a load, index 0 is the "Select Network" placeholder, so a spinner
     * position indexes this list directly.
     */
    List<ProductOffer> operators = new ArrayList<>();
    /**
     * response keeps the raw body of the last operator-list request, and is reused if a later load
     * sends nothing. number and amount are captured from the fields when Submit is tapped.
     */
    String response, number, amount;
    /**
     * Spinner position of the current choice. 0 means the placeholder, and Submit refuses that.
     */
    int selectedIndex;
    /**
     * operatorId holds the chosen entry's OID and operatorName its OPE, as mapped in
     * OperatorLoadTask. uid and ato are read once from preferences in onCreateView.
     */
    String uid, operatorId, operatorName,ato;
    EditText amountField, numberField;
    Button submitButton;
    ApiClient apiHelper;
    /**
     * Shared by OperatorLoadTask and recharge(). Each one assigns a new dialog here before showing
     * it, and its callback dismisses whatever this field holds at that moment.
     */
    ProgressDialog progressDialog;
    SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_end_user__postpaid_recharge, container, false);

        operatorSpinner = (Spinner) view.findViewById(R.id.landline_spinner);
        amountField = (EditText) view.findViewById(R.id.postpaidRechargeAmount);
        numberField = (EditText) view.findViewById(R.id.postpaidRechargeNumber);

        submitButton = (Button)view.findViewById(R.id.signUpBtn);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);


        // The value from getParentFragment() must be a PostpaidTabFragment, or this cast throws ClassCastException
        // while the view is created. The refresh text is taken from that fragment's rootView, not
        // from this layout.
        TextView refreshText = (TextView) ((PostpaidTabFragment) getParentFragment()).rootView.findViewById(R.id.refreshText);

        apiHelper = new ApiClient(getContext());

        // Missing keys read as "". An empty uid makes OperatorLoadTask skip its request, and an
        // empty ato blocks the recharge in the confirmation handler.
        SharedPreferences preferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        uid = preferences.getString("UID", "");
        ato = preferences.getString("ATO", "");

        // Connectivity is checked once, before the two loads start. Without a connection only the
        // toast is shown and the spinner keeps no entries.
        if(apiHelper.isNetworkAvailable())
        {
            try {
                // execute() returns at once. onPreExecute shows the progress dialog, and the list
                // arrives later in onPostExecute.
                new OperatorLoadTask().execute();
                ((PostpaidTabFragment)getParentFragment()).loadBalance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            Toast.makeText(getActivity(), "Please Check Internet Connection",
                    Toast.LENGTH_SHORT).show();
        }

        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                selectedIndex = position;

                    // Looks the entry up by position in the current list. Choosing the placeholder
                    // copies values from an entry whose only setter call was setType("Select
                    // Network").
                    ProductOffer opr = operators.get(position);
                    operatorId = opr.getProductName();
                    operatorName = opr.getType();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amount = amountField.getText().toString();
                number = numberField.getText().toString();

                // All missing pieces go into one toast. For example, an empty amount with the
                // placeholder still selected gives "Please Enter Amount" and "Please select
                // Network" on separate lines.
                if(amount.isEmpty() || number.isEmpty() || selectedIndex ==0)
                {
                    StringBuffer msg = new StringBuffer();
                    if(amount.isEmpty())
                    {
                        msg.append( "Please Enter Amount"+"\n");
                    }
                    if(number.isEmpty())
                    {
                        msg.append("Please Enter Number"+"\n");
                    }
                    if(selectedIndex ==0)
                    {
                        msg.append("Please select Network"+"\n");
                    }

                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }

                else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The text uses the values captured on this tap and the operatorName from the
                    // last spinner selection.
                    builder.setMessage("Are you sure you want to\n Recharge " + number + "\n Amount " + amount + "\n Operator " + operatorName + "?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Repeats the field check and adds ato, so a device with no
                                    // saved token never reaches recharge().
                                    if(amount.isEmpty() || number.isEmpty() || ato.isEmpty())
                                    {
                                        Toast.makeText(getActivity(), "Please Enter the fields",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                            try {
                                                // recharge() reads the number and amount from the
                                                // fields again rather than using the captured ones.
                                                recharge();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }


                                    }

                                }
                            })
                            .setNegativeButton("No", null);

                    builder.show();
                }
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A swipe first clears the form and moves the spinner back to the placeholder,
                // then reloads the same way as onCreateView.
                amountField.setText("");
                numberField.setText("");
                operatorSpinner.setSelection(0);

                if(apiHelper.isNetworkAvailable())
                {
                    try {
                        new OperatorLoadTask().execute();
                        ((PostpaidTabFragment)getParentFragment()).loadBalance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(), "Please Check Internet Connection",
                            Toast.LENGTH_SHORT).show();
                }

                // Turned off as soon as the async loads are started, not when they finish. The
                // progress dialog covers the wait.
                refreshLayout.setRefreshing(false);

            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shows the swipe indicator while the same clear-and-reload steps run as in
                // onRefresh.
                refreshLayout.setRefreshing(true);
                amountField.setText("");
                numberField.setText("");
                operatorSpinner.setSelection(0);



                if(apiHelper.isNetworkAvailable())
                {
                    try {
                        new OperatorLoadTask().execute();
                        ((PostpaidTabFragment)getParentFragment()).loadBalance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(), "Please Check Internet Connection",
                            Toast.LENGTH_SHORT).show();
                }

                refreshLayout.setRefreshing(false);
            }
        });



        return view;
    }


    /**
     * Runs from the OK button of a successful recharge dialog. It returns the spinner to the
     * placeholder as well as clearing both fields.
     */
    public void resetForm() {
        operatorSpinner.setSelection(0);
        amountField.setText("");
        numberField.setText("");
      }

    public void recharge() {

        // Blocks the screen until the Ion callback dismisses it, on error or success.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please Wait ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        String number = numberField.getText().toString();
        String amount = amountField.getText().toString();

        // Uri.Builder percent-encodes each value. The result is baseUrl followed by
        // ?api=addpostpaidbill&uid=…&oid=…&mno=…&amt=…&ato=….
        String url = Uri.parse(ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "addpostpaidbill")
                .appendQueryParameter("uid", uid)
                .appendQueryParameter("oid", operatorId)
                .appendQueryParameter("mno", number)
                .appendQueryParameter("amt", amount)
                .appendQueryParameter("ato", ato)
                .build().toString();

        Ion.with(this)
                .load(url)
                         .asJsonObject()
                .withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        // Dismissed before the result is inspected, so the dialog closes whichever
                        // branch runs.
                        progressDialog.dismiss();
                        if (e != null) {
                            e.printStackTrace();
                            // A network or parse failure arrives as e, and the user only sees a
                            // retry toast.
                            Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
                        } else {
                            // A reply without "res" (an error object, or a body that is not JSON)
                            // is passed over.
                            if (result != null && result.getResult() != null && result.getResult().has("res")) {

                                // The server's "res" flag picks the branch. Both branches show
                                // "msg" in a non-cancelable dialog.
                                Boolean res = result.getResult().get("res").getAsBoolean();

                                if (res) {

                                    String msg = result.getResult().get("msg").getAsString();
                                    // On success the fields are emptied right away, but the
                                    // spinner reset and balance reload wait for the OK tap.
                                    amountField.setText("");
                                    numberField.setText("");

                                    Log.e("Login Integration", "Login successfull ..." + msg);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Recharge Status")
                                            .setMessage(msg)
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                    ((PostpaidTabFragment) getParentFragment()).loadBalance();
                                                    resetForm();
                                                    dialog.dismiss();

                                                }
                                            });
                                    builder.show();

                                } else if (!res) {

                                    // On a false "res" the form is left as entered, so the user
                                    // can correct and resubmit.
                                    String msg = result.getResult().get("msg").getAsString();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Recharge Status")
                                            .setMessage(msg)
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    builder.show();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Fetches the operator list with uid and ato, then on the UI thread turns each LST2 entry into
     * a ProductOffer and puts the placeholder first. Progress is shown from onPreExecute to
     * onPostExecute.
     */
    public class OperatorLoadTask extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... params) {

            ApiClient client = new ApiClient(getContext());
            String url;
            // With an empty uid no request is made. The method then returns the response field
            // unchanged, which is null before any successful load and the previous body after one.
            if (uid != null && !uid.isEmpty())
            {
                // Built by plain concatenation, so uid and ato go into the query without encoding,
                // unlike in recharge().
                url = ApiClient.baseUrl + "?api=ol&uid=" + uid + "&ato=" + ato;
                response = client.httpGetSimple(url);
                Log.e("Integrating", "Response from url: " + response);
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {

            super.onPostExecute(response);

            // Closes the dialog that onPreExecute stored in the shared field.
            progressDialog.dismiss();
            // A null body leaves the list and the spinner as they were.
            if (response != null) {

                try {

                    JSONObject responseObject = null;
                    try
                    {
                        responseObject = new JSONObject(response);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    // The operators sit under DS.LST2. If either key is absent, opt returns null,
                    // and the outer catch swallows the resulting exception, so the list stays
                    // unchanged.
                    JSONArray operators_array = responseObject.optJSONObject("DS").optJSONArray("LST2");
                    // The list is cleared here on the UI thread, which the spinner's adapter reads,
                    // so a reload replaces the operators instead of appending to them.
                    operators.clear();
                    for (int i = 0; i < operators_array.length(); i++) {
                    JSONObject operatorObj = null;
                        try
                        {
                            operatorObj = operators_array.getJSONObject(i);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        // optString gives "" for a missing key, so absent text fields become empty
                        // strings rather than errors.
                        String oid = operatorObj.optString("OID").toString();
                        String ocd = operatorObj.optString("OCD").toString();
                        String ope = operatorObj.optString("OPE").toString();
                        String mil = operatorObj.optString("MIL").toString();
                        String mxl = operatorObj.optString("MXL").toString();

                        String iph = null;
                        try {
                            // getString throws when IPH is missing. iph then stays null, and the
                            // concatenation below yields fallbackBaseUrl followed by "null".
                            iph = operatorObj.getString("IPH").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The image address is fallbackBaseUrl with the IPH value appended. For
                        // example, IPH "op/1.png" becomes fallbackBaseUrl + "op/1.png".
                        String imageUrl = ApiClient.fallbackBaseUrl + iph;

                        ProductOffer opr = new ProductOffer();
                        // Field mapping: OID→productName (the id sent as oid), OCD→category,
                        // OPE→type (the name shown), MIL→operator, MXL→network, image URL→channel.
                        opr.setProductName(oid);
                        opr.setCategory(ocd);
                        opr.setType(ope);
                        opr.setOperator(mil);
                        opr.setNetwork(mxl);
                        opr.setChannel(imageUrl);

                        operators.add(opr);
                    }
                    // Placeholder entry at position 0 asks the user to pick an operator
                    ProductOffer opr = new ProductOffer();
                    opr.setType("Select Network");
                    operators.add(0, opr);

                    // The adapter is set only when getActivity() returns non-null. Otherwise the parsed list
                    // waits until the next load.
                    if (getActivity() != null)
                    {
                        LandlineSpinnerAdapter dataAdapter = new LandlineSpinnerAdapter(getActivity(),
                                R.layout.fragment_landline_main_spinner,
                                R.id.textData,
                                operators);
                        operatorSpinner.setAdapter(dataAdapter);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground and replaces the shared dialog
            // reference.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }
    }

}
