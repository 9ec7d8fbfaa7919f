// Stand-in for Cloud Firestore (com.google.firebase.firestore.FirebaseFirestore): one in-memory
// database per process, collections of documents kept by id. A test or example fills it through
// collection(..).document(..).set(..).
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Collection path -> (document id -> fields), documents in id order as a query gives them. */
    final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder().build();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** Kept only: the data lives in memory whether persistence is on or off. */
    public synchronized void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        // No check here; Firestore throws IllegalStateException when settings are set after the
        // instance has already been used.
        this.settings = settings;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
