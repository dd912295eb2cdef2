/*
 * Adds a text field to the basic row, with a hint taken from the first styled attribute and the
 * entered text reported to the listener when the field loses focus.
 */
package org.lanvolia.settings.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import app.styles.StyleableIds;

import org.lanvolia.R;

public class TextSetting extends BasicSetting {
	protected EditText editText;

	public TextSetting(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void inflateLayout() {
		titleView = LayoutInflater.from(context).inflate(R.layout.settings_widget_text, this, true);
	}

	@Override
	protected void initialize(AttributeSet attrs, int defStyle, int defStyleRes) {
		super.initialize(attrs, defStyle, defStyleRes);
		editText = (EditText) titleView.findViewById(R.id.setting_input);
		// Plain text without suggestions, unless a caller replaces it through setInputType.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		if (attrs != null) {
			TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.settingAttributes, defStyle, defStyleRes);
			try {
				// Index 0 of the shared attribute array is shown only as a hint, not as the
				// field's text.
				String defaultValue = typedArray.getString(0);
				editText.setHint(defaultValue);
			} finally {
				typedArray.recycle();
			}
		}
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Reports the whole text on every focus loss, whether or not it changed; setValue
				// itself never notifies the listener.
				if (!hasFocus) {
					if (listener != null) {
						listener.onTextChanged(editText.getText().toString());
					}
				}
			}
		});
	}

	@Override
	public void setEnabled(boolean val) {
		super.setEnabled(val);
		editText.setEnabled(val);
	}
	
	public void setValue(String val) {
		editText.setText(val);
	}
	
	public void setValue(int val) {
		setValue(String.valueOf(val));
	}

	/**
	 * Formats through String.valueOf, so 2.5f shows as "2.5" and 3f as "3.0".
	 */
	public void setValue(float val) {
		setValue(String.valueOf(val));
	}

	public void setValue(double val) {
		setValue(String.valueOf(val));
	}
	
	public String getValue() {
		return editText.getText().toString();
	}

	public void setInputType(int type) {
		editText.setInputType(type);
	}
}
