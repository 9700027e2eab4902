/*
 * Logs in and registers accounts by posting email and password to the server on a worker thread,
 * then handing the parsed JSONArray to a Handler that reads the first element's message. Results
 * are reported only through broadcasts: every outcome goes out as a loginError intent with a code
 * extra, and a successful login also fills DoingApplication.currentUser and sends accountLogin.
 * login can chain into register when the account is unknown, and register can first ask for
 * confirmation through a dialog.
 */
package zenvafen.doing.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import zenvafen.doing.DoingApplication;
import zenvafen.doing.model.User;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;

public class AccountAuth {

    /**
     * Must be called on a thread with a Looper, typically the main thread, because the Handler
     * below binds to the calling thread's Looper. Login codes: 0 success, 1 server error or
     * unreadable reply, 2 incorrect email, 3 wrong password, 4 unknown user when registerIfNew is
     * false.
     */
    public static void login(final Context context, final String email, final String password, final boolean registerIfNew) {

        final Handler handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                JSONArray result = (JSONArray) msg.obj;
                try {
                    // The message checks are separate ifs, but the strings differ, so at most one
                    // branch runs; a message that matches none sends no broadcast at all.
                    if (result.getJSONObject(0).getString("message").equals("Server error.")) {

                        Intent errorIntent = new Intent("loginError");

                        errorIntent.putExtra("code", 1);

                        context.sendBroadcast(errorIntent);
                    }

                    if (result.getJSONObject(0).getString("message").equals("Not a correct email.")) {

                        Intent errorIntent = new Intent("loginError");

                        errorIntent.putExtra("code", 2);

                        context.sendBroadcast(errorIntent);
                    }

                    if (result.getJSONObject(0).getString("message").equals("Password is wrong.")) {

                        Intent errorIntent = new Intent("loginError");

                        errorIntent.putExtra("code", 3);

                        context.sendBroadcast(errorIntent);
                    }

                    if (result.getJSONObject(0).getString("message").equals("Unable to search user.")) {

                        // With registerIfNew the registration dialog is shown instead of an error,
                        // so context must be able to host an AlertDialog.
                        if (registerIfNew) {

                            register(context, email, password, true);
                        }
                        else {

                            Intent errorIntent = new Intent("loginError");

                            errorIntent.putExtra("code", 4);

                            context.sendBroadcast(errorIntent);
                        }
                    }

                    if (result.getJSONObject(0).getString("message").equals("Success.")) {

                        // Success is also announced on loginError with code 0, so listeners for
                        // that action see every outcome.
                        Intent errorIntent = new Intent("loginError");

                        errorIntent.putExtra("code", 0);

                        context.sendBroadcast(errorIntent);

                        // Saves the credentials under pref_26 (email) and pref_27 (password)
                        // before the user object is built.
                        Storage.savePref(context, "pref_26", email);
                        Storage.savePref(context, "pref_27", password);

                        DoingApplication.currentUser = new User();

                        // The uid arrives as a string and is parsed to an int; the head image URL
                        // is derived from that same uid.
                        DoingApplication.currentUser.setUid(Integer.parseInt(result.getJSONObject(0).getString("uid")));
                        DoingApplication.currentUser.setHeadImageUrl("https://www.server.example/doing/images/head/" + result.getJSONObject(0).getString("uid") + ".png");
                        DoingApplication.currentUser.setUsername(result.getJSONObject(0).getString("username"));
                        DoingApplication.currentUser.setPassword(password);
                        DoingApplication.currentUser.setEmail(email);

                        // Sent only after currentUser has been fully filled.
                        Intent loginIntent = new Intent("accountLogin");

                        context.sendBroadcast(loginIntent);
                    }
                }
                catch (JSONException e) {

                    // A reply without a first object or message resets currentUser to an empty
                    // User with uid -1 and reports code 1.
                    DoingApplication.currentUser = new User();

                    Intent errorIntent = new Intent("loginError");

                    errorIntent.putExtra("code", 1);

                    context.sendBroadcast(errorIntent);
                }

                return false;
            }
        });

        // Runs the request off the Handler's thread because Android forbids network calls on the
        // main thread; only the parsed reply crosses back, via Message.obj.
        class LoginTask extends Thread {

            @Override
            public void run() {
                super.run();

                try {

                    try {

                        JSONArray response = (new JSONArray(HttpUtils.post("https://www.server.example/doing/login_user.php", new String[]{"email", "password"}, new String[]{email, password})));

                        Message message = new Message();
                        message.obj = response;
                        handler.sendMessage(message);
                    }
                    catch (JSONException e) {

                        Intent errorIntent = new Intent("loginError");

                        errorIntent.putExtra("code", 1);

                        context.sendBroadcast(errorIntent);
                    }
                }
                catch (MalformedURLException e) {
                    // MalformedURLException is a subclass of IOException and has to be caught
                    // first; on this path nothing is broadcast.
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();

                    Intent errorIntent = new Intent("loginError");

                    errorIntent.putExtra("code", 1);

                    context.sendBroadcast(errorIntent);
                }
            }
        }

        new LoginTask().start();
    }

    /**
     * With showDialog true it only shows a confirmation dialog whose positive button calls back
     * with showDialog false; the request itself runs only on that second call. Registration codes
     * on loginError: 5 server error or failure, 6 already registered, 7 success; success does not
     * log the user in.
     */
    public static void register(final Context context, final String email, final String password, final boolean showDialog) {

        if (showDialog) {

            new AlertDialog.Builder(context)
                    .setTitle("注册")
                    .setMessage("是否注册？请确认信息无误\n\n\n邮箱：" + email + "\n\n密码：" + password)
                    .setPositiveButton("去注册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            register(context, email, password, false);
                        }
                    })
                    .setNeutralButton("我再看看", null)
                    .show();
        }
        else {

            // Created inside the else branch, so as in login it must run on a Looper thread, which
            // the dialog's button callback provides.
            final Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {

                    JSONArray result = (JSONArray) msg.obj;

                    try {

                        if (result.getJSONObject(0).getString("message").equals("Server error.")) {

                            Intent errorIntent = new Intent("loginError");

                            errorIntent.putExtra("code", 5);

                            context.sendBroadcast(errorIntent);
                        }

                        if (result.getJSONObject(0).getString("message").equals("Already registered.")) {

                            Intent errorIntent = new Intent("loginError");

                            errorIntent.putExtra("code", 6);

                            context.sendBroadcast(errorIntent);
                        }

                        if (result.getJSONObject(0).getString("message").equals("Success.")) {

                            Intent errorIntent = new Intent("loginError");

                            errorIntent.putExtra("code", 7);

                            context.sendBroadcast(errorIntent);
                        }
                    }
                    catch (JSONException e) {

                        Intent errorIntent = new Intent("loginError");

                        errorIntent.putExtra("code", 5);

                        context.sendBroadcast(errorIntent);
                    }

                    return false;
                }
            });

            class RegTask extends Thread {

                @Override
                public void run() {
                    super.run();

                    try {

                        JSONArray response = (new JSONArray(HttpUtils.post("https://www.server.example/doing/reg_user.php", new String[]{"email", "password"}, new String[]{email, password})));

                        Message message = new Message();
                        message.obj = response;
                        handler.sendMessage(message);
                    }
                    catch (IOException | JSONException e) {

                        Intent errorIntent = new Intent("loginError");

                        errorIntent.putExtra("code", 5);

                        context.sendBroadcast(errorIntent);
                    }
                }
            }

            new RegTask().start();
        }
    }
}
