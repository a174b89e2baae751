/*
 * Lets the user pick an over/under total-goals line with one seek bar. Each position maps to a
 * signed value, positive for "Over x" and negative for "Under x". setupScores builds the sorted
 * list of these values, with 0 and the mirror of every value added, so the bar runs evenly from
 * unders through zero to overs. On each bar event showOdds finds the entry whose signed value
 * matches the selected position, displays its odds or "n/a", and updates mTheOdds and the add-bet
 * button. showScore then labels the bar with that entry's name, which is why it runs after
 * showOdds.
 */
package com.welveren.accatracker.Fragments.Match;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welveren.accatracker.R;
import com.welveren.accatracker.model.odds;
import com.welveren.accatracker.model.oddstype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class oddsTotalGoalsOverUnderController extends oddsController implements SeekBar.OnSeekBarChangeListener {
    public SeekBar mSeekBar;
    public TextView mTVName;
    public TextView mTVOdds;

    /**
     * Entry to reposition the bar on in configure; a user bar event clears it.
     */
    private odds mSelectedOdds = null;
    /**
     * Stays -1 until the first progress callback, from code or user, so configure only resets the
     * bar the first time it runs.
     */
    private Integer mProgressValue = -1;
    /**
     * Sorted signed goal lines, one per bar position.
     */
    private ArrayList<Float> mScores = new ArrayList<>();

    public oddsTotalGoalsOverUnderController(){}

    public oddsTotalGoalsOverUnderController(View view, oddstype anOddsType, Integer matchID, Context context) {
        configure(view, anOddsType, matchID, context);
    }

    @Override
    public void configure(View view, oddstype anOddsType, Integer matchID, Context context) {
        super.configure(view, anOddsType, matchID, context);

        mTVName = (TextView)view.findViewById(R.id.oddname);
        mTVOdds = (TextView)view.findViewById(R.id.oddvalue);
        mSeekBar = (SeekBar)view.findViewById(R.id.seek_bar);
        mOddsType = anOddsType;

        setupScores();

        mSelectedOdds = mTheOdds;

        if (mProgressValue == -1) {
            // Example: values -2.5, -1.5, 0, 1.5, 2.5 give max 4, and a new bet starts at position
            // 5/2 = 2.
            mSeekBar.setMax(mScores.size() - 1);
            if (!mBetOn) {
                mSeekBar.setProgress(mScores.size() / 2);
            } else {
                // An existing bet starts on the position whose value equals the stored entry's
                // value, or 0 if none does.
                mSeekBar.setProgress(getPositionForSelectedOdds());
            }
        }
        mSeekBar.setOnSeekBarChangeListener(this);

        showScore();
        showOdds();
    }

    public void showScore() {
        if (mTheOdds != null) {
            mTVName.setText(mTheOdds.name);
        } else {
            mTVName.setText("Slide for odds");
        }
    }

    public void showOdds() {
        boolean showFractions = false;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String format = sharedPref.getString("PREFS_NUMBER_FORMAT", "fraction");
        if (format.equals("fraction")) {
            showFractions = true;
        }

        // Example: progress 3 in the list above selects 1.5, which matches an entry named "Over
        // 1.5".
        Float oddsValue = mScores.get(mSeekBar.getProgress());
        for (int i = 0; i < mOddsType.getOddsCount(); i++) {
            odds odd = mOddsType.getOdds(i);
            odds o = getOddsForValue(oddsValue);
            // getOddsForValue is evaluated for each entry and its result compared with it, so a
            // match returns at that entry with the odds at full opacity.
            if ((o != null) && (o.equals(odd))) {

                mTVOdds.setAlpha(1.0f);
                if (showFractions) {
                    mTVOdds.setText(odd.odds);
                } else {
                    mTVOdds.setText(String.format("%.2f", odd.odds_decimal));
                }
                mTheOdds = odd;
                enableAddBetButton();
                return;
            }
        }

        // With no entry for the position, mTheOdds is cleared and the odds dimmed; the button is
        // only disabled when no bet is already placed.
        mTheOdds = null;
        mTVOdds.setAlpha(DISABLE_ALPHA);
        mTVOdds.setText("n/a");

        if (!this.mBetOn) {
            disableAddBetButton();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            seekBarEvent(seekBar);
        }

        mProgressValue = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seekBarEvent(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seekBarEvent(seekBar);
    }

    private void seekBarEvent(SeekBar seekBar) {
        mSelectedOdds = null;
        showOdds();
        showScore();
    }

    private void setupScores() {
        mScores.clear();
        mScores.add(0.0f);
        for (int i = 0; i < mOddsType.getOddsCount(); i++) {
            odds odd = mOddsType.getOdds(i);
            mScores.add(getValueForOdd(odd));
        }
        // The loop also visits values it has just appended, whose mirrors are already present, so
        // every value ends up with its negative.
        for (int i = 0; i < mScores.size(); i++) {
            Float negVal = mScores.get(i) * -1.0f;
            if (!mScores.contains(negVal)) {
                mScores.add(negVal);
            }
        }
        Collections.sort(mScores, new Comparator<Float>() {
            @Override
            public int compare(Float p1, Float p2) {
                return Float.compare(p1, p2);
            }
        });
    }

    /**
     * Any name without "Over" is treated as an under line; an unparsable remainder yields 0.
     */
    private Float getValueForOdd(odds odd) {
        String name = odd.name;
        boolean over = name.contains("Over");
        if (over) {
            name = name.replace("Over ", "");
        } else {
            name = name.replace("Under ", "");
        }

        float value = 0;
        try {
            float nValue = Float.parseFloat(name);
            if (!over) {
                nValue = nValue * -1.0f;
            }
            value = nValue;
        } catch (Exception e) {
            Log.d("", "");
        }
        return value;
    }

    private odds getOddsForValue(Float f) {
        float nValue = 0f;
        for (int i = 0; i < mOddsType.getOddsCount(); i++) {
            odds odd = mOddsType.getOdds(i);
            String name = odd.name;
            boolean over = name.contains("Over");
            if (over) {
                name = name.replace("Over ", "");
            } else {
                name = name.replace("Under ", "");
            }

            nValue = Float.parseFloat(name);
            if (!over) {
                nValue = nValue * -1.0f;
            }

            // The 0.01 tolerance absorbs float rounding between the parsed name and the stored
            // list value.
            if (Math.abs(f - nValue) < 0.01) {
                return odd;
            }

        }
        return null;
    }

    /**
     * Compares with equals, so only an exact float match counts; 0 is also returned when nothing
     * is stored.
     */
    private int getPositionForSelectedOdds() {
        if (mSelectedOdds != null) {
            for (int i = 0; i < mScores.size(); i++) {
                Float value = mScores.get(i);
                Float val = getValueForOdd(mSelectedOdds);
                if (value.equals(val)) {
                    return i;
                }
            }
        }
        return 0;
    }
}
