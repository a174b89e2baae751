/*
 * Feeds push messages straight into MyGcmListenerService.onMessageReceived, each as a notification
 * JSON and a payload JSON, as GCM would. It then reads what Robolectric's NotificationManager
 * shadow recorded and follows each notification's content intent into MainActivity. Match events
 * and links post a notification that opens the match or the link, offer messages post nothing, and
 * unreadable JSON posts fallback text. PushMessageContainer is a shared singleton, so setUp
 * empties it before each test.
 */
package com.welveren.accatracker.GCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welveren.accatracker.MainActivity;
import com.welveren.accatracker.TestSupport;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Push messages delivered to the service as GCM would, then their notifications opened. */
@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
        PushMessageContainer.getInstance().getEntry(); // nothing left from another test
    }

    @After
    public void tearDown() {
        TestSupport.closeActivities();
    }

    static void deliver(String notification, String payload) {
        Bundle data = new Bundle();
        data.putString("notification", notification);
        data.putString("payload", payload);
        // A new service is built and created for each message; the sender string is not checked by
        // these tests.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("from", data);
    }

    static List<Notification> posted() {
        Context app = RuntimeEnvironment.getApplication();
        // The shadow lists every notification the application posted during the test.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null", so the assertion fails
        // cleanly instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    static Intent opened(Notification n) {
        // The shadow returns the intent wrapped in the PendingIntent, without sending it.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void aMatchEventNotifiesAndOpensThatMatch() {
        deliver("{\"alert\":{\"title\":\"Goal!\",\"message\":\"Ward scores\"}}", "{\"code\":\"MEP\",\"id\":1001}");
        Notification n = posted().get(0);
        assertEquals("Goal!", text(n, Notification.EXTRA_TITLE));
        assertEquals("Ward scores", text(n, Notification.EXTRA_TEXT));

        Intent intent = opened(n);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // A fresh MainActivity started with that intent must reach the match screen with this
        // title.
        TestSupport.awaitMatch(TestSupport.setup(MainActivity.class, intent).get(), "Man Utd v Spurs");
    }

    @Test
    public void aMatchEventWithAnIdOfTenMillionOrMoreStillNotifiesWithThatId() {
        deliver("{\"alert\":{\"title\":\"Goal!\",\"message\":\"Ward scores\"}}", "{\"code\":\"MEP\",\"id\":12345678}");
        assertEquals(1, posted().size());
        // The stored entry keeps the full eight-digit id.
        assertEquals(Integer.valueOf(12345678), PushMessageContainer.getInstance().getEntry().id);
    }

    @Test
    public void aLinkMessageNotifiesAndOpensTheLink() {
        ActivityController<MainActivity> controller = TestSupport.setup(MainActivity.class, null);
        deliver("{\"alert\":{\"title\":\"Tip\",\"message\":\"Read it\"}}", "{\"code\":\"MAU\",\"url\":\"http://example.com/tip\"}");
        assertEquals(1, posted().size());

        // The content intent goes to the already running MainActivity, which then starts a view
        // intent for the link.
        controller.newIntent(opened(posted().get(0)));
        Intent view = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/tip", view.getDataString());
    }

    @Test
    public void anOffersMessagePostsNothing() {
        deliver("{\"alert\":{\"title\":\"Offers\",\"message\":\"New offers\"}}", "{\"code\":\"MAO\"}");
        assertTrue(posted().isEmpty());
    }

    @Test
    public void badJsonStillNotifiesWithTheFallbackText() {
        // A null payload together with broken notification JSON still produces a notification.
        deliver("{not json", null);
        Notification n = posted().get(0);
        assertEquals("Accatracker", text(n, Notification.EXTRA_TITLE));
        assertEquals("alert exception occurred", text(n, Notification.EXTRA_TEXT));
    }
}
