/*
 * Drives every HZ job through the app's UI against a Dashcam in hz mode. Each test checks what the
 * screens show as well as what the camera recorded: its settings map, files, requests, recording,
 * rear view and Wi-Fi values. Tests start the camera with a model and camera count, open the main
 * screen and move across tabs 0 to 3. The settings helpers find rows by their shown name, so they
 * still work if the list's order changes.
 */
package com.milato.hihz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.biz.OTAVersionDB;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.common.Config;
import com.milato.hihz.common.Type;
import com.milato.hihz.entity.OTAVersionBean;
import com.milato.hihz.protocol.IDeviceProtocol;
import com.milato.hihz.protocol.ProtocolManager;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.DisplayPictureActivity;
import com.milato.hihz.utils.SPUtils;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

/** Every job of an HZ dashcam, from the main screen, against the stand-in in HZ mode. */
@RunWith(RobolectricTestRunner.class)
public class HzJobsTest extends CgiCamJobs {

    public HzJobsTest() {
        super("hz", IDeviceProtocol.Type.HZ);
    }

    /**
     * The model and camera count take effect only if no camera has started yet.
     */
    MainActivity connect(String model, int cameras) throws Exception {
        camera(model, cameras);
        return open();
    }

    int deviceType() {
        // The device type the app stored in SPUtils under device_type; -1 when nothing is stored.
        return (int) SPUtils.get(main.get(), "device_type", -1);
    }

    /** Asks the camera directly, as a second phone would. */
    String ask(String query) throws Exception {
        // Sends the query to Config.cgi through CameraCommand without any screen, so a test can
        // change camera state that the app must then notice.
        return CameraCommand.sendRequest(new URL("http://" + cam.address() + "/cgi-bin/Config.cgi?action=" + query));
    }

    @Test
    public void deviceTabShowsConnectedAndStoresTheModel() throws Exception {
        connect("HIDVR", 1);
        assertEquals(NewFileBrowserFragment.class, page(1).getClass());
        assertEquals(SettingsFragment.class, page(3).getClass());
        assertEquals(text(R.string.devic_connected), ((TextView) find(page(0), R.id.connect_state)).getText());
        assertEquals(Type.DeviceType.HIDVR.getVal(), deviceType());
    }

    @Test
    public void deviceTabShowsNotConnectedWhenNothingAnswers() throws Exception {
        // TestEnv.noDevice lets detection find nothing, so the launch waits for detection to end
        // rather than for a type.
        TestEnv.noDevice();
        launch(() -> !ProtocolManager.get().isDetecting());
        assertFalse(ProtocolManager.get().isConnected());
        assertEquals(text(R.string.devic_unconnect), ((TextView) find(page(0), R.id.connect_state)).getText());
        assertEquals(NewFileBrowserFragment.class, page(1).getClass());
    }

    @Test
    public void unknownModelIsTypedByItsCameraCount() throws Exception {
        connect("ZX9", 1);
        // ZX9 is not a known model; with one camera the app stores A60, while A60 with two cameras
        // gives A60FR in the next test.
        assertEquals(Type.DeviceType.A60.getVal(), deviceType());
    }

