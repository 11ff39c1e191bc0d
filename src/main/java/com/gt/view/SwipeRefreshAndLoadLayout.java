/*
 * Adds load-more to pull-to-refresh. attachMoreFooterView must be called once the first child, a
 * ListView, exists, because it adds the footer and registers this layout as the list's scroll
 * listener. When scrolling stops with the last row visible, the loading flag is set and the
 * listener is asked to load. The caller clears the flag with setLoading(false).
 */
package com.gt.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A SwipeRefreshLayout whose list also loads more when it is scrolled to its end.
 */
public class SwipeRefreshAndLoadLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

	public interface OnLoadListener {
		void onLoad();
	}

	private ListView listView;
	private TextView footer;
	private OnLoadListener onLoadListener;
	private boolean loading;

	public SwipeRefreshAndLoadLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void attachMoreFooterView() {
		listView = (ListView) getChildAt(0);
		footer = new TextView(getContext());
		footer.setText("Loading…");
		footer.setPadding(0, 20, 0, 20);
		footer.setGravity(android.view.Gravity.CENTER);
		listView.addFooterView(footer, null, false);
		listView.setOnScrollListener(this);
	}

	public void setOnLoadListener(OnLoadListener listener) {
		onLoadListener = listener;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
		footer.setVisibility(loading ? VISIBLE : GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the footer, so more than 1 means at least one data row; the loading
		// flag stops a second idle event from starting another load before the first ends.
		if (scrollState == SCROLL_STATE_IDLE && !loading && onLoadListener != null
				&& view.getCount() > 1 && view.getLastVisiblePosition() == view.getCount() - 1) {
			setLoading(true);
			onLoadListener.onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
