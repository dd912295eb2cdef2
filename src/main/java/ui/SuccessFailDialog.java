/*
 * Shows a non-cancelable result popup whose title, body, action label, background colour and
 * support-row visibility are all fixed in create. show binds those values, and the action label
 * decides what a tap does. "GO BACK TO DIALER" resets navigation to the dialer, while any other
 * label only closes the popup. The support row saves a preference flag and opens the support
 * tickets screen.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.FragmentType;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

public class SuccessFailDialog {

    Context context;
    Dialog dialog;
    String title, body, action, backgroundColor;
    TextView titleText, bodyText, actionText;
    ImageView iconImage;
    LinearLayout mainLayout, contactSupportLayout;

 /**
  * Passed straight to setVisibility, so it must be one of View.VISIBLE, View.INVISIBLE or
  * View.GONE.
  */
 int supportVisibility;
    public void show() {
        titleText = dialog.findViewById(R.id.messageTitle);
        titleText.setText(title);
        bodyText = dialog.findViewById(R.id.messageBody);
        bodyText.setText(body);
        actionText = dialog.findViewById(R.id.nextAction);
        actionText.setText(action);
        iconImage = dialog.findViewById(R.id.imgViewIcon);
        mainLayout = dialog.findViewById(R.id.mainlayout);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
        // one without a leading '#' that is not a known colour name.
        mainLayout.setBackgroundColor(Color.parseColor(backgroundColor));
        contactSupportLayout = dialog.findViewById(R.id.contactSupport);
        contactSupportLayout.setVisibility(supportVisibility);
        actionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is matched exactly and case-sensitively. "TRY AGAIN" and unknown
                // labels only dismiss, while the dialer label first updates navigation, clears the
                // back stack and switches to the dialer fragment.
                if (action.equals("TRY AGAIN")) {
                    dialog.dismiss();
                } else if (action.equals("GO BACK TO DIALER")) {
                    LinphoneActivity.instance().updateNavigationState();
                    LinphoneActivity.instance().clearBackStack();
                    LinphoneActivity.instance().changeCurrentFragment(FragmentType.DIALER);
                } else {
                    dialog.dismiss();
                }
                // Every branch reaches this line, so the popup closes whichever label was set.
                dialog.dismiss();

            }
        });

        contactSupportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes "no" under displayNewChat in the fireBaseNotification preferences. apply
                // saves it asynchronously, before support tickets open.
                SharedPreferences sharedPreferences = context.getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("displayNewChat", "no");
                editor.apply();

                LinphoneActivity.instance().displaySupportTickets("Will be in touch soon..");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * bgColor must be a colour string that Color.parseColor accepts, and supportVisibility must be
     * a View visibility constant. Both are read only when show runs.
     */
    public void create(Context context, String title, String body, String action, String bgColor, int supportVisibility) {
        this.context = context;
        this.title = title;
        this.body = body;
        this.action = action;
        this.backgroundColor = bgColor;
        this.supportVisibility = supportVisibility;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.success_fail_message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        setDialog(dialog);
    }

    public Dialog setDialog(Dialog dialog) {
        this.dialog = dialog;
        return dialog;
    }
}
