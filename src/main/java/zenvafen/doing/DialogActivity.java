/*
 * Shows a bottom-anchored quick-start popup over a blank content view when the launching intent's
 * "data" bundle has dialogId 0. The popup has two mode cards, a name field and a start card. The
 * listener object that wires them keeps the chosen mode and the typed name in its own fields.
 * Tapping the start card turns them into a Pomodoro, serializes it into a bundle and opens
 * FocusingActivity with a shared-element transition. Mode clicks go through updateColors, so the
 * stored mode and the card colours change together.
 */
package zenvafen.doing;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import zenvafen.doing.activities.focusing.FocusingActivity;
import zenvafen.doing.model.Pomodoro;

import razerdp.basepopup.QuickPopupBuilder;
import razerdp.basepopup.QuickPopupConfig;
import razerdp.widget.QuickPopup;

public class DialogActivity extends AppCompatActivity {

    /**
     * Formats only the red, green and blue channels as a lowercase #rrggbb string and drops alpha.
     * For example, red 0x0A, green 0xFF and blue 0x00 give "#0aff00", which is then passed as the
     * Pomodoro colour.
     */
    private static String colorToHex(int color) {
        StringBuilder builder = new StringBuilder();
        String redStr = Integer.toHexString(Color.red(color));
        String greenStr = Integer.toHexString(Color.green(color));
        String blueStr = Integer.toHexString(Color.blue(color));
        // Each channel is 0 to 255, so toHexString returns one or two digits; a single digit is
        // zero-padded so every channel takes exactly two characters.
        if (redStr.length() == 1) {
            redStr = "0" + redStr;
        }

        if (greenStr.length() == 1) {
            greenStr = "0" + greenStr;
        }

        if (blueStr.length() == 1) {
            blueStr = "0" + blueStr;
        }

        return "#" + builder.append(redStr).append(greenStr).append(blueStr).toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity shows only this empty View; everything the user sees comes from the popup
        // built below.
        View mView = new View(this);
        setContentView(mView);


        Bundle data;
        // If reading the extra throws a NullPointerException, the activity finishes and returns at
        // once, so none of the code below runs.
        try {
            data = getIntent().getBundleExtra("data");
        } catch (NullPointerException e) {
            finish();
            return;
        }

        // Bundle.getInt returns 0 for a missing key, so a bundle without dialogId also opens the
        // quick-start popup; any other id leaves only the blank view.
        int dialogId = data.getInt("dialogId");
        if (dialogId == 0) {
            QuickPopupBuilder.with(this)
                    .contentView(R.layout.popup_faststart)
                    .config((new QuickPopupConfig())
                            .blurBackground(true)
                            .backgroundColor(getResources().getColor(R.color.blurBackground))
                            .gravity(Gravity.BOTTOM))
                    .setOnConfigApplyListener(new QuickPopupBuilder.OnConfigApplyListener() {
                        // Popup state shared by the click and text listeners: the chosen Pomodoro
                        // mode constant, which starts as timing, and the latest name text. The
                        // start click reads both.
                        int selectedMode = Pomodoro.MODE_TIMING;
                        String nameText = "";

                        // 切换所选模式并刷新各卡片与开始按钮的颜色
                        private void updateColors(int selected, final QuickPopup popup) {
                            // The loop below assumes every child of R.id.modes is a CardView
                            // holding views tagged icon, title and content, and that child 0 is
                            // the timing card and child 1 the tomato card.
                            LinearLayout allModes = (LinearLayout) popup.findViewById(R.id.modes);
                            // Only 0 and 1 are passed by the click listeners; any other value
                            // would leave selectedMode unchanged while still repainting.
                            switch (selected) {
                                case 0:
                                    selectedMode = Pomodoro.MODE_TIMING;
                                    break;

                                case 1:
                                    selectedMode = Pomodoro.MODE_TOMATO;
                                    break;
                            }
                            for (int i = 0; i < allModes.getChildCount(); i++) {
                                CardView modeCV = (CardView) allModes.getChildAt(i);
                                // The selected card turns white and its icon and text take the
                                // card's own colour, blue for index 0 and red otherwise.
                                // Unselected cards use that colour as background with white
                                // content. For example, selecting 1 gives card 0 a blue background
                                // with white text and card 1 a white background with red text. The
                                // start card then becomes blue for 0 and red otherwise.
                                modeCV.setCardBackgroundColor(getResources().getColor(selected == i ? R.color.white : i == 0 ? R.color.blue : R.color.red));
                                ((ImageView) modeCV.findViewWithTag("icon")).setImageTintList(ColorStateList.valueOf(getResources().getColor(selected == i ? i == 0 ? R.color.blue : R.color.red : R.color.white)));
                                ((TextView) modeCV.findViewWithTag("title")).setTextColor(getResources().getColor(selected == i ? i == 0 ? R.color.blue : R.color.red : R.color.white));
                                ((TextView) modeCV.findViewWithTag("content")).setTextColor(getResources().getColor(selected == i ? i == 0 ? R.color.blue : R.color.red : R.color.white));

                            }
                            ((CardView) popup.findViewById(R.id.start)).setCardBackgroundColor(getResources().getColor(selected == 0 ? R.color.blue : R.color.red));
                        }

                        @Override
                        public void onConfigApply(final QuickPopup popup, QuickPopupConfig config) {
                            // The indices passed here must match each card's position inside
                            // R.id.modes, because updateColors colours cards by child index.
                            popup.findViewById(R.id.timing).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    updateColors(0, popup);
                                }
                            });
                            popup.findViewById(R.id.basic).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    updateColors(1, popup);
                                }
                            });
                            // A tap anywhere on the name card moves focus into the EditText it
                            // holds.
                            popup.findViewById(R.id.nameCV).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    popup.findViewById(R.id.name).requestFocus();
                                }
                            });
                            ((EditText) popup.findViewById(R.id.name)).addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    // Each edit copies the whole text into nameText and mirrors it
                                    // on the start card's label, so the start click never reads
                                    // the EditText itself.
                                    nameText = s.toString();
                                    ((TextView) popup.findViewById(R.id.startname)).setText(nameText);
                                }

                                @Override
                                public void afterTextChanged(Editable editable) {

                                }
                            });
                            popup.findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Pomodoro mode;
                                    // Any mode other than the two set in updateColors falls
                                    // through to the default Pomodoro.
                                    switch (selectedMode) {
                                        // The arguments follow the order name, info, colour, mode,
                                        // work, rest, repeat, id, position, created date. Timing
                                        // passes -1 for all five numbers. A blank or
                                        // whitespace-only name falls back to the preset label, but
                                        // any other name is kept untrimmed, so " read" stays "
                                        // read".
                                        case Pomodoro.MODE_TIMING:
                                            // 计时模式
                                            mode = new Pomodoro(nameText.trim().equals("") ? "碎片计时" : nameText, "", colorToHex(getResources().getColor(R.color.blue)), Pomodoro.MODE_TIMING, -1, -1, -1, -1, -1, "");
                                            break;

                                        // As in the timing case, id and position are -1 and the
                                        // created date is empty; only the name, colour, mode and
                                        // durations differ.
                                        case Pomodoro.MODE_TOMATO:
                                            // 基础模式，默认25/5/4
                                            mode = new Pomodoro(nameText.trim().equals("") ? "快速标准番茄" : nameText, "", colorToHex(getResources().getColor(R.color.red)), Pomodoro.MODE_TOMATO, 25, 5, 4, -1, -1, "");
                                            break;

                                        default:
                                            // 未知模式，使用默认构造
                                            mode = new Pomodoro();
                                    }

                                    // The Pomodoro travels as a Serializable under "focusMode",
                                    // inside a bundle put under the "data" extra. This is the same
                                    // nesting this activity reads on entry.
                                    Bundle data = new Bundle();
                                    data.putSerializable("focusMode", mode);

                                    // The start card and its label are shared as "background" and
                                    // "name", so FocusingActivity's views need these transition
                                    // names for the animation to link them.
                                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(DialogActivity.this, Pair.create(popup.findViewById(R.id.start), "background"), Pair.create(popup.findViewById(R.id.startname), "name"));
                                    ActivityCompat.startActivity(DialogActivity.this, new Intent(DialogActivity.this, FocusingActivity.class).putExtra("data", data), options.toBundle());
                                }
                            });
                        }
                    })
                    .show();
        }
    }
}
