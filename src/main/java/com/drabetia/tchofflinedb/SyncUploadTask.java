/*
 * Uploads locally recorded document changes to a remote document server over HTTP. run reads the
 * tch_datachanges rows with sync_status '-1', oldest first, inside one local transaction. For each
 * row, checkAttachmentsForDoc strips attachments held only on the device, putDocumentToCouchDB
 * PUTs the document, and uploadAttachmentsForDoc sends those attachments and saves the server
 * copy. updateDatachangeStatus then marks the row synced before the change record itself is PUT.
 * Requests carry the cookies held by BaseStoreManager's cookie manager, and the end of the run is
 * reported to the progress handler as two messages.
 */
package com.drabetia.tchofflinedb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONObject;

public class SyncUploadTask implements Runnable {
	private static final String TAG = "SyncUploadTask";
	public static String REMOTE_API_URL = "http://api.sync-service.example:5984";
	public static long CHANGES_PER_PROCESS = 100L;
	
	private DBHelper dbHelper;
	private Context context;
	
	private String remoteDbName;
	
	private String attachmentsPath;
	
	private long startTime;
	private Handler syncProgressHandler;
	
	public SyncUploadTask(DBHelper database, Handler syncProgressHandler, Context context, String remoteDbName) {
		this.dbHelper = database;
		this.syncProgressHandler = syncProgressHandler;
		this.context = context;
		this.remoteDbName = remoteDbName;
		// The attachments directory is resolved once, when the task is built, and reused for every
		// upload.
		this.attachmentsPath = OfflineAttachment.getAttachmentsPath(context, true);
	}

	public static void initSync(final DBHandler dbHandler, Handler syncProgressHandler) {
		// Queues the task on the handler's executor, so run executes away from the caller's
		// thread.
		dbHandler.executorService.execute(new SyncUploadTask(dbHandler.database, syncProgressHandler, dbHandler.context, dbHandler.remoteDbName));
	}
	
	/**
	 * Collects the ids found at doc.a in pending change rows as keys mapped to 1, so repeats
	 * collapse; three changes to docs x, x and y give {"x":1,"y":1}.
	 */
	public static JSONObject getPendingUploads(DBHelper dbHelper) {
		JSONObject uploadDocumentIds = new JSONObject();
		
		// get pending datachanges
		Cursor docQuery = dbHelper.query("tch_datachanges", null, "sync_status='-1'", "change_date ASC", null);
		Integer columnCount = docQuery.getColumnCount();
		if (docQuery != null) {
			
			JSONObject changedDoc;
			if (docQuery.moveToFirst()){
				do {
					// get document saved on datachanges
					JSONObject datachangeDoc = OfflineDocument.jsonDocFromCursor("tch_datachanges", "$datachange", docQuery, columnCount, false);
					// collect the id of the changed document
					try {
						changedDoc = datachangeDoc.getJSONObject("doc");
						String docId = changedDoc.getString("a");
						uploadDocumentIds.put(docId, 1);
					}
					catch(Exception e) {
					}
				} while (docQuery.moveToNext());
			}
			docQuery.close();
		}
		
		return uploadDocumentIds;
	}

