package com.rennonor.sholawatnissa.sabyanoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Android's part of running the app under Robolectric, shared by the tests and the start. It
 * decides nothing the app decides: it keeps one instance per service class, delivers each
 * started intent (PendingIntents that target a service arrive the same way) to it, answers
 * bindings with the service's real binder, and runs the main looper until the app is quiet.
 */
public final class AndroidHost {

    public final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** AsyncTasks run here, so the host can tell when they are done. */
    private final ThreadPoolExecutor tasks =
        new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private int nextStartId = 1;

    public AndroidHost() {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // Robolectric needs a bound service's binder before bindService is called, so each
        // service that answers bindings is created when the host starts.
        for (ServiceInfo info : manifestServices()) {
            Class<? extends Service> cls = serviceClass(info.name);
            if (cls != null && !IntentService.class.isAssignableFrom(cls)) {
                service(cls);
            }
        }
    }

    private ServiceInfo[] manifestServices() {
        try {
            PackageInfo info = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
            return info.services != null ? info.services : new ServiceInfo[0];
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The one instance of a service class, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
            Service service = controller.get();
            IBinder binder = service.onBind(new Intent(app, cls));
            // Robolectric answers every binding with the last binder set here, so a service that
            // answers none (a null binder) must not take the place of one that does.
            if (binder != null) {
                shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
            }
        }
        return (T) controller.get();
    }

    /** True once a service of that class has been created by a start or a binding. */
    public synchronized boolean hasService(Class<? extends Service> cls) {
        return services.containsKey(cls);
    }

    private Class<? extends Service> resolve(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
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
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            Class<? extends Service> cls = resolve(intent);
            ServiceController<? extends Service> controller;
            synchronized (this) {
                controller = cls != null ? services.remove(cls) : null;
            }
            if (controller != null) {
                controller.destroy();
                acted = true;
            }
        }
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        if (!main.isIdle()) {
            main.idle();
            acted = true;
        }
        return acted;
    }

    private boolean backgroundIdle() {
        if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
            return false;
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && !looper.getQueue().isIdle()) {
                return false;
            }
        }
        return true;
    }

    /** Runs the app until done says so; fails after timeoutMs. */
    public void runUntil(BooleanSupplier done, long timeoutMs) {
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
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            boolean acted = step();
            quiet = (!acted && backgroundIdle()) ? quiet + 1 : 0;
            pause(20);
        }
    }

    /** Advances the main looper's clock, as time passing on a device. */
    public void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        step();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
