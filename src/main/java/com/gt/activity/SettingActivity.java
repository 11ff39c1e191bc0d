/*
 * Shows a settings screen as a list of fixed rows and acts on a tap by the row's position: it
 * opens the city picker, picks a font size, clears the download cache, or opens the about screen
 * in one of two modes. The inner adapter builds the rows once from Preferences. It draws each row
 * by its type code and reuses a recycled view only when that view's holder class matches the row's
 * type. Changes go through Preferences: the font dialog and the push checkbox write to it, and
 * updateData or onActivityResult copy stored values back into the rows before the list is redrawn.
 * The adapter's constructor and onItemClick share row positions, so reordering rows needs both
 * changed together.
 */
package com.gt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.gt.globaltimes.R;
import com.gt.model.Preferences;
import com.gt.utility.Downloader;

import java.util.ArrayList;

/**
 * The activity of "Settings".
 */
public class SettingActivity extends SherlockActivity implements AdapterView.OnItemClickListener{
	/**
	 * Holds the rows that onItemClick, selectFont and onActivityResult address by fixed index.
	 */
	private SettingAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		TextView title = (TextView) findViewById(R.id.textTitle);
		title.setText(getString(R.string.settings));
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new SettingAdapter(SettingActivity.this);
		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * 设置字体
	 * @param item
	 */
	private void selectFont(int item) {
		// The dialog index 0 to 3 is stored as the font size. updateData then rereads push,
		// location and font from Preferences so row 3 shows the new size name, and
		// notifyDataSetChanged redraws it.
		Preferences pref = Preferences.getInstance(this);
		pref.setFontSize(item);
		adapter.updateData();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Positions follow the adapter's row order: 2 location, 3 font size, 5 clear cache, 7
		// about us, 8 contact us. The headers at 0, 4 and 6 and the push checkbox at 1 fall to the
		// default and do nothing here.
		Intent intent = null;
		switch (pos) {
		case 2:
			intent = new Intent(this, CityActivity.class);
			// The request code is not checked on return; onActivityResult refreshes the location
			// row for any result.
			startActivityForResult(intent, 1589);
			break;
		case 3:
			final CharSequence[] items = {getResources().getString(R.string.font0), 
					getResources().getString(R.string.font1), getResources().getString(R.string.font2), 
					getResources().getString(R.string.font3)};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Pick a font size");
			// The stored font size is the preselected index, in the same 0 to 3 order that
			// getFontDesc uses for labels.
			builder.setSingleChoiceItems(items, Preferences.getInstance(this).getFontSize(), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        selectFont(item);
			        // Dismissing right after the pick makes one tap both choose and close the
			        // dialog.
			        dialog.dismiss();
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case 5:
			//cache
			Downloader.shareDownloader(this).clearCache();
			Toast.makeText(this, "Clear cache done!", Toast.LENGTH_SHORT).show();
			break;
		case 7:
			intent = new Intent(this, AboutActivity.class);
			// Both the about-us and contact-us rows open the same activity and differ only in the
			// "about" extra: true here, false for contact us.
			intent.putExtra("about", true);
			startActivity(intent);
			break;
		case 8:
			intent = new Intent(this, AboutActivity.class);
			intent.putExtra("about", false);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every request and result code, including a cancelled picker, and simply rereads
		// the stored location name into row 2.
		SettingAdapter.SettingItem item = (SettingAdapter.SettingItem) adapter.getItem(2);
		
		item.desc = Preferences.getInstance(this).getLocation().name;
		adapter.notifyDataSetChanged();
	}
 	
	/**
	 * Holds nine rows in a fixed order and maps each row's type code to a layout and holder: 0
	 * group header, 1 checkbox, 2 title with image button, 3 title with description, 4 plain
	 * single cell. It also listens to checkbox rows and writes their state to Preferences.
	 */
	private class SettingAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
		private ArrayList<SettingItem> items;
		
		private Activity mContext;
		public SettingAdapter(Activity context) {
			mContext = context;	
			items = new ArrayList<SettingItem>();
			
			// This order sets the positions used by onItemClick and updateData: headers at 0, 4
			// and 6, then push at 1, location 2, font size 3, clear cache 5, about us 7, contact
			// us 8.
			items.add(new SettingItem(context.getResources().getString(R.string.setting)));
			items.add(new SettingItem(context.getResources().getString(R.string.push), 
					Preferences.getInstance(context).getEnablePush(), 2));
			// A String description selects the desc constructor, so the location row is type 3
			// even though it passes line argument 2.
			items.add(new SettingItem(context.getResources().getString(R.string.location), 
					Preferences.getInstance(context).getLocation().name, 2));
			String desc = getFontDesc(Preferences.getInstance(context).getFontSize());
			items.add(new SettingItem(context.getResources().getString(R.string.fontsize), 
					desc, 3));
			items.add(new SettingItem(context.getResources().getString(R.string.cache)));
			SettingItem item = new SettingItem(context.getResources().getString(R.string.clearcache));
			// The one-string constructor makes a type 0 header, so type and linestype are
			// overwritten here to turn it into a plain tappable row.
			item.type = 4;
			item.linestype = 4;
			items.add(item);
			
			items.add(new SettingItem(context.getResources().getString(R.string.about)));
			item = new SettingItem(context.getResources().getString(R.string.aboutus));
			item.type = 4;
			item.linestype = 4;
			items.add(item);
			item = new SettingItem(context.getResources().getString(R.string.contactus));
			item.type = 4;
			item.linestype = 4;
			items.add(item);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int pos) {
			return items.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		/**
		 * Empty base type, so getView can keep any row holder in one variable and branch on
		 * instanceof.
		 */
		class Holder {}
		
		class ViewHolder extends Holder {
			TextView title;
		}
		
		class CheckHolder extends Holder {
			TextView title;
			CheckBox check;
		}
		
		class ButtonHolder extends Holder {
			TextView title;
			ImageButton btn;
			public void update(Activity context){}
		}
		
		class DescHolder extends Holder {
			TextView title;
			TextView desc;
		}
		
		class RowHolder extends Holder {
			TextView title;
		}


		/**
		 * Maps a stored size from 0 to 3 to its label string; any other value returns null.
		 */
		private String getFontDesc(int size) {
			String desc = null;
			switch (size) {
			case 0:
				desc = mContext.getResources().getString(R.string.font0);
				break;
			case 1:
				desc = mContext.getResources().getString(R.string.font1);
				break;
			case 2:
				desc = mContext.getResources().getString(R.string.font2);
				break;
			case 3:
				desc = mContext.getResources().getString(R.string.font3);
				break;
			default:
				break;
			}
			
			return desc;
		}
		
		/**
		 * Indexes 1, 2 and 3 are hard-wired to the push, location and font rows, so changing the
		 * constructor's row order needs this changed too.
		 */
		public void updateData() {
			Preferences setting = Preferences.getInstance(mContext);
 			items.get(1).checked = setting.getEnablePush();
			
			items.get(2).desc = setting.getLocation().name;
			
			items.get(3).desc = getFontDesc(setting.getFontSize());
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			Holder holder = null;
			SettingItem item = items.get(pos);
			// Set true only when the recycled view's tag is the holder class matching this row's
			// type; then that holder is reused, otherwise a fresh layout is inflated. For example,
			// a DescHolder view offered for row 2 (type 3) is reused, but for row 5 (type 4) a new
			// single-cell view is inflated.
			boolean newitem = false;
			if (convertView != null) {
				Object tag = convertView.getTag();
				if (tag instanceof ViewHolder) {
					if (item.type == 0) {
						newitem = true;
					}
				} else if (tag instanceof CheckHolder) {
					if (item.type == 1) {
						newitem = true;
					}
				} else if (tag instanceof ButtonHolder) {
					if (item.type == 2) {
						newitem = true;
					}
				} else if (tag instanceof DescHolder) {
					if (item.type == 3) {
						newitem = true;
					}
				} else if (tag instanceof RowHolder) {
					if (item.type == 4) {
						newitem = true;
					}
				}
			}
			
			if (!newitem) {
				switch (item.type) {				
				case 0:
					convertView = mContext.getLayoutInflater().inflate(R.layout.row_setting_grouptext, null);
				    holder = new ViewHolder();
				   ((ViewHolder) holder).title = (TextView) convertView.findViewById(R.id.grouptext);
					break;
				case 1:
					convertView = mContext.getLayoutInflater().inflate(R.layout.row_setting_check, null);
				    holder = new CheckHolder();
				   ((CheckHolder) holder).title = (TextView) convertView.findViewById(R.id.checktitle);
				   ((CheckHolder) holder).check = (CheckBox) convertView.findViewById(R.id.checkbox);
				   ((CheckHolder) holder).check.setTag(item);
				   ((CheckHolder) holder).check.setOnCheckedChangeListener(this);
					break;
				case 2:
					convertView = mContext.getLayoutInflater().inflate(R.layout.row_setting_button, null);
				    holder = new ButtonHolder();
				   ((ButtonHolder) holder).title = (TextView) convertView.findViewById(R.id.btntitle);
				   ((ButtonHolder) holder).btn = (ImageButton) convertView.findViewById(R.id.imgbutton);
				   ((ButtonHolder) holder).btn.setTag(item);
					break;
				case 3:
					convertView = mContext.getLayoutInflater().inflate(R.layout.row_setting_desc, null);
					// A non-clickable root with blocked descendant focus keeps the children from
					// taking the touch, so the list's item click still reaches onItemClick for
					// these rows.
					convertView.setClickable(false);
					((ViewGroup)convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				    holder = new DescHolder();
				   ((DescHolder) holder).title = (TextView) convertView.findViewById(R.id.desctitle);
				   ((DescHolder) holder).desc = (TextView) convertView.findViewById(R.id.desclabel);
					break;
				case 4: 
					convertView = mContext.getLayoutInflater().inflate(R.layout.row_setting_onecell, null);
					convertView.setClickable(false);
					((ViewGroup)convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				    holder = new RowHolder();
				   ((RowHolder) holder).title = (TextView) convertView.findViewById(R.id.title);
					break;
				default:
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			if (holder instanceof ViewHolder) {
				((ViewHolder) holder).title.setText(item.title);
			} else if (holder instanceof CheckHolder) {
				((CheckHolder) holder).title.setText(item.title);
				((CheckHolder) holder).check.setChecked(item.checked);
				((CheckHolder) holder).check.setOnCheckedChangeListener(this);
			} else if (holder instanceof ButtonHolder) {	
				((ButtonHolder) holder).title.setText(item.title);			
				((ButtonHolder) holder).update(mContext);
			} else if (holder instanceof DescHolder) {
				((DescHolder) holder).title.setText(item.title);
				((DescHolder) holder).desc.setText(item.desc);
			} else if (holder instanceof RowHolder) {
				((RowHolder) holder).title.setText(item.title);
			}
			
			return convertView;
		}

		/**
		 * The constructor used sets the type: one string gives a header, a boolean gives a
		 * checkbox, a String description gives a desc row, and an int resource id gives a button
		 * row. Type 4 is set only by assigning the field directly.
		 */
		public class SettingItem {
			public String title;
			public String desc;
			public int resourceId;
			public int type = 0;
			public int linestype = 0;
			public boolean checked;
			public SettingItem(String group){		//grouptext
				type = 0;
				title = group;
			}
			public SettingItem(String _title, int _resourceId){		//button
				type = 2;
				linestype = 0;
				title = _title;
				resourceId = _resourceId;
			}
			
			public SettingItem(String _title, int _resourceId, int line){		//button
				type = 2;
				linestype = 0;
				title = _title;
				resourceId = _resourceId;
				linestype = line;
			}
			
			public SettingItem(String _title, String _desc, int line){		//desc
				type = 3;
				linestype = line;
				title = _title;
				desc = _desc;	
			}
			
			public SettingItem(String _title, boolean _checked){		//checkbox
				type = 1;
				title = _title;
				checked = _checked;
				linestype = 0;
			}
			public SettingItem(String _title, boolean _checked, int line){		//checkbox
				type = 1;
				linestype = line;
				title = _title;
				checked = _checked;	
			}
		}

	
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only views tagged with a SettingItem are handled. The row title is compared
			// case-insensitively with each toggle's label string to choose which preference
			// receives the new state.
			Object tag = buttonView.getTag();
			if (tag instanceof SettingItem) {
				SettingItem item = (SettingItem)tag;
				item.checked = isChecked;
				if (item.title.equalsIgnoreCase(mContext.getResources().getString(R.string.weather))) {
					Preferences.getInstance(mContext).setEnableWeather(isChecked);
				} else if (item.title.equalsIgnoreCase(mContext.getResources().getString(R.string.market))) {
					Preferences.getInstance(mContext).setEnableMarket(isChecked);
				} else if (item.title.equalsIgnoreCase(mContext.getResources().getString(R.string.thumbnail))) {
					Preferences.getInstance(mContext).setEnableThumbnail(isChecked);
				} else if (item.title.equalsIgnoreCase(mContext.getResources().getString(R.string.push))) {
					Preferences.getInstance(mContext).setEnablePush(isChecked);
				}
			}
		}
	}

}
