/*
 * Gives the dashcam job tests one shared fixture: a Dashcam started on first use in the protocol's
 * mode, the MainActivity controller, and at most one further screen. The screens and the camera
 * are all torn down after every test. Tests reach the camera through camera() or media(), start
 * the app with launch(), and call settle() so that every request the app chains has reached the
 * camera before they count cam.requests. The static helpers (find, click, row, pull, dialog) act
 * on a fragment's views and then idle the main looper, so the work each action posts has run
 * before the next assertion.
 */
package com.milato.hihz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.milato.hihz.dialog.SettingCommonItemDialog;
import com.milato.hihz.protocol.IDeviceProtocol;
import com.milato.hihz.protocol.ProtocolManager;
import com.milato.hihz.support.JXWShortTimeTaskPool;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.Common;
import com.milato.hihz.yz.utils.TextStringUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import dashcam.Dashcam;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the dashcam job tests share: the stand-in in the protocol's mode, the main screen and the screen
 * it opened (all closed after each test), the wait for the app's requests, and the views they work.
 */
public abstract class CamJobs {
    /**
     * mode is handed to TestEnv.dashcam when the camera starts; type is what detected() compares
     * with the protocol manager's current type.
     */
    final String mode;
    final IDeviceProtocol.Type type;
    /**
     * Null until camera() or media() first runs, then kept for the whole test so files and
     * settings persist across calls; stop() ends it.
     */
    Dashcam cam;
    ActivityController<MainActivity> main;
    /**
     * The screen opened by openLive(); closeLive() sets it back to null so stop() does not destroy
     * it a second time.
     */
    ActivityController<? extends Activity> live;

    CamJobs(String mode, IDeviceProtocol.Type type) {
        this.mode = mode;
        this.type = type;
    }

    @After
    public void stop() {
        // The opened screen goes down before the main screen that started it; null entries, never
        // launched or already closed, are skipped.
        for (ActivityController<?> c : new ActivityController<?>[]{live, main}) {
            if (c != null) {
                c.pause().stop().destroy();
            }
        }
        // The camera stops last, after the screens that could still send it requests.
        if (cam != null) {
            cam.stop();
        }
    }

    /** The stand-in, started on first use (tests that put files on it start it before the app). */
    Dashcam camera(String model, int cameras) throws Exception {
        // Only the first call starts a camera, so model and cameras count only then. A later call,
        // such as media()'s camera(null, 1), returns the camera already running unchanged.
        return cam = cam != null ? cam : TestEnv.dashcam(mode, model, cameras);
    }

    /** The requests the stand-in has had so far: a copy taken under its lock, as its threads go on adding. */
    List<String> requests() {
        // The Dashcam's threads may add to the list while it is read; copying inside its monitor
        // keeps iteration from racing those writes.
        synchronized (cam.requests) {
            return new ArrayList<>(cam.requests);
        }
    }

    /** Starts the main screen and waits until the condition holds. */
    MainActivity launch(BooleanSupplier ready) throws Exception {
        // setup() takes the activity through create, start, resume and visible before the
        // condition is polled by TestEnv.waitFor.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TestEnv.waitFor(ready);
        return main.get();
    }

    /** The app has found the camera and typed it as this protocol. */
    boolean detected() {
        return ProtocolManager.get().getCurrentType() == type;
    }

    /**
     * Waits until both request pools and the replies they post have nothing more to send: two quiet
     * rounds in a row, as a reply can chain another request.
     */
    void settle() throws Exception {
        // Counts consecutive quiet rounds. For example, a round in which the count grows from 5 to
        // 6 resets quiet to 0, and only two rounds in a row with an unchanged count end the loop.
        for (int quiet = 0; quiet < 2; ) {
            int sent = cam.requests.size();
            AtomicBoolean a = new AtomicBoolean(), b = new AtomicBoolean();
            // Puts a marker task on each request pool; the wait below ends only once both markers
            // have run.
            JXWShortTimeTaskPool.getInstance().getPool().execute(() -> a.set(true));
            ShortTimeTaskPool.getInstance().getPool().execute(() -> b.set(true));
            TestEnv.waitFor(() -> a.get() && b.get());
            // sent is read before the markers are queued, so a request that arrives during the
            // round makes it count as busy.
            quiet = sent == cam.requests.size() ? quiet + 1 : 0;
        }
    }

