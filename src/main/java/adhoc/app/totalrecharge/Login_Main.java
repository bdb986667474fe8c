/*
 * Decides at launch between going straight to a home screen and showing the login form, then runs
 * the form's two requests. onCreate first settles the device id DID in both preference files,
 * because every request sends it. login() and requestOtp() each sign an Ion request with a fresh
 * 12-digit nonce and the DID, both RSA-encrypted by ApiClient, and show a processing dialog that
 * the callback closes. A good login stores the reply's session keys and routes by ATI. A reply
 * with DAC "0" leads to DeviceRegisterOTP, and a good OTP request leads to EnterOtpActivity.
 */
package adhoc.app.totalrecharge;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import adhoc.app.totalrecharge.End_User.EndUserActivity;
import adhoc.app.totalrecharge.Retailer.Retailer_Main_Menu;
import adhoc.app.totalrecharge.Stocklist.StockListActivity;
import adhoc.app.totalrecharge.api.ApiClient;

/**
 * Launcher. A stored ATO and ATI skip the form and open the home for that user type. Otherwise
 * the mobile number and password go to "login", and the reply's keys are stored in "UserId".
 * DID is made once here (or taken from "UserId" where it is already) and kept in the prefs
 * "Device", which no logout clears; it is copied into "UserId", where the other screens read it.
 */
public class Login_Main extends android.support.v7.app.AppCompatActivity {

    // The fixed token of the calls made before an ATO exists (as in DeviceRegisterOTP).
    static final String PRE_LOGIN_TOKEN = "vibILlsbya8TuOvCi6xcOaykNijhlEY64sWIgRKJ/QtXVOIIEgnjbcOs5hVYRjPz";

    EditText mobileInput, passwordInput;
    ApiClient apiClient;
    /**
     * Shared by both requests; each callback dismisses whatever dialog the field holds when its
     * reply arrives.
     */
    ProgressDialog progressDialog;
    SharedPreferences pref;
    String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = getSharedPreferences("UserId", MODE_PRIVATE);
        SharedPreferences device = getSharedPreferences("Device", MODE_PRIVATE);
        // Lookup order: the "Device" file first, then the copy in "UserId" as its default, and ""
        // when neither holds one.
        deviceId = device.getString("DID", pref.getString("DID", ""));
        if (deviceId.isEmpty()) {
            // %016x prints the long as unsigned hex padded to 16 digits, so 255 gives
            // "00000000000000ff" and -1 gives "ffffffffffffffff"; the id is always 16 characters.
            deviceId = String.format("%016x", new Random().nextLong());
        }
        // Written on every launch. "Device" keeps the id across logouts, and the "UserId" copy is
        // the one ApiClient and MainScreenBinder read; commit() saves synchronously before the
        // next step.
        device.edit().putString("DID", deviceId).commit();
        pref.edit().putString("DID", deviceId).commit();
        // Only a non-empty ATO and ATI together skip the form; the stored values are not checked
        // with the server here.
        if (!pref.getString("ATO", "").isEmpty() && !pref.getString("ATI", "").isEmpty()) {
            openHome(pref.getString("ATI", ""));
            return;
        }

