/*
 * Shows the list of DTH box bookings, fetched in a FetchBookingsTask. A fetch starts in three
 * places: when the view is created, on a swipe refresh, and when the pager makes this page
 * visible. Each start also calls the parent BookingTabFragment's loadBookings. The isLoading flag
 * is set in onPreExecute and cleared in onPostExecute, and it keeps a new fetch from starting
 * while one runs. onPostExecute parses DS.LST into CircleInfo rows and either binds a
 * DthBookingAdapter or shows the empty view.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.adapter.CircleInfo;
import adhoc.app.totalrecharge.adapter.DthBookingAdapter;
import adhoc.app.totalrecharge.api.ApiClient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DthBoxBookingFragment2 extends Fragment {

    ListView bookingList;
    SwipeRefreshLayout refreshLayout;
    TextView emptyView;

    /**
     * Rows from the latest completed fetch. Each fetch starts a new list, and the adapter is built
     * over it.
     */
    ArrayList<CircleInfo> bookings = new ArrayList<CircleInfo>();

    /**
     * Read in onCreateView; the fetch itself does not use them, as it goes through
     * ApiClient.fetchSecureByDevice.
     */
    String userId, authToken, deviceId;
    ApiClient apiHelper;
    /**
     * Each fetch stores its loading dialog here in onPreExecute and dismisses it in onPostExecute.
     */
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_fragment__dth__box__booking__list, container, false);
        bookingList = (ListView) rootView.findViewById(R.id.dthBoxBookingList);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        emptyView = (TextView) rootView.findViewById(R.id.emptyBooking);
        // Hidden until a fetch completes with no rows.
        emptyView.setVisibility(View.GONE);

        apiHelper = new ApiClient(getContext());

        // getting userId, authToken and deviceId from shared Preferences
        SharedPreferences userIdPrefrences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = userIdPrefrences.getString("UID", "");
        authToken = userIdPrefrences.getString("ATO", "");
        deviceId = userIdPrefrences.getString("DID", "");


        // The first load runs here only if no fetch is running (isLoading), so the page does not
        // fetch twice.
        if (apiHelper.isNetworkAvailable())
        {
            if (!isLoading) {
                try {
                    // The cast to BookingTabFragment requires this page to sit inside that
                    // fragment. A failure is printed by the catch below.
                    new FetchBookingsTask().execute();
                    ((BookingTabFragment)getParentFragment()).loadBookings();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }


        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (apiHelper.isNetworkAvailable())
                {
                    // While a fetch runs (isLoading), a swipe starts no new fetch and only stops
                    // the refresh spinner.
                    if (!isLoading) {
                        new FetchBookingsTask().execute();
                        ((BookingTabFragment)getParentFragment()).loadBookings();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                // The swipe spinner stops straight away in every branch; the task's own dialog
                // shows progress instead.
                refreshLayout.setRefreshing(false);
            }
        });
        return rootView;
    }

    /**
     * True while a FetchBookingsTask runs. Cleared when it ends, and when the page becomes
     * visible before its view exists.
     */
    private boolean isLoading = false;


    /**
     * The pager calls this as the page becomes current or stops being current, and only the
     * visible case acts. Before onCreateView, getView() is null, so no fetch starts here; the
     * first fetch is left to onCreateView.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            if (getView()!= null && !isLoading) {
                try {
                    new FetchBookingsTask().execute();
                    ((BookingTabFragment)getParentFragment()).loadBookings();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if (getView() == null)
            {
                isLoading = false;
            }
        }
    }

    // Fetch DTH box bookings
    public class FetchBookingsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            // Returns the raw body or null. With null, onPostExecute leaves the list and the empty
            // view as they were.
            ApiClient apiClient = new ApiClient(getContext());
            String responseBody = apiClient.fetchSecureByDevice("listdthboxbooking");
            Log.e("Integrating", "Response from url: " +responseBody);

            return responseBody;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Set on the UI thread before the background work starts, so the checks in onRefresh
            // and setUserVisibleHint see it at once.
            isLoading = true;
            progressDialog = apiHelper.showLoadingDialog(getActivity());
        }

        @Override
        protected void onPostExecute(String responseBody)
        {
            super.onPostExecute(responseBody);
            // Cleared before any parsing, so a parse failure below still lets the next fetch
            // start.
            isLoading = false;
            apiHelper.dismissDialog(progressDialog);
            try {

                if (responseBody != null) {

                    String productName;       // PNM
                    String quantity;          // QTY
                    String amount;            // AMT
                    String customerName;      // CNM
                    String customerNumber;    // CNO

                    JSONObject json = null;
                    try {
                        // If the body is not JSON, json stays null and the next line throws. The
                        // outer catch prints it, and the list keeps its earlier adapter.
                        json = new JSONObject(responseBody);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonResponse = json.optJSONObject("DS");
                    JSONArray jsonArray = jsonResponse.optJSONArray("LST");
                    // A new list replaces the old one rather than clearing it, so the adapter
                    // bound by the last fetch keeps its own rows until a new adapter is set.
                    bookings = new ArrayList<CircleInfo>();

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = jsonArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // optString gives an empty string for a missing key, so a row with absent
                        // fields still appears, with blanks.
                        productName = jsonObject.optString("PNM").toString();
                        quantity = jsonObject.optString("QTY").toString();
                        amount = jsonObject.optString("AMT").toString();
                        customerName = jsonObject.optString("CNM").toString();
                        customerNumber = jsonObject.optString("CNO").toString();

                        // The CircleInfo setters carry the booking fields: PNM into value, QTY
                        // into region, AMT into category, CNM into tag and CNO into kind. For
                        // example, an LST with two objects gives two rows, and an empty LST gives
                        // the empty view.
                        CircleInfo info = new CircleInfo();
                        info.setValue(productName);
                        info.setRegion(quantity);
                        info.setCategory(amount);
                        info.setTag(customerName);
                        info.setKind(customerNumber);

                        bookings.add(info);
                    }

                    // The empty view appears only when no rows exist at all, and then drops the
                    // earlier rows. The adapter is built only while getActivity() is non-null.
                    if (!bookings.isEmpty() && bookings.size() != 0)
                    {
                        emptyView.setVisibility(View.GONE);
                        if (getActivity() != null)
                        {
                            DthBookingAdapter adapter = new DthBookingAdapter(getActivity(), R.layout.dth_box_booking_history, bookings);
                            bookingList.setAdapter(adapter);
                        }
                    }
                    else
                    {
                        emptyView.setVisibility(View.VISIBLE);
                        bookingList.setAdapter(null);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
