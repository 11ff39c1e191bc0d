/*
 * Sets up process-wide state when the application starts: it keeps the application context and one
 * image manager with an LRU bitmap cache in static fields, then sends a single analytics hit
 * carrying a visitor field. Other code reads both through the static getters, which return null
 * until onCreate has run.
 */
package com.gt.app;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.LoaderSettings;
import com.novoda.imageloader.core.cache.LruBitmapCache;

import java.util.HashMap;

public class GTApplication extends Application {

	private static ImageManager imageManager;

	private static Context mContext;

	public void onCreate() {
		super.onCreate();

		mContext = getApplicationContext();

		normalImageManagerSettings();

		HashMap<String, String> vistor = new HashMap<String, String>();
		vistor.put("vistor", "GTUser");

		GoogleAnalytics.getInstance(mContext).newTracker("UA-00000000-0")
				.send(vistor);
	}

	private void normalImageManagerSettings() {
		imageManager = new ImageManager(this,
				new LoaderSettings.SettingsBuilder().withCacheManager(
						new LruBitmapCache(this)).build(this));
	}

	public static ImageManager getImageManager() {
		return imageManager;
	}

	public static Context getGlobalContext() {
		return mContext;
	}
}
