/*
 * Builds the home page: a time-of-day greeting, today's date, shortcut buttons, up to three
 * most-used focus modes, a quick-start popup and two lists of server-supplied cards. onCreateView
 * inflates the layout, then a worker thread wires the shortcut clicks, tallies the stored focus
 * history by mode id and posts the top modes to focusModeHandler, which inflates their cards on
 * the thread that built the fragment. Two more worker threads fetch JSON over HTTP and hand the
 * raw text to reminderHandler and homeCardHandler, which turn each array element into a card. A
 * mode card or the quick-start button opens FocusingActivity with a Pomodoro stored as "focusMode"
 * inside the "data" bundle. onStart and setUserVisibleHint share the started and userVisible flags
 * that gate startCount.
 */
package zenvafen.doing.data;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.activities.focusing.FocusingActivity;
import zenvafen.doing.activities.perm.PermissionActivity;
import zenvafen.doing.activities.timeline.TimelineActivity;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.ColorUtils;
import zenvafen.doing.util.HttpUtils;
import zenvafen.doing.util.Storage;
import zenvafen.doing.views.BaseFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import razerdp.basepopup.QuickPopupBuilder;
import razerdp.basepopup.QuickPopupConfig;
import razerdp.widget.QuickPopup;

public class HomeFragment extends BaseFragment {

    /**
     * Assigned in onCreateView; every accessor and handler below reads views from it, so none of
     * them may run before that method has returned.
     */
    private View rootView;

    /**
     * Set from setUserVisibleHint; together with started it decides whether startCount does its
     * work.
     */
    private boolean userVisible = false;
    /**
     * Becomes true on the first onStart and is not reset here, so later visibility changes go
     * straight to startCount.
     */
    private boolean started = false;
    /**
     * Latches to true the first time startCount finds the fragment both started and visible.
     */
    private boolean countStarted = false;

