/*
 * Runs dashcam jobs end to end, from launching the app through detection, preview, the file
 * browser and settings, against the test camera in `cam`, and checks both the screens and the `GET
 * /app/...` requests the camera logged. Subclasses pass the mode, protocol type and the three
 * screen classes they expect, and supply `videoUrl` and `recorderMode`. Each test reaches the
 * camera through `start`, directly or via `settings()`. Tests that need files call `media` before
 * `start`. The `@Before` step resets the shared recording flags of both command classes so every
 * test begins as if the camera were recording.
 */
package com.milato.hihz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.milato.hihz.dialog.AdvancedLoadingDialog;
import com.milato.hihz.dialog.YZSetWifiNameDialog;
import com.milato.hihz.dialog.YZSetWifiPwdDialog;
import com.milato.hihz.protocol.IDeviceProtocol;
import com.milato.hihz.protocol.ProtocolManager;
import com.milato.hihz.sgk.utils.SGKCommand;
import com.milato.hihz.view.FormatSDDialog;
import com.milato.hihz.view.SDCardInfoDialog;
import com.milato.hihz.yz.utils.YZCommand;

import java.io.File;
import java.net.URL;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The jobs of a dashcam that speaks HTTP /app/ with JSON (YZ and SGK share screens and layouts),
 * each from the app's start against the stand-in; subclasses name the protocol's classes.
 */
public abstract class AppCamJobs extends CamJobs {
    /**
     * Expected classes: the page shown at tab 1 and the page shown at tab 3 once the camera is
     * detected, and the activity the preview button starts.
     */
    final Class<?> files, settings, preview;

    /**
     * The mode and type go to `CamJobs`; the three classes are only compared against what the app
     * shows or starts.
     */
    AppCamJobs(String mode, IDeviceProtocol.Type type, Class<?> files, Class<?> settings, Class<?> preview) {
        super(mode, type);
        this.files = files;
        this.settings = settings;
        this.preview = preview;
    }

    /** The play URL of a video the list names. */
    abstract String videoUrl(String name);

    /**
     * The recording flags are static, so they outlive a test; a test that stopped recording would
     * otherwise make the next one start stopped.
     */
    @Before
    public void newProcess() {
        YZCommand.setIsRecording(true);
        SGKCommand.setIsRecording(true);
    }

    /** Starts the app on the stand-in (started first when the test puts files on it). */
    MainActivity start(int cameras) throws Exception {
        // Passing the count of cameras lets the two-camera tests get a camera switch. The launch
        // only returns once detection has finished and page 1 is this protocol's file page, so the
        // callers can use the tabs at once.
        camera(null, cameras);
        return launch(() -> detected() && page(1).getClass() == files);
    }

    boolean asked(String request) {
        // The match is exact against the whole logged line, so the query must be given complete
        // and with its parameters in the same order.
        return cam.requests.contains("GET /app/" + request);
    }

    /** Both requests reached the camera, the first one first. */
    boolean before(String first, String then) {
        // `indexOf` finds the first occurrence of each request. A missing `then` gives -1, and `i
        // < -1` is false, so a missing second request fails the check just as a missing first one
        // does.
        int i = cam.requests.indexOf("GET /app/" + first);
        return i >= 0 && i < cam.requests.indexOf("GET /app/" + then);
    }

    File media(String dir, String name, String time) throws Exception {
        // The time string is read with the pattern yyyyMMddHHmmss, so "20240102081500" gives
        // 08:15:00 on that day, matching the name the file carries.
        return TestEnv.dated(media(dir, name), "yyyyMMddHHmmss", time);
    }

    @Test
    public void detectsItselfAndShowsItsPages() throws Exception {
        // Detection succeeded: the settings page is the protocol's own and page 0 reports the
        // camera connected.
        start(1);
        assertEquals(settings, page(3).getClass());
        assertEquals(text(R.string.devic_connected), ((TextView) find(page(0), R.id.connect_state)).getText());
        // Leaving the camera's network: detection fails and the HZ pages come back.
        cam.stop();
        // The connectivity broadcast triggers a new detection. Because the camera is stopped, that
        // detection fails.
        main.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The test waits for detection to end and not only for the page swap, so the later asserts
        // do not race a detection still in progress.
        TestEnv.waitFor(() -> !ProtocolManager.get().isDetecting() && page(1) instanceof NewFileBrowserFragment);
        assertEquals(SettingsFragment.class, page(3).getClass());
        assertEquals(text(R.string.devic_unconnect), ((TextView) find(page(0), R.id.connect_state)).getText());
    }