        setContentView(R.layout.activity_login);
        mobileInput = (EditText) findViewById(R.id.loginMobile);
        passwordInput = (EditText) findViewById(R.id.loginPassword);
        apiClient = new ApiClient(this);

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestOtp();
            }
        });
    }

    /**
     * Routes by ATI as NotificationActivity.onBackPressed does; any other type is an end user.
     */
    void openHome(String userType) {
        // The end-user home is the default, so an empty or unknown type such as "5" opens
        // EndUserActivity.
        Class<?> home = EndUserActivity.class;
        if (userType.equals("4")) {
            home = Retailer_Main_Menu.class;
        } else if (userType.equals("1") || userType.equals("2") || userType.equals("3")) {
            home = StockListActivity.class;
        }
        startActivity(new Intent(this, home));
        // finish() drops the login screen, so Back from the home does not return here.
        finish();
    }

    void login() {
        // Twelve digits, from 100000000000 to 999999999999. The same value goes inside the
        // encrypted body as secretkey and, encrypted on its own, in the secret-key header.
        Long secretKey = ApiClient.generateNonce(12);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api", "login");
            jsonObject.put("mno", mobileInput.getText().toString());
            jsonObject.put("pwd", passwordInput.getText().toString());
            jsonObject.put("did", deviceId);
            jsonObject.put("secretkey", secretKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObject body = new JsonObject();
        // The whole JSON is encrypted and sent as "para". The line breaks that Base64.DEFAULT
        // inserts every 76 characters are removed here and in each header, where a line break is
        // not allowed.
        body.addProperty("para", apiClient.rsaEncrypt(String.valueOf(jsonObject)).replaceAll("\n", ""));

        progressDialog = apiClient.showProcessingDialog();
        // Ion runs the request in the background and delivers the callback on the main thread, so
        // the callback can show toasts and start activities.
        Ion.with(this)
                .load(ApiClient.baseUrl + ApiClient.apiPath + "login")
                .setTimeout(ApiClient.timeoutMillis)
                .setHeader(ApiClient.authTokenHeader, PRE_LOGIN_TOKEN)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, apiClient.rsaEncrypt(String.valueOf(secretKey)).replaceAll("\n", ""))
                .setHeader(ApiClient.apiKeyHeader, apiClient.rsaEncrypt(deviceId).replaceAll("\n", ""))
                .setJsonObjectBody(body)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        apiClient.dismissDialog(progressDialog);
                        if (e != null) {
                            e.printStackTrace();
                        } else if (result.get("res").getAsBoolean()) {
                            SharedPreferences.Editor editor = pref.edit();
                            for (String key : new String[]{"UID", "ATO", "ATI", "AID", "UNM", "LNM", "ANO"}) {
                                editor.putString(key, result.get(key).getAsString());
                            }
                            editor.putString("DID", deviceId);
                            editor.commit();
                            openHome(result.get("ATI").getAsString());
                        } else {
                            Toast.makeText(getApplicationContext(), result.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
                            // DAC "0": this device is not activated yet; the server has sent the OTP.
                            if (result.has("DAC") && result.get("DAC").getAsString().equals("0")) {
                                // Only UID is stored, not ATO or ATI, so a later launch still
                                // shows the form instead of a home.
                                pref.edit().putString("UID", result.get("UID").getAsString()).commit();
                                startActivity(new Intent(Login_Main.this, DeviceRegisterOTP.class));
                                finish();
                            }
                        }
                    }
                });
    }

    /**
     * "Forgot password?": asks getOTP for the entered number, as EnterOtpActivity's resend does,
     * and opens EnterOtpActivity with the number and the user id for setPassword.
     */
    void requestOtp() {
        // final so that the callback passes on the number that was requested, even if the field is
        // edited while the request runs.
        final String mobileNumber = mobileInput.getText().toString();
        if (mobileNumber.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Please enter Mobile Number", Toast.LENGTH_SHORT).show();
            return;
        }
        // Here the nonce travels in plain in the URL path next to the number, and encrypted in the
        // header.
        Long secretKey = ApiClient.generateNonce(12);

        progressDialog = apiClient.showProcessingDialog();
        Ion.with(this)
                .load(ApiClient.baseUrl + ApiClient.apiPath + "getOTP/" + mobileNumber + "/" + secretKey)
                .setHeader(ApiClient.authTokenHeader, PRE_LOGIN_TOKEN)
                .setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType)
                .setHeader(ApiClient.secretKeyHeader, apiClient.rsaEncrypt(String.valueOf(secretKey)).replaceAll("\n", ""))
                .setHeader(ApiClient.apiKeyHeader, apiClient.rsaEncrypt(deviceId).replaceAll("\n", ""))
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        apiClient.dismissDialog(progressDialog);
                        if (e != null) {
                            e.printStackTrace();
                        } else if (result.getHeaders().code() == 200) {
                            JsonObject resultBody = result.getResult();
                            Toast.makeText(getApplicationContext(), resultBody.get("msg").getAsString(), Toast.LENGTH_SHORT).show();
                            // The msg toast appears either way. On success EnterOtpActivity opens
                            // on top and this screen stays beneath it, since finish() is not
                            // called.
                            if (resultBody.get("res").getAsBoolean()) {
                                // setPassword sends "userId" as uid: the reply's UID, else the stored one.
                                Intent intent = new Intent(Login_Main.this, EnterOtpActivity.class);
                                intent.putExtra("Number", mobileNumber);
                                intent.putExtra("userId", resultBody.has("UID") ? resultBody.get("UID").getAsString() : pref.getString("UID", ""));
                                startActivity(intent);
                            }
                        }
                    }
                });
    }
}
