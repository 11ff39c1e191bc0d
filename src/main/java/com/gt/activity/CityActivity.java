package com.gt.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gt.fragment.CityFragment;
import com.gt.globaltimes.R;

/**
 * The location search: the text typed is searched by CityFragment, which saves the city tapped.
 */
public class CityActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		((TextView) findViewById(R.id.textTitle)).setText(R.string.location);
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final CityFragment fragment = new CityFragment();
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
