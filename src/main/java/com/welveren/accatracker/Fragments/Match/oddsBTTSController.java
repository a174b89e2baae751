/*
 * Drives a two-sided "Yes"/"No" odds card. configure finds the pair in the oddstype, shows their
 * prices as fraction strings or two-decimal values according to the PREFS_NUMBER_FORMAT
 * preference, and sets each side's add/remove icon from any bet already held for this market and
 * match. Tapping a side either requests a new bet through AddBetRequestEvent, removes the bet on
 * that side, or removes the other side's bet and requests this one. The chosen selection is
 * tracked in the inherited mTheOdds, bets are looked up through the betManager singleton, and
 * removals are announced on the EventBus.
 */
package com.welveren.accatracker.Fragments.Match;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welveren.accatracker.Events.AddBetRequestEvent;
import com.welveren.accatracker.Events.BetManagerEvent;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.bet;
import com.welveren.accatracker.model.betManager;
import com.welveren.accatracker.model.odds;
import com.welveren.accatracker.model.oddstype;

import de.greenrobot.event.EventBus;

public class oddsBTTSController extends oddsController
{

    /**
     * Assigned by name in setOdds; both stay null when the market has fewer than two odds.
     */
    private odds mOddsYes   = null;
    private odds mOddsNo    = null;

    public TextView mTVName_lh;
    public TextView mTVOdds_lh;

    public TextView mTVName_rh;
    public TextView mTVOdds_rh;


    public oddsBTTSController()
    {
        super();
    }

    /**
     * Java runs the no-argument super constructor implicitly, so configure does all the setup.
     */
    public oddsBTTSController(View view, oddstype anOddsType, Integer matchID, Context context)
    {
        configure(view, anOddsType, matchID, context);
    }

    public void configure(View view, oddstype anOddsType, Integer matchID, Context context)
    {
        // Must run first, because it stores mOddsType, mMatchID, mView and mContext, which the
        // lookups and setOdds below rely on.
        super.configure(view, anOddsType, matchID, context);

        mTVName_lh = (TextView) view.findViewById(R.id.oddname_lh);
        mTVOdds_lh = (TextView) view.findViewById(R.id.oddvalue_lh);

        mTVName_rh = (TextView) view.findViewById(R.id.oddname_rh);
        mTVOdds_rh = (TextView) view.findViewById(R.id.oddvalue_rh);

        // The bet already held for this market, if any, decides which side shows the remove icon.
        bet b = betManager.getInstance().betExistsForType(mOddsType, mMatchID);
        setOdds();
        setAddButtonState(b);
        setupLayoutsTap();
    }

    private void setOdds()
    {
        // Index 0 decides the split: for [No, Yes], index 0 isn't "Yes", so mOddsNo = No and
        // mOddsYes = index 1. Any name other than "Yes" at index 0 is treated as No.
        if (mOddsType != null && mOddsType.getOddsCount() >= 2)
        {
            odds o = mOddsType.getOdds(0);

            if (o.name.equals("Yes"))
            {
                mOddsYes = o;
                mOddsNo = mOddsType.getOdds(1);
            }
            else
            {
                mOddsNo = o;
                mOddsYes = mOddsType.getOdds(1);
            }

            boolean showFractions = false;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

            // Missing preference counts as "fraction"; any other value shows decimals, e.g.
            // odds_decimal 1.8 becomes "1.80" in the default locale.
            String prefNumberFormat = prefs.getString("PREFS_NUMBER_FORMAT", "fraction");
            if (prefNumberFormat.equals("fraction"))
                showFractions = true;

            if (showFractions)
            {
                mTVOdds_lh.setText(mOddsYes.odds);
                mTVOdds_rh.setText(mOddsNo.odds);
            }
            else
            {
                mTVOdds_lh.setText(String.format("%.2f", mOddsYes.odds_decimal));
                mTVOdds_rh.setText(String.format("%.2f", mOddsNo.odds_decimal));
            }
        }
        else
        {
            // With fewer than two odds only the names change to "n/a"; the price texts stay as
            // they are.
            mTVName_lh.setText("n/a");
            mTVName_rh.setText("n/a");
        }
    }


