/*
 * A stand-in for MaterialViewPager's MaterialViewPagerHelper (com.github.florent37:
 * materialviewpager 1.1.x), which no registry serves. Only what the app calls: one animator per
 * activity, and the lists whose scrolling drives it.
 */
package com.github.florent37.materialviewpager;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.HashMap;

public class MaterialViewPagerHelper {

    private static final HashMap<Object, MaterialViewPagerAnimator> ANIMATORS = new HashMap<>();

    public static void register(Context context, MaterialViewPagerAnimator animator) {
        ANIMATORS.put(context, animator);
    }

    public static void unregister(Context context) {
        ANIMATORS.remove(context);
    }

    public static MaterialViewPagerAnimator getAnimator(Context context) {
        return ANIMATORS.get(context);
    }

    /**
     * The list's scroll offset drives the animator registered for the activity; onScrollListener
     * (may be null) gets the list's scroll events as well.
     */
    public static void registerRecyclerView(final Activity activity, RecyclerView recyclerView, RecyclerView.OnScrollListener onScrollListener) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                MaterialViewPagerAnimator animator = getAnimator(activity);
                if (animator != null) {
                    animator.onMaterialScrolled(rv, rv.computeVerticalScrollOffset());
                }
            }
        });
        if (onScrollListener != null) {
            recyclerView.addOnScrollListener(onScrollListener);
        }
    }
}
