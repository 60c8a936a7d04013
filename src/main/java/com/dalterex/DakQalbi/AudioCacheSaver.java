/*
 * Runs on the worker thread. It looks up the cache registered with AudioCacheService under the
 * request's filename, and AudioCacheMap.write serialises it into the private file of that name. It
 * then broadcasts SAVED or ERROR with the request's extras. The base constructor gets true, so the
 * service calls startForeground with an ongoing notification.
 */
package com.dalterex.DakQalbi;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache registered with AudioCacheService under a file name to that file in the app's
 * private files.
 */
public class AudioCacheSaver
	extends AudioCacheTaskService
{

	final public static String ACTION_CANCEL = "com.dalterex.DakQalbi.AudioCacheSaver.action.CANCEL";

	final public static String BROADCAST_SAVED = "com.dalterex.DakQalbi.AudioCacheSaver.broadcast.SAVED";
	final public static String BROADCAST_CANCELLED = "com.dalterex.DakQalbi.AudioCacheSaver.broadcast.CANCELLED";
	final public static String BROADCAST_ERROR = "com.dalterex.DakQalbi.AudioCacheSaver.broadcast.ERROR";

	final public static String EXTRA_FILENAME = "com.dalterex.DakQalbi.extra.FILENAME";

	public AudioCacheSaver()
	{

		super(
			"AudioCacheSaver",
			ACTION_CANCEL,
			BROADCAST_CANCELLED,
			true
			);
	}

	@Override
	final void handleIntent(final Intent intent)
	{

		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// ERROR is the default and stays when no cache is registered under the name or when write
		// throws.
		String result = BROADCAST_ERROR;
		if( cache != null )
		{
			try
			{
				cache.write(
					this,
					filename
					);
				result = BROADCAST_SAVED;
			}
			catch( IOException e )
			{
			}
		}
		reply(
			result,
			intent
			);
	}

}
