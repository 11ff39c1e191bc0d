/*
 * Lists the titles of the articles saved in Preferences and opens the reader on the one tapped,
 * passing the whole saved list so the reader can step through it.
 */
package com.gt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.gt.globaltimes.R;
import com.gt.model.NewsItem;
import com.gt.model.Preferences;

import java.util.ArrayList;

/**
 * The articles saved from the reader, newest first.
 */
public class FavoritesActivity extends SherlockActivity implements AdapterView.OnItemClickListener {
	/**
	 * Adapter row i is items[i], because both are filled in the same order.
	 */
	private ArrayList<NewsItem> items;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		((TextView) findViewById(R.id.textTitle)).setText(R.string.favorites);
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reading again on each resume picks up articles saved in the reader, and re-saving an
		// article moves it to the front.
		items = Preferences.getInstance(this).getFavorites();
		adapter.clear();
		for (NewsItem item : items)
			adapter.add(item.getTitle());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, NewsActivity.class);
		// The reader gets the whole list, the tapped position and the favorites title as its
		// heading.
		intent.putExtra("items", items);
		intent.putExtra("index", position);
		intent.putExtra("channel", getString(R.string.favorites));
		startActivity(intent);
	}
}
