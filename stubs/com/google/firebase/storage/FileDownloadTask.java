// Stand-in for Firebase Storage's FileDownloadTask (Firebase is not served here): a download that
// has already finished, successfully or not.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {
    private final boolean successful;

    FileDownloadTask(boolean successful) {
        this.successful = successful;
    }

    @Override
    public boolean isSuccessful() {
        return successful;
    }

    public class TaskSnapshot {
    }
}
