package com.milato.hihz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.milato.hihz.component.AppService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Run settings for tests: every address points at this machine. */
public final class TestEnv {

    private TestEnv() {
    }

    /** No dashcam and no server: both settings name a closed port on 127.0.0.1. */
    public static void noDevice() {
        System.setProperty("hihz.camera", "127.0.0.1:9");
        System.setProperty("hihz.server", "http://127.0.0.1:9");
        bindAppService();
    }

    /** bindService hands the activities the real AppService, as on a phone. */
    public static void bindAppService() {
        Application app = RuntimeEnvironment.getApplication();
        AppService service = Robolectric.setupService(AppService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AppService.class), service.onBind(null));
    }
}
