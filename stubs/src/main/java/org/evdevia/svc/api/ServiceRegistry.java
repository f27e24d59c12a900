// Stand-in for the service runner's API.
package org.evdevia.svc.api;

import java.util.function.BiConsumer;

public interface ServiceRegistry {
    <T> AutoCloseable listenAll(Class<T> type, BiConsumer<String, T> added, BiConsumer<String, T> removed);
}
