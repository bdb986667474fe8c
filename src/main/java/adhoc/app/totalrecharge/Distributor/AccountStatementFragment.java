/*
 * Lets a distributor choose a date range and an account, then opens the receipt history for that
 * choice. onCreateView reads the saved UID, ATO and DID and starts LoadAccountsTask to fill the
 * account spinner. It also wires up the date pickers, the refresh controls and the load button.
 * setUserVisibleHint starts the same task again whenever the page is shown. The pickers write into
 * fromDateText and toDateText, and the spinner listener keeps accountId in step with the
 * selection. The load button reads those three values and passes them as arguments to a new
 * ReceiptHistoryFragment.
 */
package adhoc.app.totalrecharge.Distributor;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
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

public class AccountStatementFragment extends android.support.v4.app.Fragment {

    View rootView;
    RelativeLayout fromDateLayout,toDateLayout;
    TextView toDateText,fromDateText;
    ImageView fromDateIcon,toDateIcon;
    Spinner accountSpinner;
    Button loadAccountStatement;
    /**
     * userId, ato and deviceId come from the "UserId" preferences in onCreateView. accountId holds
     * the code of the selected account, or "0" for the placeholder row.
     */
    String userId,accountId,ato;
    ApiClient helper;
    /**
     * Spinner position of the current choice. 0 is the "Select Account" placeholder that
     * LoadAccountsTask puts at the head of accounts.
     */
    int selectedAccountIndex;
    /**
     * Backs the spinner adapter, so spinner position p is accounts.get(p). Entries from the server
     * start at index 1.
     */
    ArrayList<ContactInfo> accounts = new ArrayList<ContactInfo>();
    String accountResponse,deviceId;
    private boolean loaded = false;
    private Boolean visibleToUser = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fragment__distributor__receipt__date, container, false);
        fromDateText = (TextView) rootView.findViewById(R.id.fromDate);
        toDateText = (TextView) rootView.findViewById(R.id.toDate);
        loadAccountStatement = (Button) rootView.findViewById(R.id.getAccountStatement);

        fromDateLayout = (RelativeLayout) rootView.findViewById(R.id.relativeFrom);
        toDateLayout = (RelativeLayout) rootView.findViewById(R.id.relativeTo);

        accountSpinner = (Spinner) rootView.findViewById(R.id.select_account);

        fromDateIcon = (ImageView) rootView.findViewById(R.id.selectDateFromImage);
        toDateIcon = (ImageView) rootView.findViewById(R.id.selectDateToImage);

        // Declared final so the anonymous listeners below can stop the indicator.
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull clears both dates and moves the spinner back to the placeholder. If that
                // changes the selection, the item listener sets accountId to "0". The indicator is
                // stopped at once because nothing is loaded.
                fromDateText.setText("");
                toDateText.setText("");
                accountSpinner.setSelection(0);
                refreshLayout.setRefreshing(false);
            }
        });

        // Refresh
        TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        refreshText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Does the same reset as a pull, started from the text. The indicator is
                        // switched on and off within this one call.
                        refreshLayout.setRefreshing(true);
                        fromDateText.setText("");
                        toDateText.setText("");
                        accountSpinner.setSelection(0);
                        refreshLayout.setRefreshing(false);
                    }
                }
        );

        helper = new ApiClient(getContext());

        // Missing keys read as "", so a session that has not saved them yields empty credentials.
        SharedPreferences userSession = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = userSession.getString("UID", "");
        ato = userSession.getString("ATO", "");
        deviceId = userSession.getString("DID", "");

        helper = new ApiClient(getContext());
        // The account list loads here only when the device reports a network. With none, the
        // spinner has no adapter until setUserVisibleHint runs the task.
        if (helper.isNetworkAvailable()) {
            try {
                new LoadAccountsTask().execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (loaded) {
            if (helper.isNetworkAvailable()) {
                try {
                    new LoadAccountsTask().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        fromDateLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the text before the picker opens means that cancelling the
                        // dialog leaves the from date empty, and the load button then reports it
                        // as missing.
                        fromDateText.setText("");
                        showFromDatePicker();
                    }
                }
        );

        toDateLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same as the from row: cancelling the dialog leaves the to date empty.
                        toDateText.setText("");
                        showToDatePicker();
                    }
                }
        );

        fromDateIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the row click, the icon keeps the previous date if the dialog is
                        // cancelled, since only onDateSet writes the text.
                        showFromDatePicker();
                    }
                }
        );

        toDateIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showToDatePicker();
                    }
                }
        );

        accountSpinner.setOnItemSelectedListener
                (
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                // Position 0 is the placeholder, whose code is never set, so
                                // accountId is forced to "0" for it. Position 2 takes the code of
                                // the second LST1 entry.
                                selectedAccountIndex = position;
                                ContactInfo user = accounts.get(position);
                                accountId = user.getCode();

                                if(selectedAccountIndex == 0){
                                    accountId = "0";
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        }
                );

        loadAccountStatement.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // These are the strings the pickers wrote, such as "5-3-" followed by the
                        // year. ReceiptHistoryFragment puts them unchanged into its request URL.
                        String from = fromDateText.getText().toString();
                        String to = toDateText.getText().toString();

                        // Only the two dates gate navigation. If the placeholder is still chosen,
                        // accountId is "0" and the history is requested with that value.
                        if(!from.isEmpty() && !to.isEmpty()){
                            Bundle bundle = new Bundle();
                            bundle.putString("fromDate",from);
                            bundle.putString("toDate",to);
                            bundle.putString("aid",accountId);

                            // Go back up to the home screen, then show the receipt history for the chosen range
                            getFragmentManager().popBackStack(HomeFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                            // The new fragment replaces whatever is in fragment_container after
                            // the pop. No addToBackStack call is made for this transaction.
                            ReceiptHistoryFragment fragment = new ReceiptHistoryFragment();
                            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                            fragment.setArguments(bundle);
                            fragmentTransaction.replace(R.id.fragment_container, fragment);
                            fragmentTransaction.commit();
                        } else {
                            // Collects one line per missing item. For example, both dates empty
                            // with the placeholder selected gives three lines in one toast. The
                            // account line can only appear here, when a date is also missing.
                            StringBuffer stringBuffer = new StringBuffer();
                            if(from.isEmpty()){
                                stringBuffer.append("Please select From Date");
                                stringBuffer.append("\n");
                            }

                            if(to.isEmpty()){
                                stringBuffer.append("Please Select To Date");
                                stringBuffer.append("\n");
                            }

                            if(selectedAccountIndex == 0){
                                stringBuffer.append("Please select Account");
                                stringBuffer.append("\n");
                            }

                            Toast.makeText(getActivity(), stringBuffer, Toast.LENGTH_SHORT).show();
                        }

                    }
                }
        );

        // Preselect the fourth entry of every spinner in the data layout
        ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.layoutData);
        // Only direct children of layoutData are checked; spinners nested deeper are left alone.
        // setSelection(3) expects each such spinner to hold at least four entries.
        int ct = layout.getChildCount();
        for (int i = 0;i < ct;i++) {
            View v = layout.getChildAt(i);
            if (v instanceof Spinner) {
                ((Spinner)v).setSelection(3);
            }
        }

        // Balances are refreshed on every view creation that finds a network, independently of the
        // account load.
        if (helper.isNetworkAvailable()){
            refreshBalances();
        }

        return rootView;
    }

    // Fetch Details of Accounts
    public class LoadAccountsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // A fresh client is built for each run from the fragment's context.
            ApiClient apiClient = new ApiClient(getContext());
            if(!userId.isEmpty() || userId!=null) {
                // The reply is stored in the field and returned. onPostExecute receives it as its
                // parameter, which hides the field of the same name.
                accountResponse = apiClient.fetchSecureByDevice("lpay");
                Log.e("Integrating", "Response from url: " + accountResponse);
                // Old entries are dropped before onPostExecute adds new ones, so each run rebuilds
                // the list instead of appending to it.
                accounts.clear();
            }

            return accountResponse;
        }

        @Override
        protected void onPostExecute(String accountResponse) {
            super.onPostExecute(accountResponse);
            // A null reply leaves accounts empty, as cleared in the background step, and leaves
            // the spinner adapter untouched.
            if(accountResponse!=null) {
                //Accounts data
                JSONObject accountRootObject = null;
                try {
                    accountRootObject = new JSONObject(accountResponse);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // Accounts are read from the "LST1" array inside "DS". An entry without a key gets
                // "" from optString; an unreadable reply or one without the list gives no accounts.
                JSONObject accountDataSet = accountRootObject == null ? null : accountRootObject.optJSONObject("DS");
                JSONArray accountList = accountDataSet == null ? null : accountDataSet.optJSONArray("LST1");
                int accountListLength = accountList == null ? 0 : accountList.length();
                for (int i = 0; i < accountListLength; i++) {
                    JSONObject accountListData = null;
                    try {
                        accountListData = accountList.getJSONObject(i);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    // Each LST1 entry maps AID to code, ANM to type, MBA to alias, SBA to mobile
                    // and ISA to email.
                    String accountId = accountListData.optString("AID").toString();
                    String accountName = accountListData.optString("ANM").toString();
                    String mainAccountBalance = accountListData.optString("MBA").toString();
                    String specialBalance = accountListData.optString("SBA").toString();
                    String refundSetUp = accountListData.optString("ISA").toString();
                    String commission = accountListData.optString("FCM").toString();

                    ContactInfo contactInfo = new ContactInfo();
                    contactInfo.setCode(accountId);
                    contactInfo.setType(accountName);
                    contactInfo.setAlias(mainAccountBalance);
                    contactInfo.setMobile(specialBalance);
                    contactInfo.setEmail(refundSetUp);
                    accounts.add(contactInfo);
                }

                // The placeholder is inserted after parsing, so it lands at index 0 even when no
                // accounts were read. This is what lets position 0 mean "no account" in the item
                // listener.
                ContactInfo contactInfo = new ContactInfo();
                contactInfo.setType("Select Account");
                accounts.add(0, contactInfo);

                // The adapter is only built while getActivity() returns non-null, so a result that
                // arrives after the fragment is detached is dropped.
                if (getActivity() != null) {
                    // A new adapter is built over the same accounts list on each load that returns
                    // a reply.
                    PaymentSpinnerAdapter paymentListAdapter = new PaymentSpinnerAdapter
                            (
                                    getActivity(),
                                    R.layout.payment_spinner_layout,
                                    R.id.payerList,
                                    accounts
                            );

                    accountSpinner.setAdapter(paymentListAdapter);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the pager reports this page as visible, the account list is fetched again.
        // Unlike onCreateView, this path does not check the network first.
        visibleToUser = isVisibleToUser;
        if (visibleToUser) {
            new LoadAccountsTask().execute();
        }
    }

    // From Date Picker
    public void showFromDatePicker(){
        // Hides the soft keyboard tied to fromDateText's window before the dialog opens.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fromDateText.getWindowToken(), 0);

        // The dialog opens on today's date.
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, so day 5 of month index 2 becomes "5-3-" plus the
                // year. Day and month are not zero-padded.
                fromDateText.setText(dayOfMonth + "-" + (monthOfYear+1) + "-" + year);
            }
        },year,month,day);
        datePickerDialog.show();
    }

    // To Date Picker
    public void showToDatePicker(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(toDateText.getWindowToken(), 0);

        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Same format as the from date: day 31 of month index 11 gives "31-12-" plus the
                // year.
                toDateText.setText(dayOfMonth + "-" + (monthOfYear+1) + "-" + year);
            }
        },year,month,day);

        datePickerDialog.show();
    }

    // Refresh Balances
    public void refreshBalances() {
        // Each call builds a new BalanceLoader from the activity, this fragment's root view and
        // the saved credentials, then tells it to refresh.
        BalanceLoader balanceLoader = new BalanceLoader(getActivity(), rootView, userId, ato, deviceId);
        balanceLoader.refresh();
    }
}
