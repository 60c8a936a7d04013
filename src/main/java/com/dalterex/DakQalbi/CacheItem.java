package com.dalterex.DakQalbi;

import java.util.Arrays;

/**
 * One entry of an AudioCacheMap: the file name under the cache folder, whether that file is
 * cached, the entry's status, and a status for each index below its size.
 */
public class CacheItem
{

	public enum CacheStatus
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	String key = "";
	boolean cached;
	CacheStatus status = CacheStatus.READY;

	/**
	 * Its length is the item's size. New indexes start READY.
	 */
	CacheStatus[] statusAt = new CacheStatus[0];

	/**
	 * A new item that belongs to no map, handed out where there is no entry.
	 */
	public static CacheItem empty()
	{

		return new CacheItem();
	}

	final void setSize(final int size)
	{

		int oldSize = this.statusAt.length;
		this.statusAt = Arrays.copyOf(
			this.statusAt,
			size
			);
		if( size > oldSize )
			Arrays.fill(
				this.statusAt,
				oldSize,
				size,
				CacheStatus.READY
				);
	}

	/**
	 * Only indexes below the size hold a status; others are ignored.
	 */
	final void setStatusAt(
		final int index,
		final CacheStatus status
		)
	{

		if(
			index >= 0
			&& index < this.statusAt.length
			)
			this.statusAt[index] = status;
	}

}
