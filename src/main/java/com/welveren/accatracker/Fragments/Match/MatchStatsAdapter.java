/*
 * Shows a match's statistics in a RecyclerView, one row per entry of the statistics' ordered list,
 * or a single placeholder row when there are none. getItemViewType asks the match_statistics
 * object whether a position is possession, which gets a read-only SeekBar; other rows show both
 * teams' values on green or red backgrounds with the statistic's name. Taps go to the fragment's
 * didTapRow.
 */
package com.welveren.accatracker.Fragments.Match;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welveren.accatracker.R;
import com.welveren.accatracker.model.match_statistics;
import com.welveren.accatracker.model.score;

public class MatchStatsAdapter extends RecyclerView.Adapter<MatchStatsAdapter.ViewHolder> {



    /**
     * VIEWTYPE_EMPTY is 0, so it doubles as getItemViewType's default.
     */
    static final int VIEWTYPE_EMPTY = 0;
    static final int VIEWTYPE_POSSESSION = 1;
    static final int VIEWTYPE_STANDARD = 2;
    public StatsListFragment mFragment;
    /**
     * Read on every count, type and bind; replacing it through setMatchStatistics does not by
     * itself redraw any rows.
     */
    public match_statistics mMatchStatistics;
    public Integer mMatchID;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View mCardView;
        public MatchStatsAdapter adapter;
        public int viewType;

        /**
         * Remembers its view type so onBindViewHolder knows which widgets the card holds; adapter
         * is set by onCreateViewHolder before any click can arrive.
         */
        public ViewHolder(View v,int viewType) {
            super(v);
            mCardView = v;
            this.viewType  = viewType;
            v.setOnClickListener(this);

        }

        public View getView() {
            return this.mCardView;
        }

        /**
         * Forwards the holder's current position to the fragment.
         */
        @Override
        public void onClick(View view) {
            adapter.mFragment.didTapRow(getPosition());
        }
    }




    /**
     * With no statistics every position is VIEWTYPE_EMPTY; otherwise the statistics object decides
     * whether the position is possession.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = VIEWTYPE_EMPTY;

        if(mMatchStatistics != null && mMatchStatistics.statCount() != 0) {
            if(mMatchStatistics.positionOfOrderedStatsIsPossession(position)) {
                viewType = VIEWTYPE_POSSESSION;
            } else {
                viewType = VIEWTYPE_STANDARD;
            }

        }
        return viewType;
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public MatchStatsAdapter(match_statistics ms, StatsListFragment statsFragment,Integer matchID) {
        mFragment = statsFragment;
        mMatchStatistics = ms;
        mMatchID = matchID;
    }

    public void setMatchStatistics(match_statistics ms) {
        this.mMatchStatistics = ms;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = null;
        ViewHolder vh = null;
        if(viewType == VIEWTYPE_EMPTY) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_empty, parent, false);
            vh = new ViewHolder(v,VIEWTYPE_EMPTY);
        } else if(viewType == VIEWTYPE_POSSESSION) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_stats_possession, parent, false);
            vh = new ViewHolder(v,VIEWTYPE_POSSESSION);
        } else if(viewType == VIEWTYPE_STANDARD) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_stats, parent, false);
            vh = new ViewHolder(v,VIEWTYPE_STANDARD);
        }


        vh.adapter = this;


        return vh;
    }




    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        if(mMatchStatistics != null && mMatchStatistics.statCount() != 0) {



            // Fetches the ordered statistics on every bind and takes this position's entry; both
            // layouts show the two teams' values as text.
            score s = mMatchStatistics.getOrderedStats(false).get(position);
            TextView tvlh = (TextView)holder.getView().findViewById(R.id.score_lh);
            TextView tvrh = (TextView)holder.getView().findViewById(R.id.score_rh);

            tvlh.setText(s.team_a.toString());
            tvrh.setText(s.team_b.toString());

            if(holder.viewType == VIEWTYPE_POSSESSION) {
                SeekBar sb = (SeekBar)holder.getView().findViewById(R.id.seek_bar);
                // team_a's value becomes the bar's progress, and disabling the bar keeps it
                // display-only so it cannot be dragged.
                sb.setProgress(s.team_a);
                sb.setEnabled(false);
            } else if (holder.viewType == VIEWTYPE_STANDARD) {
                TextView tvName = (TextView)holder.getView().findViewById(R.id.stat_name);
                ImageView ivlh = (ImageView)holder.getView().findViewById(R.id.score_lh_bg);
                ImageView ivrh = (ImageView)holder.getView().findViewById(R.id.score_rh_bg);

                // The higher side is green and the lower red, and a tie makes both green; e.g. 5
                // against 3 gives a green left and a red right.
                if(s.team_a > s.team_b) {
                    ivlh.setImageResource(R.drawable.numberbg_green);
                    ivrh.setImageResource(R.drawable.numberbg_red);
                } else if(s.team_a < s.team_b) {
                    ivlh.setImageResource(R.drawable.numberbg_red);
                    ivrh.setImageResource(R.drawable.numberbg_green);
                } else {
                    ivlh.setImageResource(R.drawable.numberbg_green);
                    ivrh.setImageResource(R.drawable.numberbg_green);
                }



                // The label is looked up from the statistic's order value rather than its row
                // position.
                tvName.setText(mMatchStatistics.getNameFromOrder(s.order));
            }

        } else {
            TextView msg = (TextView) holder.mCardView.findViewById(R.id.empty_message);
            if(msg != null) {
                msg.setText("No Stats available");
            }
        }

    }



    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // statCount rows, or one placeholder row when the statistics are missing or empty.
        return mMatchStatistics != null && mMatchStatistics.statCount() != 0 ? mMatchStatistics.statCount() : 1;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }




}
