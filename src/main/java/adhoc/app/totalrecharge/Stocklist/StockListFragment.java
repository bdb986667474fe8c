/*
 * A home dashboard for a distributor account. It reads session keys from shared preferences,
 * registers the push-messaging id with the server, and starts two balance fetches when the view is
 * created. Menu tiles share one listener that calls menuOnClick, which swaps the fragment
 * container. BalanceFetchTask calls the "mybal" API off the main thread, then compares the
 * server's version string with the installed one and may prompt for an update. loadBalance hands
 * the view to BalanceLoader, and runs on creation, on swipe and on the refresh text. uid, ato and
 * deviceId are set in onCreateView, so every request depends on that method having run first.
 */
package adhoc.app.totalrecharge.Stocklist;

import adhoc.app.totalrecharge.Distributor.AccountListFragment;
import adhoc.app.totalrecharge.Distributor.AccountStatementFragment2;
import adhoc.app.totalrecharge.Distributor.BalanceFragment;
import adhoc.app.totalrecharge.Distributor.CustomerCareFragment;
import adhoc.app.totalrecharge.Distributor.DistributorOutstandingFragment;
import adhoc.app.totalrecharge.Distributor.DistributorPaymentFragment;
import adhoc.app.totalrecharge.Distributor.DistributorTabsFragment;
import adhoc.app.totalrecharge.Distributor.PaymentFilterFragment;
import adhoc.app.totalrecharge.Distributor.PlaceholderFragment;
import adhoc.app.totalrecharge.Distributor.ReceiptTabsFragment;
import adhoc.app.totalrecharge.Distributor.StatementFragment;
import adhoc.app.totalrecharge.Distributor.StockFragment;
import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.BalanceLoader;
import adhoc.app.totalrecharge.api.ApiClient;

