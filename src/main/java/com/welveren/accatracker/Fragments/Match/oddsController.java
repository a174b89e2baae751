/*
 * Base controller for the add-bet toggle of one odds row. Each configure overload records either a
 * single selection or a whole market and looks up an existing bet in betManager; both then bind
 * the view, match ID and context, and set the icon on R.id.add_bet when that view is present. A
 * tap flips mBetOn: turning it on posts an AddBetRequestEvent, and turning it off removes the
 * match's bet and posts a BetManagerEvent. Taps are ignored while disableAddBetButton has dimmed
 * the icon to DISABLE_ALPHA.
 */
package com.welveren.accatracker.Fragments.Match;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.welveren.accatracker.Events.AddBetRequestEvent;
import com.welveren.accatracker.Events.BetManagerEvent;
import com.welveren.accatracker.R;
import com.welveren.accatracker.model.bet;
import com.welveren.accatracker.model.betManager;
import com.welveren.accatracker.model.odds;
import com.welveren.accatracker.model.oddstype;

import de.greenrobot.event.EventBus;

public class oddsController
{
    protected Integer   mMatchID;
    public    View    mView;
    protected Context mContext;

    /**
     * Bet found for this row at configure time; mBetOn starts from it and is then flipped by taps.
     */
    protected bet       mBet;

    protected boolean   mBetOn;

    /**
     * Selection sent with add requests: set by the odds overload, or taken from an existing bet.
     */
    protected odds      mTheOdds        = null;
    protected oddstype  mOddsType;

    /**
     * Both dims and disables the button; the tap handler compares alpha exactly, so any other
     * value, such as 0.4, leaves it active.
     */
    public static final float DISABLE_ALPHA = 0.5f;

    public oddsController()
    {

    }

    public oddsController(View view, oddstype anOddsType, Integer matchID, Context context)
    {
        configure(view, anOddsType, matchID, context);
    }

    /**
     * Reached through the other two overloads, which set mBet and mBetOn first; a direct call uses
     * whatever flags are left from before.
     */
    public void configure(View view, Integer matchID, Context context)
    {
        mView = view;
        mMatchID = matchID;
        mContext = context;

        ImageView addBetImage = (ImageView) view.findViewById(R.id.add_bet);
        if (addBetImage != null)
        {
            if (mBetOn)
            {
                // Adopts the existing bet's selection so later requests refer to it.
                mTheOdds = mBet.odd;
                addBetImage.setImageResource(R.drawable.remove);
            }
            else
                addBetImage.setImageResource(R.drawable.add);

            setupAddBetButton(addBetImage);
        }
    }

    public void configure(View view, odds anOdds, Integer matchID, Context context)
    {
        mTheOdds = anOdds;

        mBet = betManager.getInstance().betExists(anOdds, matchID);
        mBetOn = (mBet != null);

        configure(view, matchID, context);
    }

    public void configure(View view, oddstype anOddsType, Integer matchID, Context context)
    {
        mOddsType = anOddsType;

        mBet = betManager.getInstance().betExistsForType(mOddsType, matchID);
        mBetOn = (mBet != null);

        configure(view, matchID, context);
    }

    protected void setupAddBetButton(ImageView iv)
    {
            iv.setOnClickListener(null);
            iv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // findViewById on the clicked view returns the view itself when its ID
                    // matches.
                    ImageView addBetImage = (ImageView) view.findViewById(R.id.add_bet);

                    if (addBetImage.getAlpha() != DISABLE_ALPHA)
                    {
                        mBetOn = !mBetOn;

                        if (mBetOn)
                        {
                            AddBetRequestEvent abme = new AddBetRequestEvent();
                            abme.theOdd = mTheOdds;
                            // The market names the bet: a slider card's own market, else the
                            // market_name the adapter wrote into the selection.
                            abme.name = mOddsType != null ? mOddsType.name : mTheOdds.market_name;
                            EventBus.getDefault().post(abme);
                            addBetImage.setImageResource(R.drawable.remove);

                        }
                        else
                        {
                            // Removes by match rather than by selection, so any bet held for this
                            // match goes.
                            betManager.getInstance().removeBetForMatch(mMatchID);
                            BetManagerEvent bme = new BetManagerEvent();
                            bme.mBetAdded = false;
                            EventBus.getDefault().post(bme);
                            addBetImage.setImageResource(R.drawable.add);
                        }
                    }


                }
            });
    }

    protected void disableAddBetButton()
    {
        ImageView iv = (ImageView) mView.findViewById(R.id.add_bet);
        iv.setAlpha(DISABLE_ALPHA);
    }

    protected void enableAddBetButton()
    {
        ImageView iv = (ImageView) mView.findViewById(R.id.add_bet);
        iv.setAlpha(1f);
    }
}
