/*
 * Shows the start screen with the app version and sends the user on to the next screen. onResume
 * reloads the saved switches and connection string, and starts the Askmealerts service when the
 * string contains 'askme' after its first character. onClick starts the service again and opens
 * WebViewActivity with the same values, or opens BarcodescannerActivity when no valid string is
 * saved. The options menu leads to SettingActivity or to the scanner.
 */
package net.calravo.calravo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class LogoActivity extends AppCompatActivity {

    public String paramstr;
    Intent intent;
    Intent intentAlert;
    TextView textViewVersion;

    public boolean isnewvisiter;
    public boolean isnewrequest;
    public boolean isnewmessage;

    private SharedPreferences mSettings;
    public static final String APP_PREFERENCES = "askmesettings";
    public static final String APP_PREFERENCES_CONNECTIONSTRING = "connectionstring";
    public static final String APP_PREFERENCES_NEWVISITOR = "isnewvisitor";
    public static final String APP_PREFERENCES_NEWREQUEST = "isnewrequest";
    public static final String APP_PREFERENCES_NEWMESSAGE = "isnewmessage";
    final String LOG_TAG = "AslmeLog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);

        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        String version = pInfo.versionName;


        textViewVersion = findViewById(R.id.textViewVersion);
        textViewVersion.setText("v."+version);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_logo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Both menu items open their screen without finishing this one, so Back returns here.
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_connect:
                final Intent intent1 = new Intent(this, BarcodescannerActivity.class);
                startActivity(intent1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Depends on onResume having loaded paramstr. The service takes its settings from shared
     * preferences, not from these extras, so a change only reaches it once it is saved there.
     */
    public void onClick(View v) {
        if (paramstr.indexOf("askme")>0)
        {
            intentAlert = new Intent(this, Askmealerts.class);
            intentAlert.putExtra("paramstr", paramstr);
            intentAlert.putExtra("isnewvisiter", isnewvisiter);
            intentAlert.putExtra("isnewrequest", isnewrequest);
            intentAlert.putExtra("isnewmessage", isnewmessage);
            // Starting a service that is already running calls its onStartCommand again, which
            // replaces its poll timer.
            startService(intentAlert);
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("paramstr", paramstr);
            intent.putExtra("isnewvisiter", isnewvisiter);
            intent.putExtra("isnewrequest", isnewrequest);
            intent.putExtra("isnewmessage", isnewmessage);
        }
        else {
            // With no valid saved string, the user is sent to scan one first.
            intent = new Intent(this, BarcodescannerActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Runs each time this screen returns, so values saved by SettingActivity or the scanner take
     * effect here and restart the poller.
     */
    protected void onResume() {
        super.onResume();
        isnewvisiter=mSettings.getBoolean(APP_PREFERENCES_NEWVISITOR, true);
        isnewrequest=mSettings.getBoolean(APP_PREFERENCES_NEWREQUEST, true);
        isnewmessage=mSettings.getBoolean(APP_PREFERENCES_NEWMESSAGE, true);
        paramstr=mSettings.getString(APP_PREFERENCES_CONNECTIONSTRING, "");
        try {
            if(paramstr.indexOf("askme")>0)
            {
                intentAlert = new Intent(this, Askmealerts.class);
                intentAlert.putExtra("paramstr", paramstr);
                intentAlert.putExtra("isnewvisiter", isnewvisiter);
                intentAlert.putExtra("isnewrequest", isnewrequest);
                intentAlert.putExtra("isnewmessage", isnewmessage);
                startService(intentAlert);
            }
        } catch(Throwable e) {
            Log.d("Askmelog", e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
