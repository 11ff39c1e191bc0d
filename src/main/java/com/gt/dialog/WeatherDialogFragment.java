/*
 * Shows a title-less dialog with today's weather and a two-day forecast, taken from the "infos"
 * list passed in its arguments. onCreateView binds every label and icon, then refreshCity fills
 * them: entry 0 gives the current temperature, the condition and the title with the saved city
 * name, and entries 1 and 2 give each forecast day's date, high, low, text and icon. Icons are
 * looked up in imgs by weather code. Without the list the views keep what the layout sets.
 */
package com.gt.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gt.globaltimes.R;
import com.gt.model.Preferences;
import com.gt.model.WeatherInfo;

import java.util.ArrayList;

public class WeatherDialogFragment extends DialogFragment {
	/**
	 * Each row is {code, drawable}, and lookups index by code, so row i holds code i.
	 */
	public static final int[][] imgs = new int[][] {
			// weather code, icon
			new int[] { 0, R.drawable.a023 },
			new int[] { 1, R.drawable.a015 }, new int[] { 2, R.drawable.a023 },
			new int[] { 3, R.drawable.a006 }, new int[] { 4, R.drawable.a006 },
			new int[] { 5, R.drawable.a007 }, new int[] { 6, R.drawable.a007 },
			new int[] { 7, R.drawable.a010 }, new int[] { 8, R.drawable.a008 },
			new int[] { 9, R.drawable.a009 },
			new int[] { 10, R.drawable.a019 },
			new int[] { 11, R.drawable.a004 },
			new int[] { 12, R.drawable.a004 },
			new int[] { 13, R.drawable.a013 },
			new int[] { 14, R.drawable.a013 },
			new int[] { 15, R.drawable.a013 },
			new int[] { 16, R.drawable.a019 },
			new int[] { 17, R.drawable.a019 },
			new int[] { 18, R.drawable.a019 },
			new int[] { 19, R.drawable.a020 },
			new int[] { 20, R.drawable.a021 },
			new int[] { 21, R.drawable.a018 },
			new int[] { 22, R.drawable.a018 },
			new int[] { 23, R.drawable.a003 },
			new int[] { 24, R.drawable.a003 },
			new int[] { 25, R.drawable.a003 },
			new int[] { 26, R.drawable.a003 },
			new int[] { 27, R.drawable.a002 },
			new int[] { 28, R.drawable.a002 },
			new int[] { 29, R.drawable.a002 },
			new int[] { 30, R.drawable.a002 },
			new int[] { 31, R.drawable.a001 },
			new int[] { 32, R.drawable.a001 },
			new int[] { 33, R.drawable.a001 },
			new int[] { 34, R.drawable.a001 },
			new int[] { 35, R.drawable.a006 },
			new int[] { 36, R.drawable.a001 },
			new int[] { 37, R.drawable.a022 },
			new int[] { 38, R.drawable.a012 },
			new int[] { 39, R.drawable.a012 },
			new int[] { 40, R.drawable.a004 },
			new int[] { 41, R.drawable.a016 },
			new int[] { 42, R.drawable.a015 },
			new int[] { 43, R.drawable.a016 },
			new int[] { 44, R.drawable.a002 },
			new int[] { 45, R.drawable.a005 },
			new int[] { 46, R.drawable.a013 },
			new int[] { 47, R.drawable.a023 } };

	private TextView title;

	private TextView temperature;
	private TextView condition;

	private TextView day1;
	private TextView day1high;
	private TextView day1low;

	private TextView day2;
	private TextView day2high;
	private TextView day2low;

	private ImageView day1icon;
	private ImageView day2icon;
	private ImageView icon;

	private TextView day2text;
	private TextView day1text;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// Clears the window background so only the inflated layout is drawn.
		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		View view = inflater.inflate(R.layout.dialog_weather, null);

		title = (TextView) view.findViewById(R.id.weather_title);
		temperature = (TextView)view.findViewById(R.id.weather_tmp);
		condition = (TextView)view.findViewById(R.id.weather_condition);
		day1 = (TextView)view.findViewById(R.id.day1);
		day2 = (TextView)view.findViewById(R.id.day2);
		day1text = (TextView)view.findViewById(R.id.day1_text);
		day2text = (TextView)view.findViewById(R.id.day2_text);
		day1high = (TextView)view.findViewById(R.id.day1_high);
		day1low = (TextView)view.findViewById(R.id.day1_low);
		day2high = (TextView)view.findViewById(R.id.day2_high);
		day2low = (TextView)view.findViewById(R.id.day2_low);
		day1icon = (ImageView)view.findViewById(R.id.day1_icon);
		day2icon = (ImageView)view.findViewById(R.id.day2_icon);
		icon = (ImageView)view.findViewById(R.id.weather_icon);
		
		// getArguments() must be non-null here; only the list inside it may be missing.
		ArrayList<WeatherInfo> infos = getArguments().getParcelableArrayList("infos");
		if (infos != null){
			refreshCity(infos);
			
		}

		return view;
	}
	
	/**
	 * Requires at least three entries; a shorter list throws IndexOutOfBoundsException after the
	 * earlier views are already filled.
	 */
	private void refreshCity(ArrayList<WeatherInfo> infos){
		// The city name comes from the saved location, not from the weather data, so the title
		// reads "<city>, <date of entry 0>".
		String city = Preferences.getInstance(getActivity()).getLocation().name;
		
		title.setText(String.format("%s, %s", city, infos.get(0).getDateString()));
		
		final int i = infos.get(0).getCode();
		// imgs has 48 rows, so a code of 30 shows a002 while a code of 48 or more leaves the
		// layout's icon.
		if (i < imgs.length)
			icon.setImageResource(imgs[i][1]);		
		
		// "%.0f" rounds to whole degrees: 23.6 becomes "24℃" and -0.4 becomes "-0℃".
		temperature.setText(String.format("%.0f℃", infos.get(0).getCurrent()));
		condition.setText(infos.get(0).getText());
		
		// Entry 1 is the first forecast day and entry 2 the second; both are filled by the same
		// steps.
		WeatherInfo day1info = infos.get(1);
		day1.setText(day1info.getDateString());
		if (day1info.getCode() < imgs.length)
			day1icon.setImageResource(imgs[day1info.getCode()][1]);
		// Forecast days show a high and a low only, with no current temperature.
		day1high.setText(String.format("%.0f℃", day1info.getHight()));
		day1low.setText(String.format("%.0f℃", day1info.getLow()));
		day1text.setText(day1info.getText());
		
		WeatherInfo day2info = infos.get(2);
		day2.setText(day2info.getDateString());
		if (day2info.getCode() < imgs.length)
			day2icon.setImageResource(imgs[day2info.getCode()][1]);
		day2high.setText(String.format("%.0f℃", day2info.getHight()));
		day2low.setText(String.format("%.0f℃", day2info.getLow()));
		day2text.setText(day2info.getText());
		
	}
}
