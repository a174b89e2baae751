/*
 * Lists the bets held by the betManager singleton, one card per bet, under sticky date headers, or
 * a single empty card when there are no bets. Count, view type, binding and header methods all
 * read betManager.getInstance() when they are called, so the adapter keeps no copy of the bets and
 * shows changes once the fragment reloads. Tapping a card forwards its position to the fragment.
 * Touching a card's delete image opens a confirmation dialog; confirming removes the bet, reloads
 * the fragment and posts a BetManagerEvent with mBetAdded false on the default EventBus.
 */
package com.welveren.accatracker.Fragments.ReviewAcca;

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

import com.welveren.accatracker.Events.BetManagerEvent;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.bet;
import com.welveren.accatracker.model.betManager;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import de.greenrobot.event.EventBus;

public class ReviewAccaAdapter extends RecyclerView.Adapter<ReviewAccaAdapter.ViewHolder> implements StickyRecyclerHeadersAdapter{

    protected ReviewAccaFragment mFragment;

    /**
     * Used for both bet cards and sticky headers; adapter is assigned right after creation because
     * onClick reaches the fragment through it.
     */
    static public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public ReviewAccaAdapter adapter;
        public View mMatchCardView;

        public ViewHolder(View v) {
            super(v);
            mMatchCardView = v;
            v.setOnClickListener(this);
        }
        public View getView(){
            return mMatchCardView;
        }

        @Override
        public void onClick(View view) {
            adapter.mFragment.didTapRow(getPosition());
        }
    }

    public ReviewAccaAdapter(ReviewAccaFragment reviewAccaFragment) {
        super();
        mFragment = reviewAccaFragment;
    }

    static final int VIEWTYPE_MATCH = 1;
    static final int VIEWTYPE_EMPTY = 2;

    /**
     * The view type depends only on whether any bet exists, not on the position, so the only
     * position in an empty list is the empty card.
     */
    @Override
    public int getItemViewType(int position) {
        betManager bm = betManager.getInstance();
        int vType = VIEWTYPE_MATCH;

        int size = bm.getBetCount();
        if (size == 0) {
            vType = VIEWTYPE_EMPTY;
        }
        return vType;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // create a new view
        ViewHolder vh = null;

        if (viewType == VIEWTYPE_EMPTY) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_empty, parent, false);
            vh = new ViewHolder(v);
            vh.adapter = this;
        }else
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_review_acca_match, parent, false);
            vh = new ViewHolder(v);
            vh.adapter = this;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        betManager bm = betManager.getInstance();

        // The empty layout's label is null-checked before its text is set.
        if (bm.getBetCount() == 0) {
            TextView lblMessage = (TextView) holder.mMatchCardView.findViewById(R.id.empty_message);
            if (lblMessage != null) {
                lblMessage.setText("No bets have been added");
            }
        }else
        {

            // Positions map directly to bet indexes, because the sticky headers are drawn outside
            // the item positions.
            final bet b = betManager.getInstance().getBet(position);

            View v = holder.itemView;

            TextView tv = (TextView) v.findViewById(R.id.matchname);
            tv.setText(b.match_title);

            TextView tvBetName = (TextView) v.findViewById(R.id.betname);
            // Bet name and odd name joined by " - ", for example "Match Result - Home".
            String s = String.format("%s - %s",b.name, b.odd.name);
            tvBetName.setText(s);

            ImageView iv = (ImageView) v.findViewById(R.id.imageButton);
            // The position is stored on the view at bind time and read back when touched, so the
            // dialog targets the bet shown in this card when it was last bound.
            iv.setTag(position);
            final ReviewAccaAdapter adapter = this;
            // Only ACTION_UP opens the dialog; returning true consumes every touch event on the
            // image.
            iv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP){
                        adapter.createAndShowAlertDialogToDeleteBet((Integer)view.getTag());
                    }
                    return true; // indicate event was handled
                }
            });
        }
    }

    /**
     * The bet is looked up now and captured, so confirming removes that bet object even if
     * positions change while the dialog is open; nothing is shown when no bet is found.
     */
    public void createAndShowAlertDialogToDeleteBet(Integer position){
        final bet b = betManager.getInstance().getBet(position);
        if (b != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getActivity());

            builder.setTitle("Delete Bet?");

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    betManager bm = betManager.getInstance();
                    // Removes the bet, then reloads the list, then notifies other listeners
                    // through EventBus that a bet was removed.
                    bm.removeBet(b);
                    mFragment.reloadData();
                    BetManagerEvent bme = new BetManagerEvent();
                    bme.mBetAdded = Boolean.valueOf(false);
                    EventBus.getDefault().post(bme);
                    dialog.dismiss();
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

    @Override
    public int getItemCount() {
        betManager bm = betManager.getInstance();
        // an empty slip still has its one empty card
        return bm.getBetCount() == 0 ? 1 : bm.getBetCount();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Adjacent bets whose getTime values are equal share one sticky header; an empty list uses id
     * 0 for its single card.
     */
    @Override
    public long getHeaderId(int position) {

        long headerId = 0;

        betManager bm = betManager.getInstance();

        if (bm.getBetCount() == 0) {
            headerId = 0;
        }else
        {
            final bet b = betManager.getInstance().getBet(position);
            headerId = b.getTime();
        }
        return headerId;
    }

    /**
     * Creates a new header ViewHolder. This new ViewHolder should be constructed with a new View that can represent the headers.
     * The grouping of list items is create after onCreateViewHolder from the RecyclerView.Adapter is called.
     * Worth noting is that the headers are just a ViewHolder with a different layout.
     *
     * @param parent the header's view parent, a RecyclerView
     * @return a header RecyclerView.ViewHolder that can be used to bind data to the title view
     */
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        ViewHolder vh = null;

        betManager bm = betManager.getInstance();

        // With no bets, the header is a plain zero-height view, so the empty card shows no visible
        // date bar.
        if (bm.getBetCount() == 0) {
            View v = new View(mFragment.getContext());

            ViewGroup.LayoutParams lp;
            lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);

            v.setLayoutParams(lp);

            vh = new ViewHolder(v);
            vh.adapter = this;
        }else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.review_acca_date_header, parent, false);
            vh = new ViewHolder(v);
            vh.adapter = this;
        }
        return vh;
    }

    /**
     * Binds the date of the bet at the given position to the header view.
     *
     * @param holder the header's view holder
     * @param position the header's item position
     */

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // the empty card's header is the plain zero-height view, with nothing to bind
        if (betManager.getInstance().getBetCount() == 0) return;
        // Placeholder text that the date overwrites whenever a bet exists.
        TextView tv = (TextView)holder.itemView.findViewById(R.id.date_text);
        tv.setText("no bets...");
        betManager bm = betManager.getInstance();

        if (bm.getBetCount() != 0) {
            final bet b = betManager.getInstance().getBet(position);
            // Shows the date of the bet at this position, as formatted by getNiceDate.
            tv.setText(b.getNiceDate());
        }
    }

}
