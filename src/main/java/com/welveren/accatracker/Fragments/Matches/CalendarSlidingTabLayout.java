package com.welveren.accatracker.Fragments.Matches;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welveren.accatracker.Events.MatchesListChangedEvent;

import de.greenrobot.event.EventBus;

/**
 * The strip of day tabs over the matches pager: one tab per calendar day with the short day name
 * and the day number. Tapping a tab opens its page; a page change marks and scrolls to its tab and
 * posts a MatchesListChangedEvent with the new position.
 */
public class CalendarSlidingTabLayout extends HorizontalScrollView {
    private int mTabViewLayoutId;
    private int mTabViewDayNameId;
    private int mTabViewDayNumberId;
    private ViewPager mViewPager;
    private final LinearLayout mTabStrip;

    public CalendarSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabStrip = new LinearLayout(context);
        addView(mTabStrip, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabView(int layoutResId, int dayNameId, int dayNumberId) {
        mTabViewLayoutId = layoutResId;
        mTabViewDayNameId = dayNameId;
        mTabViewDayNumberId = dayNumberId;
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                MatchesListChangedEvent e = new MatchesListChangedEvent();
                e.mPosition = position;
                EventBus.getDefault().post(e);
            }
        });
        repopulate();
    }

    /**
     * Rebuilds the tabs from the pager's adapter, e.g. after a new calendar has been set on it.
     * Today's tab is activated, the current page's tab selected.
     */
    public void repopulate() {
        mTabStrip.removeAllViews();
        MatchesFragment.ScreenSlidePagerAdapter adapter = (MatchesFragment.ScreenSlidePagerAdapter) mViewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
            ((TextView) tab.findViewById(mTabViewDayNameId)).setText(adapter.getPageTitle(i));
            ((TextView) tab.findViewById(mTabViewDayNumberId)).setText(adapter.getPageDayNumber(i));
            tab.setActivated(i == adapter.getTodayIndex());
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tab);
        }
        selectTab(mViewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
        final View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            // Posted so that it runs after the layout pass has placed the tabs.
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
    }
}
