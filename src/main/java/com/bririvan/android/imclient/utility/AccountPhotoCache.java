package com.bririvan.android.imclient.utility;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Cache for buddy profile images
 * 
 * 
 */

public class AccountPhotoCache {

	/**
	 * Singleton instance
	 */
	private static AccountPhotoCache sInstance;
	
	/**
	 * Cache object
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	
	/**
	 * Singleton class constructor
	 * @param ctx
	 */
	private AccountPhotoCache(Context ctx) {
		// The Context is only read here to size the cache and is not kept, so the instance holds
		// no reference to it.
		initializeImageCache(ctx);
	}
	
	/**
	 * Static method to return the singleton instance of this class
	 * @return
	 */
	public static synchronized AccountPhotoCache getInstance(Context ctx) {
		// Only the first caller's Context is used; later calls get the same instance and their
		// Context is ignored.
		if(sInstance == null) {
			sInstance = new AccountPhotoCache(ctx);
		}
		return sInstance;
	}
	
	/**
	 * Initializes cache of bitmap images
	 * Different memory size caches are assigned depending on OS memory class
	 * 
	 * 
	 */
	private void initializeImageCache(Context context) {

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    int memoryClass = am.getMemoryClass();
	    // The memory class is in megabytes, so the cache gets an eighth of the app's heap in
	    // bytes. For example, a memory class of 64 gives 8,388,608 bytes.
	    int cacheSize = 1024 * 1024 * memoryClass / 8;
	    
	    
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

			@SuppressLint("NewApi")
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The result must be in bytes to match the byte budget above. On older releases,
				// row bytes times height gives the same figure as getByteCount.
				return VersionHelper.isBuildHoneyCombMR1OrLater() ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
			}

		};
	}

	/**
	 * Fetches image for a given key from the cache
	 * @param key
	 * @return
	 */
	public Bitmap getImage(String key) {
		// Returns null when the key was never added or has been evicted.
		return mMemoryCache.get(key);
	}
	
	/**
	 * Adds image to cache using key
	 * @param key
	 * @param bmp
	 */
	public void addImage(String key, Bitmap bmp) {
		// A second put with the same key replaces the earlier bitmap. A null key or value throws.
		mMemoryCache.put(key, bmp);
	}
	
	
	/**
	 * Removes image for given key from the cache
	 * @param key
	 */
	public void remove(String key) {
		mMemoryCache.remove(key);
	}
	
	/**
	 * Clears the cache
	 */
	public void clear() {
		// Every entry is dropped and the size count returns to zero.
		mMemoryCache.evictAll();
	}
}
