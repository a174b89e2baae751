/*
 * Lists a match's betting markets in a RecyclerView as one flat sequence of rows. getItemCount
 * rebuilds rowType from the oddsTypeContainer, and getItemViewType and onBindViewHolder then read
 * that list, so they rely on getItemCount having run since the container last changed. Each market
 * gets a String header row followed by one row per odds, except the "btts", "cs" and "tg-ou"
 * markets, which get a single row bound by a dedicated controller. Standard rows show fractional
 * or decimal prices according to a shared preference, and taps go to the fragment's didTapRow.
 */
package com.welveren.accatracker.Fragments.Match;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welveren.accatracker.R;
import com.welveren.accatracker.model.betManager;
import com.welveren.accatracker.model.odds;
import com.welveren.accatracker.model.oddsTypeContainer;
import com.welveren.accatracker.model.oddstype;

import java.util.ArrayList;
import java.util.Vector;

public class MatchOddsAdapter extends RecyclerView.Adapter<MatchOddsAdapter.ViewHolder> {



    /**
     * Codes passed from getItemViewType to onCreateViewHolder and kept on each holder;
     * RecyclerView only reuses a holder for rows with the same code, so they must stay distinct.
     */
    static final int VIEWTYPE_EMPTY = 3;
    static final int VIEWTYPE_HEADER = 1;
    static final int VIEWTYPE_STANDARD_ODDS = 2;
    static final int VIEWTYPE_ODDS_TG_OU = 4;
    static final int VIEWTYPE_ODDS_CS = 5;
    static final int VIEWTYPE_ODDS_BTTS = 6;

    /**
     * Row model where index i is adapter position i: a String is a market header, an oddstype is a
     * whole "btts", "cs" or "tg-ou" market in one row, and an odds is a single selection row.
     */
    protected Vector<Object> rowType = new Vector();
    public OddsListFragment mFragment;
    public Integer mMatchID;
    private oddsTypeContainer mOddsTypeContainer;

    /**
     * One controller per special market kind, created on the first bind of that kind and
     * afterwards handed each newly bound view through configure.
     */
    private oddsTotalGoalsOverUnderController mOddsTotalGoalsOverUnderController = null;
    private oddsCorrectScoreController mOddsCorrectScoreController = null;
    private oddsBTTSController mOddsBTTSController = null;

    private ArrayList<oddsController> mOddsControllerList = new ArrayList<>();

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View mCardView;
        public MatchOddsAdapter adapter;
        public int viewType;

        /**
         * Records its view type for onBindViewHolder and listens for its own clicks, which relies
         * on onCreateViewHolder setting adapter before any tap.
         */
        public ViewHolder(View v,int viewType) {
            super(v);
            mCardView = v;
            this.viewType  = viewType;
            v.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            adapter.mFragment.didTapRow(getPosition());
        }

