package com.drabetia.tchofflinedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import es.drabetia.spyrotouch.Couch;
import es.drabetia.spyrotouch.Page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that put, get, query and the attachment actions rest on, over the tables of the stubs' base. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

    private Page page;

    @Before
    public void startAppWithTheBase() throws Exception {
        page = new Page();
        // The sync is asserted to end with 402 first, so a failed sync stops the test here rather
        // than showing up later as a put or query mismatch.
        assertEquals(402, SyncTest.sync(page, "1.0.0", Couch.newDatabase()));
        // c1 is the only customer given an H value; the datachange test below relies on that
        // difference.
        page.ok("put", "[{\"_id\":\"c1\",\"A\":\"customer\",\"a\":\"Ana\",\"b\":1500,\"c\":\"Bilbao\",\"I\":\"2026-12-01\",\"H\":\"ana\"}]");
        page.ok("put", "[{\"_id\":\"c2\",\"A\":\"customer\",\"a\":\"Bea\",\"b\":900,\"c\":\"Madrid\",\"I\":\"2026-12-02\"}]");
        page.ok("put", "[{\"_id\":\"c3\",\"A\":\"customer\",\"a\":\"Carlos\",\"b\":300,\"c\":\"Bilbao\",\"I\":\"2026-12-03\"}]");
    }

    /**
     * Packs the four query arguments into the JSON array the action takes: alias, filter and order
     * as strings, then opts pasted in as raw JSON. Tests pass a single space where they give no
     * filter or order. Only the rows array of the answer is returned.
     */
    private JSONArray query(String alias, String filter, String order, String opts) throws Exception {
        return new JSONObject(page.ok("query", "[\"" + alias + "\",\"" + filter + "\",\"" + order + "\"," + opts + "]")).getJSONArray("rows");
    }

    /**
     * Row ids in answer order, so assertions check ordering as well as membership.
     */
    private static List<String> ids(JSONArray rows) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            ids.add(rows.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    @Test
    public void theBaseBuildsTablesColumnsAndIndexes() {
        // Reaches past the page actions to the plugin's DBHelper, so the schema itself can be read
        // from sqlite_master.
        DBHelper database = ((TchOfflineDB) page.appView.getPluginManager().getPlugin("TchOfflineDB")).dbHandler.database;
        Cursor index = database.getReadableDatabase().rawQuery("SELECT sql FROM sqlite_master WHERE name = 'customers_by_city_credit_idx'", null);
        assertTrue(index.moveToFirst());
        // Checks that the index covers city and then credit, in that order.
        assertTrue(index.getString(0).contains("( \"city\", \"credit\" )"));
        index.close();
        // Selecting five named columns fails unless each one exists, so the query itself checks
        // that the suffixed label columns, Z and _attachments are present; the count confirms that
        // all five came back.
        Cursor labels = database.getReadableDatabase().rawQuery("SELECT label, label_es, label_eu, Z, _attachments FROM property_types", null);
        assertEquals(5, labels.getColumnCount());
        labels.close();
    }

    @Test
    public void typedDocsKeepTheirColumnsAndTypesSchemalessDocsStayWhole() throws Exception {
        // c4 mixes a number, an object, an array, the string "7" under E, and a key zz.
        page.ok("put", "[{\"_id\":\"c4\",\"A\":\"customer\",\"a\":\"Dora\",\"b\":5,\"d\":{\"street\":\"Gran Via 1\"},\"e\":[\"north\"],\"E\":\"7\",\"zz\":1}]");
        JSONObject typed = new JSONObject(page.ok("get", "[\"customer\",\"c4\"]"));
        assertEquals(5, typed.get("b"));
        assertEquals("Gran Via 1", typed.getJSONObject("d").getString("street"));
        assertEquals("north", typed.getJSONArray("e").getString(0));
        // E was put as the string "7" and comes back as the number 7, so a typed doc's values take
        // their column types.
        assertEquals(7, typed.get("E"));
        // zz is dropped from the typed doc, unlike the nested zz of the note below.
        assertFalse(typed.has("zz"));
        // a put that fails leaves the store free: the next put is committed
        assertTrue(page.exec("put", "[{\"_id\":\"c5\",\"A\":\"customer\",\"AA\":\"x\"}]").startsWith("F"));
        page.ok("put", "[{\"_id\":\"c5\",\"A\":\"customer\",\"a\":\"Eva\"}]");
        assertEquals("Eva", new JSONObject(page.ok("get", "[\"customer\",\"c5\"]")).getString("a"));

        // The note is stored whole: get gives back exactly the JSON that was put, nested zz
        // included. Both sides go through JSONObject serialisation, so key order matches.
        String note = "{\"_id\":\"n1\",\"A\":\"note\",\"zz\":{\"deep\":[1,2]}}";
        page.ok("put", "[" + note + "]");
        assertEquals(new JSONObject(note).toString(), page.ok("get", "[\"note\",\"n1\"]"));

        // A put with _deleted true removes the doc, after which get answers {} as it does for an
        // absent id.
        page.ok("put", "[{\"_id\":\"c4\",\"A\":\"customer\",\"_deleted\":true}]");
        assertEquals("{}", page.ok("get", "[\"customer\",\"c4\"]"));
    }

    @Test
    public void eachPutOfATypedDocLeavesAPendingDatachange() throws Exception {
        // Deleting c1 at revision 2-b and putting n1, which has a type key rather than A, gives
        // four pending changes: the three setup puts and this deletion, with none for n1.
        page.ok("put", "[{\"_id\":\"c1\",\"_rev\":\"2-b\",\"A\":\"customer\",\"_deleted\":true,\"I\":\"2026-12-04\"}]");
        page.ok("put", "[{\"_id\":\"n1\",\"type\":\"note\",\"I\":\"2026-12-05\"}]");
        // Status -1 with dates from 1970 to 3000 covers every pending change, whatever its date.
        JSONArray changes = query("$datachange", " ", " ", "{\"mapView\":\"by_status_date\",\"include_docs\":true,"
                + "\"startkey\":\"-1_1970-01-01\",\"endkey\":\"-1_3000-01-01\"}");
        assertEquals(4, changes.length());
        // Index 0 is the deletion dated 2026-12-04 and index 3 is c1's first put dated 2026-12-01,
        // so this view answers newest date first.
        JSONObject deleted = changes.getJSONObject(0).getJSONObject("doc");
        // The change id joins the prefix, the doc id and the put's _rev, giving
        // $datachange_c1_2-b.
        assertEquals("$datachange_c1_2-b", deleted.getString("_id"));
        assertEquals(2, deleted.getInt("o"));
        // The deletion put carried no H and its d reads <unknown>; c1's first put carried H ana,
        // and its d below reads ana.
        assertEquals("<unknown>", deleted.getString("d"));
        JSONObject first = changes.getJSONObject(3).getJSONObject("doc");
        assertEquals(1, first.getInt("o"));
        assertEquals("ana", first.getString("d"));
        assertEquals("customer", first.getString("m"));

        // The by_doc_date key is the doc id, an underscore and the date, so this range keeps only
        // c1's two changes; here the earlier date comes first.
        JSONArray byDoc = query("$datachange", " ", " ", "{\"mapView\":\"by_doc_date\",\"startkey\":\"c1_1970-01-01\",\"endkey\":\"c1_3000-01-01\"}");
        assertEquals(2, byDoc.length());
        assertEquals("c1_2026-12-01", byDoc.getJSONObject(0).getString("key"));
    }

    @Test
    public void queryFiltersByKeyKeysAndKeyRange() throws Exception {
        String docs = "\"include_docs\":true";
        // A key is [alias, doc key, value]; c1 and c3 share the city Bilbao.
        assertEquals(List.of("c1", "c3"), ids(query("customer", " ", "_id", "{" + docs + ",\"key\":[\"customer\",\"c\",\"Bilbao\"]}")));
        // keys matches any one of the listed keys.
        assertEquals(List.of("c1", "c2"), ids(query("customer", " ", "_id", "{" + docs + ",\"keys\":[[\"customer\",\"a\",\"Ana\"],[\"customer\",\"a\",\"Bea\"]]}")));
        // startkey and endkey bound the value, so B to C takes only c2's name: c1's sorts before B
        // and c3's sorts after C.
        assertEquals(List.of("c2"), ids(query("customer", " ", "_id", "{" + docs + ",\"startkey\":[\"customer\",\"a\",\"B\"],\"endkey\":[\"customer\",\"a\",\"C\"]}")));
        // With no startkey the range is open below, so every name up to Bz matches: c1 and c2.
        assertEquals(List.of("c1", "c2"), ids(query("customer", " ", "_id", "{" + docs + ",\"endkey\":[\"customer\",\"a\",\"Bz\"]}")));
        // The filter is SQL on the table's named columns. Only c3 has credit under 500 (b 300),
        // and c3 is the row expected even though the key names Madrid.
        assertEquals(List.of("c3"), ids(query("customer", " credit < 500 ", "_id", "{" + docs + ",\"key\":[\"customer\",\"c\",\"Madrid\"]}")));
        // Checks that a value holding a single quote still matches when given as a key.
        page.ok("put", "[{\"_id\":\"c5\",\"A\":\"customer\",\"a\":\"it's\"}]");
        assertEquals(List.of("c5"), ids(query("customer", " ", "_id", "{" + docs + ",\"key\":[\"customer\",\"a\",\"it's\"]}")));
    }

    @Test
    public void queryPagesCountsAndListsKeys() throws Exception {
        // With two records a page, page 2 holds only the third customer by _id and page 1 holds
        // the first two.
        String page2 = "{\"include_docs\":true,\"recordsPerPage\":2,\"limit\":2,\"page\":2}";
        assertEquals(List.of("c3"), ids(query("customer", " ", "_id", page2)));
        assertEquals(List.of("c1", "c2"), ids(query("customer", " ", "_id", page2.replace("\"page\":2", "\"page\":1"))));

        // reduce counts the matching rows: 3, whether the filter is 1=1 or blank.
        assertEquals(3, query("customer", " 1=1 ", " ", "{\"reduce\":true}").getJSONObject(0).getInt("value"));
        assertEquals(3, query("customer", " ", " ", "{\"reduce\":true}").getJSONObject(0).getInt("value"));
        // group_level 1 on column c counts rows per city, Bilbao 2 and Madrid 1. The counts are
        // sorted because the order of the groups is not asserted.
        JSONArray byCity = query("customer", " 1=1 ", " ", "{\"group_level\":1,\"column\":\"c\"}");
        List<Integer> counts = new ArrayList<>();
        for (int i = 0; i < byCity.length(); i++) {
            counts.add(byCity.getJSONObject(i).getInt("value"));
        }
        Collections.sort(counts);
        assertEquals(List.of(1, 2), counts);

        // column c with descending lists rows by city from Madrid down; the two Bilbao rows, c1
        // and c3, come in id order here, and each row's key is its city.
        JSONArray keys = query("customer", " 1=1 ", " ", "{\"column\":\"c\",\"descending\":true}");
        assertEquals(List.of("c2", "c1", "c3"), ids(keys));
        assertEquals("Madrid", keys.getJSONObject(0).getString("key"));
        // Empty opts still returns every row, in _id order.
        assertEquals(List.of("c1", "c2", "c3"), ids(query("customer", " ", "_id", "{}")));
        // include_fields b puts the b value under fields, where it reads as the double 1500.0 for
        // c1.
        JSONArray fields = query("customer", " 1=1 ", "_id", "{\"include_fields\":\"b\"}");
        assertEquals(1500.0, fields.getJSONObject(0).getJSONObject("fields").getDouble("b"), 0);
    }

    @Test
    public void queryJoinsEmbeddedTables() throws Exception {
        // v1 points at c3 with a date after 2026-12-01. The JOIN and the filter use the SQL
        // columns customer_id and visit_date, which v1's a and b fill.
        page.ok("put", "[{\"_id\":\"v1\",\"A\":\"visit\",\"a\":\"c3\",\"b\":\"2026-12-10\"}]");
        // embeddedTables maps the visit alias to a JOIN clause added to the query, so the filter
        // and order qualify columns with their table names.
        JSONArray rows = query("customer", " visits.visit_date > '2026-12-01' ", "customers._id",
                "{\"include_docs\":true,\"embeddedTables\":{\"visit\":\" JOIN visits ON visits.customer_id = customers._id \"}}");
        assertEquals(List.of("c3"), ids(rows));
        assertEquals("Carlos", rows.getJSONObject(0).getJSONObject("doc").getString("a"));
    }

    @Test
    public void anAttachmentHasOneRevposAndNeedsItsFile() throws Exception {
        // Before any putAttachment, getAttachment fails.
        assertEquals("F", page.exec("getAttachment", "[\"c1\",\"sign.txt\"]").substring(0, 1));
        // A stub is recorded even without its file, but getAttachment then answers with the
        // not-found message.
        page.ok("putAttachment", "[\"c1\",\"customer\",\"sign.txt\",{\"revpos\":2}]");
        assertTrue(page.exec("getAttachment", "[\"c1\",\"sign.txt\"]").endsWith(" sAttach not found"));
        page.placeFile("c1/sign.txt", "signed");
        // A second putAttachment for the same name, now with the file in place, replaces the
        // revpos: the answer carries 5, and a single row remains for c1.
        page.ok("putAttachment", "[\"c1\",\"customer\",\"sign.txt\",{\"revpos\":5}]");
        assertTrue(page.ok("getAttachment", "[\"c1\",\"sign.txt\"]").endsWith("/offline_attachments/c1/sign.txt?revpos=5"));
        DBHelper database = ((TchOfflineDB) page.appView.getPluginManager().getPlugin("TchOfflineDB")).dbHandler.database;
        Cursor rows = database.query("tch_doc_attachments", new String[]{"revpos"}, "doc_id='c1'", null, null);
        assertEquals(1, rows.getCount());
        rows.close();
    }
}
