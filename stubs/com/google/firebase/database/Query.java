/*
 * Serves a path's children from the in-memory tree, ordered by one child and cut to a count, and
 * replays each change to registered listeners on the main looper.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Stand-in for a Firebase query: a location's children, optionally ordered by one child and cut to
 * the first few.
 */
public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private final String orderBy;
    private final int limit;

    Query(FirebaseDatabase database, List<String> path, String orderBy, int limit) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    /**
     * Unlike Firebase, which throws when a second orderBy call is combined with a query, this stub
     * just replaces the ordering child.
     */
    public Query orderByChild(String child) {
        return new Query(database, path, child, limit);
    }

    /**
     * Firebase throws for a limit that is not positive or was already set; this stub accepts any
     * value and replaces the old one.
     */
    public Query limitToFirst(int limit) {
        return new Query(database, path, orderBy, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.post(() -> listener.onDataChange(snapshot()));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        register(listener, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        register(listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.registrations.removeIf(r -> r.listener == listener && !r.child);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.registrations.removeIf(r -> r.listener == listener && r.child);
    }

    private void register(Object listener, boolean child) {
        Registration registration = new Registration(listener, child);
        database.registrations.add(registration);
        database.post(registration);
    }

    /** The children in query order: by the orderBy child's value, ties by key. */
    List<DataSnapshot> children() {
        List<DataSnapshot> children = new ArrayList<>();
        Object node = database.get(path);
        if (node instanceof Map) {
            DatabaseReference ref = new DatabaseReference(database, path);
            // Keys come in plain string order here, so "10" sorts before "2"; Firebase puts keys
            // that parse as integers first, in numeric order.
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) entry.getKey()), entry.getValue()));
            }
        }
        if (orderBy != null) {
            // The sort is stable and the children come in key order, so ties stay by key.
            children.sort((a, b) -> compare(a.child(orderBy), b.child(orderBy)));
        }
        return children.size() > limit ? new ArrayList<>(children.subList(0, limit)) : children;
    }

    DataSnapshot snapshot() {
        DatabaseReference ref = new DatabaseReference(database, path);
        if (orderBy == null && limit == Integer.MAX_VALUE) {
            return new DataSnapshot(ref, database.get(path));
        }
        Map<String, Object> value = new LinkedHashMap<>();
        for (DataSnapshot child : children()) {
            value.put(child.getKey(), child.getValue());
        }
        return new DataSnapshot(ref, value.isEmpty() ? null : value);
    }

    /** Firebase's order: null, false, true, numbers, strings, then maps. */
    private static int compare(Object a, Object b) {
        int order = Integer.compare(rank(a), rank(b));
        if (order == 0 && a instanceof Number) {
            order = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (order == 0 && a instanceof String) {
            order = ((String) a).compareTo((String) b);
        }
        return order;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        return value instanceof Number ? 3 : value instanceof String ? 4 : 5;
    }

    /** A live listener. Each run tells it what changed since its last callback. */
    final class Registration implements Runnable {

        final Object listener;
        final boolean child;
        private boolean fired;
        private Object value;
        private List<DataSnapshot> children = new ArrayList<>();

        Registration(Object listener, boolean child) {
            this.listener = listener;
            this.child = child;
        }

        @Override
        public void run() {
            if (!database.registrations.contains(this)) {
                return;
            }
            if (!child) {
                DataSnapshot now = snapshot();
                if (!fired || !Objects.equals(value, now.getValue())) {
                    fired = true;
                    value = now.getValue();
                    ((ValueEventListener) listener).onDataChange(now);
                }
                return;
            }
            ChildEventListener events = (ChildEventListener) listener;
            List<DataSnapshot> now = children();
            Set<String> kept = new HashSet<>();
            for (DataSnapshot snapshot : now) {
                kept.add(snapshot.getKey());
            }
            Map<String, Object> before = new HashMap<>();
            List<String> keys = new ArrayList<>();
            for (DataSnapshot snapshot : children) {
                if (kept.contains(snapshot.getKey())) {
                    before.put(snapshot.getKey(), snapshot.getValue());
                    keys.add(snapshot.getKey());
                } else {
                    events.onChildRemoved(snapshot);
                }
            }
            // keys follows what the listener has seen: after step i, its first i + 1 keys are now's.
            String previous = null;
            for (int i = 0; i < now.size(); i++) {
                DataSnapshot snapshot = now.get(i);
                int at = keys.indexOf(snapshot.getKey());
                if (at < 0) {
                    keys.add(i, snapshot.getKey());
                    events.onChildAdded(snapshot, previous);
                } else {
                    if (at != i) {
                        keys.add(i, keys.remove(at));
                        events.onChildMoved(snapshot, previous);
                    }
                    if (!Objects.equals(before.get(snapshot.getKey()), snapshot.getValue())) {
                        events.onChildChanged(snapshot, previous);
                    }
                }
                previous = snapshot.getKey();
            }
            children = now;
        }
    }
}
