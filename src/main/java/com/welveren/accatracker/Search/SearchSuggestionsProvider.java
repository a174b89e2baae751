/*
 * Answers the platform search box's suggestion queries by running a blocking match search against
 * the API and turning each hit into a two-line suggestion row. query URL-encodes the typed text
 * and fetches the results. Only on an HTTP OK status does it pass them to buildCursorFromResults,
 * which adds one row per match through createRow. Exceptions along the way are caught, leaving an
 * empty cursor. The queue callbacks report errors as short toasts when a context is available.
 */
package com.welveren.accatracker.Search;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.Toast;

import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.API.ApiQueueService;
import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.match;
import com.welveren.accatracker.model.matchesSearchContainer;

import java.net.URLEncoder;

public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider implements ApiQueueService.ApiQueueServiceEvent
{
    static final String TAG = SearchSuggestionsProvider.class.getSimpleName();
    /**
     * The fully qualified class name serves as the authority, so the provider must be registered
     * under exactly this string for recent-suggestion storage to reach it.
     */
    public final static String AUTHORITY = SearchSuggestionsProvider.class.getName();
    public final static int MODE = 3;

    /**
     * Column order must line up, position by position, with the array built in createRow.
     */
    private final static String[] COLUMNS = {
            "_id", // must include this column
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
            SearchManager.SUGGEST_COLUMN_SHORTCUT_ID
    };



    private ApiQueueService apiQueueService = null;

    public SearchSuggestionsProvider()
    {
        // The recent-suggestions base class needs its authority and mode before any query reaches
        // it, hence the call in the constructor.
        setupSuggestions(AUTHORITY, MODE);
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // The typed text arrives as the first selection argument; a null or empty query returns a
        // null cursor, meaning no suggestions.
        String query = (selectionArgs)[0];

        if ((query == null) || (query.length()==0))
        {

        }
        else
        {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);

            String encodedquery = null;
            try {
                // Encoding as UTF-8 keeps spaces and symbols intact in the request, e.g. "man utd"
                // becomes "man+utd".
                encodedquery = URLEncoder.encode(query, "UTF-8");
            } catch (Exception e)
            {

            }

            ApiManager.ApiEndpoints ep = ApiManager.getService(getContext());

            try
            {
                // Blocks until the server replies. A non-OK status leaves the cursor empty, and
                // any exception is caught below, so an empty cursor is still returned.
                matchesSearchContainer mc = ep.getSearchResultsBlocking(encodedquery);
                if (mc.getHttp_code().equals(ApiManager.kHTTP_OK)) {
                    buildCursorFromResults(cursor, mc);
                }
            }
            catch (Exception e2)
            {
            }

            return cursor;
        }
        return null;
    }

    void buildCursorFromResults (MatrixCursor cursor, matchesSearchContainer mc)
    {
        try {
            matchesSearchContainer.matchesSearchResults mr = (matchesSearchContainer.matchesSearchResults) mc.decapsulate();

            if ((mr != null) && (mr.results != null))
            {
                for (int i = 0; i < mr.results.size(); i++) {
                    matchesSearchContainer.matchSearchResult msr = mr.results.get(i);
                    match m = msr._source;
                    // Row ids are the result indexes 0, 1, 2 and so on, and the match id becomes
                    // the intent data, so picking a suggestion fires ACTION_SEARCH carrying that
                    // id.
                    cursor.addRow(createRow(new Integer(i), m.title, m.getNiceDate(), m.match_id.toString()));
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    //The rest of these cursor methods are needed since the class extends ContentProvider
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Every suggestion fires ACTION_SEARCH and is never turned into a shortcut; only the id, the
     * two text lines and the data vary.
     */
    private Object[] createRow(Integer id, String text1, String text2, String name) {
        return new Object[] {id, text1, text2, name, Intent.ACTION_SEARCH  , SearchManager.SUGGEST_NEVER_MAKE_SHORTCUT };
    }

    @Override
    public void dataLoaded(ApiQueueService.restQueueItem rqi, RestObject ro, Boolean complete) {
        if (apiQueueService!=null) {
            apiQueueService.continueRestQueuing();
        }
    }

    @Override
    public void dataLoadedWithError(ApiQueueService.restQueueItem rqi, RestObject roError) {
        String s ;
        if ((roError != null) && (roError.getMessage() != null) ) {
            s = String.format("Loaded with error: %s", roError.getMessage());
        } else {
            s = String.format("Loaded with error");
        }
        if (getContext() != null)
            Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void dataFailed(ApiQueueService.restQueueItem rqi, String errorMessage) {
        if (getContext() != null)
        {
            Toast t = Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT);
            if (t != null)
                t.show();
        }
    }
}
