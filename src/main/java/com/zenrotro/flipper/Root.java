/*
 * Names a storage location and holds its URI, which points either at a plain file path or at a
 * document tree. A Root is passed between components as a Parcelable and saved as a small JSON
 * object. getDocumentFile turns the URI back into a DocumentFile, and isAccessible uses that to
 * check read and write access. Equality, hashing and ordering all go by name alone.
 */
package com.zenrotro.flipper;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.documentfile.provider.DocumentFile;

public class Root implements Parcelable, Comparable<Root> {
    private String _name;
    private Uri _uri;

    Root(String name, Uri uri) {
        _name = name;
        _uri = uri;
    }

    /**
     * Turns the file into a file-scheme URI, which getDocumentFile later recognises and opens as a
     * plain file rather than a tree.
     */
    Root(String name, File file) {
        _name = name;
        _uri = DocumentFile.fromFile(file).getUri();
    }

    Root() {
    }

    protected Root(Parcel in) {
        _name = in.readString();
        // Reads in the order writeToParcel writes: name, then a flag, then the URI only when the
        // flag is 1. A flag of 0 leaves _uri null.
        boolean isUri = in.readInt() == 1;
        if (isUri)
            _uri = in.readParcelable(Uri.class.getClassLoader());
    }

    static Root fromJson(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        Root root = new Root();
        root._name = o.getString("name");
        // optString gives an empty string when the key is absent, so JSON holding only a name
        // yields a Root whose URI is null.
        String uri = o.optString("uri");
        if (!uri.isEmpty()) {
            root._uri = Uri.parse(uri);
        }
        return root;
    }

    public static final Creator<Root> CREATOR = new Creator<Root>() {
        @Override
        public Root createFromParcel(Parcel in) {
            return new Root(in);
        }

        @Override
        public Root[] newArray(int size) {
            return new Root[size];
        }
    };

    public boolean isAccessible(Context context) {

        DocumentFile documentFile = getDocumentFile(context);
        if (documentFile == null)
            return false;
        return documentFile.canRead() && documentFile.canWrite();
    }

    public String getName() {
        return _name;
    }

    String toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("name", _name);
        obj.put("uri", _uri.toString());
        return obj.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Root root = (Root) o;
        // Two roots with the same name but different URIs count as equal, which matches hashCode
        // and compareTo.
        return Objects.equals(_name, root._name);
    }

    public DocumentFile getDocumentFile(Context context) {
        // File-scheme URIs, such as those made by the File constructor, open directly by path; any
        // other URI is treated as a tree URI.
        if ("file".equals(_uri.getScheme())) {
            return DocumentFile.fromFile(new File(_uri.getPath()));
        }
        return DocumentFile.fromTreeUri(context, _uri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_name);
        if (_uri != null) {
            dest.writeInt(1);
            dest.writeParcelable(_uri, flags);
        } else
            dest.writeInt(0);
    }

    @Override
    public int compareTo(Root o) {
        return _name.compareTo(o.getName());
    }
}
