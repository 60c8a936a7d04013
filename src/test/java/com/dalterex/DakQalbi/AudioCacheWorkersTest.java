/*
 * Runs the cache's background services end to end against a local HTTP server: the loader on a
 * cache switch or reload, the saver after changes, and the file downloader after queueDownload or
 * ACTION_DOWNLOAD. Each test switches to its own cache file, runs the started services with
 * runStartedServices, and checks the broadcast actions, the current entries and what the cache
 * file holds when read back. Some tests take the started intents off the queue themselves so they
 * can cancel a download or switch cache files before it runs.
 */
package com.dalterex.DakQalbi;

import static com.dalterex.DakQalbi.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The loader, saver, downloader and updater, run as AudioCacheService starts them. */
public class AudioCacheWorkersTest extends Host {
    /**
     * Filled from a seeded Random in setup, so every run serves the same 20000 bytes and downloads
     * can be compared byte for byte.
     */
    static final byte[] AUDIO = new byte[20000];

    HttpServer server;
    AudioCacheService service;

    /** Serves AUDIO as audio/mpeg, as text/html for a .html path, and 404 for a missing one. */
    @Before
    public void serveAndStart() throws IOException {
        new Random(1).nextBytes(AUDIO);
        // Port 0 lets the system choose a free loopback port, which url() reads back; a backlog of
        // 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The content type is what the download checks, so a .html path is served as text/html
            // to be rejected.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.contains("missing")) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
            }
            exchange.close();
        });
        server.start();
        service = start(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START));
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Switches to the named cache file and runs what that starts; the broadcasts start anew. */
    void switchTo(String filename) throws Exception {
        service.switchCache(filename, false);
        runStartedServices();
        // Clearing hides the loader's own result, such as the error for a cache file that does not
        // exist yet, from the test's checks.
        broadcasts.clear();
    }

    static void writeCache(String filename, String uri) throws IOException {
        // A two-entry map with one DOWNLOADED entry, written under the given name where
        // getFileStreamPath finds it in other tests.
        AudioCacheMap cache = new AudioCacheMap(2, null);
        cache.setStatus(uri, DOWNLOADED);
        cache.write(context(), filename);
    }

    @Test
    public void switchingLoadsTheCacheFile() throws Exception {
        writeCache("s.cache", "http://127.0.0.1/s.mp3");
        // switchCache starts the loader; after runStartedServices the current cache holds the
        // file's entry and LOADED has been broadcast.
        service.switchCache("s.cache", false);
        runStartedServices();
        assertEquals(Arrays.asList("LOADED"), actions());
        assertEquals(DOWNLOADED, service.getCacheItem("http://127.0.0.1/s.mp3").status);
    }

    @Test
    public void aMissingOrUnreadableCacheFileIsAnError() throws Exception {
        // A missing file and a file of plain text each end in one ERROR broadcast.
        service.switchCache("missing.cache", false);
        runStartedServices();
        Files.write(context().getFileStreamPath("bad.cache").toPath(), "not a cache".getBytes());
        service.switchCache("bad.cache", false);
        runStartedServices();
        assertEquals(Arrays.asList("ERROR", "ERROR"), actions());
    }

    @Test
    public void loadingWithoutANameLoadsTheCurrentFileAgain() throws Exception {
        switchTo("l.cache");
        // The file appears only after the switch, so ACTION_LOAD_CACHE with no filename must read
        // the current name, l.cache, again to find the entry.
        writeCache("l.cache", "http://127.0.0.1/l.mp3");
        handle(service, new Intent(AudioCacheService.ACTION_LOAD_CACHE));
        runStartedServices();
        assertEquals(Arrays.asList("LOADED"), actions());
        assertEquals(DOWNLOADED, service.getCacheItem("http://127.0.0.1/l.mp3").status);
    }

    @Test
    public void savingWritesAFileThatLoadsBack() throws Exception {
        switchTo("v.cache");
        Intent onlyIfChanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra("com.dalterex.DakQalbi.extra.ONLY_IF_CHANGED", true);
        // With no change since the last save, the only-if-changed request starts no service, as
        // the empty started-service queue shows.
        handle(service, onlyIfChanged);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        // This change broadcasts STATUS_CHANGE and makes the next only-if-changed request start
        // the saver; the plain ACTION_SAVE_CACHE then saves again regardless, giving two SAVED.
        service.setItemStatus("http://127.0.0.1/v.mp3", ERROR);
        handle(service, onlyIfChanged);
        runStartedServices();
        handle(service, new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        runStartedServices();
        assertEquals(Arrays.asList("STATUS_CHANGE", "SAVED", "SAVED"), actions());
        assertEquals(ERROR, AudioCacheMap.read(context(), "v.cache").getItem("http://127.0.0.1/v.mp3").status);
    }

    @Test
    public void downloadsIntoTheCacheThenSavesIt() throws Exception {
        switchTo("d.cache");
        String uri = url("/track.mp3");
        // The service fires this intent after the download, and it shows up as the application's
        // first broadcast.
        PendingIntent autoplay = PendingIntent.getBroadcast(context(), 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        handle(service, new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        // The service enters the foreground with the download notification while handling the
        // intent, before the downloader has run.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        runStartedServices();
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getCachePathFor(uri)).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(DOWNLOADED, service.getCacheItem(uri).status);
        // Checked as a set because other actions may come between these.
        assertTrue(actions().containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED")));
        assertEquals("autoplay", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        // The foreground ends once the download and save are done, and the saved file marks the
        // URI cached.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheMap.read(context(), "d.cache").isCached(uri));
    }

    @Test
    public void callsThatStartNoDownloadDoNotHoldTheForeground() throws Exception {
        switchTo("f.cache");
        // The first queue downloads a.mp3 and saves the cache, so the next queue of it finds the
        // file already cached.
        service.queueDownload(url("/a.mp3"));
        runStartedServices();
        broadcasts.clear();
        // The cache counts as changed by a change after the last save's millisecond
        Thread.sleep(2);
        // Queueing a cached URI returns true, and its ALREADY_IN_CACHE broadcast is the second
        // action after idle.
        assertTrue(service.queueDownload(url("/a.mp3")));
        // With external storage reported as removed, queueDownload refuses and returns false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.queueDownload(url("/b.mp3")));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        idle();
        assertEquals("ALREADY_IN_CACHE", actions().get(1));
        // A real download afterwards still saves the cache and releases the foreground.
        service.queueDownload(url("/c.mp3"));
        runStartedServices();
        assertTrue(actions().contains("SAVED"));
        assertTrue(AudioCacheMap.read(context(), "f.cache").isCached(url("/c.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aRejectedTypeOrAnHttpErrorIsReportedAndLeavesNoFile() throws Exception {
        switchTo("e.cache");
        // Neither download succeeds: the .html page is rejected by its content type and
        // missing.mp3 gets a 404; both entries end in ERROR with no file left.
        service.queueDownload(url("/page.html"));
        service.queueDownload(url("/missing.mp3"));
        runStartedServices();
        for (String uri : new String[] {url("/page.html"), url("/missing.mp3")}) {
            assertEquals(ERROR, service.getCacheItem(uri).status);
            assertFalse(new File(service.getCachePathFor(uri)).exists());
        }
        String messages = "";
        for (Intent intent : broadcasts) {
            if (AudioCacheService.BROADCAST_ERROR.equals(intent.getAction())) {
                messages += intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE) + ";";
            }
        }
        // The pattern requires the text/html error before the HTTP 404 one, with the 404 message
        // last.
        assertTrue(messages, messages.matches(".*text/html.*;HTTP 404 .*;"));
    }

    @Test
    public void aCancelledDownloadIsMarkedCancelled() throws Exception {
        String uri = url("/track.mp3");
        service.queueDownload(uri);
        // Taking the started intent keeps runStartedServices from running it, so the test drives
        // the downloader by hand.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // The cancel arrives with start id 2 before the download intent is handled, so the entry
        // turns CANCELLED and no file is written.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 2);
        handle(downloader, download);
        assertEquals(CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getCachePathFor(uri)).exists());
    }

    @Test
    public void aDownloadCancelledOrFailedAfterASwitchToAFileWithoutItIsReleased() throws Exception {
        switchTo("first.cache");
        String uri = url("/track.mp3");
        service.queueDownload(uri);
        service.queueDownload(url("/missing.mp3"));
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Both download intents are taken off the started queue before the switch, so
        // runStartedServices below runs only what the switch started, and second.cache, which
        // lacks both URIs, becomes current.
        Intent failing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.switchCache("second.cache", false);
        runStartedServices();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 2);
        // One download is cancelled and the other fails on 404, both for entries of the old cache
        // file.
        handle(downloader, download);
        start(FileDownloader.class, failing);
        // Afterwards the foreground is released, and queueing the same URI again in second.cache
        // starts a new service.
        assertTrue(shadowOf(service).isForegroundStopped());
        service.queueDownload(uri);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsWrittenThere() throws Exception {
        switchTo("first.cache");
        String uri = url("/track.mp3");
        // The download intent stays queued, so runStartedServices runs it after the switch.
        service.queueDownload(uri);
        service.switchCache("second.cache", false);
        runStartedServices();
        assertTrue(actions().contains("DOWNLOADED"));
        // The finished download goes into first.cache, the file it was queued for, and not into
        // the now-current second.cache.
        assertFalse(service.isItemDownloaded(uri));
        AudioCacheMap first = AudioCacheMap.read(context(), "first.cache");
        assertTrue(first.isCached(uri));
        assertEquals(DOWNLOADED, first.getItem(uri).status);
        // first.getPath gives the downloaded file's path from first.cache's own entry.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(first.getPath(uri)).toPath()));
    }

    @Test
    public void aMergeAndDeleteLoadFoldsTheCurrentEntriesIntoTheLoadedCache() throws Exception {
        switchTo("m.cache");
        service.setItemStatus("http://127.0.0.1/current.mp3", QUEUED);
        writeCache("old.cache", "http://127.0.0.1/old.mp3");
        // The loader is started directly with merge-and-delete for old.cache while m.cache is
        // current.
        start(AudioCacheLoader.class, new Intent(context(), AudioCacheLoader.class)
                .putExtra(AudioCacheLoader.EXTRA_FILENAME, "old.cache").putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true));
        assertTrue(actions().contains("LOADED"));
        // Both the entry set in the current cache and the one from old.cache are present after the
        // load.
        assertTrue(service.isItemDownloaded("http://127.0.0.1/current.mp3"));
        assertTrue(service.isItemDownloaded("http://127.0.0.1/old.mp3"));
        // The merged file is deleted, and a notfound_old.cache preference is set to true in the
        // AudioCacheService preferences.
        assertFalse(context().getFileStreamPath("old.cache").exists());
        assertTrue(context().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.cache", false));
        // The current map is still the one the service keeps under m.cache.
        assertSame(service.currentCache, AudioCacheService.getCache("m.cache"));
    }
}
