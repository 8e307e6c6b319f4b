/*
 * Keeps one service object per class, created on first use, and calls onStartCommand on it
 * directly with rising start ids. settle repeats passes that run the intents the app started, wait
 * for workers, drain the main looper and destroy IntentServices that stopped themselves, until
 * nothing new is started. destroy hands an IntentService's worker thread to stopping, so the next
 * waitForWorkers joins it. The constructor must come first in a test: it resets static state left
 * by earlier tests and registers the cache service's binder.
 */
package com.quavebex.djparty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the Android system's part under Robolectric: runs each service the app starts, hands
 * AudioCacheService's binder to whoever binds it, waits for the worker threads and delivers what
 * the main looper holds.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    /**
     * One instance per service class, as the system keeps one per running service, so a repeated
     * start reaches the same instance.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Worker threads of destroyed IntentServices, joined and cleared by waitForWorkers.
     */
    private final List<Thread> stopping = new ArrayList<>();
    private final Intent bindIntent;
    /**
     * Rises with each start, so each onStartCommand gets a new id: 1, 2, 3 and so on.
     */
    private int startId;

    Host() throws Exception {
        // The sandbox keeps static fields from one test to the next; start each from a clean app.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "caches");
        // Static playlist state is reset too, through the app's own static setters given null.
        PlaylistManager.setLastPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        cacheService = service(AudioCacheService.class);
        bindIntent = new Intent(app, AudioCacheService.class);
        // Binding AudioCacheService anywhere in the app now connects to cacheService through its
        // own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(bindIntent.getComponent(), cacheService.onBind(bindIntent));
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = running.get(cls);
        if (service == null) {
            // create() runs onCreate only; commands arrive through start.
            service = Robolectric.buildService(cls).create().get();
            running.put(cls, service);
        }
        return (T) service;
    }

    /** Hands intent to its service, as the system does with a started service's intent. */
    void start(Intent intent) throws Exception {
        // Only explicit intents work, because the class is read from the component name.
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Starts what the app asked for and delivers the results until nothing more happens. */
    void settle() throws Exception {
        // A pass that starts something must be followed by two quiet passes; if nothing is ever
        // started, the loop makes three passes.
        for (int quiet = 0; quiet < 3; quiet++) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric records a bind's intent as started too; binding runs no command.
                if (!next.filterEquals(bindIntent)) {
                    start(next);
                }
                quiet = 0;
            }
            waitForWorkers();
            shadowOf(Looper.getMainLooper()).idle();
            for (Service service : new ArrayList<>(running.values())) {
                // An IntentService that stopped itself has finished; destroying it here means the
                // next start of its class gets a fresh instance.
                if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
                    destroy(service);
                }
            }
        }
    }

    /** Destroys a service as the system does; an IntentService's worker finishes its intent. */
    void destroy(Service service) throws Exception {
        // Removed first, so waitForWorkers stops idling its looper and joins its thread instead.
        running.remove(service.getClass());
        service.onDestroy();
        if (service instanceof IntentService) {
            stopping.add(workerLooper(service).getThread());
        }
    }

    private static Looper workerLooper(Service service) throws Exception {
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        return (Looper) field.get(service);
    }

    /** Waits until the IntentServices' worker threads and the AsyncTasks are idle. */
    void waitForWorkers() throws Exception {
        for (Service service : new ArrayList<>(running.values())) {
            if (service instanceof IntentService) {
                // Idling a worker looper runs every intent already queued on it.
                shadowOf(workerLooper(service)).idle();
            }
        }
        for (Thread thread : stopping) {
            thread.join(30000);
        }
        stopping.clear();
        final CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this empty task runs only after every
        // AsyncTask queued before it; each wait gives up after 30 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        done.await(30, TimeUnit.SECONDS);
    }

    /** Records the local broadcasts with the given actions. */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intents that carry the default category still match; intents with no category match any
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered for the Host's life; LocalBroadcastManager delivers
        // through the main looper, so the list fills when settle idles it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
