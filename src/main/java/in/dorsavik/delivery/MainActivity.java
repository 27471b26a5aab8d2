/*
 * Hosts the rider web app in a WebView with JavaScript and DOM storage on, and gives the page a
 * WebAppBridge under the name Android. It loads the open_url extra when the launching intent has
 * one, else HOME_URL, and on Android 13 and later it also asks for permission to post
 * notifications.
 */
package in.dorsavik.delivery;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher — hosts the rider web app with the Android bridge
 */
public class MainActivity extends AppCompatActivity {

    private static final String HOME_URL = "https://riders.foodapp.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new WebAppBridge(this), "Android");

        String url = getIntent().getStringExtra("open_url");
        webView.loadUrl(url != null ? url : HOME_URL);

        // New deliveries arrive as notifications
        if (android.os.Build.VERSION.SDK_INT
                >= android.os.Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }
}
