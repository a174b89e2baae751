/*
 * Robolectric tests for the Betting section, opened as drawer item 2 ("section2"). setUp starts
 * the stub server, empties the API caches, opens the section and waits until the pager has an
 * adapter and its first page has a row. Pages 0, 1 and 2 are new offers, existing offers and tips;
 * row reaches a card through the adapter's page fragment and its RecyclerView, returning null
 * until laid out. The tests check card order, tap-to-expand, the intents the buttons start, the
 * empty cards built from empty cached answers, and pull-to-refresh both with the server up and
 * with it stopped.
 */
package com.welveren.accatracker.Fragments.Offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.welveren.accatracker.API.ApiManager;
import com.welveren.accatracker.API.AppManagerCache;
import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;
import com.welveren.accatracker.TestSupport;
import com.welveren.accatracker.model.offerContainer;
import com.welveren.accatracker.model.tipContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The drawer's Betting section: new offers, existing offers and tips pages. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    /**
     * Set fresh by openBetting before each test.
     */
    MainActivity activity;
    View screen;
    ViewPager pager;

    @Before
    public void openBetting() {
        TestSupport.startServer();
        AppManagerCache.getInstance(RuntimeEnvironment.getApplication()).clearAllCaches();
        activity = TestSupport.setup(MainActivity.class, null).get();
        // Drawer position 2 is the Betting section, tagged "section2".
        shadowOf((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(2);
        TestSupport.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("section2") != null
                && activity.getSupportFragmentManager().findFragmentByTag("section2").getView() != null);
        screen = activity.getSupportFragmentManager().findFragmentByTag("section2").getView();
        pager = (ViewPager) screen.findViewById(R.id.pager);
        // Both checks are needed: the adapter can be set before page 0's first card is bound.
        TestSupport.idleUntil(() -> pager.getAdapter() != null && row(0, 0) != null);
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
    }

    /** The card at row of the page, once the page and the row are laid out. */
    View row(int page, int row) {
        // Gets the page's fragment from the adapter; its view is null until the page is created,
        // hence the check below.
        Fragment f = (Fragment) pager.getAdapter().instantiateItem(pager, page);
        RecyclerView.ViewHolder h = f.getView() == null ? null
                : ((RecyclerView) f.getView().findViewById(R.id.my_recycler_view)).findViewHolderForAdapterPosition(row);
        return h == null ? null : h.itemView;
    }

    String text(View card, int id) {
        // The card must not be null; only the view inside it may be missing.
        TextView t = (TextView) card.findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    void tap(View v) {
        v.performClick();
        // Lets the main looper run for 100 ms through TestSupport.idleFor so the toggled card is
        // bound again before the next check.
        TestSupport.idleFor(100);
    }

    @Test
    public void offerPagesSplitByCustomerExpandOnTapAndRedeemOpensTheLink() {
        // The tab strip's first child holds one view per tab, in page order.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals("New Offers", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Existing Offers", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("Tips", ((TextView) tabs.getChildAt(2)).getText().toString());

        // "both" offers appear on each page
        String[] newOffers = {"Bet £10, get £30 in free bets", "Price boost", "Enhanced odds", "Goals boost"};
        // Page 0 shows the offers for new customers, then those for both kinds of customer.
        for (int i = 0; i < newOffers.length; i++) assertEquals(newOffers[i], text(row(0, i), R.id.offer_title));
        String[] existing = {"Acca insurance", "Price boost", "Goals boost"};
        // Page 1 shows existing-customer offers, then the same offers for both.
        for (int i = 0; i < existing.length; i++) assertEquals(existing[i], text(row(1, i), R.id.offer_title));

        // row 0 starts expanded; a tap toggles a row
        assertEquals("New customers only. Free bets paid once your first bet settles.", text(row(0, 0), R.id.offer_text));
        // A collapsed card has no offer_text view at all, so the check is on the view itself, not
        // its visibility.
        assertNull(row(0, 1).findViewById(R.id.offer_text));
        tap(row(0, 1));
        assertEquals("Man City to beat Spurs, boosted.", text(row(0, 1), R.id.offer_text));
        // Tapping an expanded card collapses it.
        tap(row(0, 0));
        assertNull(row(0, 0).findViewById(R.id.offer_text));

        // Redeem starts an activity whose data is the offer's link.
        tap(row(0, 1).findViewById(R.id.redeem));
        assertEquals("https://www.luckyodds.example/boosts", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void tipsPageExpandsOnTapAndItsButtonOpensTheTip() {
        // Switching to the tips page makes it laid out so its rows can be found.
        pager.setCurrentItem(2);
        TestSupport.idleUntil(() -> row(2, 2) != null);
        assertEquals("Weekend treble", text(row(2, 0), R.id.tip_title));
        assertEquals("Goals galore", text(row(2, 1), R.id.tip_title));
        // The first tip starts expanded, and its text runs to three lines.
        assertEquals(3, text(row(2, 0), R.id.tip_text).split("\n").length);
        assertNull(row(2, 1).findViewById(R.id.tip_text));

        tap(row(2, 1));
        // Expanding a tip shows its odds.
        assertNotNull(text(row(2, 1), R.id.tip_odds));
        tap(row(2, 1).findViewById(R.id.redeem));
        assertEquals("http://www.tips-host.example/tips/2", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void answersWithNoOffersAndNoTipsShowTheEmptyCards() {
        // the server's answers when it has none, as the app keeps them in its cache
        AppManagerCache cache = AppManagerCache.getInstance(RuntimeEnvironment.getApplication());
        // Gson builds containers with empty payloads, and cacheCall stores them as the offers and
        // tips answers the reopened section reads.
        cache.cacheCall(new Gson().fromJson("{\"payload\":[]}", offerContainer.class), ApiManager.savedCall.eGetOffers, null);
        cache.cacheCall(new Gson().fromJson("{\"payload\":[]}", tipContainer.class), ApiManager.savedCall.eGetTips, null);
        // The old adapter is kept so the wait below can see the section rebuilt.
        Object before = pager.getAdapter();
        // Leaving for section 0 and coming back reloads the section from the cache.
        shadowOf((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(0);
        shadowOf((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(2);
        TestSupport.idleUntil(() -> pager.getAdapter() != before && row(0, 0) != null);

        assertEquals("No offers available", text(row(0, 0), R.id.empty_message));
        // Moving to page 2 brings pages 1 and 2 into view so both can be checked.
        pager.setCurrentItem(2);
        TestSupport.idleUntil(() -> row(1, 0) != null && row(2, 0) != null);
        assertEquals("No offers available", text(row(1, 0), R.id.empty_message));
        assertEquals("No tips available", text(row(2, 0), R.id.empty_message));
    }

    @Test
    public void pullToRefreshReloadsAndAServerErrorShowsTheToast() {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) screen.findViewById(R.id.swipeRefreshLayout);
        // The listener is read from the private mListener field so onRefresh can be called
        // directly, as a pull would.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(swipe, "mListener");
        Object before = pager.getAdapter();
        // Refreshing is set first, as a pull would set it, so its return to false marks the
        // reload's end.
        swipe.setRefreshing(true);
        refresh.onRefresh();
        // A new adapter shows the pages were rebuilt from the reload.
        TestSupport.idleUntil(() -> pager.getAdapter() != before && !swipe.isRefreshing());

        // Stopping the server makes the next refresh fail.
        StubServer.stop();
        try {
            swipe.setRefreshing(true);
            refresh.onRefresh();
            TestSupport.idleUntil(() -> !swipe.isRefreshing());
            assertEquals("Could not connect to server, please check your connection", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarted in finally so later tests still have a server even if an assertion fails.
            StubServer.ensureStarted();
        }
    }
}
