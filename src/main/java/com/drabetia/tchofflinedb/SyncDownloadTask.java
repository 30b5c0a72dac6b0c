/*
 * Pulls documents from a remote database's changes feed into the local SQLite store, with several
 * instances running at once on an executor. initSync submits one task per core, and each task's
 * run loop calls downloadChanges until it meets a short or empty page, posting progress messages
 * to a Handler. The tasks coordinate through the last_sequence counter in the sync metadata table:
 * before each request a worker reserves a block there with SyncMetadataModel.getNextSequence, then
 * stores the position it actually reached. Each page of documents is saved in one transaction
 * together with its attachments and the cancellation of colliding local uploads, and the page size
 * shrinks on timeouts and grows after successes.
 */
package com.drabetia.tchofflinedb;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncDownloadTask implements Runnable {

    private static final String TAG = "SyncDownloadTask";

    // Objects & Stuff
    private Handler syncProgressHandler;
    private Context context;
    private DBHelper dbHelper;
    private SyncMetadataModel syncMetadata;
    /**
     * 1-based worker index, used only in log lines.
     */
    private int threadNum;
    private long startTime;
    private String remoteDbName;
    /**
     * Pending uploads keyed by document id, read once per run and checked by cancelUploadsForDoc
     * for every downloaded document.
     */
    private JSONObject pendingUploads;
    /**
     * Successful pages since the last page-size change; reset both when the size grows and on a
     * timeout.
     */
    private int pageSizeModifCounter = 0;
    private String attachmentsPath;

    // Vars
    private long dbSequence;
    /**
     * Sequence this worker requests its next page from.
     */
    private long currentSequence;
    private long pageSize;
    /**
     * Set from the first reserved sequence so progress counts from where this worker started.
     */
    private long initialSequence = -1l; // -1l means not set yet
    /**
     * Loop flag for run(), cleared by downloadChanges on a short or empty page.
     */
    private boolean pendingChanges = true;

    /**
     * Used only to throttle progress messages.
     */
    private Random rand = new Random();

    /**
     * Starting page size; growth stops once the size goes above twice this value.
     */
    public static long CHANGES_PER_PROCESS = 100;
    public static String REMOTE_API_URL = "http://api.sync-host.example:5984";

    /**
     * dbSequence is unboxed into a long field, so a null argument throws here.
     */
    public SyncDownloadTask(DBHelper dbHelper, Handler syncProgressHandler, Context context,
                            String remote, Long dbSequence, int processNumber) {
        this.dbHelper = dbHelper;
        this.syncProgressHandler = syncProgressHandler;
        this.context = context;
        this.remoteDbName = remote;
        this.threadNum = processNumber;

        this.currentSequence = 0l;
        this.pageSize = CHANGES_PER_PROCESS;
        this.dbSequence = dbSequence;
        // Attachment folder is resolved once per task and reused for every document.
        this.attachmentsPath = OfflineAttachment.getAttachmentsPath(context, true);
    }

    @Override
    public void run() {
        // Core class, start downloading synced documents
        this.startTime = System.currentTimeMillis();
        // Each task builds its own metadata model, so the model's semaphore is not shared between
        // tasks; they meet only in the stored row.
        this.syncMetadata = new SyncMetadataModel(dbHelper);
        // Read before any page, so uploads queued after this point are never cancelled by this
        // run.
        this.pendingUploads = SyncUploadTask.getPendingUploads(dbHelper);

        try{
            // Timeouts are handled inside downloadChanges and leave this flag set, so the loop
            // simply calls again with a smaller page.
            while(this.pendingChanges) {
                // Download changes
                this.downloadChanges();

                // Example: initial 1000, current 1500, target 3000 gives 500 / 2000 = 0.25, scaled
                // to 18.75.
                double progress = ((double)this.currentSequence - this.initialSequence) / ((double)this.dbSequence - this.initialSequence);
                progress = progress * 75; // Progress is ~75% of sync
                // nextInt(100) yields 0 to 99, and 0 to 10 pass, so 11 calls in 100 send a
                // message.
                if(rand.nextInt(100) <= 10 ) {
                    // ~10% messages rate (avoid too many messages which can lead to GUI freeze)
                    Message progressMess = SyncMessage.newMessage(300, "SyncDownloadTask",
                            301, "sync_download_progress", progress);
                    syncProgressHandler.sendMessage(progressMess);
                }
            }
            // Reached only when the loop ends without an exception.
            onProcessFinished(null);
        } catch(Exception e) {
            // Anything thrown out of downloadChanges stops only this worker; the other tasks keep
            // running.
            Log.e(TAG, "Unexpected error dowloading changes!", e);
            Message message = SyncMessage.newMessage(300, "SyncDownloadTask",
                    -301, "sync_download_exception", e);
            this.syncProgressHandler.sendMessage(message);
        }
    }

    // ################################# STATIC PART OF CLASS ######################################
    public static void initSync(DBHandler handler, Long dbSequence, Handler syncProgressHandler) {

        // Core class, start downloading synced documents
        new SyncMetadataModel(handler.database);

        // One task per core, numbered from 1, all sharing the handler's database helper and
        // progress Handler.
        for (int i = 0; i < DBHandler.NUMBER_OF_CORES; i++) {
            handler.executorService.execute(new SyncDownloadTask(handler.database, syncProgressHandler,
                    handler.context, handler.remoteDbName, dbSequence, i + 1));
        }
    }

    /**
     * Fetches the database info document and returns its update_seq; errors after the connection
     * is opened are logged and give 0.
     */
    public static long getRemoteDBCurrentSeq(String remoteDbName) {
        URL couchdURL = null;
        HttpURLConnection httpConnection = null;
        Long sequence = null;

        try {
            couchdURL = new URL(REMOTE_API_URL + "/" + remoteDbName);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return 0;
        }

        try{
            httpConnection = (HttpURLConnection)couchdURL.openConnection();
            InputStream in = new BufferedInputStream(httpConnection.getInputStream());
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            // Lines are joined without separators, which the JSON parser does not need.
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr);

            JSONObject responseJson = new JSONObject(responseStrBuilder.toString());
            sequence = responseJson.getLong("update_seq");

        } catch(Exception e) {
            Log.e(TAG, "getRemoteDBCurrentSeq", e);
        } finally {
            httpConnection.disconnect();
        }

        // 0, as for a malformed URL, when the database info can't be had
        return sequence != null ? sequence : 0;
    }
    // #############################################################################################

    private void downloadChanges() throws Exception {

        // Same limit is used for the request and for the short-page test below.
        long fetchPageSize = this.pageSize;

        try{
            // Reserves a block: returns the shared stored counter and advances it by pageSize, so
            // stored 400 with page 100 returns 400 and leaves 500.
            long tempRemoteSequence = syncMetadata.getNextSequence(this.pageSize);
            // The worker never moves backwards; if its own position is already past the reserved
            // value it keeps its own.
            if (tempRemoteSequence > this.currentSequence) {
                this.currentSequence = tempRemoteSequence;
            }

            // Only the first page sets the starting point.
            if (this.initialSequence == -1l)
                this.initialSequence = tempRemoteSequence;

            Log.d(TAG, "downloadChanges-"+ this.threadNum +" from " + this.currentSequence + " (" + fetchPageSize + " per page)");

            JSONObject remoteChanges = this.getChanges(this.currentSequence, fetchPageSize);
            JSONArray pageResults = remoteChanges.getJSONArray("results");

            // Example: limit 100 but 37 results, so currentSequence grows by 37 and this becomes
            // the last page.
            if (pageResults != null && pageResults.length() < fetchPageSize){
                // Fewer results than requested: end of changes reached, add page results to
                // current sequence and finish the thread work
                this.currentSequence += pageResults.length();
                this.pendingChanges = false;
            } else {
                // Normal behaviour, continue with next pages request
                this.currentSequence = remoteChanges.getLong("last_seq");
            }

            // Storing the position is what the next getNextSequence call by any worker reserves
            // from.
            if (this.pendingChanges)
                syncMetadata.updateNextSequence(this.currentSequence);
            else {
                // Final sequence can be incorrect because other threads' sequences can exceed the
                // actual total sequence (progress could go over 100% under high changes rate)
                this.currentSequence = SyncDownloadTask.getRemoteDBCurrentSeq(this.remoteDbName);

                syncMetadata.updateNextSequence(this.currentSequence);
            }

            Log.d(TAG, "last sequence received from server: "+this.currentSequence+"");

            // A short page still has its results written below; only an empty page skips writing.
            if (pageResults == null || pageResults.length() <= 0) {
                // 0 Results = end of documents, finish thread
                this.pendingChanges = false;
            } else {
                // Write stuff
                SQLiteDatabase db = this.dbHelper.getWritableDatabase();
                db.beginTransactionNonExclusive();
                try {
                    for (int i = 0; i < pageResults.length(); i++) {
                        JSONObject docJson = pageResults.getJSONObject(i).getJSONObject("doc");

                        OfflineDocument offlineDoc = new OfflineDocument(this.dbHelper, docJson);
                        offlineDoc.save(db);

                        // Attachment errors are logged inside checkAttachmentsForDoc, so they
                        // never roll back the page.
                        this.checkAttachmentsForDoc(docJson, db);
                        // Cancellations share the page transaction and are rolled back with it.
                        this.cancelUploadsForDoc(docJson, db);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            // Grow the page size by 10% after three consecutive successful requests, while it is
            // not above twice the default page size
            if(this.pageSizeModifCounter >= 3 && this.pageSize <= (SyncDownloadTask.CHANGES_PER_PROCESS * 2) )
            {
                // The cast truncates, so 133.1 becomes 133.
                this.pageSize = (long) (this.pageSize * 1.1); // Increment page result size in 10%
                this.pageSizeModifCounter = 0;                // Reset counter
            } else {
                this.pageSizeModifCounter++;
            }
        } catch (SocketTimeoutException e) {
            // Case: page size exceeded mobile net capabilities; change page size one time
            if ( this.pageSize > 1)
                this.pageSize = (long) (this.pageSize * 0.9);  // Decrement page size in 10%
            if ( this.pageSize < 1 )
                this.pageSize = 1; // Min value can be 1 even if previous math turn to 0
            // Examples: 100 becomes 90, 2 becomes 1 after truncation, and 1 stays 1.
            this.pageSizeModifCounter = 0;

            // Nothing is rethrown, so pendingChanges stays set and run() calls again with the
            // smaller page.
            Log.w(TAG, "downloadChanges network error ", e);
        } catch (Exception e) {
            // Anything but a timeout ends this worker, and run() reports it to the page
            Log.e(TAG, "downloadChanges unexpected error ", e);
            // Rethrown so run() can log it and send the -301 exception message.
            throw e;
        }
    }

    /**
     * Requests one page of changes after since, with full documents included, and returns the
     * parsed response body.
     */
    private JSONObject getChanges(long since, long pageSize) throws Exception {
        URL httpRequestURL = null;
        HttpURLConnection httpConnection = null;

        try {
            httpRequestURL = new URL(REMOTE_API_URL + "/" + this.remoteDbName
                    + "/_changes?limit=" + pageSize + "&since=" + since + "&include_docs=true");
        } catch (MalformedURLException e) {
            Log.e(TAG, "getChanges malformed URL", e);
            Log.e(TAG, REMOTE_API_URL + "/" + this.remoteDbName + "/_changes?limit=" + pageSize + "&since=" + since + "&include_docs=true");
            return null;
        }

        try {
            httpConnection = (HttpURLConnection) httpRequestURL.openConnection();
            InputStream in = new BufferedInputStream(httpConnection.getInputStream());
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            while ((inputStr = streamReader.readLine()) != null)
                responseStrBuilder.append(inputStr);

            return new JSONObject(responseStrBuilder.toString());
        } catch (FileNotFoundException e) {
            httpConnection.disconnect();
            // HttpURLConnection raises FileNotFoundException from getInputStream when the server
            // answers with an error status; the status code and text are read and rethrown as a
            // message such as "404 - Not Found".
            int errorCode = 0;
            String errorDesc = null;

            try {
                errorCode = httpConnection.getResponseCode();
                errorDesc = httpConnection.getResponseMessage();
            } catch (Exception err) {
                err.printStackTrace();
                return null;
            }

            throw new Exception(errorCode + " - " + errorDesc);
        } catch (Exception e) {
            // Other errors, a SocketTimeoutException included, are rethrown unchanged so
            // downloadChanges can shrink the page.
            httpConnection.disconnect();
            throw e;
        } finally {
            httpConnection.disconnect();
        }
    }

    /**
     * Downloads every entry of the document's _attachments map through OfflineAttachment, with the
     * database URL as base; documents without the map are skipped, and one failing attachment logs
     * and skips the rest of that document's attachments.
     */
    private void checkAttachmentsForDoc(JSONObject docJson, SQLiteDatabase db) {
        JSONObject docAttachments = null;
        try {
            docAttachments = docJson.getJSONObject("_attachments");
        } catch (Exception e) {
            // Doc without attachments
        }

        if (docAttachments != null) {
            // Doc has attachments
            try{
                String docId = docJson.getString("_id");
                String docType = docJson.getString("A");

                Iterator<?> keys = docAttachments.keys();
                while (keys.hasNext()) {
                    String attachKey = (String) keys.next();
                    JSONObject attachMdata = docAttachments.getJSONObject(attachKey);

                    OfflineAttachment attachObj = new OfflineAttachment(context, docId, docType, attachKey, attachMdata);
                    attachObj.syncDownload(db,attachmentsPath, REMOTE_API_URL + "/" + this.remoteDbName);

                }
            } catch (Exception e) {
                Log.e(TAG, "checkAttachmentsForDoc", e);
            }
        }
    }

    /**
     * Marks queued local changes for a downloaded document as cancelled, with a message naming the
     * user from field H.
     */
    private void cancelUploadsForDoc(JSONObject docJson, SQLiteDatabase db) {
        String changeUser = null;
        try {
            changeUser = docJson.getString("H");
        } catch (Exception err) {
            // Doc without change user
        }

        String docId = null;
        try {
            docId = docJson.getString("_id");
        } catch (Exception err) {
            // Doc without id
        }

        // System change docs are skipped
        if (docId != null && !docId.startsWith("$datachange") &&
                this.pendingUploads.has(docId) ) {
            // Upload collides with recently downloaded doc, cancel upload
            ContentValues cancellationContentVals = new ContentValues();
            cancellationContentVals.put("sync_status", "3");

            // An empty or single-space name falls back to the generic "otro usuario" text.
            if (changeUser != null && !changeUser.equals("") && !changeUser.equals(" "))
                cancellationContentVals.put("sync_error_msg", "No se ha sincronizado porque " +
                        "ha sido modificado mientras estaba usted offline por " + changeUser);
            else
                cancellationContentVals.put("sync_error_msg", "No se ha sincronizado porque " +
                        "ha sido modificado mientras estaba usted offline por otro usuario.");

            // Only rows for this change id still in status '-1' are updated; rows in any other
            // state keep theirs.
            db.update("tch_datachanges", cancellationContentVals,
                    "change_id=? AND sync_status='-1'",
                    new String[] { docId });
        }
    }

    /**
     * Sends a final 75 percent progress, the same scale run() uses, then the finished message
     * carrying elapsed milliseconds as a float.
     */
    private void onProcessFinished(Exception err) {
        long endTime = System.currentTimeMillis();
        float processTime = endTime - this.startTime;

        // Set progress to 75%
        Message message = SyncMessage.newMessage(300,
                "SyncDownloadTask", 301, "sync_download_progress", 75d);
        syncProgressHandler.sendMessage(message);

        // End process
        message = SyncMessage.newMessage(300,
                "SyncDownloadTask", 302, "sync_download_finished", processTime);
        syncProgressHandler.sendMessage(message);
    }
}
