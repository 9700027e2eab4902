/*
 * Shows the saved focus modes as a grid of cards and lets the user start, reorder, inspect, edit,
 * delete and share them, or start a quick session that is not saved. The adapter binds each card
 * by position from the application's focus mode list. The drag helper reorders the static
 * DoingApplication.focusModes list in place, then saves it and rebinds the touched range when the
 * card is dropped. A drop without movement opens a detail popup, and its edit button hands the
 * mode to one shared edit popup whose dismissal reloads the list through reloadData(). A card tap
 * and the quick start popup both send a Pomodoro under "focusMode" in a Bundle to
 * FocusingActivity, and a first use dialog waits until the fragment is both started and visible.
 */
package zenvafen.doing.data;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import zenvafen.doing.DoingApplication;
import zenvafen.doing.FocusModeEditPopup;
import zenvafen.doing.R;
import zenvafen.doing.activities.focusing.FocusingActivity;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.Codec;
import zenvafen.doing.util.ColorUtils;
import zenvafen.doing.util.Storage;
import zenvafen.doing.util.ThemeColors;
import zenvafen.doing.views.BaseFragment;
import zenvafen.doing.views.MyStaggeredGridLayoutManager;
import zenvafen.doing.views.SuperButton;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

import razerdp.basepopup.BasePopupWindow;
import razerdp.basepopup.QuickPopupBuilder;
import razerdp.basepopup.QuickPopupConfig;
import razerdp.widget.QuickPopup;

public class FocusFragment extends BaseFragment {
    /**
     * The inflated fragment layout; getScrollView() and every listener find sv and srl through it,
     * so none of them work before onCreateView() has run.
     */
    public View rootView;
    /**
     * Set in onStart(); together with visibleToUser it gates showFirstUseDialog(), because either
     * event can come first.
     */
    private boolean started = false;
    private boolean visibleToUser = false;
    /**
     * Set on the first visible, started pass, even when the dialog is not shown, so the start
     * count is checked at most once for each fragment instance.
     */
    private boolean firstUseShown = false;
    /**
     * True from the moment a card is picked up until it is dropped; card clicks test it so that
     * releasing a drag does not also open a session.
     */
    private boolean dragging = false;
    private RecyclerView recyclerView;
    /**
     * One edit popup shared by the add button and the detail popup's edit button; it is built in
     * onCreateView(), so both buttons depend on that having run.
     */
    private FocusModeEditPopup focusPopup;
    @Override
    public String getTitle() {
        return "专注模式";
    }

    @Override
    public String getSubtitle() {
        return "新建或开始一个专注模式";
    }

    @Override
    public ScrollView getScrollView() {
        // Looks the scroll view up on each call rather than caching it, so it needs rootView to be
        // set already.
        return (ScrollView) rootView.findViewById(R.id.sv);
    }

