package app.core;

import android.text.TextUtils;

import java.util.Hashtable;
import java.util.Map;

/**
 * Handoff and scratchpad for objects that don't fit in the Intent data.  This is like the
 * key/value store in Intent only it can hold any type of object.
 */
public class ValueStore {

    // Use a Hashtable -- we don't allow nulls and want to protect this from the
    // multiple threads likely to be accessing it.
    private final Map<String, Object> values = new Hashtable<>();

    /**
     * Reads and removes, so a second take() with the same key returns null.
     */
    @SuppressWarnings("unchecked")
    public <T> T take(String key){
        return (T) fetch(key, true);
    }

    /**
     * An empty or null key returns null. The cast is unchecked, so asking for the wrong type fails
     * at the caller's assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T fetch(String key, boolean remove){

        if(TextUtils.isEmpty(key)){
            return null;
        }

        Object result;

        // Stored objects are single-use; remove when we request them
        if (remove) {
            result = values.remove(key);
        }
        else {
            result = values.get(key);
        }

        if(result == null){
            return null;
        }

        return (T) result;
    }

    /**
     * Empty keys and null values are dropped silently, because Hashtable throws on null.
     */
    public void put(String key, Object value){
        if(TextUtils.isEmpty(key)){
            return;
        }
        if(value == null){
            return;
        }

        values.put(key, value);
    }

}
