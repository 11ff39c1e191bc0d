/*
 * Robolectric tests of Downloader's cache. isLatest is driven by an allnews.xml index written
 * straight into the cache folder. startCache, followed by cacheContent, is checked through the
 * listener's event log and the files left behind. The downloader comes from shareDownloader on the
 * test application. today is formatted as yyyyMMdd, the form list names use.
 */
package com.gt.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gt.Server;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	private Downloader downloader;
	private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

	@Before
	public void setUp() throws Exception {
		Server.start();
		downloader = Downloader.shareDownloader(RuntimeEnvironment.getApplication());
	}

	/**
	 * Writes an index with one key whose date and list path both carry the given yyyyMMdd date.
	 */
	private void writeIndex(String listDate) throws Exception {
		FileWriter w = new FileWriter(new File(downloader.getCacheFolder(), "allnews.xml"));
		w.write("<allnews><key date=\"" + listDate + "\" url=\"list/" + listDate + ".xml\"/></allnews>");
		w.close();
	}

	@Test
	public void isLatestOnlyForAnIndexWhoseListIsDatedToday() throws Exception {
		// With no index file isLatest is false. An index dated in the past is not enough; only a
		// list dated today counts.
		assertFalse(downloader.isLatest());
		writeIndex("20200101");
		assertFalse(downloader.isLatest());
		writeIndex(today);
		assertTrue(downloader.isLatest());

		downloader.clearCache();
		// clearCache removes the cache folder itself, not only its files, and afterwards isLatest
		// is false again.
		assertFalse(new File(downloader.getCacheFolder()).exists());
		assertFalse(downloader.isLatest());
	}

	@Test
	public void startCacheCountsTheArticlesThenCachesThemWithTheirImages() throws Exception {
		final List<String> events = new ArrayList<String>();
		downloader.setListener(new Downloader.DownloadListener() {
			public void onStart(int total) {
				events.add("start " + total);
			}

			public void onProgress(int current) {
				events.add("progress " + current);
			}

			public void onFail() {
				events.add("fail");
			}

			public void onFinish() {
				events.add("finish");
			}
		});
		// startCache only reports the article total through onStart, here 13. cacheContent then
		// does the fetching and ends with either finish or fail.
		downloader.startCache();
		Server.await(() -> !events.isEmpty());
		assertEquals("start 13", events.get(0));

		downloader.cacheContent();
		Server.await(() -> events.contains("finish") || events.contains("fail"));
		// With a total of 13, the last progress event before finish reports 12.
		assertEquals("progress 12", events.get(events.size() - 2));
		assertEquals("finish", events.get(events.size() - 1));
		String cache = downloader.getCacheFolder();
		assertTrue(new File(cache, "list/" + today + ".xml").exists());
		assertTrue(new File(cache, "articles/a1013.html").exists());
		// Image files keep their server path under images/ in the cache.
		assertTrue(new File(cache, "images/cms/images/photo2.png").exists());
		assertTrue(new File(cache, "images/cms/images/thumb1.png").exists());
		// an image the server does not have leaves no file that would count as cached
		assertFalse(new File(cache, "images/cms/null").exists());
		assertTrue(downloader.isLatest());
		assertNotNull(downloader.getContent("list/" + today + ".xml"));
	}
}
