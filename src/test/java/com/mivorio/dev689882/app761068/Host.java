/*
 * Keeps one service instance per class name, created on first request and reused after that, so
 * the audio service that screens bind and any later starts of it reach the same object. The
 * constructor has to set the station server and the media durations in place before it creates and
 * binds the audio service. Screen tests call run after each action to drain the queued service
 * starts. A start may queue further starts, and the same loop picks them up.
 */
package com.mivorio.dev689882.app761068;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stationserver.StationServer;

/**
 * The host's part of running the app under Robolectric, which records service starts and binds
 * without running them: it runs each started service as Android would (an IntentService's work
 * on the caller's thread), lets the audio service be bound, gives every media source 30 s of
 * audio, and serves the stations' remote files.
 */
final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created services, keyed by fully qualified class name.
     */
    private final Map<String, Service> services = new HashMap<>();
    /** The actions of the service starts run so far. */
    final List<String> actions = new ArrayList<>();

    Host() throws Exception {
        StationServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // the screens bind the audio service only
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class.getName()).onBind(null));
    }

    Service service(String className) throws Exception {
        Service service = services.get(className);
        if (service == null) {
            // Class.forName needs the fully qualified name; create() runs onCreate once, when the
            // service is first built.
            service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            services.put(className, service);
        }
        return service;
    }

    /** Runs the service starts asked for, and what they lead to, until the app is idle. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Ends when no started service is left in the queue, including starts queued while earlier
        // ones ran.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(intent.getAction());
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                // onHandleIntent is protected, so reflection makes it callable; invoke dispatches
                // to the subclass's override and runs it on the test thread.
                Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            // Idling after each start lets posted work and broadcasts finish before the next start
            // is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
