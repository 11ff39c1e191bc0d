/*
 * A holder for one quote's four text fields that can be parcelled, written and read back in the
 * same order so instances can travel in intents and bundles.
 */
package com.gt.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One quote: the symbol, the last value, its change and the change in percent.
 */
public class YahooStock implements Parcelable {
	public String stockId;
	public String currentValue;
	public String offsetValue;
	public String offsetPercent;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(stockId);
		dest.writeString(currentValue);
		dest.writeString(offsetValue);
		dest.writeString(offsetPercent);
	}

	public static final Parcelable.Creator<YahooStock> CREATOR = new Parcelable.Creator<YahooStock>() {
		// Reads the fields in exactly the order writeToParcel wrote them; changing the order on
		// either side would swap values between fields.
		public YahooStock createFromParcel(Parcel in) {
			YahooStock stock = new YahooStock();
			stock.stockId = in.readString();
			stock.currentValue = in.readString();
			stock.offsetValue = in.readString();
			stock.offsetPercent = in.readString();
			return stock;
		}

		public YahooStock[] newArray(int size) {
			return new YahooStock[size];
		}
	};
}
