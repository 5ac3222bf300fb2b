/*
 * Drives the app's services by hand for tests. The constructor registers binders for the bind
 * actions, and service() lazily creates one instance per class and caches it in the shared
 * services map. run() drains the started-service queue in rounds until no new starts appear. Tests
 * construct it before opening screens so that bindService finds the binders, and they later read
 * services to reach or destroy the same instances.
 */
package com.ixlerel.dev864390.app963326;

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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part for the app under Robolectric, which only records started and bound
 * services: each service is created once, bound with its binder, and run with the intents the
 * app starts it with: onStartCommand for each intent started so far, then the IntentServices'
 * work on this thread (their own worker is stopped). Every media source plays for a minute.
 */
final class AppHost {
    /**
     * Package prefix of the app's action names; other tests build their action strings from it.
     */
    static final String X = "com.ixlerel.dev864390.app963326.";
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();

    AppHost() {
        // Every data source reports a 60000 ms duration with no preparation delay, so players
        // prepare at once and show a total of 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bindable(X + "AudioCache.action.START", AudioCacheService.class);
        bindable(X + "audio.action.START", AudioService.class);
        bindable(X + "audio.action.PLAY", AudioService.class);
    }

    private void bindable(String action, Class<? extends Service> type) {
        Intent intent = new Intent(action, null, app, type);
        // Binding an intent equal to this one (same action and component) yields this component
        // name and the binder of the cached instance, which service(type) creates on first use.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            // Quitting the IntentService's own looper keeps its worker thread from handling
            // intents, so run() can invoke onHandleIntent on the test thread instead.
            if (service instanceof IntentService)
                try {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    ((Looper) looper.get(service)).quit();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
        }
        return (T) service;
    }

    /** Runs the services the app has started so far, and what they start in turn. */
    void run() throws Exception {
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        idle();
        // Loops until a round starts nothing new. Work done in one round, such as a download
        // starting a FileDownloader, shows up as the next round's started intents.
        for (List<Intent> started = started(); !started.isEmpty(); started = started()) {
            for (Intent intent : started)
                service(intent).onStartCommand(intent, 0, 1);
            idle();
            for (Intent intent : started)
                if (service(intent) instanceof IntentService) {
                    handle.invoke(service(intent), intent);
                    idle();
                }
        }
    }

    private List<Intent> started() {
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            started.add(intent);
        return started;
    }

    private Service service(Intent intent) throws ClassNotFoundException {
        return service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
