// Stand-in for Cloud Firestore (com.google.firebase.firestore.CollectionReference): a collection
// of the in-memory database; get() reads all its documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CollectionReference {
    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path, documentPath);
    }

    /**
     * The documents are read from memory and the task is complete on return, unlike Firestore,
     * whose get waits on the server or cache.
     */
    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        synchronized (firestore) {
            TreeMap<String, Map<String, Object>> docs = firestore.collections.get(path);
            if (docs != null) {
                for (Map.Entry<String, Map<String, Object>> doc : docs.entrySet()) {
                    documents.add(new QueryDocumentSnapshot(doc.getKey(), doc.getValue()));
                }
            }
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }
}
