package com.google.firebase.database;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Stand-in for a Firebase snapshot: a location and the value it held.
 */
public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Object getValue() {
        return value;
    }

    public boolean hasChild(String key) {
        return child(key) != null;
    }

    Object child(String key) {
        return value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
    }

    /**
     * The value as a type: a map goes through the type's no-argument constructor and a setter for
     * each child (set + the child's name); children without a setter are left out.
     */
    public <T> T getValue(Class<T> type) {
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        if (!(value instanceof Map)) {
            throw new DatabaseException("Can't convert " + value.getClass().getName() + " to " + type.getName());
        }
        try {
            T object = type.getConstructor().newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                for (Method setter : type.getMethods()) {
                    if (setter.getParameterCount() == 1 && setter.getName().equalsIgnoreCase("set" + entry.getKey())) {
                        // An int or Integer setter given a Long throws here; Firebase converts the
                        // number.
                        if (!setter.getParameterTypes()[0].isInstance(entry.getValue())) {
                            throw new DatabaseException("Can't convert " + entry.getKey() + " to " + setter.getParameterTypes()[0].getName());
                        }
                        setter.invoke(object, entry.getValue());
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't make a " + type.getName() + ": " + e);
        }
    }
}
