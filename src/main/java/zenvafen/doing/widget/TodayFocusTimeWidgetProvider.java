/*
 * Shows the hours and minutes of focus recorded today in every instance of this widget, beside a
 * five-layer sun picture whose colour and fill grow with the hour count. onUpdate, or any caller
 * of the static updateWidgets, rebuilds each instance through buildViews. buildViews gets today's
 * total from getTodayFocusMinutes, which sums the focus_focushistory rows, and splits it into
 * hours and minutes. It then picks a text colour, a background and the five layer images from the
 * hour count, using drawableToBitmap to render tinted drawables. The night background and the
 * padding follow stored preferences read through DatabaseHelper.
 */
package zenvafen.doing.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.RemoteViews;

import zenvafen.doing.R;

import java.util.Calendar;
import java.util.Date;

import com.google.gson.Gson;

import model.FocusProcessGroup;

import n4.DatabaseHelper;
import n4.FormatUtils;

public class TodayFocusTimeWidgetProvider extends AppWidgetProvider {

    int lastValue = 0;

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
        TodayFocusTimeWidgetProvider.updateWidgets(context);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Looks up every instance id of this provider and gives each a freshly built RemoteViews. With
     * no widgets placed, the loop does nothing.
     */
    public static void updateWidgets(Context context) {
        // Update each of this app's widgets
        AppWidgetManager appWidgetManager = (AppWidgetManager) context.getSystemService(Context.APPWIDGET_SERVICE);
        ComponentName componentName = new ComponentName(context, TodayFocusTimeWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        for (int widgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, buildViews(context, widgetId));
        }
    }


