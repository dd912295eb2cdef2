/*
 * Sizes an image view so its height follows the current drawable's proportions at whatever width
 * the parent allows.
 */
package org.lanvolia.fb_support_chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Keep;

/*
ImageView that takes the full measured width and sets its height from the drawable's aspect ratio
 */
@Keep
public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Height is the width scaled by the drawable's intrinsic height-to-width ratio, using
        // integer math. For example, a 1080 width with a 400x300 drawable gives 1080*300/400 =
        // 810. The height spec is not consulted.
        int height = width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();
        setMeasuredDimension(width, height);
    }
}
