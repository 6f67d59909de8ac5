// Stand-in for Firebase Auth's AuthResult (Firebase is not served here): the result type of the
// sign-in stand-in's task.
package com.google.firebase.auth;

public interface AuthResult {
}
