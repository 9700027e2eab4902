/*
 * An activity with empty content that only shows a dialog for starting a quick focus session. The
 * dialog offers a timing mode (index 0) or a tomato mode (index 1), plus an optional title.
 * Starting builds a Pomodoro, hands it to FocusingActivity inside a Bundle under the "data" extra,
 * and finishes. The chosen index and the title live in one-element arrays so the dialog's lambdas
 * can change them. Dismissing the dialog also finishes the activity.
 */
package zenvafen.doing.activities.focusing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import zenvafen.doing.R;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.ViewStyle;

import n4.DatabaseHelper;

import p4.DialogBuilder;

public class ToFaststartActivity extends Activity {

    /**
     * Each mode card's click restyles the dialog and stores the returned index in the shared
     * mode[0].
     */
    private void selectFastMode(int[] mode, View dialogView, View v) {
        mode[0] = updateSelection(0, dialogView, this);
    }

    private void selectPomodoroMode(int[] mode, View dialogView, View v) {
        mode[0] = updateSelection(1, dialogView, this);
    }

    private void focusInput(View dialogView, View v) {
        dialogView.findViewById(R.id.input).requestFocus();
    }

    /**
     * The color comes from preference pref_80, defaulting to #FFC107. Index 0 builds a MODE_TIMING
     * mode passing -1 for its counts; index 1 builds a MODE_TOMATO mode passing 25, 5 and 4.
     */
    private void startFocus(int[] mode, String[] title, View v) {
        Pomodoro focusMode = null;

        switch (mode[0]) {
            case 0:
                // A blank title such as "  " trims to empty and gets the default name; a non-blank
                // title is kept untrimmed, so " Read " keeps its spaces.
                focusMode = new Pomodoro(title[0].trim().equals("") ? "碎片计时" : title[0], "", DatabaseHelper.getString("pref_80", "#FFC107"), Pomodoro.MODE_TIMING, -1, -1, -1, -10, -1, "");
                break;
            case 1:
                focusMode = new Pomodoro(title[0].trim().equals("") ? "快速标准番茄" : title[0], "", DatabaseHelper.getString("pref_80", "#FFC107"), Pomodoro.MODE_TOMATO, 25, 5, 4, -11, -1, "");
                break;
            default:
                focusMode = new Pomodoro();
        }

        Bundle data = new Bundle();
        data.putSerializable("focusMode", focusMode);
        // The mode is nested inside a Bundle stored under the "data" extra rather than put on the
        // Intent directly.
        startActivity(new Intent(this, FocusingActivity.class).putExtra("data", data));
        overridePendingTransition(R.anim.start_focusing_enter, R.anim.start_focusing_exit);
        finish();
    }

    private void onDialogDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * Restyles every card in the container by its index. The selected card gets a white background
     * with colored icon and text; the others get a colored background with white icon and text.
     * Index 0 uses colorAccent and any other index colorPrimary. For selected 1, card 0 is accent
     * with white content and card 1 is white with primary content. The same index is returned.
     */
    private int updateSelection(int selected, View view, Activity activity) {
        LinearLayout container = view.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            CardView card = ((CardView) container.getChildAt(i));

            card.setCardBackgroundColor(activity.getResources().getColor(selected == i ? R.color.white : (i == 0 ? R.color.colorAccent : R.color.colorPrimary)));
            ((ImageView) card.findViewWithTag("icon")).setImageTintList(ColorStateList.valueOf(activity.getResources().getColor(selected != i ? R.color.white : (i == 0 ? R.color.colorAccent : R.color.colorPrimary))));
            ((ImageView) card.findViewWithTag("choose_imageview")).setImageTintList(ColorStateList.valueOf(activity.getResources().getColor(selected != i ? R.color.white : (i == 0 ? R.color.colorAccent : R.color.colorPrimary))));
            ((TextView) card.findViewWithTag("title")).setTextColor(activity.getResources().getColor(selected != i ? R.color.white : (i == 0 ? R.color.colorAccent : R.color.colorPrimary)));
            ((TextView) card.findViewWithTag("content")).setTextColor(activity.getResources().getColor(selected != i ? R.color.white : (i == 0 ? R.color.colorAccent : R.color.colorPrimary)));
        }
        // Only 0 and 1 toggle the fast and normal icons; any other value leaves them as they are.
        switch (selected) {
            case 1:
                view.findViewById(R.id.fast_icon).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.normal_icon).setVisibility(View.VISIBLE);
                break;
            case 0:
                view.findViewById(R.id.fast_icon).setVisibility(View.VISIBLE);
                view.findViewById(R.id.normal_icon).setVisibility(View.INVISIBLE);
                break;
        }
        ((CardView) view.findViewById(R.id.start_focusing)).setCardBackgroundColor(activity.getResources().getColor(selected == 0 ? R.color.colorAccent : R.color.colorPrimary));

        return selected;
    }

    public void showModeDialog() {
        int[] mode = new int[]{0}; // 0 for fast mode and 1 for normal.
        // One-element array so the TextWatcher can replace the title that startFocus later reads.
        final String[] title = {""};

        View dialogView = LayoutInflater.from(this).inflate(R.layout.fast_start_choose_mode_dialog, null);

        dialogView.findViewById(R.id.fastMode).setOnClickListener(view -> selectFastMode(mode, dialogView, view));
        dialogView.findViewById(R.id.pomodoroMode).setOnClickListener(view -> selectPomodoroMode(mode, dialogView, view));
        dialogView.findViewById(R.id.edit_title).setOnClickListener(view -> focusInput(dialogView, view));

        ((EditText) dialogView.findViewById(R.id.input)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit stores the full text and mirrors it into the focus_title preview.
                title[0] = s.toString();
                ((TextView) dialogView.findViewById(R.id.focus_title)).setText(title[0]);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        dialogView.findViewById(R.id.start_focusing).setOnClickListener(view -> startFocus(mode, title, view));

        ViewStyle.apply(dialogView.findViewById(R.id.fastMode));
        ViewStyle.apply(dialogView.findViewById(R.id.pomodoroMode));
        ViewStyle.apply(dialogView.findViewById(R.id.start_focusing));

        // Runs the fast-mode click handler once so the dialog opens with index 0 selected and
        // styled.
        dialogView.findViewById(R.id.fastMode).performClick();

        // Dismissing the dialog finishes the activity, so backing out does not leave the empty
        // screen behind.
        new DialogBuilder(this).setTitle(getString(R.string.choose_focus_mode)).setView(dialogView).setOnDismissListener(dialog -> onDialogDismiss(dialog)).show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bare View is the content; the dialog is the only visible UI.
        setContentView(new View(this));
        showModeDialog();
    }

}
