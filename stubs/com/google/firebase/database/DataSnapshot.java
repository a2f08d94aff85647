// Stand-in for Firebase Realtime Database's snapshot: the value at one path when an event fired.
package com.google.firebase.database;

import java.util.List;

public class DataSnapshot {
    private final List<String> path;
    private final Object value;

    DataSnapshot(List<String> path, Object value) {
        this.path = path;
        this.value = value;
    }

    /** null, Boolean, Long, Double, String, or a Map of those. */
    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        if (value == null || valueType.isInstance(value)) return valueType.cast(value);
        throw new DatabaseException("Can't convert " + value.getClass().getSimpleName() + " at /"
                + String.join("/", path) + " to " + valueType.getName());
    }
}
