package com.drabetia.tchofflinedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import es.drabetia.spyrotouch.Couch;
import es.drabetia.spyrotouch.Page;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** initSync against the stubs: the CouchDB-style database and the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /** Runs initSync on the remote database and returns the code of its final message. */
    static int sync(Page page, String appVersion, String db) {
        page.ok("initSync", "[\"" + appVersion + "\",\"" + db + "\"]");
        return Page.syncCode(page.awaitSyncEnd());
    }

    static JSONArray datachanges(Page page, String status) throws Exception {
        return new JSONObject(page.ok("query", "[\"$datachange\",\" \",\" \",{\"mapView\":\"by_status_date\",\"include_docs\":true,"
                + "\"startkey\":\"" + status + "_1970-01-01\",\"endkey\":\"" + status + "_3000-01-01\"}]")).getJSONArray("rows");
    }

    @Test
    public void initSyncBringsRemoteDocsAndSendsPendingOnes() throws Exception {
        String db = Couch.newDatabase();
        Couch.request("PUT", "/" + db + "/pt-1", "{\"A\":\"property_type\",\"a\":\"VIP\",\"b\":{\"es\":\"Preferente\"}}");
        Couch.request("PUT", "/" + db + "/c1", "{\"A\":\"customer\",\"a\":\"Ana\",\"b\":1500,\"I\":\"2026-12-01\","
                + "\"_attachments\":{\"photo.txt\":{\"content_type\":\"text/plain\",\"data\":\"cGhvdG8=\"}}}");
        Page page = new Page();

        assertEquals(402, sync(page, "1.0.1", db));
        assertTrue(page.received.toString().contains("\"sync_schema_finished\""));
        String uploaded = page.received.stream().filter(m -> Page.syncCode(m) == 402).findFirst().get();
        assertTrue(uploaded, Double.parseDouble(uploaded.replaceAll(".*, (.*)\\);$", "$1")) < 60000);
        JSONObject c1 = new JSONObject(page.ok("get", "[\"customer\",\"c1\"]"));
        assertEquals(1500, c1.getDouble("b"), 0);
        JSONArray rows = new JSONObject(page.ok("query", "[\"customer\",\" \",\"_id\",{\"key\":[\"customer\",\"a\",\"Ana\"],\"include_docs\":true}]"))
                .getJSONArray("rows");
        assertEquals("c1", rows.getJSONObject(0).getString("id"));
        String photo = page.ok("getAttachment", "[\"c1\",\"photo.txt\"]");
        File photoFile = new File(photo.substring(1, photo.indexOf('?')));
        for (int i = 0; i < 100 && photoFile.length() < 5; i++) {
            Thread.sleep(50);
        }
        assertEquals("photo", new String(Files.readAllBytes(photoFile.toPath())));

        // Offline: an edit with a new attachment and a new doc; meanwhile another device adds c2.
        c1.put("b", 2000);
        page.ok("put", "[" + c1 + "]");
        page.placeFile("c1/note.txt", "signed");
        page.ok("putAttachment", "[\"c1\",\"customer\",\"note.txt\",{\"content_type\":\"text/plain\"}]");
        page.ok("put", "[{\"_id\":\"v1\",\"A\":\"visit\",\"a\":\"c1\",\"b\":\"2026-12-02\",\"I\":\"2026-12-02\"}]");
        Couch.request("PUT", "/" + db + "/c2", "{\"A\":\"customer\",\"a\":\"Bea\"}");

        assertEquals(402, sync(page, "1.0.1", db));
        assertEquals("Bea", new JSONObject(page.ok("get", "[\"customer\",\"c2\"]")).getString("a"));
        JSONObject remoteC1 = new JSONObject(Couch.request("GET", "/" + db + "/c1", null));
        assertEquals(2000, remoteC1.getInt("b"));
        assertTrue(remoteC1.getJSONObject("_attachments").has("note.txt"));
        assertTrue(Couch.request("GET", "/" + db + "/c1/note.txt", null).startsWith("signed"));
        assertEquals("c1", new JSONObject(Couch.request("GET", "/" + db + "/v1", null)).getString("a"));
        assertEquals(0, datachanges(page, "-1").length());
        JSONArray sent = datachanges(page, "0");
        assertEquals(2, sent.length());
        String changeId = sent.getJSONObject(0).getString("id");
        assertEquals(0, new JSONObject(Couch.request("GET", "/" + db + "/" + changeId, null)).getInt("h"));
    }

    @Test
    public void baseVersionsBecomeGrowingDatabaseVersions() {
        assertTrue(BaseStoreManager.semVerToInt("1.10.0") > BaseStoreManager.semVerToInt("1.9.9"));
        assertTrue(BaseStoreManager.semVerToInt("2.0.0") > BaseStoreManager.semVerToInt("1.999.999"));
        assertEquals(1002000, BaseStoreManager.semVerToInt("1.2"));
    }

    @Test
    public void aBaseThatCannotBeHadIsReportedToThePage() throws Exception {
        Page page = new Page();
        assertEquals(-101, sync(page, "9.9.9", Couch.newDatabase()));
        assertTrue(page.received.toString().contains("-101,\"error_get_base_from_server\""));
    }

    @Test
    public void aBaseWithoutPropertyTypesStopsTheSync() throws Exception {
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().equals("/base/update") ? "{\"base_version\":\"2.0.0\"}"
                    : "{\"$tables\":{\"by_name\":{\"customers\":[{\"alias\":\"customer\"}]}},"
                    + "\"$columns\":{\"by_table_id\":{\"table::customers\":[{\"name\":\"name\",\"alias\":\"a\",\"data_type\":\"string\"}]}}}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
        try {
            Page page = new Page();
            SyncSchemaTask.BASE_API_URL = "http://127.0.0.1:" + api.getAddress().getPort();
            assertEquals(-200, sync(page, "1.0.1", Couch.newDatabase()));
        } finally {
            api.stop(0);
        }
    }

    @Test
    public void aDownloadedDocCancelsThePendingUploadOfTheSameDoc() throws Exception {
        String db = Couch.newDatabase();
        Couch.request("PUT", "/" + db + "/c1", "{\"A\":\"customer\",\"a\":\"Ana Ruiz\",\"H\":\"luis\"}");
        Page page = new Page();
        page.ok("put", "[" + TchOfflineDBTest.DOC + "]");

        assertEquals(402, sync(page, "1.0.1", db));
        JSONObject change = datachanges(page, "3").getJSONObject(0).getJSONObject("doc");
        assertEquals("c1", change.getString("a"));
        assertTrue(change.getString("l").endsWith("offline por luis"));
        assertEquals("Ana Ruiz", new JSONObject(Couch.request("GET", "/" + db + "/c1", null)).getString("a"));
        assertEquals("Ana Ruiz", new JSONObject(page.ok("get", "[\"customer\",\"c1\"]")).getString("a"));
    }
}
