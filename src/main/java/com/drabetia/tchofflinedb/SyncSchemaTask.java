/*
 * Downloads a JSON schema description from a server and mirrors it into the local SQLite database
 * as tables, columns, indexes and rows in the tch_tables_schema and tch_columns_schema bookkeeping
 * tables. run records a start time and starts an AsyncTask whose background step authenticates and
 * fetches the JSON. Its onPostExecute hands the JSON, or a wrapped error, to onBaseJsonReceived,
 * which calls processTables and then onProcessFinished. processTables walks each table name,
 * calling addTable, then addColumn for each column, then addTableIndexes with an alias-to-name map
 * built from those columns. The outcome is sent as one message to the progress handler and a
 * matching one to the finish handler.
 */
package com.drabetia.tchofflinedb;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncSchemaTask implements Runnable {
	private static final String TAG = "SyncSchemaTask";
	public static String BASE_API_URL = "http://api.sync-service.example:5500";

	private Context context;
	private Handler finishCb;
	private long startTime;
	private SQLiteDatabase database;
	private Handler syncProgressHandler;
	private BaseStoreManager baseManager;
	private JSONObject baseJSON;
	private String baseVersion;
	private boolean firstTime;
	private SyncMetadataModel syncMetadata;
	
	/**
	 * Delegates to the full constructor with a default base version string.
	 */
	public SyncSchemaTask(SQLiteDatabase database, Context context, Handler syncProgressHandler, Handler finishCb, boolean firstTime) {
		this(database, context, syncProgressHandler, finishCb, firstTime, "2.0.0");
	}
	
	public SyncSchemaTask(SQLiteDatabase database, Context context, Handler syncProgressHandler, Handler finishCb, boolean firstTime, String baseVersion) {
		this.database = database;
		this.syncProgressHandler = syncProgressHandler;
    	this.context = context;
    	this.baseVersion = baseVersion;
    	this.firstTime = firstTime;
    	this.finishCb = finishCb;
		// Each task owns its own BaseStoreManager, so the authenticate call and the schema
		// download in the background step use the same instance.
		this.baseManager = new BaseStoreManager();
	}

	@Override
	public void run() {
		// Read again in onProcessFinished to measure the elapsed time of the whole sync.
		startTime = System.currentTimeMillis();
		
		getBaseFromServer();
	}
	
	// request the base schema json from the web API
	private void getBaseFromServer() {
        // execute returns at once, so run ends before the sync does; the work continues in
        // doInBackground on a worker thread and then in onPostExecute.
        new GetBaseFromServerTask().execute(baseVersion);
    }

	// process schema changes if there are no errors
	private void onBaseJsonReceived(SyncSchemaException error, final JSONObject baseJSON2) {
        // A download error skips all database work; if both arguments are null, success is
        // reported with no schema change.
        if (error != null) {
        	// errors getting json
			this.onProcessFinished(error);			
        } else {
        	// sync tables schema
    		if (baseJSON2 != null) {
    			this.baseJSON = baseJSON2;
    			try {
    				this.processTables();
    			} catch (SyncSchemaException e) {
    				// A processing failure takes the place of the null error, so the finish
    				// message reports it.
    				error = e;
    			}
    		}
    		this.onProcessFinished(error);
        }
    }

	private class GetBaseFromServerTask extends AsyncTask<String, Void, JSONObject> {

        private SyncSchemaException error;

		@Override
        protected JSONObject doInBackground(String... baseVersion) {
			// Stays null on failure, so onPostExecute receives null together with the stored
			// error.
			JSONObject baseJSON2 = null;
			try {
				// authenticate to the web API
				baseManager.authenticate();
				// get base json from server
				baseJSON2 = baseManager.getBaseSchema(baseVersion[0]);
			} catch (Exception e) {
				// error getting base_json_db
				Log.e(TAG, "Error getting base json from server", e);
				// Any failure, whether in authentication or in the fetch, is reported as code
				// -101.
				this.error = new SyncSchemaException(-101, "error_get_base_from_server", e);
			}
            return baseJSON2;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
        	// AsyncTask runs onPostExecute on the main thread, so processTables and all its SQL
        	// run there.
        	onBaseJsonReceived(this.error, result);
        }
    }
	
	// callbacks to return
	private void onProcessFinished(SyncSchemaException err) {
		long endTime = System.currentTimeMillis();
		float elapsedTime = (endTime - this.startTime);
		
		Message message;
		Message finishMsg;
		// Two separate Message objects are built because an Android Message cannot be sent twice
		// while it is in use.
		if (err != null) {
			message = SyncMessage.newMessage(100, "SyncSchemaTask", err.code, err.getMessage());
			finishMsg = SyncMessage.newMessage(100, "SyncSchemaTask", err.code, err.getMessage());
		} else {
			message = SyncMessage.newMessage(100, "SyncSchemaTask", 100, "sync_schema_finished");
			finishMsg = SyncMessage.newMessage(100, "SyncSchemaTask", 100, "sync_schema_finished");
		}
    	
    	this.syncProgressHandler.sendMessage(message);
    	this.finishCb.sendMessage(finishMsg);
	}
	
	// process tables schema
	private void processTables() throws SyncSchemaException {
		// One transaction wraps all DDL and bookkeeping inserts so they commit together.
		if (this.baseJSON != null) {
			this.database.beginTransaction();
			JSONObject tables;
			JSONObject allColumns;
			try {
				// Expected shape: $tables.by_name maps each table name to an array whose first
				// object holds alias and indexes, and $columns.by_table_id maps "table::" plus the
				// name to an array of objects with name, alias and data_type.
				JSONObject allTables = this.baseJSON.getJSONObject("$tables");
				tables = allTables.getJSONObject("by_name");
				allColumns = this.baseJSON.getJSONObject("$columns").getJSONObject("by_table_id");
			} catch (Exception e) {
				Log.e(TAG, "processTables error. invalid JSON?", e);
				// Ending without setTransactionSuccessful rolls the transaction back.
				this.database.endTransaction();
				// the server gave no usable base
				throw new SyncSchemaException(-101, "error_get_base_from_server", e);
			}
			
			Iterator<?> iter = tables.keys();
			while (iter.hasNext()) {
				String tableName = (String)iter.next();
				Message message = SyncMessage.newMessage(100, "SyncSchemaTask", 101, "sync_schema_progress", tableName);

				try {
					Object tableObj = tables.get(tableName);
					// Entries that are not arrays are skipped, and only the first element of an
					// array is read.
					if (tableObj instanceof JSONArray) {
						JSONArray tableArray = (JSONArray)tableObj;
						JSONObject tableJson = tableArray.getJSONObject(0);
						String tableAlias = null;
						try {
							// A missing alias leaves tableAlias null, and null is what gets stored
							// as the alias.
							tableAlias = tableJson.getString("alias");
						}
						catch(Exception e) {
							e.printStackTrace();
						}
						
						// add table
						addTable(tableName, tableAlias);
						
						// get columns on table
						JSONArray tableCols = allColumns.getJSONArray("table::" + tableName);
						// create col_alias : col_name object
						JSONObject colAliasNames = new JSONObject();
						if (tableCols != null && tableCols.length() > 0) {
							for (int i = 0; i < tableCols.length(); i++) {
								JSONObject columnJson = tableCols.getJSONObject(i);
								
								String columnName = null;
								try {
									columnName = columnJson.getString("name");
								}
								catch(JSONException e) {}
								String columnAlias = null;
								try {
									columnAlias= columnJson.getString("alias");
								}
								catch(JSONException e) {}
								String columnType = null;
								try {
									columnType = columnJson.getString("data_type");
								}
								catch(JSONException e) {}
								
								// fill object
								colAliasNames.putOpt(columnAlias, columnName);

								// add column to table
								addColumn(tableName, tableAlias, columnName, columnAlias, columnType);
							}
							
							// add indexes to table
							addTableIndexes(tableName, tableAlias, tableJson, colAliasNames);
						}
					}
				} catch (Exception e) {
					// A failure in one table is logged and the loop goes on, so the other tables
					// still commit.
					Log.e(TAG, "Error processing table schema " + tableName, e);
				}
				
			}
			this.database.setTransactionSuccessful();
			this.database.endTransaction();
		}
	}
	
	private static String quoteIdentifier(String name) {
		// Wraps the name in double quotes and doubles any quote inside, so my"tab becomes
		// "my""tab".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	private void addTable(String tableName, String tableAlias) {
		String quotedTable = quoteIdentifier(tableName);
		// Every mirrored table gets a text _id primary key.
		this.database.execSQL("CREATE TABLE IF NOT EXISTS " + quotedTable + " (_id text primary key)");
		
		try {
			// The first ALTER that fails, usually because _rev already exists, stops the rest. A
			// new table gets _rev, 26 single-letter columns A to Z, _attachments and
			// attachments_extra.
			this.database.execSQL("ALTER TABLE " + quotedTable + " ADD COLUMN \"_rev\" TEXT");
			for(char metadataCol='A'; metadataCol<='Z'; metadataCol++) {
				this.database.execSQL("ALTER TABLE " + quotedTable + " ADD COLUMN \"" + metadataCol + "\" TEXT");
			}
			this.database.execSQL("ALTER TABLE " + quotedTable + " ADD COLUMN \"_attachments\" TEXT");
			this.database.execSQL("ALTER TABLE " + quotedTable + " ADD COLUMN \"attachments_extra\" TEXT");
		}
		catch(Exception e) {
			// a table from an earlier sync has these columns already
		}
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("table_name", tableName);
		contentValues.put("table_alias", tableAlias);
		// CONFLICT_REPLACE replaces any row that hits a unique constraint instead of failing, so a
		// repeated sync rewrites the alias.
		this.database.insertWithOnConflict("tch_tables_schema", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	private void addTableIndexes(String tableName, String tableAlias, JSONObject tableJson, JSONObject colAliasNames) {
		// get indexes
		JSONObject tableIndexes = null;
		try {
			tableIndexes = tableJson.getJSONObject("indexes");
		}
		catch(Exception e) {
			
		}
		
		// Tables whose JSON has no indexes object, or an empty one, get no indexes.
		if (tableIndexes != null && tableIndexes.length() > 0) {
			// loop over indexes
			Iterator<?> indexesIter = tableIndexes.keys();
			while (indexesIter.hasNext()) {
				String indexName = (String)indexesIter.next();
				
				// get cols to create index
				String columnsClause = " ";
				JSONArray indexCols;
				try {
					indexCols = tableIndexes.getJSONArray(indexName);
				}
				catch (Exception e1) {
					indexCols = new JSONArray();
				}
				for(int i = 0; i < indexCols.length(); i++) {
					String colName = null;
					try {
						String colAlias = indexCols.getString(i);
						// Aliases missing from colAliasNames throw here and are left out of the
						// index.
						colName = colAliasNames.getString(colAlias);
					}
					catch(Exception e) {
						
					}
					
					// fill field sequence clause
					if (colName != null) {
						// Example: index aliases ["x","y"] mapped to names n1 and n2 give the
						// clause "n1", "n2".
						if (columnsClause.equals(" ")) {
							columnsClause = quoteIdentifier(colName);
						}
						else {
							columnsClause += ", " + quoteIdentifier(colName);
						}
					}
				}
				
				// create the index
				if (!columnsClause.equals(" ")) {
					try {
						// The index name is table_index_idx. Without IF NOT EXISTS, a repeated
						// sync fails on existing indexes, and that error is swallowed.
						this.database.execSQL("CREATE INDEX " + quoteIdentifier(tableName + "_" + indexName.trim() + "_idx") + " ON " + quoteIdentifier(tableName) + " ( " + columnsClause + " ) ");
					}
					catch(Exception e) {
					}
				}
			}
		}
	}
	
	private void addColumn(String tableName, String tableAlias, String columnName, String columnAlias, String type) {
		// A column named $pl is stored as Spl, both in the table and in tch_columns_schema.
		if (columnName.equals("$pl")) {
			columnName	 = "Spl";
		}
		
		try {
			// The type is quoted like a name, since SQLite accepts any identifier as a declared
			// type. ALTER throws when the column exists; that is ignored so the bookkeeping row is
			// still written.
			this.database.execSQL("ALTER TABLE " + quoteIdentifier(tableName) + " ADD COLUMN " + quoteIdentifier(columnName) + " " + quoteIdentifier(type));
		}
		catch(Exception e) {
			// supress errors on each alter statement
		}
		
		// multilanguage fields get one extra column per language: column_name_es, ...
		if (type.equals("multilanguage")) {
			String[] supportedLanguages = {"es", "en", "fr", "eu"};
			for(int i = 0; i < supportedLanguages.length; i++) {
				try {
					this.database.execSQL("ALTER TABLE " + quoteIdentifier(tableName) + " ADD COLUMN " + quoteIdentifier(columnName + "_" + supportedLanguages[i]) + " " + quoteIdentifier(type));
				}
				catch(Exception e) {
					
				}
			}
		}
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("table_name", tableName);
		contentValues.put("table_alias", tableAlias);
		contentValues.put("column_name", columnName);
		contentValues.put("column_alias", columnAlias);
		contentValues.put("column_type", type);
		this.database.insertWithOnConflict("tch_columns_schema", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	private void addIndex(String tableName, String indexName, String criteria) {
		String sql = "CREATE INDEX " + quoteIdentifier(indexName) + " ON " + quoteIdentifier(tableName) + " (" + criteria + ")";
		this.database.execSQL(sql);
	}

	/**
	 * Carries the numeric code that onProcessFinished puts into its messages.
	 */
	private class SyncSchemaException extends Exception {
	
		private int code;
		
		public SyncSchemaException(int errCode, String message, Throwable throwable) {
			super(message, throwable);
			this.code = errCode;
		}
		
	}
}