    @Test
    public void previewPlaysTheLiveStreamAndDrivesTheCamera() throws Exception {
        // Two cameras, so the switch button later has a rear camera to go to.
        start(2);
        click(page(0), R.id.setting_btn_preview);
        Intent next = started();
        assertEquals(preview.getName(), next.getComponent().getClassName());
        Activity screen = openLive(preview.asSubclass(Activity.class), next);
        View record = screen.findViewById(R.id.btn_record);
        // The record button is selected once the app has read that the camera is recording.
        TestEnv.waitFor(() -> record.isSelected());
        // Opening the preview pushes a time zone of 8 and the phone's system time to the camera.
        assertTrue(asked("settimezone?timezone=8") && requests().stream().anyMatch(r -> r.contains("setsystime?date=")));
        later(2);
        assertTrue(ShadowLog.getLogsForTag("IjkMediaPlayer").stream()
                .anyMatch(l -> l.msg.equals("prepareAsync rtsp://127.0.0.1/live/front")));
        // Stopping asks first; starting does not.
        record.performClick();
        // Stopping shows a confirmation dialog, and the stop is only sent after its confirm button
        // is pressed.
        dialog(Dialog.class).findViewById(R.id.tv_pause_video_cassette_sure).performClick();
        TestEnv.waitFor(() -> !cam.recording && !record.isSelected());
        record.performClick();
        TestEnv.waitFor(() -> cam.recording && record.isSelected());
        // Starting gives no dialog and shows the command-sent toast.
        assertEquals(text(R.string.command_format_send), toast());
        screen.findViewById(R.id.btn_snapshot).performClick();
        TestEnv.waitFor(() -> text(R.string.captrue_image_success).equals(toast()));
        // A snapshot leaves exactly one new file in the camera's event folder.
        assertEquals(1, cam.list("event").size());
        screen.findViewById(R.id.camSwitch).performClick();
        TestEnv.waitFor(() -> text(R.string.change_camera_success).equals(toast()));
        // The switch confirms with a toast and the camera ends up on its rear lens.
        assertTrue(cam.rear);
        closeLive();
        recorderMode();
    }

    /** Recorder mode around the live view (YZ enters it before the stream and leaves it on exit). */
    abstract void recorderMode() throws Exception;

    @Test
    public void filesListPlayShowAndDownload() throws Exception {
        // Six files: three loop videos over two days, two event photos on the later day and one
        // emr video.
        media("loop", "20240102081500_front.MP4", "20240102081500");
        media("loop", "20240102090000_front.MP4", "20240102090000");
        media("loop", "20240103070000_front.MP4", "20240103070000");
        media("event", "20240103070100_front.jpg", "20240103070100");
        media("event", "20240103065900_front.jpg", "20240103065900");
        media("emr", "20240103070200_front.MP4", "20240103070200");
        start(1);
        tab(1);
        Fragment browser = page(1);
        Fragment movie = browser.getChildFragmentManager().getFragments().get(0);
        // Two date rows, three files, the end row; recording stops before playback.
        TestEnv.waitFor(() -> count(movie) == 6);
        // Playback must only be entered after recording has been switched off.
        assertTrue(before("setparamvalue?param=rec&value=0", "playback?param=enter"));
        // Row 0 is the later day's date row, so days are listed newest first.
        assertEquals("2024-01-03", ((TextView) row(find(movie, R.id.movie_rv), 0).findViewById(R.id.tv_time)).getText());
        row(find(movie, R.id.movie_rv), 1).performClick();
        Intent play = started();
        assertEquals(VideoFullActivity.class.getName(), play.getComponent().getClassName());
        // Row 1 is the newest video of the newest day, the 07:00:00 one, so files within a day are
        // listed newest first too.
        assertEquals(videoUrl("loop/20240103070000_front.MP4"), play.getStringExtra("filePath"));
        // Tab 2 lists the emr folder: one date row, one file and the end row make 3.
        Fragment event = files(2);
        TestEnv.waitFor(() -> count(event) == 3);
        row(find(event, R.id.movie_rv), 1).performClick();
        assertEquals(videoUrl("emr/20240103070200_front.MP4"), started().getStringExtra("filePath"));
        Fragment picture = files(1);
        // Both photos fall on the same day: one date row, two photos and the end row make 4. The
        // first listed is the newer 07:01:00 photo.
        TestEnv.waitFor(() -> count(picture) == 4);
        photoShowsAndDownloads(picture, "http://" + cam.address() + "/event/20240103070100_front.jpg", "20240103070100_front.jpg",
                "20240103065900_front.jpg");
    }

