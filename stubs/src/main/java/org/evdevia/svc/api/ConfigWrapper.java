// Stand-in for the service runner's API.
package org.evdevia.svc.api;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

public class ConfigWrapper {
    private final Map<String, String> values;

    public ConfigWrapper(final Map<String, String> values) {
        this.values = new TreeMap<>(values);
    }

    public int getInt(final String key, final int defaultValue) {
        final String value = values.get(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public boolean getBoolean(final String key, final boolean defaultValue) {
        final String value = values.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** The keys under {@code key.} with that prefix taken off, or null when there are none. */
    public ConfigWrapper getSubTree(final String key) {
        final Map<String, String> subTree = new TreeMap<>();
        values.forEach((k, v) -> {
            if (k.startsWith(key + ".")) {
                subTree.put(k.substring(key.length() + 1), v);
            }
        });
        return subTree.isEmpty() ? null : new ConfigWrapper(subTree);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public <T> T getMandatoryParsed(final Function<String, T> parser, final String key) {
        final String value = values.get(key);
        if (value == null) {
            throw new NoSuchElementException("Missing mandatory configuration key [" + key + "]");
        }
        return parser.apply(value.trim());
    }
}
