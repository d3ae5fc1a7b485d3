/*
 * Stands in for the Android system in the tests: services are made once per class and kept in a
 * static map, open binds them for the screen, and run, deliver, start and await push started
 * intents through them. reset wipes that state and the app's own static caches, before each test
 * or to stand for a new process.
 */
package com.dorvavex.kubarmu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Android system for the app under Robolectric: one instance of each service, bound
 * where the app binds it, started intents delivered to onStartCommand (an IntentService's work
 * waited for), external storage mounted, and the device's decoder answering every data source with a track of DURATION ms.
 * AsyncTasks run their background work at once, on the thread that executes them.
 */
final class Host {
    /**
     * The length every data source reports, so tests can reason about playback positions inside
     * 5000 ms.
     */
    static final int DURATION = 5000;
    /**
     * One controller per service class, so bindings, starts and lookups all reach the same
     * instance until reset destroys it.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Grows over the whole run and is never reset, so each onStartCommand gets a new start id.
     */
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
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 100));
        // Registered before setup builds the screen, whose binds during setup must already find a
        // service.
        bindable(AudioService.class, "com.dorvavex.kubarmu.audio.action.START");
        bindable(AudioService.class, "com.dorvavex.kubarmu.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.dorvavex.kubarmu.AudioCache.action.START");
        ActivityController<Audio454277> controller = Robolectric.buildActivity(Audio454277.class).setup();
        // Delivers what the screen started while setting up.
        run();
        return controller;
    }

    /**
     * Forgets what an earlier test left in static fields; each test starts with it. Called within a
     * test, it stands for a new process.
     */
    static void reset() {
        for (ServiceController<? extends Service> controller : services.values()) {
            // Runs each service's onDestroy, as the end of a process would.
            controller.destroy();
        }
        services.clear();
        while (shadowOf(app()).getNextStartedService() != null) {
            // work that a stopped process left is lost with it
        }
        try {
            // LocalBroadcastManager keeps a static singleton; clearing it drops every receiver an
            // earlier test registered.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Also undoes a PausedExecutorService that a test put in.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio454277_PlaylistManager.setCurrentPlaylist(null);
        // Null clears the app's static entry for each cache file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio454277_cache.dat", null);
    }

    private static void bindable(Class<? extends Service> type, String action) {
        Service service = service(type);
        Intent intent = new Intent(action, null, app(), type);
        // The binder comes from calling onBind directly and is handed back to binds made with this
        // intent.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app(), type), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create() runs onCreate once, at first use; later lookups return the same object.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Delivers every started intent and idles the main thread until nothing is left to do.
     */
    static void run() {
        // Idles first so work already posted settles, then keeps delivering, since a delivered
        // intent can start more services.
        idle();
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null; intent = shadowOf(app()).getNextStartedService()) {
            deliver(intent);
            idle();
        }
    }

    static void deliver(Intent intent) {
        Service service = start(intent);
        if (service instanceof IntentService) {
            // Other services are not waited for; whatever they post is left to a later idle.
            await((IntentService) service);
        }
    }

    /**
     * Hands the intent to its service; an IntentService works on it on its own thread.
     */
    static Service start(Intent intent) {
        try {
            // The intent must name its component explicitly; the service class is found by that
            // name.
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the IntentService's thread has worked off its intents.
     */
    static void await(IntentService service) {
        try {
            // The looper of the IntentService's worker thread; idling its shadow runs every queued
            // intent through onHandleIntent before this returns.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            shadowOf((Looper) looper.get(service)).idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The local broadcasts with these actions, as they arrive from now on.
     */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast with a category matches only filters naming it, as SetRingtoneService's
        // broadcasts do.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Filled as LocalBroadcastManager delivers on the main thread, so read it after idle or
        // run.
        return received;
    }

    /**
     * A context menu item of the screen: the group names the job, the id the playlist position.
     */
    static RoboMenuItem item(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    static Playlist playlistOf(Audio454277 screen) {
        return ((PlaylistAdapter) screen.recyclerView.getAdapter()).playlist;
    }

    static RecyclerView.ViewHolder row(Audio454277 screen, int position) {
        // Null when the row is not laid out.
        return screen.recyclerView.findViewHolderForAdapterPosition(position);
    }

    static void idle() {
        // Runs the main thread's tasks that are already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
