/* Stand-in for com.google.firebase.storage.StorageReference (see FirebaseStorage). */
package com.google.firebase.storage;

import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;

public class StorageReference {
    final FirebaseStorage storage;
    final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path + "/" + pathString.replaceAll("^/+|/+$", ""));
    }

    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask();
        synchronized (storage) {
            storage.files.put(path, bytes.clone());
        }
        task.complete(task.new TaskSnapshot(new StorageMetadata(this)));
        return task;
    }

    public Task<Uri> getDownloadUrl() {
        byte[] bytes;
        synchronized (storage) {
            bytes = storage.files.get(path);
        }
        if (bytes == null) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        String type = path.toLowerCase().matches(".*\\.(jpe?g)$") ? "image/jpeg" : "application/octet-stream";
        return Tasks.forResult(Uri.parse("data:" + type + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)));
    }
}
