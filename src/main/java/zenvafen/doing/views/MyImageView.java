/*
 * Fetches and decodes the image on a background thread through HttpUtils, then hands the bitmap to
 * the UI thread with View.post.
 */
package zenvafen.doing.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import zenvafen.doing.util.HttpUtils;

/**
 * An ImageView that can show an image loaded over HTTP.
 */
public class MyImageView extends AppCompatImageView {

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads the image on a worker thread and shows it; a null url or a failed load changes nothing. */
    public void setImageURL(final String url) {
        if (url == null)
            return;
        // Every call starts its own thread, with no cancellation, so when calls overlap the image
        // that finishes loading last is the one shown.
        new Thread() {
            @Override
            public void run() {
                try {
                    // HttpUtils.open applies the server override and the timeouts. An error status
                    // makes getInputStream throw, which ends in the catch.
                    HttpURLConnection connection = HttpUtils.open(url);
                    try (InputStream in = connection.getInputStream()) {
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        // decodeStream returns null for data that is not an image, and then
                        // nothing is shown.
                        if (bitmap != null)
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    setImageBitmap(bitmap);
                                }
                            });
                    } finally {
                        // The connection is dropped whether or not decoding succeeded.
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
