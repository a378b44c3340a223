/* Stand-in for Firebase Instance ID: the served firebase-iid (20.0.1) compiles but cannot run beside
 * Play services 15.0.1 (its executor fails on common.internal.LibraryVersion and getToken never
 * returns). This instance id is a random id made once per process (a new install each run); a
 * token follows from it, and one for a sender also from the sender and the scope. */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance;

    private final String mId = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public String getToken() {
        // The id itself serves as the token, at once. The real getToken() can return null until a
        // token has been fetched.
        return mId;
    }

    /** @throws IOException when no sender is given, as no token can be made for it. */
    public String getToken(String aAuthorizedEntity, String aScope) throws IOException {
        if (aAuthorizedEntity == null || aAuthorizedEntity.isEmpty()) {
            throw new IOException("No sender id");
        }
        return mId + ":" + aAuthorizedEntity + ":" + aScope;
    }
}
