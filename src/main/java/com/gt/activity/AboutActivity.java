/*
 * Shows one of two fixed texts, picked by the boolean extra "about", with a back button that
 * closes the screen.
 */
package com.gt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.gt.globaltimes.R;

/**
 * About us, or contact us when the extra "about" is false.
 */
public class AboutActivity extends SherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// With no "about" extra the default true shows the about text; only an explicit false
		// shows the contact text.
		boolean about = getIntent().getBooleanExtra("about", true);
		((TextView) findViewById(R.id.textTitle)).setText(about ? R.string.aboutus : R.string.contactus);
		((TextView) findViewById(R.id.aboutText)).setText(about ? R.string.aboutus_text
				: R.string.contactus_text);
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
