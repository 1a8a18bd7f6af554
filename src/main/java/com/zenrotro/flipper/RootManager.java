package com.zenrotro.flipper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import org.json.JSONException;

/**
 * Keeps the storage trees the user granted, by name, as Root JSON in the app's preferences.
 */
public class RootManager {
    private final SharedPreferences prefs;

    public RootManager(Context context) {
        // The application context is used; all instances share the "roots" preferences file.
        prefs = context.getApplicationContext().getSharedPreferences("roots", Context.MODE_PRIVATE);
    }

    /** The root kept under name, or null. */
    public Root getRoot(String name) {
        String json = prefs.getString(name, null);
        // A missing entry and unreadable JSON both yield null.
        if (json == null)
            return null;
        try {
            return Root.fromJson(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Keeps the tree that a grant intent returned, with its persistable permission, under name. */
    public Root addRoot(Context context, String name, Intent resultIntent) {
        Uri uri = resultIntent.getData();
        if (uri == null)
            return null;
        // A failed grant is only logged; the root is still kept, without a persisted permission.
        try {
            context.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            Log.w("RootManager", "no persistable permission for " + uri, e);
        }
        Root root = new Root(name, uri);
        try {
            // apply writes to disk later, but getRoot sees the new value at once.
            prefs.edit().putString(name, root.toJson()).apply();
        } catch (JSONException e) {
            return null;
        }
        return root;
    }

    /** The intent that asks for the primary storage tree. */
    public Intent getPrimaryAccessIntent(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // From Q the volume's own intent is used; before that, or without a StorageManager, a
        // plain tree picker is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && sm != null)
            return sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
        return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    }

    /** The intent that asks for the tree of a removable volume; null when there is none. */
    public Intent getSdcardAccessIntent(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // Listing storage volumes needs Android N.
        if (sm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return null;
        for (StorageVolume volume : sm.getStorageVolumes()) {
            // The first removable volume found wins.
            if (volume.isRemovable()) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? volume.createOpenDocumentTreeIntent()
                        : new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            }
        }
        return null;
    }
}
