package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication, a sign-in service that is not served here. The signed-in
 * user is the uid that the system property firebase.uid names; none when it is unset.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        String uid = System.getProperty("firebase.uid");
        return uid == null ? null : new FirebaseUser(uid);
    }
}
