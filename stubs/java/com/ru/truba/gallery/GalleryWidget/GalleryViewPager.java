/*
 * Stand-in for the GalleryWidget library's GalleryViewPager, which no reachable registry serves:
 * a plain ViewPager of photos.
 */
package com.ru.truba.gallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class GalleryViewPager extends ViewPager {
	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
