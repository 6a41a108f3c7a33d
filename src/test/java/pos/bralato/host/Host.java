package pos.bralato.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pos.bralato.testcontrol.DemoTargetRegistry;

/**
 * The host's part for running the app under Robolectric: it starts the manifest's launcher
 * activity, follows the activities the app starts and finishes (results go back to the caller),
 * keeps the main looper running in step with real time, prints each screen change and saves a PNG
 * of the screen on each change. Input comes as commands: tap TEXT_OR_ID, type ID TEXT, back, shot,
 * quit.
 */
public class Host {
    private static final long STEP_MS = 40;
    private static final long COMMAND_WAIT_MS = 30000;

    private static class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        Activity caller;
        int requestCode;
    }

    private final List<Screen> stack = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final File screens;
    private final boolean strict;
    private final long startedAt = System.currentTimeMillis();
    private final ArrayDeque<String> commands = new ArrayDeque<>();
    private long commandSince;
    private long commandFileOffset;
    private String signature = "";
    private int changes;
    private int toasts;
    private boolean quit;
    private final HostDevices devices;

    /** strict: exceptions of the app end the run (tests); otherwise they are printed (interactive runs). */
    public Host(File screens, boolean strict) {
        this.screens = screens;
        this.strict = strict;
        screens.mkdirs();
        devices = new HostDevices(app, screens.getAbsoluteFile().getParentFile());
    }

    /** Writes "key=value;key=value" into the app's default preferences; true/false are stored as booleans. */
    public void setPreferences(String spec) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String pair : spec.split(";")) {
            int at = pair.indexOf('=');
            if (at <= 0) continue;
            String key = pair.substring(0, at).trim();
            // The licence is what the server delivered: the host never sets it.
            if (key.equals("expireDate") || key.equals("cur_key_mode")) continue;
            String value = pair.substring(at + 1).trim();
            if (value.equals("true") || value.equals("false")) {
                editor.putBoolean(key, Boolean.parseBoolean(value));
            } else {
                editor.putString(key, value);
            }
        }
        editor.commit();
    }

    public void launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        startScreen(launcher, null, -1);
        step();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity;
    }

    /** Runs until quit is asked, the stop file appears, the app closes or the time ends (0: no limit). */
    public void run(long seconds, File stopFile, File commandFile) {
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        while (!quit && !stack.isEmpty() && System.currentTimeMillis() < end && !stopFile.exists()) {
            readCommands(commandFile);
            step();
        }
        System.out.println("host: stopped after " + elapsed() + " s");
    }

    /** Steps until the condition holds; false after the timeout. */
    public boolean waitFor(BooleanSupplier condition, long seconds) {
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
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            followActivities();
            runCommand();
            report();
        } catch (InterruptedException e) {
            quit = true;
        } catch (RuntimeException e) {
            if (strict) throw e;
            System.out.println("host: the app threw " + e);
            e.printStackTrace(System.out);
        }
    }

    private void followActivities() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            started.add(0, next);
        }
        shadowOf(app).clearNextStartedActivities();
        for (ShadowActivity.IntentForResult next : started) {
            startScreen(next.intent, top(), next.requestCode);
        }
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("host: service started (not run by the host): " + service.getComponent());
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            if (!screen.activity.isFinishing() && !screen.activity.isDestroyed()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            boolean alive = !screen.activity.isDestroyed();
            if (alive && wasTop) screen.controller.pause();
            // As on a device: the screen below comes back, gets the result, resumes; then the
            // finished one is stopped and destroyed.
            Screen below = wasTop && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
            if (below != null) below.controller.restart();
            if (screen.requestCode >= 0 && screen.caller != null && !screen.caller.isFinishing()) {
                ShadowActivity result = shadowOf(screen.activity);
                shadowOf(screen.caller).callOnActivityResult(screen.requestCode, result.getResultCode(), result.getResultIntent());
            }
            if (below != null) below.controller.resume();
            if (alive) screen.controller.stop().destroy();
        }
    }

    private void startScreen(Intent intent, Activity caller, int requestCode) {
        ComponentName component = intent.getComponent() != null ? intent.getComponent() : intent.resolveActivity(app.getPackageManager());
        Class<? extends Activity> type = null;
        try {
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            }
        } catch (ClassNotFoundException | ClassCastException e) {
            type = null;
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) && caller != null) {
            // The system's permission screen pauses the app while the user allows what it asks for.
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            shadowOf(app).grantPermissions(names);
            System.out.println("host: permissions allowed: " + String.join(", ", names));
            Screen asking = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (asking != null && asking.activity == caller) asking.controller.pause();
            caller.onRequestPermissionsResult(requestCode, names, new int[names.length]);
            if (asking != null && asking.activity == caller) asking.controller.resume();
            return;
        }
        if (type == null) {
            System.out.println("host: intent for another app, not followed: " + intent);
            if (caller != null && requestCode >= 0) shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            return;
        }
        Screen previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        int flags = intent.getFlags();
        for (int i = 0; i < stack.size(); i++) {
            Screen existing = stack.get(i);
            boolean reuse = (flags & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0
                    || (existing == previous && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
            if (!reuse || existing.activity.getClass() != type) continue;
            if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                while (stack.size() > i + 1) {
                    Screen above = stack.remove(stack.size() - 1);
                    if (above.activity.isDestroyed()) continue;
                    if (above == previous) above.controller.pause();
                    above.controller.stop().destroy();
                }
            } else if (existing != previous) {
                previous.controller.pause();
                stack.remove(i);
                stack.add(existing);
            }
            existing.controller.newIntent(intent);
            if (existing != previous) {
                existing.controller.restart().resume();
                if (!previous.activity.isDestroyed()) previous.controller.stop();
            }
            return;
        }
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

    // ---- windows, input and screens -------------------------------------------------------

    /** The top activity's showing dialogs (last shown first), then its window. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        Activity top = top();
        if (top == null) return windows;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            View decor = dialog.getWindow().getDecorView();
            if (dialog.isShowing() && ownerOf(dialog) == top && !windows.contains(decor)) {
                windows.add(decor);
            }
        }
        windows.add(top.getWindow().getDecorView());
        return windows;
    }

    private static Activity ownerOf(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    public boolean tap(String target) {
        View view = find(target);
        if (view == null) return false;
        View clickable = view;
        while (!clickable.isClickable() && clickable.getParent() instanceof View && !(clickable.getParent() instanceof AdapterView)) {
            clickable = (View) clickable.getParent();
        }
        if (!clickable.isClickable() && clickable.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) clickable.getParent();
            int position = list.getPositionForView(clickable);
            list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
        } else {
            (clickable.isClickable() ? clickable : view).performClick();
        }
        return true;
    }

    public boolean type(String id, String text) {
        View view = find(id);
        if (!(view instanceof EditText)) return false;
        ((EditText) view).setText(text);
        return true;
    }

    /**
     * A shown view of the top windows: one the app registered under that demo-target key
     * (DemoTargetRegistry, e.g. article:102, control:total), else one whose id name, text or start
     * of text is the target.
     */
    public View find(String target) {
        List<View> windows = windows();
        View registered = DemoTargetRegistry.findShown(target);
        if (registered != null && windows.contains(registered.getRootView())) return registered;
        for (int pass = 0; pass < 3; pass++) {
            for (View window : windows) {
                View found = find(window, target, pass);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View find(View view, String target, int pass) {
        if (!view.isShown()) return null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString().trim().toLowerCase() : null;
        if (pass == 0 ? target.equals(idName(view))
                : text != null && (pass == 1 ? text.equals(target.toLowerCase()) : text.startsWith(target.toLowerCase()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), target, pass);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID) return "";
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    private void labels(View view, List<String> out) {
        if (!view.isShown() || out.size() >= 16) return;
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
            if (((View) v).isClickable() || ((View) v).getParent() instanceof AdapterView) return true;
        }
        return false;
    }

    private void report() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("host: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        List<View> windows = windows();
        if (windows.isEmpty()) return;
        StringBuilder now = new StringBuilder(top().getClass().getSimpleName());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            String name = " + " + dialog.getClass().getSimpleName();
            if (dialog.isShowing() && windows.contains(dialog.getWindow().getDecorView()) && now.indexOf(name) < 0) {
                now.append(name);
            }
        }
        List<String> labels = new ArrayList<>();
        labels(windows.get(0), labels);
        now.append("  ").append(labels);
        if (now.toString().equals(signature)) return;
        signature = now.toString();
        changes++;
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
        for (int i = windows.size() - 1; i >= 0; i--) {
            View root = windows.get(i);
            boolean activity = i == windows.size() - 1;
            if (activity || root.getWidth() == 0) {
                int mode = activity ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
                root.measure(View.MeasureSpec.makeMeasureSpec(width, mode), View.MeasureSpec.makeMeasureSpec(height, mode));
                root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            }
            canvas.save();
            if (!activity) {
                canvas.drawColor(0x66000000);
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
        if (!line.trim().isEmpty()) commands.add(line.trim());
    }

    private void readCommands(File file) {
        if (file == null || !file.exists() || file.length() <= commandFileOffset) return;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) (file.length() - commandFileOffset)];
            in.seek(commandFileOffset);
            in.readFully(bytes);
            String text = new String(bytes, StandardCharsets.UTF_8);
            int end = text.lastIndexOf('\n') + 1;
            commandFileOffset += text.substring(0, end).getBytes(StandardCharsets.UTF_8).length;
            for (String line : text.substring(0, end).split("\n")) command(line);
        } catch (IOException e) {
            System.out.println("host: cannot read " + file + ": " + e);
        }
    }

    /** Runs the next command; a tap or type whose view is not shown yet is retried for a while. */
    private void runCommand() {
        String line = commands.peek();
        if (line == null) return;
        if (commandSince == 0) commandSince = System.currentTimeMillis();
        String[] words = line.split("\\s+", 3);
        boolean done;
        switch (words[0]) {
            case "tap":
                done = tap(line.substring(4).trim());
                break;
            case "type":
                done = words.length == 3 && type(words[1], words[2]);
                break;
            case "back":
                top().onBackPressed();
                done = true;
                break;
            case "shot":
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
                System.out.println("host: unknown command \"" + line + "\" (tap TEXT_OR_ID, type ID TEXT, back, shot, quit)");
                done = true;
        }
        boolean expired = System.currentTimeMillis() - commandSince > COMMAND_WAIT_MS;
        if (done || expired) {
            System.out.println("host: " + line + (done ? "" : "  (not found on screen)"));
            commands.poll();
            commandSince = 0;
        }
    }

    private String elapsed() {
        return String.format("%.1f", (System.currentTimeMillis() - startedAt) / 1000.0);
    }
}
