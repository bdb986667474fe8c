/*
 * Runs the distributor home screen: it shows balances, keeps the push-notification id registered
 * with the server, compares the installed version with the one the server reports, and sends taps
 * on menu tiles to other fragments. onCreateView reads the stored user id, ATO code, device id and
 * Firebase regId. It calls registerPushId only when the last confirmed id differs from regId, then
 * starts both BalanceLoader and FetchBalanceTask. FetchBalanceTask runs fetchBalance off the main
 * thread and passes the JSON to handleBalanceResponse, which fills mainBalance, splBalance and
 * latestVersion and may raise an update dialog. Pull-to-refresh and the refresh text both repeat
 * the loader and the fetch.
 */
package adhoc.app.totalrecharge.Distributor;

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
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

public class HomeFragment extends Fragment {

    ApiClient apiHelper;
    /**
     * Shared by every FetchBalanceTask run: onPreExecute stores the dialog here and onPostExecute
     * dismisses it.
     */
    ProgressDialog progressDialog;
    TextView mainBalanceView,splBalanceView;
    /**
     * Latest MBA and SBA values from the balance response; each fetch overwrites them.
     */
    String mainBalance,splBalance;
    /**
     * latestVersion holds VER from the most recent balance response and is compared with the
     * installed versionName.
     */
    String userId,atoCode,deviceId,regId,latestVersion;
    RelativeLayout paymentLayout, withdrawLayout, showBalanceLayout, logoutLayout, accountListLayout, accountStatementLayout, outStandingLayout, createAccountLayout;
    /**
     * Kept as a field because the update dialog's Ok listener reads packageName from it after
     * handleBalanceResponse has returned.
     */
    PackageInfo packageInfo;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_distributor_home, container, false);
        paymentLayout = (RelativeLayout) rootView.findViewById(R.id.payment_layout);
        accountListLayout = (RelativeLayout) rootView.findViewById(R.id.account_list_layout);
        withdrawLayout = (RelativeLayout) rootView.findViewById(R.id.withdraw_layout);
        showBalanceLayout = (RelativeLayout) rootView.findViewById(R.id.show_balance_layout);
        accountStatementLayout = (RelativeLayout) rootView.findViewById(R.id.account_statement_layout);
        logoutLayout = (RelativeLayout) rootView.findViewById(R.id.logout_layout);
        outStandingLayout = (RelativeLayout) rootView.findViewById(R.id.out_standing_layout);
        createAccountLayout = (RelativeLayout) rootView.findViewById(R.id.craete_account_layout);
        final ImageView outStandingImage = (ImageView) rootView.findViewById(R.id.out_standing_image);
        final ImageView receiptListImage = (ImageView) rootView.findViewById(R.id.receiptList);
        final ImageView stockTransferImage = (ImageView) rootView.findViewById(R.id.stock_transfer_image);
        final ImageView createAccountImage = (ImageView) rootView.findViewById(R.id.create_account_image);
        final ImageView paymentImage = (ImageView) rootView.findViewById(R.id.payment_image);
        final ImageView accountStatementImage = (ImageView) rootView.findViewById(R.id.account_statement_image);
        final ImageView showBalanceImage = (ImageView) rootView.findViewById(R.id.show_balance_image);
        mainBalanceView = (TextView) rootView.findViewById(R.id.mainBal);
        splBalanceView = (TextView) rootView.findViewById(R.id.splBal);
        TextView textScrolling = (TextView) rootView.findViewById(R.id.textScrolling);
        // A marquee TextView only scrolls while it is selected.
        textScrolling.setSelected(true);
        TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);

        // Missing keys read as "", and that empty value is then sent as is.
        SharedPreferences sharedPreferences=getActivity().getApplication().getSharedPreferences("UserId",Context.MODE_PRIVATE);
        apiHelper=new ApiClient(getContext());

        userId=sharedPreferences.getString("UID","");
        atoCode=sharedPreferences.getString("ATO", "");
        deviceId=sharedPreferences.getString("DID","");
        // regId is read from the separate "ah_firebase" file, the same file where registerPushId
        // records a confirmed registration.
        regId=getActivity().getSharedPreferences("ah_firebase",Context.MODE_PRIVATE).getString("regId","");


        if (apiHelper.isNetworkAvailable()){
            try {
                // pushNotificationRegisterId holds the regId the server last accepted. Example:
                // stored "" and regId "abc" differ, so registerPushId runs; after a res:true reply
                // both hold "abc" and later views skip the call. When both values are empty,
                // nothing is sent.
                String registeredId=getActivity().getSharedPreferences("ah_firebase",Context.MODE_PRIVATE).getString("pushNotificationRegisterId","");
                if (!registeredId.equals(regId)){
                    registerPushId();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Glide.with(this) ties each image load to this fragment's lifecycle.
        Glide.with(this).load(R.drawable.out_standing).into(outStandingImage);
        Glide.with(this).load(R.drawable.receipt_list).into(receiptListImage);
        Glide.with(this).load(R.drawable.accountlist).into(stockTransferImage);
        Glide.with(this).load(R.drawable.create_account).into(createAccountImage);
        Glide.with(this).load(R.drawable.payment).into(paymentImage);
        Glide.with(this).load(R.drawable.account_statement).into(accountStatementImage);
        Glide.with(this).load(R.drawable.payment_list).into(showBalanceImage);

        // Both this task and the loadBalance call below run when the view opens. Only this task's
        // result drives the version check.
        if (apiHelper.isNetworkAvailable()){
            try {
                new FetchBalanceTask().execute();
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
        }

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (apiHelper.isNetworkAvailable()){
                    try {
                        // The loader refreshes the balance views, and the task fetches again,
                        // which can show the update dialog again.
                        loadBalance(rootView);
                        new FetchBalanceTask().execute();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else {
                    Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
                // The spinner is switched off as soon as the async work starts, not when it ends;
                // the loading dialog shows the progress.
                refreshLayout.setRefreshing(false);
            }
        });

        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the swipe spinner as feedback for the tap; the last line of this handler
                // turns it off again.
                refreshLayout.setRefreshing(true);
                if (apiHelper.isNetworkAvailable()){
                    try {
                        loadBalance(rootView);
                        new FetchBalanceTask().execute();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else {
                    Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);
            }
        });

        if (apiHelper.isNetworkAvailable()) {
            try {
                loadBalance(rootView);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
        }

        // Each tile replaces whatever is in fragment_container and adds the transaction to the
        // back stack, so Back returns to this home screen.
        paymentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DistributorTabsFragment distributorTabsFragment = new DistributorTabsFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, distributorTabsFragment);
                fragmentTransaction.addToBackStack(DistributorPaymentFragment.class.getSimpleName());
                fragmentTransaction.commit();
            }
        });
        accountListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountListFragment accountListFragment = new AccountListFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, accountListFragment);
                fragmentTransaction.addToBackStack(StockFragment.class.getSimpleName());
                fragmentTransaction.commit();
            }
        });

        withdrawLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReceiptTabsFragment receiptTabsFragment = new ReceiptTabsFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, receiptTabsFragment);
                fragmentTransaction.addToBackStack(PlaceholderFragment.class.getSimpleName());
                fragmentTransaction.commit();
            }
        });

        accountStatementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountStatementFragment2 accountStatementFragment = new AccountStatementFragment2();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, accountStatementFragment);
                fragmentTransaction.addToBackStack(StatementFragment.class.getSimpleName());
                fragmentTransaction.commit();
            }
        });

        showBalanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentFilterFragment paymentFilterFragment = new PaymentFilterFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, paymentFilterFragment);
                fragmentTransaction.addToBackStack(BalanceFragment.class.getSimpleName());
                fragmentTransaction.commit();
            }
        });

        outStandingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DistributorOutstandingFragment distributorOutstandingFragment = new DistributorOutstandingFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, distributorOutstandingFragment);
                fragmentTransaction.addToBackStack(BalanceFragment.class.getSimpleName());
                fragmentTransaction.commit();
            }
        });

        // This listener is on the receipt image, not on a layout, and opens
        // AccountStatementFragment. The statement tile above opens AccountStatementFragment2.
        receiptListImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountStatementFragment accountStatementFragment = new AccountStatementFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, accountStatementFragment);
                fragmentTransaction.addToBackStack(BalanceFragment.class.getSimpleName());
                fragmentTransaction.commit();
            }
        });

        createAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateAccountFragment createAccountFragment = new CreateAccountFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, createAccountFragment);
                fragmentTransaction.addToBackStack(BalanceFragment.class.getSimpleName());
                fragmentTransaction.commit();
            }
        });

        return rootView;
    }

    /**
     * Sends uid, ATO, mid (the Firebase regId) and did as query parameters, with the ATO code also
     * in an "ato" header, through Ion without blocking. Only a JSON reply whose "res" is true
     * stores regId as pushNotificationRegisterId. Errors and res:false leave it unchanged, so
     * registration is tried again the next time the home view is created.
     */
    public void registerPushId(){
        String registerUrl= Uri.parse(ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api","registerAlert")
                .appendQueryParameter("uid",userId)
                .appendQueryParameter("ATO",atoCode)
                .appendQueryParameter("mid",regId)
                .appendQueryParameter("did",deviceId)
                .build().toString();//Build the complete URL as string

        Builders.Any.B futureObject= Ion.with(getActivity()).load(registerUrl)
                .setHeader("ato",atoCode);
        // The callback runs when Ion finishes. A transport error returns early and leaves the
        // stored id as it was.
        futureObject.asJsonObject().withResponse().setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
            @Override
            public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {
                if (e != null) {
                    e.printStackTrace();
                    return;
                }
                if(result!=null){
                    try{
                        // If "res" or "msg" is missing or not the expected type, an exception is
                        // thrown and caught, and the id is not stored.
                        Boolean response=result.getResult().get("res").getAsBoolean();
                        String msg=result.getResult().get("msg").getAsString();
                        if(response){
                            SharedPreferences sharedPreferences=getActivity().getSharedPreferences("ah_firebase",Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor=sharedPreferences.edit();
                            editor.putString("pushNotificationRegisterId",regId);
                            // commit writes synchronously, so the new value is saved before the
                            // callback returns.
                            editor.commit();
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    public void loadBalance(View rootView) {
        // A new loader is built on each refresh, using the stored credentials and the given root
        // view.
        BalanceLoader balanceLoader=new BalanceLoader(getActivity(),rootView,userId,atoCode,deviceId);
        balanceLoader.refresh();
    }

    public class FetchBalanceTask extends AsyncTask<Void,Void,String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request, so the dialog stays up until onPostExecute
            // dismisses it.
            progressDialog=apiHelper.showLoadingDialog(getActivity());
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread; parsing and any dialog wait for onPostExecute on the UI
            // thread.
            return fetchBalance();
        }
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            apiHelper.dismissDialog(progressDialog);
            handleBalanceResponse(response);
        }
    }

    /**
     * This request passes uid, ato and did as query parameters through httpGetSimple, with no
     * nonce or encrypted headers. It builds its own ApiClient from the activity instead of using
     * apiHelper.
     */
    protected String fetchBalance(Void...params){
        ApiClient apiClient=new ApiClient(getActivity());
        String response=apiClient.httpGetSimple(ApiClient.baseUrl+"?api=mybal&uid="+userId+"&ato="+atoCode+"&did="+deviceId);
        Log.e("Integrating","Response from url: " + response);
        return response;
    }

    protected void handleBalanceResponse(String response){
        if(response!=null){
            try{
                JSONObject jsonRootObject = null;
                try {
                    jsonRootObject = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The expected shape is DS.LST, an array of objects with ANM, ANO, MBA, SBA, RNO
                // and VER. Only MBA, SBA and VER are kept in fields.
                JSONObject DS=jsonRootObject.optJSONObject("DS");
                JSONArray jsonArray = DS.optJSONArray("LST");
                JSONObject jsonObject = null;
                for(int i=0; i < jsonArray.length(); i++){
                    try {
                        jsonObject = jsonArray.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String accountName=jsonObject.optString("ANM").toString();
                    String accountNumber=jsonObject.optString("ANO").toString();
                    // The fields are overwritten for each element, so with several entries the
                    // last one's values remain.
                    mainBalance=jsonObject.optString("MBA").toString();
                    splBalance=jsonObject.optString("SBA").toString();
                    String refNumber=jsonObject.optString("RNO").toString();
                    latestVersion = jsonObject.optString("VER").toString();
                }
                try {
                    // Flag 0 asks only for basic package data; versionName is all that is
                    // compared.
                    packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0); // will return package information for this application

                    // offer an update when the server reports a different version
                    if (!packageInfo.versionName.equals(latestVersion)) {
                        // Any difference counts, not only a newer server version. Installed "1.2"
                        // with VER "1.1" still opens the dialog, and so does a missing VER, read
                        // as "". If LST is empty and no earlier fetch set it, latestVersion is
                        // null, which also differs. The dialog cannot be cancelled, so only Ok or
                        // Skip closes it.
                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setTitle("New Update Available")
                                .setMessage("Please update the application..")
                                .setCancelable(false)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageInfo.packageName)));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton("Skip", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();

                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }
}