    @Test
    public void filesComeAHundredAPageAndPullDownRefreshes() throws Exception {
        // File i gets hour i/60 and minute i%60. For i = 100 that gives hour 01 and minute 40, so
        // every name and time is distinct.
        for (int i = 0; i < 101; i++) {
            media("loop", String.format(Locale.US, "20240102%02d%02d00_front.MP4", i / 60, i % 60),
                    String.format(Locale.US, "20240102%02d%02d00", i / 60, i % 60));
        }
        start(1);
        tab(1);
        Fragment movie = page(1).getChildFragmentManager().getFragments().get(0);
        // The first page holds 100 files plus one date row, giving 101.
        TestEnv.waitFor(() -> count(movie) == 101);
        // Pulling up loads the next page. That is 101 files plus the date row and the end row,
        // giving 103, fetched with start=100 and end=199.
        pull(movie, -1000);
        TestEnv.waitFor(() -> count(movie) == 103);
        assertTrue(asked("getfilelist?folder=loop&start=100&end=199"));
        cam.format();
        // After the card is formatted, pulling down reloads from the start and the list empties.
        pull(movie, 1000);
        TestEnv.waitFor(() -> count(movie) == 0);
    }

    /** Opens the Settings tab and waits for the camera's values. */
    Fragment settings() throws Exception {
        start(1);
        tab(3);
        Fragment page = page(3);
        // The page has received the camera's values once the recording time shows the camera's
        // starting "1Min".
        TestEnv.waitFor(() -> "1Min".equals(shown(page, R.id.recode_time)));
        return page;
    }

    /** Picks an option; the camera takes its index and the page shows the option read back. */
    void change(Fragment page, int row, int item, String name, int label, String option) throws Exception {
        pick(page, row, item);
        TestEnv.waitFor(() -> as(page, option).equals(shown(page, label)));
        // The camera stores the option's index, not its label, so item 2 is kept as "2".
        assertEquals(String.valueOf(item), cam.settings.get(name));
    }

    @Test
    public void settingsShowAndChangeTheCameraValues() throws Exception {
        Fragment page = settings();
        assertTrue(asked("setting?param=enter"));
        assertEquals(as(page, "middle"), shown(page, R.id.collision_sensitivity));
        // `as` turns an option name into the label the page shows. For example, "30second" becomes
        // "30" followed by the seconds unit.
        assertEquals("30" + text(R.string.time_second), as(page, "30second"));
        assertEquals(R.mipmap.set_swich_open, image(page, R.id.iv_recording_switch_slider));
        change(page, R.id.rl_recode_time, 2, "rec_split_duration", R.id.recode_time, "5min");
        assertEquals(text(R.string.command_format_send), toast());
        change(page, R.id.rl_video_resolution, 1, "rec_resolution", R.id.video_resolution, "1080P");
        change(page, R.id.rl_collision_sensitivity, 3, "gsr_sensitivity", R.id.collision_sensitivity, "high");
        change(page, R.id.rl_park_gsr_sensitivity, 0, "park_gsr_sensitivity", R.id.tv_park_gsr_sensitivity, "off");
        // Each switch is toggled once: mic goes from on to "0", parking monitor from off to "1".
        click(page, R.id.iv_recording_switch_slider);
        TestEnv.waitFor(() -> image(page, R.id.iv_recording_switch_slider) == R.mipmap.set_swich_close);
        assertEquals("0", cam.settings.get("mic"));
        click(page, R.id.iv_parking_monitor_switch_slider);
        TestEnv.waitFor(() -> image(page, R.id.iv_parking_monitor_switch_slider) == R.mipmap.set_swich_open);
        assertEquals("1", cam.settings.get("parking_monitor"));
    }

    @Test
    public void aSettingTheCameraRefusesKeepsTheShownValue() throws Exception {
        Fragment page = settings();
        // Leaving setting mode behind the app's back makes the camera refuse the next change.
        new URL("http://" + cam.address() + "/app/setting?param=exit").openStream().close();
        pick(page, R.id.rl_recode_time, 1);
        TestEnv.waitFor(() -> text(R.string.command_format_send_failed).equals(toast()));
        // After the refusal the failure toast appears, and both the page and the camera keep the
        // old value.
        assertEquals("1Min", shown(page, R.id.recode_time));
        assertEquals("0", cam.settings.get("rec_split_duration"));
    }

