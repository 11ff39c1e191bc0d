/*
 * A radio button with no check mark, centred text and 12 dip side padding, used as a tab whose
 * text colour follows its checked state.
 */
package com.gt.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RadioButton;

import com.gt.globaltimes.R;
import com.gt.utility.Helper;

/**
 * A channel tab: its text, red while checked.
 */
public class ChannelButton extends RadioButton {
	public ChannelButton(Context context) {
		super(context);
		setButtonDrawable(null);
		setGravity(Gravity.CENTER);
		int padding = Helper.dip2px(context, 12);
		setPadding(padding, 0, padding, 0);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Runs on each check change, so a tab the group unchecks turns dark grey again.
		setTextColor(checked ? getResources().getColor(R.color.nav_bg_color) : Color.DKGRAY);
	}
}
