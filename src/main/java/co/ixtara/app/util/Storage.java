/*
 * Reports free space on internal data storage and on external storage in whole megabytes. External
 * storage gives -1 when it is not mounted.
 */
package co.ixtara.app.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class Storage {
	/**
	 * Thresholds in megabytes, the same unit the getters return.
	 */
	public static final int MINIMUM_EXTERNAL_FREE_SPACE_IN_MB = 50;
    public static final int MINIMUM_INTERNAL_FREE_SPACE_IN_MB = 50;

	private static boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static long getInternalFreeSpace() {
		return getAvailableSpace(Environment.getDataDirectory());
	}

	public static long getExternalFreeSpace() {
		if (!externalMemoryAvailable()) {
			return -1;
		}
		return getAvailableSpace(Environment.getExternalStorageDirectory());
	}

	private static long getAvailableSpace(File path) {
		StatFs stat = new StatFs(path.getPath());
		@SuppressWarnings("deprecation")
		long blockSize = stat.getBlockSize();
		@SuppressWarnings("deprecation")
		long availableBlocks = stat.getAvailableBlocks();
		// Bytes are blocks times block size, then divided by 1 MiB with truncation. For example,
		// 25600 blocks of 4096 bytes is 104857600 bytes, which gives 100.
		long availableSize = availableBlocks * blockSize;
		long MB = availableSize / (1024 * 1024);
		return MB;
	}
}
