/*
 * Drives initSync end to end. The page starts it through Page; the sync reads a base from the web
 * API, downloads docs from the remote database and uploads pending local changes. The tests then
 * read its final code and the messages the page received. Most tests use the shared stubs reached
 * through Couch. Others point the static URL fields of SyncSchemaTask, SyncDownloadTask or
 * SyncUploadTask at small HttpServer instances, which the @After method stops. sync and
 * datachanges are static so that StoreRulesTest can reuse them.
 */
package com.drabetia.tchofflinedb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;

import es.drabetia.spyrotouch.Couch;
import es.drabetia.spyrotouch.Page;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** initSync against the stubs: the CouchDB-style database and the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final List<HttpServer> servers = new ArrayList<>();

    /** A server of the test's own on 127.0.0.1 that answers each request URI with a body, or with 404 for null. */
    private String server(Function<String, String> answer) throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the
        // returned base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = answer.apply(exchange.getRequestURI().toString());
            // A length of -1 sends a 404 with no body; otherwise the length is the UTF-8 byte
            // count, not the character count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.getBytes(UTF_8).length);
            if (body != null) {
                exchange.getResponseBody().write(body.getBytes(UTF_8));
            }
            exchange.close();
        });
        server.start();
        // Kept so that stopServers can shut each server down after the test.
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The web API as a test server, answering base 2.0.0 for any app version and base[0] as its schema. */
    private void webApi(String[] base) throws IOException {
        // The lambda reads base[0] on every request, so a test can change the schema between two
        // syncs through the array it passed in.
        SyncSchemaTask.BASE_API_URL = server(uri -> uri.startsWith("/base/update") ? "{\"base_version\":\"2.0.0\"}" : base[0]);
    }

    @After
    public void stopServers() {
        servers.forEach(server -> server.stop(0));
    }

    /** Runs initSync on the remote database and returns the code of its final message. */
    static int sync(Page page, String appVersion, String db) {
        // The app version and the database name are pasted into the JSON arguments unescaped, so
        // neither may hold a quote.
        page.ok("initSync", "[\"" + appVersion + "\",\"" + db + "\"]");
        // Waits until the page gets the sync's last message, then takes its code.
        return Page.syncCode(page.awaitSyncEnd());
    }

    static JSONArray datachanges(Page page, String status) throws Exception {
        // A status prefix with dates from 1970 to 3000 spans every change of that status; the
        // tests below use -1, 0 and 3.
        return new JSONObject(page.ok("query", "[\"$datachange\",\" \",\" \",{\"mapView\":\"by_status_date\",\"include_docs\":true,"
                + "\"startkey\":\"" + status + "_1970-01-01\",\"endkey\":\"" + status + "_3000-01-01\"}]")).getJSONArray("rows");
    }

    @Test
    public void initSyncBringsRemoteDocsAndSendsPendingOnes() throws Exception {
        String db = Couch.newDatabase();
        Couch.request("PUT", "/" + db + "/pt-1", "{\"A\":\"property_type\",\"a\":\"VIP\",\"b\":{\"es\":\"Preferente\"}}");
        // c1 carries an inline attachment, so the download must also write a file for it.
        Couch.request("PUT", "/" + db + "/c1", "{\"A\":\"customer\",\"a\":\"Ana\",\"b\":1500,\"I\":\"2026-12-01\","
                + "\"_attachments\":{\"photo.txt\":{\"content_type\":\"text/plain\",\"data\":\"cGhvdG8=\"}}}");
        Page page = new Page();

        // The first sync builds the tables from the base and brings both remote docs.
        assertEquals(402, sync(page, "1.0.1", db));
        assertTrue(page.received.toString().contains("\"sync_schema_finished\""));
        // The message with code 402 has a number as its last argument. The regex takes the text
        // after the last comma and space, before );, and that number must be under 60000.
        String uploaded = page.received.stream().filter(m -> Page.syncCode(m) == 402).findFirst().get();
        assertTrue(uploaded, Double.parseDouble(uploaded.replaceAll(".*, (.*)\\);$", "$1")) < 60000);
        JSONObject c1 = new JSONObject(page.ok("get", "[\"customer\",\"c1\"]"));
        assertEquals(1500, c1.getDouble("b"), 0);
        JSONArray rows = new JSONObject(page.ok("query", "[\"customer\",\" \",\"_id\",{\"key\":[\"customer\",\"a\",\"Ana\"],\"include_docs\":true}]"))
                .getJSONArray("rows");
        assertEquals("c1", rows.getJSONObject(0).getString("id"));
        String photo = page.ok("getAttachment", "[\"c1\",\"photo.txt\"]");
        // getAttachment answers s, the file path and ?revpos=, so the path is cut out between the
        // leading character and the question mark.
        File photoFile = new File(photo.substring(1, photo.indexOf('?')));
        // The file may fill after the answer comes back, so the test waits up to 100 × 50 ms for
        // its 5 bytes.
        for (int i = 0; i < 100 && photoFile.length() < 5; i++) {
            Thread.sleep(50);
        }
        assertEquals("photo", new String(Files.readAllBytes(photoFile.toPath())));

        // Offline: an edit with a new attachment and a new doc; meanwhile another device adds c2.
        c1.put("b", 2000);
        page.ok("put", "[" + c1 + "]");
        // placeFile puts the file under the doc id's folder, where putAttachment expects it,
        // before the stub is added.
        page.placeFile("c1/note.txt", "signed");
        page.ok("putAttachment", "[\"c1\",\"customer\",\"note.txt\",{\"content_type\":\"text/plain\"}]");
        page.ok("put", "[{\"_id\":\"v1\",\"A\":\"visit\",\"a\":\"c1\",\"b\":\"2026-12-02\",\"I\":\"2026-12-02\"}]");
        Couch.request("PUT", "/" + db + "/c2", "{\"A\":\"customer\",\"a\":\"Bea\"}");

        // The second sync must both download c2 and upload c1's edit, its new attachment with its
        // content, and v1.
        assertEquals(402, sync(page, "1.0.1", db));
        assertEquals("Bea", new JSONObject(page.ok("get", "[\"customer\",\"c2\"]")).getString("a"));
        JSONObject remoteC1 = new JSONObject(Couch.request("GET", "/" + db + "/c1", null));
        assertEquals(2000, remoteC1.getInt("b"));
        assertTrue(remoteC1.getJSONObject("_attachments").has("note.txt"));
        assertEquals("signed", Couch.request("GET", "/" + db + "/c1/note.txt", null));
        assertEquals("c1", new JSONObject(Couch.request("GET", "/" + db + "/v1", null)).getString("a"));
        // After the upload no change stays pending at -1, and two changes now sit at status 0.
        assertEquals(0, datachanges(page, "-1").length());
        JSONArray sent = datachanges(page, "0");
        assertEquals(2, sent.length());
        String changeId = sent.getJSONObject(0).getString("id");
        // The change doc itself reaches the remote, where its h reads 0.
        assertEquals(0, new JSONObject(Couch.request("GET", "/" + db + "/" + changeId, null)).getInt("h"));
    }

    @Test
    public void baseVersionsBecomeGrowingDatabaseVersions() {
        // 1.10.0 gives 1010000 and 1.9.9 gives 1009009, so a two-digit minor part ranks higher,
        // which plain string order would not give.
        assertTrue(BaseStoreManager.semVerToInt("1.10.0") > BaseStoreManager.semVerToInt("1.9.9"));
        // 2.0.0 gives 2000000, against 1999999 for 1.999.999, the largest value before the major
        // part carries.
        assertTrue(BaseStoreManager.semVerToInt("2.0.0") > BaseStoreManager.semVerToInt("1.999.999"));
        // A missing patch counts as 0, so 1.2 gives 1 × 1000000 + 2 × 1000.
        assertEquals(1002000, BaseStoreManager.semVerToInt("1.2"));
    }

    @Test
    public void aBaseThatCannotBeHadIsReportedToThePage() throws Exception {
        Page page = new Page();
        // For app version 9.9.9 the sync ends at -101, and the page receives
        // error_get_base_from_server.
        assertEquals(-101, sync(page, "9.9.9", Couch.newDatabase()));
        assertTrue(page.received.toString().contains("-101,\"error_get_base_from_server\""));

        Page second = new Page();
        // A base whose by_name holds no tables, and which has no $columns, also ends at -101.
        webApi(new String[]{"{\"$tables\":{\"by_name\":{}}}"});
        assertEquals(-101, sync(second, "1.0.1", Couch.newDatabase()));
    }

    @Test
    public void aBaseWithoutPropertyTypesStopsTheSync() throws Exception {
        Page page = new Page();
        // This base has customers but no property_types table, and the sync stops at -200.
        webApi(new String[]{"{\"$tables\":{\"by_name\":{\"customers\":[{\"alias\":\"customer\"}]}},"
                + "\"$columns\":{\"by_table_id\":{\"table::customers\":[{\"name\":\"name\",\"alias\":\"a\",\"data_type\":\"string\"}]}}}"});
        assertEquals(-200, sync(page, "1.0.1", Couch.newDatabase()));
    }

    @Test
    public void aNewerBaseAddsItsColumnsToTheTablesOfAnEarlierSync() throws Exception {
        // Two tables, each with one string column under alias a.
        String[] base = {"{\"$tables\":{\"by_name\":{\"property_types\":[{\"alias\":\"property_type\"}],\"customers\":[{\"alias\":\"customer\"}]}},"
                + "\"$columns\":{\"by_table_id\":{\"table::property_types\":[{\"name\":\"code\",\"alias\":\"a\",\"data_type\":\"string\"}],"
                + "\"table::customers\":[{\"name\":\"name\",\"alias\":\"a\",\"data_type\":\"string\"}]}}}"};
        Page page = new Page();
        webApi(base);
        String db = Couch.newDatabase();
        assertEquals(402, sync(page, "1.0.1", db));

        // Inserts a city column with alias c into the last column list, the customers one. The web
        // API still reports base 2.0.0, yet the second sync adds the column to the table of the
        // first.
        base[0] = base[0].replace("}]}}}", "},{\"name\":\"city\",\"alias\":\"c\",\"data_type\":\"string\"}]}}}");
        assertEquals(402, sync(page, "1.0.1", db));
        // A value in the new column c comes back from get.
        page.ok("put", "[{\"_id\":\"c1\",\"A\":\"customer\",\"a\":\"Ana\",\"c\":\"Bilbao\"}]");
        assertEquals("Bilbao", new JSONObject(page.ok("get", "[\"customer\",\"c1\"]")).getString("c"));
    }

    @Test
    public void aMissingRemoteDatabaseIsReportedToThePage() {
        Page page = new Page();
        // A database name the remote lacks gives -301, and the final message holds
        // sync_download_exception with the text of the 404 exception.
        assertEquals(-301, sync(page, "1.0.1", "no-such-db"));
        String end = page.received.get(page.received.size() - 1);
        assertTrue(end, end.matches(".*-301,\"sync_download_exception\", \"java\\.lang\\.Exception: 404 .*\"\\);"));
    }

    @Test
    public void aRemoteDocThatCannotBeSavedIsReportedAndLeavesTheStoreFree() throws Exception {
        String db = Couch.newDatabase();
        // The same AA key that fails a local put, so saving this remote doc locally fails.
        Couch.request("PUT", "/" + db + "/c1", "{\"A\":\"customer\",\"a\":\"Ana\",\"AA\":\"x\"}");
        Page page = new Page();
        assertEquals(-301, sync(page, "1.0.1", db));
        // a write from another thread, bounded, so that a store left locked fails the test instead of hanging it
        DBHelper database = ((TchOfflineDB) page.appView.getPluginManager().getPlugin("TchOfflineDB")).dbHandler.database;
        Executors.newSingleThreadExecutor().submit(() -> {
            // Replacing c1 in DOC gives a doc c2, whose a the get below reads back.
            database.putDocJSON(new JSONObject(TchOfflineDBTest.DOC.replace("c1", "c2")));
            return null;
        }).get(10, TimeUnit.SECONDS);
        assertEquals("Ana", new JSONObject(page.ok("get", "[\"customer\",\"c2\"]")).getString("a"));
    }

    @Test
    public void aChangedDocWithoutIdDoesNotStopTheUpload() throws Exception {
        String db = Couch.newDatabase();
        Page page = new Page();
        // The first visit put has no _id, yet its pending change must not keep v1 from reaching
        // the remote.
        page.ok("put", "[{\"A\":\"visit\",\"a\":\"c1\",\"I\":\"2026-12-01\"}]");
        page.ok("put", "[{\"_id\":\"v1\",\"A\":\"visit\",\"a\":\"c1\",\"I\":\"2026-12-02\"}]");
        assertEquals(402, sync(page, "1.0.1", db));
        assertEquals("c1", new JSONObject(Couch.request("GET", "/" + db + "/v1", null)).getString("a"));
    }

    @Test
    public void anAttachmentThatFailedToDownloadIsFetchedWithTheDocsNextChange() throws Exception {
        // An array, so the server lambda and the test share one value they can both change.
        int[] seq = {1};
        String couch = server(uri -> {
            // The server plays a database named db. Its info gives update_seq, and _changes lists
            // c1 only while the since value is behind seq.
            if (uri.equals("/db")) {
                return "{\"update_seq\":" + seq[0] + "}";
            } else if (uri.startsWith("/db/_changes")) {
                boolean behind = Long.parseLong(uri.replaceAll(".*since=(\\d+).*", "$1")) < seq[0];
                // c1 carries an attachment stub with revpos 1; only the revision follows seq.
                return "{\"last_seq\":" + seq[0] + ",\"results\":[" + (behind ? "{\"seq\":" + seq[0] + ",\"doc\":{\"_id\":\"c1\",\"_rev\":\"" + seq[0]
                        + "-a\",\"A\":\"customer\",\"_attachments\":{\"photo.txt\":{\"content_type\":\"text/plain\",\"revpos\":1,\"length\":5,\"stub\":true}}}}" : "") + "]}";
            }
            // The attachment is served only once seq passes 1, so the first sync's fetch of it
            // gets a 404.
            return uri.equals("/db/c1/photo.txt") && seq[0] > 1 ? "photo" : null;
        });
        Page page = new Page();
        // Download and upload both go to this server, so the remote database name is just db.
        SyncDownloadTask.REMOTE_API_URL = couch;
        SyncUploadTask.REMOTE_API_URL = couch;
        assertEquals(402, sync(page, "1.0.1", "db"));
        DBHelper database = ((TchOfflineDB) page.appView.getPluginManager().getPlugin("TchOfflineDB")).dbHandler.database;
        // Waits up to 5 seconds for tch_doc_attachments to hold no rows before moving seq on.
        for (int i = 0; i < 100 && attachmentRows(database) > 0; i++) {
            Thread.sleep(50);
        }

        // seq 2 makes _changes list c1 again, at revision 2-a, and lets the file be fetched.
        seq[0] = 2;
        assertEquals(402, sync(page, "1.0.1", "db"));
        File photo = new File(page.activity.getExternalFilesDir(null), "offline_attachments/c1/photo.txt");
        for (int i = 0; i < 100 && photo.length() < 5; i++) {
            Thread.sleep(50);
        }
        // The file is now in place, so getAttachment gives its path with the stub's revpos.
        assertEquals("s" + photo.getPath() + "?revpos=1", page.ok("getAttachment", "[\"c1\",\"photo.txt\"]"));
    }

    private static int attachmentRows(DBHelper database) {
        // Try-with-resources closes the cursor once the count is taken.
        try (Cursor rows = database.query("tch_doc_attachments", null, null, null, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void aDownloadedDocCancelsThePendingUploadOfTheSameDoc() throws Exception {
        String db = Couch.newDatabase();
        // The remote c1 differs in a and in H from the local DOC, which is put below and so has a
        // pending change.
        Couch.request("PUT", "/" + db + "/c1", "{\"A\":\"customer\",\"a\":\"Ana Ruiz\",\"H\":\"luis\"}");
        Page page = new Page();
        page.ok("put", "[" + TchOfflineDBTest.DOC + "]");

        assertEquals(402, sync(page, "1.0.1", db));
        // The sync leaves the local change at status 3, naming c1 in a, and its l ends with text
        // naming the remote doc's H value.
        JSONObject change = datachanges(page, "3").getJSONObject(0).getJSONObject("doc");
        assertEquals("c1", change.getString("a"));
        assertTrue(change.getString("l").endsWith("offline por luis"));
        // The remote keeps its own a and the local doc takes it over, so the download wins over
        // the pending upload.
        assertEquals("Ana Ruiz", new JSONObject(Couch.request("GET", "/" + db + "/c1", null)).getString("a"));
        assertEquals("Ana Ruiz", new JSONObject(page.ok("get", "[\"customer\",\"c1\"]")).getString("a"));
    }
}
