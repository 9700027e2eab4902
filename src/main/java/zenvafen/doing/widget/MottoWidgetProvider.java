/*
 * Fetches a motto over HTTP and shows it, styled from stored preferences, in every instance of the
 * motto widget. onUpdate calls refreshMotto, which creates one RemoteViews and hands it to a new
 * thread running updateMotto, so the network call stays off the calling thread. updateMotto fills
 * in the text, padding, colour, background and text size on that single object, then applies it to
 * all widget ids in one call. A failed fetch returns early, so the widgets keep whatever they
 * showed before.
 */
package zenvafen.doing.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import zenvafen.doing.R;

import java.io.IOException;
import java.util.Calendar;

import n4.DatabaseHelper;
import n4.FormatUtils;
import zenvafen.doing.util.HttpUtils;

public class MottoWidgetProvider extends AppWidgetProvider {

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
		MottoWidgetProvider.refreshMotto(context);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public static void refreshMotto(Context context) {
		//设置内容
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.motto_widget);
		// Each call starts its own thread with its own views object; refreshMotto returns before
		// the fetch finishes.
		new Thread(() -> updateMotto(views, context)).start();
	}


	private static void updateMotto(RemoteViews views, Context context) {
		String motto = null;
		try {
			motto = HttpUtils.get("http://203.0.113.10/app/v4/encourage/get_motto.php");
			// A null reply, like a failed fetch, leaves the widgets as they were.
			if (motto == null) return;
			// With pref_79 on (default true), a line break is inserted after every full-width
			// comma; for example "A，B" becomes "A，\nB". That comma is not a regex metacharacter,
			// so replaceAll matches it literally.
			if (DatabaseHelper.getBoolean("pref_79", true)) {
				motto = motto.replaceAll("，", "，\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		views.setTextViewText(R.id.tv_2_motto, motto);
		// Unlike the other widgets, pref_78 defaults to false here, so the maker-specific padding
		// applies only once it has been stored as true. The padding values match those used
		// elsewhere: the first named maker gets 4/20/4/20 dp, the second gets 32 dp at the bottom,
		// and all others get none.
		if (DatabaseHelper.getBoolean("pref_78", false)) {
			switch (Build.MANUFACTURER) {
				case "HUAWEI": {
					//设置内边距dp
					views.setViewPadding(
							R.id.motto_widget_layout,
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
							R.id.motto_widget_layout,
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
							R.id.motto_widget_layout,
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
					R.id.motto_widget_layout,
					FormatUtils.dpToPx(0f),
					FormatUtils.dpToPx(0f),
					FormatUtils.dpToPx(0f),
					FormatUtils.dpToPx(0f)
			);
		}
		// Text colour comes from pref_75, default black. The night branch below may override it.
		views.setTextColor(R.id.tv_2_motto, DatabaseHelper.getInt("pref_75", Color.BLACK));
		//设置背景
		if (DatabaseHelper.getBoolean("pref_71", true) && (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= DatabaseHelper.getInt("pref_72", 19) || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= DatabaseHelper.getInt("pref_73", 7))) {
			views.setImageViewResource(R.id.iv_background, R.drawable.bg_cloud_dark_5x);
			if (DatabaseHelper.getInt("pref_75", Color.BLACK) == Color.BLACK) {
				views.setTextColor(R.id.tv_2_motto, Color.WHITE);
			}
		} else {
			views.setImageViewResource(R.id.iv_background, R.drawable.bg_cloud_5x);
		}
		// This runs after the day/night choice. When pref_74 is true, its plain widget_background
		// replaces whichever cloud image was just set, and the change-background button is hidden.
		if (DatabaseHelper.getBoolean("pref_74", false)) {
			views.setViewVisibility(R.id.btn_changebg, View.GONE);
			views.setImageViewResource(R.id.iv_background, R.drawable.widget_background);
		} else {
			views.setViewVisibility(R.id.btn_changebg, View.VISIBLE);
		}
		// The size is pref_76 in sp, default 20.
		views.setTextViewTextSize(R.id.tv_2_motto, TypedValue.COMPLEX_UNIT_SP, DatabaseHelper.getInt("pref_76", 20));
		//更新
		AppWidgetManager appWidgetManager = (AppWidgetManager) context.getSystemService(Context.APPWIDGET_SERVICE);
		ComponentName componentName = new ComponentName(context, MottoWidgetProvider.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
		// The array overload sends the same views to every instance at once. If none are placed,
		// the array is empty.
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
