/*
 * Robolectric tests of the start-up and the day-paged matches list in MainActivity, run against
 * the stub server on a tall screen. setUp clears the API cache and the bet slip, and start builds
 * MainActivity and waits for today's list. The helpers reach a day's RecyclerView through the
 * pager adapter, read each attached row as its home team plus score or kick-off time, and find a
 * row by its home team. Some tests put edited or built answers into AppManagerCache before
 * MainActivity starts, so the activity uses those instead of the server's.
 */
package com.welveren.accatracker.Fragments.Matches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.API.AppManagerCache;
import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;
import com.welveren.accatracker.TestSupport;
import com.welveren.accatracker.model.betManager;
import com.welveren.accatracker.model.calendar;
import com.welveren.accatracker.model.matchesContainer;
import com.welveren.accatracker.model.user;

import java.io.InputStreamReader;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The start and the matches screen, from MainActivity as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class MatchesScreenTest {
    static final int TODAY = 3; // the stub's calendar runs from three days ago to three days on

    MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.startServer();
        AppManagerCache.getInstance(RuntimeEnvironment.getApplication()).clearAllCaches();
        betManager.getInstance().removeAllBets();
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
    }

    void start() {
        activity = TestSupport.setup(MainActivity.class, null).get();
        waitForList(TODAY);
    }

    ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    ViewGroup tab(int position) {
        // The tab strip's first child holds one view per day, in pager order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        return (ViewGroup) tabs.getChildAt(position);
    }

    RecyclerView list(int page) {
        MatchesFragment.ScreenSlidePagerAdapter adapter = (MatchesFragment.ScreenSlidePagerAdapter) pager().getAdapter();
        // Returns null while the adapter, the page fragment or its view is missing, so waitForList
        // can poll it.
        View v = adapter == null || adapter.getFragment(page) == null ? null : adapter.getFragment(page).getView();
        return v == null ? null : (RecyclerView) v.findViewById(R.id.my_recycler_view);
    }

    void waitForList(int page) {
        TestSupport.idleUntil(() -> list(page) != null && list(page).getAdapter() != null);
        // The extra idle lets rows bind and lay out after the adapter is set, because rows reads
        // the attached child views.
        TestSupport.idleFor(200);
    }

    /** Each row's home team, then what its left panel shows: the score or the kick-off time. */
    List<String> rows(int page) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list(page);
        // Only attached child views are read, so the list holds what is laid out on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A visible playing panel means the row shows a score such as 2-0; otherwise it shows
            // the kick-off time, such as 17:30.
            boolean playing = row.findViewById(R.id.lh_playing_info).getVisibility() == View.VISIBLE;
            rows.add(text(row, R.id.teamname_home) + " " + (playing
                    ? text(row, R.id.fixture_score_home) + "-" + text(row, R.id.fixture_score_away)
                    : text(row, R.id.fixture_time)));
        }
        return rows;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    View row(String homeTeam) {
        RecyclerView list = list(TODAY);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.teamname_home).equals(homeTeam)) return list.getChildAt(i);
        }
        // Fails with the team's name when no attached row has it.
        throw new AssertionError(homeTeam);
    }

    MenuItem basket() {
        return ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_betbasket);
    }

    @Test
    public void firstStartLogsInAndShowsTodaysMatchesByCompetition() {
        start();

        assertEquals(TestSupport.ANDROID_ID, user.loadMe(activity).username);
        // There are seven day pages, and today, at index 3, is current and selected, with the
        // device date's day number on its tab.
        assertEquals(7, pager().getAdapter().getCount());
        assertEquals(TODAY, pager().getCurrentItem());
        assertTrue(tab(TODAY).isSelected() && tab(TODAY).isActivated());
        assertEquals(String.valueOf(LocalDate.now().getDayOfMonth()), text(tab(TODAY), R.id.day_number));
        assertEquals("[Man Utd 2-0, Man City 1-0, Arsenal 17:30, Everton 2-2, Sevilla 0-1, Dortmund 17:30]", rows(TODAY).toString());

        MatchesAdapter adapter = (MatchesAdapter) list(TODAY).getAdapter();
        // Header ids group the rows by competition: rows 0 and 2 share a header, and row 3 starts
        // another.
        assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(2));
        assertTrue(adapter.getHeaderId(2) != adapter.getHeaderId(3));
        TestSupport.awaitRequests(); // the status, which the calendar's answer asks for
        assertNull("the server's version is the app's: no update dialog", ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateDialogShowsWhenTheServersVersionIsNewer() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
        start();

        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null); // with the status's answer
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anotherDaysTabLoadsThatDayAndRefreshGoesToTheNetwork() {
        start();
        tab(TODAY + 1).performClick();
        waitForList(TODAY + 1);

        assertEquals(TODAY + 1, pager().getCurrentItem());
        assertTrue(tab(TODAY + 1).isSelected());
        assertFalse(tab(TODAY).isSelected());
        // Tomorrow's page has 3 items.
        assertEquals(3, list(TODAY + 1).getAdapter().getItemCount());

        // within the cache's minute, a pull to refresh still asks the server: with it gone, the
        // code's connection message shows and the list stops refreshing
        StubServer.stop();
        try {
            // The list's parent is the pull-to-refresh layout.
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) ((View) list(TODAY + 1).getParent());
            swipe.setRefreshing(true);
            // setRefreshing does not notify the listener, so the listener is fetched and called as
            // a pull would call it.
            refreshListener(swipe).onRefresh();
            // The failed request must turn refreshing off again, or this wait times out.
            TestSupport.idleUntil(() -> !swipe.isRefreshing());
        } finally {
            // Restarting in finally keeps the server up for later tests even if the wait fails.
            StubServer.ensureStarted();
        }
        assertEquals("Could not connect to server, please check your connection", ShadowToast.getTextOfLatestToast());
    }

    static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout swipe) {
        try {
            // The listener has no getter, so it is read from the layout's field, and any
            // reflection failure becomes a test failure.
            java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            return (SwipeRefreshLayout.OnRefreshListener) f.get(swipe);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void liveModeShowsMatchesInPlayUntilAnotherDayIsChosen() {
        start();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);
        toolbar.getMenu().performIdentifierAction(R.id.action_live, 0);
        try { // once the live matches, asked for as the list showed, have come
            TestSupport.idleUntil(() -> "[Man City 1-0, Sevilla 0-1]".equals(rows(TODAY).toString()));
        } catch (AssertionError e) {
            assertEquals("[Man City 1-0, Sevilla 0-1]", rows(TODAY).toString());
        }
        // In live mode the menu shows the live-on icon.
        assertEquals(R.drawable.ic_live_on, shadowOf(toolbar.getMenu().findItem(R.id.action_live).getIcon()).getCreatedFromResId());

        tab(TODAY + 1).performClick();
        TestSupport.idleFor(300);
        // Choosing another day turns live mode off, and returning to today shows all 6 matches
        // again.
        assertEquals(R.drawable.ic_live_off, shadowOf(toolbar.getMenu().findItem(R.id.action_live).getIcon()).getCreatedFromResId());
        tab(TODAY).performClick();
        TestSupport.idleFor(300);
        assertEquals(6, list(TODAY).getAdapter().getItemCount());
    }

    @Test
    public void quickBetAddsTheSelectionAndTheIconRemovesIt() {
        start();
        assertFalse(basket().isVisible());

        ((android.widget.ImageView) row("Arsenal").findViewById(R.id.add_bet)).performClick();
        MaterialDialog popup = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView odds = popup.getRecyclerView();
        // The popup holds a title row and odd rows, and the test waits until the first odd row has
        // its text.
        TestSupport.idleUntil(() -> odds.getChildCount() == 6 && text(odds.getChildAt(1), R.id.odds).length() > 0);
        assertEquals("Arsenal v Chelsea", text(odds.getChildAt(0), R.id.title));
        odds.getChildAt(1).performClick();
        TestSupport.idleFor(200);

        // Picking an odd closes the popup, puts the Home selection in the slip, shows the basket
        // with a badge of 1 and turns the row's icon into remove.
        assertFalse(popup.isShowing());
        assertEquals(1, betManager.getInstance().getBetCount());
        assertTrue(betManager.getInstance().getBetSelection().get(0).name.equals("Home"));
        assertTrue(basket().isVisible());
        assertEquals("1", ((TextView) basket().getActionView().findViewById(com.mikepenz.actionitembadge.library.R.id.menu_badge)).getText().toString());
        assertEquals(R.drawable.remove, shadowOf(((android.widget.ImageView) row("Arsenal").findViewById(R.id.add_bet)).getDrawable()).getCreatedFromResId());

        ((android.widget.ImageView) row("Arsenal").findViewById(R.id.add_bet)).performClick();
        TestSupport.idleFor(200);
        // Tapping the icon again takes the bet out, hides the basket and restores the add icon.
        assertEquals(0, betManager.getInstance().getBetCount());
        assertFalse(basket().isVisible());
        assertEquals(R.drawable.add, shadowOf(((android.widget.ImageView) row("Arsenal").findViewById(R.id.add_bet)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unreachableServerShowsTheCodesMessage() {
        StubServer.stop();
        try {
            // The activity is built while the server is down, so its first requests fail.
            activity = TestSupport.setup(MainActivity.class, null).get();
            TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            StubServer.ensureStarted();
        }
        assertEquals("Could not connect to server, please check your connection", ShadowToast.getTextOfLatestToast());
        // After the failure, the spinner is hidden again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.spinner).getVisibility());
    }

    @Test
    public void aNewDaysCalendarAtResumeRebuildsTheDayPages() {
        StringBuilder days = new StringBuilder(); // the days around yesterday, as the app kept them
        // Seven days, from four days back to two days on, with the day before today marked today.
        // Index 3 is k = -1, so the today page holds yesterday's matches.
        for (int k = -4; k <= 2; k++) {
            days.append(days.length() > 0 ? "," : "").append(String.format("{\"type\":\"%s\",\"short_date\":\"%s\",\"day_number\":1}",
                    k < -1 ? "past" : k == -1 ? "today" : "future", LocalDate.now().plusDays(k)));
        }
        calendar yesterdays = new calendar();
        yesterdays.loadCacheEntry("[" + days + "]");
        // Cached under the calendar call, this makes MainActivity start from yesterday's calendar
        // instead of asking the server.
        AppManagerCache.getInstance(RuntimeEnvironment.getApplication()).cacheCall(yesterdays, ApiManager.savedCall.eLoadCalendar, null);
        ActivityController<MainActivity> controller = TestSupport.setup(MainActivity.class, null);
        activity = controller.get();
        waitForList(TODAY);
        assertEquals("[Spurs 0-0, Chelsea 0-2, Barcelona 4-1]", rows(TODAY).toString()); // yesterday's

        AppManagerCache.getInstance(activity).clearAllCaches();
        // With the cache empty, pausing and resuming makes the app fetch the current calendar, and
        // today's matches move onto page 3.
        controller.pause().resume();
        String today = "[Man Utd 2-0, Man City 1-0, Arsenal 17:30, Everton 2-2, Sevilla 0-1, Dortmund 17:30]";
        // Polling and then asserting on timeout puts the expected and actual rows in the failure
        // message.
        try {
            TestSupport.idleUntil(() -> list(TODAY) != null && list(TODAY).getAdapter() != null && today.equals(rows(TODAY).toString()));
        } catch (AssertionError e) {
            assertEquals(today, rows(TODAY).toString());
        }
    }

    @Test
    public void aDayPageWhoseViewIsMadeAgainShowsItsListAgain() {
        start();
        Fragment page = ((MatchesFragment.ScreenSlidePagerAdapter) pager().getAdapter()).getFragment(TODAY);
        page.getFragmentManager().beginTransaction().detach(page).commitNow();
        // Detaching and attaching destroys the page's view and makes a new one.
        page.getFragmentManager().beginTransaction().attach(page).commitNow();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);
        toolbar.getMenu().performIdentifierAction(R.id.action_live, 0); // before the list has its adapter again
        // Toggling twice leaves live mode off, so the full day's list is expected back.
        toolbar.getMenu().performIdentifierAction(R.id.action_live, 0);

        waitForList(TODAY);
        assertEquals(6, list(TODAY).getAdapter().getItemCount());
        // The rebuilt page shows its 6 rows again with the spinner hidden.
        assertEquals(View.INVISIBLE, page.getView().findViewById(R.id.spinner).getVisibility());
    }

    @Test
    public void aMatchUnderWayWithNoFullTimeScoreYetShowsNoScore() throws Exception {
        String date = LocalDate.now().toString();
        JsonObject answer = new Gson().fromJson(new InputStreamReader(new URL(RuntimeEnvironment.getApplication().getString(R.string.api_base_url) + "/matches/" + date).openStream()), JsonObject.class);
        // Edits the stub's real answer for today's date, so only that one field differs.
        answer.getAsJsonArray("payload").get(1).getAsJsonObject().getAsJsonObject("match_info").remove("full_time"); // Man City, playing
        // Cached under the matches call with the date as key, so today's page reads the edited
        // answer.
        AppManagerCache.getInstance(RuntimeEnvironment.getApplication()).cacheCall(new Gson().fromJson(answer, matchesContainer.class), ApiManager.savedCall.eLoadMatches, date);
        start();
        // A playing match without a full-time score shows both scores empty around the dash.
        assertEquals("[Man Utd 2-0, Man City -, Arsenal 17:30, Everton 2-2, Sevilla 0-1, Dortmund 17:30]", rows(TODAY).toString());
    }
}
