/*
 * Full-screen activity that loads the image named by the "imageUrl" intent extra into an
 * aspect-ratio view and lets the user zoom it. The close label finishes the activity.
 */
package org.lanvolia.fb_support_chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.bumptech.glide.Glide;

import zoom.ImageZoomHelper;

import org.lanvolia.R;

/*
Shows an attachment image full screen with zoom
 */
@Keep
public class Attachment_Zoom extends Activity implements View.OnClickListener {

    TextView close_icon;
    String imageUrl = "";
    AspectRatioImageView zoomImage;

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.close_icon)
        {
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_image_zoom);
        imageUrl = getIntent().getStringExtra("imageUrl");

        zoomImage = (AspectRatioImageView) findViewById(R.id.zoomImage);
        close_icon = (TextView) findViewById(R.id.close_icon);
        close_icon.setOnClickListener(this);

        // Glide shows the loading placeholder until the download finishes and then swaps in the
        // image. The view measures itself from whichever of these drawables is current.
        Glide.with(this).load(imageUrl).placeholder(R.drawable.loading_gif).into(zoomImage);

        // Zoom handling is attached to the same view that Glide fills, after the load has been
        // started.
        ImageZoomHelper imageZoomHelper = new ImageZoomHelper(zoomImage);
        imageZoomHelper.attach();

    }
}
