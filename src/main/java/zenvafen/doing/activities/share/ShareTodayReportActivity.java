/*
 * Builds a one-day focus report from the focus_focushistory table and lets the user share it as a
 * PNG or save it to the gallery. onCreate runs every query synchronously on one readable database.
 * It fills in today's focus minutes compared with yesterday's, the current streak, the number of
 * tracked days, and a pie chart with a matching per-mode list, and it closes the screen when the
 * table has no rows. The comment text lives in the comment field: the dialog edits it and
 * refreshCommentView shows it. Sharing and saving both capture binding.reportLayout, so the image
 * shows the comment and chart visibility as they are on screen.
 */
package zenvafen.doing.activities.share;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.preference.Preference;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.analytics.MobclickAgent;

import databinding.ShareReportBinding;

import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.model.Pomodoro;
import zenvafen.doing.util.ThemeColors;
import zenvafen.doing.views.SuperButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import model.FocusProcessGroup;

import n4.DatabaseHelper;
import n4.ErrorLogger;
import n4.FormatUtils;

import p4.BaseActivity;
import p4.DialogBuilder;

import utils.AppSettings;
import utils.ViewCapture;

public class ShareTodayReportActivity extends BaseActivity {

    /**
     * Set once in onCreate; every other method and listener reads views through it, so none of
     * them may run before the layout is inflated.
     */
    private ShareReportBinding binding;

    /**
     * Starts as "" and is only ever assigned from EditText text converted with toString, so it is
     * never null. refreshCommentView relies on this when it calls comment.equals.
     */
    private String comment = "";

    @Override
    public boolean isBackEnabled() {
        return true;
    }

    @Override
    public String getTitleText() {
        return getString(R.string.title_share_report);
    }

    @Override
    public int getRightButtonType() {
        return RIGHT_BUTTON_NONE;
    }

