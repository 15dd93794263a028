/*
 * Stand-in for com.google.firebase.storage.StorageReference (Firebase Storage SDK, not served
 * here): one object, a file under the stand-in's folder (FirebaseStorage).
 */
package com.google.firebase.storage;

import android.app.Application;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(new File(file, pathString));
    }

    public String getName() {
        return file.getName();
    }

    /** Uploads a file: or content: Uri (the latter through the application's content resolver). */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(file, () -> {
            if ("content".equals(uri.getScheme())) {
                Application app = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                return app.getContentResolver().openInputStream(uri);
            }
            return new FileInputStream(uri.getPath());
        });
    }

    public UploadTask putStream(InputStream stream) {
        return new UploadTask(file, () -> stream);
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(file, () -> new ByteArrayInputStream(bytes));
    }

    /**
     * This gives a file: Uri of the local copy, or a FileNotFoundException when the file is
     * missing, while the SDK gives an https URL or fails with a StorageException.
     */
    public Task<Uri> getDownloadUrl() {
        if (!file.isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + file));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }
}
