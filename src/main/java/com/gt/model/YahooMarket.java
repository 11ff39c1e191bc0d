/*
 * Requests quotes for the given symbols on one lazily created async HTTP client, turns the
 * comma-separated reply into a list of YahooStock objects and hands the whole list to the
 * listener. The listener is read only when the reply arrives, so it must be set by then to receive
 * anything. cancle stops every pending request on that shared client.
 */
package com.gt.model;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;

/**
 * Fetches quotes from Yahoo's quotes CSV, fields s, l1, c1, p2: symbol, last, change, percent.
 */
public class YahooMarket {

	public interface OnMarketListner {
		void onReceiveStock(ArrayList<YahooStock> items);
	}

	private OnMarketListner listner;
	private AsyncHttpClient client;

	public void setListner(OnMarketListner listner) {
		this.listner = listner;
	}

	public void getStock(String... symbols) {
		if (client == null)
			client = new AsyncHttpClient();
		// Joins the symbols with commas and no trailing comma, so getStock("AAA", "BBB") sends
		// "AAA,BBB".
		StringBuilder s = new StringBuilder();
		for (String symbol : symbols) {
			if (s.length() > 0)
				s.append(",");
			s.append(symbol);
		}
		client.get(Constants.YAHOO_QUOTES + "?s=" + s + "&f=sl1c1p2", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				ArrayList<YahooStock> stocks = new ArrayList<YahooStock>();
				for (String line : new String(responseBody).split("\r?\n")) {
					// Quotes are removed before splitting, so a line such as
					// "AAA",1.5,+0.2,"+1.3%" gives four fields; a line with fewer, such as a blank
					// one, is skipped.
					String[] fields = line.replace("\"", "").split(",");
					if (fields.length < 4)
						continue;
					YahooStock stock = new YahooStock();
					stock.stockId = fields[0];
					stock.currentValue = fields[1];
					stock.offsetValue = fields[2];
					stock.offsetPercent = fields[3];
					stocks.add(stock);
				}
				if (listner != null)
					listner.onReceiveStock(stocks);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
	}

	public void cancle() {
		if (client != null)
			client.cancelAllRequests(true);
	}
}
