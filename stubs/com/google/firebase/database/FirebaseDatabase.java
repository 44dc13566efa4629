/*
 * Stand-in for the Firebase Realtime Database, which no registry here serves and whose server
 * can't be had: the database is the JSON document in the file that the system property
 * "dalmetix.firebase.database" names (default: the sample stubs/sample/database.json).
 */
package com.google.firebase.database;

public final class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    /**
     * Firebase throws here without an initialised FirebaseApp; this stub never does.
     */
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The database's root. */
    public DatabaseReference getReference() {
        return new DatabaseReference(new String[0]);
    }
}
