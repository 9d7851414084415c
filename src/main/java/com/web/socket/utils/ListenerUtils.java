package com.web.socket.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListenerUtils {

    /**
     * get listeners by class
     *
     * @param type class of listener to get
     * @param listeners listeners list of class
     * @param <T> type listener
     * @return listeners by class
     */
    public static <T extends V, V> List<T> getListeners(Class<T> type, List<V> listeners) {
        List<T> result = new ArrayList<T>();

        for (Object o : listeners) {
            if (type.isInstance(o)) {
                result.add(type.cast(o));
            }
        }

        return result;
    }

    /**
     * get listener by class and name
     *
     * @param type class of listener
     * @param name name of listener
     * @param listeners listener list by name
     * @param <T> type listener
     * @param <V> type listener
     * @return listener
     */
    public static <T extends V, V> T getListener(Class<T> type, String name, Map<String, V> listeners) {
        // Returns null both when the name is absent and when the stored value is of another class.
        Object listener = listeners.get(name);

        if (listener != null && type.isInstance(listener)) {
            return type.cast(listener);
        }

        return null;
    }
}
