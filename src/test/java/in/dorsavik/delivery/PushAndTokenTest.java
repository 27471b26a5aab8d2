/*
 * Tests the path from push to alert, and how the token is posted on login and logout through the
 * WebAppBridge that MainActivity gives its page. A MockWebServer holding a generated certificate
 * for riders.foodapp.example plays the server. The JVM's trust store and https proxy properties
 * send HTTPS connections that use the JVM defaults to it, first as a CONNECT and then as the real
 * request over TLS. So each test that expects a request queues two responses with answer() and
 * reads two with posted(). The app's shared preferences file dorsavik holds rider_id and
 * pending_fcm_token.
 */
package in.dorsavik.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** The JVM's https proxy settings lead TokenSender to a local tunnel proxy that plays the server. */
@RunWith(RobolectricTestRunner.class)
public class PushAndTokenTest {

    /**
     * Static, so every test shares one server and its request queue, in order.
     */
    private static final MockWebServer server = new MockWebServer();

    @BeforeClass
    public static void playTheServer() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("riders.foodapp.example").build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) makes an empty key store to put the certificate into.
        trust.load(null, null);
        trust.setCertificateEntry("server", cert.certificate());
        File file = File.createTempFile("trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, "trust".toCharArray());
        }
        // These properties set the default trust store, which is read when the default SSL context
        // is first made, so they must be set before any TLS connection in this JVM.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
        // The true argument makes the server take a plain CONNECT first and switch that socket to
        // TLS only when a response tells it to.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
        server.start();
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("dorsavik", 0);
    }

    private static String token() {
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    /** The bridge that MainActivity gave its WebView, as the page calls it. */
    private static WebAppBridge bridge() throws Exception {
        WebView web = StartApp.launch().findViewById(R.id.webView);
        return (WebAppBridge) shadowOf(web).getJavascriptInterface("Android");
    }

    private static JSONObject posted(String action) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        server.takeRequest(10, TimeUnit.SECONDS); // the tunnel's CONNECT
        // takeRequest returns null after waiting 10 s, which makes the next line throw
        // NullPointerException rather than fail an assertion.
        RecordedRequest post = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST /dashboard/action.php?action=" + action, post.getMethod() + " " + post.getPath());
        assertTrue(post.getHeader("Content-Type").startsWith("application/json"));
        return new JSONObject(post.getBody().readUtf8());
    }

    private static void answer(int code) {
        // The first response answers the CONNECT and then turns the socket to TLS; the second
        // answers the POST sent through it.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        server.enqueue(new MockResponse().setResponseCode(code));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, about 10 s, then checks once more so that a
        // condition never met fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void pushBringsUpAlertThatCancelsItsNotification() throws Exception {
        // Sending the full-screen intent starts the alert, which Robolectric records as the
        // application's next started activity.
        StartApp.push(Map.of("order_id", "1042", "order_number", "1042")).fullScreenIntent.send();
        Activity alert = StartApp.openAlert(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
        assertEquals("Order #1042", NewDeliveryTest.text(alert, R.id.tvOrderNumber));

        alert.findViewById(R.id.btnViewDetails).performClick();
        assertNull(shadowOf(alert.getSystemService(NotificationManager.class)).getNotification(1042));
    }

    @Test
    public void loginSendsTokenAndClearsPending() throws Exception {
        // A token left pending earlier is cleared on success, and the body carries the current
        // token, not this one.
        prefs().edit().putString("pending_fcm_token", "earlier").commit();
        answer(200);
        bridge().onLoginSuccess("17");
        JSONObject body = posted("save_fcm_token");
        assertEquals("{\"rider_id\":\"17\",\"fcm_token\":\"" + token() + "\"}", body.toString());
        assertEquals("17", prefs().getString("rider_id", null));
        // Polled, since the removal need not have happened yet when posted() returns.
        await(() -> !prefs().contains("pending_fcm_token"));
    }

    @Test
    public void unreachableServerKeepsTokenPending() throws Exception {
        // Binding port 0 picks a free port, and closing it leaves nothing listening there, so the
        // proxy connection is refused; the finally block restores the server's port for later
        // tests.
        try (ServerSocket nobody = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(nobody.getLocalPort()));
        }
        try {
            bridge().onLoginSuccess("17");
            shadowOf(Looper.getMainLooper()).idle();
            await(() -> token().equals(prefs().getString("pending_fcm_token", null)));
        } finally {
            System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        }
    }

    @Test
    public void serverErrorKeepsTokenPending() throws Exception {
        answer(500);
        bridge().onLoginSuccess("17");
        posted("save_fcm_token");
        await(() -> token().equals(prefs().getString("pending_fcm_token", null)));
    }

    @Test
    public void newTokenBeforeLoginIsKeptAndNotSent() {
        // An unchanged request count shows that onNewToken sent nothing while no rider is logged
        // in.
        int before = server.getRequestCount();
        Robolectric.setupService(DeliveryMessagingService.class).onNewToken("new-token");
        assertEquals("new-token", prefs().getString("pending_fcm_token", null));
        assertEquals(before, server.getRequestCount());
    }

    @Test
    public void logoutRemovesTokenAndForgetsRider() throws Exception {
        prefs().edit().putString("rider_id", "17").commit();
        answer(200);
        bridge().onLogout();
        // Logout sends only the token, without rider_id, and the stored rider_id is removed.
        assertEquals("{\"fcm_token\":\"" + token() + "\"}", posted("remove_fcm_token").toString());
        assertFalse(prefs().contains("rider_id"));
    }

    @Test
    public void pageFindsTheAndroidApp() throws Exception {
        assertTrue(bridge().isAndroidApp());
    }
}
