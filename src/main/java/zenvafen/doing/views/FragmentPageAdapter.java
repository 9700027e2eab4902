/*
 * Serves pages straight from the given list by position. The list is kept as given, not copied, so
 * later changes to it change what the adapter serves.
 */
package zenvafen.doing.views;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over a fixed list of pages; pages get setUserVisibleHint as they are shown.
 */
public class FragmentPageAdapter extends FragmentPagerAdapter {

    private final List<? extends Fragment> fragments;

    public FragmentPageAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // position must lie inside the list. The same fragment instance is returned every time.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
