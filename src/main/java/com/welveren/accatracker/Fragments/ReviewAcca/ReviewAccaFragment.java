/*
 * Builds the bet slip's review list. onCreateView sorts betManager's shared bets by date and gives
 * this fragment to a ReviewAccaAdapter, and a sticky header decoration built on that adapter draws
 * the date headers. The options menu sets the host activity's action bar title and up arrow, and
 * up is handled as a back press. reloadData refreshes every row, and an observer on the adapter
 * then clears the decoration's cached headers. Continue swaps this screen for PlaceBetFragment on
 * the back stack, so back returns here.
 */
package com.welveren.accatracker.Fragments.ReviewAcca;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.welveren.accatracker.R;
import com.welveren.accatracker.ReviewAccaActivity;
import com.welveren.accatracker.model.betManager;

/**
 * The bet slip's first screen: the bets of betManager under date headers, each with a delete
 * button, and Continue to the bookmakers' odds.
 */
public class ReviewAccaFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private ReviewAccaAdapter mAdapter;

    public ReviewAccaFragment() {
    }

    public static ReviewAccaFragment newInstance() {
        ReviewAccaFragment fragment = new ReviewAccaFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called, so neither the title nor the up arrow
        // set there would appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);

        // The cast requires the host to be ReviewAccaActivity; any other host throws
        // ClassCastException here.
        ActionBar actionBar = ((ReviewAccaActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.bet_slip);
        actionBar.setDisplayHomeAsUpEnabled(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This is the up arrow enabled above. As a back press it pops to the previous slip screen,
        // and on this first screen, which is not on the back stack, it leaves the activity.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_review_acca, container, false);

        // bets of the same kick-off share one header
        betManager.getInstance().orderBetsByDate();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mAdapter = new ReviewAccaAdapter(this);
        mRecyclerView.setAdapter(mAdapter);

        // The decoration caches header views. The observer clears them in onChanged, which only
        // notifyDataSetChanged triggers, so headers follow a new bet order. Item-level calls such
        // as notifyItemRemoved go to other observer methods and leave the headers stale.
        final StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(mAdapter);
        mRecyclerView.addItemDecoration(headersDecor);
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });

        Button button = (Button) view.findViewById(R.id.button_continue);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replace destroys this fragment's view and addToBackStack lets back restore it.
                // When it is restored, onCreateView runs again and re-sorts the bets.
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, PlaceBetFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });

        return view;
    }

    /**
     * Valid only after onCreateView, since mAdapter is null before then. It redraws all rows and,
     * through the observer, the sticky headers.
     */
    public void reloadData() {
        mAdapter.notifyDataSetChanged();
    }

    public void didTapRow(Integer row) {
    }
}
