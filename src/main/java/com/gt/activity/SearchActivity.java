package com.gt.activity;

import android.os.Bundle;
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
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		((TextView) findViewById(R.id.textTitle)).setText(R.string.search);
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final SearchFragment fragment = new SearchFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		final EditText text = (EditText) findViewById(R.id.searchText);
		findViewById(R.id.searchBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.search(text.getText().toString());
			}
		});
	}
}
