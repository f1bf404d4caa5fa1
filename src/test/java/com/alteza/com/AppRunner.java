package com.alteza.com;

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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs what the app starts the way Android would, on Robolectric's main looper.
 */
final class AppRunner {

    private AppRunner() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new LocalBroadcastManager for each test, so no receiver of an earlier test hears it.
     */
    static void reset() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers every service start the app made, and those they make in turn: AudioCacheService's
     * to the running instance, an IntentService's to a new instance that handles it.
     */
    @SuppressWarnings("unchecked")
    static void runStartedServices(AudioCacheService cacheService) throws Exception {
        idle();
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; idle()) {
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                // Robolectric lists a bind here too, as an intent without an action.
                if (next.getAction() != null) {
                    cacheService.onStartCommand(next, 0, 1);
                }
                continue;
            }
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(type, next).create();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(controller.get(), next);
            controller.destroy();
        }
    }

    /**
     * Idles the main looper until the condition holds, for work done on other threads.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * The actions of the local broadcasts sent from now on.
     */
    static List<Intent> record() {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"LOADED", "SAVED", "ERROR", "DOWNLOADED", "DELETED",
                "ALREADY_IN_CACHE", "STATUS_CHANGE"}) {
            filter.addAction("com.alteza.com.AudioCache.broadcast." + action);
        }
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PlaylistManager.getActionPrefix()
                    + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * The last of the recorded broadcasts whose action ends with the name, or null.
     */
    static Intent last(List<Intent> recorded, String name) {
        Intent found = null;
        for (Intent intent : recorded) {
            if (intent.getAction().endsWith("." + name)) {
                found = intent;
            }
        }
        return found;
    }
}
