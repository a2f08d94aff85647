// Stand-in for Firebase Realtime Database's snapshot: the value at one path when an event fired.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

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

    /** The value as such, or a node mapped onto a class through its no-argument constructor and setters. */
    public <T> T getValue(Class<T> valueType) {
        if (value == null || valueType.isInstance(value)) return valueType.cast(value);
        if (value instanceof Map) return toObject((Map<?, ?>) value, valueType);
        // A Long asked for as Integer or Double throws here; Firebase's mapper converts numbers.
        throw new DatabaseException("Can't convert " + value.getClass().getSimpleName() + " at /"
                + String.join("/", path) + " to " + valueType.getName());
    }

    /** Each child with a setter of its name is set (numbers converted to the setter's type); the others are ignored. */
    private <T> T toObject(Map<?, ?> node, Class<T> type) {
        try {
            T object = type.getDeclaredConstructor().newInstance();
            // Only public setters are used, and unmatched keys pass silently; Firebase also sets
            // public fields and warns about unmatched keys.
            for (Method setter : type.getMethods()) {
                String name = setter.getName();
                if (!name.startsWith("set") || name.length() < 4 || setter.getParameterCount() != 1) continue;
                Object child = node.get(Character.toLowerCase(name.charAt(3)) + name.substring(4));
                if (child != null) setter.invoke(object, convert(child, setter.getParameterTypes()[0]));
            }
            return object;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new DatabaseException("Can't convert the node at /" + String.join("/", path) + " to " + type.getName() + ": " + e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof Number)) return value;
        Number number = (Number) value;
        if (type == double.class || type == Double.class) return number.doubleValue();
        if (type == float.class || type == Float.class) return number.floatValue();
        if (type == int.class || type == Integer.class) return number.intValue();
        return number.longValue();
    }
}
