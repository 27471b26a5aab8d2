/*
 * Robolectric tests of the launcher and of the NewDeliveryActivity alert: what the alert shows for
 * given extras, its looping alarm sound and vibration, and how it stops them. Each alert is opened
 * through StartApp.openAlert, which registers the tone so the shadow player can play it. A
 * listener set before each test catches the player the activity creates.
 */
package in.dorsavik.delivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.VibratorManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NewDeliveryTest {

    private MediaPlayer player;

    @Before
    public void catchPlayer() {
        // Robolectric calls this for every MediaPlayer created, so player holds the last one; it
        // stays null if the activity creates none.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
    }

    static Intent order(String... extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), NewDeliveryActivity.class);
        // Extras are read in key, value pairs: order("amount", "450.00") puts amount=450.00, and
        // an odd count throws ArrayIndexOutOfBoundsException at extras[k + 1].
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return i;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int badgeColor(Activity a) {
        return ((GradientDrawable) a.findViewById(R.id.tvPayBadge).getBackground()).getColor().getDefaultColor();
    }

    private static ShadowVibrator vibrator(Activity a) {
        return shadowOf(a.getSystemService(VibratorManager.class).getDefaultVibrator());
    }

    private boolean alarmStopped(Activity a) {
        // Stopped means the player has reached END, the state that release() leaves it in, and the
        // vibrator is no longer running.
        return shadowOf(player).getState() == ShadowMediaPlayer.State.END && !vibrator(a).isVibrating();
    }

    @Test
    public void launcherOpensRiderAppWithBridge() throws Exception {
        WebView web = StartApp.launch().findViewById(R.id.webView);
        assertEquals("https://riders.foodapp.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof WebAppBridge);

        Intent open = new Intent().putExtra("open_url", "https://riders.foodapp.example/x");
        // A second MainActivity built with an open_url extra loads that address instead of the
        // home page.
        web = Robolectric.buildActivity(MainActivity.class, open).setup().get().findViewById(R.id.webView);
        assertEquals("https://riders.foodapp.example/x", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void alertShowsOrderOverLockScreen() {
        Activity a = StartApp.openAlert(order("order_id", "1042", "order_number", "1042", "amount", "450.00",
                "payment", "CoD", "pickup_name", "Spice Hub", "pickup_area", "Indiranagar",
                "drop_area", "Koramangala")).get();
        assertTrue(shadowOf(a).getShowWhenLocked());
        // The amount 450.00 is shown without its zero fraction, while 450.50 below keeps its
        // fraction.
        assertEquals("₹450", text(a, R.id.tvAmount));
        assertEquals("Order #1042", text(a, R.id.tvOrderNumber));
        // Payment "CoD", in mixed case, still gives the cash badge in yellow.
        assertEquals("COD — COLLECT CASH", text(a, R.id.tvPayBadge));
        assertEquals(0xFFFFC53D, badgeColor(a));
        assertEquals("Spice Hub • Indiranagar", text(a, R.id.tvPickup));
        assertEquals("Koramangala", text(a, R.id.tvDrop));
    }

    @Test
    public void alertFallsBackForOtherOrMissingValues() {
        // A payment other than cash gives the green PAID ONLINE badge, and a missing pickup_name
        // shows Restaurant.
        Activity a = StartApp.openAlert(order("amount", "450.50", "payment", "online")).get();
        assertEquals("₹450.50", text(a, R.id.tvAmount));
        assertEquals("PAID ONLINE", text(a, R.id.tvPayBadge));
        assertEquals(0xFF22C55E, badgeColor(a));
        assertEquals("Restaurant", text(a, R.id.tvPickup));

        // With no extras at all, the amount falls to ₹0 and the badge is hidden.
        a = StartApp.openAlert(order()).get();
        assertEquals("₹0", text(a, R.id.tvAmount));
        assertEquals(View.GONE, a.findViewById(R.id.tvPayBadge).getVisibility());
    }

    @Test
    public void alarmLoopsAndVibratesForNinetySeconds() {
        Activity a = StartApp.openAlert(order("order_id", "1042")).get();
        assertTrue(player.isPlaying() && player.isLooping());
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).getAudioAttributes().getUsage());
        assertTrue(vibrator(a).isVibrating());
        // No delay, then 800 ms on and 400 ms off, three times.
        assertArrayEquals(new long[]{0, 800, 400, 800, 400, 800, 400}, vibrator(a).getPattern());

        // Back does not dismiss the alert while it rings.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // Still playing after 89 s and stopped after 90 s, so the alarm times out 90 s after the
        // alert opens.
        ShadowLooper.idleMainLooper(89, TimeUnit.SECONDS);
        assertTrue(player.isPlaying());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(alarmStopped(a));
    }

    @Test
    public void alarmStopsWhenScreenGoesAway() {
        assertTrue(alarmStopped(StartApp.openAlert(order()).destroy().get()));
    }

    @Test
    public void viewDetailsStopsAlarmCancelsNotificationAndOpensOrder() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // A notification posted under id 1042 shows that the button cancels the one whose id is
        // the order_id.
        nm.notify(1042, new Notification());
        Activity a = StartApp.openAlert(order("order_id", "1042")).get();

        a.findViewById(R.id.btnViewDetails).performClick();
        assertTrue(alarmStopped(a));
        assertNull(shadowOf(nm).getNotification(1042));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The order page address is built from order_id and handed to MainActivity as its open_url
        // extra.
        assertEquals("https://riders.foodapp.example/orders/request.php?id=1042", next.getStringExtra("open_url"));
        assertTrue(a.isFinishing());
    }
}
