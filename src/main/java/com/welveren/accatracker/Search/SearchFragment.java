/*
 * Runs match searches through an ApiQueueService and shows the results in a SearchAdapter. The
 * service exists only between onResume and onPause: it is created on resume, and on pause its
 * queueing is ended and the field is nulled, so dataLoaded ignores any later answer. search either
 * clears the adapter for a short query or queues one eGetSearchResults call and starts the batch.
 * dataLoaded passes the decoded results, with the query they answer, to the adapter and lets the
 * queue go on. Errors and failures only show a toast, and only while an activity is attached.
 */
package com.welveren.accatracker.Search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.API.ApiQueueService;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.matchesSearchContainer;

/**
 * Lists the matches found for a query. Queries under 3 characters are not sent; the adapter then
 * asks for a longer search.
 */
public class SearchFragment extends Fragment implements ApiQueueService.ApiQueueServiceEvent {
    private RecyclerView mRecyclerView;
    private SearchAdapter mAdapter;
    /**
     * Null while paused. dataLoaded checks it so that answers arriving after onPause are dropped.
     */
    private ApiQueueService apiQueueService = null;

    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public SearchFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.search_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new SearchAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh service on every resume; this is the instance that search queues on.
        apiQueueService = new ApiQueueService(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (apiQueueService != null) {
            apiQueueService.endRestQueueing();
            apiQueueService = null;
        }
    }

    public void search(String query) {
        // For example, "ab" (2 characters) only resets the adapter to null results with that query
        // and redraws, while "abc" is sent. The sending branch needs apiQueueService, so search
        // must only be called while the fragment is resumed.
        if (query.length() < 3) {
            mAdapter.setResults(null, query);
            mAdapter.notifyDataSetChanged();
        } else {
            // The query travels as the item's param and comes back as rqi.param in dataLoaded, so
            // results are always shown with the query they answer.
            apiQueueService.addToWaitingQueue(ApiManager.savedCall.eGetSearchResults, query, null);
            apiQueueService.beginRestQueueing(this);
        }
    }

    /** Only the placeholder card comes here: a match row opens its match itself. */
    public void didTapRow(Integer position) {
    }

    @Override
    public void dataLoaded(ApiQueueService.restQueueItem rqi, RestObject ro, Boolean complete) {
        if (apiQueueService != null) {
            // The cast holds because eGetSearchResults is the only call this fragment queues.
            mAdapter.setResults((matchesSearchContainer.matchesSearchResults) ro.decapsulate(), rqi.param);
            mAdapter.notifyDataSetChanged();
            // Asks the queue to carry on with any further item, as the test's Recorder also does
            // after each load.
            apiQueueService.continueRestQueuing();
        }
    }

    @Override
    public void dataLoadedWithError(ApiQueueService.restQueueItem rqi, RestObject roError) {
        // getActivity() is null once the fragment is detached; a late error then shows nothing.
        if (getActivity() != null) {
            String s;
            if ((roError != null) && (roError.getMessage() != null)) {
                s = String.format("Loaded with error: %s", roError.getMessage());
            } else {
                s = String.format("Loaded with error");
            }
            Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void dataFailed(ApiQueueService.restQueueItem rqi, String errorMessage) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
