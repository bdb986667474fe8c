/*
 * Reacts to two push events. A new token is committed to prefs and announced through the local
 * broadcast "registrationComplete". A data message becomes a status-bar notification, raises the
 * stored count and is rebroadcast locally with its text.
 */
package adhoc.app.totalrecharge.notify;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import adhoc.app.totalrecharge.R;

/**
 * Push receiver. A new token is stored as "ah_firebase" regId, which the home screens send to the
 * server with registerAlert. A message is shown in the status bar, counted in "notification_count"
 * (the bell badge) and passed to the screen in front by the local broadcast "pushNotification".
 */
public class PushReceiver extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // commit() writes synchronously, so any receiver of the broadcast below already finds the
        // token in prefs.
        getSharedPreferences("ah_firebase", MODE_PRIVATE).edit().putString("regId", token).commit();
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The text comes only from the data payload's "message" key.
        String message = remoteMessage.getData().get("message");
        NotificationHelper.showNotification(getApplicationContext(), getString(R.string.app_name), message);

        // The badge reads the count as a String; NotificationActivity clears it.
        SharedPreferences counts = getSharedPreferences("notification_count", MODE_PRIVATE);
        String count = counts.getString("count", "");
        // An empty stored count is taken as 0, so the first message stores "1", and a stored "3"
        // becomes "4".
        counts.edit().putString("count", String.valueOf((count.isEmpty() ? 0 : Integer.parseInt(count)) + 1)).commit();

        Intent pushNotification = new Intent("pushNotification");
        pushNotification.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
    }
}
