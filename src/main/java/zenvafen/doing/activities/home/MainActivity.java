/*
 * Builds the home screen from four fragments in a view pager, a bottom navigation bar, and blurred
 * title and bottom bars over the content. Tab taps go through DoingApplication.showPage, while
 * pager swipes select the matching tab and cross-fade the title, subtitle and action views between
 * the current fragment and its neighbour. The fragments list is filled in onCreate and then shared
 * by the pager adapter, the onActivityResult forwarding and the account receiver. Measured bar
 * heights are published to DoingApplication, and coming back to the activity while a mode is
 * current reopens FocusingActivity.
 */
package zenvafen.doing.activities.home;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import zenvafen.doing.DoingApplication;
import zenvafen.doing.R;
import zenvafen.doing.data.DataFragment;
import zenvafen.doing.data.FocusFragment;
import zenvafen.doing.data.HomeFragment;
import zenvafen.doing.data.MeFragment;
import zenvafen.doing.activities.focusing.FocusingActivity;
import zenvafen.doing.util.PermissionHelper;
import zenvafen.doing.util.Storage;
import zenvafen.doing.views.BaseActivity;
import zenvafen.doing.views.BaseFragment;
import zenvafen.doing.views.FragmentPageAdapter;
import zenvafen.doing.views.MyViewPager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    /**
     * Published to DoingApplication.viewPager in onCreate, next to this field.
     */
    protected MyViewPager viewPager;
    protected BaseFragment todayFragment;
    protected BaseFragment focusFragment;
    protected BaseFragment statsFragment;
    protected BaseFragment profileFragment;
    /**
     * Index i is both pager page i and navigation tab i, in the order today, focus, stats,
     * profile, so the order of the adds in onCreate must match the order of the tab items.
     */
    protected List<BaseFragment> fragments;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its requestCode, goes to each fragment in list order. This relies
        // on fragments having been filled in onCreate.
        for (int i = 0; i < fragments.size(); i++)
            fragments.get(i).onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Kept in step with the title blur's measured height by the global-layout listener below, and
     * 0 until the first layout pass.
     */
    protected int titleHeight = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        /**获取高度*/
        findViewById(R.id.titleBlur).getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Global layout fires on every layout pass, so the height is re-read each
                        // time, but the field is written only when the height actually changed.
                        if (titleHeight != findViewById(R.id.titleBlur).getMeasuredHeight())
                            titleHeight = findViewById(R.id.titleBlur).getMeasuredHeight();
                    }
                });
        /*获取VP*/
        viewPager = findViewById(R.id.viewPager);
        DoingApplication.viewPager = viewPager;
        Window window = getWindow();
        View decorView = window.getDecorView();
        // Clearing the translucent flags and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets
        // setStatusBarColor take effect. The layout flags below then let content draw under the
        // transparent status bar.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // Reads the theme's background_color attribute, falling back to transparent when the theme
        // does not define it.
        TypedArray backgroundArray = getTheme().obtainStyledAttributes(
                android.R.style.TextAppearance_Large,
                new int[]{R.attr.background_color});
        int backgroundColor = backgroundArray.getColor(0, Color.TRANSPARENT);
        backgroundArray.recycle();
        //设置黑色状态栏
        decorView.setSystemUiVisibility(("#"
                + Integer.toHexString(backgroundColor)).
                equals("#ffffffff") ?
                (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE) :
                (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT); //设置全透明状态栏
        /**全面屏*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            getWindow().setAttributes(lp);
        }
        /**底部*/
        TypedArray typedArray = getTheme().obtainStyledAttributes(android.R.style.TextAppearance_Large,
                new int[]{R.attr.icon_color});
        BottomNavigationBar bottomNavigationBar = findViewById(R.id.bottomNavigationView);
        bottomNavigationBar.setBarBackgroundColor(R.color.translucent);
        bottomNavigationBar.setInActiveColor(R.color.blueGrey);
        // The active tab color comes from the theme's icon_color attribute, written as a
        // "#aarrggbb" string: for example, opaque 0xff2196f3 becomes "#ff2196f3".
        bottomNavigationBar.setActiveColor("#"
                + Integer.toHexString(typedArray.getColor(0, Color.TRANSPARENT)));
        typedArray.recycle();
        bottomNavigationBar.setMode(BottomNavigationBar.MODE_FIXED);
        bottomNavigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC);
        // The four items follow the fragments order. setFirstSelectedPosition(0) sets only the
        // first highlight, because the page actually shown is chosen later from "pref_14".
        bottomNavigationBar.addItem(new BottomNavigationItem(R.drawable.ic_today, "现在")).
                addItem(new BottomNavigationItem(R.drawable.ic_bulb, "专注")).
                addItem(new BottomNavigationItem(R.drawable.ic_count, "数据")).
                addItem(new BottomNavigationItem(R.drawable.ic_me, "我")).
                setFirstSelectedPosition(0).
                initialise();
        //注册页面切换
        bottomNavigationBar.
                setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(int position) {
                        // The tab position is used directly as the page index, since tabs and
                        // fragments share the same order.
                        DoingApplication.showPage(position);
                    }
                    @Override
                    public void onTabUnselected(int position) {
                    }

                    @Override
                    public void onTabReselected(int position) {
                    }
                });
        /**设置底部和获取高度*/
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // UNSPECIFIED measure specs give these heights before the first layout
        // pass. They are stored into DoingApplication.titleBarHeight and bottomBarHeight.
        findViewById(R.id.titleBlur).measure(widthSpec, heightSpec);
        findViewById(R.id.mainBlur).measure(widthSpec, heightSpec);
        DoingApplication.titleBarHeight = findViewById(R.id.titleBlur).getMeasuredHeight();
        DoingApplication.bottomBarHeight = findViewById(R.id.mainBlur).getMeasuredHeight();
        /**VP*/
        todayFragment = new HomeFragment();
        focusFragment = new FocusFragment();
        statsFragment = new DataFragment();
        profileFragment = new MeFragment();
        fragments = new ArrayList<BaseFragment>();
        fragments.add(todayFragment);
        fragments.add(focusFragment);
        fragments.add(statsFragment);
        fragments.add(profileFragment);
        // A limit of four pages on each side covers every other page, so no fragment's view is
        // torn down when it leaves the screen, and any neighbour can supply its title and content
        // view during a scroll.
        viewPager.setOffscreenPageLimit(fragments.size());
        FragmentPageAdapter adapter =
                new FragmentPageAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the navigation bar in step when the page changes by swipe rather than by
                // tab.
                bottomNavigationBar.selectTab(position);
                int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                // Re-measures the title area after each page change, because the title, subtitle
                // and actions in it may have been swapped.
                findViewById(R.id.titleArea).measure(widthSpec, heightSpec);
            }
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // Picks the neighbour the header fades toward: position + 1 for a non-negative
                // offset, otherwise position - 1. It is clamped back to position when it reaches
                // the pager's child count; with all four pages attached, position 3 gives 4, which
                // becomes 3 again.
                int nextPage;
                if (offset >= 0)
                    nextPage = position + 1;
                else
                    nextPage = position - 1;
                if (nextPage >= viewPager.getChildCount())
                    nextPage = position;
                final TextView title = findViewById(R.id.title);
                final TextView subtitle = findViewById(R.id.subtitle);
                final LinearLayout actions = findViewById(R.id.actions);
                String titleText = fragments.get(position).getTitle();
                String subtitleText = fragments.get(position).getSubtitle();
                final View actionsContent = fragments.get(position).getContentView();
                String titleTextNextPage = fragments.get(nextPage).getTitle();
                String subtitleTextNextPage = fragments.get(nextPage).getSubtitle();
                final View actionsContentNextPage = fragments.get(nextPage).getContentView();
                // In the first half of a swipe, the current page's header fades out and slides
                // left. For example, offset 0.25 gives title alpha 0.5, subtitle alpha 0.2, a
                // title shift of -10 px and a subtitle shift of -12.5 px.
                if (Math.abs(offset) <= 0.5F) {
                    subtitle.setAlpha(0.4F * (1.0F - Math.abs(offset) * 2.0F));
                    title.setAlpha(1.0F - Math.abs(offset) * 2.0F);
                    actions.setAlpha(1.0F - Math.abs(offset) * 2.0F);
                    subtitle.setTranslationX(-50.0F * offset);
                    title.setTranslationX(-40.0F * offset);
                    actions.setTranslationX(-40.0F * offset);
                    // Comparing against the shown title text means views are swapped once per
                    // change, not on every scroll frame.
                    if (!titleText.equals(title.getText().toString())) {
                        title.setText(titleText);
                        subtitle.setText(subtitleText);
                        actions.removeAllViews();
                        View _actionsContent = actionsContent;
                        // A zero-size placeholder stands in when the fragment has no content view,
                        // so the actions row is cleared and given an empty child.
                        final View v = new View(MainActivity.this);
                        v.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                        if (_actionsContent == null)
                            _actionsContent = v;
                        // addView throws IllegalStateException when the view already has a parent.
                        // The catch detaches it from that parent and adds it again.
                        try {
                            actions.addView(_actionsContent);
                        } catch (IllegalStateException e) {
                            ((ViewGroup) actionsContent.getParent()).removeView(actionsContent);
                            actions.addView(actionsContent);
                        }
                    }
                } else { // > 0.5F
                    subtitle.setAlpha(0.4F * Math.abs(1.0F - Math.abs(offset) * 2.0F));
                    title.setAlpha(Math.abs(1.0F - Math.abs(offset) * 2.0F));
                    actions.setAlpha(Math.abs(1.0F - Math.abs(offset) * 2.0F));
                    subtitle.setTranslationX(50.0F - 50.0F * offset);
                    title.setTranslationX(40.0F - 40.0F * offset);
                    actions.setTranslationX(40.0F - 40.0F * offset);
                    // Same swap as above, but it shows the neighbour's title, subtitle and content
                    // view once the swipe is past halfway.
                    if (!titleTextNextPage.equals(title.getText().toString())) {
                        title.setText(titleTextNextPage);
                        subtitle.setText(subtitleTextNextPage);
                        actions.removeAllViews();
                        View _actionsContentNextPage = actionsContentNextPage;
                        final View v = new View(MainActivity.this);
                        v.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                        if (_actionsContentNextPage == null)
                            _actionsContentNextPage = v;
                        try {
                            actions.addView(_actionsContentNextPage);
                        } catch (IllegalStateException e) {
                            ((ViewGroup) actionsContentNextPage.getParent())
                                    .removeView(actionsContentNextPage);
                            actions.addView(actionsContentNextPage);
                        }
                    }
                }
            }
            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });
        viewPager.setCanSlide(true);
        /**防FC*/
        if (Storage.getIntPref(this, "startCount", 0) == 1) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("噢...你好啊！");
                builder.setMessage("推荐给予Doing++自启动权限，否则可能导致一些意料之外的事发生");
                builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionHelper.openAutoStartSettings(MainActivity.this);
                    }
                });
                builder.setNegativeButton("暂时不", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                Dialog dialog = builder.create();
                dialog.show();
            } catch (Exception e) {
                Toast.makeText(this, "可能...出现了一些错误，请反馈给开发者", Toast.LENGTH_LONG).show();
            }
        }
        /**进入设置默认页面*/
        DoingApplication.showPage(Integer.parseInt(Storage.
                getStringPref(this, "pref_14", "1")) -1);
        /**BlurView*/
        ViewGroup rootView = decorView.findViewById(android.R.id.content);
        Drawable windowBackground = decorView.getBackground();
        ((BlurView) findViewById(R.id.mainBlur))
                .setupWith(rootView)
                .setBlurAutoUpdate(true)
                .setFrameClearDrawable(windowBackground)
                .setBlurAlgorithm(new RenderScriptBlur(this))
                .setBlurRadius(10.0F)
                .setHasFixedTransformationMatrix(false);
        ((BlurView) findViewById(R.id.titleBlur))
                .setupWith(rootView)
                .setBlurAutoUpdate(true)
                .setFrameClearDrawable(windowBackground)
                .setBlurAlgorithm(new RenderScriptBlur(this))
                .setBlurRadius(10.0F)
                .setHasFixedTransformationMatrix(false);
        /**横竖屏*/
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        //注册监听
        registerReceiver(authReceiver, buildFilter());
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and this catch absorbs it.
        try {
            unregisterReceiver(authReceiver);
        } catch (IllegalArgumentException e) {
        }
    }
    //广播接收者
    public final BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Login and logout both call onAccountChanged on every fragment.
            switch (intent.getAction()) {
                case "accountLogin":
                    for (int i = 0; i < fragments.size(); i ++) {
                        fragments.get(i).onAccountChanged();
                    }
                    break;
                case "accountLogout":
                    for (int i = 0; i < fragments.size(); i ++) {
                        fragments.get(i).onAccountChanged();
                    }
                    break;
            }
        }
    };
    /**
     * Only login and logout reach authReceiver, and both lead to the same onAccountChanged call on
     * every fragment.
     */
    private static IntentFilter buildFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("accountLogin");
        intentFilter.addAction("accountLogout");
        return intentFilter;
    }

    @Override
    public void onResume() {
        super.onResume();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Re-measures the title blur with the same unspecified specs used in onCreate each time
        // the activity comes to the front.
        findViewById(R.id.titleBlur).measure(widthSpec, heightSpec);
    }
    @Override
    public void onRestart() {
        super.onRestart();
        // Coming back to this activity while DoingApplication.currentMode is set sends the user
        // straight back into FocusingActivity. With no current mode, the home screen stays.
        if (DoingApplication.currentMode != null)
            startActivity(new Intent(this, FocusingActivity.class));
    }
}
