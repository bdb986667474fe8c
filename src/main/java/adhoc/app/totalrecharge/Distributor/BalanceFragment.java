/*
 * Shows main, special and pending balances for the stored user. onCreateView reads UID, ATO and
 * DID from the UserId preferences. When ApiClient reports a network, it starts a BalanceLoadTask
 * and also runs BalanceLoader over rootView. The refresh text reruns only the task.
 * BalanceLoadTask sends the balance request in the background. Its onPostExecute reads DS.LST from
 * the reply into the three balance strings and writes the non-empty ones to their TextViews.
 */
package adhoc.app.totalrecharge.Distributor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

public class BalanceFragment extends android.support.v4.app.Fragment{

    TextView mainBalanceText;
    TextView specialBalanceText;
    TextView pendingBalanceText;

    /**
     * These three strings are filled only by onPostExecute and keep the values from the last
     * reply.
     */
    String pendingBalance;
    String specialBalance;
    String mainBalance;
    String balanceResponse;
    String userId;
    ArrayList<String> messages = new ArrayList<>();

    ApiClient apiHelper;
    View rootView;
    String ato;
    String deviceId;


    public BalanceFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.fragment_fragment__distributor__show__balance, container, false);


        //Account Balance of users
        mainBalanceText = (TextView) rootView.findViewById(R.id.mainBalanceAmount);
        specialBalanceText = (TextView)rootView.findViewById(R.id.specialBalanceAmount);
        pendingBalanceText = (TextView) rootView.findViewById(R.id.pendingBalanceAmount);

        TextView refreshButton = (TextView) rootView.findViewById(R.id.refreshText);
        // apiHelper is assigned further down in onCreateView. The listener reads it only when
        // clicked, and by then it is set.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(apiHelper.isNetworkAvailable()){

                    BalanceFragment.BalanceLoadTask getBalance = new BalanceFragment.BalanceLoadTask();
                    getBalance.execute();

                }else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //get user ID from shared preferences

        SharedPreferences prefs = getContext().getSharedPreferences(
                "UserId", Context.MODE_PRIVATE);
        userId = prefs.getString("UID", "");
        ato = prefs.getString("ATO", "");
        deviceId = prefs.getString("DID", "");


        //Loading From View
        setupViews();

        //Instantiate helper
        apiHelper = new ApiClient(getContext());

        // With a network, both the task and BalanceLoader run. Without one, only the toast appears
        // and the views keep their layout text.
        if(apiHelper.isNetworkAvailable()){

            try {
                BalanceFragment.BalanceLoadTask getBalance = new BalanceFragment.BalanceLoadTask();
                getBalance.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }



        //calling method to load Account Mainbalances

        if(apiHelper.isNetworkAvailable()){

            try {
                loadBalances();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        return rootView;
    }


    public void setupViews(){
    }


    public void loadBalances(){
        BalanceLoader balanceLoader = new BalanceLoader(getActivity(), rootView, userId, ato, deviceId);
        balanceLoader.refresh();
    }



    //Thread for fetching and showing balance

    public class BalanceLoadTask extends AsyncTask<Void,Void,String> {
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... param) {

            ApiClient apiHelper = new ApiClient(getContext());
            if(!userId.isEmpty() || userId != null){

                // The nonce goes into the URL path as plain text and also, after rsaEncrypt, as a
                // separate httpGet argument.
                Long nonce = apiHelper.generateNonce(12);

                String rawEncryptedNonce = apiHelper.rsaEncrypt(String.valueOf(nonce));
                // Any newlines in the encrypted text are removed before it is passed on.
                String encryptedNonce = rawEncryptedNonce.replaceAll("\n", "");

                String rawEncryptedDeviceId = apiHelper.rsaEncrypt(deviceId);
                String encryptedDeviceId = rawEncryptedDeviceId.replaceAll("\n", "");

                // Path layout: /mybal/ followed by userId, deviceId and nonce, each separated by a
                // slash.
                balanceResponse = apiHelper.httpGet(apiHelper.baseUrl + apiHelper.apiPath+"/mybal/"+ userId+"/"+deviceId+"/"+nonce,encryptedNonce, encryptedDeviceId);

                Log.e("Integrating","Response from url: " + balanceResponse);

            }

            // balanceResponse is a field, so when no request is made the previous response is
            // returned, or null on the first run.
            return balanceResponse;
        }


        //Showing JSON object to UI

        @Override
        protected void onPostExecute(String results) {

            super.onPostExecute(results);

            // A null reply leaves every view unchanged.
            if(results != null){

                try {

                    // If parsing fails, obj stays null and the next lookup throws. The outer catch
                    // prints that, and the views keep their text.
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(results);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonObject = obj.optJSONObject("DS");
                    JSONArray jsonArray = jsonObject.optJSONArray("LST");

                    // Each LST entry overwrites the three balance strings, so only the last
                    // entry's MBA, SBA and PAM values are shown.
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject obj1 = null;
                        try {
                            obj1 = jsonArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String mobileCompanyName = obj1.optString("ANM").toString();
                        String accountNumber = obj1.optString("ANO").toString();
                        mainBalance = obj1.optString("MBA").toString();
                        specialBalance = obj1.optString("SBA").toString();
                        String regNumber = obj1.optString("RNO").toString();
                        pendingBalance = obj1.optString("PAM").toString();

                    }

                    //check for main balance
                    if(!mainBalance.isEmpty() && mainBalance != null){

                        mainBalanceText.setText(mainBalance);

                    }

                    //check for special balance
                    if(!specialBalance.isEmpty() && specialBalance != null){

                        specialBalanceText.setText(specialBalance);

                    }

                    //check for pending balance
                    if(!pendingBalance.isEmpty() && pendingBalance != null){

                        pendingBalanceText.setText(pendingBalance);

                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

}
