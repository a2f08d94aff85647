// Stand-in for Firebase Realtime Database: an in-memory JSON tree per app process; value and child listeners fire on writes.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static Application owner;
    private static FirebaseDatabase instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Object root;                                               // null, Boolean, Long, Double, String or Map
    private final List<Registration> listeners = new ArrayList<>();

    /** One database per application, as with the default FirebaseApp. */
    public static synchronized FirebaseDatabase getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || owner != app) {
            owner = app;
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Replaces the node at path, then tells each value listener whose data changed. */
    synchronized void write(List<String> path, Object value) {
        Map<Registration, Object> before = new LinkedHashMap<>();
        for (Registration l : listeners) before.put(l, read(l.path));
        root = replace(root, path, 0, toTree(value));
        for (Map.Entry<Registration, Object> b : before.entrySet()) {
            Object now = read(b.getKey().path);
            if (Objects.equals(b.getValue(), now)) continue;
            if (b.getKey().listener instanceof ChildEventListener) fireChildren(b.getKey(), b.getValue(), now);
            else fire(b.getKey(), now);
        }
    }

    synchronized void addListener(List<String> path, ValueEventListener listener, boolean single) {
        Registration l = new Registration(path, listener, single);
        listeners.add(l);
        fire(l, read(path));
    }

    /** Called with each child there is at once, then on every child added, changed or removed. */
    synchronized void addChildListener(List<String> path, ChildEventListener listener) {
        Registration l = new Registration(path, listener, false);
        listeners.add(l);
        fireChildren(l, null, read(path));
    }

    synchronized void removeListener(List<String> path, Object listener) {
        listeners.removeIf(l -> l.listener == listener && l.path.equals(path));
    }

    private void fire(Registration l, Object value) {
        if (l.single) listeners.remove(l);
        DataSnapshot snapshot = new DataSnapshot(l.path, value);
        // Only onDataChange (or a child callback) is ever called; the real database calls
        // onCancelled when its security rules deny the read.
        post(l, () -> ((ValueEventListener) l.listener).onDataChange(snapshot));
    }

    /** Children in key order, as pushed keys sort by time. */
    private void fireChildren(Registration l, Object before, Object now) {
        ChildEventListener listener = (ChildEventListener) l.listener;
        Map<String, Object> was = before instanceof Map ? castMap(before) : Collections.emptyMap();
        Map<String, Object> is = now instanceof Map ? castMap(now) : Collections.emptyMap();
        String previous = null;
        for (Map.Entry<String, Object> e : is.entrySet()) {
            Object old = was.get(e.getKey());
            DataSnapshot snapshot = new DataSnapshot(child(l.path, e.getKey()), e.getValue());
            String previousKey = previous;
            if (old == null) post(l, () -> listener.onChildAdded(snapshot, previousKey));
            else if (!old.equals(e.getValue())) post(l, () -> listener.onChildChanged(snapshot, previousKey));
            previous = e.getKey();
        }
        for (Map.Entry<String, Object> e : was.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(child(l.path, e.getKey()), e.getValue());
            if (!is.containsKey(e.getKey())) post(l, () -> listener.onChildRemoved(snapshot));
        }
    }

    private void post(Registration l, Runnable event) {
        main.post(() -> {
            synchronized (this) {
                if (!l.single && !listeners.contains(l)) return;           // removed meanwhile
            }
            event.run();
        });
    }

    private static List<String> child(List<String> path, String key) {
        List<String> childPath = new ArrayList<>(path);
        childPath.add(key);
        return childPath;
    }

    private static class Registration {
        final List<String> path;
        final Object listener;                                         // ValueEventListener or ChildEventListener
        final boolean single;

        Registration(List<String> path, Object listener, boolean single) {
            this.path = path;
            this.listener = listener;
            this.single = single;
        }
    }

    private static Object replace(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        // Keys sort here as plain strings, so "10" comes before "2" in child order; the real
        // database puts keys that parse as integers first, in numeric order, and string keys after
        // them.
        Map<String, Object> map = new TreeMap<>();
        if (node instanceof Map) map.putAll(castMap(node));
        Object child = replace(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i)); else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** Values as the database keeps them: whole numbers as Long, lists as maps keyed "0", "1"... */
    private static Object toTree(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String || value instanceof Long
                || value instanceof Double) return value;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        Map<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            // Keys are stored unchecked; the real database throws DatabaseException for a key
            // holding '.', '#', '$', '[' or ']'.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) map.put(String.valueOf(i), list.get(i));
        } else {
            // Any other object fails here, unlike the real database, which stores a plain Java
            // object by its getters and public fields.
            throw new DatabaseException("Can't store a value of type " + value.getClass().getName());
        }
        Map<String, Object> tree = new TreeMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object child = toTree(e.getValue());
            if (child != null) tree.put(e.getKey(), child);
        }
        return tree.isEmpty() ? null : tree;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object node) {
        return (Map<String, Object>) node;
    }
}
