/*
 * Gives JavaScript in a WebView calls for login, logout and app detection, and keeps the rider id
 * in the "dorsavik" preferences that TokenSender reads. Login stores the id before asking
 * TokenSender to send the token, so sendTokenToServer can find it. Logout starts token removal and
 * then deletes the id.
 */
package in.dorsavik.delivery;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * JavaScript Bridge — WebView and Android communication
 */
public class WebAppBridge {

    private static final String PREFS_NAME = "dorsavik";
    /**
     * Held for the bridge's lifetime to open preferences and to pass to TokenSender.
     */
    private final Context context;

    public WebAppBridge(Context context) {
        this.context = context;
    }

    /**
     * Stores the rider id and sends the FCM token
     */
    @JavascriptInterface
    public void onLoginSuccess(String riderId) {
        // apply updates the in-memory preferences at once, so the rider_id read in
        // sendTokenToServer sees the new id.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString("rider_id", riderId)
                .apply();

        TokenSender.refreshAndSend(context);
    }

    /**
     * Removes the FCM token and forgets the rider id
     */
    @JavascriptInterface
    public void onLogout() {
        // The removal request does not use the rider id, so deleting the id right after does not
        // affect it.
        TokenSender.removeTokenFromServer(context);
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove("rider_id")
                .apply();
    }

    /**
     * Lets the page detect the Android app
     */
    @JavascriptInterface
    public boolean isAndroidApp() {
        return true;
    }
}
