/*
 * Runs an Android service that keeps an in-memory map of cached audio downloads, starts helper
 * services to load, save, download into and update that map, and relays their results to the rest
 * of the app as local broadcasts. Work arrives either through onStartCommand actions or through
 * bound calls such as download and deleteCache. Each helper reports back with a local broadcast,
 * and one of four inner receivers, registered in onCreate and unregistered in onDestroy, turns it
 * into status changes on currentCache and into public broadcasts. Cache maps are shared by
 * filename through a static map, so code that holds only a cache filename can reach the same
 * object through getCache. A counter of active downloads keeps the service in the foreground with
 * a progress notification until the last download ends, and then a save is started if the map
 * changed since the last save.
 */
package com.dalterex.DakQalbi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
	extends Service
	implements CacheEventListener
{
	// actions
	final public static String ACTION_START = "com.dalterex.DakQalbi.AudioCache.action.START";
	final public static String ACTION_SAVE_CACHE = "com.dalterex.DakQalbi.AudioCache.action.SAVE_CACHE";
	final public static String ACTION_LOAD_CACHE = "com.dalterex.DakQalbi.AudioCache.action.LOAD_CACHE";
	final public static String ACTION_SET_ITEM = "com.dalterex.DakQalbi.AudioCache.action.SET_ITEM";
	final public static String ACTION_DOWNLOAD = "com.dalterex.DakQalbi.AudioCache.action.DOWNLOAD";
	final public static String ACTION_DELETE = "com.dalterex.DakQalbi.AudioCache.action.DELETE";

	// broadcast actions
	final public static String BROADCAST_DOWNLOADING = "com.dalterex.DakQalbi.AudioCache.broadcast.DOWNLOADING";
	final public static String BROADCAST_DOWNLOADED = "com.dalterex.DakQalbi.AudioCache.broadcast.DOWNLOADED";
	final public static String BROADCAST_DELETED = "com.dalterex.DakQalbi.AudioCache.broadcast.DELETED";
	final public static String BROADCAST_ALREADY_IN_CACHE = "com.dalterex.DakQalbi.AudioCache.broadcast.ALREADY_IN_CACHE";
	final public static String BROADCAST_ERROR = "com.dalterex.DakQalbi.AudioCache.broadcast.ERROR";
	final public static String BROADCAST_CANCELLED = "com.dalterex.DakQalbi.AudioCache.broadcast.CANCELLED";
	final public static String BROADCAST_STATUS_CHANGE = "com.dalterex.DakQalbi.AudioCache.broadcast.STATUS_CHANGE";
	final public static String BROADCAST_SAVED = "com.dalterex.DakQalbi.AudioCache.broadcast.SAVED";
	final public static String BROADCAST_LOADED = "com.dalterex.DakQalbi.AudioCache.broadcast.LOADED";

	// extras
	final public static String EXTRA_FILENAME = "com.dalterex.DakQalbi.extra.FILENAME";
	final public static String EXTRA_FROM_URI = "com.dalterex.DakQalbi.extra.FROM_URI";
	final public static String EXTRA_TO_PATH = "com.dalterex.DakQalbi.extra.TO_PATH";
	final public static String EXTRA_FILE = "com.dalterex.DakQalbi.extra.FILE";
	final public static String EXTRA_ERROR_MESSAGE = "com.dalterex.DakQalbi.extra.ERROR_MESSAGE";
	final public static String EXTRA_ACCEPT_HEADER = "com.dalterex.DakQalbi.extra.ACCEPT_HEADER";
	final public static String EXTRA_AUTOPLAY = "com.dalterex.DakQalbi.extra.AUTOPLAY";
	final public static String EXTRA_AUTOPLAY_INTENT = "com.dalterex.DakQalbi.extra.AUTOPLAY_INTENT";
	final public static String EXTRA_OVERWRITE = "com.dalterex.DakQalbi.extra.OVERWRITE";
	final private static String EXTRA_PROGRESS_BYTES = "com.dalterex.DakQalbi.extra.PROGRESS_BYTES";
	final private static String EXTRA_TOTAL_BYTES = "com.dalterex.DakQalbi.extra.TOTAL_BYTES";
	final private static String EXTRA_STATUS = "com.dalterex.DakQalbi.extra.STATUS";
	final private static String EXTRA_AUDIO_CACHE_FILENAME = "com.dalterex.DakQalbi.extra.AUDIO_CACHE_FILENAME";
	final private static String EXTRA_KEY = "com.dalterex.DakQalbi.extra.KEY";
	final private static String EXTRA_PATH = "com.dalterex.DakQalbi.extra.PATH";
	final private static String EXTRA_MERGE_AND_DELETE = "com.dalterex.DakQalbi.extra.MERGE_AND_DELETE";
	final private static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalterex.DakQalbi.extra.UNACCEPTABLE_MIME_TYPES";
	final private static String EXTRA_ONLY_IF_CHANGED = "com.dalterex.DakQalbi.extra.ONLY_IF_CHANGED";
	final private static String EXTRA_TIMESTAMP = "com.dalterex.DakQalbi.extra.TIMESTAMP";

	// local broadcasts
	final private static String LOCAL_BROADCAST_UPDATER_CANCELLED = "com.dalterex.DakQalbi.AudioCacheUpdater.broadcast.CANCELLED";
	final private static String LOCAL_BROADCAST_UPDATER_ERROR = "com.dalterex.DakQalbi.AudioCacheUpdater.broadcast.ERROR";
	final private static String LOCAL_BROADCAST_UPDATER_SAVED = "com.dalterex.DakQalbi.AudioCacheUpdater.broadcast.SAVED";

	/**
	 * Actions matched by the FileDownloaderReceiver filter built in onCreate; the saver, loader
	 * and updater groups below are matched by their own receivers in the same way.
	 */
	final private static String LOCAL_BROADCAST_DOWNLOADER_DOWNLOADED = "com.dalterex.DakQalbi.FileDownloader.broadcast.DOWNLOADED";
	final private static String LOCAL_BROADCAST_DOWNLOADER_DOWNLOADING = "com.dalterex.DakQalbi.FileDownloader.broadcast.DOWNLOADING";
	final private static String LOCAL_BROADCAST_DOWNLOADER_PROGRESS = "com.dalterex.DakQalbi.FileDownloader.broadcast.PROGRESS";
	final private static String LOCAL_BROADCAST_DOWNLOADER_CANCELLED = "com.dalterex.DakQalbi.FileDownloader.broadcast.CANCELLED";
	final private static String LOCAL_BROADCAST_DOWNLOADER_ERROR = "com.dalterex.DakQalbi.FileDownloader.broadcast.ERROR";

	final private static String LOCAL_BROADCAST_SAVER_SAVED = "com.dalterex.DakQalbi.AudioCacheSaver.broadcast.SAVED";
	final private static String LOCAL_BROADCAST_SAVER_CANCELLED = "com.dalterex.DakQalbi.AudioCacheSaver.broadcast.CANCELLED";
	final private static String LOCAL_BROADCAST_SAVER_ERROR = "com.dalterex.DakQalbi.AudioCacheSaver.broadcast.ERROR";

	final private static String LOCAL_BROADCAST_LOADER_LOADED = "com.dalterex.DakQalbi.AudioCacheLoader.broadcast.LOADED";
	final private static String LOCAL_BROADCAST_LOADER_FILE_NOT_FOUND = "com.dalterex.DakQalbi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	final private static String LOCAL_BROADCAST_LOADER_CANCELLED = "com.dalterex.DakQalbi.AudioCacheLoader.broadcast.CANCELLED";
	final private static String LOCAL_BROADCAST_LOADER_ERROR = "com.dalterex.DakQalbi.AudioCacheLoader.broadcast.ERROR";

	// local broadcast actions
	final private static String LOCAL_ACTION_UPDATER_SET_DOWNLOADED = "com.dalterex.DakQalbi.AudioCacheUpdater.action.SET_DOWNLOADED";

	// intent categories
	// used for all local broadcasts and intents
	final private static String LOCAL_CATEGORY = Intent.CATEGORY_DEFAULT;

	// notification channels
	final public static String PRIMARY_NOTIFICATION_CHANNEL = "audio_cache";

	final private static String PREFS_NAME = "AudioCacheService";
	/**
	 * Key written by markNotFound is this prefix followed by the cache filename, with the value
	 * true.
	 */
	final private static String PREF_PREFIX_NOTFOUND = "notfound_";

	/**
	 * Number of downloads started by download() and not yet ended; every end path decrements it
	 * and clamps it at zero, and reaching zero stops the foreground state.
	 */
	private int activeDownloads;

	/**
	 * Shared by every instance and by any code calling the static getCache; created lazily by
	 * registerCache and keyed by cache filename.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * URIs handed to the downloader and not yet finished, cancelled or failed; set back to null
	 * whenever its last entry is removed, so null and empty mean the same.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Filename of the cache file behind currentCache; the empty string means none has been chosen
	 * yet.
	 */
	String currentFilename;
	/**
	 * In-flight guard for startLoader: a second load of the same filename is ignored until a
	 * loader broadcast clears this back to "".
	 */
	private String loadingFilename;
	/**
	 * In-flight guard for startSaver, cleared when the saver reports saved, cancelled or error.
	 */
	private String savingFilename;
	/**
	 * Filename to load once the running save ends; the saver receiver starts it and then clears
	 * it.
	 */
	private String queuedFilename;

	/**
	 * Timestamps in milliseconds compared by isCacheChanged; lastChangeTime moves on each status
	 * change or load, lastSaveTime only on a confirmed save.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Both listeners are created once in the constructor and attached to whichever AudioCacheMap
	 * becomes current, so every map reports into this service.
	 */
	private AudioCacheMap.DeleteCallback cacheDeleteListener;
	private CacheEventListener.StatusListener cacheStatusListener;

	/**
	 * Optional extra listener that cacheStatusListener forwards each status change to after
	 * broadcasting it.
	 */
	private CacheEventListener.StatusListener statusListener;

	AudioCacheMap currentCache;

	/**
	 * Builds the listeners before anything else can run; the first currentCache is created here
	 * without a status listener, which onCreate attaches.
	 */
	public AudioCacheService() {

		super();

		this.currentFilename = "";
		this.queuedFilename = "";
		this.activeDownloads = 0;

		this.cacheDeleteListener = new AudioCacheMap.DeleteCallback() {

			@Override
			public void onDelete(
				final String key,
				final String fullPath,
				final boolean result
				)
			{

				// A successful delete is announced with BROADCAST_DELETED, carrying the key and
				// full path; a failure is sent as an error message that names the path.
				if( result )
				{
					broadcastDeleted(
						key,
						fullPath
						);
				}
				else
					broadcastErrorMessage(
						key,
						getString(
							R.string.unable_to_delete_file,
							fullPath
							)
						);
			}

		};

		this.currentCache = new AudioCacheMap(
			getDefaultCacheSize(),
			this.cacheDeleteListener
			);

		this.cacheStatusListener = new CacheEventListener.StatusListener() {

			@Override
			public void onStatusChange(
				final String key,
				final CacheItem.CacheStatus status
				)
			{

				// Stamping the change time makes isCacheChanged true until a later save, which is
				// what lets saveCurrentCache and ACTION_SAVE_CACHE with only-if-changed write the
				// map.
				lastChangeTime = System.currentTimeMillis();

				Intent intent = new Intent();
				intent.setAction(BROADCAST_STATUS_CHANGE);
				intent.addCategory(LOCAL_CATEGORY);
				intent.putExtra(EXTRA_STATUS, status.name());
				intent.putExtra(EXTRA_FILE, key);
				broadcastManager.sendBroadcast(intent);
				if( statusListener != null )
					statusListener.onStatusChange(
						key,
						status
						);
			}

		};
	}

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize()
	{

		return 1024;
	}

	/**
	 * Publishes cache under filename, or removes the entry when cache is null; a null or empty
	 * filename changes nothing, so the map never holds an empty key.
	 */
	public static void registerCache(
		final String filename,
		final AudioCacheMap cache
		)
	{

		if(
			filename != null
			&& filename.length() > 0
			)
		{
			if( caches == null )
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			if( cache != null )
				caches.put(
					filename,
					cache
					);
			else
				caches.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty filename, before any cache is registered, or when nothing
	 * is registered under that name.
	 */
	public static AudioCacheMap getCache(final String filename)
	{

		return(
			filename != null
			&& filename.length() > 0
			&& caches != null
				? caches.get(filename)
				: null
			);
	}

	/**
	 * Records in private shared preferences that filename was handled as not found or merged away;
	 * apply() writes asynchronously, so the value may not be on disk when this returns.
	 */
	private static void markNotFound(
		final Context context,
		final String filename
		)
	{

		if( filename != null && filename.length() > 0 )
		{
			SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE
				);
			if( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null )
				{
					editor.putBoolean(
						PREF_PREFIX_NOTFOUND + filename,
						true
						);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Saves only when the map changed since the last confirmed save, so calling it at every
	 * download end or on destroy does not start redundant saves.
	 */
	private void saveCurrentCache()
	{

		if( isCacheChanged() )
			startSaver(
				currentFilename,
				currentCache
				);
	}

	/**
	 * Error broadcast for a specific file; broadcastError below sends the same action with an
	 * empty file and no message.
	 */
	final void broadcastErrorMessage(
		final String file,
		final String errorMessage
		)
	{

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(LOCAL_CATEGORY);
		intent.putExtra(
			EXTRA_ERROR_MESSAGE,
			errorMessage
			);
		intent.putExtra(
			EXTRA_FILE,
			file
			);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(LOCAL_CATEGORY);
		intent.putExtra(
			EXTRA_FILE,
			""
			);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(
		final String fromUri,
		final String toPath
		)
	{

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(LOCAL_CATEGORY);
		intent.putExtra(
			EXTRA_FROM_URI,
			fromUri
			);
		intent.putExtra(
			EXTRA_TO_PATH,
			toPath
			);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(
		final String fromUri,
		final String toPath
		)
	{

		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(LOCAL_CATEGORY);
		intent.putExtra(
			EXTRA_FROM_URI,
			fromUri
			);
		intent.putExtra(
			EXTRA_TO_PATH,
			toPath
			);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(
		final String fromUri,
		final String toPath
		)
	{

		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(LOCAL_CATEGORY);
		intent.putExtra(
			EXTRA_FROM_URI,
			fromUri
			);
		intent.putExtra(
			EXTRA_TO_PATH,
			toPath
			);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String filename)
	{

		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(LOCAL_CATEGORY);
		intent.putExtra(
			EXTRA_FILENAME,
			filename
			);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Example: a change at 2000 ms after a save at 1500 ms gives true; once a save is confirmed at
	 * 2500 ms it gives false until the next change.
	 */
	private boolean isCacheChanged()
	{

		return this.lastChangeTime > this.lastSaveTime;
	}

	final void broadcastLoaded(final String filename)
	{

		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(LOCAL_CATEGORY);
		intent.putExtra(
			EXTRA_FILENAME,
			filename
			);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Creates the builder once on first use and reuses it afterward, so callers set the content
	 * text they need each time before build().
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{

		if( this.notificationBuilder == null )
			this.notificationBuilder = new NotificationCompat.Builder(
				this.getApplicationContext(),
				PRIMARY_NOTIFICATION_CHANNEL
				)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
					;

		return this.notificationBuilder;
	}

	/**
	 * Makes filename the current cache. If no map is registered for it, a blank map is registered
	 * and a loader is started to fill it. If a map is already registered, the service listeners
	 * are attached, and with mergeAndDelete the previous current map is merged into it. Either way
	 * currentFilename ends up as filename.
	 */
	final void switchCache(
		final String filename,
		final boolean mergeAndDelete
		)
	{

		AudioCacheMap cache = getCache(filename);
		if( cache == null ) // not already loaded so get a blank one ready to load
		{
			this.currentCache = new AudioCacheMap(
				getDefaultCacheSize(),
				this.cacheDeleteListener
				);
			// The fresh map needs the status listener here because the one set in onCreate was
			// attached only to the map current at that time.
			this.currentCache.statusListener = this.cacheStatusListener;
			registerCache(
				filename,
				this.currentCache
				);
			startLoader(filename);
		}
		else
		{
			cache.deleteCallback = this.cacheDeleteListener;
			cache.statusListener = this.cacheStatusListener;
			// The merge is skipped when the registered map is already the current one, which would
			// merge a map into itself.
			if(
				mergeAndDelete
				&& this.currentCache != null
				&& cache != this.currentCache
				)
				cache.merge(this.currentCache);
			this.currentCache = cache;
		}
		this.currentFilename = filename;
	}

	/**
	 * The set is created on first use because pendingDownloads is nulled whenever it empties.
	 */
	private void addPendingDownload(final String fromUri)
	{

		if( this.pendingDownloads == null )
			this.pendingDownloads = new android.support.v4.util.ArraySet<String>();
		pendingDownloads.add(fromUri);
	}

	/**
	 * Each call counts one more active download; startForeground reuses the same notification id,
	 * so several downloads share one notification.
	 */
	private void startDownloadForeground(final Notification notification)
	{

		this.activeDownloads++;
		this.startForeground(
			R.id.audio_download_notification,
			notification
			);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again after all have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(final Intent intent)
	{

		return true;
	}

	/**
	 * Hands bound clients a binder that wraps this service, which they use for the public methods
	 * such as download and getCacheItem.
	 */
	@Override
	public IBinder onBind(final Intent intent)
	{

		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Sets up the local broadcast manager, notification channel and receivers; broadcastManager
	 * must exist before any broadcast method or receiver registration runs.
	 */
	@Override
	public void onCreate()
	{

		super.onCreate();

		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O on; the channel is low importance,
		// hidden on the lock screen and without badge, lights or vibration.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
				NotificationChannel channel =
					new NotificationChannel(
						PRIMARY_NOTIFICATION_CHANNEL,
						getString(R.string.audio_manager_notification_channel),
						NotificationManager.IMPORTANCE_LOW
						);
				channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
				channel.setShowBadge(false);
				channel.enableLights(false);
				channel.enableVibration(false);
				this.notificationManager.createNotificationChannel(channel);
		}

			// Replaces a missing or EMPTY map with a fresh one, so the status listener is never
			// attached to the shared EMPTY instance.
			if(
				this.currentCache == null
				|| this.currentCache == AudioCacheMap.EMPTY
				)
			{
				this.currentCache = new AudioCacheMap(
					getDefaultCacheSize(),
					this.cacheDeleteListener
					);
			}
			this.currentCache.statusListener = this.cacheStatusListener;

		// Each receiver is registered only while its field is null, so the receivers cannot be
		// registered twice; onDestroy nulls them after unregistering.
		if( this.downloaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter(LOCAL_BROADCAST_DOWNLOADER_DOWNLOADED);
			filter.addAction(LOCAL_BROADCAST_DOWNLOADER_DOWNLOADING);
			filter.addAction(LOCAL_BROADCAST_DOWNLOADER_PROGRESS);
			filter.addAction(LOCAL_BROADCAST_DOWNLOADER_CANCELLED);
			filter.addAction(LOCAL_BROADCAST_DOWNLOADER_ERROR);
			filter.addCategory(LOCAL_CATEGORY);
			this.downloaderReceiver = new FileDownloaderReceiver();
			this.broadcastManager.registerReceiver(
				this.downloaderReceiver,
				filter
				);
		}

		if( this.saverReceiver == null )
		{
			IntentFilter filter = new IntentFilter(LOCAL_BROADCAST_SAVER_SAVED);
			filter.addAction(LOCAL_BROADCAST_SAVER_CANCELLED);
			filter.addAction(LOCAL_BROADCAST_SAVER_ERROR);
			filter.addCategory(LOCAL_CATEGORY);
			this.saverReceiver = new AudioCacheSaverReceiver();
			this.broadcastManager.registerReceiver(
				this.saverReceiver,
				filter
				);
			// Starting from "" means the first real save or load is never blocked by the in-flight
			// guards.
			this.savingFilename = "";
		}

		if( this.loaderReceiver == null )
		{
			IntentFilter filter = new IntentFilter(LOCAL_BROADCAST_LOADER_LOADED);
			filter.addAction(LOCAL_BROADCAST_LOADER_FILE_NOT_FOUND);
			filter.addAction(LOCAL_BROADCAST_LOADER_CANCELLED);
			filter.addAction(LOCAL_BROADCAST_LOADER_ERROR);
			filter.addCategory(LOCAL_CATEGORY);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			this.broadcastManager.registerReceiver(
				this.loaderReceiver,
				filter
				);
			this.loadingFilename = "";
		}

		if( this.updaterReceiver == null )
		{
			IntentFilter filter = new IntentFilter(LOCAL_BROADCAST_UPDATER_SAVED);
			filter.addAction(LOCAL_BROADCAST_UPDATER_CANCELLED);
			filter.addAction(LOCAL_BROADCAST_UPDATER_ERROR);
			filter.addCategory(LOCAL_CATEGORY);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			this.broadcastManager.registerReceiver(
				this.updaterReceiver,
				filter
				);
		}

	}

	/**
	 * Dispatches on the intent action; every branch returns START_NOT_STICKY, so the system does
	 * not recreate the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(
		final Intent intent,
		final int flags,
		final int startId
		)
	{

		String action = intent.getAction();
		// ACTION_START only needs the service to exist, and creating it runs onCreate.
		if( action.equals(ACTION_START) )
		{
		}
		else if( action.equals(ACTION_SAVE_CACHE) )
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename falls back to currentFilename; if both are empty, startSaver
			// ignores the request.
			if(
				(filename == null || filename.length() == 0)
				&& this.currentFilename != null
				&& this.currentFilename.length() > 0
				)
				filename = this.currentFilename;
			boolean isOnlyIfChanged = intent.getBooleanExtra(
				EXTRA_ONLY_IF_CHANGED,
				false
				);

			// With only-if-changed set, the save runs only when isCacheChanged is true; otherwise
			// it always runs.
			if(
				!isOnlyIfChanged
				|| this.isCacheChanged()
				)
				this.saveCache(filename);
		}
		else if( action.equals(ACTION_LOAD_CACHE) )
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			if(
				(filename == null || filename.length() == 0)
				&& this.currentFilename != null
				&& this.currentFilename.length() > 0
				)
				filename = this.currentFilename;

			startLoader(filename);
		}
		else if( action.equals(ACTION_SET_ITEM) )
		{
			// The status extra must be the exact name of a CacheStatus constant, because
			// Enum.valueOf rejects any other string with IllegalArgumentException.
			String status = intent.getStringExtra(EXTRA_STATUS);
			if( status != null )
				this.setItemStatus(
					intent.getStringExtra(EXTRA_KEY),
					CacheItem.CacheStatus.valueOf(status)
					);
		}
		else if( action.equals(ACTION_DOWNLOAD) )
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(
				EXTRA_OVERWRITE,
				false
				);
			boolean autoplay = intent.getBooleanExtra(
				EXTRA_AUTOPLAY,
				false
				);
			// Optional intent fired when the download completes with autoplay set; it is passed on
			// to the downloader unchanged.
			PendingIntent autoplayIntent =
				intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			this.download(
				fromUri,
				overwrite,
				autoplay,
				autoplayIntent
				);
		}
		else if( action.equals(ACTION_DELETE) )
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			this.deleteCache(fromUri);
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent)
	{

		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{

		super.onLowMemory();
	}

	/**
	 * Receivers are removed first so no helper broadcast lands mid-teardown. Clearing
	 * savingFilename then lets saveCurrentCache start a final save even if a save was in flight.
	 */
	@Override
	public void onDestroy()
	{

		if( this.downloaderReceiver != null )
		{
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if( this.saverReceiver != null )
		{
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}

		if( this.loaderReceiver != null )
		{
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}

		if( this.updaterReceiver != null )
		{
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		this.saveCurrentCache();

		// Detaching the listeners keeps the map, which may still be reachable through the static
		// caches map, from calling into this destroyed service.
		if( this.currentCache != null )
		{
			this.currentCache.statusListener = null;
			this.currentCache.deleteCallback = null;
		}
		this.currentCache = null;

		super.onDestroy();
	}

	/**
	 * Saves the current map under the given filename, even when it differs from currentFilename.
	 */
	final void saveCache(final String filename)
	{

		startSaver(
			filename,
			this.currentCache
			);
	}

	/**
	 * Each setter forwards to currentCache and does nothing while there is no current map.
	 */
	public final void setItemSize(
		final String key,
		final int size
		)
	{

		if( this.currentCache != null )
			this.currentCache.setSize(
				key,
				size
				);
	}

	public final void setItemStatusAt(
		final String key,
		final int index,
		final CacheItem.CacheStatus status
		)
	{

		if( this.currentCache != null )
			this.currentCache.setStatusAt(
				key,
				index,
				status
				);
	}

	public final void setItemStatus(
		final String key,
		final CacheItem.CacheStatus status
		)
	{

		if( this.currentCache != null )
			this.currentCache.setStatus(
				key,
				status
				);
	}

	public final void setItemFlag(
		final String key,
		final boolean flag
		)
	{

		if( this.currentCache != null )
			this.currentCache.setCached(
				key,
				flag
				);
	}

	/**
	 * Starts AudioCacheLoader for filename unless it is empty or already being loaded. Example:
	 * two quick calls with the same name start one loader, because the second call sees
	 * loadingFilename equal to that name.
	 */
	final void startLoader(final String filename)
	{

		if(
			filename != null
			&& filename.length() > 0
			&& !filename.equals(this.loadingFilename)
			)
		{
			Intent intent = new Intent(
				this,
				AudioCacheLoader.class
				);
			intent.putExtra(
				EXTRA_FILENAME,
				filename
				);

			// The guard is set before startService so a reentrant call for the same file is
			// rejected.
			this.loadingFilename = filename;
			this.startService(intent);
			// A queued load of the same file is now satisfied, so the queue is cleared to keep the
			// saver receiver from starting it again.
			if( filename.equals(this.queuedFilename) )
				this.queuedFilename = "";
		}
	}

	/**
	 * Registers cache under filename and starts AudioCacheSaver as a foreground service with only
	 * the filename. The registration comes first so getCache(filename) already returns this map
	 * when the saver starts.
	 */
	private void startSaver(
		final String filename,
		final AudioCacheMap cache
		)
	{

		if(
			filename != null
			&& filename.length() > 0
			&& cache != null
			&& !filename.equals(this.savingFilename)
			)
		{
			Intent intent = new Intent(
				this,
				AudioCacheSaver.class
				);
			AudioCacheService.registerCache(
				filename,
				cache
				);
			intent.putExtra(
				EXTRA_FILENAME,
				filename
				);

			this.savingFilename = filename;
			android.support.v4.content.ContextCompat.startForegroundService(
				this,
				intent
				);
		}
	}

	/**
	 * Falls back to CacheItem.empty() rather than null when there is no current map.
	 */
	public final CacheItem getCacheItem(final String key)
	{

		return(
			this.currentCache != null
				? this.currentCache.getItem(key)
				: CacheItem.empty()
			);
	}

	public final boolean isItemDownloaded(final String key)
	{

		return(
			this.currentCache != null
				? this.currentCache.hasItem(key)
				: false
			);
	}

	/**
	 * Shorthand for download with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean queueDownload(final String fromUri)
	{

		return this.download(
			fromUri,
			false,
			false,
			null
			);
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or newly
	 * queued; returns false for a missing map, an empty URI, or unavailable storage. Example: a
	 * cached URI whose file is gone skips the shortcut and is downloaded again.
	 */
	public final boolean download(
		final String fromUri,
		final boolean overwrite,
		final boolean autoplay,
		final PendingIntent autoplayIntent
		)
	{

		// A URI already handed to the downloader is treated as accepted without starting a second
		// download or counting it twice.
		if( isPending(fromUri) )
			return true;

		if(
			this.currentCache != null
			&& fromUri != null
			&& fromUri.length() > 0
			)
		{
			// The shortcut needs both the cached flag and the file on disk; with overwrite set it
			// is skipped entirely.
			if(
				!overwrite
				&& this.currentCache.isCached(fromUri)
				)
			{
				String toPath = this.getCachePathFor(fromUri);
				File file = new File(toPath);
				if( file.exists() )
				{
					this.currentCache.setStatus(
						fromUri,
						CacheItem.CacheStatus.READY
						);
					broadcastAlreadyInCache(
						fromUri,
						toPath
						);

					return true;
				}
			}

			// Nothing changes in the map until storage is confirmed available, so a false return
			// leaves the item's status as it was.
			if( StorageChecker.isAvailable() )
			{
			this.currentCache.setStatus(
				fromUri,
				CacheItem.CacheStatus.QUEUED
				);

			final String cacheDir = this.currentCache.getDirectory();
			(new File(cacheDir)).mkdirs();

			// The key generated for the URI decides the file name, so it is stored before getPath
			// below builds the destination path.
			String cacheKey = this.currentCache.generateKey(fromUri);
			this.currentCache.setKey(fromUri, cacheKey);

			Intent intent = new Intent(
				this,
				FileDownloader.class
				);
			intent.putExtra(
				EXTRA_FROM_URI,
				fromUri
				);
			intent.putExtra(
				EXTRA_TO_PATH,
				this.currentCache.getPath(fromUri)
				);
			// Asks the server for audio, and the list below rejects HTML responses, such as an
			// error page returned in place of the file.
			intent.putExtra(
				EXTRA_ACCEPT_HEADER,
				"audio/*"
				);
			intent.putExtra(
				EXTRA_AUTOPLAY,
				autoplay
				);
			intent.putExtra(
				EXTRA_AUDIO_CACHE_FILENAME,
				this.currentFilename
				);
			intent.putExtra(
				EXTRA_TIMESTAMP,
				System.currentTimeMillis()
				);
			if( autoplayIntent != null )
			intent.putExtra(
				EXTRA_AUTOPLAY_INTENT,
				autoplayIntent
				);
			// The downloader always receives overwrite false; the caller's overwrite flag only
			// decides whether the already-cached check above runs.
			intent.putExtra(
				EXTRA_OVERWRITE,
				false
				);

			ArrayList<String> rejects = new ArrayList<String>();
			rejects.add("text/html");
			intent.putStringArrayListExtra(
				EXTRA_UNACCEPTABLE_MIME_TYPES,
				rejects
				);

			// Only a started downloader posts the foreground notification and adds one to
			// activeDownloads; its end takes that one off again.
			this.startDownloadForeground(
				this.getNotificationBuilder()
					.setContentText("")
					.build()
				);
			this.startService(intent);

			// The URI is marked pending only after the downloader starts, so isPending stays false
			// if startService throws.
			this.addPendingDownload(fromUri);

			return true;
			}
		}

		return false;
	}

	public final String getCacheDirectory()
	{

		return(
			this.currentCache != null
				? this.currentCache.getDirectory()
				: ""
			);
	}

	public final String getCachePathFor(final String key)
	{

		return(
			this.currentCache != null
				? this.currentCache.getPath(key)
				: ""
			);
	}

	public final String getCacheKey(final String key)
	{

		return(
			this.currentCache != null
				? this.currentCache.getKey(key)
				: ""
			);
	}

	public final boolean isCached(final String key)
	{

		return(
			this.currentCache != null
				? this.currentCache.isCached(key)
				: false
			);
	}

	/**
	 * True only for a non-null URI present in the current pending set.
	 */
	final boolean isPending(final String fromUri)
	{

		return
			pendingDownloads != null
			&& fromUri != null
			&& pendingDownloads.contains(fromUri);
	}

	/**
	 * Deletes the cached file for a key and marks the item uncached and READY. Returns true
	 * whenever the key is cached and storage is available, even though the file delete finishes
	 * later through the callback; returns false otherwise.
	 */
	public final boolean deleteCache(final String filename)
	{

		if(
			this.currentCache != null
			&& filename != null
			&& filename.length() > 0
			&& StorageChecker.isAvailable()
			)
		{
			if( this.currentCache.isCached(filename) )
			{
				final String toPath =
					this.currentCache.getPath(filename);
				if( toPath != null && toPath.length() > 0 )
				{
					File file = new File(toPath);
					if( file.exists() )
					{
						// The delete runs as a task, and the map is updated only in its result
						// callback: on success the item is uncached and set to READY, on failure
						// an error naming the path is broadcast.
						FileDeleteTask deleteTask = new FileDeleteTask(
							new FileDeleteTask.DeleteResultListener() {

							@Override
							public void onResult(final boolean result)
							{

								if( result )
								{
									currentCache.setCached(
										filename,
										false
										);
									currentCache.setStatus(
										filename,
											CacheItem.CacheStatus.READY
										);
									broadcastDeleted(
										filename,
										toPath
										);
								}
								else
									broadcastErrorMessage(
										filename,
										getString(
											R.string.unable_to_delete_file,
											toPath
											)
										);
							}

						});
						deleteTask.execute(toPath);
					}
					else // file doesn't actually exist in cache so still want to update its cached status
					{
						this.currentCache.setCached(
							filename,
							false
							);
						this.currentCache.setStatus(
							filename,
							CacheItem.CacheStatus.READY
							);
					}
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Handles loader results. A normal load switches to the loaded map if it is still the current
	 * file. A merge-and-delete load folds another cache file into the current map and removes that
	 * file.
	 */
	public class AudioCacheLoaderReceiver
		extends BroadcastReceiver
	{

		@Override
		public void onReceive(
			final Context context,
			final Intent intent
			)
		{

			String action = intent.getAction();

			if( LOCAL_BROADCAST_LOADER_LOADED.equals(action) )
			{
				String loadedFilename =
					intent.getStringExtra(EXTRA_FILENAME);
				if(
					loadedFilename != null
					&& loadedFilename.length() > 0
					)
				{
					boolean isMergeAndDelete = intent.getBooleanExtra(
						EXTRA_MERGE_AND_DELETE,
						false
						);

					// Merge-and-delete applies only to a file other than currentFilename that is
					// registered in the static map; in any other case nothing changes and nothing
					// is broadcast.
					if( isMergeAndDelete )
					{
						boolean deleteCallStarted = false;
						if(
							loadedFilename.length() > 0
							&& !loadedFilename.equals(currentFilename)
							)
						{
							AudioCacheMap cache = AudioCacheService.getCache(loadedFilename);
							if( cache != null )
							{
								cache.deleteCallback = cacheDeleteListener;
								cache.statusListener = cacheStatusListener;
								if(
									cache != currentCache
									&& currentCache != null
									)
									cache.merge(currentCache);
								// The loaded map replaces the current one but is published under
								// currentFilename, and the entry for the loaded name is dropped
								// below, so later lookups by the loaded name return null.
								currentCache = cache;
								AudioCacheService.registerCache(
									currentFilename,
									currentCache
									);

								// The merged source file is located with getFileStreamPath, which
								// resolves the name inside the app's private files directory.
								File cacheFile =
									AudioCacheService.this.
										getFileStreamPath(loadedFilename); // assumes this is in internal storage
								final String cacheFullPath =
									cacheFile.getAbsolutePath();
								if( cacheFile.exists() )
								{
									FileDeleteTask deleteTask =
										new FileDeleteTask(
											new FileDeleteTask.DeleteResultListener() {

											@Override
											public void onResult(final boolean result)
											{

												// the result of deleting the merged cache file is ignored
											}

										});
									deleteTask.execute(cacheFullPath);

								} // delete file

								// The merged file is recorded as not found in preferences even if
								// its delete fails or the file was already gone.
								markNotFound(
									AudioCacheService.this,
									loadedFilename
									);

								if(
									loadedFilename != null
									&& loadedFilename.length() > 0
									&& AudioCacheService.caches != null
									)
									AudioCacheService.caches.remove(loadedFilename);

								deleteCallStarted = true;
							}
						}

						// The merge counts as a change, so the merged map is saved at the next
						// save point.
						if( deleteCallStarted )
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(loadedFilename);
						}
					} // isMergeAndDelete
					else if( loadedFilename.equals(currentFilename) )
					{
						// switchCache is called with merge set, so a map registered for this file
						// by the loader has the previous current map merged into it.
						switchCache(
							loadedFilename,
							true
							);

						if( loadedFilename.equals(queuedFilename) )
							queuedFilename = "";

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(loadedFilename);
						// The load guard is cleared only after the switch, so a second load of the
						// same file cannot start while the map is being replaced.
						loadingFilename = "";
					} // !isMergeAndDelete
				} // valid loadedFilename
			} // LOADED
			else if( LOCAL_BROADCAST_LOADER_CANCELLED.equals(action) )
			{
				// A cancel or failure is acted on only when it matches the file this service is
				// loading, so reports for other loads are ignored.
				String canceledFilename = intent.getStringExtra(EXTRA_FILENAME);
				if(
					canceledFilename != null
					&& canceledFilename.equals(loadingFilename)
					)
				{
					broadcastCancelled(canceledFilename);
					loadingFilename = "";
				}
			}
			else if( LOCAL_BROADCAST_LOADER_FILE_NOT_FOUND.equals(action) )
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean isMergeAndDelete = intent.getBooleanExtra(
					EXTRA_MERGE_AND_DELETE,
					false
					);
				// A missing source file for a merge only marks it as not found and sends no error,
				// because the current map is unaffected.
				if( isMergeAndDelete )
				{
					markNotFound(
						AudioCacheService.this,
						filename
						);
				}
				else
				{
					if(
						filename != null
						&& filename.equals(loadingFilename)
						)
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if( LOCAL_BROADCAST_LOADER_ERROR.equals(action) )
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean isMergeAndDelete = intent.getBooleanExtra(
					EXTRA_MERGE_AND_DELETE,
					false
					);
				// Loader errors during a merge-and-delete are ignored; only the load being waited
				// on produces an error broadcast.
				if( !isMergeAndDelete )
				{
					if(
						filename != null
						&& filename.equals(loadingFilename)
						)
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		} // onReceive()

	} // AudioCacheLoaderReceiver

	/**
	 * Handles saver results for the file in savingFilename; each outcome clears the guard and then
	 * starts any queued load, so a load waits until the save has ended.
	 */
	public class AudioCacheSaverReceiver
		extends BroadcastReceiver
	{

		@Override
		public void onReceive(
			final Context context,
			final Intent intent
			)
		{

			String action = intent.getAction();

			if( LOCAL_BROADCAST_SAVER_SAVED.equals(action) )
			{
				String savedFilename =
					intent.getStringExtra(EXTRA_FILENAME);
				if(
					savedFilename != null
					&& savedFilename.equals(savingFilename)
					)
				{
					// Only a confirmed save moves lastSaveTime, so a cancelled or failed save
					// leaves isCacheChanged true and the map is saved again later.
					lastSaveTime = System.currentTimeMillis();
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_SAVED);
					intentBroadcast.addCategory(LOCAL_CATEGORY);
					intentBroadcast.putExtra(
						EXTRA_FILENAME,
						savedFilename
						);
					broadcastManager.sendBroadcast(intentBroadcast);

					savingFilename = "";

					if(
						queuedFilename != null
						&& queuedFilename.length() > 0
						)
					{
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if( LOCAL_BROADCAST_SAVER_CANCELLED.equals(action) )
			{
				String canceledFilename =
					intent.getStringExtra(EXTRA_FILENAME);
				if(
					canceledFilename != null
					&& canceledFilename.equals(savingFilename)
					)
				{
					broadcastCancelled(canceledFilename);
					savingFilename = "";

					if(
						queuedFilename != null
						&& queuedFilename.length() > 0
						)
					{
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if( LOCAL_BROADCAST_SAVER_ERROR.equals(action) )
			{
				String errorFilename =
					intent.getStringExtra(EXTRA_FILENAME);
				if(
					errorFilename != null
					&& errorFilename.equals(savingFilename)
					)
				{
					broadcastError();
					savingFilename = "";

					if(
						queuedFilename != null
						&& queuedFilename.length() > 0
						)
					{
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		} // onReceive()

	} // AudioCacheSaverReceiver

	/**
	 * Handles downloader reports. isCurrentCache tells whether the download was started for the
	 * cache file that is current now; reports for another file still update the current map when
	 * it holds the URI.
	 */
	public class FileDownloaderReceiver
		extends BroadcastReceiver
	{

		@Override
		public void onReceive(
			final Context context,
			final Intent intent
			)
		{

			String action = intent.getAction();

			String audioCacheFilename =
				intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// Example: a download started while cache a was current reports
			// EXTRA_AUDIO_CACHE_FILENAME equal to a; if b is current by then, isCurrentCache is
			// false.
			boolean isCurrentCache =
				(
					audioCacheFilename != null
					&& audioCacheFilename.equals(currentFilename)
				);

			String fromUri;
			if( LOCAL_BROADCAST_DOWNLOADER_DOWNLOADING.equals(action) )
			{
				fromUri =
					intent.getStringExtra(EXTRA_FROM_URI);
				if(
					fromUri != null
					&& fromUri.length() > 0
					)
				{
					if(
						isCurrentCache
						|| currentCache.hasItem(fromUri)
						)
					{
					String toPath =
						intent.getStringExtra(EXTRA_TO_PATH);
					currentCache.setStatus(
						fromUri,
							CacheItem.CacheStatus.DOWNLOADING
						);
					// The URI is added again in case the download was not started through
					// download() in this instance; the set ignores duplicates.
					addPendingDownload(fromUri);
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_DOWNLOADING);
					intentBroadcast.addCategory(LOCAL_CATEGORY);
					intentBroadcast.putExtra(
						EXTRA_FROM_URI,
						fromUri
						);
					intentBroadcast.putExtra(
						EXTRA_TO_PATH,
						toPath
						);
					broadcastManager.sendBroadcast(intentBroadcast);
					}
				}
			}
			
			if( LOCAL_BROADCAST_DOWNLOADER_DOWNLOADED.equals(action) )
			{
				fromUri =
					intent.getStringExtra(EXTRA_FROM_URI);
				if(
					fromUri != null
					&& fromUri.length() > 0
					)
				{
					if(
						isCurrentCache
						|| currentCache.hasItem(fromUri)
						)
					{
					final String toPath =
						intent.getStringExtra(EXTRA_TO_PATH);
					// The item is flagged cached before DOWNLOADED is set, so a status listener
					// that reacts to DOWNLOADED already sees the cached flag.
					currentCache.setCached(
						fromUri,
						true
						);
					currentCache.setStatus(
						fromUri,
						CacheItem.CacheStatus.DOWNLOADED
						);

					boolean isAutoplay =
						intent.getBooleanExtra(
							EXTRA_AUTOPLAY,
							false
							);
					if( isAutoplay )
					{
						PendingIntent autoplayIntent =
							intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if( autoplayIntent != null )
						{
							try {
								autoplayIntent.send();
							} catch(PendingIntent.CanceledException e) {}
						}
					}

					// The pending entry and the foreground count are released only for downloads
					// this service is still tracking, so a report for another cache does not lower
					// activeDownloads.
					boolean isCurrent = (
						isCurrentCache
						|| isPending(fromUri)
						);

					if( isCurrent )
					{
						if( pendingDownloads != null )
						{
							pendingDownloads.remove(fromUri);

							if( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}
					}

					broadcastDownloaded(
						fromUri,
						toPath
						);
					// When the last active download ends, the map is saved if it changed and
					// stopForeground(true) removes the download notification.
					if( isCurrent )
					{
						--activeDownloads;
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;
	
							saveCurrentCache();
	
							stopForeground(true);
						}
					}
					} // isCurrentCache

					if( !isCurrentCache ) // not current filename so call the updater service to add this item
					{
						final String toPath =
							intent.getStringExtra(EXTRA_TO_PATH);
						if(
							audioCacheFilename != null
							&& audioCacheFilename.length() > 0
							&& fromUri != null
							&& fromUri.length() > 0
							&& toPath != null
							&& toPath.length() > 0
							)
						{
							// Copies every extra from the downloader report, including autoplay,
							// and adds the cache filename, key and path, then starts the updater
							// as a foreground service to record the item in its own cache file.
							Intent intentUpdater = new Intent(
								LOCAL_ACTION_UPDATER_SET_DOWNLOADED,
								null,
								AudioCacheService.this.getApplicationContext(),
								AudioCacheUpdater.class
								);
							if( intent != null )
								intentUpdater.putExtras(intent.getExtras());
							intentUpdater.putExtra(
								EXTRA_AUDIO_CACHE_FILENAME,
								audioCacheFilename
								);
							intentUpdater.putExtra(
								EXTRA_KEY,
								fromUri
								);
							intentUpdater.putExtra(
								EXTRA_PATH,
								toPath
								);
							android.support.v4.content.ContextCompat.startForegroundService(
								AudioCacheService.this,
								intentUpdater
								);
						}
					}
				}
			}
			else if( LOCAL_BROADCAST_DOWNLOADER_PROGRESS.equals(action) )
			{
				fromUri =
					intent.getStringExtra(EXTRA_FROM_URI);
				if(
					fromUri != null
					&& fromUri.length() > 0
					)
				{
					if(
						isCurrentCache
						|| currentCache.hasItem(fromUri)
						)
					{
					long progress = intent.getLongExtra(
						EXTRA_PROGRESS_BYTES,
						0
						);
					long total = intent.getLongExtra(
						EXTRA_TOTAL_BYTES,
						0
						);
					String toPath =
						intent.getStringExtra(EXTRA_TO_PATH);
					// Shows only the last path segment. Example: /x/cache/a1.mp3 gives a1.mp3, a
					// path that uses only backslashes is split on the last backslash, and a path
					// with no separator is shown whole.
					String filename = "";
					if( toPath != null )
					{
						filename = toPath;
						int filenameIndex = filename.lastIndexOf('/');
						if( filenameIndex < 0 )
							filenameIndex = filename.lastIndexOf('\\');
						if( filenameIndex >= 0 )
							filename = filename.substring(filenameIndex + 1);
					}

					// The byte counts are cast to int for setProgress; with a total of 0 the bar
					// shows no progress.
					Notification notification = getNotificationBuilder()
						.setContentText(filename)
						.setProgress((int)total, (int)progress, false)
						.build();
					// Updates the same notification id that startForeground posted, so progress
					// replaces the notification rather than adding a new one.
					notificationManager.notify(
						R.id.audio_download_notification,
						notification
						);
					}
				}
			}
			else if( LOCAL_BROADCAST_DOWNLOADER_CANCELLED.equals(action) )
			{
				fromUri =
					intent.getStringExtra(EXTRA_FROM_URI);
				if(
					fromUri != null
					&& fromUri.length() > 0
					)
				{
					// Cancel marks the entry CANCELLED in a cache that holds it and, for current or
					// pending downloads, releases one foreground count.
					boolean isCurrent = (
						isCurrentCache
						|| currentCache.hasItem(fromUri)
						);

					if( isCurrent )
					{
						currentCache.setStatus(
							fromUri,
							CacheItem.CacheStatus.CANCELLED
							);
					}

					if(
						isCurrentCache
						|| isPending(fromUri)
						)
					{
						if( pendingDownloads != null )
						{
							pendingDownloads.remove(fromUri);

							if( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}

						--activeDownloads;
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;

							saveCurrentCache();

							stopForeground(true);
						}
					}
				
				}
			}
			else if( LOCAL_BROADCAST_DOWNLOADER_ERROR.equals(action) )
			{
				fromUri =
					intent.getStringExtra(EXTRA_FROM_URI);
				if(
					fromUri != null
					&& fromUri.length() > 0
					)
				{
					if(
						isCurrentCache
						|| currentCache.hasItem(fromUri)
						)
					{
					currentCache.setStatus(
						fromUri,
						CacheItem.CacheStatus.ERROR
						);

					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if( errorMessage != null && errorMessage.length() > 0 )
						broadcastErrorMessage(
							fromUri,
							errorMessage
							);
					else
						broadcastError();
					}

					// A pending download is released even when the current cache lacks its URI
					boolean isCurrent = (
						isCurrentCache
						|| isPending(fromUri)
						);

					if( isCurrent )
					{
						if( pendingDownloads != null )
						{
							pendingDownloads.remove(fromUri);

							if( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}

						--activeDownloads;
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;

							saveCurrentCache();

							stopForeground(true);
						}
					}

				}
			}

		} // onReceive()
	
	} // FileDownloaderReceiver

	/**
	 * Handles updater results for downloads recorded into a non-current cache file; only URIs
	 * still pending release a foreground count.
	 */
	public class AudioCacheUpdaterReceiver
		extends BroadcastReceiver
	{

		@Override
		public void onReceive(
			final Context context,
			final Intent intent
			)
		{

			String action = intent.getAction();

			String fromUri;
			String toPath;
			PendingIntent autoplayIntent;
			// The updater reports the URI under EXTRA_KEY and the file under EXTRA_PATH, not the
			// downloader's from-URI and to-path extras.
			if( LOCAL_BROADCAST_UPDATER_SAVED.equals(action) )
			{
				fromUri =
					intent.getStringExtra(EXTRA_KEY);
				if(
					fromUri != null
					&& fromUri.length() > 0
					)
				{
					toPath =
						intent.getStringExtra(EXTRA_PATH);

					boolean isAutoplay =
						intent.getBooleanExtra(
							EXTRA_AUTOPLAY,
							false
							);
					// Autoplay fires here only once the updater confirms the item is recorded,
					// since the downloader receiver fires it only for reports it accepts for the
					// current map.
					if( isAutoplay )
					{
						autoplayIntent =
							intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if( autoplayIntent != null )
						{
							try {
								autoplayIntent.send();
							} catch(PendingIntent.CanceledException e) {}
						}
					}

					if( isPending(fromUri) )
					{
						if( pendingDownloads != null )
						{
							pendingDownloads.remove(fromUri);

							if( pendingDownloads.isEmpty() )
								pendingDownloads = null;
						}

						broadcastDownloaded(
							fromUri,
							toPath
							);

						--activeDownloads;
						if( activeDownloads <= 0 )
						{
							activeDownloads = 0;

							saveCurrentCache();

							stopForeground(true);
						}
					}
					else // not pending, so just broadcast that this item is downloaded
						broadcastDownloaded(
							fromUri,
							toPath
							);
				}
			}
			else if( LOCAL_BROADCAST_UPDATER_CANCELLED.equals(action) )
			{
				fromUri =
					intent.getStringExtra(EXTRA_KEY);
				// Cancel and error only release the pending entry and the foreground count; unlike
				// the downloader path, they send no broadcast.
				if(
					fromUri != null
					&& fromUri.length() > 0
					&& isPending(fromUri)
				)
				{
					if( pendingDownloads != null )
					{
						pendingDownloads.remove(fromUri);

						if( pendingDownloads.isEmpty() )
							pendingDownloads = null;
					}

					--activeDownloads;
					if( activeDownloads <= 0 )
					{
						activeDownloads = 0;

						saveCurrentCache();

						stopForeground(true);
					}
				}

			}
			else if( LOCAL_BROADCAST_UPDATER_ERROR.equals(action) )
			{
				fromUri =
					intent.getStringExtra(EXTRA_KEY);
				if(
					fromUri != null
					&& fromUri.length() > 0
					&& isPending(fromUri)
				)
				{
					if( pendingDownloads != null )
					{
						pendingDownloads.remove(fromUri);

						if( pendingDownloads.isEmpty() )
							pendingDownloads = null;
					}

					--activeDownloads;
					if( activeDownloads <= 0 )
					{
						activeDownloads = 0;

						saveCurrentCache();

						stopForeground(true);
					}
				}

			}

		} // onReceive()

	} // AudioCacheUpdaterReceiver

}
