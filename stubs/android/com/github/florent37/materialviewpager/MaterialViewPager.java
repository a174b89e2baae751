/*
 * A stand-in for MaterialViewPager (com.github.florent37:materialviewpager 1.1.x), which no
 * registry serves. Only what the app calls: a view holding a ViewPager under a header made of a
 * toolbar (id toolbar) and a tab strip container (id pagerTitleStripContainer) with a
 * PagerSlidingTabStrip, from its layout material_view_pager_layout.
 */
package com.github.florent37.materialviewpager;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.astuetz.PagerSlidingTabStrip;

public class MaterialViewPager extends FrameLayout {

    private ViewPager mViewPager;
    private PagerSlidingTabStrip mPagerTitleStrip;
    private Toolbar mToolbar;

    // set by setColor, read by the animator's setColorPercent
    int mColor;

    public MaterialViewPager(Context context) {
        super(context);
        init();
    }

    public MaterialViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaterialViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MaterialViewPager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.material_view_pager_layout, this);
        mPagerTitleStrip = (PagerSlidingTabStrip) findViewById(R.id.materialviewpager_pagerTitleStrip);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        // The library's tab strip follows its pager's adapter; this one only rebuilds its tabs on
        // notifyDataSetChanged, and its page listener needs a tab for every page it is told of.
        // So the strip's listener rebuilds the tabs first when a page has none yet (the pager
        // scrolls while taking in its adapter's change), and every change is handed on to it.
        mViewPager = new ViewPager(getContext()) {
            @Override
            public void setOnPageChangeListener(final OnPageChangeListener listener) {
                super.setOnPageChangeListener(listener == null ? null : new OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float offset, int offsetPixels) {
                        if (position >= ((ViewGroup) mPagerTitleStrip.getChildAt(0)).getChildCount()) {
                            mPagerTitleStrip.notifyDataSetChanged();
                        }
                        listener.onPageScrolled(position, offset, offsetPixels);
                    }

                    @Override
                    public void onPageSelected(int position) {
                        listener.onPageSelected(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        listener.onPageScrollStateChanged(state);
                    }
                });
            }
        };
        mViewPager.setId(R.id.materialviewpager_viewpager);
        addView(mViewPager, 0);
        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                mPagerTitleStrip.notifyDataSetChanged();
            }
        };
        mViewPager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
                if (oldAdapter != null) {
                    oldAdapter.unregisterDataSetObserver(observer);
                }
                if (newAdapter != null) {
                    newAdapter.registerDataSetObserver(observer);
                }
            }
        });
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    public PagerSlidingTabStrip getPagerTitleStrip() {
        return mPagerTitleStrip;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * The colour (ARGB) the toolbar and the tabs take as the header collapses. No fade here.
     */
    public void setColor(int color, int fadeDuration) {
        mColor = color;
    }
}
