/*
 * Declares a string key-value store with single and bulk put, lookup, removal, clearing and a map
 * view.
 */
package app.log;

import java.util.Map;

public interface PropertyStore {
    void put(String key, String value);

    String get(String key);

    void remove(String key);

    void clear();

    Map<String, String> getEntries();

    void putAll(Map<String, String> copy);
}
