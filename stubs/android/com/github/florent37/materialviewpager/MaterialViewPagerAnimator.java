/*
 * A stand-in for MaterialViewPager's MaterialViewPagerAnimator (com.github.florent37:
 * materialviewpager 1.1.x), which no registry serves. Only what the app calls: a list's scroll
 * offset slides the tab strip up under the toolbar and gives the header's collapsed percentage.
 */
package com.github.florent37.materialviewpager;

import android.util.Log;
import android.view.View;

public class MaterialViewPagerAnimator {

    public static boolean ENABLE_LOG = true;

    protected MaterialViewPager materialViewPager;

    public MaterialViewPagerAnimator(MaterialViewPager materialViewPager) {
        this.materialViewPager = materialViewPager;
    }

    /**
     * Tints the toolbar and the tab strip with the pager's colour, from transparent at 0 to opaque
     * at 1.
     */
    public void setColorPercent(float percent) {
        int color = (materialViewPager.mColor & 0x00FFFFFF) | (Math.round(percent * 255) << 24);
        materialViewPager.getToolbar().setBackgroundColor(color);
        materialViewPager.findViewById(R.id.pagerTitleStripContainer).setBackgroundColor(color);
    }

    /**
     * A list of the pager (source) has scrolled yOffset px from its top: the tab strip moves up as
     * far, until it meets the toolbar. Returns false before the header is laid out.
     */
    public boolean onMaterialScrolled(Object source, float yOffset) {
        View tabStrip = materialViewPager.findViewById(R.id.pagerTitleStripContainer);
        float scrollMax = tabStrip.getTop() - materialViewPager.getToolbar().getBottom();
        if (ENABLE_LOG) {
            Log.d("MaterialViewPager", "scrolled " + yOffset + " of " + scrollMax);
        }
        if (scrollMax <= 0) {
            return false;
        }
        float offset = Math.max(0, Math.min(yOffset, scrollMax));
        tabStrip.setTranslationY(-offset);
        setColorPercent(offset / scrollMax);
        return true;
    }
}
