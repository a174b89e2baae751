/*
 * RecyclerView adapter with sticky headers that lists matches grouped under competition headers,
 * or a single placeholder card when there is no data. Each match card shows team names, a live or
 * finished score panel or a fixture panel, and an add or remove bet icon backed by the betManager
 * singleton. Row taps go to the fragment's didTapRow, and adding a bet goes through its quick bet
 * dialog. Header ids are competition ids, so neighbouring matches with the same id share a header
 * showing area, competition and a flag drawable found by name. swapArray only replaces the data
 * reference; nothing in it notifies the RecyclerView.
 */
package com.welveren.accatracker.Fragments.Matches;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welveren.accatracker.Events.BetManagerEvent;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.betManager;
import com.welveren.accatracker.model.match;
import com.welveren.accatracker.model.matchesContainer;
import com.welveren.accatracker.model.score;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import de.greenrobot.event.EventBus;

public class MatchesAdapter extends RecyclerView.Adapter<MatchesAdapter.ViewHolder> implements StickyRecyclerHeadersAdapter {

    private matchesContainer mDataset;
    public MatchesListFragment mFragment;
    private int lastPosition = -1;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View mMatchCardView;
        /**
         * Set right after construction in both holder factories; onClick needs it to reach the
         * fragment.
         */
        public MatchesAdapter adapter;

        public ViewHolder(View v) {
            super(v);
            mMatchCardView = v;
            v.setOnClickListener(this);
        }

        public View getView() {
            return mMatchCardView;
        }

