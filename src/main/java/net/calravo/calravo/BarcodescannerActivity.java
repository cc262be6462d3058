/*
 * Lets the user scan a code with the ZXing IntentIntegrator and saves an accepted result as the
 * connection string. onCreate takes the three alert switches from the launching intent, defaulting
 * to true, and wires the scan button to onClick, which starts the scan. onActivityResult accepts
 * contents that contain 'askme' after the first character and opens WebViewActivity with them. It
 * also sets isscanok, so that onPause saves paramstr to the shared preferences.
 */
package net.calravo.calravo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class BarcodescannerActivity extends AppCompatActivity implements View.OnClickListener  {
    private Button button_scan;
    private TextView textView3;
    public String paramstr="";
    /**
     * True only when the latest scan passed the check; it gates the save in onPause.
     */
    public boolean isscanok=false;
    public boolean isNewVisiter;
    public boolean isNewRequest;
    public boolean isNewMessage;
    private SharedPreferences mSettings;
    public static final String APP_PREFERENCES = "askmesettings";
    public static final String APP_PREFERENCES_CONNECTIONSTRING = "connectionstring";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isNewVisiter=getIntent().getBooleanExtra("isnewvisiter", true);
        isNewRequest=getIntent().getBooleanExtra("isnewrequest", true);
        isNewMessage=getIntent().getBooleanExtra("isnewmessage", true);

        setContentView(R.layout.activity_barcodescanner);

        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        button_scan = findViewById(R.id.button_scan);
        textView3 = findViewById(R.id.textView3);

        button_scan.setOnClickListener(this);
    }


    public void onClick(View v) {
        if (v.getId() == R.id.button_scan)
        {
            IntentIntegrator scanIntegrator = new IntentIntegrator(this);
            scanIntegrator.initiateScan();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner, which
        // leads to the toast branch.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            paramstr = scanningResult.getContents();
            // A later cancelled or other scan must not store over an earlier valid one.
            isscanok=false;
            // contents are null when the scan was cancelled
            if (paramstr != null && paramstr.indexOf("askme")>0)
            {
                isscanok=true;
                final Intent intent1 = new Intent(this, WebViewActivity.class);
                intent1.putExtra("paramstr", paramstr);
                intent1.putExtra("isnewvisiter", isNewVisiter);
                intent1.putExtra("isnewrequest", isNewRequest);
                intent1.putExtra("isnewmessage", isNewMessage);
                // Opening WebViewActivity pauses this activity, so onPause runs after this and
                // stores the accepted string.
                startActivity(intent1);
            }
        }
        else {
            Toast toast = Toast.makeText(getApplicationContext(), "----", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    protected void onPause() {
        super.onPause();
        if (isscanok==true) {
            SharedPreferences.Editor editor = mSettings.edit();
            // Uses the same key that the service and the other activities read the connection
            // string from.
            editor.putString(APP_PREFERENCES_CONNECTIONSTRING, paramstr);
            editor.apply();
        }
    }
}
