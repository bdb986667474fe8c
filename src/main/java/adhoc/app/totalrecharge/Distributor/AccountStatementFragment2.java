/*
 * Collects a from date, a to date and an account choice, then opens a StatementFragment with them.
 * onCreateView wires every view. The date rows and icons open DatePickerDialogs that write into
 * fromDate or toDate. The spinner records selectedPosition and accountCode. The button checks all
 * three inputs before it builds the argument Bundle and swaps fragments. The balance header is
 * filled by BalanceLoader through loadBalances, which needs rootView and the three preference
 * values set first. The refresh text resets only the form; it does not reload balances.
 */
package adhoc.app.totalrecharge.Distributor;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import adhoc.app.totalrecharge.api.BalanceLoader;

public class AccountStatementFragment2 extends android.support.v4.app.Fragment {

    TextView fromDate;
    TextView toDate;
    Button getStatementButton;
    RelativeLayout fromLayout;
    RelativeLayout toLayout;
    ImageView fromPickerIcon;
    ImageView toPickerIcon;
    Spinner accountSpinner;
    /**
     * Value sent under accountPosition: 1 for Main Balance, 0 for Special Balance. Choosing the
     * prompt row leaves its last value, which is 0 before any choice.
     */
    int accountCode;
    TextView mainBal;
    TextView specialBal;
    String userId;
    String ato;
    String deviceId;
    /**
     * Spinner index from 0 to 2. Index 0 is the "Select Account" prompt, and it blocks the
     * statement request.
     */
    int selectedPosition;
    View rootView;
    TextView refreshText;
    ApiClient apiHelper;

