/*
 * Stand-in for the Firebase Realtime Database (see FirebaseDatabase): one node of the JSON
 * document, its value typed as Firebase types JSON (String, Boolean, Long or Double, ArrayList
 * for an array, Map for an object, null where absent).
 */
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    static Object fromJson(Object json) {
        if (json instanceof JSONObject) {
            // Firebase hands an object's children in key order.
            Map<String, Object> map = new TreeMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String name = keys.next();
                map.put(name, fromJson(object.opt(name)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        if (json instanceof Integer || json instanceof Long) {
            return ((Number) json).longValue();
        }
        return json == JSONObject.NULL ? null : json;
    }

    public Object getValue() {
        return value;
    }

    public boolean exists() {
        return value != null;
    }

    /**
     * A name containing slashes is looked up here as a single key, whereas Firebase's child()
     * follows it as a path of several levels.
     */
    public DataSnapshot child(String name) {
        Object childValue = null;
        if (value instanceof Map) {
            childValue = ((Map<?, ?>) value).get(name);
        } else if (value instanceof List && name.matches("\\d+") && Integer.parseInt(name) < ((List<?>) value).size()) {
            childValue = ((List<?>) value).get(Integer.parseInt(name));
        }
        return new DataSnapshot(childValue);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Object name : ((Map<?, ?>) value).keySet()) {
                children.add(child((String) name));
            }
        } else if (value instanceof List) {
            for (int i = 0; i < ((List<?>) value).size(); i++) {
                children.add(child(String.valueOf(i)));
            }
        }
        return children;
    }
}
