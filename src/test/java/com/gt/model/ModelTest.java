/*
 * Robolectric tests of the model classes, run after Server.start. They cover channel choices saved
 * to disk and read back, and the Yahoo city, market and place lookups. The asynchronous lookups
 * report through listeners that append to a list, and Server.await is given the condition "list
 * not empty" before anything is checked. The expected names and numbers are those of the served
 * data.
 */
package com.gt.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.gt.Server;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
	@Before
	public void setUp() throws Exception {
		Server.start();
	}

	@Test
	public void channelChoiceSavedByOneChannelIsReadBackByANewOne() {
		Channel channel = new Channel();
		ArrayList<Channel.Item> mine = new ArrayList<Channel.Item>();
		// Breaking-news items 2 and 0 are saved in that order, so the order kept is the chosen
		// one; read back they give business, then china.
		mine.add(channel.getBreakingNews().get(2));
		mine.add(channel.getBreakingNews().get(0));
		channel.setMychannel_b(mine);
		channel.saveChannelToDisk();

		// A new Channel must load the saved choice when it is built. The printed-edition choice
		// was never set, and its size is expected to equal the full printed edition.
		Channel read = new Channel();
		assertEquals("business", read.getMychannel_b().get(0).cid);
		assertEquals("china", read.getMychannel_b().get(1).cid);
		assertEquals(2, read.getMychannel_b().size());
		assertEquals(channel.getPrintedition().size(), read.getMychannel_p().size());
	}

	@Test
	public void yahooCityRefreshGivesTheConditionThenTheForecastDays() throws Exception {
		YahooCity city = new YahooCity();
		city.woeid = "2151849";
		final List<ArrayList<WeatherInfo>> got = new ArrayList<ArrayList<WeatherInfo>>();
		city.setListener(new YahooCity.YahooCityListener() {
			public void onRefresh(ArrayList<WeatherInfo> weatherInfos) {
				got.add(weatherInfos);
			}
		});
		// refresh answers through the listener, and only the first call it records is checked.
		city.refresh();
		Server.await(() -> !got.isEmpty());

		ArrayList<WeatherInfo> infos = got.get(0);
		// There are four entries. Index 0 is the current condition: code 11, 12 degrees, Showers.
		// The forecast days follow; index 2 has code 28, high 16 and low 10.
		assertEquals(4, infos.size());
		assertEquals(11, infos.get(0).getCode());
		assertEquals(12f, infos.get(0).getCurrent(), 0);
		assertEquals("Showers", infos.get(0).getText());
		assertEquals(28, infos.get(2).getCode());
		assertEquals(16f, infos.get(2).getHight(), 0);
		assertEquals(10f, infos.get(2).getLow(), 0);
	}

	@Test
	public void yahooMarketGivesOneStockASymbolWithItsSign() throws Exception {
		YahooMarket market = new YahooMarket();
		final List<ArrayList<YahooStock>> got = new ArrayList<ArrayList<YahooStock>>();
		market.setListner(new YahooMarket.OnMarketListner() {
			public void onReceiveStock(ArrayList<YahooStock> items) {
				got.add(items);
			}
		});
		// Each symbol is echoed exactly as given, including the lowercase suffix of the first one.
		market.getStock("000001.ss", "399003.SZ");
		Server.await(() -> !got.isEmpty());

		assertEquals(2, got.get(0).size());
		assertEquals("000001.ss", got.get(0).get(0).stockId);
		assertEquals("3250.12", got.get(0).get(0).currentValue);
		assertEquals("+12.34", got.get(0).get(0).offsetValue);
		assertEquals("-0.49%", got.get(0).get(1).offsetPercent);
	}

	@Test
	public void queryCityReturnsTheMatchingPlacesAndNullWhenUnreachable() throws Exception {
		ArrayList<YahooCity> cities = new YahooWeather().queryCity("Shen");
		assertEquals(1, cities.size());
		assertEquals("2161853", cities.get(0).woeid);
		assertEquals("Shenyang Liaoning China", cities.get(0).fullname);
		// The short text "sh" matches two places.
		assertEquals(2, new YahooWeather().queryCity("sh").size());

		// Once the server is stopped, queryCity returns null rather than an empty list.
		Server.stop();
		assertNull(new YahooWeather().queryCity("Shen"));
	}
}
