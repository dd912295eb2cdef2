package org.lanvolia.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import app.account.DialerFragment;

/**
 * The dialer's number field. It remembers the name of the contact that filled it, until the
 * user edits the number, and keeps the dialer's buttons in step with its text.
 */
public class AddressText extends EditText implements TextWatcher {
    private DialerFragment dialerFragment;
    private String displayedName;

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
    }

    public void setDialerFragment(DialerFragment dialerFragment) {
        this.dialerFragment = dialerFragment;
    }

    public void setDisplayedName(String displayedName) {
        this.displayedName = displayedName;
    }

    public String getDisplayedName() {
        return displayedName;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        displayedName = null;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (dialerFragment != null) {
            dialerFragment.updateCallButtons();
        }
    }
}
