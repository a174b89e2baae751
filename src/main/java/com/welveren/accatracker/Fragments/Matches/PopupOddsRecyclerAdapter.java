/*
 * Shows a fixed six-row popup for one match: a header with the match title, four bet rows (home
 * win, away win, draw, both teams to score) and a footer. Bet rows start in a loading state with a
 * spinner until setOddsTypeContainer supplies the odds, and later binds fill in each row's price
 * in the user's chosen number format. Tapping a bet row looks up the matching odds in the
 * container, adds them to the shared betManager singleton and posts a BetManagerEvent. Tapping the
 * footer posts a ShowMatchEvent for the match. Both events go through the default EventBus.
 */
package com.welveren.accatracker.Fragments.Matches;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welveren.accatracker.Events.BetManagerEvent;
import com.welveren.accatracker.Events.ShowMatchEvent;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.betManager;
import com.welveren.accatracker.model.match;
import com.welveren.accatracker.model.odds;
import com.welveren.accatracker.model.oddsTypeContainer;
import com.welveren.accatracker.model.oddstype;

import de.greenrobot.event.EventBus;

public class PopupOddsRecyclerAdapter
        extends RecyclerView.Adapter<PopupOddsRecyclerAdapter.ViewHolder> {

    /**
     * Each view type equals the one adapter position that uses it, so positions and view types can
     * be used interchangeably in getItemViewType and onBindViewHolder.
     */
    static final int VIEWTYPE_START = 0;
	static final int VIEWTYPE_HOMEWIN = 1;
	static final int VIEWTYPE_AWAYWIN = 2;
	static final int VIEWTYPE_DRAW = 3;
    static final int VIEWTYPE_BTTS = 4;
    static final int VIEWTYPE_END = 5;


    /**
     * Must match the number of view types above, covering positions 0 to 5 for the header, the
     * four bet rows and the footer.
     */
    static final int ROW_COUNT = 6;

    /**
     * Null until setOddsTypeContainer runs. The click handler checks for that, and updateOdds is
     * only reached once mLoading has been cleared.
     */
    private oddsTypeContainer mOddsTypeContainer;
    private match theMatch = null;
    /**
     * Starts true and is only ever set false, by setOddsTypeContainer, so the spinner shows only
     * before the first container arrives.
     */
    private boolean mLoading = true;

    Context mContext;

    /**
     * The match is kept for the header title, for the bet added on click and for the footer's
     * ShowMatchEvent.
     */
    public PopupOddsRecyclerAdapter(Context context, match m) {
        mContext = context;
        theMatch = m;
    }

    /**
     * The loading flag is cleared before the rebind so that every bet row swaps its spinner for a
     * price when notifyDataSetChanged rebinds it.
     */
    public void setOddsTypeContainer(oddsTypeContainer otc) {
        mLoading = false;
        mOddsTypeContainer = otc;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to 4 map straight to their view types, and anything else, in practice
        // position 5, becomes the footer.
        switch (position)
        {
            case 0:
                return VIEWTYPE_START;
            case 1:
                return VIEWTYPE_HOMEWIN;
            case 2:
                return VIEWTYPE_AWAYWIN;
            case 3:
                return VIEWTYPE_DRAW;
            case 4:
                return VIEWTYPE_BTTS;
        }
        return VIEWTYPE_END ;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        ViewHolder vh = null;

        // Labels are written at creation rather than at bind time because each view type only ever
        // backs a single fixed row. Only the odds text changes later.
        if (viewType == VIEWTYPE_START)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.popup_odds_header, parent, false);

            TextView  tv = (TextView) v.findViewById(R.id.title);
            tv.setText(theMatch.title);
            vh = new ViewHolder(v,0);
        }
        else if (viewType == VIEWTYPE_HOMEWIN)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.popup_odds_row, parent, false);

            TextView  tv = (TextView) v.findViewById(R.id.betname);
            tv.setText(R.string.home_win);

            vh = new ViewHolder(v,0);
        }
        else if (viewType == VIEWTYPE_AWAYWIN)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.popup_odds_row, parent, false);

            TextView  tv = (TextView) v.findViewById(R.id.betname);
            tv.setText(R.string.away_win);

            vh = new ViewHolder(v,0);
        }
        else if (viewType == VIEWTYPE_DRAW)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.popup_odds_row, parent, false);


            TextView  tv = (TextView) v.findViewById(R.id.betname);
            tv.setText(R.string.draw);

            vh = new ViewHolder(v,0);
        }
        else if (viewType == VIEWTYPE_BTTS)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.popup_odds_row, parent, false);

            TextView  tv = (TextView) v.findViewById(R.id.betname);
            tv.setText(R.string.btts);

            vh = new ViewHolder(v,0);
        }
        else if (viewType ==VIEWTYPE_END)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.popup_odds_footer, parent, false);

            TextView  tv = (TextView) v.findViewById(R.id.title);
            tv.setText(R.string.odds_popup_footer);

            vh = new ViewHolder(v,0);
        }


        // The back-reference lets the holder reach this adapter. Each of the six known view types
        // sets vh above.
        vh.adapter = this;
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Only the four bet rows and the footer are bound here. The header keeps the title written
        // in onCreateViewHolder.
        if (position >= 1 && position <=4) {
            View v = holder.getView();


            // While loading, the price text is hidden with INVISIBLE, which keeps its space, so
            // the row does not shift when the odds arrive.
            if (mLoading)
            {
                TextView tvOdds = (TextView) v.findViewById(R.id.odds);
                ProgressBar spinner = (ProgressBar) v.findViewById(R.id.spinner);
                spinner.setVisibility(View.VISIBLE);
                tvOdds.setVisibility(View.INVISIBLE);
            }
            else
            {

                updateOdds(position,v);

            }



            // The position is stored on the view so the listener reads the row it belongs to at
            // click time.
            v.setTag(position);

            v.setOnClickListener(new View.OnClickListener()   {
                public void onClick(View view) {

                    betManager bm = betManager.getInstance();
                    // Without a container no bet is added, but the event below is still posted.
                    if (mOddsTypeContainer != null) {
                        odds o = null;
                        oddstype ot = null;
                        Integer pos = (Integer) view.getTag();


                        // Each row maps to a market code and a selection name: mr with Home, Away
                        // or Draw, and btts with Yes. The odds type supplies the market name
                        // passed to addBet.
                        if (pos == 1) {
                            o = mOddsTypeContainer.findOddsForMarketCodeAndName("mr", "Home");
                            ot = mOddsTypeContainer.findOddsTypeForMarketCode("mr");
                        } else if (pos == 2) {
                            o = mOddsTypeContainer.findOddsForMarketCodeAndName("mr", "Away");
                            ot = mOddsTypeContainer.findOddsTypeForMarketCode("mr");
                        } else if (pos == 3) {
                            o = mOddsTypeContainer.findOddsForMarketCodeAndName("mr", "Draw");
                            ot = mOddsTypeContainer.findOddsTypeForMarketCode("mr");

                        } else if (pos == 4) {
                            o = mOddsTypeContainer.findOddsForMarketCodeAndName("btts", "Yes");
                            ot = mOddsTypeContainer.findOddsTypeForMarketCode("btts");
                        }

                        // A bet is added only when both the selection and its market were found.
                        if (o != null && ot != null) {
                            bm.addBet(o, theMatch, ot.name);
                        }
                    }

                    // Posted on every tap with mBetAdded set true, whether or not a bet was
                    // actually added.
                    BetManagerEvent bme = new BetManagerEvent();
                    bme.mBetAdded = true;
                    EventBus.getDefault().post(bme);

                }


            });

        } else if (position == 5) {
            View v = holder.getView();
            v.setOnClickListener(new View.OnClickListener()   {
                public void onClick(View view) {
                    // The event carries both the match object and its id.
                    ShowMatchEvent sme = new ShowMatchEvent();
                    sme.mMatch = theMatch;
                    sme.mMatchID = theMatch.match_id;
                    EventBus.getDefault().post(sme);


                }

            });
        }
    }

    /**
     * Fills one bet row's price. It reads the number-format preference on every call, swaps the
     * spinner for the price text, and shows N/A when the container has no matching selection.
     */
    void updateOdds(int position, View v )
    {
        boolean showFractions = false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // PREFS_NUMBER_FORMAT defaults to fraction, so with no saved choice the price shows as the
        // stored odds string. Any other value shows odds_decimal to two places; for example, 2.5
        // shows as 2.50.
        String numberFormat = sharedPref.getString("PREFS_NUMBER_FORMAT", "fraction" );
        if (numberFormat.equals("fraction"))
            showFractions = true;

        // The branches differ only in the selection looked up. They use the same market code and
        // name pairs as the click handler, so the shown price belongs to the bet that gets added.
        if (position == 1) {
            ProgressBar spinner = (ProgressBar) v.findViewById(R.id.spinner);
            TextView tvOdds = (TextView) v.findViewById(R.id.odds);
            spinner.setVisibility(View.INVISIBLE);
            tvOdds.setVisibility(View.VISIBLE);

            odds o = mOddsTypeContainer.findOddsForMarketCodeAndName("mr", "Home");
            String s = "N/A";
            if (o != null)
            {
                if (showFractions)
                    s = o.odds;
                else
                    s = String.format("%.2f", o.odds_decimal);
            }


            tvOdds.setText(s);
            v.invalidate();

        } else if (v != null && position == 2) {
            ProgressBar spinner = (ProgressBar) v.findViewById(R.id.spinner);
            TextView tvOdds = (TextView) v.findViewById(R.id.odds);
            spinner.setVisibility(View.INVISIBLE);
            tvOdds.setVisibility(View.VISIBLE);
            odds o = mOddsTypeContainer.findOddsForMarketCodeAndName("mr", "Away");
            String s = "N/A";
            if (o != null)
            {
                if (showFractions)
                    s = o.odds;
                else
                    s = String.format("%.2f", o.odds_decimal);
            }

            tvOdds.setText(s);
            v.invalidate();
        } else if (v != null && position == 3) {
            ProgressBar spinner = (ProgressBar) v.findViewById(R.id.spinner);
            TextView tvOdds = (TextView) v.findViewById(R.id.odds);
            spinner.setVisibility(View.INVISIBLE);
            tvOdds.setVisibility(View.VISIBLE);
            odds o = mOddsTypeContainer.findOddsForMarketCodeAndName("mr", "Draw");
            String s = "N/A";
            if (o != null)
            {
                if (showFractions)
                    s = o.odds;
                else
                    s = String.format("%.2f", o.odds_decimal);
            }

            tvOdds.setText(s);
            v.invalidate();
        } else if (v != null && position == 4) {
            ProgressBar spinner = (ProgressBar) v.findViewById(R.id.spinner);
            TextView tvOdds = (TextView) v.findViewById(R.id.odds);
            spinner.setVisibility(View.INVISIBLE);
            tvOdds.setVisibility(View.VISIBLE);
            odds o = mOddsTypeContainer.findOddsForMarketCodeAndName("btts", "Yes");
            String s = "N/A";
            if (o != null)
            {
                if (showFractions)
                    s = o.odds;
                else
                    s = String.format("%.2f", o.odds_decimal);
            }

            tvOdds.setText(s);
            v.invalidate();
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The count is fixed whatever the loading state, so the header, bet rows and footer are
        // laid out before any odds exist.
        return ROW_COUNT;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {

        super.onDetachedFromRecyclerView(recyclerView);


    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        public View mCardView;
        public PopupOddsRecyclerAdapter adapter;
        public int viewType;

        /**
         * The holder registers itself as the click listener. Rows 1 to 5 have that replaced by
         * their own listeners in onBindViewHolder, so only the header keeps this one.
         */
        public ViewHolder(View v, int viewType) {
            super(v);
            mCardView = v;
            this.viewType = viewType;

            v.setOnClickListener(this);
        }

        public View getView() {
            return mCardView;
        }

        @Override
        public void onClick(View view) {
            // Row clicks are handled by the listeners set in onBindViewHolder
        }
    }



}
