/*
 * Runs the app under Robolectric. start() opens the launcher and prints the page it loaded and the
 * JavaScript interface. When -Dpush is given, it also delivers that message, fires the
 * notification's full-screen intent and prints the alert's visible fields. The static helpers,
 * which the other tests use as well, find the launcher activity and the messaging service from the
 * manifest instead of naming them.
 */
package in.dorsavik.delivery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app in Robolectric, its host here, as the launcher would, and with
 * -Dpush=order_id=1042,amount=450.00,... delivers that data message as FCM would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WebView web = launch().findViewById(R.id.webView);
        System.out.println("MainActivity opened " + shadowOf(web).getLastLoadedUrl()
                + " with JavaScript interface Android = " + shadowOf(web).getJavascriptInterface("Android"));

        String push = System.getProperty("push");
        if (push == null) return;
        Map<String, String> data = new HashMap<>();
        for (String pair : push.split(",")) {
            // Limit 2 lets a value contain '='; a pair without '=' throws
            // ArrayIndexOutOfBoundsException, and values cannot contain commas.
            String[] kv = pair.split("=", 2);
            data.put(kv[0], kv[1]);
        }
        push(data).fullScreenIntent.send(); // as the lock screen would
        Activity alert = openAlert(shadowOf(app).getNextStartedActivity()).get();
        for (int id : new int[]{R.id.tvAmount, R.id.tvOrderNumber, R.id.tvPayBadge, R.id.tvPickup, R.id.tvDrop}) {
            TextView tv = alert.findViewById(id);
            // isShown skips hidden fields, such as the pay badge when no payment is given.
            if (tv.isShown()) System.out.println("Alert: " + tv.getText());
        }
    }

    /** Starts the activity that the manifest names as the launcher. */
    static MainActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest names no launcher, and the next
        // line then throws NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> type = Class.forName(launch.getComponent().getClassName());
        // The cast throws ClassCastException if the launcher is not MainActivity.
        return (MainActivity) Robolectric.buildActivity(type.asSubclass(Activity.class), launch).setup().get();
    }

    /** Hands a data message to the service that the manifest registers for FCM's events. */
    static Notification push(Map<String, String> data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // get(0) takes the first service that handles the messaging event, and throws
        // IndexOutOfBoundsException when none does.
        String name = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        Robolectric.setupService(Class.forName(name).asSubclass(FirebaseMessagingService.class))
                .onMessageReceived(new RemoteMessage(data));
        // Returns the notification posted under the order_id, or null if the service posted none;
        // parseInt throws when order_id is missing.
        return shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(Integer.parseInt(data.get("order_id")));
    }

    /**
     * Opens the alert. The host's MediaPlayer plays only sources it is told of; it is told of
     * one longer than the 90 s alarm, as its looping doubles its events at each loop.
     */
    static ActivityController<NewDeliveryActivity> openAlert(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        Uri tone = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.new_delivery);
        // MediaInfo takes the duration, 120 000 ms, and a preparation delay, 0, so prepare
        // completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(120_000, 0));
        // setup() takes the activity through create, start and resume, so its alarm is already
        // running when this returns.
        return Robolectric.buildActivity(NewDeliveryActivity.class, intent).setup();
    }
}
