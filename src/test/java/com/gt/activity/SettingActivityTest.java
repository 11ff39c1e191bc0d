/*
 * Robolectric tests of SettingActivity's list of settings rows. Each test clicks a row by its
 * position, or clicks that row's checkbox, and then checks the result. The result is read from
 * what Preferences keeps, the files in the cache folder, the activity that was started, or the
 * row's description label. setUp calls Server.start before the activity is built. The tests fix
 * the row positions: 1 push, 2 location, 3 font size, 5 clear cache, 7 about us, 8 contact us.
 */
package com.gt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gt.Server;
import com.gt.globaltimes.R;
import com.gt.model.Preferences;
import com.gt.utility.Downloader;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	private SettingActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Server.start();
		activity = Robolectric.setupActivity(SettingActivity.class);
		list = (ListView) activity.findViewById(R.id.listView);
	}

	/**
	 * Asks the adapter for a new view with no recycled view, so the label is built from the
	 * current preferences after a change.
	 */
	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void fontSizeChosenIsKeptAndShown() {
		// Clicking row 3 opens an alert dialog of sizes; choosing item 2 is expected to store font
		// size 2 and to describe the row as Large.
		list.performItemClick(null, 3, 3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

		assertEquals(2, Preferences.getInstance(activity).getFontSize());
		assertEquals("Large", ((TextView) row(3).findViewById(R.id.desclabel)).getText().toString());
	}

	@Test
	public void pushSwitchIsKept() {
		CheckBox check = (CheckBox) row(1).findViewById(R.id.checkbox);
		assertTrue(check.isChecked());
		check.performClick();
		assertFalse(Preferences.getInstance(activity).getEnablePush());
	}

	@Test
	public void clearCacheEmptiesTheCacheFolder() throws Exception {
		// The file is created in the downloader's cache folder first so the clear-cache row has
		// something to delete; createNewFile returns false if the file already exists, which fails
		// the test.
		File cached = new File(Downloader.shareDownloader(activity).getCacheFolder(), "allnews.xml");
		assertTrue(cached.createNewFile());
		list.performItemClick(null, 5, 5);
		assertFalse(cached.exists());
	}

	@Test
	public void aboutUsAndContactUsOpenTheirTexts() {
		list.performItemClick(null, 7, 7);
		// The intent the settings screen started is replayed into a real AboutActivity so the text
		// it shows can be read.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals(activity.getString(R.string.aboutus_text),
				((TextView) about.findViewById(R.id.aboutText)).getText().toString());

		list.performItemClick(null, 8, 8);
		AboutActivity contact = Robolectric.buildActivity(AboutActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals(activity.getString(R.string.contactus_text),
				((TextView) contact.findViewById(R.id.aboutText)).getText().toString());
	}

	@Test
	public void locationSearchesCitiesAndTheTappedOneIsShown() throws Exception {
		list.performItemClick(null, 2, 2);
		// The location row starts CityActivity for a result; the same intent builds the city
		// screen and is later used to hand the result back.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<CityActivity> controller = Robolectric.buildActivity(CityActivity.class, intent).setup();
		final CityActivity city = controller.get();
		((EditText) city.findViewById(R.id.searchText)).setText("shang");
		city.findViewById(R.id.searchBtn).performClick();
		final ListView cities = (ListView) city.findViewById(android.R.id.list);
		// The search answer arrives asynchronously, so the list adapter must fill before its rows
		// are counted.
		Server.await(() -> cities.getAdapter().getCount() > 0);

		assertEquals(1, cities.getAdapter().getCount());
		cities.performItemClick(null, 0, 0);
		assertTrue(city.isFinishing());
		// The result comes back with code 0 and null data, yet row 2 must read Shanghai, so the
		// row cannot be reading the city from the result data.
		shadowOf(activity).receiveResult(intent, 0, null);
		assertEquals("Shanghai", ((TextView) row(2).findViewById(R.id.desclabel)).getText().toString());
	}
}
