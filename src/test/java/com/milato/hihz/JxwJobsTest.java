package com.milato.hihz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.milato.hihz.common.Config;
import com.milato.hihz.protocol.IDeviceProtocol;
import com.milato.hihz.protocol.ProtocolManager;
import com.milato.hihz.support.JXWShortTimeTaskPool;
import com.milato.hihz.support.ShortTimeTaskPool;

import dashcam.Dashcam;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Every job of a JXW dashcam, from the main screen, against the stand-in in JXW mode. */
@RunWith(RobolectricTestRunner.class)
public class JxwJobsTest {
    Dashcam cam;
    ActivityController<MainActivity> main;

    @Before
    public void newProcess() {
        MainActivity.isConnected = false;
        Config.CAMERACOUNT = 0;
        Config.JXW_DVR_MODE = null;
    }

    @After
    public void stop() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        if (cam != null) {
            cam.stop();
        }
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the main screen on a JXW camera and waits until its pages are in the tabs. */
    MainActivity connect(int cameras) throws Exception {
        cam = TestEnv.dashcam("jxw", null, cameras);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TestEnv.waitFor(() -> ProtocolManager.get().getCurrentType() == IDeviceProtocol.Type.JXW && Config.isOtherConnectDvr);
        settle();
        return main.get();
    }

    /** Waits until both request pools have nothing more to send to the camera. */
    void settle() throws Exception {
        int sent;
        do {
            sent = cam.requests.size();
            AtomicBoolean a = new AtomicBoolean(), b = new AtomicBoolean();
            JXWShortTimeTaskPool.getInstance().getPool().execute(() -> a.set(true));
            ShortTimeTaskPool.getInstance().getPool().execute(() -> b.set(true));
            TestEnv.waitFor(() -> a.get() && b.get());
        } while (sent != cam.requests.size());
    }

    Fragment page(int i) {
        ViewPager pager = main.get().findViewById(R.id.viewpager);
        return (Fragment) pager.getAdapter().instantiateItem(pager, i);
    }

    void tab(int i) throws Exception {
        ((TabLayout) main.get().findViewById(R.id.tablayout)).getTabAt(i).select();
        shadowOf(Looper.getMainLooper()).idle();
        settle();
    }

    View find(int page, int id) {
        return page(page).getView().findViewById(id);
    }

    boolean sent(String query) {
        return cam.requests.contains("GET /?custom=1&" + query);
    }

    @Test
    public void detectionPutsJxwPagesInTabsAndStartsTheCamera() throws Exception {
        connect(1);
        assertEquals(JXWFileFragment.class, page(1).getClass());
        assertEquals(JXWSettingFragment.class, page(3).getClass());
        assertEquals(text(R.string.devic_connected), ((TextView) find(0, R.id.connect_state)).getText());
        String today = LocalDate.now().toString();
        assertTrue(sent("cmd=3001&par=1") && sent("cmd=2001&par=1") && sent("cmd=3005&str=" + today));
        assertTrue(cam.requests.stream().anyMatch(r -> r.startsWith("GET /?custom=1&cmd=3006&str=")));
        assertTrue(cam.recording);
        System.out.println(cam.requests);
    }
}
