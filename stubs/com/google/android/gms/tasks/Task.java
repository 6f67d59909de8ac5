// Stand-in for Google Play services' Task (not served here): a task that has already finished
// successfully, as the sign-in stand-in's tasks are.
package com.google.android.gms.tasks;

public class Task<T> {

    public boolean isSuccessful() {
        return true;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        // Calls the listener at once, while the real Task posts it to the main thread.
        listener.onComplete(this);
        return this;
    }
}
