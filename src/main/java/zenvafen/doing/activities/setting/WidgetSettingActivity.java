/*
 * Settings screen for home-screen widgets. Its switches load stored booleans and write them back
 * as strings. Three items open dialogs: a pair of seekbars for the widget size range, a preset
 * colour picker, and a text-size seekbar with a live preview. Dialog values reach DatabaseHelper
 * only when OK is pressed or a colour is picked. onStop then asks the widget providers to redraw,
 * so changes reach the widgets after the screen is left.
 */
package zenvafen.doing.activities.setting;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.Preference;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import zenvafen.doing.R;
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
        // The title is fixed text, while the subtitle comes from a string resource.
        return "Widgets";
    }

    @Override
    public int getRightButtonType() {
        return RIGHT_BUTTON_NONE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = WidgetSettingBinding.inflate(getLayoutInflater());
        getContentLayout().addView(binding.getRoot(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // When nothing is stored, pref_71, pref_78 and pref_79 start on and pref_74 starts off.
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
        // Both seekbars start at their stored values, or 19 for the maximum and 7 for the minimum
        // when nothing is stored.
        View layout = LayoutInflater.from(this).inflate(R.layout.widget_size_dialog, null);
        ((QianwuSeekbar) layout.findViewById(R.id.widget_size_max)).setValue(
                DatabaseHelper.getInt("pref_72", 19));
        ((QianwuSeekbar) layout.findViewById(R.id.widget_size_min)).setValue(
                DatabaseHelper.getInt("pref_73", 7)
        );
        // The OK handler is given the same layout, so it reads the seekbars the user moved.
        new DialogBuilder(this)
                .setTitle(getString(R.string.setting_widget_size_title))
                .setMessage(getString(R.string.setting_widget_size_message))
                .setView(layout)
                .setPositiveButton(getString(R.string.setting_ok), (view) -> saveWidgetSizes(layout, view))
                .setNegativeButton(getString(R.string.setting_cancel), null)
                .show();
        return false;
    }

    private void saveWidgetSizes(View layout, View btn) {
        int max = ((QianwuSeekbar) layout.findViewById(R.id.widget_size_max)).getValue();
        int min = ((QianwuSeekbar) layout.findViewById(R.id.widget_size_min)).getValue();
        // Equal values are accepted. Max 10 with min 12 shows the toast and stores neither value,
        // while max 10 with min 10 stores both.
        if (min > max) {
            ToastUtil.show(this, getString(R.string.setting_widget_size_invalid), Toast.LENGTH_LONG);
            return;
        }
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
        // The picker opens on the stored colour, or black when none is stored, and offers preset
        // swatches.
        ColorPickerDialog picker = ColorPickerDialog.newBuilder()
                .setColor(DatabaseHelper.getInt("pref_75", Color.BLACK))
                .setDialogType(ColorPickerDialog.TYPE_PRESETS)
                .create();
        picker.setColorPickerDialogListener(new ColorPickListener() {
            @Override
            public void onDialogDismissed(int dialogId) {

            }

            @Override
            public void onColorSelected(int dialogId, int color) {
                // The colour is saved as soon as it is picked; dismissing without a pick keeps the
                // old value.
                DatabaseHelper.putInt("pref_75", color);
            }
        });
        // "Q" is the fragment tag under which the dialog is added.
        picker.show(this.getSupportFragmentManager(), "Q");
        return false;
    }

    /**
     * 选择文本大小
     */
    private boolean showTextSizeDialog(Preference preference){
        View layout = LayoutInflater.from(this).inflate(R.layout.widget_text_size_dialog, null);
        TextView preview = layout.findViewById(R.id.widget_text_size_preview);
        // Fixed sample text for the preview. Each seekbar move re-reads the value and resizes this
        // preview before anything is saved.
        preview.setText("千点寒梅晓角中，\n一番春信画楼东。");
        ((QianwuSeekbar) layout.findViewById(R.id.widget_text_size_seekbar)).setValue(
                DatabaseHelper.getInt("pref_76", 20));
        ((QianwuSeekbar) layout.findViewById(R.id.widget_text_size_seekbar)).setOnValueChangeListener(() -> applyTextSize(preview, layout));

        new DialogBuilder(this)
                .setTitle(getString(R.string.setting_widget_text_size_title))
                .setView(layout)
                .setPositiveButton(getString(R.string.setting_ok), (view) -> saveTextSize(layout, view))
                .setNegativeButton(getString(R.string.setting_cancel), null)
                .show();
        return false;
    }

    private static void applyTextSize(TextView preview, View layout) {
        int value = ((QianwuSeekbar) layout.findViewById(R.id.widget_text_size_seekbar)).getValue();
        // The value is applied in scaled pixels, so the preview also follows the system font
        // scale.
        preview.setTextSize(TypedValue.COMPLEX_UNIT_SP, value);
    }

    private static void saveTextSize(View layout, View view) {
        int value = ((QianwuSeekbar) layout.findViewById(R.id.widget_text_size_seekbar)).getValue();
        // Reached only through OK; cancelling leaves pref_76 unchanged.
        DatabaseHelper.putInt("pref_76", value);
    }

    @Override
    public String getSubtitleText() {
        return getString(R.string.setting_widget_subtitle);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop of the activity, whether or not anything changed, so the widgets
        // redraw from the stored settings.
        FaststartWidgetProvider.updateWidgets(this);
        TodayFocusTimeWidgetProvider.updateWidgets(this);
        MottoWidgetProvider.refreshMotto(this);
    }
}
