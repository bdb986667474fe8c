/*
 * Asks for a customer mobile number and checks it with the mtvaliatemobileno request, which runs
 * in a background AsyncTask. If the reply's "res" is "true", MoneyTransferFragment replaces the
 * container with the number as its argument; otherwise RegistrationFragment does. The click
 * handler writes the mobile field and the task reads it on its worker thread. The task also writes
 * response, which onPostExecute receives through doInBackground's return value. Cancel returns to
 * HomeFragment, and refresh rebinds the header through MainScreenBinder and clears the input.
 */
package adhoc.app.totalrecharge.End_User;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.VerifyOtpFragment;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.MainScreenBinder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileNumberFragment2 extends android.support.v4.app.Fragment {

    EditText mobileInput;
    Button infoButton;
    Button cancelButton;
    TextView refreshText;
    /**
     * mobile is set by the click handler just before the task starts. response keeps the last
     * fetched body, and doInBackground falls back to it when a request throws.
     */
    String mobile, authToken, response, userId;
    ProgressDialog progressDialog;
    ApiClient apiHelper;
    View rootView;
    SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_end_user__money_transfer__mobile, container, false);
        mobileInput = (EditText) rootView.findViewById(R.id.mobile_number);
        infoButton = (Button) rootView.findViewById(R.id.getInfo);
        cancelButton = (Button) rootView.findViewById(R.id.cancel);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        apiHelper = new ApiClient(getContext());

        SharedPreferences preference = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = preference.getString("UID", "");
        authToken = preference.getString("ATO","");


        try{
            new MainScreenBinder(getActivity(), rootView, userId).init();
        }catch (Exception e){
            e.printStackTrace();
        }
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobile = mobileInput.getText().toString();

            // The connectivity check comes first. Only a non-empty number reaches the network, and
            // each valid click starts a new task instance.
            if(apiHelper.isNetworkAvailable()){
                if(!mobile.isEmpty()){
                    try{
                        new VerifyMobileTask().execute();
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }else{
                    Toast.makeText(getActivity(),"Please enter mobile number",Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(getActivity(),"Please check Internet Connection",Toast.LENGTH_SHORT).show();
            }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel pops HomeFragment's simple name inclusively, then puts a new HomeFragment into
                // fragment_container.
                MobileNumberFragment2.this.getFragmentManager().popBackStack(HomeFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);//Goes back to the last fragment
                HomeFragment home = new HomeFragment();
                android.support.v4.app.FragmentTransaction transaction = MobileNumberFragment2.this.getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, home);
                transaction.commit();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Rebinds the header and clears the input, then drops the indicator as soon as
                // these synchronous calls return.
                fetchDetails();
                mobileInput.setText("");
                refreshLayout.setRefreshing(false);
            }
        });
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fourth argument sets the dialog as not indeterminate. The dialog is shown
                // before the work below and closed in its finally block.
                final ProgressDialog ringProgressDialog = ProgressDialog.show(getActivity(), null, "Refreshing...", false);
                // The click already runs on the UI thread, so runOnUiThread runs this block
                // immediately. The dialog is therefore dismissed as soon as fetchDetails returns,
                // even if that call throws.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            fetchDetails();
                            mobileInput.setText("");
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            ringProgressDialog.dismiss();
                        }
                    }
                });
            }
        });
        return rootView;
    }

    /**
     * Builds a new MainScreenBinder for the stored user id on each call. Any exception is printed
     * and swallowed.
     */
    public void fetchDetails(){
        try{
            new MainScreenBinder(getActivity(), rootView, userId).init();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * onPreExecute shows the wait dialog on the UI thread, doInBackground performs the GET on a
     * worker thread, and onPostExecute dismisses the dialog and chooses the next fragment from the
     * reply.
     */
    public class VerifyMobileTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            // A fresh client is created for the background call, while the fragment's apiHelper
            // handles the dialogs on the UI thread.
            ApiClient apiHelper = new ApiClient(getContext());
            String result = null;
            try {
                String url = Uri.parse(ApiClient.baseUrl)
                        .buildUpon()
                        .appendQueryParameter("api", "mtvaliatemobileno")
                        .appendQueryParameter("uid", userId)
                        .appendQueryParameter("mno", mobile)
                        .appendQueryParameter("ato", authToken)
                        .build().toString();
                // If httpGetSimple throws, the catch still returns response. That is null on the
                // first attempt, which makes onPostExecute do nothing, or the body of an earlier
                // check.
                response = apiHelper.httpGetSimple(url);
                Log.e("Integrating", "Response from url: " + response);

                result = response;
            } catch (Exception e) {
                e.printStackTrace();
                result = response;
            }
            return result;
        }

        /**
         * The dialog is kept in the fragment field so that onPostExecute can dismiss the same
         * instance.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = apiHelper.showWaitDialog();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            apiHelper.dismissDialog(progressDialog);

            // A null result, meaning no body was ever received, shows no message and leaves the
            // screen unchanged.
            if(result != null){
                try {
                    JSONObject jsonObject = null;
                    try {
                        // If parsing fails, jsonObject stays null and the next line throws. The
                        // outer catch prints that exception, and no navigation happens.
                        jsonObject = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // optString gives "" for a missing key and "true" for a boolean true, so only
                    // a "res" of true, as a boolean or a string, takes the first branch.
                    String value = jsonObject.optString("res");
                    if(value.equals("true")){
                        mobileInput.setText("");
                        // The new MobileNumberFragment2 is added without arguments and without a
                        // back stack entry. The bundle goes only to MoneyTransferFragment.
                        MobileNumberFragment2 next = new MobileNumberFragment2();
                        Bundle bundle = new Bundle();
                        bundle.putString("number",mobile);
                        bundle.putString("verify","value");
                        MobileNumberFragment2.this.getFragmentManager().beginTransaction().add(R.id.fragment_container, next).commit();
                        // Pops through the most recent entry named after VerifyOtpFragment,
                        // inclusive, before MoneyTransferFragment is placed and recorded under
                        // this class's name. AddBeneficiaryFragment later pops to that name on
                        // success.
                        MobileNumberFragment2.this.getFragmentManager().popBackStack(VerifyOtpFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);//Goes back to the last fragment
                        MoneyTransferFragment moneyTransferFragment = new MoneyTransferFragment();
                        android.support.v4.app.FragmentTransaction transaction = MobileNumberFragment2.this.getFragmentManager().beginTransaction();
                        moneyTransferFragment.setArguments(bundle);
                        transaction.replace(R.id.fragment_container, moneyTransferFragment);
                        transaction.addToBackStack(MobileNumberFragment2.class.getSimpleName());
                        transaction.commit();

                    }else{
                        // Any reply other than true, including a missing "res", sends the number
                        // to RegistrationFragment, which reads it from "number".
                        MobileNumberFragment2 next = new MobileNumberFragment2();
                        Bundle bundle = new Bundle();
                        bundle.putString("number",mobile);
                        MobileNumberFragment2.this.getFragmentManager().beginTransaction().add(R.id.fragment_container, next).commit();
                        RegistrationFragment registrationFragment = new RegistrationFragment();
                        android.support.v4.app.FragmentTransaction transaction = MobileNumberFragment2.this.getFragmentManager().beginTransaction();
                        registrationFragment.setArguments(bundle);
                        transaction.replace(R.id.fragment_container, registrationFragment);
                        // The registration entry is recorded under HomeFragment's name, so the
                        // inclusive pop in Cancel also removes it.
                        transaction.addToBackStack(HomeFragment.class.getSimpleName());
                        transaction.commit();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
