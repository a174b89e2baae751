/*
 * Hosts one page of offers or tips inside a material view pager. The factory methods serialize the
 * container to JSON with Gson into the argument bundle, and onCreate decodes it back, checking
 * offers before tips. onCreateView then builds an OffersAdapter for offers and a TipsAdapter
 * otherwise. The list is registered with MaterialViewPagerHelper and, when it settles at its top,
 * scrolls the view pager to the top too, once setViewPager has supplied one. OffersAdapter calls
 * updateAdapter to redraw a single row after a tap.
 */
package com.welveren.accatracker.Fragments.Offers;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.florent37.materialviewpager.MaterialViewPagerHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.welveren.accatracker.API.ApiQueueService;
import com.welveren.accatracker.AnalyticsApplication;
import com.welveren.accatracker.Fragments.Match.ATMaterialViewPager;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.offerContainer;
import com.welveren.accatracker.model.tipContainer;

/**
 * Fragment showing a list of offers or tips.
 */
public class OffersFragment extends android.support.v4.app.Fragment {

    private ATMaterialViewPager mViewPager;
    private Integer mMatchID = null;
    /**
     * Argument keys; exactly one of the offers or tips keys is set by each factory method.
     */
    private static final String OFFERS_ARG = "OFFERS_ARG";
    private static final String OFFERS_NEW_ARG = "OFFERS_NEW_ARG";
    private static final String TIPS_ARG = "TIPS_ARG";

    private boolean mNewOffers;
    private boolean mTips;

    private RecyclerView mRecyclerView;
    private View mView = null;
    RecyclerView.Adapter mAdapter;

    private ApiQueueService apiQueueService = null;


    /**
     * The container travels as a JSON string in the arguments and is decoded in onCreate.
     */
    public static OffersFragment newInstance(offerContainer oc, boolean newOffers) {
        OffersFragment fragment = new OffersFragment();
        Bundle args = new Bundle();
        args.putString(OFFERS_ARG, new Gson().toJson(oc));
        // The new-customer flag is read back only when an offers container was decoded.
        args.putBoolean(OFFERS_NEW_ARG, newOffers);
        fragment.setArguments(args);
        return fragment;
    }

    private offerContainer mOffersContainer = null;
    private tipContainer mTipsContainer = null;

    public static OffersFragment newInstance(tipContainer tc) {
        OffersFragment fragment = new OffersFragment();
        Bundle args = new Bundle();
        args.putString(TIPS_ARG, new Gson().toJson(tc));
        fragment.setArguments(args);
        return fragment;
    }

    public OffersFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Offers are checked first; if both keys were present, the tips would be ignored.
            if (getArguments().getString(OFFERS_ARG)!=null) {
                mOffersContainer = new Gson().fromJson(getArguments().getString(OFFERS_ARG), offerContainer.class);
            } else if (getArguments().getString(TIPS_ARG)!=null) {
                mTipsContainer = new Gson().fromJson(getArguments().getString(TIPS_ARG), tipContainer.class);
            }
            if (mOffersContainer!=null) {
                mNewOffers = getArguments().getBoolean(OFFERS_NEW_ARG);
            }
        }


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offers_list, container, false);

        mRecyclerView = (RecyclerView) mView.findViewById(R.id.my_recycler_view);

        // use a linear layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // when the list comes to rest at its top, scroll the view pager to the top as well
        MaterialViewPagerHelper.registerRecyclerView(getActivity(), mRecyclerView, new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Acts only when scrolling has stopped with the list at offset 0, so the pager is
                // not pulled up mid-scroll.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (recyclerView.computeVerticalScrollOffset() == 0) {
                        // Does nothing until setViewPager has been called.
                        if (mViewPager != null)  {
                            mViewPager.scrollToTop(mRecyclerView);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Any fragment without offers gets a TipsAdapter, even if the tips container is null too.
        if (mOffersContainer != null) {
            mAdapter = new OffersAdapter(mMatchID, mOffersContainer, this, mNewOffers);
        } else {
            mAdapter = new TipsAdapter(mMatchID, mTipsContainer, this);
        }
        mRecyclerView.setAdapter(mAdapter);


        // A screen-view hit is sent each time the view is created.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        Tracker t = application.getDefaultTracker();
        t.setScreenName("Offers View");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        return mView;

    }

    public void didTapRow(Integer row)
    {
    }




    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setViewPager(ATMaterialViewPager viewPager) {
        this.mViewPager = viewPager;
    }

    /**
     * Rebinds just one row; OffersAdapter calls this after toggling that row's expansion so its
     * layout can change.
     */
    public void updateAdapter(Integer position)
    {
        mAdapter.notifyItemChanged(position);
    }
}
