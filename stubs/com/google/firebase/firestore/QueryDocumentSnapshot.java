// Stand-in for Cloud Firestore (com.google.firebase.firestore.QueryDocumentSnapshot): one document
// as a query read it.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class QueryDocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    QueryDocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = new HashMap<>(data);
    }

    public String getId() {
        return id;
    }

    /** The document's fields, in a new map each time. */
    public Map<String, Object> getData() {
        return new HashMap<>(data);
    }
}
