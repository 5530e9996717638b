package com.library.image.loader.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Class containing some static utility methods.
 */
public class CacheUtils {
	public static final int IO_BUFFER_SIZE = 8 * 1024;

	private CacheUtils() {
	};

	public static void disableConnectionReuseIfNeeded() {
		// Disable HTTP keep-alive on versions before Froyo
		if (hasHttpConnectionBug()) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * Get the size in bytes of a bitmap.
	 * 
	 * @param bitmap
	 * @return size in bytes
	 */
	@SuppressLint("NewApi")
	public static int getBitmapSize(Bitmap bitmap) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			return new BitmapSizeHelper().getByteCount(bitmap);
		} else {
			// Pre HC-MR1
			return bitmap.getRowBytes() * bitmap.getHeight();
		}

	}

	/**
	 * Check if external storage is built-in or removable.
	 * 
	 * @return True if external storage is removable (like an SD card), false otherwise.
	 */
	@SuppressLint("NewApi")
	public static boolean isExternalStorageRemovable() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return new ExternalStorageHelper().isExternalStorageRemovable();
		}
		// Before Gingerbread, storage is assumed to be removable.
		return true;
	}

	/**
	 * Get the external app cache directory.
	 * 
	 * @param context
	 *            The context to use
	 * @return The external cache dir
	 */
	@SuppressLint("NewApi")
	public static File getDiskCacheDir(Context context) {
		if (hasFroyo()) {
			return new ExternalCacheDirHelper().getExternalCacheDir(context);

		} else {
			// Before Froyo we need to construct the external cache dir ourselves
			final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
			return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
		}
	}

	/**
	 * Check how much usable space is available at a given path.
	 * 
	 * @param path
	 *            The path to check
	 * @return The space available in bytes
	 */
	@SuppressLint("NewApi")
	public static long getUsableSpace(File path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			long size = new UsableSpaceHelper().getUsableSpace(path);
			// A non-positive result from the helper falls through to StatFs.
			if (size > 0) {
				return size;
			}
		}
		try {
			final StatFs stats = new StatFs(path.getPath());
			// Both factors are widened to long before multiplying. For example, 4096-byte blocks
			// times 1,000,000 blocks is 4,096,000,000, which is above Integer.MAX_VALUE. Any
			// failure reports 0 bytes.
			return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
		} catch (Exception e) {
			return 0;
		}

	}

	/**
	 * 得到APP的可用内存
	 * 
	 * @param context
	 * @return
	 */
	public static int getMemoryClass(Context context) {
		return new MemoryClassHelper().getMemoryClass(context);
	}

	/**返回android版本,是否小于2.2
	 * 
	 * @return
	 */
	public static boolean hasHttpConnectionBug() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
	}

	/**返回android版本,是否不小于2.2
	 * Check if OS version has built-in external cache dir method.
	 * 
	 * @return
	 */
	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**返回android版本,是否不小于 3.0
	 * @return True if running Honeycomb or later
	 */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * 计算内存的最优大小
	 * 
	 * 如果系统版本大于等于5,则将APP内存的1/8作为内存缓存.
	 * 
	 * @param context
	 * @return memory cache size in bytes
	 */
	public static int getMemoryCacheSize(Context context) {
		if (Build.VERSION.SDK_INT >= 5) {
			// 计算app可用内存的1/8
			int memoryClass = getMemoryClass(context);
			// memoryClass is treated as megabytes. For example, 64 gives 67,108,864 / 8 =
			// 8,388,608 bytes. Multiplying first keeps the division exact.
			return 1024 * 1024 * memoryClass / 8;
		} else {
			return 4 * 1024 * 1024; // 4MB
		}
	}

}
