/*
 * Stand-in for Firebase Storage, which no registry here serves and whose server can't be had:
 * each stored object is a file under the folder that the system property
 * "dalmetix.firebase.storage" names (default: the sample stubs/sample/storage), at
 * <bucket>/<path> for the URL gs://<bucket>/<path>.
 */
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public final class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        // Firebase also accepts https download URLs; this stub rejects every scheme but gs.
        if (!"gs".equals(uri.getScheme()) || uri.getAuthority() == null || uri.getPath() == null) {
            throw new IllegalArgumentException("Not a gs://bucket/path URL: " + url);
        }
        File root = new File(System.getProperty("dalmetix.firebase.storage", "stubs/sample/storage"));
        return new StorageReference(new File(new File(root, uri.getAuthority()), uri.getPath()));
    }
}
