/*
 * Robolectric test of the feature screen. It starts the activity with a topic item and waits for
 * the local server's feature list. It then checks the header row and an item's empty summary.
 * Last, it checks that tapping an item opens the reader with the item list and the tapped item's
 * index.
 */
package com.gt.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gt.Server;
import com.gt.globaltimes.R;
import com.gt.model.NewsItem;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeatureActivityTest {
	@Before
	public void setUp() throws Exception {
		Server.start();
	}

	/**
	 * Measures and lays out the list at a fixed 480 by 800 pixels, so it creates the child views
	 * that getChildAt returns.
	 */
	private static void layout(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	@Test
	public void featureListsItsItemsUnderItsNameAndOpensTheTappedOne() throws Exception {
		NewsItem topic = new NewsItem();
		topic.setTitle("Winter Olympics special");
		topic.setTopic("features/f1.xml");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeatureActivity.class);
		intent.putExtra("item", (Parcelable) topic);
		FeatureActivity activity = Robolectric.buildActivity(FeatureActivity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		Server.await(() -> list.getAdapter().getCount() > 0);

		// Three rows: the header with the topic's title, then two feature items.
		assertEquals(3, list.getAdapter().getCount());
		View header = list.getAdapter().getView(0, null, list);
		assertEquals("Winter Olympics special", ((TextView) header.findViewById(R.id.textView)).getText().toString());

		// a list given the filled adapter, then a data change, files the shown rows by view type
		list.setAdapter(list.getAdapter());
		layout(list);
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		layout(list);

		// an item without content shows an empty summary
		assertEquals("", ((TextView) list.getChildAt(1).findViewById(R.id.news_desc)).getText().toString());

		// Position 2 is the second item after the header row, so the reader receives index 1 and
		// finds that item at index 1 of the passed list.
		list.performItemClick(null, 2, 2);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("index", -1));
		assertEquals("Meet the athletes", ((ArrayList<NewsItem>) opened.getSerializableExtra("items")).get(1).getTitle());
	}
}
