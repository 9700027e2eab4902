package n4;

import android.content.res.Resources;

import java.util.Locale;

/**
 * Unit conversions and duration texts.
 */
public class FormatUtils {

    /** dp to px on this display. */
    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** px to sp on this display. */
    public static int pxToSp(float px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().scaledDensity);
    }

    /** ms as "H:MM:SS", or "MM:SS" under an hour. */
    public static String formatDuration(long ms) {
        long seconds = Math.max(ms, 0) / 1000;
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "%02d:%02d", m, s);
    }

    /** Minutes as "1小时15分钟", "15分钟" or "2小时". */
    public static String formatMinutes(int minutes) {
        int h = minutes / 60, m = minutes % 60;
        if (h == 0) {
            return m + "分钟";
        }
        return h + "小时" + (m == 0 ? "" : m + "分钟");
    }
}
