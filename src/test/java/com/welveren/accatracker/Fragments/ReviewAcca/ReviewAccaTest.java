/*
 * Drives the bet slip end to end under Robolectric against a local stub server. Each test fills
 * the shared betManager singleton through MainActivity's quick-bet popup, opens ReviewAccaActivity
 * from the basket, and steps it from the review list to the bookmakers' odds and then the save
 * screen by tapping Continue. Results are checked on screen and also by asking the stub server
 * over HTTP as the same device user, so a saved acca can be read back with its bookmaker and bets.
 * The helpers must run in order: openSlip, then compare, then next to reach the save screen, then
 * save.
 */
package com.welveren.accatracker.Fragments.ReviewAcca;

import static com.welveren.accatracker.TestSupport.ANDROID_ID;
import static com.welveren.accatracker.TestSupport.closeActivities;
import static com.welveren.accatracker.TestSupport.idleFor;
import static com.welveren.accatracker.TestSupport.idleUntil;
import static com.welveren.accatracker.TestSupport.setup;
import static com.welveren.accatracker.TestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.welveren.accatracker.API.AppManagerCache;
import com.welveren.accatracker.Fragments.Matches.MatchesFragment;
import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;
import com.welveren.accatracker.ReviewAccaActivity;
import com.welveren.accatracker.model.betManager;
import com.welveren.accatracker.model.bookieOdds;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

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

