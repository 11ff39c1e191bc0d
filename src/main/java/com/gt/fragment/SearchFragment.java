/*
 * Runs a paged keyword search against a server, turns each XML reply into news items and shows
 * them in a list with optional thumbnails. The public search resets paging and calls the private
 * search, which shows a progress dialog, and for page 1 clears the list and reports the key for a
 * logged-in user, then issues a GET. The reply is parsed and appended to the adapter, after which
 * stopLoad clears the loading flag and the dialog. Scrolling to the end while idle asks for the
 * next page until totalPage is reached, and tapping a row opens NewsActivity with the whole list.
 */
package com.gt.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gt.activity.NewsActivity;
import com.gt.app.GTApplication;
import com.gt.globaltimes.R;
import com.gt.model.Constants;
import com.gt.model.GTUser;
import com.gt.model.NewsItem;
import com.gt.model.Preferences;
import com.gt.utility.Helper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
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

public class SearchFragment extends ListFragment implements AbsListView.OnScrollListener {
	private ItemAdapter adapter;
	private AsyncHttpClient client;
	ProgressDialog dialog;
	/**
	 * Set by onScroll to one past the last visible position, so it equals the adapter count
	 * exactly when the final row is on screen.
	 */
	private int visibleLastIndex = 0; // 最后的可视项索引 
	private int currentPage;
	/**
	 * Reset to 1 by each new search, then replaced by the reply's totalpage attribute.
	 */
	private int totalPage;
	/**
	 * True from the moment a request is sent until stopLoad; while true the public search is
	 * ignored.
	 */
	private boolean loading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		adapter = new ItemAdapter(getActivity());
		this.setListAdapter(adapter);
		getListView().setOnScrollListener(this);
	}

	/**
	 * Needs the dialog that search creates before any request, so it is only called from the
	 * request callbacks.
	 */
	private void stopLoad() {
		loading = false;
		dialog.cancel();
	}

	private String featureName;
	
	/**
	 * Builds a DOM from the reply, reads paging from the root and makes one NewsItem from the
	 * attributes of each item element. Items are appended only after the loop, so any exception,
	 * such as a non-numeric totalpage, drops the whole page and shows an error toast instead.
	 */
	private void parserSearch(InputStream in) {
		try {

			// Create a new document builder
			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			// Refuse DOCTYPE declarations where the parser supports it
			try {
				docFactory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder builder = docFactory.newDocumentBuilder();

			// Parse the document to produce a Document object that encloses
			// the
			// complete document as a tree.
			Document doc = builder.parse(in);

			Element root = doc.getDocumentElement();
			featureName = Helper.getAttributeFromNode(root, "name");
			String tp = Helper.getAttributeFromNode(root, "totalpage");
			// An empty totalpage attribute leaves the search at a single page.
			totalPage = 1;
			if (tp.length() > 0) {
				totalPage = Integer.parseInt(tp);
			}
			ArrayList<NewsItem> items = new ArrayList<NewsItem>();
			// Matches item elements at any depth below the root, in document order.
			NodeList child = root.getElementsByTagName("item");
			for (int j = 0; j < child.getLength(); j++) {
				Node newsNode = child.item(j);
				if (newsNode == null)
					continue;
				NamedNodeMap attrs = newsNode.getAttributes();
				if (attrs == null)
					continue;

				NewsItem item = new NewsItem();
				item.setTitle(Helper.getAttributeFromNode(attrs, "title"));
				item.setContent(Helper.getAttributeFromNode(attrs, "content"));
				item.setUrl(Helper.getAttributeFromNode(attrs, "url"));
				item.setTopic(Helper.getAttributeFromNode(attrs, "feature"));
				item.setDisqusID(Helper.getAttributeFromNode(attrs, "id"));
				String thumbnail = Helper.getAttributeFromNode(attrs,
						"thumbnail");
				// The attribute is a path relative to CMS_URL; with no thumbnail the item keeps
				// none and getView hides the image view.
				if (thumbnail != null)
					item.setThumbnail(Constants.CMS_URL + thumbnail);
				items.add(item);
			}

			// Pages accumulate because this appends; the list is cleared only when page 1 is
			// requested.
			adapter.addItems(items);
			adapter.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
		}

	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		Intent intent = new Intent(getActivity(), NewsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The adapter's whole list goes along so NewsActivity can move between results starting at
		// the tapped position.
		intent.putExtra("items",  adapter.items);
		intent.putExtra("index", position);
		intent.putExtra("channel","Search News");
		startActivity(intent);
	}

	/**
	 * Reports the search key for a logged-in user only; the persistent cookie store sends any
	 * stored cookies with the post.
	 */
	private void track(String searchkey) {

		GTUser gtUser = Preferences.getInstance(getActivity()).getLoginUser();
		if (gtUser == null)
			return;
		String REQUEST_URL = Constants.APP_API + "user_sys.php";
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams rp  = new RequestParams();
		rp.add("uid", gtUser.userid);
		rp.add("search_key", searchkey);
		rp.add("device_type", "1");
		rp.add("return_id", Preferences.getInstance(getActivity()).getEnablePush()?"true":"false");
		
		PersistentCookieStore myCookieStore = new PersistentCookieStore(
				getActivity());
		client.setCookieStore(myCookieStore);

		client.post(REQUEST_URL, rp, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (responseBody == null)
					return;
				String trackid = new String(responseBody);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {

			}
		});
	}

	private void search(String key,int page) {
		// Guards against asking past the last page reported by the server.
		if (page > totalPage)
			return;
		// The dialog is created once and reused; it is not cancelable, so it stays until stopLoad.
		if (dialog == null) {
			dialog = new ProgressDialog(getActivity());
			dialog.setCancelable(false);
			dialog.setTitle("Searching...");
			dialog.setIndeterminate(true);
		}
		dialog.show();
		if(page == 1)
		{
			adapter.clear();
			adapter.notifyDataSetChanged();
			track(key);
		}
		loading = true;
		client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("search_txt", key);
		params.add("page", String.format("%d", page));
		client.get(Constants.SEARCH_API, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				// Parse errors are caught inside parserSearch, so stopLoad still runs after a bad
				// reply.
				parserSearch(new ByteArrayInputStream(responseBody));
				stopLoad();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				// A failed request only dismisses the dialog; the list keeps what it already had.
				stopLoad();
			}
			

		});
	}
	
	private String searchKey;
	public void search(String key) {
		if(loading)
			return;
		// Resetting totalPage to 1 lets the page 1 request pass the bound check before the real
		// count is known.
		totalPage = 1;
		currentPage = 1;
		searchKey = key;
		search(key,currentPage);
		
	}

	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: with 20 rows, first visible 12 and 8 visible, visibleLastIndex is 20, which
		// equals the count, so the next page is considered.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE&& visibleLastIndex == adapter.getCount()) 
		{
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// On the last page this does nothing, so further scrolling sends no request.
					if(currentPage < totalPage)
					{
						currentPage++;
						search(searchKey,currentPage);
					}
				}
			});
		}
	}


	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		    visibleLastIndex = firstVisibleItem + visibleItemCount;    
		
	}

	/**
	 * Holds the result list and builds rows from row_news, reusing recycled views through
	 * ViewHolder.
	 */
	public class ItemAdapter extends BaseAdapter {

		private final ArrayList<NewsItem> items = new ArrayList<NewsItem>();
		private ImageTagFactory tagFactory;
		private  Context mContext;
		private boolean enableThumbnail = true;
		public ItemAdapter(Context c) {
			mContext = c;
			tagFactory = ImageTagFactory.newInstance(c,
					R.drawable.img_thumbnail);
		}
		
		public void clear()
		{
			items.clear();
		}
		public void addItems(ArrayList<NewsItem> al) {
			items.addAll(al);
		}
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return 1;
			} else {
				return 2;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (null == convertView) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.row_news, null);
				// Blocking descendant focus keeps row clicks going to onListItemClick.
				convertView.setClickable(false);
				((ViewGroup) convertView)
						.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				holder = new ViewHolder();
				holder.thumbnail = (ImageView) convertView
						.findViewById(R.id.news_thumbnail);

				holder.title = (TextView) convertView
						.findViewById(R.id.news_topic);
				holder.detail = (TextView) convertView
						.findViewById(R.id.news_desc);				
				holder.features = convertView.findViewById(R.id.features);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			NewsItem item = (NewsItem) getItem(position);
			holder.title.setText(item.getTitle());
			// Item content is rendered as HTML.
			holder.detail.setText(Html.fromHtml(item.getContent()));
			holder.features.setVisibility(View.GONE);
			if (item.getThumbnail() != null && enableThumbnail) {

				holder.thumbnail.setVisibility(View.VISIBLE);
				// The tag carries the URL with img_thumbnail as placeholder; the loader reads it
				// from the view.
				ImageTag tag = tagFactory.build(item.getThumbnail(), mContext);
				holder.thumbnail.setTag(tag);
				GTApplication.getImageManager().getLoader()
						.load(holder.thumbnail);
			} else {
				holder.thumbnail.setVisibility(View.GONE);
				// Clearing the bitmap stops a recycled row from showing an earlier item's image.
				holder.thumbnail.setImageBitmap(null);
			}

			return convertView;
		}

		class ViewHolder {
			TextView title;
			ImageView thumbnail;
			TextView detail;
			View features;
		}
	}
}
