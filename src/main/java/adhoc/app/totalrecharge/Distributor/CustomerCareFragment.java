/*
 * Shows a support phone number fetched from the server and lets the user dial it, next to the
 * balance views that BalanceLoader fills in. onCreateView reads the user id, ATO code and device
 * id from the "UserId" preferences and starts FetchCallNumberTask. That task's background step,
 * fetchCallNumber, sends a nonce-bearing GET request, and its UI-thread step, handleResponse,
 * stores the number in supportNumber and shows it. The call button reads that shared field, so
 * tapping it does nothing until a fetch has filled it. When the CALL_PHONE permission must first
 * be requested, onRequestPermissionsResult completes the dial.
 */
package adhoc.app.totalrecharge.Distributor;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

public class CustomerCareFragment extends Fragment {

    ApiClient apiHelper;
    View rootView;
    TextView emptyTextView, refreshTextView;
    Button callButton;

    /*Shared Preference Variables*/
    String userId,atoCode,deviceId;
    /**
     * Written only by handleResponse on the UI thread. It stays null until a response with a
     * number arrives, which is why the call button checks it for null and empty before dialing.
     */
    String supportNumber;
    /**
     * Holds the dialog opened in onPreExecute so that onPostExecute can close the same instance.
     */
    ProgressDialog progressDialog;

    public CustomerCareFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_fragment__distributor__customer__care, container, false);

        emptyTextView= (TextView) rootView.findViewById(R.id.empt);
        callButton= (Button) rootView.findViewById(R.id.callBtn);
        refreshTextView= (TextView) rootView.findViewById(R.id.refreshText);

        // Read once each time the view is created, so values changed later in this preference file
        // take effect only when the view is rebuilt.
        SharedPreferences sharedPreferences=getActivity().getApplication().getSharedPreferences("UserId",Context.MODE_PRIVATE);

        apiHelper=new ApiClient(getContext());

        /*Shared Preference Fetching Data*/
        userId=sharedPreferences.getString("UID","");
        atoCode=sharedPreferences.getString("ATO", "");
        deviceId=sharedPreferences.getString("DID","");

        // Without a connection the number is not fetched and the balances below are not loaded
        // either. The refresh text retries the fetch.
        if (apiHelper.isNetworkAvailable()){
            try {
                new FetchCallNumberTask().execute();
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
        }

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (apiHelper.isNetworkAvailable()){
                    // With no number yet, the tap is ignored without any message.
                    if (supportNumber != null && !supportNumber.isEmpty()) {
                        // If permission still has to be asked for, checkCallPermission returns
                        // false and the call waits; onRequestPermissionsResult calls makeCall once
                        // the user grants it.
                        if (checkCallPermission()) {
                            makeCall();
                        }
                    }
                }
                else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });


        if (apiHelper.isNetworkAvailable()){
            try {
                loadBalance();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        refreshTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (apiHelper.isNetworkAvailable()){
                    new FetchCallNumberTask().execute();
                }
                else {
                    Toast.makeText(getActivity(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
            }
        });
        return  rootView;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one checkCallPermission passes to requestPermissions. Any other
        // code falls through and does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(),"Permission granted",Toast.LENGTH_SHORT).show();
                    makeCall();
                }
                else {
                    Toast.makeText(getActivity(),"Permission denied",Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    public class FetchCallNumberTask extends AsyncTask<Void,Void,String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the dialog covers the whole network
            // round trip.
            progressDialog=apiHelper.showLoadingDialog(getActivity());
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread. Only the raw response string comes back, and every view
            // update waits for onPostExecute.
            return fetchCallNumber();
        }
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            apiHelper.dismissDialog(progressDialog);
            handleResponse(response);
        }
    }

    public boolean checkCallPermission(){
        boolean check=false;
        // On API 23 and above, a missing grant opens the system prompt and returns false at once.
        // The user's answer arrives later through onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG","Permission is granted");
                check=true;
            } else {
                Log.v("TAG","Permission is revoked");
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                check=false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG","Permission is granted");
            check=true;
        }
        return check;
    }

    public void makeCall() {
        // ACTION_CALL dials directly without going through the dialer. Because this method is also
        // reached from onRequestPermissionsResult, the grant is checked again before the activity
        // starts.
        if (!supportNumber.isEmpty()) {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", supportNumber, null));
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                startActivity(callIntent);
            }
        }
    }

    public void loadBalance() {
        // A new loader is built on every call, using the stored credentials and this fragment's
        // root view.
        BalanceLoader balanceLoader=new BalanceLoader(getActivity(),rootView,userId,atoCode,deviceId);
        balanceLoader.refresh();
    }
    protected String fetchCallNumber(Void...params){
        // The same 12-length nonce goes into the URL path as it is and, RSA-encrypted, into a
        // header value, together with the encrypted device id.
        String nonce= String.valueOf(apiHelper.generateNonce(12));
        String methodPath=ApiClient.apiPath+"/getSupportCallNumber/"+nonce;
        // Line breaks are removed from the encrypted strings before they are passed on as header
        // values.
        String xNonce=apiHelper.rsaEncrypt(nonce).replaceAll("\n","");
        String xDeviceId=apiHelper.rsaEncrypt(deviceId).replaceAll("\n","");
        String response=apiHelper.httpGet(ApiClient.baseUrl + methodPath, xNonce, xDeviceId);
        Log.e("Integrating","Response from url: " + response);
        return response;
    }

    protected void handleResponse(String response){
        if(response!=null){
            try{
                JSONObject jsonRootObject = null;
                try {
                    jsonRootObject = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The expected shape is an object "DS" holding an array "LST", where each
                // element's "SCN" is read.
                JSONObject DS=jsonRootObject.optJSONObject("DS");
                JSONArray jsonArray = DS.optJSONArray("LST");
                JSONObject jsonObject = null;
                for(int i=0; i < jsonArray.length(); i++){
                    try {
                        jsonObject = jsonArray.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Each element overwrites the field, so with several entries the last number
                    // wins. optString yields "" when SCN is absent.
                    supportNumber=jsonObject.optString("SCN").toString();

                }

                // An empty result leaves the text view showing whatever it held before.
                if (!supportNumber.isEmpty())
                {
                    emptyTextView.setText(supportNumber);
                }

            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }
}
