/*
 * Lists every file in src/main/res/layout, relative to the working directory, and finds the
 * R.layout field of the same name by reflection. Each layout is inflated into a throwaway
 * FrameLayout that it is not attached to. Failures are collected instead of thrown, so one run
 * reports every broken layout at once.
 */
package com.app;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutInflationTest {

    /** Every layout of the app (not the libraries') inflates: its view classes exist and its attributes resolve. */
    @Test
    public void everyLayoutInflates() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // A theme is set so theme attributes used by the layouts can resolve.
        context.setTheme(android.R.style.Theme_DeviceDefault_Light);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failures = new ArrayList<>();
        String[] layouts = new File("src/main/res/layout").list();
        for (String file : layouts) {
            String name = file.replace(".xml", "");
            try {
                // The parent only supplies layout parameters because attachToRoot is false. A file
                // with no matching R field throws NoSuchFieldException, which is not a
                // RuntimeException and so ends the test instead of being collected.
                inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(context), false);
            } catch (RuntimeException e) {
                failures.add(name + ": " + e);
            }
        }
        // Stops the test from passing on an empty directory.
        assertTrue(layouts.length > 0);
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }
}
