/*
 * Stores offline documents in a local SQLite database ("offline.db") and answers view-style
 * queries over them. Opening the database creates the bookkeeping tables and, when a base version
 * is given, runs a SyncSchemaTask on the same connection during create, upgrade or downgrade. When
 * no such task ran during the open, onOpen signals the init handler instead. Reads resolve a
 * document alias to a table through OfflineSchema.tablesByAlias, falling back to a schemaless JSON
 * table. Writes save the document and also record a datachange row. queryJSON turns JSON query
 * arguments into SQL filters, paging, grouping and joins.
 */
package com.drabetia.tchofflinedb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {


    private static final String TAG = "DBHelper";
    public static final String DATABASE_NAME = "offline.db";
    /**
     * Default page size, also used as the default LIMIT for the query overloads that take no
     * explicit limit.
     */
    public static final Integer QUERY_PAGE_SIZE = 40;
    /**
     * Passed to SQLiteOpenHelper as the schema version, so a change in this number triggers
     * onUpgrade or onDowngrade on the next open.
     */
    public Integer baseVersionInt = 0;
    public String baseVersion;
    private Context context;
    private Handler onInitCb;
    private Handler syncProgressHandler;
    private String remoteDbName;
    /**
     * Set when a SyncSchemaTask ran during this open, so onOpen does not send the init message
     * itself.
     */
    private boolean updatingOnOpen= false;


    /**
     * All fields must be assigned before the first database access below, because onCreate and
     * onUpgrade read baseVersion, context and both handlers.
     */
    public DBHelper(Context paramContext, Handler onInitCb, Handler syncProgressHandler, String baseVersion, int baseVersionInt, String remoteDbName) {
        super(paramContext, DATABASE_NAME, null, baseVersionInt);
        this.context= paramContext;
        this.baseVersion= baseVersion;
        this.baseVersionInt= baseVersionInt;
        this.onInitCb= onInitCb;
        this.syncProgressHandler= syncProgressHandler;
        this.remoteDbName= remoteDbName;

        // Forces the database to open now, which runs onConfigure, then onCreate, onUpgrade or
        // onDowngrade as needed, then onOpen. Any failure here is swallowed, so construction never
        // throws from this call.
        try {
            getDoc("tch_sync_metadata", "sync_metadata").close();
        } catch (Exception ex) {
        }

    }

    @Override
    public void onConfigure( SQLiteDatabase db) {
        // Write-ahead logging lets readers proceed while a writer holds a transaction, which suits
        // the non-exclusive transactions used in resetDB and DatachangeOfflineDocument.
        db.enableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tch_sync_metadata (_id text primary key, last_sync_date number, last_sequence number,  base_version text)");

        // Seeds the single metadata row, keyed by the table's own name, that the constructor looks
        // up.
        db.execSQL("INSERT INTO tch_sync_metadata VALUES('tch_sync_metadata',0,0,'0.0.0') ");

        db.execSQL("CREATE TABLE tch_tables_schema (table_name text primary key, table_alias text )");

        db.execSQL("CREATE TABLE tch_columns_schema (table_name text, table_alias text, column_name text, column_alias text, column_type text, PRIMARY KEY (table_name, column_name))");

        db.execSQL("CREATE TABLE tch_schemaless_docs (_id text primary key, _rev text, doc_type text, doc_json text )");

        db.execSQL("CREATE TABLE tch_datachanges (_id text primary key, _rev text, change_id text, change_rev text, change_doc text, user_name text, user_id text, " +
                "change_date text, geolocation text, sync_status text, sync_startdate text, sync_enddate text, " +
                "perm_level text, sync_error_msg text, doc_type text, database_seq_num text, operation_type text, change_location_txt text, " +
                "device text )");

        db.execSQL("CREATE TABLE tch_doc_attachments (doc_id text, attach_id text, revpos number, " +
                     "doctype_alias text, content_type text, length number, PRIMARY KEY (doc_id, attach_id, revpos))");

        // add columns to datachanges table with 26 capital characters
        char columnLetter = 'A';
        // Adds 26 text columns named "A" through "Z" (i = 0..25), one per capital letter, so a
        // datachange row can carry single-letter fields.
        for (int i = 0; i <= 25; i++)
        {
            db.execSQL("ALTER TABLE tch_datachanges ADD COLUMN \"" + columnLetter + "\" TEXT");
            columnLetter++;
        }

        // if the base version was given, sync the schema for that version
        if(baseVersion != null) {

            // Marked before the task runs so onOpen, which fires after onCreate, skips its own
            // init message.
            updatingOnOpen=true;
            // run() is called directly, so the schema sync executes synchronously on the calling
            // thread, inside the open transaction SQLiteOpenHelper holds during onCreate. This
            // call passes true as the fifth argument; onUpgrade and onDowngrade pass false.
            SyncSchemaTask syncSchemaTask = new SyncSchemaTask(db, context, syncProgressHandler, onInitCb, true, baseVersion);
            syncSchemaTask.run();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // if the base version was given, sync the schema for that version
        if(baseVersion != null) {

            updatingOnOpen=true;
            // Same synchronous schema sync as in onCreate, but with false as the fifth argument.
            SyncSchemaTask syncSchemaTask = new SyncSchemaTask(db, context, syncProgressHandler, onInitCb, false, baseVersion);
            syncSchemaTask.run();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // if the base version was given, sync the schema for that version
        if(baseVersion != null) {

            updatingOnOpen=true;
            SyncSchemaTask syncSchemaTask = new SyncSchemaTask(db, context, syncProgressHandler, onInitCb, false, baseVersion);
            syncSchemaTask.run();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Sends message code 1 on onInitCb only when none of the create, upgrade or downgrade
        // paths started a schema sync during this open.
        if(!updatingOnOpen)
            onInitCb.sendEmptyMessage(1);
    }

    /**
     * Empties every bookkeeping table and every schema table in one transaction, then removes the
     * local attachments directory. The tables themselves are kept, including tch_sync_metadata,
     * which is left with no rows.
     */
    public void resetDB() {

       SQLiteDatabase db= getWritableDatabase();

        db.beginTransactionNonExclusive();

        db.execSQL("DELETE FROM tch_sync_metadata");

        db.execSQL("DELETE FROM tch_tables_schema");

        db.execSQL("DELETE FROM tch_columns_schema");

        db.execSQL("DELETE FROM tch_schemaless_docs");

        db.execSQL("DELETE FROM tch_datachanges");

        db.execSQL("DELETE FROM tch_doc_attachments");

        // Clears each data table currently registered in OfflineSchema.tablesByAlias. Tables that
        // are not registered there keep their rows.
        for (String table: OfflineSchema.tablesByAlias.values() ) {
            db.execSQL("DELETE FROM " + table);
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        // Attachments live on disk under the app's external files directory, so they are deleted
        // outside the SQL transaction.
        String root = context.getExternalFilesDir(null).getPath();
        String pathName = root + "/offline_attachments";
        File attachmentsLocalPath = new File(pathName);
        deleteDirectory(attachmentsLocalPath);
    }

    /**
     * Recursively deletes the children of a directory, then the directory itself, and returns the
     * result of that final delete. A path that does not exist yields false. A path for which
     * listFiles() returns null yields true without any delete being attempted.
     */
    private boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }

    /**
     * The table name is concatenated into the SQL, while the id is bound as a parameter. The
     * caller owns the returned cursor and must close it.
     */
    public Cursor getDoc(String tableName, String docId) {
        SQLiteDatabase db = getReadableDatabase();

        return db.rawQuery("select * from " + tableName + " where _id= ? ", new String[]{docId});
    }

    /**
     * Returns the first matching row converted by OfflineDocument.jsonDocFromCursor (with the flag
     * true), or the parsed doc_json of a schemaless row. When nothing matches, it returns an empty
     * JSONObject rather than null.
     */
    public JSONObject getDocJSON(String docAlias, String docId) throws JSONException {
        JSONObject jsonDoc= new JSONObject();
        // check if table exists
        String tableName= OfflineSchema.tablesByAlias.get( docAlias );
        if(tableName != null) {
            Cursor docQuery = getDoc(tableName, docId);
            Integer columnCount = docQuery.getColumnCount();

            if (docQuery != null) {
                if (docQuery.moveToFirst()) {

                    jsonDoc = OfflineDocument.jsonDocFromCursor(tableName, docAlias, docQuery, columnCount, true);
                }
                docQuery.close();
            }
        } else {
            // no schema table for this alias, look in the schemaless table
            Log.d(TAG, "table not found for " + docAlias);

            // Aliases without a schema table are stored whole as JSON text in the doc_json column.
            Cursor docQuery = getDoc( "tch_schemaless_docs", docId);
            if (docQuery != null) {
                if (docQuery.moveToFirst()) {
                    String jsonTxt = docQuery.getString(docQuery.getColumnIndex("doc_json"));
                    jsonDoc = new JSONObject(jsonTxt);
                }
                docQuery.close();
            }

        }

        return jsonDoc;
    }

    public void putDocJSON(JSONObject newDoc) {
        this.putDocJSON(newDoc, null);
    }

    /**
     * Passing a db lets the document save join the caller's transaction. The datachange row is
     * written through DatachangeOfflineDocument.save() with no db argument, so it always opens its
     * own transaction on the writable database.
     */
    public void putDocJSON(JSONObject newDoc, SQLiteDatabase db) {
        
        OfflineDocument docToSave= new OfflineDocument(this, newDoc);

        // save the doc itself
        docToSave.save(db);

        // insert the datachange doc to the datachanges table
        putDatachange(newDoc);
    }

    /**
     * Records a datachange only for documents that carry an "A" value. A missing "A" makes
     * getString throw, which leaves docType null and skips the insert.
     */
    private void putDatachange(JSONObject newDoc) {

        String docType = null;
        try {
            docType = newDoc.getString("A");
        } catch (Exception ex) {
        }

        if(docType != null) {

            DatachangeOfflineDocument newDatachange = new DatachangeOfflineDocument(this, newDoc);

            // save the current doc as a datachange too
            newDatachange.save();
        }
    }

    /**
     * The integer id is converted to text to match the text _id columns. The method returns the
     * number of rows deleted.
     */
    public Integer deleteDoc(String obj_type, Integer docId) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(obj_type, "_id = ? ", new String[]{Integer.toString(docId)});
    }

    /**
     * Delegates with no selection and the default page-size limit of 40.
     */
    public Cursor query(String table, String order) {
        return this.query(table, null, order);
    }


    public Cursor query(String table, String selection, String order) {
        return this.query(table,null, selection, order, String.valueOf(QUERY_PAGE_SIZE));
    }

    /**
     * The table argument goes straight into the FROM clause, so it may also be a join expression
     * such as the embedded-tables clause built in queryJSON.
     */
    public Cursor query(String table, String[] projectionIn, String selection, String order, String limit) {
        SQLiteDatabase db = getReadableDatabase();

        // a single blank selection means no filter
        String selectionClause;
        if(selection==null || selection.equals(" "))
            selectionClause= null;
        else
            selectionClause= selection;

        return db.query(table, projectionIn, selectionClause, null, null, null, order, limit);
    }

    // doubles single quotes so values can be placed inside SQL string literals
    private static String escapeSql(String value) {
        // For example, it's becomes it''s, so the value cannot close the surrounding quoted
        // literal.
        return value == null ? null : value.replace("'", "''");
    }

    // a single blank filter means no filter, as in query()
    private static String whereClause(String filter) {
        // For example, " x = 'y'" becomes " WHERE  x = 'y'", while null or " " yields an empty
        // string so the query runs unfiltered.
        return filter == null || filter.equals(" ") ? "" : " WHERE " + filter;
    }

    /**
     * Translates query arguments into SQL over the table for docAlias. It has three result shapes:
     * full documents when include_docs is set, {key, value: count} rows when reducing, and {id,
     * key, value: null, fields?} rows otherwise. Key arrays are read as [_, fieldAlias, value],
     * and each field alias is resolved through OfflineSchema.columnsByAlias under "alias::field".
     * When no table can be resolved, it returns an empty array.
     */
    public JSONArray queryJSON(String docAlias, String filter, String order, JSONObject args) {
        JSONArray rows= new JSONArray();

        // check if table exists
        String tableName= OfflineSchema.tablesByAlias.get( docAlias );

        // An unregistered alias can still be queried when the first requested key looks like a
        // datachange id, which DatachangeOfflineDocument builds as "$datachange_<id>_<rev>". If
        // args is null, the exception is caught and keys stays null.
        if(tableName == null) { // check if its a not synced doc
            JSONArray keys = null;
            try {
                keys = args.getJSONArray("keys");
            } catch (Exception ex) {
            }

            if (keys != null) {
                String firstKey= null;
                try {
                    firstKey = keys.getString(0);
                } catch (Exception ex) {
                }

                if ( firstKey != null && firstKey.startsWith("$datachange_")) {
                    tableName= "tch_datachanges";
                }
            }
        }

        if (tableName != null) {
            // One more row than a page (40 + 1 = 41), so the caller can tell whether a further
            // page exists.
            Integer limit= QUERY_PAGE_SIZE + 1; // PARA SABER EL SIGUIENTE LIMIT
            Integer recordsPerPage= QUERY_PAGE_SIZE;
            Integer page= 0;
            Boolean includeDocs= false;
            Boolean reduce= false;
            Boolean descending= false;
            JSONArray key= null;
            String embeddedTablesClause= null;
            JSONArray keys= null;
            String strLimit= null;
            String column= null;

            if(args != null) {

                try {
                    includeDocs= args.getBoolean("include_docs");
                } catch (Exception ex){}
                try {
                    reduce = args.getBoolean("reduce");
                } catch (Exception ex) {}

                try {
                    key = args.getJSONArray("key");
                } catch (Exception ex) {}

                try {
                    keys = args.getJSONArray("keys");
                } catch (Exception ex) {}

                JSONArray startKey= null;
                try {
                    startKey = args.getJSONArray("startkey");
                } catch (Exception ex) {}

                JSONArray endKey= null;
                try {
                    endKey = args.getJSONArray("endkey");
                } catch (Exception ex) {}

                try {
                    descending = args.getBoolean("descending");
                } catch (Exception ex) {
                    descending= false;
                }

                // check for filter parameters, if none exists then check for other params
                if(filter==null || filter.equals("") || filter.equals(" ")) {

                    // A single key becomes an equality test. For example, with docAlias "inv" and
                    // key ["k","B","7"], "inv::B" is looked up and the filter becomes " <column> =
                    // '7'".
                    if (key != null) {

                        String fieldName= null;
                        try {
                            fieldName= OfflineSchema.columnsByAlias.get(docAlias + "::" + key.getString(1));
                        } catch(Exception ex) {}

                        String fieldValue= null;
                        try {
                            fieldValue = escapeSql(key.getString(2));
                        } catch(Exception ex) {}

                        filter= " " +fieldName + " = '" + fieldValue + "'";

                    } else if(keys != null) {

                        // Starts from the blank marker so the first key sets the filter and each
                        // later key is appended with OR.
                        filter= " ";

                        for (int j=0; j< keys.length(); j++) {

                            JSONArray oneKey= null;
                            try {
                                oneKey= keys.getJSONArray(j);
                            } catch (Exception ex) {}

                            if(oneKey != null) {
                                String fieldName= null;
                                try {
                                    fieldName = OfflineSchema.columnsByAlias.get(docAlias + "::" + oneKey.getString(1));
                                } catch (Exception ex) {}

                                String fieldValue= null;
                                try {
                                    fieldValue = escapeSql(oneKey.getString(2));
                                } catch (Exception ex) {}

                                if(filter.equals(" "))
                                    filter= " " + fieldName + " = '" + fieldValue + "'";
                                else
                                    filter += " OR " + fieldName + " = '" + fieldValue + "'";
                            }
                        }

                    } else {
                        // start/end keys may be null
                        filter= " ";

                        // A start key gives a lower bound and an end key an upper bound, joined
                        // with AND when both are present. With neither, the filter stays " ",
                        // which means no filter.
                        if (startKey != null) {

                            String sfieldName= null;
                            try {
                                sfieldName = OfflineSchema.columnsByAlias.get(docAlias + "::" + startKey.getString(1));
                            } catch (Exception ex) {}

                            String sfieldValue= null;
                            try {
                                sfieldValue = escapeSql(startKey.getString(2));
                            } catch (Exception ex) {}

                            filter = " "+sfieldName + " >= '" + sfieldValue + "'";
                        }
                        if (endKey != null) {
                            String efieldName = null;
                            try {
                                efieldName = OfflineSchema.columnsByAlias.get(docAlias + "::" + endKey.getString(1));
                            } catch (Exception ex) {}

                            String efieldValue = null;
                            try {
                                efieldValue = escapeSql(endKey.getString(2));
                            } catch (Exception ex) {}

                            if (startKey != null)
                                filter += " AND " + efieldName + " <= '" + efieldValue+"'";
                            else
                                filter = " "+efieldName + " <= '" + efieldValue+"'";
                        }
                    }
                }

                // Paging applies only when full documents are returned. Aggregate and id-only
                // queries are not limited.
                if (includeDocs) {

                    try {
                        limit= args.getInt("limit");
                    } catch (Exception ex) {
                        limit= QUERY_PAGE_SIZE + 1;
                    }
                    try {
                        recordsPerPage= args.getInt("recordsPerPage");
                    } catch (Exception ex) {
                        recordsPerPage= QUERY_PAGE_SIZE;
                    }
                    try {
                        // Pages are 1-based in the arguments. For example, page 3 with
                        // recordsPerPage 40 and limit 41 becomes offset 80, giving strLimit
                        // "80,41". Page 1, page 0 or no page gives "41".
                        page= args.getInt("page");
                        page= page - 1; // las paginas empiezan en 1
                        if(page < 0)
                            page= 0;
                    } catch (Exception ex) {
                        page= 0;
                    }

                    if(page > 0)
                        strLimit = recordsPerPage * page + "," + limit;
                    else
                        strLimit = ""+limit;
                } else {
                    // for aggregate query there's no limit
                    try {
                        // A present group_level forces a grouped count. When it is missing, getInt
                        // throws and reduce keeps its value.
                        Integer groupLevel = args.getInt("group_level");

                        if (groupLevel != null)
                            reduce = true;
                    } catch (Exception ex) {}

                    // Defaults to "*", which means no grouping column in the reduce and id-only
                    // branches below.
                    column= "*";
                    try {
                        column= args.getString("column");
                    } catch (Exception ex) {}
                }

                try {
                    JSONObject embeddedTables= args.getJSONObject("embeddedTables");
                    Object embeddedTableName;

                    // Builds a FROM clause: the quoted base table followed by each embeddedTables
                    // value appended verbatim, so every value must bring its own leading space and
                    // join syntax. A missing embeddedTables object makes the clause null, and
                    // plain single-table SQL is used instead.
                    embeddedTablesClause= "\"" + tableName + "\" ";


                    Iterator<?> embeddedKeys = embeddedTables.keys();
                    while (embeddedKeys.hasNext()) {

                        embeddedTableName = embeddedKeys.next();
                        try {
                            embeddedTablesClause += embeddedTables.get((String)embeddedTableName);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                } catch (Exception ex) {
                    embeddedTablesClause=null;
                }

                // Datachange rows are filtered from string start and end keys and a named mapView,
                // replacing any filter built above. When the keys are JSON arrays, getString still
                // succeeds and returns their JSON text.
                if(tableName.equals("tch_datachanges")) {
                String viewName= " ";
                try {
                    viewName = args.getString("mapView");
                } catch (Exception ex) {}

                String startkey = null;
                String endkey = null;
                try {
                    startkey= escapeSql(args.getString("startkey"));
                } catch (Exception ex) {}
                try {
                    endkey= escapeSql(args.getString("endkey"));
                } catch (Exception ex) {}

                // Full-document datachange queries are always newest first, whatever "descending"
                // says.
                if (includeDocs) {
                    descending= true;
                }

              if (descending)
                 order= " change_date DESC ";
              else
                 order= " change_date ASC ";

                    // Matches every datachange row.
                    if (viewName.equals("by_f"))
                        filter= " 1=1 ";
                    else if(viewName.equals("by_status_date"))
                    {
                        String statusKey= "";
                        String startdate= "";
                        String enddate= "";
                        // Keys have the form <status>_1970<suffix> and <status>_3000<suffix>. If
                        // the start key holds "_1970", the range is ascending. Otherwise the start
                        // key holds "_3000", and both bounds are taken from the opposite keys.
                        if(startkey.split("_1970").length > 1) {
                            statusKey = startkey.split("_1970")[0];
                            startdate = startkey.split("_1970")[1];
                            enddate = endkey.split("_3000")[1];
                        } else {
                            statusKey = startkey.split("_3000")[0];
                            startdate = endkey.split("_1970")[1];
                            enddate = startkey.split("_3000")[1];
                        }
                        // The suffixes are re-prefixed with '1970' and '3000' to rebuild text
                        // bounds on change_date. sync_status "-1" is the value
                        // DatachangeOfflineDocument writes for new rows.
                        filter= " sync_status = '" + statusKey + "' AND change_date >= '1970" + startdate + "' and change_date <= '3000" + enddate + "' ";
                        // The alias and comma-separated column feed the id-only branch below,
                        // where a column containing a comma is used as is for ordering and as the
                        // key.
                        docAlias= "$datachange";
                        column= "sync_status, change_date";
                   }
                   else if(viewName.equals("by_doc_date"))
                    {
                        String docKey= "";
                        String startdate= "";
                        String enddate= "";
                        if(startkey.split("_1970").length > 1) {
                            docKey = startkey.split("_1970")[0];
                            startdate = startkey.split("_1970")[1];
                            enddate = endkey.split("_3000")[1];
                        } else {
                            docKey = startkey.split("_3000")[0];
                            startdate = endkey.split("_1970")[1];
                            enddate = startkey.split("_3000")[1];
                        }
                        filter= " change_id = '" + docKey + "' AND change_date >= '1970" + startdate + "' and change_date <= '3000" + enddate + "' ";
                        docAlias= "$datachange";
                        column= "change_id, change_date";
                    }
                   else
                   {
                       // Starts from an always-false term so each requested _id can be OR-ed on.
                       // With no keys, nothing matches. Because the filter never equals " " here,
                       // every key takes the OR path.
                       filter= " 1=0 ";

                       for (int j=0; j< keys.length(); j++) {

                           String changeKey= null;
                           try {
                               changeKey= escapeSql(keys.getString(j));
                           } catch (Exception ex) {}

                           if(changeKey != null) {
                               if(filter.equals(" "))
                                   filter= " _id = '" + changeKey + "'";
                               else
                                   filter += " OR _id = '" + changeKey + "'";
                           }
                       }
                   }
                }
            }

            if(includeDocs) {
                Cursor docQuery = null;
                if (embeddedTablesClause != null) {
                    // Restricting the projection to the base table's columns keeps joined columns
                    // out of the cursor that jsonDocFromCursor converts.
                    String[] projection = new String[]{tableName + ".*"};
                    docQuery = query(embeddedTablesClause, projection, filter, order, strLimit);
                } else {
                    docQuery = query(tableName, null, filter, order, strLimit);
                }
                Integer columnCount = docQuery.getColumnCount();
                if (docQuery != null) {
                    if (docQuery.moveToFirst()) {
                        do {
                            rows.put(OfflineDocument.jsonDocFromCursor(tableName, docAlias, docQuery, columnCount, false));
                        } while (docQuery.moveToNext());
                    }
                    docQuery.close();

                }
            } else {
                SQLiteDatabase db= getReadableDatabase();
                Cursor docQuery= null;
                Integer columnCount= 0;
                String groupby= "*";

                // Counts rows, grouped by the resolved column when one is given. With no column,
                // COUNT(*) yields a single total row.
                if(reduce) {

                    String groupClause= " ";
                    if(column != null && !column.equals("*")) {
                        groupby = OfflineSchema.columnsByAlias.get(docAlias + "::" + column);
                        groupClause= " GROUP BY " + groupby;
                    }

                    if(embeddedTablesClause != null) {
                        docQuery= db.rawQuery("SELECT " + "COUNT(" + groupby + ") AS count "  + " FROM " + embeddedTablesClause + whereClause(filter) + groupClause, null);
                    } else
                        docQuery= db.rawQuery("SELECT " + "COUNT(" + groupby + ") AS count "  + " FROM " + tableName + whereClause(filter) + groupClause, null);

                    if (docQuery != null) {
                        if (docQuery.moveToFirst()) {
                            do {
                                JSONObject row = new JSONObject();
                                try {
                                    // Every row carries the request's "key" array unchanged (null
                                    // when absent), not the group value.
                                    row.put("key", key);
                                    row.put("value", docQuery.getInt(0));
                                    rows.put(row);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } while (docQuery.moveToNext());
                        }
                        docQuery.close();

                    }
                } else {
                    String includeFields= " ";
                    String columnsClause= " ";

                    try {
                        includeFields= args.getString("include_fields");
                    } catch (Exception ex) {}

                    // A column containing a comma is already a list of real column names, as set
                    // by the datachange views. Any other column is an alias to resolve.
                    if (column != null && !column.equals("*")) {

                        if (column.contains(",")) {
                            groupby = column;
                        } else
                            groupby = OfflineSchema.columnsByAlias.get(docAlias + "::" + column);

                        if (groupby != null) {
                            // Orders by the grouping column and then by _id, so rows with equal
                            // keys come out in a stable order.
                            if (descending)
                                order= groupby + " DESC, " + "_id";
                            else
                                order= groupby + ", " + "_id";
                            columnsClause = " " + groupby + ", ";
                        }
                    } else if(!includeFields.equals(" ")) {
                        groupby= OfflineSchema.columnsByAlias.get(docAlias + "::" + includeFields);
                        if (groupby != null) {
                            columnsClause = " " + groupby + ", ";
                        }
                    }

                    if (embeddedTablesClause != null) {
                        // _id is qualified with the base table name because joined tables may have
                        // their own _id column.
                        docQuery= db.rawQuery("SELECT DISTINCT " + columnsClause + tableName + "._id  FROM " + embeddedTablesClause + whereClause(filter) + " ORDER BY " + order, null);
                    } else {
                        docQuery= db.rawQuery("SELECT DISTINCT " + columnsClause + " _id " + " FROM " + tableName + whereClause(filter) + " ORDER BY " +  order, null);
                    }

                    if (docQuery != null) {
                        columnCount= docQuery.getColumnCount();
                        if (docQuery.moveToFirst()) {
                            do {
                                JSONObject row = new JSONObject();
                                try {
                                    // Since _id is always selected last, every column before it
                                    // forms the key.
                                    row.put("id", docQuery.getString(columnCount-1)); // real _id at the end
                                    ArrayList<String> keyParts= new ArrayList<String>();
                                    for (int k = 0; k < columnCount-1; k++) {
                                      keyParts.add(docQuery.getString(k));
                                    }
                                    // For example, a row ("-1", "x", "d1") from "sync_status,
                                    // change_date" gives id "d1" and key "-1_x". With no key
                                    // columns, the key is an empty string.
                                    row.put("key", TextUtils.join("_", keyParts));
                                    row.put("value", null);

                                    if (!includeFields.equals(" ")) {
                                        JSONObject fields= new JSONObject();
                                        // The included field is read back by its resolved column
                                        // name and returned as a double.
                                        fields.put(includeFields, docQuery.getDouble( docQuery.getColumnIndex( groupby ) ) );
                                        row.put("fields", fields);
                                    }

                                    rows.put(row);
                                } catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            } while (docQuery.moveToNext());
                        }
                        docQuery.close();

                    }
                }
            }
        } else {
            // Neither a schema table nor a datachange key was found, so an empty array is
            // returned.
            Log.d(TAG, "table not found for " + docAlias);
        }

        return rows;
    }

}
