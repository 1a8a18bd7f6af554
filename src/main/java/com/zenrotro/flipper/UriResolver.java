package com.zenrotro.flipper;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Turns a file path or file URI into a document URI of a storage tree the user granted, so the
 * file can be read without the old storage permission.
 */
public class UriResolver {
    private static final String[] ROOTS = {"defroot", "defsdcard"};
    private final RootManager rootManager;

    public UriResolver(Context context) {
        rootManager = new RootManager(context);
    }

    /** The document URI of the file inside a granted tree, or null. */
    public Uri resolve(Context context, Uri uri) {
        // Only a URI with no scheme or the file scheme carries a usable path; content and other
        // schemes give null.
        String path = uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : null;
        if (path == null)
            return null;
        // Roots are tried in this order and the first tree that holds the path wins; a root that
        // is not set up or has no tree is skipped.
        for (String name : ROOTS) {
            Root root = rootManager.getRoot(name);
            if (root == null)
                continue;
            DocumentFile tree = root.getDocumentFile(context);
            if (tree == null)
                continue;
            Uri treeUri = tree.getUri();
            if ("file".equals(treeUri.getScheme())) {
                // The trailing "/" keeps a sibling such as "/a/bc" from matching a tree at "/a/b".
                // The path itself is returned as a file URI.
                if (path.startsWith(treeUri.getPath() + "/"))
                    return Uri.fromFile(new File(path));
                continue;
            }
            // A tree id is "<volume>:<folder>"; the primary volume lies under the external
            // storage directory, the others under /storage/<volume>.
            String treeId = DocumentsContract.getTreeDocumentId(treeUri);
            int colon = treeId.indexOf(':');
            String volume = treeId.substring(0, colon);
            String folder = treeId.substring(colon + 1);
            File base = "primary".equals(volume) ? Environment.getExternalStorageDirectory() : new File("/storage", volume);
            String top = folder.isEmpty() ? base.getPath() : new File(base, folder).getPath();
            if (path.startsWith(top + "/")) {
                String rest = path.substring(top.length() + 1);
                // Example: tree id "primary:Download" and path "<external>/Download/a/b.txt" give
                // rest "a/b.txt" and document id "primary:Download/a/b.txt".
                String documentId = volume + ":" + (folder.isEmpty() ? rest : folder + "/" + rest);
                return DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
            }
        }
        return null;
    }
}
