/*
 * Shows an update prompt whose update button opens this package's store page and whose cancel
 * button only closes it. create builds the Dialog, setMessage can then replace textView1's text,
 * and show wires both buttons.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.lanvolia.R;

public class UpdatePopupDialog {
    Context context;
    Dialog dialog;

    public void show() {

        TextView update =  dialog.findViewById(R.id.updateTxt);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String p;
                try {
                    // getPackageInfo throws when the store package is not installed. Both branches
                    // build the same store URL from getPackageName, so the result of the check
                    // does not change the link.
                    context.getPackageManager().getPackageInfo("com.android.vending", 0);
                    p = "https://play.google.com/store/apps/details?id=" + context.getPackageName() + "&hl=en";

                } catch (Exception e) {
                    p = "https://play.google.com/store/apps/details?id=" + context.getPackageName() + "&hl=en";

                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(p));
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
                // FLAG_ACTIVITY_NEW_DOCUMENT opens the page as its own entry in recents.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });

        TextView canclelext =  dialog.findViewById(R.id.canclext);
        canclelext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void create(Context context) {
        this.context = context;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.update_pop_up);
        setDialog(dialog);
    }

    public Dialog setDialog(Dialog dialog) {
        this.dialog = dialog;
        return dialog;
    }

    /**
     * Must be called after create, since it looks up textView1 on the stored dialog.
     */
    public void setMessage(String message) {
        TextView textMessage =  dialog.findViewById(R.id.textView1);
        textMessage.setText(message);
    }
}
