/*
 * Fills a RecyclerView with one card per search hit, or with a single placeholder card when there
 * is nothing to show. setResults stores the result set and the query. getItemViewType,
 * getItemCount and onBindViewHolder all read those two fields to choose between the placeholder
 * and match layouts. Tapping a match card asks the hosting SearchResultsActivity to open that
 * match by its id. The placeholder card passes taps on to the fragment's didTapRow instead.
 */
package com.welveren.accatracker.Search;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welveren.accatracker.R;
import com.welveren.accatracker.model.match;
import com.welveren.accatracker.model.matchesSearchContainer;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    static final int VIEWTYPE_EMPTY = 2;
    static final int VIEWTYPE_MATCH = 1;

    protected String mQuery;
    matchesSearchContainer.matchesSearchResults mResults = null;
    protected SearchFragment mFragment;

    public SearchAdapter(SearchFragment searchFragment) {
        mFragment = searchFragment;
    }


    @Override
    public int getItemViewType(int position) {

        // The placeholder layout is used when the query has fewer than three characters or there
        // are no results; otherwise every row uses the match layout.
        if ( (mQuery == null) || (mQuery.length()<3) || (mResults == null) || (mResults.results.size() == 0) )
            return VIEWTYPE_EMPTY;
        else
            return VIEWTYPE_MATCH;
    }

    @Override
    public SearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        SearchAdapter.ViewHolder vh = null;


        if (viewType == VIEWTYPE_EMPTY)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_empty, parent, false);
            vh = new SearchAdapter.ViewHolder(v);
            vh.adapter = this;
        }
        else
        {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_search, parent, false);
            vh = new SearchAdapter.ViewHolder(v);
            vh.adapter = this;

        }


        return vh;
    }

    @Override
    public void onBindViewHolder(SearchAdapter.ViewHolder holder, int position)
    {
        // With a query of three or more characters the search ran and found nothing; a shorter
        // query gets a prompt to type more. The message view is looked up by id and skipped if the
        // inflated layout lacks it.
        if ( (mResults == null) || (mResults.results == null) || (mResults.results.size() == 0)) {
            TextView msg = (TextView)holder.mCardView.findViewById(R.id.empty_message);
            if (msg != null)
            {
                if ((mQuery != null) && (mQuery.length()>=3))
                    msg.setText("No search results found");
                else
                    msg.setText("Enter a longer search");

            }
        } else {
            if (position < mResults.results.size()) {
                final match m = mResults.results.get(position)._source;

                TextView tv = (TextView) holder.mCardView.findViewById(R.id.textTitle);
                tv.setText(m.title);

                tv = (TextView) holder.mCardView.findViewById(R.id.textDate);
                tv.setText(m.getNiceDate());


                // A view keeps only one click listener, so this replaces the holder's own listener
                // from its constructor, and a tap on a match card opens the match rather than
                // calling didTapRow.
                holder.mCardView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final SearchResultsActivity ma = (SearchResultsActivity) mFragment.getActivity();
                        ma.openMainActivityWithMatch(m.match_id);

                    }
                });
            }


        }
    }

    @Override
    public int getItemCount() {
        // With no results one row is still reported, so the placeholder card can appear.
        if ( (mResults == null) || (mResults.results.size() == 0) )
            return 1;
        else
            return mResults.results.size();
    }

    @Override
    public void onDetachedFromRecyclerView (RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
    }


    /**
     * Wraps one card view. onClick reaches the fragment through the adapter field, which
     * onCreateViewHolder fills in right after construction.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public View mCardView;
        public SearchAdapter adapter;
        public ViewHolder(View v) {
            super(v);

            mCardView = v;
            v.setOnClickListener(this);
        }

        public View getView() {
            return mCardView;
        }

        @Override
        public void onClick(View view) {
            adapter.mFragment.didTapRow(getPosition());
        }
    }

    /**
     * Only stores the new values and does not notify the RecyclerView itself, so the list redraws
     * only after a notify call.
     */
    public void setResults(matchesSearchContainer.matchesSearchResults mr, String query) {
        mResults = mr;
        mQuery = query;
    }
}
