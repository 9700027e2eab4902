/*
 * Gathers static helpers for the app's persistent data: string-based SharedPreferences in a file
 * named after the package, and JSONArray files in the app's private files directory. loadArray
 * reads through readFile and loadJsonArray, which together always return a JSONArray and create
 * the file with an empty array on the first read. saveArray writes through writeFile, replacing
 * the whole file. It also finds files by a name fragment and array entries by a key's value.
 */
package zenvafen.doing.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import zenvafen.doing.DoingApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Storage {

    /**
     * （1）静态工具类，仅用于数据存取操作。
     * （2）所有文件操作添加异常捕获
     */

    //****************************************
    // 【1】SharedPreferences 快速存取
    //****************************************

    /**
     * 用于获取 int型 SharedPreferences
     *
     * @param context      当前上下文对象
     * @param pref         值的 key
     * @param defaultvalue 值读取不成功时取的默认值
     * @return 读取到的值
     */
    public static int getIntPref(Context context, String pref, int defaultvalue) {

        // Every value, whatever its type, is stored as a string, so the default is turned into
        // text and the result is parsed; a stored value such as "abc" throws
        // NumberFormatException.
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_MULTI_PROCESS);

        return Integer.parseInt(prefs.getString(pref, String.valueOf(defaultvalue)));
    }

    /**
     * 用于获取 string 型 SharedPreferences
     *
     * @param context 当前上下文对象
     * @param pref    值的 key
     * @param def     值读取不成功时取的默认值
     * @return 读取到的值
     */
    public static String getStringPref(Context context, String pref, String def) {

        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_MULTI_PROCESS);

        return prefs.getString(pref, def);
    }

    /**
     * 保存 string 型 SharedPreferences
     *
     * @param context 当前上下文对象
     * @param pref    值的 key
     * @param value   需存入的值
     * @return 总是返回 true
     */
    protected static boolean putStringPref(Context context, String pref, String value) {

        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_MULTI_PROCESS);

        // apply writes in the background, so the true returned below says nothing about whether
        // the write succeeded.
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(pref, value);

        editor.apply();

        return true;
    }

    /**
     * 用于获取 Boolean 型 SharedPreferences
     *
     * @param context      当前上下文对象
     * @param pref         值的 key
     * @param defaultvalue 值读取不成功时取的默认值
     * @return 读取到的值
     */
    public static boolean getBoolPref(Context context, String pref, boolean defaultvalue) {

        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName(), Context.MODE_MULTI_PROCESS);

        // Boolean.valueOf gives true only for "true" in any letter case; any other stored text,
        // such as "yes", reads as false.
        return Boolean.valueOf(prefs.getString(pref, String.valueOf(defaultvalue)));
    }


    //*****************************************
    // 【2】JSON 文件的快速存取
    //*****************************************

    /**
     * 读文件
     *
     * @param context  当前上下文对象
     * @param pathName 文件名和相对路径，如 example.txt
     * @return 读取到的文件内容，类为 JSONArray
     */
    public static JSONArray loadArray(DoingApplication context, String pathName) {

        return loadJsonArray(context, pathName);
    }

    /**
     * JSONArray 写文件
     *
     * @param context  当前上下文对象
     * @param pathName 文件名和相对路径，如 example.txt
     * @param jsonArr  需写入的 JSONArray
     * @return 总是返回 true
     */
    public static boolean saveArray(DoingApplication context, String pathName, JSONArray jsonArr) {

        return writeFile(context, pathName, jsonArr);
    }

    /**
     * 将二维字符串数组转换为 JSONObject
     *
     * @param strArr 字符串数组，必须为两维数组 String[][]，strArr[i][0] 表示 key，strArr[i][1] 表示值
     * @return 转换得到的 JSONObject
     */
    public static JSONObject toJsonObject(String[][] strArr) throws JSONException {

        JSONObject jObject = new JSONObject();

        // Each row needs at least two entries; a repeated key overwrites the earlier one, e.g.
        // {{"a","1"},{"a","2"}} gives {"a":"2"}.
        for (int i = 0; i < strArr.length; i++) {


            jObject.put(strArr[i][0], strArr[i][1]);
        }

        return jObject;
    }

    //********************************************
    // 【3】支持方法
    //********************************************

    /**
     * 读文件，供 loadJsonArray 方法调用；文件不存在时写入空数组
     *
     * @param context  当前上下文对象
     * @param pathName 文件名和相对路径，如 example.txt
     * @return 读取到的文件内容
     */
    public static String readFile(Context context, String pathName) {

        BufferedReader reader = null;

        StringBuilder content = new StringBuilder();

        try {

            FileInputStream inputStream = context.openFileInput(pathName);

            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;

            // Lines are joined without separators, which keeps JSON content parseable.
            while ((line = reader.readLine()) != null) {

                content.append(line);
            }
        }
        catch (FileNotFoundException e) {

            // A missing file is created holding an empty array, but this call still returns empty
            // text; loadJsonArray then fails to parse that text and returns a new empty JSONArray,
            // so the first load yields [] as well.
            try {

                writeFile(context, pathName, new JSONArray("[]"));
            }
            catch (JSONException ee) {

            }
        }
        catch (IOException e) {

            e.printStackTrace();
        }
        finally {

            // Closing the reader also closes the underlying file stream.
            if (reader != null) {

                try {

                    reader.close();
                }
                catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        return content.toString();
    }

    /**
     * JSON 数组读取转换方法，供 loadArray 方法调用
     *
     * @param context  当前上下文对象
     * @param pathName 文件名和相对路径，如 example.txt
     * @return JSON 数组，读取失败返回空数组
     */
    protected static JSONArray loadJsonArray(Context context, String pathName) {

        try {

            // Any parse failure, including empty text from a missing or unreadable file, gives an
            // empty array rather than null.
            return new JSONArray(readFile(context, pathName));
        }
        catch (JSONException e) {

            return new JSONArray();
        }
    }


    /**
     * 写文件，供 saveArray 方法调用
     *
     * @param context  当前上下文对象
     * @param pathName 文件名和相对路径，如 example.txt
     * @param jsonArr  需写入的 JSONArray
     * @return 总是返回 true
     */
    protected static boolean writeFile(Context context, String pathName, JSONArray jsonArr) {

        BufferedWriter writer = null;

        try {

            // MODE_PRIVATE replaces any existing content of the file.
            FileOutputStream outputStream = context.openFileOutput(pathName, Context.MODE_PRIVATE);

            writer = new BufferedWriter(new OutputStreamWriter(outputStream));

            writer.write(jsonArr.toString());
        }
        catch (IOException e) {

            e.printStackTrace();

            // Failures are shown as a Toast, which needs a thread with a Looper; the method still
            // returns true.
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        }
        finally {

            if (writer != null) {

                try {

                    // close flushes the buffered JSON text to the file; without it the file could
                    // be left empty.
                    writer.close();
                }
                catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * 保存 string 型 Pref
     *
     * @param context 当前上下文对象
     * @param key     值的 key
     * @param value   需存入的值
     * @return 总是返回 true
     */
    public static boolean savePref(Context context, String key, String value) {

        return putStringPref(context, key, value);
    }


    /**
     * 在应用文件目录中查找文件名包含 name 的文件
     *
     * @param context 当前上下文对象
     * @param name    要匹配的文件名片段
     * @return 找到的文件路径，未找到时返回空字符串
     */
    public static String findFilePath(Context context, String name) {

        // listFiles is called again on each use, and the first name containing the fragment wins,
        // e.g. "data" matches "userdata.json"; the order follows the directory listing.
        File file = new File(context.getFilesDir().toString());

        for (int i = 0; i < file.listFiles().length; i++) {

            if (file.listFiles()[i].getName().contains(name)) {

                return file.listFiles()[i].getPath();
            }
        }

        return "";
    }


    /**
     * 在 JSON 数组中查找 key 的值等于 value 的第一个对象
     *
     * @return 其下标，未找到时返回 -1
     */
    public static int indexOf(JSONArray array, String key, String value) {

        for (int i = 0; i < array.length(); i++) {

            // Every element must be a JSONObject and value must be non-null; optString compares
            // the value as text, so a number 5 in the array matches value "5".
            if (value.equals(array.optJSONObject(i).optString(key))) {

                return i;
            }
        }

        return -1;
    }
}
