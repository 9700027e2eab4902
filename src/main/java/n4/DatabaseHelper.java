package n4;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import zenvafen.doing.DoingApplication;
import zenvafen.doing.util.Storage;

/**
 * Settings and the app database for the newer screens and the widgets. The prefs are the same
 * SharedPreferences that {@link Storage} uses, every value stored as a string, so a setting
 * written on one side is read on the other.
 */
public class DatabaseHelper {

    private static final String DATABASE_NAME = "doing.db";
    private static final int DATABASE_VERSION = 1;

    private static SQLiteOpenHelper openHelper;
    private static Context openHelperContext;

    /** The application context of the running process. */
    public static Context context() {
        return DoingApplication.getAppContext();
    }

    public static String getString(String key, String def) {
        return Storage.getStringPref(context(), key, def);
    }

    /**
     * Path of the first file in the files dir whose name contains key (such as "pref_16" for the
     * custom sound), or "" when there is none.
     */
    public static String findFilePath(String key) {
        return Storage.findFilePath(context(), key);
    }

    public static boolean getBoolean(String key, boolean def) {
        return Boolean.valueOf(getString(key, String.valueOf(def)));
    }

    /** A stored value that is not a number reads as def. */
    public static int getInt(String key, int def) {
        try {
            return Integer.parseInt(getString(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static void putString(String key, String value) {
        Storage.savePref(context(), key, value);
    }

    public static void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    /**
     * The app database. Table focus_focushistory holds one row per finished focus session:
     * focusProcessGroup and focusmode as Gson JSON, startedtime and finishedtime in epoch ms,
     * realfocustime in minutes.
     */
    public static synchronized SQLiteOpenHelper getOpenHelper() {
        if (openHelper == null || openHelperContext != context()) {
            openHelperContext = context();
            openHelper = new SQLiteOpenHelper(openHelperContext, DATABASE_NAME, null, DATABASE_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE focus_focushistory ("
                            + "fhid INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "focusProcessGroup TEXT, "
                            + "focusmode TEXT, "
                            + "startedtime INTEGER, "
                            + "finishedtime INTEGER, "
                            + "realfocustime INTEGER)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return openHelper;
    }
}
