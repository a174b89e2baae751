/*
 * Lets the user pick a correct-score bet with two seek bars, one per team, whose progress is an
 * offset from the lowest score that team has among the odds type's entries. configure reads the
 * fields inherited from oddsController, computes each team's score range, sizes the bars and
 * places them on any existing selection in mTheOdds. Every bar event then re-renders the chosen
 * score and looks up the entry matching both scores. That lookup shows the odds as a fraction or a
 * decimal according to the shared preference, stores the entry in mTheOdds and switches the
 * add-bet button on or off.
 */
package com.welveren.accatracker.Fragments.Match;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welveren.accatracker.R;
import com.welveren.accatracker.model.odds;
import com.welveren.accatracker.model.oddstype;

public class oddsCorrectScoreController extends oddsController implements SeekBar.OnSeekBarChangeListener {
    public SeekBar mSeekBarLH;
    public SeekBar mSeekBarRH;
    public TextView mTVTeamAMinScore;
    public TextView mTVTeamAMaxScore;
    public TextView mTVTeamBMinScore;
    public TextView mTVTeamBMaxScore;
    public TextView mTVName;
    public TextView mTVOdds;

    /**
     * Lowest and highest score seen for each team across the entries; they set the bar spans and
     * convert progress back to a score.
     */
    public Integer mTeamAMin;
    public Integer mTeamAMax;
    public Integer mTeamBMin;
    public Integer mTeamBMax;

    public oddsCorrectScoreController(){}

    public oddsCorrectScoreController(View view, oddstype anOddsType, Integer matchID, Context context) {
        configure(view, anOddsType, matchID, context);
    }

    @Override
    public void configure(View view, oddstype anOddsType, Integer matchID, Context context) {
        super.configure(view, anOddsType, matchID, context);

        mTVName = (TextView)view.findViewById(R.id.oddname);
        mTVOdds = (TextView)view.findViewById(R.id.oddvalue);
        mSeekBarLH = (SeekBar)view.findViewById(R.id.seek_bar_lh);
        mSeekBarRH = (SeekBar)view.findViewById(R.id.seek_bar_rh);
        mTVTeamAMinScore = (TextView)view.findViewById(R.id.score_lh_min);
        mTVTeamAMaxScore = (TextView)view.findViewById(R.id.score_lh_max);
        mTVTeamBMinScore = (TextView)view.findViewById(R.id.score_rh_min);
        mTVTeamBMaxScore = (TextView)view.findViewById(R.id.score_rh_max);

        // The ranges must exist before setMax, because each bar's max is the span, e.g. team A
        // scores 1 to 5 give setMax(4).
        scoreRange(0);
        scoreRange(1);

        mSeekBarLH.setMax(mTeamAMax - mTeamAMin);
        mSeekBarRH.setMax(mTeamBMax - mTeamBMin);
        // The listener is not registered yet, so resetting progress here raises no callback.
        mSeekBarLH.setProgress(0);
        mSeekBarRH.setProgress(0);

        mSeekBarLH.setOnSeekBarChangeListener(this);
        mSeekBarRH.setOnSeekBarChangeListener(this);

        // Restores a prior selection, e.g. team_a 3 with minimum 1 puts the left bar at 2;
        // setProgress from code reports fromUser false, so the explicit refresh below does the
        // rendering.
        if (mTheOdds != null) {
            int valA = mTheOdds.team_a - mTeamAMin;
            mSeekBarLH.setProgress(valA);

            int valB = mTheOdds.team_b - mTeamBMin;
            mSeekBarRH.setProgress(valB);
        }

        mTVTeamAMinScore.setText(mTeamAMin.toString());
        mTVTeamAMaxScore.setText(mTeamAMax.toString());

        mTVTeamBMinScore.setText(mTeamBMin.toString());
        mTVTeamBMaxScore.setText(mTeamBMax.toString());

        showScore();
        showOdds();
    }

    /**
     * Scans every entry for the given team (0 for team A, anything else for team B); the starting
     * values 100 and -1 are replaced by the first score seen and stay as they are when there are
     * no entries.
     */
    void scoreRange(int team) {
        int min = 100;
        int max = -1;

        for (int i = 0; i < mOddsType.getOddsCount(); i++) {
            odds odd = mOddsType.getOdds(i);
            int score = 0;
            if (team == 0) {
                score = odd.team_a;
            } else {
                score = odd.team_b;
            }

            if (min > score) min = score;
            if (max < score) max = score;
        }

        if (team == 0) {
            mTeamAMin = min;
            mTeamAMax = max;
        } else {
            mTeamBMin = min;
            mTeamBMax = max;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user refresh here; the touch start and stop callbacks refresh as well.
        if (fromUser) {
            if (seekBar.equals(mSeekBarLH)) {
                seekBarAEvent(seekBar);
            }

            if (seekBar.equals(mSeekBarRH)) {
                seekBarBEvent(seekBar);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar.equals(mSeekBarLH)) {
            seekBarAEvent(seekBar);
        }

        if (seekBar.equals(mSeekBarRH)) {
            seekBarBEvent(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.equals(mSeekBarLH)) {
            seekBarAEvent(seekBar);
        }

        if (seekBar.equals(mSeekBarRH)) {
            seekBarBEvent(seekBar);
        }
    }

    /**
     * Both handlers do the same full refresh and ignore the bar argument.
     */
    private void seekBarAEvent(SeekBar seekBar) {
        showScore();
        showOdds();
    }

    private void seekBarBEvent(SeekBar seekBar) {
        showScore();
        showOdds();
    }

    /**
     * Score is progress plus the team minimum, e.g. minimum 1, progress 2 on the left and 0 with
     * minimum 0 on the right gives "3 - 0".
     */
    private void showScore() {
        int valA = mSeekBarLH.getProgress();
        valA = valA + mTeamAMin;
        int valB = mSeekBarRH.getProgress();
        valB = valB + mTeamBMin;
        String s = String.format("%d - %d", valA, valB);
        mTVName.setText(s);
    }

    private void showOdds() {
        boolean showFractions = false;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing preference counts as "fraction"; any other value selects two-decimal output.
        String format = sharedPref.getString("PREFS_NUMBER_FORMAT", "fraction");
        if (format.equals("fraction")) {
            showFractions = true;
        }

        int valA = mSeekBarLH.getProgress();
        valA = valA + mTeamAMin;
        int valB = mSeekBarRH.getProgress();
        valB = valB + mTeamBMin;

        // The first entry matching both scores wins and becomes mTheOdds; with no match the text
        // is "n/a", the button is disabled and mTheOdds keeps its previous value.
        for (int i = 0; i < mOddsType.getOddsCount(); i++) {
            odds odd = mOddsType.getOdds(i);
            if ((valA == odd.team_a) && (valB == odd.team_b)) {

                if (showFractions) {
                    mTVOdds.setText(odd.odds);
                } else {
                    mTVOdds.setText(String.format("%.2f", odd.odds_decimal));
                }
                enableAddBetButton();
                mTheOdds = odd;
                return;
            }
        }

        mTVOdds.setText("n/a");
        disableAddBetButton();
    }

}
