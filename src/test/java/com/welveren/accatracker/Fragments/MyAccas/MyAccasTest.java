/*
 * Robolectric tests that drive MainActivity's My Accas section against the local stub server. Each
 * test calls start first, which sets the shared controller and main fields that drawer, section
 * and openAcca rely on; accas are posted through the same ApiManager service the app uses, then
 * read back with serverAccas to check what the server holds. Views are reached by adapter position
 * (header at 0, bets from 1), and every wait is a condition handed to TestSupport.idleUntil rather
 * than a fixed delay. setUp empties the API caches and the bet slip so nothing carries over
 * between tests.
 */
package com.welveren.accatracker.Fragments.MyAccas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.API.AppManagerCache;
import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;
import com.welveren.accatracker.TestSupport;
import com.welveren.accatracker.model.acca;
import com.welveren.accatracker.model.acca_detail;
import com.welveren.accatracker.model.accasContainer;
import com.welveren.accatracker.model.bet;
import com.welveren.accatracker.model.betManager;
import com.welveren.accatracker.model.match;
import com.welveren.accatracker.model.match_info;
import com.welveren.accatracker.model.odds;
import com.welveren.accatracker.model.user;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class MyAccasTest {

    /**
     * Application context shared by the cache, the stored user and the API service calls.
     */
    final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set by start; null until a test calls it.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void setUp() {
        TestSupport.startServer();
        // Cached API answers and slip bets from an earlier test would otherwise show up in this
        // test's screens.
        AppManagerCache.getInstance(ctx).clearAllCaches();
        betManager.getInstance().removeAllBets();
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
    }

    /** The app's start (which logs in a new user), then the accas saved as the bet slip saves them. */
    void start(boolean withAccas) {
        controller = TestSupport.setup(MainActivity.class, null);
        main = controller.get();
        // The acca posts below wait until a stored user exists.
        TestSupport.idleUntil(() -> user.loadMe(ctx) != null);
        if (withAccas) {
            // Each odds id splits on ':' into a bookmaker, a match id, a market code and a
            // selection name; the first field matches bookmaker_id "3".
            save("Saturday Treble", "3:1008:mr:Home", "3:1010:mr:Home", "3:1012:mr:Home");
            save("Draw Single", "3:1010:mr:Draw");
        }
    }

    void save(String name, String... oddsIds) {
        acca a = new acca();
        a.name = name;
        a.stake_value = "10.0";
        a.currency_value = "25.5";
        a.bookmaker_id = "3";
        a.bookmaker_name = "Bet Co";
        a.status = "tbc";
        // A single space, not empty, is sent as the push token.
        a.push_token = " ";
        a.betsIn = new ArrayList<>();
        for (String id : oddsIds) {
            // For example "3:1008:mr:Home" gives match_id 1008, market_code "mr", name "Home", and
            // the whole string becomes the odd's id.
            String[] k = id.split(":");
            bet b = new bet();
            b.match_id = Integer.valueOf(k[1]);
            b.odd = new odds();
            b.odd.id = id;
            b.odd.market_code = k[2];
            b.odd.name = k[3];
            a.betsIn.add(b);
        }
        // A one-slot array lets the anonymous callback hand back a result, since captured locals
        // must be effectively final.
        Object[] got = new Object[1];
        ApiManager.getService(ctx).postAcca(a.getAccaHashMap(), new Callback<acca>() {
            // Records boxed 0 on code 0, or else the server's message, so a failed save shows that
            // message in the assertion.
            public void success(acca r, Response response) { got[0] = r.getCode() == 0 ? (Object) 0 : r.getMessage(); }
            public void failure(RetrofitError e) { got[0] = e; }
        });
        // Waits for either callback; a RetrofitError left in the slot then fails the assertEquals
        // below.
        TestSupport.idleUntil(() -> got[0] != null);
        assertEquals(0, got[0]);
    }

    accasContainer serverAccas() {
        Object[] got = new Object[1];
        ApiManager.getService(ctx).getAccas(new Callback<accasContainer>() {
            public void success(accasContainer r, Response response) { got[0] = r; }
            public void failure(RetrofitError e) { got[0] = e; }
        });
        TestSupport.idleUntil(() -> got[0] != null);
        // A failed call leaves a RetrofitError here, so the cast throws instead of returning a
        // container.
        return (accasContainer) got[0];
    }

    String serverNames() {
        StringBuilder s = new StringBuilder();
        // Names in the server's order, each ended by ';', for example "Draw Single;Saturday
        // Treble;".
        for (acca a : serverAccas().getAccasArray()) s.append(a.name).append(';');
        return s.toString();
    }

    Fragment section(int position) {
        // Drawer fragments are tagged by position, so drawer position 1 (the acca list) is
        // "section1".
        return main.getSupportFragmentManager().findFragmentByTag("section" + position);
    }

    Fragment drawer(int position) {
        // Clicks the drawer entry, then waits until that section's fragment is both present and
        // visible.
        shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(position);
        TestSupport.idleUntil(() -> section(position) != null && section(position).isVisible());
        return section(position);
    }

    static View row(Fragment f, int position) {
        // Returns null rather than throwing when the row is not laid out yet, so idleUntil
        // conditions can call it early.
        RecyclerView.ViewHolder vh = ((RecyclerView) f.getView().findViewById(R.id.my_recycler_view)).findViewHolderForAdapterPosition(position);
        return vh == null ? null : vh.itemView;
    }

    static String text(View v, int id) {
        // Null-safe, so a missing row or a missing view both give null.
        TextView tv = v == null ? null : (TextView) v.findViewById(id);
        return tv == null ? null : tv.getText().toString();
    }

    static int icon(View v, int id) {
        // Yields the drawable's source resource id, which the tests compare with R.drawable
        // constants.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The list's row of the acca named so, once the list shows it. */
    static View listRow(Fragment list, String name) {
        View[] found = new View[1];
        TestSupport.idleUntil(() -> {
            // Scans only adapter positions 0 to 2; if the name appears twice the last match wins.
            for (int i = 0; i < 3; i++) if (name.equals(text(row(list, i), R.id.accaName))) found[0] = row(list, i);
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens the acca named so from the list and waits for its bets. */
    Fragment openAcca(String name, int bets) {
        // Clicking a list row puts an AccaFragment in the container.
        listRow(section(1), name).performClick();
        TestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AccaFragment);
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Row 0 is the acca header, so with 3 bets the last bet sits at position 3 and its betName
        // shows once all bets are bound.
        TestSupport.idleUntil(() -> text(row(f, bets), R.id.betName) != null);
        return f;
    }

    static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // A down/up pair at (1,1) goes through dispatchTouchEvent, reaching touch listeners that
        // performClick would bypass.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Confirms the latest dialog, which must carry this title. */
    static void confirm(String title) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is read from the dialog's alertTitle view before the positive button is
        // pressed.
        assertEquals(title, ((TextView) d.findViewById(R.id.alertTitle)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listShowsEachAccaWithItsStatusOrNoneSaved() {
        start(false);
        Fragment list = drawer(1);
        // With no accas saved, row 0 is an empty-message card instead of an acca.
        TestSupport.idleUntil(() -> "No Accas have been saved".equals(text(row(list, 0), R.id.empty_message)));

        save("Saturday Treble", "3:1008:mr:Home", "3:1010:mr:Home", "3:1012:mr:Home");
        save("Draw Single", "3:1010:mr:Draw");
        // Leaving for section 0 and returning makes the list show the accas just posted.
        drawer(0);
        drawer(1);
        assertEquals(R.drawable.acca_status_win2, icon(listRow(list, "Saturday Treble"), R.id.accaStatus));
        assertEquals(R.drawable.acca_status_lose2, icon(listRow(list, "Draw Single"), R.id.accaStatus));
    }

    @Test
    public void openingAnAccaShowsItsHeaderAndBetsAndATappedBetOpensItsMatch() {
        start(true);
        drawer(1);
        Fragment f = openAcca("Saturday Treble", 3);
        // The acca screen hides the list and adds exactly one back-stack entry.
        assertTrue(section(1).isHidden());
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        View header = row(f, 0);
        assertEquals("Saturday Treble", text(header, R.id.accaName));
        // Stake "10.0" and return "25.5" from save appear as pounds with two decimals.
        assertEquals("£10.00 pays £25.50 at:", text(header, R.id.payout));
        assertEquals("Bet Co", text(header, R.id.payout2));
        assertEquals(R.drawable.acca_status_win2, icon(header, R.id.accaStatus));

        // Row 1 is the first bet (match 1008) and row 3 the third (match 1012).
        View played = row(f, 1), fixture = row(f, 3);
        assertEquals("Man Utd - Home", text(played, R.id.betName));
        assertEquals("Man Utd v Liverpool", text(played, R.id.matchName));
        assertEquals("2 - 0", text(played, R.id.textStatusPlayed));
        assertEquals(View.VISIBLE, played.findViewById(R.id.layoutStatusPlayed).getVisibility());
        assertEquals(R.drawable.acca_status_win2, icon(played, R.id.betStatusPlayed));
        assertEquals("Arsenal v Chelsea", text(fixture, R.id.matchName));
        // A fixture's score layout is INVISIBLE, not GONE, so the row keeps its space.
        assertEquals(View.INVISIBLE, fixture.findViewById(R.id.layoutStatusPlayed).getVisibility());
        assertEquals(R.drawable.acca_status_unknown2, icon(fixture, R.id.betStatus));

        RecyclerView rv = (RecyclerView) f.getView().findViewById(R.id.my_recycler_view);
        // The sticky-header decoration builds the date header shown above position 1.
        View dateHeader = ((StickyRecyclerHeadersDecoration) rv.getItemDecorationAt(0)).getHeaderView(rv, 1);
        // Expected kick-off is today at 12:30 London time, formatted with the default zone and
        // locale as SimpleDateFormat uses them.
        Date kickOff = Date.from(LocalDate.now().atTime(12, 30).atZone(ZoneId.of("Europe/London")).toInstant());
        assertEquals(new SimpleDateFormat("EEEE d MMMM y - h:mma").format(kickOff), text(dateHeader, R.id.date_text));

        fixture.performClick();
        // Tapping a fixture's bet row opens that match's screen.
        TestSupport.awaitMatch(main, "Arsenal v Chelsea");
    }

    @Test
    public void deletingAnAccaAsksThenRemovesItOnTheServer() {
        start(true);
        Fragment list = drawer(1);
        // The row's imageButton is the delete control; touching it raises the confirmation dialog.
        touch(listRow(list, "Saturday Treble").findViewById(R.id.imageButton));
        confirm("Delete Acca?");

        // laid out again, and past the loading cards that show while the delete is sent
        TestSupport.idleUntil(() -> row(list, 1) == null && "Draw Single".equals(text(row(list, 0), R.id.accaName)));
        // After the delete only the other acca is left on the server.
        assertEquals("Draw Single;", serverNames());
    }

    @Test
    public void removingABetResavesTheRestAndRemovingTheLastRemovesTheAcca() {
        start(true);
        drawer(1);
        Fragment f = openAcca("Saturday Treble", 3);
        // Row 3 is the third bet, on match 1012.
        touch(row(f, 3).findViewById(R.id.deleteImage));
        confirm("Delete Bet?");
        // The order changes to put Saturday Treble after Draw Single once the remaining bets are
        // saved again.
        TestSupport.idleUntil(() -> serverNames().equals("Draw Single;Saturday Treble;"));
        // The third row goes away while two bets remain.
        TestSupport.idleUntil(() -> row(f, 3) == null && row(f, 2) != null);
        assertEquals("Man City v Spurs", text(row(f, 2), R.id.matchName));
        acca resaved = serverAccas().getAccasArray().get(1);
        assertEquals("winning", resaved.status);
        // The open fragment's acca takes the id the server gave the resaved acca.
        assertEquals(resaved.id, ((AccaFragment) f).mAcca.id);

        // Back to the list so the second acca can be opened.
        main.onBackPressed();
        Fragment single = openAcca("Draw Single", 1);
        touch(row(single, 1).findViewById(R.id.deleteImage));
        confirm("Delete Bet?");
        // Removing the only bet removes the acca, pops the back stack and shows the list again.
        TestSupport.idleUntil(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 0 && section(1).isVisible());
        assertFalse(single.isAdded());
        assertEquals("Saturday Treble;", serverNames());
        TestSupport.idleUntil(() -> row(section(1), 1) == null && "Saturday Treble".equals(text(row(section(1), 0), R.id.accaName)));
    }

    @Test
    public void anAccaResavedAsTheAppIsLeftStaysOnTheServer() {
        start(true);
        drawer(1);
        Fragment f = openAcca("Saturday Treble", 3);
        touch(row(f, 3).findViewById(R.id.deleteImage));
        confirm("Delete Bet?");
        // Posted to the main looper, the pause runs at the next idle, right after the confirm
        // starts the resave.
        new Handler(Looper.getMainLooper()).post(controller::pause); // the app left right after the tap
        // Waits until the server's list is no longer in its starting order, meaning the change
        // reached the server.
        TestSupport.idleUntil(() -> !serverNames().equals("Saturday Treble;Draw Single;"));
        // The server names double as the failure message.
        assertTrue(serverNames(), serverNames().contains("Saturday Treble;"));
        // The activity is resumed again before tearDown closes it.
        controller.resume();
    }

    @Test
    public void aBetOnAKickedOffMatchWithNoFullTimeScoreYetShowsNoScore() {
        start(false);
        // A hand-built bet on a match marked "Playing" with minute_extra 0 and no full-time score
        // set.
        acca_detail ad = new acca_detail();
        ad.match = new match();
        ad.match.match_id = 1012;
        ad.match.status = "Playing";
        ad.match.match_info = new match_info();
        ad.match.match_info.minute_extra = 0;
        ad.odds_selection = new odds();
        ad.odds_selection.status = "tbc";
        acca a = new acca();
        a.bets = new ArrayList<>(Collections.singletonList(ad));
        // The adapter is used on its own, outside any fragment; position 1 is the first bet
        // because 0 is the header.
        AccaAdapter adapter = new AccaAdapter(null);
        adapter.setAcca(a);
        AccaAdapter.ViewHolder vh = adapter.createViewHolder(new FrameLayout(main), AccaAdapter.VIEWTYPE_BET);
        adapter.bindViewHolder(vh, 1);
        assertEquals("", text(vh.itemView, R.id.textStatusPlayed));
    }

    @Test
    public void editPutsTheAccasBetsInTheSlipAndReturnsToMatchesWithTheBadge() {
        start(true);
        match other = new match();
        other.match_id = 1013;
        other.status = "Fixture";
        other.date_iso = new Date();
        // A slip bet on match 1013 that the edit must replace.
        betManager.getInstance().addBet(new odds(), other, "Away");
        drawer(1);
        openAcca("Saturday Treble", 3);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.tool_bar);
        TestSupport.idleUntil(() -> toolbar.getMenu().findItem(R.id.action_edit) != null);
        // Runs the toolbar's edit action as a menu tap would.
        toolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
        // The slip already holds a bet, so replacing it asks first.
        confirm("Replace Betslip");

        // Edit returns to section 0 (matches) and waits for its live menu item.
        TestSupport.idleUntil(() -> section(0).isVisible() && toolbar.getMenu().findItem(R.id.action_live) != null);
        assertTrue(section(1).isHidden());
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        ArrayList<bet> bets = betManager.getInstance().getBets();
        assertEquals(3, bets.size());
        // The slip holds the acca's three bets in order; the bet on match 1013 is gone.
        assertEquals("[1008, 1010, 1012]", "[" + bets.get(0).match_id + ", " + bets.get(1).match_id + ", " + bets.get(2).match_id + "]");
        // The slip also takes on the saved acca's id and name.
        assertEquals("a1", betManager.getInstance().getBasketID());
        assertEquals("Saturday Treble", betManager.getInstance().getBasketName());
        View badge = toolbar.getMenu().findItem(R.id.action_betbasket).getActionView();
        // The basket badge counts the three bets.
        assertEquals("3", text(badge, R.id.menu_badge));
    }
}
