// Stand-in for Firebase Realtime Database's reference: reads, writes and listens at one path of the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    /** path may hold several segments ("/user/1/subscription"). */
    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(this.path);
        for (String key : path.split("/")) {
            if (!key.isEmpty()) childPath.add(key);
        }
        return new DatabaseReference(database, childPath);
    }

    /** null removes the node. */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        // Already applied when this returns; Firebase completes the task on server
        // acknowledgement.
        return Tasks.forResult(null);
    }

    /** Called with the current value at once, then on every change. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(path, listener, true);
    }
}