    public static RemoteViews buildViews(Context context, int widgetId) {
        //获取布局文件
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.todayfocustime_widget_size3);
        // setPackage limits this broadcast to receivers for the "data" action inside the
        // zenvafen.doing package. Request code 0 with FLAG_UPDATE_CURRENT makes all instances share
        // this PendingIntent.
        Intent todayFocusTimeIntent = new Intent("data");
        todayFocusTimeIntent.setPackage("zenvafen.doing");
        views.setOnClickPendingIntent(
                R.id.todayfocustimebar,
                PendingIntent.getBroadcast(
                        context,
                        0,
                        todayFocusTimeIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)
                )
        );
        //设置时间
        int minute = getTodayFocusMinutes();
        // Splits the total into whole hours and the leftover minutes; for example, 135 minutes
        // gives hour 2, and minute is then reduced to 15.
        int hour = minute / 60;
        minute -= hour * 60;
        // Both values are shown as plain integers without zero padding, so 5 minutes shows as "5",
        // not "05".
        views.setTextViewText(R.id.todayfocustime, String.valueOf(hour));
        views.setTextViewText(R.id.todayfocustime_minute, String.valueOf(minute));

        //设置背景
        Drawable sunDrawable = context.getResources().getDrawable(R.drawable.sun_background);
        // Both drawables are tinted per case below, before being rendered, so the tint is baked
        // into the bitmaps.
        Drawable sunRays = context.getResources().getDrawable(R.drawable.sun_rays);
        int color;
        // The night test is pref_71 on and the hour of day at least pref_72 (default 19) or at
        // most pref_73 (default 7). With the defaults, 21:00 picks the sun_night_ backgrounds and
        // 14:00 picks the sun_ ones.
        boolean night = (DatabaseHelper.getBoolean("pref_71", true) && (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= DatabaseHelper.getInt("pref_72", 19) || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= DatabaseHelper.getInt("pref_73", 7)));
        // The focused-hour count, not the clock, selects the look. Hour n (0 to 4) fills the first
        // n of the five layers with the sun bitmap and the rest with rays, and uses colour
        // index_n. For example, 2 h 10 min gives layers 1–2 sun, layers 3–5 rays, colour index_2
        // and background sun_2 or sun_night_2.
        switch (hour) {
            case 0: {
                int hourColor = context.getResources().getColor(R.color.index_0);
                sunDrawable.setTint(hourColor);
                sunRays.setTint(hourColor);
                Bitmap sunBitmap = drawableToBitmap(sunDrawable);
                Bitmap raysBitmap = drawableToBitmap(sunRays);
                // At zero hours all five layers show rays; the sun bitmap is built but not placed.
                views.setImageViewResource(R.id.iv_background, night ? R.drawable.sun_night_0 : R.drawable.sun_0);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_1, raysBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_2, raysBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_3, raysBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_4, raysBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_5, raysBitmap);
                color = hourColor;
                break;
            }
            case 1: {
                int hourColor = context.getResources().getColor(R.color.index_1);
                sunDrawable.setTint(hourColor);
                sunRays.setTint(hourColor);
                Bitmap sunBitmap = drawableToBitmap(sunDrawable);
                Bitmap raysBitmap = drawableToBitmap(sunRays);
                views.setImageViewResource(R.id.iv_background, night ? R.drawable.sun_night_1 : R.drawable.sun_1);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_1, sunBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_2, raysBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_3, raysBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_4, raysBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_5, raysBitmap);
                color = hourColor;
                break;
            }
            case 2: {
                int hourColor = context.getResources().getColor(R.color.index_2);
                sunDrawable.setTint(hourColor);
                sunRays.setTint(hourColor);
                Bitmap sunBitmap = drawableToBitmap(sunDrawable);
                Bitmap raysBitmap = drawableToBitmap(sunRays);
                views.setImageViewResource(R.id.iv_background, night ? R.drawable.sun_night_2 : R.drawable.sun_2);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_1, sunBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_2, sunBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_3, raysBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_4, raysBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_5, raysBitmap);
                color = hourColor;
                break;
            }
            case 3: {
                int hourColor = context.getResources().getColor(R.color.index_3);
                sunDrawable.setTint(hourColor);
                sunRays.setTint(hourColor);
                Bitmap sunBitmap = drawableToBitmap(sunDrawable);
                Bitmap raysBitmap = drawableToBitmap(sunRays);
                views.setImageViewResource(R.id.iv_background, night ? R.drawable.sun_night_3 : R.drawable.sun_3);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_1, sunBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_2, sunBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_3, sunBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_4, raysBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_5, raysBitmap);
                color = hourColor;
                break;
            }
            case 4: {
                int hourColor = context.getResources().getColor(R.color.index_4);
                sunDrawable.setTint(hourColor);
                sunRays.setTint(hourColor);
                Bitmap sunBitmap = drawableToBitmap(sunDrawable);
                Bitmap raysBitmap = drawableToBitmap(sunRays);
                // Hours 3 and 4 share the sun_3 backgrounds; they differ only in colour (index_3
                // or index_4) and in how many layers hold the sun bitmap.
                views.setImageViewResource(R.id.iv_background, night ? R.drawable.sun_night_3 : R.drawable.sun_3);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_1, sunBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_2, sunBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_3, sunBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_4, sunBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_5, raysBitmap);
                color = hourColor;
                break;
            }
            case 5: {
                int hourColor = context.getResources().getColor(R.color.index_5);
                sunDrawable.setTint(hourColor);
                sunRays.setTint(hourColor);
                Bitmap sunBitmap = drawableToBitmap(sunDrawable);
                Bitmap raysBitmap = drawableToBitmap(sunRays);
                // At five hours the background moves to sun_4, and layers 1–4 hold the sun bitmap.
                views.setImageViewResource(R.id.iv_background, night ? R.drawable.sun_night_4 : R.drawable.sun_4);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_1, sunBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_2, sunBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_3, sunBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_4, sunBitmap);
                // The fifth layer takes the sun_background_ resource directly, not a rendered
                // bitmap, so the index_5 tint set above does not reach it.
                views.setImageViewResource(R.id.iv_1_sun_layer_5, R.drawable.sun_background_);
                color = hourColor;
                break;
            }
            // Six hours or more (and any hour count outside 0–5) reuses index_5 and the sun_4
            // backgrounds, with the tinted sun bitmap on all five layers.
            default: {
                int hourColor = context.getResources().getColor(R.color.index_5);
                sunDrawable.setTint(hourColor);
                sunRays.setTint(hourColor);
                Bitmap sunBitmap = drawableToBitmap(sunDrawable);
                Bitmap raysBitmap = drawableToBitmap(sunRays);
                views.setImageViewResource(R.id.iv_background, night ? R.drawable.sun_night_4 : R.drawable.sun_4);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_1, sunBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_2, sunBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_3, sunBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_4, sunBitmap);
                views.setImageViewBitmap(R.id.iv_1_sun_layer_5, sunBitmap);
                color = hourColor;
            }
        }
        // The colour chosen by hour count also tints all five text views, so the numbers match the
        // sun.
        views.setTextColor(R.id.todayfocustime, color);
        views.setTextColor(R.id.todayfocustime_hour, color);
        views.setTextColor(R.id.todayfocustime_minute, color);
        views.setTextColor(R.id.todayfocustime_minute_text, color);
        views.setTextColor(R.id.backtoday, color);
        // pref_78 defaults to true here. The first named manufacturer gets 4 dp sides with 20 dp
        // top and bottom, the second gets 32 dp at the bottom only, and any other maker, or a
        // false flag, gets zero padding.
        if (DatabaseHelper.getBoolean("pref_78", true)) {
            switch (Build.MANUFACTURER) {
                case "HUAWEI": {
                    views.setViewPadding(
                            R.id.todayfocustimebar,
                            FormatUtils.dpToPx(4f),
                            FormatUtils.dpToPx(20f),
                            FormatUtils.dpToPx(4f),
                            FormatUtils.dpToPx(20f)
                    );
                    break;
                }
                case "Xiaomi": {
                    views.setViewPadding(
                            R.id.todayfocustimebar,
                            FormatUtils.dpToPx(0f),
                            FormatUtils.dpToPx(0f),
                            FormatUtils.dpToPx(0f),
                            FormatUtils.dpToPx(32f)
                    );
                    break;
                }
                default: {
                    views.setViewPadding(
                            R.id.todayfocustimebar,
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
                    R.id.todayfocustimebar,
                    FormatUtils.dpToPx(0f),
                    FormatUtils.dpToPx(0f),
                    FormatUtils.dpToPx(0f),
                    FormatUtils.dpToPx(0f)
            );
        }

        return views;
    }

    /**
     * Sums today's focus time in whole minutes by reading each focus_focushistory row recorded
     * inside the current local day. Each row's JSON is parsed with Gson into FocusProcessGroup.
     * Returns 0 when no row matches.
     */
    private static int getTodayFocusMinutes() {
        Gson jsonParser = new Gson();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Start of the window: today at 00:00:00.000 in the device's default time zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start = calendar.getTimeInMillis();
        // End of the window: the last millisecond of the same day, 23:59:59.999.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        long last = calendar.getTimeInMillis();
        SQLiteDatabase db = DatabaseHelper.getOpenHelper().getReadableDatabase();
        // Only sessions that started at or after midnight and finished before the end bound count.
        // A session begun yesterday and ended today is left out entirely, not split. The bounds
        // are numbers built here, so only longs enter the query text.
        Cursor cursor = db.rawQuery("select focusProcessGroup from focus_focushistory where finishedtime < " + last + " and startedtime >= " + start, null);
        int minute = 0;
        while (cursor.moveToNext()) {
            // Each session is floored to whole minutes before it is added, so remainders are lost.
            // For example, two 90-second sessions give 1 + 1 = 2, not 3. Compound += narrows the
            // double from Math.floor back to int.
            minute += Math.floor(
                    jsonParser.fromJson(
                            cursor.getString(
                                    cursor.getColumnIndex(
                                            "focusProcessGroup"
                                    )
                            ),
                            FocusProcessGroup.class
                    ).getFocusDuration() / 1000f / 60f
            );
        }
        // Closed only after the loop has read every row.
        cursor.close();
        return minute;
    }

    /**
     * Renders a drawable, with any tint it already carries, into a new square bitmap. Both sides
     * are FormatUtils.dpToPx(6f) pixels. setBounds covers the whole bitmap, so the drawable is
     * scaled to fill it. The result is what buildViews places on the sun layers.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = FormatUtils.dpToPx(6f);
        int height = FormatUtils.dpToPx(6f);

        // ARGB_8888 keeps an alpha channel, so areas the drawable leaves transparent stay
        // transparent over the background.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, width, height);

        drawable.draw(canvas);

        return bitmap;
    }

}
