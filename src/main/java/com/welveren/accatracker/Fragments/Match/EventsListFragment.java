/*
 * Shows a match's event timeline in a RecyclerView page of the match pager. newInstance writes the
 * match and its substitution, goal, shootout and card lists as separate JSON strings into the
 * arguments. onCreate reads them back, rebuilds the match's event list from the four typed lists
 * and orders it. onCreateView then hands that match to MatchEventsAdapter behind the library's
 * material wrapper. setViewPager must be called for the scroll-to-top snap to reach the pager, and
 * row taps come back through didTapRow.
 */
package com.welveren.accatracker.Fragments.Match;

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
import com.github.florent37.materialviewpager.adapter.RecyclerViewMaterialAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welveren.accatracker.API.ApiQueueService;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.event_card;
import com.welveren.accatracker.model.event_goal;
import com.welveren.accatracker.model.event_penaltyshootout;
import com.welveren.accatracker.model.event_substitution;
import com.welveren.accatracker.model.match;
import com.welveren.accatracker.model.oddsTypeContainer;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class EventsListFragment extends Fragment {
    /**
     * Argument keys; newInstance writes each value and onCreate reads it back under the same name.
     */
    private static final String MATCH_ARG = "MATCH_ARG";
    private static final String SUBSTITUTIONS_ARG = "MATCH_ARG_S1";
    private static final String GOALS_ARG = "MATCH_ARG_S2";
    private static final String PENALTIES_ARG = "MATCH_ARG_S3";
    private static final String CARDS_ARG = "MATCH_ARG_S4";

    private static final String EVENTS_ARG = "EVENTS_ARG";

    private match mMatch = null;

    private View mView = null;
    private ApiQueueService apiQueueService = null;
    private oddsTypeContainer mStatsContainer = null;

    /* Events list stuff */
    MatchEventsAdapter mMatchEventsAdapter;
    /**
     * mAdapter wraps mMatchEventsAdapter, and the wrapper, not the events adapter, is what the
     * RecyclerView holds.
     */
    private RecyclerViewMaterialAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private ATMaterialViewPager mViewPager;

    /**
     * Each list is written with its own TypeToken so onCreate can read it back as the concrete
     * event subclass. setMatch only fills the instance in hand; the arguments are what a
     * re-created fragment rebuilds from.
     */
    public static EventsListFragment newInstance(match aMatch) {
        EventsListFragment fragment = new EventsListFragment();
        Bundle args = new Bundle();

        fragment.setMatch(aMatch);

        ArrayList<event_substitution> subEvents = aMatch.getListOfSubEvents();
        ArrayList<event_goal> goalEvents = aMatch.getListOfGoalEvents();
        ArrayList<event_penaltyshootout> penaltyEvents = aMatch.getListOfPenaltyEvents();
        ArrayList<event_card> cardEvents = aMatch.getListOfCardEvents();

        Type subListType = new TypeToken<ArrayList<event_substitution>>(){}.getType();
        String s = new Gson().toJson(subEvents, subListType);
        args.putString(SUBSTITUTIONS_ARG, s);

        Type goalListType = new TypeToken<ArrayList<event_goal>>(){}.getType();
        s = new Gson().toJson(goalEvents, goalListType);
        args.putString(GOALS_ARG, s);

        Type penaltyListType = new TypeToken<ArrayList<event_penaltyshootout>>(){}.getType();
        s = new Gson().toJson(penaltyEvents, penaltyListType);
        args.putString(PENALTIES_ARG, s);

        Type cardListType = new TypeToken<ArrayList<event_card>>(){}.getType();
        s = new Gson().toJson(cardEvents, cardListType);
        args.putString(CARDS_ARG, s);

        s = new Gson().toJson(aMatch);
        args.putString(MATCH_ARG, s);

        fragment.setArguments(args);


        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mMatch keeps whatever setMatch stored.
        if (getArguments() != null) {
            Type subListType = new TypeToken<ArrayList<event_substitution>>(){}.getType();
            Type goalListType = new TypeToken<ArrayList<event_goal>>(){}.getType();
            Type penaltyListType = new TypeToken<ArrayList<event_penaltyshootout>>(){}.getType();
            Type cardListType = new TypeToken<ArrayList<event_card>>(){}.getType();

            ArrayList<event_substitution> subEvents = new Gson().fromJson(getArguments().getString(SUBSTITUTIONS_ARG), subListType);
            ArrayList<event_goal> goalEvents = new Gson().fromJson(getArguments().getString(GOALS_ARG), goalListType);
            ArrayList<event_penaltyshootout> penaltyEvents = new Gson().fromJson(getArguments().getString(PENALTIES_ARG), penaltyListType);
            ArrayList<event_card> cardEvents = new Gson().fromJson(getArguments().getString(CARDS_ARG), cardListType);

            mMatch = new Gson().fromJson(getArguments().getString(MATCH_ARG), match.class);
            // Cleared so the list holds only the entries re-added below, each deserialized as its
            // own subclass; MatchEventsAdapter casts goal entries directly to event_goal and needs
            // that.
            mMatch.match_events = null;
            int i;
            for (i = 0; i < subEvents.size(); i++)
                mMatch.addEventToEventsList(subEvents.get(i));

            for (i = 0; i < goalEvents.size(); i++)
                mMatch.addEventToEventsList(goalEvents.get(i));

            for (i = 0; i < penaltyEvents.size(); i++)
                mMatch.addEventToEventsList(penaltyEvents.get(i));

            for (i = 0; i < cardEvents.size(); i++)
                mMatch.addEventToEventsList(cardEvents.get(i));

            // The list is ordered once, after all four kinds are in it.
            mMatch.orderEvents();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_stats, container, false);

        /* Now add the Events Adapter */
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.my_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Registering the list with the pager helper ties its scrolling to the header; the
        // listener only adds the snap below.
        MaterialViewPagerHelper.registerRecyclerView(getActivity(), mRecyclerView, new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //scroll the toolbar
                if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.computeVerticalScrollOffset() == 0) {
                    // Runs when scrolling stops with the list at offset 0; if setViewPager has not
                    // supplied a pager, nothing happens.
                    if (mViewPager != null)
                        mViewPager.scrollToTop(mRecyclerView);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // mMatch must be set by now: the adapter constructor reads its match_events at once and
        // inserts the marker rows.
        mMatchEventsAdapter = new MatchEventsAdapter(mMatch, this);
        mAdapter = new RecyclerViewMaterialAdapter(mMatchEventsAdapter);

        // A RecyclerView that already has an adapter keeps it, and the new events adapter is only
        // refreshed with the match's events.
        if (mRecyclerView.getAdapter() == null)
            mRecyclerView.setAdapter(mAdapter);

        else
            mMatchEventsAdapter.setEventsArray(mMatch.match_events);

        return mView;
    }

    public void setMatch(match aMatch) {
        mMatch = aMatch;
    }


    /**
     * MatchEventsAdapter.ViewHolder passes the tapped row's position here; the method returns
     * without acting.
     */
    public void didTapRow(Integer row) {
        return;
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

    /**
     * Supplies the pager that the scroll listener from onCreateView snaps to the top.
     */
    public void setViewPager(ATMaterialViewPager viewPager) {
        mViewPager = viewPager;
    }
}
