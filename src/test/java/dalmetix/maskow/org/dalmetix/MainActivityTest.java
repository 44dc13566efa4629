package dalmetix.maskow.org.dalmetix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsToolbarTabsAndFirstTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        }
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.viewpager);
        androidx.fragment.app.Fragment f = ((ViewPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        RecyclerView grid = f.getView().findViewById(R.id.recyclerview);
        System.out.println("adapter " + grid.getAdapter() + " count " + (grid.getAdapter() == null ? -1 : grid.getAdapter().getItemCount()));
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 3000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            rows.add(((TextView) grid.getChildAt(i).findViewById(R.id.textView)).getText().toString());
        }
        System.out.println("Toolbar: " + toolbar.getTitle() + "\nTabs: " + titles + "\nRows: " + rows);
        assertEquals("Dalmetix", toolbar.getTitle());
    }
}
