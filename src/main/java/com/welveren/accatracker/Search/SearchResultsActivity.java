package com.welveren.accatracker.Search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;

import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;

/**
 * The searchable activity: a search field over SearchFragment's results. Typed text is searched as
 * it is submitted; a chosen suggestion arrives as ACTION_SEARCH with the match id as data.
 */
public class SearchResultsActivity extends AppCompatActivity {

    /** The match MainActivity opens when it is started from here. */
    public static final String EXTRA_MATCH_ID = "EXTRA_MATCH_ID";

    private SearchFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        if (savedInstanceState == null) {
            mFragment = SearchFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.container, mFragment).commit();
        } else {
            mFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

        // The searchable info gives the field its suggestions from SearchSuggestionsProvider.
        final SearchView searchView = (SearchView) findViewById(R.id.search_view);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mFragment.search(query);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && intent.getData() != null) {
            openMainActivityWithMatch(Integer.valueOf(intent.getDataString()));
        }
    }

    /** Back to the MainActivity below, which opens the match; this screen is cleared off. */
    public void openMainActivityWithMatch(Integer matchId) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_MATCH_ID, matchId);
        startActivity(intent);
    }
}
