/*
 * Stores SMTP account settings in one SQLite table keyed by name, and notifies registered
 * listeners after each successful insert or update and after each delete call. Each
 * getReadableDatabase or getWritableDatabase call must be matched by exactly one close on the same
 * thread. The database it returns is then passed to insert, update, delete, getAll or findByName.
 * Listener registration and notification share this object's monitor.
 */
package com.zenrotro.mailtask.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class SmtpDatabase extends SQLiteOpenHelper {
    // Acquired in get*Database() and released in close()
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * This is a HashSet, so a listener added twice is stored once and the callback order is not
     * fixed.
     */
    private Set<ChangeListener> listeners = new HashSet<>();

    SmtpDatabase(Context context) {
        super(context, "mail", null, 1);
    }

    public void removeListener(ChangeListener listener) {
        synchronized (this) {
            if (listener != null)
                listeners.remove(listener);
        }
    }

    @Override
    public void close() {
        try {
            super.close();
        } finally {
            // Runs even if closing fails. ReentrantLock throws IllegalMonitorStateException when
            // the calling thread holds no hold.
            lock.unlock();
        }
    }

    public SaveResult insert(SQLiteDatabase db, Smtp smtp) {
        SaveResult r = SaveResult.SUCCESS;
        ContentValues contentValues = new ContentValues();
        // In SQLite, LIKE ignores ASCII case. So with "Work" stored, inserting " work " (trimmed
        // to "work") returns DUPLICATED_NAME.
        Cursor cursor = db.rawQuery("SELECT name FROM smtp WHERE name LIKE ?", new String[]{smtp.getName().trim()});
        if (cursor.getCount() != 0) {
            cursor.close();
            return SaveResult.DUPLICATED_NAME;
        }
        cursor.close();

        contentValues.put("name", smtp.getName().trim());
        contentValues.put("username", smtp.getUsername());
        contentValues.put("password", smtp.getPassword());
        contentValues.put("security", smtp.getSecurity().toString());
        contentValues.put("port", smtp.getPort());
        contentValues.put("host", smtp.getHost());
        contentValues.put("email", smtp.getEmail());

        // insert reports failure as -1 instead of throwing, so listeners hear only about rows
        // actually written.
        if (db.insert("smtp", null, contentValues) == -1L)
            r = SaveResult.GENERIC_ERROR;
        else {
            synchronized (this) {
                for (ChangeListener l : listeners) {
                    l.onChanged();

                }
            }
        }

        return r;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Locks before opening so users of the helper take turns until close. If opening throws,
        // the hold is released here because no close will follow.
        lock.lock();
        try {
            return super.getReadableDatabase();
        } catch (Exception ex) {
            lock.unlock();
            throw ex;
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        lock.lock();
        try {
            return super.getWritableDatabase();
        } catch (Exception ex) {
            lock.unlock();
            throw ex;
        }
    }

    public void delete(SQLiteDatabase db, List<Smtp> smtps) {
        if (smtps == null)
            return;
        for (Smtp smtp : smtps) {
            // Exact, case-sensitive match on the trimmed name, unlike the LIKE used by insert and
            // findByName.
            db.delete("smtp", " name = ?", new String[]{smtp.getName().trim()});
        }

        // Listeners are told once per call, after all rows are handled, even if the list was empty
        // or nothing matched.
        synchronized (this) {
            for (ChangeListener l : listeners) {
                l.onChanged();

            }
        }
    }

    public List<Smtp> getAll(SQLiteDatabase db) {
        List<Smtp> r = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM smtp", new String[0]);

        while (cursor.moveToNext()) {
            Smtp smtp = new Smtp();
            // The setters skip empty or null name, host and email values and null username and
            // password values, so those fields stay as empty strings.
            smtp.setName(cursor.getString(cursor.getColumnIndex("name")));
            smtp.setUsername(cursor.getString(cursor.getColumnIndex("username")));
            smtp.setPassword(cursor.getString(cursor.getColumnIndex("password")));
            smtp.setPort(cursor.getInt(cursor.getColumnIndex("port")));
            smtp.setHost(cursor.getString(cursor.getColumnIndex("host")));
            // valueOf needs the exact constant name. insert and update store toString(), which for
            // this enum is that name, e.g. "STARTTLS".
            smtp.setSecurity(Smtp.SecurityType.valueOf(cursor.getString(cursor.getColumnIndex("security"))));
            smtp.setEmail(cursor.getString(cursor.getColumnIndex("email")));

            r.add(smtp);
        }

        cursor.close();
        return r;
    }

    public Smtp findByName(SQLiteDatabase db, String name) {
        // A null name fails at trim. Since LIKE ignores ASCII case, "WORK" finds "Work", and only
        // the first matching row is read.
        Cursor cursor = db.rawQuery("SELECT * FROM smtp WHERE name LIKE ?", new String[]{name.trim()});

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        Smtp smtp = new Smtp();
        smtp.setName(cursor.getString(cursor.getColumnIndex("name")));
        smtp.setUsername(cursor.getString(cursor.getColumnIndex("username")));
        smtp.setPassword(cursor.getString(cursor.getColumnIndex("password")));
        smtp.setPort(cursor.getInt(cursor.getColumnIndex("port")));
        smtp.setHost(cursor.getString(cursor.getColumnIndex("host")));
        smtp.setSecurity(Smtp.SecurityType.valueOf(cursor.getString(cursor.getColumnIndex("security"))));
        smtp.setEmail(cursor.getString(cursor.getColumnIndex("email")));


        cursor.close();
        return smtp;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE smtp ( name TEXT PRIMARY KEY NOT NULL, host TEXT, username TEXT, password TEXT, port INTEGER, security TEXT, email TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored account and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS smtp");
        onCreate(db);
    }

    public SaveResult update(SQLiteDatabase db, Smtp smtp) {
        SaveResult r = SaveResult.SUCCESS;
        ContentValues contentValues = new ContentValues();
        contentValues.put("username", smtp.getUsername());
        contentValues.put("password", smtp.getPassword());
        contentValues.put("security", smtp.getSecurity().toString());
        contentValues.put("port", smtp.getPort());
        contentValues.put("host", smtp.getHost());
        contentValues.put("email", smtp.getEmail());
        // The name is the key and is never changed here. Zero affected rows means there is no
        // entry with that exact trimmed name.
        if (db.update("smtp", contentValues, " name = ?", new String[]{smtp.getName().trim()}) == 0)
            r = SaveResult.GENERIC_ERROR;
        else {
            synchronized (this) {
                for (ChangeListener l : listeners) {
                    l.onChanged();

                }
            }
        }
        return r;
    }

    public void addListener(ChangeListener listener) {
        synchronized (this) {
            if (listener != null)
                listeners.add(listener);
        }
    }

    public enum SaveResult {
        SUCCESS,
        DUPLICATED_NAME,
        GENERIC_ERROR;
    }

    public interface ChangeListener {
        void onChanged();
    }
}
