/*
 * Runs on the base class's worker thread, one request at a time. Each request names a private
 * cache file, which AudioCacheMap.read parses into a new map, and AudioCacheService registers that
 * map under the same name. The result goes back as a local broadcast that copies every extra of
 * the request. The base constructor gets false, so this service never calls startForeground.
 */
package com.dalterex.DakQalbi;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files and registers the cache under its name with
 * AudioCacheService.
 */
public class AudioCacheLoader
	extends AudioCacheTaskService
{

	/**
	 * The base class matches this action in onStartCommand. After it, every load still queued in
	 * this instance replies BROADCAST_CANCELLED and does not read its file.
	 */
	final public static String ACTION_CANCEL = "com.dalterex.DakQalbi.AudioCacheLoader.action.CANCEL";

	final public static String BROADCAST_LOADED = "com.dalterex.DakQalbi.AudioCacheLoader.broadcast.LOADED";
	final public static String BROADCAST_FILE_NOT_FOUND = "com.dalterex.DakQalbi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	final public static String BROADCAST_CANCELLED = "com.dalterex.DakQalbi.AudioCacheLoader.broadcast.CANCELLED";
	final public static String BROADCAST_ERROR = "com.dalterex.DakQalbi.AudioCacheLoader.broadcast.ERROR";

	final public static String EXTRA_FILENAME = "com.dalterex.DakQalbi.extra.FILENAME";
	final public static String EXTRA_MERGE_AND_DELETE = "com.dalterex.DakQalbi.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{

		super(
			"AudioCacheLoader",
			ACTION_CANCEL,
			BROADCAST_CANCELLED,
			false
			);
	}

	@Override
	final void handleIntent(final Intent intent)
	{

		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try
		{
			// registerCache runs only after read returns a parsed map. A file that is missing or
			// does not parse causes no registerCache call.
			AudioCacheService.registerCache(
				filename,
				AudioCacheMap.read(
					this,
					filename
					)
				);
			result = BROADCAST_LOADED;
		}
		catch( FileNotFoundException e )
		{
			// FileNotFoundException is an IOException, so this handler must come before the next
			// one. That keeps a missing file apart from one that cannot be read or parsed.
			result = BROADCAST_FILE_NOT_FOUND;
		}
		catch( IOException e )
		{
			result = BROADCAST_ERROR;
		}
		reply(
			result,
			intent
			);
	}

}