import android.app.AlertDialog;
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
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockListFragment extends Fragment {
    TextView mainBalanceText;
    TextView splBalanceText;

    ApiClient apiClient;
    String uid;
    /**
     * mainBalance, splBalance and appVersion are written by BalanceFetchTask.showBalance from the
     * last entry of the server's list.
     */
    String mainBalance;
    String splBalance;
    String ato;
    String deviceId;
    String pushRegId;

    RelativeLayout paymentLayout;
    RelativeLayout accountListLayout;
    RelativeLayout withdrawLayout;
    RelativeLayout showBalanceLayout;
    RelativeLayout outStandingLayout;
    RelativeLayout accountStatementLayout;

    RelativeLayout logoutLayout;

    String appVersion;
    PackageInfo packageInfo;

    View rootView;

    /**
     * Dispatches on the clicked view's id. Each case replaces fragment_container with a new
     * fragment and adds the transaction to the back stack, so Back returns to this dashboard. The
     * back-stack name is only a label, and in several cases it is another class's simple name. An
     * id with no case does nothing.
     */
    public void menuOnClick(View view){
        switch (view.getId()){

            case R.id.payment_layout:
                DistributorTabsFragment paymentTabsFragment=new DistributorTabsFragment();
                FragmentTransaction transaction=getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, paymentTabsFragment);
                transaction.addToBackStack(DistributorPaymentFragment.class.getSimpleName());
                transaction.commit();
                break;
            case R.id.account_list_layout:
                AccountListFragment accountListFragment=new AccountListFragment();
                FragmentTransaction trans=getFragmentManager().beginTransaction();
                trans.replace(R.id.fragment_container, accountListFragment);
                trans.addToBackStack(StockFragment.class.getSimpleName());
                trans.commit();
                break;
            case R.id.withdraw_layout:
                ReceiptTabsFragment receiptTabsFragment=new ReceiptTabsFragment();
                FragmentTransaction transact=getFragmentManager().beginTransaction();
                transact.replace(R.id.fragment_container, receiptTabsFragment );
                transact.addToBackStack(PlaceholderFragment.class.getSimpleName());
                transact.commit();
                break;

            case R.id.account_statement_layout:
                AccountStatementFragment2 statementFragment=new AccountStatementFragment2();
                FragmentTransaction tra=getFragmentManager().beginTransaction();
                tra.replace(R.id.fragment_container, statementFragment );
                tra.addToBackStack(StatementFragment.class.getSimpleName());
                tra.commit();
                break;
            case R.id.show_balance_layout:
                PaymentFilterFragment paymentFilterFragment=new PaymentFilterFragment();
                FragmentTransaction trans1=getFragmentManager().beginTransaction();
                trans1.replace(R.id.fragment_container, paymentFilterFragment);
                trans1.addToBackStack(BalanceFragment.class.getSimpleName());
                trans1.commit();
                break;

            case R.id.out_standing_layout:
               DistributorOutstandingFragment outstandingFragment=new DistributorOutstandingFragment();
                FragmentTransaction trans3=getFragmentManager().beginTransaction();
                trans3.replace(R.id.fragment_container, outstandingFragment);
                trans3.addToBackStack(BalanceFragment.class.getSimpleName());
                trans3.commit();
                break;
            // Matches the customer-care ImageView, whose id is logout_image and which gets the
            // shared listener. logoutLayout itself gets no listener.
            case R.id.logout_image:
                CustomerCareFragment customerCareFragment=new CustomerCareFragment();
                FragmentTransaction trans5=getFragmentManager().beginTransaction();
                trans5.replace(R.id.fragment_container, customerCareFragment);
                trans5.addToBackStack(BalanceFragment.class.getSimpleName());
                trans5.commit();
                break;
        }
    }

    /**
     * Order matters here. apiClient must exist before the network checks, and the preference
     * values must be loaded before registerPushId or loadBalance, because both build requests from
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_stacklist_home, container, false);
        paymentLayout = (RelativeLayout) rootView.findViewById(R.id.payment_layout);
        accountListLayout = (RelativeLayout) rootView.findViewById(R.id.account_list_layout);
        withdrawLayout = (RelativeLayout) rootView.findViewById(R.id.withdraw_layout);
        showBalanceLayout = (RelativeLayout) rootView.findViewById(R.id.show_balance_layout);
        accountStatementLayout = (RelativeLayout) rootView.findViewById(R.id.account_statement_layout);
        logoutLayout = (RelativeLayout) rootView.findViewById(R.id.logout_layout);
        outStandingLayout = (RelativeLayout) rootView.findViewById(R.id.out_standing_layout);
        mainBalanceText = (TextView) rootView.findViewById(R.id.mainBal);
        splBalanceText = (TextView) rootView.findViewById(R.id.splBal);
        // Session values live in the "UserId" preferences file. A missing key yields "", which is
        // then sent as-is in the requests.
        SharedPreferences sharedPref = getActivity().getApplication().getSharedPreferences(
                "UserId", Context.MODE_PRIVATE);
        apiClient = new ApiClient(getContext());
        uid = sharedPref.getString("UID", "");
        ato = sharedPref.getString("ATO", "");
        deviceId = sharedPref.getString("DID", "");
        pushRegId = getActivity().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).getString("regId", "");
        // Registers only when the id last confirmed by the server (pushNotificationRegisterId)
        // differs from the current regId. A first run, where the stored value is "", counts as
        // different unless regId is also "".
        if (apiClient.isNetworkAvailable()) {
            try {
                if (!getActivity().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).getString("pushNotificationRegisterId", "").equals(pushRegId))
                    registerPushId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Calls registerPushId whenever the network is available, whatever the stored id. When the
        // id has changed, this block and the one above both send a request.
        if (apiClient.isNetworkAvailable()) {
            registerPushId();
        }

        ImageView outStanding = (ImageView) rootView.findViewById(R.id.out_standing_image);
        ImageView customerCare = (ImageView) rootView.findViewById(R.id.logout_image);
        ImageView stockTransfer = (ImageView) rootView.findViewById(R.id.stock_transfer_image);
        ImageView payment = (ImageView) rootView.findViewById(R.id.payment_image);
        ImageView accountStatement = (ImageView) rootView.findViewById(R.id.account_statement_image);
        ImageView showBalance = (ImageView) rootView.findViewById(R.id.show_balance_image);

        Glide.with(this).load(R.drawable.out_standing).into(outStanding);
        Glide.with(this).load(R.drawable.customer_care).into(customerCare);
        Glide.with(this).load(R.drawable.accountlist).into(stockTransfer);
        Glide.with(this).load(R.drawable.payment).into(payment);
        Glide.with(this).load(R.drawable.account_statement).into(accountStatement);
        Glide.with(this).load(R.drawable.payment_list).into(showBalance);

        try {

            // The task runs its HTTP call on a background thread and handles the result on the
            // main thread in onPostExecute. Exceptions thrown while starting it are only printed.
            new BalanceFetchTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Declared final because the anonymous click listener below captures it, along with
        // refreshLayout.
        final TextView refreshText = (TextView)rootView.findViewById(R.id.refreshText);
        TextView textScrolling = (TextView)rootView.findViewById(R.id.textScrolling);

        // simply set it selected
        textScrolling.setSelected(true);

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The spinner is cleared as soon as loadBalance returns, whether or not
                // BalanceLoader has finished its own work.
                if (apiClient.isNetworkAvailable()) {
                    loadBalance(rootView);
                } else
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                refreshLayout.setRefreshing(false);
            }


        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the spinner, then clears it in the same handler once loadBalance returns
                // or the toast is shown.
                refreshLayout.setRefreshing(true);
                if (apiClient.isNetworkAvailable())
                    loadBalance(rootView);
                else
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                refreshLayout.setRefreshing(false);
            }

        });

        // Initial load on view creation, which runs alongside the BalanceFetchTask started above.
        if (apiClient.isNetworkAvailable()) {
            try {
                loadBalance(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();

        // A single listener serves every tile, and menuOnClick tells them apart by view id.
        View.OnClickListener menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuOnClick(view);
            }
        };
        paymentLayout.setOnClickListener(menuClickListener);
        accountListLayout.setOnClickListener(menuClickListener);
        withdrawLayout.setOnClickListener(menuClickListener);
        accountStatementLayout.setOnClickListener(menuClickListener);
        showBalanceLayout.setOnClickListener(menuClickListener);
        outStandingLayout.setOnClickListener(menuClickListener);
        customerCare.setOnClickListener(menuClickListener);

        return rootView;
    }

    /**
     * Builds the URL with Uri.Builder, which encodes each query value. For example uid "u1" gives
     * "?api=registerAlert&uid=u1&ATO=…&mid=…&did=…". The key is the upper-case "ATO" here, unlike
     * BalanceFetchTask's "ato". Ion runs the GET asynchronously, parses the body as JSON and calls
     * back when done.
     */
    public void registerPushId() {
        String url = Uri.parse(ApiClient.baseUrl).buildUpon().appendQueryParameter("api", "registerAlert")
                .appendQueryParameter("uid", uid).appendQueryParameter("ATO",ato).
                        appendQueryParameter("mid", pushRegId).appendQueryParameter("did", deviceId)
                .build().toString();
        Ion.with(getActivity()).load(url).asJsonObject().withResponse().setCallback(new FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {

                  @Override
                  public void onCompleted(Exception error, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {

                      // A failed request stores nothing, so the stored id still differs from regId
                      // and the check in onCreateView registers again next time.
                      if (error != null) {
                          error.printStackTrace();

                      } else if (result != null) {
                          try {
                              // Only a true "res" stores the id. A false value, or a missing
                              // field throwing, leaves the stored id unchanged.
                              if (result.getResult().get("res").getAsBoolean()) {
                                  final String msg = result.getResult().get("msg").getAsString();
                                  SharedPreferences sp = getActivity().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
                                  SharedPreferences.Editor editor = sp.edit();
                                  // Recording the confirmed id is what makes the comparison in
                                  // onCreateView skip its registration call on later launches.
                                  // commit() writes synchronously before returning.
                                  editor.putString("pushNotificationRegisterId", pushRegId);
                                  editor.commit();
                              } else {
                                  final String msg = result.getResult().get("msg").getAsString();
                              }
                          } catch (Exception e) {
                              e.printStackTrace();
                          }
                      }

                  }
              });
    }

    /**
     * Creates a new BalanceLoader on every call, passing the activity, the given view and the
     * session values, and triggers refresh.
     */
    public void loadBalance(View view){
        BalanceLoader balanceLoader=new BalanceLoader(getActivity(),view,uid,ato,deviceId);
        balanceLoader.refresh();
    }
    /**
     * A non-static inner class, so it reads uid, ato and deviceId and writes the balance and
     * version fields of the enclosing fragment.
     */
    public class BalanceFetchTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void...params) {
            // A local ApiClient that shadows the fragment's field and is built from the activity.
            ApiClient apiClient=new ApiClient(getActivity());
            // Built by plain concatenation, so query values are not URL-encoded, unlike in
            // registerPushId.
            String url=ApiClient.baseUrl+"?api=mybal&uid="+uid+"&ato="+ato+"&did="+deviceId;
            String response=apiClient.httpGetSimple(url);
            // Logs the whole raw response at error level on every call.
            Log.e("Integrating", "Response from url: " + response);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            showBalance(result);
        }

        protected void showBalance(String result) {
            // Calls the base onPostExecute from inside showBalance, which onPostExecute invokes.
            super.onPostExecute(result);
            // A null response skips all parsing, and no dialog is shown.
            if(result!=null){

                try {
                    JSONObject json = null;
                    try {
                        // If parsing fails, json stays null and the next line throws. The outer
                        // catch prints it and nothing further happens. A missing "DS" or "LST"
                        // ends the same way, because optJSONObject and optJSONArray return null.
                        json = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject dataSet=json.optJSONObject("DS");
                    JSONArray jsonArray=dataSet.optJSONArray("LST");


                    // Each entry overwrites the same fields, so the last entry wins. For example,
                    // entries with MBA "100" then "250" leave mainBalance as "250". An empty list
                    // leaves the previous values, which is null on the first run.
                    for(int i = 0; i < jsonArray.length(); i++){
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = jsonArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String anm = jsonObject.optString("ANM").toString();
                        String ano = jsonObject.optString("ANO").toString();
                        mainBalance = jsonObject.optString("MBA").toString();
                        splBalance = jsonObject.optString("SBA").toString();
                        String rno = jsonObject.optString("RNO").toString();
                        appVersion = jsonObject.optString("VER").toString();
                    }


                    try {
                        // If the fragment is detached when the task completes, getActivity()
                        // returns null. The resulting exception is caught by the outer catch, and
                        // no dialog appears.
                        packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                        // An exact string comparison. "1.2" against "1.2.0" counts as different,
                        // and so does a server version that is older. A missing VER gives "", and
                        // a null appVersion never equals, so both show the prompt.
                        if(!packageInfo.versionName.equals(appVersion)){
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // Not cancelable, so the dialog closes only through Ok or Skip.
                            builder.setTitle("New Update Available")
                                    .setMessage("Please update the application..")
                                    .setCancelable(false)

                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            try {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageInfo.packageName)));

                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton("Skip", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {


                                            dialog.dismiss();
                                        }
                                    }).show();
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }




}
