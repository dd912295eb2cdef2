/* Stand-in for com.google.firebase.storage.StorageReference (see FirebaseStorage). */
package com.google.firebase.storage;

import android.net.Uri;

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

    /**
     * The file's address on the storage server, which the backend stand-in's server plays: it
     * serves the bytes at /storage/o/<path>.
     */
    public Task<Uri> getDownloadUrl() {
        if (read() == null) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return Tasks.forResult(Uri.parse("https://" + System.getProperty("lanvolia.backend") + "/storage/o/" + Uri.encode(path)));
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes = read();
        if (bytes == null || bytes.length > maxDownloadSizeBytes) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return Tasks.forResult(bytes);
    }

    private byte[] read() {
        synchronized (storage) {
            return storage.files.get(path);
        }
    }
}
