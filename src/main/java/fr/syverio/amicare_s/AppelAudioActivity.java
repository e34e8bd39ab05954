/*
 * Runs an audio call inside a WebView page and passes the call id and type from the starting
 * Intent as query parameters. The page loads only once the microphone and storage permissions are
 * held, either at creation or after the request result. The WebChromeClient then grants the page's
 * media requests only for the page's own scheme and host. A menu item toggles the device-wide
 * microphone mute; the menu exits and onDestroy turn the mute off.
 */
package fr.syverio.amicare_s;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class AppelAudioActivity extends AppCompatActivity {

    private static final String URL_APPEL_AUDIO = "https://integ.app.example/webview_mobile/appel_audio.php";

    private WebView webRTCWebView;
    private Menu mMenu;

    /**
     * Filled from the extras "id_audio", "type" and "nom_aff"; nom_aff becomes the toolbar title.
     */
    String id_audio;
    String type_appel;
    String nom_aff;

    /**
     * Mirrors the mute state shown by the menu icon; it starts true, so the first tap mutes.
     */
    boolean mic_on = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appel_audio);

        Intent intent = getIntent();

        id_audio = intent.getStringExtra("id_audio");
        type_appel = intent.getStringExtra("type");
        nom_aff = intent.getStringExtra("nom_aff");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(nom_aff);
        }

        // If any of the three is missing, all three are requested with code 2, and the page then
        // loads from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]
                            {
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                    2);
        } else {
            charge_vue();
        }
    }

    // On lance charge_vue() uniquement lorsque l'utilisateur a autorisée l'appli à accéder au Micro
    // Cette autorisation est demandée à l'utilisateur lorsque l'activity est chargée
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first result, RECORD_AUDIO as listed first, is checked; if it is refused the
        // page is not loaded.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            charge_vue();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_chat_rtc, menu);
        // Kept so set_microphone can find the mic item.
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Both exit paths below turn the mute off before finishing.
        AudioManager audioManager = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        switch (item.getItemId()) {
            case R.id.menu_accueil:
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setClass(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                audioManager.setMicrophoneMute(false);
                finish();
                return true;

            case android.R.id.home:
                audioManager.setMicrophoneMute(false);
                finish();
                return true;
            case R.id.menu_mic:
                set_microphone();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The microphone mute is system-wide: it is cleared however the screen ends, the back key or
     * a recreation included, where mic_on starts again at true.
     */
    @Override
    protected void onDestroy() {
        ((AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(false);
        super.onDestroy();
    }

    /**
     * Switches the icon, mic_on and the system mute together; for example, from mic_on true it
     * shows ic_mic_off, sets false and mutes.
     */
    private void set_microphone (){
        MenuItem menuItem = mMenu.findItem(R.id.menu_mic);
        AudioManager audioManager = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        if (mMenu != null) {
            if(mic_on){
                menuItem.setIcon(R.drawable.ic_mic_off);
                mic_on = false;
                audioManager.setMicrophoneMute(true);
            }else{
                menuItem.setIcon(R.drawable.ic_mic_on);
                mic_on = true;
                audioManager.setMicrophoneMute(false);
            }
        }
    }

    private void charge_vue() {

        webRTCWebView = findViewById(R.id.wv_appel_audio);

        setUpWebViewDefaults(webRTCWebView);

        // Configure permissions for GetUserMedia in WebView
        webRTCWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The origin is compared to URL_APPEL_AUDIO by scheme and host, ignoring case
                    // and not checking port or path; a null or different origin is denied.
                    Uri origin = request.getOrigin();
                    Uri page = Uri.parse(URL_APPEL_AUDIO);
                    if (origin != null
                            && page.getScheme().equalsIgnoreCase(origin.getScheme())
                            && page.getHost().equalsIgnoreCase(origin.getHost())) {
                        // Grants every resource the page asked for, such as the audio capture used
                        // by getUserMedia.
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }
        });

        // Uri.encode percent-encodes each value, so an id containing "&" or a space stays one
        // parameter.
        webRTCWebView.loadUrl(URL_APPEL_AUDIO + "?id_audio=" + Uri.encode(id_audio) + "&type=" + Uri.encode(type_appel));
    }

    private void setUpWebViewDefaults(WebView webRTCWebView) {

        WebSettings settings = webRTCWebView.getSettings();

        // Enable Javascript
        settings.setJavaScriptEnabled(true);

        // Wide viewport with overview mode fits the page to the screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setBuiltInZoomControls(true);
        settings.setDomStorageEnabled(true);
        settings.setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webRTCWebView.getSettings().setSafeBrowsingEnabled(false);
        }

        // Remote debugging of the page is on only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // A plain WebViewClient keeps page navigation inside this WebView instead of passing it to
        // another app.
        webRTCWebView.setWebViewClient(new WebViewClient());

        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are accepted for this WebView only, on Lollipop and later.
            cookieManager.setAcceptThirdPartyCookies(webRTCWebView, true);
        }
    }

}
