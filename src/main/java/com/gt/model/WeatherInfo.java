/*
 * Carries one weather entry between screens as a Parcelable; YahooCity, in the same package, fills
 * the package-private fields.
 */
package com.gt.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The weather of one moment or day: the current conditions, or one day's forecast.
 */
public class WeatherInfo implements Parcelable {
	/**
	 * date is the conditions' date, or "day date" for a forecast; code and text are the service's
	 * condition code and words.
	 */
	String date;
	int code;
	String text;
	/**
	 * current is set only for the conditions entry, and high and low only for forecast days; the
	 * others stay 0.
	 */
	float current;
	float high;
	float low;

	public WeatherInfo() {
	}

	public String getDateString() {
		return date;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	public float getCurrent() {
		return current;
	}

	public float getHight() {
		return high;
	}

	public float getLow() {
		return low;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the same order CREATOR reads.
		dest.writeString(date);
		dest.writeInt(code);
		dest.writeString(text);
		dest.writeFloat(current);
		dest.writeFloat(high);
		dest.writeFloat(low);
	}

	public static final Parcelable.Creator<WeatherInfo> CREATOR = new Parcelable.Creator<WeatherInfo>() {
		public WeatherInfo createFromParcel(Parcel in) {
			WeatherInfo info = new WeatherInfo();
			info.date = in.readString();
			info.code = in.readInt();
			info.text = in.readString();
			info.current = in.readFloat();
			info.high = in.readFloat();
			info.low = in.readFloat();
			return info;
		}

		public WeatherInfo[] newArray(int size) {
			return new WeatherInfo[size];
		}
	};
}
