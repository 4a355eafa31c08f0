/*
 * Plays the system's part in delivering services during Robolectric tests. Bind and unbind calls
 * arrive through BindingShadow, and deliverAll drains the start and stop intents the application
 * has queued. runUntilIdle repeatedly works the main looper, the other loopers and pooled
 * AsyncTasks, then delivers, until a round finds nothing more to do. Service state and the
 * connection map are static and are reset by checkApplication whenever RuntimeEnvironment returns
 * a different application, so bind, deliverAll and runUntilIdle call it first. A service is
 * created on its first start or bind, and destroyed once it is neither started nor bound.
 */
package com.mivorio.dev513556.app473897;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The phone's part for services under Robolectric, which only records startService and
 * bindService: started intents reach their service (one instance per class, created on first
 * use, onStartCommand; an IntentService's work runs to its end), bound services hand their binder
 * to the app's ServiceConnection (with {@link BindingShadow}, which robolectric.properties gives every test), and a
 * service stopped by itself or by stopService, and not bound, is destroyed.
 */
public final class ServiceDelivery {
    /**
     * One entry per service class, present from creation until destroy removes it or the
     * application changes.
     */
    private static final Map<Class<?>, Running> running = new HashMap<>();
    /**
     * Maps each bound connection to its service class, so that unbind can find the entry without
     * an intent.
     */
    private static final Map<ServiceConnection, Class<?>> connections = new HashMap<>();
    /**
     * Counts AsyncTask commands that have been submitted but have not finished.
     */
    private static final AtomicInteger asyncTasksRunning = new AtomicInteger();
    private static Application application;

    /**
     * Per-service state. lastStartId counts onStartCommand calls from 1. started holds between a
     * delivered start and a stop. binder comes from the first onBind and is shared by every
     * connection until the last one unbinds.
     */
    private static final class Running {
        final Service service;
        int lastStartId;
        boolean started;
        IBinder binder;
        final List<ServiceConnection> bound = new ArrayList<>();

        Running(Service service) {
            this.service = service;
        }
    }

    private ServiceDelivery() {
    }

    /** Routes the app's bindService/unbindService to {@link ServiceDelivery}. */
    @Implements(className = "android.app.ContextImpl")
    public static class BindingShadow extends ShadowContextImpl {
        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            return bind(intent, connection);
        }

        @Implementation
        protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
            return bind(intent, connection);
        }

        @Implementation
        protected void unbindService(ServiceConnection connection) {
            unbind(connection);
        }
    }

    /**
     * Compares application instances by identity; a new one means a new test, so services of the
     * old application are dropped and a fresh executor is installed.
     */
    private static void checkApplication() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            running.clear();
            connections.clear();
            // AsyncTasks run on threads counted here, so runUntilIdle can wait for them.
            final ExecutorService pool = Executors.newCachedThreadPool();
            ShadowPausedAsyncTask.overrideExecutor(command -> {
                // The counter is raised before the pool takes the command, so a waiter can never
                // see zero between submission and start.
                asyncTasksRunning.incrementAndGet();
                pool.execute(() -> {
                    try {
                        command.run();
                    } finally {
                        asyncTasksRunning.decrementAndGet();
                    }
                });
            });
        }
    }

    /**
     * An explicit component wins; otherwise the package manager resolves the intent. Returns null
     * when nothing resolves or the class is not on the classpath, and callers then skip the
     * intent.
     */
    private static Class<?> serviceClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            final ResolveInfo info = application.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return null;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("(service " + component.getClassName() + " is not built)");
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Running get(Class<?> cls, Intent intent) {
        Running r = running.get(cls);
        if (r == null) {
            r = new Running(Robolectric.buildService((Class<? extends Service>) cls, intent).create().get());
            running.put(cls, r);
        }
        return r;
    }

    /**
     * Returns false when no class is found, so the caller sees the bind fail. onBind runs only for
     * the first connection since the last full unbind. onServiceConnected is posted to the main
     * looper, so it runs only when that looper is idled, for example by runUntilIdle.
     */
    static boolean bind(Intent intent, ServiceConnection connection) {
        checkApplication();
        final Class<?> cls = serviceClass(intent);
        if (cls == null) {
            return false;
        }
        final Running r = get(cls, intent);
        if (r.binder == null) {
            r.binder = r.service.onBind(intent);
        }
        r.bound.add(connection);
        connections.put(connection, cls);
        final ComponentName name = new ComponentName(application, cls);
        // Captured now because unbind may clear r.binder before the posted callback runs.
        final IBinder binder = r.binder;
        new Handler(Looper.getMainLooper()).post(() -> {
            // A connection that was unbound before the post ran gets no callback.
            if (r.bound.contains(connection)) {
                connection.onServiceConnected(name, binder);
            }
        });
        return true;
    }

    /**
     * Unknown connections are ignored. onUnbind runs only when the last connection leaves, and the
     * service is then destroyed unless it is still started.
     */
    static void unbind(ServiceConnection connection) {
        final Class<?> cls = connections.remove(connection);
        final Running r = cls == null ? null : running.get(cls);
        if (r != null && r.bound.remove(connection) && r.bound.isEmpty()) {
            r.service.onUnbind(new Intent(application, cls));
            r.binder = null;
            if (!r.started) {
                destroy(cls);
            }
        }
    }

    /**
     * Callers pass only a class that is present in running.
     */
    private static void destroy(Class<?> cls) {
        running.remove(cls).service.onDestroy();
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T instance(Class<T> cls) {
        final Running r = running.get(cls);
        return r == null ? null : (T) r.service;
    }

    /**
     * Delivers every intent started or stopped since the last call and waits for the services'
     * background loopers; returns the number delivered.
     */
    public static int deliverAll() {
        // Starts are drained before stops. Each start marks the service started and calls
        // onStartCommand with ids 1, 2, 3… per class. Unresolvable intents still count toward the
        // returned total.
        checkApplication();
        int delivered = 0;
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            final Class<?> cls = serviceClass(intent);
            if (cls != null) {
                final Running r = get(cls, intent);
                r.started = true;
                r.service.onStartCommand(intent, 0, ++r.lastStartId);
                // Lets an IntentService's worker finish this intent and have its stopSelf checked
                // before the next intent is delivered.
                idleBackgroundLoopers();
            }
            delivered++;
        }
        while ((intent = shadowOf(application).getNextStoppedService()) != null) {
            final Class<?> cls = serviceClass(intent);
            final Running r = cls == null ? null : running.get(cls);
            if (r != null) {
                r.started = false;
                // A stopped service that still has connections stays alive until its last unbind.
                if (r.bound.isEmpty()) {
                    destroy(cls);
                }
            }
            delivered++;
        }
        return delivered;
    }

    private static void checkStopped(Class<?> cls, Running r) {
        final ShadowService shadow = shadowOf(r.service);
        final int id = shadow.getStopSelfId();
        // Accepts a stop id of 0 or one matching the latest start. For example, with lastStartId
        // 2, stopSelf(1) does not match, so the service keeps running until stopSelfResult(2) or a
        // plain stop.
        if (shadow.isStoppedBySelf() && (id == 0 || id == r.lastStartId || shadow.getStopSelfResultId() == r.lastStartId)) {
            r.started = false;
            if (r.bound.isEmpty()) {
                destroy(cls);
            }
        }
    }

    /**
     * Idles every non-main looper whose thread is alive, then checks started services for
     * self-stops. The entry set is copied because checkStopped can remove entries while the loop
     * runs.
     */
    private static void idleBackgroundLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // A service (an IntentService from its worker) stops itself once its work is done.
        for (Map.Entry<Class<?>, Running> e : new ArrayList<>(running.entrySet())) {
            if (e.getValue().started) {
                checkStopped(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Runs the main looper, the delivered services, their background loopers and AsyncTasks until
     * nothing is left to do now (delayed tasks stay queued).
     */
    public static void runUntilIdle() {
        // Runs up to 100 rounds and then returns regardless. An interrupt while waiting for
        // AsyncTasks ends the method early.
        checkApplication();
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            idleBackgroundLoopers();
            // Polls every 5 ms until every pooled AsyncTask has finished.
            while (asyncTasksRunning.get() > 0) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Another round follows if anything was delivered or the main looper has work queued
            // for now.
            final boolean moreWork = deliverAll() > 0 | !shadowOf(Looper.getMainLooper()).isIdle();
            if (!moreWork) {
                return;
            }
        }
    }
}
