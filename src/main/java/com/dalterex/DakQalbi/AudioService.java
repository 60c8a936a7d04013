package com.dalterex.DakQalbi;

/**
 * The player's side of the playlist hand-over: it keeps the playlist that the playlist manager
 * hands to the player. The player itself is not part of this code; this class holds only the two
 * calls that the playlist manager makes.
 */
public class AudioService {
    private static Playlist playlist;

    static void setPlaylist(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void updatePlaylist(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
