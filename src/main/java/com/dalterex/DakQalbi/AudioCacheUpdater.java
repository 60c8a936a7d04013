/*
 * Acts on ACTION_SET_DOWNLOADED requests only. Any other action returns without a reply. For the
 * named cache file it finds or builds a map and records the downloaded file's name, the cached
 * flag and DOWNLOADED status under the request's key. It then rewrites the whole file from that
 * map and broadcasts SAVED or ERROR with the request's extras. The base constructor gets true, so
 * it runs as a foreground service.
 */
package com.dalterex.DakQalbi;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in the cache file it was started for, when that file is no longer
 * the current one of AudioCacheService.
 */
public class AudioCacheUpdater
	extends AudioCacheTaskService
{

	final public static String ACTION_SET_DOWNLOADED = "com.dalterex.DakQalbi.AudioCacheUpdater.action.SET_DOWNLOADED";
	final public static String ACTION_CANCEL = "com.dalterex.DakQalbi.AudioCacheUpdater.action.CANCEL";

	final public static String BROADCAST_SAVED = "com.dalterex.DakQalbi.AudioCacheUpdater.broadcast.SAVED";
	final public static String BROADCAST_CANCELLED = "com.dalterex.DakQalbi.AudioCacheUpdater.broadcast.CANCELLED";
	final public static String BROADCAST_ERROR = "com.dalterex.DakQalbi.AudioCacheUpdater.broadcast.ERROR";

	final public static String EXTRA_AUDIO_CACHE_FILENAME = "com.dalterex.DakQalbi.extra.AUDIO_CACHE_FILENAME";
	final public static String EXTRA_KEY = "com.dalterex.DakQalbi.extra.KEY";
	final public static String EXTRA_PATH = "com.dalterex.DakQalbi.extra.PATH";

	public AudioCacheUpdater()
	{

		super(
			"AudioCacheUpdater",
			ACTION_CANCEL,
			BROADCAST_CANCELLED,
			true
			);
	}

	/**
	 * The cache is the one registered under the file name, else the one in that file, else a new
	 * one.
	 */
	@Override
	final void handleIntent(final Intent intent)
	{

		if( !ACTION_SET_DOWNLOADED.equals(intent.getAction()) )
			return;

		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String result = BROADCAST_ERROR;
		try
		{
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if( cache == null )
			{
				try
				{
					cache = AudioCacheMap.read(
						this,
						filename
						);
				}
				catch( FileNotFoundException e )
				{
					// Only a missing file starts a new empty cache with the default size, so the
					// first download for that file creates it. A file that exists but does not
					// parse throws IOException and replies ERROR.
					cache = new AudioCacheMap(
						AudioCacheService.getDefaultCacheSize(),
						null
						);
				}
			}
			// Only the last part of EXTRA_PATH is kept, because AudioCacheMap resolves keys
			// against its own directory. Example: "/x/y/abc.mp3" is stored as "abc.mp3".
			cache.setKey(
				key,
				(new File(intent.getStringExtra(EXTRA_PATH))).getName()
				);
			cache.setCached(
				key,
				true
				);
			cache.setStatus(
				key,
				CacheItem.CacheStatus.DOWNLOADED
				);
			// write serialises every entry of the map, so entries that were already registered or
			// read are written back along with the new one.
			cache.write(
				this,
				filename
				);
			result = BROADCAST_SAVED;
		}
		catch( IOException e )
		{
		}
		reply(
			result,
			intent
			);
	}

}
