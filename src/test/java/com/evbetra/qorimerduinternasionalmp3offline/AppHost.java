package com.evbetra.qorimerduinternasionalmp3offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part that Robolectric leaves out: it creates the services the app binds, and
 * runs the intents the app starts services with, the way Android would deliver them.
 */
final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    /**
     * Each host is a new process: the statics a process starts without are reset, so no screen or
     * cache of an earlier test hears this one's broadcasts.
     */
    AppHost() {
        try {
            Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcastManager.setAccessible(true);
            broadcastManager.set(null, null);
            Field caches = AudioCacheService.class.getDeclaredField("caches");
            caches.setAccessible(true);
            caches.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audio504416_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Creates the service and lets bindService connect the app to it, for intents with one of the
     * given actions (none: an intent with no action).
     */
    <T extends Service> T bind(Class<T> serviceClass, String... actions) {
        T service = service(serviceClass);
        IBinder binder = service.onBind(new Intent(app, serviceClass));
        for (String action : (actions.length > 0) ? actions : new String[]{null}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, serviceClass),
                    new ComponentName(app, serviceClass), binder);
        }
        return service;
    }

    /** The player service, bound as the screen binds it. */
    AudioService bindAudioService() {
        return bind(AudioService.class, "com.evbetra.qorimerduinternasionalmp3offline.audio.action.START",
                "com.evbetra.qorimerduinternasionalmp3offline.audio.action.PLAY");
    }

    /** Both services the screen binds: the player and the audio cache. */
    AudioService bindScreenServices() {
        bind(AudioCacheService.class);
        return bindAudioService();
    }

    /** The running instance of a service, created on first use. */
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = running.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            running.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /**
     * Delivers every intent started so far, and those they start in turn, then runs what they
     * posted to the main thread. An IntentService handles each intent in a fresh instance that
     * ends after it, as one that has nothing left to do does.
     */
    void runStartedServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            idle();
        }
    }

    void deliver(Intent intent) {
        try {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(serviceClass) && !running.containsKey(serviceClass)) {
                // The worker thread's part is done here, on the test's thread, so it is over
                // when this returns.
                IntentService service = Robolectric.buildService(serviceClass.asSubclass(IntentService.class), intent).create().get();
                Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else if (intent.getAction() != null) {
                // Robolectric records bindService's intents as started too; the screen binds the
                // cache service with no action and starts it only with one.
                service(serviceClass.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
