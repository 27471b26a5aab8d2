// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the real one gets
// its token from Google Play services and Google's servers, which this host lacks.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    // This install's token: made once, the same on every call
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Returns an already completed task; the real getToken's task may complete later.
     */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