    @Override
    public String getSubtitleText() {
        return getString(R.string.subtitle_share_report);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ShareReportBinding.inflate(LayoutInflater.from(this));
        getContentLayout().addView(binding.getRoot(), LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The same database handle serves every query in this method. Each cursor is closed before
        // c is reused for the next query.
        SQLiteDatabase db = DatabaseHelper.getOpenHelper().getReadableDatabase();
        // Only the row count of this query is used. The check below needs nothing but whether any
        // history exists.
        Cursor c = db.rawQuery(
                "select fhid from focus_focushistory ORDER BY fhid", null
        );
        // The activity closes here when the table is empty. The read of the first row below
        // expects at least one row, so this check must stay before it.
        if (c.getCount() < 1) {
            Toast.makeText(this, R.string.share_report_no_histories, Toast.LENGTH_SHORT).show();
            c.close();
            ShareTodayReportActivity.this.finish();
            return;
        }
        c.close();

        binding.commentPreference.setOnPreferenceClickListener(this::showCommentDialog);
        refreshCommentView();

        // Pass d = 0 covers today and pass d = 1 covers yesterday. Each pass builds a local window
        // from midnight to 23:59:59.999. A record counts only if it started at or after midnight
        // and finished before the window end, so a session that crosses midnight is counted on
        // neither day.
        int todayMinutes = 0, yesterdayMinutes = 0;
        Gson parser = new Gson();

        for (int d = 0; d < 2; ++d) {
            Calendar dayCalendar = Calendar.getInstance();
            Date date = new Date();
            dayCalendar.setTime(date);
            dayCalendar.set(Calendar.HOUR_OF_DAY, 0);
            dayCalendar.set(Calendar.MINUTE, 0);
            dayCalendar.set(Calendar.SECOND, 0);
            dayCalendar.set(Calendar.MILLISECOND, 0);
            dayCalendar.add(Calendar.DAY_OF_MONTH, -d);
            long dayStart = dayCalendar.getTimeInMillis();
            dayCalendar.set(Calendar.HOUR_OF_DAY, 23);
            dayCalendar.set(Calendar.MINUTE, 59);
            dayCalendar.set(Calendar.SECOND, 59);
            dayCalendar.set(Calendar.MILLISECOND, 999);
            // The SQL is built by joining long millisecond values into the string, so only numbers
            // are inserted into it.
            c = db.rawQuery(
                    "select focusProcessGroup from focus_focushistory where finishedtime <"
                            + dayCalendar.getTimeInMillis() + " and startedtime >= " + dayStart, null
            );
            while (c.moveToNext()) {
                if (d == 0) {
                    FocusProcessGroup g = parser.fromJson(
                            c.getString(c.getColumnIndex("focusProcessGroup")),
                            FocusProcessGroup.class);
                    // getFocusDuration is divided by 1000 and then by 60, so it is read as
                    // milliseconds, and each record is rounded to whole minutes before being
                    // summed. For example, 1,530,000 ms is 1530 s, or 25.5 minutes, which
                    // Math.round turns into 26.
                    todayMinutes += Math.round((g.getFocusDuration() / 1000.f) / 60.f);
                }
                if (d == 1) {
                    FocusProcessGroup g = parser.fromJson(
                            c.getString(c.getColumnIndex("focusProcessGroup")),
                            FocusProcessGroup.class);
                    yesterdayMinutes += Math.round((g.getFocusDuration() / 1000.f) / 60.f);
                }
            }
            c.close();
        }
        binding.todayFocusTimeText.setText(FormatUtils.formatMinutes(todayMinutes));

        // Equal totals show the identical message. Otherwise the text starts with
        // share_report_increase and then adds either share_report_by with the difference (today
        // ahead) or share_report_decrease with the difference. For example, 90 minutes today
        // against 60 yesterday gives the difference formatMinutes(30).
        binding.comparisonText.setText(todayMinutes == yesterdayMinutes
                ? getString(R.string.share_report_has_been_indentical)
                : (getString(R.string.share_report_increase) + (todayMinutes > yesterdayMinutes
                    ? (getString(R.string.share_report_by) + FormatUtils.formatMinutes(todayMinutes - yesterdayMinutes)) :
                        (getString(R.string.share_report_decrease) + FormatUtils.formatMinutes(yesterdayMinutes - todayMinutes)))));

        // Count consecutive days with focus records, going back from today
        int continuousDays = 0;
        // Unlike the totals above, this check places a record by finishedtime minus realfocustime
        // times 60,000, so realfocustime is read as minutes. The loop stops at the first day with
        // no matching row. No record today gives a streak of 0, and records today and yesterday
        // but not the day before give 2.
        for (int daysBack = 0; ; ++daysBack) {
            Calendar dayCalendar = Calendar.getInstance();
            Date date = new Date();
            dayCalendar.setTime(date);
            dayCalendar.set(Calendar.HOUR_OF_DAY, 0);
            dayCalendar.set(Calendar.MINUTE, 0);
            dayCalendar.set(Calendar.SECOND, 0);
            dayCalendar.set(Calendar.MILLISECOND, 0);
            dayCalendar.add(Calendar.DAY_OF_MONTH, -daysBack);
            long dayStart = dayCalendar.getTimeInMillis();
            dayCalendar.set(Calendar.HOUR_OF_DAY, 23);
            dayCalendar.set(Calendar.MINUTE, 59);
            dayCalendar.set(Calendar.SECOND, 59);
            dayCalendar.set(Calendar.MILLISECOND, 999);
            c = db.rawQuery(
                    "select fhid from focus_focushistory where finishedtime <" + dayCalendar.getTimeInMillis()
                            + " and (finishedtime - realfocustime * 60 * 1000) >= " + dayStart, null
            );
            if (c.getCount() <= 0) {
                c.close();
                break;
            }
            c.close();
            ++continuousDays;
        }
        binding.streakDaysText.setText((continuousDays + getString(R.string.unit_day)));

        // The row with the smallest fhid marks where the tracked-days walk starts. moveToFirst can
        // succeed here only because the empty-table check earlier already returned.
        c = db.rawQuery(
                "select fhid,finishedtime from focus_focushistory ORDER BY fhid", null
        );
        c.moveToFirst();
            String firstFinishedTime = c.getString(c.getColumnIndex("finishedtime"));
        c.close();

                Calendar dayCalendar = Calendar.getInstance();
                Date date = new Date();
        dayCalendar.setTime(date);
                dayCalendar.set(Calendar.HOUR_OF_DAY, 0);
                dayCalendar.set(Calendar.MINUTE, 0);
                dayCalendar.set(Calendar.SECOND, 0);
                dayCalendar.set(Calendar.MILLISECOND, 0);
                // Today's midnight is the only exit from the loop below. The loop stops only when
                // dayStart equals this value exactly, so both must be built the same way, with the
                // time fields zeroed on a Calendar in the same time zone.
                long todayStart = dayCalendar.getTimeInMillis();
                // finishedtime is read as text and parsed as epoch milliseconds. The walk starts
                // on that record's local day.
                dayCalendar.setTime(
                    new Date(Long.parseLong(firstFinishedTime))
                );
                // Count days with focus records from the first record up to today
                int trackedDays = 0;
                // Each pass zeroes the time to get the day's start, tests that day with the same
                // query as the streak, and then steps one day forward. For example, if the first
                // record was three days ago and only that day and today have records, four days
                // are checked and trackedDays ends at 2.
                while (true) {
                    dayCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    dayCalendar.set(Calendar.MINUTE, 0);
                    dayCalendar.set(Calendar.SECOND, 0);
                    dayCalendar.set(Calendar.MILLISECOND, 0);
                    long dayStart = dayCalendar.getTimeInMillis();
                    dayCalendar.set(Calendar.HOUR_OF_DAY, 23);
                    dayCalendar.set(Calendar.MINUTE, 59);
                    dayCalendar.set(Calendar.SECOND, 59);
                    dayCalendar.set(Calendar.MILLISECOND, 999);
                    c = db.rawQuery(
                            "select fhid from focus_focushistory where finishedtime <" + dayCalendar.getTimeInMillis()
                                    + " and (finishedtime - realfocustime * 60 * 1000) >= " + dayStart, null
                    );
                    if (c.getCount() > 0)
                        ++trackedDays;
                    c.close();

                    if (dayStart == todayStart)
                        break;
                    else {
                        // The day is added to the 23:59:59.999 time. The zeroing at the top of the
                        // loop then turns it into the next local midnight.
                        dayCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                }
                binding.trackedDaysText.setText(
                    getString(R.string.share_report_usage_report_track_length) + trackedDays + getString(R.string.unit_day)
                );

                Calendar calendar = Calendar.getInstance();
                // Calendar.MONTH counts from zero, hence the + 1. The integer sum is worked out
                // before the "/" is joined, so March 7 shows as "3/7".
                binding.dateText.setText(calendar.get(Calendar.MONTH) + 1 + "/" + calendar.get(Calendar.DATE));
                binding.yearText.setText(String.valueOf(calendar.get(Calendar.YEAR)));

                // Any exception in the chart and mode list section is logged and the rest of the
                // report is still built. This includes an unparseable color, because
                // Color.parseColor throws IllegalArgumentException.
                try {
                    Calendar todayStartCalendar = Calendar.getInstance();
                    todayStartCalendar.setTime(new Date());
                    todayStartCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    todayStartCalendar.set(Calendar.MINUTE, 0);
                    todayStartCalendar.set(Calendar.SECOND, 0);
                    todayStartCalendar.set(Calendar.MILLISECOND, 0);
                    long dayStart = todayStartCalendar.getTimeInMillis();
                    // The time is reset to now so that the end of the window falls on today, not
                    // on the midnight value taken just before.
                    todayStartCalendar.setTime(new Date());
                    todayStartCalendar.set(Calendar.HOUR_OF_DAY, 23);
                    todayStartCalendar.set(Calendar.MINUTE, 59);
                    todayStartCalendar.set(Calendar.SECOND, 59);
                    todayStartCalendar.set(Calendar.MILLISECOND, 999);
                    c = db.rawQuery(
                            "select focusProcessGroup,focusmode from focus_focushistory where finishedtime <"
                                    + todayStartCalendar.getTimeInMillis() + " and startedtime >= " + dayStart, null
                    );
            Gson gson = new GsonBuilder().create();
            long totalDuration = 0;
            // Rows hold a Long for total milliseconds, the mode name, the value of getMode, and a
            // color string, in that order. The later casts depend on this layout, and (Long) works
            // only because getFocusDuration's value is boxed as a Long when it is stored.
            List<Object[]> data = new ArrayList<>(); // timems, name, icon, color
            while (c != null && c.getCount() > 0 && c.moveToNext()) {
                FocusProcessGroup g = gson.fromJson(
                        c.getString(c.getColumnIndex("focusProcessGroup")),
                        FocusProcessGroup.class);
                Pomodoro m = gson.fromJson(
                        c.getString(c.getColumnIndex("focusmode")),
                        Pomodoro.class);
                boolean found = false;
                for (int i = 0; i < data.size(); ++i) {
                    // Records are grouped by mode name, and groups keep the order in which each
                    // name first appears. Two modes with the same name are merged into one slice,
                    // keeping the mode value and color of the first one.
                    if (((String) data.get(i)[1]).equals(m.getName())) {
                        data.get(i)[0] = ((Long) data.get(i)[0]) + g.getFocusDuration();
                        totalDuration += g.getFocusDuration();
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    data.add(new Object[]{g.getFocusDuration(), m.getName(), m.getMode(), m.getColor()});
                    totalDuration += g.getFocusDuration();
                }

            }
            if (c != null) c.close();

                    List<PieEntry> entries = new ArrayList<>();
                    List<Integer> colors = new ArrayList<>();
            List<String[]> modeEntries = new ArrayList<>();
                    for (int i = 0; i < data.size(); ++i) {
                        // Each slice is its share of the total as a percentage. For example,
                        // groups of 30 and 10 minutes give 75 and 25. With no rows for today the
                        // loop never runs, and the chart shows its no-data text.
                        entries.add(new PieEntry(
                                ((Long) data.get(i)[0]) / (float) totalDuration * 100,
                                (String) data.get(i)[1]
                        ));
                        colors.add(
                                Color.parseColor((String) data.get(i)[3])
                        );
                // The values are stored as strings in the order color, mode value, name,
                // percentage, milliseconds. The list builder below parses them back using these
                // index positions.
                modeEntries.add(new String[]{
                        (String) data.get(i)[3], // color
                        String.valueOf((Integer) data.get(i)[2]), // icon
                        (String) data.get(i)[1], // modeName
                        String.valueOf(((Long) data.get(i)[0]) / (float) totalDuration * 100f), // percentage
                        String.valueOf(data.get(i)[0]) // realFocusTime
                });
                    }

                    // Slice values, entry labels and the legend are all turned off. The mode list
                    // built below shows the names and percentages instead.
                    PieDataSet dataSet = new PieDataSet(entries, "");
                    dataSet.setColors(colors);
                    dataSet.setSliceSpace(2f);
                    dataSet.setDrawValues(false);
            PieData pieChartData = new PieData();
            pieChartData.addDataSet(dataSet);

                    binding.pieChart.getDescription().setEnabled(false);
                    binding.pieChart.setTouchEnabled(false);
                    binding.pieChart.setNoDataText(getString(R.string.share_report_no_focus_history));
                    binding.pieChart.setDrawHoleEnabled(true);
                    // The hole takes 80 percent of the radius and is painted with the card
                    // background color, so the chart is drawn as a thin ring.
                    binding.pieChart.setHoleRadius(80f);
                    binding.pieChart.setHoleColor(ThemeColors.getThemeColor(DoingApplication.getAppContext(), R.attr.cardBackgroundColor));
                    binding.pieChart.setDrawEntryLabels(false);
                    binding.pieChart.getLegend().setEnabled(false);
                    binding.pieChart.setTransparentCircleAlpha(0);

            LinearLayout modeListView = new LinearLayout(this);
            modeListView.setOrientation(LinearLayout.VERTICAL);
            LinearLayout currentRow = new LinearLayout(this);    // current row
            currentRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            int itemsInRow = 0;
            // An UNSPECIFIED spec lets each area measure at its natural width, which the row test
            // below compares with half of the screen.
            final int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < modeEntries.size(); ++i) {
                // The layout is inflated without a parent, so its layout params are set
                // explicitly. A width of 0 with weight 1 gives two items equal halves of a row,
                // and a lone item fills its row.
                LinearLayout modeItem = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.share_report_app_layout, null);
                modeItem.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1f
                        )
                );
                ((androidx.cardview.widget.CardView) modeItem.findViewById(R.id.share_report_app_icon_card))
                        .setCardBackgroundColor(Color.parseColor(modeEntries.get(i)[0]));
                ((androidx.cardview.widget.CardView) modeItem.findViewById(R.id.share_report_app_content_card))
                    .setCardBackgroundColor(Color.parseColor(modeEntries.get(i)[0]));
                ((ImageView) modeItem.findViewById(R.id.share_report_app_icon_icon))
                        .setImageResource(
                                modeEntries.get(i)[1].equals("11") ? R.drawable.ic_app_white : R.drawable.ic_coffee_white
                        );
                ((TextView) modeItem.findViewById(R.id.share_report_app_name_textview))
                        .setText(modeEntries.get(i)[2]);
                    ((TextView) modeItem.findViewById(R.id.share_report_app_percentage_textview))
                        .setText(new DecimalFormat("0.0").format( Float.parseFloat(modeEntries.get(i)[3]) ) + "%");
                    ((TextView) modeItem.findViewById(R.id.share_report_app_time_textview))
                        .setText(FormatUtils.formatDuration(Long.parseLong(modeEntries.get(i)[4])));

                ((TextView) modeItem.findViewById(R.id.share_report_app_name_textview)).setTextColor(Color.parseColor(modeEntries.get(i)[0]));
                ((TextView) modeItem.findViewById(R.id.share_report_app_percentage_textview)).setTextColor(Color.parseColor(modeEntries.get(i)[0]));
                ((TextView) modeItem.findViewById(R.id.share_report_app_time_textview)).setTextColor(Color.parseColor(modeEntries.get(i)[0]));

                // Both areas must be measured before the test below reads their measured widths.
                View primaryArea = modeItem.findViewById(R.id.share_report_app_primary_area);
                View secondaryArea = modeItem.findViewById(R.id.share_report_app_secondary_area);
                primaryArea.measure(unspecified, unspecified);
                secondaryArea.measure(unspecified, unspecified);

                // Two items share a row only if both fit into half of the available width
                int availableWidth = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth() - FormatUtils.dpToPx(50f);
                // The || is grouped inside the &&: a new row starts only after a half-filled row,
                // when its first item or the new item is wider than half.
                if (
                        itemsInRow == 1
                                && ((currentRow.getChildAt(0).findViewById(R.id.share_report_app_primary_area).getMeasuredWidth()
                                        + currentRow.getChildAt(0).findViewById(R.id.share_report_app_secondary_area).getMeasuredWidth()) > (availableWidth / 2)
                                || (modeItem.findViewById(R.id.share_report_app_primary_area).getMeasuredWidth()
                                + modeItem.findViewById(R.id.share_report_app_secondary_area).getMeasuredWidth()) > (availableWidth / 2))
                ) {
                    // itemsInRow is left at 1 here, so the new row holding this item counts as
                    // half-filled. Trace with widths wide then narrow: the wide item starts row A
                    // (count 1). The narrow item meets this branch, so row A is added and row B
                    // takes the narrow item. Because it is the last item, the check below adds row
                    // B.
                    modeListView.addView(currentRow);
                    currentRow = new LinearLayout(this);
                    currentRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    currentRow.addView(modeItem);
                }
                        else {
                            // This branch fills a row in pairs. The first item sets the count to
                            // 1. The second completes the row, adds it to the list and starts an
                            // empty one with the count reset to 0.
                            if (itemsInRow == 0) {
                                currentRow.addView(modeItem);
                                ++itemsInRow;
                            } else if (itemsInRow == 1) {
                                currentRow.addView(modeItem);
                                modeListView.addView(currentRow);
                                currentRow = new LinearLayout(this);
                                currentRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                itemsInRow = 0;
                    }
                }
                // A row still holding one item is flushed after the last item. Rows closed by a
                // full pair were already added above.
                if (itemsInRow == 1 && i == (modeEntries.size() - 1)) {
                    modeListView.addView(currentRow);
                }
            }

            // The chart data is set after the list is built, and invalidate makes the chart redraw
            // with it.
            binding.pieChart.setData(pieChartData);
                    binding.pieChart.invalidate();

            binding.totalDurationText.setText(FormatUtils.formatDuration(totalDuration));
            // The list container is cleared so that it holds only the list built here.
            binding.modeListLayout.removeAllViews();
            binding.modeListLayout.addView(modeListView);

                } catch (Exception e) {
                    ErrorLogger.log(getString(R.string.exception_share_report_generating_failed), e);
                }

