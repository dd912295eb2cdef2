package exit;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Window;

/**
 * Watches the Back key of a screen and tells the screen's callback that the user is leaving.
 */
public class ExitController {
    private final Activity activity;
    private ExitCallback callback;

    public ExitController(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(ExitCallback callback) {
        this.callback = callback;
    }

    public void start() {
        Window window = activity.getWindow();
        window.setCallback(new android.view.WindowCallbackWrapper(window.getCallback()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && callback != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        callback.onExit();
                    }
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        });
    }
}
