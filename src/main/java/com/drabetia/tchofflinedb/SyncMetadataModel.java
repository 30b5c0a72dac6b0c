/*
 * Keeps the sync metadata row in SQLite: last sync date, base version and the last_sequence
 * counter that download workers share. The constructor loads the row into the public fields;
 * getNextSequence reserves a block of sequences by reading the counter and writing it back
 * advanced by the page size, and updateNextSequence overwrites it with a worker's actual position.
 * A fair single-permit semaphore orders those two calls when made on the same instance, with
 * bounded waits after which they go ahead unlocked.
 */
package com.drabetia.tchofflinedb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SyncMetadataModel {

    private static final String TAG = "SyncMetadataModel";

    /**
     * These keep 0 and null when no metadata row exists.
     */
    public long lastSyncDate = 0l;
    public long lastSequence = 0l;
    public String baseVersion;
    private DBHelper dbHelper;
    /**
     * Fair mode grants the permit in request order; as an instance field it orders only calls made
     * on this object.
     */
    private final Semaphore updateSeqLocker = new Semaphore(1, true);

    public SyncMetadataModel(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.fetch();
    }

    /**
     * Copies the row returned by dbHelper.getDoc into the fields; with no row they keep their
     * defaults.
     */
    private void fetch() {
        Cursor docQuery = dbHelper.getDoc( "tch_sync_metadata", "sync_metadata" );

        if ( docQuery != null && docQuery.moveToFirst() ){
            this.lastSyncDate = docQuery.getLong( docQuery.getColumnIndex( "last_sync_date" ) );
            this.lastSequence = docQuery.getLong( docQuery.getColumnIndex( "last_sequence" ) );
            this.baseVersion = docQuery.getString( docQuery.getColumnIndex( "base_version" ) );
        }
        docQuery.close();
    }

    /**
     * Writes all three values to the row with id sync_metadata in one transaction; the in-memory
     * fields are not refreshed.
     */
    public void update( long syncDate, String baseVersion, long lastSequence ){
        String docId = "sync_metadata";
        ContentValues sequenceCV = new ContentValues();
        sequenceCV.put("last_sync_date", syncDate);
        sequenceCV.put("base_version", baseVersion);
        sequenceCV.put("last_sequence", lastSequence);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransactionNonExclusive();
        db.updateWithOnConflict("tch_sync_metadata", sequenceCV,
                "_id = ? ", new String[] { docId },
                SQLiteDatabase.CONFLICT_REPLACE);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Read-only variant: returns last_sequence of the row with id tch_sync_metadata, or 0 when
     * there is none; pageSize is not used.
     */
    public long getNextSequence__( long pageSize ) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransactionNonExclusive();
        long nextSequence = 0l;

        Cursor cursor = db.rawQuery("select * from tch_sync_metadata where _id= ? ",
                new String[]{"tch_sync_metadata"});

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            nextSequence = cursor.getLong(cursor
                    .getColumnIndex("last_sequence"));
        }
        cursor.close();

        db.setTransactionSuccessful();
        db.endTransaction();

        return nextSequence;
    }

    public void updateNextSequence(long newVal) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Tracks whether a permit was really taken, so release is skipped after a timed-out wait;
        // releasing an unheld permit would raise the semaphore's count above one.
        boolean locked = false;
        try {
            // Wait up to 5 seconds for the lock, so a stuck thread can't block the others forever
            locked = this.updateSeqLocker.tryAcquire(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Continue without the lock
        }

        try{
            // Writes the row with id tch_sync_metadata, the same row getNextSequence reads and
            // advances.
            db.beginTransactionNonExclusive();
            ContentValues sequenceCV = new ContentValues();
            sequenceCV.put("last_sequence", newVal);
            db.updateWithOnConflict("tch_sync_metadata", sequenceCV,
                    "_id= ? ", new String[]{"tch_sync_metadata"},
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
            if (locked)
                this.updateSeqLocker.release();
        }
    }

    /**
     * Returns the stored counter and, in the same transaction, stores it plus pageSize, so the
     * next reservation starts where this block ends. Example: stored 400 with pageSize 110 returns
     * 400 and stores 510; with no row it returns 0 and the update matches nothing.
     */
    public long getNextSequence( long pageSize ) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        long nextSequence = 0l;

        long newSequenceValue = 0l;
        Cursor cursor = null;
        boolean locked = false;
        try {
            // Wait up to 1 second for the lock, so a stuck thread can't block the others forever
            locked = this.updateSeqLocker.tryAcquire(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Continue without the lock
        }
        // Begun after the lock so the read and the write land in one transaction.
        db.beginTransactionNonExclusive();

        try{
            cursor = db.rawQuery("select * from tch_sync_metadata where _id= ? ",
                    new String[]{"tch_sync_metadata"});

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                nextSequence = cursor.getLong(cursor
                        .getColumnIndex("last_sequence"));
                newSequenceValue = nextSequence;
            }

            // Reserve the next page of sequences for this thread
            newSequenceValue = newSequenceValue + pageSize;

            ContentValues sequenceCV = new ContentValues();
            sequenceCV.put("last_sequence", newSequenceValue);
            db.updateWithOnConflict("tch_sync_metadata", sequenceCV,
                    "_id= ? ", new String[] { "tch_sync_metadata" },
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "getNextSequence", e);
        } finally {
            if (cursor != null)
                cursor.close();
            db.setTransactionSuccessful();
            db.endTransaction();
            if (locked)
                this.updateSeqLocker.release();
        }

        // The value before the increment, which is the start of the reserved block, or 0 if the
        // query failed.
        return nextSequence;
    }
}
