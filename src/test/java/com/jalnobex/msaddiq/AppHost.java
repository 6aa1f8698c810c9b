/*
 * The constructor sets process-wide state: a fixed media duration, AsyncTask work queued in
 * backgroundTasks, mounted storage, cleared statics, and binders registered for the cache and
 * player services. service() keeps one live controller per class. deliver() and bind() route
 * intents and bindings to those instances, and destroyStoppedServices() drops the ones that
 * stopped themselves. serve() fills served and servedTypes and sends plain http traffic to a local
 * server through the proxy properties, which close() clears. idle() interleaves all of this work,
 * and screen() renders the settled result as text.
 */
package com.jalnobex.msaddiq;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Android system's part for the app under Robolectric, for the start example and the tests:
 * every started service intent (and every PendingIntent the app fires) goes to one instance of its
 * service, bindService gets that instance's binder, MediaPlayer gets media info for any source,
 * and idle() runs the main looper, the services' workers and AsyncTasks until nothing is left.
 * The sample hosts of the shipped tracks are pointed at an HTTP server on this machine.
 */
final class AppHost {
    /**
     * Every media source reports this duration, so the screen's total time reads "2:05" (125 s is
     * 2 min 5 s).
     */
    static final int TRACK_DURATION_MILLIS = 125000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, in creation order; the cast in service() relies on each
     * key being the class its controller was built for.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    final Map<String, byte[]> served = new HashMap<>();
    final Map<String, String> servedTypes = new HashMap<>();
    /**
     * Filled by the overridden AsyncTask executor. idle() runs this work on its own thread, so
     * nothing runs in the background between idle() calls.
     */
    final Deque<Runnable> backgroundTasks = new ArrayDeque<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private int nextStartId = 1;
    HttpServer server;
    ActivityController<Audio472699> controller;

