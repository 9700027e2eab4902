/*
 * Shows a popup form for creating or editing a focus mode and saves the result as a Pomodoro in
 * the application's focus mode list. The form values live in static fields. The text watchers,
 * seek bar listeners, color picker and mode tabs write to them as the user edits, so the values
 * outlast any single popup instance. showPopupWindow either loads those fields and views from a
 * Pomodoro passed through setArguments, which marks the form as an edit, or resets them for a new
 * mode. The start card builds a JSON object from the fields, turns it into a Pomodoro, stores it
 * through DoingApplication, resets the form and dismisses the popup.
 */
package zenvafen.doing;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.Storage;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.xw.repo.BubbleSeekBar;

import java.util.Date;

import org.json.JSONObject;

import razerdp.basepopup.BasePopupWindow;

public class FocusModeEditPopup extends BasePopupWindow {
    /**
     * Used for resources and toasts, and cast to both Activity and FragmentActivity, so it must be
     * a FragmentActivity.
     */
    Context context;
    /**
     * These toggles are static, so whether the extra settings and help texts are open carries over
     * between shows and between instances.
     */
    static boolean moreSettingsShown = false, helpShown = false;
    /**
     * colorHex must stay a string Color.parseColor accepts, because several views are painted from
     * it. createdDate is filled only when an existing mode is loaded for editing.
     */
    static String colorHex = "#FF9800", name = "", info = "", editTag = "", createdDate = "";
    /**
     * focusId and position are -1 while no existing mode is loaded.
     */
    static int mode = Pomodoro.MODE_TIMING, focusId = -1, position = -1;
    /**
     * The same defaults are restored by resetFields after each save.
     */
    static int workDuration = 25, restDuration = 5, repeat = 1;
    static boolean editing = false;
    /**
     * Holds a pending edit target until the next showPopupWindow consumes it and clears it.
     */
    Bundle arguments = null;

