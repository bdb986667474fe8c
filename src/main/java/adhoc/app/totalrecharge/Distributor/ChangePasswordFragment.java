/*
 * Lets a signed-in user change their password, and shows their balances on the same screen.
 * onCreateView wires up the three password fields. It also wires a swipe-to-refresh and a refresh
 * label, both of which only clear the fields, and a submit button that validates the input and
 * calls submitChangePassword. submitChangePassword posts an RSA-encrypted JSON payload through
 * Ion, with the credentials from the "UserId" preferences sent as query parameters and headers.
 * The submit handler must copy the field text into oldPassword and newPassword first, since the
 * request reads those fields rather than the views. On success the host activity gives way to
 * Login_Main.
 */
package adhoc.app.totalrecharge.Distributor;

import adhoc.app.totalrecharge.Login_Main;
import adhoc.app.totalrecharge.R;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.api.BalanceLoader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
    Button submitButton;
    EditText oldPasswordField, newPasswordField, confirmPasswordField;
    /**
     * Copied from the edit texts on each submit tap. submitChangePassword reads newPassword and
     * oldPassword from here, so they must be set before it runs. confirmPassword is used only for
     * validation and is not sent.
     */
    String oldPassword, newPassword, confirmPassword;
    ApiClient apiHelper;
    /**
     * Kept in a field so the Ion callback can dismiss the same dialog that the request opened.
     */
    ProgressDialog progressDialog;
    /**
     * Read in onCreateView from the "UserId" preferences under UID, ATO and DID; each is "" when
     * its key is absent.
     */
    String userId, authToken, deviceId;
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fragment__distributor__change__password, container, false);
        oldPasswordField = (EditText) rootView.findViewById(R.id.oldPassword);
        newPasswordField = (EditText) rootView.findViewById(R.id.userPassword);
        confirmPasswordField = (EditText) rootView.findViewById(R.id.userConfirmPassword);
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        final TextView refreshText = (TextView) rootView.findViewById(R.id.refreshText);
        // Pulling down only empties the three fields and stops the spinner at once. No request is
        // made and balances are not reloaded.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                oldPasswordField.setText("");
                newPasswordField.setText("");
                confirmPasswordField.setText("");
                refreshLayout.setRefreshing(false);
            }
        });
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.setRefreshing(true);
                oldPasswordField.setText("");
                newPasswordField.setText("");
                confirmPasswordField.setText("");
                refreshLayout.setRefreshing(false);
            }
        });
        SharedPreferences userPrefs = getContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        userId = userPrefs.getString("UID", "");
        authToken = userPrefs.getString("ATO", "");
        deviceId = userPrefs.getString("DID", "");
        submitButton = (Button) rootView.findViewById(R.id.signUpBtn);
        apiHelper = new ApiClient(getContext());
        userId = userPrefs.getString("UID", "");
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oldPassword = oldPasswordField.getText().toString();
                newPassword = newPasswordField.getText().toString();
                confirmPassword = confirmPasswordField.getText().toString();
                if (apiHelper.isNetworkAvailable()) {
                    // Submits only when all three fields are non-empty and new equals confirm. Old
                    // "a", new "x", confirm "y" fails the equality and takes the else branch.
                    if ((!oldPassword.isEmpty() && !newPassword.isEmpty() && !confirmPassword.isEmpty() && newPassword.equals(confirmPassword))) {
                        try {
                            submitChangePassword();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Each failing check adds its own line, so one toast can list several
                        // problems. With all three fields empty it shows three lines; the mismatch
                        // line is not added because two empty strings are equal.
                        StringBuffer missingFields = new StringBuffer();
                        if (oldPassword.isEmpty()) {
                            missingFields.append("Please Enter Old Password" + "\n");
                        }
                        if (newPassword.isEmpty()) {
                            missingFields.append("Please Enter New Password" + "\n");
                        }
                        if (confirmPassword.isEmpty()) {
                            missingFields.append("Please Enter Confirm Password" + "\n");
                        }
                        if (!newPassword.equals(confirmPassword)) {
                            missingFields.append("Please check Password and Confirm Password" + "\n");
                        }
                        Toast.makeText(getActivity(), missingFields, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Balances are fetched once, when the view is created, and only if the network is up. When
        // offline, no message is shown here.
        if (apiHelper.isNetworkAvailable()) {
            try {
                loadBalances();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rootView;
    }

    /**
     * Shows a processing dialog, builds the resetPassword request and sends it asynchronously; the
     * outcome is handled in the Ion callback. It relies on oldPassword and newPassword having been
     * set by the submit handler.
     */
    public void submitChangePassword() {
        progressDialog = apiHelper.showProcessingDialog();
        Uri buildUri = Uri.parse(ApiClient.baseUrl).buildUpon()
                .appendQueryParameter("api", "resetPassword")
                .appendQueryParameter("uid", userId)
                .appendQueryParameter("ato", authToken)
                .appendQueryParameter("did", deviceId)
                .build();
        String uriString = buildUri.toString();
        // The same nonce goes into the JSON body as "secretkey" and, RSA-encrypted on its own,
        // into the secret-key header.
        Long nonce = apiHelper.generateNonce(12);
        JSONObject json = new JSONObject();
        try {
            json.put("api", "resetPassword");
            json.put("uid", userId);
            json.put("pwd", newPassword);
            json.put("opwd", oldPassword);
            json.put("did", deviceId);
            json.put("secretkey", nonce);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
        // Line breaks are stripped from each RSA output so it can travel as a single-line header
        // value or body field.
        String para = apiHelper.rsaEncrypt(String.valueOf(json)).replaceAll("\n", "");
        String secretKey = apiHelper.rsaEncrypt(String.valueOf(nonce)).replaceAll("\n", "");
        String apiKey = apiHelper.rsaEncrypt(deviceId).replaceAll("\n", "");
        // The body carries only the encrypted payload under "para"; the passwords appear nowhere
        // else in the request.
        com.google.gson.JsonObject params=new com.google.gson.JsonObject();
        params.addProperty("para", para);
        Ion.with(getActivity())
                .load(uriString)
                .setTimeout(ApiClient.timeoutMillis)
                .setHeader(ApiClient.authTokenHeader, authToken)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, secretKey)
                .setHeader(ApiClient.apiKeyHeader, apiKey)
                .setJsonObjectBody(params)
                .asJsonObject()
                .withResponse().setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
            @Override
            public void onCompleted(Exception e, final com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {
                // Runs first on every completion, so the dialog also closes on errors.
                apiHelper.dismissDialog(progressDialog);
                // Transport errors are only printed; the user sees no toast.
                if (e != null) {
                    e.printStackTrace();
                } else {
                    if (result != null) {
                        Integer resultCode = result.getHeaders().code();
                        try {
                            Integer statusCode = result.getHeaders().code();
                            // Any status other than 200 is dropped without a message. A body
                            // missing "res" or "msg" throws, and the exception is caught below.
                            if (statusCode == 200) {
                                Boolean response = result.getResult().get("res").getAsBoolean();
                                if (response) {
                                    String responseMessage = result.getResult().get("msg").getAsString();
                                    Toast.makeText(getActivity(), responseMessage, Toast.LENGTH_SHORT).show();
                                    Log.e("Login Integration", "Login successfull ..." + responseMessage);
                                    // On success the "ATI" key is removed from the same "UserId"
                                    // preferences. Login_Main is then started and the host
                                    // activity finished, leaving this screen.
                                    SharedPreferences sharedpreferences = getActivity().getApplication().getSharedPreferences("UserId", Context.MODE_PRIVATE);
                                    sharedpreferences.edit().remove("ATI").commit();
                                    Intent intent = new Intent(getActivity(), Login_Main.class);
                                    getActivity().startActivity(intent);
                                    getActivity().finish();
                                } else if (!response) {
                                    String responseMessage = result.getResult().get("msg").getAsString();
                                    Integer errorCode = result.getHeaders().code();
                                    Toast.makeText(getActivity(), responseMessage, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception erro) {
                            erro.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Passes the credentials and root view to BalanceLoader and refreshes it; any exception is
     * printed and swallowed.
     */
    public void loadBalances() {
        try {
            BalanceLoader balance = new BalanceLoader(getActivity(), rootView, userId, authToken, deviceId);
            balance.refresh();

        }catch (Exception e){ e.printStackTrace();}

    }
}
