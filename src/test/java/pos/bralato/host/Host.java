/*
 * Drives the app inside Robolectric as a device would. It keeps its own stack of activity
 * controllers and advances the main looper in 40 ms slices of real time. After each slice it moves
 * the activities the app started or finished, fires due JobScheduler jobs, reports screen changes
 * with a PNG and runs one queued command. Commands come from command() or from lines appended to a
 * commands file, and tap and type find views by demo-target key, id name, text or hint across the
 * top activity and its dialogs. Intents for other packages either go to HostApps or are held until
 * an "answer" command supplies their result. The static running field connects run() to
 * loopNested(), so a nested Looper.loop() of the app keeps stepping the host.
 */
package pos.bralato.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.recyclerview.widget.RecyclerView;

import pos.bralato.testcontrol.DemoTargetRegistry;

/**
 * The host's part for running the app under Robolectric: it starts the manifest's launcher
 * activity, follows the activities the app starts and finishes (results go back to the caller),
 * keeps the main looper running in step with real time, prints each screen change and saves a PNG
 * of the screen on each change, runs the JobScheduler's jobs, keeps intents for other apps waiting
 * for the person's answer, and gives Looper.loop() on the main thread its device behaviour (with
 * HostRunner). Input comes as commands: tap TEXT_OR_ID, type ID_OR_HINT TEXT, type * TEXT, answer
 * ok [URI] [KEY=VALUE...], answer cancel, open URI, back, shot, quit.
 */
public class Host {
    /**
     * Each step sleeps this long in real time and then lets the looper run the same span, so the
     * app's timers stay roughly in step with the wall clock.
     */
    private static final long STEP_MS = 40;
    /**
     * A tap or type whose target never appears is retried for 30 s and then dropped.
     */
    private static final long COMMAND_WAIT_MS = 30000;

