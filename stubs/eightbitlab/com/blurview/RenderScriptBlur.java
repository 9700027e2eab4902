/*
 * Stand-in for BlurView 1.6.x's RenderScriptBlur (eightbitlab.com.blurview; the registry does not
 * serve the library). It does not use RenderScript and does not blur; it holds nothing to destroy.
 */
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur implements BlurAlgorithm {

    public RenderScriptBlur(Context context) {
    }

    @Override
    public void destroy() {
    }
}
