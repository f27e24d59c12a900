// Stand-in for the service runner's API.
package org.evdevia.svc.api;

public interface ComponentManager {
    void commit();
}
