/*
 * Fixed report settings: the footer is always on. Its text is the string resource, read through
 * the application context on every call.
 */
package utils;

import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;

/**
 * Settings of the share report. No screen changes them: the report always carries the app's
 * footer line.
 */
public class AppSettings {

    public static boolean isFooterShown() {
        return true;
    }

    public static String getFooterText() {
        return DoingApplication.getAppContext().getString(R.string.share_report_footer);
    }
}
