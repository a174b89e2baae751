package com.welveren.accatracker.Fragments.Match;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.API.ApiQueueService;
import com.welveren.accatracker.AnalyticsApplication;
import com.welveren.accatracker.CustomViews.toolbarCartHelper;
import com.welveren.accatracker.Events.AddBetRequestEvent;
import com.welveren.accatracker.Events.BetManagerEvent;
import com.welveren.accatracker.Events.MatchEndLoadingEvent;
import com.welveren.accatracker.Events.MatchStartLoadingEvent;
import com.welveren.accatracker.Helpers.bannerHelper;
import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.betManager;
import com.welveren.accatracker.model.match;
import com.welveren.accatracker.model.offerContainer;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Shows one match as a set of swipeable pages (odds, stats, events, offers). Match and offer data
 * come from an ApiQueueService that exists only between onResume and onPause, and the data is
 * refreshed every 60 seconds while resumed.
 */
public class MatchFragment extends Fragment implements ApiQueueService.ApiQueueServiceEvent {

    // ID of the match we are displaying comes in via the arguments bundle
    static final String BUNDLE_MATCH_ID = "BUNDLE_MATCH_ID";

    // This is the manager that returns the appropriate fragment/view for our list
    private MatchPagerAdapter mPagerAdapter;

    // Codes for different segments
    public static final int SEGMENT_ODDS    = 0;
    public static final int SEGMENT_STATS   = 1;
    public static final int SEGMENT_EVENTS  = 2;
    public static final int SEGMENT_OFFERS  = 3;

    // Views for this fragment
    private View mView;
    private ProgressBar mLoadingIndicator;
    private ATMaterialViewPager mViewPager;

    // Used to store previous toolbar
    Object mSavedToolbar = null;

    // The match we are displaying (either passed in or loaded from the API call)
    // it can be null, so the mMatchID is the definitive entity...
    private match mTheMatch = null;

    // Store the ID of the match we are refreshing/displaying
    private Integer mMatchID = null;

    // Store the service that we use to pull details/offers
    private ApiQueueService apiQueueService = null;

    // Loading counter to show spinners etc
    private Integer mLoadingCounter = 0;

    // Store any offers that are loaded from our API
    private offerContainer mOffers;

    // Need to know if we are reloading via pull - don't *need*
    // to show via event bus so we want to skip using this
    private boolean mReloadingFromPull = false;

    // Timer used to periodically refresh the content of the match (every minute)
    private Handler mTimerHandler;
    private Runnable mTimerRunnable;

    private bannerHelper mBannerHelper = new bannerHelper();

    public static MatchFragment newInstance(match m) {

        // Create new fragment...
        MatchFragment fragment = new MatchFragment();
        // Only the ID goes into the arguments. The match object is held in the field alone, so
        // after the fragment is recreated only mMatchID survives and the match is reloaded by ID.
        fragment.mTheMatch = m;

        // Create arguments bundle...
        Bundle args = new Bundle();
        args.putInt(BUNDLE_MATCH_ID, m.match_id);

        // Set the arguments bundle and return the fragment
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * @param match_id The ID of the match to display
     * @return A new instance of fragment MatchFragment.
     */
    public static MatchFragment newInstance(Integer match_id) {

        // Create new fragment...
        MatchFragment fragment = new MatchFragment();

        // Create arguments bundle...
        Bundle args = new Bundle();
        args.putInt(BUNDLE_MATCH_ID, match_id);

        // Set the arguments bundle and return the fragment
        fragment.setArguments(args);
        return fragment;
    }

    public MatchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getInt gives 0 when the key is absent.
            mMatchID = getArguments().getInt(BUNDLE_MATCH_ID);
        }

        // Tell Android that we have seperate menu options
        setHasOptionsMenu(true);

        // Register this fragment for event bus
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Refresh the data...
        apiQueueService = new ApiQueueService(getContext());

        // Check the cache to see if we need to have a pause before loading from the web...
        Integer delayBeforeLoading = 0;
        // If either cached call for this match has timed out, the first load waits 500 ms.
        // Otherwise it starts at once.
        if (apiQueueService.cacheTimedOut(ApiManager.savedCall.eGetOffers, mMatchID) || apiQueueService.cacheTimedOut(ApiManager.savedCall.eLoadMatch, mMatchID)) {
            delayBeforeLoading = 500;
        }

