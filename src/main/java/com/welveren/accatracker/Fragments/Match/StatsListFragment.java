/*
 * Rebuilds its match from JSON stored in the fragment arguments, then shows its statistics.
 * onCreate decodes the match and onCreateView feeds its statistics and id, together with this
 * fragment, to MatchStatsAdapter, which sits inside RecyclerViewMaterialAdapter. The pager
 * reference comes from setViewPager and is used only by the scroll listener, so it may arrive
 * before or after the view is built.
 */
package com.welveren.accatracker.Fragments.Match;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.florent37.materialviewpager.MaterialViewPagerHelper;
import com.github.florent37.materialviewpager.adapter.RecyclerViewMaterialAdapter;
import com.google.gson.Gson;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.match;

/**
 * Shows a match's statistics as a list registered with the material view pager.
 */
public class StatsListFragment extends Fragment {
    private static final String MATCH_ARG = "MATCH_ARG";

    /**
     * Stays null unless the fragment has arguments, and onCreateView dereferences it, so the
     * fragment must be made through newInstance.
     */
    private match mMatch = null;

    private View mView = null;

    MatchStatsAdapter mMatchStatsAdapter;
    private RecyclerViewMaterialAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Null until setViewPager is called, which is why the scroll listener checks it.
     */
    private ATMaterialViewPager mViewPager;

    /**
     * The match goes into the arguments as JSON, so a recreated fragment has it too.
     */
    public static StatsListFragment newInstance(match aMatch) {
        StatsListFragment fragment = new StatsListFragment();
        Bundle args = new Bundle();
        args.putString(MATCH_ARG, new Gson().toJson(aMatch));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mMatch stays null.
        if (getArguments() != null) {
            mMatch = new Gson().fromJson(getArguments().getString(MATCH_ARG), match.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout and list id as OffersListFragment.
        mView = inflater.inflate(R.layout.fragment_stats, container, false);

        mRecyclerView = (RecyclerView) mView.findViewById(R.id.my_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // When scrolling stops at the very top of the list, the pager's header is opened again.
        MaterialViewPagerHelper.registerRecyclerView(getActivity(), mRecyclerView, new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A vertical scroll offset of 0 means the list rests at its very top.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.computeVerticalScrollOffset() == 0) {
                    if (mViewPager != null)
                        mViewPager.scrollToTop(mRecyclerView);
                }
            }
        });

        // The adapter gets this fragment so row taps can come back through didTapRow.
        mMatchStatsAdapter = new MatchStatsAdapter(mMatch.match_statistics, this, mMatch.match_id);
        // The RecyclerView holds the wrapper, not mMatchStatsAdapter, so changes must be notified
        // through mAdapter.
        mAdapter = new RecyclerViewMaterialAdapter(mMatchStatsAdapter);
        mRecyclerView.setAdapter(mAdapter);

        return mView;
    }

    /**
     * Row taps from the adapter end here and are ignored.
     */
    public void didTapRow(Integer row) {
    }

    /**
     * The listener reads this field at scroll time, so calling this after onCreateView still takes
     * effect.
     */
    public void setViewPager(ATMaterialViewPager viewPager) {
        mViewPager = viewPager;
    }
}
