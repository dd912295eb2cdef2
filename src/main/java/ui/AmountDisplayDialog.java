/*
 * Shows a non-cancelable popup of fixed top-up amounts, from $1 to $100, and hands the tapped
 * amount back to SavedCardsFragment.instance. create must run before show. create stores the
 * caller's JSON, the recharge and auto-top-up flags, the list position and the toggle, and it
 * builds the Dialog. show then binds the views, makes visible each amount whose allow flag is "0",
 * and labels it with the bonus value. The discount parsed in show is kept in a field, so onClick
 * can pass it with the stored create arguments to onAmountSelected and then dismiss.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.R;
import org.lanvolia.settings_new.SavedCardsFragment;

/**
 * Serves as the click listener for the close icon and all six amount rows, so one onClick tells
 * them apart by view id.
 */
public class AmountDisplayDialog implements View.OnClickListener {
    Context context;
    Dialog dialog;
    LinearLayout oneDollarLayout, fiveDollarLayout, tenDollarLayout, twentyFiveDollarLayout, fiftyDollarLayout, hundredDollarLayout;
    ImageView closeIcon;
    TextView oneDollarText, fiveDollarText, tenDollarText, twentyFiveDollarText, fiftyDollarText, hundredDollarText;
    String json;
    /**
     * discount is a percentage read from the JSON in show. It keeps its earlier value, 0 on a new
     * instance, if parsing throws before the discount key is reached.
     */
    int discount, position;
    boolean isRecharge, isAutoTopUp;
    ToggleButton toggle;

    public void show() {
        closeIcon = dialog.findViewById(R.id.close_icon);
        closeIcon.setOnClickListener(this);
        oneDollarLayout = dialog.findViewById(R.id.oneDollar);
        oneDollarLayout.setOnClickListener(this);
        fiveDollarLayout = dialog.findViewById(R.id.fiveDollar);
        fiveDollarLayout.setOnClickListener(this);
        tenDollarLayout = dialog.findViewById(R.id.tenDollar);
        tenDollarLayout.setOnClickListener(this);
        twentyFiveDollarLayout = dialog.findViewById(R.id.twentyFiveDollar);
        twentyFiveDollarLayout.setOnClickListener(this);
        fiftyDollarLayout = dialog.findViewById(R.id.fiftyDollar);
        fiftyDollarLayout.setOnClickListener(this);
        hundredDollarLayout = dialog.findViewById(R.id.hundredDollar);
        hundredDollarLayout.setOnClickListener(this);
        oneDollarText = dialog.findViewById(R.id.oneDollarText);
        fiveDollarText = dialog.findViewById(R.id.fiveDollarText);
        tenDollarText = dialog.findViewById(R.id.tenDollarText);
        twentyFiveDollarText = dialog.findViewById(R.id.twentyFiveDollarText);
        fiftyDollarText = dialog.findViewById(R.id.fiftyDollarText);
        hundredDollarText = dialog.findViewById(R.id.hundredDollarText);
        // getString and getInt throw JSONException for a missing key. The empty catch then skips
        // every visibility and label update below, but the dialog is still shown.
        try {
            JSONObject obj = new JSONObject(json);

            // Allow1 is optional, and when absent it falls back to "1". That leaves the $1 row
            // untouched, since only "0" changes a row.
            String oneAllow = "1";
            if (!obj.has("Allow1")) {
                oneAllow = "1";
            } else {
                oneAllow = obj.getString("Allow1");
            }
            String fiveAllow = obj.getString("Allow5");
            String tenAllow = obj.getString("Allow10");
            String twentyFiveAllow = obj.getString("Allow25");
            String fiftyAllow = obj.getString("Allow50");
            String hundredAllow = obj.getString("Allow100");
            discount = obj.getInt("discount");

            // A flag of exactly "0" makes the row visible. The bonus label appears only when
            // discount is non-zero; for example, discount 10 gives "pay $1 ~ get $1.10".
            if (oneAllow.equals("0")) {
                oneDollarLayout.setVisibility(View.VISIBLE);
                if (discount != 0) {
                    oneDollarText.setVisibility(View.VISIBLE);
                    oneDollarText.setText("pay $1 ~ get $" + applyDiscount(1, discount));
                }
            }

            if (fiveAllow.equals("0")) {
                fiveDollarLayout.setVisibility(View.VISIBLE);
                if (discount != 0) {
                    fiveDollarText.setVisibility(View.VISIBLE);
                    fiveDollarText.setText("pay $5 ~ get $" + applyDiscount(5, discount));
                }
            }

            if (tenAllow.equals("0")) {
                tenDollarLayout.setVisibility(View.VISIBLE);
                if (discount != 0) {
                    tenDollarText.setVisibility(View.VISIBLE);
                    tenDollarText.setText("pay $10 ~ get $" + applyDiscount(10, discount));
                }
            }


            if (twentyFiveAllow.equals("0")) {
                twentyFiveDollarLayout.setVisibility(View.VISIBLE);
                if (discount != 0) {
                    twentyFiveDollarText.setVisibility(View.VISIBLE);
                    twentyFiveDollarText.setText("pay $25 ~ get $" + applyDiscount(25, discount));
                }
            }

            if (fiftyAllow.equals("0")) {
                fiftyDollarLayout.setVisibility(View.VISIBLE);
                if (discount != 0) {
                    fiftyDollarText.setVisibility(View.VISIBLE);
                    fiftyDollarText.setText("pay $50 ~ get $" + applyDiscount(50, discount));
                }
            }

            // Same rule for $100; with discount 10 the label reads "pay $100 ~ get $110.00".
            if (hundredAllow.equals("0")) {
                hundredDollarLayout.setVisibility(View.VISIBLE);
                if (discount != 0) {
                    hundredDollarText.setVisibility(View.VISIBLE);
                    hundredDollarText.setText("pay $100 ~ get $" + applyDiscount(100, discount));
                }
            }

        } catch (JSONException e) {
        }
        // Reached even after a parse failure, so the dialog can appear with none of the rows
        // changed.
        dialog.show();
    }

