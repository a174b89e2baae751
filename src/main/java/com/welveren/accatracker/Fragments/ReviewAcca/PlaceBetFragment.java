/*
 * Hosts the place-bet list and fetches odds for it through ApiQueueService. onResume creates the
 * service and queues an odds-comparison request after a short delay, and onPause ends queueing and
 * drops the service. Responses arrive through the ApiQueueServiceEvent callbacks: dataLoaded
 * stores the container and refreshes the adapter, which reads it through getBookieOddsContainer.
 * The continue button and the adapter's place-bet buttons both call saveAcca, which sends an
 * analytics event and asks the host ReviewAccaActivity to open the save screen with the chosen
 * odds, returns and stake. The host is cast to ReviewAccaActivity and its application to
 * AnalyticsApplication.
 */
package com.welveren.accatracker.Fragments.ReviewAcca;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.API.ApiQueueService;
import com.welveren.accatracker.AnalyticsApplication;
import com.welveren.accatracker.R;
import com.welveren.accatracker.ReviewAccaActivity;
import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.bookieOdds;
import com.welveren.accatracker.model.bookieOddsContainer;

public class PlaceBetFragment extends Fragment implements ApiQueueService.ApiQueueServiceEvent {

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private PlaceBetAdapter mAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mView = null;

    /**
     * Non-null only between onResume and onPause; reloadData and dataLoaded do nothing while it is
     * null, so a successful response that arrives after pause is dropped.
     */
    private ApiQueueService apiQueueService = null;

    /**
     * Odds handed to the save screen: the continue button sets it to the first entry or null, and
     * a row's button replaces it through saveAcca's bo argument.
     */
    private bookieOdds mSelectedOdd = null;
    /**
     * Replaced on every successful odds-comparison response.
     */
    protected bookieOddsContainer mBookieOddsContainer;

    public PlaceBetFragment() {
    }

    public static PlaceBetFragment newInstance() {
        PlaceBetFragment fragment = new PlaceBetFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // Without this the fragment's menu callbacks, including the up-arrow handling below, are
        // not called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        restoreActionBar();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Casts the host to ReviewAccaActivity, so this fragment only works inside that activity; it
     * enables the up arrow that onOptionsItemSelected handles.
     */
    public void restoreActionBar() {
        ReviewAccaActivity activity = (ReviewAccaActivity)getActivity();

        ActionBar actionBar =  activity.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("Place Bet");

        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        activity.getSupportActionBar().setDisplayUseLogoEnabled(false);
        activity.getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void didTapRow(Integer row){
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_place_bet, container, false);

        mView =view;

        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mAdapter = new PlaceBetAdapter(this);

        mRecyclerView.setAdapter(mAdapter);

        Button button = (Button)mView.findViewById(R.id.button_continue);

        // Continue always uses the first entry, the same one the header shows returns for, and
        // calls saveAcca without odds so that this choice stands.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first so that a row chosen earlier is not carried over, and so the value
                // stays null when no odds have loaded.
                PlaceBetFragment.this.mSelectedOdd = null;

                if (PlaceBetFragment.this.mBookieOddsContainer!= null &&
                    PlaceBetFragment.this.mBookieOddsContainer.getBookieOddsArray().size()>0){
                    PlaceBetFragment.this.mSelectedOdd = PlaceBetFragment.this.mBookieOddsContainer.getBookieOddsArray().get(0);
                }

                PlaceBetFragment.this.saveAcca(false,null);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh queues the same odds request; the spinner is turned off in the data,
        // error and failure callbacks.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
            }
        });

        return view;
    }

    /**
     * Does nothing while paused; otherwise it queues one odds-comparison call and starts the queue
     * with this fragment as the listener for results.
     */
    public void reloadData() {
        if (this.apiQueueService != null) {
            this.apiQueueService.addToWaitingQueue(ApiManager.savedCall.eGetOddsComparison, null, null);
            this.apiQueueService.beginRestQueueing(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the service makes later calls to reloadData and dataLoaded do nothing.
        if (this.apiQueueService != null) {
            this.apiQueueService.endRestQueueing();
            this.apiQueueService = null;
        }
    }
    @Override
    public void onResume(){

        super.onResume();
        // A new service is created on every resume and dropped on every pause.
        this.apiQueueService = new ApiQueueService(getContext());

        // reload the odds shortly after resuming

        Integer delay = new Integer(500);
        // Runs reloadData after 500 ms; if the fragment pauses first, the service is null and the
        // call does nothing.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                reloadData();
            }
        }, delay.intValue());

        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Place Bet View");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Row buttons call this with placeBet true and their odds; continue calls it with false and
     * null. For placeBet the returns are the adapter's stored value; otherwise they are stake
     * times the selected entry's decimal_total, for example 10 × 3.0 = 30.0, or the adapter's
     * stored value when nothing is selected.
     */
    protected void saveAcca(boolean placeBet, bookieOdds bo){



        // Does nothing until onCreateView has created the adapter.
        if (mAdapter != null) {
            if (bo != null){
                mSelectedOdd = bo;
            }

            Float returns = mAdapter.getReturns();
            if (!placeBet && mSelectedOdd != null){
                returns = new Float(mAdapter.getStake() * mSelectedOdd.decimal_total);
            }
            // analytics!



            if (placeBet == false) {
                AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                Tracker mTracker = application.getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Live Odds")
                                .setAction("bet_saved")
                                .setLabel("other")
                                .setValue(0)
                                .build()
                );
            }
            else {
                // The cast drops the pence, so a stake of 12.75 is reported as 12.
                long stake = (long) mAdapter.getStake();

                AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
                Tracker mTracker = application.getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Live Odds")
                                .setAction("bet_saved")
                                .setLabel(mSelectedOdd.bookmaker.bookmaker_name)
                                .setValue(stake)
                                .build()
                );
            }

            ReviewAccaActivity activity = (ReviewAccaActivity) getActivity();
            // The third argument tells the save screen whether any odds were selected.
            activity.openSaveAccaFragment(this, mSelectedOdd, mSelectedOdd == null, returns, placeBet,mAdapter.getStake());
        }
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
    public void dataLoaded(ApiQueueService.restQueueItem rqi, RestObject ro, Boolean complete) {
        if (this.apiQueueService != null) {

            // Only the odds-comparison call carries a container; other calls just advance the
            // queue.
            if (rqi.callType.equals(ApiManager.savedCall.eGetOddsComparison)) {

                this.mBookieOddsContainer = (bookieOddsContainer) ro.decapsulate();
                mAdapter.notifyDataSetChanged();

            }

            // The spinner stops only once the queue reports the batch complete.
            if (complete) {
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }

            // Moves the queue on to its next item after this result has been handled.
            this.apiQueueService.continueRestQueuing();
        }
    }

    @Override
    public void dataLoadedWithError(ApiQueueService.restQueueItem rqi, RestObject roError) {

        // Unlike dataLoaded, this does not call continueRestQueuing.
        Toast t = Toast.makeText(getActivity(), "loaded with error", Toast.LENGTH_LONG);
        t.show();

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void dataFailed(ApiQueueService.restQueueItem rqi, String errorMessage) {
        // getContext is null once the fragment is detached, so the toast is skipped then.
        if (getContext() != null) {
            Toast t = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
            if (t != null) {
                t.show();
            }
        }
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
    public bookieOddsContainer getBookieOddsContainer(){
        return mBookieOddsContainer;
    }
}
