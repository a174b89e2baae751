/*
 * Background task that takes the matches fragment and a RestObject from its parameters in that
 * order. It unwraps the object into a matchesContainer and hands it to the fragment off the main
 * thread; both hooks are empty and the result is always "".
 */
package com.welveren.accatracker.Fragments.Matches;

import android.os.AsyncTask;

import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.matchesContainer;

public class HandleMatchLoadedTask extends AsyncTask<Object,String,String> {
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(Object... params) {

        MatchesListFragment mlf = (MatchesListFragment)params[0];
        RestObject ro = (RestObject)params[1];
        matchesContainer mc = (matchesContainer)ro.decapsulate();
        mlf.setMatchesContainer(mc);
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
    }
}