    /**
     * Created in the field initialiser, so it is bound to the looper of the thread that constructs
     * the fragment; the worker thread in onCreateView posts the top-mode list here so the cards
     * are built on that thread.
     */
    private Handler focusModeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // The list holds Pomodoro objects in descending order of use; an empty list returns at
            // once and adds no cards to the recommend row.
            ArrayList focusModeArrayList = (ArrayList) message.getData().get("focusModeArrayList");
            if (focusModeArrayList.size() == 0) {
                return false;
            } else {
                LinearLayout recommendLayout = (LinearLayout) rootView.findViewById(R.id.recommendLL);
                for (int i = 0; i < focusModeArrayList.size(); i++) {
                    // At most three cards: with five modes in the list only indices 0, 1 and 2 are
                    // inflated.
                    if (i == 3) {
                        break;
                    } else {
                        View card = LayoutInflater.from(getActivity()).inflate(R.layout.item_focus_modecard, null, false);
                        // Applied to the card's inner background view; weight 1 with MATCH_PARENT
                        // width lets the cards share the row, each with 4 dp on every side.
                        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        cardParams.setMargins(ColorUtils.dpToPx(getActivity(), 4), ColorUtils.dpToPx(getActivity(), 4), ColorUtils.dpToPx(getActivity(), 4), ColorUtils.dpToPx(getActivity(), 4));
                        card.findViewById(R.id.background).setLayoutParams(cardParams);
                        final Pomodoro focusMode = (Pomodoro) focusModeArrayList.get(i);
                        // A mode equal to MODE_TIMING shows the timing icon. Any other
                        // mode shows the tomato icon, matching the two choices in the quick start
                        // popup.
                        if (focusMode.getMode() == Pomodoro.MODE_TIMING) {
                            card.findViewById(R.id.timing).setVisibility(View.VISIBLE);
                            card.findViewById(R.id.tomato).setVisibility(View.GONE);
                        } else {
                            card.findViewById(R.id.timing).setVisibility(View.GONE);
                            card.findViewById(R.id.tomato).setVisibility(View.VISIBLE);
                        }
                        ((TextView) card.findViewById(R.id.focusModeName)).setText(focusMode.getName());
                        ((TextView) card.findViewById(R.id.focusModeInfo)).setText(focusMode.getInfo());
                        ((CardView) card.findViewById(R.id.card)).setCardBackgroundColor(Color.parseColor(focusMode.getColor()));
                        ((TextView) card.findViewById(R.id.workduration)).setText(focusMode.getWorkDuration() + "");
                        ((TextView) card.findViewById(R.id.restduration)).setText(focusMode.getRestDuration() + "");
                        ((TextView) card.findViewById(R.id.repeat)).setText(focusMode.getRepeat() + "");
                        ((TextView) card.findViewById(R.id.id)).setText(focusMode.getId() + "");
                        ((TextView) card.findViewById(R.id.index)).setText(i + "");
                        // The colour string is parsed again here to split it into channels, so the
                        // text colour can be chosen to contrast with the card.
                        int[] rgb = ColorUtils.toRgb(Color.parseColor(focusMode.getColor()));
                        GradientDrawable setsBackground;
                        // Light backgrounds get dark text and a faint dark chip behind the sets
                        // figures; dark backgrounds get white text and a faint light chip. Both
                        // chips use a 16 px corner radius.
                        if (ColorUtils.isLightColor(rgb[0], rgb[1], rgb[2])) {
                            ((TextView) card.findViewById(R.id.focusModeName)).setTextColor(Color.parseColor("#111111"));
                            ((TextView) card.findViewById(R.id.focusModeInfo)).setTextColor(Color.parseColor("#CC111111"));
                            ((TextView) card.findViewById(R.id.focusModeName)).setHintTextColor(Color.parseColor("#111111"));
                            ((TextView) card.findViewById(R.id.focusModeInfo)).setHintTextColor(Color.parseColor("#CC111111"));
                            setsBackground = new GradientDrawable();
                            setsBackground.setCornerRadius(16);
                            setsBackground.setStroke(0, Color.parseColor("#FFFFFF"));
                            setsBackground.setColor(Color.parseColor("#22000000"));
                        } else {
                            ((TextView) card.findViewById(R.id.focusModeName)).setTextColor(Color.parseColor("#FFFFFF"));
                            ((TextView) card.findViewById(R.id.focusModeInfo)).setTextColor(Color.parseColor("#CCFFFFFF"));
                            ((TextView) card.findViewById(R.id.focusModeName)).setHintTextColor(Color.parseColor("#FFFFFF"));
                            ((TextView) card.findViewById(R.id.focusModeInfo)).setHintTextColor(Color.parseColor("#CCFFFFFF"));
                            setsBackground = new GradientDrawable();
                            setsBackground.setCornerRadius(16);
                            setsBackground.setStroke(0, Color.parseColor("#FFFFFF"));
                            setsBackground.setColor(Color.parseColor("#22FFFFFF"));
                        }
                        card.findViewById(R.id.sets).setBackground(setsBackground);
                        // focusMode is a new final per iteration, so each card launches
                        // FocusingActivity with its own mode; this transition names no shared
                        // elements, unlike the quick-start button.
                        card.findViewById(R.id.card).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("focusMode",focusMode);
                                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
                                ActivityCompat.startActivity(getActivity(),
                                        new Intent(getActivity(), FocusingActivity.class)
                                                .putExtra("data", bundle),options.toBundle());
                            }
                        });
                        recommendLayout.addView(card);
                        // Made visible as soon as the first card is added, so the row is only
                        // revealed when at least one mode qualifies.
                        rootView.findViewById(R.id.recommendLL).setVisibility(View.VISIBLE);
                    }
                }
                return false;
            }
        }
    });

    /**
     * Each threshold overwrites the previous greeting, so the last one the hour reaches wins:
     * hours 0–4, 5–10, 11–12, 13–16, 17–18 and 19–23 each give a different title. At 14:00 the
     * checks pass at 0, 5, 11 and 13 and fail at 17, so the fourth greeting is returned.
     */
    @Override
    public String getTitle() {
        Time time = new Time();
        time.setToNow();
        String greeting = "";
        if (time.hour >= 0) {
            greeting = "凌晨时光...";
        }
        if (time.hour >= 5) {
            greeting = "早上好！";
        }
        if (time.hour >= 11) {
            greeting = "中午好！";
        }
        if (time.hour >= 13) {
            greeting = "午间时光";
        }
        if (time.hour >= 17) {
            greeting = "傍晚";
        }
        if (time.hour >= 19) {
            greeting = "夜深人静..";
        }
        return greeting;
    }

    /**
     * Uses the same hour bands as getTitle, so title and subtitle change at the same hours; the
     * first check always passes since hour runs from 0 to 23.
     */
    @Override
    public String getSubtitle() {
        Time time = new Time();
        time.setToNow();
        String greeting = "";
        if (time.hour >= 0) {
            greeting = "快去休息吧..";
        }
        if (time.hour >= 5) {
            greeting = "又是元气满满的一天呢，欢迎回来！";
        }
        if (time.hour >= 11) {
            greeting = "呼呼......别忘了吃饭！";
        }
        if (time.hour >= 13) {
            greeting = "该开始工作了，进行一场专注吧！";
        }
        if (time.hour >= 17) {
            greeting = "晚饭很重要，不要耽误身体！";
        }
        if (time.hour >= 19) {
            greeting = "黑黑的夜，继续奋斗吧！";

        }

        return greeting;
    }

    /**
     * Valid only after onCreateView has assigned rootView.
     */
    @Override
    public ScrollView getScrollView() {
        return (ScrollView) rootView.findViewById(R.id.sv);
    }

    /**
     * Inflated on its own, without rootView, so it can be built before onCreateView. Time.month
     * counts from 0, hence the +1: in March month is 2 and the view shows 3; monthDay already
     * starts at 1.
     */
    @Override
    public View getContentView() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.action_home, null);
        Time time = new Time();
        time.setToNow();
        ((TextView) view.findViewById(R.id.month)).setText(String.valueOf(time.month + 1));
        ((TextView) view.findViewById(R.id.day)).setText(String.valueOf(time.monthDay));
        return view;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container; the method returns it at the end.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        addTopSpacer(true);
        addBottomSpacer(true);

        // Runs the listener wiring and the history tally off the calling thread; only the finished
        // list crosses back, through focusModeHandler.
        new Thread() {
            @Override
            public void run() {
                super.run();
                rootView.findViewById(R.id.focusmode).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Switches to page 1 through DoingApplication; the count shortcut below
                        // uses page 2.
                        DoingApplication.showPage(1);
                    }
                });
                rootView.findViewById(R.id.faststart).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().getTheme().obtainStyledAttributes(android.R.style.TextAppearance_Large, new int[]{R.attr.basic_background}).recycle();
                        // The popup listener keeps its own mode and name; they start as
                        // MODE_TIMING and empty, which is what a tap on start sends before any
                        // choice is made.
                        QuickPopupBuilder.with(getActivity()).contentView(R.layout.popup_faststart).config(new QuickPopupConfig().blurBackground(true).backgroundColor(getResources().getColor(R.color.blurBackground)).gravity(Gravity.BOTTOM)).setOnConfigApplyListener(new QuickPopupBuilder.OnConfigApplyListener() {
                            int mode = Pomodoro.MODE_TIMING;
                            private String name = "";
                            @Override
                            public void onConfigApply(final QuickPopup holder, QuickPopupConfig popupParams) {
                                holder.findViewById(R.id.timing).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The timing card is position 0 and the basic card
                                        // position 1 in selectMode.
                                        selectMode(0, holder);
                                    }
                                });
                                holder.findViewById(R.id.basic).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        selectMode(1, holder);
                                    }
                                });
                                holder.findViewById(R.id.nameCV).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Tapping anywhere on the surrounding card moves focus to
                                        // the text field.
                                        holder.findViewById(R.id.name).requestFocus();
                                    }
                                });
                                ((EditText) holder.findViewById(R.id.name)).addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        // Each keystroke copies the full text into name and into
                                        // the start label, so the label used as a shared element
                                        // always shows the current name.
                                        name = s.toString();
                                        ((TextView) holder.findViewById(R.id.startname)).setText(name);
                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {

                                    }
                                });
                                holder.findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // A blank or whitespace-only name falls back to a default
                                        // title, but a non-blank name is passed untrimmed. Timing
                                        // mode gets -1 in every numeric slot; tomato mode gets 25,
                                        // 5 and 4 in the first three of them.
                                        Pomodoro pomodoro;
                                        switch (mode){
                                            case Pomodoro.MODE_TIMING:
                                                pomodoro = new Pomodoro(name.trim().equals("") ? "碎片计时" : name, "",colorToHex(getResources().getColor(R.color.blue)), Pomodoro.MODE_TIMING,-1,-1,-1,-1,-1,"");
                                                break;
                                            case Pomodoro.MODE_TOMATO:
                                                pomodoro = new Pomodoro(name.trim().equals("") ? "快速标准番茄" : name, "",colorToHex(getResources().getColor(R.color.red)), Pomodoro.MODE_TOMATO,25,5,4,-1,-1,"");
                                                break;
                                            default:
                                                // Reached only if mode holds neither constant; it
                                                // sends a Pomodoro built with the no-argument
                                                // constructor.
                                                pomodoro = new Pomodoro();
                                                break;
                                        }
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("focusMode",pomodoro);
                                        // The start card and its name label are shared elements
                                        // named background and name; the target screen's views
                                        // must carry the same transition names for them to animate
                                        // across.
                                        ActivityOptionsCompat options=ActivityOptionsCompat.makeSceneTransitionAnimation(
                                                getActivity(), Pair.create(holder.findViewById(R.id.start),"background"),Pair.create(holder.findViewById(R.id.startname),"name"));
                                        ActivityCompat.startActivity(getActivity(),
                                                new Intent(getActivity(), FocusingActivity.class)
                                                        .putExtra("data", bundle),options.toBundle());
                                    }
                                });
                            }

                            // Index 0 and 1 match the order of the cards inside R.id.modes: 0 is
                            // drawn in blue and any other index in red. Any other position leaves
                            // mode unchanged but still recolours the cards.
                            private void selectMode(int position, QuickPopup holder) {
                                // Every child of modesLayout is cast to CardView and must hold
                                // views tagged icon, title and content.
                                LinearLayout modesLayout = (LinearLayout) holder.findViewById(R.id.modes);
                                switch (position){
                                    case 0:
                                        mode = Pomodoro.MODE_TIMING;
                                        break;
                                    case 1:
                                        mode = Pomodoro.MODE_TOMATO;
                                        break;
                                }
                                // With two cards and position 1: card 0 gets a blue background
                                // with white content, card 1 a white background with red content.
                                // The start button then turns red.
                                for (int i = 0;i<modesLayout.getChildCount();i++){
                                    CardView cardView = (CardView) modesLayout.getChildAt(i);
                                    cardView.setCardBackgroundColor(getResources().getColor(position == i ? R.color.white : i == 0 ? R.color.blue : R.color.red));
                                    ((ImageView)cardView.findViewWithTag("icon")).setImageTintList(ColorStateList.valueOf(getResources().getColor(position == i ?  i == 0 ? R.color.blue : R.color.red : R.color.white)));
                                    ((TextView)cardView.findViewWithTag("title")).setTextColor(getResources().getColor(position == i ?  i == 0 ? R.color.blue : R.color.red : R.color.white));
                                    ((TextView)cardView.findViewWithTag("content")).setTextColor(getResources().getColor(position == i ?  i == 0 ? R.color.blue : R.color.red : R.color.white));
                                }
                                ((CardView)holder.findViewById(R.id.start)).setCardBackgroundColor(getResources().getColor(position== 0 ? R.color.blue : R.color.red));
                            }
                        }).show();
                    }
                });
                rootView.findViewById(R.id.count).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DoingApplication.showPage(2);
                    }
                });
                rootView.findViewById(R.id.timeline).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(getActivity(), TimelineActivity.class));
                    }
                });
                // Each history entry is a JSON object whose id is a string; entries with id "-1"
                // are not counted.
                JSONArray focusHistory = Storage.loadArray((DoingApplication) getActivity().getApplicationContext(), "focusHistory");
                // Each element is an int pair {mode id, uses}.
                ArrayList useCounts = new ArrayList();
                for (int i = 0; i < focusHistory.length(); i++) {
                    // An entry that is not an object or has no id throws JSONException and is
                    // skipped by the empty catch, so one bad entry does not stop the tally.
                    try {
                        JSONObject jsonObject = focusHistory.getJSONObject(i);
                        if (!jsonObject.getString("id").equals("-1")) {
                            boolean counted = false;
                            for (int j = 0; j < useCounts.size(); j++) {
                                // Duplicate ids fold into one pair: history ids 4, 7, 4 give {4,
                                // 2} and {7, 1}.
                                if (((int[]) useCounts.get(j))[0] == Integer.parseInt(jsonObject.getString("id"))) {
                                    ((int[]) useCounts.get(j))[1]++;
                                    counted = true;
                                }
                            }
                            if (!counted) {
                                useCounts.add(new int[]{Integer.parseInt(jsonObject.getString("id")), 1});
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
                // Sort by use count, most used first
                for (int i = 0; i < useCounts.size() - 1; i++) {
                    // An adjacent swap resets i to -1, so the loop restarts from 0 after the
                    // increment and ends only when a full pass finds no pair out of order. Counts
                    // 2, 5, 3 become 5, 2, 3, then 5, 3, 2. Equal counts are never swapped, so
                    // ties keep their first-seen order.
                    if (((int[]) useCounts.get(i))[1] < ((int[]) useCounts.get(i + 1))[1]) {
                        int[] temp = ((int[]) useCounts.get(i + 1));
                        useCounts.set(i + 1, useCounts.get(i));
                        useCounts.set(i, temp);
                        i = -1;
                    }
                }
                // Only the three top ids are looked up; an id with no matching mode in
                // DoingApplication.focusModes adds nothing, so the list can hold fewer than three.
                final ArrayList focusModeArrayList = new ArrayList();
                for (int i = 0; i < useCounts.size(); i++) {
                    if (i == 3) {
                        break;
                    } else {
                        for (int j = 0; j < DoingApplication.focusModes.size(); j++) {
                            if (DoingApplication.focusModes.get(j).getId() == ((int[]) useCounts.get(i))[0]) {
                                focusModeArrayList.add(DoingApplication.focusModes.get(j));
                            }
                        }
                    }
                }
                // The list travels as a Serializable under the key the handler reads back.
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putSerializable("focusModeArrayList", focusModeArrayList);
                message.setData(bundle);
                focusModeHandler.sendMessage(message);
            }
        }.start();
        // pref_23 defaults to true, so the permission dialog appears on a first launch; the flag
        // is written as soon as the dialog is shown, before either button is chosen.
        if (Storage.getBoolPref(getActivity(), "pref_23", true)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("关于权限").setMessage("建议您给予Doing++所有的权限，以获得最好的体验。\n\n若您担心我们会盗取您的隐私，您可以不给予权限，这并不影响基本使用").setPositiveButton("前往给予权限", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(getActivity(), PermissionActivity.class));
                }
            }).setNegativeButton("罢了罢了", null).create().show();
            Storage.savePref(getActivity(), "pref_23", "false");
        }
        // Both card handlers are created here with the no-argument constructor, so they run on the
        // looper of the thread calling onCreateView, where the views may be changed.
        Handler reminderHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // If the request throws, no message is sent and this never runs, so the flipper
                // stays empty. A reply that comes after the page has left is dropped.
                if (getActivity() == null) {
                    return;
                }
                // msg.obj is the raw response text. A body that is not a JSON array adds no cards
                // but still reaches startFlipping; a key missing partway through keeps the cards
                // already added.
                String res = (String) msg.obj;
                try {
                    final JSONArray array = new JSONArray(res);
                    for (int i = 0; i < array.length(); i++) {
                        // Each element becomes one flipper page with 8 dp margins at the start and
                        // end.
                        final CardView card = (CardView) LayoutInflater.from(getActivity()).inflate(R.layout.item_reminder_card, null);
                        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        cardParams.setMarginStart(ColorUtils.dpToPx(getActivity(), 8));
                        cardParams.setMarginEnd(ColorUtils.dpToPx(getActivity(), 8));
                        card.setLayoutParams(cardParams);
                        // A missing key throws JSONException, which ends the whole loop; a card
                        // layout missing a tagged view throws NullPointerException, which drops
                        // only this card.
                        try {
                            ((TextView) card.findViewWithTag("title")).setText(array.getJSONObject(i).getString("title"));
                            ((TextView) card.findViewWithTag("subtitle")).setText(array.getJSONObject(i).getString("content"));
                            // Only a url other than the text null makes the link row visible and
                            // gives it the urltitle label.
                            if (!array.getJSONObject(i).getString("url").equals("null")) {
                                card.findViewWithTag("url").setVisibility(View.VISIBLE);
                                ((TextView) card.findViewWithTag("url")).setText(array.getJSONObject(i).getString("urltitle"));
                                // finalI lets the listener reread the url from the array at tap
                                // time.
                                final int finalI = i;
                                card.findViewWithTag("url").setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            // With no app on the device able to handle
                                            // ACTION_VIEW, ActivityNotFoundException is raised and
                                            // reported by a toast.
                                            startActivity(new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(array.getJSONObject(finalI).getString("url"))));
                                        } catch (ActivityNotFoundException | JSONException e) {
                                            Toast.makeText(getActivity(), "您未安装可以打开网页的应用呢(～﹃～)~zZ", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                            // When background_color is not the text null, it colours the card and
                            // color recolours the title, subtitle and link text.
                            if (!array.getJSONObject(i).getString("background_color").equals("null")) {
                                card.setCardBackgroundColor(Color.parseColor(array.getJSONObject(i).getString("background_color")));
                                ((TextView) card.findViewWithTag("title")).setTextColor(Color.parseColor(array.getJSONObject(i).getString("color")));
                                ((TextView) card.findViewWithTag("subtitle")).setTextColor(Color.parseColor(array.getJSONObject(i).getString("color")));
                                ((TextView) card.findViewWithTag("url")).setTextColor(Color.parseColor(array.getJSONObject(i).getString("color")));
                            }
                            ((ViewFlipper) rootView.findViewById(R.id.reminder)).addView(card);
                        } catch (NullPointerException e) {
                        }
                    }
                } catch (JSONException e) {
                }

                ((ViewFlipper) rootView.findViewById(R.id.reminder)).startFlipping();
            }
        };
        Handler homeCardHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A reply that arrives after the fragment has detached is dropped before any view
                // work.
                if (getActivity() == null) {
                    return;
                }
                String res = (String) msg.obj;
                try {
                    final JSONArray array = new JSONArray(res);
                    for (int i = 0; i < array.length(); i++) {
                        final CardView card = (CardView) LayoutInflater.from(getActivity()).inflate(R.layout.item_reminder_card, null);
                        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        // Home cards stack vertically in home_cards, with 16 dp above each and 8
                        // dp at the sides.
                        cardParams.setMargins(ColorUtils.dpToPx(getActivity(), 8), ColorUtils.dpToPx(getActivity(), 16), ColorUtils.dpToPx(getActivity(), 8), ColorUtils.dpToPx(getActivity(), 0));
                        card.setLayoutParams(cardParams);
                        try {
                            ((TextView) card.findViewWithTag("title")).setText(array.getJSONObject(i).getString("title"));
                            ((TextView) card.findViewWithTag("subtitle")).setText(array.getJSONObject(i).getString("content"));
                            // Unlike reminder cards, the link row is hidden first and shown only
                            // for a url that is neither empty nor the text null.
                            card.findViewWithTag("url").setVisibility(View.GONE);
                            if (!(array.getJSONObject(i).getString("url").equals("null") || array.getJSONObject(i).getString("url").equals(""))) {
                                card.findViewWithTag("url").setVisibility(View.VISIBLE);
                                ((TextView) card.findViewWithTag("url")).setText(array.getJSONObject(i).getString("urltitle"));
                                final int finalI = i;
                                card.findViewWithTag("url").setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            startActivity(new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(array.getJSONObject(finalI).getString("url"))));
                                        } catch (ActivityNotFoundException | JSONException e) {
                                            Toast.makeText(getActivity(), "您未安装可以打开网页的应用呢(～﹃～)~zZ", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                            if (!array.getJSONObject(i).getString("background_color").equals("null")) {
                                card.setCardBackgroundColor(Color.parseColor(array.getJSONObject(i).getString("background_color")));
                                ((TextView) card.findViewWithTag("title")).setTextColor(Color.parseColor(array.getJSONObject(i).getString("color")));
                                ((TextView) card.findViewWithTag("subtitle")).setTextColor(Color.parseColor(array.getJSONObject(i).getString("color")));
                                ((TextView) card.findViewWithTag("url")).setTextColor(Color.parseColor(array.getJSONObject(i).getString("color")));
                            }
                            ((LinearLayout) rootView.findViewById(R.id.home_cards)).addView(card);
                        } catch (NullPointerException e) {
                        }
                    }
                } catch (JSONException e) {
                }
            }
        };
        // Each network call runs on a plain thread; an exception is only printed, so its handler
        // gets no message and its list stays empty.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Message message = new Message();
                    message.obj = HttpUtils.get("https://www.app.example/doing/get_reminder_cards.php");
                    reminderHandler.sendMessage(message);
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
            }
        }.start();
        // Fetched apart from the reminder list, so either list may arrive first.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Message message = new Message();
                    message.obj = HttpUtils.get("https://www.app.example/doing/get_home_cards.php");
                    homeCardHandler.sendMessage(message);
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
            }
        }.start();
        return rootView;
    }

    /**
     * Does its work only after onStart; the first call that also finds the fragment visible sets
     * countStarted, and later calls take the else branch. Both branches read the startCount pref
     * with a default of 0.
     */
    private void startCount() {
        if (started) {
            if (userVisible && !countStarted) {
                countStarted = true;
                Storage.getIntPref(getActivity(), "startCount", 0);
            } else {
                Storage.getIntPref(getActivity(), "startCount", 0);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks started before checking visibility, so a hint delivered earlier takes effect now.
        started = true;
        if (userVisible) {
            startCount();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Stored even before onStart; once started is true, startCount runs on every hint change,
        // visible or not.
        userVisible = isVisibleToUser;

        if (started) {
            startCount();
        }
    }

    /**
     * Builds a lowercase #rrggbb string from the colour's red, green and blue, dropping alpha and
     * padding each channel to two digits. Red 10, green 255 and blue 0 give a, ff and 0, padded to
     * 0a, ff and 00, so #0aff00. The quick-start modes store this string, which focusModeHandler
     * later passes to Color.parseColor.
     */
    private static String colorToHex(int color) {
        StringBuilder hexBuilder = new StringBuilder();
        String redHex = Integer.toHexString(Color.red(color));
        String greenHex = Integer.toHexString(Color.green(color));
        String blueHex = Integer.toHexString(Color.blue(color));
        if(redHex.length() == 1) {
            redHex = "0" + redHex;
        }
        if(greenHex.length() == 1) {
            greenHex = "0" + greenHex;
        }
        if(blueHex.length() == 1) {
            blueHex = "0" + blueHex;
        }
        return hexBuilder.append("#")
                .append(redHex)
                .append(greenHex)
                .append(blueHex)
                .toString();
    }
}
