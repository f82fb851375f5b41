/*
 * Tests Event, which runs JSON steps in order against MainActivity and reports to an optional
 * EventListener. The listener appends each callback to outcome, so a test can check both which
 * result was reported and when. Steps end within execute unless one needs I/O. The open step holds
 * the later steps until a MockWebServer response is released and the main looper is run through
 * AppState.await.
 */
package com.ralrorio.baseproject.app;

import com.metta.elsecretodelaleydeatraccion.MainActivity;
import com.ralrorio.baseproject.app.data.AppState;
import com.ralrorio.baseproject.app.data.JsonDataBase;
import com.ralrorio.baseproject.app.data.PropertyManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

    MainActivity activity;
    /**
     * Final so the anonymous listener can add to it. Tests compare its text, such as "[success]".
     */
    final ArrayList<String> outcome = new ArrayList<>();
    final Event.EventListener listener = new Event.EventListener() {
        @Override
        public void onSuccess() {
            outcome.add("success");
        }

        @Override
        public void onFailed() {
            outcome.add("failed");
        }
    };

    @Before
    public void start() {
        AppState.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void runsTheStepsInOrderAndReportsSuccess() throws Exception {
        // The second value is a property reference, resolved when that step runs, so b gets "x"
        // only because the first step already set a.
        Event event = new Event(new JSONArray("[{'function':'set','key':'@property.a','value':'x'},"
                + "{'function':'set','key':'@property.b','value':'@property.a'},"
                + "{'function':'goto','page':'sc_note'}]"), null, activity);
        event.execute(listener);
        assertEquals("x", PropertyManager.get("@property.b"));
        assertEquals("sc_note", activity.currentPage.getName());
        // After a goto step the event reports true from shouldPreventWebNavigation.
        assertTrue(event.shouldPreventWebNavigation());
        assertEquals("[success]", outcome.toString());

        // One step given as JSON text.
        new Event("{\"function\":\"back\"}", activity, activity).execute(null);
        // back returns from sc_note to the tab page shown at start.
        assertEquals("tab1", activity.currentPage.getName());
    }

    @Test
    public void aStepThatFailsStopsTheEvent() throws Exception {
        // The goto to an unknown page fails, so the third step never runs. a keeps "1", b stays
        // null, the page stays tab1 and the listener hears only failed.
        Event event = new Event(new JSONArray("[{'function':'set','key':'@property.a','value':'1'},"
                + "{'function':'goto','page':'no_such_page'},"
                + "{'function':'set','key':'@property.b','value':'2'}]"), activity, activity);
        event.execute(listener);
        assertEquals("1", PropertyManager.get("@property.a"));
        assertNull(PropertyManager.get("@property.b"));
        assertEquals("tab1", activity.currentPage.getName());
        assertEquals("[failed]", outcome.toString());
    }

    @Test
    public void anOpenStepWaitsForTheDatabase() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Holds each request for up to 5 s until release is counted down, so the load is
                // still pending during the first assertions.
                release.await(5, TimeUnit.SECONDS);
                return new MockResponse().setBody("[{\"n\":1},{\"n\":2},{\"n\":3}]");
            }
        });
        server.start();
        // Registers the server-backed database under @database.remote, so the open step gets this
        // instance.
        AppState.use(new JsonDataBase("@database.remote", server.url("/remote.json").toString()));

        new Event(new JSONArray("[{'function':'open','collection':'@database.remote','limit':'2'},"
                + "{'function':'set','key':'@property.count','value':'@database.remote.length'}]"), activity, activity)
                .execute(listener);
        // Nothing is reported yet and the set step has not run, because the load is still blocked.
        assertTrue(outcome.isEmpty());
        assertNull(PropertyManager.get("@property.count"));

        release.countDown();
        // Runs posted main-looper work until the listener fires. The limit of 2 applied to three
        // records gives length 2, read back as an Integer.
        assertTrue(AppState.await(() -> !outcome.isEmpty()));
        assertEquals(2, PropertyManager.get("@property.count"));
        assertEquals("[success]", outcome.toString());
        server.shutdown();
    }

    @Test
    public void addAndDeleteStepsChangeTheDatabase() throws Exception {
        PropertyManager.set("@property.t", "Shopping");
        // @property.t inside what is resolved, so the stored title is "Shopping".
        new Event(new JSONArray("[{'function':'add','collection':'@database.sc_notes','what':{'title':'@property.t'}}]"), activity, activity)
                .execute(null);
        // Reads the same database the step wrote to. It ends with four keys, so the asset data had
        // three, and the new record's key is the last one.
        JsonDataBase notes = (JsonDataBase) com.ralrorio.baseproject.app.data.DatabaseManager.getDataBase("@database.sc_notes", activity);
        ArrayList<Object> keys = notes.nodeReferences.get("@database.sc_notes").keys;
        assertEquals(4, keys.size());
        String added = (String) keys.get(3);
        assertEquals("Shopping", PropertyManager.get("@database.sc_notes." + added + ".title"));

        PropertyManager.set("@property.note", added);
        // (@property.note) in the path is replaced by the property's value. The step therefore
        // deletes the record just added, and the node's keys drop back to three.
        new Event("[{\"function\":\"delete\",\"key\":\"@database.sc_notes.(@property.note)\"}]", activity, activity).execute(listener);
        assertNull(PropertyManager.get("@database.sc_notes." + added + ".title"));
        assertEquals(3, keys.size());
        assertFalse(outcome.contains("failed"));
    }
}
