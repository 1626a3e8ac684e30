/*
 * Flattens a parameter map into '&'-joined key=value pairs for a URL query. Null values are
 * skipped, and the key is repeated once for each non-null element of an Iterable or array.
 */
package com.valdanix.util.http.client.util;

import com.google.common.base.Joiner;

import java.lang.reflect.Array;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HttpUtils {
    public static String getQueryString(Map<String, Object> paramMap) {
        List<String> paramList = new LinkedList<>();
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            // A Map counts as multi-valued only so that it falls through to the last branch and is
            // rejected; every other value is written with its toString.
            boolean isMultiValue = value instanceof Iterable
                    || value.getClass().isArray()
                    || value instanceof Map;
            if (!isMultiValue) {
                paramList.add(entry.getKey() + "=" + entry.getValue().toString());
            } else {
                // Example: key ids holding [1, null, 3] yields ids=1 and ids=3, with the null
                // element dropped.
                if (value instanceof Iterable) {
                    Iterable<?> iterable = (Iterable<?>) value;
                    for (Object item : iterable) {
                        if (item == null) {
                            continue;
                        }
                        paramList.add(entry.getKey() + "=" + item.toString());
                    }
                } else if (value.getClass().isArray()) {
                    // reflective access also covers primitive arrays
                    int length = Array.getLength(value);
                    for (int i = 0; i < length; i++) {
                        Object item = Array.get(value, i);
                        if (item == null) {
                            continue;
                        }
                        paramList.add(entry.getKey() + "=" + item.toString());
                    }
                } else {
                    throw new IllegalArgumentException(String.format("Unsupported key: %s type: %s",
                            entry.getKey(), value.getClass().getName()));
                }
            }
        }

        // Pairs keep the map's iteration order, and an empty map or one holding only nulls gives
        // an empty string.
        return Joiner.on("&").join(paramList);
    }
}