    AppHost() {
        // Every source, local or remote, gets TRACK_DURATION_MILLIS with a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(backgroundTasks::add);
        // the device has its external storage mounted: downloads go there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a new process: nothing kept in statics by an earlier test's app, such as its services'
        // broadcast receivers or cache maps
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(AudioCacheService.class, "cacheRegistry", null);
        // the cache first: AudioService binds it when it is created
        bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        // A binding is matched by intent, so both intents are registered; either one reaches the
        // same AudioService instance.
        bind(AudioService.class, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        bind(AudioService.class, new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class));
    }

    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void bind(Class<? extends Service> cls, Intent intent) {
        // onBind is called once, up front, and its binder is registered for this exact intent;
        // later bindService calls with an equal intent get that binder.
        IBinder binder = service(cls).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), binder);
    }

    /**
     * The one running instance of a service class, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /**
     * Ends the cache service's instance, as when the app's process ends: the next bind gets a new
     * one.
     */
    void restartCacheService() {
        // remove returns the old controller and destroy runs its onDestroy; the rebind then
        // creates a new instance through service().
        services.remove(AudioCacheService.class).destroy();
        bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    /**
     * Serves the sample tracks' hosts from a server on this machine: every http request goes
     * through it as a proxy, and it answers by path.
     */
    AppHost serveSamples() throws IOException {
        // 8000 and 6000 frames at 8000 Hz give clips of 1 s and 0.75 s.
        serve("/tracks/evening.wav", Samples.wav(8000), "audio/wav");
        serve("/tracks/morning.wav", Samples.wav(6000), "audio/wav");
        // A playlist file whose one entry points, through the proxy, at another served track.
        serve("/tracks/more.m3u", ("#EXTM3U\n#EXTINF:-1,Morning\n"
                + "http://media.msaddiq.example/tracks/morning.wav\n").getBytes(StandardCharsets.UTF_8),
                "audio/x-mpegurl");
        // Served as an HTML page with a single comma-separated line in its body.
        serve("/7.html", "<html><body>12,1,40,100,9,128,Night Song</body></html>"
                .getBytes(StandardCharsets.UTF_8), "text/html");
        return this;
    }

    void serve(String path, byte[] body, String type) throws IOException {
        served.put(path, body);
        servedTypes.put(path, type);
        // Only the first call starts the server; later calls just add to the maps it reads.
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String p = exchange.getRequestURI().getPath();
            byte[] data = served.get(p);
            if (data == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", servedTypes.get(p));
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
            exchange.close();
        });
        server.start();
        // These JVM-wide properties send plain http requests through the server as a proxy, so any
        // host name reaches it; https is not affected.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    void close() {
        if (server != null) server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Starts the playlist screen as the launcher would and lets it settle.
     */
    Audio472699 launch() {
        // setup() takes the activity through create, start, resume and visible before idle()
        // settles its work.
        controller = Robolectric.buildActivity(Audio472699.class).setup();
        idle();
        return controller.get();
    }

    /**
     * Leaves the screen and opens a new one, as a restart of the app's screen does.
     */
    Audio472699 relaunch() {
        controller.pause().stop().destroy();
        idle();
        return launch();
    }

    /**
     * Runs what is due until nothing is left: the main looper, started services, their workers
     * and AsyncTasks.
     */
    void idle() {
        // Each round gives every source of work a turn, because one can feed another: for example,
        // a started service may queue an AsyncTask whose result posts to the main looper. After
        // 1000 rounds without settling, it throws instead of hanging.
        for (int round = 0; round < 1000; ++round) {
            boolean worked = false;
            // The main looper goes first, so anything it starts is handled in this same round.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists a bound intent as started too; binding the cache does not start it
                if (intent.filterEquals(new Intent(app, AudioCacheService.class))) continue;
                deliver(intent);
                worked = true;
            }
            Runnable task;
            while ((task = backgroundTasks.poll()) != null) {
                task.run();
                worked = true;
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                // IntentService handlers run on their own looper, which idling the main looper
                // does not drain.
                Looper worker = workerLooper(controller.get());
                if (worker != null && !shadowOf(worker).isIdle()) {
                    shadowOf(worker).idle();
                    worked = true;
                }
            }
            worked |= destroyStoppedServices();
            // Stops only when a round did nothing and the main looper is still idle, since the
            // other steps may have posted to it.
            if (!worked && shadowOf(Looper.getMainLooper()).isIdle()) return;
        }
        throw new IllegalStateException("the app did not settle");
    }

    /**
     * Hands a started service its intent, as the system does.
     */
    void deliver(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(
                    intent.getComponent().getClassName());
            Service service = service(cls);
            int startId = nextStartId++;
            lastStartIds.put(service, startId);
            service.onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean destroyStoppedServices() {
        boolean destroyed = false;
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry
                : new LinkedHashMap<>(services).entrySet()) {
            Service service = entry.getValue().get();
            // These two live for the host's whole life; restartCacheService is the only way the
            // cache instance ends.
            if (service instanceof AudioService || service instanceof AudioCacheService) continue;
            Integer lastStart = lastStartIds.get(service);
            // Mirrors stopSelf(startId): a stop counts when the service was never delivered an
            // intent, when the stop id is 0, or when it equals the last start id. For example,
            // after starts 3 and 4, stopSelf(3) leaves the service running.
            boolean stopped = shadowOf(service).isStoppedBySelf() && (lastStart == null
                    || shadowOf(service).getStopSelfId() == 0
                    || shadowOf(service).getStopSelfId() == lastStart);
            Looper worker = workerLooper(service);
            // A stopped IntentService whose worker still has messages is kept until they run.
            if (stopped && (worker == null || shadowOf(worker).isIdle())) {
                services.remove(entry.getKey());
                entry.getValue().destroy();
                destroyed = true;
            }
        }
        return destroyed;
    }

    static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) return null;
        try {
            // IntentService keeps its worker looper in this private field; if the field is not
            // there, the reflective read ends in IllegalStateException.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the playlist screen shows, as text.
     */
    String screen() {
        Audio472699 activity = controller.get();
        StringBuilder out = new StringBuilder();
        // Output: the action bar title in brackets, one line per attached row, then the player
        // line with the title, current and total time, and whichever button is shown.
        out.append("[").append(activity.getSupportActionBar().getTitle()).append("]\n");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); ++i) {
            View row = list.getChildAt(i);
            // %2s pads the marker to two characters, so an empty marker gives two spaces and the
            // rows stay aligned.
            out.append(String.format("%2s %s%n", text(row, R.id.track_marker), text(row, R.id.track_row_title)));
        }
        out.append(text(activity.getWindow().getDecorView(), R.id.track_title)).append("  ")
                .append(text(activity.getWindow().getDecorView(), R.id.time_current)).append(" / ")
                .append(text(activity.getWindow().getDecorView(), R.id.time_total)).append("  ")
                .append(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "[pause]" : "[play]");
        return out.toString();
    }

    private static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    /**
     * Managed dialogs as Android has them (registered in robolectric.properties): showDialog
     * prepares the dialog each time, and removeDialog dismisses it.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Forwards to Activity's own implementation, so the real managed-dialog code runs instead
         * of ShadowActivity's.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Direct.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, realActivity).removeDialog(id);
        }

        /**
         * direct = true calls the original method bodies, so these calls do not loop back into the
         * shadow.
         */
        @ForType(value = Activity.class, direct = true)
        interface Direct {
            boolean showDialog(int id, Bundle args);

            void removeDialog(int id);
        }
    }

    /**
     * Sample audio made here: mono 8-bit PCM WAV data.
     */
    static final class Samples {
        static byte[] wav(int frames) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int rate = 8000;
            writeAscii(out, "RIFF");
            // The RIFF size is the 36 header bytes after it plus one data byte per frame; for
            // example, 8000 frames give 8036.
            writeInt(out, 36 + frames);
            writeAscii(out, "WAVEfmt ");
            writeInt(out, 16);
            // Format 1 (PCM) and one channel, each a little-endian 16-bit field.
            out.write(1); out.write(0); out.write(1); out.write(0);
            writeInt(out, rate);
            writeInt(out, rate);
            out.write(1); out.write(0); out.write(8); out.write(0);
            writeAscii(out, "data");
            writeInt(out, frames);
            // Unsigned 8-bit samples centred on 128, the silent level, swing between 78 and 178.
            // The period is 8π, about 25 samples, which is about 318 Hz at 8000 Hz.
            for (int i = 0; i < frames; ++i) out.write(128 + (int) (50 * Math.sin(i / 4.0)));
            return out.toByteArray();
        }

        private static void writeAscii(ByteArrayOutputStream out, String s) {
            out.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
        }

        private static void writeInt(ByteArrayOutputStream out, int v) {
            // Little-endian, lowest byte first; for example, 8036 is written as 0x64, 0x1F, 0, 0.
            for (int i = 0; i < 4; ++i) out.write((v >> (8 * i)) & 0xff);
        }
    }
}
