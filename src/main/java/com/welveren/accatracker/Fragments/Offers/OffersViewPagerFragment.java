/*
 * Shows three swipeable pages (new offers, existing offers and tips) under a tab strip, and fills
 * them from two API calls. reloadData runs on resume, when the fragment is shown again and on
 * pull-to-refresh. It queues a tips call and an offers call on the current ApiQueueService.
 * dataLoaded stores each decoded container and, once the queue reports completion, rebuilds the
 * pager adapter so every page is created from the latest containers. onPause ends queueing and
 * nulls the service, so dataLoaded ignores any result that arrives afterwards, while the error
 * callbacks show a toast and stop the refresh indicator.
 */
package com.welveren.accatracker.Fragments.Offers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.API.ApiQueueService;
import com.welveren.accatracker.AnalyticsApplication;
import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.offerContainer;
import com.welveren.accatracker.model.tipContainer;

public class OffersViewPagerFragment extends Fragment implements ApiQueueService.ApiQueueServiceEvent {
    /**
     * The number of pages to show.
     */
    private static final int NUM_PAGES = 3;
    /**
     * Page indices used by getItem and getPageTitle: positions 0 and 1 both show the offers
     * container, told apart by a flag, and 2 shows the tips.
     */
    public static final int kPositionNewOffers = 0;
    public static final int kPositionExistingOffers = 1;
    public static final int kPositionTips = 2;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next pages.
     */
    private ViewPager mPager;

    private Menu mMenu;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;
    /**
     * Latest decoded results of the offers and tips calls; they stay null until the first
     * response, and getItem reads them whenever the pager creates a page.
     */
    private offerContainer mOffersContainer;
    private tipContainer mTipsContainer;
    private View mView;
    /**
     * Set in onResume and cleared in onPause; while it is null, reloadData queues nothing and
     * dataLoaded drops results.
     */
    private ApiQueueService apiQueueService = null;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public static OffersViewPagerFragment newInstance() {
        OffersViewPagerFragment fragment = new OffersViewPagerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public OffersViewPagerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Removes any items already in the menu so that it holds only the items inflated from the
        // main menu resource.
        menu.clear();
        mMenu = menu;
        inflater.inflate(R.menu.main, menu);
        restoreActionBar();
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void restoreActionBar() {
        final MainActivity mainactivity = (MainActivity) getActivity();
        // getActivity returns null once the fragment is detached, and then only a debug line is
        // logged.
        if(mainactivity == null) {
            Log.d("Debug","Debug me");
        }
        else {
            ActionBar actionBar = mainactivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle("Betting");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new service is made on every resume because onPause ends and discards the previous
        // one.
        apiQueueService = new ApiQueueService(this.getContext());
        reloadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancel any requests in queue. Result will be ignored
        if(apiQueueService != null) {
            apiQueueService.endRestQueueing();
            apiQueueService = null;
        }
    }

    /**
     * Tips are queued before offers, and this fragment is the listener; dataLoaded calls
     * continueRestQueuing after each result to move to the next queued call.
     */
    void reloadData() {
        if(apiQueueService != null) {
            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eGetTips, null, null);
            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eGetOffers, null, null);
            apiQueueService.beginRestQueueing(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_offers, container, false);

        mView = v;

        mPager = (ViewPager) v.findViewById(R.id.pager);
        // Passing true draws the pages in reverse order, so the right-hand page, which the
        // transformer keeps in place and shrinks, is drawn under the page sliding over it.
        mPager.setPageTransformer(true, new DepthPageTransformer());
        mSwipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipeRefreshLayout);
        // The refresh layout is optional in the layout file, so pull-to-refresh is wired only when
        // it is found.
        if(mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reloadData();
                }
            });
        }

        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // A fragment shown again through a hide/show transaction gets no onResume, so the data is
        // reloaded here instead.
        if(hidden == false) {
            reloadData();
        }
    }

    /**
     * Pages are nested fragments, so the child fragment manager owns them. Clearing the adapter
     * first makes the pager drop its current pages, and the new adapter's getItem then builds them
     * again from the current containers.
     */
    protected void initialiseViewPager() {
        FragmentManager fm = getChildFragmentManager();

        // Instantiate a ViewPager and a PagerAdapter.
        mPagerAdapter = new OfferScreenSlidePagerAdapter(fm);
        mPager.setAdapter(null);
        mPager.setAdapter(mPagerAdapter);
        mPagerAdapter.notifyDataSetChanged();

        // The tab strip takes its titles from the adapter's getPageTitle, so it is bound only
        // after the adapter is set.
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip)mView.findViewById(R.id.tabs);
        tabs.setViewPager(mPager);

        View spinner = mView.findViewById(R.id.spinner);
        if (spinner != null) {
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void dataLoaded(ApiQueueService.restQueueItem rqi, RestObject ro, Boolean completed) {

        if(apiQueueService != null) {
            if (rqi.callType.equals(ApiManager.savedCall.eGetOffers)) {
                mOffersContainer = (offerContainer) ro.decapsulate();
            } else if (rqi.callType.equals(ApiManager.savedCall.eGetTips)) {
                // The analytics event is sent only when tips arrive while mTipsContainer is still
                // null, which is the first tips result this fragment instance receives.
                if (mTipsContainer == null) {
                    AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                    Tracker mTracker = application.getDefaultTracker();
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Tips")
                            .setAction("tips_opened")
                            .setLabel("")
                            .setValue(0)
                            .build());
                }
                mTipsContainer = (tipContainer) ro.decapsulate();
            }

            // Build the pages once all queued calls have returned
            if (completed) {
                // The pages are rebuilt only when the completed flag is set, so an earlier partial
                // result is stored but not yet shown.
                initialiseViewPager();
            }
            if (completed && mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            apiQueueService.continueRestQueuing();
        }
    }

    @Override
    public void dataLoadedWithError(ApiQueueService.restQueueItem rqi, RestObject roError) {
        if(getContext() != null) {
            Toast.makeText(getActivity(), "loaded with error", Toast.LENGTH_LONG).show();
        }
        if(mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void dataFailed(ApiQueueService.restQueueItem rqi, String errorMessage) {
        if(getContext() != null) {
            Toast t = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
            if(t != null) {
                t.show();
            }
        }

        if(mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * A pager adapter that represents the new offers, existing offers and tips pages, in
     * sequence.
     */
    private class OfferScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public OfferScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            OffersFragment ofPage;

            // Both offer pages get the same container; the boolean is true only at position 0,
            // which tells OffersFragment it is the new-offers page.
            if(position == kPositionTips) {
                ofPage = OffersFragment.newInstance(mTipsContainer);
            }
            else {
                ofPage = OffersFragment.newInstance(mOffersContainer, position == kPositionNewOffers);
            }
            return ofPage;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 or 1 gets the title "Tips".
            return position == kPositionNewOffers ? "New Offers" : position == kPositionExistingOffers ? "Existing Offers" : "Tips";
        }
    }

    /**
     * Gives a depth effect. A page moving left slides normally, while a page on the right stays
     * centred, fading out and shrinking towards MIN_SCALE the further it is from the current page.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            // position is the page's offset from the centred page: 0 is centred, -1 is one full
            // page to the left and 1 is one full page to the right.
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // Views are reused between positions, so values set while the page was on the
                // right are reset here.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // Worked example: at position 0.5, the scale is 0.75 + 0.25 × 0.5 = 0.875 and the
                // alpha is 0.5. The translation is minus half the page width, which cancels the
                // pager's own slide.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