	@Override
	public void run() {
		this.startTime = System.currentTimeMillis();
		// get datachanges for next batch
		Cursor docQuery = this.dbHelper.query("tch_datachanges", null, "sync_status='-1'", "change_date ASC", null);
		Integer columnCount = docQuery.getColumnCount();
		if (docQuery != null) {			
			JSONObject changedDoc;
			try {
				if (docQuery.moveToFirst()){
					SQLiteDatabase db = this.dbHelper.getWritableDatabase();
					// Local status updates and attachment saves for the whole batch commit
					// together at the end.
					db.beginTransactionNonExclusive();
					try {
						do {
							// get document saved on datachanges
							JSONObject datachangeDoc = OfflineDocument.jsonDocFromCursor("tch_datachanges", "$datachange", docQuery, columnCount, false);
							// get doc tch_changed to be sent to couchdb after processing attachments
							try {
								// The changed document sits at doc.c in the change record;
								// datachangeDoc is then narrowed to the doc object, which is
								// itself uploaded later.
								changedDoc = datachangeDoc.getJSONObject("doc").getJSONObject("c");
								datachangeDoc = datachangeDoc.getJSONObject("doc");
							}
							catch(Exception e) {
								// Rows without doc.c are left pending and nothing is sent for
								// them.
								changedDoc = null;
							}
					
							// process attachments
							if (changedDoc != null) {
								// process changed docs
								JSONObject offlineAttachments = this.checkAttachmentsForDoc(changedDoc, db);
						
								// sync document to couchdb
								if (this.putDocumentToCouchDB(changedDoc)) {
									// upload attachments
									this.uploadAttachmentsForDoc(changedDoc, offlineAttachments, db);
							
									// upload datachanges doc, update status if success
									datachangeDoc = this.updateDatachangeStatus(db, datachangeDoc, changedDoc);
									// Sent after the status update, so the uploaded record has h
									// set to 0 and c holding the revision the server returned.
									this.putDocumentToCouchDB(datachangeDoc);
								}						
							}
						} while (docQuery.moveToNext());
						// The transaction commits even when some uploads failed, since failed rows
						// were never changed.
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
			} finally {
				docQuery.close();
			}
		}
		
		// Completion is always reported with a null error.
		this.onProcessFinished(null);
	}
	
	private JSONObject updateDatachangeStatus(SQLiteDatabase db, JSONObject datachangeDoc, JSONObject changedDoc) {
		try {
			// The row is found by the change record's own _id, not by the changed document's id.
			String docId = datachangeDoc.getString("_id");
			
			ContentValues contentValues = new ContentValues();
			datachangeDoc.put("h", 0);
			datachangeDoc.put("c", changedDoc);
			contentValues.put("sync_status", "0");
			// change_doc keeps the changed document with its new _rev.
			contentValues.put("change_doc", changedDoc.toString());
			db.update("tch_datachanges", contentValues, "_id=?", new String[]{docId});
			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return datachangeDoc;
	}
	
	private Boolean putDocumentToCouchDB(JSONObject doc) {
		// Stays false unless the response is read and parsed.
		boolean result = false;
		
		// get doc id
		URL url = null;
		try {
			String docId = doc.getString("_id");
			url = new URL(REMOTE_API_URL + "/" + this.remoteDbName + "/" + docId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(15000); 
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod("PUT");
			urlConnection.setRequestProperty("Content-Type", "application/json");
			// All stored cookies are joined with ';' into one Cookie header.
			if(BaseStoreManager.msCookieManager.getCookieStore().getCookies().size() > 0) {
				//While joining the Cookies, use ',' or ';' as needed. Most of the servers are using ';'
				urlConnection.setRequestProperty("Cookie",  TextUtils.join(";",  BaseStoreManager.msCookieManager.getCookieStore().getCookies()));
			}
			
			// write document info
			OutputStream os = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(doc.toString());
			writer.flush();
			writer.close();
			os.close();
			
			// Reading the response sends the request; HttpURLConnection throws
			// FileNotFoundException here for not-found statuses.
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			// process response
			BufferedReader streamReader = new BufferedReader(new InputStreamReader(
					in, "UTF-8"));
			StringBuilder responseStrBuilder = new StringBuilder();

			String inputStr;
			while ((inputStr = streamReader.readLine()) != null)
				responseStrBuilder.append(inputStr);

			JSONObject response = new JSONObject(
					responseStrBuilder.toString());
			
			// process response
			try {
				// The server's rev goes into doc._rev, so the attachment uploads and the change
				// record use the latest revision.
				String newRev = response.getString("rev");
				doc.put("_rev", newRev);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			// return success
			urlConnection.connect();
			result = true;
		}
		catch(FileNotFoundException notFound) {
			// read connection error
			int httpResponseCode = 0;
			String httpResponseMsg = "";
			try {
				httpResponseCode = urlConnection.getResponseCode();
				httpResponseMsg = urlConnection.getResponseMessage();
			}
			catch (Exception err) {
				err.printStackTrace();
			}
		}
		catch(Exception unknownError) {
			unknownError.printStackTrace();
		}
		finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		
		return result;
	}
	
	/**
	 * Splits _attachments in place: entries with length -1 live only on the device and are moved
	 * into the returned object, or null is returned if there are none. Example: {a:{length:-1},
	 * b:{length:10}} returns {a}, and the document keeps only b.
	 */
	private JSONObject checkAttachmentsForDoc(JSONObject docJson, SQLiteDatabase db) {
		JSONObject offlineAttachments = null;
		
		// if doc has offline attachments, upload them
		// 1. process document attachments -> get a list of offline ones and remove them from document (they will be saved on attachments table)
		
		JSONObject attachmentsProp = null;
		try {
			attachmentsProp = docJson.getJSONObject("_attachments");
		}
		catch(Exception e) {}
		if (attachmentsProp != null) {
			Iterator<?> iter = attachmentsProp.keys();
			
			while (iter.hasNext()) {
				try {
					String attachKey = (String)iter.next();
					JSONObject attachMdata = attachmentsProp.getJSONObject(attachKey);
					Long length = attachMdata.getLong("length");
					if (length.longValue() == -1L) {
						// offline attachment saved on local filesystem
						if (offlineAttachments == null) {
							offlineAttachments = new JSONObject();
						}
						// save offline attachment opbject to list
						offlineAttachments.put(attachKey, attachMdata);
					}
				}
				catch(Exception e) {}
			}
			
			if (offlineAttachments != null) {
				// remove offline attachments from object
				Iterator<?> iter2 = offlineAttachments.keys();
				while (iter2.hasNext()) {
					String attachKey = (String)iter2.next();
					attachmentsProp.remove(attachKey);
				}
			}
			
			// update _attachments propery in document to be uploaded
			try {
				docJson.put("_attachments", attachmentsProp);
			}
			catch(Exception e) {}
		}
		
		return offlineAttachments;
	}
	
	/**
	 * Needs _id, A and _rev on the document. Each syncUpload returns the next revision, which is
	 * passed to the next attachment so every upload targets the current one.
	 */
	private void uploadAttachmentsForDoc(JSONObject docJson, JSONObject offlineAttachments, SQLiteDatabase db) {
		if (offlineAttachments != null) {
			OfflineAttachment attachObj;
			try {
				String docId = docJson.getString("_id");
				String docType = docJson.getString("A");
				String docRev = docJson.getString("_rev");
				
				Iterator<?> iter3 = offlineAttachments.keys();
				while (iter3.hasNext()) {
					String attachKey = (String)iter3.next();
					JSONObject attachMdata = offlineAttachments.getJSONObject(attachKey);
					// process uploads to couchdb
					attachObj = new OfflineAttachment(this.context, docId, docType, attachKey, attachMdata);
					docRev = attachObj.syncUpload(db, this.attachmentsPath, REMOTE_API_URL + "/" + this.remoteDbName, docRev);
				}
				
				// for all offline attachments uploaded, save new doc information to dbase
				JSONObject documentFromCouchDB = this.getDocumentFromCouchDB(docId);
				OfflineDocument offlineDoc = new OfflineDocument(this.dbHelper, documentFromCouchDB);
				offlineDoc.save(db);
			}
			catch(Exception e) {
				Log.e(TAG, "uploadAttachmentsForDoc", e);
			}
		}
	}
	
	/**
	 * GETs the document by id. A not-found style status becomes an exception with the text "code -
	 * message", or null if the status itself cannot be read.
	 */
	private JSONObject getDocumentFromCouchDB(String docId) throws Exception {
		URL url = null;
		try {
			url = new URL(REMOTE_API_URL + "/" + this.remoteDbName + "/" + docId);
		}
		catch(MalformedURLException e) {
			Log.e(TAG, "getDocumentFromCouchDB", e);
			Log.e(TAG, REMOTE_API_URL + "/" + this.remoteDbName + "/" + docId);
		}
		
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			// process response
			BufferedReader streamReader = new BufferedReader(new InputStreamReader(
					in, "UTF-8"));
			StringBuilder responseStrBuilder = new StringBuilder();

			String inputStr;
			while ((inputStr = streamReader.readLine()) != null)
				responseStrBuilder.append(inputStr);
			
			return new JSONObject(responseStrBuilder.toString());
		}
		catch(FileNotFoundException fnf) {
			// report connection error
			urlConnection.disconnect();
			int httpResponseCode = 0;
			String httpResponseMsg = "";
			try {
				httpResponseCode = urlConnection.getResponseCode();
				httpResponseMsg = urlConnection.getResponseMessage();
			}
			catch (Exception err) {
				err.printStackTrace();
				return null;
			}
			throw new Exception(httpResponseCode + " - " + httpResponseMsg);
		}
		catch(Exception e) {
			urlConnection.disconnect();
			throw e;
		}
		finally {
			urlConnection.disconnect();
		}
	}
	
	private void onProcessFinished(Exception err) {
		long endTime = System.currentTimeMillis();
		float processTime = (endTime - this.startTime);
    
		// Progress is set to 100, then a finished message carries the elapsed milliseconds; both
		// use group code 400.
		Message progressMessage = SyncMessage.newMessage(400, "SyncUploadTask", 401, "sync_download_progress", Double.valueOf(100.0));
		this.syncProgressHandler.sendMessage(progressMessage);
		
		Message message = SyncMessage.newMessage(400, "SyncUploadTask", 402, "sync_download_finished", Float.valueOf(processTime));
    	this.syncProgressHandler.sendMessage(message);
	}
	
}
