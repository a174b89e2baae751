/*
 * Robolectric tests of the tutorial screen that MainActivity's drawer opens. Each test resets the
 * stub server, clears the app's caches, starts MainActivity and waits until it has a user. Only
 * then does it tap drawer item 5 and start TutorialActivity from the intent that tap recorded. The
 * helpers find the pager's current page, tap its buttons and read the indicator's current dot.
 * serverTutorial reads the server's tutorial as this device's user to check which bookmakers were
 * saved. tearDown closes both activities and lets their requests finish before the next test
 * resets the server.
 */
package com.welveren.accatracker.Tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;
import com.welveren.accatracker.API.AppManagerCache;
import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;
import com.welveren.accatracker.TestSupport;
import com.welveren.accatracker.model.user;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The tutorial, opened from MainActivity's drawer: its pages, the bookmaker switches, errors. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    MainActivity main;
    TutorialActivity activity;

    @Before
    public void setUp() {
        TestSupport.startServer();
        AppManagerCache.getInstance(RuntimeEnvironment.getApplication()).clearAllCaches();
        main = TestSupport.setup(MainActivity.class, null).get();
        // The drawer is tapped only after this wait, once user.loadMe finds a user for the device.
        TestSupport.idleUntil(() -> user.loadMe(main) != null);
    }

    @After
    public void tearDown() {
        // MainActivity and the tutorial were both started through TestSupport.setup, so this
        // destroys both.
        TestSupport.closeActivities();
    }

    /** Drawer position 5, then the activity it starts. */
    void openTutorial() {
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 5, 5);
        // Under Robolectric the drawer tap only records the intent, so the test starts
        // TutorialActivity with it here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        activity = TestSupport.setup(TutorialActivity.class, intent).get();
    }

    void waitForPages() {
        // The pages come from the server asynchronously; this waits for the adapter and for the
        // current page's fragment view.
        TestSupport.idleUntil(() -> pager().getAdapter() != null && page() != null);
    }

    ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    View page() {
        // Gives null until the fragment at the current item exists and has a view, so idleUntil
        // can poll it.
        TutorialActivity.TutorialSlidePagerAdapter adapter = (TutorialActivity.TutorialSlidePagerAdapter) pager().getAdapter();
        return adapter.getFragment(pager().getCurrentItem()) == null ? null : adapter.getFragment(pager().getCurrentItem()).getView();
    }

    void tap(int button) {
        page().findViewById(button).performClick();
        // 300 ms of looper time lets the page change settle before the assertions.
        TestSupport.idleFor(300);
    }

    int dot() throws ReflectiveOperationException {
        // Reads the indicator's private current-page field by reflection; a rename in the library
        // makes this throw.
        java.lang.reflect.Field f = CirclePageIndicator.class.getDeclaredField("mCurrentPage");
        f.setAccessible(true);
        return f.getInt(activity.findViewById(R.id.titles));
    }

    @Test
    public void pagesComeFromTheServerAndNextPreviousMoveThroughThem() throws ReflectiveOperationException {
        openTutorial();
        waitForPages();
        // The page count and titles come from the stub server's tutorial data.
        assertEquals(3, pager().getAdapter().getCount());
        assertEquals("Welcome", ((TextView) page().findViewById(R.id.title)).getText().toString());

        tap(R.id.button_next);
        assertEquals(1, pager().getCurrentItem());
        assertEquals(1, dot());
        // setCurrentItem stands in for a swipe; idleFor then lets page 2's fragment come up.
        pager().setCurrentItem(2); // a swipe
        TestSupport.idleFor(300);
        assertEquals("Your bookmakers", ((TextView) page().findViewById(R.id.title)).getText().toString());
        // The server lists every bookmaker in its data on the select page, so one row is expected
        // per bookmaker.
        assertEquals(5, ((RecyclerView) page().findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
        // Next on the last page (item 2) leaves the pager where it is.
        tap(R.id.button_next);
        assertEquals(2, pager().getCurrentItem());

        tap(R.id.button_previous);
        assertEquals(1, pager().getCurrentItem());
        assertEquals(1, dot());
        tap(R.id.button_previous);
        assertEquals(0, dot());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Previous on the first page is the only one that leaves: it starts MainActivity and
        // finishes the tutorial.
        tap(R.id.button_previous);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    static String serverTutorial() {
        try {
            // Asks the stub server directly, bypassing the app, under the ANDROID_ID that
            // startServer put on the device, which is the name the server knows this user by.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/tutorial").openConnection();
            c.setRequestProperty("X-Username", TestSupport.ANDROID_ID);
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // BooleanSupplier cannot throw checked exceptions, so an IOException becomes an
            // AssertionError that fails the test at once.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aBookmakersSwitchIsSavedForThisUser() {
        openTutorial();
        waitForPages();
        pager().setCurrentItem(2);
        TestSupport.idleUntil(() -> page() != null);
        RecyclerView list = (RecyclerView) page().findViewById(R.id.my_recycler_view);
        // Row 0 is the first bookmaker, Bet Co. It starts unchecked because a new user has no
        // accounts.
        Switch betCo = (Switch) list.getChildAt(0).findViewById(R.id.mySwitch);
        assertFalse(betCo.isChecked());

        list.getChildAt(0).performClick(); // a tap on the row flips its switch
        assertTrue(betCo.isChecked());
        // The match depends on the server's compact JSON and its key order (id, name, active,
        // has_account), with no spaces.
        TestSupport.idleUntil(() -> serverTutorial().contains("\"name\":\"Bet Co\",\"active\":true,\"has_account\":true"));
        // Rebinding shows whether the switch takes its state from the saved choice rather than
        // keeping the old view's state.
        list.getAdapter().notifyDataSetChanged(); // the rows bound again, as after scrolling away and back
        TestSupport.idleFor(100);
        // The switch is fetched again because rebinding may give row 0 a different view.
        betCo = (Switch) list.getChildAt(0).findViewById(R.id.mySwitch);
        assertTrue(betCo.isChecked());

        betCo.performClick();
        TestSupport.idleUntil(() -> serverTutorial().contains("\"name\":\"Bet Co\",\"active\":true,\"has_account\":false"));
    }

    @Test
    public void anUnreachableServerShowsTheCodesMessage() {
        // The server is stopped before the tutorial opens. The finally block restarts it even if
        // the wait times out, so later tests have a server.
        StubServer.stop();
        try {
            openTutorial();
            // the tutorial's own failure, not the matches screen's still loading behind it, which toasts the same
            TestSupport.idleUntil(() -> activity.findViewById(R.id.spinner).getVisibility() == View.INVISIBLE);
        } finally {
            StubServer.ensureStarted();
        }
        assertEquals("Could not connect to server, please check your connection", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.spinner).getVisibility());
    }
}
