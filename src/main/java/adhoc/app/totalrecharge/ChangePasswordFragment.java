/*
 * Lets a signed-in user change their password by checking three password boxes and sending an
 * encrypted resetPassword request with Ion, using the stored user id, ATO value and device id. The
 * submit handler copies the boxes into the oldPassword, newPassword and confirmPassword fields,
 * which resetPassword then reads, so that copy must happen before the call. A successful reply
 * removes the stored ATI value and opens the login screen. On view creation, when online, syncData
 * hands the root view to BalanceLoader. A swipe or the refresh text clears the form.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends android.support.v4.app.Fragment {

    EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
    /**
     * These start as empty strings, so the checks in all three handlers compare strings and never
     * null, even before the first submit.
     */
    String oldPassword = "", newPassword = "", confirmPassword = "";
    Button submitButton;
    ApiClient apiHelper;
    String userId, ato, deviceId;
    /**
     * Kept as a field because syncData passes it to BalanceLoader after onCreateView has set it.
     */
    View rootView;
    /**
     * Set by resetPassword and dismissed first in the request callback, whatever the outcome.
     */
    ProgressDialog progressDialog;
    SwipeRefreshLayout refreshLayout;

    public ChangePasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fragment__retailer__change__password, container, false);
        oldPasswordInput = (EditText) rootView.findViewById(R.id.oldPassword);
        newPasswordInput = (EditText) rootView.findViewById(R.id.userPassword);
        confirmPasswordInput = (EditText) rootView.findViewById(R.id.userConfirmPassword);
        submitButton = (Button) rootView.findViewById(R.id.signUpBtn);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);

        SharedPreferences sharedPreferences = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        apiHelper = new ApiClient(getContext());
        userId = sharedPreferences.getString("UID", "");
        ato = sharedPreferences.getString("ATO", "");
        deviceId = sharedPreferences.getString("DID", "");

        // when you click on change password the reset password api is called with old password, new password, device id and secret key
        // submit button
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inputs are kept in fields, not locals. The swipe and refresh handlers below
                // clear them with the boxes, so a refresh never resends them.
                oldPassword = oldPasswordInput.getText().toString();
                newPassword = newPasswordInput.getText().toString();
                confirmPassword = confirmPasswordInput.getText().toString();
                // Connectivity is checked before validation, so an offline user sees only the
                // connection message even when the boxes are empty.
                if (apiHelper.isNetworkAvailable()) {
                    // All three boxes must be filled and the new and confirm values must match
                    // exactly; the old password is checked here only for being present.
                    if (!(oldPassword.isEmpty()) && !(newPassword.isEmpty()) && !(confirmPassword.isEmpty()) && newPassword.equals(confirmPassword)) {
                        try {
                            resetPassword();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // input validations
                        StringBuffer buffer = new StringBuffer();
                        if (oldPassword.isEmpty()) {
                            buffer.append("Please Enter Old Password" + "\n");
                        }
                        if (newPassword.isEmpty()) {
                            buffer.append("Please Enter New Password" + "\n");
                        }
                        if (confirmPassword.isEmpty()) {
                            buffer.append("Please Enter Confirm Password" + "\n");
                        }
                        if (!(newPassword.equals(confirmPassword))) {
                            buffer.append("Please check Password and Confirm Password" + "\n");
                        }
                        Toast.makeText(getActivity(), buffer, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // sync the user data when the page loads
        if (apiHelper.isNetworkAvailable()) {
            try {
                syncData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // refresh the page
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The boxes and the values stored at the last submit are cleared, so a swipe does
                // not send the reset request again.
                oldPasswordInput.setText("");
                newPasswordInput.setText("");
                confirmPasswordInput.setText("");
                oldPassword = newPassword = confirmPassword = "";
                if (apiHelper.isNetworkAvailable()) {
                    if (!(oldPassword.isEmpty()) && !(newPassword.isEmpty()) && !(confirmPassword.isEmpty()) && newPassword.equals(confirmPassword)) {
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
                // The indicator is turned off after every branch so the swipe does not stay
                // spinning.
                refreshLayout.setRefreshing(false);
            }
        });

        //refresh the page
        refreshText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the swipe, this clears the boxes and the stored values and then runs the
                // submit checks. With the network up, all three values are empty and equal, so the
                // toast lists the three "Please Enter" lines and no mismatch line.
                refreshLayout.setRefreshing(true);

                oldPasswordInput.setText("");
                newPasswordInput.setText("");
                confirmPasswordInput.setText("");
                oldPassword = newPassword = confirmPassword = "";

                if (apiHelper.isNetworkAvailable()) {
                    if (!(oldPassword.isEmpty()) && !(newPassword.isEmpty()) && !(confirmPassword.isEmpty()) && newPassword.equals(confirmPassword)) {
                        try {
                            resetPassword();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        StringBuffer buffer = new StringBuffer();
                        if (oldPassword.isEmpty()) {
                            buffer.append("Please Enter Old Password" + "\n");
                        }
                        if (newPassword.isEmpty()) {
                            buffer.append("Please Enter New Password" + "\n");
                        }
                        if (confirmPassword.isEmpty()) {
                            buffer.append("Please Enter Confirm Password" + "\n");
                        }
                        if (!(newPassword.equals(confirmPassword))) {
                            buffer.append("Please check Password and Confirm Password" + "\n");
                        }
                        Toast.makeText(getActivity(), buffer, Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
                refreshLayout.setRefreshing(false);
            }
        });

        return rootView;
    }

    // sends the reset password request; on success the user is sent back to the login screen
    public void resetPassword() {
        // ApiClient.generateNonce is called with 12. The returned value goes inside the encrypted
        // payload and, encrypted on its own, into the secret key header.
        Long secretkey = ApiClient.generateNonce(12);
        //Encryption Process
        //Creating Json Object
        JSONObject requestPayload = new JSONObject();
        try {
            // The payload carries the new password as pwd and the old one as opwd, both read from
            // the fields set by the submit handler.
            requestPayload.put("api", "resetPassword");
            requestPayload.put("uid", userId);
            requestPayload.put("pwd", newPassword);
            requestPayload.put("opwd", oldPassword);
            requestPayload.put("did", deviceId);
            requestPayload.put("secretkey", secretkey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonString = String.valueOf(requestPayload);
        String encryptedPara = apiHelper.rsaEncrypt(jsonString);
        // Newlines are removed from each encrypted string. Header values cannot hold line breaks,
        // and the body value is kept on one line the same way.
        encryptedPara = encryptedPara.replaceAll("\n", "");
        String nonceText = String.valueOf(secretkey);
        String encryptedSecretKey = apiHelper.rsaEncrypt(nonceText);
        encryptedSecretKey = encryptedSecretKey.replaceAll("\n", "");

        String encryptedDeviceId = apiHelper.rsaEncrypt(deviceId);
        encryptedDeviceId = encryptedDeviceId.replaceAll("\n", "");
        JsonObject requestObject = new JsonObject();
        // Only the encrypted payload goes in the body, under "para"; the nonce and the device id
        // travel in headers.
        requestObject.addProperty("para", encryptedPara);

        progressDialog = apiHelper.showProcessingDialog();

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        final String userId = sharedPreferences.getString("UID", "");

        // calls the resetPassword api and shows the returned message
        Ion.with(getActivity()).load(ApiClient.baseUrl + ApiClient.apiPath + "resetPassword").setTimeout(ApiClient.timeoutMillis).setHeader(ApiClient.authTokenHeader, ato).setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType).setHeader(ApiClient.secretKeyHeader, encryptedSecretKey).setHeader(ApiClient.apiKeyHeader, encryptedDeviceId).setJsonObjectBody(requestObject).asJsonObject().withResponse().setCallback(new com.koushikdutta.async.future.FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> response) {
                // The dialog is dismissed before any branch, so it closes on a transport error as
                // well as on a reply.
                apiHelper.dismissDialog(progressDialog);
                // A transport error is only printed, and the user gets no message.
                if (e != null) {
                    e.printStackTrace();
                } else if (response != null) {
                    response.getHeaders().code();
                    int code = response.getHeaders().code();
                    // Only status 200 is read further; any other status leaves the screen as it
                    // is, with no message.
                    if (code == 200) {
                        // The reply body is expected to hold a boolean res and a string msg; a
                        // body without res throws at this line.
                        Boolean success = response.getResult().get("res").getAsBoolean();
                        if (success) {
                            String message = response.getResult().get("msg").getAsString();
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            Log.e("Login Integration", "Login successfull ..." + message);

                            // ATI is removed from the "UserId" preferences, Login_Main is started,
                            // and this activity is finished, so Back does not lead to this screen.
                            getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE).edit().remove("ATI").commit();
                            Intent i = new Intent(getActivity(), Login_Main.class);
                            getActivity().startActivity(i);
                            getActivity().finish();
                        } else if (!success) {
                            String message = response.getResult().get("msg").getAsString();
                            int t = response.getHeaders().code();
                            // When res is false the server's msg is shown, and the user stays on
                            // the form with the inputs still in the boxes.
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    // loads the user details into the page
    public void syncData() {
        try {
            // Makes the same loader call as the one on page load. Exceptions are printed and
            // swallowed here, so the caller's own try block never sees them.
            BalanceLoader loader = new BalanceLoader(getActivity(), rootView, userId, ato, deviceId);
            loader.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
