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
import com.welveren.accatracker.model.offerContainer;

/**
 * Shows a match's offers, for new and for existing customers, as a list registered with the
 * material view pager.
 */
public class OffersListFragment extends Fragment {
    private static final String OFFERS_ARG = "OFFERS_ARG";
    private static final String MATCHID_ARG = "MATCHID_ARG";

    private offerContainer mOffersContainer = null;
    private Integer mMatchID = null;

    private View mView = null;
    private RecyclerView mRecyclerView;
    private RecyclerViewMaterialAdapter mAdapter;
    private ATMaterialViewPager mViewPager;

    /**
     * The container goes into the arguments as JSON, so a recreated fragment has it too.
     */
    public static OffersListFragment newInstance(offerContainer oc, Integer matchID) {
        OffersListFragment fragment = new OffersListFragment();
        Bundle args = new Bundle();
        args.putString(OFFERS_ARG, new Gson().toJson(oc));
        args.putInt(MATCHID_ARG, matchID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mOffersContainer = new Gson().fromJson(getArguments().getString(OFFERS_ARG), offerContainer.class);
            mMatchID = getArguments().getInt(MATCHID_ARG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_stats, container, false);

        mRecyclerView = (RecyclerView) mView.findViewById(R.id.my_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // When scrolling stops at the very top of the list, the pager's header is opened again.
        MaterialViewPagerHelper.registerRecyclerView(getActivity(), mRecyclerView, new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.computeVerticalScrollOffset() == 0) {
                    if (mViewPager != null)
                        mViewPager.scrollToTop(mRecyclerView);
                }
            }
        });

        mAdapter = new RecyclerViewMaterialAdapter(new MatchOffersAdapter(mMatchID, mOffersContainer, this));
        mRecyclerView.setAdapter(mAdapter);

        return mView;
    }

    public void setViewPager(ATMaterialViewPager viewPager) {
        mViewPager = viewPager;
    }

    /**
     * Called by MatchOffersAdapter after a row's expansion toggles, with the row's position in
     * this list. The rebind picks up the row's new view type.
     */
    public void updateAdapter(Integer position) {
        mAdapter.notifyItemChanged(position);
    }
}
