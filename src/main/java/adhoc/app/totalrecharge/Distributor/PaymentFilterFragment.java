/*
 * Lets the user pick a from date, a to date and an account, then opens the payment list for that
 * choice. onCreateView reads uid, ato and did from the "UserId" preferences, starts
 * AccountLoadTask to fill the searchable spinner, and asks BalanceLoader to fill the balance
 * views. The two date pickers write day-month-year text into the date TextViews, and the spinner
 * listener records the chosen position and account code. The button passes the dates and the
 * account id as arguments to PaymentListFragment2. Swiping down or tapping the refresh text clears
 * the form and reloads the accounts.
 */
package adhoc.app.totalrecharge.Distributor;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.adapter.PaymentSpinnerAdapter;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;
import adhoc.app.totalrecharge.api.ContactInfo;

public class PaymentFilterFragment extends android.support.v4.app.Fragment {

    TextView fromDateView, toDateView;
    Button statementButton;
    RelativeLayout fromLayout, toLayout;
    ImageView fromImage, toImage;
    ApiClient apiClient;
    /**
     * uid, ato and did are read once in onCreateView and used by both the account task and
     * BalanceLoader. responseText is a field, so it keeps the last account response between task
     * runs. selectedAccountId holds the code of the spinner row the user picked.
     */
    String uid, ato, did, responseText, selectedAccountId;
    View rootView;
    Spinner statementSpinner;
    SwipeRefreshLayout refreshLayout;
    SearchableSpinner searchSpinner;
    /**
     * Backs the spinner adapter; after each successful load, index 0 is the "Select Account"
     * placeholder and the real accounts follow from index 1.
     */
    ArrayList<ContactInfo> accounts = new ArrayList<>();
    /**
     * Starts at 0, the placeholder position, so pressing the button without ever choosing an
     * account sends "0" as the account id.
     */
    int selectedPosition;
    TextView refreshText;
    /**
     * Overwritten for every parsed row, so after a load these hold the last row's MBA and SBA
     * values.
     */
    String mainBalance, subBalance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {

        // Inflated without attaching to the container; rootView is kept because BalanceLoader is
        // given it to find its balance views.
        rootView = inflater.inflate(R.layout.fragment_fragment__distributor__payment__filter, container, false);
        
        // Initialize View Elements by findViewById

        fromDateView = (TextView) rootView.findViewById(R.id.fromDate);
        toDateView = (TextView) rootView.findViewById(R.id.toDate);
        statementButton = (Button) rootView.findViewById(R.id.getAccountStatement);
        fromLayout = (RelativeLayout) rootView.findViewById(R.id.relativeFrom);
        toLayout = (RelativeLayout) rootView.findViewById(R.id.relativeTo);
        fromImage = (ImageView) rootView.findViewById(R.id.selectDateFromImage);
        toImage = (ImageView) rootView.findViewById(R.id.selectDatePaymentToImage);
        refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        searchSpinner = (SearchableSpinner) rootView.findViewById(R.id.searchSpinner);

        // Ini Getting User Id From Previously Saved Preference

        SharedPreferences idPrefer = getContext().getSharedPreferences("UserId",
                Context.MODE_PRIVATE);
        // Missing preference keys give empty strings rather than null.
        uid = idPrefer.getString("UID", "");
        ato = idPrefer.getString("ATO", "");
        did = idPrefer.getString("DID", "");

        // Initializing Api Client

        apiClient = new ApiClient(getContext());

        //Executes AsyncTask To Load Dropdown data for Accounts

        if (apiClient.isNetworkAvailable()) {
            try {
                // Calling Account load task To Load Dropdown for accounts
                new AccountLoadTask().execute();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Only a warning is shown; nothing retries, so the spinner stays empty until the user
            // refreshes.
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

        // The network is checked again, so when offline the balance load is skipped silently; the
        // toast above already told the user.
        if (apiClient.isNetworkAvailable()) {
            try {
                // Loading the balance display
                loadBalance();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Setting OnClick Listener for RelativeLayouts

        fromLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing before the dialog opens means that cancelling the dialog leaves the
                // field empty, which the button then rejects. The image listeners below keep the
                // old value instead.
                fromDateView.setText("");
                showFromDatePicker();
            }
        });

        toLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toDateView.setText("");
                showToDatePicker();
            }
        });

        fromImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFromDatePicker();
            }
        });

        toImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToDatePicker();
            }
        });

        //Onclicklistener For Selected Accounts Type

        searchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // accounts is the list given to the adapter, so a spinner position indexes it
                // directly; position 0 is the placeholder row, whose code is never set.
                selectedPosition = position;
                ContactInfo contacts = accounts.get(position);
                selectedAccountId = contacts.getCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Onclicklistener For Get Payment List Button

        statementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String from, to;
                from = fromDateView.getText().toString();
                to = toDateView.getText().toString();

                // The placeholder carries no account code, so position 0 is turned into "0" before
                // the id is sent.
                if(selectedPosition == 0){
                    selectedAccountId ="0";
                }

                // Both missing dates are reported in one toast, one line each, and nothing is
                // opened.
                if (from.isEmpty() || to.isEmpty()) {
                    StringBuffer messageBuffer = new StringBuffer();
                    if (from.isEmpty()) {
                        messageBuffer.append("Please select From Date\n");
                    }
                    if (to.isEmpty()) {
                        messageBuffer.append("Please Select To Date\n");
                    }
                    Toast.makeText(getActivity(), messageBuffer, Toast.LENGTH_SHORT).show();
                } else {
                    PaymentFilterFragment mHome = new PaymentFilterFragment();
                    Bundle args = new Bundle();
                    args.putString("fromDate", from);
                    args.putString("toDate", to);

                    args.putString("aid", selectedAccountId);
                    // Three transactions are queued in order: add a new filter fragment, pop
                    // back-stack entries down to and including the one named after HomeFragment,
                    // then replace the container with the list fragment.
                    getFragmentManager().beginTransaction().add(R.id.fragment_container, mHome).commit();
                    getFragmentManager().popBackStack(HomeFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    PaymentListFragment2 statementFragment = new PaymentListFragment2();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    // The keys fromDate, toDate and aid are the ones PaymentListFragment2 reads in
                    // its onCreateView.
                    statementFragment.setArguments(args);
                    // replace removes whatever is in the container, including the filter fragment
                    // added just above. The transaction is not added to the back stack.
                    fragmentTransaction.replace(R.id.fragment_container, statementFragment);
                    fragmentTransaction.commit();
                }

            }
        });

        // OnRefresh Layout listener

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fromDateView.setText("");
                toDateView.setText("");
                // Resets the spinner to the placeholder, so a later button press sends account id
                // "0" unless the user picks again.
                searchSpinner.setSelection(0);

                // Calling Account load task To Load Dropdown for accounts

                if (apiClient.isNetworkAvailable()) {
                    new AccountLoadTask().execute();
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                // execute only starts the task, so the indicator is cleared straight away rather
                // than when the accounts arrive.
                refreshLayout.setRefreshing(false);
            }
        });

        // OnClick Listener For Refresh Text View

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indicator is shown and then cleared at the end of this handler, because the
                // task runs asynchronously.
                refreshLayout.setRefreshing(true);
                fromDateView.setText("");
                toDateView.setText("");
                searchSpinner.setSelection(0);

                // Calling Account load task To Load Dropdown for accounts

                if (apiClient.isNetworkAvailable()) {
                    new AccountLoadTask().execute();
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    /**
     * Hides the keyboard, opens a date dialog set to today's date, and writes the chosen date into
     * fromDateView when the user confirms.
     */
    public void showFromDatePicker() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fromDateView.getWindowToken(), 0);
        Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is the same convention the dialog expects, so no
        // adjustment is needed here.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, so 1 is added. Nothing is zero-padded:
                        // dayOfMonth 5 with monthOfYear 2 gives "5-3-" followed by the year.
                        fromDateView.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-"
                                + year);
                    }
                }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Works the same as showFromDatePicker but writes toDateView. The two dates are not compared
     * with each other.
     */
    public void showToDatePicker() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(toDateView.getWindowToken(), 0);
        Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        toDateView.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-"
                                + year);
                    }
                }, year, month, day);
        datePickerDialog.show();
    }

    public void loadBalance() {
        // Needs uid, ato and did to have been read from preferences first. rootView must already
        // be inflated, since the loader receives it.
        BalanceLoader loader = new BalanceLoader(getActivity(), rootView, uid, ato, did);
        loader.refresh();
    }

    //AsyncTask Class For Loading Accounts

    public class AccountLoadTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // This local client shadows the fragment's apiClient field; it is created on the
            // background thread.
            ApiClient apiClient = new ApiClient(getContext());

            try {
                if ((!uid.isEmpty() || uid != null)) {
                    String completeUrl = Uri.parse(ApiClient.baseUrl).buildUpon()
                            .appendQueryParameter("api", "lpay")
                            .appendQueryParameter("uid", uid)
                            .appendQueryParameter("ato", ato)
                            .appendQueryParameter("did", did)
                            .build()
                            .toString();

                    // The response is stored in the shared field. accounts is cleared only after
                    // this call returns without throwing.
                    responseText = apiClient.fetchSecureByDevice("lpay");
                    Log.e("Integrating", "Response from url: " + responseText);
                    accounts.clear();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Because the field is returned, a fetch that throws hands the previous run's response
            // to onPostExecute, or null on the first run.
            return responseText;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A null response leaves the spinner and its adapter unchanged.
            if (s != null) {
                try {
                    JSONObject jsonRoot = null;

                    try {
                        // If parsing fails, jsonRoot stays null and the next step throws a
                        // NullPointerException. The outer catch swallows it, so no adapter is set.
                        jsonRoot = new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Getting JSON Array

                    JSONArray arr = jsonRoot.optJSONObject("DS").optJSONArray("LST1");

                    // Parsing JSONArray For each JSON object fetch account details and add in account list

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = null;
                        try {
                            obj = arr.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // optString returns an empty string for a missing key, so rows with absent
                        // fields are still added.
                        String accountId = obj.optString("AID").toString();
                        String accountName = obj.optString("ANM").toString();
                        mainBalance = obj.optString("MBA").toString();
                        subBalance = obj.optString("SBA").toString();
                        String isa = obj.optString("ISA").toString();
                        String commission = obj.optString("FCM").toString();

                        // PaymentSpinnerAdapter gets these rows with the account name in type, the
                        // two balances in alias and mobile, and ISA in email.
                        ContactInfo contacts = new ContactInfo();
                        contacts.setCode(accountId);
                        contacts.setType(accountName);
                        contacts.setAlias(mainBalance);
                        contacts.setMobile(subBalance);
                        contacts.setEmail(isa);
                        accounts.add(contacts);
                    }

                    // The placeholder is inserted after parsing so it lands at index 0 and shifts
                    // every account by one. For example, a response with 3 accounts gives 4
                    // entries, with the response's first account at position 1.
                    ContactInfo contact = new ContactInfo();
                    contact.setType("Select Account");
                    accounts.add(0, contact);
                    // When getActivity() is null, no adapter is set and the spinner keeps its previous
                    // entries.
                    if (getActivity() != null) {
                        PaymentSpinnerAdapter adapter = new PaymentSpinnerAdapter(getActivity(),
                                R.layout.payment_spinner_layout, R.id.payerList, accounts);
                        searchSpinner.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

}
