package n4;

import android.util.Log;
import android.widget.Toast;

/**
 * Logs an error and tells the user its message. Safe to call from any thread.
 */
public class ErrorLogger {

    private static final String TAG = "ErrorLogger";

    public static void log(String message, Exception e) {
        Log.e(TAG, message, e);
        ToastUtil.show(DatabaseHelper.context(), message, Toast.LENGTH_SHORT);
    }
}
