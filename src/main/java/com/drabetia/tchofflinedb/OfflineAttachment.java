package com.drabetia.tchofflinedb;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Class to handle offline attachments.
 * Methods in this class are capable of save/destroy offline attachments which are
 * defined by doc id and key.
 *
 */
public class OfflineAttachment {

    private static final String TAG = "OfflineAttachment";

    String docId;
    String docType;
    String key;

    JSONObject attributes;
    Context context;

    /**
     * attrs holds the attachment's metadata; content_type, revpos and length are each read from it
     * when present.
     */
    public OfflineAttachment(Context context, String docId, String docType, String key, JSONObject attrs) {
        this.context = context;
        this.docId = docId;
        this.docType = docType;
        this.key = key;
        this.attributes = attrs;
    }

    public static String getAttachmentsPath(Context context) {
        return getAttachmentsPath(context, false);
    }

    /**
     * Only creates the folder when checkInitFolder is true, and mkdir makes just the last level.
     * Throws if getExternalFilesDir returns null, as it does when shared storage is unavailable.
     */
    public static String getAttachmentsPath(Context context, boolean checkInitFolder) {
        String attachPath = context.getExternalFilesDir(null).getPath() + "/offline_attachments";
        if (checkInitFolder) {
            File folder = new File(attachPath);
            if (!folder.exists()) {
                folder.mkdir();
            }
        }
        return attachPath;
    }

