/*
 * Resolves a single color attribute for the given context.
 */
package zenvafen.doing.util;

import android.content.Context;
import android.content.res.TypedArray;

public class ThemeColors {

    /**
     * System render utilities.
     */

    // obtains theme-related color
    public static int getThemeColor(Context context, int attributeId) {

        int color;

        // style from which the attribute is resolved
        int styleResId = android.R.style.TextAppearance_Large;

        // Reads attributeId from the TextAppearance_Large style, with the theme resolving
        // references; 0 is returned when it is absent, and recycle returns the array to its pool.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(styleResId, new int[]{attributeId});
        color = typedArray.getColor(0, 0);
        typedArray.recycle();

        return color;

    }
}
