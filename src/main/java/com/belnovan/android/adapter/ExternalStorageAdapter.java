package com.belnovan.android.adapter;

import android.os.Environment;

/**
 * The shared external storage, where exports are written and the import file chooser starts.
 */
public class ExternalStorageAdapter {

	/**
	 * True only when the storage is mounted with write access; a read-only mount counts as not
	 * available.
	 */
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The root folder of the shared external storage, as an absolute path.
	 */
	public static String getExternalStoragePublicPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