    @Test
    public void settingsEndTheirSpinnerWhenTheCameraDoesNotAnswer() throws Exception {
        start(1);
        // The camera stops before the Settings tab opens, so its reads fail. The loading dialog
        // must still appear and then close.
        cam.stop();
        tab(3);
        TestEnv.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(AdvancedLoadingDialog.class::isInstance));
        TestEnv.waitFor(() -> !dialog(AdvancedLoadingDialog.class).isShowing());
    }

    @Test
    public void outOfRangeValuesShowTheFirstResolutionAndNoCrash() throws Exception {
        start(1);
        // Indexes past the end of the option lists: the resolution falls back to its first option,
        // "1440p", and the page keeps working.
        cam.settings.put("rec_resolution", "7");
        cam.settings.put("gsr_sensitivity", "9");
        tab(3);
        TestEnv.waitFor(() -> "1440p".equals(shown(page(3), R.id.video_resolution)));
    }

    @Test
    public void wifiNameAndPasswordAreCheckedThenTheCameraRestartsWifi() throws Exception {
        Fragment page = settings();
        click(page, R.id.rl_ssid_set);
        YZSetWifiNameDialog d = dialog(YZSetWifiNameDialog.class);
        assertEquals(cam.ssid, ((EditText) d.findViewById(R.id.et_input_text_content)).getText().toString());
        ((EditText) d.findViewById(R.id.et_input_text_content)).setText("CAR");
        d.findViewById(R.id.tv_save).performClick();
        // "CAR" is refused with a toast, and the dialog stays open for another try.
        assertEquals(text(R.string.ssid_ineptness), toast());
        assertTrue(d.isShowing());
        click(page, R.id.rl_ssid_set);
        ((EditText) d.findViewById(R.id.et_input_text_content)).setText("MY CAR&5678");
        d.findViewById(R.id.tv_save).performClick();
        TestEnv.waitFor(() -> "MY CAR&5678".equals(cam.ssid));
        click(page, R.id.rl_ssid_pwd_set);
        YZSetWifiPwdDialog p = dialog(YZSetWifiPwdDialog.class);
        ((EditText) p.findViewById(R.id.et_input_text_content)).setText("abcdefgh");
        ((EditText) p.findViewById(R.id.et_input_text_content_again)).setText("abcdefgx");
        p.findViewById(R.id.tv_save).performClick();
        // Two passwords that differ are refused, and the dialog stays open.
        assertEquals(text(R.string.dvr_wifi_enter_same_pwd), toast());
        assertTrue(p.isShowing());
        click(page, R.id.rl_ssid_pwd_set);
        ((EditText) p.findViewById(R.id.et_input_text_content)).setText("abc def&gh#1");
        ((EditText) p.findViewById(R.id.et_input_text_content_again)).setText("abc def&gh#1");
        p.findViewById(R.id.tv_save).performClick();
        TestEnv.waitFor(() -> "abc def&gh#1".equals(cam.password));
        // Each accepted change restarts the camera's Wi-Fi, so the name and the password together
        // give two `wifireboot` requests.
        assertEquals(2, requests().stream().filter(r -> r.endsWith("/app/wifireboot")).count());
    }

    @Test
    public void cardInfoFormatAndFactoryReset() throws Exception {
        media("loop", "20240102081500_front.MP4", "20240102081500");
        Fragment page = settings();
        click(page, R.id.rl_card_info);
        SDCardInfoDialog info = dialog(SDCardInfoDialog.class);
        // The dialog shows the card capacity "29.7GB" as the camera reports it.
        assertEquals("29.7GB", ((TextView) info.findViewById(R.id.tv_sd_card_info_one)).getText().toString());
        info.dismiss();
        click(page, R.id.rl_card_format);
        dialog(FormatSDDialog.class).findViewById(R.id.tv_format_sd_btn).performClick();
        // After a format the loop folder is empty and the card info is read a second time.
        TestEnv.waitFor(() -> cam.list("loop").isEmpty() && requests().stream().filter(r -> r.endsWith("getsdinfo")).count() == 2);
        // A non-default value is set here so the factory reset has something to undo.
        change(page, R.id.rl_recode_time, 2, "rec_split_duration", R.id.recode_time, "5min");
        click(page, R.id.rl_factory_rest);
        dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset returns the recording time to the camera's "0".
        TestEnv.waitFor(() -> "0".equals(cam.settings.get("rec_split_duration")));
    }

    @Test
    public void filesSkipStoppingWhenThePreviewStoppedRecording() throws Exception {
        start(1);
        click(page(0), R.id.setting_btn_preview);
        // The preview stops recording and confirms the stop before the test leaves the preview.
        View record = openLive(preview.asSubclass(Activity.class), started()).findViewById(R.id.btn_record);
        TestEnv.waitFor(record::isSelected);
        record.performClick();
        dialog(Dialog.class).findViewById(R.id.tv_pause_video_cassette_sure).performClick();
        TestEnv.waitFor(() -> !record.isSelected());
        closeLive();
        tab(1);
        TestEnv.waitFor(() -> asked("playback?param=enter"));
        // Opening the Files tab afterwards sends no second `rec=0`: the single one counted is the
        // preview's.
        assertEquals(1, requests().stream().filter(r -> r.contains("param=rec&value=0")).count());
    }
}
