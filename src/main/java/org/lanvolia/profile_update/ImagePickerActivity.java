package org.lanvolia.profile_update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a picture with the camera or picks one from the gallery, cuts it to the asked aspect
 * ratio, scales it down to the asked size, and returns the saved JPEG's Uri in the "path" extra.
 */
public class ImagePickerActivity extends Activity {
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;

    /** What the user picked in the options dialog. */
    public interface PickerOptionListener {
        void onCameraSelected();

        void onGallerySelected();
    }

    public static void showImagePickerOptions(Context context, PickerOptionListener listener) {
        new AlertDialog.Builder(context)
                .setTitle("Set profile picture")
                .setItems(new String[] {"Take a picture", "Choose from gallery"}, (dialog, which) -> {
                    if (which == 0) {
                        listener.onCameraSelected();
                    } else {
                        listener.onGallerySelected();
                    }
                })
                .show();
    }

    /** Deletes the pictures that earlier picks left in the cache. */
    public static void clearCache(Context context) {
        File[] files = new File(context.getCacheDir(), "picked").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("image_picker_option", 1) == 0) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap picture = null;
        try {
            if (resultCode == RESULT_OK && requestCode == REQUEST_CAMERA && data != null && data.getExtras() != null) {
                picture = (Bitmap) data.getExtras().get("data");
            } else if (resultCode == RESULT_OK && requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    picture = BitmapFactory.decodeStream(in);
                }
            }
            if (picture == null) {
                setResult(RESULT_CANCELED);
            } else {
                Intent result = new Intent();
                result.putExtra("path", save(fit(picture)));
                setResult(RESULT_OK, result);
            }
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** Cuts the picture to the asked aspect ratio, centred, then scales it within the asked size. */
    private Bitmap fit(Bitmap picture) {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("lock_aspect_ratio", false)) {
            int ratioX = intent.getIntExtra("aspect_ratio_x", 1);
            int ratioY = intent.getIntExtra("aspect_ratio_Y", 1);
            int width = Math.min(picture.getWidth(), picture.getHeight() * ratioX / ratioY);
            int height = width * ratioY / ratioX;
            picture = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2, width, height);
        }
        if (intent.getBooleanExtra("set_bitmap_max_width_height", false)) {
            float scale = Math.min(1f, Math.min(intent.getIntExtra("max_width", 1000) / (float) picture.getWidth(),
                    intent.getIntExtra("max_height", 1000) / (float) picture.getHeight()));
            picture = Bitmap.createScaledBitmap(picture, Math.round(picture.getWidth() * scale),
                    Math.round(picture.getHeight() * scale), true);
        }
        return picture;
    }

    private Uri save(Bitmap picture) throws IOException {
        File folder = new File(getCacheDir(), "picked");
        folder.mkdirs();
        File file = new File(folder, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