    /**
     * A null bet resets both sides to add; otherwise a bet on "Yes" marks the left side remove,
     * and any other name marks the right side.
     */
    public void setAddButtonState(bet b)
    {
        ImageView ivYes = (ImageView)mView.findViewById(R.id.add_bet_lh);
        ImageView ivNo  = (ImageView)mView.findViewById(R.id.add_bet_rh);

        if (b == null)
        {
            ivYes.setImageResource(R.drawable.add);
            ivNo.setImageResource(R.drawable.add);
        }
        else
        {
            if (b.odd.name.equals("Yes"))
            {
                ivYes.setImageResource(R.drawable.remove);
                ivNo.setImageResource(R.drawable.add);
            }
            else
            {
                ivYes.setImageResource(R.drawable.add);
                ivNo.setImageResource(R.drawable.remove);
            }
        }
    }

    /**
     * Makes each whole half of the card a tap target; the captured icons are updated from inside
     * the listeners.
     */
    void setupLayoutsTap()
    {
        ImageView ivYes = (ImageView)mView.findViewById(R.id.add_bet_lh);
        ImageView ivNo  = (ImageView)mView.findViewById(R.id.add_bet_rh);

        RelativeLayout rlYes = (RelativeLayout)mView.findViewById(R.id.layout_lh);
        RelativeLayout rlNo  = (RelativeLayout)mView.findViewById(R.id.layout_rh);

        rlYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Looks up the bet for mTheOdds, the selection this card currently holds, rather
                // than for the market as a whole.
                bet b = betManager.getInstance().betExists(mTheOdds, mMatchID);
                // No bet held: request Yes and show remove at once, without waiting for the bet to
                // be confirmed.
                if (b == null)
                {
                    AddBetRequestEvent abme = new AddBetRequestEvent();

                    abme.theOdd = mOddsYes;
                    abme.name = mOddsType.name;

                    mTheOdds = mOddsYes;

                    EventBus.getDefault().post(abme);

                    ivYes.setImageResource(R.drawable.remove);

                }
                else
                {
                    // A tap on the side already bet removes it, resets both icons and clears the
                    // selection.
                    if (b.odd.name.equals("Yes"))
                    {
                        betManager.getInstance().removeBet(b);
                        oddsBTTSController.this.setAddButtonState(null);

                        BetManagerEvent bme = new BetManagerEvent();
                        bme.mBetAdded = false;
                        EventBus.getDefault().post(bme);
                        mTheOdds = null;
                        ivYes.setImageResource(R.drawable.add);

                    }
                    else
                    {
                        //gotta change the odds over...
                        betManager.getInstance().removeBet(b);
                        BetManagerEvent bme = new BetManagerEvent();
                        bme.mBetAdded = false;
                        EventBus.getDefault().post(bme);

                        AddBetRequestEvent abme = new AddBetRequestEvent();
                        abme.theOdd = mOddsYes;
                        abme.name = mOddsType.name;
                        EventBus.getDefault().post(abme);
                        mTheOdds = mOddsYes;
                        ivYes.setImageResource(R.drawable.remove);


                    }
                }
            }
        });

        rlNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Mirrors the Yes handler with the sides swapped.
                bet b = betManager.getInstance().betExists(mTheOdds, mMatchID);
                if (b == null)
                {
                    AddBetRequestEvent abme = new AddBetRequestEvent();

                    abme.theOdd = mOddsNo;
                    abme.name = mOddsType.name;

                    mTheOdds = mOddsNo;

                    EventBus.getDefault().post(abme);

                    ivNo.setImageResource(R.drawable.remove);

                }
                else
                {
                    // Matches on "No" here, whereas setAddButtonState treats any name other than
                    // "Yes" as the right side.
                    if (b.odd.name.equals("No"))
                    {
                        betManager.getInstance().removeBet(b);
                        oddsBTTSController.this.setAddButtonState(null);

                        BetManagerEvent bme = new BetManagerEvent();
                        bme.mBetAdded = false;
                        EventBus.getDefault().post(bme);
                        mTheOdds = null;
                        ivNo.setImageResource(R.drawable.add);

                    }
                    else
                    {
                        // Bet on Yes: remove it, announce the removal, then request No in its
                        // place.
                        betManager.getInstance().removeBet(b);
                        BetManagerEvent bme = new BetManagerEvent();
                        bme.mBetAdded = false;
                        EventBus.getDefault().post(bme);

                        AddBetRequestEvent abme = new AddBetRequestEvent();
                        abme.theOdd = mOddsNo;
                        abme.name = mOddsType.name;
                        EventBus.getDefault().post(abme);
                        mTheOdds = mOddsNo;
                        ivNo.setImageResource(R.drawable.remove);
                    }
                }
            }
        });

    }

}
