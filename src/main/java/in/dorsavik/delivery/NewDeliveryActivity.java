/*
 * Shows a full-screen new-order alert, above the lock screen, that fills its fields from intent
 * extras and plays a looping alarm sound with repeating vibration. startAlarm runs at the end of
 * onCreate. stopAlarm runs from the button, from a 90-second timer and from onDestroy, so it can
 * run more than once. Each stopAlarm also clears the tray notification whose id is the numeric
 * order id. The single button passes the order id to MainActivity inside an "open_url" extra and
 * finishes this screen, while Back does nothing.
 */
package in.dorsavik.delivery;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class NewDeliveryActivity extends AppCompatActivity {

    /**
     * Created in startAlarm, then released and set to null in stopAlarm; null means no player is
     * held.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Kept so stopAlarm can cancel the repeating waveform; stays null when no vibrator service is
     * returned.
     */
    private Vibrator vibrator;
    /**
     * Used twice: as the id query value for the details page, and parsed as an int as the
     * notification id to cancel.
     */
    private String orderId;

    /**
     * Main-looper handler that carries only the 90-second auto-stop; stopAlarm clears every
     * callback on it.
     */
    private final Handler safetyHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Show over lock screen
        if (android.os.Build.VERSION.SDK_INT
                >= android.os.Build.VERSION_CODES.O_MR1) {

            // From O_MR1 these activity calls take the place of the window flags used in the else
            // branch.
            setShowWhenLocked(true);
            setTurnScreenOn(true);

            KeyguardManager km = (KeyguardManager)
                    getSystemService(KEYGUARD_SERVICE);

            if (km != null) {
                try {
                    // Any exception is swallowed; setShowWhenLocked above still lets the alert
                    // appear over the lock screen.
                    km.requestDismissKeyguard(this, null);
                } catch (Exception e) {
                    // Ignore
                }
            }

        } else {
            // Older releases take this path, and FLAG_KEEP_SCREEN_ON is set only here.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }

        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_new_delivery);

        // Read intent data
        orderId          = getIntent().getStringExtra("order_id");
        // Missing extras come back null, and each field below handles null on its own.
        String orderNum  = getIntent().getStringExtra("order_number");
        String amount    = getIntent().getStringExtra("amount");
        String payment   = getIntent().getStringExtra("payment");
        String restName  = getIntent().getStringExtra("pickup_name");
        String restArea  = getIntent().getStringExtra("pickup_area");
        String dropArea  = getIntent().getStringExtra("drop_area");

        // Fill UI
        ((TextView) findViewById(R.id.tvAmount))
                .setText("₹" + cleanAmount(amount));

        ((TextView) findViewById(R.id.tvOrderNumber))
                .setText("Order #" + (orderNum != null ? orderNum : ""));

        // Payment badge — color + rounded background set programmatically
        TextView tvPay = findViewById(R.id.tvPayBadge);
        // A missing or blank payment hides the badge. Any trimmed value equal to "cod" in any case
        // shows the COD style; everything else counts as paid, e.g. " COD " → COD, "upi" → PAID
        // ONLINE.
        if (payment != null && !payment.trim().isEmpty()) {
            boolean isCod = "cod".equalsIgnoreCase(payment.trim());
            tvPay.setText(isCod
                    ? "COD — COLLECT CASH"
                    : "PAID ONLINE");
            tvPay.setTextColor(isCod
                    ? 0xFF3A2A00    // dark brown — COD
                    : 0xFFFFFFFF);  // white — Paid
            // Converts a 50dp corner radius to pixels, e.g. density 2.0 gives 100px.
            float density = getResources().getDisplayMetrics().density;
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(isCod ? 0xFFFFC53D : 0xFF22C55E); // yellow - COD | green - Paid
            bg.setCornerRadius(50 * density);
            tvPay.setBackground(bg);
        } else {
            tvPay.setVisibility(View.GONE);
        }

        // A null name falls back to "Restaurant", and the area is added after a bullet only when
        // it is non-empty, e.g. "Spice Hub" + "MG Road" → "Spice Hub • MG Road".
        String pickup = restName != null ? restName : "Restaurant";
        if (restArea != null && !restArea.isEmpty()) pickup += " • " + restArea;
        ((TextView) findViewById(R.id.tvPickup)).setText(pickup);

        ((TextView) findViewById(R.id.tvDrop))
                .setText(dropArea != null ? dropArea : "");

        // Buttons
        findViewById(R.id.btnViewDetails).setOnClickListener(v -> {
            // Stops sound, vibration and the timer before leaving; the later onDestroy call finds
            // the player already null and skips it.
            stopAlarm();
            Intent i = new Intent(NewDeliveryActivity.this,
                    MainActivity.class);
            // CLEAR_TOP removes any activities above an existing MainActivity so it comes to the
            // front.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A null order id gives an empty id value rather than the text "null".
            i.putExtra("open_url",
                    "https://riders.foodapp.example/orders/request.php?id="
                            + (orderId != null ? orderId : ""));
            startActivity(i);
            finish();
        });

        // Runs last, so the alarm starts only after the UI is filled.
        startAlarm();
    }

    // ── Strip trailing ".00" from amount (450.00 → 450, 450.50 stays) ─
    private static String cleanAmount(String amount) {
        // Null or blank becomes "0". Only an exact ".00" suffix is cut, so "450.0" and "450.50"
        // pass through unchanged.
        if (amount == null || amount.trim().isEmpty()) return "0";
        String a = amount.trim();
        if (a.endsWith(".00")) a = a.substring(0, a.length() - 3);
        return a;
    }

    // ── Play alarm ────────────────────────────────────────────────────
    private void startAlarm() {
        // An exception here, e.g. from prepare, skips the vibration and the 90-second timer;
        // stopAlarm still releases a player that was created.
        try {
            // Play notification sound as alarm loop
            mediaPlayer = new MediaPlayer();
            // Builds an android.resource URI that points at the raw sound by its resource id.
            Uri soundUri = Uri.parse(
                    "android.resource://" + getPackageName()
                            + "/" + R.raw.new_delivery);
            mediaPlayer.setDataSource(this, soundUri);
            // USAGE_ALARM plays the sound on the alarm stream; audio attributes must be set before
            // prepare.
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();

            // Start vibration loop
            if (android.os.Build.VERSION.SDK_INT
                    >= android.os.Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager)
                        getSystemService(VIBRATOR_MANAGER_SERVICE);
                vibrator = vm != null ? vm.getDefaultVibrator() : null;
            } else {
                vibrator = (Vibrator)
                        getSystemService(VIBRATOR_SERVICE);
            }
            // Timings in ms: no delay, then three 800 ms buzzes, each followed by a 400 ms pause,
            // which is 3600 ms per cycle.
            long[] pattern = {0, 800, 400, 800, 400, 800, 400};
            if (vibrator != null) {
                if (android.os.Build.VERSION.SDK_INT
                        >= android.os.Build.VERSION_CODES.O) {
                    // Repeat index 0 loops the whole pattern until cancel is called.
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }
            }

            // Safety auto-stop after 90 seconds
            safetyHandler.postDelayed(this::stopAlarm, 90_000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ── Stop alarm ────────────────────────────────────────────────────
    private void stopAlarm() {
        try {
            if (mediaPlayer != null) {
                // stop is called only while playing, but release always runs; the null afterwards
                // makes a second call skip this block.
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (vibrator != null) vibrator.cancel();
            // Drops the pending auto-stop so it does not run after an earlier stop.
            safetyHandler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {}

        // Cancel the status-bar notification
        cancelNotification();
    }

    // ── Cancel notification from tray ─────────────────────────────────
    private void cancelNotification() {
        try {
            // Cancels the notification whose id equals the numeric order id, e.g. "1234" → 1234; a
            // null or non-numeric id cancels nothing.
            if (orderId == null) return;
            int notifId = Integer.parseInt(orderId);
            NotificationManager nm = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(notifId);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also covers exits other than the button; if the button already stopped the alarm, this
        // call finds nothing left to stop.
        stopAlarm();
    }

    /**
     * Empty override: Back neither closes the screen nor stops the alarm.
     */
    @Override
    public void onBackPressed() {
        // Block back
    }
}
