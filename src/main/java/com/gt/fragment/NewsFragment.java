/*
 * Shows a news list with channel tabs and date sections. onRefresh loads an index of dated news
 * files, either from the downloader's cache when it reports being latest or from the server's
 * allnews.xml, and parses it into newsLists. RefreshNews then parses one dated file into allnews,
 * keyed by channel id, and updateAdapter shows the selected channel's days as sections in
 * NewsAdapter. Each pull-up (onLoad) moves currentListIndex on to fetch the next indexed day. Tab
 * changes rebuild the list from allnews, or for the recommend tab request a per-user list.
 * isPrintEdtion chooses which saved channel list drives the tabs, lookups and the editor.
 */
package com.gt.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gt.activity.ChannelActivity;
import com.gt.activity.FeatureActivity;
import com.gt.activity.NewsActivity;
import com.gt.app.GTApplication;
import com.gt.globaltimes.R;
import com.gt.model.Channel;
import com.gt.model.Constants;
import com.gt.model.GTUser;
import com.gt.model.NewsItem;
import com.gt.model.Preferences;
import com.gt.utility.Downloader;
import com.gt.utility.Helper;
import com.gt.view.ChannelButton;
import com.gt.view.SwipeRefreshAndLoadLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.novoda.imageloader.core.model.ImageTag;
import com.novoda.imageloader.core.model.ImageTagFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewsFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener,
		SwipeRefreshAndLoadLayout.OnLoadListener, RadioGroup.OnCheckedChangeListener {
	
	/**
	 * Passed to the activity's startActivityForResult, so the result arrives in the host
	 * activity's onActivityResult and must be matched against this code there.
	 */
	public static int channel_reqeust_code = 380;

	/**
	 * One day's items for one channel; date is the root element's date attribute of the file the
	 * items came from.
	 */
	class DateNews {
		String date;
		ArrayList<NewsItem> items;
	}

	class ChannelNews {
		String channel;
		ArrayList<DateNews> dates;
	}

	/**
	 * One key entry of the index: its date and a relative url, used as-is as the downloader cache
	 * key, or appended to CMS_URL when fetched over HTTP.
	 */
	class NewsIndex {
		String newsDate;
		String newsUrl;

		public NewsIndex(String date, String url) {
			this.newsDate = date;
			this.newsUrl = url;
		}
	}

	/**
	 * Channel id to the days loaded for it, appended in the order the day files are parsed;
	 * cleared at the start of each non-recommend refresh.
	 */
	private HashMap<String, ArrayList<DateNews>> allnews;
	/**
	 * Replaced only when a parsed index holds at least one key element, so a failed or empty index
	 * keeps the previous entries.
	 */
	private ArrayList<NewsIndex> newsLists;
	private Downloader downloader;
	private boolean isLoading;
	/**
	 * Position in the current edition's own channel list; the recommend tab is not counted here.
	 */
	private int currentChannelItem;
	/**
	 * Index into newsLists of the most recently requested day: 0 after a refresh, incremented by
	 * each load-more.
	 */
	private int currentListIndex;
	private RadioGroup rad_group;
	private SwipeRefreshAndLoadLayout mSwipRefresh;
	private Channel channel;
	private NewsAdapter adapter;
	/**
	 * True while the recommend tab is selected; it switches onRefresh, onLoad and item clicks to
	 * the recommend path.
	 */
	private boolean isrecommend;
	private AsyncHttpClient getIndexHttpClient;
	/**
	 * Shared by day-file and recommend requests, so the cancelAllRequests in RefreshRecommend also
	 * drops a day file still in flight.
	 */
	private AsyncHttpClient getNewsHttpClient;
	private boolean isPrintEdtion;
	
	/**
	 * Rebuilds the tabs only when the edition actually changes; it needs rad_group, so it only
	 * works after onActivityCreated has run initFragment.
	 */
	public void setPrintEdtion(boolean isPrintEdtion){
		if(this.isPrintEdtion != isPrintEdtion) {
			this.isPrintEdtion = isPrintEdtion;
			setupChannel();
		}
	}

	public NewsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_news, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initFragment();
	}

	/**
	 * Order matters: the adapter and swipe listeners must exist before setupChannel, because
	 * checking the first tab there already fires onCheckedChanged, which uses the adapter and the
	 * refresh layout.
	 */
	private void initFragment() {
		downloader = Downloader.shareDownloader(getActivity());
		allnews = new HashMap<String, ArrayList<DateNews>>();
		channel = new Channel();

		mSwipRefresh = (SwipeRefreshAndLoadLayout) getView().findViewById(
				R.id.swiperefresh);
		mSwipRefresh.attachMoreFooterView();

		adapter = new NewsAdapter(getActivity());
		setListAdapter(adapter);

		mSwipRefresh.setLoading(false);
		if (mSwipRefresh != null) {
			mSwipRefresh.setOnRefreshListener(this);
			mSwipRefresh.setOnLoadListener(this);
			mSwipRefresh.setRefreshing(true);
		}

		// Starts on the breaking-news channel list, so the first setupChannel builds tabs from
		// getMychannel_b.
		isPrintEdtion = false;
		rad_group = (RadioGroup) getView().findViewById(R.id.channelgroup);
		rad_group.setOnCheckedChangeListener(this);
		setupChannel();

		// If the tab check in setupChannel has already started a refresh, this call returns at
		// once because isLoading is set.
		onRefresh();
		
		getView().findViewById(R.id.morebutton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				openCustomeChannel();
			}
		});
	}

	public void refreshNews() {
		if (adapter != null) {
			adapter.refresh();
		}
	}
	
	/**
	 * Acts only when the result carries both extras and Change is true; the new list replaces the
	 * selection of the edition currently shown.
	 */
	public void refreshChannels(Intent data) {
		if (data != null && data.getExtras() != null
				&& data.getExtras().containsKey("Change")
				&& data.getExtras().containsKey("Channels")) {
			boolean change = data.getExtras().getBoolean("Change");
			if (change) {
				ArrayList<Channel.Item> myItems = (ArrayList<Channel.Item>) data.getExtras()
						.get("Channels");
				if(myItems != null) {
					if(isPrintEdtion) {
						channel.setMychannel_p(myItems);
					} else {
						channel.setMychannel_b(myItems);
					}
					// Rebuilding the tabs also resets the selection to the first tab before the
					// list is written to disk.
					setupChannel();
					channel.saveChannelToDisk();
				}
			}
		}
	}
	
	/**
	 * Hands the editor the full list and the user's list for the current edition; the edited list
	 * comes back through refreshChannels.
	 */
	private void openCustomeChannel() {
		Intent intent = new Intent(getActivity(), ChannelActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		if(isPrintEdtion) {
			intent.putExtra("AllItems", channel.getPrintedition());
			intent.putExtra("MyItems", channel.getMychannel_p());
		} else {
			intent.putExtra("AllItems", channel.getBreakingNews());
			intent.putExtra("MyItems", channel.getMychannel_b());
		}
		getActivity().startActivityForResult(intent, channel_reqeust_code);
	}
	
	private boolean isLogin() {
		GTUser user = Preferences.getInstance(getActivity()).getLoginUser();
		return user != null;
	}
	
	private ArrayList<Channel.Item> getChannels() {
		return isPrintEdtion ? channel.getMychannel_p() : channel.getMychannel_b();
	}

	/**
	 * Each button's id equals its child index, which onCheckedChanged relies on. When logged in,
	 * the recommend tab takes id 0 and channels follow, so with three channels the ids run 0 to 3
	 * and channel k has id k+1. Checking child 0 at the end fires onCheckedChanged for the first
	 * tab, and the tab strip is scrolled back to its start.
	 */
	public void setupChannel() {
		rad_group.removeAllViews();
		currentChannelItem = 0;
		currentListIndex = 0;
		int offset = 0;
		ArrayList<Channel.Item> chs = getChannels();
		
		if (isLogin()) {
			ChannelButton rb = new ChannelButton(getActivity()
					.getBaseContext());
			rad_group.addView(rb, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			rb.setText(getResources().getString(R.string.recommend));
			rb.setId(offset);
			offset++;
		}
		
		for (Channel.Item c : chs) {
			ChannelButton rb = new ChannelButton(getActivity()
					.getBaseContext());
			rad_group.addView(rb, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			rb.setChecked(false);
			rb.setText(c.name);
			rb.setId(offset);

			offset++;
		}
		
		((HorizontalScrollView)getActivity().findViewById(R.id.channel)).scrollTo(0, 0);
		((ChannelButton) (rad_group.getChildAt(0))).setChecked(true);
	}

	/**
	 * checkedId doubles as the child index because setupChannel assigns ids that way; the
	 * recommend tab is recognised by its text, not its position.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		View v = group.getChildAt(checkedId);
		if (v instanceof ChannelButton) {
			ChannelButton cb = (ChannelButton) v;
			String name = (String) cb.getText();
			if (name.equalsIgnoreCase(getResources().getString(
					R.string.recommend))) {
				RefreshRecommend();
				isrecommend = true;
				return;
			}
		}
		isrecommend = false;

		// Equal counts mean there is no recommend tab. Otherwise ids are shifted by one, e.g. four
		// children for three channels and checkedId 2 gives channel index 1.
		if (group.getChildCount() == getChannels().size()){
			currentChannelItem = checkedId;
		} else {
			currentChannelItem = checkedId - 1;
		}
		// With no index loaded yet, a full refresh is needed; otherwise the list is rebuilt from
		// the days already held in allnews.
		if (newsLists == null || newsLists.size() < 1) {
			adapter.clear();
			adapter.notifyDataSetChanged();
			mSwipRefresh.setRefreshing(true);
			onRefresh();
		} else {
			updateAdapter(true);
		}
	}

	/**
	 * Clears the reentry guard used by onRefresh and hides the pull-down spinner; stopMoreLoad
	 * only hides the load-more footer.
	 */
	private void stopLoading() {
		isLoading = false;
		mSwipRefresh.setRefreshing(false);
	}

	private void stopMoreLoad() {
		mSwipRefresh.setLoading(false);
	}

	/**
	 * Replaces the list with one untitled section holding every item element of the response; the
	 * null title makes getView use the plain header layout.
	 */
	private void parserRecommend(InputStream is) {
		try {
			adapter.clear();
			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = docFactory.newDocumentBuilder();
			Document doc = builder.parse(is);
			Element root = doc.getDocumentElement();
			ArrayList<NewsItem> items = new ArrayList<NewsItem>();

			NodeList child = root.getElementsByTagName("item");
			for (int j = 0; j < child.getLength(); j++) {
				Node newsNode = child.item(j);
				if (newsNode != null) {
					NamedNodeMap attrs = newsNode.getAttributes();

					if (attrs != null) {
						NewsItem item = new NewsItem();
						item.setTitle(Helper.getAttributeFromNode(attrs,
								"title"));
						item.setContent(Helper.getAttributeFromNode(attrs,
								"content"));
						item.setUrl(Helper.getAttributeFromNode(attrs, "url"));
						item.setTopic(Helper.getAttributeFromNode(attrs,
								"feature"));
						item.setDisqusID(Helper.getAttributeFromNode(attrs,
								"id"));
						String thumbnail = Helper.getAttributeFromNode(attrs,
								"thumbnail");
						if (thumbnail != null) {
							item.setThumbnail(Constants.CMS_URL + thumbnail);
						}
						items.add(item);
					}
				}
			}
			// The section keeps this list itself, so later changes to items would show in the
			// adapter.
			adapter.addSection(null, items);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even after a parse error, so a bad response leaves an empty list on screen.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Every Channel element with an id gets a new DateNews carrying the root's date, appended to
	 * that channel's list in allnews. Channels without an id are skipped, and the adapter is not
	 * touched here. A parse error is only printed; channels parsed before it stay in allnews.
	 */
	private void parserNewsData(InputStream is) {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = docFactory.newDocumentBuilder();
			Document doc = builder.parse(is);

			Element root = doc.getDocumentElement();
			// One date per file applies to every channel in it.
			String date = Helper.getAttributeFromNode(root, "date");
			NodeList list = root.getElementsByTagName("Channel");
			if (list != null && list.getLength() > 0) {
				for (int i = 0; i < list.getLength(); i++) {
					Node node = list.item(i);
					NamedNodeMap map = node.getAttributes();
					if (map != null) {
						Node attrId = map.getNamedItem("id");
						if (attrId != null) {
							String cid = attrId.getNodeValue();

							ArrayList<DateNews> news;
							// The first file that mentions a channel creates its list; later days
							// for it are appended.
							if (allnews.containsKey(cid)) {
								news = allnews.get(cid);
							} else {
								news = new ArrayList<DateNews>();
								allnews.put(cid, news);
							}

							DateNews dn = new DateNews();
							dn.date = date;
							dn.items = new ArrayList<NewsItem>();

							Element element = (Element) node;

							NodeList child = element
									.getElementsByTagName("item");
							for (int j = 0; j < child.getLength(); j++) {
								Node newsNode = child.item(j);
								if (newsNode != null) {
									NamedNodeMap attrs = newsNode
											.getAttributes();

									if (attrs != null) {
										NewsItem item = new NewsItem();
										item.setTitle(Helper
												.getAttributeFromNode(attrs,
														"title"));
										item.setContent(Helper
												.getAttributeFromNode(attrs,
														"content"));
										item.setUrl(Helper
												.getAttributeFromNode(attrs,
														"url"));
										item.setTopic(Helper
												.getAttributeFromNode(attrs,
														"feature"));
										item.setDisqusID(Helper
												.getAttributeFromNode(attrs,
														"id"));
										String thumbnail = Helper
												.getAttributeFromNode(attrs,
														"thumbnail");
										if (thumbnail != null) {
											item.setThumbnail(Constants.CMS_URL
													+ thumbnail);
										}
										dn.items.add(item);
									}
								}
							}

							// The day is added even when it has no items, so that channel's day
							// indexes stay in step.
							news.add(dn);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns each key element, in document order, into a NewsIndex of its date and url attributes;
	 * the first entry is the day loaded on refresh.
	 */
	private void parserIndexData(InputStream is) {
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = docFactory.newDocumentBuilder();
			Document doc = builder.parse(is);
			Element root = doc.getDocumentElement();
			NodeList list = root.getElementsByTagName("key");
			if (list != null && list.getLength() > 0) {
				// Reuses the existing list object, so references held elsewhere see the new
				// entries.
				if (newsLists != null) {
					newsLists.clear();
				} else {
					newsLists = new ArrayList<NewsIndex>();
				}

				for (int i = 0; i < list.getLength(); i++) {
					Node node = list.item(i);
					NamedNodeMap map = node.getAttributes();
					String date = Helper.getAttributeFromNode(map, "date");
					String url = Helper.getAttributeFromNode(map, "url");
					newsLists.add(new NewsIndex(date, url));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * refresh=true clears the adapter and adds one section per loaded day up to currentListIndex;
	 * refresh=false appends only the day at currentListIndex. A channel with no entry in allnews
	 * leaves the list empty after a refresh.
	 */
	private void updateAdapter(boolean refresh) {
		if (refresh) {
			adapter.clear();
		}
		
		String key;
		if(isPrintEdtion) {
			key = channel.getMychannel_p().get(currentChannelItem).cid;
		} else {
			key = channel.getMychannel_b().get(currentChannelItem).cid;
		}
		if (allnews.containsKey(key)) {
			ArrayList<DateNews> news = allnews.get(key);
			if (news != null) {
				if (refresh) {
					// Stops at the days actually loaded: with currentListIndex 2 but only two days
					// in the list, sections 0 and 1 are shown.
					for (int i = 0; i <= currentListIndex && i < news.size(); i++) {
						DateNews dn = news.get(i);
						adapter.addSection(dn.date, dn.items);
					}
				} else {
					// Clamped to the last loaded day, so an index ahead of the loaded data reuses
					// the newest day instead of going out of range.
					DateNews dn = news.get(Math.min(currentListIndex,
							news.size() - 1));

					Section s = adapter.getLastSection();
					// Skips a day whose date already heads the last section, so the same load
					// answered twice is not shown twice.
					if (s == null || !s.title.equalsIgnoreCase(dn.date))
						adapter.addSection(dn.date, dn.items);
				}
			}
		}

		adapter.notifyDataSetChanged();
		// A rebuild jumps to the top; an append scrolls one row past the last visible one to
		// reveal the new section.
		if (refresh) {
			getListView().setSelection(0);
		} else {
			int p = getListView().getLastVisiblePosition();
			getListView().smoothScrollToPosition(p + 1);
		}
	}

	/**
	 * Asks the recommend endpoint for the logged-in user's list with the persistent cookie store
	 * attached; success replaces the list, failure empties it.
	 */
	private void RefreshRecommend() {
		if (getNewsHttpClient == null)
			getNewsHttpClient = new AsyncHttpClient();

		GTUser user = Preferences.getInstance(getActivity())
				.getLoginUser();
		if (user == null) {
			// Without a login only the guard is cleared; no request is sent.
			isLoading = false;
		} else {
			RequestParams rp = new RequestParams();
			rp.add("uid", user.userid);
			
			PersistentCookieStore myCookieStore = new PersistentCookieStore(
					getActivity());
			getNewsHttpClient.setCookieStore(myCookieStore);

			// Cancelling earlier requests means only the latest recommend response can update the
			// list.
			getNewsHttpClient.cancelAllRequests(true);
			getNewsHttpClient.get(Constants.CMS_RECOMMEND_NEWS, rp,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							InputStream is = new ByteArrayInputStream(
									responseBody);
							parserRecommend(is);
							stopLoading();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							adapter.clear();
							adapter.notifyDataSetChanged();
							stopLoading();
						}
					});
		}
	}

	/**
	 * Looks in the downloader's cache under the relative url first and parses it at once.
	 * Otherwise it fetches CMS_URL plus that url. refresh decides between a full rebuild ending
	 * the pull-down spinner and an append ending the load-more footer.
	 */
	private void RefreshNews(final NewsIndex index, final boolean refresh) {
		if (getNewsHttpClient == null)
			getNewsHttpClient = new AsyncHttpClient();

		// A cache hit runs synchronously, so the adapter is updated before this method returns.
		InputStream is = downloader.getContent(index.newsUrl);
		if (is != null) {
			parserNewsData(is);

			if (refresh) {
				updateAdapter(true);
				stopLoading();
			} else {
				updateAdapter(false);
				stopMoreLoad();
			}
		} else {
			getNewsHttpClient.get(Constants.CMS_URL + index.newsUrl,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							InputStream is = new ByteArrayInputStream(
									responseBody);
							parserNewsData(is);

							if (refresh) {
								updateAdapter(true);
								stopLoading();
							} else {
								updateAdapter(false);
								stopMoreLoad();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							if (refresh)
								stopLoading();
							else {
								// the day is asked for again by the next load
								currentListIndex--;
								stopMoreLoad();
							}
						}
					});
		}
	}

	/**
	 * isLoading blocks a second refresh until stopLoading runs. The news path clears allnews and
	 * restarts at the first indexed day, then chains the index load into RefreshNews for that day
	 * with refresh=true.
	 */
	@Override
	public void onRefresh() {
		if (isLoading) {
			return;
		}

		isLoading = true;
		if (isrecommend) {
			RefreshRecommend();
		} else {
			// Reset before reloading so updateAdapter shows only the first day once it arrives.
			currentListIndex = 0;

			if (getIndexHttpClient == null)
				getIndexHttpClient = new AsyncHttpClient();

			allnews.clear();
			
			// When the downloader reports its copy as latest, the cached index is parsed
			// synchronously instead of requesting allnews.xml.
			if(downloader.isLatest()) {
				InputStream is = downloader.getContent(Constants.CMS_ALLNEWS);
				parserIndexData(is);
				if (newsLists != null && newsLists.size() > 0) {
					RefreshNews(newsLists.get(0), true);
				} else {
					stopLoading();
				}
			} else {
				getIndexHttpClient.get(Constants.CMS_URL + "allnews.xml",
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {

							InputStream is = new ByteArrayInputStream(
									responseBody);
							parserIndexData(is);

							if (newsLists != null && newsLists.size() > 0) {
								RefreshNews(newsLists.get(0), true);
							} else {
								stopLoading();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							stopLoading();
						}
					});
			}
		}
	}

	/**
	 * Topic items open FeatureActivity with that one item. Every other row opens NewsActivity with
	 * all shown items flattened across sections, the channel name, and the tapped item's index in
	 * that flattened list.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Channel.Item ci;
		// The recommend list has no entry in the user's channels, so a RecommendItem supplies the
		// channel name.
		if(isrecommend) {
			ci = new Channel.RecommendItem();
		} else {
			if (isPrintEdtion) {
				ci = channel.getMychannel_p().get(currentChannelItem);
			} else {
				ci = channel.getMychannel_b().get(currentChannelItem);
			}
		}

		Object it = adapter.getItem(position);
		if (it != null && it instanceof NewsItem) {
			NewsItem item = (NewsItem) it;

			// Header rows return a Section here, so only news rows can reach the topic branch.
			if (item.isTopic()) {
				Intent intent = new Intent(getActivity(), FeatureActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("item", (Parcelable) item);
				startActivity(intent);
				return;
			}
		}

		ArrayList<NewsItem> items = adapter.getAllItems();
		Intent intent = new Intent(getActivity(), NewsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("items", items);
		intent.putExtra("channel", ci.name);

		intent.putExtra("index", adapter.getPostionInSection(position));
		startActivity(intent);
	}

	/**
	 * With no more days to fetch, the footer is stopped through a Handler post 10 ms later rather
	 * than inside this callback. Otherwise the next indexed day is requested and appended; at the
	 * last index the footer just stops.
	 */
	@Override
	public void onLoad() {
		if (isrecommend || newsLists == null || newsLists.size() <= 0) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					stopMoreLoad();
				}
			}, 10);
		} else {
			// Advanced before the request; a failed request steps it back in RefreshNews.
			if(currentListIndex < newsLists.size() - 1) {
				currentListIndex++;
				RefreshNews(newsLists.get(currentListIndex), false);
			} else {
				stopMoreLoad();
			}
		}
	}

	/**
	 * Child views of one row_news row, kept in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView thumbnail;
		TextView title;
		TextView detail;
		View features;
	}

	/**
	 * Flattens sections into rows: each section gives one header row followed by its items.
	 * Sections of 2 and 3 items give 7 rows: header at 0, items at 1–2, header at 3, items at 4–6.
	 */
	public class NewsAdapter extends BaseAdapter {
		public final static int TYPE_SECTION_HEADER = 0;
		public final static int TYPE_SECTION_CONTENT = 1;

		private final ArrayList<Section> sections = new ArrayList<Section>();
		private Context mContext;
		private ImageTagFactory tagFactory;
		private boolean enableThumbnail;

		public NewsAdapter(Context context) {
			mContext = context;
			tagFactory = ImageTagFactory.newInstance(context,
					R.drawable.img_thumbnail);
			enableThumbnail = Preferences.getInstance(context)
					.getEnableThumbnail();
		}

		/**
		 * Re-reads the thumbnail preference and redraws the visible rows.
		 */
		public void refresh() {
			enableThumbnail = Preferences.getInstance(getActivity())
					.getEnableThumbnail();
			notifyDataSetChanged();
		}

		/**
		 * Does not notify; every caller calls notifyDataSetChanged itself.
		 */
		public void clear() {
			sections.clear();
		}

		public ArrayList<NewsItem> getAllItems() {
			ArrayList<NewsItem> items = new ArrayList<NewsItem>();
			for (Section s : sections) {
				items.addAll(s.items);
			}
			return items;
		}

		/**
		 * Converts a row position into an index in the getAllItems list by taking one away per
		 * header up to the row's section. With sections of 2 and 3, row 4 goes 3, then 2 and
		 * stops, giving 2, the first item of the second section.
		 */
		public int getPostionInSection(int position) {
			int total = 0;
			int cPostion = position;

			for (Section s : sections) {
				total += (s.items.size() + 1);
				--cPostion;
				if (cPostion < total) {
					break;
				}
			}
			return cPostion;
		}

		public Section getLastSection() {
			return (sections != null && sections.size() > 0) ? sections
					.get(sections.size() - 1) : null;
		}

		/**
		 * Stores the given list itself, not a copy.
		 */
		public void addSection(String title, ArrayList<NewsItem> items) {
			Section s = new Section();
			s.title = title;
			s.items = items;
			sections.add(s);
		}

		/**
		 * 并非所有项都可选中：分组标题行不可选中。
		 *
		 * @return 始终为false
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * 分组标题行不可选中，新闻行可以选中。
		 *
		 * @param position
		 *            数据项在列表中的位置
		 * @return true表示为实际数据项，可以被选中；false表示不是实际数据项，不可以被选中
		 */
		@Override
		public boolean isEnabled(int position) {
			return getItemViewType(position) == TYPE_SECTION_HEADER ? false
					: true;
		}

		/**
		 * Running totals of header plus items mark where each section ends; a position equal to a
		 * total is the next section's header. With sections of 2 and 3, row 3 equals the first
		 * total 3, so it is a header. Positions past every section give -1.
		 */
		@Override
		public int getItemViewType(int position) {
			if(position == 0) {
				return TYPE_SECTION_HEADER;
			}
			
			int total = 0;
			for (Section section : sections) {
				total += section.items.size() + 1;
				if(position < total) {
					return TYPE_SECTION_CONTENT;
				} else if(position == total) {
					return TYPE_SECTION_HEADER;
				}
			}
			return -1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * index is incremented before the check, so at position == total it names the next
		 * section, whose header sits there.
		 */
		@Override
		public Object getItem(int position) {
			if(position == 0) {
				return sections.get(0);
			}
			
			int total = 0;
			int index = 0;
			for (Section section : sections) {
				total += section.items.size() + 1;
				// For a content row the offset within the section is size + position - total; with
				// sections of 2 and 3, row 5 gives 3 + 5 - 7 = 1.
				index++;
				if(position < total) {
					return section.items.get(section.items.size() + position - total);
				} else if(position == total){
					return sections.get(index);
				}
			}

			return null;
		}

		@Override
		public int getCount() {
			int total = 0;
			for (Section section : sections) {
				total += section.items.size() + 1;
			}

			return total;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Header rows are inflated anew each time without reusing convertView. Content rows reuse
		 * convertView with its ViewHolder; since there are two view types, the list only passes
		 * back a content row here.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			int type = getItemViewType(position);
			switch (type) {
			case TYPE_SECTION_HEADER:
				Section sec = (Section) getItem(position);
				// The recommend section has no title and uses the header layout without text.
				if (sec.title == null) {
					v = LayoutInflater.from(mContext).inflate(
							R.layout.row_header_null, null);
				} else {
					v = LayoutInflater.from(mContext).inflate(
							R.layout.row_header, null);
					String dateStr = sec.title;
					SimpleDateFormat df;
					// The date-like title is parsed with one pattern and formatted with another;
					// if parsing fails the raw title is shown.
					try {
						df = new SimpleDateFormat("yyyymmdd");
						Date date = df.parse(dateStr);
						df = new SimpleDateFormat("yyyy-mm-dd");
						dateStr = df.format(date);
					} catch (Exception e) {
						e.printStackTrace();
					}
					((TextView) v.findViewById(R.id.textView))
							.setText(dateStr);
				}
				break;
			case TYPE_SECTION_CONTENT:
				ViewHolder mHolder = null;
				v = convertView;
				if (v == null) {
					v = LayoutInflater.from(mContext).inflate(
							R.layout.row_news, null);
					// Rows are not clickable and children cannot take focus, so taps reach the
					// ListView's onListItemClick.
					v.setClickable(false);
					((ViewGroup) v)
							.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

					mHolder = new ViewHolder();
					mHolder.thumbnail = (ImageView) v
							.findViewById(R.id.news_thumbnail);
					mHolder.title = (TextView) v.findViewById(R.id.news_topic);
					mHolder.detail = (TextView) v.findViewById(R.id.news_desc);
					mHolder.features = v.findViewById(R.id.features);
					v.setTag(mHolder);
				} else {
					mHolder = (ViewHolder) v.getTag();
				}

				NewsItem item = (NewsItem) getItem(position);
				mHolder.title.setText(item.getTitle());
				mHolder.detail.setText(Html.fromHtml(item.getContent()));
				mHolder.features.setVisibility(item.isTopic() ? View.VISIBLE : View.INVISIBLE);

				// A thumbnail already saved under the cache folder's images directory, named by
				// the URL's path and query, is decoded synchronously. Otherwise the shared image
				// loader fetches it, showing img_thumbnail from the tag factory meanwhile.
				if (item.getThumbnail() != null) {
					try {
						URL url = new URL(item.getThumbnail());
						String filename = url.getFile();
						File file = new File(Downloader
								.shareDownloader(getActivity()).getCacheFolder()
								+ File.separator
								+ "images"
								+ File.separator + filename);
						if (file.exists()) {
							mHolder.thumbnail.setVisibility(View.VISIBLE);

							Bitmap myBitmap = BitmapFactory.decodeFile(file
									.getAbsolutePath());
							mHolder.thumbnail.setImageBitmap(myBitmap);
						} else {
							mHolder.thumbnail.setVisibility(View.VISIBLE);
							ImageTag imageTag = tagFactory.build(
									item.getThumbnail(), mContext);
							mHolder.thumbnail.setTag(imageTag);
							GTApplication.getImageManager().getLoader()
									.load(mHolder.thumbnail);
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					// The bitmap is cleared too, so a recycled row does not show the previous
					// item's image.
					mHolder.thumbnail.setVisibility(View.GONE);
					mHolder.thumbnail.setImageBitmap(null);
				}
				break;
			}

			return v;
		}

	}

	/**
	 * title is the day's date string, or null for the recommend list; items is the list handed to
	 * addSection.
	 */
	private class Section {
		public String title;
		public ArrayList<NewsItem> items;
	}
}
