/*
 * Exercises the phone-side screens under Robolectric without a connected camera: the Local tab of
 * saved files, the device tab's buttons with the tips and support screens, the Wi-Fi Direct peer
 * screen, fetching a camera's log, and the feedback form. Before each test noDevice clears
 * FileProvider's static cache and puts TestEnv into its no-camera state, so content URIs and
 * connection state start fresh. Tests build activities with Robolectric, read the next started
 * Intent from the activity's shadow, and check toasts through ShadowToast. The two network tests
 * run a local cloud service, and for the log also a camera, stopping both in finally blocks.
 */
package com.milato.hihz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.common.Config;
import com.milato.hihz.support.GetDvrLogDialog;

import cloud.Cloud;
import dashcam.Dashcam;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The phone-side jobs: local files, help and support, Wi-Fi tools, feedback. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {

    @Before
    public void noDevice() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        TestEnv.noDevice();
    }

    /** Selects a tab of the main screen and returns its page's view. */
    static View tab(MainActivity main, int index) {
        // TestEnv selects the tab, and returning the fragment's view keeps later lookups within
        // that page.
        TestEnv.tab(main, index);
        return TestEnv.page(main, index).getView();
    }

    private static File media(File dir, String name, String time) throws Exception {
        File f = new File(dir, name);
        dir.mkdirs();
        Files.write(f.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // The file time comes from a yyyy-MM-dd HH:mm string, so the day grouping and order follow
        // the given times.
        return TestEnv.dated(f, "yyyy-MM-dd HH:mm", time);
    }

    /** File item i of day row d of the local list. */
    private static View item(RecyclerView days, int d, int i) {
        // Day rows nest their own file list; both indices refer to laid-out children, so only rows
        // that are bound can be reached.
        RecyclerView files = days.getChildAt(d).findViewById(R.id.rv_file_list);
        return files.getChildAt(i);
    }

    @Test
    public void localTabListsByDayOpensDeletesAndShares() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "HiDvr");
        // Three files over two days: the older day holds one photo, the newer day a 09:00 video
        // and an 11:00 photo.
        File old = media(dir, "OLD.JPG", "2024-01-01 10:00");
        File video = media(dir, "CLIP.MP4", "2024-01-02 09:00");
        File photo = media(dir, "NEW.JPG", "2024-01-02 11:00");
        MainActivity main = TestEnv.startMain();
        View page = tab(main, 2);
        RecyclerView days = page.findViewById(R.id.rv_local_file_list);
        // Days sort newest first, and files within a day newest first, so the 11:00 photo leads
        // row 0.
        assertEquals(2, days.getChildCount());
        assertEquals("2024-01-02", ((TextView) days.getChildAt(0).findViewById(R.id.tv_file_time)).getText().toString());
        assertEquals("11:00:00", ((TextView) item(days, 0, 0).findViewById(R.id.tv_file_item_file_time)).getText().toString());

        // A photo opens ShowImgActivity and a video opens the built-in VLC player, both given file
        // URIs.
        item(days, 0, 0).performClick();
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowImgActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo).toString(), show.getStringExtra("fileurl"));
        item(days, 0, 1).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VLCPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.fromFile(video).toString(), play.getStringExtra("url"));
        // Once a package named org.videolan.vlc is installed, the video goes to that app instead,
        // with a content URI.
        PackageInfo vlc = new PackageInfo();
        vlc.packageName = "org.videolan.vlc";
        shadowOf(main.getPackageManager()).installPackage(vlc);
        item(days, 0, 1).performClick();
        play = shadowOf(main).getNextStartedActivity();
        assertEquals("org.videolan.vlc", play.getComponent().getPackageName());
        assertEquals("content", play.getData().getScheme());

        // A long press on the older day's photo enters select mode.
        item(days, 1, 0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.edit_layout).getVisibility());
        page.findViewById(R.id.ll_local_files_share).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(main.getPackageName(), stream.getAuthority());
        assertEquals(View.GONE, page.findViewById(R.id.edit_layout).getVisibility());

        item(days, 1, 0).performLongClick();
        // With select pressed, sharing is refused with the share-limit toast; after select is
        // pressed again, delete removes all three files and the empty view shows.
        page.findViewById(R.id.ll_local_files_select).performClick();
        page.findViewById(R.id.ll_local_files_share).performClick();
        assertEquals(main.getString(R.string.limit_share_file_count), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.ll_local_files_select).performClick();
        page.findViewById(R.id.ll_local_files_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(old.exists() || video.exists() || photo.exists());
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_no_content).getVisibility());
    }

    @Test
    public void deviceTabButtonsOpenWifiSettingsTipsSupportAndModeScreen() {
        MainActivity main = TestEnv.startMain();
        View page = tab(main, 0);
        // The connect button opens the system Wi-Fi settings and the mode button opens
        // WifiChangeActivity.
        page.findViewById(R.id.setting_btn_connect).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        page.findViewById(R.id.setting_btn_android_mode).performClick();
        assertEquals(WifiChangeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        page.findViewById(R.id.setting_info).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UserTipsActivity.class.getName(), next.getComponent().getClassName());

        UserTipsActivity tips = Robolectric.buildActivity(UserTipsActivity.class, next).setup().get();
        // Both tip texts must embed the app name in parentheses.
        String label = "(" + main.getString(R.string.app_name) + ")";
        assertTrue(((TextView) tips.findViewById(R.id.tv_usertips_iphone)).getText().toString().contains(label));
        assertTrue(((TextView) tips.findViewById(R.id.tv_usertips_android)).getText().toString().contains(label));
        tips.findViewById(R.id.usertips_tosupport).performClick();
        next = shadowOf(tips).getNextStartedActivity();
        assertEquals(TecSupportActivity.class.getName(), next.getComponent().getClassName());
        // Going to support finishes the tips screen, which is why support's back button starts
        // tips again.
        assertTrue(tips.isFinishing());

        TecSupportActivity support = Robolectric.buildActivity(TecSupportActivity.class, next).setup().get();
        // Each number view dials its own trimmed text.
        for (int id : new int[]{R.id.tv_teach_phone_1, R.id.tv_teach_phone_2, R.id.tv_hotline_1}) {
            TextView number = support.findViewById(id);
            number.performClick();
            Intent dial = shadowOf(support).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:" + number.getText().toString().trim(), dial.getDataString());
        }
        support.findViewById(R.id.support_back).performClick();
        assertEquals(UserTipsActivity.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
        // A fresh tips screen is built to check that its back button returns to MainActivity.
        tips = Robolectric.buildActivity(UserTipsActivity.class).setup().get();
        tips.findViewById(R.id.usertips_back).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(tips).getNextStartedActivity().getComponent().getClassName());
    }

    private static WifiP2pDevice peer(String name, int status) {
        WifiP2pDevice d = new WifiP2pDevice();
        d.deviceName = name;
        // The status doubles as the last address digit, which keeps the three peers' addresses
        // distinct.
        d.deviceAddress = "02:00:00:00:00:0" + status;
        d.status = status;
        return d;
    }

    @Test
    public void wifiDirectScreenListsPeersConnectsCancelsAndRemoves() {
        WifiChangeActivity wifi = Robolectric.buildActivity(WifiChangeActivity.class).setup().get();
        WifiManager wm = (WifiManager) wifi.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, search still requests permissions with code 100 and shows the prompt to
        // open Wi-Fi settings.
        wm.setWifiEnabled(false);
        wifi.findViewById(R.id.btn_start_search).performClick();
        assertEquals(100, shadowOf(wifi).getLastRequestedPermission().requestCode);
        assertEquals(wifi.getString(R.string.open_wifi_setting), ShadowToast.getTextOfLatestToast());

        WifiP2pDeviceList peers = new WifiP2pDeviceList();
        for (WifiP2pDevice d : new WifiP2pDevice[]{peer("CAM-A", WifiP2pDevice.AVAILABLE),
                peer("CAM-I", WifiP2pDevice.INVITED), peer("CAM-C", WifiP2pDevice.CONNECTED)}) {
            // WifiP2pDeviceList has no public add method, so each peer goes through its update
            // method by reflection.
            ReflectionHelpers.callInstanceMethod(peers, "update", ReflectionHelpers.ClassParameter.from(WifiP2pDevice.class, d));
        }
        // Peers are fed straight to the screen's listener in place of a real discovery, and the
        // looper idles so the list lays out.
        wifi.myPeerListListener.onPeersAvailable(peers);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = wifi.findViewById(R.id.rv_device_list);
        assertEquals(3, list.getChildCount());
        WifiP2pManager p2p = (WifiP2pManager) wifi.getSystemService(Context.WIFI_P2P_SERVICE);
        // The next P2P action fails with BUSY, so tapping the available peer shows a toast
        // carrying that code.
        shadowOf(p2p).setNextActionFailure(WifiP2pManager.BUSY);
        row(list, "CAM-A").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("code=" + WifiP2pManager.BUSY));
        // A connected peer opens a disconnect dialog naming it, and confirming it shows the toast
        // asserted below.
        row(list, "CAM-C").performClick();
        Dialog remove = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) remove.findViewById(R.id.tv_disconnect_content)).getText().toString().contains("CAM-C"));
        remove.findViewById(R.id.tv_disconnect_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u65ad\u5f00\u6210\u529f\uff01", ShadowToast.getTextOfLatestToast());
        // An invited peer opens its own dialog naming it.
        row(list, "CAM-I").performClick();
        Dialog cancel = ShadowDialog.getLatestDialog();
        assertTrue(cancel.isShowing());
        assertTrue(((TextView) cancel.findViewById(R.id.tv_disconnect_content)).getText().toString().contains("CAM-I"));
    }

    private static View row(RecyclerView list, String name) {
        // Only laid-out rows are searched, and a missing name fails with an AssertionError
        // carrying it.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_item_device_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    /** Settings tab, last row: the feedback screen. */
    private static FeedbackActivity openFeedback(MainActivity main) {
        ListView menu = tab(main, 3).findViewById(R.id.settings_list_view);
        // The feedback entry is the last item of the settings list; its Intent builds
        // FeedbackActivity, and the looper idles so the activity's start-up work finishes.
        menu.performItemClick(null, menu.getAdapter().getCount() - 1, 0);
        FeedbackActivity fb = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return fb;
    }

    @Test
    public void dvrLogIsFetchedFromTheCameraAndUploadedOnTheNextNetwork() throws Exception {
        // A one-camera dashcam set up by TestEnv.dashcam, with a log file under SysDiagnos on its
        // card.
        Dashcam cam = TestEnv.dashcam("hz", "HIDVR", 1);
        File diag = new File(cam.folder, "SysDiagnos/20240102_080000.log");
        diag.getParentFile().mkdirs();
        Files.write(diag.toPath(), "camera log".getBytes());
        Cloud cloud = TestEnv.cloud();
        // The app's service is bound before the screen opens, so the connectivity broadcast later
        // on has a receiver.
        TestEnv.bindAppService();
        try {
            FeedbackActivity fb = openFeedback(TestEnv.startMain());
            fb.findViewById(R.id.tv_get_dvr_log_btn).performClick();
            TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() instanceof GetDvrLogDialog && ShadowDialog.getLatestDialog().isShowing());
            assertTrue(ShadowToast.showedToast(fb.getString(R.string.get_dvr_log_success)));
            // The fetched log is saved in Config.PATH_DVR_LOG under a name ending in a hyphen and
            // the camera's file name.
            File log = new File(Config.PATH_DVR_LOG).listFiles((d, n) -> n.endsWith("-" + diag.getName()))[0];
            assertEquals("camera log", new String(Files.readAllBytes(log.toPath())));
            // The dialog's change-network button sends the user to the Wi-Fi settings.
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_dvr_log_change_net).performClick();
            assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(fb).getNextStartedActivity().getAction());

            // A connectivity broadcast triggers the upload: the local copy is deleted, and the
            // object appears under dvrlogfile/Android/ with the same name.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            TestEnv.waitFor(() -> !log.exists());
            assertEquals("camera log", new String(cloud.objects.get("dvrlogfile/Android/" + log.getName())));
        } finally {
            cloud.stop();
            cam.stop();
        }
    }

    @Test
    public void feedbackChecksTheFormPostsItAndUploadsTheLog() throws Exception {
        Cloud cloud = TestEnv.cloud();
        TestEnv.bindAppService();
        // A log already waiting in the log folder, which is uploaded with the next accepted
        // feedback.
        File log = new File(Config.PATH_DVR_LOG, "Android-HiDvr-20240101120000-sys.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "dvr log".getBytes());
        try {
            FeedbackActivity fb = openFeedback(TestEnv.startMain());
            EditText question = fb.findViewById(R.id.edit_text_msg);
            EditText contact = fb.findViewById(R.id.edit_text_contact);
            View submit = fb.findViewById(R.id.tv_post_question);
            // With only a contact the submit view is disabled, yet a click still runs its check
            // and shows the empty-question toast.
            contact.setText("13800138000");
            assertFalse(submit.isEnabled());
            submit.performClick();
            assertEquals(fb.getString(R.string.question_empty), ShadowToast.getTextOfLatestToast());
            question.setText("No sound in videos");
            contact.setText("");
            submit.performClick();
            assertEquals(fb.getString(R.string.contact_empty), ShadowToast.getTextOfLatestToast());
            // A contact that is neither a valid phone number nor an email is refused, and nothing
            // is posted to save.hz.
            contact.setText("12345");
            assertTrue(submit.isEnabled());
            submit.performClick();
            assertEquals(fb.getString(R.string.contact_fail), ShadowToast.getTextOfLatestToast());
            assertFalse(cloud.requests.toString().contains("save.hz"));

            // An email contact is posted in the email field, and the waiting log is then uploaded
            // and deleted.
            contact.setText("me@example.com");
            submit.performClick();
            TestEnv.waitFor(() -> ShadowToast.showedToast(fb.getString(R.string.post_question_success)));
            assertEquals("No sound in videos", cloud.feedback.get(0).get("content"));
            assertEquals("me@example.com", cloud.feedback.get(0).get("email"));
            TestEnv.waitFor(() -> !log.exists());
            assertEquals("dvr log", new String(cloud.objects.get("dvrlogfile/Android/" + log.getName())));

            // A phone number goes into the phone field of the second post.
            contact.setText("13800138000");
            submit.performClick();
            TestEnv.waitFor(() -> cloud.feedback.size() == 2);
            assertEquals("13800138000", cloud.feedback.get(1).get("phone"));
            // With the cloud answering 500 the post fails, and no third entry is recorded.
            cloud.error = 500;
            submit.performClick();
            TestEnv.waitFor(() -> ShadowToast.showedToast(fb.getString(R.string.post_question_failed1)));
            assertEquals(2, cloud.feedback.size());
        } finally {
            cloud.stop();
        }
    }
}
