package com.library.image.loader.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 
 * 异步加载图片，使用的是一个AsyncImageTask
 * 
 * This class wraps up completing some arbitrary long running work when loading a bitmap to an
 * ImageView. It handles things like using a memory and disk cache, running the work in a background
 * thread and setting a placeholder image.
 */
public abstract class ImageWorker {
	private static final String TAG = "ImageWorker";

	private static final int IMAGE_FADE_DURATION_MS = 200;

	public interface ImageLoadedListener {
		public void onImageLoaded(ImageView view, Bitmap bitmap);
	}

	private ImageLoadedListener imageListener;
	private boolean listenerOnly = true;
	// 是否显示渐现特效
	private boolean fadeIn = true;
	// 使用ImageCache
	protected ImageCache imageCache;
	// 加载完成前，显示的Bitmap
	private Bitmap loadingBitmap;
	// 提前取消任务
	private boolean exitTasksEarly = false;

	// 上下文
	protected Context context;

	protected ImageWorker(Context context) {
		this.context = context;
	}

	/**
	 * 开始加载图片
	 */
	public void loadImage(Object data, ImageView imageView, int width, int height) {
		// The key is the string form of data, so data objects with equal toString values share a
		// cache entry. The task uses the same string for the disk cache lookup.
		String cacheKey = String.valueOf(data);
		if (cacheKey == null || cacheKey.length() == 0) {
			return;
		}

		// 查看memory cache中是否有此图片
		Bitmap value = null;
		if (imageCache != null) {
			value = imageCache.getBitmap(cacheKey);
		}

		// A memory hit is set at once, with no placeholder and no fade. With a listener and
		// listenerOnly true, only the listener gets the bitmap.
		if (value != null) {
			// Bitmap found in memory cache
			if (imageListener != null) {
				if (!listenerOnly) {
					imageView.setImageBitmap(value);
				}
				imageListener.onImageLoaded(imageView, value);
			} else {
				imageView.setImageBitmap(value);
			}
		} else if (cancelPotentialWork(data, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView, width, height);
			// The placeholder drawable holds the task. It must be on the view before execute,
			// because the task binds its result only while the view still points back to it.
			final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), loadingBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			try {
				task.execute(data);
			} catch (Exception e) {
				// If execute throws, the task is marked cancelled and the placeholder stays on the
				// view.
				task.cancel(true);
			}
		}
	}

	public void setLoadingBitmap(Bitmap bitmap) {
		loadingBitmap = bitmap;
	}

	public void setLoadingImageResource(int resId) {
		loadingBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
	}

	public void setImageCache(ImageCache cache) {
		imageCache = cache;
	}

	public ImageCache getImageCache() {
		return imageCache;
	}

	public void setFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
	}

	/**
	 * This is the last loader tried on the background thread. It runs after the app icon, asset,
	 * disk cache and plain file lookups all give null, and it may itself return null.
	 */
	protected abstract Bitmap processBitmap(Object data, int width, int height);

	/**
	 * Cancels any pending work attached to the provided ImageView.
	 * 
	 * @param imageView
	 */
	public static void cancelWork(ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			bitmapWorkerTask.cancel(true);
		}
	}

	/**
	 * Returns true if the current download has been canceled or if there was no download in
	 * progress on this image view. Returns false if the download in progress deals with the same
	 * url. The download is not stopped in that case.
	 */
	public static boolean cancelPotentialWork(Object data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final Object bitmapData = bitmapWorkerTask.data;
			// data stays null until isLocallyAvailable runs, so such a task is cancelled rather
			// than reused. Data is matched with equals on the original object, not on the key
			// string.
			if (bitmapData == null || !bitmapData.equals(data)) {
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress.
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled.
		return true;
	}

	/**
	 * @param imageView
	 *            Any imageView.
	 * @return Retrieve the currently active work task (if any) associated with this imageView. null
	 *         if there is no such task.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			// A null view, any other drawable, or an AsyncDrawable whose task was already
			// collected all mean no pending work.
			if (drawable instanceof ImageWorker.AsyncDrawable) {
				final ImageWorker.AsyncDrawable asyncDrawable = (ImageWorker.AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}

		return null;
	}

	/**
	 * 生成的异步任务
	 * 
	 * The actual task that will asynchronously load the image.
	 */
	private class BitmapWorkerTask extends AsyncImageTask {
		private Object data;
		/**
		 * The view is held weakly so a pending load does not keep it alive.
		 */
		private final WeakReference<ImageView> imageViewReference;
		int reqHeight;
		int reqWidth;

		public BitmapWorkerTask(ImageView imageView, int width, int height) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.reqWidth = width;
			this.reqHeight = height;
		}

		/**
		 * Checks whether the data can be loaded locally: an app icon, or a file already in the
		 * disk cache.
		 */
		@Override
		protected boolean isLocallyAvailable(Object... params) {
			// loadBitmap reads this field rather than its params, so it depends on this method
			// having run first.
			data = params[0];
			String dataString = String.valueOf(data);
			Uri uri = Uri.parse(dataString);
			// pkg: URIs name an installed app whose icon comes from the package manager, so they
			// count as local without checking the disk cache.
			if (uri != null
					&& (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("pkg"))) {
				return true;
			}
			if (imageCache != null && !isCancelled() && getAttachedImageView() != null
					&& !exitTasksEarly) {
				String fileCachePath = imageCache.getFilePath(dataString);
				if (fileCachePath != null && fileCachePath.length() > 0) {
					return new File(fileCachePath).exists();
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		/**
		 * Background processing.
		 */
		protected Bitmap loadBitmap(Object... params) {
			try {
				Bitmap bitmap = null;
				String dataString = String.valueOf(data);

				Uri uri = Uri.parse(dataString);
				if (uri != null && uri.getScheme() != null) {
					if (uri.getScheme().equalsIgnoreCase("pkg")) {
						bitmap = getAppIcon(context, uri.getHost());
					} else if (uri.getScheme().equalsIgnoreCase("file")) {
						String assetFilePath = dataString.substring(dataString
								.indexOf("android_asset/") + 14);
						bitmap = processAssetPath(assetFilePath, reqWidth, reqHeight);
					}
				}

				// Lookup order is the disk cache file, then data as a local file path, then
				// processBitmap. Each step first checks for cancellation, rebinding and
				// exitTasksEarly, so abandoned work stops before the next load.
				if (bitmap == null) {
					if (imageCache != null && !isCancelled() && getAttachedImageView() != null
							&& !exitTasksEarly) {
						String fileCachePath = imageCache.getFilePath(dataString);
						if (fileCachePath != null && fileCachePath.length() > 0) {
							bitmap = processFilePath(fileCachePath, reqWidth, reqHeight);
							if (bitmap == null) {
								// A cache file that fails to decode has its entry removed, so
								// later loads skip it.
								imageCache.remove(dataString);
							}
						}
					}

					if (bitmap == null && !isCancelled() && getAttachedImageView() != null
							&& !exitTasksEarly) {
						if (new File(dataString).exists()) {
							bitmap = processFilePath(dataString, reqWidth, reqHeight);
						}
					}

					if (bitmap == null && !isCancelled() && getAttachedImageView() != null
							&& !exitTasksEarly) {
						bitmap = processBitmap(params[0], reqWidth, reqHeight);
					}
				}

				// Any bitmap produced here, including app icons and assets, is cached under the
				// string key, even if the task was cancelled meanwhile.
				if (bitmap != null && imageCache != null) {
					imageCache.addBitmap(dataString, bitmap);
				}
				return bitmap;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return loadBitmap(params);
		}

		/**
		 * Once the image is processed, associates it to the imageView
		 */
		@Override
		protected void onPostExecute(Object value) {
			displayBitmap((Bitmap) value);
		}

		protected void displayBitmap(Bitmap value) {
			// Cancelled or exiting tasks discard their result, but the listener below is still
			// called with null.
			if (isCancelled() || exitTasksEarly) {
				value = null;
			}

			final ImageView imageView = getAttachedImageView();
			if (value != null && imageView != null) {
				if (imageListener != null) {
					if (!listenerOnly) {
						setImageBitmapWithFade(imageView, value);
					}
					imageListener.onImageLoaded(imageView, value);
				} else {
					setImageBitmapWithFade(imageView, value);
				}
			} else if (imageListener != null) {
				imageListener.onImageLoaded(imageView, value);
			}
		}

		/**
		 * Returns the ImageView associated with this task as long as the ImageView's task still
		 * points to this task as well. Returns null otherwise.
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

			// The identity check lets only the most recent task started on a view bind to it.
			if (this == bitmapWorkerTask) {
				return imageView;
			}

			return null;
		}
	}

	/**
	 * A custom Drawable that will be attached to the imageView while the work is in progress.
	 * Contains a reference to the actual worker task, so that it can be stopped if a new binding is
	 * required, and makes sure that only the last started worker task can bind its result.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * The task is held weakly. Once it is collected, the view is treated as having no pending
		 * work.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<ImageWorker.BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	private void setImageBitmapWithFade(ImageView imageView, Bitmap bitmap) {
		if (fadeIn) {
			final TransitionDrawable td = new TransitionDrawable(
					new Drawable[] {
							new ColorDrawable(Color.TRANSPARENT),
							new BitmapDrawable(context.getResources(), bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(IMAGE_FADE_DURATION_MS);

		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	protected abstract Bitmap processFilePath(String filePath, int width, int height);

	protected abstract Bitmap processAssetPath(String assetPath, int width, int height);

	public void setOnImageLoadedListener(ImageLoadedListener listener,
			boolean listenerOnly) {
		imageListener = listener;
		// When listenerOnly is true, a loaded bitmap goes only to the listener and the view is
		// left unchanged.
		this.listenerOnly = listenerOnly;
	}

	/**
	 * Returns null when the package is unknown or its icon is not a BitmapDrawable; the failed
	 * cast is caught with the rest.
	 */
	public static Bitmap getAppIcon(Context context, String pkgNme) {
		try {
			BitmapDrawable logo = (BitmapDrawable) context.getPackageManager()
					.getApplicationIcon(pkgNme);
			return logo.getBitmap();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * After this, loads run with no cache until setImageCache is called again.
	 */
	public void recycle() {
		if (imageCache != null) {
			imageCache.close();
			imageCache = null;
		}
		loadingBitmap = null;
	}
}
