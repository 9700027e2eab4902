/*
 * Holds one bitmap and writes it either as a PNG file in app storage or into the shared image
 * store. Both paths catch their failures and return null instead of throwing.
 */
package v0;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import n4.DatabaseHelper;

/**
 * Saves a bitmap as a PNG. Each save returns where it went, or null when it failed.
 */
public class BitmapUtil {

    private final Bitmap bitmap;

    private BitmapUtil(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static BitmapUtil of(Bitmap bitmap) {
        return new BitmapUtil(bitmap);
    }

    /** Writes the picture into the app's pictures folder; returns the file's path. */
    public String save() {
        Context context = DatabaseHelper.context();
        // getExternalFilesDir returns null when shared storage is unavailable, and the app's
        // internal files folder is used then.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // The name is the current time in milliseconds, so two saves within the same millisecond
        // write to the same file.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // compress returns false when encoding fails, which also gives null. PNG is lossless,
            // so the quality value 100 has no effect.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? file.getPath() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Adds the picture to the gallery; returns its content URI. */
    public String saveToAlbum() {
        try {
            return MediaStore.Images.Media.insertImage(DatabaseHelper.context().getContentResolver(),
                    bitmap, "IMG_" + System.currentTimeMillis(), null);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
