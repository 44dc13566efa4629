/* Stand-in for Firebase Storage (see FirebaseStorage): what getFile's success listener receives. */
package com.google.firebase.storage;

public class FileDownloadTask {
    public static class TaskSnapshot {
    }
}
