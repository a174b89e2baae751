/*
 * Shows the odds for one match in a RecyclerView inside a MaterialViewPager, fetching them through
 * an ApiQueueService that lives only between onResume and onPause. onResume schedules a first load
 * and a repeating one-minute refresh, and pull-to-refresh runs the same reloadData path. Results
 * return through the dataLoaded, dataLoadedWithError and dataFailed callbacks, which pass the
 * decoded container to MatchOddsAdapter and stop the swipe spinner. Loads other than pull or timer
 * refreshes are bracketed on the EventBus by MatchStartLoadingEvent and MatchEndLoadingEvent, and
 * BetManagerEvents trigger a redraw.
 */
package com.welveren.accatracker.Fragments.Match;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.github.florent37.materialviewpager.MaterialViewPagerHelper;
import com.github.florent37.materialviewpager.adapter.RecyclerViewMaterialAdapter;
import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.API.ApiQueueService;
import com.welveren.accatracker.Events.BetManagerEvent;
import com.welveren.accatracker.Events.MatchEndLoadingEvent;
import com.welveren.accatracker.Events.MatchStartLoadingEvent;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.oddsTypeContainer;

import de.greenrobot.event.EventBus;

public class OddsListFragment  extends Fragment implements ApiQueueService.ApiQueueServiceEvent
{
    /**
     * Inner adapter wrapped by mAdapter: new data is given to this one, while change notifications
     * go to the wrapper.
     */
    MatchOddsAdapter            mMatchOddsAdapter;

    private RecyclerViewMaterialAdapter mAdapter;
    private RecyclerView mRecyclerView;

    private static final String MATCHID_ODDS_ARG = "MATCHID_ODDS_ARG";

    /**
     * Kept as a string, but onCreateView parses it with Integer.parseInt, so a null or non-numeric
     * ID throws there.
     */
    private String                  mMatchID            = null;

    private View                    mView               = null;

    private ATMaterialViewPager     mViewPager;

    /**
     * Created in onResume, then ended and nulled in onPause; null means paused, and reloadData,
     * dataLoaded and isLoading all check for it.
     */
    private ApiQueueService         apiQueueService     = null;

    /**
     * Repeating refresh timer, set only while resumed and cleared in onPause.
     */
    private Handler                 mTimerHandler;
    private Runnable                mTimerRunnable;

    /**
     * Last decoded odds, null until the first eGetOdds response arrives.
     */
    private oddsTypeContainer       mOddsTypeContainer  = null;

    /**
     * True from view creation until the first delayed reload has been issued, not until it
     * completes.
     */
    private boolean                 mLoading            = false;

    private SwipeRefreshLayout      mSwipeRefreshLayout;
    /**
     * True for swipe and timer reloads, so the callbacks skip the end event that matches a start
     * event never posted.
     */
    private boolean                 mReloadingFromPull  = false;


    /**
     * The match ID goes into the arguments bundle so it is restored when Android recreates the
     * fragment.
     */
    public static OddsListFragment newInstance(String matchID) {
        OddsListFragment fragment = new OddsListFragment();
        Bundle args = new Bundle();
        args.putString(MATCHID_ODDS_ARG, matchID);
        fragment.setArguments(args);
        return fragment;
    }

