/*
 * Exposes a local document database to JavaScript as a Cordova plugin. Each call is routed by its
 * action name to the DBHandler's database, and the answer goes back through the call's
 * CallbackContext as an OK result or an error message. The get, query and getAttachment actions
 * run on Cordova's thread pool, while every other action runs on the calling thread. initialize
 * must run before execute, because every action except an unknown one reads dbHandler.database.
 * Sync progress arrives as messages on syncProgressHandler and is forwarded to
 * window.TchOfflineDB._syncHandler through sendJavascript.
 */
package com.drabetia.tchofflinedb;

import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TchOfflineDB extends CordovaPlugin {

	private static final String TAG = "TchOfflineDB";

	private static final String ACTION_INIT_SYNC = "initSync";
	private static final String ACTION_GET_DOC = "get";
	private static final String ACTION_PUT_DOC = "put";
	private static final String ACTION_QUERY_DOCS = "query";
	private static final String ACTION_PUT_ATTACHMENT = "putAttachment";
	private static final String ACTION_GET_ATTACHMENT = "getAttachment";
	private static final String ACTION_DELETE_ATTACHMENT = "deleteAttachment";
	private static final String ACTION_GET_DBNAME = "getDatabaseName";
	private static final String ACTION_RESET_DB = "resetDB";
	
	// ------------------------------------------------------------------------
	// Variables
	// ------------------------------------------------------------------------

	public DBHandler dbHandler;
	public ArrayList itemsList = new ArrayList();

	/**
	 * Bound to the thread that builds the plugin. Every message's obj is cast to SyncMessage, so
	 * any other type throws ClassCastException.
	 */
	private Handler syncProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SyncMessage progress = (SyncMessage) msg.obj;

    		// A null payload stays a null String, which %s prints as the JavaScript literal null.
    		String payload = null;
    		if(progress.payload instanceof Number){
    			payload = progress.payload.toString();
    		} else if(progress.payload != null){
    			// error payloads (an exception, a message) reach the page as JavaScript strings
    			payload = JSONObject.quote(progress.payload.toString());
    		}
    		// The %d slots need integral processInt and code values. For example, processInt 1,
    		// process "x", code 0, message "ok" and payload 5 produce
    		// window.TchOfflineDB._syncHandler(1,"x",0,"ok", 5);.
    		final String javascript = String.format("window.TchOfflineDB._syncHandler(%d,%s,%d,%s, %s);", progress.processInt,
    				JSONObject.quote(String.valueOf(progress.process)), progress.code,
    				JSONObject.quote(String.valueOf(progress.message)), payload);
    		
    		sendJavascript(javascript);
        }
    };
	
	// ------------------------------------------------------------------------
	// PLUGIN CORE ACTIONS
	// ------------------------------------------------------------------------

	@Override
	public void initialize(final CordovaInterface cordova, final CordovaWebView webView){
		Log.d(TAG, "TchOfflineDB initialize....");
        // Passing the handler lets DBHandler report sync progress back to the page.
        dbHandler = new DBHandler(webView.getContext(), syncProgressHandler);
	}
	
	
	
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Stays true for every recognised action, even if its background work fails later. It
		// becomes false only for an unknown action or an exception thrown on this thread.
		boolean handled = true;
		try {

			// ------------------------------------------------------------------------
			// GET DATABASE NAME
			// ------------------------------------------------------------------------

			if(ACTION_GET_DBNAME.equals(action)) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, dbHandler.database.getDatabaseName()));

			// ------------------------------------------------------------------------
			// INIT SYNC
			// ------------------------------------------------------------------------

			}else if(ACTION_INIT_SYNC.equals(action)) {

				// Expected order of args: the app version, then the database name.
				String appVersion = args.getString(0);
				String dbName = args.getString(1);
				
				dbHandler.initSync(appVersion, dbName);
				
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));


			// ------------------------------------------------------------------------
			// GET DOC
			// ------------------------------------------------------------------------

			}else if(ACTION_GET_DOC.equals(action)) {
				// Runs on the thread pool, so execute has already returned. Failures are reported
				// through callbackContext.error here and never reach the outer catch.
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						try {
							DBHelper database = dbHandler.database;

							// Expected order of args: doc type, doc id, then an optional third
							// element.
							String docType = args.getString(0);
							String docId = args.getString(1);
							JSONObject doc = null;
							if(!args.isNull(2)) {
								args.getJSONObject(2);
							}
							doc = database.getDocJSON(docType, docId);
							
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, doc));

						}catch(Exception ex){
							Log.e(TAG, "getDoc Exception!", ex);
							callbackContext.error(ex.getMessage());
						}
					}
				});

			// ------------------------------------------------------------------------
			// PUT DOC
			// ------------------------------------------------------------------------

			}else if(ACTION_PUT_DOC.equals(action)) {

				// When the first argument is null, the call answers with JSON_EXCEPTION status and
				// never touches the database.
				if(!args.isNull(0)){
					DBHelper database = dbHandler.database;
					JSONObject doc = args.getJSONObject(0);

					database.putDocJSON(doc);

					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,
							new JSONObject("{ok: true}")));
				}else{
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
				}
			// ------------------------------------------------------------------------
			// QUERY DOCS
			// ------------------------------------------------------------------------

			}else if(ACTION_QUERY_DOCS.equals(action)) {
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						try {
							DBHelper database = dbHandler.database;
							// Expected order of args: alias, filters, order, then optional
							// options, which stay null when absent. The results are wrapped under
							// a "rows" key.
							String docAlias = args.getString(0);
							String filters = args.getString(1);
							String order = args.getString(2);
							JSONObject opts = null;
							if(!args.isNull(3)){
								opts = args.getJSONObject(3);
							}
							JSONObject jsonResp = new JSONObject();
							jsonResp.put("rows", database.queryJSON(docAlias, filters, order, opts));
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, jsonResp));
							
						}catch(Exception ex){
							Log.e(TAG, "queryDocs Exception!", ex);
							callbackContext.error(ex.getMessage());
						}
					}
				});

			// ------------------------------------------------------------------------
			// GET ATTACHMENT
			// ------------------------------------------------------------------------
			}else if(ACTION_GET_ATTACHMENT.equals(action)) {
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						try {
							DBHelper database = dbHandler.database;
							String docId = args.getString(0);
							String attachId = args.getString(1);

							//Obtener el revpos del attach
							Cursor cursor = database.query("tch_doc_attachments", new String[] {"revpos"},
								"doc_id='"+docId.replace("'", "''")+"' AND attach_id='"+attachId.replace("'", "''")+"' ", "revpos DESC", "1"
							);
							if (cursor != null) {
								if(cursor.moveToFirst()){
									Integer revpos = cursor.getInt(0);
									String path = webView.getContext().getExternalFilesDir(null).getPath();
									path += "/offline_attachments/";
									// For docId "orders/7" and attachId "img", the path becomes
									// <external files dir>/offline_attachments/orders$7/img.
									path += docId.replace("/", "$")+"/"+attachId;
									File f = new File(path);
									// On success the result is the file path followed by
									// ?revpos=N, for example .../img?revpos=3. A missing row, a
									// null cursor or a missing file all answer "Attach not found".
									if(f.exists()){
										callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
											path+"?revpos="+revpos));
									}else{
										callbackContext.error("Attach not found");
									}
								}else{
									callbackContext.error("Attach not found");
								}
								// Closed after both the found branch and the not-found branch.
								cursor.close();
							}else{
								callbackContext.error("Attach not found");
							}
						}catch(Exception ex){
							Log.e(TAG, "getAttachment Exception!", ex);
							callbackContext.error(ex.getMessage());
						}
					}
				});

			// ------------------------------------------------------------------------
			// PUT ATTACHMENT
			// ------------------------------------------------------------------------
			}else if(ACTION_PUT_ATTACHMENT.equals(action)) {			
				if(!args.isNull(0)){
					DBHelper database = dbHandler.database;
					// Expected order of args: doc id, doc type, attach id, then attach data.
					// getJSONObject throws if the attach data is absent, and the outer catch
					// reports that throw.
					String docId = args.getString(0);
					String docType = args.getString(1);
					String attachId = args.getString(2);
					JSONObject attachData = args.getJSONObject(3);

					OfflineAttachment offAttach = new OfflineAttachment(webView.getContext(), docId, docType, attachId, attachData);
					offAttach.saveOffline(database);

					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,
							new JSONObject("{ok: true}")));
				}else{
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
				}

			// ------------------------------------------------------------------------
			// DELETE ATTACHMENT
			// ------------------------------------------------------------------------
			}else if(ACTION_DELETE_ATTACHMENT.equals(action)) {			
				if(!args.isNull(0)){
					DBHelper database = dbHandler.database;
					String docId = args.getString(0);
					String docType = args.getString(1);
					String attachId = args.getString(2);
					// Unlike put, delete accepts missing attach data and uses an empty object in
					// its place.
					JSONObject attachData = new JSONObject();
					if(!args.isNull(3)){
						attachData = args.getJSONObject(3);
					}

					OfflineAttachment offAttach = new OfflineAttachment(webView.getContext(), docId, docType, attachId, attachData);
					offAttach.destroyOffline(database);

					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,
							new JSONObject("{ok: true}")));
				}else{
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
				}

			// ------------------------------------------------------------------------
			// RESET DB
			// ------------------------------------------------------------------------
			}else if(ACTION_RESET_DB.equals(action)) {
				DBHelper database = dbHandler.database;
				// Runs synchronously on the calling thread before OK is sent.
				database.resetDB();
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

			// ------------------------------------------------------------------------
			// NOT SUPPORTED
			// ------------------------------------------------------------------------
			}else{
				// An unrecognised action answers with an error and makes execute return false.
				callbackContext.error("OfflineAndroidAlt."+action+" is not a supported function.");
				handled = false;
			}
		} catch (Exception ex) {
			Log.e(TAG, "Unexpected Exception!: ", ex);
			callbackContext.error(ex.getMessage());
			handled = false;
		}

		return handled;
	}

     @Override
     public void onActivityResult(int requestCode, int resultCode, Intent data) {
          // Replaces itemsList with the "items" string list extra from the returned intent.
          itemsList = data.getStringArrayListExtra("items");
     }
     
 	// ------------------------------------------------------------------------
 	// Aux
 	// ------------------------------------------------------------------------
 	@TargetApi(Build.VERSION_CODES.KITKAT)
 	private void sendJavascript(final String javascript) {
         // Posts the work to the web view's UI thread, whichever thread the handler ran on.
         webView.getView().post(new Runnable() {
 			@Override
 			public void run() {
 				// On KitKat and later the script goes through sendJavascript. Older versions load
 				// it as a javascript: URL.
 				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
 					webView.sendJavascript(javascript);
 				} else {
 					webView.loadUrl("javascript:" + javascript);
 				}
 			}
 		});
 	}
	
}
