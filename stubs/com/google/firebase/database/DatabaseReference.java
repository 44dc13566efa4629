/*
 * Stand-in for the Firebase Realtime Database (see FirebaseDatabase): a path in the JSON document,
 * read anew from its file on each get().
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class DatabaseReference {
    private final String[] path;

    DatabaseReference(String[] path) {
        this.path = path;
    }

    /**
     * Firebase splits a name at slashes and rejects characters such as '.', '#' and '$'; this stub
     * appends the name unchecked.
     */
    public DatabaseReference child(String name) {
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = name;
        return new DatabaseReference(childPath);
    }

    /** Completes with the node at this path, or fails when the file can't be read or parsed. */
    public Task<DataSnapshot> get() {
        try {
            String file = System.getProperty("dalmetix.firebase.database", "stubs/sample/database.json");
            String json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            DataSnapshot node = new DataSnapshot(DataSnapshot.fromJson(new JSONTokener(json).nextValue()));
            for (String name : path) {
                node = node.child(name);
            }
            return Tasks.forResult(node);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
