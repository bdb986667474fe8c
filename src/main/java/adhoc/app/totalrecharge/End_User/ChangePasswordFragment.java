/*
 * Lets a signed-in end user change their password. The submit button reads the three inputs and
 * checks that all are filled and that the new and confirm values match; only then does it call
 * resetPassword, and otherwise one toast lists every problem found. resetPassword posts the new
 * and old passwords inside an RSA-encrypted JSON body, with an encrypted nonce header and an
 * encrypted DID header. On a true "res" reply it removes the ATI preference and sends the user to
 * Login_Main. UID and ATO are read from the "UserId" preferences in onCreateView, and loadData has
 * MainScreenBinder bind the shared header view on open and on each refresh.
 */
package adhoc.app.totalrecharge.End_User;

import adhoc.app.totalrecharge.Login_Main;
import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.MainScreenBinder;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends android.support.v4.app.Fragment {
    EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
    Button submitButton;
    /**
     * Copies of the three inputs, taken on each submit. resetPassword reads newPassword and
     * oldPassword from these fields, not from the views, so they must be set before it runs.
     */
    String oldPassword = "", newPassword = "", confirmPassword = "";
    ApiClient apiHelper;
    /**
     * Read from the UID and ATO entries of the "UserId" preferences. An absent entry yields an
     * empty string rather than null, and authToken is sent as given in the auth token header.
     */
    String userId, authToken;
    View rootView;
    SwipeRefreshLayout refreshLayout;
    /**
     * Created anew by each resetPassword call and dismissed from its response callback, so it
     * always holds the dialog of the latest request.
     */
    ProgressDialog progressDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_end_user__change_password, container, false);

        oldPasswordInput = (EditText) rootView.findViewById(R.id.oldPassword);
        newPasswordInput = (EditText)rootView.findViewById(R.id.userPassword);
        confirmPasswordInput = (EditText)rootView.findViewById(R.id.userConfirmPassword);
        submitButton = (Button) rootView.findViewById(R.id.signUpBtn);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        TextView refreshText=(TextView)rootView.findViewById(R.id.refreshText);
        // resetPassword opens the same "UserId" store again through getContext(). Both calls name
        // one app-private preferences file, so they see the same values.
        SharedPreferences prefs=getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        apiHelper = new ApiClient(getContext());

        userId=prefs.getString("UID","");
        authToken = prefs.getString("ATO","");

        // With old "a", new "b" and confirm "c", the request is skipped and the toast holds only
        // the mismatch line. With all three empty it lists the three missing lines but no
        // mismatch, because two empty strings are equal.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                oldPassword = oldPasswordInput.getText().toString();
                newPassword = newPasswordInput.getText().toString();
                confirmPassword = confirmPasswordInput.getText().toString();

                // The network check comes first, so an offline device gets only the connection
                // toast and the inputs are not validated at all.
                if (apiHelper.isNetworkAvailable()) {

                    if (!oldPassword.isEmpty() && !newPassword.isEmpty() && !confirmPassword.isEmpty() && newPassword.equals(confirmPassword)) {
                        try {
                            // resetPassword returns as soon as the request is queued, and the
                            // outcome arrives later in its Ion callback. This catch only sees
                            // errors raised while the request is being built.
                            resetPassword();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        StringBuffer stringBuffer = new StringBuffer();
                        if (oldPassword.isEmpty()) {
                            stringBuffer.append("Please Enter Old Password\n");
                        }
                        if (newPassword.isEmpty()) {
                            stringBuffer.append("Please Enter New Password\n");
                        }
                        if (confirmPassword.isEmpty()) {
                            stringBuffer.append("Please Enter Confirm Password\n");
                        }
                        if (!newPassword.equals(confirmPassword)) {
                            stringBuffer.append("Please check Password and Confirm Password\n");
                        }
                        Toast.makeText(getActivity(), stringBuffer, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The header is bound on open only when online. Offline, the binder is first called on a
        // refresh.
        if (apiHelper.isNetworkAvailable()) {
            try {
                loadData();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                oldPasswordInput.setText("");
                newPasswordInput.setText("");
                confirmPasswordInput.setText("");
                // The kept values follow the inputs just cleared, so no earlier change is resent.
                oldPassword = newPassword = confirmPassword = "";
                loadData();
                if (apiHelper.isNetworkAvailable()) {
                    if (!oldPassword.isEmpty() && !newPassword.isEmpty() && !confirmPassword.isEmpty() && newPassword.equals(confirmPassword)) {
                        try {
                            resetPassword();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Please check the password", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                // The swipe spinner is turned off here, at the end of the handler, since nothing
                // else in this class clears it.
                refreshLayout.setRefreshing(false);
            }
        });
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the text starts the same spinner a swipe would show, so the refresh is
                // visible even though no gesture began it.
                refreshLayout.setRefreshing(true);
                oldPasswordInput.setText("");
                newPasswordInput.setText("");
                confirmPasswordInput.setText("");
                // The kept values follow the inputs just cleared, so no earlier change is resent.
                oldPassword = newPassword = confirmPassword = "";
                loadData();
                if (apiHelper.isNetworkAvailable()) {
                    if (!oldPassword.isEmpty() && !newPassword.isEmpty() && !confirmPassword.isEmpty() && newPassword.equals(confirmPassword)) {
                        try {
                            resetPassword();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        StringBuffer stringBuffer = new StringBuffer();
                        if (oldPassword.isEmpty()) {
                            stringBuffer.append("Please Enter Old Password\n");
                        }
                        if (newPassword.isEmpty()) {
                            stringBuffer.append("Please Enter New Password\n");
                        }
                        if (confirmPassword.isEmpty()) {
                            stringBuffer.append("Please Enter Confirm Password\n");
                        }
                        if (!newPassword.equals(confirmPassword)) {
                            stringBuffer.append("Please check Password and Confirm Password\n");
                        }
                        Toast.makeText(getActivity(), stringBuffer, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    /**
     * Sends the change request. The caller must have set and validated oldPassword and
     * newPassword. A non-cancellable dialog blocks the screen until the Ion callback dismisses it.
     */
    public void resetPassword() {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please Wait ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        SharedPreferences prefs = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        // UID goes into both the query string and the encrypted body, and the call name is
        // repeated in the body as "api".
        String resetPasswordUrl = ApiClient.baseUrl + "?api=resetPassword" + "&uid=" + prefs.getString("UID", "");
        // The passwords travel only in the encrypted body and the token in its header, as in the
        // distributor's password change, so neither shows in the query string.
        String deviceId = prefs.getString("DID", "");
        // A fresh nonce from generateNonce(12) goes into the body as secretkey and, encrypted on
        // its own, into the secret key header, so both copies always match for one request.
        Long nonce = ApiClient.generateNonce(12);
        JSONObject json = new JSONObject();
        // A JSONException here is only printed, and the request still goes out with whatever
        // fields were put before the failure.
        try {
            json.put("api", "resetPassword");
            json.put("uid", prefs.getString("UID", ""));
            json.put("pwd", newPassword);
            json.put("opwd", oldPassword);
            json.put("did", deviceId);
            json.put("secretkey", nonce);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        com.google.gson.JsonObject params = new com.google.gson.JsonObject();
        // ApiClient RSA-encrypts the JSON text and its line breaks are removed. The result is sent
        // as the single "para" field of the body, and the encrypted headers below are stripped of
        // line breaks the same way.
        params.addProperty("para", apiHelper.rsaEncrypt(String.valueOf(json)).replaceAll("\n", ""));


        Ion.with(getActivity())
                .load(resetPasswordUrl)
                .setHeader(ApiClient.authTokenHeader, authToken)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, apiHelper.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", ""))
                .setHeader(ApiClient.apiKeyHeader, apiHelper.rsaEncrypt(deviceId).replaceAll("\n", ""))
                .setJsonObjectBody(params)
                .asJsonObject()
                .withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {
                        // The dialog is dismissed before any branch, so it closes on errors and on
                        // non-200 replies alike.
                        progressDialog.dismiss();
                        if (e != null) {
                            e.printStackTrace();
                            // Transport and parse failures arrive through e, and only then is the
                            // retry toast shown.
                            Toast.makeText(getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
                        } else {
                            if (result != null) {
                                int status = result.getHeaders().code();
                                // Only an HTTP 200 reply is read, and any other code ends with no
                                // message. A 200 body must hold a boolean "res" and a string
                                // "msg"; a missing field throws inside this callback.
                                if (result.getHeaders().code() == 200) {
                                    boolean responseStatus = result.getResult().get("res").getAsBoolean();
                                    if (responseStatus) {
                                        String responseMessage = result.getResult().get("msg").getAsString();

                                        Toast.makeText(getActivity(), responseMessage, Toast.LENGTH_SHORT).show();
                                        Log.e("Login Integration", "Login successfull ..." + responseMessage);
                                        // On success the ATI entry is removed, Login_Main is
                                        // started and this activity is finished, so going back
                                        // does not return to this screen.
                                        getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE).edit().remove("ATI").commit();
                                        Intent intent = new Intent(getActivity(), Login_Main.class);
                                        getActivity().startActivity(intent);
                                        getActivity().finish();
                                    } else {
                                        if (!responseStatus) {
                                            String responseMessage = result.getResult().get("msg").getAsString();
                                            int statusCode = result.getHeaders().code();
                                            Toast.makeText(getActivity(), responseMessage, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

    }

    /**
     * Binds the shared header for this view and user through MainScreenBinder. Any exception it
     * raises is printed and swallowed, so a failed bind never breaks the refresh handlers that
     * call it.
     */
    public void loadData() {
        try {
            MainScreenBinder mainScreenBinder = new MainScreenBinder(getActivity(), rootView, userId);
            mainScreenBinder.init();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

}
