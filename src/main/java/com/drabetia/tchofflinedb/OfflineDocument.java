/*
 * Converts documents between the JSON form used by callers and rows in the per-type SQLite tables,
 * using the static name maps in OfflineSchema. jsonDocFromCursor reads one cursor row and rebuilds
 * a JSON document, turning column names back into aliases and parsing stored text by column type.
 * save goes the other way: it finds the table from the document's alias, maps each attribute to a
 * column, and inserts or replaces the row, or deletes it when the document is marked deleted.
 * Documents whose type has no known table are stored whole as JSON text in tch_schemaless_docs.
 * While the schema maps are empty, every lookup returns null, so every document takes that
 * fallback.
 */
package com.drabetia.tchofflinedb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineDocument {

    private static final String TAG = "OfflineDocument";
    private DBHelper dbHelper;

    JSONObject attributes;

    public OfflineDocument(DBHelper dbHelper, JSONObject attrs) {
        this.dbHelper = dbHelper;
        this.attributes = attrs;
    }
  
    /**
     * Reads only the row the cursor is on now, so the caller must move it first. With plainDoc set
     * it returns the bare document; otherwise it returns a wrapper with id, key and doc. On an
     * exception the partly filled objects are still returned, so the wrapper may have no "doc".
     */
    public static JSONObject jsonDocFromCursor(String tableName, String docAlias, Cursor docQuery, Integer columnCount, boolean plainDoc) {
        JSONObject jsonRow = new JSONObject();
        JSONObject jsonDoc = new JSONObject();

        // Quotes are dropped so that "tableName::colName" matches the keys that OfflineSchema
        // stores. For example, "\"t\"" becomes t.
        String unquotedTableName = tableName.replace("\"", "");

        try {
            String docId = docQuery.getString(docQuery.getColumnIndex("_id"));
            jsonDoc.put("_id", docId);
            jsonDoc.put("_rev", docQuery.getString(docQuery.getColumnIndex("_rev")));
            jsonRow.put("id", docId);
            jsonRow.put("key", docId);

            // Change-log rows are tagged by "type" instead of the alias "A", matching the
            // "$datachange" alias that save looks up.
            if (unquotedTableName.equals("tch_datachanges")){
                jsonDoc.put("type", "$datachange");
            } else {
                jsonDoc.put("A", docAlias);
            }
            
            for (int i = 0; i < columnCount; i++) {
                String colName = docQuery.getColumnName(i);
                String colAlias = OfflineSchema.columnsByName.get(unquotedTableName + "::" +  colName);
                String colType = OfflineSchema.columnTypesByName.get(unquotedTableName + "::" + colName);
                String value = docQuery.getString(i);

                // Empty strings count as absent, so such columns are left out of the document.
                if (value != null && value.equals("")) {
                    value = null;
                }

                if (value != null) {
                    if (colAlias != null) {
                        if (colType != null) {
                            // A value that does not parse as its type is kept as the stored text.
                            try {
                                if (colType.equals("multilanguage") || colType.equals("address")) {
                                    jsonDoc.put(colAlias, new JSONObject(value));
                                } else if (colType.equals("id_group") || colType.equals("document_group") || colType.equals("permission_level")) {
                                    jsonDoc.put(colAlias, new JSONArray(value));
                                } else if (colType.equals("number")) {
                                    // Number columns become doubles, so a stored "3" comes back as
                                    // 3.0.
                                    jsonDoc.put(colAlias, new Double(value));
                                } else {
                                    jsonDoc.put(colAlias, value);
                                }
                            } catch (Exception e) {
                                jsonDoc.put(colAlias, value);
                            }
                        } else {
                            jsonDoc.put(colAlias, value);
                        }
                    } else if (colName.equals("_attachments")) {
                        jsonDoc.put("_attachments", new JSONObject(value));
                    } else if (colName.equals("attachments_extra")) {
                        jsonDoc.put("attachments_extra", new JSONObject(value));
                    } else if (colName.equals(colName.toUpperCase())) {
                        // Uppercase columns are kept even without a schema entry
                        if(colName.equals("E")){
                            // The uppercase check keeps these columns under their own names, and
                            // "E" is parsed as a number. Lowercase columns with no alias, such as
                            // _id and _rev, are not added a second time.
                            jsonDoc.put(colName, new Double(value));
                        }else{
                            jsonDoc.put(colName, value);
                        }
                    }
                }
            }

            jsonRow.put("doc", jsonDoc);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "jsonDocFromCursor error processing. ", e);
        }

        return plainDoc ? jsonDoc : jsonRow;
    }

    public void save() {
        this.save(null);
    }

    /**
     * With a null database, save opens its own transaction. Otherwise it writes straight to the
     * given database, and the caller owns the transaction, as destroyOffline does.
     */
    public void save(SQLiteDatabase paramDb) {

        boolean isDelete = false;

        String docId, docRev;
        try {
            docId = attributes.getString("_id");
        } catch (Exception e) {
            // A missing id gets a random UUID, and a missing revision gets "1-" followed by a
            // UUID.
            docId = UUID.randomUUID().toString();
        }
        try {
            docRev = attributes.getString("_rev");
        } catch (Exception e) {
            docRev = "1-" + UUID.randomUUID().toString();
        }
        String docType = null;
        String tableName = null;
        try {
            docType = attributes.getString("A");
            if (docType != null) {
                tableName = OfflineSchema.tablesByAlias.get(docType);
            }
        } catch (Exception e) {
            // Only a missing "A" leads here. An "A" with no known table skips the "type" lookup
            // and goes to the schemaless table.
            try {
                // Second chance to get the type of the document
                // (getting it from "type" property instead, for schemaless support)
                docType = attributes.getString("type");
                if (docType != null) {
                    tableName = OfflineSchema.tablesByAlias.get(docType);
                }
            } catch (Exception e2) {}
        }

        try {
            // Documents without a "_deleted" flag are treated as live.
            isDelete = attributes.getBoolean("_deleted");
        } catch (Exception e) {
            isDelete = false;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", docId);
        contentValues.put("_rev", docRev);

        // The whole JSON text goes into doc_json, and its "type", if present, into doc_type.
        if (docType == null || tableName == null) {
            // FALLBACK:
            // Document is untyped or table doesn't exist, and will be saved in schemaless table
            tableName = "tch_schemaless_docs";
            if (!isDelete) {
                String docTypeProp = null;
                try {
                    docTypeProp = attributes.getString("type");
                } catch (Exception e) {}
                if (docTypeProp != null) {
                    contentValues.put("doc_type", docTypeProp);
                }
                contentValues.put("doc_json", attributes.toString());
            }
        } else if (!isDelete) {
            Iterator<?> keys = attributes.keys();
            while (keys.hasNext()) {
                String colAlias = (String) keys.next();
                // Each attribute alias is looked up as "docType::alias". For example,
                // "$datachange::h" gives sync_status.
                String colName = OfflineSchema.columnsByAlias.get(docType + "::" + colAlias);

                //Important fields all the fields alias are uppercase, so assume the field name is the same as the alias
                if (colAlias.equals(colAlias.toUpperCase()) || colAlias.equals("_attachments") || colAlias.equals("attachments_extra")) {
                    colName = colAlias;
                }

                // Attributes without a known column are skipped
                if (colName != null) {
                    try {
                        Object value = attributes.get(colAlias);
                        if (value != null) {
                            // Objects and arrays are stored as JSON text, which jsonDocFromCursor
                            // parses back by column type. Values whose text is "null", such as
                            // JSONObject.NULL, are skipped.
                            String strValue = value.toString(); // Convert all to strings
                            if (!strValue.equals("null")){
                                contentValues.put("\"" + colName + "\"", strValue);
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "ignoring attr " + colAlias, e);
                    }
                }
            }
        }
        if (paramDb == null) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                if (isDelete) {
                    // A delete only needs the id, so the built content values are not used.
                    db.delete(tableName, "_id=? ", new String[]{docId});
                } else {
                    // CONFLICT_REPLACE makes SQLite drop any row that clashes on a unique key
                    // before inserting, so a save overwrites the stored document.
                    db.insertWithOnConflict(tableName, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            // Use a database object already opened
            if (isDelete) {
                paramDb.delete(tableName, "_id=? ", new String[]{docId});
            } else {
                paramDb.insertWithOnConflict(tableName, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }
}
