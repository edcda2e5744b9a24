package com.bririvan.android.imclient.utility;

import android.content.ContentValues;

import com.bririvan.android.imclient.IMClientEngine;
import com.bririvan.android.imclient.db.RosterProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the images and updates the db for given jids
 * 
 * 
 */
public class ImageDownloaderService {

	/**
	 * Log tag
	 */
	private static final String LOG_TAG = "ImageDownloaderService";
	
	/**
	 * Singleton instance
	 */
	private static ImageDownloaderService sInstance;
	
	/**
	 * Executors
	 */
	private ExecutorService mImageDownloadService;
	
	/**
	 * Private constructor
	 */
	private ImageDownloaderService(){
		// At most five downloads run at once. Further tasks wait in an unbounded queue, and this
		// class never shuts the pool down.
		mImageDownloadService = Executors.newFixedThreadPool(5);
	}
	
	/**
	 * Returns an instance of the same
	 * @return
	 */
	public static synchronized ImageDownloaderService getInstance() {
		// The pool is created once and shared by every caller.
		if(sInstance == null) {
			sInstance = new ImageDownloaderService();
		}
		return sInstance;
	}
	
	/**
	 * Submits a task to download the image at the given url for a jid
	 * @param url
	 * @param jid
	 */
	public void submitTask(String url, String jid) {
		Log.v(LOG_TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ task submitted for : " + jid);
		// The returned Future is dropped. An exception thrown inside the task is held in that
		// Future and is never logged here.
		mImageDownloadService.submit(new DownloadTask(url, jid));
	}
	
	/**
	 * Task to download image in back ground and update db for given jids
	 * 
	 * 
	 */
	private static class DownloadTask implements Runnable {
		/**
		 * URL of the image
		 */
		private String mUrl;
		
		/**
		 * Jid
		 */
		private String mJid;
		
		/**
		 * Constructor
		 * @param url
		 * @param jid
		 */
		public DownloadTask(String url, String jid) {
			mUrl = url;
			mJid = jid;
		}
		
		/**
		 * Downloads image in background and updates the database
		 */
		@Override
		public void run() {
			// A null result leaves the database untouched, so any earlier avatar stays.
			byte[] image =  Utility.fetchProfileImage(mUrl);
			if(image != null) {
				Log.v(LOG_TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ image downloaded for : " + mJid + "  image.length : " + image.length);
				// Update db if image is not null
				updateImageInDB(mJid, image);
			} else {
				Log.v(LOG_TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ image downloaded is null : ");
			}
		}
		
		/**
		 * Updates image for given jid
		 * @param jid
		 * @param picture
		 */
		private void updateImageInDB(String jid, byte[] picture) {
			
			// updating the database for the corresponding account jid
			ContentValues values = new ContentValues();
			// The key must match the roster's "avatar" column, the same one listed in
			// ROSTER_QUERY.
			values.put("avatar", picture);
			
			// This runs on a pool thread. Every roster row with this jid is updated, and num is 0
			// when no row matches.
			int num = IMClientEngine.getContext().getContentResolver().update(RosterProvider.CONTENT_URI, values, "jid = ?", new String[]{jid});
			Log.v(LOG_TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ image updateImageInDB for : " + mJid + "  num : " +num);
		}
	}
}
