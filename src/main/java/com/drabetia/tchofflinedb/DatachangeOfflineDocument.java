/*
 * Builds one tch_datachanges row from a JSON document and inserts it, replacing any row that has
 * the same generated id. The row takes the document's _id and _rev, the full JSON text, several
 * single-letter fields, an initial sync status and an operation type derived from _deleted. The
 * insert runs in its own transaction, or on a caller-supplied database without one.
 */
package com.drabetia.tchofflinedb;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.UUID;

import org.json.JSONObject;

public class DatachangeOfflineDocument {

    JSONObject changeDoc;
    private DBHelper dbHelper;

    public DatachangeOfflineDocument(DBHelper dbHelper, JSONObject changeDoc) {
        this.dbHelper= dbHelper;

        this.changeDoc= changeDoc;
    }

    public void save() {
        this.save(null);
    }
    public void save(SQLiteDatabase paramDb) {
        String rev;


        // values of the datachange row
        ContentValues docValues= new ContentValues();

        String idDoc;
        try {
            idDoc= changeDoc.getString("_id");
        } catch (Exception ex) {
            // A document without _id gets a fresh UUID, so every save of it produces a new,
            // separate row.
            idDoc= UUID.randomUUID().toString();
        }

        // *change_id*, _id
        docValues.put("change_id", idDoc);

        // *change_rev*, _rev
        try {
            rev= changeDoc.getString("_rev");
        } catch (Exception ex) {
            rev= UUID.randomUUID().toString();
        }
        docValues.put("change_rev", rev);

        // *_id*= $datachange_{change_id}_{change_rev}
        String changeId= "$datachange_"+ idDoc +"_"+ rev ; // datachange_id, inside _id
        // For example, _id "d1" with _rev "2-b" gives "$datachange_d1_2-b". Saving the same id and
        // revision again replaces the earlier row.
        docValues.put("_id", changeId);

        // JSON representation of the change doc
        String changeDocData=" ";
        // Fields missing from the document are stored as a single space rather than null.
        try {
            changeDocData= changeDoc.toString();
        } catch (Exception ex){}
        docValues.put("change_doc", changeDocData);

        // *user_name*, H (if not present)= "<unknown>"
        String userName="<unknown>";
        try {
            userName= changeDoc.getString("H");
        } catch (Exception ex) {}
        docValues.put("user_name", userName);

        // *user_id*, J
        String userId=" ";
        try {
            userId= changeDoc.getString("J");
        } catch (Exception ex) {}
        docValues.put("user_id", userId);

        // *change_date*, I
        String changeDate=" ";
        try {
            changeDate= changeDoc.getString("I");
        } catch (Exception ex) {}
        docValues.put("change_date", changeDate);

        // *sync_status*
        docValues.put("sync_status", "-1");

        // *perm_level*, $pl
        String permLevel=" ";
        try {
            permLevel= changeDoc.getString("$pl");
        } catch (Exception ex){}
        docValues.put("perm_level", permLevel);

        // doc_type
        String docType= " ";
        try {
            docType= changeDoc.getString("A");
        } catch (Exception ex){}
        docValues.put("doc_type", docType);

        // *device*, M
        String device=" ";
        try {
            device= changeDoc.getString("M");
        } catch (Exception ex) {}
        docValues.put("device", device);

        Boolean deletedDoc;
        try {
            deletedDoc= changeDoc.getBoolean("_deleted");
        } catch (Exception e) {
            deletedDoc= false;
        }
        // "2" marks a deleted document and "1" any other save. A missing or non-boolean _deleted
        // counts as not deleted.
        String operationtype= deletedDoc ==true ? "2" : "1";
        docValues.put("operation_type", operationtype);

        // Without a database, the method commits in its own non-exclusive transaction. With one,
        // the caller owns the transaction and its commit.
        if(paramDb == null) {
            SQLiteDatabase db= dbHelper.getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                db.insertWithOnConflict("tch_datachanges", null, docValues, SQLiteDatabase.CONFLICT_REPLACE);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            paramDb.insertWithOnConflict("tch_datachanges", null, docValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
