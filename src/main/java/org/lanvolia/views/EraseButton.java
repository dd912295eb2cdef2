package org.lanvolia.views;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Deletes the digit before the cursor; a long press clears the whole number.
 */
public class EraseButton extends ImageView implements View.OnClickListener, View.OnLongClickListener {
    private AddressText address;

    public EraseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    @Override
    public void onClick(View v) {
        if (address == null) {
            return;
        }
        Editable text = address.getText();
        int end = address.getSelectionEnd() > 0 ? address.getSelectionEnd() : text.length();
        int start = address.getSelectionStart() < end ? address.getSelectionStart() : end - 1;
        if (start >= 0 && end > 0) {
            text.delete(start, end);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (address != null) {
            address.getText().clear();
        }
        return true;
    }
}
