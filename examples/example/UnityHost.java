/*
 * Drives MainActivity the way the Unity side would, inside a Robolectric test. run seeds and
 * starts a GameServer, points ApiConstants at it and gives the app a signing certificate. It then
 * builds the activity and replays the calls file one line at a time. Each line goes either to
 * call, which picks a public MainActivity method by reflection, or to handResult, which builds an
 * Intent for onActivityResult. After every line, settle drives the main looper and the fake clock
 * until nothing more happens, and printReplies prints new server requests and UnitySendMessage
 * logs. printReplies tracks what it has already printed with the served and printed counters.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.android.billingclient.api.FakeBillingStore;
import com.seldalia.unitysdk.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import gameserver.GameServer;
import remote.ApiConstants;

/**
 * Plays Unity's part: starts the game-server stand-in, points the app at it, creates MainActivity
 * and makes the calls of a calls file (-Dcalls=..., default examples/calls.txt), printing each call
 * ("> "), what it returns ("= "), each request the game server gets ("~ ") and every
 * UnitySendMessage as it arrives ("< object TAB method TAB message").
 *
 * Calls file: one call a line, fields separated by TABs: the public MainActivity method name, then
 * its string arguments (an empty field is an empty string). A parameter of type Activity gets the
 * activity and takes no field. Blank lines and lines starting with # are skipped. A line
 * "@result TAB request TAB result TAB key=value ..." hands MainActivity.onActivityResult an intent
 * with those extras (String values; "key:int=5", "key:long=5" and "key:bool=true" for other
 * types), as Android does when the sign-in screen or a web page closes. An argument "$unionId" is
 * the unionId of the last reply that had one, as Unity hands a loaded ad's id back to show it.
 *
 * Its name does not end in Test, so "mvn test" leaves it out; run it with
 * mvn -q test -Dtest=UnityHost -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=examples/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    /** Clock run after each call (once no worker thread is busy), and the real-time limits. */
    private static final long CLOCK_MS = 3000;
    /**
     * Each pass of settle that finds no busy worker advances the clock by STEP_MS, so reaching
     * CLOCK_MS takes 30 such passes (3000 / 100).
     */
    private static final long STEP_MS = 100;
    /**
     * Once the clock has run, settle still waits for this much real time with no looper work, new
     * request or new message before it returns.
     */
    private static final long QUIET_MS = 200;
    /**
     * settle gives up after this much real time even if work is still going, and returns without
     * error; the next line then starts.
     */
    private static final long MAX_WAIT_MS = 10000;

    /**
     * Threads alive just before the activity is built; workersBusy ignores them, so only threads
     * started later can hold settle open.
     */
    private final Set<Thread> baseThreads = new HashSet<>();
    /**
     * Number of UnitySendMessage log entries already printed; printReplies resumes from this
     * index, so each message is printed once.
     */
    private int printed = 0;
    /**
     * Number of server.requests entries already printed, used the same way as printed.
     */
    private int served = 0;
    private GameServer server;
    private MainActivity activity;
    /**
     * Starts empty, so a "$unionId" argument used before any reply carried a unionId passes an
     * empty string.
     */
    private String lastUnionId = "";

    @Test
    public void run() throws Exception {
        server = new GameServer();
        // The crossing list and redeem code are filled before start, so they are in place before
        // the first request from the app.
        server.crossingList.put(new JSONObject()
                .put("package_name", "com.seldalia.other")
                .put("video_url", "https://www.example.com/trailer.mp4")
                .put("video_pic", "")
                .put("title", "Another game")
                .put("message", "Try it now")
                .put("jump_url", ""));
        server.redeemCodes.put("WELCOME", new JSONArray().put(new JSONObject().put("item", "coins").put("count", 100)));
        server.start();
        FakeBillingStore.addProduct("coins_100", "100 coins", "A pile of coins", 990000, "USD");

        // These are set before MainActivity is created, so the requests its setup makes go to
        // server.getBaseUrl().
        ApiConstants.apiHost = server.getBaseUrl();
        ApiConstants.userHost = server.getBaseUrl();
        ApiConstants.initialized = true;
        System.out.println("game server: " + server.getBaseUrl());

        // As on a device, the installed app has a signing certificate (getSha1Sign hashes it).
        Application app = RuntimeEnvironment.getApplication();
        // The shadow's internal PackageInfo is the object later package-manager lookups read, so
        // adding signingInfo here is seen by code that asks for the app's signatures.
        PackageInfo packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        packageInfo.signingInfo = new SigningInfo();
        shadowOf(packageInfo.signingInfo).setSignatures(new Signature[]{new Signature("5e1da11a")});

        // The snapshot is taken after server.start(), so the server's own threads count as base
        // threads and never keep settle waiting.
        baseThreads.addAll(Thread.getAllStackTraces().keySet());
        try {
            // setup() runs the activity through create, start and resume; the settle that follows
            // lets work posted during construction run, such as the metadata loader the manager
            // schedules 1000 ms ahead.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();
            String file = System.getProperty("calls", "examples/calls.txt");
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                // Only a "#" in the very first column marks a comment; trim() is used just to spot
                // blank lines.
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so "name\ta\t" gives the arguments "a"
                // and "" rather than just "a".
                String[] fields = line.split("\t", -1);
                if (fields[0].equals("@result")) {
                    handResult(fields);
                } else {
                    call(fields[0], Arrays.copyOfRange(fields, 1, fields.length));
                }
                // Settling after each line makes all output caused by a call print before the next
                // "> " line.
                settle();
            }
        } finally {
            // The server is stopped even when a line throws, which ends the run.
            server.stop();
        }
    }

    private void call(String name, String[] args) throws Exception {
        System.out.println("> " + name + (args.length > 0 ? "\t" + String.join("\t", args) : ""));
        // getMethods also returns inherited public methods, and the first overload whose
        // parameters fit the fields is the one invoked.
        for (Method method : MainActivity.class.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            List<Object> values = new ArrayList<>();
            int next = 0;
            for (Class<?> type : method.getParameterTypes()) {
                // This matches any parameter that a MainActivity can be passed to, such as
                // Activity or Context, and it consumes no field.
                if (type.isAssignableFrom(MainActivity.class)) {
                    values.add(activity);
                } else if (type == String.class && next < args.length) {
                    String arg = args[next++];
                    values.add(arg.equals("$unionId") ? lastUnionId : arg);
                } else {
                    // Any other parameter type, or a String parameter when the fields are used up,
                    // marks this overload unusable.
                    next = -1;
                    break;
                }
            }
            // Every field must be consumed exactly. For example, (Activity, String) fits the
            // fields ["x"], but with ["x","y"] next ends at 1, not 2, and the overload is skipped.
            if (next != args.length) {
                continue;
            }
            // An exception thrown by the method comes out of invoke wrapped, and it ends the whole
            // run.
            Object result = method.invoke(activity, values.toArray());
            // A method that returns a value prints "= null" when that value is null; a void method
            // prints nothing.
            if (method.getReturnType() != void.class) {
                System.out.println("= " + result);
            }
            return;
        }
        System.out.println("! no public method " + name + " with " + args.length + " string arguments");
    }

    private void handResult(String[] fields) {
        // fields[1] and fields[2] must parse as ints; a line with fewer than three fields throws.
        int request = Integer.parseInt(fields[1]);
        int result = Integer.parseInt(fields[2]);
        Intent data = new Intent();
        for (int i = 3; i < fields.length; i++) {
            int eq = fields[i].indexOf('=');
            // A field without "=" is skipped silently.
            if (eq < 0) {
                continue;
            }
            // The split is at the first "=", so "url=a=b" gives the key "url" and the value "a=b".
            String key = fields[i].substring(0, eq);
            String value = fields[i].substring(eq + 1);
            // The type suffix is cut off the key: "count:int=5" puts the int 5 under "count". The
            // 4 and 5 are the lengths of ":int", ":long" and ":bool".
            if (key.endsWith(":int")) {
                data.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
            } else if (key.endsWith(":long")) {
                data.putExtra(key.substring(0, key.length() - 5), Long.parseLong(value));
            } else if (key.endsWith(":bool")) {
                data.putExtra(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
            } else {
                data.putExtra(key, value);
            }
        }
        // The line is printed before the call, so replies to it follow it in the output.
        System.out.println("> onActivityResult\t" + request + "\t" + result + "\t" + data.getExtras());
        activity.onActivityResult(request, result, data);
    }

    /**
     * Runs the main looper while worker threads (HTTP calls and the like) finish, then a few
     * seconds of clock for delayed tasks, and returns once nothing has happened for a moment.
     */
    private void settle() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long clock = 0;
        long start = System.currentTimeMillis();
        long quietSince = start;
        while (System.currentTimeMillis() - start < MAX_WAIT_MS) {
            // Checked before idle(), since idle() empties the queue and isIdle() would then always
            // be true.
            boolean working = !main.isIdle();
            main.idle();
            // Printing any new request or message counts as activity and resets the quiet timer.
            working |= printReplies();
            boolean workers = workersBusy();
            if (working || workers) {
                quietSince = System.currentTimeMillis();
            }
            // The fake clock only moves while no worker is busy, so delayed tasks cannot fire
            // before a pending HTTP reply has come back.
            if (!workers && clock < CLOCK_MS) {
                main.idleFor(Duration.ofMillis(STEP_MS));
                clock += STEP_MS;
            } else if (clock >= CLOCK_MS && System.currentTimeMillis() - quietSince >= QUIET_MS) {
                break;
            }
            // The short real sleep gives worker threads time to make progress between passes.
            Thread.sleep(10);
        }
        // One last pass catches anything logged during the final iteration.
        printReplies();
    }

    /** A thread started since the activity was created is busy while it runs (not waiting). */
    private boolean workersBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != Thread.currentThread() && !baseThreads.contains(thread)
                    && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    private boolean printReplies() throws Exception {
        boolean any = false;
        // server.requests is read by index from the served counter on, so only requests that
        // arrived since the last call are printed.
        while (served < server.requests.size()) {
            JSONObject request = server.requests.get(served++);
            System.out.println("~ " + request.optString("method") + " " + request.optString("path"));
            any = true;
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnitySendMessage");
        while (printed < logs.size()) {
            String message = logs.get(printed++).msg;
            System.out.println("< " + message);
            // The limit of 3 keeps any tabs inside the message body in parts[2].
            String[] parts = message.split("\t", 3);
            // Only a JSON body is parsed. For example, "obj\tonAd\t{\"unionId\":\"ad_1\"}" sets
            // lastUnionId to "ad_1", while a body without a unionId gives "" and leaves the
            // previous id in place.
            String unionId = parts.length == 3 && parts[2].startsWith("{") ? new JSONObject(parts[2]).optString("unionId") : "";
            lastUnionId = unionId.isEmpty() ? lastUnionId : unionId;
            any = true;
        }
        return any;
    }
}
