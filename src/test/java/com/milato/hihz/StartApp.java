/*
 * Boots the app from its launcher entry through the splash, the consent screen and the main
 * screen, saving a PNG of each under target/screens. It then selects every main tab in turn and
 * saves each. Native graphics mode lets Robolectric draw real pixels into the bitmaps. The test
 * only waits for detection to finish and prints the protocol it found; it asserts nothing.
 */
package com.milato.hihz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.material.tabs.TabLayout;
import com.milato.hihz.protocol.ProtocolManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Boots the app as a phone would and saves a picture of each screen it reaches under target/.
 * Run: mvn -B test -Dtest=StartApp [-Dhihz.camera=127.0.0.1:PORT] (left out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String camera = System.getProperty("hihz.camera", "127.0.0.1:9");
        TestEnv.noDevice();
        System.setProperty("hihz.camera", camera);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent comes from the package manager, so the run starts at whichever
        // activity the manifest names as launcher.
        Activity load = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        show(load, "1-launcher");
        Intent next = AppStartTest.runSplash(load);
        DisclaimerActivity consent = Robolectric.buildActivity(DisclaimerActivity.class, next).setup().get();
        show(consent, "2-consent");
        ((CheckBox) consent.findViewById(R.id.checkbox)).setChecked(true);
        consent.findViewById(R.id.agree).performClick();
        next = shadowOf(consent).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestEnv.waitFor(() -> !ProtocolManager.get().isDetecting());
        System.out.println("dashcam: " + ProtocolManager.get().getCurrentType());
        TabLayout tabs = main.findViewById(R.id.tablayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            // The pause gives each tab's background work time to post back before the main looper
            // is drained and the screen is drawn.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            show(main, "3-main-tab" + i);
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        // Pending layout and posted work run first, so the decor view has its size and final
        // content before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + " -> " + png);
    }
}
