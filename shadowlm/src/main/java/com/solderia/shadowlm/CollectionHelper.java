package com.solderia.shadowlm;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Collection factory helpers.
 */
public final class CollectionHelper {

    private CollectionHelper() {
    }

    /**
     * A new, empty map that is safe for concurrent use. Like ConcurrentHashMap, it takes no null
     * keys or values.
     */
    public static <K, V> ConcurrentMap<K, V> newConcurrentMap() {
        return new ConcurrentHashMap<>();
    }
}
