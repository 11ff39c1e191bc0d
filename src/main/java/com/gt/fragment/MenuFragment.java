/*
 * Drives a side menu built as a list of eight fixed rows. Each row's view is chosen by its
 * position, and each tap is forwarded to an optional MenuListener. The fragment also feeds a stock
 * index and a weather summary into the widget row, and shows offline-download progress in a pie on
 * the download row through the shared Downloader. The market and city callbacks fill the stocks
 * and weathers fields, which the widget buttons hand to the listener. onActivityCreated must run
 * first, since refresh and onDestroy use the objects it creates.
 */
package com.gt.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gt.dialog.WeatherDialogFragment;
import com.gt.globaltimes.R;
import com.gt.model.GTUser;
import com.gt.model.Preferences;
import com.gt.model.WeatherInfo;
import com.gt.model.YahooCity;
import com.gt.model.YahooMarket;
import com.gt.model.YahooStock;
import com.gt.utility.Downloader;
import com.gt.utility.Helper;
import com.gt.view.ProgressPieView;

import java.util.ArrayList;

public class MenuFragment extends ListFragment {
	private YahooMarket yahooMarket;
	/**
	 * Last non-empty stock list received. It is null until the first result and is passed as is to
	 * onStockClick.
	 */
	private ArrayList<YahooStock> stocks;
	/**
	 * Replaced on every weather refresh, even with null or short lists, and passed as is to
	 * onWeatherClick.
	 */
	private ArrayList<WeatherInfo> weathers;
	private YahooCity yahooCity;
	/**
	 * Null until row 4 is first built in getView. The download callbacks use it without a null
	 * check.
	 */
	private ProgressPieView mProgressPieViewCode;
	/**
	 * May be null; every click handler checks it before calling.
	 */
	private MenuListener menuListener;

	public void setMenuListener(MenuListener listener) {
		this.menuListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_menu, null);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The added strings only set the row count. getView ignores item text and picks a layout
		// by position, so these eight adds must match switch cases 0 to 7.
		MenuAdapter adapter = new MenuAdapter(getActivity());

		adapter.add("Login");
		adapter.add("Channel");
		adapter.add("Search");
		adapter.add("Favorites");
		adapter.add("Download");
		adapter.add("Photo");
		adapter.add("Setting");
		adapter.add("Widget");

		this.setListAdapter(adapter);

		yahooMarket = new YahooMarket();
		yahooMarket.setListner(new YahooMarket.OnMarketListner() {

			@Override
			public void onReceiveStock(ArrayList<YahooStock> stocks) {
				// Empty or null results are ignored, so the previously shown stock and the stocks
				// field stay as they were.
				if (stocks != null && stocks.size() > 0) {
					MenuFragment.this.stocks = stocks;
					YahooStock ys = MenuFragment.this.stocks.get(0);
					TextView stockText = (TextView) getActivity().findViewById(R.id.txt_stock);
					TextView percentText = (TextView) getActivity().findViewById(R.id.txt_percent);
					// These views belong to the widget row. They are found through the activity
					// and are absent until that row has been inflated, hence the check.
					if (stockText != null && percentText != null) {
						stockText.setText(ys.currentValue);
						percentText.setText(ys.offsetPercent);
						ImageView stockImage = (ImageView) getActivity().findViewById(R.id.img_stock);
						// Direction comes only from a minus sign in the text. For example, "-1.2%"
						// shows stock_down and "0.5%" shows stock_up.
						if (ys.offsetPercent.contains("-")) {
							stockImage.setImageResource(R.drawable.stock_down);
						} else {
							stockImage.setImageResource(R.drawable.stock_up);
						}
					}
				}
			}
		});

		yahooCity = Preferences.getInstance(getActivity()).getLocation();
		yahooCity.setListener(new YahooCity.YahooCityListener() {

			@Override
			public void onRefresh(ArrayList<WeatherInfo> weatherInfos) {
				MenuFragment.this.weathers = weatherInfos;

				TextView w = (TextView) getActivity().findViewById(R.id.txt_weather);
				TextView d = (TextView) getActivity().findViewById(R.id.txt_degree);
				if (w != null && d != null) {
					// Needs at least two entries. Entry 1 supplies the text and range, and entry 0
					// the icon. A low of 12.4 and a high of 20.6 format as "12 ~ 21".
					if (MenuFragment.this.weathers != null && MenuFragment.this.weathers.size() > 1) {
						WeatherInfo info = MenuFragment.this.weathers.get(1);
						w.setText(info.getText());
						d.setText(String.format("%.0f ~ %.0f", info.getLow(), info.getHight()));

						WeatherInfo current = MenuFragment.this.weathers.get(0);
						// The condition code picks a row of WeatherDialogFragment.imgs, and column
						// 1 of that row is the icon shown here. Codes at or past the table length
						// leave the icon unchanged.
						if (current.getCode() < WeatherDialogFragment.imgs.length) {
							((ImageView) getActivity().findViewById(R.id.img_weather)).setImageResource(WeatherDialogFragment.imgs[current.getCode()][1]);
						}

					}
				}
			}
		});
		// Must come after both listeners are set and both objects exist, because refresh calls
		// yahooMarket and yahooCity directly.
		refresh();

