/*
 * Checks each plugin action on its own, through Page, which builds the app as Cordova does and
 * calls actions as the page would; each test gets a fresh Page. DOC is the sample customer doc
 * these tests put, with _id c1 and _rev 1-a, and SyncTest reuses it.
 */
package com.drabetia.tchofflinedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import es.drabetia.spyrotouch.Page;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job, each through the app as Cordova builds it and the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class TchOfflineDBTest {

    /**
     * Its _id and _rev form the id of its pending change, $datachange_c1_1-a.
     */
    static final String DOC = "{\"_id\":\"c1\",\"_rev\":\"1-a\",\"A\":\"customer\",\"a\":\"Ana\",\"H\":\"ana\",\"I\":\"2026-12-01\"}";

    private Page page;

    @Before
    public void startApp() {
        page = new Page();
    }

    @Test
    public void startLoadsThePageAndOpensTheStoreOnLoad() {
        WebView webView = page.activity.findViewById(100);
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(page.activity.getDatabasePath(DBHelper.DATABASE_NAME).exists());
    }

    @Test
    public void putThenGetReturnsTheDocAndAbsentIsEmpty() throws Exception {
        assertEquals("{\"ok\":true}", page.ok("put", "[" + DOC + "]"));
        // get answers the stored doc exactly as it was put, compared after JSONObject
        // serialisation on both sides, and {} for an unknown id.
        assertEquals(new JSONObject(DOC).toString(), page.ok("get", "[\"customer\",\"c1\"]"));
        assertEquals("{}", page.ok("get", "[\"customer\",\"c2\"]"));
    }

    @Test
    public void queryFindsThePendingDatachangeOfAPut() throws Exception {
        page.ok("put", "[" + DOC + "]");
        // The $datachanges alias with keys looks a change up by its id; the pending change holds h
        // -1 and a copy of the doc under c.
        JSONArray rows = new JSONObject(page.ok("query",
                "[\"$datachanges\",\" \",\" \",{\"keys\":[\"$datachange_c1_1-a\"],\"include_docs\":true}]")).getJSONArray("rows");
        assertEquals(1, rows.length());
        JSONObject change = rows.getJSONObject(0).getJSONObject("doc");
        assertEquals("c1", change.getString("a"));
        assertEquals(-1, change.getInt("h"));
        assertEquals("Ana", change.getJSONObject("c").getString("a"));
    }

    @Test
    public void putAttachmentAddsAStubToTheDoc() throws Exception {
        page.ok("put", "[" + DOC + "]");
        // No file was placed first, so the stub's length reads -1; revpos and content_type are
        // kept as given.
        page.ok("putAttachment", "[\"c1\",\"customer\",\"sign.txt\",{\"content_type\":\"text/plain\",\"revpos\":2}]");
        JSONObject stub = new JSONObject(page.ok("get", "[\"customer\",\"c1\"]")).getJSONObject("_attachments").getJSONObject("sign.txt");
        assertEquals(-1, stub.getInt("length"));
        assertEquals(2, stub.getInt("revpos"));
        assertEquals("text/plain", stub.getString("content_type"));
    }

    @Test
    public void getAttachmentGivesTheLocalFileAndRevpos() throws Exception {
        page.ok("put", "[" + DOC + "]");
        File file = page.placeFile("c1/sign.txt", "signed");
        page.ok("putAttachment", "[\"c1\",\"customer\",\"sign.txt\",{\"content_type\":\"text/plain\",\"revpos\":2}]");
        // The answer is s, the file path and ?revpos= with the stub's revpos.
        assertEquals("s" + file.getPath() + "?revpos=2", page.ok("getAttachment", "[\"c1\",\"sign.txt\"]"));
    }

    @Test
    public void deleteAttachmentRemovesStubRowsAndFile() throws Exception {
        page.ok("put", "[" + DOC + "]");
        File file = page.placeFile("c1/sign.txt", "signed");
        page.ok("putAttachment", "[\"c1\",\"customer\",\"sign.txt\",{\"content_type\":\"text/plain\",\"revpos\":2}]");
        // deleteAttachment takes the doc id, the alias and the name, and removes the stub, the
        // file and the lookup.
        page.ok("deleteAttachment", "[\"c1\",\"customer\",\"sign.txt\"]");
        assertFalse(new JSONObject(page.ok("get", "[\"customer\",\"c1\"]")).getJSONObject("_attachments").has("sign.txt"));
        assertFalse(file.exists());
        assertTrue(page.exec("getAttachment", "[\"c1\",\"sign.txt\"]").startsWith("F"));
    }

    @Test
    public void resetDBEmptiesTheStoreAndTheAttachmentsFolder() throws Exception {
        page.ok("put", "[" + DOC + "]");
        File file = page.placeFile("c1/sign.txt", "signed");
        page.ok("resetDB", "[]");
        assertEquals("{}", page.ok("get", "[\"customer\",\"c1\"]"));
        assertEquals(0, new JSONObject(page.ok("query", "[\"$datachanges\",\" \",\" \",{\"keys\":[\"$datachange_c1_1-a\"],\"include_docs\":true}]"))
                .getJSONArray("rows").length());
        // Two levels up from c1/sign.txt is the attachments folder itself, which resetDB removes.
        assertFalse(file.getParentFile().getParentFile().exists());
    }

    @Test
    public void getDatabaseNameAnswersTheStoreName() {
        assertEquals("soffline.db", page.ok("getDatabaseName", "[]"));
    }

    @Test
    public void anUnknownActionIsAnError() {
        // A failure answer is F, digits, a token, and an s-prefixed message naming the action.
        assertTrue(page.exec("nope", "[]").matches("F\\d+ \\S+ sOfflineAndroidAlt\\.nope is not a supported function\\."));
    }

    @Test
    public void onActivityResultKeepsTheItems() {
        TchOfflineDB plugin = (TchOfflineDB) page.appView.getPluginManager().getPlugin("TchOfflineDB");
        // Robolectric's receiveResult delivers the result for this request intent to the plugin
        // that started it, so itemsList must equal the items extra.
        Intent request = new Intent("es.drabetia.PICK");
        plugin.cordova.startActivityForResult(plugin, request, 7);
        ArrayList<String> items = new ArrayList<>(List.of("one", "two"));
        shadowOf(page.activity).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra("items", items));
        assertEquals(items, plugin.itemsList);
    }

    @Test
    public void aDBHandlerWithoutSyncOpensTheSameStore() throws Exception {
        page.ok("put", "[" + DOC + "]");
        // A second DBHandler built on the same activity opens the same database file and reads c1
        // without any sync.
        DBHandler handler = new DBHandler(page.activity);
        assertEquals("Ana", handler.database.getDocJSON("customer", "c1").getString("a"));
    }
}