    /**
     * Builds the tch_doc_attachments row. A missing content_type or length is left out of the row,
     * not stored as null.
     */
    private ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("doc_id", docId);
        contentValues.put("attach_id", key);
        contentValues.put("doctype_alias", docType);
        try {
            String contentType = attributes.getString("content_type");
            contentValues.put("content_type", contentType);
        } catch (Exception e) {
            // Some documents won't have the content_type attribute set
        }
        // A missing revpos becomes a value from -9999 to 0, since the cast truncates toward zero
        // (0.12345 gives -1234). Each call draws a new one, so callers must reuse one
        // ContentValues for both the insert and the revpos delete.
        Long revpos = 0L;
        try {
            revpos = attributes.getLong("revpos");
        } catch (Exception e) {
            // Some attributes won't have the real revpos attribute set,
            // so use a random revpos (negative) in these cases
            revpos = (long)(Math.random() * -10000);
        }
        contentValues.put("revpos", revpos);
        try {
            Long length = attributes.getLong("length");
            contentValues.put("length", length);
        } catch (Exception e) {
            // Some documents won't have the length key set
        }
        return contentValues;
    }

    /**
     * Downloads the attachment from remote database to the local folder and save the information related to
     * it in the tch_doc_attachments table.
     *
     * @param paramDb
     * @param attachmentsPath
     * @param remoteDbUrl
     */
    public void syncDownload(SQLiteDatabase paramDb, String attachmentsPath, String remoteDbUrl) {
        // Built once so that the revpos in the delete below is the same one that was inserted.
        ContentValues contentValues = getContentValues();
        long result = -1;
        try {
            // CONFLICT_FAIL returns -1 when the row clashes with an existing one, and a thrown
            // error also leaves -1. Either way nothing is deleted or downloaded.
            result = paramDb.insertWithOnConflict("tch_doc_attachments", null, contentValues, SQLiteDatabase.CONFLICT_FAIL);
        } catch (Exception e) {}
        if (result != -1) {
            // Delete the previous attachment registry
            paramDb.delete("tch_doc_attachments", "doc_id=? AND attach_id=? AND revpos<>? ",
                    new String[]{docId, key, String.valueOf(contentValues.getAsLong("revpos"))});
            // Download attachment to local file
            final String localFilePath = attachmentsPath + "/" + docId.replace("/", "$") + "/" + key;
            // Checked before any folder or file is created, because a key with ".." could resolve
            // outside the attachments folder.
            if (!isInsideFolder(attachmentsPath, localFilePath)) {
                Log.e(TAG, "Attachment path outside attachments folder: " + localFilePath);
                return;
            }
            File docFolder = new File(attachmentsPath + "/" + docId.replace("/", "$"));
            if (!docFolder.exists()) {
                // mkdir creates only the document folder, so attachmentsPath itself must already
                // exist.
                docFolder.mkdir();
            }
            // The remote URL uses the raw docId, not the "$" form used for the local path.
            final String remoteFileUrl = remoteDbUrl + "/" + docId + "/" + key;
            // The download runs on its own thread, so this method returns before the file is
            // written. A failed download drops its row and any partial file, so that the next sync
            // of the document fetches it again.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    if (downloadFile(localFilePath, remoteFileUrl) != 0) {
                        paramDb.delete("tch_doc_attachments", "doc_id=? AND attach_id=? AND revpos=? ",
                                new String[]{docId, key, String.valueOf(contentValues.getAsLong("revpos"))});
                        new File(localFilePath).delete();
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Uploads the attachment to remote database, using the given document revision
     *
     * @param paramDb
     * @param attachmentsPath path of local attachments folder
     * @param remoteDbUrl
     * @param docRev document revision on remote Dbase
     */
    public String syncUpload(SQLiteDatabase paramDb, String attachmentsPath, String remoteDbUrl, String docRev) {
        // Same local path mapping as syncDownload, so an upload reads the file a download wrote.
        final String localFilePath = attachmentsPath + "/" + docId.replace("/", "$") + "/" + key;
        if (!isInsideFolder(attachmentsPath, localFilePath)) {
            Log.e(TAG, "Attachment path outside attachments folder: " + localFilePath);
            return null;
        }
        final String remoteFileUrl = remoteDbUrl + "/" + docId + "/" + key + "?rev=" + docRev;
        // Returns the new revision from the server, or null if the file is missing or any step
        // fails.
        return uploadFile(localFilePath, remoteFileUrl);
    }

    /**
     * Canonical paths resolve ".." and symlinks. The trailing separator stops a sibling such as
     * "offline_attachments2" from passing the prefix test. The base folder itself is not inside.
     * An IOException counts as outside.
     */
    private static boolean isInsideFolder(String basePath, String filePath) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Save the offline information into the tch_doc_attachments table and the _attachments property on the
     * document
     *
     * @param dbHelper
     * @throws JSONException
     */
    public void saveOffline(DBHelper dbHelper) throws JSONException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The document is read and rewritten inside one transaction, so its _attachments update
        // and the table row commit together.
        db.beginTransactionNonExclusive();
        try {
            JSONObject docJson = dbHelper.getDocJSON(docType, docId);
            ContentValues contentValues = getContentValues();
            Long revpos = contentValues.getAsLong("revpos");
            // REPLACE then delete of other revpos values leaves only rows with this revpos for this
            // doc_id and attach_id.
            db.insertWithOnConflict("tch_doc_attachments", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            db.delete("tch_doc_attachments", "doc_id=? AND attach_id=? AND revpos<>? ", new String[]{docId, key, String.valueOf(revpos)});
            JSONObject newAttachMdata = new JSONObject();
            // If content_type is absent, org.json put with null removes the key, so the stub has no
            // content_type.
            newAttachMdata.put("content_type", contentValues.get("content_type"));
            newAttachMdata.put("revpos", revpos);
            // Placeholder digest and length -1; stub marks the entry as metadata only.
            newAttachMdata.put("digest", "MD5-dummy");
            newAttachMdata.put("length", -1);
            newAttachMdata.put("stub", true);
            JSONObject attachmentsProp;
            try {
                attachmentsProp = docJson.getJSONObject("_attachments");
            } catch (Exception e) {
                attachmentsProp = new JSONObject();
            }
            attachmentsProp.put(key, newAttachMdata);
            docJson.put("_attachments", attachmentsProp);
            dbHelper.putDocJSON(docJson, db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the offline information from the tch_doc_attachments table and the _attachments property on the
     * document
     *
     * @param dbHelper
     * @throws JSONException
     */
    public void destroyOffline(DBHelper dbHelper) throws JSONException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            JSONObject docJson = dbHelper.getDocJSON(docType, docId);
            // Removes every row for this attachment, whatever its revpos.
            db.delete("tch_doc_attachments", "doc_id=? AND attach_id=?", new String[]{docId, key});
            JSONObject attachmentsProp;
            try {
                attachmentsProp = docJson.getJSONObject("_attachments");
            } catch (Exception e) {
                attachmentsProp = new JSONObject();
            }
            attachmentsProp.remove(key);
            docJson.put("_attachments", attachmentsProp);
            // Save the updated document through OfflineDocument, then remove the local file
            OfflineDocument offlineDoc = new OfflineDocument(dbHelper, docJson);
            // Passing db makes save write inside this transaction rather than open its own.
            offlineDoc.save(db);
            // The file delete is outside the database transaction and is not undone if the transaction
            // does not commit.
            deleteOfflineFile(); // Delete the local offline file
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Overwrites localFilePath with the response body. Returns 0 on success and -1 after logging
     * any error.
     */
    private int downloadFile(String localFilePath, String remoteFileUrl) {
        int result = 0;
        try {
            // Open a connection to that URL.
            URL url = new URL(remoteFileUrl);
            URLConnection connection= url.openConnection();
            connection.connect();

            // Input stream to read file - with 8k buffer, and output stream; both are closed on any
            // outcome.
            try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
                 OutputStream output = new FileOutputStream(localFilePath)) {

                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
            }
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "Error downloading file: " + remoteFileUrl, e);
            return -1;
        }
    }

    /**
     * Sends the file as a raw PUT body. Content-Type is null when the attachment has no
     * content_type.
     */
    private String uploadFile(String localFilePath, String remoteFileUrl) {
        HttpURLConnection connection = null;
        String newRev = null;
        String contentType = null;
        try {
            contentType = attributes.getString("content_type");
        } catch (Exception e) {
            // Some documents won't have the content_type attribute set
        }

        // 1024 * 100 = 102400 bytes; each chunk is also capped by what available() reports.
        int maxBufferSize = 1024 * 100; // 100 KB

        File selectedFile = new File(localFilePath);
        if (!selectedFile.isFile()) {
            Log.e(TAG, "Source File Doesn't Exist: " + localFilePath);
        } else {
            try (FileInputStream fileInputStream = new FileInputStream(selectedFile)) {
                URL url = new URL(remoteFileUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true); // Allow Inputs
                connection.setDoOutput(true); // Allow Outputs
                connection.setUseCaches(false); // Don't use a Cached Copy
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type", contentType);
                // Read Cookies if any to send with request
                if (BaseStoreManager.msCookieManager.getCookieStore().getCookies().size() > 0) {
                    connection.setRequestProperty("Cookie",  TextUtils.join(";",  BaseStoreManager.msCookieManager.getCookieStore().getCookies()));
                }
                DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                // Create a buffer of maximum size
                int bytesAvailable = fileInputStream.available();
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];
                // Read file and write it to the connection
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                while (bytesRead > 0) {
                    dataOutputStream.write(buffer, 0, bytesRead);
                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }
                // Get the server's response...
                int serverResponseCode = connection.getResponseCode();
                String serverResponseMessage = connection.getResponseMessage();
                Log.d(TAG, "Server Response is: " + serverResponseMessage + ": " + serverResponseCode);
                // For HTTP status 400 and above getInputStream throws an IOException, so newRev
                // stays null.
                InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                while ((inputStr = streamReader.readLine()) != null) {
                    responseStrBuilder.append(inputStr);
                }
                // The response must be a JSON object; if it has no "rev", null is returned.
                JSONObject response = new JSONObject(responseStrBuilder.toString());
                try {
                    newRev = response.getString("rev");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Close the output stream; the file's stream closes as the try ends
                dataOutputStream.flush();
                dataOutputStream.close();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File not found!", e);
                Log.e(TAG, "Local PATH -> " + localFilePath);
                Log.e(TAG, "Remote URI -> " + remoteFileUrl);
            } catch (MalformedURLException e) {
                Log.e(TAG, "URL error!", e);
                Log.e(TAG, "Remote URI -> " + remoteFileUrl);
            } catch (IOException e) {
                Log.e(TAG, "Cannot Read/Write File!", e);
                Log.e(TAG, "Local PATH -> " + localFilePath);
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error uploading file:", e);
                Log.e(TAG, "Local PATH -> " + localFilePath);
                Log.e(TAG, "Remote URI -> " + remoteFileUrl);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return newRev;
    }

    /**
     * Delete the local file
     */
    private void deleteOfflineFile() {
        // Rebuilds the path from context, so it must match getAttachmentsPath and the syncDownload
        // mapping. The document folder is kept, and the result of delete is ignored.
        String filePath = context.getExternalFilesDir(null).getPath();
        String basePath = filePath + "/offline_attachments";
        filePath += "/offline_attachments/" + docId.replace("/", "$") + "/" + key;
        if (!isInsideFolder(basePath, filePath)) {
            Log.e(TAG, "Attachment path outside attachments folder: " + filePath);
            return;
        }
        File file = new File(filePath);
        file.delete();
    }
}