    /**
     * One entry of the host's activity stack. When this screen finishes, caller and requestCode
     * say where onActivityResult goes; a negative requestCode means no result was asked.
     */
    private static class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Activity caller;
        int requestCode;
    }

    /** An intent for another app that asked for a result. */
    private static class Waiting {
        /**
         * The intent as the app sent it; describe() prints it so the person knows what to answer.
         */
        Intent intent;
        Screen caller;
        /**
         * True when the caller was the top screen when the intent was held, so it was paused and
         * stopped and must be restarted and resumed when the answer comes.
         */
        boolean covered;
    }

    /**
     * Ordered bottom to top, so the last entry is the top screen; an empty stack ends run().
     */
    private final List<Screen> stack = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final File screens;
    private final boolean strict;
    private final long startedAt = System.currentTimeMillis();
    private final ArrayDeque<String> commands = new ArrayDeque<>();
    /**
     * Start time of the command now being retried, kept across retries; 0 when the next command is
     * a new one.
     */
    private long commandSince;
    /**
     * Bytes of the commands file already read, so that each line is queued only once.
     */
    private long commandFileOffset;
    /**
     * Text of the last reported screen. report() saves a PNG only when the new text differs, and
     * "shot" clears it to force one.
     */
    private String signature = "";
    /**
     * Counts the screen changes and numbers the PNG files.
     */
    private int changes;
    /**
     * Number of toasts already printed, compared with Robolectric's running count.
     */
    private int toasts;
    private boolean quit;
    private final HostDevices devices;
    /** The host whose run() goes on: a Looper.loop() of the app on the main thread runs its steps. */
    private static Host running;
    /**
     * Depth of the nested loops now running. While it is above 0, an exception from the looper is
     * rethrown to the app's loop caller instead of being handled by appThrew.
     */
    private int nested;
    /**
     * Wall-clock deadline of run(); Long.MAX_VALUE means no limit.
     */
    private long end = Long.MAX_VALUE;
    private File stopFile;
    private File commandFile;
    /** Intents for another app that wait for the person's answer (the last one is answered first). */
    private final List<Waiting> waiting = new ArrayList<>();
    /**
     * For each job id, the elapsed-realtime when the job was first seen or last started; the job's
     * latency or interval is counted from this time.
     */
    private final Map<Integer, Long> jobsSeenAt = new HashMap<>();

    /** Ends a run from inside a nested loop of the app (a device's process ends the same way). */
    private static class Stopped extends Error {
        Stopped() {
            // No message cause, no suppression and no stack trace. As an Error it passes catch
            // (Exception) blocks on its way up to run().
            super("host stopped", null, false, false);
        }
    }

    /** strict: exceptions of the app end the run (tests); otherwise they are printed (interactive runs). */
    public Host(File screens, boolean strict) {
        this.screens = screens;
        this.strict = strict;
        // The devices' files go in the parent of the screens folder; for example, screens at
        // target/host/screens puts the bluetooth folder under target/host.
        screens.mkdirs();
        devices = new HostDevices(app, screens.getAbsoluteFile().getParentFile());
    }

    /** Writes "key=value;key=value" into the app's default preferences; true/false are stored as booleans. */
    public void setPreferences(String spec) {
        // Writes to the default preferences file, the same one PreferenceManager gives the app.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String pair : spec.split(";")) {
            int at = pair.indexOf('=');
            // Pairs with no '=' or with an empty key are skipped. For example, "a=1;b;=x;c=true"
            // stores a as the string "1" and c as the boolean true.
            if (at <= 0) continue;
            String key = pair.substring(0, at).trim();
            // The licence is what the server delivered: the host never sets it.
            if (key.equals("expireDate") || key.equals("cur_key_mode")) continue;
            String value = pair.substring(at + 1).trim();
            // Only the exact words true and false become booleans; "True" or numbers stay strings.
            if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(key, Boolean.parseBoolean(value));
            } else {
                editor.putString(key, value);
            }
        }
        // commit() writes the values before returning, so the app finds them when it launches.
        editor.commit();
    }

    /**
     * Makes other apps present on the device (comma-separated package names, e.g. the payment
     * apps com.bralato.payment, com.vivawallet.spoc.payapp): the package manager lists them, and
     * intents for them wait for the person's answer (command "answer").
     */
    public void installApps(String packages) {
        // Empty names, such as those from stray or trailing commas, are skipped.
        for (String name : packages.split(",")) {
            name = name.trim();
            if (name.isEmpty()) continue;
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.name = name;
            info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
            info.applicationInfo.enabled = true;
            // Registers the package with the shadow package manager, marked installed and enabled,
            // so that lookups by the app find it.
            shadowOf(app.getPackageManager()).installPackage(info);
            HostApps.addLauncher(app, name);
            System.out.println("host: app present on the device: " + name);
        }
    }

    public void launch() {
        // Starts the manifest's launcher activity with no caller and request code -1, then runs
        // one step so that the first screen is reported.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        startScreen(launcher, null, -1);
        step();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    /** Runs until quit is asked, the stop file appears, the app closes or the time ends (0: no limit). */
    public void run(long seconds, File stopFile, File commandFile) {
        // For example, 60 seconds sets the end one minute after run() starts; 0 or a negative
        // value means no limit.
        end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        this.stopFile = stopFile;
        this.commandFile = commandFile;
        // Set only while the loop runs, so takesOverLoop() reports false before run() and after it
        // returns.
        running = this;
        try {
            while (going()) {
                readCommands(commandFile);
                step();
            }
        } catch (Stopped e) {
            // Thrown by loopNested when the run ends while the app is inside its own message loop.
            System.out.println("host: stopped inside a nested message loop of the app");
        } finally {
            running = null;
        }
        if (stack.isEmpty()) System.out.println("host: the app has no screen left");
        System.out.println("host: stopped after " + elapsed() + " s");
    }

    private boolean going() {
        // The run goes on while there has been no quit command, a screen is left, time remains and
        // no stop file exists; the stop file is checked on every step.
        return !quit && !stack.isEmpty() && System.currentTimeMillis() < end && (stopFile == null || !stopFile.exists());
    }

    /** True when a Looper.loop() call is the app's nested loop on the main thread of a running host (see HostRunner). */
    public static boolean takesOverLoop() {
        // Only the main thread's loop is taken over; a Looper.loop() on any other thread is not.
        return running != null && Looper.getMainLooper().isCurrentThread();
    }

    /**
     * Looper.loop() on the main thread, as on a device: the queued messages run (host steps, so
     * commands and screen reports go on inside it) until a message throws; the exception leaves
     * this call to its caller. The end of the run ends it too.
     */
    public static void loopNested() {
        Host host = running;
        // Counted before any step runs, so an exception thrown in this loop is rethrown to the app
        // instead of being handled.
        host.nested++;
        System.out.println("host: the app runs a nested message loop (level " + host.nested + ")");
        try {
            while (host.going()) {
                host.readCommands(host.commandFile);
                host.step();
            }
            // The loop ends here only because the run is over. Stopped unwinds through the app's
            // code to run() rather than returning as if a message had ended the loop.
            throw new Stopped();
        } finally {
            // The finally block lowers the depth even when step rethrows an app exception to the
            // loop's caller.
            host.nested--;
        }
    }

    /** Steps until the condition holds; false after the timeout. */
    public boolean waitFor(BooleanSupplier condition, long seconds) {
        // This local end is separate from run()'s deadline. With 0 seconds the method returns
        // false without stepping; otherwise the condition is tested after each step.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    public boolean waitForActivity(Class<? extends Activity> type, long seconds) {
        return waitFor(() -> type.isInstance(top()), seconds);
    }

    /** One host step: let the main looper run for a step of real time, follow activities, report changes. */
    public void step() {
        try {
            // An interrupt ends the run through quit instead of being passed up.
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            quit = true;
            return;
        }
        try {
            // Runs every message due within the next STEP_MS of the looper's clock, including
            // delayed ones whose time comes within that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        } catch (RuntimeException e) {
            // On a device an exception thrown by a message leaves the Looper.loop() that runs it:
            // inside a nested loop of the app that loop's caller gets it.
            if (nested > 0) throw e;
            appThrew(e);
        }
        try {
            // Activities are followed before report() so that the PNG shows the new top, and due
            // jobs run before it so that their effects can be drawn in the same step.
            followActivities();
            runJobs();
            // A command's effects are drawn once the looper has run them, at the next step.
            report();
            runCommand();
        } catch (RuntimeException e) {
            appThrew(e);
        }
    }

    private void appThrew(RuntimeException e) {
        // In strict mode the exception leaves step(), so it ends the test or the run.
        if (strict) throw e;
        System.out.println("host: the app threw " + e);
        e.printStackTrace(System.out);
    }

    private void followActivities() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        // Robolectric hands out started activities most recent first; inserting each at index 0
        // restores the order in which the app started them, so the last one started ends on top.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            started.add(0, next);
        }
        // Clears what is left of Robolectric's record of started activities, so the next step sees
        // only new starts.
        shadowOf(app).clearNextStartedActivities();
        for (ShadowActivity.IntentForResult next : started) {
            startScreen(next.intent, top(), next.requestCode);
        }
        // Started services are only logged and drained, so each is reported once.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("host: service started (not run by the host): " + service.getComponent());
        }
        // Walks from the top down, so removing index i leaves the lower indexes valid.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (!screen.activity.isFinishing() && !screen.activity.isDestroyed()) continue;
            // Only the top screen is still resumed; the screens below it were already paused and
            // stopped.
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            // A screen that is already destroyed gets no further lifecycle calls; it is only
            // removed from the stack.
            boolean alive = !screen.activity.isDestroyed();
            if (alive && wasTop) screen.controller.pause();
            // As on a device: the screen below comes back, gets the result, resumes; then the
            // finished one is stopped and destroyed.
            Screen below = wasTop && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
            if (below != null) below.controller.restart();
            // onActivityResult goes only to a caller that asked for a result (requestCode 0 or
            // more) and is not itself finishing, with the code and intent the finished screen set.
            if (screen.requestCode >= 0 && screen.caller != null && !screen.caller.isFinishing()) {
                ShadowActivity result = shadowOf(screen.activity);
                shadowOf(screen.caller).callOnActivityResult(screen.requestCode, result.getResultCode(), result.getResultIntent());
            }
            if (below != null) below.controller.resume();
            if (alive) screen.controller.stop().destroy();
        }
    }

    private void startScreen(Intent intent, Activity caller, int requestCode) {
        // Uses the explicit component first, otherwise resolves the intent. Only classes of this
        // app's package become screens; anything else, or a class that does not load or is not an
        // Activity, takes the other-app path.
        ComponentName component = intent.getComponent() != null ? intent.getComponent() : intent.resolveActivity(app.getPackageManager());
        Class<? extends Activity> type = null;
        try {
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            }
        } catch (ClassNotFoundException | ClassCastException e) {
            type = null;
        }
        // A permission request never becomes a screen; it is answered at once.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) && caller != null) {
            // The system's permission screen pauses the app while the user allows what it asks for.
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            // Every permission asked for is granted, and each one is reported granted: new int[n]
            // is all zeros, which equals PackageManager.PERMISSION_GRANTED.
            shadowOf(app).grantPermissions(names);
            System.out.println("host: permissions allowed: " + String.join(", ", names));
            Screen asking = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (asking != null && asking.activity == caller) asking.controller.pause();
            // The caller is paused around the callback only when it is the top screen, as the
            // system's permission dialog would cover it.
            caller.onRequestPermissionsResult(requestCode, names, new int[names.length]);
            if (asking != null && asking.activity == caller) asking.controller.resume();
            return;
        }
        if (type == null) {
            Screen asking = null;
            for (Screen screen : stack) {
                if (screen.activity == caller) asking = screen;
            }
            // No result was asked, or the caller is not on the stack: the intent goes to HostApps
            // and nothing waits for it.
            if (requestCode < 0 || asking == null) {
                System.out.println("host: intent for another app (no result asked): " + describe(intent));
                HostApps.handOver(app, intent);
                return;
            }
            // The other app covers the caller until the person answers for it (command "answer").
            Waiting other = new Waiting();
            other.intent = intent;
            other.caller = new Screen();
            other.caller.activity = caller;
            other.caller.controller = asking.controller;
            other.caller.requestCode = requestCode;
            // Only a caller that is the top screen is covered; a caller lower in the stack is
            // already stopped.
            other.covered = asking == stack.get(stack.size() - 1);
            waiting.add(other);
            // The caller is paused and stopped as if the other app's screen were now on top of it.
            if (other.covered) asking.controller.pause().stop();
            System.out.println("host: intent for another app waits for its answer (answer ok [URI] [KEY=VALUE...] | answer cancel): "
                    + describe(intent));
            return;
        }
        Screen previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        int flags = intent.getFlags();
        // An existing screen of the same class is reused when the intent has CLEAR_TOP or
        // REORDER_TO_FRONT, or when it has SINGLE_TOP and that screen is the current top. The
        // first match from the bottom wins.
        for (int i = 0; i < stack.size(); i++) {
            Screen existing = stack.get(i);
            boolean reuse = (flags & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0
                    || (existing == previous && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
            if (!reuse || existing.activity.getClass() != type) continue;
            // CLEAR_TOP removes every screen above the match. Only the previous top needs pausing,
            // screens already destroyed are just dropped, and the rest are stopped and destroyed.
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (stack.size() > i + 1) {
                    Screen above = stack.remove(stack.size() - 1);
                    // A destroyed screen gets no further lifecycle calls.
                    if (above.activity.isDestroyed()) continue;
                    if (above == previous) above.controller.pause();
                    above.controller.stop().destroy();
                }
            } else if (existing != previous) {
                previous.controller.pause();
                stack.remove(i);
                stack.add(existing);
            }
            // The new intent is delivered before the restart and resume, as Android calls
            // onNewIntent before the activity comes back to the front.
            existing.controller.newIntent(intent);
            if (existing != previous) {
                existing.controller.restart().resume();
                // The previous top may already be destroyed by the CLEAR_TOP branch above; only a
                // screen still alive is stopped.
                if (!previous.activity.isDestroyed()) previous.controller.stop();
            }
            return;
        }
        // Ordinary start: the old top is paused, the new screen is created and taken through
        // create, start and resume by setup(), and only then is the old top stopped, in Android's
        // order.
        if (previous != null) previous.controller.pause();
        Screen screen = new Screen();
        screen.caller = caller;
        screen.requestCode = requestCode;
        screen.controller = Robolectric.buildActivity(type, intent);
        stack.add(screen);
        screen.activity = screen.controller.get();
        screen.controller.setup();
        if (previous != null) previous.controller.stop();
    }

    /** The intent with its extras (nested intents too), as the person needs it to answer. */
    private static String describe(Intent intent) {
        // Extras are listed by sorted key so the output is stable. Arrays are printed element by
        // element, and nested intents are described in the same way.
        StringBuilder out = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            out.append(" extras {");
            for (String key : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                if (value instanceof Object[]) value = Arrays.deepToString((Object[]) value);
                if (value instanceof Intent) value = describe((Intent) value);
                out.append(' ').append(key).append('=').append(value);
            }
            out.append(" }");
        }
        return out.toString();
    }

    /**
     * The other app's answer to the last waiting intent: "ok [URI] [KEY=VALUE...]" or "cancel".
     * Values are strings; KEY=int:5, long:5, double:1.5, bool:true give those types.
     */
    private boolean answer(List<String> words) {
        // Returns true even on misuse, so the command is not retried; the printed message tells
        // the person what to type.
        if (waiting.isEmpty()) {
            System.out.println("host: no intent for another app waits for an answer");
            return true;
        }
        // Only "ok" and "cancel" are valid first words; anything else leaves the waiting intent in
        // place.
        if (words.isEmpty() || !(words.get(0).equals("ok") || words.get(0).equals("cancel"))) {
            System.out.println("host: answer ok [URI] [KEY=VALUE...] | answer cancel");
            return true;
        }
        // The most recent intent held is answered first.
        Waiting other = waiting.remove(waiting.size() - 1);
        int resultCode = words.get(0).equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // With no words after ok or cancel, data stays null and the caller gets a result with no
        // intent.
        Intent data = words.size() > 1 ? new Intent() : null;
        for (String word : words.subList(1, words.size())) {
            int at = word.indexOf('=');
            int colon = word.indexOf(':');
            if (at < 0 || (colon >= 0 && colon < at)) {
                data.setData(Uri.parse(word));
                data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                continue;
            }
            String key = word.substring(0, at);
            String value = word.substring(at + 1);
            // For example, amount=int:500 puts the int 500 and amount=500 puts the string "500". A
            // bad number throws NumberFormatException, which reaches step's catch.
            if (value.startsWith("int:")) data.putExtra(key, Integer.parseInt(value.substring(4)));
            else if (value.startsWith("long:")) data.putExtra(key, Long.parseLong(value.substring(5)));
            else if (value.startsWith("double:")) data.putExtra(key, Double.parseDouble(value.substring(7)));
            else if (value.startsWith("bool:")) data.putExtra(key, Boolean.parseBoolean(value.substring(5)));
            else data.putExtra(key, value);
        }
        Screen caller = other.caller;
        System.out.println("host: the other app answers " + (resultCode == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                + (data == null ? "" : " " + describe(data)) + " to " + caller.activity.getClass().getSimpleName());
        // As on a device: the caller comes back, gets the result, resumes.
        boolean covered = other.covered && !caller.activity.isDestroyed() && !caller.activity.isFinishing();
        if (covered) caller.controller.restart();
        // A caller that is not covered but still exists gets the result too; only a destroyed one
        // does not.
        if (!caller.activity.isDestroyed()) shadowOf(caller.activity).callOnActivityResult(caller.requestCode, resultCode, data);
        if (covered) caller.controller.resume();
        return true;
    }

    /**
     * Another app opens a link (ACTION_VIEW of the URI, NEW_TASK and SINGLE_TOP), e.g. a payment
     * app's return link into this app.
     */
    private boolean open(String uri) {
        // The intent is marked BROWSABLE, so only activities declared to take links from outside
        // resolve it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        // Links that resolve to another package, or to nothing, are only reported.
        if (resolved == null || !resolved.activityInfo.packageName.equals(app.getPackageName())) {
            System.out.println("host: no activity of the app takes " + uri);
            return true;
        }
        intent.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        // As a payment app returns to the screen that handed over: that screen, if on top, gets
        // the link by onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With NEW_TASK and SINGLE_TOP, startScreen hands the link to the top screen by
        // onNewIntent when that screen is of the resolved class, and otherwise starts a new screen
        // with no caller and no result.
        startScreen(intent, null, -1);
        return true;
    }

    // ---- scheduled jobs ------------------------------------------------------------------

    /**
     * The JobScheduler's pending jobs, as Android runs them: once the minimum latency has passed
     * and the network a job needs is there, its JobService (declared in the manifest) is created
     * and bound, and onStartJob runs; a one-off job leaves the pending list.
     */
    private void runJobs() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // With no JobScheduler service nothing is run.
        if (scheduler == null) return;
        long now = SystemClock.elapsedRealtime();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            Long seenAt = jobsSeenAt.get(job.getId());
            // A job that is seen for the first time only gets its start time and runs on a later
            // step. For example, a min latency of 5000 ms first seen at 1000 ms runs at the first
            // step with an elapsed realtime of 6000 or more.
            if (seenAt == null) {
                jobsSeenAt.put(job.getId(), now);
                continue;
            }
            // A periodic job waits its interval each time; a one-off job waits its minimum latency
            // once.
            long wait = job.isPeriodic() ? job.getIntervalMillis() : job.getMinLatencyMillis();
            if (now - seenAt < wait) continue;
            // Any network type that a job requires is met by any connected active network; metered
            // or unmetered is not told apart.
            if (job.getNetworkType() != JobInfo.NETWORK_TYPE_NONE) {
                ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo active = network == null ? null : network.getActiveNetworkInfo();
                if (active == null || !active.isConnected()) continue;
            }
            // The time is reset on each start, so a periodic job waits a full interval again.
            jobsSeenAt.put(job.getId(), now);
            // A one-off job is cancelled before it starts, so it cannot run twice even if
            // onStartJob schedules more work.
            if (!job.isPeriodic()) scheduler.cancel(job.getId());
            startJob(job);
        }
        // Drops the records of jobs that are no longer pending, so a job rescheduled with the same
        // id starts its wait anew.
        jobsSeenAt.keySet().removeIf(id -> scheduler.getPendingJob(id) == null);
    }

    private void startJob(JobInfo job) {
        ComponentName component = job.getService();
        try {
            // A job whose service is not declared in the manifest is skipped with a message, as
            // the platform would not run it.
            app.getPackageManager().getServiceInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            System.out.println("host: scheduled job " + job.getId() + " names a service the manifest lacks: " + component);
            return;
        }
        try {
            Class<? extends JobService> type = Class.forName(component.getClassName()).asSubclass(JobService.class);
            // create() runs the service's onCreate before it is bound and started.
            JobService service = Robolectric.buildService(type).create().get();
            service.onBind(new Intent().setComponent(component));
            // The parameters object is built by reflection from the first public constructor of
            // JobParameters, with arguments chosen by parameter type.
            JobParameters parameters = (JobParameters) JobParameters.class.getConstructors()[0].newInstance(
                    jobParametersArguments(JobParameters.class.getConstructors()[0].getParameterTypes(), job));
            // The return value is only logged; the host keeps no record of whether the job is
            // still working.
            boolean goesOn = service.onStartJob(parameters);
            System.out.println("host: scheduled job " + job.getId() + " started: " + type.getSimpleName() + ".onStartJob -> " + goesOn);
        } catch (ReflectiveOperationException | ClassCastException e) {
            System.out.println("host: cannot start scheduled job " + job.getId() + " (" + component + "): " + e);
        }
    }

    /** JobParameters(callback, namespace, jobId, extras, transientExtras, ...): the job's id and extras, nothing else. */
    private static Object[] jobParametersArguments(Class<?>[] types, JobInfo job) {
        // Each int gets 0, each boolean false, the PersistableBundle the job's extras and the
        // Bundle its transient extras; any other type gets null.
        Object[] arguments = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) arguments[i] = 0;
            else if (types[i] == boolean.class) arguments[i] = false;
            else if (types[i] == PersistableBundle.class) arguments[i] = job.getExtras();
            else if (types[i] == Bundle.class) arguments[i] = job.getTransientExtras();
        }
        // The first int parameter then gets the job id, which follows the argument order given in
        // the doc comment above.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                arguments[i] = job.getId();
                break;
            }
        }
        return arguments;
    }

    // ---- windows, input and screens -------------------------------------------------------

    /** The top activity's showing dialogs (last shown first), then its window. */
    private List<View> windows() {
        // The order is the last dialog shown first and the activity's window last; savePng and
        // report rely on the activity being the last entry.
        List<View> windows = new ArrayList<>();
        Activity top = top();
        if (top == null) return windows;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            View decor = dialog.getWindow().getDecorView();
            // Only showing dialogs owned by the top activity are taken, each decor view once.
            if (dialog.isShowing() && ownerOf(dialog) == top && !windows.contains(decor)) {
                windows.add(decor);
            }
        }
        windows.add(top.getWindow().getDecorView());
        return windows;
    }

    private static Activity ownerOf(Dialog dialog) {
        Context context = dialog.getContext();
        // A dialog's context is often a wrapper around the activity, so wrappers are peeled off
        // until an Activity or a plain context is reached.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    public boolean tap(String target) {
        View view = find(target);
        // If the view is not shown, the tap tries a spinner item with that text, then scrolls a
        // list towards it. scrollTowards always returns false, so the command stays queued and
        // finds the view at a later step.
        if (view == null) return pickSpinnerItem(target) || scrollTowards(target);
        bringOnScreen(view);
        View clickable = view;
        // Climbs to the nearest clickable ancestor, but stops below an AdapterView, because rows
        // are clicked through their list.
        while (!clickable.isClickable() && clickable.getParent() instanceof View && !(clickable.getParent() instanceof AdapterView)) {
            clickable = (View) clickable.getParent();
        }
        // A row with nothing clickable in it is clicked as a list item at its position, which
        // fires the list's item-click listener.
        if (!clickable.isClickable() && clickable.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) clickable.getParent();
            int position = list.getPositionForView(clickable);
            list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
        } else {
            (clickable.isClickable() ? clickable : view).performClick();
        }
        return true;
    }

    /**
     * A person picks an item of a drop-down list by its text: the first shown Spinner of the top
     * windows whose adapter holds an item with that text (or id name) is opened, and the item is
     * picked as Android's drop-down does on a touch (setSelection, performItemClick, dismiss).
     */
    private boolean pickSpinnerItem(String target) {
        for (View window : windows()) {
            List<View> spinners = new ArrayList<>();
            collectSpinners(window, spinners);
            for (View view : spinners) {
                Spinner spinner = (Spinner) view;
                Adapter adapter = spinner.getAdapter();
                if (adapter == null) continue;
                for (int position = 0; position < adapter.getCount(); position++) {
                    // A fresh item view is built for each position only to test its text; it is
                    // never attached to the screen.
                    View item = adapter.getView(position, null, spinner);
                    if (item == null || !holds(item, target)) continue;
                    bringOnScreen(spinner);
                    // Opens, selects, item-clicks and then dismisses, in the order a touch on the
                    // drop-down produces, so that both the selection and the item-click listeners
                    // run.
                    spinner.performClick();
                    spinner.setSelection(position);
                    spinner.performItemClick(item, position, adapter.getItemId(position));
                    closeDropDown(spinner);
                    System.out.println("host: picked item " + position + " of " + idName(spinner, "spinner"));
                    return true;
                }
            }
        }
        return false;
    }

    private static void collectSpinners(View view, List<View> out) {
        // A hidden subtree is not searched, so a spinner in a hidden part of the layout is never
        // picked.
        if (!view.isShown()) return;
        if (view instanceof Spinner) out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectSpinners(group.getChildAt(i), out);
        }
    }

    /** The Spinner's open drop-down (its private popup, a list window or a dialog) is dismissed once an item is picked. */
    private static void closeDropDown(Spinner spinner) {
        try {
            // Reads Spinner's private mPopup field by reflection; a failure is only logged,
            // because the item is already picked.
            Field field = Spinner.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            Object popup = field.get(spinner);
            if (popup == null) return;
            Method dismiss = popup.getClass().getMethod("dismiss");
            dismiss.setAccessible(true);
            dismiss.invoke(popup);
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.out.println("host: cannot close the drop-down of the spinner: " + e);
        }
    }

    /**
     * Types the text into the field found by id name or hint; "*" takes the focused field (or, with
     * none focused, the first field of the top window).
     */
    public boolean type(String field, String text) {
        // "*" never scrolls. A name not found scrolls towards the field and returns false, so the
        // command is retried.
        View view = field.equals("*") ? focusedField() : find(field);
        if (view == null && !field.equals("*")) return scrollTowards(field);
        if (!(view instanceof EditText)) return false;
        bringOnScreen(view);
        // Focus comes first, so a later "type *" finds this same field.
        view.requestFocus();
        ((EditText) view).setText(text);
        return true;
    }

    private View focusedField() {
        List<View> windows = windows();
        if (windows.isEmpty()) return null;
        // windows().get(0) is the topmost dialog when one shows, otherwise the activity's window.
        View focused = windows.get(0).findFocus();
        if (focused instanceof EditText && focused.isShown()) return focused;
        return firstField(windows.get(0));
    }

    private static View firstField(View view) {
        if (!view.isShown()) return null;
        // Disabled fields are skipped, so "type *" lands on the first field that accepts text.
        if (view instanceof EditText && view.isEnabled()) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = firstField(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Scrolls a scroll view so that the view is on screen, as a person does before touching it. */
    private static void bringOnScreen(View view) {
        Rect visible = new Rect();
        // Returns early when the view is laid out and fully visible, that is, when its visible
        // rectangle is as tall as the view. Otherwise it asks its parents to scroll its whole area
        // into view at once.
        if (view.getWidth() > 0 && view.getGlobalVisibleRect(visible) && visible.height() == view.getHeight()) return;
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
    }

    /**
     * A person scrolls a list to the item they look for: the first list of the top windows whose
     * adapter holds an item with that text (or id name) is scrolled to it. The view is looked for
     * again at the next step, once the list has laid the item out. False: nothing scrolled.
     */
    private boolean scrollTowards(String target) {
        for (View window : windows()) {
            List<View> lists = new ArrayList<>();
            collectLists(window, lists);
            for (View list : lists) {
                if (list instanceof AbsListView) {
                    AbsListView adapterView = (AbsListView) list;
                    Adapter adapter = adapterView.getAdapter();
                    if (adapter == null) continue;
                    for (int position = 0; position < adapter.getCount(); position++) {
                        // Positions already on screen are skipped, because their views were
                        // already searched by find().
                        if (position >= adapterView.getFirstVisiblePosition() && position <= adapterView.getLastVisiblePosition()) continue;
                        View item = adapter.getView(position, null, adapterView);
                        if (item == null || !holds(item, target)) continue;
                        adapterView.setSelection(position);
                        System.out.println("host: scrolled " + idName(list, "list") + " to item " + position);
                        // The result is false even after scrolling, so the command is retried and
                        // finds the laid-out view at the next step.
                        return false;
                    }
                } else if (list instanceof RecyclerView) {
                    RecyclerView recycler = (RecyclerView) list;
                    @SuppressWarnings("unchecked")
                    RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) recycler.getAdapter();
                    if (adapter == null) continue;
                    for (int position = 0; position < adapter.getItemCount(); position++) {
                        // Items that already have a bound holder are on screen and skipped. Each
                        // other item gets a throwaway holder, created and bound only to test its
                        // text.
                        if (recycler.findViewHolderForAdapterPosition(position) != null) continue;
                        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
                        adapter.bindViewHolder(holder, position);
                        // The throwaway holder is never attached to the list; once the list is
                        // scrolled, the real row is laid out and found at the next step.
                        if (!holds(holder.itemView, target)) continue;
                        recycler.scrollToPosition(position);
                        System.out.println("host: scrolled " + idName(list, "list") + " to item " + position);
                        return false;
                    }
                }
            }
        }
        return false;
    }

    private static void collectLists(View view, List<View> out) {
        if (!view.isShown()) return;
        if (view instanceof AbsListView || view instanceof RecyclerView) out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectLists(group.getChildAt(i), out);
        }
    }

    /** An item view (not on screen) holds a visible view with that id name, text, start of text or hint. */
    private boolean holds(View view, String target) {
        // A view that is not VISIBLE hides its whole subtree, so neither it nor its children
        // count.
        if (view.getVisibility() != View.VISIBLE) return false;
        // All four match passes are tried on each view before its children, unlike find(), which
        // runs one pass over everything before the next.
        if (matches(view, target, 0) || matches(view, target, 1) || matches(view, target, 2) || matches(view, target, 3)) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (holds(group.getChildAt(i), target)) return true;
            }
        }
        return false;
    }

    private String idName(View view, String otherwise) {
        String name = idName(view);
        return name.isEmpty() ? otherwise : name;
    }

    /**
     * A shown view of the top windows: one the app registered under that demo-target key
     * (DemoTargetRegistry, e.g. article:102, control:total), else one whose id name, text or start
     * of text is the target, else a field whose hint starts with it.
     */
    public View find(String target) {
        List<View> windows = windows();
        // A view registered under a demo-target key wins, but only if its root is one of the top
        // windows, so a registered view on a covered screen is ignored.
        View registered = DemoTargetRegistry.findShown(target);
        if (registered != null && windows.contains(registered.getRootView())) return registered;
        // The passes go in order across all windows: an exact id name in any window beats a text
        // match in the top dialog. For example, target ok finds a view with id ok before a button
        // labelled OK.
        for (int pass = 0; pass < 4; pass++) {
            for (View window : windows) {
                View found = find(window, target, pass);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View find(View view, String target, int pass) {
        if (!view.isShown()) return null;
        if (matches(view, target, pass)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), target, pass);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Pass 0: id name; 1: text; 2: start of text; 3: a field's hint (or its start). */
    private boolean matches(View view, String target, int pass) {
        // Pass 0 compares the id name exactly, with case; passes 1 to 3 compare lower-cased,
        // trimmed text.
        if (pass == 0) return target.equals(idName(view));
        if (!(view instanceof TextView)) return false;
        String wanted = target.toLowerCase();
        if (pass == 3) {
            CharSequence hint = ((TextView) view).getHint();
            return view instanceof EditText && hint != null && hint.toString().trim().toLowerCase().startsWith(wanted);
        }
        String text = ((TextView) view).getText().toString().trim().toLowerCase();
        // For example, target tot misses "Total" in pass 1 but matches it in pass 2.
        return pass == 1 ? text.equals(wanted) : text.startsWith(wanted);
    }

    private String idName(View view) {
        // Views with no id have no id name and never match in pass 0.
        if (view.getId() == View.NO_ID) return "";
        try {
            // An id with no resource entry, such as one generated at run time, counts as having no
            // name.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    private void labels(View view, List<String> out) {
        // At most 16 labels are collected, so the screen signature stays short.
        if (!view.isShown() || out.size() >= 16) return;
        // Only text that a person can tap is collected: TextViews under a clickable view or in a
        // list row, but not the contents of fields.
        if (view instanceof TextView && !(view instanceof EditText) && hasClickableAncestor(view)) {
            String text = ((TextView) view).getText().toString().trim().replace('\n', ' ');
            if (!text.isEmpty() && !out.contains(text)) out.add(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) labels(group.getChildAt(i), out);
        }
    }

    private boolean hasClickableAncestor(View view) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            // A view counts as tappable when it or any ancestor is clickable, or when it sits
            // directly in an AdapterView as a row.
            if (((View) v).isClickable() || ((View) v).getParent() instanceof AdapterView) return true;
        }
        return false;
    }

    private void report() {
        // Each rise in the toast count prints only the latest toast's text, so several toasts
        // within one step show as one.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("host: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        List<View> windows = windows();
        if (windows.isEmpty()) return;
        // The signature is the top activity's class, the names of its showing dialogs and the
        // labels of its topmost window; any change in these counts as a new screen.
        StringBuilder now = new StringBuilder(top().getClass().getSimpleName());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            String name = " + " + dialog.getClass().getSimpleName();
            // Each dialog class name is added once, even if several dialogs of that class show.
            if (dialog.isShowing() && windows.contains(dialog.getWindow().getDecorView()) && now.indexOf(name) < 0) {
                now.append(name);
            }
        }
        List<String> labels = new ArrayList<>();
        // Labels come only from the topmost window, so a dialog's buttons, not the screen behind
        // it, define the signature.
        labels(windows.get(0), labels);
        now.append("  ").append(labels);
        if (now.toString().equals(signature)) return;
        signature = now.toString();
        changes++;
        // For example, the third change with MainSellScreen on top is saved as
        // 003-MainSellScreen.png.
        File png = new File(screens, String.format("%03d-%s.png", changes, top().getClass().getSimpleName()));
        System.out.printf("[%6s s] screen %d: %s -> %s%n", elapsed(), changes, signature, png.getPath());
        savePng(windows, png);
    }

    /** Draws the top activity and its dialogs (centred, over a dimmed background) into a PNG. */
    public void savePng(List<View> windows, File png) {
        DisplayMetrics display = app.getResources().getDisplayMetrics();
        int width = display.widthPixels;
        int height = display.heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Windows are drawn bottom up: the activity first, as the last entry, then each dialog
        // over it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View root = windows.get(i);
            boolean activity = i == windows.size() - 1;
            // The activity is always measured to the exact display size. A dialog is measured only
            // when it has never been laid out, with AT_MOST so that it wraps its content.
            if (activity || root.getWidth() == 0) {
                int mode = activity ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
                root.measure(View.MeasureSpec.makeMeasureSpec(width, mode), View.MeasureSpec.makeMeasureSpec(height, mode));
                root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            }
            // A state change (a ticked box) animates its drawable: the PNG shows where it ends.
            root.jumpDrawablesToCurrentState();
            canvas.save();
            if (!activity) {
                // A layer of semi-transparent black is drawn before each dialog, so a second
                // dialog darkens what lies under it again.
                canvas.drawColor(0x66000000);
                // Centres the dialog by half the free space; for example, an 800 px dialog on a
                // 1080 px display is moved 140 px to the right.
                canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
            }
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            System.out.println("host: cannot write " + png + ": " + e);
        }
    }

    // ---- commands --------------------------------------------------------------------------

    public void command(String line) {
        // Blank lines are ignored, and the others are trimmed before they are queued.
        if (!line.trim().isEmpty()) commands.add(line.trim());
    }

    private void readCommands(File file) {
        // Nothing is read when the file is missing or has not grown since the last read.
        if (file == null || !file.exists() || file.length() <= commandFileOffset) return;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) (file.length() - commandFileOffset)];
            in.seek(commandFileOffset);
            in.readFully(bytes);
            String text = new String(bytes, StandardCharsets.UTF_8);
            // Only complete lines, up to the last newline, are taken; a partial last line waits in
            // the file. For example, "tap OK\ntap Ca" queues "tap OK" and leaves "tap Ca" until
            // its newline arrives.
            int end = text.lastIndexOf('\n') + 1;
            commandFileOffset += text.substring(0, end).getBytes(StandardCharsets.UTF_8).length;
            // Empty pieces of the split, such as blank lines, are dropped by command().
            for (String line : text.substring(0, end).split("\n")) command(line);
        } catch (IOException e) {
            System.out.println("host: cannot read " + file + ": " + e);
        }
    }

    /**
     * Runs the next command; a tap or type whose view is not shown yet is retried for a while. The
     * command leaves the queue while it runs: a nested loop of the app that it starts (a blocking
     * question) runs the commands after it.
     */
    private void runCommand() {
        // Only one command runs per step, so a queue of commands is spread over several steps.
        String line = commands.poll();
        if (line == null) return;
        // A retried command keeps the time of its first attempt, so the 30 s limit counts from
        // then.
        long since = commandSince == 0 ? System.currentTimeMillis() : commandSince;
        commandSince = 0;
        // Only the first word is used to choose the command; each case takes its arguments from
        // the line itself.
        String[] words = line.split("\\s+", 3);
        boolean done;
        switch (words[0]) {
            case "tap":
                done = tap(line.substring(4).trim());
                break;
            case "type": {
                // The first word is the field and the rest is the text; for example, type input_x
                // "a b" gives the field input_x and the text a b.
                List<String> field = words(line.substring(4).trim(), 1);
                done = field.size() == 2 && type(field.get(0), field.get(1));
                break;
            }
            case "answer":
                done = answer(words(line.substring(6).trim(), Integer.MAX_VALUE));
                break;
            case "open":
                done = open(line.substring(4).trim());
                break;
            case "reply":
                done = HostApps.reply(line.substring(5).trim());
                break;
            case "back":
                top().onBackPressed();
                done = true;
                break;
            case "shot":
                // Clearing the signature makes the next report() save a PNG even when nothing has
                // changed.
                signature = "";
                done = true;
                break;
            case "quit":
                quit = true;
                done = true;
                break;
            case "bluetooth":
            case "usb":
            case "nfc":
                done = devices.command(line);
                break;
            default:
                System.out.println("host: unknown command \"" + line + "\" (tap TEXT_OR_ID, type ID_OR_HINT TEXT, type * TEXT,"
                        + " answer ok [URI] [KEY=VALUE...], answer cancel, open URI, bluetooth ADDRESS NAME, usb VID:PID NAME, nfc UID, back, shot, quit)");
                done = true;
        }
        // A command that is not done within 30 s is dropped with a note; otherwise it goes back to
        // the front of the queue with its first start time.
        boolean expired = System.currentTimeMillis() - since > COMMAND_WAIT_MS;
        if (done || expired) {
            System.out.println("host: " + line + (done ? "" : "  (not found on screen)"));
        } else {
            // addFirst keeps it ahead of newer commands, so commands still run in the order given.
            commands.addFirst(line);
            commandSince = since;
        }
    }

    /**
     * Splits at spaces; a word in double quotes may hold spaces. After the given number of words
     * the rest of the line is one last word as typed (without the quotes around it, if any).
     */
    private static List<String> words(String text, int limit) {
        List<String> words = new ArrayList<>();
        int at = 0;
        while (at < text.length()) {
            if (Character.isWhitespace(text.charAt(at))) {
                at++;
                continue;
            }
            // Once the limit is reached, the rest of the line becomes one word. For example, with
            // limit 1, "f hello world" gives f and hello world.
            if (words.size() == limit) {
                String rest = text.substring(at).trim();
                boolean quoted = rest.length() >= 2 && rest.startsWith("\"") && rest.endsWith("\"");
                words.add(quoted ? rest.substring(1, rest.length() - 1) : rest);
                break;
            }
            // A quote with no closing quote is not treated as a quote; the word is read up to the
            // next space, quote mark included.
            int close = text.charAt(at) == '"' ? text.indexOf('"', at + 1) : -1;
            if (close > at) {
                words.add(text.substring(at + 1, close));
                at = close + 1;
            } else {
                int space = at;
                while (space < text.length() && !Character.isWhitespace(text.charAt(space))) space++;
                words.add(text.substring(at, space));
                at = space;
            }
        }
        return words;
    }

    private String elapsed() {
        return String.format("%.1f", (System.currentTimeMillis() - startedAt) / 1000.0);
    }
}
