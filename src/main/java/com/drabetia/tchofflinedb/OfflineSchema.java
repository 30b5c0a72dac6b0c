/*
 * Keeps process-wide static maps between document type aliases and table names, and between column
 * aliases and column names, with each column's type. preloadSchemas fills them from the
 * tch_tables_schema and tch_columns_schema tables, then adds fixed entries for the change-log
 * table. OfflineDocument reads these maps both when building JSON from rows and when saving.
 * Nothing clears the maps, so loading again only overwrites entries that share a key.
 */
package com.drabetia.tchofflinedb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class OfflineSchema {

    private static final String TAG = "OfflineSchema";

    // Doc type alias -> table name, and table name -> doc type alias
    public static Map<String, String> tablesByAlias = new HashMap<String, String>();
    /**
     * Keyed by table name, giving the type alias, the reverse of tablesByAlias.
     */
    public static Map<String, String> tablesByName = new HashMap<String, String>();

    // "docAlias::colAlias" -> column name, and "tableName::colName" -> column alias
    public static Map<String, String> columnsByAlias = new HashMap<String, String>();
    public static Map<String, String> columnsByName = new HashMap<String, String>();

    // Column types, keyed by alias and by name (used when persisting in JSON format)
    public static Map<String, String> columnTypesByAlias = new HashMap<String, String>();
    public static Map<String, String> columnTypesByName = new HashMap<String, String>();

    /**
     * Entries are added in order: tables, then columns, then the fixed change-log entries. The
     * fixed entries overwrite any loaded row with the same key.
     */
    public static void preloadSchemas(DBHelper dbHelper) {
        preloadTables(dbHelper);
        preloadColumns(dbHelper);
        // preload datachanges schemas
        tablesByAlias.put("$datachanges", "tch_datachanges");
        // Both aliases point to the same table, so documents typed with either one find it.
        tablesByAlias.put("$datachange", "tch_datachanges");
        tablesByName.put("tch_datachanges", "$datachanges");
        tablesByName.put("tch_datachanges", "$datachange");
        // The column aliases are single letters and are registered only under the "$datachange"
        // document alias.
        preloadColumn("$datachange", "tch_datachanges", "a", "change_id", "string");
        preloadColumn("$datachange", "tch_datachanges", "b", "change_rev", "string");
        preloadColumn("$datachange", "tch_datachanges", "c", "change_doc", "address");
        preloadColumn("$datachange", "tch_datachanges", "d", "user_name", "string");
        preloadColumn("$datachange", "tch_datachanges", "e", "user_id", "string");
        preloadColumn("$datachange", "tch_datachanges", "f", "change_date", "string");
        preloadColumn("$datachange", "tch_datachanges", "g", "geolocation", "string");
        preloadColumn("$datachange", "tch_datachanges", "h", "sync_status", "number");
        preloadColumn("$datachange", "tch_datachanges", "i", "sync_startdate", "string");
        preloadColumn("$datachange", "tch_datachanges", "j", "sync_enddate", "string");
        preloadColumn("$datachange", "tch_datachanges", "k", "perm_level", "string");
        preloadColumn("$datachange", "tch_datachanges", "l", "sync_error_msg", "string");
        preloadColumn("$datachange", "tch_datachanges", "m", "doc_type", "string");
        preloadColumn("$datachange", "tch_datachanges", "n", "database_seq_num", "string");
        preloadColumn("$datachange", "tch_datachanges", "o", "operation_type", "number");
        preloadColumn("$datachange", "tch_datachanges", "p", "change_location_txt", "string");
        preloadColumn("$datachange", "tch_datachanges", "q", "device", "string");
    }

    /**
     * Every column is entered in all four maps. For example, ("$datachange", "tch_datachanges",
     * "h", "sync_status", "number") maps "$datachange::h" to sync_status, maps
     * "tch_datachanges::sync_status" to h, and sets the type to number under both keys.
     */
    public static void preloadColumn(String docAlias, String tableName, String colAlias, String colName, String colType) {
        columnsByAlias.put(docAlias + "::" + colAlias, colName);
        columnsByName.put(tableName + "::" + colName, colAlias);
        columnTypesByAlias.put(docAlias + "::" + colAlias, colType);
        columnTypesByName.put(tableName + "::" + colName, colType);
    }

    /**
     * Errors are logged and swallowed, so a failed query leaves the maps with whatever rows were
     * read. The cursor is closed in every case.
     */
    public static void preloadTables(DBHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor result = null;
        try {
            result = db.rawQuery("select * from tch_tables_schema", new String[]{});
            while (result.moveToNext()) {
                String tableAlias = result.getString(result.getColumnIndex("table_alias"));
                String tableName = result.getString(result.getColumnIndex("table_name"));
                // When two rows share an alias or a name, the later row wins.
                tablesByAlias.put(tableAlias, tableName);
                tablesByName.put(tableName, tableAlias);
            }
        } catch (Exception e) {
            Log.e(TAG, "preloadTables unexpected error", e);
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    /**
     * Uses the same read pattern as preloadTables, feeding each row of tch_columns_schema through
     * preloadColumn.
     */
    public static void preloadColumns(DBHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor result = null;
        try {
            result = db.rawQuery("select * from tch_columns_schema", new String[]{});
            while (result.moveToNext()) {
                String tableAlias = result.getString(result.getColumnIndex("table_alias"));
                String tableName = result.getString(result.getColumnIndex("table_name"));
                String colAlias = result.getString(result.getColumnIndex("column_alias"));
                String colName = result.getString(result.getColumnIndex("column_name"));
                String colType = result.getString(result.getColumnIndex("column_type"));
                preloadColumn(tableAlias, tableName, colAlias, colName, colType);
            }
        } catch (Exception e) {
            Log.e(TAG, "preloadColumns unexpected error", e);
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }
}
