/*
 * Tests the Askmealerts service against the stub operator server, which runs as a separate Java
 * process for each test and serves the agent's client records from a temporary folder. A test
 * writes records with clients(), starts the service through start(), and can then change the
 * records and force another round with poll(). Each step waits until the service's pollCount
 * reaches an exact number, then checks the posted notifications by id through the shadow
 * notification manager. The fields are set in order: the server and the manager in
 * startOperatorServer, and the controller and service in start(), which every poll() relies on.
 */
package net.calravo.calravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AskmealertsTest {

    /**
     * Each record is one '#'-separated line that the stub serves; the tests expect VISITOR,
     * REQUEST and MESSAGE to produce notifications with ids 666, 5 and 1.
     */
    static final String VISITOR = "666#n#n#n#n#n#n#n#0";
    static final String REQUEST = "5#n#n#n#n#n#n#n#0";
    static final String MESSAGE = "1#n#n#n#n#n#n#n#1";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private Process server;
    private String connectionString;
    private ServiceController<Askmealerts> controller;
    private Askmealerts service;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void startOperatorServer() throws Exception {
        int port;
        // Binding to port 0 lets the system choose a free port, and closing the socket right away
        // frees it for the child process to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the stub as a single-file source program with the same JDK, passing it the port and
        // the temporary folder it reads agent files from.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/OperatorServer.java",
                Integer.toString(port), dir.getRoot().getPath()).redirectErrorStream(true).start();
        // Blocks until the stub prints its listening line, so the service's first request cannot
        // reach a port that is not yet open.
        new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        // The parts after '~' are agent 7 and code c; agent 7 makes the stub read 7.txt, the file
        // that clients() writes.
        connectionString = "http://127.0.0.1:" + port + "/askme/operatormobile.php~7~c";
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
    }

    @After
    public void stopOperatorServer() {
        // Kills the child process so it does not outlive the test or keep holding its port.
        server.destroy();
    }

    private void clients(String... records) throws Exception {
        // The stub rereads this file on every request, so rewriting it changes what the next poll
        // sees. Passing no records writes an empty file, which gives an empty body.
        Files.write(new File(dir.getRoot(), "7.txt").toPath(), String.join("\n", records).getBytes(StandardCharsets.UTF_8));
    }

    private void start(String stored, String... switchedOff) {
        LogoActivityTest.store(stored, switchedOff);
        // Flags 0 and start id 1.
        controller = Robolectric.buildService(Askmealerts.class).create().startCommand(0, 1);
        service = controller.get();
        awaitPoll(1);
    }

    private void poll(int count, String... records) throws Exception {
        clients(records);
        // Clearing old notifications means a later assertNull reflects only what this poll posted.
        manager.cancelAll();
        // Triggers a poll directly instead of waiting for the service's own schedule.
        service.onReadData();
        awaitPoll(count);
    }

    private void awaitPoll(int count) {
        // Waits up to 100 rounds of 50 ms, about 5 s, idling the main looper each round so posted
        // work runs. The exact assertEquals afterwards also fails if too many polls happened.
        for (int i = 0; i < 100 && service.pollCount < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(count, service.pollCount);
    }

    private static long pollers() {
        // java.util.Timer names its threads "Timer-N" by default, so this count stands for the
        // live poll timers.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    private static void awaitPollers(long count) throws InterruptedException {
        for (int i = 0; i < 100 && pollers() != count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, pollers());
    }

    private String title(int id) {
        Notification notification = notifications.getNotification(id);
        // Returns null when no notification is posted under that id.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void newVisitorRequestAndMessageArePostedAndOpenOperatorPage() throws Exception {
        clients(VISITOR, REQUEST, MESSAGE);
        start(connectionString);
        assertEquals("New visitor", title(666));
        assertEquals("New request", title(5));
        assertEquals("New message", title(1));
        assertNull(title(10));

        // Sending each notification's content intent must open WebViewActivity with the same
        // connection string.
        for (int id : new int[] {666, 5, 1}) {
            notifications.getNotification(id).contentIntent.send();
            Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(connectionString, page.getStringExtra("paramstr"));
        }
    }

    @Test
    public void alertsFireOnlyOnRiseAndReArmAtZero() throws Exception {
        clients(VISITOR);
        start(connectionString);
        assertEquals("New visitor", title(666));

        // With one visitor again, the count has not risen, so no new-visitor alert appears, while
        // notification 10 shows the text "2".
        poll(2, VISITOR);
        assertNull(title(666));
        assertEquals("2", notifications.getNotification(10).extras.getString(Notification.EXTRA_TEXT));

        // Worked sequence: going from 1 to 2 visitors fires, going back to 1 does not, 0 visitors
        // re-arms the alert, and going from 0 back to 1 fires again.
        poll(3, VISITOR, VISITOR);
        assertEquals("New visitor", title(666));
        poll(4, VISITOR);
        assertNull(title(666));
        poll(5, REQUEST);
        poll(6, VISITOR);
        assertEquals("New visitor", title(666));
    }

    @Test
    public void restartKeepsOnePollerAndStopEndsIt() throws Exception {
        // The baseline counts timer threads already present in the JVM before the service starts.
        long before = pollers();
        start(connectionString);
        // A second start command must still cause a poll, but must leave exactly one extra timer
        // thread.
        controller.startCommand(0, 2);
        awaitPoll(2);
        awaitPollers(before + 1);
        controller.destroy();
        awaitPollers(before);
    }

    @Test
    public void switchedOffKindIsNotPosted() throws Exception {
        clients(VISITOR, REQUEST);
        start(connectionString, "isnewrequest");
        assertEquals("New visitor", title(666));
        assertNull(title(5));
    }

    @Test
    public void noValidConnectionStringPostsNothing() {
        // Without an http address the service keeps an empty url, yet still counts one poll and
        // posts nothing.
        start("askme~7~c");
        assertEquals("", service.url);
        assertTrue(notifications.getAllNotifications().isEmpty());
    }
}
