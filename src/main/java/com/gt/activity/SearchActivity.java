/*
 * Sets up a search screen: a title, a fragment in the container and a button that sends the typed
 * text to the fragment. Subclasses choose all three by overriding getTitleId, createFragment and
 * search, as CityActivity does.
 */
package com.gt.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gt.fragment.SearchFragment;
import com.gt.globaltimes.R;

/**
 * The news search: the text typed is searched by SearchFragment.
 */
public class SearchActivity extends FragmentActivity {
	/**
	 * Created in onCreate and read by search, whose cast must match what createFragment returned.
	 */
	protected Fragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		((TextView) findViewById(R.id.textTitle)).setText(getTitleId());
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		fragment = createFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		final EditText text = (EditText) findViewById(R.id.searchText);
		findViewById(R.id.searchBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is sent just as typed, empty text included.
				search(text.getText().toString());
			}
		});
	}

	protected int getTitleId() {
		return R.string.search;
	}

	protected Fragment createFragment() {
		return new SearchFragment();
	}

	protected void search(String key) {
		((SearchFragment) fragment).search(key);
	}
}