                // The footer's visibility and text come from AppSettings and are set even when the
                // chart section failed.
                binding.footerLayout.setVisibility(AppSettings.isFooterShown() ? View.VISIBLE : View.GONE);
                binding.footerText.setText(AppSettings.getFooterText());

        // The switch row shows the offered value whatever the handler returns. Only this handler
        // changes the visibility.
        binding.chartSwitchPreference.setChecked(true, false);
        binding.chartSwitchPreference.setOnPreferenceChangeListener((preference, newValue) -> onChartVisibilityChanged(preference, newValue));


        // The share action writes the current report to a PNG file and offers it through a system
        // chooser.
        addAction(
                new SuperButton(this, null).setup(
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT),
                        getDrawable(R.drawable.ic_share_light),
                        ThemeColors.getThemeColor(this, R.attr.colorPrimary),
                        "分享", 0, 0,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MobclickAgent.onEvent(ShareTodayReportActivity.this, "data_sharetodayreport_share");

                                // The capture shows the report as it is on screen, including the
                                // comment and the chart's visibility.
                                Bitmap bitmap = ViewCapture.capture(binding.reportLayout);
                                // The file is named by its time to the second, using the
                                // yyyyMMddHHmmss pattern. Two shares within the same second use
                                // the same path, and FileOutputStream overwrites the earlier file.
                                String imagePath =
                                        getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + "DailyReport" + "-"
                                                + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()) + ".png";
                                File f = new File(imagePath);
                                try {
                                    if (!f.exists()) {
                                        f.getParentFile().mkdirs();
                                        f.createNewFile();
                                    }
                                    FileOutputStream out = new FileOutputStream(f);
                                    boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                    out.close();
                                    // compress reports a failed write (storage full) by returning false
                                    if (!written) {
                                        throw new IOException("DailyReport image not written");
                                    }
                                } catch (IOException e) {
                                    // On any write failure a toast is shown and the method
                                    // returns, so no share intent is sent.
                                    e.printStackTrace();
                                    Toast.makeText(ShareTodayReportActivity.this, R.string.setting_save_failed, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                File imgFile = new File(imagePath);
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ShareTodayReportActivity.this, getPackageName() + ".fileprovider", imgFile));
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imgFile));
                                }
                                intent.setType("image/png");
                                Intent chooser = Intent.createChooser(intent, getString(R.string.share_report_share_title));
                                // The chooser is started only when some activity can handle the
                                // send intent. Otherwise the click does nothing more after the
                                // file is written.
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(chooser);
                                }
                            }
                        }
                )
        );

        binding.savePreference.setOnPreferenceClickListener(this::saveReportImage);
    }

    /**
     * newValue is cast to Boolean, so this handler expects the switch to pass a Boolean. It shows
     * or hides both the chart title and the chart layout.
     */
    private boolean onChartVisibilityChanged(Preference preference, Object newValue) {
        binding.chartTitleText.setVisibility(((Boolean) newValue) ? View.VISIBLE : View.GONE);
        binding.chartLayout.setVisibility(((Boolean) newValue) ? View.VISIBLE : View.GONE);
        return false;
    }

    /**
     * Captures the report view and inserts it into MediaStore under a timestamped title. A null
     * URL from insertImage means the insert failed, which shows a toast. The scan request that
     * follows passes empty callbacks, so nothing waits on it. The method returns false on both
     * paths.
     */
    private boolean saveReportImage(Preference preference) {
        MobclickAgent.onEvent(ShareTodayReportActivity.this, "data_sharetodayreport_save");

        Bitmap bitmap = ViewCapture.capture(binding.reportLayout);

        String url = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "Doing" + "++ " + "DailyReport" + "-"
                + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()), "DailyReport");
        if (url == null) {
            Toast.makeText(this, R.string.setting_save_failed, Toast.LENGTH_SHORT).show();
            return false;
        }

        MediaScannerConnection.scanFile(this, new String[]{url}, new String[]{"image/jpeg"}, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {

            }

            @Override
            public void onScanCompleted(String path, Uri uri) {

            }
        });

        Toast.makeText(this, R.string.share_report_saved, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Opens a dialog with an editor filled with the current comment. Only the Done button copies
     * the text back through saveComment, and Cancel leaves comment unchanged.
     */
    private boolean showCommentDialog(Preference preference) {
        final EditText commentField = new EditText(this);
        commentField.setText(comment == null ? "" : comment);
        // lastText holds the last text accepted at 1000 characters or fewer, and the watcher
        // restores it when an edit goes over the limit. It starts as "", not as the prefilled
        // comment, because setText runs before the watcher is added.
        commentField.addTextChangedListener(new TextWatcher() {

            String lastText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(
                    CharSequence s, int start, int before, int _count
            ) {
                // An empty field returns early, so clearing the text leaves lastText at its
                // previous value.
                if (commentField.getText().toString().equals(""))
                    return;

                // Limit the comment to 1000 characters
                if (commentField.getText().toString().length() > 1000
                        && lastText.length() <= 1000) {
                    // Calling setText inside onTextChanged makes the watcher run again. The nested
                    // call sees a text within the limit and stores it into lastText. For example,
                    // pasting 5 characters into 1000 gives 1005, and the text goes back to the
                    // 1000.
                    commentField.setText(lastText);
                    Toast.makeText(ShareTodayReportActivity.this, "感想的字数不能超过1000字", Toast.LENGTH_SHORT).show();
                }
                else if (commentField.getText().toString().length() > 1000
                        && lastText.length() > 1000) {
                    // When lastText is itself over the limit, it is cut one character at a time
                    // down to 1000 before being set back.
                    while (lastText.length() > 1000) {
                        lastText = lastText.substring(0, lastText.length() - 1);
                    }
                    commentField.setText(lastText);
                    return;
                }
                else {
                    lastText = commentField.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        new DialogBuilder(this).setTitle(getString(R.string.com_umeng_comm_post_feed_content))
                .setMessage(getString(R.string.feedback_null_content))
                .setPositiveButton(getString(R.string.action_done),
                        view -> {
                            saveComment(commentField, view);
                        })
                .setNegativeButton(getString(R.string.action_cancel), null)
                .setView(commentField)
                .show();
        // The editor's height is set to 200 dp after the dialog is shown.
        commentField.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FormatUtils.dpToPx(200f))
        );
        return false;
    }

    /**
     * An empty comment hides both the comment layout and its text. Any other value shows both with
     * the text.
     */
    private void refreshCommentView() {
        binding.commentLayout.setVisibility(comment.equals("") ? View.GONE : View.VISIBLE);
        binding.commentText.setVisibility(!comment.equals("") ? View.VISIBLE : View.GONE);
        binding.commentText.setText(comment);
    }

    /**
     * Copies the editor's text into comment and refreshes the report, so the next share or save
     * shows the new comment.
     */
    private void saveComment(EditText commentField, View v) {
        comment = commentField.getText().toString();
        refreshCommentView();
    }

}
