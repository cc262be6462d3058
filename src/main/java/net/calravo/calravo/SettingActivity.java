/*
 * Edits the three alert switches kept in shared preferences and shows the saved server address.
 * onResume sets each switch from its stored value, using true when none is stored, and shows the
 * first '~' field of the connection string. onPause writes the switch states back. The polling
 * service reads these keys only when it is started again.
 */
package net.calravo.calravo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Switch;
import android.widget.TextView;

public class SettingActivity extends AppCompatActivity  {

    Switch switch_newvisitor ;
    Switch switch_newrequest ;
    Switch switch_newmessage ;
    TextView textView_test;

    private SharedPreferences mSettings;
    public static final String APP_PREFERENCES = "askmesettings";
    public static final String APP_PREFERENCES_CONNECTIONSTRING = "connectionstring";
    public static final String APP_PREFERENCES_NEWVISITOR = "isnewvisitor";
    public static final String APP_PREFERENCES_NEWREQUEST = "isnewrequest";
    public static final String APP_PREFERENCES_NEWMESSAGE = "isnewmessage";
    private  String[] parametrs; private String paramstr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    protected void onResume(){
        // Views are looked up again on each resume and pause; the layout is set once in onCreate.
        switch_newvisitor = findViewById(R.id.switch_newvisitor);
        switch_newrequest = findViewById(R.id.switch_newrequest);
        switch_newmessage = findViewById(R.id.switch_newmessage);
        textView_test = findViewById(R.id.textView_test);
        super.onResume();
        switch_newvisitor.setChecked(mSettings.getBoolean(APP_PREFERENCES_NEWVISITOR, true));
        switch_newrequest.setChecked(mSettings.getBoolean(APP_PREFERENCES_NEWREQUEST, true));
        switch_newmessage.setChecked(mSettings.getBoolean(APP_PREFERENCES_NEWMESSAGE, true));
        paramstr=mSettings.getString(APP_PREFERENCES_CONNECTIONSTRING, "");
        // Limit -1 keeps empty fields, so 'X~7~' splits into three parts and X is shown. A string
        // with fewer than two '~' shows nothing.
        parametrs = paramstr.split("~", -1);
        if (parametrs.length>2) {
            textView_test.setText(parametrs[0]);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        switch_newvisitor = findViewById(R.id.switch_newvisitor);
        switch_newrequest = findViewById(R.id.switch_newrequest);
        switch_newmessage = findViewById(R.id.switch_newmessage);
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(APP_PREFERENCES_NEWVISITOR, switch_newvisitor.isChecked());
        editor.putBoolean(APP_PREFERENCES_NEWREQUEST, switch_newrequest.isChecked());
        editor.putBoolean(APP_PREFERENCES_NEWMESSAGE, switch_newmessage.isChecked());
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so
        // the next reader already sees the new switch values.
        editor.apply();
    }
}
