package com.gt.activity;

import android.support.v4.app.Fragment;

import com.gt.fragment.CityFragment;
import com.gt.globaltimes.R;

/**
 * The location search: the text typed is searched by CityFragment, which saves the city tapped.
 */
public class CityActivity extends SearchActivity {
	@Override
	protected int getTitleId() {
		return R.string.location;
	}

	@Override
	protected Fragment createFragment() {
		return new CityFragment();
	}

	/**
	 * fragment is the CityFragment made by createFragment, so the cast holds.
	 */
	@Override
	protected void search(String key) {
		((CityFragment) fragment).search(key);
	}
}
