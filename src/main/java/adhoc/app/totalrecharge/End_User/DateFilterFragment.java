/*
 * Shows a form for a from date, a to date and an account, then opens StatementFragment with those
 * three values as its arguments. onCreateView inflates the form and reads the user id and token
 * from the "UserId" preferences. It fills the account spinner and, when the network is up, has
 * MainScreenBinder bind into the root view. The two picker methods write the chosen date into the
 * date text views. The spinner listener stores selectedPosition and accountType in fields that the
 * submit button reads later. Refreshing clears the dates and binds through MainScreenBinder again.
 */
package adhoc.app.totalrecharge.End_User;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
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

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.MainScreenBinder;

public class DateFilterFragment extends android.support.v4.app.Fragment {
    TextView fromDateView, toDateView;

    /**
     * Both come from shared preferences in onCreateView; userId is handed to every
     * MainScreenBinder this fragment creates.
     */
    String authToken, userId;
    RelativeLayout fromLayout, toLayout;
    Button getStatementButton;
    ImageView fromIcon, toIcon;
    ApiClient apiClient;
    Spinner accountSpinner;
    /**
     * selectedPosition is the spinner index, where 0 is the placeholder that blocks submission.
     * accountType is the code passed on as "account"; it keeps its last value, 0 by default, until
     * a real entry is picked.
     */
    int selectedPosition, accountType;
    View rootView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_end_user__account_statement_date_filter, container, false);
        fromDateView = (TextView) rootView.findViewById(R.id.fromDate);
        toDateView = (TextView) rootView.findViewById(R.id.toDate);
        getStatementButton = (Button) rootView.findViewById(R.id.getAccountStatement);
        fromLayout = (RelativeLayout) rootView.findViewById(R.id.relativeFrom);
        toLayout = (RelativeLayout) rootView.findViewById(R.id.relativeTo);
        fromIcon = (ImageView) rootView.findViewById(R.id.selectDateStatementFromImage);
        toIcon = (ImageView) rootView.findViewById(R.id.selectDateStatementToImage);
        accountSpinner = (Spinner) rootView.findViewById(R.id.selectUserAccount);
        final TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);

        Calendar calendar = Calendar.getInstance();
        System.out.println("Current time => " + calendar.getTime());
        SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
        String today = formatDate.format(calendar.getTime());

        Application app = getActivity().getApplication();
        // Missing keys give an empty string rather than null, so userId and authToken are never
        // null here.
        SharedPreferences prefs = app.getSharedPreferences("UserId", Context.MODE_PRIVATE);
        apiClient = new ApiClient(getContext());
        userId = prefs.getString("UID", "");
        authToken = prefs.getString("ATO", "");


        // Index 0 is a placeholder row; both the spinner listener and the submit check treat
        // position 0 as no account chosen.
        List<String> mainList = new ArrayList<String>();
        mainList.add("Select Account");
        mainList.add("Main Balance");
        mainList.add("Special Balance");


        ArrayAdapter<String> mainListAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout_new, R.id.textSpinner, mainList);

        accountSpinner.setAdapter(mainListAdapter);


        // The first bind happens only when online; any exception from it is printed and swallowed,
        // so the form still appears.
        if (apiClient.isNetworkAvailable()) {
            try {
                new MainScreenBinder(getActivity(), rootView, userId).init();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        fromLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old date is cleared before the picker opens, so cancelling the dialog leaves
                // the field empty and submission is refused until a date is picked again.
                fromDateView.setText(null);

                showFromDatePicker();
            }
        });

        toLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toDateView.setText(null);
                showToDatePicker();

            }
        });
        // Unlike tapping the row, tapping the icon keeps the current date if the picker is
        // cancelled.
        fromIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFromDatePicker();
            }
        });
        toIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToDatePicker();
            }
        });

        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                // "Main Balance" is sent as account 1, "Special Balance" as account 0
                if (position != 0) {
                    if (position == 1)
                        accountType = 1;
                    if (position == 2)
                        accountType = 0;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        getStatementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fromDate = fromDateView.getText().toString();
                String toDate = toDateView.getText().toString();

                // All three inputs are required; the dates are checked only for being non-empty,
                // not for their order.
                if (!fromDate.isEmpty() && !toDate.isEmpty() && selectedPosition != 0) {
                    android.support.v4.app.FragmentTransaction transaction = null;

                    DateFilterFragment filterFragment = new DateFilterFragment();

                    Bundle bundle = new Bundle();

                    // These keys must match the ones StatementFragment reads in its onCreateView.
                    bundle.putString("fromDate", fromDate);
                    bundle.putString("toDate", toDate);
                    bundle.putInt("account", accountType);
                    // A fresh DateFilterFragment is committed into fragment_container. The back
                    // stack is then popped up to and including the entry named by HomeFragment's
                    // simple name. Finally StatementFragment replaces the container's content;
                    // neither transaction is added to the back stack.
                    getFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, filterFragment)
                            .commit();

                    getFragmentManager().popBackStack(HomeFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    StatementFragment statementFragment = new StatementFragment();

                    transaction = getFragmentManager().beginTransaction();

                    statementFragment.setArguments(bundle);


                    transaction.replace(R.id.fragment_container, statementFragment);
                    transaction.commit();


                } else {
                    // Each missing input adds its own line, so one toast lists every problem at
                    // once, e.g. no dates and no account gives three lines.
                    StringBuffer sb = new StringBuffer();
                    if (fromDate.isEmpty())
                        sb.append("Please select From Date\n");
                    if (toDate.isEmpty())
                        sb.append("Please Select To Date\n");
                    if (selectedPosition == 0)
                        sb.append("Please select Account\n");
                    Toast.makeText(getActivity(), sb, Toast.LENGTH_SHORT).show();
                }


            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe clears only the two dates and keeps the spinner choice, whereas tapping
                // the refresh text also resets the spinner to the placeholder.
                fromDateView.setText("");
                toDateView.setText("");
                new MainScreenBinder(getActivity(), rootView, userId).init();
                refreshLayout.setRefreshing(false);
            }
        });
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.setRefreshing(true);
                fromDateView.setText("");
                toDateView.setText("");
                accountSpinner.setSelection(0);
                new MainScreenBinder(getActivity(), rootView, userId).init();
                refreshLayout.setRefreshing(false);
            }
        });


        return rootView;
    }


    /**
     * Hides the soft keyboard first so it does not cover the dialog, then opens a date picker
     * preset to today.
     */
    public void showFromDatePicker() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(fromDateView.getWindowToken(), 0);
        Calendar c = Calendar.getInstance();
        int cYear = c.get(Calendar.YEAR);
        int cMonth = c.get(Calendar.MONTH);
        int cDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // monthOfYear is zero-based, hence the +1, and neither part is zero-padded: day 5
                // with month index 2 becomes "5/3/" followed by the year. This text travels
                // unchanged into the request.
                fromDateView.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
            }
        }, cYear, cMonth, cDay);

        mDatePicker.show();
    }

    /**
     * Same steps as showFromDatePicker, but the result goes into toDateView.
     */
    public void showToDatePicker() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(toDateView.getWindowToken(), 0);

        Calendar c = Calendar.getInstance();
        int cYear = c.get(Calendar.YEAR);
        int cMonth = c.get(Calendar.MONTH);
        int cDay = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // Same unpadded day/month/year form as the from date, so both strings reach
                // StatementFragment in matching shape.
                toDateView.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
            }
        }, cYear, cMonth, cDay);

        mDatePicker.show();


    }
}
