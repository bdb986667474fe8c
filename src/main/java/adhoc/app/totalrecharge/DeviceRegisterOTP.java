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

import com.b.b.h_2;

import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.api.ApiClient;

/**
 * Screen where a registered device is activated with an OTP. Both requests send the user and
 * device ids read from the "UserId" preferences.
 */
public class DeviceRegisterOTP extends android.support.v7.a.f {

    EditText otpField;
    Button submitButton,resendButton;
    ProgressDialog progressDialog;
    ApiClient apiClient;
    String userId,deviceId;

    /**
     * Asks the server to send the device OTP again. The server's "msg" is shown as a toast whether
     * "res" is true or false.
     */
    public void resendOtp()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Processing ...");
        // The user cannot cancel this dialog, so the callback must dismiss it. It does so first,
        // before any error check, so the dialog closes on every outcome.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        Uri uri = Uri.parse(apiClient.baseUrl).buildUpon()
                .appendQueryParameter("api","doResendRDOTP")
                .appendQueryParameter("uid",userId)
                .appendQueryParameter("did",deviceId)
                .build();

        uri.toString();

        // This one key goes inside the encrypted payload and, encrypted on its own, into the
        // secret-key header. Both must come from this same value.
        Long secretKey = apiClient.createSecretKey(12);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api","doResendRDOTP");
            jsonObject.put("uid",userId);
            jsonObject.put("did",deviceId);
            jsonObject.put("secretkey",secretKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Line breaks are removed from each encrypted string so it fits in a single header value
        // or JSON string.
        String data = apiClient.encrypt(String.valueOf(jsonObject)).replaceAll("\n","");
        String secertkey = apiClient.encrypt(String.valueOf(secretKey)).replaceAll("\n","");
        // The api-key header carries the device id, encrypted.
        String apikey = apiClient.encrypt(deviceId).replaceAll("\n","");


        // The whole request travels as one encrypted string under the single key "para".
        com.google.a.l jsonObject1 = new com.google.a.l();
        jsonObject1.a("para", data);

        ((com.b.b.b.b.a.b_2) ((com.b.b.b.b.a.a_2) ((com.b.b.b.b.a.a_2) h_2.a(getApplicationContext())
                .b(apiClient.baseUrl+apiClient.apiPath+"doResendRDOTP"))
                .b(apiClient.authTokenHeader, "vibILlsbya8TuOvCi6xcOaykNijhlEY64sWIgRKJ/QtXVOIIEgnjbcOs5hVYRjPz")
                .b(apiClient.contentTypeHeader,apiClient.jsonMimeType)
                .b(apiClient.secretKeyHeader,secertkey)
                .b(apiClient.apiKeyHeader,apikey))
                .b(jsonObject1))
                .a()
                .l()
                .a(new com.b.a.b.f<com.b.b.t<com.google.a.l>>() {
                    @Override
                    public void a(Exception e, com.b.b.t<com.google.a.l> result) {

                        progressDialog.dismiss();
                        if (e != null) {
                            e.printStackTrace();
                        } else {

                            if(result!=null){
                                try {

                                    result.d().b();

                                    // Only a 200 result is read. Any other value, or an exception
                                    // while reading the body, ends with no message to the user.
                                    if (result.d().b() == 200) {
                                        com.google.a.l resultBody = result.b();
                                        Boolean res = resultBody.a("res").g();

                                        if(res==true){
                                            String message = resultBody.a("msg").c();
                                            Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
                                        }else if(res==false){
                                            String message = resultBody.a("msg").c();
                                            result.d().b();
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
     * Sends the entered OTP to activate this device. On success the user goes to login and this
     * screen closes. On failure the server's "msg" is shown.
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

        Long secretKey = apiClient.createSecretKey(12);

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


        String data = apiClient.encrypt(String.valueOf(jsonObject)).replaceAll("\n","");
        String secertkey = apiClient.encrypt(String.valueOf(secretKey)).replaceAll("\n","");
        String apikey = apiClient.encrypt(deviceId).replaceAll("\n","");


        com.google.a.l jsonObject1 = new com.google.a.l();
        jsonObject1.a("para", data);

        ((com.b.b.b.b.a.b_2) ((com.b.b.b.b.a.a_2) ((com.b.b.b.b.a.a_2) h_2.a(getApplicationContext())
                .b(apiClient.baseUrl+apiClient.apiPath+"doActivateDevice"))
                .b(apiClient.authTokenHeader, "vibILlsbya8TuOvCi6xcOaykNijhlEY64sWIgRKJ/QtXVOIIEgnjbcOs5hVYRjPz")
                .b(apiClient.contentTypeHeader,apiClient.jsonMimeType)
                .b(apiClient.secretKeyHeader,secertkey)
                .b(apiClient.apiKeyHeader,apikey))
                .b(jsonObject1))
                .a()
                .l()
                .a(new com.b.a.b.f<com.b.b.t<com.google.a.l>>() {
                    @Override
                    public void a(Exception e, com.b.b.t<com.google.a.l> result) {

                        progressDialog.dismiss();
                        if (e != null) {
                            e.printStackTrace();
                        } else {

                            if(result!=null){
                                try {

                                    result.d().b();

                                    if (result.d().b() == 200) {
                                        com.google.a.l resultBody = result.b();
                                        Boolean res = resultBody.a("res").g();

                                        if(res==true){
                                            // finish() drops this screen from the back stack, so
                                            // pressing back from login does not return here.
                                            Intent intent = new Intent(DeviceRegisterOTP.this,Login_Main.class);
                                            startActivity(intent);
                                            finish();
                                        }else if(res==false){
                                            String message = resultBody.a("msg").c();
                                            result.d().b();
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
     * Back always leads to login and closes this screen, rather than returning to the previous
     * one.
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
        apiClient = new ApiClient(this);

        // Both ids default to an empty string when they are not stored.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);

        userId = sharedPreferences.getString("UID", "");
        deviceId = sharedPreferences.getString("DID", "");

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The network is checked before the OTP. With no connection, the input is not
                // examined.
                if(apiClient.isNetworkAvailable()) {
                    String otp = otpField.getText().toString();

                    // Only a non-empty OTP is sent. Its content is not otherwise checked here.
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
                // Resend takes no input. It reuses the stored ids.
                resendOtp();
            }
        });
    }
}
