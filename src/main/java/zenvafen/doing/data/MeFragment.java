/*
 * Builds the personal page: a header for the signed-in user, and rows that switch preferences,
 * open other screens, and move focus modes to and from the clipboard. onCreateView inflates the
 * layout into rootView and wires every listener. getScrollView, onAccountChanged and onShown look
 * up views through rootView, so they need onCreateView to have run first. Preferences go through
 * Storage under keys such as pref_13 and pref_25, and account state comes from the static
 * DoingApplication.currentUser, where uid -1 means signed out. The page also shows days since
 * install, the ceiling of elapsed days since the millisecond time stored under firstRun, so 36
 * hours shows as 2.
 */
package zenvafen.doing.data;

import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.activities.about.AboutActivity;
import zenvafen.doing.activities.account.LoginActivity;
import zenvafen.doing.activities.perm.PermissionActivity;
import zenvafen.doing.activities.setting.SettingActivity;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.model.User;
import zenvafen.doing.util.Codec;
import zenvafen.doing.util.ColorUtils;
import zenvafen.doing.util.Storage;
import zenvafen.doing.views.BaseFragment;
import zenvafen.doing.views.MyImageView;
import zenvafen.doing.views.SuperButton;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeFragment extends BaseFragment {

    /**
     * Assigned in onCreateView and null before it, so any method here that reads views through it
     * throws a NullPointerException if called earlier.
     */
    private View rootView;
    @Override
    public String getTitle() {
        return "我的";
    }

    @Override
    public String getSubtitle() {
        return "属于您的私人空间";
    }

    @Override
    public ScrollView getScrollView() {
        return rootView.findViewById(R.id.sv);
    }

    @Override
    public void onShown() {
        // Showing the page refreshes the account header the same way an account change does.
        onAccountChanged();
    }

    @Override
    public View getContentView() {
        // Inflated with no parent container, and a tap anywhere on the returned view opens the
        // about screen.
        View view = getActivity().getLayoutInflater().inflate(R.layout.action_me, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), AboutActivity.class));
            }
        });
        return view;
    }

    @Override
    public void onAccountChanged() {
        // A uid of -1 is the signed-out state and gets placeholder text with the default account
        // icon; any other uid shows that user's name and loads the head image from its URL.
        if (DoingApplication.currentUser.getUid() != -1) {
            ((TextView) rootView.findViewById(R.id.username)).setText(DoingApplication.currentUser.getUsername());
            ((MyImageView) rootView.findViewById(R.id.head)).setImageURL(DoingApplication.currentUser.getHeadImageUrl());
        } else {
            ((TextView) rootView.findViewById(R.id.username)).setText("未登录");
            ((MyImageView) rootView.findViewById(R.id.head)).setImageDrawable(getResources().getDrawable(R.drawable.ic_account));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before anything below runs, because getScrollView and
        // onAccountChanged look up views through it.
        rootView = inflater.inflate(R.layout.fragment_me, container, false);
        addTopSpacer(true);
        addBottomSpacer(true);

        ((SuperButton) rootView.findViewById(R.id.setting)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), SettingActivity.class));
            }
        });

        final SuperButton supermodeButton = rootView.findViewById(R.id.supermode);
        // Status 1 when the stored flag is true and 2 otherwise, including when pref_13 was never
        // saved.
        supermodeButton.setStatus(Storage.getBoolPref(getActivity(), "pref_13",
                false) ? 1 : 2);
        supermodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The usage-stats permission is checked again on every tap, because the user can
                // grant or revoke it in system settings while this page stays open.
                AppOpsManager appOpsManager = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        Process.myUid(), getActivity().getPackageName());
                boolean granted = mode == AppOpsManager.MODE_ALLOWED;

                if (granted) {
                    // The new value comes from the button's shown status, not from storage, and is
                    // saved as the text "true" or "false". For example, status 2 becomes 1 and
                    // "true" is saved.
                    boolean wasOn = supermodeButton.getStatus() == 1;
                    supermodeButton.setStatus(wasOn ? 2 : 1);
                    Storage.savePref(getActivity(), "pref_13",
                            String.valueOf(!wasOn));
                } else {
                    // Without the permission, neither the status nor pref_13 changes; the user is
                    // sent to the permission screen with a toast giving the reason.
                    startActivity(new Intent(getActivity(), PermissionActivity.class));
                    Toast.makeText(getActivity(), "该功能需要授予 应用使用情况 权限后，才能使用", Toast.LENGTH_LONG).show();
                }
            }
        });

        final SuperButton nightModeButton = rootView.findViewById(R.id.nightmode);
        // The button's state comes from a string comparison of "pref_25" against the dark theme id.
        // The theme picker below writes into the same key.
        nightModeButton.setStatus(!Storage.getStringPref(getActivity(), "pref_25",
                String.valueOf(R.style.DefTheme)).equals(String.valueOf(R.style.DarkTheme)) ? 2 : 1);
        nightModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read from storage at tap time, so a theme picked in the theme dialog counts too.
                // Any stored id other than the dark one makes this tap switch to dark, and the
                // dark id switches back to DefTheme, not to an earlier colour theme.
                boolean turnOn = !Storage.getStringPref(getActivity(), "pref_25",
                        String.valueOf(R.style.DefTheme)).equals(String.valueOf(R.style.DarkTheme));
                nightModeButton.setStatus(turnOn ? 1 : 2);
                Storage.savePref(getActivity(), "pref_25",
                        String.valueOf(turnOn ? R.style.DarkTheme : R.style.DefTheme));
                Toast.makeText(getActivity(), "已" + (turnOn ? "开启" : "关闭") + "夜间模式，将在下次启动时生效", Toast.LENGTH_SHORT).show();
            }
        });

        rootView.findViewById(R.id.perm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), PermissionActivity.class));
            }
        });

        rootView.findViewById(R.id.importData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh EditText for each dialog, held to 128 dp tall by both its layout params
                // and its max height.
                final EditText text = new EditText(getActivity());
                text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ColorUtils.dpToPx(getActivity(), 128.0F))
                );
                text.setMaxHeight(ColorUtils.dpToPx(getActivity(), 128.0F));

                new AlertDialog.Builder(getActivity()).setView(text).setTitle("请输入Doing++专注模式文本")
                        .setMessage("他们通常以[Doing++专注模式]开头与结尾").setPositiveButton("完成", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String data;

                        try {
                            String input = text.getText().toString();
                            // The tag only has to appear somewhere. Every occurrence is removed
                            // before decoding, so text with one tag or with tags at both ends
                            // reaches Base64 decoding the same way.
                            if (!input.contains("[Doing++专注模式]")) {
                                Toast.makeText(getActivity(), "别闹！您输入的不是合法的 Doing++专注模式 神秘代码。", Toast.LENGTH_LONG).show();
                                return;
                            }

                            data = Codec.decompress(Codec.decodeBase64(input.replace("[Doing++专注模式]", "")));
                            // An empty decompressed result is rejected with the same message as a
                            // decoding failure.
                            if (data.equals("")) {
                                Toast.makeText(getActivity(), "别闹！！", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } catch (IOException e) {
                            Toast.makeText(getActivity(), "别闹！！", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // 处理data数据
                        JSONArray jsonArray;
                        try {
                            // The decoded text must be a JSON array of objects. A non-object
                            // element throws JSONException and stops the loop at that index.
                            jsonArray = new JSONArray(data);
                            for (int index = 0; index < jsonArray.length(); index++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(index);
                                // The id and position are one more than the largest id in
                                // DoingApplication.focusModes, as FocusModeEditPopup gives a new
                                // mode, and are worked out again for every entry, so imported
                                // values are replaced. For example, ids 0 and 3 give 4.
                                int id = 0;
                                for (Pomodoro focusMode : DoingApplication.focusModes)
                                    id = Math.max(id, focusMode.getId() + 1);
                                jsonObject.put("id", id);
                                jsonObject.put("position", id);
                                Pomodoro pomodoro = new Pomodoro(jsonObject);
                                ((DoingApplication) getActivity().getApplication()).getFocusModes().add(pomodoro);
                                ((DoingApplication) getActivity().getApplication()).saveFocusModes();
                            }

                            Toast.makeText(getActivity(), "导入成功！", Toast.LENGTH_LONG).show();
                        } catch (JSONException | NullPointerException e) {
                            // Parse errors and null dereferences anywhere in the loop both end
                            // here with the same toast.
                            Toast.makeText(getActivity(), "别闹！！", Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton("取消", null).show();
            }
        });

        rootView.findViewById(R.id.exportData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Export wraps the compressed "focusModes" file in the same tag that
                    // import looks for, so the copied text can be pasted back into import.
                    ClipData clip = ClipData.newPlainText("text",
                            Codec.encodeBase64Wrapped(Codec.compress(Storage.loadArray((DoingApplication) getActivity().getApplication(),
                                    "focusModes").toString()), "[Doing++专注模式]"));
                    clipboard.setPrimaryClip(clip);
                } catch (IOException e) {
                    // Returning here means the success toast below appears only after the clip has
                    // been set.
                    Toast.makeText(getActivity(), "未知错误，请与开发者 @蜜柑 联系。", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(getActivity(), "内容已复制到剪贴板，请妥善保存！", Toast.LENGTH_LONG).show();
            }
        });

        rootView.findViewById(R.id.theme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Item positions 0 to 6 map to style ids in the order of the names shown; theme
                // stays 0 only if which falls outside that range.
                new AlertDialog.Builder(getActivity()).setTitle("设置主题").setItems(
                        new String[]{"默认", "少女粉", "谷歌蓝", "蜜柑", "丛林绿", "中国红", "神秘紫"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The toast is shown before the choice is saved; the saved theme
                                // is applied only after a restart.
                                Toast.makeText(getActivity(), "设置完成，重启Doing++即可改变", Toast.LENGTH_LONG).show();

                                int theme = 0;

                                switch (which) {
                                    case 0:
                                        theme = R.style.DefTheme;
                                        break;
                                    case 1:
                                        theme = R.style.PinkTheme;
                                        break;
                                    case 2:
                                        theme = R.style.BlueTheme;
                                        break;
                                    case 3:
                                        theme = R.style.OrangeTheme;
                                        break;
                                    case 4:
                                        theme = R.style.GreenTheme;
                                        break;
                                    case 5:
                                        theme = R.style.RedTheme;
                                        break;
                                    case 6:
                                        theme = R.style.PurpleTheme;
                                        break;
                                }
                                // Stored as the decimal text of the style id, the form the night
                                // mode button compares. None of the seven listed themes is the
                                // dark one, so after any pick the next night mode tap switches to
                                // dark.
                                Storage.savePref(getActivity(),
                                        "pref_25", "" + theme);
                            }
                        }
                ).show();
            }
        });

        rootView.findViewById(R.id.user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When signed in, a tap asks to confirm logout; when uid is -1, it opens the login
                // screen instead.
                if (DoingApplication.currentUser.getUid() != -1) {
                    new AlertDialog.Builder(getActivity()).setTitle("是否注销登录？")
                            .setMessage("您已经登录到了账号 " + DoingApplication.currentUser.getUsername()).setPositiveButton("注销", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // 清除已保存的用户信息
                            Storage.savePref(getActivity(), "pref_26", "");
                            Storage.savePref(getActivity(), "pref_27", "");

                            // 清除currentUser
                            DoingApplication.currentUser = new User();

                            // 广播注销事件
                            Intent intent = new Intent("accountLogout");
                            // The header on this page is not redrawn here. Receivers registered
                            // for the "accountLogout" action learn of the logout through this
                            // broadcast.
                            getActivity().sendBroadcast(intent);
                        }
                    }).setNegativeButton("算了", null).show();
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        });

        ((TextView) rootView.findViewById(R.id.totalinstall)).setText("已安装 " +
                String.valueOf((int) Math.ceil(
                        new Date(new Date().getTime() - Long.parseLong(Storage.getStringPref(getContext(),
                                "firstRun", "0"))).getTime() / 1000.0F / 60.0F / 60.0F / 24.0F)) + "天");

        // Runs last so the header is filled from currentUser only after rootView and every
        // listener are in place.
        onShown();
        return rootView;
    }

}
