// Stand-in for the service runner's API.
package org.evdevia.svc.api;

import java.util.function.Consumer;

public interface ConfigurationEngine {
    void listen(String pid, Consumer<ConfigWrapper> listener);
}
