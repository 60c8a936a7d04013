package com.dalterex.DakQalbi;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part under Robolectric: builds services from their intents, runs the services
 * that the code starts, and records the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    /** Every local broadcast delivered since the test began. */
    protected final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public final void resetHost() {
        // Robolectric keeps the statics of the app and support classes from test to test
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_CANCELLED, AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                PlaylistManager.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(recorder, filter);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Builds a service as Android does for the intent and hands it the intent. */
    static <T extends Service> T start(Class<T> type, Intent intent) {
        T service = Robolectric.buildService(type, intent).create().get();
        handle(service, intent);
        return service;
    }

    /** Hands the intent to a service that runs already; an IntentService's work runs here. */
    static void handle(Service service, Intent intent) {
        try {
            if (service instanceof IntentService) {
                Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                method.setAccessible(true);
                method.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Runs each service that the code asked for, until none is left. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The actions of the broadcasts so far, in order. */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().replaceAll(".*\\.", ""));
        }
        return actions;
    }
}