    @Override
    public View getContentView() {
        // Inflates the action bar content with no parent; the add button opens the edit popup
        // empty, and the fast start button opens the quick start sheet.
        View view = getActivity().getLayoutInflater().inflate(R.layout.action_focus, null);
        ((SuperButton)view.findViewById(R.id.add)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFocusPopup();
            }
        });
        ((SuperButton)view.findViewById(R.id.faststart)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFastStartPopup();
            }
        });
        return view;
    }

    /**
     * 颜色转16进制（不带透明度）
     *
     * @param rgba 颜色值
     */
    private static String colorToHex(int rgba) {
        // Builds "#rrggbb" from the red, green and blue channels and drops alpha;
        // Integer.toHexString gives lowercase digits.
        StringBuilder res = new StringBuilder();
        res.append("#");

        String r = Integer.toHexString(Color.red(rgba));
        // Each channel is padded to two digits so the string always has six; for example,
        // Color.rgb(255, 8, 0) gives "ff", "8" padded to "08" and "0" padded to "00", which makes
        // "#ff0800".
        r=r.length()==1?"0"+r:r;
        String g = Integer.toHexString(Color.green(rgba));
        g=g.length()==1?"0"+g:g;
        String b = Integer.toHexString(Color.blue(rgba));
        b=b.length()==1?"0"+b:b;
        res.append(r+g+b);
        return res.toString();
    }

    /**
     * Adapter over the application's focus mode list; each card is bound by its current position,
     * and the position is also written into a hidden index view that the drag helper reads back on
     * drop.
     */
    class FocusAdapter extends RecyclerView.Adapter {
        /**
         * Removes the mode, animates its card out, rebinds the cards after it so their index texts
         * shift down, and then saves the list.
         */
        private void removeItem(int index) {
            ((DoingApplication) getActivity().getApplication()).getFocusModes().remove(index);
            notifyItemRemoved(index);
            // Cards after the removed one now sit one place lower; for example, with five modes,
            // removing index 1 leaves four and rebinds positions 1 to 3 (a count of 3), while
            // removing index 4 leaves nothing after it, so the rebind is skipped.
            if (index != DoingApplication.focusModes.size()) {
                notifyItemRangeChanged(index, DoingApplication.focusModes.size() - index);
            }
            ((DoingApplication) getActivity().getApplication()).saveFocusModes();
        }

        /**
         * Shows a centred, blurred detail card for the mode at index with edit, delete and share
         * actions; index must be valid in the list when the popup applies its config, because the
         * mode is read there.
         */
        private void showInfoPopup(final int index) {
            QuickPopupBuilder.with(getActivity())
                    .contentView(R.layout.popup_focusmode_info)
                    .config(
                            new QuickPopupConfig()
                                    .blurBackground(true)
                                    .backgroundColor(Color.parseColor("#AAEEEEEE"))
                                    .gravity(Gravity.CENTER)
                                    .dismissOnOutSideTouch(true)
                    )
                    .setOnConfigApplyListener(new QuickPopupBuilder.OnConfigApplyListener() {

                        // These view references belong to one popup instance and are filled in
                        // onConfigApply before any button can use them.
                        private CardView cardView;
                        private LinearLayout setsLayout;
                        private TextView nameView, infoView, workView, restView, repeatView, idView, indexView;
                        private ImageView bulbView;
                        private ConstraintLayout backgroundLayout;
                        @Override
                        public void onConfigApply(final QuickPopup holder, QuickPopupConfig inPopup) {
                            cardView = (CardView) holder.findViewById(R.id.card);
                            nameView = (TextView) holder.findViewById(R.id.focusModeName);
                            infoView = (TextView) holder.findViewById(R.id.focusModeInfo);
                            workView = (TextView) holder.findViewById(R.id.workduration);
                            restView = (TextView) holder.findViewById(R.id.restduration);
                            repeatView = (TextView) holder.findViewById(R.id.repeat);
                            idView = (TextView) holder.findViewById(R.id.id);
                            bulbView = (ImageView) holder.findViewById(R.id.bulb);
                            indexView = (TextView) holder.findViewById(R.id.index);
                            backgroundLayout = (ConstraintLayout) holder.findViewById(R.id.background);
                            setsLayout = (LinearLayout) holder.findViewById(R.id.sets);
                            // The mode is captured once here; the edit and delete handlers below
                            // act on this object and on this index, not on anything read again
                            // later.
                            final Pomodoro mode = ((DoingApplication) getActivity().getApplication()).getFocusModes().get(index);
                            nameView.setText(mode.getName());
                            infoView.setText(mode.getInfo());
                            cardView.setCardBackgroundColor(Color.parseColor(mode.getColor()));
                            workView.setText(String.valueOf(mode.getWorkDuration()));
                            restView.setText(String.valueOf(mode.getRestDuration()));
                            repeatView.setText(String.valueOf(mode.getRepeat()));
                            idView.setText(String.valueOf(mode.getId()));
                            // The index is shown on the card as well, just as bindCard() does for
                            // grid cards.
                            indexView.setText(String.valueOf(index));
                            // rgb holds the three colour components of the mode's colour, indexed
                            // 0 to 2, and is used only to choose text colours.
                            final int[] rgb = ColorUtils.toRgb(Color.parseColor(mode.getColor()));
                            // Only the two known modes switch the timing and set sections; any
                            // other mode value leaves both at their layout defaults.
                            if (mode.getMode()==Pomodoro.MODE_TIMING) {
                                holder.findViewById(R.id.timing).setVisibility(View.VISIBLE);
                                holder.findViewById(R.id.set).setVisibility(View.GONE);
                            }
                            if (mode.getMode()==Pomodoro.MODE_TOMATO) {
                                holder.findViewById(R.id.timing).setVisibility(View.GONE);
                                holder.findViewById(R.id.set).setVisibility(View.VISIBLE);
                            }
                            // 根据背景选择适当文本颜色字体及文本组框
                            GradientDrawable gd;
                            if (ColorUtils.isLightColor(rgb[0], rgb[1], rgb[2])) {
                                // light
                                nameView.setTextColor(Color.parseColor("#111111"));
                                infoView.setTextColor(Color.parseColor("#CC111111"));
                                nameView.setHintTextColor(Color.parseColor("#111111"));
                                infoView.setHintTextColor(Color.parseColor("#CC111111"));
                                gd = new GradientDrawable();//创建drawable
                                gd.setCornerRadius(16);
                                gd.setStroke(0, Color.parseColor("#FFFFFF"));
                                gd.setColor(Color.parseColor("#22000000"));
                                setsLayout.setBackground(gd);
                            } else {
                                // dark
                                nameView.setTextColor(Color.parseColor("#FFFFFF"));
                                infoView.setTextColor(Color.parseColor("#CCFFFFFF"));
                                nameView.setHintTextColor(Color.parseColor("#FFFFFF"));
                                infoView.setHintTextColor(Color.parseColor("#CCFFFFFF"));
                                gd = new GradientDrawable();//创建drawable
                                gd.setCornerRadius(16);
                                gd.setStroke(0, Color.parseColor("#FFFFFF"));
                                gd.setColor(Color.parseColor("#22FFFFFF"));
                                setsLayout.setBackground(gd);
                            }
                            // The first card is given a taller minimum height (250dp instead of
                            // 200dp), the same sizes bindCard() uses for the grid.
                            cardView.setMinimumHeight(ColorUtils.dpToPx(getActivity(), 200));
                            if (index == 0) {
                                cardView.setMinimumHeight(ColorUtils.dpToPx(getActivity(), 250));
                            }
                            // Edit passes the captured mode to the shared edit popup and closes
                            // this one; the edit popup's dismiss listener then reloads the list.
                            holder.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("focusMode", mode);
                                    focusPopup.setArguments(bundle);
                                    focusPopup.onShow();
                                    getActivity().overridePendingTransition(0, 0);
                                    holder.dismiss();
                                }
                            });
                            // Delete needs a confirmation; the message repeats the name from the
                            // card so the user can see which mode goes.
                            holder.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                                    builder.setTitle("确认删除该专注模式？");
                                    builder.setMessage("该操作不可撤回！\n" + "确定要删除专注模式 " + nameView.getText().toString());
                                    builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((FocusAdapter) recyclerView.getAdapter()).removeItem(index);
                                            // The list is reloaded right after removeItem() has
                                            // saved it, so the cards are redrawn from the newly
                                            // saved data.
                                            reloadData();
                                            holder.dismiss();
                                        }
                                    });
                                    builder.setNegativeButton("算了", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setCancelable(true);
                                    builder.create().show();
                                }
                            });
                            holder.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Share reads the stored array, not the in-memory list, at
                                        // the same index, so the two must be in the same order. It
                                        // wraps that one object in a new JSON array, compresses
                                        // it, encodes it in labelled Base64 and copies the text as
                                        // plain clipboard data.
                                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setPrimaryClip(ClipData.newPlainText("text", Codec.encodeBase64Wrapped(Codec.compress(new JSONArray().put(Storage.loadArray((DoingApplication) getActivity().getApplication(), "focusModes").getJSONObject(index)).toString()), "[Doing++专注模式]")));
                                    } catch (IOException | JSONException e) {
                                        Toast.makeText(getActivity(), "未知错误，请与开发者 @林小舟 联系。", Toast.LENGTH_LONG).show();
                                        // Returning here means a failed encode shows only the
                                        // error toast and never the success toast below.
                                        return;
                                    }
                                    Toast.makeText(getActivity(), "内容已复制到剪贴板，请妥善保存！", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    })
                    .show();

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every card uses the same layout; viewType is passed on but not used to choose one.
            return createCard(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
            bindCard((CardHolder) holder, index);
        }

        public CardHolder createCard(ViewGroup parent, int viewType) {
            // Inflating with the parent but without attaching lets the staggered grid's layout
            // params apply, while RecyclerView adds the view itself.
            View card = LayoutInflater.from(getActivity()).inflate(R.layout.item_focus_modecard, parent, false);
            return new CardHolder(card);
        }

        public void bindCard(final CardHolder holder, final int index) {
            // Fills one grid card from the mode at index. Any mode value other than timing shows
            // the tomato section, unlike the detail popup, which checks each mode value on its
            // own.
            final Pomodoro mode = ((DoingApplication) getActivity().getApplication()).getFocusModes().get(index);
            // 时间专注模式
            if (mode.getMode()==Pomodoro.MODE_TIMING) {
                holder.timingLayout.setVisibility(View.VISIBLE);
                holder.tomatoLayout.setVisibility(View.GONE);
            } else {
                holder.timingLayout.setVisibility(View.GONE);
                holder.tomatoLayout.setVisibility(View.VISIBLE);
            }
            holder.nameView.setText(mode.getName());
            holder.infoView.setText(mode.getInfo());
            holder.cardView.setCardBackgroundColor(Color.parseColor(mode.getColor()));
            holder.workView.setText(String.valueOf(mode.getWorkDuration()));
            holder.restView.setText(String.valueOf(mode.getRestDuration()));
            holder.repeatView.setText(String.valueOf(mode.getRepeat()));
            holder.idView.setText(String.valueOf(mode.getId()));
            // The bound position is written to the hidden index view; clearView() parses it back
            // to open the detail popup for this card.
            holder.indexView.setText(String.valueOf(index));
            final int[] rgb = ColorUtils.toRgb(Color.parseColor(mode.getColor()));
            // 根据背景选择适当文本颜色字体及文本组框
            GradientDrawable gd;
            if (ColorUtils.isLightColor(rgb[0], rgb[1], rgb[2])) {
                // light
                holder.nameView.setTextColor(Color.parseColor("#111111"));
                holder.infoView.setTextColor(Color.parseColor("#CC111111"));
                holder.nameView.setHintTextColor(Color.parseColor("#111111"));
                holder.infoView.setHintTextColor(Color.parseColor("#CC111111"));
                gd = new GradientDrawable();//创建drawable
                gd.setCornerRadius(16);
                gd.setStroke(0, Color.parseColor("#FFFFFF"));
                gd.setColor(Color.parseColor("#22000000"));
                holder.setsLayout.setBackground(gd);
            } else {
                // dark
                holder.nameView.setTextColor(Color.parseColor("#FFFFFF"));
                holder.infoView.setTextColor(Color.parseColor("#CCFFFFFF"));
                holder.nameView.setHintTextColor(Color.parseColor("#FFFFFF"));
                holder.infoView.setHintTextColor(Color.parseColor("#CCFFFFFF"));
                gd = new GradientDrawable();//创建drawable
                gd.setCornerRadius(16);
                gd.setStroke(0, Color.parseColor("#FFFFFF"));
                gd.setColor(Color.parseColor("#22FFFFFF"));
                holder.setsLayout.setBackground(gd);
            }
            // Heights are fixed only when the pref_11 setting reads as "2", its default here; the
            // same key is read as a number for the column count in onCreateView().
            if (Storage.getStringPref(getActivity(), "pref_11", "2").equals("2")) {
                holder.cardView.setMinimumHeight(ColorUtils.dpToPx(getActivity(), 200));
                holder.mainLayout.setMinimumHeight(ColorUtils.dpToPx(getActivity(), 200));
                if (index == 0) {
                    holder.cardView.setMinimumHeight(ColorUtils.dpToPx(getActivity(), 250));
                    holder.mainLayout.setMinimumHeight(ColorUtils.dpToPx(getActivity(), 250));
                }
            }
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dragging) return; // 如果拖动时，不允许开始
                    // The mode is found by the id shown on the card, not by the bound index,
                    // because a drag moves cards without always rebinding them, so the index
                    // captured at bind time can be out of date. If no id matches, the bundle stays
                    // empty; if ids repeat, the last match wins.
                    Bundle bundle = new Bundle();
                    for (int i=0; i < ((DoingApplication)getActivity().getApplication()).getFocusModes().size(); i++) {
                        if (((DoingApplication)getActivity().getApplication()).getFocusModes().get(i).getId()==Integer.parseInt(holder.idView.getText().toString())) {
                            bundle.putSerializable("focusMode", ((DoingApplication)getActivity().getApplication()).getFocusModes().get(i));
                        }
                    }
                    startActivity(new Intent(getActivity(), FocusingActivity.class).putExtra("data", bundle));
                }
            });
        }

        @Override
        public int getItemCount() {
            try {
                // Returns 0 when the activity or its list is not reachable yet, so an early layout
                // pass draws an empty grid instead of crashing.
                return ((DoingApplication)getActivity().getApplication()).getFocusModes().size();
            } catch (NullPointerException e) {
                // 应付Fragment初加载时空引用问题
                // 一般看到此行时加载没有完成
                return 0;
            }
        }

        /**
         * Holds the views of one card so that binding does not search the layout each time; the
         * ids must exist in item_focus_modecard, or the casts and setters will fail.
         */
        public class CardHolder extends RecyclerView.ViewHolder {
            private CardView cardView;
            private TextView nameView, infoView,  workView, restView, repeatView, idView, indexView;
            private LinearLayout setsLayout, timingLayout, tomatoLayout;
            private LinearLayout mainLayout;
            private ImageView bulbView;
            private CardHolder(View view) {
                super(view);
                cardView = (CardView) view.findViewById(R.id.card);
                nameView = (TextView) view.findViewById(R.id.focusModeName);
                infoView = (TextView) view.findViewById(R.id.focusModeInfo);
                workView = (TextView) view.findViewById(R.id.workduration);
                restView = (TextView) view.findViewById(R.id.restduration);
                repeatView = (TextView) view.findViewById(R.id.repeat);
                idView = (TextView) view.findViewById(R.id.id);
                bulbView = (ImageView) view.findViewById(R.id.bulb);
                indexView = (TextView) view.findViewById(R.id.index);
                setsLayout = (LinearLayout) view.findViewById(R.id.sets);
                timingLayout = (LinearLayout) view.findViewById(R.id.timing);
                tomatoLayout = (LinearLayout) view.findViewById(R.id.tomato);
                mainLayout = (LinearLayout) view.findViewById(R.id.main);
            }
        }

    }

    private void showFocusPopup() {
        // With no arguments set, the edit popup opens in whatever state its arguments were last
        // left; after an edit, that is the mode edited last.
        focusPopup.onShow();
    }

    private void showFastStartPopup() {
        // Bottom sheet for starting an unsaved session: the user picks timing or standard tomato,
        // may type a name, and start builds a Pomodoro and opens FocusingActivity with a shared
        // element transition.
        QuickPopupBuilder.with(getActivity())
                .contentView(R.layout.popup_faststart)
                .config(
                        new QuickPopupConfig()
                        .blurBackground(true)
                        .backgroundColor(ThemeColors.getThemeColor(getActivity(), R.attr.blur_background))
                        .gravity(Gravity.BOTTOM)
                        .dismissOnOutSideTouch(true)
                )
                .setOnConfigApplyListener(new QuickPopupBuilder.OnConfigApplyListener() {

                    // Popup state kept across clicks: the chosen mode constant and the latest
                    // typed name; the mode picked on screen follows selectMode(), not the layout's
                    // initial colours.
                    int selectedMode = Pomodoro.MODE_TIMING; // 默认为计时模式
                    String startName = "";
                    @Override
                    public void onConfigApply(final QuickPopup holder, QuickPopupConfig inPopup) {
                        holder.findViewById(R.id.timing).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Child 0 of the modes layout is the timing card and child 1 is
                                // the standard tomato card; selectMode() relies on that order.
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
                                holder.findViewById(R.id.name).requestFocus();
                            }
                        });
                        ((EditText)holder.findViewById(R.id.name)).addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Each keystroke mirrors the name onto the start card's label,
                                // which is also the "name" shared element at launch.
                                startName = s.toString();
                                ((TextView)holder.findViewById(R.id.startname)).setText(startName);
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                        holder.findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A name that is blank after trimming falls back to a default
                                // title; any other name is used as typed, without trimming.
                                Pomodoro mode;
                                switch (selectedMode) {
                                    case Pomodoro.MODE_TOMATO: {
                                        // Standard tomato preset: red colour, 25 work, 5 rest, 4
                                        // repeats, with -1 in the two fields after them.
                                        mode = new Pomodoro(
                                            startName.trim().equals("") ? "快速标准番茄" : startName,
                                            "",
                                            colorToHex(getResources().getColor(R.color.red)),
                                            Pomodoro.MODE_TOMATO,
                                            25,
                                            5,
                                            4,
                                            -1,
                                            -1,
                                            ""
                                        );
                                        break;
                                    }
                                    case Pomodoro.MODE_TIMING: {
                                        // Timing preset: blue colour and -1 for every duration and
                                        // count field, since timing runs without set lengths.
                                        mode = new Pomodoro(
                                            startName.trim().equals("") ? "碎片计时" : startName,
                                            "",
                                            colorToHex(getResources().getColor(R.color.blue)),
                                            Pomodoro.MODE_TIMING,
                                            -1,
                                            -1,
                                            -1,
                                            -1,
                                            -1,
                                            ""
                                        );
                                        break;
                                    }
                                    default: mode = new Pomodoro(); break;
                                }
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("focusMode", mode);
                                // The start card and its name label are paired with the transition
                                // names "background" and "name", so FocusingActivity can animate
                                // from them if its views use the same names.
                                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                    getActivity(),
                                    Pair.create(holder.findViewById(R.id.start), "background"),
                                    Pair.create(holder.findViewById(R.id.startname), "name"));
                                ActivityCompat.startActivity(
                                    getActivity(),
                                    new Intent(getActivity(), FocusingActivity.class).putExtra("data", bundle),
                                    options.toBundle());
                                // 在定义新预设时同时作出适当更改
                            }
                        });
                    }
                    private void selectMode(int position, QuickPopup holder) {
                        // Marks the chosen mode card by inverting its colours. The selected card
                        // gets a white background with its accent (blue for child 0, red
                        // otherwise) on the icon, title and content; every other card gets its
                        // accent background with white content. Each child must be a CardView
                        // holding views tagged "icon", "title" and "content".
                        LinearLayout modesLayout = (LinearLayout) holder.findViewById(R.id.modes);
                        switch (position){
                            case 0: selectedMode = Pomodoro.MODE_TIMING; break;
                            case 1: selectedMode = Pomodoro.MODE_TOMATO; break;
                            default: break;
                        }
                        // For example, position 1 leaves card 0 blue with white text, turns card 1
                        // white with red text, and makes the start card red.
                        for (int i = 0; i < modesLayout.getChildCount(); i++){
                            CardView card = (CardView) modesLayout.getChildAt(i);
                            card.setCardBackgroundColor(getResources().getColor(position==i?R.color.white:i==0?R.color.blue:R.color.red));
                            ((ImageView)card.findViewWithTag("icon")).setImageTintList(ColorStateList.valueOf(getResources().getColor(position!=i?R.color.white:i==0?R.color.blue:R.color.red)));
                            ((TextView)card.findViewWithTag("title")).setTextColor(getResources().getColor(position!=i?R.color.white:i==0?R.color.blue:R.color.red));
                            ((TextView)card.findViewWithTag("content")).setTextColor(getResources().getColor(position!=i?R.color.white:i==0?R.color.blue:R.color.red));
                        }
                        ((CardView)holder.findViewById(R.id.start)).setCardBackgroundColor(getResources().getColor(position!=0?R.color.red:R.color.blue));
                    }
                })
                .show();
    }

    private void showFirstUseDialog() {
        // Runs only once the fragment has started; when it is visible and has not been checked
        // yet, the dialog appears only if the stored start count is exactly 1.
        if (started)
            if (visibleToUser & !firstUseShown) {
                // Marked before the count check, so this instance never checks again, whether or
                // not the dialog appears.
                firstUseShown = true;
                if (Storage.getIntPref(getActivity(), "startCount", 0) == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.first_use));
                    builder.setMessage(getResources().getString(R.string.first_use_content));
                    builder.setPositiveButton(getResources().getString(R.string.yes), null);
                    builder.show();
                }
                Storage.getIntPref(getActivity(), "startCount", 0);
            } else {
                Storage.getIntPref(getActivity(), "startCount", 0);
            }

    }

    /**
     * A worker thread hands over to the handler, which reloads the focus modes and refreshes the
     * adapter, so the list is never cleared while the grid binds its cards. The handler is created
     * with the calling thread's looper, so reloadData must be called from the main thread; every
     * caller here is a UI callback.
     */
    private void reloadData() {
        // Variable sizing is allowed while the reload may change the item count, and fixed sizing
        // is restored only after the reload succeeds.
        recyclerView.setHasFixedSize(false);
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    ((DoingApplication) getActivity().getApplication()).loadFocusModes();
                    // Every position from 0 to the new size is rebound so the names, colours and
                    // index texts match the reloaded list.
                    recyclerView.getAdapter().notifyItemRangeChanged(0, DoingApplication.focusModes.size());
                    recyclerView.setHasFixedSize(true);
                } catch (NullPointerException e) { // 应付启动时数据未加载完毕的状况
                    Toast.makeText(getActivity(), "可能出现了一些问题...？", Toast.LENGTH_LONG).show();
                }
                // Returning false lets Handler.handleMessage run after the callback, which does
                // nothing for a plain Handler.
                return false;
            }
        });
        // The worker thread only posts one empty message; the reload itself runs later on the
        // handler's thread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                handler.sendMessage(new Message());
            }
        }.start();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the grid, the drag-to-reorder helper, the shared edit popup and pull to refresh;
        // the order matters, since the listeners below use recyclerView, focusPopup and rootView.
        rootView = inflater.inflate(R.layout.fragment_focus, container, false);

        // RecyclerView加载记录
        addTopSpacer(true);
        addBottomSpacer(true);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // The column count comes from pref_11 with a default of 2. Vertical scrolling is turned
        // off and nested scrolling is disabled below, so the outer sv scroll view scrolls the
        // whole grid.
        recyclerView.setLayoutManager(new MyStaggeredGridLayoutManager(Storage.getIntPref(getActivity(), "pref_11", 2), StaggeredGridLayoutManager.VERTICAL) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        recyclerView.setAdapter(new FocusAdapter());
        recyclerView.setHasFixedSize(true);
        recyclerView.setFocusable(false);
        recyclerView.setNestedScrollingEnabled(false);
        // Long press starts a drag in any direction, and swiping is off. Each drag records its
        // start position and the highest position touched, and on drop the list is saved and that
        // range is rebound.
        new ItemTouchHelper(new ItemTouchHelper.Callback() {

            // Per-drag state: start and current position, the range of positions touched, and the
            // action that started the drag; clearView() resets all of them.
            private int fromPosition = -1;
            private int toPosition = -1;
            private int minPosition = 0;
            private int maxPosition = 0;
            private int dragAction = 0;

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }


            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only a pick-up recorded as ACTION_STATE_DRAG is finished here. The fields are
                // reset at the end so the next drag starts again from -1 and 0.
                if (dragAction!=ItemTouchHelper.ACTION_STATE_DRAG) {
                    return;
                }
                // A drop where the field toPosition still equals fromPosition counts as a
                // long-press tap, and it opens the detail popup for the index stored on the card.
                recyclerView.setHasFixedSize(false);
                // 如果没有移动，则弹出unfocus的详情框
                if (fromPosition==toPosition){
                    ((FocusAdapter)recyclerView.getAdapter()).showInfoPopup(Integer.parseInt(((TextView)viewHolder.itemView.findViewById(R.id.index)).getText().toString()));
                }
                dragging = false;
                // Pager sliding was disabled at pick-up so a sideways drag is not taken as a page
                // swipe.
                DoingApplication.viewPager.setCanSlide(true);
                animateItem(viewHolder.itemView.findViewById(R.id.background), 2);
                viewHolder.itemView.findViewById(R.id.background).setClickable(true);

                ((DoingApplication) getActivity().getApplication()).saveFocusModes();
                // minPosition starts at 0 and only falls, so the range always starts at 0; for
                // example, a drag from 2 to 4 makes maxPosition 4 and rebinds positions 0 to 4, a
                // count of 5.
                recyclerView.getAdapter().notifyItemRangeChanged(minPosition, maxPosition - minPosition + 1);

                // Scrolling and pull to refresh were switched off at pick-up in onSelectedChanged() and are
                // switched back on here, as is pager sliding above.
                rootView.findViewById(R.id.srl).setEnabled(true);
                rootView.findViewById(R.id.sv).setEnabled(true);

                recyclerView.setHasFixedSize(true);

                fromPosition = -1;
                toPosition = -1;
                minPosition = 0;
                maxPosition = 0;
                dragAction = 0;
            }
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // The local fromPosition and toPosition shadow the fields. The field fromPosition
                // keeps the position where the drag began, and only the field toPosition follows
                // each step, so the drop in clearView() counts as a tap only when the card ends where it
                // started.
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                // The range grows to cover both ends of every step, so the rebind after the drop
                // refreshes the index text of each card that moved.
                if (minPosition >= toPosition) {
                    minPosition = toPosition;
                }
                if (minPosition >= fromPosition) {
                    minPosition = fromPosition;
                }
                if (maxPosition <= toPosition) {
                    maxPosition = toPosition;
                }
                if (maxPosition <= fromPosition) {
                    maxPosition = fromPosition;
                }
                this.toPosition = toPosition;
                // The item moves by a run of adjacent swaps; for example, from 1 to 3, swap(1,2)
                // then swap(2,3) puts it at 3 and shifts the old items 2 and 3 down to 1 and 2.
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(DoingApplication.focusModes, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(DoingApplication.focusModes, i, i - 1);
                    }
                }
                // Only the move is announced here; the index texts are refreshed by the range
                // rebind in clearView().
                recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Drag flags in all four directions let a card move between the columns of the
                // staggered grid.
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT; // 上、下、左、右均可拖动
                int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            private void animateItem(final View item, int action) {
                ValueAnimator animator;
                // Action 1 lifts the card, scaling from 1 to 1.2 and fading alpha from 1 to 0.9;
                // any other action plays the reverse. Both animators run in parallel for 300 ms
                // with deceleration.
                if (action == 1) {
                    animator = ValueAnimator.ofFloat(1f, 1.2f);
                } else {
                    animator = ValueAnimator.ofFloat(1.2f, 1f);
                }
                animator.setDuration(300);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        item.setScaleX((Float) animation.getAnimatedValue());
                        item.setScaleY((Float) animation.getAnimatedValue());
                    }
                });
                animator.start();
                ObjectAnimator objectAnimator;
                if (action == 1) {
                    objectAnimator = ObjectAnimator.ofFloat(item, "alpha", 1f, 0.9f);
                } else {
                    objectAnimator = ObjectAnimator.ofFloat(item, "alpha", 0.9f, 1f);
                }
                objectAnimator.setInterpolator(new DecelerateInterpolator());
                objectAnimator.setDuration(300);
                objectAnimator.start();
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // 2 为拖动，1 为滑动
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG || actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // Drag pick-up is the only case that fires, since swiping is off. Scrolling
                    // and pull to refresh are switched off so a drag is not taken as a scroll
                    // gesture.
                    rootView.findViewById(R.id.sv).setEnabled(false);
                    rootView.findViewById(R.id.srl).setEnabled(false);
                    recyclerView.setHasFixedSize(false);

                    // Both fields start at the pick-up position, so a drop with no move finds them
                    // equal.
                    fromPosition = viewHolder.getAdapterPosition();
                    toPosition = viewHolder.getAdapterPosition();
                    dragging = true;
                    ((Vibrator) getActivity().getSystemService(Service.VIBRATOR_SERVICE)).vibrate(30);
                    // A 30 ms vibration confirms the pick-up, and the pager is locked until
                    // clearView() unlocks it.
                    DoingApplication.viewPager.setCanSlide(false);
                    animateItem(viewHolder.itemView.findViewById(R.id.background), 1);
                    // Recording the action lets clearView() ignore calls that did not follow a
                    // recorded pick-up.
                    dragAction = actionState;
                }
            }
        }).attachToRecyclerView(recyclerView);



        // The popup is blurred, opens at the bottom without animation, and closes on an outside
        // touch; closing it for any reason reloads the list.
        focusPopup = new FocusModeEditPopup(getActivity());
        focusPopup.setBlurBackgroundEnable(true);
        focusPopup.setBackgroundColor(getResources().getColor(R.color.blurBackground));
        focusPopup.setPopupGravity(Gravity.BOTTOM);
        focusPopup.setAllowDismissWhenTouchOutside(true);
        focusPopup.setShowAnimation(null);
        focusPopup.setDismissAnimation(null);
        focusPopup.setOnDismissListener(new BasePopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                reloadData();
            }
        });

        // Pull to refresh is enabled only when the scroll view is at the very top, so pulling down
        // from further down scrolls instead of refreshing.
        rootView.findViewById(R.id.sv).getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The null check keeps the listener harmless if the layout has no srl view.
                if (rootView.findViewById(R.id.srl)!=null) {
                    if (rootView.findViewById(R.id.sv).getScrollY() == 0) {
                        rootView.findViewById(R.id.srl).setEnabled(true);
                    } else {
                        rootView.findViewById(R.id.srl).setEnabled(false);
                    }
                }
            }
        });

        ((SwipeRefreshLayout) rootView.findViewById(R.id.srl)).setProgressViewEndTarget(true, 300);
        ((SwipeRefreshLayout) rootView.findViewById(R.id.srl)).setColorSchemeColors(getResources().getColor(R.color.amber), getResources().getColor(R.color.blue));
        ((SwipeRefreshLayout) rootView.findViewById(R.id.srl)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped straight away, because reloadData() only posts its work
                // and has no callback to wait for.
                reloadData();
                ((SwipeRefreshLayout) rootView.findViewById(R.id.srl)).setRefreshing(false);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        // The list is reloaded on every resume, so edits made elsewhere appear when the user
        // returns.
        super.onResume();
        reloadData();
        try {
            // An activity started with the "faststart" extra set to true opens the quick start
            // sheet at once; a missing activity or intent shows a toast instead.
            if (getActivity().getIntent().getBooleanExtra("faststart", false)) {
                showFastStartPopup();
            }
        } catch (NullPointerException e) {
            Toast.makeText(getActivity(), "可能出现了...一些问题", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Either onStart() or the visibility hint may come first; whichever arrives second
        // triggers the first use check.
        started = true;
        if (visibleToUser) showFirstUseDialog();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint is stored before the check so that a later onStart() can still see it.
        visibleToUser = isVisibleToUser;
        if (started) showFirstUseDialog();
    }
}