    @Test
    public void previewPlaysTheLiveUrlAndDrivesTheCamera() throws Exception {
        connect("A60", 2);
        assertEquals(Type.DeviceType.A60FR.getVal(), deviceType());
        // Setting the camera clock to 07:08:09 gives the preview's time label a known hour and
        // minute to wait for.
        ask("set&property=TimeSettings&value=2020$05$06$07$08$09$");
        PreviewActivity preview = preview();
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(preview, "mMediaPlayer")).isPlaying());
        View record = preview.findViewById(R.id.btn_record), mic = preview.findViewById(R.id.btn_mic);
        View camSwitch = preview.findViewById(R.id.camSwitch);
        TextView clock = preview.findViewById(R.id.time_label);
        // A selected record button means the camera is already recording when the preview opens.
        TestEnv.waitFor(() -> record.isSelected() && clock.getText().toString().startsWith("07:08:"));
        // Stopping asks first; starting does not.
        record.performClick();
        dialog().findViewById(R.id.tv_pause_video_cassette_sure).performClick();
        TestEnv.waitFor(() -> text(R.string.video_cassette_pause_success).equals(toast()));
        // The camera and the button must both show recording stopped.
        assertFalse(cam.recording || record.isSelected());
        record.performClick();
        TestEnv.waitFor(() -> text(R.string.video_cassette_start_success).equals(toast()));
        assertTrue(cam.recording && record.isSelected());
        preview.findViewById(R.id.btn_snapshot).performClick();
        TestEnv.waitFor(() -> text(R.string.captrue_image_success).equals(toast()));
        mic.performClick();
        TestEnv.waitFor(() -> mic.isSelected());
        // A selected mic button corresponds to MovieAudio OFF on the camera.
        assertEquals("OFF", cam.settings.get("MovieAudio"));
        assertEquals(View.VISIBLE, camSwitch.getVisibility());
        camSwitch.performClick();
        TestEnv.waitFor(() -> camSwitch.isSelected());
        // camSwitch shows because this camera has two cameras; selecting it turns on the camera's
        // rear view.
        assertTrue(cam.rear);
        closeLive();
        // The snapshot lists among the camera's photos.
        tab(1);
        Fragment photos = files(1);
        // The snapshot taken above is the only photo.
        TestEnv.waitFor(() -> fileCount(photos) == 1);
    }

    @Test
    public void previewOfAGatedModelAsksForThePassword() throws Exception {
        connect("SG09p", 1);
        assertEquals(Type.DeviceType.SG09p.getVal(), deviceType());
        preview();
        // Pausing and resuming the preview is what brings up the password dialog on this gated
        // model.
        live.pause().resume();
        Dialog psw = dialog();
        assertTrue(psw.isShowing());
        EditText input = psw.findViewById(R.id.et_input_psw_input);
        input.setText("1234");
        psw.findViewById(R.id.tv_input_psw_sure).performClick();
        // A wrong code keeps the dialog open and toasts input_psw_error; the accepted code then
        // closes it and sets Config.isAllowUserSee.
        assertEquals(text(R.string.input_psw_error), toast());
        input.setText("0000");
        psw.findViewById(R.id.tv_input_psw_sure).performClick();
        assertFalse(psw.isShowing());
        assertTrue(Config.isAllowUserSee);
    }

    @Test
    public void filesPagesListByDateWithThumbnailsMoreAndAfresh() throws Exception {
        camera("HIDVR", 1);
        // Eleven videos on 2024-01-02 plus one on 2024-01-03 make twelve in DCIM, so a first page
        // of ten leaves two for loading more.
        for (int i = 0; i < 11; i++) {
            media("DCIM", String.format(Locale.US, "20240102_08%02d00.MP4", i), String.format(Locale.US, "20240102_08%02d00", i));
        }
        media("DCIM", "20240103_070000.MP4", "20240103_070000");
        media("Event", "20240103_070100.MP4", "20240103_070100");
        media("Photo", "20240103_070200.JPG", "20240103_070200");
        open();
        tab(1);
        Fragment videos = files(0);
        // The first page holds ten files, with the newest date as row 0.
        TestEnv.waitFor(() -> fileCount(videos) == 10);
        assertEquals("2024-01-03", ((TextView) row(find(videos, R.id.movie_rv), 0).findViewById(R.id.tvDate)).getText());
        assertEquals("07:00:00", ((TextView) cell(videos, 0, 0).findViewById(R.id.tv_time)).getText());
        // The request for the newest video's hidden jpg shows that thumbnails are fetched from the
        // camera.
        TestEnv.waitFor(() -> cam.requests.contains("GET /DCIM/.20240103_070000.jpg"));
        // Settling before the pull lets the thumbnail requests finish first.
        settle();
        pull(videos, -1000);
        TestEnv.waitFor(() -> fileCount(videos) == 12);
        // The second page asks for up to 10 files from index 10; the 2 left make 12 in all.
        assertTrue(requests().stream().anyMatch(r -> r.contains("property=DCIM&format=all&count=10&from=10")));
        // The browser's header shows the file_count text followed by the number.
        assertEquals(text(R.string.file_count) + 12, ((TextView) find(page(1), R.id.file_num)).getText());
        // Pull-down reads the first page afresh.
        media("DCIM", "20240104_090000.MP4", "20240104_090000");
        // Pull-down replaces the list with a fresh first page: ten files again, now headed by
        // 2024-01-04.
        pull(videos, 1000);
        TestEnv.waitFor(() -> "2024-01-04".equals(((TextView) row(find(videos, R.id.movie_rv), 0).findViewById(R.id.tvDate)).getText()));
        assertEquals(10, fileCount(videos));
        // The Event and Photo pages each list their one file.
        Fragment events = files(2);
        TestEnv.waitFor(() -> fileCount(events) == 1);
        Fragment photos = files(1);
        TestEnv.waitFor(() -> fileCount(photos) == 1);
    }

    @Test
    public void filesPlayShowSelectAndDownload() throws Exception {
        camera("HIDVR", 1);
        media("DCIM", "20240103_070000.MP4", "20240103_070000");
        media("Photo", "20240103_070200.JPG", "20240103_070200");
        open();
        tab(1);
        Fragment videos = files(0);
        TestEnv.waitFor(() -> fileCount(videos) == 1);
        // A tap on a video cell starts VLCPlayerActivity with the file's http url.
        cell(videos, 0, 0).findViewById(R.id.iv_img).performClick();
        Intent play = started();
        assertEquals(VLCPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://" + cam.address() + "/DCIM/20240103_070000.MP4", play.getStringExtra("url"));
        Fragment photos = files(1);
        TestEnv.waitFor(() -> fileCount(photos) == 1);
        cell(photos, 0, 0).findViewById(R.id.iv_img).performClick();
        Intent show = started();
        assertEquals(DisplayPictureActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("http://" + cam.address() + "/Photo/20240103_070200.JPG", show.getStringExtra("fileurl"));
        // Long press selects; Download saves into the app's folder, asking before it overwrites.
        File local = new File(Common.getLocalDirs(), "20240103_070200.JPG");
        // Round 0 downloads a fresh copy; round 1 downloads again and must confirm overwriting it.
        for (int round = 0; round < 2; round++) {
            cell(photos, 0, 0).findViewById(R.id.iv_img).performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, find(page(1), R.id.edit_layout).getVisibility());
            cell(photos, 0, 0).findViewById(R.id.iv_img).performClick();
            if (round == 0) {
                // A second tap unselects.
                assertTrue(cell(photos, 0, 0).findViewById(R.id.choose).isSelected());
                cell(photos, 0, 0).findViewById(R.id.iv_img).performClick();
                assertFalse(cell(photos, 0, 0).findViewById(R.id.choose).isSelected());
                // The third tap selects the cell again, so both rounds reach Download with the
                // photo selected.
                cell(photos, 0, 0).findViewById(R.id.iv_img).performClick();
            }
            assertTrue(cell(photos, 0, 0).findViewById(R.id.choose).isSelected());
            // Resetting makes the wait below see this round's download_finish, not the previous
            // round's.
            ShadowToast.reset();
            click(page(1), R.id.down_button);
            if (round == 1) {
                // This confirmation is a platform AlertDialog, unlike the appcompat one used for
                // factory reset.
                android.app.AlertDialog ask = (android.app.AlertDialog) dialog();
                assertEquals(text(R.string.msg_file_exists), ((TextView) ask.findViewById(android.R.id.message)).getText());
                ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            TestEnv.waitFor(() -> text(R.string.download_finish).equals(toast()));
        }
        // The content equals the name, as media() wrote it.
        assertArrayEquals("20240103_070200.JPG".getBytes(), Files.readAllBytes(local.toPath()));
        tab(2);
        // Two downloads of the same name still leave one local file.
        assertEquals(1, ((RecyclerView) find(page(2), R.id.rv_local_file_list)).getAdapter().getItemCount());
    }

    /** The settings list of the Settings tab, once it shows the camera's values. */
    ListView settings() throws Exception {
        tab(3);
        ListView list = (ListView) find(page(3), R.id.settings_list_view);
        // The version label ends with the model and 20240115 once the camera's values have loaded;
        // waiting on it keeps reads from seeing defaults.
        TestEnv.waitFor(() -> ((TextView) find(page(3), R.id.dvr_versionName)).getText().toString().endsWith(cam.model + "_20240115"));
        return list;
    }

    static int position(ListView list, int name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the shown name of each SettingMenu; if no row matches, an AssertionError
            // carries the text.
            if (text(name).equals(((SettingsFragment.SettingMenu) list.getAdapter().getItem(i)).name)) {
                return i;
            }
        }
        throw new AssertionError(text(name));
    }

    static View setting(ListView list, int name) {
        // getView builds a fresh row from the adapter on every call, so values read reflect the
        // adapter's current data.
        return list.getAdapter().getView(position(list, name), null, list);
    }

    static String value(ListView list, int name) {
        return ((TextView) setting(list, name).findViewById(R.id.menu_value_tv)).getText().toString();
    }

    static boolean on(ListView list, int name) {
        return setting(list, name).findViewById(R.id.iv_switch_button).isSelected();
    }

    static void tap(ListView list, int name) {
        int p = position(list, name);
        // The click passes the position as its id, then idles so the click's posted work runs.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void choose(ListView list, int name, int option) throws Exception {
        tap(list, name);
        // option is a view id inside the dialog the row opens.
        dialog().findViewById(option).performClick();
    }

    @Test
    public void settingsShowAndChangeTheCameraValues() throws Exception {
        connect("F6", 1);
        ListView list = settings();
        // The F6 camera's starting values are a one-minute loop, middle G-sensor and sound on.
        assertEquals(text(R.string.one_minute), value(list, R.string.menu_time_setting));
        assertEquals(text(R.string.middle), value(list, R.string.menu_gsensor));
        assertTrue(on(list, R.string.menu_sound_switch));
        choose(list, R.string.menu_time_setting, R.id.tv_set_video_time_three);
        TestEnv.waitFor(() -> text(R.string.three_minute).equals(value(list, R.string.menu_time_setting)));
        // The three-minute choice is stored as 3MIN under LoopingVideo.
        assertEquals("3MIN", cam.settings.get("LoopingVideo"));
        // Recording stops for the change and starts again after it.
        settle();
        // Once settled, recording has started again.
        assertTrue(cam.recording);
        choose(list, R.string.menu_gsensor, R.id.tv_set_sensitive_level_high);
        TestEnv.waitFor(() -> text(R.string.high).equals(value(list, R.string.menu_gsensor)));
        assertEquals("LEVEL4", cam.settings.get("GSensor"));
        tap(list, R.string.menu_parking_monitor);
        TestEnv.waitFor(() -> on(list, R.string.menu_parking_monitor));
        assertEquals("ENABLE", cam.settings.get("ParkingMonitor"));
        tap(list, R.string.menu_sound_switch);
        TestEnv.waitFor(() -> !on(list, R.string.menu_sound_switch));
        assertEquals("OFF", cam.settings.get("VoiceSwitch"));
        tap(list, R.string.rotate_camera_180);
        TestEnv.waitFor(() -> on(list, R.string.rotate_camera_180));
        assertEquals("ON", cam.settings.get("FlipSensor"));
        // Time-lapse asks before it turns on.
        choose(list, R.string.Time_lapse_video, R.id.tv_time_lapse_sure);
        // The confirming button turns the switch on and writes ON to TimeLapseRecord.
        TestEnv.waitFor(() -> on(list, R.string.Time_lapse_video));
        assertEquals("ON", cam.settings.get("TimeLapseRecord"));
        assertEquals(text(R.string.command_succeeded), toast());
        // The decoder is kept on the phone.
        settle();
        // The count is taken after settling, so any request caused by the decoder choice would
        // change it.
        int sent = cam.requests.size();
        choose(list, R.string.video_decode, R.id.tv_set_video_decode_two);
        assertEquals(text(R.string.decode_hard), value(list, R.string.video_decode));
        assertEquals(true, SPUtils.get(main.get(), "HWDecode", false));
        assertEquals(sent, cam.requests.size());
    }

    @Test
    public void settingsWifiCardFormatAndFactoryReset() throws Exception {
        camera("HIDVR", 1);
        media("DCIM", "20240103_070000.MP4", "20240103_070000");
        open();
        ListView list = settings();
        // Wi-Fi name and password, each with its checks.
        tap(list, R.string.menu_set_ssid);
        Dialog wifi = dialog();
        EditText ssid = wifi.findViewById(R.id.ssid), key = wifi.findViewById(R.id.password);
        // The dialog fills in the camera's current name and key.
        TestEnv.waitFor(() -> "DASHCAM-0001".equals(ssid.getText().toString()) && "12345678".equals(key.getText().toString()));
        // Five refused pairs: a short name, a short key, a long key, spaces in the name and a dash
        // in the key, each with its own toast.
        Object[][] checks = {{"CAM", "abcd1234", R.string.ssid_ineptness}, {"MYCAM-0002", "abc", R.string.ssid_key_ineptness},
                {"MYCAM-0002", "abcdefghijk1234567890", R.string.ssid_key_ineptmore}, {"MY CAM 0002", "abcd1234", R.string.wifi_name_limit},
                {"MYCAM-0002", "abcd-1234", R.string.wifi_psw_limit}};
        refused(wifi, ssid, key, R.id.ok_button, checks);
        key.setText("abcd1234");
        ssid.setText("MYCAM-0002");
        wifi.findViewById(R.id.ok_button).performClick();
        // The dialog closes at once; the camera receives the new name and key afterwards.
        assertFalse(wifi.isShowing());
        TestEnv.waitFor(() -> "MYCAM-0002".equals(cam.ssid) && "abcd1234".equals(cam.password));
        // Card info.
        tap(list, R.string.menu_memory_info);
        TestEnv.waitFor(() -> dialog().findViewById(R.id.tv_sd_card_info_one) != null);
        // 32GB is the card size the camera reports.
        assertEquals("32GB", ((TextView) dialog().findViewById(R.id.tv_sd_card_info_one)).getText());
        dialog().dismiss();
        // Format asks first, then the Files tab shows an empty card.
        choose(list, R.string.menu_format, R.id.tv_format_sd_btn);
        TestEnv.waitFor(() -> cam.list("DCIM").isEmpty());
        tab(1);
        Fragment videos = files(0);
        // The wait also needs the format flag in SPUtils to read false; true is the default when
        // it is missing.
        TestEnv.waitFor(() -> fileCount(videos) == 0 && !(Boolean) SPUtils.get(main.get(), "format", true));
        // Factory reset asks first, then the camera's defaults show.
        ask("set&property=GSensor&value=LEVEL0");
        tab(3);
        TestEnv.waitFor(() -> text(R.string.low).equals(value(list, R.string.menu_gsensor)));
        tap(list, R.string.factory_reset);
        TestEnv.waitFor(() -> dialog() instanceof AlertDialog);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> "LEVEL2".equals(cam.settings.get("GSensor")) && text(R.string.middle).equals(value(list, R.string.menu_gsensor)));
    }

    @Test
    public void aSettingTheCameraRefusesKeepsTheSwitchAndFreesIt() throws Exception {
        connect("HIDVR", 1);
        // With VoiceSwitch gone from the camera's settings, the set request for it is refused.
        cam.settings.remove("VoiceSwitch");
        ListView list = settings();
        tap(list, R.string.menu_sound_switch);
        // The switch is disabled while the request is in flight.
        assertFalse(setting(list, R.string.menu_sound_switch).findViewById(R.id.iv_switch_button).isEnabled());
        TestEnv.waitFor(() -> requests().stream().anyMatch(r -> r.endsWith("property=VoiceSwitch&value=ON")));
        settle();
        assertFalse(on(list, R.string.menu_sound_switch));
        assertNotEquals(text(R.string.command_succeeded), toast());
        // Two seconds of main-looper time enable the switch again.
        later(2);
        assertTrue(setting(list, R.string.menu_sound_switch).findViewById(R.id.iv_switch_button).isEnabled());
    }

    @Test
    public void wifiModeScreenSwitchesTheCameraToAndroidAndBack() throws Exception {
        connect("HIDVR", 1);
        click(page(0), R.id.setting_btn_android_mode);
        WifiChangeActivity wifi = Robolectric.buildActivity(WifiChangeActivity.class, started()).setup().get();
        wifi.findViewById(R.id.btn_android_mode).performClick();
        TestEnv.waitFor(() -> text(R.string.change_android_mode_success).equals(toast()));
        // Android mode shows on the camera as Net.Dev.1.Type P2P, and factory mode as AP.
        assertTrue(ask("get&property=Net.Dev.1.Type").contains("=P2P"));
        wifi.findViewById(R.id.btn_factory_mode).performClick();
        TestEnv.waitFor(() -> text(R.string.change_factory_mode_success).equals(toast()));
        assertTrue(ask("get&property=Net.Dev.1.Type").contains("=AP"));
    }

    @Test
    public void newerFirmwareOnThePhoneIsOfferedAndUploaded() throws Exception {
        connect("HIDVR", 1);
        // A firmware file named by model and date, registered in the OTA database under the HIDVR
        // type.
        File fw = new File(main.get().getFilesDir(), "HIDVR_20250101.bin");
        Files.write(fw.toPath(), "firmware 20250101".getBytes());
        OTAVersionBean stored = new OTAVersionBean();
        stored.setDeviceType(Type.DvrVersionType.HIDVR.getVal());
        // Version 20230101 is older than the camera's 20240115, so no upload is offered.
        stored.setVersionNo("HIDVR_20230101");
        stored.setLcoalPath(fw.getAbsolutePath());
        OTAVersionDB.getInstance().addEntity(stored);
        // An older firmware is not offered.
        preview();
        settle();
        assertFalse(dialog() != null && dialog().isShowing());
        closeLive();
        // 20250101 is newer than the camera's version, so the next preview offers the upload.
        stored.setVersionNo("HIDVR_20250101");
        OTAVersionDB.getInstance().updateEntity(stored);
        preview();
        TestEnv.waitFor(() -> dialog() != null && dialog().isShowing());
        Dialog upload = dialog();
        upload.findViewById(R.id.tv_upload_firware_sure).performClick();
        TestEnv.waitFor(() -> text(R.string.upload_firmware_finish).equals(toast()));
        assertEquals("100%", ((TextView) upload.findViewById(R.id.tv_show_download_percent)).getText());
        // The preview screen finishes once the upload is done.
        assertTrue(live.get().isFinishing());
        // The camera's folder must hold the uploaded file byte for byte, and the camera must have
        // received a POST to /action/upload.
        assertArrayEquals(Files.readAllBytes(fw.toPath()), Files.readAllBytes(new File(cam.folder, fw.getName()).toPath()));
        assertTrue(cam.requests.contains("POST /action/upload"));
    }
}
