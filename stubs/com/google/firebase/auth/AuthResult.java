/*
 * Stand-in for com.google.firebase.auth.AuthResult (Firebase Auth SDK, not served here): what a
 * successful sign-in hands back.
 */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
