/*
 * Shows every channel of an edition as a multiple-choice list, ticking those already chosen, and
 * on leaving hands the ticked ones back as the activity result. Channels are matched by cid, not
 * by object, and the result lists them in the order of the full list along with a flag telling the
 * caller whether the choice changed.
 */
package com.gt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.gt.globaltimes.R;
import com.gt.model.Channel;

import java.util.ArrayList;

/**
 * Lets the user mark the channels to show; leaving returns the marked ones in the edition's order.
 */
public class ChannelActivity extends SherlockActivity {
	/**
	 * The full list; its order sets both the order of the rows and the order of the result.
	 */
	private ArrayList<Channel.Item> allItems;
	private ArrayList<Channel.Item> myItems;
	private ListView listView;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		((TextView) findViewById(R.id.textTitle)).setText(R.string.channels);
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		allItems = (ArrayList<Channel.Item>) getIntent().getSerializableExtra("AllItems");
		myItems = (ArrayList<Channel.Item>) getIntent().getSerializableExtra("MyItems");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice);
		listView = (ListView) findViewById(R.id.listView);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(adapter);
		for (int i = 0; i < allItems.size(); i++) {
			adapter.add(allItems.get(i).name);
			// Row i is ticked when its cid appears anywhere in the chosen list.
			listView.setItemChecked(i, indexOf(myItems, allItems.get(i).cid) >= 0);
		}
	}

	private static int indexOf(ArrayList<Channel.Item> items, String cid) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).cid.equals(cid))
				return i;
		}
		return -1;
	}

	@Override
	public void finish() {
		ArrayList<Channel.Item> marked = new ArrayList<Channel.Item>();
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		boolean change = false;
		for (int i = 0; i < allItems.size(); i++) {
			if (checked.get(i)) {
				// A ticked item counts as a change when its place in the old list differs from its
				// place in the new one. For example, with old [china, world] and china, world and
				// business ticked, the first two match at 0 and 1, and business gives -1 against
				// 2.
				change |= indexOf(myItems, allItems.get(i).cid) != marked.size();
				marked.add(allItems.get(i));
			}
		}
		// Unticking only trailing items keeps every place equal, so this size check is what
		// catches it.
		change |= marked.size() != myItems.size();
		Intent data = new Intent();
		// at least one channel stays shown
		data.putExtra("Change", change && marked.size() > 0);
		data.putExtra("Channels", marked);
		setResult(RESULT_OK, data);
		super.finish();
	}
}
