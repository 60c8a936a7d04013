package com.dalterex.DakQalbi;

import android.content.Intent;

import org.junit.Test;

/**
 * The README's example: Android's part played by Robolectric. It creates the services from
 * intents, runs the services that they start, and prints what they broadcast.
 */
public class HostExample extends Host {
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        AudioCacheService cache = ((ServiceBinder<AudioCacheService>) start(AudioCacheService.class,
                new Intent(AudioCacheService.ACTION_START)).onBind(new Intent())).getService();
        cache.setItemStatus("http://127.0.0.1/example.mp3", CacheItem.CacheStatus.QUEUED);
        handle(cache, new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "example.cache"));
        runStartedServices();
        start(PlaylistManager.class,
                PlaylistManager.createLoadIntent(context(), "example.playlist"));
        for (Intent broadcast : broadcasts) {
            System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
        }
    }
}
