/*
 * Collects an account and a password, rejects blank input or input containing '&', and passes the
 * rest to AccountAuth.login. The outcome comes back as broadcasts: "accountLogin" closes the
 * screen, and "loginError" carries an int "code" that picks a toast. The receiver is registered at
 * the end of onCreate and unregistered in onDestroy, so results are heard only while the activity
 * exists.
 */
package zenvafen.doing.activities.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import zenvafen.doing.R;
import zenvafen.doing.util.AccountAuth;
import zenvafen.doing.util.Storage;
import zenvafen.doing.views.BaseActivity;

public class LoginActivity extends BaseActivity {
    /**
     * These are the two actions the receiver below switches on, and no other action reaches it.
     */
    private static IntentFilter buildFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("accountLogin");
        intentFilter.addAction("loginError");
        return intentFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it. The stored "pref_25" style falls back to R.style.DefTheme.
        setTheme(Storage.getIntPref(this, "pref_25", R.style.DefTheme));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText account = findViewById(R.id.account);
                EditText password = findViewById(R.id.password);
                // Trimming makes input of only spaces count as empty: for example, "   " fails
                // this check.
                if (account.getText().toString().trim().equals("")
                        || password.getText().toString().trim().equals("")) {
                    Toast.makeText(LoginActivity.this, "请输入内容", Toast.LENGTH_LONG).show();
                    return;
                }
                // This check uses the untrimmed text. Any '&' anywhere in either field stops the
                // attempt before AccountAuth.login is called.
                if (account.getText().toString().contains("&")
                        || password.getText().toString().contains("&")) {
                    Toast.makeText(LoginActivity.this, "请不要输入特殊字符 &", Toast.LENGTH_LONG).show();
                    return;
                }
                // The untrimmed text is passed on, so leading or trailing spaces reach
                // AccountAuth.login as typed. The final true is passed through as is.
                AccountAuth.login(LoginActivity.this, account.getText().toString(),
                        password.getText().toString(), true);
            }
        });
        //注册监听
        registerReceiver(accountReceiver, buildFilter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and this catch keeps onDestroy from failing in that case.
        try {
            unregisterReceiver(accountReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    //广播接收者
    public final BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions added in buildFilter arrive here, so exactly one of the cases
            // matches.
            switch (intent.getAction()) {
                case "accountLogin":
                    finish();
                    break;
                case "loginError":
                    // A missing "code" extra defaults to 0, which shows the login-success toast.
                    // Codes outside 0 to 7 show nothing.
                    switch (intent.getIntExtra("code", 0)) {
                        case 0:
                            Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            Toast.makeText(LoginActivity.this, "登录失败，服务器错误", Toast.LENGTH_LONG).show();
                            break;
                        case 2:
                            Toast.makeText(LoginActivity.this, "不是一个合法的邮箱地址", Toast.LENGTH_LONG).show();
                            break;
                        case 3:
                            Toast.makeText(LoginActivity.this, "密码错误", Toast.LENGTH_LONG).show();
                            break;
                        case 4:
                            Toast.makeText(LoginActivity.this, "未能找到用户", Toast.LENGTH_LONG).show();
                            break;
                        case 5:
                            Toast.makeText(LoginActivity.this, "注册失败，服务器错误", Toast.LENGTH_LONG).show();
                            break;
                        case 6:
                            Toast.makeText(LoginActivity.this, "该邮箱已被注册", Toast.LENGTH_LONG).show();
                            break;
                        case 7:
                            Toast.makeText(LoginActivity.this, "注册成功，请尝试重新登录", Toast.LENGTH_LONG).show();
                            break;
                    }
                    break;
            }
        }
    };
}
