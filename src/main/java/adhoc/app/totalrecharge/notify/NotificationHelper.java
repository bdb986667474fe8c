/*
 * Builds and posts the app's status-bar notifications. showNotification makes sure the channel
 * exists, wraps a start of NotificationActivity in a PendingIntent and posts under one fixed id.
 * cancelAllNotifications removes every notification the app is showing, not only those posted
 * here.
 */
package adhoc.app.totalrecharge.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import adhoc.app.totalrecharge.NotificationActivity;
import adhoc.app.totalrecharge.R;

/**
 * Status-bar notifications of the app: PushReceiver shows one per push message, and the screens
 * that list notifications clear them when they come to the front.
 */
public class NotificationHelper {

    static final String CHANNEL_ID = "notifications";

    public static void cancelAllNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    /**
     * Shows a notification that opens NotificationActivity when tapped.
     */
    public static void showNotification(Context context, String title, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, and creating one that already exists leaves it
        // unchanged, so calling this on every post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, NotificationActivity.class);
        // NEW_TASK is needed because the caller may be a service context. CLEAR_TOP brings back a
        // running NotificationActivity instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent for every notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.total_logo)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // The fixed id 0 makes a new message replace the one already shown, so only the latest is
        // visible.
        manager.notify(0, builder.build());
    }
}
