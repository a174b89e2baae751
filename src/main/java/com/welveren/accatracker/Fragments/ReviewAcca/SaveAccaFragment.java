/*
 * Lets the user name and save the accumulator held in betManager, then closes the screen.
 * newInstance stores the odds, flags, returns and stake in the arguments, and onCreate reads them
 * back. onCreateView wires the one-card SaveAccaAdapter and the save button. onResume creates an
 * ApiQueueService and onPause ends it. saveAcca either queues a delete of an existing basket,
 * whose result arrives in dataLoaded and calls saveAcca again, or posts a new acca with a Retrofit
 * callback that reports through dataLoaded, dataLoadedWithError or dataFailed. A successful save
 * clears the bets, posts a BetManagerEvent and finishes the activity, with a betslip link when
 * placing a bet.
 */
package com.welveren.accatracker.Fragments.ReviewAcca;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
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
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.API.ApiQueueService;
import com.welveren.accatracker.AnalyticsApplication;
import com.welveren.accatracker.Events.BetManagerEvent;
import com.welveren.accatracker.R;
import com.welveren.accatracker.ReviewAccaActivity;
import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.acca;
import com.welveren.accatracker.model.betManager;
import com.welveren.accatracker.model.bookieOdds;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SaveAccaFragment  extends Fragment implements ApiQueueService.ApiQueueServiceEvent {

    /**
     * Set in onCreateView and used by enableSaveButton to find the save button, so the button can
     * only be toggled after the view exists.
     */
    private View mView = null;
    /**
     * Non-null only between onResume and onPause, and dataLoaded uses null to tell that a queue
     * callback arrived after the fragment paused.
     */
    private ApiQueueService apiQueueService = null;
    private float mReturns = 0.0f, mStake = 0.0f;
    private bookieOdds mBookieOdds;
    /**
     * mNoBookie chooses which post endpoint saveAcca calls. mPlaceBet sets the button label and
     * decides whether finishing passes a betslip link.
     */
    private boolean mNoBookie, mPlaceBet;

    private RecyclerView mRecyclerView;
    private SaveAccaAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private static final String BOOKIE_ODDS_ARG = "BOOKIE_ODDS_ARG";
    private static final String NO_BOOKIE_ARG = "NO_BOOKIE_ARG";
    private static final String RETURNS_ARG = "RETURNS_ARG";
    private static final String PLACE_BET_ARG = "PLACE_BET_ARG";
    private static final String STAKE_ARG = "STAKE_ARG";

    /**
     * The values are kept in the arguments, the odds as JSON, so they survive when the fragment is
     * recreated. onCreate reads them back into the fields.
     */
    public static SaveAccaFragment newInstance(bookieOdds theOdd, boolean noBookie, float returns, boolean placeBet, float stake) {
        SaveAccaFragment fragment = new SaveAccaFragment();
        Bundle args = new Bundle();
        args.putString(BOOKIE_ODDS_ARG, new Gson().toJson(theOdd));
        args.putBoolean(NO_BOOKIE_ARG, noBookie);
        args.putFloat(RETURNS_ARG, returns);
        args.putBoolean(PLACE_BET_ARG, placeBet);
        args.putFloat(STAKE_ARG, stake);
        fragment.setArguments(args);
        return fragment;
    }

    public SaveAccaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Turns the JSON written by newInstance back into a bookieOdds instance.
            mBookieOdds = new Gson().fromJson(getArguments().getString(BOOKIE_ODDS_ARG), bookieOdds.class);
            mNoBookie = getArguments().getBoolean(NO_BOOKIE_ARG);
            mReturns = getArguments().getFloat(RETURNS_ARG);
            mPlaceBet = getArguments().getBoolean(PLACE_BET_ARG);
            mStake = getArguments().getFloat(STAKE_ARG);
        }
        // Without this the menu callbacks below, including the up-button handling, are not called
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh queue service is made on each resume, and it pairs with the teardown in onPause.
        apiQueueService = new ApiQueueService(this.getContext());
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();

        // Sends a screen-view hit on every resume, not only on the first display.
        Tracker tracker = application.getDefaultTracker();
        tracker.setScreenName("Save Acca View");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public void onPause() {
        super.onPause();

        if (apiQueueService != null)
        {
            // Stops queued calls and clears the field, so that late queue callbacks are dropped by
            // the check in dataLoaded.
            apiQueueService.endRestQueueing();
            apiQueueService = null;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_save_acca, container, false);
        mView = v;

        mRecyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());


        // specify an adapter
        mAdapter = new SaveAccaAdapter(this, mBookieOdds, mReturns);
        mRecyclerView.setAdapter(mAdapter);

        Button button = (Button) mView.findViewById(R.id.button_save);

        if (mPlaceBet) {
            button.setText("Save Acca and Place Bet");
        }
        else {
            button.setText("Save Acca");
        }
        // Captured so the anonymous click listener can call saveAcca on this fragment.
        final SaveAccaFragment fragment = this;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.saveAcca();
            }
        });




        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        ReviewAccaActivity activity = (ReviewAccaActivity) getActivity();
        inflater.inflate(R.menu.main, menu);
        // The action bar is set up each time the options menu is created.
        restoreActionBar();
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void restoreActionBar() {

        // The cast requires the host activity to be a ReviewAccaActivity.
        ReviewAccaActivity activity = (ReviewAccaActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("Place Bet");
        {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            activity.getSupportActionBar().setDisplayUseLogoEnabled(false);
            activity.getSupportActionBar().setHomeButtonEnabled(true);

        }
    }

    // the home/up button goes back, anything else is passed on
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didSomething = false;

        if (item.getItemId() == android.R.id.home)
        {
            getActivity().onBackPressed();
            didSomething = true;
        }

        if (!didSomething)
        {
            // Items other than home are left to the default handling, and its result is returned.
            didSomething = super.onOptionsItemSelected(item);
        }
        return didSomething;
    }

    public void didTapRow(Integer row)
    {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
        // Queue callbacks arriving after onPause find no queue service and are ignored. The post's
        // own result still counts while the activity is there, so a save the server made is not
        // left to be repeated.
        if (apiQueueService != null || (rqi == null && getActivity() != null)) {
            // A null queue item marks the direct post result from saveAcca's callback, while
            // queued calls pass their item.
            if (rqi == null) {
                //its a post acca complete - toast success
                String s = mAdapter.getAccaName() + " saved successfully!";
                Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();

                //bet manager needs clearing out
                betManager.getInstance().removeAllBets();

                if (complete) {
                    // The save callback passes complete as true, so a successful post reaches this
                    // branch and returns before the queue continuation below.
                    acca accaReturned = ((acca) ro.decapsulate());

                    BetManagerEvent bme = new BetManagerEvent();
                    bme.mBetAdded = false;
                    // mBetAdded false tells subscribers that the bets were removed rather than
                    // added.
                    EventBus.getDefault().post(bme);

                    if (mPlaceBet)
                    {
                        //open the acca's link to betslip
                        ReviewAccaActivity raa = (ReviewAccaActivity)getActivity();
                        // The id of the acca returned by the server builds the betslip path that
                        // is passed to the activity's finish overload.
                        String sURL = String.format("%s/l/betslip/%s",
                                "http://v4.tracker.example",
                                accaReturned.id);
                        raa.finish(sURL);
                        return;
                    }
                    else
                    {
                        //just finish
                        getActivity().finish();
                        return;
                    }
                }
            }
            else {
                //its a delete acca call -- save again
                if (rqi.callType.equals(ApiManager.savedCall.eDeleteAcca)) {
                    // Clearing the basket ID makes the repeated saveAcca skip the delete and post
                    // a new acca, so the delete-then-save cycle happens once.
                    betManager.getInstance().setBasketName("");
                    betManager.getInstance().setBasketID("");
                    //do it all over again
                    saveAcca();
                }
            }
            // After a handled queue result, the queue moves on to its next item.
            apiQueueService.continueRestQueuing();
        }

    }

    @Override
    public void dataLoadedWithError(ApiQueueService.restQueueItem rqi, RestObject roError) {

        // The toast is shown only while attached, but the button is re-enabled in any case so the
        // user can retry.
        if (getContext() != null)
            Toast.makeText(getContext(), "loaded with error", Toast.LENGTH_LONG).show();

        enableSaveButton(true);
    }

    @Override
    public void dataFailed(ApiQueueService.restQueueItem rqi, String errorMessage) {
        // Network failures reach here with a readable message built in saveAcca's failure
        // callback.
        if (getContext() != null) {
            Toast t = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG);
            if (t != null) {
                t.show();
            }
        }
        enableSaveButton(true);
    }

    private void enableSaveButton(boolean enabled)
    {
        // A disabled button is shown at half opacity. This needs mView from onCreateView.
        Button button = (Button) mView.findViewById(R.id.button_save);
        button.setEnabled(enabled);
        if (enabled)
        {
            button.setAlpha(1.0f);
        }
        else
        {
            button.setAlpha(0.5f);
        }
    }

    boolean validateName()
    {
        boolean isValid = false;
        //if name is too short, show alert, return false
        //otherwise, return true

        if ((mAdapter.getAccaName() != null) && (mAdapter.getAccaName().length() >= 3))
        {
            isValid = true;
        }
        else
        {
            //alert
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle("Please enter a longer Acca name");
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

        }

        return isValid;
    }


    protected void saveAcca() {
        // Disabled first so that repeated taps cannot start a second save. A failed validation
        // re-enables it at once, and otherwise the API callbacks do.
        enableSaveButton(false);

        if (!validateName())
        {
            enableSaveButton(true);
            return;
        }

        // An existing basket ID means the saved acca is deleted first and then posted anew.
        if (betManager.getInstance().getBasketID() != null && betManager.getInstance().getBasketID().length() > 0)
        {
            String sID = betManager.getInstance().getBasketID();
            //make the delete call -this will call back here - then its gone

            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eDeleteAcca, sID, null);
            // This fragment is the queue listener, so the delete result comes back to dataLoaded,
            // which clears the basket and calls this method again. It needs the queue service that
            // onResume creates.
            apiQueueService.beginRestQueueing(this);
            return;
        }

        acca anAcca = new acca();

        anAcca.name = mAdapter.getAccaName();
        // String concatenation gives the float's text form, so 5f becomes "5.0". The returns are
        // written to currency_value the same way.
        anAcca.stake_value = mStake + "";
        anAcca.currency_value = new Float(mReturns).toString();
        // Bookmaker fields come from mBookieOdds, so this path needs the odds given to
        // newInstance.
        anAcca.bookmaker_id = mBookieOdds.bookmaker.bookmaker_id;
        anAcca.bookmaker_name = mBookieOdds.bookmaker.bookmaker_name;
        anAcca.status = "tbc";
        //betsIn - straight from betmanager, but assign the selected odd for each
        anAcca.betsIn = betManager.getInstance().getBets();

        // Uses a single space when no PUSH_TOKEN preference is stored.
        anAcca.push_token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("PUSH_TOKEN", " ");

        // Bets and bookmaker odds are paired by index, so bet i takes the id of odds entry i. The
        // odds list must follow bet order and be at least as long as the bet list.
        for (int i = 0; i < anAcca.betsIn.size(); i++)
        {
            anAcca.betsIn.get(i).odd.id = mBookieOdds.odds.get(i).id;
        }

        HashMap<String, Object> hm = anAcca.getAccaHashMap();

        //call to save acca
        Callback<acca> callback = new Callback<acca>() {
            @Override
            public void success(acca ro, Response response) {
                enableSaveButton(true);
                // Both the HTTP code and the API code must equal their OK constants, and any other
                // combination is reported as an error result.
                if (ro.getHttp_code().equals(ApiManager.kHTTP_OK) && ro.getCode().equals(ApiManager.kAPI_CODE_OK))
                    dataLoaded(null, ro, true);
                else
                    dataLoadedWithError(null, ro);
            }

            @Override
            public void failure(RetrofitError error) {
                enableSaveButton(true);
                String errorMessage = "A problem occurred ";
                String savedCallName = "post acca ";
                // The message depends on the failure kind, so an HTTP 500 gives "A problem
                // occurred - the server returned an error (500)".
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
        };

        // mNoBookie picks the endpoint. Both endpoints get the same map and callback, and the post
        // goes through the API manager directly rather than through the waiting queue.
        if (mNoBookie) {
            apiQueueService.getAPIManager().postAccaNoBookmakers(hm, callback);
        }
        else {
            apiQueueService.getAPIManager().postAcca(hm, callback);
        }
    }

}
