package com.dalterex.DakQalbi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that AudioCacheService starts for its cache files and downloads. Their
 * replies are local broadcasts that carry back every extra of the request. A cancel request is
 * taken as soon as it arrives: the work of this instance then replies with its cancelled
 * broadcast.
 */
abstract class AudioCacheTaskService
	extends IntentService
{

	final private static int NOTIFICATION_ID = 1;

	final private String cancelAction;
	final private String cancelledBroadcast;
	final private boolean foreground;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread.
	 */
	volatile boolean cancelled;

	/**
	 * A service started with startForegroundService is foreground: it must call startForeground.
	 */
	AudioCacheTaskService(
		final String name,
		final String cancelAction,
		final String cancelledBroadcast,
		final boolean foreground
		)
	{

		super(name);

		this.cancelAction = cancelAction;
		this.cancelledBroadcast = cancelledBroadcast;
		this.foreground = foreground;
	}

	@Override
	public void onCreate()
	{

		super.onCreate();

		if( this.foreground )
			startForeground(
				NOTIFICATION_ID,
				new NotificationCompat.Builder(
					this,
					AudioCacheService.PRIMARY_NOTIFICATION_CHANNEL
					)
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.setOngoing(true)
						.build()
				);
	}

	abstract void handleIntent(Intent intent);

	@Override
	protected final void onHandleIntent(final Intent intent)
	{

		// A cancel request is queued too; it was handled in onStartCommand.
		if(
			intent == null
			|| this.cancelAction.equals(intent.getAction())
			)
			return;

		if( this.cancelled )
			reply(
				this.cancelledBroadcast,
				intent
				);
		else
			handleIntent(intent);
	}

	@Override
	public int onStartCommand(
		final Intent intent,
		final int flags,
		final int startId
		)
	{

		if(
			intent != null
			&& this.cancelAction.equals(intent.getAction())
			)
		{
			this.cancelled = true;
			stopSelf();
		}
		return super.onStartCommand(
			intent,
			flags,
			startId
			);
	}

	final void reply(
		final String action,
		final Intent request
		)
	{

		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

}
