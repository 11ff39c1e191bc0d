package com.gt.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RadioButton;

/**
 * A channel tab: its text, red while checked.
 */
public class ChannelButton extends RadioButton {
	public ChannelButton(Context context) {
		super(context);
		setButtonDrawable(null);
		setGravity(Gravity.CENTER);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		setPadding(padding, 0, padding, 0);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		setTextColor(checked ? Color.rgb(0xC4, 0x1E, 0x28) : Color.DKGRAY);
	}
}
