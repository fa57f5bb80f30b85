/*
 * Supplies a fixed list of fragments to a ViewPager2 page by page, and the page count is the
 * list's size.
 */
package ads.panel;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.example.ad_lib.test.TestPanelActivity;

import java.util.List;

public final class FragmentListAdapter extends FragmentStateAdapter {
    public final List<? extends Fragment> fragments;

    public FragmentListAdapter(TestPanelActivity activity, List<? extends Fragment> fragments) {
        super(activity);
        this.fragments = fragments;
    }

    @Override // androidx.viewpager2.adapter.FragmentStateAdapter
    public Fragment createFragment(int position) {
        // This returns the existing fragment from the list rather than a new one. A position
        // outside 0 to size-1 makes List.get throw.
        return (Fragment) this.fragments.get(position);
    }

    @Override // androidx.viewpager2.adapter.FragmentStateAdapter
    public int getItemCount() {
        return this.fragments.size();
    }
}
