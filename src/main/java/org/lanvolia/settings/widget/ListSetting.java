/*
 * Adds a spinner to the basic row, filled from two attribute text arrays or from setItems, with a
 * list of stored values kept beside the labels. A selection reports position, label and matching
 * value to the listener, and setValue selects a row by value or else by label.
 */
package org.lanvolia.settings.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import app.styles.StyleableIds;

import java.util.ArrayList;
import java.util.List;

import org.lanvolia.R;

public class ListSetting extends BasicSetting implements AdapterView.OnItemSelectedListener {
	protected Spinner spinner;
	protected List<String> items, values;

	public ListSetting(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void inflateLayout() {
		titleView = LayoutInflater.from(context).inflate(R.layout.settings_widget_list, this, true);
	}

	@Override
	protected void initialize(AttributeSet attrs, int defStyle, int defStyleRes) {
		// The superclass call must come first: it inflates the list layout through the overridden
		// inflateLayout, so titleView exists before the spinner lookup.
		super.initialize(attrs, defStyle, defStyleRes);
		items = new ArrayList<>();
		values = new ArrayList<>();
		spinner = (Spinner) titleView.findViewById(R.id.setting_spinner);
		spinner.setOnItemSelectedListener(this);

		if (attrs != null) {
			TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.settingAttributes, defStyle, defStyleRes);
			try {
				CharSequence[] entries = typedArray.getTextArray(1);
				CharSequence[] entryValues = typedArray.getTextArray(2);
				// If either array is missing the spinner gets no adapter; the finally block still
				// recycles the array on this early return.
				if (entryValues == null || entries == null)
					return;
				for (CharSequence s : entries) {
					items.add(s.toString());
				}
				for (CharSequence s : entryValues) {
					values.add(s.toString());
				}
				setItems(items, values);
			} finally {
				typedArray.recycle();
			}
		}
	}

	public void setItems(List<String> titles, List<String> values) {
		items = titles;
		this.values = values;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, titles);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if (listener != null) {
			if (pos < items.size()) {
				// A value list shorter than the labels yields null: with three labels and two
				// values, position 2 reports its label and a null value.
				String value = values != null && pos < values.size() ? values.get(pos) : null;
				listener.onItemSelected(pos, items.get(pos), value);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void setEnabled(boolean val) {
		super.setEnabled(val);
		spinner.setEnabled(val);
	}

	public void setValue(String val) {
		// Values are searched before labels: with values ["0","1"] and labels ["Off","On"],
		// setValue("On") misses the values, finds label index 1 and selects it; an unknown string
		// leaves the selection unchanged.
		int index = values.indexOf(val);
		if (index == -1) {
			index = items.indexOf(val);
		}
		if (index == -1) {
			return;
		}
		spinner.setSelection(index);
	}
	
	public void setValue(int val) {
		setValue(String.valueOf(val));
	}

	/**
	 * String.valueOf(1f) is "1.0", so a float only matches a stored value written in that form.
	 */
	public void setValue(float val) {
		setValue(String.valueOf(val));
	}

	public void setValue(double val) {
		setValue(String.valueOf(val));
	}
}
