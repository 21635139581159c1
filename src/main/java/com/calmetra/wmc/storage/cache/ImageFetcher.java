/*
 * Loads preview bitmaps for chat content through a dedicated disk LRU cache kept beside the caches
 * inherited from ImageResizer. processBitmap hashes the source string into a cache key and waits
 * until the cache has opened. On a miss or a forced refresh it fills the entry with one of several
 * producers chosen by image type: a downloaded static map, a scaled local image, a video
 * thumbnail, an MMS byte array or a vCard avatar. Each producer writes into the entry's output
 * stream and reports success, so the entry is committed or aborted, and the stored file is then
 * decoded at the requested size. One lock and a starting flag guard the cache across init, clear,
 * flush and close, and the storage mount callbacks drive those steps.
 */
package com.calmetra.wmc.storage.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.storage.IStorageManagerOperationsCallback;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageWorker.ImageType;
import com.calmetra.wmc.utils.BitmapUtilities;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.VCardUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * A simple subclass of {@link ImageResizer} that fetches and resizes images
 * fetched from a URL
 */
public class ImageFetcher extends ImageResizer implements IStorageManagerOperationsCallback {
	private static final String TAG = "ImageFetcher";
	/**
	 * Buffer size, 8 KB, for the streams that copy downloaded or temporary-file bytes into a cache
	 * entry.
	 */
	private static final int IO_BUFFER_SIZE = 8 * 1024;
	/**
	 * Index of the stream that each cache entry is written to and read back from.
	 */
	private static final int DISK_CACHE_INDEX = 0;
	public static final String IMAGES_CACHE_DIR = "images";
	/**
	 * Used as both the width and height bound when sampling MMS images, so a 1600x1200 picture is
	 * decoded at roughly half size.
	 */
	private static final int MMS_IMAGE_WIDTH = 800;

	// Images disk cache size in bytes
	private static final int IMAGES_CACHE_SIZE = 1024 * 1024 * 10; // 10 MB

	// Google Maps Api Key
	private static final String STATIC_MAPS_API_KEY = "YOUR_STATIC_MAPS_API_KEY";

	/**
	 * Resolved again on every media mount, so it follows the current storage location.
	 */
	private File mImagesCacheDir;
	/**
	 * Stays null when the usable space is zero or opening fails; processBitmap then returns null
	 * without touching the disk.
	 */
	private DiskLruCache mImagesDiskCache;
	private Context mContext;

	/**
	 * True until initImagesDiskCache finishes; readers in processBitmap block on the lock while it
	 * is set.
	 */
	private boolean mImagesDiskCacheStarting = true;
	private final Object mImagesDiskCacheLock = new Object();

