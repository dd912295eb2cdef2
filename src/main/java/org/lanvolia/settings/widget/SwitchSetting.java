/*
 * Adds a switch to the basic row: a tap anywhere on the row toggles the switch while it is
 * enabled, and every change of the checked state is sent to the listener's onChecked.
 */
package org.lanvolia.settings.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import org.lanvolia.R;

public class SwitchSetting extends BasicSetting {
	protected Switch switchView;

	public SwitchSetting(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwitchSetting(Context context) {
		super(context);
	}

	@Override
	protected void inflateLayout() {
		titleView = LayoutInflater.from(context).inflate(R.layout.settings_widget_switch, this, true);
	}

	@Override
	protected void initialize(AttributeSet attrs, int defStyle, int defStyleRes) {
		super.initialize(attrs, defStyle, defStyleRes);
		switchView = (Switch) titleView.findViewById(R.id.setting_switch);
		switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Fires for taps and also for setChecked or toggle calls that change the state, so
				// setting the value in code notifies the listener too.
				if (listener != null) {
					listener.onChecked(isChecked);
				}
			}
		});
		RelativeLayout switchSettingLayout = (RelativeLayout) titleView.findViewById(R.id.setting_layout);
		// This replaces the handler BasicSetting put on the same layout, so a row tap toggles the
		// switch instead of calling onClicked.
		switchSettingLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (switchView.isEnabled()) {
					toggle();
				}
			}
		});
	}

	@Override
	public void setEnabled(boolean val) {
		super.setEnabled(val);
		switchView.setEnabled(val);
	}

	public boolean isChecked() {
		return switchView.isChecked();
	}

	public void toggle() {
		switchView.toggle();
	}

	public void setChecked(boolean val) {
		switchView.setChecked(val);
	}
}
