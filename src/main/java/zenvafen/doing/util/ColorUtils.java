/*
 * Stateless static helpers.
 */
package zenvafen.doing.util;

import android.content.Context;
import android.graphics.Color;

/**
 * Display and colour helpers: dp to pixels, colour channels, and whether a colour is light
 * enough to want black text on it.
 */
public class ColorUtils {

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 16 dp at a density of 2.75 gives 44.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The colour's red, green and blue channels. */
    public static int[] toRgb(int color) {
        return new int[]{Color.red(color), Color.green(color), Color.blue(color)};
    }

    /** True for a light colour (perceived brightness above the middle), which takes black text. */
    public static boolean isLightColor(int r, int g, int b) {
        // The weights sum to 1, so the score runs from 0 to 255. Yellow (255, 255, 0) scores about
        // 226 and counts as light; pure green (0, 255, 0) scores about 150 and does not.
        return r * 0.299 + g * 0.587 + b * 0.114 > 186;
    }
}
