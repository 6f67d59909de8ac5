// Stand-in for Firebase Storage's StorageReference (Firebase is not served here): a file or
// folder in the storage stand-in's folder. Downloads and deletions finish before the call returns.
package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    public String getName() {
        return file.getName();
    }

    public void delete() {
        // Returns nothing and ignores a failed delete; the real call returns a Task that reports
        // the failure.
        file.delete();
    }

    /** Copies the stored file to destination; a download that fails (no such stored file) changes nothing. */
    public FileDownloadTask getFile(File destination) {
        try {
            Files.copy(file.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask(true);
        } catch (IOException e) {
            return new FileDownloadTask(false);
        }
    }
}
