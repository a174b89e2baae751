/*
 * Robolectric tests of the match screen that MainActivity opens by match id, run on a tall screen
 * so the lists lay out many rows. Before each test, setUp starts the stub server, clears the API
 * cache and the bet slip, and clears the image redirect helper's static instance by reflection. A
 * test opens a match with showMatch and waits for its header. It then finds a tab's fragment among
 * the match fragment's children, waits until that fragment's RecyclerView has the expected row
 * count, and reads the row views. Some tests fetch the stub's JSON, edit it, and put it into
 * AppManagerCache under the match's key, so the screen shows the edited answer instead of the
 * server's.
 */
package com.welveren.accatracker.Fragments.Match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.API.AppManagerCache;
import com.welveren.accatracker.Fragments.Matches.MatchesFragment;
import com.welveren.accatracker.Helpers.ImageRedirectHelper;
import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;
import com.welveren.accatracker.TestSupport;
import com.welveren.accatracker.model.bet;
import com.welveren.accatracker.model.betManager;
import com.welveren.accatracker.model.match;
import com.welveren.accatracker.model.offerContainer;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The match screen, opened from MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class MatchScreenTest {
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // Clearing the cache keeps one test's cached or edited answers from reaching the next;
        // betManager is a shared instance, so its bets are emptied as well.
        AppManagerCache.getInstance(RuntimeEnvironment.getApplication()).clearAllCaches();
        betManager.getInstance().removeAllBets();
        // the image redirect helper keeps the first test's context and the redirects it met
        Field helper = ImageRedirectHelper.class.getDeclaredField("ourInstance");
        helper.setAccessible(true);
        // The static field is cleared with a null receiver before the activity is built.
        helper.set(null, null);
        activity = TestSupport.setup(MainActivity.class, null).get();
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
    }

    Fragment top() {
        // The match screen replaces whatever is in the container, so this gives the match fragment
        // once it is open.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    View view(int id) {
        // Returns null while the fragment has no view, so polling conditions can call this before
        // the screen is built.
        return top().getView() == null ? null : top().getView().findViewById(id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        TextView v = (TextView) view(id);
        return v == null ? null : v.getText().toString();
    }

    ATMaterialViewPager pager() {
        return (ATMaterialViewPager) view(R.id.materialViewPager);
    }

    /** Opens the match by its id, as MainActivity.showMatch, and waits for its header. */
    void open(int id, String title) {
        activity.showMatch(null, id);
        TestSupport.awaitMatch(activity, title);
    }

    /**
     * idleUntil fails with an AssertionError on timeout; catching it and asserting equality puts
     * the expected and actual text in the failure message.
     */
    static void await(String expected, Supplier<String> actual) {
        try {
            TestSupport.idleUntil(() -> expected.equals(actual.get()));
        } catch (AssertionError e) {
            assertEquals(expected, actual.get());
        }
    }

    String tabs() {
        // The strip's first child holds one TextView per tab; the titles are joined with spaces,
        // as in "ODDS STATS EVENTS BETTING".
        ViewGroup strip = (ViewGroup) pager().getPagerTitleStrip().getChildAt(0);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            s.append(i > 0 ? " " : "").append(((TextView) strip.getChildAt(i)).getText());
        }
        return s.toString();
    }

    /** The list of the tab of that kind, once it has that many rows (row 0 is the space under the header). */
    RecyclerView page(Class<? extends Fragment> kind, int rows) {
        // A one-element array lets the lambda store the list, since a lambda can only capture
        // effectively final locals.
        RecyclerView[] list = new RecyclerView[1];
        TestSupport.idleUntil(() -> {
            for (Fragment f : top().getChildFragmentManager().getFragments()) {
                // If several child fragments match, the last one with a view wins.
                if (kind.isInstance(f) && f.getView() != null) list[0] = (RecyclerView) f.getView().findViewById(R.id.my_recycler_view);
            }
            // Waits for the exact item count and for the last row to be bound. For example,
            // page(OddsListFragment.class, 11) returns only once row 10 exists, so row(list, 10)
            // cannot hit a null holder.
            return list[0] != null && list[0].getAdapter().getItemCount() == rows && list[0].findViewHolderForAdapterPosition(rows - 1) != null;
        });
        return list[0];
    }

    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static int image(View parent, int id) {
        // Robolectric records which drawable resource an image was loaded from, and tests compare
        // that id to R.drawable values.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void slide(View card, int id, int progress) {
        SeekBar bar = (SeekBar) card.findViewById(id);
        bar.setProgress(progress);
        // The listener is called again with fromUser true, as a drag would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    MenuItem basket() {
        // The basket is looked up on the match pager's own toolbar, which replaces the activity's
        // while a match is shown.
        return pager().getToolbar().getMenu().findItem(R.id.action_betbasket);
    }

    @Test
    public void aRowOfTheListOpensItsMatch() {
        ViewPager days = (ViewPager) activity.findViewById(R.id.pager);
        RecyclerView[] list = new RecyclerView[1];
        // The list is stored inside the condition so that it can be clicked once row 1 is bound on
        // page 3.
        TestSupport.idleUntil(() -> days.getAdapter() != null
                && (list[0] = (RecyclerView) ((MatchesFragment.ScreenSlidePagerAdapter) days.getAdapter()).getFragment(3).getView().findViewById(R.id.my_recycler_view)) != null
                && list[0].findViewHolderForAdapterPosition(1) != null);
        list[0].findViewHolderForAdapterPosition(1).itemView.performClick(); // today's second match

        TestSupport.awaitMatch(activity, "Man City v Spurs");
        await("ODDS STATS EVENTS BETTING", this::tabs);
        // Opening a match hides the list fragment and the activity toolbar and shows the pager's
        // toolbar in their place.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("section0").isHidden());
        assertEquals(View.GONE, activity.findViewById(R.id.tool_bar).getVisibility());
        assertEquals(View.VISIBLE, pager().getToolbar().getVisibility());
    }

    @Test
    public void aGoalWhoseAnswerHasNoAssistDataStillShowsWithTheOtherEvents() throws Exception {
        // The stub's real answer is fetched over HTTP so that only the one field differs from what
        // the server sends.
        JsonObject answer = new Gson().fromJson(new InputStreamReader(new URL(activity.getString(R.string.api_base_url) + "/match/1008").openStream()), JsonObject.class);
        answer.getAsJsonObject("payload").getAsJsonArray("events").get(2).getAsJsonObject().getAsJsonObject("data").remove("assist_data"); // the own goal
        // The edited answer is cached under the load-match call and the match's id, so opening
        // 1008 reads it rather than the server.
        AppManagerCache.getInstance(RuntimeEnvironment.getApplication()).cacheCall(new Gson().fromJson(answer, match.class), ApiManager.savedCall.eLoadMatch, "1008");
        open(1008, "Man Utd v Liverpool");
        RecyclerView events = page(EventsListFragment.class, 7);
        // Both goals still show, each with its team and side, when the assist data is missing.
        assertEquals("home Liverpool: Grant (70')", event(row(events, 3)) + text(row(events, 3), R.id.player_name));
        assertEquals("home Man Utd: Corr (30')", event(row(events, 5)) + text(row(events, 5), R.id.player_name));
    }

    @Test
    public void theHeaderShowsTheMinuteHalfTimeFullTimeOrTheTimeToKickOff() {
        open(1010, "Man City v Spurs");
        // A match in play shows the minute with an apostrophe, then the score.
        assertEquals("67' 1 - 0", text(R.id.matchTime) + " " + text(R.id.matchScore));
        open(1011, "Sevilla v Real Madrid");
        assertEquals("Half Time 0 - 1", text(R.id.matchTime) + " " + text(R.id.matchScore));
        open(1008, "Man Utd v Liverpool");
        assertEquals("Full Time 2 - 0", text(R.id.matchTime) + " " + text(R.id.matchScore));
        open(1014, "Liverpool v Man City"); // tomorrow: under 2 days away
        // The exact text depends on the clock at the time of the run, so either format is
        // accepted.
        assertTrue(text(R.id.matchTime), text(R.id.matchTime).matches("1 days, \\d+ hours|\\d+ hours, \\d+ minutes"));
        // Before kick-off the score is empty.
        assertEquals("", text(R.id.matchScore));

        // its venue has no image on the server: the 302 is remembered (and the generic image shown)
        TestSupport.idleUntil(() -> PreferenceManager.getDefaultSharedPreferences(activity).getString("redirectedCache", "").contains("/images/venues/104.jpg"));
        // A path the server answered without redirecting must not be recorded.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getString("redirectedCache", "").contains("/images/teams/4.png"));
    }

    @Test
    public void extraTimeOrPenaltyScoresShowBesideTheFullTimeOnes() {
        open(1009, "Everton v Newcastle"); // 1-1, 2-2 after extra time, 4-3 on penalties
        // The full-time score stays outside the brackets and the shootout score 4-3 goes inside
        // them.
        assertEquals("PS", text(R.id.matchTime));
        assertEquals("AET \n1(4)-1(3)", text(R.id.matchScore));

        match m = pager().mTheMatch;
        m.match_info.penalty_shootout = null;
        pager().setMatch(m);
        // With no shootout, the brackets hold the extra-time score of 2-2.
        assertEquals("AET \n1(2)-1(2)", text(R.id.matchScore));

        m.match_info.full_time.team_b = 0;
        m.match_info.extra_time.team_b = 0; // 2-0 after 1-0: a side on nil makes it no extra-time score
        pager().setMatch(m);
        assertEquals("AET \n(Full Time 1 - 0)", text(R.id.matchScore)); // AET still: 120 minutes played
        m.match_info.minute = 90; // ended in stoppage time: minute_extra stays 2
        pager().setMatch(m);
        // Once the minute is 90, the header reads Full Time with the score on one line instead of
        // AET.
        assertEquals("Full Time 1 - 0", text(R.id.matchTime) + " " + text(R.id.matchScore));
    }

    @Test
    public void tabsShowOddsStatsEventsAndOffersOnlyWhenTheMatchHasThem() {
        open(1010, "Man City v Spurs"); // playing, one offer
        await("ODDS STATS EVENTS BETTING", this::tabs);
        open(1008, "Man Utd v Liverpool"); // played: no odds; no offer
        await("STATS EVENTS", this::tabs);
        open(1012, "Arsenal v Chelsea"); // not started
        await("ODDS BETTING", this::tabs);
        open(1016, "Everton v Man Utd"); // no odds, no offer
        // With no tabs expected, polling on the text could pass before the answer arrived, so the
        // test waits for every request first.
        TestSupport.awaitRequests(); // the offers, whose answer sets the pages
        assertEquals("", tabs());
    }

    @Test
    public void oddsGoToTheSlipOnePerMatchAndCanBeTakenOut() {
        open(1010, "Man City v Spurs");
        // Row 0 is the header spacer; market title rows and odd rows follow it.
        RecyclerView odds = page(OddsListFragment.class, 11);
        assertEquals("Match Result", text(row(odds, 1), R.id.marketname));
        assertEquals("Home 3/10", text(row(odds, 2), R.id.oddname) + " " + text(row(odds, 2), R.id.oddvalue));
        assertEquals("Both Teams To Score", text(row(odds, 5), R.id.marketname));

        row(odds, 2).findViewById(R.id.add_bet).performClick();
        TestSupport.idleFor(200);
        // Adding the odd puts a bet in the slip, turns the row's button into a remove icon and
        // sets the basket badge to 1.
        bet b = betManager.getInstance().getBet(0);
        assertEquals("Match Result Home", b.name + " " + b.odd.name);
        assertEquals(R.drawable.remove, image(row(odds, 2), R.id.add_bet));
        assertEquals("1", ((TextView) basket().getActionView().findViewById(com.mikepenz.actionitembadge.library.R.id.menu_badge)).getText().toString());

        row(odds, 6).findViewById(R.id.layout_lh).performClick(); // both teams to score: Yes
        TestSupport.idleFor(200);
        // Choosing another market in the same match replaces the bet, so the count stays at 1 and
        // the first row's icon reverts to add.
        assertEquals(1, betManager.getInstance().getBetCount());
        assertEquals("Yes", betManager.getInstance().getBet(0).odd.name);
        assertEquals(R.drawable.add, image(row(odds, 2), R.id.add_bet));
        assertEquals(R.drawable.remove, image(row(odds, 6), R.id.add_bet_lh));

        row(odds, 6).findViewById(R.id.layout_lh).performClick();
        TestSupport.idleFor(200);
        // Clicking the chosen odd again takes it out, and the basket hides once the slip is empty.
        assertEquals(0, betManager.getInstance().getBetCount());
        assertFalse(basket().isVisible());
    }

    @Test
    public void slidersLookUpTheOverUnderAndCorrectScoreOdds() {
        open(1010, "Man City v Spurs");
        RecyclerView odds = page(OddsListFragment.class, 11);
        View goals = row(odds, 8); // lines 1.5, 2.5, 3.5: the slider runs from Under 3.5 by 0 to Over 3.5
        assertEquals("Slide for odds n/a", text(goals, R.id.oddname) + " " + text(goals, R.id.oddvalue));
        // Until the slider moves there is no odd, and the add button is dimmed to half alpha.
        assertEquals(0.5f, goals.findViewById(R.id.add_bet).getAlpha(), 0);
        slide(goals, R.id.seek_bar, 2);
        // Progress 2 lands on Under 1.5.
        assertEquals("Under 1.5 33/10", text(goals, R.id.oddname) + " " + text(goals, R.id.oddvalue));
        // Using the slider's max keeps the test independent of the number of steps.
        slide(goals, R.id.seek_bar, ((SeekBar) goals.findViewById(R.id.seek_bar)).getMax());
        assertEquals("Over 3.5 16/5", text(goals, R.id.oddname) + " " + text(goals, R.id.oddvalue));
        goals.findViewById(R.id.add_bet).performClick();
        TestSupport.idleFor(200);
        bet b = betManager.getInstance().getBet(0);
        assertEquals("Total Goals Over 3.5", b.name + " " + b.odd.name);

        View score = row(odds, 10); // listed scores: home 1 to 3, away 0 to 1
        assertEquals("1 3 0 1", text(score, R.id.score_lh_min) + " " + text(score, R.id.score_lh_max) + " "
                + text(score, R.id.score_rh_min) + " " + text(score, R.id.score_rh_max));
        // Both sliders start at their minimum, so the first score shown is 1 - 0.
        assertEquals("1 - 0 8/5", text(score, R.id.oddname) + " " + text(score, R.id.oddvalue));
        slide(score, R.id.seek_bar_lh, 2);
        slide(score, R.id.seek_bar_rh, 1);
        // Each slider's progress is added to its minimum: home 1 + 2 = 3 and away 0 + 1 = 1 give 3
        // - 1 at 16/1.
        assertEquals("3 - 1 16/1", text(score, R.id.oddname) + " " + text(score, R.id.oddvalue));
    }

    @Test
    public void statsShowPossessionAsABarAndMarkTheHigherValue() {
        open(1010, "Man City v Spurs");
        RecyclerView stats = page(StatsListFragment.class, 14);
        assertEquals("64 36", text(row(stats, 1), R.id.score_lh) + " " + text(row(stats, 1), R.id.score_rh));
        // For possession, the bar's progress is the home share, 64.
        assertEquals(64, ((SeekBar) row(stats, 1).findViewById(R.id.seek_bar)).getProgress());
        assertEquals("88 Attacks 51", text(row(stats, 2), R.id.score_lh) + " " + text(row(stats, 2), R.id.stat_name) + " " + text(row(stats, 2), R.id.score_rh));
        // The higher value of a pair is green and the lower one red.
        assertEquals(R.drawable.numberbg_green, image(row(stats, 2), R.id.score_lh_bg));
        assertEquals(R.drawable.numberbg_red, image(row(stats, 2), R.id.score_rh_bg));
        assertEquals("Free Kicks", text(row(stats, 9), R.id.stat_name)); // 7 against 10
        assertEquals(R.drawable.numberbg_red, image(row(stats, 9), R.id.score_lh_bg));
        assertEquals(R.drawable.numberbg_green, image(row(stats, 9), R.id.score_rh_bg));
        assertEquals("Shots Woodwork", text(row(stats, 7), R.id.stat_name)); // 0 all
        assertEquals(R.drawable.numberbg_green, image(row(stats, 7), R.id.score_lh_bg));
        // When both values are equal, both sides are green.
        assertEquals(R.drawable.numberbg_green, image(row(stats, 7), R.id.score_rh_bg));
    }

    /** Home events on the left, away ones on the right. */
    static String event(View row) {
        // The side comes from where the team image sits in the laid-out row, so the row must have
        // been measured.
        boolean home = row.findViewById(R.id.team_image).getLeft() < row.getWidth() / 2;
        return (home ? "home " : "away ") + text(row, R.id.team_name) + ": ";
    }

    @Test
    public void eventsShowGoalsCardsAndSubstitutionsLatestFirstBetweenKickOffAndFullTime() {
        open(1008, "Man Utd v Liverpool");
        RecyclerView events = page(EventsListFragment.class, 7);
        // Events run newest first, between a Full time row at the top and a Kick off row at the
        // bottom, with row 0 as the spacer.
        assertEquals("Full time", ((TextView) row(events, 1)).getText().toString());
        assertEquals("home Man Utd: Penn (80') for Corr (80')", event(row(events, 2))
                + text(row(events, 2), R.id.player_name_on) + " for " + text(row(events, 2), R.id.player_name_off));
        assertEquals("home Liverpool: Grant (70')", event(row(events, 3)) + text(row(events, 3), R.id.player_name)); // own goal
        assertEquals(R.drawable.ball_og, image(row(events, 3), R.id.event_image));
        assertEquals("away Liverpool: Grant (52')", event(row(events, 4)) + text(row(events, 4), R.id.player_name));
        assertEquals(R.drawable.yellowcard_round, image(row(events, 4), R.id.event_image));
        assertEquals("home Man Utd: Corr (30')", event(row(events, 5)) + text(row(events, 5), R.id.player_name));
        assertEquals(R.drawable.ball, image(row(events, 5), R.id.event_image));
        assertEquals("Kick off", ((TextView) row(events, 6)).getText().toString());
    }

    @Test
    public void offersForNewAndExistingCustomersOpenToRedeemTheirLink() {
        open(1010, "Man City v Spurs"); // one offer, for both kinds of customer
        RecyclerView offers = page(OffersListFragment.class, 5);
        assertEquals("Offers for New Customers", text(row(offers, 1), R.id.header_title));
        assertEquals("Price boost", text(row(offers, 2), R.id.offer_title));
        assertEquals("Offers for Existing Customers", text(row(offers, 3), R.id.header_title));
        // A collapsed offer has no redeem button until its row is tapped.
        assertNull(row(offers, 4).findViewById(R.id.redeem));

        row(offers, 4).performClick();
        TestSupport.idleUntil(() -> row(offers, 4).findViewById(R.id.redeem) != null);
        assertEquals("Man City to beat Spurs, boosted.", text(row(offers, 4), R.id.offer_text));
        row(offers, 4).findViewById(R.id.redeem).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // Redeem starts a view intent on the offer's link.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.luckyodds.example/boosts", browser.getDataString());
    }

    @Test
    public void offersForExistingCustomersAloneListUnderTheirHeader() throws Exception {
        JsonObject answer = new Gson().fromJson(new InputStreamReader(new URL(activity.getString(R.string.api_base_url) + "/offers/1010").openStream()), JsonObject.class);
        // With the only offer marked existing, the new-customer header goes away and the list
        // shrinks to 3 rows.
        answer.getAsJsonArray("payload").get(0).getAsJsonObject().addProperty("type", "existing");
        AppManagerCache.getInstance(RuntimeEnvironment.getApplication()).cacheCall(new Gson().fromJson(answer, offerContainer.class), ApiManager.savedCall.eGetOffers, "1010");
        open(1010, "Man City v Spurs");
        RecyclerView offers = page(OffersListFragment.class, 3);
        assertEquals("Offers for Existing Customers", text(row(offers, 1), R.id.header_title));
        assertEquals("Price boost", text(row(offers, 2), R.id.offer_title));

        row(offers, 2).performClick();
        TestSupport.idleUntil(() -> row(offers, 2).findViewById(R.id.redeem) != null);
        assertEquals("Man City to beat Spurs, boosted.", text(row(offers, 2), R.id.offer_text));
    }

    @Test
    public void aMatchUnderWayWithNoFullTimeScoreYetShowsItsMinuteAndNoScore() throws Exception {
        JsonObject answer = new Gson().fromJson(new InputStreamReader(new URL(activity.getString(R.string.api_base_url) + "/match/1010").openStream()), JsonObject.class);
        answer.getAsJsonObject("payload").getAsJsonObject("match_info").remove("full_time");
        AppManagerCache.getInstance(RuntimeEnvironment.getApplication()).cacheCall(new Gson().fromJson(answer, match.class), ApiManager.savedCall.eLoadMatch, "1010");
        open(1010, "Man City v Spurs");
        // With no full-time score, the score view is empty, which leaves the trailing space from
        // the concatenation.
        assertEquals("67' ", text(R.id.matchTime) + " " + text(R.id.matchScore));
    }

    @Test
    public void theMatchReloadsEachMinuteWithoutTheSpinner() throws Exception {
        open(1010, "Man City v Spurs");
        RecyclerView first = page(OddsListFragment.class, 11); // the first loads are done
        TextView time = (TextView) view(R.id.matchTime);
        // Blanking the text means the final check proves that the reload wrote the minute again.
        time.setText("");
        // a minute on: the cached match has run out too (its clock is the device's, not the looper's),
        // and odds run out at once, so the odds page that the reload rebuilds loads them from the server
        AppManagerCache cache = AppManagerCache.getInstance(activity);
        cache.clearAllCaches();
        Field policies = AppManagerCache.class.getDeclaredField("cacheTimePolicy");
        policies.setAccessible(true);
        ((Map<?, ?>) policies.get(cache)).remove(ApiManager.savedCall.eGetOdds.name());
        // Advancing the main looper by a minute fires the screen's periodic reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // the whole reload: the match's answer, then the rebuilt odds page, through that page's load
        TestSupport.idleUntil(() -> {
            // Asserting inside the condition fails at once if the spinner is ever visible during
            // the reload.
            assertNotEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
            OddsListFragment rebuilt = null;
            for (Fragment f : top().getChildFragmentManager().getFragments()) {
                // A resumed odds fragment whose list is not the first one is the page that the
                // reload rebuilt.
                if (f instanceof OddsListFragment && f.isResumed() && f.getView().findViewById(R.id.my_recycler_view) != first) rebuilt = (OddsListFragment) f;
            }
            return rebuilt != null && time.getText().length() > 0 && !rebuilt.isLoading();
        });
        assertEquals("67'", time.getText().toString());
    }

    @Test
    public void theUpArrowGoesBackToTheListAndItsToolbar() {
        open(1010, "Man City v Spurs");
        Toolbar matchBar = pager().getToolbar();
        // The up arrow exists only once the navigation icon is set; it is the toolbar's
        // ImageButton child, and clicking it acts like a tap on the arrow.
        TestSupport.idleUntil(() -> activity.getSupportActionBar().getTitle() != null && matchBar.getNavigationIcon() != null);
        for (int i = 0; i < matchBar.getChildCount(); i++) {
            if (matchBar.getChildAt(i) instanceof ImageButton) matchBar.getChildAt(i).performClick();
        }
        // Going back pops the match off the back stack; then the activity toolbar, the list
        // fragment and the live action return.
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);

        Toolbar bar = (Toolbar) activity.findViewById(R.id.tool_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("section0").isHidden());
        TestSupport.idleUntil(() -> bar.getMenu().findItem(R.id.action_live) != null);
    }

    @Test
    public void eventsWithoutATeamShowOnTheAwaySide() {
        open(1010, "Man City v Spurs");
        RecyclerView events = page(EventsListFragment.class, 5);
        // The adapter is reached through the view holder's field so that the events it shows can
        // be edited in place.
        MatchEventsAdapter adapter = ((MatchEventsAdapter.ViewHolder) events.findViewHolderForAdapterPosition(1)).adapter;
        for (com.welveren.accatracker.model.event e : adapter.mMatch.match_events) e.team_id = null;
        events.getAdapter().notifyDataSetChanged();
        TestSupport.idleUntil(() -> events.findViewHolderForAdapterPosition(4) != null);
        // Once their team ids are null, the substitution and the card both show on the away side.
        assertEquals("away Spurs: Dale (61')", event(row(events, 1)) + text(row(events, 1), R.id.player_name_on));
        assertEquals("away Spurs: Nunes (24')", event(row(events, 3)) + text(row(events, 3), R.id.player_name));
    }

    @Test
    public void theMinutesReloadRebuildsThePages() {
        open(1010, "Man City v Spurs");
        page(OddsListFragment.class, 11); // the first loads are done
        TextView possession = (TextView) row(page(StatsListFragment.class, 14), 1).findViewById(R.id.score_lh);
        // Blanking the text means only a rebuilt page can show 64 again.
        possession.setText(""); // what the page showed a minute ago
        AppManagerCache.getInstance(activity).clearAllCaches();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The page is looked up on every poll, because the rebuilt page has a new list.
        await("64", () -> text(row(page(StatsListFragment.class, 14), 1), R.id.score_lh));
    }
}
