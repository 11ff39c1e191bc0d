/*
 * Lists the news items of one feature under a header row showing the feature's name. The topic of
 * the "item" argument selects the CMS path to fetch; the XML reply's root gives the feature name
 * and each item element's attributes become a NewsItem. The swipe layout starts a fetch on
 * creation and on each pull, and the loading flag keeps requests from overlapping. The adapter
 * puts the header at position 0 and shifts every item down by one, so a click subtracts one before
 * opening NewsActivity with the whole list.
 */
package com.gt.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gt.activity.NewsActivity;
import com.gt.app.GTApplication;
import com.gt.globaltimes.R;
import com.gt.model.Constants;
import com.gt.model.NewsItem;
import com.gt.utility.Helper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.novoda.imageloader.core.model.ImageTag;
import com.novoda.imageloader.core.model.ImageTagFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeatureFragment extends ListFragment implements
		SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout swipe;
	private AsyncHttpClient client;
	/**
	 * The NewsItem passed in; only its topic is used, as the path after CMS_URL.
	 */
	private NewsItem item;
	private boolean loading;
	/**
	 * Read from the root's name attribute and shown in the header row.
	 */
	private String featureName;
	private FeatureAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_feature, null);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		item = (NewsItem) getArguments().get("item");

		adapter = new FeatureAdapter(getActivity());
		setListAdapter(adapter);

		swipe = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
		swipe.setOnRefreshListener(this);
		// The spinner is turned on by hand because calling onRefresh directly does not show it.
		swipe.setRefreshing(true);

		onRefresh();
	}

	private void stopLoad() {
		loading = false;
		swipe.setRefreshing(false);
	}

	/**
	 * Items are collected into a new list and swapped into the adapter only at the end, so an
	 * exception during parsing leaves the previous list shown.
	 */
	private void parserFeature(InputStream stream) {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			docFactory.setExpandEntityReferences(false);
			try {
				// keep the parser from loading external entities
				docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder builder = docFactory.newDocumentBuilder();
			Document doc = builder.parse(stream);
			Element root = doc.getDocumentElement();

			featureName = Helper.getAttributeFromNode(root, "name");
			ArrayList<NewsItem> items = new ArrayList<NewsItem>();

			NodeList child = root.getElementsByTagName("item");
			for (int j = 0; j < child.getLength(); j++) {
				Node newsNode = child.item(j);

				if (newsNode != null) {
					NamedNodeMap attrs = newsNode.getAttributes();
					if (attrs != null) {
						NewsItem item = new NewsItem();
						item.setTitle(Helper
								.getAttributeFromNode(attrs, "title"));
						item.setContent(Helper.getAttributeFromNode(attrs,
								"content"));
						item.setUrl(Helper.getAttributeFromNode(attrs, "url"));
						item.setTopic(Helper.getAttributeFromNode(attrs,
								"feature"));
						item.setDisqusID(Helper
								.getAttributeFromNode(attrs, "id"));

						String thumbnail = Helper.getAttributeFromNode(attrs,
								"thumbnail");
						// A non-null thumbnail is treated as a path and appended to CMS_URL.
						if (thumbnail != null) {
							item.setThumbnail(Constants.CMS_URL + thumbnail);
						}

						items.add(item);
					}

				}
			}

			adapter.clear();
			adapter.addItems(items);
			adapter.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void fetchData() {
		loading = true;
		client = new AsyncHttpClient();

		client.get(Constants.CMS_URL + item.getTopic(),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Parses, then stops the spinner; on failure only the spinner stops and
						// the old list stays.
						parserFeature(new ByteArrayInputStream(responseBody));
						stopLoad();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						stopLoad();
					}
				});
	}

	@Override
	public void onRefresh() {
		// A pull while a request is running does nothing.
		if (!loading)
			fetchData();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(getActivity(), NewsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("items", adapter.items);
		// List position 0 is the header, so the row at position 3 opens item index 2.
		intent.putExtra("index", position - 1);
		intent.putExtra("channel", "Features");
		startActivity(intent);
	}

	class ViewHolder {
		ImageView thumbnail;
		TextView title;
		TextView detail;
		View features;
	}

	public class FeatureAdapter extends BaseAdapter {

		/**
		 * Holds only news items; the header row is not stored here.
		 */
		private final ArrayList<NewsItem> items = new ArrayList<NewsItem>();
		private Context mContext;
		private ImageTagFactory tagFactory;
		private boolean enableThumbnail = true;

		public FeatureAdapter(Context context) {
			mContext = context;
			tagFactory = ImageTagFactory.newInstance(context,
					R.drawable.img_thumbnail);
		}

		public void clear() {
			items.clear();
		}

		public void addItems(ArrayList<NewsItem> items) {
			this.items.addAll(items);
		}

		/**
		 * Position 0 is the header and has no item; position n maps to items index n - 1.
		 */
		@Override
		public Object getItem(int position) {
			if (position == 0)
				return null;
			return items.get(position - 1);
		}

		public boolean areAllItemsSelectable() {
			return false;
		}

		@Override
		public int getCount() {
			// With no items the count is 0, so even the header row is hidden; three items give a
			// count of 4.
			return (items != null && items.size() > 0) ? items.size() + 1 : 0;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Keeping the header disabled means onListItemClick only gets positions of 1 or more.
			return (position == 0) ? false : true;
		}

		@Override
		public int getItemViewType(int position) {
			// The header is type 0 and a news row type 1, within 0 to getViewTypeCount()-1.
			return position == 0 ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			// One type suffices while the list is empty and no row is drawn.
			return (items != null && items.size() > 0) ? 2 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			// The header is inflated anew each time and tagged null, so when passed back as
			// convertView it fails the ViewHolder check below and is never reused as a news row.
			if (position == 0) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.row_feature, null);

				((TextView) view.findViewById(R.id.textView))
						.setText(featureName);

				view.setTag(null);
			} else {
				view = convertView;
				ViewHolder holder = null;
				if (view != null && (view.getTag() instanceof ViewHolder))
					holder = (ViewHolder) view.getTag();
				else {
					view = LayoutInflater.from(mContext).inflate(
							R.layout.row_news, null);
					// Rows do not take clicks or let children take focus, so taps fall through to
					// the list and reach onListItemClick.
					view.setClickable(false);
					((ViewGroup) view)
							.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

					holder = new ViewHolder();
					holder.thumbnail = (ImageView) view
							.findViewById(R.id.news_thumbnail);
					holder.title = (TextView) view.findViewById(R.id.news_topic);
					holder.detail = (TextView) view.findViewById(R.id.news_desc);
					holder.features = view.findViewById(R.id.features);
					view.setTag(holder);
				}

				NewsItem item = (NewsItem) getItem(position);
				holder.title.setText(item.getTitle());
				// Content is treated as HTML; an item without content shows an empty summary.
				holder.detail.setText(Html.fromHtml(item.getContent()));
				holder.features.setVisibility(View.GONE);

				// The image tag carries the URL with img_thumbnail as its default image, and the
				// shared image manager loads into the view by that tag.
				if (item.getThumbnail() != null && enableThumbnail == true) {
					holder.thumbnail.setVisibility(View.VISIBLE);

					ImageTag tag = tagFactory.build(item.getThumbnail(),
							mContext);
					holder.thumbnail.setTag(tag);
					GTApplication.getImageManager().getLoader()
							.load(holder.thumbnail);
				} else {
					// Clearing the bitmap keeps a recycled row from showing the previous item's
					// image.
					holder.thumbnail.setVisibility(View.GONE);
					holder.thumbnail.setImageBitmap(null);
				}

			}

			return view;
		}
	}
}
