/* Stand-in for Firebase Storage (see FirebaseStorage): one stored object, a file. */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final File object;

    StorageReference(File object) {
        this.object = object;
    }

    public Task<Uri> getDownloadUrl() {
        if (!object.isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist: " + object));
        }
        // Firebase yields an https download URL; this stub gives a file: URI of the local file.
        return Tasks.forResult(Uri.fromFile(object.getAbsoluteFile()));
    }

    /** Fails when the object is missing or larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        try {
            if (object.length() > maxDownloadSizeBytes) {
                throw new IOException("Object is larger than the maximum of " + maxDownloadSizeBytes + " bytes");
            }
            return Tasks.forResult(Files.readAllBytes(object.toPath()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** Copies the object into destinationFile. */
    public Task<FileDownloadTask.TaskSnapshot> getFile(File destinationFile) {
        try {
            Files.copy(object.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Tasks.forResult(new FileDownloadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
