/*
 * Holds a playlist's metadata and tracks, plus two helpers that produce one. PlaylistFile turns a
 * playlist into a private JSON file and back, and PlaylistExpander builds one from parallel
 * arrays. Each helper keeps a volatile state that another thread may set to CANCELLED. read and
 * expand check that state between steps and, once it is cancelled, leave it as is rather than
 * marking DONE.
 */
package com.dalterex.DakQalbi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its description and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String author;
    public String category;
    public String description;
    public String language;
    /**
     * The reference is final but the list is not. Constructors and the helpers fill it by adding
     * to it.
     */
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Its fields are final, so playlists built from one another can share Track objects.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Builds the playlist from a file that was read.
     */
    Playlist(PlaylistFile file, Context context) {
        // The file's playlist must already be set, by read or by PlaylistFile(Playlist), or this
        // dereference throws NullPointerException.
        this(file.playlist.id, file.playlist.title);
        author = file.playlist.author;
        category = file.playlist.category;
        description = file.playlist.description;
        language = file.playlist.language;
        // Only the list is new; the Track objects are the ones the file's playlist holds.
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * A playlist file in the app's private files: one JSON object with the time it was written,
     * the playlist's fields and its tracks. The state may be set to CANCELLED from another
     * thread; a read stops when it sees that.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * PENDING until read or write starts, RUNNING while it works, then DONE, FAILED or
         * CANCELLED.
         */
        public volatile FileState state = FileState.PENDING;
        // When the file was written, in milliseconds since the epoch
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Wrapping a JSONException into an IOException lets callers of read and write catch only
         * IOException.
         */
        private IOException failed(Exception e) {
            state = FileState.FAILED;
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        public void read(Context context, String filename) throws IOException {
            // A file cancelled before reading returns with no exception and no change, so callers
            // must check isCancelled themselves.
            if (isCancelled()) return;
            state = FileState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) > 0) {
                    // Checked after each chunk of up to 4096 chars. Returning here leaves
                    // timestamp and playlist as they were.
                    if (isCancelled()) return;
                    text.append(buffer, 0, count);
                }
                JSONObject json = new JSONObject(text.toString());
                // timestamp, id, title, tracks and each track's four fields are required: a
                // missing one throws JSONException and the state becomes FAILED. The four metadata
                // fields are optional and default to null.
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.getString("title"));
                playlist.author = json.optString("author", null);
                playlist.category = json.optString("category", null);
                playlist.description = json.optString("description", null);
                playlist.language = json.optString("language", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("trackType")));
                }
                // A cancel that lands during parsing keeps CANCELLED even though playlist and
                // timestamp were already replaced.
                if (!isCancelled()) state = FileState.DONE;
            } catch (JSONException | IOException e) {
                throw failed(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            // Unlike read, write does not check for a cancel. It sets RUNNING even over CANCELLED
            // and runs to the end.
            state = FileState.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // Putting a null value removes the key in Android's org.json, so null metadata is
                // left out here and read restores it as null through optString.
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("description", playlist.description).put("language", playlist.language)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = FileState.DONE;
            } catch (JSONException | IOException e) {
                throw failed(e);
            }
        }
    }

    /**
     * Builds a playlist's tracks from four arrays, index by index. cancel() may be called from
     * another thread; the expansion stops when it sees that.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String author;
        public String category;
        public String description;
        public String language;
        private final Playlist playlist;

        public PlaylistExpander(String id, String title) {
            // The expander owns one playlist from the start, so each expand call appends to the
            // same track list.
            playlist = new Playlist(id, title);
        }

        /**
         * The four arrays are read at the same index, so the other three must be at least as long
         * as files or an ArrayIndexOutOfBoundsException is thrown. Example: three files add three
         * tracks.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) return this;
            state = ExpandState.RUNNING;
            // Copied from the public fields when expand runs, so the caller must set them before
            // calling.
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.language = language;
            // Checked before each track, so a cancel stops with only the tracks added so far, and
            // getPlaylist then returns null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) state = ExpandState.DONE;
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion was cancelled.
         */
        public Playlist getPlaylist() {
            return isCancelled() ? null : playlist;
        }

        public void cancel() {
            // The state is volatile, so a call from another thread is seen by the next check in
            // expand's loop.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
