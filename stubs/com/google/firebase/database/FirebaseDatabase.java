/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database SDK,
 * not served here, and its service can't be reached). One in-memory JSON tree per process: values
 * written at a path are stored there, read back through snapshots, and every listener whose view
 * of the tree changed is told so on the main thread, as the SDK does.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    /** Keys that are whole numbers come first, in numeric order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long na = asIndex(a);
        Long nb = asIndex(b);
        if (na != null && nb != null) return na.compareTo(nb);
        if (na != null) return -1;
        if (nb != null) return 1;
        return a.compareTo(b);
    };

    /** Model classes map to JSON by their fields, named by PropertyName where a field has one. */
    static final Gson GSON = new GsonBuilder()
            .setFieldNamingStrategy(f -> f.isAnnotationPresent(PropertyName.class)
                    ? f.getAnnotation(PropertyName.class).value() : f.getName())
            .create();

    private static FirebaseDatabase instance;

    private final Object lock = new Object();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    /** Never changed in place: a write copies the maps on its path, so snapshots stay as taken. */
    private Object root;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    // --- the tree ---

    Object read(List<String> path) {
        synchronized (lock) {
            Object node = root;
            for (String key : path) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
            return node;
        }
    }

    /** Writes each value (a Java object, or null to remove) at its path, then tells the listeners. */
    void write(Map<List<String>, Object> values) {
        synchronized (lock) {
            for (Map.Entry<List<String>, Object> e : values.entrySet()) {
                root = with(root, e.getKey(), 0, toNode(e.getValue()));
            }
            for (Registration registration : new ArrayList<>(registrations)) {
                dispatch(registration);
            }
        }
    }

    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) copy.putAll(castMap(node));
        Object child = with(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            copy.remove(path.get(i));
        } else {
            copy.put(path.get(i), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    void runOnMainThread(Runnable runnable) {
        mainThread.post(runnable);
    }

    // --- listeners ---

    void addRegistration(Registration registration) {
        synchronized (lock) {
            registrations.add(registration);
            dispatch(registration);
        }
    }

    void removeRegistrations(List<String> path, Object listener) {
        synchronized (lock) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.listener == listener && r.query.path.equals(path)) registrations.remove(i);
            }
        }
    }

    private boolean isRegistered(Registration registration) {
        synchronized (lock) {
            return registrations.contains(registration);
        }
    }

    /** Compares the registration's view of the tree with the one it was last told, and posts the difference. */
    private void dispatch(Registration r) {
        Object node = read(r.query.path);
        Map<String, Object> view = r.query.view(node);
        Object value = r.query.orderBy == null && r.query.limit == 0 ? node : view.isEmpty() ? null : view;
        Map<String, Object> before = r.told == null ? new LinkedHashMap<>() : r.told;
        if (r.told != null && (r.valueListener != null ? Objects.equals(value, r.toldValue) : view.equals(before))) return;
        r.told = view;
        r.toldValue = value;
        DatabaseReference ref = r.query.getRef();
        if (r.valueListener != null) {
            if (r.once) registrations.remove(r);
            DataSnapshot snapshot = new DataSnapshot(ref, value);
            runOnMainThread(() -> {
                if (r.once || isRegistered(r)) r.valueListener.onDataChange(snapshot);
            });
            return;
        }
        // Child listeners never get onChildMoved here, though the SDK sends it when a child's
        // place in an ordered query changes; no listener ever gets onCancelled either.
        List<Runnable> events = new ArrayList<>();
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!view.containsKey(e.getKey())) {
                DataSnapshot removed = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                events.add(() -> r.childListener.onChildRemoved(removed));
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> e : view.entrySet()) {
            DataSnapshot child = new DataSnapshot(ref.child(e.getKey()), e.getValue());
            String previousKey = previous;
            if (!before.containsKey(e.getKey())) {
                events.add(() -> r.childListener.onChildAdded(child, previousKey));
            } else if (!Objects.equals(before.get(e.getKey()), e.getValue())) {
                events.add(() -> r.childListener.onChildChanged(child, previousKey));
            }
            previous = e.getKey();
        }
        runOnMainThread(() -> {
            for (Runnable event : events) {
                if (isRegistered(r)) event.run();
            }
        });
    }

    /** One listener on one query; told and toldValue are what it was last told. */
    static class Registration {
        final Query query;
        final Object listener;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        Map<String, Object> told;
        Object toldValue;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
            this.query = query;
            this.listener = valueListener != null ? valueListener : childListener;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }
    }

    // --- Java values <-> tree nodes (String, Long, Double, Boolean leaves; TreeMap inner nodes) ---

    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) ((Number) value).longValue() : (Object) d;
        }
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // The device clock fills in the timestamp here, while in the SDK the server sets its
            // own time.
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) return System.currentTimeMillis();
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Object child = toNode(e.getValue());
                // Keys of any type are turned into strings here, while the SDK throws a
                // DatabaseException for a map whose keys are not strings.
                if (child != null) node.put(String.valueOf(e.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        // Arrays and collections other than lists are stored as index-keyed maps here, while the
        // SDK rejects both with a DatabaseException and takes only lists.
        if (value instanceof Collection || value.getClass().isArray()) {
            List<?> list = value instanceof Collection ? new ArrayList<>((Collection<?>) value) : arrayToList(value);
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < list.size(); i++) map.put(String.valueOf(i), list.get(i));
            return toNode(map);
        }
        if (value instanceof JsonElement) return toNode(fromJson((JsonElement) value));
        // Other objects are mapped through Gson by all their fields, private ones included, while
        // the SDK reads public fields and getters.
        return toNode(GSON.toJsonTree(value));
    }

    private static List<Object> arrayToList(Object array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < Array.getLength(array); i++) list.add(Array.get(array, i));
        return list;
    }

    private static Object fromJson(JsonElement json) {
        if (json == null || json.isJsonNull()) return null;
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) map.put(e.getKey(), fromJson(e.getValue()));
            return map;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray()) list.add(fromJson(e));
            return list;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) return p.getAsDouble();
        return p.getAsString();
    }

    /** What DataSnapshot.getValue() gives: HashMaps, ArrayLists where the keys are 0..n, and leaves. */
    static Object toJava(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = castMap(node);
        List<Object> list = asList(map);
        if (list != null) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(toJava(o));
            return out;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), toJava(e.getValue()));
        return out;
    }

    /** The same value as JSON, for gson to map onto a model class. */
    static JsonElement toJson(Object node) {
        if (node == null) return JsonNull.INSTANCE;
        if (node instanceof String) return new JsonPrimitive((String) node);
        if (node instanceof Boolean) return new JsonPrimitive((Boolean) node);
        if (node instanceof Number) return new JsonPrimitive((Number) node);
        Map<String, Object> map = castMap(node);
        List<Object> list = asList(map);
        if (list != null) {
            JsonArray array = new JsonArray();
            for (Object o : list) array.add(toJson(o));
            return array;
        }
        JsonObject object = new JsonObject();
        for (Map.Entry<String, Object> e : map.entrySet()) object.add(e.getKey(), toJson(e.getValue()));
        return object;
    }

    /** Keys 0..n with at most half of them missing read back as a list, as in the SDK. */
    private static List<Object> asList(Map<String, Object> map) {
        long max = -1;
        for (String key : map.keySet()) {
            Long index = asIndex(key);
            if (index == null) return null;
            max = Math.max(max, index);
        }
        if (max >= 2L * map.size()) return null;
        Object[] items = new Object[(int) max + 1];
        for (Map.Entry<String, Object> e : map.entrySet()) items[Integer.parseInt(e.getKey())] = e.getValue();
        return Arrays.asList(items);
    }

    private static Long asIndex(String key) {
        if (key.isEmpty() || key.length() > 10 || (key.length() > 1 && key.charAt(0) == '0')) return null;
        for (int i = 0; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) return null;
        }
        return Long.parseLong(key);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object node) {
        return (Map<String, Object>) node;
    }
}
