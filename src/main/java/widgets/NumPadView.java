package widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import org.lanvolia.views.AddressText;

/**
 * The dialer keypad: twelve keys that type into the address field at its cursor. A long press
 * on 0 types "+".
 */
public class NumPadView extends LinearLayout {
    private static final String[][] KEYS = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"*", "0", "#"}};
    private AddressText address;

    public NumPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (String[] row : KEYS) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            for (String key : row) {
                Button button = new Button(context);
                button.setText(key);
                button.setGravity(Gravity.CENTER);
                button.setOnClickListener(v -> type(key));
                if (key.equals("0")) {
                    button.setOnLongClickListener(v -> {
                        type("+");
                        return true;
                    });
                }
                line.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    private void type(String key) {
        if (address == null) {
            return;
        }
        int start = Math.max(address.getSelectionStart(), 0);
        int end = Math.max(address.getSelectionEnd(), 0);
        address.getText().replace(Math.min(start, end), Math.max(start, end), key);
    }
}
