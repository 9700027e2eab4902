/*
 * Shows the statistics page: each onShown reloads the stored focus history and keeps the three
 * newest records for the list. It also starts a background thread that totals counts, minutes,
 * bulbs and finish rates, and tallies records per weekday. The thread sends the totals as strings
 * in a Bundle to updateHandler, which writes them into the text views, and posts the weekday
 * counts to the bar chart's own queue. onCreateView must run first, since both paths read
 * contentView and the adapter set there. The adapter reads the shared focusRecords array and keeps
 * the previous row's date in lastDate to decide when to show a date header.
 */
package zenvafen.doing.data;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.activities.timeline.TimelineActivity;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.Storage;
import zenvafen.doing.views.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataFragment extends BaseFragment {

    /**
     * Root of the inflated fragment_data layout, set in onCreateView and read by every later view
     * lookup, including those made from the statistics thread and from updateHandler.
     */
    private View contentView;
    private RecyclerView recyclerView;
    /**
     * Holds at most three records after onShown trims it, and stays null until the first onShown;
     * the adapter reads it for both its count and its rows.
     */
    private JSONArray focusRecords;
    /**
     * Bound to the looper of the thread that builds the fragment, so the sums from the background
     * thread reach the text views through it. Each key is read as a string and gets a unit suffix;
     * the two percent keys already carry their % sign.
     */
    private Handler updateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            ((TextView) contentView.findViewById(R.id.todaytotaltimes)).setText(msg.getData().getString("todaytotaltimes") + " 次");
            ((TextView) contentView.findViewById(R.id.todaytotalduration)).setText(msg.getData().getString("todaytotalduration") + " 分钟");
            ((TextView) contentView.findViewById(R.id.totaltotaltimes)).setText(msg.getData().getString("totaltotaltimes") + " 次");
            ((TextView) contentView.findViewById(R.id.totaltotalduration)).setText(msg.getData().getString("totaltotalduration") + " 分钟");
            ((TextView) contentView.findViewById(R.id.bulbs)).setText(msg.getData().getString("bulbs") + "个");
            ((TextView) contentView.findViewById(R.id.totalfinishpercent)).setText(msg.getData().getString("totalfinishpercent"));
            ((TextView) contentView.findViewById(R.id.todayfinishpercent)).setText(msg.getData().getString("todayfinishpercent"));
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // here.
            return false;
        }
    });

    @Override
    public String getTitle() {
        return "数据中心";
    }

    @Override
    public String getSubtitle() {
        return "您所有数据都藏于此处";
    }

    @Override
    public ScrollView getScrollView() {
        // Valid only after onCreateView has set contentView.
        return (ScrollView) contentView.findViewById(R.id.sv);
    }

    @Override
    public void onShown() {
        // focusRecords is replaced with a freshly loaded array, so the adapter has to be reset
        // below to rebind from it.
        focusRecords = Storage.loadArray((DoingApplication) getActivity().getApplicationContext(), "focusHistory");

        // Removes records from the front until three remain, so 5 records become the last three.
        // With the newest stored at the end, these are the latest three.
        while (focusRecords.length() > 3) {
            focusRecords.remove(0);
        }
        ((HistoryAdapter) recyclerView.getAdapter()).reset();

        Handler cloudSyncHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                try {
                    JSONArray feedback = new JSONArray((String) message.obj);
                    if (feedback.getJSONObject(0).getString("message").equals("Server error.")) {
                        Toast.makeText(getActivity(), "服务器错误，请稍后重试...", Toast.LENGTH_LONG).show();
                    }
                    if (feedback.getJSONObject(0).getString("message").equals("Success.")) {
                        Toast.makeText(getActivity(), "☁ 该记录已同步到云端", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException ignored) {
                }
            }
        };

        // Computes everything off the main thread and hands the text to updateHandler and the
        // chart to its own post. The application is taken here, as the page may have left by the
        // time the thread runs.
        final DoingApplication application = (DoingApplication) getActivity().getApplicationContext();
        // The work runs on its own thread: it reads storage and loops over the whole history. Each
        // onShown starts a new thread, so a quick refresh can leave two running at once.
        Thread localStatistics = new Thread() {
            @Override
            public void run() {
                super.run();

                Bundle data = new Bundle();
                // The history is loaded again in full here, apart from focusRecords, because the
                // totals cover every record and not only the three shown.
                JSONArray bulbs = Storage.loadArray(application, "bulbs");
                JSONArray focusHistory = Storage.loadArray(application, "focusHistory");
                int totalduration = 0;
                for (int i = 0; i < focusHistory.length(); i++) {
                    try {
                        // Each record's minutes are floored before summing, so 24.7 adds 24. A
                        // record missing realfocustime is skipped.
                        totalduration += Math.floor(Float.parseFloat(focusHistory.getJSONObject(i).getString("realfocustime")));
                    } catch (JSONException ignored) {
                    }
                }
                // Counts every record, including any skipped above for a missing field.
                int totaltimes = focusHistory.length();
                int todaytotalduration = 0;
                int todaytotaltimes = 0;
                int realfinish = 0;
                int prefinish = 0;
                float todayfinishpercent = 0;
                try {
                    // Today runs from 00:00:00.000 to 23:59:59.999 local time, and both bounds are
                    // inclusive in the test below.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    long todaystart = cal.getTimeInMillis();
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    cal.set(Calendar.MILLISECOND, 999);
                    long todayend = cal.getTimeInMillis();
                    // Walks from the newest record backwards and stops at the first one finished
                    // outside today. It therefore relies on the history being in finish order with
                    // the newest last; a record from today placed before an older one would not be
                    // counted.
                    for (int i = 0; i < focusHistory.length(); i++) {
                        if ((Long.valueOf(focusHistory.getJSONObject(focusHistory.length() - 1 - i).getString("finishedtime")) >= todaystart) && (Long.valueOf(focusHistory.getJSONObject(focusHistory.length() - 1 - i).getString("finishedtime")) <= todayend)) {
                            todaytotalduration += Math.floor(Float.valueOf(focusHistory.getJSONObject(focusHistory.length() - 1 - i).getString("realfocustime")));
                            todaytotaltimes += 1;
                            JSONObject object = focusHistory.getJSONObject(focusHistory.length() - 1 - i);
                            // A record counts as cut short only in MODE_TOMATO mode when
                            // realfocustime is below workduration times repeat. For example, 25
                            // times 4 gives 100, so 80 counts as cut short. Every other record, in
                            // any mode, counts as finished.
                            if (Integer.parseInt(object.getString("mode")) == Pomodoro.MODE_TOMATO && Float.parseFloat(object.getString("realfocustime")) < Integer.parseInt(object.getString("workduration")) * Integer.parseInt(object.getString("repeat"))) {
                                prefinish++;
                            } else {
                                realfinish++;
                            }
                        } else {
                            break;
                        }
                    }
                    // With no records today both counts are zero, 0f/0 gives NaN, and
                    // Math.round(NaN) gives 0, so the page shows 0.0%. Otherwise, with 3 finished
                    // and 1 cut short, 0.75 times 100 rounds to 75 and shows as 75.0%.
                    todayfinishpercent = (float) Math.round(((float) realfinish / (realfinish + prefinish)) * 100);
                } catch (JSONException e) {
                    // A missing field stops the today count where it is. The percent stays 0
                    // because it is only assigned after the loop completes.
                    Log.e("QAQAQ-ERROR", e.toString());
                } catch (NullPointerException ignored) {
                }

                int bulbsnum = 0;
                for (int i = 0; i < bulbs.length(); i++) {
                    try {
                        // Bulb counts are floored per record, like the minutes above, and records
                        // without a bulbs field are skipped.
                        bulbsnum += Math.floor(Float.parseFloat(bulbs.getJSONObject(i).getString("bulbs")));
                    } catch (JSONException ignored) {
                    }
                }

                // The counters are reused for the all-time rate, so they must be cleared now that
                // the today figures are taken.
                realfinish = 0;
                prefinish = 0;
                float totalfinishpercent = 0;
                for (int i = 0; i < focusHistory.length(); i++) {
                    try {
                        JSONObject object = focusHistory.getJSONObject(i);
                        // Uses the same finished-or-cut-short rule as the today loop, but over
                        // every record. A record with a missing field counts in neither total.
                        if (Integer.parseInt(object.getString("mode")) == Pomodoro.MODE_TOMATO && Float.parseFloat(object.getString("realfocustime")) < Integer.parseInt(object.getString("workduration")) * Integer.parseInt(object.getString("repeat"))) {
                            prefinish++;
                        } else {
                            realfinish++;
                        }
                    } catch (JSONException ignored) {
                    }
                }
                // The same NaN-to-0 rounding applies when the history is empty, giving 0.0%.
                totalfinishpercent = (float) Math.round(((float) realfinish / (realfinish + prefinish)) * 100);


                // Numbers go in as strings because updateHandler only appends a unit to each
                // value.
                data.putString("todaytotalduration", todaytotalduration + "");
                data.putString("todaytotaltimes", todaytotaltimes + "");
                data.putString("totaltotalduration", totalduration + "");
                data.putString("totaltotaltimes", totaltimes + "");
                data.putString("bulbs", bulbsnum + "");
                data.putString("totalfinishpercent", totalfinishpercent + "%");
                data.putString("todayfinishpercent", todayfinishpercent + "%");

                Message msg = new Message();
                msg.setData(data);
                // Hands the Bundle to updateHandler's looper. The text is updated there while this
                // thread goes on to build the chart.
                updateHandler.sendMessage(msg);

                final String[] weekdayNames = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};
                // Holds seven zero counters, one per weekday slot, before the records are tallied.
                final ArrayList<Integer> weekdayCounts = new ArrayList<>();
                weekdayCounts.add(0);
                weekdayCounts.add(0);
                weekdayCounts.add(0);
                weekdayCounts.add(0);
                weekdayCounts.add(0);
                weekdayCounts.add(0);
                weekdayCounts.add(0);
                for (int i = 0; i < focusHistory.length(); i++) {
                    try {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(Long.parseLong(focusHistory.getJSONObject(i).getString("finishedtime")));
                        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so minus one gives
                        // slots 0 to 6 with Sunday first. A Wednesday record adds one to slot 3.
                        weekdayCounts.set(calendar.get(Calendar.DAY_OF_WEEK) - 1, weekdayCounts.get(calendar.get(Calendar.DAY_OF_WEEK) - 1) + 1);
                    } catch (JSONException ignored) {
                    }
                }
                // move Sunday from the front to the end so the week starts on Monday
                int sunday = weekdayCounts.get(0);
                // Example: [Sun 2, Mon 1, Tue 0, ...] becomes [Mon 1, Tue 0, ..., Sun 2], which
                // lines up with weekdayNames.
                for (int i = 0; i < 6; i++) {
                    // Shifts each slot down by one. Slot 0 is overwritten first, which is why the
                    // Sunday count was saved beforehand.
                    weekdayCounts.set(i, weekdayCounts.get(i + 1));
                }
                // The saved Sunday count goes into the last slot, under 周日.
                weekdayCounts.set(6, sunday);

                // Looked up on this worker thread, but only touched inside the posted runnable.
                final BarChart chart = contentView.findViewById(R.id.bar_view);
                // The chart is a view, so it is set up, given its data and redrawn on the UI
                // thread. A NullPointerException there is dropped.
                chart.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // With touch off, the chart cannot be tapped, dragged or zoomed.
                            chart.setTouchEnabled(false);
                            chart.setBorderColor(getResources().getColor(R.color.blue));

                            Description description = new Description();
                            description.setEnabled(false);
                            chart.setDescription(description);
                            chart.setNoDataText("数据量暂不足");

                            chart.setDrawGridBackground(false);
                            chart.setDrawBorders(false);

                            XAxis xAxis = chart.getXAxis();
                            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                            xAxis.setDrawAxisLine(false);
                            xAxis.setDrawGridLines(false);
                            xAxis.setGridColor(Color.TRANSPARENT);
                            xAxis.setGranularity(1f);
                            xAxis.setLabelCount(5);
                            // The x axis is disabled, so the bars are drawn with no axis labels
                            // beneath them.
                            xAxis.setEnabled(false);
                            xAxis.setAxisLineWidth(1f);
                            xAxis.setAxisLineColor(getResources().getColor(R.color.blue));

                            YAxis yAxis = chart.getAxisLeft();
                            // The left axis has its labels, lines and zero line turned off, so
                            // only the bars show. The top and bottom space percentages still set
                            // how much room surrounds them.
                            yAxis.setDrawLabels(false);
                            yAxis.setSpaceTop(5f);
                            yAxis.setSpaceBottom(25f);
                            yAxis.setDrawGridLines(false);
                            yAxis.setDrawAxisLine(false);
                            yAxis.setDrawZeroLine(false);

                            yAxis.setZeroLineColor(Color.GRAY);
                            yAxis.setZeroLineWidth(0.7f);

                            // The right axis and the legend are hidden, leaving the seven bars
                            // alone on the card.
                            chart.getAxisRight().setEnabled(false);
                            chart.getLegend().setEnabled(false);

                            ArrayList<BarEntry> barEntries = new ArrayList<>();

                            // The x value is the position 0 to 6, matching the order of weekdayNames.
                            for (int i = 0; i < weekdayCounts.size(); i++) {
                                barEntries.add(new BarEntry(i, weekdayCounts.get(i)));
                            }

                            BarDataSet barDataSet = new BarDataSet(barEntries, "");
                            barDataSet.setStackLabels(weekdayNames);
                            barDataSet.setColor(getResources().getColor(R.color.blue_l));
                            // Transparent value text hides the count numbers that would otherwise
                            // sit above the bars.
                            barDataSet.setValueTextColor(Color.TRANSPARENT);

                            final BarData barData = new BarData(barDataSet);
                            // A bar width of 0.5 fills half of each one-unit x slot, leaving gaps
                            // between days.
                            barData.setBarWidth(0.5f);

                            // The bars rise over 1000 ms with an overshooting ease once the new
                            // data is drawn.
                            chart.animateY(1000, Easing.EaseOutBack);
                            chart.setData(barData);
                            chart.invalidate();
                        } catch (NullPointerException ignored) {
                        }
                    }
                });

            }
        };
        localStatistics.start();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the view to container.
        contentView = inflater.inflate(R.layout.fragment_data, container, false);

        addTopSpacer(true);
        addBottomSpacer(true);

        recyclerView = contentView.findViewById(R.id.recyclerView);

        // With reverseLayout true, index 0 is drawn at the bottom, so the newest record, last in
        // the array, appears at the top of the list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new HistoryAdapter());
        recyclerView.setHasFixedSize(true);
        recyclerView.setFocusable(false);
        // The list does not scroll on its own or take focus, so it holds its capped three rows
        // within the page.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Pull to refresh (srl) is enabled only while the list cannot scroll further up.
                if (!recyclerView.canScrollVertically(-1)) {
                    contentView.findViewById(R.id.srl).setEnabled(true);
                } else {
                    contentView.findViewById(R.id.srl).setEnabled(false);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        recyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the list opens the full timeline screen.
                startActivity(new Intent(getActivity(), TimelineActivity.class));
            }
        });
        // Must run after setAdapter, because onShown calls reset on the adapter. It also fills the
        // statistics for the first display.
        onShown();

        ((SwipeRefreshLayout) contentView.findViewById(R.id.srl)).setProgressViewEndTarget(true, 300);
        ((SwipeRefreshLayout) contentView.findViewById(R.id.srl)).setColorSchemeColors(getResources().getColor(R.color.amber), getResources().getColor(R.color.blue));
        ((SwipeRefreshLayout) contentView.findViewById(R.id.srl)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the list and restarts the statistics. setRefreshing(false) runs as soon
                // as this returns, while the thread may still be working, so the spinner does not
                // track the load.
                onShown();
                ((SwipeRefreshLayout) contentView.findViewById(R.id.srl)).setRefreshing(false);
            }
        });

        contentView.findViewById(R.id.timeline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timeline view opens the same screen as a tap on the list.
                startActivity(new Intent(getActivity(), TimelineActivity.class));
            }
        });

        return contentView;
    }

    class HistoryAdapter extends RecyclerView.Adapter {

        /**
         * Holds the date key (yyMMdd) of the last bound row, which bindItem compares against to
         * decide on a date header. It depends on rows binding in order; reset clears it so the
         * next pass starts with a header.
         */
        String lastDate = "";

        int currentsize = 0;

        @Override
        public int getItemCount() {
            // Reads focusRecords directly, so the count changes whenever onShown replaces it,
            // which is why reset must follow.
            return focusRecords.length();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem(((HistoryViewHolder) holder), position);
        }

        public void bindItem(HistoryViewHolder holder, int index) {
            try {
                // Any missing field ends the bind early, leaving the rest of this row's views as
                // they were from their last use.
                JSONObject item = focusRecords.getJSONObject(index);
                holder.nameView.setText(item.getString("name"));
                holder.infoView.setText(item.getString("info"));
                holder.totalView.setText("专注 " + item.getString("realfocustime") + " 分钟");
                holder.finishTimeView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(item.getString("finishedtime")) - (Math.round(Float.parseFloat(item.getString("realfocustime")) * 60 * 1000)))));
                holder.startTimeView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(Long.parseLong(item.getString("finishedtime")))));
                // The record's color string, parsed by Color.parseColor, tints the card, the icon
                // card, the line and both time labels.
                holder.cardView.setCardBackgroundColor(Color.parseColor(item.getString("color")));
                holder.iconCard.setCardBackgroundColor(Color.parseColor(item.getString("color")));
                holder.lineView.setBackgroundColor(Color.parseColor(item.getString("color")));
                holder.startTimeView.setTextColor(Color.parseColor(item.getString("color")));
                holder.finishTimeView.setTextColor(Color.parseColor(item.getString("color")));
                // Only MODE_TOMATO and MODE_TIMING set a type icon, so a row in any other mode
                // keeps whatever icon the recycled holder had.
                if (Integer.parseInt(item.getString("mode")) == Pomodoro.MODE_TOMATO) {
                    holder.typeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_bulb));
                }
                if (Integer.parseInt(item.getString("mode")) == Pomodoro.MODE_TIMING) {
                    holder.typeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_work));
                }

                // The date key uses the start time, which is finishedtime minus realfocustime
                // minutes. A record finished at 00:10 after 25 minutes starts at 23:45 the day
                // before and is grouped under that day. The header shows when this key differs
                // from the previous row's.
                if (!lastDate.equals(new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(new Date(Long.parseLong(item.getString("finishedtime")) - Math.round(Float.parseFloat(item.getString("realfocustime")) * 60 * 1000))))) {
                    holder.dateView.setVisibility(View.VISIBLE);
                    holder.dateView.setText(new SimpleDateFormat("MM月 dd日", Locale.getDefault()).format(new Date(Long.parseLong(item.getString("finishedtime")) - Math.round(Float.parseFloat(item.getString("realfocustime")) * 60 * 1000))));
                } else {
                    holder.dateView.setVisibility(View.GONE);
                }

                // Saved after the check, so the next bound row compares against this one.
                lastDate = new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(new Date(Long.parseLong(item.getString("finishedtime")) - Math.round(Float.parseFloat(item.getString("realfocustime")) * 60 * 1000)));

                // Compares the raw string with the mode number as text. Timing records get the
                // timelapse icon, and all others are judged by the finish rule.
                if (item.getString("mode").equals("" + Pomodoro.MODE_TIMING)) {
                    holder.stateView.setImageDrawable(getResources().getDrawable(R.drawable.ic_timelapse));
                } else {
                    // Reaching workduration times repeat exactly counts as finished, so 50 against
                    // 25 × 2 = 50 gets the check icon.
                    if (Float.parseFloat(item.getString("realfocustime")) < Integer.parseInt(item.getString("workduration")) * Integer.parseInt(item.getString("repeat"))) {
                        holder.stateView.setImageDrawable(getResources().getDrawable(R.drawable.ic_incomplete));
                    } else {
                        holder.stateView.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));
                    }
                }
            } catch (JSONException ignored) {
            }
        }

        /**
         * Each row inflates item_timeline unattached, and the RecyclerView then attaches it to the
         * list.
         */
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_timeline, parent, false);
            return new HistoryViewHolder(view);
        }

        /**
         * Clears the header key and rebinds every row, so the first row bound afterwards shows its
         * date header.
         */
        public void reset() {
            lastDate = "";
            notifyDataSetChanged();
        }

        public class HistoryViewHolder extends RecyclerView.ViewHolder {

            private TextView nameView;
            private TextView infoView;
            private TextView totalView;
            private TextView startTimeView;
            private TextView finishTimeView;
            private View lineView;
            private CardView cardView;
            private CardView iconCard;
            private ImageView stateView;
            private ImageView typeView;
            private TextView dateView;

            /**
             * Looks up each row view once, so every later bind reuses these references instead of
             * searching the layout again.
             */
            private HistoryViewHolder(View view) {
                super(view);

                nameView = view.findViewById(R.id.name);
                infoView = view.findViewById(R.id.info);
                totalView = view.findViewById(R.id.total);
                startTimeView = view.findViewById(R.id.startTime);
                finishTimeView = view.findViewById(R.id.finishTime);
                lineView = view.findViewById(R.id.line);
                cardView = view.findViewById(R.id.card);
                iconCard = view.findViewById(R.id.icon);
                stateView = view.findViewById(R.id.state);
                typeView = view.findViewById(R.id.type);
                dateView = view.findViewById(R.id.date);
            }

        }
    }

}