    public AccountStatementFragment2() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_fragment__enter__date__statement, container, false);

        //Set globals
        fromDate = (TextView) rootView.findViewById(R.id.fromDate);
        toDate = (TextView) rootView.findViewById(R.id.toDate);
        getStatementButton = (Button) rootView.findViewById(R.id.getAccountStatement);
        fromLayout = (RelativeLayout) rootView.findViewById(R.id.relativeFrom);
        toLayout = (RelativeLayout) rootView.findViewById(R.id.relativeTo);
        fromPickerIcon = (ImageView) rootView.findViewById(R.id.selectDateFromImage);
        toPickerIcon = (ImageView) rootView.findViewById(R.id.selectDateToImage);
        accountSpinner = (Spinner)rootView.findViewById(R.id.selectAccountName);
        refreshText = (TextView)rootView.findViewById(R.id.refreshText);



        //get system time
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => "+c.getTime());

        SimpleDateFormat formatCurrentDate = new SimpleDateFormat("dd/MM/yyyy");
        String currentDate = formatCurrentDate.format(c.getTime());

        //Setting up globals

        mainBal = (TextView)rootView.findViewById(R.id.mainBal);
        specialBal = (TextView)rootView.findViewById(R.id.splBal);


        TextView runningText = (TextView) rootView.findViewById(R.id.textScrolling);
        // A TextView only runs its marquee scroll while it is selected, so selecting it here
        // starts the running text.
        runningText.setSelected(true);


        //instantiate the helper
        //get user ID from shared preferences
        SharedPreferences prefs = getActivity().getApplication().getSharedPreferences(
                "UserId", Context.MODE_PRIVATE);
        apiHelper = new ApiClient(getContext());
        // A missing key comes back as an empty string. These three values go unchanged to
        // BalanceLoader.
        userId = prefs.getString("UID", "");
        ato = prefs.getString("ATO", "");
        deviceId = prefs.getString("DID", "");


        //Adding values in Account Spinner
        List<String> accountList = new ArrayList<String>();
        accountList.add("Select Account");
        accountList.add("Main Balance");
        accountList.add("Special Balance");

        ArrayAdapter<String> customAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout_new, R.id.textSpinner, accountList);
        accountSpinner.setAdapter(customAdapter);


        fromLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the row clears the old date before the picker opens, so cancelling the
                // dialog leaves the field empty and the check will ask for it. The icon listeners
                // below do not clear it, so cancelling there keeps the old date.
                fromDate.setText("");
                showFromDatePicker();
            }
        });

        toLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toDate.setText("");
                showToDatePicker();
            }
        });


        fromPickerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showFromDatePicker();

            }
        });

        toPickerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showToDatePicker();

            }
        });



        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Index 0 leaves accountCode as it was. Only selectedPosition marks that no
                // account is chosen.
                selectedPosition = position;

                //check for Main Balance
                if (position == 1) {

                    accountCode = 1;
                }

                //checking for SPL Balance
                if (position == 2) {


                    accountCode = 0;

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        getStatementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                String fromDateText = fromDate.getText().toString();
                String toDateText = toDate.getText().toString();

                // All three checks run, so one toast lists every missing input. For example, no
                // dates and no account gives three lines.
                if (fromDateText.isEmpty() || toDateText.isEmpty() || selectedPosition == 0) {

                    StringBuffer errorMsg = new StringBuffer();

                    if (fromDateText.isEmpty()) {
                        errorMsg.append("Please select From Date" + "\n");
                    }
                    if (toDateText.isEmpty()) {
                        errorMsg.append("Please Select To Date" + "\n");
                    }
                    if (selectedPosition == 0) {
                        errorMsg.append("Please select Account" + "\n");

                    }

                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();

                } else {


                    //set the from date and todate empty
                    fromDate.setText("");
                    toDate.setText("");


                    //set the spinner position
                    accountSpinner.setSelection(0);


                    AccountStatementFragment2 accountStatement = new AccountStatementFragment2();

                    Bundle args = new Bundle();
                    args.putString("fromDate", fromDateText);
                    args.putString("toDate", toDateText);
                    // The key says position, but the value is accountCode and not the spinner
                    // index. Special Balance at index 2 is sent as 0.
                    args.putInt("accountPosition", accountCode);


                    // A new AccountStatementFragment2 is added, and a pop up to and including the
                    // HomeFragment entry is requested. Both are queued before the
                    // StatementFragment replace below.
                    getFragmentManager().beginTransaction().add(R.id.fragment_container, accountStatement).commit();
                    getFragmentManager().popBackStack(HomeFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    StatementFragment newFragment = new StatementFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    // The arguments are set before the fragment is committed and attached.
                    newFragment.setArguments(args);

                    //Replace frame layout with new Fragment
                    transaction.replace(R.id.fragment_container, newFragment);

                    //Commit Transaction
                    transaction.commit();


                }


            }
        });


        //calling method to load Account Mainbalances
        try {
            loadBalances();
        } catch (Exception e) {
            e.printStackTrace();
        }

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                fromDate.setText("");
                toDate.setText("");
                accountSpinner.setSelection(0);

            }
        });


        return rootView;
    }

    /**
     * Gives the inflated rootView and the stored credentials to BalanceLoader, which updates the
     * balance views in it. Call it only after onCreateView has set rootView, userId, ato and
     * deviceId.
     */
    public void loadBalances(){
        BalanceLoader balanceLoader = new BalanceLoader(getActivity(), rootView, userId, ato, deviceId);
        balanceLoader.refresh();
    }


    /**
     * Hides the keyboard, then opens a DatePickerDialog set to today. Nothing is written unless
     * the user confirms a date.
     */
    public void showFromDatePicker() {

        final Calendar MyCalendar = Calendar.getInstance();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fromDate.getWindowToken(), 0);

        int year = MyCalendar.get(Calendar.YEAR);
        int month = MyCalendar.get(Calendar.MONTH);
        int day = MyCalendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // show selected date ...
                fromDate.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);

            }
        }, year, month, day);

        dpd.show();

    }


    /**
     * Mirrors showFromDatePicker but writes into toDate, using the same unpadded day-month-year
     * form.
     */
    public void showToDatePicker(){

        final Calendar MyCalendar = Calendar.getInstance();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(toDate.getWindowToken(), 0);

        int year = MyCalendar.get(Calendar.YEAR);
        int month = MyCalendar.get(Calendar.MONTH);
        int day = MyCalendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // show selected date ...
                toDate.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);


            }
        }, year, month, day);

        dpd.show();

    }


}
