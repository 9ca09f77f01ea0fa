/*
 * Keeps the lock table in SQLite behind one process-wide helper that init creates and getInstance
 * returns; getInstance gives null until init has run. Rows are keyed by package_name, and locked
 * is stored as 0 or 1. Reads treat only exactly 1 as locked. A bulk insert runs in a single
 * transaction, while deletes, label updates and lock changes each run as their own statement.
 */
package com.nortalia.applock10.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nortalia.applock10.bean.LockInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The lock table: one row per package, with its label and whether it is locked.
 */
public class LockInfoDao extends SQLiteOpenHelper {
    private static final String TABLE = "lock_info";
    private static LockInfoDao instance;

    private LockInfoDao(Context context) {
        super(context, "lock_info.db", null, 1);
    }

    public static void init(Context context) {
        // A second init replaces the helper, and references taken earlier keep the old one.
        instance = new LockInfoDao(context);
    }

    public static LockInfoDao getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: queryLockInfos reads the columns by position 0, 1 and 2.
        db.execSQL("CREATE TABLE " + TABLE + " (package_name TEXT PRIMARY KEY, app_name TEXT, "
                + "locked INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * All rows, in the given order (null: as stored).
     */
    public List<LockInfo> queryLockInfos(String orderBy) {
        List<LockInfo> list = new ArrayList<>();
        // A null column list selects every column in table order; try-with-resources closes the
        // cursor even if a read throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, orderBy)) {
            while (cursor.moveToNext()) {
                LockInfo lockInfo = new LockInfo(cursor.getString(0));
                lockInfo.setAppName(cursor.getString(1));
                lockInfo.setLocked(cursor.getInt(2) == 1);
                list.add(lockInfo);
            }
        }
        return list;
    }

    public void insertLockInfos(List<LockInfo> list) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (LockInfo lockInfo : list) {
                ContentValues values = new ContentValues();
                values.put("package_name", lockInfo.getPackageName());
                values.put("app_name", lockInfo.getAppName());
                values.put("locked", lockInfo.isLocked() ? 1 : 0);
                // insert returns -1 instead of throwing when package_name already exists, so a
                // duplicate row is skipped and the rest of the batch still commits.
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            // If an insert throws before setTransactionSuccessful, endTransaction rolls the whole
            // batch back.
            db.endTransaction();
        }
    }

    public void deleteLockInfos(List<LockInfo> list) {
        // Each delete is its own statement outside any transaction, so a failure part way leaves
        // the earlier rows already deleted.
        for (LockInfo lockInfo : list) {
            deleteLockInfo(lockInfo);
        }
    }

    public void deleteLockInfo(LockInfo lockInfo) {
        getWritableDatabase().delete(TABLE, "package_name = ?", new String[]{lockInfo.getPackageName()});
    }

    public void updateAppName(String packageName, String appName) {
        ContentValues values = new ContentValues();
        values.put("app_name", appName);
        getWritableDatabase().update(TABLE, values, "package_name = ?", new String[]{packageName});
    }

    /**
     * A null packageName is bound as NULL, which matches no row.
     */
    public void setLocked(String packageName, boolean locked) {
        getWritableDatabase().execSQL("UPDATE " + TABLE + " SET locked = ? WHERE package_name = ?",
                new Object[]{locked ? 1 : 0, packageName});
    }

    public boolean isLocked(String packageName) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT locked FROM " + TABLE + " WHERE package_name = ?", new String[]{packageName})) {
            // A package with no row reads as unlocked, and so does any stored value other than 1.
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }
}
