/*
 * Runs an offline sync in stages, reporting each stage as a SyncMessage to syncProgressHandler.
 * initSync fetches the remote sequence and then the server base version on background AsyncTasks,
 * and each result returns on the main thread to start the next stage. The local database is then
 * opened or schema-updated, and the schema is probed. Download runs next, and upload starts after
 * NUMBER_OF_CORES download-finish messages. Both constructors open the database right away, but
 * only the two-argument one sets syncProgressHandler, which initSync and every later stage send
 * to.
 */
package com.drabetia.tchofflinedb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
    Handles database operations and the offline sync process.
*/

public class DBHandler {
    private static final String TAG = "DBHandler";
    /**
     * Sizes the executor pool and also sets how many code-302 finish messages syncDownload waits
     * for before starting upload. Because it is a mutable static, changing it after construction
     * alters that count but not the size of an existing pool.
     */
    public static int NUMBER_OF_CORES = 4;

    /**
     * Counts code-302 messages in the current sync; initSync resets it to 0.
     */
    private int syncDownloadFinishCount;


    public DBHelper database;
    public Handler syncProgressHandler;
    public Context context;
    public String appVersion;
    public String remoteDbName;
    public Long remoteDbSeq;
    /**
     * Overall progress: 0 to 75 while downloading and 75 to 100 while uploading, derived from the
     * percentage payloads of codes 301 and 401.
     */
    public Double syncProgress;
    public ExecutorService executorService;

    // NO SYNC INIT
    public DBHandler(Context context) {
        this.context = context;
        this.executorService = Executors.newFixedThreadPool(NUMBER_OF_CORES);
        // The callback does nothing, so construction opens the database without reacting to
        // anything DBHelper reports through it.
        Handler initDbCb = new Handler() {
            @Override public void handleMessage(Message msg) { }
        };
        openDB(null,initDbCb);
    }
    // SYNC INIT
    public DBHandler(Context context,Handler syncProgressHandler) {
        this.context = context;
        this.syncProgressHandler = syncProgressHandler;
        this.executorService = Executors.newFixedThreadPool(NUMBER_OF_CORES);
        Handler initDbCb = new Handler() {
            @Override public void handleMessage(Message msg) { }
        };
        openDB(null,initDbCb);
    }

    // Sync init. Begin proccess... (runs on main thread)
    public void initSync(String appVersion, String dbName) {
        // Resetting progress and the finish counter lets a second initSync start from zero instead
        // of from the previous run's totals.
        this.syncProgress = 0.0;
        this.syncDownloadFinishCount = 0;
        this.appVersion = appVersion;
        this.remoteDbName = dbName;
        Message message = SyncMessage.newMessage(200,"DBHandler",0,"sync_getting_remote_db_sequence");
        syncProgressHandler.sendMessage(message);
        // Each AsyncTask instance can execute only once, so every stage builds a new one.
        GetRemoteDBSeq initTask = new GetRemoteDBSeq();
        initTask.execute(remoteDbName);
    }
    // On remote seq received, update status and start next async call (runs on main thread)
    private void onRemoteDbSeqReceived(Long dbSequence) {
        this.remoteDbSeq = dbSequence;
        Message message = SyncMessage.newMessage(200,"DBHandler",0,"sync_getting_last_base_version");
        syncProgressHandler.sendMessage(message);
        GetLastBaseVersionTask initTask = new GetLastBaseVersionTask();
        initTask.execute(appVersion);
    }
    // Start db open and verify schema (runs on main thread)
    private void onBaseVersionReceived(String serverBaseVersion) {
        // Open database.
        Message message = SyncMessage.newMessage(200,"DBHandler", 0, "sync_init_offline_db");
        syncProgressHandler.sendMessage(message);
        Handler initDbCb = new Handler() {
            @Override public void handleMessage(Message msg) {
                // Check scheme and update if necessary
                if(dbSchemaOk()) {
                    preloadSchemas();
                    syncDownload();
                }
                else {
                    Message message = SyncMessage.newMessage(200,"DBHandler",-200,"offline_db_schema_invalid");
                    syncProgressHandler.sendMessage(message);
                }
            }
        };
        if(this.database==null) {
            try {
                openDB(serverBaseVersion,initDbCb);
            } catch(Exception e){
                Log.e(TAG, "unexpected error opening db", e);
                Message errMessage = SyncMessage.newMessage(200,"DBHandler",-201,"offline_init_db_exception",e.getMessage());
                syncProgressHandler.sendMessage(errMessage);
            }
        } else {
            // When a helper already exists, the update goes through SyncSchemaTask with the same
            // callback instead of building a new DBHelper.
            updateSchema(initDbCb,serverBaseVersion);
        }
    }

    private void openDB(String serverBaseVersion, Handler initDbCb) {
        int baseVersionInt;
        // With no server version, as in both constructors, a random int from 0 to 9999998 is
        // passed to DBHelper as the version number.
        if(serverBaseVersion==null){
            Random rand = new Random();
            baseVersionInt = rand.nextInt(9999999);
        } else {
            baseVersionInt = BaseStoreManager.semVerToInt(serverBaseVersion);
        }
        this.database = new DBHelper(context,initDbCb,syncProgressHandler,serverBaseVersion,baseVersionInt,this.remoteDbName);

        // Schemas are preloaded after each open and again after a passing schema check.
        preloadSchemas();
    }

