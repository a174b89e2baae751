/*
 * Supplies the six rows of a quick-odds popup for one match: a header with the match title, rows
 * for home win, away win, draw and both teams to score, and a footer. Rows show a spinner until
 * setOddsTypeContainer hands over the loaded odds. After that, each redrawn row shows its price in
 * the format chosen in preferences. Tapping an odds row adds the matching odds to the betManager
 * singleton and posts a BetManagerEvent, and tapping the footer posts a ShowMatchEvent. Listeners
 * on the default EventBus react to these events, not this adapter.
 */
package com.welveren.accatracker.Fragments.Matches;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class PopupOddsAdapter extends BaseAdapter {

	/**
	 * Position 0 is the header, 1 to 4 are odds rows and 5 is the footer; getView switches on
	 * these same numbers.
	 */
	private static final Integer rowCount = 6;
	private static final Integer rowHeader = 0;
	private static final Integer rowFooter = 5;
	private oddsTypeContainer mOddsTypeContainer;
	private final Context mContext;
	private match theMatch = null;
	/**
	 * True until setOddsTypeContainer is called; it never becomes true again.
	 */
	private boolean mLoading = true;

	/**
	 * Last view inflated for each odds row, kept so updateOdds can write the price into it.
	 */
	private View viewHomeWin = null;
	private View viewAwayWin = null;
	private View viewDraw = null;
	private View viewBothTeamsToScore = null;

	public PopupOddsAdapter(Context context, match m) {
		mContext = context;
		theMatch = m;
	}

	@Override
	public int getCount() {
		// The count is fixed at six whether or not the odds have loaded.
		return rowCount;
	}

	@Override
	public CharSequence getItem(int position) {
		return "";
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	@SuppressLint("ViewHolder")
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated on every call and convertView is not reused, which is why the
		// ViewHolder lint warning is suppressed.
		View v = null;

		// so which cell is it?
		switch (position) {
			case 0:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.popup_odds_header, parent, false);
				TextView tv = (TextView) v.findViewById(R.id.title);
				tv.setText(theMatch.title);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.popup_odds_row, parent, false);
				TextView tvBetName = (TextView) v.findViewById(R.id.betname);
				if (position == 1) {
					tvBetName.setText(R.string.home_win);
					viewHomeWin = v;
				} else if (position == 2) {
					tvBetName.setText(R.string.away_win);
					viewAwayWin = v;
				} else if (position == 3) {
					tvBetName.setText(R.string.draw);
					viewDraw = v;
				} else if (position == 4) {
					tvBetName.setText(R.string.btts);
					viewBothTeamsToScore = v;
				}
				// While loading, the spinner is shown and the price text hidden; after loading,
				// updateOdds fills only this row.
				if (mLoading) {
					TextView tvOdds = (TextView) v.findViewById(R.id.odds);
					ProgressBar spinner = (ProgressBar) v.findViewById(R.id.spinner);
					spinner.setVisibility(View.VISIBLE);
					tvOdds.setVisibility(View.INVISIBLE);
				} else {
					updateOdds(position);
				}
				break;
			case 5:
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.popup_odds_footer, parent, false);
				TextView tvf = (TextView) v.findViewById(R.id.title);
				tvf.setText(R.string.odds_popup_footer);
				break;
		}

		if ((position >= 1) && (position <= 4)) {
			// The position is kept in the tag so the shared click code knows which market the row
			// stands for.
			v.setTag(position);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final betManager bm = betManager.getInstance();
					// Before the odds load no bet is added, but the event below is still posted.
					if (mOddsTypeContainer != null)
					{
						odds o = null;
						oddstype ot = null;
						Integer pos = (Integer) view.getTag();
						if (pos == 1) {
							// Home, away and draw come from market code "mr", and both teams to
							// score comes from "btts" with selection "Yes"; updateOdds uses the
							// same lookups.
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
						// A bet is added only when both the odds and their odds type are found,
						// and the type's name is passed with it.
						if ((o != null) && (ot != null)) {
							bm.addBet(o, theMatch, ot.name);
						}
					}
					BetManagerEvent bme = new BetManagerEvent();
					bme.mBetAdded = true;
					EventBus.getDefault().post(bme);
				}
			});
		} else if (position == rowFooter) {
			// The footer opens the match through a ShowMatchEvent carrying the match and its id.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ShowMatchEvent sme = new ShowMatchEvent();
					sme.mMatch = theMatch;
					sme.mMatchID = theMatch.match_id;
					EventBus.getDefault().post(sme);
				}
			});
		}
		return v;
	}

	public void setOddsTypeContainer(oddsTypeContainer otc) {
		// Clears the loading flag before notifying, so the redraw that follows takes the
		// updateOdds path for each odds row.
		mLoading = false;
		mOddsTypeContainer = otc;
		notifyDataSetChanged();
	}

	/**
	 * Called from getView only after loading has ended, so mOddsTypeContainer has been set. The
	 * PREFS_NUMBER_FORMAT preference, "fraction" by default, shows the odds string as received.
	 * Any other value shows odds_decimal to two places, so 2.5 reads "2.50", with the decimal
	 * separator of the default locale. A price that is not found shows "N/A".
	 */
	void updateOdds(int position) {

		// first let's sort out the number format
		boolean showFractions = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String numberformat = prefs.getString("PREFS_NUMBER_FORMAT", "fraction");
		if (numberformat.equals("fraction")) {
			showFractions = true;
		}

		// all will be null if still waiting for results
		odds o;
		String s;
		// Home Win
		if ((viewHomeWin != null) && (position == rowHeader + 1)) {
			ProgressBar spinner = (ProgressBar) viewHomeWin.findViewById(R.id.spinner);
			TextView tvOdds = (TextView) viewHomeWin.findViewById(R.id.odds);
			spinner.setVisibility(View.INVISIBLE);
			tvOdds.setVisibility(View.VISIBLE);
			o = mOddsTypeContainer.findOddsForMarketCodeAndName("mr", "Home");
			s = "N/A";
			if (o != null) {
				if (showFractions) {
					s = o.odds;
				} else {
					s = String.format("%.2f", o.odds_decimal);
				}
			}
			tvOdds.setText(s);
			viewHomeWin.invalidate();
		}
		// away win
		if ((viewAwayWin != null) && (position == rowHeader + 2)) {
			ProgressBar spinner = (ProgressBar) viewAwayWin.findViewById(R.id.spinner);
			TextView tvOdds = (TextView) viewAwayWin.findViewById(R.id.odds);
			spinner.setVisibility(View.INVISIBLE);
			tvOdds.setVisibility(View.VISIBLE);
			o = mOddsTypeContainer.findOddsForMarketCodeAndName("mr", "Away");
			s = "N/A";
			if (o != null) {
				if (showFractions) {
					s = o.odds;
				} else {
					s = String.format("%.2f", o.odds_decimal);
				}
			}
			tvOdds.setText(s);
			viewAwayWin.invalidate();
		}
		// draw
		if ((viewDraw != null) && (position == rowHeader + 3)) {
			ProgressBar spinner = (ProgressBar) viewDraw.findViewById(R.id.spinner);
			TextView tvOdds = (TextView) viewDraw.findViewById(R.id.odds);
			spinner.setVisibility(View.INVISIBLE);
			tvOdds.setVisibility(View.VISIBLE);
			o = mOddsTypeContainer.findOddsForMarketCodeAndName("mr", "Draw");
			s = "N/A";
			if (o != null) {
				if (showFractions) {
					s = o.odds;
				} else {
					s = String.format("%.2f", o.odds_decimal);
				}
			}
			tvOdds.setText(s);
			viewDraw.invalidate();
		}
		// both sides score
		if ((viewBothTeamsToScore != null) && (position == rowHeader + 4)) {
			ProgressBar spinner = (ProgressBar) viewBothTeamsToScore.findViewById(R.id.spinner);
			TextView tvOdds = (TextView) viewBothTeamsToScore.findViewById(R.id.odds);
			spinner.setVisibility(View.INVISIBLE);
			tvOdds.setVisibility(View.VISIBLE);
			o = mOddsTypeContainer.findOddsForMarketCodeAndName("btts", "Yes");
			s = "N/A";
			if (o != null) {
				if (showFractions) {
					s = o.odds;
				} else {
					s = String.format("%.2f", o.odds_decimal);
				}
			}
			tvOdds.setText(s);
			viewBothTeamsToScore.invalidate();
		}
	}
}
