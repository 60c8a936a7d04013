package com.dalterex.DakQalbi;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache entries keyed by source URI, least recently used first. Adding an entry past
 * maxSize evicts the least recently used one and deletes its file. The cache file, a JSON array
 * of the entries in that order, is read and written here alone.
 */
public class AudioCacheMap
{

	public interface DeleteCallback
	{

		void onDelete(
			String key,
			String fullPath,
			boolean result
			);
	}

	/**
	 * Holds no entry: anything set on it is evicted at once.
	 */
	final public static AudioCacheMap EMPTY = new AudioCacheMap(
		0,
		null
		);

	final private static String DIRECTORY = "DakQalbi/audio";

	CacheEventListener.StatusListener statusListener;
	DeleteCallback deleteCallback;

	final private LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(
		final int maxSize,
		final DeleteCallback deleteCallback
		)
	{

		this.deleteCallback = deleteCallback;
		this.items = new LinkedHashMap<String, CacheItem>(
			16,
			0.75f,
			true
			) {

			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest)
			{

				if( size() <= maxSize )
					return false;
				deleteFile(
					eldest.getKey(),
					eldest.getValue()
					);
				return true;
			}

		};
	}

	/**
	 * An evicted entry's file is deleted when it is cached and on disk, and the callback told.
	 */
	private void deleteFile(
		final String uri,
		final CacheItem item
		)
	{

		File file = new File(
			getDirectory(),
			item.key
			);
		if(
			item.cached
			&& item.key.length() > 0
			&& file.exists()
			)
		{
			boolean result = file.delete();
			if( this.deleteCallback != null )
				this.deleteCallback.onDelete(
					uri,
					file.getPath(),
					result
					);
		}
	}

	/**
	 * The entry for the URI, created when it is absent.
	 */
	private CacheItem entry(final String uri)
	{

		CacheItem item = this.items.get(uri);
		if( item == null )
		{
			item = new CacheItem();
			this.items.put(
				uri,
				item
				);
		}
		return item;
	}

	public final void setStatus(
		final String uri,
		final CacheItem.CacheStatus status
		)
	{

		entry(uri).status = status;
		if( this.statusListener != null )
			this.statusListener.onStatusChange(
				uri,
				status
				);
	}

	public final void setStatusAt(
		final String uri,
		final int index,
		final CacheItem.CacheStatus status
		)
	{

		entry(uri).setStatusAt(
			index,
			status
			);
	}

	public final void setSize(
		final String uri,
		final int size
		)
	{

		entry(uri).setSize(size);
	}

	public final void setCached(
		final String uri,
		final boolean cached
		)
	{

		entry(uri).cached = cached;
	}

	public final void setKey(
		final String uri,
		final String key
		)
	{

		entry(uri).key = key;
	}

	public final CacheItem getItem(final String uri)
	{

		CacheItem item = this.items.get(uri);
		return(
			item != null
				? item
				: CacheItem.empty()
			);
	}

	public final boolean hasItem(final String uri)
	{

		return this.items.containsKey(uri);
	}

	public final boolean isCached(final String uri)
	{

		return getItem(uri).cached;
	}

	public final String getKey(final String uri)
	{

		return getItem(uri).key;
	}

	/**
	 * The same URI always gives the same name, keeping the URI's extension. Example:
	 * "http://host/a/track.mp3?x=1" gives "<name UUID of the URI>.mp3".
	 */
	public final String generateKey(final String uri)
	{

		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		return
			UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString()
			+ (
				extension.length() > 0
					? "." + extension
					: ""
				);
	}

	/**
	 * "" when the entry has no key.
	 */
	public final String getPath(final String uri)
	{

		String key = getKey(uri);
		return(
			key.length() > 0
				? (new File(getDirectory(), key)).getPath()
				: ""
			);
	}

	public final String getDirectory()
	{

		return (new File(
			Environment.getExternalStorageDirectory(),
			DIRECTORY
			)).getPath();
	}

	/**
	 * The other map's entries replace this one's and become the most recently used.
	 */
	public final void merge(final AudioCacheMap other)
	{

		for( Map.Entry<String, CacheItem> entry : other.items.entrySet() )
			this.items.put(
				entry.getKey(),
				entry.getValue()
				);
	}

	/**
	 * Reads the cache file of that name in the app's private files. A missing file throws
	 * FileNotFoundException, a file that holds no cache an IOException.
	 */
	static AudioCacheMap read(
		final Context context,
		final String filename
		)
		throws IOException
	{

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while( (count = in.read(buffer)) > 0 )
				bytes.write(
					buffer,
					0,
					count
					);
		}
		finally
		{
			in.close();
		}

		AudioCacheMap cache = new AudioCacheMap(
			AudioCacheService.getDefaultCacheSize(),
			null
			);
		try
		{
			JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
			for( int i = 0; i < entries.length(); ++i )
			{
				JSONObject entry = entries.getJSONObject(i);
				CacheItem item = cache.entry(entry.getString("uri"));
				item.key = entry.getString("key");
				item.cached = entry.getBoolean("cached");
				item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
				JSONArray statusAt = entry.getJSONArray("statusAt");
				item.setSize(statusAt.length());
				for( int index = 0; index < statusAt.length(); ++index )
					item.statusAt[index] = CacheItem.CacheStatus.valueOf(statusAt.getString(index));
			}
		}
		catch( JSONException | IllegalArgumentException e )
		{
			throw new IOException(e);
		}
		return cache;
	}

	/**
	 * Writes this map to the file of that name in the app's private files.
	 */
	final void write(
		final Context context,
		final String filename
		)
		throws IOException
	{

		JSONArray entries = new JSONArray();
		try
		{
			for( Map.Entry<String, CacheItem> entry : this.items.entrySet() )
			{
				CacheItem item = entry.getValue();
				JSONArray statusAt = new JSONArray();
				for( CacheItem.CacheStatus status : item.statusAt )
					statusAt.put(status.name());
				entries.put(
					(new JSONObject())
						.put("uri", entry.getKey())
						.put("key", item.key)
						.put("cached", item.cached)
						.put("status", item.status.name())
						.put("statusAt", statusAt)
					);
			}
		}
		catch( JSONException e )
		{
			throw new IOException(e);
		}

		FileOutputStream out = context.openFileOutput(
			filename,
			Context.MODE_PRIVATE
			);
		try
		{
			out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			out.close();
		}
	}

}
