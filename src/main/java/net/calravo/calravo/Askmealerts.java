/*
 * Runs a background service that polls a server once a minute and raises status-bar alerts when
 * the number of visitors, requests or unread messages grows. onStartCommand reads the saved
 * connection string and the three alert switches from shared preferences, builds the poll url, and
 * starts a Timer whose task calls onReadData. onReadData fetches one line through
 * getJsonFromServer in an AsyncTask, then counts the '~'-separated records by their '#' fields and
 * compares each count with the count at the last alert. A rise fires the matching onNotifi method,
 * which records the new count. A poll that has records but raises no alert posts the ongoing
 * notification and puts the service in the foreground.
 */
package net.calravo.calravo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class Askmealerts extends Service {

    /**
     * Last line read from the server; the background fetch writes it and onPostExecute parses it.
     */
    String jsonString;
    /**
     * Connection string from preferences, in the form A~B~…. Its first field gives the base url
     * and its second the agent value, and each notification tap passes it to WebViewActivity.
     */
    String paramstr;
    String[] parametrs;

    /**
     * Poll address built in onStartCommand. It stays empty until a connection string with 'askme'
     * after its first character has been parsed.
     */
    String url="";

    /**
     * guestCount is the number of records with first field '666' in the latest poll.
     * guestCountLast is the count at the last guest alert and drops to 0 when a poll finds none.
     * isNewVisiter turns guest alerts on and is reloaded from preferences on each start.
     */
    int guestCount=0;
    int guestCountLast=0;
    public boolean isNewVisiter=true;

    /**
     * Same scheme for records whose first field is '5', switched by isNewRequest.
     */
    int requestCount=0;
    int requestCountLast=0;
    public boolean isNewRequest=true;

    /**
     * Same scheme for records whose ninth '#' field is '1', switched by isNewMessage.
     */
    int newMessage=0;
    int newMessageLast=0;
    public boolean isNewMessage=true;

    /**
     * isAlertActive records which alert kind fired last in a poll. pollCount counts completed polls
     * and is shown in the clear notification's text.
     */
    int isAlertActive=0;
    int pollCount=0;


    /**
     * Notification ids, also used as PendingIntent request codes. The guest and request ids have
     * the same values as the first-field codes counted in onPostExecute.
     */
    private static final int NOTIFY_GUEST_ID = 666;
    private static final int NOTIFY_REQUEST_ID = 5;
    private static final int NOTIFY_MESSAGE_ID = 1;
    private static final int NOTIFY_CLEAR_ID = 10;

    /**
     * The preference file and keys use the same names that the activities read and write.
     */
    private SharedPreferences mSettings;
    public static final String APP_PREFERENCES = "askmesettings";
    public static final String APP_PREFERENCES_CONNECTIONSTRING = "connectionstring";
    public static final String APP_PREFERENCES_NEWVISITOR = "isnewvisitor";
    public static final String APP_PREFERENCES_NEWREQUEST = "isnewrequest";
    public static final String APP_PREFERENCES_NEWMESSAGE = "isnewmessage";

    @Override
    public IBinder onBind(Intent arg) {
        Log.d("Askmelog", "stop");
        return null;
    }
    @Override
    public void onCreate() {
        Log.d("Askmelog", "create");
    }
    @Override
    public void onStart(Intent intent, int startid) {
        Log.d("Askmelog", "start");
    }
    @Override
    public void onDestroy() {
        // Stops future polls; a fetch that is already running still finishes.
        if (timer != null) timer.cancel();
    }

    private Context context1;
    /**
     * Objects built by onNotifiNewRequest. Each call overwrites them, and no other method reads
     * them.
     */
    private PendingIntent contentIntent1;
    private Resources res1;
    private Notification.Builder builder1;
    private Notification notification1;
    private NotificationManager notificationManager1;
    private Intent notificationIntent1;

    /**
     * Posts the new-request alert. When tapped, it opens WebViewActivity with the current
     * connection string and switches.
     */
    public void onNotifiNewRequest()
    {
        try {
            context1 = getApplicationContext();
            notificationIntent1 = new Intent(context1, WebViewActivity.class);
            notificationIntent1.putExtra("paramstr", paramstr);
            notificationIntent1.putExtra("isnewvisiter", isNewVisiter);
            notificationIntent1.putExtra("isnewrequest", isNewRequest);
            notificationIntent1.putExtra("isnewmessage", isNewMessage);
            // Each kind uses its notification id as request code, so a later alert of another
            // kind leaves this tap intact. FLAG_CANCEL_CURRENT replaces this kind's earlier
            // PendingIntent, so its extras always match the current fields.
            contentIntent1 = PendingIntent.getActivity(context1, NOTIFY_REQUEST_ID, notificationIntent1, PendingIntent.FLAG_CANCEL_CURRENT);
            res1 = context1.getResources();
            builder1 = new Notification.Builder(context1);
            builder1.setContentIntent(contentIntent1)
                    .setTicker(getResources().getString(R.string.alert_newRequest))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(getResources().getString(R.string.alert_newRequest)) // заголовок уведомления
                    .setContentText(getResources().getString(R.string.alert_newRequestText))
                    .setSmallIcon(R.drawable.logowhite)
                    .setLargeIcon(BitmapFactory.decodeResource(res1,R.mipmap.ic_launcher));
            notification1 = builder1.build();
            // Sound and vibration are added to the defaults of the built notification, because the
            // builder itself sets none.
            notification1.defaults |= Notification.DEFAULT_SOUND;
            notification1.defaults |= Notification.DEFAULT_VIBRATE;
            notificationManager1 = (NotificationManager) context1.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager1.notify(NOTIFY_REQUEST_ID, notification1);
            // Recorded only after notify succeeds. If posting fails, the old count stays, so the
            // next poll with the same count tries again.
            requestCountLast=requestCount;
        } catch (Throwable e) {
            Log.d("Askmelog", e.toString());
        }
    }

    private Context context2;
    /**
     * Objects built by onNotifiNewVisitors, overwritten on each call.
     */
    private PendingIntent contentIntent2;
    private Resources res2;
    private Notification.Builder builder2;
    private Notification notification2;
    private NotificationManager notificationManager2;
    private Intent notificationIntent2;

    /**
     * Posts the new-visitor alert, with the same tap target and extras as the request alert.
     */
    public void onNotifiNewVisitors()
    {
        try {
            context2 = getApplicationContext();
            notificationIntent2 = new Intent(context2, WebViewActivity.class);
            notificationIntent2.putExtra("paramstr", paramstr);
            notificationIntent2.putExtra("isnewvisiter", isNewVisiter);
            notificationIntent2.putExtra("isnewrequest", isNewRequest);
            notificationIntent2.putExtra("isnewmessage", isNewMessage);
            contentIntent2 = PendingIntent.getActivity(context2, NOTIFY_GUEST_ID, notificationIntent2, PendingIntent.FLAG_CANCEL_CURRENT);
            res2 = context2.getResources();
            builder2 = new Notification.Builder(context2);
            builder2.setContentIntent(contentIntent2)
                    .setTicker(getResources().getString(R.string.alert_newVisitor))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(getResources().getString(R.string.alert_newVisitor)) // заголовок уведомления
                    .setContentText(getResources().getString(R.string.alert_newVisitorText))
                    .setSmallIcon(R.drawable.logowhite)
                    .setLargeIcon(BitmapFactory.decodeResource(res2,R.mipmap.ic_launcher));
            notification2 = builder2.build();
            notification2.defaults |= Notification.DEFAULT_SOUND;
            notification2.defaults |= Notification.DEFAULT_VIBRATE;
            notificationManager2 = (NotificationManager) context2.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager2.notify(NOTIFY_GUEST_ID, notification2);
            // Marks this guest count as alerted, so only a higher count alerts again.
            guestCountLast=guestCount;
        } catch (Throwable e) {
            Log.d("Askmelog", e.toString());
        }
    }

    private Context context3;
    /**
     * Objects built by onNotifiNewMessage, overwritten on each call.
     */
    private PendingIntent contentIntent3;
    private Resources res3;
    private Notification.Builder builder3;
    private Notification notification3;
    private NotificationManager notificationManager3;
    private Intent notificationIntent3;

    public void onNotifiNewMessage()
    {
        try {
            context3 = getApplicationContext();
            notificationIntent3 = new Intent(context3, WebViewActivity.class);
            notificationIntent3.putExtra("paramstr", paramstr);
            notificationIntent3.putExtra("isnewvisiter", isNewVisiter);
            notificationIntent3.putExtra("isnewrequest", isNewRequest);
            notificationIntent3.putExtra("isnewmessage", isNewMessage);
            contentIntent3 = PendingIntent.getActivity(context3, NOTIFY_MESSAGE_ID, notificationIntent3, PendingIntent.FLAG_CANCEL_CURRENT);
            res3 = context3.getResources();
            builder3 = new Notification.Builder(context3);
            builder3.setContentIntent(contentIntent3)
                    .setTicker(getResources().getString(R.string.alert_newMessage))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentTitle(getResources().getString(R.string.alert_newMessage)) // заголовок уведомления
                    .setContentText(getResources().getString(R.string.alert_newMessageText))
                    .setSmallIcon(R.drawable.logowhite)
                    .setLargeIcon(BitmapFactory.decodeResource(res3,R.mipmap.ic_launcher));
            notification3 = builder3.build();
            notification3.defaults |= Notification.DEFAULT_SOUND;
            notification3.defaults |= Notification.DEFAULT_VIBRATE;
            notificationManager3 = (NotificationManager) context3.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager3.notify(NOTIFY_MESSAGE_ID, notification3);
            // Marks this message count as alerted, so only a higher count alerts again.
            newMessageLast=newMessage;
        } catch (Throwable e) {
            Log.d("Askmelog", e.toString());
        }
    }

    private Context context4;
    /**
     * Objects built by onNotifiClear, overwritten on each call.
     */
    private PendingIntent contentIntent4;
    private Resources res4;
    private Notification.Builder builder4;
    private Notification notification4;
    private NotificationManager notificationManager4;
    private Intent notificationIntent4;

    /**
     * Posts the ongoing notification showing pollCount. It has no auto-cancel and no sound or
     * vibration.
     */
    public void onNotifiClear()
    {
        try {
            context4 = getApplicationContext();
            notificationIntent4 = new Intent(context4, WebViewActivity.class);
            notificationIntent4.putExtra("paramstr", paramstr);
            notificationIntent4.putExtra("isnewvisiter", isNewVisiter);
            notificationIntent4.putExtra("isnewrequest", isNewRequest);
            notificationIntent4.putExtra("isnewmessage", isNewMessage);
            contentIntent4 = PendingIntent.getActivity(context4, NOTIFY_CLEAR_ID, notificationIntent4, PendingIntent.FLAG_CANCEL_CURRENT);
            res4 = context4.getResources();
            builder4 = new Notification.Builder(context4);
            builder4.setContentIntent(contentIntent4)
                    .setTicker(getResources().getString(R.string.alert_clear)) // текст в строке состояния
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getResources().getString(R.string.alert_clear)) // заголовок уведомления
                    .setContentText(Integer.toString(pollCount))
                    .setSmallIcon(R.drawable.logowhite)
                    .setLargeIcon(BitmapFactory.decodeResource(res4,R.mipmap.ic_launcher));
            notification4 = builder4.build();
            notificationManager4 = (NotificationManager) context4.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager4.notify(NOTIFY_CLEAR_ID, notification4);
            // Passing the same id makes this notification the service's foreground notification.
            startForeground(NOTIFY_CLEAR_ID,notification4);
        } catch (Throwable e) {
            Log.d("Askmelog", e.toString());
        }
    }



    /**
     * The single poll timer; its own thread calls onReadData.
     */
    Timer timer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            isNewVisiter=mSettings.getBoolean(APP_PREFERENCES_NEWVISITOR, true);
            isNewRequest=mSettings.getBoolean(APP_PREFERENCES_NEWREQUEST, true);
            isNewMessage=mSettings.getBoolean(APP_PREFERENCES_NEWMESSAGE, true);
            paramstr=mSettings.getString(APP_PREFERENCES_CONNECTIONSTRING, "");
            // indexOf > 0 requires 'askme' somewhere after the first character; otherwise url
            // keeps its previous value.
            if(paramstr.indexOf("askme") > 0)
            {
                // Limit -1 keeps empty trailing fields. For example, 'X~7~' gives ['X','7',''], so
                // url becomes X with operatormobile.php replaced by operatorclientlist.php,
                // followed by '?mode=clientList&agent=7'. A string with no '~' has no
                // parametrs[1], so the exception is logged below and url is not changed.
                parametrs = paramstr.split("~", -1);
                url = parametrs[0].replace("operatormobile.php", "operatorclientlist.php") + "?mode=clientList&agent=" + parametrs[1];
            }
        } catch(Throwable e) {
            Log.d("Askmelog", e.toString());
        }

        // A new start replaces the running poller; onDestroy stops it.
        if (timer != null) timer.cancel();
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                onReadData();
            }
        };
        // The first run starts at once (delay 0), then runs every 60000 ms.
        timer.schedule(timerTask,0,60000);
        // Returns the default start mode of the base Service class.
        return super.onStartCommand(intent, flags, startId);
    }




    AsyncTask<Void, Void, Void> mTask;
    /**
     * dataFromUrl holds the records of the latest response; visitor holds the '#' fields of the
     * record being counted.
     */
    String[] dataFromUrl;
    String[] visitor;

    public void onReadData() {
        // doInBackground does the network read away from the main thread. onPostExecute then
        // rebuilds the counts and decides the notifications.
        mTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    jsonString = getJsonFromServer(url);
                } catch (IOException e){
                    Log.d("Askmelog", e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Counts restart at zero on each poll. pollCount rises even when the response
                // cannot be used.
                guestCount = 0;
                requestCount = 0;
                newMessage = 0;
                pollCount++;
                try {
                    // A response with no '~' after its first character is skipped, and the last
                    // counts and notifications stay as they were.
                    if (jsonString.indexOf("~") > 0) {
                        isAlertActive = 0;
                        dataFromUrl = jsonString.split("~");
                        for (int i = 0; i < dataFromUrl.length; i++) {
                            visitor = dataFromUrl[i].split("#");
                            // Fields are compared as strings. A record whose first field is '666'
                            // and whose ninth field is '1' counts both as a guest and as a new
                            // message.
                            if (visitor[0].equals("666")) guestCount = guestCount + 1;
                            if (visitor[0].equals("5")) requestCount = requestCount + 1;
                            if (visitor[8].equals("1")) newMessage = newMessage + 1;
                        }
                        // Alerts only when the count is above the count at the last alert. Guest
                        // counts of 1, 2, 2, 1, 2 over five polls alert on polls 1 and 2 only,
                        // because guestCountLast stays at 2 until a poll finds zero.
                        if (guestCount > 0 && isNewVisiter == true && guestCount > guestCountLast) {
                            onNotifiNewVisitors();
                            isAlertActive = 1;
                        }
                        // A zero count re-arms the alert, so the next nonzero count fires again.
                        if (guestCount == 0){
                            guestCountLast = 0;
                        }

                        if (requestCount > 0 && isNewRequest == true && requestCount > requestCountLast) {
                            onNotifiNewRequest();
                            isAlertActive = 2;
                        }
                        if (requestCount == 0){
                            requestCountLast = 0;
                        }

                        if (newMessage > 0 && isNewMessage == true && newMessage > newMessageLast){
                            onNotifiNewMessage();
                            isAlertActive = 3;
                        }
                        if (newMessage == 0){
                            newMessageLast = 0;
                        }
                        // The ongoing notification is posted only when this poll raised none of
                        // the three alerts.
                        if (isAlertActive == 0) onNotifiClear();


                    }
                } catch(Throwable e) {
                    // A failure while parsing lands here, for example when there is no response
                    // text yet or a record has fewer than nine '#' fields. Clearing the last
                    // counts lets the next good poll alert again for any nonzero count.
                    guestCountLast = 0;
                    requestCountLast = 0;
                    newMessageLast = 0;
                    Log.d("Askmelog", e.toString());
                }

            }
        };
        mTask.execute();
        // Only clears this field's reference; the task that was started keeps running.
        mTask=null;
    }

    /**
     * Reads only the first line of the response, decoded with the platform default charset, and
     * returns null when the body is empty. An empty or malformed url throws MalformedURLException,
     * which is an IOException, so doInBackground logs it.
     */
    public static String getJsonFromServer(String url) throws IOException {
        URL jsonUrl = new URL(url);
        URLConnection dc = jsonUrl.openConnection();
        // Each wait is limited to 5 seconds; a timeout surfaces as an IOException.
        dc.setConnectTimeout(5000);
        dc.setReadTimeout(5000);
        BufferedReader inputStream = new BufferedReader(new InputStreamReader(dc.getInputStream()));
        String jsonResult = inputStream.readLine();
        inputStream.close();

        return jsonResult;
    }





}
