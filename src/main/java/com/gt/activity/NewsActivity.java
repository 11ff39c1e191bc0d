/*
 * Shows one article at a time from the list passed in, in a WebView zoomed to the saved font size,
 * with previous, next and save buttons. Each article is read from the offline cache when it is
 * there and fetched from the CMS otherwise. Before loading, every img tag is wrapped in a link to
 * its own src and the srcs are collected, so a tap on a picture is caught by the WebView client
 * and opens the slide show at that picture.
 */
package com.gt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.gt.globaltimes.R;
import com.gt.model.Constants;
import com.gt.model.NewsItem;
import com.gt.model.Preferences;
import com.gt.utility.Downloader;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * The reader: shows one article of the list passed in, and moves to its neighbours.
 */
public class NewsActivity extends SherlockActivity {
	// text zoom in percent for the font sizes 0 to 3 of Settings
	private static final int[] FONT_ZOOM = { 80, 100, 130, 160 };
	/**
	 * Matches an img tag whose src is in single or double quotes; group 1 is the src and group 0
	 * the whole tag.
	 */
	private static final Pattern IMG = Pattern.compile("<img[^>]*\\ssrc\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>");

	/**
	 * index is the article shown; the prev and next buttons keep it between 0 and items.size() -
	 * 1.
	 */
	private ArrayList<NewsItem> items;
	private int index;
	private WebView webView;
	/**
	 * The srcs of the current article's pictures in page order, refilled by display; the slide
	 * show's index is a position in this list.
	 */
	private final ArrayList<String> photos = new ArrayList<String>();
	/**
	 * One client for the screen, so show can cancel the request for the previous article.
	 */
	private final AsyncHttpClient client = new AsyncHttpClient();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		TextView title = (TextView) findViewById(R.id.textTitle);
		title.setText(getIntent().getStringExtra("channel"));
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		items = (ArrayList<NewsItem>) getIntent().getSerializableExtra("items");

		webView = (WebView) findViewById(R.id.webView);
		// getFontSize must be 0 to 3; the default 1 gives 100 percent.
		webView.getSettings().setTextZoom(FONT_ZOOM[Preferences.getInstance(this).getFontSize()]);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// an image of the article is wrapped in a link to itself
				if (!photos.contains(url))
					return false;
				Intent intent = new Intent(NewsActivity.this, SlideShowActivity.class);
				intent.putStringArrayListExtra("photos", photos);
				intent.putExtra("index", photos.indexOf(url));
				startActivity(intent);
				return true;
			}
		});
		findViewById(R.id.prevBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (index > 0)
					show(index - 1);
			}
		});
		findViewById(R.id.nextBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (index < items.size() - 1)
					show(index + 1);
			}
		});
		findViewById(R.id.favorBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Preferences.getInstance(NewsActivity.this).addFavorite(items.get(index));
				Toast.makeText(NewsActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
			}
		});
		show(getIntent().getIntExtra("index", 0));
	}

	private void show(int i) {
		index = i;
		String url = items.get(i).getUrl();
		// Without this cancel, a late reply for an earlier article could replace the one just
		// chosen.
		client.cancelAllRequests(true);
		// an article downloaded for offline reading is read from the cache
		InputStream is = Downloader.shareDownloader(this).getContent(url);
		if (is != null) {
			try {
				display(new String(Downloader.shareDownloader(this).readStream(is), "UTF-8"));
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		client.get(Constants.CMS_URL + url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				display(new String(responseBody));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(NewsActivity.this, R.string.error, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void display(String html) {
		photos.clear();
		Matcher matcher = IMG.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			photos.add(matcher.group(1));
			// quoteReplacement keeps a $ or \ in a src from being read as a group reference; a tag
			// <img src="X"> becomes <a href="X"><img src="X"></a>.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(
					"<a href=\"" + matcher.group(1) + "\">" + matcher.group() + "</a>"));
		}
		matcher.appendTail(sb);
		// With the CMS address as base URL, relative links in the article resolve against it.
		webView.loadDataWithBaseURL(Constants.CMS_URL, sb.toString(), "text/html", "UTF-8", null);
	}
}
