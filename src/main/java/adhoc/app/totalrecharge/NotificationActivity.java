/*
 * Lists the logged-in user's notifications, fetched from the server, and sends Back to a screen
 * chosen by user type. onCreate empties the "notification_count" preferences and reads session
 * values from "UserId". It then sends the user to login when no token is stored, or calls
 * loadNotifications when a network is available. loadNotifications blocks the screen with a
 * dialog, sends a GET through Ion, and its callback turns each returned row into an AddressInfo
 * appended to the shared notifications list. A local broadcast receiver, registered in onResume
 * and removed in onPause, reacts to registration and push broadcasts while the screen is in front.
 */
package adhoc.app.totalrecharge;

import adhoc.app.totalrecharge.Retailer.Retailer_Main_Menu;
import adhoc.app.totalrecharge.Stocklist.StockListActivity;
import adhoc.app.totalrecharge.adapter.NotificationListAdapter;
import adhoc.app.totalrecharge.api.AddressInfo;
import adhoc.app.totalrecharge.api.ApiClient;
import adhoc.app.totalrecharge.notify.NotificationHelper;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends android.support.v7.app.AppCompatActivity {

    ListView notificationList;
    TextView emptyNotificationView;
    NotificationListAdapter notificationAdapter;
    ApiClient apiHelper;
    ProgressDialog progressDialog;
    String uid, ato, userType, did;

    private BroadcastReceiver messageReceiver;

    ArrayList<AddressInfo> notifications = new ArrayList<AddressInfo>();

    /**
     * The reg id comes from the "ah_firebase" preferences; TextUtils.isEmpty treats a missing
     * (null) value and an empty one alike, so both get the "not received yet" toast.
     */
    private void showFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE);
        String regId = pref.getString("regId", null);
        Log.e("Retaler_Main.Class", "Firebase reg id: " + regId);

        if (!TextUtils.isEmpty(regId))
            Toast.makeText(getApplicationContext(), "Push notification: " + regId, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(getApplicationContext(), "Firebase Reg Id is not received yet!", Toast.LENGTH_LONG).show();
    }

    public void loadNotifications() {
        // The dialog cannot be cancelled by the user; only the request callback below dismisses
        // it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading ...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        Uri.Builder builder = Uri.parse(ApiClient.baseUrl).buildUpon();
        builder.appendQueryParameter("api", "notification");
        builder.appendQueryParameter("uid", uid);
        builder.appendQueryParameter("ato", ato);
        builder.appendQueryParameter("did", did);

        String url = builder.build().toString();

        // One nonce per request goes both into the request path and, after rsaEncrypt, into the
        // secret-key header, so both carry the same value.
        Long secretKey = ApiClient.generateNonce(12);

        JSONObject obj = new JSONObject();
        try {
            obj.put("api", "notification");
            obj.put("uid", uid);
            obj.put("did", did);
            obj.put("secretkey", secretKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestObj = apiHelper.rsaEncrypt(String.valueOf(obj));
        requestObj = requestObj.replaceAll("\n", "");
        String encryptedKey = apiHelper.rsaEncrypt(String.valueOf(secretKey));
        // Line breaks are stripped because each value is sent as a header, and header values must
        // stay on a single line.
        encryptedKey = encryptedKey.replaceAll("\n", "");
        String apiKey = apiHelper.rsaEncrypt(did);
        apiKey = apiKey.replaceAll("\n", "");

        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("para", requestObj);

        // Session values travel in the URL path (uid and nonce) and in headers: the token as
        // stored, the nonce and device id after rsaEncrypt.
        com.koushikdutta.ion.builder.Builders.Any.B getRequest = Ion.with(NotificationActivity.this).load(ApiClient.baseUrl + ApiClient.apiPath + "notification/" + uid + "/" + secretKey);
        getRequest.setHeader(ApiClient.authTokenHeader, ato);
        getRequest.setHeader(ApiClient.contentTypeHeader, ApiClient.jsonMimeType);
        getRequest.setHeader(ApiClient.secretKeyHeader, encryptedKey);
        getRequest.setHeader(ApiClient.apiKeyHeader, apiKey);

        getRequest
                .asJsonObject()
                .withResponse()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<com.koushikdutta.ion.Response<com.google.gson.JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<com.google.gson.JsonObject> result) {

                        // The dialog is dismissed before any check, so it closes on every outcome,
                        // error or success.
                        progressDialog.dismiss();

                        // A failed request is only logged; the user sees no message and the list
                        // stays as it was.
                        if (e != null) {
                            e.printStackTrace();
                        } else {
                            if (result != null) {
                                try {

                                    // The response must have the shape {"DS":{"LST":[...]}}. Any
                                    // missing key or wrong type throws, the catch at the end takes
                                    // it, and no adapter is set.
                                    com.google.gson.JsonArray rows = result.getResult()
                                            .get("DS")
                                            .getAsJsonObject()
                                            .get("LST")
                                            .getAsJsonArray();

                                    com.google.gson.JsonObject dto = null;

                                    for (int i = 0; i < rows.size(); i++) {

                                        try {
                                            dto = rows.get(i).getAsJsonObject();
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                            dto = null;
                                        }

                                        // Each row needs MSG, MTI and EDT; a missing key throws
                                        // and ends the loop through the outer catch, so rows after
                                        // it are not added.
                                        String msg = dto.get("MSG").getAsString();
                                        String msgType = dto.get("MTI").getAsString();
                                        String editDate = dto.get("EDT").getAsString();

                                        // AddressInfo is used as a carrier: state holds the EDT
                                        // date, city the MSG text and pincode the MTI type.
                                        // Whatever reads these objects has to follow the same
                                        // pairing.
                                        AddressInfo info = new AddressInfo();
                                        info.setState(editDate);
                                        info.setCity(msg);
                                        info.setPincode(msgType);

                                        // Rows are only appended here; the list is never cleared
                                        // in this class.
                                        notifications.add(info);
                                    }

                                    // A new adapter over the whole list is set after each
                                    // successful parse, so the view shows every row gathered so
                                    // far.
                                    notificationAdapter = new NotificationListAdapter(getApplicationContext(), notifications);
                                    notificationList.setAdapter(notificationAdapter);


                                } catch (Exception scx) {
                                    scx.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Type "4" goes to Retailer_Main_Menu and types "1", "2" and "3" go to StockListActivity,
        // each finishing this screen. Any other value, including the "" default when ATI is not
        // stored, matches no branch, and since super is not called, Back then does nothing.
        if (userType.equals("4")) {
            startActivity(new Intent(NotificationActivity.this, Retailer_Main_Menu.class));
            finish();
        } else if (userType.equals("3")) {
            startActivity(new Intent(NotificationActivity.this, StockListActivity.class));
            finish();
        } else if (userType.equals("1")) {
            startActivity(new Intent(NotificationActivity.this, StockListActivity.class));
            finish();
        } else if (userType.equals("2")) {
            startActivity(new Intent(NotificationActivity.this, StockListActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        notificationList = (ListView) findViewById(R.id.notification);
        emptyNotificationView = (TextView) findViewById(R.id.emptyNotificationList);
        emptyNotificationView.setVisibility(View.GONE);

        apiHelper = new ApiClient(NotificationActivity.this);
        // The "notification_count" preferences are emptied every time this screen is created.
        SharedPreferences preferences = getApplication().getSharedPreferences("notification_count", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();

        // Each session value defaults to "" when it is not stored.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("UserId", Context.MODE_PRIVATE);
        uid = pref.getString("UID", "");
        ato = pref.getString("ATO", "");
        userType = pref.getString("ATI", "");
        did = pref.getString("DID", "");

        // With no stored token, the user is sent to login and this screen finishes; the receiver
        // below is still created before that takes effect.
        if (ato.equals(null) || ato.isEmpty()) {
            startActivity(new Intent(NotificationActivity.this, Login_Main.class));
            finish();
        } else {
            if (apiHelper.isNetworkAvailable()) {
                loadNotifications();
            } else {
                // Without a network, only a toast is shown; nothing retries the load later.
                Toast.makeText(getApplicationContext(), "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
            }
        }

        // The receiver is only created here; it starts receiving in onResume, so broadcasts arrive
        // only while the screen is in front.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // After registration completes, the device subscribes to the "global" topic, and
                // the new reg id is shown.
                if (intent.getAction().equals("registrationComplete")) {
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("global");
                    showFirebaseRegId();
                } else if (intent.getAction().equals("pushNotification")) {
                    // A new push notification was received
                    String message = intent.getStringExtra("message");
                    Toast.makeText(getApplicationContext(), "Push notification: " + message, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so each pause and resume
        // cycle leaves the receiver registered once.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register the receiver for registration and push broadcasts
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("registrationComplete"));
        // One receiver is registered under two filters; unregisterReceiver in onPause removes
        // both.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("pushNotification"));
        // Notifications already posted are cleared each time the screen comes to the front.
        NotificationHelper.cancelAllNotifications(getApplicationContext());
    }

}
