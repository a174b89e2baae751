/*
 * A stand-in for MaterialViewPager's RecyclerViewMaterialAdapter (com.github.florent37:
 * materialviewpager 1.1.x), which no registry serves. Only what the app calls: the wrapped
 * adapter's rows behind one empty row as tall as the pager's header, so the first row starts
 * below the tabs. Positions seen by the wrapped adapter's holders are one more than its own.
 */
package com.github.florent37.materialviewpager.adapter;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.github.florent37.materialviewpager.R;

public class RecyclerViewMaterialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    static final int TYPE_PLACEHOLDER = Integer.MIN_VALUE;

    private final RecyclerView.Adapter mAdapter;

    public RecyclerViewMaterialAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_PLACEHOLDER : mAdapter.getItemViewType(position - 1);
    }

    @Override
    public int getItemCount() {
        return mAdapter.getItemCount() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_PLACEHOLDER) {
            return mAdapter.onCreateViewHolder(parent, viewType);
        }
        Resources res = parent.getResources();
        View v = new View(parent.getContext());
        v.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                res.getDimensionPixelSize(R.dimen.materialviewpager_headerHeight) + res.getDimensionPixelSize(R.dimen.materialviewpager_tabsHeight)));
        return new RecyclerView.ViewHolder(v) {
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position > 0) {
            mAdapter.onBindViewHolder(holder, position - 1);
        }
    }
}
