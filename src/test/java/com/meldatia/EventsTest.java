/*
 * Robolectric tests of Analytics, which hands each event or screen to the EasyTracker hit list and
 * also queues it as a pipe-separated record (user id, category, action, label, value) that is
 * posted in batches to Host.server. The tests check the hits directly, then wait through
 * ShareTest.until on the server's records or on the batch outcomes that Analytics logs. setUp runs
 * before each test so that no queue carries over between them.
 */
package com.meldatia;

import static com.meldatia.ShareTest.until;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.analytics.tracking.android.EasyTracker;
import com.meldatia.classes.Analytics;
import com.meldatia.classes.SharedPreferencesManager;
import com.meldatia.host.Host;
import com.meldatia.http.SendEvents;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();

    @Before
    public void setUp() throws Exception {
        Host.install(2);
        // Analytics keeps its queue in a singleton with no reset: earlier tests leave records and
        // batches whose answer never came, so it starts afresh (after late answers have run).
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the private static _instance through reflection makes the next Analytics call
        // build a new queue.
        Field instance = Analytics.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Counts the Analytics-tagged logs whose message equals outcome, so a test can wait for its
     * nth finished batch.
     */
    private static long batchesDone(String outcome) {
        return ShadowLog.getLogsForTag("Analytics").stream().filter(log -> log.msg.equals(outcome)).count();
    }

    @Test
    public void everySecondRecordPostsTheBatch() throws Exception {
        List<Map<String, String>> hits = EasyTracker.getInstance(ctx).getHits();
        hits.clear();
        Analytics.sendEvent(ctx, "camera_action", "take_pic", "43", 50);
        Analytics.sendScreen(ctx, "/gallery");
        assertEquals("event take_pic", hits.get(0).get("&t") + " " + hits.get(0).get("&ea"));
        assertEquals("appview /gallery", hits.get(1).get("&t") + " " + hits.get(1).get("&cd"));
        until("batch", () -> batchesDone("Events sent!") == 1);
        // With no user_id stored, the records carry 0 and the category gets an anon_ prefix; a
        // screen becomes navigation|page_view, with the path as label and 1 as value.
        assertEquals(asList("0|anon_camera_action|take_pic|43|50", "0|navigation|page_view|/gallery|1"), Host.server.events());
    }

    @Test
    public void recordFormatAndAnonPrefixRule() throws Exception {
        prefs.putString(ctx, "user_id", "42");
        prefs.putBoolean(ctx, "IS_ANON_USER", false);
        // A null label is written as the text null.
        Analytics.sendEvent(ctx, "camera_action", "take_pic", null, 50);
        prefs.putBoolean(ctx, "IS_ANON_USER", true);
        Analytics.sendEvent(ctx, "intro", "tap", "next", 1);
        until("batch", () -> Host.server.events().size() == 2);
        // With user id 42 stored, neither value of IS_ANON_USER adds the anon_ prefix.
        assertEquals(asList("42|camera_action|take_pic|null|50", "42|intro|tap|next|1"), Host.server.events());
    }

    @Test
    public void failedBatchGoesBackInFrontOfNewerRecords() throws Exception {
        // Port 1 refuses the connection, so the first batch fails.
        SendEvents.URL_EVENTS_SERVER = "http://127.0.0.1:1/"; // nobody listens
        for (String action : new String[] {"1", "2", "3"}) {
            Analytics.sendEvent(ctx, "app_events", action, "x", 1); // 3 comes while 1 and 2 are sent
        }
        until("failure", () -> batchesDone("Error sending events!") == 1);
        // The expected list puts 1 and 2 ahead of 3 and 4, all in the one sent batch.
        SendEvents.URL_EVENTS_SERVER = Host.server.url();
        Analytics.sendEvent(ctx, "app_events", "4", "x", 1);
        until("batch", () -> batchesDone("Events sent!") == 1);
        assertEquals(asList("0|app_events|1|x|1", "0|app_events|2|x|1", "0|app_events|3|x|1", "0|app_events|4|x|1"),
                Host.server.events());
    }
}
