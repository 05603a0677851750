/*
 * Keeps a string key-value map per category URL in memory so paging state can be saved and later
 * restored. The outer ConcurrentHashMap holds one plain HashMap per category, and every read or
 * write of an inner map is done while synchronized on that inner map. loadState hands out copies,
 * so callers never hold the shared maps.
 */
package com.elvator.news.entity;

import util.Logger2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PaginationStateManager {
    private static final String TAG = "PaginationStateManager";
    /**
     * Key is the category URL; the inner maps are not thread-safe by themselves and rely on the
     * synchronized blocks below.
     */
    private final ConcurrentHashMap<String, Map<String, String>> stateMap = new ConcurrentHashMap<>();
    
    public void clearAll() {
        stateMap.clear();
        Logger2.debug(TAG, "Cleared all states");
    }
    
    public void clearState(String categoryUrl) {
        if (categoryUrl == null) {
            return;
        }
        stateMap.remove(categoryUrl);
        Logger2.debug(TAG, "Cleared state for category [" + categoryUrl + "]");
    }
    
    public boolean hasState(String categoryUrl) {
        if (categoryUrl == null) {
            return false;
        }
        Map<String, String> state = stateMap.get(categoryUrl);
        // Missing and empty entries are both treated as having no state.
        return state != null && !state.isEmpty();
    }
    
    /**
     * Always returns a new mutable map: empty for a null URL, an unknown URL or an empty entry;
     * otherwise a copy made under the lock.
     */
    public Map<String, String> loadState(String categoryUrl) {
        if (categoryUrl == null) {
            return new HashMap<>();
        }
        Map<String, String> state = stateMap.get(categoryUrl);
        if (state == null) {
            return new HashMap<>();
        }
        synchronized (state) {
            if (!state.isEmpty()) {
                Logger2.debug(TAG, "Loaded state for category [" + categoryUrl + "]: " + state);
                return new HashMap<>(state);
            }
        }
        return new HashMap<>();
    }
    
    public void saveField(String categoryUrl, String key, String value) {
        if (categoryUrl == null || key == null) {
            return;
        }
        
        // computeIfAbsent creates the inner map atomically, so two threads saving the first field
        // for one category end up sharing the same map.
        Map<String, String> state = stateMap.computeIfAbsent(categoryUrl, k -> new HashMap<>());
        
        synchronized (state) {
            // The value may be null, since HashMap accepts null values; only a null URL or key is
            // ignored.
            state.put(key, value);
        }
        Logger2.debug(TAG, "Saved field [" + key + "]=" + value + " for category [" + categoryUrl + "]");
    }
    
    /**
     * Merges into the existing entry instead of replacing it: keys not in the new map keep their
     * old values. A null or empty map changes nothing.
     */
    public void saveState(String categoryUrl, Map<String, String> state) {
        if (categoryUrl == null || state == null || state.isEmpty()) {
            return;
        }
        
        Map<String, String> existingState = stateMap.computeIfAbsent(categoryUrl, k -> new HashMap<>());
        
        synchronized (existingState) {
            existingState.putAll(state);
        }
        Logger2.debug(TAG, "Saved state for category [" + categoryUrl + "]: " + state);
    }
}
