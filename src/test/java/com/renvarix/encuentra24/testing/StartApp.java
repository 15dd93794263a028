package com.renvarix.encuentra24.testing;

import android.app.Activity;
import android.content.Intent;

import com.renvarix.encuentra24.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): the local API server and the app from its launcher activity, with
 * Robolectric as the device. Prints the activity on top and its visible texts and writes a PNG of
 * its window to target/start.png. With -Dstart.country=<name> it picks that country first.
 * Not part of the test run (surefire excludes it; the "start" profile runs it alone).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        host.launch(SplashActivity.class, launcher);
        String country = System.getProperty("start.country");
        if (country != null && !country.isEmpty()) {
            host.tapText(country);
        }
        Activity top = host.top();
        System.out.println("Activity on top: " + top.getClass().getName());
        for (String text : AppHost.visibleTexts(top)) {
            System.out.println("  " + text);
        }
        File png = new File("target/start.png");
        AppHost.screenshot(top, png);
        System.out.println("Window drawn to " + png.getAbsolutePath());
    }
}
