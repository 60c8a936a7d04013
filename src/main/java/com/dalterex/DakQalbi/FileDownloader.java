/*
 * Runs each download on the worker thread. It broadcasts DOWNLOADING, then opens an HTTP
 * connection with the requested Accept header and rejects error codes and listed MIME types. It
 * then streams the body into the target file and broadcasts PROGRESS after every buffer. The
 * request intent also carries the running state: TOTAL_BYTES, PROGRESS_BYTES and ERROR_MESSAGE are
 * put on it, and every reply copies all of its extras. The cancelled flag is set by the base class
 * from the main thread. It stops the copy loop early and turns the final reply into CANCELLED.
 */
package com.dalterex.DakQalbi;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads a URI over HTTP into a file, reporting its progress. A failed or cancelled download
 * leaves no file behind.
 */
public class FileDownloader
	extends AudioCacheTaskService
{

	final public static String ACTION_CANCEL = "com.dalterex.DakQalbi.FileDownloader.action.CANCEL";

	final public static String BROADCAST_DOWNLOADING = "com.dalterex.DakQalbi.FileDownloader.broadcast.DOWNLOADING";
	final public static String BROADCAST_PROGRESS = "com.dalterex.DakQalbi.FileDownloader.broadcast.PROGRESS";
	final public static String BROADCAST_DOWNLOADED = "com.dalterex.DakQalbi.FileDownloader.broadcast.DOWNLOADED";
	final public static String BROADCAST_CANCELLED = "com.dalterex.DakQalbi.FileDownloader.broadcast.CANCELLED";
	final public static String BROADCAST_ERROR = "com.dalterex.DakQalbi.FileDownloader.broadcast.ERROR";

	final public static String EXTRA_FROM_URI = "com.dalterex.DakQalbi.extra.FROM_URI";
	final public static String EXTRA_TO_PATH = "com.dalterex.DakQalbi.extra.TO_PATH";
	final public static String EXTRA_ACCEPT_HEADER = "com.dalterex.DakQalbi.extra.ACCEPT_HEADER";
	final public static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dalterex.DakQalbi.extra.UNACCEPTABLE_MIME_TYPES";
	final public static String EXTRA_PROGRESS_BYTES = "com.dalterex.DakQalbi.extra.PROGRESS_BYTES";
	final public static String EXTRA_TOTAL_BYTES = "com.dalterex.DakQalbi.extra.TOTAL_BYTES";
	final public static String EXTRA_ERROR_MESSAGE = "com.dalterex.DakQalbi.extra.ERROR_MESSAGE";

	public FileDownloader()
	{

		super(
			"FileDownloader",
			ACTION_CANCEL,
			BROADCAST_CANCELLED,
			false
			);
	}

	@Override
	final void handleIntent(final Intent intent)
	{

		// Sent before the connection opens, so listeners get it even when the request then fails.
		reply(
			BROADCAST_DOWNLOADING,
			intent
			);

		File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
		try
		{
			HttpURLConnection connection =
				(HttpURLConnection)(new URL(intent.getStringExtra(EXTRA_FROM_URI))).openConnection();
			try
			{
				connection.setRequestProperty(
					"Accept",
					intent.getStringExtra(EXTRA_ACCEPT_HEADER)
					);
				// getResponseCode sends the request, so the Accept header must be set before this
				// call.
				int code = connection.getResponseCode();
				// The outer catch turns this into an ERROR reply with this text as the message.
				// Example: a 404 with message "Not Found" gives "HTTP 404 Not Found".
				if( code >= 400 )
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

				// The type is compared without its parameters: "text/html; charset=utf-8" is
				// text/html.
				String type = connection.getContentType();
				ArrayList<String> rejects =
					intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				if(
					type != null
					&& rejects != null
					&& rejects.contains(type.split(";")[0].trim())
					)
					throw new IOException("Unacceptable type " + type);

				// getContentLength is -1 when the length is unknown or does not fit in an int, so
				// listeners may get -1 as the total. It is put before the copy, so every PROGRESS
				// reply carries it.
				intent.putExtra(
					EXTRA_TOTAL_BYTES,
					(long)connection.getContentLength()
					);
				copy(
					connection.getInputStream(),
					file,
					intent
					);
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch( IOException e )
		{
			// The failure may come mid-copy, after part of the body was written, so the file is
			// deleted. getMessage may be null for an exception without a message.
			file.delete();
			intent.putExtra(
				EXTRA_ERROR_MESSAGE,
				e.getMessage()
				);
			reply(
				BROADCAST_ERROR,
				intent
				);
			return;
		}

		// This is also reached when the copy loop stopped on cancel. A cancel that arrives after
		// the last byte was written still deletes the complete file and replies CANCELLED.
		if( this.cancelled )
			file.delete();
		reply(
			this.cancelled
				? BROADCAST_CANCELLED
				: BROADCAST_DOWNLOADED,
			intent
			);
	}

	/**
	 * Stops early when the download is cancelled, and replies with the progress after each read.
	 */
	private void copy(
		final InputStream in,
		final File file,
		final Intent intent
		)
		throws IOException
	{

		OutputStream out = new FileOutputStream(file);
		try
		{
			byte[] buffer = new byte[8192];
			long bytes = 0;
			int count;
			// The flag is checked before each read, so a cancel takes effect within one buffer,
			// once a blocked read returns. The loop ends when read returns -1 at the end of the
			// stream.
			while(
				!this.cancelled
				&& (count = in.read(buffer)) > 0
				)
			{
				out.write(
					buffer,
					0,
					count
					);
				bytes += count;
				// The running total, not the chunk size: reads of 8192 and then 1000 bytes give
				// PROGRESS replies carrying 8192 and 9192.
				intent.putExtra(
					EXTRA_PROGRESS_BYTES,
					bytes
					);
				reply(
					BROADCAST_PROGRESS,
					intent
					);
			}
		}
		finally
		{
			out.close();
			// in is the connection's stream. It is closed here, before the caller's finally calls
			// disconnect.
			in.close();
		}
	}

}