    /**
     * Must be called before show, since show reads both dialog and json. The other arguments are
     * only stored here and are forwarded unchanged when an amount is picked.
     */
    public void create(Context context, String json, boolean isRecharge, boolean isAutoTopUp, int position, ToggleButton toggle) {
        this.context = context;
        this.json = json;
        this.isRecharge = isRecharge;
        this.isAutoTopUp = isAutoTopUp;
        this.position = position;
        this.toggle = toggle;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.amount_display_dialog);
        // Outside taps and the back key are both ignored, so only the click handlers below can
        // close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        setDialog(dialog);

    }

    /**
     * Stores the dialog for show and onClick and returns the same object.
     */
    public Dialog setDialog(Dialog dialog) {
        this.dialog = dialog;
        return dialog;
    }


    /**
     * Adds discount percent of val to val, rounds to cents, and formats to two decimals in an
     * English locale so the separator is a dot. For example, val 25 and discount 15 give 25 + 3.75
     * = 28.75, shown as "28.75".
     */
    public static String applyDiscount(double val, double discount) {
        double total = val + val * discount / 100.0;
        // Math.round on total times 100 rounds half up to the nearest cent before the value is
        // formatted.
        double rounded = Math.round(total * 100.0) / 100.0;
        String stars = String.format(new Locale("en"), "%.2f", rounded);

        return stars;
    }

    @Override
    public void onClick(View view) {
        // Each amount row sends its amount as a string, together with the values from create and
        // the discount from show. If SavedCardsFragment.instance is null, nothing is called and
        // the dialog stays open.
        if (view.getId() == R.id.oneDollar) {
            if (SavedCardsFragment.instance != null) {
                SavedCardsFragment.instance.onAmountSelected("1", discount, isRecharge, isAutoTopUp, position, toggle);
                dialog.dismiss();
            }
        }
        if (view.getId() == R.id.fiveDollar) {
            if (SavedCardsFragment.instance != null) {
                SavedCardsFragment.instance.onAmountSelected("5", discount, isRecharge, isAutoTopUp, position, toggle);
                dialog.dismiss();
            }
        }
        if (view.getId() == R.id.tenDollar) {
            if (SavedCardsFragment.instance != null) {
                SavedCardsFragment.instance.onAmountSelected("10", discount, isRecharge, isAutoTopUp, position, toggle);
                dialog.dismiss();
            }
        }


        if (view.getId() == R.id.twentyFiveDollar) {
            if (SavedCardsFragment.instance != null) {
                SavedCardsFragment.instance.onAmountSelected("25", discount, isRecharge, isAutoTopUp, position, toggle);
                dialog.dismiss();
            }
        }

        if (view.getId() == R.id.fiftyDollar) {
            if (SavedCardsFragment.instance != null) {
                SavedCardsFragment.instance.onAmountSelected("50", discount, isRecharge, isAutoTopUp, position, toggle);
                dialog.dismiss();
            }
        }


        if (view.getId() == R.id.hundredDollar) {
            if (SavedCardsFragment.instance != null) {
                SavedCardsFragment.instance.onAmountSelected("100", discount, isRecharge, isAutoTopUp, position, toggle);
                dialog.dismiss();
            }
        }

        // The close icon also dismisses only while SavedCardsFragment.instance is non-null.
        if (view.getId() == R.id.close_icon) {
            if (SavedCardsFragment.instance != null) {
                dialog.dismiss();
            }
        }

    }
}
