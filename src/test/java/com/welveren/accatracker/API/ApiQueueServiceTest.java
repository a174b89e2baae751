/*
 * Tests ApiQueueService against a local stub server under Robolectric, with the app cache cleared
 * before each test. Each test queues calls with addToWaitingQueue, then run starts the batch with
 * a Recorder as listener and idles until enough callbacks have arrived. The cache tests reset the
 * AppManagerCache singleton by reflection, so that stored preferences are read as they are at app
 * start. The error tests check that an API error or an unreachable server ends the batch after its
 * first item.
 */
package com.welveren.accatracker.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welveren.accatracker.TestSupport;
import com.welveren.accatracker.model.RestObject;
import com.welveren.accatracker.model.calendar;
import com.welveren.accatracker.model.status;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ApiQueueServiceTest {

    /** Records what the queue hands back and keeps the batch going as the screens do. */
    static class Recorder implements ApiQueueService.ApiQueueServiceEvent {
        final ApiQueueService service;
        final List<String> events = new ArrayList<>();
        final List<ApiQueueService.restQueueItem> items = new ArrayList<>();
        final List<RestObject> results = new ArrayList<>();
        Recorder(ApiQueueService service) { this.service = service; }

        public void dataLoaded(ApiQueueService.restQueueItem rqi, RestObject ro, Boolean queueEmpty) {
            // Each event is a string of call type and flag, so a test can compare the whole
            // sequence in one assertEquals. The batch test shows the flag is false before the last
            // item and true on it.
            events.add("loaded " + rqi.callType + " " + queueEmpty);
            items.add(rqi);
            results.add(ro);
            service.continueRestQueuing();
        }
        /**
         * Unlike dataLoaded, this does not continue the queue.
         */
        public void dataLoadedWithError(ApiQueueService.restQueueItem rqi, RestObject ro) {
            events.add("error " + rqi.callType + " " + ro.getHttp_code() + " " + ro.getMessage());
        }
        public void dataFailed(ApiQueueService.restQueueItem rqi, String errorMessage) {
            events.add("failed " + rqi.callType + " " + errorMessage);
        }
    }

    ApiQueueService service;
    Recorder recorder;

    @Before
    public void setUp() {
        TestSupport.startServer();
        // Drops cached answers so every test starts with network loads; a leftover entry would
        // make the first rt a cache ticket.
        AppManagerCache.getInstance(RuntimeEnvironment.getApplication()).clearAllCaches();
        service = new ApiQueueService(RuntimeEnvironment.getApplication());
        recorder = new Recorder(service);
    }

    private void run(int events) {
        service.beginRestQueueing(recorder);
        // Waits for at least that many callbacks. Tests that must see no more events idle further
        // afterwards with idleFor.
        TestSupport.idleUntil(() -> recorder.events.size() >= events);
    }

    @Test
    public void batchIsDeliveredInOrderAndEmptyOnlyAtTheEnd() {
        service.addToWaitingQueue(ApiManager.savedCall.eLoadCalendar, null, null);
        service.addToWaitingQueue(ApiManager.savedCall.eLoadStatus, null, null);
        run(2);

        assertEquals("[loaded eLoadCalendar false, loaded eLoadStatus true]", recorder.events.toString());
        // Seven days and version "1.0" are the stub server's answers to these two calls.
        assertEquals(7, ((calendar) recorder.results.get(0).decapsulate()).getDays().size());
        assertEquals("1.0", ((status) recorder.results.get(1).decapsulate()).getV());
        assertFalse(service.isProcessing());
    }

    @Test
    public void secondLoadComesFromTheCache() {
        service.addToWaitingQueue(ApiManager.savedCall.eLoadCalendar, null, null);
        service.addToWaitingQueue(ApiManager.savedCall.eLoadCalendar, null, null);
        run(2);

        // rt is the item's ticket: below kRESTTICKET_CACHE_BASE the answer came from the network,
        // at or above it from the cache. The first load fills the cache, so the identical second
        // call is answered from it.
        assertTrue(recorder.items.get(0).rt < ApiQueueService.kRESTTICKET_CACHE_BASE);
        assertTrue(recorder.items.get(1).rt >= ApiQueueService.kRESTTICKET_CACHE_BASE);
        assertEquals(((calendar) recorder.results.get(0)).getDays().size(), ((calendar) recorder.results.get(1)).getDays().size());
    }

    @Test
    public void anAnswerArrivingAfterTheEndLetsALaterBeginSendTheNextItem() {
        service.addToWaitingQueue(ApiManager.savedCall.eLoadStatus, null, null);
        service.beginRestQueueing(recorder);
        // Ending straight after beginning leaves the first request in flight, and idling lets its
        // answer land. The single recorded event shows that this late answer is not reported, and
        // that the next begin still sends the new item.
        service.endRestQueueing();
        TestSupport.idleUntil(() -> !service.isProcessing());
        service.addToWaitingQueue(ApiManager.savedCall.eLoadStatus, null, null);
        run(1);

        assertEquals("[loaded eLoadStatus true]", recorder.events.toString());
    }

    /** Starts the cache afresh, as the app's start does, with one entry stored that age ago. */
    static SharedPreferences startWithStoredEntry(String key, String json, long ageMillis) throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The entry is stored under "theCache" plus key, and its store time (now minus ageMillis,
        // in milliseconds) goes into the "theTimeCache" JSON map keyed by the same key.
        prefs.edit().putString("theCache" + key, json)
                .putString("theTimeCache", "{\"" + key + "\":\"" + (System.currentTimeMillis() - ageMillis) + "\"}").commit();
        // Clearing the private singleton makes getInstance build a new cache that reads these
        // preferences.
        Field instance = AppManagerCache.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppManagerCache.getInstance(RuntimeEnvironment.getApplication());
        return prefs;
    }

    @Test
    public void aStoredEntryPastItsTimeIsRemovedFromStorageAtStart() throws Exception {
        // Thirteen hours is 46,800,000 ms, past the age the cache allows a calendar entry, so
        // building the cache deletes the stored entry.
        SharedPreferences prefs = startWithStoredEntry("eLoadCalendar", "[]", 13 * 3600 * 1000L);
        assertFalse(prefs.contains("theCacheeLoadCalendar"));
    }

    @Test
    public void pastMatchesStayCachedUnderThePastTimeoutAndStayStored() throws Exception {
        // The key is the call name followed by the ISO date that LocalDate.toString gives.
        String yesterday = LocalDate.now().minusDays(1).toString();
        // At two minutes old a past day's matches are still fresh, so the call is served from the
        // cache (rt at or above the base) and the entry remains stored.
        SharedPreferences prefs = startWithStoredEntry("eLoadMatches" + yesterday, "[]", 120 * 1000L);
        service.addToWaitingQueue(ApiManager.savedCall.eLoadMatches, yesterday, null);
        run(1);

        assertTrue(recorder.items.get(0).rt >= ApiQueueService.kRESTTICKET_CACHE_BASE);
        assertTrue(prefs.contains("theCacheeLoadMatches" + yesterday));
    }

    @Test
    public void apiErrorDropsTheRestOfTheBatch() {
        // The assertion below shows the stub server answers this id with 404; the status call
        // queued after it must never be reported.
        service.addToWaitingQueue(ApiManager.savedCall.eLoadMatch, "999999", null);
        service.addToWaitingQueue(ApiManager.savedCall.eLoadStatus, null, null);
        run(1);
        // Idles further so that any second event would have time to arrive.
        TestSupport.idleFor(300);

        assertEquals(1, recorder.events.size());
        assertTrue(recorder.events.get(0), recorder.events.get(0).startsWith("error eLoadMatch 404"));
        assertFalse(service.isProcessing());
    }

    @Test
    public void unreachableServerFailsWithTheConnectionMessage() {
        // Stopping the stub makes the connection fail; finally restarts it so later tests have a
        // server even if run throws.
        StubServer.stop();
        try {
            service.addToWaitingQueue(ApiManager.savedCall.eLoadStatus, null, null);
            service.addToWaitingQueue(ApiManager.savedCall.eLoadCalendar, null, null);
            run(1);
            TestSupport.idleFor(300);
        } finally {
            StubServer.ensureStarted();
        }
        // Only the first item is reported, with the queue's connection message, and the calendar
        // call is dropped.
        assertEquals("[failed eLoadStatus Could not connect to server, please check your connection]", recorder.events.toString());
        assertFalse(service.isProcessing());
    }
}