    Fragment page(int i) {
        // Page i of the main screen as TestEnv.page finds it; in these tests 0 is the device tab,
        // 1 the Files browser, 2 Local and 3 Settings.
        return TestEnv.page(main.get(), i);
    }

    /** Selects a tab of the main screen (subclasses may then wait for the camera). */
    void tab(int i) throws Exception {
        TestEnv.tab(main.get(), i);
    }

    /** A page of the Files tab (0 videos, 1 photos, 2 events), selected by its tab. */
    Fragment files(int i) {
        // The Files pages are child fragments of the browser on main page 1. Selecting the tab and
        // idling lets child i exist before it is fetched by the same index.
        Fragment browser = page(1);
        ((TabLayout) find(browser, R.id.tlTab)).getTabAt(i).select();
        shadowOf(Looper.getMainLooper()).idle();
        return browser.getChildFragmentManager().getFragments().get(i);
    }

    /** The screen the main screen started last. */
    Intent started() {
        // getNextStartedActivity consumes the queued intent, so a second call returns the one
        // after it, or null.
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /** Opens a screen the app started; it is closed after the test unless closeLive() closed it. */
    <A extends Activity> A openLive(Class<A> kind, Intent next) {
        // Built from the intent the app started, so the new screen receives exactly the extras the
        // app set.
        ActivityController<A> screen = Robolectric.buildActivity(kind, next).setup();
        // Only one extra screen is tracked; a second openLive() replaces the reference to the
        // first.
        live = screen;
        return screen.get();
    }

    void closeLive() {
        // Needs a prior openLive(), since live is otherwise null.
        live.pause().stop().destroy();
        live = null;
    }

    /** Puts a file on the stand-in's card (its name as its content), starting the stand-in if need be. */
    File media(String dir, String name) throws Exception {
        camera(null, 1);
        // The path lies under the camera's folder, with dir naming a card folder such as DCIM,
        // Photo or Event. The content equals the name so a download can be checked by length and
        // bytes.
        File f = new File(cam.folder, dir + "/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), name.getBytes());
        return f;
    }

    /**
     * Row 1 of a photo list shows the photo at url; long press selects it and a tap row 2 (an older photo
     * of the same day), Download saves both into the app's folder, then the Local tab lists them.
     */
    void photoShowsAndDownloads(Fragment photos, String url, String name, String older) throws Exception {
        // The tap must start the picture screen with the photo's url in its fileurl extra.
        row(find(photos, R.id.movie_rv), 1).performClick();
        assertEquals(url, started().getStringExtra("fileurl"));
        File local = new File(Common.getLocalDirs(), name), second = new File(Common.getLocalDirs(), older);
        // Earlier copies are removed first so the length wait below passes only on a fresh
        // download.
        local.delete();
        second.delete();
        // A long press enters selection mode, which shows on the browser's edit_layout on page 1
        // rather than on the photo page.
        row(find(photos, R.id.movie_rv), 1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, find(page(1), R.id.edit_layout).getVisibility());
        row(find(photos, R.id.movie_rv), 2).performClick();
        click(page(1), R.id.down_button);
        // Each file holds its own name, so equal length marks a complete write; for example,
        // 20240103_070200.JPG must reach 19 bytes.
        TestEnv.waitFor(() -> local.length() == name.length() && second.length() == older.length());
        assertEquals(name, new String(Files.readAllBytes(local.toPath())));
        assertEquals(older, new String(Files.readAllBytes(second.toPath())));
        // Tab 2 is the Local tab, whose list must be visible once the files are saved.
        tab(2);
        assertEquals(View.VISIBLE, find(page(2), R.id.rv_file_list).getVisibility());
    }

    /**
     * On a settings page: Format empties the card's folder; a recording length picked (option 1) and then
     * a factory reset set the camera's key to changed and back to reset.
     */
    void formatAndReset(Fragment page, String folder, String key, String changed, String reset) throws Exception {
        // The format button sits in the dialog the card row opens. The wait needs both the emptied
        // folder and the command_format_send toast.
        click(page, R.id.rl_card_format);
        dialog().findViewById(R.id.tv_format_sd_btn).performClick();
        TestEnv.waitFor(() -> cam.list(folder).isEmpty() && text(R.string.command_format_send).equals(toast()));
        // Option 1 of the recording-length dialog; the value the camera stores differs by page, so
        // the caller passes it as changed.
        pick(page, R.id.rl_recode_time, 1);
        TestEnv.waitFor(() -> changed.equals(cam.settings.get(key)));
        click(page, R.id.rl_factory_rest);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> reset.equals(cam.settings.get(key)));
    }

    static View find(Fragment f, int id) {
        // The fragment must already have its view, or getView() is null here.
        return f.getView().findViewById(id);
    }

    static void click(Fragment f, int id) {
        find(f, id).performClick();
        // Idling runs what the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays a list out tall enough for every row. */
    static RecyclerView layOut(View list) {
        // An exact 1080 by 100000 pixel size makes the RecyclerView bind every row, so positions
        // that a phone-sized list would leave unbound can still be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        return (RecyclerView) list;
    }

    /** The row at a position of a list, laid out. */
    static View row(View list, int position) {
        // A position with no bound holder, for instance one past the adapter's end, yields a null
        // holder and so a NullPointerException.
        return layOut(list).findViewHolderForAdapterPosition(position).itemView;
    }

    static int count(Fragment page) {
        // Counts whatever items the movie_rv adapter holds.
        return ((RecyclerView) find(page, R.id.movie_rv)).getAdapter().getItemCount();
    }

    /** Drags a Files page down (refresh) or up (load more) past the pull distance. */
    static void pull(Fragment page, float dy) {
        // The list is laid out first so the refresh layout drags a list that has a size.
        layOut(find(page, R.id.movie_rv));
        SmartRefreshLayout srl = (SmartRefreshLayout) find(page, R.id.srl_community_list);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down at y 500, then move and up at 500 + dy. For example, dy 1000 ends at 1500,
            // dragging down to refresh, and dy -1000 ends at -500, dragging up to load more.
            srl.onTouchEvent(MotionEvent.obtain(0, 0, action, 0, action == MotionEvent.ACTION_DOWN ? 500 : 500 + dy, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a settings row and picks an item of the option dialog it opens. */
    static void pick(Fragment page, int row, int item) {
        click(page, row);
        // The option dialog is looked up by class because loading dialogs may have shown after it;
        // item is an adapter position in its rv_content list.
        row(dialog(SettingCommonItemDialog.class).findViewById(R.id.rv_content), item).performClick();
    }

    static String shown(Fragment page, int id) {
        return ((TextView) find(page, id)).getText().toString();
    }

    static int image(Fragment page, int id) {
        // The resource id Robolectric's shadow recorded for the drawable, for comparing with
        // R.drawable values.
        return shadowOf(((ImageView) find(page, id)).getDrawable()).getCreatedFromResId();
    }

    /** A camera value as the settings pages show it. */
    static String as(Fragment page, String value) {
        // Turns a raw camera value into the page's display text, so tests compare with what the
        // page shows.
        return TextStringUtils.changeString(page.getContext(), value);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog once posted work has run; null if no dialog has shown yet.
        return ShadowDialog.getLatestDialog();
    }

    /** The last shown dialog of a kind (loading dialogs come and go between). */
    static <T extends Dialog> T dialog(Class<T> kind) {
        shadowOf(Looper.getMainLooper()).idle();
        // reduce keeps the last matching dialog; get() throws if no dialog of that kind has shown.
        return kind.cast(ShadowDialog.getShownDialogs().stream().filter(kind::isInstance).reduce((a, b) -> b).get());
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Runs the main looper's timers that many seconds ahead. */
    static void later(int seconds) {
        // Runs the delayed posts that fall due within that many seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
