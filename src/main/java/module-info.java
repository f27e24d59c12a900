/**
 * Packages the Jetty runner, exposes the service API to modules that read this one, and offers
 * JettyComponent as a Component service.
 */
module org.evdevia.svc.runner.jetty {
    requires transitive org.evdevia.svc.api;
    requires org.slf4j;
    requires org.eclipse.jetty.server;
    requires org.eclipse.jetty.ee10.servlet;
    requires org.eclipse.jetty.util;
    requires jakarta.servlet;
    exports org.evdevia.svc.runner.jetty;
    provides org.evdevia.svc.api.Component with org.evdevia.svc.runner.jetty.JettyComponent;
}
