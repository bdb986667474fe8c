/*
 * Lets the user pick a start and an end date for the purchase report and opens
 * PurchaseListFragment with both dates as arguments. Each date can be set from two places: tapping
 * the row clears the field before opening the picker, while tapping the icon opens it without
 * clearing. The button requires both fields to be filled, copies them into a Bundle under
 * "fromDate" and "toDate", clears the fields and replaces R.id.fragment_container. The balance
 * shown through BalanceLoader is loaded on creation when the network is up and again on swipe or
 * on a tap of the refresh text, and both of these also clear the dates.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PurchaseDateFragment extends android.support.v4.app.Fragment {

    View rootView;
    TextView fromDateView,toDateView;
    Button statementButton;
    RelativeLayout fromLayout,toLayout;
    ApiClient networkHelper;
    /**
     * Read from the "UserId" preferences with empty-string defaults and passed to BalanceLoader by
     * loadBalance().
     */
    String userId,atoCode,deviceId;
    ImageView fromImage,toImage;

    public PurchaseDateFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        // Inflate the layout for this fragment

            rootView = inflater.inflate(R.layout.fragment_fragment__retailer__purchase__date, container, false);
            fromDateView = (TextView) rootView.findViewById(R.id.fromDate);
            toDateView = (TextView) rootView.findViewById(R.id.toDate);
            statementButton = (Button) rootView.findViewById(R.id.getAccountStatement);
            fromLayout = (RelativeLayout) rootView.findViewById(R.id.relativeFrom);
            toLayout = (RelativeLayout) rootView.findViewById(R.id.relativeTo);
            fromImage = (ImageView) rootView.findViewById(R.id.selectDatePurchaseFromImage);
            toImage = (ImageView) rootView.findViewById(R.id.selectDatePurchaseToImage);
            final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
            TextView textRefresh  = (TextView) rootView.findViewById(R.id.refreshText);
            // formattedDate uses dd/MM/yyyy, while the pickers write dashes with no zero padding;
            // only the picker text reaches PurchaseListFragment.
            Calendar currentTime = Calendar.getInstance();
            System.out.println("Current time => " + currentTime.getTime());
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            String formattedDate = df.format(currentTime.getTime());

            SharedPreferences prefs = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
            networkHelper = new ApiClient(getContext());
            userId = prefs.getString("UID", "");
            atoCode = prefs.getString("ATO", "");
            deviceId = prefs.getString("DID", "");

            fromLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
                public void onClick(View view) {
                    showFromDatePicker();
                }
            });

            toImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showToDatePicker();
                }
            });
            statementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String fromDate = fromDateView.getText().toString();
                    String toDate = toDateView.getText().toString();
                    // Only emptiness is checked, and each missing field adds its own line, so with
                    // both empty the toast shows two lines. The date text is passed on exactly as
                    // displayed.
                    if (fromDate.isEmpty() || toDate.isEmpty()) {
                        StringBuffer buffer= new StringBuffer();
                        if(fromDate.isEmpty()){
                            buffer.append("Please Enter From Date\n");
                        }
                        if (toDate.isEmpty()){
                            buffer.append("Please Enter To Date\n");
                        }
                        Toast.makeText(getActivity(), buffer, Toast.LENGTH_SHORT).show();

                    } else {
                        Bundle bundle=new Bundle();
                        bundle.putString("fromDate",fromDate);
                        bundle.putString("toDate",toDate);
                        // The fields are cleared only after their text has been copied into the
                        // bundle.
                        fromDateView.setText("");
                        toDateView.setText("");
                        PurchaseListFragment purchaseListFragment = new PurchaseListFragment();
                        android.support.v4.app.FragmentTransaction trasaction = getFragmentManager().beginTransaction();
                        // Arguments are set before the transaction is committed, so the new
                        // fragment can read them as soon as it is created.
                        purchaseListFragment.setArguments(bundle);
                        trasaction.replace(R.id.fragment_container, purchaseListFragment);
                        trasaction.addToBackStack(PurchaseDateFragment.class.getSimpleName());
                        trasaction.commit();
                    }
                }
            });

            // Offline, the balance is not requested at creation and no message is shown; the
            // refresh paths below show the toast instead.
            if (networkHelper.isNetworkAvailable()) {
                loadBalance();
            }
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (networkHelper.isNetworkAvailable()) {
                        try {
                            loadBalance();
                        }catch (Exception exception){
                            exception.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                    // A refresh also clears both dates, so the user has to pick them again
                    // afterwards.
                    fromDateView.setText("");
                    toDateView.setText("");
                    // Cleared as soon as loadBalance() returns, not when BalanceLoader finishes.
                    refreshLayout.setRefreshing(false);
                    }
            });
        textRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                refreshLayout.setRefreshing(true);
                if (networkHelper.isNetworkAvailable()) {
                    try {
                        loadBalance();
                    }catch (Exception exception){
                        exception.printStackTrace();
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
    public void showFromDatePicker() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard, if open, so it does not cover the date dialog.
        imm.hideSoftInputFromWindow(fromDateView.getWindowToken(), 0);

        // Every picker opens on today's date, not on a date chosen earlier.
        Calendar cal = Calendar.getInstance();
        int year =cal.get(Calendar.YEAR);
        int month=cal.get(Calendar.MONTH);
        int day=cal.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, so it is shifted by one: day 5 with month index 2 is
                // shown as "5-3-" followed by the year.
                fromDateView.setText(dayOfMonth+"-"+ (monthOfYear + 1) +"-"+year);

            }
        },year,month,day);
        dpd.show();
    }
    public void showToDatePicker() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(toDateView.getWindowToken(), 0);

        Calendar cal = Calendar.getInstance();

        int year =cal.get(Calendar.YEAR);
        int month=cal.get(Calendar.MONTH);
        int day=cal.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // Same format as the start date: the day, the one-based month and the year joined
                // by dashes.
                toDateView.setText(dayOfMonth+"-"+(monthOfYear + 1) +"-"+ year);

            }
        },year,month,day);
        dpd.show();
    }
    /**
     * Same as the dashboard's loadBalance(): a new BalanceLoader on this fragment's rootView, with
     * any exception only printed.
     */
    public void loadBalance(){
        try {
            new BalanceLoader(getActivity(), rootView, userId, atoCode, deviceId).refresh();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
