/*
 * Gives the tests one object that plays the Android side of AudioCacheService. start registers the
 * broadcast receiver and then creates, starts and binds the service. send and settle do the rest:
 * hand routes each start the app records either to the same service controller or to a newly built
 * helper service. settle repeats that, runs the main looper (which is where the receiver is
 * called) and sleeps, until nothing has happened for a while. destroy ends the service, settles
 * once more, and only then unregisters the receiver.
 */
package com.torbelio.musicespagnol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Does the Android host's part for AudioCacheService under Robolectric: starts it and binds it,
 * hands each service start that the app records to the service it names, runs the main thread's
 * queue and waits for background work. It collects every AudioCache broadcast.
 */
class Host {
    /**
     * actions(), last() and the receiver's print all strip or compare with BROADCAST, so every
     * recorded action must start with this prefix.
     */
    static final String ACTION = "com.torbelio.musicespagnol.AudioCache.action.";
    static final String BROADCAST = "com.torbelio.musicespagnol.AudioCache.broadcast.";
    static final String EXTRA = "com.torbelio.musicespagnol.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in the order the receiver got them. Entries appear only when the main looper runs, as
     * it does in settle.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    final List<Service> helpers = new ArrayList<>();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    boolean print;
    /**
     * Each startCommand gets the next id, so the first start is 1 and every later one is one
     * higher.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (print) {
                // Strips the prefix, so a SAVED broadcast prints as "SAVED" followed by its extras
                // bundle.
                System.out.println(intent.getAction().substring(BROADCAST.length()) + " " + intent.getExtras());
            }
        }
    };

    //starts the service with START, binds it and returns what a bound client gets
    @SuppressWarnings("unchecked")
    AudioCacheApi start() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"ERROR", "LOADED", "CANCELLED", "SAVED", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + action);
        }
        // IntentFilter.match fails when the intent has a category that the filter lacks, so
        // broadcasts that carry the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is created, so broadcasts sent from onCreate or the first
        // command are caught too.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        controller = Robolectric.buildService(AudioCacheService.class, action("START")).create()
                .startCommand(0, ++startId);
        service = controller.get();
        // The unchecked cast holds only while onBind returns a ServiceBinder.
        return ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    Intent action(String action) {
        return new Intent(ACTION + action, null, app, AudioCacheService.class);
    }

    //sends an intent to the running service, then settles
    void send(Intent intent) throws InterruptedException {
        // Reuses the controller, so the command reaches the same service instance that start
        // created.
        controller.withIntent(intent).startCommand(0, ++startId);
        settle();
    }

    @SuppressWarnings("unchecked")
    private void hand(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> cls =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (cls == AudioCacheService.class) {
            controller.withIntent(intent).startCommand(0, ++startId);
        } else {
            // Any other service gets a fresh instance on every start. It is kept so that settle
            // can wait until it stops itself.
            helpers.add(Robolectric.buildService(cls, intent).create().startCommand(0, ++startId).get());
        }
    }

    //runs until no service start, main-thread task or helper service is left
    void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        // Ends only after 300 ms without work and once every helper has stopped itself. For
        // example, if a start is handled at 1000 ms, the loop runs until at least 1300 ms. Past 30
        // s it throws instead.
        while (System.currentTimeMillis() - quietSince < 300 || !helpersStopped()) {
            boolean busy = false;
            // Drains every recorded start. The loop's update step marks the pass busy after each
            // one.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                try {
                    hand(intent);
                } catch (ClassNotFoundException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("background work did not settle");
            }
            // Gives background threads time to post more work or finish.
            Thread.sleep(10);
        }
    }

    private boolean helpersStopped() {
        for (Service helper : helpers) {
            if (!shadowOf(helper).isStoppedBySelf()) {
                return false;
            }
        }
        return true;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    Intent last(String action) {
        // Searches from the end, so the most recent matching broadcast wins. If none matches, it
        // returns null.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(BROADCAST + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    void destroy() throws InterruptedException {
        // Skipped when start never ran. The settle after destroy lets work started by onDestroy
        // finish while the receiver is still registered.
        if (service != null) {
            controller.destroy();
            service = null;
            settle();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
}
