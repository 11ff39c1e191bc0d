/*
 * Robolectric tests of the weather and stock dialog fragments. Each dialog is shown on a bare
 * FragmentActivity and gets its list as a parcelable array list in its arguments. Its views are
 * read only after the main looper is idled, so the fragment transaction has run. WeatherInfo
 * values are built by writing fields into a Parcel and letting the CREATOR read them back. Icons
 * and backgrounds are checked through the drawable resource id Robolectric recorded, not by
 * pixels.
 */
package com.gt.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gt.globaltimes.R;
import com.gt.model.WeatherInfo;
import com.gt.model.YahooStock;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	/**
	 * The write order must match the order WeatherInfo's CREATOR reads: date, code, text, current,
	 * high, low. setDataPosition(0) rewinds the parcel before reading. The text is made from the
	 * code, e.g. code 47 gives "text 47".
	 */
	private static WeatherInfo info(String date, int code, float current, float high, float low) {
		Parcel p = Parcel.obtain();
		p.writeString(date);
		p.writeInt(code);
		p.writeString("text " + code);
		p.writeFloat(current);
		p.writeFloat(high);
		p.writeFloat(low);
		p.setDataPosition(0);
		return WeatherInfo.CREATOR.createFromParcel(p);
	}

	/**
	 * Returns the resource id that the ImageView's drawable was created from.
	 */
	private static int icon(FragmentActivity activity, WeatherDialogFragment dialog, int id) {
		ImageView view = (ImageView) dialog.getDialog().findViewById(id);
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static String text(WeatherDialogFragment dialog, int id) {
		return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void weatherShowsEachDaysIconByCodeAndRoundedTemperatures() {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		ArrayList<WeatherInfo> infos = new ArrayList<WeatherInfo>();
		// The first entry feeds the current condition and the later ones the forecast days. Per
		// the asserts below, code 47 maps to a023, 1 to a015 and 32 to a001.
		infos.add(info("Sat, 12 Dec 2026", 47, 21.6f, 0, 0));
		infos.add(info("Sat 12 Dec 2026", 1, 0, 24.4f, 15.5f));
		infos.add(info("Sun 13 Dec 2026", 32, 0, -0.4f, -5.6f));
		WeatherDialogFragment dialog = new WeatherDialogFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("infos", infos);
		dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), "weather");
		ShadowLooper.idleMainLooper();

		assertEquals(R.drawable.a023, icon(activity, dialog, R.id.weather_icon));
		assertEquals(R.drawable.a015, icon(activity, dialog, R.id.day1_icon));
		assertEquals(R.drawable.a001, icon(activity, dialog, R.id.day2_icon));
		// Temperatures are rounded: 21.6 gives 22, 24.4 gives 24, 15.5 gives 16 and -5.6 gives -6,
		// while -0.4 gives "-0", so the sign of a negative value that rounds to zero is kept.
		assertEquals("22℃", text(dialog, R.id.weather_tmp));
		assertEquals("24℃", text(dialog, R.id.day1_high));
		assertEquals("16℃", text(dialog, R.id.day1_low));
		assertEquals("-0℃", text(dialog, R.id.day2_high));
		assertEquals("-6℃", text(dialog, R.id.day2_low));
		// The title joins the city name with the first entry's date string as given.
		assertEquals("Beijing, Sat, 12 Dec 2026", text(dialog, R.id.weather_title));
	}

	/**
	 * offsetPercent reuses the offset and its sign, e.g. "-1.00" gives "-1.00%".
	 */
	private static YahooStock stock(String id, String offset) {
		YahooStock s = new YahooStock();
		s.stockId = id;
		s.currentValue = "100.00";
		s.offsetValue = offset;
		s.offsetPercent = offset + "%";
		return s;
	}

	@Test
	public void stockColoursUpAndDownRowsApart() {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		ArrayList<YahooStock> stocks = new ArrayList<YahooStock>();
		stocks.add(stock("UP", "+1.00"));
		stocks.add(stock("DOWN", "-1.00"));
		StockDialogFragment dialog = new StockDialogFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("stocks", stocks);
		dialog.setArguments(args);
		// This fragment is shown through the platform fragment manager, while the weather one uses
		// the support manager.
		dialog.show(activity.getFragmentManager(), "stock");
		ShadowLooper.idleMainLooper();

		ListView list = (ListView) dialog.getDialog().findViewById(R.id.listView);
		TextView up = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.T3);
		TextView down = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.T3);
		// The row background is picked by the sign of the offset: "+1.00" gets sk_up and "-1.00"
		// gets sk_down.
		assertEquals(R.drawable.sk_up, shadowOf(up.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.sk_down, shadowOf(down.getBackground()).getCreatedFromResId());
		// The second column joins the current value and the offset, e.g. 100.00 and -1.00 give
		// "100.00(-1.00)".
		assertEquals("100.00(-1.00)", ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.T2)).getText().toString());
	}
}
