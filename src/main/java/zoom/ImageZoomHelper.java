package zoom;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Lets the user pinch a picture larger (up to four times) and back; lifting both fingers keeps
 * the size.
 */
public class ImageZoomHelper {
    private final View view;
    private float scale = 1f;

    public ImageZoomHelper(View view) {
        this.view = view;
    }

    public void attach() {
        ScaleGestureDetector detector = new ScaleGestureDetector(view.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector gesture) {
                        scale = Math.max(1f, Math.min(scale * gesture.getScaleFactor(), 4f));
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                        return true;
                    }
                });
        view.setOnTouchListener((v, event) -> {
            detector.onTouchEvent(event);
            return event.getPointerCount() > 1 || event.getAction() != MotionEvent.ACTION_UP;
        });
    }
}
