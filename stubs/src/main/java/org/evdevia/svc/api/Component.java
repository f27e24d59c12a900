// Stand-in for the service runner's API.
package org.evdevia.svc.api;

public interface Component {
    void start(ServiceContext svcCtxt) throws Exception;

    void stop(ServiceContext svcCtxt) throws Exception;
}
