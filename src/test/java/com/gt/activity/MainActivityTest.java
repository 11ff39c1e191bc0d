/*
 * Robolectric tests that drive the launcher against the shared local server. setUp builds the
 * launcher, opens the side menu and waits until news, weather and stock have loaded. Each test
 * then clicks tabs, menu rows and buttons and follows the activities they start. Started intents
 * are taken from the shadow's queue and built with open, and results go back through
 * receiveResult, so each step reads the intent the click before it queued.
 */
package com.gt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gt.Server;
import com.gt.dialog.WeatherDialogFragment;
import com.gt.globaltimes.R;
import com.gt.model.Channel;
import com.gt.model.GTUser;
import com.gt.model.Preferences;
import com.gt.model.YahooCity;
import com.gt.utility.Downloader;
import com.gt.view.ProgressPieView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Set in setUp; tests that build a new launcher reassign main and news.
	 */
	private MainActivity main;
	private ListView news;
	private ListView menu;
	private RadioGroup tabs;

	@Before
	public void setUp() throws Exception {
		Server.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The content and menu panes each hold a list with the platform list id, so each list is
		// looked up inside its own pane.
		news = (ListView) main.findViewById(R.id.content).findViewById(android.R.id.list);
		menu = (ListView) main.findViewById(R.id.menu).findViewById(android.R.id.list);
		tabs = (RadioGroup) main.findViewById(R.id.channelgroup);
		// the menu shows its weather and stock once it is opened
		main.findViewById(R.id.menuBtn).performClick();
		// More than one row is needed because row 0 is a date header.
		Server.await(() -> news.getCount() > 1 && text(main, R.id.txt_stock).length() > 0
				&& text(main, R.id.txt_weather).length() > 0);
	}

	private static String text(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		// Gives empty text when the view is not in the layout, so await conditions can poll before
		// it exists.
		return view == null ? "" : view.getText().toString();
	}

	private String row(int position, int id) {
		// Builds a fresh row from the adapter rather than reading a child, so the list need not be
		// laid out.
		return ((TextView) news.getAdapter().getView(position, null, news).findViewById(id)).getText().toString();
	}

	private Intent next() {
		// Each call removes the next queued intent, so two calls read two successive starts.
		return shadowOf(main).getNextStartedActivity();
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String day(int back) {
		// 86400000 ms is one day, so day(0) is today's date and day(1) yesterday's, in the pattern
		// of the list's date headers.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - back * 86400000L));
	}

	@Test
	public void launcherShowsTheFirstChannelByDateWithTheMenusWeatherAndStock() throws Exception {
		assertEquals(day(0), row(0, R.id.textView));
		assertEquals("Beijing opens new subway line", row(1, R.id.news_topic));
		assertEquals("China", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("Sunny", text(main, R.id.txt_weather));
		assertEquals("-4 ~ 5", text(main, R.id.txt_degree));
		assertEquals("3250.12", text(main, R.id.txt_stock));
		assertEquals("+0.38%", text(main, R.id.txt_percent));

		// load more at the list's end adds the day before
		news.setSelection(news.getCount() - 1);
		shadowOf(news).getOnScrollListener().onScrollStateChanged(news, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Server.await(() -> news.getAdapter().getCount() > 6);
		// Rows 0 to 3 hold today's header and articles, so the previous day starts at row 4.
		assertEquals(day(1), row(4, R.id.textView));
		assertEquals("High-speed rail reaches Tibet", row(5, R.id.news_topic));

		// another tab
		tabs.getChildAt(1).performClick();
		assertEquals("Climate talks end with a deal", row(1, R.id.news_topic));
	}

	@Test
	public void tabChosenBeforeTheListsLoadShowsItsOwnNews() throws Exception {
		// the first load finds no server, and the user picks a tab once it is back
		Server.stop();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final SwipeRefreshLayout loading = (SwipeRefreshLayout) main.findViewById(R.id.swiperefresh);
		// The refresh indicator stops once the failed first load has ended.
		Server.await(() -> !loading.isRefreshing());
		// Starts a new server, since stop removed its handle, and clears the shared downloader
		// before the tab is picked.
		Server.start();
		// Looked up again because setUp's list belongs to the launcher this test replaced.
		news = (ListView) main.findViewById(R.id.content).findViewById(android.R.id.list);
		((RadioGroup) main.findViewById(R.id.channelgroup)).getChildAt(1).performClick();
		Server.await(() -> news.getCount() > 1);
		assertEquals("Climate talks end with a deal", row(1, R.id.news_topic));
	}

	@Test
	public void returnFromSettingsShowsTheWeatherOfTheChosenLocation() throws Exception {
		// Menu row 6 opens settings for a result. The new location is saved to the preferences
		// directly, and then the OK result is delivered.
		menu.getChildAt(6).performClick();
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		YahooCity shanghai = new YahooCity();
		shanghai.woeid = "2151849";
		shanghai.name = "Shanghai";
		Preferences.getInstance(main).setLocation(shanghai);
		shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
		// The weather text changes only after a new request for that location, so it is awaited.
		Server.await(() -> text(main, R.id.txt_weather).equals("Showers"));
		assertEquals("9 ~ 14", text(main, R.id.txt_degree));
	}

	@Test
	public void printEditionSwitchesTheTabs() {
		// Menu row 1 holds the print and breaking buttons, which swap the tabs between the print
		// edition's sections and the default channels.
		menu.getChildAt(1).findViewById(R.id.btn_print).performClick();
		assertEquals("Front Page", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("Leaders meet in Beijing", row(1, R.id.news_topic));
		menu.getChildAt(1).findViewById(R.id.btn_breaking).performClick();
		assertEquals("China", ((TextView) tabs.getChildAt(0)).getText().toString());
	}

	@Test
	public void topicRowOpensTheFeatureAndArticleRowTheReaderAtItsIndex() {
		// Position 2 is a topic row, which opens the feature screen; position 3 is an article,
		// which opens the reader at index 2 because row 0 is the date header.
		news.performItemClick(null, 2, 2);
		assertEquals(FeatureActivity.class.getName(), next().getComponent().getClassName());
		news.performItemClick(null, 3, 3);
		Intent reader = next();
		assertEquals(2, reader.getIntExtra("index", -1));
		assertEquals("China", reader.getStringExtra("channel"));
		open(NewsActivity.class, reader);
	}

	@Test
	public void channelChoiceChangesTheTabs() {
		// Opens the channel picker for a result; unchecking its first channel and finishing gives
		// the result intent passed back.
		main.findViewById(R.id.morebutton).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		ChannelActivity channels = open(ChannelActivity.class, intent);
		((ListView) channels.findViewById(R.id.listView)).setItemChecked(0, false);
		channels.finish();
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(channels).getResultIntent());

		assertEquals(4, tabs.getChildCount());
		assertEquals("World", ((TextView) tabs.getChildAt(0)).getText().toString());
		assertEquals("Climate talks end with a deal", row(1, R.id.news_topic));
		// The choice is also saved, as a new Channel reads world as its first chosen cid.
		assertEquals("world", new Channel().getMychannel_b().get(0).cid);
	}

	private SearchActivity search(String key) {
		// Menu row 2 opens search; the helper types the key and presses search, leaving the
		// request running.
		menu.getChildAt(2).performClick();
		SearchActivity search = open(SearchActivity.class, next());
		((EditText) search.findViewById(R.id.searchText)).setText(key);
		search.findViewById(R.id.searchBtn).performClick();
		return search;
	}

	@Test
	public void searchListsTheMatchesAndLoadsTheNextPageAtTheEnd() throws Exception {
		SearchActivity search = search("china");
		final ListView list = (ListView) search.findViewById(android.R.id.list);
		Server.await(() -> list.getCount() > 0);
		assertEquals(10, list.getCount());

		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// Tells the listener that all ten rows are visible, so the following idle event asks for
		// the next page, which adds five.
		scroll.onScroll(list, 0, 10, 10);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Server.await(() -> list.getCount() > 10);
		assertEquals(15, list.getCount());

		// a new search empties the list, which lays out again before the answer arrives
		((EditText) search.findViewById(R.id.searchText)).setText("Panda");
		search.findViewById(R.id.searchBtn).performClick();
		// Shrinking the layout by one pixel makes the emptied list lay out again while the new
		// search is still running.
		list.layout(0, 0, list.getWidth(), list.getHeight() - 1);
		Server.await(() -> list.getCount() > 0);
		assertEquals(1, list.getCount());
	}

	/**
	 * Menu row 0 opens login for a result; the helper fills both fields and presses login.
	 */
	private LoginActivity login(String name, String password) {
		menu.getChildAt(0).performClick();
		LoginActivity login = open(LoginActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.loginBtn).performClick();
		return login;
	}

	@Test
	public void loginRefusesAWrongPasswordAndAGoodOneShowsTheUserAndRecommends() throws Exception {
		login("alice", "");
		// An empty password is refused at once, with no await.
		assertEquals(main.getString(R.string.loginempty), ShadowToast.getTextOfLatestToast());
		login("alice", "nope");
		Server.await(() -> ShadowToast.getTextOfLatestToast().startsWith("Wrong"));
		assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());

		final LoginActivity login = login("alice", "wonderland");
		Server.await(() -> login.isFinishing());
		final ListView found = (ListView) search("Panda").findViewById(android.R.id.list);
		Server.await(() -> found.getCount() > 0);
		// Delivering RESULT_OK makes the launcher show the saved user's name and switch its first
		// tab to recommendations, which then load three rows.
		shadowOf(main).receiveResult(new Intent(main, LoginActivity.class), Activity.RESULT_OK, null);

		assertEquals("alice", text(main, R.id.loginuser));
		assertEquals(main.getString(R.string.recommend), ((TextView) tabs.getChildAt(0)).getText().toString());
		Server.await(() -> news.getCount() == 3);
		assertEquals("Panda cubs named", row(1, R.id.news_topic));
	}

	@Test
	public void savedArticleIsListedInFavoritesAndOpens() {
		news.performItemClick(null, 3, 3);
		// Saves the article opened from position 3; menu row 3 then opens the favourites list.
		open(NewsActivity.class, next()).findViewById(R.id.favorBtn).performClick();
		menu.getChildAt(3).performClick();
		FavoritesActivity favorites = open(FavoritesActivity.class, next());
		ListView list = (ListView) favorites.findViewById(R.id.listView);
		assertEquals("Rural schools get broadband", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		Intent reader = shadowOf(favorites).getNextStartedActivity();
		assertEquals(NewsActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(0, reader.getIntExtra("index", -1));
	}

	/** The device's media store, which hands the camera a file an old app names. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static so the test can read the path the activity asked for through the class.
		 */
		static String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Records the path and answers with a file Uri for it under EXTRA_STREAM.
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void photoAsksForALoginThenUploadsTheTakenPhotoWithTheUsersId() throws Exception {
		// Menu row 5 with no saved user starts login instead of the camera.
		menu.getChildAt(5).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

		GTUser user = new GTUser();
		user.userid = "1002";
		user.username = "bob";
		Preferences.getInstance(main).setLoginUser(user);
		// Registers the provider under the media store's authority, so the activity's call reaches
		// it and sets scanned before the camera intent is sent.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		menu.getChildAt(5).performClick();
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes an 8 by 8 PNG to the recorded path, so the file exists and decodes when the
		// camera result arrives.
		FileOutputStream out = new FileOutputStream(MediaProvider.scanned);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

		final SnapshotActivity snapshot = open(SnapshotActivity.class, next());
		snapshot.findViewById(R.id.nav_btn_submit).performClick();
		assertEquals(main.getString(R.string.titleempty), ShadowToast.getTextOfLatestToast());
		((EditText) snapshot.findViewById(R.id.title)).setText("Snow");
		snapshot.findViewById(R.id.nav_btn_submit).performClick();
		Server.await(() -> snapshot.isFinishing());
		String message = ShadowToast.getTextOfLatestToast();
		// The server's reply must name the stored file and the user id 1002 saved above.
		assertTrue(message, message.startsWith("Stored snapshot.jpg") && message.contains("uid=1002"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void downloadAsksWithTheCountCachesAndCompletesThePie() throws Exception {
		menu.getChildAt(4).performClick();
		Server.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Menu row 4 first fetches the item count, 13 here, and asks for confirmation with it.
		assertEquals(String.format(main.getString(R.string.alertdownload), 13), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		ViewGroup row = (ViewGroup) menu.getChildAt(4);
		final ProgressPieView pie = (ProgressPieView) row.getChildAt(row.getChildCount() - 1);
		Server.await(() -> pie.getVisibility() == View.VISIBLE);
		// the menu rebuilds its rows while the download runs
		((ArrayAdapter) menu.getAdapter()).notifyDataSetChanged();
		ShadowLooper.idleMainLooper();
		row = (ViewGroup) menu.getChildAt(4);
		// The same pie must survive the rebuild as the row's last child, so the download's
		// progress keeps its view.
		assertSame(pie, row.getChildAt(row.getChildCount() - 1));
		Server.await(() -> pie.getVisibility() != View.VISIBLE);
		// A finished pie is INVISIBLE, not GONE, and the downloader then reports its cache as
		// latest.
		assertEquals(View.INVISIBLE, pie.getVisibility());
		assertTrue(Downloader.shareDownloader(main).isLatest());

		// a new launcher reads the first channel, thumbnails included, from the cache
		Server.stop();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		news = (ListView) main.findViewById(R.id.content).findViewById(android.R.id.list);
		Server.await(() -> news.getCount() > 1);
		assertEquals("Beijing opens new subway line", row(1, R.id.news_topic));
		ImageView thumbnail = (ImageView) news.getAdapter().getView(1, null, news).findViewById(R.id.news_thumbnail);
		// The bitmap decodes from the cached file with the server stopped, using the native
		// graphics mode set on this test.
		assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
	}

	@Test
	public void downloadGoesOnAfterTheLauncherCloses() throws Exception {
		// This launcher is destroyed right after the confirmation, so the article appears only if
		// the download outlives it.
		ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
		((ListView) launcher.get().findViewById(R.id.menu).findViewById(android.R.id.list)).getChildAt(4).performClick();
		Server.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		launcher.pause().stop().destroy();

		// main, from setUp, is used only to reach the shared downloader's cache folder.
		final File article = new File(Downloader.shareDownloader(main).getCacheFolder(), "articles/a1013.html");
		Server.await(() -> article.exists());
		assertTrue(article.exists());
	}

	@Test
	public void weatherAndStockButtonsOpenTheirDialogsWithTheMenusValues() {
		main.findViewById(R.id.btn_weather).performClick();
		ShadowLooper.idleMainLooper();
		// The weather dialog is a support fragment and the stock dialog a platform one, so each is
		// looked up in its own fragment manager after the looper is idled.
		Fragment weather = main.getSupportFragmentManager().findFragmentByTag("weather");
		assertEquals("Sunny", ((TextView) ((WeatherDialogFragment) weather).getDialog()
				.findViewById(R.id.day1_text)).getText().toString());

		main.findViewById(R.id.btn_stock).performClick();
		ShadowLooper.idleMainLooper();
		DialogFragment stock = (DialogFragment) main.getFragmentManager().findFragmentByTag("stock");
		ListView stocks = (ListView) stock.getDialog().findViewById(R.id.listView);
		assertEquals(5, stocks.getAdapter().getCount());
		assertNotNull(stocks.getAdapter().getItem(4));
	}
}
