/*
 * Shows stored focus sessions as a timeline list, newest-stored first, with an expandable month
 * calendar above it. loadFocusHistory reads the "focusHistory" JSON array into a shared field. A
 * worker thread then turns each record into a calendar event dot and asks
 * TimelineAdapter.reloadItems to rebuild the rows, with the view changes posted back to the UI
 * thread. The selectedDate field is shared by the calendar handlers, toggleCalendar and the
 * adapter: null lists all records with per-day headers, and a date narrows the list to that day.
 * The today, clear and day-click handlers each update selectedDate and the header labels, close
 * the calendar and reload.
 */
package zenvafen.doing.activities.timeline;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.ColorUtils;
import zenvafen.doing.util.Storage;
import zenvafen.doing.views.SuperButton;
import zenvafen.doing.views.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineActivity extends BaseActivity {
    /**
     * Whole stored history as last loaded; replaced on each loadFocusHistory call and read both by
     * the worker thread and by reloadItems.
     */
    private JSONArray focusHistory;
    private CompactCalendarView calendar;
    /**
     * Tracks whether the calendar is open; the click handlers flip it and pass the new value, or
     * false, to toggleCalendar.
     */
    private boolean calendarExpanded = false;
    /**
     * Measured height of the blurred title bar, kept current by the layout listener in onCreate
     * and used as the height of the spacer placed above the first row.
     */
    private int titleHeight = 0;
    private RecyclerView recyclerView;
    /**
     * Day chosen in the calendar, or null for all days; reloadItems uses only its calendar day,
     * spanning it from midnight to the last millisecond.
     */
    private Date selectedDate;

    /**
     * Opens or closes the calendar by starting three animations together: calendar height, panel
     * background color and calendar alpha. The height starts from the calendar's current measured
     * height rather than from a fixed value.
     */
    public void toggleCalendar(boolean isOpening) {
        final SuperButton showCalendar = (SuperButton) findViewById(R.id.show_calendar);
        SuperButton today = (SuperButton) findViewById(R.id.today);
        SuperButton clear = (SuperButton) findViewById(R.id.clear);
        final TextView yearView = (TextView) findViewById(R.id.year);
        final CompactCalendarView calendarView = (CompactCalendarView) findViewById(R.id.calendar);
        // Selected-day styling follows selectedDate: with no date the year label is hidden and the
        // highlight is translucent with blue text, with a date it is solid blue with white text.
        if (selectedDate == null) {
            yearView.setVisibility(View.GONE);
            calendarView.setCurrentSelectedDayBackgroundColor(getResources().getColor(R.color.translucent));
            calendarView.setCurrentSelectedDayTextColor(getResources().getColor(R.color.blue));
        } else {
            yearView.setVisibility(View.VISIBLE);
            calendarView.setCurrentSelectedDayBackgroundColor(getResources().getColor(R.color.blue));
            calendarView.setCurrentSelectedDayTextColor(getResources().getColor(R.color.white));
        }
        showCalendar.setStatus(isOpening ? 1 : 2);
        // The today and clear buttons are visible only while the calendar is open, which the
        // handlers in onCreate rely on when they flip calendarExpanded.
        today.setVisibility(isOpening ? View.VISIBLE : View.GONE);
        clear.setVisibility(isOpening ? View.VISIBLE : View.GONE);
        // Target height is ColorUtils.dpToPx of 250 when opening and of 0 when closing; each frame
        // writes the animated int into the calendar's layout height.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(calendarView.getMeasuredHeight(), ColorUtils.dpToPx(TimelineActivity.this, isOpening ? 250 : 0));
        valueAnimator.setDuration(300);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                ViewGroup.LayoutParams layoutParams = calendarView.getLayoutParams();
                int value = (Integer) animator.getAnimatedValue();
                layoutParams.height = value;
                calendarView.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After a close finishes, row 0 is rebound, so bindItem re-applies its spacer with
                // the current titleHeight.
                if (!isOpening)
                    (recyclerView.getAdapter()).notifyItemChanged(0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.start();
        final LinearLayout calendarLayout = (LinearLayout) findViewById(R.id.calendar_ll);
        // Panel background fades between fully transparent white and white at alpha 0xAA over 500
        // ms, longer than the 300 ms height and alpha animations.
        ValueAnimator animatorColor = ValueAnimator.ofArgb(Color.parseColor(isOpening ? "#00FFFFFF" : "#AAFFFFFF"), Color.parseColor(isOpening ? "#AAFFFFFF" : "#00FFFFFF"));
        animatorColor.setDuration(500);
        animatorColor.setInterpolator(new DecelerateInterpolator());
        animatorColor.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                calendarLayout.setBackgroundColor((int) valueAnimator.getAnimatedValue());
            }
        });
        animatorColor.start();
        // Calendar opacity goes from 0 to 1 when opening and from 1 to 0 when closing.
        ValueAnimator animatorAlpha = ValueAnimator.ofFloat(isOpening ? 0 : 1, isOpening ? 1 : 0);
        animatorAlpha.setDuration(300);
        animatorAlpha.setInterpolator(new DecelerateInterpolator());
        animatorAlpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                calendarView.setAlpha((float) valueAnimator.getAnimatedValue());
            }
        });
        animatorAlpha.start();
    }

    /**
     * This replaces focusHistory, then builds the calendar events and the list rows on a
     * background thread, which hands them to the UI thread. The scroll reset below runs right
     * away and does not wait for that thread.
     */
    public void loadFocusHistory() {
        // The field is assigned on the UI thread before the worker starts, so the worker and
        // reloadItems both work from this array.
        focusHistory = Storage.loadArray((DoingApplication) getApplicationContext(), "focusHistory");

        new Thread() {
            @Override
            public void run() {
                super.run();
                // events is filled completely before being handed to the UI thread; reloadItems is
                // then called from this worker without waiting for that hand-off.
                final List<Event> events = new ArrayList<>();
                for (int i = 0; i < focusHistory.length(); i++) {
                    // A record that throws JSONException for any of its keys gets no dot, and the
                    // loop moves on to the next record.
                    try {
                        JSONObject obj = focusHistory.getJSONObject(i);
                        Event event;
                        // Each dot sits at the session's start, finishedtime minus realfocustime
                        // minutes in ms: for finishedtime 1000000000 and realfocustime "25.5",
                        // 25.5*60*1000 = 1530000 is subtracted, giving 998470000.
                        event = new Event(
                                Color.parseColor(obj.getString("color")),
                                Long.parseLong(obj.getString("finishedtime")) -
                                        Math.round(Float.parseFloat(obj.getString("realfocustime")) * 60 * 1000));
                        events.add(event);
                    } catch (JSONException ignored) {
                    }
                }
                // The calendar is a view, so its events are replaced on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Old events are removed first so that repeated loads do not stack
                        // duplicate dots.
                        calendar.removeAllEvents();
                        calendar.addEvents(events);
                    }
                });
                ((TimelineAdapter) recyclerView.getAdapter()).reloadItems();
            }
        }.start();
        recyclerView.setScrollY(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline);
        BlurView titleView = (BlurView) findViewById(R.id.titleBlur);
        // The listener runs on every layout pass, so titleHeight follows any change in the title's
        // measured height, and rows bound later pick up the new value.
        ViewTreeObserver vto = titleView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (titleHeight != findViewById(R.id.titleBlur).getMeasuredHeight()) {
                    titleHeight = findViewById(R.id.titleBlur).getMeasuredHeight();
                }
            }
        });
        // The refresh button and the swipe gesture both call loadFocusHistory; reloadItems stops
        // the swipe spinner once the new rows are in place.
        final SuperButton refresh = (SuperButton) findViewById(R.id.refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFocusHistory();
            }
        });
        ((SwipeRefreshLayout) findViewById(R.id.srl)).setOnRefreshListener(this::loadFocusHistory);
        calendar = (CompactCalendarView) findViewById(R.id.calendar);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is created while focusHistory is still null; itemCount stays 0 until
        // reloadItems runs, so no row is bound before items holds data.
        recyclerView.setAdapter(new TimelineAdapter());
        recyclerView.setHasFixedSize(true);
        recyclerView.setFocusable(false);
        // Nested scrolling is off; the scroll listener below and the calendar's touch listener
        // decide when swipe-to-refresh may start.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int scrolledY = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // scrolledY is the net vertical offset, going negative as the content scrolls
                // down. Swipe-to-refresh is on only while it is back at 0, the top of the list.
                findViewById(R.id.srl).setEnabled(scrolledY == 0);
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy is positive when the content moves up, so scrolling down 120 px and back up
                // 120 px returns scrolledY to 0.
                scrolledY -= dy;
            }
        });
        final SuperButton showCalendar = (SuperButton) findViewById(R.id.show_calendar);
        showCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain toggle: the calendar opens or closes according to the flipped value.
                calendarExpanded = !calendarExpanded;
                toggleCalendar(calendarExpanded);
            }
        });
        LinearLayout showCalendarLayout = (LinearLayout) findViewById(R.id.show_calendar_ll);
        showCalendarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarExpanded = !calendarExpanded;
                // Status 1 is set before toggling, and toggleCalendar then sets it again to 1 or 2
                // from the new state.
                showCalendar.setStatus(1);
                toggleCalendar(calendarExpanded);
            }
        });
        SuperButton today = (SuperButton) findViewById(R.id.today);
        today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because this button is visible only while the calendar is open, calendarExpanded
                // is true here; flipping it below yields false, which matches
                // toggleCalendar(false).
                selectedDate = new Date();
                TextView yearV = ((TextView) findViewById(R.id.year));
                TextView monthdayV = ((TextView) findViewById(R.id.monthday));
                // The year and month-day labels use fixed patterns containing the 年, 月 and 日
                // characters, formatted with the default locale.
                SimpleDateFormat simpleDateFormatY = new SimpleDateFormat("yyyy年", Locale.getDefault());
                SimpleDateFormat simpleDateFormatMD = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                yearV.setText(simpleDateFormatY.format(selectedDate));
                monthdayV.setText(simpleDateFormatMD.format(selectedDate));
                calendar.setCurrentSelectedDayBackgroundColor(getResources().getColor(R.color.blue));
                calendar.setCurrentSelectedDayTextColor(getResources().getColor(R.color.white));
                // Moves the calendar to the current day so that the highlight lands on it.
                calendar.setCurrentDate(selectedDate);
                calendarExpanded = !calendarExpanded;
                toggleCalendar(false);
                loadFocusHistory();
            }
        });
        SuperButton clear = (SuperButton) findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView yearV = ((TextView) findViewById(R.id.year));
                TextView monthdayV = ((TextView) findViewById(R.id.monthday));
                yearV.setVisibility(View.GONE);
                // Clearing restores the no-selection styling and the "所有" label; the following
                // reload then lists every record with per-day headers.
                calendar.setCurrentSelectedDayBackgroundColor(getResources().getColor(R.color.translucent));
                calendar.setCurrentSelectedDayTextColor(getResources().getColor(R.color.blue));
                monthdayV.setText("所有");
                selectedDate = null;
                calendarExpanded = !calendarExpanded;
                toggleCalendar(false);
                loadFocusHistory();
            }
        });
        calendar.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date d) {
                TextView yearV = ((TextView) findViewById(R.id.year));
                TextView monthdayV = ((TextView) findViewById(R.id.monthday));
                // With no selection the comparison value is 0, so a clicked day becomes the new
                // selection; clicking the day already selected, matched by exact milliseconds,
                // clears the selection instead.
                long selected = selectedDate == null ? 0 : selectedDate.getTime();
                if (selected == d.getTime()) {
                    yearV.setVisibility(View.GONE);
                    calendar.setCurrentSelectedDayBackgroundColor(getResources().getColor(R.color.translucent));
                    calendar.setCurrentSelectedDayTextColor(getResources().getColor(R.color.blue));
                    monthdayV.setText("所有");
                    selectedDate = null;
                } else {
                    selectedDate = d;
                    yearV.setVisibility(View.VISIBLE);
                    monthdayV.setVisibility(View.VISIBLE);
                    SimpleDateFormat simpleDateFormatY = new SimpleDateFormat("yyyy年", Locale.getDefault());
                    SimpleDateFormat simpleDateFormatMD = new SimpleDateFormat("MM月dd日", Locale.getDefault());
                    yearV.setText(simpleDateFormatY.format(selectedDate));
                    monthdayV.setText(simpleDateFormatMD.format(selectedDate));
                    calendar.setCurrentSelectedDayBackgroundColor(getResources().getColor(R.color.blue));
                    calendar.setCurrentSelectedDayTextColor(getResources().getColor(R.color.white));
                }
                // Every day click closes the calendar and reloads, whether it selected a day or
                // cleared one.
                calendarExpanded = !calendarExpanded;
                toggleCalendar(false);
                loadFocusHistory();
            }

            @Override
            public void onMonthScroll(Date d) {

            }
        });
        calendar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a finger is down or moving on the calendar, swipe refresh is disabled so
                // that month swipes are not taken as pull-to-refresh; up or cancel enables it
                // again. Returning false leaves the event to the calendar itself.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    findViewById(R.id.srl).setEnabled(false);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    findViewById(R.id.srl).setEnabled(true);
                }
                return false;
            }
        });
        // Weeks start on Monday, and day names follow the default time zone and locale in
        // three-letter form.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setLocale(TimeZone.getDefault(), Locale.getDefault());
        calendar.setUseThreeLetterAbbreviation(true);

        // Blur radius passed to the title BlurView.
        float radius = 10f;

        View decorView = getWindow().getDecorView();
        ViewGroup rootView = (ViewGroup) decorView.findViewById(android.R.id.content);
        Drawable windowBackground = decorView.getBackground();

        // The title blurs the activity's content root, clears each frame with the window
        // background and updates automatically as the content beneath it changes.
        titleView.setupWith(rootView)
                .setBlurAutoUpdate(true)
                .setFrameClearDrawable(windowBackground)
                .setBlurAlgorithm(new RenderScriptBlur(this))
                .setBlurRadius(radius)
                .setHasFixedTransformationMatrix(true);
        // The initial load comes last because the worker it starts uses calendar and
        // recyclerView's adapter, both assigned above.
        loadFocusHistory();
    }

    /**
     * Rows come from items, a reversed or day-filtered copy built by reloadItems; itemCount is set
     * together with items, so the row count matches the data being bound.
     */
    class TimelineAdapter extends RecyclerView.Adapter {

        /**
         * Starts as focusHistory, which is still null when onCreate builds the adapter; only
         * reloadItems replaces it.
         */
        JSONArray items = focusHistory;
        int itemCount = 0;

        @Override
        public int getItemCount() {
            try {
                return itemCount;
            } catch (NullPointerException ignored) {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((TimelineViewHolder) holder, position);
        }

        public void bindItem(TimelineViewHolder holder, int position) {
            // Row 0 gets an extra empty view of height titleHeight at the front of its layout,
            // which pushes that row down by the title's height. The view is tagged "" so it can be
            // recognised later: a recycled holder that already has it is only resized, and a
            // holder reused for another position has it removed.
            if (position == 0) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, titleHeight);
                if (holder.layoutView.getChildAt(0).getTag() != null) {
                    holder.layoutView.getChildAt(0).setLayoutParams(layoutParams);
                } else {
                    View view = new View(getApplicationContext());
                    view.setTag("");
                    view.setLayoutParams(layoutParams);
                    holder.layoutView.addView(view, 0);
                }
            } else if (holder.layoutView.getChildAt(0).getTag() != null) {
                holder.layoutView.removeViewAt(0);
            }
            try {
                // A JSONException from a missing key ends binding for this row at that point and
                // leaves the remaining views as they were.
                JSONObject obj = items.getJSONObject(position);
                holder.nameView.setText(obj.getString("name"));
                holder.infoView.setText(obj.getString("info"));
                holder.totalView.setText("专注 " + obj.getString("realfocustime") + " 分钟");
                // finishTimeView receives the computed start moment (finishedtime minus
                // realfocustime minutes), and startTimeView receives finishedtime itself, both as
                // HH:mm.
                holder.finishTimeView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(obj.getString("finishedtime")) - Math.round(Float.parseFloat(obj.getString("realfocustime")) * 60 * 1000))));
                holder.startTimeView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(obj.getString("finishedtime")))));
                // The record's color tints both cards, the connecting line and the two time
                // labels.
                holder.cardView.setCardBackgroundColor(Color.parseColor(obj.getString("color")));
                holder.iconCardView.setCardBackgroundColor(Color.parseColor(obj.getString("color")));
                holder.lineView.setBackgroundColor(Color.parseColor(obj.getString("color")));
                holder.startTimeView.setTextColor(Color.parseColor(obj.getString("color")));
                holder.finishTimeView.setTextColor(Color.parseColor(obj.getString("color")));
                // The mode picks the type icon: MODE_TOMATO shows ic_bulb and MODE_TIMING shows
                // ic_work.
                if (Integer.parseInt(obj.getString("mode")) == Pomodoro.MODE_TOMATO)
                    holder.typeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_bulb));
                if (Integer.parseInt(obj.getString("mode")) == Pomodoro.MODE_TIMING)
                    holder.typeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_work));
                //Set Date
                if (selectedDate == null) {
                    // Headers appear only in the all-days list; with a day selected every row
                    // shares that day, so the else branch hides them.
                    JSONObject preObj;
                    Date preDate, curDate;
                    try {
                        // The first row always shows its date header; later rows show one only
                        // when their day differs from the row above.
                        preObj = items.getJSONObject(position == 0 ? 0 : position - 1);
                        // Both dates are session starts, compared as yyMMdd strings: starts at
                        // 23:50 and at 00:20 the next day give different strings, so the second
                        // row gets a header.
                        preDate = new Date(Long.parseLong(preObj.getString("finishedtime")) - Math.round(Float.parseFloat(preObj.getString("realfocustime")) * 60 * 1000));
                        curDate = new Date(Long.parseLong(obj.getString("finishedtime")) - Math.round(Float.parseFloat(obj.getString("realfocustime")) * 60 * 1000));
                        if (position == 0 || !new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(preDate).equals(new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(curDate))) {
                            holder.dateView.setVisibility(View.VISIBLE);
                            holder.dateView.setText(new SimpleDateFormat("MM月 dd日", Locale.getDefault()).format(curDate));
                        } else {
                            holder.dateView.setVisibility(View.GONE);
                        }
                    } catch (JSONException ignored) {
                    }
                } else {
                    holder.dateView.setVisibility(View.GONE);
                }
                // Timing mode shows ic_timelapse. Other modes compare realfocustime with
                // workduration times repeat: with workduration 25 and repeat 4 the goal is 100, so
                // 80.5 shows ic_incomplete and 100 shows ic_check.
                if(obj.getString("mode").equals("" + Pomodoro.MODE_TIMING)){
                    holder.stateView.setImageDrawable(getResources().getDrawable(R.drawable.ic_timelapse));
                }
                else if (Float.parseFloat(obj.getString("realfocustime")) < Integer.parseInt(obj.getString("workduration")) * Integer.parseInt(obj.getString("repeat"))) {
                    holder.stateView.setImageDrawable(getResources().getDrawable(R.drawable.ic_incomplete));
                } else {
                    holder.stateView.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));
                }
            } catch (JSONException ignored) {
            }
        }

        public TimelineViewHolder newViewHolder(ViewGroup parent, int viewType) {
            // Inflates item_timeline against parent without attaching it, leaving the attachment
            // to RecyclerView.
            View view = LayoutInflater.from(TimelineActivity.this).inflate(R.layout.item_timeline, parent, false);
            return new TimelineViewHolder(view);
        }

        /**
         * Runs on the worker thread started by loadFocusHistory. It builds the rows from
         * focusHistory in reverse stored order, keeping only the selected day when one is set.
         * items, itemCount and the views are then changed on the UI thread.
         */
        public void reloadItems() {
            // The field is read once, so this pass keeps working on the array it started with even
            // if a later load replaces focusHistory.
            JSONArray loaded = focusHistory;
            if (selectedDate != null) {
                // start and end bound selectedDate's calendar day in the default time zone, from
                // 00:00:00.000 to 23:59:59.999 inclusive.
                Calendar dayCalendar = Calendar.getInstance();
                dayCalendar.setTime(selectedDate);
                dayCalendar.set(Calendar.HOUR_OF_DAY, 0);
                dayCalendar.set(Calendar.MINUTE, 0);
                dayCalendar.set(Calendar.SECOND, 0);
                dayCalendar.set(Calendar.MILLISECOND, 0);
                long start = dayCalendar.getTimeInMillis();
                dayCalendar.set(Calendar.HOUR_OF_DAY, 23);
                dayCalendar.set(Calendar.MINUTE, 59);
                dayCalendar.set(Calendar.SECOND, 59);
                dayCalendar.set(Calendar.MILLISECOND, 999);
                long end = dayCalendar.getTimeInMillis();
                JSONArray result = new JSONArray();
                // Filters by finishedtime, walking back from the last stored record so that
                // later-stored sessions come first. A session that started at 23:50 and finished
                // at 00:10 is listed under the day it finished, while its calendar dot uses its
                // start time.
                for (int i = loaded.length() - 1; i >= 0; i--) {
                    try {
                        JSONObject object = loaded.getJSONObject(i);
                        Long time = Long.parseLong(object.getString("finishedtime"));
                        if (time >= start && time <= end) {
                            result.put(object);
                        }
                    } catch (JSONException ignored) {
                    }
                }
                loaded = result;
            } else {
                // Without a date the whole array is copied in reverse: index i takes the record at
                // length - i - 1, so three records in order 0,1,2 become 2,1,0.
                JSONArray result = new JSONArray();
                for (int i = 0; i < loaded.length(); i++) {
                    try {
                        JSONObject object = loaded.getJSONObject(loaded.length() - i - 1);
                        result.put(i, object);
                    } catch (JSONException ignored) {
                    }
                }
                loaded = result;
            }
            // Final reference so that the UI-thread runnable can capture the result.
            final JSONArray shown = loaded;
            try {
                // items and itemCount are swapped on the UI thread, which is the thread that binds
                // the rows, so binding sees both values updated together.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        items = shown;
                        itemCount = items.length();
                        // An empty result hides the list container and shows the no-history view
                        // instead.
                        findViewById(R.id.recyclerView_rl).setVisibility(itemCount == 0 ? View.GONE : View.VISIBLE);
                        findViewById(R.id.nohistory).setVisibility(itemCount == 0 ? View.VISIBLE : View.GONE);
                        // Both a full refresh and a range change are signalled, and the swipe
                        // spinner is then stopped, however the load was started.
                        TimelineAdapter.this.notifyDataSetChanged();
                        TimelineAdapter.this.notifyItemRangeChanged(0, itemCount);
                        ((SwipeRefreshLayout) findViewById(R.id.srl)).setRefreshing(false);
                    }
                });
            } catch (NullPointerException ignored) {
            }
        }

        /**
         * Holds the views of one item_timeline row, looked up once by id so that bindItem does not
         * search the view tree on every bind.
         */
        public class TimelineViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;
            private TextView infoView;
            private TextView totalView;
            private TextView startTimeView;
            private TextView finishTimeView;
            private CardView cardView;
            private CardView iconCardView;
            private View lineView;
            private ImageView stateView;
            private ImageView typeView;
            private TextView dateView;
            private LinearLayout layoutView;

            private TimelineViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.name);
                infoView = (TextView) itemView.findViewById(R.id.info);
                totalView = (TextView) itemView.findViewById(R.id.total);
                startTimeView = (TextView) itemView.findViewById(R.id.startTime);
                finishTimeView = (TextView) itemView.findViewById(R.id.finishTime);
                lineView = itemView.findViewById(R.id.line);
                cardView = (CardView) itemView.findViewById(R.id.card);
                iconCardView = (CardView) itemView.findViewById(R.id.icon);
                stateView = (ImageView) itemView.findViewById(R.id.state);
                typeView = (ImageView) itemView.findViewById(R.id.type);
                dateView = (TextView) itemView.findViewById(R.id.date);
                layoutView = (LinearLayout) itemView.findViewById(R.id.layout);
            }
        }
    }

}
