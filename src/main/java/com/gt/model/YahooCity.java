/*
 * Describes a place by its woeid and names, and fetches its weather from the weather RSS service
 * in Celsius. refresh sends the request, parse turns the reply into WeatherInfo entries, and the
 * listener set beforehand receives them; failures of any kind produce no callback.
 */
package com.gt.model;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A place, and the weather of it fetched from Yahoo's weather RSS (in Celsius).
 */
public class YahooCity {
	public String woeid;
	public String name;
	public String fullname;

	/**
	 * Set this before refresh; a reply that arrives while it is null is dropped.
	 */
	private YahooCityListener listener;
	/**
	 * Created on the first refresh and kept, so cancle can stop its requests.
	 */
	private AsyncHttpClient client;

	public interface YahooCityListener {
		void onRefresh(ArrayList<WeatherInfo> weatherInfos);
	}

	public void setListener(YahooCityListener listener) {
		this.listener = listener;
	}

	/**
	 * Fetches the weather of woeid; the listener gets the current conditions at index 0, then the
	 * forecast days.
	 */
	public void refresh() {
		if (client == null)
			client = new AsyncHttpClient();
		// u=c asks for temperatures in Celsius.
		client.get(Constants.YAHOO_WEATHER + "?w=" + woeid + "&u=c", new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				ArrayList<WeatherInfo> infos = parse(responseBody);
				if (listener != null && infos != null)
					listener.onRefresh(infos);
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

	private ArrayList<WeatherInfo> parse(byte[] body) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(body));
			ArrayList<WeatherInfo> infos = new ArrayList<WeatherInfo>();
			// The parser is not namespace aware, so the prefixed tag name is matched as written; a
			// missing condition makes item(0) null and the whole parse returns null.
			Element condition = (Element) doc.getElementsByTagName("yweather:condition").item(0);
			WeatherInfo now = new WeatherInfo();
			now.date = condition.getAttribute("date");
			now.code = Integer.parseInt(condition.getAttribute("code"));
			now.text = condition.getAttribute("text");
			now.current = Float.parseFloat(condition.getAttribute("temp"));
			infos.add(now);
			NodeList days = doc.getElementsByTagName("yweather:forecast");
			for (int i = 0; i < days.getLength(); i++) {
				Element day = (Element) days.item(i);
				WeatherInfo info = new WeatherInfo();
				info.date = day.getAttribute("day") + " " + day.getAttribute("date");
				info.code = Integer.parseInt(day.getAttribute("code"));
				info.text = day.getAttribute("text");
				info.high = Float.parseFloat(day.getAttribute("high"));
				info.low = Float.parseFloat(day.getAttribute("low"));
				infos.add(info);
			}
			return infos;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
