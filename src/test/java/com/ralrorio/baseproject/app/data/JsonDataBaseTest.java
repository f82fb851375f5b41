/*
 * Tests JsonDataBase, which loads JSON from an asset, from a copy under files/data or from an HTTP
 * URL. It serves dotted-path reads and writes on nodes opened with an optional filter, order and
 * limit. Most tests write a fixture with db(), open a node, and read it back through get, names
 * (length plus index) and a DataObjectReceiver registered with readDocument. Writes are checked
 * three ways: by reading values back, by what receivers were told, and by the JSON saved to the
 * copy. HTTP tests use MockWebServer and AppState.await, because the load ends on the main looper.
 */
package com.ralrorio.baseproject.app.data;

import android.content.Context;

import com.ralrorio.baseproject.app.Event;

import com.metta.elsecretodelaleydeatraccion.CustomApplication;
import com.ralrorio.baseproject.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JsonDataBaseTest {

    /**
     * A JSON array, so node keys are the indexes "0" to "3". Ages are 30, 25, 41 and 8. Only the
     * first and third records have at, a comma-separated pair of numbers used by closer_than.
     */
    static final String PEOPLE = "[{\"name\":\"ana\",\"age\":30,\"at\":\"40.4168,-3.7038\"},{\"name\":\"Bob\",\"age\":25},"
            + "{\"name\":\"carla\",\"age\":41,\"at\":\"41.3874,2.1686\"},{\"name\":\"dan\",\"age\":8}]";
    /**
     * An object keyed "a" and "b", with n 2 and 1 respectively, which the filter and order tests
     * rely on.
     */
    static final String NOTES = "{\"a\":{\"title\":\"one\",\"n\":2,\"tags\":[\"x\",\"y\"]},\"b\":{\"title\":\"two\",\"n\":1}}";
    /**
     * Ids given to the constructors; every get path starts with one of them.
     */
    static final String P = "@database.people", N = "@database.notes";

    Context context;

    @Before
    public void setUp() {
        AppState.clear();
        context = CustomApplication.instance;
    }

    // ---- helpers

    static File dataFile(String source) {
        // A copy lives under localPath/data at the source's own relative path, for example
        // made/notes.json.
        return new File(CustomApplication.instance.localPath + "/data/" + source);
    }

    static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** A database whose copy under files/data holds json. */
    static JsonDataBase db(String name, String json) throws Exception {
        // The constructor only records id and source; the copy written next is what open will
        // read.
        JsonDataBase db = new JsonDataBase("@database." + name, "made/" + name + ".json");
        Files.write(dataFile(db.source).toPath(), json.getBytes("UTF-8"));
        return db;
    }

    /** Opens the node with fresh filter and order objects, and checks the database is ready. */
    void open(DataBase db, String node, String filter, String order, Object limit) throws Exception {
        // Nothing waits here, so a file-backed open must finish inside the call for status to
        // already be 2.
        db.open(node, filter == null ? null : new JSONObject(filter), order == null ? null : new JSONObject(order),
                limit, context, null);
        assertEquals(2, db.status);
    }

    static Object get(DataBase db, String key) {
        // get takes segments. Splitting "@database.notes.a.title" gives "@database", "notes", "a"
        // and "title", so the id spans two segments.
        return db.get(key.split("\\."));
    }

    /** The names of the people node, in its key order, through length and an index. */
    static List<Object> names(DataBase db) {
        List<Object> names = new ArrayList<>();
        // length and each index are read on the node as opened, so they reflect its filter, order
        // and limit. The cast expects length to be an Integer.
        for (int i = 0, n = (Integer) get(db, P + ".length"); i < n; i++)
            names.add(get(db, P + "." + i + ".name"));
        return names;
    }

    static class Receiver implements DataObjectReceiver {
        /**
         * Insertion order is kept, so keys() lists records in the order the receiver got them.
         */
        Map<String, Object> received = new LinkedHashMap<>();
        List<String> deleted = new ArrayList<>();
        public void onDataObjectReceived(String key, Object object) { received.put(key, object); }
        public void onDataObjectDeleted(String key) { deleted.add(key); }
    }

    /** Registers a receiver on the node; it is handed the node's records in key order. */
    static Receiver receiver(DataBase db, String node) {
        Receiver r = new Receiver();
        // Existing records are handed over at registration, since callers read received straight
        // after.
        db.readDocument(node, JSONObject.class, r, "test");
        return r;
    }

    static List<String> keys(DataBase db, String node) {
        // A new receiver on each call, so the list is the node's current keys.
        return new ArrayList<>(receiver(db, node).received.keySet());
    }

    // ---- one test per job

    @Test
    public void openReadsTheAssetAndACopyUnderFilesDataWinsOverIt() throws Exception {
        // The app ships this asset; with no copy yet, its n1 title is read.
        JsonDataBase asset = new JsonDataBase("@database.sc_notes", "databases/sc_notes.json");
        open(asset, "@database.sc_notes", null, null, null);
        assertEquals("First note", get(asset, "@database.sc_notes.n1.title"));

        // Same source path, so this file becomes the copy, and a new database prefers it to the
        // asset.
        Files.write(dataFile("databases/sc_notes.json").toPath(), "{\"n1\":{\"title\":\"mine\"}}".getBytes("UTF-8"));
        JsonDataBase local = new JsonDataBase("@database.sc_notes", "databases/sc_notes.json");
        open(local, "@database.sc_notes", null, null, null);
        assertEquals("mine", get(local, "@database.sc_notes.n1.title"));
    }

    @Test
    public void httpSourceIsReadFromTheServerAndThenFromTheCopyUnderTheMd5OfItsUrl() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(PEOPLE));
        server.start();
        String url = server.url("/people.json").toString();
        // The copy is named by the md5 of the full URL, port included.
        File copy = dataFile(Util.md5(url));

        JsonDataBase online = new JsonDataBase(P, url);
        online.open(P, null, null, null, context, null);
        // The load ends through the main looper, so the test waits both for status 2 and for the
        // copy to exist.
        assertTrue(AppState.await(() -> online.status == 2 && copy.exists()));
        assertEquals("carla", get(online, P + ".2.name"));
        server.shutdown();

        // The server is down, so this open can only succeed from the copy saved above.
        JsonDataBase offline = new JsonDataBase(P, url);
        offline.open(P, null, null, null, context, null);
        assertTrue(AppState.await(() -> offline.status == 2));
        assertEquals(Arrays.asList("ana", "Bob", "carla", "dan"), names(offline));
    }

    @Test
    public void getGivesNestedValuesAndFollowsTheNodeKeys() throws Exception {
        JsonDataBase notes = db("notes", NOTES);
        open(notes, N, null, null, null);
        assertEquals("one", get(notes, N + ".a.title"));
        // last and length work on arrays too: tags ["x","y"] gives "y" and 2.
        assertEquals("y", get(notes, N + ".a.tags.last"));
        assertEquals(2, get(notes, N + ".a.tags.length"));
        assertNull(get(notes, N + ".c.title"));

        // age > 10, by age descending, at most 2: carla (41), ana (30).
        JsonDataBase people = db("people", PEOPLE);
        // The record aged 25 also passes the filter but is cut by the limit, so index 2 is null.
        open(people, P, "{\"what\":\"age\",\"more_than\":10}", "{\"type\":\"desc\",\"field\":\"age\"}", 2);
        assertEquals("carla", get(people, P + ".first.name"));
        assertEquals("ana", get(people, P + ".last.name"));
        assertEquals("ana", get(people, P + ".1.name"));
        assertEquals(2, get(people, P + ".length"));
        assertNull(get(people, P + ".2.name"));

        // Records with an "id" field are still reached by their place.
        JsonDataBase ids = db("ids", "[{\"id\":\"x\",\"name\":\"ana\"},{\"id\":\"y\",\"name\":\"Bob\"}]");
        open(ids, "@database.ids", null, null, null);
        // Records are reached by place: index 1 is the second record even though it has an id.
        assertEquals("Bob", get(ids, "@database.ids.1.name"));
    }

    @Test
    public void setWritesAFieldTellsTheReceiversAndJsonTextReplacesTheNode() throws Exception {
        JsonDataBase notes = db("notes", NOTES);
        open(notes, N, null, null, null);
        // Cleared so that only what set reports afterwards is seen.
        Receiver r = receiver(notes, N);
        r.received.clear();

        // Changing one field hands the whole record to receivers under its key "b".
        notes.set(N + ".b.title", "deux", context, null);
        assertEquals("deux", get(notes, N + ".b.title"));
        assertEquals("deux", ((JSONObject) r.received.get("b")).get("title"));

        // A value that parses as JSON text is stored as an array or object, not a string. Setting
        // "b" to an object replaces the record, so n is gone.
        notes.set(N + ".a.tags", "[\"z\"]", context, null);
        assertTrue(get(notes, N + ".a.tags") instanceof JSONArray);
        assertEquals(1, get(notes, N + ".a.tags.length"));
        notes.set(N + ".b", "{\"title\":\"new\"}", context, null);
        assertEquals("new", get(notes, N + ".b.title"));
        assertNull(get(notes, N + ".b.n"));

        JSONObject saved = new JSONObject(text(dataFile(notes.source)));
        assertEquals("z", saved.getJSONObject("a").getJSONArray("tags").get(0));
        assertEquals("{\"title\":\"new\"}", saved.getJSONObject("b").toString());
    }

    @Test
    public void addChangesTheDataTheFilteredKeysAndTheReceiversAndIsSaved() throws Exception {
        JsonDataBase notes = db("notes", NOTES);
        // With n above 1 only "a" (n 2) passes, and "b" (n 1) is left out.
        open(notes, N, "{\"what\":\"n\",\"more_than\":1}", null, null);
        Receiver r = receiver(notes, N);
        assertEquals(Arrays.asList("a"), new ArrayList<>(r.received.keySet()));
        // Another node opened since keeps its own filter.
        open(notes, N + ".a.tags", null, null, null);

        // The text "5" reaches receivers as the number 5, so "c" passes the filter. "d" with n 0
        // is stored and readable but kept out of the node's keys.
        notes.add(new JSONObject("{\"title\":\"three\",\"n\":\"5\"}"), "c", N, context, null);
        notes.add(new JSONObject("{\"title\":\"zero\",\"n\":0}"), "d", N, context, null);
        assertEquals(5, ((JSONObject) r.received.get("c")).get("n"));
        assertEquals("zero", get(notes, N + ".d.title"));
        // The keys are still filtered by N's own filter, even though a sub-node was opened after
        // N.
        assertEquals(Arrays.asList("a", "c"), keys(notes, N));
        JSONObject saved = new JSONObject(text(dataFile(notes.source)));
        assertTrue(saved.has("c") && saved.has("d"));

        // An array node: the new record is appended to the data and to the node's keys.
        JsonDataBase people = db("people", PEOPLE);
        open(people, P, null, null, null);
        Receiver pr = receiver(people, P);
        // A null key on an array node appends the record, and receivers get it under the new index
        // "4".
        people.add(new JSONObject("{\"name\":\"eva\",\"age\":3}"), null, P, context, null);
        assertEquals("eva", ((JSONObject) pr.received.get("4")).get("name"));
        assertEquals(5, new JSONArray(text(dataFile(people.source))).length());
        assertEquals(Arrays.asList("ana", "Bob", "carla", "dan", "eva"), names(people));
    }

    @Test
    public void deleteChangesTheDataTheKeysAndTheReceiversAndIsSaved() throws Exception {
        JsonDataBase notes = db("notes", NOTES);
        open(notes, N, null, null, null);
        Receiver r = receiver(notes, N);
        // Deleting a record removes it from the data, the keys and the saved copy, and receivers
        // get its key.
        notes.delete(N + ".a");
        assertNull(get(notes, N + ".a"));
        assertEquals(Arrays.asList("a"), r.deleted);
        assertEquals(Arrays.asList("b"), keys(notes, N));
        assertTrue(!new JSONObject(text(dataFile(notes.source))).has("a"));

        JsonDataBase people = db("people", PEOPLE);
        open(people, P, null, null, null);
        Receiver pr = receiver(people, P);
        // Later array records shift down: receivers hear "1", the saved array has 3 records and
        // the names become ana, carla, dan.
        people.delete(P + ".1");
        assertEquals(Arrays.asList("1"), pr.deleted);
        assertEquals(3, new JSONArray(text(dataFile(people.source))).length());
        assertEquals(Arrays.asList("ana", "carla", "dan"), names(people));

        // The whole database.
        notes.delete(N);
        // Deleting the id itself empties the database, and the copy holds "{}".
        assertEquals("{}", text(dataFile(notes.source)));
    }

    @Test
    public void nodesOpenedWhileTheLoadRunsAreListedWithTheirOwnFiltersWhenItEnds() throws Exception {
        MockWebServer server = new MockWebServer();
        // The 300 ms header delay keeps the load running while both opens are issued, so each node
        // must keep its own filter until the load ends.
        server.enqueue(new MockResponse().setBody("{\"a\":" + PEOPLE + ",\"b\":" + PEOPLE + "}").setHeadersDelay(300, TimeUnit.MILLISECONDS));
        server.start();
        JsonDataBase web = new JsonDataBase("@database.web", server.url("/web.json").toString());
        AppState.use(web);
        // Node a keeps ages above 26, at indexes 0 and 2. Node b, opened through an Event, keeps
        // ages below 26, at indexes 1 and 3.
        web.open("@database.web.a", new JSONObject("{\"what\":\"age\",\"more_than\":26}"), null, null, context, null);
        final List<Object> listed = new ArrayList<>();
        new Event("{'function':'open','collection':'@database.web.b','filter':{'what':'age','less_than':26}}", null, context)
                .execute(new Event.EventListener() {
                    // Keys are read in onSuccess, so the event must end only after the load has
                    // listed node b.
                    public void onSuccess() { listed.add(keys(web, "@database.web.b")); }
                    public void onFailed() { }
                });
        assertTrue(AppState.await(() -> !listed.isEmpty()));
        assertEquals(Arrays.asList("1", "3"), listed.get(0));
        assertEquals(Arrays.asList("0", "2"), keys(web, "@database.web.a"));
        server.shutdown();
    }

    @Test
    public void aFailedLoadWithNoCopyEndsTheOpenAndTheNextOpenTriesAgain() throws Exception {
        MockWebServer server = new MockWebServer();
        // The first request gets a 500 and the second gets PEOPLE. This test writes no copy for
        // the URL.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody(PEOPLE));
        server.start();
        JsonDataBase web = new JsonDataBase(P, server.url("/people.json").toString());
        AppState.use(web);
        final List<String> ended = new ArrayList<>();
        new Event("{'function':'open','collection':'" + P + "'}", null, context).execute(new Event.EventListener() {
            public void onSuccess() { ended.add("success"); }
            public void onFailed() { }
        });
        // The open still ends with success. status returns to 0, so a later open loads again.
        assertTrue(AppState.await(() -> !ended.isEmpty()));
        assertEquals(0, web.status);

        // This open gets the queued PEOPLE response.
        web.open(P, null, null, null, context, null);
        assertTrue(AppState.await(() -> web.status == 2));
        assertEquals(Arrays.asList("ana", "Bob", "carla", "dan"), names(web));
        server.shutdown();
    }

    // ---- the filter, order and limit rules

    @Test
    public void filterOperatorsWithAndOr() throws Exception {
        // Filter values may be property references, used here by is and from.
        PropertyManager.set("@property.who", "dan");
        PropertyManager.set("@property.here", "40.45,-3.69");
        // Pairs of filter and expected names, kept in array order. The text operators ignore case,
        // so "ANA", "AR" and "b" match. A field no record has matches nothing, and closer_than
        // skips records without at. and needs both parts and or needs either; a nested or binds
        // inside the and, so age below 26 and (name zed or starts with d) gives dan.
        String[][] cases = {
                {"{\"what\":\"name\",\"is\":\"ANA\"}", "[ana]"},
                {"{\"what\":\"name\",\"is\":\"@property.who\"}", "[dan]"},
                {"{\"what\":\"name\",\"is_not\":\"ana\"}", "[Bob, carla, dan]"},
                {"{\"what\":\"age\",\"less_than\":30}", "[Bob, dan]"},
                {"{\"what\":\"age\",\"more_than\":25}", "[ana, carla]"},
                {"{\"what\":\"age\",\"less_equal_than\":25}", "[Bob, dan]"},
                {"{\"what\":\"age\",\"more_equal_than\":30}", "[ana, carla]"},
                {"{\"what\":\"name\",\"includes\":\"AR\"}", "[carla]"},
                {"{\"what\":\"name\",\"starts_with\":\"b\"}", "[Bob]"},
                {"{\"what\":\"name\",\"ends_with\":\"n\"}", "[dan]"},
                {"{\"what\":\"at\",\"closer_than\":5000,\"from\":\"@property.here\"}", "[ana]"},
                {"{\"what\":\"nickname\",\"is\":\"ana\"}", "[]"},
                {"{\"what\":\"age\",\"more_than\":20,\"and\":{\"what\":\"name\",\"ends_with\":\"a\"}}", "[ana, carla]"},
                {"{\"what\":\"name\",\"is\":\"dan\",\"or\":{\"what\":\"age\",\"more_than\":40}}", "[carla, dan]"},
                {"{\"what\":\"age\",\"less_than\":26,\"and\":{\"what\":\"name\",\"is\":\"zed\",\"or\":{\"what\":\"name\",\"starts_with\":\"d\"}}}", "[dan]"},
        };
        JsonDataBase people = db("people", PEOPLE);
        for (String[] c : cases) {
            // Reopening the node with a new filter replaces the previous one.
            open(people, P, c[0], null, null);
            // The filter text is the failure message, so a failed assertion names its case.
            assertEquals(c[0], c[1], names(people).toString());
        }
    }

    @Test
    public void orderAscAndDescOnTextAndNumbersAndRandom() throws Exception {
        JsonDataBase people = db("people", PEOPLE);
        String[][] cases = {
                {"{\"type\":\"asc\",\"field\":\"name\"}", "[ana, Bob, carla, dan]"},
                {"{\"type\":\"desc\",\"field\":\"name\"}", "[dan, carla, Bob, ana]"},
                {"{\"type\":\"asc\",\"field\":\"age\"}", "[dan, Bob, ana, carla]"},
                {"{\"type\":\"desc\",\"field\":\"age\"}", "[carla, ana, Bob, dan]"},
        };
        for (String[] c : cases) {
            open(people, P, null, c[0], null);
            assertEquals(c[0], c[1], names(people).toString());
        }
        // A random order is checked only as a permutation: sorted case-insensitively, it must give
        // back all four names.
        open(people, P, null, "{\"type\":\"random\"}", null);
        List<Object> shuffled = names(people);
        Collections.sort(shuffled, (x, y) -> x.toString().compareToIgnoreCase(y.toString()));
        assertEquals("[ana, Bob, carla, dan]", shuffled.toString());

        // An object node orders its String keys the same way.
        JsonDataBase notes = db("notes", NOTES);
        // Ordering by n ascending gives b (1) then a (2). Ordering by title descending puts "two"
        // before "one", so b comes first again.
        open(notes, N, null, "{\"type\":\"asc\",\"field\":\"n\"}", null);
        assertEquals(Arrays.asList("b", "a"), keys(notes, N));
        open(notes, N, null, "{\"type\":\"desc\",\"field\":\"title\"}", null);
        assertEquals(Arrays.asList("b", "a"), keys(notes, N));
    }

    @Test
    public void limitFromALiteralAndFromAProperty() throws Exception {
        JsonDataBase people = db("people", PEOPLE);
        // A limit of 2 keeps the first two in array order. The text "9" is read as a number and,
        // being above the count, keeps all four.
        open(people, P, null, null, 2);
        assertEquals("[ana, Bob]", names(people).toString());
        open(people, P, null, null, "9");
        assertEquals(4, names(people).size());

        PropertyManager.set("@property.max", 3);
        // The limit may be a property. It applies after filter and order: ages above 1,
        // descending, are 41, 30, 25 and 8, cut to three.
        open(people, P, "{\"what\":\"age\",\"more_than\":1}", "{\"type\":\"desc\",\"field\":\"age\"}", "@property.max");
        assertEquals("[carla, ana, Bob]", names(people).toString());
    }
}
