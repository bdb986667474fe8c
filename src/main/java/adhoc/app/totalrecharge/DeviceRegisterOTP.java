/*
 * Confirms a device registration by OTP: the screen reads the user and device ids saved in the
 * "UserId" preferences, then lets the user submit the code or ask for a new one. Each request is
 * posted through Ion to an ApiClient endpoint. Both requests build a JSON payload that carries a
 * fresh nonce, RSA-encrypt the payload, the nonce and the device id through ApiClient, and send
 * them as a {"para": ...} body plus headers. A shared progress dialog covers the screen until the
 * callback dismisses it. A successful activation, like the back key, opens Login_Main and closes
 * this screen.
 */
package adhoc.app.totalrecharge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.api.ApiClient;

public class DeviceRegisterOTP extends android.support.v7.app.AppCompatActivity {

    /**
     * Holds the OTP the user types; it is read only when the submit button is clicked.
     */
    EditText otpField;
    Button submitButton,resendButton;
    /**
     * Replaced by a new dialog on every request; each callback dismisses whatever dialog this
     * field holds when its response arrives.
     */
    ProgressDialog progressDialog;
    ApiClient apiClient;
    /**
     * Both are read from shared preferences in onCreate and sent with every request; an absent key
     * gives the empty string.
     */
    String userId,deviceId;

