/*
 * Runs the app's Android side under Robolectric so tests can drive it to a settled state. The
 * constructor hooks AsyncTasks, media player creation and data source reads into this host, so it
 * must exist before the app creates players or tasks. Afterwards, step, runUntil, runUntilQuiet
 * and advance deliver started and stopped service intents and run the main looper. The service,
 * bind and unbind methods share the services, binders and connections maps under the host's
 * monitor. The static current field lets HostContextShadow send bindings here.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Android's part of running the app under Robolectric, shared by the tests and the start. It
 * decides nothing the app decides: it keeps one instance per service class, created on first use,
 * delivers each started intent (PendingIntents that target a service arrive the same way) to it,
 * answers bindings with the service's real binder (through HostContextShadow), and runs the main
 * looper until the app is quiet.
 * Its media player reads each source as a device would: a WAV's length is its duration, and a
 * source that cannot be read or decoded fails. Its MediaStore keeps rows as a device does.
 */
public final class AndroidHost {

    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * An entry means the service is created and not yet destroyed; step removes it when the
     * service is stopped, so the next start creates a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Caches the one binder per service class from its first onBind; later bindings reuse it until
     * the service is stopped.
     */
    private final Map<Class<?>, IBinder> binders = new HashMap<>();
    /**
     * A connection stays here while bound; the connected callback posted by bind checks this map,
     * so an unbind made before the looper runs suppresses it.
     */
    private final Map<ServiceConnection, Class<?>> connections = new HashMap<>();
    /** AsyncTasks run here, so the host can tell when they are done. */
    private final ThreadPoolExecutor tasks =
        new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Start ids are shared by all services of this host, begin at 1 and grow by one for each
     * delivered start intent.
     */
    private int nextStartId = 1;
    /**
     * Every player created since the host was made; copy-on-write so the error loop posted by
     * mediaInfo can iterate while new players are added.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    /** The device's MediaStore, registered for its authority when the host is created. */
    public final DeviceMediaStore mediaStore =
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);

    /** The host of the running test or start; HostContextShadow hands it the bindings. */
    static AndroidHost current;

    /**
     * Replaces any earlier host as current and re-registers the Robolectric hooks, so each new
     * host takes over from the one before.
     */
    public AndroidHost() {
        // AsyncTasks run on tasks, so backgroundIdle can count the running and queued ones.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        current = this;
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Sources opened by file descriptor, such as assets, are named and probed by fdSource;
        // string sources go to mediaInfo.
        DataSource.setFileDescriptorTransform(this::fdSource);
        ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
    }

    /**
     * The MediaStore as a device keeps it, as far as the app uses it: rows kept in memory, each
     * insert a new row, a delete by "column=?" removing the rows that match (0 when none do).
     */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * Rows are keyed by id in insert order; public so defaultSound and tests can read them,
         * under the provider's monitor.
         */
        public final Map<Long, ContentValues> rows = new LinkedHashMap<>();
        /**
         * Ids start at 1 and are never reused, so a deleted row's id never comes back.
         */
        private long nextId = 1;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            // Stores a copy, so the caller changing its ContentValues later leaves the row as
            // inserted.
            rows.put(nextId, new ContentValues(values));
            // The first insert returns the given uri with /1 appended, the next with /2.
            return ContentUris.withAppendedId(uri, nextId++);
        }

        @Override
        public synchronized int delete(Uri uri, String where, String[] args) {
            // The column is the text before the first '=', so "title=?" gives "title"; only
            // args[0] is compared, as a string, with each row's value.
            String column = where.substring(0, where.indexOf('='));
            int before = rows.size();
            rows.values().removeIf(row -> args[0].equals(row.getAsString(column)));
            // The size difference is the number removed: 0 when no row matched.
            return before - rows.size();
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            // A class name from an intent or the manifest that has no class becomes an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /** Names a file descriptor source (an asset, say) and reads its media info from the file. */
    private String fdSource(FileDescriptor fd, long offset) {
        // The same descriptor and offset give the same name, as Robolectric's own naming does.
        String name = "fd#" + System.identityHashCode(fd) + "@" + offset;
        // Registers the name as a DataSource, so the media info or exception attached below is
        // found under the same key the player uses.
        DataSource source = DataSource.toDataSource(name);
        try {
            // Only the first 4096 bytes are read; wavDuration needs just the headers.
            ByteBuffer head = ByteBuffer.allocate(4096);
            // A positional read from offset, so the descriptor's own position is left where the
            // app put it.
            new FileInputStream(fd).getChannel().read(head, offset);
            // The second MediaInfo value is 0, so preparing completes without delay.
            ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(wavDuration(head), 0));
        }
        catch (IOException e) {
            // The read or format error is attached to the source, so setting it on a player fails
            // with that exception.
            ShadowMediaPlayer.addException(source, e);
        }
        return name;
    }

    /**
     * Reads a source given by its address (a url or a path). One that cannot be read or decoded
     * fails while preparing, with the error a device gives.
     */
    private MediaInfo mediaInfo(DataSource source) {
        String address;
        try {
            // DataSource keeps its address in a private field, read here by reflection; if the
            // field is missing, an IllegalStateException is thrown.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            address = (String) field.get(source);
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try {
            // An address without a scheme is read as a file path, e.g. "/data/a.wav" becomes
            // "file:/data/a.wav"; a file that does not exist throws IOException.
            URLConnection connection = new URL(address.contains("://") ? address : "file:" + address)
                .openConnection();
            // The 2 s timeouts keep a url that does not answer from stalling the player's
            // preparation.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            ByteBuffer head = ByteBuffer.allocate(4096);
            try (InputStream in = connection.getInputStream()) {
                int count;
                // Fills head until it is full or the stream ends; read returns -1 at the end,
                // which stops the loop.
                while (head.hasRemaining()
                    && (count = in.read(head.array(), head.position(), head.remaining())) > 0) {
                    head.position(head.position() + count);
                }
            }
            // Bytes that are not a WAV with fmt and data chunks throw IOException, handled below
            // like a read failure.
            return new MediaInfo(wavDuration(head), 0);
        }
        catch (IOException e) {
            // A preparation delay of -1 keeps a player in PREPARING; the identity of never lets
            // the posted code find exactly the players given this info.
            MediaInfo never = new MediaInfo(0, -1);
            // Raised later from the main looper, when a player given this info has reached
            // PREPARING; a player not yet preparing at that point is skipped.
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ShadowMediaPlayer player : players) {
                    if (player.getMediaInfo() == never
                        && player.getState() == ShadowMediaPlayer.State.PREPARING) {
                        // Reports an unknown error with the IO extra, so the app's error listener
                        // sees a failed read.
                        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                    }
                }
            });
            return never;
        }
    }

    /** The duration in ms of the WAV whose first bytes head holds. */
    private static int wavDuration(ByteBuffer head) throws IOException {
        // Flip sets the limit to the bytes read and the position to 0; the reads below use
        // absolute indexes.
        head.flip();
        head.order(ByteOrder.LITTLE_ENDIAN);
        // Requires "RIFF" at byte 0 and "WAVE" at byte 8; chunks begin at byte 12.
        if (head.limit() >= 12 && "RIFF".equals(tag(head, 0)) && "WAVE".equals(tag(head, 8))) {
            int byteRate = 0;
            int at = 12;
            // Each chunk is a 4-byte tag, a 4-byte little-endian size and a body; the walk stops
            // when a header lies past the bytes read, a size is negative, or the offset wraps
            // below 12.
            while (at >= 12 && at + 8 <= head.limit() && head.getInt(at + 4) >= 0) {
                if ("fmt ".equals(tag(head, at)) && at + 20 <= head.limit()) {
                    // The byte rate sits 8 bytes into the fmt body, at at + 16.
                    byteRate = head.getInt(at + 16);
                }
                else if ("data".equals(tag(head, at)) && byteRate > 0) {
                    // Computed in long to avoid overflow: a data chunk of 88200 bytes at 44100
                    // bytes per second gives 2000 ms. A data chunk before fmt is skipped, since
                    // byteRate is still 0.
                    return (int) (head.getInt(at + 4) * 1000L / byteRate);
                }
                at += 8 + head.getInt(at + 4);
            }
        }
        // Everything that reaches here counts as a format the player cannot decode.
        throw new IOException("Unsupported media format");
    }

    private static String tag(ByteBuffer head, int at) {
        // Indexes the backing array directly; for a buffer from allocate, array index and buffer
        // index are the same.
        return new String(head.array(), at, 4, StandardCharsets.US_ASCII);
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Service> T service(Class<T> cls) {
        // Synchronized, so a start in step and a bind cannot create two instances of one class.
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create() runs onCreate only; onStartCommand comes from step's delivery of a start
            // intent.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** The MediaStore row of the device's default sound of a RingtoneManager type, or null. */
    public ContentValues defaultSound(int type) {
        // The id at the end of the settings uri is the key of the MediaStore row; the lock matches
        // the provider's synchronized methods.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        synchronized (mediaStore) {
            return uri != null ? mediaStore.rows.get(ContentUris.parseId(uri)) : null;
        }
    }

    /** True once a service of that class has been created by a start or a binding. */
    public synchronized boolean hasService(Class<? extends Service> cls) {
        return services.containsKey(cls);
    }

    /** Binds a connection to the service the intent names: its binder arrives on the main looper. */
    boolean bind(Intent intent, final ServiceConnection connection) {
        // An intent that resolves to no service gives false, as a failed bindService does.
        Class<? extends Service> cls = resolve(intent);
        if (cls == null) {
            return false;
        }
        final ComponentName name = new ComponentName(app, cls);
        final IBinder binder;
        synchronized (this) {
            // Binding alone creates the service without a start.
            service(cls);
            if (!binders.containsKey(cls)) {
                binders.put(cls, services.get(cls).get().onBind(intent));
            }
            binder = binders.get(cls);
            connections.put(connection, cls);
        }
        // The connection is told only when the main looper next runs, through step, runUntil or
        // advance.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connections.containsKey(connection)) {
                    connection.onServiceConnected(name, binder);
                }
            }
        });
        return true;
    }

    /** Ends a binding made through the host; false for one it did not make. */
    synchronized boolean unbind(ServiceConnection connection) {
        // Removes only the record; the service is neither unbound nor destroyed and stays until
        // stopped.
        return connections.remove(connection) != null;
    }

    private Class<? extends Service> resolve(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            // An implicit intent is resolved through the package manager; no match gives null.
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return null;
            }
            return serviceClass(info.serviceInfo.name);
        }
        return serviceClass(component.getClassName());
    }

    /** One pass: started and stopped services delivered, then the main looper run. */
    public boolean step() {
        boolean acted = false;
        Intent intent;
        // Drains every start recorded by ShadowApplication, delivering each to the single instance
        // with the next start id; unresolved intents are dropped.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Class<? extends Service> cls = resolve(intent);
            if (cls != null) {
                service(cls);
                ServiceController<? extends Service> controller;
                synchronized (this) {
                    controller = services.get(cls);
                }
                controller.withIntent(intent).startCommand(0, nextStartId++);
                acted = true;
            }
        }
        // A stop removes the controller and binder under the lock, then destroys outside it; a
        // stop for a service never created does nothing.
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            Class<? extends Service> cls = resolve(intent);
            ServiceController<? extends Service> controller;
            synchronized (this) {
                controller = cls != null ? services.remove(cls) : null;
                binders.remove(cls);
            }
            if (controller != null) {
                controller.destroy();
                acted = true;
            }
        }
        // Runs the main looper's due messages, including ones they post; acted reports whether
        // this pass did anything.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        if (!main.isIdle()) {
            main.idle();
            acted = true;
        }
        return acted;
    }

    private boolean backgroundIdle() {
        // Not idle while any AsyncTask is running or queued.
        if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
            return false;
        }
        // Every looper other than the main one must also have nothing pending.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && !looper.getQueue().isIdle()) {
                return false;
            }
        }
        return true;
    }

    /** Runs the app until done says so; fails after timeoutMs. */
    public void runUntil(BooleanSupplier done, long timeoutMs) {
        // Uses wall-clock time; done is checked after every pass, and the 10 ms pause gives
        // background threads time to work.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in " + timeoutMs + " ms");
            }
            pause(10);
        }
    }

    /** Runs the app until nothing is left to do: no intent, message or task pending. */
    public void runUntilQuiet() {
        // Ends after five passes in a row with nothing delivered and background work idle, about
        // 100 ms of quiet; after 20 s it returns without failing.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            boolean acted = step();
            // Any action or background work resets the count to zero.
            quiet = (!acted && backgroundIdle()) ? quiet + 1 : 0;
            pause(20);
        }
    }

    /** Advances the main looper's clock, as time passing on a device. */
    public void advance(long ms) {
        // idleFor moves the clock forward and runs messages due by then; step then delivers any
        // service starts those messages made.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        step();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