    // Verify schema
    private boolean dbSchemaOk() {
        boolean OK = false;
        try {
            // Any exception, whether from building the metadata model or from querying
            // property_types, marks the schema invalid; only a run with no exception returns true.
            new SyncMetadataModel(database);
            SQLiteDatabase db = database.getReadableDatabase();
            Cursor testCursor = db.rawQuery("SELECT DISTINCT code FROM property_types", new String[]{});
            testCursor.close();
            OK = true;
        } catch(Exception e) {
            Log.w(TAG,"Error checking dbSchemaOK. Is invalid for some reason.",e);
        }
        return OK;
    }
    // Apply schema updates
    private void updateSchema(Handler finishCb,String baseVersion) {
        SQLiteDatabase db = this.database.getWritableDatabase();
        SyncSchemaTask updateTask = new SyncSchemaTask(db,context,syncProgressHandler,finishCb,true,baseVersion);
        // run() is called directly rather than submitted to executorService, so it starts on the
        // calling thread, which is the main thread here.
        updateTask.run();
    }

    private void preloadSchemas() {
        OfflineSchema.preloadSchemas(this.database);
    }
    // Async download.
    private void syncDownload() {
        Message message = SyncMessage.newMessage(200,"DBHandler", 0, "sync_init_download");
        syncProgressHandler.sendMessage(message);
        Handler syncDownloadProgressHandler = new Handler() {
            @Override public void handleMessage(Message msg) {
                try {
                    // Upper layer callback
                    Message msgCopy = new Message();
                    msgCopy.copyFrom(msg);
                    SyncMessage syncMsg = (SyncMessage)msg.obj;
                    // Code 301 carries download progress as a Double percentage. For example,
                    // payload 40 gives 30; a later payload of 36 would give 27, which is below 30
                    // and is dropped.
                    if(syncMsg.code==301) {
                        // syncProgress holds the scaled value, so the payload is scaled the same
                        // way before it is compared: progress that goes back is not forwarded.
                        if((Double)syncMsg.payload*0.75>=syncProgress) {
                            syncProgressHandler.sendMessage(msgCopy);
                            // Normalize (0-75%) range for download part
                            syncProgress=((Double)syncMsg.payload*0.75);
                        }
                    } else {
                        // Code 302 marks one download part finished. Upload starts only when the
                        // count equals NUMBER_OF_CORES exactly, so further 302s do not start it
                        // again.
                        if(syncMsg.code==302) {
                            syncDownloadFinishCount++;
                            if(syncDownloadFinishCount==NUMBER_OF_CORES) {
                                syncUpload();
                            }
                        }
                        // All codes other than 301, including 302 and errors, are forwarded
                        // unfiltered.
                        syncProgressHandler.sendMessage(msgCopy);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    Log.e(TAG,"unexpected error in syncDownloadProgressHandler",e);
                }
            }
        };
        // Passes this handler, not syncProgressHandler, so every download message goes through the
        // scaling and counting above.
        SyncDownloadTask.initSync(this,remoteDbSeq,syncDownloadProgressHandler);
    }

    // ASYNC Upload process. Called after download finished
    private void syncUpload() {
        Log.d(TAG,"Download finished. Start upload....");
        Message message = SyncMessage.newMessage(200,"DBHandler", 0, "sync_init_upload");
        syncProgressHandler.sendMessage(message);
        Handler syncUploadProgressHandler = new Handler() {
            @Override public void handleMessage(Message msg) {
                try {
                    Message msgCopy = new Message();
                    msgCopy.copyFrom(msg);
                    SyncMessage syncMsg = (SyncMessage)msg.obj;
                    // Code 401 is forwarded without the backward check used for downloads. For
                    // example, payload 40 sets syncProgress to 75 + 10 = 85.
                    if(syncMsg.code==401) {
                        syncProgressHandler.sendMessage(msgCopy);
                        syncProgress=75+((Double)syncMsg.payload*0.25); // Normalize (75-100) range for upload part
                    } else {
                        // Code 402 ends the sync; it is logged and forwarded like any other
                        // message.
                        if(syncMsg.code==402) {
                            Log.d(TAG,"Sync finished");
                        }
                        syncProgressHandler.sendMessage(msgCopy);
                    }
                } catch(Exception e) {
                    Log.e(TAG,"unexpected error in syncUploadProgressHandler",e);
                }
            }
        };
        SyncUploadTask.initSync(this,syncUploadProgressHandler);
    }


    // Utils
    private void copyDBFileToSDcard() {
        try {
        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();

        if (sd.canWrite()) {
            String currentDBPath = "//data//es.drabetia.spyrotouch//databases//offline.db";
            String backupDBPath = "offline_160706_demoempresa.db";
            File currentDB = new File(data, currentDBPath);
            File backupDB = new File(sd, backupDBPath);

            if (currentDB.exists()) {
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // async task wrappers

    /*
        Get remote db current sequence
     */
    private class GetRemoteDBSeq extends AsyncTask<String, Void, Long> {
        @Override
        protected Long doInBackground(String... dbName) {
            // Only the first argument is used; initSync passes remoteDbName.
            return SyncDownloadTask.getRemoteDBCurrentSeq(dbName[0]);
        }
        @Override
        protected void onPostExecute(Long dbSequence) {
            // The sequence is stored as received (0 when it can't be had), and is later passed to
            // SyncDownloadTask.
            onRemoteDbSeqReceived(dbSequence);
        }
    }
    /*
        Get last db base version for the current app version
     */
    private class GetLastBaseVersionTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... appVersion) {
            // Only the first argument is used; initSync's appVersion is passed here.
            return BaseStoreManager.getBaseUpdate(appVersion[0]);
        }
        @Override
        protected void onPostExecute(String lastBaseVersion) {
            // onPostExecute runs on the main thread, so the base-version handling, and the
            // handlers it creates, run there too.
            onBaseVersionReceived(lastBaseVersion);
        }
    }
}
