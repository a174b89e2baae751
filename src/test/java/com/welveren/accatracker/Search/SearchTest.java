/*
 * Drives match search under Robolectric against the stub server. It opens SearchResultsActivity
 * from MainActivity's toolbar, submits queries, waits for the result list and hands the intent a
 * tapped row starts back to MainActivity, which must open that match. A second path queries
 * SearchSuggestionsProvider directly and replays the chosen suggestion as an intent. setUp clears
 * the API cache so each test's results come from the server.
 */
package com.welveren.accatracker.Search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.welveren.accatracker.API.AppManagerCache;
import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;
import com.welveren.accatracker.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Kept so that assertOpens can pass intents to the same MainActivity.
     */
    ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        TestSupport.startServer();
        // Without this, results cached by an earlier test could answer the query.
        AppManagerCache.getInstance(RuntimeEnvironment.getApplication()).clearAllCaches();
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
    }

    /** The matches screen's search button and the search screen it starts. */
    ActivityController<SearchResultsActivity> openSearch() {
        main = TestSupport.setup(MainActivity.class, null);
        // A short idle lets the matches screen finish starting before its menu is used.
        TestSupport.idleFor(200);
        ((Toolbar) main.get().findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // The search screen is recorded, not launched, so the test builds it from that intent.
        Intent i = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), i.getComponent().getClassName());
        return TestSupport.setup(SearchResultsActivity.class, i);
    }

    /** Submits the query in the search field and waits for the list to show the given row count. */
    static RecyclerView search(SearchResultsActivity s, String query, int rows) {
        ((SearchView) s.findViewById(R.id.search_view)).setQuery(query, true);
        RecyclerView list = (RecyclerView) s.findViewById(R.id.search_recycler_view);
        // Both counts are awaited: the adapter's, for the data, and the laid-out children, so that
        // getChildAt returns real rows.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** MainActivity, given what the search screen starts, opens the match screen with that title. */
    void assertOpens(SearchResultsActivity s, String title) {
        // The intent the search screen started is passed to the running MainActivity as a new
        // intent.
        main.newIntent(shadowOf(s).getNextStartedActivity());
        TestSupport.awaitMatch(main.get(), title);
    }

    @Test
    public void searchListsMatchesWithDatesAndTapOpensOne() {
        SearchResultsActivity s = openSearch().get();
        RecyclerView list = search(s, "man utd", 4);
        for (int i = 0; i < 4; i++) {
            View row = list.getChildAt(i);
            assertTrue(text(row, R.id.textTitle), text(row, R.id.textTitle).contains("Man Utd"));
            // Dates read as weekday name, day, month name, four-digit year, then " - " and a
            // 12-hour time ending in AM or PM.
            assertTrue(text(row, R.id.textDate), text(row, R.id.textDate).matches("\\w+day \\d+ \\w+ \\d{4} - \\d+:\\d\\d[AP]M"));
        }
        // Row 1 is expected to be the Liverpool match.
        list.getChildAt(1).performClick();
        assertOpens(s, "Man Utd v Liverpool");
    }

    @Test
    public void shortQueryAndNoHitsShowMessages() {
        SearchResultsActivity s = openSearch().get();
        // A query with no hits still gives one row, the message row.
        RecyclerView list = search(s, "zzzz", 1);
        TestSupport.idleUntil(() -> "No search results found".equals(text(list.getChildAt(0), R.id.empty_message)));
        // The same list is reused; two letters count as too short a search.
        search(s, "ma", 1);
        TestSupport.idleUntil(() -> "Enter a longer search".equals(text(list.getChildAt(0), R.id.empty_message)));
    }

    @Test
    public void suggestionsListMatchesAndChoosingOneOpensIt() {
        // The provider is queried the way the search framework would, with the typed text as the
        // selection argument.
        Uri uri = Uri.parse("content://" + SearchSuggestionsProvider.AUTHORITY + "/search_suggest_query");
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, " ?", new String[] {"man utd"}, null);
        // The suggestions give the same four matches as the full search.
        assertEquals(4, c.getCount());
        c.moveToPosition(1);
        assertTrue(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)).contains("Man Utd"));
        // What the search field sends its own (singleTop) activity when the row is chosen.
        Intent chosen = new Intent(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)))
                .setData(Uri.parse(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))));
        ActivityController<SearchResultsActivity> s = openSearch();
        // The replayed suggestion intent arrives as a new intent to the search screen.
        s.newIntent(chosen);
        assertOpens(s.get(), "Man Utd v Liverpool");
    }
}
