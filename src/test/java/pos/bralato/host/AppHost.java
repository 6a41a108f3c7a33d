/*
 * Starts the app under HostRunner for a session that a person watches and drives, with the
 * settings taken from system properties. The steps run in order: device qualifiers are set first,
 * preferences and other apps are put in place before the launch, and run() then loops until a quit
 * command, the stop file, an empty activity stack or the time limit. Screens go to dir/screens,
 * and commands are read from dir/commands as lines are appended to it.
 */
package pos.bralato.host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app under Robolectric for a person to watch and drive (not part of the test suite; see
 * README "Start the program" and stubs/run-app.sh). System properties: host.dir (screens/, the
 * commands file and the stop file), host.seconds (0: until stopped), host.prefs (settings written
 * before the start, "key=value;..."), host.apps (other apps present on the device, package names
 * separated by commas), host.qualifiers (Robolectric device qualifiers). HostRunner gives
 * the app's nested Looper.loop() calls their device behaviour.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostDevices.HostBluetoothDevice.class, HostDevices.HostBluetoothSocket.class, HostDevices.HostUsbManager.class, HostDevices.HostUsbDeviceConnection.class,
        HostDevices.HostPrintManager.class, HostDevices.HostWebView.class, HostDevices.HostTagTechnology.class})
public class AppHost {
    @Test
    public void run() {
        File dir = new File(System.getProperty("host.dir", "target/host"));
        String qualifiers = System.getProperty("host.qualifiers", "");
        // An empty qualifier string keeps the device configuration that the runner already set.
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        // strict is false, so exceptions thrown by the app are printed and the session goes on.
        Host host = new Host(new File(dir, "screens"), false);
        host.setPreferences(System.getProperty("host.prefs", ""));
        host.installApps(System.getProperty("host.apps", ""));
        System.out.println("host: screens in " + new File(dir, "screens") + "; commands from " + new File(dir, "commands")
                + "; create " + new File(dir, "stop") + " to stop");
        host.launch();
        // host.seconds of 0 means no time limit; a value that is not a number throws
        // NumberFormatException before the run starts.
        host.run(Long.parseLong(System.getProperty("host.seconds", "0")), new File(dir, "stop"), new File(dir, "commands"));
    }
}