/** The bet slip, opened from MainActivity's basket after filling it through the quick-bet popup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ReviewAccaTest {

    /**
     * The matches screen that fills the basket; it stays open under the slip, so its toolbar's
     * basket and badge can still be checked after the slip closes.
     */
    MainActivity main;
    /**
     * Kept beside the activity so a test can recreate or pause the slip.
     */
    ActivityController<ReviewAccaActivity> slipController;
    /**
     * Reassigned after a recreate, because the controller then holds a new instance.
     */
    ReviewAccaActivity slip;

    @Before
    public void setUp() {
        // The server must be up before MainActivity starts, since the activity requests matches as
        // soon as it is created.
        startServer();
        // betManager is process-wide, so bets left by an earlier test would break the count check
        // in addBets.
        betManager.getInstance().removeAllBets();
        // Cleared so odds and matches are fetched again from the freshly started server rather
        // than read from an earlier test's cache.
        AppManagerCache.getInstance(RuntimeEnvironment.getApplication()).clearAllCaches();
        // A null intent starts the matches screen as a plain launch.
        main = setup(MainActivity.class, null).get();
    }

    @After
    public void tearDown() {
        closeActivities();
    }

    /** Adds the home win of the first n matches with odds through the matches list's quick-bet popup. */
    void addBets(int n) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Waits for the n-th visible add button, so that all n rows exist before the first one is
        // tapped.
        idleUntil(() -> addButton(pager, n - 1) != null);
        for (int k = 0; k < n; k++) {
            // Each tap opens a MaterialDialog that lists the match's markets.
            addButton(pager, k).performClick();
            RecyclerView rows = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
            // The wait for row 1's odds to become visible makes sure the price has loaded before
            // the row is tapped.
            idleUntil(() -> rows.getChildAt(1) != null && rows.getChildAt(1).findViewById(R.id.odds).getVisibility() == View.VISIBLE);
            rows.getChildAt(1).performClick();
        }
        // Each popup tap adds one bet, so the count must equal n.
        assertEquals(n, betManager.getInstance().getBetCount());
    }

    /** The k-th add button of today's list, or null before it shows. */
    static View addButton(ViewPager pager, int k) {
        // Each link in the chain can still be missing while the page is loading; the result is
        // then null rather than an exception, so idleUntil keeps polling.
        MatchesFragment.ScreenSlidePagerAdapter a = (MatchesFragment.ScreenSlidePagerAdapter) pager.getAdapter();
        View page = a == null || a.getFragment(pager.getCurrentItem()) == null ? null : a.getFragment(pager.getCurrentItem()).getView();
        RecyclerView list = page == null ? null : (RecyclerView) page.findViewById(R.id.my_recycler_view);
        // Only children the RecyclerView has laid out are searched, so k must fall within the rows
        // on screen.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View add = list.getChildAt(i).findViewById(R.id.add_bet);
            // Rows with no visible add button don't use up k. With k = 1, the first visible button
            // sees 1 and moves k to 0, and the second visible button sees 0 and is returned.
            if (add != null && add.getVisibility() == View.VISIBLE && k-- == 0) return add;
        }
        return null;
    }

    /**
     * The basket is a toolbar menu item with a custom action view.
     */
    MenuItem basket() {
        return ((Toolbar) main.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.action_betbasket);
    }

    String badge() {
        // The count sits in the badge library's own view inside that action view.
        return text(basket().getActionView(), com.mikepenz.actionitembadge.library.R.id.menu_badge);
    }

    /** Fills the slip, taps the basket's badge and runs the bet slip it starts. */
    void openSlip(int bets) {
        addBets(bets);
        // Robolectric records the started intent rather than launching it, so the test builds the
        // slip itself from that intent.
        basket().getActionView().performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(ReviewAccaActivity.class.getName(), i.getComponent().getClassName());
        // The controller is kept for the later recreate and pause tests.
        slipController = setup(ReviewAccaActivity.class, i);
        slip = slipController.get();
    }

    /** Taps the screen's Continue. */
    void next() {
        slip.findViewById(R.id.button_continue).performClick();
        // Idling lets the step change that Continue commits run before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the review list to the bookmakers' odds; waits for them unless told not to. */
    PlaceBetFragment compare(boolean load) {
        next();
        // The container holds whichever step is showing; after one Continue it is the odds
        // comparison.
        PlaceBetFragment f = (PlaceBetFragment) slip.getSupportFragmentManager().findFragmentById(R.id.container);
        // The six children are the stake row at position 0 and five bookmaker rows; row i shows
        // the bookmaker at array index i - 1.
        if (load) idleUntil(() -> list().getChildCount() == 6);
        return f;
    }

    RecyclerView list() {
        return (RecyclerView) slip.findViewById(R.id.my_recycler_view);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void touch(View v) {
        // A single ACTION_UP at (0, 0) is sent instead of performClick, for views that react to
        // touch events. Idling afterwards runs whatever the touch posted.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    AlertDialog dialog(String title) {
        // The title is checked so that a different dialog fails here rather than on a later button
        // press.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, text(d.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
        return d;
    }

    /** Names the acca on the save screen and saves it; waits until the bet slip closes. */
    void save(String name) {
        ((EditText) slip.findViewById(R.id.editAccaName)).setText(name);
        // Saving is asynchronous; the slip finishing marks that the server has answered.
        slip.findViewById(R.id.button_save).performClick();
        idleUntil(() -> slip.isFinishing());
        assertEquals(name + " saved successfully!", ShadowToast.getTextOfLatestToast());
        // A successful save empties the basket and hides its menu item.
        assertEquals(0, betManager.getInstance().getBetCount());
        assertFalse(basket().isVisible());
    }

    /** Asks the stub server as this device's user. */
    static JsonObject server(String method, String path, String body) throws IOException {
        // The stub server listens on this fixed local port.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18765" + path).openConnection();
        c.setRequestMethod(method);
        // The server keys accas by this header, so reads return only the test device's own accas.
        c.setRequestProperty("X-Username", ANDROID_ID);
        if (body != null) {
            // Output has to be enabled before the request body can be written.
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The whole response body is read and parsed as one JSON object.
        return new Gson().fromJson(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
    }

    @Test
    public void reviewListsBetsAndDeletesOneAfterAsking() {
        // Two bets give two review rows, one per bet, in betManager order.
        openSlip(2);
        assertEquals(2, list().getChildCount());
        for (int i = 0; i < 2; i++) {
            assertEquals(betManager.getInstance().getBet(i).match_title, text(list().getChildAt(i), R.id.matchname));
            assertEquals("Match Result - Home", text(list().getChildAt(i), R.id.betname));
        }
        // Tapping delete only asks first, so the bet count is unchanged until the dialog is
        // confirmed.
        touch(list().getChildAt(0).findViewById(R.id.imageButton));
        assertEquals(2, betManager.getInstance().getBetCount());
        dialog("Delete Bet?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row goes away after the confirm, once the looper has run.
        idleUntil(() -> list().getChildCount() == 1);
        assertEquals(1, betManager.getInstance().getBetCount());
        // The badge follows the new count.
        assertEquals("1", badge());
    }

    @Test
    public void betsAreHeadedByTheirKickOffDateWhenTheDeviceShowsGmt() {
        // The default time zone is JVM-wide, so it is restored in finally so that later tests
        // don't inherit GMT.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT")); // as in the UK in winter
        try {
            openSlip(1);
            // getHeaderView builds the sticky header for position 0 on demand.
            View header = ((StickyRecyclerHeadersDecoration) list().getItemDecorationAt(0)).getHeaderView(list(), 0);
            String date = text(header, R.id.date_text);
            // The header must begin with today's date, written as weekday, day, month and year in
            // UK format, followed by " - ". The assertion message shows the actual text.
            assertTrue(date, date.startsWith(new SimpleDateFormat("EEEE d MMMM y - ", Locale.UK).format(new Date())));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void emptySlipSaysSo() {
        openSlip(1);
        touch(list().getChildAt(0).findViewById(R.id.imageButton));
        dialog("Delete Bet?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A fixed wait is used because the list changes from bet rows to one message row.
        idleFor(100);
        // When the slip is empty, its only row is the message row.
        assertEquals("No bets have been added", text(list().getChildAt(0), R.id.empty_message));
        assertFalse(basket().isVisible());
    }

    @Test
    public void compareShowsEachBookmakersReturnsBestFirstForTheStake() {
        openSlip(2);
        // The bookmaker array is read from the fragment to compute the expected figures.
        List<bookieOdds> bookies = compare(true).getBookieOddsContainer().getBookieOddsArray();
        assertEquals("£10.00", text(list().getChildAt(0), R.id.editStake));
        // The stake row shows the returns of the first, best bookmaker: stake × decimal_total, so
        // 10 × 4.5 gives £45.00.
        assertEquals(String.format("£%.2f", 10 * bookies.get(0).decimal_total), text(list().getChildAt(0), R.id.textReturns));
        EditText stake = (EditText) list().getChildAt(0).findViewById(R.id.editStake);
        stake.setText("20");
        // The stake is applied on the keyboard's Done action, not on each keystroke.
        stake.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleFor(100);
        for (int i = 1; i <= 5; i++) {
            assertEquals(String.format("£%.2f", 20 * bookies.get(i - 1).decimal_total), text(list().getChildAt(i), R.id.textReturns));
            // Each decimal_total is no greater than the previous one, so the best returns come
            // first.
            assertTrue(i == 1 || bookies.get(i - 1).decimal_total <= bookies.get(i - 2).decimal_total);
        }
    }

    @Test
    public void placeBetSavesTheAccaAndOpensItsBetSlip() throws IOException {
        openSlip(2);
        // Array index 1 is shown in list row 2, because row 0 holds the stake.
        bookieOdds chosen = compare(true).getBookieOddsContainer().getBookieOddsArray().get(1);
        touch(list().getChildAt(2).findViewById(R.id.placeBetButton));
        // Placing a bet relabels the save button.
        assertEquals("Save Acca and Place Bet", text(slip.findViewById(R.id.button_save), R.id.button_save));
        String today = new SimpleDateFormat("EEE, MMM dd").format(new Date());
        // The first name suggestion is today's date in the device's default locale.
        assertEquals(today, text(slip.findViewById(R.id.my_recycler_view), R.id.textSuggestion1));
        touch(slip.findViewById(R.id.textSuggestion2));
        String name = text(slip.findViewById(R.id.my_recycler_view), R.id.editAccaName);
        // The second suggestion prefixes the date with "Double" for a two-bet acca.
        assertEquals("Double " + today, name);
        save(name);
        // After saving, the slip opens the bookmaker's bet slip link; its last path segment is the
        // saved acca's id.
        String url = shadowOf(slip).getNextStartedActivity().getDataString();
        assertTrue(url, url.startsWith("http://v4.tracker.example/l/betslip/"));
        // substring keeps the leading slash, so the path becomes /acca/ followed by the id.
        JsonObject acca = server("GET", "/acca" + url.substring(url.lastIndexOf('/')), null).getAsJsonObject("payload");
        // The acca is stored with the bookmaker whose place button was tapped, not the best one.
        assertEquals(chosen.bookmaker.bookmaker_id, acca.get("bookmaker_id").getAsString());
        assertEquals(2, acca.getAsJsonArray("bets").size());
    }

    @Test
    public void continueRefusesAShortNameThenSavesWithTheBestBookmaker() throws IOException {
        openSlip(2);
        String best = compare(true).getBookieOddsContainer().getBookieOddsArray().get(0).bookmaker.bookmaker_id;
        next();
        ((EditText) slip.findViewById(R.id.editAccaName)).setText("ab");
        slip.findViewById(R.id.button_save).performClick();
        dialog("Please enter a longer Acca name");
        // A rejected save leaves the button enabled and the basket untouched, so the user can
        // retry.
        assertTrue(slip.findViewById(R.id.button_save).isEnabled());
        assertEquals(2, betManager.getInstance().getBetCount());
        save("Top acca");
        // A plain save through Continue opens no bet slip link.
        assertNull(shadowOf(slip).getNextStartedActivity());
        // Without an explicit choice, the acca is stored with the best bookmaker, at array index
        // 0.
        assertEquals(best, lastAcca("Top acca").get("bookmaker_id").getAsString());
    }

    @Test
    public void theSaveScreenSurvivesBeingRecreatedAndASaveIsTakenWhenPausedWhileSending() throws IOException {
        openSlip(2);
        String best = compare(true).getBookieOddsContainer().getBookieOddsArray().get(0).bookmaker.bookmaker_id;
        next();
        // recreate builds a new activity instance, so the field is reassigned before any view is
        // read.
        slip = slipController.recreate().get();
        // The save screen must be restored before its name field exists.
        idleUntil(() -> slip.findViewById(R.id.editAccaName) != null);
        ((EditText) slip.findViewById(R.id.editAccaName)).setText("Turned acca");
        slip.findViewById(R.id.button_save).performClick();
        // Pausing right after the tap must not drop the request; the slip still finishes and the
        // basket empties.
        slipController.pause();
        idleUntil(() -> slip.isFinishing());
        assertEquals(0, betManager.getInstance().getBetCount());
        assertEquals(best, lastAcca("Turned acca").get("bookmaker_id").getAsString());
    }

    @Test
    public void withNoBookmakerTheAccaIsSavedAsOthersAtTheSlipsOdds() throws IOException {
        openSlip(2);
        // The bet's own odds selection id, which is compared with what the server stores.
        String odds = betManager.getInstance().getBet(0).odd.id;
        // Continuing without waiting for the odds leaves no bookmaker chosen.
        compare(false);
        next();
        save("No bookie acca");
        JsonObject acca = lastAcca("No bookie acca");
        // With no bookmaker, the server records the name "Others" and sets no_bookmaker.
        assertEquals("Others", acca.get("bookmaker_name").getAsString());
        assertTrue(acca.get("no_bookmaker").getAsBoolean());
        assertEquals(odds, acca.getAsJsonArray("bets").get(0).getAsJsonObject().getAsJsonObject("odds_selection").get("id").getAsString());
    }

    @Test
    public void editingASavedAccaDeletesItBeforeSavingTheNewOne() throws IOException {
        openSlip(2);
        // An acca with a single bet is created directly on the server; its id comes back in the
        // payload.
        String old = server("POST", "/acca/nobookmaker", "{\"name\":\"Old acca\",\"stake_value\":\"10\",\"currency_value\":\"0\","
                + "\"bets\":[{\"match_id\":1008,\"market_code\":\"mr\",\"market_choice\":\"Home\"}]}").getAsJsonObject("payload").get("id").getAsString();
        // Giving the basket a name and an id marks the slip as an edit of that acca.
        betManager.getInstance().setBasketName("Old acca");
        betManager.getInstance().setBasketID(old);
        compare(false);
        next();
        // The save screen pre-fills the edited acca's name.
        assertEquals("Old acca", text(slip.findViewById(R.id.my_recycler_view), R.id.editAccaName));
        save("Old acca");
        // The stub reports 404 in the JSON body once the old acca has been deleted.
        assertEquals(404, server("GET", "/acca/" + old, null).get("http_code").getAsInt());
        // The replacement holds the basket's two bets, not the old acca's one.
        assertEquals(2, lastAcca("Old acca").getAsJsonArray("bets").size());
    }

    /** The newest of this user's accas with the name, in full. */
    static JsonObject lastAcca(String name) throws IOException {
        String id = null;
        // The loop keeps the last match in the server's list order; if no acca matches, id stays
        // null and the path becomes /acca/null.
        for (Object o : server("GET", "/accas", null).getAsJsonArray("payload")) {
            JsonObject a = (JsonObject) o;
            if (a.get("name").getAsString().equals(name)) id = a.get("id").getAsString();
        }
        return server("GET", "/acca/" + id, null).getAsJsonObject("payload");
    }
}
