/*
 * Wraps one private SharedPreferences file holding the settings, the logged-in user, the chosen
 * weather city and the saved articles as a JSON array string. getInstance hands out one shared
 * instance per application context. Each setter commits at once, and the location object is kept
 * and updated in place so that everyone holding it sees the new city.
 */
package com.gt.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's settings, the logged-in user and the saved articles, kept in SharedPreferences.
 */
public class Preferences {

	/**
	 * Replaced when a different application context is passed in, so the instance kept wraps the
	 * current one.
	 */
	private static Preferences instance;

	private final Context context;
	private final SharedPreferences sp;
	// one location for the application, so that its holders fetch the weather of the chosen city
	private final YahooCity location = new YahooCity();

	private Preferences(Context context) {
		this.context = context;
		sp = context.getSharedPreferences("gt_preferences", Context.MODE_PRIVATE);
		// These defaults hold until setLocation saves a city.
		location.woeid = sp.getString("woeid", "2151330");
		location.name = sp.getString("cityname", "Beijing");
		location.fullname = sp.getString("cityfullname", "Beijing China");
	}

	public static Preferences getInstance(Context context) {
		// Only the application context is kept, so the singleton never holds an activity.
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app)
			instance = new Preferences(app);
		return instance;
	}

	public GTUser getLoginUser() {
		// The user counts as logged in exactly when a userid is stored.
		if (!sp.contains("userid"))
			return null;
		GTUser user = new GTUser();
		user.userid = sp.getString("userid", null);
		user.username = sp.getString("username", null);
		return user;
	}

	public void setLoginUser(GTUser user) {
		sp.edit().putString("userid", user.userid).putString("username", user.username).commit();
	}

	public int getFontSize() {
		// The default 1 is the second of the four sizes that the reader maps to a zoom.
		return sp.getInt("fontsize", 1);
	}

	public void setFontSize(int size) {
		sp.edit().putInt("fontsize", size).commit();
	}

	public boolean getEnablePush() {
		return sp.getBoolean("push", true);
	}

	public void setEnablePush(boolean enable) {
		sp.edit().putBoolean("push", enable).commit();
	}

	public YahooCity getLocation() {
		return location;
	}

	public void setLocation(YahooCity city) {
		// The fields are copied into the kept object instead of replacing it.
		location.woeid = city.woeid;
		location.name = city.name;
		location.fullname = city.fullname;
		sp.edit().putString("woeid", city.woeid).putString("cityname", city.name)
				.putString("cityfullname", city.fullname).commit();
	}

	public boolean getEnableWeather() {
		return sp.getBoolean("weather", true);
	}

	public void setEnableWeather(boolean enable) {
		sp.edit().putBoolean("weather", enable).commit();
	}

	public boolean getEnableMarket() {
		return sp.getBoolean("market", true);
	}

	public void setEnableMarket(boolean enable) {
		sp.edit().putBoolean("market", enable).commit();
	}

	public boolean getEnableThumbnail() {
		return sp.getBoolean("thumbnail", true);
	}

	public void setEnableThumbnail(boolean enable) {
		sp.edit().putBoolean("thumbnail", enable).commit();
	}

	/**
	 * The saved articles, newest first.
	 */
	public ArrayList<NewsItem> getFavorites() {
		ArrayList<NewsItem> items = new ArrayList<NewsItem>();
		try {
			// A missing key reads as an empty array; a malformed string stops the parsing and
			// keeps the items read so far.
			JSONArray array = new JSONArray(sp.getString("favorites", "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject jo = array.getJSONObject(i);
				NewsItem item = new NewsItem();
				item.setTitle(jo.optString("title", null));
				item.setContent(jo.optString("content", null));
				item.setUrl(jo.optString("url", null));
				item.setDisqusID(jo.optString("id", null));
				item.setThumbnail(jo.optString("thumbnail", null));
				items.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}

	public void addFavorite(NewsItem item) {
		JSONArray array = new JSONArray();
		try {
			array.put(toJson(item));
			for (NewsItem saved : getFavorites()) {
				// The new item goes first and any older copy with the same url is dropped, so
				// saving again moves an article to the front; saved entries without a url are not
				// kept.
				if (saved.getUrl() != null && !saved.getUrl().equals(item.getUrl()))
					array.put(toJson(saved));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sp.edit().putString("favorites", array.toString()).commit();
	}

	private JSONObject toJson(NewsItem item) throws JSONException {
		// The disqusID is stored under "id", the key getFavorites reads it back from; topic is not
		// stored.
		return new JSONObject().put("title", item.getTitle()).put("content", item.getContent())
				.put("url", item.getUrl()).put("id", item.getDisqusID())
				.put("thumbnail", item.getThumbnail());
	}
}
