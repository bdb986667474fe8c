/*
 * Shows the support phone number fetched from the server and lets the user call it.
 * SupportNumberTask fetches the number on open and on each tap of the refresh text, and stores the
 * last "SCN" value in supportNumber and in the number view. The call button uses that field only
 * once it is non-empty. On Android 6 and later checkCallPermission may ask for CALL_PHONE, and the
 * answer arrives in onRequestPermissionsResult, which then places the call; older versions call at
 * once. loadData separately binds the shared header through MainScreenBinder.
 */
package adhoc.app.totalrecharge.End_User;

import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.MainScreenBinder;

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

public class CustomerCareFragment extends android.support.v4.app.Fragment {

    /**
     * Null until the first fetch fills it, and the call button ignores taps while it is null or
     * empty.
     */
    String supportNumber;
    TextView numberText,refreshText;
    Button callButton;
    ApiClient apiHelper;
    String userId, authToken;
    View rootView;
    /**
     * Shared by every SupportNumberTask: onPreExecute replaces it, and onPostExecute dismisses
     * whichever dialog it holds at that moment.
     */
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_end_user__customer_care, container, false);
        numberText = (TextView)rootView.findViewById(R.id.empt);
        callButton = (Button)rootView.findViewById(R.id.callBtn);
        refreshText=(TextView)rootView.findViewById(R.id.refreshText);

        SharedPreferences prefs=getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        apiHelper = new ApiClient(getContext());

        userId=prefs.getString("UID","");
        authToken = prefs.getString("ATO","");

        if (apiHelper.isNetworkAvailable()) {
            try {
                // The task works on AsyncTask's background thread and reports back on the main
                // thread in onPostExecute, so numberText changes only after onCreateView has
                // returned.
                new SupportNumberTask().execute();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (apiHelper.isNetworkAvailable()) {
                    // A tap before any number has loaded does nothing and shows no message.
                    if (supportNumber != null && !supportNumber.isEmpty()) {
                        // A false return means checkCallPermission has already sent the request.
                        // The call is then placed from onRequestPermissionsResult instead of here.
                        if(checkCallPermission()) {
                            makeCall();
                        }
                    }

                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        if (apiHelper.isNetworkAvailable()) {
            try {
                loadData();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (apiHelper.isNetworkAvailable()) {
                    new SupportNumberTask().execute();
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 1 is the code checkCallPermission passes to requestPermissions, which
            // ties this branch to that request.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "Permission granted", Toast.LENGTH_SHORT).show();
                    makeCall();
                } else {
                    Toast.makeText(getActivity(), "Permission denied", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Returns true only when the call can be placed now. A false return means a permission prompt
     * is showing and the answer comes later.
     */
    public  boolean checkCallPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG","Permission is granted");
                return true;
            } else {

                Log.v("TAG","Permission is revoked");
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v("TAG","Permission is granted");
            return true;
        }
    }
    /**
     * Checks the permission again because onRequestPermissionsResult also calls it; without the
     * grant it returns quietly. Uri.fromParts encodes the number as the scheme-specific part, so
     * its characters are not read as URI syntax.
     */
    public void makeCall() {
        if (!supportNumber.isEmpty()) {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", supportNumber, null));
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                startActivity(callIntent);
            }
        }
    }

    public void loadData() {
        MainScreenBinder mainScreenBinder = new MainScreenBinder(getActivity(), rootView, userId);
        mainScreenBinder.init();
    }

    /**
     * Fetches the support number off the main thread and writes it into the fragment's fields when
     * done.
     */
    public class SupportNumberTask extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... params) {
            ApiClient apiHelper = new ApiClient(getContext());
            // The token is sent in the query string as ato, and no uid is added to this URL.
            String supportNumberUrl = ApiClient.baseUrl +"/?api=getSupportCallNumber" +  "&ato=" + authToken;
            // The body from httpGetSimple is returned unchanged, and a null result skips all
            // parsing in onPostExecute.
            String supportNumberResponse = apiHelper.httpGetSimple(supportNumberUrl);
            Log.e("Integrating", "Response from url: " + supportNumberResponse);
            return supportNumberResponse;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The dialog is dismissed before the response is checked, so it closes even when the
            // fetch returned null.
            progressDialog.dismiss();
            if (response != null) {
                try {
                    JSONObject supportNumberDataObject = null;
                    try {
                        supportNumberDataObject = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject mainDataObj = supportNumberDataObject.optJSONObject("DS");
                    JSONArray supportNumberArray = mainDataObj.optJSONArray("LST");

                    // Each list entry overwrites supportNumber, so with several entries the last
                    // one's "SCN" is shown and called. optString gives an empty string when the
                    // key is absent.
                    for (int i=0; i<supportNumberArray.length(); i++) {
                        JSONObject currentSupportNumberObject = null;
                        try {
                            currentSupportNumberObject = supportNumberArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        supportNumber = currentSupportNumberObject.optString("SCN").toString();
                    }
                    // An empty value leaves the earlier text in numberText in place.
                    if (!supportNumber.isEmpty()) {
                        numberText.setText(supportNumber);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the main thread before doInBackground starts, so the screen stays blocked
            // for the whole fetch.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Please Wait ...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }
    }

}
