/*
 * Feeds the pager its fragments and titles from two lists that addFragment fills together, so one
 * position indexes both.
 */
package dalmetix.maskow.org.dalmetix;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per tab, in the order they are added; the tab titles come from getPageTitle. The
 * FragmentManager-only constructor keeps the pager calling setUserVisibleHint as pages are shown
 * and hidden, which the fragments rely on to reload and to stop playback.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    /**
     * FragmentPagerAdapter calls this only when no fragment with this position's tag exists yet,
     * so after a recreate the pager shows the restored fragment, not the one in this list.
     */
    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    public void addFragment(Fragment fragment, String title) {
        mFragmentList.add(fragment);
        mFragmentTitleList.add(title);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }
}
