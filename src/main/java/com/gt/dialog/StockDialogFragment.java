/*
 * Shows a title-less dialog listing stock quotes, each row giving the symbol, the value with its
 * change, and a percent badge chosen by the change's sign. Quotes come ready-made from the
 * "stocks" argument list or, when that is absent, from a YahooMarket request for the fixed symbol
 * set, whose callback fills the adapter. In both paths the title is set to the current date and
 * time once rows are added. The market listener is cleared when the fragment is destroyed.
 */
package com.gt.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gt.globaltimes.R;
import com.gt.model.YahooMarket;
import com.gt.model.YahooStock;

import java.util.ArrayList;
import java.util.Date;

public class StockDialogFragment extends DialogFragment{
	
	
	YahooMarket market;
	/**
	 * Symbols requested only when no quote list is passed in.
	 */
	private  String stocks[] = new String[]{
			"000001.ss", "000003.SS", "399001.SZ", "399003.SZ", "000300.SS"
	};

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		View view = inflater.inflate(R.layout.dialog_stock, null);
		final StockAdapter adapter = new StockAdapter(getActivity());
		ListView listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(adapter);

		// getArguments() must not be null; the fragment has to be created with an arguments bundle
		// even when it holds no "stocks" list.
		ArrayList<YahooStock> items = getArguments().getParcelableArrayList("stocks");
		
		if (items != null){
			adapter.addAll(items);
			
        	TextView title = (TextView) view.findViewById(R.id.title);
        	title.setText(new Date().toString());
		}
		else{
			market = new YahooMarket();
			market.setListner(new YahooMarket.OnMarketListner() {

				@Override
				public void onReceiveStock(ArrayList<YahooStock> items) {
					adapter.addAll(items);
		        	TextView title = (TextView) view.findViewById(R.id.title);
		        	title.setText(new Date().toString());
				}
			});
			
			market.getStock(stocks);
		}		

		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (market != null) {
			// Drops the callback, which holds this dialog's adapter and view.
			market.setListner(null);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
	private class StockAdapter extends ArrayAdapter<YahooStock> {

		public StockAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// The cast requires the adapter's context to be an Activity, which holds because
				// the adapter is built with getActivity().
				convertView = ((Activity) getContext()).getLayoutInflater()
						.inflate(R.layout.row_stock, null);
				holder = new ViewHolder();
				holder.T1 = (TextView) convertView.findViewById(R.id.T1);
				holder.T2 = (TextView) convertView.findViewById(R.id.T2);
				holder.T3 = (TextView) convertView.findViewById(R.id.T3);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			YahooStock item = getItem(position);
			holder.T1.setText(item.stockId);
			holder.T2.setText(String.format("%s(%s)", item.currentValue,
					item.offsetValue));
			holder.T3.setText(item.offsetPercent);

			// Only a leading minus picks the down badge: "-0.35" gives sk_down, while "0.00" or
			// "+1.2" give sk_up.
			if (item.offsetValue.startsWith("-")) {
				holder.T3.setBackgroundResource(R.drawable.sk_down);
			} else {
				holder.T3.setBackgroundResource(R.drawable.sk_up);
			}
			return convertView;
		}

		private class ViewHolder {
			TextView T1;
			TextView T2;
			TextView T3;
		}
	}
}
