/*
 * Hosts the three main pages in a pager that can't be swiped, driven by the bottom navigation,
 * plus a settings popup. Navigation taps and page changes both go through
 * DoingApplication.showPage, and the pager is published as DoingApplication.viewPager. The popup
 * opens SettingActivity and toggles a super-mode flag kept as the string preference pref_13, which
 * the alpha of the supermode icon mirrors. Returning to this activity while
 * DoingApplication.currentMode is set reopens FocusingActivity.
 */
package zenvafen.doing;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import razerdp.basepopup.QuickPopupBuilder;
import razerdp.basepopup.QuickPopupConfig;
import razerdp.widget.QuickPopup;

import zenvafen.doing.activities.focusing.FocusingActivity;
import zenvafen.doing.data.DataFragment;
import zenvafen.doing.data.FocusFragment;
import zenvafen.doing.data.HomeFragment;
import zenvafen.doing.util.Storage;
import zenvafen.doing.util.ViewStyle;
import zenvafen.doing.views.FragmentPageAdapter;
import zenvafen.doing.views.MyViewPager;

public class MainActivity extends AppCompatActivity
{
    private MyViewPager viewPager;
    private List<Fragment> fragments;
    private Fragment homeFragment;
    private Fragment focusFragment;
    private Fragment countFragment;
    private BottomNavigationView navigationView;


    /**
     * Menu items map to page indices 0, 1 and 2, which must match the fragment order in onCreate.
     * Unknown ids return false, so that item is not shown as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener()
    {
        @Override
        public boolean onNavigationItemSelected(MenuItem item)
        {
            switch (item.getItemId())
            {
                case R.id.navigation_home:
                    DoingApplication.showPage(0);
                    return true;
                case R.id.navigation_focus:
                    DoingApplication.showPage(1);
                    return true;
                case R.id.navigation_count:
                    DoingApplication.showPage(2);
                    return true;
                default:
                    return false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_main);

        // Only above API 23 is content laid out under a transparent status bar, with dark status
        // bar icons for a light background.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            );
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }


        navigationView = (BottomNavigationView) findViewById(R.id.navigation);
        navigationView.setOnNavigationItemSelectedListener(navListener);
        viewPager = (MyViewPager) findViewById(R.id.viewPager);
        // Kept in a static field so code outside this activity can reach the pager.
        DoingApplication.viewPager = viewPager;

        findViewById(R.id.setting).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new popup is built on each tap of the setting button; it blurs and tints what
                // is behind it and sits at the bottom. onConfigApply wires that popup's own views.
                QuickPopupBuilder.with(MainActivity.this)
                        .contentView(R.layout.popup_home_settings)
                        .config(new QuickPopupConfig()
                                .blurBackground(true)
                                .backgroundColor(Color.parseColor("#AAEEEEEE"))
                                .gravity(Gravity.BOTTOM)
                        )
                        .setOnConfigApplyListener(new QuickPopupBuilder.OnConfigApplyListener()
                        {
                            @Override
                            public void onConfigApply(QuickPopup popup, QuickPopupConfig options)
                            {
                                popup.findViewById(R.id.setting_card).setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        startActivity(new Intent(MainActivity.this,SettingActivity.class));
                                    }
                                });
                                popup.findViewById(R.id.supermode_card).setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // isEnabled is the new state, the opposite of the stored
                                        // flag. A missing pref counts as false, so the first tap
                                        // turns super mode on.
                                        boolean isEnabled=!Boolean.valueOf(Storage.getStringPref(getApplicationContext(),"pref_13","false"));
                                        if(isEnabled)
                                        {
                                            Storage.savePref(MainActivity.this,"pref_13",String.valueOf(true));
                                        }
                                        else
                                        {
                                            Storage.savePref(MainActivity.this,"pref_13",String.valueOf(false));
                                        }
                                        ((CardView)popup.findViewById(R.id.supermode_card)).setCardBackgroundColor(Color.parseColor(isEnabled?"#FFFFFF":"#77000000"));
                                        ((ImageView)popup.findViewById(R.id.supermode_imageview)).setImageTintList(ColorStateList.valueOf(isEnabled?getResources().getColor(R.color.green):Color.parseColor("#FFFFFF")));
                                        // The activity's own supermode icon follows too: full
                                        // opacity when on and 0.3 when off, the same rule used at
                                        // startup.
                                        findViewById(R.id.supermode).setAlpha(isEnabled?1f:0.3f);
                                    }
                                });
                                // Styles the card from the stored flag as the popup opens, so it
                                // is correct before any tap: white card with green icon when on,
                                // translucent dark card with white icon when off.
                                boolean isEnabled=Boolean.valueOf(Storage.getStringPref(getApplicationContext(),"pref_13","false"));
                                ((CardView)popup.findViewById(R.id.supermode_card)).setCardBackgroundColor(Color.parseColor(isEnabled?"#FFFFFF":"#77000000"));
                                ((ImageView)popup.findViewById(R.id.supermode_imageview)).setImageTintList(ColorStateList.valueOf(isEnabled?getResources().getColor(R.color.green):Color.parseColor("#FFFFFF")));
                                ViewStyle.apply(popup.findViewById(R.id.manageCenter));
                            }
                        })
                        .show(findViewById(R.id.setting));
            }
        });

        findViewById(R.id.supermode).setAlpha(Boolean.valueOf(Storage.getStringPref(getApplicationContext(),"pref_13","false"))?1f:0.3f);

        homeFragment = new HomeFragment();
        focusFragment = new FocusFragment();
        countFragment = new DataFragment();
        // List order is page order: home 0, focus 1, data 2.
        fragments = new ArrayList<>();
        fragments.add(homeFragment);
        fragments.add(focusFragment);
        fragments.add(countFragment);
        FragmentPageAdapter adapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments);

        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // The position doubles as the menu item index, so the menu order must match the
                // fragment list.
                DoingApplication.showPage(position);
                navigationView.getMenu().getItem(position).setChecked(true);
                ((TextView) findViewById(R.id.pageName)).setText(navigationView.getMenu().getItem(position).getTitle());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });
        // With swiping off, pages change only in code, so the selected page never drifts from a
        // finger drag.
        viewPager.setCanSlide(false);

        DoingApplication.showPage(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        // A non-null currentMode means a session is still running. FocusTimerService sets it to
        // null when the last focus ends, so only an unfinished session sends the user back to
        // FocusingActivity.
        if (DoingApplication.currentMode != null)
        {
            startActivity(new Intent(this, FocusingActivity.class));
        }
    }
}
