package com.eldevel.itransit.common;

import com.eldevel.itransit.common.data.DataProvider;

import java.util.HashMap;

/**
 * A map that logs every lookup of a key it does not contain.
 *
 * @param <K> the key
 * @param <V> the value
 */
public class CheckedMap<K, V> extends HashMap<K, V> {

    @Override
    public V get(Object key) {
        // Uses containsKey rather than a null result from get, so keys explicitly mapped to null
        // are not logged.
        if (!containsKey(key)) {
            DataProvider.log("Attempt to lookup nonexistent key: " + key.toString());
        }
        return super.get(key);
    }
}
