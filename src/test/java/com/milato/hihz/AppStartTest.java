/*
 * Walks the app's first run under Robolectric. The splash screen routes to consent or straight to
 * main, based on what the preferences hold. Consent is stored only when the box is ticked, and the
 * main screen shows four tabs and asks before exiting. Each test starts with no camera present, so
 * no device detection gets in the way.
 */
package com.milato.hihz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.milato.hihz.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's start: launcher, consent, main screen and its tabs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void noDevice() {
        // No device is present, so detection on the main screen finds nothing and the tests see
        // the default pages.
        TestEnv.noDevice();
    }

    /** Lets the launcher's splash timer fire and returns the activity it started. */
    static Intent runSplash(Activity load) throws InterruptedException {
        // The splash timer starts on window focus, which Robolectric does not give by itself; the
        // launcher finishing marks that it has started the next screen.
        load.onWindowFocusChanged(true);
        TestEnv.waitFor(load::isFinishing);
        return shadowOf(load).getNextStartedActivity();
    }

    static Intent runSplash() throws InterruptedException {
        return runSplash(Robolectric.buildActivity(LoadActivity.class).setup().get());
    }

    @Test
    public void firstLaunchGoesFromSplashToConsent() throws Exception {
        Intent next = runSplash();
        assertEquals(DisclaimerActivity.class.getName(), next.getComponent().getClassName());
        // The first run stores isFirstIn as true alongside routing to consent.
        assertTrue((Boolean) SPUtils.get(RuntimeEnvironment.getApplication(), "isFirstIn", false));
    }

    @Test
    public void agreeWithoutTickShowsToastAndStays() {
        DisclaimerActivity consent = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
        consent.findViewById(R.id.agree).performClick();
        // Without the tick, agree only shows the privacy toast; the activity stays and nothing is
        // started.
        assertEquals(consent.getString(R.string.user_privacys), ShadowToast.getTextOfLatestToast());
        assertFalse(consent.isFinishing());
        assertNull(shadowOf(consent).getNextStartedActivity());
    }

    @Test
    public void tickAndAgreeStoresConsentAndOpensMain() {
        DisclaimerActivity consent = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
        ((CheckBox) consent.findViewById(R.id.checkbox)).setChecked(true);
        consent.findViewById(R.id.agree).performClick();
        assertTrue((Boolean) SPUtils.get(consent, "isAgreeIn", false));
        assertEquals(MainActivity.class.getName(),
                shadowOf(consent).getNextStartedActivity().getComponent().getClassName());
        assertTrue(consent.isFinishing());
    }

    @Test
    public void storedConsentGoesStraightToMain() throws Exception {
        // With consent stored before the splash runs, the consent screen is skipped.
        SPUtils.put(RuntimeEnvironment.getApplication(), "isAgreeIn", true);
        assertEquals(MainActivity.class.getName(), runSplash().getComponent().getClassName());
    }

    @Test
    public void mainShowsFourTabsEachWithItsPage() {
        MainActivity main = TestEnv.startMain();
        TabLayout tabs = main.findViewById(R.id.tablayout);
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(4, tabs.getTabCount());
        Class<?>[] pages = {DeviceFragment.class, NewFileBrowserFragment.class,
                LocalFilesFragment.class, SettingsFragment.class};
        for (int i = 0; i < 4; i++) {
            // Selecting each tab must move the pager to the same index and create that page with
            // its view.
            TestEnv.tab(main, i);
            assertEquals(i, pager.getCurrentItem());
            Fragment page = TestEnv.page(main, i);
            assertEquals(pages[i], page.getClass());
            assertNotNull(page.getView());
        }
    }

    @Test
    public void firstBackShowsExitToast() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One back press only shows the exit confirmation toast and leaves the activity open.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.confirm_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }
}
