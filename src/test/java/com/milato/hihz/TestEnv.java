/*
 * Test helpers that point the app's camera and server settings at this machine and drive the main
 * screen. The hihz.camera and hihz.server system properties carry the addresses. noDevice aims
 * both at a closed local port, and dashcam and cloud then overwrite one of them with a freshly
 * started server's address, so noDevice must run first. waitFor is the common way tests let
 * background work post back to the main looper before asserting.
 */
package com.milato.hihz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.milato.hihz.component.AppService;

import cloud.Cloud;
import dashcam.Dashcam;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Run settings for tests (every address points at this machine), and what every test does on the main screen. */
public final class TestEnv {

    private TestEnv() {
    }

    /** No dashcam and no server: both settings name a closed port on 127.0.0.1. */
    public static void noDevice() {
        // Every test that calls noDevice also gets AppService bound.
        System.setProperty("hihz.camera", "127.0.0.1:9");
        System.setProperty("hihz.server", "http://127.0.0.1:9");
        bindAppService();
    }

    /** Starts the stand-in dashcam on a fresh media folder and points the app at it. */
    public static Dashcam dashcam(String mode, String model, int cameras) throws Exception {
        noDevice();
        File folder = Files.createTempDirectory("dashcam").toFile();
        // start(0) takes a free port; address() then gives the host and port the app should use.
        Dashcam cam = new Dashcam(mode, folder, model, cameras).start(0);
        System.setProperty("hihz.camera", cam.address());
        return cam;
    }

    /** Starts the stand-in app servers on a fresh folder and points the server settings at it. */
    public static Cloud cloud() throws Exception {
        // Same pattern as dashcam: a free port, a new temp folder, and hihz.server set to the
        // server's URL.
        Cloud cloud = new Cloud(Files.createTempDirectory("cloud").toFile()).start(0);
        System.setProperty("hihz.server", cloud.url());
        return cloud;
    }

    /** bindService hands the activities the real AppService, as on a phone. */
    public static void bindAppService() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow application hands this service's binder to any bindService call for
        // AppService's component.
        AppService service = Robolectric.setupService(AppService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AppService.class), service.onBind(null));
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 20 ms sleep followed by draining the main looper, so about ten
        // seconds at most.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last drain and check let a condition met by the final round's posts still pass before
        // the timeout error.
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Starts the main screen and runs the main looper once. */
    public static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The page of a tab of the main screen. */
    public static Fragment page(MainActivity main, int i) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Asks the pager's adapter for the item at position i, using the pager itself as the
        // container.
        return (Fragment) pager.getAdapter().instantiateItem(pager, i);
    }

    /** Selects a tab of the main screen. */
    public static void tab(MainActivity main, int i) {
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(i).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dates a file's last change at time, written as the pattern says. */
    public static File dated(File f, String pattern, String time) throws ParseException {
        // SimpleDateFormat parses in the default time zone; for example, pattern "yyyyMMdd" with
        // "20240102" dates the file at local midnight.
        f.setLastModified(new SimpleDateFormat(pattern, Locale.US).parse(time).getTime());
        return f;
    }
}
