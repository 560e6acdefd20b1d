/*
 * Reports free and total space for the external storage directory and for the data directory. Each
 * value is the StatFs block size multiplied by the available or total block count.
 */
package com.pelnevio.smartbar;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free and total sizes, in bytes, of the external storage (the SD card) and of the data directory.
 */
public class MemoryStatus {

	public static double getFat32FreeSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The cast to double happens before the multiply, so a volume whose byte count exceeds the
		// int range does not overflow.
		return (double) stat.getBlockSize() * stat.getAvailableBlocks();
	}

	public static double getFat32TotalSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return (double) stat.getBlockSize() * stat.getBlockCount();
	}

	public static double getInternalFreeSize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		return (double) stat.getBlockSize() * stat.getAvailableBlocks();
	}

	public static double getInternalTotalSize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		return (double) stat.getBlockSize() * stat.getBlockCount();
	}
}
