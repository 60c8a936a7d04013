package com.dalterex.DakQalbi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread and hands the result to its
 * listener on the main thread.
 */
public class FileDeleteTask
	extends AsyncTask<String, Void, Boolean>
{

	public interface DeleteResultListener
	{

		void onResult(boolean result);
	}

	final private DeleteResultListener listener;

	public FileDeleteTask(final DeleteResultListener listener)
	{

		super();

		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(final String... paths)
	{

		return (new File(paths[0])).delete();
	}

	@Override
	protected void onPostExecute(final Boolean result)
	{

		this.listener.onResult(result);
	}

}
