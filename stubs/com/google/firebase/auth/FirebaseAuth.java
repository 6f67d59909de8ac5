// Plain stand-in for Firebase Auth, a sign-in service (Firebase is not served here). It accepts
// any e-mail and password; the uid is made from the e-mail alone, so one account signed in on two
// devices shares one tree. The signed-in user is kept for the life of the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // The user is set before this returns; the real client sets it only once the sign-in task
        // succeeds.
        currentUser = new FirebaseUser(UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
        return new Task<>();
    }

    public void signOut() {
        currentUser = null;
    }
}