		// The Downloader is shared, so this fragment's listener replaces any earlier one until
		// onDestroy clears it.
		Downloader.shareDownloader(getActivity()).setListener(new Downloader.DownloadListener() {

			@Override
			public void onStart(final int total) {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				// A positive total asks the user to confirm a download of that many items. Zero or
				// less only reports completion.
				if (total > 0) {
					alert.setMessage(String.format(getString(R.string.alertdownload), total));
					alert.setCancelable(false);
					alert.setPositiveButton("Download", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Starts caching, then resets the pie to 0 of total and shows it on
							// the UI thread.
							Downloader.shareDownloader(getActivity()).cacheContent();

							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mProgressPieViewCode.setProgress(0);
									mProgressPieViewCode.setMax(total > 0 ? total : 100);
									mProgressPieViewCode.setVisibility(View.VISIBLE);
								}
							});
						}
					});

					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Declining stops the cache, and the pie stays hidden.
							Downloader.shareDownloader(getActivity()).stopCache();
						}
					});
				} else {
					alert.setMessage(R.string.complete);
					alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Downloader.shareDownloader(getActivity()).stopCache();
						}
					});
				}
				alert.show();
			}

			@Override
			public void onFinish() {
				// The pie animates to full. Once it reports completion, it hides itself.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressPieViewCode.animateProgressFill();
						mProgressPieViewCode.setOnProgressListener(new ProgressPieView.OnProgressListener() {

							@Override
							public void onProgressCompleted() {
								mProgressPieViewCode.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onProgressChanged(int progress, int max) {

							}
						});
					}
				});
			}

			@Override
			public void onFail() {
				mProgressPieViewCode.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onProgress(final int current) {
				// Posted to the UI thread. current is measured against the max set when the user
				// confirmed the download.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressPieViewCode.setProgress(current);
					}
				});
			}
		});
	}

	/**
	 * Shows the logged-in user's name, or a prompt when no user is stored. The label lives in row
	 * 0, so nothing changes until that row is inflated.
	 */
	public void refreshLogin() {
		GTUser user = Preferences.getInstance(getActivity()).getLoginUser();
		TextView tv = (TextView) getListView().findViewById(R.id.loginuser);
		if (tv != null) {
			if (user != null) {
				tv.setText(user.username);
			} else {
				tv.setText(R.string.logindesc);
			}
		}
	}

	/**
	 * Re-applies the weather and market visibility settings to the widget buttons. It then
	 * restarts the stock request, refreshes the weather, updates the login label and replays the
	 * pie fill if the pie exists.
	 */
	public void refresh() {
		View weather = getActivity().findViewById(R.id.btn_weather);
		if (weather != null) {
			weather.setVisibility(Preferences.getInstance(getActivity()).getEnableWeather() ? View.VISIBLE : View.INVISIBLE);
		}
		View stock = getActivity().findViewById(R.id.btn_stock);
		if (stock != null) {
			stock.setVisibility(Preferences.getInstance(getActivity()).getEnableMarket() ? View.VISIBLE : View.INVISIBLE);
		}

		// Any request still pending is cancelled before the new one is started.
		yahooMarket.cancle();
		yahooMarket.getStock("000001.ss", "000003.SS", "399001.SZ", "399003.SZ", "000300.SS");

		yahooCity.refresh();
		this.refreshLogin();
		if (mProgressPieViewCode != null)
			mProgressPieViewCode.animateProgressFill();
	}

	/**
	 * Builds the shared icon-and-label row layout used for positions 2 to 6.
	 */
	private View getButtonView(int src, String text) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.menu_list_button, null);
		((ImageView) view.findViewById(R.id.imageView))
				.setImageDrawable(getActivity().getResources().getDrawable(src));
		((TextView) view.findViewById(R.id.textView)).setText(text);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The listeners are cleared before cancelling, so no late callback reaches a fragment
		// whose activity is gone. The shared Downloader outlives the fragment, so its listener goes
		// too.
		yahooMarket.setListner(null);
		yahooCity.setListener(null);
		Downloader.shareDownloader(getActivity()).setListener(null);
		yahooMarket.cancle();
		yahooCity.cancle();
	}


	/**
	 * Resource id 0 is passed because getView inflates every row itself. convertView is never
	 * reused, so each call builds a fresh view.
	 */
	public class MenuAdapter extends ArrayAdapter {

		public MenuAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// Any position outside 0 to 7 falls through and returns null.
			switch (position) {
				case 0: {
					view = LayoutInflater.from(getContext()).inflate(R.layout.menu_list_login, null);
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							if (menuListener != null) {
								menuListener.onLoginClick();
							}
						}
					});
				}
				break;
				case 1: {
					view = LayoutInflater.from(getContext()).inflate(R.layout.menu_list_channel, null);
					// Kept final so both button handlers can toggle the indicators inside this
					// row.
					final View v = view;
					view.findViewById(R.id.btn_breaking)
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									// Breaking news marks its own indicator and hides the print
									// one, and the print button does the reverse.
									v.findViewById(R.id.img_breaking).setVisibility(View.VISIBLE);
									v.findViewById(R.id.img_print).setVisibility(View.INVISIBLE);
									if (menuListener != null) {
										menuListener.onBreakingNewClick();
									}
								}
							});
					view.findViewById(R.id.btn_print)
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									v.findViewById(R.id.img_print).setVisibility(View.VISIBLE);
									v.findViewById(R.id.img_breaking).setVisibility(View.INVISIBLE);
									if (menuListener != null) {
										menuListener.onPrintEditonClick();
									}
								}
							});
				}

				break;
				case 2: {
					view = getButtonView(R.drawable.menu_search, getString(R.string.search));
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							if (menuListener != null) {
								menuListener.onSearchClick();
							}
						}
					});
				}
				break;
				case 3: {
					view = getButtonView(R.drawable.menu_favor, getString(R.string.favorites));
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							if (menuListener != null) {
								menuListener.onFavorClick();
							}
						}
					});
				}
				break;
				case 4: {
					// Cast to ViewGroup so the progress pie can be added as a child of the row.
					ViewGroup group = (ViewGroup) getButtonView(R.drawable.menu_download, getString(R.string.offline));
					view = group;
					// The pie is made once and moved into each rebuild of this row, so a running
					// download keeps showing its progress.
					if (mProgressPieViewCode != null) {
						((ViewGroup) mProgressPieViewCode.getParent()).removeView(mProgressPieViewCode);
					} else {
						// On the first build, the pie is a 24dp square held to the right edge and
						// centred vertically. It stays hidden until a download is confirmed.
						mProgressPieViewCode = new ProgressPieView(group.getContext());
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Helper.dip2px(
								getActivity(), 24), Helper.dip2px(getActivity(), 24));
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
						layoutParams.rightMargin = Helper.dip2px(getActivity(), 4);
						mProgressPieViewCode.setLayoutParams(layoutParams);
						mProgressPieViewCode.setBackgroundColor(getResources().getColor(R.color.menu_background_color));
						mProgressPieViewCode.setProgressColor(getResources().getColor(R.color.nav_bg_color));
						mProgressPieViewCode.setStrokeColor(getResources().getColor(R.color.menu_button_diviver_color));
						mProgressPieViewCode.setStrokeWidth(1);
						mProgressPieViewCode.setStartAngle(720);
						mProgressPieViewCode.setProgressFillType(0);
						mProgressPieViewCode.setVisibility(View.INVISIBLE);
					}
					group.addView(mProgressPieViewCode);
					group.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							if (menuListener != null) {
								menuListener.onDownloadClick();
							}
						}
					});
				}
				break;
				case 5: {
					view = getButtonView(R.drawable.menu_photo, getString(R.string.snapshot));
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							if (menuListener != null) {
								menuListener.onPhotoClick();
							}
						}
					});
				}
				break;
				case 6: {
					view = getButtonView(R.drawable.menu_settings, getString(R.string.settings));
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							if (menuListener != null) {
								menuListener.onSettingClick();
							}
						}
					});
				}
				break;
				case 7: {
					view = LayoutInflater.from(getContext()).inflate(R.layout.menu_list_widget, null);
					// Hands over whatever weather list is current, which may be null or short if
					// no refresh has arrived yet.
					view.findViewById(R.id.btn_weather).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							if (menuListener != null) {
								menuListener.onWeatherClick(weathers);
							}
						}
					});
					// Likewise passes the current stocks, which are null until a non-empty result
					// arrives.
					view.findViewById(R.id.btn_stock).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							if (menuListener != null) {
								menuListener.onStockClick(stocks);
							}
						}
					});
				}
				break;
			}

			return view;
		}

	}

	/**
	 * Receives a tap from each menu row. The weather and stock callbacks carry the latest data
	 * this fragment holds.
	 */
	public interface MenuListener {
		public void onBreakingNewClick();

		public void onPrintEditonClick();

		public void onSearchClick();

		public void onFavorClick();

		public void onSettingClick();

		public void onWeatherClick(ArrayList<WeatherInfo> weathers);

		public void onStockClick(ArrayList<YahooStock> stocks);

		public void onLoginClick();

		public void onPhotoClick();

		public void onDownloadClick();
	}
}
