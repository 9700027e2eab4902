/*
 * Shows an about screen: it fills the version label with the installed package's version name and
 * wires four buttons. Three of them open a web page through ACTION_VIEW, and one opens a mail
 * composer through ACTION_SENDTO. Each click handler catches ActivityNotFoundException, so a
 * device with no matching app gets a toast instead of a crash.
 */
package zenvafen.doing.activities.about;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import zenvafen.doing.R;
import zenvafen.doing.views.BaseActivity;
import zenvafen.doing.views.SuperButton;

public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // If the package manager cannot find this package, the exception is swallowed and the
        // version label keeps whatever text the layout gave it.
        try {
            ((TextView) findViewById(R.id.version)).
                    setText(getPackageManager().
                            getPackageInfo(
                                    getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((SuperButton) findViewById(R.id.joinQQ)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The toast after startActivity shows only when the launch did not throw. A
                    // device without a browser therefore sees the error toast alone.
                    startActivity(new Intent().setAction(Intent.ACTION_VIEW).
                            setData(Uri.parse("https://jq.qq.com/?_wv=1027&k=" +
                                    "0000000")));
                    Toast.makeText(AboutActivity.this, "QQ群：123456789", Toast.LENGTH_LONG).show();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(AboutActivity.this, "您未安装可以打开网页的应用呢(～﹃～)~zZ", Toast.LENGTH_LONG).show();
                }
            }
        });
        ((SuperButton) findViewById(R.id.coolapk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same pattern as the joinQQ button: the short toast follows only a launch
                    // that did not throw.
                    startActivity(new Intent().setAction(Intent.ACTION_VIEW).
                            setData(Uri.parse("https://www.coolapk.com/apk/com.example.app")));
                    Toast.makeText(AboutActivity.this, "~！", Toast.LENGTH_LONG).show();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(AboutActivity.this, "您未安装可以打开网页的应用呢(～﹃～)~zZ", Toast.LENGTH_LONG).show();
                }
            }
        });
        ((SuperButton) findViewById(R.id.email)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_SENDTO with a mailto URI narrows the choice to apps that handle mail
                    // addresses, and the address becomes the recipient.
                    startActivity(new Intent(Intent.ACTION_SENDTO,
                            Uri.parse("mailto:contact@mail.example")));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(AboutActivity.this, "您未安装可以发送邮件的应用呢(～﹃～)~zZ", Toast.LENGTH_LONG).show();
                }
            }
        });
        ((SuperButton) findViewById(R.id.pay)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens a web page like the first two buttons, but no toast follows a
                    // successful launch.
                    startActivity(new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(
                            "https://github.com/example-user/example-user.github.io/blob/master/_posts/2018-06-28-my-first.markdown")));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(AboutActivity.this, "您未安装可以打开网页的应用呢(～﹃～)~zZ", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
