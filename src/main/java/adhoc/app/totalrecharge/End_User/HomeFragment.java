/*
 * Builds the end user's home screen, a set of tiles that each replace the activity's
 * fragment_container with another screen and add it to the back stack. On view creation it reads
 * user keys from the "UserId" preferences, runs loadBalance through MainScreenBinder, and starts
 * BalanceFetchTask. That task fetches the "mybal" reply and compares the server's version with the
 * installed one. registerPushAlert is called when the push id last saved as registered differs
 * from the current one. Pull-to-refresh and the refresh text both rerun loadBalance when a network
 * is available.
 */
package adhoc.app.totalrecharge.End_User;

import adhoc.app.totalrecharge.PostpaidMainFragment;
import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.MainScreenBinder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    ImageView purchaseButton, landlineImage, moneyButton;
    ImageView dailyReportButton, customerCareButton, accountStatementButton, statusButton;
    RelativeLayout accountStatements, mobileButton, dthButton;
    RelativeLayout landlineButton,electricityButton, busTicketButton, dthBoxButton, relativeDailyReport, relativeStatus, relativeCustomerCare, moneyTransfer, relativePurchase;
    ApiClient apiHelper;
    /**
     * mainBalance, subBalance and latestVersion are set by BalanceFetchTask on the main thread.
     * userId and atoToken come from preferences and go into the request URLs.
     */
    String userId, mainBalance, subBalance, atoToken, latestVersion,atiToken;
    /**
     * Created in BalanceFetchTask.onPreExecute and dismissed in handleResponse, so those two steps
     * share it.
     */
    ProgressDialog progressDialog;
    PackageInfo packageInfo;
    /**
     * The current push id, read from the "ah_firebase" file under "regId"; registerPushAlert sends
     * it.
     */
    String firebaseRegId;
    /**
     * Key in the same "ah_firebase" file under which registerPushAlert saves the id the server
     * accepted.
     */
    public final static String PUSH_REGISTER_KEY = "pushNotificationRegisterId";
    /**
     * Kept so loadBalance can hand the inflated view to MainScreenBinder.
     */
    View rootView;

    public HomeFragment() {
    }

    /**
     * Order matters here. userId, atoToken and apiHelper are set before loadBalance,
     * BalanceFetchTask and the network check use them. The refresh listeners are attached before
     * apiHelper is assigned, which works only because they run later, on user action.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_end_user_home, container, false);
        mobileButton = (RelativeLayout) rootView.findViewById(R.id.mobile_button);
        dthButton = (RelativeLayout) rootView.findViewById(R.id.button_dth);
        landlineButton = (RelativeLayout) rootView.findViewById(R.id.landline_button);
        electricityButton = (RelativeLayout) rootView.findViewById(R.id.electricity_button);
        dthBoxButton = (RelativeLayout) rootView.findViewById(R.id.dthBox_button);
        busTicketButton = (RelativeLayout) rootView.findViewById(R.id.busTicket_button);

        relativeStatus = (RelativeLayout) rootView.findViewById(R.id.relativeStatus);
        accountStatements = (RelativeLayout) rootView.findViewById(R.id.account_statements);
        relativeDailyReport = (RelativeLayout) rootView.findViewById(R.id.relativedailyReport);
        relativeCustomerCare = (RelativeLayout) rootView.findViewById(R.id.relativeCustomerCare);
        moneyTransfer = (RelativeLayout) rootView.findViewById(R.id.money_transfer);
        relativePurchase = (RelativeLayout) rootView.findViewById(R.id.relativepurchase);

        accountStatementButton = (ImageView) rootView.findViewById(R.id.accountStatement_button);
        dailyReportButton = (ImageView) rootView.findViewById(R.id.accoundaily_button);
        statusButton = (ImageView) rootView.findViewById(R.id.status_button);
        customerCareButton = (ImageView) rootView.findViewById(R.id.customerCare_button);
        purchaseButton = (ImageView) rootView.findViewById(R.id.purchase_button);
        landlineImage = (ImageView) rootView.findViewById(R.id.landline_Image);
        moneyButton = (ImageView) rootView.findViewById(R.id.moneyButton);

        // Reads the "UserId" preferences that also supply userId and atoToken further down.
        SharedPreferences pref = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        atiToken=pref.getString("ATI", "");

        TextView refreshText;
        final SwipeRefreshLayout refreshLayout;
        refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no network the load is skipped and a toast is shown instead.
                if (apiHelper.isNetworkAvailable()) {
                    loadBalance();
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                // The spinner is cleared as soon as loadBalance returns, not when any loading it
                // started finishes.
                refreshLayout.setRefreshing(false);
            }
        });
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner is turned on here and off again before this click handler returns.
                refreshLayout.setRefreshing(true);
                if (apiHelper.isNetworkAvailable()) {
                    loadBalance();
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);
            }
        });

        // Must be assigned before the network check below and before either refresh handler can
        // run.
        apiHelper = new ApiClient(getContext());
        userId = pref.getString("UID", "");
        atoToken = pref.getString("ATO", "");
        // firebaseRegId is compared below with the last registered id and sent by
        // registerPushAlert.
        firebaseRegId = getActivity().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).getString("regId", "");
        // Glide loads each tile's drawable into its ImageView.
        Glide.with(this).load(R.drawable.daily_reports).into(dailyReportButton);
        Glide.with(this).load(R.drawable.account_statement).into(accountStatementButton);
        Glide.with(this).load(R.drawable.customer_care).into(customerCareButton);
        Glide.with(this).load(R.drawable.get_status).into(statusButton);
        Glide.with(this).load(R.drawable.purchase_report).into(purchaseButton);
        Glide.with(this).load(R.drawable.postpaidnew).into(landlineImage);
        Glide.with(this).load(R.drawable.moneytransferf).into(moneyButton);
        // Both loadBalance and BalanceFetchTask run on every view creation. The first hands this
        // view to MainScreenBinder; the second shows a blocking progress dialog until the "mybal"
        // reply arrives.
        loadBalance();

        try {
            // An exception thrown while starting the task is printed, and the rest of the screen
            // still builds.
            new BalanceFetchTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Re-register for push alerts only when the stored token differs from the current one
        if (apiHelper.isNetworkAvailable()) {
            try {
                String regId = getActivity().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).getString(PUSH_REGISTER_KEY, "");
                // Once a registration has succeeded, the saved id equals firebaseRegId, so later
                // view creations skip the call until the current id changes. A failed registration
                // saves nothing, so the next view creation tries again.
                if (!regId.equals(firebaseRegId))
                    registerPushAlert();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each tile below opens its screen the same way. A new fragment replaces
        // fragment_container in the activity's fragment manager, and the transaction joins the
        // back stack so Back returns to this screen.
        dthBoxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DthBoxRechargeFragment dthBoxRechargeFragment = new DthBoxRechargeFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, dthBoxRechargeFragment);
                transaction.addToBackStack(DthBoxRechargeFragment.class.getSimpleName());
                transaction.commit();
            }
        });

        busTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not cancelable, so only the Ok button closes this dialog.
                new AlertDialog.Builder(getActivity()).setTitle("Bus Ticket Booking").setMessage("Bus Ticket Booking is under Construction").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        electricityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ElectricityTabFragment electricityFragment = new ElectricityTabFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, electricityFragment);
                transaction.addToBackStack(ElectricityTabFragment.class.getSimpleName());
                transaction.commit();
            }
        });

        landlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostpaidTabFragment postpaidTabFragment = new PostpaidTabFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, postpaidTabFragment);
                transaction.addToBackStack(PostpaidMainFragment.class.getSimpleName());
                transaction.commit();
            }
        });

        mobileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobileRechargeTabFragment mobileRechargeTabFragment = new MobileRechargeTabFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, mobileRechargeTabFragment);
                transaction.addToBackStack(MobileRechargeTabFragment.class.getSimpleName());
                transaction.commit();
            }
        });

        dthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DthTabFragment dthTabFragment = new DthTabFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, dthTabFragment);
                transaction.addToBackStack(DthTabFragment.class.getSimpleName());
                transaction.commit();
            }
        });

        relativeStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RetailerStatusFragment statusFragment = new RetailerStatusFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, statusFragment);
                transaction.addToBackStack(HomeFragment.class.getSimpleName());
                transaction.commit();
            }
        });

        accountStatements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DateFilterFragment dateFilterFragment = new DateFilterFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, dateFilterFragment);
                transaction.addToBackStack(DateFilterFragment.class.getSimpleName());
                transaction.commit();
            }
        });

        relativeDailyReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DailyStatusFragment dailyStatusFragment = new DailyStatusFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, dailyStatusFragment);
                transaction.addToBackStack(DailyStatusFragment.class.getSimpleName());
                transaction.commit();
            }
        });

        relativeCustomerCare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomerCareFragment customerCareFragment = new CustomerCareFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, customerCareFragment);
                transaction.addToBackStack(HomeFragment.class.getSimpleName());
                transaction.commit();
            }
        });

        moneyTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoneyTransferHomeFragment moneyTransferHomeFragment = new MoneyTransferHomeFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, moneyTransferHomeFragment);
                // A null name still adds an entry, so Back returns here as with the other tiles.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        relativePurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseReportDateFragment purchaseReportDateFragment = new PurchaseReportDateFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, purchaseReportDateFragment);
                transaction.addToBackStack(HomeFragment.class.getSimpleName());
                transaction.commit();
            }
        });

        return rootView;
    }

    /**
     * Passes the activity, the inflated root view and userId to MainScreenBinder and starts it
     * with init. Any exception is printed rather than thrown, so a failure there cannot escape
     * into onCreateView or the refresh handlers.
     */
    public void loadBalance() {
        try {
            new MainScreenBinder(getActivity(), rootView, userId).init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void registerPushAlert() {
        // Uri.Builder encodes each query value, so characters such as & or = in the ids cannot
        // split the query.
        String url = Uri.parse(ApiClient.baseUrl).buildUpon().appendQueryParameter("api", "registerAlert").appendQueryParameter("uid", userId).appendQueryParameter("ATO", atoToken).appendQueryParameter("did", firebaseRegId).build().toString();
        Ion.with(getActivity()).load(url).asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> result) {
                // A network or parse failure arrives as e; nothing is saved, so the next view
                // creation retries.
                if (e != null) {
                    e.printStackTrace();
                    return;
                }
                if (result != null) {
                    try {
                        JsonObject jsonObject = result.getResult();
                        JsonElement jsonElement = jsonObject.get("res");
                        // A missing "res" field or a non-boolean value throws here and is caught
                        // below, which also leaves the saved id unchanged.
                        Boolean responseSuccess = jsonElement.getAsBoolean();
                        if (responseSuccess) {
                            jsonObject.get("msg").getAsString();
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).edit();
                            // Saves the id that was sent, not a fresh read. If "regId" changed
                            // during the request, the saved value still differs from the new id,
                            // and the next view creation registers again.
                            editor.putString(PUSH_REGISTER_KEY, firebaseRegId);
                            editor.commit();
                        } else {
                            jsonObject.get("msg").getAsString();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Runs the "mybal" request in three steps. onPreExecute shows a non-cancelable progress dialog
     * on the main thread. doInBackground calls requestBalance on a worker thread. onPostExecute
     * passes the reply to handleResponse back on the main thread, which dismisses the dialog and
     * checks the version. handleResponse relies on onPreExecute having created progressDialog
     * first.
     */
    public class BalanceFetchTask extends AsyncTask<Void, Void, String> {
        protected String requestBalance(Void... params) {
            String urlString = ApiClient.baseUrl + "?api=mybal&uid=" + userId + "&ato=" + atoToken;
            ApiClient apiClient = new ApiClient(getActivity());
            // A blocking network call, which is why it is made only from doInBackground.
            String response = apiClient.httpGetSimple(urlString);
            Log.e("Integrating", "Response from url: " + response);
            return response;
        }

        protected void handleResponse(String response) {
            super.onPostExecute(response);
            // Dismissed before the null check, so the dialog closes whatever the reply is.
            progressDialog.dismiss();
            if (response != null) {
                try {
                    JSONObject jsonRootObject = null;
                    try {
                        jsonRootObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // If the reply is not JSON or lacks "DS" or "LST", the exception that follows
                    // is caught by the outer catch, and the version check is skipped.
                    JSONObject jsonData = jsonRootObject.optJSONObject("DS");
                    JSONArray jsonArray = jsonData.optJSONArray("LST");
                    // Each entry overwrites the same fields, so the last one wins: with VER "1.2"
                    // then "1.3", latestVersion ends as "1.3". An empty array leaves the fields as
                    // they were.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = jsonArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        jsonObject.optString("ANM").toString();
                        jsonObject.optString("ANO").toString();
                        mainBalance = jsonObject.optString("MBA").toString();
                        subBalance = jsonObject.optString("SBA").toString();
                        jsonObject.optString("RNO").toString();
                        latestVersion = jsonObject.optString("VER").toString();

                    }
                    try {
                        packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                        // Plain string comparison. Installed "1.2" against server "1.3" shows the
                        // prompt and equal strings do not; any other difference, including a lower
                        // server value, also shows it. An empty or absent VER skips the check.
                        if (latestVersion != null && !latestVersion.isEmpty() && !packageInfo.versionName.equals(latestVersion)) {
                            new AlertDialog.Builder(getActivity()).setTitle("New Update Available").setMessage("Please update the application..").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                 try {
                                        // Opens the store page for this package. If nothing
                                        // handles the market link, the exception is printed and
                                        // the dialog still closes.
                                        HomeFragment.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageInfo.packageName)));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return requestBalance(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so it stays up until handleResponse dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();

        }
    }
}
