/*
 * Robolectric tests of the article reader, opened with a list of article URLs at index 0 under the
 * China channel. One test waits for the served article and checks font size, image taps and moving
 * on. The other checks that a cached file is shown with the server stopped.
 */
package com.gt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.gt.Server;
import com.gt.globaltimes.R;
import com.gt.model.Constants;
import com.gt.model.NewsItem;
import com.gt.model.Preferences;
import com.gt.utility.Downloader;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {
	@Before
	public void setUp() throws Exception {
		Server.start();
	}

	private static NewsActivity open(String... urls) {
		// Each item carries only a URL, the path under which the reader fetches or caches its
		// article.
		ArrayList<NewsItem> items = new ArrayList<NewsItem>();
		for (String url : urls) {
			NewsItem item = new NewsItem();
			item.setUrl(url);
			items.add(item);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class);
		intent.putExtra("items", items);
		intent.putExtra("index", 0);
		intent.putExtra("channel", "China");
		return Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
	}

	private static String shown(NewsActivity activity) {
		// The content the reader last passed to loadDataWithBaseURL, or empty text before anything
		// has loaded.
		ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) activity.findViewById(R.id.webView))
				.getLastLoadDataWithBaseURL();
		return data == null ? "" : data.data;
	}

	@Test
	public void readerShowsTheArticleAtTheFontSizeMovesOnAndOpensItsImages() throws Exception {
		// Set before the activity starts; font size 3 is expected to show as a text zoom of 160.
		Preferences.getInstance(RuntimeEnvironment.getApplication()).setFontSize(3);
		final NewsActivity activity = open("articles/a1001.html", "articles/a1003.html");
		Server.await(() -> shown(activity).contains("Beijing opens"));

		assertEquals("China", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		assertEquals(160, webView.getSettings().getTextZoom());

		String photo = Constants.CMS_URL + "images/photo2.png";
		// An image link is intercepted and returns true; the slide show starts with the article's
		// photos and the tapped photo's index, 1 for photo2.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, photo));
		Intent slides = shadowOf(activity).getNextStartedActivity();
		assertEquals(SlideShowActivity.class.getName(), slides.getComponent().getClassName());
		assertEquals(1, slides.getIntExtra("index", -1));
		assertEquals(Constants.CMS_URL + "images/photo1.png", slides.getStringArrayListExtra("photos").get(0));

		// Moves to the second URL, whose article is then awaited.
		activity.findViewById(R.id.nextBtn).performClick();
		Server.await(() -> shown(activity).contains("Rural schools"));
		assertTrue(shown(activity).contains("Rural schools"));
	}

	@Test
	public void cachedArticleIsShownWithTheServerStopped() throws Exception {
		// Writes the article into the downloader's cache folder under the same relative path
		// before the server is stopped.
		File file = new File(Downloader.shareDownloader(RuntimeEnvironment.getApplication()).getCacheFolder(),
				"articles/a1001.html");
		file.getParentFile().mkdirs();
		FileWriter w = new FileWriter(file);
		w.write("<p>Read offline</p>");
		w.close();
		Server.stop();

		NewsActivity activity = open("articles/a1001.html");
		// No await: the cached copy is shown during setup without any request.
		assertTrue(shown(activity).contains("Read offline"));
	}
}
