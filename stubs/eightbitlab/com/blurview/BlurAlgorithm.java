/*
 * Stand-in for BlurView 1.6.x (eightbitlab.com.blurview), which the package registry does not
 * serve: the algorithm interface BlurView's facade takes.
 */
package eightbitlab.com.blurview;

import android.graphics.Bitmap;

public interface BlurAlgorithm {

    /** Blurs the bitmap (in place when canModifyBitmap()) and returns the result. */
    Bitmap blur(Bitmap bitmap, float blurRadius);

    void destroy();

    boolean canModifyBitmap();

    Bitmap.Config getSupportedBitmapConfig();
}
