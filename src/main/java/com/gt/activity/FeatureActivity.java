/*
 * Shows a topic item's title in the header and hosts a FeatureFragment, which receives all of the
 * intent's extras, including the parcelable "item", as its arguments.
 */
package com.gt.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.gt.fragment.FeatureFragment;
import com.gt.globaltimes.R;
import com.gt.model.NewsItem;

/**
 * A feature: the items of the topic item passed in, listed by FeatureFragment.
 */
public class FeatureActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feature);
		NewsItem item = getIntent().getParcelableExtra("item");
		((TextView) findViewById(R.id.textTitle)).setText(item.getTitle());
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// After recreation the fragment manager restores the fragment itself, so it is added only
		// on first creation; adding it again would stack a second copy.
		if (savedInstanceState == null) {
			FeatureFragment fragment = new FeatureFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}
}
