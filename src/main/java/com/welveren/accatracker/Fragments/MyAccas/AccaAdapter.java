/*
 * Lists one accumulator bet in a RecyclerView. Position 0 is a header card with the acca's name,
 * bookmaker, stake, return and overall status icon. Every later position shows the bet at index
 * position minus one in mAcca.bets. As a sticky-headers adapter it also groups bet rows under date
 * headers keyed on each match's date, and gives position 0 a zero-height header. Touching a row's
 * delete icon asks for confirmation, then removes that match from the acca and has the fragment
 * save it. Tapping a row is passed to the fragment's didTapRow.
 */
package com.welveren.accatracker.Fragments.MyAccas;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welveren.accatracker.R;
import com.welveren.accatracker.model.acca;
import com.welveren.accatracker.model.acca_detail;
import com.welveren.accatracker.model.match;
import com.welveren.accatracker.model.score;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

public class AccaAdapter extends RecyclerView.Adapter<AccaAdapter.ViewHolder>
        implements StickyRecyclerHeadersAdapter {




    /**
     * Only position 0 is a header; every other position is a bet row.
     */
    static final int VIEWTYPE_HEADER = 1;
    static final int VIEWTYPE_BET=2;

    /**
     * Null until setAcca is called. getItemCount still reports one row in that state, so the
     * header renders with empty texts.
     */
    private acca mAcca = null;
    protected AccaFragment mFragment;




    public AccaAdapter(AccaFragment fragment) {
        mFragment = fragment;
    }


    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            return VIEWTYPE_HEADER;
        }

        return VIEWTYPE_BET;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {

        ViewHolder vh = null;

        if (viewType == VIEWTYPE_HEADER) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_acca_header, parent, false);
            vh = new ViewHolder(v);
            vh.type = VIEWTYPE_HEADER;

        } else {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_acca_bet, parent, false);
            vh = new ViewHolder(v);
            vh.type = VIEWTYPE_BET;

        }




        vh.adapter = this;



        return vh;
    }

    /**
     * Only stores the acca and does not notify the view, so the caller has to trigger any refresh.
     */
    public void setAcca(acca anAcca)
    {
        mAcca = anAcca;
    }



    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Branches on the holder's type, which onCreateViewHolder set from getItemViewType.
        if (holder.type == VIEWTYPE_HEADER) {
            TextView tvAcca = (TextView) holder.itemView.findViewById(R.id.accaName);
            TextView tvPayout = (TextView) holder.itemView.findViewById(R.id.payout);
            TextView tvBookmaker = (TextView) holder.itemView.findViewById(R.id.payout2);
            ImageView imgStatus = (ImageView) holder.itemView.findViewById(R.id.accaStatus);


            // The texts are cleared when the acca has no name, because a recycled header could
            // still hold old values.
            if (mAcca != null && mAcca.name != null) {

                tvAcca.setText( mAcca.name );
                tvBookmaker.setText(mAcca.bookmaker_name);

                // stake_value and currency_value are strings and must parse as floats here. For
                // example, 5 and 27.5 show as "£5.00 pays £27.50 at:".
                Float fStake = Float.parseFloat(mAcca.stake_value);
                Float fReturns = Float.parseFloat(mAcca.currency_value);

                tvPayout.setText(String.format("£%.2f pays £%.2f at:", fStake, fReturns));
            } else {
                tvAcca.setText("");
                tvBookmaker.setText("");
                tvPayout.setText("");
            }

            if (mAcca != null && mAcca.status != null)
            {


                // The icon is reset to unknown first, so any status other than the four win and
                // lose words keeps it. winning and won share one icon, and losing and lose share
                // the other.
                imgStatus.setImageResource(R.drawable.acca_status_unknown2);

                if (mAcca.status.equals("winning") || mAcca.status.equals("won"))
                {
                    imgStatus.setImageResource(R.drawable.acca_status_win2);
                }
                else if (mAcca.status.equals("losing") || mAcca.status.equals("lose"))
                {

                    imgStatus.setImageResource(R.drawable.acca_status_lose2);
                }
            }



        } else {

            // Bet rows need mAcca and its bets list, because getItemCount only reports more than
            // one row when both are set.
            acca_detail ad = mAcca.bets.get(position - 1);
            TextView tvBet = (TextView) holder.itemView.findViewById(R.id.betName);
            TextView tvMatch = (TextView) holder.itemView.findViewById(R.id.matchName);

            ImageView imgStatus;

            // A playing or played match swaps the plain status icon for a layout holding an icon
            // and the score. Both views are toggled on every bind because holders are recycled
            // between matches.
            if (ad.match.status.equals("Playing") || ad.match.status.equals("Played"))
            {
                imgStatus = (ImageView) holder.itemView.findViewById(R.id.betStatusPlayed);
                holder.itemView.findViewById(R.id.layoutStatusPlayed).setVisibility(View.VISIBLE);
                holder.itemView.findViewById(R.id.betStatus).setVisibility(View.INVISIBLE);
                TextView tvScore = (TextView) holder.itemView.findViewById(R.id.textStatusPlayed);
                showScore(tvScore,ad.match);

            }
            else {
                imgStatus = (ImageView) holder.itemView.findViewById(R.id.betStatus);
                holder.itemView.findViewById(R.id.layoutStatusPlayed).setVisibility(View.INVISIBLE);
                holder.itemView.findViewById(R.id.betStatus).setVisibility(View.VISIBLE);

            }

            ImageView imgDelete = (ImageView) holder.itemView.findViewById(R.id.deleteImage);
            // The match id is kept on the delete icon's tag so the touch listener reads it from
            // the view when touched.
            imgDelete.setTag(ad.match.match_id);




            tvBet.setText(String.format("%s - %s", ad.odds_selection.display_name, ad.odds_selection.name));
            tvMatch.setText(ad.match.title);


            // The same status words as the header pick the icon, with unknown for anything else.
            if (ad.odds_selection.status.equals("winning") || ad.odds_selection.status.equals("won"))
            {
                imgStatus.setImageResource(R.drawable.acca_status_win2);
            }
            else if (ad.odds_selection.status.equals("losing") || ad.odds_selection.status.equals("lose"))
            {

                imgStatus.setImageResource(R.drawable.acca_status_lose2);
            }
            else
            {
                imgStatus.setImageResource(R.drawable.acca_status_unknown2);
            }








            // Acts only when the finger lifts. Returning true consumes every touch on the icon, so
            // the press does not also reach the row's click listener.
            imgDelete.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        Integer matchID = (Integer) v.getTag();
                        removeMatch(matchID);

                    }

                    return true;
                }
            });

        }


    }

    /**
     * Builds the score text from the full-time, extra-time and penalty scores. Extra time replaces
     * full time only when each side's goals are at least its full-time goals and both are nonzero.
     * Penalties are checked the same way against full time and override extra time. For example,
     * full time 1-0 with extra time 2-0 still shows 1 - 0, because extra time has a zero side.
     */
    void showScore( TextView tvScore, match m )
    {
        score showScore;
        boolean extraTimeOccurred = false;
        score et = m.match_info.extra_time;
        score ft = m.match_info.full_time;
        score ps = m.match_info.penalty_shootout;
        String s;

        if (m.status.equals("Played") || m.status.equals("Playing"))
        {

            // If either score is missing, the full-time score is used, and that can itself be
            // null.
            if (et == null || ft == null)
            {
                showScore = ft;
            }
            else if (et.team_a >= ft.team_a && et.team_b >= ft.team_b && et.team_a != 0 && et.team_b != 0)
            {

                extraTimeOccurred = true;

                showScore = et;
            }
            else
            {
                showScore = ft;
            }

            if (ps != null && ft != null  &&  ps.team_a >= ft.team_a && ps.team_b >= ft.team_b
                    && ps.team_a != 0 && ps.team_b != 0)
            {

                extraTimeOccurred = true;


                showScore = ps;
            }


            // A score other than full time is shown after the full-time one, in brackets. Full
            // time 1-1 and extra time 2-1 give "1(2)-1(1)". A score equal to full time is shown
            // plainly. With no full-time score yet there is no score to show.
            if (showScore == null)
            {
                s = "";
            }
            else if (extraTimeOccurred || m.match_info.minute_extra > 0 )
            {
                if (m.status.equals("Played")) {

                    if (showScore.equals(ft))
                        s = String.format("%d - %d", showScore.team_a, showScore.team_b);
                    else
                        s = String.format("%d(%d)-%d(%d)", ft.team_a, showScore.team_a, ft.team_b, showScore.team_b);


                } else if (showScore.equals(ft))
                    s = String.format("%d - %d", showScore.team_a, showScore.team_b);
                else
                    s = String.format("%d(%d)-%d(%d)", ft.team_a, showScore.team_a, ft.team_b, showScore.team_b);
            }
            else
            {
                s = String.format("%d - %d", showScore.team_a, showScore.team_b);

            }

            tvScore.setText(s);


        }

    }


    /**
     * Only the positive button removes the match by id from the acca and asks the fragment to save
     * it; cancel just closes the dialog.
     */
    void removeMatch(final Integer matchID)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());

        builder.setTitle("Delete Bet?");


        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {

                mAcca.removeMatch(matchID);
                mFragment.saveAcca();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {

        // One header row plus one row per bet. With no acca or no bets list, only the header is
        // counted.
        if (mAcca != null && mAcca.bets != null)
            return 1 + mAcca.bets.size();

        return 1;
    }


    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {

        super.onDetachedFromRecyclerView(recyclerView);


    }

    /**
     * Header ids are the match date's getTime value, so consecutive bets with the same date_iso
     * time share one sticky header. Position 0, and any bet without a match or date, fall back to
     * 0.
     */
    @Override
    public long getHeaderId(int position) {

        if (position == 0)
            return 0;

        if (mAcca.bets == null || mAcca.bets.size() <= (position - 1))
            return 0;

        acca_detail ad = mAcca.bets.get(position - 1);
        if (ad == null || ad.match == null || ad.match.date_iso == null )
            return 0;


        return ad.match.date_iso.getTime();

    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.review_acca_date_header, parent, false);

        ViewHolder vh = new ViewHolder(v);
        vh.adapter = this;
        return vh;
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {


        // Position 0 gets a zero-height header so the acca header card has no date strip above it.
        if (position == 0)
        {
            holder.itemView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0));

            return;
        }

        TextView tv = (TextView) holder.itemView.findViewById(R.id.date_text);

        // Bet rows need a non-null match here, since getNiceDate is called on it.
        acca_detail ad = mAcca.bets.get(position - 1);
        tv.setText((ad.match.getNiceDate()));
    }


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View mMatchCardView;

        public AccaAdapter adapter;
        public int type;

        /**
         * Every holder, date headers included, sends row taps to the fragment through the adapter
         * field, which is set after construction.
         */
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

            // getPosition is the adapter position, so 0 is the acca header and bet index n sits at
            // n plus one.
            adapter.mFragment.didTapRow(getPosition());
        }
    }




}