        public View getView() {
            return this.mCardView;
        }
    }




    /**
     * With no container or no markets every position is VIEWTYPE_EMPTY. Otherwise String rows are
     * headers, a whole-market oddstype row is typed by its first odds' market_code (for example
     * "cs" gives VIEWTYPE_ODDS_CS, any other code the standard layout), and single odds rows are
     * always standard.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 0;

        if (mOddsTypeContainer == null || mOddsTypeContainer.getOddsTypeCount() == 0) {
            viewType = VIEWTYPE_EMPTY;
        } else {
            if (rowIsHeader(position)) {
                viewType = VIEWTYPE_HEADER;
            } else {
                Object o = rowType.get(position);
                // The class is matched by simple name; getOdds(0) needs at least one odds, which
                // getNumberOfRows checks before adding a market.
                if (o.getClass().getSimpleName().equals("oddstype")) {
                    odds odd = ((oddstype) o).getOdds(0);
                    if (odd.market_code.equals("tg-ou")) {
                        viewType = VIEWTYPE_ODDS_TG_OU;
                    } else if (odd.market_code.equals("cs")) {
                        viewType = VIEWTYPE_ODDS_CS;
                    } else if (odd.market_code.equals("btts")) {
                        viewType = VIEWTYPE_ODDS_BTTS;
                    } else {
                        viewType = VIEWTYPE_STANDARD_ODDS;
                    }
                } else {
                    viewType = VIEWTYPE_STANDARD_ODDS;
                }

            }
        }
        return viewType;
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public MatchOddsAdapter(oddsTypeContainer otc, OddsListFragment oddsFragment,Integer matchID) {
        mFragment = oddsFragment;
        mMatchID = matchID;
        this.mOddsTypeContainer = otc;
    }

    /**
     * Only swaps the reference; rows reflect the new container after the next getItemCount call,
     * and nothing here notifies the RecyclerView.
     */
    public void setOddsTypeContainer(oddsTypeContainer otc) {
            this.mOddsTypeContainer = otc;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = null;
        // Any code not matched below falls back to the standard card_odds layout.
        ViewHolder vh = null;
        if(viewType == VIEWTYPE_EMPTY) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_empty, parent, false);
            vh = new ViewHolder(v,VIEWTYPE_EMPTY);
        } else if(viewType == VIEWTYPE_HEADER) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.odds_header, parent, false);
            vh = new ViewHolder(v,VIEWTYPE_HEADER);

        } else if(viewType == VIEWTYPE_ODDS_TG_OU){
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_odds_tg_ou, parent, false);
            vh = new ViewHolder(v,VIEWTYPE_ODDS_TG_OU);

        } else if(viewType == VIEWTYPE_ODDS_CS) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_odds_cs, parent, false);
            vh = new ViewHolder(v,VIEWTYPE_ODDS_CS);
        } else if(viewType == VIEWTYPE_ODDS_BTTS) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_odds_btts, parent, false);
            vh = new ViewHolder(v,VIEWTYPE_ODDS_BTTS);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_odds, parent, false);
            vh = new ViewHolder(v,VIEWTYPE_STANDARD_ODDS);
        }

        vh.adapter = this;


        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if((mOddsTypeContainer == null || mOddsTypeContainer.getOddsTypeCount() == 0) && holder.viewType == VIEWTYPE_EMPTY) {
             // Only an empty-type holder bound while the container is empty gets the placeholder
             // text; the null check covers a layout without an empty_message view.
             TextView msg = (TextView) holder.mCardView.findViewById(R.id.empty_message);
            if(msg != null) {
                msg.setText("No odds available");
            }
        }


        if(rowType != null && rowType.size() > position) {
            Object o = rowType.get(position);
            if(rowIsHeader(position)) {
                if(o.getClass().getSimpleName().equals("String")) {
                    ImageView ivShadow = (ImageView)holder.getView().findViewById(R.id.shadow);
                    ivShadow.setVisibility(View.INVISIBLE);

                    if(position == 0) {
                        ivShadow.setVisibility(View.INVISIBLE);
                    }
                    String headerName = (String)o;


                    TextView tv = (TextView)holder.getView().findViewById(R.id.marketname);
                    tv.setText(headerName);
                }
            } else {

                // Each special market is bound as one row by passing the whole oddstype to its
                // controller, which is created on first use and reconfigured with the new view on
                // later binds.
                if (holder.viewType == MatchOddsAdapter.VIEWTYPE_ODDS_TG_OU) {
                    oddstype ot = (oddstype) o;
                    if(mOddsTotalGoalsOverUnderController   == null){
                        mOddsTotalGoalsOverUnderController   = new oddsTotalGoalsOverUnderController (holder.getView(), ot,mMatchID, mFragment.getActivity().getApplicationContext());
                    } else {
                        mOddsTotalGoalsOverUnderController.configure(holder.getView(), ot,mMatchID, mFragment.getActivity().getApplicationContext());
                    }
                } else if (holder.viewType == MatchOddsAdapter.VIEWTYPE_ODDS_CS) {
                    oddstype ot = (oddstype) o;
                    if(mOddsCorrectScoreController   == null){
                        mOddsCorrectScoreController   = new oddsCorrectScoreController (holder.getView(), ot,mMatchID, mFragment.getActivity().getApplicationContext());
                    } else {
                        mOddsCorrectScoreController.configure(holder.getView(), ot,mMatchID, mFragment.getActivity().getApplicationContext());
                    }
                } else if (holder.viewType == MatchOddsAdapter.VIEWTYPE_ODDS_BTTS ) {
                    oddstype ot = (oddstype) o;
                    if(mOddsBTTSController   == null){
                        mOddsBTTSController   = new oddsBTTSController (holder.getView(), ot,mMatchID, mFragment.getActivity().getApplicationContext());
                    } else {
                        mOddsBTTSController.configure(holder.getView(), ot,mMatchID, mFragment.getActivity().getApplicationContext());
                    }
                } else {


                    boolean showFractions = false;


                    // Reads the default shared preferences on every bind; a missing
                    // PREFS_NUMBER_FORMAT counts as "fraction", and any other stored value
                    // switches to decimal prices.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mFragment.getActivity().getApplicationContext());

                    if (sp.getString("PREFS_NUMBER_FORMAT", "fraction").equals("fraction")) {
                        showFractions = true;
                    }

                    TextView tvName;
                    TextView tv;
                    oddsController oc = new oddsController();
                    mOddsControllerList.add(oc);

                    if (o.getClass().getSimpleName().equals("oddstype")) {


                        oddstype ot = (oddstype) o;
                        odds odd = ot.getOdds(0);
                        tvName = (TextView) holder.getView().findViewById(R.id.oddname);
                        tv = (TextView) holder.getView().findViewById(R.id.oddvalue);
                        tvName.setText(odd.display_name);

                        String s = "N/A";
                        if (o != null) {
                            // Fractions show the stored odds string; decimals are formatted with
                            // two places in the default locale, e.g. odds_decimal 2.5 becomes
                            // "2.50".
                            if (showFractions) {
                                s = odd.odds;
                            } else {
                                s = String.format("%.2f", odd.odds_decimal);
                            }
                        }
                        tv.setText(s);

                        betManager.getInstance().betExistsForType(ot, mMatchID);
                        oc.configure(holder.getView(), ot, mMatchID, mFragment.getActivity().getApplicationContext());
                    } else {


                        // A single selection row: its label is odd.name rather than display_name,
                        // and a fresh controller, also kept in mOddsControllerList, gets just this
                        // odds.
                        odds odd = (odds) o;
                        tvName = (TextView) holder.getView().findViewById(R.id.oddname);
                        tv = (TextView) holder.getView().findViewById(R.id.oddvalue);
                        tvName.setText(odd.name);

                        String s = "N/A";
                        if (o != null) {
                            if (showFractions) {
                                s = odd.odds;
                            } else {
                                s = String.format("%.2f", odd.odds_decimal);
                            }
                        }
                        tv.setText(s);
                        oc.configure(holder.getView(), odd, mMatchID, mFragment.getActivity().getApplicationContext());
                    }

                }

            }
        }



    }






    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        int rt = 1;
        // With markets present each call rebuilds rowType, so positions afterwards refer to the
        // new list.
        if(mOddsTypeContainer != null && mOddsTypeContainer.getOddsTypeCount() != 0) {
            rt = getNumberOfRows();

        }else {
            // While the fragment reports loading no rows are shown, so the "No odds available"
            // placeholder does not appear before data arrives.
            if(mFragment.isLoading()) {
                rt = 0;
            }
        }

        return rt;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }


    /**
     * Clears and refills rowType and returns its size. Each market with at least one odds adds its
     * name as a header, then one oddstype row for "btts", "cs" or "tg-ou", or one row per odds
     * otherwise. E.g. a market with 3 odds gives 4 rows, a "cs" market gives 2, and a null or
     * empty market gives none, header included.
     */
    protected int getNumberOfRows() {

        rowType.clear();
        oddstype ot;

        for(Integer i = 0; i < mOddsTypeContainer.getOddsTypeCount();i++) {
            ot = mOddsTypeContainer.getOddsType(i);

            if(ot != null && ot.getOddsCount() != 0) {
                rowType.add(ot.name);

                if(ot.getOdds(0).market_code.equals("btts") || ot.getOdds(0).market_code.equals("cs") || ot.getOdds(0).market_code.equals("tg-ou")) {
                    rowType.add(ot);
                } else {
                    for (int j = 0; j < ot.getOddsCount(); j++) {

                        odds o = ot.getOdds(j);
                        // Stamps each odds with its market's name on the object the container
                        // holds, before it becomes a row.
                        o.market_name = ot.name;
                        rowType.add(o);

                    }
                }
            }
        }
        return rowType.size();

    }


    /**
     * A row is a header exactly when its entry is a String; positions past the end report false.
     */
    private boolean rowIsHeader(int row) {
        boolean isHeader =false;
        if(rowType != null && rowType.size() > row) {
            Object o = rowType.get(row);

            if(o.getClass().getSimpleName().equals("String")) {
                isHeader = true;
            }
        }
        return isHeader;
    }


}
