package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp: initializeApp reads the app's google_app_id string
 * resource, as the real one reads its options, and gives null where the app has none.
 */
public class FirebaseApp {

    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
            if (id == 0 || context.getString(id).isEmpty()) {
                return null;
            }
            instance = new FirebaseApp();
        }
        return instance;
    }
}
