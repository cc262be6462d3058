/*
 * Shows a JavaScript-enabled WebView scaled to the screen width and loads an address built from a
 * "~"-separated parameter string in the launching intent, or opens the barcode scanner when that
 * string has too few fields or no http(s) address. Three boolean flags are also read from the
 * intent, lifecycle callbacks record a state code, and Back opens the logo screen.
 */
package net.calravo.calravo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity {
    /**
     * These default to true and are overwritten in onCreate from intent extras, which also fall
     * back to true when absent.
     */
    public boolean isNewVisiter = true;
    public boolean isNewRequest = true;
    public boolean isNewMessage = true;

    private String paramstr;
    private String[] parametrs;
    Intent intent;

    // lifecycle state: 1 started, 2 stopped, 3 paused
    int lifecycleState = 0;



    /**
     * Each callback sets lifecycleState to its code; 0 means none has run yet.
     */
    @Override
    public void onStart() {
        super.onStart();   // Always call the superclass method first
        lifecycleState = 1;
    }
    @Override
    public void onStop() {
        super.onStop();  // Always call the superclass method first
        lifecycleState = 2;
    }
    @Override
    public void onPause() {
        super.onPause();  // Always call the superclass method first
        lifecycleState = 3;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

         //receiving value from intent
        paramstr= getIntent().getStringExtra("paramstr");
        isNewVisiter= getIntent().getBooleanExtra("isnewvisiter", true);
        isNewRequest= getIntent().getBooleanExtra("isnewrequest", true);
        isNewMessage= getIntent().getBooleanExtra("isnewmessage", true);

        WebView myWebView = findViewById(R.id.webView);
        WebSettings settings = myWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.setPadding(0, 0, 0, 0);
        myWebView.setInitialScale(getScale());

        //loading external url
        parametrs = paramstr.split("~", -1);

        if (parametrs.length > 2 && URLUtil.isNetworkUrl(parametrs[0])){
            myWebView.loadUrl(parametrs[0] + "?agent=" + parametrs[1] + "&code=" + parametrs[2]);
        } else {
            // not enough parameters or no http(s) address: fall back to the barcode scanner
            intent = new Intent(this, BarcodescannerActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Returns a percentage scale that fits 350 pixels of page across the display, e.g. width 1080
     * gives 1080/350 = 3.0857, times 100, truncated to 308.
     */
    private int getScale(){
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        Double val = new Double(width)/new Double(350);
        val = val * 100;
        return val.intValue();
    }

    @Override
        public void onBackPressed() {
        // Starts LogoActivity without finishing this activity.
        intent = new Intent(this, LogoActivity.class);
        startActivity(intent);

        }

    }
