/*
 * Builds the home-screen widget whose tap opens ToFaststartActivity, and pushes it to every placed
 * instance. onUpdate, or any outside caller of the static updateWidgets, goes through buildViews,
 * which creates a fresh RemoteViews for each instance, so nothing is kept between refreshes.
 * Padding depends on the stored pref_78 flag and on Build.MANUFACTURER. The background switches to
 * a night image based on the current hour and on pref_71, pref_72 and pref_73, all read through
 * DatabaseHelper.
 */
package zenvafen.doing.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import zenvafen.doing.R;
import zenvafen.doing.activities.focusing.ToFaststartActivity;

import java.util.Calendar;

import n4.DatabaseHelper;
import n4.FormatUtils;

public class FaststartWidgetProvider extends AppWidgetProvider {
	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDisabled(Context context) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		FaststartWidgetProvider.updateWidgets(context);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	/**
	 * Static, so other code can refresh these widgets without a provider instance. It asks the
	 * manager for every id registered to this provider and replaces each instance's views; with no
	 * widgets placed the array is empty and nothing is sent.
	 */
	public static void updateWidgets(Context context) {
		// Update each of this app's widgets
		AppWidgetManager appWidgetManager = (AppWidgetManager) context.getSystemService(Context.APPWIDGET_SERVICE);
		ComponentName componentName = new ComponentName(context, FaststartWidgetProvider.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

		for (int widgetId : appWidgetIds) {
			appWidgetManager.updateAppWidget(widgetId, buildViews(context, widgetId));
		}
	}


	public static RemoteViews buildViews(Context context, int widgetId) {
		//获取布局文件
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.faststart_widget_size3);
		Intent faststartIntent = new Intent(context, ToFaststartActivity.class);
		// The fixed request code 0 with FLAG_UPDATE_CURRENT makes every instance reuse one
		// PendingIntent. FLAG_IMMUTABLE exists only from API 23 (M), so older devices pass 0 in
		// its place.
		PendingIntent faststartPendingIntent = PendingIntent.getActivity(
				context,
				0,
				faststartIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)
		);
		views.setOnClickPendingIntent(R.id.fs_widget_layout, faststartPendingIntent);
		//设置标题
		views.setTextViewText(R.id.title, context.getString(R.string.faststart_title));
		// pref_78 defaults to true here. MANUFACTURER is matched exactly and case-sensitively: the
		// first named maker gets 4 dp sides with 20 dp top and bottom, the second gets 32 dp at
		// the bottom only, and any other maker, or a false flag, gets no padding.
		if (DatabaseHelper.getBoolean("pref_78", true)) {
			switch (Build.MANUFACTURER) {
				case "HUAWEI": {
					//设置内边距dp
					views.setViewPadding(
							R.id.fs_widget_layout,
							FormatUtils.dpToPx(4f),
							FormatUtils.dpToPx(20f),
							FormatUtils.dpToPx(4f),
							FormatUtils.dpToPx(20f)
					);
					break;
				}
				case "Xiaomi": {
					//设置内边距dp
					views.setViewPadding(
							R.id.fs_widget_layout,
							FormatUtils.dpToPx(0f),
							FormatUtils.dpToPx(0f),
							FormatUtils.dpToPx(0f),
							FormatUtils.dpToPx(32f)
					);
					break;
				}
				default: {
					//设置内边距dp
					views.setViewPadding(
							R.id.fs_widget_layout,
							FormatUtils.dpToPx(0f),
							FormatUtils.dpToPx(0f),
							FormatUtils.dpToPx(0f),
							FormatUtils.dpToPx(0f)
					);
				}
			}
		} else {
			//设置内边距dp
			views.setViewPadding(
					R.id.fs_widget_layout,
					FormatUtils.dpToPx(0f),
					FormatUtils.dpToPx(0f),
					FormatUtils.dpToPx(0f),
					FormatUtils.dpToPx(0f)
			);
		}
		//设置背景
		views.setImageViewResource(
				R.id.iv_background,
				(DatabaseHelper.getBoolean("pref_71", true) && (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= DatabaseHelper.getInt("pref_72", 19) || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= DatabaseHelper.getInt("pref_73", 7)))
						? R.drawable.vector_background_night : R.drawable.vector_background_common

		);

		// The background is chosen by a night test: pref_71 is on and the hour is at least pref_72
		// (default 19) or at most pref_73 (default 7). With the defaults, 22:00 and 06:00 give the
		// night vector, while 12:00 gives the common one.
		return views;
	}



}
