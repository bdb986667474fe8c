/*
 * Shows a form where the user picks a from date, a to date and an account, then passes those
 * choices to a BaseFragment that takes over fragment_container. On creation it reads the stored
 * user id, ATO value and device id, fills the account spinner and, when the network is up, asks
 * BalanceLoader to fill the root view. The date pickers write into the two date text views, and
 * the spinner listener records the choice in selectedPosition and accountType. The submit button
 * reads all three values and then clears the form. A swipe or a tap on the refresh text only
 * clears the form.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AccountStatementFragment extends android.support.v4.app.Fragment {
    Button accountStatementButton;
    TextView fromDateText, toDateText;
    RelativeLayout fromLayout, toLayout;
    ImageView fromImage, toImage;
    ApiClient apiHelper;
    Spinner accountSpinner;
    List<String> accountOptions;
    /**
     * userId, ato and deviceId come from the "UserId" preferences under UID, ATO and DID, and each
     * is an empty string when its key is absent; currentDate is set once per view creation in
     * dd/MM/yyyy form.
     */
    String userId, ato, deviceId, currentDate;
    /**
     * selectedPosition mirrors the spinner index, where 0 is the "Select Account" placeholder;
     * accountType is 1 for Main Balance and 0 for Special Balance, and it keeps its last value
     * while the placeholder is selected.
     */
    int selectedPosition, accountType;

    public AccountStatementFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fragment__retail__enter__date, container, false);
        // The layout is inflated before this check, but with no parent container no view is
        // returned and none of the listeners below are attached.
        if (container == null) {
            return null;
        }
        fromDateText = (TextView) rootView.findViewById(R.id.fromDate);
        toDateText = (TextView) rootView.findViewById(R.id.toDate);
        accountStatementButton = (Button) rootView.findViewById(R.id.getAccountStatement);
        fromLayout = (RelativeLayout) rootView.findViewById(R.id.relativeFrom);
        toLayout = (RelativeLayout) rootView.findViewById(R.id.relativeTo);
        fromImage = (ImageView) rootView.findViewById(R.id.selectDateStatementFromImage);
        toImage = (ImageView) rootView.findViewById(R.id.selectDateStatementToImage);
        accountSpinner = (Spinner) rootView.findViewById(R.id.selectUserAccount);
        final TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        //get the current date
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        currentDate = df.format(c.getTime());

        // initialize the api helper and read the stored user details
        SharedPreferences sharedPreferences = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        apiHelper = new ApiClient(getContext());
        // Missing keys default to empty strings, so later calls go out with empty credentials
        // instead of failing here.
        userId = sharedPreferences.getString("UID", "");
        ato = sharedPreferences.getString("ATO", "");
        deviceId = sharedPreferences.getString("DID", "");

        //add values to string array list
        accountOptions = new ArrayList<>();
        accountOptions.clear();
        // Index order matters: the spinner listener and the submit check treat index 0 as nothing
        // chosen, 1 as Main Balance and 2 as Special Balance.
        accountOptions.add("Select Account");
        accountOptions.add("Main Balance");
        accountOptions.add("Special Balance");

        //set the string values to spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout_new, R.id.textSpinner, accountOptions);

        accountSpinner.setAdapter(dataAdapter);

        // get the values from the api
        if (apiHelper.isNetworkAvailable()) {
            try {
                BalanceLoader loader = new BalanceLoader(getActivity(), rootView, userId, ato, deviceId);
                loader.refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //if you click the relative layout of from date from date picker appears
        fromLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row clears the old date first, so cancelling the dialog leaves the
                // field empty; the icon handler below does not clear it, so cancelling from there
                // keeps the previous date.
                fromDateText.setText(null);
                showFromDatePicker();
            }
        });

        //if you click the relative layout of to date to date picker appears
        toLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toDateText.setText(null);
                showToDatePicker();
            }
        });

        //if you click the from date image from date picker appears
        fromImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFromDatePicker();
            }
        });

        //if you click the to date image to date picker appears
        toImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showToDatePicker();
            }
        });

        // selected values of spinner
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // Position 0 leaves accountType as it was; only selectedPosition records that no
                // account is chosen.
                selectedPosition = position;
                if (position == 0) {

                } else if (position == 1) {
                    accountType = 1;
                }
                if (position == 2) {
                    accountType = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // gives  the details of the transactions between selected from and to dates
        accountStatementButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both dates are copied into locals before the form is reset, so the reset does
                // not change what goes into the bundle.
                String fromDate = fromDateText.getText().toString();
                String toDate = toDateText.getText().toString();
                fromDateText.setText("");
                toDateText.setText("");
                accountSpinner.setSelection(0);
                // All three inputs are required. For example, from "5-3-Y" and to "9-3-Y" with
                // Main Balance selected give a bundle holding those two strings and account 1.
                if (!fromDate.isEmpty() && !toDate.isEmpty() && selectedPosition != 0) {
                    AccountStatementFragment fragmentUserFragmentLayout = new AccountStatementFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("fromDate", fromDate);
                    bundle.putString("toDate", toDate);
                    bundle.putInt("account", accountType);
                    // Two transactions are committed in order. This one adds a new
                    // AccountStatementFragment with no arguments to fragment_container; the next
                    // replaces the container's contents with a BaseFragment that gets the bundle,
                    // under the tag Fragment_Retailer_account_Statement.
                    getFragmentManager().beginTransaction().add(R.id.fragment_container, fragmentUserFragmentLayout).commit();

                    BaseFragment userFragment = new BaseFragment();
                    FragmentTransaction ft2 = getFragmentManager().beginTransaction();
                    userFragment.setArguments(bundle);
                    ft2.replace(R.id.fragment_container, userFragment, "Fragment_Retailer_account_Statement");
                    ft2.commit();
                } else {
                    // Each missing input adds its own line, so an empty form with the placeholder
                    // selected gets three messages in one toast.
                    StringBuffer buffer = new StringBuffer();
                    if (fromDate.isEmpty()) {
                        buffer.append("Please select From Date" + "\n");
                    }

                    if (toDate.isEmpty()) {
                        buffer.append("Please Select To Date" + "\n");
                    }
                    if (selectedPosition == 0) {
                        buffer.append("Please select Account" + "\n");
                    }
                    Toast.makeText(getActivity(), buffer, Toast.LENGTH_SHORT).show();

                }
            }
        });

        // swipe clears the selected dates
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe clears only the dates and keeps the account selection, unlike the
                // refresh text below.
                fromDateText.setText("");
                toDateText.setText("");
                refreshLayout.setRefreshing(false);
            }
        });

        //refresh the page
        refreshText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indicator is switched on and back off within the same handler, around
                // synchronous work that clears both dates and returns the spinner to the
                // placeholder.
                refreshLayout.setRefreshing(true);
                fromDateText.setText("");
                toDateText.setText("");
                accountSpinner.setSelection(0);


                refreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    // setting the from date available in date picker
    public void showFromDatePicker() {
        // The keyboard is hidden through the from field's window token so it does not cover the
        // dialog.
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(fromDateText.getWindowToken(), 0);
        // Get Current Date
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        // The dialog opens on today's date. Calendar.MONTH is zero-based, which the listener
        // corrects with +1.
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                fromDateText.setText("");
                // Writes d-M-yyyy with no zero padding: day 5, monthOfYear 2 and year Y give
                // "5-3-Y", and this text goes into the bundle as fromDate exactly as shown.
                fromDateText.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
            }
        }, mYear, mMonth, mDay).show();
    }

    // setting the to date available in date picker
    public void showToDatePicker() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Works like showFromDatePicker, but is bound to toDateText.
        inputManager.hideSoftInputFromWindow(toDateText.getWindowToken(), 0);
        // Get Current Date
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                toDateText.setText("");
                // Uses the same d-M-yyyy form as the from date; the text becomes toDate in the
                // bundle.
                toDateText.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
            }
        }, mYear, mMonth, mDay).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        //add values to string array list
        accountOptions = new ArrayList<>();
        accountOptions.clear();
        accountOptions.add("Select Account");
        accountOptions.add("Main Balance");
        accountOptions.add("Special Balance");

        //set the string values to spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout_new, R.id.textSpinner, accountOptions);


        accountSpinner.setAdapter(dataAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume shows the placeholder again, so the user has to pick an account again before
        // a submit passes the check.
        accountSpinner.setSelection(0);
    }
}
