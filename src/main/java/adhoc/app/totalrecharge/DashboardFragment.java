/*
 * Runs the dashboard screen: it reads the user's ids from the "UserId" preferences, shows the
 * account balance, and wires each tile to swap another screen into R.id.fragment_container. On
 * creation it sends the push id to the server again if the stored "regId" differs from the one
 * last accepted there. BalanceTask then fetches the balance through ApiClient and compares the
 * server's version string with the installed versionName to offer an update. Later balance
 * refreshes go through loadBalance(), which hands rootView and the three ids to BalanceLoader; the
 * swipe gesture and the refresh text both trigger it. Pressing back asks before killing the
 * process.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.Distributor.CustomerCareFragment;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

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
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.koushikdutta.ion.Ion;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends android.support.v4.app.Fragment {


    /**
     * Passed to every BalanceLoader, so loadBalance() can only run after onCreateView has inflated
     * it.
     */
    View rootView;
    /**
     * Menu tiles; each gets a click listener in onCreateView that replaces the content of
     * R.id.fragment_container.
     */
    RelativeLayout mobileButton, dthButton, landlineButton, electricityButton, busTicketButton,dthBoxButton;
    ApiClient networkHelper;
    /**
     * Read from the "UID", "ATO" and "DID" preference keys, falling back to an empty string, and
     * sent with the balance and push-registration requests.
     */
    String userId, atoCode, deviceId;
    TextView mainBalance, specialBalance;
    /**
     * Set in BalanceTask.onPreExecute and dismissed in onPostExecute, so only one BalanceTask
     * should run at a time.
     */
    ProgressDialog progressDialog;
    /**
     * Filled by BalanceTask.onPostExecute from the "MBA", "SBA" and "VER" keys of the last "LST"
     * entry; appVersion decides whether the update prompt appears.
     */
    String mainBalanceAmount, specialBalanceAmount, appVersion;
    /**
     * Kept as a field so the update dialog's Ok handler can read packageName after onPostExecute
     * returns.
     */
    PackageInfo packageInfo;
    RelativeLayout accountStatementsLayout, dailyReportLayout, purchaseLayout, statusLayout, customerCareLayout,moneyTransferLayout;
    ImageView dailyReportImage, accountStatementButton, logoutButton, statusButton, purchaseButton, landlineImage, accountStatementImage, moneyTransferImage;
    /**
     * The "regId" value from the "ah_firebase" preferences; registerPushId() sends it and, once
     * the server accepts it, stores it as "pushNotificationRegisterId".
     */
    String registrationId;
    Boolean registered = false;

    public DashboardFragment() {
    }
    /**
     * Builds the dashboard view. The balance is requested twice here: once by BalanceTask, which
     * also drives the update prompt, and once by loadBalance() below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bankaccount, container, false);
        mobileButton = (RelativeLayout) rootView.findViewById(R.id.mobile_button);
        dthButton = (RelativeLayout) rootView.findViewById(R.id.button_dth);
        landlineButton = (RelativeLayout) rootView.findViewById(R.id.landline_button);
        electricityButton = (RelativeLayout) rootView.findViewById(R.id.electricity_button);
        dthBoxButton = (RelativeLayout) rootView.findViewById(R.id.dthBox_button);
        busTicketButton = (RelativeLayout) rootView.findViewById(R.id.busTicket_button);
        statusLayout = (RelativeLayout) rootView.findViewById(R.id.relativeStatus);
        accountStatementsLayout = (RelativeLayout) rootView.findViewById(R.id.account_statements);
        dailyReportLayout = (RelativeLayout) rootView.findViewById(R.id.relativedailyReport);
        customerCareLayout = (RelativeLayout) rootView.findViewById(R.id.relativeCustomerCare);
        moneyTransferLayout = (RelativeLayout) rootView.findViewById(R.id.money_transfer);
        purchaseLayout = (RelativeLayout) rootView.findViewById(R.id.relativepurchase);
        accountStatementButton = (ImageView) rootView.findViewById(R.id.accountStatement_button);
        dailyReportImage = (ImageView) rootView.findViewById(R.id.accoundaily_button);
        statusButton = (ImageView) rootView.findViewById(R.id.status_button);
        logoutButton = (ImageView) rootView.findViewById(R.id.logout_button);
        purchaseButton = (ImageView) rootView.findViewById(R.id.purchase_button);
        landlineImage = (ImageView) rootView.findViewById(R.id.landline_Image);
        // Looks up the same id as accountStatementButton, so both fields hold one view and the two
        // Glide loads below target it.
        accountStatementImage = (ImageView) rootView.findViewById(R.id.accountStatement_button);
        moneyTransferImage = (ImageView) rootView.findViewById(R.id.moneyButton);
        mainBalance = (TextView) rootView.findViewById(R.id.mainBal);
        specialBalance = (TextView) rootView.findViewById(R.id.splBal);
        TextView scrollTextView = (TextView) rootView.findViewById(R.id.textScrolling);
        scrollTextView.setSelected(true);

        // Shared preferences are keyed by file name per app, so this is the same "UserId" file
        // that the mobile and DTH click handlers edit through the activity.
        SharedPreferences prefs = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        final TextView textRefresh = (TextView) rootView.findViewById(R.id.refreshText);
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // networkHelper is assigned further down, after this listener is set; that works
                // because the callback only runs on user action after onCreateView has returned.
                if (networkHelper.isNetworkAvailable()) {
                    loadBalance();
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                // The spinner is cleared as soon as loadBalance() returns, not from any completion
                // callback of BalanceLoader.
                refreshLayout.setRefreshing(false);
            }
        });
        textRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                  // Shows the spinner so that a tap on the text looks like a swipe refresh; it is
                  // cleared again at the end of the same click.
                  refreshLayout.setRefreshing(true);
                if (networkHelper.isNetworkAvailable()) {
                   loadBalance();
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);
            }
        });
        networkHelper = new ApiClient(getContext());
        // The ids must be read before BalanceTask, loadBalance() or registerPushId() runs, since
        // each of them builds its request from these fields.
        userId = prefs.getString("UID", "");
        atoCode = prefs.getString("ATO", "");
        deviceId = prefs.getString("DID", "");
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        registrationId = sharedPreferences.getString("regId", "");


        if (networkHelper.isNetworkAvailable()) {
            try {
                // Register the push id again only when it differs from the last registered one
                boolean isRegistered=getActivity().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).getString("pushNotificationRegisterId", "").equals(registrationId);
                // When no token has been stored and none was ever registered, both reads fall back
                // to the same default, so the comparison holds and no request is sent.
                if(!isRegistered){
                    registerPushId();
                }

            } catch ( Exception exception) {
                exception.printStackTrace();
            }
        }

        if (networkHelper.isNetworkAvailable()) {
            try {
                // Offline, the task is not started, so no progress dialog, version check or update
                // prompt happens on this visit.
                new BalanceTask().execute();
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        } else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }
        // Glide.with(this) ties each load to this fragment's lifecycle; the images are resources,
        // so no network is needed.
        Glide.with(this)
                .load(R.drawable.daily_reports)
                .into(dailyReportImage);
        Glide.with(this)
                .load(R.drawable.account_statement)
                .into(accountStatementButton);
        Glide.with(this)
                .load(R.drawable.customer_care)
                .into(logoutButton);
        Glide.with(this)
                .load(R.drawable.get_status)
                .into(statusButton);
        Glide.with(this)
                .load(R.drawable.purchase_report)
                .into(purchaseButton);
        Glide.with(this)
                .load(R.drawable.postpaidnew)
                .into(landlineImage);
        Glide.with(this)
                .load(R.drawable.account_statement)
                .into(accountStatementImage);
        Glide.with(this)
                .load(R.drawable.moneytransferf)
                .into(moneyTransferImage);
        // Runs whether or not the network is up. Failures are swallowed inside loadBalance().
        loadBalance();
        dthBoxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookingTabFragment bookingTabFragment = new BookingTabFragment();
                android.support.v4.app.FragmentTransaction trasaction = getFragmentManager().beginTransaction();
                trasaction.replace(R.id.fragment_container, bookingTabFragment);
                // Back-stack names are only labels used when popping by name; this entry carries
                // DthBoxBookingFragment's name although BookingTabFragment is shown.
                trasaction.addToBackStack(DthBoxBookingFragment.class.getSimpleName());
                trasaction.commit();
            }
        });
        busTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a notice only; no screen is opened and nothing is stored.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Bus Ticket Booking")
                        .setMessage("Bus Ticket Booking is under Construction")
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        electricityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ElectricityTabFragment electriciyFragment = new ElectricityTabFragment();

                android.support.v4.app.FragmentTransaction trasaction = getFragmentManager().beginTransaction();
                trasaction.replace(R.id.fragment_container, electriciyFragment);
                trasaction.addToBackStack(ElectricityFragment.class.getSimpleName());
                trasaction.commit();
            }
        });

        landlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PostpaidMainFragment landlineFragment = new PostpaidMainFragment();

                android.support.v4.app.FragmentTransaction trasaction = getFragmentManager().beginTransaction();
                trasaction.replace(R.id.fragment_container, landlineFragment);
                trasaction.addToBackStack(PostpaidMainFragment.class.getSimpleName());
                trasaction.commit();
            }
        });

        mobileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getActivity().getSharedPreferences(
                        "UserId", Context.MODE_PRIVATE);
                // Removes the selected operator, amount and number keys from "UserId" before
                // opening the recharge screen, so whatever reads them next finds no values from an
                // earlier entry.
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("selectedOpeartor");
                editor.remove("RechargeAmount");
                editor.remove("rechargeNumber");
                // commit() writes synchronously, so the keys are gone before the new fragment is
                // created.
                editor.commit();
                // Pops every back-stack entry. The pop and the replace below are both queued on
                // the fragment manager and run in that order, so the new screen sits on an
                // otherwise empty stack.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                RechargeTabsFragment mobileRechargeFragment = new RechargeTabsFragment();

                android.support.v4.app.FragmentTransaction trasaction = getFragmentManager().beginTransaction();
                trasaction.replace(R.id.fragment_container, mobileRechargeFragment);
                trasaction.addToBackStack(RechargeTabsFragment.class.getSimpleName());
                trasaction.commit();
            }
        });

        dthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getActivity().getSharedPreferences(
                        "UserId", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("selectedOpeartor");
                editor.remove("RechargeAmount");
                editor.remove("rechargeNumber");
                // Same reset and stack clear as the mobile tile, applied before opening the DTH
                // screen.
                editor.commit();
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                DthMainFragment dthMainFragment = new DthMainFragment();

                android.support.v4.app.FragmentTransaction trasaction = getFragmentManager().beginTransaction();
                trasaction.replace(R.id.fragment_container, dthMainFragment);
                trasaction.addToBackStack(DthMainFragment.class.getSimpleName());
                trasaction.commit();
            }
        });
        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the mobile and DTH tiles, the report tiles keep the existing back stack,
                // so back returns to this dashboard.
                RetailerStatusFragment statusFragment = new RetailerStatusFragment();
                android.support.v4.app.FragmentTransaction trasaction = getFragmentManager().beginTransaction();
                trasaction.replace(R.id.fragment_container, statusFragment);
                trasaction.addToBackStack(DthMainFragment.class.getSimpleName());
                trasaction.commit();
            }
        });

        accountStatementsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AccountStatementFragment accountStatementFragment = new AccountStatementFragment();

                android.support.v4.app.FragmentTransaction trasaction = getFragmentManager().beginTransaction();
                trasaction.replace(R.id.fragment_container, accountStatementFragment);
                trasaction.addToBackStack(BaseFragment.class.getSimpleName());
                trasaction.commit();
            }
        });
        dailyReportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatementFragment statementFragment = new StatementFragment();

                android.support.v4.app.FragmentTransaction trasaction = getFragmentManager().beginTransaction();
                trasaction.replace(R.id.fragment_container, statementFragment);
                trasaction.addToBackStack(BaseFragment.class.getSimpleName());
                trasaction.commit();
            }
        });

        customerCareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerCareFragment customerCareFragment = new CustomerCareFragment();

                android.support.v4.app.FragmentTransaction trasaction = getFragmentManager().beginTransaction();
                trasaction.replace(R.id.fragment_container, customerCareFragment);
                trasaction.addToBackStack(BaseFragment.class.getSimpleName());
                trasaction.commit();
            }
        });

        moneyTransferLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoneyTransferHomeFragment moneyTransferHomeFragment=new MoneyTransferHomeFragment();
                android.support.v4.app.FragmentTransaction trasaction = getFragmentManager().beginTransaction();
                trasaction.replace(R.id.fragment_container, moneyTransferHomeFragment);
                trasaction.addToBackStack(DashboardFragment.class.getSimpleName());
                trasaction.commit();
            }
        });
        purchaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PurchaseDateFragment purchaseDateFragment = new PurchaseDateFragment();

                android.support.v4.app.FragmentTransaction trasaction = getFragmentManager().beginTransaction();
                trasaction.replace(R.id.fragment_container, purchaseDateFragment);
                trasaction.addToBackStack(BaseFragment.class.getSimpleName());
                trasaction.commit();

                // Builds a random 20-letter string and prints it
                String str = "abcdefghijklmnopqrstuvwxyz";
                char[] rndmCharacters = str.toCharArray();
                StringBuilder randomString = new StringBuilder();
                Random randomChar = new Random();
                // nextInt(26) yields 0 to 25, so every pick is a valid index into the 26 letters;
                // twenty picks give a 20-character string.
                for (int i = 0; i < 20; i++) {
                    randomString.append(rndmCharacters[randomChar.nextInt(rndmCharacters.length)]);
                }
                System.out.println(randomString.toString());

            }
        });

        // The root view has to be focusable and hold focus for the OnKeyListener below to receive
        // the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so a single press opens the dialog once; the
                // matching ACTION_UP falls through and returns false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                        builder1.setTitle("Leave application?");
                        builder1.setMessage("Are you sure you want to exit?");
                        builder1.setIcon(R.drawable.total_logo);
                        builder1.setCancelable(false);
                        builder1.setPositiveButton(
                                "Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Ends the whole process at once instead of finishing the
                                        // activity, so no further lifecycle callbacks run.
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                });

                        // A null listener still closes the dialog, because AlertDialog buttons
                        // dismiss it by default.
                        builder1.setNegativeButton(
                                "No",
                                null);

                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                        // Returning true consumes the back press, so the activity and fragment
                        // manager do not also handle it.
                        return true;
                    }
                }
                return false;
            }
        });

        return rootView;
    }
    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
     * thread, so the HTTP call never blocks the screen while the dialog stays in sync with it.
     */
    public class BalanceTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = networkHelper.showLoadingDialog(getActivity());
        }
        @Override
        protected String doInBackground(Void... params) {
            // A local ApiClient shadows the field for the background call; the field is still used
            // for the dialog in onPreExecute and onPostExecute.
            ApiClient networkHelper = new ApiClient(getActivity());
            // Builds the "mybal" request by appending the three stored ids as query parameters.
            String url = ApiClient.baseUrl + "?api=mybal&uid=" + userId + "&ato=" + atoCode + "&did=" + deviceId;
            String response = networkHelper.httpGetSimple(url); //Returns your server response
            Log.e("Integrating", "Response from url: " + response); //displays the response
            return response;
        }
        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The dialog is dismissed before any parsing, so it closes even when the response is
            // null or malformed.
            networkHelper.dismissDialog(progressDialog);
            // A null response skips parsing and the version check, and nothing is shown to the
            // user.
            if (response != null) {
                try {
                    JSONObject jsonObject = null;
                    try {
                        // If parsing fails, jsonObject stays null and the call on the next line
                        // throws; the outer catch then logs it and skips the version check.
                        jsonObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // optJSONObject and optJSONArray return null for a missing key, which also
                    // ends in the outer catch.
                    JSONObject resultObject = jsonObject.optJSONObject("DS");
                    JSONArray resultSets = resultObject.optJSONArray("LST");
                    // Every entry overwrites the same fields, so with several entries the last one
                    // wins. With an empty array on the first run, appVersion stays null, equals
                    // returns false and the update prompt appears.
                    for (int i = 0; i < resultSets.length(); i++) {
                        JSONObject result = null;
                        try {
                            result = resultSets.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String accountHolder = result.optString("ANM").toString();
                        String atoCode = result.optString("ANO").toString();
                         mainBalanceAmount = result.optString("MBA").toString();

                        specialBalanceAmount = result.optString("SBA").toString();


                        String rno = result.optString("RNO").toString();

                        appVersion =result.optString("VER").toString();
                    }

                    try {
                        packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                        // Any difference prompts, not only a newer server version: an installed
                        // "1.2" against a server "1.3" or "1.1" both show the dialog.
                        if (!packageInfo.versionName.equals(appVersion)) {
                            new AlertDialog.Builder(getActivity()).setTitle("New Update Available")
                                    .setMessage("Please update the application..").setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // The market: URI needs an app that can open it;
                                                // without one, startActivity throws and the catch
                                                // below logs it before the dialog closes.
                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=" + packageInfo.packageName)));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("Skip",new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                } catch ( Exception exception) {
                    exception.printStackTrace();
                }
            }
        }

    }
    /**
     * A new BalanceLoader is built on each call with the current ids and rootView; any exception
     * is only printed, so callers get no failure signal.
     */
    public void loadBalance() {
        try {

            new BalanceLoader(getActivity(),rootView,userId,atoCode,deviceId).refresh();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    public void registerPushId() {
        // Uri.Builder encodes each query value, so ids containing reserved characters reach the
        // server intact.
        String url= Uri.parse(ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "registerAlert")
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("ATO", atoCode)
                .appendQueryParameter("mid", registrationId)
                .appendQueryParameter("did", deviceId)
                .build()
                .toString();
        // Ion performs the request off the UI thread and delivers onCompleted back to it; the
        // "ato" header repeats the ATO query value.
        Ion.with(getActivity())
                .load(url)
                .setHeader("ato", atoCode)
                .asJsonObject()
                .withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {
                        // On a network or parse error nothing is saved, so the check in
                        // onCreateView fails again and retries on the next visit.
                        if (e != null) {
                            e.printStackTrace();
                            return;
                        }

                        if (result != null) {
                            try {
                                // A missing "res" key or a null result makes get() return null and
                                // throw, and the catch below logs it without saving.
                                boolean response=result.getResult().get("res").getAsBoolean();
                                if(response){
                                   String msg= result.getResult().get("msg").getAsString();
                                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // Saves the id only after the server reports success; this
                                    // saved value is what onCreateView compares with "regId" to
                                    // skip re-registration.
                                    editor.putString("pushNotificationRegisterId",registrationId);
                                    editor.commit();
                                }else {
                                    String msg=result.getResult().get("msg").getAsString();
                                }

                            }  catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    }
                });

    }
}
