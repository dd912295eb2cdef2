/*
 * Builds a settings row with a title, a subtitle and a tappable container, and passes taps to a
 * SettingListener. Both constructors call initialize, which calls the overridable inflateLayout
 * first and then finds its views in titleView, so subclasses swap the layout and extend
 * initialize. The title view's enabled flag decides whether a tap reaches the listener.
 */
package org.lanvolia.settings.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.styles.StyleableIds;

import listeners.SettingListener;

import org.lanvolia.R;

public class BasicSetting extends LinearLayout {
	/**
	 * Because inflate attaches the layout to this widget, it returns the widget itself, so lookups
	 * through this field search the inflated children.
	 */
	protected View titleView;
	protected TextView titleView2,subtitleView;
	protected Context context;
	protected SettingListener listener;

	public BasicSetting(Context context) {
		super(context);
		this.context = context;
		initialize(null, 0, 0);
	}

	public BasicSetting(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize(attrs, 0, 0);
	}

	/**
	 * Runs inside the superclass constructor, before subclass field initializers, so a subclass
	 * field set here must not have an initializer or it would be reset afterwards.
	 */
	protected void initialize(AttributeSet attrs, int defStyle, int defStyleRes) {
		inflateLayout();
		titleView2 = (TextView) titleView.findViewById(R.id.setting_title);
		subtitleView = (TextView) titleView.findViewById(R.id.setting_subtitle);
		
		RelativeLayout basicSettingLayout = (RelativeLayout) titleView.findViewById(R.id.setting_layout);
		basicSettingLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (titleView2.isEnabled()) {
					if (listener != null) {
						listener.onClicked();
					}
				}
			}
		});
		
		if (attrs != null) {
			TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.settingAttributes, defStyle, defStyleRes);
			try {
				// Index 4 of the shared attribute array is used as the title and index 3 as the
				// subtitle; a missing one is hidden rather than left as an empty line.
				String title = typedArray.getString(4);
				if (title == null) {
					titleView2.setVisibility(GONE);
				} else {
					titleView2.setText(title);
				}
				String subtitle = typedArray.getString(3);
				if (subtitle == null) {
					subtitleView.setVisibility(GONE);
				} else {
					subtitleView.setText(subtitle);
				}
			} finally {
				typedArray.recycle();
			}
		}
	}

	protected void inflateLayout() {
		titleView = LayoutInflater.from(context).inflate(R.layout.settings_widget_basic, this, true);
	}

	public void setSubtitle(String val) {
		subtitleView.setText(val);
		subtitleView.setVisibility(val == null || val.isEmpty() ? GONE : VISIBLE);
	}

	public void setTitle(String val) {
		titleView2.setText(val);
		titleView2.setVisibility(val == null || val.isEmpty() ? GONE : VISIBLE);
	}

	@Override
	public void setEnabled(boolean val) {
		titleView2.setEnabled(val);
		subtitleView.setEnabled(val);
	}

	public void setListener(SettingListener listener) {
		this.listener = listener;
	}
}
