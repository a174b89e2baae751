package com.welveren.accatracker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.welveren.accatracker.Fragments.Match.MatchFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * What the tests share: the stub server, the device's ANDROID_ID, the activities a test starts, and
 * running the main looper.
 */
public class TestSupport {

    public static final String ANDROID_ID = "0123456789abcdef";

    private static final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * A fresh server state, and a device id and today's date on the device's clock (which the host
     * starts near 1970), as a new user's device has.
     */
    public static void startServer() {
        StubServer.ensureStarted();
        StubServer.reset();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    /** Starts the activity (intent may be null) through resume; closeActivities ends it. */
    public static <T extends Activity> ActivityController<T> setup(Class<T> kind, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(kind, intent).setup();
        started.add(controller);
        return controller;
    }

    /**
     * Destroys each activity the test started, in each test's @After, so that none stays on the
     * EventBus, and no window of it lays out, in the tests that follow; and lets their requests end
     * before the next test resets the server.
     */
    public static void closeActivities() {
        for (ActivityController<?> controller : started) controller.close();
        started.clear();
        awaitRequests();
    }

    /**
     * Runs the main looper until no request of the app's is on its way: each of Retrofit's threads
     * is back to its idle name and waits for work. Then a step runs the answers they posted.
     */
    public static void awaitRequests() {
        idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Retrofit-")
                && (!t.getName().equals("Retrofit-Idle") || t.getState() == Thread.State.RUNNABLE)));
        step();
    }

    /**
     * Runs the main looper, where Retrofit posts its callbacks, until the condition holds. The
     * looper's clock moves on with the real one, so delayed work comes due as on a device.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            step();
        }
    }

    /** Runs the main looper for a while, for what must not happen or comes after a delay. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Waits for the match screen on top of the activity, showing the match of that title. */
    public static void awaitMatch(FragmentActivity activity, String title) {
        idleUntil(() -> {
            Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            TextView v = top instanceof MatchFragment && top.getView() != null ? (TextView) top.getView().findViewById(R.id.matchTitle) : null;
            return v != null && title.equals(v.getText().toString());
        });
    }

    static void step() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
}
