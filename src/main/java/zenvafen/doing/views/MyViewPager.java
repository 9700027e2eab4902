/*
 * A ViewPager whose swiping can be switched off. With canSlide false it neither intercepts nor
 * consumes touches, so gestures reach child views while setCurrentItem still changes pages.
 */
package zenvafen.doing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager
{
    private boolean canSlide=true;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int index, boolean smoothScroll) {
        super.setCurrentItem(index, smoothScroll);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves the event to the children. canSlide defaults to true, so swipes
        // work until setCanSlide(false) is called.
        if(!canSlide)
            return false;
        else
            return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!canSlide)
            return false;
        else
            return super.onTouchEvent(event);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);

    }

    public void setCanSlide(boolean canSlide)
    {
        this.canSlide=canSlide;
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }
}
