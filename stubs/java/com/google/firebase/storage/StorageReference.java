/*
 * Stand-in for Firebase Storage (not served): one object, a file under the stand-in's folder.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {

    private final File folder;
    private final String path;

    StorageReference(File folder, String path) {
        this.folder = folder;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(folder, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    private File file() {
        return new File(folder, path);
    }

    /** Copies the bytes behind the uri into the object. */
    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        try (InputStream in = FirebaseApp.getInstance().getApplicationContext().getContentResolver().openInputStream(uri)) {
            file().getParentFile().mkdirs();
            Files.copy(in, file().toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Copies synchronously and returns a finished Task, unlike the library's UploadTask,
            // which runs in the background.
            return Tasks.forResult(new UploadTask.TaskSnapshot(new StorageMetadata(file())));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** A file uri of the object; fails where no object is stored. */
    public Task<Uri> getDownloadUrl() {
        if (!file().isFile())
            return Tasks.forException(new FileNotFoundException(path));
        // Gives a local file uri, where the library gives an https download URL.
        return Tasks.forResult(Uri.fromFile(file()));
    }

    public Task<StorageMetadata> getMetadata() {
        if (!file().isFile())
            return Tasks.forException(new FileNotFoundException(path));
        try {
            return Tasks.forResult(new StorageMetadata(file()));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
