package ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

/**
 * The server's popup on the main screen: a title, an optional picture and two lines of text,
 * with one button that does the popup's action. Closing it lets the main screen go on with its
 * start-up.
 */
public class NotificationDialog {
    private Dialog dialog;
    private Activity activity;
    private String action;
    private String username;

    public void create(Activity activity, String title, String imageUrl, String message, String detail,
                       String buttonName, String action, String username) {
        this.activity = activity;
        this.action = action;
        this.username = username;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.notification_dialog);
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
        ((TextView) dialog.findViewById(R.id.dialog_detail)).setText(detail);
        ImageView picture = dialog.findViewById(R.id.dialog_image);
        if (imageUrl == null || imageUrl.isEmpty() || imageUrl.equals("0")) {
            picture.setVisibility(View.GONE);
        } else {
            Glide.with(activity).load(imageUrl).into(picture);
        }
        TextView button = dialog.findViewById(R.id.dialog_ok_button);
        button.setText(buttonName);
        button.setOnClickListener(v -> {
            dialog.dismiss();
            LinphoneActivity.instance().doNotificationAction(this.action, this.username);
            LinphoneActivity.instance().onPopupFinished();
        });
        dialog.findViewById(R.id.dialog_cancel_button).setOnClickListener(v -> {
            dialog.dismiss();
            LinphoneActivity.instance().onPopupFinished();
        });
    }

    public void show() {
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