    public OddsListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMatchID = getArguments().getString(MATCHID_ODDS_ARG);
        }
        // Registration pairs with the unregister in onDetach and lets onEvent(BetManagerEvent)
        // receive bet changes.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removing the self-reposting runnable stops the one-minute refresh chain while paused.
        if (mTimerHandler != null && mTimerRunnable != null)
        {
            mTimerHandler.removeCallbacks(mTimerRunnable);
            mTimerHandler = null;
            mTimerRunnable = null;
        }
        if (apiQueueService != null)
        {
            // Posts the end event here because dataLoaded ignores responses once apiQueueService
            // is null.
            if (apiQueueService.isProcessing())
            {
                MatchEndLoadingEvent mle = new MatchEndLoadingEvent();
                EventBus.getDefault().post(mle);
            }

            apiQueueService.endRestQueueing();
            apiQueueService = null;
        }
    }

    public void onResume()
    {
        super.onResume();
        apiQueueService = new ApiQueueService(getContext());
        Integer delay = 500;
        // Fresh cached odds load at once; timed-out odds wait 500 ms, e.g. an expired cache gives
        // delay 500.
        if (!apiQueueService.cacheTimedOut(ApiManager.savedCall.eGetOdds, mMatchID)) delay = 0;
        // This handler isn't tracked, so onPause can't cancel it; if it fires after pause,
        // reloadData finds no service and does nothing.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                reloadData(false);
                mLoading = false;
            }
        }, delay);

        // 1000 * 60 * 1 = 60,000 ms, one refresh a minute.
        int oddsInterval = 1000 * 60 * 1;
        mTimerHandler = new Handler();

        mTimerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                reloadData(true);
                // The runnable re-posts itself after each reload, so refreshes repeat until
                // onPause removes it.
                mTimerHandler.postDelayed(mTimerRunnable, oddsInterval);
            }
        };

        mTimerHandler.postDelayed(mTimerRunnable, oddsInterval);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mLoading = true;
        mView = inflater.inflate(R.layout.fragment_odds_list, container, false);

        mRecyclerView = (RecyclerView) mView.findViewById(R.id.my_recycler_view);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        /*
         * Notifies MaterialViewPager (parent activity/fragment - uses) when we scroll.
         * First param: The activity/fragment which contains MaterialViewPager
         * Second param: The new RecyclerView created.
         */
        MaterialViewPagerHelper.registerRecyclerView(getActivity(), mRecyclerView, new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                /*
                 * When scrolling to top, scroll to top of the MaterialViewPager.
                 * mViewPager may be null.
                 */
                if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.computeVerticalScrollOffset() == 0) {
                    if (mViewPager != null) {
                        mViewPager.scrollToTop(mRecyclerView);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Built with whatever container is held now, which is null on the first view creation.
        mMatchOddsAdapter = new MatchOddsAdapter(mOddsTypeContainer, this, Integer.parseInt(mMatchID));
        mAdapter = new RecyclerViewMaterialAdapter(mMatchOddsAdapter);

        // A freshly inflated RecyclerView has no adapter, so the wrapper is attached here.
        if (mRecyclerView.getAdapter() == null)
            mRecyclerView.setAdapter(mAdapter);
        else
            mMatchOddsAdapter.setOddsTypeContainer(mOddsTypeContainer);


        mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Passes true, so no start event is posted; the callbacks clear the spinner.
                    reloadData(true);
                }
            }
        );

        return mView;
    }

    /**
     * Queues one eGetOdds call for the match and starts the queue with this fragment as listener;
     * does nothing while paused or without a match ID.
     */
    void reloadData(boolean pullToRefresh)
    {
        if (apiQueueService != null)
        {
            if (!pullToRefresh)
            {
                MatchStartLoadingEvent mle = new MatchStartLoadingEvent();
                EventBus.getDefault().post(mle);
            }
            mReloadingFromPull = pullToRefresh;
            if (mMatchID != null)
            {
                apiQueueService.addToWaitingQueue(ApiManager.savedCall.eGetOdds, mMatchID, null);
                apiQueueService.beginRestQueueing(this);
            }
        }
    }

    public void    didTapRow(Integer row)
    {

    }

    /**
     * Redraws when bets change so add and remove icons stay in step, but only while the fragment
     * is visible.
     */
    public void onEvent(BetManagerEvent event)
    {
        if (isVisible())
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Always false while paused; otherwise true during the initial delay or while the queue is
     * processing.
     */
    public boolean isLoading()
    {
        return (apiQueueService != null && (mLoading || apiQueueService.isProcessing()));
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public void setViewPager(ATMaterialViewPager viewPager)
    {
        mViewPager = viewPager;
    }

    /**
     * Handles one queue response: ends loading when the queue reports completion, swaps in new
     * odds, stops the spinner, then hands control back to the queue.
     */
    @Override
    public void dataLoaded(ApiQueueService.restQueueItem rqi, RestObject ro, Boolean complete)
    {
        if (apiQueueService != null)
        {
            if (complete && !mReloadingFromPull)
            {
                MatchEndLoadingEvent mle = new MatchEndLoadingEvent();
                EventBus.getDefault().post(mle);
            }

            if (rqi.callType.equals(ApiManager.savedCall.eGetOdds))
            {
                // Assumes an eGetOdds payload decapsulates to an oddsTypeContainer; the cast
                // throws otherwise.
                mOddsTypeContainer = (oddsTypeContainer) ro.decapsulate();

                mMatchOddsAdapter.setOddsTypeContainer(mOddsTypeContainer);
                mAdapter.notifyDataSetChanged();
            }
            if (complete)
            {
                if (mSwipeRefreshLayout != null)
                {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

            // Lets the queue carry on after each handled response.
            apiQueueService.continueRestQueuing();
        }
    }

    /**
     * Unlike dataLoaded, this path neither checks apiQueueService nor calls continueRestQueuing;
     * it only reports, ends loading and stops the spinner.
     */
    @Override
    public void dataLoadedWithError(ApiQueueService.restQueueItem rqi, RestObject roError)
    {
        if (getContext() != null)
        {
            Toast.makeText(getContext(), "loaded with error", Toast.LENGTH_LONG).show();
        }
        if (!mReloadingFromPull)
        {
            MatchEndLoadingEvent mle = new MatchEndLoadingEvent();
            EventBus.getDefault().post(mle);
        }
        if (mSwipeRefreshLayout != null)
        {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void dataFailed(ApiQueueService.restQueueItem rqi, String errorMessage)
    {
        if (getContext() != null)
        {
            Toast t = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
            // Shows the toast only if makeText returned one.
            if (t != null)
                t.show();
        }
        if (!mReloadingFromPull)
        {
            MatchEndLoadingEvent mle = new MatchEndLoadingEvent();
            EventBus.getDefault().post(mle);
        }
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