	/**
	 * Both constructors set the context before init, because the media-mount callback reuses it to
	 * rebuild the cache.
	 */
	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
		this.mContext = context;
		init(context);
	}

	public ImageFetcher(Context context, int imageSize) {
		super(context, imageSize);
		this.mContext = context;
		init(context);
	}

	/**
	 * Resolves the cache directory and registers for storage mount and unmount callbacks; the
	 * cache itself is opened later through initDiskCacheInternal.
	 */
	private void init(Context context) {
		mImagesCacheDir = ImageCache.getDiskCacheDir(context, IMAGES_CACHE_DIR);
		StorageManager.getInstance().subscribeStorageOperations(this);
	}

	/**
	 * Opens the inherited caches first, then this class's images cache, so one call prepares every
	 * cache.
	 */
	@Override
	protected void initDiskCacheInternal() {
		super.initDiskCacheInternal();
		initImagesDiskCache();
	}

	/**
	 * Initializes the images disk cache.
	 */
	public void initImagesDiskCache() {

		// Set up disk cache
		if (!mImagesCacheDir.exists()) {
			// The return value of mkdirs is not checked; if the directory is missing, the
			// usable-space check below decides whether a cache is opened.
			mImagesCacheDir.mkdirs();
		}

		synchronized (mImagesDiskCacheLock) {
			// Limited by the usable space when it is below the default size
			int cacheSize;
			// The size is the smaller of 10 MB and the free space, for example 4 MB free gives a 4
			// MB cache.
			if (ImageCache.getUsableSpace(mImagesCacheDir) > IMAGES_CACHE_SIZE) {
				cacheSize = IMAGES_CACHE_SIZE;
			} else {
				cacheSize = (int) ImageCache.getUsableSpace(mImagesCacheDir);
			}
			// With no usable space the cache stays unopened, which leaves it null.
			if (cacheSize > 0) {
				try {
					mImagesDiskCache = DiskLruCache.open(mImagesCacheDir, 1, 1, cacheSize);
				} catch (final IOException e) {
					mImagesDiskCache = null;
				}
			}
			// The flag is cleared and waiters are woken even when opening failed, so processBitmap
			// never waits forever on a failed start.
			mImagesDiskCacheStarting = false;
			mImagesDiskCacheLock.notifyAll();
		}
	}

	/**
	 * Only an open cache is wiped; it is deleted, then reopened empty through the same start
	 * sequence, with the flag raised again so readers wait meanwhile.
	 */
	@Override
	protected void clearCacheInternal() {
		super.clearCacheInternal();
		synchronized (mImagesDiskCacheLock) {
			if (mImagesDiskCache != null && !mImagesDiskCache.isClosed()) {
				try {
					mImagesDiskCache.delete();
				} catch (IOException e) {
					ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "clearCacheInternal - " + e);
				}
				mImagesDiskCache = null;
				mImagesDiskCacheStarting = true;
				initImagesDiskCache();
			}
		}
	}

	/**
	 * Flush errors are logged and otherwise ignored, so a failed flush leaves the cache in use.
	 */
	@Override
	protected void flushCacheInternal() {
		super.flushCacheInternal();
		synchronized (mImagesDiskCacheLock) {
			if (mImagesDiskCache != null) {
				try {
					mImagesDiskCache.flush();
				} catch (IOException e) {
					ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "flush - " + e);
				}
			}
		}
	}

	/**
	 * The field is nulled only after a successful close of an open cache; later readers then skip
	 * disk access until the cache is opened again.
	 */
	@Override
	protected void closeCacheInternal() {
		super.closeCacheInternal();
		synchronized (mImagesDiskCacheLock) {
			if (mImagesDiskCache != null) {
				try {
					if (!mImagesDiskCache.isClosed()) {
						mImagesDiskCache.close();
						mImagesDiskCache = null;
					}
				} catch (IOException e) {
					ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "closeCacheInternal - " + e);
				}
			}
		}
	}

	/**
	 * Loads the bitmap for the given data through the images disk cache,
	 * creating the cache entry when it is missing.
	 */
	@Override
	protected Bitmap processBitmap(final String data, String avatarHash, int vcardIndex, ImageType imageType,
			byte[] imageBytes, boolean forceDownload, boolean cropCenter) {

		Bitmap bitmap = null;

		// Use a unique key to access the disk cache
		String key = null;
		// Avatar keys mix in the avatar hash, so a new hash for the same vCard path maps to a new
		// entry instead of the old picture.
		if (imageType == ImageType.VCARD_AVATAR) {
			key = ImageCache.hashKeyForDisk(data + avatarHash);
		} else {
			key = ImageCache.hashKeyForDisk(data);
		}

		FileDescriptor fileDescriptor = null;
		FileInputStream fileInputStream = null;
		DiskLruCache.Snapshot snapshot;
		// The whole lookup and fill runs under the cache lock, so producers for one key never
		// write the same entry concurrently.
		synchronized (mImagesDiskCacheLock) {

			// Wait here if work is happening on the disk cache
			while (mImagesDiskCacheStarting) {
				try {
					mImagesDiskCacheLock.wait();
				} catch (final InterruptedException e) {
					// An interrupt is ignored and the loop checks the flag again, so the thread
					// keeps waiting until the cache has started.
					;
				}
			}

			if (mImagesDiskCache != null) {
				try {
					snapshot = mImagesDiskCache.get(key);
					// A forced download drops the cached copy and goes through the same fill path
					// as a miss.
					if (snapshot != null && forceDownload) {
						snapshot.close();
						snapshot = null;
					}

					if (snapshot == null) {
						// When no editor is returned, nothing is written and the second lookup
						// below decides whether an older entry can still be read.
						final DiskLruCache.Editor editor = mImagesDiskCache.edit(key);
						if (editor != null) {
							if (imageType == ImageType.LOCATION_MAP) {
								if (downloadLocationStaticMapToStream(data, editor.newOutputStream(DISK_CACHE_INDEX))) {
									editor.commit();
								} else {
									editor.abort();
								}
							} else if (imageType == ImageType.LOCAL_IMAGE) {
								// Local files with a video media type get a thumbnail instead of
								// being decoded as a still image.
								if (MimeTypeUtils.isVideoMediaType(data)) {
									if (localVideoThumbToStream(data, editor.newOutputStream(DISK_CACHE_INDEX))) {
										editor.commit();
									} else {
										editor.abort();
									}
								} else {
									if (localImageToStream(data, editor.newOutputStream(DISK_CACHE_INDEX), cropCenter)) {
										editor.commit();
									} else {
										editor.abort();
									}
								}
							} else if (imageType == ImageType.MMS) {
								if (byteArrayToStream(data, imageBytes, MMS_IMAGE_WIDTH,
										editor.newOutputStream(DISK_CACHE_INDEX), cropCenter)) {
									editor.commit();
								} else {
									editor.abort();
								}
							} else if (imageType == ImageType.LOCAL_VIDEO || imageType == ImageType.LOCAL_VIDEO_MMS) {
								if (localVideoThumbToStream(data, editor.newOutputStream(DISK_CACHE_INDEX))) {
									editor.commit();
								} else {
									editor.abort();
								}
							} else if (imageType == ImageType.VCARD_AVATAR) {

								if (localVcardAvatarToStream(data, avatarHash, vcardIndex,
										editor.newOutputStream(DISK_CACHE_INDEX))) {
									editor.commit();
								} else {
									editor.abort();
								}
							} else {
								// Unsupported types leave no entry behind.
								editor.abort();
							}
						}

						// The entry is read back after the fill so every branch reaches the decode
						// step the same way; a failed fill leaves snapshot null and the result
						// null.
						snapshot = mImagesDiskCache.get(key);
					}

					if (snapshot != null) {
						fileInputStream = (FileInputStream) snapshot.getInputStream(DISK_CACHE_INDEX);
						fileDescriptor = fileInputStream.getFD();
					}
				} catch (final IOException e) {
					ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "processBitmap - " + e);
				} catch (final IllegalStateException e) {
					ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "processBitmap - " + e);
				} finally {
					// The stream is kept open on success because the descriptor is valid only
					// while its stream stays open; it is closed after decoding below.
					if (fileDescriptor == null && fileInputStream != null) {
						try {
							fileInputStream.close();
						} catch (final IOException e) {
						}
					}
				}
			}
		}

		if (fileDescriptor != null) {
			// Decoding happens outside the lock, so other threads can use the cache while this
			// bitmap is sampled to the requested size.
			bitmap = decodeSampledBitmapFromDescriptor(fileDescriptor, mImageWidth, mImageHeight);
			// Handle image rotation
			bitmap = BitmapUtilities.handleRotation(data, bitmap, -1);
		}

		if (fileInputStream != null) {
			try {
				fileInputStream.close();
			} catch (final IOException e) {
			}
		}

		return bitmap;
	}

	/**
	 * Download a location bitmap from Google Static Maps API.
	 * 
	 * @param latLong latitude and longitude separated by "_"
	 * @return true if successful download, false otherwise.
	 */
	public boolean downloadLocationStaticMapToStream(final String latLong, final OutputStream outputStream) {
		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;
		BufferedInputStream in = null;

		// Zoom 14 and the chat preview dimensions size the map image to match the preview frame.
		int zoom = 14;
		int width = (int) WmcApplication.getContext().getResources()
				.getDimension(R.dimen.chat_default_image_preview_width);
		int height = (int) WmcApplication.getContext().getResources()
				.getDimension(R.dimen.chat_default_image_preview_height);

		// URL parameters
		String zoomUrl = "zoom=" + zoom;
		String sizeUrl = "size=" + width + "x" + height;
		String markersUrl = "markers=color:red|label:A|";
		String apiKey = "key=" + STATIC_MAPS_API_KEY;

		// Latitude and longitude
		String[] latLongSplit = latLong.split("_");
		// latLong must contain an underscore: "38.7_-9.1" becomes the marker coordinates
		// "38.7,-9.1", while input without one throws an index exception that is not caught here.
		String lat = latLongSplit[0];
		String longi = latLongSplit[1];
		String coordinates = lat + "," + longi;

		// URL to connect
		String urlString = "http://maps.googleapis.com/maps/api/staticmap?" + zoomUrl + "&" + sizeUrl + "&"
				+ markersUrl + coordinates + "&sensor=false" + "&" + apiKey;

		try {
			final URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
			out = new BufferedOutputStream(outputStream, IO_BUFFER_SIZE);

			int b;
			// Bytes are copied one at a time through buffered streams until the server stream
			// ends.
			while ((b = in.read()) != -1) {
				out.write(b);
			}
			return true;
		} catch (final IOException e) {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Error in downloadBitmap - " + e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			try {
				if (out != null) {
					// Closing the buffered stream flushes it and also closes the entry's output
					// stream before the caller commits.
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (final IOException e) {
			}
		}
		return false;
	}

	/**
	 * Write the avatar of a vCard file to an output stream.
	 * 
	 * @param path path of file
	 */
	public boolean localVcardAvatarToStream(final String path, String hash, int vCardIndex,
			final OutputStream outputStream) {
		// The temporary thumbnail name includes the avatar hash when one is given, matching the
		// cache key used in processBitmap.
		String filename = null;
		if (!TextUtils.isEmpty(hash)) {
			filename = getThumbFilename(path + hash);
		} else {
			filename = getThumbFilename(path);
		}

		List<VCard> vcards = VCard.loadFromFile(path);

		// A file with no parsable vCard yields no avatar and the entry is aborted.
		if (vcards == null || vcards.isEmpty()) {
			return false;
		}

		// A previously stored thumbnail is reused; otherwise the photo comes from the chosen
		// vCard, or the first one when the index is out of range.
		Bitmap bitmap = BitmapUtilities.getBitmapFromTemporaryFolder(mContext, filename);
		if (bitmap == null) {
			if (vCardIndex > -1 && vCardIndex < vcards.size()) {
				bitmap = VCardUtils.getPhotoBitmap(vcards.get(vCardIndex));
			} else {
				bitmap = VCardUtils.getPhotoBitmap(vcards.get(0));
			}

			// Without a photo the themed default vCard icon is stored instead, so contacts without
			// photos still get a cached image.
			if (bitmap == null) {
				int defaultIconId = AbstractFragActivity.getAttributeId(R.attr.imageViewVCardIcon);
				bitmap = BitmapFactory.decodeResource(mResources, defaultIconId);
			}
			BitmapUtilities.storeBitmapToTemporaryFolder(mContext, bitmap, filename);
		}

		if (bitmap == null) {
			return false;
		}

		// The in-memory bitmap is only needed to create the temporary file; the bytes written to
		// the cache are copied from that file.
		if (!bitmap.isRecycled()) {
			bitmap.recycle();
		}

		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		// Reads the thumbnail back from the temporary files path under the same name it was stored
		// with.
		final File f = new File(StorageManager.getInstance().getTemporaryFilesPath() + filename);

		try {
			in = new BufferedInputStream(new FileInputStream(f));
			out = new BufferedOutputStream(outputStream, IO_BUFFER_SIZE);

			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}

			return true;
		} catch (IOException e) {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Error in downloadBitmap - " + e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (final IOException e) {
			}
		}

		return false;

	}

	/**
	 * Decode a local image file and write it as JPEG to an output stream.
	 * 
	 * @param path path of the image file
	 * @return true if successful, false otherwise
	 */
	public boolean localImageToStream(final String path, final OutputStream outputStream, boolean cropCenter) {
		// Get max file transfer preview size
		int fileTransferPreviewSize = FileTransferManager.getInstance().getFileTransferPreviewSize(
				WmcApplication.getContext());

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		int inSampleSize = 1;

		// The sample size is a power of two near the size ratio: a 2000-pixel side and a 500-pixel
		// preview limit give log2(4) = 2, so inSampleSize 4.
		if (options.outHeight > fileTransferPreviewSize || options.outWidth > fileTransferPreviewSize) {
			inSampleSize = (int) Math.pow(2,
					(int) Math.round(Math.log(fileTransferPreviewSize
							/ (double) Math.max(options.outHeight, options.outWidth))
							/ Math.log(0.5)));
		}

		// Decode bitmap with inSampleSize set
		Bitmap bitmap = null;
		boolean outOfMemory;
		// On out-of-memory the sample size doubles and decoding retries; after the try at 32 it
		// stops with a null bitmap and the method returns false.
		do {
			options.inJustDecodeBounds = false;
			options.inSampleSize = inSampleSize;
			try {
				bitmap = BitmapFactory.decodeFile(path, options);
				outOfMemory = false;
			} catch (final OutOfMemoryError e) {
				outOfMemory = true;
				inSampleSize <<= 1;
				if (inSampleSize > 32) {
					outOfMemory = false;
					ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Image is too big.");
				}
			}
		} while (outOfMemory);

		if (bitmap == null) {
			return false;
		}

		try {
			if (cropCenter) {
				bitmap = cropCenterBitmap(bitmap);
			}

			// Output is JPEG at quality 75; the finally block recycles the bitmap, including a
			// cropped replacement, once it is written.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
			return true;
		} finally {
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Write a video thumbnail to an output stream.
	 * 
	 * @param path path of file
	 */
	public boolean localVideoThumbToStream(final String path, final OutputStream outputStream) {
		// The thumbnail is cached in the temporary folder under a hash of the path, so later calls
		// skip extracting frames from the video.
		String filename = getThumbFilename(path);
		Bitmap bitmap = BitmapUtilities.getBitmapFromTemporaryFolder(mContext, filename);

		if (bitmap == null) {

			int mWidth = (int) mContext.getResources().getDimension(R.dimen.chat_default_image_preview_width);
			int mHeight = (int) mContext.getResources().getDimension(R.dimen.chat_default_image_preview_height);
			// A mini-kind frame is taken and then fitted to the chat preview width and height.
			bitmap = ThumbnailUtils.createVideoThumbnail(path, Thumbnails.MINI_KIND);
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, mWidth, mHeight);
			BitmapUtilities.storeBitmapToTemporaryFolder(mContext, bitmap, filename);
		}

		if (bitmap == null) {
			return false;
		}

		// Only the stored file is copied below, so the bitmap can be freed here.
		if (!bitmap.isRecycled()) {
			bitmap.recycle();
		}

		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		final File f = new File(StorageManager.getInstance().getTemporaryFilesPath() + filename);

		try {
			in = new BufferedInputStream(new FileInputStream(f));
			out = new BufferedOutputStream(outputStream, IO_BUFFER_SIZE);

			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}

			return true;
		} catch (IOException e) {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Error in downloadBitmap - " + e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (final IOException e) {
			}
		}

		return false;
	}

	/**
	 * Hashing keeps the name file-system friendly and stable for a given path.
	 */
	private String getThumbFilename(String path) {
		return "thumb_" + ImageCache.hashKeyForDisk(path);
	}

	/**
	 * Decode a bitmap from byteArray and write the content to an output
	 * stream.
	 * 
	 * @param path used on disk cache
	 * @param byteArray array that stores the bitmap
	 */
	public boolean byteArrayToStream(final String path, byte[] byteArray, int bitmapWidth,
			final OutputStream outputStream, boolean cropCenter) {
		// A null byte array fails at once and the entry is aborted.
		if (byteArray != null) {
			Bitmap bitmapFromByteArray = null;

			boolean outOfMemory;
			int inSampleSize = computeInSampleSize(byteArray, bitmapWidth, bitmapWidth);
			do {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inSampleSize = inSampleSize;
				try {
					bitmapFromByteArray = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
					outOfMemory = false;
				} catch (final OutOfMemoryError e) {
					outOfMemory = true;
					// computeInSampleSize may return 0, so it is raised to at least 1 before
					// doubling, giving 2, 4, 8 and so on until 32 is exceeded.
					inSampleSize = Math.max(inSampleSize, 1) << 1;
					if (inSampleSize > 32) {
						outOfMemory = false;
						ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Image is too big.");
					}
				}
			} while (outOfMemory);

			if (bitmapFromByteArray != null) {
			    try {
					// The full decoded bitmap is saved at the given path before any cropping, and
					// only the cache copy is cropped.
					BitmapUtilities.storeBitmapToFolder(bitmapFromByteArray, path);
					if (cropCenter) {
						bitmapFromByteArray = cropCenterBitmap(bitmapFromByteArray);
				    }
				    bitmapFromByteArray.compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
					return true;
				} finally {
					if (!bitmapFromByteArray.isRecycled()) {
						bitmapFromByteArray.recycle();
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns the smaller of the two rounded size ratios, or 0 when the image already fits:
	 * 1600x1200 against 800x800 gives round(2.0) and round(1.5), both 2, so 2.
	 */
	private int computeInSampleSize(byte[] byteArray, int reqWidth, int reqHeight) {
		int inSampleSize = 0;

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		// Decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);

		// Raw height and width of image
		final int width = options.outWidth;
		final int height = options.outHeight;

		// Values of 0 or 1 both mean no subsampling to BitmapFactory, so small images decode at
		// full size.
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		ReportManagerAPI.log(LogLevel.LL_TRACE, TAG, "Using inSampleSize:" + inSampleSize);
		return inSampleSize;
	}

	/**
	 * The cache is closed while media is unavailable, so readers skip disk access until it is
	 * mounted again.
	 */
	@Override
	public void onActionMediaUnmounted() {
		closeCacheInternal();
	}

	@Override
	public void onActionMediaMounted() {
		// The directory is resolved again before reopening every cache, so both use the newly
		// mounted storage.
		init(mContext);
		initDiskCacheInternal();
	}

}
