/*
 * Registers this device's Firebase push token with the rider backend and removes it on logout.
 * refreshAndSend fetches the current token asynchronously and hands it to sendTokenToServer.
 * sendTokenToServer posts rider_id and token as JSON only when a rider id is stored in the
 * "dorsavik" preferences. Otherwise, and when the request fails or returns non-2xx, the token is
 * kept under "pending_fcm_token"; a successful post deletes that key. removeTokenFromServer
 * fetches the token again and posts it alone, ignoring every outcome. Requests are enqueued, so
 * their callbacks run on OkHttp worker threads, not the caller's.
 */
package in.dorsavik.delivery;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends FCM tokens to the server
 * Called after rider login
 */
public class TokenSender {

    private static final String SAVE_URL =
            "https://riders.foodapp.example/dashboard/action.php?action=save_fcm_token";

    private static final String REMOVE_URL =
            "https://riders.foodapp.example/dashboard/action.php?action=remove_fcm_token";

    /**
     * WebAppBridge uses the same preferences name; the rider_id written there is read here, so the
     * two names must match.
     */
    private static final String PREFS_NAME = "dorsavik";

    /**
     * Get current token and send to server
     */
    public static void refreshAndSend(Context context) {
        // getToken completes later; a failed or null result sends nothing and is not retried here.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        String token = task.getResult();
                        sendTokenToServer(context, token);
                    }
                });
    }

    /**
     * POST token to the server
     * Called when rider_id and fcm_token are both available
     */
    public static void sendTokenToServer(Context context, String token) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        String riderId = prefs.getString("rider_id", null);
        // A null or empty rider id means no request is made, and the token is only kept locally as
        // pending.
        if (riderId == null || riderId.isEmpty()) {
            // Store token for later — rider_id not yet available
            prefs.edit()
                    .putString("pending_fcm_token", token)
                    .apply();
            return;
        }

        String json;
        try {
            // If building the JSON fails, the method returns without sending or storing the token.
            json = new JSONObject()
                    .put("rider_id", riderId)
                    .put("fcm_token", token)
                    .toString();
        } catch (JSONException e) {
            return;
        }

        RequestBody body = RequestBody.create(
                json,
                MediaType.parse("application/json; charset=utf-8")
        );

        Request request = new Request.Builder()
                .url(SAVE_URL)
                .post(body)
                .build();

        // Each call uses a new OkHttpClient; enqueue returns at once.
        new OkHttpClient().newCall(request)
                .enqueue(new Callback() {
                    // A network failure stores this token as pending and replaces any earlier
                    // pending value.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Save as pending so we can retry
                        prefs.edit()
                                .putString("pending_fcm_token", token)
                                .apply();
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // The body is never read, so it is closed first; the status code can still
                        // be read after closing.
                        response.close();
                        if (!response.isSuccessful()) {
                            // A non-2xx status takes the failure path with a null exception, so
                            // the token is stored as pending.
                            onFailure(call, null);
                            return;
                        }
                        // Clear pending token after the server stored it
                        prefs.edit()
                                .remove("pending_fcm_token")
                                .apply();
                    }
                });
    }

    /**
     * Remove token on logout
     */
    public static void removeTokenFromServer(Context context) {
        // Logout removes whatever token Firebase returns now; if the fetch fails, no request is
        // sent.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful() || task.getResult() == null) return;

                    String token = task.getResult();

                    String json;
                    try {
                        // Only the token is sent, with no rider id.
                        json = new JSONObject()
                                .put("fcm_token", token)
                                .toString();
                    } catch (JSONException e) {
                        return;
                    }

                    RequestBody body = RequestBody.create(
                            json,
                            MediaType.parse("application/json; charset=utf-8")
                    );

                    Request request = new Request.Builder()
                            .url(REMOVE_URL)
                            .post(body)
                            .build();

                    // Nothing is done with the outcome: the response is closed unread, failures
                    // are dropped and the pending token is left as it is.
                    new OkHttpClient().newCall(request)
                            .enqueue(new Callback() {
                                @Override
                                public void onResponse(Call call, Response r) {
                                    r.close();
                                }

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    // Ignore
                                }
                            });
                });
    }
}