        new Handler().postDelayed(new Runnable() {

            /*
             * Using handler with postDelayed called runnable run method
             */

            @Override
            public void run() {
                // Force reload for now...
                reloadData(false);
            }

        }, delayBeforeLoading);

        // Start the banner...
        mBannerHelper.start(mView, mViewPager, this);

        // Google analytics - show a screen view...
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Match View");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Set the timer to start refreshing the pages every 60 seconds...
        mTimerHandler = new Handler();
        mTimerRunnable = new Runnable() {

            /*
             * Using handler with postDelayed called runnable run method
             */

            @Override
            public void run() {
                // Force reload for now...
                reloadData(true);
                // Re-posting itself makes the refresh repeat every 60000 ms (60 s). It runs as a
                // pull reload, so no spinner is shown, also while the pages it rebuilds load.
                mTimerHandler.postDelayed(mTimerRunnable, 60000);
            }
        };
        mTimerHandler.postDelayed(mTimerRunnable, 60000); // wait for 60 seconds
   }

    @Override
    public void onPause(){
        super.onPause();

        // Stop the timer...
        if (mTimerHandler != null && mTimerRunnable != null) {
            // Removing the callback stops the repeat. Nulling both fields lets onResume build a
            // fresh timer.
            mTimerHandler.removeCallbacks(mTimerRunnable);
            mTimerHandler = null;
            mTimerRunnable = null;
        }

        // Stop the loading of the API queue...
        if (apiQueueService != null) {
            // Stop the API queue service...
            apiQueueService.endRestQueueing();
            apiQueueService = null;
        }

        // Stop the banner rotation....
        if (mBannerHelper != null) {
            mBannerHelper.stop();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
            super.onActivityCreated(savedInstanceState);
            if (savedInstanceState != null) {
                // restore the fragment's state...
                mMatchID = savedInstanceState.getInt("mMatchID");
            }
    }
    @Override
    public void onSaveInstanceState(Bundle outState){
            super.onSaveInstanceState(outState);
            // Save away the match ID, so we still have it if the activity
            // needs to be killed while paused.
            outState.putInt("mMatchID", mMatchID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_match, container, false);
        mView = view;

        // Store the loading indicator view and hide...
        mLoadingIndicator = (ProgressBar) view.findViewById(R.id.progressBar);
        showLoadingIndicator(false);

        // Set up view pager etc...
        mViewPager = (ATMaterialViewPager) view.findViewById(R.id.materialViewPager);

        // Set the match on the view pager
        mViewPager.setMatch(mTheMatch);

        // Connect view pager to child fragments...
        final ViewPager viewPager = mViewPager.getViewPager();
        final FragmentManager fragManager = getChildFragmentManager();

        // Only create the adapter if it doesn't exist yet (reuse it otherwise)
        if (mPagerAdapter == null) {
            mPagerAdapter = new MatchPagerAdapter(fragManager);
        }
        viewPager.setAdapter(mPagerAdapter);

        // Keep the other pages alive when off screen
        viewPager.setOffscreenPageLimit(4);

        mViewPager.getPagerTitleStrip().setViewPager(mViewPager.getViewPager());

        // Set the color of the page...
        mViewPager.setColor(R.color.blue, 1);

        // Replace toolbar after a short delay
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Toolbar toolbar = mViewPager.getToolbar();

                MainActivity mainAct = (MainActivity) getActivity();
                if (mainAct != null) {
                    // Hide the old toolbar...
                    mSavedToolbar = mainAct.getSupportActionBar();
                    if (mSavedToolbar != null) {
                        ((MainActivity)getActivity()).getSupportActionBar().hide();
                    }
                    // Connect this toolbar as the action bar on the main activity...
                    if (toolbar != null) {
                        // Once set, getSupportActionBar returns the wrapper for this toolbar, and
                        // the calls below configure that wrapper.
                        mainAct.setSupportActionBar(toolbar);

                        ActionBar myActionBar = mainAct.getSupportActionBar();
                        myActionBar.setDisplayHomeAsUpEnabled(true);
                        myActionBar.setDisplayShowHomeEnabled(true);
                        myActionBar.setDisplayShowTitleEnabled(true);
                        myActionBar.setDisplayUseLogoEnabled(false);
                        myActionBar.setHomeButtonEnabled(true);
                    }
                }
            }
        }, 50); // wait for 50ms before trying to show the new toolbar

        return view;
    }

    /*
     * Allow ability to set the match (by ID) on this fragment. If this is called,
     * then mTheMatch is cleared and the data is reloaded for the new ID
     */
    public void setMatch (Integer matchID) {
        // Only force a reload if ID has actually changed *and* we're not currently processing
        boolean idChanged = (mMatchID == null) ? (matchID != null) : !mMatchID.equals(matchID);
        // While the queue is processing, a new ID is dropped rather than deferred. The same ID, or
        // null followed by null, also causes no reload.
        if ( idChanged && ( apiQueueService == null || (!apiQueueService.isProcessing()) ) ) {
            mTheMatch = null;
            mMatchID = matchID;

            reloadData(false);
        }
    }

    /**
     * Force the data to be reloaded ready for display...
     * @param pullToRefresh Is this pull to refresh (dont do events that create
     *                      the loading spinner, just do a simple load)?
     */
    void reloadData(boolean pullToRefresh) {
        // Does nothing while paused, including when the delayed first load fires after onPause.
        if (apiQueueService != null) {
            // This single flag covers the whole queued reload. A later reload overwrites it, and
            // every callback reads the current value.
            mReloadingFromPull = pullToRefresh;

            // We are not reloading from pull? start the loading spinner...
            if (!pullToRefresh) {
                MatchStartLoadingEvent mle = new MatchStartLoadingEvent();
                EventBus.getDefault().post(mle);
            }

            // If we have a match then refresh it...
            if (mTheMatch != null) {
                // Set the match ID as well while we're at it..
                mMatchID = mTheMatch.match_id;
            }

            // Now load the specific match details if we have a match ID...
            if (mMatchID != null) {
                // Start a transaction queue to load the whole match and offer data from the Rest API...
                String urlPropertyID   = mMatchID.toString();

                // The match is queued ahead of the offers, so both run as one queue whose last
                // result arrives with complete set.
                apiQueueService.addToWaitingQueue(ApiManager.savedCall.eLoadMatch, urlPropertyID, null);
                apiQueueService.addToWaitingQueue(ApiManager.savedCall.eGetOffers, urlPropertyID, null);
                apiQueueService.beginRestQueueing(this);
            }
        }
    }

    /**
     * Received when a bet has been added from a fragment
     * @param event Object containing the bet object we have added
     */
    public void onEvent(AddBetRequestEvent event) {
        // Add the bet to the betting manager...
        betManager.getInstance().addBet(event.theOdd, mTheMatch, event.name);

        // Send out a betting manager event to let any other interested parties know...
        BetManagerEvent bme = new BetManagerEvent();
        bme.mBetAdded = true;
        EventBus.getDefault().post(bme);
    }

    /**
     * Received when the match is starting to load
     * @param event Object that caused the event
     */
    public void onEvent(MatchStartLoadingEvent event) {
        // One more thing has started loading
        mLoadingCounter++;

        // Show the loading indicator, unless a pull (timer) reload rebuilt the page that loads
        if (!mReloadingFromPull) {
            showLoadingIndicator(true);
        }
    }

    /**
     * Received when the match has finished loading
     * @param event Object that caused the event
     */
    public void onEvent(MatchEndLoadingEvent event) {
        // Another thing has finished loading
        mLoadingCounter--;

        // The spinner hides only when every start event has been matched by an end event.
        if (mLoadingCounter == 0) {
            // Once this has finished, if there's nothing left then
            // hide the loading indicator
            showLoadingIndicator(false);
        }
    }

    /*
     * Show or hide a loading indicator view
     */
    public void showLoadingIndicator (boolean show) {
        // The indicator can be asked for before onCreateView has run. Until then, calls are
        // ignored.
        if (mLoadingIndicator != null) {
            if (show) {
                mLoadingIndicator.setVisibility(View.VISIBLE);
            } else {
                mLoadingIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // On the main activity the toolbar has been replaced
        // so re-assigned the saved one...
        MainActivity ma = (MainActivity) getActivity();
        ma.loadToolbar();

        // Unregister this fragment
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MainActivity mainAct = (MainActivity) getActivity();

        // Clearing first stops the activity's items from appearing alongside this fragment's menu.
        menu.clear();
        inflater.inflate(R.menu.match, menu);
        restoreActionBar();
        
        super.onCreateOptionsMenu(menu, inflater);

        if (mainAct != null) {
            // Initialise the toolbar bag button to work inside this activity...
            toolbarCartHelper.getInstance().initialise(mainAct, menu);

            // Set elevation...
            ActionBar ab = mainAct.getSupportActionBar();
            // Any exception while setting elevation, including a null action bar, is swallowed and
            // the menu is still shown.
            try {
                ab.setElevation((int)getResources().getDimension(R.dimen.shadow_height));
            } catch (Exception e) {
            }
        }
    }

    public void restoreActionBar() {
        // Set correct title
        MainActivity mainAct = (MainActivity) getActivity();
        if (mainAct != null) {
            ActionBar mActionBar = mainAct.getSupportActionBar();
            if (mActionBar != null) {
                mActionBar.setDisplayShowTitleEnabled(true);
                mActionBar.setTitle("");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.action_search) {
            // Load search...
            MainActivity ma = (MainActivity) getActivity();
            ma.openSearch();
            handled = true;
        }
        else {
            int id = item.getItemId();

            // Home? go to matches list...
            if (id == android.R.id.home) {
                goBackToMatches();
                handled = true;
            } else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Go back to the main activity...
     */
    protected void goBackToMatches() {
        // Avoids a back press on an activity that is already finishing.
        if (!getActivity().isFinishing()) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Becoming visible triggers a full reload with a spinner. Becoming hidden detaches the
        // toolbar cart button.
        if (!hidden) {
            // Reload the data...
            reloadData(false);
        } else {
            toolbarCartHelper.getInstance().uninitalise();
        }
    }

    /**
     * Received when the api queue has loaded another item of data
     */
    @Override
    public void dataLoaded(ApiQueueService.restQueueItem rqi, RestObject ro, Boolean complete) {
        // Put the data into the correct object...
        if (apiQueueService != null) {
            if (rqi.callType.equals(ApiManager.savedCall.eLoadMatch)) {
                // Get the match object
                match m = (match)ro.decapsulate();
                mTheMatch = m;
                mViewPager.setMatch(m);

            } else if (rqi.callType.equals(ApiManager.savedCall.eGetOffers)) {
                // Get the offer summary objects
                mOffers = (offerContainer)ro.decapsulate();
            }

            // Send event for matches loaded
            if (complete) {
                // updateSegments must run before notifyDataSetChanged, because getCount and
                // getItem read segmentCodes. The pages are rebuilt only once the whole queue is
                // complete, so both the match and the offers are in place first. A pull (timer)
                // reload rebuilds them too, but posts no end event.
                mPagerAdapter.updateSegments();
                mPagerAdapter.notifyDataSetChanged();

                if (!mReloadingFromPull) {
                    MatchEndLoadingEvent mle = new MatchEndLoadingEvent();
                    EventBus.getDefault().post(mle);
                }
            }

            // Hands control back to the queue after each result so the next waiting call can run.
            apiQueueService.continueRestQueuing();
        }
    }

    /*
     * One of the API calls has failed
     */
    @Override
    public void dataLoadedWithError(ApiQueueService.restQueueItem rqi, RestObject roError) {
        if (getContext() != null) {
            Toast.makeText(getContext(), "loaded with error", Toast.LENGTH_LONG).show();
        }

        // Send event for matches loaded (error) event...
        if (!mReloadingFromPull) {
            MatchEndLoadingEvent mle = new MatchEndLoadingEvent();
            EventBus.getDefault().post(mle);
        }
    }

    /**
     * Loading stopped/failed for whatever reason
     * @param rqi Object representing the item that was being loaded
     * @param errorMessage Descriptive error string
     */
    @Override
    public void dataFailed(ApiQueueService.restQueueItem rqi, String errorMessage) {
        if (getContext() != null) {
            Toast t = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
            if (t != null) {
                t.show();
            }
        }

        // Send event for matches loaded (failed) event...
        if (!mReloadingFromPull) {
            MatchEndLoadingEvent mle = new MatchEndLoadingEvent();
            EventBus.getDefault().post(mle);
        }
    }

    /*
     * View Pager for each of the segments
     */
    public class MatchPagerAdapter extends FragmentStatePagerAdapter {

        // Store a map referencing which segment on the page view
        // correlates to which codes...
        private ArrayList<Integer> segmentCodes = new ArrayList<Integer>();

        public MatchPagerAdapter(FragmentManager fm) {
            super(fm);
            // Computed at construction so getCount is valid at once. With no match yet this gives
            // zero pages.
            updateSegments();
        }

        public void updateSegments() {
            // Clear existing page listing
            segmentCodes.clear();

            // Work out pages that we can display...
            if (mTheMatch != null) {
                // The order of these checks fixes the page order: odds, stats, events, offers.
                // Each is added only when it has content.
                if (mTheMatch.hasOdds()) {
                    segmentCodes.add(SEGMENT_ODDS);
                }
                if (mTheMatch.getUsableStatCount() > 0) {
                    // If we have a match object with a list of stats (and not just a summary)
                    // then show the stats screen...
                    segmentCodes.add(SEGMENT_STATS);
                }
                if (mTheMatch.getUsableEventCount() > 0) {
                    // If we have a match object with a list of events (and not just a summary)
                    // then show the events screen...
                    segmentCodes.add(SEGMENT_EVENTS);
                }
                // Offers are listed only when a match is also loaded, because this check sits
                // inside the null test on mTheMatch.
                if (mOffers != null && mOffers.getOfferCount() > 0) {
                    segmentCodes.add(SEGMENT_OFFERS);
                }
            }
        }

        @Override
        public Fragment getItem(int position) {

            // getItem is called to instantiate the fragment for the given page.
            // Return the list fragment for the segment at this position.
            int pageID = segmentCodes.get(position);
            Fragment fragment = null;

            switch (pageID) {
                case SEGMENT_ODDS: {
                    // Odds are built from the ID string. The other pages take the match object.
                    OddsListFragment frag = OddsListFragment.newInstance(mMatchID.toString());
                    fragment = frag;
                    frag.setViewPager(mViewPager);

                    break;
                }
                case SEGMENT_STATS: {
                    StatsListFragment frag = StatsListFragment.newInstance(mTheMatch);

                    // If we have a match object with a list of stats (and not just a summary)
                    // then show the stats screen...
                    fragment = frag;
                    frag.setViewPager(mViewPager);

                    break;
                }
                case SEGMENT_EVENTS: {
                    EventsListFragment frag = EventsListFragment.newInstance(mTheMatch);

                    // If we have a match object with a list of events (and not just a summary)
                    // then show the events screen...
                    fragment = frag;
                    frag.setViewPager(mViewPager);

                    break;
                }
                case SEGMENT_OFFERS: {
                    // Reached only when updateSegments saw a non-null mTheMatch.
                    OffersListFragment frag = OffersListFragment.newInstance(mOffers, mTheMatch.match_id);

                    // Show the offers that we have loaded
                    fragment = frag;
                    frag.setViewPager(mViewPager);

                    break;
                }
            }

            // segmentCodes holds only the four codes above, so one case always matches.
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the ViewPager drop and rebuild every page on
            // notifyDataSetChanged. Without it, pages created from an older match would stay on
            // screen, and pages would not appear or vanish when the segment list changes.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return segmentCodes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int pageID = segmentCodes.get(position);
            // An empty title is returned for any code outside the four cases.
            String title = "";
            switch (pageID) {
                case SEGMENT_ODDS: {
                    title = "ODDS";
                    break;
                }
                case SEGMENT_STATS: {
                    title = "STATS";
                    break;
                }
                case SEGMENT_EVENTS: {
                    title = "EVENTS";
                    break;
                }
                case SEGMENT_OFFERS: {
                    title = "BETTING";
                    break;
                }
            }
            return title;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // An IllegalStateException from the base class is printed and swallowed, so removing
            // the page does not crash the pager.
            try {
                super.destroyItem(container, position, object);
            }
            //sometime it gives IllegalStateException:
            catch (IllegalStateException ex)
            {
                //log it
                ex.printStackTrace();
            }
        }

    }
}
