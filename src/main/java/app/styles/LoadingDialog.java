package app.styles;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import org.lanvolia.R;

/**
 * The busy indicator shown over a screen while a request runs. It cannot be cancelled by the
 * user; the screen that shows it dismisses it.
 */
public class LoadingDialog {
    private Dialog dialog;

    public LoadingDialog() {}

    public LoadingDialog(Context context) {
        create(context);
    }

    public void create(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.loading_dialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            try {
                dialog.show();
            } catch (RuntimeException e) {
                // The screen went away before the request started.
            }
        }
    }

    public void hide() {
        if (dialog != null) {
            dialog.hide();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                // The screen went away while the request ran.
            }
        }
    }
}
