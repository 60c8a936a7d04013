package com.dalterex.DakQalbi;

/**
 * Listeners for the changes of an AudioCacheMap.
 */
public interface CacheEventListener
{

	interface StatusListener
	{

		void onStatusChange(
			String key,
			CacheItem.CacheStatus status
			);
	}

}
