// Stand-in for Cloud Firestore (com.google.firebase.firestore.DocumentReference): one document of
// the in-memory database.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    /** Writes the document, replacing any fields it had. */
    public Task<Void> set(Map<String, Object> data) {
        synchronized (firestore) {
            firestore.collections.computeIfAbsent(collectionPath, k -> new TreeMap<>())
                    .put(id, new HashMap<>(data));
        }
        // Done at once, unlike Firestore, whose set task completes only after the server has
        // committed the write.
        return Tasks.forResult(null);
    }
}
