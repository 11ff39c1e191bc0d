/*
 * Stand-in for the GalleryWidget library's UrlPagerAdapter, which no reachable registry serves:
 * one page a URL, showing that URL's image through the app's image loader.
 */
package com.ru.truba.gallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gt.app.GTApplication;
import com.novoda.imageloader.core.model.ImageTagFactory;

import java.util.List;

public class UrlPagerAdapter extends PagerAdapter {
	private final Context context;
	private final List<String> urls;
	private final ImageTagFactory tagFactory;

	public UrlPagerAdapter(Context context, List<String> urls) {
		this.context = context;
		this.urls = urls;
		tagFactory = ImageTagFactory.newInstance(context, android.R.color.black);
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView view = new ImageView(context);
		view.setTag(tagFactory.build(urls.get(position), context));
		container.addView(view);
		GTApplication.getImageManager().getLoader().load(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
