/*
 * Drives the playlist service through its intents for loading, expanding, saving and cancelling.
 * Each run builds a new service through the host's start, so broadcasts from all runs in one test
 * collect in order. Each test then checks the broadcast actions and status extras, the shared last
 * playlist, and the status kept in shared preferences. Some intents are built from literal action
 * and extra names, so the service must answer to those exact strings.
 */
package com.dalterex.DakQalbi;

import static com.dalterex.DakQalbi.PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class PlaylistManagerTest extends Host {
    static final String PREFIX = "com.example.DakQalbi.Audioplayer_1610094477_20774787e7.PlaylistManager.action.";
    static final String EXTRA = "com.example.DakQalbi.PlaylistManager.extra.";

    /**
     * Every field and the one track hold different text, so a round trip through a file shows
     * whether each value kept its place.
     */
    static Playlist playlist() {
        Playlist playlist = new Playlist("id-1", "Title");
        playlist.author = "Author";
        playlist.category = "Category";
        playlist.description = "Description";
        playlist.language = "en";
        playlist.tracks.add(new Playlist.Track("one.mp3", "One", "First", "audio"));
        return playlist;
    }

    static void run(Intent intent) {
        start(PlaylistManager.class, intent);
    }

    /**
     * Takes the index in arrival order, so 0 is the first broadcast of the test.
     */
    String status(int broadcast) {
        return broadcasts.get(broadcast).getStringExtra(EXTRA_STATUS);
    }

    /**
     * Expanding the one-track playlist with these four arrays leaves two tracks, the second titled
     * "Track 2", as the expansion test shows.
     */
    Intent expandIntent() {
        return new Intent(PREFIX + "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    @Test
    public void loadsFreshStaleMissingAndUnnamedFiles() throws Exception {
        new Playlist.PlaylistFile(playlist()).write(context(), "p.json");
        run(createLoadIntent(context(), "p.json"));
        // Waiting 5 ms makes the file older than the 1 ms maximum age of the next load, so that
        // load reports STALE and does not load the file.
        Thread.sleep(5);
        run(new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        run(createLoadIntent(context(), "none.json"));
        // An empty file name is an ERROR broadcast with ERROR_LOADING, not a plain not-loaded
        // result like a missing file.
        run(createLoadIntent(context(), ""));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), actions());
        assertEquals("id-1", broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("STALE", status(1));
        assertEquals("NOT_FOUND", status(2));
        assertEquals("ERROR_LOADING", status(3));
        // The stale, missing and unnamed loads leave in place the playlist read by the first load.
        assertEquals("Author", getLastPlaylist().author);
    }

    @Test
    public void expandsFromTheArraysAndSavesAfter() throws IOException {
        setLastPlaylist(playlist());
        run(expandIntent());
        assertEquals(2, getLastPlaylist().tracks.size());
        // Expanding hands the audio service the same playlist object, not a copy.
        assertSame(getLastPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        // With the save flag, the expansion broadcast comes before PLAYLIST_SAVED, and the saved
        // file keeps the author alongside the new track.
        run(expandIntent().putExtra(EXTRA_FILENAME, "e.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(context(), "e.json");
        Playlist saved = new Playlist(file, context());
        assertEquals("Track 2", saved.tracks.get(1).title);
        assertEquals("Author", saved.author);
    }

    @Test
    public void aPlaylistFileHoldsEveryFieldAndTrack() throws IOException {
        new Playlist.PlaylistFile(playlist()).write(context(), "r.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(context(), "r.json");
        Playlist read = new Playlist(file, context());
        assertEquals(1, read.tracks.size());
        Playlist.Track track = read.tracks.get(0);
        assertEquals(Arrays.asList("id-1", "Title", "Author", "Category", "Description", "en", "one.mp3", "One", "First", "audio"),
                Arrays.asList(read.id, read.title, read.author, read.category, read.description, read.language,
                        track.file, track.title, track.description, track.trackType));
    }

    @Test
    public void savesTheLastPlaylistOnlyWhenThereIsOneAndAName() {
        setLastPlaylist(playlist());
        run(new Intent(PREFIX + "SAVE").putExtra(EXTRA_FILENAME, "s.json"));
        // No file name and no last playlist both end in ERROR, and only the named save writes the
        // file.
        run(new Intent(PREFIX + "SAVE"));
        setLastPlaylist(null);
        run(new Intent(PREFIX + "SAVE").putExtra(EXTRA_FILENAME, "s.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR", "ERROR"), actions());
        assertEquals("ERROR_SAVING", status(2));
        assertTrue(context().getFileStreamPath("s.json").exists());
    }

    @Test
    public void aCancelStopsALoadAndAnExpansion() throws IOException {
        new Playlist.PlaylistFile(playlist()).write(context(), "c.json");
        setLastPlaylist(playlist());
        for (Intent intent : new Intent[] {createLoadIntent(context(), "c.json"), expandIntent()}) {
            // The service is built without handing it an intent, so the cancel can arrive before
            // the work does. Each load or expansion then reports ERROR with its own cancelled
            // status.
            PlaylistManager manager =
                    Robolectric.buildService(PlaylistManager.class).create().get();
            manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
            handle(manager, intent);
        }
        assertEquals(Arrays.asList("ERROR", "ERROR"), actions());
        assertEquals("CANCELLED_LOADING", status(0));
        assertEquals("CANCELLED_EXPANDING", status(1));
    }

    @Test
    public void readsTheStoredStatus() {
        Application app = RuntimeEnvironment.getApplication();
        // Before any status has been stored, reading it gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        setLastPlaylist(null);
        // Expanding with no last playlist stores ERROR_EXPANDING.
        run(expandIntent());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(app));
        SharedPreferences preferences = app.getSharedPreferences(PREFS_NAME, 0);
        // Writing the key directly shows how the states nest: EXPANDING counts as loading, saving
        // and expanding, SAVING only as saving, and LOADING only as loading.
        preferences.edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(isLoading(app) && isSaving(app) && isExpanding(app));
        preferences.edit().putString("STATUS", "SAVING").commit();
        assertTrue(isSaving(app));
        assertFalse(isLoading(app) || isExpanding(app));
        preferences.edit().putString("STATUS", "LOADING").commit();
        assertTrue(isLoading(app));
        assertFalse(isSaving(app) || isExpanding(app));
    }
}