        @Override
        public void onClick(View view) {
            // The placeholder row and header holders register the same listener, so they also
            // report their position.
            adapter.mFragment.didTapRow(getPosition());
        }
    }
    static final int VIEWTYPE_MATCH = 1;
    static final int VIEWTYPE_EMPTY = 2;

    public MatchesAdapter(matchesContainer myDataset, MatchesListFragment matchesFragment) {
        this.mFragment = matchesFragment;
        mDataset = myDataset;
    }

    public void swapArray(matchesContainer data) {
        mDataset = data;
    }

    @Override
    public int getItemViewType(int position) {
        // A null or empty container switches every position to the placeholder card; getItemCount
        // supplies that single row.
        if ((mDataset == null) || (mDataset.getMatchCount() == 0)) {
            return VIEWTYPE_EMPTY;
        } else {
            return VIEWTYPE_MATCH;
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MatchesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh = null;

        if (viewType == VIEWTYPE_EMPTY) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_empty, parent, false);

            vh = new ViewHolder(v);
            vh.adapter = this;
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_match, parent, false);

            vh = new ViewHolder(v);
            vh.adapter = this;
        }
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        if ((mDataset == null) || (mDataset.getMatchCount() == 0)) {
            TextView msg = (TextView)holder.mMatchCardView.findViewById(R.id.empty_message);
            if (msg != null) msg.setText("No live matches available");
            return;
        }

        final match m = mDataset.getMatch(position);
        if (m != null) {
            TextView tvHome = (TextView) holder.mMatchCardView.findViewById(R.id.teamname_home);
            TextView tvAway = (TextView) holder.mMatchCardView.findViewById(R.id.teamname_away);

            tvHome.setText(m.team_a.name);
            tvAway.setText(m.team_b.name);

            // "Playing" and "Played" show the score panel; every other status shows the fixture
            // panel.
            if (m.status.equals("Playing") || m.status.equals("Played")) {
                setupViewForPlaying(holder, m);
            } else {
                setupViewForFixture(holder, m);
            }

            final ImageView iv = (ImageView) holder.mMatchCardView.findViewById(R.id.add_bet);
            // The icon is shown only for matches with odds that are still open; its image reflects
            // whether betManager already holds a bet for the match.
            if ((m.has_odds == true) &&
                    (!m.status.equals("Played")) &&
                    (!m.status.equals("Cancelled")) &&
                    (!m.status.equals("Suspended")) &&
                    (!m.status.equals("Postponed"))) {
                iv.setVisibility(View.VISIBLE);

                if (betManager.getInstance().matchHasBet(m)) {
                    iv.setImageResource(R.drawable.remove);
                } else {
                    iv.setImageResource(R.drawable.add);
                }

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Bet state is re-checked at tap time; removal posts a BetManagerEvent
                        // with mBetAdded false and redraws just this row.
                        if (betManager.getInstance().matchHasBet(m)) {
                            betManager.getInstance().removeBetForMatch(m);

                            BetManagerEvent bme = new BetManagerEvent();
                            bme.mBetAdded = false;
                            EventBus.getDefault().post(bme);

                            notifyItemChanged(position);

                        } else {
                            mFragment.prepareQuickBetDialog(m);
                        }
                    }
                });

            } else {
                iv.setVisibility(View.INVISIBLE);
            }

        }

    }

    private void setupViewForPlaying(ViewHolder holder, match m) {
        View playingLH = holder.mMatchCardView.findViewById(R.id.lh_playing_info);
        playingLH.setVisibility(View.VISIBLE);
        holder.mMatchCardView.findViewById(R.id.lh_fixure_info).setVisibility(View.INVISIBLE);

        playingLH.setBackgroundColor(mFragment.getResources().getColor(R.color.ColorMatchesLHInfo));
        TextView fixtureStatus = (TextView) holder.mMatchCardView.findViewById(R.id.fixture_status);

        score et = m.match_info.extra_time;
        score ft = m.match_info.full_time;

        // True only when both extra-time scores are nonzero and at least the full-time ones, e.g.
        // full time 1-1 and extra time 2-1; extra time 2-0 does not count.
        boolean extraTimeOccurred = false;
        if ((et != null) && (ft != null)) {
            if ((et.team_a >= ft.team_a) && (et.team_b >= ft.team_b) && ((et.team_a != 0) && (et.team_b != 0))) {
                extraTimeOccurred = true;
            }
        }
        if (m.status.equals("Playing")) {
            playingLH.setBackgroundColor(mFragment.getResources().getColor(R.color.ColorMatchesLHGreen));
            if (m.match_info.period.equals("HT")) {
                fixtureStatus.setText("HT");
            } else {
                // Stoppage time shows as "90+3"; otherwise the minute shows with an apostrophe,
                // e.g. "67'".
                if (m.match_info.minute_extra > 0) {
                    String s = m.match_info.minute.toString() + "+";
                    s += m.match_info.minute_extra.toString();
                    fixtureStatus.setText(s);
                } else {
                    String s = m.match_info.minute.toString() + "'";
                    fixtureStatus.setText(s);
                }
            }
        } else {
            // A finished match with an extra-time score or play past the 90th minute is labelled
            // AET; otherwise it is FT.
            if (extraTimeOccurred || (m.match_info.minute > 90)) {
                fixtureStatus.setText("AET");
            } else {
                fixtureStatus.setText("FT");
            }
        }

        TextView scoreHome = (TextView) holder.mMatchCardView.findViewById(R.id.fixture_score_home);
        TextView scoreAway = (TextView) holder.mMatchCardView.findViewById(R.id.fixture_score_away);

        // With no full-time score yet the score fields are blank.
        if (extraTimeOccurred) {
            scoreHome.setText(et.team_a.toString());
            scoreAway.setText(et.team_b.toString());
        } else {
            scoreHome.setText(ft == null ? "" : ft.team_a.toString());
            scoreAway.setText(ft == null ? "" : ft.team_b.toString());
        }
    }

    private void setupViewForFixture(ViewHolder holder, match m) {
        holder.mMatchCardView.findViewById(R.id.lh_playing_info).setVisibility(View.INVISIBLE);

        View fixtureLH = holder.mMatchCardView.findViewById(R.id.lh_fixure_info);
        fixtureLH.setVisibility(View.VISIBLE);

        fixtureLH.setBackgroundColor(mFragment.getResources().getColor(R.color.ColorMatchesLHInfo));

        TextView tvTime = (TextView) holder.mMatchCardView.findViewById(R.id.fixture_time);
        if (m.status.equals("Fixture")) {
            // Keeps at most the first five characters, e.g. "15:00:00" becomes "15:00".
            if (m.time_london.length() > 5)
                tvTime.setText(m.time_london.substring(0, 5));
            else
                tvTime.setText(m.time_london);
        } else if (m.status.equals("Cancelled")) {
            fixtureLH.setBackgroundColor(mFragment.getResources().getColor(R.color.ColorMatchesLHRed));
            tvTime.setText("X");
        } else if (m.status.equals("Postponed")) {
            fixtureLH.setBackgroundColor(mFragment.getResources().getColor(R.color.ColorMatchesLHYellow));
            tvTime.setText("P");
        } else if (m.status.equals("Suspended")) {
            fixtureLH.setBackgroundColor(mFragment.getResources().getColor(R.color.ColorMatchesLHOrange));
            tvTime.setText("S");
        }
    }

    // Return the size of your data set (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // One row is reported even without data so that the placeholder card can be shown.
        if ((mDataset == null) || (mDataset.getMatchCount() == 0)) return 1;
        return mDataset.getMatchCount();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public long getHeaderId(int position) {
        // Header id 0 is used for the placeholder and for positions with no match.
        long l = 0;
        if ((mDataset != null) && (mDataset.getMatchCount() != 0)) {
            match m = mDataset.getMatch(position);
            if (m != null) {
                l = (long) m.matchGrouping.competition.id;
            }
        }
        return l;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        ViewHolder vh;

        // With no data the header is a zero-height view, so nothing appears above the placeholder.
        if ((mDataset == null) || (mDataset.getMatchCount() == 0)) {
            View v = new View(mFragment.getContext());
            v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,0));

            vh = new ViewHolder(v);
            vh.adapter = this;
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.matches_header, parent, false);
            vh = new ViewHolder(v);
            vh.adapter = this;
        }

        return vh;
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

        if ((mDataset != null) && (mDataset.getMatchCount() != 0)) {
            View v = holder.itemView;

            TextView tv = (TextView) v.findViewById(R.id.competitionname);
            match m = mDataset.getMatch(position);
            String s = m.matchGrouping.area.name + " - ";
            s = s + m.matchGrouping.competition.name;
            tv.setText(s);

            ImageView iv = (ImageView) v.findViewById(R.id.countryflag);
            String sFlag = m.matchGrouping.area.name;
            sFlag = sFlag.toLowerCase();
            // The flag is the drawable named after the lower-cased area name; getIdentifier
            // returns 0 when none exists, and the image is then left unchanged.
            int resID = mFragment.getActivity().getResources().getIdentifier(sFlag, "drawable", mFragment.getActivity().getPackageName());
            if (resID > 0) {
                iv.setImageResource(resID);
            }
        }
    }
}
