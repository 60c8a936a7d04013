/*
 * Checks AudioCacheMap on its own: a merge overwrites matching entries and refreshes their
 * recency, generated keys depend only on the URI and keep its file extension, and write and read
 * carry every entry field through a named cache file.
 */
package com.dalterex.DakQalbi;

import static com.dalterex.DakQalbi.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class AudioCacheMapTest extends Host {
    @Test
    public void mergedEntriesWinAndBecomeTheMostRecent() {
        AudioCacheMap loaded = new AudioCacheMap(2, null);
        AudioCacheMap gathered = new AudioCacheMap(2, null);
        loaded.setStatus("b", READY);
        loaded.setStatus("a", READY);
        gathered.setStatus("b", DOWNLOADED);
        // Before the merge b is older than a; the merge replaces b's status and makes b the
        // newest, so adding c to this two-entry map pushes out a instead of b.
        loaded.merge(gathered);
        assertEquals(DOWNLOADED, loaded.getItem("b").status);
        loaded.setStatus("c", READY);
        assertFalse(loaded.hasItem("a"));
        assertTrue(loaded.hasItem("b"));
    }

    @Test
    public void keysAreStablePerUriAndKeepTheExtension() {
        AudioCacheMap cache = new AudioCacheMap(1, null);
        assertEquals(cache.generateKey("http://h/a.mp3?x=1"), cache.generateKey("http://h/a.mp3?x=1"));
        assertNotEquals(cache.generateKey("http://h/a.mp3"), cache.generateKey("http://h/b.mp3"));
        // The query string is not part of the extension: a.ogg?x=1 gives a key ending in .ogg.
        assertTrue(cache.generateKey("http://h/a.ogg?x=1").endsWith(".ogg"));
    }

    @Test
    public void theCacheFileHoldsEveryField() throws IOException {
        AudioCacheMap cache = new AudioCacheMap(3, null);
        cache.setKey("u1", "k1.mp3");
        cache.setCached("u1", true);
        cache.setStatus("u1", DOWNLOADED);
        cache.setSize("u1", 2);
        cache.setStatusAt("u1", 1, ERROR);
        cache.setStatus("u2", QUEUED);
        cache.write(context(), "round.cache");
        AudioCacheMap read = AudioCacheMap.read(context(), "round.cache");
        CacheItem item = read.getItem("u1");
        assertEquals("k1.mp3", item.key);
        assertTrue(item.cached);
        assertEquals(DOWNLOADED, item.status);
        // With size 2, index 0 was never set and reads back as READY beside the ERROR set at index
        // 1.
        assertArrayEquals(new CacheItem.CacheStatus[] {READY, ERROR}, item.statusAt);
        assertEquals(QUEUED, read.getItem("u2").status);
        assertFalse(read.isCached("u2"));
    }
}
