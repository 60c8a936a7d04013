/*
 * Exercises AudioCacheService directly after a start with ACTION_START: binding, lookups of
 * entries and cache paths, setting entry fields, deletion, and eviction once the entries outnumber
 * the default cache size. The tests check the broadcasts the service sends by their actions, in
 * order, and by their extras.
 */
package com.dalterex.DakQalbi;

import static com.dalterex.DakQalbi.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class AudioCacheServiceTest extends Host {
    static final String URI = "http://127.0.0.1/audio/track.mp3";

    AudioCacheService service;

    @Before
    public void startService() {
        service = start(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START));
    }

    /** A cached entry for the URI with its file on disk. */
    File cachedFile(String uri) throws IOException {
        // getCachePathFor joins the cache directory and this key, as readsTheCache checks, so the
        // key must be set before the path is asked for.
        service.currentCache.setKey(uri, service.currentCache.generateKey(uri));
        service.setItemFlag(uri, true);
        File file = new File(service.getCachePathFor(uri));
        // The cache directory may not exist yet; createNewFile then fails the assertion if a file
        // already stands at the path.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bindingGivesTheService() {
        assertSame(service, ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService());
    }

    @Test
    public void readsTheCache() {
        assertFalse(service.isItemDownloaded(URI));
        // An unknown URI gives an empty path rather than null.
        assertEquals("", service.getCachePathFor(URI));
        service.queueDownload(URI);
        // Queueing creates an entry, so isItemDownloaded turns true while isCached stays false
        // because no file is marked cached.
        assertTrue(service.isItemDownloaded(URI));
        assertFalse(service.isCached(URI));
        assertTrue(service.getCacheDirectory().endsWith("DakQalbi/audio"));
        assertTrue(service.getCacheKey(URI).endsWith(".mp3"));
        assertEquals(new File(service.getCacheDirectory(), service.getCacheKey(URI)).getPath(), service.getCachePathFor(URI));
        assertEquals(QUEUED, service.getCacheItem(URI).status);
        // getCacheItem returns an item with an empty key, not null, for a URI that has no entry.
        assertEquals("", service.getCacheItem("http://127.0.0.1/other.mp3").key);
    }

    @Test
    public void setsItemsAndReportsEachStatusChange() {
        service.setItemSize(URI, 3);
        service.setItemStatusAt(URI, 1, DOWNLOADED);
        // Index 3 lies outside the three slots set by setItemSize, and the expected array shows it
        // leaves no trace; slots never set read as READY.
        service.setItemStatusAt(URI, 3, ERROR);
        service.setItemFlag(URI, true);
        service.setItemStatus(URI, DOWNLOADING);
        // Only the two status changes broadcast STATUS_CHANGE, since the flag, size and statusAt
        // setters add no action. The status extra carries the enum constant's name.
        handle(service, new Intent(AudioCacheService.ACTION_SET_ITEM)
                .putExtra(AudioCacheUpdater.EXTRA_KEY, URI).putExtra("com.dalterex.DakQalbi.extra.STATUS", "DOWNLOADED"));
        CacheItem item = service.getCacheItem(URI);
        assertTrue(item.cached);
        assertEquals(DOWNLOADED, item.status);
        assertArrayEquals(new CacheItem.CacheStatus[] {READY, DOWNLOADED, READY}, item.statusAt);
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE"), actions());
        assertEquals("DOWNLOADING", broadcasts.get(0).getStringExtra("com.dalterex.DakQalbi.extra.STATUS"));
        assertEquals(URI, broadcasts.get(1).getStringExtra(AudioCacheService.EXTRA_FILE));
    }

    @Test
    public void deletesACachedFile() throws IOException {
        File file = cachedFile(URI);
        handle(service, new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, URI));
        assertFalse(file.exists());
        assertFalse(service.isCached(URI));
        // Deletion first reports the status change, then DELETED with the removed file's path.
        assertEquals(Arrays.asList("STATUS_CHANGE", "DELETED"), actions());
        assertEquals(file.getPath(), broadcasts.get(1).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void evictsTheLeastRecentlyUsedEntryAndReportsItsDeletion() throws IOException {
        File deletable = cachedFile(URI);
        File undeletable = cachedFile("http://127.0.0.1/audio/other.mp3");
        // A non-empty directory at the second entry's path makes its later deletion fail.
        undeletable.delete();
        assertTrue(new File(undeletable, "inside").mkdirs());
        // With the two entries from cachedFile, the loop brings the count to one above
        // getDefaultCacheSize, so the oldest entry, URI, is evicted and its file is gone right
        // after the loop.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 1; i++) {
            service.setItemFlag("http://127.0.0.1/" + i, false);
        }
        assertFalse(deletable.exists());
        assertFalse(service.isItemDownloaded(URI));
        // One more entry evicts the second cached entry, whose directory cannot be deleted; after
        // idle the actions hold DELETED for the first eviction and ERROR, naming the path, for
        // this one.
        service.setItemFlag("http://127.0.0.1/last", false);
        idle();
        assertEquals(Arrays.asList("DELETED", "ERROR"), actions());
        assertEquals(deletable.getPath(), broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals("Unable to delete " + undeletable.getPath(), broadcasts.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }
}
