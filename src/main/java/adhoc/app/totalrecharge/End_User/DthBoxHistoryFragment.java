/*
 * Fetches the user's box-booking history from the server and shows it in a ListView, with a text
 * view shown instead when nothing comes back. View creation, the pager's visibility callback and
 * swipe refresh each start a BookingLoader. The loader shows a modal progress dialog, requests the
 * listing with the UID and ATO values from the "UserId" preferences, and then, on the UI thread,
 * parses DS.LST into CircleInfo rows that a DthBookingAdapter binds to the list. The loading flag
 * is shared among these triggers, so none starts a second loader while one runs. The visibility
 * and swipe triggers also ask the parent DthBoxRechargeFragment to reload its recharge form.
 */
package adhoc.app.totalrecharge.End_User;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.adapter.CircleInfo;
import adhoc.app.totalrecharge.adapter.DthBookingAdapter;
import adhoc.app.totalrecharge.api.ApiClient;

public class DthBoxHistoryFragment extends android.support.v4.app.Fragment {

    ListView bookingList;
    TextView emptyView;
    ProgressDialog progressDialog;
    /**
     * Holds the rows of the last parse. Each load assigns a new list rather than clearing this
     * one, so an adapter bound earlier still holds its own list object.
     */
    ArrayList<CircleInfo> bookings= new ArrayList<>();
    /**
     * Used here only for isNetworkAvailable checks; each loader builds its own ApiClient for the
     * request.
     */
    ApiClient network;
    String userId,ato;
    SwipeRefreshLayout refreshLayout;
    /**
     * True while a BookingLoader runs: set in its onPreExecute and cleared in its onPostExecute.
     * View creation, the visibility callback and swipe refresh start a load only while it is false.
     */
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_enduser__dth_box_booking_history, container, false);
        bookingList = (ListView)rootView.findViewById(R.id.dthBoxBookingList);
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refreshLayout);
        emptyView = (TextView)rootView.findViewById(R.id.emptyBooking);
        emptyView.setVisibility(View.GONE);


        // The credentials are read before any loader starts, because BookingLoader builds its URL
        // from the userId and ato fields.
        network = new ApiClient(getContext());
        SharedPreferences sp = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = sp.getString("UID", "");
        ato = sp.getString("ATO", "");

        // Offline, no load starts and only a toast is shown; on first creation the list then stays
        // blank.
        if (network.isNetworkAvailable()) {
            if (!loading) {
                try {
                    BookingLoader loader = new BookingLoader();
                    loader.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();

        }
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh()
            {
                if (network.isNetworkAvailable()) {
                    // While a load runs, a swipe only clears the indicator without fetching.
                    if (!loading) {
                        BookingLoader loader = new BookingLoader();
                        loader.execute();
                        // Requires getParentFragment() to return a DthBoxRechargeFragment; a mismatch throws here,
                        // outside any try.
                        DthBoxRechargeFragment parentFragment = (DthBoxRechargeFragment) getParentFragment();
                        parentFragment.loadRechargeForm();
                    }
                }
                else {
                    Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();

                }
                // Runs on every path, so the swipe indicator clears at once; the progress dialog,
                // not the indicator, shows that a load is running.
                refreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Skipped while a load runs, so view creation and the pager do not start two loads.
            if (getView() != null && !loading) {
                try {
                    BookingLoader loader = new BookingLoader();
                    loader.execute();
                    // Unlike the swipe path, a failed cast here is caught by the surrounding try
                    // and only logged.
                    DthBoxRechargeFragment parentFragment = (DthBoxRechargeFragment) getParentFragment();
                    parentFragment.loadRechargeForm();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Fetches on a background thread and parses on the UI thread. It reads the enclosing
     * fragment's userId, ato and views, so it must start only after onCreateView has set them.
     */
    public class BookingLoader extends AsyncTask<Void,Void,String> {

        @Override
        protected String doInBackground(Void... voids) {

            ApiClient apiClient = new ApiClient(getContext());
            // Sends an HTTP GET with the api, uid and ato query parameters; a null response makes
            // onPostExecute skip all parsing.
            String response = apiClient.httpGetSimple(ApiClient.baseUrl + "?api=listdthboxbooking&uid=" + userId + "&ato=" + ato);
            Log.e("Integrating", "Response from url: " + response);

            return response;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs during execute() on the calling UI thread, so the flag is already
            // set when the trigger that started this loader returns.
            loading = true;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            // Not cancelable, so the user waits on this dialog until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();


        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The flag is cleared and the dialog dismissed before the null check, so a request
            // that fails still lets later loads start.
            loading = false;
            progressDialog.dismiss();
            if(s!=null) {
                try {
                    JSONObject rootObj = null;
                    try {
                        // A body that is not JSON leaves rootObj null; the next line then throws
                        // into the outer catch, and the list keeps its previous rows.
                        rootObj = new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject dsObj = rootObj.optJSONObject("DS");
                    // A missing DS object or LST array also ends in the outer catch before
                    // bookings is replaced.
                    JSONArray lstObj = dsObj.optJSONArray("LST");

                    // start from a fresh list so reloads do not repeat earlier entries
                    bookings = new ArrayList<>();

                                /*JSON ARRAY*/

                    for (int i = 0; i < lstObj.length(); i++) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = lstObj.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // optString returns an empty string for an absent key, so a row with
                        // missing fields is still added.
                        String pnm = jsonObject.optString("PNM").toString();
                        String quantity = jsonObject.optString("QTY").toString();
                        String rupees = jsonObject.optString("AMT").toString();
                        String provider = jsonObject.optString("CNM").toString();
                        String kind = jsonObject.optString("CNO").toString();


                        // Mapping: PNM goes to value, QTY to region, AMT to category, CNM to tag
                        // and CNO to kind.
                        CircleInfo item = new CircleInfo();
                        item.setValue(pnm);
                        item.setRegion(quantity);
                        item.setCategory(rupees);
                        item.setTag(provider);
                        item.setKind(kind);
                        bookings.add(item);

                    }
                    // An empty result shows emptyView and drops the rows of the previous load.
                    if (bookings.isEmpty() || bookings.size()==0){
                        emptyView.setVisibility(View.VISIBLE);
                        bookingList.setAdapter(null);
                    }
                    else {
                        emptyView.setVisibility(View.GONE);
                        // If the fragment is no longer attached, getActivity() returns null and
                        // the parsed rows are not shown.
                        if (getActivity() != null) {
                            DthBookingAdapter adapter = new DthBookingAdapter(getActivity(), R.layout.dth_box_booking_history, bookings);
                            bookingList.setAdapter(adapter);
                        }
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
}
