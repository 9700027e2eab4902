package zenvafen.doing.activities.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import zenvafen.doing.views.QianwuSeekbar;
import zenvafen.doing.widget.FaststartWidgetProvider;
import zenvafen.doing.widget.MottoWidgetProvider;
import zenvafen.doing.widget.TodayFocusTimeWidgetProvider;

import h4.WidgetSettingBinding;

import n4.DatabaseHelper;

import n4.ToastUtil;

import p4.BaseActivity;
import p4.DialogBuilder;

import w3.ColorPickListener;

public class WidgetSettingActivity extends BaseActivity {

    public WidgetSettingBinding binding;

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    @Override
    public String getTitleText() {
        return "Widgets";
    }

    @Override
    public int getRightButtonType() {
        return 10001;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = WidgetSettingBinding.inflate(getLayoutInflater());
        getContentLayout().addView(binding.getRoot(), -1, -2);
        binding.pref71Switch.setChecked(DatabaseHelper.getBoolean("pref_71", true), true);
        binding.pref71Switch.setOnPreferenceChangeListener(WidgetSettingActivity::onToggleUnfinishedCountChanged);
        binding.sizeItem.setOnPreferenceClickListener(this::showSizeDialog);
        binding.pref74Switch.setChecked(DatabaseHelper.getBoolean("pref_74", false), true);
        binding.pref74Switch.setOnPreferenceChangeListener(WidgetSettingActivity::onToggleShowToolsChanged);
        binding.pref78Switch.setChecked(DatabaseHelper.getBoolean("pref_78", true), true);
        binding.pref78Switch.setOnPreferenceChangeListener(WidgetSettingActivity::onToggleShowListChanged);
        binding.pref79Switch.setChecked(DatabaseHelper.getBoolean("pref_79", true), true);
        binding.pref79Switch.setOnPreferenceChangeListener(WidgetSettingActivity::onToggleShowYearChanged);
        binding.colorItem.setOnPreferenceClickListener(this::pickColor);
        binding.textSizeItem.setOnPreferenceClickListener(this::showTextSizeDialog);
    }

    private static boolean onToggleUnfinishedCountChanged(Preference preference, Object newValue){
        DatabaseHelper.putString("pref_71", String.valueOf(((Boolean) newValue).booleanValue()));
        return false;
    }

    /**
     * 设置尺寸的最大值与最小值
     */
    private boolean showSizeDialog(Preference preference){
        // Both seekbars open at the stored values, with 19 as the default maximum and 7 as the
        // default minimum.
        View layout = LayoutInflater.from(this).inflate(2131558606, null);
        ((QianwuSeekbar) layout.findViewById(2131362568)).setValue(
                DatabaseHelper.getInt("pref_72", 19));
        ((QianwuSeekbar) layout.findViewById(2131362054)).setValue(
                DatabaseHelper.getInt("pref_73", 7)
        );
        new DialogBuilder(this)
                .setTitle(getString(2131821221))
                .setMessage(getString(2131821225))
                .setView(layout)
                .setPositiveButton(getString(2131820742), (view) -> saveWidgetSizes(layout, view))
                .setNegativeButton(getString(2131820617), null)
                .show();
        return false;
    }

    private void saveWidgetSizes(View layout, View btn) {
        int max = ((QianwuSeekbar) layout.findViewById(2131362568)).getValue();
        int min = ((QianwuSeekbar) layout.findViewById(2131362054)).getValue();
        // A minimum above the maximum is rejected with a toast, and neither value is saved. Equal
        // values are allowed.
        if (min > max) {
            ToastUtil.show(this, getString(2131821226), 1);
            return;
        }
        // Both sizes are written together and only after the check, so this screen never stores a
        // pair with min greater than max.
        DatabaseHelper.putInt("pref_72", max);
        DatabaseHelper.putInt("pref_73", min);
    }

    private static boolean onToggleShowToolsChanged(Preference preference, Object newValue){
        DatabaseHelper.putString("pref_74", String.valueOf(((Boolean) newValue).booleanValue()));
        return false;
    }

    private static boolean onToggleShowListChanged(Preference preference, Object newValue){
        DatabaseHelper.putString("pref_78", String.valueOf(((Boolean) newValue).booleanValue()));
        return false;
    }

    private static boolean onToggleShowYearChanged(Preference preference, Object newValue){
        DatabaseHelper.putString("pref_79", String.valueOf(((Boolean) newValue).booleanValue()));
        return false;
    }

    /**
     * 选择颜色
     */
    private boolean pickColor(Preference preference){
        // Black is the starting colour when pref_75 has never been set. The chosen colour is
        // stored as an ARGB int.
        ColorPickerDialog picker = ColorPickerDialog.newBuilder()
                .setColor(DatabaseHelper.getInt("pref_75", Color.BLACK))
                .setDialogType(1)
                .create();
        picker.setColorPickerDialogListener(new ColorPickListener() {
            @Override
            public void onDialogDismissed(int dialogId) {

            }

            @Override
            public void onColorSelected(int dialogId, int color) {
                DatabaseHelper.putInt("pref_75", color);
            }
        });
        picker.show(this.getSupportFragmentManager(), "Q");
        return false;
    }

    /**
     * 选择文本大小
     */
    private boolean showTextSizeDialog(Preference preference){
        View layout = LayoutInflater.from(this).inflate(2131558605, null);
        TextView preview = layout.findViewById(2131362628);
        // These sample lines show the chosen size. The listener below resizes them live as the
        // seekbar moves.
        preview.setText("千点寒梅晓角中，\n一番春信画楼东。");
        ((QianwuSeekbar) layout.findViewById(2131362144)).setValue(
                DatabaseHelper.getInt("pref_76", 20));
        ((QianwuSeekbar) layout.findViewById(2131362144)).setOnValueChangeListener(() -> applyTextSize(preview, layout));

        // pref_76 (default 20) changes only when the positive action runs, so cancelling keeps the
        // old size even after previewing another.
        new DialogBuilder(this)
                .setTitle(getString(2131821229))
                .setView(layout)
                .setPositiveButton(getString(2131820742), (view) -> saveTextSize(layout, view))
                .setNegativeButton(getString(2131820617), null)
                .show();
        return false;
    }

    private static void applyTextSize(TextView preview, View layout) {
        int value = ((QianwuSeekbar) layout.findViewById(2131362144)).getValue();
        // The seekbar value is taken as sp, e.g. 20 gives 20 sp text.
        preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
    }

    private static void saveTextSize(View layout, View view) {
        int value = ((QianwuSeekbar) layout.findViewById(2131362144)).getValue();
        DatabaseHelper.putInt("pref_76", value);
    }

    @Override
    public String getSubtitleText() {
        return getString(2131821369);
    }

    /**
     * The widgets are redrawn once when this screen stops rather than after each change. Edits
     * made here reach them only at that point.
     */
    @Override
    protected void onStop() {
        super.onStop();
        FaststartWidgetProvider.updateWidgets(this);
        TodayFocusTimeWidgetProvider.updateWidgets(this);
        MottoWidgetProvider.refreshMotto(this);
    }
}