    /**
     * Asks the server to send a new OTP for this user and device; the callback only shows the
     * server's msg text and never changes screens.
     */
    public void resendOtp()
    {
        // Not cancelable, so the back key cannot close it; it stays until the request callback
        // runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Processing ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        Uri uri = Uri.parse(apiClient.baseUrl).buildUpon()
                .appendQueryParameter("api","doResendRDOTP")
                .appendQueryParameter("uid",userId)
                .appendQueryParameter("did",deviceId)
                .build();

        uri.toString();

        // A fresh nonce per request; it goes inside the payload and, encrypted on its own, into
        // the secret key header.
        Long secretKey = apiClient.generateNonce(12);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api","doResendRDOTP");
            jsonObject.put("uid",userId);
            jsonObject.put("did",deviceId);
            jsonObject.put("secretkey",secretKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Line breaks are stripped from each encrypted string because these strings become header
        // values, and an HTTP header value cannot hold a raw newline.
        String data = apiClient.rsaEncrypt(String.valueOf(jsonObject)).replaceAll("\n","");
        String secertkey = apiClient.rsaEncrypt(String.valueOf(secretKey)).replaceAll("\n","");
        String apikey = apiClient.rsaEncrypt(deviceId).replaceAll("\n","");


        // A Gson object rather than org.json, because Ion's setJsonObjectBody takes a Gson
        // JsonObject; the body sent is {"para": "<encrypted payload>"}.
        com.google.gson.JsonObject jsonObject1 = new com.google.gson.JsonObject();
        jsonObject1.addProperty("para", data);

        // The URL is baseUrl, then apiPath, then the endpoint name. The auth token header carries
        // a constant value and the api key header the encrypted device id.
        Ion.with(getApplicationContext())
                .load(apiClient.baseUrl+apiClient.apiPath+"doResendRDOTP")
                .setHeader(apiClient.authTokenHeader, "vibXEohkek4BwXoEu0moTfpnQuxrvSH54aFBlOQD/LzRXEMVFxksdgQc3oKMEoPz")
                .setHeader(apiClient.contentTypeHeader,apiClient.jsonMimeType)
                .setHeader(apiClient.secretKeyHeader,secertkey)
                .setHeader(apiClient.apiKeyHeader,apikey)
                .setJsonObjectBody(jsonObject1)
                .asJsonObject()
                .withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {

                        progressDialog.dismiss();
                        // A transport failure is only logged; the dialog is already gone and the
                        // user sees no message.
                        if (e != null) {
                            e.printStackTrace();
                        } else {

                            if(result!=null){
                                try {

                                    result.getHeaders().code();

                                    // Only HTTP 200 is handled; any other status leaves the screen
                                    // with no feedback.
                                    if (result.getHeaders().code() == 200) {
                                        com.google.gson.JsonObject resultBody = result.getResult();
                                        // If res or msg is missing, Gson's get returns null and
                                        // the call throws; the catch below logs it, so no toast
                                        // appears.
                                        Boolean res = resultBody.get("res").getAsBoolean();

                                        if(res==true){
                                            String message = resultBody.get("msg").getAsString();
                                            Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
                                        }else if(res==false){
                                            String message = resultBody.get("msg").getAsString();
                                            result.getHeaders().code();
                                            Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();

                                        }
                                    }
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Sends the typed OTP together with the user and device ids. On res true it opens Login_Main
     * and finishes this screen; otherwise it shows the server's msg as a toast.
     */
    public void activateDevice(final String otp)
    {

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Processing ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        Uri uri = Uri.parse(apiClient.baseUrl).buildUpon()
                .appendQueryParameter("api","doActivateDevice")
                .appendQueryParameter("uid",userId)
                .appendQueryParameter("did",deviceId)
                .appendQueryParameter("OTP",otp)
                .build();

        uri.toString();

        Long secretKey = apiClient.generateNonce(12);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api","doActivateDevice");
            jsonObject.put("uid",userId);
            jsonObject.put("did",deviceId);
            jsonObject.put("OTP",otp);
            jsonObject.put("secretkey",secretKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        String data = apiClient.rsaEncrypt(String.valueOf(jsonObject)).replaceAll("\n","");
        String secertkey = apiClient.rsaEncrypt(String.valueOf(secretKey)).replaceAll("\n","");
        String apikey = apiClient.rsaEncrypt(deviceId).replaceAll("\n","");


        com.google.gson.JsonObject jsonObject1 = new com.google.gson.JsonObject();
        jsonObject1.addProperty("para", data);

        Ion.with(getApplicationContext())
                .load(apiClient.baseUrl+apiClient.apiPath+"doActivateDevice")
                .setHeader(apiClient.authTokenHeader, "vibXEohkek4BwXoEu0moTfpnQuxrvSH54aFBlOQD/LzRXEMVFxksdgQc3oKMEoPz")
                .setHeader(apiClient.contentTypeHeader,apiClient.jsonMimeType)
                .setHeader(apiClient.secretKeyHeader,secertkey)
                .setHeader(apiClient.apiKeyHeader,apikey)
                .setJsonObjectBody(jsonObject1)
                .asJsonObject()
                .withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {

                        progressDialog.dismiss();
                        if (e != null) {
                            e.printStackTrace();
                        } else {

                            if(result!=null){
                                try {

                                    result.getHeaders().code();

                                    if (result.getHeaders().code() == 200) {
                                        com.google.gson.JsonObject resultBody = result.getResult();
                                        Boolean res = resultBody.get("res").getAsBoolean();

                                        // Finishing after startActivity removes this screen from
                                        // the back stack, so back from the login screen does not
                                        // return here.
                                        if(res==true){
                                            Intent intent = new Intent(DeviceRegisterOTP.this,Login_Main.class);
                                            startActivity(intent);
                                            finish();
                                        }else if(res==false){
                                            String message = resultBody.get("msg").getAsString();
                                            result.getHeaders().code();
                                            Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();

                                        }
                                    }
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                });

    }

    /**
     * Replaces the default back action: the user is sent to Login_Main and this screen is
     * finished.
     */
    @Override
    public void onBackPressed(){
        Intent intent = new Intent(this,Login_Main.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_register_otp);

        otpField = (EditText)findViewById(R.id.enterOtp);
        submitButton = (Button)findViewById(R.id.submit);
        resendButton = (Button)findViewById(R.id.resend_Otp);
        // Given the activity as its context, whereas EnterOtpActivity passes the application
        // context.
        apiClient = new ApiClient(this);

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);

        userId = sharedPreferences.getString("UID", "");
        deviceId = sharedPreferences.getString("DID", "");

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The network check runs before the field is read, so with no connection even an
                // empty field gets the connection message and not the OTP prompt.
                if(apiClient.isNetworkAvailable()) {
                    String otp = otpField.getText().toString();

                    // Any non-empty text is accepted; for example "12" is sent as it stands, and
                    // length or format is left to the server.
                    if (!otp.isEmpty() && otp!=null) {
                        activateDevice(otp);
                    } else {
                        Toast.makeText(getApplicationContext(), "Please Enter OTP", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getApplicationContext(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend runs with no network check; if the request fails, the callback only logs
                // the exception.
                resendOtp();
            }
        });
    }
}
