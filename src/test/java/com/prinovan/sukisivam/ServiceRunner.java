package com.prinovan.sukisivam;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs services as Android does under Robolectric, which only records the intents that start
 * them: each recorded intent goes to onStartCommand of its service's one live instance, and the
 * IntentServices' worker threads and the main looper are run until a condition holds.
 */
final class ServiceRunner {
    /**
     * Every local broadcast with a registered action, in arrival order; actions() and last() read
     * it.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name; the first intent for a service creates it and later ones reuse it.
     */
    private final Map<String, ServiceController<? extends Service>> live = new HashMap<>();
    private final ShadowApplication application =
            shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Goes up with each delivery, so start ids are 1, 2, 3 and never repeat.
     */
    private int startId;

    ServiceRunner(String... actions) {
        // The support library keeps one LocalBroadcastManager for the process; each test has its own.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if the filter holds all of the intent's categories, so intents
        // carrying the default category still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        broadcasts.add(intent);
                    }
                }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Class<T> type, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        deliver(intent);
        // The cast holds because the entry for this name was built from this class.
        return (T) live.get(type.getName()).get();
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        // Only explicit intents can be delivered; the class name picks the service.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = live.get(name);
        if (null == controller) {
            try {
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            live.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Delivers each service intent started so far; true if there was one. */
    boolean deliverStarted() {
        boolean any = false;
        // any turns true only after a body has run, so an empty queue gives false.
        for (Intent next; null != (next = application.getNextStartedService()); any = true) {
            deliver(next);
        }
        return any;
    }

    /** Runs services, workers and the main looper until nothing is left to do. */
    void runAll() {
        run(() -> false, true, true);
    }

    /** Runs services, workers and the main looper until the condition holds (fails after 10 s). */
    void runUntil(Callable<Boolean> condition) {
        if (!run(condition, false, true)) {
            throw new AssertionError("timed out");
        }
    }

    /** Runs the main looper alone until the condition holds, while workers go on by themselves. */
    void runMainUntil(Callable<Boolean> condition) {
        if (!run(condition, false, false)) {
            throw new AssertionError("timed out");
        }
    }

    private boolean run(Callable<Boolean> condition, boolean untilQuiet, boolean idleWorkers) {
        try {
            long deadline = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < deadline) {
                // Runs work posted earlier before the condition is checked.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return true;
                }
                // With idleWorkers false, queued starts stay queued.
                boolean delivered = idleWorkers && deliverStarted();
                for (ServiceController<? extends Service> controller : live.values()) {
                    if (idleWorkers && controller.get() instanceof IntentService) {
                        // Idling the IntentService's own looper runs its queued onHandleIntent
                        // calls on this thread.
                        Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                        shadowOf(looper).idle();
                    }
                }
                // Handles what the workers posted back to the main thread.
                shadowOf(Looper.getMainLooper()).idle();
                // Quiet means this pass delivered nothing and nothing new was started.
                if (untilQuiet && !delivered && null == application.peekNextStartedService()) {
                    return true;
                }
                Thread.sleep(5);
            }
            // One last check at the deadline.
            return condition.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
