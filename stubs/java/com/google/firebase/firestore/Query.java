// Stands in for Cloud Firestore's Query: reads the collection's JSON file on a background thread
// and orders the documents by a field, leaving out those without it (as Firestore does).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private final String path;
    private final String field;
    private final Direction direction;

    Query(String path, String field, Direction direction) {
        this.path = path;
        this.field = field;
        this.direction = direction;
    }

    /**
     * Firestore adds each orderBy as a further sort key, but this keeps only the last one.
     */
    public Query orderBy(String field, Direction direction) {
        return new Query(path, field, direction);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.call(r -> new Thread(r).start(), () -> {
            File file = new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "firestore/" + path + ".json");
            List<QueryDocumentSnapshot> docs = new ArrayList<>();
            JSONArray array = file.exists()
                    ? new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                Map<String, Object> data = toMap(array.getJSONObject(i));
                // A field that is null, a map or a list drops the document here, while Firestore
                // keeps it.
                if (field == null || data.get(field) instanceof Comparable)
                    docs.add(new QueryDocumentSnapshot(data));
            }
            if (field != null)
                docs.sort((a, b) -> compare(a.getData().get(field), b.getData().get(field))
                        * (direction == Direction.DESCENDING ? -1 : 1));
            return new QuerySnapshot(docs);
        });
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        // Mixed types sort by class name, which puts Timestamps before numbers. Firestore puts
        // timestamps after numbers.
        if (a.getClass() != b.getClass())
            return a.getClass().getName().compareTo(b.getClass().getName());
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject && ((JSONObject) value).has("seconds")) {
                JSONObject t = (JSONObject) value;
                value = new Timestamp(t.getLong("seconds"), t.optInt("nanoseconds"));
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            } else if (value == JSONObject.NULL) {
                value = null;
            }
            map.put(key, value);
        }
        return map;
    }
}
