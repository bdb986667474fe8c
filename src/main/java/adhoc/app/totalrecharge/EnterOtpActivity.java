/*
 * Sets a new password using an OTP: the user enters the code sent to their mobile number and a new
 * password twice. The screen posts these through Ion to the ApiClient setPassword endpoint, or
 * asks getOTP to send a new code. The mobile number and user id arrive as intent extras, and the
 * device id comes from the "UserId" preferences. Every request carries a fresh nonce and
 * RSA-encrypted header values from ApiClient. A modal progress dialog spans each request, and a
 * successful change opens Login_Main and closes this screen. Touching outside a focused text field
 * also hides the keyboard.
 */
package adhoc.app.totalrecharge;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.api.ApiClient;

public class EnterOtpActivity extends android.support.v7.app.AppCompatActivity {

    EditText otpInput,passwordInput,confirmPasswordInput;
    /**
     * The click handler stores otp, password and confirmPassword here before validating;
     * setPassword reads the OTP from this field.
     */
    String otp,password,mobileNumber,userId,confirmPassword,uid,did;
    Button changePasswordButton,resendButton;
    ApiClient apiClient;
    /**
     * Replaced on every request; each callback dismisses whatever dialog this field holds when its
     * response arrives.
     */
    ProgressDialog progressDialog;

    /**
     * Requests a new OTP for the mobile number; the callback shows the server's msg whether res is
     * true or false, and the screen stays as it is.
     */
    public void resendOtp()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Processing ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        Uri uri = Uri.parse(apiClient.baseUrl).buildUpon()
                .appendQueryParameter("api","getOTP")
                .appendQueryParameter("mno",mobileNumber)
                .build();

        uri.toString();

        // The nonce travels twice: in plain form as the last path segment of the request URL, and
        // RSA-encrypted in the secret key header.
        Long secretKey = apiClient.generateNonce(12);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api","getOTP");
            jsonObject.put("mno",mobileNumber);
            jsonObject.put("did",did);
            jsonObject.put("secretkey",secretKey);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Line breaks are stripped because these strings become header values, and an HTTP header
        // value cannot hold a raw newline.
        String data = apiClient.rsaEncrypt(String.valueOf(jsonObject)).replaceAll("\n","");
        String secertkey = apiClient.rsaEncrypt(String.valueOf(secretKey)).replaceAll("\n","");
        String apikey = apiClient.rsaEncrypt(did).replaceAll("\n","");

        com.google.gson.JsonObject jsonObject1 = new com.google.gson.JsonObject();
        jsonObject1.addProperty("para", data);

