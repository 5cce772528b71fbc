/*
 * Drives an HZPro dashcam end to end through the app under Robolectric: detection, the file
 * browser with paging, playback, photo view and download, the settings page, Wi-Fi naming, card
 * info, and format and reset. Each test first prepares the camera and its card with camera() and
 * media() inherited from CgiCamJobs, then opens the app and selects a tab. Camera replies arrive
 * off the main thread, so every check waits on the camera's recorded requests and settings or on
 * the page's text. The settings tests all enter through settings(), which returns only once the
 * firmware string is shown, so later reads see loaded values.
 */
package com.milato.hihz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.milato.hihz.hzPro.HZProFileBrowserFragment;
import com.milato.hihz.hzPro.HZProSettingsFragment;
import com.milato.hihz.protocol.IDeviceProtocol;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.DisplayPictureActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Every job of an HZPro dashcam (the HZ CGI with an F86 GEELY2K firmware), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HzProJobsTest extends CgiCamJobs {

    /**
     * Hands the camera name and the protocol type to the shared base; both stay fixed for every
     * test in this class.
     */
    public HzProJobsTest() {
        super("hzpro", IDeviceProtocol.Type.HZPro);
    }

    @Test
    public void detectedAfterHzTurnsItDownAndShowsItsPagesAndPreview() throws Exception {
        camera(null, 1);
        open();
        // HZ asks first and turns the F86 firmware down; HZPro takes it.
        assertEquals(2, requests().stream().filter(r -> r.endsWith("property=Camera.Menu.FWversion")).count());
        // Tabs 1 and 3 must hold the HZPro file and settings pages, while tab 0 stays the device
        // page that reports the connection state.
        assertEquals(HZProFileBrowserFragment.class, page(1).getClass());
        assertEquals(HZProSettingsFragment.class, page(3).getClass());
        assertEquals(text(R.string.devic_connected), ((TextView) find(page(0), R.id.connect_state)).getText());
        preview();
    }

    @Test
    public void filesListMorePlayShowSelectAndDownload() throws Exception {
        camera(null, 1);
        // Eleven movies, 08:00:00 through 08:10:00, overflow a first page of ten so that load-more
        // has one file left to fetch.
        for (int i = 0; i < 11; i++) {
            media("MOVIE", String.format(Locale.US, "20240102_08%02d00.MP4", i), String.format(Locale.US, "20240102_08%02d00", i));
        }
        // One SOS file and one photo each belong to their own list, checked later as one item
        // each.
        media("SOS", "20240103_070100.MP4", "20240103_070100");
        media("PHOTO", "20240103_070200.JPG", "20240103_070200");
        open();
        tab(1);
        Fragment videos = files(0);
        // The first page holds ten files, newest first, so the top cell is i = 10 at 08:10:00.
        TestEnv.waitFor(() -> fileCount(videos) == 10);
        assertEquals("08:10:00", ((TextView) cell(videos, 0, 0).findViewById(R.id.tv_time)).getText());
        // The thumbnail comes from a hidden dot-prefixed JPEG beside the movie; waiting for its
        // request shows the first cell has been bound.
        TestEnv.waitFor(() -> cam.requests.contains("GET /MOVIE/.20240102_081000.jpg"));
        // A second page on load-more, the first page afresh on pull-down.
        settle();
        // A negative pull drags the list up for load-more, and the eleventh movie arrives as page
        // two.
        pull(videos, -1000);
        TestEnv.waitFor(() -> fileCount(videos) == 11);
        // A movie dated the next day shows only after the pull-down, which reloads the first page
        // alone, so the count falls back to ten.
        media("MOVIE", "20240104_090000.MP4", "20240104_090000");
        pull(videos, 1000);
        TestEnv.waitFor(() -> "2024-01-04".equals(((TextView) row(find(videos, R.id.movie_rv), 0).findViewById(R.id.tvDate)).getText()));
        assertEquals(10, fileCount(videos));
        // Tapping the newest movie hands its plain HTTP path under /MOVIE to the full-screen
        // player.
        cell(videos, 0, 0).findViewById(R.id.iv_img).performClick();
        Intent play = started();
        assertEquals(VideoFullActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://" + cam.address() + "/MOVIE/20240104_090000.MP4", play.getStringExtra("filePath"));
        // List 2 of the browser holds events (the SOS file) and list 1 the photos.
        Fragment events = files(2);
        TestEnv.waitFor(() -> fileCount(events) == 1);
        Fragment photos = files(1);
        TestEnv.waitFor(() -> fileCount(photos) == 1);
        View photo = cell(photos, 0, 0).findViewById(R.id.iv_img);
        photo.performClick();
        Intent show = started();
        assertEquals(DisplayPictureActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("http://" + cam.address() + "/PHOTO/20240103_070200.JPG", show.getStringExtra("fileurl"));
        File local = new File(Common.getLocalDirs(), "20240103_070200.JPG");
        // A long press enters select mode; the looper must idle before the next click, which then
        // selects the photo.
        photo.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        cell(photos, 0, 0).findViewById(R.id.iv_img).performClick();
        ShadowToast.reset();
        // The download button sits on the browser page rather than the photo list, and writes into
        // the app's local folder.
        click(page(1), R.id.down_button);
        TestEnv.waitFor(() -> text(R.string.download_finish).equals(toast()));
        // The downloaded bytes equal the file name, since that is what the card's file holds.
        assertArrayEquals("20240103_070200.JPG".getBytes(), Files.readAllBytes(local.toPath()));
        // Tab 2 of the main screen is the Local page, and the one downloaded photo is its only
        // item.
        tab(2);
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) find(page(2), R.id.rv_local_file_list)).getAdapter().getItemCount());
    }

    /**
     * Opens the settings tab and blocks until the firmware string appears, so callers read values
     * the camera has already sent.
     */
    Fragment settings() throws Exception {
        camera(null, 1);
        open();
        tab(3);
        Fragment page = page(3);
        TestEnv.waitFor(() -> shown(page, R.id.dvr_version).equals("F86_GEELY2K_20240115"));
        return page;
    }

    /**
     * A switch counts as on only when its image is the open-switch mipmap; any other image means
     * off.
     */
    static boolean on(Fragment page, int id) {
        return image(page, id) == R.mipmap.set_swich_open;
    }

    @Test
    public void settingsShowAndChangeTheCameraValues() throws Exception {
        Fragment page = settings();
        // Shown values are compared through as(), not against the camera's raw strings.
        assertEquals(as(page, "1MIN"), shown(page, R.id.recode_time));
        assertEquals(as(page, "Level2"), shown(page, R.id.collision_sensitivity));
        assertTrue(on(page, R.id.iv_recording_switch_slider) && !on(page, R.id.iv_parking_monitor_switch_slider));
        // Option 2 of recording time sends 5MIN under the LoopingVideo key, and the page shows the
        // command-sent toast.
        pick(page, R.id.rl_recode_time, 2);
        TestEnv.waitFor(() -> as(page, "5MIN").equals(shown(page, R.id.recode_time)));
        assertEquals("5MIN", cam.settings.get("LoopingVideo"));
        assertEquals(text(R.string.command_format_send), toast());
        pick(page, R.id.rl_video_resolution, 1);
        TestEnv.waitFor(() -> "1080P@30fps".equals(cam.settings.get("Videores")));
        // Option 0 of collision sensitivity maps to Level4.
        pick(page, R.id.rl_collision_sensitivity, 0);
        TestEnv.waitFor(() -> as(page, "Level4").equals(shown(page, R.id.collision_sensitivity)));
        assertEquals("Level4", cam.settings.get("GSensor"));
        // The switch with the recording id writes the PowerSound key, so turning it off stores
        // OFF.
        click(page, R.id.iv_recording_switch_slider);
        TestEnv.waitFor(() -> !on(page, R.id.iv_recording_switch_slider));
        assertEquals("OFF", cam.settings.get("PowerSound"));
        click(page, R.id.iv_parking_monitor_switch_slider);
        TestEnv.waitFor(() -> on(page, R.id.iv_parking_monitor_switch_slider));
        assertEquals("ON", cam.settings.get("ParkingMonitor"));
        // A setting the camera lacks is refused and the shown value stays.
        cam.settings.remove("Videores");
        // The text is read before the pick, so the refused change can be compared with it
        // afterwards.
        String before = shown(page, R.id.video_resolution);
        ShadowToast.reset();
        pick(page, R.id.rl_video_resolution, 0);
        TestEnv.waitFor(() -> text(R.string.command_format_send_failed).equals(toast()));
        assertEquals(before, shown(page, R.id.video_resolution));
    }

    @Test
    public void wifiCardInfoFormatAndFactoryReset() throws Exception {
        Fragment page = settings();
        media("MOVIE", "20240104_090000.MP4", "20240104_090000");
        click(page, R.id.rl_ssid_set);
        TestEnv.waitFor(() -> dialog() != null && dialog().findViewById(R.id.tv_layout3) != null);
        Dialog wifi = dialog();
        EditText name = wifi.findViewById(R.id.tv_layout3), key = wifi.findViewById(R.id.tv_layout5);
        assertEquals("DASHCAM-0001", name.getText().toString());
        assertEquals("12345678", key.getText().toString());
        // Each row holds a name, a key and the toast expected when the dialog refuses that pair: a
        // short name, a short key, a space in the name, a hyphen in the key, and values equal to
        // the current ones.
        Object[][] checks = {{"CAM", "abcd1234", R.string.wifi_change_toast1}, {"MYCAM-0002", "abc", R.string.wifi_change_toast3},
                {"MY CAM 0002", "abcd1234", R.string.wifi_change_toast2}, {"MYCAM-0002", "abcd-1234", R.string.wifi_change_toast4},
                {"DASHCAM-0001", "12345678", R.string.wifi_change_toast5}};
        refused(wifi, name, key, R.id.tv_layout7, checks);
        name.setText("MYCAM-0002");
        key.setText("abcd1234");
        wifi.findViewById(R.id.tv_layout7).performClick();
        // Only a valid pair reaches the camera's ssid and password.
        TestEnv.waitFor(() -> "MYCAM-0002".equals(cam.ssid) && "abcd1234".equals(cam.password));
        click(page, R.id.rl_card_info);
        TestEnv.waitFor(() -> dialog().findViewById(R.id.tv_sd_card_info_one) != null);
        // The card-info dialog reports capacity as 32.0GB and must be dismissed before the next
        // job opens its own dialog.
        assertEquals("32.0GB", ((TextView) dialog().findViewById(R.id.tv_sd_card_info_one)).getText());
        dialog().dismiss();
        // The shared format-and-reset check takes the folder, a setting key and two of its values;
        // the movie added above gives formatting something to remove.
        formatAndReset(page, "MOVIE", "LoopingVideo", "3MIN", "1MIN");
    }
}
