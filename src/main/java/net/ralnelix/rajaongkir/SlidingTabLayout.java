/*
 * Builds one tab view per adapter page when a pager is attached, then keeps tabs and pager in step
 * both ways. A tap sets the pager's current item, while page scrolls and selections move the
 * strip's indicator and mark the selected tab. Tabs are built once, when setViewPager runs, from
 * the adapter's page count at that moment. setCustomTabView must run before that, because every
 * tab is inflated from its layout.
 */
package net.ralnelix.rajaongkir;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs over a ViewPager: one tab per page, titled with the page's title. Tapping a tab
 * selects its page, and paging moves the indicator that SlidingTabStrip draws.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Picks the indicator and divider colours for the tab at a position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * The only child of this scroll view. Every tab is added to it, not to the layout itself, and
     * selectTab walks its children.
     */
    private final SlidingTabStrip tabStrip;
    /**
     * Stays 0 until setCustomTabView runs. Inflating resource 0 fails, which is why that call must
     * come before setViewPager.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // The strip fills the width, so a few tabs share it rather than scroll.
        setFillViewport(true);
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.setCustomTabColorizer(tabColorizer);
    }

    /**
     * The tab layout to inflate for each page, and the id of its title TextView; 0 when the
     * layout's root is the TextView.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * Clears tabs left from an earlier pager before rebuilding, so repeated calls do not duplicate
     * tabs.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        tabStrip.removeAllViews();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called on every scroll frame with the page index and the fraction, from 0 up to
                // 1, of the swipe toward the next page.
                tabStrip.setScrollPosition(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        populateTabStrip();
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The adapter must already be set on the pager, because getAdapter returns null otherwise.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = inflater.inflate(tabViewLayoutId, tabStrip, false);
            // With a text view id of 0, the inflated root itself is cast to TextView, so a root of
            // any other type throws ClassCastException.
            TextView title = tabViewTextViewId == 0 ? (TextView) tabView : (TextView) tabView.findViewById(tabViewTextViewId);
            title.setText(adapter.getPageTitle(i));

            // Copied to a final local so each click listener captures its own index; the loop
            // variable cannot be captured.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView);
        }
        // Marks the page already showing, since the pager fires no onPageSelected for it.
        selectTab(viewPager.getCurrentItem());
    }

    /**
     * Leaves exactly one tab selected, or none when position is outside the tab range. An offset
     * of 0 pins the indicator to that tab.
     */
    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        tabStrip.setScrollPosition(position, 0f);
    }
}