    public FocusModeEditPopup(final Context context) {
        super(context);
        this.context = context;

        final CardView help = (CardView) findViewById(R.id.help);
        final CardView moreSettings = (CardView) findViewById(R.id.more_setting);

        moreSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips first, and the views then follow its new value. Rest duration and
                // repeat also need tomato mode, and & on two booleans gives the same result as &&
                // here.
                moreSettingsShown = !moreSettingsShown;
                findViewById(R.id.infoCV).setVisibility(moreSettingsShown ? View.VISIBLE : View.GONE);
                findViewById(R.id.restdurationCV).setVisibility(moreSettingsShown&mode==Pomodoro.MODE_TOMATO ? View.VISIBLE : View.GONE);
                findViewById(R.id.repeatCV).setVisibility(moreSettingsShown&mode==Pomodoro.MODE_TOMATO ? View.VISIBLE : View.GONE);
                findViewById(R.id.colorCV).setVisibility(moreSettingsShown ? View.VISIBLE : View.GONE);
                ((ImageView) moreSettings.findViewWithTag("image")).setImageTintList(ColorStateList.valueOf(context.getResources().getColor(moreSettingsShown ? R.color.blue : R.color.white)));
                // Background and icon tint use swapped colors: when open the card is white with a
                // blue icon, and when closed it is blue with a white icon.
                moreSettings.setCardBackgroundColor(context.getResources().getColor(!moreSettingsShown ? R.color.blue : R.color.white));
            }
        });

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help toggles the "content" text inside both mode cards at once.
                helpShown = !helpShown;
                findViewById(R.id.timing).findViewWithTag("content").setVisibility(helpShown ? View.VISIBLE : View.GONE);
                findViewById(R.id.basic).findViewWithTag("content").setVisibility(helpShown ? View.VISIBLE : View.GONE);
                ((ImageView) help.findViewWithTag("image")).setImageTintList(ColorStateList.valueOf(context.getResources().getColor(helpShown ? R.color.blue : R.color.white)));
                help.setCardBackgroundColor(context.getResources().getColor(!helpShown ? R.color.blue : R.color.white));
            }
        });

        findViewById(R.id.timing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 is the timing tab, matching the child order that updateModeTabs colors.
                updateModeTabs(0, context);
            }
        });

        findViewById(R.id.basic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 1 selects tomato mode, which reveals the duration settings.
                updateModeTabs(1, context);
            }
        });

        findViewById(R.id.nameCV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the card moves focus to the text field inside it.
                findViewById(R.id.name).requestFocus();
            }
        });

        ((EditText)findViewById(R.id.name)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Also fires when setText fills the field from code, so the static name and the
                // field stay in step in both directions.
                name = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        findViewById(R.id.infoCV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.info).requestFocus();
            }
        });

        ((EditText)findViewById(R.id.info)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as name: every change, typed or set from code, is copied into the
                // static info.
                info = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((BubbleSeekBar)findViewById(R.id.workduration)).setProgress(workDuration);
        ((BubbleSeekBar)findViewById(R.id.workduration)).setOnProgressChangedListener(new com.xw.repo.BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void getProgressOnActionUp(BubbleSeekBar seekBar, int progress, float progressFloat) {
                // Values below 5 are kept as they are, so 3 stays 3 instead of snapping to 5. Zero
                // and other multiples of 5 need no snapping.
                if(progress%5 == 0 || progress < 5)
                    workDuration = progress;
                else{
                    // Snap to the nearest multiple of 5
                    for(int k = 1; k <= 4; k ++){
                        // Checking progress+k before progress-k at each distance finds the nearest
                        // multiple of 5, and since five is odd there is never a tie. For example 7
                        // snaps to 5, 8 to 10 and 13 to 15.
                        if((progress+k)%5 == 0){
                            seekBar.setProgress(progress+k);
                            // Stores the bar's own progress after the move rather than the
                            // computed number.
                            workDuration = seekBar.getProgress();
                            break;
                        }
                        if((progress-k)%5 == 0){
                            seekBar.setProgress(progress-k);
                            workDuration = seekBar.getProgress();
                            break;
                        }
                    }
                }
                notifyChanged();
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser) {

            }

            @Override
            public void onProgressChanged(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });

        ((BubbleSeekBar)findViewById(R.id.restduration)).setProgress(restDuration);
        ((BubbleSeekBar)findViewById(R.id.restduration)).setOnProgressChangedListener(new com.xw.repo.BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void getProgressOnActionUp(BubbleSeekBar seekBar, int progress, float progressFloat) {
                // Same snapping rule as the work duration, applied when the thumb is released.
                if(progress%5 == 0 || progress < 5)
                    restDuration = progress;
                else{
                    // Snap to the nearest multiple of 5
                    for(int k = 1; k <= 4; k ++){
                        if((progress+k)%5 == 0){
                            seekBar.setProgress(progress+k);
                            // Read back from the bar after moving it, as for the work duration.
                            restDuration = seekBar.getProgress();
                            break;
                        }
                        if((progress-k)%5 == 0){
                            seekBar.setProgress(progress-k);
                            restDuration = seekBar.getProgress();
                            break;
                        }
                    }
                }
                notifyChanged();
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser) {

            }

            @Override
            public void onProgressChanged(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser) {

            }
        });

        ((BubbleSeekBar)findViewById(R.id.repeat)).setProgress(repeat);
        ((BubbleSeekBar)findViewById(R.id.repeat)).setOnProgressChangedListener(new com.xw.repo.BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void getProgressOnActionUp(BubbleSeekBar seekBar, int progress, float progressFloat) {

            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser) {

            }

            @Override
            public void onProgressChanged(BubbleSeekBar seekBar, int progress, float progressFloat, boolean fromUser) {
                // Unlike the durations, repeat is stored on every progress change while dragging
                // and is not snapped.
                repeat = progress;
                notifyChanged();
            }
        });

        findViewById(R.id.colorCV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens preselected on the current color.
                int colorInt = Color.parseColor(colorHex);
                final ColorPickerDialog colorPicker = ColorPickerDialog.newBuilder()
                        .setColor(colorInt)
                        .setDialogType(ColorPickerDialog.TYPE_PRESETS)
                        .create();
                colorPicker.setColorPickerDialogListener(new com.jaredrummler.android.colorpicker.ColorPickerDialogListener() {
                    @Override
                    public void onDialogDismissed(int dialogId) {
                    }

                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        // Integer.toHexString of an opaque color such as 0xFFFF9800 gives
                        // "ffff9800", so colorHex becomes "#ffff9800", an #AARRGGBB string that
                        // parseColor reads back.
                        colorHex = "#" + Integer.toHexString(color);
                        ((CardView)findViewById(R.id.start)).setCardBackgroundColor(color);
                        ((CardView)findViewById(R.id.colorCV)).setCardBackgroundColor(color);
                    }
                });
                // Needs a FragmentActivity for its support fragment manager. "Q" is only the
                // fragment tag.
                colorPicker.show(((FragmentActivity) context).getSupportFragmentManager(), "Q");
            }
        });

        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty name a toast is shown and the popup stays open with every value
                // kept.
                if(name.length() == 0){
                    Toast.makeText(context, context.getResources().getString(R.string.check_complete), Toast.LENGTH_LONG).show();
                }else{
                    try{
                        // editing is set only by showPopupWindow when it loaded a mode from the
                        // arguments.
                        if(editing){
                            // An edit keeps the mode's createddate; only a new mode takes the
                            // current time.
                            JSONObject jsonObject = Storage.toJsonObject
                                    (
                                            new String[][]{
                                                    {"name", name},
                                                    {"info", info},
                                                    {"color", colorHex},
                                                    {"mode", String.valueOf(mode)},
                                                    {"workduration", String.valueOf(workDuration)},
                                                    {"restduration", String.valueOf(restDuration)},
                                                    {"repeat", String.valueOf(repeat)},
                                                    {"createddate", createdDate},
                                                    {"id", String.valueOf(focusId)},
                                                    {"position", String.valueOf(position)}
                                            }
                                    );

                            // The JSON object is the form Pomodoro's constructor reads, with every
                            // value passed as a string.
                            Pomodoro focusMode = new Pomodoro(jsonObject);
                            DoingApplication application = (DoingApplication)((Activity)context).getApplication();
                            // Looks for the entry with the edited id. The old entry is removed and
                            // the new one appended, so an edited mode moves to the end of the list
                            // while its position field keeps the old value. Saving happens once,
                            // and then the loop stops.
                            for(int i = 0; i<application.getFocusModes().size(); i++){
                                if(application.getFocusModes().get(i).getId() == focusId){
                                    application.getFocusModes().remove(i);
                                    application.getFocusModes().add(focusMode);
                                    application.saveFocusModes();
                                    break;
                                }
                            }
                            // Clears the static fields and views so the next show starts from
                            // defaults.
                            resetFields();
                            editTag = "";
                            editing = false;
                        }else{
                            DoingApplication application = (DoingApplication)((Activity)context).getApplication();
                            // Ends as the largest existing id plus one. For ids 3, 1, 5: 3 gives
                            // 4, 1 is skipped, and 5 gives 6. On an empty list id stays -1.
                            int id = -1;
                            for(int i = 0; i<application.getFocusModes().size(); i++){
                                if(application.getFocusModes().get(i).getId() >= id){
                                    id = application.getFocusModes().get(i).getId()+1;
                                }
                            }
                            // A new mode takes the same number for its id and its position.
                            JSONObject jsonObject = Storage.toJsonObject
                                    (
                                            new String[][]{
                                                    {"name", name},
                                                    {"info", info},
                                                    {"color", colorHex},
                                                    {"mode", String.valueOf(mode)},
                                                    {"workduration", String.valueOf(workDuration)},
                                                    {"restduration", String.valueOf(restDuration)},
                                                    {"repeat", String.valueOf(repeat)},
                                                    {"createddate", String.valueOf((new Date().getTime()))},
                                                    {"id", String.valueOf(id)},
                                                    {"position", String.valueOf(id)}
                                            }
                                    );
                            Pomodoro focusMode = new Pomodoro(jsonObject);
                            // Appended to the list held by the application, then saved.
                            application.getFocusModes().add(focusMode);
                            application.saveFocusModes();
                            resetFields();
                        }
                    }catch (Exception e){
                        // Any exception from building or saving is shown as a toast with its text.
                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                    }
                    // The popup closes after both a successful save and a failed one.
                    dismiss();
                }
            }
        });
    }

    /**
     * Sets mode from the tab index, recolors every tab card and shows or hides the duration cards
     * for that mode.
     */
    private void updateModeTabs(int which, Context context){
        final LinearLayout modes = (LinearLayout) findViewById(R.id.modes);
        // Any value other than 0 or 1 leaves mode unchanged but still recolors the cards.
        switch (which){
            case 0: mode = Pomodoro.MODE_TIMING; break;
            case 1: mode = Pomodoro.MODE_TOMATO; break;
        }
        // Each child of the modes layout must be a CardView holding views tagged icon, title and
        // content.
        for(int i = 0; i < modes.getChildCount(); i ++){
            CardView card = (CardView) modes.getChildAt(i);
            // For which = 1, card 0 gets a blue background with white contents, and card 1 gets a
            // white background with red contents. The selected card is always white and the others
            // show their own color.
            card.setCardBackgroundColor(context.getResources().getColor(which==i ? R.color.white : (i == 0 ? R.color.blue : R.color.red)));
            ((ImageView)card.findViewWithTag("icon")).setImageTintList(ColorStateList.valueOf(context.getResources().getColor(which!=i ? R.color.white : (i == 0 ? R.color.blue : R.color.red))));
            ((TextView)card.findViewWithTag("title")).setTextColor(context.getResources().getColor(which!=i ? R.color.white : (i == 0 ? R.color.blue : R.color.red)));
            ((TextView)card.findViewWithTag("content")).setTextColor(context.getResources().getColor(which!=i ? R.color.white : (i == 0 ? R.color.blue : R.color.red)));
        }

        // Work duration appears only in tomato mode. Rest duration and repeat also need the extra
        // settings to be open.
        findViewById(R.id.workdurationCV).setVisibility(mode == Pomodoro.MODE_TOMATO ? View.VISIBLE : View.GONE);
        findViewById(R.id.restdurationCV).setVisibility((moreSettingsShown&mode==Pomodoro.MODE_TOMATO) ? View.VISIBLE : View.GONE);
        findViewById(R.id.repeatCV).setVisibility((moreSettingsShown&mode==Pomodoro.MODE_TOMATO) ? View.VISIBLE : View.GONE);
    }

    /**
     * Restores every form value to its default and repaints the views to match. createdDate is
     * left as it is, but a later edit load overwrites it.
     */
    private void resetFields(){
        name = "";
        info = "";
        colorHex = "#FF9800";
        mode = Pomodoro.MODE_TIMING;
        workDuration = 25;
        restDuration = 5;
        repeat = 1;
        focusId = -1;
        position = -1;

        // Runs before the views are written, so the tabs and card visibility match timing mode.
        updateModeTabs(0, context);

        ((EditText)findViewById(R.id.name)).setText(name);
        ((EditText)findViewById(R.id.info)).setText(info);
        ((BubbleSeekBar)findViewById(R.id.workduration)).setProgress(workDuration);
        ((BubbleSeekBar)findViewById(R.id.restduration)).setProgress(restDuration);
        ((BubbleSeekBar)findViewById(R.id.repeat)).setProgress(repeat);
        ((CardView)findViewById(R.id.start)).setCardBackgroundColor(Color.parseColor(colorHex));
        ((CardView)findViewById(R.id.colorCV)).setCardBackgroundColor(Color.parseColor(colorHex));
    }

    private void notifyChanged(){

    }

    @Override
    public View onCreateContentView() {
        // Inflates the popup's layout. The constructor's findViewById calls look up views in this
        // content.
        return createPopupById(R.layout.popup_edit_focusmode);
    }

    /** Shows the form: filled from the pending arguments, else empty for a new mode. */
    public void onShow() {
        showPopupWindow();
    }

    /**
     * To open as an edit, call this before showing. The arguments are used once and then cleared.
     */
    public void setArguments(Bundle arguments){
        this.arguments = arguments;
    }

    @Override
    protected Animation onCreateShowAnimation() {
        // The popup scales in on show and scales out on dismiss.
        return getDefaultScaleAnimation(true);
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        return getDefaultScaleAnimation(false);
    }

    @Override
    public void showPopupWindow() {
        // The base popup is shown first, and then the form is filled for an edit or reset for a
        // new mode.
        super.showPopupWindow();
        if(this.arguments != null){
            // Expects a serialized Pomodoro under the key "focusMode".
            Pomodoro focusMode = (Pomodoro) this.arguments.getSerializable("focusMode");
            workDuration = focusMode.getWorkDuration();
            restDuration = focusMode.getRestDuration();
            repeat = focusMode.getRepeat();
            name = focusMode.getName();
            info = focusMode.getInfo();
            focusId = focusMode.getId();
            colorHex = focusMode.getColor();
            mode = focusMode.getMode();
            position = focusMode.getPosition();
            createdDate = focusMode.getCreatedDate();

            // Any mode other than timing selects tab 1, which sets mode to tomato.
            updateModeTabs(mode == Pomodoro.MODE_TIMING?0:1, context);

            ((EditText)findViewById(R.id.name)).setText(name);
            ((EditText)findViewById(R.id.info)).setText(info);
            ((BubbleSeekBar)findViewById(R.id.workduration)).setProgress(workDuration);
            ((BubbleSeekBar)findViewById(R.id.restduration)).setProgress(restDuration);
            ((BubbleSeekBar)findViewById(R.id.repeat)).setProgress(repeat);
            ((CardView)findViewById(R.id.start)).setCardBackgroundColor(Color.parseColor(colorHex));
            ((CardView)findViewById(R.id.colorCV)).setCardBackgroundColor(Color.parseColor(colorHex));

            // Sends the next start tap down the replace path instead of the add path.
            editing = true;
            // Cleared so a later show without new arguments opens an empty form.
            this.arguments = null;
        }else{
            // Without arguments the form always opens as a new mode with default values.
            editing = false;
            resetFields();
        }
    }
}
