/*
 * Shows one saved acca as a list of its bets and keeps it in step with the server. On each resume
 * the fragment makes a fresh ApiQueueService, and reloadData queues an eGetAccas call for
 * mAcca.id. Results come back through dataLoaded, dataLoadedWithError or dataFailed, which update
 * the adapter and stop the swipe refresh spinner. onPause ends queueing and drops the service, so
 * reloadData does nothing until the next resume. Saving posts the acca directly through the API
 * manager and then queues a delete of the old id. The edit menu action copies the bets into the
 * shared betManager as a betslip.
 */
package com.welveren.accatracker.Fragments.MyAccas;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.welveren.accatracker.Events.BetManagerEvent;
import com.welveren.accatracker.Events.ConvertedBetSlipEvent;
import com.welveren.accatracker.Events.PN_ShowMatchEvent;
import com.welveren.accatracker.Events.RemovedAccaEvent;
import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.acca;
import com.welveren.accatracker.model.acca_detail;
import com.welveren.accatracker.model.betManager;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A simple {@link Fragment} subclass.
 */
public class AccaFragment extends Fragment implements ApiQueueService.ApiQueueServiceEvent {
    /**
     * Root view inflated in onCreateView; the recycler view is looked up from it.
     */
    private View mView;

    /**
     * The acca on screen, set by newInstance rather than read from the arguments; each eGetAccas
     * result replaces it, and a successful post changes its id.
     */
    protected acca mAcca;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private AccaAdapter mAdapter;


    /**
     * Created in onResume and ended and nulled in onPause; the null checks in reloadData and
     * dataLoaded depend on this.
     */
    private ApiQueueService apiQueueService;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The acca is handed over through a field, and the arguments Bundle is left empty.
     */
    public static AccaFragment newInstance(acca a) {
        AccaFragment fragment = new AccaFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        fragment.mAcca = a;

        return fragment;
    }
    public AccaFragment() {
        mView = null;
        apiQueueService = null;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }

