package com.dorvavex.kubarmu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the Android system for the app under Robolectric: one instance of each service, bound
 * where the app binds it, started intents delivered to onStartCommand (an IntentService's work
 * waited for), and the device's decoder answering every data source with a track of DURATION ms.
 */
final class Host {
    static final int DURATION = 5000;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Launches the screen as the launcher does and lets everything it starts run.
     */
    static ActivityController<Audio454277> open() {
        reset();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        bindable(AudioService.class, "com.dorvavex.kubarmu.audio.action.START");
        bindable(AudioService.class, "com.dorvavex.kubarmu.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.dorvavex.kubarmu.AudioCache.action.START");
        ActivityController<Audio454277> controller = Robolectric.buildActivity(Audio454277.class).setup();
        run();
        return controller;
    }

    /**
     * Forgets what an earlier test left in static fields.
     */
    static void reset() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        Audio454277_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio454277_cache.dat", null);
    }

    private static void bindable(Class<? extends Service> type, String action) {
        Service service = service(type);
        Intent intent = new Intent(action, null, app(), type);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), type), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Delivers every started intent and idles the main thread until nothing is left to do.
     */
    static void run() {
        idle();
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null; intent = shadowOf(app()).getNextStartedService()) {
            deliver(intent);
            idle();
        }
    }

    static void deliver(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
