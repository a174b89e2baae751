/*
 * Drives the settings screen opened from MainActivity's drawer, against the stub server. Values
 * are planted on the server over HTTP before opening, changes made through the preferences are
 * awaited until the queued save finishes, and the screen is then reopened with the local copies
 * removed to show they come back from the server. The odds format is also checked where it shows,
 * in the matches list's quick-bet popup. After any change, tests must wait with idleUntilSaved,
 * since a late save could reach the server after the next test has reset it.
 */
package com.welveren.accatracker.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.welveren.accatracker.API.AppManagerCache;
import com.welveren.accatracker.Fragments.Matches.MatchesFragment;
import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.R;
import com.welveren.accatracker.TestSupport;
import com.welveren.accatracker.model.betManager;
import com.welveren.accatracker.model.user;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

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

/** Settings, opened from MainActivity's drawer: the server's values, changes, the odds format. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class PreferencesActivityTest {

    /**
     * The matches screen stays under settings and is reused for the drawer and the popup.
     */
    MainActivity main;
    ActivityController<PreferencesActivity> settings;
    PreferencesActivity activity;
    /**
     * The fragment holding the preferences and the save queue.
     */
    PreferencesActivity.PrefsNumberFormatFragment prefs;

    @Before
    public void setUp() {
        // The server is reset for each test, so values planted by serverSet don't carry over.
        TestSupport.startServer();
        AppManagerCache.getInstance(RuntimeEnvironment.getApplication()).clearAllCaches();
        betManager.getInstance().removeAllBets();
        main = TestSupport.setup(MainActivity.class, null).get();
        // Waits until the user profile has loaded, before settings are opened.
        TestSupport.idleUntil(() -> user.loadMe(main) != null);
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
    }

    /** Drawer position 4, then the activity it starts, once its load and echoes are done. */
    void openSettings() {
        ((ListView) main.findViewById(R.id.drawer_list)).performItemClick(null, 4, 4);
        // The drawer starts settings through an intent, which Robolectric records rather than
        // launches.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        settings = TestSupport.setup(PreferencesActivity.class, intent);
        activity = settings.get();
        // The preferences live in the framework fragment manager, not the support one.
        prefs = (PreferencesActivity.PrefsNumberFormatFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        idleUntilSaved();
    }

    void idleUntilSaved() {
        // Saved means the spinner is hidden and the API queue is idle; the extra idle lets any
        // follow-up requests settle.
        TestSupport.idleUntil(() -> spinner().getVisibility() == View.INVISIBLE && !prefs.apiQueueService.isProcessing());
        TestSupport.idleFor(300);
    }

    View spinner() {
        return activity.findViewById(R.id.progressBar);
    }

    ListPreference format() {
        return (ListPreference) prefs.findPreference(PreferencesActivity.PREFS_NUMBER_FORMAT);
    }

    CheckBoxPreference check(String key) {
        return (CheckBoxPreference) prefs.findPreference(key);
    }

    static void serverSet(String key, String value) throws IOException {
        // Writes one setting straight to the stub as the device's user, as a form-encoded key and
        // value.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/settings").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-Username", TestSupport.ANDROID_ID);
        c.getOutputStream().write(("key=" + key + "&value=" + value).getBytes());
        // Reading the response makes the request complete.
        c.getInputStream().close();
    }

    @Test
    public void openingShowsTheServersValuesAndTheTypesOnlyWithNotificationsOn() throws IOException {
        // Planted before opening, so that the screen's load reads them.
        serverSet("odds_format", "decimal");
        serverSet("push_goals", "false");
        openSettings();

        assertEquals("decimal", format().getValue());
        assertEquals("Decimals", format().getSummary());
        assertFalse(check(PreferencesActivity.PREFS_ENABLE_NOTIFS_GOAL).isChecked());
        // A value not planted keeps the server's default.
        assertTrue(check(PreferencesActivity.PREFS_ENABLE_NOTIFS_KICKOFF).isChecked());

        check(PreferencesActivity.PREFS_ENABLE_NOTIFS).setChecked(false);
        // Turning notifications off removes the notification types category.
        assertNull(prefs.findPreference("prefCatNotifTypes"));
        check(PreferencesActivity.PREFS_ENABLE_NOTIFS).setChecked(true);
        assertNotNull(prefs.findPreference("prefCatNotifTypes"));
        idleUntilSaved(); // no save left to land after the next test's server reset
    }

    @Test
    public void notificationsOffOnTheServerShowOffWithoutTheTypes() throws IOException {
        serverSet("push_enabled", "false");
        openSettings();
        assertFalse(check(PreferencesActivity.PREFS_ENABLE_NOTIFS).isChecked());
        assertNull(prefs.findPreference("prefCatNotifTypes"));
    }

    @Test
    public void changesAreSentAndComeBackFromTheServer() {
        openSettings();
        // Fractions is the format before any change.
        assertEquals("Fractions", format().getSummary());
        format().setValue("decimal");
        idleUntilSaved();
        // Each change is awaited before the next, so the two saves don't overlap.
        check(PreferencesActivity.PREFS_ENABLE_NOTIFS_REDCARD).setChecked(false);
        idleUntilSaved();
        // Settings are destroyed so that reopening loads afresh.
        settings.pause().stop().destroy();

        // only the server can bring them back
        PreferenceManager.getDefaultSharedPreferences(main).edit().remove(PreferencesActivity.PREFS_NUMBER_FORMAT)
                .remove(PreferencesActivity.PREFS_ENABLE_NOTIFS_REDCARD).commit();
        // With the local keys removed, the values shown can only have come from the server.
        openSettings();
        assertEquals("Decimals", format().getSummary());
        assertFalse(check(PreferencesActivity.PREFS_ENABLE_NOTIFS_REDCARD).isChecked());
        assertTrue(check(PreferencesActivity.PREFS_ENABLE_NOTIFS_GOAL).isChecked());
    }

    /** The home, draw, away and BTTS odds of Arsenal's quick-bet popup on today's list. */
    String popupOdds() {
        // More than two children means today's matches have loaded.
        TestSupport.idleUntil(() -> todaysList() != null && todaysList().getChildCount() > 2);
        RecyclerView list = todaysList();
        // Every row whose home team is Arsenal has its add button tapped; the latest dialog is
        // then used.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.teamname_home)).getText().toString().equals("Arsenal")) {
                ((ImageView) row.findViewById(R.id.add_bet)).performClick();
            }
        }
        MaterialDialog popup = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView odds = popup.getRecyclerView();
        // Six rows, with row 4's price filled in, means all four prices have loaded.
        TestSupport.idleUntil(() -> odds.getChildCount() == 6 && text(odds.getChildAt(4)).length() > 0);
        String s = text(odds.getChildAt(1)) + " " + text(odds.getChildAt(2)) + " " + text(odds.getChildAt(3)) + " " + text(odds.getChildAt(4));
        // Dismissed so that the next call's latest dialog is a new popup.
        popup.dismiss();
        return s;
    }

    RecyclerView todaysList() {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        MatchesFragment.ScreenSlidePagerAdapter adapter = (MatchesFragment.ScreenSlidePagerAdapter) pager.getAdapter();
        Fragment today = adapter == null ? null : adapter.getFragment(pager.getCurrentItem());
        // Null while the adapter, the page or its view is still missing, so idleUntil keeps
        // polling.
        return today == null || today.getView() == null ? null : (RecyclerView) today.getView().findViewById(R.id.my_recycler_view);
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.odds)).getText().toString();
    }

    @Test
    public void theOddsFormatChangesTheQuickBetPopup() {
        String odds = popupOdds();
        // Fractional prices such as 5/2 are shown before any change.
        assertTrue(odds, odds.matches("\\d+/\\d+ \\d+/\\d+ \\d+/\\d+ \\d+/\\d+"));

        openSettings();
        format().setValue("decimal");
        idleUntilSaved();
        settings.pause().stop().destroy();

        odds = popupOdds();
        // After the change, each price has two decimals, such as 3.50.
        assertTrue(odds, odds.matches("\\d+\\.\\d\\d \\d+\\.\\d\\d \\d+\\.\\d\\d \\d+\\.\\d\\d"));
    }

    @Test
    public void aServerErrorWhileSavingShowsTheCodesMessageAndReenablesTheScreen() {
        openSettings();
        // Stopping the server makes the save fail; finally restarts it for later tests even if the
        // wait fails.
        StubServer.stop();
        try {
            format().setValue("decimal");
            // the save's own failure, not the matches screen's behind it, which toasts the same
            TestSupport.idleUntil(() -> spinner().getVisibility() == View.INVISIBLE);
        } finally {
            StubServer.ensureStarted();
        }
        assertEquals("Could not connect to server, please check your connection", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, spinner().getVisibility());
        // The failed save hides the spinner and re-enables the preference list.
        assertTrue(activity.findViewById(android.R.id.list).isEnabled());
    }
}
