package com.gt.model;

/**
 * Every server address of the app. The system property "gt.server" (for example
 * http://127.0.0.1:8080) re-points the scheme and host of all of them at another server.
 */
public class Constants {

	/**
	 * Only the scheme and host are replaced, so the path after the host is kept.
	 */
	private static String at(String url) {
		String server = System.getProperty("gt.server");
		return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
	}

	public static final String APP_API = at("https://203.0.113.10/app_api/");

	public static final String CMS_URL = at("http://203.0.113.10/cms/");

	/**
	 * Relative, so it never passes through at.
	 */
	public static final String CMS_ALLNEWS = "allnews.xml";

	/**
	 * Built from APP_API, so it follows gt.server too; APP_API must be declared above it to be set
	 * first.
	 */
	public static final String CMS_RECOMMEND_NEWS = APP_API + "recommend.php";

	public static final String SEARCH_API = at("http://search.newsportal.example/SearchApi");

	public static final String YAHOO_YQL = at("http://query.yahooapis.com/v1/public/yql");

	public static final String YAHOO_WEATHER = at("http://weather.yahooapis.com/forecastrss");

	public static final String YAHOO_QUOTES = at("http://download.finance.yahoo.com/d/quotes.csv");
}
