package com.dalterex.DakQalbi;

import android.os.Environment;

/**
 * Tells whether the external storage that holds the audio cache can be written.
 */
final class StorageChecker
{

	static boolean isAvailable()
	{

		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

}
