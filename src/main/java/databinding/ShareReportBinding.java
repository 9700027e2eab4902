package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;

import zenvafen.doing.R;
import zenvafen.doing.views.setting.BasicSettingItem;
import zenvafen.doing.views.setting.SwitchSettingItem;

/**
 * View binding of layout share_report.
 */
public final class ShareReportBinding {

    private final View root;
    public final View reportLayout;
    public final TextView dateText;
    public final TextView yearText;
    public final TextView todayFocusTimeText;
    public final TextView comparisonText;
    public final TextView streakDaysText;
    public final TextView trackedDaysText;
    public final TextView chartTitleText;
    public final View chartLayout;
    public final PieChart pieChart;
    public final ViewGroup modeListLayout;
    public final TextView totalDurationText;
    public final View commentLayout;
    public final TextView commentText;
    public final View footerLayout;
    public final TextView footerText;
    public final SwitchSettingItem chartSwitchPreference;
    public final BasicSettingItem commentPreference;
    public final BasicSettingItem savePreference;

    private ShareReportBinding(View root) {
        this.root = root;
        reportLayout = root.findViewById(R.id.report_layout);
        dateText = root.findViewById(R.id.date_text);
        yearText = root.findViewById(R.id.year_text);
        todayFocusTimeText = root.findViewById(R.id.today_focus_time_text);
        comparisonText = root.findViewById(R.id.comparison_text);
        streakDaysText = root.findViewById(R.id.streak_days_text);
        trackedDaysText = root.findViewById(R.id.tracked_days_text);
        chartTitleText = root.findViewById(R.id.chart_title_text);
        chartLayout = root.findViewById(R.id.chart_layout);
        pieChart = root.findViewById(R.id.pie_chart);
        modeListLayout = root.findViewById(R.id.mode_list_layout);
        totalDurationText = root.findViewById(R.id.total_duration_text);
        commentLayout = root.findViewById(R.id.comment_layout);
        commentText = root.findViewById(R.id.comment_text);
        footerLayout = root.findViewById(R.id.footer_layout);
        footerText = root.findViewById(R.id.footer_text);
        chartSwitchPreference = root.findViewById(R.id.chart_switch_preference);
        commentPreference = root.findViewById(R.id.comment_preference);
        savePreference = root.findViewById(R.id.save_preference);
    }

    public static ShareReportBinding inflate(LayoutInflater inflater) {
        return new ShareReportBinding(inflater.inflate(R.layout.share_report, null, false));
    }

    public View getRoot() {
        return root;
    }
}
