/*
 * Drives the collapse of the match header on top of MaterialViewPagerAnimator. setColorPercent
 * passes the base class a fixed 0 and sends the real scroll percent to animate. animate fades in
 * the header background and shrinks the score bar, title bar and time text from max to min
 * resource sizes through scaleDP and scaleSP. onMaterialScrolled resizes the expanding header so
 * it ends at the bottom of the tab strip, and moves the shadow with it.
 */
package com.welveren.accatracker.Fragments.Match;

import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.florent37.materialviewpager.MaterialViewPager;
import com.github.florent37.materialviewpager.MaterialViewPagerAnimator;
import com.welveren.accatracker.CustomViews.SizeAdjustingTextView;
import com.welveren.accatracker.R;

public class ATMaterialViewPagerAnimator extends MaterialViewPagerAnimator {

    /**
     * The pager stays null here, while onMaterialScrolled, animate and scaleSP all cast and
     * dereference it, so those need the other constructor.
     */
    public ATMaterialViewPagerAnimator() {
        super(null);
    }

    public ATMaterialViewPagerAnimator(MaterialViewPager materialViewPager) {
        super(materialViewPager);
        ENABLE_LOG = false;
    }

    @Override
    public void setColorPercent(float percent) {
        // The base class only ever sees 0, while the real percent sets the header sizes: 0 gives
        // the max sizes and 1 the min.
        super.setColorPercent(0.0f);
        animate(percent);
    }

    @Override
    public boolean onMaterialScrolled(Object object, float percent) {
        boolean ok = super.onMaterialScrolled(object, percent);
        ATMaterialViewPager atmvp = (ATMaterialViewPager) this.materialViewPager;
        RelativeLayout.LayoutParams tabStripParams = (RelativeLayout.LayoutParams) atmvp.mTabStrip.getLayoutParams();
        // Header height ends at the tab strip's bottom: toolbar top + strip translation + top
        // margin + strip height, e.g. 0, -100, 200 and 48 give 148.
        int h = atmvp.mTransparentToolbar.getTop();
        h += atmvp.mTabStrip.getTranslationY();
        h += tabStripParams.topMargin;
        h += atmvp.mTabStrip.getHeight();
        atmvp.mExpandingHeaderView.getLayoutParams().height = h;
        atmvp.mExpandingHeaderView.requestLayout();
        // The shadow is moved up by the amount h falls short of 780; h = 500 gives a translation
        // of -280.
        int origh = 780;
        int diff = origh - h;
        atmvp.mShadow.setTranslationY(-diff);
        return ok;
    }

    public void animate(float percent) {
        ATMaterialViewPager atmvp = (ATMaterialViewPager) this.materialViewPager;

        RelativeLayout rlBG = (RelativeLayout) atmvp.mExpandingHeaderView.findViewById(R.id.headerNonImageBackground);
        rlBG.setAlpha(percent);

        LinearLayout llScoreBar = (LinearLayout) atmvp.mExpandingHeaderView.findViewById(R.id.scoreBar);
        RelativeLayout.LayoutParams scoreBarParams = (RelativeLayout.LayoutParams) llScoreBar.getLayoutParams();
        int dpMax = (int) atmvp.mATContext.getResources().getDimension(R.dimen.match_scorebar_height_max);
        int dpMin = (int) atmvp.mATContext.getResources().getDimension(R.dimen.match_scorebar_height_min);
        scoreBarParams.height = scaleDP(dpMax, dpMin, percent);

        LinearLayout llTitleBar = (LinearLayout) atmvp.mExpandingHeaderView.findViewById(R.id.matchTitleBar);
        RelativeLayout.LayoutParams titleBarParams = (RelativeLayout.LayoutParams) llTitleBar.getLayoutParams();
        dpMax = (int) atmvp.mATContext.getResources().getDimension(R.dimen.match_titlebar_height_max);
        dpMin = (int) atmvp.mATContext.getResources().getDimension(R.dimen.match_titlebar_height_min);
        titleBarParams.height = scaleDP(dpMax, dpMin, percent);

        /* Handle title font sizes */
        SizeAdjustingTextView stv = (SizeAdjustingTextView) atmvp.mExpandingHeaderView.findViewById(R.id.matchTitle);
        float spMax = atmvp.mATContext.getResources().getDimension(R.dimen.match_header_title_fontsize_large);
        float spMin = atmvp.mATContext.getResources().getDimension(R.dimen.match_header_title_fontsize_small);
        float fDiff = scaleSP(spMax, spMin, percent);
        stv.resizeText();

        TextView tv = (TextView) atmvp.mExpandingHeaderView.findViewById(R.id.matchTime);
        spMax = atmvp.mATContext.getResources().getDimension(R.dimen.match_header_time_fontsize_large);
        spMin = atmvp.mATContext.getResources().getDimension(R.dimen.match_header_time_fontsize_small);
        fDiff = scaleSP(spMax, spMin, percent);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fDiff);
    }

    /**
     * Truncated linear interpolation: max 100, min 40, percent 0.25 gives 60 * 0.75 = 45, plus 40
     * = 85.
     */
    private int scaleDP(int max, int min, float percent) {
        int diff = max - min;
        float fDiff = (float) diff;
        diff = (int) (fDiff * (1 - percent));
        diff += min;
        return diff;
    }

    private float scaleSP(float max, float min, float percent) {
        ATMaterialViewPager atmvp = (ATMaterialViewPager) this.materialViewPager;
        float diff = max - min;
        diff = diff * (1 - percent);
        diff += min;
        // Dividing by density turns the pixel sizes from getDimension into density-independent
        // values, which are then used as SP; 40 px at density 2 gives 20.
        float scale = atmvp.mATContext.getResources().getDisplayMetrics().density;
        diff = (diff / scale);

        return diff;
    }
}
