package com.velnefen.velnefen;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.velnefen.velnefen.activities.MainApplication;
import com.velnefen.velnefen.activities.MainService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part of running the app under Robolectric, as Android does it on a device: external
 * storage is mounted, MainService is created and bound to MainApplication, and the intents the app
 * starts MainService with are delivered to it. Named in src/test/resources/robolectric.properties.
 */
public class HostApplication extends MainApplication {

    public static ServiceController<MainService> service;

    private static int startId;

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(MainService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, MainService.class), service.get().onBind(null));
        super.onCreate();
        service.create();
    }

    /** Delivers every intent the app has started MainService with, then runs the main looper. */
    public static void runStartedServices() {
        HostApplication app = (HostApplication) org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (MainService.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