        // Needed for onCreateOptionsMenu to be called, which adds the edit action that turns the
        // acca into a betslip.
        setHasOptionsMenu(true);

    }
    @Override
    public void onPause() {
        super.onPause();
        // Stops the queue before dropping it; a result that arrives later finds the field null,
        // and dataLoaded then skips all of its work.
        if(apiQueueService != null) {
            apiQueueService.endRestQueueing();
            apiQueueService = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new service is made on every resume, and the reload runs only when that service
        // reports it is not already processing.
        apiQueueService = new ApiQueueService(getContext());

        if(!apiQueueService.isProcessing()){
            reloadData();
        }

        // [START screen_view_hit]
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        // Casts the application to AnalyticsApplication to get its tracker, then sends one screen
        // view hit each time the screen resumes.
        Tracker t = application.getDefaultTracker();
        t.setScreenName("Acca Detail View");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // [END screen_view_hit]
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MainActivity mainActivity = (MainActivity) getActivity();
        // The menu is cleared before inflating so it holds only this screen's items plus what
        // toolbarCartHelper adds.
        menu.clear();
        inflater.inflate(R.menu.acca, menu);
        this.restoreActionBar();

        toolbarCartHelper.getInstance().initialise(mainActivity, menu);
        final ActionBar actionBar = mainActivity.getSupportActionBar();

        // Any exception is swallowed here, for example from a null action bar, so creating the
        // menu still completes.
        try {
            actionBar.setElevation(0);
        }catch(Exception e){

        }

        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * Does nothing when the fragment has no activity; otherwise it sets the fixed title.
     */
    public void restoreActionBar() {
        MainActivity ma = (MainActivity) getActivity();
        if(ma != null) {
            ActionBar actionBar = ma.getSupportActionBar();

            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle("Acca Detail");
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The edit action does not edit in place; it opens the confirmation dialog that replaces
        // the betslip.
        if (item.getItemId() == R.id.action_edit) {
            turnAccaIntoBetSlip();
            result=true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Needs a live service and an acca with an id; it queues one eGetAccas call and starts the
     * queue with this fragment as listener, so the result arrives in dataLoaded.
     */
    public void reloadData(){
        if(apiQueueService != null && mAcca!= null && mAcca.id!= null) {
            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eGetAccas, mAcca.id, null);
            apiQueueService.beginRestQueueing(this);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_my_accas, container, false);
        mView = v;

        // Pull to refresh reuses reloadData; the spinner is cleared only in the result callbacks.
        mSwipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        reloadData();
                    }
                }
        );
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.my_recycler_view);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

       mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // specify an adapter
        mAdapter = new AccaAdapter(this);
        // The adapter starts with the acca from newInstance; dataLoaded swaps in the server copy
        // later.
        mAdapter.setAcca(mAcca);
        mRecyclerView.setAdapter(mAdapter);

        final StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(mAdapter);
        mRecyclerView.addItemDecoration(headersDecor);

        // Only onChanged is handled, so only notifyDataSetChanged, as called from dataLoaded,
        // makes the sticky headers be rebuilt.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });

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

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads each time the fragment is shown again after being hidden.
        if (!hidden) {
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

    }

    /**
     * The row is one ahead of the bet index, so row 0 never maps to a bet; for example row 3 opens
     * bets.get(2). Rows outside the list and bets without a match are ignored, and the event
     * carries only the match id.
     */
    public void didTapRow(Integer row){
        if(mAcca !=null && mAcca.bets !=null){
            Integer actualRow = row - 1;
            if(mAcca.bets.size() > actualRow && actualRow >= 0) {
                if (mAcca.bets.get(actualRow).match != null) {
                    PN_ShowMatchEvent pne = new PN_ShowMatchEvent();
                    pne.mMatch = null;
                    pne.mMatchID  = this.mAcca.bets.get(actualRow).match.match_id;
                    EventBus.getDefault().post(pne);

                }
            }
        }
    }

    /**
     * Saving is a re-post followed by a delete of the old copy, which dataLoaded queues only once
     * the post has stored the new one, so a failed post loses nothing. With no bets left the acca
     * is only deleted, and the eDeleteAcca result in dataLoaded closes this screen.
     */
    public void saveAcca(){
        if(mAcca.bets.size() == 0) {
            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eDeleteAcca, mAcca.id, null);
            apiQueueService.beginRestQueueing(this);
        } else {
            saveAccaAPI();
        }
    }

    /**
     * Bypasses the queue and calls postAcca directly; both outcomes reuse the queue callbacks with
     * a null queue item to mark a post.
     */
    protected void saveAccaAPI(){
        mAcca.createBetsInFromAccaDetail();

        // A null or empty push token is replaced by a fixed placeholder, so the posted map always
        // carries a non-empty token.
        if(mAcca.push_token==null || mAcca.push_token.length()==0){
            mAcca.push_token = "no push token...";
        }

        HashMap<String, Object> hm = mAcca.getAccaHashMap();

        apiQueueService.getAPIManager().postAcca(hm, new Callback< acca >() {
            @Override
            public void success(acca ro, Response response) {
                // Success needs both the HTTP code and the API code to be OK; any other pair goes
                // to the error toast.
                if (ro.getHttp_code().equals(ApiManager.kHTTP_OK) && ro.getCode().equals(ApiManager.kAPI_CODE_OK)) {
                    dataLoaded(null, ro, true);

                } else {
                    dataLoadedWithError(null, ro);
                }
            }
            @Override
            public void failure(RetrofitError error) {
                // The message depends on the failure kind; for example an HTTP 500 gives "A
                // problem occurred - the server returned an error (500)", while network and
                // unknown kinds replace the text entirely.
                String errorMessage = "A problem occurred ";
                String savedCallName = "post acca ";

                if (error.getKind() == RetrofitError.Kind.CONVERSION) {
                    errorMessage += "- data conversion error: ";
                    errorMessage += savedCallName;
                } else if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    errorMessage = "Could not connect to server, please check your connection";
                } else if (error.getKind() == RetrofitError.Kind.HTTP) {
                    errorMessage += "- the server returned an error (";
                    Integer i = error.getResponse().getStatus();
                    errorMessage += i.toString();
                    errorMessage += ")";
                } else {
                    errorMessage = "Could not connect to server, please try again later";
                }

                dataFailed(null, errorMessage);
            }
        });
    }


    /**
     * Handles both queue results, where rqi is set, and the direct post result, where rqi is null.
     * It ignores everything once onPause has dropped the service.
     */
    @Override
    public void dataLoaded(ApiQueueService.restQueueItem rqi, RestObject ro, Boolean complete) {
        if(apiQueueService != null) {

            if(rqi == null){
                // Result of posting the acca
                acca feedbackAcca = (acca)ro.decapsulate();

                // The new copy is stored, so the old one is deleted by the queue call below.
                apiQueueService.addToWaitingQueue(ApiManager.savedCall.eDeleteAcca, mAcca.id, null);

                // The delete above was queued with the old id before this line swaps in the new
                // one, so the new copy is not the one removed.
                mAcca.id = feedbackAcca.id;

                if(mAcca.id.contains("?device=android")){
                    // An extra "?device=android" may be appended to the id, remove it
                    mAcca.id = mAcca.id.replace("?device=android", "");
                }
                mAdapter.notifyDataSetChanged();

            }else {
                // The server copy replaces the local acca and is handed to the adapter before the
                // redraw.
                if (rqi.callType.equals(ApiManager.savedCall.eGetAccas)) {
                    mAcca = (acca) ro.decapsulate();
                    mAdapter.setAcca(mAcca);
                    mAdapter.notifyDataSetChanged();
                } else if (rqi.callType.equals(ApiManager.savedCall.eDeleteAcca)) {
                    // With no bets left, the acca stays deleted. Listeners are told, and this
                    // screen is popped from the back stack. Otherwise this was the old copy of a
                    // re-posted acca.
                    if(mAcca.bets.size() ==0) {
                        EventBus.getDefault().post(new RemovedAccaEvent());
                        FragmentManager fm = getFragmentManager();
                        fm.popBackStack();
                    }

                }
            }


            // Called after every handled result so the queue can go on to its next item, such as a
            // delete queued just above.
            apiQueueService.continueRestQueuing();

            // The spinner stops only when the caller marks the load complete.
            if(complete) {
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }
    }

    @Override
    public void dataLoadedWithError(ApiQueueService.restQueueItem rqi, RestObject roError) {
        // The context is null once the fragment is detached, and then no toast is shown; the
        // spinner is cleared either way.
        if(getContext() != null){
            Toast t = Toast.makeText(getContext(), "loaded with error", Toast.LENGTH_LONG);
            t.show();
        }

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }


    @Override
    public void dataFailed(ApiQueueService.restQueueItem rqi, String errorMessage){


        // Shows the message built by the failure handler, such as the one from saveAccaAPI.
        if(getContext() != null){
            Toast t = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
            if(t != null) {
                t.show();
            }
        }
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * On confirm, the betManager is cleared first. Each bet is then added with its odds selection,
     * match and display name, and the basket takes this acca's name and id. A BetManagerEvent with
     * mBetAdded set is posted, followed by ConvertedBetSlipEvent. Cancel only closes the dialog.
     */
    void turnAccaIntoBetSlip(){
        AlertDialog.Builder builder = new AlertDialog.Builder(AccaFragment.this.getActivity());
        builder.setTitle("Replace Betslip");
        builder.setMessage("This acca will be converted to a betslip, replacing your existing bets, do you wish to continue?");

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                betManager.getInstance().removeAllBets();

                // create a load of bets
                if(AccaFragment.this.mAcca != null && AccaFragment.this.mAcca.bets != null){
                    for(int i=0; i<AccaFragment.this.mAcca.bets.size(); i++){
                        acca_detail ad = AccaFragment.this.mAcca.bets.get(i);
                        betManager.getInstance().addBet(ad.odds_selection, ad.match, ad.odds_selection.display_name);
                    }

                    betManager.getInstance().setBasketName(AccaFragment.this.mAcca.name);
                    betManager.getInstance().setBasketID(AccaFragment.this.mAcca.id);

                    BetManagerEvent bme = new BetManagerEvent();
                    bme.mBetAdded = true;
                    EventBus.getDefault().post(bme);

                    dialog.dismiss();

                    EventBus.getDefault().post(new ConvertedBetSlipEvent());
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
