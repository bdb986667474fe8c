/*
 * Collects a from date and a to date through two date pickers. When both are set, it opens
 * PurchaseReportFragment with them in a bundle under "fromDate" and "toDate". uid is read from the
 * "UserId" preferences and passed to MainScreenBinder by loadBalance(). That method runs once when
 * the view is created, if the network is available, and again on each swipe or tap of the refresh
 * text. Both refresh paths also clear the two date fields, so a report can only be requested after
 * picking both dates again.
 */
package adhoc.app.totalrecharge.End_User;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import adhoc.app.totalrecharge.PurchaseDateFragment;
import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.MainScreenBinder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PurchaseReportDateFragment extends Fragment {

    TextView fromDateView;
    TextView toDateView;
    Button getStatementButton;
    RelativeLayout fromLayout;
    RelativeLayout toLayout;
    ApiClient networkHelper;
    String uid;
    String ato;
    View rootView;
    ImageView fromDateImage;
    ImageView toDateImage;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_enduser__purchase_report_date, viewGroup, false);


        this.fromDateView = (TextView) rootView.findViewById(R.id.fromDate);
        this.toDateView = (TextView) rootView.findViewById(R.id.toDate);
        this.getStatementButton = (Button) rootView.findViewById(R.id.getAccountStatement);
        this.fromLayout = (RelativeLayout) rootView.findViewById(R.id.relativeFrom);
        this.toLayout = (RelativeLayout) rootView.findViewById(R.id.relativeTo);
        this.fromDateImage = (ImageView) rootView.findViewById(R.id.selectDatePurchaseFromImage);
        this.toDateImage = (ImageView) rootView.findViewById(R.id.selectDatePurchaseToImage);
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        final TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);

        Calendar cal = Calendar.getInstance();
        System.out.println("Current time => " + cal.getTime());
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String formattedDate = df.format(cal.getTime());
        // Reads the same "UserId" preferences file through the application context. A missing key
        // gives "".
        SharedPreferences sharedPreferences = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        networkHelper = new ApiClient(getContext());


        uid = sharedPreferences.getString("UID", "");
        ato=sharedPreferences.getString("ATO", "");

        // A tap on the row clears the field before the picker opens, so cancelling the picker
        // leaves the field empty. A tap on the icon (556 and 564) opens the picker without
        // clearing, so cancelling keeps the old value.
        fromLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromDateView.setText("");
                pickFromDate();
            }
        });

        toLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toDateView.setText("");
                pickToDate();
            }
        });

        fromDateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickFromDate();
            }
        });


        toDateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickToDate();

            }
        });

        getStatementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String fromDate = fromDateView.getText().toString();
                String toDate = toDateView.getText().toString();

                // Builds one line per missing date. With both fields empty, the toast shows two
                // lines; with only the to date empty, it shows one.
                if (fromDate.isEmpty() || toDate.isEmpty()) {
                    StringBuffer stringBuffer = new StringBuffer();
                    if (fromDate.isEmpty()) {
                        stringBuffer.append("Please Enter From Date" + "\n");
                    }
                    if (toDate.isEmpty()) {
                        stringBuffer.append("Please Enter To Date" + "\n");
                    }
                    Toast.makeText(getActivity(), stringBuffer, Toast.LENGTH_SHORT).show();
                } else {
                    // Three fragment operations are committed in this order. First,
                    // PurchaseDateFragment is added to the container with no arguments. Next, a
                    // pop is queued back to and including the back stack entry named after
                    // HomeFragment. Finally, the container is replaced by PurchaseReportFragment
                    // carrying the bundle, recorded on the back stack under its own simple name.
                    Fragment nextFrag = new PurchaseDateFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("fromDate", fromDate);
                    bundle.putString("toDate", toDate);
                    // The fields are cleared once their values are in the bundle.
                    fromDateView.setText("");
                    toDateView.setText("");
                    getFragmentManager().beginTransaction().add(R.id.fragment_container, nextFrag).commit();
                    getFragmentManager().popBackStack(HomeFragment.class.getSimpleName(),FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    PurchaseReportFragment reportFragment = new PurchaseReportFragment();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    reportFragment.setArguments(bundle);
                    ft.replace(R.id.fragment_container, reportFragment);
                    ft.addToBackStack(PurchaseReportFragment.class.getSimpleName());
                    ft.commit();
                }
            }
        });

        // The first balance load runs only with a network, and unlike the refresh paths it shows
        // no toast when offline.
        if (networkHelper.isNetworkAvailable() == true) {

            loadBalance();

        }


        // With no network, a toast is shown in place of the balance load. Both date fields are
        // cleared in every case, and the spinner stops once the handler's work is done.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (networkHelper.isNetworkAvailable() == true) {
                    try {
                        loadBalance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }

                fromDateView.setText("");
                toDateView.setText("");

                refreshLayout.setRefreshing(false);
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                refreshLayout.setRefreshing(true);
                if (networkHelper.isNetworkAvailable() == true) {
                    try {
                        loadBalance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }

                fromDateView.setText("");
                toDateView.setText("");

                refreshLayout.setRefreshing(false);
            }
        });
        return rootView;
    }


    /**
     * Hides the soft keyboard using the from field's window token before showing the picker.
     */
    public void pickFromDate() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fromDateView.getWindowToken(), 0);

        // The picker always opens on today's date, not on a date chosen earlier.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);


        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, so it is written plus one: month index 2
                        // appears as 3. Nothing is zero-padded, so day 5 is written "5", not "05".
                        fromDateView.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);

                    }
                }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Same as pickFromDate(), but fills the to date.
     */
    public void pickToDate() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(toDateView.getWindowToken(), 0);

        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);


        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        toDateView.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);

                    }
                }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Same as the history screen's loadBalance(): it creates a MainScreenBinder over rootView with
     * uid, calls init() and only prints any exception.
     */
    public void loadBalance() {
        try{
            new MainScreenBinder(getActivity(), rootView, uid).init();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
