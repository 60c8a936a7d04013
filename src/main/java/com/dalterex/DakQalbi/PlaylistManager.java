/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A load reads a
 * playlist file, checks its age and hands a fresh playlist to AudioService. An expand rebuilds the
 * last playlist from string-array resources and may then save it, and a save writes the last
 * playlist to a file. Each status change goes to a volatile field and to a private
 * SharedPreferences entry, so the static isLoading, isExpanding and isSaving helpers can read
 * progress through any context. Results go out as local broadcasts, and the static lastPlaylist
 * carries a loaded or expanded playlist into later expand and save requests.
 */
package com.dalterex.DakQalbi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    // Actions
    public static final String ACTION_LOAD = "com.example.DakQalbi.Audioplayer_1610094477_20774787e7.PlaylistManager.action.LOAD";
    /**
     * Private, so code outside this class cannot refer to these two action names.
     */
    private static final String ACTION_EXPAND = "com.example.DakQalbi.Audioplayer_1610094477_20774787e7.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.DakQalbi.Audioplayer_1610094477_20774787e7.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.example.DakQalbi.Audioplayer_1610094477_20774787e7.PlaylistManager.action.CANCEL";
    // Extras
    public static final String EXTRA_FILENAME = "com.example.DakQalbi.PlaylistManager.extra.FILENAME";
    /**
     * Sent with loaded and expanded broadcasts, and with error broadcasts when the playlist id is
     * known.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.example.DakQalbi.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
     */
    public static final String EXTRA_STATUS = "com.example.DakQalbi.PlaylistManager.extra.STATUS";
    /**
     * Zero or a negative value turns the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.DakQalbi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The expand branch reads each of these resource ids with a default of 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.example.DakQalbi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.DakQalbi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.DakQalbi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.DakQalbi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The expand branch ignores this flag when the filename extra is empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.DakQalbi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.DakQalbi.Audioplayer_1610094477_20774787e7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.DakQalbi.Audioplayer_1610094477_20774787e7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.DakQalbi.Audioplayer_1610094477_20774787e7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.DakQalbi.Audioplayer_1610094477_20774787e7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.example.DakQalbi.Audioplayer_1610094477_20774787e7.PlaylistManager.broadcast.ERROR";
    // Preferences
    private static final String PREFIX = "com.example.DakQalbi.Audioplayer_1610094477_20774787e7.";
    /**
     * Name of the SharedPreferences file that keeps the status under KEY_STATUS.
     */
    public static final String PREFS_NAME = PREFIX + "PlaylistManager";
    private static final String PREFS_PREFIX = PREFS_NAME + ".";
    /**
     * Stores the enum name, and readStatus parses it back with valueOf.
     */
    private static final String KEY_STATUS = "STATUS";

    // Playlist kept in memory after loading or expanding it
    private static Playlist lastPlaylist = null;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile makes the write visible across threads.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each points at the object of the operation in progress, so a cancel from the main thread can
     * reach it mid-read or mid-expand.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set in onCreate; every broadcast method needs it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. A max age of 0 turns the age check off, so any
     * file that reads without failing is loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Read a Playlist from file and load it into memory
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        // Assigned to the field before reading, so onDestroy or onStartCommand can mark this read
        // cancelled while it runs.
        playlistFile = new Playlist.PlaylistFile();

        try {
            // Taken before the read, so time spent reading does not count toward the file's age.
            long now = System.currentTimeMillis();
            playlistFile.read(this, filename);

            // A cancelled or failed read sets no status here and returns null, so the caller's
            // LOADING status stays.
            if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                long age = now - playlistFile.timestamp;
                // With a one-day limit (86,400,000 ms), a file stamped two hours earlier has age
                // 7,200,000 and counts as fresh. A timestamp later than now gives a negative age,
                // which is STALE unless the limit is 0 or less.
                if (max_age_millisecs <= 0L || (age >= 0L && age <= max_age_millisecs)) {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent checks for
                    // cancellation and sends its broadcast.
                    AudioService.setPlaylist(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND apart from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * PREFS_NAME followed by a dot.
     */
    public static String getPrefix() {
        return PREFS_PREFIX;
    }

    @SuppressWarnings("unused")
    static void setLastPlaylist(Playlist playlist) {
        PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * Write a playlist file to storage
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
        // with an error broadcast, as an IOException does.
        boolean save_passed = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field like a load's file, but onDestroy does not mark it cancelled while
            // the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);

            try {
                playlistFile.write(this, filename);
                save_passed = true;
                // Status is set before the broadcast, so a receiver that reads the status sees
                // SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!save_passed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds broadcastError and onDestroy, and the stored copy feeds the static status
     * helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        // Sent through LocalBroadcastManager, so only receivers in this app's process get it.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit() writes synchronously. setStatus is reached only from onHandleIntent, so
                // this blocks the worker thread, not the main thread.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status first. Filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @SuppressWarnings("unused")
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone
        if (this.status != PlaylistStatus.SAVING) {
            // Mark a pending or running load as cancelled so it stops processing
            if (playlistFile != null && ((playlistFile.state == Playlist.PlaylistFile.FileState.PENDING) || (playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING))) {
                // Only the state is changed here; the worker thread sees it through isCancelled()
                // once read returns.
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        // Stop a pending or running expansion
        if (playlistExpander != null && ((playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
            // Unlike the file above, the expander is cancelled even while a save runs.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle an intent. Intents are queued and handled singly.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so an empty filename passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Absent extra means a 24 h limit.
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, max_age_millisecs);

                    // Any of the three cancel signals wins, even over a loaded playlist. That
                    // playlist then never becomes lastPlaylist, although loadPlaylist has already
                    // handed it to AudioService.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver that asks for an expand
                            // or save finds it.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // The status sent here comes from loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING after a cancelled or failed read.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // While EXPANDING, both isLoading and isSaving return true.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getLastPlaylist();
                if (playlist != null) {
                    String playlist_id = playlist.id;
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean save_after = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // A cancel that came before expanding skips the resource reads entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expanding, so onStartCommand or
                            // onDestroy can cancel it while it runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            // A missing extra leaves the id at 0, and getStringArray throws
                            // Resources.NotFoundException for an id that does not exist.
                            String[] files = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descriptions_res_id);
                            String[] track_types = resources.getStringArray(track_types_res_id);

                            // Metadata is copied from the loaded playlist, so the expanded one
                            // keeps the same author, category, description and language.
                            playlistExpander.author = playlist.author;
                            playlistExpander.category = playlist.category;
                            playlistExpander.description = playlist.description;
                            playlistExpander.language = playlist.language;

                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, track_types).getPlaylist();
                        }
                    }

                    // Checked before the result, so a cancel during expansion is reported even if
                    // a playlist came back.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is updated before the broadcast, and lastPlaylist is
                        // replaced so a later save writes the expanded playlist.
                        AudioService.updatePlaylist(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs on the same worker thread after the broadcast, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save_after) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        // A cancel seen before expanding has been reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    // Nothing has been loaded or set yet, so there is no playlist id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its input is valid; with a null playlist it
                // moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, before they are queued for
     * {@link #onHandleIntent(Intent)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent may be null
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread, possibly while the worker thread is in the middle of a read
            // or expansion.
            this.cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Ending the service also runs onDestroy, which repeats the cancel marking for a
            // pending or running file or expander.
            stopSelf();
        }
        // The cancel intent is still passed to super, so it is queued like any other and reaches
        // onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
