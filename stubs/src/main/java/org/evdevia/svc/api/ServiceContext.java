// Stand-in for the service runner's API.
package org.evdevia.svc.api;

import java.util.Optional;

public interface ServiceContext {
    <T> Optional<T> getService(Class<T> type);
}