        // this request is sent without a body; the number and key travel in the URL
        Ion.with(getApplicationContext())
                .load(apiClient.baseUrl+apiClient.apiPath+"getOTP/"+mobileNumber+"/"+secretKey)
                .setHeader(apiClient.platformHeader)
                .setHeader(apiClient.authTokenHeader, "vibXEohkek4BwXoEu0moTfpnQuxrvSH54aFBlOQD/LzRXEMVFxksdgQc3oKMEoPz")
                .setHeader(apiClient.contentTypeHeader,apiClient.jsonMimeType)
                .setHeader(apiClient.secretKeyHeader,secertkey)
                .setHeader(apiClient.apiKeyHeader,apikey)
                .asJsonObject()
                .withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {

                        progressDialog.dismiss();
                        // A transport failure is only logged; the dialog is already dismissed and
                        // no message is shown.
                        if (e != null) {
                            e.printStackTrace();
                        } else {

                            if(result!=null){
                                try {

                                    result.getHeaders().code();

                                    // Only HTTP 200 is handled; any other status gives the user no
                                    // feedback.
                                    if (result.getHeaders().code() == 200) {
                                        com.google.gson.JsonObject resultBody = result.getResult();
                                        // A missing res or msg makes Gson's get return null and
                                        // the call throw; the catch below only logs it.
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
     * Sends the user id, new password and OTP to setPassword. On res true it opens Login_Main,
     * finishes this screen and shows the server's msg; on false it shows only the msg.
     */
    public void setPassword(final String otp, final String password)
    {

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Processing ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        Long secretKey = apiClient.generateNonce(12);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api","setPassword");
            jsonObject.put("uid",userId);
            jsonObject.put("pwd",password);
            // Holds the same text as the otp parameter, because the click handler assigns the
            // field before calling this method.
            jsonObject.put("otp",this.otp);
            jsonObject.put("secretkey",secretKey);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        String data = apiClient.rsaEncrypt(String.valueOf(jsonObject)).replaceAll("\n","");
        String secertkey = apiClient.rsaEncrypt(String.valueOf(secretKey)).replaceAll("\n","");
        String apikey = apiClient.rsaEncrypt(did).replaceAll("\n","");

        com.google.gson.JsonObject jsonObject1 = new com.google.gson.JsonObject();
        jsonObject1.addProperty("para", data);

        // Unlike the resend request, this one sends the encrypted payload as a {"para": ...} JSON
        // body.
        Ion.with(getApplicationContext())
                .load(apiClient.baseUrl+apiClient.apiPath+"setPassword")
                .setHeader(apiClient.platformHeader)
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

                                result.getHeaders().code();

                                // Only a 200 reply is acted on. No try block surrounds this
                                // parsing, so a missing res or msg field throws inside this
                                // callback instead of being logged.
                                if (result.getHeaders().code() == 200) {
                                    com.google.gson.JsonObject resultBody = result.getResult();
                                    Boolean res = resultBody.get("res").getAsBoolean();

                                    if(res==true){
                                        String message = resultBody.get("msg").getAsString();

                                        // The toast below uses the application context, so it
                                        // still shows after finish() closes this activity.
                                        Intent intent = new Intent(EnterOtpActivity.this,Login_Main.class);
                                        startActivity(intent);
                                        finish();
                                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                                        Log.e("Login Integration", "Login successfull ..." + message);
                                    }else if(res==false){
                                        String message = resultBody.get("msg").getAsString();
                                        result.getHeaders().code();
                                        Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();

                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * On each press, if a text field has focus, the raw screen point of the touch is tested
     * against the field's visible rectangle. If the touch falls outside it, focus is cleared and
     * the soft keyboard hidden. For example, tapping the change-password button while typing hides
     * the keyboard.
     */
    @Override
    public boolean dispatchTouchEvent( MotionEvent event ) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if ( v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // Always passes the event on, so the tap still reaches the button or field it landed on.
        return super.dispatchTouchEvent( event );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_otp);

        otpInput = (EditText)findViewById(R.id.enterUserOtp);
        passwordInput = (EditText)findViewById(R.id.enternewPassword);
        changePasswordButton = (Button)findViewById(R.id.changePassword);
        confirmPasswordInput = (EditText)findViewById(R.id.enterConfirmPassword);
        resendButton = (Button)findViewById(R.id.resend_Otp);
        // Given the application context rather than the activity.
        apiClient = new ApiClient(getApplicationContext());

        //getIntent
        Intent intent = getIntent();
        // Both come from the launching intent; if there is no "Number" extra, mobileNumber is null
        // and resendOtp puts the text null into the request path.
        mobileNumber = intent.getStringExtra("Number");
        userId = intent.getStringExtra("userId");

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        uid = sharedPreferences.getString("UID", "");
        // did is encrypted into the api key header of both requests; an absent key gives the empty
        // string.
        did = sharedPreferences.getString("DID", "");

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otp = otpInput.getText().toString();
                password = passwordInput.getText().toString();
                confirmPassword = confirmPasswordInput.getText().toString();

                // Connectivity is checked before validation, so with no connection the user sees
                // only the connection message.
                if(apiClient.isNetworkAvailable()) {

                    // All three conditions must hold; a filled password with a blank confirm field
                    // also fails the equals test.
                    if (!otp.isEmpty() && !password.isEmpty() && password.equals(confirmPassword)) {

                        setPassword(otp, password);
                    } else {
                        // Each empty field adds its own line to one message, and a mismatch gets a
                        // separate toast. Example: OTP "4821", password "abc" and an empty confirm
                        // field give the mismatch toast plus a toast reading "Please enter Confirm
                        // Password".
                        StringBuffer error = new StringBuffer();
                        if (otp.isEmpty())
                            error.append("Please enter OTP\n");
                        if (password.isEmpty())
                            error.append("Please enter Password\n");
                        if(confirmPassword.isEmpty())
                            error.append("Please enter Confirm Password\n");
                        if(!password.equals(confirmPassword))
                            Toast.makeText(getApplicationContext(), "Please verify password and confirm password", Toast.LENGTH_SHORT).show();
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getApplicationContext(),"Please Check Internet Connection",Toast.LENGTH_SHORT).show();
                }
            }
        });

        //On click resendButton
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
