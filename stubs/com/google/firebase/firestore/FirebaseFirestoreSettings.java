// Stand-in for Cloud Firestore (com.google.firebase.firestore.FirebaseFirestoreSettings): the
// settings of the in-memory database.
package com.google.firebase.firestore;

/**
 * Unlike Firestore's class, offers no isPersistenceEnabled getter or other settings.
 */
public final class FirebaseFirestoreSettings {
    private final boolean persistenceEnabled;

    private FirebaseFirestoreSettings(Builder builder) {
        this.persistenceEnabled = builder.persistenceEnabled;
    }

    public static final class Builder {
        private boolean persistenceEnabled = true;

        public Builder setPersistenceEnabled(boolean value) {
            this.persistenceEnabled = value;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(this);
        }
    }
}
