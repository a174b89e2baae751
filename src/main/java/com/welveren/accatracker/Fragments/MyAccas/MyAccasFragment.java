/*
 * Shows the user's saved accas in a swipe-to-refresh list, loading them through an ApiQueueService
 * and handing the decoded result to MyAccasAdapter. Each resume ends any existing queue service,
 * builds a new one and, unless the fragment is hidden, queues an eGetAccas call; pause ends the
 * service and sets it to null. Results come back through the ApiQueueServiceEvent callbacks, and
 * dataLoaded acts only while a service is set. Rows call back into didTapRow and deleteAcca, where
 * deletion removes the acca locally before queueing eDeleteAcca. EventBus posts from elsewhere
 * either navigate away or trigger a reload, between registration in onCreate and unregistration in
 * onDetach.
 */
package com.welveren.accatracker.Fragments.MyAccas;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.API.ApiQueueService;
import com.welveren.accatracker.AnalyticsApplication;
import com.welveren.accatracker.CustomViews.toolbarCartHelper;
import com.welveren.accatracker.Events.ConvertedBetSlipEvent;
import com.welveren.accatracker.Events.RemovedAccaEvent;
import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.acca;
import com.welveren.accatracker.model.accasContainer;

import de.greenrobot.event.EventBus;

public class MyAccasFragment extends Fragment
implements ApiQueueService.ApiQueueServiceEvent {
    private RecyclerView mRecyclerView;
    private MyAccasAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private View mView = null;
    /**
     * Last decoded eGetAccas result; it is null before the first load and is cleared when the
     * fragment is shown again, and the same object is passed to the adapter.
     */
    private accasContainer mAccasContainer = null;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Null while paused; reloadData and dataLoaded both check it, so nothing is queued or applied
     * until the next resume creates a new one.
     */
    private ApiQueueService apiQueueService = null;
    private MainActivity mMainActivity = null;


    /**
     * Factory method to create a new instance of this fragment.
     * The parameters are not used.
     *
     * @return A new instance of fragment MyAccasFragment.
     */
    public static MyAccasFragment newInstance(String param1, String param2) {
        MyAccasFragment fragment = new MyAccasFragment();
        Bundle args = new Bundle();
        // The bundle is empty, so getArguments is non-null for instances from here but carries
        // nothing.
        fragment.setArguments(args);
        return fragment;
    }

    public MyAccasFragment() {
        // Required empty public constructor
    }

    /**
     * Returns the current list container, or null before the first load or right after the
     * fragment is shown again.
     */
    accasContainer getAccasContainer()
    {
        return mAccasContainer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

        setHasOptionsMenu(true);
        // Registration here pairs with unregistration in onDetach, so the onEvent handlers also
        // fire while the fragment is paused.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the service set to null, dataLoaded ignores any result that arrives while the
        // fragment is paused.
        if (apiQueueService != null)
        {
            apiQueueService.endRestQueueing();
            apiQueueService = null;
        }
    }

    /**
     * Runs from onResume and from RemovedAccaEvent, so the list can be rebuilt without a lifecycle
     * change.
     */
    public void onFragmentResume()
    {
        // A service already there is ended before it is replaced, so its late results are dropped.
        if (apiQueueService != null) apiQueueService.endRestQueueing();
        apiQueueService = new ApiQueueService(getContext());
        // A hidden fragment does not load here; onHiddenChanged reloads when it is shown.
        if (apiQueueService.isProcessing() == false && !isHidden()) {
            reloadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        onFragmentResume();


        // The activity is cached once; invalidating its menu triggers onCreateOptionsMenu, which
        // sets the title through restoreActionBar.
        if (mMainActivity == null)
        {
            mMainActivity = (MainActivity) getActivity();
            if (mMainActivity!=null) {mMainActivity.invalidateOptionsMenu();};
        }

        // A screen-view hit is sent on every resume, not only the first.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        Tracker t = application.getDefaultTracker();
        t.setScreenName("Acca List View");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items left by other fragments are removed before the global menu is inflated, so entries
        // are not duplicated.
        menu.clear();
        inflater.inflate(R.menu.global, menu);
        restoreActionBar(menu);
        super.onCreateOptionsMenu(menu, inflater);

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            ActionBar actionBar = mainActivity.getSupportActionBar();
            try {
                // Any exception, such as from a null action bar, is swallowed so the menu still
                // builds without elevation.
                actionBar.setElevation((int)getResources().getDimension(R.dimen.shadow_height));
            } catch (Exception e) {}
        }
    }

    protected void restoreActionBar(Menu menu) {
        mMainActivity = (MainActivity) getActivity();
        if (mMainActivity !=null) {
            toolbarCartHelper.getInstance().initialise(mMainActivity, menu);

            ActionBar actionBar = mMainActivity.getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle("My Accas");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    // Called when a ConvertedBetSlipEvent is posted, i.e. when a bet is converted
    public void onEvent(ConvertedBetSlipEvent event){
        // The back stack is popped before drawer item 0 is selected, so the new screen does not
        // sit above stale entries.
        getFragmentManager().popBackStack();
        ((MainActivity)getActivity()).onNavigationDrawerItemSelected(0);
    }

    // Called when a RemovedAccaEvent is posted, i.e. when an acca is removed
    public void onEvent(RemovedAccaEvent event){
            // Recreates the queue service and reloads, so the list reflects the removal. A paused
            // list does this when it resumes.
            if (isResumed()) onFragmentResume();
    }

    /**
     * Queues one eGetAccas call and starts processing with this fragment as the listener; without
     * a service, as while paused, nothing happens.
     */
    public void reloadData() {
        if (apiQueueService != null) {
            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eGetAccas, null, null);
            apiQueueService.beginRestQueueing(this);
        }
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.fragment_my_accas, container, false);
        mView = v;

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned off in dataLoaded once the queue reports complete, or in
                // either error callback.
                reloadData();
            }
        });

        mRecyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // specify an adapter
        mAdapter = new MyAccasAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Reports false when there is no service, as while paused.
     */
    public boolean isLoading()
    {
        return (apiQueueService==null) ? false :  apiQueueService.isProcessing();
    }


    @Override
    public void onHiddenChanged (boolean hidden) {
        super.onHiddenChanged(hidden);
        // Clearing the container and adapter first stops the previous list from showing while the
        // new load runs.
        if (hidden == false) {
            mAccasContainer = null;
            mAdapter.setAccasContainer(null);
            mAdapter.notifyDataSetChanged();
            reloadData();
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    public void didTapRow(Integer row)
    {

        // A null container or an out-of-range row is ignored; with 3 accas, row 3 does nothing.
        if (mAccasContainer!=null && row < mAccasContainer.getAccasArray().size()) {
            MainActivity ma = (MainActivity) getActivity();
            ma.showAcca(mAccasContainer.getAccasArray().get(row));
        }
    }





    @Override
    public void dataLoaded(final ApiQueueService.restQueueItem rqi, RestObject ro, Boolean complete)
    {
        // Results are dropped when the service has been ended by onPause.
        if (apiQueueService!=null) {
            if (rqi.callType.equals(ApiManager.savedCall.eGetAccas)) {
                mAccasContainer = (accasContainer) ro.decapsulate();
                mAdapter.setAccasContainer(mAccasContainer);
                mAdapter.notifyDataSetChanged();
            } else if (rqi.callType.equals(ApiManager.savedCall.eDeleteAcca)) {
                // The acca was already removed from the local list in deleteAcca, so only a redraw
                // is needed.
                mAdapter.notifyDataSetChanged();
            }
            // Lets the service move on to the next queued call after each result.
            apiQueueService.continueRestQueuing();
            // The refresh spinner stops only when the service says the whole queue is complete.
            if (complete && mSwipeRefreshLayout!=null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void dataLoadedWithError(final ApiQueueService.restQueueItem rqi, RestObject roError)
    {
        // The toast is shown only while attached to a context.
        if (getContext() != null) {
            Toast.makeText(getActivity(), "loaded with error", Toast.LENGTH_LONG).show();
        }
        if (mSwipeRefreshLayout!=null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void dataFailed(final ApiQueueService.restQueueItem rqi, String errorMessage) {
        if (getContext() != null) {
            Toast t = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
            if (t != null) {
                t.show();
            }
        }
        if (mSwipeRefreshLayout!=null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }



    /**
     * Requires mAccasContainer to be non-null; a null array or out-of-range position only redraws
     * the list and returns without a dialog.
     */
    public void deleteAcca(final Integer position)
    {
        if (mAccasContainer.getAccasArray()==null || position >= mAccasContainer.getAccasArray().size()) {
            mAdapter.notifyDataSetChanged();
            return;
        }
        // The acca is captured now so its id can be compared and deleted after the dialog is
        // confirmed.
        final acca a = mAccasContainer.getAccasArray().get(position);
        if (a != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Delete Acca?");

            final MyAccasFragment fragment = this;
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The bound and the acca are checked again because the list may have been
                    // reloaded while the dialog was open.
                    if (position < mAccasContainer.getAccasArray().size() && mAccasContainer.getAccasArray().get(position).id.equals(a.id)) {
                        // The int cast selects remove(int index); with the Integer, remove(Object)
                        // would look for an equal element instead.
                        mAccasContainer.getAccasArray().remove((int) position);
                    }
                    // The delete call is queued with the captured id even when the local entry was
                    // already gone.
                    apiQueueService.addToWaitingQueue(ApiManager.savedCall.eDeleteAcca, a.id, null);
                    apiQueueService.beginRestQueueing(fragment);
                    dialog.dismiss();
                    // Redraws after the local removal so the row disappears before the server
                    // responds.
                    mAdapter.notifyDataSetChanged();
                }
            });

            // Set up the buttons
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling leaves both the local list and the server untouched.
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
