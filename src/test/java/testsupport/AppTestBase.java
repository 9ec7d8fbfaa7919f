/*
 * Each test runs against a fresh game server and a freshly created MainActivity: startApp sets
 * them up in an order that matters, and stopServer shuts the server down. The static helpers
 * advance Robolectric's main looper by hand. until and awaitUnity poll a condition or a Unity
 * reply under a 10 s real-time limit, and settle moves the looper clock, then gives worker threads
 * time to post back. ShadowLog is cleared only at setup, so every reply a test reads came from
 * that test.
 */
package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.seldalia.nativesdk.lib.DialogManager;
import com.seldalia.unitysdk.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import remote.ApiConstants;
import remote.CrossingVideoManager;

/**
 * Starts the game-server stand-in, points the api hosts at it and creates MainActivity through its
 * lifecycle, as Unity's host does. Unity's replies are read from the UnitySendMessage log lines:
 * "object\tmethod\tmessage".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected GameServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // The server must be running and the hosts pointed at it before the activity is built,
        // because setup() runs the lifecycle at once.
        server = new GameServer();
        server.start();
        ApiConstants.apiHost = server.getBaseUrl();
        ApiConstants.userHost = server.getBaseUrl();
        ApiConstants.initialized = true;
        // Clearing the log matters because unityMessages and awaitUnity read every logged message
        // and return the first match.
        ShadowLog.clear();
        // As on a device, the installed app has a signing certificate (DeviceInfo reads it).
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature("5e1da11a")});
        // Dialogs and the crossing player are static: those of an earlier test would come back.
        DialogManager.getInstance().dialogs.clear();
        CrossingVideoManager.instance = null;
        // setup() takes the activity through create, start and resume; settle(0) then lets the
        // tasks and threads started at launch finish before the test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle(0);
    }

    @After
    public void stopServer() {
        // A subclass's @After methods run before this one, so they can still reach the server.
        server.stop();
    }

    /** Every UnitySendMessage so far, as "object\tmethod\tmessage". */
    protected static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Runs the main looper and waits for worker threads until a Unity message to method arrives
     * (up to 10 s of real time, and at most clockMs of looper clock); returns its message part or
     * null.
     */
    protected static String awaitUnity(String method, long clockMs) throws InterruptedException {
        // Example with clockMs 250: the looper clock advances 100 ms per pass at 0, 100 and 200,
        // so up to 300 ms of clock passes. After that each pass sleeps 10 ms of real time and
        // polls. A split limit of 3 keeps tabs inside the message part.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long clock = 0;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            main.idle();
            for (String message : unityMessages()) {
                String[] parts = message.split("\t", 3);
                if (parts.length == 3 && parts[1].equals(method)) {
                    return parts[2];
                }
            }
            // The clock moves only up to clockMs, so delayed tasks such as timeouts fire only when
            // a test asks for that much time.
            if (clock < clockMs) {
                main.idleFor(Duration.ofMillis(100));
                clock += 100;
            } else {
                Thread.sleep(10);
            }
        }
        return null;
    }

    protected static String awaitUnity(String method) throws InterruptedException {
        return awaitUnity(method, 0);
    }

    /** Runs the main looper until condition holds (10 s at most). */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked after each idle(), with 10 ms sleeps between. The clock is
        // never advanced, so only tasks already due run.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("condition not met");
    }

    /** Runs the main looper for clockMs of clock, letting worker threads answer (about 0.5 s). */
    protected static void settle(long clockMs) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The loop runs clockMs/100 + 1 times, each advancing min(100, clockMs). With 0 that is
        // one pass that moves nothing; with 250, passes at 0, 100 and 200 give 300 ms; with 61000,
        // 611 passes give 61100 ms.
        for (long clock = 0; clock <= clockMs; clock += 100) {
            main.idle();
            main.idleFor(Duration.ofMillis(Math.min(100, clockMs)));
        }
        // 25 pauses of 20 ms give worker threads about half a second to post results, and each
        // idle() runs what they posted.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            main.idle();
        }
    }
}
