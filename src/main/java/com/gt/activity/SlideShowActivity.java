/*
 * Shows a fullscreen pager without a title bar for the photo URLs in the "photos" extra, opening
 * at the position in the "index" extra.
 */
package com.gt.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.gt.globaltimes.R;
import com.ru.truba.gallery.GalleryWidget.GalleryViewPager;
import com.ru.truba.gallery.GalleryWidget.UrlPagerAdapter;

import java.util.ArrayList;

public class SlideShowActivity extends Activity {

	private GalleryViewPager slideShowView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so the no-title request and
		// fullscreen flags come first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_slide_show);
		slideShowView = (GalleryViewPager) findViewById(R.id.slideshow);
		ArrayList<String> photos = getIntent().getExtras().getStringArrayList("photos");
		int index = getIntent().getExtras().getInt("index");
		UrlPagerAdapter pagerAdapter = new UrlPagerAdapter(this, photos);
		// Keeps up to three pages on each side of the current one loaded.
		slideShowView.setOffscreenPageLimit(3);
		slideShowView.setAdapter(pagerAdapter);
		slideShowView.setCurrentItem(index);
		
	}
}
