/*
 * Turns each FCM data message into a high-priority notification whose tap and full-screen intents
 * open NewDeliveryActivity, with every data pair copied in as a string extra, and passes each new
 * token to TokenSender.sendTokenToServer. The order_id value is both the notification id and the
 * PendingIntent request code. Messages for different orders therefore keep separate notifications
 * and intents, while a repeat for the same order replaces the earlier one.
 */
package in.dorsavik.delivery;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives push messages: a new delivery brings up the alert screen
 */
public class DeliveryMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "new_delivery";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Integer.parseInt throws NumberFormatException when order_id is missing or is not a whole
        // number, so such a message posts nothing.
        int notifId = Integer.parseInt(data.get("order_id"));

        Intent i = new Intent(this, NewDeliveryActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (Map.Entry<String, String> e : data.entrySet()) {
            i.putExtra(e.getKey(), e.getValue());
        }
        // FLAG_UPDATE_CURRENT puts this message's extras into an existing PendingIntent with the
        // same request code, instead of keeping the older ones.
        PendingIntent pi = PendingIntent.getActivity(this, notifId, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager nm = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT
                >= android.os.Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "New deliveries", NotificationManager.IMPORTANCE_HIGH));
        }
        nm.notify(notifId, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("New delivery")
                .setContentText("Order #" + data.get("order_number"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public void onNewToken(String token) {
        TokenSender.sendTokenToServer(this, token);
    }
}
